/*
 * Removes edges one at a time until the clique-cost guard accepts the graph. Each pass takes the
 * unprotected edge with the highest value under a supplied per-edge function, searching first
 * inside the guard's worst clique and then across the whole graph. The two factories build that
 * function from marginal p-values or from the score lost by dropping an edge, so a higher value
 * means the edge is more removable.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

final class BudgetTrimmer {

  private BudgetTrimmer() {
  }

  static void trim(CausalGraph graph, CliqueCostGuard guard, Knowledge knowledge,
                   Weakness weakness) {
    if (guard == null || guard.isDisabled()) {
      return;
    }
    // Every pass removes one existing edge, so edge count plus one passes is always enough; the
    // counter only ends the loop if the guard never reports being within budget.
    int guardAgainstStalling = graph.getEdgeCount() + 1;

    while (guardAgainstStalling-- > 0 && graph.getEdgeCount() > 0
        && !guard.isWithinBudget(graph)) {
      int[] clique = guard.worstClique(graph);
      int[] chosen = weakestWithin(graph, knowledge, weakness, clique);
      // When every edge in the clique is protected, fall back to the whole graph.
      if (chosen == null) {
        chosen = weakestWithin(graph, knowledge, weakness, null);
      }
      if (chosen == null) {
        return;
      }
      graph.removeEdge(chosen[0], chosen[1]);
    }
  }

  /**
   * A null set means all edges. The strict comparison keeps the first edge in edgeList order on
   * ties and never picks a NaN or negative-infinity value, so null means no eligible edge.
   */
  private static int[] weakestWithin(CausalGraph graph, Knowledge knowledge, Weakness weakness,
                                     int[] within) {
    boolean[] inClique = null;
    if (within != null) {
      inClique = new boolean[graph.size()];
      for (int node : within) inClique[node] = true;
    }
    double worst = Double.NEGATIVE_INFINITY;
    int[] chosen = null;
    for (int[] edge : graph.edgeList()) {
      if (inClique != null && !(inClique[edge[0]] && inClique[edge[1]])) {
        continue;
      }
      if (knowledge != null && (knowledge.isProtected(edge[0], edge[1])
          || knowledge.isProtected(edge[1], edge[0]))) {
        continue;
      }
      double value = weakness.of(edge[0], edge[1]);
      if (value > worst) {
        worst = value;
        chosen = new int[]{edge[0], edge[1]};
      }
    }
    return chosen;
  }

  interface Weakness {
    double of(int a, int b);
  }

  static Weakness byMarginalPValue(IndependenceTest test) {
    return (a, b) -> {
      IndependenceTest.Result result = test.checkIndependence(a, b);
      // An invalid test counts as 1.0, the top of the p-value range, so those edges are removed
      // early.
      return result.isValid() ? result.getPValue() : 1.0;
    };
  }

  static Weakness byScoreLoss(Score score, CausalGraph graph) {
    return (a, b) -> {
      // An edge a→b makes b the child; any other edge, including b→a or an undirected one, treats
      // a as the child.
      int child = graph.isDirected(a, b) ? b : a;
      int parent = (child == b) ? a : b;
      int[] parents = graph.getParents(child);
      List<Integer> without = new ArrayList<>(parents.length);
      for (int existing : parents) {
        if (existing != parent) without.add(existing);
      }
      int[] reduced = new int[without.size()];
      for (int t = 0; t < reduced.length; t++) reduced[t] = without.get(t);
      // Equals the score without the parent minus the score with it: with -100 and -103 the value
      // is -3, so edges whose removal costs less score rank higher. When the looked-up parent is
      // not actually a parent of the child, reduced equals parents and the value is 0.
      return -(score.localScore(child, parents) - score.localScore(child, reduced));
    };
  }
}
