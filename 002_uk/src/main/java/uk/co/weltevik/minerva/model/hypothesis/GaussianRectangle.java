package uk.co.weltevik.minerva.model.hypothesis;

import cern.jet.stat.Probability;

import java.util.Random;

/**
 * Multivariate-normal rectangle probabilities by sequential conditioning
 * (Genz form) over a Cholesky factor, integrated with a <b>Richtmyer</b>
 * (square-root-of-prime) lattice sequence, randomly shifted and averaged over
 * several shifts to give a standard error.
 */
public final class GaussianRectangle {
    private GaussianRectangle() { }

    /**
     * For each i, estimates {@code P(lo_j <= X_j <= hi_j for all j <= i)} for
     * X ~ N(mean, cov), using {@code points} lattice points per shift and
     * {@code shifts} random shifts. Returns {@code {mean, se}} of the per-shift
     * estimates (se is NaN for a single shift), or {@code null} when the
     * cov is not positive definite after the ridge.
     */
    public static double[][] prefixProbabilities(double[] mean, double[][] cov,
                                                 double[] lo, double[] hi,
                                                 int points, int shifts, Random rng) {
        int n = mean.length;
        double[][] L = chol(cov);
        if (L == null) return null;

        double[] alpha = new double[n];
        int[] primes = primes(n);
        // The fractional part of √p_i gives each dimension its own irrational lattice step.
        // Dimension 0 uses √2 ≈ 0.41421.
        for (int i = 0; i < n; i++) alpha[i] = Math.sqrt(primes[i]) % 1.0;
        double[][] est = new double[shifts][n];
        double[] z = new double[n];
        for (int sft = 0; sft < shifts; sft++) {
            double[] shift = new double[n];
            for (int i = 0; i < n; i++) shift[i] = rng.nextDouble();
            double[] acc = new double[n];
            for (int q = 1; q <= points; q++) {
                double f = 1.0;
                int i = 0;
                while (i < n) {
                    double s = mean[i];
                    for (int j = 0; j < i; j++) s += L[i][j] * z[j];
                    // These are the standardised bounds for X_i given the earlier z. The ±∞ limits
                    // pass straight through to phi.
                    double a = (lo[i] - s) / L[i][i];
                    double b = (hi[i] - s) / L[i][i];
                    double d = phi(a), e = phi(b);
                    double m = Math.max(0.0, e - d);
                    // f is the running product of conditional interval probabilities, so acc[i]
                    // estimates the prefix probability up to i.
                    f *= m;
                    acc[i] += f;
                    // Once the interval mass is zero, later prefixes add nothing and z cannot be
                    // drawn, so this point stops here.
                    if (f != 0.0) {
                        double w = (q * alpha[i] + shift[i]) % 1.0;        // Richtmyer point + random shift
                        // The tent transform folds [0, 1) onto itself. For example, w = 0.8 maps
                        // to 0.4.
                        w = 1.0 - Math.abs(2.0 * w - 1.0);                 // tent (baker's) transform
                        double u = d + w * m;
                        z[i] = cern.jet.stat.Probability.normalInverse(
                                Math.min(1.0 - 1e-16, Math.max(1e-300, u)));
                        i++;
                    } else {
                        for (int k = i + 1; k < n; k++) acc[k] += 0.0;
                        break;                                            // f stays 0.0
                    }
                }
            }
            for (int i = 0; i < n; i++) est[sft][i] = acc[i] / points;
        }
        double[] meanP = new double[n];
        double[] se = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0.0, s2 = 0.0;
            for (int sft = 0; sft < shifts; sft++) { s += est[sft][i]; s2 += est[sft][i] * est[sft][i]; }
            meanP[i] = s / shifts;
            se[i] = shifts > 1
                ? Math.sqrt(Math.max(0.0, (s2 / shifts - meanP[i] * meanP[i]) / (shifts - 1)))
                : Double.NaN;
        }
        return new double[][] { meanP, se };
    }

    /** Standard normal CDF with exact values at +/-infinity. */
    static double phi(double x) {
        if (x == Double.POSITIVE_INFINITY) return 1.0;
        if (x == Double.NEGATIVE_INFINITY) return 0.0;
        return cern.jet.stat.Probability.normal(x);
    }

    /**
     * Lower Cholesky factor of A plus a ridge of 1e-12 times the mean absolute
     * diagonal, or null when a pivot is not positive.
     */
    static double[][] chol(double[][] A) {
        int n = A.length;
        double tr = 0.0;
        for (int i = 0; i < n; i++) tr += Math.abs(A[i][i]);
        // The ridge is tied to the diagonal scale. A mean diagonal of 4 adds 4e-12. The 1e-300
        // floor covers an all-zero diagonal.
        double ridge = 1e-12 * Math.max(tr / Math.max(n, 1), 1e-300);
        double[][] L = new double[n][n];
        for (int j = 0; j < n; j++) {
            double s = A[j][j] + ridge;
            for (int k = 0; k < j; k++) s -= L[j][k] * L[j][k];
            // The negated test also rejects NaN pivots.
            if (!(s > 0.0)) return null;
            double d = Math.sqrt(s);
            L[j][j] = d;
            for (int i = j + 1; i < n; i++) {
                double v = A[i][j];
                for (int k = 0; k < j; k++) v -= L[i][k] * L[j][k];
                L[i][j] = v / d;
            }
        }
        return L;
    }

    private static int[] primes(int n) {                                    // first n primes by trial division
        int[] out = new int[n];
        int c = 0, x = 2;
        while (c < n) {
            boolean pr = true;
            for (int d = 2; d * d <= x; d++) if (x % d == 0) { pr = false; break; }
            if (pr) out[c++] = x;
            x++;
        }
        return out;
    }

}
