package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The model-spec grammar for the built-in time-series models: the wire tokens (STATE, FORECAST, ...),
 * the model-text parse (GARCH, ARIMA(1,1,0), Seasonal(52), ChangeInLevel(2), ...), the canonical
 * pretty-printer, and the matrix-model and mixture specs. All static and stateless.
 */
public final class SeriesSyntax {

    /** The time-series token. */
    public static final String SERIES = "TimeSeries";
    /** The forecast token. */
    public static final String FORECAST = "SeriesForecast";
    /** The filtered-state token. */
    public static final String STATE = "SeriesState";
    /** The change-time token. */
    public static final String CHANGE_TIME = "SeriesChangeTime";
    /** The AR forecast token. */
    public static final String AR_FORECAST = "ARForecast";
    /** The regression token. */
    public static final String REGRESSION = "Regression";

    /** The per-arc regression coefficient token. */
    public static final String COEFFICIENT = "RegressionCoefficient";

    /** The Gaussian-mixture declaration ("NormalMixture(2 classes)"). */
    public static final String MIXTURE = "NormalMixture";
    /** The latent-factor declaration ("FactorModel(6 variables, 2 factors)"). */
    public static final String FACTOR = "FactorModel";
    /**
     * The multi-response regression declaration ("MultiResponse(2 outcomes, 3 covariates, groups)").
     */
    public static final String MULTI = "MultiResponse";
    /** The multi-response value token. */
    public static final String MULTI_VALUE = "MultiResponseValue";

    private SeriesSyntax() {}

    /** Whether the name (spaces ignored) is one of the series tokens. */
    public static boolean isSeriesToken(final String name) {
        if (name == null) {
            return false;
        }
        final String n = name.replace(" ", "");
        return SeriesSyntax.SERIES.equals(n) || SeriesSyntax.FORECAST.equals(n)
                || SeriesSyntax.STATE.equals(n) || SeriesSyntax.CHANGE_TIME.equals(n)
                || SeriesSyntax.AR_FORECAST.equals(n) || SeriesSyntax.FACTOR.equals(n)
                || SeriesSyntax.MIXTURE.equals(n) || SeriesSyntax.MULTI.equals(n)
                || SeriesSyntax.MULTI_VALUE.equals(n) || SeriesSyntax.REGRESSION.equals(n)
                || SeriesSyntax.COEFFICIENT.equals(n);
    }

    /** Whether the name (spaces ignored) is one of the data-placeholder tokens. */
    public static boolean isDataToken(final String name) {
        if (name == null) {
            return false;
        }
        final String n = name.replace(" ", "");
        return SeriesSyntax.SERIES.equals(n) || SeriesSyntax.FACTOR.equals(n)
                || SeriesSyntax.MIXTURE.equals(n) || SeriesSyntax.MULTI.equals(n)
                || SeriesSyntax.REGRESSION.equals(n);
    }

    /** The parse of a model declaration: its code, options and parameter names. */
    public static final class Parsed {
        public int code;
        public final Map<String, Double> options = new LinkedHashMap<String, Double>();
        public final List<String> params = new ArrayList<String>();
    }

    /**
     * Parses "NormalMixture(2 classes)" (optionally "per class" to give each component its own
     * spread). Tolerates the decoration quotes like the other parsers.
     *
     * @param text the model text.
     * @return the declaration.
     */
    public static Parsed parseMixture(final String text) {
        // A null text is treated as empty, so it fails the count check below with the usual
        // message instead of throwing a null-pointer exception.
        String s = text == null ? "" : text.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        // Only the first number in the text is read, so anything after "2 classes" is treated as
        // words, not a second count.
        final java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d+)").matcher(s);
        if (!m.find()) {
            throw new IllegalArgumentException("Normal mixture \"" + s
                    + "\": give the number of classes, e.g. \"2 classes\" "
                    + "or \"3 classes, a spread per class\".");
        }
        final int k = Integer.parseInt(m.group(1));
        if (k < 1 || k > 20) {
            throw new IllegalArgumentException(
                    "Normal mixture \"" + s + "\": 1 to 20 classes.");
        }
        // Hyphens become spaces so that "per-class" is read the same as "per class".
        final boolean perClass = s.toLowerCase(Locale.ROOT)
                .replace("-", " ").contains("per class");
        final Parsed p = new Parsed();
        p.code = 13;
        // The options carry the class count and the per-class flag as doubles, with 1.0 for true
        // and 0.0 for false, matching the other option flags.
        p.options.put("__mk", (double) k);
        p.options.put("__mpc", perClass ? 1.0 : 0.0);
        p.params.addAll(NormalMixtureLikelihood.paramNames(k, perClass));
        return p;
    }

    /**
     * Parses "FactorModel(6 variables, 2 factors)" (optionally "with means" to also estimate the
     * variable means). Tolerates the decoration quotes like the other parsers.
     *
     * @param text the model text.
     * @return the declaration.
     */
    public static Parsed parseFactor(final String text) {
        String s = text == null ? "" : text.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        final java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("(\\d+)\\D+(\\d+)").matcher(s);
        if (!m.find()) {
            throw new IllegalArgumentException("Factor model \"" + s
                    + "\": give the variables and the factors, e.g. "
                    + "\"6 variables, 2 factors\".");
        }
        final int d = Integer.parseInt(m.group(1));
        final int k = Integer.parseInt(m.group(2));
        // The factor count must stay below the variable count. 6 variables allow 1 to 5 factors.
        if (d < 2 || k < 1 || k >= d) {
            throw new IllegalArgumentException("Factor model \"" + s
                    + "\": at least 2 variables and between 1 and "
                    + (d - 1) + " factors.");
        }
        final Parsed p = new Parsed();
        p.code = 12;
        p.options.put("__nv", (double) d);
        p.options.put("__kf", (double) k);
        // Any text containing "mean", such as "with means", switches on mean estimation.
        final boolean means = s.toLowerCase(Locale.ROOT).contains("mean");
        if (means) {
            // __fmeans is only added when set, so an absent key means no means.
            p.options.put("__fmeans", 1.0);
        }
        p.params.addAll(FactorLikelihood.paramNames(d, k, means));
        return p;
    }

    /**
     * Parses "MultiResponse(2 outcomes, 3 covariates, groups)" ("groups" marks group membership).
     * Tolerates the decoration quotes like the other parsers.
     *
     * @param text the model text.
     * @return the declaration.
     */
    public static Parsed parseMulti(final String text) {
        String s = text == null ? "" : text.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        final java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("(\\d+)\\D+(\\d+)").matcher(s);
        if (!m.find()) {
            throw new IllegalArgumentException("Multi-response regression \"" + s
                    + "\": give the outcomes and the covariates, e.g. "
                    + "\"2 outcomes, 3 covariates, groups\".");
        }
        final int d = Integer.parseInt(m.group(1));
        final int p = Integer.parseInt(m.group(2));
        if (d < 2 || d > 8) {
            throw new IllegalArgumentException("Multi-response regression \"" + s
                    + "\": 2 to 8 outcomes.");
        }
        // The covariate count has no lower bound here; 0 covariates passes.
        if (p > 20) {
            throw new IllegalArgumentException("Multi-response regression \"" + s
                    + "\": at most 20 covariates.");
        }
        // Any text containing "group" turns on the group flag.
        final boolean groups = s.toLowerCase(Locale.ROOT).contains("group");
        final Parsed q = new Parsed();
        q.code = 14;
        q.options.put("__mr_d", (double) d);
        q.options.put("__mr_p", (double) p);
        q.options.put("__mr_g", groups ? 1.0 : 0.0);
        q.params.addAll(uk.co.weltevik.minerva.model.particle.MultiResponseLikelihood
                .paramNames(d, p, groups));
        return q;
    }

    /**
     * Parses a model spec: ``Name`` or ``Name(args)``, numeric args.
     *
     * @param text the model text.
     * @return the parsed model with its parameter slots.
     * @throws IllegalArgumentException for unknown models or invalid arguments.
     */
    public static Parsed parse(final String text) {
        String s = text == null ? "" : text.trim();
        // Strip ONE matched pair of decorative quotes; quotes inside the text are untouched.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        final Parsed p = new Parsed();
        String name = s;
        String inner = "";
        // Only the first '(' splits the name from its arguments. The text must end with ')', but
        // brackets in between are not checked.
        final int open = s.indexOf('(');
        if (open >= 0) {
            if (!s.endsWith(")")) {
                throw new IllegalArgumentException(
                        "Time-series model \"" + s + "\": unbalanced brackets.");
            }
            name = s.substring(0, open).trim();
            inner = s.substring(open + 1, s.length() - 1).trim();
        }
        final String key = name.toLowerCase(Locale.ROOT);
        // State-space matrix model: the grammar supplies the free-parameter names.
        if ("statespace".equals(key)) {
            final uk.co.weltevik.minerva.model.particle.MatrixGrammar g =
                    uk.co.weltevik.minerva.model.particle.MatrixGrammar.of(inner);
            p.code = 18;
            p.options.put("__ssg", (double) g.id());
            if (g.p > 1) {
                p.options.put("__nv", (double) g.p);
            }
            p.params.addAll(g.params);
            p.options.put("__series", (double) p.code);
            return p;
        }
        // "HiddenMarkov(K[, poisson | shared])" and "RegimeSwitching(K[, shared])".
        if ("hiddenmarkov".equals(key) || "regimeswitching".equals(key)) {
            final boolean sw = "regimeswitching".equals(key);
            int k = -1;
            boolean poisson = false;
            boolean shared = false;
            // Parts may come in any order and empty parts are ignored. Only the first whole number
            // is taken as K; a second one is an error. "poisson" is refused for RegimeSwitching.
            for (final String part : inner.split(",")) {
                final String w = part.trim().toLowerCase(Locale.ROOT);
                if (w.isEmpty()) {
                    continue;
                } else if ("poisson".equals(w) && !sw) {
                    poisson = true;
                } else if ("shared".equals(w)) {
                    shared = true;
                } else if (k < 0 && w.matches("\\d+")) {
                    k = Integer.parseInt(w);
                } else {
                    throw new IllegalArgumentException(name + "(K"
                            + (sw ? "[, shared]" : "[, poisson | shared]")
                            + "): \"" + part.trim() + "\" is not understood.");
                }
            }
            // A missing K stays -1 and fails here.
            if (k < 2 || k > 4) {
                throw new IllegalArgumentException(name + "(K): 2 to 4 regimes.");
            }
            p.code = sw ? 20 : 19;
            p.options.put("__nk", (double) k);
            if (poisson) {
                p.options.put("__emit", 1.0);
            }
            if (shared) {
                p.options.put("__shared", 1.0);
            }
            p.params.addAll(HiddenMarkov.paramNames(k, poisson, shared, sw));
            p.options.put("__series", (double) p.code);
            return p;
        }
        // The Log wrapper: parses the wrapped model and flags it for log-transformed data.
        if ("log".equals(key)) {
            // The wrapped model is parsed on its own and then flagged with __log. Nested wrappers
            // such as Log(Log(x)) set the same flag only once.
            final Parsed q = parse(inner);
            q.options.put("__log", 1.0);
            return q;
        }
        // All remaining models take numeric arguments only. A non-number argument is reported
        // here, before the name is checked against the models.
        final double[] a = numbers(name, inner);
        switch (key) {
            case "locallevel":
                arity(name, a, 0, 0);
                p.code = 1;
                add(p, "sw", "sv");
                break;
            case "localtrend":
                arity(name, a, 0, 0);
                p.code = 2;
                add(p, "sw", "sz", "sv");
                break;
            case "dampedtrend":
                arity(name, a, 0, 0);
                p.code = 7;
                add(p, "sw", "sz", "sv", "damping");
                break;
            case "seasonal":
            case "holtwinters":
            case "dampedholtwinters":
                arity(name, a, 1, 2);
                // A period below 2 is refused. Up to half the period in harmonics is allowed;
                // period 12 allows up to 6.
                final int period = whole(name, a[0], 2);
                // Optional second arg: the number of harmonics (0 = the full seasonal state set).
                final int harm = a.length > 1 ? whole(name, a[1], 0) : 0;
                if (harm > period / 2) {
                    throw new IllegalArgumentException(name + ": at most "
                            + (period / 2) + " harmonics for period " + period + ".");
                }
                final boolean trend = !"seasonal".equals(key);
                final boolean damped = "dampedholtwinters".equals(key);
                p.code = 3;
                p.options.put("__period", (double) period);
                p.options.put("__trend", trend ? 1.0 : 0.0);
                p.options.put("__damped", damped ? 1.0 : 0.0);
                if (harm > 0) {
                    p.options.put("__harm", (double) harm);
                }
                p.params.add("sw");
                if (trend) {
                    p.params.add("sz");
                }
                add(p, "ss", "sv");
                if (damped) {
                    p.params.add("damping");
                }
                break;
            case "arima":
                arity(name, a, 3, 4);
                final int ap = whole(name, a[0], 0);
                final int d = whole(name, a[1], 0);
                final int q = whole(name, a[2], 0);
                if (ap > 3 || d > 2 || q > 3) {
                    throw new IllegalArgumentException(
                            "ARIMA(p, d, q): p and q 0 to 3, d 0 to 2.");
                }
                // The intercept: default ON undifferenced, OFF differenced; the fourth arg is
                // the explicit override.
                final boolean mean = a.length > 3 ? a[3] > 0.5 : d == 0;
                p.code = 4;
                p.options.put("__p", (double) ap);
                p.options.put("__d", (double) d);
                p.options.put("__q", (double) q);
                p.options.put("__mean", mean ? 1.0 : 0.0);
                if (mean) {
                    p.params.add("mu");
                }
                // The parameter order is mu, pacf1..p, macf1..q, then sigma. For ARIMA(1,0,1) this
                // gives mu, pacf1, macf1, sigma.
                for (int i = 1; i <= ap; i++) {
                    p.params.add("pacf" + i);
                }
                for (int j = 1; j <= q; j++) {
                    p.params.add("macf" + j);
                }
                p.params.add("sigma");
                break;
            case "garch":
                arity(name, a, 0, 0);
                p.code = 5;
                add(p, "mu", "lrsd", "persistence", "archShare");
                break;
            case "changeinlevel":
            case "changeinspread":
            case "changeinlevelandspread":
            case "changeinrate": {
                // ChangeIn*(k): k = number of change points (0 = no change), default 1.
                arity(name, a, 0, 1);
                // With no argument there is one change point. k changes give k + 1 segments, each
                // with its own rate, mean or spread.
                final int k = a.length > 0 ? whole(name, a[0], 0) : 1;
                if (k > 3) {
                    throw new IllegalArgumentException(name
                            + ": 0 to 3 changes (0: no change, the baseline).");
                }
                p.code = 6;
                p.options.put("__k", (double) k);
                if ("changeinrate".equals(key)) {
                    p.options.put("__fam", 1.0);
                    for (int j = 1; j <= k + 1; j++) {
                        p.params.add("rate" + j);
                    }
                } else {
                    // cin is 0 for level, 1 for spread and 2 for both. The text method reads the
                    // same numbers back.
                    final int cin = "changeinlevel".equals(key) ? 0
                            : "changeinspread".equals(key) ? 1 : 2;
                    p.options.put("__cin", (double) cin);
                    // A spread-only change keeps one shared mean; a level-only change keeps one
                    // shared sigma.
                    if (cin == 1) {
                        p.params.add("mu");
                    } else {
                        for (int j = 1; j <= k + 1; j++) {
                            p.params.add("mu" + j);
                        }
                    }
                    if (cin == 0) {
                        p.params.add("sigma");
                    } else {
                        for (int j = 1; j <= k + 1; j++) {
                            p.params.add("sigma" + j);
                        }
                    }
                }
                break;
            }
            case "counts":
                arity(name, a, 0, 0);
                p.code = 8;
                p.params.add("sw");
                break;
            case "proportions":
            case "proportionswithtest":
                arity(name, a, 0, 0);
                p.code = 9;
                p.params.add("sw");
                if ("proportionswithtest".equals(key)) {
                    add(p, "sens", "spec"); // the test's sensitivity / specificity
                }
                break;
            case "stochasticvolatility":
                arity(name, a, 0, 0);
                p.code = 10;
                add(p, "mu", "persistence", "sigma");
                break;
            case "var": {
                arity(name, a, 2, 2);
                final int K = whole(name, a[0], 2);
                final int lags = whole(name, a[1], 1);
                if (K > 4 || lags > 3) {
                    throw new IllegalArgumentException("VAR(K, p): 2 to 4 series, order 1 to 3.");
                }
                p.code = 11;
                p.options.put("__nv", (double) K);
                p.options.put("__p", (double) lags);
                // Parameters are named in a fixed order: intercepts, the AR matrices lag by lag in
                // row order, the SDs, then the upper-triangle correlations. VAR(2,1) gives c1, c2,
                // a1_1_1, a1_1_2, a1_2_1, a1_2_2, sigma1, sigma2, rho1_2.
                for (int i = 1; i <= K; i++) {
                    p.params.add("c" + i);
                }
                for (int l = 1; l <= lags; l++) { // the AR block: name a<lag>_<i>_<j>
                    for (int i = 1; i <= K; i++) {
                        for (int j = 1; j <= K; j++) {
                            p.params.add("a" + l + "_" + i + "_" + j);
                        }
                    }
                }
                for (int i = 1; i <= K; i++) {
                    p.params.add("sigma" + i);
                }
                for (int i = 1; i <= K; i++) { // innovation correlation rho<i>_<j>, i < j
                    for (int j = i + 1; j <= K; j++) {
                        p.params.add("rho" + i + "_" + j);
                    }
                }
                break;
            }
            case "tracking": {
                // Tracking(order): 1 = constant velocity, 2 = constant acceleration.
                arity(name, a, 0, 1);
                final int order = a.length > 0 ? whole(name, a[0], 1) : 1;
                if (order > 2) {
                    throw new IllegalArgumentException("Tracking(order): 1 (constant velocity) "
                            + "or 2 (constant acceleration).");
                }
                p.code = 15;
                p.options.put("__order", (double) order);
                add(p, "sa", "sv");
                break;
            }
            case "timevaryingregression": {
                // TimeVaryingRegression(k): k covariates; sv plus one sb<j> per coefficient,
                // intercept first.
                arity(name, a, 1, 1);
                final int k = whole(name, a[0], 0);
                if (k > 6) {
                    throw new IllegalArgumentException(
                            "TimeVaryingRegression(k): 0 to 6 covariates.");
                }
                p.code = 16;
                p.options.put("__nu", (double) k);
                p.params.add("sv");
                // There is one sb per coefficient plus the intercept sb0, so k covariates give k +
                // 1 of them.
                for (int j = 0; j <= k; j++) {
                    p.params.add("sb" + j);
                }
                break;
            }
            case "commontrend": {
                // CommonTrend(K, r): K observed series, r latent trends (r < K); loadings
                // l<series>_<trend> for the series after the first r, intercepts c<series>,
                // trend SDs sw<trend> and series noise SDs sv<series>.
                arity(name, a, 1, 2);
                final int K = whole(name, a[0], 2);
                final int r = a.length > 1 ? whole(name, a[1], 1) : 1;
                if (K > 8 || r > 2 || r >= K) {
                    throw new IllegalArgumentException("CommonTrend(K, r): 2 to 8 series, "
                            + "1 or 2 trends (fewer than the series).");
                }
                p.code = 17;
                p.options.put("__nv", (double) K);
                p.options.put("__ntr", (double) r);
                // The first r series carry the trends directly, so only series r+1..K get loadings
                // and intercepts. CommonTrend(3, 1) gives l2_1, l3_1, c2, c3, sw1, sv1, sv2, sv3.
                for (int i = r + 1; i <= K; i++) {        // loadings
                    for (int k = 1; k <= r; k++) {
                        p.params.add("l" + i + "_" + k);
                    }
                }
                for (int i = r + 1; i <= K; i++) {        // intercepts
                    p.params.add("c" + i);
                }
                for (int k = 1; k <= r; k++) {            // trend-innovation SDs
                    p.params.add("sw" + k);
                }
                for (int i = 1; i <= K; i++) {            // observation SDs
                    p.params.add("sv" + i);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown time-series model \"" + name + "\". The "
                        + "models: LocalLevel, LocalTrend, DampedTrend, Seasonal(period), HoltWinters(period), "
                        + "DampedHoltWinters(period), ARIMA(p, d, q), GARCH, ChangeInLevel(k), ChangeInSpread(k), "
                        + "ChangeInLevelAndSpread(k), ChangeInRate(k), Counts, Proportions, "
                        + "ProportionsWithTest, StochasticVolatility, VAR(K, p), Log(model), Tracking(order), "
                        + "TimeVaryingRegression(k), CommonTrend(K, r).");
        }
        // Every model except the Log wrapper records its own code under __series.
        p.options.put("__series", (double) p.code);
        return p;
    }

    private static void add(final Parsed p, final String... names) {
        for (final String n : names) {
            p.params.add(n);
        }
    }

    private static double[] numbers(final String name, final String inner) {
        if (inner.isEmpty()) {
            return new double[0];
        }
        // A trailing comma gives no empty last part, since String.split drops trailing empty
        // strings. An empty part in the middle fails as not a number.
        final String[] parts = inner.split(",");
        final double[] a = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                a[i] = Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        name + ": \"" + parts[i].trim() + "\" is not a number.");
            }
        }
        return a;
    }

    private static void arity(final String name, final double[] a, final int lo, final int hi) {
        if (a.length < lo || a.length > hi) {
            throw new IllegalArgumentException(name + " takes " + (lo == hi ? String.valueOf(lo)
                    : lo + " to " + hi) + " setting" + (hi == 1 ? "" : "s")
                    + " (given " + a.length + ").");
        }
    }

    private static int whole(final String name, final double v, final int min) {
        // rint rejects fractions such as 2.5. NaN also fails because NaN never equals itself. The
        // cast then truncates an already whole value.
        if (v != Math.rint(v) || v < min) {
            throw new IllegalArgumentException(
                    name + ": " + v + " must be a whole number, at least " + min + ".");
        }
        return (int) v;
    }

    /**
     * Renders a parsed model back to its canonical text.
     *
     * @param code the likelihood code from {@link #parse}.
     * @param o the parsed options.
     * @param test whether to render Proportions as ProportionsWithTest.
     * @return the canonical model text.
     * @throws IllegalArgumentException for an unknown code.
     */
    public static String text(final int code, final Map<String, Double> o, final boolean test) {
        // Missing options read as 0, and values are rounded rather than truncated before they are
        // compared.
        final java.util.function.Function<String, Integer> i =
                k -> (int) Math.round(o.getOrDefault(k, 0.0));
        String m;
        switch (code) {
            case 1:
                m = "LocalLevel";
                break;
            case 2:
                m = "LocalTrend";
                break;
            case 3: {
                // Only codes 1 to 11 can be rendered. Codes from the matrix, mixture, factor,
                // multi-response, hidden Markov and later models are refused in the default case.
                final String base = i.apply("__trend") == 0 ? "Seasonal"
                        : i.apply("__damped") == 1 ? "DampedHoltWinters" : "HoltWinters";
                final int h = i.apply("__harm");
                m = base + "(" + i.apply("__period") + (h > 0 ? ", " + h : "") + ")";
                break;
            }
            case 4:
                final int d = i.apply("__d");
                // The explicit 4th arg only when the intercept deviates from the default
                // (ON undifferenced, OFF differenced).
                final boolean mean = i.apply("__mean") == 1;
                m = "ARIMA(" + i.apply("__p") + ", " + d + ", " + i.apply("__q")
                        + (mean != (d == 0) ? ", " + (mean ? 1 : 0) : "") + ")";
                break;
            case 5:
                m = "GARCH";
                break;
            case 6: {
                // (k) is always shown, also 0 (no change).
                final int k = Math.max(0, i.apply("__k"));
                final int cin = i.apply("__cin");
                m = (i.apply("__fam") == 1 ? "ChangeInRate"
                        : cin == 0 ? "ChangeInLevel"
                        : cin == 1 ? "ChangeInSpread" : "ChangeInLevelAndSpread") + "(" + k + ")";
                break;
            }
            case 7:
                m = "DampedTrend";
                break;
            case 8:
                m = "Counts";
                break;
            case 9:
                m = test ? "ProportionsWithTest" : "Proportions";
                break;
            case 10:
                m = "StochasticVolatility";
                break;
            case 11:
                // The dimension and the order are always shown.
                m = "VAR(" + i.apply("__nv") + ", " + i.apply("__p") + ")";
                break;
            default:
                throw new IllegalArgumentException("Unknown time-series model code " + code);
        }
        // The Log wrapper around the rendered model.
        return i.apply("__log") == 1 ? "Log(" + m + ")" : m;
    }

    /**
     * The regressor count: one more than the largest j among the {@code x<j>_<r>} keys; 0 when
     * there are none.
     *
     * @param c the options to scan.
     * @return the regressor count.
     */
    public static int regressors(final java.util.Map<String, Double> c) {
        int nx = 0;
        for (final String k : c.keySet()) {
            // The regex requires digits after x and after the underscore, so the parseInt below
            // always gets a number. Keys x0_1 and x2_5 give a count of 3.
            if (k.matches("x\\d+_\\d+")) {
                nx = Math.max(nx, Integer.parseInt(k.substring(1, k.indexOf('_'))) + 1);
            }
        }
        return nx;
    }

    /**
     * The default first scored round for a parsed model: at least 2, more where the dynamics
     * need it - the differencing order (ARIMA), the lags (VAR), or 1 + trend + seasonal states
     * (the seasonal models).
     *
     * @param p the parsed model.
     * @return the default start.
     */
    public static int defaultStart(final Parsed p) {
        final int floor = 2;
        final Map<String, Double> o = p.options;
        switch (p.code) {
            case 4:
                // The start is the larger of the floor and the differencing order. ARIMA(1,2,0)
                // starts at 2.
                return Math.max(floor, (int) Math.round(o.getOrDefault("__d", 0.0)));
            case 11:
                return Math.max(floor, (int) Math.round(o.getOrDefault("__p", 1.0)));
            case 3: {
                final int period = (int) Math.round(o.get("__period"));
                final int harm = (int) Math.round(o.getOrDefault("__harm", 0.0));
                // The start covers the level, the trend if there is one, and the seasonal states
                // as counted by seasonalStates.
                return Math.max(floor, 1 + (o.getOrDefault("__trend", 0.0) > 0.5 ? 1 : 0)
                        + SeriesModels.seasonalStates(period, harm));
            }
            default:
                return floor;
        }
    }

    /**
     * Fills data-derived defaults into the options where absent: the start round, the level-state
     * prior mean {@code __m0} and the prior variances.
     *
     * @param p the parsed model.
     * @param c the model + user options (modified in place, user values win).
     * @param y the target series, aligned to the rounds.
     */
    public static void defaults(final Parsed p, final Map<String, Double> c, final double[] y) {
        // Mixture, factor and multi-response declarations have no dynamics to warm up, so scoring
        // starts at round 0 and none of the level or variance priors below are filled in.
        if (p.code == 12 || p.code == 13 || p.code == 14) {
            c.putIfAbsent("__start", 0.0); // mixtures/factors/multi-response
            return;
        }
        // putIfAbsent keeps a user-supplied start; only a missing one gets the model's default.
        c.putIfAbsent("__start", (double) defaultStart(p));
        final boolean log = p.options.getOrDefault("__log", 0.0).doubleValue() > 0.5;
        if (p.code == 8 || p.code == 9) {
            // Counts / Proportions: the prior mean from the first five finite rounds, with the
            // per-round trials n<t> (default 1).
            double sy = 0.0;
            double sn = 0.0;
            int k = 0;
            // Only the first five finite rounds are used; NaN or infinite rounds are skipped and
            // do not count toward the five. With an empty or all-missing series, sy and sn stay 0.
            for (int t = 0; t < y.length && k < 5; t++) {
                if (Double.isFinite(y[t])) {
                    sy += y[t];
                    // Each counted round adds its own trials from the option n<t>, keyed by round
                    // index; a missing key counts as one trial.
                    sn += c.getOrDefault("n" + t, 1.0);
                    k++;
                }
            }
            if (p.code == 8) {
                // The 0.5 keeps the log finite when every count is zero, and the 1e-9 floor avoids
                // dividing by zero when no finite round was seen. For counts 3, 5, 2 with one
                // trial each: log(10.5 / 3), about 1.25.
                c.putIfAbsent("__m0", Math.log((sy + 0.5) / Math.max(sn, 1e-9)));
            } else {
                // Adding 0.5 successes and 1 trial keeps r strictly between 0 and 1 for any counts
                // up to the trials, so the logit stays finite. For 2 of 4 trials: 2.5 / 5 = 0.5,
                // logit 0.
                final double r = (sy + 0.5) / (sn + 1.0);
                c.putIfAbsent("__m0", Math.log(r / (1.0 - r))); // logit of (k+.5)/(n+1)
            }
            c.putIfAbsent("__p0", 4.0); // loose prior on the log-rate / logit scale
            return;
        }
        final double[] z = new double[y.length]; // the level observable (log for Log(.))
        for (int t = 0; t < y.length; t++) {
            // Under Log(.), a non-positive value has no log and becomes NaN, so it drops out of
            // the moments below like a missing round.
            z[t] = log ? (y[t] > 0.0 ? Math.log(y[t]) : Double.NaN) : y[t];
        }
        // Single-pass moments of the finite values and of their first differences.
        double s = 0.0, s2 = 0.0, ds = 0.0, ds2 = 0.0, prev = Double.NaN, first = Double.NaN;
        int n = 0, dn = 0;
        for (final double v : z) {
            if (Double.isFinite(v)) {
                if (Double.isNaN(first)) {
                    first = v;
                }
                s += v;
                s2 += v * v;
                n++;
                if (Double.isFinite(prev)) {
                    final double d = v - prev;
                    ds += d;
                    ds2 += d * d;
                    dn++;
                }
                prev = v;
            }
        }
        if (p.code == 3) { // seasonal: average the first period for the level
            // The seasonal code always stores __period, so get here cannot return null for a model
            // from parse.
            final int pd = (int) Math.round(p.options.get("__period"));
            double a = 0.0;
            int k = 0;
            // Averaging over one period removes the seasonal swing from the level's prior mean.
            // For period 4 with values 10, 14, 10, 6, the mean is 10, not the first value 10 by
            // chance only. If the first period has no finite value, first stays the earliest
            // finite value.
            for (int t = 0; t < z.length && t < pd; t++) {
                if (Double.isFinite(z[t])) {
                    a += z[t];
                    k++;
                }
            }
            if (k > 0) {
                first = a / k;
            }
        }
        // Sample standard deviation from running sums. The max with 0 guards against rounding
        // making the variance slightly negative. With fewer than two finite values it falls back
        // to 1.
        double sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 1.0;
        // Written as !(sd > 0) so that a NaN from the sums also falls back to 1, as does a
        // constant series.
        if (!(sd > 0.0)) {
            sd = 1.0;
        }
        double dsd = dn > 1 ? Math.sqrt(Math.max(0, (ds2 - ds * ds / dn) / (dn - 1)))
                : 1.0;
        // A zero or NaN spread of differences, as in a straight line, gives a tiny slope prior
        // rather than the level fallback of 1.
        if (!(dsd > 0.0)) {
            dsd = 1e-6;
        }
        // An empty or all-missing series leaves first as NaN, so the prior mean falls back to 0.
        c.putIfAbsent("__m0", Double.isNaN(first) ? 0.0 : first);
        // A variance of 100 sd squared is a standard deviation of ten times the data's spread. For
        // sd 2 this is 400.
        c.putIfAbsent("__p0", 100 * sd * sd);                   // level prior: wide around the data
        // The slope prior uses twice the spread of the differences. For a difference sd of 0.5
        // this is 1.
        c.putIfAbsent("__p0s", 4 * dsd * dsd);                  // slope prior: from the differences
        c.putIfAbsent("__p0y", 100 * sd * sd);
    }

    /** Parses a step count: a whole number of at least 1. */
    public static int step(final String arg, final String token) {
        try {
            final double v = Double.parseDouble(arg.trim());
            // Infinite and NaN values fail this test, since NaN never equals rint of itself.
            // Fractions and values below 1 are also refused. A parse failure falls through to the
            // same error.
            if (v == Math.rint(v) && v >= 1) {
                return (int) v;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException(token + ": the step must be a whole number of at least 1 "
                + "(given \"" + arg + "\").");
    }
}
