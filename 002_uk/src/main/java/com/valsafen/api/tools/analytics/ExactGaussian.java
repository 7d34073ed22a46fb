package com.valsafen.api.tools.analytics;

import cern.jet.stat.Probability;

/**
 * Closed-form Gaussian routines for numeric discretised nodes.
 *
 * <p>Nothing here is sampled except the bivariate-normal orthant probability, which is
 * evaluated by a fixed Gauss-Legendre quadrature.
 *
 * <p>All routines take the driver and target as <em>standardised</em> quantities, with
 * correlation rho. Callers standardise before calling.
 */
final class ExactGaussian {

    private ExactGaussian() {}

    private static final double SQRT_2PI = Math.sqrt(2.0 * Math.PI);

    /** phi(z). 0 at +/-infinity. */
    static double pdf(double z) {
        return Double.isInfinite(z) ? 0.0 : Math.exp(-0.5 * z * z) / SQRT_2PI;
    }

    /** Phi(z), with exact values at +/-infinity. */
    static double cdf(double z) {
        if (z == Double.NEGATIVE_INFINITY) return 0.0;
        if (z == Double.POSITIVE_INFINITY) return 1.0;
        return cern.jet.stat.Probability.normal(z);
    }

    /** 1 - Phi(z) = Phi(-z), without cancellation in either tail. */
    static double sf(double z) {
        return cdf(-z);
    }

    /** Phi^-1(p). */
    static double inv(double p) {
        if (!(p > 0.0)) return Double.NEGATIVE_INFINITY;  // also catches NaN
        if (!(p < 1.0)) return Double.POSITIVE_INFINITY;
        return cern.jet.stat.Probability.normalInverse(p);
    }

    /** z*phi(z), with the infinite sentinels as 0. */
    private static double zpdf(double z) {
        return Double.isInfinite(z) ? 0.0 : z * pdf(z);
    }

    /**
     * Mean of a standard normal above its {@code p} quantile:
     * E[Z | Z > Phi^-1(p)] = phi(z_p) / (1 - p).
     */
    static double tailMean(double p) {
        double z = inv(p);
        return pdf(z) / (1.0 - p);
    }

    // ---------- bivariate / rectangle -------------------------------------------------

    /** Standard bivariate normal CDF P(Z1<=h, Z2<=k; r). */
    static double bvn(double h, double k, double r) {
        // exact marginal collapses for +-infinity bounds
        if (h == Double.NEGATIVE_INFINITY || k == Double.NEGATIVE_INFINITY) return 0.0;
        if (h == Double.POSITIVE_INFINITY) return cdf(k);
        if (k == Double.POSITIVE_INFINITY) return cdf(h);
        // keep the correlation within [-1, 1]
        double rc = Math.max(-1.0, Math.min(1.0, r));
        // P(Z1<=h, Z2<=k) equals the upper orthant at (-h, -k) by the symmetry of the centred
        // normal.
        return bvnu(-h, -k, rc);
    }

    // Gauss-Legendre half-tables (6, 12 and 20 points) for bvnu, chosen by |r|;
    // the quadrature evaluates both +x[i] and -x[i] with weight w[i].
    private static final double[][] GL_W = {{0.1713244923791705, 0.3607615730481384, 0.4679139345726904},
            {0.04717533638651177, 0.1069393259953183, 0.1600783285433464, 0.2031674267230659, 0.2334925365383547,
            0.2491470458134029},
            {0.01761400713915212, 0.04060142980038694, 0.06267204833410905, 0.08327674157670475, 0.1019301198172404,
            0.1181945319615184, 0.1316886384491766, 0.1420961093183821, 0.1491729864726037, 0.1527533871307259}};
    private static final double[][] GL_X = {{-0.9324695142031522, -0.6612093864662647, -0.238619186083197},
            {-0.9815606342467191, -0.904117256370475, -0.769902674194305, -0.5873179542866171, -0.3678314989981802,
            -0.1252334085114692},
            {-0.9931285991850949, -0.9639719272779138, -0.912234428251326, -0.8391169718222188, -0.7463319064601508,
            -0.636053680726515, -0.5108670019508271, -0.3737060887154196, -0.2277858511416451, -0.07652652113349732}};

    /** Upper orthant probability P(Z1>dh, Z2>dk) with correlation r. */
    private static double bvnu(double dh, double dk, double r) {
        // Upper orthants with an infinite bound are resolved exactly here, because the quadrature
        // below would form inf*0 or inf-inf terms and give NaN.
        if (dh == Double.POSITIVE_INFINITY || dk == Double.POSITIVE_INFINITY) return 0.0;
        if (dh == Double.NEGATIVE_INFINITY) return dk == Double.NEGATIVE_INFINITY ? 1.0 : cdf(-dk);
        if (dk == Double.NEGATIVE_INFINITY) return cdf(-dh);

        // Larger |r| makes the integrand sharper, so the table index grows with |r|: below 0.3
        // uses 6 points, below 0.75 uses 12, otherwise 20.
        int ng;
        if (Math.abs(r) < 0.3) ng = 0;
        else if (Math.abs(r) < 0.75) ng = 1;
        else ng = 2;
        final double[] w = GL_W[ng];
        final double[] x = GL_X[ng];
        final int lg = w.length;
        final double h = dh;
        double k = dk;
        double hk = h * k;
        double bvn = 0.0;

        // For moderate |r| the integral runs over asin(r). Near |r|=1 the 1-sn*sn denominator goes
        // towards zero, so that case takes the transformed series in the else branch.
        if (Math.abs(r) < 0.925) {
            final double hs = (h * h + k * k) / 2.0;
            final double asr = Math.asin(r);
            for (int i = 0; i < lg; i++) {
                double sn = Math.sin(asr * (1.0 + x[i]) / 2.0);
                bvn += w[i] * Math.exp((sn * hk - hs) / (1.0 - sn * sn));
                sn = Math.sin(asr * (1.0 - x[i]) / 2.0);
                bvn += w[i] * Math.exp((sn * hk - hs) / (1.0 - sn * sn));
            }
            // The quadrature gives only the correlated part; the product of the two marginal upper
            // tails is the exact value at r=0.
            bvn = bvn * asr / (4.0 * Math.PI) + cdf(-h) * cdf(-k);
        } else {
            // Negative r is handled as positive correlation with k reflected. The sign is undone
            // after the series, where bvn is negated and the strip between h and k is added back.
            if (r < 0.0) {
                k = -k;
                hk = -hk;
            }
            // At |r| exactly 1 the series is skipped and bvn stays 0, so the result comes only
            // from the marginal terms below.
            if (Math.abs(r) < 1.0) {
                final double as = (1.0 - r) * (1.0 + r);
                double a = Math.sqrt(as);
                final double bs = (h - k) * (h - k);
                final double c = (4.0 - hk) / 8.0;
                final double d = (12.0 - hk) / 16.0;
                double asr = -(bs / as + hk) / 2.0;
                // The -100 guards skip terms whose exponent would underflow to zero anyway.
                if (asr > -100.0) {
                    bvn = a * Math.exp(asr) * (1.0 - c * (bs - as) * (1.0 - d * bs / 5.0) / 3.0 + c * d * as * as / 5.0);
                }
                if (hk > -100.0) {
                    final double b = Math.sqrt(bs);
                    bvn -= Math.exp(-hk / 2.0) * SQRT_2PI * cdf(-b / a) * b * (1.0 - c * bs * (1.0 - d * bs / 5.0) / 3.0);
                }
                a /= 2.0;
                for (int i = 0; i < lg; i++) {
                    for (int sgn = -1; sgn <= 1; sgn += 2) {   // evaluate both -x[i] and +x[i]
                        double xs = a * (sgn * x[i] + 1.0);
                        xs *= xs;
                        final double rs = Math.sqrt(1.0 - xs);
                        asr = -(bs / xs + hk) / 2.0;
                        if (asr > -100.0) {
                            bvn += a * w[i] * Math.exp(asr) * (Math.exp(-hk * (1.0 - rs) / (2.0 * (1.0 + rs))) / rs - (1.0 + c * xs * (1.0 + d * xs)));
                        }
                    }
                }
                bvn = -bvn / (2.0 * Math.PI);
            }
            if (r > 0.0) {
                // For positive r the upper orthant at r=1 is the tail above the larger bound. The
                // series result is a correction to that limit.
                bvn += cdf(-Math.max(h, k));
            } else {
                bvn = -bvn;
                // For negative r the orthant is nonempty only when the reflected k exceeds h. The
                // two branches pick whichever difference of Phi values avoids cancellation in the
                // tail that h falls in.
                if (k > h) {
                    if (h < 0.0) {
                        bvn += cdf(k) - cdf(h);
                    } else {
                        bvn += cdf(-h) - cdf(-k);
                    }
                }
            }
        }
        // clamp against quadrature-error undershoot
        return Math.max(0.0, Math.min(1.0, bvn));
    }

    /**
     * P(h1<Z1<h2, k1<Z2<k2) for the standard bivariate normal with correlation r, by
     * inclusion-exclusion of the orthant CDF. Infinite edges collapse one BVN onto the
     * lower-dimensional normal CDF. Clamped to >= 0 against quadrature undershoot in the
     * far tails.
     */
    static double rect(double h1, double h2, double k1, double k2, double r) {
        // Each corner term may be 0 or a marginal CDF when an edge is infinite. The four-term sum
        // can go slightly negative from quadrature error.
        double p = bvn(h2, k2, r) - bvn(h1, k2, r) - bvn(h2, k1, r) + bvn(h1, k1, r);
        return Math.max(0.0, p);
    }

    /**
     * E[Z1 * 1{h1<Z1<h2} * 1{k1<Z2<k2}] for a standard bivariate normal with correlation
     * r - the first moment over a rectangle, as edge terms along Z1 plus r times edge terms
     * along Z2.
     */
    static double rectFirstMoment(double h1, double h2, double k1, double k2, double r) {
        // s is the conditional standard deviation of one variate given the other. At |r|=1, s is 0
        // and finite brackets divide by zero.
        double s = Math.sqrt((1.0 - r) * (1.0 + r));
        double t1 = edgeTerm(h1, k1, k2, r, s) - edgeTerm(h2, k1, k2, r, s);
        double t2 = edgeTerm(k1, h1, h2, r, s) - edgeTerm(k2, h1, h2, r, s);
        return t1 + r * t2;
    }

    /** phi(b)*(Phi((bHi-r*b)/s)-Phi((bLo-r*b)/s)), with sentinel edges as genuine +-infinity. */
    private static double edgeTerm(double b, double bLo, double bHi, double r, double s) {
        if (Double.isInfinite(b)) return 0.0;   // phi(inf)=0 times a bounded bracket
        // The bound, not z, is tested for infinity, because z=(bound-r*b)/s may be NaN when s is 0
        // or the bound is infinite.
        return pdf(b) * (cdfSafe((bHi - r * b) / s, bHi) - cdfSafe((bLo - r * b) / s, bLo));
    }

    /** Phi(z), with a +/-infinity bound resolving to 1/0 with no NaN. */
    private static double cdfSafe(double z, double bound) {
        if (bound == Double.POSITIVE_INFINITY) return 1.0;
        if (bound == Double.NEGATIVE_INFINITY) return 0.0;
        return cdf(z);
    }

    /** {@code k+1} standard-normal edges in equal-probability steps, from -inf to +inf. */
    static double[] equalProbabilityEdges(int k) {
        double[] z = new double[k + 1];
        z[0] = Double.NEGATIVE_INFINITY;
        z[k] = Double.POSITIVE_INFINITY;
        for (int j = 1; j < k; j++) {
            // For k=4 the inner edges are inv(0.25), inv(0.5) and inv(0.75), giving about -0.674,
            // 0 and 0.674.
            z[j] = inv((double) j / k);
        }
        return z;
    }

    /**
     * E[Z | a<Z<b] for a standard normal - phi(a)-phi(b) over Phi(b)-Phi(a). Infinite bounds
     * are handled exactly (phi(inf)=0). When the interval has no probability mass, collapse
     * to the midpoint.
     */
    static double truncMean(double a, double b) {
        double zz = cdf(b) - cdf(a);
        // Written as !(zz>0) so that NaN and zero-mass intervals in the far tail both take the
        // fallback. Infinite bounds there are replaced with +/-40 so the midpoint stays finite.
        if (!(zz > 0.0)) {
            return 0.5 * (clampFinite(a) + clampFinite(b));
        }
        return (pdf(a) - pdf(b)) / zz;
    }

    /**
     * Var[Z | a<Z<b] for a standard normal: 1 + (a*phi(a)-b*phi(b))/zz - m^2, m the local mean.
     * 0 when the interval has no probability mass.
     */
    static double truncVar(double a, double b) {
        double zz = cdf(b) - cdf(a);
        if (!(zz > 0.0)) {
            return 0.0;
        }
        double m = (pdf(a) - pdf(b)) / zz;
        // zpdf treats infinite edges as 0, since z*phi(z) tends to 0 there. Computing inf*0
        // directly would give NaN.
        double v = 1.0 + (zpdf(a) - zpdf(b)) / zz - m * m;
        // Cancellation in 1 + ... - m^2 can leave a tiny negative value on narrow bins, so it is
        // floored at 0.
        return Math.max(0.0, v);
    }

    /** Replaces +/-infinity with a finite +/-40 stand-in. */
    private static double clampFinite(double v) {
        return Double.isInfinite(v) ? Math.signum(v) * 40.0 : v;
    }

    /**
     * A conditionally-Gaussian target given a Gaussian driver cut into {@code k}
     * equal-probability bins.
     *
     * <p>Target and driver are standardised with their means and standard deviations and
     * linked by correlation rho; the conditional cell probabilities are bivariate-normal
     * differences over the driver's bin edges.
     */
    static final class BinConditional {
        final int k;
        final double muT, sdT, muD, sdD, rho;
        final double[] z;   // length k+1 driver edges

        BinConditional(int k, double muT, double varT, double muD, double varD, double cov) {
            this.k = k;
            this.muT = muT;
            this.sdT = Math.sqrt(Math.max(0.0, varT));
            this.muD = muD;
            this.sdD = Math.sqrt(Math.max(0.0, varD));
            double d = sdT * sdD;
            // With a zero-variance side, correlation is undefined and is set to 0, so the
            // conditional mean reduces to muT.
            this.rho = d > 0.0 ? Math.max(-1.0, Math.min(1.0, cov / d)) : 0.0;
            this.z = equalProbabilityEdges(k);
        }

        /** Probability of driver bin b (edges equal probability, so ~1/k each). */
        double binProbability(int b) {
            return cdf(z[b + 1]) - cdf(z[b]);
        }

        /** Driver edge j in data units. */
        double edgeValue(int j) {
            return muD + sdD * z[j];
        }

        /** Local driver mean of bin b in data units. */
        double driverMean(int b) {
            return muD + sdD * truncMean(z[b], z[b + 1]);
        }

        /** E[target | driver bin b]. */
        double mean(int b) {
            return muT + rho * sdT * truncMean(z[b], z[b + 1]);
        }

        /** Var[target | driver bin b] - residual ((1 - rho^2) * var) plus the within-bin driver variation. */
        double variance(int b) {
            double s2 = sdT * sdT;
            return s2 * (1.0 - rho * rho) + rho * rho * s2 * truncVar(z[b], z[b + 1]);
        }

        /** F(y | bin b) = P(ZT<=t0, ZD in bin b)/P(bin b). */
        double cdfAt(int b, double y) {
            // With zero spread, the CDF is a step at muT. This also keeps the division below from
            // dividing by zero.
            if (!(sdT > 0.0)) return y >= muT ? 1.0 : 0.0;   // degenerate target: point mass
            double t0 = (y - muT) / sdT;
            double pz = binProbability(b);
            if (!(pz > 0.0)) return Double.NaN;
            // The difference of two BVN CDFs at the bin's edges gives the joint mass of ZT<=t0
            // with the driver in the bin.
            double p = (bvn(t0, z[b + 1], rho) - bvn(t0, z[b], rho)) / pz;
            return Math.max(0.0, Math.min(1.0, p));
        }

        /** Q(q | bin b) by bisection on the conditional CDF, in data units. */
        double quantile(int b, double q) {
            if (!(sdT > 0.0)) return muT;
            // q is pulled inside (0,1), because the CDF only reaches 0 or 1 at the +/-40 search
            // limits.
            if (!(q > 0.0)) q = 1e-12;
            if (!(q < 1.0)) q = 0.999999999999;
            double lo = -40.0, hi = 40.0;   // standardised search bounds
            // Bisection needs a nondecreasing cdfAt. A NaN from an empty bin compares false, so
            // the search keeps moving hi down.
            for (int it = 0; it < 200 && hi - lo > 1e-13; it++) {
                double mid = 0.5 * (lo + hi);
                if (cdfAt(b, muT + sdT * mid) < q) lo = mid; else hi = mid;
            }
            return muT + sdT * 0.5 * (lo + hi);
        }
    }
}
