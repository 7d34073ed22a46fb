/*
 * Turns table columns into numeric arrays with presence masks and summary statistics, then aligns
 * and correlates them. tokens normalises the missing-value list, and extract matches each trimmed,
 * lower-cased cell against it. extract drops a column at its first non-finite cell, then fills the
 * count, sample standard deviation, range, maximum decimal places, positivity and a capped
 * distinct count. commonRows and correlationWith work over the rows that the presence masks share.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One numeric column's worth of data: the parsed values plus everything the scan needs about it.
 */
final class NumericColumn {
    final String name;
    /** Original column position, retained so callers can map back into a {@link com.valsafen.data.table.CsvTable}. */
    final int index;
    /**
     * Holds NaN wherever the cell was missing.
     */
    final double[] values;
    final boolean[] present;
    /**
     * Number of present cells; always at least 1 for an extracted column.
     */
    final int n;
    /**
     * Sample standard deviation with an n − 1 denominator; 0 when only one value is present.
     */
    final double sd;
    /**
     * Maximum minus minimum; 0 for a constant column.
     */
    final double range;
    /**
     * Largest decimalsOf result over the present cells.
     */
    final double decimals;
    /**
     * False as soon as any present value is zero or negative.
     */
    final boolean allPositive;
    /**
     * Capped count: the set stops growing once it holds more than 64 values, so 65 means "at least
     * 65".
     */
    final int distinct;
        
    /**
     * The only non-final field; nothing here assigns it, so it starts null.
     */
    double[] screenSlack;
    
    NumericColumn(String name, int index, double[] values, boolean[] present, int n, double sd,
        double range, double decimals, boolean allPositive, int distinct) {
        this.name = name;
        this.index = index;
        this.values = values;
        this.present = present;
        this.n = n;
        this.sd = sd;
        this.range = range;
        this.decimals = decimals;
        this.allPositive = allPositive;
        this.distinct = distinct;
    }

    /** A column identical to this one but carrying the given values; the statistics are kept. */
    NumericColumn withValues(double[] values, boolean[] present, int n) {
        // The statistics are not recomputed, so sd, range and the others still describe the
        // original values.
        return new NumericColumn(name, index, values, present, n, sd, range, decimals, allPositive, distinct);
    }

    double at(int r) {
        return values[r];
    }

    boolean isNull(int r) {
        return !present[r];
    }

    /* -------------------------------------------------------------------------------------------------------------
     * Parsing
     * ------------------------------------------------------------------------------------------------------------- */

    static boolean[] allPresent(int length) {
        boolean[] p = new boolean[length];
        Arrays.fill(p, true);
        return p;
    }

    /**
     * How many decimal places a literal carries: counted from its text, compensating an exponent.
     */
    static double decimalsOf(String raw) {
        // Counts fraction digits in the mantissa and subtracts the exponent. "1.25e1" gives 2 − 1
        // = 1, "1.5E-3" gives 1 + 3 = 4, and "1e5" is clamped to 0.
        String s = JsCompat.trim(raw);
        int e = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == 'e' || ch == 'E') {
                e = i;
                break;
            }
        }
        String mantissa = e >= 0 ? s.substring(0, e) : s;
        double exp = e >= 0 ? JsCompat.toNumber(s.substring(e + 1)) : 0;
        int dot = mantissa.indexOf('.');
        int frac = dot >= 0 ? mantissa.length() - dot - 1 : 0;
        // A non-finite exponent is ignored and only the fraction digits count.
        return Math.max(0, frac - (JsCompat.isFinite(exp) ? exp : 0));
    }

    /** The tokens treated as missing: lower-cased and trimmed once, then matched. */
    static Set<String> tokens(List<String> missingTokens) {
        // With no list, the only token is the empty string, so only blank cells count as missing.
        List<String> source = missingTokens == null ? Collections.singletonList("") : missingTokens;
        Set<String> out = new HashSet<>();
        for (String t : source) {
            // Normalising here makes the lookup in extract case- and whitespace-insensitive.
            out.add(JsCompat.toLowerCase(JsCompat.trim(t)));
        }
        return out;
    }

    /** Every column that reads as a number, in column order, each {@code table.rowCount()} rows long. */
    static List<NumericColumn> extract(CsvTable table, Set<String> tokens) {
        List<NumericColumn> out = new ArrayList<>();
        int rows = table.rowCount();
        for (int c = 0; c < table.columnCount(); c++) {
            double[] values = new double[rows];
            // Absent cells hold NaN so they never pass for real numbers.
            Arrays.fill(values, Double.NaN);
            boolean[] present = new boolean[rows];
            int n = 0;
            double sum = 0;
            double decimals = 0;
            boolean allPositive = true;
            boolean numeric = true;
            Set<Double> seen = new HashSet<>();
            for (int r = 0; r < rows && numeric; r++) {
                String raw = JsCompat.trim(table.cell(r, c));
                // Missing cells add nothing to n, the sum, the decimals or the distinct set.
                if (tokens.contains(JsCompat.toLowerCase(raw))) {
                    continue;
                }
                double v = JsCompat.toNumber(raw);
                // An unparsable or infinite cell disqualifies the whole column, and the loop
                // stops.
                if (!JsCompat.isFinite(v)) {
                    numeric = false;
                    break;
                }
                values[r] = v;
                present[r] = true;
                n++;
                sum += v;
                if (seen.size() <= 64) {
                    // Folds −0.0 into 0.0, because boxed Doubles treat the two zeros as different
                    // set members.
                    seen.add(v == 0 ? 0 : v);
                }
                if (v <= 0) {
                    allPositive = false;
                }
                double d = decimalsOf(raw);
                if (d > decimals) {
                    decimals = d;
                }
            }
            // Skipped columns leave gaps, so a position in the output list need not equal the
            // table column; index records the real position.
            if (!numeric || n == 0) {
                continue;
            }
            // A second pass around the mean gives the squared deviations. For example, 2, 4, 6
            // have mean 4 and ss 8, so sd = √(8/2) = 2 and range = 4.
            double mean = sum / n;
            double ss = 0;
            double lo = Double.POSITIVE_INFINITY;
            double hi = Double.NEGATIVE_INFINITY;
            for (int r = 0; r < rows; r++) {
                if (!present[r]) {
                    continue;
                }
                double v = values[r];
                ss += (v - mean) * (v - mean);
                if (v < lo) {
                    lo = v;
                }
                if (v > hi) {
                    hi = v;
                }
            }
            out.add(new NumericColumn(table.header(c), c, values, present, n,
                n > 1 ? Math.sqrt(ss / (n - 1)) : 0,
                hi > lo ? hi - lo : 0, decimals, allPositive, seen.size()));
        }
        return out;
    }

    /** Rows where every listed column reads. */
    static int[] commonRows(List<NumericColumn> cols, int rowCount) {
        // Returns row indices in ascending order; an empty column list keeps every row.
        int[] out = new int[rowCount];
        int k = 0;
        for (int r = 0; r < rowCount; r++) {
            boolean ok = true;
            for (NumericColumn c : cols) {
                if (!c.present[r]) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out[k++] = r;
            }
        }
        return Arrays.copyOf(out, k);
    }

    /** Rows where {@code first} and every column in {@code rest} are present. */
    static int[] commonRows(NumericColumn first, List<NumericColumn> rest, int rowCount) {
        // Puts first ahead of rest and reuses the list form.
        List<NumericColumn> all = new ArrayList<>(rest.size() + 1);
        all.add(first);
        all.addAll(rest);
        return commonRows(all, rowCount);
    }

    /* -------------------------------------------------------------------------------------------------------------
     * Statistics
     * ------------------------------------------------------------------------------------------------------------- */

    /** Pearson correlation over shared rows; 0 with fewer than 3 shared rows or when either side has no variance. */
    static double correlationWith(NumericColumn a, NumericColumn b, int rowCount) {
        // A single pass of raw sums over rows where both columns are present.
        int n = 0;
        double sx = 0;
        double sy = 0;
        double sxx = 0;
        double syy = 0;
        double sxy = 0;
        for (int r = 0; r < rowCount; r++) {
            if (!a.present[r] || !b.present[r]) {
                continue;
            }
            double x = a.values[r];
            double y = b.values[r];
            n++;
            sx += x;
            sy += y;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
        }
        if (n < 3) {
            return 0;
        }
        // Population moments. For x = 1, 2, 3 and y = 2, 4, 6: cov = 28/3 − 8 = 4/3, vx = 2/3 and
        // vy = 8/3, so r = (4/3)/√(16/9) = 1.
        double cov = sxy / n - (sx / n) * (sy / n);
        double vx = sxx / n - (sx / n) * (sx / n);
        double vy = syy / n - (sy / n) * (sy / n);
        // A zero variance, or a negative one from rounding, returns 0 instead of dividing by zero.
        if (vx <= 0 || vy <= 0) {
            return 0;
        }
        return cov / Math.sqrt(vx * vy);
    }
}
