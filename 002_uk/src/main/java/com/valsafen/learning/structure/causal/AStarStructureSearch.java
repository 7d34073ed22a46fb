package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Learns the optimum causal network exactly by searching over topological
 * orders of the variables.
 *
 * <p>States are the sets of variables already placed, and a transition places
 * one more variable with its best candidate parent set drawn from those
 * already placed. A complete state therefore describes a DAG, and the best
 * path to it is the best DAG under the score, the parent cap and the
 * knowledge.
 *
 * <p>{@link Mode#ASTAR} expands states best-first by their score plus an
 * admissible bound on what is left to place; {@link Mode#BFBNB} expands one
 * layer at a time and archives finished layers so the optimum can be walked
 * back. Both prune any state that cannot beat the incumbent, which is either
 * the supplied network or a greedy order. When a limit on states or time is
 * hit, the incumbent is returned together with an upper bound on the optimum.
 *
 * <p>The bound is either {@link Heuristic#SIMPLE} or a disjoint
 * {@link Heuristic#PATTERN_DATABASE}.
 */
public class AStarStructureSearch {

    /** Default safety cap on states held (found or queued) at once. */
    public static final long DEFAULT_MAX_NODES = 20_000_000L;

    /** Default disjoint pattern database group size. */
    public static final int DEFAULT_GROUP_SIZE = 20;

    /** Search mode.
        <ul>
            <li>{@link #ASTAR} performs best-first expansion and is exact when it completes</li>
            <li>{@link #BFBNB} expands layer by layer, pruning against the incumbent's score,
            and is exact when it completes</li>
        </ul>
    */
    public enum Mode {
        ASTAR,
        BFBNB
    }

    /** Admissible heuristic used to prune the search.
        <ul>
            <li>{@link #SIMPLE} adds each remaining variable's own best possible
            family score. It is cheap but loose.</li>
            <li>{@link #PATTERN_DATABASE} partitions the variables into disjoint
            groups and tabulates, for every subset of a group still to place,
            the best score those variables can reach together.</li>
        </ul>
    */
    public enum Heuristic {
        SIMPLE,
        PATTERN_DATABASE
    }

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;

    private int maxParents = Integer.MAX_VALUE;
    private long maxNodes = DEFAULT_MAX_NODES;
    private long timeLimitMillis = Long.MAX_VALUE;
    private CausalGraph incumbent;
    private Mode mode = Mode.ASTAR;
    private Heuristic heuristic = Heuristic.PATTERN_DATABASE;
    private int groupSize = DEFAULT_GROUP_SIZE;

    /** Candidates supplied by the caller; built from the score when null. */
    private ParentSetCandidates candidates;

    /**
     * Prepares a search over every DAG whose parent sets fit the score.
     */
    public AStarStructureSearch(Score score) {
        this(score, Knowledge.none(score.getVariableCount()));
    }

    /**
     * @param knowledge structural knowledge the learned network must respect
     */
    public AStarStructureSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
                + " variables but the score covers " + variableCount);
        }
        if (variableCount > 64) {
            throw new StructureLearningException(
                "The order graph's " + "states are 64-bit masks, so at most 64 variables; got "
                    + variableCount);
        }
    }

    /**
     * Caps the number of parents any node can take. Smaller caps make the bound
     * tighter and the search faster, at the cost of networks the score would
     * have preferred above the cap.
     *
     * @param maxParents the cap on parents any single node may have; below 1 there is none
     */
    public AStarStructureSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /**
     * @param maxNodes limit on number of states kept (found and queued);
     *        beyond it the search stops
     */
    public AStarStructureSearch withMaxNodes(long maxNodes) {
        if (maxNodes < 1) {
            throw new IllegalArgumentException("Need room for at least one state, got " + maxNodes);
        }
        this.maxNodes = maxNodes;
        return this;
    }

    /**
     * @param timeLimitMillis wall-clock limit from the start of the search; at zero or
     *        below there is none
     */
    public AStarStructureSearch withTimeLimitMillis(long timeLimitMillis) {
        this.timeLimitMillis = timeLimitMillis < 1 ? Long.MAX_VALUE : timeLimitMillis;
        return this;
    }

    /**
     * Seeds the search with a known network. Its score becomes the pruning
     * cutoff from the start, and it is returned when nothing beats it.
     *
     * <p>When the search runs, the incumbent must cover the score's variables,
     * respect the parent cap and the knowledge, and be a DAG; otherwise an
     * {@link IllegalArgumentException} is thrown.
     */
    public AStarStructureSearch withIncumbent(CausalGraph incumbent) {
        this.incumbent = incumbent;
        return this;
    }

    /**
     * Selects A* expansion or breadth-first branch and bound.
     */
    public AStarStructureSearch withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Selects the admissible bound used by the selected search mode.
     */
    public AStarStructureSearch withHeuristic(Heuristic heuristic) {
        this.heuristic = heuristic;
        return this;
    }

    /**
     * Sets the largest pattern database group, from 1 to 26 variables.
     */
    public AStarStructureSearch withGroupSize(int groupSize) {
        if (groupSize < 1 || groupSize > 26) {
            throw new IllegalArgumentException("Group size must be 1 to 26, got " + groupSize);
        }
        this.groupSize = groupSize;
        return this;
    }

    /**
     * Reuses parent set candidates already built, instead of building them from
     * the score.
     */
    public AStarStructureSearch withCandidates(ParentSetCandidates candidates) {
        this.candidates = candidates;
        return this;
    }

    /**
     * Runs the search and returns the best network.
     *
     * @return the best network found
     * @throws StructureLearningException if no network exists under the score,
     *         cap and knowledge
     */
    public CausalGraph search() {
        return run().getBestGraph();
    }

    /**
     * @return the best network found together with proof status, the best
     *         upper bound still known, timing and cost statistics
     */
    public Result run() {
        ParentSetCandidates candidates = this.candidates != null ? this.candidates
            : ParentSetCandidates.build(score, knowledge, maxParents);
        Lookup lookup = new Lookup(candidates);
        Stats stats = new Stats();
        stats.candidates = candidates.size();
        stats.localScores = candidates.getScoredCount();
        stats.candidateMillis = candidates.getBuildMillis();
        long t0 = System.currentTimeMillis();
        Bound bound =
            heuristic == Heuristic.SIMPLE ? new SimpleBound(lookup)
                : new PatternDatabase(lookup, groupSize);
        stats.heuristicMillis = System.currentTimeMillis() - t0;
        stats.groups = bound.groups();
        // The incumbent's order, or failing that a greedy order, gives the pruning cutoff.
        int[] warmOrder = incumbentOrder(lookup);
        Path incumbentPath = warmOrder == null ? greedy(lookup) : ordered(lookup, warmOrder);
        long t1 = System.currentTimeMillis();
        Result searchResult = mode == Mode.ASTAR ? astar(lookup, bound, incumbentPath, stats)
            : bfbnb(lookup, bound, incumbentPath, stats);
        stats.searchMillis = System.currentTimeMillis() - t1;
        return searchResult;
    }

    /* Best-first search over placed-variable sets; the first full state popped is the optimum. */
    private Result astar(Lookup lookup, Bound bound, Path incumbentPath, Stats stats) {
        int n = variableCount;
        // At 64 variables 1L << 64 wraps to 1, so the full state is written as all bits set
        // instead.
        long full = n == 64 ? -1L : (1L << n) - 1L;
        // The incumbent's score is the pruning cutoff: the optimum is only ever
        // returned strictly better than it, else the incumbent stands.
        double cutoff = incumbentPath == null ? Double.NEGATIVE_INFINITY : incumbentPath.total;

        StateTable found = new StateTable(1 << 16);
        Heap open = new Heap(1 << 16);
        found.put(0L, 0.0, (byte) -1);
        open.push(bound.of(0L), 0L);
        long deadline = deadline();
        while (!open.isEmpty()) {
            long s = open.pop();
            int slot = found.find(s);
            // A state pushed again with a better g leaves its older heap entry behind; once the
            // state is closed, that stale entry is skipped here.
            if (found.isClosed(slot)) {
                continue;
            }
            double g = found.g(slot);
            // The check comes after the closed test and before closing, so the goal is accepted
            // only when popped; f is then exact, and since every open f is an upper bound, nothing
            // left in the queue can beat it.
            if (s == full) {
                stats.peakStates = Math.max(stats.peakStates, found.size() + open.size());
                return new Result(reconstruct(lookup, found, full), g, true, g, stats);
            }
            found.close(slot);
            stats.expanded++;
            for (long rest = full & ~s; rest != 0L; rest &= rest - 1) {
                int v = Long.numberOfTrailingZeros(rest);
                int program = lookup.best(v, s);
                if (program < 0) {
                    continue;
                }
                long child = s | (1L << v);
                double cg = g + lookup.score(v, program);
                double f = cg + bound.of(child);
                // f is an upper estimate of any completion through the child, so a child that
                // cannot beat the cutoff is dropped; the negated form also drops a NaN f.
                if (!(f > cutoff)) {
                    continue;
                }
                // Closed states and states already reached at least as well are
                // skipped; an improved state is pushed again and the stale entry
                // is dropped when popped.
                int at = found.find(child);
                // A closed state is never reopened, because a state is only closed on its first
                // pop, which carries its best g when the bound never underestimates.
                if (at >= 0 && (found.isClosed(at) || found.g(at) >= cg)) {
                    continue;
                }
                found.put(child, cg, (byte) v);
                open.push(f, child);
                stats.generated++;
            }
            long held = found.size() + open.size();
            stats.peakStates = Math.max(stats.peakStates, held);
            // On a limit the incumbent is returned, with the best open f still
            // known reported as an upper bound.
            if (held > maxNodes || (stats.expanded & 1023) == 0 && stopNow(deadline)) {
                // Open keys are bounds on completions not yet popped, so the top key, or the
                // cutoff if it is larger, bounds the optimum.
                double upper = Math.max(cutoff, open.isEmpty() ? cutoff : open.topKey());
                return stopped(incumbentPath, upper, stats);
            }
        }
        // Every order was pruned against the incumbent, so it stands; without
        // one, no DAG satisfies the knowledge.
        if (incumbentPath == null) {
            throw noDag();
        }
        return new Result(incumbentPath.graph, incumbentPath.total, true, incumbentPath.total,
            stats);
    }

    /* Walks back from the full state, re-deriving each variable's family from its predecessors. */
    private CausalGraph reconstruct(Lookup lookup, StateTable found, long full) {
        CausalGraph network = new CausalGraph(score.getVariableNames());
        for (long s = full; s != 0L; ) {
            // The stored last variable, with the rest of the state as its predecessors, rebuilds
            // the family exactly as it was scored, because best is deterministic for a given
            // predecessor set.
            int v = found.last(found.find(s));
            long parents = s & ~(1L << v);
            addFamily(network, v, lookup.mask(v, lookup.best(v, parents)));
            s = parents;
        }
        return network;
    }

    /**
     * Expands every state with q variables before any with q + 1, so one layer plus its successors
     * are held in the table, and earlier layers are archived only as sorted keys and last
     * variables.
     */
    private Result bfbnb(Lookup lookup, Bound bound, Path incumbentPath, Stats stats) {
        int n = variableCount;
        long full = n == 64 ? -1L : (1L << n) - 1L;
        double cutoff = incumbentPath == null ? Double.NEGATIVE_INFINITY : incumbentPath.total;
        // Each finished layer is archived as its sorted states with the variable
        // placed last, so the optimum can be walked back from the full state.
        List<long[]> historyStates = new ArrayList<>();
        List<byte[]> historyLast = new ArrayList<>();
        StateTable layer = new StateTable(16);
        layer.put(0L, 0.0, (byte) -1);
        long deadline = deadline();
        long archived = 0L;
        for (int q = 0; q < n; q++) {
            StateTable next = new StateTable(Math.max(16, layer.size() * 4));
            for (int slot = layer.firstSlot(); slot >= 0; slot = layer.nextSlot(slot)) {
                long s = layer.key(slot);
                double g = layer.g(slot);
                stats.expanded++;
                for (long rest = full & ~s; rest != 0L; rest &= rest - 1) {
                    int v = Long.numberOfTrailingZeros(rest);
                    int program = lookup.best(v, s);
                    if (program < 0) {
                        continue;
                    }
                    long child = s | (1L << v);
                    double cg = g + lookup.score(v, program);
                    // Same pruning as A*: a child whose completion bound cannot beat the incumbent
                    // strictly is dropped.
                    if (!(cg + bound.of(child) > cutoff)) {
                        continue;
                    }
                    int at = next.find(child);
                    if (at >= 0 && next.g(at) >= cg) {
                        // A child already reached at an equal or better score
                        // keeps its first predecessor.
                        continue;
                    }
                    next.put(child, cg, (byte) v);
                    stats.generated++;
                }
                // Archived states count toward the node cap, even though they are not counted as
                // peak states.
                long held = archived + layer.size() + next.size();
                stats.peakStates = Math.max(stats.peakStates, layer.size() + next.size());
                stats.archivedStates = archived;
                // On a limit the incumbent is returned, with the larger of its
                // score and every current state's completion estimate reported
                // as the upper bound.
                if (held > maxNodes || (stats.expanded & 1023) == 0 && stopNow(deadline)) {
                    // The pending children in next are not counted here, because every child's
                    // bound is at most its parent's estimate when the bound is consistent, so the
                    // current layer's estimates cover them.
                    double upper = cutoff;
                    for (int s2 = layer.firstSlot(); s2 >= 0; s2 = layer.nextSlot(s2)) {
                        upper = Math.max(upper, layer.g(s2) + bound.of(layer.key(s2)));
                    }
                    return stopped(incumbentPath, upper, stats);
                }
            }
            // The archive is sorted by state so walking back can binary-search it.
            long[] states = new long[layer.size()];
            byte[] last = new byte[layer.size()];
            int k = 0;
            for (int slot = layer.firstSlot(); slot >= 0; slot = layer.nextSlot(slot)) {
                states[k++] = layer.key(slot);
            }
            Arrays.sort(states);
            for (int i = 0; i < states.length; i++) {
                last[i] = layer.last(layer.find(states[i]));
            }
            historyStates.add(states);
            historyLast.add(last);
            archived += states.length;
            layer = next;
            // An empty next layer means every extension was pruned, so the full state can never be
            // reached and the loop ends early.
            if (layer.size() == 0) {
                break;
            }
        }
        stats.archivedStates = archived;
        int slot = layer.find(full);
        if (slot < 0) {
            // No complete order beat the incumbent, so it stands; without one,
            // no DAG satisfies the knowledge.
            if (incumbentPath == null) {
                throw noDag();
            }
            return new Result(incumbentPath.graph, incumbentPath.total, true, incumbentPath.total,
                stats);
        }
        CausalGraph network = new CausalGraph(score.getVariableNames());
        long s = full;
        int v = layer.last(slot);
        // At step q, s has q variables left after its last one is removed; the archive of layer q
        // holds s, because every kept child came from a state in that layer.
        for (int q = n - 1; ; q--) {
            long parents = s & ~(1L << v);
            addFamily(network, v, lookup.mask(v, lookup.best(v, parents)));
            s = parents;
            if (s == 0L) {
                break;
            }
            long[] states = historyStates.get(q);
            // binarySearch relies on the sort above; s must be present, or a negative index would
            // throw.
            v = historyLast.get(q)[Arrays.binarySearch(states, s)];
        }
        double total = layer.g(slot);
        return new Result(network, total, true, total, stats);
    }

    /** A complete order's graph and its total score. */
    private static final class Path {
        final CausalGraph graph;
        final double total;

        Path(CausalGraph graph, double total) {
            this.graph = graph;
            this.total = total;
        }
    }

    /**
     * The incumbent's topological order, after checking it against the score's
     * variables, the parent cap and the knowledge; null when there is no
     * incumbent. A violation is a caller error.
     */
    private int[] incumbentOrder(Lookup lookup) {
        if (incumbent == null) {
            return null;
        }
        int n = variableCount;
        if (incumbent.size() != n) {
            throw new IllegalArgumentException("The incumbent has " + incumbent.size()
                + " variables, the score " + n);
        }
        // The summed parent counts match the edge count only if every edge is directed.
        int parentCount = 0;
        for (int v = 0; v < n; v++) {
            int[] parents = incumbent.getParents(v);
            parentCount += parents.length;
            if (parents.length > maxParents) {
                throw new IllegalArgumentException(
                    "The incumbent gives " + incumbent.getName(v) + " " + parents.length
                        + " parents, above the cap of " + maxParents);
            }
            for (int u : parents) {
                if (!knowledge.isAllowed(u, v)) {
                    throw new IllegalArgumentException("The incumbent has " + incumbent.getName(u)
                        + " -> " + incumbent.getName(v) + ", which the knowledge forbids");
                }
            }
            for (int u = 0; u < n; u++) {
                if (u != v && knowledge.isRequired(u, v) && !incumbent.isDirected(u, v)) {
                    throw new IllegalArgumentException(
                        "The incumbent lacks the required " + incumbent.getName(u) + " -> "
                            + incumbent.getName(v));
                }
                // u < v visits each unordered pair only once.
                if (u < v && knowledge.isRequiredAdjacency(u, v) && !incumbent.isDirected(u, v)
                    && !incumbent.isDirected(v, u)) {
                    throw new IllegalArgumentException("The incumbent lacks the required adjacency "
                        + incumbent.getName(u) + " - " + incumbent.getName(v));
                }
            }
        }
        if (parentCount != incumbent.getEdgeCount()) {
            throw new IllegalArgumentException(
                "The incumbent has undirected or bidirected edges; it must be a DAG");
        }
        try {
            return incumbent.topologicalOrder();
        } catch (IllegalStateException cycle) {
            throw new IllegalArgumentException("The incumbent has a directed cycle", cycle);
        }
    }

    /* null when the order leaves some variable with no candidate to place it */
    private Path ordered(Lookup lookup, int[] order) {
        CausalGraph g = new CausalGraph(score.getVariableNames());
        double total = 0.0;
        long placed = 0L;
        for (int v : order) {
            // The best candidate given only what the order has already placed; this keeps the
            // greedy path a DAG in the same way that search transitions do.
            int program = lookup.best(v, placed);
            if (program < 0) {
                return null;
            }
            total += lookup.score(v, program);
            addFamily(g, v, lookup.mask(v, program));
            placed |= 1L << v;
        }
        return new Path(g, total);
    }

    /**
     * A greedy order that places, at each step, the variable losing least
     * against its best candidate; null when no variable can be placed.
     */
    private Path greedy(Lookup lookup) {
        int n = variableCount;
        int[] order = new int[n];
        long placed = 0L;
        for (int q = 0; q < n; q++) {
            int pick = -1;
            double pickRegret = Double.POSITIVE_INFINITY;
            for (int v = 0; v < n; v++) {
                if ((placed & (1L << v)) != 0L) {
                    continue;
                }
                int program = lookup.best(v, placed);
                if (program < 0) {
                    continue;
                }
                // Loss against v's best candidate, which is at index 0.
                double regret = lookup.score(v, 0) - lookup.score(v, program);
                if (regret < pickRegret) {
                    pickRegret = regret;
                    pick = v;
                }
            }
            if (pick < 0) {
                return null;
            }
            order[q] = pick;
            placed |= 1L << pick;
        }
        return ordered(lookup, order);
    }

    /* the search hit its limit: the incumbent is returned unproved with an upper
       bound, or there is nothing to return at all */
    private Result stopped(Path incumbentPath, double upper, Stats stats) {
        if (incumbentPath == null) {
            throw new StructureLearningException("The search stopped at its limit ("
                + (stats.peakStates > maxNodes ? maxNodes + " states"
                    : timeLimitMillis + " ms")
                + ") before finding any network, and no greedy ordering satisfied the knowledge "
                + "to fall back on. Supply an incumbent, or raise the limits.");
        }
        return new Result(incumbentPath.graph, incumbentPath.total, false,
            Math.max(upper, incumbentPath.total), stats);
    }

    private static void addFamily(CausalGraph g, int child, long parents) {
        for (long rest = parents; rest != 0L; rest &= rest - 1) {
            g.addDirected(Long.numberOfTrailingZeros(rest), child);
        }
    }

    private static boolean stopNow(long deadline) {
        return System.currentTimeMillis() > deadline || Thread.currentThread().isInterrupted();
    }

    // Overflow-safe: defaults pass Long.MAX_VALUE, and "no limit" must stay "no limit".
    private long deadline() {
        long now = System.currentTimeMillis();
        // For example, now plus Long.MAX_VALUE would wrap to a negative deadline and stop the
        // search at once.
        return timeLimitMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeLimitMillis;
    }

    private StructureLearningException noDag() {
        return new StructureLearningException(
            "No DAG over these variables satisfies the knowledge supplied, so there is no "
                + "optimum to return: " + knowledge);
    }

    /*
     * ---- per-state lookups ------------------------------------------------------
     *
     * A variable's best family given its predecessors is its first candidate
     * (candidates are in best-first order) that uses only predecessors and
     * contains every required partner already placed. Candidates are kept as
     * bitsets per variable and filtered with word-wise ANDs.
     */
    static final class Lookup {
        private final ParentSetCandidates candidates;
        private final int n;
        // without[v][x]: candidates of v that do not contain x. with[v][x]:
        // candidates of v that contain x, kept only for required partners x.
        // relevant[v]: every variable appearing in some candidate of v.
        private final long[][][] without;
        private final long[][][] with;
        private final long[] relevant;
        private final long[][] all;
        private final long[][] scratch;

        Lookup(ParentSetCandidates candidates) {
            this.candidates = candidates;
            this.n = candidates.getVariableCount();
            this.without = new long[n][n][];
            this.with = new long[n][n][];
            this.relevant = new long[n];
            this.all = new long[n][];
            this.scratch = new long[n][];
            for (int v = 0; v < n; v++) {
                long[] sets = candidates.masks(v);
                // Words are rounded up: for example, 65 candidates need 2 words of 64 bits.
                int words = (sets.length + 63) >>> 6;
                all[v] = new long[words];
                scratch[v] = new long[words];
                for (int i = 0; i < sets.length; i++) {
                    all[v][i >>> 6] |= 1L << i;
                    relevant[v] |= sets[i];
                }
                for (long rest = relevant[v]; rest != 0L; rest &= rest - 1) {
                    int x = Long.numberOfTrailingZeros(rest);
                    // Starts from every candidate, so the result is every candidate without x.
                    long[] out = all[v].clone();
                    long[] in = new long[words];
                    for (int i = 0; i < sets.length; i++) {
                        if ((sets[i] & (1L << x)) != 0L) {
                            out[i >>> 6] &= ~(1L << i);
                            in[i >>> 6] |= 1L << i;
                        }
                    }
                    without[v][x] = out;
                    // with is filled only for required partners, so first may AND in with[v][x]
                    // only for x in mustHave, and best makes sure that x is also relevant.
                    if ((candidates.requiredPartners(v) & (1L << x)) != 0L) {
                        with[v][x] = in;
                    }
                }
            }
        }

        /** Index of the best candidate of v drawn from the predecessors that holds
         every required partner already placed, or -1 if there is none. */
        int best(int v, long predecessors) {
            long mustHave = candidates.requiredPartners(v) & predecessors;
            // A placed required partner that no candidate contains leaves no
            // candidate that satisfies the knowledge.
            if ((mustHave & ~relevant[v]) != 0L) {
                return -1;
            }
            return first(v, predecessors, mustHave);
        }

        /** {@link #best} without the required partners. */
        int bestRelaxed(int v, long predecessors) {
            return first(v, predecessors, 0L);
        }

        private int first(int v, long predecessors, long mustHave) {
            long[] sets = candidates.masks(v);
            // Only variables that occur in some candidate need filtering; a variable in no
            // candidate is never in a family.
            long outside = relevant[v] & ~predecessors;
            // A single word avoids the scratch copy; the loops stop early once nothing is left.
            if (sets.length <= 64) {
                long valid = all[v][0];
                for (long rest = outside; rest != 0L && valid != 0L; rest &= rest - 1) {
                    valid &= without[v][Long.numberOfTrailingZeros(rest)][0];
                }
                for (long rest = mustHave; rest != 0L && valid != 0L; rest &= rest - 1) {
                    valid &= with[v][Long.numberOfTrailingZeros(rest)][0];
                }
                // The lowest set bit is the first surviving candidate, which is the best one
                // because candidates are in best-first order.
                return valid == 0L ? -1 : Long.numberOfTrailingZeros(valid);
            }
            // The per-variable scratch buffer makes first non-reentrant for the same v, so a
            // Lookup must not be shared between threads.
            long[] valid = scratch[v];
            System.arraycopy(all[v], 0, valid, 0, valid.length);
            for (long rest = outside; rest != 0L; rest &= rest - 1) {
                long[] w = without[v][Long.numberOfTrailingZeros(rest)];
                for (int i = 0; i < valid.length; i++) {
                    valid[i] &= w[i];
                }
            }
            for (long rest = mustHave; rest != 0L; rest &= rest - 1) {
                long[] w = with[v][Long.numberOfTrailingZeros(rest)];
                for (int i = 0; i < valid.length; i++) {
                    valid[i] &= w[i];
                }
            }
            for (int i = 0; i < valid.length; i++) {
                if (valid[i] != 0L) {
                    // For example, word 1, bit 3 gives candidate 67.
                    return (i << 6) + Long.numberOfTrailingZeros(valid[i]);
                }
            }
            return -1;
        }

        double score(int v, int program) {
            return candidates.scores(v)[program];
        }

        long mask(int v, int program) {
            return candidates.masks(v)[program];
        }

        ParentSetCandidates candidates() {
            return candidates;
        }
    }

    /* ---- lower bounds ------------------------------------------------------------ */

    private interface Bound {
        double of(long placed);

        int groups();
    }

    /**
     * Each unplaced variable adds its best candidate score, regardless of which
     * variables precede it.
     */
    private static final class SimpleBound implements Bound {
        private final double[] best;

        SimpleBound(Lookup lookup) {
            int n = lookup.n;
            this.best = new double[n];
            for (int v = 0; v < n; v++) {
                // Candidate 0 is the best family with no restriction on parents, so this is an
                // upper bound on v's family score in any order.
                best[v] = lookup.score(v, 0);
            }
        }

        @Override
        public double of(long placed) {
            double b = 0.0;
            for (int v = 0; v < best.length; v++) {
                if ((placed & (1L << v)) == 0L) {
                    b += best[v];
                }
            }
            return b;
        }

        @Override
        public int groups() {
            return 0;
        }
    }

    /**
     * Disjoint pattern database. The variables are partitioned into groups, and
     * each group's table holds, for every subset of its members still to place,
     * the best total score of that subset when its members may take parents
     * from any variable outside it, ordered among themselves. The bound of a
     * state sums the entries of every group's unplaced members.
     */
    private static final class PatternDatabase implements Bound {
        private final long[][] members;
        private final int[][] index;
        private final double[][] table;

        PatternDatabase(Lookup lookup, int sizeCap) {
            int n = lookup.n;
            long fullMask = n == 64 ? -1L : (1L << n) - 1L;
            // At least two groups whenever n >= 2, and otherwise enough groups of at most sizeCap;
            // target is then the even share, for example n = 30 with cap 20 gives 2 groups with a
            // target of 15.
            int groupCount = Math.max(n >= 2 ? 2 : 1, (n + sizeCap - 1) / sizeCap);
            int target = (n + groupCount - 1) / groupCount;
            int[] groupOf = partition(lookup, n, target);
            int distinct = 0;
            for (int g : groupOf) {
                distinct = Math.max(distinct, g + 1);
            }
            this.members = new long[distinct][];
            this.index = new int[distinct][];
            this.table = new double[distinct][];
            for (int g = 0; g < distinct; g++) {
                int size = 0;
                for (int v = 0; v < n; v++) {
                    size += groupOf[v] == g ? 1 : 0;
                }
                long[] bits = new long[size];
                int[] vars = new int[size];
                int at = 0;
                for (int v = 0; v < n; v++) {
                    if (groupOf[v] == g) {
                        bits[at] = 1L << v;
                        vars[at++] = v;
                    }
                }
                members[g] = bits;
                index[g] = vars;
                // With a group size of at most 26, this table has at most 2^26 doubles, about 512
                // MB.
                int states = 1 << size;
                double[] d = new double[states];
                long[] global = new long[states];
                for (int r = 1; r < states; r++) {
                    if ((r & 0xFFFF) == 0 && Thread.currentThread().isInterrupted()) {
                        throw new StructureLearningException("Stopped while building the heuristic");
                    }
                    int low = Integer.numberOfTrailingZeros(r);
                    // The mask of the global variables is built incrementally from the subset
                    // without its lowest member.
                    global[r] = global[r & (r - 1)] | bits[low];
                    // Parents may come from any variable outside the subset r.
                    long others = fullMask & ~global[r];
                    double best = Double.NEGATIVE_INFINITY;
                    for (int rest = r; rest != 0; rest &= rest - 1) {
                        int i = Integer.numberOfTrailingZeros(rest);
                        // Relaxed means that required partners are ignored, which can only raise
                        // the best score and so keeps the table an upper bound.
                        int program = lookup.bestRelaxed(vars[i], others);
                        if (program >= 0) {
                            // Member i goes last in the subset, after the other members, which are
                            // still allowed to take parents from outside r.
                            double value = lookup.score(vars[i], program) + d[r & ~(1 << i)];
                            if (value > best) {
                                best = value;
                            }
                        }
                    }
                    // If no member can be placed, this stays negative infinity and prunes every
                    // state that leaves this subset unplaced.
                    d[r] = best;
                }
                table[g] = d;
            }
        }

        /**
         * Groups variables that often share candidate parent sets, merging the
         * heaviest pairs first while a group stays within the target size.
         */
        private static int[] partition(Lookup lookup, int n, int target) {
            double[][] weight = new double[n][n];
            for (int v = 0; v < n; v++) {
                long[] sets = lookup.candidates().masks(v);
                for (int i = 0; i < sets.length; i++) {
                    // Better-ranked candidates weigh more: candidate 0 adds 1, candidate 1 adds
                    // 0.5, and so on.
                    double w = 1d / (i + 1);
                    for (long rest = sets[i]; rest != 0L; rest &= rest - 1) {
                        int u = Long.numberOfTrailingZeros(rest);
                        weight[u][v] += w;
                        weight[v][u] += w;
                    }
                }
            }
            List<int[]> pairs = new ArrayList<int[]>();
            for (int u = 0; u < n; u++) {
                for (int v = u + 1; v < n; v++) {
                    if (weight[u][v] > 0d) {
                        pairs.add(new int[] {u, v});
                    }
                }
            }
            pairs.sort((firstPair, secondPair) -> {
                int byWeight = Double.compare(weight[secondPair[0]][secondPair[1]],
                        weight[firstPair[0]][firstPair[1]]);
                // Heaviest first; equal weights by index, so the partition is deterministic.
                return byWeight != 0 ? byWeight
                        : firstPair[0] != secondPair[0] ? firstPair[0] - secondPair[0]
                                : firstPair[1] - secondPair[1];
            });
            int[] root = new int[n];
            int[] size = new int[n];
            for (int v = 0; v < n; v++) {
                root[v] = v;
                size[v] = 1;
            }
            for (int[] pair : pairs) {
                int a = find(root, pair[0]);
                int b = find(root, pair[1]);
                // A merge is skipped if it would exceed target, so no group grows past the target
                // size.
                if (a != b && size[a] + size[b] <= target) {
                    root[b] = a;
                    size[a] += size[b];
                }
            }
            // Merge the left over groups, smallest first, while they fit the target.
            List<Integer> roots = new ArrayList<Integer>();
            for (int v = 0; v < n; v++) {
                if (find(root, v) == v) {
                    roots.add(v);
                }
            }
            roots.sort((firstRoot, secondRoot) -> size[firstRoot] != size[secondRoot]
                    ? size[firstRoot] - size[secondRoot] : firstRoot - secondRoot);
            for (int i = 0; i < roots.size(); i++) {
                for (int j = i + 1; j < roots.size(); j++) {
                    int a = roots.get(i);
                    int b = roots.get(j);
                    // A root that was already merged into another group is skipped.
                    if (find(root, a) != a || find(root, b) != b) {
                        continue;
                    }
                    if (size[a] + size[b] <= target) {
                        root[b] = a;
                        size[a] += size[b];
                    }
                }
            }
            int[] groupOf = new int[n];
            int[] number = new int[n];
            Arrays.fill(number, -1);
            int next = 0;
            // Groups are numbered densely, in order of their lowest variable.
            for (int v = 0; v < n; v++) {
                int r = find(root, v);
                if (number[r] < 0) {
                    number[r] = next++;
                }
                groupOf[v] = number[r];
            }
            return groupOf;
        }

        private static int find(int[] root, int v) {
            while (root[v] != v) {
                // Path halving shortens the trees while finding the root.
                root[v] = root[root[v]];
                v = root[v];
            }
            return v;
        }

        @Override
        public double of(long placed) {
            double b = 0.0;
            for (int g = 0; g < table.length; g++) {
                long[] bits = members[g];
                int remaining = 0;
                for (int i = 0; i < bits.length; i++) {
                    if ((placed & bits[i]) == 0L) {
                        remaining |= 1 << i;
                    }
                }
                // The groups are disjoint and each bounds its own unplaced members, so the sum is
                // an upper bound on the score still to gain.
                b += table[g][remaining];
            }
            return b;
        }

        @Override
        public int groups() {
            return table.length;
        }
    }

    /* ---- the search structures ---------------------------------------------------- */

    /**
     * Open-addressed map from a state (placed-variable mask) to its best known
     * score, whether it is closed, and the variable placed last to reach it.
     */
    static final class StateTable {
        private long[] keys;
        private double[] g;
        private byte[] last;
        private byte[] flags; // bit0 occupied, bit1 closed
        private int size;
        private int mask;

        StateTable(int capacity) {
            // The number of slots is rounded up to a power of two, at least 16, so that mask can
            // replace a modulo.
            int slots = Integer.highestOneBit(Math.max(16, capacity) - 1) << 1;
            allocate(slots);
        }

        private void allocate(int slots) {
            keys = new long[slots];
            g = new double[slots];
            last = new byte[slots];
            flags = new byte[slots];
            mask = slots - 1;
        }

        // 64-bit Fibonacci mix: placed-variable keys are often small, so they must be
        // spread across the top bits before the probe takes the low ones.
        private static int hash(long key) {
            long h = key * 0x9E3779B97F4A7C15L;
            // The upper bits are folded down, because the probe uses only the low bits after mask.
            return (int) (h ^ (h >>> 32));
        }

        int find(long key) {
            for (int at = hash(key) & mask;;) {
                // There is no deletion, so an empty slot ends every probe chain.
                if (flags[at] == 0) {
                    return -1;
                }
                if (keys[at] == key) {
                    return at;
                }
                at = (at + 1) & mask;
            }
        }

        void put(long key, double value, byte lastVariable) {
            // The load is kept at or below one half, which keeps probe chains short and guarantees
            // an empty slot exists.
            if ((size + 1) * 2 > keys.length) {
                grow();
            }
            int at = hash(key) & mask;
            while (flags[at] != 0 && keys[at] != key) {
                at = (at + 1) & mask;
            }
            if (flags[at] == 0) {
                size++;
                flags[at] = 1;
                keys[at] = key;
            }
            // Re-putting a key overwrites g and last, but keeps flags, so a closed state stays
            // closed.
            g[at] = value;
            last[at] = lastVariable;
        }

        private void grow() {
            long[] oldKeys = keys;
            double[] oldG = g;
            byte[] oldLast = last;
            byte[] oldFlags = flags;
            // grow rehashes into double the space; the closed flags are kept.
            allocate(keys.length * 2);
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldFlags[i] != 0) {
                    int at = hash(oldKeys[i]) & mask;
                    while (flags[at] != 0) {
                        at = (at + 1) & mask;
                    }
                    keys[at] = oldKeys[i];
                    g[at] = oldG[i];
                    last[at] = oldLast[i];
                    flags[at] = oldFlags[i];
                }
            }
        }

        double g(int slot) {
            return g[slot];
        }

        byte last(int slot) {
            return last[slot];
        }

        long key(int slot) {
            return keys[slot];
        }

        boolean isClosed(int slot) {
            return (flags[slot] & 2) != 0;
        }

        void close(int slot) {
            flags[slot] |= 2;
        }

        int size() {
            return size;
        }

        int firstSlot() {
            return nextSlot(-1);
        }

        int nextSlot(int slot) {
            // Iteration follows slot order, which depends on the hash, so the archive in bfbnb
            // sorts the keys separately.
            for (int at = slot + 1; at < keys.length; at++) {
                if (flags[at] != 0) {
                    return at;
                }
            }
            return -1;
        }
    }

    /**
     * Binary max-heap of states keyed by f, deeper states first on ties.
     */
    static final class Heap {
        private double[] keys;
        private long[] states;
        private int size;

        Heap(int capacity) {
            this.keys = new double[capacity];
            this.states = new long[capacity];
        }

        boolean isEmpty() {
            return size == 0;
        }

        int size() {
            return size;
        }

        double topKey() {
            return keys[0];
        }

        void push(double key, long state) {
            // If capacity is 0, size * 2 is also 0, so the constructor must be given a positive
            // capacity.
            if (size == keys.length) {
                keys = java.util.Arrays.copyOf(keys, size * 2);
                states = java.util.Arrays.copyOf(states, size * 2);
            }
            int at = size++;
            while (at > 0) {
                int parent = (at - 1) >>> 1;
                if (!above(key, state, keys[parent], states[parent])) {
                    break;
                }
                keys[at] = keys[parent];
                states[at] = states[parent];
                at = parent;
            }
            keys[at] = key;
            states[at] = state;
        }

        /**
         * The heap must not be empty; the last entry is sifted down from the root.
         */
        long pop() {
            long top = states[0];
            size--;
            double key = keys[size];
            long state = states[size];
            int at = 0;
            while (true) {
                int child = 2 * at + 1;
                if (child >= size) {
                    break;
                }
                if (child + 1 < size && above(keys[child + 1], states[child + 1], keys[child],
                    states[child])) {
                    child++;
                }
                if (!above(keys[child], states[child], key, state)) {
                    break;
                }
                keys[at] = keys[child];
                states[at] = states[child];
                at = child;
            }
            keys[at] = key;
            states[at] = state;
            return top;
        }

        private static boolean above(double key, long state, double otherKey, long otherState) {
            // Deeper states win ties, which drives A* towards a complete state among equal
            // estimates.
            return key > otherKey
                || key == otherKey && Long.bitCount(state) > Long.bitCount(otherState);
        }
    }

    /* ---- the outcome --------------------------------------------------------------- */

    /** Cost and progress counters from a structure-search run. */
    public static final class Stats {
        private long candidates;
        private long localScores;
        private long candidateMillis;
        private long heuristicMillis;
        private long searchMillis;
        private int groups;
        private long expanded;
        private long generated;
        private long peakStates;
        private long archivedStates;

        /** @return total number of candidate parent sets kept */
        public long getCandidates() {
            return candidates;
        }

        /** @return total number of local scores used to build candidates */
        public long getLocalScores() {
            return localScores;
        }

        /** @return milliseconds spent building candidates */
        public long getCandidateMillis() {
            return candidateMillis;
        }

        /** @return milliseconds spent building the admissible heuristic */
        public long getHeuristicMillis() {
            return heuristicMillis;
        }

        /** @return milliseconds spent in the search itself */
        public long getSearchMillis() {
            return searchMillis;
        }

        /** @return disjoint heuristic groups used by the bound */
        public int getGroups() {
            return groups;
        }

        /** @return number of states expanded */
        public long getExpanded() {
            return expanded;
        }

        /** @return number of states generated */
        public long getGenerated() {
            return generated;
        }

        /** @return maximum number of states retained at once */
        public long getPeakStates() {
            return peakStates;
        }

        /**
         * @return states of finished layers that BFBNB keeps to walk the optimum
         *         back; 0 under A*
         */
        public long getArchivedStates() {
            return archivedStates;
        }

        @Override
        public String toString() {
            return candidates + " candidates (" + localScores + " local scores, " + candidateMillis
                + " ms), heuristic " + heuristicMillis + " ms (" + groups + " groups), "
                + "search " + searchMillis + " ms, " + expanded + " expanded, " + generated
                + " generated, peak " + peakStates + " states"
                + (archivedStates > 0 ? ", " + archivedStates + " archived" : "");
        }
    }

    /** Result of a structure search, including the best graph and run statistics. */
    public static final class Result {
        private final CausalGraph graph;
        private final double score;
        private final boolean provedOptimal;
        private final double upperBound;
        private final Stats stats;

        Result(CausalGraph graph, double score, boolean provedOptimal, double upperBound,
            Stats stats) {
            this.graph = graph;
            this.score = score;
            this.provedOptimal = provedOptimal;
            this.upperBound = upperBound;
            this.stats = stats;
        }

        /** @return the best DAG found; may be the incumbent if the search stopped early */
        public CausalGraph getBestGraph() {
            return graph;
        }

        /** @return the returned graph's total score */
        public double getBestScore() {
            return score;
        }

        /** @return whether the search completed, so the returned graph is optimal */
        public boolean isProvedOptimal() {
            return provedOptimal;
        }

        /** @return upper bound on the optimum's total score */
        public double getUpperBound() {
            return upperBound;
        }

        /** @return upper bound minus returned score; zero under proof */
        public double getGap() {
            // If the search stopped, the upper bound is never below the returned score, so the gap
            // is zero or more.
            return upperBound - score;
        }

        /** @return counters and timings for this run */
        public Stats getStats() {
            return stats;
        }

        @Override
        public String toString() {
            return "AStarStructureSearch.Result(" + String.format("%.4f", score)
                + (provedOptimal ? ", optimal" : String.format(", gap %.4f", getGap())) + ", "
                + graph.getEdgeCount() + " edges; " + stats + ")";
        }
    }
}
