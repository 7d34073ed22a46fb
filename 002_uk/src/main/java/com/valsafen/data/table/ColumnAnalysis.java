package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-column summary of a table: numeric vs categorical, discrete vs
 * continuous, and the state list. A column is treated as continuous if it is
 * numeric and either non-integer or has more than
 * {@value #CONTINUOUS_DISTINCT_THRESHOLD} distinct integer values.
 */
public final class ColumnAnalysis {

    /** Integer-valued columns with more distinct values than this are continuous. */
    public static final int CONTINUOUS_DISTINCT_THRESHOLD = 12;

    /** Numeric columns list their states only up to this many distinct values. */
    public static final int STATE_LIST_LIMIT = 10;

    private ColumnAnalysis() {
    }

    /** Analyze every column with default missing-value handling. */
    public static List<ColumnInfo> analyze(CsvTable table) {
        return analyze(table, MissingValues.defaults());
    }

    /** Analyze every column, classifying missing cells per the given mapping. */
    public static List<ColumnInfo> analyze(CsvTable table, MissingValues missing) {
        List<ColumnInfo> columns = new ArrayList<>(table.columnCount());
        for (int c = 0; c < table.columnCount(); ++c) {
            columns.add(analyzeColumn(table, c, missing));
        }
        return columns;
    }

    private static ColumnInfo analyzeColumn(CsvTable table, int index, MissingValues missing) {
        int total = table.rowCount();
        List<String> values = new ArrayList<>(total);
        int missingCount = 0;
        for (int r = 0; r < total; ++r) {
            String cell = table.cell(r, index);
            if (missing.isMissing(cell)) {
                ++missingCount;
            } else {
                // Values are trimmed before the numeric test and the distinct count, so " 5" and
                // "5" count as one value.
                values.add(JsCompat.trim(cell));
            }
        }
        // A column with no non-missing values is non-numeric, so its min and max become NaN and it
        // is never continuous.
        boolean numeric = !values.isEmpty();
        boolean integer = numeric;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (String v : values) {
            double n = JsCompat.toNumber(v);
            if (!JsCompat.isFinite(n)) {
                numeric = false;
                integer = false;
                // One non-finite value settles the column as categorical, so the scan stops early;
                // min and max are then left unused.
                break;
            }
            if (!JsCompat.isInteger(n)) {
                integer = false;
            }
            if (n < min) {
                min = n;
            }
            if (n > max) {
                max = n;
            }
        }
        Set<String> distinctSet = new HashSet<>(values);
        int distinct = distinctSet.size();
        // An integer column with 13 distinct values is continuous; one with 12 stays discrete.
        boolean continuous = numeric && (!integer || distinct > CONTINUOUS_DISTINCT_THRESHOLD);
        List<String> states = null;
        // Categorical columns always list states; numeric ones only with at most 10 distinct
        // values, so 11 or 12 integer values are discrete without a state list.
        if (!numeric || distinct <= STATE_LIST_LIMIT) {
            states = new ArrayList<>(distinctSet);
            // States are sorted as strings, so numeric states order lexically, e.g. "10" before
            // "9".
            Collections.sort(states);
        }
        return new ColumnInfo(table.header(index), index, numeric, integer, continuous,
            distinct, states, missingCount, total, numeric ? min : Double.NaN,
            numeric ? max : Double.NaN);
    }
}
