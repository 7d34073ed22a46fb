package uk.co.weltevik.minerva.model.dbn;

import cern.jet.stat.Gamma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/**
 * Bayesian estimation of static (unknown but constant) parameters.
 *
 * Method: a Laplace approximation of the posterior seeds an adaptive mixture
 * of multivariate Student-t proposals (the first round draws from the prior);
 * all draws are importance-weighted against the likelihood by the mixture of
 * every round's proposal, which also gives an evidence estimate.
 * Reparameterisation is internal: proposals live on the whole real line and
 * draws are transformed to the prior's support, with the Jacobian in the
 * prior density.
 */
public final class DbnStatics {

    public static final int DEFAULT_PER_ROUND = 200;
    public static final int DEFAULT_ROUNDS = 6;

    private DbnStatics() {}

    /** The estimate: constrained draws, weights, and the diagnostics. */
    public static final class Fit {
        public List<String> ids;
        public double[][] draws;   // constrained parameter draws
        public double[] weights;   // normalised
        public double logEvidence; // log marginal likelihood estimate
        public double ess;
        public int evaluations;

        public double mean(int j) {
            double s = 0;
            for (int i = 0; i < draws.length; i++) s += weights[i] * draws[i][j];
            return s;
        }
        public double sd(int j) {
            double m = mean(j), s = 0;
            for (int i = 0; i < draws.length; i++)
                s += weights[i] * (draws[i][j] - m) * (draws[i][j] - m);
            return Math.sqrt(s); // weights sum to 1
        }
        /** Weighted quantile by the sorted CDF. */
        public double quantile(int j, double q) {
            Integer[] ix = new Integer[draws.length];
            for (int i = 0; i < ix.length; i++) ix[i] = i;
            Arrays.sort(ix, (a, b) ->
                    Double.compare(draws[a][j], draws[b][j]));
            double c = 0;
            for (int i : ix) {
                c += weights[i];
                // Returns the first sorted draw whose cumulative weight reaches q; rounding can
                // leave the total below 1, hence the fallback to the largest draw.
                if (c >= q) return draws[i][j];
            }
            return draws[ix[ix.length - 1]][j];
        }
        /** Equal-weight systematic resample of the draws. */
        public double[][] resample(int R, long seed) {
            int[] ix = NonlinearDbn.systematic(weights, new Random(seed));
            double[][] out = new double[R][];
            for (int r = 0; r < R; r++)
                out[r] = draws[ix[(int) ((long) r * ix.length / R)]].clone();
            return out;
        }
    }

    /* ---------------------------------------------------------- parameter */

    /** One parameter: its distribution and its support (for the transform). */
    static final class Prior {
        String dist;
        double[] p;
        double lo, hi; // support (infinite where unbounded)
        double logPdf(double x) { return DbnDistributions.logPdf(dist, p, x); }
    }

    static final Pattern DIST = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\((.*)\\)\\s*$");

    static Prior prior(String id, String expr) {
        Matcher m = DIST.matcher(expr);
        if (!m.find())
            throw new IllegalArgumentException("The prior of " + id + " (" + expr
                    + ") is not a distribution with numbers.");
        Prior pr = new Prior();
        pr.dist = m.group(1);
        // Parameters are split on commas only, so nested expressions are not accepted.
        String[] a = m.group(2).split(",");
        pr.p = new double[a.length];
        try {
            for (int i = 0; i < a.length; i++) pr.p[i] = Double.parseDouble(a[i].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The prior of " + id + " (" + expr
                    + ") must have numbers for its parameters.");
        }
        if (!DbnDistributions.known(pr.dist, pr.p.length))
            throw new IllegalArgumentException("The prior of " + id + " (" + expr
                    + "): " + pr.dist + " with " + pr.p.length + " parameters is not taken.");
        double[] s = DbnDistributions.support(pr.dist, pr.p);
        pr.lo = s[0];
        pr.hi = s[1];
        return pr;
    }

    /** Internal coordinate u (whole real line) -> constrained x. */
    static double toX(Prior p, double u) {
        boolean l = Double.isFinite(p.lo), h = Double.isFinite(p.hi);
        // Two-sided support uses a scaled logistic, e.g. lo = 0, hi = 1, u = 0 gives x = 0.5.
        if (l && h) return p.lo + (p.hi - p.lo) / (1.0 + Math.exp(-u));
        if (l) return p.lo + Math.exp(u);
        if (h) return p.hi - Math.exp(u);
        return u;
    }

    /** Constrained x -> internal coordinate. */
    static double toU(Prior p, double x) {
        boolean l = Double.isFinite(p.lo), h = Double.isFinite(p.hi);
        if (l && h) {
            double z = (x - p.lo) / (p.hi - p.lo);
            // Clamping z inside (0, 1) keeps the logit finite for draws on or beyond the support
            // edges.
            z = Math.min(Math.max(z, 1e-12), 0.999999999999);
            return Math.log(z / (1 - z));
        }
        // The floor 1e-300 makes a draw exactly on the bound map to a very negative but finite u.
        if (l) return Math.log(Math.max(x - p.lo, 1e-300));
        if (h) return Math.log(Math.max(p.hi - x, 1e-300));
        return x;
    }

    /** log|dx/du|: the change of density that uses priors in constrained form. */
    static double logJac(Prior p, double u) {
        boolean l = Double.isFinite(p.lo), h = Double.isFinite(p.hi);
        if (l && h) {
            double s = 1.0 / (1.0 + Math.exp(-u));
            // The floor keeps the log finite when the logistic saturates at large |u|.
            return Math.log(p.hi - p.lo) + Math.log(Math.max(s * (1 - s), 1e-300));
        }
        // For x = lo + e^u or hi − e^u, |dx/du| = e^u, so the log is u.
        return (l || h) ? u : 0.0; // one-sided: log|dx/du| = u
    }

    /* ---------------------------------------------------------- proposals */

    /** A multivariate Student-t (nu=5) proposal, shared by Laplace and rounds. */
    static final class Proposal {
        boolean prior;       // first round: the prior is the proposal
        double[] mu;
        double[][] chol;
        double logDetHalf;   // log det(L)
        int n;
    }

    static final double NU = 5.0;

    /** log density of the multivariate t(NU) proposal in the internal coordinates. */
    static double logT(Proposal q, double[] u) {
        int d = u.length;
        double[] e = new double[d];
        for (int i = 0; i < d; i++) e[i] = u[i] - q.mu[i];
        double[] z = new double[d]; // L z = e
        for (int i = 0; i < d; i++) {
            double s = e[i];
            for (int k = 0; k < i; k++) s -= q.chol[i][k] * z[k];
            z[i] = s / q.chol[i][i];
        }
        double dd = 0;
        for (double x : z) dd += x * x;
        // Density of a d-variate t with NU degrees of freedom; logDetHalf is log det L, i.e. half
        // the log det of the covariance.
        return Gamma.logGamma((NU + d) / 2) - Gamma.logGamma(NU / 2)
                - d / 2.0 * Math.log(NU * Math.PI)
                - q.logDetHalf - (NU + d) / 2.0 * Math.log1p(dd / NU);
    }

    /** Internal log-posterior: log prior density in constrained form + log-likelihood. */
    static double logPost(Prior[] pr, ToDoubleFunction<double[]> logLik, double[] u) {
        double[] x = new double[u.length];
        double lp = 0;
        for (int j = 0; j < u.length; j++) {
            x[j] = toX(pr[j], u[j]);
            lp += pr[j].logPdf(x[j]) + logJac(pr[j], u[j]);
        }
        // Prior outside its support short-circuits before the likelihood is called.
        if (!(lp > Double.NEGATIVE_INFINITY)) return Double.NEGATIVE_INFINITY;
        double l;
        try {
            l = logLik.applyAsDouble(x);
        } catch (RuntimeException e) {
            // A likelihood that throws is treated as zero likelihood, so the optimiser and
            // samplers can walk into invalid regions.
            return Double.NEGATIVE_INFINITY; // inadmissible parameters: zero likelihood
        }
        return Double.isNaN(l) ? Double.NEGATIVE_INFINITY : lp + l;
    }

    /** Laplace approximation of the internal log-posterior: the best of 40 prior
     * draws is refined by Nelder-Mead, and the finite-difference Hessian at the
     * mode gives the (widened) covariance of a t proposal. Null when no usable
     * mode is found. */
    static Proposal laplace(Prior[] pr, ToDoubleFunction<double[]> logLik, Random rng) {
        int d = pr.length;
        double[] best = null;
        double bestV = Double.NEGATIVE_INFINITY;
        // Forty prior draws mapped to u; if every one has log-posterior −∞ (or NaN), best stays
        // null and no Laplace proposal is made.
        for (int i = 0; i < 40; i++) { // a diffuse cloud in the internal space
            double[] u = new double[d];
            for (int j = 0; j < d; j++)
                u[j] = toU(pr[j], DbnDistributions.sample(pr[j].dist, pr[j].p, rng));
            double v = logPost(pr, logLik, u);
            if (v > bestV) { bestV = v; best = u; }
        }
        if (best == null) return null;
        // Nelder-Mead maximisation of the log-posterior
        double[][] sx = new double[d + 1][];
        double[] fv = new double[d + 1];
        sx[0] = best;
        fv[0] = bestV;
        for (int j = 0; j < d; j++) {
            sx[j + 1] = best.clone();
            // The initial simplex steps one unit along each internal axis, a scale suited to logit
            // and log coordinates.
            sx[j + 1][j] += 1.0;
            fv[j + 1] = logPost(pr, logLik, sx[j + 1]);
        }
        for (int it = 0; it < 200 * d; it++) {
            Integer[] ix = new Integer[d + 1];
            for (int i = 0; i <= d; i++) ix[i] = i;
            double[] f = fv;
            // Sorted best first, since this maximises; sx[d] is the worst vertex to be replaced.
            Arrays.sort(ix, (a, b) -> Double.compare(f[b], f[a]));
            double[][] sx2 = new double[d + 1][];
            double[] fv2 = new double[d + 1];
            for (int i = 0; i <= d; i++) { sx2[i] = sx[ix[i]]; fv2[i] = fv[ix[i]]; }
            sx = sx2; fv = fv2;
            double spread = 0;
            for (int i = 1; i <= d; i++)
                for (int j = 0; j < d; j++)
                    spread = Math.max(spread, Math.abs(sx[i][j] - sx[0][j]));
            // Stops when the simplex is within 1e-6 of the best vertex in every coordinate and the
            // values agree to 1e-8, or after 200·d iterations.
            if (spread < 1e-6 && Math.abs(fv[0] - fv[d]) < 1e-8) break;
            double[] c = new double[d];
            for (int i = 0; i < d; i++)
                for (int j = 0; j < d; j++) c[j] += sx[i][j] / d;
            double[] xr = new double[d], xe = new double[d], xc = new double[d];
            for (int j = 0; j < d; j++) xr[j] = c[j] + (c[j] - sx[d][j]);
            double fr = logPost(pr, logLik, xr);
            if (fr > fv[0]) {
                for (int j = 0; j < d; j++) xe[j] = c[j] + 2 * (c[j] - sx[d][j]);
                double fe = logPost(pr, logLik, xe);
                if (fe > fr) { sx[d] = xe; fv[d] = fe; }
                else { sx[d] = xr; fv[d] = fr; }
            } else if (fr > fv[d - 1]) {
                sx[d] = xr; fv[d] = fr;
            } else {
                for (int j = 0; j < d; j++) xc[j] = c[j] + 0.5 * (sx[d][j] - c[j]);
                double fc = logPost(pr, logLik, xc);
                if (fc > fv[d]) { sx[d] = xc; fv[d] = fc; }
                else // shrink
                    for (int i = 1; i <= d; i++) {
                        for (int j = 0; j < d; j++)
                            sx[i][j] = sx[0][j] + 0.5 * (sx[i][j] - sx[0][j]);
                        fv[i] = logPost(pr, logLik, sx[i]);
                    }
            }
        }
        int bi = 0;
        for (int i = 1; i <= d; i++) if (fv[i] > fv[bi]) bi = i;
        double[] mode = sx[bi];
        double f0 = fv[bi];
        if (!(f0 > Double.NEGATIVE_INFINITY)) return null;
        // the Hessian of the log-posterior at the mode; the covariance is its
        // negative inverse; a surface that curves upward is not a mode
        double h = 1e-3;
        double[][] nh = new double[d][d];
        for (int a = 0; a < d; a++)
            for (int b = a; b < d; b++) {
                double v;
                if (a == b) {
                    double[] up = mode.clone(), dn = mode.clone();
                    up[a] += h;
                    dn[a] -= h;
                    // Central second differences with step h = 1e-3 in u; the sign is flipped so
                    // nh is the negative Hessian, positive definite at a proper maximum.
                    v = -(logPost(pr, logLik, up) - 2 * f0 + logPost(pr, logLik, dn)) / (h * h);
                } else {
                    double[] pp = mode.clone(), pm = mode.clone(), mp = mode.clone(), mm = mode.clone();
                    pp[a] += h;
                    pp[b] += h;
                    pm[a] += h;
                    pm[b] -= h;
                    mp[a] -= h;
                    mp[b] += h;
                    mm[a] -= h;
                    mm[b] -= h;
                    v = -(logPost(pr, logLik, pp) - logPost(pr, logLik, pm)
                            - logPost(pr, logLik, mp) + logPost(pr, logLik, mm)) / (4 * h * h);
                }
                nh[a][b] = v;
                nh[b][a] = v;
            }
        // A singular or non-positive-definite negative Hessian yields no proposal (null) rather
        // than an invalid covariance.
        double[][] cov = invert(nh);
        if (cov == null) return null;
        for (int a = 0; a < d; a++) {
            if (!(cov[a][a] > 0) || !Double.isFinite(cov[a][a])) return null;
            // Multiplying the covariance by 2.25 widens each standard deviation by 1.5.
            for (int b = 0; b < d; b++) cov[a][b] *= 2.25; // widen the scale by 1.5
        }
        Proposal q = new Proposal();
        q.mu = mode;
        q.chol = NonlinearDbn.cholesky(cov);
        if (q.chol == null) return null;
        double ld = 0;
        for (int a = 0; a < d; a++) ld += Math.log(q.chol[a][a]);
        q.logDetHalf = ld;
        return q;
    }

    /** Inverse of a small matrix by Gauss-Jordan with partial pivoting; null when singular. */
    static double[][] invert(double[][] a) {
        int n = a.length;
        double[][] m = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n + i] = 1;
        }
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++)
                if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) piv = r;
            // Pivots below 1e-300 or not finite are treated as singular.
            if (Math.abs(m[piv][c]) < 1e-300 || !Double.isFinite(m[piv][c])) return null;
            double[] t = m[c];
            m[c] = m[piv];
            m[piv] = t;
            double v = m[c][c];
            for (int k = 0; k < 2 * n; k++) m[c][k] /= v;
            for (int r = 0; r < n; r++)
                if (r != c) {
                    double f = m[r][c];
                    if (f != 0) for (int k = 0; k < 2 * n; k++) m[r][k] -= f * m[c][k];
                }
        }
        double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) System.arraycopy(m[i], n, out[i], 0, n);
        return out;
    }

    /* ---------------------------------------------------------------- fit */

    /**
     * Fit the static parameters.
     * @param ids parameter names
     * @param priors their distribution expressions, aligned with ids
     * @param logLik log-likelihood at constrained values
     * @param perRound draws per round
     * @param rounds rounds (the first uses the prior as proposal)
     */
    public static Fit fit(List<String> ids, List<String> priors,
                          ToDoubleFunction<double[]> logLik, int perRound, int rounds, long seed) {
        return fit(ids, priors, logLik, logLik, perRound, rounds, seed);
    }

    /**
     * Fit with a separate likelihood for the search: the Laplace seed evaluates
     * logLikSmooth, the importance weights use logLik.
     */
    public static Fit fit(List<String> ids, List<String> priors,
                          ToDoubleFunction<double[]> logLik, ToDoubleFunction<double[]> logLikSmooth,
                          int perRound, int rounds, long seed) {
        int d = ids.size();
        Prior[] pr = new Prior[d];
        for (int j = 0; j < d; j++) pr[j] = prior(ids.get(j), priors.get(j));
        Random rng = new Random(seed);

        List<double[]> us = new ArrayList<>(), xs = new ArrayList<>();
        List<Double> ll = new ArrayList<>(), lpu = new ArrayList<>();
        List<Proposal> props = new ArrayList<>();
        double[] logW = new double[0];
        // The Laplace search uses logLikSmooth with the same rng, so it consumes random numbers
        // before round 0 and changes its draws.
        Proposal laplace = laplace(pr, logLikSmooth, rng);

        for (int r = 0; r < rounds; r++) {
            Proposal q = new Proposal();
            q.n = perRound;
            if (r == 0) {
                q.prior = true;
                // The prior round takes a quarter of perRound, at least one draw, so the prior
                // component stays in the mixture as a defensive heavy tail without dominating.
                q.n = Math.max(1, perRound / 4);
            } else if (r == 1 && laplace != null) {
                // the second round draws from the Laplace approximation
                q.mu = laplace.mu;
                q.chol = laplace.chol;
                q.logDetHalf = laplace.logDetHalf;
            } else {
                // Weights come from logW of the previous round, aligned with us by index.
                double[] w = NonlinearDbn.normalised(logW);
                double[] mu = new double[d];
                for (int i = 0; i < us.size(); i++)
                    for (int j = 0; j < d; j++) mu[j] += w[i] * us.get(i)[j];
                double[][] C = new double[d][d];
                for (int i = 0; i < us.size(); i++)
                    for (int a = 0; a < d; a++)
                        for (int b = 0; b < d; b++)
                            C[a][b] += w[i] * (us.get(i)[a] - mu[a]) * (us.get(i)[b] - mu[b]);
                // defensive inflation of the weighted covariance, stronger
                // when the effective sample size is small
                double essNow = NonlinearDbn.ess(w);
                // Inflation 4 when the effective sample size is below 20, else 1.5, guards against
                // a covariance collapsed onto a few heavy draws.
                double inflate = essNow < 20 ? 4.0 : 1.5;
                for (int a = 0; a < d; a++)
                    for (int b = 0; b < d; b++) C[a][b] *= inflate;
                // A floor on the variances keeps Cholesky from failing on a coordinate whose
                // weighted draws are all equal.
                for (int a = 0; a < d; a++) C[a][a] = Math.max(C[a][a], 1e-8);
                q.mu = mu;
                q.chol = NonlinearDbn.cholesky(C);
                if (q.chol == null) {
                    // fall back to the diagonal rather than lose the round
                    q.chol = new double[d][d];
                    // The diagonal fallback keeps the log determinant consistent: with chol
                    // diagonal, logDetHalf is the sum of log standard deviations.
                    for (int a = 0; a < d; a++) q.chol[a][a] = Math.sqrt(C[a][a]);
                }
                double ld = 0;
                for (int a = 0; a < d; a++) ld += Math.log(q.chol[a][a]);
                q.logDetHalf = ld;
            }
            props.add(q);

            // draw the round's samples; the likelihoods are evaluated in parallel
            int nq = q.n;
            double[][] newU = new double[nq][d], newX = new double[nq][d];
            for (int i = 0; i < nq; i++) {
                if (q.prior) {
                    for (int j = 0; j < d; j++) {
                        newX[i][j] = DbnDistributions.sample(pr[j].dist, pr[j].p, rng);
                        newU[i][j] = toU(pr[j], newX[i][j]);
                    }
                } else {
                    // t(NU): Gaussian scaled by sqrt(NU / chi2(NU))
                    double[] z = new double[d];
                    for (int j = 0; j < d; j++) z[j] = rng.nextGaussian();
                    // A chi-square with NU degrees of freedom is twice a Gamma(NU/2) draw; scaling
                    // the correlated Gaussian by sqrt(NU/chi) makes a multivariate t(NU), matching
                    // logT.
                    double chi = 2 * DbnDistributions.gamma(NU / 2, rng);
                    double sc = Math.sqrt(NU / chi);
                    for (int a = 0; a < d; a++) {
                        double s = q.mu[a];
                        // chol is lower triangular, so only columns up to a contribute; one shared
                        // sc per draw keeps the t's dependence between coordinates.
                        for (int b = 0; b <= a; b++) s += q.chol[a][b] * z[b] * sc;
                        newU[i][a] = s;
                        newX[i][a] = toX(pr[a], s);
                    }
                }
            }
            double[] newLl = new double[nq];
            // Only the likelihood is evaluated in parallel; all random numbers are taken earlier
            // on the one seeded Random, so a seed reproduces the draws regardless of thread order.
            // Each index writes its own slot of newLl.
            IntStream.range(0, nq).parallel().forEach(idx -> {
                double v;
                try {
                    v = logLik.applyAsDouble(newX[idx]);
                } catch (RuntimeException e) {
                    v = Double.NEGATIVE_INFINITY;
                }
                newLl[idx] = Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
            });
            for (int i = 0; i < nq; i++) {
                us.add(newU[i]);
                xs.add(newX[i]);
                ll.add(newLl[i]);
                double lp = 0;
                for (int j = 0; j < d; j++) lp += pr[j].logPdf(newX[i][j]) + logJac(pr[j], newU[i][j]);
                lpu.add(lp);
            }

            // weights by the defensive mixture over all rounds' draws
            int N = us.size(), total = 0;
            for (Proposal p : props) total += p.n;
            logW = new double[N];
            // Every round recomputes the weights of all earlier draws against the full, grown
            // mixture, so the cost is draws × proposals density evaluations per round.
            for (int i = 0; i < N; i++) {
                double mx = Double.NEGATIVE_INFINITY;
                double[] lq = new double[props.size()];
                for (int k = 0; k < props.size(); k++) {
                    Proposal p = props.get(k);
                    // The mixture weights each round's proposal by its share of all draws; e.g.
                    // rounds of 50, 200, 200 give log(50/450), log(200/450), log(200/450). The
                    // prior component's density in u is the prior plus Jacobian, which is exactly
                    // lpu.
                    lq[k] = Math.log((double) p.n / total)
                            + (p.prior ? lpu.get(i) : logT(p, us.get(i)));
                    mx = Math.max(mx, lq[k]);
                }
                double s = 0;
                for (double x : lq) s += Math.exp(x - mx);
                double lmix = mx + Math.log(s);
                // Log importance weight = log prior (with Jacobian) + log-likelihood − log mixture
                // density, all in u-space, so the Jacobian cancels between target and the prior
                // component. A draw with zero likelihood gets −∞ and zero weight; NaN is mapped
                // there too.
                double v = lpu.get(i) + ll.get(i) - lmix;
                logW[i] = Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
            }
        }

        Fit f = new Fit();
        f.ids = new ArrayList<>(ids);
        f.draws = xs.toArray(new double[0][]);
        f.weights = NonlinearDbn.normalised(logW);
        double mx = Double.NEGATIVE_INFINITY;
        for (double x : logW) mx = Math.max(mx, x);
        double s = 0;
        for (double x : logW) s += Math.exp(x - mx);
        // the log of the mean importance weight
        f.logEvidence = mx == Double.NEGATIVE_INFINITY ? Double.NEGATIVE_INFINITY
                : mx + Math.log(s / logW.length);
        f.ess = NonlinearDbn.ess(f.weights);
        f.evaluations = xs.size();
        return f;
    }
}
