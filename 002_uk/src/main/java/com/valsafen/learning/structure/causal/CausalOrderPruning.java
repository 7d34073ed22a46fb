package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Learns edges given a fixed causal order.
 *
 * <p>With the order known, every edge points from earlier to later, so parents are chosen
 * independently per node, greedily from the nodes that come before it.
 *
 * <p>Required arcs from earlier nodes are always kept and forbidden arcs are never added.
 * Required arcs that point backwards in the order cannot be produced; they are reported by
 * {@link #requiredArcsLostToOrder} instead.
 */
final class CausalOrderPruning {

    private CausalOrderPruning() {
    }

    /**
     * Each node's parents are chosen only from nodes earlier in the order, so the result is
     * acyclic whatever the scores are.
     */
    static CausalGraph prune(MixedDataset data, Knowledge knowledge, Score score,
                             List<Integer> causalOrder, int maxParents) {
        CausalGraph graph = new CausalGraph(data.getVariableNames());
        for (int position = 0; position < causalOrder.size(); position++) {
            int child = causalOrder.get(position);
            // Nodes missing from the order are never given parents and are never candidates.
            List<Integer> candidates = new ArrayList<>(causalOrder.subList(0, position));
            List<Integer> chosen = new ArrayList<>();

            // A required parent is kept even when it scores worse than leaving it out.
            for (int candidate : new ArrayList<>(candidates)) {
                if (knowledge.isRequired(candidate, child)) {
                    chosen.add(candidate);
                    candidates.remove(Integer.valueOf(candidate));
                }
            }
            // Forbidden arcs are removed after required ones, so an arc that is both required and
            // forbidden is kept.
            candidates.removeIf(candidate -> knowledge.isForbidden(candidate, child));

            double current = score.localScore(child, toArray(chosen));
            while (!candidates.isEmpty() && chosen.size() < maxParents) {
                int bestCandidate = -1;
                double bestScore = current;
                for (int candidate : candidates) {
                    List<Integer> trial = new ArrayList<>(chosen);
                    trial.add(candidate);
                    double value = score.localScore(child, toArray(trial));
                    // Strictly greater: a candidate that only ties the current score is not added,
                    // and the first candidate wins a tie among candidates.
                    if (value > bestScore) {
                        bestScore = value;
                        bestCandidate = candidate;
                    }
                }
                if (bestCandidate < 0) {
                    break;
                }
                chosen.add(bestCandidate);
                candidates.remove(Integer.valueOf(bestCandidate));
                current = bestScore;
            }
            for (int parent : chosen) {
                graph.addDirected(parent, child);
            }
        }
        return graph;
    }

    /**
     * Required arcs that point backwards in the order, which ordered pruning can therefore never
     * produce.
     */
    static Set<String> requiredArcsLostToOrder(MixedDataset data, Knowledge knowledge,
                                               List<Integer> causalOrder) {
        Set<String> lost = new LinkedHashSet<>();
        // Positions default to 0 for variables missing from the order, which can make such arcs
        // look backwards or not.
        int[] position = new int[data.getVariableCount()];
        for (int i = 0; i < causalOrder.size(); i++) {
            position[causalOrder.get(i)] = i;
        }
        for (int from = 0; from < data.getVariableCount(); from++) {
            for (int to = 0; to < data.getVariableCount(); to++) {
                if (from == to || !knowledge.isRequired(from, to)) {
                    continue;
                }
                if (position[from] > position[to]) {
                    lost.add(data.getVariableName(from) + " -> " + data.getVariableName(to));
                }
            }
        }
        return lost;
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
