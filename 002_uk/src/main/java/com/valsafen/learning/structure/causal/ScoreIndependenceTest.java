package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * An {@link IndependenceTest} that decides by comparing scores rather than by a statistical test.
 *
 * <p>x is judged independent of y given s when adding x to y's parent set does not improve y's
 * score by more than the threshold. The result carries the score gain rather than a p-value; when
 * both scores are infinite no usable value is reported and the pair is judged dependent.
 */
public class ScoreIndependenceTest implements IndependenceTest {
	
	private final Score score;
	private final double threshold;
	
	/**
	 * @param score decomposable score, higher is better, carrying its own structure penalty
	 */
	public ScoreIndependenceTest(Score score) {
		this(score, 0.0);
	}
	
	/**
	 * @param score     decomposable score, higher is better
	 * @param threshold adding a parent counts as dependence only when it improves the score by more
	 *                  than this much
	 */
	public ScoreIndependenceTest(Score score, double threshold) {
		this.score = score;
		this.threshold = threshold;
	}
	
	@Override
	public Result checkIndependence(int x, int y, int[] s) {
		// x and y are removed from the conditioning set so neither scores itself. The comparison
		// is then y | s versus y | s + x.
		int[] conditioning = GesSearch.difference(s, new int[]{x, y});
		int[] extended = GesSearch.union(conditioning, new int[]{x});
		double without = score.localScore(y, conditioning);
		double with = score.localScore(y, extended);
		// Both scores infinite: the difference is undefined, so report dependence with no usable value.
		if (Double.isInfinite(without) && Double.isInfinite(with)) {
			return new Result(false, Double.NaN, false);
		}
		double gain = with - without;
		// The threshold is inclusive, so a gain exactly equal to it counts as independence. With
		// the default threshold of 0, any positive gain means dependence.
		return new Result(gain <= threshold, gain);
	}
	
	@Override
	public int getVariableCount() {
		return score.getVariableCount();
	}
	
	@Override
	public List<String> getVariableNames() {
		return score.getVariableNames();
	}
	
	@Override
	public double getSignificanceLevel() {
		return threshold;
	}
	
	/** @return the scoring rule deciding each judgement */
	public Score getScore() {
		return score;
	}
	
	@Override
	public String toString() {
		return "ScoreIndependenceTest(" + score + ", threshold=" + threshold + ")";
	}

}
