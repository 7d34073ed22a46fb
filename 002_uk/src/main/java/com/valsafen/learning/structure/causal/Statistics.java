package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.Random;

/**
 * Tail probabilities and goodness-of-fit statistics used to turn test statistics
 * into p-values: the normal tail through a polynomial approximation, and the
 * chi-square tail through the regularised incomplete gamma, by a series or a
 * continued fraction.
 */
public final class Statistics {

    private static final int MAX_ITERATIONS = 1000;
    private static final double EPSILON = 1e-14;

    private Statistics() {
    }

    /**
     * Standard normal cumulative distribution function.
     */
    public static double normalCdf(double z) {
        if (Double.isNaN(z)) {
            return Double.NaN;
        }
        if (z < 0) {
            // Symmetry of the normal: Phi(-z) = 1 - Phi(z), so the approximation is only evaluated
            // for z >= 0.
            return 1.0 - normalCdf(-z);
        }
        // Five-term polynomial approximation of the upper tail in t = 1 / (1 + 0.2316419 z),
        // applied only for z >= 0.
        double t = 1.0 / (1.0 + 0.2316419 * z);
        double density = Math.exp(-0.5 * z * z) / Math.sqrt(2 * Math.PI);
        double polynomial = t * (0.319381530 + t * (-0.356563782
                + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return 1.0 - density * polynomial;
    }

    /**
     * Two-sided p-value of a z statistic.
     */
    public static double twoSidedNormalPValue(double z) {
        // For z = 1.96 this is about 0.05.
        return 2.0 * (1.0 - normalCdf(Math.abs(z)));
    }

    /**
     * Upper-tail p-value of a chi-square statistic.
     *
     * @param statistic larger values are more extreme
     * @param degreesOfFreedom one or more
     */
    public static double chiSquarePValue(double statistic, int degreesOfFreedom) {
        if (degreesOfFreedom <= 0) {
            return 1.0;
        }
        // Also catches NaN statistics, which fail the comparison and return 1.
        if (!(statistic > 0)) {
            return 1.0;
        }
        return upperIncompleteGammaRegularised(degreesOfFreedom / 2.0, statistic / 2.0);
    }

    /**
     * Regularised upper incomplete gamma function Q(a, x) = Gamma(a, x) / Gamma(a):
     * the chi-square survival probability at x with a = dof/2 is Q(dof/2, stat/2).
     */
    public static double upperIncompleteGammaRegularised(double a, double x) {
        if (x < 0 || a <= 0) {
            throw new IllegalArgumentException("Need a > 0 and x >= 0, got a=" + a + " x=" + x);
        }
        if (x == 0) {
            return 1.0;
        }
        // The series converges quickly for x below a + 1 and the continued fraction above it; each
        // is used on the side where it converges.
        if (x < a + 1.0) {
            // Lower series, then Q = 1 - P.
            return 1.0 - lowerSeries(a, x);
        }
        // Upper continued fraction.
        return upperContinuedFraction(a, x);
    }

    private static double lowerSeries(double a, double x) {
        // The series starts at the k = 0 term 1/a, and each further term multiplies by x / (a +
        // k).
        double sum = 1.0 / a;
        double term = sum;
        double ap = a;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            ap += 1.0;
            term *= x / ap;
            sum += term;
            if (Math.abs(term) < Math.abs(sum) * EPSILON) {
                break;
            }
        }
        // The prefactor x^a e^-x / Gamma(a) is computed in logs so large a or x do not overflow.
        return sum * Math.exp(-x + a * Math.log(x) - BdeuScore.lgamma(a));
    }

    /**
     * Kolmogorov-Smirnov test of a sample against the uniform(0,1) distribution.
     */
    public static double uniformKolmogorovSmirnovPValue(double[] pValues) {
        int n = pValues.length;
        if (n == 0) {
            return Double.NaN;
        }
        double[] sorted = pValues.clone();
        Arrays.sort(sorted);
        double d = 0;
        for (int i = 0; i < n; i++) {
            // The supremum is attained at the sample points, on either side of each
            // step of the empirical CDF.
            d = Math.max(d, Math.max((i + 1.0) / n - sorted[i], sorted[i] - (double) i / n));
        }
        // Asymptotic Kolmogorov distribution with a finite-sample correction of the statistic.
        double root = Math.sqrt(n);
        return kolmogorovTail((root + 0.12 + 0.11 / root) * d);
    }

    /**
     * P(D > d) for the one-sample Kolmogorov distribution, at lambda = d * (sqrt(n) + 0.12 + 0.11 / sqrt(n)).
     */
    public static double kolmogorovTail(double lambda) {
        if (lambda <= 0) {
            return 1.0;
        }
        double sum = 0.0;
        for (int j = 1; j <= 100; j++) {
            double term = Math.exp(-2.0 * j * j * lambda * lambda);
            // Alternating series 2 * sum (-1)^(j-1) exp(-2 j^2 lambda^2), stopped once a term
            // drops below EPSILON.
            sum += (j % 2 == 1 ? 1 : -1) * term;
            if (term < EPSILON) {
                break;
            }
        }
        // Clamped because for small lambda the truncated alternating sum can fall outside [0, 1].
        return Math.min(1.0, Math.max(0.0, 2.0 * sum));
    }

    /**
     * Anderson-Darling statistic of a sample against the uniform(0,1) distribution.
     * For its p-value use {@link #uniformAndersonDarlingPValue}, which simulates
     * under the null.
     *
     * <p>Unlike the Kolmogorov-Smirnov statistic, which reports the largest deviation
     * anywhere, this one weights deviations in the tails more heavily.
     */
    public static double uniformAndersonDarling(double[] pValues) {
        int n = pValues.length;
        if (n == 0) {
            return Double.NaN;
        }
        double[] sorted = pValues.clone();
        Arrays.sort(sorted);
        // Clamp so that p-values of exactly 0 or 1 keep the logarithms finite.
        double clamp = 1e-12;
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            double low = Math.min(1.0 - clamp, Math.max(clamp, sorted[i]));
            double high = Math.min(1.0 - clamp, Math.max(clamp, sorted[n - 1 - i]));
            // Pairs the i-th smallest value with the i-th largest, each weighted by 2(i+1) - 1,
            // which gives A^2 = -n - (1/n) sum.
            sum += (2.0 * (i + 1) - 1.0) * (Math.log(low) + Math.log(1.0 - high));
        }
        return -n - sum / n;
    }

    /**
     * Fisher's combined statistic over a family of p-values, -2 times the sum of
     * their logarithms; p-values are floored at 1e-300.
     */
    public static double fisherCombined(double[] pValues) {
        if (pValues.length == 0) {
            return Double.NaN;
        }
        double sum = 0.0;
        for (double p : pValues) {
            // A p-value of 0 would give negative infinity, so it is floored.
            sum += Math.log(Math.max(p, 1e-300));
        }
        return -2.0 * sum;
    }

    /**
     * Upper-tail p-value of Fisher's combined statistic over the given member count.
     */
    public static double fisherCombinedPValue(double statistic, int memberCount) {
        if (memberCount == 0 || Double.isNaN(statistic)) {
            return Double.NaN;
        }
        // Under the null each -2 ln p is chi-square with 2 degrees of freedom, so the sum over m
        // members has 2m.
        return chiSquarePValue(statistic, 2 * memberCount);
    }

    /**
     * P-value of the Anderson-Darling statistic for a sample whose distribution under
     * the null is uniform(0,1), by simulation with a fixed seed: the share of simulated
     * statistics at or beyond the observed one, so that ties count as at-or-beyond.
     */
    public static double uniformAndersonDarlingPValue(double statistic, int sampleSize, int replicates) {
        if (sampleSize == 0 || Double.isNaN(statistic)) {
            return Double.NaN;
        }
        // Fixed seed, so the same inputs always give the same p-value.
        Random random = new Random(20260906L);
        int atLeast = 0;
        double[] draw = new double[sampleSize];
        for (int r = 0; r < replicates; r++) {
            for (int i = 0; i < sampleSize; i++) {
                draw[i] = random.nextDouble();
            }
            if (uniformAndersonDarling(draw) >= statistic) {
                atLeast++;
            }
        }
        // The +1 in numerator and denominator counts the observed statistic itself, so the result
        // is never 0; with 0 of 999 replicates it is 0.001.
        return (atLeast + 1.0) / (replicates + 1.0);
    }

    /**
     * Two-sided exact binomial p-value: the total probability of every count whose own
     * probability does not exceed the observed one's, so extreme counts in either tail
     * reject.
     */
    public static double binomialTwoSidedPValue(int successes, int trials, double probability) {
        if (trials <= 0) {
            return Double.NaN;
        }
        double observed = binomialProbability(successes, trials, probability);
        double p = 0.0;
        for (int k = 0; k <= trials; k++) {
            double pk = binomialProbability(k, trials, probability);
            // The relative tolerance 1e-9 keeps counts whose probability equals the observed one
            // up to rounding.
            if (pk <= observed * (1 + 1e-9)) {
                p += pk;
            }
        }
        return Math.min(1.0, p);
    }

    private static double binomialProbability(int k, int trials, double probability) {
        if (k < 0 || k > trials) {
            return 0;
        }
        // Degenerate probabilities are handled directly, because log(0) would turn the log-pmf
        // into NaN.
        if (probability <= 0) {
            return k == 0 ? 1 : 0;
        }
        if (probability >= 1) {
            return k == trials ? 1 : 0;
        }
        double logPmf = BdeuScore.lgamma(trials + 1.0) - BdeuScore.lgamma(k + 1.0)
                - BdeuScore.lgamma(trials - k + 1.0)
                + k * Math.log(probability) + (trials - k) * Math.log1p(-probability);
        return Math.exp(logPmf);
    }

    private static double upperContinuedFraction(double a, double x) {
        double tiny = 1e-300;
        // Modified Lentz evaluation of the continued fraction; tiny replaces zero denominators to
        // avoid division by zero.
        double b = x + 1.0 - a;
        double c = 1.0 / tiny;
        double d = 1.0 / b;
        double h = d;
        for (int i = 1; i <= MAX_ITERATIONS; i++) {
            double an = -i * (i - a);
            b += 2.0;
            d = an * d + b;
            if (Math.abs(d) < tiny) {
                d = tiny;
            }
            c = b + an / c;
            if (Math.abs(c) < tiny) {
                c = tiny;
            }
            d = 1.0 / d;
            double delta = d * c;
            h *= delta;
            if (Math.abs(delta - 1.0) < EPSILON) {
                break;
            }
        }
        return Math.exp(-x + a * Math.log(x) - BdeuScore.lgamma(a)) * h;
    }
}
