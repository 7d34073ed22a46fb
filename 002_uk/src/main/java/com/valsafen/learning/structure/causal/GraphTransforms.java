package com.valsafen.learning.structure.causal;

import java.util.Arrays;

/**
 * Conversions between directed acyclic graphs and the CPDAGs of their Markov equivalence classes,
 * together with Meek's orientation rules.
 */
public final class GraphTransforms {

    private GraphTransforms() {
    }

    /**
     * Converts a DAG into its CPDAG: the skeleton with the DAG's unshielded colliders oriented, then
     * closed under {@link #meekClosure(CausalGraph)}.
     *
     * @param dag a directed acyclic graph
     * @return its CPDAG; never null
     */
    public static CausalGraph dagToCpdag(CausalGraph dag) {
        CausalGraph cpdag = new CausalGraph(dag.getVariableNames());
        for (int[] e : dag.edgeList()) {
            cpdag.addUndirected(e[0], e[1]);
        }
        // an unshielded triple x -> c <- y orients both arms
        for (int big = 0; big < dag.size(); big++) {
            int[] parents = dag.getParents(big);
            for (int i = 0; i < parents.length; i++) {
                for (int j = i + 1; j < parents.length; j++) {
                    if (!dag.isAdjacent(parents[i], parents[j])) {
                        cpdag.addDirected(parents[i], big);
                        cpdag.addDirected(parents[j], big);
                    }
                }
            }
        }
        // propagate the collider orientations
        return meekClosure(cpdag);
    }

    /**
     * Applies Meek's rules R1–R4 to the undirected edges until none applies, visiting the vertices
     * in index order.
     *
     * @param pag a partially directed graph
     * @return the same graph, as far as the rules reach
     */
    public static CausalGraph meekClosure(CausalGraph pag) {
        // Index order is the default priority.
        int[] identity = new int[pag.size()];
        for (int i = 0; i < identity.length; i++) identity[i] = i;
        return meekClosure(pag, identity);
    }
    /** Optional per-triple ambiguity filter for R1/R3: see {@link #meekClosure(CausalGraph, int[], AmbiguousTriples)}. */
    public interface AmbiguousTriples {
        /** @return true iff the unshielded triple a-b-c must NOT be used in R1 or R3 */
        boolean isAmbiguous(int a, int b, int c);
    }
    public static CausalGraph meekClosure(CausalGraph pag, int[] priority) {
        return meekClosure(pag, priority, null);
    }

    /**
     * As {@link #meekClosure(CausalGraph, int[])} but with ambiguous-triple filtering: an R1/R3 step
     * resting on a triple the filter reports as ambiguous is skipped. A {@code null} filter allows
     * every triple.
     */
    public static CausalGraph meekClosure(CausalGraph pag, int[] priority,
                                          AmbiguousTriples ambiguous) {
        int[] rank = new int[pag.size()];
        // rank is the inverse of priority; priority must be a permutation of 0..size-1, or missing
        // vertices keep rank 0 and are never visited.
        for (int i = 0; i < priority.length; i++) rank[priority[i]] = i;
        boolean changed = true;
        // The passes repeat until one changes nothing, because each new orientation can enable
        // further rules.
        while (changed) {
            changed = false;
            for (int b : priority) {
                // neighbours are visited in priority order
                int[] nbs = pag.getNeighbours(b);
                Integer[] order = new Integer[nbs.length];
                for (int i = 0; i < nbs.length; i++) order[i] = nbs[i];
                Arrays.sort(order, (x, y) -> Integer.compare(
                    rank[x], rank[y]));
                for (int c : order) {
                    // Already-directed edges are skipped; the rules only ever orient b -> c and
                    // never reverse an edge.
                    if (!pag.isUndirected(b, c)) continue;
                    if (meekR1(pag, b, c, ambiguous) || meekR2(pag, b, c) || meekR3(pag, b, c, ambiguous) || meekR4(pag, b, c)) {
                        pag.addDirected(b, c);
                        changed = true;
                    }
                }
            }
        }
        return pag;
    }

    /** R1: {@code a → b — c} with {@code a}, {@code c} non-adjacent (and, filtered, not ambiguous)
     *  gives {@code b → c}. */
    private static boolean meekR1(CausalGraph g, int b, int c, AmbiguousTriples ambiguous) {
        for (int a = 0; a < g.size(); a++) {
            // a must be a parent of b that is not adjacent to c, so the triple a-b-c is
            // unshielded.
            if (a == b || a == c || !g.isDirected(a, b) || g.isAdjacent(a, c)) continue;
            if (ambiguous != null && ambiguous.isAmbiguous(a, b, c)) continue;
            return true;
        }
        return false;
    }

    /** R2: {@code b → a → c} with {@code b — c} gives {@code b → c}. */
    private static boolean meekR2(CausalGraph g, int b, int c) {
        for (int a = 0; a < g.size(); a++) {
            if (a == b || a == c) continue;
            if (g.isDirected(b, a) && g.isDirected(a, c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * R3: neighbours {@code a} and {@code d} of {@code b} with {@code a → c ← d} and {@code a},
     * {@code d} non-adjacent (and, filtered, the triple a-b-d not ambiguous) give {@code b → c}.
     */
    private static boolean meekR3(CausalGraph g, int b, int c, AmbiguousTriples ambiguous) {
        int[] nbs = g.getNeighbours(b);
        for (int i = 0; i < nbs.length; i++) {
            for (int j = i + 1; j < nbs.length; j++) {
                int a = nbs[i], dd = nbs[j];
                // a and dd must both be neighbours of b, point into c, and be non-adjacent to each
                // other.
                if (a == c || dd == c || !g.isDirected(a, c) || !g.isDirected(dd, c) || g.isAdjacent(a, dd))
                    continue;
                if (ambiguous != null && ambiguous.isAmbiguous(a, b, dd)) continue;
                return true;
            }
        }
        return false;
    }
    /** R4: a neighbour {@code a} of {@code b}, non-adjacent to {@code c}, with a directed chain
     *  {@code a → d → c} gives {@code b → c}. */
    private static boolean meekR4(CausalGraph g, int b, int c) {
        for (int a : g.getNeighbours(b)) {
            if (a == c || g.isAdjacent(a, c)) continue;
            for (int dd = 0; dd < g.size(); dd++) {
                if (dd == a || dd == b || dd == c) continue;
                if (g.isDirected(a, dd) && g.isDirected(dd, c)) return true;
            }
        }
        return false;
    }

    /**
     * Converts a CPDAG into a DAG of its equivalence class by repeatedly removing a vertex that has
     * no children and whose neighbours are adjacent to all its other adjacencies, directing its
     * remaining edges into it.
     *
     * @param cpdag a completed partially directed graph
     * @return a DAG inside the equivalence class, or {@code null} if no such vertex can be found
     */
    public static CausalGraph cpdagToDag(CausalGraph cpdag) {
        return cpdagToDag(cpdag, null);
    }

    /**
     * {@link #cpdagToDag(CausalGraph)} that takes the expert's directions into account: a vertex is
     * only removed when knowledge allows each of its undirected neighbours to point into it and
     * requires none of those edges to point out of it.
     */
    public static CausalGraph cpdagToDag(CausalGraph cpdag, Knowledge knowledge) {
        // The input is copied and edges are removed from the copy, so the caller's CPDAG is left
        // unchanged.
        CausalGraph rest = new CausalGraph(cpdag);
        CausalGraph dag = new CausalGraph(cpdag.getVariableNames());
        java.util.List<Integer> remaining = new java.util.ArrayList<>();
        for (int i = 0; i < cpdag.size(); i++) remaining.add(i);
        while (!remaining.isEmpty()) {
            int sink = -1;
            for (int r : remaining) {
                // Only a vertex with no children in the remaining graph can become a sink.
                if (rest.getChildren(r).length > 0) continue;
                int[] nbs = rest.getNeighbours(r);
                int[] adj = rest.getAdjacent(r);
                boolean forest = true;
                if (knowledge != null) {
                    // every undirected neighbour must be allowed to point into the candidate
                    for (int nb : nbs) {
                        if (!knowledge.isAllowed(nb, r) || knowledge.isRequired(r, nb)) {
                            forest = false;
                            break;
                        }
                    }
                    if (!forest) continue;
                }
                // Each undirected neighbour must be adjacent to every other adjacency of the
                // candidate, so directing the edges into it creates no new unshielded collider.
                for (int nb : nbs) {
                    for (int xx : adj) {
                        if (nb != xx && !rest.isAdjacent(nb, xx)) {
                            forest = false;
                            break;
                        }
                    }
                    if (!forest) break;
                }
                if (forest) {
                    sink = r;
                    break;
                }
            }
            // If no vertex qualifies, the method gives up and returns null rather than a partial
            // DAG.
            if (sink < 0) return null;
            for (int nb : rest.getNeighbours(sink)) dag.addDirected(nb, sink);
            for (int pa : rest.getParents(sink)) dag.addDirected(pa, sink);
            for (int v = 0; v < rest.size(); v++) {
                // Removing all of the sink's edges takes it out of the later child and neighbour
                // checks.
                if (v != sink) rest.removeEdge(sink, v);
            }
            remaining.remove(Integer.valueOf(sink));
        }
        return dag;
    }

    /**
     * Turns a pattern into a DAG over its adjacencies, orienting every edge along a vertex order.
     * The order places first the vertices with no unplaced required parent, then no unplaced forced
     * parent (an edge knowledge allows in one direction only), then no unplaced directed parent,
     * breaking ties by name.
     *
     * @param pattern   a completed partially directed graph
     * @param knowledge required and allowed directions; may be null
     * @return the oriented DAG; never null
     */
    public static CausalGraph completeByName(CausalGraph pattern, Knowledge knowledge) {
        return completeByName(pattern, knowledge, null);
    }

    /**
     * @param dropped if non-null, receives each edge (as {head, tail} of the order) that knowledge
     *                turned against the order and that could not be added without closing a
     *                directed cycle, and was therefore left out of the result
     */
    public static CausalGraph completeByName(CausalGraph pattern, Knowledge knowledge,
                                             java.util.List<int[]> dropped) {
        int v = pattern.size();
        java.util.List<String> names = pattern.getVariableNames();
        boolean[][] required = new boolean[v][v];
        boolean[][] forced = new boolean[v][v];
        if (knowledge != null) {
            for (int[] e : knowledge.getRequiredEdges()) required[e[0]][e[1]] = true;
            // an edge of the pattern allowed in one direction only is forced that way
            for (int[] e : pattern.edgeList()) {
                int x = e[0], y = e[1];
                boolean xy = knowledge.isAllowed(x, y), yx = knowledge.isAllowed(y, x);
                // When exactly one direction is allowed, the pair is forced that way; when both or
                // neither are allowed, nothing is forced.
                if (xy != yx) forced[xy ? x : y][xy ? y : x] = true;
            }
        }
        // directed edges of the pattern, unless a required or forced edge points the other way
        boolean[][] directed = new boolean[v][v];
        for (int x = 0; x < v; x++) for (int y = 0; y < v; y++) {
            // A pattern direction that contradicts knowledge is ignored for ordering purposes.
            if (x != y && pattern.isDirected(x, y) && !required[y][x] && !forced[y][x])
                directed[x][y] = true;
        }
        // selection sort: each step places the unplaced vertex with the highest class, ties by name
        int[] rank = new int[v];
        boolean[] used = new boolean[v];
        for (int pos = 0; pos < v; pos++) {
            int best = -1, bestClass = -1;
            for (int x = 0; x < v; x++) {
                if (used[x]) continue;
                boolean allRequiredChosen = true, allForceChosen = true, noDirected = true;
                for (int y = 0; y < v; y++) if (!used[y]) {
                    allRequiredChosen &= !required[y][x];
                    allForceChosen &= !forced[y][x];
                    noDirected &= !directed[y][x];
                }
                // Class 3 means no unplaced required, forced or directed parent; 2 allows directed
                // parents; 1 allows forced ones as well; 0 has an unplaced required parent. The
                // highest class wins.
                int cls = allRequiredChosen ? allForceChosen ? noDirected ? 3 : 2 : 1 : 0;
                if (best < 0 || cls > bestClass || cls == bestClass && names.get(x).compareTo(names.get(best)) < 0) {
                    best = x;
                    bestClass = cls;
                }
            }
            used[best] = true;
            rank[best] = pos;
        }
        CausalGraph dag = new CausalGraph(names);
        java.util.List<int[]> pending = new java.util.ArrayList<>();
        for (int[] e : pattern.edgeList()) {
            int x = e[0], y = e[1];
            int tail = rank[x] < rank[y] ? x : y;
            int head = tail == x ? y : x;
            // knowledge allows only the reverse of the order's direction: add it later
            if (knowledge != null && !knowledge.isAllowed(tail, head)
                && knowledge.isAllowed(head, tail)) {
                pending.add(new int[]{head, tail});
                continue;
            }
            dag.addDirected(tail, head);
        }
        // reversed edges go in last, unless they would close a directed cycle
        for (int[] e : pending) {
            // If head can already reach tail, the reversed edge would close a cycle and is left
            // out.
            if (reaches(dag, e[1], e[0])) { // e[0] -> e[1] would close a cycle
                if (dropped != null) dropped.add(e);
                continue;
            }
            dag.addDirected(e[0], e[1]);
        }
        return dag;
    }

    private static boolean reaches(CausalGraph dag, int from, int to) {
        // Breadth-first search along child edges only; a vertex reaches itself, so from == to
        // returns true.
        boolean[] seen = new boolean[dag.size()];
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        queue.add(from);
        seen[from] = true;
        while (!queue.isEmpty()) {
            int node = queue.poll();
            if (node == to) return true;
            for (int next : dag.getChildren(node)) {
                if (!seen[next]) {
                    seen[next] = true;
                    queue.add(next);
                }
            }
        }
        return false;
    }}
