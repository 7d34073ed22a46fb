/*
 * Builds seeded sample rows for a three-variable collider, as lists of state labels or as CSV text
 * with a header, which the structure-learning tests share.
 */
package com.valsafen.learning.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Rows drawn from A -> B <- C: A ~ yes 1/2, C ~ on 2/5, P(B = high | A, C) = 0.1, 0.6, 0.7, 0.95. */
public final class VStructureData {

    /**
     * Column order is A, B, C, and the tests use indices 0, 1 and 2 in the same order.
     */
    public static final List<String> NAMES = List.of("A", "B", "C");

    private VStructureData() {
    }

    public static List<List<String>> rows(int n, long seed) {
        double[] high = {0.1, 0.6, 0.7, 0.95};
        // A fixed seed gives the same rows for the same n, so tests can expect an exact learned
        // graph.
        Random r = new Random(seed);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            boolean a = r.nextDouble() < 0.5, c = r.nextDouble() < 0.4;
            // The table index is 2·A + C, so A yes with C off picks 0.7 and A no with C on picks
            // 0.6.
            boolean b = r.nextDouble() < high[(a ? 2 : 0) + (c ? 1 : 0)];
            rows.add(List.of(a ? "yes" : "no", b ? "high" : "low", c ? "on" : "off"));
        }
        return rows;
    }

    public static String csv(int n, long seed) {
        // The header is "A,B,C", and every row, the last included, ends with a newline.
        StringBuilder csv = new StringBuilder(String.join(",", NAMES)).append('\n');
        rows(n, seed).forEach(row -> csv.append(String.join(",", row)).append('\n'));
        return csv.toString();
    }
}
