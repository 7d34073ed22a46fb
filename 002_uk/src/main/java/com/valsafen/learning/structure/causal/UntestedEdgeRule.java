/*
 * Lists ten rules for untested edges, with EXACT as DEFAULT and a fixed EXACT_MAX_SIZE of 2.
 */
package com.valsafen.learning.structure.causal;

public enum UntestedEdgeRule {
    KEEP,
    DROP,
    SUPPORTED,
    SUPPORTED_SECOND,
    MAJORITY,
    STRONG,
    CORROBORATED,
    EXACT,
    SCORE,
    ROWS;

    public static final UntestedEdgeRule DEFAULT = EXACT;

    public static final int EXACT_MAX_SIZE = 2;
}
