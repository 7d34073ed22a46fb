package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.particle.SeriesLikelihood;
import uk.co.weltevik.minerva.model.particle.SeriesModels;

/**
 * Classical fits of the time-series models: maximum likelihood for the state-space family
 * (local level, local trend and every other model built by {@link TimeSeriesBuilder}), and
 * least squares for the autoregression and the vector autoregression.
 *
 * <p>The state-space models are estimated by Nelder-Mead on the likelihood, with each
 * parameter optimised on its own scale (log for a positive one, logistic for a unit one,
 * atanh for a correlation). Standard errors come from a finite-difference Hessian on that
 * scale, transformed by the delta method; a rank-deficient Hessian drops the offending
 * directions one at a time instead of discarding every standard error.</p>
 *
 * <p>The autoregressions are fitted by least squares (conditional maximum likelihood) with
 * OLS standard errors. The vector autoregression reports its maximum-likelihood residual
 * covariance (divided by {@code n}) in the log likelihood, coefficient standard errors from
 * the covariance divided by {@code n-k}, and a Granger block Wald F for each ordered pair of
 * variables.</p>
 *
 * <p>Every model reports one-step-ahead bands, their coverage and a Ljung-Box test, plus a
 * forecast over the horizon. The classical equivalences are returned by name, and the
 * seasonal models add a moving-average seasonal decomposition.</p>
 */
public final class TimeSeriesClassical {

    private TimeSeriesClassical() {
    }

    /**
     * Standard normal quantiles at 5%, 25%, 50%, 75% and 95%; a band is mean + Z[i] * sd, so Z[4]
     * marks the edge of the central 90% interval used for coverage.
     */
    private static final double[] Z = { -1.6448536269514722, -0.6744897501960817, 0, 0.6744897501960817, 1.6448536269514722 };

    /** Fit the model named in the spec. */
    public static JSONObject fit(final JSONObject spec) {
        // The model defaults to "ar" and the name is matched case-insensitively; an unrecognised
        // name falls through to the generic state-space fit.
        final String model = spec.optString("model", "ar").toLowerCase();
        final double[] y = TimeSeriesAnalysis.valuesOf(spec);
        // A negative horizon is clamped to zero, so no forecast is produced rather than an error.
        final int h = Math.max(0, spec.optInt("horizon", 5));
        if ("ar".equals(model)) return ar(spec, y, h);
        if ("var".equals(model)) return var(spec, h);
        // The closed-form local level and trend path is used only on the data scale without
        // regressors; a log-scale or regression variant goes through the generic fit.
        if (("locallevel".equals(model) || "localtrend".equals(model))
                && !TimeSeriesBuilder.logScale(spec) && TimeSeriesBuilder.regressorNames(spec).length == 0)
            return stateSpace(spec, y, h, "localtrend".equals(model));
        return general(spec, y, h);
    }

    //======================================================================================
    // Local level and local linear trend - maximum likelihood by Nelder-Mead
    //======================================================================================

    private static JSONObject stateSpace(final JSONObject spec, final double[] y, final int h, final boolean trend) {
        final int code = trend ? 2 : 1;
        final double[] init = TimeSeriesBuilder.initialState(spec);
        // The first explained point is at least one (level) or two (trend), so the filter has
        // settled on a first observation (and a first difference) before anything is scored.
        final int start = Math.max(spec.optInt("start", 0), trend ? 2 : 1);
        final int dim = trend ? 3 : 2;
        final ToDoubleFunction<double[]> ll = theta -> {
            final double sw1 = Math.exp(theta[0]);
            final double sz1 = trend ? Math.exp(theta[1]) : 0;
            // The observation noise is always the last coordinate: index 1 for the level model,
            // index 2 for the trend model.
            final double sv1 = Math.exp(theta[dim - 1]);
            return trend ? SeriesLikelihood.localTrend(y, sw1, sz1, sv1, init[0], init[1], init[2], start)
                    : SeriesLikelihood.localLevel(y, sw1, sv1, init[0], init[1], start);
        };
        // Starting points are laid out around the log standard deviation of the first differences,
        // so the search starts on the data's own scale; for example a difference sd of 2 gives d =
        // 0.693.
        final double d = Math.log(diffSd(y));
        double[] best = null;
        double bestLl = Double.NEGATIVE_INFINITY;
        // Three starting points weight level, slope and observation noise differently, and the
        // best likelihood among them wins, which guards against a single local optimum.
        for (final double[] s0 : trend
                ? new double[][] { { d - 0.7, d - 3.0, d - 0.7 }, { d - 2.0, d - 4.0, d }, { d, d - 2.5, d - 2.0 } }
                : new double[][] { { d - 0.7, d - 0.7 }, { d - 2.5, d }, { d, d - 2.5 } }) {
            double[] q = GoodnessOfFit.nelderMead(ll, s0, false);
            if (q == null) continue;
            // A second Nelder-Mead run from the first optimum restarts the simplex, which can
            // otherwise collapse before it reaches the maximum.
            q = GoodnessOfFit.nelderMead(ll, q, false);
            if (q == null) continue;
            final double v = ll.applyAsDouble(q);
            if (v > bestLl) { bestLl = v; best = q; }
        }
        final JSONObject out = new JSONObject();
        if (best == null) return out.put("error", "The maximum-likelihood fit did not converge.");

        final double sw = Math.exp(best[0]);
        final double sz = trend ? Math.exp(best[1]) : 0;
        final double sv = Math.exp(best[dim - 1]);
        // every parameter is optimised on a log scale, so the delta-method factor is the estimate itself
        final double[] se = logScaleSe(ll, best);
        final String[] names = trend ? new String[] { "level noise (sw)", "slope noise (sz)", "observation noise (sv)" }
                : new String[] { "level noise (sw)", "observation noise (sv)" };
        final double[] est = trend ? new double[] { sw, sz, sv } : new double[] { sw, sv };
        final JSONArray params = new JSONArray();
        for (int i = 0; i < dim; i++) {
            final JSONObject p = new JSONObject().put("name", names[i]).put("estimate", est[i]);
            // A log standard deviation more than nine below the start scale (a factor of about
            // e^9, near 8100, smaller) sits on a flat ridge toward zero, so its standard error is
            // left out.
            if (se != null && Double.isFinite(se[i]) && best[i] > d - 9) p.put("se", est[i] * se[i]);
            params.put(p);
        }
        // one extended filter pass serves the one-step bands for the history and for the future
        final int T = y.length;
        // The series is padded with h missing values; the filter skips the update for NaN, so
        // those steps give the h-step predictive mean and variance.
        final double[] ext = java.util.Arrays.copyOf(y, T + h);
        for (int k = T; k < T + h; k++) ext[k] = Double.NaN;
        final double[][] os = SeriesLikelihood.oneStepAhead(code, ext, sw, sz, sv, init[0], init[1], init[2]);
        final JSONArray one = new JSONArray();
        final JSONArray fc = new JSONArray();
        final List<Double> resid = new ArrayList<Double>();
        int inBand = 0, banded = 0;
        for (int t = 0; t < T; t++) {
            final double sd = Math.sqrt(os[1][t]);
            // the bands are shown from the start of the fit only
            one.put(t < start ? new JSONArray() : band(os[0][t], sd));
            if (t >= start && Double.isFinite(y[t])) {
                final double z = (y[t] - os[0][t]) / sd;
                resid.add(z);
                banded++;
                // A point counts as covered when it lies inside the 90% band.
                if (Math.abs(z) <= Z[4]) inBand++;
            }
        }
        for (int k = T; k < T + h; k++) fc.put(band(os[0][k], Math.sqrt(os[1][k])));
        final int n = resid.size();

        // the end state: the final filtered level (and slope)
        try {
            final java.util.Map<String, Double> cs = new java.util.HashMap<String, Double>();
            cs.put("__m0", init[0]); cs.put("__p0", init[1]); cs.put("__p0s", init[2]);
            final java.util.Map<String, Double> pm = new java.util.HashMap<String, Double>();
            pm.put("sw", sw); pm.put("sz", sz); pm.put("sv", sv);
            final JSONObject es = uk.co.weltevik.minerva.model.particle.SeriesModels
                    .of(trend ? 2 : 1, cs, y, start, pm).endState();
            if (es != null) out.put("endState", es);
        } catch (RuntimeException ignore) {
            // an end state is optional: a failure here must not lose the fit
        }

        out.put("method", "Maximum likelihood (Kalman filter)").put("params", params)
                .put("logLik", bestLl).put("n", n).put("aic", -2.0 * bestLl + 2 * dim)
                .put("oneStep", one).put("forecast", fc)
                .put("oneStepCoverage", banded > 0 ? (Object) ((double) inBand / banded) : JSONObject.NULL);
        if (!trend) {
            // The steady-state Kalman gain of the local level model is the smoothing constant
            // alpha of simple exponential smoothing, with r the signal-to-noise variance ratio;
            // for example r = 1 gives alpha = (-1 + sqrt 5) / 2 ≈ 0.618.
            final double r = sw * sw / (sv * sv);
            final double alpha = (-r + Math.sqrt(r * r + 4 * r)) / 2;
            out.put("equivalent", "simple exponential smoothing").put("alpha", alpha);
        } else {
            out.put("equivalent", "Holt's linear trend");
        }
        // The Ljung-Box degrees of freedom are reduced by one for each state component.
        out.put("ljungBox", ljungBox(resid, trend ? 2 : 1));
        return out;
    }

    /**
     * Returns the sample standard deviation of the successive differences; a missing value breaks
     * a pair but the last finite value carries over, so a gap gives a difference across it.
     */
    private static double diffSd(final double[] y) {
        double s = 0, s2 = 0, prev = Double.NaN;
        int n = 0;
        for (final double v : y) {
            if (Double.isFinite(v) && Double.isFinite(prev)) { final double dd = v - prev; s += dd; s2 += dd * dd; n++; }
            if (Double.isFinite(v)) prev = v;
        }
        // Fewer than two differences give 1; a zero spread gives 1e-6, so the log taken by the
        // caller stays finite.
        final double sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 1;
        return sd > 0 ? sd : 1e-6;
    }

    /**
     * Standard errors in the optimiser's own scale, from a central finite-difference Hessian
     * of the log likelihood.
     *
     * <p>When the full inverse is not a valid covariance, the directions are dropped one at a
     * time (an offending one first, otherwise the one with the lowest curvature) and the rest
     * re-inverted, so the well-identified parameters keep their standard errors.</p>
     */
    private static double[] logScaleSe(final ToDoubleFunction<double[]> ll, final double[] q) {
        final int d = q.length;
        // A step of 1e-3 on the optimiser's scale is a 0.1% relative change for a log-scale
        // parameter.
        final double e = 1e-3;
        final double f0 = ll.applyAsDouble(q);
        final double[][] H = new double[d][d];
        for (int i = 0; i < d; i++) {
            for (int j = i; j < d; j++) {
                final double[] pp = q.clone(); final double[] pm = q.clone();
                final double[] mp = q.clone(); final double[] mm = q.clone();
                pp[i] += e; pp[j] += e; pm[i] += e; pm[j] -= e;
                mp[i] -= e; mp[j] += e; mm[i] -= e; mm[j] -= e;
                // The diagonal uses the three-point second difference; the off-diagonal uses the
                // four-point cross difference divided by 4e^2.
                final double v = i == j
                        ? (ll.applyAsDouble(shift(q, i, e)) - 2 * f0 + ll.applyAsDouble(shift(q, i, -e))) / (e * e)
                        : (ll.applyAsDouble(pp) - ll.applyAsDouble(pm) - ll.applyAsDouble(mp) + ll.applyAsDouble(mm))
                                / (4 * e * e);
                // H is the negative Hessian of the log likelihood, the observed information, so
                // its inverse is the covariance.
                H[i][j] = H[j][i] = -v;
            }
        }
        final double[] se = new double[d];
        java.util.Arrays.fill(se, Double.NaN);
        final double[][] inv = invert(H);
        boolean ok = inv != null;
        // A covariance needs every diagonal entry positive; a NaN fails this test because of the
        // negated comparison.
        if (ok) for (int i = 0; i < d; i++) if (!(inv[i][i] > 0)) ok = false;
        if (ok) {
            for (int i = 0; i < d; i++) se[i] = Math.sqrt(inv[i][i]);
            return se;
        }
        // Recover: drop one direction at a time until what remains has a valid covariance.
        // The dropped coordinates keep a NaN standard error.
        double top = 0;
        for (int i = 0; i < d; i++) top = Math.max(top, H[i][i]);
        final List<Integer> keep = new ArrayList<Integer>();
        // Directions whose curvature is below a millionth of the largest are dropped at once as
        // unidentified.
        for (int i = 0; i < d; i++) if (H[i][i] > 1e-6 * top) keep.add(i);
        while (!keep.isEmpty()) {
            final int k = keep.size();
            final double[][] sub = new double[k][k];
            for (int i = 0; i < k; i++) for (int j = 0; j < k; j++) sub[i][j] = H[keep.get(i)][keep.get(j)];
            final double[][] si = invert(sub);
            int worst = -1;
            // A direction with a non-positive variance in the sub-inverse is dropped before the
            // lowest-curvature one.
            if (si != null) for (int i = 0; i < k; i++) if (!(si[i][i] > 0)) { worst = i; break; }
            if (si != null && worst < 0) {
                for (int i = 0; i < k; i++) se[keep.get(i)] = Math.sqrt(si[i][i]);
                return se;
            }
            // the direction with the lowest curvature carries the least information - drop it
            int least = 0;
            for (int i = 1; i < k; i++) if (H[keep.get(i)][keep.get(i)] < H[keep.get(least)][keep.get(least)]) least = i;
            keep.remove(worst >= 0 ? worst : least);
        }
        // Null means no direction could be kept, and the callers then report no standard errors.
        return null;
    }

    private static double[] shift(final double[] q, final int i, final double e) {
        final double[] o = q.clone();
        o[i] += e;
        return o;
    }

    //======================================================================================
    // Every other state-space model - generic maximum likelihood over its free parameters
    //======================================================================================

    private static JSONObject general(final JSONObject spec, final double[] y, final int h) {
        final int code = TimeSeriesBuilder.code(spec);
        final List<TimeSeriesBuilder.Param> all = TimeSeriesBuilder.params(spec);
        // optimise only the free (scaled) parameters; a fixed one enters as a constant
        final List<TimeSeriesBuilder.Param> ps = new ArrayList<TimeSeriesBuilder.Param>();
        // A fixed parameter enters every likelihood call at its initial value and gets no standard
        // error.
        final java.util.Map<String, Double> fixed = new java.util.HashMap<String, Double>();
        for (final TimeSeriesBuilder.Param p : all) {
            if ("fixed".equals(p.scale)) fixed.put(p.name, p.init);
            else ps.add(p);
        }
        final java.util.Map<String, Double> c = TimeSeriesBuilder.seriesConstants(spec);
        final int start = TimeSeriesBuilder.firstExplained(spec);
        final int k = ps.size();

        // Maps a point on the optimiser's scale to named natural values; a free name overrides a
        // fixed entry with the same name.
        final java.util.function.Function<double[], java.util.Map<String, Double>> map = u -> {
            final java.util.Map<String, Double> pars = new java.util.HashMap<String, Double>(fixed);
            for (int i = 0; i < k; i++) pars.put(ps.get(i).name, fromScale(ps.get(i).scale, u[i]));
            return pars;
        };
        final ToDoubleFunction<double[]> ll = u -> {
            final double v = uk.co.weltevik.minerva.model.particle.SeriesModels.of(
                    code, c, y, start, map.apply(u)).logLik();
            // A NaN likelihood is turned into negative infinity so that the search treats that
            // point as the worst possible.
            return Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
        };
        final double[] u0 = new double[k];
        for (int i = 0; i < k; i++) u0[i] = toScale(ps.get(i).scale, ps.get(i).init);
        // several restarts spread along each scaled axis guard against a single local optimum
        double[] best = null;
        double bestLl = Double.NEGATIVE_INFINITY;
        for (int attempt = 0; attempt < 3; attempt++) {
            final double[] s0 = u0.clone();
            for (int i = 0; i < k; i++) {
                final String sc = ps.get(i).scale;
                // The restarts move each coordinate down and then up by 1 on a log scale (a factor
                // of e), by 0.5 on a logit or atanh scale, and not at all on a real scale.
                final double shift = "pos".equals(sc) ? 1.0 : "real".equals(sc) ? 0.0 : 0.5;
                if (attempt == 1) s0[i] -= shift;
                if (attempt == 2) s0[i] += shift;
            }
            double[] q = GoodnessOfFit.nelderMead(ll, s0, false);
            if (q == null) continue;
            q = GoodnessOfFit.nelderMead(ll, q, false);
            if (q == null) continue;
            final double v = ll.applyAsDouble(q);
            if (v > bestLl) { bestLl = v; best = q; }
        }
        final JSONObject out = new JSONObject();
        // Even a converged search can end at negative infinity if every point it tried failed.
        if (best == null || !Double.isFinite(bestLl)) return out.put("error", "The maximum-likelihood fit did not converge.");

        final java.util.Map<String, Double> est = map.apply(best);
        // standard errors on the optimiser's scale, mapped back by the delta method below
        final double[] se = logScaleSe(ll, best);

        final JSONArray params = new JSONArray();
        for (int i = 0; i < k; i++) {
            final TimeSeriesBuilder.Param pr = ps.get(i);
            final double th = est.get(pr.name);
            final JSONObject o = new JSONObject().put("name", pr.name).put("estimate", th);
            // a transformed parameter driven far out on its scale sits where the likelihood is
            // flat, so no standard error is reported for it
            if (se != null && Double.isFinite(se[i])
                    && ("real".equals(pr.scale) || Math.abs(best[i]) < 9)) {
                // The delta-method derivative d(natural)/d(scaled): exp gives th, the logistic
                // gives th(1-th), and tanh gives 1-th².
                final double jac = "pos".equals(pr.scale) ? th
                        : "unit".equals(pr.scale) ? th * (1 - th)
                        : "corr".equals(pr.scale) ? 1 - th * th : 1.0;
                // The derivative for "corr" is always non-negative, since |th| < 1; the absolute
                // value covers rounding.
                o.put("se", Math.abs(jac) * se[i]);
            }
            params.put(o);
        }
        // report the ARMA parameters as phi/theta and the GARCH ones as alpha/beta
        addReadable(spec, est, params);
        // apply the configured display names
        for (int i = 0; i < params.length(); i++) {
            final JSONObject o = params.getJSONObject(i);
            o.put("name", TimeSeriesBuilder.label(spec, o.getString("name")));
        }

        // the end state, from a single filter pass at the fitted parameters
        final uk.co.weltevik.minerva.model.particle.SeriesModels.Model md =
                uk.co.weltevik.minerva.model.particle.SeriesModels.of(code, c, y, start, est);
        try {
            final JSONObject es = md.endState();
            if (es != null) out.put("endState", es);
        } catch (RuntimeException ignore) {
            // the end state is optional
        }

        // one-step moments from the filter, and a simulated forecast cloud
        final double[][] mom = md.oneStepMoments();
        final boolean log = TimeSeriesBuilder.logScale(spec);
        // a latent model is scored against its display values, any other on the model scale
        final double[] z = TimeSeriesBuilder.isLatent(spec.optString("model", "").toLowerCase())
                ? TimeSeriesBuilder.displayValues(spec) : TimeSeriesBuilder.modelScale(spec);
        final JSONArray one = new JSONArray();
        final List<Double> resid = new ArrayList<Double>();
        int inBand = 0, banded = 0;
        for (int t = 0; t < y.length; t++) {
            final double mu = mom[0][t], var = mom[1][t];
            if (t >= start && Double.isFinite(mu) && var > 0) {
                JSONArray q = band(mu, Math.sqrt(var));
                // On a log scale the band quantiles are exponentiated one by one; this is
                // monotone, so each quantile stays a quantile.
                if (log) { final JSONArray e = new JSONArray(); for (int j = 0; j < q.length(); j++) e.put(Math.exp(q.getDouble(j))); q = e; }
                one.put(q);
                if (Double.isFinite(z[t])) {
                    final double e = (z[t] - mu) / Math.sqrt(var);
                    resid.add(e); banded++; if (Math.abs(e) <= Z[4]) inBand++;
                }
            } else {
                one.put(new JSONArray());
            }
        }
        final JSONArray fc = new JSONArray();
        if (h > 0) {
            // 2000 simulated paths from a fixed seed of 11 give repeatable forecast quantiles.
            final int sims = 2000;
            final double[][] f = new double[h][sims];
            final java.util.Random rng = new java.util.Random(11);
            for (int r = 0; r < sims; r++) {
                final double[] d = md.draw(h, rng, false).forecasts;
                for (int j = 0; j < h; j++) f[j][r] = d[j];
            }
            for (int j = 0; j < h; j++) {
                final double[] v = f[j].clone();
                java.util.Arrays.sort(v);
                final JSONArray q = new JSONArray();
                for (final double qq : new double[] { 0.05, 0.25, 0.50, 0.75, 0.95 })
                    q.put(v[(int) Math.round(qq * (sims - 1))]);
                fc.put(q);
            }
        }

        final String m = spec.optString("model", "").toLowerCase();
        final int[] o = TimeSeriesBuilder.isArima(m) ? TimeSeriesBuilder.arimaOrders(spec) : null;
        // ARIMA reduces the degrees of freedom by p + q; the model with code 5 reduces by none;
        // the rest reduce by k - 1, with at least 1.
        final int fitted = o != null ? o[0] + o[2] : (code == 5 ? 0 : Math.max(1, k - 1));
        // Here n counts the scored one-step residuals, not the raw series length.
        out.put("method", "Maximum likelihood (exact likelihood)").put("params", params)
                .put("logLik", bestLl).put("n", banded).put("aic", -2.0 * bestLl + 2 * k)
                .put("oneStep", one).put("forecast", fc)
                .put("oneStepCoverage", banded > 0 ? (Object) ((double) inBand / banded) : JSONObject.NULL)
                .put("ljungBox", ljungBox(resid, fitted));
        if (code == 5) {
            final List<Double> sq = new ArrayList<Double>();
            for (final double e : resid) sq.add(e * e);
            // On squared standardised residuals, the Ljung-Box test checks for remaining
            // volatility clustering.
            out.put("ljungBoxSquared", ljungBox(sq, 0));
        }
        final String eq = equivalent(spec);
        if (eq != null) out.put("equivalent", eq);
        // The model with code 3 gets a moving-average decomposition of its scored series over its
        // period.
        if (code == 3) out.put("decomposition", decomposition(z, TimeSeriesBuilder.period(spec), log));
        return out;
    }

    /** Recognise a classical equivalence by name (a fitted ARIMA(0,1,1) being SES is the key case). */
    static String equivalent(final JSONObject spec) {
        final String m = spec.optString("model", "").toLowerCase();
        switch (m) {
            case "locallevel":
                return "simple exponential smoothing";
            case "localtrend":
                return "Holt's linear trend";
            case "dampedtrend":
                return "damped-trend exponential smoothing";
            case "seasonal":
                return TimeSeriesBuilder.hasTrend(spec) ? "Holt-Winters (additive) exponential smoothing"
                        : "seasonal exponential smoothing";
            case "arima": {
                final int[] o = TimeSeriesBuilder.arimaOrders(spec);
                // Only the exact order (0, 1, 1) is recognised; any other ARIMA order gives null,
                // and no equivalence is reported.
                return (o[0] == 0 && o[1] == 1 && o[2] == 1) ? "simple exponential smoothing (ARIMA(0, 1, 1))" : null;
            }
            default:
                return null;
        }
    }

    /**
     * Add the conventional ARMA coefficients (phi, theta), recovered from the partial
     * autocorrelation parameters, and the GARCH alpha and beta, recovered from the persistence
     * and ARCH share.
     */
    private static void addReadable(final JSONObject spec, final java.util.Map<String, Double> est, final JSONArray params) {
        final String m = spec.optString("model", "").toLowerCase();
        if (TimeSeriesBuilder.isArima(m)) {
            final int[] o = TimeSeriesBuilder.arimaOrders(spec);
            final double[] r = new double[o[0]], s = new double[o[2]];
            for (int i = 0; i < o[0]; i++) r[i] = est.get("pacf" + (i + 1));
            for (int j = 0; j < o[2]; j++) s[j] = est.get("macf" + (j + 1));
            // The partial autocorrelations map to stationary AR and invertible MA coefficients;
            // theta is reported with the opposite sign to the internal MA coefficients.
            final double[] phi = SeriesModels.fromPartial(r), psi = SeriesModels.fromPartial(s);
            for (int i = 0; i < o[0]; i++) params.put(new JSONObject().put("name", "phi" + (i + 1)).put("estimate", phi[i]));
            for (int j = 0; j < o[2]; j++) params.put(new JSONObject().put("name", "theta" + (j + 1)).put("estimate", -psi[j]));
        }
        if ("garch".equals(m)) {
            // alpha + beta equals the persistence, and the ARCH share splits it; for example a
            // persistence of 0.9 with a share of 0.1 gives alpha 0.09 and beta 0.81.
            final double pers = est.get("persistence"), sh = est.get("archShare");
            params.put(new JSONObject().put("name", "alpha").put("estimate", pers * sh));
            params.put(new JSONObject().put("name", "beta").put("estimate", pers * (1 - sh)));
        }
    }

    /** Classical moving-average seasonal decomposition at the given period. */
    static JSONObject decomposition(final double[] z, final int s, final boolean log) {
        final int n = z.length;
        final double[] trend = new double[n];
        java.util.Arrays.fill(trend, Double.NaN);
        // a centred MA: window s for odd s, and a 2 x s centred MA for even s
        final int half = s / 2;
        for (int t = half; t + half < n; t++) {
            double sum = 0; boolean ok = true;
            for (int j = -half; j <= half; j++) {
                if (!Double.isFinite(z[t + j])) ok = false;
                final double wgt = (s % 2 == 0 && (Math.abs(j) == half)) ? 0.5 : 1.0;
                sum += wgt * z[t + j];
            }
            // A missing value anywhere in the window leaves that trend point missing.
            trend[t] = ok ? sum / s : Double.NaN;
        }
        final double[] eff = new double[s];
        final int[] cnt = new int[s];
        for (int t = 0; t < n; t++) if (Double.isFinite(trend[t]) && Double.isFinite(z[t])) {
            eff[t % s] += z[t] - trend[t]; cnt[t % s]++;
        }
        double mean = 0;
        // A season with no complete rows gets an effect of zero; the effects are then centred, so
        // they add up to zero (or multiply to one on a log scale).
        for (int j = 0; j < s; j++) { eff[j] = cnt[j] > 0 ? eff[j] / cnt[j] : 0; mean += eff[j] / s; }
        final JSONArray effects = new JSONArray();
        final JSONArray tr = new JSONArray();
        for (int j = 0; j < s; j++) effects.put(log ? Math.exp(eff[j] - mean) : eff[j] - mean);
        for (int t = 0; t < n; t++) tr.put(Double.isFinite(trend[t]) ? (Object) (log ? Math.exp(trend[t]) : trend[t]) : JSONObject.NULL);
        return new JSONObject().put("method", "Centred moving average over one period ("
                        + (s % 2 == 0 ? 2 + " x " + s : String.valueOf(s)) + ")")
                .put("period", s).put("effects", effects).put("multiplicative", log).put("trend", tr);
    }

    // the scale transforms used to keep a parameter in range during the unconstrained search
    private static double toScale(final String scale, final double v) {
        switch (scale) {
            // Values are clamped before the transform so that a zero or boundary initial value
            // maps to a finite point rather than an infinite one.
            case "pos": return Math.log(Math.max(v, 1e-12));                 // log
            case "unit": { final double x = Math.min(Math.max(v, 1e-6), 1 - 1e-6); return Math.log(x / (1 - x)); } // logit
            case "corr": { final double x = Math.min(Math.max(v, -1 + 1e-6), 1 - 1e-6); return 0.5 * Math.log((1 + x) / (1 - x)); } // atanh
            default: return v;                                                // real
        }
    }

    private static double fromScale(final String scale, final double u) {
        switch (scale) {
            case "pos": return Math.exp(u);
            case "unit": return 1.0 / (1.0 + Math.exp(-u));
            case "corr": return Math.tanh(u);
            default: return u;
        }
    }

    //======================================================================================
    // Autoregression - conditional ML by least squares, with optional covariates
    //======================================================================================

    private static JSONObject ar(final JSONObject spec, final double[] y, final int h) {
        final int p = Math.max(1, spec.optInt("order", 1));
        // The first explained row is at least p, so every lag index t - i is in range.
        final int start = Math.max(p, spec.optInt("start", p));
        final boolean intercept = spec.optBoolean("intercept", true);
        // one regressor per named covariate, read from each row's "x" array
        final JSONArray series = spec.optJSONArray("series");
        final JSONArray covIn = spec.optJSONArray("covariates");
        final int nc = covIn == null ? 0 : covIn.length();
        // One coefficient for the intercept, if any, then p lags, then one per covariate; the
        // order is used again for the forecast indices below.
        final int k = (intercept ? 1 : 0) + p + nc;
        final List<double[]> X = new ArrayList<double[]>();
        final List<Double> Y = new ArrayList<Double>();
        final List<Integer> rowT = new ArrayList<Integer>();
        final int T = y.length;
        for (int t = start; t < T; t++) {
            final double[] x = new double[k];
            int c = 0;
            boolean ok = Double.isFinite(y[t]);
            if (intercept) x[c++] = 1;
            for (int i = 1; i <= p; i++) { x[c++] = y[t - i]; ok &= Double.isFinite(y[t - i]); }
            // Each explained row must have a series entry at index t; a row without "x" gives zero
            // covariates.
            final JSONArray xr = series.getJSONObject(t).optJSONArray("x");
            for (int j = 0; j < nc; j++) x[c++] = xr == null ? 0 : xr.optDouble(j, 0);
            if (ok) { X.add(x); Y.add(y[t]); rowT.add(t); }
        }
        final int n = X.size();
        final JSONObject out = new JSONObject();
        // At least k + 2 complete rows are required, so the residual degrees of freedom n - k are
        // at least 2.
        if (n <= k + 1) return out.put("error", "Too few complete rows for a least-squares AR(" + p + ") fit.");

        // X'X (k x k) and X'y, then a normal-equations solve by Gauss-Jordan
        final double[][] xtx = new double[k][k];
        final double[] xty = new double[k];
        for (int r = 0; r < n; r++) {
            final double[] x = X.get(r);
            for (int i = 0; i < k; i++) { xty[i] += x[i] * Y.get(r); for (int j = 0; j < k; j++) xtx[i][j] += x[i] * x[j]; }
        }
        final double[][] inv = invert(xtx);
        if (inv == null) return out.put("error", "The lags and regressors are collinear: no unique least-squares fit.");
        final double[] b = new double[k];
        for (int i = 0; i < k; i++) for (int j = 0; j < k; j++) b[i] += inv[i][j] * xty[j];

        double rss = 0;
        final double[] fit = new double[n];
        for (int r = 0; r < n; r++) {
            double m = 0; final double[] x = X.get(r);
            for (int i = 0; i < k; i++) m += b[i] * x[i];
            fit[r] = m; rss += (Y.get(r) - m) * (Y.get(r) - m);
        }
        // s² divides by n - k for the standard errors; the log likelihood uses the ML variance rss
        // / n.
        final double s2 = rss / (n - k), s = Math.sqrt(s2);
        final double sigmaMl = Math.sqrt(rss / n);
        final double logLik = -0.5 * n * (Math.log(2 * Math.PI * sigmaMl * sigmaMl) + 1);

        final JSONArray params = new JSONArray();
        int c = 0;
        if (intercept) params.put(coef("intercept", b[c], Math.sqrt(s2 * inv[c][c]), n - k));
        if (intercept) c++;
        final double[] phi = new double[p];
        for (int i = 0; i < p; i++, c++) {
            phi[i] = b[c];
            params.put(coef("\u03c6" + (i + 1) + " (lag " + (i + 1) + ")", b[c], Math.sqrt(s2 * inv[c][c]), n - k));
        }
        for (int j = 0; j < nc; j++, c++) {
            // a covariate coefficient is named by the covariate itself
            params.put(coef(String.valueOf(covIn.opt(j)), b[c], Math.sqrt(s2 * inv[c][c]), n - k));
        }
        // The noise sd is reported without a standard error.
        params.put(new JSONObject().put("name", "Noise standard deviation (\u03c3)").put("estimate", s));

        // bands, coverage and Ljung-Box
        final JSONArray one = new JSONArray();
        final List<Double> resid = new ArrayList<Double>();
        int inBand = 0;
        final double[] fitAt = new double[T]; java.util.Arrays.fill(fitAt, Double.NaN);
        for (int r = 0; r < n; r++) fitAt[rowT.get(r)] = fit[r];
        for (int t = 0; t < T; t++) {
            one.put(Double.isFinite(fitAt[t]) ? band(fitAt[t], s) : new JSONArray());
            if (Double.isFinite(fitAt[t])) {
                final double z = (y[t] - fitAt[t]) / s; resid.add(z);
                if (Math.abs(z) <= Z[4]) inBand++;
            }
        }
        // recursive multi-step forecast; the bands widen by the MA(infinity) weights of the AR
        final JSONArray fc = new JSONArray();
        final JSONArray future = spec.optJSONArray("future");
        final double[] path = Arrays.copyOf(y, T + h);
        // MA weights psi_j = sum_i phi_i psi_{j-i}, psi_0 = 1
        final double[] psi = new double[Math.max(h, 1)]; psi[0] = 1;
        for (int j = 1; j < h; j++) {
            for (int i = 1; i <= Math.min(j, p); i++) psi[j] += phi[i - 1] * psi[j - i];
        }
        double cum = 0;
        boolean forecastOk = true;
        for (int f = 0; f < h; f++) {
            final int t = T + f;
            double m = intercept ? b[0] : 0;
            for (int i = 1; i <= p; i++) {
                final double lag = path[t - i];
                m += phi[i - 1] * lag;
            }
            for (int j = 0; j < nc; j++) {
                // A missing future covariate value makes this step and every later one unusable,
                // so the forecast array stops there.
                final double xv = future != null && f < future.length() && future.optJSONArray(f) != null
                        ? future.getJSONArray(f).optDouble(j, Double.NaN) : Double.NaN;
                if (!Double.isFinite(xv)) forecastOk = false;
                m += b[(intercept ? 1 : 0) + p + j] * xv;
            }
            path[t] = m;
            // The h-step variance is s² times the sum of the squared psi weights up to h-1; for an
            // AR(1) with phi 0.5, step 2 gives s² × 1.25.
            cum += psi[f] * psi[f];
            if (forecastOk && Double.isFinite(m)) fc.put(band(m, s * Math.sqrt(cum)));
        }
        // the end state: the last p values of the series
        final JSONArray lags = new JSONArray();
        for (int t = Math.max(0, y.length - p); t < y.length; t++) lags.put(y[t]);
        out.put("endState", new JSONObject().put("kind", "lags").put("order", p).put("lags", lags));

        out.put("method", "Least squares (conditional maximum likelihood)").put("params", params)
                .put("logLik", logLik).put("n", n).put("aic", -2.0 * logLik + 2 * (k + 1))
                .put("oneStep", one).put("forecast", fc)
                .put("oneStepCoverage", (double) inBand / n)
                .put("ljungBox", ljungBox(resid, p));
        return out;
    }

    //======================================================================================
    // Vector autoregression - conditional ML by equation-by-equation least squares
    //======================================================================================

    /**
     * Fit a vector autoregression {@code y_t = c + A1 y_{t-1} + ... + Ap y_{t-p} + u_t} to the
     * K variables held time-major in the spec's values. The coefficients are the conditional
     * maximum-likelihood (ordinary least squares) fit; the residual covariance is maximum
     * likelihood (dividing by n) and used in the Gaussian log likelihood, while the coefficient
     * standard errors use the covariance divided by n-k.
     */
    static JSONObject var(final JSONObject spec, final int h) {
        final String[] names = TimeSeriesBuilder.varNames(spec);
        final int K = names.length;
        final int p = TimeSeriesBuilder.varOrder(spec);
        final int start = TimeSeriesBuilder.firstExplained(spec);
        final boolean log = TimeSeriesBuilder.logScale(spec);
        final double[] flat = TimeSeriesBuilder.values(spec);
        // The values are time-major: the entry for time t and variable i is at t*K + i; a trailing
        // partial row is ignored.
        final int T = flat.length / K;
        final double[][] z = new double[T][K];
        for (int t = 0; t < T; t++) for (int i = 0; i < K; i++) {
            final double v = flat[t * K + i];
            // On a log scale a non-positive value becomes missing and drops its row from the fit.
            z[t][i] = log ? (v > 0 ? Math.log(v) : Double.NaN) : v;
        }
        final int k = 1 + K * p;     // intercept + K*p lag coefficients per equation
        final List<double[]> X = new ArrayList<double[]>();
        final List<double[]> Y = new ArrayList<double[]>();
        final List<Integer> rowT = new ArrayList<Integer>();
        for (int t = start; t < T; t++) {
            final double[] x = new double[k];
            x[0] = 1;
            boolean ok = true;
            for (int i = 0; i < K; i++) ok &= Double.isFinite(z[t][i]);
            for (int l = 1; l <= p; l++) for (int j = 0; j < K; j++) {
                // The regressor for variable j at lag l is at column 1 + (l-1)K + j; the Granger
                // test, forecast and impulse responses index it the same way.
                x[1 + (l - 1) * K + j] = z[t - l][j];
                ok &= Double.isFinite(z[t - l][j]);
            }
            if (ok) { X.add(x); Y.add(z[t].clone()); rowT.add(t); }
        }
        final int n = X.size();
        final JSONObject out = new JSONObject();
        if (n <= k + 1) return out.put("error", "Too few complete rows for a least-squares VAR(" + p + ") fit.");

        // X'X inverted once, multi-response normal equations for the coefficients
        final double[][] xtx = new double[k][k];
        final double[][] xty = new double[k][K];
        for (int r = 0; r < n; r++) {
            final double[] x = X.get(r);
            final double[] yv = Y.get(r);
            for (int a = 0; a < k; a++) {
                for (int i = 0; i < K; i++) xty[a][i] += x[a] * yv[i];
                for (int b = 0; b < k; b++) xtx[a][b] += x[a] * x[b];
            }
        }
        final double[][] inv = invert(xtx);
        if (inv == null) return out.put("error", "The lags are collinear: no unique least-squares fit.");
        final double[][] B = new double[k][K];
        for (int a = 0; a < k; a++) for (int i = 0; i < K; i++) for (int b = 0; b < k; b++) B[a][i] += inv[a][b] * xty[b][i];

        // residuals (per row per equation), ML residual covariance (n) and fitted covariance (n-k)
        final double[][] E = new double[n][K];
        final double[][] fit = new double[n][K];
        final double[][] Sml = new double[K][K];
        for (int r = 0; r < n; r++) {
            final double[] x = X.get(r);
            for (int i = 0; i < K; i++) {
                double m = 0;
                for (int a = 0; a < k; a++) m += B[a][i] * x[a];
                fit[r][i] = m;
                E[r][i] = Y.get(r)[i] - m;
            }
            for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) Sml[i][j] += E[r][i] * E[r][j] / n;
        }
        final double[][] S = new double[K][K];
        // Rescaling the ML covariance by n/(n-k) gives the unbiased covariance used for the
        // standard errors and bands.
        for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) S[i][j] = Sml[i][j] * n / (n - k);
        final double ld = logDet(Sml);
        // The Gaussian log likelihood at the ML covariance, where the trace term reduces to nK; a
        // singular covariance gives negative infinity.
        final double logLik = -0.5 * n * (K * Math.log(2 * Math.PI) + ld + K);

        // coefficient table - the intercepts and lag coefficients of each equation, with display labels
        final JSONArray params = new JSONArray();
        for (int i = 0; i < K; i++) {
            params.put(coef(TimeSeriesBuilder.label(spec, "c" + (i + 1)), B[0][i], Math.sqrt(S[i][i] * inv[0][0]), n - k));
            for (int l = 1; l <= p; l++) for (int j = 0; j < K; j++) {
                final int a = 1 + (l - 1) * K + j;
                params.put(coef(TimeSeriesBuilder.label(spec, "a" + l + "_" + (i + 1) + "_" + (j + 1)),
                        B[a][i], Math.sqrt(S[i][i] * inv[a][a]), n - k));
            }
        }
        for (int i = 0; i < K; i++)
            params.put(new JSONObject().put("name", TimeSeriesBuilder.label(spec, "sigma" + (i + 1))).put("estimate", Math.sqrt(S[i][i])));
        for (int i = 0; i < K; i++) for (int j = i + 1; j < K; j++)
            params.put(new JSONObject().put("name", TimeSeriesBuilder.label(spec, "rho" + (i + 1) + "_" + (j + 1)))
                    .put("estimate", S[i][j] / Math.sqrt(S[i][i] * S[j][j])));

        // Granger block Wald - whether the j-th variable's p lags jointly explain the i-th
        final JSONArray granger = new JSONArray();
        for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
            if (i == j) continue;
            final double[][] V = new double[p][p];
            final double[] b = new double[p];
            for (int l = 0; l < p; l++) {
                final int a = 1 + l * K + j;
                b[l] = B[a][i];
                // The coefficient covariance for equation i is S_ii times the block of (X'X)^-1
                // for variable j's lags.
                for (int m = 0; m < p; m++) V[l][m] = S[i][i] * inv[a][1 + m * K + j];
            }
            final double[][] Vi = invert(V);
            // A singular lag block skips the pair, so the list can hold fewer than K(K-1) entries.
            if (Vi == null) continue;
            double q = 0;
            for (int l = 0; l < p; l++) for (int m = 0; m < p; m++) q += b[l] * Vi[l][m] * b[m];
            // The Wald statistic divided by p is compared with an F(p, n-k) distribution.
            final double f = q / p;
            granger.put(new JSONObject().put("from", names[j]).put("to", names[i])
                    .put("F", f).put("df1", p).put("df2", n - k)
                    .put("p", ClassicalTests.fUpper(f, p, n - k)));
        }

        // per-equation one-step bands and coverage, Ljung-Box over the K*p joint lags
        final double[][] fitAt = new double[T][];
        for (int r = 0; r < n; r++) fitAt[rowT.get(r)] = fit[r];
        final double[][] A = new double[p * K][K];
        final JSONArray series = new JSONArray();
        // recursive point forecast: every variable is carried forward, so each equation's
        // forecast is built from the others' forecasts
        final double[][] path = new double[T + h][];
        for (int t = 0; t < T; t++) path[t] = z[t].clone();
        boolean forecastOk = true;
        // One missing value in the last p rows leaves the forecast unusable for every variable.
        for (int t = Math.max(0, T - p); t < T; t++) for (int i = 0; i < K; i++) forecastOk &= Double.isFinite(z[t][i]);
        for (int f = 0; f < h; f++) {
            final double[] m = new double[K];
            for (int i = 0; i < K; i++) {
                m[i] = B[0][i];
                for (int l = 1; l <= p; l++) for (int j = 0; j < K; j++)
                    m[i] += B[1 + (l - 1) * K + j][i] * path[T + f - l][j];
            }
            path[T + f] = m;
        }
        // forecast-error covariance from the impulse responses: Psi_0 = I,
        // Psi_s = sum_l A_l Psi_{s-l}, cov_h = sum_s Psi_s S Psi_s'
        final double[][][] psi = new double[Math.max(h, 1)][][];
        final double[][] cov = new double[K][K];
        final double[][] fsd = new double[h][K];
        for (int s = 0; s < h; s++) {
            psi[s] = new double[K][K];
            if (s == 0) for (int i = 0; i < K; i++) psi[0][i][i] = 1;
            // Psi_s = sum over l ≤ min(s, p) of A_l Psi_{s-l}; each A_l is read straight from B in
            // transposed layout, with B[..][i] as row i of A_l.
            for (int l = 1; l <= Math.min(s, p); l++) for (int i = 0; i < K; i++) for (int j = 0; j < K; j++)
                for (int m = 0; m < K; m++) psi[s][i][j] += B[1 + (l - 1) * K + m][i] * psi[s - l][m][j];
            for (int i = 0; i < K; i++) for (int j = 0; j < K; j++) {
                double v = 0;
                for (int a = 0; a < K; a++) for (int b = 0; b < K; b++) v += psi[s][i][a] * S[a][b] * psi[s][j][b];
                // The covariance accumulates, so fsd[s] is the standard deviation of the error s+1
                // steps ahead.
                cov[i][j] += v;
            }
            for (int i = 0; i < K; i++) fsd[s][i] = Math.sqrt(cov[i][i]);
        }
        for (int i = 0; i < K; i++) {
            final JSONArray one = new JSONArray();
            final JSONArray fc = new JSONArray();
            final List<Double> resid = new ArrayList<Double>();
            int inBand = 0, banded = 0;
            final double sd = Math.sqrt(S[i][i]);
            for (int t = 0; t < T; t++) {
                if (fitAt[t] == null) { one.put(new JSONArray()); continue; }
                one.put(bandBack(fitAt[t][i], sd, log));
                final double e = (z[t][i] - fitAt[t][i]) / sd;
                resid.add(e); banded++;
                if (Math.abs(e) <= Z[4]) inBand++;
            }
            // no forecast when any of the last p rows is incomplete
            if (forecastOk) for (int f = 0; f < h; f++) fc.put(bandBack(path[T + f][i], fsd[f][i], log));
            series.put(new JSONObject().put("name", names[i]).put("oneStep", one).put("forecast", fc)
                    .put("oneStepCoverage", banded > 0 ? (Object) ((double) inBand / banded) : JSONObject.NULL)
                    .put("ljungBox", ljungBox(resid, K * p)));
        }

        // the end state: the last p rows of the (possibly log) series
        final int nPar = K * k + K * (K + 1) / 2;
        final JSONArray lags = new JSONArray();
        for (int t = Math.max(0, T - p); t < T; t++) {
            final JSONArray row = new JSONArray();
            for (int i = 0; i < K; i++) row.put(z[t][i]);
            lags.put(row);
        }
        out.put("endState", new JSONObject().put("kind", "lags").put("order", p).put("lags", lags)
                .put("names", new JSONArray(java.util.Arrays.asList(names)))
                .put("scale", log ? "log" : "data"));
        // the fitted coefficients and the ML residual covariance
        final JSONArray bj = new JSONArray(), sj = new JSONArray();
        for (int a = 0; a < k; a++) { final JSONArray row = new JSONArray(); for (int i = 0; i < K; i++) row.put(B[a][i]); bj.put(row); }
        for (int i = 0; i < K; i++) { final JSONArray row = new JSONArray(); for (int j = 0; j < K; j++) row.put(Sml[i][j]); sj.put(row); }
        out.put("var", new JSONObject().put("names", new JSONArray(java.util.Arrays.asList(names))).put("order", p)
                .put("B", bj).put("Sml", sj));

        out.put("method", "Least squares equation by equation (conditional maximum likelihood)")
                .put("params", params).put("logLik", logLik).put("n", n).put("aic", -2.0 * logLik + 2 * nPar)
                .put("granger", granger).put("series", series)
                // the first equation is also reported at the top level, like a univariate model
                .put("oneStep", series.getJSONObject(0).get("oneStep"))
                .put("forecast", series.getJSONObject(0).get("forecast"))
                .put("ljungBox", series.getJSONObject(0).get("ljungBox"));
        return out;
    }

    /** The five quantile band for one value, back-transformed from log to data scale when log. */
    private static JSONArray bandBack(final double m, final double sd, final boolean log) {
        final JSONArray a = new JSONArray();
        for (final double q : Z) a.put(log ? Math.exp(m + q * sd) : m + q * sd);
        return a;
    }

    /** Log-determinant of a positive-definite square matrix (Cholesky); negative infinity when not positive definite. */
    static double logDet(final double[][] A) {
        final int m = A.length;
        final double[][] L = new double[m][m];
        double ld = 0;
        for (int j = 0; j < m; j++) {
            double s = A[j][j];
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            // A non-positive or NaN pivot means the matrix is not positive definite.
            if (!(s > 0)) return Double.NEGATIVE_INFINITY;
            L[j][j] = Math.sqrt(s);
            // log det = sum of log L_jj², and s is L_jj², so its log is added directly.
            ld += Math.log(s);
            for (int i = j + 1; i < m; i++) {
                double v = A[i][j];
                for (int k = 0; k < j; k++) v -= L[i][k] * L[j][k];
                L[i][j] = v / L[j][j];
            }
        }
        return ld;
    }

    private static org.json.JSONObject coef(final String name, final double est, final double se, final int df) {
        final org.json.JSONObject o = new org.json.JSONObject().put("name", name).put("estimate", est);
        // A coefficient with a non-finite or zero standard error is reported without t or p.
        if (Double.isFinite(se) && se > 0) {
            final double t = est / se;
            o.put("se", se).put("t", t).put("p", ClassicalTests.tTwoSided(t, df));
        }
        return o;
    }

    //======================================================================================
    // Shared scoring helpers
    //======================================================================================

    private static JSONArray band(final double m, final double sd) {
        final JSONArray a = new JSONArray();
        for (final double z : Z) a.put(m + z * sd);
        return a;
    }

    /** Ljung-Box Q; {@code df} = lags minus parameters estimated, at least 1. */
    static JSONObject ljungBox(final List<Double> e, final int fitted) {
        final int n = e.size();
        // Up to 10 lags, and no more than n/5; fewer than 5 residuals gives an error.
        final int m = Math.min(10, n / 5);
        final JSONObject o = new JSONObject();
        if (m < 1) return o.put("error", "Too few values for the Ljung-Box test.");
        double mean = 0; for (final double v : e) mean += v; mean /= n;
        double c0 = 0; for (final double v : e) c0 += (v - mean) * (v - mean);
        double q = 0;
        final JSONArray acf = new JSONArray();
        for (int k = 1; k <= m; k++) {
            double ck = 0;
            for (int t = k; t < n; t++) ck += (e.get(t) - mean) * (e.get(t - k) - mean);
            final double r = c0 > 0 ? ck / c0 : 0;
            acf.put(r);
            // Each squared autocorrelation is weighted by 1/(n-k) and then scaled by n(n+2) after
            // the loop.
            q += r * r / (n - k);
        }
        q *= n * (n + 2.0);
        // The degrees of freedom are floored at 1, even when the parameters outnumber the lags.
        final int df = Math.max(1, m - fitted);
        return o.put("q", q).put("lags", m).put("df", df).put("p", ClassicalTests.chiSquareUpper(q, df)).put("acf", acf).put("n", n);
    }

    /** Gauss-Jordan inverse with partial pivoting and a relative singularity test; null when singular. */
    static double[][] invert(final double[][] a) {
        final int n = a.length;
        final double[][] m = new double[n][2 * n];
        for (int i = 0; i < n; i++) { System.arraycopy(a[i], 0, m[i], 0, n); m[i][n + i] = 1; }
        double scale = 0;
        for (final double[] r : a) for (final double v : r) scale = Math.max(scale, Math.abs(v));
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(m[r][col]) > Math.abs(m[piv][col])) piv = r;
            // The pivot is tested against 1e-12 times the largest absolute entry of the input, so
            // the test does not change with the units.
            if (Math.abs(m[piv][col]) <= 1e-12 * Math.max(scale, 1e-300)) return null;
            // The rows are swapped by reference within the work matrix only; the input is not
            // changed.
            final double[] tmp = m[col]; m[col] = m[piv]; m[piv] = tmp;
            final double d = m[col][col];
            for (int j = 0; j < 2 * n; j++) m[col][j] /= d;
            for (int r = 0; r < n; r++) if (r != col && m[r][col] != 0) {
                final double f = m[r][col];
                for (int j = 0; j < 2 * n; j++) m[r][j] -= f * m[col][j];
            }
        }
        final double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++) System.arraycopy(m[i], n, inv[i], 0, n);
        return inv;
    }
}
