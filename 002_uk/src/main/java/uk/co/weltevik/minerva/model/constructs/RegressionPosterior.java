package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posterior draws for a collapsed regression.
 *
 * <p>A Gaussian regression is sampled exactly: given the residual SD the coefficients are Gaussian,
 * so the SD is drawn from a 1-D grid over log sigma and the coefficients from the exact conditional
 * Gaussian. Every other supported family gets a heavy-tailed proposal around the posterior mode,
 * importance-weighted with the exact likelihood and prior and then resampled.</p>
 *
 * <p>Coefficients are reported both in the standardised space the model runs in and in the raw
 * space an analyst reads.</p>
 */
public final class RegressionPosterior
{
    private RegressionPosterior() {}

    /** why this spec is excluded from the collapsed readout, or null when it is supported. */
    public static String unsupported(JSONObject spec)
    {
        // A missing family counts as Gaussian.
        String fam = spec.optString("family", "gaussian").toLowerCase();
        if (!Arrays.asList("gaussian", "bernoulli", "binomial", "poisson", "categorical", "ordinal")
                                                                          .contains(fam))
            return "the family " + fam;
        JSONObject cp = spec.optJSONObject("coefPrior");
        if (cp != null && "learned".equalsIgnoreCase(cp.optString("treatment", "fixed")))
            return "a learned coefficient scale";
        if (spec.optBoolean("selection", false)) return "regressor selection";
        JSONArray f = spec.optJSONArray("factors");
        if (f != null && f.length() > 0) return "grouping factors";
        if (!spec.optString("interceptPrior", "").trim().isEmpty())
            return "a hand-written intercept prior";
        // The Gaussian path reads its spread prior as either a Gamma on the precision or a Uniform
        // on sigma, so anything else is excluded here.
        if ("gaussian".equals(fam)
                && !"precision".equalsIgnoreCase(spec.optString("spreadForm", "sd"))
                && uniformSigma(spec) == null)
            return "a residual SD prior other than a Uniform";
        return null;
    }

    /** The draws, the id each column is named after, and how they were obtained. */
    public static final class Draws
    {
        /** one column per parameter: coefficients in the fit's id order, then (Gaussian only) the residual SD. */
        public List<String> ids = new ArrayList<String>();
        public double[][] standardised;
        public double[][] raw;
        public String method;
        public double ess;
        public RegressionFit.Result fit;
        /** the log-likelihood of each draw, in the standardised space the draws come from. */
        public double[] logLik;

        /** posterior mean/sd/quantiles of every parameter, both spaces. */
        public JSONObject summary()
        {
            JSONArray ps = new JSONArray();
            for (int k = 0; k < ids.size(); k++)
                ps.put(new JSONObject()
                        .put("id", ids.get(k))
                        .put("standardised", stats(standardised, k))
                        .put("raw", stats(raw, k)));
            return new JSONObject()
                    .put("method", method)
                    .put("draws", standardised.length)
                    .put("effectiveSampleSize", ess)
                    .put("parameters", ps);
        }

        private static JSONObject stats(double[][] d, int k)
        {
            double[] v = new double[d.length];
            for (int i = 0; i < d.length; i++) v[i] = d[i][k];
            double m = RegressionFittedForm.mean(v);
            double s = 0;
            for (double x : v) s += (x - m) * (x - m);
            Arrays.sort(v);
            return new JSONObject()
                    .put("mean", m)
                    .put("sd", Math.sqrt(s / Math.max(1, v.length - 1)))
                    .put("q025", q(v, 0.025)).put("median", q(v, 0.5)).put("q975", q(v, 0.975));
        }

        private static double q(double[] sorted, double p)
        {
            // Linear interpolation between order statistics; with 5 sorted values and p = 0.5, h =
            // 2 and the median is the third value.
            double h = (sorted.length - 1) * p;
            int lo = (int) Math.floor(h);
            return lo + 1 < sorted.length
                    ? sorted[lo] + (h - lo) * (sorted[lo + 1] - sorted[lo]) : sorted[lo];
        }
    }

    public static Draws draws(JSONObject spec, int n, long seed)
    {
        String why = unsupported(spec);
        if (why != null)
            throw new IllegalArgumentException("Not a collapsed regression: " + why);
        RegressionFit.Data d = RegressionFit.data(spec);
        if (d.n == 0) throw new IllegalArgumentException("The regression has no complete rows.");

        Draws out = new Draws();
        out.fit = RegressionFit.fit(spec);
        out.ids.addAll(out.fit.ids);
        Random r = new Random(seed);

        if ("gaussian".equals(d.family))
            linear(spec, d, n, r, out); // exact: no Laplace, no weighting
        else
            importance(spec, d, n, r, out);

        // The raw and log-likelihood arrays are filled after sampling, since both need the
        // finished standardised draws.
        out.raw = new double[n][];
        out.logLik = new double[n];
        for (int i = 0; i < n; i++)
        {
            // Only the Gaussian draws carry the residual SD as a last entry, which the raw mapping
            // copies through unscaled.
            out.raw[i] = toRaw(d, out.standardised[i], "gaussian".equals(d.family));
            out.logLik[i] = "gaussian".equals(d.family)
                    ? linearLogLik(d, out.standardised[i])
                    : RegressionFit.logLik(d, out.standardised[i], null);
        }
        return out;
    }

    /** the Gaussian log-likelihood of a linear draw whose last entry is the residual SD. */
    private static double linearLogLik(RegressionFit.Data d, double[] th)
    {
        double s = th[th.length - 1]; // the residual SD
        double l = -d.n * (Math.log(s) + 0.5 * Math.log(2 * Math.PI));
        for (int i = 0; i < d.n; i++)
        {
            double e = d.y[i] - (d.intercept ? th[0] : 0);
            for (int j = 0; j < d.q; j++) e -= th[j + (d.intercept ? 1 : 0)] * d.z[i][j];
            l -= 0.5 * e * e / (s * s);
        }
        return l;
    }

    /** The coefficient spread in STANDARDISED space, matching the prior the builder attached. */
    private static double coefSd(JSONObject spec, RegressionFit.Data d)
    {
        JSONObject cp = spec.optJSONObject("coefPrior");
        double s = cp == null ? 2.5 : cp.optDouble("scale", 2.5);
        return s * PlateConstructBuilder.coefficientSdScale(spec, d.family);
    }

    /** the coefficient prior scale as written in the spec, without the family's adjustment. */
    private static double scale(JSONObject spec)
    {
        JSONObject cp = spec.optJSONObject("coefPrior");
        return cp == null ? 2.5 : cp.optDouble("scale", 2.5);
    }

    private static final Pattern UNIFORM = Pattern.compile(
            "^\\s*Uniform\\s*\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)\\s*$");

    /** the residual SD's Uniform bounds, or null when it is anything else. */
    public static double[] uniformSigma(JSONObject spec)
    {
        String s = spec.optString("sigmaPrior", "").trim();
        if (s.isEmpty()) s = PlateConstructBuilder.defaultSigmaPrior(spec);
        Matcher m = UNIFORM.matcher(s);
        return m.matches() ? new double[]{
                Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    /** the log-prior (up to a constant) in the standardised space: Gaussian on each coefficient. */
    static double logPrior(JSONObject spec, RegressionFit.Data d, double[] th)
    {
        double s = coefSd(spec, d);
        double lp = 0;
        // A categorical outcome with K classes has K - 1 coefficient blocks, the first class being
        // the reference.
        int nb = "categorical".equals(d.family) ? d.K - 1 : 1;
        int nc = nb * (d.q + (d.intercept ? 1 : 0));
        // The coefficient prior is centred at zero for every block and the intercept alike, unlike
        // the Gaussian path.
        for (int k = 0; k < nc; k++) lp += -0.5 * th[k] * th[k] / (s * s); // centred
        if ("ordinal".equals(d.family))
        {
            double sc = scale(spec);
            lp += -0.5 * th[nc] * th[nc] / (sc * sc);
            for (int k = nc + 1; k < th.length; k++)
            {
                double gap = th[k] - th[k - 1]; // consecutive cuts must rise, by less than 2 * sc
                // A NaN gap fails both comparisons and is rejected as well.
                if (!(gap > 0) || !(gap < 2 * sc)) return Double.NEGATIVE_INFINITY;
            }
        }
        return lp;
    }

    /**
     * The Gaussian LINEAR posterior, exactly. Given log-sigma the coefficients are Gaussian with the
     * conjugate precision/mean below, so the marginal of log-sigma is evaluated on a grid, a grid
     * cell is drawn in proportion to its mass, and the coefficients are drawn from the exact
     * conditional Gaussian at that sigma.
     */
    private static void linear(JSONObject spec, RegressionFit.Data d, int n, Random r, Draws out)
    {
        int p = d.q + (d.intercept ? 1 : 0);
        double[][] x = new double[d.n][p];
        for (int i = 0; i < d.n; i++)
        {
            int c = 0;
            if (d.intercept) x[i][c++] = 1;
            for (int j = 0; j < d.q; j++) x[i][c++] = d.z[i][j];
        }
        double[][] xtx = new double[p][p];
        double[] xty = new double[p];
        double yty = 0;
        for (int i = 0; i < d.n; i++)
        {
            yty += d.y[i] * d.y[i];
            for (int a = 0; a < p; a++)
            {
                xty[a] += x[i][a] * d.y[i];
                for (int b = 0; b < p; b++) xtx[a][b] += x[i][a] * x[i][b];
            }
        }
        // the Gaussian coefficient prior: mean m and diagonal precision vinv (the intercept is
        // centred on the outcome mean with a wide variance).
        double[] m = new double[p];
        double[] vinv = new double[p];
        double[] ms = PlateConstructBuilder.outcomeMeanSd(spec);
        double ysd = ms == null ? 1 : ms[1];
        double sd = coefSd(spec, d);
        for (int a = 0; a < p; a++)
        {
            boolean icpt = d.intercept && a == 0;
            m[a] = icpt && ms != null ? ms[0] : 0;
            // The intercept variance is 100 outcome variances, so with an outcome SD of 2 its
            // prior SD is 20.
            double v = icpt ? 100.0 * ysd * ysd : sd * sd;
            vinv[a] = 1.0 / v;
        }
        double logDetV = 0;
        for (double vi : vinv) logDetV -= Math.log(vi);
        double mVm = 0;
        for (int a = 0; a < p; a++) mVm += m[a] * m[a] * vinv[a];

        // the spread prior: either a Uniform on sigma, or a Gamma(shape, scale) on the precision
        // whose density is carried onto the log-sigma axis with the Jacobian 2 * tau.
        boolean precision = "precision".equalsIgnoreCase(spec.optString("spreadForm", "sd"));
        double[] uni = precision ? null : uniformSigma(spec);
        double shape = 0, gscale = 0;
        if (precision)
        {
            JSONObject sp = spec.optJSONObject("sigmaSpread");
            double t = sp == null ? 1 : sp.optDouble("typical", 1);
            double w = sp == null ? 1 : sp.optDouble("weight", 1);
            if (!(t > 0)) t = 1;
            if (!(w > 0)) w = 1;
            shape = w / 2.0;
            gscale = 2.0 / (w * t * t);
        }

        // the grid over LOG sigma, centred on the fitted sigma and clipped to the Uniform's bounds.
        double sigMl = Math.max(out.fit.sigma, 1e-12 * (1 + ysd));
        int G = 4001;
        // Six units either side of the fitted log sigma spans a factor of about 400 each way
        // around the fit.
        double lo = Math.log(sigMl) - 6, hi = Math.log(sigMl) + 6;
        if (uni != null)
        {
            // Bounds at or below zero have no logarithm, so they leave that side of the grid
            // unclipped.
            if (uni[1] > 0) hi = Math.min(hi, Math.log(uni[1]));
            if (uni[0] > 0) lo = Math.max(lo, Math.log(uni[0]));
        }
        double[] grid = new double[G], lw = new double[G];
        double mx = Double.NEGATIVE_INFINITY;
        for (int g = 0; g < G; g++)
        {
            double ls = lo + (hi - lo) * g / (G - 1);
            double s2 = Math.exp(2 * ls);
            grid[g] = ls;
            double[][] prec = new double[p][p];
            double[] rhs = new double[p];
            for (int a = 0; a < p; a++)
            {
                for (int b = 0; b < p; b++) prec[a][b] = xtx[a][b] / s2;
                prec[a][a] += vinv[a];
                rhs[a] = xty[a] / s2 + vinv[a] * m[a];
            }
            // A cell whose precision fails to factor gets zero mass rather than aborting the whole
            // grid.
            double[][] l = cholesky(prec);
            if (l == null) { lw[g] = Double.NEGATIVE_INFINITY; continue; }
            double[] mu = RegressionFit.solveSpd(prec, rhs);
            double logDetPrec = 0;
            for (int a = 0; a < p; a++) logDetPrec += 2.0 * Math.log(l[a][a]);
            // the quadratic form: y'y/s2 + m'Vinv m - mu'rhs
            double quad = yty / s2 + mVm;
            for (int a = 0; a < p; a++) quad -= mu[a] * rhs[a];
            // This is the log marginal likelihood with the coefficients integrated out, so the
            // log-determinants of the prior covariance and posterior precision both enter.
            double ll = -0.5 * d.n * Math.log(2 * Math.PI * s2)
                    - 0.5 * logDetV - 0.5 * logDetPrec - 0.5 * quad;
            // the log-prior on the log-sigma axis: a Uniform is flat in sigma, which leaves the
            // Jacobian ls; the Gamma on the precision carries its own Jacobian.
            double lpr;
            if (precision)
            {
                double tau = 1.0 / s2;
                // The extra log(2 tau) is the Jacobian from tau = exp(-2 ls), |d tau / d ls| = 2
                // tau.
                lpr = (shape - 1) * Math.log(tau) - tau / gscale + Math.log(2 * tau);
            }
            else
                lpr = ls;
            lw[g] = ll + lpr;
            mx = Math.max(mx, lw[g]);
        }
        double[] cdf = new double[G];
        double tot = 0;
        for (int g = 0; g < G; g++)
        {
            // Weights are shifted by the largest log-weight before exponentiating so the best cell
            // maps to 1 and nothing overflows; infinite cells add no mass, so the cdf stays
            // non-decreasing.
            tot += Double.isInfinite(lw[g]) ? 0 : Math.exp(lw[g] - mx);
            cdf[g] = tot;
        }

        out.standardised = new double[n][p + 1];
        double h = (hi - lo) / (G - 1);
        for (int i = 0; i < n; i++)
        {
            // which grid cell, in proportion to marginal mass
            double u = r.nextDouble() * tot;
            // A miss returns -(insertion point) - 1, which is turned back into the first cell
            // whose cumulative mass reaches u; the clamp covers u landing at the very top of the
            // total.
            int g = Arrays.binarySearch(cdf, u);
            if (g < 0) g = -g - 1;
            g = Math.min(g, G - 1);
            // jitter within the cell so the spread is continuous between grid points
            double ls = grid[g] + (r.nextDouble() - 0.5) * h;
            double s2 = Math.exp(2 * ls);
            double[][] prec = new double[p][p];
            double[] rhs = new double[p];
            for (int a = 0; a < p; a++)
            {
                for (int b = 0; b < p; b++) prec[a][b] = xtx[a][b] / s2;
                prec[a][a] += vinv[a];
                rhs[a] = xty[a] / s2 + vinv[a] * m[a];
            }
            double[] mu = RegressionFit.solveSpd(prec, rhs); // posterior mean, reused below
            double[][] l = cholesky(prec);
            double[] z = new double[p];
            for (int a = 0; a < p; a++) z[a] = r.nextGaussian();
            // Solving L^T e = z with L L^T the precision gives e a covariance equal to the inverse
            // precision, so the inverse is never formed.
            double[] e = backSolve(l, z);
            for (int a = 0; a < p; a++) out.standardised[i][a] = mu[a] + e[a];
            out.standardised[i][p] = Math.exp(ls);
        }
        out.ids.add("sigma");
        out.method = "exact";
        out.ess = n; // every draw keeps unit weight
    }

    /**
     * Laplace approximation importance-reweighted to the true posterior: the posterior is
     * APPROXIMATELY normal at its mode, so we draw from a heavy-tailed proposal built on
     * that normal, score every draw with the EXACT log-posterior, and report the effective
     * sample size. When the proposal misses the posterior it broadens and samples again,
     * for a limited number of rounds.
     */
    private static void importance(JSONObject spec, RegressionFit.Data d, int n, Random r,
            Draws out)
    {
        int dim = out.fit.ids.size();
        double[] start = new double[dim];
        // start from the fit in the standardised space: coefficients then cuts; the proposal is
        // then centred on the posterior mode found from there.
        int nb = out.fit.standardised.length, c = out.fit.standardised[0].length;
        // The fit's coefficient blocks are laid end to end, block b occupying entries b*c to b*c +
        // c - 1, followed by the ordinal cuts.
        for (int b = 0; b < nb; b++)
            System.arraycopy(out.fit.standardised[b], 0, start, b * c, c);
        if (out.fit.cuts != null)
            System.arraycopy(out.fit.cuts, 0, start, nb * c, out.fit.cuts.length);

        double[] prior = new double[dim];
        double s = coefSd(spec, d);
        double sc = scale(spec);
        for (int k = 0; k < nb * c; k++) prior[k] = 1.0 / (s * s);
        // the first cut gets the unadjusted coefficient prior scale
        if ("ordinal".equals(d.family)) prior[nb * c] = 1.0 / (sc * sc);
        RegressionFit.Opt o = RegressionFit.newton(d, start, prior);
        double[] mode = o.th;
        double[][] info = new double[dim][dim];
        double[][] h = RegressionFit.hessian(d, mode, prior);
        for (int a = 0; a < dim; a++) for (int b = 0; b < dim; b++) info[a][b] = -h[a][b];
        // A failed inversion means the curvature is not positive definite at the mode.
        double[][] cov = RegressionFit.invertSpd(info);
        if (cov == null)
            throw new IllegalArgumentException("The regression's posterior has no curvature at "
                    + "its mode (the covariates are linearly dependent).");
        double inflate = 1.0;
        int m = Math.max(4 * n, 4000);
        for (int round = 0; ; round++)
        {
            double[][] l = cholesky(scaled(cov, inflate * inflate));
            // a student-t proposal keeps the tails the normal approximation throws away
            double nu = 5.0;
            double[][] th = new double[m][];
            double[] lw = new double[m];
            double mx = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < m; i++)
            {
                double[] z = new double[dim];
                for (int a = 0; a < dim; a++) z[a] = r.nextGaussian();
                // Dividing a normal by sqrt(chi-square / nu) turns it into a multivariate
                // Student-t with nu = 5 degrees of freedom.
                double w = chiSquare(r, nu) / nu;
                double f = 1.0 / Math.sqrt(w);
                double[] t = mode.clone();
                for (int a = 0; a < dim; a++)
                {
                    double v = 0;
                    for (int b = 0; b <= a; b++) v += l[a][b] * z[b];
                    t[a] += f * v;
                }
                // the proposal density's kernel (constants cancel in the weights)
                double q2 = 0;
                // This is the squared Mahalanobis distance of the draw from the mode, since the
                // Cholesky factor maps z onto the proposal's covariance.
                for (double zz : z) q2 += zz * zz * f * f;
                // The inflation factor is left out of the kernel, since it scales every draw's
                // density alike within a round and cancels in the normalised weights.
                double logq = -0.5 * (nu + dim) * Math.log1p(q2 / nu);
                double lp = RegressionFit.logLik(d, t, null) + logPrior(spec, d, t);
                th[i] = t;
                // Draws the prior rules out, such as ordinal cuts out of order, get zero weight.
                lw[i] = Double.isFinite(lp) ? lp - logq : Double.NEGATIVE_INFINITY;
                mx = Math.max(mx, lw[i]);
            }
            // normalised weights and the effective sample size
            double sw = 0, sw2 = 0;
            double[] w = new double[m];
            for (int i = 0; i < m; i++)
            {
                w[i] = Double.isInfinite(lw[i]) ? 0 : Math.exp(lw[i] - mx);
                sw += w[i];
                sw2 += w[i] * w[i];
            }
            // With m equal weights this equals m; a single dominant weight drives it towards 1.
            double ess = sw * sw / sw2;
            // Stop when there are enough draws, OR after the last round.
            boolean healthy = ess >= 0.1 * m; // below 10% the weights are concentrating on a few draws
            // After round 4 the draws are resampled whatever the ESS, so the loop always ends
            // within five rounds.
            if ((healthy && ess >= n) || round >= 4)
            {
                out.standardised = resample(th, w, sw, n, r);
                out.method = "importance sampling";
                out.ess = ess;
                return;
            }
            if (healthy)
                m = (int) Math.ceil(m * 1.25 * n / ess); // enough draws for n effective ones, with margin
            else
            {
                // the proposal has MISSED the posterior: broaden it rather than just drawing more.
                inflate *= 1.5;
                m *= 2;
            }
        }
    }

    /** systematic resampling -- one pass, low variance, no weights carried forward. */
    private static double[][] resample(double[][] th, double[] w, double sw, int n, Random r)
    {
        double[][] out = new double[n][];
        // One uniform offset in [0, sw/n) sets every target, spaced sw/n apart, so a draw of
        // weight w is copied about n*w/sw times.
        double u = r.nextDouble() * sw / n, cum = 0;
        int j = 0;
        for (int i = 0; i < n; i++)
        {
            double target = u + i * sw / n;
            // The bound on j stops the walk at the last draw when rounding leaves a target just
            // past the total weight.
            while (cum + w[j] < target && j < w.length - 1) { cum += w[j]; j++; }
            out[i] = th[j].clone();
        }
        // shuffle so the draws are in random order
        for (int i = n - 1; i > 0; i--)
        {
            int k = r.nextInt(i + 1);
            double[] t = out[i]; out[i] = out[k]; out[k] = t;
        }
        return out;
    }

    /**
     * A standardised draw mapped back to the coefficients an analyst reads. Standardisation is
     * affine and applied only to the COVARIATES: per block, with covariate mean zm and sd zs,
     * <pre>
     *   b_j^raw = b_j / zs_j            ( j = 1..q )
     *   b_0^raw = b_0 - sum_j b_j*zm_j/zs_j
     * </pre>
     * Without an intercept the same shift moves into the ordinal cuts.
     */
    static double[] toRaw(RegressionFit.Data d, double[] th, boolean sigmaLast)
    {
        double[] out = th.clone();
        int nb = "categorical".equals(d.family) ? d.K - 1 : 1;
        int c = d.q + (d.intercept ? 1 : 0);
        double shift = 0;
        for (int b = 0; b < nb; b++)
        {
            double s0 = 0;
            for (int j = 0; j < d.q; j++)
            {
                int k = b * c + j + (d.intercept ? 1 : 0);
                // Only covariates are standardised, so the residual SD and anything past the
                // coefficients keep their values unless they are ordinal cuts.
                out[k] = th[k] / d.sd[j];
                s0 += th[k] * d.mean[j] / d.sd[j];
            }
            // Without an intercept the shift of the last block is kept; the ordinal family has a
            // single block, so that is its only shift.
            if (d.intercept) out[b * c] = th[b * c] - s0; else shift = s0;
        }
        // the ordinal cuts absorb the covariate centring shift
        if ("ordinal".equals(d.family))
            for (int k = nb * c; k < th.length; k++) out[k] = th[k] + shift;
        return out;
    }

    private static double[][] scaled(double[][] a, double f)
    {
        double[][] o = new double[a.length][];
        for (int i = 0; i < a.length; i++) { o[i] = a[i].clone(); for (int j = 0; j < o[i].length; j++) o[i][j] *= f; }
        return o;
    }

    /** the lower-triangular L with L L^T = a, or null when a is not positive definite. */
    private static double[][] cholesky(double[][] a)
    {
        int n = a.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++) for (int j = 0; j <= i; j++)
        {
            double s = a[i][j];
            for (int k = 0; k < j; k++) s -= l[i][k] * l[j][k];
            if (i == j) { if (!(s > 0)) return null; l[i][i] = Math.sqrt(s); }
            else l[i][j] = s / l[j][j];
        }
        return l;
    }

    /** solves L^T x = z: the precision's Cholesky factor turned back into a covariance sample. */
    private static double[] backSolve(double[][] l, double[] z)
    {
        int n = z.length;
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--)
        {
            double s = z[i];
            for (int k = i + 1; k < n; k++) s -= l[k][i] * x[k];
            x[i] = s / l[i][i];
        }
        return x;
    }

    /** a chi-square draw with integer dof, as a sum of squared normals. */
    private static double chiSquare(Random r, double nu)
    {
        double s = 0;
        // The degrees of freedom are truncated to an integer, so a fractional nu loses its
        // fraction.
        for (int i = 0; i < (int) nu; i++) { double z = r.nextGaussian(); s += z * z; }
        return s;
    }

}
