/*
 * Runs the ordering search over a dataset that must be all numeric, then orients the links its
 * result leaves undirected by a pairwise likelihood-ratio rule within the equivalence class. The
 * getters report that second step only when the search result is not already a DAG; otherwise they
 * keep their earlier values.
 */
package com.valsafen.learning.structure.causal;

/**
 * The all-continuous result, with those of its links the data actually decides.
 */
public class BossLingamSearch {

    private final MixedDataset data;
    private final Score score;
    private final Knowledge knowledge;

    /**
     * Passed to BossSearch, which treats any value below 1 as unbounded.
     */
    private int maxInDegree = Integer.MAX_VALUE;

    private double weakestRatio = Double.POSITIVE_INFINITY;
    private int oriented;

    public BossLingamSearch(MixedDataset data, Score score, Knowledge knowledge) {
        data.requireAllNumeric("BOSS-LiNGAM");
        this.data = data;
        this.score = score;
        // A null knowledge becomes one sized to the data, since BossSearch rejects knowledge whose
        // variable count differs from the score's.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    public BossLingamSearch withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree;
        return this;
    }

    /** Runs BOSS, then orients the links its result leaves undirected by a pairwise likelihood-ratio rule. */
    public CausalGraph search() {
        CausalGraph cpdag = new BossSearch(score, knowledge).withMaxInDegree(maxInDegree).search();
        if (cpdag.isDag()) {
            return cpdag;
        }
        java.util.List<double[]> open = PairwiseOrientation.openLinks(cpdag, data, PairwiseOrientation.Rule.LIKELIHOOD_RATIO);
        PairwiseOrientation.ClassOrientation result =
                PairwiseOrientation.orientWithinClass(cpdag, open, knowledge, Double.NEGATIVE_INFINITY);
        oriented = result.applied;
        weakestRatio = result.weakestApplied;
        return result.graph;
    }

    public double getWeakestRatio() {
        return weakestRatio;
    }

    public int getOrientedCount() {
        return oriented;
    }
}
