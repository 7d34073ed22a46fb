package com.valsafen.learning.structure.causal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The contract every causal-discovery dataset satisfies, discrete or mixed.
 * <p>
 * Each variable is either discrete or not (see {@link #isDiscrete}), and reports a state count
 * through {@link #getStateCount}. Variables removed as constants can be reported through
 * {@link #getConstantVariables}.
 */
public interface Dataset {

    /** @return the number of variables */
    int getVariableCount();

    /** @return the number of rows */
    int getRowCount();

    /** @return the variable names, indexed as in {@link #indexOf} */
    List<String> getVariableNames();

    /** @param index a variable index */
    String getVariableName(int index);

    /** @param name a variable name */
    int indexOf(String name);

    /**
     * The variables removed as constants, as name to their single value. An empty map means none
     * were.
     *
     * @return the removed constants
     */
    default Map<String, String> getConstantVariables() {
        return Collections.emptyMap();
    }

    /** @param index a variable index */
    boolean isDiscrete(int index);

    /** @param index a variable index */
    int getStateCount(int index);
}
