package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Closed-form description of a node's marginal distribution.
 *
 * A form is exactly one of two shapes:
 * <ul>
 *   <li>{@link #mixture} — a probability mixture of component distributions, each
 *       component a family name with its parameters and optional truncation range.</li>
 *   <li>{@link #pmf} — a finite discrete distribution (value, probability pairs).</li>
 * </ul>
 */
public final class ExactMarginalForm {

    /** Maximum number of mixture components. A mixture above this is not produced. */
    public static final int MAX_COMPONENTS = 256;

    public static final String KIND_MIXTURE = "mixture";
    public static final String KIND_PMF = "pmf";

    /**
     * Family names that may be published.
     */
    public static final Set<String> PUBLISHED_FAMILIES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "Normal", "TNormal", "Uniform", "Gamma", "LogNormal", "Exponential",
                    "Triangle", "Beta", "Weibull", "ChiSquared", "Student", "Logistic",
                    "ExtremeValue", "Cauchy", "Pareto", "Laplace", "GEV",
                    "GeneralisedPareto", "Tabulated")));

    /**
     * Family name for a point-mass component.
     */
    public static final String ATOM = "Atom";

    private final String kind;

    // components is null for a pmf; values and probs are null for a mixture
    private final List<Component> components;
    private final double[] values;
    private final double[] probs;
    /**
     * Stored as given by the factory methods; this class never computes it.
     */
    private final boolean percentilesExact;

    /**
     * One weighted component of a mixture.
     */
    public static final class Component {
        /** Mixture weight. */
        public final double weight;
        /** Family name. */
        public final String family;
        /** Family parameters. */
        public final double[] params;
        /** Truncation support, or null for an untruncated component. */
        public final double[] truncation;   // null or [lower, upper]

        /**
         * The arrays are kept by reference, not copied, so changes made by the caller later will
         * show through in this component.
         */
        public Component(double weight, String family, double[] params, double[] truncation) {
            this.weight = weight;
            this.family = family;
            this.params = params;
            this.truncation = truncation;
        }

        /** A point-mass component. */
        public boolean isAtom() {
            return ATOM.equals(family);
        }
    }

    private ExactMarginalForm(String kind, List<Component> components, double[] values,
                              double[] probs, boolean percentilesExact) {
        this.kind = kind;
        this.components = components;
        this.values = values;
        this.probs = probs;
        this.percentilesExact = percentilesExact;
    }

    /**
     * A mixture form, or null when it cannot be produced (too many components, or empty
     * mixture after dropping zero/invalid weights). Weights are renormalised to sum 1;
     * zero/invalid-weight components are dropped.
     */
    public static ExactMarginalForm mixture(List<Component> comps, boolean percentilesExact) {
        if (comps == null) {
            return null;
        }
        double total = 0;
        for (Component c : comps) {
            // The check is "> 0" rather than "!= 0", so negative and NaN weights are also
            // rejected, since NaN > 0 is false.
            if (c.weight > 0 && Double.isFinite(c.weight)) {
                total += c.weight;
            }
        }
        // Written as a negation so that a NaN total is also rejected. Overflow to infinity passes
        // this check, and every weight then becomes 0.
        if (!(total > 0)) {
            return null;
        }
        List<Component> kept = new ArrayList<Component>();
        for (Component c : comps) {
            if (c.weight > 0 && Double.isFinite(c.weight)) {
                // Renormalises the weights, for example 2 and 6 become 0.25 and 0.75. A new
                // Component is made so that the caller's objects are left unchanged.
                kept.add(new Component(c.weight / total, c.family, c.params, c.truncation));
            }
        }
        // The limit applies after invalid weights are dropped, so an input of 300 with 50 zero
        // weights still yields a form.
        if (kept.isEmpty() || kept.size() > MAX_COMPONENTS) {
            return null;
        }
        return new ExactMarginalForm(KIND_MIXTURE, Collections.unmodifiableList(kept),
                null, null, percentilesExact);
    }

    /**
     * A finite-discrete form, or null when it cannot be produced (mismatched input, or
     * empty after dropping zero-probability points). Probabilities are renormalised to
     * sum 1; points with non-finite values or probabilities are dropped.
     */
    public static ExactMarginalForm pmf(double[] values, double[] probs, boolean percentilesExact) {
        if (values == null || probs == null || values.length != probs.length) {
            return null;
        }
        double total = 0;
        int n = 0;
        for (int i = 0; i < probs.length; i++) {
            // A point is kept only when both its value and its probability are finite, and the
            // probability is greater than zero. The same test is repeated in the copy loop below,
            // so the two loops must stay in step.
            if (probs[i] > 0 && Double.isFinite(probs[i]) && Double.isFinite(values[i])) {
                n++;
                total += probs[i];
            }
        }
        // An overflowed total of infinity passes this check and would make every probability 0.
        if (n == 0 || !(total > 0)) {
            return null;
        }
        double[] v = new double[n];
        double[] p = new double[n];
        int k = 0;
        for (int i = 0; i < probs.length; i++) {
            if (probs[i] > 0 && Double.isFinite(probs[i]) && Double.isFinite(values[i])) {
                v[k] = values[i];
                // For example, probabilities 1 and 3 become 0.25 and 0.75. Values are kept in
                // their input order and are not sorted or merged.
                p[k] = probs[i] / total;
                k++;
            }
        }
        return new ExactMarginalForm(KIND_PMF, null, v, p, percentilesExact);
    }

    public String getKind() {
        return kind;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * Returns the internal array itself, so callers must not change it. It is null for a mixture.
     */
    public double[] getValues() {
        return values;
    }

    public double[] getProbs() {
        return probs;
    }

    /**
     * True when the form's percentiles are exact.
     */
    public boolean isPercentilesExact() {
        return percentilesExact;
    }

}
