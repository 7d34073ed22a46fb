package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saiyan-H: greedy score-based search over DAGs under background knowledge.
 *
 * <p>Knowledge is applied as a constraint that <em>prunes candidates</em>: a forbidden
 * <em>adjacency</em> is never proposed, in either direction. Required edges are seeded before the
 * search begins.
 *
 * <p>The search itself adds, removes and reverses single edges. A spanning forest of mutual
 * information is seeded so the result is connected, and the candidate pool is restricted by the
 * <em>association fraction</em>: a pair is only considered when its mutual information is at least
 * that fraction of the smaller of its two endpoints' strongest associations.
 */
public class SaiyanHSearch {
	
	private final DiscreteDataset data;
	private final Score score;
	private final Knowledge knowledge;
	private final int variableCount;
	
	private double associationFraction = DEFAULT_ASSOCIATION_FRACTION;
	private int maxInDegree = Integer.MAX_VALUE;
	private int maxIterations = 2000;
	private CliqueCostGuard cliqueCostGuard = null;

	/**
	 * Seed a maximum-spanning forest of mutual information before searching.
	 */
	private boolean seedSpanningForest = true;

	/**
	 * After seeding, run a refinement pass that may disconnect the graph, before connecting it.
	 */
	private boolean freeRemovalPass = true;

	/**
	 * The default association fraction.
	 */
	public static final double DEFAULT_ASSOCIATION_FRACTION = 0.0;
	
	private static final int ADD = 0;
	private static final int REMOVE = 1;
	private static final int REVERSE = 2;
	
	public SaiyanHSearch(DiscreteDataset data, Score score, Knowledge knowledge) {
		this.data = data;
		this.score = score;
		this.knowledge = knowledge;
		this.variableCount = data.getVariableCount();
	}

	// ***************
	// * Parameters
	// ***************
	
	public SaiyanHSearch withAssociationFraction(double associationFraction) {
		this.associationFraction = associationFraction;
		return this;
	}
	
	public SaiyanHSearch withMaxInDegree(int maxInDegree) {
		this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
		return this;
	}

	/** Package-visible: seed a mutual-information spanning forest before the search. */
	SaiyanHSearch withSeedSpanningForest(boolean seed) {
		this.seedSpanningForest = seed;
		return this;
	}

	/** Package-visible: after seeding, refine without preserving connectedness before connecting. */
	SaiyanHSearch withFreeRemovalPass(boolean runPass) {
		this.freeRemovalPass = runPass;
		return this;
	}

	/**
	 * Refuse any addition or reversal whose resulting graph the guard does not accept as within
	 * budget. Pass {@code null} (the default) to disable.
	 */
	public SaiyanHSearch withCliqueCostGuard(CliqueCostGuard guard) {
		this.cliqueCostGuard = guard;
		return this;
	}

	public SaiyanHSearch withMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
		return this;
	}
	
	// ***************
	// * Search
	// ***************

	public CausalGraph search() {
		double[][] mi = pairwiseMutualInformation();
		boolean[][] candidate = candidateAdjacencies(mi);

		CausalGraph dag = new CausalGraph(data.getVariableNames());
		knowledge.seedAll(dag);

		if (seedSpanningForest) {
			seedSpanningForest(dag, mi, candidate);
			if (freeRemovalPass) {
				orientAndRefine(dag, candidate, false);
			}
			connect(dag, mi);
			orientAndRefine(dag, candidate, true);
		} else {
			orientAndRefine(dag, candidate, false);
			if (!isConnected(dag)) {
				connect(dag, mi);
				orientAndRefine(dag, candidate, true);
			}
		}
		return dag;
	}
	
	/**
	 * Pairwise mutual information, in nats.
	 */
	double[][] pairwiseMutualInformation() {
		double[][] mi = new double[variableCount][variableCount];
		double rows = data.getRowCount();
		
		for (int x = 0; x < variableCount; x++) {
			for (int y = x + 1; y < variableCount; y++) {
				// countJoint is indexed joint[state of x][state of y], so row totals are the
				// marginal counts of x and column totals those of y.
				int[][] joint = data.countJoint(y, new int[]{x});
				int nx = data.getStateCount(x);
				int ny = data.getStateCount(y);
				double[] rowTotal = new double[nx];
				double[] colTotal = new double[ny];
				for (int i = 0; i < nx; i++) {
					for (int j = 0; j < ny; j++) {
						rowTotal[i] += joint[i][j];
						colTotal[j] += joint[i][j];
					}
				}
				double value = 0.0;
				for (int i = 0; i < nx; i++) {
					for (int j = 0; j < ny; j++) {
						// Empty cells are skipped because their term is zero in the limit; taking
						// the log of zero would give NaN.
						if (joint[i][j] > 0) {
							// Each term is p(x,y) ln(p(x,y) / (p(x) p(y))) written with raw
							// counts, e.g. 30 of 100 rows with marginals 50 and 40 gives 0.3
							// ln(30·100/2000) = 0.3 ln 1.5.
							value += joint[i][j] / rows
									* Math.log(joint[i][j] * rows / (rowTotal[i] * colTotal[j]));
						}
					}
				}
				mi[x][y] = value;
				mi[y][x] = value;
			}
		}
		return mi;
	}
	
	/**
	 * A pair is a candidate when the knowledge allows it in at least one direction, its mutual
	 * information is positive, and it is at least the association fraction of the smaller of the two
	 * endpoints' strongest associations. Required edges and adjacencies are always candidates.
	 */
	private boolean[][] candidateAdjacencies(double[][] mi) {
		// the strongest edge incident to each variable
		double[] strongest = new double[variableCount];
		for (int x = 0; x < variableCount; x++) {
			for (int y = 0; y < variableCount; y++) {
				// Strongest values start at zero, so a variable with no positive association keeps
				// a strongest value of zero.
				if (x != y) strongest[x] = Math.max(strongest[x], mi[x][y]);
			}
		}

		boolean[][] allow = new boolean[variableCount][variableCount];
		for (int x = 0; x < variableCount; x++) {
			for (int y = x + 1; y < variableCount; y++) {
				boolean inKnowledge = knowledge.isAllowed(x, y) || knowledge.isAllowed(y, x);
				// With fraction 0.5, and strongest values 0.4 and 0.2 at the endpoints, the
				// threshold is 0.1. The default fraction 0 leaves only the positive-MI and
				// knowledge tests.
				double threshold = associationFraction * Math.min(strongest[x], strongest[y]);
				boolean strong = mi[x][y] >= threshold && mi[x][y] > 0;
				allow[x][y] = allow[y][x] = inKnowledge && strong;
			}
		}
		// Required edges and adjacencies are added after the MI filter, so knowledge overrides a
		// weak or zero association.
		for (int[] edge : knowledge.getRequiredEdges()) {
			allow[edge[0]][edge[1]] = allow[edge[1]][edge[0]] = true;
		}
		for (int[] adjacency : knowledge.getRequiredAdjacencies()) {
			allow[adjacency[0]][adjacency[1]] = allow[adjacency[1]][adjacency[0]] = true;
		}
		return allow;
	}

	/**
	 * Seed a spanning forest over the candidate pairs, taking the strongest mutual-information pairs
	 * first and orienting each by whichever direction the knowledge permits.
	 */
	private void seedSpanningForest(CausalGraph dag, double[][] mi, boolean[][] candidate) {
		int[] component = new int[variableCount];
		for (int i = 0; i < variableCount; i++) component[i] = i;
		// Edges seeded from knowledge are merged first, so the forest never adds a pair those
		// edges already join.
		for (int[] edge : dag.edgeList()) {
			union(component, edge[0], edge[1]);
		}

		List<int[]> edges = new ArrayList<>();
		for (int x = 0; x < variableCount; x++) {
			for (int y = x + 1; y < variableCount; y++) {
				if (candidate[x][y]) edges.add(new int[]{x, y});
			}
		}
		// Sorting by descending MI makes this Kruskal's maximum-spanning forest. Ties keep the
		// row-major pair order because List.sort is stable.
		edges.sort(Comparator.comparingDouble(e -> -mi[e[0]][e[1]]));
		for (int[] edge : edges) {
			if (find(component, edge[0]) != find(component, edge[1])) {
				// addOriented may add nothing when every orientation is forbidden or cyclic. The
				// union still runs, so the pair is treated as joined anyway.
				addOriented(dag, edge[0], edge[1]);
				union(component, edge[0], edge[1]);
			}
		}
	}

	/**
	 * Join the remaining components of the structure with the strongest edges the knowledge still
	 * permits in either direction. Does nothing when the structure is already connected.
	 *
	 * @throws StructureLearningException if knowledge forbids every remaining edge between the
	 *         disconnected parts
	 */
	private void connect(CausalGraph dag, double[][] mi) {
		int[] component = new int[variableCount];
		for (int i = 0; i < variableCount; i++) component[i] = i;
		for (int[] edge : dag.edgeList()) union(component, edge[0], edge[1]);

		while (componentCount(component) > 1) {
			int bestA = -1;
			int bestB = -1;
			// Starting at -1 lets a pair with zero MI still be chosen, so only knowledge can stop
			// a join.
			double bestMi = -1.0;
			for (int a = 0; a < variableCount; a++) {
				for (int b = 0; b < variableCount; b++) {
					if (a == b || find(component, a) == find(component, b)) continue;
					// Unlike seeding, this ignores the candidate pool and the association
					// fraction. Any pair the knowledge permits in some direction may join
					// components.
					if (mi[a][b] > bestMi && (knowledge.isAllowed(a, b) || knowledge.isAllowed(b, a))) {
						bestMi = mi[a][b];
						bestA = a;
						bestB = b;
					}
				}
			}
			if (bestA < 0) {
				throw new StructureLearningException(
						"Cannot connect the discovered structure: knowledge forbids every remaining "
						+ "edge between the disconnected parts, in both directions. Relax a forbidden "
						+ "edge or a tier, or use a search that does not guarantee connectedness.");
			}
			// If addOriented adds nothing because of cycles, the components are still united here,
			// which lets the loop end.
			addOriented(dag, bestA, bestB);
			union(component, bestA, bestB);
		}
	}

	private int componentCount(int[] component) {
		int count = 0;
		for (int i = 0; i < variableCount; i++) {
			if (find(component, i) == i) count++;
		}
		return count;
	}

	private void addOriented(CausalGraph dag, int x, int y) {
		// Orientations that respect the in-degree cap are tried first; the cap is broken only when
		// no orientation satisfies it.
		if (canOrient(dag, x, y, true)) dag.addDirected(x, y);
		else if (canOrient(dag, y, x, true)) dag.addDirected(y, x);
		else if (canOrient(dag, x, y, false)) dag.addDirected(x, y);
		else if (canOrient(dag, y, x, false)) dag.addDirected(y, x);
	}

	/** Whether the edge {@code parent -> child} may be added. */
	private boolean canOrient(CausalGraph dag, int parent, int child, boolean respectInDegree) {
		return knowledge.isAllowed(parent, child)
				&& !dag.wouldCreateCycle(parent, child)
				&& (!respectInDegree || dag.getParents(child).length < maxInDegree);
	}

	private static int find(int[] component, int node) {
		while (component[node] != node) {
			// Path halving: each visited node is pointed at its grandparent, which keeps later
			// finds short.
			component[node] = component[component[node]];
			node = component[node];
		}
		return node;
	}

	private static void union(int[] component, int a, int b) {
		component[find(component, a)] = find(component, b);
	}

	/**
	 * The greedy local search: repeatedly apply the single addition, removal or reversal that most
	 * improves the score. {@code preserveConnectedness} skips removals that would disconnect the
	 * graph.
	 */
	private void orientAndRefine(CausalGraph dag, boolean[][] candidate, boolean preserveConnectedness) {
		// Moves refused by the clique-cost guard are remembered for this pass only, so the
		// next-best move can be chosen instead of retrying the same one.
		Set<Long> refused = new HashSet<>();
		for (int iteration = 0; iteration < maxIterations; iteration++) {
			// Starting at zero means only strictly improving moves are considered, so the loop
			// ends at a local optimum or at maxIterations.
			double bestDelta = 0.0;
			int bestType = -1;
			int bestX = -1;
			int bestY = -1;
			for (int x = 0; x < variableCount; x++) {
				for (int y = 0; y < variableCount; y++) {
					if (x == y) continue;
					if (!dag.isAdjacent(x, y)) {
						if (candidate[x][y]
								&& knowledge.isAllowed(x, y)
								&& !dag.wouldCreateCycle(x, y)
								&& dag.getParents(y).length < maxInDegree
								&& !refused.contains(moveKey(ADD, x, y))) {
							// The change is measured at the child y, since only y's parent set
							// changes.
							double delta = delta(dag, y, x, true);
							if (delta > bestDelta) {
								bestDelta = delta;
								bestType = ADD;
								bestX = x;
								bestY = y;
							}
						}
					} else if (dag.isDirected(x, y) && !knowledge.isProtected(x, y)) {
						// removal
						double delta = delta(dag, y, x, false);
						if (delta > bestDelta
								&& (!preserveConnectedness || staysConnectedWithout(dag, x, y))) {
							bestDelta = delta;
							bestType = REMOVE;
							bestX = x;
							bestY = y;
						}
						// reversal
						if (knowledge.isAllowed(y, x)
								&& dag.getParents(x).length < maxInDegree) {
							// The edge is taken out briefly so the cycle test ignores it, because
							// the edge itself would otherwise be a path back to x. It is put back
							// straight away so the scan sees an unchanged dag.
							dag.removeEdge(x, y);
							boolean cycle = dag.wouldCreateCycle(y, x);
							dag.addDirected(x, y);
							if (!cycle && !refused.contains(moveKey(REVERSE, x, y))) {
								// A reversal is scored as y losing x plus x gaining y. The two
								// terms are summed because the score is decomposable.
								double reverseDelta = delta(dag, y, x, false)
										+ deltaAfterRemoval(dag, x, y);
								if (reverseDelta > bestDelta) {
									bestDelta = reverseDelta;
									bestType = REVERSE;
									bestX = x;
									bestY = y;
								}
							}
						}
					}
				}
			}
			// The 1e-9 tolerance stops the search from looping on floating-point noise.
			if (bestType < 0 || bestDelta <= 1e-9) break;

			// A refused move still uses up an iteration.
			if (!allowedByCliqueCost(dag, bestType, bestX, bestY)) {
				refused.add(moveKey(bestType, bestX, bestY));
				continue;
			}
			switch (bestType) {
			case ADD:
				dag.addDirected(bestX, bestY);
				break;
			case REMOVE:
				dag.removeEdge(bestX, bestY);
				break;
			case REVERSE:
				dag.removeEdge(bestX, bestY);
				dag.addDirected(bestY, bestX);
				break;
			default:
				return;
			}
		}
	}

	/**
	 * Whether the current best move keeps the resulting graph within the clique-cost budget. Always
	 * true when no guard is set, the guard is disabled, or the move is a removal.
	 */
	private boolean allowedByCliqueCost(CausalGraph dag, int type, int x, int y) {
		// A removal can only shrink the graph, so it never needs the budget check.
		if (cliqueCostGuard == null || cliqueCostGuard.isDisabled() || type == REMOVE) return true;
		CausalGraph trial = new CausalGraph(dag);
		// apply the move to a disposable copy so the live dag is untouched
		if (type == ADD) trial.addDirected(x, y);
		else { trial.removeEdge(x, y); trial.addDirected(y, x); }
		return cliqueCostGuard.isWithinBudget(trial);
	}

	private static long moveKey(int type, int x, int y) {
		// The key packs the type above bit 40 and x above bit 20, which keeps keys distinct only
		// while indices are below 2^20.
		return ((long) type << 40) | ((long) x << 20) | y;
	}

	/**
	 * The score change at {@code node} from adding ({@code added}) or removing {@code parent} as one
	 * of its parents, taken as a difference of local scores.
	 */
	private double delta(CausalGraph dag, int node, int parent, boolean added) {
		int[] parents = dag.getParents(node);
		int[] base = GesSearch.difference(parents, new int[]{parent});
		int[] extended = GesSearch.union(base, new int[]{parent});
		return added
				? score.localScore(node, extended) - score.localScore(node, base)
				: score.localScore(node, base) - score.localScore(node, extended);
	}

	/**
	 * The score change at {@code node} from gaining {@code newParent} as a parent — the old tail's
	 * side of a reversal.
	 */
	private double deltaAfterRemoval(CausalGraph dag, int node, int newParent) {
		int[] parents = dag.getParents(node);
		int[] extended = GesSearch.union(parents, new int[]{newParent});
		return score.localScore(node, extended) - score.localScore(node, parents);
	}

	/**
	 * Whether removing the edge leaves the graph connected.
	 */
	private boolean staysConnectedWithout(CausalGraph dag, int x, int y) {
		boolean[] seen = new boolean[variableCount];
		int[] stack = new int[variableCount];
		int top = 0;
		// The walk starts at node 0 and skips the x–y link in both directions; the graph counts as
		// connected when every node is reached.
		stack[top++] = 0;
		seen[0] = true;
		int count = 1;
		while (top > 0) {
			int node = stack[--top];
			for (int neighbour = 0; neighbour < variableCount; neighbour++) {
				if (seen[neighbour] || !dag.isAdjacent(node, neighbour)) continue;
				if ((node == x && neighbour == y) || (node == y && neighbour == x)) continue;
				seen[neighbour] = true;
				count++;
				stack[top++] = neighbour;
			}
		}
		return count == variableCount;
	}

	/**
	 * Whether the graph is connected as an undirected graph.
	 */
	public static boolean isConnected(CausalGraph dag) {
		// An empty or single-node graph counts as connected; without this guard, stack[0] would
		// overflow on an empty graph.
		if (dag.size() <= 1) return true;
		boolean[] seen = new boolean[dag.size()];
		int[] stack = new int[dag.size()];
		int top = 0;
		stack[top++] = 0;
		seen[0] = true;
		int count = 1;
		while (top > 0) {
			int node = stack[--top];
			for (int neighbour : dag.getAdjacent(node)) {
				if (!seen[neighbour]) {
					seen[neighbour] = true;
					count++;
					stack[top++] = neighbour;
				}
			}
		}
		return count == dag.size();
	}
	
	@Override
	public String toString() {
		return "SaiyanHSearch(" + variableCount + " variables, association fraction "
				+ associationFraction + ")";
	}

}
