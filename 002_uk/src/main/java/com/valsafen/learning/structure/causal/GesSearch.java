package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Greedy Equivalence Search over Markov equivalence classes.
 *
 * <p>The forward phase inserts edges {@code X->Y} where {@code NA[Y,X] ∪ T} is a clique that blocks
 * every semidirected path from {@code Y} to {@code X}; the backward phase deletes edges where
 * {@code NA[Y,X] \ H} is a clique. Moves are applied to the CPDAG and the result is re-canonicalised
 * after each step.</p>
 *
 * <p>For scores that are not score-equivalent the search can instead run on a DAG representative
 * of each class: inserts and deletes are evaluated on the nearest member DAG, and covered edge
 * reversals climb to the best member of a class.</p>
 *
 * <p>Prior knowledge (required, forbidden and protected edges), a clique cost guard, a maximum
 * in-degree and an optional faithfulness screen restrict the moves considered.</p>
 */
public class GesSearch {

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;
    private int maxSubsetSize = 3;
    private int maxInDegree = Integer.MAX_VALUE;
    private CliqueCostGuard cliqueCostGuard = null;
    private boolean verbose = false;
    /** run the backward phase on a DAG representative for non-score-equivalent scores */
    private boolean dagBackwardPhase = true;
    /** run the whole search on a DAG representative for non-score-equivalent scores */
    private boolean dagForwardPhase = true;
    /** assume faithfulness and screen out pairs the score never scores as an effect */
    private boolean faithfulnessAssumed = false;
    /** with faithfulness assumed, also score the reverse direction before screening a pair out */
    private boolean symmetricFirstStep = false;
    /** pairs excluded from the forward phase by the faithfulness assumption (last search) */
    private int faithfulnessScreenedPairs = 0;
    private final List<String> log = new ArrayList<>();

    /**
     * Construct a search with no prior knowledge.
     *
     * @param score decomposable local scoring function
     */
    public GesSearch(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    /**
     * Construct a search constrained by prior knowledge.
     *
     * @param score     decomposable local scoring function
     * @param knowledge prior knowledge
     */
    public GesSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount() + " variables but the score covers " + variableCount);
        }
    }

    /**
     * Set the maximum size of the subset {@code T} explored by the insert/delete operators.
     * Larger values give a more thorough climb at higher cost. Default 3.
     *
     * @param size maximum subset size (0 restricts the search to single edges)
     * @return this search
     */
    public GesSearch withMaxSubsetSize(int size) {
        // Negative sizes are clamped to 0, which limits T and H to the empty set.
        this.maxSubsetSize = Math.max(0, size);
        return this;
    }

    /**
     * Install a clique cost guard. Candidate inserts whose resulting graph the guard finds over
     * budget are refused, and refused moves are remembered and skipped. A disabled guard accepts
     * every move. Null means no guard.
     *
     * @param guard clique cost guard, or null
     * @return this search
     */
    public GesSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    /**
     * Set the maximum number of parents any single node may acquire during the forward search.
     * Default is unbounded.
     *
     * @param max maximum in-degree (values below 1 are treated as unbounded)
     * @return this search
     */
    public GesSearch withMaxInDegree(int max) {
        this.maxInDegree = max < 1 ? Integer.MAX_VALUE : max;
        return this;
    }

    /**
     * Enable verbose logging of individual search moves.
     *
     * @param verbose true to record accepted moves
     * @return this search
     */
    public GesSearch withVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * The log accumulated by {@link #search()} when verbose logging is enabled.
     *
     * @return log lines
     */
    public List<String> getLog() {
        return log;
    }

    /**
     * Select whether the backward phase runs on a DAG representative for non-score-equivalent
     * scores. Default true. With a score-equivalent score this has no effect.
     *
     * @param dagBackwardPhase true for the DAG-based backward phase
     * @return this search
     */
    public GesSearch withDagBackwardPhase(boolean dagBackwardPhase) {
        this.dagBackwardPhase = dagBackwardPhase;
        return this;
    }

    /**
     * Select whether the forward phase runs on a DAG representative for non-score-equivalent
     * scores. Default true. See {@link #search()}.
     *
     * @param dagForwardPhase true to run the DAG forward search
     * @return this search
     */
    public GesSearch withDagForwardPhase(boolean dagForwardPhase) {
        this.dagForwardPhase = dagForwardPhase;
        return this;
    }

    /**
     * Assume faithfulness: a non-adjacent pair whose single-parent score gain is not an effect is
     * screened out of the forward phase. This over-prunes when dependence only shows in context.
     * Default false.
     *
     * @param faithfulnessAssumed true to screen pairs the score never scores as an effect
     * @return this search
     */
    public GesSearch withFaithfulnessAssumed(boolean faithfulnessAssumed) {
        this.faithfulnessAssumed = faithfulnessAssumed;
        return this;
    }

    /**
     * Under the faithfulness assumption, for non-score-equivalent scores, also try the reverse
     * direction of a pair before screening it out, so only a pair that scores no effect in both
     * directions is screened. Default false.
     *
     * @param symmetricFirstStep true to try the reverse direction when the first scores no effect
     * @return this search
     */
    public GesSearch withSymmetricFirstStep(boolean symmetricFirstStep) {
        this.symmetricFirstStep = symmetricFirstStep;
        return this;
    }

    /**
     * The number of variable pairs the faithfulness assumption screened out of the most recent
     * search. Zero unless {@link #withFaithfulnessAssumed(boolean)} is on.
     *
     * @return screened pair count
     */
    public int getFaithfulnessScreenedPairs() {
        return faithfulnessScreenedPairs;
    }

    /**
     * Run the search and return the learned graph.
     * <p>For non-score-equivalent scores with {@code dagForwardPhase} set, the forward phase runs on
     * a DAG representative; with {@code dagBackwardPhase} also set, the class is then climbed by
     * covered edge reversals and the backward phase runs on the DAG too, and the DAG is returned.
     * Otherwise the forward result is converted to a CPDAG for the CPDAG backward phase.
     * <p>Without the DAG forward phase, the CPDAG forward phase runs first; for non-score-equivalent
     * scores with {@code dagBackwardPhase} set, the backward phase then runs on a DAG
     * representative, else on the CPDAG.
     *
     * @return learned graph
     */
    public CausalGraph search() {
        CausalGraph graph = new CausalGraph(score.getVariableNames());

        // required edges are fixed
        seedRequiredEdges(graph);

        if (!score.isScoreEquivalent() && dagForwardPhase) {
            // full search on a DAG representative
            CausalGraph dagFrom = GraphTransforms.cpdagToDag(graph, knowledge);
            // cpdagToDag may return null when the seeded required edges admit no
            // knowledge-respecting DAG; the CPDAG search below then handles it.
            if (dagFrom != null) {
                forwardSearchOnDag(dagFrom);
                if (dagBackwardPhase) {
                    // move to the best member of the class before deleting
                    climbWithinClass(dagFrom);
                    backwardSearchOnDag(dagFrom);
                    return dagFrom;
                }
                // no DAG backward phase: prune the forward result with the CPDAG backward phase
                CausalGraph back = GraphTransforms.dagToCpdag(dagFrom);
                copyEdges(back, graph);
                backwardPhase(graph);
                // CPDAG results can keep undirected edges that the knowledge decides; DAG results
                // are returned without this step because every edge is already directed.
                applyKnowledgeOrientations(graph);
                return graph;
            }
            // no DAG extension: fall back to the CPDAG search
        }

        // forward phase on the CPDAG
        forwardPhase(graph);

        // backward phase on a DAG representative of the forward result
        if (!score.isScoreEquivalent() && dagBackwardPhase) {
            CausalGraph dag = GraphTransforms.cpdagToDag(graph, knowledge);
            if (dag != null) {
                climbWithinClass(dag);
                backwardSearchOnDag(dag);
                return dag;
            }
        }
        // score-equivalent search or a class with no DAG extension: CPDAG backward phase
        backwardPhase(graph);
        applyKnowledgeOrientations(graph);
        return graph;
    }

    /**
     * Repeatedly reverse the covered edge with the largest score gain until no reversal improves
     * the score. Reversing a covered edge keeps the equivalence class, so only the local scores of
     * the two endpoints change. Required edges and reversals into disallowed directions are skipped.
     *
     * @param dag starting DAG (mutated to the best member reached)
     */
    private void climbWithinClass(CausalGraph dag) {
        while (true) {
            // Starting the best gain at 0 means only a strict improvement is applied.
            double bestGain = 0;
            int bestX = -1;
            int bestY = -1;
            for (int[] edge : dag.edgeList()) {
                // identify source and target
                int x = dag.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int y = (x == edge[0]) ? edge[1] : edge[0];
                int[] px = dag.getParents(x);
                int[] py = dag.getParents(y);
                // only covered edges (parents of y are the parents of x plus x) are reversed
                if (!Arrays.equals(py, union(px, new int[]{x}))) {
                    continue;
                }
                if (knowledge.isRequired(x, y) || !knowledge.isAllowed(y, x)) {
                    continue;
                }
                // Only the two endpoints change parents under a covered reversal. x gains y as a
                // parent and y falls back to the parents of x. The gain is new minus old for those
                // two local scores alone.
                double gain = score.localScore(x, union(px, new int[]{y})) + score.localScore(y, px)
                        - score.localScore(x, px) - score.localScore(y, py);
                // The 1e-9 margin keeps rounding noise from counting as an improvement. Without
                // it, two reversals that score the same could alternate and the loop might never
                // end.
                if (gain > bestGain + 1e-9) {
                    bestGain = gain;
                    bestX = x;
                    bestY = y;
                }
            }
            // bestX stays -1 only when no covered, allowed reversal gains more than the margin;
            // that is the only way out of the loop.
            if (bestX < 0) {
                return;
            }
            dag.removeEdge(bestX, bestY);
            dag.addDirected(bestY, bestX);
        }
    }

    /**
     * Orient undirected edges by the prior knowledge and close the orientations with Meek's rules.
     * Required edges are oriented as required. Other undirected edges are oriented when exactly one
     * direction is allowed and the orientation creates no cycle.
     */
    private void applyKnowledgeOrientations(CausalGraph graph) {
        if (knowledge.isEmpty()) {
            return;
        }
        boolean changed = false;
        // orient required edges as required
        for (int[] edge : knowledge.getRequiredEdges()) {
            // A required edge that is adjacent but not already pointing the required way is set to
            // the required direction, even if the CPDAG had compelled it the other way.
            if (graph.isAdjacent(edge[0], edge[1]) && !graph.isDirected(edge[0], edge[1])) {
                graph.removeEdge(edge[0], edge[1]);
                graph.addDirected(edge[0], edge[1]);
                changed = true;
            }
        }
        // orient the remaining undirected edges by knowledge where it does not close a cycle
        for (int[] edge : graph.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            if (!graph.isUndirected(i, j)) {
                continue;
            }
            boolean forward = knowledge.isAllowed(i, j);
            boolean backward = knowledge.isAllowed(j, i);
            if (forward == backward) {
                continue; // both or neither allowed — no knowledge-driven direction
            }
            int from = forward ? i : j;
            int to = forward ? j : i;
            // An orientation that would close a cycle is skipped and the edge stays undirected.
            if (!graph.wouldCreateCycle(from, to)) {
                graph.removeEdge(i, j);
                graph.addDirected(from, to);
                changed = true;
            }
        }
        if (changed) {
            // Meek closure runs only after something changed, to propagate the new orientations.
            GraphTransforms.meekClosure(graph);
        }
    }

    /**
     * Seed required edges into the initial empty graph.
     *
     * @param graph graph to seed
     */
    private void seedRequiredEdges(CausalGraph graph) {
        // place required edges
        knowledge.seedAll(graph);
        // make sure we start with operating on a valid CPDAG with required edges
        if (graph.getEdgeCount() > 0) {
            // Seeded edges may not form a canonical CPDAG; canonicalising first lets the insert
            // operators see a valid class.
            canonicalise(graph);
        }
    }

    /**
     * Forward phase: repeatedly apply the best insert until no insertion yields an effective gain.
     * Inserts refused by the clique cost guard or by the knowledge are remembered and skipped.
     *
     * @param graph working CPDAG
     */
    private void forwardPhase(CausalGraph graph) {
        // moves refused by the clique cost guard or by the knowledge are not retried
        Set<Long> refused = new HashSet<>();
        Set<String> refusedByKnowledge = new HashSet<>();
        // faithfulness assumption: screen out pairs never scored as effects
        boolean[][] screened = faithfulnessScreen(graph);
        while (true) {
            Move best = bestInsert(graph, refused, refusedByKnowledge, screened);
            // A best move whose gain is not an effect ends the phase. bestInsert returns the
            // overall best, so no weaker move could be an effect either, assuming isEffectEdge is
            // monotone in the gain.
            if (best == null || !score.isEffectEdge(best.gain)) {
                return;
            }
            // a move over the clique budget is refused; remember it so it is not retried, and let
            // the next-best move through
            if (!withinCliqueBudget(graph, best)) {
                refused.add(moveKey(best));
                continue;
            }
            // The insert is tried on a copy so that a move the knowledge rejects after
            // canonicalisation leaves the working graph untouched.
            CausalGraph next = new CausalGraph(graph);
            applyInsert(next, best);
            canonicalise(next);
            if (!admitsKnowledge(next)) {
                // Knowledge refusals are keyed by edge and subset, so another subset for the same
                // edge can still be tried, unlike clique-budget refusals.
                refusedByKnowledge.add(moveSignature(best));
                continue;
            }
            copyEdges(next, graph);
            if (verbose) {
                log.add(String.format("insert %s -> %s (gain %.4f)", graph.getName(best.x), graph.getName(best.y), best.gain));
            }
        }
    }

    /**
     * Whether the clique cost guard accepts the graph after the insert. Always true when no guard
     * is installed or the guard is disabled.
     *
     * @param graph   working CPDAG
     * @param move    candidate insertion
     * @return true when the move may proceed
     */
    private boolean withinCliqueBudget(CausalGraph graph, Move move) {
        if (cliqueCostGuard == null || cliqueCostGuard.isDisabled()) {
            return true;
        }
        CausalGraph candidate = new CausalGraph(graph);
        applyInsert(candidate, move);
        return cliqueCostGuard.isWithinBudget(candidate);
    }

    /**
     * A move identity for the refused-move memory: which edge would be added.
     *
     * @param move candidate insertion
     * @return encoded identity
     */
    private static long moveKey(Move move) {
        // x goes in the upper 32 bits and y in the lower 32, so each ordered pair maps to its own
        // key. The mask stops sign extension of y; x = 1, y = 2 gives 4294967298.
        return ((long) move.x << 32) | (move.y & 0xffffffffL);
    }

    /**
     * The faithfulness screen. Each non-adjacent pair without a required edge is scored as a single
     * parent-child edge; a pair whose gain is not an effect is screened out of the forward phase.
     * With the symmetric first step enabled and a non-score-equivalent score, the reverse direction
     * is also tried, so only a pair with no effect in both directions is screened.
     *
     * @param graph working graph
     * @return symmetric screen matrix, or null when the assumption is off
     */
    private boolean[][] faithfulnessScreen(CausalGraph graph) {
        faithfulnessScreenedPairs = 0;
        if (!faithfulnessAssumed) {
            return null;
        }
        List<String> names = score.getVariableNames();
        boolean[][] screened = new boolean[variableCount][variableCount];
        int[] none = new int[0];
        for (int i = 0; i < variableCount; i++) {
            for (int j = i + 1; j < variableCount; j++) {
                // adjacent and required pairs are never screened
                if (graph.isAdjacent(i, j) || knowledge.isRequired(i, j) || knowledge.isRequired(j, i)) {
                    continue;
                }
                // score the edge from the variable with the lexicographically smaller name
                int from = names.get(i).compareTo(names.get(j)) <= 0 ? i : j;
                int to = (from == i) ? j : i;
                boolean effect = score.isEffectEdge(score.localScore(to, new int[]{from}) - score.localScore(to, none));
                // symmetric first step: also try the reverse direction
                if (!effect && symmetricFirstStep && !score.isScoreEquivalent()) {
                    effect = score.isEffectEdge(score.localScore(from, new int[]{to}) - score.localScore(from, none));
                }
                if (!effect) {
                    // Both cells are set, so a screened pair is skipped whichever of its two nodes
                    // the insert loops take as parent.
                    screened[i][j] = true;
                    screened[j][i] = true;
                    faithfulnessScreenedPairs++;
                }
            }
        }
        if (verbose) {
            log.add(String.format("faithfulness assumed: %d pairs screened out", faithfulnessScreenedPairs));
        }
        return screened;
    }

    /**
     * Find the admissible insert with the highest local-score gain. The subset {@code T} is drawn
     * from neighbours of the child that are not adjacent to the parent.
     *
     * @param graph      working CPDAG
     * @param refused    moves refused by the clique cost guard, keyed by edge
     * @param refusedByKnowledge moves refused by the knowledge
     * @param screened   faithfulness screen matrix (symmetric), or null when the assumption is off
     * @return the best admissible insert, or null if none exists
     */
    private Move bestInsert(CausalGraph graph, Set<Long> refused, Set<String> refusedByKnowledge, boolean[][] screened) {
        Move best = null;
        for (int y = 0; y < variableCount; y++) {
            // a node that already has the in-degree cap can accept no further parent
            if (graph.getParents(y).length >= maxInDegree) {
                continue;
            }
            for (int x = 0; x < variableCount; x++) {
                if (x == y) {
                    continue;
                }
                // only non-adjacent pairs can receive an edge
                if (graph.isAdjacent(x, y)) {
                    continue;
                }
                if (!knowledge.isAllowed(x, y)) {
                    continue;
                }
                // faithfulness: skip a pair the score never scores as an effect
                if (screened != null && screened[x][y]) {
                    continue;
                }
                // a move refused by the clique budget is not retried
                if (refused.contains(((long) x << 32) | (y & 0xffffffffL))) {
                    continue;
                }
                int[] na = neighboursAdjacentTo(graph, y, x);
                int[] candidates = neighboursNotAdjacentTo(graph, y, x);
                for (int[] t : subsets(candidates, maxSubsetSize)) {
                    int[] naT = union(na, t);
                    if (!isClique(graph, naT)) {
                        continue;
                    }
                    if (!everySemiDirectedPathBlocked(graph, y, x, naT)) {
                        continue;
                    }
                    // inserting must not push the child past the in-degree cap
                    int[] parents = graph.getParents(y);
                    // The conditioning set is NA ∪ T together with the current parents of Y. Y's
                    // in-degree after the insert is that size plus one for X. With a cap of 3 and
                    // two in base, the move gives three parents and is allowed.
                    int[] base = union(naT, parents);
                    if (base.length + 1 > maxInDegree) {
                        continue;
                    }
                    if (refusedByKnowledge.contains(signature(x, y, t))) {
                        continue;
                    }
                    // The gain is Y's local score with X added to base, minus its score without X.
                    // This assumes localScore is decomposable, so no other node's score changes.
                    double gain = score.localScore(y, union(base, new int[]{x})) - score.localScore(y, base);
                    if (best == null || gain > best.gain) {
                        best = new Move(x, y, t, gain);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Apply an insert move: add the directed edge and orient the edges from the subset into the
     * child.
     *
     * @param graph working CPDAG to mutate
     * @param move  insert move
     */
    private void applyInsert(CausalGraph graph, Move move) {
        graph.addDirected(move.x, move.y);
        for (int t : move.set) {
            // The marks (1, 2) set on t–y are taken to make t a parent of y, the same orientation
            // addDirected gives. Each subset member then points into the child, as the insert
            // operator requires.
            graph.setEdge(t, move.y, (byte) 1, (byte) 2);
        }
    }

    /**
     * Forward phase on a DAG representative. Each admissible insert is applied to the DAG's CPDAG,
     * realised as the nearest member DAG, moved to the best member of its class, and scored by the
     * change in local scores of the nodes whose parents changed. The insert with the greatest gain
     * is applied while its gain is an effect. The clique cost guard and in-degree cap apply as in
     * the CPDAG forward phase.
     *
     * @param dag starting DAG (mutated in place)
     */
    public void forwardSearchOnDag(CausalGraph dag) {
        // The class is first moved to its best member, so later gains are measured against the
        // best-scoring DAG and not an arbitrary extension.
        ClassMembers.toBestMember(dag, score, knowledge);
        double[] local = new double[variableCount];
        for (int v = 0; v < variableCount; v++) {
            local[v] = score.localScore(v, dag.getParents(v));
        }
        // moves refused by the clique cost guard
        Set<Long> refused = new HashSet<>();
        // faithfulness assumption: screen out pairs the score never scores as an effect
        boolean[][] screened = faithfulnessScreen(dag);
        while (true) {
            CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
            // The topological order of the current DAG gives the orientation that nearestMember
            // tries first. This keeps the candidate DAG as close as possible to the current one.
            int[] rank = rankOf(dag.topologicalOrder());
            CausalGraph bestMember = null;
            Move best = null;
            double bestGain = 0;
            for (int y = 0; y < variableCount; y++) {
                for (int x = 0; x < variableCount; x++) {
                    if (x == y) {
                        continue;
                    }
                    // only non-adjacent pairs can receive an edge; knowledge-excluded directions skipped
                    if (cpdag.isAdjacent(x, y)) {
                        continue;
                    }
                    if (!knowledge.isAllowed(x, y)) {
                        continue;
                    }
                    // faithfulness: skip a pair the score never scores as an effect
                    if (screened != null && screened[x][y]) {
                        continue;
                    }
                    // moves refused by the clique cost guard are not retried
                    if (refused.contains(((long) x << 32) | (y & 0xffffffffL))) {
                        continue;
                    }
                    int[] na = neighboursAdjacentTo(cpdag, y, x);
                    int[] candidates = neighboursNotAdjacentTo(cpdag, y, x);
                    for (int[] t : subsets(candidates, maxSubsetSize)) {
                        int[] naT = union(na, t);
                        if (!isClique(cpdag, naT)) {
                            continue;
                        }
                        if (!everySemiDirectedPathBlocked(cpdag, y, x, naT)) {
                            continue;
                        }
                        CausalGraph next = new CausalGraph(cpdag);
                        applyInsert(next, new Move(x, y, t, 0));
                        canonicalise(next);
                        CausalGraph member = nearestMember(next, rank);
                        if (member == null) {
                            continue;
                        }
                        ClassMembers.toBestMember(member, score, knowledge);
                        double gain = 0;
                        boolean tooManyParents = false;
                        for (int v = 0; v < variableCount; v++) {
                            int[] parents = member.getParents(v);
                            // Only nodes whose parent set changed add to the gain, compared
                            // against the cached local scores. This is valid only while local[]
                            // matches dag, so it is refreshed after every applied move.
                            if (!Arrays.equals(parents, dag.getParents(v))) {
                                // the in-degree cap applies to every node whose parent set changes
                                if (parents.length > maxInDegree) {
                                    tooManyParents = true;
                                    break;
                                }
                                gain += score.localScore(v, parents) - local[v];
                            }
                        }
                        if (tooManyParents) {
                            continue;
                        }
                        // first strictly-greater move wins ties — deterministic by enumeration order
                        if (gain > bestGain + 1e-9) {
                            bestGain = gain;
                            best = new Move(x, y, t, gain);
                            bestMember = member;
                        }
                    }
                }
            }
            if (best == null || !score.isEffectEdge(best.gain)) {
                break;
            }
            // a move the clique cost guard refuses is remembered and the search retried without it
            if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled()
                    && !cliqueCostGuard.isWithinBudget(bestMember)) {
                refused.add(moveKey(best));
                continue;
            }
            copyEdges(bestMember, dag);
            // The cache is rebuilt after the DAG changes; stale entries would corrupt the gain of
            // the next iteration.
            for (int v = 0; v < variableCount; v++) {
                local[v] = score.localScore(v, dag.getParents(v));
            }
            if (verbose) {
                log.add(String.format("insert %s -> %s (gain %.4f)", dag.getName(best.x), dag.getName(best.y), best.gain));
            }
        }
    }

    /**
     * Run the CPDAG backward phase on the given graph.
     *
     * @param graph CPDAG to prune
     */
    public void backwardEquivalenceSearch(CausalGraph graph) {
        backwardPhase(graph);
    }

    private void backwardPhase(CausalGraph graph) {
        Set<String> refusedByKnowledge = new HashSet<>();
        while (true) {
            Move best = bestDelete(graph, refusedByKnowledge);
            if (best == null || !score.isEffectEdge(best.gain)) {
                break;
            }
            CausalGraph next = new CausalGraph(graph);
            applyDelete(next, best);
            canonicalise(next);
            if (!admitsKnowledge(next)) {
                refusedByKnowledge.add(moveSignature(best));
                continue;
            }
            copyEdges(next, graph);
            if (verbose) {
                log.add(String.format("delete %s - %s (gain %.4f)", graph.getName(best.x), graph.getName(best.y), best.gain));
            }
        }
    }

    /**
     * Backward phase on a DAG representative. Each admissible delete is applied to the DAG's CPDAG,
     * realised as the nearest member DAG and scored by the change in local scores of the nodes whose
     * parents changed. The delete with the greatest gain is applied while its gain is an effect.
     * Edges protected by the knowledge in either direction are not deleted.
     *
     * @param dag starting DAG (mutated in place)
     */
    public void backwardSearchOnDag(CausalGraph dag) {
        double[] local = new double[variableCount];
        for (int v = 0; v < variableCount; v++) {
            local[v] = score.localScore(v, dag.getParents(v));
        }
        while (true) {
            CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
            int[] rank = rankOf(dag.topologicalOrder());
            CausalGraph bestMember = null;
            Move best = null;
            double bestGain = 0;
            for (int y = 0; y < variableCount; y++) {
                for (int x = 0; x < variableCount; x++) {
                    if (x == y) {
                        continue;
                    }
                    // The loops visit both orders of each pair. Requiring x→y or an undirected x–y
                    // means a directed edge is deleted only from the parent's side, while an
                    // undirected edge is tried from both sides.
                    if (!cpdag.isAdjacent(x, y) || !(cpdag.isDirected(x, y) || cpdag.isUndirected(x, y))) {
                        continue;
                    }
                    // Protection in either direction blocks the delete here. bestDelete checks
                    // only (x, y), but a directed edge is only ever visited from its parent side.
                    if (knowledge.isProtected(x, y) || knowledge.isProtected(y, x)) {
                        continue;
                    }
                    int[] na = neighboursAdjacentTo(cpdag, y, x);
                    // NA \ H must remain a clique
                    for (int[] h : subsets(na, maxSubsetSize)) {
                        // The delete operator is valid only when NA[Y,X] \ H is a clique; other
                        // subsets are skipped before any graph is built.
                        if (!isClique(cpdag, difference(na, h))) {
                            continue;
                        }
                        CausalGraph next = new CausalGraph(cpdag);
                        applyDelete(next, new Move(x, y, h, 0));
                        canonicalise(next);
                        CausalGraph member = nearestMember(next, rank);
                        if (member == null) {
                            continue;
                        }
                        double gain = 0;
                        for (int v = 0; v < variableCount; v++) {
                            int[] parents = member.getParents(v);
                            if (!Arrays.equals(parents, dag.getParents(v))) {
                                gain += score.localScore(v, parents) - local[v];
                            }
                        }
                        if (gain > bestGain + 1e-9) {
                            bestGain = gain;
                            best = new Move(x, y, h, gain);
                            bestMember = member;
                        }
                    }
                }
            }
            if (best == null || !score.isEffectEdge(best.gain)) {
                break;
            }
            copyEdges(bestMember, dag);
            for (int v = 0; v < variableCount; v++) {
                local[v] = score.localScore(v, dag.getParents(v));
            }
            if (verbose) {
                log.add(String.format("delete %s - %s (gain %.4f)", dag.getName(best.x), dag.getName(best.y), best.gain));
            }
        }
    }

    /**
     * Orient every undirected edge of the CPDAG by the given node rank. If that creates a cycle,
     * changes the class or violates the knowledge, fall back to a knowledge-respecting DAG
     * extension of the CPDAG.
     *
     * @param cpdag graph after a move
     * @param rank  node rank in the orientation order
     * @return a member DAG respecting the knowledge, or null if none is found
     */
    private CausalGraph nearestMember(CausalGraph cpdag, int[] rank) {
        CausalGraph dag = new CausalGraph(cpdag);
        for (int[] edge : cpdag.edgeList()) {
            if (!cpdag.isUndirected(edge[0], edge[1])) {
                continue;
            }
            dag.removeEdge(edge[0], edge[1]);
            // Each undirected edge points from the node earlier in the current DAG's order to the
            // later one. With a valid order this reproduces existing orientations where possible.
            if (rank[edge[0]] < rank[edge[1]]) {
                dag.addDirected(edge[0], edge[1]);
            } else {
                dag.addDirected(edge[1], edge[0]);
            }
        }
        // The ranked orientation is accepted only if it is acyclic, gives back exactly the same
        // CPDAG, and obeys the knowledge; otherwise the knowledge-aware extension is used, and
        // null means no acceptable member.
        if (!dag.hasDirectedCycle() && sameMarks(GraphTransforms.dagToCpdag(dag), cpdag) && respectsKnowledge(dag)) {
            return dag;
        }
        // fall back to a DAG extension that takes the knowledge into account
        dag = GraphTransforms.cpdagToDag(cpdag, knowledge);
        return (dag != null && respectsKnowledge(dag)) ? dag : null;
    }

    /**
     * @param dag DAG to check
     * @return true if no edge has a direction forbidden by the knowledge
     */
    private boolean respectsKnowledge(CausalGraph dag) {
        if (knowledge.isEmpty()) {
            return true;
        }
        for (int[] edge : dag.edgeList()) {
            int from = dag.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
            int to = (from == edge[0]) ? edge[1] : edge[0];
            if (!knowledge.isAllowed(from, to)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param a first CPDAG
     * @param b second CPDAG
     * @return true if every pair of nodes carries the same edge marks
     */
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
     * @param order full topological order
     * @return node rank in the order (rank[node])
     */
    private static int[] rankOf(int[] order) {
        int[] rank = new int[order.length];
        for (int position = 0; position < order.length; position++) {
            rank[order[position]] = position;
        }
        return rank;
    }

    /**
     * Find the admissible delete with the highest local-score gain: every edge {@code X-Y} or
     * {@code X->Y} not protected by the knowledge, with a subset {@code H} of {@code NA[Y,X]} such
     * that {@code NA\H} is a clique.
     *
     * @param graph current CPDAG
     * @param refusedByKnowledge moves refused by the knowledge
     * @return the best admissible delete, or null if none exists
     */
    private Move bestDelete(CausalGraph graph, Set<String> refusedByKnowledge) {
        Move best = null;
        for (int y = 0; y < variableCount; y++) {
            for (int x = 0; x < variableCount; x++) {
                if (x == y) {
                    continue;
                }
                if (!graph.isAdjacent(x, y) || !(graph.isDirected(x, y) || graph.isUndirected(x, y))) {
                    continue;
                }
                if (knowledge.isProtected(x, y)) {
                    continue;
                }
                int[] na = neighboursAdjacentTo(graph, y, x);
                for (int[] h : subsets(na, maxSubsetSize)) {
                    int[] remainder = difference(na, h);
                    if (!isClique(graph, remainder)) {
                        continue;
                    }
                    if (refusedByKnowledge.contains(signature(x, y, h))) {
                        continue;
                    }
                    int[] parents = graph.getParents(y);
                    // conditioning set of Y after the delete: NA \ H and the parents of Y, without X
                    int[] before = removeValue(union(remainder, parents), x);
                    double gain = score.localScore(y, before) - score.localScore(y, union(before, new int[]{x}));
                    if (best == null || gain > best.gain) {
                        best = new Move(x, y, h, gain);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Apply a delete move: remove the edge and orient the edges from {@code Y} into each node of
     * {@code H}, and from {@code X} too when the removed edge was undirected.
     *
     * @param graph working CPDAG to mutate
     * @param move  delete move
     */
    private void applyDelete(CausalGraph graph, Move move) {
        // The edge type is read before removal, because afterwards it can no longer be known
        // whether X must also be oriented into H.
        boolean wasUndirected = graph.isUndirected(move.x, move.y);
        graph.removeEdge(move.x, move.y);
        for (int h : move.set) {
            // Y gets an edge into each node of H; for an undirected X–Y edge X does too, as the
            // delete operator requires. The mark pair (1, 2) is the same one applyInsert uses for
            // a parent-to-child edge.
            graph.setEdge(move.y, h, (byte) 1, (byte) 2);
            if (wasUndirected) {
                graph.setEdge(move.x, h, (byte) 1, (byte) 2);
            }
        }
    }

    /**
     * Whether a CPDAG honours the knowledge: no directed edge points in a disallowed direction or
     * against a required edge, and the class has a DAG extension respecting the knowledge.
     *
     * @param cpdag canonical CPDAG
     * @return true when no orientation is contradicted
     */
    private boolean admitsKnowledge(CausalGraph cpdag) {
        if (knowledge.isEmpty()) {
            return true;
        }
        for (int[] edge : cpdag.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            // a directed edge contradicts a disallowed direction or a link required the other way round
            if (cpdag.isDirected(i, j) && (!knowledge.isAllowed(i, j) || knowledge.isRequired(j, i))) {
                return false;
            }
            if (cpdag.isDirected(j, i) && (!knowledge.isAllowed(j, i) || knowledge.isRequired(i, j))) {
                return false;
            }
        }
        // Edges that stay undirected must also admit some orientation that respects the knowledge;
        // this is checked by asking for a knowledge-aware extension.
        return GraphTransforms.cpdagToDag(cpdag, knowledge) != null;
    }

    /**
     * The identity of a move by its edge and subset.
     *
     * @param move move to identify
     * @return identity string
     */
    private static String moveSignature(Move move) {
        return signature(move.x, move.y, move.set);
    }

    /**
     * An identity for a move, independent of the order its subset was built in.
     *
     * @param x   insert source or deleted parent
     * @param y   child
     * @param set operator subset
     * @return identity string
     */
    private static String signature(int x, int y, int[] set) {
        int[] sorted = Arrays.copyOf(set, set.length);
        Arrays.sort(sorted);
        // The subset is sorted before encoding, so the same edge and set give the same key
        // whatever order the set was built in. For example, x = 1, y = 4 with set {5, 2} gives
        // "1>4:[2, 5]".
        return x + ">" + y + ":" + Arrays.toString(sorted);
    }

    /**
     * Convert a PDAG to the canonical CPDAG of one of its DAG extensions (leaving the input
     * unchanged if no DAG extension exists).
     *
     * @param graph graph to canonicalise in place
     */
    private void canonicalise(CausalGraph graph) {
        // If the PDAG has no DAG extension, the graph is left exactly as it is; callers then check
        // the result with admitsKnowledge or nearestMember.
        CausalGraph dag = GraphTransforms.cpdagToDag(graph);
        if (dag == null) {
            return;
        }
        CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
        copyEdges(cpdag, graph);
    }

    /**
     * Copy all edges (including orientations) from one graph into another, in place.
     *
     * @param from source graph
     * @param into target graph, cleared then refilled
     */
    private static void copyEdges(CausalGraph from, CausalGraph into) {
        into.clearEdges();
        for (int i = 0; i < from.size(); i++) {
            for (int j = i + 1; j < from.size(); j++) {
                if (from.isAdjacent(i, j)) {
                    // The marks are copied as markAt(j, i) then markAt(i, j), the same pair order
                    // used for setEdge elsewhere. This keeps each orientation as it was, and into
                    // is cleared first so no stale edge remains.
                    into.setEdge(i, j, from.markAt(j, i), from.markAt(i, j));
                }
            }
        }
    }

    /**
     * @param graph graph
     * @param y     node whose neighbours are considered
     * @param x     excluded neighbour
     * @return neighbours of y (other than x) that are adjacent to x
     */
    private static int[] neighboursAdjacentTo(CausalGraph graph, int y, int x) {
        int[] neighbours = graph.getNeighbours(y);
        int[] buffer = new int[neighbours.length];
        int n = 0;
        for (int candidate : neighbours) {
            if (candidate == x) {
                continue;
            }
            if (graph.isAdjacent(candidate, x)) {
                buffer[n++] = candidate;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * @param graph graph
     * @param y     node whose neighbours are considered
     * @param x     excluded neighbour
     * @return neighbours of y (other than x) that are not adjacent to x
     */
    private static int[] neighboursNotAdjacentTo(CausalGraph graph, int y, int x) {
        int[] neighbours = graph.getNeighbours(y);
        int[] buffer = new int[neighbours.length];
        int n = 0;
        for (int candidate : neighbours) {
            if (candidate == x) {
                continue;
            }
            if (!graph.isAdjacent(candidate, x)) {
                buffer[n++] = candidate;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * @param graph graph
     * @param nodes subset of nodes
     * @return true if every pair of nodes in the subset is adjacent
     */
    private static boolean isClique(CausalGraph graph, int[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                if (!graph.isAdjacent(nodes[i], nodes[j])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether every semidirected path from {@code from} to {@code to} is blocked by nodes of
     * {@code blockers}, following only undirected edges and edges directed away from the current node.
     *
     * @param graph    graph
     * @param from     path start
     * @param to       path end
     * @param blockers blocking nodes
     * @return true if every semidirected path is blocked
     */
    private static boolean everySemiDirectedPathBlocked(CausalGraph graph, int from, int to, int[] blockers) {
        boolean[] blocked = new boolean[graph.size()];
        for (int b : blockers) {
            blocked[b] = true;
        }
        // A start node inside the blocker set means no path can leave it, so the check reports
        // every path blocked; in the insert operators the start is the child, which is never in
        // NA[Y,X] ∪ T because those are its own neighbours.
        if (blocked[from]) {
            // start itself blocked by a blocker -> all paths blocked
            return true;
        }
        boolean[] seen = new boolean[graph.size()];
        int[] stack = new int[graph.size()];
        int top = 0;
        stack[top++] = from;
        seen[from] = true;
        while (top > 0) {
            int node = stack[--top];
            if (node == to) {
                // found an unblocked path
                return false;
            }
            for (int next = 0; next < graph.size(); next++) {
                if (seen[next] || blocked[next]) {
                    continue;
                }
                // Only undirected edges and edges pointing away from the current node are
                // followed, so a path that would enter a node against an arrow is never extended;
                // that is what makes the traversal semidirected.
                if (graph.isUndirected(node, next) || graph.isDirected(node, next)) {
                    // Marking a node as seen when it is pushed, not when it is popped, keeps each
                    // node on the stack at most once, so the stack of graph size never overflows.
                    seen[next] = true;
                    stack[top++] = next;
                }
            }
        }
        // no unblocked path reached 'to'
        return true;
    }

    /**
     * @param source  source nodes
     * @param maxSize maximum subset size
     * @return all subsets of the source with size from 0 to maxSize
     */
    static List<int[]> subsets(int[] source, int maxSize) {
        List<int[]> out = new ArrayList<>();
        // The empty subset is always included, so a size of 0 still tries each single edge with T
        // or H empty.
        out.add(new int[0]);
        // Capping at the source length keeps the combination loops from asking for more elements
        // than exist.
        int limit = Math.min(maxSize, source.length);
        for (int size = 1; size <= limit; size++) {
            collectSubsets(source, size, 0, new int[size], 0, out);
        }
        return out;
    }

    private static void collectSubsets(int[] source, int size, int start, int[] current, int depth, List<int[]> out) {
        if (depth == size) {
            out.add(Arrays.copyOf(current, size));
            return;
        }
        // The upper bound leaves enough elements for the positions still to fill, so no branch
        // recurses without being able to finish. Subsets come out in source order with no repeats.
        for (int i = start; i <= source.length - (size - depth); i++) {
            current[depth] = source[i];
            collectSubsets(source, size, i + 1, current, depth + 1, out);
        }
    }

    /**
     * @param a first array
     * @param b second array
     * @return ascending deduplicated union
     */
    static int[] union(int[] a, int[] b) {
        int max = 0;
        for (int v : a) {
            max = Math.max(max, v);
        }
        for (int v : b) {
            max = Math.max(max, v);
        }
        // The membership table is sized by the largest value, so both inputs must hold
        // non-negative node indices; a negative value would throw. Two empty inputs give a table
        // of one slot and an empty result.
        boolean[] in = new boolean[max + 1];
        int n = 0;
        for (int v : a) {
            if (!in[v]) {
                in[v] = true;
                n++;
            }
        }
        for (int v : b) {
            if (!in[v]) {
                in[v] = true;
                n++;
            }
        }
        int[] out = new int[n];
        int at = 0;
        // Walking the table in index order is what makes the result ascending; climbWithinClass
        // depends on this when it compares parent arrays with Arrays.equals.
        for (int v = 0; v < in.length; v++) {
            if (in[v]) {
                out[at++] = v;
            }
        }
        return out;
    }

    /**
     * @param source source array
     * @param remove values to remove
     * @return source minus the remove set, order preserved
     */
    static int[] difference(int[] source, int[] remove) {
        int[] buffer = new int[source.length];
        int n = 0;
        for (int v : source) {
            boolean removed = false;
            for (int r : remove) {
                if (v == r) {
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                buffer[n++] = v;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    private static int[] removeValue(int[] source, int value) {
        return difference(source, new int[]{value});
    }

    /**
     * A candidate edge operation: insert/delete on edge (x,y) with an operator subset, and its score gain.
     */
    private static final class Move {
        final int x;
        final int y;
        final int[] set;
        final double gain;

        Move(int x, int y, int[] set, double gain) {
            this.x = x;
            this.y = y;
            this.set = set;
            this.gain = gain;
        }
    }

}
