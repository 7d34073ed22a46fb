package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * The single-edge moves of a greedy DAG search and their effect on the score. Each move changes
 * the local score of the nodes whose parent sets it alters, so its gain is priced from those
 * local scores alone.
 */
final class DagMoves {

    /** The kinds of single-edge move a greedy search may make. */
    enum Type { ADD, DELETE, REVERSE }

    /** A candidate move with the change it would make to the score. */
    static final class Move {

        final Type type;
        final int from;
        final int to;
        final double gain;

        Move(Type type, int from, int to, double gain) {
            this.type = type;
            this.from = from;
            this.to = to;
            this.gain = gain;
        }

        @Override
        public String toString() {
            return type + " " + from + (type == Type.REVERSE ? " <-> " : " -> ") + to
                    + String.format(" (%.4f)", gain);
        }
    }

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;
    /**
     * Integer.MAX_VALUE stands for no limit on parents.
     */
    private int maxInDegree = Integer.MAX_VALUE;
    private boolean[][] forbiddenArcs;

    DagMoves(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
    }

    /** @param maxInDegree the largest number of parents a node may acquire; values below one mean "unlimited" */
    DagMoves withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /**
     * Forbids whole arcs during the search, so that no move adds or reverses into one.
     *
     * @param forbiddenArcs {@code [from][to]} flags, or {@code null} for none
     */
    DagMoves withForbiddenArcs(boolean[][] forbiddenArcs) {
        this.forbiddenArcs = forbiddenArcs;
        return this;
    }

    /** @return the number of variables being searched over */
    int getVariableCount() {
        return variableCount;
    }

    /**
     * Enumerates every legal single-edge move for a DAG, priced against the score.
     *
     * @param dag the DAG being searched
     * @return every legal move with its gain
     */
    List<Move> legalMoves(CausalGraph dag) {
        List<Move> moves = new ArrayList<>();
        for (int from = 0; from < variableCount; from++) {
            for (int to = 0; to < variableCount; to++) {
                if (from == to) {
                    continue;
                }
                // Adding covers only non-adjacent pairs; both orientations are tried because the
                // loops visit (a, b) and (b, a).
                if (!dag.isAdjacent(from, to)) {
                    if (canAdd(dag, from, to)) {
                        moves.add(new Move(Type.ADD, from, to, addGain(dag, from, to)));
                    }
                    continue;
                }
                // Only arcs oriented from -> to are deleted or reversed here, so each present arc
                // is handled once, from its tail.
                if (!dag.isDirected(from, to)) {
                    continue;
                }
                if (canDelete(from, to)) {
                    moves.add(new Move(Type.DELETE, from, to, deleteGain(dag, from, to)));
                }
                if (canReverse(dag, from, to)) {
                    moves.add(new Move(Type.REVERSE, from, to, reverseGain(dag, from, to)));
                }
            }
        }
        return moves;
    }

    /**
     * Legality of adding {@code from -> to}: the pair is not adjacent, knowledge allows the arc,
     * it is not forbidden, the head has room for another parent and no cycle results.
     *
     * @param dag the DAG being searched
     * @param from the arc's tail
     * @param to   the arc's head
     * @return {@code true} iff the move may be made
     */
    boolean canAdd(CausalGraph dag, int from, int to) {
        return !dag.isAdjacent(from, to)
                && knowledge.isAllowed(from, to)
                && !isForbiddenArc(from, to)
                && dag.getParents(to).length < maxInDegree
                && !dag.wouldCreateCycle(from, to);
    }

    /** @return {@code true} iff a present edge may be removed: it is legal unless knowledge protects it */
    boolean canDelete(int from, int to) {
        return !knowledge.isProtected(from, to);
    }

    /**
     * @return {@code true} iff a present arc may be reversed: it is not required, the opposite arc
     * is allowed and not forbidden, its tail has room for another parent and no cycle results
     */
    boolean canReverse(CausalGraph dag, int from, int to) {
        if (!dag.isDirected(from, to) || knowledge.isRequired(from, to)
                || !knowledge.isAllowed(to, from) || isForbiddenArc(to, from)
                || dag.getParents(from).length >= maxInDegree) {
            return false;
        }
        // The present arc must be lifted first, since wouldCreateCycle would otherwise find the
        // path from -> to itself and report every reversal as cyclic; the arc is restored before
        // returning, leaving the DAG as it was.
        dag.removeEdge(from, to);
        boolean createsCycle = dag.wouldCreateCycle(to, from);
        dag.addDirected(from, to);
        return !createsCycle;
    }

    private boolean isForbiddenArc(int from, int to) {
        return forbiddenArcs != null && forbiddenArcs[from][to];
    }

    /** The change in {@code to}'s local score when {@code from} is added as a parent. */
    double addGain(CausalGraph dag, int from, int to) {
        int[] parents = dag.getParents(to);
        return score.localScore(to, GesSearch.union(parents, new int[]{from}))
                - score.localScore(to, parents);
    }

    /** The change in {@code to}'s local score when {@code from} is removed as a parent. */
    double deleteGain(CausalGraph dag, int from, int to) {
        int[] parents = dag.getParents(to);
        return score.localScore(to, GesSearch.difference(parents, new int[]{from}))
                - score.localScore(to, parents);
    }

    /** Losing {@code from -> to} then gaining {@code to -> from}, each priced against its own node. */
    double reverseGain(CausalGraph dag, int from, int to) {
        // The two gains are independent because each changes the parent set of a different node,
        // one for to and one for from.
        return deleteGain(dag, from, to) + addGain(dag, to, from);
    }

    /** Applies a move to the DAG in place. */
    static void apply(CausalGraph dag, Move move) {
        switch (move.type) {
            case ADD:
                dag.addDirected(move.from, move.to);
                break;
            case DELETE:
                dag.removeEdge(move.from, move.to);
                break;
            case REVERSE:
                // Removal must come before the opposite arc is added, or the pair would hold two
                // arcs at once.
                dag.removeEdge(move.from, move.to);
                dag.addDirected(move.to, move.from);
                break;
            default:
                throw new IllegalStateException("Unknown move type " + move.type);
        }
    }

    /**
     * Picks the highest-gaining move; a later move replaces the current best only if its gain is
     * higher by more than rounding. When {@code stableOrder} is given, the candidates are first
     * sorted by the positions of their endpoints and then by move type, so ties go to the first
     * move in that order.
     */
    static Move bestOf(List<Move> candidates, int[] stableOrder) {
        List<Move> scan = candidates;
        if (stableOrder != null && candidates.size() > 1) {
            scan = new ArrayList<>(candidates);
            scan.sort((a, b) -> compareInStableOrder(a, b, stableOrder));
        }
        Move best = null;
        for (Move candidate : scan) {
            if (best == null) {
                best = candidate;
                continue;
            }
            // A near-tie keeps the earlier candidate, so under a stable order the first move in
            // that order wins and rounding noise cannot swap the choice.
            if (candidate.gain > best.gain && !nearlyEqual(candidate.gain, best.gain)) {
                best = candidate;
            }
        }
        return best;
    }

    private static int compareInStableOrder(Move a, Move b, int[] stableOrder) {
        if (stableOrder[a.from] != stableOrder[b.from]) {
            return Integer.compare(stableOrder[a.from], stableOrder[b.from]);
        }
        if (stableOrder[a.to] != stableOrder[b.to]) {
            return Integer.compare(stableOrder[a.to], stableOrder[b.to]);
        }
        // Ties on both endpoints are broken by enum order: ADD, then DELETE, then REVERSE.
        return Integer.compare(a.type.ordinal(), b.type.ordinal());
    }

    /** @return {@code true} iff two gains are equal to within rounding */
    static boolean nearlyEqual(double a, double b) {
        // Relative tolerance above magnitude one and absolute below it; for gains near 1000 the
        // allowed difference is 1e-6.
        return Math.abs(a - b) <= 1e-9 * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
    }

    /** A key identifying a move by its type and endpoints. */
    static long key(Move move) {
        // Type in bits 40 and up, from in bits 20 to 39, to in the low 20 bits; the key is unique
        // only while indices stay below 2^20.
        return ((long) move.type.ordinal() << 40) | ((long) move.from << 20) | move.to;
    }

    /**
     * @return {@code true} iff applying the move leaves the DAG within the clique budget. Without
     * an active guard, and for deletions, this is always true; additions are checked by the guard
     * directly and reversals by applying the move to a copy.
     */
    static boolean withinBudget(CausalGraph dag, Move move, CliqueCostGuard guard) {
        // Deleting an arc cannot enlarge any clique, so deletions always pass.
        if (guard == null || guard.isDisabled() || move.type == Type.DELETE) {
            return true;
        }
        if (move.type == Type.ADD) {
            return guard.allowsAdding(dag, move.from, move.to);
        }
        // Reversal is checked on a copy so that the searched DAG is never changed by this test.
        CausalGraph candidate = new CausalGraph(dag);
        apply(candidate, move);
        return guard.isWithinBudget(candidate);
    }
}
