/*
 * Learns a DAG over numeric data by greedy forward addition: starting with no parents, it
 * repeatedly adds the single allowed parent-child edge whose local score gain is largest and
 * positive. It then derives a causal order from the result and hands order, score and knowledge to
 * CausalOrderPruning for the final graph. The builder-style setters configure a run before
 * search(); the order and accepted-edge count it records are read back through the getters, which
 * return empty or zero before search runs.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CamSearch {

  private final MixedDataset data;
  private final Knowledge knowledge;
  private Score score;
  /**
   * Penalty discount and truncation order only reach the default score built in search(); a score
   * given through withScore bypasses both.
   */
  private double penaltyDiscount = 1.0;
  private int truncationOrder = 3;
  private int maxParents = Integer.MAX_VALUE;

  /**
   * Set by search(); empty until then.
   */
  private List<Integer> causalOrder = new ArrayList<>();
  /**
   * Counts edges added by the greedy phase, before pruning removes any.
   */
  private int edgesAccepted;

  public CamSearch(MixedDataset data) {
    this(data, Knowledge.none(data.getVariableCount()));
  }

  public CamSearch(MixedDataset data, Knowledge knowledge) {
    data.requireAllNumeric("CAM");
    this.data = data;
    this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
  }

  public CamSearch withScore(Score score) {
    this.score = score;
    return this;
  }

  public CamSearch withPenaltyDiscount(double penaltyDiscount) {
    this.penaltyDiscount = penaltyDiscount;
    return this;
  }

  public CamSearch withTruncationOrder(int truncationOrder) {
    // Values below 1 are raised to 1.
    this.truncationOrder = Math.max(1, truncationOrder);
    return this;
  }

  public CamSearch withMaxParents(int maxParents) {
    this.maxParents = maxParents;
    return this;
  }

  public List<String> getCausalOrder() {
    List<String> names = new ArrayList<>(causalOrder.size());
    for (int index : causalOrder) {
      names.add(data.getVariableName(index));
    }
    return names;
  }

  public int getEdgesAcceptedByOrderSearch() {
    return edgesAccepted;
  }

  public Set<String> getRequiredArcsLostToOrder() {
    return CausalOrderPruning.requiredArcsLostToOrder(data, knowledge, causalOrder);
  }

  public CausalGraph search() {
    // The default score is cached because every greedy round re-scores the same child and parent
    // sets for candidates that did not change.
    Score s = score != null ? score
        : new CachedScore(new AdditiveNoiseScore(data, penaltyDiscount, truncationOrder));
    int n = data.getVariableCount();

    List<List<Integer>> parents = new ArrayList<>(n);
    double[] currentScore = new double[n];
    for (int child = 0; child < n; child++) {
      parents.add(new ArrayList<>());
      currentScore[child] = s.localScore(child, Score.EMPTY);
    }
    edgesAccepted = 0;

    while (true) {
      int bestParent = -1;
      int bestChild = -1;
      // With bestGain starting at zero, only strictly positive gains are accepted, and on ties the
      // first pair found, ordered by child then parent index, wins.
      double bestGain = 0d;
      double bestScore = 0d;
      for (int child = 0; child < n; child++) {
        // A child already at maxParents is skipped, so a maxParents of 0 or less leaves every node
        // parentless.
        if (parents.get(child).size() >= maxParents) continue;
        for (int parent = 0; parent < n; parent++) {
          if (parent == child || parents.get(child).contains(parent)) continue;
          if (knowledge.isForbidden(parent, child)) continue;
          if (reaches(parents, parent, child)) continue; // would close a cycle
          List<Integer> trial = new ArrayList<>(parents.get(child));
          trial.add(parent);
          double value = s.localScore(child, toArray(trial));
          double gain = value - currentScore[child];
          if (gain > bestGain) {
            bestGain = gain;
            bestParent = parent;
            bestChild = child;
            bestScore = value;
          }
        }
      }
      // Stops when no edge improves the score; this is reached because each round adds an edge to
      // an acyclic graph of bounded size.
      if (bestParent < 0) break;
      parents.get(bestChild).add(bestParent);
      currentScore[bestChild] = bestScore;
      edgesAccepted++;
    }

    // The greedy graph is acyclic by construction, so every node gets a place in the order.
    causalOrder = topologicalOrder(parents);
    return CausalOrderPruning.prune(data, knowledge, s, causalOrder, maxParents);
  }

  /**
   * Walks parent links upward from `from`; reaching `to` means to is already an ancestor of from,
   * so a new edge from→to would close a cycle.
   */
  private static boolean reaches(List<List<Integer>> parents, int from, int to) {
    boolean[] seen = new boolean[parents.size()];
    List<Integer> stack = new ArrayList<>();
    stack.add(from);
    while (!stack.isEmpty()) {
      int node = stack.remove(stack.size() - 1);
      if (node == to) return true;
      if (seen[node]) continue;
      seen[node] = true;
      stack.addAll(parents.get(node));
    }
    return false;
  }

  /**
   * Each step places the lowest-index unplaced node whose parents are all placed, so parents come
   * before children; with a cycle, some nodes would be left out.
   */
  private static List<Integer> topologicalOrder(List<List<Integer>> parents) {
    int n = parents.size();
    boolean[] placed = new boolean[n];
    List<Integer> order = new ArrayList<>(n);
    for (int step = 0; step < n; step++) {
      for (int candidate = 0; candidate < n; candidate++) {
        if (placed[candidate]) continue;
        boolean ready = true;
        for (int parent : parents.get(candidate)) {
          if (!placed[parent]) {
            ready = false;
            break;
          }
        }
        if (ready) {
          placed[candidate] = true;
          order.add(candidate);
          break;
        }
      }
    }
    return order;
  }

  private static int[] toArray(List<Integer> list) {
    int[] out = new int[list.size()];
    for (int i = 0; i < list.size(); i++) out[i] = list.get(i);
    return out;
  }

  @Override
  public String toString() {
    return "CAM(variables=" + data.getVariableCount()
        + ", order=" + Arrays.toString(getCausalOrder().toArray()) + ")";
  }
}
