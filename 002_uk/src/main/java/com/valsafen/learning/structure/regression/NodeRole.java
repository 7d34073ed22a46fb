package com.valsafen.learning.structure.regression;

import com.valsafen.api.model.Node;

/**
 * How a regression treats a node: a number it fits a line to, or a category it fits class
 * probabilities to.
 */
public enum NodeRole {
    CONTINUOUS,
    CATEGORICAL;

    /** Interval nodes are continuous; every other node is categorical. */
    public static NodeRole of(Node node) {
        // Both interval types count as continuous, so an integer-valued node gets a fitted line,
        // not class probabilities.
        return node.getType() == Node.Type.ContinuousInterval || node.getType() == Node.Type.IntegerInterval
                ? CONTINUOUS : CATEGORICAL;
    }
}
