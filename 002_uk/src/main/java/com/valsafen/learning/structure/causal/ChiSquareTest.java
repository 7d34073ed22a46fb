package com.valsafen.learning.structure.causal;

/**
 * Pearson's chi-square test for discrete variables, built on {@link GSquareTest}.
 *
 * @see GSquareTest
 */
public class ChiSquareTest extends GSquareTest {

    /**
     * Tests at significance level 0.05.
     */
    public ChiSquareTest(DiscreteDataset data) {
        this(data, 0.05);
    }

    public ChiSquareTest(DiscreteDataset data, double significanceLevel) {
        // The true flag selects the Pearson statistic in the parent test.
        super(data, significanceLevel, true);
    }
}
