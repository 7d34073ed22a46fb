package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * m-separation over a {@link CausalGraph} that may contain undirected edges,
 * bidirected edges and circle marks.
 *
 * <p>A path is open when every collider on it (a node with an arrowhead from both
 * path edges) is in the conditioning set or an ancestor of it, and every other
 * node on it is outside the conditioning set. Two variables are separated when no
 * path between them is open.</p>
 */
public final class MSeparation {

    private MSeparation() {
        // static only
    }

    /**
     * Whether {@code x} and {@code y} are separated given the conditioning set.
     *
     * @param graph the PAG, DAG or MAG
     * @param x one endpoint
     * @param y the other endpoint
     * @param conditioning the conditioning set; must not contain {@code x} or {@code y}
     * @return {@code true} if every path between {@code x} and {@code y} is blocked
     * @throws IllegalArgumentException if {@code x == y} or the conditioning set contains
     *         an endpoint
     */
    public static boolean isSeparated(CausalGraph graph, int x, int y, int[] conditioning) {
        if (x == y) {
            throw new IllegalArgumentException(
                    "A variable is not separated from itself: " + graph.getName(x));
        }
        // Conditioning indices must lie in 0..size-1, or the array write throws.
        boolean[] inZ = new boolean[graph.size()];
        for (int z : conditioning) {
            if (z == x || z == y) {
                throw new IllegalArgumentException(
                        "Conditioning set contains an endpoint: " + graph.getName(z));
            }
            inZ[z] = true;
        }
        // The ancestor set is computed once per query and shared by every collider test in the
        // search.
        boolean[] reached = reachable(graph, x, inZ, ancestorsOf(graph, inZ));
        return !reached[y];
    }

    /**
     * {@link #isSeparated(CausalGraph, int, int, int[])} with the empty conditioning set.
     */
    public static boolean isSeparated(CausalGraph graph, int x, int y) {
        return isSeparated(graph, x, y, new int[0]);
    }

    /**
     * The variables m-separated from {@code x} by the given set, excluding {@code x}
     * and the members of the set.
     *
     * <p>A single breadth-first pass over the graph yields the whole set.</p>
     */
    public static int[] separatedFrom(CausalGraph graph, int x, int[] conditioning) {
        // Unlike isSeparated, this does not reject x in the set. Members of the set are left out
        // of the result below.
        boolean[] inZ = new boolean[graph.size()];
        for (int z : conditioning) {
            inZ[z] = true;
        }
        boolean[] reached = reachable(graph, x, inZ, ancestorsOf(graph, inZ));
        int[] buffer = new int[graph.size()];
        int n = 0;
        for (int y = 0; y < graph.size(); y++) {
            if (y != x && !inZ[y] && !reached[y]) {
                buffer[n++] = y;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * The local Markov property of a DAG: each variable is independent of the
     * non-adjacent variables before it in topological order, given its parents.
     *
     * @param dag a fully oriented graph
     * @return one fact per non-adjacent pair of a variable and an earlier variable, in
     *         topological order
     * @throws IllegalArgumentException if the graph is not a DAG
     */
    public static List<Fact> localMarkovFacts(CausalGraph dag) {
        if (!dag.isDag()) {
            throw new IllegalArgumentException(
                    "The local Markov condition is defined over a DAG; extend the graph "
                    + "first with GraphTransforms.cpdagToDag");
        }
        List<Fact> facts = new ArrayList<>();
        int[] order = dag.topologicalOrder();
        int[] positionOf = new int[dag.size()];
        for (int i = 0; i < order.length; i++) {
            positionOf[order[i]] = i;
        }
        for (int v : order) {
            int[] parents = dag.getParents(v);
            boolean[] isParent = new boolean[dag.size()];
            for (int p : parents) {
                isParent[p] = true;
            }
            for (int u : order) {
                // With u != v, <= means u is strictly earlier. The adjacency test also excludes
                // children, which come later anyway.
                if (u != v && !isParent[u] && positionOf[u] <= positionOf[v]
                        && !dag.isAdjacent(v, u)) {
                    facts.add(new Fact(v, u, parents));
                }
            }
        }
        return facts;
    }

    /**
     * Each variable independent of every higher-indexed variable outside its Markov
     * blanket, given the blanket.
     */
    public static List<Fact> markovBlanketFacts(CausalGraph graph) {
        List<Fact> facts = new ArrayList<>();
        for (int v = 0; v < graph.size(); v++) {
            int[] blanket = graph.getMarkovBlanket(v);
            boolean[] inBlanket = new boolean[graph.size()];
            for (int b : blanket) {
                inBlanket[b] = true;
            }
            // Only u > v is visited, so each unordered pair yields at most one fact.
            for (int u = v + 1; u < graph.size(); u++) {
                if (!inBlanket[u]) {
                    facts.add(new Fact(v, u, blanket));
                }
            }
        }
        return facts;
    }

    /**
     * One fact per adjacent pair: the pair given the parents of the lower-indexed
     * node, excluding the other endpoint.
     */
    public static List<Fact> adjacencyFacts(CausalGraph graph) {
        List<Fact> facts = new ArrayList<>();
        for (int a = 0; a < graph.size(); a++) {
            for (int b = a + 1; b < graph.size(); b++) {
                if (graph.isAdjacent(a, b)) {
                    // The parents of the lower-indexed node only, so b is dropped when b is itself
                    // a parent of a.
                    int[] parents = graph.getParents(a);
                    int[] conditioning = new int[parents.length];
                    int n = 0;
                    for (int p : parents) {
                        if (p != b) {
                            conditioning[n++] = p;
                        }
                    }
                    facts.add(new Fact(a, b, Arrays.copyOf(conditioning, n)));
                }
            }
        }
        return facts;
    }

    /**
     * Breadth-first search over traversed edges: every node reachable from {@code x}
     * along an open path.
     */
    private static boolean[] reachable(CausalGraph graph, int x, boolean[] inZ, boolean[] ancestorOfZ) {
        int n = graph.size();
        boolean[] reached = new boolean[n];
        // The state is the edge last crossed, not the node. A node may be blocked via one incoming
        // edge and open via another, so visits are tracked per edge, using n squared booleans.
        boolean[][] seen = new boolean[n][n];
        Deque<int[]> queue = new ArrayDeque<>();

        // x is not an inner node of any path, so every first step is open whatever x's role.
        for (int y : graph.getAdjacent(x)) {
            seen[x][y] = true;
            reached[y] = true;
            queue.add(new int[]{x, y});
        }

        while (!queue.isEmpty()) {
            int[] state = queue.poll();
            int a = state[0];
            int b = state[1];

            for (int c : graph.getAdjacent(b)) {
                if (c == a || seen[b][c]) {
                    continue;
                }
                // Arrowheads at b from both path edges make b a collider.
                boolean collides = graph.markAt(a, b) == 2
                        && graph.markAt(c, b) == 2;
                // ancestorOfZ includes Z itself, so a conditioned collider is open.
                boolean open = collides ? ancestorOfZ[b] : !inZ[b];
                if (open) {
                    seen[b][c] = true;
                    reached[c] = true;
                    queue.add(new int[]{b, c});
                }
            }
        }

        // A path may come back to x through a cycle. x is cleared so that it is never reported as
        // reachable from itself.
        reached[x] = false;
        return reached;
    }

    /** Conditioned nodes and their ancestors: the set that opens a collider. */
    private static boolean[] ancestorsOf(CausalGraph graph, boolean[] inZ) {
        boolean[] ancestor = new boolean[graph.size()];
        Deque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < inZ.length; i++) {
            if (inZ[i]) {
                ancestor[i] = true;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int v = queue.poll();
            // Ancestry follows getParents only, so bidirected and undirected edges do not make
            // ancestors.
            for (int parent : graph.getParents(v)) {
                if (!ancestor[parent]) {
                    ancestor[parent] = true;
                    queue.add(parent);
                }
            }
        }
        return ancestor;
    }

    /**
     * One independence: {@code x} and {@code y} separated given {@code conditioning}.
     */
    public static final class Fact {

        private final int x;
        private final int y;
        private final int[] conditioning;

        /**
         * @param x one endpoint
         * @param y the other endpoint
         * @param conditioning the separating set, not including the endpoints
         */
        public Fact(int x, int y, int[] conditioning) {
            this.x = x;
            this.y = y;
            // Cloned here and in the getter, so the caller's array and the fact never share
            // storage.
            this.conditioning = conditioning.clone();
        }

        /**
         * @return one endpoint
         */
        public int getX() {
            return x;
        }

        /**
         * @return the other endpoint
         */
        public int getY() {
            return y;
        }

        /**
         * @return the separating set, not including the endpoints
         */
        public int[] getConditioning() {
            return conditioning.clone();
        }

        /**
         * @return the size of the separating set
         */
        public int getConditioningSize() {
            return conditioning.length;
        }

        /**
         * @param names variable names
         * @return this fact as {@code "rain _||_ buttonTemp | syrupConc"}
         */
        public String describe(List<String> names) {
            StringBuilder text = new StringBuilder();
            text.append(names.get(x)).append(" _||_ ").append(names.get(y));
            if (conditioning.length > 0) {
                text.append(" | ");
                for (int i = 0; i < conditioning.length; i++) {
                    text.append(i > 0 ? ", " : "").append(names.get(conditioning[i]));
                }
            }
            return text.toString();
        }

        @Override
        public String toString() {
            return x + " _||_ " + y + " | " + java.util.Arrays.toString(conditioning);
        }
    }
}
