package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;

/**
 * 15-point Gauss&ndash;Kronrod local quadrature with the embedded
 * 7-point Gauss rule.
 *
 * <p>Besides the quadrature itself, the class precomputes from the
 * 15 nodes the Legendre interpolation tables: the inverse Vandermonde
 * matrix giving Legendre coefficients of the interpolant, the weights
 * of its indefinite integral from the left end to each node, and the
 * weights of its derivative at the 15 nodes and the two interval
 * ends.</p>
 */
final class GaussKronrod {

    private GaussKronrod() {
    }

    // 15-point abscissas (positive half incl. 0) and weights:
    // xi_gk  (8 points, the Gauss ones on odd indices, ending in the
    //         0 center),
    // wi_gk  (Kronrod weights),
    // wi_g7  (the Gauss-7 weights of the odd-index abscissas).
    private static final double[] XGK = {
        0.9914553711208126,
        0.9491079123427585,
        0.8648644233597691,
        0.7415311855993945,
        0.5860872354676911,
        0.4058451513773972,
        0.20778495500789848,
        0.0
    };
    private static final double[] WGK = {
        0.022935322010529224,
        0.06309209262997856,
        0.10479001032225019,
        0.14065325971552592,
        0.1690047266392679,
        0.19035057806478542,
        0.20443294007529889,
        0.20948214108472782
    };
    private static final double[] WG7 = {
        0.1294849661688697,
        0.27970539148927664,
        0.3818300505051189,
        0.4179591836734694
    };

    static final double[] WK = new double[15];
    static final double[] T = new double[15];
    static final double[] WG = new double[15];
    static final double[][] IND = new double[15][15];
    static final double[][] VINV = new double[15][15];
    static final double[][] DER = new double[17][15];

    static {
        // T sorted ascending: negated abscissas, 0, positive abscissas;
        // gauss weight placed on the 7 odd-index (Gauss) abscissas.
        for (int j = 0; j < 15; j++) {
            // k maps the ascending position j onto the half-table: j = 0..6 gives the negated
            // abscissas, 7 the center, 8..14 mirror back through 14 - j.
            final int k = (j < 7) ? j : (j == 7) ? 7 : 14 - j;
            T[j] = (j < 7) ? -XGK[k] : (j == 7 ? 0.0 : XGK[k]);
            WK[j] = WGK[k];
            // In XGK the odd indices are the Gauss-7 nodes, so WG7[k/2] matches them; the even
            // (Kronrod-only) nodes get zero Gauss weight.
            WG[j] = (k % 2 == 1) ? WG7[k / 2] : 0.0;
        }

        // V[i][j] = P_j(T_i) via the Bonnet recurrence for j < 15.
        final double[][] V = new double[15][15];
        for (int i = 0; i < 15; i++) {
            // Order 16 is requested because the integral weights below need P_{j+1} for j up to
            // 14.
            final double[] leg = legendre(T[i], 16);
            for (int j = 0; j < 15; j++) {
                V[i][j] = leg[j];
            }
        }
        // Indefinite-integral weights I[k][j] = integral of P_j from -1
        // to T_k.
        final double[][] I = new double[15][15];
        for (int k = 0; k < 15; k++) {
            final double[] leg = legendre(T[k], 16);
            for (int j = 0; j < 15; j++) {
                I[k][j] = (j == 0)
                        ? (T[k] + 1.0)
                        : (leg[j + 1] - leg[j - 1]) / (2 * j + 1);
            }
        }
        // IND rows solve V^T w = I[k]; VINV = V^-1 column by column.
        final double[][] VT = new double[15][15];
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                VT[j][i] = V[i][j];
            }
        }
        for (int k = 0; k < 15; k++) {
            // Solving against the transpose gives node weights w with w . f equal to the integral
            // of the interpolant to T_k, so partial reduces to a dot product.
            IND[k] = solve(VT, I[k].clone());
        }
        for (int i = 0; i < 15; i++) {
            final double[] e = new double[15];
            e[i] = 1.0;
            final double[] col = solve(V, e);
            for (int j = 0; j < 15; j++) {
                VINV[j][i] = col[j];
            }
        }

        // Derivative rows at 17 points: the 15 nodes plus the interval
        // ends -1 (row 15) and +1 (row 16).
        for (int i = 0; i < 17; i++) {
            final double tt = (i < 15) ? T[i] : ((i == 15) ? -1.0 : 1.0);
            final double[] dl = legendreDerivative(tt, 15);
            // Same transpose trick: each row turns node values straight into the interpolant's
            // derivative at that point, on the [-1, 1] scale.
            DER[i] = solve(VT, java.util.Arrays.copyOf(dl, 15));
        }
    }

    /** Legendre values P_0..P_n at t (Bonnet recurrence). */
    private static double[] legendre(double t, int n) {
        final double[] p = new double[n + 1];
        p[0] = 1.0;
        if (n > 0) {
            p[1] = t;
        }
        for (int k = 1; k < n; k++) {
            p[k + 1] = ((2 * k + 1) * t * p[k] - k * p[k - 1]) / (k + 1);
        }
        return p;
    }

    /** Legendre derivatives P'_0..P'_n at t. */
    private static double[] legendreDerivative(double t, int n) {
        final double[] p = legendre(t, n + 1);
        final double[] d = new double[n + 1];
        d[0] = 0.0;
        if (n > 0) {
            d[1] = 1.0;
        }
        for (int k = 1; k < n; k++) {
            d[k + 1] = d[k - 1] + (2 * k + 1) * p[k];
        }
        return d;
    }

    /** Derivative of the panel's interpolant at the 15 nodes and at
     *  a and b (rows 15 and 16). */
    static double[] derivative(double a, double b, double[] f) {
        // The factor 2/(b - a) is the chain-rule scale from the reference interval [-1, 1] to [a,
        // b].
        final double sc = 2.0 / (b - a);
        final double[] out = new double[17];
        for (int i = 0; i < 17; i++) {
            double s = 0.0;
            for (int j = 0; j < 15; j++) {
                s += DER[i][j] * f[j];
            }
            out[i] = sc * s;
        }
        return out;
    }

    /**
     * Interpolant cell for [a, b]: u[0..1] = a, b and u[2..16] = the
     * Legendre coefficients of the interpolant of the node values.
     */
    static double[] cell(double a, double b, double[] f) {
        final double[] out = new double[17];
        out[0] = a;
        out[1] = b;
        for (int j = 0; j < 15; j++) {
            double s = 0.0;
            for (int k = 0; k < 15; k++) {
                s += VINV[j][k] * f[k];
            }
            out[2 + j] = s;
        }
        return out;
    }

    /** Clenshaw-evaluate a cell's Legendre expansion at v. */
    static double value(double[] cell, double v) {
        // Maps v in [a, b] to t in [-1, 1]; a v outside the cell extrapolates the polynomial.
        final double t = 2.0 * (v - cell[0]) / (cell[1] - cell[0]) - 1.0;
        double b1 = 0.0, b2 = 0.0;
        for (int k = 14; k >= 1; k--) {
            final double alpha = (2.0 * k + 1.0) * t / (k + 1.0);
            final double beta = -(k + 1.0) / (k + 2.0);
            final double b0 = cell[2 + k] + alpha * b1 + beta * b2;
            b2 = b1;
            b1 = b0;
        }
        // Final Clenshaw step for Legendre: P_1 = t and beta at k = 0 is -1/2.
        return cell[2] + t * b1 - 0.5 * b2;
    }

    /** Evaluate a cell's interpolant: returns {y(v), y'(v)} via the
     * value/derivative Legendre recurrence in one pass. v is expected
     * inside [a, b]. */
    static double[] eval(double[] cell, double v) {
        final double a = cell[0], b = cell[1];
        final double t = 2.0 * (v - a) / (b - a) - 1.0;
        double p0 = 1.0, p1 = t;        // P_{k-1}, P_k
        double d0 = 0.0, d1 = 1.0;      // P'_{k-1}, P'_k
        double s = cell[2] + cell[3] * t;
        double ds = cell[3];
        // The loop stops at P_14, the last of the 15 coefficients cell[2..16].
        for (int k = 1; k < 14; k++) {
            final double p2 = ((2 * k + 1) * t * p1 - k * p0) / (k + 1);
            final double d2 = d0 + (2 * k + 1) * p1;
            s += cell[3 + k] * p2;
            ds += cell[3 + k] * d2;
            p0 = p1;
            p1 = p2;
            d0 = d1;
            d1 = d2;
        }
        return new double[] {s, ds * 2.0 / (b - a)};
    }

    /**
     * Integral of the cell's interpolant from a to v, in O(n), zero at
     * v = a by construction. Recurrence on the indefinite Legendre
     * integral, Ibar_0 = t+1, Ibar_1 = (t^2-1)/2,
     * (2k+1) Ibar_k = P_{k+1} - P_{k-1}.
     */
    static double integralTo(double[] cell, double v) {
        final double a = cell[0], b = cell[1];
        final double t = 2.0 * (v - a) / (b - a) - 1.0;
        double p0 = 1.0, p1 = t;        // P_{k-1}, P_k
        double s = cell[2] * (t + 1.0);
        for (int k = 1; k < 15; k++) {
            final double p2 = ((2 * k + 1) * t * p1 - k * p0) / (k + 1);
            // Adds coefficient times the integral of P_k from -1 to t; at t = -1 (v = a) every
            // term is zero.
            s += cell[2 + k] * (p2 - p0) / (2 * k + 1);
            p0 = p1;
            p1 = p2;
        }
        // Scales from t measure to v measure by dv = (b - a)/2 dt.
        return s * 0.5 * (b - a);
    }

    /** Gaussian elimination with partial pivoting on a copy of the
     * matrix; used only in the static initializer. Overwrites b. */
    private static double[] solve(double[][] A0, double[] b) {
        final int n = b.length;
        final double[][] A = new double[n][];
        for (int i = 0; i < n; i++) {
            A[i] = A0[i].clone();
        }
        // Partial pivoting keeps the Legendre-Vandermonde solves stable; it only runs on fixed
        // well-conditioned 15x15 systems, so no singularity check is made.
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(A[r][c]) > Math.abs(A[piv][c])) {
                    piv = r;
                }
            }
            final double[] t = A[c];
            A[c] = A[piv];
            A[piv] = t;
            final double tb = b[c];
            b[c] = b[piv];
            b[piv] = tb;
            for (int r = c + 1; r < n; r++) {
                final double f = A[r][c] / A[c][c];
                for (int k = c; k < n; k++) {
                    A[r][k] -= f * A[c][k];
                }
                b[r] -= f * b[c];
            }
        }
        final double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int k = r + 1; k < n; k++) {
                s -= A[r][k] * x[k];
            }
            x[r] = s / A[r][r];
        }
        return x;
    }

    /**
     * Integrals of the panel's interpolant from a to each of the 15
     * mapped nodes.
     */
    static double[] partial(double a, double b, double[] f) {
        final double half = 0.5 * (b - a);
        final double[] out = new double[15];
        for (int l = 0; l < 15; l++) {
            double s = 0.0;
            for (int j = 0; j < 15; j++) {
                s += IND[l][j] * f[j];
            }
            out[l] = half * s;
        }
        return out;
    }

    /** Kronrod-15 and embedded Gauss-7 estimates over [a, b]:
     *  {kronrod, gauss}. */
    static double[] integrate(double a, double b, double[] f) {
        // Half-width scales the reference weights, which sum to 2 on [-1, 1], to the interval [a,
        // b].
        final double h = 0.5 * (b - a);
        double kron = 0.0;
        double g7 = 0.0;
        for (int j = 0; j < 15; j++) {
            kron += WK[j] * f[j];
            g7 += WG[j] * f[j];
        }
        return new double[] {h * kron, h * g7};
    }

    /** The 15 mapped abscissas of a sub-interval (for function
     *  evaluation). */
    static double[] nodes(double a, double b) {
        final double m = 0.5 * (a + b);
        final double h = 0.5 * (b - a);
        final double[] x = new double[15];
        for (int j = 0; j < 15; j++) {
            // Node j lines up with f[j] in every other method, so callers must evaluate the
            // function at these points in this order.
            x[j] = m + h * T[j];
        }
        return x;
    }
}
