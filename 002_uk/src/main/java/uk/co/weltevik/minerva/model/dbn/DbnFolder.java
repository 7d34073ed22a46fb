package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Folds a written-out DBN into the time-table form.
 *
 *  An indexed sequence name (`name0 name1 ..`) is one dynamic unit; a node without an
 *  index stays static. Each unit becomes one step expression - `Previous(base)` for the
 *  step before, the bare base for its own step - and evidence on indexed names becomes
 *  the rows of a 'base' column. Steps that do not read back to one repeated step are
 *  refused with the reason. */
public final class DbnFolder {

    private DbnFolder() {
    }

    /** A name with a sequence index: a letter-led base and a position. */
    static final Pattern INDEXED = Pattern.compile("([A-Za-z][A-Za-z0-9]*?)_?(\\d+)");

    /** Folds the written-out nodes and their evidence rows into `{nodes, table}`.
     *  A node that is not a single expression, that no expression reads and that no
     *  evidence observes is left out of the result and listed under "leftOut". An empty
     *  sequence, a gapped one, or a step that reads further back than the step before
     *  refuses with the reason. */
    public static JSONObject fold(JSONArray nodes, JSONArray observations) {
        Map<String, TreeMap<Integer, String>> steps = new LinkedHashMap<>(); // base -> step -> node id
        Map<String, String> exprOf = new LinkedHashMap<>();
        Map<String, String> statics = new LinkedHashMap<>();
        Map<String, String[]> split = new LinkedHashMap<>(); // node id -> {base, step}
        // All expressions are joined, padded with spaces, so a whole-word search can tell whether
        // any expression names a node.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject tb = nodes.getJSONObject(i).getJSONObject("configuration").optJSONObject("table");
            JSONArray ex = tb == null ? null : tb.optJSONArray("expressions");
            if (ex != null) {
                for (int k = 0; k < ex.length(); k++) all.append(' ').append(ex.getString(k)).append(' ');
            }
        }
        Set<String> observed = new HashSet<>();
        for (int i = 0; observations != null && i < observations.length(); i++) {
            observed.add(observations.getJSONObject(i).getString("node"));
        }
        JSONArray leftOut = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            String id = n.getString("id");
            JSONObject tb = n.getJSONObject("configuration").optJSONObject("table");
            JSONArray ex = tb == null ? null : tb.optJSONArray("expressions");
            // A table with no type counts as an expression table.
            boolean single = tb != null && "Expression".equalsIgnoreCase(tb.optString("type", "Expression"))
                    && ex != null && ex.length() == 1;
            if (!single && !observed.contains(id)
                    && !Pattern.compile("\\b" + Pattern.quote(id) + "\\b")
                            .matcher(all).find()) {
                leftOut.put(id); // nothing reads it, nothing observes it
                continue;
            }
            // A node that is read or observed but is not a single expression refuses the whole
            // fold.
            if (!single) throw new IllegalArgumentException("Node " + id + ": only a single expression folds so far "
                    + "(not a table or a partitioned expression).");
            exprOf.put(id, ex.getString(0));
            Matcher m = INDEXED.matcher(id);
            if (m.matches()) {
                // TreeMap keeps each base's steps in numeric order, so firstKey and lastKey are
                // its range.
                steps.computeIfAbsent(m.group(1), k -> new TreeMap<>()).put(Integer.parseInt(m.group(2)), id);
                split.put(id, new String[]{m.group(1), m.group(2)});
            } else {
                statics.put(id, ex.getString(0));
            }
        }
        if (steps.isEmpty()) throw new IllegalArgumentException("No node carries a step index (name0, name1, ..).");
        int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;
        for (TreeMap<Integer, String> s : steps.values()) {
            first = Math.min(first, s.firstKey());
            last = Math.max(last, s.lastKey());
        }
        for (Map.Entry<String, TreeMap<Integer, String>> e : steps.entrySet()) {
            // Every base must cover the shared range from the lowest to the highest step of any
            // base, so all units line up.
            for (int t = first; t <= last; t++) {
                if (!e.getValue().containsKey(t)) {
                    throw new IllegalArgumentException(e.getKey() + " has no node at step " + t
                            + " - every dynamic node needs one per step.");
                }
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, TreeMap<Integer, String>> e : steps.entrySet()) {
            String base = e.getKey();
            // The first step is abstracted alone; it may differ from the repeated step.
            String init = generic(exprOf.get(e.getValue().get(first)), first, split, base);
            String step = null;
            int from = first + 1;
            for (int t = first + 1; t <= last; t++) {
                String g = generic(exprOf.get(e.getValue().get(t)), t, split, base);
                if (step == null) step = g;
                else if (!step.equals(g)) {
                    throw new IllegalArgumentException(base + " at step " + t + " reads \"" + g
                            + "\", but at step " + from + " \"" + step + "\": the steps differ, "
                            + "so they are not one repeated step.");
                }
            }
            if (step == null) step = init; // a single-step model still wants its rule
            JSONObject n = new JSONObject().put("id", base).put("role", "dynamic")
                    .put("expression", step);
            // The initial rule is kept when it differs or when the step reads Previous, which has
            // nothing to read at the first step.
            if (!init.equals(step) || step.contains("Previous(")) n.put("initial", init);
            out.put(n);
        }
        for (Map.Entry<String, String> e : statics.entrySet()) {
            out.put(new JSONObject().put("id", e.getKey()).put("role", "static")
                    .put("expression", e.getValue()));
        }
        Map<String, Map<Integer, Object>> cols = new LinkedHashMap<>(); // base -> step -> value
        for (int i = 0; observations != null && i < observations.length(); i++) {
            JSONObject o = observations.getJSONObject(i);
            String[] sp = split.get(o.getString("node"));
            // Evidence on a static node refuses the fold instead of being dropped.
            if (sp == null) throw new IllegalArgumentException("Evidence on " + o.getString("node")
                    + ", which has no step index, does not fold into the time table.");
            JSONArray en = o.getJSONArray("entries");
            if (en.length() != 1) throw new IllegalArgumentException("Evidence on " + o.getString("node")
                    + ": only a single value folds into the time table.");
            cols.computeIfAbsent(sp[0], k -> new TreeMap<>())
                    .put(Integer.parseInt(sp[1]), en.getJSONObject(0).opt("value"));
        }
        JSONArray rows = new JSONArray();
        List<String> names = new ArrayList<>(cols.keySet());
        // Rows cover every step from first to last; a step with no evidence for a column gets
        // null.
        for (int t = first; t <= last; t++) {
            JSONArray r = new JSONArray();
            for (String c : names) {
                Object v = cols.get(c).get(t);
                r.put(v == null ? JSONObject.NULL : v);
            }
            rows.put(r);
        }
        JSONObject res = new JSONObject().put("nodes", out)
                .put("table", new JSONObject().put("columns", new JSONArray(names)).put("rows", rows));
        if (leftOut.length() > 0) res.put("leftOut", leftOut);
        return res;
    }

    /** Abstracts an expression to the step form: the step before's indexed names become
     *  Previous(base), the step's own index the bare base, any other index a refusal. */
    static String generic(String expr, int t, Map<String, String[]> split, String self) {
        StringBuffer b = new StringBuffer();
        // Spaces are removed before matching, so the returned form has no spaces and equal steps
        // compare equal whatever their spacing.
        Matcher m = Pattern.compile("\\b([A-Za-z][A-Za-z0-9_]*)\\b").matcher(expr.replace(" ", ""));
        while (m.find()) {
            String[] sp = split.get(m.group(1));
            String rep = m.group(1);
            if (sp != null) {
                int k = Integer.parseInt(sp[1]);
                if (k == t) rep = sp[0];
                else if (k == t - 1) rep = "Previous(" + sp[0] + ")";
                else throw new IllegalArgumentException(self + " at step " + t + " reads " + m.group(1)
                        + ", " + (t - k) + " steps back: only the step before folds so far.");
            }
            // The replacement is quoted so that a '$' or '\' in a name is copied literally.
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        m.appendTail(b);
        return b.toString();
    }
}
