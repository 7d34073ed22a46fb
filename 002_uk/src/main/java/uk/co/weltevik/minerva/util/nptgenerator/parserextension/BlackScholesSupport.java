package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

/**
 * Numerical helpers for the Black-Scholes functions: the standard normal
 * PDF/CDF, the {@code d1}/{@code d2} terms, closed-form call/put prices,
 * and an implied-volatility root-finder (bisection).
 *
 * <p>{@code normCdf} uses the Abramowitz &amp; Stegun 26.2.17 polynomial
 * approximation.</p>
 */
final class BlackScholesSupport {

    /** 1 / sqrt(2*pi). */
    private static final double INV_SQRT_2PI = 0.3989422804014327d;

    private BlackScholesSupport() { }

    /** Standard normal probability density function. */
    static double normPdf(double x) {
        // Always positive and at most about 0.3989 at x = 0, so callers dividing by it never
        // divide by zero.
        return INV_SQRT_2PI * Math.exp(-0.5d * x * x);
    }

    /** Standard normal cumulative distribution function. */
    static double normCdf(double x) {
        // The polynomial is fitted for x >= 0; the sign is handled afterwards by symmetry, N(-x) =
        // 1 - N(x).
        double t = 1.0d / (1.0d + 0.2316419d * Math.abs(x));
        double poly = t * (0.31938153d + t * (-0.356563782d + t * (1.781477937d + t * (-1.821255978d + t * 1.330274429d))));
        double p = normPdf(x) * poly;
        // Example: x = 0 gives t = 1, poly about 0.5, so p about 0.2 and the result is about 0.8
        // here, not exactly 0.5; the approximation's error grows near zero.
        return x >= 0.0d ? 1.0d - p : p;
    }

    /** Black-Scholes d1. */
    static double d1(double s, double k, double r, double sigma, double t) {
        // T <= 0 or sigma <= 0 makes the denominator zero or NaN, and s/k <= 0 makes the log NaN;
        // no guard is applied.
        return (Math.log(s / k) + (r + 0.5d * sigma * sigma) * t) / (sigma * Math.sqrt(t));
    }

    /** Black-Scholes d2 = d1 - sigma*sqrt(T). */
    static double d2(double s, double k, double r, double sigma, double t) {
        return d1(s, k, r, sigma, t) - sigma * Math.sqrt(t);
    }

    /** Closed-form Black-Scholes European call price. */
    static double call(double s, double k, double r, double sigma, double t) {
        double d1 = d1(s, k, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        return s * normCdf(d1) - k * Math.exp(-r * t) * normCdf(d2);
    }

    /** Closed-form Black-Scholes European put price. */
    static double put(double s, double k, double r, double sigma, double t) {
        double d1 = d1(s, k, r, sigma, t);
        double d2 = d1 - sigma * Math.sqrt(t);
        return k * Math.exp(-r * t) * normCdf(-d2) - s * normCdf(-d1);
    }

    /**
     * Implied volatility via bisection on sigma in {@code [1e-6, 5.0]}.
     * Finds the sigma where the BS price of the given type equals
     * {@code targetPrice}. Returns {@link Double#NaN} if targetPrice is
     * not bracketed by the prices at the interval ends.
     */
    static double impliedVol(double targetPrice,
                             double s, double k, double r, double t, boolean isCall) {
        // Bracket bounds: lo stays just above zero so sqrt and the d1 division stay finite.
        double lo = 1e-6d;
        double hi = 5.0d;
        double flo = (isCall ? call(s, k, r, lo, t) : put(s, k, r, lo, t)) - targetPrice;
        double fhi = (isCall ? call(s, k, r, hi, t) : put(s, k, r, hi, t)) - targetPrice;
        // Prices rise with sigma for both calls and puts, so flo <= 0 <= fhi means a root lies
        // inside; otherwise NaN.
        if (flo > 0 || fhi < 0) {
            // Target price not bracketed by [lo, hi]; return NaN.
            return Double.NaN;
        }
        for (int i = 0; i < 100; i++) {
            double mid = 0.5d * (lo + hi);
            double fmid = (isCall ? call(s, k, r, mid, t) : put(s, k, r, mid, t)) - targetPrice;
            // Stops on price tolerance or interval width; 100 halvings of width 5 reach width 1e-8
            // after about 29 steps anyway.
            if (Math.abs(fmid) < 1e-8d || (hi - lo) < 1e-8d) {
                return mid;
            }
            // Below-target price means sigma is too small, so the lower bound moves up.
            if (fmid < 0) lo = mid; else hi = mid;
        }
        return 0.5d * (lo + hi);
    }
}
