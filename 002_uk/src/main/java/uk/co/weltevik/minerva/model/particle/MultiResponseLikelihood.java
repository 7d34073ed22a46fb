/*
 * Scores a Gaussian multi-response linear regression by integrating the coefficients out in closed
 * form under independent normal priors. Each of d responses is regressed on an intercept plus p
 * covariates, with an optional per-group random intercept. The constructor runs compute once.
 * stats turns the flat response array and the row keys in c into cached cross-product sums, and
 * covariances turns the parameters in p into the residual and between-group covariances. compute
 * combines both into a Gaussian coefficient posterior, whose log marginal likelihood and
 * predictive Future are then served unchanged by logLik, future and draw.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

final class MultiResponseLikelihood implements SeriesModels.Model {

    /**
     * Settings read from c: D is the number of responses and P the number of covariates, both
     * rounded to int. A missing entry reads as 0, and compute rejects d below 1.
     */
    static final String D = "__mr_d";
    static final String P = "__mr_p";
    static final String G = "__mr_g";      // > 0.5 => each row carries a group index
    /**
     * A full key is the prefix plus the 1-based equation j, an underscore and the 0-based
     * coefficient a, where a = 0 is the intercept, so __bv_2_0 is the prior variance of the second
     * response's intercept. Missing keys default to mean 0 and variance 1e6 in compute.
     */
    static final String B0 = "__b0_";      // + j_a   per-equation prior mean of beta_{j,a}
    static final String BV = "__bv_";      // + j_a   per-equation prior variance of beta_{j,a}

    /**
     * Fixed at construction: ll is negative infinity and fut is null whenever compute rejects the
     * settings or parameters.
     */
    private final double ll;
    private final SeriesModels.Future fut;

    /**
     * c holds settings and per-row covariates and groups, y holds the responses row-major (row r,
     * response i at r*d+i), and p holds the parameters named by paramNames.
     */
    MultiResponseLikelihood(Map<String, Double> c, double[] y, Map<String, Double> p) {
        Object[] r = compute(c, y, p);
        this.ll = (Double) r[0];
        this.fut = (SeriesModels.Future) r[1];
    }

    /**
     * Lists the keys that covariances and compute read from p: d standard deviations, the d(d-1)/2
     * correlations r{i}_{j} with i<j, d between-group SDs when grouped, then p new covariate
     * values. For d=2, p=1 with groups this gives s1, s2, r1_2, t1, t2, xn1.
     */
    static List<String> paramNames(int d, int p, boolean groups) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= d; i++) out.add("s" + i);
        for (int i = 1; i <= d; i++)
            for (int j = i + 1; j <= d; j++) out.add("r" + i + "_" + j);
        if (groups) {
            for (int i = 1; i <= d; i++) out.add("t" + i);       // between-group SD of response i
        }
        for (int a = 1; a <= p; a++) out.add("xn" + a);
        return out;
    }

    // -- stats ---------------------------------------------------------------

    static final class Stats {
        /**
         * n counts rows kept after incomplete ones are dropped. groups is one more than the
         * largest group index seen, or 0 when ungrouped, so indices with no rows can occur.
         */
        int n, groups;
        int[] ng;                 // per-group row count
        double[][] ybar, xbar;    // per-group response means (d) and covariate means with intercept (P1)
        double[][] syy, sxy, sxx; // cross-product sums, centred on the group means when grouped
    }
    /**
     * Keyed by the y array itself, and double[] uses identity equality. The result first built for
     * an array is therefore returned for later calls with that same array, and the entry goes once
     * the array is collected.
     */
    private static final Map<double[], Stats> STATS = Collections.synchronizedMap(new WeakHashMap<double[], Stats>());

    /**
     * Row r is kept only if its d responses are finite, each covariate cv{r}_{a} is present and
     * finite, and, when grouped, g{r} is present and non-negative. Kept rows get a leading 1 for
     * the intercept.
     */
    static Stats stats(Map<String, Double> c, double[] y) {
        Stats s = STATS.get(y);
        if (s != null) return s;
        int d = (int) Math.round(c.getOrDefault(D, 0.0));
        int p = (int) Math.round(c.getOrDefault(P, 0.0));
        boolean grouped = c.getOrDefault(G, 0.0) > 0.5;
        int P1 = p + 1;
        // Trailing values that do not fill a whole row are ignored.
        int rows = d == 0 ? 0 : y.length / d;
        List<double[]> ys = new ArrayList<double[]>(), xs = new ArrayList<double[]>();
        List<Integer> gs = new ArrayList<Integer>();
        int G0 = 0;
        for (int r = 0; r < rows; r++) {
            double[] yr = new double[d], xr = new double[P1];
            boolean ok = true;
            for (int i = 0; i < d && ok; i++) {
                yr[i] = y[r * d + i];
                ok = Double.isFinite(yr[i]);
            }
            xr[0] = 1.0;
            for (int a = 0; a < p && ok; a++) {
                Double v = c.get("cv" + r + "_" + a);
                ok = v != null && Double.isFinite(v);
                if (ok) xr[a + 1] = v.doubleValue();
            }
            int g = 0;
            if (ok && grouped) {
                Double gv = c.get("g" + r);
                ok = gv != null && gv >= 0;
                // The group index is rounded, so 2.4 lands in group 2 and 2.6 in group 3.
                if (ok) g = (int) Math.round(gv);
            }
            if (ok) {
                ys.add(yr);
                xs.add(xr);
                gs.add(g);
                G0 = Math.max(G0, g + 1);
            }
        }
        s = new Stats();
        s.n = ys.size();
        s.groups = grouped ? G0 : 0;
        // Ungrouped data still uses one slot, group 0, which holds every kept row.
        int ng = Math.max(s.groups, 1);
        s.ng = new int[ng];
        s.ybar = new double[ng][d];
        s.xbar = new double[ng][P1];
        // Counts come first because the means below add each row divided by its group's final
        // count. A group with no rows is never divided by.
        for (int r = 0; r < s.n; r++) s.ng[gs.get(r)]++;
        for (int r = 0; r < s.n; r++) {
            int g = gs.get(r);
            for (int i = 0; i < d; i++) s.ybar[g][i] += ys.get(r)[i] / s.ng[g];
            for (int a = 0; a < P1; a++) s.xbar[g][a] += xs.get(r)[a] / s.ng[g];
        }
        s.syy = new double[d][d];
        s.sxy = new double[P1][d];
        s.sxx = new double[P1][P1];
        // When grouped, each row is centred on its group means, so the sums hold only within-group
        // variation and the centred intercept column is zero. The intercept then enters compute
        // only through the group-mean terms. Ungrouped sums are raw products.
        for (int r = 0; r < s.n; r++) {
            int g = gs.get(r);
            double[] yr = ys.get(r).clone();
            double[] xr = xs.get(r).clone();
            for (int i = 0; i < d; i++) {
                double ye = yr[i] - (grouped ? s.ybar[g][i] : 0.0);
                for (int j = 0; j < d; j++) s.syy[i][j] += ye * (yr[j] - (grouped ? s.ybar[g][j] : 0.0));
            }
            for (int a = 0; a < P1; a++) {
                double xe = xr[a] - (grouped ? s.xbar[g][a] : 0.0);
                for (int j = 0; j < d; j++) s.sxy[a][j] += xe * (yr[j] - (grouped ? s.ybar[g][j] : 0.0));
                for (int b = 0; b < P1; b++) s.sxx[a][b] += xe * (xr[b] - (grouped ? s.xbar[g][b] : 0.0));
            }
        }
        STATS.put(y, s);
        return s;
    }

    // -- covariance from the parameters (null if any value is invalid) --------

    static double[][][] covariances(Map<String, Double> c, Map<String, Double> p) {
        // Builds Sig with s_i squared on the diagonal and r*s_i*s_j off it, and when grouped a
        // diagonal psi of t_i squared. The !(x > 0) style tests also reject NaN. Valid
        // correlations can still give a Sig that is not positive definite, which compute catches
        // through chol.
        int d = (int) Math.round(c.getOrDefault(D, 0.0));
        boolean grouped = c.getOrDefault(G, 0.0) > 0.5;
        double[] sd = new double[d];
        for (int i = 0; i < d; i++) {
            Double v = p.get("s" + (i + 1));
            if (v == null || !(v > 0)) return null;
            sd[i] = v.doubleValue();
        }
        double[][] sig = new double[d][d];
        for (int i = 0; i < d; i++) {
            sig[i][i] = sd[i] * sd[i];
            for (int j = i + 1; j < d; j++) {
                Double r = p.get("r" + (i + 1) + "_" + (j + 1));
                if (r == null || !(r > -1) || !(r < 1)) return null;
                sig[i][j] = sig[j][i] = r * sd[i] * sd[j];
            }
        }
        double[][] psi = null;
        if (grouped) {
            psi = new double[d][d];
            for (int i = 0; i < d; i++) {
                Double t = p.get("t" + (i + 1));
                if (t == null || !(t >= 0)) return null;
                psi[i][i] = t * t;       // between-group variances, independent across responses
            }
        }
        return new double[][][]{sig, psi};
    }

    // -- posterior -----------------------------------------------------------

    private static Object[] compute(Map<String, Double> c, double[] y, Map<String, Double> p) {
        // Returned on any rejection: a log-likelihood of negative infinity and no Future.
        final Object[] bad = new Object[]{Double.NEGATIVE_INFINITY, null};
        int d = (int) Math.round(c.getOrDefault(D, 0.0));
        int np = (int) Math.round(c.getOrDefault(P, 0.0));
        if (d < 1) return bad;
        // Coefficients are flattened as u = j*P1 + a. With d = 2 and p = 1, m = 4, and u runs over
        // the intercept and slope of response 1, then of response 2.
        int P1 = np + 1, m = P1 * d;
        Stats st = stats(c, y);
        double[][][] cv = covariances(c, p);
        if (cv == null) return bad;
        double[][] sig = cv[0];
        double[][] psi = cv[1];
        double[][] Ls = chol(sig);
        if (Ls == null) return bad;
        double logDetSig = logDet(Ls);
        // inverse takes the Cholesky factor, so S is the inverse of Sig.
        double[][] S = inverse(Ls);

        // The log-density is built as a quadratic in beta, -0.5(beta'pr beta - 2h'beta + c0), plus
        // the constants gathered in ll.
        double[][] pr = new double[m][m];
        double[] h = new double[m];
        double c0 = 0, ll = 0;

        // independent normal prior on each coefficient beta_{j,a}
        for (int j = 0; j < d; j++)
            for (int a = 0; a < P1; a++) {
                int u = j * P1 + a;
                double v0 = c.getOrDefault(BV + (j + 1) + "_" + a, 1e6);
                double m0 = c.getOrDefault(B0 + (j + 1) + "_" + a, 0.0);
                if (!(v0 > 0)) return bad;
                pr[u][u] += 1.0 / v0;
                h[u] += m0 / v0;
                c0 += m0 * m0 / v0;
                // Prior 2π factors are left out because they cancel against the (2π)^{m/2} from
                // integrating beta out.
                ll += -0.5 * Math.log(v0);
            }
        // data terms from the (group-centred) cross-product sums
        for (int j = 0; j < d; j++)
            for (int k = 0; k < d; k++) {
                // Expands trace(S (Y - XB)'(Y - XB)) over the within-group sums: syy feeds the
                // constant, sxy feeds h, and sxx weighted by S feeds the precision.
                c0 += S[j][k] * st.syy[k][j];
                for (int a = 0; a < P1; a++) {
                    h[j * P1 + a] += S[j][k] * st.sxy[a][k];
                    for (int b = 0; b < P1; b++) pr[j * P1 + a][k * P1 + b] += S[j][k] * st.sxx[a][b];
                }
            }

        int G0 = st.groups;
        int Gn = 0;
        for (int g = 0; g < G0; g++) if (st.ng[g] > 0) Gn++;
        // Each of the n rows contributes d log 2π; the within-group residual covariance Sig is
        // counted n - Gn times (Gn = non-empty groups), because each group's mean row is scored
        // separately against psi + Sig/ng.
        ll -= 0.5 * st.n * d * SeriesModels.LOG2PI + 0.5 * (st.n - Gn) * logDetSig;
        for (int g = 0; g < G0; g++) {                        // terms from the group means
            int ng = st.ng[g];
            if (ng == 0) continue;
            double[][] cg = new double[d][d];
            // Each group mean ybar_g is scored as normal around B'xbar_g with covariance psi +
            // Sig/ng.
            for (int i = 0; i < d; i++) for (int j = 0; j < d; j++) cg[i][j] = psi[i][j] + sig[i][j] / ng;
            double[][] Lg = chol(cg);
            if (Lg == null) return bad;
            double[][] A = inverse(Lg);
            // With psi = 0 this gives -0.5(logdetSig - d log ng) - 0.5 d log ng = -0.5 logdetSig,
            // which restores the Sig factor left out of the n - Gn count.
            ll += -0.5 * logDet(Lg) - 0.5 * d * Math.log((double) ng);
            double[] yb = st.ybar[g], xb = st.xbar[g];
            double[] Ay = new double[d];
            for (int i = 0; i < d; i++) for (int j = 0; j < d; j++) Ay[i] += A[i][j] * yb[j];
            for (int i = 0; i < d; i++) c0 += yb[i] * Ay[i];
            for (int j = 0; j < d; j++)
                for (int a = 0; a < P1; a++) {
                    h[j * P1 + a] += xb[a] * Ay[j];
                    for (int k = 0; k < d; k++)
                        for (int b = 0; b < P1; b++)
                            pr[j * P1 + a][k * P1 + b] += A[j][k] * xb[a] * xb[b];
                }
        }

        // A null factor here rejects the parameters.
        double[][] Lp = chol(pr);
        if (Lp == null) return bad;
        // mu = pr^{-1}h is the posterior mean. Completing the square leaves 0.5 h'mu - 0.5 c0 -
        // 0.5 log det pr as the integral's contribution.
        double[] mu = solve(Lp, h);
        double q = 0;
        for (int u = 0; u < m; u++) q += h[u] * mu[u];
        ll += -0.5 * logDet(Lp) - 0.5 * c0 + 0.5 * q;

        double[][] C = inverse(Lp);

        // Index 0 is the intercept 1, followed by xn1..xnp from p. A missing or non-finite value
        // sets xok false, but the loop keeps going.
        double[] xn = new double[P1];
        xn[0] = 1.0;
        boolean xok = true;
        for (int a = 0; a < np; a++) {
            Double v = p.get("xn" + (a + 1));
            if (v == null || !Double.isFinite(v)) {
                xok = false;
                continue;
            }
            xn[a + 1] = v.doubleValue();
        }
        // Future layout: index 0 stays 0 for the current value, 1..d are the predicted responses,
        // and 1+d onward are the m coefficients. With d = 2 and p = 1 that is 7 entries.
        int dim = 1 + d + m;
        double[] mean = new double[dim];
        double[][] cov = new double[dim][dim];
        for (int u = 0; u < m; u++) {
            mean[1 + d + u] = mu[u];
            for (int w = 0; w < m; w++) cov[1 + d + u][1 + d + w] = C[u][w];
        }
        for (int j = 0; j < d; j++) {
            // Without complete covariates the response means are NaN and their covariance rows
            // stay zero.
            if (!xok) {
                mean[1 + j] = Double.NaN;
                continue;
            }
            double s = 0;
            for (int a = 0; a < P1; a++) s += mu[j * P1 + a] * xn[a];
            mean[1 + j] = s;
            for (int k = 0; k < d; k++) {
                // Predictive covariance is Sig, plus psi when grouped, plus the coefficient
                // uncertainty xn'C_jk xn.
                double v = sig[j][k] + (psi == null ? 0.0 : psi[j][k]);
                for (int a = 0; a < P1; a++)
                    for (int b = 0; b < P1; b++) v += xn[a] * xn[b] * C[j * P1 + a][k * P1 + b];
                cov[1 + j][1 + k] = v;
            }
            for (int w = 0; w < m; w++) {
                double v = 0;
                // The covariance between response j and coefficient w is xn' applied to C's rows
                // for equation j.
                for (int a = 0; a < P1; a++) v += xn[a] * C[j * P1 + a][w];
                cov[1 + j][1 + d + w] = v;
                cov[1 + d + w][1 + j] = v;
            }
        }
        return new Object[]{ll, new SeriesModels.Future(mean, cov, false, false)};
    }

    // -- small dense linear algebra -------------------------------------------

    static double[][] chol(double[][] a) {
        // Lower-triangular l with l l' = a, reading only the lower triangle of a. It returns null
        // as soon as a pivot is not positive, NaN included.
        int n = a.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j <= i; j++) {
                double v = a[i][j];
                for (int q = 0; q < j; q++) v -= l[i][q] * l[j][q];
                if (i == j) {
                    if (!(v > 0)) return null;
                    l[i][i] = Math.sqrt(v);
                } else l[i][j] = v / l[j][j];
            }
        return l;
    }

    /**
     * log det(l l') equals twice the sum of the logs of l's diagonal.
     */
    private static double logDet(double[][] l) {
        double s = 0;
        for (int i = 0; i < l.length; i++) s += 2.0 * Math.log(l[i][i]);
        return s;
    }

    /**
     * Solves (l l') x = b by forward substitution l z = b, then back substitution l' x = z.
     */
    private static double[] solve(double[][] l, double[] b) {
        int n = b.length;
        double[] z = new double[n];
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            double v = b[i];
            for (int q = 0; q < i; q++) v -= l[i][q] * z[q];
            z[i] = v / l[i][i];
        }
        for (int i = n - 1; i >= 0; i--) {
            double v = z[i];
            for (int q = i + 1; q < n; q++) v -= l[q][i] * x[q];
            x[i] = v / l[i][i];
        }
        return x;
    }

    /**
     * Returns the inverse of l l', not of l, by solving against each unit column.
     */
    private static double[][] inverse(double[][] l) {
        int n = l.length;
        double[][] inv = new double[n][n];
        double[] e = new double[n];
        for (int j = 0; j < n; j++) {
            Arrays.fill(e, 0.0);
            e[j] = 1.0;
            double[] col = solve(l, e);
            for (int i = 0; i < n; i++) inv[i][j] = col[i];
        }
        return inv;
    }

    // -- Model surface ---------------------------------------------------------

    @Override
    public double logLik() {
        return ll;
    }

    @Override
    public SeriesModels.Future future(int h) {
        // The Future does not depend on h; every horizon gets the same object.
        return fut;
    }

    /**
     * Not supported by this model; returns an empty sample.
     */
    @Override
    public double[] oneStepSample(Random rng) {
        return new double[0];
    }

    @Override
    public double[][] oneStepMoments() {
        // Empty mean and variance arrays.
        return new double[][]{new double[0], new double[0]};
    }

    @Override
    public SeriesModels.Draw draw(int h, Random rng, boolean path) {
        // Forecast slot k-1 takes entry k of the Future, so slots 0..d-1 are responses and any
        // later slots carry coefficients. Slots beyond the Future stay NaN.
        SeriesModels.Draw dr = new SeriesModels.Draw();
        dr.now = 0.0;
        dr.forecasts = new double[h];
        Arrays.fill(dr.forecasts, Double.NaN);
        if (fut == null) return dr;
        int dim = fut.mean.length - 1; // index 0 of the mean is the current value
        // leading entries are NaN when covariate values are missing; sample the finite tail
        int lo = 1;
        while (lo <= dim && !Double.isFinite(fut.mean[lo])) lo++;
        int n = dim - lo + 1;
        double[] z = new double[n];
        // With a null rng, z stays zero and the forecasts are the posterior means.
        if (rng != null) {
            double[][] c = new double[n][n];
            for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) c[i][j] = fut.cov[lo + i][lo + j];
            double[][] L = SeriesModels.cholStrict(c);
            if (L == null) {
                // On failure the diagonal is raised by 1e-12 of its own size (at least 1e-300) and
                // factorised once more. A second failure leaves every forecast NaN.
                for (int i = 0; i < n; i++) c[i][i] += 1e-12 * Math.max(1e-300, Math.abs(c[i][i]));
                L = SeriesModels.cholStrict(c);
            }
            if (L == null) return dr;
            double[] e = new double[n];
            for (int i = 0; i < n; i++) e[i] = rng.nextGaussian();
            for (int i = 0; i < n; i++) {
                double s = 0;
                // z = L e turns independent standard normals into a draw with covariance L L' = c.
                for (int j = 0; j <= i; j++) s += L[i][j] * e[j];
                z[i] = s;
            }
        }
        for (int k = 1; k <= Math.min(h, dim); k++)
            dr.forecasts[k - 1] = k < lo ? Double.NaN : fut.mean[k] + z[k - lo];
        return dr;
    }
}
