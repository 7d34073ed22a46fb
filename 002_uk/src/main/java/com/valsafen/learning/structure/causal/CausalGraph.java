/*
 * Holds a graph over named variables as a square matrix of endpoint marks. Each edge stores one
 * mark per end, and setEdge sets or clears both ends together while keeping the edge count.
 * Queries read edge kinds from the mark pairs, derive parents, children, neighbours and Markov
 * blankets, check for directed cycles, and produce a topological order, an edge list and text
 * renderings.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CausalGraph {

  /**
   * Endpoint marks; NONE at both ends means there is no edge.
   */
  public static final byte NONE = 0;
  public static final byte TAIL = 1;
  public static final byte ARROW = 2;
  public static final byte CIRCLE = 3;

  private final List<String> names;

  private final Map<String, Integer> indexByName;

  /**
   * marks[i][j] holds the mark at j's end of the i–j edge: for i→j, marks[i][j] is ARROW and
   * marks[j][i] is TAIL.
   */
  private final byte[][] marks;

  private int edgeCount = 0;

  public CausalGraph(List<String> variableNames) {
    this.names = Collections.unmodifiableList(new ArrayList<>(variableNames));
    this.indexByName = new LinkedHashMap<>();
    for (int i = 0; i < this.names.size(); i++) {
      // Duplicate names throw, so each name maps to exactly one index.
      if (this.indexByName.put(this.names.get(i), i) != null) {
        throw new IllegalArgumentException("Duplicate variable name: " + this.names.get(i));
      }
    }
    this.marks = new byte[this.names.size()][this.names.size()];
  }

  public CausalGraph(CausalGraph other) {
    // The names and the index map are shared with the source, and neither is changed after
    // construction; only the mark rows are copied, so edge changes on one graph do not reach the
    // other.
    this.names = other.names;
    this.indexByName = other.indexByName;
    this.marks = new byte[other.marks.length][];
    for (int i = 0; i < other.marks.length; i++) {
      this.marks[i] = java.util.Arrays.copyOf(other.marks[i], other.marks[i].length);
    }
    this.edgeCount = other.edgeCount;
  }

  public int size() {
    return names.size();
  }

  public List<String> getVariableNames() {
    return names;
  }

  public String getName(int index) {
    return names.get(index);
  }

  public int indexOf(String name) {
    Integer i = indexByName.get(name);
    return i == null ? -1 : i;
  }

  public int getEdgeCount() {
    return edgeCount;
  }

  public boolean isAdjacent(int i, int j) {
    return i != j && marks[i][j] != NONE;
  }

  public byte markAt(int i, int j) {
    return i == j ? NONE : marks[i][j];
  }

  public boolean isDirected(int from, int to) {
    // True only for a tail at from and an arrowhead at to; circle-ended edges count as neither
    // directed nor undirected.
    return from != to && marks[from][to] == ARROW && marks[to][from] == TAIL;
  }

  public boolean isUndirected(int i, int j) {
    return i != j && marks[i][j] == TAIL && marks[j][i] == TAIL;
  }

  public boolean isBidirected(int i, int j) {
    return i != j && marks[i][j] == ARROW && marks[j][i] == ARROW;
  }

  public void setEdge(int i, int j, byte markAtI, byte markAtJ) {
    if (i == j) {
      throw new IllegalArgumentException("Self-loop at " + names.get(i));
    }
    boolean was = marks[i][j] != NONE;
    // An edge exists only with both marks set; NONE at either end clears both ends.
    boolean now = markAtI != NONE && markAtJ != NONE;
    marks[j][i] = now ? markAtI : NONE;
    marks[i][j] = now ? markAtJ : NONE;
    // The count changes only when presence changes, so re-marking an existing edge leaves it
    // alone.
    if (was != now) {
      edgeCount += now ? 1 : -1;
    }
  }

  public void addDirected(int from, int to) {
    setEdge(from, to, TAIL, ARROW);
  }

  public void addUndirected(int i, int j) {
    setEdge(i, j, TAIL, TAIL);
  }

  public void removeEdge(int i, int j) {
    setEdge(i, j, NONE, NONE);
  }

  public void clearEdges() {
    for (byte[] row : marks) {
      Arrays.fill(row, NONE);
    }
    edgeCount = 0;
  }

  /**
   * Only fully directed edges count, so undirected, bidirected and circle edges add no parents.
   */
  public int[] getParents(int node) {
    int[] buffer = new int[names.size()];
    int n = 0;
    for (int i = 0; i < names.size(); i++) {
      if (isDirected(i, node)) buffer[n++] = i;
    }
    return java.util.Arrays.copyOf(buffer, n);
  }

  public int[] getChildren(int node) {
    int[] buffer = new int[names.size()];
    int n = 0;
    for (int i = 0; i < names.size(); i++) {
      if (isDirected(node, i)) buffer[n++] = i;
    }
    return java.util.Arrays.copyOf(buffer, n);
  }

  public int[] getNeighbours(int node) {
    int[] buffer = new int[names.size()];
    int n = 0;
    for (int i = 0; i < names.size(); i++) {
      if (isUndirected(node, i)) buffer[n++] = i;
    }
    return java.util.Arrays.copyOf(buffer, n);
  }

  public int[] getAdjacent(int node) {
    int[] buffer = new int[names.size()];
    int n = 0;
    for (int i = 0; i < names.size(); i++) {
      if (isAdjacent(node, i)) buffer[n++] = i;
    }
    return java.util.Arrays.copyOf(buffer, n);
  }

  /**
   * Gathers parents, children and the children's other parents; clearing node afterwards drops the
   * node itself, which appears as a parent of its own children.
   */
  public int[] getMarkovBlanket(int node) {
    boolean[] in = new boolean[names.size()];
    for (int parent : getParents(node)) in[parent] = true;
    for (int child : getChildren(node)) {
      in[child] = true;
      for (int coParent : getParents(child)) in[coParent] = true;
    }
    in[node] = false;
    int n = 0;
    for (boolean b : in) if (b) n++;
    int[] blanket = new int[n];
    for (int i = 0, t = 0; i < in.length; i++) if (in[i]) blanket[t++] = i;
    return blanket;
  }

  /**
   * Every adjacent pair must be directed one way; any undirected, bidirected or circle edge fails
   * before the cycle check.
   */
  public boolean isDag() {
    for (int i = 0; i < names.size(); i++) {
      for (int j = i + 1; j < names.size(); j++) {
        if (isAdjacent(i, j) && !isDirected(i, j) && !isDirected(j, i)) return false;
      }
    }
    return !hasDirectedCycle();
  }

  /**
   * Depth-first search in which reaching a grey, still-open node means a back edge and so a cycle;
   * the recursion can go as deep as the node count.
   */
  public boolean hasDirectedCycle() {
    byte[] colour = new byte[names.size()]; // 0 white, 1 grey, 2 black
    for (int i = 0; i < names.size(); i++) {
      if (colour[i] == 0 && visitForCycle(i, colour)) return true;
    }
    return false;
  }

  private boolean visitForCycle(int node, byte[] colour) {
    colour[node] = 1;
    for (int child : getChildren(node)) {
      if (colour[child] == 1) return true;
      if (colour[child] == 0 && visitForCycle(child, colour)) return true;
    }
    colour[node] = 2;
    return false;
  }

  /**
   * Searches forward from to along directed edges; finding from means adding from→to would close a
   * cycle. A self-edge always counts as a cycle.
   */
  public boolean wouldCreateCycle(int from, int to) {
    if (from == to) return true;
    boolean[] seen = new boolean[names.size()];
    int[] stack = new int[names.size()];
    int top = 0;
    stack[top++] = to;
    seen[to] = true;
    while (top > 0) {
      int node = stack[--top];
      if (node == from) return true;
      for (int child : getChildren(node)) {
        if (!seen[child]) {
          seen[child] = true;
          stack[top++] = child;
        }
      }
    }
    return false;
  }

  /**
   * Strict: a node is never its own descendant, and only directed edges are followed.
   */
  public boolean isDescendant(int ancestor, int descendant) {
    if (ancestor == descendant) return false;
    boolean[] seen = new boolean[size()];
    int[] stack = new int[size()];
    int top = 0;
    stack[top++] = ancestor;
    seen[ancestor] = true;
    while (top > 0) {
      int node = stack[--top];
      for (int child : getChildren(node)) {
        if (child == descendant) return true;
        if (!seen[child]) {
          seen[child] = true;
          stack[top++] = child;
        }
      }
    }
    return false;
  }

  /**
   * Counts each node's directed parents, then sweeps repeatedly, placing nodes whose count is zero
   * and decrementing their children. With nodes 0, 1, 2 and edge 2→0, the first sweep places 1 and
   * 2 and the second places 0. A sweep that places nothing ends the loop and leads to the
   * exception, and non-directed edges do not constrain the order.
   */
  public int[] topologicalOrder() {
    int n = names.size();
    int[] remaining = new int[n];
    for (int i = 0; i < n; i++) remaining[i] = getParents(i).length;
    int[] order = new int[n];
    int placed = 0;
    boolean[] done = new boolean[n];
    boolean progress = true;
    while (placed < n && progress) {
      progress = false;
      for (int i = 0; i < n; i++) {
        if (done[i] || remaining[i] != 0) continue;
        order[placed++] = i;
        done[i] = true;
        progress = true;
        for (int child : getChildren(i)) remaining[child]--;
      }
    }
    if (placed < n) {
      throw new IllegalStateException("Graph has a directed cycle; no topological order");
    }
    return order;
  }

  /**
   * Each adjacent pair appears once, with the lower index first.
   */
  public List<int[]> edgeList() {
    List<int[]> edges = new ArrayList<>(edgeCount);
    for (int i = 0; i < names.size(); i++) {
      for (int j = i + 1; j < names.size(); j++) {
        if (isAdjacent(i, j)) edges.add(new int[]{i, j});
      }
    }
    return edges;
  }

  public String edgeToken(int i, int j) {
    if (!isAdjacent(i, j)) return null;
    // The mark at i comes from marks[j][i]: i→j gives "->", j→i gives "<-", an undirected edge
    // gives "-", and circles at both ends give "o-o".
    return (marks[j][i] == ARROW ? "<" : markToken(marks[j][i])) + "-" + markToken(marks[i][j]);
  }

  private static String markToken(byte mark) {
    switch (mark) {
      case TAIL:
        return "";
      case ARROW:
        return ">";
      case CIRCLE:
        return "o";
      default:
        return "?";
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("CausalGraph(").append(names.size()).append(" nodes, ").append(edgeCount)
        .append(" edges)");
    for (int[] edge : edgeList()) {
      sb.append('\n').append(names.get(edge[0])).append(' ').append(renderEdge(edge[0], edge[1]))
          .append(' ').append(names.get(edge[1]));
    }
    return sb.toString();
  }

  /**
   * Like edgeToken but always three characters: i→j gives "-->", undirected "---", bidirected
   * "<->".
   */
  private String renderEdge(int i, int j) {
    return (marks[j][i] == ARROW ? "<" : marks[j][i] == CIRCLE ? "o" : "-") + "-"
        + (marks[i][j] == ARROW ? ">" : marks[i][j] == CIRCLE ? "o" : "-");
  }
}
