package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GFCI — Greedy Fast Causal Inference. A score search (GES, BOSS or GRaSP, or a caller-supplied
 * initial graph) provides the skeleton, conditional-independence tests prune it and decide the
 * colliders of its unshielded triples, and FCI's orientation rules ({@link FciOrientation}) turn the
 * result into a PAG.
 *
 * @see SeparatorSearch
 * @see FciOrientation
 */
public class GfciSearch {

    /**
     * The score and the test must cover the same variable count; the constructor rejects a
     * mismatch before any search runs.
     */
    private final Score score;
    private final IndependenceTest test;
    private final Knowledge knowledge;
    private final int variableCount;
    private int maxDepth = 3;

    /** When true the greedy phase runs a BOSS order search rather than a direct GES search. */
    private boolean useBoss = false;
    /** When true the greedy phase runs a GRaSP order search (supersedes {@link #useBoss}). */
    private boolean useGrasp = false;
    /** When non-null this initial graph replaces the greedy/BOSS/GRaSP phase entirely. */
    private CausalGraph initialGraph;

    /** Memoised smallest separating set per pair, as recorded while pruning the skeleton. */
    private final Map<Long, int[]> separatingSets = new HashMap<>();
    /**
     * P-value of the separating test for each pair removed while pruning, keyed like
     * separatingSets; decidingSet hands it to the separator search together with the stored set.
     */
    private final Map<Long, Double> separatingPValues = new HashMap<>();
    /** Memoised deciding separating set per pair, reused by the orientation rules. */
    private final Map<Long, int[]> deciding = new HashMap<>();

    /**
     * Rebuilt at the start of every search, so state from an earlier run never reaches the next
     * one.
     */
    private SeparatorSearch separators;

    /** The score's equivalence class, consulted when deciding colliders. */
    private CausalGraph scoreClass;
    
    /** The sepset-consistency rule (see {@link UntestedEdgeRule}); defaults to CORROBORATED. */
    private UntestedEdgeRule untestedEdgeRule = UntestedEdgeRule.CORROBORATED;

    /**
     * Uses knowledge that constrains nothing, sized to the score's variable count so the count
     * check passes.
     */
    public GfciSearch(Score score, IndependenceTest test) {
        this(score, test, Knowledge.none(score.getVariableCount()));
    }

    public GfciSearch(Score score, IndependenceTest test, Knowledge knowledge) {
        this.score = score;
        this.test = test;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (test.getVariableCount() != variableCount) {
            throw new IllegalArgumentException(
                    "The score covers " + variableCount + " variables but the test covers " + test.getVariableCount());
        }
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException(
                    "Knowledge covers " + knowledge.getVariableCount() + " variables but the score covers " + variableCount);
        }
    }

    /**
     * Sets the largest separating-set size considered; a negative value means no bound. Applies both
     * to the pruning tests on the skeleton and to the deciding-set tests for colliders.
     */
    public GfciSearch withMaxDepth(int maxDepth) {
        // A negative depth becomes Integer.MAX_VALUE, and the Math.min with the pool size then
        // caps the depth at the number of candidates.
        this.maxDepth = maxDepth < 0 ? Integer.MAX_VALUE : maxDepth;
        return this;
    }

    /**
     * Chooses the greedy phase that produces the skeleton: a BOSS order search when true, GES
     * otherwise.
     */
    public GfciSearch withBoss(boolean useBoss) {
        this.useBoss = useBoss;
        return this;
    }

    /** Chooses a GRaSP ordered search for the greedy phase; supersedes {@link #withBoss(boolean)}. */
    public GfciSearch withGrasp(boolean useGrasp) {
        this.useGrasp = useGrasp;
        return this;
    }

    /**
     * Supplies an initial graph that seeds the skeleton, replacing the greedy/BOSS/GRaSP phase
     * entirely. A DAG is converted via {@link GraphTransforms#dagToCpdag} to serve as the score's
     * class, any other graph is taken as it is; only its adjacencies enter the skeleton, and the
     * conditional-independence pruning and collider analysis run as they would on a greedy-phase
     * skeleton. The graph's variable count must match the score's.
     */
    public GfciSearch withInitialGraph(CausalGraph initialGraph) {
        // A null graph is accepted and switches the greedy phase back on.
        if (initialGraph != null && initialGraph.size() != variableCount) {
            throw new IllegalArgumentException(
                    "The initial graph covers " + initialGraph.size() + " variables but the score covers " + variableCount);
        }
        this.initialGraph = initialGraph;
        return this;
    }
    
    /**
     * Selects the rule handed to the separator search (see {@link UntestedEdgeRule}). Default
     * {@link UntestedEdgeRule#CORROBORATED}.
     */
    public GfciSearch withUntestedEdgeRule(UntestedEdgeRule rule) {
        this.untestedEdgeRule = rule;
        return this;
    }

    /**
     * Runs the algorithm and returns the PAG.
     *
     * @return the PAG; never null
     */
    public CausalGraph search() {
        // A fresh separator search and an empty deciding cache per run; separatingSets and
        // separatingPValues are not cleared, so on a second run entries from the first can still
        // be looked up for pairs that are not pruned again.
        this.separators = new SeparatorSearch(test);
        separators.setRule(untestedEdgeRule);
        deciding.clear();

        CausalGraph skeleton = scoreSkeleton();
        // Pruning must come before the mark reset and the collider step, because the unshielded
        // triples are read from the pruned skeleton.
        pruneWithTests(skeleton);

        // a skeleton too dense for the guard is sparsified before orientation
        if (cliqueCostGuard != null) {
            // Trimming happens after pruning, so a pair the tests already separated never counts
            // against the budget.
            trimToBudget(skeleton);
        }

        // every remaining adjacency is fully ambiguous; the orientation passes decide its type
        for (int[] e : skeleton.edgeList()) {
            // Mark 3 on both ends makes every surviving edge fully ambiguous; orientColliders then
            // sets mark 2 on collider arms, and FciOrientation settles the rest.
            skeleton.setEdge(e[0], e[1], (byte) 3, (byte) 3);
        }
        orientColliders(skeleton);
        // The orientation rules get the deciding-set lookup as a callback, so the sets they
        // request share the same cache as the collider step.
        new FciOrientation(skeleton, (x, y) -> decidingSet(skeleton, x, y), knowledge, variableCount)
                .withDiscriminatingPathConfounding(discriminatingPathConfounding)
                .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                .withSelectionBias(selectionBias)
                .apply();
        return skeleton;
    }

    /** Enables the selection-bias orientation rules. */
    public GfciSearch withSelectionBias(boolean selectionBias) { this.selectionBias = selectionBias; return this; }

    /** Enables the discriminating-path criterion (rule R4). */
    public GfciSearch withDiscriminatingPathConfounding(boolean discriminatingPathConfounding) {
        this.discriminatingPathConfounding = discriminatingPathConfounding;
        return this;
    }

    /** Caps the discriminating-path search (-1 = no limit). */
    public GfciSearch withMaxDiscriminatingPathLength(int maxDiscriminatingPathLength) {
        if (maxDiscriminatingPathLength < -1) {
            // -1 is the only accepted negative and means no limit; anything below it is rejected
            // here rather than at search time.
            throw new IllegalArgumentException("maxDiscriminatingPathLength must be -1 (no limit) or at least 0: " + maxDiscriminatingPathLength);
        }
        this.maxDiscriminatingPathLength = maxDiscriminatingPathLength;
        return this;
    }
    /**
     * Installs the density guard (see {@link CliqueCostGuard} and {@link BudgetTrimmer}). A
     * skeleton too dense for the guard is thinned before orientation, ranking adjacencies by their
     * marginal p-value.
     */
    public GfciSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) { this.cliqueCostGuard = cliqueCostGuard; return this; }

    private void trimToBudget(CausalGraph skeleton) {
        BudgetTrimmer.trim(skeleton, cliqueCostGuard, knowledge, BudgetTrimmer.byMarginalPValue(test));
    }

    private boolean discriminatingPathConfounding = false;
    private boolean selectionBias = false;
    private int maxDiscriminatingPathLength = 3;
    private CliqueCostGuard cliqueCostGuard;

    /**
     * Step 1 — the skeleton, from score search: the initial graph if one was supplied, otherwise
     * {@code GraspSearch}, {@code BossSearch} or {@code GesSearch}.
     */
    private CausalGraph scoreSkeleton() {
        CausalGraph found;
        if (initialGraph != null) {
            // The caller's graph is used as given; only its adjacencies and its use as the score
            // class matter from here on.
            found = initialGraph;                              // caller-supplied; skip the greedy phase
        } else if (useGrasp) {
            found = new GraspSearch(score, knowledge).search();
        } else if (useBoss) {
            found = new BossSearch(score, knowledge).search();
        } else {
            found = new GesSearch(score, knowledge).search();
        }
        // the score's equivalence class: a DAG is converted to its CPDAG, anything else is kept whole
        scoreClass = found.isDag() ? GraphTransforms.dagToCpdag(found) : found;

        CausalGraph skeleton = new CausalGraph(score.getVariableNames());
        // Only adjacencies are copied; the marks of the found graph never reach the skeleton.
        for (int[] e : found.edgeList()) skeleton.addUndirected(e[0], e[1]);
        return skeleton;
    }

    /**
     * Step 2 — removes each unprotected skeleton adjacency that the conditional-independence tests
     * separate, recording its separating set and p-value.
     */
    private void pruneWithTests(CausalGraph skeleton) {
        List<int[]> toRemove = new ArrayList<>();
        // the separation searches are independent of one another and run in parallel
        List<int[]> pairs = new ArrayList<>();
        List<int[]> pools = new ArrayList<>();
        for (int[] e : skeleton.edgeList()) {
            int x = e[0], y = e[1];
            // Protected pairs are never tested and so always survive pruning.
            if (knowledge.isProtected(x, y)) continue;
            pairs.add(new int[]{x, y});
            // The candidate pool is the union of both endpoints' adjacencies minus the endpoints
            // themselves, taken from the unpruned skeleton.
            pools.add(GesSearch.difference(union(skeleton.getAdjacent(x), skeleton.getAdjacent(y)), new int[]{x, y}));
        }
        // Every search reads the same skeleton because removals are deferred until all outcomes
        // are in, so the result does not depend on the order of the pairs.
        List<SeparatorSearch.Outcome> outcomes = Parallel.map(pairs.size(), i -> separators.smallestOutcome(
                pairs.get(i)[0], pairs.get(i)[1], pools.get(i), null, 0, Math.min(maxDepth, pools.get(i).length)));
        for (int i = 0; i < pairs.size(); i++) {
            SeparatorSearch.Outcome sep = outcomes.get(i);
            // Either a null outcome or a null separator means no separating set was found, and the
            // edge stays.
            if (sep != null && sep.separator != null) {
                int x = pairs.get(i)[0], y = pairs.get(i)[1];
                toRemove.add(new int[]{x, y});
                separatingSets.put(pairKey(x, y), sep.separator);
                separatingPValues.put(pairKey(x, y), sep.p);
            }
        }
        // Edges are removed only after the loop, so pruning one pair never shrinks another pair's
        // pool.
        for (int[] e : toRemove) skeleton.removeEdge(e[0], e[1]);
    }

    private static int[] union(int[] a, int[] b) {
        return GesSearch.union(a, b);
    }

    /**
     * Step 3 — marks the collider heads of the unshielded triples. When the pair is non-adjacent in
     * the score's class, the triple is a collider exactly when the class orients both arms into the
     * middle vertex; otherwise it is a collider when the pair's deciding set exists and leaves the
     * middle vertex out.
     */
    private void orientColliders(CausalGraph skeleton) {
        // Collider triples are gathered first and oriented afterwards, so the marks set on one
        // triple cannot change how a later triple is judged.
        List<int[]> suspicious = new ArrayList<>();
        for (int m = 0; m < variableCount; m++) {
            int[] adj = skeleton.getAdjacent(m);
            for (int i = 0; i < adj.length; i++) {
                for (int j = i + 1; j < adj.length; j++) {
                    int x = adj[i], y = adj[j];
                    // Each unordered pair of m's neighbours is visited once because j starts after
                    // i.
                    if (skeleton.isAdjacent(x, y)) continue; // shielded
                    // the score's class already separates the pair: take its collider as it stands
                    if (!scoreClass.isAdjacent(x, y)) {
                        if (scoreClass.isDirected(x, m) && scoreClass.isDirected(y, m)) {
                            suspicious.add(new int[]{x, m, y});
                        }
                        continue;
                    }
                    // the score keeps the pair adjacent; the tests' deciding set settles the triple
                    int[] sep = decidingSet(skeleton, x, y);
                    if (sep != null && !contains(sep, m)) suspicious.add(new int[]{x, m, y});
                }
            }
        }
        for (int[] t : suspicious) {
            // The mark at the middle vertex becomes 2 and the far end keeps its current mark; when
            // two colliders share an arm, both write the same 2 at the middle.
            skeleton.setEdge(t[0], t[1], skeleton.markAt(t[1], t[0]), (byte) 2);
            skeleton.setEdge(t[2], t[1], skeleton.markAt(t[1], t[2]), (byte) 2);
        }
    }

    /**
     * The deciding separating set for a pair — derived from the set stored during pruning when there
     * is one, otherwise searched among the pair's adjacencies; memoised either way.
     */
    private int[] decidingSet(CausalGraph orienting, int x, int y) {
        long key = pairKey(x, y);
        // A null result is cached too, through containsKey, so a failed search is never repeated.
        if (deciding.containsKey(key)) return deciding.get(key);
        int[] sep = separators.decidingSet(orienting, x, y, separatingSets.get(key), separatingPValues.get(key), maxDepth);
        if (sep == null) {
            // Fallback pool taken from the graph being oriented, which may by now differ from the
            // skeleton used during pruning.
            int[] fallback = GesSearch.difference(union(orienting.getAdjacent(x), orienting.getAdjacent(y)), new int[]{x, y});
            sep = separators.smallestBest(x, y, fallback, null, 0, Math.min(maxDepth, fallback.length));
        }
        deciding.put(key, sep);
        return sep;
    }

    private static boolean contains(int[] nodes, int v) {
        for (int n : nodes) if (n == v) return true;
        return false;
    }

    private static long pairKey(int x, int y) {
        int a = Math.min(x, y), b = Math.max(x, y);
        // Order-independent key: (2,5) and (5,2) both give 2<<32|5; masking b keeps a negative int
        // from filling the high word with ones.
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    @Override
    public String toString() {
        return "GfciSearch(" + (useGrasp ? "GRaSP" : useBoss ? "BOSS" : "GES")
                + " skeleton, " + test + ")";
    }
}
