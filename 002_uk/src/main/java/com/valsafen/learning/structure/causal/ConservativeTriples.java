package com.valsafen.learning.structure.causal;

/**
 * Conservative classification of unshielded triples: the middle node is judged a collider or not
 * by searching all separating sets of the ends among their neighbours, and the triple is called
 * ambiguous when some separating sets contain the middle node and others do not, or when none
 * is found.
 */
final class ConservativeTriples {

    /** What the middle node was found to do in a triple. */
    enum Kind {
        COLLIDER,
        NONCOLLIDER,
        AMBIGUOUS
    }

    private final IndependenceTest test;
    private final int maxDepth;
    /** Triples classified as ambiguous, keyed independently of the order of their ends. */
    private final java.util.Set<Long> ambiguous = new java.util.HashSet<>();

    ConservativeTriples(IndependenceTest test, int maxDepth) {
        this.test = test;
        this.maxDepth = maxDepth;
    }

    /**
     * Classifies the triple a - b - c by searching for a separating set among {@code a}'s and
     * {@code c}'s neighbours, up to {@code maxDepth} members (no limit when negative).
     */
    Kind classify(CausalGraph graph, int a, int b, int c) {
        boolean separated = false;
        boolean separatedWithout = false;
        for (int[] pool : new int[][]{
                GesSearch.difference(graph.getAdjacent(a), new int[]{c}),
                GesSearch.difference(graph.getAdjacent(c), new int[]{a})}) {
            // A negative maxDepth searches every subset size up to the whole pool.
            final int limit = maxDepth < 0 ? pool.length : Math.min(maxDepth, pool.length);
            for (int depth = 0; depth <= limit; depth++) {
                for (int[] subset : SeparatorSearch.combinations(pool, depth)) {
                    final IndependenceTest.Result result = test.checkIndependence(a, c, subset);
                    if (!result.isValid() || !result.isIndependent()) {
                        continue;
                    }
                    // Whether b is in the separating set decides the call: found only without b
                    // means a collider, found only with b means a non-collider.
                    if (contains(subset, b)) {
                        separated = true;
                    } else {
                        separatedWithout = true;
                    }
                    // The search stops as soon as both kinds of separating set have been seen.
                    if (separated && separatedWithout) {
                        ambiguous.add(key(a, b, c));
                        return Kind.AMBIGUOUS;
                    }
                }
            }
        }
        if (separatedWithout) {
            return Kind.COLLIDER;
        }
        if (separated) {
            return Kind.NONCOLLIDER;
        }
        // No separating set was found up to the depth, so the triple is treated as ambiguous.
        ambiguous.add(key(a, b, c));
        return Kind.AMBIGUOUS;
    }

    /** Whether the triple was classified as ambiguous. */
    boolean isAmbiguous(int a, int b, int c) {
        return ambiguous.contains(key(a, b, c));
    }

    /** How many triples were classified as ambiguous. */
    int ambiguousCount() {
        return ambiguous.size();
    }

    private static long key(int a, int b, int c) {
        final int lo = Math.min(a, c);
        final int hi = Math.max(a, c);
        // The ends are sorted, so a-b-c and c-b-a share a key; 21 bits per field hold node indices
        // below 2^21.
        return ((long) lo << 42) | ((long) b << 21) | hi;
    }

    private static boolean contains(int[] set, int value) {
        for (int v : set) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
