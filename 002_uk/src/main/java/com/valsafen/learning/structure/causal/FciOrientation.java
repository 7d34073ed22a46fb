package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.logger.BLogger;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orientation rules for FCI, plus orientation from background knowledge.
 * <p>
 * Edge ends are the marks of {@link CausalGraph}: {@code 1} is a tail, {@code 2} an
 * arrowhead and {@code 3} a circle (undetermined end). A PAG edge written
 * {@code a *-> b} has an arrowhead at {@code b}; {@code a o-o b} has two circles;
 * {@code a <-> b} has arrowheads at both.
 *
 * <p>Rules applied to a fixpoint:
 * <ol>
 *   <li>R1: for a triple {@code a *-> b o-* c} with {@code a} and {@code c} nonadjacent,
 *       orient {@code b -> c}.</li>
 *   <li>R2: for {@code a -> b *-> c} or {@code a *-> b -> c} with {@code a *-o c},
 *       orient {@code a *-> c}.</li>
 *   <li>R3: for a collider {@code a *-> d <-* c} with {@code a} and {@code c} nonadjacent,
 *       {@code a *-o b o-* c} and {@code b *-o d}, orient {@code b *-> d}.</li>
 *   <li>R4: for a discriminating path for {@code b} ending {@code a, b, c} with
 *       {@code b o-* c}: if {@code b} is in the separating set of the path's ends, orient
 *       {@code b -> c}, else optionally orient {@code a <-> b <-> c}.</li>
 *   <li>R5-R7 (only with selection bias) and R8-R10 (only with the complete rule set):
 *       rules that orient tails.</li>
 * </ol>
 */
class FciOrientation {

    /**
     * The mark stored at each end follows the codes in the class comment. Every rule reads and
     * writes marks only through this graph, or through the graph passed to it.
     */
    private final CausalGraph graph;
    /** Looks up the set that rendered x and y independent. */
    private SeparatorLookup separatingSets;

    /** The separating sets found by the skeleton search. */
    interface SeparatorLookup {
        /** Returns {@code null} when the search found no such separator. */
        int[] of(int x, int y);
    }
    private final Knowledge knowledge;
    private final int variableCount;

    FciOrientation(CausalGraph graph, Map<Long, int[]> separatingSets,
                   Knowledge knowledge, int variableCount) {
        // Map keys come from pairKey, which does not depend on argument order, so of(x, y) and
        // of(y, x) find the same entry.
        this(graph, (x, y) -> separatingSets.get(pairKey(x, y)), knowledge, variableCount);
    }

    /** A host that holds the separating sets in some compact form uses this lookup. */
    FciOrientation(CausalGraph graph, SeparatorLookup separatingSets,
                   Knowledge knowledge, int variableCount) {
        this.graph = graph;
        this.separatingSets = separatingSets;
        this.knowledge = knowledge;
        this.variableCount = variableCount;
    }

    /**
     * When true (the default), apply rules R8-R10 after R1-R4, and also R5-R7 when
     * {@link #withSelectionBias selection bias} is on. When false, only R1-R4 run.
     */
    FciOrientation withCompleteRuleSet(boolean completeRuleSet) {
        this.completeRuleSet = completeRuleSet;
        return this;
    }

    /** The full rule set is on by default; see {@link #withCompleteRuleSet}. */
    private boolean completeRuleSet = true;

    /**
     * When true, apply the selection-bias rules R5-R7 on top of the other rules; they run
     * only with the complete rule set.
     * <p>
     * Default {@code false}.
     */
    FciOrientation withSelectionBias(boolean selectionBias) {
        this.selectionBias = selectionBias;
        return this;
    }

    private boolean selectionBias = false;

    /** Maximum number of nodes on a circle path before rule R5 stops extending it. */
    static final int R5_MAX_PATH_LENGTH = 12;

    /**
     * When true, rule R4 orients {@code a <-> b <-> c} when {@code b} is not in the
     * separating set of the discriminating path's ends; when false such a path orients
     * nothing.
     * <p>
     * Default {@code false}.
     */
    FciOrientation withDiscriminatingPathConfounding(boolean discriminatingPathConfounding) {
        this.discriminatingPathConfounding = discriminatingPathConfounding;
        return this;
    }

    private boolean discriminatingPathConfounding = false;

    /**
     * Bound the number of nodes on the discriminating paths rule R4 considers.
     * <p>
     * {@code 3}, the default, evaluates only the shortest paths ({@code <v, a, b, c>}
     * witnessed directly at {@code a}). A larger value also searches longer paths up to
     * that bound; {@code -1} places no limit; {@code 0} to {@code 2} disable rule R4.
     * Values below {@code -1} are rejected.
     */
    FciOrientation withMaxDiscriminatingPathLength(int maxDiscriminatingPathLength) {
        if (maxDiscriminatingPathLength < -1) {
            throw new IllegalArgumentException(
                "maxDiscriminatingPathLength must be -1 (no limit) or at least 0: "
                    + maxDiscriminatingPathLength);
        }
        this.maxDiscriminatingPathLength = maxDiscriminatingPathLength;
        return this;
    }

    private int maxDiscriminatingPathLength = DEFAULT_MAX_DISCRIMINATING_PATH_LENGTH;
    /** Default bound for rule R4: only the shortest discriminating paths. */
    static final int DEFAULT_MAX_DISCRIMINATING_PATH_LENGTH = 3;

    /**
     * Maximum number of nodes on the potentially directed paths searched for rules R9
     * and R10.
     */
    static final int MAX_PATH_LENGTH = 6;

    /** The end mark at {@code node} on the edge between {@code node} and {@code neighbour}. */
    private static byte at(CausalGraph graph, int node, int neighbour) {
        // The argument order is swapped on purpose: markAt(neighbour, node) holds the mark at the
        // node end. Every rule reads marks through this helper, so flipping it would reverse every
        // orientation test.
        return graph.markAt(neighbour, node);
    }

    void apply() {
        // Knowledge is applied after the first rule pass, so its marks overwrite any rule result
        // on the same edges.
        applyRules(graph);
        applyKnowledge(graph);
        // Iterate once more so knowledge-driven orientations propagate through the rules.
        applyRules(graph);
        // The final knowledge pass makes sure required, forbidden and confounded marks hold after
        // the second rule pass.
        applyKnowledge(graph);
    }

    // --- Orientation rules ---

    public void applyRules(CausalGraph graph) {
        int n = graph.size();
        List<String> names = graph.getVariableNames();
        // Evaluate the rules in alphabetical name order rather than index order.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> names.get(a).compareTo(names.get(b)));
        // When the names are already sorted, copying and translating would change nothing, so the
        // rules run directly on the caller's graph.
        boolean identity = true;
        for (int i = 0; i < n && identity; i++) identity = order[i] == i;
        if (identity) {
            applyRulesInIndexOrder(graph);
        } else {
            // Run the rules on a copy numbered in name order, with the separating sets
            // translated to match, then write the result back to the caller's graph.
            int[] position = new int[n];
            List<String> sorted = new java.util.ArrayList<>();
            for (int k = 0; k < n; k++) {
                // position is the inverse of order. With names [b, a, c], order is [1, 0, 2] and
                // position is [1, 0, 2], so the internal node k is the caller's order[k].
                position[order[k]] = k;
                sorted.add(names.get(order[k]));
            }
            CausalGraph internal = new CausalGraph(sorted);
            for (int[] e : graph.edgeList()) {
                // setEdge takes the mark at its first node and then the mark at its second.
                // markAt(e[1], e[0]) is the mark at e[0], so both ends keep their marks under the
                // new numbering.
                internal.setEdge(position[e[0]], position[e[1]],
                    graph.markAt(e[1], e[0]), graph.markAt(e[0], e[1]));
            }
            final SeparatorLookup outer = separatingSets;
            // Rules on the renumbered copy ask with internal indices. This lookup maps them back
            // through order to the caller's indices, then maps each separator member forward
            // through position so contains() compares like with like.
            separatingSets = (x, y) -> {
                int[] sep = outer.of(order[x], order[y]);
                if (sep == null) return null;
                int[] mapped = new int[sep.length];
                for (int k = 0; k < sep.length; k++) mapped[k] = position[sep[k]];
                return mapped;
            };
            // The finally block restores the caller's lookup even if a rule throws. Without it,
            // later calls would keep translating through a stale numbering.
            try {
                applyRulesInIndexOrder(internal);
            } finally {
                separatingSets = outer;
            }
            // Every edge of the copy is written back, so orientations made on the copy replace the
            // caller's marks for that pair.
            for (int[] e : internal.edgeList()) {
                graph.setEdge(order[e[0]], order[e[1]],
                    internal.markAt(e[1], e[0]), internal.markAt(e[0], e[1]));
            }
        }
    }

    /** The rules over the graph's own index order, repeated until nothing changes (at most 100 passes). */
    private void applyRulesInIndexOrder(CausalGraph graph) {
        boolean changed = true;
        int iterations = 0;
        // The cap of 100 passes bounds the run even if rules keep flipping marks. A pass that
        // changes nothing ends the loop early.
        while (changed && iterations++ < 100) {
            changed = false;
            // The |= form makes every rule run on each pass, even after an earlier rule reports a
            // change.
            changed |= ruleR1(graph);
            changed |= ruleR2(graph);
            changed |= ruleR3(graph);
            changed |= ruleR4(graph);
            if (completeRuleSet) {
                if (selectionBias) {
                    changed |= ruleR5(graph);
                    changed |= ruleR6And7(graph);
                }
                changed |= ruleR8(graph);
                changed |= ruleR9(graph);
                changed |= ruleR10(graph);
            }
        }
    }

    /**
     * Rule R1: for a triple {@code a *-> b o-* c} with {@code a} and {@code c} nonadjacent,
     * orient {@code b -> c}.
     */
    boolean ruleR1(CausalGraph graph) {
        boolean changed = false;
        for (int b = 0; b < variableCount; b++) {
            for (int a : graph.getAdjacent(b)) {
                if (at(graph, b, a) != 2) continue;
                for (int c : graph.getAdjacent(b)) {
                    if (c == a) continue;
                    if (graph.isAdjacent(a, c)) continue;
                    if (at(graph, b, c) == 3) {
                        // The tail goes at b and the arrowhead at c. The circle test at b makes
                        // the rule fire only once per edge.
                        graph.setEdge(b, c, (byte) 1, (byte) 2);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Rule R2: for {@code a -> b *-> c} or {@code a *-> b -> c}, with {@code a *-o c},
     * orient {@code a *-> c}.
     */
    boolean ruleR2(CausalGraph graph) {
        boolean changed = false;
        for (int a = 0; a < variableCount; a++) {
            for (int c : graph.getAdjacent(a)) {
                if (at(graph, c, a) != 3) continue;
                for (int b : graph.getAdjacent(a)) {
                    if (b == c) continue;
                    if (!graph.isAdjacent(b, c)) continue;
                    // a -> b *-> c
                    boolean c1 = at(graph, a, b) == 1
                        && at(graph, b, a) == 2 && at(graph, c, b) == 2;
                    // a *-> b -> c
                    boolean c2 = at(graph, b, a) == 2
                        && at(graph, b, c) == 1 && at(graph, c, b) == 2;
                    if (c1 || c2) {
                        // Only the end at c becomes an arrowhead. The mark at a is kept as it was.
                        graph.setEdge(a, c, at(graph, a, c), (byte) 2);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Rule R3: for a collider {@code a *-> d <-* c} with {@code a} and {@code c}
     * nonadjacent, {@code a *-o b o-* c} and {@code b *-o d}, orient {@code b *-> d}.
     */
    boolean ruleR3(CausalGraph graph) {
        boolean changed = false;
        for (int d = 0; d < variableCount; d++) {
            for (int a : graph.getAdjacent(d)) {
                for (int c : graph.getAdjacent(d)) {
                    // a < c visits each unordered pair of collider parents once. Adjacent pairs
                    // are skipped because the collider must be unshielded.
                    if (a >= c) continue;
                    if (graph.isAdjacent(a, c)) continue;
                    // a *-> d <-* c collider
                    if (at(graph, d, a) != 2) continue;
                    if (at(graph, d, c) != 2) continue;
                    for (int b : graph.getAdjacent(d)) {
                        if (b == a || b == c) continue;
                        if (!graph.isAdjacent(a, b) || !graph.isAdjacent(c, b)) continue;
                        // a *-o b o-* c
                        if (at(graph, b, a) != 3) continue;
                        if (at(graph, b, c) != 3) continue;
                        // b *-o d (circle at d)
                        if (at(graph, d, b) != 3) continue;
                        // orient b *-> d
                        graph.setEdge(b, d, at(graph, b, d), (byte) 2);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Rule R4: discriminating paths. For {@code b o-* c} and a neighbour {@code a} of
     * {@code b} with {@code b *-> a} and {@code a -> c}, a node {@code w} with
     * {@code w *-> a} that is not adjacent to {@code c} and has a recorded separating set
     * with {@code c} decides the edge: if {@code b} is in that set, orient {@code b -> c};
     * otherwise, with {@link #discriminatingPathConfounding}, orient
     * {@code a <-> b <-> c}.
     * <p>
     * When no such witness is found and the length bound allows it, longer paths are
     * searched.
     */
    boolean ruleR4(CausalGraph graph) {
        // Bounds 0, 1 and 2 leave no room for a path <v, a, b, c>, so R4 returns at once. Both 3
        // and -1 fall through.
        if (maxDiscriminatingPathLength >= 0
                && maxDiscriminatingPathLength < DEFAULT_MAX_DISCRIMINATING_PATH_LENGTH) {
            return false; // rule R4 disabled
        }
        boolean changed = false;
        for (int b = 0; b < variableCount; b++) {
            for (int c : graph.getAdjacent(b)) {
                if (at(graph, b, c) != 3) continue; // need b o-* c
                // settled becomes true only when a witness with a recorded separator was found. It
                // stays true even when that witness, without confounding enabled, changed nothing.
                boolean settled = false;
                for (int a : graph.getAdjacent(b)) {
                    if (a == c) continue;
                    if (at(graph, a, b) != 2) continue; // need b *-> a
                    // isDirected(a, c) requires a tail at a and an arrowhead at c, which is the a
                    // -> c step of the shortest discriminating path.
                    if (!graph.isDirected(a, c)) continue; // need a -> c
                    for (int w : graph.getAdjacent(a)) {
                        if (w == b || w == c) continue;
                        if (graph.isAdjacent(w, c)) continue;
                        if (at(graph, a, w) != 2) continue; // need w *-> a
                        int[] sepWc = separatingSets.of(w, c);
                        // A pair with no recorded separator is not a witness, so the search moves
                        // on to the next w.
                        if (sepWc == null) continue; // no separator recorded
                        settled = true;
                        if (contains(sepWc, b)) {
                            graph.setEdge(b, c, (byte) 1, (byte) 2); // b -> c
                            changed = true;
                        } else if (discriminatingPathConfounding) {
                            // b is not in the separator of w and c: a <-> b <-> c
                            graph.setEdge(a, b, (byte) 2, (byte) 2);
                            // The a-b edge is written before b-c. Both edges get arrowheads at
                            // each end.
                            graph.setEdge(b, c, (byte) 2, (byte) 2);
                            changed = true;
                        }
                    }
                }
                // No short witness found: search longer discriminating paths unless only
                // the shortest are requested (see withMaxDiscriminatingPathLength).
                if (!settled
                        && maxDiscriminatingPathLength != DEFAULT_MAX_DISCRIMINATING_PATH_LENGTH
                        && at(graph, b, c) == 3) {
                    changed |= longerDiscriminatingPath(graph, b, c);
                }
            }
        }
        return changed;
    }

    /**
     * Breadth-first search for a discriminating path for {@code b} longer than the short
     * witness, extending through bidirected edges into parents of {@code c}. The first
     * witness with a recorded separating set decides the outcome.
     */
    private boolean longerDiscriminatingPath(CausalGraph graph, int b, int c) {
        // A bound of -1 means no limit. Integer.MAX_VALUE stands in for it, so only an empty
        // frontier ends the loop.
        int maxLength = maxDiscriminatingPathLength < 0 ? Integer.MAX_VALUE : maxDiscriminatingPathLength;
        boolean[] seen = new boolean[variableCount];
        int[] head = new int[variableCount];
        // b and c are marked seen, so a path never runs back through the ends of the triple.
        seen[b] = seen[c] = true;
        List<Integer> frontier = new java.util.ArrayList<>();
        for (int v : graph.getAdjacent(b)) {
            if (v == c) continue;
            if (at(graph, v, b) != 2 || !graph.isDirected(v, c)) continue;
            // head records the first node after b on each path. It is carried unchanged to every
            // node reached later, so a confounding result can orient head <-> b.
            seen[v] = true; head[v] = v; frontier.add(v);
        }
        // The first frontier nodes complete the four-node path <v, a, b, c>. Each round adds one
        // node, and the loop stops once length reaches the bound.
        int length = 3;
        while (!frontier.isEmpty() && length < maxLength) {
            length++;
            List<Integer> next = new java.util.ArrayList<>();
            for (int v : frontier) {
                for (int q : graph.getAdjacent(v)) {
                    // Only bidirected edges extend the path, and each added node must itself be a
                    // parent of c (q -> c).
                    if (seen[q] || at(graph, v, q) != 2 || at(graph, q, v) != 2) continue;
                    if (!graph.isDirected(q, c)) continue;
                    seen[q] = true; head[q] = head[v]; next.add(q);
                }
            }
            for (int v : next) {
                for (int w : graph.getAdjacent(v)) {
                    if (w == b || w == c || graph.isAdjacent(w, c) || at(graph, v, w) != 2) continue;
                    int[] sepWc = separatingSets.of(w, c);
                    if (sepWc == null) continue; // no separator recorded
                    if (contains(sepWc, b)) {
                        graph.setEdge(b, c, (byte) 1, (byte) 2); // b -> c
                        return true;
                    }
                    if (discriminatingPathConfounding) {
                        graph.setEdge(head[v], b, (byte) 2, (byte) 2);
                        graph.setEdge(b, c, (byte) 2, (byte) 2);
                        return true;
                    }
                    // Only the first witness with a recorded separator is used. Without
                    // confounding enabled it changes nothing and ends the search.
                    return false; // the first witness settled it
                }
            }
            frontier = next;
        }
        return false;
    }

    /** {@code a o-o b} with both ends circles. */
    private static boolean circleEdge(CausalGraph graph, int a, int b) {
        return graph.isAdjacent(a, b) && at(graph, a, b) == 3
            && at(graph, b, a) == 3;
    }

    /**
     * Rule R5: for {@code a o-o b} and an uncovered circle path
     * {@code <a, m1, ..., mn, b>} with {@code m1} not adjacent to {@code b} and {@code a}
     * not adjacent to {@code mn}, turn {@code a o-o b} and every edge of the path into
     * tail-tail edges. Paths are extended up to {@link #R5_MAX_PATH_LENGTH} nodes.
     */
    boolean ruleR5(CausalGraph graph) {
        boolean changed = false;
        for (int a = 0; a < variableCount; a++) {
            for (int b : graph.getAdjacent(a)) {
                // Only b greater than a passes, so each unordered circle edge is tried once.
                if (b < a || !circleEdge(graph, a, b)) continue;
                List<Integer> oriented = null;
                List<List<Integer>> queue = new java.util.ArrayList<>();
                for (int m : graph.getAdjacent(a)) {
                    // The first step must go to a node not adjacent to b, as the uncovered path
                    // requires.
                    if (m == b || !circleEdge(graph, a, m) || graph.isAdjacent(m, b)) continue;
                    queue.add(new java.util.ArrayList<>(java.util.Arrays.asList(a, m)));
                }
                while (!queue.isEmpty() && oriented == null) {
                    // Paths are taken from the end of the list, so the search runs depth-first.
                    // The first path found that closes at b is used.
                    List<Integer> path = queue.remove(queue.size() - 1);
                    int last = path.get(path.size() - 1);
                    int before = path.get(path.size() - 2);
                    for (int next : graph.getAdjacent(last)) {
                        // Skipping any next that is adjacent to before keeps every triple on the
                        // path uncovered. path.contains keeps the path simple.
                        if (path.contains(next) || !circleEdge(graph, last, next) || graph.isAdjacent(before, next)) {
                            continue;
                        }
                        if (next == b) {
                            // The close at b is accepted only if the path has at least three nodes
                            // and its last inner node is not adjacent to a.
                            if (path.size() >= 3 && !graph.isAdjacent(a, last)) {
                                oriented = new java.util.ArrayList<>(path);
                                oriented.add(b);
                                break;
                            }
                        } else if (path.size() < R5_MAX_PATH_LENGTH) {
                            List<Integer> grown = new java.util.ArrayList<>(path);
                            grown.add(next);
                            queue.add(grown);
                        }
                    }
                }
                if (oriented != null) {
                    // The a-b edge and every edge on the path become tail-tail.
                    graph.setEdge(a, b, (byte) 1, (byte) 1);
                    for (int i = 0; i + 1 < oriented.size(); i++) {
                        graph.setEdge(oriented.get(i), oriented.get(i + 1),
                            (byte) 1, (byte) 1);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Rules R6 and R7: {@code b o-* c} becomes {@code b -* c} when there is an
     * {@code a -- b} (R6), or an {@code a -o b} with {@code a} and {@code c} nonadjacent
     * (R7).
     */
    boolean ruleR6And7(CausalGraph graph) {
        boolean changed = false;
        for (int b = 0; b < variableCount; b++) {
            for (int c : graph.getAdjacent(b)) {
                if (at(graph, b, c) != 3) continue; // need b o-* c
                for (int a : graph.getAdjacent(b)) {
                    // The rule needs a tail at a on the a-b edge. The mark at b then chooses
                    // between R6 (a tail) and R7 (a circle).
                    if (a == c || at(graph, a, b) != 1) continue; // need a -* b
                    byte atB = at(graph, b, a);
                    // R6: a -- b; R7: a -o b with a and c nonadjacent
                    if (atB == 1 || atB == 3 && !graph.isAdjacent(a, c)) {
                        // turn the circle at b on b o-* c into a tail
                        graph.setEdge(b, c, (byte) 1, at(graph, c, b));
                        changed = true;
                        // The circle at b is gone, so other a cannot change this edge again.
                        break;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * R8: for {@code a -> b -> c} or {@code a -o b -> c}, with {@code a o-> c}, orient
     * {@code a -> c}.
     */
    boolean ruleR8(CausalGraph graph) {
        boolean changed = false;
        for (int a = 0; a < variableCount; a++) {
            for (int c : graph.getAdjacent(a)) {
                // need a o-> c
                if (at(graph, c, a) != 2) continue;
                if (at(graph, a, c) != 3) continue;
                for (int b : graph.getAdjacent(a)) {
                    if (b == c) continue;
                    if (!graph.isAdjacent(b, c)) continue;
                    if (at(graph, a, b) != 1) continue; // tail at a on a-b
                    // a -> b -> c or a -o b -> c
                    if ((at(graph, b, a) == 2 || at(graph, b, a) == 3)
                            && at(graph, b, c) == 1 && at(graph, c, b) == 2) {
                        graph.setEdge(a, c, (byte) 1, (byte) 2); // a -> c
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * R9: for {@code a o-> c} with an uncovered potentially directed path from {@code a}
     * to {@code c} whose second node is not adjacent to {@code c}, orient {@code a -> c}.
     */
    boolean ruleR9(CausalGraph graph) {
        boolean changed = false;
        for (int a = 0; a < variableCount; a++) {
            for (int c : graph.getAdjacent(a)) {
                if (at(graph, c, a) != 2) continue;
                if (at(graph, a, c) != 3) continue; // need a o-> c
                if (hasUncoveredPotentiallyDirectedPath(graph, a, c)) {
                    graph.setEdge(a, c, (byte) 1, (byte) 2); // a o-> c becomes a -> c
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Whether there is an uncovered potentially directed path from {@code a} to {@code c}
     * whose second node is not adjacent to {@code c}.
     */
    boolean hasUncoveredPotentiallyDirectedPath(CausalGraph graph, int a, int c) {
        return !secondNodesOfPotentiallyDirectedPaths(graph, a, c).isEmpty();
    }

    /**
     * Collect the second nodes of the uncovered potentially directed paths from {@code a}
     * to {@code c}, of up to {@link #MAX_PATH_LENGTH} nodes, whose second node is not
     * adjacent to {@code c}. Breadth-first over paths from {@code a}.
     */
    Set<Integer> secondNodesOfPotentiallyDirectedPaths(CausalGraph graph, int a, int c) {
        return secondNodesOfPotentiallyDirectedPaths(graph, a, c, true);
    }

    /**
     * As above; when {@code secondNonadjacent} is false, a second node adjacent to {@code c},
     * or {@code c} itself on a direct edge, is also collected.
     */
    private Set<Integer> secondNodesOfPotentiallyDirectedPaths(CausalGraph graph, int a, int c,
                                                               boolean secondNonadjacent) {
        Set<Integer> out = new LinkedHashSet<>();
        List<int[]> queue = new java.util.ArrayList<>();
        for (int k : graph.getAdjacent(a)) {
            if (k == c) {
                // A direct edge from a to c is a path whose second node is c itself.
                if (!secondNonadjacent && couldPointForward(graph, a, k)) out.add(k);
                continue;
            }
            // couldPointForward means no arrowhead at the near end and no tail at the far end. A
            // first step adjacent to c is excluded here when secondNonadjacent is set, as R9 requires.
            if (couldPointForward(graph, a, k) && !(secondNonadjacent && graph.isAdjacent(k, c))) {
                queue.add(new int[]{a, k});
            }
        }
        // The loop walks the queue by index while appending to it, so the search runs
        // breadth-first without removing items.
        for (int i = 0; i < queue.size(); i++) {
            int[] path = queue.get(i);
            int last = path[path.length - 1];
            for (int next : graph.getAdjacent(last)) {
                if (containsValue(path, next)) continue;
                if (!couldPointForward(graph, last, next)) continue;
                int second = path[path.length - 2];
                // Skipping any next that is adjacent to the node before last keeps the path
                // uncovered.
                if (graph.isAdjacent(second, next)) continue;
                if (next == c) {
                    // A path reaching c is recorded but not extended. The set keeps only distinct
                    // second nodes.
                    out.add(path[1]); // record the second node
                } else if (path.length + 1 <= MAX_PATH_LENGTH) {
                    int[] longer = java.util.Arrays.copyOf(path, path.length + 1);
                    longer[path.length] = next;
                    queue.add(longer);
                }
            }
        }
        return out;
    }

    /** Adjacent with no arrowhead at {@code x} and no tail at {@code y}, so the edge could point to {@code y}. */
    static boolean couldPointForward(CausalGraph graph, int x, int y) {
        return graph.isAdjacent(x, y)
            && at(graph, x, y) != 2
            && at(graph, y, x) != 1;
    }

    /** Whether {@code values} contains {@code value}. */
    static boolean containsValue(int[] values, int value) {
        for (int v : values) if (v == value) return true;
        return false;
    }

    /**
     * R10: for {@code a o-> c} where {@code c} has two nonadjacent parents {@code w} and
     * {@code x}, and uncovered potentially directed paths from {@code a} to {@code w} and
     * from {@code a} to {@code x} start with distinct, nonadjacent second nodes, orient
     * {@code a -> c}.
     */
    boolean ruleR10(CausalGraph graph) {
        boolean changed = false;
        for (int c = 0; c < variableCount; c++) {
            int[] parents = graph.getParents(c);
            // R10 needs two parents, so a node with fewer is skipped before any path search.
            if (parents.length < 2) continue;
            for (int a : graph.getAdjacent(c)) {
                // need a o-> c
                if (at(graph, c, a) != 2) continue; // arrowhead at c
                if (at(graph, a, c) != 3) continue; // circle at a
                // need two nonadjacent parents w, x reached from a through distinct,
                // nonadjacent second nodes.
                for (int i = 0; i < parents.length; i++) {
                    for (int j = i + 1; j < parents.length; j++) {
                        int w = parents[i], x = parents[j];
                        // A parent equal to a cannot serve as w or x, since the path would have to
                        // run from a to itself.
                        if (w == a || x == a) continue;
                        if (graph.isAdjacent(w, x)) continue;
                        Set<Integer> ow = secondNodesOfPotentiallyDirectedPaths(graph, a, w, false);
                        Set<Integer> ox = secondNodesOfPotentiallyDirectedPaths(graph, a, x, false);
                        boolean found = false;
                        for (int u : ow) {
                            for (int v : ox) {
                                // The same second node cannot serve both paths, so equal values
                                // are skipped.
                                if (u == v) continue;
                                if (!graph.isAdjacent(u, v)) found = true;
                            }
                        }
                        if (found) {
                            graph.setEdge(a, c, (byte) 1, (byte) 2);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    // --- Knowledge ---

    void applyKnowledge(CausalGraph graph) {
        // Add required edges (oriented a -> b), overriding adjacency.
        for (int[] req : knowledge.getRequiredEdges()) {
            // A required edge replaces whatever marks the pair had with a tail at req[0] and an
            // arrowhead at req[1]. If the pair was not adjacent, the edge is added.
            if (graph.isAdjacent(req[0], req[1])) {
                graph.setEdge(req[0], req[1], (byte) 1, (byte) 2);
            } else {
                graph.addDirected(req[0], req[1]);
            }
        }

        // Forbidden a -> b: a circle at a becomes an arrowhead, so a cannot be a cause of b.
        for (int a = 0; a < variableCount; a++) {
            for (int b = 0; b < variableCount; b++) {
                if (a == b || !graph.isAdjacent(a, b)) continue;
                if (!knowledge.isAllowed(a, b)) {
                    // markAt(b, a) is the mark at a. Only a circle there is replaced, so a mark
                    // that the rules already settled is left alone.
                    if (graph.markAt(b, a) == 3) {
                        // The arrowhead goes at a and the mark at b is kept.
                        graph.setEdge(a, b, (byte) 2, graph.markAt(a, b));
                    }
                }
            }
        }

        // Confounded: orient as a <-> b (hidden common cause). When the search found no
        // dependence between the pair, there is no edge to mark, so nothing is added and
        // the contradiction is logged instead.
        for (int a = 0; a < variableCount; a++) {
            // Starting b at a + 1 handles each unordered pair once.
            for (int b = a + 1; b < variableCount; b++) {
                if (!knowledge.isConfounded(a, b)) continue;
                if (graph.isAdjacent(a, b)) {
                    // A confounded pair gets arrowheads at both ends, replacing any orientation
                    // the rules gave it.
                    graph.setEdge(a, b, (byte) 2, (byte) 2);
                } else {
                    BLogger.logConditional("Knowledge says " + knowledge.nameOf(a) + " and "
                        + knowledge.nameOf(b) + " share an unmeasured cause, but the search found"
                        + " no dependence between them to explain, so there is no edge to mark;"
                        + " requiring the adjacency would state it as a finding.");
                }
            }
        }
    }

    // --- helpers ---

    /**
     * Collapse a PAG to a DAG by ignoring latent variables: orient every fully directed
     * edge ({@code a --> b} or {@code a <-- b}) as it is, and orient any remaining
     * edge - circle-circle (undetermined) or a bidirected {@code a <-> b} (a confounder) -
     * arbitrarily but acyclically. Edges that would close a cycle either way are dropped.
     */
    public static CausalGraph toDagIgnoringLatents(CausalGraph pag) {
        CausalGraph dag = new CausalGraph(pag.getVariableNames());
        List<int[]> other = new java.util.ArrayList<>();
        for (int[] e : pag.edgeList()) {
            int i = e[0], j = e[1];
            // Directed edges are placed first, so they take priority. One is reversed only when
            // its own direction would close a cycle.
            if (pag.isDirected(i, j) && !dag.wouldCreateCycle(i, j)) {
                dag.addDirected(i, j);             // i -> j
            } else if (pag.isDirected(j, i) && !dag.wouldCreateCycle(j, i)) {
                dag.addDirected(j, i);             // j -> i
            } else {
                other.add(e);                      // circle / bidirected: resolve acyclically next
            }
        }
        // The remaining edges are tried in one direction and then the other. An edge that would
        // close a cycle either way is left out.
        for (int[] e : other) {
            if (!dag.wouldCreateCycle(e[0], e[1])) dag.addDirected(e[0], e[1]);
            else if (!dag.wouldCreateCycle(e[1], e[0])) dag.addDirected(e[1], e[0]);
        }
        return dag;
    }

    /**
     * Describe a PAG in plain terms a non-expert can act on, counting its edges by kind:
     * how many are settled causal links, how many trace to an unmeasured common cause
     * (bidirected), how many fall in neither of those nor are circle-circle, and how many
     * remain undetermined.
     */
    public static List<String> describe(CausalGraph pag) {
        int causal = 0, bidirected = 0, partial = 0, undetermined = 0;
        for (int[] e : pag.edgeList()) {
            byte atI = pag.markAt(e[0], e[1]);
            byte atJ = pag.markAt(e[1], e[0]);
            // Bidirected is tested first, so an edge with arrowheads at both ends is never counted
            // as causal.
            if (atI == 2 && atJ == 2) bidirected++;                          // a <-> b
            else if ((atI == 2 && atJ == 1)
                     || (atJ == 2 && atI == 1)) causal++;                    // directed
            else if (atI == 3 && atJ == 3) undetermined++;                   // o-o
            else partial++;                                                  // any other combination
        }
        List<String> lines = new java.util.ArrayList<>();
        lines.add(causal + " edge(s) are causal with no sign of an unmeasured common cause");
        if (bidirected > 0)
            lines.add(bidirected + " edge(s) are explained by something unmeasured causing both"
                + " variables - modelling either as a cause of the other would be wrong");
        if (partial > 0)
            lines.add(partial + " edge(s) have one end settled and one not: the direction is known,"
                + " but whether a confounder also acts on the pair is not");
        if (undetermined > 0)
            lines.add(undetermined + " edge(s) are related in a way the data does not resolve at"
                + " either end");
        return lines;
    }

    /**
     * This is a linear scan of a small separator array. An empty set never contains b.
     */
    private static boolean contains(int[] set, int x) {
        for (int v : set) if (v == x) return true;
        return false;
    }

    /**
     * This key does not depend on argument order: the smaller index goes in the high 32 bits and
     * the larger in the low 32. For example, pairKey(5, 2) = (2 << 32) | 5 = 8589934597. Masking
     * hi with 0xffffffffL keeps a negative int from sign-extending over the high half.
     */
    private static long pairKey(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

}
