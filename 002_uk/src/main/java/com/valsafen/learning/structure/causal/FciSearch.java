/*
 * Learns a partial ancestral graph from conditional independence tests. It starts from a complete
 * undirected graph limited by knowledge, removes edges whose endpoints some conditioning set makes
 * independent, and then orients edge marks. search() runs the stages in a fixed order: twin
 * collapse, depth-by-depth adjacency search, an optional possible-D-separation pass after
 * tentative collider marking, optional budget trimming, final collider orientation (plain, or with
 * the extra tests of the rfci mode), and then the rule pass in FciOrientation. Separating sets and
 * their p-values are shared state keyed by an unordered pair key. The removal stages write them
 * when a separator is found, and decidingSet reads them back for collider and rule decisions.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FciSearch {

    private final IndependenceTest test;

    private final Knowledge knowledge;

    /**
     * Null unless withCliqueCostGuard is called, and search() trims only when it is set.
     */
    private CliqueCostGuard cliqueCostGuard;

    private boolean discriminatingPathConfounding = false;
    private boolean selectionBias = false;
    /**
     * Passed unchanged to FciOrientation; -1 means no limit and any other value must be at least 0
     * (checked in the setter).
     */
    private int maxDiscriminatingPathLength = 3;

    private final int variableCount;

    /**
     * Largest conditioning-set size tried in the adjacency search, and the upper size bound in the
     * possible-D-separation search; Integer.MAX_VALUE stands for unlimited.
     */
    private int maxDepth = 3;

    private boolean conservative;

    /**
     * Replaced on every unshieldedColliders call in conservative mode and set to null otherwise,
     * so getAmbiguousTripleCount reports only the latest classification.
     */
    private ConservativeTriples triples;

    private boolean completeRuleSet = true;

    private boolean rfci = false;

    private boolean possibleDSeparation = true;

    /**
     * Keyed by pairKey, so (x, y) and (y, x) share one entry; written when an edge is removed for
     * independence and read by decidingSet.
     */
    private final Map<Long, int[]> separatingSets = new HashMap<Long, int[]>();
    private final Map<Long, Double> separatingPValues = new HashMap<Long, Double>();
    private final SeparatorSearch separators;

    private boolean twinCollapse = true;

    /**
     * Overwritten by each adjacency search with the count returned by
     * SeparatorSearch.settleUntested.
     */
    private int untestedEdges;

    public FciSearch(IndependenceTest test) {
        this(test, Knowledge.none(test.getVariableCount()));
    }

    /**
     * The knowledge must cover exactly as many variables as the test, otherwise an
     * IllegalArgumentException is thrown; the fields are assigned before that check.
     */
    public FciSearch(IndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
        this.variableCount = test.getVariableCount();
        this.separators = new SeparatorSearch(test);
        if(knowledge.getVariableCount() != variableCount){
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount() 
                + " variables but the test covers " + variableCount);
        }
    }

    public FciSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
        this.cliqueCostGuard = cliqueCostGuard;
        return this;
    }

    /**
     * Trimming ranks candidate edges with BudgetTrimmer.byMarginalPValue built from the same test
     * that drove the search.
     */
    private void trimToBudget(CausalGraph graph) {
        com.valsafen.learning.structure.causal.BudgetTrimmer.trim(graph, cliqueCostGuard, knowledge,
            com.valsafen.learning.structure.causal.BudgetTrimmer.byMarginalPValue(test));
    }

    public FciSearch withMaxDepth(int maxDepth) {
        // Any negative depth becomes unlimited. The adjacency loop still ends, because once depth
        // exceeds every neighbourhood size no pair is testable and the loop breaks.
        this.maxDepth = maxDepth < 0 ? Integer.MAX_VALUE : maxDepth;
        return this;
    }

    public FciSearch withUntestedEdgeRule(UntestedEdgeRule rule) {
        this.separators.setRule(rule);
        return this;
    }

    public FciSearch withTwinCollapse(boolean twinCollapse) {
        this.twinCollapse = twinCollapse;
        return this;
    }

    public FciSearch withExactMaxSize(int size) {
        this.separators.setExactMaxSize(size);
        return this;
    }

    private void collapseTwins(CausalGraph graph) {
        // Runs only for a GSquareTest, because the twins are found from that test's data;
        // otherwise the graph is left as built.
        if (twinCollapse && test instanceof GSquareTest) {
            Twins.find(((GSquareTest) test).getData())
                .collapse(graph, separatingSets, separatingPValues);
        }
    }

    public int getUntestedEdgeCount() {
        return untestedEdges;
    }

    public FciSearch withSelectionBias(boolean selectionBias) {
        this.selectionBias = selectionBias;
        return this;
    }

    public FciSearch withDiscriminatingPathConfounding(boolean discriminatingPathConfounding) {
        this.discriminatingPathConfounding = discriminatingPathConfounding;
        return this;
    }


    public FciSearch withMaxDiscriminatingPathLength(int maxDiscriminatingPathLength) {
        if (maxDiscriminatingPathLength < -1) {
            throw new IllegalArgumentException(
                "maxDiscriminatingPathLength must be -1 (no limit) or at least 0: "
                    + maxDiscriminatingPathLength);
        }
        this.maxDiscriminatingPathLength = maxDiscriminatingPathLength;
        return this;
    }

    public FciSearch withConservative(boolean conservative) {
        this.conservative = conservative;
        return this;
    }

    public int getAmbiguousTripleCount() {
        // Zero when no conservative classification has run.
        return triples == null ? 0 : triples.ambiguousCount();
    }

    public FciSearch withRfci(boolean rfci) {
        this.rfci = rfci;
        return this;
    }

    public FciSearch withPossibleDSeparation(boolean possibleDSeparation) {
        this.possibleDSeparation = possibleDSeparation;
        return this;
    }

    public FciSearch withCompleteRuleSet(boolean completeRuleSet) {
        this.completeRuleSet = completeRuleSet;
        return this;
    }

    /**
     * Both maps are cleared first, so each call to search starts from no recorded separators.
     */
    public CausalGraph search() {
        separatingSets.clear();
        separatingPValues.clear();
        separators.clearDecidingSets();
        CausalGraph graph = completeGraph();
        collapseTwins(graph);
        adjacencySearch(graph);

        // The tentative collider pass needs every mark reset to 3 first, because its arrowheads
        // feed the collider steps in possibleDSeparatingSet.
        if(!rfci && possibleDSeparation){
            for(int[] edge : graph.edgeList()){
                graph.setEdge(edge[0], edge[1], (byte) 3, (byte) 3);
            }
            orientColliders(graph);
            possibleDSeparationSearch(graph);
            // Deciding sets held by separators are cleared after the extra removals, before the
            // final orientation queries them again.
            separators.clearDecidingSets();
        }
        if (cliqueCostGuard != null) {
            trimToBudget(graph);
        }

        // every remaining edge starts with an undetermined mark at both ends
        for(int[] edge : graph.edgeList()){
            // Overwrites the tentative arrowheads, since removals after them can turn shielded
            // triples into unshielded ones.
            graph.setEdge(edge[0], edge[1], (byte) 3, (byte) 3);
        }

        if (rfci) {
            orientCollidersWithExtraTests(graph);
        } else {
            orientColliders(graph);
        }
        // The orientation rules get deciding sets through a callback bound to this graph, so they
        // see separators recorded by every removal stage.
        new FciOrientation(graph, (x, y) -> decidingSet(graph, x, y),
                    knowledge, variableCount)
            .withCompleteRuleSet(completeRuleSet)
            .withDiscriminatingPathConfounding(discriminatingPathConfounding)
            .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
            .withSelectionBias(selectionBias).apply();
        return graph;
    }

    private CausalGraph completeGraph() {
        CausalGraph graph = new CausalGraph(test.getVariableNames());
        for(int i = 0; i < variableCount; i++){
            for(int j = i + 1; j < variableCount; j++){
                // A pair gets an edge if knowledge allows either direction; pairs forbidden both
                // ways are never adjacent and never tested.
                if(knowledge.isAllowed(i, j) || knowledge.isAllowed(j, i)){
                    graph.addUndirected(i, j);
                }
            }
        }
        return graph;
    }

    private void adjacencySearch(CausalGraph graph) {
        Set<Long> ranOut = new HashSet<Long>();
        Map<Long, Set<String>> uncomputable = new HashMap<Long, Set<String>>();
        // Each depth tests conditioning sets of exactly that size drawn from neighbourhoods fixed
        // at the start of the depth. Removals are applied only after all tests at that depth, so
        // the order in which pairs are visited cannot change which sets are tried.
        for(int depth = 0; depth <= maxDepth; depth++){
            int[][] neighbours = new int[variableCount][];
            for(int v = 0; v < variableCount; v++){
                neighbours[v] = graph.getAdjacent(v);
            }
            List<int[]> toRemove = new ArrayList<int[]>();
            boolean anyTestable = false;
            List<int[]> pairs = new ArrayList<int[]>();
            List<int[][]> pools = new ArrayList<int[][]>();
            List<Set<String>> skips = new ArrayList<Set<String>>();
            List<SeparatorSearch.Ledger> ledgers = new ArrayList<SeparatorSearch.Ledger>();
            for(int x = 0; x < variableCount; x++){
                for(int y = x + 1; y < variableCount; y++){
                    // Protected pairs and pairs that ran out at an earlier depth are skipped for
                    // the rest of the search.
                    if(graph.isAdjacent(x, y) && !knowledge.isProtected(x, y) && !ranOut.contains(pairKey(x, y))){
                        int[] candidates = GesSearch.difference(neighbours[x], new int[]{y});
                        int[] other = GesSearch.difference(neighbours[y], new int[]{x});
                        // At depth 0 both sides qualify with empty pools. At depth 3, a side with
                        // 2 other neighbours gets a null pool, while the pair is still tested
                        // through the other side if that side has at least 3.
                        if(candidates.length >= depth || other.length >= depth){
                            anyTestable = true;
                            pairs.add(new int[]{x, y});
                            // a side whose neighbourhood is too small for this depth gets no pool
                            pools.add(new int[][]{candidates.length >= depth ? candidates : null,
                                other.length >= depth ? other : null});
                            // The per-pair skip set persists across depths, so whatever the
                            // separator search stores in it carries over to the next depth.
                            skips.add(uncomputable.computeIfAbsent(pairKey(x, y), k -> new HashSet<String>()));
                            ledgers.add(separators.ledger(x, y));
                        }
                    }
                }
            }
            // A copy is needed because the lambda passed to Parallel.map can only capture an
            // effectively final local.
            int currentDepth = depth;
            List<SeparatorSearch.Outcome> outcomes = Parallel.map(pairs.size(), index -> separators.outcome(
                pairs.get(index)[0], pairs.get(index)[1], pools.get(index)[0], pools.get(index)[1],
                currentDepth, currentDepth, skips.get(index), ledgers.get(index)));
            for(int i = 0; i < pairs.size(); i++){
                int x = pairs.get(i)[0];
                int y = pairs.get(i)[1];
                SeparatorSearch.Outcome outcome = outcomes.get(i);
                if(outcome.separator != null){
                    toRemove.add(new int[]{x, y});
                    separatingSets.put(pairKey(x, y), outcome.separator);
                    separatingPValues.put(pairKey(x, y), outcome.p);
                } else if(outcome.ranOut){
                    ranOut.add(pairKey(x, y));
                    if(separators.removesUntested(x, y)){
                        toRemove.add(new int[]{x, y});
                    }
                }
            }
            for(int[] edge : toRemove){
                graph.removeEdge(edge[0], edge[1]);
            }
            // Checked after the removals. When no pair had a large enough neighbourhood, larger
            // depths cannot have one either, since neighbourhoods only shrink.
            if(!anyTestable){
                break;
            }
        }
        untestedEdges = SeparatorSearch.settleUntested(graph, separators);
    }

    /**
     * Every unprotected edge is tested, against sets of size 1 up to maxDepth drawn from the
     * possible-D-separating set of each endpoint. All tests finish before any edge is removed, so
     * every pair sees the same graph.
     */
    private void possibleDSeparationSearch(CausalGraph graph) {
        List<int[]> toRemove = new ArrayList<int[]>();
        List<int[]> pairs = new ArrayList<int[]>();
        for(int[] edge : graph.edgeList()){
            if(!knowledge.isProtected(edge[0], edge[1])){
                int x = edge[0];
                int y = edge[1];
                pairs.add(new int[]{x, y});
            }
        }
        List<SeparatorSearch.Outcome> outcomes = Parallel.map(pairs.size(), indexedPair -> {
            int x = pairs.get(indexedPair)[0];
            int y = pairs.get(indexedPair)[1];
            int[] pdsepX = GesSearch.difference(possibleDSeparatingSet(graph, x, y), new int[]{x, y});
            int[] pdsepY = GesSearch.difference(possibleDSeparatingSet(graph, y, x), new int[]{x, y});
            return separators.smallestOutcome(x, y, pdsepX, pdsepY, 1, maxDepth);
        });
        for(int indexedPair = 0; indexedPair < pairs.size(); indexedPair++){
            SeparatorSearch.Outcome outcome = outcomes.get(indexedPair);
            // smallestOutcome may return null, which is treated like finding no separator.
            if(outcome != null && outcome.separator != null){
                int x = pairs.get(indexedPair)[0];
                int y = pairs.get(indexedPair)[1];
                toRemove.add(new int[]{x, y});
                separatingSets.put(pairKey(x, y), outcome.separator);
                separatingPValues.put(pairKey(x, y), outcome.p);
            }
        }
        for(int[] edge : toRemove){
            graph.removeEdge(edge[0], edge[1]);
        }
    }

    /**
     * Breadth-first walk over directed steps that starts with every edge out of x. A step from
     * (from, to) continues to next when from and next are adjacent, or when both marks at to are
     * 2. Every node reached is collected, and the result leaves out x and y and is in ascending
     * index order.
     */
    private int[] possibleDSeparatingSet(CausalGraph graph, int x, int y) {
        boolean[] possLeft = new boolean[variableCount];
        List<int[]> edges = new ArrayList<int[]>();
        for(int neighbour : graph.getAdjacent(x)){
            edges.add(new int[]{x, neighbour});
            possLeft[neighbour] = true;
        }
        int cursor = 0;
        while(cursor < edges.size()){
            int[] edge = edges.get(cursor++);
            int from = edge[0];
            int to = edge[1];
            for(int next : graph.getAdjacent(to)){
                // Going straight back to the previous node would add a path of no length.
                if(next == from){ continue; }
                boolean shielded = graph.isAdjacent(from, next);
                // Mark value 2 is treated as an arrowhead here. The tentative colliders oriented
                // before this search supply the arrowheads that let collider steps extend paths.
                boolean colliderConnected = graph.markAt(from, to) == 2
                    && graph.markAt(next, to) == 2;
                if(shielded || colliderConnected){
                    if(!possLeft[next]){ possLeft[next] = true; }
                    int[] step = new int[]{to, next};
                    // Each directed step is queued at most once, which keeps the walk finite on
                    // graphs with cycles.
                    if(!containsEdge(edges, step)){ edges.add(step); }
                }
            }
        }
        possLeft[x] = false;
        possLeft[y] = false;
        List<Integer> members = new ArrayList<Integer>();
        for(int v = 0; v < variableCount; v++){
            if(possLeft[v]){ members.add(v); }
        }
        int[] result = new int[members.size()];
        for(int i = 0; i < result.length; i++){ result[i] = members.get(i); }
        return result;
    }

    /**
     * Linear scan that matches the ordered pair, so (a, b) and (b, a) are different steps.
     */
    private static boolean containsEdge(List<int[]> edges, int[] candidate) {
        for(int[] edge : edges){
            if(edge[0] == candidate[0] && edge[1] == candidate[1]){ return true; }
        }
        return false;
    }

    private int[] decidingSet(CausalGraph graph, int x, int y){
        int[] recorded = separatingSets.get(pairKey(x,y));
        // A pair with no recorded separator has no deciding set, so an unshielded triple over it
        // is never oriented as a collider.
        if(recorded == null){ return null; }
        return separators.decidingSet(graph, x, y, recorded,
            separatingPValues.get(pairKey(x,y)), maxDepth);
    }

    /**
     * All colliders are found before any is oriented, so every triple is judged on the same marks.
     */
    private void orientColliders(CausalGraph graph) {
        for(int[] collider : unshieldedColliders(graph)) {
            orient(graph, collider);
        }
    }

    private List<int[]> unshieldedColliders(CausalGraph graph) {
        List<int[]> colliders = new ArrayList<int[]>();
        // In conservative mode the classifier alone decides; only triples it labels COLLIDER are
        // oriented, so an ambiguous triple is left unoriented.
        triples = conservative ? new ConservativeTriples(test, maxDepth) : null;
        for(int z = 0; z < variableCount; z++){
            int[] adjacent = graph.getAdjacent(z);
            for(int i = 0; i < adjacent.length; i++){
                for(int j = i + 1; j < adjacent.length; j++){
                    int x = adjacent[i];
                    int y = adjacent[j];
                    if(!graph.isAdjacent(x, y)){
                        if (triples != null) {
                            if (triples.classify(graph, x, z, y)
                                    == ConservativeTriples.Kind.COLLIDER) {
                                colliders.add(new int[] { x, z, y });
                            }
                        } else {
                            int[] separator = decidingSet(graph, x, y);
                            // The plain rule: x and y were separated by a set that does not
                            // contain z, so x *-> z <-* y.
                            if(separator != null && !contains(separator, z)){
                                colliders.add(new int[]{x, z, y});
                            }
                        }
                    }
                }
            }
        }
        return colliders;
    }

    /**
     * For each end, the mark read by markAt(middle, end) is written back unchanged and the mark
     * toward the middle becomes 2.
     */
    private static void orient(CausalGraph graph, int[] collider) {
        graph.setEdge(collider[0], collider[1], graph.markAt(collider[1], collider[0]), (byte) 2);
        graph.setEdge(collider[2], collider[1], graph.markAt(collider[1], collider[2]), (byte) 2);
    }

    /**
     * The rfci collider step. Each candidate x-z-y is checked again by testing each unprotected
     * end against z, given the deciding set of x and y without z. Any independence found removes
     * that edge, and the whole check repeats on the smaller graph. Each round either removes at
     * least one existing edge or orients and returns, so there are at most as many rounds as edges
     * plus one.
     */
    private void orientCollidersWithExtraTests(CausalGraph graph) {
        while(true){
            separators.clearDecidingSets();
            Map<Long, int[]> removals = new HashMap<Long, int[]>();
            Map<Long, Double> removalP = new HashMap<Long, Double>();
            List<int[]> colliders = new ArrayList<int[]>();
            for(int[] collider : unshieldedColliders(graph)){
                int x = collider[0];
                int z = collider[1];
                int y = collider[2];
                // Removing z from the deciding set is what lets an end turn out independent of z,
                // which rules out x *-> z <-* y.
                int[] without = GesSearch.difference(decidingSet(graph, x, y), new int[]{z});
                boolean cut = false;
                // an end found independent of the middle without it loses that edge instead
                for(int end : new int[]{x, y}){
                    if(!knowledge.isProtected(end, z)){
                        IndependenceTest.Result result = test.checkIndependence(end, z, without);
                        // A result that is not valid never cuts an edge.
                        if(result.isValid() && result.isIndependent()){
                            cut = true;
                            long key = pairKey(end, z);
                            Double held = removalP.get(key);
                            double p = result.getPValue();
                            // When several triples propose the same removal, the highest p-value
                            // wins, and equal p-values go to the set with the smaller names key,
                            // so the choice does not depend on visiting order.
                            if(held == null || p > held || p == held.doubleValue() && separators.namesKey(without)
                                    .compareTo(separators.namesKey(removals.get(key))) < 0){
                                removals.put(key, without);
                                removalP.put(key, p);
                            }
                        }
                    }
                }
                if(!cut){
                    colliders.add(collider);
                }
            }
            // Colliders are oriented only in a round with no removals. A round that removes edges
            // throws its list away, because unshielded triples may have changed.
            if(removals.isEmpty()){
                for(int[] collider : colliders){
                    orient(graph, collider);
                }
                return;
            }
            for(Map.Entry<Long, int[]> removal : removals.entrySet()){
                // Reverses pairKey: the high 32 bits hold the smaller index and the low 32 bits
                // the larger one.
                int a = (int) (removal.getKey().longValue() >>> 32);
                int b = (int) (removal.getKey().longValue() & 0xFFFFFFFFL);
                graph.removeEdge(a, b);
                separatingSets.put(removal.getKey(), removal.getValue());
                separatingPValues.put(removal.getKey(), removalP.get(removal.getKey()));
            }
        }
    }

    /**
     * Builds a DAG over the same variables. Edges the PAG marks as directed are placed first when
     * acyclic, and every other edge is deferred. A deferred edge is tried in stored order and then
     * reversed, and is left out when both directions would close a cycle.
     */
    public static CausalGraph toDagIgnoringLatents(CausalGraph pag) {
        CausalGraph dag = new CausalGraph(pag.getVariableNames());
        List<int[]> deferred = new ArrayList<int[]>();
        for(int[] edge : pag.edgeList()){
            int i = edge[0];
            int j = edge[1];
            if(pag.isDirected(i, j) && !dag.wouldCreateCycle(i, j)){
                dag.addDirected(i, j);
            } else if(pag.isDirected(j, i) && !dag.wouldCreateCycle(j, i)){
                dag.addDirected(j, i);
            } else {
                deferred.add(edge);
            }
        }
        for(int[] edge : deferred){
            if(!dag.wouldCreateCycle(edge[0], edge[1])){
                dag.addDirected(edge[0], edge[1]);
            } else if(!dag.wouldCreateCycle(edge[1], edge[0])){
                dag.addDirected(edge[1], edge[0]);
            }
        }
        return dag;
    }

    /**
     * Counts edges by their two marks: 2 and 2 is bidirected; 2 paired with 1 in either order is
     * directed; 3 at both ends is undetermined; any other combination, such as 2 and 3 or 1 and 1,
     * counts as partially oriented. The directed line is always included, even at zero; the others
     * appear only when nonzero.
     */
    public static List<String> describe(CausalGraph pag) {
        int directed = 0; int bidirected = 0; int partiallyOriented = 0; int undetermined = 0;
        for(int[] edge : pag.edgeList()){
            byte atI = pag.markAt(edge[0], edge[1]);
            byte atJ = pag.markAt(edge[1], edge[0]);
            if(atI == 2 && atJ == 2){
                bidirected++;
            } else if((atI == 2 && atJ == 1)
                    || (atJ == 2 && atI == 1)){
                directed++;
            } else if(atI == 3 && atJ == 3){
                undetermined++;
            } else {
                partiallyOriented++;
            }
        }
        List<String> lines = new ArrayList<String>();
        lines.add(directed + " edge(s) are causal with no sign of an unmeasured common cause");
        if(bidirected > 0){
            lines.add(bidirected + " edge(s) are explained by something unmeasured causing both "
                + "variables - modelling either as a cause of the other would be wrong");
        }
        if(partiallyOriented > 0){
            lines.add(partiallyOriented + " edge(s) have one end settled and one not: "
                + "the direction is known, but whether a confounder also acts on the pair is not");
        }
        if(undetermined > 0){
            lines.add(undetermined + " edge(s) are related in a way the data does not resolve at either end");
        }
        return lines;
    }

    private static boolean contains(int[] values, int target){
        for(int value : values){
            if(value == target){ return true; }
        }
        return false;
    }

    /**
     * Order-independent key with the smaller index in the high half; for example, pairKey(5, 2)
     * and pairKey(2, 5) both give (2 << 32) | 5 = 8589934597.
     */
    private static long pairKey(int x, int y){
        int low = Math.min(x, y);
        int high = Math.max(x, y);
        return (((long) low) << 32) | (high & 0xFFFFFFFFL);
    }

    @Override
    public String toString(){
        // Prints the depth as "unlimited" when it was set from a negative value.
        return "FciSearch(" + test + ", maxDepth="
            + (maxDepth == Integer.MAX_VALUE ? "unlimited" : String.valueOf(maxDepth)) + ")";
    }
}
