package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * The decision to compute an exact quantity, or not.
 *
 * <p>The exact edge probabilities and the exact optimal parents are dynamic programs over subsets, so
 * their tables hold {@code n * 2^(n-1)} local scores. They are refused past {@link #MAX_VARIABLES}, for
 * searches that do not optimise the score, and, unless {@link #ENABLED}, when the estimated time is past
 * the budget.
 */
public enum ExactPolicy {

    /**
     * Compute it when it is within the ceiling and within the time budget.
     */
    AUTO,

    /**
     * Compute it whenever it is within the ceiling, whatever the estimated time.
     */
    ENABLED,

    /**
     * Compute nothing, whatever the size.
     */
    DISABLED;

    /**
     * The largest variable count an exact quantity is computed for, under any policy.
     */
    public static final int MAX_VARIABLES = Math.min(ExactEdgeProbabilities.DEFAULT_MAX_VARIABLES, ExactStructureSearch.DEFAULT_MAX_VARIABLES);

    /**
     * How many local scores the cost of one is measured from.
     */
    public static final int SAMPLE_LOCAL_SCORES = 256;

    /**
     * The least it is measured over, so that one slow evaluation cannot stand for the rate.
     */
    public static final int MIN_SAMPLE_LOCAL_SCORES = 8;

    /**
     * A cap on counted work.
     */
    public static final long COUNTED_WORK_CAP = 100_000_000L;

    /**
     * How long it is worth spending on measuring, against what the answer costs.
     */
    public static final long SAMPLE_BUDGET_MS = 250L;

    /**
     * A time budget for the automatic verdict, in milliseconds.
     */
    public static final long AUTO_VERDICT_BUDGET_MS = 10_000L;

    /** Fixed, so the estimate is about the score and the machine rather than about the seed. */
    public static final long SAMPLE_SEED = 20260923L;

    /**
     * Whether the algorithm searches for the best-scoring network, so that an exact answer about scores
     * describes what it found. {@link StructureDiscovery.Algorithm#EXACT EXACT} counts: its answer is the
     * best-scoring DAG.
     *
     * @param algorithm the algorithm asked for
     * @return {@code false} for {@code null} and for algorithms that do not optimise the score
     */
    public static boolean scoreIsTheObjective(StructureDiscovery.Algorithm algorithm) {
        if (algorithm == null) {
            return false;
        }
        // Every listed search optimises the score; any algorithm not listed, including ones added
        // later, falls to false.
        switch (algorithm) {
            case BOSS:
            case BOSS_GES:
            case GRASP:
            case GES:
            case HC:
            case HC_STABLE:
            case TABU:
                return true;
            case EXACT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the score of the graph in hand can be below the best there is, so that an exact computation
     * has something to improve on.
     *
     * @param algorithm the algorithm asked for
     * @return {@code true} when the score is the objective and the search is not already exact
     */
    public static boolean shortfallIsPossible(StructureDiscovery.Algorithm algorithm) {
        // An exact search already reached the best score, so there is nothing left for the exact
        // computation to improve on.
        return scoreIsTheObjective(algorithm)
                && algorithm != StructureDiscovery.Algorithm.EXACT;
    }

    /**
     * Local scores in the full table: one for each variable and each parent set not containing it,
     * <b>2^(n-1) parent sets per variable</b>.
     *
     * @param variableCount the number of variables {@code n}
     * @return the count, or 0 when the count is not positive or past {@link #MAX_VARIABLES}
     */
    public static long localScoreCount(int variableCount) {
        // The ceiling also bounds the shift below: with n at most MAX_VARIABLES the count fits a
        // long with room to spare.
        if (variableCount <= 0 || variableCount > MAX_VARIABLES) {
            return 0L;
        }
        // With n = 20 this is 20 * 2^19 = 10,485,760 local scores.
        return ((long) variableCount) << (variableCount - 1);
    }

    /**
     * The local scores when no parent set is larger than {@code maxParents}.
     *
     * @param variableCount the number of variables {@code n}
     * @param maxParents    the cap; {@code < 1} means none
     * @return the count, or 0 when the count is not positive or past {@link #MAX_VARIABLES}
     */
    public static long localScoreCount(int variableCount, int maxParents) {
        // A cap of n - 1 or more allows every parent set, so the uncapped count is exact.
        if (maxParents < 1 || maxParents >= variableCount - 1) {
            return localScoreCount(variableCount);
        }
        if (variableCount <= 0 || variableCount > MAX_VARIABLES) {
            return 0L;
        }
        long sets = 0L;
        long choose = 1L; // C(n - 1, 0)
        for (int size = 0; size <= maxParents; size++) {
            sets += choose;
            // C(n - 1, size + 1) from C(n - 1, size)
            choose = choose * (variableCount - 1 - size) / (size + 1);
        }
        return ((long) variableCount) * sets;
    }

    /**
     * The cost of one local score, with no cap on the parents.
     *
     * @param score the score the model was discovered with
     * @return the milliseconds one costs
     */
    public static double localScoreMs(Score score) {
        return localScoreMs(score, Integer.MAX_VALUE);
    }

    /**
     * The cost of one local score whose parent set respects {@code maxParents}.
     *
     * <p>From the score's own work counts and rates when it reports them; otherwise timed on a fixed-seed
     * random sample of children and parent sets, after an untimed warm-up, for up to
     * {@link #SAMPLE_LOCAL_SCORES} evaluations, stopping after {@link #SAMPLE_BUDGET_MS} of wall clock once
     * at least {@link #MIN_SAMPLE_LOCAL_SCORES} are taken.
     *
     * @param score       the score the model was discovered with
     * @param maxParents  the cap the run uses; {@code < 1} means none
     * @return the milliseconds one costs
     * @throws StructureLearningException when the score returns NaN
     */
    public static double localScoreMs(Score score, int maxParents) {
        int cap = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        int variableCount = score.getVariableCount();

        // Measured by counting what the score does while evaluating, when it reports that - the count does not vary with the CPU.
        double[] rates = score.localScoreRates();
        // Counted work gives a machine-independent estimate and skips the timing loop entirely;
        // rates[t] is taken as nanoseconds per unit of work type t, matching the division by 1e6.
        double[] work = rates == null ? null : sampleWork(score, cap);
        if (work != null) {
            double nanos = 0.0;
            for (int t = 0; t < work.length; t++) {
                nanos += work[t] * rates[t];
            }
            return nanos / 1.0e6;
        }

        java.util.Random random = new java.util.Random(SAMPLE_SEED);
        double sink = 0.0;
        // Untimed warm-up, so the timing below is not of the interpreter.
        for (int i = 0; i < MIN_SAMPLE_LOCAL_SCORES; i++) {
            int child = random.nextInt(variableCount);
            sink += score.localScore(child, randomParents(random, variableCount, child, cap));
        }
        long started = System.nanoTime();
        int taken = 0;
        while (taken < SAMPLE_LOCAL_SCORES) {
            int child = random.nextInt(variableCount);
            sink += score.localScore(child, randomParents(random, variableCount, child, cap));
            taken++;
            // The clock is only checked after the minimum, so at least MIN_SAMPLE_LOCAL_SCORES
            // always count toward the average.
            if (taken >= MIN_SAMPLE_LOCAL_SCORES
                    && (System.nanoTime() - started) / 1_000_000L >= SAMPLE_BUDGET_MS) {
                break;
            }
        }
        double elapsedMs = (System.nanoTime() - started) / 1.0e6;
        if (Double.isNaN(sink)) {
            // The summed results keep the evaluations from being optimised away, and a NaN among them makes every total meaningless.
            throw new StructureLearningException("This score returned NaN on a local score, so no total computed from it means anything."
                    + " Check the data for a constant or an all-missing column.");
        }
        // taken is at least 1 whenever SAMPLE_LOCAL_SCORES is positive, so this never divides by
        // zero.
        return elapsedMs / taken;
    }

    // What the sampled evaluations below cost, per evaluation, to a score that reports it, or null when one does not.
    static double[] sampleWork(Score score, int maxParents) {
        int cap = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        int variableCount = score.getVariableCount();
        java.util.Random sample = new java.util.Random(SAMPLE_SEED);
        int[] children = new int[SAMPLE_LOCAL_SCORES];
        int[][] parentSets = new int[SAMPLE_LOCAL_SCORES][];
        // The same seed and draw order as the timed path, so both estimators price the same kind
        // of parent sets.
        for (int i = 0; i < SAMPLE_LOCAL_SCORES; i++) {
            children[i] = sample.nextInt(variableCount);
            parentSets[i] = randomParents(sample, variableCount, children[i], cap);
        }
        double[] work = score.localScoreWork(children, parentSets);
        if (work == null) {
            return null;
        }
        for (int t = 0; t < work.length; t++) {
            // Turns totals over the sample into a per-evaluation cost; the returned array is
            // changed in place.
            work[t] /= SAMPLE_LOCAL_SCORES;
        }
        return work;
    }

    // A random parent set for child, uniform over the sets of at most cap other variables.
    private static int[] randomParents(java.util.Random random, int variableCount, int child, int cap) {
        int candidates = variableCount - 1;
        int[] buffer = new int[variableCount];
        int size = 0;
        // Keeping each variable with probability 1/2 is uniform over all 2^(n-1) subsets, which
        // matches the uncapped table.
        if (cap >= candidates) {
            // The cap binds nowhere: each other variable is kept with probability 1/2.
            for (int v = 0; v < variableCount; v++) {
                if (v != child && random.nextBoolean()) {
                    buffer[size++] = v;
                }
            }
        } else {
            // A size drawn in proportion to C(candidates, k), held in double so the weights cannot overflow.
            double[] weight = new double[cap + 1];
            double total = 0.0;
            double binomial = 1.0;
            for (int k = 0; k <= cap; k++) {
                weight[k] = binomial;
                total += binomial;
                // Rounding in the double weights only shifts the size distribution slightly; with
                // 19 candidates and cap 2 the weights are 1, 19, 171.
                binomial = binomial * (candidates - k) / (k + 1);
            }
            double u = random.nextDouble() * total;
            int k = 0;
            // k < cap stops the walk if rounding leaves u past every weight, so k never exceeds
            // cap.
            while (k < cap && u >= weight[k]) {
                u -= weight[k];
                k++;
            }
            // without replacement, one at a time, which is how a k-subset is drawn
            int[] pool = new int[candidates];
            int fill = 0;
            for (int v = 0; v < variableCount; v++) {
                if (v != child) {
                    pool[fill++] = v;
                }
            }
            for (int step = 0; step < k; step++) {
                // A partial Fisher-Yates shuffle: each step takes a uniform pick from the entries
                // not yet chosen.
                int j = step + random.nextInt(candidates - step);
                int swap = pool[step];
                pool[step] = pool[j];
                pool[j] = swap;
                buffer[size++] = pool[step];
            }
        }
        int[] parents = new int[size];
        System.arraycopy(buffer, 0, parents, 0, size);
        return parents;
    }

    /**
     * The estimated cost of computing the full table exactly.
     *
     * @param score         the score the model was discovered with
     * @param variableCount the number of variables to price
     * @return the milliseconds the local scores will cost, or {@link Long#MAX_VALUE} when they cannot be counted
     */
    public static long estimateMs(Score score, int variableCount) {
        return estimateMs(score, variableCount, 0);
    }

    /**
     * The estimated cost at the size a capped run actually computes.
     *
     * @param maxParents the cap the run uses; {@code < 1} means none
     * @return the milliseconds the local scores will cost, or {@link Long#MAX_VALUE} when they cannot be counted
     */
    public static long estimateMs(Score score, int variableCount, int maxParents) {
        long count = localScoreCount(variableCount, maxParents);
        // Zero means past the ceiling or nothing to count, priced as unaffordable so AUTO refuses
        // it.
        if (count <= 0L) {
            return Long.MAX_VALUE;
        }
        double total = localScoreMs(score, maxParents) * count;
        // Guards the long cast, since a double at or past Long.MAX_VALUE would saturate rather
        // than fail.
        return total >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(total);
    }
    
    /**
     * Whether to compute the quantity, and the words for the answer when it is not computed.
     *
     * @param what          what is being refused an answer, named for the thing rather than the score
     * @param policy        the choice made for the caller; {@code null} means {@link #AUTO}
     * @param algorithm     the algorithm asked for
     * @param variableCount the number of variables
     * @param disqualifier  why it cannot be computed at all, or {@code null} when it can
     * @param estimatedMs   what it is estimated to cost, from {@link #estimateMs}
     * @return the verdict
     */
    public static Decision decide(String what, ExactPolicy policy, StructureDiscovery.Algorithm algorithm, int variableCount,  String disqualifier, long estimatedMs) {
        // The default budget is 120 s, not AUTO_VERDICT_BUDGET_MS.
        return decide(what, policy, algorithm, variableCount, disqualifier, estimatedMs, 120000L);
    }

    /**
     * @param maxEstimateMs the budget an {@link #AUTO automatic} run is refused beyond; {@link #DISABLED} and
     *                      {@link #ENABLED} ignore it
     */
    public static Decision decide(String what, ExactPolicy policy, StructureDiscovery.Algorithm algorithm, int variableCount,
            String disqualifier, long estimatedMs, long maxEstimateMs) {
        ExactPolicy effective = policy == null ? AUTO : policy;
        // Checked first so DISABLED returns no explanation, whatever the size or algorithm.
        if (effective == DISABLED) {
            return new Decision(Reason.TURNED_OFF, null, 0L);
        }
        // Width comes before the algorithm check, so a run both too wide and not optimising the
        // score is reported as TOO_WIDE.
        if (variableCount > MAX_VARIABLES) {
            return new Decision(
                    Reason.TOO_WIDE,
                    what + " was not computed exactly: " + variableCount
                            + " variables is past the limit of " + MAX_VARIABLES
                            + ", where the exact calculation needs more memory than it can have.",
                    0L);
        }
        if (!scoreIsTheObjective(algorithm)) {
            return new Decision(
                    Reason.NOT_THE_OBJECTIVE,
                    what + " was not computed exactly: " + algorithm
                            + " does not search for the best-scoring network, so an exact answer about"
                            + " scores would not describe what it found.",
                    0L);
        }
        if (disqualifier != null) {
            // The exact answer would be about a different question than the search was asking.
            return new Decision(
                    Reason.DIFFERENT_QUESTION,
                    what + " was not computed exactly: " + disqualifier
                            + ", so the exact calculation and the search are not answering the same question.",
                    0L);
        }
        // ENABLED skips only the time check; every earlier refusal still applies to it.
        if (effective != ENABLED && estimatedMs > maxEstimateMs) {
            // In time rather than in principle: the answer exists and this setting was not given the hours for it.
            return new Decision(
                    Reason.TOO_SLOW,
                    what + " was not computed exactly: it would take about "
                            + Math.max(1L, estimatedMs / 1000) + " s at " + variableCount
                            + " variables, past the automatic budget of " + maxEstimateMs / 1000
                            + " s. Set it to Always to run it anyway.",
                    estimatedMs);
        }
        return new Decision(Reason.RUN, null, estimatedMs);
    }

    /**
     * Parses an exact policy name, accepting {@code Auto}, {@code Enabled} and {@code Disabled} in any case.
     *
     * @param name the name to parse, or {@code null} or blank for {@link #AUTO}
     * @return the policy
     * @throws IllegalArgumentException when the name is none of them
     */
    public static ExactPolicy parse(String name) {
        // Blank means AUTO, so an unset configuration field keeps the default.
        if (name == null || name.trim().isEmpty()) {
            return AUTO;
        }
        String trimmed = name.trim();
        for (ExactPolicy policy : values()) {
            if (policy.name().equalsIgnoreCase(trimmed)) {
                return policy;
            }
        }
        throw new IllegalArgumentException(
                "Unknown exact policy '" + name + "'. Accepted: Auto, Enabled, Disabled.");
    }

    /** Why an exact quantity is or is not computed. Machine-readable; the words are {@link Decision#getWhy}. */
    public enum Reason {
        /** Computing it. */
        RUN,
        /** The policy said {@link ExactPolicy#DISABLED}. */
        TURNED_OFF,
        /** The problem is past what the implementation can hold. */
        TOO_WIDE,
        /** The search was not optimising the score at all, so there is no score to compare against. */
        NOT_THE_OBJECTIVE,
        /** The exact quantity answers a different question than the search was given. */
        DIFFERENT_QUESTION,
        /** It would take longer than the time budget allows. */
        TOO_SLOW
    }

    /** The verdict of {@link #decide}, carrying the why and the estimate for the report to quote. */
    public static final class Decision {

        private final Reason reason;
        private final String why;
        private final long estimatedMs;

        Decision(Reason reason, String why, long estimatedMs) {
            this.reason = reason;
            this.why = why;
            this.estimatedMs = estimatedMs;
        }

        /** @return whether the quantity should be computed */
        public boolean shouldRun() {
            return reason == Reason.RUN;
        }

        /**
         * @return the reason for the verdict, machine-readable
         */
        public Reason getReason() {
            return reason;
        }

        /**
         * The user-facing explanation. {@code null} when it will be computed or was turned off.
         *
         * @return the why, in words
         */
        public String getWhy() {
            return why;
        }

        /** @return the estimate the decision was made on, 0 when the decision did not rest on one */
        public long getEstimatedMs() {
            return estimatedMs;
        }

        @Override
        public String toString() {
            return reason + (why == null ? "" : ": " + why);
        }
    }
}
