package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A conditional-independence test.
 *
 * <p>Implementations test, on the training data, whether the variable at index {@code x} is independent
 * of the variable at index {@code y} given the conditioning set {@code z}.</p>
 */
public interface IndependenceTest {

    /** The outcome of one test. */
    class Result {

        private final boolean independent;

        private final double pValue;

        private final boolean valid;

        private final double coverage;

        public Result(boolean independent, double pValue) {
            // A two-argument verdict is taken as computable, with no coverage.
            this(independent, pValue, true);
        }

        public Result(boolean independent, double pValue, boolean valid) {
            this(independent, pValue, valid, Double.NaN);
        }

        /**
         * Creates a verdict.
         *
         * @param independent whether independence could not be rejected
         * @param pValue the (approximate) p-value in [0,1]
         * @param valid whether the test was computable
         * @param coverage the coverage of the test, or NaN when not given
         */
        public Result(boolean independent, double pValue, boolean valid,
                double coverage) {
            this.independent = independent;
            this.pValue = pValue;
            this.valid = valid;
            this.coverage = coverage;
        }

        /**
         * The verdict's coverage, NaN when none was given.
         *
         * @return coverage or NaN
         */
        public double getCoverage() {
            return coverage;
        }

        /** True if the data do not reject independence at the test's significance level. */
        public boolean isIndependent() {
            return independent;
        }

        /** True if the data reject independence. */
        public boolean isDependent() {
            // The exact negation of isIndependent, whatever isValid says, so callers should check
            // validity first.
            return !independent;
        }

        /** The test's p-value. */
        public double getPValue() {
            return pValue;
        }

        /** True when the test was computable. */
        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            if (!valid) {
                return "not computable";
            }
            return (independent ? "independent" : "dependent") + " (p=" + pValue + ")";
        }
    }

    /**
     * Tests whether {@code x} is independent of {@code y} given {@code z}.
     *
     * @param x index of the first variable
     * @param y index of the second variable
     * @param z indices of the conditioning variables (possibly empty)
     * @return the test outcome
     */
    Result checkIndependence(int x, int y, int[] z);

    /** Unconditional test between two variables (delegates with an empty conditioning set). */
    default Result checkIndependence(int x, int y) {
        // A fresh empty array is passed on each call, so implementations receive an empty
        // conditioning set, never null.
        return checkIndependence(x, y, new int[0]);
    }

    /** The number of variables the test is defined over. */
    int getVariableCount();

    /** The names of those variables, in index order. */
    List<String> getVariableNames();

    /** The significance level the test rejects independence at. */
    double getSignificanceLevel();
}
