package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.concurrency.CpuMeter;
import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * Structure-stability ensemble: resamples the data (by default with
 * replacement), learns a graph on each resample, and keeps the adjacencies
 * that reappear run after run, choosing their orientation by vote.
 * <p>
 * The search is supplied as a {@link Function} so any of the learners can
 * slot in:
 * <pre>
 *   new BootstrapEnsemble(data, ds -&gt; learner.learn(ds))
 *       .withResamples(20).withSeed(1)
 *       .run()
 *       .consensus(0.6);     // keep adjacencies held in at least 60% of runs
 * </pre>
 */
public class BootstrapEnsemble {

    private final Supplier<CausalGraph> originalRun;
    private final LongFunction<CausalGraph> resampleRun;
    private final int rowCount;
    private final List<String> variableNames;

    private int resamples = DEFAULT_RESAMPLES;
    private long seed = 0L;
    private boolean withReplacement = true;
    private double sampleFraction = 1.0;
    private EnsembleRule ensembleRule = EnsembleRule.ORIGINAL;
    private int threads = 1;
    private boolean includeOriginal = true;
    private CausalGraph knownOriginal;
    private long knownOriginalMs = -1L;

    /** Default number of resamples. */
    public static final int DEFAULT_RESAMPLES = 50;

    /** The classic half-sample fraction, for use with {@link #withSubsampling(double)}. */
    public static final double DEFAULT_SUBSAMPLE_FRACTION = 0.5;

    /** Lowest accepted resample fraction. */
    public static final double MIN_SAMPLE_FRACTION = 0.1;

    /**
     * Budget policy and ceiling. Null policy = run the full requested count;
     * otherwise the number that fits the budget given one timed original run
     * may reduce the resample count. Default budget is 120000 ms; resolved at
     * {@link #run()}.
     */
    private BootstrapPolicy budgetPolicy;
    private long budgetMs = 120000L;
    /** Measured single-run wall-clock (ms) on the original data, valid post-run. */
    private long singleRunMs = -1L;
    /** Resamples actually achieved, valid post-run. */
    private int resamplesRun;

    public BootstrapEnsemble(DiscreteDataset data, Function<DiscreteDataset, CausalGraph> search) {
        this.originalRun = () -> search.apply(data);
        // The lambda reads withReplacement and sampleFraction when it is called, not when it is
        // built, so withSampling calls made after construction still apply to every resample.
        this.resampleRun = s -> search.apply(resampleDiscrete(data, s, withReplacement, sampleFraction));
        this.rowCount = data.getRowCount();
        this.variableNames = data.getVariableNames();
    }

    public BootstrapEnsemble(MixedDataset data, Function<MixedDataset, CausalGraph> search) {
        this.originalRun = () -> search.apply(data);
        this.resampleRun = s -> search.apply(resampleMixed(data, s, withReplacement, sampleFraction));
        this.rowCount = data.getRowCount();
        this.variableNames = data.getVariableNames();
    }

    public BootstrapEnsemble withResamples(int resamples) {
        if (resamples < 1) throw new IllegalArgumentException("Need at least one resample, got " + resamples);
        this.resamples = resamples;
        return this;
    }

    public BootstrapEnsemble withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    /**
     * Sets the resample size as a fraction of the rows in
     * [{@value #MIN_SAMPLE_FRACTION}, 1] and whether rows are drawn with
     * replacement. The default {@code withReplacement=true, fraction=1.0} is
     * the classic full-size bootstrap; without replacement the fraction must
     * be below 1.
     */
    public BootstrapEnsemble withSampling(boolean withReplacement, double fraction) {
        // The comparison is written negated so that NaN fails it and is rejected as well.
        if (!(fraction >= MIN_SAMPLE_FRACTION && fraction <= 1.0)) {
            throw new IllegalArgumentException("The resample fraction must be between "
                    + MIN_SAMPLE_FRACTION + " and 1, got " + fraction);
        }
        if (!withReplacement && fraction >= 1.0) {
            throw new IllegalArgumentException(
                    "Resampling without replacement needs a fraction below 1: drawing every row "
                    + "without replacement is the data itself, and every resample would return the "
                    + "same graph");
        }
        this.withReplacement = withReplacement;
        this.sampleFraction = fraction;
        return this;
    }

    /**
     * Each resample draws {@code fraction} x n rows WITHOUT replacement.
     * Shorthand for {@code withSampling(false, fraction)}.
     */
    public BootstrapEnsemble withSubsampling(double fraction) {
        return withSampling(false, fraction);
    }

    /** Set how {@link #run()} picks the reported graph (default {@link EnsembleRule#ORIGINAL}). */
    public BootstrapEnsemble withEnsemble(EnsembleRule rule) {
        // Null falls back to the default rule.
        this.ensembleRule = rule == null ? EnsembleRule.ORIGINAL : rule;
        return this;
    }

    /** The actual resample row count the next run will draw (data rows x fraction). */
    public int getResampleSize() {
        return sampleSize(rowCount, sampleFraction);
    }

    /**
     * Sets the resample fan-out. With 1 the resamples run serially; with more
     * they run on a fixed pool and then vote, identically (the seeds are
     * deterministic whatever the order).
     */
    public BootstrapEnsemble withThreads(int threads) {
        // Values below one are raised to one, which selects the serial path.
        this.threads = Math.max(1, threads);
        return this;
    }

    /**
     * Takes the graph already learned on the full data, and the time that
     * search took, as the run's original instead of running the search on
     * the full data again.
     */
    public BootstrapEnsemble withOriginal(CausalGraph graph, long searchMs) {
        this.knownOriginal = graph;
        this.knownOriginalMs = searchMs;
        return this;
    }

    /**
     * Whether the original graph votes in the result alongside the
     * resamples. On by default; off, the result is the resamples alone.
     */
    public BootstrapEnsemble withOriginalIncluded(boolean includeOriginal) {
        this.includeOriginal = includeOriginal;
        return this;
    }

    /**
     * Runs the original and the resamples, and binds them into a
     * {@link Result}. The default rule reports the original graph itself; the
     * ensemble rules build a graph on the votes instead
     * ({@link Result#ensembleGraph(EnsembleRule)}).
     */
    public Result run() {
        // The capacity allows one slot for the original plus one per requested resample.
        List<CausalGraph> graphs = new ArrayList<>(resamples + 1);
        CausalGraph base;
        // With a supplied original the search is not repeated, and the given time becomes
        // singleRunMs. That time is what the budget policy uses to size the resample count.
        if (knownOriginal != null) {
            base = knownOriginal;
            singleRunMs = knownOriginalMs;
        } else {
            long started = System.currentTimeMillis();
            base = originalRun.get();
            singleRunMs = System.currentTimeMillis() - started;
        }
        if (includeOriginal) {
            graphs.add(base);
        }

        // With a policy, the resample count is fitted to the budget from the
        // timed original run; without one the requested count stands.
        int n = budgetPolicy == null ? resamples
                : BootstrapPolicy.affordableResamples(budgetPolicy, singleRunMs, resamples,
                        budgetMs, threads);
        resamplesRun = n;
        // The budget can allow no resamples at all. The result then holds only the original graph,
        // or no graph when the original is excluded.
        if (n <= 0) {
            return new Result(variableNames, graphs, base, ensembleRule);
        }

        // All run seeds come from one master generator before any run starts. Each resample's seed
        // depends only on the seed and its index, never on thread scheduling, so serial and pooled
        // runs vote identically.
        Random master = new Random(seed);
        long[] runSeeds = new long[n];
        for (int i = 0; i < n; i++) runSeeds[i] = master.nextLong();

        if (threads == 1) {
            for (long s : runSeeds) graphs.add(resampleRun.apply(s));
            return new Result(variableNames, graphs, base, ensembleRule);
        }

        ParallelismAllocation allocation = Concurrency.currentAllocation();
        // The pool never has more threads than tasks, e.g. 8 threads with 3 resamples gives a pool
        // of 3.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, n));
        try {
            List<Callable<CausalGraph>> tasks = new ArrayList<>(n);
            for (long s : runSeeds) {
                tasks.add(CpuMeter.bind(() ->
                        Concurrency.callWithAllocation(allocation, () -> {
                            // Without an allocation the resample runs unthrottled. With one, every
                            // run holds a permit, and the finally block returns it even when the
                            // search throws.
                            if (allocation == null) return resampleRun.apply(s);
                            allocation.acquire();
                            try {
                                return resampleRun.apply(s);
                            } finally {
                                allocation.release();
                            }
                        })));
            }
            // invokeAll returns its futures in task order, so graphs are appended in seed order
            // whatever order the tasks finish in.
            for (Future<CausalGraph> f : pool.invokeAll(tasks)) {
                graphs.add(f.get());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new StructureLearningException("Bootstrap interrupted", e);
        } catch (Exception e) {
            throw new StructureLearningException(
                    "A bootstrap resample failed: " + e.getMessage(), e);
        } finally {
            // The pool is shut down on every path, so its worker threads do not outlive the run.
            pool.shutdown();
        }
        return new Result(variableNames, graphs, base, ensembleRule);
    }

    /**
     * Fits the per-run resample count to the budget (given one timed original
     * run), applying the policy. The budget defaults to 120000 ms; with no
     * policy nothing is fitted (the requested count stands). The thread count
     * is passed to the policy as well.
     */
    public BootstrapEnsemble withBudget(BootstrapPolicy policy) {
        this.budgetPolicy = policy;
        return this;
    }

    /** Sets the policy and the budget milliseconds explicitly. */
    public BootstrapEnsemble withBudget(BootstrapPolicy policy, long budgetMs) {
        this.budgetPolicy = policy;
        this.budgetMs = budgetMs;
        return this;
    }

    /** The resolved budget in milliseconds. */
    public long getBudgetMs() {
        return budgetMs;
    }

    /** Measured single-run wall-clock (ms) on the original data (post-run). */
    public long getSingleRunMs() {
        return singleRunMs;
    }

    /** Resamples actually achieved (post-run). */
    public int getResamplesRun() {
        return resamplesRun;
    }

    /**
     * Result of a {@link BootstrapEnsemble}: edge-existence counts and
     * orientation votes over all runs. Mark codes: 0 none, 1 tail, 2 arrow,
     * 3 circle.
     */
    public static class Result {

        private final List<String> names;
        private final int runs;
        private final int[][] adjacencyCounts;
        private final int[][] directionCounts;
        /** Votes for whole edge types: {@code typeCode(markAtI, markAtJ)}
         * in a 4x4 table per adjacent pair. */
        private final Map<Integer, int[]> typeCounts = new HashMap<>();
        /** Whether any run produced a circle mark or a bidirected edge; only
         * then does an undetermined vote become a circle rather than a tail. */
        private final boolean latentMarks;
        private final CausalGraph original;
        private final EnsembleRule rule;

        /**
         * This form carries no original, so getGraph under ORIGINAL returns null.
         */
        Result(List<String> names, List<CausalGraph> graphs) {
            this(names, graphs, null, EnsembleRule.ORIGINAL);
        }

        Result(List<String> names, List<CausalGraph> graphs,
                CausalGraph original, EnsembleRule rule) {
            this.names = names;
            // The run count includes the original whenever it was added to the list, so every
            // support fraction is taken over original plus resamples.
            this.runs = graphs.size();
            this.original = original;
            this.rule = rule == null ? EnsembleRule.ORIGINAL : rule;
            int n = names.size();
            this.adjacencyCounts = new int[n][n];
            this.directionCounts = new int[n][n];
            boolean latent = false;
            for (CausalGraph g : graphs) {
                for (int[] e : g.edgeList()) {
                    int i = e[0], j = e[1];
                    // Both orientations are counted, which keeps adjacencyCounts symmetric and
                    // lets it be read with either index order.
                    adjacencyCounts[i][j]++;
                    adjacencyCounts[j][i]++;
                    if (g.isDirected(i, j)) directionCounts[i][j]++;
                    else if (g.isDirected(j, i)) directionCounts[j][i]++;
                    // The complete edge type for this ordered pair: the mark
                    // at i, then the mark at j.
                    byte atI = g.markAt(j, i), atJ = g.markAt(i, j);
                    typeCounts.computeIfAbsent(i * n + j, k -> new int[16])
                            [typeCode(atI, atJ)]++;
                    // Latent marks are a circle at either end, or an arrow at both ends (a
                    // bidirected edge).
                    latent |= atI == 3 || atJ == 3
                            || (atI == 2 && atJ == 2);
                }
            }
            this.latentMarks = latent;
        }

        private static int typeCode(byte markAtI, byte markAtJ) {
            // The code packs two marks of 0 to 3 into 0 to 15. For example tail at i and arrow at
            // j (1, 2) gives 1*4+2 = 6.
            return markAtI * 4 + markAtJ;
        }

        /**
         * The reported graph: the run's own graph under the default
         * {@link EnsembleRule#ORIGINAL}, the vote fold of the configured rule
         * otherwise.
         */
        public CausalGraph getGraph() {
            // Under ORIGINAL the stored graph is returned without any voting.
            return rule == EnsembleRule.ORIGINAL ? original : ensembleGraph(rule);
        }

        /** The rule {@link #getGraph()} currently reports. */
        public EnsembleRule getRule() {
            return rule;
        }

        /**
         * The share of runs that saw between {@code i} and {@code j} exactly
         * the edge type ({@code markAtI}, {@code markAtJ}). Zero when the pair
         * was never adjacent, {@code i == j}, or either mark is none.
         */
        public double getEdgeTypeSupport(int i, int j, byte markAtI, byte markAtJ) {
            // Mark 0 means no edge, and no run ever records that as a type.
            if (i == j || markAtI == 0 || markAtJ == 0) return 0;
            int[] votes = i < j
                    ? typeCounts.get(i * names.size() + j)
                    : typeCounts.get(j * names.size() + i);
            if (votes == null) return 0;
            // Votes are stored under the smaller index first, so for i > j the marks swap places
            // to match that order.
            int code = i < j ? typeCode(markAtI, markAtJ) : typeCode(markAtJ, markAtI);
            return (double) votes[code] / runs;
        }

        /**
         * Folds the runs into one graph by vote on whole edge types.
         * {@code PRESERVED} keeps any pair with an observed type,
         * {@code HIGHEST} a pair whose top type beats the runs without the
         * pair, and any other rule a pair adjacent in more than half the
         * runs. The endpoint marks come from the most-voted type; where tied
         * types disagree on a mark, that mark becomes undetermined (circle
         * when latent marks were seen, tail otherwise). A directed vote that
         * would close a cycle with the graph built so far is made
         * undetermined at both ends. {@code null} or {@code ORIGINAL} returns
         * the original graph.
         */
        public CausalGraph ensembleGraph(EnsembleRule ensemble) {
            if (ensemble == null || ensemble == EnsembleRule.ORIGINAL) return original;
            int n = names.size();
            // An undetermined end becomes a circle only if some run showed latent marks; otherwise
            // it becomes a tail.
            byte tie = latentMarks ? (byte) 3 : (byte) 1;
            List<int[]> winners = new ArrayList<>();
            for (Map.Entry<Integer, int[]> entry : typeCounts.entrySet()) {
                int i = entry.getKey() / n, j = entry.getKey() % n;
                int[] votes = entry.getValue();
                int best = 0;
                for (int v : votes) best = Math.max(best, v);
                int present = adjacencyCounts[i][j];
                boolean keep;
                switch (ensemble) {
                    case PRESERVED: keep = best > 0; break;
                    // The top type must beat the runs lacking the pair. For example, with 10 runs
                    // and the pair present in 6, a best type of 5 beats 4 and is kept, while a
                    // best of 4 is not.
                    case HIGHEST: keep = best > runs - present; break;
                    // This keeps a strict majority of runs, e.g. 6 of 10 is kept and 5 of 10 is
                    // not.
                    default: keep = present * 2 > runs;
                }
                if (!keep) continue;
                byte atI = 0, atJ = 0;
                for (int code = 0; code < votes.length; code++) {
                    if (votes[code] != best) continue;
                    byte markI = (byte) (code / 4), markJ = (byte) (code % 4);
                    // The first tied type sets the mark. Any later tied type with a different mark
                    // at that end turns it into the tie mark.
                    atI = atI == 0 || atI == markI ? markI : tie;
                    atJ = atJ == 0 || atJ == markJ ? markJ : tie;
                }
                winners.add(new int[]{i, j, best, atI, atJ});
            }
            // Strongest votes first, so a lower-voted edge is the one that
            // gives way when it would close a cycle.
            winners.sort(Comparator.<int[]>comparingInt(e -> -e[2])
                    .thenComparingInt(e -> -adjacencyCounts[e[0]][e[1]])
                    .thenComparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
            CausalGraph graph = new CausalGraph(names);
            for (int[] e : winners) {
                int i = e[0], j = e[1];
                byte atI = (byte) e[3], atJ = (byte) e[4];
                // Only tail-to-arrow edges can close a directed cycle. (1, 2) means i causes j,
                // and (2, 1) means j causes i.
                boolean loop = (atI == 1 && atJ == 2
                        && graph.wouldCreateCycle(i, j))
                        || (atI == 2 && atJ == 1
                        && graph.wouldCreateCycle(j, i));
                if (loop) {
                    atI = tie;
                    atJ = tie;
                }
                graph.setEdge(i, j, atI, atJ);
            }
            return graph;
        }

        /** How many runs were performed. */
        public int getRuns() {
            return runs;
        }

        /** Fraction of runs in which edge {@code i-j} appeared. */
        public double getEdgeSupport(int i, int j) {
            return (double) adjacencyCounts[i][j] / runs;
        }

        /** Fraction of runs in which {@code from} directly caused {@code to}. */
        public double getDirectionSupport(int from, int to) {
            return (double) directionCounts[from][to] / runs;
        }

        /**
         * Builds the consensus graph: adjacencies held in at least
         * {@code minimumSupport} of the runs, oriented by majority vote
         * (skipping any orientation that would close a cycle), with balanced
         * adjacencies left undirected.
         *
         * @param minimumSupport fraction of runs in which an adjacency must
         * appear to be included (0.5 is a majority)
         */
        public CausalGraph consensus(double minimumSupport) {
            // The threshold is rounded up, e.g. 0.55 of 10 runs needs 6 runs.
            int minCount = (int) Math.ceil(minimumSupport * runs);
            CausalGraph result = new CausalGraph(names);
            List<int[]> strongEdges = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    // The positive-count test keeps pairs that were never seen out of the result,
                    // even when minimumSupport is zero or negative.
                    if (adjacencyCounts[i][j] >= minCount && adjacencyCounts[i][j] > 0) {
                        strongEdges.add(new int[]{i, j});
                    }
                }
            }
            // Strongest adjacencies first, so orientation conflicts are
            // refused in favour of the better-supported direction.
            strongEdges.sort(Comparator
                    .<int[]>comparingInt(e -> -adjacencyCounts[e[0]][e[1]])
                    .thenComparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
            for (int[] e : strongEdges) {
                int i = e[0], j = e[1];
                int forward = directionCounts[i][j];
                int backward = directionCounts[j][i];
                // A tie also covers pairs that no run ever oriented, where both counts are zero.
                if (forward == backward) {
                    result.addUndirected(i, j);
                    continue;
                }
                int from = forward > backward ? i : j;
                int to = from == i ? j : i;
                // Prefer the majority direction; if it would cycle, try the
                // minority direction; if neither fits, leave it undirected.
                if (!result.wouldCreateCycle(from, to)) {
                    result.addDirected(from, to);
                } else if (!result.wouldCreateCycle(to, from)) {
                    result.addDirected(to, from);
                } else {
                    result.addUndirected(i, j);
                }
            }
            return result;
        }

        /**
         * One line per adjacency seen in any run, ordered by support, each
         * with its majority direction and vote count
         * (e.g. {@code "C --> W: 9/10 (90%)"}).
         */
        public List<String> supportTable() {
            List<int[]> pairs = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    if (adjacencyCounts[i][j] > 0) pairs.add(new int[]{i, j});
                }
            }
            // List.sort is stable, so pairs with equal support keep their index order.
            pairs.sort(Comparator.comparingInt(
                    (int[] e) -> -adjacencyCounts[e[0]][e[1]]));

            List<String> lines = new ArrayList<>(pairs.size());
            for (int[] e : pairs) {
                int a = e[0], b = e[1];
                String direction;
                if (directionCounts[a][b] > directionCounts[b][a]) direction = " --> ";
                else if (directionCounts[b][a] > directionCounts[a][b]) direction = " <-- ";
                else direction = " --- ";
                lines.add(String.format("%s%s%s: %d/%d (%.0f%%)",
                        names.get(a), direction, names.get(b),
                        adjacencyCounts[a][b], runs,
                        100.0 * adjacencyCounts[a][b] / runs));
            }
            return lines;
        }

        /**
         * The adjacencies whose support lies between {@code lower} and
         * {@code upper}, closest to an even split first. Unlike
         * {@link #supportTable()}, which lists everything seen, this lists
         * only the uncertain pairs.
         *
         * @param lower lowest support that still counts as uncertain
         * @param upper highest support that still counts as uncertain
         */
        public List<String> uncertainEdges(double lower, double upper) {
            List<String> lines = new ArrayList<>();
            List<int[]> pairs = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    double support = getEdgeSupport(i, j);
                    // Both bounds are inclusive.
                    if (support >= lower && support <= upper) {
                        pairs.add(new int[]{i, j});
                    }
                }
            }
            // The most even split first.
            pairs.sort(Comparator.comparingDouble(
                    (int[] e) -> Math.abs(getEdgeSupport(e[0], e[1]) - 0.5)));
            for (int[] e : pairs) {
                lines.add(String.format("%s and %s: found in %.0f%% of runs",
                        names.get(e[0]), names.get(e[1]),
                        100.0 * getEdgeSupport(e[0], e[1])));
            }
            return lines;
        }

        @Override
        public String toString() {
            return "BootstrapEnsemble.Result(" + runs + " runs over "
                    + names.size() + " variables)";
        }
    }

    @Override
    public String toString() {
        return "BootstrapEnsemble(" + resamples + " resamples, " + threads
                + " threads, seed " + seed + ")";
    }

    /**
     * Resample row count for a fraction of the rows (floor 1, full at 1.0).
     * Shared by both row-resampling paths.
     */
    static int sampleSize(int rowCount, double fraction) {
        // A fraction of 1 returns every row without rounding.
        if (fraction >= 1.0) return rowCount;
        // The size is rounded to the nearest row and floored at one. For example 0.5 of 7 rows
        // gives 4, and 0.1 of 3 rows gives 1 rather than 0.
        return (int) Math.max(1L, Math.min(rowCount,
                Math.round(fraction * rowCount)));
    }

    /**
     * The row draw behind both resample paths. With replacement every slot
     * is one {@code nextInt}; without it a partial Fisher-Yates shuffle over
     * the row ids picks {@code k} distinct rows, returned sorted.
     */
    static int[] drawRows(int rowCount, int k, boolean replace, Random rnd) {
        int[] ids = new int[k];
        if (replace) {
            for (int r = 0; r < k; r++) {
                ids[r] = rnd.nextInt(rowCount);
            }
            return ids;
        }
        int[] deck = new int[rowCount];
        for (int r = 0; r < rowCount; r++) {
            deck[r] = r;
        }
        for (int r = 0; r < k; r++) {
            // j is drawn from [r, rowCount), so each chosen prefix is a uniform sample without
            // repeats.
            int j = r + rnd.nextInt(rowCount - r);
            int swap = deck[r];
            deck[r] = deck[j];
            deck[j] = swap;
        }
        System.arraycopy(deck, 0, ids, 0, k);
        // Sorting keeps the drawn rows in their original data order.
        Arrays.sort(ids);
        return ids;
    }

    /**
     * Resamples discrete rows at the ensemble's sample size. Any state the
     * draw left out is re-admitted with one extra row, so every variable
     * keeps all of its states.
     */
    private static DiscreteDataset resampleDiscrete(DiscreteDataset data, long seed,
                                                    boolean replace, double fraction) {
        // Each resample has its own generator from its run seed, so the draw does not depend on
        // which thread performs it.
        Random rnd = new Random(seed);
        int rowCount = data.getRowCount();
        int varCount = data.getVariableCount();
        int[] rows = drawRows(rowCount, sampleSize(rowCount, fraction), replace, rnd);
        int[][] columns = new int[varCount][];
        for (int v = 0; v < varCount; v++) {
            columns[v] = data.getColumn(v);
        }
        List<List<String>> outRows = new ArrayList<>(rows.length);
        List<List<String>> labels = new ArrayList<>(varCount);
        for (int v = 0; v < varCount; v++) labels.add(data.getStateLabels(v));
        for (int row : rows) {
            List<String> built = new ArrayList<>(varCount);
            for (int v = 0; v < varCount; v++) {
                built.add(labels.get(v).get(columns[v][row]));
            }
            outRows.add(built);
        }
        // Any state the resample missed gets one extra row carrying it, with
        // the first state of every other variable.
        List<String> filler = new ArrayList<>(varCount);
        // Each extra row takes the first state for every other variable, which adds one count to
        // those states.
        for (int v = 0; v < varCount; v++) filler.add(labels.get(v).get(0));
        // Only the drawn rows are scanned, so rows added to restore missing states are not counted
        // as covering states.
        int anchors = outRows.size();
        for (int v = 0; v < varCount; v++) {
            boolean[] present = new boolean[labels.get(v).size()];
            for (int r = 0; r < anchors; r++) {
                // This assumes every drawn label is found in the variable's own label list, which
                // holds because the labels were taken from that list.
                present[labels.get(v).indexOf(outRows.get(r).get(v))] = true;
            }
            for (int s = 0; s < present.length; s++) {
                if (!present[s]) {
                    List<String> fix = new ArrayList<>(filler);
                    fix.set(v, labels.get(v).get(s));
                    outRows.add(fix);
                }
            }
        }
        return DiscreteDataset.fromRows(data.getVariableNames(), outRows);
    }

    /** Resamples mixed rows with the same sampling convention. */
    private static MixedDataset resampleMixed(MixedDataset data, long seed,
                                              boolean replace, double fraction) {
        Random rnd = new Random(seed);
        int rowCount = data.getRowCount();
        int varCount = data.getVariableCount();
        int[] rows = drawRows(rowCount, sampleSize(rowCount, fraction), replace, rnd);
        List<String> names = data.getVariableNames();
        // Variables discrete in the original stay discrete in the resample,
        // even if the drawn values alone would be inferred as continuous.
        Set<String> forcedDiscrete = new LinkedHashSet<>();
        for (int v = 0; v < varCount; v++) {
            if (data.isDiscrete(v)) forcedDiscrete.add(names.get(v));
        }
        // Columns are read once up front rather than per cell.
        double[][] contCols = new double[varCount][];
        int[][] discCols = new int[varCount][];
        List<List<String>> discLabels = new ArrayList<>(varCount);
        for (int v = 0; v < varCount; v++) {
            if (data.isDiscrete(v)) {
                discCols[v] = data.getDiscreteColumn(v);
                discLabels.add(data.getStateLabels(v));
            } else {
                contCols[v] = data.getContinuousColumn(v);
                discLabels.add(null);
            }
        }
        List<List<String>> outRows = new ArrayList<>(rows.length);
        for (int row : rows) {
            List<String> built = new ArrayList<>(varCount);
            for (int v = 0; v < varCount; v++) {
                if (data.isDiscrete(v)) {
                    built.add(discLabels.get(v).get(discCols[v][row]));
                } else {
                    built.add(Double.toString(contCols[v][row]));
                }
            }
            outRows.add(built);
        }
        int anchors = outRows.size();
        for (int v = 0; v < varCount; v++) {
            if (!data.isDiscrete(v)) continue;
            boolean[] present = new boolean[discLabels.get(v).size()];
            for (int r = 0; r < anchors; r++) {
                int s = discLabels.get(v).indexOf(outRows.get(r).get(v));
                // The non-negative check skips any label not found in the list, so it cannot index
                // out of range.
                if (s >= 0) present[s] = true;
            }
            for (int s = 0; s < present.length; s++) {
                if (!present[s]) {
                    // Extra rows copy the first drawn row, so continuous columns keep real drawn
                    // values; at least one row is always drawn.
                    List<String> fix = new ArrayList<>(outRows.get(0));
                    fix.set(v, discLabels.get(v).get(s));
                    outRows.add(fix);
                }
            }
        }
        // forcedDiscrete keeps the original discrete columns discrete, even when their drawn
        // labels would parse as numbers.
        return MixedDataset.fromRows(names, outRows, forcedDiscrete, 0);
    }
}
