package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PC search for causal discovery: it reads the structure directly off conditional-independence tests.
 *
 * <p>It starts from a complete undirected graph over the test's variables (as far as the knowledge allows), removes an
 * edge whenever some subset of the remaining neighbours renders the pair independent, and remembers that subset as the
 * edge's <em>separating set</em>. An unshielded triple {@code x - z - y} with {@code z} outside the separating set is
 * oriented {@code x -> z <- y}; Meek's rules then close the orientation. PC presumes data that is <em>faithful</em> to a
 * directed acyclic graph and no unobserved confounders. The returned graph is a partially directed pattern.
 *
 * <p>The independence oracle is any {@link IndependenceTest} - {@link GSquareTest} for nominal data.
 */
public class PcSearch {

    /** The default maximum separating-set size. */
    public static final int DEFAULT_MAX_DEPTH = 3;

    private final IndependenceTest test;
    private final Knowledge knowledge;
    private final int variableCount;
    private int maxDepth = DEFAULT_MAX_DEPTH;
    private CliqueCostGuard cliqueCostGuard = null;
    private final Map<Long, int[]> separatingSets = new HashMap<>();
    private boolean sepsetColliders;
    
    /**
     * What to do when two colliders disagree on a shared edge's direction (each triple was decided independently, so
     * its independence tests can be mutually inconsistent at finite sample size).
     */
    public enum ConflictRule {
        /** Orient no collider that has a disputed edge. */
        DROP_COLLIDERS,
        /** Orient the undisputed edges only; disputed edges stay undirected. */
        DROP_ARROW,
        /** A disputed edge takes the direction of the stronger claim; a near-tie orients nothing. */
        STRONGER_WINS,
        /** Process colliders strongest first, applying a collider only when none of its legs points out of its middle vertex. */
        STRONGEST_FIRST
    }

    /** The conflict rule used unless another is set. */
    private ConflictRule conflictRule = ConflictRule.STRONGEST_FIRST;
    private final Map<Long, Double> separatingPValues = new HashMap<>();
    private boolean conservative;
    private ConservativeTriples triples;
    private final SeparatorSearch separators;
    private boolean twinCollapse = true;

    private double lastSeparatorP;
    private int conflictedEdges;
    private int orderedEdges;
    private int untestedEdges;
    private double falseDiscoveryRate = 0.0;
    private FalseDiscoveryRate.Procedure falseDiscoveryProcedure = FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;

    public PcSearch(IndependenceTest test) {
        this(test, Knowledge.none(test.getVariableCount()));
    }

    public PcSearch(IndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
        this.variableCount = test.getVariableCount();
        this.separators = new SeparatorSearch(test);
        // The variable count is compared only after the fields are set, so a mismatch raises an
        // error before any search runs.
        if (knowledge.getVariableCount() != variableCount)
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the test covers " + variableCount);
    }

    /**
     * Decide colliders from the separating sets the adjacency search remembered, instead of searching each separated
     * pair afresh.
     */
    public PcSearch withSepsetColliders(boolean sepsets) { this.sepsetColliders = sepsets; return this; }

    /**
     * Judge every collider triple with {@link ConservativeTriples}: only triples classified as colliders are oriented,
     * and ambiguous ones are left unoriented and counted.
     */
    public PcSearch withConservative(boolean conservative) { this.conservative = conservative; return this; }
    public int getAmbiguousTripleCount() { return triples == null ? 0 : triples.ambiguousCount(); }

    /** The maximum separating-set size tried during the adjacency search; a negative value means unlimited. */
    public PcSearch withMaxDepth(int maxDepth) { this.maxDepth = maxDepth < 0 ? Integer.MAX_VALUE : maxDepth; return this; }

    public PcSearch withConflictRule(ConflictRule rule) { this.conflictRule = rule; return this; }

    /** How an edge that ran out of conditioning sets before finding a separating set is treated. */
    public PcSearch withUntestedEdgeRule(UntestedEdgeRule rule) { separators.setRule(rule); return this; }

    /** Collapse twin variables of a {@link GSquareTest}'s data before searching - on by default. */
    public PcSearch withTwinCollapse(boolean twinCollapse) { this.twinCollapse = twinCollapse; return this; }

    /** Passes the exact maximum separator size on to the separator search. */
    public PcSearch withExactMaxSize(int size) { separators.setExactMaxSize(size); return this; }

    /**
     * Control the false-discovery rate among the independence decisions at rate {@code q} (0 for none), using the
     * configured procedure. Needs p-values; a score test rejects a positive rate up front.
     */
    public PcSearch withFalseDiscoveryRate(double q) {
        // The negated test also rejects NaN, which would pass a plain range check.
        if (!(q >= 0.0 && q <= 1.0))
            throw new IllegalArgumentException("A false discovery rate is in (0, 1], or 0 for none; got " + q);
        if (q > 0.0 && test instanceof ScoreIndependenceTest)
            throw new IllegalArgumentException("A false discovery rate needs p-values, and " + test
                    + " reports score differences");
        this.falseDiscoveryRate = q;
        return this;
    }

    /** Control the rate at the independence test's own significance level */
    public PcSearch withFalseDiscoveryRate() { return withFalseDiscoveryRate(test.getSignificanceLevel()); }

    public PcSearch withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure procedure) {
        // Null falls back to Benjamini-Hochberg instead of being stored.
        this.falseDiscoveryProcedure = procedure == null ? FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG : procedure;
        return this;
    }

    public double getFalseDiscoveryRate() { return falseDiscoveryRate; }

    private void collapseTwins(CausalGraph graph) {
        // Twins are collapsed only for a G-square test, whose data is available here, and before
        // the adjacency search, so collapsed pairs begin with recorded separating sets.
        if (twinCollapse && test instanceof GSquareTest)
            Twins.find(((GSquareTest) test).getData()).collapse(graph, separatingSets, separatingPValues);
    }

    /** Adjacencies the untested-edge rule settled in the last search */
    public int getUntestedEdgeCount() { return untestedEdges; }

    /**
     * Bound the result to what fits {@code guard}'s budget: after the search the weakest edges are dropped
     * ({@link BudgetTrimmer}) until the graph and its completion fit.
     */
    public PcSearch withCliqueCostGuard(CliqueCostGuard guard) { this.cliqueCostGuard = guard; return this; }

    /** Edges of the last search that colliders claimed in both directions */
    public int getConflictedEdgeCount() { return conflictedEdges; }

    /** Edges of the last search left undirected in the pattern but directed by its name-ordered completion */
    public int getOrderedEdgeCount() { return orderedEdges; }

    /** The separating set recorded for two variables during the last search, or {@code null} if none was recorded */
    public int[] getSeparatingSet(int x, int y) { return separatingSets.get(pairKey(x, y)); }

    public CausalGraph search() {
        orderedEdges = 0;
        separatingSets.clear();
        separatingPValues.clear();
        CausalGraph graph = completeGraph();
        collapseTwins(graph);
        adjacencySearch(graph);
        orientColliders(graph);
        // Close the orientation with Meek's rules, using the variable-name order and skipping ambiguous triples
        GraphTransforms.meekClosure(graph, nameOrder(), triples == null ? null : triples::isAmbiguous);
        applyKnowledgeOrientations(graph);
        // Trimming the pattern runs first and is cheap; the completion is checked next because it
        // can still exceed the budget even when the pattern fits.
        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled() && !cliqueCostGuard.isWithinBudget(graph))
            trimToBudget(graph);
        // The completed graph may still exceed the budget even after the pattern fits, so trim against the completion too
        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled())
            trimCompletionToBudget(graph);
        // Count the undirected edges the name-ordered completion had to direct
        if (GraphTransforms.cpdagToDag(graph) == null) {
            CausalGraph completed = GraphTransforms.completeByName(graph, knowledge);
            for (int[] edge : graph.edgeList()) {
                // Edges the completion dropped are skipped, so they are not counted.
                if (!completed.isAdjacent(edge[0], edge[1]))
                    continue;
                int from = completed.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                if (!graph.isDirected(from, from == edge[0] ? edge[1] : edge[0]))
                    orderedEdges++;
            }
        }
        return graph;
    }

    /** Drop weakest edges (by marginal p-value) from {@code graph} until it fits the budget */
    private void trimToBudget(CausalGraph graph) {
        BudgetTrimmer.trim(graph, cliqueCostGuard, knowledge, BudgetTrimmer.byMarginalPValue(test));
    }

    /**
     * Fit the name-ordered completion inside the guard, editing only the pattern. Removing an edge can change the
     * completion again, so the loop alternates trimming and completing until the completion fits or nothing is removed.
     */
    private void trimCompletionToBudget(CausalGraph graph) {
        // Each productive pass removes at least one edge; the edge-count bound guarantees termination
        int passes = graph.getEdgeCount() + 1;
        while (passes-- > 0) {
            // When a DAG extension exists, the name-ordered completion is not used, so trimming
            // stops.
            if (GraphTransforms.cpdagToDag(graph) != null) return;
            CausalGraph completed = GraphTransforms.completeByName(graph, knowledge);
            if (cliqueCostGuard.isWithinBudget(completed)) return;
            // Trimming runs on a copy of the completion, and only the edges it removed are taken
            // out of the pattern itself.
            CausalGraph trimmed = new CausalGraph(completed);
            trimToBudget(trimmed);
            boolean removed = false;
            for (int[] edge : completed.edgeList()) {
                if (!trimmed.isAdjacent(edge[0], edge[1]) && graph.isAdjacent(edge[0], edge[1])) {
                    graph.removeEdge(edge[0], edge[1]);
                    removed = true;
                }
            }
            // When the trimmer removes nothing the pattern cannot shrink further, so the loop
            // stops even if the budget is still exceeded.
            if (!removed) return;
        }
    }

    private CausalGraph completeGraph() {
        CausalGraph graph = new CausalGraph(test.getVariableNames());
        for (int i = 0; i < variableCount; i++)
            for (int j = i + 1; j < variableCount; j++)
                if (knowledge.isAllowed(i, j) || knowledge.isAllowed(j, i))
                    graph.addUndirected(i, j);
        return graph;
    }

    /** Remove edges level by level: at depth d every pair with at least d adjacent conditioning candidates is tested. */
    private void adjacencySearch(CausalGraph graph) {
        Set<Long> ranOut = new HashSet<>();
        Map<Long, Set<String>> uncomputable = new HashMap<>();
        boolean controlled = falseDiscoveryRate > 0.0;
        Map<Long, Double> highestP = new HashMap<>();
        Map<Long, int[]> highestSet = new HashMap<>();
        Map<Long, String> highestKey = new HashMap<>();
        int depth = 0;
        for (; depth <= maxDepth; depth++) {
            // The snapshot is taken once per depth, and removals are applied only after every pair
            // has been decided, so no pair's result depends on the order in which pairs are
            // visited.
            int[][] neighbours = snapshotAdjacency(graph);
            List<int[]> toRemove = new ArrayList<>();
            boolean anyTestable = false;
            // Every pair's separator search reads only the adjacency snapshot, so all of them run in parallel and
            // their results are applied below in pair order
            List<int[]> pairs = new ArrayList<>();
            List<int[][]> pools = new ArrayList<>();
            List<Set<String>> skips = new ArrayList<>();
            List<SeparatorSearch.Ledger> ledgers = new ArrayList<>();
            for (int x = 0; x < variableCount; x++) {
                for (int y = x + 1; y < variableCount; y++) {
                    // Protected pairs and pairs that already ran out of conditioning sets are
                    // never retested, so an edge left by the untested-edge rule stays until
                    // settleUntested runs after the loop.
                    if (!graph.isAdjacent(x, y) || knowledge.isProtected(x, y) || ranOut.contains(pairKey(x, y)))
                        continue;
                    int[] candidates = GesSearch.difference(neighbours[x], new int[] { y });
                    int[] otherCandidates = GesSearch.difference(neighbours[y], new int[] { x });
                    // A pair stays testable while either endpoint has at least depth other
                    // neighbours; the side that is too small gets a null pool, so only the larger
                    // neighbourhood is searched.
                    if (candidates.length >= depth || otherCandidates.length >= depth) {
                        anyTestable = true;
                        pairs.add(new int[] { x, y });
                        pools.add(new int[][] {
                                candidates.length >= depth ? candidates : null,
                                otherCandidates.length >= depth ? otherCandidates : null });
                        // The uncomputable sets this pair already met, shared across depths
                        skips.add(uncomputable.computeIfAbsent(pairKey(x, y), k -> new HashSet<>()));
                        ledgers.add(separators.ledger(x, y));
                    }
                }
            }
            final int d = depth;
            List<SeparatorSearch.Outcome> outcomes = Parallel.map(pairs.size(), i -> separators.outcome(
                    pairs.get(i)[0], pairs.get(i)[1], pools.get(i)[0], pools.get(i)[1], d, d, skips.get(i),
                    ledgers.get(i)));
            for (int i = 0; i < pairs.size(); i++) {
                int x = pairs.get(i)[0];
                int y = pairs.get(i)[1];
                SeparatorSearch.Outcome outcome = outcomes.get(i);
                lastSeparatorP = outcome.p;
                // Under false-discovery control, keep the strongest result each pair has shown so far
                if (controlled && outcome.highestSet != null) {
                    long key = pairKey(x, y);
                    // A NaN stored p-value stands for no earlier result for this pair, and beats
                    // compares the p-value and its key, so the strongest result is kept across all
                    // depths.
                    if (SeparatorSearch.beats(outcome.highestP, outcome.highestKey,
                            highestP.containsKey(key) ? highestP.get(key) : Double.NaN, highestKey.get(key))) {
                        highestP.put(key, outcome.highestP);
                        highestSet.put(key, outcome.highestSet);
                        highestKey.put(key, outcome.highestKey);
                    }
                }
                if (outcome.separator != null && (!controlled || outcome.standIn)) {
                    toRemove.add(new int[] { x, y });
                    separatingSets.put(pairKey(x, y), outcome.separator);
                    separatingPValues.put(pairKey(x, y), lastSeparatorP);
                } else if (outcome.ranOut) {
                    ranOut.add(pairKey(x, y));
                    if (separators.removesUntested(x, y))
                        toRemove.add(new int[] { x, y });
                }
            }
            if (controlled)
                unsupported(graph, highestP, highestSet, toRemove);
            for (int[] edge : toRemove)
                graph.removeEdge(edge[0], edge[1]);
            // The loop also ends at maxDepth, but stops early once no pair has enough neighbours;
            // the graph can only lose edges, so deeper levels could not test anything either.
            if (!anyTestable)
                break;
        }
        // Edges that ran out of conditioning sets are settled by the untested-edge rule
        untestedEdges = SeparatorSearch.settleUntested(graph, separators);
    }

    /**
     * Under false-discovery control, schedule for removal every remaining edge whose recorded p-value lies above the
     * procedure's threshold over all recorded pairs, recording the set and p-value that separated it. Edges already
     * scheduled are left as they are.
     */
    private void unsupported(CausalGraph graph, Map<Long, Double> highestP, Map<Long, int[]> highestSet,
            List<int[]> toRemove) {
        // The family holds one p-value per recorded pair, with the pairs from every depth
        // included, so the threshold depends on how many pairs were ever tested.
        double[] family = new double[highestP.size()];
        int k = 0;
        for (double p : highestP.values())
            family[k++] = p;
        double threshold = FalseDiscoveryRate.threshold(family, falseDiscoveryRate, falseDiscoveryProcedure);
        Set<Long> scheduled = new HashSet<>();
        for (int[] edge : toRemove)
            scheduled.add(pairKey(edge[0], edge[1]));
        for (int[] edge : graph.edgeList()) {
            long key = pairKey(edge[0], edge[1]);
            Double p = highestP.get(key);
            // Pairs never recorded with a p-value are skipped, as are those already scheduled, so
            // an edge is never listed twice and its separating set from the adjacency search is
            // not overwritten.
            if (p == null || p <= threshold || scheduled.contains(key))
                continue;
            toRemove.add(edge);
            separatingSets.put(key, highestSet.get(key));
            separatingPValues.put(key, p);
        }
    }

    /** Adjacency as arrays, for the parallel separator searches to read. */
    private int[][] snapshotAdjacency(CausalGraph graph) {
        int[][] neighbours = new int[variableCount][];
        for (int v = 0; v < variableCount; v++)
            neighbours[v] = graph.getAdjacent(v);
        return neighbours;
    }

    /** The best separator for the pair within the size bounds, or {@code null}; remembers its p-value. See {@link SeparatorSearch} */
    private int[] findSeparator(int x, int y, int[] firstCandidates, int[] otherCandidates, int minSize, int maxSize) {
        int[] best = separators.best(x, y, firstCandidates, otherCandidates, minSize, maxSize);
        lastSeparatorP = separators.lastP();
        return best;
    }

    private int[] nameOrder() {
        List<String> names = test.getVariableNames();
        Integer[] order = new Integer[variableCount];
        for (int i = 0; i < variableCount; i++)
            order[i] = i;
        // Ties in name keep index order, because Arrays.sort on objects is stable.
        Arrays.sort(order, (a, b) -> names.get(a).compareTo(names.get(b)));
        int[] out = new int[variableCount];
        for (int i = 0; i < variableCount; i++)
            out[i] = order[i];
        return out;
    }

    /** Orient unshielded triples {@code x - z - y} as colliders {@code x -> z <- y} when {@code z} lies outside the pair's deciding set. */
    private void orientColliders(CausalGraph graph) {
        List<int[]> colliders = new ArrayList<>();
        Map<Long, int[]> deciding = new HashMap<>();
        Map<Long, Double> decidingP = new HashMap<>();
        // Conservative triples are rebuilt on every search, so getAmbiguousTripleCount reports the
        // last search only.
        triples = conservative ? new ConservativeTriples(test, maxDepth) : null;
        for (int z = 0; z < variableCount; z++) {
            int[] adjacent = graph.getAdjacent(z);
            for (int i = 0; i < adjacent.length; i++) {
                for (int j = i + 1; j < adjacent.length; j++) {
                    int x = adjacent[i];
                    int y = adjacent[j];
                    if (graph.isAdjacent(x, y))
                        continue;
                    int[] separator = decidingSet(graph, x, y, deciding, decidingP);
                    // In conservative mode the triple classifier decides; otherwise the deciding set does
                    boolean collider = triples != null
                            ? triples.classify(graph, x, z, y) == ConservativeTriples.Kind.COLLIDER
                            : separator != null && !contains(separator, z);
                    if (!collider)
                        continue;
                    // A collider is kept only when knowledge allows both arrows into z; otherwise
                    // the triple is dropped entirely, not half-oriented.
                    if (knowledge.isAllowed(x, z) && knowledge.isAllowed(y, z))
                        colliders.add(new int[] { x, z, y });
                }
            }
        }
        // An edge claimed into both of its ends by different colliders is disputed: each triple was decided
        // independently, so the choices can disagree. The conflict rule decides what happens to such edges.
        boolean[][] claimedInto = new boolean[variableCount][variableCount];
        for (int[] collider : colliders) {
            claimedInto[collider[0]][collider[1]] = true;
            claimedInto[collider[2]][collider[1]] = true;
        }
        boolean[][] disputed = new boolean[variableCount][variableCount];
        conflictedEdges = 0;
        for (int i = 0; i < variableCount; i++)
            for (int j = i + 1; j < variableCount; j++)
                if (claimedInto[i][j] && claimedInto[j][i]) {
                    disputed[i][j] = true;
                    disputed[j][i] = true;
                    conflictedEdges++;
                }
        if (conflictRule == ConflictRule.DROP_COLLIDERS) {
            for (int[] collider : colliders) {
                int x = collider[0];
                int z = collider[1];
                int y = collider[2];
                if (disputed[x][z] || disputed[y][z])
                    continue;
                graph.setEdge(x, z, (byte) 1, (byte) 2);
                graph.setEdge(y, z, (byte) 1, (byte) 2);
            }
            return;
        }
        if (conflictRule == ConflictRule.STRONGEST_FIRST) {
            applyStrongestFirst(graph, colliders, decidingP);
            return;
        }
        // The strength of a claim into an edge end: the highest deciding p-value among the colliders making it.
        // Only STRONGER_WINS uses it, to settle disputed edges; a near-tie settles nothing.
        double[][] strength = new double[variableCount][variableCount];
        for (double[] row : strength)
            java.util.Arrays.fill(row, Double.NEGATIVE_INFINITY);
        for (int[] collider : colliders) {
            Double p = decidingP.get(pairKey(collider[0], collider[2]));
            // A collider whose pair has no recorded p-value gets strength 0, so any claim backed
            // by a p-value outranks it.
            double s = p == null ? 0 : p;
            strength[collider[0]][collider[1]] = Math.max(strength[collider[0]][collider[1]], s);
            strength[collider[2]][collider[1]] = Math.max(strength[collider[2]][collider[1]], s);
        }
        for (int i = 0; i < variableCount; i++) {
            for (int j = i + 1; j < variableCount; j++) {
                if (!claimedInto[i][j] && !claimedInto[j][i])
                    continue;
                int from = -1;
                // An undisputed edge takes the direction of its single claim; under DROP_ARROW a
                // disputed edge keeps from at -1 and stays undirected.
                if (!disputed[i][j])
                    from = claimedInto[i][j] ? i : j;
                else if (conflictRule == ConflictRule.STRONGER_WINS) {
                    double a = strength[i][j];
                    double b = strength[j][i];
                    // The tolerance is relative: with strengths 0.40 and 0.40000000001 neither
                    // side wins, and the edge stays undirected.
                    double tolerance = 1e-9 * Math.max(Math.abs(a), Math.abs(b));
                    if (a > b + tolerance) from = i;
                    else if (b > a + tolerance) from = j;
                }
                if (from < 0)
                    continue;
                int to = from == i ? j : i;
                graph.setEdge(from, to, (byte) 1, (byte) 2);
            }
        }
    }

    /** The set that decides the pair {@code x - y}: a fresh separator search for separated pairs, unless only remembered sets are used; cached per pair. */
    private int[] decidingSet(CausalGraph graph, int x, int y, Map<Long, int[]> deciding, Map<Long, Double> decidingP) {
        long key = pairKey(x, y);
        if (deciding.containsKey(key))
            return deciding.get(key);
        int[] set = separatingSets.get(key);
        Double p = separatingPValues.get(key);
        // A remembered separating set is searched again over the current, sparser neighbourhoods
        // unless sepset colliders are asked for; when no set is found the remembered set and its
        // p-value are kept.
        if (set != null && !sepsetColliders) {
            int[] candidates = GesSearch.difference(graph.getAdjacent(x), new int[] { y });
            int[] otherCandidates = GesSearch.difference(graph.getAdjacent(y), new int[] { x });
            int[] best = findSeparator(x, y, candidates, otherCandidates, 0, maxDepth);
            if (best != null) {
                set = best;
                p = lastSeparatorP;
            }
        }
        // A null result means no separating set is known for the pair
        deciding.put(key, set);
        decidingP.put(key, p);
        return set;
    }

    private void applyKnowledgeOrientations(CausalGraph graph) {
        if (knowledge.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (int[] edge : knowledge.getRequiredEdges()) {
            // A required edge absent from the graph is added as directed, even if the search had
            // separated the pair.
            if (!graph.isAdjacent(edge[0], edge[1])) {
                graph.addDirected(edge[0], edge[1]);
                changed = true;
                continue;
            }
            if (!graph.isDirected(edge[0], edge[1])) {
                graph.removeEdge(edge[0], edge[1]);
                graph.addDirected(edge[0], edge[1]);
                changed = true;
            }
        }
        for (int[] pair : knowledge.getRequiredAdjacencies()) {
            if (!graph.isAdjacent(pair[0], pair[1])) {
                graph.addUndirected(pair[0], pair[1]);
                changed = true;
            }
        }
        // Orient undirected edges that knowledge allows in one direction only, unless that would close a cycle
        for (int[] edge : graph.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            if (!graph.isUndirected(i, j)) {
                continue;
            }
            boolean forward = knowledge.isAllowed(i, j);
            boolean backward = knowledge.isAllowed(j, i);
            if (forward == backward) {
                continue;
            }
            int from = forward ? i : j;
            int to = forward ? j : i;
            // An orientation that would close a cycle is skipped, leaving the edge undirected
            // without raising an error.
            if (!graph.wouldCreateCycle(from, to)) {
                graph.removeEdge(i, j);
                graph.addDirected(from, to);
                changed = true;
            }
        }
        // Meek's rules run again only when knowledge changed something, since new arrows can force
        // further orientations.
        if (changed) {
            GraphTransforms.meekClosure(graph);
        }
    }

    /**
     * Strongest evidence first: colliders are taken in bands of near-equal deciding p-value, highest first. A collider
     * is applied only when no arrow already placed points out of its middle vertex along one of its legs, and within a
     * band only when no other band member claims an arrow out of its middle vertex.
     */
    private void applyStrongestFirst(CausalGraph graph, List<int[]> colliders, Map<Long, Double> decidingP) {
        List<int[]> ordered = new ArrayList<>(colliders);
        ordered.sort((a, b) -> Double.compare(strengthOf(b, decidingP), strengthOf(a, decidingP)));
        boolean[][] into = new boolean[variableCount][variableCount];
        int start = 0;
        while (start < ordered.size()) {
            double top = strengthOf(ordered.get(start), decidingP);
            int end = start;
            // A band runs from the current highest strength down to top minus a relative 1e-9 of
            // top; when top is 0 only exact zeros share the band.
            while (end < ordered.size() && strengthOf(ordered.get(end), decidingP) >= top - 1e-9 * Math.abs(top))
                end++;
            // Within the band no collider may win just by being sorted first
            List<int[]> group = new ArrayList<>();
            for (int[] c : ordered.subList(start, end))
                if (!into[c[1]][c[0]] && !into[c[1]][c[2]])
                    group.add(c);
            boolean[][] groupInto = new boolean[variableCount][variableCount];
            for (int[] c : group) {
                groupInto[c[0]][c[1]] = true;
                groupInto[c[2]][c[1]] = true;
            }
            for (int[] c : group) {
                // Claims are checked against the whole band, including members that are dropped
                // here, so a pair of colliders in the same band that contradict each other cancel
                // both.
                if (groupInto[c[1]][c[0]] || groupInto[c[1]][c[2]])
                    continue; // conflicted: another band member claims an arrow out of this middle vertex
                into[c[0]][c[1]] = true;
                into[c[2]][c[1]] = true;
            }
            start = end;
        }
        // Arrowheads are written only after every band is decided, so the graph reads no
        // half-applied orientation while bands are being checked.
        for (int i = 0; i < variableCount; i++)
            for (int j = 0; j < variableCount; j++)
                if (into[i][j])
                    graph.setEdge(i, j, (byte) 1, (byte) 2);
    }

    private static double strengthOf(int[] collider, Map<Long, Double> decidingP) {
        Double p = decidingP.get(pairKey(collider[0], collider[2]));
        return p == null ? 0.0 : p;
    }

    private static boolean contains(int[] values, int target) {
        for (int value : values)
            if (value == target)
                return true;
        return false;
    }

    private static long pairKey(int x, int y) {
        int low = Math.min(x, y);
        int high = Math.max(x, y);
        // Orders the pair so that (x, y) and (y, x) share one key; the low index fills the high 32
        // bits and the high index the low 32 bits, so for example (3, 5) and (5, 3) both give 3 <<
        // 32 | 5.
        return (((long) low) << 32) | (high & 0xFFFFFFFFL);
    }

    @Override
    public String toString() {
        return "PcSearch(" + test + ", maxDepth="
                + (maxDepth == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maxDepth))
                + (falseDiscoveryRate > 0.0 ? ", fdr=" + falseDiscoveryRate + " " + falseDiscoveryProcedure : "") + ")";
    }
}
