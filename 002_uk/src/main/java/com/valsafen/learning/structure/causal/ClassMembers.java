package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scores every alternative orientation of a class of equivalent networks, and assembles the
 * structures built from them.
 *
 * <p>Orientations are only left open where the data cannot tell them apart, so the space is the
 * Cartesian product of the arcs inside equivalence components. A component past
 * {@link #MAX_COMPONENT_EDGES} is left as the search found it.
 */
final class ClassMembers {

    /** Beyond this the per-component search is 2^edges and is not worth running. */
    static final int MAX_COMPONENT_EDGES = 20;

    private ClassMembers() {
    }

    /**
     * Rewrites the DAG's reversible arcs in place, component by component, and returns the total
     * score gain; oversized components add nothing.
     */
    static double toBestMember(CausalGraph dag, Score score, Knowledge knowledge) {
        CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
        double total = 0;
        for (Component component : components(dag, cpdag, score, knowledge)) {
            if (component.edges.size() <= MAX_COMPONENT_EDGES) {
                total += component.improve();
            }
        }
        return total;
    }

    /**
     * The margin by which each reversible arc's current orientation beats the best acyclic
     * orientation with it reversed. Components too large to enumerate report NaN, which is kept
     * distinct from a margin of zero: one says the test was not run, the other that it ran and
     * the arc had no selection pressure on it.
     */
    static List<StructureDiscovery.OrientationMargin> margins(
            CausalGraph dag, Score score, Knowledge knowledge) {
        CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
        List<StructureDiscovery.OrientationMargin> out = new ArrayList<>();
        for (Component component : components(dag, cpdag, score, knowledge)) {
            // Null marks a component too large to search; its arcs get NaN rather than a margin.
            double[] margins = component.edges.size() > MAX_COMPONENT_EDGES
                    ? null : component.margins();
            for (int k = 0; k < component.edges.size(); k++) {
                int[] edge = component.edges.get(k);
                // Reports each arc in the DAG's own direction, whichever way the component stored
                // it.
                int from = dag.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int to = from == edge[0] ? edge[1] : edge[0];
                out.add(new StructureDiscovery.OrientationMargin(
                        dag.getName(from), dag.getName(to), from, to,
                        margins == null ? Double.NaN : margins[k]));
            }
        }
        return out;
    }

    /**
     * The DAG's equivalence pattern, with the arcs whose margin exceeds the threshold oriented
     * as in the DAG and the result closed under Meek's rules.
     */
    static CausalGraph pattern(CausalGraph dag, List<StructureDiscovery.OrientationMargin> margins,
                               double threshold) {
        CausalGraph out = GraphTransforms.dagToCpdag(dag);
        for (StructureDiscovery.OrientationMargin margin : margins) {
            // NaN margins never exceed the threshold, so unsearched arcs stay undirected.
            if (margin.getMargin() > threshold) {
                out.removeEdge(margin.from, margin.to);
                out.addDirected(margin.from, margin.to);
            }
        }
        // Closure runs after all chosen arcs are fixed, so orientations they force are added too.
        GraphTransforms.meekClosure(out);
        return out;
    }

    static CausalGraph pattern(CausalGraph dag, Score score, Knowledge knowledge, double threshold) {
        return pattern(dag, margins(dag, score, knowledge), threshold);
    }

    /**
     * The best-scoring DAG extension of a pattern among the orientations its components allow,
     * or null if the pattern has no extension.
     *
     * <p>Components too large to enumerate keep the orientation they arrived with. If the
     * improved graph is not a DAG or no longer has the extension's pattern, the plain extension
     * is returned.
     */
    static CausalGraph bestExtension(CausalGraph pattern, Score score, Knowledge knowledge) {
        CausalGraph start = GraphTransforms.cpdagToDag(pattern, knowledge);
        if (start == null) {
            return null;
        }
        // The search rewrites this copy, leaving start to fall back on.
        CausalGraph best = new CausalGraph(start);
        for (Component component : components(best, pattern, score, knowledge)) {
            if (component.edges.size() <= MAX_COMPONENT_EDGES) {
                component.improve();
            }
        }
        // The rewritten graph is kept only if it is acyclic and has the same equivalence pattern
        // as the starting extension.
        return best.isDag() && sameMarks(GraphTransforms.dagToCpdag(best), GraphTransforms.dagToCpdag(start))
                ? best : start;
    }

    private static boolean sameMarks(CausalGraph a, CausalGraph b) {
        for (int i = 0; i < a.size(); i++) {
            for (int j = 0; j < a.size(); j++) {
                if (a.markAt(i, j) != b.markAt(i, j)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The connected components of the pattern's undirected edges, so the rest of the graph
     * never enters a search.
     */
    private static List<Component> components(CausalGraph dag, CausalGraph cpdag,
                                              Score score, Knowledge knowledge) {
        int n = cpdag.size();
        boolean[] seen = new boolean[n];
        List<Component> out = new ArrayList<>();
        for (int start = 0; start < n; start++) {
            // Nodes with only directed edges start no component, so components hold at least one
            // undirected edge.
            if (seen[start] || !hasUndirected(cpdag, start)) {
                continue;
            }
            List<Integer> nodes = new ArrayList<>();
            List<int[]> edges = new ArrayList<>();
            List<Integer> stack = new ArrayList<>();
            stack.add(start);
            seen[start] = true;
            while (!stack.isEmpty()) {
                int v = stack.remove(stack.size() - 1);
                nodes.add(v);
                for (int w = 0; w < n; w++) {
                    if (w == v || !cpdag.isUndirected(v, w)) {
                        continue;
                    }
                    // Each undirected edge is seen from both ends; keeping only v < w records it
                    // once, with edge[0] < edge[1].
                    if (v < w) {
                        edges.add(new int[] { v, w });
                    }
                    if (!seen[w]) {
                        seen[w] = true;
                        stack.add(w);
                    }
                }
            }
            out.add(new Component(dag, cpdag, score, knowledge, nodes, edges));
        }
        return out;
    }

    private static boolean hasUndirected(CausalGraph cpdag, int v) {
        for (int w = 0; w < cpdag.size(); w++) {
            if (w != v && cpdag.isUndirected(v, w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The best orientation of one component's arcs, found by enumerating every orientation that
     * respects the knowledge, creates no new v-structure and stays acyclic.
     */
    private static final class Component {

        private final CausalGraph dag;
        private final CausalGraph cpdag;
        private final Score score;
        private final Knowledge knowledge;
        private final List<Integer> nodes;
        private final List<int[]> edges;
        /**
         * Parents chosen so far inside the component, by component index; the search pushes and
         * pops them.
         */
        private final List<List<Integer>> inside = new ArrayList<>();
        private final int[] index;
        private final boolean[] forward;
        private boolean[] bestForward;
        private double bestScore;
        /** Best score reachable with each arc pointing each way; the source of the margins. */
        private double[][] bestBy;

        Component(CausalGraph dag, CausalGraph cpdag, Score score, Knowledge knowledge,
                  List<Integer> nodes, List<int[]> edges) {
            this.dag = dag;
            this.cpdag = cpdag;
            this.score = score;
            this.knowledge = knowledge;
            this.nodes = nodes;
            this.edges = edges;
            this.index = new int[cpdag.size()];
            java.util.Arrays.fill(index, -1);
            for (int i = 0; i < nodes.size(); i++) {
                index[nodes.get(i)] = i;
                inside.add(new ArrayList<>());
            }
            this.forward = new boolean[edges.size()];
        }

        /**
         * For each arc, the current score minus the best score reachable with that arc pointing
         * the other way.
         */
        double[] margins() {
            double current = currentValue();
            bestBy = new double[edges.size()][2];
            for (double[] row : bestBy) {
                java.util.Arrays.fill(row, Double.NEGATIVE_INFINITY);
            }
            // Positive infinity keeps the improve branch from ever firing while margins are
            // collected.
            bestScore = Double.POSITIVE_INFINITY;
            search(0);
            double[] out = new double[edges.size()];
            for (int k = 0; k < out.length; k++) {
                int[] edge = edges.get(k);
                int other = dag.isDirected(edge[0], edge[1]) ? 0 : 1;
                // Margin example: current -100 and best with the arc reversed -103 gives 3; a
                // reversal that scores higher gives a negative margin.
                out[k] = current - bestBy[k][other];
            }
            // Reset to null so a later search takes the improve branch again.
            bestBy = null;
            return out;
        }

        private double currentValue() {
            double current = 0;
            for (int v : nodes) {
                current += score.localScore(v, dag.getParents(v));
            }
            return current;
        }

        /** Score gain with the component's orientations at their best; the graph is rewritten to match. */
        double improve() {
            double current = 0;
            for (int v : nodes) {
                current += score.localScore(v, dag.getParents(v));
            }
            bestScore = current;
            bestForward = null;
            search(0);
            // Gains within 1e-9 are treated as ties so rounding noise never rewrites the graph.
            if (bestForward == null || bestScore <= current + 1e-9) {
                return 0;
            }
            for (int k = 0; k < edges.size(); k++) {
                int[] edge = edges.get(k);
                // All component edges are rewritten, including arcs whose direction did not
                // change.
                dag.removeEdge(edge[0], edge[1]);
                if (bestForward[k]) {
                    dag.addDirected(edge[0], edge[1]);
                } else {
                    dag.addDirected(edge[1], edge[0]);
                }
            }
            return bestScore - current;
        }

        private void search(int k) {
            if (k == edges.size()) {
                if (!acyclic()) {
                    return;
                }
                double value = 0;
                for (int v : nodes) {
                    value += score.localScore(v, parentsOf(v));
                }
                if (bestBy != null) {
                    for (int j = 0; j < edges.size(); j++) {
                        // Index 1 is edge[0] to edge[1], matching the index picked in margins.
                        int d = forward[j] ? 1 : 0;
                        bestBy[j][d] = Math.max(bestBy[j][d], value);
                    }
                } else if (value > bestScore + 1e-9) {
                    bestScore = value;
                    bestForward = forward.clone();
                }
                return;
            }
            int[] edge = edges.get(k);
            for (boolean dir : new boolean[] { true, false }) {
                int from = dir ? edge[0] : edge[1];
                int to = dir ? edge[1] : edge[0];
                if (!allowed(from, to) || !joinsWithoutVStructure(from, to)) {
                    continue;
                }
                forward[k] = dir;
                inside.get(index[to]).add(from);
                search(k + 1);
                // Undoes the push so the other direction and sibling branches see the earlier
                // parent sets.
                inside.get(index[to]).remove(inside.get(index[to]).size() - 1);
            }
        }

        private boolean allowed(int from, int to) {
            // Also rejects the reverse of a required arc.
            return knowledge.isAllowed(from, to) && !knowledge.isRequired(to, from);
        }

        /**
         * Whether every parent already chosen for {@code to} inside the component is adjacent to
         * {@code from}, so the new arc forms no v-structure.
         */
        private boolean joinsWithoutVStructure(int from, int to) {
            // Only parents already chosen inside the component are checked; directed parents from
            // outside are not.
            for (int other : inside.get(index[to])) {
                if (!cpdag.isAdjacent(other, from)) {
                    return false;
                }
            }
            return true;
        }

        private int[] parentsOf(int v) {
            List<Integer> parents = new ArrayList<>();
            for (int p = 0; p < cpdag.size(); p++) {
                // Directed parents come from the pattern, not the DAG, so arcs the DAG has
                // oriented outside the component are not counted.
                if (p != v && cpdag.isDirected(p, v)) {
                    parents.add(p);
                }
            }
            parents.addAll(inside.get(index[v]));
            int[] out = new int[parents.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = parents.get(i);
            }
            java.util.Arrays.sort(out);
            return out;
        }

        /** Component-only: edges outside it were fixed before the search began. */
        private boolean acyclic() {
            int[] indegree = new int[nodes.size()];
            for (int i = 0; i < nodes.size(); i++) {
                indegree[i] = inside.get(i).size();
            }
            List<Integer> ready = new ArrayList<>();
            for (int i = 0; i < nodes.size(); i++) {
                if (indegree[i] == 0) {
                    ready.add(i);
                }
            }
            int done = 0;
            while (!ready.isEmpty()) {
                int i = ready.remove(ready.size() - 1);
                done++;
                int v = nodes.get(i);
                for (int j = 0; j < nodes.size(); j++) {
                    if (inside.get(j).contains(v) && --indegree[j] == 0) {
                        ready.add(j);
                    }
                }
            }
            return done == nodes.size();
        }
    }

}
