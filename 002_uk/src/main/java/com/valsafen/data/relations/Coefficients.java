package com.valsafen.data.relations;

import com.valsafen.data.table.JsCompat;

import java.util.Arrays;

/**
 * Turns fitted constants into readable literals: {@code simplify} snaps values
 * close to a simple number onto it, {@code snapConstants} lists round candidates
 * from the magnitude grid that lie within a tolerance, and {@code snapFactor}
 * picks a single round factor for a positive value.
 */
final class Coefficients {
    private Coefficients() {
    }

    static final double[] SIMPLE = {1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 10, -10, 12, -12, 24, -24, 100,
            -100, 1000, -1000, 0.5, -0.5, 0.25, -0.25, 0.75, -0.75, 1 / 3.0, -1 / 3.0, 2 / 3.0, -2 / 3.0, 0.1, -0.1,
            0.01, -0.01, 0.001, -0.001, 60, -60, 365, -365};

    /** Coefficient snapped to a simple value if the relative gap is under 0.01%. */
    static double simplify(double v) {
        return simplify(v, 1e-4);
    }

    static double simplify(double v, double relTol) {
        // Values under 1e-12 in magnitude snap straight to zero, because a relative gap to any
        // simple value would be meaningless there.
        if (Math.abs(v) < 1e-12) {
            return 0;
        }
        double best = v;
        double bestErr = Double.POSITIVE_INFINITY;
        for (double s : SIMPLE) {
            // The divisor is floored at 1e-9 so a zero candidate cannot divide by zero, though
            // every listed candidate is non-zero.
            double err = Math.abs(v - s) / Math.max(1e-9, Math.abs(s));
            // Strict comparisons keep the earliest candidate on a tie, so the positive entry wins
            // over its negative twin.
            if (err < relTol && err < bestErr) {
                bestErr = err;
                best = s;
            }
        }
        return best;
    }

    /**
     * The magnitude grid swept when snapping a fitted constant, coarsest first.
     */
    static final double[] SNAP_GRID = {1e6, 1e5, 1e4, 1e3, 100, 10, 1, 0.5, 0.25, 0.1, 0.05, 0.01, 0.001, 1e-4, 1e-5};

    /**
     * Round candidates for {@code v}: zero when {@code v} itself is within
     * {@code tol}, then each non-zero grid multiple within half of {@code tol},
     * coarsest grid first and without duplicates. A non-finite value yields
     * just zero.
     */
    static double[] snapConstants(double v, double tol) {
        if (!JsCompat.isFinite(v)) {
            return new double[]{0};
        }
        // Room for zero plus one entry per grid step, which is the most the loop can add.
        double[] out = new double[SNAP_GRID.length + 1];
        int n = 0;
        if (Math.abs(v) <= tol) {
            out[n++] = 0;
        }
        for (double g : SNAP_GRID) {
            double snapped = JsCompat.round(v / g) * g;
            // Zero is skipped here because it is only offered through the absolute check above;
            // the half tolerance keeps grid candidates tighter than that.
            if (snapped != 0 && Math.abs(v - snapped) <= tol * 0.5 && !contains(out, n, snapped)) {
                out[n++] = snapped;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static boolean contains(double[] values, int n, double v) {
        for (int i = 0; i < n; i++) {
            // Exact equality is enough because coarser grids that round to the same multiple give
            // bit-identical products.
            if (values[i] == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code head} followed by {@code tail} in a new array.
     */
    static double[] then(double[] head, double... tail) {
        double[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    /**
     * Best single factor for {@code v}: a simple number when one matches the
     * value to 0.01%, otherwise the first positive grid multiple, coarsest grid
     * first, within 0.01% of {@code v}. Non-finite and non-positive values are
     * returned unchanged, as is a value nothing matches.
     */
    static double snapFactor(double v) {
        if (!JsCompat.isFinite(v) || v <= 0) {
            return v;
        }
        double simple = simplify(v, 1e-4);
        // Any change means a simple value matched; for example 0.33334 becomes 1/3 and is returned
        // at once.
        if (simple != v) {
            return simple;
        }
        for (double g : SNAP_GRID) {
            double snapped = JsCompat.round(v / g) * g;
            // The gap is relative to v, so 1234.5 snaps to 1234.5 at grid 0.5 only after coarser
            // grids such as 1000 fail the 0.01% test.
            if (snapped > 0 && Math.abs(v - snapped) / v <= 1e-4) {
                return snapped;
            }
        }
        return v;
    }

    /** Near-simple coefficient snap within 1e-6 relative. */
    static double factorRound(double v) {
        return simplify(v, 1e-6);
    }

    /**
     * Number of digits in the shortest rendering of {@code |v|}, after rounding
     * to 6 decimal places, ignoring the decimal point and trailing zeros; 0 for
     * zero, and at least 1 otherwise.
     */
    static int digitsOf(double v) {
        if (v == 0) {
            return 0;
        }
        // Round to 6 decimal places before rendering.
        double r = JsCompat.round(v * 1e6) / 1e6;
        String s = JsCompat.numberToString(Math.abs(r));
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot) + s.substring(dot + 1);
        }
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') {
            end--;
        }
        // A value that rounds to zero renders as "0" and is stripped to nothing, so it still
        // counts as one digit.
        return end == 0 ? 1 : end;
    }
}
