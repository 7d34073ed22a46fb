package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A score-and-search causal learner. It first prunes each variable's candidate parents using
 * local scores, then hill-climbs over the pruned space. Each candidate move is judged by its own
 * gain plus the averaged gain of the moves that would follow it.
 */
public class MahcSearch {

    /** Default number of pruning levels, i.e. the largest base parent set the prune step tries. */
    public static final int DEFAULT_PRUNING_IN_DEGREE = 3;

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;

    private int maxInDegree = Integer.MAX_VALUE;
    private int pruningInDegree = DEFAULT_PRUNING_IN_DEGREE;
    private CliqueCostGuard cliqueCostGuard = null;

    /** The prune mask built by the last {@link #searchDag()} call. */
    private boolean[][] prunedArcs;

    public MahcSearch(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    public MahcSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException(
                    "Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the score covers " + variableCount);
        }
    }

    /** Cap the in-degree of the DAG phase; values below 1 mean no cap. */
    public MahcSearch withMaxInDegree(int max) {
        this.maxInDegree = max < 1 ? Integer.MAX_VALUE : max;
        return this;
    }

    /**
     * Set how many pruning levels to run; level {@code n} tests candidates against a base of the
     * {@code n - 1} strongest surviving parents. Values below 1 disable pruning.
     */
    public MahcSearch withPruningInDegree(int inDegree) {
        this.pruningInDegree = Math.max(0, inDegree);
        return this;
    }

    /**
     * Bound the clique cost of the moves this search may take. {@code null}, the default,
     * leaves it unbounded.
     */
    public MahcSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    /** The pruning mask from the last search; {@code [a][b]} true means {@code a} is ruled out
     * as a parent of {@code b}. Exposed for inspection and testing. */
    boolean[][] getPrunedArcs() {
        return prunedArcs;
    }

    /** Learn the structure. Returns a DAG, or the equivalence-class CPDAG for score-equivalent scores. */
    public CausalGraph search() {
        CausalGraph dag = searchDag();
        CausalGraph result = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(dag) : dag;
        KnowledgeFinalisation.applyKnowledgeOrientations(result, knowledge);
        return result;
    }

    /** Prune the candidate parent sets, then hill-climb the score to a DAG (phase 2). */
    CausalGraph searchDag() {
        // Phase 1: which directed arcs are even worth considering?
        prunedArcs = prune();

        // Phase 2: hill climbing restricted to the surviving arcs.
        DagMoves moves = new DagMoves(score, knowledge)
                .withMaxInDegree(maxInDegree)
                .withForbiddenArcs(prunedArcs);
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        knowledge.seedAll(dag);

        // Moves refused on the clique budget since the last applied move; they are left out of
        // the candidates until the graph changes (see HillClimbSearch#removeRefused).
        Set<Long> refused = new HashSet<>();
        // Bounds the climb at 2·n·(n−1) iterations, with n−1 floored at 1; for 5 variables that is
        // 40. Refused moves use up iterations too, so the loop always ends even when every best
        // move is over budget.
        int maxIterations = 2 * variableCount * Math.max(1, variableCount - 1);
        for (int iter = 0; iter < maxIterations; iter++) {
            List<DagMoves.Move> candidates = moves.legalMoves(dag);
            HillClimbSearch.removeRefused(candidates, refused);
            if (candidates.isEmpty()) {
                break;
            }

            // Judge each candidate by its own gain plus the averaged gain of all moves that
            // follow it, so a move is preferred when it leaves good options open.
            double bestAverage = averagedGain(candidates);
            DagMoves.Move best = null;
            for (DagMoves.Move candidate : candidates) {
                CausalGraph neighbour = new CausalGraph(dag);
                DagMoves.apply(neighbour, candidate);
                // Follow-on moves are listed for the neighbour without the refused set, so a
                // refused move still counts toward another candidate's lookahead.
                double follow = averagedGain(moves.legalMoves(neighbour));
                double average = candidate.gain + follow;
                // The nearlyEqual check stops rounding noise from replacing an earlier, equally
                // good candidate. Ties therefore keep the first candidate in list order.
                if (average > bestAverage && !DagMoves.nearlyEqual(average, bestAverage)) {
                    bestAverage = average;
                    best = candidate;
                }
            }

            if (best == null) {
                break;
            }
            // Clique-size budget: a refused move is blocked until another move is applied.
            if (!DagMoves.withinBudget(dag, best, cliqueCostGuard)) {
                // Refusals only keep this move out of the next round's candidates. Clearing the
                // set after an applied move lets it compete again once the graph has changed.
                refused.add(DagMoves.key(best));
                continue;
            }
            DagMoves.apply(dag, best);
            refused.clear();
        }
        return dag;
    }

    /** The sum of the moves' gains divided by one more than the number of moves. */
    private static double averagedGain(List<DagMoves.Move> neighbourMoves) {
        double total = 0;
        for (DagMoves.Move move : neighbourMoves) {
            total += move.gain;
        }
        // The +1 in the divisor keeps an empty list at 0 and damps the mean. For gains 3 and 1 the
        // result is 4/3, not 2.
        return total / (1 + neighbourMoves.size());
    }

    // --- Phase 1: parent pruning ----------------------------------------------------------------

    /**
     * Build the prune mask. For each child, at each level take as base the strongest surviving
     * parents (one more per level) and rule out every remaining candidate whose addition does not
     * improve the child's local score over the base.
     */
    private boolean[][] prune() {
        boolean[][] pruned = new boolean[variableCount][variableCount];
        if (pruningInDegree < 1) {
            // An all-false mask still goes to DagMoves, so callers never get a null prunedArcs.
            return pruned; // no pruning: every arc remains in play
        }

        for (int child = 0; child < variableCount; child++) {
            // Score every allowed parent on its own with the child.
            double[] association = new double[variableCount];
            // Negative infinity marks parents the knowledge does not allow, and topSurvivors skips
            // them. A single-parent score that is itself −∞ is treated the same way.
            Arrays.fill(association, Double.NEGATIVE_INFINITY);
            for (int other = 0; other < variableCount; other++) {
                if (other == child) {
                    continue;
                }
                if (knowledge.isAllowed(other, child)) {
                    association[other] = score.localScore(child, new int[]{other});
                }
            }

            for (int level = 1; level <= pruningInDegree; level++) {
                // The base set: the (level - 1) strongest surviving parents.
                int[] conditioning = topSurvivors(child, association, pruned, level - 1);
                if (conditioning == null) {
                    break; // not enough surviving candidates to grow the set further
                }
                double base = score.localScore(child, conditioning);
                // A NaN or infinite base score would make every comparison below meaningless, so
                // this child's pruning stops at the last good level.
                if (!isFinite(base)) {
                    break;
                }
                for (int candidate = 0; candidate < variableCount; candidate++) {
                    if (candidate == child || pruned[candidate][child]
                            || contains(conditioning, candidate)) {
                        continue;
                    }
                    if (!knowledge.isAllowed(candidate, child)) {
                        continue;
                    }
                    double withCandidate = score.localScore(child, GesSearch.union(conditioning,
                            new int[]{candidate}));
                    // If adding the candidate buys no improvement beyond the base alone, rule
                    // the candidate out. Protected arcs stay in play.
                    if (base >= withCandidate && !knowledge.isProtected(candidate, child)) {
                        // Pruned marks are never cleared, so a candidate ruled out at one level
                        // stays out at every later level and in phase 2.
                        pruned[candidate][child] = true;
                    }
                }
            }
        }
        return pruned;
    }

    /** The top {@code count} surviving parents of {@code child} ranked by their single-parent score. */
    private int[] topSurvivors(int child, double[] association, boolean[][] pruned, int count) {
        if (count == 0) {
            // Level 1 uses the empty base, so each candidate is judged against the child having no
            // parents.
            return Score.EMPTY;
        }
        List<Integer> survivors = new ArrayList<>();
        for (int other = 0; other < variableCount; other++) {
            if (other == child || pruned[other][child]) {
                continue;
            }
            if (association[other] > Double.NEGATIVE_INFINITY) {
                survivors.add(other);
            }
        }
        if (survivors.size() < count) {
            // Null, not a shorter array, tells prune to stop at this level instead of testing
            // against a smaller base.
            return null;
        }
        // Descending by single-parent score. The sort is stable, so equal scores keep ascending
        // index order.
        survivors.sort((a, b) -> Double.compare(association[b], association[a]));
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = survivors.get(i);
        }
        return result;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
