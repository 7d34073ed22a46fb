package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A grow-shrink tree: the search memory of one variable's parent set.
 *
 * <p>A node holds a candidate parent set and its score. Walking the tree grows
 * the set: at a node, the best-scoring eligible addition is followed into the
 * corresponding child node if it improves the node's score. A node is expanded
 * (all its one-step additions scored and sorted) when first reached. The walk
 * stops when no eligible candidate improves, and the grown set is then shrunk
 * (drop the worst while dropping improves) and completed with the required
 * parents.
 *
 * <p>Expanded nodes, children and shrunk sets are memoised, so repeated walks
 * reuse earlier scores.
 */
class GrowShrinkTree {

	private static final double EPSILON = 1e-9;

	private final Score score;
	private final Knowledge knowledge;
	private final int variable;
	private final int variableCount;
	private final int maxInDegree;

	private final Node root;

	private long nodesExpanded;
	private long walks;

	GrowShrinkTree(Score score, Knowledge knowledge, int variable, int maxInDegree) {
		this.score = score;
		this.knowledge = knowledge;
		this.variable = variable;
		this.variableCount = score.getVariableCount();
		this.maxInDegree = maxInDegree;
		this.root = new Node(new int[0], score.localScore(variable, new int[0]));
	}

	/**
	 * Walks the tree and returns the grown-and-shrunk parent set.
	 *
	 * @param available the eligible candidates (indexed by variable)
	 * @return the parent set as sorted variable indices
	 */
	int[] parents(boolean[] available) {
		walks++;
		Node node = root;
		// Each step down the tree adds exactly one parent, so the depth of a node equals the size
		// of its set and the bound is enforced here.
		while (node.parents.length < maxInDegree) {
			expand(node);
			int best = -1;
			for (int candidate : node.order) {
				if (available[candidate] && knowledge.isAllowed(candidate, variable)) {
					if (node.candidateScores[candidate] > node.baseScore + EPSILON) {
						best = candidate;
					}
					// Only the first eligible candidate in the sorted order is looked at: if it
					// does not beat the node's score, no later candidate can.
					break; // order is sorted: nothing later can beat this one
				}
			}
			if (best < 0) {
				break; // no candidate improves on this node's set: it is the grown set
			}
			node = child(node, best);
		}
		return shrink(node, available);
	}

	private void expand(Node node) {
		if (node.order != null) {
			return;
		}
		nodesExpanded++;
		node.candidateScores = new double[variableCount];
		// Negative infinity marks the variable itself and any current parent as never being a
		// better addition.
		Arrays.fill(node.candidateScores, Double.NEGATIVE_INFINITY);
		int count = 0;
		int[] candidates = new int[variableCount];
		for (int candidate = 0; candidate < variableCount; candidate++) {
			if (candidate == variable || contains(node.parents, candidate)) {
				continue;
			}
			node.candidateScores[candidate] = score.localScore(variable, plus(node.parents, candidate));
			candidates[count++] = candidate;
		}
		// insertion sort by score descending
		int[] order = java.util.Arrays.copyOf(candidates, count);
		for (int i = 1; i < order.length; i++) {
			int value = order[i];
			int position = i - 1;
			// The strict comparison keeps the sort stable, so when scores tie the candidate with
			// the lower index comes first.
			while (position >= 0 && node.candidateScores[order[position]] < node.candidateScores[value]) {
				order[position + 1] = order[position];
				position--;
			}
			order[position + 1] = value;
		}
		node.order = order;
	}

	private Node child(Node node, int candidate) {
		Node existing = node.children.get(candidate);
		if (existing != null) {
			return existing;
		}
		// The child's base score is the one already computed in expand, so no extra score call is
		// needed. Its parent set is sorted so that the same set always has the same
		// representation.
		Node created = new Node(plusSorted(node.parents, candidate), node.candidateScores[candidate]);
		node.children.put(candidate, created);
		return created;
	}

	/**
	 * The shrink step on the node's set (memoised per node), then the
	 * required edges.
	 */
	private int[] shrink(Node node, boolean[] available) {
		// The shrink result depends only on the node's own set and not on which candidates are
		// available, so it is computed once per node and reused by every walk that ends here.
		if (node.shrunk == null) {
			int[] current = node.parents.clone();
			double best = node.baseScore;
			boolean removed = true;
			while (removed && current.length > 0) {
				removed = false;
				int worst = -1;
				for (int member : current) {
					if (knowledge.isRequired(member, variable)) {
						continue;
					}
					double without = score.localScore(variable, minus(current, member));
					if (without > best + EPSILON) {
						best = without;
						worst = member;
					}
				}
				if (worst >= 0) {
					current = minus(current, worst);
					removed = true;
				}
			}
			node.shrunk = current;
		}
		// Required parents depend on the current availability, so they are added fresh on every
		// walk rather than stored in the memo.
		int extra = 0;
		for (int candidate = 0; candidate < variableCount; candidate++) {
			if (candidate != variable && available[candidate] && knowledge.isRequired(candidate, variable)
					&& !contains(node.shrunk, candidate)) {
				extra++;
			}
		}
		if (extra == 0) {
			// When nothing needs to be added, the shared memoised array is returned as it is; a
			// caller that modified it would change later results.
			return node.shrunk;
		}
		int[] result = java.util.Arrays.copyOf(node.shrunk, node.shrunk.length + extra);
		int i = node.shrunk.length;
		for (int candidate = 0; candidate < variableCount; candidate++) {
			if (candidate != variable && available[candidate] && knowledge.isRequired(candidate, variable)
					&& !contains(node.shrunk, candidate)) {
				result[i++] = candidate;
			}
		}
		java.util.Arrays.sort(result);
		return result;
	}

	/**
	 * Nodes expanded so far.
	 */
	long getNodesExpanded() {
		return nodesExpanded;
	}

	/**
	 * Walks taken so far.
	 */
	long getWalks() {
		return walks;
	}

	private static boolean contains(int[] values, int value) {
		for (int candidate : values) {
			if (candidate == value) {
				return true;
			}
		}
		return false;
	}

	private static int[] plus(int[] parents, int extra) {
		int[] result = java.util.Arrays.copyOf(parents, parents.length + 1);
		result[parents.length] = extra;
		return result;
	}

	private static int[] plusSorted(int[] parents, int extra) {
		int[] result = plus(parents, extra);
		java.util.Arrays.sort(result);
		return result;
	}

	private static int[] minus(int[] parents, int drop) {
		int[] result = new int[parents.length - 1];
		int i = 0;
		for (int member : parents) {
			if (member != drop) {
				result[i++] = member;
			}
		}
		return result;
	}

	private static final class Node {

		final int[] parents;
		final double baseScore;
		final Map<Integer, Node> children = new HashMap<>();
		double[] candidateScores;
		int[] order;
		int[] shrunk;

		Node(int[] parents, double baseScore) {
			this.parents = parents;
			this.baseScore = baseScore;
		}
	}
}
