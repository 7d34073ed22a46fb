package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * Adds a per-edge structure prior to any decomposable {@link Score}, favouring a
 * stipulated expected density: each candidate edge contributes {@code ln p}
 * when present and {@code ln (1 - p)} when absent, where
 * {@code p = expectedParents / (variableCount - 1)}. Decomposable, so it slots into
 * the same local-search machinery as the likelihood without changing it.
 *
 * <p>The parameter is the expected number of parents per variable, not the edge
 * probability itself.
 */
public class StructurePriorScore implements Score {

    private final Score delegate;
    private final double expectedParents;
    private final double logIn;
    private final double logOut;
    private final int candidates;

    public StructurePriorScore(Score delegate, double expectedParents) {
        int others = delegate.getVariableCount() - 1;
        // The negated comparisons also reject NaN; the range (0, others) keeps p strictly between
        // 0 and 1, so both logarithms are finite.
        if (!(expectedParents > 0) || !(expectedParents < others)) {
            throw new IllegalArgumentException("The expected number of parents must be above 0 and below the number of other variables (" + others + "), got " + expectedParents);
        }
        this.delegate = delegate;
        this.expectedParents = expectedParents;
        this.candidates = others;
        double a = expectedParents / others;
        this.logIn = Math.log(a);
        this.logOut = Math.log(1 - a);
    }

    double logPrior(int parentCount) {
        // With 4 other variables and expectedParents 1, p = 0.25, and 2 parents give 2 ln 0.25 + 2
        // ln 0.75.
        return parentCount * logIn + (candidates - parentCount) * logOut;
    }

    @Override
    public double localScore(int child, int[] parents) {
        double base = delegate.localScore(child, parents);
        // Infinite or NaN base scores pass through unchanged, so an infeasible parent set stays
        // infeasible.
        if (Double.isInfinite(base) || Double.isNaN(base)) {
            return base;
        }
        return base + logPrior(parents.length);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return delegate.freeParameters(child, parents);
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        // Work estimates come from the delegate, since the prior adds only constant-time work.
        return delegate.localScoreWork(child, parents);
    }

    @Override
    public double[] localScoreWork(int[] children, int[][] parentSets) {
        return delegate.localScoreWork(children, parentSets);
    }

    @Override
    public double[] localScoreRates() {
        return delegate.localScoreRates();
    }

    @Override
    public double supersetBound(int child, int[] parents) {
        double bound = delegate.supersetBound(child, parents);
        if (Double.isInfinite(bound)) {
            return bound;
        }
        // The prior varies with the edge count between the current parents and
        // the most permissive reachable set, so bound it over that range.
        return bound + Math.max(logPrior(parents.length), logPrior(candidates));
    }

    @Override
    public boolean isScoreEquivalent() {
        return delegate.isScoreEquivalent();
    }

    @Override
    public int getVariableCount() {
        return delegate.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return delegate.getVariableNames();
    }

    @Override
    public int getSampleSize() {
        return delegate.getSampleSize();
    }

    @Override
    public double getPenaltyDiscount() {
        return delegate.getPenaltyDiscount();
    }

    public double getExpectedParents() {
        return expectedParents;
    }
}
