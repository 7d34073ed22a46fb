package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Epidemiology / screening-test arithmetic: positivity rates, predictive
 * values, likelihood ratios and multi-test combinations.
 *
 * <h3>Conventions</h3>
 * <ul>
 *   <li>All probabilities are in {@code [0, 1]} unless noted.</li>
 *   <li>Sensitivity is P(test positive | infected); specificity is
 *       P(test negative | not infected). PPV is P(infected | test
 *       positive); NPV is P(not infected | test negative).</li>
 *   <li>Degenerate denominators return {@code 0} or are floored at
 *       {@code 1e-12} rather than producing NaN/Infinity.</li>
 * </ul>
 */
public final class DiagnosticTests {

    private DiagnosticTests() {}

    /** All function names handled by {@link #of(String)}. */
    public static final String[] NAMES = {
        "testPositiveRate",   // population positivity rate from prevalence/Sens/Spec
        "testPPV",            // positive predictive value
        "testNPV",            // negative predictive value
        "roganGladen",        // estimate true prevalence from an apparent rate
        "testLRPos",          // positive likelihood ratio = Sens / (1 - Spec)
        "testLRNeg",          // negative likelihood ratio = (1 - Sens) / Spec
        "serialSens",         // sensitivity of tests in series
        "serialSpec",         // specificity of tests in series
        "parallelSens",       // sensitivity of tests in parallel
        "parallelSpec",       // specificity of tests in parallel
        "poolPositiveRate",   // pooled-testing positive rate
        "testedPrev"          // prevalence re-weighted by a selection factor
    };

    /**
     * Builds a new command on every call. An unknown name throws IllegalArgumentException, and the
     * switch is null-hostile, so a null name throws NullPointerException.
     */
    public static PostfixMathCommand of(String name) {
        switch (name) {
            case "testPositiveRate":   return fn(3, a -> positiveRate(a[0], a[1], a[2]));
            case "testPPV":            return fn(3, a -> ppv(a[0], a[1], a[2]));
            case "testNPV":            return fn(3, a -> npv(a[0], a[1], a[2]));
            case "roganGladen":        return fn(3, a -> roganGladen(a[0], a[1], a[2]));
            case "testLRPos":          return fn(2, a -> lrPos(a[0], a[1]));
            case "testLRNeg":          return fn(2, a -> lrNeg(a[0], a[1]));
            // The serial/parallel functions accept 2 or 3 arguments; when cov is omitted it
            // defaults to 0, which assumes conditional independence.
            case "serialSens":         return new Fn(2, 3, a -> combined(true, true, a[0], a[1], a.length > 2 ? a[2] : 0));
            case "serialSpec":         return new Fn(2, 3, a -> combined(true, false, a[0], a[1], a.length > 2 ? a[2] : 0));
            case "parallelSens":       return new Fn(2, 3, a -> combined(false, true, a[0], a[1], a.length > 2 ? a[2] : 0));
            case "parallelSpec":       return new Fn(2, 3, a -> combined(false, false, a[0], a[1], a.length > 2 ? a[2] : 0));
            case "poolPositiveRate":   return fn(4, a -> poolPositiveRate(a[0], a[1], a[2], a[3]));
            case "testedPrev":         return fn(2, a -> testedPrev(a[0], a[1]));
            default:
                throw new IllegalArgumentException("Not a diagnostic-test function: " + name);
        }
    }

    // ---- pure double-valued primitives (usable without a parser) --------

    /** Population positivity rate: prev·Sens + (1-prev)·(1-Spec). */
    public static double positiveRate(double prev, double sens, double spec) {
        return prev * sens + (1d - prev) * (1d - spec);
    }

    /** PPV = P(true positive | test positive) = prev·Sens / positivity rate. */
    public static double ppv(double prev, double sens, double spec) {
        double pos = positiveRate(prev, sens, spec);
        // A zero positivity rate returns 0 instead of dividing. Example: prev 0.1, Sens 0.9, Spec
        // 0.9 give pos = 0.18 and PPV = 0.09 / 0.18 = 0.5.
        return pos > 0d ? (prev * sens) / pos : 0d;
    }

    /** NPV = P(true negative | test negative) = (1-prev)·Spec / negativity rate. */
    public static double npv(double prev, double sens, double spec) {
        double neg = 1d - positiveRate(prev, sens, spec);
        // A zero negativity rate returns 0 instead of dividing.
        return neg > 0d ? ((1d - prev) * spec) / neg : 0d;
    }

    /** Positive likelihood ratio = Sens / (1 - Spec). */
    public static double lrPos(double sens, double spec) {
        // The 1e-12 floor keeps perfect specificity finite, though very large: Sens 0.9 with Spec
        // 1 gives 9e11.
        return sens / Math.max(1d - spec, 1e-12);
    }

    /** Negative likelihood ratio = (1 - Sens) / Spec. */
    public static double lrNeg(double sens, double spec) {
        return (1d - sens) / Math.max(spec, 1e-12);
    }

    /** Rogan–Gladen: prevalence from an observed {@code rate} given Sens/Spec =
     *  {@code (rate + Spec - 1)/(Sens + Spec - 1)}, clamped to {@code [0, 1]}. */
    public static double roganGladen(double rate, double sens, double spec) {
        // Youden's J is floored at 1e-12, so uninformative tests, where Sens + Spec ≤ 1, do not
        // divide by zero or flip sign.
        double j = Math.max(sens + spec - 1d, 1e-12);
        // Example: rate 0.18, Sens 0.9, Spec 0.9 give (0.18 - 0.1) / 0.8 = 0.1.
        return Math.min(1d, Math.max(0d, (rate + spec - 1d) / j));
    }

    /** Serial (both must be positive) when {@code serial}; else parallel (either may
     *  be positive) — combined Sens when {@code sens} is true, else Spec. {@code cov}
     *  is a dependence correction: added to the product, subtracted from the
     *  complement product; 0 assumes conditional independence. */
    public static double combined(boolean serial, boolean sens,
                                  double a, double b, double cov) {
        // When serial == sens the inputs multiply. Example: two tests with Sens 0.9 in series give
        // 0.81 + cov; in parallel they give 1 - 0.01 - cov = 0.99 - cov. The result is not clamped
        // to [0, 1].
        if (serial == sens) {
            // Sens in series, or Spec in parallel: multiply.
            return a * b + cov;
        }
        // Sens in parallel, or Spec in series: complement product.
        return 1d - (1d - a) * (1d - b) - cov;
    }

    /** Pool k specimens; a pool is truly positive iff ≥1 contributor is infected,
     *  which has probability 1 - (1-prev)^k. */
    public static double poolPositiveRate(double prev, double k, double sens, double spec) {
        // k is a double and is not rounded. Example: prev 0.1 with k = 2 gives a clear-pool
        // probability of 0.81.
        double clear = Math.pow(1d - prev, k);
        return sens * (1d - clear) + (1d - spec) * clear;
    }

    /** Prevalence re-weighted by a relative selection factor {@code bias}:
     *  {@code prev·bias / (prev·bias + 1 - prev)}. Returns 0 when the
     *  denominator is zero. */
    public static double testedPrev(double prev, double bias) {
        double d = prev * bias + 1d - prev;
        return d != 0d ? (prev * bias) / d : 0d;
    }

    // ---- PostfixMathCommand machinery ------------------------------------------

    private static PostfixMathCommand fn(int arity, Fn.Body body) {
        return new Fn(arity, arity, body);
    }

    private static final class Fn extends PostfixMathCommand {
        interface Body { double apply(double[] args); }
        final int min, max;
        final Body body;
        Fn(int min, int max, Body body) {
            this.min = min; this.max = max; this.body = body;
            // Fixed arity when min equals max; otherwise -1 hands the count check to
            // checkNumberOfParameters.
            this.numberOfParameters = (min == max) ? min : -1;
        }
        @Override
        public boolean checkNumberOfParameters(int n) {
            return n >= min && n <= max;
        }
        @Override
        public void run(Stack stack) throws EvaluationException {
            if (stack == null) {
                throw new EvaluationException("Stack argument null");
            }
            int n = curNumberOfParameters;
            double[] args = new double[n];
            // Values are filled from the end of the array, so args keeps call order even though
            // the stack yields the last argument first.
            for (int i = n - 1; i >= 0; i--) {
                args[i] = PresentValue.popDouble(stack);
            }
            stack.push(body.apply(args));
        }
    }
}
