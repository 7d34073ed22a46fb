/*
 * Evaluates, samples and bounds a fixed set of probability distributions, each chosen by a string
 * name with its parameters given as a double array in the order noted in ARITY. known checks a
 * parameter count. logPdf, sample, support and cdf each switch on the name and index the array
 * directly without checking its length, so callers pass an array whose size known accepts. The
 * shape-one gamma sampler is the building block for Gamma, Beta and Student draws. The
 * one-argument standard-Normal cdf feeds the truncated Normal density, sampler and CDF. The only
 * shared state is ARITY, filled once in the static block.
 */
package uk.co.weltevik.minerva.model.dbn;

import cern.jet.stat.Gamma;
import cern.jet.stat.Probability;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The Minerva DBN distribution families: arity validation, log-densities,
 * samplers, supports and cumulative distribution functions. Colt supplies
 * log-gamma, the standard Normal CDF and its inverse, and the incomplete
 * gamma/beta and Student-t CDFs; everything else is implemented here.
 */
public final class DbnDistributions {

    private DbnDistributions() { }

    /** Parameter-count ("arity") sets per family. */
    static final Map<String, int[]> ARITY = new HashMap<>();
    static {
        // Each family maps to the parameter counts it accepts; a family absent from the map is
        // unknown to known.
        ARITY.put("Normal",      new int[]{2});          // mean, variance
        ARITY.put("TNormal",     new int[]{4});          // mean, var, min, max
        ARITY.put("LogNormal",   new int[]{2});          // logMean, logStdDev
        ARITY.put("Gamma",       new int[]{2});          // shape, scale
        ARITY.put("Exponential", new int[]{1});          // rate
        ARITY.put("Weibull",     new int[]{2});          // shape, scale
        ARITY.put("Uniform",     new int[]{2});          // min, max
        // Beta is the only family with two accepted counts; with four, the last two rescale the
        // unit interval to [min, max].
        ARITY.put("Beta",        new int[]{2, 4});       // alpha, beta [, min, max]
        ARITY.put("Triangle",    new int[]{3});          // min, max, mode
        ARITY.put("Logistic",    new int[]{2});          // location, scale
        ARITY.put("Student",     new int[]{1});          // degrees of freedom
    }

    /** @return {@code true} when {@code nParams} is a valid arity for the family */
    public static boolean known(String name, int nParams) {
        // The lookup gives null for an unregistered name, so an unknown family yields false
        // instead of throwing.
        int[] a = ARITY.get(name);
        return a != null && Arrays.stream(a).anyMatch(k -> k == nParams);
    }

    // ---------------------------------------------------------- densities --

    /** Log-density of {@code name}(params) at {@code x}; {@code -Infinity} outside the support. */
    public static double logPdf(String name, double[] p, double x) {
        // A NaN x would fail every range test below without being rejected, because comparisons
        // with NaN are false, so it is filtered first.
        if (Double.isNaN(x)) return Double.NEGATIVE_INFINITY;
        switch (name) {
            case "Normal": {
                double v = p[1];
                // The negated form !(v > 0) rejects a NaN variance as well as zero or negative
                // ones; the other branches use the same pattern.
                if (!(v > 0)) return Double.NEGATIVE_INFINITY;
                double e = x - p[0];
                return -0.5 * Math.log(v) - LN_SQRT_2PI - 0.5 * e * e / v;
            }
            case "TNormal": {
                double v = p[1], lo = p[2], hi = p[3];
                if (!(v > 0) || !(hi > lo) || x < lo || x > hi) return Double.NEGATIVE_INFINITY;
                double s = Math.sqrt(v);
                // z is the Normal mass between the bounds. For mean 0, variance 1 and bounds [-1,
                // 1], z is about 0.6827, so subtracting log z raises the log-density by about
                // 0.382.
                double z = cdf((hi - p[0]) / s) - cdf((lo - p[0]) / s);
                // With both bounds deep in one tail the difference can round to zero, and log z
                // would then be infinite.
                if (!(z > 0)) return Double.NEGATIVE_INFINITY;
                double e = x - p[0];
                return -0.5 * Math.log(v) - LN_SQRT_2PI - 0.5 * e * e / v - Math.log(z);
            }
            case "LogNormal": {
                double s = p[1];
                if (!(s > 0) || x <= 0) return Double.NEGATIVE_INFINITY;
                double e = Math.log(x) - p[0];
                // p[1] is a log standard deviation, not a variance as in Normal; -log(x*s)
                // combines the 1/x Jacobian with the 1/s normaliser.
                return -Math.log(x * s) - LN_SQRT_2PI - 0.5 * e * e / (s * s);
            }
            case "Gamma": {
                double k = p[0], th = p[1];
                if (!(k > 0) || !(th > 0) || x <= 0) return Double.NEGATIVE_INFINITY;
                return (k - 1) * Math.log(x) - x / th - Gamma.logGamma(k) - k * Math.log(th);
            }
            case "Exponential": {
                double r = p[0];
                if (!(r > 0) || x < 0) return Double.NEGATIVE_INFINITY;
                return Math.log(r) - r * x;
            }
            case "Weibull": {
                double k = p[0], l = p[1];
                if (!(k > 0) || !(l > 0) || x < 0) return Double.NEGATIVE_INFINITY;
                double z = x / l;
                return Math.log(k / l) + (k - 1) * Math.log(z) - Math.pow(z, k);
            }
            case "Uniform":
                // The density is constant at the reciprocal width, e.g. [0, 4] gives -log 4, about
                // -1.386.
                if (!(p[1] > p[0]) || x < p[0] || x > p[1]) return Double.NEGATIVE_INFINITY;
                return -Math.log(p[1] - p[0]);
            case "Beta": {
                double a = p[0], b = p[1];
                double lo = p.length > 2 ? p[2] : 0, hi = p.length > 2 ? p[3] : 1;
                if (!(a > 0) || !(b > 0) || !(hi > lo) || x < lo || x > hi) return Double.NEGATIVE_INFINITY;
                // x is mapped onto [0, 1]; subtracting log(hi - lo) below corrects the density for
                // that rescaling.
                double z = (x - lo) / (hi - lo);
                return (a - 1) * Math.log(z) + (b - 1) * Math.log(1 - z) - logBeta(a, b) - Math.log(hi - lo);
            }
            case "Triangle": {
                double l = p[0], r = p[1], c = p[2];
                if (!(r > l) || c < l || c > r || x < l || x > r) return Double.NEGATIVE_INFINITY;
                // d is the density relative to its peak 2/(r - l), rising linearly to the mode and
                // falling after it. For l=0, r=4, c=1, x=0.5: d=0.5 and the density is 0.25.
                double d = x <= c ? (c == l ? 1 : (x - l) / (c - l)) : (r == c ? 1 : (r - x) / (r - c));
                return Math.log(2 * d / (r - l));
            }
            case "Logistic": {
                double s = p[1];
                if (!(s > 0)) return Double.NEGATIVE_INFINITY;
                double z = (x - p[0]) / s;
                // Standard logistic log-density in z, with the scale term added; log1p keeps
                // precision when exp(-z) is small.
                return -z - Math.log(s) - 2 * Math.log1p(Math.exp(-z));
            }
            case "Student": {
                double v = p[0];
                if (!(v > 0)) return Double.NEGATIVE_INFINITY;
                // Only the standard Student-t is covered: location 0 and scale 1.
                return Gamma.logGamma((v + 1) / 2) - Gamma.logGamma(v / 2)
                        - 0.5 * Math.log(v * Math.PI) - ((v + 1) / 2) * Math.log1p(x * x / v);
            }
            default:
                // Unknown names throw here and in sample, whereas cdf returns NaN and support
                // returns an unbounded range.
                throw new IllegalArgumentException("Unknown distribution " + name);
        }
    }

    /**
     * log of sqrt(2π), about 0.9189, shared by the Normal-based densities.
     */
    static final double LN_SQRT_2PI = 0.5 * Math.log(2 * Math.PI);

    // ----------------------------------------------------------- sampling --

    /** Draw one value from {@code name}(params) using {@code r}. */
    public static double sample(String name, double[] p, Random r) {
        switch (name) {
            case "Normal":
                // Zero variance returns the mean exactly; negative variance gives NaN.
                return p[1] >= 0 ? p[0] + Math.sqrt(p[1]) * r.nextGaussian() : Double.NaN;
            case "TNormal": {
                double s = Math.sqrt(p[1]);
                // Inverse-CDF sampling: a uniform draw between the standardized bound
                // probabilities is mapped back through the inverse Normal CDF.
                double a = cdf((p[2] - p[0]) / s), b = cdf((p[3] - p[0]) / s);
                // Also catches a NaN s from negative variance, since the comparison then fails.
                if (!(b > a)) return Double.NaN;
                double u = a + (b - a) * r.nextDouble();
                // u is kept away from 0 and 1 so the inverse CDF stays finite, and the result is
                // clamped into [min, max] against rounding.
                return Math.min(p[3], Math.max(p[2],
                        p[0] + s * Probability.normalInverse(Math.min(Math.max(u, 1e-300), 1 - 1e-16))));
            }
            case "LogNormal":
                return Math.exp(p[0] + p[1] * r.nextGaussian());
            case "Gamma":
                return gamma(p[0], r) * p[1];
            case "Exponential":
                // nextDouble lies in [0, 1), so 1 - u lies in (0, 1] and the log stays finite. For
                // rate 2 and u=0.5 this gives about 0.347.
                return -Math.log(1 - r.nextDouble()) / p[0];
            case "Weibull":
                return p[1] * Math.pow(-Math.log(1 - r.nextDouble()), 1 / p[0]);
            case "Uniform":
                return p[0] + (p[1] - p[0]) * r.nextDouble();
            case "Beta": {
                // Beta draw as X/(X+Y) from two independent unit-scale gamma draws with shapes
                // alpha and beta.
                double a = gamma(p[0], r), b = gamma(p[1], r);
                double z = a / (a + b);
                return p.length > 2 ? p[2] + (p[3] - p[2]) * z : z;
            }
            case "Triangle": {
                double l = p[0], rr = p[1], c = p[2];
                // f is the CDF at the mode; each branch inverts one quadratic piece. For l=0, r=4,
                // c=1, u=0.1: f=0.25 and the draw is sqrt(0.4), about 0.632, whose CDF is 0.1.
                double u = r.nextDouble(), f = (c - l) / (rr - l);
                return u < f ? l + Math.sqrt(u * (rr - l) * (c - l))
                             : rr - Math.sqrt((1 - u) * (rr - l) * (rr - c));
            }
            case "Logistic": {
                // The lower clamp keeps log(u/(1-u)) finite when nextDouble returns 0.
                double u = Math.min(Math.max(r.nextDouble(), 1e-300), 1 - 1e-16);
                return p[0] + p[1] * Math.log(u / (1 - u));
            }
            case "Student":
                // Z / sqrt(V/ν), where 2·Gamma(ν/2) is a chi-square draw V with ν degrees of
                // freedom.
                return r.nextGaussian() / Math.sqrt(2 * gamma(p[0] / 2, r) / p[0]);
            default:
                throw new IllegalArgumentException("Unknown distribution " + name);
        }
    }

    /** @return the inclusive {min, max} support of the distribution ({@code ±Infinity} when unbounded) */
    public static double[] support(String name, double[] p) {
        // Parameters are not validated here; Normal, Logistic, Student and unknown names all take
        // the unbounded default.
        switch (name) {
            case "TNormal": return new double[]{p[2], p[3]};
            case "LogNormal": case "Gamma": case "Exponential": case "Weibull":
                return new double[]{0, Double.POSITIVE_INFINITY};
            case "Uniform": return new double[]{p[0], p[1]};
            case "Beta": return p.length > 2 ? new double[]{p[2], p[3]} : new double[]{0, 1};
            case "Triangle": return new double[]{p[0], p[1]};
            default: return new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        }
    }

    /** The standard-Normal CDF, via Colt's {@code Probability.normal}. */
    static double cdf(double z) {
        return Probability.normal(z);
    }

    /**
     * Cumulative distribution F(x) of {@code name}({@code p}) at {@code x},
     * using Colt's {@link Probability} for the standard Normal, incomplete
     * gamma/beta and Student-t. Returns {@code NaN} for unknown families or
     * invalid parameters.
     */
    public static double cdf(String name, double[] p, double x) {
        if (Double.isNaN(x)) return Double.NaN;
        switch (name) {
            case "Normal":
                // A variance that is not positive, including NaN, is treated as a point mass at
                // the mean: 0 below, 1 above, 0.5 exactly at it.
                return p[1] > 0 ? cdf((x - p[0]) / Math.sqrt(p[1]))
                        : (x < p[0] ? 0 : x > p[0] ? 1 : 0.5);
            case "TNormal": {
                double v = p[1], lo = p[2], hi = p[3];
                if (!(v > 0) || !(hi > lo)) return Double.NaN;
                if (x <= lo) return 0;
                if (x >= hi) return 1;
                double s = Math.sqrt(v);
                double a = cdf((lo - p[0]) / s), b = cdf((hi - p[0]) / s);
                // Renormalises to the truncated range; for mean 0, variance 1, [-1, 1] and x=0
                // this gives (0.5 - 0.1587) / 0.6827 = 0.5.
                return b > a ? (cdf((x - p[0]) / s) - a) / (b - a) : Double.NaN;
            }
            case "LogNormal":
                if (!(p[1] > 0)) return Double.NaN;
                return x <= 0 ? 0 : cdf((Math.log(x) - p[0]) / p[1]);
            case "Gamma":
                if (!(p[0] > 0) || !(p[1] > 0)) return Double.NaN;
                // Colt parameterises gamma(shape, rate); the model's second parameter is the scale.
                return x <= 0 ? 0 : Probability.gamma(p[0], 1.0 / p[1], x);
            case "Exponential":
                if (!(p[0] > 0)) return Double.NaN;
                return x <= 0 ? 0 : 1 - Math.exp(-p[0] * x);
            case "Weibull":
                if (!(p[0] > 0) || !(p[1] > 0)) return Double.NaN;
                return x <= 0 ? 0 : 1 - Math.exp(-Math.pow(x / p[1], p[0]));
            case "Uniform":
                if (!(p[1] > p[0])) return Double.NaN;
                return Math.min(1, Math.max(0, (x - p[0]) / (p[1] - p[0])));
            case "Beta": {
                double a = p[0], b = p[1];
                double lo = p.length > 2 ? p[2] : 0, hi = p.length > 2 ? p[3] : 1;
                if (!(a > 0) || !(b > 0) || !(hi > lo)) return Double.NaN;
                double z = (x - lo) / (hi - lo);
                // Points outside the range return 0 or 1 before the incomplete beta is evaluated.
                return z <= 0 ? 0 : z >= 1 ? 1 : Probability.beta(a, b, z);
            }
            case "Triangle": {
                double l = p[0], r = p[1], c = p[2];
                if (!(r > l) || c < l || c > r) return Double.NaN;
                if (x <= l) return 0;
                if (x >= r) return 1;
                // For l=0, r=4, c=1, x=0.5 the left piece gives 0.25 / 4 = 0.0625, matching the
                // sampler's inverse.
                return x <= c ? (c == l ? 0 : (x - l) * (x - l) / ((r - l) * (c - l)))
                        : 1 - (r == c ? 0 : (r - x) * (r - x) / ((r - l) * (r - c)));
            }
            case "Logistic":
                return p[1] > 0 ? 1 / (1 + Math.exp(-(x - p[0]) / p[1])) : Double.NaN;
            case "Student":
                // Colt's studentT gives the probability up to x for ν degrees of freedom.
                return p[0] > 0 ? Probability.studentT(p[0], x) : Double.NaN;
            default:
                return Double.NaN;   // unknown family
        }
    }

    /**
     * Log of the Beta function from log-gammas, avoiding overflow of the direct gamma product for
     * large shapes.
     */
    static double logBeta(double a, double b) {
        return Gamma.logGamma(a) + Gamma.logGamma(b) - Gamma.logGamma(a + b);
    }

    /** Marsaglia–Tsang gamma(shape {@code k}) sampler (scale 1). */
    static double gamma(double k, Random r) {
        // A NaN result propagates into Gamma, Beta and Student samples.
        if (!(k > 0)) return Double.NaN;
        // Shapes below 1 draw Gamma(k+1) and multiply by U^(1/k); since k+1 is at least 1, the
        // recursion goes one level only.
        if (k < 1) return gamma(k + 1, r) * Math.pow(Math.max(r.nextDouble(), 1e-300), 1 / k);
        // For k=2: d = 5/3 and c = 1/sqrt(15), about 0.258.
        double d = k - 1.0 / 3, c = 1 / Math.sqrt(9 * d), v, x, u;
        // Acceptance tries the cheap squeeze bound first and computes logarithms only when it
        // fails.
        do {
            // Draws with 1 + c·x ≤ 0 are redrawn because v is cubed and its log is needed below.
            do {
                x = r.nextGaussian();
                v = 1 + c * x;
            } while (v <= 0);
            v = v * v * v;
            u = r.nextDouble();
        } while (u >= 1 - 0.0331 * x * x * x * x
                && Math.log(u) >= 0.5 * x * x + d * (1 - v + Math.log(v)));
        // The result has scale 1; callers multiply by the scale.
        return d * v;
    }
}
