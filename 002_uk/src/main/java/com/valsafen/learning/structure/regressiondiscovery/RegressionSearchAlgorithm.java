package com.valsafen.learning.structure.regressiondiscovery;

import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.BossSearch;
import com.valsafen.learning.structure.causal.CachedScore;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.ExactPolicy;
import com.valsafen.learning.structure.causal.ExactStructureSearch;
import com.valsafen.learning.structure.causal.GraspSearch;
import com.valsafen.learning.structure.causal.HillClimbSearch;
import com.valsafen.learning.structure.causal.Knowledge;
import com.valsafen.learning.structure.causal.MahcSearch;
import com.valsafen.learning.structure.causal.Score;
import com.valsafen.learning.structure.causal.TabuSearch;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.regression.NodeRole;

import java.util.List;
import java.util.Locale;

/**
 * The search algorithms available for regression discovery.
 */
public enum RegressionSearchAlgorithm {

    /** The node's own hill-climb, run by the executor rather than through the causal package. The default. */
    HILL_CLIMBING,
    /** Best-order search. */
    BOSS,
    /** Greedy permutation search. */
    GRASP,
    /** The causal package's hill climber. */
    HC,
    /** The stable variant of the hill climber. */
    HC_STABLE,
    /** Tabu search. */
    TABU,
    /** MAHC search. */
    MAHC,
    /** Exhaustive structure search. */
    EXACT,
    /** Exact when it fits the limits below, {@link #AUTO_FALLBACK} otherwise. */
    AUTO;

    /** The largest scope Auto still hands to {@link #EXACT}. */
    public static final int AUTO_EXACT_MAX_VARIABLES = 12;

    /** What Auto is willing to spend on {@link #EXACT}, in milliseconds, before it runs the fallback instead. */
    public static final long AUTO_EXACT_BUDGET_MS = 60000L;

    /**
     * The decision, and the sentence that explains it.
     */
    public static final class Resolution {
        private final RegressionSearchAlgorithm algorithm;
        private final String note;

        Resolution(RegressionSearchAlgorithm algorithm, String note) {
            this.algorithm = algorithm;
            this.note = note;
        }

        /** The algorithm the run will use, never {@link #AUTO} itself. */
        public RegressionSearchAlgorithm getAlgorithm() {
            return algorithm;
        }

        /** Why, in one sentence. */
        public String getNote() {
            return note;
        }
    }

    /**
     * Decides what {@link #AUTO} actually runs, under the default limits.
     *
     * @param nodes      the scoped nodes
     * @param sampleSize the scoped sample size
     * @param maxParents in-degree ceiling, at most zero for none
     * @return the algorithm to run and the sentence saying why
     */
    public static Resolution resolveAuto(List<Node> nodes, int sampleSize, int maxParents) {
        return resolveAuto(nodes, sampleSize, maxParents, AUTO_EXACT_MAX_VARIABLES, AUTO_EXACT_BUDGET_MS);
    }

    static Resolution resolveAuto(List<Node> nodes, int sampleSize, int maxParents, int maxVariables, long budgetMs) {
        int n = nodes.size();
        // The variable-count check runs first, so large scopes never pay for the subset
        // enumeration in exactWork.
        if (n > maxVariables) {
            return new Resolution(AUTO_FALLBACK, "AUTO ran " + displayName(AUTO_FALLBACK)
                    + ": " + n + " variables, above the " + maxVariables + " it hands to Exact.");
        }
        long ms = exactWork(nodes, sampleSize, maxParents).estimateMs();
        // A tie with the budget still runs Exact, since only an estimate strictly above it falls
        // back.
        if (ms > budgetMs) {
            return new Resolution(AUTO_FALLBACK, "AUTO ran " + displayName(AUTO_FALLBACK)
                    + ": Exact was estimated at " + seconds(ms) + " on " + n
                    + " variables, over the " + seconds(budgetMs) + " allowed.");
        }
        return new Resolution(EXACT, "AUTO ran Exact: " + n + " variables, estimated at " + seconds(ms) + ".");
    }

    /**
     * The work {@link #EXACT} would spend, counted over every parent set within the in-degree cap.
     *
     * <p>A continuous child costs the square of one plus its number of continuous parents; a categorical child costs
     * the square of its class count minus one times the square of one plus its parents' column count. Both counts are
     * multiplied by the sample size. Scopes above {@link #MAX_COUNTED_VARIABLES} are costed at infinity.
     *
     * @param nodes      the scoped nodes
     * @param sampleSize the scoped sample size
     * @param maxParents in-degree ceiling, at most zero for none
     * @return the two work counts, which {@link Work#estimateMs()} turns into a time
     */
    public static Work exactWork(List<Node> nodes, int sampleSize, int maxParents) {
        int n = nodes.size();
        if (n > MAX_COUNTED_VARIABLES) {
            return new Work(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        // A cap of zero or less means no limit, which is n - 1 parents, all the other nodes.
        int cap = maxParents < 1 ? n - 1 : Math.min(maxParents, n - 1);
        var continuous = new boolean[n];
        var columns = new int[n];
        var categories = new int[n];
        for (int i = 0; i < n; i++) {
            var node = nodes.get(i);
            continuous[i] = NodeRole.of(node) == NodeRole.CONTINUOUS;
            // At least 2 is used so that a node with fewer states still gets one logit column and
            // one class contrast.
            categories[i] = Math.max(2, node.getStates().size());
            columns[i] = continuous[i] ? 1 : categories[i] - 1;
        }
        double gaussian = 0.0;
        double logit = 0.0;
        for (int child = 0; child < n; child++) {
            // Every subset of the other nodes is a candidate parent set for this child.
            var others = new int[n - 1];
            int cursor = 0;
            for (int i = 0; i < n; i++) {
                if (i != child) {
                    others[cursor++] = i;
                }
            }
            // The guard against scopes over MAX_COUNTED_VARIABLES keeps others.length at 19 or
            // below, so this shift cannot overflow. That is 2^19 masks per child.
            long subsets = 1L << others.length;
            for (long mask = 0; mask < subsets; mask++) {
                // Masks over the cap are still walked and skipped, so the cap does not cut the
                // loop's length.
                if (Long.bitCount(mask) > cap) {
                    continue;
                }
                int continuousParents = 0;
                int columnCount = 0;
                for (int i = 0; i < others.length; i++) {
                    if ((mask & (1L << i)) != 0) {
                        continuousParents += continuous[others[i]] ? 1 : 0;
                        columnCount += columns[others[i]];
                    }
                }
                if (continuous[child]) {
                    // intercept plus one slope per continuous parent
                    gaussian += (1 + continuousParents) * (1.0 + continuousParents);
                } else {
                    double states = categories[child] - 1;
                    // A 3-state child with parent columns totalling 2 adds 2*2*3*3 = 36 units.
                    logit += states * states * (1 + columnCount) * (1 + columnCount);
                }
            }
        }
        return new Work(gaussian * sampleSize, logit * sampleSize);
    }

    /**
     * Work counts and the constants that turn them into milliseconds.
     */
    public static final class Work {
        private final double continuous;
        private final double categorical;

        Work(double continuous, double categorical) {
            this.continuous = continuous;
            this.categorical = categorical;
        }

        /** Least-squares work units over the continuous nodes. */
        public double getContinuous() {
            return continuous;
        }

        /** Logistic work units over the categorical nodes. */
        public double getCategorical() {
            return categorical;
        }

        /**
         * The predicted wall-clock time in milliseconds: a fixed cost plus a per-unit cost in nanoseconds for each kind
         * of work.
         *
         * @return the estimate, rounded up, or {@link Long#MAX_VALUE} when it does not fit a long
         */
        public long estimateMs() {
            // With zero work the estimate is still FIXED_MS, 2100 ms.
            double raw = FIXED_MS + (continuous * NANOS_PER_CONTINUOUS_UNIT
                    + categorical * NANOS_PER_CATEGORICAL_UNIT) / 1_000_000.0;
            // Comparing before the cast keeps infinite work from being truncated. It maps to
            // Long.MAX_VALUE.
            return raw >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(raw);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%.3g least-squares and %.3g logit units, about %d ms",
                    continuous, categorical, estimateMs());
        }
    }

    static final double NANOS_PER_CONTINUOUS_UNIT = 9.6;
    static final double NANOS_PER_CATEGORICAL_UNIT = 24.0;
    static final long FIXED_MS = 2100L;

    /** What Auto runs when Exact is not affordable. */
    public static final RegressionSearchAlgorithm AUTO_FALLBACK = BOSS;

    /**
     * The largest scope {@link #exactWork(List, int, int)} will enumerate before it costs the run at infinity. It
     * bounds the mask loop, since {@code 1L << n} overflows a long at 64.
     */
    public static final int MAX_COUNTED_VARIABLES = 20;

    /** Default restart count. */
    public static final int DEFAULT_RESTARTS = 1;

    /**
     * Runs the selected algorithm and returns its graph.
     *
     * @param scorer          fitted scorer over the scoped variable set
     * @param nodes           the scoped nodes, in index order
     * @param knowledge       the constraints, already translated to indices
     * @param sampleSize      observation count the score was fitted over
     * @param penaltyDiscount the BIC penalty discount
     * @param maxParents      in-degree ceiling, at most zero for none
     * @return the learned graph
     */
    public CausalGraph run(RegressionBicScorer scorer, List<Node> nodes, Knowledge knowledge,
                           int sampleSize, double penaltyDiscount, int maxParents) {
        return run(scorer, nodes, knowledge, sampleSize, penaltyDiscount, maxParents, DEFAULT_RESTARTS, 0L);
    }

    /**
     * Runs the selected algorithm with an explicit restart count and ordering seed, for callers that expose them.
     *
     * @param scorer          fitted scorer over the scoped variable set
     * @param nodes           the scoped nodes, in index order
     * @param knowledge       the constraints, already translated to indices
     * @param sampleSize      observation count the score was fitted over
     * @param penaltyDiscount the BIC penalty discount
     * @param maxParents      in-degree ceiling, at most zero for none
     * @param restarts        restarts for BOSS
     * @param seed            ordering seed for BOSS
     * @return the learned graph
     */
    public CausalGraph run(RegressionBicScorer scorer, List<Node> nodes, Knowledge knowledge,
                           int sampleSize, double penaltyDiscount, int maxParents, int restarts, long seed) {
        if (this == HILL_CLIMBING) {
            // The node's own search is run by the executor, not through the causal package.
            throw new StructureLearningException("HILL_CLIMBING is the node's own search and does not run through "
                    + "the causal package; the executor handles it directly.");
        }
        if (this == AUTO) {
            // Resolution never returns AUTO, so this recursion goes one level deep.
            return resolveAuto(nodes, sampleSize, maxParents).getAlgorithm()
                    .run(scorer, nodes, knowledge, sampleSize, penaltyDiscount, maxParents, restarts, seed);
        }
        // The cache is built per run, so scores are never shared between runs.
        Score score = new CachedScore(new RegressionScoreAdapter(scorer, nodes, sampleSize, penaltyDiscount));
        // Integer.MAX_VALUE stands for no in-degree limit in the searches.
        int cap = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        switch (this) {
            case BOSS:
                return new BossSearch(score, knowledge).withMaxInDegree(cap)
                        .withRestarts(restarts).withSeed(seed).search();
            case GRASP:
                return new GraspSearch(score, knowledge).withMaxInDegree(cap).search();
            case HC:
                return new HillClimbSearch(score, knowledge).withMaxInDegree(cap).search();
            case HC_STABLE:
                return new HillClimbSearch(score, knowledge).withStable(true).withMaxInDegree(cap).search();
            case TABU:
                return new TabuSearch(score, knowledge).withMaxInDegree(cap).search();
            case MAHC:
                return new MahcSearch(score, knowledge).withMaxInDegree(cap).search();
            case EXACT: {
                // Exact search gets the score without the cache wrapper.
                Score raw = new RegressionScoreAdapter(scorer, nodes, sampleSize, penaltyDiscount);
                // The cap passed here may be Integer.MAX_VALUE when there is no limit.
                long subsets = ExactPolicy.localScoreCount(nodes.size(), cap);
                long estimate = ExactPolicy.estimateMs(raw, nodes.size(), cap);
                BLogger.logConditional("Regression discovery (Exact): " + subsets + " regression fits"
                        + (estimate == Long.MAX_VALUE ? "" : ", about " + Math.max(1L, estimate / 1000L) + " s"));
                return new ExactStructureSearch(raw, knowledge).withMaxParents(cap).search();
            }
            default:
                throw new StructureLearningException("Unhandled regression search algorithm: " + this);
        }
    }

    /**
     * Parses a user-facing name, case- and dash-insensitively.
     *
     * @param text the requested algorithm, or null for the default
     * @return the resolved algorithm, defaulting to {@link #HILL_CLIMBING}
     */
    public static RegressionSearchAlgorithm parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return HILL_CLIMBING;
        }
        // Dashes become underscores, so "hc-stable" resolves to HC_STABLE.
        String normalised = text.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        // The forms written without a separator need explicit mapping because names with
        // underscores would not match them otherwise.
        if ("HCSTABLE".equals(normalised)) {
            normalised = "HC_STABLE";
        }
        if ("HILLCLIMBING".equals(normalised)) {
            normalised = "HILL_CLIMBING";
        }
        for (RegressionSearchAlgorithm algorithm : values()) {
            if (algorithm.name().equals(normalised)) {
                return algorithm;
            }
        }
        throw new StructureLearningException("Unknown regression search algorithm '" + text
                + "'. Accepted: HillClimbing, BOSS, GRaSP, HC, HCStable, TABU, MAHC, Exact, Auto.");
    }

    /**
     * The name this algorithm's reports should carry.
     *
     * @param algorithm the algorithm that ran
     * @return the name to print
     */
    public static String displayName(RegressionSearchAlgorithm algorithm) {
        switch (algorithm) {
            case HILL_CLIMBING:
                return "HillClimbing";
            case GRASP:
                return "GRaSP";
            case HC_STABLE:
                return "HCStable";
            case EXACT:
                return "Exact";
            case AUTO:
                return "Auto";
            default:
                return algorithm.name();
        }
    }

    private static String seconds(long ms) {
        // Whole seconds are rounded, so 1499 ms prints as "about 1 s".
        return ms < 1000L ? "under a second" : "about " + Math.round(ms / 1000.0) + " s";
    }
}
