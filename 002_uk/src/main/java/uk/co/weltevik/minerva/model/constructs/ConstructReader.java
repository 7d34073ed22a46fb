/*
 * Turns a Beta-Binomial construct request into per-group likelihood rows and a description of its
 * Beta prior, reading the network's nodes, their configured expressions and constants, and any
 * point observations. read is the entry point: it calls betaBinomialRows and betaBinomialPrior on
 * the same node list, and each returns null when it finds nothing to report. Rows take values from
 * observations first, then from node constants or Uniform bounds, and finally from the spec row
 * itself. The private helpers look up nodes by id or name, the first table expression, named
 * numeric constants and the first observation entry for a node.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Derives the likelihood rows of an existing construct network from a
 * Bayesian Network's node expressions and imported data.
 */
public final class ConstructReader {

    private ConstructReader() {
    }

    /**
     * Reads the construct's likelihood rows and, where the construct carries
     * a prior, that prior's structure. Only the Beta-Binomial construct is
     * handled.
     *
     * @param request {@code {construct, spec, network, observations?, members?}}
     *
     * @return {@code {rows, prior}} - JSON null per key where the construct is
     * not handled or carries no such part
     */

    public static JSONObject read(JSONObject request) {
        // Both keys start as JSON null so that each early return still yields the full {rows,
        // prior} shape.
        JSONObject out = new JSONObject().put("rows", JSONObject.NULL).put("prior", JSONObject.NULL);
        String construct = request.optString("construct", "");
        // The name comparison ignores case; any other construct gets both keys null.
        if (!"betaBinomial".equalsIgnoreCase(construct)) {
            return out;
        }
        JSONObject spec = request.optJSONObject("spec");
        JSONObject network = request.optJSONObject("network");
        if (spec == null || network == null) {
            return out;
        }
        // A network without a nodes array is read as having no nodes, so rows fall back to spec
        // values and the prior is null.
        JSONArray nodes = network.optJSONArray("nodes");
        if (nodes == null) {
            nodes = new JSONArray();
        }
        JSONArray rows = betaBinomialRows(spec, network.optString("id", ""), nodes,
                request.optJSONArray("observations"));
        JSONObject prior = betaBinomialPrior(nodes, request.optJSONArray("members"));
        // org.json's put drops a key when given Java null, so null results are mapped to
        // JSONObject.NULL to keep both keys present.
        return out.put("rows", rows == null ? JSONObject.NULL : rows)
                .put("prior", prior == null ? JSONObject.NULL : prior);
    }

    // ----- distribution-node expressions -----

    private static final Pattern UNIFORM = Pattern.compile(
            "^\\s*Uniform\\(\\s*(-?\\d*\\.?\\d+)\\s*,\\s*(-?\\d*\\.?\\d+)\\s*\\)\\s*$");

    /**
     * The bounds of a {@code Uniform(a,b)} expression, or null for any other
     * expression.
     */
    public static double[] uniformBounds(String expr) {
        if (expr == null) {
            return null;
        }
        // The pattern takes optionally signed decimals such as 3, 3.5 or .5, but not exponents;
        // for example "Uniform(0, 10)" gives [0.0, 10.0].
        Matcher m = UNIFORM.matcher(expr);
        return m.matches() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    // ----- Beta-Binomial -----

    static JSONArray betaBinomialRows(JSONObject spec, String networkId,
            JSONArray nodes, JSONArray observations) {
        JSONArray specRows = spec.optJSONArray("rows");
        if (specRows == null || specRows.length() == 0) {
            return null; // no per-group rows to read data for
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < specRows.length(); i++) {
            JSONObject r = specRows.getJSONObject(i);
            String group = r.optString("group", "");
            // Whitespace runs become underscores, so group "Batch A" is looked up as n_Batch_A or
            // n_Batch A, and likewise for x_.
            String g = group.replaceAll("\\s+", "_");
            JSONObject nNode = find(nodes, "n_" + g, "n_" + group);
            JSONObject leaf = find(nodes, "x_" + g, "x_" + group);
            // The per-attempt form is used only when the group has neither an n node nor an x node
            // but does have y_<g>_1.
            if (nNode == null && leaf == null
                    && find(nodes, "y_" + g + "_1") != null) {
                // per-attempt nodes: n counts them, x sums their observed values
                int n = 0;
                double x = 0.0;
                boolean all = true;
                JSONObject t;
                // Attempts are counted from 1 upward and the count stops at the first missing
                // index, so y_A_1, y_A_2 and y_A_4 give n = 2.
                while ((t = find(nodes, "y_" + g + "_" + (n + 1))) != null) {
                    JSONObject e = pointEntry(observations, t.optString("id"), networkId);
                    Double v = e == null ? null : asNumber(e.opt("value"));
                    if (v == null) {
                        all = false;
                    } else {
                        x += v;
                    }
                    n++;
                }
                // n is always the attempt count, but x is the observed sum only if every attempt
                // had a numeric value; for example values 1, 0 and one missing give n = 3 and x
                // taken from the spec row.
                out.put(new JSONObject().put("group", group).put("n", n)
                        .put("x", all ? x : r.optDouble("x", 0.0)));
            } else {
                JSONObject nEntry = nNode == null ? null : pointEntry(observations, nNode.optString("id"), networkId);
                JSONObject nCens = nEntry == null ? null : nEntry.optJSONObject("censoring");
                // A censoring object with neither min nor max is treated as uncensored.
                if (nCens != null && !nCens.has("min") && !nCens.has("max")) {
                    nCens = null;
                }
                Double nObs = nEntry == null ? null : asNumber(nEntry.opt("value"));
                // Bounds come from censoring, with NaN for an absent side; when the n node has no
                // observation they come from a Uniform expression on it; an uncensored observation
                // gives no bounds.
                double[] nBound = (nCens != null)
                        ? new double[]{nCens.optDouble("min", Double.NaN), nCens.optDouble("max", Double.NaN)}
                        : (nEntry == null ? uniformBounds(firstExpression(nNode)) : null);
                // An observed n wins over the x node's constant named n.
                Double nConst = (nObs != null) ? nObs : (leaf == null ? null : variable(leaf, "n"));
                // x: censored or observed
                JSONObject entry = leaf == null ? null : pointEntry(observations, leaf.optString("id"), networkId);
                JSONObject cens = entry == null ? null : entry.optJSONObject("censoring");
                if (cens != null && !cens.has("min") && !cens.has("max")) {
                    cens = null;
                }
                Double xVal = entry == null ? null : asNumber(entry.opt("value"));
                // a censored value reads 0 when absent, an uncensored one falls
                // back to the spec row
                JSONObject row = new JSONObject().put("group", group);
                // With bounds, a missing n reads 0 instead of the spec row's n, matching the rule
                // for censored x below.
                row.put("n", nBound != null ? (nConst != null ? nConst : 0.0)
                        : (nConst != null ? nConst : r.optDouble("n", 0.0)));
                row.put("x", cens != null ? (xVal != null ? xVal : 0.0)
                        : (xVal != null ? xVal : r.optDouble("x", 0.0)));
                if (nBound != null) {
                    JSONObject bound = new JSONObject();
                    // A NaN side is left out, so a Uniform-free, one-sided censoring yields a
                    // bound with only min or only max.
                    if (!Double.isNaN(nBound[0])) {
                        bound.put("min", nBound[0]);
                    }
                    if (!Double.isNaN(nBound[1])) {
                        bound.put("max", nBound[1]);
                    }
                    row.put("nBound", bound);
                } else if (r.has("nBound")) {
                    row.put("nBound", r.get("nBound"));
                }
                // The censoring object itself, not a copy of its fields, becomes xBound.
                if (cens != null) {
                    row.put("xBound", cens);
                } else if (r.has("xBound")) {
                    row.put("xBound", r.get("xBound"));
                }
                out.put(row);
            }
        }
        return out;
    }

    // ----- Beta-Binomial prior -----

    static JSONObject betaBinomialPrior(JSONArray nodes, JSONArray members) {
        // Null members means every node is considered, while an empty array means none are.
        Set<String> mem = new HashSet<>();
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                mem.add(members.optString(i));
            }
        }
        JSONArray g = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            // A node without an id is compared as the empty string.
            if (members == null || mem.contains(n.optString("id"))) {
                g.put(n);
            }
        }
        // find returns the earliest node in array order that matches either id, so the order of
        // the names does not rank them.
        JSONObject meanN = find(g, "mu", "mean");
        JSONObject concN = find(g, "kappa", "conc");
        JSONObject spreadN = find(g, "spread");
        // The checks run in a fixed order: mean with spread, then mean with concentration, then
        // alpha with beta; the first complete pair wins even if other parameter nodes exist.
        if (meanN != null && spreadN != null) {
            return new JSONObject().put("priorParam", "meanSpread").put("priorTreatment", "learned")
                    .put("meanPrior", firstExpression(meanN))
                    .put("spreadPrior", firstExpression(spreadN));
        }
        if (meanN != null && concN != null) {
            return new JSONObject().put("priorParam", "meanConc").put("priorTreatment", "learned")
                    .put("meanPrior", firstExpression(meanN))
                    .put("concentrationPrior", firstExpression(concN));
        }
        JSONObject alphaN = find(g, "alpha");
        JSONObject betaN = find(g, "beta");
        if (alphaN != null && betaN != null) {
            return new JSONObject().put("priorParam", "ab").put("priorTreatment", "learned")
                    .put("alphaPrior", firstExpression(alphaN)).put("betaPrior", firstExpression(betaN));
        }
        // fixed: a Beta(...) node carrying its parameters as constants
        JSONObject pNode = null;
        // Without learned parameter nodes, the first node whose expression starts with "Beta(" is
        // read for constant parameters; the check is case-sensitive and allows no leading space.
        for (int i = 0; i < g.length(); i++) {
            String e = firstExpression(g.getJSONObject(i));
            if (e != null && e.startsWith("Beta(")) {
                pNode = g.getJSONObject(i);
                break;
            }
        }
        if (pNode == null) {
            return null;
        }
        // A constant named mu wins over mean, and kappa over conc; mean and concentration win over
        // alpha and beta.
        Double mean = variable(pNode, "mu") != null ? variable(pNode, "mu") : variable(pNode, "mean");
        Double conc = variable(pNode, "kappa") != null ? variable(pNode, "kappa") : variable(pNode, "conc");
        if (mean != null && conc != null) {
            return new JSONObject().put("priorParam", "meanConc").put("priorTreatment", "fixed")
                    .put("mean", mean).put("concentration", conc);
        }
        Double a = variable(pNode, "alpha");
        Double b = variable(pNode, "beta");
        if (a != null && b != null) {
            return new JSONObject().put("priorParam", "ab").put("priorTreatment", "fixed")
                    .put("alpha", a).put("beta", b);
        }
        // A Beta node with neither complete constant pair gives no prior.
        return null;
    }

    // ----- helpers -----

    private static JSONObject find(JSONArray nodes, String... ids) {
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            for (String id : ids) {
                // Both id and name are checked, so a node may be found by its display name as
                // well.
                if (id.equals(n.optString("id", null)) || id.equals(n.optString("name", null))) {
                    return n;
                }
            }
        }
        return null;
    }

    private static String firstExpression(JSONObject node) {
        if (node == null) {
            return null;
        }
        JSONObject cfg = node.optJSONObject("configuration");
        JSONObject table = cfg == null ? null : cfg.optJSONObject("table");
        JSONArray ex = table == null ? null : table.optJSONArray("expressions");
        // Only the first expression is read; a missing configuration, table or expressions array,
        // or an empty array, gives null.
        return (ex == null || ex.length() == 0) ? null : ex.optString(0, null);
    }

    private static Double variable(JSONObject node, String name) {
        JSONObject cfg = node.optJSONObject("configuration");
        JSONArray vars = cfg == null ? null : cfg.optJSONArray("variables");
        if (vars == null) {
            return null;
        }
        for (int i = 0; i < vars.length(); i++) {
            JSONObject v = vars.optJSONObject(i);
            // The search stops at the first variable with this name, so a non-numeric value there
            // gives null even if a later entry is numeric; numeric strings are not parsed.
            if (v != null && name.equals(v.optString("name"))) {
                Object val = v.opt("value");
                return val instanceof Number ? ((Number) val).doubleValue() : null;
            }
        }
        return null;
    }

    private static JSONObject pointEntry(JSONArray observations, String nodeId, String networkId) {
        if (observations == null) {
            return null;
        }
        for (int i = 0; i < observations.length(); i++) {
            JSONObject ob = observations.optJSONObject(i);
            // isNull is true both for a missing and a JSON-null constantName, so only observations
            // of the node's own value are matched.
            if (ob == null || !nodeId.equals(ob.optString("node")) || !ob.isNull("constantName")) {
                continue;
            }
            String net = ob.optString("network", "");
            // An observation with no network applies to any network; one naming a different
            // network is skipped.
            if (!net.isEmpty() && !net.equals(networkId)) {
                continue;
            }
            JSONArray entries = ob.optJSONArray("entries");
            // The first matching observation decides the result, even if it has no entries; only
            // its first entry is used.
            return (entries == null || entries.length() == 0) ? null : entries.optJSONObject(0);
        }
        return null;
    }

    private static Double asNumber(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        // Strings are parsed as doubles and an unparseable or empty string reads as missing, so
        // callers fall back to spec values.
        if (v instanceof String && !((String) v).isEmpty()) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
