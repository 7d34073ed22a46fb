package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * <b>Tabu Search</b> structure search.
 *
 * Like {@link HillClimbSearch} it is a search over DAGs with a decomposable
 * score and the same {@link DagMoves} neighbourhood (single-arc add, delete and
 * reverse). The difference is the traversal policy, which lets the search escape
 * local optima instead of stopping at the first one:
 *
 * <ul>
 *   <li><b>Memory.</b> Each visited DAG is summarised by a Zobrist-style
 *       signature &mdash; the XOR of one random 64-bit key per existing arc. An
 *       arc move toggles that arc's key, so the signature of a one-move
 *       neighbour is obtained in O(1) from the current one. The signatures of
 *       the last {@link #tabuListLength} visited states are kept on a bounded
 *       tabu list.</li>
 *   <li><b>Tabu rule.</b> A candidate neighbour is <i>tabu</i> if it reproduces
 *       one of those recently-visited states. Tabu moves are forbidden.</li>
 *   <li><b>Always take the best non-tabu move.</b> From each current DAG the
 *       search takes the best <i>legal, non-tabu</i> move &mdash; even when that
 *       move is a downhill one. This is what separates Tabu Search from greedy
 *       hill climbing, which stops at a local max.</li>
 * </ul>
 *
 * The walk stops after {@link #nonImprovingLimit} consecutive moves that fail to
 * set a new best score. The best DAG seen is returned: a DAG for a
 * non-score-equivalent score, or a CPDAG for a score-equivalent one,
 * via {@link GraphTransforms#dagToCpdag(CausalGraph)}.
 */
public class TabuSearch {

    /** Default length of the tabu list (number of recently-visited DAGs remembered). */
    public static final int DEFAULT_TABU_LIST_LENGTH = 10;

    /** Default number of consecutive non-improving moves tolerated before stopping. */
    public static final int DEFAULT_NON_IMPROVING_LIMIT = 10;

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;

    // ---- configuration ----
    private int maxInDegree = Integer.MAX_VALUE;
    private CliqueCostGuard cliqueCostGuard = null;

    /** When {@code true}, stable search: the ordering is fixed and only edges are searched. */
    private boolean stable = false;
    /** Categorical data used to compute the stable ordering. */
    private DiscreteDataset categoricalData = null;

    /** Maximum number of recently-visited DAG signatures kept on the tabu list. */
    private int tabuListLength = DEFAULT_TABU_LIST_LENGTH;

    /** Stop after this many consecutive moves that do not improve the best score. */
    private int nonImprovingLimit = DEFAULT_NON_IMPROVING_LIMIT;

    /** One random 64-bit key per ordered (i, j) pair; an arc contributes its key to the signature. */
    private final long[][] arcKeys;

    public TabuSearch(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    public TabuSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        // The key table and the moves are indexed by score variable, so the knowledge must cover
        // exactly the same variable count.
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the score covers " + variableCount);
        }
        this.arcKeys = new long[variableCount][variableCount];
        // A fixed seed makes the arc keys, and so every signature and tabu decision, repeat
        // identically from run to run for the same variable count.
        Random random = new Random(20260914L);
        for (int i = 0; i < variableCount; i++) {
            for (int j = 0; j < variableCount; j++) {
                arcKeys[i][j] = random.nextLong();
            }
        }
    }

    /** Cap the in-degree of any node. Values below 1 mean unlimited. */
    public TabuSearch withMaxInDegree(int max) {
        // Anything below 1, including 0 and negative values, is treated as no cap.
        this.maxInDegree = max < 1 ? Integer.MAX_VALUE : max;
        return this;
    }

    /** Attach a clique-cost guard that refuses moves exceeding its budget. */
    public TabuSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    /** Stable search. When true, the ordering is fixed and only the edges are searched. */
    public TabuSearch withStable(boolean stable) {
        this.stable = stable;
        return this;
    }

    /** The categorical data used by the stable ordering (see {@link #withStable(boolean)}). */
    public TabuSearch withCategoricalData(DiscreteDataset categoricalData) {
        this.categoricalData = categoricalData;
        return this;
    }

    /**
     * Set the length of the tabu list. A longer list forbids a longer history of
     * recent states, so the search must move further before it may revisit them;
     * a value of 0 (or less) disables the tabu memory entirely. The default is
     * {@link #DEFAULT_TABU_LIST_LENGTH}.
     */
    public TabuSearch withTabuListLength(int length) {
        this.tabuListLength = Math.max(0, length);
        return this;
    }

    /**
     * Set how many consecutive moves may pass without setting a new best score
     * before the search stops (at least 1; the default is
     * {@link #DEFAULT_NON_IMPROVING_LIMIT}).
     */
    public TabuSearch withNonImprovingLimit(int limit) {
        // The limit is at least 1, so the loop always runs at least once unless no legal move
        // exists.
        this.nonImprovingLimit = Math.max(1, limit);
        return this;
    }

    /**
     * Run the tabu search in the DAG space and return the result: the best
     * (highest-scoring) DAG as a DAG for a non-score-equivalent score, or its
     * CPDAG for a score-equivalent one.
     */
    public CausalGraph search() {
        CausalGraph dag = searchDag();
        // A score-equivalent score cannot distinguish DAGs within an equivalence class:
        // report the CPDAG. A non-score-equivalent score is reported as the DAG itself.
        CausalGraph result = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(dag) : dag;
        // Re-assert the knowledge orientations on the returned graph.
        KnowledgeFinalisation.applyKnowledgeOrientations(result, knowledge);
        return result;
    }

    /** The tabu walk itself; returns the best DAG found. */
    CausalGraph searchDag() {
        DagMoves moves = new DagMoves(score, knowledge).withMaxInDegree(maxInDegree);
        // Positions are null unless the search is stable, and bestOf then receives no fixed
        // ordering.
        int[] positions = stable
                ? StableOrder.positions(StableOrder.compute(score, knowledge, maxInDegree, categoricalData))
                : null;

        CausalGraph dag = new CausalGraph(score.getVariableNames());
        knowledge.seedAll(dag);
        CausalGraph best = new CausalGraph(dag);
        double bestScore = score.score(dag);
        double currentScore = bestScore;

        // Bounded FIFO tabu list (the recently-visited DAG signatures) plus a set for
        // O(1) membership tests.
        Deque<Long> tabuOrder = new ArrayDeque<>();
        Set<Long> tabu = new HashSet<>();
        long signature = signatureOf(dag);
        // The starting DAG is remembered first, so the walk cannot come straight back to it.
        remember(signature, tabuOrder, tabu);

        // Moves the clique-cost guard has refused from the current state.
        Set<Long> refused = new HashSet<>();
        int sinceImprovement = 0;

        // Walk till no improvement in the best score for nonImprovingLimit moves, always
        // taking the best legal, non-tabu, clique-affordable move (it may be downhill).
        while (sinceImprovement < nonImprovingLimit) {
            List<DagMoves.Move> candidates = moves.legalMoves(dag);
            HillClimbSearch.removeRefused(candidates, refused);
            // Tabu filtering runs after refused moves are removed, and both run before choosing,
            // so the best remaining move is taken even when it lowers the score.
            removeTabu(candidates, dag, signature, tabu);

            DagMoves.Move move = DagMoves.bestOf(candidates, positions);
            // A null move means every legal move was refused or tabu. The walk ends early with the
            // best DAG seen so far.
            if (move == null) {
                break; // no legal non-tabu move remains
            }
            // A move over the clique budget is not taken. Its key is recorded and the loop repeats
            // from the same state, so the next pass picks the best of the rest without counting a
            // step.
            if (!DagMoves.withinBudget(dag, move, cliqueCostGuard)) {
                refused.add(DagMoves.key(move));
                continue;
            }

            // Take the move, update the signature incrementally, and re-evaluate the score.
            signature ^= signatureDelta(move);
            DagMoves.apply(dag, move);
            currentScore = score.score(dag);
            // Refusals are tied to the graph they were judged on. Any applied move can change
            // clique sizes, so the whole set is cleared rather than kept.
            refused.clear(); // the clique sizes changed; previously-refused moves may be affordable again
            // The new current state goes on the tabu list at once, so no immediate next move can
            // return to it, including undoing the last move.
            remember(signature, tabuOrder, tabu);

            // A new best must be strictly higher and not nearly equal. Moving sideways between
            // equal-scoring DAGs still counts toward nonImprovingLimit, which stops plateaus from
            // running forever.
            if (currentScore > bestScore && !DagMoves.nearlyEqual(currentScore, bestScore)) {
                bestScore = currentScore;
                // A copy is stored because dag keeps changing during the walk.
                best = new CausalGraph(dag); // a new best: reset the non-improving counter
                sinceImprovement = 0;
            } else {
                sinceImprovement++;
            }
        }
        return best;
    }

    // ------------------------------------------------------------ tabu mechanics

    /**
     * Drop every candidate whose resulting DAG signature is on the tabu list.
     *
     * @param candidates legal, unrefused candidate moves (mutated in place)
     * @param dag        the current DAG
     * @param signature  the current DAG's signature
     * @param tabu       the set of signatures currently forbidden
     */
    private void removeTabu(List<DagMoves.Move> candidates, CausalGraph dag, long signature, Set<Long> tabu) {
        if (tabu.isEmpty()) {
            return;
        }
        Iterator<DagMoves.Move> it = candidates.iterator();
        while (it.hasNext()) {
            // The candidate's signature is computed without applying the move: XOR with the delta
            // gives the neighbour's signature, so filtering costs O(1) per candidate.
            if (tabu.contains(signature ^ signatureDelta(it.next()))) {
                it.remove();
            }
        }
    }

    /** Record a signature as visited, maintaining the bounded FIFO tabu list. */
    private void remember(long signature, Deque<Long> order, Set<Long> tabu) {
        // With a length of 0 the set stays empty, and removeTabu returns early, so no move is ever
        // tabu.
        if (tabuListLength <= 0) {
            return; // a zero-length tabu list remembers nothing
        }
        order.addLast(signature);
        tabu.add(signature);
        // FIFO eviction keeps only the newest tabuListLength signatures. With a length of 3, the
        // fourth visit evicts the first, which then becomes legal again.
        while (order.size() > tabuListLength) {
            tabu.remove(order.removeFirst());
        }
    }

    /**
     * The Zobrist-style signature of a DAG: the XOR of one random key per arc.
     * A directed arc and the reverse of the same pair contribute different keys,
     * so a reversal changes the signature just as it changes the graph.
     */
    private long signatureOf(CausalGraph dag) {
        long signature = 0L;
        for (int[] edge : dag.edgeList()) {
            // Only directed arcs contribute to the signature. Seeded undirected edges leave it
            // unchanged, so graphs that differ only in them share a signature.
            if (dag.isDirected(edge[0], edge[1])) {
                signature ^= arcKeys[edge[0]][edge[1]];
            } else if (dag.isDirected(edge[1], edge[0])) {
                signature ^= arcKeys[edge[1]][edge[0]];
            }
            // Undirected edges carry no arc key.
        }
        return signature;
    }

    /**
     * The signature change produced by a move, in O(1).
     *
     * A move toggles the arc {@code move.from -> move.to}: an ADD inserts it, a
     * DELETE removes it. A REVERSE removes {@code from -> to} and inserts
     * {@code to -> from}, so it XORs both corresponding keys. The result satisfies
     * {@code signatureOf(after) == signatureOf(before) ^ signatureDelta(move)}.
     */
    private long signatureDelta(DagMoves.Move move) {
        switch (move.type) {
            case ADD:
            case DELETE:
                // ADD and DELETE both flip the same key because XOR is its own inverse: adding and
                // then deleting an arc restores the signature.
                return arcKeys[move.from][move.to];
            case REVERSE:
                // A reversal toggles both directed keys of the pair. If keys are k(a,b) and
                // k(b,a), reversing a->b XORs out k(a,b) and XORs in k(b,a).
                return arcKeys[move.from][move.to] ^ arcKeys[move.to][move.from];
            default:
                throw new IllegalStateException("Unknown move type " + move.type);
        }
    }
}
