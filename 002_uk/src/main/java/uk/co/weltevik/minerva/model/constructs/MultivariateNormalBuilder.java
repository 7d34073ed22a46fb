/*
 * Turns a multivariate_normal spec (variable names, a table of rows, an optional prior block and
 * flags) into a JSON model: one data likelihood node carries every cell and the prior as
 * constants, and derived nodes read it for means, sds, correlations and predictions. The parsing
 * helpers variables, rows, complete and prior also feed posterior, priorOnly and logEvidence,
 * which fit MultivariateNormalExact directly on the complete rows. With "independent" set, those
 * become d one-column models. parameterSets repeats the node ids that build emits, so id and
 * corrId must stay the single source of those names.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.MultivariateNormalExact;

/**
 * Builds the {@code multivariate_normal} construct.
 *
 * <p>Observed: {@code MultivariateNormal(d)}. Moments ({@code mean_x}, {@code sd_x}, {@code corr_x_y})
 * and the predictive ({@code new_x}) are derived functions of the data, computed with the normal
 * inverse-Wishart model of {@link MultivariateNormalExact}. Independent normals
 * ({@code independent}) are d separate univariate models. Data cells are the constants
 * {@code y<row>_<column>}.</p>
 */
public final class MultivariateNormalBuilder {

    private MultivariateNormalBuilder() {}

    /** Build the JSON model for a {@code multivariate_normal} spec. */
    public static JSONObject build(JSONObject spec) {
        String[] vars = variables(spec);
        int d = vars.length;
        // Both bounds use the column count; at the upper limit of 12 variables there are 12*11/2 =
        // 66 correlation nodes.
        if (d < 2) throw new IllegalArgumentException(
                "A multivariate normal needs at least 2 variables (columns).");
        if (d > 12) throw new IllegalArgumentException("A multivariate normal of "
                + d + " variables has " + d * (d - 1) / 2 + " correlations; at most 12 variables.");

        double[][] rows = rows(spec, d);
        // Only complete rows count toward the two-row minimum and feed the default prior, but rows
        // with gaps still contribute their present cells as constants below.
        double[][] complete = complete(rows);
        if (complete.length < 2) throw new IllegalArgumentException(
                "A multivariate normal needs at least 2 complete rows (a value in every column).");

        JSONArray consts = new JSONArray();
        consts.put(PlateConstructBuilder.varObj("__d", d));
        // Rows are numbered from 0 and columns from 1, so the value in row 3, column 2 becomes
        // y3_2. Non-finite cells are skipped, so a missing cell has no constant at all.
        for (int r = 0; r < rows.length; r++)
            for (int i = 0; i < d; i++)
                if (Double.isFinite(rows[r][i]))
                    consts.put(PlateConstructBuilder.varObj("y" + r + "_" + (i + 1), rows[r][i]));
        // pr is positional: {m0, kappa0, S0, nu0}, with indices 1 and 3 boxed doubles.
        Object[] pr = prior(spec, complete, d);
        double[] m0 = (double[]) pr[0];
        double[][] s0 = (double[][]) pr[2];
        for (int i = 0; i < d; i++) {
            consts.put(PlateConstructBuilder.varObj("__m0_" + (i + 1), m0[i]));
            // Zero off-diagonal scale entries are left out, but each diagonal entry is written
            // even when it is zero.
            for (int j = 0; j < d; j++)
                if (s0[i][j] != 0.0 || i == j)
                    consts.put(PlateConstructBuilder.varObj("__s0_" + (i + 1) + "_" + (j + 1), s0[i][j]));
        }
        consts.put(PlateConstructBuilder.varObj("__k0", (double) pr[1]));
        consts.put(PlateConstructBuilder.varObj("__nu0", (double) pr[3]));
        boolean indep = spec.optBoolean("independent", false);
        // The flag constant exists only when independent is true; otherwise it is absent rather
        // than 0.
        if (indep) consts.put(PlateConstructBuilder.varObj("__indep", 1.0));

        JSONArray nodes = new JSONArray();
        nodes.put(new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "data")
                .put("name", "data").put("nodeType", "ContinuousInterval").put("simulated", true)
                .put("working", true).put("expression", "MultivariateNormal(" + d + ")")
                .put("parents", new JSONArray()).put("constants", consts));
        for (int i = 0; i < d; i++)
            nodes.put(output("mean_" + id(vars[i]), "MvnMean(data, " + (i + 1) + ")", "parameter"));
        for (int i = 0; i < d; i++)
            nodes.put(output("sd_" + id(vars[i]), "MvnSd(data, " + (i + 1) + ")", "parameter"));
        // Pairs are visited with i<j only, so for d=3 the nodes are (1,2), (1,3) and (2,3),
        // matching the order parameterSets lists them.
        if (!indep)
            for (int i = 0; i < d; i++)
                for (int j = i + 1; j < d; j++)
                    nodes.put(output(corrId(vars, i, j),
                            "MvnCorrelation(data, " + (i + 1) + ", " + (j + 1) + ")", "parameter"));
        // Prediction defaults to on, and these nodes take the likelihood role rather than
        // parameter.
        if (spec.optBoolean("predict", true))
            for (int i = 0; i < d; i++)
                nodes.put(output("new_" + id(vars[i]), "MvnPredict(data, " + (i + 1) + ")", "likelihood"));

        return PlateConstructBuilder.buildTimeSeriesNodes(nodes,
                indep ? "Independent normals" : "Multivariate normal");
    }

    /** A derived output node, a function of {@code data}. @param key the node key and name */
    private static JSONObject output(String key, String expression, String role) {
        // Each output node names data as its only parent and is flagged as an output.
        return new JSONObject().put("kind", "node").put("role", role).put("key", key)
                .put("name", key).put("nodeType", "ContinuousInterval").put("simulated", true)
                .put("expression", expression)
                .put("parents", new JSONArray().put("data"))
                .put("output", true);
    }

    /** A safe id fragment for a variable name. */
    static String id(String v) {
        // Every character outside letters, digits and underscore becomes an underscore, so
        // distinct names such as "a-b" and "a b" both map to "a_b". A leading digit gets a prefix:
        // "2nd var" becomes "v_2nd_var", and an all-blank name becomes "v_".
        String s = v.trim().replaceAll("[^A-Za-z0-9_]", "_");
        if (s.isEmpty() || Character.isDigit(s.charAt(0))) s = "v_" + s;
        return s;
    }

    /** The correlation node id for the pair {@code (i, j)}, {@code i<j}. */
    static String corrId(String[] vars, int i, int j) {
        return "corr_" + id(vars[i]) + "_" + id(vars[j]);
    }

    /**
     * Without a variables array this returns an empty array, which makes build reject the spec.
     * Elements pass through String.valueOf, so numeric names become their text.
     */
    public static String[] variables(JSONObject spec) {
        JSONArray v = spec.optJSONArray("variables");
        if (v == null) return new String[0];
        String[] out = new String[v.length()];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(v.opt(i));
        return out;
    }

    /** The data rows, {@code d} values each (a missing or blank cell is NaN). */
    public static double[][] rows(JSONObject spec, int d) {
        JSONArray rs = spec.optJSONArray("table");
        // A missing table yields zero rows, which build then rejects as too few complete rows.
        if (rs == null) return new double[0][d];
        double[][] out = new double[rs.length()][d];
        for (int r = 0; r < out.length; r++) {
            // A row that is not an array makes all d of its cells NaN; a row shorter than d leaves
            // the trailing cells NaN.
            JSONArray row = rs.optJSONArray(r);
            for (int i = 0; i < d; i++) {
                Object o = row == null ? null : row.opt(i);
                double v = PlateConstructBuilder.asDouble(o);
                // The parsed value is discarded for absent, JSON null or blank cells, which become
                // NaN. For any other cell the value from asDouble is kept.
                out[r][i] = (o == null || JSONObject.NULL.equals(o) || String.valueOf(o).trim().isEmpty())
                        ? Double.NaN : v;
            }
        }
        return out;
    }

    /** The complete rows (all {@code d} values present). */
    public static double[][] complete(double[][] rows) {
        List<double[]> keep = new ArrayList<>();
        for (double[] r : rows) {
            boolean ok = true;
            // Infinities are excluded as well as NaN, so a row must be finite in every column to
            // be kept.
            for (double v : r) if (!Double.isFinite(v)) { ok = false; break; }
            if (ok) keep.add(r);
        }
        return keep.toArray(new double[0][]);
    }

    /** The NIW prior {@code {m0[d], kappa0, S0[d][d], nu0}}: the default from the data, overridden by a
     *  {@code {"m0":[...], "s0":[[...]] or [...] (scale matrix, or a variance vector for
     *  independence), "kappa0":..., "nu0":...}} prior block. */
    public static Object[] prior(JSONObject spec, double[][] complete, int d) {
        // The data-derived default is always computed, even when a prior block is given, because
        // any field the block omits falls back to it.
        Object[] def = MultivariateNormalExact.defaultPrior(complete, d);
        JSONObject p = spec.optJSONObject("prior");
        if (p == null) return def;
        // The clone keeps per-entry overrides from writing into the array returned by
        // defaultPrior.
        double[] m0 = ((double[]) def[0]).clone();
        JSONArray m = p.optJSONArray("m0");
        // Entries beyond the given array, or ones that are not numeric, keep their default value.
        if (m != null) for (int i = 0; i < d && i < m.length(); i++) m0[i] = m.optDouble(i, m0[i]);
        double[][] s0 = (double[][]) def[2];
        JSONArray s = p.optJSONArray("s0");
        if (s != null) {
            // A supplied s0 replaces the default matrix wholesale, starting from zeros, so any
            // entry not given is 0. Each element is either a row array or a bare number placed on
            // the diagonal: for d=2, [2,3] gives diag(2,3), and a non-numeric bare element gives
            // 1.0.
            s0 = new double[d][d];
            for (int i = 0; i < d && i < s.length(); i++) {
                JSONArray row = s.optJSONArray(i);
                if (row != null) for (int j = 0; j < d && j < row.length(); j++)
                    s0[i][j] = row.optDouble(j, 0.0);
                else s0[i][i] = s.optDouble(i, 1.0); // independent: a variance vector
            }
        }
        double k0 = p.optDouble("kappa0", (double) def[1]);
        double nu0 = p.optDouble("nu0", (double) def[3]);
        return new Object[] { m0, k0, s0, nu0 };
    }

    /** The joint posterior, or (for {@code independent}) the {@code d} per-feature univariate
     *  posteriors. */
    public static MultivariateNormalExact[] posterior(JSONObject spec) {
        String[] vars = variables(spec);
        int d = vars.length;
        double[][] complete = complete(rows(spec, d));
        Object[] pr = prior(spec, complete, d);
        double[] m0 = (double[]) pr[0];
        double[][] s0 = (double[][]) pr[2];
        double k0 = (double) pr[1];
        double nu0 = (double) pr[3];
        // The joint case returns a one-element array, so callers always iterate over an array.
        if (!spec.optBoolean("independent", false))
            return new MultivariateNormalExact[] {
                    new MultivariateNormalExact(complete, m0, k0, s0, nu0) };
        MultivariateNormalExact[] out = new MultivariateNormalExact[d];
        for (int i = 0; i < d; i++) {
            double[][] col = new double[complete.length][1];
            for (int r = 0; r < col.length; r++) col[r][0] = complete[r][i];
            // Only the diagonal of S0 is used. The degrees of freedom drop to nu0-d+1, as for a
            // one-variable block of a d-dimensional inverse-Wishart: with d=3 and nu0=5 each
            // column model gets 3.
            out[i] = new MultivariateNormalExact(col, new double[] { m0[i] }, k0,
                    new double[][] { { s0[i][i] } }, nu0 - d + 1);
        }
        return out;
    }

    /** The prior-only distributions (no data). */
    public static MultivariateNormalExact[] priorOnly(JSONObject spec) {
        String[] vars = variables(spec);
        int d = vars.length;
        // The data are still read here because the default prior is built from the complete rows;
        // the models themselves receive zero rows.
        double[][] complete = complete(rows(spec, d));
        Object[] pr = prior(spec, complete, d);
        double[] m0 = (double[]) pr[0];
        double[][] s0 = (double[][]) pr[2];
        double k0 = (double) pr[1];
        double nu0 = (double) pr[3];
        if (!spec.optBoolean("independent", false))
            return new MultivariateNormalExact[] {
                    new MultivariateNormalExact(new double[0][], m0, k0, s0, nu0) };
        MultivariateNormalExact[] out = new MultivariateNormalExact[d];
        for (int i = 0; i < d; i++)
            out[i] = new MultivariateNormalExact(new double[0][], new double[] { m0[i] }, k0,
                    new double[][] { { s0[i][i] } }, nu0 - d + 1);
        return out;
    }

    /** Total log marginal likelihood. */
    public static double logEvidence(JSONObject spec) {
        double s = 0.0;
        // With independent set, this sums the d per-variable evidences; otherwise it is the single
        // joint evidence.
        for (MultivariateNormalExact m : posterior(spec)) s += m.logEvidence();
        return s;
    }

    /** The parameter sets: per-variable means and standard deviations always, plus the
     *  correlations when not independent. */
    static JSONArray parameterSets(JSONObject spec) {
        String[] vars = variables(spec);
        int d = vars.length;
        JSONArray sets = new JSONArray();
        // Fewer than two variables give an empty list instead of the exception build throws.
        if (d < 2) return sets;
        JSONArray mn = new JSONArray(), ml = new JSONArray(), nul = new JSONArray();
        JSONArray sn = new JSONArray(), sl = new JSONArray(), nul2 = new JSONArray();
        for (String v : vars) {
            // The three arrays of each set grow in step, so ids, labels and prior sds stay
            // index-aligned.
            mn.put("mean_" + id(v)); ml.put(v); nul.put(JSONObject.NULL);
            sn.put("sd_" + id(v)); sl.put(v); nul2.put(JSONObject.NULL);
        }
        sets.put(set("means", "Mean of each variable", "real", false, mn, ml, nul));
        sets.put(set("sds", "Standard deviation of each variable", "positive", false, sn, sl, nul2));
        if (!spec.optBoolean("independent", false)) {
            JSONArray cn = new JSONArray(), cl = new JSONArray(), cs = new JSONArray();
            for (int i = 0; i < d; i++)
                for (int j = i + 1; j < d; j++) {
                    cn.put(corrId(vars, i, j));
                    // Labels join the raw variable names with an en dash, not the sanitized ids.
                    cl.put(vars[i] + " \u2013 " + vars[j]);
                    cs.put(JSONObject.NULL);
                }
            sets.put(set("correlations", "Correlation of each pair", "coefficient", false, cn, cl, cs));
        }
        return sets;
    }

    /**
     * Packs one parameter set; every call in parameterSets passes comparable as false.
     */
    private static JSONObject set(String id, String label, String scale, boolean comparable,
                                  JSONArray nodes, JSONArray labels, JSONArray priorSd) {
        return new JSONObject().put("id", id).put("label", label).put("scale", scale)
                .put("comparable", comparable).put("nodes", nodes).put("labels", labels)
                .put("priorSd", priorSd);
    }
}
