package com.valsafen.learning.structure.regressiondiscovery;

import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presents the regression scorer to the causal search engines through the {@link Score} interface they read.
 *
 * <p>Variable {@code i} is the {@code i}-th node of the list the adapter was given. The adapter does nothing but
 * translate a parent set into nodes and ask the scorer.
 */
public class RegressionScoreAdapter implements Score {

    private final RegressionBicScorer scorer;
    private final List<Node> nodes;
    private final List<String> names;
    private final int sampleSize;
    private final double penaltyDiscount;

    public RegressionScoreAdapter(RegressionBicScorer scorer, List<Node> nodes, int sampleSize,
                                  double penaltyDiscount) {
        this.scorer = scorer;
        // The node list is copied so that later changes to the caller's list cannot shift variable
        // indices.
        this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        var ids = new ArrayList<String>(this.nodes.size());
        for (var node : this.nodes) {
            ids.add(node.getId());
        }
        this.names = Collections.unmodifiableList(ids);
        this.sampleSize = sampleSize;
        this.penaltyDiscount = penaltyDiscount;
    }

    /**
     * Observation count taken from the first node whose parentless fit succeeds.
     *
     * @param scorer the scorer the search will run against
     * @param nodes  the scoped nodes
     * @return a usable sample size, or {@code 0} if no model can be fitted at all
     */
    public static int sampleSizeFrom(RegressionBicScorer scorer, List<Node> nodes) {
        for (var node : nodes) {
            // Only the first node that fits counts. A null result means that node could not be
            // fitted, and the next node is tried.
            var local = scorer.score(node, Collections.emptyList());
            if (local != null) {
                return local.getN();
            }
        }
        // Zero here makes getBic take log(0) if it is passed on as the sample size.
        return 0;
    }

    private List<Node> parentNodes(int[] parents) {
        var list = new ArrayList<Node>(parents.length);
        for (int parent : parents) {
            list.add(nodes.get(parent));
        }
        return list;
    }

    @Override
    public double localScore(int child, int[] parents) {
        // The parent indices refer to positions in the copied node list. An index outside it
        // throws.
        LocalScore local = scorer.score(nodes.get(child), parentNodes(parents));
        // No usable model: score the parent set as the worst possible so no search prefers it.
        return local == null ? Double.NEGATIVE_INFINITY : local.getBic(penaltyDiscount);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        LocalScore local = scorer.score(nodes.get(child), parentNodes(parents));
        // -1 marks an unfittable parent set and must not be treated as a real count.
        return local == null ? -1L : local.getFreeParameterCount();
    }

    @Override
    public int getVariableCount() {
        return nodes.size();
    }

    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public List<String> getVariableNames() {
        return names;
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    /**
     * The regression BIC is not treated as score-equivalent.
     */
    @Override
    public boolean isScoreEquivalent() {
        // False makes the searches score both directions of an edge rather than treat them as
        // equal.
        return false;
    }
}
