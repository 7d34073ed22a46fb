package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * For every variable, the parent sets that score better than all of their subsets,
 * each kept with its score.
 *
 * <p>Sets are listed as bitmasks over the {@link Knowledge} indices, so at most
 * {@value #MAX_VARIABLES} variables are supported. Running out of time is not treated
 * as completion: {@link #build(Score, Knowledge, int, long, long)} throws
 * {@link Stopped} when the deadline passes or the caller is interrupted.
 */
public final class ParentSetCandidates {

    /** A parent set is a {@code long} bit mask, so at most this many variables. */
    public static final int MAX_VARIABLES = 64;

    /** The default cap on how many local scores {@link #build(Score, Knowledge, int)} may spend. */
    public static final long DEFAULT_MAX_SCORED = 50_000_000L;

    private final int variableCount;

    /** {@code masks[child][i]} is the i th kept parent set. */
    private final long[][] masks;

    /** The score of the matching entry of {@link #masks}. */
    private final double[][] scores;

    /** {@code partners[child]}: the variables the knowledge commands adjacent to it. */
    private final long[] partners;

    private final long scored;

    private final long buildMillis;

    /** Whether some child's search was pruned by the score's superset bound. */
    private final boolean bounded;

    private ParentSetCandidates(long[][] masks, double[][] scores, long[] partners, long scored,
            long buildMillis, boolean bounded) {
        this.variableCount = masks.length;
        this.masks = masks;
        this.scores = scores;
        this.partners = partners;
        this.scored = scored;
        this.buildMillis = buildMillis;
        this.bounded = bounded;
    }

    /**
     * Builds the listing with a default cap on the local scores it may spend.
     *
     * @param score the local score
     * @param knowledge the structural knowledge
     * @param maxParents the parent cap, {@code <= 0} meaning unlimited
     * @return the listing
     */
    public static ParentSetCandidates build(Score score, Knowledge knowledge, int maxParents) {
        return build(score, knowledge, maxParents, DEFAULT_MAX_SCORED);
    }

    /**
     * Builds the listing with no time limit.
     *
     * @param score the local score
     * @param knowledge the structural knowledge
     * @param maxParents the parent cap, {@code <= 0} meaning unlimited
     * @param maxScored the most local scores the listing may spend
     * @return the listing
     * @see #build(Score, Knowledge, int, long, long)
     */
    public static ParentSetCandidates build(Score score, Knowledge knowledge, int maxParents,
            long maxScored) {
        return build(score, knowledge, maxParents, maxScored, Long.MAX_VALUE);
    }

    /**
     * Builds the listing, keeping the local-score count to {@code maxScored} and the
     * wall-clock work to {@code deadline}.
     *
     * <p>Both caps are checked while scoring, as well as before each child's search,
     * so a single child cannot run far past either of them.
     *
     * @param score the local score
     * @param knowledge the structural knowledge
     * @param maxParents the parent cap, {@code <= 0} meaning unlimited
     * @param maxScored the most local scores the listing may spend
     * @param deadline the wall-clock instant
     * @return the listing
     * @throws StructureLearningException when the local-score ceiling is reached
     * @throws Stopped when the deadline passes or the caller is interrupted
     */
    public static ParentSetCandidates build(Score score, Knowledge knowledge, int maxParents,
            long maxScored, long deadline) {
        int n = score.getVariableCount();
        if (n > MAX_VARIABLES)
            throw new StructureLearningException("Parent sets are 64-bit masks, so at most " + MAX_VARIABLES
                    + " variables; got " + n);
        if (knowledge.getVariableCount() != n)
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the score covers " + n);
        // A cap below 1 becomes n, which no parent set can exceed.
        int cap = maxParents < 1 ? n : maxParents;
        long start = System.currentTimeMillis();
        long[][] masks = new long[n][];
        double[][] scores = new double[n][];
        long[] partners = new long[n];
        AtomicLong counter = new AtomicLong();
        AtomicBoolean bounded = new AtomicBoolean();
        // Recorded here because the children may be listed on other threads; an
        // interrupt of the calling thread is then found by asking it directly
        Thread caller = Thread.currentThread();
        // Stop before any work if already interrupted or past the deadline
        if (caller.isInterrupted() || System.currentTimeMillis() > deadline)
            throw new Stopped(0);
        Listing listing = new Listing(score, cap, maxScored, deadline, caller, counter);
        // If any child throws, Stopped or a failure, the whole build fails and no partial listing
        // is returned.
        Parallel.forEach(n, child -> listFor(listing, knowledge, child, masks, scores, partners, bounded));
        return new ParentSetCandidates(masks, scores, partners, counter.get(),
                System.currentTimeMillis() - start, bounded.get());
    }

    /**
     * What the listing checks while it scores, shared by every child's search.
     */
    private static final class Listing {

        final Score score;

        final int cap;

        final long maxScored;

        final long deadline;

        /** The caller whose interruption stops the listing, even across the pool's workers. */
        final Thread caller;

        /** How many local scores the listing has spent, the count reported by {@link Stopped}. */
        final AtomicLong counter;

        Listing(Score score, int cap, long maxScored, long deadline, Thread caller, AtomicLong counter) {
            this.score = score;
            this.cap = cap;
            this.maxScored = maxScored;
            this.deadline = deadline;
            this.caller = caller;
            this.counter = counter;
        }
    }

    private static void listFor(Listing listing, Knowledge knowledge, int child, long[][] masks,
            double[][] scores, long[] partners, AtomicBoolean bounded) {
        // Stop before this child if the deadline has passed or the caller was interrupted
        if (System.currentTimeMillis() > listing.deadline || listing.caller.isInterrupted())
            throw new Stopped(listing.counter.get());
        int n = masks.length;

        // The parents the knowledge allows, requires, and requires adjacent
        long allowed = 0, required = 0, adjacent = 0;
        for (int p = 0; p < n; p++) {
            if (p == child)
                continue;
            if (knowledge.isAllowed(p, child))
                allowed |= 1L << p;
            if (knowledge.isRequired(p, child))
                required |= 1L << p;
            if (knowledge.isRequiredAdjacency(p, child))
                adjacent |= 1L << p;
        }
        // This is written before the forbidden-arc check below, so it is set even for a child
        // whose listing then fails. Each child writes only its own slot, which lets children run
        // in parallel without locking.
        partners[child] = adjacent;
        // A required arc that is not allowed cannot be satisfied
        if ((required & ~allowed) != 0)
            throw new StructureLearningException("An arc into " + knowledge.nameOf(child)
                    + " is required and also forbidden by another constraint");

        // Allowed arcs required adjacent but not required in this direction are tried
        // both in and out of every base; the other allowed arcs are searched over
        long mandatory = adjacent & allowed & ~required;
        long droppable = allowed & ~required & ~mandatory;

        List<long[]> kept = new ArrayList<>();
        List<Double> keptScores = new ArrayList<>();

        // Every assignment of the mandatory arcs, so that a set is listed exactly once
        long a = 0;
        do {
            long base = required | a;
            // A base that already exceeds the cap is skipped entirely. If every base is skipped,
            // the child keeps no sets and best returns -1 for it.
            if (Long.bitCount(base) <= listing.cap)
                // enumerate reports whether the score's bound pruned this search
                if (enumerate(listing, child, base, droppable, kept, keptScores))
                    bounded.set(true);
            // This steps a through every subset of mandatory in increasing order and wraps back to
            // zero after the full mask, which ends the loop. For example, with mandatory = 0b101
            // the values of a are 0, 0b001, 0b100 and 0b101. Each base differs in its mandatory
            // arcs, and those arcs are excluded from droppable, so no set is listed twice.
            a = (a - mandatory) & mandatory;
        } while (a != 0);

        // Best first, so that best() can take the first set that qualifies
        Integer[] order = new Integer[kept.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // The comparator puts the higher score first. Double.compare orders NaN above every
        // number, so a NaN score would sort first.
        Arrays.sort(order, (x, y) -> {
            int byScore = Double.compare(keptScores.get(y), keptScores.get(x));
            if (byScore != 0)
                return byScore;
            // Ties go to the smaller set, then the smaller mask, so the order does not
            // depend on the order the enumeration produced
            int bySize = Integer.compare(Long.bitCount(kept.get(x)[0]), Long.bitCount(kept.get(y)[0]));
            return bySize != 0 ? bySize : Long.compare(kept.get(x)[0], kept.get(y)[0]);
        });

        long[] m = new long[order.length];
        double[] sc = new double[order.length];
        for (int i = 0; i < order.length; i++) {
            m[i] = kept.get(order[i])[0];
            sc[i] = keptScores.get(order[i]);
        }
        masks[child] = m;
        scores[child] = sc;
    }

    /**
     * The base set and every superset over the droppable arcs that scores better than
     * all of its subsets, walked level by level.
     *
     * <p>A set is only visited when every subset one arc smaller is still open on the
     * level below, and a set stays open only while the score's superset bound says
     * something above it could still beat the best score seen on the way to it.
     *
     * @return whether the score's {@linkplain Score#supersetBound bound} pruned any set
     *         below the parent cap
     */
    private static boolean enumerate(Listing listing, int child, long base, long droppable,
            List<long[]> kept, List<Double> keptScores) {
        Score score = listing.score;
        int cap = listing.cap;
        boolean pruned = false;
        Map<Long, Double> level = new HashMap<>();
        double baseScore = scoreOf(listing, child, base);
        kept.add(new long[]{ base });
        keptScores.add(baseScore);
        // The base itself is always kept with its score, whether or not anything above it is
        // searched. That gives every searched child at least one set.
        if (Long.bitCount(base) < cap && score.supersetBound(child, members(base)) > baseScore)
            level.put(base, baseScore);
        // A level that does not exist because the score's bound refused to build it,
        // rather than because nothing lay above
        else if (Long.bitCount(base) < cap && droppable != 0)
            pruned = true;

        while (!level.isEmpty()) {
            Map<Long, Double> next = new HashMap<>();
            for (Map.Entry<Long, Double> entry : level.entrySet()) {
                long set = entry.getKey();
                // Grow only by droppable arcs above the highest one already added, so
                // each set is made once
                long added = set & droppable;
                // Only droppable arcs above the highest one already in the set are added, so each
                // set is reached by one path. For example, with droppable = 0b1011 and added =
                // 0b0010, highestOneBit(added) << 1 is 0b0100, its negation masks bits 2 and up,
                // and above is 0b1000. A set with no droppable arcs yet may grow by any of them.
                long above = added == 0 ? droppable : droppable & -(Long.highestOneBit(added) << 1);
                for (long rest = above; rest != 0; rest &= rest - 1) {
                    long bit = rest & -rest;
                    long candidate = set | bit;
                    // Every subset one arc smaller must still be open on this level; the
                    // best of their scores is what the candidate has to beat
                    double bestSubset = entry.getValue();
                    boolean complete = true;
                    for (long others = added; others != 0; others &= others - 1) {
                        // Removing each previously added droppable arc gives the other subsets one
                        // arc smaller. A subset missing from this level was pruned or never kept,
                        // so nothing above it can win and the candidate is skipped. Subsets that
                        // drop a base arc are not checked, since the base is fixed for this
                        // search.
                        Double sub = level.get(candidate & ~(others & -others));
                        if (sub == null) {
                            complete = false;
                            break;
                        }
                        bestSubset = Math.max(bestSubset, sub);
                    }
                    if (!complete)
                        continue;
                    double own = scoreOf(listing, child, candidate);
                    if (own > bestSubset) {
                        kept.add(new long[]{ candidate });
                        keptScores.add(own);
                    }
                    // The running best passed upward is the better of this set and its subsets. A
                    // set that lost to a subset still stays open, because a superset of it may
                    // beat them both.
                    double best = Math.max(own, bestSubset);
                    // Below the cap it is only worth keeping if something above it could
                    // still win
                    if (Long.bitCount(candidate) < cap) {
                        // A strict comparison means a bound that only ties the best so far closes
                        // the set. Anything closed here counts as pruned, which isBounded reports.
                        if (score.supersetBound(child, members(candidate)) > best)
                            next.put(candidate, best);
                        else
                            pruned = true;
                    }
                }
            }
            level = next;
        }
        return pruned;
    }

    /**
     * Scores one family, counting it on the listing's shared count.
     *
     * <p>The deadline and interrupts are checked on every 256th score; the score budget
     * on every one.
     */
    private static double scoreOf(Listing listing, int child, long set) {
        long count = listing.counter.incrementAndGet();
        // The clock and interrupts are checked only when the count is a multiple of 256, to keep
        // the cost of currentTimeMillis off every score. The count is shared, so the thread that
        // happens to hit the multiple is the one that checks. Both the caller and the current
        // worker are checked, because the pool's workers do not inherit the caller's interrupt.
        if ((count & 0xFF) == 0 && (System.currentTimeMillis() > listing.deadline
                || listing.caller.isInterrupted() || Thread.currentThread().isInterrupted()))
            throw new Stopped(count);
        // The counter is incremented before this test, so the score that would exceed maxScored is
        // refused before it is computed. The count reported may be one past the cap.
        if (count > listing.maxScored)
            throw new StructureLearningException("Listing the candidate parent sets needed more than "
                    + listing.maxScored + " local scores. The score gives no bound to prune with, or the data support so many parents that few can be ruled out: cap the parents per variable, or use BossSearch.");
        return listing.score.localScore(child, members(set));
    }

    /**
     * Thrown when the listing stops at its deadline or because the caller was
     * interrupted, rather than because it finished.
     */
    public static final class Stopped extends StructureLearningException {

        private static final long serialVersionUID = 1L;

        Stopped(long scored) {
            super("Listing the candidate parent sets stopped at its time limit, after "
                    + scored + " local scores");
        }
    }

    /** The indices set in {@code mask}. */
    public static int[] members(long mask) {
        int[] out = new int[Long.bitCount(mask)];
        int at = 0;
        for (long rest = mask; rest != 0; rest &= rest - 1)
            out[at++] = Long.numberOfTrailingZeros(rest);
        return out;
    }

    /** @return the number of variables. */
    public int getVariableCount() {
        return variableCount;
    }

    /**
     * The kept masks of one child, best first.
     *
     * @param child the child index
     * @return the masks; do not modify
     */
    public long[] masks(int child) {
        return masks[child];
    }

    /**
     * The scores of the matching {@link #masks(int)} entries.
     *
     * @param child the child index
     * @return the scores; do not modify
     */
    public double[] scores(int child) {
        return scores[child];
    }

    /**
     * The variables the knowledge requires adjacent to {@code child}.
     *
     * @param child the child index
     * @return the adjacency mask
     */
    public long requiredPartners(int child) {
        return partners[child];
    }

    /**
     * The best kept parent set of {@code child} drawn only from the {@code predecessors}
     * and containing every required adjacent variable that is among them.
     *
     * @param child the child index
     * @param predecessors the variables allowed to be parents
     * @return its index in {@link #masks(int)}, or {@code -1} when no kept set qualifies
     */
    public int best(int child, long predecessors) {
        long[] sets = masks[child];
        // Required adjacent variables that are not predecessors are not demanded, since the
        // adjacency may then point the other way.
        long mustHave = partners[child] & predecessors;
        for (int i = 0; i < sets.length; i++) {
            long set = sets[i];
            // The sets are held best first, so the first set that fits both conditions is the best
            // one.
            if ((set & ~predecessors) == 0 && (mustHave & ~set) == 0)
                return i;
        }
        return -1;
    }

    /** @return the number of kept parent sets, over all children. */
    public long size() {
        long total = 0;
        for (long[] sets : masks)
            total += sets.length;
        return total;
    }

    /** @return the number of local scores spent building the listing. */
    public long getScoredCount() {
        return scored;
    }

    /** @return how long building the listing took, in milliseconds. */
    public long getBuildMillis() {
        return buildMillis;
    }

    /**
     * Whether the score's superset bound pruned any child's search below the
     * {@code maxParents} cap.
     *
     * @return whether the listing was pruned by the score's bound
     */
    public boolean isBounded() {
        return bounded;
    }

    @Override
    public String toString() {
        return "ParentSetCandidates(" + variableCount + " variables, " + size()
                + " candidates from " + scored + " local scores in " + buildMillis + " ms"
                + (bounded ? ", bounded" : "") + ")";
    }
}
