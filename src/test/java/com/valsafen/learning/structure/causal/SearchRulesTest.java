/*
 * Checks the pieces discovery is built on against the seeded collider rows: G-square independence
 * tests, the PC, GES and EXACT searches, the downgrade with forbidden directions, and FCI rule R10
 * on a hand-built graph.
 */
package com.valsafen.learning.structure.causal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.VStructureData;

import org.junit.jupiter.api.Test;

/** The rules discovery rests on, on rows drawn from A -> B <- C. */
class SearchRulesTest {

    /**
     * Built once for the class from 3000 rows with seed 7, the same data the workflow test learns
     * from.
     */
    static final DiscreteDataset DATA = DiscreteDataset.fromRows(VStructureData.NAMES, VStructureData.rows(3000, 7));
    static final int A = 0, B = 1, C = 2;

    @Test
    void gSquareSeparatesTheParentsOnlyWhenTheColliderIsNotGiven() {
        // 0.01 is the significance level for the independence decisions.
        GSquareTest test = new GSquareTest(DATA, 0.01);
        assertTrue(test.checkIndependence(A, C, new int[0]).isIndependent(), "A and C are drawn apart");
        assertFalse(test.checkIndependence(A, B, new int[0]).isIndependent(), "B depends on A");
        assertFalse(test.checkIndependence(C, B, new int[]{A}).isIndependent(), "and on C given A");
        // Conditioning on the collider B makes A and C dependent, which is the pattern the
        // searches rely on to orient both edges into B.
        assertFalse(test.checkIndependence(A, C, new int[]{B}).isIndependent(), "given B, A and C explain each other away");
        // The extra true argument switches the statistic, and the marginal independence of A and C
        // must still hold.
        assertTrue(new GSquareTest(DATA, 0.01, true).checkIndependence(A, C, new int[0]).isIndependent(), "Pearson agrees");
    }

    @Test
    void searchesRecoverTheVStructure() {
        for (StructureDiscovery.Algorithm algorithm : new StructureDiscovery.Algorithm[]{
                StructureDiscovery.Algorithm.PC, StructureDiscovery.Algorithm.GES, StructureDiscovery.Algorithm.EXACT}) {
            // Every algorithm must direct both edges into B and leave A and C non-adjacent.
            CausalGraph g = new StructureDiscovery(DATA).withAlgorithm(algorithm).learn().getGraph();
            assertTrue(g.isDirected(A, B) && g.isDirected(C, B), algorithm + ": " + g);
            assertFalse(g.isAdjacent(A, C), algorithm + ": " + g);
        }
    }

    @Test
    void aForbiddenDirectionIsReversedWhenDowngrading() {
        CausalGraph pag = new CausalGraph(java.util.List.of("A", "B"));
        pag.addDirected(A, B);
        // Knowledge over two variables forbids A -> B, so the downgrade must turn the learned A ->
        // B into B -> A.
        CausalGraph network = LatentDowngrade.downgrade(pag, Knowledge.builder(2).forbid(A, B).build()).getNetwork();
        assertTrue(network.isDirected(B, A), network.toString());
    }

    @Test
    void ruleR10OrientsThroughDirectEdgesToTheParents() {
        // a o-> c, w -> c <- x, a o-> w and a o-> x, with w and x apart: R10 gives a -> c.
        int a = 0, c = 1, w = 2, x = 3;
        CausalGraph g = new CausalGraph(java.util.List.of("a", "c", "w", "x"));
        // The three edges from a use the same endpoint pair, which the comment above writes as
        // o->.
        g.setEdge(a, c, (byte) 3, (byte) 2);
        g.setEdge(a, w, (byte) 3, (byte) 2);
        g.setEdge(a, x, (byte) 3, (byte) 2);
        g.addDirected(w, c);
        g.addDirected(x, c);
        // The orientation object is built with an empty map and no knowledge over 4 variables, and
        // only ruleR10 runs, so any change to a-c comes from that rule alone.
        new FciOrientation(g, new java.util.HashMap<>(), Knowledge.none(4), 4).ruleR10(g);
        assertTrue(g.isDirected(a, c), g.toString());
    }
}
