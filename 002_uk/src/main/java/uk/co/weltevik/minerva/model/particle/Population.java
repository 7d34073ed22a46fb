/*
 * Holds the result of one particle propagation over n particles: per-node sample buffers, summary
 * marginals, evidence estimates and run flags, all filled in after construction. The node maps are
 * LinkedHashMaps, so iterating them follows insertion order. RangePilot reads states and
 * rankedMarginal from it to build normalised state probabilities for ranked nodes.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/** Result of a particle propagation run. */
final class Population {
    final int n;
    final List<ExtendedNode> order;
    // per-node particle buffers
    final Map<ExtendedNode, double[]> values = new LinkedHashMap<>();
    /**
     * Particle state codes per node. RangePilot falls back to counting these when a node's
     * rankedMarginal is missing or its length differs from the state count, and it skips codes
     * outside 0..k-1.
     */
    final Map<ExtendedNode, int[]> states = new LinkedHashMap<>();
    final Map<ExtendedNode, double[]> exactMarginal = new LinkedHashMap<>();
    final Map<ExtendedNode, double[]> rankedMarginal = new LinkedHashMap<>();
    /**
     * Backed by an IdentityHashMap, so membership compares node references, unlike the HashSet
     * fields below, which rely on the node's equals and hashCode.
     */
    final java.util.Set<ExtendedNode> rankedExact =
            java.util.Collections.newSetFromMap(
            new java.util.IdentityHashMap<>());
    final Map<ExtendedNode, Mixture> mixtureMarginal =
            new LinkedHashMap<>();
    final Map<ExtendedNode, CountMarginal> countMarginal = new LinkedHashMap<>();
    GaussianIslandSummary gaussianIsland;
    final List<Object[]> discreteJoints = new ArrayList<>();
    /**
     * These start as NaN, so a NaN here means the run never set the value.
     */
    double ess = Double.NaN;
    double logZ = Double.NaN;
    double logZSe = Double.NaN;
    boolean backboneExact;
    int evidenceGroups = 1;
    int refilled;
    boolean rangeEdgeHit;
    boolean apcHintsUsed;
    int ladderSteps;
    boolean exactConfiguration;
    final Map<ExtendedNode, Double> observationLogEvidence =
            new java.util.LinkedHashMap<>();
    final java.util.Set<ExtendedNode> backboneExactNodes =
            new java.util.HashSet<>();
    final java.util.Set<ExtendedNode> backboneRbNodes =
            new java.util.HashSet<>();
    final Map<ExtendedNode, long[]> invalidParamDraws =
            new LinkedHashMap<>();
    final Map<ExtendedNode, String> invalidParamReason =
            new LinkedHashMap<>();
    final Map<ExtendedNode, double[]> abcTolerance = new LinkedHashMap<>();
    final Map<ExtendedNode, double[][]> tableMarginal =
            new LinkedHashMap<>();
    final Map<ExtendedNode, double[]> reportMoments =
            new LinkedHashMap<>();
    final Map<ExtendedNode, uk.co.weltevik.minerva.model.particle.GateAlgebra.GLaw>
            gateLaws = new LinkedHashMap<>();
    final Map<ExtendedNode, ExactTransforms.LawSummary> lawMarginal =
            new LinkedHashMap<>();
    final Map<ExtendedNode, double[]> coordinateMoves =
            new LinkedHashMap<>();
    int[] sourceIndex;

    Population(int n, List<ExtendedNode> order) {
        this.n = n;
        this.order = order;
    }

    /**
     * A node counts as discrete only if it has an entry in states; having values alone does not
     * make it discrete.
     */
    boolean isDiscrete(ExtendedNode node) {
        return states.containsKey(node);
    }
}
