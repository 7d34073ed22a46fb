package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search for a separating set shared by the causal algorithms, together with the per-pair
 * ledger of what the independence tests found.
 *
 * <p>Separating sets are chosen by the highest p-value, with ties broken by the names of the
 * variables in the set, so the result does not depend on the order candidates are asked in.
 */
final class SeparatorSearch {
    private final IndependenceTest test;

    private double lastP;
    /** Whether the last search ran out, rather than simply finding no separator. */
    private boolean lastRanOut;
    /** The separating set that decided each pair. */
    private final Map<Long, int[]> deciding = new HashMap<>();
    /** The p-value of each deciding set. */
    private final Map<Long, Double> decidingP = new HashMap<>();

    /** What to do with a conditional independence test that cannot be answered. */
    private UntestedEdgeRule rule = UntestedEdgeRule.DEFAULT;

    /**
     * What each pair's independence tests have found so far, keyed by the unordered pair.
     */
    private final Map<Long, Ledger> ledgers = new HashMap<>();

    /** The score the {@link UntestedEdgeRule#SCORE} rule consults, created on first use. */
    private DiscreteBicScore fallbackScore;

    SeparatorSearch(IndependenceTest test) {
        this.test = test;
    }

    private int exactMaxSize = 2;

    /**
     * The largest conditioning set that {@link UntestedEdgeRule#EXACT} retries with an exact test.
     */
    void setExactMaxSize(int size) {
        this.exactMaxSize = size;
    }

    void setRule(UntestedEdgeRule rule) {
        this.rule = (rule == null) ? UntestedEdgeRule.DEFAULT : rule;
    }

    /** What one pair's independence tests found, whatever search ran them. */
    static final class Ledger {
        /** Tests that gave an answer. */
        private int valid;
        /** Tests that did not. */
        private int notValid;
        /** The highest p-value among the answering sets, and the conditioning set that gave it. */
        private double weakestP = Double.NaN;
        private int[] closest;
        /**
         * The conditioning-set size at which no test could be answered, or -1 if that never
         * happened.
         */
        private int ranOutAt = -1;

        /** Whether some test for this pair could not be answered. */
        boolean isUnresolved() {
            return ranOutAt >= 0 || notValid > 0;
        }

        /** Whether an independence test was asked of this pair and given nothing to decide by. */
        boolean ranOut() {
            return ranOutAt >= 0;
        }
    }

    /**
     * Removes the edges the untested rule drops, and says how many of the remaining edges had a
     * search that ran out.
     */
    static int settleUntested(CausalGraph graph, SeparatorSearch separators) {
        for (int[] edge : graph.edgeList()) {
            if (separators.removesUntested(edge[0], edge[1])) {
                graph.removeEdge(edge[0], edge[1]);
            }
        }
        int kept = 0;
        for (int[] edge : graph.edgeList()) {
            if (separators.ranOut(edge[0], edge[1])) {
                kept++;
            }
        }
        return kept;
    }

    Ledger ledger(int x, int y) {
        return ledgers.computeIfAbsent(pairKey(x, y), k -> new Ledger());
    }

    /** Whether the search ran out of data on this edge, however it has since been settled. */
    boolean ranOut(int x, int y) {
        Ledger ledger = ledgers.get(pairKey(x, y));
        return ledger != null && ledger.ranOut();
    }

    /**
     * Whether the current rule removes this edge, given that some of its tests could not be
     * answered. A pair with nothing unanswered is never removed here.
     */
    boolean removesUntested(int x, int y) {
        Ledger ledger = ledgers.get(pairKey(x, y));
        if (ledger == null || !ledger.isUnresolved()) {
            return false;
        }
        // Ran out no later than size one.
        boolean marginalOnly = ledger.ranOut() && ledger.ranOutAt <= 1;
        switch (rule) {
            case SUPPORTED: return marginalOnly;
            case SUPPORTED_SECOND:
                return ledger.ranOut() && ledger.ranOutAt <= 2;
            case MAJORITY:
                return marginalOnly || ledger.notValid > ledger.valid;
            case STRONG:
                return marginalOnly
                    || ledger.weakestP > test.getSignificanceLevel() / 10.0;
            case CORROBORATED:
            case EXACT:
                return marginalOnly
                    || (ledger.notValid > ledger.valid
                        && ledger.weakestP > test.getSignificanceLevel() / 10.0);
            // Remove it when the score does not support it.
            case SCORE:
                return !scoreSupports(x, y, ledger);
        }
        return false;
    }

    /**
     * Whether adding either endpoint as a parent of the other, given the closest conditioning set,
     * raises the discrete BIC score. Always true when the test is not a G-square test.
     */
    private boolean scoreSupports(int x, int y, Ledger ledger) {
        if (!(test instanceof GSquareTest)) {
            return true;
        }
        if (fallbackScore == null) {
            fallbackScore = new DiscreteBicScore(((GSquareTest) test).getData());
        }
        int[] given = ledger.closest == null ? new int[0] : ledger.closest;
        for (int[] pair : new int[][]{{x, y}, {y, x}}) {
            // The child either way round: the edge's direction is not known yet.
            double without = fallbackScore.localScore(pair[1], given);
            double with = fallbackScore.localScore(pair[1], GesSearch.union(given, new int[]{pair[0]}));
            if (with - without > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides a subset whose test could not be answered, when one endpoint is determined by the
     * conditioning set, by asking whether it screens off the other endpoint. Otherwise the
     * unanswered result is returned unchanged.
     */
    private IndependenceTest.Result screened(GSquareTest g, int x, int y, int[] subset,
                                              IndependenceTest.Result unanswered) {
        int determined = g.determinedIn(x, y, subset);
        if (determined < 0) {
            return unanswered;
        }
        int endpoint = determined == x ? y : x;
        IndependenceTest.Result screen = g.screensOff(determined, endpoint, subset);
        if (!screen.isValid()) {
            return unanswered;
        }
        return screen.isIndependent()
            ? new IndependenceTest.Result(false, 0.0, true)
            : new IndependenceTest.Result(true, 1.0, true);
    }

    /**
     * Whether a result can be acted on: valid, or under {@link UntestedEdgeRule#ROWS} with at
     * least half coverage and a p-value.
     */
    private boolean answers(IndependenceTest.Result result) {
        return result.isValid()
            || (rule == UntestedEdgeRule.ROWS && result.getCoverage() >= 0.5
                && !Double.isNaN(result.getPValue()));
    }

    /**
     * Whether a candidate beats the best seen so far: the highest p-value wins, and ties go to the
     * smaller {@link #namesKey}, so the same set is chosen whatever order candidates are asked in.
     */
    static boolean beats(double p, String key, double heldP, String heldKey) {
        if (heldKey == null) {
            return true;
        }
        // A relative tolerance, so floating-point noise does not decide a tie.
        double tolerance = 1e-9 * Math.max(Math.abs(p), Math.abs(heldP));
        return p > heldP + tolerance || (Math.abs(p - heldP) <= tolerance && key.compareTo(heldKey) < 0);
    }

    /**
     * The best separating set for the pair drawn from subsets of {@code pool} and
     * {@code otherPool}, of sizes {@code minSize} up to {@code maxSize}: the one with the highest
     * p-value among the separators.
     *
     * <p>Returns {@code null} when nothing separates the pair at the sizes allowed.
     */
    int[] best(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize) {
        return best(x, y, pool, otherPool, minSize, maxSize, new HashSet<>());
    }

    /**
     * {@link #best(int, int, int[], int[], int, int)} with the keys of conditioning sets that could
     * not be tested. A set extending one of them is not asked, and sets found untestable here are
     * added.
     */
    int[] best(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize,
               Set<String> uncomputable) {
        return best(x, y, pool, otherPool, minSize, maxSize, uncomputable, null);
    }

    /**
     * {@link #best(int, int, int[], int[], int, int, Set)}, recording what the tests found into
     * the pair's {@link Ledger ledger}.
     */
    int[] best(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize,
               Set<String> uncomputable, Ledger ledger) {
        Outcome outcome = outcome(x, y, pool, otherPool, minSize, maxSize, uncomputable, ledger);
        this.lastRanOut = outcome.ranOut;
        this.lastP = outcome.p;
        return outcome.separator;
    }

    /**
     * What an enumeration found.
     */
    static final class Outcome {
        /** The best separating set found, or null when none separated the pair. */
        final int[] separator;
        final double p;
        /** Whether the search stopped at a size where no test could be answered. */
        final boolean ranOut;
        /**
         * Whether the separator is the best untested set, standing in under
         * {@link UntestedEdgeRule#DROP} because no separator was found.
         */
        final boolean standIn;
        /**
         * The highest p-value among the answered tests over the sizes searched, with its set and
         * key.
         */
        final double highestP;
        final int[] highestSet;
        final String highestKey;

        Outcome(int[] separator, double p, boolean ranOut, boolean standIn,
                double highestP, int[] highestSet, String highestKey) {
            this.separator = separator;
            this.p = p;
            this.ranOut = ranOut;
            this.standIn = standIn;
            this.highestP = highestP;
            this.highestSet = highestSet;
            this.highestKey = highestKey;
        }
    }

    /**
     * Runs the enumeration and returns what it found. Only {@code uncomputable} and
     * {@code ledger} are written to.
     */
    Outcome outcome(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize,
               Set<String> uncomputable, Ledger ledger) {
        boolean ranOut = false;
        int[] best = null;
        double bestP = Double.NEGATIVE_INFINITY;
        String bestKey = null;

        // The best set that could not be tested, used under DROP when nothing separates the pair.
        int[] untested = null;
        double untestedP = Double.NEGATIVE_INFINITY;
        String untestedKey = null;

        // The highest p-value among the answered tests over all sizes.
        int[] highest = null;
        double highestP = Double.NaN;
        String highestKey = null;

        // Which sets have been asked, so that a set found in both pools is tested once.
        Set<String> tried = new HashSet<>();

        int largest = Math.max(pool == null ? 0 : pool.length, otherPool == null ? 0 : otherPool.length);
        for (int size = minSize; size <= Math.min(maxSize, largest); size++) {
            int tested = 0;
            int valid = 0;
            int[] closest = null;
            double closestP = Double.NEGATIVE_INFINITY;
            String closestKey = null;
            for (int[] candidates : new int[][]{pool, otherPool}) {
                if (candidates == null || candidates.length < size) continue;
                for (int[] subset : combinations(candidates, size)) {
                    String key = namesKey(subset);
                    if (!tried.add(key)) {
                        continue;
                    }
                    tested++;
                    // A set extending one that could not be tested is not asked.
                    IndependenceTest.Result result = containsUncomputable(subset, uncomputable)
                        ? null : test.checkIndependence(x, y, subset);
                    // Under EXACT, a small set the test could not answer is retried exactly, then
                    // by screening.
                    if (result != null && !answers(result)
                            && rule == UntestedEdgeRule.EXACT
                            && subset.length <= exactMaxSize
                            && test instanceof GSquareTest) {
                        GSquareTest g = (GSquareTest) test;
                        IndependenceTest.Result exact = g.exactIndependence(x, y, subset);
                        result = exact.isValid() ? exact : screened(g, x, y, subset, exact);
                    }
                    if (result == null || !answers(result)) {
                        uncomputable.add(key);
                        if (rule == UntestedEdgeRule.DROP) {
                            double p = (result == null || Double.isNaN(result.getPValue()))
                                ? 1.0 : result.getPValue();
                            if (beats(p, key, untestedP, untestedKey)) {
                                untested = subset;
                                untestedP = p;
                                untestedKey = key;
                            }
                        }
                        continue;
                    }
                    valid++;
                    // The highest p-value at this size, with the set that gave it.
                    double p = result.getPValue();
                    if (beats(p, key, closestP, closestKey)) {
                        closest = subset;
                        closestP = p;
                        closestKey = key;
                    }
                    boolean independent = result.isValid()
                        ? result.isIndependent() : p > test.getSignificanceLevel();
                    if (independent && beats(p, key, bestP, bestKey)) {
                        best = subset;
                        bestP = p;
                        bestKey = key;
                    }
                }
            }
            if (closest != null && !Double.isNaN(closestP)
                    && beats(closestP, closestKey, highestP, highestKey)) {
                highest = closest;
                highestP = closestP;
                highestKey = closestKey;
            }
            if (ledger != null && valid > 0) {
                ledger.valid = valid;
                ledger.notValid = tested - valid;
                ledger.weakestP = closestP;
                ledger.closest = closest;
            }
            // Every set tried at this size went unanswered: stop here.
            if (tested > 0 && valid == 0) {
                if (ledger != null) ledger.ranOutAt = size;
                ranOut = true;
                break;
            }
        }
        boolean standIn = false;
        if (best == null && untested != null) {
            // Reachable only under DROP.
            best = untested;
            bestP = untestedP;
            ranOut = false;
            standIn = true;
        }
        return new Outcome(best, bestP, ranOut, standIn, highestP, highest, highestKey);
    }

    /**
     * Whether the last search stopped at a size where no test could be answered.
     */
    boolean ranOut() {
        return lastRanOut;
    }

    /**
     * Whether removing any one member of the conditioning set leaves a set already known to be
     * untestable. Only consults {@code uncomputable}.
     */
    private boolean containsUncomputable(int[] subset, Set<String> uncomputable) {
        if (subset.length == 0 || uncomputable.isEmpty()) {
            return false;
        }
        for (int drop = 0; drop < subset.length; drop++) {
            int[] smaller = new int[subset.length - 1];
            for (int i = 0, j = 0; i < subset.length; i++) {
                if (i != drop) {
                    smaller[j++] = subset[i];
                }
            }
            if (uncomputable.contains(namesKey(smaller))) {
                return true;
            }
        }
        return false;
    }

    /** Every subset of {@code size} elements of {@code source}, in lexicographic index order. */
    static List<int[]> combinations(int[] source, int size) {
        List<int[]> out = new ArrayList<>();
        int[] index = new int[size];
        for (int i = 0; i < size; i++) index[i] = i;
        while (true) {
            int[] subset = new int[size];
            for (int i = 0; i < size; i++) subset[i] = source[index[i]];
            out.add(subset);
            int i = size - 1;
            while (i >= 0 && index[i] == source.length - size + i) i--;
            if (i < 0) break;
            index[i]++;
            for (int j = i + 1; j < size; j++) index[j] = index[j - 1] + 1;
        }
        return out;
    }

    /**
     * Searches one size at a time from {@code minSize} up to {@code maxSize} and returns the best
     * separator at the first size that has one, stopping early at a size where no test could be
     * answered. Returns {@code null} when no separator is found.
     */
    int[] smallestBest(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize) {
        Outcome outcome = smallestOutcome(x, y, pool, otherPool, minSize, maxSize);
        if (outcome == null) {
            return null;
        }
        this.lastRanOut = outcome.ranOut;
        this.lastP = outcome.p;
        return outcome.separator;
    }

    /**
     * The outcome behind {@link #smallestBest}, or {@code null} when no size was searched.
     */
    Outcome smallestOutcome(int x, int y, int[] pool, int[] otherPool, int minSize, int maxSize) {
        int largest = Math.max(pool == null ? -1 : pool.length, otherPool == null ? -1 : otherPool.length);
        // Shared across sizes, so untestable sets are not extended at the next size.
        Set<String> uncomputable = new HashSet<>();
        Outcome outcome = null;
        for (int size = minSize; size <= Math.min(maxSize, largest); size++) {
            outcome = outcome(x, y,
                pool != null && pool.length >= size ? pool : null,
                otherPool != null && otherPool.length >= size ? otherPool : null,
                size, size, uncomputable, null);
            if (outcome.separator != null || outcome.ranOut) {
                return outcome;
            }
        }
        return outcome;
    }

    /** P-value of the last completed separating-set search. */
    double lastP() {
        return lastP;
    }

    /**
     * The separating set that decided {@code (x, y)}, cached per pair: searched over the current
     * adjacencies, falling back on {@code recorded} and {@code recordedP} when nothing is found.
     */
    int[] decidingSet(CausalGraph graph, int x, int y, int[] recorded, Double recordedP,
                      int maxDepth) {
        long key = pairKey(x, y);
        if (deciding.containsKey(key)) {
            return deciding.get(key);
        }
        int[] set = recorded;
        Double p = recordedP;
        int[] found = best(x, y,
            GesSearch.difference(graph.getAdjacent(x), new int[]{y}),
            GesSearch.difference(graph.getAdjacent(y), new int[]{x}),
            0, maxDepth);
        if (found != null) {
            set = found;
            p = lastP;
        }
        deciding.put(key, set);
        decidingP.put(key, p);
        return set;
    }

    Double decidingP(int x, int y) {
        return decidingP.get(pairKey(x, y));
    }

    /**
     * Forgets the cached deciding sets and their p-values, so they are computed again.
     */
    void clearDecidingSets() {
        deciding.clear();
        decidingP.clear();
    }

    /**
     * A canonical key for a conditioning set, sorted by variable <em>name</em> so it is the same
     * key whatever order the set's members come in.
     */
    String namesKey(int[] subset) {
        List<String> names = new ArrayList<>();
        for (int v : subset) {
            names.add(test.getVariableNames().get(v));
        }
        java.util.Collections.sort(names);
        return String.join("\u0000", names);
    }

    /**
     * The key for an unordered pair: the smaller index in the high word, the larger in the low.
     */
    static long pairKey(int x, int y) {
        int low = Math.min(x, y);
        int high = Math.max(x, y);
        return ((long) low << 32) | (high & 0xffffffffL);
    }
}
