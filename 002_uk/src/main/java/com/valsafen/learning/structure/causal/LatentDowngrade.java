package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.logger.BLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a PAG from a causal discovery search into a structure that can be
 * quantified as a Bayesian network.
 *
 * <p>A PAG may contain circle marks (an endpoint that may be an arrowhead or a
 * tail), bidirected edges (a shared cause that was not measured) and
 * two-tailed edges (selection). A Bayesian network has none of these, so they
 * are resolved in two steps:</p>
 * <ol>
 *   <li>{@link #toMag} - resolves every circle mark, using background knowledge
 *       where it applies, then makes the result ancestral.</li>
 *   <li>{@link #materialiseLatents} - replaces each bidirected edge with a new
 *       latent variable that is a parent of both endpoints, and keeps
 *       two-tailed edges undirected.</li>
 * </ol>
 *
 * <p>Endpoint marks are bytes: 0 no edge, 1 tail, 2 arrowhead, 3 circle.</p>
 */
public final class LatentDowngrade {

    /** Default name given to a materialised latent variable. */
    public static final String DEFAULT_LATENT_PREFIX = "unmeasured_cause_";

    private LatentDowngrade() {
        // static only
    }

    /**
     * The mark to put in place of a circle at {@code end} on the edge between
     * {@code end} and {@code other}, given the mark at {@code other}.
     *
     * <p>If the other end is not an arrowhead, the circle becomes an arrowhead.
     * Otherwise it becomes a tail, unless knowledge says the pair is confounded
     * or forbids {@code end -> other}, in which case it becomes an arrowhead and
     * the edge is bidirected.</p>
     */
    private static byte resolveAgainst(byte otherMark, int end, int other, Knowledge knowledge) {
        // A tail at the other end (other o- end) can only be completed as other -> end, so the
        // circle becomes an arrowhead.
        if (otherMark != 2) {
            return 2;

        }
        // Confounding is checked before the allowed direction, so a confounded pair always becomes
        // bidirected, whatever is forbidden.
        if (knowledge.isConfounded(end, other)) {
            return 2; // a shared hidden cause: the edge becomes bidirected
        }
        if (!knowledge.isAllowed(end, other)) {
            return 2;
        }
        // This only logs. The mark still becomes a tail, because the arrowhead at other is kept as
        // the search found it.
        if (knowledge.isRequired(other, end)) {
            // The arrowhead at the other end rules out the required direction; say so
            // rather than dropping the requirement silently.
            BLogger.logConditional("Knowledge requires " + knowledge.nameOf(other) + " -> " + knowledge.nameOf(end)
                    + ", but the search determined an arrowhead at " + knowledge.nameOf(other)
                    + " on that edge, so that direction is not in the equivalence class; leaving "
                    + knowledge.nameOf(end) + " -> " + knowledge.nameOf(other) + ".");
        }
        return 1;
    }

    /**
     * Make a PAG decisive, without knowledge.
     *
     * @param pag the graph from a causal discovery search
     * @return a {@link CausalGraph} with no circle marks
     */
    public static CausalGraph toMag(CausalGraph pag) {
        return toMag(pag, Knowledge.none(pag.size()));
    }

    /**
     * Make a PAG decisive, honouring background knowledge.
     */
    public static CausalGraph toMag(CausalGraph pag, Knowledge knowledge) {
        return toMag(pag, knowledge, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * PAG to MAG, collecting the orientations that were not read off the data.
     *
     * @param reoriented filled with each edge {@link #repairAncestrality} turned from bidirected to directed
     * @param ordered filled with each circle-circle edge oriented one by one, when no
     *        consistent extension was found
     */
    private static CausalGraph toMag(CausalGraph pag, Knowledge knowledge,
            List<int[]> reoriented, List<int[]> ordered) {

        CausalGraph mag = new CausalGraph(pag);
        List<int[]> circles = new ArrayList<>();

        // Directed and partly-circle edges are settled first, so the vertex order below is built
        // from resolved arrows before any circle-circle edge is decided.
        for (int[] edge : pag.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            // markAt(from, to) returns the mark at the "to" end, so the arguments are swapped to
            // read the mark at A.
            byte markAtA = pag.markAt(b, a); // mark at A, on the A-B edge
            byte markAtB = pag.markAt(a, b);

            // Circle-circle edges are deferred and oriented as a group after the order is fixed.
            if (markAtA == 3 && markAtB == 3) {
                circles.add(new int[]{a, b});
                continue;
            }

            byte newAtA = markAtA;
            byte newAtB = markAtB;

            if (markAtA == 3) {
                newAtA = resolveAgainst(markAtB, a, b, knowledge);
            }
            if (markAtB == 3) {
                newAtB = resolveAgainst(markAtA, b, a, knowledge);
            }
            mag.setEdge(a, b, newAtA, newAtB);
        }

        // Reverse every directed edge that goes against an order chosen to respect
        // as many of the existing arrows as possible.
        int[] position = orderRespectingMostEdges(mag);
        for (int[] edge : mag.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (mag.isDirected(a, b) && position[a] > position[b]) {
                // The marks are arrowhead at a and tail at b, which turns the edge into b -> a.
                mag.setEdge(a, b, (byte) 2, (byte) 1);
            } else if (mag.isDirected(b, a) && position[b] > position[a]) {
                mag.setEdge(b, a, (byte) 2, (byte) 1);
            }
        }

        List<int[]> forced = new ArrayList<>();
        for (int[] edge : circles) {
            // A known confounder wins over any extension, so these pairs are kept out of the group
            // passed on below.
            if (knowledge.isConfounded(edge[0], edge[1])) {
                // Known shared hidden cause: a bidirected edge.
                mag.setEdge(edge[0], edge[1], (byte) 2, (byte) 2);
                continue;
            }
            forced.add(edge);
        }

        // Orient the remaining circle-circle edges together through an acyclic
        // extension; fall back to deciding each edge on its own if that fails.
        List<int[]> oriented = orientCircleComponent(mag, forced, knowledge);
        // An empty group gives an empty list, not null, so nothing falls through to the
        // edge-by-edge branch.
        if (oriented != null) {
            for (int[] pair : oriented) {
                mag.setEdge(pair[0], pair[1], (byte) 1, (byte) 2);
            }
        } else {
            for (int[] edge : forced) {
                int a = edge[0];
                int b = edge[1];

                int source;
                // Knowledge decides first. A required or only-allowed direction beats the position
                // tie-break.
                if (knowledge.isRequired(a, b) || !knowledge.isAllowed(b, a)) {
                    source = a;
                } else if (knowledge.isRequired(b, a) || !knowledge.isAllowed(a, b)) {
                    source = b;
                } else {
                    // Both directions are allowed: position breaks the tie.
                    source = position[a] <= position[b] ? a : b;
                }
                int target = (source == a) ? b : a;
                mag.setEdge(source, target, (byte) 1, (byte) 2);
                ordered.add(new int[]{source, target});
            }
        }

        // Two-tailed edges are selection: they are left as they are.

        // A bidirected edge between a node and one of its descendants is not
        // ancestral; replace each such edge with a directed one.
        repairAncestrality(mag, reoriented);

        return mag;
    }

    /**
     * Turn every bidirected edge whose endpoints are related by a directed path
     * into a directed edge, until none is left.
     */
    private static void repairAncestrality(CausalGraph mag, List<int[]> reoriented) {
        // Each change turns one bidirected edge into a directed one. The number of bidirected
        // edges drops every round, so the loop ends.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int[] edge : mag.edgeList()) {
                int a = edge[0];
                int b = edge[1];
                if (!mag.isBidirected(a, b)) {
                    continue;
                }
                // isDescendant(a, b) is read here as a directed path from a to b, and the new edge
                // follows that path.
                boolean aFirst = mag.isDescendant(a, b);
                if (!aFirst && !mag.isDescendant(b, a)) {
                    continue;
                }
                int source = aFirst ? a : b;
                int target = aFirst ? b : a;
                mag.setEdge(source, target, (byte) 1, (byte) 2);
                reoriented.add(new int[]{source, target});
                changed = true;
                // Setting an edge changes both edgeList and descendant relations, so the scan
                // starts over rather than going on with stale data.
                break; // edge set changed: start the scan again
            }
        }
    }

    /**
     * Whether a graph is ancestral: no directed cycle, and no bidirected edge
     * between a node and its descendant.
     */
    public static boolean isAncestral(CausalGraph graph) {
        if (graph.hasDirectedCycle()) {
            return false;
        }
        for (int[] edge : graph.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (graph.isBidirected(a, b) && (graph.isDescendant(a, b) || graph.isDescendant(b, a))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orient the circle-circle edges consistently, consulting knowledge.
     *
     * <p>The edges are extended to a DAG with {@link GraphTransforms#cpdagToDag}
     * and the result is checked for cycles against the rest of the graph.
     * Returns {@code null} when no extension is found, an edge is left
     * unoriented, or the orientation would create a cycle.</p>
     */
    private static List<int[]> orientCircleComponent(CausalGraph mag, List<int[]> forced, Knowledge knowledge) {
        // Empty means nothing is left to orient. This differs from null, which means failure.
        if (forced.isEmpty()) {
            return new ArrayList<>();
        }

        // The problem graph holds only the circle edges. The rest of the graph is checked by the
        // trial graph below.
        CausalGraph problem = new CausalGraph(mag.getVariableNames());
        for (int[] edge : forced) {
            problem.addUndirected(edge[0], edge[1]);
        }

        CausalGraph extended = GraphTransforms.cpdagToDag(problem, knowledge);
        if (extended == null) {
            return null;
        }

        List<int[]> result = new ArrayList<>();
        for (int[] edge : forced) {
            int a = edge[0];
            int b = edge[1];
            if (extended.isDirected(a, b)) {
                result.add(new int[]{a, b});
            } else if (extended.isDirected(b, a)) {
                result.add(new int[]{b, a});
            } else {
                return null;
            }
        }

        // The extension never saw the existing directed edges, so cycles through them are caught
        // only here.
        CausalGraph trial = new CausalGraph(mag);
        for (int[] pair : result) {
            trial.setEdge(pair[0], pair[1], (byte) 1, (byte) 2);
        }
        return trial.hasDirectedCycle() ? null : result;
    }

    /**
     * A position for each vertex, chosen greedily: at each step the unplaced
     * node with the fewest unplaced parents comes next (lowest index on ties).
     */
    private static int[] orderRespectingMostEdges(CausalGraph graph) {
        int n = graph.size();
        boolean[] placed = new boolean[n];
        int[] position = new int[n];

        // Each step scans every unplaced vertex, so the cost is about n squared times the parent
        // count. Strict < keeps the lowest index on ties.
        for (int step = 0; step < n; step++) {
            int next = -1;
            int fewest = Integer.MAX_VALUE;
            for (int v = 0; v < n; v++) {
                if (placed[v]) {
                    continue;
                }
                int unplacedParents = 0;
                for (int parent : graph.getParents(v)) {
                    if (!placed[parent]) {
                        unplacedParents++;
                    }
                }
                // With a directed cycle no vertex may reach zero, and the vertex with the fewest
                // unplaced parents is taken anyway, so every vertex still gets a position.
                if (unplacedParents < fewest) {
                    fewest = unplacedParents;
                    next = v;
                }
            }
            placed[next] = true;
            position[next] = step;
        }
        return position;
    }

    /**
     * Materialise the hidden variables a MAG implies, using
     * {@link #DEFAULT_LATENT_PREFIX} for their names.
     *
     * @throws IllegalArgumentException if the graph still has circle marks
     */
    public static Result materialiseLatents(CausalGraph mag) {
        return materialiseLatents(mag, DEFAULT_LATENT_PREFIX);
    }

    /**
     * Materialise the hidden variables a MAG implies: each bidirected edge
     * becomes a new latent variable that is a parent of both endpoints.
     *
     * @throws IllegalArgumentException if the graph still has circle marks
     */
    public static Result materialiseLatents(CausalGraph mag, String latentPrefix) {

        List<String> names = new ArrayList<>(mag.getVariableNames());
        List<int[]> confounded = new ArrayList<>();
        List<int[]> selection = new ArrayList<>();
        int unresolved = 0;

        for (int[] edge : mag.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            byte markAtA = mag.markAt(b, a);
            byte markAtB = mag.markAt(a, b);

            // An edge with circles at both ends counts once here.
            if (markAtA == 3 || markAtB == 3) {
                unresolved++;
            } else if (markAtA == 2 && markAtB == 2) {
                confounded.add(new int[]{a, b});
            } else if (markAtA == 1 && markAtB == 1) {
                // Two-tailed edges are collected as selection. They get no latent and are copied
                // as undirected edges below.
                selection.add(new int[]{a, b});
            }
            // plain directed edges need no handling
        }

        if (unresolved > 0) {
            throw new IllegalArgumentException("This graph still has " + unresolved + " circle mark"
                    + (unresolved == 1 ? "" : "s") + ", so it is a PAG rather than a MAG. Resolve them"
                    + " with toMag first, which records how many orientations that decided.");
        }

        // Insertion order keeps latent i paired with confounded.get(i). getConfoundedPairs(names)
        // matches them by index. Names are 1-based, so with the default prefix the first latent is
        // named "unmeasured_cause_1".
        Map<String, int[]> latents = new LinkedHashMap<>();
        for (int i = 0; i < confounded.size(); i++) {
            latents.put(latentPrefix + (i + 1), confounded.get(i));
        }
        names.addAll(latents.keySet());

        // The measured variables keep indices 0..n-1, so mag edge indices carry over to the
        // network unchanged.
        CausalGraph network = new CausalGraph(names);
        for (int[] edge : mag.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (mag.isDirected(a, b)) {
                network.addDirected(a, b);
            } else if (mag.isDirected(b, a)) {
                network.addDirected(b, a);
            } else if (mag.isUndirected(a, b)) {
                network.addUndirected(a, b);
            }
            // A bidirected edge is represented by its latent below.
        }

        for (Map.Entry<String, int[]> latent : latents.entrySet()) {
            // The latents are appended after the measured names, so with n measured and k latents
            // their indices are n..n+k-1.
            int u = network.indexOf(latent.getKey());
            // The latents come after the measured variables.
            network.addDirected(u, latent.getValue()[0]);
            network.addDirected(u, latent.getValue()[1]);
        }

        return new Result(network, mag, new ArrayList<>(latents.keySet()), confounded, selection);
    }

    /**
     * Convenience: {@link #toMag} followed by {@link #materialiseLatents}.
     */
    public static Result downgrade(CausalGraph pag) {
        return downgrade(pag, Knowledge.none(pag.size()));
    }

    public static Result downgrade(CausalGraph pag, Knowledge knowledge) {
        // Counted on the PAG before toMag resolves the circles. Each circle endpoint counts, so an
        // o-o edge adds 2.
        int remaining = countCircles(pag);
        List<int[]> reoriented = new ArrayList<>();
        List<int[]> ordered = new ArrayList<>();
        Result result = materialiseLatents(
                toMag(pag, knowledge, reoriented, ordered));

        // Apply the background knowledge to the final network as well.
        applyKnowledge(result.network, knowledge);
        // Selection edges stay undirected unless knowledge requires a direction.
        for (int[] pair : result.selectionEdges) {
            if (result.network.isAdjacent(pair[0], pair[1])
                    && !knowledge.isRequired(pair[0], pair[1]) && !knowledge.isRequired(pair[1], pair[0])) {
                result.network.removeEdge(pair[0], pair[1]);
                result.network.addUndirected(pair[0], pair[1]);
            }
        }

        result.undeterminedMarks = remaining;
        result.reorientedForAncestrality = reoriented;
        result.orientedByOrdering = ordered;
        return result;
    }

    /**
     * Force the background knowledge onto the network: required edges and
     * adjacencies are added, forbidden directions are reversed where the other
     * direction is allowed, and edges allowed in neither direction are removed
     * unless an adjacency is required.
     */
    private static void applyKnowledge(CausalGraph network, Knowledge knowledge) {
        if (knowledge.isEmpty()) {
            return;
        }

        // Required edges are placed first so that the direction and removal passes below see them.
        for (int[] edge : knowledge.getRequiredEdges()) {
            if (network.isDirected(edge[0], edge[1])) {
                continue;
            }
            // Remember the existing edge so it can be restored if the required
            // direction would create a cycle.
            boolean present = network.isAdjacent(edge[0], edge[1]);
            // The marks are captured before removeEdge so that the old edge can be put back
            // exactly if it is needed.
            byte markAtFrom = present ? network.markAt(edge[1], edge[0]) : (byte) 0;
            byte markAtTo = present ? network.markAt(edge[0], edge[1]) : (byte) 0;

            network.removeEdge(edge[0], edge[1]);
            // The check runs with the old edge removed, so that edge itself is not counted as a
            // path back.
            if (network.wouldCreateCycle(edge[0], edge[1])) {
                if (present) {
                    network.setEdge(edge[0], edge[1], markAtFrom, markAtTo);
                }
                continue;
            }
            network.addDirected(edge[0], edge[1]);
        }
        for (int[] pair : knowledge.getRequiredAdjacencies()) {
            if (!network.isAdjacent(pair[0], pair[1])) {
                network.addUndirected(pair[0], pair[1]);
            }
        }

        // Reverse edges that run in a forbidden direction when the other direction
        // is allowed and acyclic, and direct undirected edges the allowed way.
        // Latent variables lie beyond the knowledge and are skipped.
        for (int[] edge : network.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            // Latent variables have indices at or beyond the knowledge's variable count, so their
            // edges are never touched here.
            if (a >= knowledge.getVariableCount() || b >= knowledge.getVariableCount()) {
                continue;
            }
            if (network.isDirected(a, b) && !knowledge.isAllowed(a, b)
                    && knowledge.isAllowed(b, a) && !reversalWouldCycle(network, a, b)) {
                network.removeEdge(a, b);
                network.addDirected(b, a);
            } else if (network.isDirected(b, a) && !knowledge.isAllowed(b, a)
                    && knowledge.isAllowed(a, b) && !reversalWouldCycle(network, b, a)) {
                network.removeEdge(b, a);
                network.addDirected(a, b);
            } else if (network.isUndirected(a, b)) {
                // An undirected edge here takes a -> b when that is allowed, so a is preferred
                // when both directions are allowed. A direction that would close a cycle is not taken.
                network.removeEdge(a, b);
                if (knowledge.isAllowed(a, b) && !network.wouldCreateCycle(a, b)) {
                    network.addDirected(a, b);
                } else if (knowledge.isAllowed(b, a) && !network.wouldCreateCycle(b, a)) {
                    network.addDirected(b, a);
                } else {
                    network.addUndirected(a, b);
                }
            }
        }

        // Removal comes last so that edges added for required adjacencies are seen and spared.
        for (int[] edge : network.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (a >= knowledge.getVariableCount() || b >= knowledge.getVariableCount()) {
                continue;
            }
            if (knowledge.isAllowed(a, b) || knowledge.isAllowed(b, a)) {
                continue;
            }
            if (knowledge.isRequiredAdjacency(a, b)) {
                // A required adjacency keeps the edge even if no direction is allowed.
                continue;
            }
            // Forbidden in both directions: the pair must not be linked.
            network.removeEdge(a, b);
        }
    }

    private static boolean reversalWouldCycle(CausalGraph network, int from, int to) {
        network.removeEdge(from, to);
        boolean cycle = network.wouldCreateCycle(to, from);
        network.addDirected(from, to);
        return cycle;
    }

    private static int countCircles(CausalGraph graph) {
        int n = 0;
        for (int[] edge : graph.edgeList()) {
            // Each endpoint is checked separately: markAt(edge[1], edge[0]) is the mark at
            // edge[0].
            if (graph.markAt(edge[1], edge[0]) == 3) {
                n++;
            }
            if (graph.markAt(edge[0], edge[1]) == 3) {
                n++;
            }
        }
        return n;
    }

    /**
     * The outcome of a downgrade.
     *
     * <p>{@link #getNetwork()} contains the latent variables; it is what to
     * quantify. {@link #getMag()} is the same model without them.</p>
     */
    public static final class Result {

        private final CausalGraph network;
        private final CausalGraph mag;
        private final List<String> latentNames;
        private final List<int[]> confoundedPairs;
        private final List<int[]> selectionEdges;
        /** How many circle marks the PAG had, all resolved by convention. */
        private int undeterminedMarks;
        /** Bidirected edges turned into directed ones to make the model ancestral. */
        private List<int[]> reorientedForAncestrality = java.util.Collections.emptyList();
        /** Circle-circle edges oriented one by one. */
        private List<int[]> orientedByOrdering = java.util.Collections.emptyList();

        Result(CausalGraph network, CausalGraph mag, List<String> latentNames,
                List<int[]> confoundedPairs, List<int[]> selectionEdges) {
            this.network = network;
            this.mag = mag;
            // Only latentNames is wrapped here. The other lists are wrapped each time their getter
            // is called.
            this.latentNames = java.util.Collections.unmodifiableList(latentNames);
            this.confoundedPairs = confoundedPairs;
            this.selectionEdges = selectionEdges;
        }

        /** The model to quantify, containing the latent variables. */
        public CausalGraph getNetwork() {
            return network;
        }

        /** The same model with the latents removed. */
        public CausalGraph getMag() {
            return mag;
        }

        public List<String> getLatentNames() {
            return latentNames;
        }

        /**
         * How many circle marks this downgrade resolved by convention. Zero when
         * the PAG had none.
         */
        public int getUndeterminedMarks() {
            return undeterminedMarks;
        }

        /**
         * The bidirected edges turned into directed edges to make the model
         * ancestral, as source-target pairs.
         */
        public List<int[]> getReorientedForAncestrality() {
            // These two fields are set by downgrade after construction. A Result from
            // materialiseLatents alone keeps the empty lists and a zero count.
            return java.util.Collections.unmodifiableList(reorientedForAncestrality);
        }

        /**
         * The circle-circle edges oriented one by one, by knowledge or position,
         * because no consistent extension was found.
         */
        public List<int[]> getOrientedByOrdering() {
            return java.util.Collections.unmodifiableList(orientedByOrdering);
        }

        /**
         * The {@link #getReorientedForAncestrality() reoriented} pairs as readable
         * edges.
         */
        public List<String> describeReorientedForAncestrality(List<String> names) {
            List<String> described = new ArrayList<>();
            for (int[] pair : reorientedForAncestrality) {
                described.add(names.get(pair[0]) + " <-> " + names.get(pair[1])
                        + " became " + names.get(pair[0]) + " -> " + names.get(pair[1]));
            }
            return described;
        }

        /**
         * Latent i is paired with confounded pair i. The names must be the measured names, indexed
         * like the mag.
         */
        public List<String> getConfoundedPairs(List<String> names) {
            List<String> described = new ArrayList<>();
            for (int i = 0; i < confoundedPairs.size(); i++) {
                int[] pair = confoundedPairs.get(i);
                described.add(latentNames.get(i) + ": "
                        + names.get(pair[0]) + " and " + names.get(pair[1])
                        + " share a cause that was not measured");
            }
            return described;
        }

        /**
         * The confounded pairs as index pairs into the measured variables, in the
         * same order as {@link #getLatentNames()}.
         */
        public List<int[]> getConfoundedPairs() {
            return java.util.Collections.unmodifiableList(confoundedPairs);
        }

        /**
         * The adjacencies left as undirected selection edges, as index pairs into
         * the measured variables.
         */
        public List<int[]> getSelectionEdges() {
            return java.util.Collections.unmodifiableList(selectionEdges);
        }

        public List<String> describe(List<String> names) {
            List<String> lines = new ArrayList<>();
            lines.add(String.format("%d latent variable%s created from %d confounded pair%s",
                    latentNames.size(), latentNames.size() == 1 ? "" : "s",
                    confoundedPairs.size(), confoundedPairs.size() == 1 ? "" : "s"));
            lines.addAll(getConfoundedPairs(names));
            if (!latentNames.isEmpty()) {
                lines.add("Each is a question rather than a finding: on data generated with no "
                        + "hidden variables at all, this kind of search still proposes such a "
                        + "node for about one adjacency in five (FCI) or one in forty (GFCI), "
                        + "and when a hidden common cause really exists it is recovered about "
                        + "one time in three. If you can name a real shared cause, keep the node "
                        + "and name it; if you cannot, delete it - the data cannot tell the "
                        + "difference.");
            }
            if (undeterminedMarks > 0) {
                lines.add(undeterminedMarks + " endpoint mark" + (undeterminedMarks == 1 ? " was" : "s were")
                        + " left open by the data and resolved by convention, so "
                        + (undeterminedMarks == 1 ? "that direction is" : "those directions are")
                        + " a choice rather than a finding");
            }
            if (!selectionEdges.isEmpty()) {
                lines.add(selectionEdges.size() + " adjacency" + (selectionEdges.size() == 1 ? "" : "s")
                        + " indicate selection effects rather than causation and were left undirected; "
                        + "adding a common cause would misrepresent them");
            }
            return lines;
        }

        @Override
        public String toString() {
            // Uses the mag's names. Confounded pairs only hold measured indices, and latent names
            // come from latentNames.
            return String.join(System.lineSeparator(), describe(mag.getVariableNames()));
        }
    }

    /**
     * The names of the variables that were <em>measured</em>, as opposed to the
     * hidden common causes materialised from a confounded pair.
     */
    public static List<String> measuredNames(Result result) {
        // A copy, so later changes to the mag's name list do not show in the returned list.
        return java.util.Collections.unmodifiableList(new ArrayList<>(result.getMag().getVariableNames()));
    }

    /**
     * True when a graph cannot be materialised into a Bayesian network without
     * first being decided: it still has circle marks, or it carries bidirected
     * confounding.
     */
    public static boolean needsDowngrade(CausalGraph graph) {
        for (int[] edge : graph.edgeList()) {
            byte markAtA = graph.markAt(edge[1], edge[0]);
            byte markAtB = graph.markAt(edge[0], edge[1]);
            // Two-tailed selection edges do not count here, since materialiseLatents keeps them as
            // undirected edges.
            if (markAtA == 3 || markAtB == 3
                    || (markAtA == 2 && markAtB == 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Human-readable summary of the endpoint marks, for log output.
     */
    public static String describeMarks(CausalGraph graph) {
        // Tokens come in edgeList order.
        return java.util.Arrays.toString(graph.edgeList().stream()
                .map(e -> graph.edgeToken(e[0], e[1])).toArray());
    }
}
