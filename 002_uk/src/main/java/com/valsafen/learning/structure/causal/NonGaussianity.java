package com.valsafen.learning.structure.causal;

/**
 * <p>Measures of non-Gaussianity for continuous columns, and the pairwise likelihood-ratio statistic that uses them to
 * suggest a causal direction between two variables.</p>
 *
 * <p>The differential entropy is estimated with the maximum-entropy approximation:
 * <pre>
 *     H(u) ~ H(v) - k1*(E[log cosh u] - gamma)^2 - k2*(E[u*exp(-u^2/2)])^2
 * </pre>
 * with {@code H(v)} the entropy of a standard Gaussian, {@code k1 = 79.047}, {@code k2 = 7.4129} and
 * {@code gamma = 0.37457}.</p>
 *
 * <p>All columns are standardised before use.</p>
 */
public final class NonGaussianity
{
    /**
     * Entropy of a standard Gaussian variable, in nats.
     */
    public static final double GAUSSIAN_ENTROPY = 0.5 * (1 + Math.log(2.0 * Math.PI));

    /**
     * K1, K2 and GAMMA are the fixed constants of the entropy approximation described on the
     * class.
     */
    private static final double K1 = 79.047;

    private static final double K2 = 7.4129;

    /**
     * Expectation of {@code log(cosh(u))} under a standard normal distribution.
     */
    private static final double GAMMA = 0.37457;

    private NonGaussianity()
    {
    }

    public static double mean(double[] x)
    {
        if (x.length == 0) {
            return 0;
        }
        double sum = 0;
        for (double v : x) {
            sum += v;
        }
        return sum / x.length;
    }

    public static double standardDeviation(double[] x)
    {
        // Fewer than two values is treated as no spread; the divisor is n, not n-1, matching the
        // variance used in NearDeterminism.
        if (x.length < 2) {
            return 0;
        }
        double m = mean(x);
        double sum = 0;
        for (double v : x) {
            double d = v - m;
            sum += d * d;
        }
        return Math.sqrt(sum / x.length);
    }

    /**
     * Returns a standardised copy of {@code x}; all zeros if {@code x} has no spread.
     */
    public static double[] standardise(double[] x)
    {
        double m = mean(x);
        double sd = standardDeviation(x);
        double[] out = new double[x.length];
        // With no spread the copy stays all zeros, so later measures see a constant column rather
        // than NaN from dividing by zero.
        if (sd <= 0) {
            return out;
        }
        for (int i = 0; i < x.length; i++) {
            out[i] = (x[i] - m) / sd;
        }
        return out;
    }

    public static double skewness(double[] x)
    {
        double sd = standardDeviation(x);
        if (sd <= 0) {
            return 0;
        }
        double m = mean(x);
        double sum = 0;
        for (double v : x) {
            double d = (v - m) / sd;
            sum += d * d * d;
        }
        return sum / x.length;
    }

    /**
     * The maximum-entropy approximation of differential entropy. Values lower than {@link #GAUSSIAN_ENTROPY} indicate
     * non-Gaussianity.
     */
    public static double differentialEntropy(double[] x)
    {
        double[] z = standardise(x);
        double logCosh = 0;
        double xExp = 0;
        for (double v : z) {
            // For large |v| cosh overflows to infinity and the log follows, so extreme
            // standardised values make the entropy estimate unbounded.
            logCosh += Math.log(Math.cosh(v));
            xExp += v * Math.exp(-0.5 * v * v);
        }
        // The max with 1 keeps an empty array from dividing by zero; both averages are then 0.
        logCosh /= Math.max(1, z.length);
        xExp /= Math.max(1, z.length);
        double a = logCosh - GAMMA;
        // A Gaussian column gives logCosh ≈ GAMMA and xExp ≈ 0, so the result is ≈
        // GAUSSIAN_ENTROPY; departures only lower it.
        return GAUSSIAN_ENTROPY - K1 * a * a - K2 * xExp * xExp;
    }

    /**
     * The pairwise log-likelihood ratio that {@code x -> y} rather than {@code y -> x}. Positive favours {@code x -> y}.
     * <p>
     * With {@code regress(a,b)} the residual of {@code a} after regressing on {@code b}:
     * <pre>
     *     R(x,y) = -[H(x) + H(regress(y,x))] + [H(y) + H(regress(x,y))]
     * </pre>
     */
    public static double pairwiseLikelihoodRatio(double[] x, double[] y)
    {
        double[] zx = standardise(x);
        double[] zy = standardise(y);
        double rho = correlation(zx, zy);
        double[] residualYonX = new double[zx.length];
        double[] residualXonY = new double[zx.length];
        for (int i = 0; i < zx.length; i++) {
            residualYonX[i] = zy[i] - rho * zx[i];      // for standardised columns the regression slope in either
            residualXonY[i] = zx[i] - rho * zy[i];      //  direction is the correlation
        }
        // Each side is the negated sum of cause and residual entropies; the direction with less
        // total entropy, that is more non-Gaussian, scores higher.
        double forward = -differentialEntropy(zx) - differentialEntropy(residualYonX);
        double reverse = -differentialEntropy(zy) - differentialEntropy(residualXonY);
        return forward - reverse;
    }

    public static double correlation(double[] x, double[] y)
    {
        if (x.length != y.length || x.length < 2) {
            return 0;
        }
        double mx = mean(x);
        double my = mean(y);
        double sxy = 0;
        double sxx = 0;
        double syy = 0;
        for (int i = 0; i < x.length; i++) {
            double dx = x[i] - mx;
            double dy = y[i] - my;
            sxy += dx * dy;
            sxx += dx * dx;
            syy += dy * dy;
        }
        // A constant column has no defined correlation, and 0 is returned instead.
        if (sxx <= 0 || syy <= 0) {
            return 0;
        }
        return sxy / Math.sqrt(sxx * syy);
    }

    /**
     * Pearson correlation of {@code x} and {@code y} using only the rows where the standardised {@code conditioning}
     * is positive.
     */
    public static double correlationWherePositive(double[] x, double[] y, double[] conditioning)
    {
        double[] zx = standardise(x);
        double[] zy = standardise(y);
        // Conditioning on a positive standardised value selects rows above the column's mean.
        double[] zc = standardise(conditioning);
        int n = 0;
        for (double v : zc) {
            if (v > 0) {
                n++;
            }
        }
        // Fewer than three selected rows give no usable correlation, and 0 is returned.
        if (n < 3) {
            return 0;
        }
        double[] sx = new double[n];
        double[] sy = new double[n];
        int k = 0;
        for (int i = 0; i < zc.length; i++) {
            if (zc[i] > 0) {
                sx[k] = zx[i];
                sy[k] = zy[i];
                k++;
            }
        }
        return correlation(sx, sy);
    }
}
