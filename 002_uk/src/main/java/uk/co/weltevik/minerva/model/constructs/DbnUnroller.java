package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a dynamic network's step out over its steps for the particle engine: each dynamic node
 * {@code x} becomes {@code x_0 .. x_(L-1)} (L the table's rows plus the horizon), reading
 * {@code Previous(y, k)} as {@code y_(t-k)}, its first-step expression or table before it has a
 * step to read, the inputs and the clock ({@code t}, {@code dt}) as their values at the step;
 * statics and links stay one node each. The table's values become observations on the written-out
 * nodes. Returns {@code {subgraph: {nodes, links}, observations}}.
 */
public final class DbnUnroller {

    private DbnUnroller() {
    }

    private static final Pattern PREVIOUS = Pattern.compile("Previous\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:,\\s*(\\d+)\\s*)?\\)");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public static JSONObject unroll(JSONObject step) {
        JSONArray ns = step.getJSONArray("nodes");
        JSONObject table = step.optJSONObject("table") == null ? new JSONObject() : step.getJSONObject("table");
        JSONArray cols = table.optJSONArray("columns") == null ? new JSONArray() : table.getJSONArray("columns");
        JSONArray rows = table.optJSONArray("rows") == null ? new JSONArray() : table.getJSONArray("rows");
        int T = rows.length(), L = T + Math.max(0, step.optInt("horizon", 0));
        Set<String> dyn = new LinkedHashSet<>(), inputs = new LinkedHashSet<>();
        for (int i = 0; i < ns.length(); i++) {
            String role = ns.getJSONObject(i).optString("role", "dynamic");
            if ("dynamic".equals(role)) dyn.add(ns.getJSONObject(i).getString("id"));
            if ("input".equals(role)) inputs.add(ns.getJSONObject(i).getString("id"));
        }
        double[] dt = new double[L];
        JSONArray times = table.optJSONArray("times");
        for (int t = 0; t < L; t++) dt[t] = 1;
        if (times != null && times.length() == T && T > 1) {
            for (int t = 1; t < T; t++) dt[t] = times.optDouble(t) - times.optDouble(t - 1);
            dt[0] = dt[1];
            for (int t = T; t < L; t++) dt[t] = dt[T - 1];
        }
        JSONArray nodes = new JSONArray(), links = new JSONArray(), obs = new JSONArray();
        Set<String> ids = new LinkedHashSet<>();
        List<Object[]> pending = new ArrayList<>();   // {node, parents or null, texts}
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            String id = o.getString("id"), role = o.optString("role", "dynamic");
            if ("input".equals(role)) continue;
            boolean d = "dynamic".equals(role);
            int first = d ? firstSteps(o) : 0;
            for (int t = 0; t < (d ? L : 1); t++) {
                boolean init = t < first;
                String nid = d ? id + "_" + t : id;
                JSONObject cfg = new JSONObject();
                if (o.has("states")) cfg.put("type", o.optString("nodeType", "Labelled")).put("states", o.get("states"));
                else cfg.put("type", o.optString("nodeType", "ContinuousInterval")).put("simulated", true);
                JSONObject tb = new JSONObject();
                List<String> texts = new ArrayList<>();
                JSONArray given = null;
                if (o.has("probabilities")) {
                    tb.put("type", "Manual").put("probabilities", init ? o.get("initial") : o.get("probabilities"));
                    given = new JSONArray();
                    JSONArray ps = init ? o.optJSONArray("initialParents") : o.optJSONArray("parents");
                    for (int k = 0; ps != null && k < ps.length(); k++) given.put(at(ps.getString(k), t, dyn, inputs, step, rows, cols, dt));
                } else if (o.has("partitions") && !init) {
                    JSONArray ps = new JSONArray(), ex = new JSONArray();
                    for (int k = 0; k < o.getJSONArray("partitions").length(); k++)
                        ps.put(at(o.getJSONArray("partitions").getString(k), t, dyn, inputs, step, rows, cols, dt));
                    for (int k = 0; k < o.getJSONArray("expressions").length(); k++) {
                        String e = at(o.getJSONArray("expressions").getString(k), t, dyn, inputs, step, rows, cols, dt);
                        ex.put(e);
                        texts.add(e);
                    }
                    for (int k = 0; k < ps.length(); k++) texts.add(ps.getString(k));
                    tb.put("type", "Partitioned").put("partitions", ps).put("expressions", ex);
                } else {
                    String e = at(init ? o.optString("initial", o.optString("expression", "")) : o.optString("expression", ""),
                            t, dyn, inputs, step, rows, cols, dt);
                    tb.put("type", "Expression").put("expressions", new JSONArray().put(e.isEmpty() ? "Arithmetic(0)" : e));
                    texts.add(e);
                }
                nodes.put(new JSONObject().put("id", nid).put("name", nid).put("configuration", cfg.put("table", tb)));
                ids.add(nid);
                pending.add(new Object[]{nid, given, texts});
                int c = index(cols, id);
                if (d && t < T && c >= 0) {
                    Object v = rows.getJSONArray(t).opt(c);
                    if (v != null && !JSONObject.NULL.equals(v) && !String.valueOf(v).trim().isEmpty()) {
                        double x = PlateConstructBuilder.asDouble(v);
                        obs.put(new JSONObject().put("node", nid).put("entries", new JSONArray().put(new JSONObject()
                                .put("value", o.has("states") || !Double.isFinite(x) ? (Object) String.valueOf(v).trim() : (Object) x))));
                    }
                }
            }
        }
        for (Object[] p : pending) {
            Set<String> ps = new LinkedHashSet<>();
            if (p[1] != null) for (int k = 0; k < ((JSONArray) p[1]).length(); k++) ps.add(((JSONArray) p[1]).getString(k));
            else for (Object text : (List<?>) p[2]) {
                Matcher m = NAME.matcher((String) text);
                while (m.find()) if (ids.contains(m.group()) && !m.group().equals(p[0])) ps.add(m.group());
            }
            for (String q : ps) links.put(new JSONObject().put("parent", q).put("child", p[0]));
        }
        return new JSONObject().put("subgraph", new JSONObject().put("nodes", nodes).put("links", links)).put("observations", obs);
    }

    /** How many leading steps take the first-step form: as far back as the step reads, when there is one. */
    private static int firstSteps(JSONObject o) {
        if (!o.has("initial")) return 0;
        int lag = 1;
        Matcher m = PREVIOUS.matcher(o.optString("expression", "") + " " + o.optJSONArray("parents")
                + " " + o.optJSONArray("expressions") + " " + o.optJSONArray("partitions"));
        while (m.find()) lag = Math.max(lag, m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
        return lag;
    }

    /** The text at step t: Previous(y, k) as y_(t-k), a dynamic y as y_t, an input, t and dt as values. */
    private static String at(String text, int t, Set<String> dyn, Set<String> inputs, JSONObject step,
            JSONArray rows, JSONArray cols, double[] dt) {
        Matcher p = PREVIOUS.matcher(text);
        StringBuffer b = new StringBuffer();
        while (p.find()) {
            int k = t - (p.group(2) == null ? 1 : Integer.parseInt(p.group(2)));
            if (k < 0) throw new IllegalArgumentException("Node reads " + p.group() + " at step " + t + ", before the first step.");
            p.appendReplacement(b, Matcher.quoteReplacement(p.group(1) + "_" + k + "\u0000"));
        }
        p.appendTail(b);
        Matcher m = NAME.matcher(b.toString());
        StringBuffer o = new StringBuffer();
        while (m.find()) {
            String n = m.group(), s = b.substring(m.end());
            String r = n;
            if (s.startsWith("\u0000") || s.trim().startsWith("(")) r = n;
            else if (dyn.contains(n)) r = n + "_" + t;
            else if (inputs.contains(n)) r = PlateConstructBuilder.numStr(input(n, t, step, rows, cols));
            else if ("t".equals(n)) r = Integer.toString(t);
            else if ("dt".equals(n)) r = PlateConstructBuilder.numStr(dt[t]);
            m.appendReplacement(o, Matcher.quoteReplacement(r));
        }
        m.appendTail(o);
        return o.toString().replace("\u0000", "");
    }

    private static double input(String n, int t, JSONObject step, JSONArray rows, JSONArray cols) {
        int c = index(cols, n);
        if (t < rows.length() && c >= 0) return PlateConstructBuilder.asDouble(rows.getJSONArray(t).opt(c));
        JSONObject f = step.optJSONObject("futureInputs");
        JSONArray v = f == null ? null : f.optJSONArray(n);
        return v == null ? Double.NaN : v.optDouble(t - rows.length());
    }

    private static int index(JSONArray cols, String id) {
        for (int c = 0; c < cols.length(); c++) if (id.equals(cols.optString(c))) return c;
        return -1;
    }
}
