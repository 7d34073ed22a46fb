package com.valsafen.learning.structure.causal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
<p>A hill climbing search (HC).</p>

<p>It does not enumerate parent sets: at every step it takes the legal moves from {@link DagMoves}, picks the
best of them, and applies it if the score accepts its gain, stopping when no move is accepted.</p>

<p>{@link #withMaxInDegree(int)} caps the number of parents per node, and
{@link #withCliqueCostGuard(CliqueCostGuard)} refuses moves that the guard puts over budget.</p>

<p>{@link #search()} returns a DAG under a score that is not score-equivalent and a CPDAG under a
score-equivalent one, via {@link GraphTransforms#dagToCpdag}.</p>

<p>Knowledge ({@link Knowledge}) is seeded into the graph before the search and its orientations are applied to
the result through {@link KnowledgeFinalisation}.</p>

@see DagMoves
@see GraphTransforms#dagToCpdag(CausalGraph)
*/
public class HillClimbSearch {

	private final Score score;
	private final Knowledge knowledge;
	private final int variableCount;

	private int maxInDegree = Integer.MAX_VALUE;
	private CliqueCostGuard cliqueCostGuard = null;
	private boolean stable = false;
	private DiscreteDataset categoricalData = null;
	private int[] preferredOrder = null;

	/** Search with the given score and no knowledge. */
	public HillClimbSearch(Score score) {
		this(score, Knowledge.none(score.getVariableCount()));
	}

	/**
	 * Search with the given score and knowledge.
	 * @param score the decomposable score to maximise
	 * @param knowledge forbidden/required arcs and tiers
	 */
	public HillClimbSearch(Score score, Knowledge knowledge) {
		this.score = score;
		this.knowledge = knowledge;
		this.variableCount = score.getVariableCount();
		// A mismatch would let knowledge indices refer to variables the score does not have.
		if (knowledge.getVariableCount() != variableCount) {
			throw new IllegalArgumentException("Knowledge covers " + knowledge.getVariableCount()
				+ " variables but the score covers " + variableCount);
		}
	}

	/** Cap the number of parents tried for any one node; values below 1 mean no cap. */
	public HillClimbSearch withMaxInDegree(int k) {
		// Zero and negative values both mean no cap.
		this.maxInDegree = (k < 1) ? Integer.MAX_VALUE : k;
		return this;
	}

	/**
	 * Refuse moves that the guard reports as over budget. See {@link CliqueCostGuard}.
	 */
	public HillClimbSearch withCliqueCostGuard(CliqueCostGuard guard) {
		this.cliqueCostGuard = guard;
		return this;
	}

	/**
	 * Break exact score ties by a stable variable order. Default false.
	 */
	public HillClimbSearch withStable(boolean stable) {
		this.stable = stable;
		return this;
	}

	/**
	 * Attach the categorical view of the data, used when computing the {@link #withStable(boolean) stable}
	 * order.
	 */
	public HillClimbSearch withCategoricalData(DiscreteDataset categoricalData) {
		this.categoricalData = categoricalData;
		return this;
	}

	/**
	 * Use an externally selected tie-breaking order, taking precedence over {@link #withStable(boolean)}.
	 */
	HillClimbSearch withPreferredOrder(int[] order) {
		this.preferredOrder = order;
		return this;
	}

	/**
	 * Run the hill climb and return the result as a {@link CausalGraph}: a CPDAG under a score-equivalent
	 * score, a DAG otherwise.
	 * @return the estimated structure
	 */
	public CausalGraph search() {
		CausalGraph dag = searchDag();
		CausalGraph result = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(dag) : dag;
		// Orient the adjacencies the knowledge decides.
		KnowledgeFinalisation.applyKnowledgeOrientations(result, knowledge);
		return result;
	}

	// -------------------------------------------------------------- Internals.

	/**
	 * Run the hill climb and return the fitted DAG itself, before any CPDAG conversion.
	 * @return the fitted DAG
	 */
	CausalGraph searchDag() {
		DagMoves moves = new DagMoves(score, knowledge).withMaxInDegree(maxInDegree);
		int[] positions = tieBreakPositions();
		CausalGraph dag = new CausalGraph(score.getVariableNames());
		// Seeding happens before the search, so required arcs are present in every graph the moves
		// are generated from.
		knowledge.seedAll(dag);

		// Moves refused by the clique-cost guard are skipped until the graph next changes.
		Set<Long> refused = new HashSet<Long>();
		while (true) {
			List<DagMoves.Move> candidates = moves.legalMoves(dag);
			removeRefused(candidates, refused);
			DagMoves.Move best = DagMoves.bestOf(candidates, positions);
			// bestOf returns null when no candidates remain, which ends the search even if refused
			// moves had larger gains.
			if (best == null || !score.isEffectEdge(best.gain)) {
				// No remaining move has a gain the score accepts.
				break;
			}
			if (!DagMoves.withinBudget(dag, best, cliqueCostGuard)) {
				// A refused move is only skipped, so the loop goes on to the next best candidate
				// without ending the search.
				refused.add(DagMoves.key(best));
				continue;
			}
			DagMoves.apply(dag, best);
			// Once the graph changes, the guard's budget may differ, so every earlier refusal is
			// tried again.
			refused.clear();
		}
		return dag;
	}

	/**
	 * The tie-breaking order used when scores are exactly equal. An external {@link #withPreferredOrder(int[])}
	 * wins; then a score-derived stable order if stable is set; otherwise null.
	 */
	private int[] tieBreakPositions() {
		if (preferredOrder != null) {
			// The preferred order is used even when stable is false.
			return StableOrder.positions(preferredOrder);
		}
		if (stable) {
			return StableOrder.positions(StableOrder.compute(score, knowledge, maxInDegree, categoricalData));
		}
		return null;
	}

	/** Drop candidates whose move key was already refused. Package-visible for testing. */
	static void removeRefused(List<DagMoves.Move> candidates, Set<Long> refused) {
		// Returns early to avoid computing move keys on every iteration when nothing has been
		// refused.
		if (refused.isEmpty()) {
			return;
		}
		Iterator<DagMoves.Move> it = candidates.iterator();
		while (it.hasNext()) {
			if (refused.contains(DagMoves.key(it.next()))) {
				it.remove();
			}
		}
	}

}
