package com.valsafen.learning.structure.causal;

import java.util.Arrays;

/**
 * Step-up false discovery rate thresholds for a set of p-values.
 */
public final class FalseDiscoveryRate {

    /**
     * Which procedure to apply.
     */
    public enum Procedure {

        /**
         * <p>Benjamini-Hochberg.</p>
         */
        BENJAMINI_HOCHBERG,

        /**
         * <p>Benjamini-Yekutieli, which additionally scales by the harmonic number.</p>
         */
        BENJAMINI_YEKUTIELI
    }

    private FalseDiscoveryRate() {
    }

    /**
     * Finds the largest p-value that the procedure rejects at level {@code q}.
     * NaN p-values are ignored.
     *
     * @param pValues the p-values
     * @param q the target false discovery rate
     * @param procedure the procedure to apply
     * @return the threshold, or negative infinity if nothing is rejected
     */
    public static double threshold(double[] pValues, double q, Procedure procedure) {
        double[] sorted = new double[pValues.length];
        int size = 0;
        for (double p : pValues) {
            if (!Double.isNaN(p)) {
                // NaN values are dropped before sorting, so size counts only real p-values. An
                // empty or all-NaN input rejects nothing.
                sorted[size++] = p;
            }
        }
        sorted = Arrays.copyOf(sorted, size);
        Arrays.sort(sorted);
        double scaled = size;
        // Benjamini-Yekutieli multiplies m by H(m) = 1 + 1/2 + ... + 1/m. For m = 3 that is about
        // 1.83, making each bar stricter.
        if (procedure == Procedure.BENJAMINI_YEKUTIELI) {
            double harmonic = 0.0;
            for (int i = 1; i <= size; i++) {
                harmonic += 1.0 / i;
            }
            scaled = size * harmonic;
        }
        // Find the largest k with p(k) <= qk/scaled - every smaller p is rejected too, even if it
        // sits above its own bar.
        for (int i = size; i >= 1; i--) {
            // Cross-multiplied form of p(i) <= i*q/scaled. For example, BH with sorted p = 0.01,
            // 0.03, 0.04 and q = 0.05: at i = 3, 0.04 * 3 = 0.12 <= 0.15, so 0.04 is returned.
            if (sorted[i - 1] * scaled <= i * q) {
                return sorted[i - 1];
            }
        }
        return Double.NEGATIVE_INFINITY;
    }
}
