package uk.co.weltevik.minerva.model.particle;

import java.util.Map;

/**
 * A count, binomial or volatility series with a correlated latent path - a
 * random walk, or a mean-reverting autoregression - whose marginal likelihood
 * integrates the path out.
 *
 * <p>A fixed log-linear regression contribution is added to the latent value
 * at each point, so the path explains what the contribution leaves over.
 *
 * <p>The marginal likelihood is approximated by Laplace's method with a
 * correction from the third and fourth derivatives of the data likelihood,
 * and computed exactly by forward filtering on a grid. Draws of the path come
 * from the grid posterior where that is available, and from the Laplace
 * approximation otherwise.
 */
public final class LatentSeries implements SeriesModels.Model {

    final int code;                    // observation type: 8 Poisson, 9 binomial, otherwise zero-mean normal with variance exp(x)
    final double[] y;
    final double[] n;
    final int start;                   // first observed point scored as predictive
    final boolean rw;
    final double sw;                   // state innovation standard deviation
    final double mu;                   // mean-reversion level (0 for the random walk)
    final double phi;                  // mean-reversion pull (1 for the random walk)
    final double m0, p0;               // start of the level: mean and variance
    final double sens, spec;           // imperfect test: sensitivity/specificity (binomial only)
    final boolean test;                // the binomial series carries a fitted test
    final boolean ok;
    final double[] eta;                // fixed log-linear contribution per point
    final double[] etaF;               // nullable: contribution at each forecast step

    LatentSeries(int code, Map<String, Double> c, double[] y, int start, Map<String, Double> p) {
        this.code = code;
        this.y = y;
        this.start = start;
        this.n = new double[y.length];
        for (int t = 0; t < y.length; t++) n[t] = c.getOrDefault("n" + t, 1.0);
        // Only code 10 is mean-reverting. Every other code, including 8 and 9, is a random walk.
        this.rw = code != 10;
        if (rw) {
            this.sw = SeriesModels.get(p, "sw");
            this.mu = 0; this.phi = 1;
            // Where the level starts, and how uncertainly.
            this.m0 = c.getOrDefault("__m0", 0.0);
            this.p0 = c.getOrDefault("__p0", 4.0);
        } else {
            this.sw = SeriesModels.get(p, "sigma");
            this.mu = SeriesModels.get(p, "mu");
            this.phi = SeriesModels.get(p, "persistence");
            // the stationary distribution of the process
            this.m0 = mu;
            // This is the stationary variance sw^2/(1-phi^2). The floor keeps it finite as |phi|
            // approaches 1. For example, sw = 0.3 and phi = 0.8 give 0.09/0.36 = 0.25.
            this.p0 = sw * sw / Math.max(1 - phi * phi, 1e-12);
        }
        Double se = p.get("sens"), sp = p.get("spec");
        this.test = code == 9 && se != null && sp != null;
        this.sens = test ? se : 1.0;
        this.spec = test ? sp : 1.0;
        int nx = (int) Math.round(c.getOrDefault("__nx", 0.0));
        double[][] r = nx > 0 ? SeriesModels.regression(c, p, y.length, nx) : null;
        this.eta = r != null ? r[0] : new double[y.length];
        this.etaF = r != null ? r[1] : null;
        // When ok is false, logLik and exactLogLik return -infinity and verifyGrid returns true
        // without computing anything. nx > 0 is accepted only when the regression returned a
        // result.
        this.ok = (nx == 0 || r != null) && sw > 0 && Double.isFinite(sw)
            && (rw || (Double.isFinite(mu) && phi > -1 && phi < 1))
            && (!test || (sens >= 0 && sens <= 1 && spec >= 0 && spec <= 1));
    }

    /**
     * Log-density, its first derivative and the observed information with
     * respect to the latent value x.
     */
    double[] obs(int t, double x0) {
        final double yt = y[t];
        final double x = x0 + eta[t];
        if (Double.isNaN(yt))  // a missing point carries information only through the level
            return new double[]{0, 0, 0};
        switch (code) {
            case 8 -> {
                double lam = n[t] * Math.exp(x);
                return new double[]{yt * Math.log(n[t]) + yt * x - lam - lgamma(yt + 1),
                    yt - lam, lam};
            }
            case 9 -> {
                // A test with sensitivity and specificity turns the latent proportion
                // into the positivity rate, observed with binomial sampling at n per
                // point.
                double pi = expit(x);
                double d = pi * (1 - pi);
                double J = sens - (1 - spec);
                double pr = sens * pi + (1 - spec) * (1 - pi);
                // pr is clamped away from 0 and 1 so that both logs and the division by pr(1-pr)
                // stay finite. This matters at the edges, for example with spec = 1 and pi near 0.
                pr = Math.min(Math.max(pr, 1e-300), 1 - 1e-16);
                double dp = J * d;
                double ll = lgamma(n[t] + 1) - lgamma(yt + 1) - lgamma(n[t] - yt + 1)
                    + yt * Math.log(pr) + (n[t] - yt) * Math.log(1 - pr);
                double g1 = (yt / pr - (n[t] - yt) / (1 - pr)) * dp;
                // This is the expected (Fisher) information in x: n dp^2/(pr(1-pr)). It is always
                // positive, unlike the observed second derivative, so the Newton curvature stays
                // positive definite. It is floored at 1e-12 for the same reason.
                double info = n[t] * dp * dp / (pr * (1 - pr));
                return new double[]{ll, g1, Math.max(info, 1e-12)};
            }
            default -> {  // zero-mean normal with variance exp(x)
                double v = yt * yt * Math.exp(-x);
                return new double[]{-0.5 * (SeriesModels.LOG2PI + x + v),
                    -0.5 + 0.5 * v, Math.max(0.5 * v, 1e-12)};
            }
        }
    }

    /** Prior precision as a symmetric tridiagonal, plus the prior mean. */
    double[][] prior(int T) {
        // e has max(T-1, 0) entries, so it is empty for a single point. The loop below then never
        // runs.
        double[] d = new double[T], e = new double[Math.max(T - 1, 0)], m = new double[T];
        double q = 1 / (sw * sw);
        // rw is false only when mu is m0, so both branches fill the same value. The prior mean is
        // flat across the path.
        java.util.Arrays.fill(m, rw ? m0 : mu);
        // Only the first state has the start variance p0. Each later state adds the transition
        // precision q to its own diagonal, phi^2 q to the previous diagonal, and -phi q to the
        // coupling between them.
        d[0] += 1 / p0;
        for (int t = 1; t < T; t++) {
            d[t] += q;
            d[t - 1] += phi * phi * q;
            e[t - 1] -= phi * q;
        }
        return new double[][]{d, e, m};
    }

    /** The prior's part of the log-determinant in the marginal likelihood. */
    double logDetPrior(int T) {
        // The precision has a unit-determinant tridiagonal factor with diagonal 1/p0 and then
        // 1/sw^2 for each later step, for any phi. That makes its log-determinant -log p0 - (T-1)
        // log sw^2. For example, p0 = 4, sw = 0.5 and T = 3 give -log 4 + 2 log 4 = log 4.
        return -Math.log(p0) - (T - 1) * Math.log(sw * sw);
    }

    /**
     * Maximises the latent path and applies the Laplace approximation.
     *
     * @return {@code [0]} the approximate marginal log-likelihood; the mode is
     *      written to {@code out} when it is not null
     */
    double[] laplace(int T, double[] out) {
        double[][] pr = prior(T);
        double[] d0 = pr[0], e0 = pr[1], m = pr[2];
        // a per-point starting guess; the Newton iterations then find the mode
        double[] x = out != null ? out : new double[T];
        for (int t = 0; t < T; t++) x[t] = startValue(t, m[t] + eta[t]) - eta[t];
        double f = objective(x, d0, e0, m, T);
        double[] d = new double[T], g = new double[T], step = new double[T];
        for (int it = 0; it < 100; it++) {
            for (int t = 0; t < T; t++) {
                double[] o = obs(t, x[t]);
                double qx = d0[t] * (x[t] - m[t]);
                if (t > 0) qx += e0[t - 1] * (x[t - 1] - m[t - 1]);
                if (t < T - 1) qx += e0[t] * (x[t + 1] - m[t + 1]);
                // g is the gradient of the objective, data score minus Q(x - m). The Newton step
                // solves (Q + W) step = g, where W is the per-point information.
                g[t] = o[1] - qx;
                d[t] = d0[t] + o[2];
            }
            solve(d, e0, g, step, T);
            double lam = 1, fn;
            double[] xn = new double[T];
            while (true) {
                for (int t = 0; t < T; t++) xn[t] = x[t] + lam * step[t];
                fn = objective(xn, d0, e0, m, T);
                // Backtracking halves the step until the objective stops decreasing, allowing
                // 1e-12 of slack. Below lam = 1e-6 the step is accepted anyway, so the loop always
                // ends.
                if (fn >= f - 1e-12 || lam < 1e-6) break;
                lam *= 0.5;
            }
            double mx = 0;
            for (int t = 0; t < T; t++) mx = Math.max(mx, Math.abs(xn[t] - x[t]));
            System.arraycopy(xn, 0, x, 0, T);
            f = fn;
            // The loop stops once the largest coordinate change falls under 1e-9, or after 100
            // iterations. In either case x holds the last accepted iterate.
            if (mx < 1e-9) break;
        }
        // Laplace with a correction from the third and fourth derivatives of
        // the data likelihood:
        //
        //   log Z ~= f(mode) + 0.5 log|Q| - 0.5 log|H| + correction.
        //
        // Where the curvature is not positive definite the expansion says
        // nothing, and the plain Laplace determinant is used instead.
        double[] so = secondOrder(x, d0, e0, T);
        // The plain Laplace estimate is log Z ~= f(mode) + 0.5 log|Q| - 0.5 log|H|, and the
        // correction from secondOrder is added to it. logDetPrior gives log|Q| for this prior, and
        // so[0] gives log|H|.
        if (so != null) return new double[]{f + 0.5 * logDetPrior(T) - 0.5 * so[0] + so[1]};
        // This is the fallback used when secondOrder found the curvature not positive definite or
        // the correction not finite. It rebuilds the curvature at the mode from the prior
        // precision plus the observed information and uses the plain Laplace determinant.
        for (int t = 0; t < T; t++) d[t] = d0[t] + obs(t, x[t])[2];
        return new double[]{f + 0.5 * logDetPrior(T) - 0.5 * logDetTri(d, e0, T)};
    }

    /** Negative second, third and fourth derivatives of the data log-likelihood in x. */
    double[] higher(int t, double x0) {
        final double yt = y[t];
        final double x = x0 + eta[t];
        if (Double.isNaN(yt)) return new double[]{0, 0, 0};
        switch (code) {
            case 8 -> {
                double lam = n[t] * Math.exp(x);
                return new double[]{lam, -lam, -lam};
            }
            case 9 -> {
                // log-lik = C + yt*log pr + (n-yt)*log(1-pr) with pr = sens*pi +
                // (1-spec)*(1-pi) and pi = expit(x). Every derivative of pi
                // carries a factor of pi(1-pi); the derivatives in pr are pushed
                // through to x by Faa di Bruno's formula.
                double pi = expit(x), d = pi * (1 - pi);
                double J = sens - (1 - spec);
                double p1 = J * d;
                double p2 = J * d * (1 - 2 * pi);
                double p3 = J * d * (1 - 6 * pi + 6 * pi * pi);
                double p4 = J * d * (1 - 2 * pi) * (1 - 12 * pi + 12 * pi * pi);
                double pr = Math.min(Math.max(sens * pi + (1 - spec) * (1 - pi), 1e-300),
                    1 - 1e-16), q = 1 - pr;
                double m = n[t] - yt;
                double l1 = yt / pr - m / q, l2 = -yt / (pr * pr) - m / (q * q),
                    l3 = 2.0 * yt / (pr * pr * pr) - 2.0 * m / (q * q * q),
                    l4 = -6.0 * yt / (pr * pr * pr * pr) - 6.0 * m / (q * q * q * q);
                // Faa di Bruno's formula gives the chain-rule derivatives of l(pr(x)). f2 uses l''
                // p1^2 + l' p2, and f3 and f4 add the higher terms.
                double f2 = l2 * p1 * p1 + l1 * p2;
                double f3 = l3 * p1 * p1 * p1 + 3 * l2 * p1 * p2 + l1 * p3;
                double f4 = l4 * p1 * p1 * p1 * p1 + 6 * l3 * p1 * p1 * p2
                    + l2 * (3 * p2 * p2 + 4 * p1 * p3) + l1 * p4;
                // The first entry is negated to give the curvature. The third and fourth
                // derivatives keep their sign, matching the Poisson entries {lam, -lam, -lam}.
                return new double[]{-f2, f3, f4};
            }
            default -> {
                double v = yt * yt * Math.exp(-x);
                // The derivatives of -v/2 in x alternate in sign, since dv/dx = -v. This gives
                // curvature v/2, third derivative v/2 and fourth derivative -v/2.
                return new double[]{0.5 * v, 0.5 * v, -0.5 * v};
            }
        }
    }

    /**
     * The log-determinant of the joint curvature and the correction terms of
     * the expansion, from a band of the curvature's inverse. Returns null when
     * the curvature is not positive definite or the correction is not finite.
     */
    double[] secondOrder(double[] x, double[] d0, double[] e0, int T) {
        double[] h = new double[T], g3 = new double[T], g4 = new double[T];
        for (int t = 0; t < T; t++) {
            double[] o = higher(t, x[t]);
            h[t] = d0[t] + o[0];
            g3[t] = o[1];
            g4[t] = o[2];
        }
        // This is an LDL^T factorisation of the tridiagonal H. Its diagonal pivots D give log|H|,
        // and any pivot that is not positive shows H is not positive definite.
        double[] D = new double[T], l = new double[T];
        D[0] = h[0];
        if (!(D[0] > 0)) return null;
        double logDet = Math.log(D[0]), maxL = 0;
        for (int t = 1; t < T; t++) {
            l[t] = e0[t - 1] / D[t - 1];
            D[t] = h[t] - l[t] * e0[t - 1];
            if (!(D[t] > 0)) return null;
            logDet += Math.log(D[t]);
            maxL = Math.max(maxL, Math.abs(l[t]));
        }
        // the inverse decays geometrically away from the diagonal, so only a
        // band of width B is computed
        int B = maxL < 1e-12 ? 0 : (int) Math.min(T - 1,
            Math.min(400, Math.ceil(Math.log(1e-12) / Math.log(Math.min(maxL, 1 - 1e-6)))));
        double[] diag = new double[T];
        double[] row = new double[B + 1], next = new double[B + 1];
        double a = 0, b = 0, c = 0;  // sum g4 q^2, and the two g3 g3 sums
        for (int t = T - 1; t >= 0; t--) {
            // The covariance band is rebuilt from the bottom up using the LDL^T recursion. Row t
            // takes entries of row t+1 (next) shifted by one, and the last row starts from 1/D.
            if (t == T - 1) row[0] = 1 / D[t];
            else {
                for (int k = 1; k <= B && t + k < T; k++) row[k] = -l[t + 1] * next[k - 1];
                row[0] = 1 / D[t] - (B >= 1 ? l[t + 1] * row[1] : 0);
            }
            diag[t] = row[0];
            a += g4[t] * row[0] * row[0];
            if (g3[t] != 0) {
                double s3 = row[0] * row[0] * row[0];
                b += g3[t] * g3[t] * s3;
                c += g3[t] * g3[t] * s3;
                for (int k = 1; k <= B && t + k < T; k++) {
                    int s = t + k;
                    double sts = row[k];
                    double w = 2 * g3[t] * g3[s];
                    // Off-diagonal pairs (t, s) are counted twice, which is why w has the factor
                    // 2. The diag[s] used here was set in an earlier iteration, because s > t.
                    b += w * row[0] * diag[s] * sts;
                    c += w * sts * sts * sts;
                }
            }
            double[] tmp = next;
            next = row;
            row = tmp;
        }
        // a is the fourth-derivative term sum g4 S_tt^2, and b and c are the two third-derivative
        // contractions. They are weighted 1/8, 1/8 and 1/12.
        double corr = a / 8 + b / 8 + c / 12;
        return Double.isFinite(corr) ? new double[]{logDet, corr} : null;
    }

    /** A starting value for the latent x at one point. */
    private double startValue(int t, double prior) {
        final double yt = y[t];
        if (Double.isNaN(yt)) return prior;
        switch (code) {
            // Adding 0.5 keeps the log finite when the count is zero. For example, y = 0 with n =
            // 2 starts at log 0.25.
            case 8 -> { return Math.log((yt + 0.5) / n[t]); }
            case 9 -> {
                // with an imperfect test, the observed rate is inverted to the
                // underlying proportion
                double r = (yt + 0.5) / (n[t] + 1);
                // The observed rate r is inverted through r = sens pi + (1-spec)(1-pi), then
                // clamped to [0.01, 0.99] so the logit stays finite. The denominator has a floor
                // of 0.001 for tests with little information.
                if (test) r = Math.min(Math.max((r + spec - 1.0) / Math.max(sens + spec - 1.0, 0.001),
                    0.01), 0.99);
                return Math.log(r / (1 - r));
            }
            // the log of the squared observation, kept off zero
            default -> { return Math.log(yt * yt + 1e-8 * (1 + Math.abs(prior))); }
        }
    }

    private double objective(double[] x, double[] d0, double[] e0, double[] m, int T) {
        double s = 0, q = 0;
        for (int t = 0; t < T; t++) {
            s += obs(t, x[t])[0];
            double u = x[t] - m[t];
            q += d0[t] * u * u;
            // The cross term appears twice because the precision is symmetric. e0 holds only the
            // upper off-diagonal.
            if (t < T - 1) q += 2 * e0[t] * u * (x[t + 1] - m[t + 1]);
        }
        return s - 0.5 * q;
    }

    /** Solves the symmetric tridiagonal system. */
    static void solve(double[] d, double[] e, double[] b, double[] z, int T) {
        double[] D = new double[T], l = new double[T], v = new double[T];
        D[0] = d[0];
        v[0] = b[0];
        for (int t = 1; t < T; t++) {
            l[t] = e[t - 1] / D[t - 1];
            D[t] = d[t] - l[t] * e[t - 1];
            v[t] = b[t] - l[t] * v[t - 1];
        }
        z[T - 1] = v[T - 1] / D[T - 1];
        for (int t = T - 2; t >= 0; t--)
            z[t] = v[t] / D[t] - l[t + 1] * z[t + 1];
    }

    /** Log-determinant of the symmetric tridiagonal, in one pass. */
    static double logDetTri(double[] d, double[] e, int T) {
        double D = d[0], s = Math.log(D);
        for (int t = 1; t < T; t++) {
            // These are the LDL^T pivots. A pivot that is not positive makes the log NaN, and no
            // check is made here.
            D = d[t] - e[t - 1] * e[t - 1] / D;
            s += Math.log(D);
        }
        return s;
    }

    /* --------------------- the Model contract --------------------- */

    @Override
    public double logLik() {
        if (!ok) return Double.NEGATIVE_INFINITY;
        int T = y.length;
        double all = laplace(T, null)[0];
        if (start <= 0) return all;
        // The score covers only the points from start on. It is the difference between two Laplace
        // marginals, log p(y_0..T-1) - log p(y_0..start-1).
        double before = laplace(Math.min(start, T), null)[0];
        return all - before;
    }

    @Override
    public boolean approximateLikelihood() { return rw; }

    /** The exact integrated likelihood, by grid forward filtering. */
    private double exactLl = Double.NaN;
    private int exactG;
    private double gridLo = Double.NaN, gridHi = Double.NaN;
    private double[][] filtered;       // posterior after each point, kept for backward sampling
    private int sharedG;               // grid size set from outside, or 0
    private double sMax;               // largest Laplace posterior sd along the mode
    private boolean converged;         // whether the grid-doubling check agreed

    /** 20-point Gauss-Hermite nodes and weights for a standard normal. */
    static final double[] GH_X, GH_W;
    static {
        int k = 20;
        GH_X = new double[k];
        GH_W = new double[k];
        // Golub-Welsch on the Jacobi matrix of probabilists' Hermite polynomials
        double[][] J = new double[k][k];
        for (int i = 1; i < k; i++) { J[i][i - 1] = Math.sqrt(i); J[i - 1][i] = Math.sqrt(i); }
        double[][] V = new double[k][k];
        double[] ev = jacobiEigen(J, V);
        for (int i = 0; i < k; i++) {
            GH_X[i] = ev[i];
            // In Golub-Welsch, each weight is the squared first component of its eigenvector times
            // mu_0. mu_0 is 1 for a standard normal, so the weights sum to 1.
            GH_W[i] = V[0][i] * V[0][i];  // mu_0 = 1
        }
    }

    /** An integration range from the Laplace path, padded for the tails. */
    private void gridRange() {
        int T = y.length;
        double[] x = new double[T];
        laplace(T, x);
        double[][] pr = prior(T);
        sMax = 0;
        for (int t = 0; t < T; t++)
            sMax = Math.max(sMax, 1 / Math.sqrt(pr[0][t] + obs(t, x[t])[2]));
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int t = 0; t < T; t++) { lo = Math.min(lo, x[t]); hi = Math.max(hi, x[t]); }
        // The grid is padded by ten of the largest posterior sds beyond the mode's extremes. A
        // flat mode would give an empty range, so the line below widens it by 1 on each side.
        double pad = 10 * sMax;
        gridLo = lo - pad;
        gridHi = hi + pad;
        if (!(gridHi > gridLo)) { gridLo -= 1; gridHi += 1; }
    }

    /** The marginal log-likelihood by forward filtering on a grid of G points. */
    double gridLogLik(int G, boolean keep) {
        int T = y.length;
        double dx = (gridHi - gridLo) / (G - 1);
        double[] x = new double[G];
        for (int i = 0; i < G; i++) x[i] = gridLo + i * dx;
        double[] w = new double[G];
        // The normal normalisers are left out of w and kern. z0 and kd stand in for them instead:
        // the prior integral divided by dx, and the kernel sum over the grid. Dividing tot by them
        // is what turns it into a predictive density.
        double z0 = Math.sqrt(2 * Math.PI * p0) / dx;
        for (int i = 0; i < G; i++) {
            double u = x[i] - m0;
            w[i] = Math.exp(-0.5 * u * u / p0);
        }
        double[][] keepF = keep ? new double[T][] : null;
        double ll = 0;
        double s2 = sw * sw;
        // band is the reach of the transition kernel in cells, covering eight sds plus one.
        int band = (int) Math.ceil(8 * sw / dx) + 1;  // the kernel is negligible past eight sd
        double[] kern = new double[band + 1];
        double kd = 0;
        for (int d = 0; d <= band; d++) {
            kern[d] = Math.exp(-0.5 * d * d * dx * dx / s2);
            kd += d == 0 ? kern[d] : 2 * kern[d];
        }
        double[] nw = new double[G];
        for (int t = 0; t < T; t++) {
            if (t > 0) {
                java.util.Arrays.fill(nw, 0);
                // The mean-reverting step first moves the mass to mu + phi(x - mu) by linear
                // interpolation and then spreads it with the kernel. Mass moved off the grid is
                // lost.
                double[] src = rw ? w : moved(w, G, dx);
                for (int j = 0; j < G; j++) {
                    double wj = src[j];
                    if (wj < 1e-300) continue;
                    // a row only transfers into the states the kernel can reach:
                    // beyond that its contribution is negligible
                    int i0 = Math.max(0, j - band), i1 = Math.min(G - 1, j + band);
                    for (int i = i0; i <= i1; i++)
                        nw[i] += wj * kern[Math.abs(i - j)];
                }
                double[] tmp = w;
                w = nw;
                nw = tmp;
            }
            // a missing point leaves the prediction as it is and adds nothing
            // to the likelihood
            double before = t == 0 ? z0 : kd, tot = 0;
            if (!Double.isNaN(y[t]))
                for (int i = 0; i < G; i++) { w[i] *= Math.exp(obs(t, x[i])[0]); tot += w[i]; }
            else
                for (int i = 0; i < G; i++) tot += w[i];
            if (!(tot > 0)) return Double.NEGATIVE_INFINITY;
            // Points before start still update the filter but are not counted. This matches the
            // predictive difference taken in logLik.
            if (t >= start && !Double.isNaN(y[t]))
                ll += Math.log(tot) - Math.log(before);
            // Each step is renormalised so the weights never underflow. The likelihood keeps the
            // scale through log(tot).
            for (int i = 0; i < G; i++) w[i] /= tot;
            if (keep) keepF[t] = w.clone();
        }
        if (keep) filtered = keepF;
        return ll;
    }

    /** Moves the filtered distribution through the mean-reverting step. */
    private double[] moved(double[] w, int G, double dx) {
        double[] out = new double[G];
        for (int j = 0; j < G; j++) {
            double wj = w[j];
            if (wj < 1e-300) continue;
            // linear interpolation onto the grid
            double pos = (mu + phi * (gridLo + j * dx - mu) - gridLo) / dx;
            int i0 = (int) Math.floor(pos);
            double f = pos - i0;
            if (i0 >= 0 && i0 < G) out[i0] += wj * (1 - f);
            if (i0 + 1 >= 0 && i0 + 1 < G) out[i0 + 1] += wj * f;
        }
        return out;
    }

    /** Grid size set from outside, used in place of the estimated one. */
    void useGrid(int G) { this.sharedG = G; }

    /**
     * Whether doubling the grid moves the likelihood by no more than the
     * tolerance; keeps the value of the grid that was accepted.
     */
    boolean verifyGrid(int G) {
        if (!ok) return true;
        // The range is computed once, on the first call. After that the same endpoints are reused,
        // so different grid sizes stay comparable.
        if (Double.isNaN(gridHi) || gridHi == gridLo) gridRange();
        double a = gridLogLik(G, false), b = gridLogLik(2 * G, false);
        // A b that is not finite counts as agreement, so the coarse value is used.
        boolean okG = Math.abs(a - b) <= GRID_TOL || !Double.isFinite(b);
        this.exactG = okG ? G : 2 * G;
        this.exactLl = okG ? a : b;
        filtered = null;  // kept marginals may belong to another grid size; rebuilt on demand
        return okG;
    }

    @Override
    public double exactLogLik() {
        if (!ok) return Double.NEGATIVE_INFINITY;
        if (!Double.isNaN(exactLl)) return exactLl;
        gridRange();
        int G;
        if (sharedG > 0) {
            G = sharedG;
        } else {
            // cells a fraction of the narrower of the transition sd and the
            // posterior sd, finer for a mean-reverting series
            double cell = Math.max(1e-12, Math.min(sw, sMax) / (rw ? 6 : 16));
            G = (int) Math.min(GRID_MAX, Math.max(GRID_MIN,
                Math.ceil((gridHi - gridLo) / cell)));
        }
        double a = gridLogLik(G, false), b = gridLogLik(2 * G, false);
        boolean okG = Math.abs(a - b) <= GRID_TOL || !Double.isFinite(b);
        // when the two grids disagree the finer one's value is kept, and the
        // flag records that the check failed
        this.exactG = okG ? G : 2 * G;
        this.exactLl = okG ? a : b;
        this.converged = okG;
        return exactLl;
    }

    public boolean exactConverged() { return converged; }

    public int exactGrid() { return exactG; }

    /**
     * A path from the grid posterior: a backward draw when a generator is
     * given, otherwise the smoothed means.
     */
    synchronized double[] gridPath(java.util.Random rng) {
        if (Double.isNaN(exactLl)) exactLogLik();
        // filtered must belong to a grid of exactG points, because dx below is computed from
        // exactG.
        if (filtered == null) gridLogLik(exactG, true);
        int T = y.length, G = exactG;
        double dx = (gridHi - gridLo) / (G - 1);
        double s2 = sw * sw;
        double[] x = new double[G];
        for (int i = 0; i < G; i++) x[i] = gridLo + i * dx;
        double[] path = new double[T];
        // only the kernel's reach matters, as in the forward filter
        int band = (int) Math.ceil(8 * sw / dx) + 1;
        if (rng != null) {
            // ancestral sampling backwards through the filtered marginals
            int i = pick(filtered[T - 1], rng);
            path[T - 1] = x[i];
            double[] bw = new double[G];
            for (int t = T - 2; t >= 0; t--) {
                double xn = path[t + 1];
                java.util.Arrays.fill(bw, 0);
                for (int j = 0; j < G; j++) {
                    double f = filtered[t][j];
                    if (f < 1e-300) continue;
                    double c = rw ? x[j] : mu + phi * (x[j] - mu);
                    double u = xn - c;
                    // Transitions beyond eight sds get weight zero, just as they do in the forward
                    // filter's band. If every weight is zero, pick returns the last index.
                    if (Math.abs(u) > 8 * sw) continue;
                    bw[j] = f * Math.exp(-0.5 * u * u / s2);
                }
                int j = pick(bw, rng);
                path[t] = x[j];
            }
            return path;
        }
        // the smoothed mean, backwards through the filtered marginals
        double[] beta = new double[G];
        java.util.Arrays.fill(beta, 1);
        for (int t = T - 1; t >= 0; t--) {
            double m = 0, z = 0;
            for (int i = 0; i < G; i++) {
                double v = filtered[t][i] * beta[i];
                m += v * x[i];
                z += v;
            }
            // When every weight underflows, the mean falls back to the middle of the grid.
            path[t] = z > 0 ? m / z : x[G / 2];
            if (t == 0) break;
            double[] g = new double[G];
            for (int i = 0; i < G; i++)
                g[i] = (Double.isNaN(y[t]) ? 1.0 : Math.exp(obs(t, x[i])[0])) * beta[i];
            double[] conv = new double[G];
            for (int i = 0; i < G; i++) {
                if (g[i] < 1e-300) continue;
                int j0 = Math.max(0, i - band), j1 = Math.min(G - 1, i + band);
                for (int j = j0; j <= j1; j++)
                    conv[j] += g[i]
                        * Math.exp(-0.5 * (i - j) * (i - j) * dx * dx / s2);
            }
            double[] nb = new double[G];
            double mx = 0;
            for (int j = 0; j < G; j++) {
                double v;
                if (rw) v = conv[j];
                else {
                    double pos = (mu + phi * (x[j] - mu) - gridLo) / dx;
                    int i0 = (int) Math.floor(pos);
                    double f = pos - i0;
                    v = (i0 >= 0 && i0 < G ? conv[i0] * (1 - f) : 0)
                        + (i0 + 1 >= 0 && i0 + 1 < G ? conv[i0 + 1] * f : 0);
                }
                nb[j] = v;
                mx = Math.max(mx, v);
            }
            // Beta is rescaled so that its largest value is 1, which keeps it from underflowing.
            // Only its ratios enter the smoothed mean.
            for (int j = 0; j < G; j++) nb[j] /= mx > 0 ? mx : 1;
            beta = nb;
        }
        return path;
    }

    /**
     * The filtered distribution at the last point, as a grid with its mean and
     * sd; null when it is not available.
     */
    @Override
    public synchronized org.json.JSONObject endState() {
        try {
            if (y.length == 0 || Double.isInfinite(exactLogLik())) return null;
            if (filtered == null) gridLogLik(exactG, true);
            // at the resolution the exact likelihood settled on
            int G = exactG;
            int T = y.length;
            double[] f = filtered[T - 1];
            double dx = (gridHi - gridLo) / (G - 1);
            org.json.JSONArray grid = new org.json.JSONArray(), pr = new org.json.JSONArray();
            double tot = 0, m = 0, m2 = 0;
            for (int i = 0; i < G; i++) tot += f[i];
            for (int i = 0; i < G; i++) {
                double x = gridLo + i * dx;
                double w = tot > 0 ? f[i] / tot : 1.0 / G;
                grid.put(x);
                pr.put(w);
                m += w * x;
                m2 += w * x * x;
            }
            return new org.json.JSONObject().put("kind", "grid").put("grid", grid)
                .put("probabilities", pr).put("mean", m)
                .put("sd", Math.sqrt(Math.max(0, m2 - m * m)));
        } catch (RuntimeException e) { return null; }
    }

    /** The filtered distribution at the last point on a grid of the given size. */
    public synchronized org.json.JSONObject endStateOnGrid(int G) {
        try {
            if (y.length == 0 || !ok) return null;
            gridRange();
            double ll = gridLogLik(G, true);
            if (!Double.isFinite(ll)) return null;
            int T = y.length;
            double[] f = filtered[T - 1];
            double dx = (gridHi - gridLo) / (G - 1);
            org.json.JSONArray grid = new org.json.JSONArray(), pr = new org.json.JSONArray();
            double tot = 0, m = 0, m2 = 0;
            for (int i = 0; i < G; i++) tot += f[i];
            for (int i = 0; i < G; i++) {
                double x = gridLo + i * dx;
                double w = tot > 0 ? f[i] / tot : 1.0 / G;
                grid.put(x); pr.put(w); m += w * x; m2 += w * x * x;
            }
            // Filtered at this size would not match exactG, so it is dropped. gridPath and
            // endState then rebuild it.
            filtered = null;  // gridLogLik(exactG, true) recomputes if needed; release the big array
            return new org.json.JSONObject().put("kind", "grid").put("grid", grid)
                .put("probabilities", pr).put("mean", m)
                .put("sd", Math.sqrt(Math.max(0, m2 - m * m))).put("points", G);
        } catch (RuntimeException e) { return null; }
    }

    /** Drops the kept filtered distributions. */
    void release() { filtered = null; }

    private static int pick(double[] w, java.util.Random rng) {
        double s = 0;
        for (double v : w) s += v;
        // The weights do not need to be normalised, since u is drawn over their total. If rounding
        // leaves u above the last running total, the last index is returned.
        double u = rng.nextDouble() * s, c = 0;
        for (int i = 0; i < w.length; i++) {
            c += w[i];
            if (u <= c) return i;
        }
        return w.length - 1;
    }

    /**
     * An approximate forward filter: the predicted state mean and variance,
     * and the one-step predictive mean and variance of the observation, at
     * every point.
     */
    double[][] filter() {
        int T = y.length;
        double[] a = new double[T], P = new double[T], mean = new double[T], var = new double[T];
        double am = m0, Pm = p0;
        for (int t = 0; t < T; t++) {
            if (t > 0) {
                // predict from the previous point
                am = rw ? am : mu + phi * (am - mu);
                Pm = phi * phi * Pm + sw * sw;
            }
            a[t] = am;
            P[t] = Pm;
            // one-step predictive moments before y[t] is seen
            double[] mv = predictive(t, am, Pm);
            mean[t] = mv[0];
            var[t] = mv[1];
            if (Double.isNaN(y[t])) continue;  // nothing observed to update on
            double x = am;  // Newton iterations for the posterior mode
            for (int it = 0; it < 50; it++) {
                double[] o = obs(t, x);
                double gr = o[1] - (x - am) / Pm;
                double h = o[2] + 1.0 / Pm;
                // This is a Newton step on the one-point posterior, combining the data log-density
                // with a Gaussian prior N(am, Pm). It stops after 50 iterations, or once the
                // change is under 1e-10.
                double nx = x + gr / h;
                if (Math.abs(nx - x) < 1e-10) { x = nx; break; }
                x = nx;
            }
            am = x;
            // The posterior variance is the Laplace one, the inverse of the information plus the
            // prior precision, both evaluated at the mode.
            Pm = 1.0 / (obs(t, am)[2] + 1.0 / Pm);
        }
        return new double[][]{a, P, mean, var};
    }

    /** Predictive mean and variance of the observation at one point. */
    double[] predictive(int t, double a, double P) {
        double s = Math.sqrt(P), em = 0, em2 = 0, ev = 0;
        for (int i = 0; i < GH_X.length; i++) {
            double x = a + s * GH_X[i], w = GH_W[i];
            double[] mv = condMoments(t, x);
            em += w * mv[0];
            em2 += w * mv[0] * mv[0];
            ev += w * mv[1];
        }
        // By the law of total variance, the predictive variance is the expected conditional
        // variance plus the variance of the conditional mean. That second part is clipped at zero
        // against rounding.
        return new double[]{em, ev + Math.max(em2 - em * em, 0)};
    }

    /** Conditional mean and variance of the observation given the latent value. */
    double[] condMoments(int t, double x0) {
        double x = x0 + eta[t];
        return switch (code) {
            case 8 -> {
                double l = n[t] * Math.exp(x);
                yield new double[]{l, l};
            }
            case 9 -> {
                double pr = sens * expit(x) + (1 - spec) * (1 - expit(x));
                yield new double[]{n[t] * pr, n[t] * pr * (1 - pr)};
            }
            default -> new double[]{0, Math.exp(x)}; // zero mean, variance exp(x)
        };
    }

    @Override
    public double[][] oneStepMoments() {
        double[][] f = filter();
        int T = y.length;
        double[] mean = new double[T], var = new double[T];
        for (int t = 0; t < T; t++) {
            // Counts and binomials are reported per unit. Code 10 is left on its own scale.
            double k = code == 10 ? 1.0 : n[t];
            mean[t] = f[2][t] / k;
            var[t] = f[3][t] / (k * k);
        }
        return new double[][]{mean, var};
    }

    @Override
    public double[] oneStepSample(java.util.Random rng) {
        double[][] f = filter();
        int T = y.length;
        double[] out = new double[T];
        for (int t = 0; t < T; t++) {
            double x = f[0][t] + Math.sqrt(f[1][t]) * rng.nextGaussian();
            out[t] = sampleObs(t, x, rng) / (code == 10 ? 1.0 : n[t]);
        }
        return out;
    }

    /** Draws the observation given a latent value, offset included. */
    double sampleObs(int t, double x0, java.util.Random rng) {
        double x = x0 + (t < eta.length ? eta[t] : 0);
        return switch (code) {
            case 8 -> poisson(n[t] * Math.exp(x), rng);
            case 9 -> binomial((int) Math.round(n[t]),
                sens * expit(x) + (1 - spec) * (1 - expit(x)), rng);
            default -> Math.exp(0.5 * x) * rng.nextGaussian();
        };
    }

    @Override
    public SeriesModels.Draw draw(int h, java.util.Random rng, boolean path) {
        int T = y.length;
        // the grid posterior where the exact likelihood is available, the
        // Laplace approximation otherwise
        double[] x = new double[T];
        if (!ok || Double.isNaN(exactLl) || !Double.isFinite(exactLl)) {
            laplace(T, x);
            if (rng != null) {
                // a draw from the Laplace Gaussian through the tridiagonal
                // factorisation of its precision
                double[][] pr = prior(T);
                double[] d = new double[T];
                for (int t2 = 0; t2 < T; t2++) d[t2] = pr[0][t2] + obs(t2, x[t2])[2];
                double[] e = pr[1];
                double[] D = new double[T], l = new double[T];
                D[0] = d[0];
                for (int t2 = 1; t2 < T; t2++) {
                    l[t2] = e[t2 - 1] / D[t2 - 1];
                    D[t2] = d[t2] - l[t2] * e[t2 - 1];
                }
                double[] u = new double[T];
                // The draw solves L^T u = D^(-1/2) z, so u has covariance (Q+W)^(-1). Adding it to
                // the mode gives a Laplace sample.
                u[T - 1] = rng.nextGaussian() / Math.sqrt(D[T - 1]);
                for (int t2 = T - 2; t2 >= 0; t2--)
                    u[t2] = rng.nextGaussian() / Math.sqrt(D[t2]) - l[t2 + 1] * u[t2 + 1];
                for (int t2 = 0; t2 < T; t2++) x[t2] += u[t2];
            }
        } else {
            System.arraycopy(gridPath(rng), 0, x, 0, T);
        }
        SeriesModels.Draw out = new SeriesModels.Draw();
        if (path) {
            // the expected value per unit and the latent value at every point;
            // code 10 has no expected path
            out.path = new double[T];
            out.latent = new double[T];
            for (int t = 0; t < T; t++) {
                out.path[t] = expectedPerUnit(x[t] + eta[t]);
                out.latent[t] = latentValue(x[t] + eta[t]);
            }
            if (code == 10) out.path = null;
        }
        out.now = latentValue(x[T - 1] + eta[T - 1]);
        out.forecasts = new double[h];
        double xt = x[T - 1], nf = n[T - 1];
        for (int k = 0; k < h; k++) {
            xt = rw ? xt : mu + phi * (xt - mu);
            if (rng != null) xt += sw * rng.nextGaussian();
            // regression contribution at the forecast step, NaN past the supplied ones
            double ef = etaF == null ? 0 : (k < etaF.length ? etaF[k] : Double.NaN);
            out.forecasts[k] = rng == null
                ? (code == 10 ? 0.0 : expectedPerUnit(xt + ef))
                : sampleObs(T - 1, xt + ef - eta[T - 1], rng) / (code == 10 ? 1 : nf);
        }
        return out;
    }

    /** The expected value of one unit of the series given a latent value. */
    double expectedPerUnit(double x) {
        return switch (code) {
            case 8 -> Math.exp(x);
            case 9 -> sens * expit(x) + (1 - spec) * (1 - expit(x));
            default -> Math.exp(0.5 * x); // the observation's sd
        };
    }

    /** The latent value itself: the rate, the proportion, or the sd. */
    double latentValue(double x) {
        return switch (code) {
            case 8 -> Math.exp(x);
            case 9 -> expit(x);
            default -> Math.exp(0.5 * x);
        };
    }

    /* --------------------- numerics --------------------- */

    /** Largest change in log-likelihood between a grid and its double that counts as converged. */
    static final double GRID_TOL = 0.0001;
    static final int GRID_MIN = 256, GRID_MAX = 8192;

    /**
     * Jacobi eigensolver for a small symmetric matrix: the eigenvalues, unsorted,
     * with the corresponding orthonormal columns of {@code V}.
     */
    static double[] jacobiEigen(double[][] A0, double[][] V) {
        int k = A0.length;
        double[][] A = new double[k][];
        for (int i = 0; i < k; i++) A[i] = A0[i].clone();
        for (int i = 0; i < k; i++) {
            java.util.Arrays.fill(V[i], 0);
            V[i][i] = 1;
        }
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int i = 0; i < k; i++)
                for (int j = i + 1; j < k; j++) off += A[i][j] * A[i][j];
            if (off < 1e-24) break;
            for (int p = 0; p < k; p++)
                for (int q = p + 1; q < k; q++) {
                    if (Math.abs(A[p][q]) < 1e-300) continue;
                    double th = (A[q][q] - A[p][p]) / (2 * A[p][q]);
                    double t = Math.signum(th) / (Math.abs(th) + Math.sqrt(th * th + 1));
                    // When th is 0, signum gives t = 0 and no rotation would happen. t = 1 instead
                    // gives a 45-degree rotation.
                    if (th == 0) t = 1;
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    for (int r = 0; r < k; r++) {
                        double arp = A[r][p], arq = A[r][q];
                        A[r][p] = c * arp - s * arq;
                        A[r][q] = s * arp + c * arq;
                    }
                    for (int r = 0; r < k; r++) {
                        double apr = A[p][r], aqr = A[q][r];
                        A[p][r] = c * apr - s * aqr;
                        A[q][r] = s * apr + c * aqr;
                    }
                    for (int r = 0; r < k; r++) {
                        double vrp = V[r][p], vrq = V[r][q];
                        V[r][p] = c * vrp - s * vrq;
                        V[r][q] = s * vrp + c * vrq;
                    }
                }
        }
        double[] ev = new double[k];
        for (int i = 0; i < k; i++) ev[i] = A[i][i];
        return ev;
    }

    static double expit(double x) {
        // The logistic is computed by branching on the sign of x, so Math.exp never overflows for
        // large |x|.
        return x >= 0 ? 1 / (1 + Math.exp(-x)) : Math.exp(x) / (1 + Math.exp(x));
    }

    /** Lanczos log-gamma. */
    static double lgamma(double x) {
        if (x < 0.5)
            return Math.log(Math.PI / Math.sin(Math.PI * x)) - lgamma(1 - x);
        double[] c = {0.99999999999980993, 676.5203681218851, -1259.1392167224028,
            771.32342877765313, -176.61502916214059, 12.507343278686905,
            -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};
        x -= 1;
        double a = c[0], t = x + 7.5;
        for (int i = 1; i < 9; i++) a += c[i] / (x + i);
        return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
    }

    static double poisson(double lam, java.util.Random rng) {
        // Above 60, the draw uses a rounded normal approximation clamped at zero. Below that,
        // Knuth's product-of-uniforms method is used, which takes about lam + 1 draws.
        if (lam > 60) return Math.max(0,
            Math.round(lam + Math.sqrt(lam) * rng.nextGaussian()));
        double L = Math.exp(-lam), p = 1;
        int k = 0;
        do { k++; p *= rng.nextDouble(); } while (p > L);
        return k - 1;
    }

    static double binomial(int n, double p, java.util.Random rng) {
        // Above 200 trials, the draw uses a rounded normal approximation clamped to [0, n].
        // Otherwise it counts Bernoulli successes.
        if (n > 200) {
            double m = n * p, sd = Math.sqrt(n * p * (1 - p));
            return Math.min(n, Math.max(0, Math.round(m + sd * rng.nextGaussian())));
        }
        int k = 0;
        for (int i = 0; i < n; i++) if (rng.nextDouble() < p) k++;
        return k;
    }
}
