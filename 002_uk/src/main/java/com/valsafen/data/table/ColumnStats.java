package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary statistics for one column: count, numeric mean and sample standard
 * deviation, min/max and the observed decimal precision, or the sorted
 * distinct-value states and counts for a non-numeric column.
 */
public final class ColumnStats {

    /** Column header. */
    private final String column;

    /** True when every listed value parses as a finite number. */
    private final boolean numeric;

    /** Non-missing value count. */
    private final int n;

    /** Numeric mean, or 0 for a non-numeric column. */
    private final double mean;

    /** Numeric sample standard deviation (n−1 denominator), or 0 for non-numeric. */
    private final double sd;

    /** Numeric minimum, or 0 for a non-numeric column. */
    private final double min;

    /** Numeric maximum, or 0 for a non-numeric column. */
    private final double max;

    /** Largest decimal precision observed among the values, for number formatting. */
    private final int decimals;

    /** Sorted distinct values (empty for a numeric column). */
    private final List<String> states;

    /** Count of each {@link #states} entry, parallel to it. */
    private final List<Integer> counts;

    private ColumnStats(String column, boolean numeric, int n, double mean, double sd,
            double min, double max, int decimals, List<String> states, List<Integer> counts) {
        this.column = column;
        this.numeric = numeric;
        this.n = n;
        this.mean = mean;
        this.sd = sd;
        this.min = min;
        this.max = max;
        this.decimals = decimals;
        this.states = states;
        this.counts = counts;
    }

    /**
     * The per-column stats for a table, skipping the given missing markers (a
     * trimmed, case-insensitive comparison, e.g. {@code "", "NA", "?"}).
     */
    public static List<ColumnStats> of(CsvTable table, Collection<String> missingTokens) {
        // Markers are trimmed and lower-cased once so each cell needs one lookup after the same
        // normalisation.
        Set<String> missing = new HashSet<>();
        for (String t : missingTokens) {
            missing.add(JsCompat.toLowerCase(JsCompat.trim(t)));
        }
        List<ColumnStats> out = new ArrayList<>();
        for (int c = 0; c < table.columnCount(); ++c) {
            List<String> raw = new ArrayList<>();
            for (int r = 0; r < table.rowCount(); ++r) {
                // Cells past a short row's end are read as empty, and are skipped if the empty
                // string is a missing marker.
                String value = JsCompat.trim(c < table.rowLength(r) ? table.cell(r, c) : "");
                if (!missing.contains(JsCompat.toLowerCase(value))) {
                    raw.add(value);
                }
            }
            int n = raw.size();
            double[] nums = new double[n];
            boolean numeric = n > 0;
            for (int i = 0; i < n; ++i) {
                nums[i] = JsCompat.toNumber(raw.get(i));
                // A single non-finite value makes the whole column non-numeric; an empty column is
                // non-numeric too.
                numeric &= JsCompat.isFinite(nums[i]);
            }
            int decimals = 0;
            for (String value : raw) {
                int dot = value.indexOf('.');
                if (dot >= 0) {
                    // Precision is the digit count after the first dot, e.g. "3.140" gives 3, and
                    // is measured for non-numeric columns as well.
                    decimals = Math.max(decimals, value.length() - dot - 1);
                }
            }
            double mean = 0.0;
            double sd = 0.0;
            double min = 0.0;
            double max = 0.0;
            if (numeric) {
                double sum = 0.0;
                for (double v : nums) {
                    sum += v;
                }
                // The max guard only avoids dividing by zero; inside this branch n is at least 1.
                mean = sum / Math.max(n, 1);
                double sse = 0.0;
                min = Double.POSITIVE_INFINITY;
                max = Double.NEGATIVE_INFINITY;
                for (double v : nums) {
                    sse += (v - mean) * (v - mean);
                    min = v < min ? v : min;
                    max = v > max ? v : max;
                }
                // Sample deviation with n − 1 in the denominator; a single value divides by 1 and
                // gives 0.
                sd = Math.sqrt(sse / Math.max(n - 1, 1));
            }
            // TreeSet gives sorted, de-duplicated states; numeric columns get none, so counts stay
            // empty as well.
            List<String> states = numeric ? new ArrayList<>() : new ArrayList<>(new TreeSet<>(raw));
            Map<String, Integer> tally = new HashMap<>();
            for (String s : numeric ? new ArrayList<String>() : raw) {
                tally.merge(s, 1, Integer::sum);
            }
            List<Integer> counts = new ArrayList<>();
            for (String s : states) {
                // Every state came from raw, so each tally entry exists and no count is null.
                counts.add(tally.get(s));
            }
            out.add(new ColumnStats(table.header(c), numeric, n, mean, sd, min, max,
                decimals, states, counts));
        }
        return out;
    }

    public String getColumn() {
        return column;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public int getN() {
        return n;
    }

    public double getMean() {
        return mean;
    }

    public double getSd() {
        return sd;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public int getDecimals() {
        return decimals;
    }

    public List<String> getStates() {
        return states;
    }

    public List<Integer> getCounts() {
        return counts;
    }

    /** These stats as a JSON object. */
    public JSONObject toJson() {
        return new JSONObject()
            .put("column", column)
            .put("numeric", numeric)
            .put("n", n)
            .put("mean", mean)
            .put("sd", sd)
            .put("min", min)
            .put("max", max)
            .put("decimals", decimals)
            .put("states", new JSONArray(states))
            .put("counts", new JSONArray(counts));
    }
}
