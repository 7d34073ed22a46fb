package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

/**
 * Pure bond pricing/risk maths.
 */
final class BondMath {

    private BondMath() { }

    /** Round n to the nearest integer periods count. */
    static int periods(double n) {
        // Half-up rounding: 2.5 becomes 3, and a negative or zero n gives N <= 0, leaving only the
        // principal term v^N.
        return (int) Math.round(n);
    }

    /**
     * Bond price for a level {@code coupon} per period, per-period
     * {@code yield} (decimal), {@code n} periods, unit principal.
     * P = sum_{t=1..N} c * v^t + v^N, v = 1/(1+yield).
     */
    static double price(double coupon, double yield, double n) {
        int N = periods(n);
        // A yield of -1 divides by zero and makes v infinite.
        double v = 1.0d / (1.0d + yield);
        double p = 0.0d;
        for (int t = 1; t <= N; t++) {
            p += coupon * Math.pow(v, t);
        }
        // Principal is added once, outside the loop; with N = 0 the price is just 1.
        p += Math.pow(v, N);
        return p;
    }

    /**
     * Macaulay duration (periods) for the same bond, using unit principal:
     * D = sum(t * cf_t * v^t) / sum(cf_t * v^t),
     * with cf_t = coupon for t < N and coupon + 1 at t = N.
     */
    static double macaulay(double coupon, double yield, double n) {
        int N = periods(n);
        double v = 1.0d / (1.0d + yield);
        double num = 0.0d;
        double den = 0.0d;
        for (int t = 1; t <= N; t++) {
            double cf = coupon * Math.pow(v, t);
            num += t * cf;
            den += cf;
        }
        // principal at N
        double pvP = Math.pow(v, N);
        num += N * pvP;
        den += pvP;
        // Returns 0 rather than NaN when every discounted cash flow is zero.
        return den == 0.0d ? 0.0d : num / den;
    }

    /**
     * Convexity (periods^2) for the same bond:
     * C = sum(t*(t+1) * cf_t * v^t) / (P * (1+yield)^2).
     */
    static double convexity(double coupon, double yield, double n) {
        int N = periods(n);
        double v = 1.0d / (1.0d + yield);
        double num = 0.0d;
        double p = 0.0d;
        for (int t = 1; t <= N; t++) {
            double cf = coupon * Math.pow(v, t);
            // Cast to double before multiplying so t*(t+1) cannot overflow int for large N.
            num += (double) t * (t + 1) * cf;
            p += cf;
        }
        double pvP = Math.pow(v, N);
        num += (double) N * (N + 1) * pvP;
        p += pvP;
        // Divides by P times (1+yield)^2, so the result is in periods squared, not years.
        return p == 0.0d ? 0.0d : num / (p * (1.0d + yield) * (1.0d + yield));
    }
}
