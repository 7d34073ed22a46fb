package com.valsafen.learning.structure.causal;

import java.util.HashMap;
import java.util.Map;

/**
 * Best Order Score Search.
 *
 * <p>GES walks the lattice of equivalence classes and can stall on a plateau of neutral moves. BOSS works one level
 * down: it searches over <em>orderings</em> of the variables, and for any ordering the best graph consistent with it
 * can be read off. Move the variables about and keep whatever scores better.
 */
public class BossSearch {

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;

    private int maxInDegree = Integer.MAX_VALUE;
    private int maxIterations = 100;
    private CliqueCostGuard cliqueCostGuard = null;

    /**
     * After the ordering search, prune the graph it found with a backward search that drops edges whose
     * removal improves the score.
     */
    private boolean useBackwardSweep = true;

    /**
     * For a score that is not score-equivalent, prune with the backward search over the graph as a DAG;
     * {@code false} uses the equivalence-class backward search instead.
     */
    private boolean dagBackwardPhase = true;

    /** How many independently-seeded starts. */
    private int restarts = 1;

    private long seed = 0L;

    /**
     * Also climb from an order read off GES's result, and keep that climb when it scores better than the
     * plain starts.
     */
    private boolean gesStart = false;

    /**
     * On a non-score-equivalent score the BOSS PDAG is a class, so select the highest-scoring member of that
     * class instead of returning the PDAG as it came.
     */
    private boolean bestClassMember = true;

    private double plainStartScore = Double.NaN;
    private double gesDagScore = Double.NaN;
    private double gesOrderScore = Double.NaN;
    private double gesStartScore = Double.NaN;

    /** The random order of this start: the tie-break in {@link #compareByTier}, so equal-tier variables vary. */
    private int[] startRank;

    /**
     * Parent choices memoised on the variable and the set it may choose from, so that equal scores resolve the
     * same way whatever the position or start.
     */
    private final Map<ParentKey, int[]> parentCache = new HashMap<>();

    public BossSearch(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    public BossSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                    + " variables but the score covers " + variableCount);
        }
    }

    public BossSearch withMaxInDegree(int max) {
        // Zero or a negative value means no limit.
        this.maxInDegree = max < 1 ? Integer.MAX_VALUE : max;
        return this;
    }

    public BossSearch withMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
        return this;
    }

    public BossSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    /** Number of climbs from different starts, keeping the best; at least {@code 1}. */
    public BossSearch withRestarts(int restarts) {
        this.restarts = Math.max(1, restarts);
        return this;
    }

    public BossSearch withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    public BossSearch withBackwardSweep(boolean useBackwardSweep) {
        this.useBackwardSweep = useBackwardSweep;
        return this;
    }

    public BossSearch withDagBackwardPhase(boolean dagBackwardPhase) {
        this.dagBackwardPhase = dagBackwardPhase;
        return this;
    }

    public BossSearch withGesStart(boolean gesStart) {
        this.gesStart = gesStart;
        return this;
    }

    public BossSearch withBestClassMember(boolean best) {
        this.bestClassMember = best;
        return this;
    }

    /** Best ordering score over the random starts, before refinement. */
    public double getPlainStartScore() {
        return plainStartScore;
    }

    /** The score of GES's DAG. {@code NaN} when GES start is off or GES's result has no DAG extension. */
    public double getGesDagScore() {
        return gesDagScore;
    }

    /** The GES-derived order, scored before climbing. {@code NaN} when GES start is off or gave no usable order. */
    public double getGesOrderScore() {
        return gesOrderScore;
    }

    /** The score that order climbed to. {@code NaN} when GES start is off or gave no usable order. */
    public double getGesStartScore() {
        return gesStartScore;
    }

    /** Run the search and return the best CPDAG found. */
    public CausalGraph search() {
        // Several climbs from different starts, keeping the best-scoring order.
        int[] order = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        java.util.Random random = new java.util.Random(seed);
        // Each start resets startRank, which compareByTier and so initialOrder read.
        for (int start = 0; start < restarts; start++) {
            // The first start keeps its identity order and tie-break, so one restart reproduces the single climb
            // it is compared against; later starts shuffle, which reorders variables of equal tier.
            this.startRank = start == 0 ? identityRank() : shuffledRank(random);
            int[] climbed = climb(initialOrder());
            double s = scoreOrder(climbed);
            if (s > bestScore) {
                bestScore = s;
                order = climbed;
            }
        }
        this.plainStartScore = bestScore;

        this.gesOrderScore = Double.NaN;
        this.gesDagScore = Double.NaN;
        this.gesStartScore = Double.NaN;
        // The GES scores are reset first so that a run with GES start off reports NaN rather than
        // an earlier run's values.
        if (gesStart) {
            int[] gesOrder = gesOrder();
            if (gesOrder != null) {
                this.gesOrderScore = scoreOrder(gesOrder);
                // Climb from the GES order, but keep the climb's result only when it beats the plain one, so the
                // result can never score worse than the plain one.
                int[] fromGes = climb(gesOrder);
                double gesScore = scoreOrder(fromGes);
                this.gesStartScore = gesScore;
                // The 1e-9 margin keeps the plain result on ties and rounding noise.
                if (gesScore > bestScore + 1e-9) {
                    bestScore = gesScore;
                    order = fromGes;
                }
            }
        }

        CausalGraph graph = toDag(order);
        // Required adjacencies are added before the CPDAG is formed so they take part in it.
        KnowledgeFinalisation.addRequiredAdjacencies(graph, knowledge, order);
        CausalGraph cpdag = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(graph) : graph;

        if (useBackwardSweep) {
            // On a non-score-equivalent score, backward-prune the graph as a directed graph unless that phase is
            // switched off; otherwise run the class backward search.
            if (score.isScoreEquivalent() || !dagBackwardPhase) {
                new GesSearch(score, knowledge).backwardEquivalenceSearch(cpdag);
            } else {
                new GesSearch(score, knowledge).backwardSearchOnDag(cpdag);
            }
        }
        if (bestClassMember && !score.isScoreEquivalent()) {
            // A non-score-equivalent score scores DAGs, so BOSS's PDAG is a class: pick the member that scores
            // best. A score-equivalent score already has one score across the class, so no pick.
            ClassMembers.toBestMember(cpdag, score, knowledge);
        }
        // Knowledge orientations are applied after pruning and member selection, so neither can
        // undo them.
        KnowledgeFinalisation.applyKnowledgeOrientations(cpdag, knowledge);

        // Trimming runs last and may delete unprotected edges the score wanted.
        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled() && !cliqueCostGuard.isWithinBudget(cpdag)) {
            trimToBudget(cpdag);
        }
        return cpdag;
    }

    /**
     * GES's own result, extended to a DAG and ordered by tier, or {@code null} when it has no DAG extension or
     * the order breaks a required edge. Also records the DAG's score.
     */
    private int[] gesOrder() {
        CausalGraph gesCpdag = new GesSearch(score, knowledge).withMaxInDegree(maxInDegree).search();
        CausalGraph gesDag = GraphTransforms.cpdagToDag(gesCpdag, knowledge);
        // No DAG extension leaves gesDagScore as NaN and skips the GES climb.
        if (gesDag == null) {
            return null;
        }
        double dagScore = 0.0;
        for (int v = 0; v < variableCount; v++) {
            dagScore += score.localScore(v, gesDag.getParents(v));
        }
        this.gesDagScore = dagScore;
        // Reordering by tier can break a required edge, hence the check that follows.
        int[] gesOrder = knowledge.orderByTier(gesDag.topologicalOrder());
        // Checked rather than assumed: an order that breaks a required edge cannot be used.
        return respectsRequiredEdges(gesOrder) ? gesOrder : null;
    }

    /** The identity ranking over the variables, used by the first start. */
    private int[] identityRank() {
        int[] rank = new int[variableCount];
        for (int i = 0; i < variableCount; i++) {
            rank[i] = i;
        }
        return rank;
    }

    /** A seeded Fisher-Yates shuffle of {@link #identityRank}, used by the second start onward. */
    private int[] shuffledRank(java.util.Random random) {
        int[] rank = identityRank();
        for (int i = variableCount - 1; i > 0; i--) {
            // nextInt(i + 1) includes i itself, so each permutation is equally likely.
            int j = random.nextInt(i + 1);
            int tmp = rank[i];
            rank[i] = rank[j];
            rank[j] = tmp;
        }
        return rank;
    }

    /**
     * Hill climb over orderings. In each pass every variable tries every position that respects the tiers and
     * required edges, and moves to the best one if it beats the current score. Passes repeat until none improves
     * or {@code maxIterations} is reached.
     */
    private int[] climb(int[] start) {
        // The same array may be returned unchanged when no move improves; moves build new arrays,
        // so the caller's start is never written.
        int[] order = start;
        double bestScore = scoreOrder(order);

        for (int iteration = 0; iteration < maxIterations; iteration++) {
            boolean improved = false;
            for (int v = 0; v < variableCount; v++) {
                int variable = order[v];
                // Each variable is looked up again because earlier moves in the pass shift
                // positions.
                int position = indexOf(order, variable);
                int bestPosition = position;
                double roundBest = bestScore;

                for (int target = 0; target < variableCount; target++) {
                    if (target == position) {
                        continue;
                    }
                    int[] candidate = moveWithin(order, position, target);
                    if (!knowledge.respectsTiers(candidate) || !respectsRequiredEdges(candidate)) {
                        continue;
                    }
                    double candidateScore = scoreOrder(candidate);
                    // Only strict improvements beyond 1e-9 move a variable, which stops the pass
                    // from cycling between equal scores.
                    if (candidateScore > roundBest + 1e-9) {
                        roundBest = candidateScore;
                        bestPosition = target;
                    }
                }

                if (bestPosition != position) {
                    order = moveWithin(order, position, bestPosition);
                    bestScore = roundBest;
                    improved = true;
                }
            }
            if (!improved) {
                break;
            }
        }
        return order;
    }

    /**
     * A tier- and required-edge-respecting starting order: tiers ascending, and each forced edge (u before v)
     * honoured by topologically ordering those required nodes. Ties within a tier break by the start's rank.
     */
    private int[] initialOrder() {
        Integer[] nodeOrder = new Integer[variableCount];
        for (int i = 0; i < variableCount; i++) {
            nodeOrder[i] = i;
        }
        // Sorting an Integer array is a stable merge sort, but the comparator never returns zero
        // for distinct variables, so the order is fully fixed.
        java.util.Arrays.sort(nodeOrder, (a, b) -> compareByTier(a, b));

        java.util.List<int[]> required = knowledge.getRequiredEdges();
        int[] inDeg = new int[variableCount];
        for (int[] e : required) {
            inDeg[e[1]]++;
        }
        java.util.List<Integer> ready = new java.util.ArrayList<>();
        for (Integer v : nodeOrder) {
            if (inDeg[v] == 0) {
                ready.add(v);
            }
        }

        int[] order = new int[variableCount];
        int filled = 0;
        while (!ready.isEmpty()) {
            // Removing from the front takes the lowest-tier, lowest-rank ready variable first.
            int v = ready.remove(0);
            order[filled++] = v;
            for (int[] e : required) {
                // A required edge listed twice counts twice in inDeg and is decremented twice, so
                // duplicates still balance.
                if (e[0] == v && --inDeg[e[1]] == 0) {
                    // Keep the ready list sorted by the tier comparator, rather than re-sorting it whole.
                    int pos = 0;
                    while (pos < ready.size() && compareByTier(ready.get(pos), e[1]) < 0) {
                        pos++;
                    }
                    ready.add(pos, e[1]);
                }
            }
        }

        // Placed variables are found by linear search, which is quadratic but only runs when
        // required edges form a cycle.
        if (filled < variableCount) {
            // A cycle among forced edges leaves variables unplaced; append them in comparator order.
            for (Integer v : nodeOrder) {
                // nodeOrder is sorted; include anything not yet placed, in the same comparator order.
                boolean placed = false;
                for (int i = 0; i < filled; i++) {
                    if (order[i] == v) {
                        placed = true;
                        break;
                    }
                }
                if (!placed) {
                    order[filled++] = v;
                }
            }
        }
        return order;
    }

    /**
     * The comparator used to seed the climb and to order the ready list during the required-edge topological
     * sort: tier ascending, then the start's rank.
     */
    private int compareByTier(int x, int y) {
        int tx = knowledge.getTier(x), ty = knowledge.getTier(y);
        if (tx != ty) {
            return Integer.compare(tx, ty);
        }
        // Within a tier the start's rank breaks the tie, so different starts order equal-tier variables differently.
        int[] rank = startRank != null ? startRank : identityRank();
        return Integer.compare(rank[x], rank[y]);
    }

    /** A DAG may only be read off an ordering that honours every forced edge u before v. */
    private boolean respectsRequiredEdges(int[] order) {
        int[] pos = new int[variableCount];
        for (int i = 0; i < order.length; i++) {
            pos[order[i]] = i;
        }
        for (int[] e : knowledge.getRequiredEdges()) {
            // Unlike initialOrder, this ignores tiers; climb checks those separately.
            if (pos[e[0]] > pos[e[1]]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(int[] order, int value) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Move the element at {@code from} to position {@code to}, shifting the elements between. */
    private static int[] moveWithin(int[] order, int from, int to) {
        int[] result = new int[order.length];
        int value = order[from];
        int write = 0;
        for (int i = 0; i < order.length; i++) {
            if (i == from) {
                continue;
            }
            // Inserting before copying puts value at index to in the result; when to is the last
            // index the loop never reaches it, so the check after the loop places it there.
            if (write == to) {
                result[write++] = value;
            }
            result[write++] = order[i];
        }
        if (write < order.length) {
            result[order.length - 1] = value;
        }
        return result;
    }

    /**
     * The score of an ordering: the sum of each variable's local score with parents chosen from the variables
     * before it.
     */
    private double scoreOrder(int[] order) {
        double total = 0.0;
        int[] preceding = new int[variableCount];
        for (int i = 0; i < order.length; i++) {
            int v = order[i];
            // Candidates are exactly the variables before position i, so every chosen parent
            // precedes its child and the graph is acyclic.
            int[] candidates = java.util.Arrays.copyOf(preceding, i);
            int[] parents = chooseParents(v, candidates);
            total += score.localScore(v, parents);
            preceding[i] = v;
        }
        return total;
    }

    private boolean useGrowShrinkTrees = true;

    // The grow-shrink trees, one per variable, each returning that variable's parents given a set of allowed
    // ones. Created on first use.
    private Map<Integer, GrowShrinkTree> trees;

    public BossSearch withGrowShrinkTrees(boolean use) {
        this.useGrowShrinkTrees = use;
        return this;
    }

    /** Number of nodes expanded across all the grow-shrink trees. */
    public long getTreeNodesExpanded() {
        long total = 0;
        if (trees != null) {
            for (GrowShrinkTree tree : trees.values()) {
                total += tree.getNodesExpanded();
            }
        }
        return total;
    }

    private int[] chooseParentsFromTree(int child, int[] allowed) {
        if (trees == null) {
            trees = new HashMap<>();
        }
        GrowShrinkTree tree = trees.get(child);
        if (tree == null) {
            tree = new GrowShrinkTree(score, knowledge, child, maxInDegree);
            trees.put(child, tree);
        }
        // The tree works in variable ids rather than positions in the order, so the ids allowed
        // through are marked in their own array.
        boolean[] usable = new boolean[score.getVariableCount()];
        for (int id : allowed) {
            usable[id] = true;
        }
        return tree.parents(usable);
    }

    /**
     * The parents inside {@code allowed} chosen for {@code variable}: from the grow-shrink tree when enabled,
     * otherwise by a greedy grow-shrink search (add while the score improves, then remove while it improves),
     * with required parents always added.
     */
    private int[] chooseParents(int variable, int[] allowed) {
        if (useGrowShrinkTrees) {
            return chooseParentsFromTree(variable, allowed);
        }
        // The key sorts its own copy of allowed, so the same set in any order hits one entry.
        ParentKey key = new ParentKey(variable, allowed);
        int[] cached = parentCache.get(key);
        if (cached != null) {
            return cached;
        }

        java.util.List<Integer> parents = new java.util.ArrayList<>();
        double currentScore = score.localScore(variable, new int[0]);

        // Grow
        boolean grew = true;
        // Grow stops at maxInDegree, but required parents are added later regardless of that
        // limit.
        while (grew && parents.size() < maxInDegree) {
            grew = false;
            int bestAdd = -1;
            double bestScore = currentScore;
            for (int candidate : allowed) {
                if (parents.contains(candidate)) {
                    continue;
                }
                if (!knowledge.isAllowed(candidate, variable)) {
                    continue;
                }
                double s = score.localScore(variable, plus(parents, candidate));
                if (s > bestScore + 1e-9) {
                    bestScore = s;
                    bestAdd = candidate;
                }
            }
            if (bestAdd >= 0) {
                parents.add(bestAdd);
                currentScore = bestScore;
                grew = true;
            }
        }

        // Shrink
        boolean shrank = true;
        while (shrank && !parents.isEmpty()) {
            shrank = false;
            int bestRemove = -1;
            double bestScore = currentScore;
            for (int i = 0; i < parents.size(); i++) {
                int candidate = parents.get(i);
                // Required parents are never removed by the shrink phase.
                if (knowledge.isRequired(candidate, variable)) {
                    continue;
                }
                double s = score.localScore(variable, minus(parents, candidate));
                if (s > bestScore + 1e-9) {
                    bestScore = s;
                    bestRemove = candidate;
                }
            }
            if (bestRemove >= 0) {
                parents.remove(Integer.valueOf(bestRemove));
                currentScore = bestScore;
                shrank = true;
            }
        }

        // Required parents outside allowed are not added, since only preceding variables may be
        // parents.
        for (int candidate : allowed) {
            if (knowledge.isRequired(candidate, variable) && !parents.contains(candidate)) {
                parents.add(candidate);
            }
        }

        int[] result = toArray(parents);
        // Sorted so cached and fresh results compare and score the same.
        java.util.Arrays.sort(result);
        parentCache.put(key, result);
        return result;
    }

    /** Cache key: a variable and the sorted set of candidates it may choose its parents from. */
    private static final class ParentKey {
        private final int variable;
        private final int[] available;
        private final int hash;

        ParentKey(int variable, int[] available) {
            this.variable = variable;
            // Cloned so later writes to the caller's array cannot change a stored key.
            this.available = available.clone();
            java.util.Arrays.sort(this.available);
            this.hash = 31 * (31 + variable) + java.util.Arrays.hashCode(this.available);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof ParentKey
                    && variable == ((ParentKey) o).variable
                    && java.util.Arrays.equals(available, ((ParentKey) o).available);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private static int[] plus(java.util.List<Integer> base, int add) {
        int[] out = new int[base.size() + 1];
        for (int i = 0; i < base.size(); i++) {
            out[i] = base.get(i);
        }
        out[base.size()] = add;
        java.util.Arrays.sort(out);
        return out;
    }

    private static int[] minus(java.util.List<Integer> base, int remove) {
        // Assumes remove is present in base; otherwise the last slot overflows.
        int[] out = new int[base.size() - 1];
        int w = 0;
        for (int value : base) {
            if (value != remove) {
                out[w++] = value;
            }
        }
        java.util.Arrays.sort(out);
        return out;
    }

    private static int[] toArray(java.util.List<Integer> values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /** Build a DAG from an ordering: each variable takes parents from the ones before it. */
    private CausalGraph toDag(int[] order) {
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        int[] preceding = new int[variableCount];
        for (int i = 0; i < order.length; i++) {
            int v = order[i];
            // Uses the same chooseParents as scoreOrder, so the DAG matches the score the order
            // was chosen by.
            int[] parents = chooseParents(v, java.util.Arrays.copyOf(preceding, i));
            for (int p : parents) {
                dag.addDirected(p, v);
            }
            preceding[i] = v;
        }
        return dag;
    }

    /**
     * Prune a finished graph by score: repeatedly delete the edge whose removal most improves the score,
     * stopping when no further deletion helps. Protected edges are kept.
     */
    private void backwardSweep(CausalGraph graph) {
        boolean changed = true;
        while (changed) {
            changed = false;
            double bestGain = 0.0;
            int removeFrom = -1, removeTo = -1;

            for (int[] e : graph.edgeList()) {
                // Try the edge from both ends.
                for (int swap = 0; swap < 2; swap++) {
                    int from = (swap == 0) ? e[0] : e[1];
                    int to = (swap == 0) ? e[1] : e[0];
                    // Only a directed or undirected edge from one end gives a parent to drop.
                    if (!(graph.isDirected(from, to) || graph.isUndirected(from, to))) {
                        continue;
                    }
                    if (knowledge.isProtected(from, to)) {
                        continue;
                    }
                    int[] parents = graph.getParents(to);
                    int[] without = GesSearch.difference(parents, new int[]{from});
                    // Lengths equal means from was not a parent of to, so there is nothing to
                    // score.
                    if (without.length != parents.length) {
                        double gain = score.localScore(to, without) - score.localScore(to, parents);
                        if (gain > bestGain + 1e-9) {
                            bestGain = gain;
                            removeFrom = from;
                            removeTo = to;
                        }
                    }
                }
            }
            if (removeFrom >= 0) {
                graph.removeEdge(removeFrom, removeTo);
                changed = true;
            }
        }
    }

    /**
     * Remove the edge whose deletion matters least to the score, until the model is within the Clique Cost Guard
     * budget or no further edge can be shed. Each round recomputes the cost.
     */
    private void trimToBudget(CausalGraph graph) {
        while (!cliqueCostGuard.isWithinBudget(graph) && graph.getEdgeCount() > 0) {
            double worstLoss = Double.MAX_VALUE;
            int removeFrom = -1, removeTo = -1;
            for (int[] e : graph.edgeList()) {
                // An undirected edge is scored as pointing from e[0] to e[1].
                int from = graph.isDirected(e[1], e[0]) ? e[1] : e[0];
                int to = (from == e[0]) ? e[1] : e[0];
                // Protection in either direction keeps the edge.
                if (knowledge.isProtected(e[0], e[1]) || knowledge.isProtected(e[1], e[0])) {
                    continue;
                }
                int[] parents = graph.getParents(to);
                int[] without = GesSearch.difference(parents, new int[]{from});
                // The smallest loss is removed, and it may be negative when removal would improve
                // the score.
                double loss = score.localScore(to, parents) - score.localScore(to, without);
                if (loss < worstLoss) {
                    worstLoss = loss;
                    removeFrom = from;
                    removeTo = to;
                }
            }
            if (removeFrom < 0) {
                break; // every remaining edge is protected
            }
            graph.removeEdge(removeFrom, removeTo);
        }
    }

    @Override
    public String toString() {
        return "BossSearch(" + variableCount + " variables, " + score + ")";
    }
}
