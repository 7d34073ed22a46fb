/*
 * Turns a JSON spec naming outcome columns, covariate columns and an optional grouping column of a
 * table into a node graph for a multi-response regression, and also exposes the same parsed data
 * in two other forms. data() resolves the columns and keeps only complete rows, and build(),
 * classicalData() and parameterSets() all start from it. build() checks sizes and derives prior
 * scales from sample means and SDs. It then emits the parameter priors, the new-row covariate
 * inputs, one likelihood node that holds every data value as a constant, and output nodes that
 * index into the likelihood's result. Every key comes from the shared id helpers, so the names in
 * parameterSets() match the node keys that build() creates.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiResponseBuilder {

    /**
     * Default multiplier k when the spec has no coefPrior.scale; each slope's prior variance in
     * build() is k²·sy²/sx².
     */
    static final double COEF_SCALE = 2.5;

    private MultiResponseBuilder() {}

    /**
     * Public copy of the parsed data returned by classicalData(); groups is the number of distinct
     * group labels found in the complete rows.
     */
    public static final class Classical {
        public String[] outcomes;
        public String[] covariates;
        public String group;
        public double[][] y;
        public double[][] x;
        public int[] g;
        public int groups;
    }

    /**
     * Parsed columns: y rows follow the order of outcomes, x rows follow covariates, and g gives
     * each row's index into labels (null when ungrouped).
     */
    static final class Data {
        String[] outcomes;
        String[] covariates;
        String group;
        double[][] y;
        double[][] x;
        int[] g;
        List<String> labels = new ArrayList<>();
    }

    /**
     * Resolves each named column to its position in the variable list and throws if one is absent.
     * It then keeps a row only when every outcome and covariate cell is finite and, when grouped,
     * the group cell is non-blank. Labels are numbered in first-seen order, so group cells
     * "b","a","b" give g = 0,1,0.
     */
    static Data data(JSONObject spec) {
        String[] vars = MultivariateNormalBuilder.variables(spec);
        Data dt = new Data();
        dt.outcomes = names(spec.optJSONArray("outcomes"));
        dt.covariates = names(spec.optJSONArray("covariates"));
        String grp = spec.optString("group", "").trim();
        dt.group = grp.isEmpty() ? null : grp;
        List<String> vl = Arrays.asList(vars);
        int[] yi = new int[dt.outcomes.length];
        int[] xi = new int[dt.covariates.length];
        for (int j = 0; j < yi.length; j++) {
            yi[j] = vl.indexOf(dt.outcomes[j]);
            if (yi[j] < 0) {
                throw new IllegalArgumentException("Outcome '" + dt.outcomes[j] + "' is not a column of the data.");
            }
        }
        for (int a = 0; a < xi.length; a++) {
            xi[a] = vl.indexOf(dt.covariates[a]);
            if (xi[a] < 0) {
                throw new IllegalArgumentException(
                        "Covariate '" + dt.covariates[a] + "' is not a column of the data.");
            }
        }
        // gi stays -1 when there is no grouping, which skips the label step in the row loop.
        int gi = dt.group == null ? -1 : vl.indexOf(dt.group);
        if (dt.group != null && gi < 0) {
            throw new IllegalArgumentException("Grouping factor '" + dt.group + "' is not a column of the data.");
        }
        JSONArray rs = spec.optJSONArray("table");
        List<double[]> ys = new ArrayList<>();
        List<double[]> xs = new ArrayList<>();
        List<Integer> gs = new ArrayList<>();
        // A missing table yields zero rows, and build() then rejects it in the row-count check.
        for (int r = 0; rs != null && r < rs.length(); r++) {
            JSONArray row = rs.optJSONArray(r);
            if (row == null) continue;
            double[] yr = new double[yi.length];
            double[] xr = new double[xi.length];
            boolean ok = true;
            // Each loop stops at the first non-finite cell, so one bad value drops the whole row.
            for (int j = 0; j < yi.length && ok; j++) {
                yr[j] = cell(row.opt(yi[j])); ok = Double.isFinite(yr[j]);
            }
            for (int a = 0; a < xi.length && ok; a++) {
                xr[a] = cell(row.opt(xi[a])); ok = Double.isFinite(xr[a]);
            }
            int g = -1;
            if (ok && gi >= 0) {
                Object o = row.opt(gi);
                String lab = (o == null || JSONObject.NULL.equals(o)) ? "" : String.valueOf(o).trim();
                if (lab.isEmpty()) ok = false;
                else {
                    // whole-number labels are normalised so that "1" and "1.0" name the same group
                    try {
                        double v = Double.parseDouble(lab);
                        // "2.0" becomes "2" and matches an existing "2", "2.5" keeps its text, and
                        // non-numeric labels such as "north" throw and are kept unchanged.
                        if (v == Math.rint(v) && Math.abs(v) < 1e15) lab = Long.toString((long) v);
                    } catch (NumberFormatException ignore) { }
                    g = dt.labels.indexOf(lab);
                    if (g < 0) {
                        dt.labels.add(lab); g = dt.labels.size() - 1;
                    }
                }
            }
            if (ok) {
                ys.add(yr); xs.add(xr); gs.add(g);
            }
        }
        dt.y = ys.toArray(new double[0][]);
        dt.x = xs.toArray(new double[0][]);
        // g is null without grouping, so callers must test group before reading it.
        dt.g = dt.group == null ? null : gs.stream().mapToInt(Integer::intValue).toArray();
        return dt;
    }

    /**
     * Null, JSON null and blank cells become NaN, which makes the caller drop the row; other
     * values are converted by PlateConstructBuilder.asDouble and then tested for finiteness.
     */
    private static double cell(Object o) {
        if (o == null || JSONObject.NULL.equals(o) || String.valueOf(o).trim().isEmpty()) return Double.NaN;
        return PlateConstructBuilder.asDouble(o);
    }

    /**
     * Each entry is stringified; an absent array gives no names, which then fails the
     * outcome-count checks.
     */
    private static String[] names(JSONArray a) {
        if (a == null) return new String[0];
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(a.opt(i));
        return out;
    }

    /**
     * Validates sizes first, so every later loop can assume d in 2..8, p at most 20, at least 2
     * groups when grouped, and enough rows.
     */
    public static JSONObject build(JSONObject spec) {
        Data dt = data(spec);
        int d = dt.outcomes.length;
        int p = dt.covariates.length;
        int n = dt.y.length;
        if (d < 2) {
            throw new IllegalArgumentException(
                    "A multi-response regression needs at least 2 outcomes (for one outcome use a regression).");
        }
        if (d > 8) {
            throw new IllegalArgumentException("A multi-response regression of at most 8 outcomes.");
        }
        if (p > 20) {
            throw new IllegalArgumentException("A multi-response regression of at most 20 covariates.");
        }
        boolean groups = dt.group != null;
        if (groups && dt.labels.size() < 2) {
            throw new IllegalArgumentException(
                    "The grouping factor '" + dt.group + "' needs at least 2 groups in the complete rows.");
        }
        // For example, 3 outcomes and 2 covariates need at least 7 complete rows.
        if (n < p + d + 2) {
            throw new IllegalArgumentException("A multi-response regression of " + d + " outcomes and " + p
                    + " covariates needs at least " + (p + d + 2) + " complete rows; there are " + n + ".");
        }
        double[] my = new double[d]; double[] sy = new double[d];
        double[] mx = new double[p]; double[] sx = new double[p];
        moments(dt.y, my, sy);
        moments(dt.x, mx, sx);
        JSONArray nodes = new JSONArray();
        JSONArray params = new JSONArray();
        // ex becomes the likelihood expression: a description string followed by every key in the
        // same order as params, so the argument list lines up with the parents.
        StringBuilder ex = new StringBuilder("MultiResponse(\"" + d + " outcomes, " + p + " covariate"
                + (p == 1 ? "" : "s") + (groups ? ", groups" : "") + "\"");
        for (int j = 0; j < d; j++) {
            String key = sdId(dt.outcomes, j);
            // Residual SD prior truncated to [0, 3·sy]; for sy = 2 this gives "TNormal(0, 4.0, 0,
            // 6.0)".
            nodes.put(param(key, "TNormal(0, " + num(sy[j] * sy[j]) + ", 0, " + num(3 * sy[j]) + ")"));
            params.put(key);
            ex.append(", ").append(key);
        }
        // In independent mode each correlation is fixed at 0 by Arithmetic(0), but the node is
        // still created, so the expression keeps the same arguments.
        boolean indep = spec.optBoolean("independent", false);
        for (int i = 0; i < d; i++) {
            for (int j = i + 1; j < d; j++) {
                String key = corrId(dt.outcomes, i, j);
                nodes.put(param(key, indep ? "Arithmetic(0)" : "Uniform(-1, 1)"));
                params.put(key);
                ex.append(", ").append(key);
            }
        }
        if (groups) {
            for (int j = 0; j < d; j++) {
                String key = groupSdId(dt.outcomes, j);
                nodes.put(param(key, "TNormal(0, " + num(sy[j] * sy[j]) + ", 0, " + num(3 * sy[j]) + ")"));
                params.put(key);
                ex.append(", ").append(key);
            }
        }
        JSONObject predict = spec.optJSONObject("predict");
        JSONObject vals = predict == null ? null : predict.optJSONObject("values");
        JSONObject ins = predict == null ? null : predict.optJSONObject("inputs");
        for (int a = 0; a < p; a++) {
            String key = predId(dt.covariates, a);
            // The new-row value is taken from predict.values by covariate name, falling back to
            // the covariate's mean; a linked input is looked up by the pred key.
            double v = vals == null ? mx[a] : vals.optDouble(dt.covariates[a], mx[a]);
            String in = ins == null ? "" : ins.optString(key, "");
            nodes.put(PlateConstructBuilder.predictInput(key, "ContinuousInterval",
                    new JSONObject().put("input", in), v)
                    .put("name", dt.covariates[a] + " (new row)"));
            params.put(key);
            ex.append(", ").append(key);
        }
        ex.append(")");
        JSONArray consts = new JSONArray();
        // Responses are flattened as y(r·d + j), so with d = 3, row 2 outcome 1 is y7; __n holds
        // n·d, the total count of responses.
        for (int r = 0; r < n; r++) {
            for (int j = 0; j < d; j++) consts.put(PlateConstructBuilder.varObj("y" + (r * d + j), dt.y[r][j]));
            for (int a = 0; a < p; a++) consts.put(PlateConstructBuilder.varObj("cv" + r + "_" + a, dt.x[r][a]));
            if (groups) consts.put(PlateConstructBuilder.varObj("g" + r, dt.g[r]));
        }
        consts.put(PlateConstructBuilder.varObj("__n", (double) n * d));
        JSONObject cp = spec.optJSONObject("coefPrior");
        double k = cp == null ? COEF_SCALE : cp.optDouble("scale", COEF_SCALE);
        if (!(k > 0)) throw new IllegalArgumentException("The coefficients' prior scale must be positive.");
        // Slope variance is k²·sy²/sx²: with k = 2.5, sy = 2 and sx = 4 it is 6.25·4/16 = 1.5625.
        // The intercept is centred on the outcome mean with variance 100·sy² plus each vs·mx²,
        // which widens it when covariates sit far from zero. Indices are 1-based, and covariate
        // index 0 is the intercept.
        for (int j = 0; j < d; j++) {
            double vi = 100.0 * sy[j] * sy[j];
            for (int a = 0; a < p; a++) {
                double vs = k * k * sy[j] * sy[j] / (sx[a] * sx[a]);
                consts.put(PlateConstructBuilder.varObj("__bv_" + (j + 1) + "_" + (a + 1), vs));
                vi += vs * mx[a] * mx[a];
            }
            consts.put(PlateConstructBuilder.varObj("__b0_" + (j + 1) + "_0", my[j]));
            consts.put(PlateConstructBuilder.varObj("__bv_" + (j + 1) + "_0", vi));
        }
        nodes.put(new JSONObject().put("kind", "node").put("role", "likelihood").put("key", "data").put("name", "data")
                .put("nodeType", "ContinuousInterval").put("simulated", true).put("working", true)
                .put("expression", ex.toString()).put("parents", params).put("constants", consts));
        // Result components 1..d are the new-row predictions; after them come the coefficients at
        // d+1+j(p+1)+a, with each outcome's intercept first. For d = 2 and p = 3, outcome j = 1
        // with covariate a = 2 reads component 9.
        for (int j = 0; j < d; j++) {
            nodes.put(output(newId(dt.outcomes, j), dt.outcomes[j] + " (new row)", "prediction", j + 1));
        }
        for (int j = 0; j < d; j++) {
            for (int a = 0; a <= p; a++) {
                nodes.put(output(coefId(dt.outcomes, dt.covariates, j, a), null, "parameter",
                        d + 1 + j * (p + 1) + a));
            }
        }
        return PlateConstructBuilder.buildTimeSeriesNodes(nodes, indep
                ? "Multi-response regression (independent outcomes)" : "Multi-response regression");
    }

    /**
     * The mean is summed as r/n, then the sample variance uses an n−1 denominator floored at 1. A
     * zero variance, or no rows at all, gives SD 1, so the divisions in build() never use zero.
     * The m and s arrays must start at zero.
     */
    private static void moments(double[][] rows, double[] m, double[] s) {
        int n = rows.length;
        int k = m.length;
        for (double[] r : rows) for (int i = 0; i < k; i++) m[i] += r[i] / n;
        for (double[] r : rows) for (int i = 0; i < k; i++) s[i] += (r[i] - m[i]) * (r[i] - m[i]) / Math.max(1, n - 1);
        for (int i = 0; i < k; i++) s[i] = s[i] > 0 ? Math.sqrt(s[i]) : 1.0;
    }

    /**
     * Output node that reads the k-th component of the likelihood's value; the name falls back to
     * the key.
     */
    private static JSONObject output(String key, String name, String role, int k) {
        return new JSONObject().put("kind", "node").put("role", role).put("key", key)
                .put("name", name == null ? key : name)
                .put("nodeType", "ContinuousInterval").put("simulated", true).put("output", true)
                .put("expression", "MultiResponseValue(data, " + k + ")")
                .put("parents", new JSONArray().put("data"));
    }

    /**
     * Parameter node whose expression is the given prior, marked as an output.
     */
    private static JSONObject param(String key, String prior) {
        return new JSONObject().put("kind", "node").put("role", "parameter").put("key", key).put("name", key)
                .put("nodeType", "ContinuousInterval").put("simulated", true).put("expression", prior)
                .put("output", true);
    }

    /**
     * Rounds to 6 significant digits and reparses, so the text is the shortest double form: 1/3
     * gives "0.333333" and 4 gives "4.0". Locale.ROOT keeps '.' as the decimal separator.
     */
    private static String num(double v) {
        return String.valueOf(Double.parseDouble(String.format(Locale.ROOT, "%.6g", v)));
    }

    /**
     * Delegates to MultivariateNormalBuilder.id, so these keys follow the same convention as that
     * builder.
     */
    static String id(String v) {
        return MultivariateNormalBuilder.id(v);
    }

    static String sdId(String[] ys, int j) {
        return "sd_" + id(ys[j]);
    }

    static String corrId(String[] ys, int i, int j) {
        return "corr_" + id(ys[i]) + "_" + id(ys[j]);
    }

    static String groupSdId(String[] ys, int j) {
        return "group_sd_" + id(ys[j]);
    }

    static String predId(String[] xs, int a) {
        return id(xs[a]) + "_pred";
    }

    static String newId(String[] ys, int j) {
        return "new_" + id(ys[j]);
    }

    /**
     * a = 0 names the intercept; otherwise covariate a−1 is used, giving id(covariate) + "_on_" +
     * id(outcome).
     */
    static String coefId(String[] ys, String[] xs, int j, int a) {
        return a == 0 ? "intercept_" + id(ys[j]) : id(xs[a - 1]) + "_on_" + id(ys[j]);
    }

    /**
     * Returns null instead of throwing when a column is missing or there are fewer than 2
     * outcomes; build()'s size, group and row-count checks are not applied here.
     */
    public static Classical classicalData(JSONObject spec) {
        Data dt;
        try {
            dt = data(spec);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (dt.outcomes.length < 2) return null;
        Classical c = new Classical();
        c.outcomes = dt.outcomes;
        c.covariates = dt.covariates;
        c.group = dt.group;
        c.y = dt.y;
        c.x = dt.x;
        c.g = dt.g;
        c.groups = dt.labels.size();
        return c;
    }

    /**
     * Groups parameter keys into labelled sets and returns an empty array for a spec that data()
     * rejects. The coefficient set leaves out intercepts and appears only when p > 0. Correlations
     * are omitted in independent mode, matching their fixed value in build(), and group SDs appear
     * only when grouped. Each priorSd entry is JSON null.
     */
    static JSONArray parameterSets(JSONObject spec) {
        JSONArray sets = new JSONArray();
        Data dt;
        try {
            dt = data(spec);
        } catch (IllegalArgumentException e) {
            return sets;
        }
        int d = dt.outcomes.length;
        int p = dt.covariates.length;
        if (d < 2) return sets;
        JSONArray bn = new JSONArray();
        JSONArray bl = new JSONArray();
        JSONArray bs = new JSONArray();
        for (int j = 0; j < d; j++) {
            for (int a = 1; a <= p; a++) {
                bn.put(coefId(dt.outcomes, dt.covariates, j, a));
                bl.put(dt.covariates[a - 1] + " on " + dt.outcomes[j]);
                bs.put(JSONObject.NULL);
            }
        }
        if (p > 0) {
            sets.put(set("coefficients", "Effect of each covariate on each outcome", "coefficient", bn, bl, bs));
        }
        JSONArray sn = new JSONArray();
        JSONArray sl = new JSONArray();
        JSONArray ss = new JSONArray();
        for (int j = 0; j < d; j++) {
            sn.put(sdId(dt.outcomes, j));
            sl.put(dt.outcomes[j]);
            ss.put(JSONObject.NULL);
        }
        sets.put(set("sds", "Each outcome's residual SD (σ)", "positive", sn, sl, ss));
        JSONArray cn = new JSONArray();
        JSONArray cl = new JSONArray();
        JSONArray cs = new JSONArray();
        for (int i = 0; i < d; i++) {
            for (int j = i + 1; j < d; j++) {
                cn.put(corrId(dt.outcomes, i, j));
                cl.put(dt.outcomes[i] + " – " + dt.outcomes[j]);
                cs.put(JSONObject.NULL);
            }
        }
        if (!spec.optBoolean("independent", false)) {
            sets.put(set("correlations", "Correlation of each pair's residuals (ρ)", "coefficient", cn, cl, cs));
        }
        if (dt.group != null) {
            JSONArray gn = new JSONArray();
            JSONArray gl = new JSONArray();
            JSONArray gsd = new JSONArray();
            for (int j = 0; j < d; j++) {
                gn.put(groupSdId(dt.outcomes, j));
                gl.put(dt.outcomes[j]);
                gsd.put(JSONObject.NULL);
            }
            sets.put(set("groupSds", "Each outcome's spread between groups (τ)", "positive", gn, gl, gsd));
        }
        return sets;
    }

    /**
     * Packs one parameter set; nodes, labels and priorSd are parallel arrays of equal length, and
     * comparable is always false.
     */
    private static JSONObject set(String id, String label, String scale, JSONArray nodes, JSONArray labels,
                                  JSONArray priorSd) {
        return new JSONObject().put("id", id).put("label", label).put("scale", scale)
                .put("comparable", false).put("nodes", nodes).put("labels", labels).put("priorSd", priorSd);
    }
}
