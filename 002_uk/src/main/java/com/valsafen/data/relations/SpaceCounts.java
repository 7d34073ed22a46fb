/*
 * Holds fixed counts of affine and multiplicative relations found in one space, set once at
 * construction.
 */
package com.valsafen.data.relations;

/**
 * Relations found in one space, by form.
 */
public final class SpaceCounts {

    private final int affine;
    private final int multiplicative;

    public SpaceCounts(int affine, int multiplicative) {
        this.affine = affine;
        this.multiplicative = multiplicative;
    }

    public int getAffine() {
        return affine;
    }

    public int getMultiplicative() {
        return multiplicative;
    }

    /**
     * Plain int addition, so a total past Integer.MAX_VALUE wraps negative.
     */
    public int getTotal() {
        return affine + multiplicative;
    }
}
