package com.valsafen.data.table;

/**
 * Whether a column names its rows rather than measuring anything: text with a different value in
 * (almost) every row, or whole numbers that never repeat.
 */
public final class RowIdentity {

    private RowIdentity() {
    }

    /** How a column identifies rows. */
    public enum Kind {
        /** Text with a different value in almost every row. */
        IDENTIFIER("identifier"),
        /** Whole numbers, all different and one after another. */
        ROW_NUMBER("rowNumber"),
        /** Whole numbers, all different, with gaps. */
        ALL_DISTINCT("allDistinct");

        private final String key;

        Kind(String key) {
            this.key = key;
        }

        /** The name used in JSON. */
        public String key() {
            return key;
        }
    }

    /**
     * Whether a categorical column has a state for (almost) every row: at least 95% of the rows,
     * so under 20 rows every value must differ.
     */
    public static boolean isStatePerRow(int states, int rows) {
        // states > 1 stops a one-row or single-state column from counting. At 19 rows, 0.95 × 19 =
        // 18.05, so all 19 must differ; at 20 rows, 19 are enough.
        return states > 1 && states >= 0.95 * rows;
    }

    /** As {@link #of(boolean, boolean, int, int, double, double)} for an analysed column. */
    public static Kind of(ColumnInfo c) {
        return of(c.isNumeric(), c.isInteger(), c.getDistinctCount(),
                c.getTotalCount() - c.getMissingCount(), c.getMin(), c.getMax());
    }

    /**
     * The kind of row identity of a column with {@code n} filled cells, or null when it is none.
     * Numbers that are not whole are measurements and never an identity.
     */
    public static Kind of(boolean numeric, boolean integer, int distinct, int n, double min, double max) {
        if (!numeric) {
            return isStatePerRow(distinct, n) ? Kind.IDENTIFIER : null;
        }
        // A repeated value (distinct != n) or a single filled cell rules out an identity.
        if (!integer || n < 2 || distinct != n) {
            return null;
        }
        // n distinct whole numbers span at least n - 1; exactly n - 1 means no gaps, e.g. 5..9
        // over 5 rows, in any row order.
        return max - min == n - 1 ? Kind.ROW_NUMBER : Kind.ALL_DISTINCT;
    }
}
