package uk.co.weltevik.minerva.model.constructs;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.FactorClassical;

/**
 * Builds a k-factor model:
 * X_i = mean_i + loading_i1*F_1 + ... + loading_ik*F_k + sigma_i*u_i, with F_j ~ N(0,1).
 *
 * Every supplied row is kept; missing cells are simply left out of the data constants. Variable
 * i loads only on factors 1..min(i+1, k), so column ORDER matters: when there are enough complete
 * rows the columns are re-ordered via FactorClassical.anchorOrder, otherwise taken as-is. The
 * factor count comes from the spec's "factors".
 */
public final class FactorModelBuilder {
    private FactorModelBuilder() {}

    /** Largest k with (d - k)^2 >= d + k, i.e. k <= (2d + 1 - sqrt(8d + 1)) / 2, kept within 1..3. */
    public static int maxFactors(int d) {
        // Worked values: d = 3 gives (7 - 5) / 2 = 1; d = 5 gives (11 - 6.40) / 2 = 2.30, so 2; d
        // = 15 gives (31 - 11) / 2 = 10, capped to 3.
        int k = (int) Math.floor((2 * d + 1 - Math.sqrt(8 * d + 1)) / 2.0);
        // The result is clamped to 1..3, so even d = 1 or 2, where the formula goes to zero or
        // below, reports 1.
        return Math.max(1, Math.min(3, k));
    }

    public static int factors(JSONObject spec) {
        // A missing, zero or negative "factors" entry becomes one factor. The count is not capped
        // here; build() checks it against maxFactors.
        return Math.max(1, spec.optInt("factors", 1));
    }

    /** Variables and all rows, with columns in anchor order (or as given when too few complete rows). */
    static Object[] ordered(JSONObject spec) {
        String[] vars0 = MultivariateNormalBuilder.variables(spec);
        int d = vars0.length;
        // rows0 keeps every supplied row, including rows with missing cells. complete holds only
        // the fully observed rows, which is what the ordering step needs.
        double[][] rows0 = MultivariateNormalBuilder.rows(spec, d);
        double[][] complete = MultivariateNormalBuilder.complete(rows0);
        // the lower-triangular loading pattern needs anchor variables first; derive that order
        // from the data when there are more than d + 1 complete rows
        int[] ord = complete.length > d + 1
                ? FactorClassical.anchorOrder(complete, factors(spec)) : identity(d);
        // permute variables/columns to anchor-first order
        String[] vars = new String[d];
        double[][] rows = new double[rows0.length][d];
        for (int j = 0; j < d; j++) {
            // Slot j takes original column ord[j], so vars and every row are permuted the same
            // way. The names and data must stay aligned, because ids are built from vars[i].
            vars[j] = vars0[ord[j]];
            for (int r = 0; r < rows0.length; r++) rows[r][j] = rows0[r][ord[j]];
        }
        // Returned as an untyped pair {String[] vars, double[][] rows}; callers cast by position.
        return new Object[]{vars, rows};
    }

    private static int[] identity(int d) {
        int[] o = new int[d];
        for (int i = 0; i < d; i++) o[i] = i;
        return o;
    }

    /** Missing cells are left out of the data constants; the other cells of their rows are kept. */
    public static JSONObject build(JSONObject spec) {
        Object[] o = ordered(spec);
        String[] vars = (String[]) o[0];       // anchor-first order
        int d = vars.length;
        int K = factors(spec);
        // The d checks run after ordered(), which has already read the spec, so too few variables
        // fails here rather than earlier.
        if (d < 3) throw new IllegalArgumentException("A factor model needs at least 3 variables (columns).");
        if (d > 15) throw new IllegalArgumentException("A factor model of at most 15 variables.");
        if (K > maxFactors(d))
            throw new IllegalArgumentException(d + " variables identify at most "
                    + maxFactors(d) + " factor" + (maxFactors(d) == 1 ? "" : "s") + ".");
        double[][] rows = (double[][]) o[1];
        double[][] complete = MultivariateNormalBuilder.complete(rows);
        // The d + 2 rule matches the d + 1 threshold in ordered(): any spec that passes here was
        // also anchor-ordered from data.
        if (complete.length < d + 2)
            throw new IllegalArgumentException("A factor model of " + d + " variables needs at least "
                    + (d + 2) + " complete rows.");

        double[] mean = new double[d], sd = new double[d];
        // These are means over complete rows only. Dividing each term by n keeps the running sum
        // at the scale of the data.
        for (double[] r : complete) for (int i = 0; i < d; i++) mean[i] += r[i] / complete.length;
        for (double[] r : complete) for (int i = 0; i < d; i++)
            sd[i] += (r[i] - mean[i]) * (r[i] - mean[i]) / (complete.length - 1);
        // A constant column has zero variance; its SD falls back to 1 so the priors below keep a
        // positive scale.
        for (int i = 0; i < d; i++) sd[i] = sd[i] > 0 ? Math.sqrt(sd[i]) : 1.0;

        JSONArray nodes = new JSONArray(), params = new JSONArray();
        StringBuilder ex = new StringBuilder("FactorModel(\"" + d + " variables, "
                + K + " factor" + (K == 1 ? "" : "s") + ", means\"");
        for (int i = 0; i < d; i++) {
            String key = meanId(vars, i);
            // The mean prior's variance is 100 * sd^2, which is an SD of ten times the column SD.
            // For sd = 2 the prior is Normal(mean, 400.0).
            nodes.put(param(key, "Normal(" + num(mean[i]) + ", " + num(100 * sd[i] * sd[i]) + ")"));
            params.put(key); ex.append(", ").append(key);
        }
        // loadings: variable i gets a loading only on factors 1..min(i+1, K) - column-order
        // identification (first factor covers all variables, next covers the rest, etc.); the
        // DIAGONAL loading is truncated to be non-negative so its sign is fixed
        for (int i = 0; i < d; i++) {
            // Loop bound min(i + 1, K): with K = 2, variable 0 has loading f1 only and variables
            // 1.. have f1 and f2. This lower-triangular shape is why column order matters.
            for (int f = 0; f < Math.min(i + 1, K); f++) {
                String key = loadingId(vars, i, f);
                // Only the diagonal loading (i == f) is truncated to [0, 4 * sd], which fixes the
                // sign of factor f. Loadings below the diagonal are Normal(0, sd^2).
                String prior = (i == f) ? ("TNormal(0, " + num(sd[i] * sd[i]) + ", 0, " + num(4 * sd[i]) + ")")
                        : ("Normal(0, " + num(sd[i] * sd[i]) + ")");
                nodes.put(param(key, prior));
                params.put(key); ex.append(", ").append(key);
            }
        }
        for (int i = 0; i < d; i++) {
            String key = uniqueId(vars, i);
            // The unique SD is truncated to [0, 3 * sd], so it is non-negative.
            nodes.put(param(key, "TNormal(0, " + num(sd[i] * sd[i]) + ", 0, " + num(3 * sd[i]) + ")"));
            params.put(key); ex.append(", ").append(key);
        }
        ex.append(")");
        // The parameters are listed in ex and params in the same order: means, then loadings row
        // by row, then uniques. The expression argument order depends on this.
        JSONArray consts = new JSONArray();
        for (int r = 0; r < rows.length; r++) for (int i = 0; i < d; i++)
            if (Double.isFinite(rows[r][i]))
                consts.put(PlateConstructBuilder.varObj("y" + (r * d + i), rows[r][i]));
        // __n is the full grid size rows * d, not the count of observed cells. Indices skipped for
        // missing cells still count.
        consts.put(PlateConstructBuilder.varObj("__n", (double) rows.length * d));
        // column means and a small constant passed alongside the data
        for (int i = 0; i < d; i++) consts.put(PlateConstructBuilder.varObj("__fm0_" + (i + 1), mean[i]));
        consts.put(PlateConstructBuilder.varObj("__fk0", 0.01));
        nodes.put(new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "data")
                .put("name", "data").put("nodeType", "ContinuousInterval").put("simulated", true)
                .put("working", true).put("expression", ex.toString())
                .put("parents", params).put("constants", consts));

        // ---- helper: communalities (fraction of variance explained by all factors) ----
        for (int i = 0; i < d; i++) {
            StringBuilder num = new StringBuilder();
            JSONArray ps = new JSONArray();
            for (int f = 0; f < Math.min(i + 1, K); f++) {
                String l = loadingId(vars, i, f);
                // The numerator is the sum of squared loadings of variable i. Communality = that
                // sum / (sum + unique_sd^2), which lies in [0, 1].
                num.append(num.length() == 0 ? "" : " + ").append(l).append(" * ").append(l);
                ps.put(l);
            }
            String u = uniqueId(vars, i); ps.put(u);
            nodes.put(new JSONObject().put("kind", "node").put("role", "transform")
                    .put("key", communalityId(vars, i)).put("name", communalityId(vars, i))
                    .put("nodeType", "ContinuousInterval").put("simulated", true)
                    .put("output", true).put("parents", ps)
                    .put("expression", "Arithmetic((" + num + ") / (" + num + " + " + u + " * " + u + "))"));
        }

        // ---- inferred factor scores and new observations ----
        for (int f = 0; f < K; f++)
            nodes.put(new JSONObject().put("kind", "node").put("role", "prediction")
                    .put("key", factorId(f)).put("name", factorId(f))
                    .put("nodeType", "ContinuousInterval").put("simulated", true).put("output", true)
                    .put("expression", "Normal(0, 1)").put("parents", new JSONArray()));
        for (int i = 0; i < d; i++) {
            // A new observation uses the same loading pattern as the data: mean + sum of loading *
            // factor over f < min(i + 1, K).
            StringBuilder mu = new StringBuilder(meanId(vars, i));
            JSONArray ps = new JSONArray().put(meanId(vars, i));
            for (int f = 0; f < Math.min(i + 1, K); f++) {
                mu.append(" + ").append(loadingId(vars, i, f)).append(" * ").append(factorId(f));
                ps.put(loadingId(vars, i, f)).put(factorId(f));
            }
            String u = uniqueId(vars, i); ps.put(u);
            nodes.put(new JSONObject().put("kind", "node").put("role", "prediction")
                    .put("key", newId(vars, i)).put("name", newId(vars, i))
                    .put("nodeType", "ContinuousInterval").put("simulated", true).put("output", true)
                    .put("parents", ps)
                    .put("expression", "Normal(" + mu + ", " + u + " * " + u + ")"));
        }
        // K appears in the label exactly as given, for example "2-factor model".
        return PlateConstructBuilder.buildTimeSeriesNodes(nodes, K + "-factor model");
    }

    /**
     * All ids go through MultivariateNormalBuilder.id, so the ids built in build() and
     * parameterSets() match only while both use these helpers.
     */
    static String meanId(String[] vars, int i) { return "mean_" + MultivariateNormalBuilder.id(vars[i]); }

    static String loadingId(String[] vars, int i, int f) {
        // Factor numbers in ids are one-based: f = 0 gives "_f1".
        return "loading_" + MultivariateNormalBuilder.id(vars[i]) + "_f" + (f + 1);
    }

    static String uniqueId(String[] vars, int i) { return "unique_sd_" + MultivariateNormalBuilder.id(vars[i]); }

    static String communalityId(String[] vars, int i) {
        return "communality_" + MultivariateNormalBuilder.id(vars[i]);
    }

    static String factorId(int f) { return "factor_" + (f + 1); }

    static String newId(String[] vars, int i) { return "new_" + MultivariateNormalBuilder.id(vars[i]); }

    private static JSONObject param(String key, String prior) {
        return new JSONObject().put("kind", "node").put("role", "parameter").put("key", key)
                .put("name", key).put("nodeType", "ContinuousInterval").put("simulated", true)
                .put("expression", prior).put("output", true);
    }

    private static String num(double v) {
        // The value is rounded to six significant digits with a locale-free format, then re-parsed
        // so Java's double form is emitted. 0.0123456789 becomes 0.0123457, and 100 becomes 100.0.
        return String.valueOf(Double.parseDouble(String.format(Locale.ROOT, "%.6g", v)));
    }

    /** Parameter sets for the UI (named the same way build() names nodes). */
    static org.json.JSONArray parameterSets(JSONObject spec) {
        // This uses the same ordered() call as build(), so the set entries name the same
        // anchor-ordered variables and loading pattern.
        Object[] o = ordered(spec);
        String[] vars = (String[]) o[0];       // anchor-first order
        int d = vars.length;
        int K = factors(spec);
        // fewer than 3 columns cannot form a factor model, so return no sets rather than failing
        org.json.JSONArray sets = new org.json.JSONArray();
        if (d < 3) return sets;
        org.json.JSONArray ln = new org.json.JSONArray(), ll = new org.json.JSONArray(), ls = new org.json.JSONArray();
        for (int i = 0; i < d; i++)
            for (int f = 0; f < Math.min(i + 1, K); f++) {
                ln.put(loadingId(vars, i, f));
                ll.put(vars[i] + " on factor " + (f + 1));
                ls.put(JSONObject.NULL);
            }
        sets.put(set("loadings", "Loading of each variable on each factor", "coefficient", ln, ll, ls));
        org.json.JSONArray cn = new org.json.JSONArray(), cl = new org.json.JSONArray(), cs = new org.json.JSONArray();
        org.json.JSONArray un = new org.json.JSONArray(), ul = new org.json.JSONArray(), us = new org.json.JSONArray();
        for (int i = 0; i < d; i++) {
            cn.put(communalityId(vars, i)); cl.put(vars[i]); cs.put(JSONObject.NULL);
            un.put(uniqueId(vars, i)); ul.put(vars[i]); us.put(JSONObject.NULL);
        }
        sets.put(set("communalities", "Share of each variable explained by the factors", "probability", cn, cl, cs));
        sets.put(set("uniques", "Each variable's own (unique) SD", "positive", un, ul, us));
        org.json.JSONArray mn = new org.json.JSONArray(), ml = new org.json.JSONArray(), ms = new org.json.JSONArray();
        for (int i = 0; i < d; i++) { mn.put(meanId(vars, i)); ml.put(vars[i]); ms.put(JSONObject.NULL); }
        sets.put(set("means", "Mean of each variable", "real", mn, ml, ms));
        return sets;
    }

    private static JSONObject set(String id, String label, String scale,
                                  org.json.JSONArray nodes, org.json.JSONArray labels,
                                  org.json.JSONArray priorSd) {
        return new JSONObject().put("id", id).put("label", label).put("scale", scale)
                .put("comparable", false).put("nodes", nodes).put("labels", labels).put("priorSd", priorSd);
    }

}
