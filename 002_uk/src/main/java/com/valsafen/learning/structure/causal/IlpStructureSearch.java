package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

/**
 * An exact DAG search by branch and cut over a linear program of parent-set <em>indicators</em>.
 * <p>
 * For each variable the program picks one parent set; the objective is the total
 * {@linkplain ParentSetCandidates local score}. Acyclicity is not built into the program but
 * enforced lazily: whenever an integral solution contains a directed cycle, or a fractional one
 * violates a cluster constraint, the corresponding <em>cluster</em> constraint is added to the
 * program and the relaxation is re-solved.
 * <p>
 * Violated clusters are found heuristically first and, when that finds nothing, exactly by a small
 * time-capped MILP. When the LP solution is integral and acyclic it is optimal for its node; the
 * search as a whole is optimal over the candidate parent sets of the (knowledge-restricted) problem
 * once the tree is exhausted.
 */
public class IlpStructureSearch
{

    /** The default number of cluster rounds spent at each node before it is branched on. */
    public static final int DEFAULT_CUT_ROUNDS = 30;
    
    /** The default largest k for which k-cluster constraints are separated exactly. */
    public static final int DEFAULT_MAX_K = 3;

    /** The longest a single separation MILP is allowed to run, in milliseconds. */
    public static final long SEPARATION_MILLIS = 250;

    private static final double INTEGRAL = 1e-6;
    private static final double VIOLATION = 1e-4;
    
    private final Score score;
    private final Knowledge knowledge;
    private final int n;
    
    private int maxParents = -1;
    private long timeLimitMillis = 0;
    private long maxNodes = Long.MAX_VALUE;
    private int cutRounds = DEFAULT_CUT_ROUNDS;
    private CausalGraph incumbentGraph;
    private ParentSetCandidates candidates;
    
    // the candidate families as flat columns of the program
    private int[] familyChild;
    private long[] familyMask;
    private double[] familyScore;
    private int[] familyStart;
    private int familyCount;
    
    // the lazily added cluster constraints, as node sets
    private final List<Long> clusters = new ArrayList<Long>();
    private final Set<Long> clusterSet = new HashSet<Long>();

    // the lazily added k-cluster constraints, as node sets with their k
    private final List<long[]> kClusters = new ArrayList<long[]>();
    private final Set<String> kClusterSet = new HashSet<String>();
    private int maxK = DEFAULT_MAX_K;
    
    // the pairs that must be adjacent in one direction or the other
    private final List<int[]> adjacencies = new ArrayList<int[]>();
    
    // diagnostics
    private long lpSolves;
    private long lpMillis;
    private long nodesExplored;
    private long peakOpenNodes;
    private long separations;
    private long separationMillis;

    /**
     * Creates a search with no prior knowledge.
     *
     * @param score the score of every candidate parent set
     */
    public IlpStructureSearch(Score score)
    {
        this(score, Knowledge.none(score.getVariableCount()));
    }
    
    /**
     * Creates a search that honours the supplied prior knowledge.
     *
     * @param score the score of every candidate parent set
     * @param knowledge the constraints the returned network has to satisfy
     * @throws IllegalArgumentException if the knowledge and the score cover different numbers of
     * variables
     */
    public IlpStructureSearch(Score score, Knowledge knowledge)
    {
        this.score = score;
        this.knowledge = knowledge;
        this.n = score.getVariableCount();
        if(knowledge.getVariableCount() != n){
            throw new IllegalArgumentException("Knowledge covers "
                    + knowledge.getVariableCount() + " variables but the score covers " + n);
        }
    }
    
    /**
     * Caps the number of parents of any single variable, which shrinks the candidate lists.
     *
     * @param maxParents the maximum number of parents per variable, or a negative number for no cap
     * @return {@code this}
     */
    public IlpStructureSearch withMaxParents(int maxParents)
    {
        this.maxParents = maxParents;
        return this;
    }
    
    /**
     * Stops the search after the given time and returns the best DAG found so far.
     * <p>
     * The budget excludes the time spent listing the candidates.
     *
     * @param millis the time limit in milliseconds, or {@code 0} for no limit
     * @return {@code this}
     */
    public IlpStructureSearch withTimeLimitMillis(long millis)
    {
        this.timeLimitMillis = millis;
        return this;
    }
    
    /**
     * Stops the search after this many branch-and-bound nodes and returns the best DAG found so far.
     *
     * @param maxNodes the node limit
     * @return {@code this}
     */
    public IlpStructureSearch withMaxNodes(long maxNodes)
    {
        this.maxNodes = maxNodes;
        return this;
    }
    
    /**
     * The largest k for which k-cluster constraints are separated exactly. Larger values make the
     * relaxation tighter and the separation MILPs more numerous. Values below 1 are raised to 1.
     *
     * @param maxK the largest k to separate
     * @return {@code this}
     */
    public IlpStructureSearch withMaxClusterK(int maxK)
    {
        this.maxK = Math.max(1, maxK);
        return this;
    }
    
    /**
     * How many cutting-plane rounds are spent at each node before it is branched on.
     *
     * @param rounds the number of rounds
     * @return {@code this}
     */
    public IlpStructureSearch withCutRounds(int rounds)
    {
        this.cutRounds = rounds;
        return this;
    }
    
    /**
     * Seeds the search with a starting network, whose score is then the incumbent and prunes the
     * tree from the first node. A network that does not fit the candidates or is cyclic is ignored.
     *
     * @param dag a DAG over the score's variables
     * @return {@code this}
     */
    public IlpStructureSearch withIncumbent(CausalGraph dag)
    {
        this.incumbentGraph = dag;
        return this;
    }
    
    /**
     * Supplies the candidate parent sets explicitly instead of listing them from the score.
     *
     * @param candidates the candidate lists
     * @return {@code this}
     */
    public IlpStructureSearch withCandidates(ParentSetCandidates candidates)
    {
        this.candidates = candidates;
        return this;
    }
    
    /**
     * Searches for the optimal DAG by branch and bound on the arcs: when the tree is exhausted the
     * result is optimal, otherwise the LP's upper bound is reported together with the best DAG found.
     * <p>
     * When {@link #withTimeLimitMillis(long) a time limit} was set, the budget covers the search
     * itself, not the listing of the candidates.
     *
     * @return the best DAG found, with the bounds that say what it is worth
     * @throws StructureLearningException if no DAG was found
     */
    public Result run()
    {
        final long listingStart = System.currentTimeMillis();
        if(candidates == null){
            candidates = ParentSetCandidates.build(score, knowledge, maxParents);
        }
        final long start = System.currentTimeMillis();
        flatten();
        for(int u = 0; u < n; u++){
            for(int v = u + 1; v < n; v++){
                if(knowledge.isRequiredAdjacency(u, v)){
                    adjacencies.add(new int[]{u, v});
                }
            }
        }
        
        // pairwise clusters, to start the relaxation from something better than nothing
        for(int u = 0; u < n; u++){
            for(int v = u + 1; v < n; v++){
                if(couldBeParent(u, v) && couldBeParent(v, u)){
                    addCluster((1L << u) | (1L << v));
                }
            }
        }
        
        double best = Double.NEGATIVE_INFINITY;
        int[] bestFamilies = null;
        if(incumbentGraph != null){
            int[] chosen = familiesOf(incumbentGraph);
            if(chosen != null){
                bestFamilies = chosen;
                best = total(chosen);
            }
        }
        
        // best-first on the bound; the bound of a child is its parent's until the child is solved
        final PriorityQueue<Node> open = new PriorityQueue<Node>(11, new Comparator<Node>(){
            // highest bound first
            public int compare(Node a, Node b)
            {
                return Double.compare(b.bound, a.bound);
            }
        });
        open.add(new Node(null, -1, -1, false, Double.POSITIVE_INFINITY));
        double upper = Double.POSITIVE_INFINITY;
        boolean stopped = false;
        
        while(!open.isEmpty()){
            final Node node = open.poll();
            // The global bound is the better of the polled node and the best still open, since the
            // polled node has already left the queue; after a stop this is what the frontier could
            // still reach.
            upper = Math.max(node.bound, open.isEmpty() ? Double.NEGATIVE_INFINITY : open.peek().bound);
            // A node whose inherited bound cannot beat the incumbent by more than the relative
            // tolerance is pruned before any LP is solved for it.
            if(node.bound <= best + tolerance(best)){
                continue;
            }
            if(nodesExplored >= maxNodes || outOfTime(start)){
                // The polled node goes back so the frontier bound computed after the loop still
                // accounts for it.
                open.add(node);
                stopped = true;
                break;
            }
            nodesExplored++;

            // the fixings on the path from the root to this node
            final double[] lower = new double[familyCount];
            final double[] upperBound = new double[familyCount];
            Arrays.fill(upperBound, 1.0);
            // Walking from the node up to the root collects every arc fixing; a family that
            // contradicts any fixing on the path is barred by an upper bound of 0, so the fixings
            // combine by intersection.
            for(Node at = node; at.parent != null; at = at.parent){
                final long arc = 1L << at.from;
                for(int f = familyStart[at.child]; f < familyStart[at.child + 1]; f++){
                    // A family contradicts the fixing when it contains the arc and the arc was
                    // fixed absent, or lacks it and the arc was fixed present.
                    if(((familyMask[f] & arc) != 0) != at.present){
                        upperBound[f] = 0.0;
                    }
                }
            }

            // Each round solves the relaxation, tries the rounding heuristic on it, and then either
            // cuts off a cycle of an integral point or separates violated clusters of a fractional one.
            double[] x = null;
            double value = Double.NaN;
            boolean outOfTime = false;
            for(int round = 0;; round++){
                // The clock is not checked in round 0, so every node that passed the earlier check
                // gets at least one relaxation before the time stop.
                if(round > 0 && outOfTime(start)){
                    // the clock ran out in the middle of a node: it is carried over with the best
                    // bound known for it
                    outOfTime = true;
                    break;
                }

                final Lp lp = solve(lower, upperBound);
                if(lp == null){
                    x = null;
                    break;
                }
                x = lp.x;
                value = lp.value;
                // Once the relaxation cannot beat the incumbent the node is dropped; x is cleared
                // so it is neither branched on nor carried over.
                if(value <= best + tolerance(best)){
                    x = null;
                    break;
                }

                // The heuristic is tried on every relaxed point, integral or not, so an incumbent
                // can appear long before the tree closes.
                final int[] heuristic = sinkFinding(x, lower, upperBound);
                if(heuristic != null){
                    final double heuristicScore = total(heuristic);
                    if(heuristicScore > best){
                        best = heuristicScore;
                        bestFamilies = heuristic;
                    }
                }

                final int[] integral = integral(x);
                if(integral != null){
                    final long cycle = cycle(integral);
                    // An integral, acyclic point is the best that node's subtree can give, so the
                    // node is closed after recording it.
                    if(cycle == 0){
                        final double integralScore = total(integral);
                        if(integralScore > best){
                            best = integralScore;
                            bestFamilies = integral;
                        }
                        x = null;
                        break;
                    } else {
                        // the LP picked a cycle: cut it off so it cannot pick it again
                        addCluster(cycle);
                    }
                } else if(round >= cutRounds || !separate(x)){
                    // out of rounds, or nothing left to cut: branch from here
                    break;
                }
            }

            if(outOfTime){
                // The carried-over node keeps its fixings and path but gets the tighter bound from
                // its last relaxation, if one was solved.
                open.add(new Node(node.parent, node.from, node.child, node.present,
                        (x == null) ? node.bound : Math.min(node.bound, value)));
                stopped = true;
                break;
            }
            if(x == null || (value <= best + tolerance(best))){
                continue;
            }
            
            // branch on the most fractional arc, once with it present and once without
            final int arc = branchingArc(x);
            // The arc is decoded from u * n + v: u is the parent (from) and v the child. For
            // example, with n = 5 and arc 13, u = 2 and v = 3.
            open.add(new Node(node, arc / n, arc % n, true, value));
            open.add(new Node(node, arc / n, arc % n, false, value));
            peakOpenNodes = Math.max(peakOpenNodes, open.size());
        }

        if(!stopped){
            // A closed tree makes the incumbent optimal, so the upper bound collapses onto it.
            upper = best;
        } else {
            // the bound is what the unexplored frontier could still reach, but never below the
            // incumbent
            double frontier = Double.NEGATIVE_INFINITY;
            for(Node pending : open){
                frontier = Math.max(frontier, pending.bound);
            }
            // Taking the minimum keeps the tighter of the two frontier readings; the maximum with
            // best keeps the reported gap from going negative.
            upper = Math.max(best, Math.min(upper, frontier));
        }
        // This message is only reached when a stop came before any network was found; an exhausted
        // tree with no network means the problem has no solution.
        if(bestFamilies == null && stopped){
            // the search stopped before it had so much as a network to return
            throw new StructureLearningException("The search stopped after " + nodesExplored
                    + " node(s), at the " + (nodesExplored >= maxNodes
                            ? (maxNodes + "-node limit")
                            : (Thread.currentThread().isInterrupted()
                                    ? "request to stop"
                                    : (timeLimitMillis + " ms limit"))) + ", before it found any network");
        }
        if(bestFamilies == null){
            throw new StructureLearningException("No DAG over these variables satisfies the knowledge supplied, so there is no optimum to return: " + knowledge);
        }

        final CausalGraph graph = new CausalGraph(score.getVariableNames());
        for(int v = 0; v < n; v++){
            for(int u : ParentSetCandidates.members(familyMask[bestFamilies[v]])){
                graph.addDirected(u, v);
            }
        }
        return new Result(graph, best, upper, !stopped, candidates, familyCount,
                clusters.size() + kClusters.size(), nodesExplored, peakOpenNodes,
                lpSolves, lpMillis, separations, separationMillis, System.currentTimeMillis() - listingStart);
    }

    private boolean outOfTime(long start){
        return (timeLimitMillis > 0 && (System.currentTimeMillis() - start) > timeLimitMillis)
                || Thread.currentThread().isInterrupted();
    }

    private static double tolerance(double best){
        // The tolerance is relative, with a floor of 1e-9, and is 0 while there is no incumbent,
        // so an infinite best is never offset. For example, with best = -2000 it is 2e-6.
        return Double.isInfinite(best) ? 0 : 1e-9 * Math.max(1, Math.abs(best));
    }
    
    // the per-variable families as flat arrays, one column per family, with per-child offsets
    private void flatten()
    {
        // familyStart has n + 1 entries, so the families of v are always [familyStart[v],
        // familyStart[v + 1]), even for the last variable or for a variable with no families.
        familyStart = new int[n + 1];
        for(int v = 0; v < n; v++){
            familyStart[v + 1] = familyStart[v] + candidates.masks(v).length;
        }
        familyCount = familyStart[n];
        familyChild = new int[familyCount];
        familyMask = new long[familyCount];
        familyScore = new double[familyCount];
        for(int v = 0; v < n; v++){
            final long[] masks = candidates.masks(v);
            final double[] scores = candidates.scores(v);
            for(int i = 0; i < masks.length; i++){
                final int f = familyStart[v] + i;
                familyChild[f] = v;
                familyMask[f] = masks[i];
                familyScore[f] = scores[i];
            }
        }
    }
    
    /**
     * This is true when u appears in at least one candidate family of v; pairs where both
     * directions are possible seed the two-node clusters.
     */
    private boolean couldBeParent(int u, int v)
    {
        for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
            if((familyMask[f] & (1L << u)) != 0){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true only for a cluster not seen before, so that separate reports progress only when
     * the relaxation actually changes.
     */
    private boolean addCluster(long cluster)
    {
        // The set stops duplicate cuts and the list keeps the order in which they enter the model.
        if(clusterSet.add(cluster)){
            clusters.add(cluster);
            return true;
        }
        return false;
    }
    
    // the LP relaxation under the current clusters and the current fixings: it maximises the
    // total score subject to one family per node, the cluster constraints and the required
    // adjacencies
    private static final class Lp
    {
        final double[] x;
        final double value;
        Lp(double[] x, double value){
            this.x = x;
            this.value = value;
        }
    }

    private Lp solve(double[] lower, double[] upper)
    {
        final long started = System.currentTimeMillis();
        lpSolves++;
        final ExpressionsBasedModel model = new ExpressionsBasedModel();
        final Variable[] variables = new Variable[familyCount];
        for(int f = 0; f < familyCount; f++){
            // Variables are added in family order, so result.doubleValue(f) below reads family f
            // back by its position.
            variables[f] = model.addVariable("f" + f).lower(lower[f]).upper(upper[f]).weight(familyScore[f]);
        }
        for(int v = 0; v < n; v++){
            // One family per variable: the indicators of each child must sum to exactly 1, so a
            // child with no families makes the program infeasible.
            final Expression convexity = model.addExpression("one" + v).level(1L);
            for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                convexity.set(variables[f], 1L);
            }
        }
        for(int[] pair : adjacencies){
            // A required adjacency is satisfied by any family of either endpoint that has the
            // other endpoint as a parent.
            final Expression adjacent = model.addExpression("adj" + pair[0] + "_" + pair[1]).lower(1L);
            boolean any = false;
            for(int side = 0; side < 2; side++){
                final int child = pair[side];
                final long other = 1L << pair[1 - side];
                for(int f = familyStart[child]; f < familyStart[child + 1]; f++){
                    if((familyMask[f] & other) != 0){
                        adjacent.set(variables[f], 1L);
                        any = true;
                    }
                }
            }
            if(!any){
                // no family can provide this edge at all: the node is infeasible outright
                lpMillis += System.currentTimeMillis() - started;
                return null;
            }
        }
        int c = 0;
        for(long cluster : clusters){
            // at most |C| - 1 members of a cluster pick a parent from inside it
            final Expression cut = model.addExpression("cluster" + (c++)).upper(Long.bitCount(cluster) - 1);
            for(long rest = cluster; rest != 0;){
                final int v = Long.numberOfTrailingZeros(rest);
                rest &= (rest - 1);
                for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                    // A family counts in the cut when it has at least one parent inside the
                    // cluster.
                    if((familyMask[f] & cluster) != 0){
                        cut.set(variables[f], 1L);
                    }
                }
            }
        }
        // at most |C| - k members of a k-cluster pick k or more parents from inside it
        for(long[] general : kClusters){
            final long cluster = general[0];
            final int k = (int) general[1];
            final Expression cut = model.addExpression("cluster" + (c++))
                    .upper(Long.bitCount(cluster) - k);
            for(long rest = cluster; rest != 0;){
                final int v = Long.numberOfTrailingZeros(rest);
                rest &= (rest - 1);
                for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                    // For a k-cluster a family counts only when at least k of its parents are
                    // inside the cluster.
                    if(Long.bitCount(familyMask[f] & cluster) >= k){
                        cut.set(variables[f], 1L);
                    }
                }
            }
        }
        final Optimisation.Result result = model.maximise();
        lpMillis += System.currentTimeMillis() - started;
        if(!result.getState().isFeasible()){
            return null;
        }
        final double[] x = new double[familyCount];
        for(int f = 0; f < familyCount; f++){
            x[f] = result.doubleValue(f);
        }
        // the objective value at the solution
        double value = 0;
        // The objective is computed from x directly rather than taken from the solver's result.
        for(int f = 0; f < familyCount; f++){
            value += familyScore[f] * x[f];
        }
        return new Lp(x, value);
    }
    
    // Finds cluster constraints violated by the fractional point and adds them: heuristically
    // first, then exactly when the heuristics find nothing. Returns whether anything new was added.
    private boolean separate(double[] x)
    {
        // the fractional support as a digraph, and per node the supported families
        final double[][] weight = new double[n][n];
        final int[][] support = new int[n][];
        for(int v = 0; v < n; v++){
            int count = 0;
            final int[] used = new int[familyStart[v + 1] - familyStart[v]];
            for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                // Families below INTEGRAL are left out of the support, so tiny solver noise
                // neither adds arcs to the digraph nor counts toward violations.
                if(x[f] > INTEGRAL){
                    used[count++] = f;
                    for(int u : ParentSetCandidates.members(familyMask[f])){
                        weight[u][v] += x[f];
                    }
                }
            }
            support[v] = Arrays.copyOf(used, count);
        }

        boolean found = false;

        // the non-singleton strongly connected components of the support, where violated
        for(long component : stronglyConnected(weight)){
            // A strongly connected component of the support is the natural candidate for a
            // violated cluster; singletons are skipped because a one-node cluster with k = 1
            // forces an empty parent set from within itself, which is always true.
            if(Long.bitCount(component) > 1 && violation(x, support, component) > VIOLATION){
                found |= addCluster(component);
            }
        }

        // grow a cluster from each node greedily, adding the node that keeps the violation
        // highest, and keep the most violated cluster seen on the way
        for(int seed = 0; seed < n; seed++){
            long cluster = 1L << seed;
            double current = violation(x, support, cluster);
            long best = 0;
            // Starting at VIOLATION means only a cluster violated by more than the threshold is
            // kept.
            double bestViolation = VIOLATION;
            for(;;){
                int pick = -1;
                double pickViolation = Double.NEGATIVE_INFINITY;
                for(int v = 0; v < n; v++){
                    if((cluster & (1L << v)) != 0){
                        continue;
                    }
                    final double candidate = violation(x, support, cluster | (1L << v));
                    if(candidate > pickViolation){
                        pickViolation = candidate;
                        pick = v;
                    }
                }
                // The greedy step adds a node only when the violation drops by less than 1 -
                // VIOLATION. Adding a node raises |C| - k by 1, so a candidate whose inside weight
                // grows by almost nothing still stops the growth.
                if(pick < 0 || pickViolation <= current - 1 + VIOLATION){
                    break;
                }
                cluster |= 1L << pick;
                current = pickViolation;
                if(current > bestViolation){
                    bestViolation = current;
                    best = cluster;
                }
            }
            if(best != 0){
                found |= addCluster(best);
            }
        }

        // nothing found so far: the exact separation, first for k = 1, then for larger k up to maxK
        if(!found){
            final long exact = mostViolated(x, support, 1);
            found = (exact != 0) && addCluster(exact);
        }
        // The k-clusters are tried only when no k = 1 cut was found, and k must stay below n so a
        // cluster of k + 1 members can exist.
        for(int k = 2; !found && k <= maxK && k < n; k++){
            final long exact = mostViolated(x, support, k);
            // The "mask:k" key keeps the same cluster under a different k a separate cut, and the
            // && chain adds to kClusters only when the key was new.
            found = (exact != 0) && kClusterSet.add(exact + ":" + k) && kClusters.add(new long[]{exact, k});
        }
        return found;
    }

    // The most violated k-cluster constraint, by a small MILP that is capped at SEPARATION_MILLIS;
    // 0 when none is found.
    private long mostViolated(double[] x, int[][] support, int k)
    {
        separations++;
        final long started = System.currentTimeMillis();
        final ExpressionsBasedModel model = new ExpressionsBasedModel();
        model.options.time_abort = SEPARATION_MILLIS;
        final Variable[] member = new Variable[n];
        for(int v = 0; v < n; v++){
            // Each member costs 1 in the objective, so the MILP value is the inside weight less
            // |C|. Its best possible violation is that value + k.
            member[v] = model.addVariable("y" + v).binary().weight(-1L);
        }
        // a cluster of k or fewer nodes is violated trivially, so the cluster needs k + 1 members
        final Expression atLeastTwo = model.addExpression("two").lower(k + 1);
        for(int v = 0; v < n; v++){
            atLeastTwo.set(member[v], 1L);
        }
        int z = 0;
        for(int v = 0; v < n; v++){
            for(int f : support[v]){
                // An empty family can never have k parents inside, so it gets no indicator.
                if(familyMask[f] == 0){
                    continue;
                }
                final Variable mark = model.addVariable("z" + z).binary().weight(x[f]);
                // the family counts only if its child is a member
                final Expression ownChild = model.addExpression("child" + z).upper(0L);
                ownChild.set(mark, 1L);
                ownChild.set(member[v], -1L);
                // and only if at least k of its parents are members
                final Expression aParent = model.addExpression("parent" + z).upper(0L);
                // This encodes k * z <= (members among the parents), so z can be 1 only when at
                // least k of the family's parents are members.
                aParent.set(mark, k);
                for(int u : ParentSetCandidates.members(familyMask[f])){
                    aParent.set(member[u], -1L);
                }
                z++;
            }
        }
        final Optimisation.Result result = model.maximise();
        separationMillis += System.currentTimeMillis() - started;
        // A value of -k or below means no cluster is violated, since violation = value + k. A MILP
        // stopped by time_abort may still return a feasible but suboptimal cluster.
        if(!result.getState().isFeasible() || result.getValue() <= -k + VIOLATION){
            return 0;
        }
        long cluster = 0;
        for(int v = 0; v < n; v++){
            if(result.doubleValue(v) > 0.5){
                cluster |= 1L << v;
            }
        }
        // only a cluster that the point actually violates is returned
        return (violation(x, support, cluster, k) > VIOLATION) ? cluster : 0;
    }
    
    // how much a relaxed point violates a cluster's constraint
    private double violation(double[] x, int[][] support, long cluster)
    {
        return violation(x, support, cluster, 1);
    }

    // how much a relaxed point violates a k-cluster's constraint: the weight of the members'
    // families with k or more parents inside, less |C| - k
    private double violation(double[] x, int[][] support, long cluster, int k)
    {
        double into = 0;
        for(long rest = cluster; rest != 0;){
            final int v = Long.numberOfTrailingZeros(rest);
            rest &= (rest - 1);
            for(int f : support[v]){
                if(Long.bitCount(familyMask[f] & cluster) >= k){
                    into += x[f];
                }
            }
        }
        // A positive result means the point puts more weight into the cluster than the cut allows.
        // For example, with three members, k = 1 and inside weight 2.5, the result is 2.5 - 2 =
        // 0.5.
        return into - (Long.bitCount(cluster) - k);
    }
    
    // the strongly connected components (Tarjan) of the digraph of arcs with weight above tolerance
    private List<Long> stronglyConnected(double[][] weight)
    {
        final int[] index = new int[n];
        final int[] low = new int[n];
        final boolean[] onStack = new boolean[n];
        Arrays.fill(index, -1);
        final int[] stack = new int[n];
        final int[] counter = {0, 0};
        final List<Long> out = new ArrayList<Long>();
        for(int v = 0; v < n; v++){
            if(index[v] < 0){
                strongConnect(v, weight, index, low, onStack, stack, counter, out);
            }
        }
        return out;
    }

    // counter[0] is the next index, counter[1] the stack depth
    private void strongConnect(int v, double[][] weight, int[] index, int[] low,
                               boolean[] onStack, int[] stack, int[] counter, List<Long> out)
    {
        index[v] = low[v] = counter[0]++;
        stack[counter[1]++] = v;
        onStack[v] = true;
        for(int w = 0; w < n; w++){
            // Arcs at or below INTEGRAL are ignored, so the components match the support used for
            // the violations.
            if(weight[v][w] <= INTEGRAL){
                continue;
            }
            if(index[w] < 0){
                // The recursion goes one level deep per node on a path, so its depth is at most n.
                strongConnect(w, weight, index, low, onStack, stack, counter, out);
                low[v] = Math.min(low[v], low[w]);
            } else if(onStack[w]){
                low[v] = Math.min(low[v], index[w]);
            }
        }
        if(low[v] == index[v]){
            long component = 0;
            for(int w; ;){
                w = stack[--counter[1]];
                onStack[w] = false;
                component |= 1L << w;
                if(w == v){
                    break;
                }
            }
            out.add(component);
        }
    }
    
    // the chosen family per variable if the point is integral, or null
    private int[] integral(double[] x)
    {
        final int[] chosen = new int[n];
        for(int v = 0; v < n; v++){
            chosen[v] = -1;
            for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                // A value above 1 - INTEGRAL counts as chosen; any value strictly between the two
                // thresholds makes the whole point fractional.
                if(x[f] > 1 - INTEGRAL){
                    chosen[v] = f;
                } else if(x[f] > INTEGRAL){
                    return null;
                }
            }
            if(chosen[v] < 0){
                return null;
            }
        }
        return chosen;
    }
    
    // a directed cycle among the chosen parents, or 0
    private long cycle(int[] chosen)
    {
        // iterative three-colour DFS, with an explicit path so the cycle can be reported
        final int[] state = new int[n];
        final int[] next = new int[n];
        for(int s = 0; s < n; s++){
            if(state[s] != 0){
                continue;
            }
            final int[] path = new int[n];
            int depth = 0;
            path[depth++] = s;
            state[s] = 1;
            Arrays.fill(next, 0);
            while(depth > 0){
                final int v = path[depth - 1];
                final int[] parents = ParentSetCandidates.members(familyMask[chosen[v]]);
                if(next[v] < parents.length){
                    final int u = parents[next[v]++];
                    // Reaching a node that is still on the path closes a cycle. The cycle is
                    // collected by walking back along the path to u, so the mask holds exactly the
                    // cycle's nodes.
                    if(state[u] == 1){
                        long cycle = 1L << u;
                        for(int i = depth - 1; path[i] != u; i--){
                            cycle |= 1L << path[i];
                        }
                        return cycle;
                    }
                    // A node already finished (state 2) has no cycle through it, so it is not
                    // entered again.
                    if(state[u] == 0){
                        state[u] = 1;
                        path[depth++] = u;
                    }
                } else {
                    state[v] = 2;
                    depth--;
                }
            }
        }
        return 0;
    }
    
    private double total(int[] chosen)
    {
        double sum = 0;
        for(int f : chosen){
            sum += familyScore[f];
        }
        return sum;
    }

    // A rounding heuristic: builds an order from the last position back, each time placing as the
    // sink the node whose allowed family, fitting inside the nodes still unplaced, has the highest
    // relaxation weight; then gives each node, in order, the first family that fits the nodes
    // placed before it. Returns null when no DAG is found this way.
    private int[] sinkFinding(double[] x, double[] lower, double[] upper)
    {
        // With 64 variables a shift by n would wrap to a shift by 0 in Java, so the all-ones mask
        // is written out instead; node sets are longs, so at most 64 variables fit.
        long remaining = (n == 64) ? -1L : ((1L << n) - 1);
        final int[] order = new int[n];

        for(int position = n - 1; position >= 0; position--){
            int pickVariable = -1;
            double pickWeight = Double.NEGATIVE_INFINITY;
            double pickScore = Double.NEGATIVE_INFINITY;
            for(long rest = remaining; rest != 0;){
                final int v = Long.numberOfTrailingZeros(rest);
                rest &= (rest - 1);
                // the nodes that may still precede v
                final long behindV = remaining & ~(1L << v);
                // the required partners that would have to be among v's parents
                final long mustHave = candidates.requiredPartners(v) & behindV;
                for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                    // A family is allowed only when it is not fixed out, when all of its parents
                    // are still unplaced, and when it holds every required partner still unplaced;
                    // placing v as the sink then cannot leave one of its partners out.
                    if(upper[f] == 0 || (familyMask[f] & ~behindV) != 0 || (mustHave & ~familyMask[f]) != 0){
                        continue;
                    }
                    // Ties within 1e-9 on the relaxed weight are broken by the higher local score.
                    if(x[f] > pickWeight + 1e-9
                            || (Math.abs(x[f] - pickWeight) <= 1e-9 && familyScore[f] > pickScore)){
                        pickWeight = x[f];
                        pickScore = familyScore[f];
                        pickVariable = v;
                    }
                }
            }
            if(pickVariable < 0){
                // no node can be placed at this position under the fixings
                return null;
            }
            order[position] = pickVariable;
            remaining &= ~(1L << pickVariable);
        }

        final int[] chosen = new int[n];
        long before = 0;
        for(int position = 0; position < n; position++){
            final int v = order[position];
            int best = -1;
            // the required partners already placed must be among the parents
            final long mustHave = candidates.requiredPartners(v) & before;
            for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                // the first family whose parents are all placed already
                if((familyMask[f] & ~before) == 0 && (mustHave & ~familyMask[f]) == 0){
                    best = f;
                    break;
                }
            }
            if(best < 0){
                return null;
            }
            chosen[v] = best;
            before |= 1L << v;
        }

        // every required adjacency must be covered by one of the two families
        for(int[] pair : adjacencies){
            final boolean linked = (familyMask[chosen[pair[0]]] & (1L << pair[1])) != 0
                    || (familyMask[chosen[pair[1]]] & (1L << pair[0])) != 0;
            if(!linked){
                return null;
            }
        }
        return chosen;
    }

    // branch on the arc whose total weight is furthest from integral, as u * n + v
    private int branchingArc(double[] x)
    {
        final double[][] mass = new double[n][n];
        for(int f = 0; f < familyCount; f++){
            if(x[f] > INTEGRAL){
                for(long rest = familyMask[f]; rest != 0;){
                    final int v = Long.numberOfTrailingZeros(rest);
                    rest &= (rest - 1);
                    // mass[u][v] sums the weight of all families of v that contain u, which is the
                    // relaxed value of the arc u -> v.
                    mass[v][familyChild[f]] += x[f];
                }
            }
        }
        int pick = -1;
        double closest = Double.POSITIVE_INFINITY;
        for(int u = 0; u < n; u++){
            for(int v = 0; v < n; v++){
                final double m = mass[u][v];
                // Arcs that are already integral within tolerance cannot be branched on, and the
                // arc nearest 0.5 is chosen. If every arc is integral the result is -1.
                if(m <= INTEGRAL || m >= 1 - INTEGRAL){
                    continue;
                }
                if(Math.abs(m - 0.5) < closest){
                    closest = Math.abs(m - 0.5);
                    pick = u * n + v;
                }
            }
        }
        return pick;
    }
    
    private int[] familiesOf(CausalGraph dag)
    {
        final int[] chosen = new int[n];
        for(int v = 0; v < n; v++){
            long mask = 0;
            for(int u : dag.getParents(v)){
                mask |= 1L << u;
            }
            chosen[v] = -1;
            for(int f = familyStart[v]; f < familyStart[v + 1]; f++){
                if(familyMask[f] == mask){
                    chosen[v] = f;
                    break;
                }
            }
            if(chosen[v] < 0){
                // When the exact parent set is not a candidate, candidates.best gives a substitute
                // index for this mask. The result is still checked for cycles below, so a seed
                // that turns cyclic is dropped.
                final int best = candidates.best(v, mask);
                if(best < 0){
                    return null;
                }
                chosen[v] = familyStart[v] + best;
            }
        }
        for(int[] pair : adjacencies){
            if((familyMask[chosen[pair[0]]] & (1L << pair[1])) == 0
                    && (familyMask[chosen[pair[1]]] & (1L << pair[0])) == 0){
                return null;
            }
        }
        return (cycle(chosen) == 0) ? chosen : null;
    }
    
    /**
     * Each node stores only its own fixing, whether arc from -> child is present, plus a link to
     * its parent; the full set of fixings is rebuilt by walking the chain. The root has no parent
     * and from = child = -1.
     */
    private static final class Node
    {
        final Node parent;
        final int from;
        final int child;
        final boolean present;
        final double bound;
        
        Node(Node parent, int from, int child, boolean present, double bound)
        {
            this.parent = parent;
            this.from = from;
            this.child = child;
            this.present = present;
            this.bound = bound;
        }
    }

    /**
     * The result of the ILP search, with the two bounds that say what it is worth and a readable
     * account of how much the search did.
     */
    public static final class Result
    {
        private final CausalGraph graph;
        private final double totalScore;
        private final double upperBound;
        private final boolean provedOptimal;
        private final ParentSetCandidates candidates;
        private final int families;
        private final int clusters;
        private final long nodes;
        private final long peakOpenNodes;
        private final long lpSolves;
        private final long lpMillis;
        private final long separations;
        private final long separationMillis;
        private final long millis;
        
        Result(CausalGraph graph, double totalScore, double upperBound, boolean provedOptimal,
               ParentSetCandidates candidates, int families, int clusters, long nodes, long peakOpenNodes,
               long lpSolves, long lpMillis, long separations, long separationMillis, long millis)
        {
            this.graph = graph;
            this.totalScore = totalScore;
            this.upperBound = upperBound;
            this.provedOptimal = provedOptimal;
            this.candidates = candidates;
            this.families = families;
            this.clusters = clusters;
            this.nodes = nodes;
            this.peakOpenNodes = peakOpenNodes;
            this.lpSolves = lpSolves;
            this.lpMillis = lpMillis;
            this.separations = separations;
            this.separationMillis = separationMillis;
            this.millis = millis;
        }
        
        /**
         * @return the best DAG found
         */
        public CausalGraph getGraph()
        {
            return graph;
        }
        
        /**
         * @return the total score of {@link #getGraph() the best DAG found}, under the candidate
         * lists
         */
        public double getTotalScore()
        {
            return totalScore;
        }
        
        /**
         * An upper bound on any DAG's total score over the same candidate lists. When it equals the
         * total score the result is exact.
         *
         * @return the upper bound
         */
        public double getUpperBound()
        {
            return upperBound;
        }
        
        /**
         * @return how far {@link #getTotalScore()} can still be from the optimum; {@code 0} when the
         * search proved optimality
         */
        public double getGap()
        {
            // When the search stopped early the gap is the upper bound minus the score, which is
            // never negative because run keeps the bound at or above the score.
            return provedOptimal ? 0 : (upperBound - totalScore);
        }
        
        /**
         * Whether the returned DAG is a proven global optimum of the (knowledge-restricted) problem
         * over the candidate lists.
         *
         * @return whether the search closed the gap
         */
        public boolean isProvedOptimal()
        {
            return provedOptimal;
        }
        
        /**
         * @return the candidate parent sets that went into the program
         */
        public ParentSetCandidates getCandidates()
        {
            return candidates;
        }
        
        /**
         * @return how many parent-set indicators the program had
         */
        public int getFamilyCount()
        {
            return families;
        }
        
        /**
         * @return how many cluster constraints were added
         */
        public int getClusterCount()
        {
            return clusters;
        }
        
        /**
         * @return how many branch-and-bound nodes were explored
         */
        public long getNodesExplored()
        {
            return nodes;
        }
        
        /**
         * @return the largest the open list grew
         */
        public long getPeakOpenNodes()
        {
            return peakOpenNodes;
        }
        
        /**
         * @return how many relaxations were solved
         */
        public long getLpSolves()
        {
            return lpSolves;
        }
        
        /**
         * @return how long the relaxations took, in milliseconds
         */
        public long getLpMillis()
        {
            return lpMillis;
        }
        
        /**
         * @return how many exact (MILP) separations ran
         */
        public long getSeparations()
        {
            return separations;
        }
        
        /**
         * @return how long the exact separation took, in milliseconds
         */
        public long getSeparationMillis()
        {
            return separationMillis;
        }
        
        /**
         * @return how long the whole search took, in milliseconds
         */
        public long getMillis()
        {
            return millis;
        }
        
        @Override
        public String toString()
        {
            return String.format("IlpStructureSearch.Result(%.4f, %s, gap %.4f, %d families, %d clusters, %d nodes, %d LPs in %d ms, %d exact separations in %d ms, %d ms in all; %s)",
                    totalScore,
                    provedOptimal ? "optimal" : "stopped",
                    getGap(),
                    families,
                    clusters,
                    nodes,
                    lpSolves,
                    lpMillis,
                    separations,
                    separationMillis,
                    millis,
                    candidates);
        }
    }

}
