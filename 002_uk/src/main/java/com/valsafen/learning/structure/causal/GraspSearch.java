package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Greedy search in the space of variable orderings using tuck moves.
 *
 * <p>An ordering of the variables determines a DAG: each variable's parents
 * are chosen among its predecessors in the ordering (see
 * {@link PermutationProjection}). Searching over orderings therefore searches
 * over DAGs.
 *
 * <p>Each move tucks a child in front of one of its parents, carrying along
 * the child's ancestors that lie between them. The climb at a tier accepts
 * the first move that improves the ordering's score, and may walk up to
 * {@code depth} successive equal-scored orderings to find one. The
 * {@code tier} controls which edges may be tucked: 0 covered edges only,
 * 1 also singular edges, 2 any edge. Tiers are climbed in ascending order up
 * to the configured one, each to a fixpoint.
 *
 * <p>Optional restarts climb from seeded shuffles and keep the best-scoring
 * ordering. The result respects the given knowledge and can be trimmed to a
 * clique-cost budget.
 */
public class GraspSearch {
	public static final int DEFAULT_TIER = 2;
	public static final int DEFAULT_DEPTH = 3;

	private final Score score;
	private final Knowledge knowledge;
	private final int variableCount;

	private int tier = DEFAULT_TIER;
	private int depth = DEFAULT_DEPTH;
	private int maxInDegree = Integer.MAX_VALUE;
	private CliqueCostGuard cliqueCostGuard;
	private boolean useGrowShrinkTrees = true;
	private int restarts = 1;
	private long seed = 0L;

	/**
	 * @param score the scoring function
	 */
	public GraspSearch(Score score) {
		this(score, Knowledge.none(score.getVariableCount()));
	}

	/**
	 * @param score the scoring function
	 * @param knowledge the structural constraints
	 */
	public GraspSearch(Score score, Knowledge knowledge) {
		this.score = score;
		this.knowledge = knowledge;
		this.variableCount = score.getVariableCount();
	}

	/**
	 * @param tier which edges may be tucked: 0 covered edges only, 1 also
	 * singular edges, 2 (default) all edges
	 * @return this search, for chaining
	 */
	public GraspSearch withTier(int tier) {
		if (tier < 0 || tier > 2) {
			throw new IllegalArgumentException("Tier must be 0, 1 or 2, got " + tier);
		}
		this.tier = tier;
		return this;
	}

	/**
	 * @param depth the tolerated number of consecutive moves that do not
	 * change the score
	 * @return this search, for chaining
	 */
	public GraspSearch withDepth(int depth) {
		if (depth < 0) {
			throw new IllegalArgumentException("Depth must not be negative, got " + depth);
		}
		this.depth = depth;
		return this;
	}

	/**
	 * @param maxInDegree the bound on parents per variable used when choosing
	 * parent sets; values below 1 mean unbounded
	 * @return this search, for chaining
	 */
	public GraspSearch withMaxInDegree(int maxInDegree) {
		this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
		return this;
	}

	/**
	 * Trims the learned graph to the guard's budget when it exceeds it.
	 *
	 * @param cliqueCostGuard the guard to apply, or null to not apply one
	 * @return this search, for chaining
	 */
	public GraspSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
		this.cliqueCostGuard = cliqueCostGuard;
		return this;
	}

	/**
	 * Runs the climb from several starting orderings and keeps the best
	 * result.
	 *
	 * <p>Restart 0 always climbs the tier-then-constraint ordering; further
	 * restarts climb seeded shuffles grouped by tier. Cost is linear in the
	 * number.
	 *
	 * @param restarts the number of climbs (minimum 1)
	 * @return this search, for chaining
	 */
	public GraspSearch withRestarts(int restarts) {
		this.restarts = Math.max(1, restarts);
		return this;
	}

	/**
	 * Seeds the shuffled orderings {@link #withRestarts(int)} climbs, making
	 * the multi-restart run reproducible. Has no effect for a single run.
	 *
	 * @param seed the base seed
	 * @return this search, for chaining
	 */
	public GraspSearch withSeed(long seed) {
		this.seed = seed;
		return this;
	}

	/**
	 * Selects how each parent set is chosen during the climb: grow-shrink
	 * tree walks (the default) or the direct pass.
	 *
	 * @param use true for grow-shrink trees, false for a fresh direct pass
	 * @return this search, for chaining
	 */
	public GraspSearch withGrowShrinkTrees(boolean use) {
		useGrowShrinkTrees = use;
		return this;
	}

	/**
	 * Runs the search.
	 *
	 * <p>Each restart climbs its ordering to a fixpoint at tier 0, then at
	 * each higher tier up to the configured one. The best-scoring ordering
	 * wins.
	 *
	 * @return the learned DAG, or its CPDAG under a score-equivalent score
	 */
	public CausalGraph search() {
		// One projection is shared by all restarts, so whatever it keeps between calls carries
		// over from one climb to the next.
		PermutationProjection projection = new PermutationProjection(score, knowledge, maxInDegree, useGrowShrinkTrees);

		int[] best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		// A single generator is created before the loop, so restart r's shuffle depends on every
		// earlier draw; a given seed and restart count always yield the same sequence of start
		// orderings.
		java.util.Random random = new java.util.Random(seed);
		for (int r = 0; r < restarts; r++) {
			int[] order = r == 0 ? initialOrder() : shuffledOrder(random);
			// Lower tiers allow fewer tucks and are cheaper, so each tier starts from the fixpoint
			// of the one below it rather than from the raw start.
			for (int level = 0; level <= tier; level++) {
				order = climb(projection, order, level);
			}
			double orderScore = projection.scoreOrder(order);
			// The comparison is strict, so on equal scores the earliest restart is kept, which is
			// restart 0's deterministic start.
			if (orderScore > bestScore) {
				best = order;
				bestScore = orderScore;
			}
		}
		int[] ordering = best;

		CausalGraph dag = projection.toDag(ordering);
		// Required adjacencies are added after the DAG is built from the winning ordering and
		// before the CPDAG is formed, so they take part in that conversion.
		KnowledgeFinalisation.addRequiredAdjacencies(dag, knowledge, ordering);
		CausalGraph result = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(dag) : dag;
		KnowledgeFinalisation.applyKnowledgeOrientations(result, knowledge);
		// Trimming runs last, after the knowledge orientations, so the budget is checked against
		// the final graph.
		if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled() && !cliqueCostGuard.isWithinBudget(result)) {
			BudgetTrimmer.trim(result, cliqueCostGuard, knowledge, BudgetTrimmer.byScoreLoss(score, result));
		}
		return result;
	}

	/**
	 * Climbs to a full fixpoint at the given tier.
	 *
	 * @param projection the candidate source
	 * @param startOrder the ordering to climb from
	 * @param tier the tuck tier to climb at (0, 1, or 2)
	 * @return a fixpoint ordering at that tier
	 */
	private int[] climb(PermutationProjection projection, int[] startOrder, int tier) {
		int[] order = startOrder;
		double baseScore = projection.scoreOrder(order);
		while (true) {
			// The visited set is fresh for each improvement step, so an ordering seen in an
			// earlier step may be walked again from the new base.
			Set<String> visited = new HashSet<>();
			visited.add(java.util.Arrays.toString(order));
			int[] improved = explore(projection, order, baseScore, 0, tier, visited);
			if (improved == null) {
				return order;
			}
			order = improved;
			// The score is recomputed from the accepted ordering rather than taken from explore,
			// because explore may have returned an ordering several sideways steps below the first
			// one.
			baseScore = projection.scoreOrder(order);
		}
	}

	/**
	 * Depth-limited exploration around an ordering: tries each tuck-able edge
	 * in turn and returns the first ordering whose score improves, following
	 * equal-scored orderings up to the configured depth.
	 *
	 * @param projection the candidate source
	 * @param order the ordering to explore around
	 * @param baseScore the score of that ordering
	 * @param currentDepth the current side-ways depth
	 * @param tier the tuck tier in force
	 * @param visited orderings already seen in this walk
	 * @return an improving ordering, or null when nothing within the depth
	 *     improves
	 */
	private int[] explore(PermutationProjection projection, int[] order, double baseScore,
			int currentDepth, int tier, Set<String> visited) {
		int[][] parents = projection.parentsUnder(order);
		for (int[] edge : tuckableEdges(order, parents, tier)) {
			int[] neighbour = tuck(order, edge[0], edge[1], parents);
			if (neighbour == null || !respectsKnowledge(neighbour)) {
				continue;
			}
			if (!visited.add(java.util.Arrays.toString(neighbour))) {
				continue;
			}
			double neighbourScore = projection.scoreOrder(neighbour);
			// The 1e-9 tolerance keeps floating-point noise from counting as an improvement;
			// without it, two orderings with the same true score could swap back and forth
			// indefinitely.
			if (neighbourScore > baseScore + 1e-9) {
				return neighbour;
			}
			// Only neighbours that tie within the tolerance are followed, and at most depth levels
			// deep; a neighbour that scores worse is never walked. A depth of 0 turns off sideways
			// moves.
			if (currentDepth < depth && Math.abs(neighbourScore - baseScore) <= 1e-9) {
				int[] deeper = explore(projection, neighbour, neighbourScore, currentDepth + 1, tier, visited);
				if (deeper != null) {
					return deeper;
				}
			}
		}
		return null;
	}

	/**
	 * The edges eligible for a tuck at the given tier: an edge x to y is
	 * tuck-able at tier 0 when it is covered (y's parents besides x are
	 * exactly x's parents), at tier 1 when it is singular (no other directed
	 * path from x to y), and at tier 2 always.
	 *
	 * @param order the current ordering
	 * @param parents per variable, the parents under that ordering
	 * @param tier the tuck tier in force
	 * @return the list of {parent, child} index pairs
	 */
	private List<int[]> tuckableEdges(int[] order, int[][] parents, int tier) {
		List<int[]> edges = new ArrayList<>();
		for (int y = 0; y < variableCount; y++) {
			// A null entry stands for a variable with no parents, so it contributes no edges.
			if (parents[y] == null) {
				continue;
			}
			for (int x : parents[y]) {
				// Each variable matches exactly one of the three branches, so no edge is added
				// twice for one tier.
				if (tier >= 2) {
					edges.add(new int[]{x, y});
				} else if (tier == 1 && isSingular(x, y, parents)) {
					edges.add(new int[]{x, y});
				} else if (tier == 0 && isCovered(x, y, parents)) {
					edges.add(new int[]{x, y});
				}
			}
		}
		return edges;
	}

	/**
	 * True when the edge x to y is covered, that is the parents of y besides
	 * x are exactly the parents of x.
	 */
	private boolean isCovered(int x, int y, int[][] parents) {
		java.util.Set<Integer> yOthers = new java.util.HashSet<>();
		for (int p : parents[y]) {
			if (p != x) {
				yOthers.add(p);
			}
		}
		java.util.Set<Integer> xSet = new java.util.HashSet<>();
		if (parents[x] != null) {
			for (int p : parents[x]) {
				xSet.add(p);
			}
		}
		// If x has no parents, the edge is covered only when y has no parent other than x.
		return yOthers.equals(xSet);
	}

	/**
	 * True when the edge is a singular connection - no directed path from x
	 * to y besides this edge.
	 */
	private boolean isSingular(int x, int y, int[][] parents) {
		boolean[] seen = new boolean[variableCount];
		List<Integer> stack = new ArrayList<>();
		// The search starts from y's other parents and walks back through their ancestors. If x is
		// reached this way there is a second directed path from x to y.
		for (int p : parents[y]) {
			if (p == x) {
				continue;
			}
			stack.add(p);
			seen[p] = true;
		}
		for (int i = 0; i < stack.size(); i++) {
			int p = stack.get(i);
			// Ancestors of y are collected with a breadth-first list that marks each node as seen,
			// so each one is visited once even when several paths lead to it.
			if (p == x) {
				return false;
			}
			if (parents[p] != null) {
				for (int q : parents[p]) {
					if (!seen[q]) {
						seen[q] = true;
						stack.add(q);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Applies the tuck move: y moves to just before x, preceded by those
	 * variables between them that are ancestors of y; the non-ancestors
	 * between them follow x.
	 *
	 * @param order the ordering before the tuck
	 * @param x the parent, earlier in the ordering
	 * @param y the child tucked in front of {@code x}
	 * @param parents per variable, the parents under the current ordering
	 * @return the tucked ordering, or null when x does not precede y
	 */
	private int[] tuck(int[] order, int x, int y, int[][] parents) {
		int ix = indexOf(order, x);
		int iy = indexOf(order, y);
		// An edge whose parent comes after its child in the ordering cannot be tucked; a null
		// return makes explore skip it.
		if (ix < 0 || iy < 0 || ix >= iy) {
			return null;
		}
		boolean[] ancestors = ancestorsOf(y, parents);

		List<Integer> tucked = new ArrayList<>(order.length);
		for (int i = 0; i < ix; i++) {
			tucked.add(order[i]);
		}
		// Ancestors of y that lie between x and y are moved in front of y, which keeps them before
		// y in the new ordering. Example: order [x,a,b,y] with a an ancestor of y gives [a,y,x,b].
		for (int i = ix + 1; i < iy; i++) {
			if (ancestors[order[i]]) {
				tucked.add(order[i]);
			}
		}
		tucked.add(y);
		tucked.add(x);
		for (int i = ix + 1; i < iy; i++) {
			if (!ancestors[order[i]]) {
				tucked.add(order[i]);
			}
		}
		for (int i = iy + 1; i < order.length; i++) {
			tucked.add(order[i]);
		}

		int[] result = new int[tucked.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = tucked.get(i);
		}
		return result;
	}

	/**
	 * The ancestors of a variable under the current parent sets (the variable
	 * excluded).
	 */
	private boolean[] ancestorsOf(int variable, int[][] parents) {
		boolean[] ancestors = new boolean[variableCount];
		List<Integer> stack = new ArrayList<>();
		stack.add(variable);
		for (int i = 0; i < stack.size(); i++) {
			int v = stack.get(i);
			// A variable without parents in this ordering ends the walk along this branch.
			if (parents[v] == null) {
				continue;
			}
			for (int p : parents[v]) {
				if (!ancestors[p]) {
					ancestors[p] = true;
					stack.add(p);
				}
			}
		}
		return ancestors;
	}

	/**
	 * A seeded shuffle of all variables, then grouped by tier.
	 */
	private int[] shuffledOrder(java.util.Random random) {
		Integer[] o = new Integer[variableCount];
		for (int i = 0; i < variableCount; i++) {
			o[i] = i;
		}
		// This is a Fisher-Yates shuffle. The index j is drawn from 0 to i inclusive, so every
		// permutation is equally likely.
		for (int i = variableCount - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			Integer swap = o[i];
			o[i] = o[j];
			o[j] = swap;
		}
		int[] ordering = new int[variableCount];
		for (int i = 0; i < variableCount; i++) {
			ordering[i] = o[i];
		}
		// The shuffled ordering is grouped by tier afterwards and required edges are put
		// ascending, so that the knowledge still holds; shuffling only changes the order within
		// each tier.
		return requiredEdgesAscending(knowledge.orderByTier(ordering));
	}

	/**
	 * The given ordering with each variable's required predecessors moved
	 * just before it when they would otherwise come later; otherwise stable.
	 */
	private int[] requiredEdgesAscending(int[] ordering) {
		boolean[] seen = new boolean[variableCount];
		List<Integer> out = new ArrayList<>(ordering.length);
		for (int v : ordering) {
			placeAfterRequired(v, seen, out);
		}
		int[] result = new int[out.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = out.get(i);
		}
		return result;
	}

	/**
	 * Appends the variable after its not yet placed required predecessors.
	 */
	private void placeAfterRequired(int v, boolean[] seen, List<Integer> out) {
		if (seen[v]) {
			return;
		}
		seen[v] = true;
		for (int u = 0; u < variableCount; u++) {
			if (u != v && knowledge.isRequired(u, v)) {
				placeAfterRequired(u, seen, out);
			}
		}
		out.add(v);
	}

	/**
	 * A starting ordering respecting tier levels and required edges.
	 *
	 * <p>When some variables are tiered and some not, the natural ordering
	 * grouped by tier is used if it respects the knowledge.
	 *
	 * <p>Otherwise the variables are sorted by tier, then by required edges,
	 * then by index.
	 */
	private int[] initialOrder() {
		boolean anyTiered = false;
		boolean anyUntiered = false;
		for (int v = 0; v < variableCount; v++) {
			anyTiered |= knowledge.isTiered(v);
			anyUntiered |= !knowledge.isTiered(v);
		}
		// The natural index order is used only when it respects both the tiers and the required
		// edges; otherwise the sort below is used.
		if (anyTiered && anyUntiered) {
			int[] full = new int[variableCount];
			for (int v = 0; v < variableCount; v++) {
				full[v] = v;
			}
			full = knowledge.orderByTier(full);
			if (respectsKnowledge(full)) {
				return full;
			}
		}
		Integer[] o = new Integer[variableCount];
		for (int i = 0; i < variableCount; i++) {
			o[i] = i;
		}
		java.util.Arrays.sort(o, (a, b) -> {
			int byTier = Integer.compare(knowledge.getTier(a), knowledge.getTier(b));
			if (byTier != 0) {
				return byTier;
			}
			// Required edges are put ascending after the sort, since a pairwise rule here would
			// not be transitive across chains.
			return Integer.compare(a, b);
		});
		int[] initial = new int[variableCount];
		for (int i = 0; i < variableCount; i++) {
			initial[i] = o[i];
		}
		return requiredEdgesAscending(initial);
	}

	/**
	 * True when the ordering puts low tiers before high ones and every
	 * required a-priori edge ascending.
	 */
	private boolean respectsKnowledge(int[] order) {
		int[] position = new int[variableCount];
		for (int i = 0; i < order.length; i++) {
			position[order[i]] = i;
		}
		for (int x = 0; x < variableCount; x++) {
			for (int y = 0; y < variableCount; y++) {
				if (x == y) {
					continue;
				}
				// Variables without a tier place no tier constraint on anything, and an untiered
				// variable may sit anywhere.
				if (knowledge.isTiered(x) && knowledge.isTiered(y)
						&& knowledge.getTier(x) < knowledge.getTier(y) && position[x] > position[y]) {
					return false;
				}
				if (knowledge.isRequired(x, y) && position[x] > position[y]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The position of a variable in an ordering, or -1 when absent.
	 */
	private static int indexOf(int[] order, int value) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
