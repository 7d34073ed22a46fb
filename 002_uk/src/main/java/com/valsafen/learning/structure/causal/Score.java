package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * A decomposable score for a directed graph.
 *
 * <p>The score of a DAG is the sum of <em>local scores</em>, a per-node term that depends only on
 * the node and its parents, so after adding, removing or reversing one edge only the nodes whose
 * parent sets changed need to be rescored.
 *
 * <p>The contract is <em>higher is better</em>.
 */
public interface Score {
	
	/**
	 * Local score of {@code child} given the parent set {@code parents} (variable indices).
	 *
	 * @param child   the node whose conditional distribution is scored
	 * @param parents parent indices
	 * @return the local score
	 */
	double localScore(int child, int[] parents);

	/**
	 * Local score with no parents — the independence model.
	 */
	default double localScore(int child) {
		// EMPTY is one shared zero-length array, so implementations must not rely on getting a
		// fresh array.
		return localScore(child, EMPTY);
	}

	/**
	 * Number of free parameters of {@code child}'s family, or {@code -1} when the score does not
	 * report one.
	 *
	 * @param child   the node whose family is counted
	 * @param parents the parent set
	 * @return the free-parameter count, or {@code -1}
	 */
	default long freeParameters(int child, int[] parents) {
		// The -1 sentinel makes differences of parameter counts meaningless; callers have to check
		// for it before using them.
		return -1L;
	}

	/** @return number of variables scored */
	int getVariableCount();

	/** @return number of data rows the score was computed from */
	int getSampleSize();

	/** @return variable names; never {@code null} */
	default List<String> getVariableNames() {
		List<String> names = new ArrayList<>(getVariableCount());
		for (int i = 0; i < getVariableCount(); i++) {
			names.add("V" + i);
		}
		return names;
	}

	/**
	 * The penalty discount of this score.
	 *
	 * @return the penalty discount
	 */
	double getPenaltyDiscount();

	/**
	 * Whether the score gives the same value to every DAG in a Markov equivalence class.
	 *
	 * @return {@code true} for a score-equivalent score
	 */
	default boolean isScoreEquivalent() {
		return true;
	}

	/**
	 * Whether a score change {@code bump} is large enough to count as a genuine effect. By default
	 * any positive change is.
	 *
	 * @param bump the score change
	 * @return whether it is large enough to be a genuine effect
	 */
	default boolean isEffectEdge(double bump) {
		// Overriding this lets a score require a minimum gain before a change counts as real.
		return bump > 0;
	}

	/**
	 * A bound on the score of any family containing these parents. By default there is no bound.
	 *
	 * @param child   the node whose family is being pruned
	 * @param parents the parents the family contains
	 * @return a bound on any family containing them
	 */
	default double supersetBound(int child, int[] parents) {
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Additive work estimate of scoring {@code child} with {@code parents}, or {@code null} when the
	 * score has none to give.
	 *
	 * @param child   the node whose family is scored
	 * @param parents its parents
	 * @return the work, or {@code null}
	 */
	default double[] localScoreWork(int child, int[] parents) {
		return null;
	}

	/**
	 * Summed work for several families: {@code children[i]}'s family is {@code parents[i]}.
	 *
	 * @return the element-wise sum of the families' work, or {@code null} if any family has none
	 */
	default double[] localScoreWork(int[] children, int[][] parents) {
		double[] sum = null;
		for (int i = 0; i < children.length; i++) {
			double[] w = localScoreWork(children[i], parents[i]);
			// A partial sum would understate the work, so the whole total becomes null instead.
			if (w == null) return null;   // one family without an estimate means no total
			if (sum == null) sum = new double[w.length];
			for (int k = 0; k < w.length; k++) sum[k] += w[k];
		}
		return sum;
	}

	/** The rates to compare the reported work against, or {@code null}. */
	default double[] localScoreRates() { return null; }

	/**
	 * Whole-DAG score — the sum of local scores.
	 *
	 * @param dag the graph to score
	 * @return the total score
	 */
	default double score(CausalGraph dag) {
		double total = 0;
		for (int v = 0; v < getVariableCount(); v++) {
			// Summing local scores is valid only because the score is decomposable. The total is
			// used for whole-graph comparison, not inside the search.
			total += localScore(v, dag.getParents(v));
		}
		return total;
	}
	
	int[] EMPTY = new int[0];

}
