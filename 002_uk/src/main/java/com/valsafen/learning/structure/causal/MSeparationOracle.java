package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * m-separation as an {@link IndependenceTest}: every query is answered from the graph
 * and no sample is consulted.
 *
 * <p>Separated pairs are reported with a p-value of {@code 1.0}, dependent pairs with
 * {@code 0.0}.</p>
 *
 * @see MSeparation
 */
public class MSeparationOracle implements IndependenceTest {

    private final CausalGraph graph;

    /**
     * @param graph the ground-truth graph; a PAG, DAG or MAG
     */
    public MSeparationOracle(CausalGraph graph) {
        this.graph = graph;
    }

    @Override
    public IndependenceTest.Result checkIndependence(int x, int y, int[] conditioningSet) {
        // The conditioning set may contain the endpoints; drop them, since
        // MSeparation.isSeparated rejects them.
        int[] given = GesSearch.difference(conditioningSet, new int[]{x, y});
        boolean separated = MSeparation.isSeparated(graph, x, y, given);
        // The p-value is always exactly 0 or 1, so any significance level strictly between them
        // gives the same decision.
        return new IndependenceTest.Result(separated, separated ? 1.0 : 0.0);
    }

    @Override
    public int getVariableCount() {
        return graph.size();
    }

    @Override
    public List<String> getVariableNames() {
        return graph.getVariableNames();
    }

    @Override
    public double getSignificanceLevel() {
        // 0.5 lies between the only two p-values produced.
        return 0.5;
    }

    @Override
    public String toString() {
        return "MSeparationOracle(" + graph.size() + " variables)";
    }
}
