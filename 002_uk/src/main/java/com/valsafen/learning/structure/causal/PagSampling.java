package com.valsafen.learning.structure.causal;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

/**
 * Sampling in the space of <b>partial ancestral graphs</b>.<p>
 *
 * The {@link BayesianIndependenceTest} gives a posterior probability of
 * independence, not a verdict. Each run drives an RFCI {@link FciSearch} through
 * a {@link SampledTest} that draws every answer from that posterior. The PAGs
 * found are interned by structure, counted, and scored by the log probability
 * of all pooled answers under m-separation in the MAG of each PAG; the
 * best-scoring PAG is the representative.<p>
 *
 * <b>Deterministic and reproducible.</b> A single {@code seed} fixes everything:
 * run {@code r}'s answers are a pure function of {@code (seed, r, question)}, so
 * they do not depend on the order in which questions are asked. Answers are
 * pooled in a canonical order before scoring.
 *
 * @see FciSearch
 * @see BayesianIndependenceTest
 * @see LatentDowngrade
 */
public class PagSampling {

    /** Default number of PAG samples. */
    public static final int DEFAULT_SAMPLES = 100;

    private final BayesianIndependenceTest test;
    private final Knowledge knowledge;
    private int samples = DEFAULT_SAMPLES;
    private long seed = 0L;
    private Consumer<FciSearch> searchSettings = search -> {};

    public PagSampling(BayesianIndependenceTest test) {
        this(test, Knowledge.none(test.getVariableCount()));
    }

    public PagSampling(BayesianIndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
        // The knowledge and the test must cover the same number of variables, since indices are
        // shared between them.
        if (knowledge.getVariableCount() != test.getVariableCount()) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                + " variables but the test covers " + test.getVariableCount());
        }
    }

    /** Number of PAG samples (default {@value #DEFAULT_SAMPLES}). */
    public PagSampling withSamples(int samples) {
        // Zero samples would leave no PAG to choose as the representative.
        if (samples < 1) {
            throw new IllegalArgumentException("At least one sample is needed, got " + samples);
        }
        this.samples = samples;
        return this;
    }

    public PagSampling withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    /** Settings applied to each per-run {@link FciSearch}. */
    public PagSampling withSearchSettings(Consumer<FciSearch> searchSettings) {
        this.searchSettings = searchSettings;
        return this;
    }

    /**
     * The sampled test of run {@code run}: same posteriors as the source test,
     * answers drawn once per question with the run's seed. It uses a fresh answer
     * cache of its own.
     */
    public IndependenceTest sampledTest(int run) {
        // The fresh cache means these answers are evaluated independently of any run() cache.
        // Verdicts still match run r of run() for the same seed, because the posteriors are the
        // same.
        return new SampledTest(test, runSeed(seed, run), new ConcurrentHashMap<>());
    }

    /**
     * Run the sampling. Each run builds its own {@link SampledTest} seeded by
     * {@code runSeed(seed, r)}, all sharing one evidence cache. The PAGs
     * encountered are interned by a structural signature to first-appearance
     * indices, edge marks are tallied per pair, and the distinct PAGs are then
     * scored against the pooled answers.
     */
    public Result run() {
        // This one cache is shared by every run, so each question is evaluated once across the
        // whole sampling. Its final size is the constraint count, and its entries are the answers
        // pooled for scoring.
        ConcurrentMap<Question, Answer> asked = new ConcurrentHashMap<>();

        // Distinct PAGs by signature, how often each occurred, which one each run
        // produced, and per-pair tallies of the edge mark codes.
        Map<String, Integer> distinctIndex = new HashMap<>();
        List<CausalGraph> distinct = new ArrayList<>();
        List<Integer> occurrences = new ArrayList<>();
        // This maps each run index to its distinct-PAG index, which getSample uses.
        int[] sampleOf = new int[samples];
        Map<Long, int[]> tallies = new HashMap<>();

        for (int run = 0; run < samples; run++) {
            FciSearch search = new FciSearch(new SampledTest(test, runSeed(seed, run), asked), knowledge);
            searchSettings.accept(search);
            // RFCI is forced after the user settings run, so those settings cannot turn it off.
            CausalGraph pag = search.withRfci(true).search();
            for (int[] edge : pag.edgeList()) {
                int a = edge[0];
                int b = edge[1];
                // Mark codes pack the mark at the smaller-indexed endpoint in the high two bits
                // and the other mark in the low two, so marks 2 and 3 give 2 * 4 + 3 = 11. Each
                // mark must stay within 0 to 3 or the code leaves the 16-slot tally.
                tallies.computeIfAbsent(pairKey(a, b), key -> new int[16])
                    [pag.markAt(b, a) * 4 + pag.markAt(a, b)]++;
            }
            String signature = signature(pag);
            // The signature is built from the edge list order, so identical structures share an
            // index only if edgeList lists edges in a consistent order.
            Integer index = distinctIndex.get(signature);
            if (index == null) {
                index = distinct.size();
                distinctIndex.put(signature, index);
                distinct.add(pag);
                occurrences.add(0);
            }
            occurrences.set(index, occurrences.get(index) + 1);
            sampleOf[run] = index;
        }

        double[] scores = score(distinct, asked);
        // Representative: highest score, ties to the most frequent, then to the
        // first-encountered PAG.
        int best = 0;
        for (int i = 1; i < distinct.size(); i++) {
            // The strict comparisons make ties fall to the most frequent PAG, then to the lowest
            // first-appearance index.
            if (scores[i] > scores[best]
                || (scores[i] == scores[best] && occurrences.get(i) > occurrences.get(best))) {
                best = i;
            }
        }

        int[] counts = new int[occurrences.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = occurrences.get(i);
        }
        return new Result(test.getVariableNames(), samples, tallies, distinct, counts, sampleOf,
            scores, best, asked.size());
    }

    /**
     * The log probability of all pooled answers under each distinct PAG, computed
     * in parallel. Each PAG is mapped to a MAG via {@link LatentDowngrade}; every
     * answer contributes its log probability of independence if the pair is
     * m-separated given the conditioning set, and of dependence otherwise.
     */
    private double[] score(List<CausalGraph> pags, Map<Question, Answer> asked) {
        // Group the answers by first variable and conditioning set, so one
        // m-separation query serves every second variable. The answers are sorted
        // by key first, fixing the summation order and therefore the floating-point value.
        List<Map.Entry<Question, Answer>> questions = new ArrayList<>(asked.entrySet());
        // A ConcurrentHashMap has no stable iteration order. Sorting by key fixes the summation
        // order and so gives the same floating-point score for the same seed.
        questions.sort((p, q) -> compare(p.getKey().key, q.getKey().key));
        Map<Question, List<Map.Entry<Integer, Answer>>> byFirstAndSet = new LinkedHashMap<>();
        for (Map.Entry<Question, Answer> entry : questions) {
            int[] key = entry.getKey().key;
            // The group key drops the second variable. For the key [1, 4, 2, 7] it is [1, 2, 7],
            // and the second variable 4 is kept in the group's list.
            int[] firstAndSet = new int[key.length - 1];
            firstAndSet[0] = key[0];
            System.arraycopy(key, 2, firstAndSet, 1, key.length - 2);
            byFirstAndSet.computeIfAbsent(new Question(firstAndSet), k -> new ArrayList<>())
                .add(new AbstractMap.SimpleImmutableEntry<>(key[1], entry.getValue()));
        }
        List<Map.Entry<Question, List<Map.Entry<Integer, Answer>>>> groups = new ArrayList<>(byFirstAndSet.entrySet());

        // One score per distinct PAG, collected by index.
        List<Double> scores = Parallel.map(pags.size(), pagIndex -> {
            CausalGraph mag = LatentDowngrade.toMag(pags.get(pagIndex), knowledge);
            double total = 0;
            for (Map.Entry<Question, List<Map.Entry<Integer, Answer>>> group : groups) {
                int[] groupKey = group.getKey().key;
                int[] set = Arrays.copyOfRange(groupKey, 1, groupKey.length);
                boolean[] separated = new boolean[mag.size()];
                // One m-separation query from the first variable serves every answer in the group.
                // The boolean array turns each later lookup into an index.
                for (int v : MSeparation.separatedFrom(mag, groupKey[0], set)) {
                    separated[v] = true;
                }
                for (Map.Entry<Integer, Answer> question : group.getValue()) {
                    Answer answer = question.getValue();
                    // An answer that does not agree with the MAG still adds its finite log
                    // probability. The total is a sum of logs, so higher means better agreement.
                    total += separated[question.getKey()] ? answer.logIndependent : answer.logDependent;
                }
            }
            return total;
        });
        double[] out = new double[scores.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = scores.get(i);
        }
        return out;
    }

    /** Lexicographic order on question keys, the shorter first on a common prefix. */
    private static int compare(int[] x, int[] y) {
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (x[i] != y[i]) {
                return Integer.compare(x[i], y[i]);
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /** Structural identity of a PAG, for interning (edge list plus the two marks). */
    private static String signature(CausalGraph pag) {
        StringBuilder sb = new StringBuilder();
        for (int[] edge : pag.edgeList()) {
            sb.append(edge[0]).append(',').append(edge[1])
                .append(',').append(pag.markAt(edge[1], edge[0])).append(pag.markAt(edge[0], edge[1]))
                .append(';');
        }
        return sb.toString();
    }

    /** Seed of run {@code run}: a hash of the seed and the run index (a splitmix64 step). */
    static long runSeed(long seed, int run) {
        // Adding one to the run index keeps run 0 from hashing the bare seed.
        return mix(seed + GOLDEN * (run + 1L));
    }

    /** splitmix64 finalizer: a fast, well-mixed 64-bit bijection. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /**
     * Deterministic uniform [0,1) draw for one question within a run: a hash of the
     * run seed and the question, so it never depends on the thread or order in
     * which the question is first asked.
     */
    static double uniform(long runSeed, Question question) {
        long h = runSeed;
        for (int v : question.key) {
            // The mask widens a negative index without sign extension, so -1 is hashed as
            // 4294967295 rather than as all-ones.
            h = mix(h + GOLDEN + (v & 0xFFFFFFFFL));
        }
        // Folding in the key length as well keeps keys of different lengths apart even when one is
        // a prefix of the other.
        h = mix(h + GOLDEN + question.key.length);
        // The top 53 bits scaled by 2^-53 give a double in [0,1) that is never 1.0. A posterior of
        // 1 therefore always draws independence, and a posterior of 0 never does.
        return (h >>> 11) * 0x1.0p-53;
    }

    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    private static long pairKey(int a, int b) {
        int low = Math.min(a, b);
        int high = Math.max(a, b);
        // The smaller index goes in the high 32 bits, so (3, 1) and (1, 3) share one key, and
        // sorted keys follow pair order.
        return ((long) low << 32) | (high & 0xFFFFFFFFL);
    }

    /**
     * An independence-test question: the pair, smaller index first, followed by the
     * conditioning set normalized through {@link GesSearch} with the pair removed,
     * so queries that differ only in those ways share one cached answer.
     */
    static final class Question {

        final int[] key;
        private final int hash;

        Question(int[] key) {
            this.key = key;
            this.hash = Arrays.hashCode(key);
        }

        /** Build from a queried pair and a conditioning set. */
        static Question of(int x, int y, int[] conditioningSet) {
            // Removing x and y and then taking the union with an empty set normalizes the
            // conditioning set, so permutations and duplicates map to one key.
            int[] set = GesSearch.union(new int[0], GesSearch.difference(conditioningSet, new int[] {x, y}));
            int[] key = new int[set.length + 2];
            // The pair is stored smaller index first, so asking about (y, x) hits the same cache
            // entry as (x, y).
            key[0] = Math.min(x, y);
            key[1] = Math.max(x, y);
            System.arraycopy(set, 0, key, 2, set.length);
            return new Question(key);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Question && Arrays.equals(key, ((Question) other).key);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * The evidence for one question: the posterior of independence, the coverage,
     * and the log probabilities of independence and dependence used in scoring.
     */
    private static final class Answer {
        final double posterior;
        final double coverage;
        /** Log probability of independence. */
        final double logIndependent;
        /** Log probability of dependence. */
        final double logDependent;

        Answer(double logBayesFactor, double priorIndependence, double coverage) {
            // Log-odds of independence: prior log-odds plus the log Bayes factor.
            double x = Math.log(priorIndependence) - Math.log1p(-priorIndependence) + logBayesFactor;
            posterior = BayesianIndependenceTest.posteriorIndependence(logBayesFactor, priorIndependence);
            this.coverage = coverage;
            // Kept in log space: exp(-softplus(-x)) and exp(-softplus(x)) can
            // underflow to 0 for large |x| and turn the pooled sum into -inf.
            logIndependent = -softplus(-x);
            logDependent = -softplus(x);
        }
    }

    /** Numerically stable soft-plus ({@code log(1+e^t)}). */
    private static double softplus(double t) {
        // The branch keeps the argument of exp non-positive, so exp cannot overflow for large |t|.
        // For t = 1000 this returns 1000 plus a negligible term.
        return t > 0 ? t + Math.log1p(Math.exp(-t)) : Math.log1p(Math.exp(t));
    }

    /**
     * Wraps the source test with a fixed run seed and a question-keyed evidence
     * cache, which may be shared among runs. When threads race on a question, the
     * first stored answer wins.
     */
    static final class SampledTest implements IndependenceTest {

        private final BayesianIndependenceTest test;
        private final long runSeed;
        private final ConcurrentMap<Question, Answer> answers;

        SampledTest(BayesianIndependenceTest test, long runSeed, ConcurrentMap<Question, Answer> answers) {
            this.test = test;
            this.runSeed = runSeed;
            this.answers = answers;
        }

        @Override
        public IndependenceTest.Result checkIndependence(int x, int y, int[] conditioningSet) {
            Question question = Question.of(x, y, conditioningSet);
            Answer answer = answers.get(question);
            if (answer == null) {
                BayesianIndependenceTest.Evidence evidence = test.evidence(x, y, conditioningSet);
                Answer computed = new Answer(evidence.logBayesFactor, test.getPriorIndependence(), evidence.coverage);
                // If another thread stored an answer first, that stored answer is used. Every run
                // then draws against one posterior per question.
                Answer raced = answers.putIfAbsent(question, computed);
                answer = raced == null ? computed : raced;
            }
            // Independence is drawn with probability equal to the posterior,
            // deterministically per run and question.
            boolean independent = uniform(runSeed, question) < answer.posterior;
            // A coverage of at least 0.5 is reported as the flag of the result.
            return new IndependenceTest.Result(independent, answer.posterior, answer.coverage >= 0.5, answer.coverage);
        }

        @Override
        public int getVariableCount() {
            return test.getVariableCount();
        }

        @Override
        public List<String> getVariableNames() {
            return test.getVariableNames();
        }

        @Override
        public double getSignificanceLevel() {
            return test.getSignificanceLevel();
        }

        @Override
        public String toString() {
            return "SampledTest(" + test + ", runSeed=" + runSeed + ")";
        }
    }

    /**
     * The outcome of the sampling: the frequency of each edge type per variable
     * pair, the distinct PAGs, and the representative PAG — the one scoring best,
     * ties to the most frequent, then to the first encountered.
     */
    public static final class Result {

        private final List<String> names;
        private final int samples;
        private final Map<Long, int[]> tallies;
        private final List<CausalGraph> distinct;
        private final int[] occurrences;
        private final int[] sampleOf;
        private final double[] logScores;
        private final int representative;
        private final int constraintCount;

        private Result(List<String> names, int samples, Map<Long, int[]> tallies,
            List<CausalGraph> distinct, int[] occurrences, int[] sampleOf,
            double[] logScores, int representative,
            int constraintCount) {
            this.names = names;
            this.samples = samples;
            this.tallies = tallies;
            this.distinct = distinct;
            this.occurrences = occurrences;
            this.sampleOf = sampleOf;
            this.logScores = logScores;
            this.representative = representative;
            this.constraintCount = constraintCount;
        }

        /** Number of PAGs sampled (the denominator of all frequencies). */
        public int getSamples() {
            return samples;
        }

        /**
         * The representative PAG — a defensive copy, so calls do not share mutable
         * state.
         */
        public CausalGraph getRepresentative() {
            return new CausalGraph(distinct.get(representative));
        }

        /**
         * Index of the representative among {@link #getDistinctPags()} — pass it to
         * {@link #getLogScore} to inspect the winning score.
         */
        public int getRepresentativeIndex() {
            return representative;
        }

        /** The PAG of run {@code run} (a defensive copy). */
        public CausalGraph getSample(int run) {
            return new CausalGraph(distinct.get(sampleOf[run]));
        }

        /** The distinct PAGs encountered, in order of first appearance (defensive copies). */
        public List<CausalGraph> getDistinctPags() {
            List<CausalGraph> out = new ArrayList<>(distinct.size());
            for (CausalGraph pag : distinct) {
                out.add(new CausalGraph(pag));
            }
            return out;
        }

        /** How many of the runs yielded the {@code i}-th distinct PAG. */
        public int getOccurrences(int i) {
            return occurrences[i];
        }

        /** The pooled log score of the {@code i}-th distinct PAG (higher is better). */
        public double getLogScore(int i) {
            return logScores[i];
        }

        /** Number of distinct independence-test questions asked across all runs. */
        public int getConstraintCount() {
            return constraintCount;
        }

        /** Frequency of the edge mark pair {@code (markAtX, markAtY)} on {@code x - y}. */
        public double getFrequency(int x, int y, byte markAtX, byte markAtY) {
            int[] tally = tallies.get(pairKey(x, y));
            // A self-pair is rejected even though pairKey(x, x) is a valid key.
            if (tally == null || x == y) {
                return 0;
            }
            // The code is rebuilt in the stored orientation, with the smaller-indexed endpoint's
            // mark in the high bits, whichever order x and y are given in.
            int code = x < y ? markAtX * 4 + markAtY : markAtY * 4 + markAtX;
            return code > 0 && code < 16 ? (double) tally[code] / samples : 0;
        }

        /** Fraction of runs in which {@code x} and {@code y} were adjacent. */
        public double getAdjacencyFrequency(int x, int y) {
            int[] tally = tallies.get(pairKey(x, y));
            if (tally == null || x == y) {
                return 0;
            }
            int adjacent = 0;
            for (int count : tally) {
                adjacent += count;
            }
            // The tally counts at most one edge per run for a pair, so the sum over all codes is
            // the number of runs with an adjacency.
            return (double) adjacent / samples;
        }

        /** Fraction of runs in which {@code x} and {@code y} were not adjacent. */
        public double getAbsentFrequency(int x, int y) {
            return 1 - getAdjacencyFrequency(x, y);
        }

        /**
         * The frequencies of the observed edge types for {@code x - y}, most
         * frequent first, written from {@code x} to {@code y} (e.g. {@code o->},
         * {@code <->}). Absence of the adjacency is reported as {@code "none"}.
         */
        public Map<String, Double> getEdgeTypeFrequencies(int x, int y) {
            Map<String, Double> unordered = new TreeMap<>();
            int[] tally = tallies.get(pairKey(x, y));
            int adjacent = 0;
            if (tally != null && x != y) {
                for (int code = 1; code < 16; code++) {
                    if (tally[code] == 0) {
                        continue;
                    }
                    adjacent += tally[code];
                    // This decodes the packing used when tallying: code 11 gives 2 at the low
                    // endpoint and 3 at the high one.
                    byte atLow = (byte) (code / 4);  // mark at the smaller-indexed endpoint
                    byte atHigh = (byte) (code % 4);
                    byte atX = x < y ? atLow : atHigh;
                    byte atY = x < y ? atHigh : atLow;
                    unordered.put(token(atX, atY), (double) tally[code] / samples);
                }
            }
            // Runs without the adjacency are reported as "none", so the reported frequencies add
            // up to 1.
            if (adjacent < samples) {
                unordered.put("none", (double) (samples - adjacent) / samples);
            }
            List<Map.Entry<String, Double>> entries = new ArrayList<>(unordered.entrySet());
            // The TreeMap puts tokens in alphabetical order first. The stable sort keeps that
            // order among equal frequencies.
            entries.sort((p, q) -> Double.compare(q.getValue(), p.getValue()));
            Map<String, Double> out = new LinkedHashMap<>();
            for (Map.Entry<String, Double> entry : entries) {
                out.put(entry.getKey(), entry.getValue());
            }
            return Collections.unmodifiableMap(out);
        }

        /** Edge token for the marks at each end: 2 is an arrowhead, 3 a circle, anything else a tail. */
        private static String token(byte atX, byte atY) {
            return (atX == 2 ? "<" : atX == 3 ? "o" : "-") + "-"
                + (atY == 2 ? ">" : atY == 3 ? "o" : "-");
        }

        /**
         * The pairwise frequency table as readable lines ({@code "A - B: o-> 0.640
         * <-> 0.170 ..."}), in variable-pair order.
         */
        public List<String> frequencyTable() {
            List<Long> pairs = new ArrayList<>(tallies.keySet());
            Collections.sort(pairs);
            List<String> lines = new ArrayList<>(pairs.size());
            for (long key : pairs) {
                // This unpacks pairKey. The high word is always the smaller index.
                int a = (int) (key >>> 32);
                int b = (int) (key & 0xFFFFFFFFL);
                StringBuilder line = new StringBuilder(names.get(a)).append(" - ").append(names.get(b)).append(':');
                for (Map.Entry<String, Double> entry : getEdgeTypeFrequencies(a, b).entrySet()) {
                    line.append(' ').append(entry.getKey()).append(' ').append(String.format(Locale.ROOT, "%.3f", entry.getValue()));
                }
                lines.add(line.toString());
            }
            return lines;
        }

        @Override
        public String toString() {
            return "PagSampling.Result(" + samples + " runs, " + distinct.size() + " distinct PAGs, "
                + constraintCount + " questions, representative sampled "
                + occurrences[representative] + " times)";
        }
    }

    @Override
    public String toString() {
        return "PagSampling(" + test + ", samples=" + samples + ", seed=" + seed + ")";
    }
}
