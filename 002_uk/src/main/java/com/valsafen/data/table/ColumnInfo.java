package com.valsafen.data.table;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-column analysis of a table.
 */
public final class ColumnInfo {

    private final String name;
    private final int index;
    private final boolean numeric;
    private final boolean integer;
    private final boolean continuous;
    private final int distinctCount;
    private final List<String> states;
    private final int missingCount;
    private final int totalCount;
    private final double min;
    private final double max;

    ColumnInfo(String name, int index, boolean numeric, boolean integer,
            boolean continuous, int distinctCount, List<String> states,
            int missingCount, int totalCount, double min, double max) {
        this.name = name;
        this.index = index;
        this.numeric = numeric;
        this.integer = integer;
        this.continuous = continuous;
        this.distinctCount = distinctCount;
        // A null state list stays null rather than becoming empty, since null marks too many
        // values to list.
        this.states = states == null ? null : Collections.unmodifiableList(states);
        this.missingCount = missingCount;
        this.totalCount = totalCount;
        this.min = min;
        this.max = max;
    }

    /** Header label. */
    public String getName() {
        return name;
    }

    /** Zero-based column index. */
    public int getIndex() {
        return index;
    }

    /** True if every non-missing cell parses as a finite number. */
    public boolean isNumeric() {
        return numeric;
    }

    /** True if numeric and every non-missing cell is a whole number. */
    public boolean isInteger() {
        return integer;
    }

    /** True if the column is treated as continuous. */
    public boolean isContinuous() {
        return continuous;
    }

    /** Number of distinct non-missing values. */
    public int getDistinctCount() {
        return distinctCount;
    }

    /** Sorted distinct values, or null when too many to list as states. */
    public List<String> getStates() {
        return states;
    }

    /** Number of cells treated as missing. */
    public int getMissingCount() {
        return missingCount;
    }

    /** Total cell count including missing ones. */
    public int getTotalCount() {
        return totalCount;
    }

    /** Minimum numeric value, or NaN when not numeric. */
    public double getMin() {
        return min;
    }

    /** Maximum numeric value, or NaN when not numeric. */
    public double getMax() {
        return max;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject()
            .put("name", name)
            .put("index", index)
            .put("numeric", numeric)
            .put("integer", integer)
            .put("continuous", continuous)
            .put("distinctCount", distinctCount);
        // The states key is omitted rather than written as null when there are too many to list.
        if (states != null) {
            json.put("states", new JSONArray(states));
        }
        json.put("missingCount", missingCount)
            .put("totalCount", totalCount);
        // Min and max are written only for numeric columns, since they are NaN otherwise and JSON
        // has no NaN.
        if (numeric) {
            json.put("min", min).put("max", max);
        }
        return json;
    }
}
