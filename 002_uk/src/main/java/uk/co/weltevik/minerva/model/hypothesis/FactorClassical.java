package uk.co.weltevik.minerva.model.hypothesis;

import java.util.Arrays;

/**
 * Exploratory factor analysis — maximum-likelihood factor analysis rotated
 * by varimax.
 *
 * <p>Fits the k-factor model Σ = ΛΛᵀ + Ψ to a correlation matrix by expectation–
 * maximisation, maximising the Gaussian likelihood. Dimensions are standardised to
 * correlations first. Rotation is the varimax orthomax rotation.
 *
 * <p>Deps: {@link MultivariateNormalExact#logDet}; {@link ClassicalTests#chiSquareUpper}.
 */
public final class FactorClassical {
    private FactorClassical() { }

    public static final class Fit {
        public int n;
        public int d;
        public int k;
        public int iterations;
        public boolean converged;
        /** Unrotated loadings d x k. */
        public double[][] loadings;
        /** Varimax-rotated loadings d x k (rows = dimensions). */
        public double[][] varimax;
        /** Communalities h2 (rotation-invariant). */
        public double[] communality;
        /** Uniquenesses psi. */
        public double[] uniqueness;
        /** Log-likelihood at convergence. */
        public double logLik;
        /** Bartlett-corrected likelihood-ratio chi-square statistic and degrees of freedom. */
        public double chiSquare;
        public double df;
        public double p;
        /** {@code BIC}. */
        public double bic;
    }

    /**
     * Dimension ordering for a k-factor fit: each varimax factor is assigned the
     * strongest still-unplaced loader (by absolute rotated loading), so factor
     * {@code f} leads with dimension {@code anchorOrder[f]}. The remaining
     * positions keep the original order.
     *
     * @param rows raw observations; {@code rows[0].length} = d
     * @param k    number of factors
     * @return anchor order (anchor dimensions listed first); a permutation of
     *         {@code [0, d)}, or the identity when k &lt; 1 or there are no more
     *         observations than dimensions
     */
    public static int[] anchorOrder(double[][] rows, int k) {
        // Throws when rows is empty, since d is read from the first row.
        int d = rows[0].length;
        int[] order = new int[d];
        boolean[] used = new boolean[d];
        int free = 0;
        // The fit needs more observations than dimensions; otherwise k is forced to 0 so the loop
        // below fills order with the identity.
        if (k < 1 || rows.length <= d) {
            k = 0;
        } else {
            Fit init = fit(rows, k);
            double[][] varimax = init.varimax;
            for (int f = 0; f < k; f++) {
                int best = -1;
                for (int i = 0; i < d; i++) {
                    if (used[i]) continue;
                    // Ties keep the lower index, because only a strictly larger absolute loading
                    // replaces best.
                    if (best < 0 || Math.abs(varimax[i][f]) > Math.abs(varimax[best][f])) best = i;
                }
                order[f] = best;
                used[best] = true;
                free++;
            }
        }
        // Appends the unplaced dimensions in ascending order after the k anchors. With d = 5 and
        // anchors {3, 0}, the order is [3, 0, 1, 2, 4].
        for (int i = 0; i < d; i++) if (!used[i]) order[free++] = i;
        return order;
    }

    /**
     * Fits a k-factor model to an n x d observation matrix.
     *
     * @param rows row-major sample: {@code rows[t][i]} = observation t of dim i
     * @param k    number of factors
     * @return fitted loadings (unrotated + varimax), fit indices
     */
    public static Fit fit(double[][] rows, int k) {
        int n = rows.length;
        int d = rows[0].length;
        // ---- correlation matrix R ----
        double[] m = new double[d];
        // The mean and covariance divide by n rather than n - 1. The divisor cancels in the
        // correlation, but BIC later uses these sd values.
        for (double[] r : rows) for (int i = 0; i < d; i++) m[i] += r[i] / n;
        double[][] s = new double[d][d];
        for (double[] r : rows)
            for (int i = 0; i < d; i++)
                for (int j = 0; j < d; j++) s[i][j] += (r[i] - m[i]) * (r[j] - m[j]) / n;
        double[] sd = new double[d];
        for (int i = 0; i < d; i++) sd[i] = Math.sqrt(s[i][i]);
        double[][] c = new double[d][d];
        for (int i = 0; i < d; i++)
            for (int j = 0; j < d; j++) c[i][j] = s[i][j] / (sd[i] * sd[j]);

        // ---- principal-axis start: load the top-k eigenvectors of R scaled by
        // 0.9 sqrt(lambda), with psi = max(0.005, 1 - communality) ----
        double[][] ev = new double[d][d];
        double[] val = jacobi(c, ev);
        Integer[] ord = new Integer[d];
        for (int i = 0; i < d; i++) ord[i] = i;
        // Eigenvalues are sorted in descending order, so ord[0] indexes the largest one.
        java.util.Arrays.sort(ord, (a, b) -> Double.compare(val[b], val[a]));
        double[][] lam = new double[d][k];
        for (int f = 0; f < k; f++)
            for (int i = 0; i < d; i++)
                lam[i][f] = ev[i][ord[f]] * Math.sqrt(Math.max(val[ord[f]], 1e-6)) * 0.9;
        double[] psi = new double[d];
        for (int i = 0; i < d; i++) {
            double h = 0.0;
            for (int f = 0; f < k; f++) h += lam[i][f] * lam[i][f];
            // The 0.005 floor keeps Psi positive, so Sigma stays invertible and the
            // log-determinant stays finite.
            psi[i] = Math.max(0.005, 1.0 - h);
        }

        Fit out = new Fit();
        out.n = n;
        out.d = d;
        out.k = k;

        // ---- EM, iterate until the relative log-likelihood change is negligible ----
        double prev = Double.NEGATIVE_INFINITY;
        int it;
        // The loop is capped at 20000 iterations. If it stops there, converged stays false and
        // iterations equals 20000.
        for (it = 0; it < 20000; it++) {
            double[][] sig = sigma(lam, psi);             // ΛΛᵀ + Ψ
            double[][] sinv = inv(sig);
            double[][] beta = mul(transpose(lam), sinv);  // k x d  = Λᵀ Σ⁻¹
            double[][] bc = mul(beta, c);                 // k x d  = β R
            double[][] eff = mul(bc, transpose(beta));    // k x k  = β R βᵀ
            double[][] bl = mul(beta, lam);               // k x k  = β Λ
            for (int a = 0; a < k; a++)
                for (int b = 0; b < k; b++) eff[a][b] += (a == b ? 1.0 : 0.0) - bl[a][b];
            double[][] lamNew = mul(transpose(bc), inv(eff));  // d x k
            double[][] lb = mul(lamNew, bc);              // d x d = Λ β R
            for (int i = 0; i < d; i++)
                psi[i] = Math.max(0.005, c[i][i] - lb[i][i]);
            lam = lamNew;
            double ll = logLik(c, sigma(lam, psi), n);
            // The tolerance is relative, 1e-11·|ll|, with an absolute floor of 1e-11 when |ll| <
            // 1. The first pass never converges because prev is -∞.
            if (Math.abs(ll - prev) < 1e-11 * Math.max(1.0, Math.abs(ll))) {
                out.converged = true;
                break;
            }
            prev = ll;
        }
        // On a break, it is the index of the converged pass, not the count of passes run.
        out.iterations = it;
        double[][] sig = sigma(lam, psi);
        out.logLik = logLik(c, sig, n);
        // ---- goodness of fit: Bartlett-corrected likelihood-ratio chi-square and BIC ----
        double f = MultivariateNormalExact.logDet(sig) - MultivariateNormalExact.logDet(c)
                + trace(mul(c, inv(sig))) - d;
        // The degrees of freedom are ((d−k)² − (d+k))/2. For d = 6 and k = 2 that gives (16 − 8)/2
        // = 4. They can be zero or negative.
        out.df = ((d - k) * (d - k) - (d + k)) / 2.0;
        // Bartlett factor n − 1 − (2d+5)/6 − 2k/3. For n = 100, d = 6, k = 2 it is 99 − 17/6 − 4/3
        // ≈ 94.83.
        out.chiSquare = (n - 1 - (2.0 * d + 5.0) / 6.0 - 2.0 * k / 3.0) * f;
        // The statistic is clamped at 0 because rounding can make F slightly negative. p is NaN
        // when df ≤ 0.
        out.p = out.df > 0 ? ClassicalTests.chiSquareUpper(Math.max(0.0, out.chiSquare), out.df) : Double.NaN;
        // BIC on the covariance (|Sigma| = |R| prod(sd^2)).
        double llData = out.logLik;
        // Converts the correlation-scale likelihood to the covariance scale, since log|S| = log|R|
        // + 2Σ log sd_i. The trace term is unchanged.
        for (int i = 0; i < d; i++) llData -= n * Math.log(sd[i]);
        // Counts dk loadings minus k(k−1)/2 for rotational freedom, plus d uniquenesses and d
        // means. The d variances are not counted separately.
        int params = d * k - k * (k - 1) / 2 + d + d;
        out.bic = -2.0 * llData + params * Math.log(n);

        out.loadings = lam;
        out.communality = new double[d];
        out.uniqueness = psi;
        for (int i = 0; i < d; i++) {
            double h = 0.0;
            for (int q = 0; q < k; q++) h += lam[i][q] * lam[i][q];
            out.communality[i] = h;
        }
        // With one factor there is nothing to rotate, so varimax aliases the same array as
        // loadings.
        out.varimax = (k > 1) ? varimax(lam, out.communality) : lam;
        return out;
    }

    private static double logLik(double[][] c, double[][] sig, int n) {
        // This is the Gaussian log-likelihood with the sample matrix c standing in for the data
        // scatter.
        return -0.5 * n * (c.length * Math.log(2.0 * Math.PI)
                + MultivariateNormalExact.logDet(sig)
                + trace(mul(c, inv(sig))));
    }

    private static double[][] sigma(double[][] lam, double[] psi) {
        int d = lam.length;
        int k = lam[0].length;
        double[][] s = new double[d][d];
        for (int i = 0; i < d; i++)
            for (int j = 0; j < d; j++) {
                double v = 0.0;
                for (int f = 0; f < k; f++) v += lam[i][f] * lam[j][f];
                s[i][j] = v;
            }
        for (int i = 0; i < d; i++) s[i][i] += psi[i];
        return s;
    }

    /** Kaiser-normalised varimax rotation: rows scaled by sqrt(h2),
     *  maximise sum_f var(squared loadings), rows rescaled back. */
    static double[][] varimax(double[][] lam, double[] h) {
        int d = lam.length;
        int k = lam[0].length;
        double[][] a = new double[d][k];
        for (int i = 0; i < d; i++) {
            // The floor guards rows with near-zero communality against division by zero.
            double s = Math.sqrt(Math.max(h[i], 1e-12));
            for (int f = 0; f < k; f++) a[i][f] = lam[i][f] / s;
        }
        for (int sweep = 0; sweep < 200; sweep++) {
            double change = 0.0;
            for (int p = 0; p < k; p++) {
                for (int q = p + 1; q < k; q++) {
                    // Kaiser's closed-form planar rotation.
                    double A = 0.0, B = 0.0, C = 0.0, D = 0.0;
                    for (int i = 0; i < d; i++) {
                        double x = a[i][p], y = a[i][q];
                        double u = x * x - y * y;
                        double v = 2.0 * x * y;
                        A += u;
                        B += v;
                        C += u * u - v * v;
                        D += 2.0 * u * v;
                    }
                    // These are the numerator and denominator of tan 4φ from Kaiser's criterion
                    // for the (p, q) pair.
                    double num = D - 2.0 * A * B / d;
                    double den = C - (A * A - B * B) / d;
                    // atan2 keeps the quadrant, so φ lies in (−π/4, π/4].
                    double phi = 0.25 * Math.atan2(num, den);
                    if (Math.abs(phi) < 1e-12) continue;
                    change += Math.abs(phi);
                    double cs = Math.cos(phi), sn = Math.sin(phi);
                    for (int i = 0; i < d; i++) {
                        double x = a[i][p], y = a[i][q];
                        a[i][p] = cs * x + sn * y;
                        a[i][q] = -sn * x + cs * y;
                    }
                }
            }
            // The sweeps stop when the summed angle is below 1e-10, or after 200 sweeps.
            if (change < 1e-10) break;
        }
        for (int i = 0; i < d; i++) {
            double s = Math.sqrt(Math.max(h[i], 1e-12));
            for (int f = 0; f < k; f++) a[i][f] *= s;
        }
        for (int f = 0; f < k; f++) {               // canonicalise sign: dominant loading positive
            double big = 0.0;
            // Only a strictly larger magnitude replaces big, so the first row wins ties. An
            // all-zero column stays as it is.
            for (int i = 0; i < d; i++) if (Math.abs(a[i][f]) > Math.abs(big)) big = a[i][f];
            if (big < 0) for (int i = 0; i < d; i++) a[i][f] = -a[i][f];
        }
        return a;
    }

    /** Cyclic Jacobi eigen-decomposition of a symmetric matrix; eigenvectors are
     *  written to the columns of {@code v}, eigenvalues are returned. */
    static double[] jacobi(double[][] s, double[][] v) {
        int n = s.length;
        double[][] a = new double[n][n];
        for (int i = 0; i < n; i++) {
            a[i] = s[i].clone();
            java.util.Arrays.fill(v[i], 0.0);
            v[i][i] = 1.0;
        }
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0.0;
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) off += a[i][j] * a[i][j];
            // The loop stops once the off-diagonal squared sum falls below 1e-22, or after 100
            // sweeps.
            if (off < 1e-22) break;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    // Entries that are already zero are skipped, which also avoids dividing by
                    // zero in θ.
                    if (Math.abs(a[p][q]) < 1e-300) continue;
                    double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
                    // This picks the smaller root of t² + 2θt − 1 = 0, so the rotation angle is at
                    // most π/4.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    // signum(0) is 0, so the equal-diagonal case is set to t = 1 explicitly, a 45°
                    // rotation.
                    if (theta == 0.0) t = 1.0;
                    double c = 1.0 / Math.sqrt(t * t + 1.0);
                    double sn = t * c;
                    for (int r = 0; r < n; r++) {
                        double x = a[r][p], y = a[r][q];
                        a[r][p] = c * x - sn * y;
                        a[r][q] = sn * x + c * y;
                    }
                    for (int r = 0; r < n; r++) {
                        double x = a[p][r], y = a[q][r];
                        a[p][r] = c * x - sn * y;
                        a[q][r] = sn * x + c * y;
                    }
                    for (int r = 0; r < n; r++) {
                        double x = v[r][p], y = v[r][q];
                        v[r][p] = c * x - sn * y;
                        v[r][q] = sn * x + c * y;
                    }
                }
            }
        }
        double[] e = new double[n];
        for (int i = 0; i < n; i++) e[i] = a[i][i];
        return e;
    }

    // ---- minimal dense linear algebra (small d) ----

    private static double trace(double[][] a) {
        double t = 0.0;
        for (int i = 0; i < a.length; i++) t += a[i][i];
        return t;
    }

    private static double[][] mul(double[][] a, double[][] b) {
        int n = a.length;
        int m = b[0].length;
        int k = b.length;
        double[][] c = new double[n][m];
        for (int i = 0; i < n; i++)
            for (int l = 0; l < k; l++) {
                double x = a[i][l];
                // Skipping zero multipliers saves work, and it also stops 0 × ∞ from turning into
                // NaN.
                if (x == 0.0) continue;
                for (int j = 0; j < m; j++) c[i][j] += x * b[l][j];
            }
        return c;
    }

    private static double[][] transpose(double[][] a) {
        double[][] t = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++) t[j][i] = a[i][j];
        return t;
    }

    /** Gauss-Jordan inverse with partial pivoting. */
    static double[][] inv(double[][] a) {
        int n = a.length;
        double[][] m = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n + i] = 1.0;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int q = c + 1; q < n; q++)
                if (Math.abs(m[q][c]) > Math.abs(m[p][c])) p = q;
            double[] t = m[c];
            m[c] = m[p];
            m[p] = t;
            double pv = m[c][c];
            // There is no singularity check. A zero pivot yields infinities or NaN.
            for (int k = 0; k < 2 * n; k++) m[c][k] /= pv;
            for (int q = 0; q < n; q++) {
                if (q == c) continue;
                double f = m[q][c];
                if (f == 0.0) continue;
                for (int k = 0; k < 2 * n; k++) m[q][k] -= f * m[c][k];
            }
        }
        double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) System.arraycopy(m[i], n, out[i], 0, n);
        return out;
    }
}
