/*
 * Turns per-parameter particle arrays for a time-series model into a JSON fan: per-time quantiles
 * of the observed series' one-step-ahead predictive, smoothed and filtered values, forecasts,
 * latent and volatility paths, plus means, SDs, coverage, PIT values and one-line summary
 * findings. fan dispatches vector autoregressions to varFan and multi-series Kalman-type models to
 * commonTrendFan; other models go through one of two per-particle loops. One loop keeps exact
 * Gaussian moments (AR recursion, one-step moments, state-space filter and smoother, GARCH
 * recursion, change-point fits); the other draws one path, one-step value and forecast per
 * particle. The stored columns are then collapsed row by row by mixtureQuantiles,
 * poissonMixtureQuantiles, atomQuantiles or the empirical quantiles, always at the levels in Q,
 * and a classical fit is added for comparison. The random generator starts from the same seed on
 * every call.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import cern.jet.stat.Probability;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.KalmanSeriesBuilder;
import uk.co.weltevik.minerva.model.constructs.PlateConstructBuilder;
import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.particle.HiddenMarkov;
import uk.co.weltevik.minerva.model.particle.KalmanTypes;
import uk.co.weltevik.minerva.model.particle.SeriesLikelihood;
import uk.co.weltevik.minerva.model.particle.SeriesModels;

/**
 * Turns a case's particle values into the fan the Time series
 * node's test shows: observed series, one-step-ahead band, forecast from the
 * last observation.
 * <p>
 * Exact where the model allows: AR(p) and the Gaussian one-step models are
 * summarised as per-particle Gaussian mixtures, change-point models by their
 * exact fits; the other models use one draw per particle.
 */
public final class TimeSeriesAnalysis {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private TimeSeriesAnalysis() {
    }

    /** The quantiles the fan draws. */
    static final double[] Q = {0.05, 0.25, 0.5, 0.75, 0.95};
    /** Particles kept for the drawn fans (subsampled above it). */
    static final int MAX_PARTICLES = 400;
    /** Forecast draws per particle for range-conditioned forecasts. */
    static final int RANGE_DRAWS = 5;
    /** Integration points for the threshold probabilities. */
    static final int FP_POINTS = 1000;
    /** Shift count passed to the threshold integration. */
    static final int FP_SHIFTS = 8;
    /** Particles the threshold-probability fan uses. */
    static final int FP_MAX_PARTICLES = 200;
    /** Upper cap on the particle components of the exact mixture fans. */
    static final int MIX_PARTICLES = 2000;
    /**
     * Work budget shared by the exact mixture fans: mixStep divides it by the number of values per
     * particle to get how many particle components one fan may hold.
     */
    static final int MIX_BUDGET = 800000;

    /**
     * The per-fan particle stride: the exact mixture fans hold one component
     * per particle per series, so their work is held to a shared budget.
     */
    static int mixStep(int n, int values) {
        // The cap is the budget per value, held between MAX_PARTICLES and MIX_PARTICLES; for
        // example values = 100 gives 800000 / 100 = 8000, clipped to 2000, while values = 5000
        // gives 160, raised to 400. Math.max(values, 1) keeps a zero length from dividing by zero.
        int cap = Math.max(MAX_PARTICLES, Math.min(MIX_PARTICLES,
                MIX_BUDGET / Math.max(values, 1)));
        // Ceiling division, so that keeping every step-th particle leaves at most cap of them: n =
        // 10000 with cap 2000 gives step 5 and 2000 kept; n below the cap gives step 1.
        return Math.max(1, (n + cap - 1) / cap);
    }

    /**
     * @param config {spec, future:{points, ranges}, threshold} - future conditions, if set
     * @param samples value array for a parameter name
     */
    public static JSONObject fan(JSONObject config, Function<String, double[]> samples) {
        // No prior draws are passed, so the change-point Bayes factor is never reported from this
        // overload.
        return fan(config, samples, null);
    }

    /**
     * The fan; {@code prior} (optional) gives the parameters' prior draws so a
     * change-in-parameter test can report a Savage-Dickey Bayes factor of the
     * two segments' difference against 0.
     */
    public static JSONObject fan(JSONObject config, Function<String, double[]> samples,
            Function<String, double[]> prior) {
        // Without a spec there is nothing to fit; the result is an object holding only an error
        // message.
        JSONObject spec = config.optJSONObject("spec");
        JSONObject out = new JSONObject();
        if (spec == null) return out.put("error", "No network settings.");
        // A missing model name is treated as the autoregression.
        String model = spec.optString("model", "ar");
        // The vector autoregression returns its own result shape; the future conditions and
        // threshold in config are not passed on.
        if ("var".equalsIgnoreCase(model)) return varFan(spec, samples);
        // Kalman-type models with more than one series take the common-trend path; single-series
        // Kalman-type models continue here.
        if (KalmanSeriesBuilder.handles(model)
                && TimeSeriesBuilder.width(spec) > 1)
            return commonTrendFan(spec, samples);
        // y holds the series' y values with NaN where a value is not a number; T is its length and
        // fixes the row count of every per-time array below.
        double[] y = valuesOf(spec);
        int T = y.length;
        // A negative horizon is clamped to 0, which turns off every forecast array and forecast
        // summary; 5 steps when unset.
        int h = Math.max(0, spec.optInt("horizon", 5));

        // Future conditions by step: points and ranges.
        TreeMap<Integer, Double> fPts = new TreeMap<>();
        // Keys are 1-based steps ahead (step k lands at index T + k - 1 further down); TreeMap
        // keeps them sorted so lastKey gives the furthest conditioned step.
        TreeMap<Integer, double[]> fRgs = new TreeMap<>();
        JSONObject fut = config.optJSONObject("future");
        if (fut != null) {
            JSONObject pp = fut.optJSONObject("points");
            JSONObject rr = fut.optJSONObject("ranges");
            if (pp != null) for (String k : pp.keySet()) {
                double v = pp.optDouble(k, Double.NaN);
                // Non-finite point values are dropped; a key that is not an integer makes
                // Integer.parseInt throw.
                if (Double.isFinite(v)) fPts.put(Integer.parseInt(k), v);
            }
            if (rr != null) for (String k : rr.keySet()) {
                JSONArray b = rr.optJSONArray(k);
                // Only two-element arrays count; a JSON null bound becomes an infinite one, so a
                // range may be open on either side.
                if (b != null && b.length() == 2)
                    fRgs.put(Integer.parseInt(k),
                            new double[]{b.isNull(0) ? Double.NEGATIVE_INFINITY : b.optDouble(0),
                                    b.isNull(1) ? Double.POSITIVE_INFINITY : b.optDouble(1)});
            }
        }
        // Any point or range turns the forecast into a conditioned one, which changes how the
        // forecast fans are computed and adds the conditionedOn echo.
        boolean conditioned = !fPts.isEmpty() || !fRgs.isEmpty();
        // range-conditioned forecast draws per step (pooled across particles)
        List<List<Double>> rangeDraws = new ArrayList<>();
        // One list per forecast step, filled only when range conditions exist, with RANGE_DRAWS
        // conditioned draws from each exact particle pooled together.
        for (int f = 0; f < h; f++) rangeDraws.add(new ArrayList<>());
        // Starts true when nothing is conditioned; with conditions it stays false unless the
        // smoother is re-run with the conditioned values appended and succeeds.
        boolean smoothedConditioned = !conditioned;

        // threshold probability fan: per-particle probabilities of the
        // forecast path passing the threshold, averaged over the particles.
        JSONObject thr = config.optJSONObject("threshold");
        // A missing threshold or value gives NaN, and every threshold computation is gated on a
        // finite value.
        double thrV = thr == null ? Double.NaN : thr.optDouble("value", Double.NaN);
        // The threshold side defaults to below, also when there is no threshold object at all.
        boolean thrBelow = thr == null || thr.optBoolean("below", true);
        // One entry per particle that got threshold probabilities: probability of passing by each
        // step, at each step, and the integration standard error per step.
        List<double[]> fpAny = new ArrayList<>();
        List<double[]> fpStep = new ArrayList<>();
        List<double[]> fpSe = new ArrayList<>();
        // The autoregression reads its coefficients by fixed names and needs no parameter list or
        // model code; code 0 stands for it in the checks below.
        boolean ar = "ar".equalsIgnoreCase(model);
        int code = ar ? 0 : TimeSeriesBuilder.code(spec);
        List<TimeSeriesBuilder.Param> ps =
                ar ? null : TimeSeriesBuilder.params(spec);
        // The probe parameter serves only to learn the particle count n; any parameter of the
        // model would do.
        String probe = ar ? "sigma" : ps.get(0).name;
        double[] any = samples.apply(probe);
        // No particles, or an empty array, means the case has not been run with particle values;
        // the result is just the error.
        if (any == null || any.length == 0) return out.put("error",
                "No particle values: calculate this case with the particle engine first.");
        int n = any.length;
        // Stride for the drawn fans: n = 1000 gives step 2 and m = 500 kept columns, so m can
        // exceed MAX_PARTICLES by less than a factor of two.
        int step = Math.max(1, n / MAX_PARTICLES);
        // Ceiling of n / step, the number of columns the drawn loop fills (k = 0, step, 2*step,
        // ...).
        int m = (n + step - 1) / step;

        // exact per-particle moments, mixture-summed after the loop
        double[][] arMean = null, arSd = null, arFMean = null, arFSd = null, gMean = null,
                gSd = null, sMean = null, sSd = null, fMean = null, fSd = null,
                sfMean = null, sfSd = null, ftMean = null, ftSd = null, slMean = null,
                slSd = null, fslMean = null, fslSd = null;
        // GARCH exact values: volatility path per time, current volatility, and the first forecast
        // step's mean and SD per particle.
        double[][] volEx = null;
        double[] nowEx = null, f1Mean = null, f1Sd = null;
        ExactSeries.ChangeFit[] fits = null;
        // True when the model works on the log of the values; mixture quantiles are then
        // exponentiated and the mean and SD summaries are left out.
        boolean gLog = false;
        // models with a smoothed path
        boolean hasPath = !ar && code != 4 && code != 5 && code != 10;
        // Per-time rows, one column per kept particle; the same layout is used by every
        // two-dimensional array here.
        double[][] smooth = hasPath ? new double[T][m] : null;
        double[][] oneStep = new double[T][m];
        double[][] fc = new double[h][m];
        // latent path (rate, prevalence or stochastic volatility)
        String mdl = model.toLowerCase();
        // Latent models get an extra per-time fan from the drawn path's latent values.
        boolean latent = TimeSeriesBuilder.isLatent(mdl);
        double[][] lat = latent ? new double[T][m] : null;
        // the latent log-variance's forecast (stochastic volatility)
        double[][] lfMean = null, lfSd = null;
        // Only code 10 with a positive horizon gets the latent log-variance forecast, computed in
        // closed form from each drawn particle.
        if (latent && code == 10 && h > 0) { lfMean = new double[h][m]; lfSd = new double[h][m]; }
        // forward variance forecast (GARCH): the variance recursion run forward
        double[][] vfEx = null;
        // The observed values as displayed: they fill the observed column and are what the
        // coverage count compares with the one-step band.
        double[] disp = TimeSeriesBuilder.displayValues(spec);
        // Per-particle current value, NaN-filled so columns the drawn loop never sets drop out of
        // the quantiles.
        double[] now = new double[m];
        // HMM: across-sample sum of the per-observation regime posterior
        double[][] regimeSum = null;
        // Particles whose model returned regime posteriors; the sums are divided by this to get
        // the average.
        int regimeCount = 0;
        Arrays.fill(now, Double.NaN);
        // change-in-parameter: how many changes
        int nChanges = code == 6 ? TimeSeriesBuilder.changes(spec) : 0;
        double[] covered = new double[T];
        int[] coveredN = new int[T];
        // Fixed seed, so the drawn parts come out the same from one call to the next for the same
        // inputs.
        Random rng = new Random(7L);
        if (ar) {
            // AR order, at least 1 even if the spec says 0 or less.
            int p = Math.max(1, spec.optInt("order", 1));
            // A missing intercept array is treated as an intercept of 0 for every particle.
            double[] b0 = samples.apply("b0");
            double[] sig = samples.apply("sigma");
            double[][] phi = new double[p][];
            // Lag coefficients are read as b_lag1 to b_lagp; row i holds lag i+1 for every
            // particle.
            for (int i = 0; i < p; i++) phi[i] = samples.apply("b_lag" + (i + 1));
            JSONArray cov = spec.optJSONArray("covariates");
            int nc = cov == null ? 0 : cov.length();
            double[][] beta = new double[nc][];
            // Covariate coefficients are looked up by the tokenised covariate name, one array per
            // covariate.
            for (int j = 0; j < nc; j++)
                beta[j] = samples.apply("b_" + PlateConstructBuilder.tokenName(String.valueOf(cov.opt(j))));
            JSONArray series = spec.optJSONArray("series");
            // exact per-particle mixture moments; every stepG-th particle is
            // kept (each mean the in-sample one-step mean under the particle
            // regression, each forecast mean the recursive one: the lagged
            // observations are the model's own iterates, future covariates
            // taken from the spec's future rows).
            int stepG = mixStep(n, T);
            // Number of kept mixture components per row, the ceiling of n / stepG.
            int mG = (n + stepG - 1) / stepG;
            arMean = new double[T][mG];
            arSd = new double[T][mG];
            arFMean = new double[h][mG];
            arFSd = new double[h][mG];
            JSONArray future = spec.optJSONArray("future");
            // k walks the particles in strides of stepG while idx is the column it writes.
            int k = 0;
            for (int idx = 0; k < n; k += stepG, idx++) {
                for (int t = 0; t < T; t++) {
                    // The first p times lack a full lag window; their NaN means are skipped by
                    // mixtureQuantiles, leaving those bands empty.
                    if (t < p) { arMean[t][idx] = Double.NaN; continue; }
                    double mu = b0 == null ? 0 : b0[k];
                    // In-sample one-step mean: intercept plus each lag coefficient times the
                    // observed value i+1 steps back; a NaN observation makes the mean NaN.
                    for (int i = 0; i < p; i++) mu += phi[i][k] * y[t - i - 1];
                    JSONArray xr = series.getJSONObject(t).optJSONArray("x");
                    for (int j = 0; j < nc; j++)
                        mu += beta[j][k] * (xr == null ? 0 : xr.optDouble(j, 0));
                    arMean[t][idx] = mu;
                    // The one-step SD of an AR particle is its noise SD at every time.
                    arSd[t][idx] = sig[k];
                }
                // the forward recursion; psi accumulates the forecast error
                // variance
                double[] hist = new double[p + h];
                double[] psi = new double[h];
                // hist starts with the last p observations; each forecast mean is appended so
                // later steps use the model's own iterates as lags.
                for (int i = 0; i < p; i++) hist[i] = y[T - p + i];
                double cum = 0;
                for (int f = 0; f < h; f++) {
                    double mu = b0 == null ? 0 : b0[k];
                    // Lag i+1 of step f sits at hist[p + f - 1 - i]; at f = 0, i = 0 that is
                    // hist[p - 1], the last observation y[T - 1].
                    for (int i = 0; i < p; i++) mu += phi[i][k] * hist[p + f - 1 - i];
                    JSONArray xf = future == null ? null : future.optJSONArray(f);
                    for (int j = 0; j < nc; j++)
                        mu += beta[j][k] * (xf == null ? Double.NaN : xf.optDouble(j, Double.NaN));
                    hist[p + f] = mu;
                    psi[f] = f == 0 ? 1 : 0;
                    // psi are the moving-average weights: psi0 = 1 and psi_f is the sum of phi_i
                    // times psi_{f-i}; for AR(1) with phi = 0.5 they are 1, 0.5, 0.25.
                    for (int i = 1; i <= Math.min(f, p); i++) psi[f] += phi[i - 1][k] * psi[f - i];
                    // cum is the sum of squared psi weights up to step f; with phi = 0.5 it is 1,
                    // 1.25, 1.3125, so the step-2 SD is sigma times about 1.118.
                    cum += psi[f] * psi[f];
                    arFMean[f][idx] = mu;
                    arFSd[f][idx] = sig[k] * Math.sqrt(cum);
                }
            }
            // From here m counts mixture components, which is what the particles field reports for
            // the AR fan.
            m = mG; // the mixtures below sum over the kept particles
        } else {
            // One particle array per model parameter, indexed like ps.
            double[][] pv = new double[ps.size()][];
            for (int i = 0; i < ps.size(); i++) {
                pv[i] = samples.apply(ps.get(i).name);
                // Any parameter without values stops the fan with an error naming it.
                if (pv[i] == null) return out.put("error",
                        "No particle values for " + ps.get(i).name + ": calculate this case"
                        + " with the particle engine first.");
            }
            // Constants the series models read from a single map, including flags such as __log
            // and __nx used below.
            Map<String, Double> c = TimeSeriesBuilder.seriesConstants(spec);
            // Index of the first value the model explains; one-step values before it are NaN and
            // are not scored.
            int start = TimeSeriesBuilder.firstExplained(spec);
            // The log flag is stored as a number; anything above 0.5 counts as set.
            gLog = c.getOrDefault("__log", 0.0) > 0.5;

            // Models without an exact summary: every step-th particle is
            // kept and one path, one-step value and forecast drawn from it.
            boolean kalman = KalmanTypes.singleSeries(code);
            // Drawn only when no exact summary exists: not linear Gaussian, not Kalman-type and
            // not the change-point model.
            boolean drawn = !ExactSeries.linearGaussian(code) && !kalman && code != 6;
            if (drawn) {
            // The drawn loop thins with step, not stepG, so its columns match m.
            int k = 0;
            for (int idx = 0; k < n; k += step, idx++) {
                Map<String, Double> p = new HashMap<>();
                for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
                // A fresh model per particle, built from the particle's parameter values keyed by
                // name.
                SeriesModels.Model md = SeriesModels.of(code, c, y, start, p);
                // A particle the model rejects (non-finite log-likelihood) gets a whole NaN
                // column, so it drops out of every quantile.
                if (!Double.isFinite(md.logLik())) {
                    for (int t = 0; t < T; t++) {
                        oneStep[t][idx] = Double.NaN;
                        if (smooth != null) smooth[t][idx] = Double.NaN;
                        if (lat != null) lat[t][idx] = Double.NaN;
                    }
                    for (int f = 0; f < h; f++) fc[f][idx] = Double.NaN;
                    continue;
                }
                // Draws h forecasts; the path and latent series are only asked for when one of
                // those fans exists.
                SeriesModels.Draw d = md.draw(h, rng, smooth != null || lat != null);
                double[] o1 = md.oneStepSample(rng);
                for (int t = 0; t < T; t++) {
                    // One-step samples before the first explained value are blanked so they never
                    // enter the band or the PIT.
                    oneStep[t][idx] = t < start ? Double.NaN : o1[t];
                    if (smooth != null) smooth[t][idx] = d.path == null ? Double.NaN : d.path[t];
                    if (lat != null) lat[t][idx] = d.latent == null ? Double.NaN : d.latent[t];
                }
                // the stochastic-volatility latent log-variance's forecast:
                // its AR(1) about the level, decaying to the mean
                if (lfMean != null) {
                    // The latent at the last time is the volatility as an SD, so its log-variance
                    // is 2 log sd; a non-positive value gives NaN.
                    double xT = (d.latent == null || d.latent[T - 1] <= 0) ? Double.NaN
                            : 2 * Math.log(d.latent[T - 1]);
                    double mu = p.getOrDefault("mu", Double.NaN);
                    double phi = p.getOrDefault("persistence", Double.NaN);
                    double sg = p.getOrDefault("sigma", Double.NaN);
                    for (int f = 0; f < h; f++) {
                        int kk = f + 1;
                        // k-step AR(1) of the log-variance: mean mu + phi^k (x - mu), variance
                        // sigma^2 (1 - phi^2k) / (1 - phi^2).
                        double pk = Math.pow(phi, kk);
                        boolean ok = Double.isFinite(xT) && Double.isFinite(mu)
                                && Double.isFinite(phi) && Double.isFinite(sg);
                        lfMean[f][idx] = ok ? mu + pk * (xT - mu) : Double.NaN;
                        // Near phi^2 = 1 the ratio tends to k and is replaced by it; e.g. phi =
                        // 0.9, sigma = 0.2, k = 2 gives 0.04 * 1.81 = 0.0724, SD about 0.269.
                        lfSd[f][idx] = ok ? Math.sqrt(Math.max(sg * sg
                                * (Math.abs(1 - phi * phi) < 1e-12 ? kk
                                : (1 - pk * pk) / (1 - phi * phi)), 0)) : Double.NaN;
                    }
                }
                for (int f = 0; f < h; f++) fc[f][idx] = d.forecasts[f];
                // The drawn model's current value feeds the 'now' summary of latent models.
                now[idx] = d.now;
                // Returns null for models without regimes; otherwise a time-by-regime posterior
                // added to the running sum.
                double[][] rg = HiddenMarkov.smoothedRegimes(md);
                if (rg != null) {
                    // The regime count is taken from the first particle that returns posteriors.
                    if (regimeSum == null) regimeSum = new double[T][rg[0].length];
                    for (int t = 0; t < T; t++)
                        for (int r = 0; r < rg[t].length; r++) regimeSum[t][r] += rg[t][r];
                    regimeCount++;
                }
            }
            } // drawn models

            // exact per-particle moments, mixture-summed after the loop
            boolean exactSsm = ExactSeries.linearGaussian(code) || kalman;
            boolean garch = code == 5;
            // The exact loop covers the Gaussian one-step models and the change-point model; a
            // model can pass through both this and the drawn loop.
            if (gaussianOneStep(code) || code == 6) {
                int stepG = mixStep(n, T);
                int mG = (n + stepG - 1) / stepG;
                if (gaussianOneStep(code)) { gMean = new double[T][mG]; gSd = new double[T][mG]; }
                // Smoothed and filtered moments only for state-space models that have a smoothed
                // fan.
                if (exactSsm && smooth != null) {
                    sMean = new double[T][mG]; sSd = new double[T][mG];
                    ftMean = new double[T][mG]; ftSd = new double[T][mG];
                }
                // Slope fans only for code 2; the smoothed slope has T + h rows so it runs on into
                // the forecast.
                if (exactSsm && smooth != null && code == 2) {
                    slMean = new double[T + h][mG]; slSd = new double[T + h][mG];
                    fslMean = new double[T][mG]; fslSd = new double[T][mG];
                }
                if (exactSsm) {
                    fMean = new double[h][mG]; fSd = new double[h][mG];
                    sfMean = new double[h][mG]; sfSd = new double[h][mG];
                }
                if (garch) {
                    volEx = new double[T][mG]; nowEx = new double[mG];
                    f1Mean = new double[mG]; f1Sd = new double[mG];
                    if (h > 0) vfEx = new double[h][mG];
                }
                if (code == 6) fits = new ExactSeries.ChangeFit[mG];
                // Threshold probabilities are computed only for every fpStride-th kept particle:
                // mG = 2000 gives stride 10 and 200 particles.
                int fpStride = Math.max(1, (mG + FP_MAX_PARTICLES - 1) / FP_MAX_PARTICLES);
                int k = 0;
                for (int idx = 0; k < n; k += stepG, idx++) {
                    Map<String, Double> p = new HashMap<>();
                    for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
                    SeriesModels.Model md = SeriesModels.of(code, c, y, start, p);
                    // Invalid particles still get their column, filled with NaN, so column indices
                    // stay aligned across all the arrays.
                    boolean valid = Double.isFinite(md.logLik());
                    if (gMean != null) {
                        double[][] mv = valid ? md.oneStepMoments() : null;
                        for (int t = 0; t < T; t++) {
                            // A value counts only after the first explained time, inside the
                            // returned arrays and with finite mean and variance.
                            boolean ok = mv != null && t >= start && t < mv[0].length
                                    && Double.isFinite(mv[0][t]) && Double.isFinite(mv[1][t]);
                            gMean[t][idx] = ok ? mv[0][t] : Double.NaN;
                            // Tiny negative variances from rounding are clamped to 0 before the
                            // square root.
                            gSd[t][idx] = ok ? Math.sqrt(Math.max(mv[1][t], 0)) : Double.NaN;
                        }
                    }
                    if (exactSsm) {
                        // Kalman-type models use the model's own filter; the
                        // rest the state-space filter
                        ExactSeries.Ssm s = valid && !kalman
                                ? ExactSeries.ssm(code, c, y, p) : null;
                        // Kalman-type models never build a state-space form, so s and run stay
                        // null for them and their moments come from KalmanTypes.
                        ExactSeries.Run run = s == null ? null : ExactSeries.filter(s);
                        // A failed filter clears s, and every later step that needs it is skipped
                        // for this particle.
                        if (run == null) s = null;
                        if (sMean != null) {
                            // Smoothed signal moments, as rows of means and variances over time.
                            double[][] sv = kalman ? (valid ? KalmanTypes.smoothedSignal(md) : null)
                                    : (s == null ? null : ExactSeries.smoothed(s, run));
                            // future points make the series' smoothed fan the
                            // conditioned one: the smoother re-run with the
                            // conditioned values appended.
                            if (s != null && conditioned && fRgs.isEmpty()
                                    && !fPts.containsKey(0)) {
                                // Points-only conditioning (no ranges, no step 0) re-runs the
                                // smoother on y extended by the furthest step K; for T = 50 and a
                                // point at step 3, ye has 53 slots, ye[52] holds the point and the
                                // others are NaN.
                                int K = fPts.lastKey();
                                double[] ye = Arrays.copyOf(y, T + K);
                                for (int t = T; t < T + K; t++) ye[t] = Double.NaN;
                                Map<String, Double> c2 = new HashMap<>(c);
                                // The model reads the series length from __n, so it is set to the
                                // extended length.
                                c2.put("__n", (double) (T + K));
                                // Future covariate values, stored as xf<j>_<step-1>, are copied
                                // into the in-sample x<j>_<index> slots of the extended series.
                                int nx = (int) Math.round(c.getOrDefault("__nx", 0.0));
                                for (Map.Entry<Integer, Double> e : fPts.entrySet()) {
                                    ye[T + e.getKey() - 1] = e.getValue();
                                    for (int j = 0; j < nx; j++)
                                        c2.put("x" + j + "_" + (T + e.getKey() - 1),
                                                c.getOrDefault("xf" + j + "_" + (e.getKey() - 1),
                                                        Double.NaN));
                                }
                                ExactSeries.Ssm se = ExactSeries.ssm(code, c2, ye, p);
                                ExactSeries.Run re = se == null ? null
                                        : ExactSeries.filter(se);
                                double[][] sve = re == null ? null
                                        : ExactSeries.smoothed(se, re);
                                if (sve != null) {
                                    // Only the first T rows are kept, so the conditioned smoothed
                                    // fan lines up with the observed times.
                                    sv = new double[][]{Arrays.copyOf(sve[0], T),
                                            Arrays.copyOf(sve[1], T)};
                                    smoothedConditioned = true;
                                }
                            }
                            for (int t = 0; t < T; t++) {
                                boolean ok = sv != null && Double.isFinite(sv[0][t])
                                        && Double.isFinite(sv[1][t]);
                                sMean[t][idx] = ok ? sv[0][t] : Double.NaN;
                                sSd[t][idx] = ok ? Math.sqrt(sv[1][t]) : Double.NaN;
                            }
                            // Filtered signal moments: the state estimate from data up to each
                            // time, from the same source as the smoothed ones.
                            double[][] ftv = kalman ? (valid ? KalmanTypes.filteredSignal(md) : null)
                                    : (s == null ? null : ExactSeries.filtered(s, run));
                            for (int t = 0; t < T; t++) {
                                boolean ok = ftv != null && Double.isFinite(ftv[0][t])
                                        && Double.isFinite(ftv[1][t]);
                                ftMean[t][idx] = ok ? ftv[0][t] : Double.NaN;
                                ftSd[t][idx] = ok ? Math.sqrt(ftv[1][t]) : Double.NaN;
                            }
                            if (slMean != null) {
                                // Smoothed slope over T + h rows and filtered slope over T rows,
                                // both from the same filter run.
                                double[][] sl = s == null ? null : ExactSeries.slope(s, run, h), fsl =
                                        s == null ? null : ExactSeries.filteredSlope(s, run);
                                for (int t = 0; t < T + h; t++) {
                                    boolean ok = sl != null && Double.isFinite(sl[0][t])
                                            && Double.isFinite(sl[1][t]);
                                    slMean[t][idx] = ok ? sl[0][t] : Double.NaN;
                                    slSd[t][idx] = ok ? Math.sqrt(sl[1][t]) : Double.NaN;
                                }
                                for (int t = 0; t < T; t++) {
                                    boolean ok = fsl != null && Double.isFinite(fsl[0][t])
                                            && Double.isFinite(fsl[1][t]);
                                    fslMean[t][idx] = ok ? fsl[0][t] : Double.NaN;
                                    fslSd[t][idx] = ok ? Math.sqrt(fsl[1][t]) : Double.NaN;
                                }
                            }
                        }
                        // Unconditioned forecast moments: means in row 0, variances in row 1, one
                        // column per step.
                        double[][] fv = (s == null || h == 0) ? null : ExactSeries.forecast(s, run, h);
                        // Kalman-type models take their forecast from the model's own future,
                        // whose index 0 is skipped so columns 0..h-1 are steps 1..h.
                        if (kalman && valid && h > 0) {
                            // the Kalman-type future's moments at steps 1..h
                            SeriesModels.Future fu = md.future(h);
                            if (fu != null) {
                                fv = new double[2][h];
                                for (int f = 0; f < h; f++) {
                                    fv[0][f] = fu.mean[f + 1];       // value at 1..h
                                    fv[1][f] = fu.cov[f + 1][f + 1];
                                }
                            }
                        }
                        // per-particle threshold probabilities from the
                        // conditional joint forecast: the probability at each
                        // step and that of passing it by that step.
                        if (Double.isFinite(thrV) && valid && h > 0 && fRgs.isEmpty()
                                && idx % fpStride == 0) {
                            // Runs only with a finite threshold, a valid particle, a horizon, no
                            // range conditions, and on the threshold stride.
                            double[][] cj = SeriesLikelihood.conditionalJoint(
                                    md.future(Math.max(h, fPts.isEmpty() ? 1 : fPts.lastKey())),
                                    fPts, h);
                            if (cj != null) {
                                // On the log scale the threshold is logged too; a threshold of 0
                                // or less becomes minus infinity.
                                double c0 = gLog ? (thrV > 0 ? Math.log(thrV) : Double.NEGATIVE_INFINITY) : thrV;
                                double[][] cov = new double[h][h];
                                double[] lo = new double[h], hi = new double[h], step1 = new double[h];
                                for (int i = 0; i < h; i++) {
                                    for (int j = 0; j < h; j++) cov[i][j] = cj[1][i * h + j];
                                    // The box is the side not yet passed: with below set, each
                                    // step must stay at or above c0, so 1 minus its prefix
                                    // probability is the chance of having gone below.
                                    lo[i] = thrBelow ? c0 : Double.NEGATIVE_INFINITY;
                                    hi[i] = thrBelow ? Double.POSITIVE_INFINITY : c0;
                                    double sd = Math.sqrt(Math.max(cov[i][i], 0));
                                    // Marginal probability of lying below c0 at step i; a zero SD
                                    // makes it 1 or 0 by the mean.
                                    double pb = sd > 0 ? GaussianRectangle.phi(
                                            (c0 - cj[0][i]) / sd) : (cj[0][i] < c0 ? 1 : 0);
                                    // Per-step probability of being on the threshold's side,
                                    // independent of earlier steps.
                                    step1[i] = thrBelow ? pb : 1 - pb;
                                }
                                // pr[0][i] is the probability of staying in the box up to step i
                                // and pr[1][i] its integration standard error, from FP_POINTS
                                // points with FP_SHIFTS shifts.
                                double[][] pr = GaussianRectangle.prefixProbabilities(cj[0], cov, lo, hi,
                                        FP_POINTS, FP_SHIFTS, rng);
                                if (pr != null) {
                                    double[] anyBelow = new double[h];
                                    // Probability of having passed the threshold by step i.
                                    for (int i = 0; i < h; i++) anyBelow[i] = 1 - pr[0][i];
                                    fpAny.add(anyBelow);
                                    fpStep.add(step1);
                                    fpSe.add(pr[1]);
                                }
                            }
                        }
                        // Conditioning replaces the forecast moments computed above for this
                        // particle.
                        if (conditioned && valid && h > 0) {
                            if (fRgs.isEmpty()) {
                                // exact conditional moments given the future points
                                double[][] cm = SeriesLikelihood.conditionalMoments(md.future(Math.max(h,
                                        (int) fPts.lastKey())), fPts);
                                // Row 0 of the conditional moments is step 0, so columns 1..h are
                                // copied as steps 1..h.
                                fv = cm == null ? null : new double[][]{
                                        Arrays.copyOfRange(cm[0], 1, h + 1),
                                        Arrays.copyOfRange(cm[1], 1, h + 1)};
                            } else {
                                // range conditions: conditioned forecast draws
                                // at this particle, pooled per step
                                for (int dr = 0; dr < RANGE_DRAWS; dr++) {
                                    // With ranges there is no closed form: each particle adds
                                    // RANGE_DRAWS conditioned paths to the per-step pools, and fv
                                    // = null leaves its exact forecast columns NaN.
                                    double[] fd = SeriesLikelihood.conditionedForecastDraw(md, h, fPts, fRgs,
                                            rng);
                                    for (int f = 0; f < h; f++) if (Double.isFinite(fd[f]))
                                        rangeDraws.get(f).add(fd[f]);
                                }
                                fv = null;
                            }
                        }
                        double[][] sfv = (s == null || h == 0 || sfMean == null)
                                ? null : ExactSeries.forecastSignal(s, run, h);
                        // Signal forecast only exists for generic state-space models; Kalman-type
                        // models leave sfMean null.
                        for (int f = 0; f < h; f++) {
                            boolean ok = fv != null && Double.isFinite(fv[0][f])
                                    && Double.isFinite(fv[1][f]);
                            fMean[f][idx] = ok ? fv[0][f] : Double.NaN;
                            // The variance is not clamped here; any non-finite result leaves the
                            // cell NaN.
                            fSd[f][idx] = ok ? Math.sqrt(fv[1][f]) : Double.NaN;
                            if (sfMean != null) {
                                boolean sok = sfv != null && Double.isFinite(sfv[0][f])
                                        && Double.isFinite(sfv[1][f]);
                                sfMean[f][idx] = sok ? sfv[0][f] : Double.NaN;
                                sfSd[f][idx] = sok ? Math.sqrt(sfv[1][f]) : Double.NaN;
                            }
                        }
                    }
                    if (garch) {
                        // From the GARCH recursion, row 0 holds the volatility path, g[1][0] the
                        // current volatility and g[2][0] the one-step mean.
                        double[][] g = valid ? ExactSeries.garch(c, y, p) : null;
                        for (int t = 0; t < T; t++) volEx[t][idx] = g == null ? Double.NaN : g[0][t];
                        nowEx[idx] = g == null ? Double.NaN : g[1][0];
                        f1Mean[idx] = g == null ? Double.NaN : g[2][0];
                        // The one-step forecast SD is the same conditional volatility as the
                        // current one.
                        f1Sd[idx] = g == null ? Double.NaN : g[1][0];
                        if (vfEx != null) {
                            // deterministic variance forecast: the recursion's
                            // expectation run forward from the last variance
                            double lrsd = p.getOrDefault("lrsd", Double.NaN);
                            // Long-run SD and persistence come from the particle's parameters by
                            // name.
                            double pers = p.getOrDefault("persistence", Double.NaN);
                            // The forward path starts at the current variance, which is stored for
                            // the first step.
                            double v = g == null ? Double.NaN : (g[1][0] * g[1][0]);
                            for (int f = 0; f < h; f++) {
                                vfEx[f][idx] = v;
                                // Each step moves toward lrsd^2: with lrsd = 1, persistence 0.9
                                // and v = 2, the path is 2, 1.9, 1.81.
                                v = lrsd * lrsd * (1 - pers) + pers * v; // E[next var]
                            }
                        }
                    }
                    // Change-point fits are stored per kept particle; invalid ones are null and
                    // skipped by every change summary.
                    if (fits != null)
                        fits[idx] = valid ? ExactSeries.change(c, y, start, p) : null;
                }
                // When the drawn loop also ran, m keeps its drawn column count.
                if (!drawn) m = mG;
            }

            // Evidence of the values before the first explained one: per
            // particle the log-likelihood from the start minus that from the
            // first explained value, averaged over the particles.
            if (start > 0 && n > 0) {
                // All n particles are used here, not a thinned subset.
                double[] sl = new double[n];
                int cnt = 0;
                for (int k = 0; k < n; k++) {
                    Map<String, Double> p = new HashMap<>();
                    for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
                    double v = Double.NaN;
                    try {
                        SeriesModels.Model mdS = SeriesModels.of(code, c, y, start, p);
                        SeriesModels.Model md0 = SeriesModels.of(code, c, y, 0, p);
                        // The log-likelihood from time 0 minus that from start is the
                        // log-probability of the values before start under this particle.
                        v = md0.logLik() - mdS.logLik(); // this particle's pre-evidence
                    } catch (RuntimeException ignore) { v = Double.NaN; }
                    sl[k] = v;
                    if (Double.isFinite(v)) cnt++;
                }
                if (cnt > 0) {
                    // Log of the mean of exp(v) without overflow: v = -10 and -12 give -10 +
                    // log((1 + e^-2) / 2), about -10.57.
                    double mx = Double.NEGATIVE_INFINITY;
                    for (double v : sl) if (Double.isFinite(v)) mx = Math.max(mx, v);
                    double s = 0;
                    for (double v : sl) if (Double.isFinite(v)) s += Math.exp(v - mx);
                    out.put("startLogEvidence", mx + Math.log(s / cnt))
                            .put("startValues", start * TimeSeriesBuilder.width(spec));
                }
            }
        }

        // summarise the fan
        JSONArray obs = new JSONArray(), times = new JSONArray(), sm = new JSONArray(),
                os = new JSONArray(), fq = new JSONArray(), ftq = new JSONArray();
        boolean anyFiltered = false;
        JSONArray tm = spec.optJSONArray("times");
        int inBand = 0, banded = 0;
        for (int t = 0; t < T; t++) {
            obs.put(Double.isFinite(disp[t]) ? disp[t] : JSONObject.NULL);
            // Times use the spec's labels where present, else the 1-based index.
            times.put(tm != null && t < tm.length() ? tm.opt(t) : (Object) (t + 1));
            // The smoothed row comes from the exact mixture, else the change-point fits, else the
            // drawn paths.
            if (smooth != null) sm.put(sMean != null ? mixtureQuantiles(sMean[t], sSd[t], gLog)
                    : (fits != null ? changeSmoothed(fits, t) : quantiles(smooth[t])));
            if (ftMean != null) {
                boolean fin = false;
                // A filtered row with no finite component is reported as null rather than an empty
                // array.
                for (double v : ftMean[t]) fin |= Double.isFinite(v);
                anyFiltered |= fin;
                ftq.put(fin ? mixtureQuantiles(ftMean[t], ftSd[t], gLog) : JSONObject.NULL);
            }
            // The one-step row comes from the AR mixture, the Gaussian one-step mixture, the
            // change-point fits, or the drawn samples, in that order.
            JSONArray q = arMean != null ? mixtureQuantiles(arMean[t], arSd[t], false)
                    : (gMean != null ? mixtureQuantiles(gMean[t], gSd[t], gLog)
                    : (fits != null ? changeOneStep(fits, t) : quantiles(oneStep[t])));
            os.put(q);
            // A value is scored only with a full five-quantile band and at or after max(1, first
            // explained); it is in band between the 5% and 95% quantiles.
            if (Double.isFinite(disp[t]) && q.length() == Q.length
                    // values before the first explained one are not scored
                    && t >= Math.max(1, TimeSeriesBuilder.firstExplained(spec))) {
                banded++;
                if (disp[t] >= q.getDouble(0) && disp[t] <= q.getDouble(Q.length - 1)) inBand++;
            }
        }
        // Number of forecast steps summarised exactly, used for the forecastExact flags.
        int fExact = 0;
        for (int f = 0; f < h; f++) {
            // range-conditioned steps use the pooled draws
            if (!fRgs.isEmpty() && !rangeDraws.get(f).isEmpty()) {
                // Range-conditioned steps take the empirical quantiles of the pooled draws; a step
                // with an empty pool falls back to the sources below.
                double[] v = new double[rangeDraws.get(f).size()];
                for (int i = 0; i < v.length; i++) v[i] = rangeDraws.get(f).get(i);
                fq.put(quantiles(v));
                continue;
            }
            // Forecast sources in order: AR mixture, exact state-space or Kalman mixture,
            // change-point fits, then GARCH only at step 0.
            JSONArray q = arFMean != null ? mixtureQuantiles(arFMean[f], arFSd[f], false)
                    : (fMean != null ? mixtureQuantiles(fMean[f], fSd[f], gLog)
                    : (fits != null ? changeForecast(fits, f)
                    : ((f == 0 && f1Mean != null) ? mixtureQuantiles(f1Mean, f1Sd, gLog) : null)));
            if (q != null) fExact++;
            // Steps without an exact summary use the quantiles of the drawn per-particle
            // forecasts.
            fq.put(q != null ? q : (Object) quantiles(fc[f]));
        }
        // particles reports m, which is the mixture component count whenever the drawn loop did
        // not run.
        out.put("model", model).put("times", times).put("observed", obs)
                .put("quantiles", new JSONArray(Q)).put("oneStep", os).put("forecast", fq)
                .put("particles", m)
                // the one-step band is an exact mixture for AR, the Gaussian
                // one-step models and the change-point fits
                .put("oneStepExact", arMean != null || gMean != null || fits != null)
                // every forecast step from an exact summary
                .put("forecastExact", h > 0 && fExact == h)
                .put("forecastExactSteps", fExact);
        // Threshold probabilities are averaged with equal weight over the particles that got them.
        if (!fpAny.isEmpty()) {
            // np is the number of threshold particles, around FP_MAX_PARTICLES.
            int np = fpAny.size();
            JSONArray anyA = new JSONArray(), stepA = new JSONArray();
            double maxErr = 0;
            for (int f = 0; f < h; f++) {
                double a = 0, st = 0, v = 0;
                for (int k = 0; k < np; k++) {
                    a += fpAny.get(k)[f];
                    st += fpStep.get(k)[f];
                    double e = fpSe.get(k)[f];
                    v += Double.isFinite(e) ? e * e : 0;
                }
                anyA.put(a / np); stepA.put(st / np);
                // Standard error of the average, taking the particles' errors as independent: root
                // of the summed squares over np; the largest over the steps is reported.
                maxErr = Math.max(maxErr, Math.sqrt(v) / np);
            }
            out.put("threshold", new JSONObject().put("value", thrV).put("below", thrBelow)
                    .put("atStep", stepA).put("byStep", anyA)
                    .put("integrationError", maxErr).put("particles", np));
        }
        // Echoes the conditions used, with infinite range bounds written back as null.
        if (conditioned)
            out.put("conditionedOn", new JSONObject()
                    .put("points", new JSONObject(fPts.entrySet().stream()
                            .collect(Collectors.toMap(e -> String.valueOf(e.getKey()), Map.Entry::getValue))))
                    .put("ranges", new JSONObject(fRgs.entrySet().stream()
                            .collect(Collectors.toMap(e -> String.valueOf(e.getKey()),
                                    e -> new JSONArray()
                                            .put(Double.isFinite(e.getValue()[0]) ? e.getValue()[0] : JSONObject.NULL)
                                            .put(Double.isFinite(e.getValue()[1]) ? e.getValue()[1] : JSONObject.NULL))))))
                    // true = the smoothed bands are the smoother re-run with
                    // the conditioned values
                    .put("smoothedConditioned", smoothedConditioned);
        // The exact component count comes from the first exact summary present: AR, Gaussian
        // one-step, change-point or GARCH.
        int mx = arMean != null ? arMean[0].length : (gMean != null ? gMean[0].length : (fits != null ? fits.length : (volEx != null ? volEx[0].length : 0)));
        if (mx > 0) out.put("exactParticles", mx);
        if (gMean != null) out.put("oneStepParticles", gMean[0].length);
        if (smooth != null) out.put("smoothed", sm)
                // true = the exact smoothed distribution; false = one drawn
                // path per particle
                .put("smoothedExact", sMean != null || fits != null);
        // PIT (the probability integral transform): where each observation
        // falls in the model's one-step predictive distribution, ties counted
        // half; uniform on [0,1] when the model describes the data.
        JSONArray pit = new JSONArray();
        // PIT values are reported only if at least one is finite.
        boolean anyPit = false;
        for (int t = 0; t < T; t++) {
            double yt = t < y.length ? y[t] : Double.NaN, u = Double.NaN;
            if (Double.isFinite(yt) && t >= Math.max(1, TimeSeriesBuilder.firstExplained(spec))) {
                double w = gLog ? (yt > 0 ? Math.log(yt) : Double.NaN) : yt;
                if (Double.isFinite(w)) {
                    // Change-point fits without an AR or Gaussian mixture use the segment mixture
                    // CDF.
                    if (arMean == null && gMean == null && fits != null) {
                        // change-point fits: the segment mixture's CDF at the observation
                        u = changePit(fits, t, w);
                    } else if (arMean == null && gMean == null) {
                        // drawn models: the share of one-step draws below the
                        // observation
                        double below = 0, equal = 0;
                        // Mid-rank over the drawn one-step samples: 10 samples with 6 below and 2
                        // equal give (6 + 1) / 10 = 0.7.
                        int c2 = 0;
                        for (double v : oneStep[t]) if (Double.isFinite(v)) {
                            c2++;
                            if (v < w) below += 1; else if (v == w) equal += 1;
                        }
                        u = c2 > 0 ? (below + 0.5 * equal) / c2 : Double.NaN;
                    } else {
                        // exact families: the mixture CDF at the observation
                        double[] mm = arMean != null ? arMean[t] : gMean[t];
                        // Exact families use the equal-weight Gaussian mixture CDF; a zero SD
                        // gives a step with 0.5 at the mean.
                        double[] ss = arMean != null ? arSd[t] : gSd[t];
                        double s = 0; int cnt = 0;
                        for (int k = 0; k < mm.length; k++) {
                            if (!Double.isFinite(mm[k]) || !Double.isFinite(ss[k])) continue;
                            s += ss[k] > 0 ? Probability.normal((w - mm[k]) / ss[k])
                                    : (w < mm[k] ? 0 : (w > mm[k] ? 1 : 0.5));
                            cnt++;
                        }
                        u = cnt > 0 ? s / cnt : Double.NaN;
                    }
                }
            }
            anyPit |= Double.isFinite(u);
            pit.put(Double.isFinite(u) ? u : JSONObject.NULL);
        }
        // pitExact is true when the PIT came from an exact family rather than draws.
        if (anyPit) out.put("pit", pit)
                .put("pitExact", arMean != null || gMean != null || fits != null);
        // The filtered summaries appear only when some row had a finite filtered value.
        if (anyFiltered) out.put("filtered", ftq)
                .put("filteredMean", momentsMean(ftMean, ftSd))
                .put("filteredSd", momentsSd(ftMean, ftSd));
        if (slMean != null) {
            JSONArray sq = new JSONArray(), fsq = new JSONArray();
            boolean anySlope = false;
            // The smoothed slope fan has T + h rows; null rows mark times with no finite value.
            for (int t = 0; t < T + h; t++) {
                boolean fin = false;
                for (double v : slMean[t]) fin |= Double.isFinite(v);
                anySlope |= fin;
                sq.put(fin ? mixtureQuantiles(slMean[t], slSd[t], false) : JSONObject.NULL);
            }
            for (int t = 0; t < T; t++) {
                boolean fin = false;
                for (double v : fslMean[t]) fin |= Double.isFinite(v);
                fsq.put(fin ? mixtureQuantiles(fslMean[t], fslSd[t], false) : JSONObject.NULL);
            }
            // The slope block is added only when some smoothed slope row is finite.
            if (anySlope) out.put("slope", sq)
                    .put("slopeMean", momentsMean(slMean, slSd))
                    .put("slopeSd", momentsSd(slMean, slSd))
                    .put("slopeFiltered", fsq)
                    .put("slopeFilteredMean", momentsMean(fslMean, fslSd))
                    .put("slopeFilteredSd", momentsSd(fslMean, fslSd));
        }
        if (regimeSum != null && regimeCount > 0) {
            JSONArray rp = new JSONArray();
            for (int t = 0; t < T; t++) {
                JSONArray row = new JSONArray();
                // Average regime probability per time over the particles that returned regimes.
                for (double v : regimeSum[t]) row.put(v / regimeCount);
                rp.put(row);
            }
            out.put("regimes", rp).put("regimesExact", true);
        }
        if (volEx != null) {
            JSONArray vq = new JSONArray();
            for (int t = 0; t < T; t++) vq.put(quantiles(volEx[t]));
            out.put("volatility", vq).put("volatilityExact", true);
            // For GARCH the 'now' summary is the exact conditional volatility instead of the drawn
            // value.
            now = nowEx;  // GARCH's now is the model's conditional volatility
        }
        if (lat != null) {
            // Latent paths are drawn, so their fan uses empirical quantiles and is flagged not
            // exact; code 'counts' is labelled rate, other latent models prevalence.
            JSONArray lq = new JSONArray();
            for (int t = 0; t < T; t++) lq.put(quantiles(lat[t]));
            // the stochastic-volatility model's latent is the volatility;
            // prevalence / rate keep their label
            if ("stochasticvolatility".equals(mdl)) out.put("volatility", lq).put("volatilityExact", false);
            else out.put("latent", lq)
                    .put("latentLabel", "counts".equals(mdl) ? "rate" : "prevalence")
                    .put("latentExact", false);
        }

        // Means and SDs of the fans (not reported on a log scale).
        if (!gLog) {
            // The smoothed mean and SD come from the same source as the smoothed fan.
            if (sMean != null) { out.put("smoothedMean", momentsMean(sMean, sSd)).put("smoothedSd", momentsSd(sMean, sSd)); }
            else if (smooth != null && fits != null) { JSONArray[] cm = changeMoments(fits, T, 0); out.put("smoothedMean", cm[0]).put("smoothedSd", cm[1]); }
            else if (smooth != null) { out.put("smoothedMean", momentsMean(smooth, null)).put("smoothedSd", momentsSd(smooth, null)); }
            if (arMean != null) { out.put("oneStepMean", momentsMean(arMean, arSd)).put("oneStepSd", momentsSd(arMean, arSd)); }
            else if (gMean != null) { out.put("oneStepMean", momentsMean(gMean, gSd)).put("oneStepSd", momentsSd(gMean, gSd)); }
            else if (fits != null) { JSONArray[] cm = changeMoments(fits, T, 1); out.put("oneStepMean", cm[0]).put("oneStepSd", cm[1]); }
            else { out.put("oneStepMean", momentsMean(oneStep, null)).put("oneStepSd", momentsSd(oneStep, null)); }
            // Forecast means and SDs follow the same source order as the forecast fan, without the
            // range pools or the GARCH step-0 case.
            if (h > 0) {
                if (arFMean != null) { out.put("forecastMean", momentsMean(arFMean, arFSd)).put("forecastSd", momentsSd(arFMean, arFSd)); }
                else if (fMean != null) { out.put("forecastMean", momentsMean(fMean, fSd)).put("forecastSd", momentsSd(fMean, fSd)); }
                else if (fits != null) { JSONArray[] cm = changeMoments(fits, h, 2); out.put("forecastMean", cm[0]).put("forecastSd", cm[1]); }
                else { out.put("forecastMean", momentsMean(fc, null)).put("forecastSd", momentsSd(fc, null)); }
            }
            // the noiseless-signal forecast, kept apart from the
            // observed-value forecast
            if (sfMean != null && h > 0) {
                // A noiseless-signal forecast, kept apart from the forecast of the observed
                // values, which includes the noise.
                JSONArray sq = new JSONArray();
                boolean anySignal = false;
                for (int f = 0; f < h; f++) {
                    boolean fin = false;
                    for (double v : sfMean[f]) fin |= Double.isFinite(v);
                    anySignal |= fin;
                    sq.put(fin ? mixtureQuantiles(sfMean[f], sfSd[f], false) : JSONObject.NULL);
                }
                if (anySignal) out.put("signalForecast", sq)
                        .put("signalForecastMean", momentsMean(sfMean, sfSd))
                        .put("signalForecastSd", momentsSd(sfMean, sfSd));
            }
            // conditional variance (GARCH): the squared volatility per particle
            if (volEx != null) {
                // Conditional variance per particle is the square of its volatility.
                double[][] var = new double[volEx.length][];
                for (int t = 0; t < volEx.length; t++) {
                    var[t] = new double[volEx[t].length];
                    for (int k = 0; k < var[t].length; k++) var[t][k] = volEx[t][k] * volEx[t][k];
                }
                out.put("varianceMean", momentsMean(var, null)).put("varianceSd", momentsSd(var, null));
                // the deterministic forward variance path, per step, as a
                // quantile fan over the particles
                if (vfEx != null) {
                    // Forward variance paths are deterministic per particle, so their fan is the
                    // empirical spread over particles.
                    JSONArray vq = new JSONArray();
                    boolean anyVf = false;
                    for (int f = 0; f < h; f++) {
                        boolean fin = false;
                        for (double v : vfEx[f]) fin |= Double.isFinite(v);
                        anyVf |= fin;
                        vq.put(fin ? quantiles(vfEx[f]) : JSONObject.NULL);
                    }
                    if (anyVf) out.put("varianceForecast", vq)
                            .put("varianceForecastMean", momentsMean(vfEx, null))
                            .put("varianceForecastSd", momentsSd(vfEx, null))
                            .put("varianceForecastExpected", true);
                }
            }
            // stochastic-volatility model: its latent is the SD; report the underlying log-variance fan too
            if (lat != null && code == 10) {
                // The stochastic-volatility latent is an SD; 2 log sd is its log-variance, NaN for
                // non-positive values.
                double[][] lx = new double[T][];
                for (int t = 0; t < T; t++) {
                    lx[t] = new double[lat[t].length];
                    for (int k = 0; k < lx[t].length; k++) lx[t][k] = lat[t][k] > 0 ? 2 * Math.log(lat[t][k]) : Double.NaN;
                }
                // Log-variance fan from the drawn latent paths.
                JSONArray xq = new JSONArray();
                for (int t = 0; t < T; t++) xq.put(quantiles(lx[t]));
                out.put("logVariance", xq).put("logVarianceMean", momentsMean(lx, null)).put("logVarianceSd", momentsSd(lx, null));
                // and its forecast fan
                if (lfMean != null) {
                    JSONArray fq2 = new JSONArray();
                    boolean anyLf = false;
                    for (int f = 0; f < h; f++) {
                        boolean fin = false;
                        for (double v : lfMean[f]) fin |= Double.isFinite(v);
                        anyLf |= fin;
                        fq2.put(fin ? mixtureQuantiles(lfMean[f], lfSd[f], false) : JSONObject.NULL);
                    }
                    if (anyLf) out.put("logVarianceForecast", fq2)
                            .put("logVarianceForecastMean", momentsMean(lfMean, lfSd))
                            .put("logVarianceForecastSd", momentsSd(lfMean, lfSd));
                }
            }
            // latent path: its posterior mean and SD through time
            if (lat != null) out.put("latentMean", momentsMean(lat, null)).put("latentSd", momentsSd(lat, null));
        }

        // One-line headline findings (the test-page summary), framed against
        // the model. Coverage uses the model-appropriate reference band:
        // count one-step bands cover a little above the nominal 90%
        // (whole-number steps), so a wider band there is expected.
        double cover = banded > 0 ? (double) inBand / banded : Double.NaN;
        // Share of scored values inside the 90% band, or null when none were scored.
        out.put("oneStepCoverage", Double.isFinite(cover) ? cover : JSONObject.NULL);
        JSONArray summary = new JSONArray();
        // Count models and the Poisson change-point model step in whole numbers, so their bands
        // cover more than nominal.
        boolean discrete = code == 8 || code == 9
                || (code == 6 && TimeSeriesBuilder.changePoisson(spec));
        // Discrete models pass at 0.84 or more; others within 0.06 of 0.90, e.g. 45 of 50 (0.90)
        // is a finding and 40 of 50 (0.80) a warning with the fewer note.
        if (Double.isFinite(cover))
            summary.put(new JSONObject().put("level", (discrete ? cover >= 0.84 : Math.abs(cover - 0.90) <= 0.06)
                    ? "finding" : "warning")
                    .put("text", "**" + Math.round(cover * 100) + "% of the values** fell inside their one-step-ahead 90% band ("
                            + (discrete ? "at least 90% when the model describes the series: the counts step in whole numbers, so the band holds a little more"
                                    : "about 90% when the model describes the series")
                            + (cover < 0.84 ? "; fewer: the series moves more than the model allows - a trend, a change or heavier noise?"
                                    : (cover > 0.96 && !discrete ? "; more: the bands are wider than needed" : "")) + ")."));
        if (h > 0) {
            // Quantile indices 0, 2 and 4 are the 5%, 50% and 95% levels of Q.
            JSONArray last = fq.getJSONArray(h - 1);
            if (last.length() == Q.length)
                summary.put(new JSONObject().put("level", "finding")
                        .put("text", "Forecast " + h + " step" + (h > 1 ? "s" : "") + " ahead: **"
                                + fmt(last.getDouble(2)) + "**, 90% between " + fmt(last.getDouble(0))
                                + " and " + fmt(last.getDouble(4)) + "."));
        }
        // the latent or volatility now
        JSONArray nq = quantiles(now);
        // Non-finite 'now' values are filtered, so nq is empty when no particle set one and its
        // summary lines are skipped.
        if (code == 6 && nChanges > 0) {
            // the change-time distribution(s): the quantiles of each change's
            // time
            JSONArray all = new JSONArray();
            // One change-time distribution per change.
            for (int k = 0; k < nChanges; k++) {
                // The quantiles of change k's time summed over the fits.
                JSONArray q = changeTime(fits, k);
                all.put(q);
                if (q.length() == Q.length)
                    summary.put(new JSONObject().put("level", "finding")
                            .put("text", "**" + (nChanges == 1 ? "The change" : ("Change " + (k + 1)))
                                    + " came most likely at " + timeAt(tm, (int) Math.round(q.getDouble(2)))
                                    + "**, 90% between " + timeAt(tm, (int) Math.round(q.getDouble(0)))
                                    + " and " + timeAt(tm, (int) Math.round(q.getDouble(4))) + "."));
            }
            out.put("changeTimes", all).put("changeTimeExact", true);
            if (nChanges == 1) out.put("changeTime", all.getJSONArray(0));
            // is there a change worth having: the Savage-Dickey Bayes
            // factor of the two segments' parameter difference against 0
            String cin = TimeSeriesBuilder.changeIn(spec);
            // Rate models test rate1 against rate2; otherwise mu or sigma pairs by what changed,
            // and null for anything else.
            boolean pois = TimeSeriesBuilder.changePoisson(spec);
            String[] two = pois ? new String[]{"rate1", "rate2"}
                    : ("level".equals(cin) ? new String[]{"mu1", "mu2"}
                    : ("variance".equals(cin) ? new String[]{"sigma1", "sigma2"} : null));
            // Names the changed quantity in the summary sentence.
            String what = pois ? "rate" : ("level".equals(cin) ? "level" : "spread");
            // The Bayes factor needs one change, a known parameter pair and the prior draws.
            if (nChanges == 1 && two != null && prior != null) {
                // posterior and prior draws of the two segments' difference
                double[] a = samples.apply(two[0]), b = samples.apply(two[1]);
                // Prior draws of the same two parameters give the prior density of their
                // difference.
                double[] a0 = prior.apply(two[0]), b0 = prior.apply(two[1]);
                // Posterior pairs and prior pairs must each be of equal length to take differences
                // draw by draw.
                if (a != null && b != null && a0 != null && b0 != null
                        && a.length == b.length && a0.length == b0.length) {
                    // Per-draw differences of the two segments, posterior and prior.
                    double[] d = new double[a.length], d0 = new double[a0.length];
                    for (int i = 0; i < d.length; i++) d[i] = a[i] - b[i];
                    for (int i = 0; i < d0.length; i++) d0[i] = a0[i] - b0[i];
                    JSONObject row = new JSONObject();
                    // savageDickey fills row under 'bf' only when it can form the factor.
                    HypothesisTests.savageDickey(row, "bf", d, d0, 0.0);
                    if (row.has("bf"))
                        out.put("changeBf", row);
                    if (row.has("bf"))
                        summary.put(new JSONObject().put("level", "finding")
                                .put("text", "**" + HypothesisTests.bfPhrase(row, "bf")
                                        + " for a change in the " + what
                                        + " against none** (Savage\u2013Dickey: the prior density of the two"
                                        + " segments' difference at 0 over its posterior density there; it"
                                        + " depends on how wide the priors are)"
                                        + (row.has("bfBound")
                                                ? ". Compare with against the network with no change measures it"
                                                    + " from the two networks' evidence."
                                                : ".")));
                }
            } else if (nChanges >= 1) {
                    // More than one change, or no pair or prior: points to the comparison with the
                    // no-change network instead.
                    summary.put(new JSONObject().put("level", "finding")
                            .put("text", "Is there a change at all? Compare with gives the Bayes factor"
                                    + " against the network with no change (the same priors, one segment)."));
            }
        } else if (nq.length() == Q.length && latent) {
            // the posterior of the latent now
            String what = "counts".equals(mdl) ? "The rate now"
                    : ("proportions".equals(mdl) ? "The prevalence now" : "Volatility (the SD of the next value) now");
            // Latent models report the median and 90% interval of the latent now.
            summary.put(new JSONObject().put("level", "finding")
                    .put("text", what + ": **" + fmt(nq.getDouble(2))
                            + "**, 90% between " + fmt(nq.getDouble(0)) + " and " + fmt(nq.getDouble(4))
                            + ("proportions".equals(mdl) && spec.optJSONObject("test") != null
                            ? " (the infected share, corrected for the test's sensitivity and specificity)." : ".")));
        } else if (nq.length() == Q.length && code == 5) {
            // GARCH: the conditional SD of the next value
            summary.put(new JSONObject().put("level", "finding")
                    .put("text", "Volatility (the SD of the next value) now: **" + fmt(nq.getDouble(2))
                            + "**, 90% between " + fmt(nq.getDouble(0)) + " and " + fmt(nq.getDouble(4)) + "."));
        }
        // classical reference alongside the posterior
        JSONObject cl;
        // A classical fit that throws becomes an error object, so the posterior fan is still
        // returned.
        try { cl = TimeSeriesClassical.fit(spec); }
        catch (RuntimeException e) { cl = new JSONObject().put("error", String.valueOf(e.getMessage())); }
        out.put("classical", cl);
        JSONObject lb = cl.optJSONObject("ljungBox");
        // A Ljung-Box p below 0.05 is a warning of structure left in the one-step errors.
        if (lb != null && lb.has("p")) {
            double p = lb.getDouble("p");
            summary.put(new JSONObject().put("level", p < 0.05 ? "warning" : "finding")
                    .put("text", "Classical check (Ljung-Box, " + lb.getInt("lags")
                            + " lags): " + (p < 0.05
                            ? "the one-step errors are **autocorrelated** (p = " + fmtP(p)
                                    + ") - structure the model has missed (a higher order, a trend, a season?)."
                            : "no sign of autocorrelation left in the one-step errors (p = " + fmtP(p) + ").")));
        }
        JSONArray cf = cl.optJSONArray("forecast");
        // The classical forecast line is added only when it has exactly h steps.
        if (cf != null && h > 0 && cf.length() == h) {
            JSONArray c = cf.getJSONArray(h - 1);
            summary.put(new JSONObject().put("level", "finding")
                    .put("text", "Classical forecast " + h + " step" + (h > 1 ? "s" : "")
                            + " ahead (parameters fixed at their " + ("ar".equalsIgnoreCase(model) ? "least-squares" : "maximum-likelihood") + " estimates): "
                            + fmt(c.getDouble(2)) + ", 90% between " + fmt(c.getDouble(0))
                            + " and " + fmt(c.getDouble(4)) + "."));
        }
        return out.put("summary", summary);
    }

    /** Per-particle fan for the vector autoregression: every component's
     *  one-step bands, fitted values and forecast. Each particle carries all
     *  their parameters. */
    static JSONObject varFan(JSONObject spec, Function<String, double[]> samples) {
        // Output object, also the carrier of the error when parameters are missing.
        JSONObject out = new JSONObject();
        String[] names = TimeSeriesBuilder.varNames(spec);
        // K variables and VAR order P from the spec.
        int K = names.length, P = TimeSeriesBuilder.varOrder(spec);
        // Values are stored time-major: variable i at time t sits at index t*K + i.
        double[] flat = TimeSeriesBuilder.values(spec);
        int T = flat.length / K;
        int h = Math.max(0, spec.optInt("horizon", 5));
        List<TimeSeriesBuilder.Param> ps = TimeSeriesBuilder.params(spec);
        double[][] pv = new double[ps.size()][];
        for (int i = 0; i < ps.size(); i++) {
            pv[i] = samples.apply(ps.get(i).name);
            if (pv[i] == null || pv[i].length == 0) return out.put("error",
                    "No particle values for " + ps.get(i).name + ": calculate this case"
                    + " with the particle engine first.");
        }
        // n from the first parameter; step and m thin the drawn columns as in fan.
        int n = pv[0].length, step = Math.max(1, n / MAX_PARTICLES),
                m = (n + step - 1) / step;
        Map<String, Double> c = TimeSeriesBuilder.seriesConstants(spec);
        int start = TimeSeriesBuilder.firstExplained(spec);
        double[][][] one = new double[K][T][m];
        double[][][] fitted = new double[K][T][m];   // drawn path at the particle value
        double[][][] fc = new double[K][h][m];
        Random rng = new Random(7L);
        // exact one-step mixtures: every stepG-th particle kept
        int stepG = mixStep(n, T * K);
        // stepG counts every series' value in the budget: T*K values per particle.
        int mG = (n + stepG - 1) / stepG;
        double[][][] gMean = new double[K][T][mG];
        double[][][] gSd = new double[K][T][mG];
        double[][][] fit = new double[K][T][mG];  // the fitted values at the particle
        double[][][] vfMean = new double[K][h][mG], vfSd = new double[K][h][mG]; // exact forecast fan
        boolean[][] fitDrawn = new boolean[K][T];
        boolean vfOk = h > 0;
        boolean gLog = c.getOrDefault("__log", 0.0) > 0.5;
        {
            // Exact pass: one-step moments, fitted values at the particle and the forecast fan,
            // per kept particle.
            int k = 0;
            for (int idx = 0; k < n; k += stepG, idx++) {
                Map<String, Double> p = new HashMap<>();
                for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
                // Model code 11 is used for the vector autoregression here.
                SeriesModels.Model md = SeriesModels.of(11, c, flat, start, p);
                boolean valid = Double.isFinite(md.logLik());
                double[][] mv = valid ? md.oneStepMoments() : null;
                for (int i = 0; i < K; i++) for (int t = 0; t < T; t++) {
                    // j indexes the flat, time-major values of variable i.
                    int j = t * K + i;
                    boolean ok = mv != null && t >= start && j < mv[0].length
                            && Double.isFinite(mv[0][j]) && Double.isFinite(mv[1][j]);
                    gMean[i][t][idx] = ok ? mv[0][j] : Double.NaN;
                    gSd[i][t][idx] = ok ? Math.sqrt(Math.max(mv[1][j], 0)) : Double.NaN;
                }
                // Fitted values per time and variable at the particle's parameters.
                double[][] fv = valid ? ExactSeries.varFitted(c, flat, p) : null;
                for (int i = 0; i < K; i++) for (int t = 0; t < T; t++) {
                    double v = fv == null ? Double.NaN : fv[t][i];
                    // On the log scale the fitted values are exponentiated to the value scale.
                    fit[i][t][idx] = gLog ? Math.exp(v) : v;
                    // A valid particle with a non-finite fitted value past the lag order marks
                    // that cell, whose fitted fan then comes from the draws.
                    if (valid && t >= TimeSeriesBuilder.varOrder(spec) && !Double.isFinite(v))
                        fitDrawn[i][t] = true;
                }
                // Exact forecast moments: [0] means and [1] variances, by step then variable.
                double[][][] vf = valid && h > 0 ? ExactSeries.varForecast(c, flat, p, h) : null;
                // One valid particle without an exact forecast switches every forecast fan to the
                // draws.
                if (valid && vf == null) vfOk = false;
                for (int i = 0; i < K; i++) for (int f = 0; f < h; f++) {
                    vfMean[i][f][idx] = vf == null ? Double.NaN : vf[0][f][i];
                    vfSd[i][f][idx] = vf == null ? Double.NaN : Math.sqrt(vf[1][f][i]);
                }
            }
        }
        boolean fittedExact = true;
        // True only when no cell fell back to the drawn fitted values.
        for (boolean[] r : fitDrawn) for (boolean b : r) fittedExact &= !b;
        // single-draw paths (fitted-at-particle + forecast fans), the
        // fallback where the exact values are missing
        {
            // Fallback pass: one drawn path, one-step sample and forecast per particle, thinned
            // with step.
            int k = 0, idx = 0;
            while (k < n) {
                Map<String, Double> p = new HashMap<>();
                for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
                SeriesModels.Model md = SeriesModels.of(11, c, flat, start, p);
                boolean ok = Double.isFinite(md.logLik());
                // h*K forecasts are drawn, flattened step-major like the observations.
                SeriesModels.Draw d = ok ? md.draw(h * K, rng, true) : null;
                double[] o1 = ok ? md.oneStepSample(rng) : null;
                for (int i = 0; i < K; i++) {
                    for (int t = 0; t < T; t++) {
                        // One-step samples before the first explained value stay NaN.
                        one[i][t][idx] = ok && t >= start ? o1[t * K + i] : Double.NaN;
                        fitted[i][t][idx] = ok ? d.path[t * K + i] : Double.NaN;
                    }
                    for (int f = 0; f < h; f++) fc[i][f][idx] = ok ? d.forecasts[f * K + i] : Double.NaN;
                }
                k += step;
                idx++;
            }
        }
        JSONArray tm = spec.optJSONArray("times");
        JSONArray times = new JSONArray();
        for (int t = 0; t < T; t++) times.put(tm != null && t < tm.length() ? tm.opt(t) : (Object) (t + 1));
        JSONArray series = new JSONArray(), summary = new JSONArray();
        for (int i = 0; i < K; i++) {
            JSONArray obs = new JSONArray(), os = new JSONArray(), fitq = new JSONArray(), fq = new JSONArray();
            int inBand = 0, banded = 0;
            for (int t = 0; t < T; t++) {
                double v = flat[t * K + i];
                obs.put(Double.isFinite(v) ? v : JSONObject.NULL);
                // Coverage here needs only a finite value and a full band; there is no separate
                // start check.
                JSONArray q = mixtureQuantiles(gMean[i][t], gSd[i][t], gLog);
                os.put(q);
                // the exact fitted values unless some were missing at this point
                fitq.put(fitDrawn[i][t] ? quantiles(fitted[i][t]) : quantiles(fit[i][t]));
                if (Double.isFinite(v) && q.length() == Q.length) {
                    banded++;
                    if (v >= q.getDouble(0) && v <= q.getDouble(Q.length - 1)) inBand++;
                }
            }
            // Exact forecast mixtures when every valid particle gave one, else the drawn
            // forecasts' quantiles.
            for (int f = 0; f < h; f++)
                fq.put(vfOk ? mixtureQuantiles(vfMean[i][f], vfSd[i][f], gLog) : quantiles(fc[i][f]));
            // Coverage passes as a finding within 0.06 of 0.90.
            double cover = banded > 0 ? (double) inBand / banded : Double.NaN;
            series.put(new JSONObject().put("name", names[i])
                    .put("observed", obs).put("oneStep", os)
                    .put("fitted", fitq)
                    .put("forecast", fq)
                    .put("oneStepCoverage", Double.isFinite(cover) ? cover : JSONObject.NULL));
            if (h > 0) {
                JSONArray last = fq.getJSONArray(h - 1);
                if (last.length() == Q.length)
                    summary.put(new JSONObject().put("level", "finding")
                            .put("text", names[i] + ", " + h + " step" + (h > 1 ? "s" : "")
                                    + " ahead: **" + fmt(last.getDouble(2)) + "**, 90% between "
                                    + fmt(last.getDouble(0)) + " and " + fmt(last.getDouble(4)) + "."));
            }
            if (Double.isFinite(cover))
                summary.put(new JSONObject().put("level",
                        Math.abs(cover - 0.90) <= 0.06 ? "finding" : "warning")
                        .put("text", "**" + Math.round(cover * 100) + "% of the values of "
                                + names[i] + "** fell inside their one-step-ahead 90% band"
                                + " (about 90% when the model describes the series)."));
        }
        // cross-variable effects: the lag-1 coefficient summaries
        JSONArray cross = new JSONArray();
        // Ordered pairs of distinct variables; a1_<i>_<j> is read as the lag-1 effect of variable
        // j on variable i.
        for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
            if (i == j) continue;
            // Pairs without a coefficient array are skipped.
            double[] a = samples.apply("a1_" + (i + 1) + "_" + (j + 1));
            if (a == null) continue;
            JSONArray q = quantiles(a);
            double pos = 0;
            for (double v : a) if (v > 0) pos++;
            // Share of draws with a positive effect.
            pos /= a.length;
            cross.put(new JSONObject().put("from", names[j]).put("to", names[i])
                    .put("quantiles", q).put("pPositive", pos));
            // A finding is added only when the 90% interval excludes 0.
            if (q.length() == Q.length && (q.getDouble(0) > 0 || q.getDouble(4) < 0))
                summary.put(new JSONObject().put("level", "finding")
                        .put("text", "**" + names[j] + " helps predict " + names[i] + "**: a rise"
                                + " in " + names[j] + " is followed by "
                                + (q.getDouble(2) > 0 ? "a rise" : "a fall") + " in " + names[i]
                                + " the next step (effect " + fmt(q.getDouble(2))
                                + ", 90% between " + fmt(q.getDouble(0)) + " and "
                                + fmt(q.getDouble(4)) + (P > 1 ? "; one step back" : "") + ")."));
        }
        // Each unordered pair once, for the shock correlation rho<i>_<j>.
        for (int i = 0; i < K; i++) for (int j = i + 1; j < K; j++) {
            double[] r = samples.apply("rho" + (i + 1) + "_" + (j + 1));
            if (r == null) continue;
            JSONArray q = quantiles(r);
            if (q.length() == Q.length)
                summary.put(new JSONObject().put("level", "finding")
                        .put("text", "Shocks to " + names[i] + " and " + names[j]
                                + " are correlated **" + fmt(q.getDouble(2)) + "** (90% between "
                                + fmt(q.getDouble(0)) + " and " + fmt(q.getDouble(4)) + ")."));
        }
        // The top-level observed, one-step and forecast fields repeat variable 0 so a
        // single-series view can read them.
        out.put("model", "var").put("variables", new JSONArray(names))
                .put("times", times).put("quantiles", new JSONArray(Q))
                .put("series", series).put("cross", cross)
                // exact per-particle mixtures; forecastExact when every
                // particle gave an exact forecast
                .put("particles", m).put("oneStepExact", true).put("oneStepParticles", mG)
                .put("exactParticles", mG)
                .put("forecastExact", vfOk)
                .put("forecastExactSteps", vfOk ? h : 0)
                .put("fittedExact", fittedExact)   // true = no fitted value fell back to the draws
                // the single-series view shows variable 0
                .put("observed", series.getJSONObject(0).get("observed"))
                .put("oneStep", series.getJSONObject(0).get("oneStep"))
                .put("forecast", series.getJSONObject(0).get("forecast"));
        // the classical fit; its Granger tests go into the summary
        JSONObject cl;
        // Classical fit failures become an error object, as in fan.
        try { cl = TimeSeriesClassical.fit(spec); }
        catch (RuntimeException e) { cl = new JSONObject().put("error", String.valueOf(e.getMessage())); }
        out.put("classical", cl);
        // Each classical Granger result adds a finding, with 0.05 as the cut for 'adds to'.
        JSONArray gr = cl.optJSONArray("granger");
        if (gr != null) for (int g = 0; g < gr.length(); g++) {
            JSONObject o = gr.getJSONObject(g);
            double p = o.getDouble("p");
            summary.put(new JSONObject().put("level", "finding")
                    .put("text", "Classical Granger test, " + o.getString("from")
                            + " → " + o.getString("to") + ": "
                            + (p < 0.05 ? "its lags **add to** the prediction (F = "
                                    + fmt(o.getDouble("F")) + ", p = " + fmtP(p) + ")."
                                    : "no evidence its lags add to the prediction (p = " + fmtP(p) + ").")));
        }
        return out.put("summary", summary);
    }

    /** Exact per-particle fan for the common-trend model: every series' one-step
     *  bands, its forecast, its smoothed values, and the shared trend. */
    static JSONObject commonTrendFan(JSONObject spec, Function<String, double[]> samples) {
        JSONObject out = new JSONObject();
        String[] names = TimeSeriesBuilder.varNames(spec);
        // Model code from the spec, passed to the series model.
        int K = names.length, code = TimeSeriesBuilder.code(spec);
        double[] flat = TimeSeriesBuilder.values(spec);
        // Values are time-major, as in varFan.
        int T = flat.length / K;
        int h = Math.max(0, spec.optInt("horizon", 5));
        List<TimeSeriesBuilder.Param> ps = TimeSeriesBuilder.params(spec);
        double[][] pv = new double[ps.size()][];
        for (int i = 0; i < ps.size(); i++) {
            pv[i] = samples.apply(ps.get(i).name);
            if (pv[i] == null || pv[i].length == 0) return out.put("error",
                    "No particle values for " + ps.get(i).name + ": calculate this case"
                            + " with the particle engine first.");
        }
        int n = pv[0].length;
        Map<String, Double> c = TimeSeriesBuilder.seriesConstants(spec);
        int start = TimeSeriesBuilder.firstExplained(spec);
        // The mixture budget counts all T*K values per particle.
        int stepG = mixStep(n, T * K);
        int mG = (n + stepG - 1) / stepG;
        double[][][] gMean = new double[K][T][mG], gSd = new double[K][T][mG];
        double[][][] sMean = new double[K][T][mG], sSd = new double[K][T][mG];
        double[][][] fMean = new double[K][h][mG], fSd = new double[K][h][mG];
        // Per-particle moments of the shared trend over time.
        double[][] trM = new double[T][mG], trS = new double[T][mG]; // the shared trend (row 0)
        int k = 0;
        for (int idx = 0; k < n; k += stepG, idx++) {
            Map<String, Double> p = new HashMap<>();
            for (int i = 0; i < ps.size(); i++) p.put(ps.get(i).name, pv[i][k]);
            SeriesModels.Model md = SeriesModels.of(code, c, flat, start, p);
            boolean valid = Double.isFinite(md.logLik());
            double[][] mv = valid ? md.oneStepMoments() : null;
            // sa[0] and sa[1] hold each series' smoothed means and variances; sa[2][0] and
            // sa[3][0] those of the shared trend.
            double[][][] sa = valid ? KalmanTypes.smoothedAll(md) : null;
            // The future spans h*K values, step-major.
            SeriesModels.Future fu = valid && h > 0 ? md.future(h * K) : null;
            for (int i = 0; i < K; i++) {
                for (int t = 0; t < T; t++) {
                    int j = t * K + i;
                    // One-step values count from the first explained time with finite moments.
                    boolean ok = mv != null && t >= start && Double.isFinite(mv[0][j]) && Double.isFinite(mv[1][j]);
                    gMean[i][t][idx] = ok ? mv[0][j] : Double.NaN;
                    gSd[i][t][idx] = ok ? Math.sqrt(Math.max(mv[1][j], 0)) : Double.NaN;
                    sMean[i][t][idx] = sa == null ? Double.NaN : sa[0][i][t];
                    sSd[i][t][idx] = sa == null ? Double.NaN : Math.sqrt(sa[1][i][t]);
                }
                for (int f = 0; f < h; f++) {
                    // The future's index 0 is skipped: with K = 2, step 0 of series 1 reads index
                    // 2.
                    int x = f * K + i + 1;
                    fMean[i][f][idx] = fu == null ? Double.NaN : fu.mean[x];
                    fSd[i][f][idx] = fu == null ? Double.NaN : Math.sqrt(Math.max(fu.cov[x][x], 0));
                }
            }
            // Row 0 of the trend moments is the shared trend.
            for (int t = 0; t < T; t++) { // the shared trend
                trM[t][idx] = sa == null ? Double.NaN : sa[2][0][t];
                trS[t][idx] = sa == null ? Double.NaN : Math.sqrt(sa[3][0][t]);
            }
        }
        JSONArray tm = spec.optJSONArray("times");
        JSONArray times = new JSONArray(), series = new JSONArray(), summary = new JSONArray(),
                trend = new JSONArray();
        for (int t = 0; t < T; t++) times.put(tm != null && t < tm.length() ? tm.opt(t) : (Object) (t + 1));
        for (int i = 0; i < K; i++) {
            JSONArray obs = new JSONArray(), os = new JSONArray(), fitq = new JSONArray(),
                    fq = new JSONArray();
            int inBand = 0, banded = 0;
            for (int t = 0; t < T; t++) {
                double v = flat[t * K + i];
                obs.put(Double.isFinite(v) ? v : JSONObject.NULL);
                // Exact one-step mixture per series; log scale is not applied here.
                JSONArray q = mixtureQuantiles(gMean[i][t], gSd[i][t], false);
                os.put(q);
                // The fitted column is the smoothed series mixture.
                fitq.put(mixtureQuantiles(sMean[i][t], sSd[i][t], false));
                if (Double.isFinite(v) && q.length() == Q.length) {
                    banded++;
                    if (v >= q.getDouble(0) && v <= q.getDouble(Q.length - 1)) inBand++;
                }
            }
            for (int f = 0; f < h; f++) fq.put(mixtureQuantiles(fMean[i][f], fSd[i][f], false));
            double cover = banded > 0 ? (double) inBand / banded : Double.NaN;
            series.put(new JSONObject().put("name", names[i])
                    .put("observed", obs).put("oneStep", os)
                    .put("fitted", fitq).put("forecast", fq)
                    .put("oneStepCoverage", Double.isFinite(cover) ? cover : JSONObject.NULL));
            if (h > 0) {
                JSONArray last = fq.getJSONArray(h - 1);
                if (last.length() == Q.length)
                    summary.put(new JSONObject().put("level", "finding")
                            .put("text", names[i] + ", " + h + " step" + (h > 1 ? "s" : "")
                                    + " ahead: **" + fmt(last.getDouble(2)) + "**, 90% between "
                                    + fmt(last.getDouble(0)) + " and " + fmt(last.getDouble(4)) + "."));
            }
            if (Double.isFinite(cover))
                summary.put(new JSONObject().put("level",
                        Math.abs(cover - 0.90) <= 0.06 ? "finding" : "warning")
                        .put("text", "**" + Math.round(cover * 100) + "% of the values of "
                                + names[i] + "** fell inside their one-step-ahead 90% band"
                                + " (about 90% when the model describes the series)."));
        }
        for (int t = 0; t < T; t++) trend.put(mixtureQuantiles(trM[t], trS[t], false));
        // the loadings on the common trend
        int r = Math.max(1, Math.min(2, spec.optInt("trends", 1)));
        // The number of trends is clamped to 1 or 2; loadings on trend 1 are reported for series
        // from index r on, with names[0]'s fixed at 1.
        for (int i = r; i < K; i++) {
            // Series without a loading array are skipped.
            double[] l = samples.apply("l" + (i + 1) + "_1");
            if (l == null) continue;
            JSONArray q = quantiles(l);
            if (q.length() == Q.length)
                summary.put(new JSONObject().put("level", "finding")
                        .put("text", names[i] + " follows the common trend with a loading of **"
                                + fmt(q.getDouble(2)) + "** (90% between " + fmt(q.getDouble(0))
                                + " and " + fmt(q.getDouble(4)) + "; " + names[0] + "'s is 1)."));
        }
        // All fans here are exact, so the exact flags are set without checks.
        out.put("model", "commontrend").put("variables", new JSONArray(names))
                .put("times", times).put("quantiles", new JSONArray(Q))
                .put("series", series).put("trend", trend)
                .put("particles", mG).put("oneStepExact", true).put("oneStepParticles", mG)
                .put("exactParticles", mG).put("forecastExact", true).put("forecastExactSteps", h)
                .put("fittedExact", true)
                .put("observed", series.getJSONObject(0).get("observed"))
                .put("oneStep", series.getJSONObject(0).get("oneStep"))
                .put("forecast", series.getJSONObject(0).get("forecast"));
        return out.put("summary", summary);
    }

    /** The label of time index t, or "time t+1" without one. */
    private static String timeAt(JSONArray tm, int t) {
        // Indices outside the labels fall back to 'time t+1'.
        return tm != null && t >= 0 && t < tm.length() ? String.valueOf(tm.opt(t)) : ("time " + (t + 1));
    }

    /** The series' y values, NaN where not a number. */
    static double[] valuesOf(JSONObject spec) {
        // No series gives an empty array, so T = 0 downstream.
        JSONArray s = spec.optJSONArray("series");
        if (s == null) return new double[0];
        double[] y = new double[s.length()];
        for (int i = 0; i < y.length; i++) {
            Object o = s.getJSONObject(i).opt("y");
            // Null, strings and other non-numbers become NaN.
            y[i] = o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
        }
        return y;
    }

    /** Models whose one-step predictive is Gaussian per particle: the
     *  mixture summary applies. */
    static boolean gaussianOneStep(int code) {
        // These codes give a Gaussian one-step predictive per particle, so the one-step band is a
        // Gaussian mixture over particles.
        return code == 1 || code == 2 || code == 7 || code == 3 || code == 4
                || code == 5 // GARCH
                // the single-series Kalman-type models
                || (KalmanTypes.singleSeries(code));
    }

    /**
     * Quantiles of an equally weighted mixture of Gaussian components,
     * found by a bracketed Newton/bisection search on the mixture CDF.
     */
    static JSONArray mixtureQuantiles(double[] mean, double[] sd, boolean log) {
        // Equal weights: each valid component counts once.
        return mixtureQuantiles(mean, sd, null, log);
    }

    /** Weighted mixture of Gaussians. null weights = uniform. */
    static JSONArray mixtureQuantiles(double[] mean, double[] sd, double[] weight, boolean log) {
        // Components with a non-finite mean or SD, a negative SD or a non-positive weight are left
        // out.
        int K = 0;
        for (int k = 0; k < mean.length; k++)
            if (!Double.isFinite(mean[k]) || !Double.isFinite(sd[k]) || sd[k] < 0
                    || (weight != null && !(weight[k] > 0))) continue; else K++;
        JSONArray out = new JSONArray();
        // No valid component gives an empty array, which callers treat as a band that is not
        // scored.
        if (K == 0) return out;
        double[] mu = new double[K], s = new double[K], wt = new double[K];
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, m1 = 0, m2 = 0, W = 0;
        int j = 0;
        for (int k = 0; k < mean.length; k++) {
            if (!Double.isFinite(mean[k]) || !Double.isFinite(sd[k]) || sd[k] < 0
                    || (weight != null && !(weight[k] > 0))) continue;
            mu[j] = mean[k]; s[j] = sd[k];
            wt[j] = weight == null ? 1 : weight[k];
            // The search bracket reaches 10 SDs beyond each component, so every quantile lies
            // inside it.
            lo = Math.min(lo, mu[j] - 10 * s[j]);
            hi = Math.max(hi, mu[j] + 10 * s[j]);
            m1 += wt[j] * mu[j];
            // Weighted second moment; with the mean it gives the mixture spread used for the start
            // point and tolerance.
            m2 += wt[j] * (mu[j] * mu[j] + s[j] * s[j]);
            W += wt[j];
            j++;
        }
        m1 /= W;
        // Mixture SD: root of E[mu^2 + s^2] minus the squared mean.
        double spread = Math.sqrt(Math.max(m2 / W - m1 * m1, 0));
        // Tolerance relative to the spread or the mean's size, with a floor to avoid a zero width.
        double tol = 1e-12 * Math.max(spread, Math.max(Math.abs(m1), 1e-300));
        for (double q : Q) {
            // bracketed hybrid: the bracket shrinks every pass; the Newton
            // step is taken whenever it stays inside the bracket, else bisection.
            double a = lo, b = hi, x = spread > 0 ? (m1 + spread * Probability.normalInverse(q)) : m1;
            // Starts at the normal approximation, moved to the bracket midpoint when it falls
            // outside; for N(0,1) and N(4,1) the median starts at 2, where F = 0.5 and the loop
            // stops at once.
            if (!(x > a) || !(x < b)) x = 0.5 * (a + b);
            // At most 200 passes; the loop ends once the bracket is narrower than the tolerance.
            for (int it = 0; it < 200 && (b - a) > tol; it++) {
                double F = 0, f = 0;
                for (int k = 0; k < K; k++) {
                    // Each component adds its normal CDF and density; the constant is sqrt(2*pi).
                    // A zero-SD component is a point mass adding its weight at and above its mean.
                    if (s[k] > 0) {
                        double z = (x - mu[k]) / s[k];
                        F += wt[k] * Probability.normal(z);
                        f += wt[k] * Math.exp(-0.5 * z * z) / (s[k] * 2.5066282746310002);
                    } else if (x >= mu[k]) F += wt[k];
                }
                F /= W;
                f /= W;
                // Stops when the CDF matches q to within 1e-14.
                if (Math.abs(F - q) < 1e-14) break;
                // The bracket keeps the quantile between a and b.
                if (F < q) a = x; else b = x;
                double nx = f > 0 ? x - (F - q) / f : Double.NaN;
                // The Newton step is kept only inside the bracket; a zero density or a step
                // outside bisects instead.
                x = (nx > a && nx < b) ? nx : 0.5 * (a + b);
            }
            // Exponentiation keeps quantile order, so log-scale quantiles map to value quantiles.
            out.put(log ? Math.exp(x) : x);
        }
        return out;
    }

    /** Quantiles of a mixture of shifted Poisson kernels (rate, weight,
     *  shift): the kernels' CDFs blended, each Poisson CDF
     *  P(X<=j) = Q(j+1, rate) with Q the regularized upper incomplete gamma;
     *  the smallest value whose blended CDF reaches q, by expansion + bisection. */
    static JSONArray poissonMixtureQuantiles(double[] rate, double[] weight, double[] shift,
            boolean log) {
        // Valid kernels as (rate, weight, shift); W, top and the shift range bound the search.
        List<double[]> cs = new ArrayList<>();
        double W = 0, top = 0, lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        boolean shifted = false;
        // Kernels with a negative or non-finite rate, a non-positive weight or a non-finite shift
        // are left out.
        for (int k = 0; k < rate.length; k++) if (rate[k] >= 0 && Double.isFinite(rate[k])
                && weight[k] > 0 && Double.isFinite(shift[k])) {
            cs.add(new double[]{rate[k], weight[k], shift[k]});
            W += weight[k]; top = Math.max(top, rate[k]);
            lo = Math.min(lo, shift[k]); hi = Math.max(hi, shift[k]);
            // Any non-zero shift switches to the continuous bisection.
            shifted |= shift[k] != 0;
        }
        JSONArray out = new JSONArray();
        if (cs.isEmpty()) return out;
        double total = W;
        DoubleUnaryOperator cdf = x -> {
            double F = 0;
            for (double[] c : cs) {
                // The floor plus 1e-9 counts x as an integer when rounding puts it just below.
                double j = Math.floor(x - c[2] + 1e-9);
                if (j < 0) continue;
                // P(X <= j) is the regularised upper incomplete gamma Q(j+1, rate); a zero rate
                // puts all mass at 0.
                F += c[1] * (c[0] == 0 ? 1 : ClassicalTests.gammaQ(j + 1, c[0]));
            }
            return F / total;
        };
        // Upper start for the search: top rate + 20 sqrt(top) + 20, e.g. 89 for a top rate of 9.
        double span = top + 20 * Math.sqrt(top) + 20;
        for (double q : Q) {
            double x;
            if (!shifted) {
                long a = -1, b = (long) Math.ceil(span);
                while (cdf.applyAsDouble(b) < q) b *= 2;
                // Integer search: a = -1 has CDF 0 below q, b is doubled until it reaches q, then
                // halved to the smallest integer whose CDF reaches q.
                while (b - a > 1) { long mid = (a + b) / 2; if (cdf.applyAsDouble(mid) >= q) b = mid; else a = mid; }
                x = b;
            } else {
                // shifted kernels: bisect between just below the lowest shift
                // and the highest shift plus the span
                double a = lo - 1, b = hi + span;
                // Bisection from just below the lowest shift to the highest shift plus the span,
                // to relative precision 1e-9.
                for (int it = 0; it < 200 && (b - a) > 1e-9 * Math.max(1, Math.abs(b)); it++) {
                    double mid = 0.5 * (a + b);
                    if (cdf.applyAsDouble(mid) >= q) b = mid; else a = mid;
                }
                x = b;
            }
            out.put(log ? Math.exp(x) : x);
        }
        return out;
    }

    /** Quantiles of a weighted set of atoms. */
    static JSONArray atomQuantiles(double[] value, double[] weight, boolean log) {
        // Only finite values with positive weight are atoms.
        int n = 0;
        for (int i = 0; i < value.length; i++)
            if (Double.isFinite(value[i]) && weight[i] > 0) n++;
        JSONArray out = new JSONArray();
        if (n == 0) return out;
        Integer[] ix = new Integer[n];
        double W = 0;
        int j = 0;
        for (int i = 0; i < value.length; i++)
            if (Double.isFinite(value[i]) && weight[i] > 0) { ix[j++] = i; W += weight[i]; }
        // Indices sorted by value so weights accumulate in value order.
        Arrays.sort(ix, (a, b) -> Double.compare(value[a], value[b]));
        for (double q : Q) {
            // The target is shaved by 1e-12 so rounding in acc still hits an exact boundary;
            // values 1, 2, 3 with weights 1, 1, 2 give 2 at q = 0.5 and 3 at q = 0.95.
            double target = q * W * (1 - 1e-12), acc = 0, x = value[ix[n - 1]];
            for (int i = 0; i < n; i++) {
                acc += weight[ix[i]];
                if (acc >= target) { x = value[ix[i]]; break; }
            }
            out.put(log ? Math.exp(x) : x);
        }
        return out;
    }

    /** Change-point smoothed level at t: the segment means (plus the
     *  regression part) weighted by their posterior probability. */
    static JSONArray changeSmoothed(ExactSeries.ChangeFit[] fits, int t) {
        // Atoms of (value, weight) collected over every fit.
        List<double[]> a = new ArrayList<>();
        boolean log = false;
        for (ExactSeries.ChangeFit f : fits) {
            if (f == null) continue;
            log = f.log;
            // Times before a fit's start give negative i, where all weight goes to segment 0.
            int i = t - f.start;
            for (int k = 0; k <= f.K; k++) {
                double w = i < 0 ? (k == 0 ? 1 : 0) : f.segment[i][k];
                // Each atom is a segment mean plus the regression part at t; negligible weights
                // are dropped.
                if (w > 1e-15) a.add(new double[]{f.segMean(k) + f.reg[t], w});
            }
        }
        double[] v = new double[a.size()], w = new double[a.size()];
        for (int j = 0; j < v.length; j++) { v[j] = a.get(j)[0]; w[j] = a.get(j)[1]; }
        return atomQuantiles(v, w, log);
    }

    /** Change-point one-step predictive: the weighted mixture over the
     *  segments of every fit. */
    static JSONArray changeOneStep(ExactSeries.ChangeFit[] fits, int t) {
        List<double[]> a = new ArrayList<>();
        boolean log = false, pois = false;
        for (ExactSeries.ChangeFit f : fits) {
            // Times before a fit's start have no one-step predictive and are skipped.
            if (f == null || t < f.start) continue;
            log = f.log;
            pois = f.poisson;
            int i = t - f.start;
            for (int k = 0; k <= f.K; k++) {
                // Segment weights of the one-step predictive at t; components carry mean, SD,
                // weight and regression shift.
                double w = f.oneStep[i][k];
                if (w > 1e-15) a.add(new double[]{f.segMean(k), f.sd[k], w, f.reg[t]});
            }
        }
        return segmentMixture(a, log, pois);
    }

    /** Change-point forecasts: every fit's last segment, equally weighted. */
    static JSONArray changeForecast(ExactSeries.ChangeFit[] fits, int f) {
        List<double[]> a = new ArrayList<>();
        boolean log = false, pois = false;
        for (ExactSeries.ChangeFit c : fits) {
            if (c == null) continue;
            log = c.log;
            pois = c.poisson;
            // Only the last segment forecasts, with weight 1 per fit and shift future(f).
            a.add(new double[]{c.segMean(c.K), c.sd[c.K], 1.0, c.future(f)});
        }
        return segmentMixture(a, log, pois);
    }

    /** Components (mean, sd, weight, shift): value mixture, or the
     *  change-point rate model's Poisson kernels about the shift. */
    private static JSONArray segmentMixture(List<double[]> a, boolean log, boolean pois) {
        int n = a.size();
        double[] m = new double[n], s = new double[n], w = new double[n], sh = new double[n];
        for (int j = 0; j < n; j++) {
            double[] r = a.get(j);
            // Gaussian components add the shift into the mean; Poisson kernels keep the rate and
            // shift separately.
            m[j] = pois ? r[0] : (r[0] + r[3]);
            s[j] = r[1];
            w[j] = r[2];
            sh[j] = r[3];
        }
        // The rate model uses the Poisson kernels, everything else the weighted Gaussian mixture.
        return pois ? poissonMixtureQuantiles(m, w, sh, log)
                : mixtureQuantiles(m, s, w, log);
    }

    /** Posterior pmf of change k's time, summed over the fits: the
     *  weighted atom set (time, probability). */
    static JSONArray changeTime(ExactSeries.ChangeFit[] fits, int k) {
        // No fits gives an empty array, so the summary skips the change line.
        if (fits == null) return new JSONArray();
        int T = 0;
        // Atoms run over every time any fit covers.
        for (ExactSeries.ChangeFit f : fits) if (f != null) T = Math.max(T, f.start + f.N);
        double[] v = new double[T], w = new double[T];
        for (int t = 0; t < T; t++) v[t] = t;
        for (ExactSeries.ChangeFit f : fits) {
            if (f == null || k >= f.K) continue;
            // Probabilities are summed without normalising; atomQuantiles divides by their total.
            for (int i = 0; i < f.N; i++) w[f.start + i] += f.timePmf[k][i];
        }
        // Atom values are integer times, so the quantiles are times too.
        return atomQuantiles(v, w, false);
    }

    /** Change-point one-step mid-CDF at w: the segment mixture of every fit,
     *  ties counted half. */
    private static double changePit(ExactSeries.ChangeFit[] fits, int t, double w) {
        double s = 0, W = 0;
        for (ExactSeries.ChangeFit f : fits) {
            if (f == null || t < f.start) continue;
            int i = t - f.start;
            for (int k = 0; k <= f.K; k++) {
                double wt = f.oneStep[i][k], m = f.segMean(k), F;
                if (!(wt > 1e-15)) continue;
                if (f.poisson) {
                    // Poisson: x is the observation less the regression part, j its integer floor.
                    double x = w - f.reg[t], j = Math.floor(x + 1e-9);
                    // P(X <= j) for the segment rate, 0 below 0 and 1 for a zero rate.
                    double le = j < 0 ? 0 : (m == 0 ? 1 : ClassicalTests.gammaQ(j + 1, m));
                    // P(X <= j - 1), the CDF just below j.
                    double lt = j < 1 ? 0 : (m == 0 ? 1 : ClassicalTests.gammaQ(j, m));
                    // At an integer x ties count half: rate 2 and x = 1 give (0.406 + 0.135) / 2,
                    // about 0.271.
                    F = Math.abs(x - j) < 1e-9 ? 0.5 * (le + lt) : le;
                } else {
                    double mu = m + f.reg[t], sd = f.sd[k];
                    // Gaussian segments: the normal CDF about mean plus regression, with a 0.5
                    // step for a zero SD.
                    F = sd > 0 ? Probability.normal((w - mu) / sd) : (w < mu ? 0 : (w > mu ? 1 : 0.5));
                }
                s += wt * F;
                W += wt;
            }
        }
        // Weighted over all segments of all fits; NaN when none applies.
        return W > 0 ? s / W : Double.NaN;
    }

    /** Change-point means and SDs per row from the fits (which: 0 smoothed,
     *  1 one-step, 2 forecast), weighted as in their fans. */
    private static JSONArray[] changeMoments(ExactSeries.ChangeFit[] fits, int rows, int which) {
        JSONArray mean = new JSONArray(), sdOut = new JSONArray();
        for (int t = 0; t < rows; t++) {
            double W = 0, s = 0, s2 = 0;
            for (ExactSeries.ChangeFit f : fits) {
                // One-step rows skip fits that start after t.
                if (f == null || (which == 1 && t < f.start)) continue;
                int i = t - f.start;
                for (int k = 0; k <= f.K; k++) {
                    if (which == 2 && k != f.K) continue;
                    // Weights match the fans: 1 for forecasts, one-step weights, or segment
                    // posteriors with all weight on segment 0 before the start.
                    double w = which == 2 ? 1 : (which == 1 ? f.oneStep[i][k]
                            : (i < 0 ? (k == 0 ? 1 : 0) : f.segment[i][k]));
                    // The segment mean plus the future shift for forecasts, else the regression
                    // part at t.
                    double mu = f.segMean(k) + (which == 2 ? f.future(t) : f.reg[t]);
                    if (!(w > 1e-15) || !Double.isFinite(mu)) continue;
                    // Within-segment variance: none for the smoothed level, the rate for Poisson,
                    // else the squared SD.
                    double v = which == 0 ? 0 : (f.poisson ? f.segMean(k) : f.sd[k] * f.sd[k]);
                    W += w; s += w * mu; s2 += w * (mu * mu + v);
                }
            }
            mean.put(W > 0 ? s / W : JSONObject.NULL);
            // Law of total variance: weighted E[mu^2 + v] minus the squared weighted mean, clamped
            // at 0.
            sdOut.put(W > 0 ? Math.sqrt(Math.max(s2 / W - (s / W) * (s / W), 0)) : JSONObject.NULL);
        }
        return new JSONArray[]{mean, sdOut};
    }

    /** Across-particle mean per row (null where a row has no finite value). */
    static JSONArray momentsMean(double[][] a, double[][] sd) {
        JSONArray out = new JSONArray();
        for (int t = 0; t < a.length; t++) {
            double s = 0;
            int n = 0;
            // Equal-weight mean of the finite values in the row.
            for (int k = 0; k < a[t].length; k++)
                if (Double.isFinite(a[t][k])) { s += a[t][k]; n++; }
            out.put(n == 0 ? JSONObject.NULL : s / n);
        }
        return out;
    }

    /** Mixture SD per row: the spread of the means plus the mean component
     *  variance. */
    static JSONArray momentsSd(double[][] a, double[][] sd) {
        JSONArray out = new JSONArray();
        for (int t = 0; t < a.length; t++) {
            double s = 0, s2 = 0;
            int n = 0;
            for (int k = 0; k < a[t].length; k++)
                if (Double.isFinite(a[t][k])) {
                    // Component variance is added when an SD array is given; a non-finite SD adds
                    // nothing.
                    double v = sd == null ? 0 : (Double.isFinite(sd[t][k]) ? sd[t][k] * sd[t][k] : 0);
                    s += a[t][k]; s2 += a[t][k] * a[t][k] + v; n++;
                }
            // Means 1 and 3 with SD 1: (2 + 10) / 2 = 6, minus 4, gives SD sqrt(2).
            out.put(n == 0 ? JSONObject.NULL
                    : Math.sqrt(Math.max(s2 / n - (s / n) * (s / n), 0)));
        }
        return out;
    }

    /**
     * Empirical quantiles of the finite values, interpolated linearly between order statistics.
     */
    private static JSONArray quantiles(double[] v) {
        double[] f = Arrays.stream(v).filter(Double::isFinite).sorted().toArray();
        JSONArray out = new JSONArray();
        if (f.length == 0) return out;
        for (double q : Q) {
            // Position q*(n-1) in the sorted values: for 1..5, q = 0.25 gives 2 and q = 0.05 gives
            // 1.2.
            double pos = q * (f.length - 1);
            int lo = (int) Math.floor(pos);
            int hi = Math.min(f.length - 1, lo + 1);
            out.put(f[lo] + (pos - lo) * (f[hi] - f[lo]));
        }
        return out;
    }

    /**
     * P-values below 0.001 are shown as a bound.
     */
    private static String fmtP(double p) { return p < 0.001 ? "< 0.001" : fmt(p); }

    private static String fmt(double v) {
        // Four significant digits without trailing zeros or exponent: 0.123456 gives 0.1235 and
        // 1500.0 gives 1500. The value must be finite, since BigDecimal rejects NaN and
        // infinities.
        return new BigDecimal(v).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }
}
