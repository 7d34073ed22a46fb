package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Prior causal knowledge supplied by a person who understands the domain.
 *
 * <p>It encodes several kinds of statement about the (unknown) true graph,
 * among them:</p>
 *
 * <ul>
 *   <li><b>forbidden</b> edges, which must not appear in any reported structure;</li>
 *   <li><b>required</b> (directed) edges, which must appear in every reported structure;</li>
 *   <li><b>required adjacencies</b>, which must appear in some orientation;</li>
 *   <li><b>confounded</b> pairs, declared to share a hidden common cause;</li>
 *   <li><b>tiers</b>, an ordering of variables within which causation may only flow
 *       from earlier tiers to later ones;</li>
 *   <li><b>initial guess</b> edges, which a search can start from rather
 *       than from the empty graph.</li>
 * </ul>
 *
 * <p>Forbidden and required are <em>constraints</em> and are enforced. The initial
 * guess is only a head start and may be replaced by the algorithm's own result.</p>
 *
 * <p>Instances are built with {@link #builder(int)} and are immutable once built.
 * Contradictory statements (an edge both required and forbidden, or a required edge
 * that crosses the tier order) are rejected at build time.</p>
 */
public class Knowledge {

    /** The tier assigned to a variable that the knowledge says nothing about. */
    public static final int NO_TIER = -1;

    private final int variableCount;

    /** required[i][j] is true when the edge i -> j must be present. */
    private final boolean[][] required;

    /** forbidden[i][j] is true when the edge i -> j must be absent. */
    private final boolean[][] forbidden;

    /**
     * requiredAdjacency[i][j] is true when an edge must join i and j, either way
     * round.
     */
    private final boolean[][] requiredAdjacency;

    /**
     * confounded[i][j] is true when i and j are declared to share a hidden common
     * cause.
     */
    private final boolean[][] confounded;

    /** initialGuess[i][j] is true when the edge i -> j is a starting hypothesis. */
    private final boolean[][] initialGuess;

    /**
     * tier[v] is the index of the tier variable v belongs to, or {@link #NO_TIER}.
     * Causation may only flow towards an equal or higher tier.
     */
    private final int[] tier;

    /**
     * When true, no causal edge may join two variables that share a tier.
     * Without this an edge within a tier would never be forbidden, since causation
     * is allowed to flow from any tier to one at least as high.
     */
    private final boolean prohibitWithinTier;

    /**
     * The tiers that may cause ONLY the tier immediately above themselves: a
     * variable in one of these may not have a direct edge into any tier beyond
     * the next.
     */
    private final Set<Integer> nextTierOnly;

    /** Precomputed from {@link #nextTierOnly}: which variables may make only such edges. */
    private final boolean[] causesOnlyNextTier;

    /** Display names, used only to make messages readable. May be null. */
    private final List<String> names;

    /** reaches[i][j] is true when there is a path i -> ... -> j through required edges. */
    private final boolean[][] reaches;

    private Knowledge(int variableCount, boolean[][] required, boolean[][] forbidden,
                      boolean[][] requiredAdjacency, boolean[][] initialGuess,
                      boolean[][] confounded, int[] tier, boolean prohibitWithinTier,
                      Set<Integer> nextTierOnly, List<String> names) {
        this.variableCount = variableCount;
        this.required = required;
        this.forbidden = forbidden;
        this.requiredAdjacency = requiredAdjacency;
        this.initialGuess = initialGuess;
        this.confounded = confounded;
        this.tier = tier;
        this.prohibitWithinTier = prohibitWithinTier;
        this.nextTierOnly = nextTierOnly;
        this.causesOnlyNextTier = causesOnlyNextTier(tier, nextTierOnly);
        this.names = names;
        // This is built from the required edges only. forbidden, guesses and adjacencies play no
        // part in it.
        this.reaches = requiredReach(required);
    }

    /** marks each variable that belongs to a tier which may make only next-tier edges */
    private static boolean[] causesOnlyNextTier(int[] tier, Set<Integer> nextTierOnly) {
        boolean[] out = new boolean[tier.length];
        for (int v = 0; v < tier.length; v++) {
            out[v] = tier[v] != NO_TIER && nextTierOnly.contains(tier[v]);
        }
        return out;
    }

    /**
     * Returns a copy of this knowledge with every edge that touches a variable
     * OUTSIDE {@code members} forbidden.
     *
     * <p>Pairs the caller has stated as required (either way), required-adjacent
     * or confounded are left alone and pass through as before.</p>
     */
    public Knowledge confinedTo(boolean[] members) {
        // members must have at least variableCount entries. Only forbidden gets a fresh copy. The
        // new instance shares every other matrix with this one, which is fine because neither
        // instance ever writes to them.
        boolean[][] confined = new boolean[variableCount][];
        for (int i = 0; i < variableCount; i++) {
            confined[i] = Arrays.copyOf(forbidden[i], variableCount);
            for (int j = 0; j < variableCount; j++) {
                // The stated test looks both ways round, so a pair stays open even if it was
                // recorded in only one direction.
                boolean stated = required[i][j] || required[j][i]
                        || requiredAdjacency[i][j] || requiredAdjacency[j][i]
                        || confounded[i][j] || confounded[j][i];
                // Diagonal cells are left as they were. Self-loops are refused by isAllowed
                // anyway.
                if (i != j && (!members[i] || !members[j]) && !stated) {
                    confined[i][j] = true;
                }
            }
        }
        return new Knowledge(variableCount, required, confined, requiredAdjacency,
                initialGuess, confounded, tier, prohibitWithinTier, nextTierOnly, names);
    }

    /** builds the reachability matrix over the required edges, one search per source */
    private static boolean[][] requiredReach(boolean[][] required) {
        int n = required.length;
        boolean[][] reach = new boolean[n][n];
        int[] stack = new int[n];
        // Each source gets its own depth-first search over the required edges. A node is marked in
        // reach[from] before it is pushed, so it is pushed at most once per source. That keeps the
        // stack within its n slots.
        for (int from = 0; from < n; from++) {
            int top = 0;
            stack[top++] = from;
            while (top > 0) {
                int at = stack[--top];
                for (int next = 0; next < n; next++) {
                    // The test is next != at, not next != from. So reach[from][from] can become
                    // true when the required edges lead back round to the source.
                    if (next != at && required[at][next] && !reach[from][next]) {
                        reach[from][next] = true;
                        stack[top++] = next;
                    }
                }
            }
        }
        return reach;
    }

    /**
     * The name to use for a variable in a message a person will read; the index
     * itself when no name is known.
     */
    public String nameOf(int variable) {
        return names != null && variable >= 0 && variable < names.size()
                ? names.get(variable) : String.valueOf(variable);
    }

    /** builds a knowledge that states nothing beyond the variable count */
    public static Knowledge none(int variableCount) {
        return new Builder(variableCount).build();
    }

    /** @return the number of variables this knowledge applies to */
    public int getVariableCount() {
        return variableCount;
    }

    /** @return true if the edge from -> to must be present */
    public boolean isRequired(int from, int to) {
        return from != to && required[from][to];
    }

    /** @return true if the edge from -> to may be present in a reported structure */
    public boolean isAllowed(int from, int to) {
        if (from == to) {
            return false;
        }
        if (forbidden[from][to]) {
            return false;
        }
        // A path through required edges from to back to from would close a cycle with this edge.
        // A directly required reverse edge to -> from counts as such a path.
        if (reaches[to][from]) {
            // a path already runs from to back to from; adding this edge would cycle
            return false;
        }
        return tierAllows(tier, prohibitWithinTier, causesOnlyNextTier, from, to);
    }

    /**
     * The tier test, on whatever tier structure is asked about. Where a variable
     * has no tier, anything is allowed.
     */
    private static boolean tierAllows(int[] tier, boolean prohibitWithinTier,
            boolean[] causesOnlyNextTier, int from, int to) {
        // An untiered endpoint skips every tier rule. That includes the within-tier ban and the
        // next-tier-only limit.
        if (tier[from] == NO_TIER || tier[to] == NO_TIER) {
            // a variable with no stated tier is placeable anywhere
            return true;
        }
        if (prohibitWithinTier && tier[from] == tier[to]) {
            return false;
        }
        // Say tier 1 is next-tier-only. Then 1 -> 2 passes this test, but 1 -> 3 fails it.
        if (causesOnlyNextTier[from] && tier[to] > tier[from] + 1) {
            // one tier up is allowed, anything further is not
            return false;
        }
        // Equal tiers pass here unless the within-tier ban above has already rejected them.
        return tier[from] <= tier[to];
    }

    /**
     * @return true if the edge from -> to is ruled out, either by an explicit
     * ban, by a tier conflict, or because a path back from {@code to} to
     * {@code from} would make a cycle. The inverse of {@link #isAllowed}.
     */
    public boolean isForbidden(int from, int to) {
        return !isAllowed(from, to);
    }

    /** @return the tier index of a variable, or {@link #NO_TIER} */
    public int getTier(int variable) {
        return tier[variable];
    }

    /** @return true if the variable has been assigned to a tier */
    public boolean isTiered(int variable) {
        return tier[variable] != NO_TIER;
    }

    /**
     * Reorders a node ordering so that variables are permuted among the positions
     * they already occupy, but never in a way that breaks the tier order. The
     * slots holding tiered variables are refilled in tier order while untiered
     * variables stay put.
     */
    public int[] orderByTier(int[] order) {
        // positions of the tiered variables, and the tiered variables themselves
        List<Integer> slots = new ArrayList<>();
        List<Integer> tiered = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (isTiered(order[i])) {
                slots.add(i);
                tiered.add(order[i]);
            }
        }
        // List.sort is stable, so variables in the same tier keep their relative order. For
        // example, take order [3,0,1] where 3 is in tier 2, 0 is untiered and 1 is in tier 0. The
        // slots are 0 and 2, and the result is [1,0,3].
        tiered.sort((x, y) -> Integer.compare(tier[x], tier[y]));

        // Working on a clone leaves the caller's array unchanged. Untiered positions are copied
        // across as they stand.
        int[] out = order.clone();
        for (int k = 0; k < slots.size(); k++) {
            out[slots.get(k)] = tiered.get(k);
        }
        return out;
    }

    /**
     * @return true if the ordering never places a later-tier variable before an
     * earlier-tier one. Untiered variables impose no constraint.
     */
    public boolean respectsTiers(int[] order) {
        // Starting at MIN_VALUE lets the first tiered variable pass whatever its tier is. Equal
        // tiers in a row are accepted.
        int highest = Integer.MIN_VALUE;
        for (int variable : order) {
            if (isTiered(variable)) {
                if (tier[variable] < highest) {
                    return false;
                }
                highest = tier[variable];
            }
        }
        return true;
    }

    /**
     * @return the required edges as [from, to] pairs
     */
    public List<int[]> getRequiredEdges() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < variableCount; i++) {
            for (int j = 0; j < variableCount; j++) {
                if (i != j && required[i][j]) {
                    out.add(new int[] {i, j});
                }
            }
        }
        return out;
    }

    /** @return true when an edge must join these two variables in some orientation */
    public boolean isRequiredAdjacency(int a, int b) {
        return a != b && requiredAdjacency[a][b];
    }

    /**
     * @return true when these two variables are declared to share a hidden
     * common cause
     */
    public boolean isConfounded(int a, int b) {
        // Only the upper bound is checked here. A negative index still reaches the array.
        return a != b && a < variableCount && b < variableCount && confounded[a][b];
    }

    /** @return the required adjacencies as [a, b] pairs, each pair listed once */
    public List<int[]> getRequiredAdjacencies() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < variableCount; i++) {
            for (int j = i + 1; j < variableCount; j++) {
                if (requiredAdjacency[i][j]) {
                    out.add(new int[] {i, j});
                }
            }
        }
        return out;
    }

    /** @return true when the pair is covered by a required edge either way or a required adjacency */
    public boolean isProtected(int from, int to) {
        return isRequired(from, to) || isRequired(to, from)
                || isRequiredAdjacency(from, to);
    }

    /** @return the per-variable tier assignment, index = variable, {@link #NO_TIER} = unset */
    public List<Integer> tiersView() {
        List<Integer> out = new ArrayList<>(tier.length);
        for (int t : tier) {
            out.add(t);
        }
        return Collections.unmodifiableList(out);
    }

    /** @return the tiers that may cause only the next tier */
    public Set<Integer> nextTierOnlyView() {
        return nextTierOnly;
    }

    /** @return true when no causal edge may join two variables in the same tier */
    public boolean isWithinTierProhibited() {
        return prohibitWithinTier;
    }

    /** @return true when a variable in this tier may reach only the next tier up */
    public boolean isNextTierOnly(int tierIndex) {
        return nextTierOnly.contains(tierIndex);
    }

    /** @return true if no tier, required, forbidden, required-adjacency or guess edge is stated */
    public boolean isEmpty() {
        // Confounded pairs, the within-tier ban and next-tier-only tiers are not checked here.
        // Knowledge that states only those still counts as empty.
        for (int i = 0; i < variableCount; i++) {
            if (tier[i] != NO_TIER) {
                return false;
            }
            for (int j = 0; j < variableCount; j++) {
                if (required[i][j] || forbidden[i][j]
                        || requiredAdjacency[i][j] || initialGuess[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the required edges into a graph.
     *
     * @param graph the graph to seed
     * @return the same graph, for convenience
     * @throws StructureLearningException if the required edges themselves contain
     * a cycle
     */
    public CausalGraph seed(CausalGraph graph) {
        // If a cycle turns up partway through, the exception leaves behind the edges already added
        // to the graph.
        for (int[] edge : getRequiredEdges()) {
            if (graph.wouldCreateCycle(edge[0], edge[1])) {
                throw new StructureLearningException(
                        "Required edges contain a cycle, at "
                                + graph.getName(edge[0]) + " -> " + graph.getName(edge[1]));
            }
            graph.addDirected(edge[0], edge[1]);
        }
        return graph;
    }

    /**
     * Installs knowledge that is stronger than constraint but weaker than fact:
     * required adjacencies, given an orientation that is acyclic and permitted,
     * and the initial guesses, which are taken where they are allowed and acyclic
     * and discarded where they are not.
     *
     * <p>Required edges are installed first, with {@link #seed(CausalGraph)}.</p>
     *
     * @return the same graph, for convenience
     * @throws StructureLearningException when a required adjacency has no
     * orientation that is both permitted and acyclic
     */
    public CausalGraph seedAll(CausalGraph graph) {
        // Required edges go in first, so the cycle checks for adjacencies and guesses see them.
        seed(graph);

        for (int[] pair : getRequiredAdjacencies()) {
            // A pair that is already joined, in either direction, needs no more work.
            if (graph.isAdjacent(pair[0], pair[1])) {
                continue;
            }
            // The lower-index orientation is tried first. The reverse is used only when the first
            // is not allowed or would close a cycle.
            if (isAllowed(pair[0], pair[1])
                    && !graph.wouldCreateCycle(pair[0], pair[1])) {
                graph.addDirected(pair[0], pair[1]);
            } else if (isAllowed(pair[1], pair[0])
                    && !graph.wouldCreateCycle(pair[1], pair[0])) {
                graph.addDirected(pair[1], pair[0]);
            } else {
                throw new StructureLearningException(
                        "An adjacency between " + nameOf(pair[0]) + " and " + nameOf(pair[1])
                                + " is required, but no orientation of it is both permitted"
                                + " by the other constraints and acyclic");
            }
        }

        // Guesses come last, after all constraints are in place. A guess that is rejected is
        // dropped without an error.
        for (int[] guess : getInitialGuesses()) {
            // The adjacency test also skips a guess whose reverse edge is already present.
            if (!graph.isAdjacent(guess[0], guess[1])
                    && isAllowed(guess[0], guess[1])
                    && !graph.wouldCreateCycle(guess[0], guess[1])) {
                graph.addDirected(guess[0], guess[1]);
            }
        }

        return graph;
    }

    /** @return the initial-guess edges as [from, to] pairs */
    public List<int[]> getInitialGuesses() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < variableCount; i++) {
            // Each pair comes out with the lower index first. seedAll relies on this because it
            // tries the listed orientation before the reverse one.
            for (int j = 0; j < variableCount; j++) {
                if (i != j && initialGuess[i][j]) {
                    out.add(new int[] {i, j});
                }
            }
        }
        return out;
    }

    /**
     * @return a builder sized for a given number of variables
     */
    public static Builder builder(int variableCount) {
        return new Builder(variableCount);
    }

    /**
     * Accumulates knowledge by index. Indices must be below the variable count;
     * resolving names to indices is the caller's responsibility.
     */
    public static class Builder {
        private final int variableCount;
        private final boolean[][] required;
        private final boolean[][] forbidden;
        private final boolean[][] requiredAdjacency;
        private final boolean[][] initialGuess;
        private final boolean[][] confounded;
        private final int[] tier;
        private boolean prohibitWithinTier = false;
        private final Set<Integer> nextTierOnly = new TreeSet<>();
        private List<String> names;
        private final Set<String> notes = new LinkedHashSet<>();

        Builder(int variableCount) {
            this.variableCount = variableCount;
            this.required = new boolean[variableCount][variableCount];
            this.forbidden = new boolean[variableCount][variableCount];
            this.requiredAdjacency = new boolean[variableCount][variableCount];
            this.initialGuess = new boolean[variableCount][variableCount];
            this.confounded = new boolean[variableCount][variableCount];
            this.tier = new int[variableCount];
            Arrays.fill(this.tier, NO_TIER);
        }

        /** attaches display names, used only in messages */
        public Builder names(List<String> names) {
            // The list is copied, so later changes to the caller's list do not affect this
            // builder.
            this.names = names == null ? null : new ArrayList<>(names);
            return this;
        }

        /**
         * Declares that two variables are confounded: that something unobserved is
         * a common cause of both, separate from any effect one may have on the
         * other.
         */
        public Builder confound(int a, int b) {
            check(a);
            check(b);
            if (a == b) {
                throw new StructureLearningException("A variable cannot be confounded with itself");
            }
            // Both cells are set so the relation is symmetric. Lookups then work in either order.
            confounded[a][b] = true;
            confounded[b][a] = true;
            return this;
        }

        /** requires the edge from -> to to be present in every reported structure */
        public Builder require(int from, int to) {
            check(from);
            check(to);
            if (from == to) {
                throw new StructureLearningException("Cannot require a self-loop");
            }
            required[from][to] = true;
            return this;
        }

        /** requires an edge to join a and b, in whichever orientation is permitted */
        public Builder requireAdjacency(int a, int b) {
            check(a);
            check(b);
            if (a == b) {
                throw new StructureLearningException("Cannot require a self-loop");
            }
            requiredAdjacency[a][b] = true;
            requiredAdjacency[b][a] = true;
            return this;
        }

        /** records the edge from -> to as a starting hypothesis rather than a fact */
        public Builder guess(int from, int to) {
            check(from);
            check(to);
            // A self-loop guess is ignored without an error, whereas require and requireAdjacency
            // throw for one.
            if (from != to) {
                initialGuess[from][to] = true;
            }
            return this;
        }

        /**
         * Prohibits any causal edge between two variables that share a tier.
         * @param prohibitWithinTier true to forbid within-tier edges
         */
        public Builder prohibitWithinTier(boolean prohibitWithinTier) {
            this.prohibitWithinTier = prohibitWithinTier;
            return this;
        }

        /**
         * Says whether this tier may make only next-tier edges. Off by default.
         */
        public Builder nextTierOnly(int tierIndex, boolean nextTierOnly) {
            // The tier does not need to have any variable in it yet. No upper bound is checked.
            if (tierIndex < 0) {
                throw new StructureLearningException("Tier index must not be negative");
            }
            if (nextTierOnly) {
                this.nextTierOnly.add(tierIndex);
            } else {
                this.nextTierOnly.remove(tierIndex);
            }
            return this;
        }

        /** forbids the edge from -> to from appearing in any reported structure */
        public Builder forbid(int from, int to) {
            check(from);
            check(to);
            // Returning early keeps the diagonal false, so isEmpty and toString do not count
            // self-loops.
            if (from == to) {
                // a self-loop is already forbidden by definition; record nothing
                return this;
            }
            forbidden[from][to] = true;
            return this;
        }

        /** forbids an edge between a and b in either direction */
        public Builder forbidBoth(int a, int b) {
            return forbid(a, b).forbid(b, a);
        }

        /**
         * Assigns a variable to a tier. Causal edges may only flow towards an
         * equal or higher tier.
         *
         * @param variable the variable index
         * @param tierIndex the tier index, zero being the earliest
         */
        public Builder tier(int variable, int tierIndex) {
            check(variable);
            if (tierIndex < 0) {
                throw new StructureLearningException("Tier index must not be negative");
            }
            this.tier[variable] = tierIndex;
            return this;
        }

        private void check(int variable) {
            if (variable < 0 || variable >= variableCount) {
                throw new StructureLearningException(
                        "Variable index " + variable + " out of range for " + variableCount
                                + " variables");
            }
        }

        /**
         * Builds an immutable knowledge object.
         *
         * @throws StructureLearningException if the statements contradict one another
         */
        public Knowledge build() {
            // Reachability and the next-tier flags are computed from the builder's current state.
            // This lets build check them before anything is copied.
            boolean[][] reach = requiredReach(required);
            boolean[] onlyNext = causesOnlyNextTier(tier, nextTierOnly);

            // Every ordered pair is visited, so a symmetric problem is reported once from each
            // side, with the names in opposite order. The notes set keeps messages in the order
            // found and collapses identical text.
            for (int i = 0; i < variableCount; i++) {
                for (int j = 0; j < variableCount; j++) {
                    if (i == j) {
                        continue;
                    }
                    // a confounded pair may be neither required to cause one another
                    // nor forbidden from being adjacent
                    if (confounded[i][j] && (required[i][j] || required[j][i])) {
                        notes.add(name(i) + " and " + name(j)
                                + " are declared confounded and also required to cause one another");
                    }
                    // The pair is only a contradiction when both directions are forbidden. With
                    // one direction left open, the adjacency is still possible.
                    if (confounded[i][j] && forbidden[i][j] && forbidden[j][i]) {
                        notes.add(name(i) + " and " + name(j)
                                + " are declared confounded and also forbidden from being adjacent");
                    }
                    if (requiredAdjacency[i][j]
                            && forbidden[i][j] && forbidden[j][i]) {
                        notes.add(name(i) + " and " + name(j)
                                + " are required to be adjacent and forbidden from being adjacent");
                    }
                    // a required adjacency the tier rules cannot orient either way
                    // is a contradiction
                    if (requiredAdjacency[i][j]
                            && !tierAllows(tier, prohibitWithinTier, onlyNext, i, j)
                            && !tierAllows(tier, prohibitWithinTier, onlyNext, j, i)) {
                        // Equal tiers can only fail both directions through the within-tier ban.
                        // Otherwise the pair must be in different tiers and blocked by
                        // next-tier-only, in one direction by that limit and in the other by the
                        // tier order.
                        if (tier[i] == tier[j]) {
                            notes.add(name(i) + " and " + name(j)
                                    + " are required to be adjacent but share tier " + tier[i]
                                    + ", within which edges are prohibited");
                        } else {
                            // different tiers: the earlier one is limited to the next tier
                            int lower = tier[i] < tier[j] ? i : j;
                            int higher = lower == i ? j : i;
                            notes.add(name(lower) + " and " + name(higher)
                                    + " are required to be adjacent but are in tiers "
                                    + tier[lower] + " and " + tier[higher]
                                    + ", and tier " + tier[lower]
                                    + " may cause only the next tier");
                        }
                    }
                    // Everything below applies only to required edges.
                    if (!required[i][j]) {
                        continue;
                    }
                    if (forbidden[i][j]) {
                        notes.add("edge " + name(i) + " -> " + name(j)
                                + " is both required and forbidden");
                    }
                    // An untiered endpoint is placeable anywhere, so none of the tier
                    // contradictions can apply to it.
                    boolean bothTiered = tier[i] != NO_TIER && tier[j] != NO_TIER;
                    // a required edge must not run against an explicit tier order;
                    // both variables must be tiered before the check means anything
                    if (bothTiered && tier[i] > tier[j]) {
                        notes.add("edge " + name(i) + " -> " + name(j)
                                + " is required but crosses tiers "
                                + tier[i] + " -> " + tier[j]
                                + ", which the tier order forbids");
                    }
                    // likewise an edge within a tier when within-tier edges are prohibited
                    if (bothTiered && prohibitWithinTier && tier[i] == tier[j]) {
                        notes.add("edge " + name(i) + " -> " + name(j)
                                + " is required but both variables are in tier " + tier[i]
                                + ", within which edges are prohibited");
                    }
                    // and not past a tier declared to cause only the next
                    if (bothTiered && onlyNext[i] && tier[j] > tier[i] + 1) {
                        notes.add("edge " + name(i) + " -> " + name(j)
                                + " is required but skips from tier " + tier[i]
                                + " to tier " + tier[j]
                                + ", and tier " + tier[i]
                                + " may cause only the next tier");
                    }
                    // required edges must not contain a cycle, neither directly reversed
                    // nor by a longer path around it
                    if (required[j][i]) {
                        notes.add("edges " + name(i) + " -> " + name(j) + " and "
                                + name(j) + " -> " + name(i) + " are both required,"
                                + " which is a two-node cycle");
                    } else if (reach != null && reach[j][i]) {
                        notes.add("edge " + name(i) + " -> " + name(j)
                                + " is required, and so is a path back from "
                                + name(j) + " to " + name(i) + ", which is a cycle");
                    }
                }
            }

            // All contradictions are collected before anything is thrown, so a single message
            // lists every one of them.
            if (!notes.isEmpty()) {
                throw new StructureLearningException(
                        "Contradictory knowledge: " + String.join("; ", notes));
            }

            // Every array and collection is copied, so later calls on the builder cannot change
            // the built instance.
            return new Knowledge(variableCount, copy(required), copy(forbidden),
                    copy(requiredAdjacency), copy(initialGuess), copy(confounded),
                    Arrays.copyOf(tier, tier.length), prohibitWithinTier,
                    Collections.unmodifiableSet(new TreeSet<>(nextTierOnly)),
                    names == null ? null : Collections.unmodifiableList(new ArrayList<>(names)));
        }

        /**
         * Unlike nameOf, this checks only the upper bound. Callers here pass indices in
         * 0..variableCount-1.
         */
        private String name(int variable) {
            return names != null && variable < names.size()
                    ? names.get(variable) : String.valueOf(variable);
        }

        private static boolean[][] copy(boolean[][] source) {
            boolean[][] out = new boolean[source.length][];
            for (int i = 0; i < source.length; i++) {
                out[i] = Arrays.copyOf(source[i], source[i].length);
            }
            return out;
        }
    }

    @Override
    public String toString() {
        int requiredCount = getRequiredEdges().size();
        int forbiddenCount = 0;
        // Diagonal cells are skipped, to match getRequiredEdges and the other counts.
        for (int i = 0; i < variableCount; i++) {
            for (int j = 0; j < variableCount; j++) {
                if (i != j && forbidden[i][j]) {
                    forbiddenCount++;
                }
            }
        }
        // A LinkedHashSet counts each distinct tier index once. Tiers with no variables do not
        // appear.
        Set<Integer> tiers = new LinkedHashSet<>();
        for (int t : tier) {
            if (t != NO_TIER) {
                tiers.add(t);
            }
        }
        return "Knowledge(" + requiredCount + " required, " + getRequiredAdjacencies().size()
                + " required adjacencies, " + forbiddenCount + " forbidden, "
                + getInitialGuesses().size() + " guesses, "
                + (tiers.isEmpty() ? "no tiers" : tiers.size() + " tier(s)")
                + (prohibitWithinTier ? ", no edges within a tier" : "")
                + (nextTierOnly.isEmpty() ? "" : ", tier(s) " + nextTierOnly + " cause only the next")
                + ")";
    }
}
