package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * Completes the tables a Dynamic Bayesian Network step was handed as expressions.
 *
 * Each discrete node with states and an expression but no table gets a table
 * generated from the expression, read against its parents' states, with one
 * column per parent configuration.
 *
 * A node whose table is already entered passes through untouched.
 */
public final class DiscreteTables {

    private DiscreteTables() {}

    /** Previous(name) and Previous(name, k) - the two forms an expression may use. */
    static final Pattern PREVIOUS = Pattern.compile(
        "Previous\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:,\\s*(\\d+)\\s*)?\\)");
    /**
     * A name followed by an opening bracket is a function call, not a parent.
     */
    static final Pattern NAME = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\b(?!\\s*\\()");

    /**
     * Returns a copy of the step in which every node with an expression and no
     * table has that table derived from it, or the step itself if nothing was
     * derived. The input is not modified.
     */
    public static JSONObject materialise(JSONObject step) {
        JSONArray ns = step.optJSONArray("nodes");
        if (ns == null) return step;
        Map<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();
        // With duplicate ids the last node wins.
        for (int i = 0; i < ns.length(); i++) byId.put(ns.getJSONObject(i).getString("id"), ns.getJSONObject(i));

        JSONObject out = null;
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            // A node without states is not discrete. A node with probabilities or partitions
            // already has a table and passes through.
            if (!n.has("states") || n.has("probabilities") || n.has("partitions")) continue;
            String e = n.optString("expression", "").trim();
            if (e.isEmpty()) continue;
            try {
                JSONObject gen = generate(n, e, byId, false);
                if (gen == null) continue;
                // A first-step expression, if given, is generated into its own table.
                String init = n.optString("initial", "").trim();
                JSONObject genInit = null;
                if (!init.isEmpty()) {
                    genInit = generate(n, init, byId, true);
                    // The whole node is skipped, so its main expression is not generated either.
                    if (genInit == null) continue; // a first-step table that will not generate leaves the node as is
                }
                // The copy is made once, from the step's JSON text, when the first node generates.
                // Later nodes edit the same copy, and the input is not changed.
                if (out == null) out = new JSONObject(step.toString());
                JSONObject copy = out.getJSONArray("nodes").getJSONObject(i);
                // initial is removed as a string and, if generated, put back as a table below.
                copy.remove("expression");
                copy.remove("initial");
                copy.put("parents", gen.getJSONArray("parents")).put("probabilities",
                    gen.getJSONArray("probabilities")).put("generated", true);
                if (genInit != null) copy.put("initialParents", genInit.getJSONArray("parents"))
                    .put("initial", genInit.getJSONArray("probabilities"));
            } catch (Throwable t) {
                // A node whose expression does not generate keeps whatever the client posted.
            }
        }
        return out == null ? step : out;
    }

    /**
     * Generates one table from an expression, or null if the expression reads a
     * previous value of a node without states, a node of the step without states,
     * or the time-step symbols (t, dt).
     *
     * @param initial true for a first-step table: Previous() is not allowed then
     *                (there is no earlier slice), so it makes the expression
     *                ungeneratable here.
     */
    static JSONObject generate(JSONObject node, String expr,
                               Map<String, JSONObject> byId, boolean initial) throws Exception {
        // Scan first, reject anything not discrete, and collect the parents.
        // Distinct lags of one node are distinct parents.
        LinkedHashSet<String> refs = new LinkedHashSet<String>();
        Map<String, String> scratchId = new LinkedHashMap<String, String>();
        StringBuffer b = new StringBuffer();
        Matcher pm = PREVIOUS.matcher(expr);
        while (pm.find()) {
            if (initial) return null; // a first-step table has no earlier slice to read
            String x = pm.group(1);
            JSONObject p = byId.get(x);
            if (p == null || !p.has("states")) return null; // a lag of a node without states
            String ref = pm.group(2) == null ? "Previous(" + x + ")"
                                             : "Previous(" + x + ", " + pm.group(2) + ")";
            // Previous(x) becomes x__prev and Previous(x, 2) becomes x__prev2. Different lags of x
            // are different parents, while spacing variants of one lag share a parent.
            String sid = x + "__prev" + (pm.group(2) == null ? "" : pm.group(2));
            refs.add(ref); scratchId.put(ref, sid);
            pm.appendReplacement(b, Matcher.quoteReplacement(sid));
        }
        pm.appendTail(b);
        String s = b.toString();

        Matcher nm = NAME.matcher(s);
        while (nm.find()) {
            String x = nm.group(1);
            // The scratch ids written above are not parents in their own right.
            if (x.endsWith("__prev") || x.matches(".*__prev\\d+")) continue; // our own
            if ("t".equals(x) || "dt".equals(x)) return null; // the time step has no discrete table
            JSONObject p = byId.get(x);
            // A name that is not a node is left for the expression parser.
            if (p == null) continue; // not a node of the step: not a parent
            if (!p.has("states")) return null; // a node without states
            refs.add(x); scratchId.put(x, x);
        }

        // A scratch model, used only to generate the table.
        Model.checkMonitorsOpen = false;
        Model m = Model.createEmptyModel();
        ExtendedBN bn = m.getExtendedBNAtIndex(0);

        List<ExtendedNode> parents = new ArrayList<ExtendedNode>();
        for (String ref : refs) {
            // This strips a lag back to the node's id, to find its states.
            String x = ref.startsWith("Previous(") ? PREVIOUS.matcher(ref).replaceAll("$1") : ref;
            parents.add(discrete(bn, scratchId.get(ref), byId.get(x)));
        }
        ExtendedNode child = discrete(bn, "child__", node);
        // Parents are added in the order of refs, the same order written to "parents" below, so
        // the table's columns follow that list.
        for (ExtendedNode p : parents) p.addChild(child);
        child.setExpression(ExpressionParser.parseFunctionFromString(s, null, false));

        bn.regenerateNPT(child); // the child is a leaf: no other table is touched
        float[][] npt = child.getNPT();
        // [state][parent configuration]; each column normalised, an all-zero column made uniform.
        int S = npt.length, C = S == 0 ? 0 : npt[0].length;
        double[][] d = new double[S][C];
        for (int c = 0; c < C; c++) {
            double sum = 0;
            // Negative entries count as zero. A column summing to zero becomes uniform, giving 1/3
            // each for three states.
            for (int k = 0; k < S; k++) sum += Math.max(0, npt[k][c]);
            for (int k = 0; k < S; k++) d[k][c] = sum > 0 ? Math.max(0, npt[k][c]) / sum : 1.0 / S;
        }
        JSONArray probs = new JSONArray();
        for (double[] row : d) probs.put(new JSONArray(row));
        JSONArray ps = new JSONArray();
        for (String ref : refs) ps.put(ref);
        return new JSONObject().put("parents", ps).put("probabilities", probs);
    }

    static ExtendedNode discrete(ExtendedBN bn, String id, JSONObject spec) throws Exception {
        String type = spec.optString("nodeType", "Labelled");
        JSONArray st = spec.getJSONArray("states");
        // Boolean holds only with exactly two states. Any other type, or Boolean with another
        // count, becomes Labelled unless it is Ranked.
        if ("Boolean".equals(type) && st.length() == 2) return bn.addBooleanNode(id, id);
        DataSet ds = new DataSet();
        for (int k = 0; k < st.length(); k++) ds.addLabelledDataPoint(st.getString(k));
        if ("Ranked".equals(type)) { RankedEN r = bn.addRankedNode(id, id); r.createExtendedStates(ds); return r; }
        LabelledEN l = bn.addLabelledNode(id, id); l.createExtendedStates(ds); return l;
    }
}
