/*
 * Tests whether a sample fits one of ten continuous families using a parametric bootstrap of the
 * Anderson-Darling statistic. andersonDarling calls fit for maximum-likelihood parameters and
 * statistic to score the data against them. It then uses draw to simulate same-sized samples from
 * that fit, refits and rescores each one, and counts how often the simulated score reaches the
 * observed one. Depending on the family, fit uses closed forms, Newton steps or fixed-point
 * iteration, or else nelderMead over logLik, which sums logPdf. fit, cdf and draw read the same
 * per-family parameter layout, so they must change together.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import java.util.Arrays;
import java.util.Random;
import java.util.function.ToDoubleFunction;

/**
 * Parametric-bootstrap Anderson-Darling goodness-of-fit test for the continuous families gamma, weibull, gumbel, logistic,
 * laplace, cauchy, pareto, gev, gpd and beta.
 *
 * The family is fitted by maximum likelihood and the Anderson-Darling statistic taken; the fitted law is then simulated
 * {@link GoodnessOfFit#BOOTSTRAP} times, each sample refitted, and the p-value read off the right tail. The fits are done in
 * pure Java.
 */
public final class GoodnessOfFit {

    /**
     * Number of simulated replicates. With the add-one rule in andersonDarling and all 499
     * succeeding, p-values fall on multiples of 1/500, the smallest being 0.002.
     */
    static final int BOOTSTRAP = 499;

    private GoodnessOfFit() {
    }

    /** Whether this test covers the given family. */
    public static boolean covers(final String family) {
        // The names accepted here are the same ones fit, cdf and draw handle. A null family throws
        // NullPointerException, as any String switch does.
        switch (family) {
            case "gamma":
            case "weibull":
            case "gumbel":
            case "logistic":
            case "laplace":
            case "cauchy":
            case "pareto":
            case "gev":
            case "gpd":
            case "beta":
                return true;
            default:
                return false;
        }
    }

    /** The minimum usable sample size for a family. */
    public static int minimum(final String family) {
        // andersonDarling does not consult this, so callers apply it themselves. "gev" and "gpd"
        // need 15 values, and every other name, including ones covers rejects, needs 8.
        return "gev".equals(family) || "gpd".equals(family) ? 15 : 8;
    }

    /** Parametric-bootstrap Anderson-Darling test of a continuous family; {@code null} where no usable result is obtained. */
    public static ClassicalTests.Result andersonDarling(final String family, final double[] x, final long seed) {
        // A null fit ends the test before any simulation. This happens for a constant sample, a
        // value outside the support, a failed search or an unknown family.
        final double[] th = fit(family, x);
        if (th == null) {
            return null;
        }
        final double a2 = statistic(family, x, th);
        if (!Double.isFinite(a2)) {
            return null;
        }
        // Seeding makes the bootstrap repeatable: the same family, data and seed give the same
        // p-value, as long as draw and gammaDraw consume random numbers in the same order.
        final Random r = new Random(seed);
        int ge = 0;
        int done = 0;
        for (int b = 0; b < BOOTSTRAP; b++) {
            // Each replicate has the sample's own size, so its statistic is comparable with a2.
            final double[] y = new double[x.length];
            for (int i = 0; i < y.length; i++) {
                y[i] = draw(family, th, r, x);
            }
            // Each replicate is refitted rather than scored against th, so the simulated
            // distribution includes the effect of estimating the parameters.
            final double[] tb = fit(family, y);
            // Replicates whose fit or statistic fails are skipped and left out of done, so they
            // move the p-value neither way.
            if (tb == null) {
                continue;
            }
            final double ab = statistic(family, y, tb);
            if (!Double.isFinite(ab)) {
                continue;
            }
            done++;
            if (ab >= a2) {
                ge++;
            }
        }
        // BOOTSTRAP / 2 is 249 by integer division. With fewer usable replicates than that, the
        // result is null.
        if (done < BOOTSTRAP / 2) {
            return null;
        }
        // The add-one rule keeps the p-value above zero: for example, 24 of 499 replicates at or
        // above a2 give (24+1)/(499+1) = 0.05. The statistic fills the first slot and the p-value
        // the third; the other two are NaN.
        return new ClassicalTests.Result(a2, Double.NaN, (ge + 1.0) / (done + 1.0), Double.NaN);
    }

    /** The Anderson-Darling A-squared of x against a fitted continuous family. */
    static double statistic(final String family, final double[] x, final double[] th) {
        // Sorting a clone leaves the caller's array in its original order.
        final double[] s = x.clone();
        Arrays.sort(s);
        final int n = s.length;
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            // The i-th smallest value is paired with the i-th largest. Counting from zero turns
            // the usual weight 2i-1 into 2i+1.
            final double f1 = clamp(cdf(family, th, s[i], x));
            final double f2 = clamp(cdf(family, th, s[n - 1 - i], x));
            sum += (2 * i + 1) * (Math.log(f1) + Math.log1p(-f2));
        }
        return -n - sum / n;
    }

    /**
     * Keeps both logarithms in statistic finite. A CDF of exactly 0 becomes 1e-300, and a CDF of 1
     * becomes just below 1, so log1p(-f) does not reach minus infinity.
     */
    private static double clamp(final double f) {
        return Math.min(Math.max(f, 1e-300), 1.0 - 1e-16);
    }

    /** Public access to the maximum-likelihood fit. */
    public static double[] mle(final String family, final double[] x) {
        // Returns the same per-family parameter array fit builds, for example {shape, rate} for
        // gamma.
        return fit(family, x);
    }

    /** The Nelder-Mead search, maximising f from the given start. */
    public static double[] optimise(final ToDoubleFunction<double[]> f, final double[] start) {
        return nelderMead(f, start, false);
    }

    /** The digamma function. */
    public static double digammaOf(final double x) {
        return digamma(x);
    }

    /** The trigamma function. */
    public static double trigammaOf(final double x) {
        return trigamma(x);
    }

    /** Maximum-likelihood fit of a continuous family; {@code null} where the family has no fit on this sample. */
    static double[] fit(final String family, final double[] x) {
        // Mean and variance use divisor n. They seed the starting values and drive the rejection
        // below.
        final int n = x.length;
        double mean = 0.0;
        for (final double v : x) {
            mean += v;
        }
        mean /= n;
        double var = 0.0;
        for (final double v : x) {
            var += (v - mean) * (v - mean);
        }
        var /= n;
        final double sd = Math.sqrt(var);
        // The negated test also rejects a NaN sd, which arises from an empty array or NaN data, as
        // well as a constant sample.
        if (!(sd > 0)) {
            return null;
        }
        // Returned layouts: gamma {shape, rate}; weibull {shape, scale}; gumbel, logistic and
        // cauchy {location, scale}; laplace {median, mean absolute deviation}; pareto {minimum,
        // index}; gev {location, scale, shape}; gpd {threshold, scale, shape}; beta {a, b}.
        switch (family) {
            case "gamma": {
                for (final double v : x) {
                    if (!(v > 0)) {
                        return null;
                    }
                }
                double ml = 0.0;
                for (final double v : x) {
                    ml += Math.log(v);
                }
                ml /= n;
                // s is the log of the mean minus the mean log. By Jensen's inequality it is
                // positive for a non-constant positive sample, so the start below never divides by
                // zero.
                final double s = Math.log(mean) - ml;
                // Closed-form starting value, then Newton's method on the shape.
                double k = (3.0 - s + Math.sqrt((s - 3.0) * (s - 3.0) + 24.0 * s)) / (12.0 * s);
                // Solves log k - digamma(k) = s. A step at or below zero is replaced by halving k,
                // and the loop stops on a relative change under 1e-12 or after 60 steps.
                for (int it = 0; it < 60; it++) {
                    final double g = Math.log(k) - digamma(k) - s;
                    final double dg = 1.0 / k - trigamma(k);
                    double nk = k - g / dg;
                    if (!(nk > 0)) {
                        nk = k / 2.0;
                    }
                    if (Math.abs(nk - k) < 1e-12 * k) {
                        k = nk;
                        break;
                    }
                    k = nk;
                }
                // The rate is shape over mean, because the likelihood equation for the rate gives
                // mean = k / rate.
                return new double[]{k, k / mean};
            }
            case "weibull": {
                for (final double v : x) {
                    if (!(v > 0)) {
                        return null;
                    }
                }
                double ml = 0.0;
                for (final double v : x) {
                    ml += Math.log(v);
                }
                ml /= n;
                // The shape starts at 1.2 over the coefficient of variation.
                double k = 1.2 / (sd / mean);
                // Newton's method on sum(v^k ln v)/sum(v^k) - 1/k - mean(ln v) = 0. Here a, b and
                // c sum v^k, v^k ln v and v^k ln²v, and dg is the derivative in k.
                for (int it = 0; it < 100; it++) {
                    double a = 0.0;
                    double b = 0.0;
                    double c = 0.0;
                    for (final double v : x) {
                        final double p = Math.pow(v, k);
                        final double l = Math.log(v);
                        a += p;
                        b += p * l;
                        c += p * l * l;
                    }
                    final double g = b / a - 1.0 / k - ml;
                    final double dg = c / a - b / a * (b / a) + 1.0 / (k * k);
                    double nk = k - g / dg;
                    if (!(nk > 0)) {
                        nk = k / 2.0;
                    }
                    if (Math.abs(nk - k) < 1e-12 * k) {
                        k = nk;
                        break;
                    }
                    k = nk;
                }
                double a = 0.0;
                for (final double v : x) {
                    a += Math.pow(v, k);
                }
                // Given the shape, the scale is (mean of v^k)^(1/k).
                return new double[]{k, Math.pow(a / n, 1.0 / k)};
            }
            case "gumbel": {
                // Moment start for the scale, then fixed-point iteration on the likelihood equation.
                double beta = sd * Math.sqrt(6.0) / Math.PI;
                for (int it = 0; it < 200; it++) {
                    double a = 0.0;
                    double b = 0.0;
                    for (final double v : x) {
                        // Centring on the mean keeps exp from overflowing. The shift cancels in
                        // the ratio b / a and is undone in the location at the end.
                        final double e = Math.exp(-(v - mean) / beta);
                        a += e;
                        b += v * e;
                    }
                    // Applies beta = mean - sum(v e)/sum(e). A non-positive result halves beta
                    // instead.
                    double nb = mean - b / a;
                    if (!(nb > 0)) {
                        nb = beta / 2.0;
                    }
                    if (Math.abs(nb - beta) < 1e-12 * beta) {
                        beta = nb;
                        break;
                    }
                    beta = nb;
                }
                double a = 0.0;
                for (final double v : x) {
                    a += Math.exp(-(v - mean) / beta);
                }
                // This equals -beta ln(mean of exp(-v/beta)) once the centring shift is undone.
                return new double[]{mean - beta * Math.log(a / n), beta};
            }
            case "laplace": {
                final double[] s = x.clone();
                Arrays.sort(s);
                // For n = 4 the median is the average of s[1] and s[2]. The Laplace scale estimate
                // is the mean absolute deviation about it.
                final double med = n % 2 == 1 ? s[n / 2] : 0.5 * (s[n / 2 - 1] + s[n / 2]);
                double b = 0.0;
                for (final double v : x) {
                    b += Math.abs(v - med);
                }
                return b > 0 ? new double[]{med, b / n} : null;
            }
            case "pareto": {
                double xm = Double.POSITIVE_INFINITY;
                for (final double v : x) {
                    if (!(v > 0)) {
                        return null;
                    }
                    xm = Math.min(xm, v);
                }
                double sl = 0.0;
                for (final double v : x) {
                    sl += Math.log(v / xm);
                }
                // The minimum is the scale and n over the sum of log ratios is the index. For
                // example, values 1, 2 and 4 give 3 / (ln 2 + ln 4), about 1.44.
                return sl > 0 ? new double[]{xm, n / sl} : null;
            }
            case "logistic": {
                // Searching over the log of the scale keeps it positive without bounds. The start
                // solves the logistic variance pi² s²/3 for s.
                final double[] t = nelderMead(q -> logLik("logistic", x, new double[]{q[0], Math.exp(q[1])}),
                        new double[]{mean, Math.log(sd * Math.sqrt(3.0) / Math.PI)}, true);
                return t == null ? null : new double[]{t[0], Math.exp(t[1])};
            }
            case "cauchy": {
                final double[] s = x.clone();
                Arrays.sort(s);
                final double med = s[n / 2];
                // Cauchy quartiles lie one scale either side of the location, so half the spread
                // between s[n/4] and s[3n/4] starts the scale; for n = 8 those are s[2] and s[6].
                // The 1e-9 floor keeps the log finite when the two coincide.
                final double iqr = Math.max(s[3 * n / 4] - s[n / 4], 1e-9);
                final double[] t = nelderMead(q -> logLik("cauchy", x, new double[]{q[0], Math.exp(q[1])}),
                        new double[]{med, Math.log(iqr / 2.0)}, true);
                return t == null ? null : new double[]{t[0], Math.exp(t[1])};
            }
            case "gev": {
                // Method-of-moments start, then a joint search over (location, log-scale, shape).
                final double beta = sd * Math.sqrt(6.0) / Math.PI;
                // Starts from the Gumbel case: scale from the variance, location at the mean minus
                // Euler's constant times the scale, and shape 0.1.
                final double[] t = nelderMead(q -> logLik("gev", x, new double[]{q[0], Math.exp(q[1]), q[2]}),
                        new double[]{mean - 0.5772 * beta, Math.log(beta), 0.1}, false);
                return t == null ? null : new double[]{t[0], Math.exp(t[1]), t[2]};
            }
            case "gpd": {
                double xm = Double.POSITIVE_INFINITY;
                for (final double v : x) {
                    xm = Math.min(xm, v);
                }
                // The threshold is fixed at the sample minimum and only scale and shape are
                // searched. The minimum itself sits at y = 0, inside the support.
                final double th = xm;
                final double em = mean - xm;
                // em is the mean excess over the minimum and is the starting scale.
                if (!(em > 0)) {
                    return null;
                }
                final double[] t = nelderMead(q -> logLik("gpd", x, new double[]{th, Math.exp(q[0]), q[1]}),
                        new double[]{Math.log(em), 0.1}, false);
                return t == null ? null : new double[]{th, Math.exp(t[0]), t[1]};
            }
            case "beta": {
                for (final double v : x) {
                    if (!(v > 0 && v < 1)) {
                        return null;
                    }
                }
                // Method-of-moments start from the mean and variance, then Nelder-Mead in log-parameters.
                double c = mean * (1.0 - mean) / var - 1.0;
                // With c = m(1-m)/var - 1 the moment estimates are m c and (1-m) c. c is
                // non-positive when var is at least m(1-m), and then falls back to 1.
                if (!(c > 0)) {
                    c = 1.0;
                }
                final double[] t = nelderMead(q -> logLik("beta", x, new double[]{Math.exp(q[0]), Math.exp(q[1])}),
                        new double[]{Math.log(mean * c), Math.log((1.0 - mean) * c)}, false);
                return t == null ? null : new double[]{Math.exp(t[0]), Math.exp(t[1])};
            }
            default:
                return null;
        }
    }

    /** Log-likelihood of a family's parameterisation; -inf where the data fall outside its support. */
    static double logLik(final String family, final double[] x, final double[] th) {
        // Any non-finite term makes the total minus infinity, and nelderMead, which negates it,
        // then treats those parameters as worst. A family with no logPdf case gives NaN terms and
        // so also minus infinity.
        double l = 0.0;
        for (final double v : x) {
            final double d = logPdf(family, th, v);
            if (!Double.isFinite(d)) {
                return Double.NEGATIVE_INFINITY;
            }
            l += d;
        }
        return l;
    }

    /**
     * Log density for the families fitted by search, with t in the layout fit returns.
     */
    static double logPdf(final String family, final double[] t, final double v) {
        switch (family) {
            case "logistic": {
                final double z = (v - t[0]) / t[1];
                return -z - Math.log(t[1]) - 2.0 * Math.log1p(Math.exp(-z));
            }
            case "cauchy": {
                final double z = (v - t[0]) / t[1];
                return -Math.log(Math.PI * t[1] * (1.0 + z * z));
            }
            case "gev": {
                final double z = (v - t[0]) / t[1];
                final double xi = t[2];
                // A shape under 1e-9 in magnitude is treated as zero and the Gumbel density is
                // used, avoiding division by xi.
                if (Math.abs(xi) < 1e-9) {
                    return -Math.log(t[1]) - z - Math.exp(-z);
                }
                final double u = 1.0 + xi * z;
                // A u at or below zero lies outside the support for this shape.
                if (!(u > 0)) {
                    return Double.NEGATIVE_INFINITY;
                }
                return -Math.log(t[1]) - (1.0 + 1.0 / xi) * Math.log(u) - Math.pow(u, -1.0 / xi);
            }
            case "gpd": {
                final double y = v - t[0];
                final double s = t[1];
                final double xi = t[2];
                // Points below the threshold are outside the support. A near-zero shape uses the
                // exponential density.
                if (y < 0) {
                    return Double.NEGATIVE_INFINITY;
                }
                if (Math.abs(xi) < 1e-9) {
                    return -Math.log(s) - y / s;
                }
                final double u = 1.0 + xi * y / s;
                if (!(u > 0)) {
                    return Double.NEGATIVE_INFINITY;
                }
                return -Math.log(s) - (1.0 + 1.0 / xi) * Math.log(u);
            }
            case "beta":
                // v must lie strictly inside (0, 1), which fit checks before searching. Otherwise
                // log or log1p would not be finite.
                return (t[0] - 1.0) * Math.log(v) + (t[1] - 1.0) * Math.log1p(-v)
                        - (ClassicalTests.logGamma(t[0]) + ClassicalTests.logGamma(t[1])
                         - ClassicalTests.logGamma(t[0] + t[1]));
            default:
                return Double.NaN;
        }
    }

    static double cdf(final String family, final double[] t, final double v, final double[] data) {
        switch (family) {
            case "gamma":
                // t[1] multiplies v, so it is read as a rate, as fit returns for gamma.
                return v <= 0 ? 0.0 : 1.0 - ClassicalTests.gammaQ(t[0], t[1] * v);
            case "weibull":
                // expm1 keeps precision when the exponent is small.
                return v <= 0 ? 0.0 : -Math.expm1(-Math.pow(v / t[1], t[0]));
            case "gumbel":
                return Math.exp(-Math.exp(-(v - t[0]) / t[1]));
            case "logistic":
                return 1.0 / (1.0 + Math.exp(-(v - t[0]) / t[1]));
            case "laplace":
                return v < t[0] ? 0.5 * Math.exp((v - t[0]) / t[1]) : 1.0 - 0.5 * Math.exp(-(v - t[0]) / t[1]);
            case "cauchy":
                return 0.5 + Math.atan((v - t[0]) / t[1]) / Math.PI;
            case "pareto":
                return v <= t[0] ? 0.0 : 1.0 - Math.pow(t[0] / v, t[1]);
            case "gev": {
                final double z = (v - t[0]) / t[1];
                final double xi = t[2];
                if (Math.abs(xi) < 1e-9) {
                    return Math.exp(-Math.exp(-z));
                }
                final double u = 1.0 + xi * z;
                // Outside the support: with a positive shape v is below the lower endpoint, so F
                // is 0. With a negative shape v is above the upper endpoint, so F is 1.
                if (u <= 0) {
                    return xi > 0 ? 0.0 : 1.0;
                }
                return Math.exp(-Math.pow(u, -1.0 / xi));
            }
            case "gpd": {
                final double y = v - t[0];
                final double xi = t[2];
                if (y <= 0) {
                    return 0.0;
                }
                if (Math.abs(xi) < 1e-9) {
                    return -Math.expm1(-y / t[1]);
                }
                final double u = 1.0 + xi * y / t[1];
                // u reaches zero only with a negative shape beyond the upper endpoint, where F is
                // 1.
                return u <= 0 ? 1.0 : 1.0 - Math.pow(u, -1.0 / xi);
            }
            case "beta":
                return ClassicalTests.incBeta(t[0], t[1], v);
            default:
                return Double.NaN;
        }
    }

    static double draw(final String family, final double[] t, final Random r, final double[] data) {
        // A uniform is drawn on every call, even for gamma and beta, which do not use it, so each
        // draw advances the stream the same way. The clamp keeps log(u) and log(1-u) finite.
        final double u = Math.min(Math.max(r.nextDouble(), 1e-15), 1 - 1e-15);
        switch (family) {
            case "gamma":
                // Dividing a unit-scale gamma variate by the rate gives the fitted gamma.
                return gammaDraw(t[0], r) / t[1];
            case "weibull":
                // Each branch below, up to beta, maps u through the family's inverse distribution
                // function.
                return t[1] * Math.pow(-Math.log1p(-u), 1.0 / t[0]);
            case "gumbel":
                return t[0] - t[1] * Math.log(-Math.log(u));
            case "logistic":
                return t[0] + t[1] * Math.log(u / (1.0 - u));
            case "laplace":
                return u < 0.5 ? t[0] + t[1] * Math.log(2 * u) : t[0] - t[1] * Math.log(2 * (1 - u));
            case "cauchy":
                return t[0] + t[1] * Math.tan(Math.PI * (u - 0.5));
            case "pareto":
                return t[0] * Math.pow(1.0 - u, -1.0 / t[1]);
            case "gev":
                // Inverse of the GEV distribution function, with the Gumbel form near zero shape.
                return Math.abs(t[2]) < 1e-9
                        ? t[0] - t[1] * Math.log(-Math.log(u))
                        : t[0] + t[1] * (Math.pow(-Math.log(u), -t[2]) - 1.0) / t[2];
            case "gpd":
                return t[0] + (Math.abs(t[2]) < 1e-9 ? -t[1] * Math.log1p(-u)
                        : t[1] * (Math.pow(1.0 - u, -t[2]) - 1.0) / t[2]);
            case "beta": {
                final double a = gammaDraw(t[0], r);
                final double b = gammaDraw(t[1], r);
                // The ratio of two unit-scale gamma draws with shapes a and b follows beta(a, b).
                return a / (a + b);
            }
            default:
                return Double.NaN;
        }
    }

    /** Marsaglia-Tsang gamma draw, shape k and unit scale. */
    static double gammaDraw(final double k, final Random r) {
        if (k < 1) {
            // For 0 < k < 1, a draw with shape k+1 times U^(1/k) has shape k. Since k+1 is at
            // least 1, this recursion goes one level deep.
            return gammaDraw(k + 1.0, r) * Math.pow(r.nextDouble(), 1.0 / k);
        }
        // d and c are fixed per shape. Each candidate d v, with v = (1 + c z)^3, is kept only if
        // it passes the log test below, and a non-positive 1 + c z is redrawn.
        final double d = k - 1.0 / 3.0;
        final double c = 1.0 / Math.sqrt(9.0 * d);
        while (true) {
            double z;
            double v;
            do {
                z = r.nextGaussian();
                v = 1.0 + c * z;
            } while (v <= 0);
            v = v * v * v;
            final double u = r.nextDouble();
            if (Math.log(u) < 0.5 * z * z + d - d * v + d * Math.log(v)) {
                return d * v;
            }
        }
    }

    /** Digamma by recurrence plus the asymptotic series. */
    static double digamma(double x) {
        // Shifts x to at least 6 using digamma(x) = digamma(x+1) - 1/x, where the series is
        // accurate. For x = 2.5 this subtracts 1/2.5, 1/3.5, 1/4.5 and 1/5.5, then evaluates the
        // series at 6.5.
        double r = 0.0;
        while (x < 6) {
            r -= 1.0 / x;
            x += 1.0;
        }
        final double f = 1.0 / (x * x);
        return r + Math.log(x) - 0.5 / x
                - f * (1.0 / 12.0 - f * (1.0 / 120.0 - f * (1.0 / 252.0 - f * (1.0 / 240.0 - f / 132.0))));
    }

    /** Trigamma by recurrence plus the asymptotic series. */
    static double trigamma(double x) {
        // Same lift, using trigamma(x) = trigamma(x+1) + 1/x².
        double r = 0.0;
        while (x < 6) {
            r += 1.0 / (x * x);
            x += 1.0;
        }
        final double f = 1.0 / (x * x);
        return r + 1.0 / x + f / 2.0
                + f / x * (1.0 / 6.0 - f * (1.0 / 30.0 - f * (1.0 / 42.0 - f / 30.0)));
    }

    /**
     * A minimal Nelder-Mead search that maximises f by minimising its negation; {@code unused} has no effect. No bound is
     * applied beyond what the objective itself encodes. Returns {@code null} where no finite value was reached.
     */
    static double[] nelderMead(final ToDoubleFunction<double[]> f, final double[] start, final boolean unused) {
        // The simplex holds d+1 points in d dimensions, each later vertex moving one coordinate of
        // start.
        final int d = start.length;
        double[][] s = new double[d + 1][];
        double[] v = new double[d + 1];
        s[0] = start.clone();
        for (int i = 0; i < d; i++) {
            s[i + 1] = start.clone();
            // The step is 0.2|x| + 0.1 away from zero and 0.25 near it, so 2.0 becomes 2.5 and 0.0
            // becomes 0.25.
            s[i + 1][i] += Math.abs(start[i]) > 1e-3 ? 0.2 * Math.abs(start[i]) + 0.1 : 0.25;
        }
        for (int i = 0; i <= d; i++) {
            // Values are stored negated, so smaller is better throughout.
            v[i] = -f.applyAsDouble(s[i]);
        }
        for (int it = 0; it < 4000; it++) {
            // Order the simplex best to worst; a NaN value counts as worst.
            final Integer[] o = new Integer[d + 1];
            for (int i = 0; i <= d; i++) {
                o[i] = i;
            }
            final double[] vv = v;
            // Sorting indices and then permuting both arrays keeps each vertex aligned with its
            // value.
            Arrays.sort(o, (a, b) -> Double.compare(nan(vv[a]), nan(vv[b])));
            final double[][] s2 = new double[d + 1][];
            final double[] v2 = new double[d + 1];
            for (int i = 0; i <= d; i++) {
                s2[i] = s[o[i]];
                v2[i] = v[o[i]];
            }
            s = s2;
            v = v2;
            // Stops when best and worst differ by under 1e-10 relative to the best. This is
            // checked only after 50 iterations, so an early flat simplex does not end the search;
            // at most 4000 iterations run.
            if (Math.abs(nan(v[d]) - nan(v[0])) < 1e-10 * (1.0 + Math.abs(nan(v[0]))) && it > 50) {
                break;
            }
            final double[] c = new double[d];
            // Centroid of every vertex except the worst, at index d.
            for (int i = 0; i < d; i++) {
                for (int j = 0; j < d; j++) {
                    c[j] += s[i][j] / d;
                }
            }
            // lin with t = -1 reflects the worst point through the centroid, giving 2c - p. Later
            // calls use t = -2 to expand to 3c - 2p and t = 0.5 to contract halfway.
            final double[] xr = lin(c, s[d], -1.0);
            final double fr = -f.applyAsDouble(xr);
            // A reflection better than the best tries expansion, and one better than the second
            // worst is kept. Otherwise a contraction is tried, and if it fails every vertex
            // shrinks halfway toward the best.
            if (nan(fr) < nan(v[0])) {
                final double[] xe = lin(c, s[d], -2.0);
                final double fe = -f.applyAsDouble(xe);
                if (nan(fe) < nan(fr)) {
                    s[d] = xe;
                    v[d] = fe;
                } else {
                    s[d] = xr;
                    v[d] = fr;
                }
            } else if (nan(fr) < nan(v[d - 1])) {
                s[d] = xr;
                v[d] = fr;
            } else {
                final double[] xc = lin(c, s[d], 0.5);
                final double fc = -f.applyAsDouble(xc);
                if (nan(fc) < nan(v[d])) {
                    s[d] = xc;
                    v[d] = fc;
                } else {
                    for (int i = 1; i <= d; i++) {
                        s[i] = lin(s[0], s[i], 0.5);
                        v[i] = -f.applyAsDouble(s[i]);
                    }
                }
            }
        }
        int best = 0;
        for (int i = 1; i <= d; i++) {
            if (nan(v[i]) < nan(v[best])) {
                best = i;
            }
        }
        // A non-finite best means every vertex ended at an infinite or NaN value.
        return Double.isFinite(v[best]) ? s[best] : null;
    }

    /**
     * Mapping NaN to positive infinity makes NaN points sort last and lose every comparison.
     */
    private static double nan(final double v) {
        return Double.isNaN(v) ? Double.POSITIVE_INFINITY : v;
    }

    /**
     * Gives c + t(p - c), a point on the line through c and p.
     */
    private static double[] lin(final double[] c, final double[] p, final double t) {
        final double[] o = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            o[i] = c[i] + t * (p[i] - c[i]);
        }
        return o;
    }
}
