package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * The grow-shrink parent selection for one variable, driven by local scores.
 *
 * <p>Grow adds, one at a time, the allowed candidate that improves the score
 * most, while one improves and the in-degree bound allows. Shrink then drops
 * the member whose removal improves the score most, while one does, never a
 * required parent. Required parents among the candidates are added last.
 */
final class GrowShrink {

	private static final double EPSILON = 1e-9;

	private GrowShrink() {}

	/**
	 * The grow-shrink parent set of a variable.
	 *
	 * @param score the scoring function
	 * @param knowledge the structural constraints
	 * @param variable the variable to select parents for
	 * @param candidates the candidate parents
	 * @param maxInDegree the bound on the grown parent set size
	 * @return the parent set as sorted variable indices
	 */
	static int[] choose(Score score, Knowledge knowledge, int variable,
			int[] candidates, int maxInDegree) {
		List<Integer> set = new ArrayList<>();
		double current = score.localScore(variable, Score.EMPTY);

		// grow: the best-scoring single addition, while one improves
		boolean added = true;
		// A maxInDegree of 0 or below leaves grow with nothing to add, so the set then holds only
		// the required parents.
		while (added && set.size() < maxInDegree) {
			added = false;
			int best = -1;
			double bestScore = current;
			for (int candidate : candidates) {
				// A candidate that the knowledge forbids is never scored, and it can never be
				// added during grow.
				if (set.contains(candidate) || !knowledge.isAllowed(candidate, variable)) {
					continue;
				}
				double withCandidate = score.localScore(variable, plus(set, candidate));
				// Only a gain larger than EPSILON counts, so ties keep the earliest candidate that
				// was found and the loop stops once no candidate improves.
				if (withCandidate > bestScore + EPSILON) {
					bestScore = withCandidate;
					best = candidate;
				}
			}
			if (best >= 0) {
				set.add(best);
				current = bestScore;
				added = true;
			}
		}

		// shrink: drop the worst member while dropping improves, never a required parent
		boolean removed = true;
		while (removed && !set.isEmpty()) {
			removed = false;
			int worst = -1;
			double bestScore = current;
			for (int member : set) {
				// Required members are never dropped during shrink. This is the only place where
				// the knowledge restricts removal.
				if (knowledge.isRequired(member, variable)) {
					continue;
				}
				double without = score.localScore(variable, minus(set, member));
				if (without > bestScore + EPSILON) {
					bestScore = without;
					worst = member;
				}
			}
			if (worst >= 0) {
				set.remove((Integer) worst);
				current = bestScore;
				removed = true;
			}
		}

		// Required parents are added after shrink and are not scored. They are added even if that
		// takes the set past maxInDegree, but only when they appear among the candidates.
		for (int candidate : candidates) {
			if (knowledge.isRequired(candidate, variable) && !set.contains(candidate)) {
				set.add(candidate);
			}
		}

		int[] parents = new int[set.size()];
		for (int i = 0; i < parents.length; i++) {
			parents[i] = set.get(i);
		}
		java.util.Arrays.sort(parents);
		return parents;
	}

	private static int[] plus(List<Integer> set, int extra) {
		int[] result = new int[set.size() + 1];
		for (int i = 0; i < set.size(); i++) {
			result[i] = set.get(i);
		}
		result[set.size()] = extra;
		return result;
	}

	private static int[] minus(List<Integer> set, int drop) {
		int[] result = new int[set.size() - 1];
		int i = 0;
		for (int member : set) {
			if (member != drop) {
				result[i++] = member;
			}
		}
		return result;
	}
}
