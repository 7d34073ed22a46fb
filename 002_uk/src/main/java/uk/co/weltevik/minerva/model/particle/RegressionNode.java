package uk.co.weltevik.minerva.model.particle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.PlateConstructBuilder;
import uk.co.weltevik.minerva.model.constructs.RegressionPosterior;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * A node whose expression is {@code Regression("model")}: a regression of the given family, fitted
 * to the data the node carries as constants. Its posterior is drawn by {@link RegressionPosterior};
 * each draw's log likelihood is read as {@code logLik}, and
 * {@code RegressionCoefficient(regression, "parameter")} nodes read the drawn parameters by name.
 *
 * The model string is a list of {@code key=value} pairs separated by {@code ;}, for example:
 *
 * <pre>
 *   Regression("family=gaussian; intercept=1; standardise=1; covariates=a,b; spread=sd; outcome=y")
 * </pre>
 */
public final class RegressionNode {

    final ExtendedNode node;
    final JSONObject spec;
    final List<String> ids = new ArrayList<String>();

    private RegressionPosterior.Draws draws;

    private int drawsN = -1;

    private long drawsSeed;

    private RegressionNode(final ExtendedNode node, final JSONObject spec) {
        this.node = node;
        this.spec = spec;
    }

    /**
     * The {@code Regression} expression for a spec: the family and its settings, in the form
     * {@link #specOf} reads back.
     *
     * @param spec a {@link RegressionPosterior} spec.
     *
     * @return the expression.
     */
    public static String expression(final JSONObject spec) {
        final Map<String, String> kv = new LinkedHashMap<String, String>();
        // The family is lowercased here, so the expression always carries it in lower case; specOf
        // compares it as written.
        final String fam = spec.optString("family", "gaussian")
                .toLowerCase();
        kv.put("family", fam);
        if (spec.has("link")) {
            kv.put("link", spec.optString("link"));
        }
        kv.put("intercept", spec.optBoolean("intercept", true) ? "1" : "0");
        // Standardise is written as 0 only when the spec names it and sets it false; an absent key
        // reads as on, matching specOf's default.
        kv.put("standardise",
                spec.has("standardise") && !spec.optBoolean("standardise", true) ? "0" : "1");
        // Each covariate name is URL-encoded so that a comma, semicolon or equals sign inside a
        // name cannot split the list or the key=value pairs.
        kv.put("covariates", list(spec.optJSONArray("covariates")));
        if ("categorical".equals(fam) || "ordinal".equals(fam)) {
            final List<String> cats = PlateConstructBuilder.categories(spec);
            kv.put("categories", list(new JSONArray(cats)));
        }
        final JSONObject cp = spec.optJSONObject("coefPrior");
        // only a coefficient prior with a scale is written into the expression
        if (cp != null && cp.has("scale")) {
            kv.put("scale", String.valueOf(cp.optDouble("scale")));
        }
        if ("gaussian".equals(fam)) {
            final boolean precision = "precision".equalsIgnoreCase(spec.optString("spreadForm", "sd"));
            kv.put("spread", precision ? "precision" : "sd");
            final JSONObject sp = spec.optJSONObject("sigmaSpread");
            if (precision && sp != null) {
                kv.put("typical", String.valueOf(sp.optDouble("typical", 1.0)));
                kv.put("weight", String.valueOf(sp.optDouble("weight", 1.0)));
            }
            // a uniform prior on sigma is written as its bounds, sd form only
            if (!precision) {
                final double[] u = RegressionPosterior.uniformSigma(spec);
                if (u != null) {
                    kv.put("sigmaLo", String.valueOf(u[0]));
                    kv.put("sigmaHi", String.valueOf(u[1]));
                }
            }
        }
        // The outcome name is encoded for the same reason; specOf decodes it back.
        kv.put("outcome", enc(spec.optString("outcome", "y")));

        final StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : kv.entrySet()) {
            // Pairs are joined with "; " in insertion order, which the LinkedHashMap keeps, so the
            // same spec always gives the same expression.
            s.append(s.length() == 0 ? "" : "; ")
                    .append(e.getKey())
                    .append('=')
                    .append(e.getValue());
        }
        return "Regression(\"" + s + "\")";
    }

    /**
     * The constants that carry the data into a Regression expression: {@code x<i>_<j>} (row
     * {@code i}, covariate {@code j}), {@code y<i>}, {@code m<i>} for a row with trials and
     * {@code e<i>} for a row with an exposure. The index is the row's position among the rows taken.
     *
     * Rows with a missing or non-numeric outcome or covariate are left out. {@code __n} is the count
     * taken.
     *
     * @param spec a {@link RegressionPosterior} spec.
     * @return the constants.
     */
    public static JSONArray constants(final JSONObject spec) {
        final JSONArray out = new JSONArray();
        final JSONArray rows = spec.optJSONArray("rows");
        final String fam = spec.optString("family", "gaussian")
                .toLowerCase();
        // Under a category list the outcome is stored as the category's index, and specOf turns
        // the index back into the category.
        final List<String> cats = ("categorical".equals(fam) || "ordinal".equals(fam))
                ? PlateConstructBuilder.categories(spec) : null;
        // The covariate count comes from the spec, not from each row, so a row with fewer x values
        // gets NaN for the rest and is left out.
        final int q = spec.optJSONArray("covariates") == null ? 0 : spec.getJSONArray("covariates")
                .length();
        // i counts only rows taken, so indices in the constants stay contiguous from 0 even when
        // rows are skipped; specOf relies on this, reading rows 0 to __n-1.
        int i = 0;
        for (int r = 0; rows != null && r < rows.length(); r++) {
            final JSONObject row = rows.getJSONObject(r);
            final JSONArray x = row.optJSONArray("x");
            final double[] xv = new double[q];
            boolean ok = true;
            for (int j = 0; j < q && ok; j++) {
                // Loop stops at the first non-finite covariate since the row is dropped anyway.
                xv[j] = x != null && j < x.length() ? num(x.opt(j)) : Double.NaN;
                ok = Double.isFinite(xv[j]);
            }
            final double y = outcome(fam, cats, row.opt("y"));
            if (ok && Double.isFinite(y)) {
                for (int j = 0; j < q; j++) {
                    out.put(var("x" + i + "_" + j, xv[j]));
                }
                out.put(var("y" + i, y));
                // Trials and exposure are copied as read, without the finiteness check applied to
                // x and y.
                if (row.has("trials")) {
                    out.put(var("m" + i, num(row.opt("trials"))));
                }
                if (row.has("exposure")) {
                    out.put(var("e" + i, num(row.opt("exposure"))));
                }
                i++;
            }
        }
        // the number of rows taken
        out.put(var("__n", i));
        return out;
    }

    /**
     * The outcome as a number: the category's index under a category list, 1 or 0 for a bernoulli
     * outcome (a number, or true/yes and false/no), otherwise the value itself; NaN when it cannot
     * be read.
     */
    private static double outcome(final String fam, final List<String> cats, final Object y) {
        if (cats != null) {
            // The match is on the string form of the outcome, so a numeric 1 matches the category
            // "1".
            final int k = cats.indexOf(String.valueOf(y));
            return k < 0 ? Double.NaN : k;
        }
        final double v = num(y);
        if ("bernoulli".equals(fam)) {
            if (Double.isNaN(v)) {
                final String l = String.valueOf(y)
                        .trim()
                        .toLowerCase();
                return ("true".equals(l) || "yes".equals(l))
                        ? 1.0
                        : (("false".equals(l) || "no".equals(l)) ? 0.0 : Double.NaN);
            }
            // Any nonzero number counts as a success: 2.5 or -1 both give 1.
            return v != 0.0 ? 1.0 : 0.0;
        }
        return v;
    }

    /**
     * The Regression node, or {@code null} when the node's expression is not a Regression.
     *
     * @param node the node to read.
     * @return the node, prepared.
     */
    static RegressionNode of(final ExtendedNode node) {
        // Returns null rather than throwing, so callers can probe any node with this.
        if (!"Regression".equals(SeriesLikelihood.functionName(node))) {
            return null;
        }
        final List<String> args = SeriesLikelihood.arguments(node);
        if (args.size() != 1) {
            throw new IllegalArgumentException(
                    "Regression node '" + node.getConnNodeId() + "': Regression(\"model\") takes its model only.");
        }
        return new RegressionNode(node,
                specOf(unquote(args.get(0)), SeriesLikelihood.constants(node), node.getConnNodeId()));
    }

    /**
     * The spec of a regression, read from its model string and the constants carrying its data.
     *
     * @param model the model string ({@code k=v; ...}).
     * @param c the constants the expression carries ({@code x<i>_<j>}, {@code y<i>}, {@code m<i>},
     *            {@code e<i>}, {@code __n}).
     * @param id the node's name, for the messages.
     *
     * @return the spec.
     */
    static JSONObject specOf(final String model, final Map<String, Double> c, final String id) {
        final Map<String, String> kv = new LinkedHashMap<String, String>();
        // Pieces without '=' or with an empty key (eq 0) are skipped.
        for (String part : model.split(";")) {
            final int eq = part.indexOf('=');
            if (eq > 0) {
                kv.put(part.substring(0, eq)
                        .trim(),
                        part.substring(eq + 1)
                                .trim());
            }
        }
        final String fam = kv.getOrDefault("family", "gaussian");
        // Intercept and standardise are on unless written exactly as "0".
        final JSONObject spec = new JSONObject().put("family", fam)
                .put("intercept", !"0".equals(kv.get("intercept")))
                .put("standardise", !"0".equals(kv.get("standardise")))
                .put("outcome", dec(kv.getOrDefault("outcome", "y")));
        if (kv.containsKey("link")) {
            spec.put("link", kv.get("link"));
        }
        final List<String> covs = unlist(kv.getOrDefault("covariates", ""));
        spec.put("covariates", new JSONArray(covs));
        final List<String> cats = kv.containsKey("categories") ? unlist(kv.get("categories")) : null;
        if (cats != null) {
            spec.put("categories", new JSONArray(cats));
        }
        if (kv.containsKey("scale")) {
            spec.put("coefPrior", new JSONObject()
                    .put("treatment", "fixed")
                    .put("scale", Double.parseDouble(kv.get("scale"))));
        }
        if ("gaussian".equals(fam)) {
            final boolean precision = "precision".equals(kv.get("spread"));
            spec.put("spreadForm", precision ? "precision" : "sd");
            if (precision && kv.containsKey("typical")) {
                spec.put("sigmaSpread", new JSONObject()
                        .put("typical", Double.parseDouble(kv.get("typical")))
                        .put("weight", Double.parseDouble(kv.getOrDefault("weight", "1"))));
            }
            // bounds of a uniform sigma prior, the lower one defaulting to zero
            if (!precision && kv.containsKey("sigmaHi")) {
                // An upper bound with no lower gives Uniform(0, hi); sigmaLo alone is ignored.
                spec.put("sigmaPrior", "Uniform(" + kv.getOrDefault("sigmaLo", "0") + ", " + kv.get("sigmaHi") + ")");
            }
        }
        final Double nn = c.get("__n");
        // A missing __n reads as zero rows, which then fails the no-data check below.
        final int n = nn == null ? 0 : (int) Math.round(nn);

        final JSONArray rows = new JSONArray();
        for (int i = 0; i < n; i++) {
            final JSONArray x = new JSONArray();
            for (int j = 0; j < covs.size(); j++) {
                final Double v = c.get("x" + i + "_" + j);
                x.put(v == null ? Double.NaN : v);
            }
            final Double y = c.get("y" + i);
            // A row whose y constant is missing is skipped, but x values for a missing covariate
            // stay as NaN in the row.
            if (y != null) {
                final JSONObject row = new JSONObject().put("x", x)
                        .put("y", cats != null ? (Object) cats.get((int) Math.round(y)) : (Object) y);
                if (c.containsKey("m" + i)) {
                    row.put("trials", c.get("m" + i));
                }
                if (c.containsKey("e" + i)) {
                    row.put("exposure", c.get("e" + i));
                }
                rows.put(row);
            }
        }
        if (rows.length() == 0) {
            throw new IllegalArgumentException(
                    "Regression node '" + id + "' has no data (constants x<i>_<j>, y<i>, __n).");
        }
        spec.put("rows", rows);
        // Unsupported settings are rejected here, when the node is read, before any draw is made.
        final String why = RegressionPosterior.unsupported(spec);
        if (why != null) {
            throw new IllegalArgumentException("Regression node '" + id + "': " + why
                    + " is not taken by a collapsed regression.");
        }
        return spec;
    }

    /**
     * The reader, when the node is a {@code RegressionCoefficient} of a Regression node.
     *
     * @param node the node to read.
     * @param parents the node's parents.
     * @return the array {@code {ExtendedNode regression, String parameter}}, or {@code null} when the
     *         node is not a {@code RegressionCoefficient}.
     */
    static Object[] readerOf(final ExtendedNode node, final List<ExtendedNode> parents) {
        if (!"RegressionCoefficient".equals(SeriesLikelihood.functionName(node))) {
            return null;
        }
        final List<String> args = SeriesLikelihood.arguments(node);
        if (args.size() != 2) {
            throw new IllegalArgumentException("'" + node.getConnNodeId()
                    + "': RegressionCoefficient(regression, \"parameter\") - given " + args.size() + " arguments.");
        }
        // The first argument names a parent of the node; the parameter name is checked only later,
        // by index.
        final ExtendedNode reg = SeriesLikelihood.parent(parents, args.get(0), node);
        if (!"Regression".equals(SeriesLikelihood.functionName(reg))) {
            throw new IllegalArgumentException(
                    "'" + node.getConnNodeId() + "': '" + args.get(0) + "' is not a Regression node.");
        }
        return new Object[] { reg, unquote(args.get(1)) };
    }

    /**
     * The posterior draws, kept for the last count and seed asked and redrawn when either changes.
     *
     * @param n the number of draws.
     * @param seed for the draw.
     *
     * @return the draws.
     */
    synchronized RegressionPosterior.Draws draws(final int n, final long seed) {
        // Redrawing only on a changed count or seed keeps repeated calls with the same arguments
        // on one set of draws.
        if (draws == null || drawsN != n || drawsSeed != seed) {
            draws = RegressionPosterior.draws(spec, n, seed);
            drawsN = n;
            drawsSeed = seed;
            // ids is rebuilt from each new draw, so index() reflects the parameters of the latest
            // draws only.
            ids.clear();
            ids.addAll(draws.ids);
        }
        return draws;
    }

    int index(final String id) {
        final int k = ids.indexOf(id);
        if (k < 0) {
            throw new IllegalArgumentException("Regression '" + node.getConnNodeId() + "' has no parameter '" + id
                    + "'; it has " + String.join(", ", ids) + ".");
        }
        return k;
    }

    /**
     * Valid only after draws() has run; before then draws is null.
     */
    double logLik(final int i) {
        return draws.logLik[i];
    }

    private static String unquote(final String s) {
        final String t = s.trim();
        return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    private static String list(final JSONArray a) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; a != null && i < a.length(); i++) {
            s.append(i == 0 ? "" : ",")
                    .append(enc(String.valueOf(a.opt(i))));
        }
        return s.toString();
    }

    private static List<String> unlist(final String s) {
        final List<String> out = new ArrayList<String>();
        if (s.isEmpty()) {
            return out;
        }
        for (String p : s.split(",")) {
            out.add(dec(p));
        }
        return out;
    }

    static String enc(final String s) {
        try {
            // URLEncoder turns a space into '+'; swapping it for %20 leaves a literal '+' only
            // where dec reads it as a plus.
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(final String s) {
        try {
            // A raw '+' is escaped before decoding so URLDecoder does not turn it into a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject var(final String name, final double v) {
        return new JSONObject().put("name", name)
                .put("value", v);
    }

    private static double num(final Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o)
                    .trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
