/*
 * Turns a series spec into a dynamic Bayesian network description (a JSON network plus a data
 * table of observed values). dynamicNetwork first rejects specs it cannot render, then builds
 * per-model nodes: static parameter nodes from statics and staticNode laid along row 0, and
 * per-step nodes from node in rows 1 and 2. It wires them with link, where a lag of 1 or more ties
 * a node to an earlier step, matching each Previous(...) in the expressions. Both returned objects
 * share one table id, and num formats every number written into an expression.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a series model as a dynamic Bayesian network: the parameters are
 * static nodes (fixed for the whole run), the model's states and the value
 * are expression nodes linked to their previous steps. The network's data
 * table carries the observed values.
 *
 * This is the model's <em>step</em>: one time step, run over the series'
 * values, with a forecast horizon beyond them.
 */
public final class SeriesStep {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private SeriesStep() { }

    /** The diagram coordinates: a 220px x 150px grid. */
    static final int X = 220, Y = 150;

    /**
     * Builds the DBN (network JSON plus its data table) for a series spec.
     *
     * @param spec a series spec
     * @param name the caller's name for the network (or null)
     */
    public static JSONObject dynamicNetwork(JSONObject spec, String name) {
        // Lowercasing lets "LocalTrend" and "localtrend" pick the same case; a spec without a
        // model is treated as an autoregression.
        String m = spec.optString("model", "ar").toLowerCase();
        // These checks run before any node is built, so an unsupported spec throws instead of
        // returning a partial network.
        if (TimeSeriesBuilder.regressorNames(spec).length > 0) {
            throw new IllegalArgumentException("A series with regressors is not shown as a dynamic network yet.");
        }
        if (TimeSeriesBuilder.logScale(spec)) {
            throw new IllegalArgumentException("A series modelled on the log scale is not shown as a dynamic network yet.");
        }
        // z serves twice: it gives the AR model's vague starting law and it fills the data table's
        // value column.
        double[] z = TimeSeriesBuilder.modelScale(spec);
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        String yName = spec.optString("outcome", "Value");
        switch (m) {
            case "locallevel":
            case "localtrend": {
                boolean slope = "localtrend".equals(m);
                // Parameter nodes start at column 0 of row 0; per-step nodes sit below them in
                // rows 1 and 2.
                statics(nodes, spec, 0);
                // The level's initial law reads s0[0] and s0[1], and the slope's reads s0[2], so a
                // local trend needs at least three entries here.
                double[] s0 = TimeSeriesBuilder.initialState(spec);
                nodes.put(node("level", "Level",
                                slope ? "Normal(Previous(level) + Previous(slope), sw * sw)"
                                      : "Normal(Previous(level), sw * sw)",
                        "Normal(" + num(s0[0]) + ", " + num(s0[1]) + ")", null, 1, 1,
                        "The level the values move about, carried forward with its noise (SD sw)."));
                // The lag-1 self link realises Previous(level); sw feeds the level within the same
                // step, hence lag 0.
                link(links, "level", "level", 1);
                link(links, "sw", "level", 0);
                if (slope) {
                    nodes.put(node("slope", "Slope", "Normal(Previous(slope), sz * sz)",
                            "Normal(0, " + num(s0[2]) + ")", null, 2, 1,
                            "The slope of the level, carried forward with its noise (SD sz)."));
                    link(links, "slope", "slope", 1);
                    // The slope enters the level only through Previous(slope), so this link is
                    // lagged rather than same-step.
                    link(links, "slope", "level", 1);
                    link(links, "sz", "slope", 0);
                }
                // The value refers to no earlier step, so it needs no initial expression.
                nodes.put(node("y", yName, "Normal(level, sv * sv)", null, null, 1, 2,
                        "The value: the level plus its observation noise (SD sv)."));
                link(links, "level", "y", 0);
                link(links, "sv", "y", 0);
                break;
            }
            case "stochasticvolatility": {
                // The log variance x is an AR(1) about mu; the value is
                // centred with variance exp(x).
                statics(nodes, spec, 0);
                // The starting variance is the AR(1) stationary one, finite only while
                // |persistence| < 1: persistence 0.9 and sigma 0.5 give 0.25 / 0.19 ≈ 1.32.
                nodes.put(node("x", "Log variance",
                        "Normal(mu + persistence * (Previous(x) - mu), sigma * sigma)",
                        "Normal(mu, sigma * sigma / (1 - persistence * persistence))", null, 1, 1,
                        "The log of the value's variance, an AR(1) about mu (persistence, shock SD sigma); it starts from its stationary law."));
                link(links, "x", "x", 1);
                link(links, "mu", "x", 0);
                link(links, "persistence", "x", 0);
                link(links, "sigma", "x", 0);
                nodes.put(node("y", yName, "Normal(0, exp(x))", null, null, 1, 2,
                        "The value: centred, with variance exp(x)."));
                link(links, "x", "y", 0);
                break;
            }
            case "garch": {
                // The variance h is built from the long-run variance, the
                // last shock squared and the last variance; the shock is
                // e = y - mu.
                statics(nodes, spec, 0);
                // With lrsd 1, persistence 0.9 and archShare 0.1 the step reads h = 0.1 + 0.09 e²
                // + 0.81 h, using the previous shock and variance.
                nodes.put(node("h", "Variance",
                        "Arithmetic(lrsd * lrsd * (1 - persistence) + persistence * archShare * pow(Previous(e), 2) + persistence * (1 - archShare) * Previous(h))",
                        "Arithmetic(lrsd * lrsd)", null, 1, 1,
                        "The value's variance: the long-run variance's share, the last shock squared (alpha = persistence x archShare) and the last variance (beta = persistence x (1 - archShare)); it starts at the long-run variance."));
                link(links, "h", "h", 1);
                // The shock e is computed from y, which depends on h, so this link must stay
                // lagged; a same-step link would close the cycle h → y → e → h.
                link(links, "e", "h", 1);
                link(links, "lrsd", "h", 0);
                link(links, "persistence", "h", 0);
                link(links, "archShare", "h", 0);
                nodes.put(node("y", yName, "Normal(mu, h)", null, null, 1, 2,
                        "The value: mu plus a shock of variance h."));
                link(links, "mu", "y", 0);
                link(links, "h", "y", 0);
                // e is computed from y, and the lagged e → h link feeds it into the next step's
                // variance.
                nodes.put(node("e", "Shock", "Arithmetic(y - mu)", null, null, 2, 2,
                        "The value's departure from mu, which feeds the next variance."));
                link(links, "y", "e", 0);
                link(links, "mu", "e", 0);
                break;
            }
            case "ar": {
                // An order of 0 or less is raised to 1, so the model always has at least one lag.
                int p = Math.max(1, spec.optInt("order", 1));
                if (spec.optJSONArray("covariates") != null && spec.getJSONArray("covariates").length() > 0) {
                    throw new IllegalArgumentException("An autoregression with covariates is not shown as a dynamic network yet.");
                }
                JSONObject g = TimeSeriesBuilder.regressionSpec(spec);
                boolean intercept = g.optBoolean("intercept", true);
                // Each lag coefficient gets variance scale²: a coefPrior scale of 0.5 gives
                // Normal(0, 0.25).
                double scale = g.optJSONObject("coefPrior") == null ? 1 : g.getJSONObject("coefPrior").optDouble("scale", 1);
                // k is the next free column in row 0, shared by the intercept, lag and precision
                // nodes so they never overlap.
                int k = 0;
                if (intercept) {
                    nodes.put(staticNode("c", "Intercept (c)", g.optString("interceptPrior", "Normal(0, 100)"), k++));
                }
                StringBuilder mean = new StringBuilder(intercept ? "c" : "0");
                for (int i = 1; i <= p; i++) {
                    nodes.put(staticNode("phi" + i, "Lag " + i + " coefficient (phi" + i + ")",
                            "Normal(0, " + num(scale * scale) + ")", k++));
                    // For order 2 with an intercept the mean becomes "c + phi1 * Previous(y) +
                    // phi2 * Previous(y, 2)"; lag 1 omits the explicit step count.
                    mean.append(" + phi").append(i).append(" * Previous(y").append(i == 1 ? "" : ", " + i).append(")");
                }
                nodes.put(staticNode("tau", "Noise precision (tau)", PlateConstructBuilder.precisionPrior(
                        g.optJSONObject("sigmaSpread")), k++));
                // The first p steps have no lagged values to condition on:
                // they start vague about the series' mean and spread.
                double[] ms = TimeSeriesBuilder.meanSd(z);
                // The initial variance is 100 × sd², an SD ten times the series' own: mean 5 and
                // SD 2 give Normal(5, 400).
                nodes.put(node("y", yName, "Normal(" + mean + ", 1 / tau)",
                        "Normal(" + num(ms[0]) + ", " + num(100 * ms[1] * ms[1]) + ")", null, 1, 2,
                        "The value: the intercept plus each lag's coefficient times the value that many steps back, plus noise of precision tau."
                                + " The first " + p + " step" + (p == 1 ? "" : "s")
                                + " (no values before them) start vague: they condition the rest, as in the series."));
                // One self link per lag, 1 to p, matching each Previous(y, i) in the mean.
                for (int i = 1; i <= p; i++) link(links, "y", "y", i);
                if (intercept) link(links, "c", "y", 0);
                for (int i = 1; i <= p; i++) link(links, "phi" + i, "y", 0);
                link(links, "tau", "y", 0);
                break;
            }
            case "hiddenmarkov": {
                // Two regimes under a labelled chain; the value is Normal
                // about each regime's level with that regime's SD.
                int K = spec.optInt("states", 2);
                // The transition and initial tables below are written for exactly two states, so
                // any other count is rejected.
                if (K != 2) {
                    throw new IllegalArgumentException(
                            "A hidden Markov model of " + K + " regimes is not shown as a dynamic network yet (two regimes are).");
                }
                if (KalmanSeriesBuilder.poisson(spec)) {
                    throw new IllegalArgumentException("A hidden Markov model of counts is not shown as a dynamic network yet.");
                }
                statics(nodes, spec, 0);
                boolean shared = spec.optBoolean("sharedSpread", false);
                // Each column sums to one (stay1 + 1 − stay1), so column j is the law of the next
                // regime given regime j; the initial column is the stationary law, e.g. stay1 0.9
                // and stay2 0.8 give 2/3 and 1/3.
                JSONObject t = new JSONObject()
                        .put("type", "Manual")
                        .put("probabilities", new JSONArray()
                                .put(new JSONArray().put("stay1").put("1 - stay2"))
                                .put(new JSONArray().put("1 - stay1").put("stay2")))
                        .put("initialProbabilities", new JSONArray()
                                .put(new JSONArray().put("(1 - stay2) / ((1 - stay1) + (1 - stay2))"))
                                .put(new JSONArray().put("(1 - stay1) / ((1 - stay1) + (1 - stay2))")))
                        .put("initialParents", new JSONArray());
                JSONObject regime = new JSONObject().put("id", "regime").put("name", "Regime")
                        .put("description", "The regime: it stays with probability stay<i> each step; the chain starts from its stationary law.")
                        .put("configuration", new JSONObject().put("type", "Labelled")
                                .put("states", new JSONArray().put("1").put("2")).put("table", t))
                        .put("graphics", pos(1, 1));
                nodes.put(regime);
                link(links, "regime", "regime", 1);
                link(links, "stay1", "regime", 0);
                link(links, "stay2", "regime", 0);
                // With a shared spread both regimes use one sigma; otherwise each regime has its
                // own.
                String s1 = shared ? "sigma * sigma" : "sigma1 * sigma1";
                String s2 = shared ? "sigma * sigma" : "sigma2 * sigma2";
                // The expression table from node is overwritten next by a partitioned table on
                // regime, whose expressions follow the state order "1", "2".
                JSONObject y = node("y", yName, "Arithmetic(0)", null, null, 1, 2,
                        "The value: Normal about the regime's level (mu1, then mu1 + gap2) with the regime's SD.");
                y.getJSONObject("configuration").put("table", new JSONObject()
                        .put("type", "Partitioned")
                        .put("partitions", new JSONArray().put("regime"))
                        .put("expressions", new JSONArray()
                                .put("Normal(mu1, " + s1 + ")")
                                .put("Normal(mu1 + gap2, " + s2 + ")")));
                nodes.put(y);
                link(links, "regime", "y", 0);
                // Each parameter the regime expressions use gets a same-step link into y, so the
                // link list changes with sharedSpread.
                for (String p : shared ? new String[]{"mu1", "gap2", "sigma"}
                                       : new String[]{"mu1", "gap2", "sigma1", "sigma2"}) {
                    link(links, p, "y", 0);
                }
                break;
            }
            default:
                // The message names the supported models so a caller can see which spec would
                // work.
                throw new IllegalArgumentException("A " + lowerFirst(TimeSeriesBuilder.title(spec))
                        + " is not shown as a dynamic network yet: the local level and trend, AR, GARCH, stochastic volatility and two-regime hidden Markov models are.");
        }
        // The data table: the series' values down the time column.
        String timeCol = spec.optString("timeName", "time");
        JSONArray times = spec.optJSONArray("times");
        JSONArray rows = new JSONArray();
        for (int t = 0; t < z.length; t++) {
            // A time label comes from times when it has an entry at that index, otherwise from the
            // 1-based step number.
            String time = times != null && t < times.length() ? times.optString(t) : String.valueOf(t + 1);
            // Non-finite values, such as NaN for a missing observation, are written as empty
            // cells.
            rows.put(new JSONArray().put(time).put(Double.isFinite(z[t]) ? num(z[t]) : ""));
        }
        // The same id goes into the table and into the network's dbn.tableId, which is how the
        // network finds its data.
        String tableId = "dt_series_step";
        JSONObject table = new JSONObject()
                .put("id", tableId)
                .put("name", (name == null ? "Series" : name) + " values")
                .put("columns", new JSONArray().put(timeCol).put("y"))
                .put("rows", rows);
        JSONObject net = new JSONObject()
                .put("id", "series_step")
                .put("name", name == null ? "Series as a dynamic network" : name)
                .put("kind", "dynamic")
                .put("dbn", new JSONObject()
                        .put("tableId", tableId)
                        .put("timeColumn", timeCol)
                        .put("horizon", Math.max(0, spec.optInt("horizon", 5))))
                .put("settings", new JSONObject().put("engine", "particle"))
                // The series model and spec the network was built from.
                .put("fromSeries", new JSONObject().put("model", spec.optString("model")).put("spec", spec))
                .put("description", "The " + lowerFirst(TimeSeriesBuilder.title(spec)) + " as its step: one time step run over the series' values.")
                .put("nodes", nodes)
                .put("links", links);
        return new JSONObject().put("network", net).put("dataTable", table);
    }

    // ---- helpers ----

    static void statics(JSONArray nodes, JSONObject spec, int start) {
        // Each parameter takes the next column in row 0 from start, in the order params returns
        // them, with the series' own prior as its expression.
        List<TimeSeriesBuilder.Param> ps = TimeSeriesBuilder.params(spec);
        int k = start;
        for (TimeSeriesBuilder.Param p : ps) {
            nodes.put(staticNode(p.name, TimeSeriesBuilder.label(spec, p.name), p.prior, k++));
        }
    }

    static JSONObject staticNode(String id, String name, String prior, int col) {
        // A static node is an ordinary expression node with no initial expression, placed in row 0
        // and then marked with timeRole "static".
        JSONObject n = node(id, name, prior, null, null, col, 0, "A parameter of the series, fixed for the whole run, with the series' own prior.");
        n.put("timeRole", "static");
        return n;
    }

    /** An expression node at grid cell (col, row); {@code init} adds
     *  initial expressions, {@code role} sets its time role. */
    static JSONObject node(String id, String name, String expr, String init, String role,
                           int col, int row, String desc) {
        // The table holds a single expression; an initial expression, when given, sets the law of
        // the first step(s) where Previous has no value.
        JSONObject t = new JSONObject().put("type", "Expression")
                .put("expressions", new JSONArray().put(expr));
        if (init != null) t.put("initialExpressions", new JSONArray().put(init));
        JSONObject n = new JSONObject().put("id", id).put("name", name).put("description", desc)
                .put("configuration", new JSONObject().put("type", "ContinuousInterval")
                        .put("simulated", true).put("table", t))
                .put("graphics", pos(col, row));
        // A null role leaves timeRole out altogether.
        if (role != null) n.put("timeRole", role);
        return n;
    }

    /** The diagram position of a grid cell. */
    static JSONObject pos(int col, int row) {
        // Cells are 220 by 150 px with a 40 px margin: cell (1, 2) lands at x 260, y 340.
        return new JSONObject().put("graph", new JSONObject()
                .put("position", new JSONObject().put("x", 40 + 220 * col).put("y", 40 + 150 * row)));
    }

    /** A link, lagged when {@code lag} > 0. */
    static void link(JSONArray links, String parent, String child, int lag) {
        JSONObject l = new JSONObject().put("parent", parent).put("child", child);
        // A same-step link carries no lag key at all.
        if (lag > 0) l.put("lag", lag);
        links.put(l);
    }

    /**
     * Null and empty strings come back unchanged; "Local level" becomes "local level", while
     * "AR(1)" and "GARCH" stay as written because their second letter is upper case.
     */
    static String lowerFirst(String s) {
        // Keep an acronym whole: "AR" reads as itself, not "aR".
        return s == null || s.isEmpty() ? s
               : (s.length() > 1 && Character.isUpperCase(s.charAt(1)) ? s
                  : Character.toLowerCase(s.charAt(0)) + s.substring(1));
    }

    /** A number snapped to six significant figures, as a literal. */
    static String num(double v) {
        // Snapping to six significant figures keeps the expression text short and free of
        // floating-point noise.
        return PlateConstructBuilder.numStr(PlateConstructBuilder.sig6(v));
    }

}
