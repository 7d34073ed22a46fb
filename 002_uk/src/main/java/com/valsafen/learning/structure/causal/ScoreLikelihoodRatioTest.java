package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A conditional-independence test built from a decomposable {@link Score}: a likelihood ratio
 * referred to a chi-square distribution.
 *
 * <p>The statistic is {@code LR = 2 (loglik(Y ~ p + X) − loglik(Y ~ p))}, where each log-likelihood
 * is the {@link Score}'s local score with its BIC parameter penalty added back. The degrees of
 * freedom are {@code freeParameters(Y ~ p + X) − freeParameters(Y ~ p)}. When x is discrete and y
 * continuous, the continuous variable is taken as the child. If either score is not finite, or the
 * degrees of freedom are not a positive int, the pair is judged dependent with no p-value.
 */
public class ScoreLikelihoodRatioTest implements IndependenceTest {
	
	private final MixedDataset data;
	private final Score score;
	private final double significanceLevel;
	private final double logSampleSize;
	private final String name;
	
	private ScoreLikelihoodRatioTest(MixedDataset data, Score score, double significanceLevel, String name) {
		// Writing the test as !(alpha > 0) also rejects NaN, since every comparison with NaN is
		// false.
		if (!(significanceLevel > 0) || significanceLevel >= 1) {
			throw new IllegalArgumentException("Significance level must be in (0, 1), got " + significanceLevel);
		}
		this.data = data;
		this.score = score;
		this.significanceLevel = significanceLevel;
		// ln n is computed once, because every log-likelihood adds back a penalty of k·ln n/2.
		this.logSampleSize = Math.log(data.getRowCount());
		this.name = name;
	}
	
	/**
	 * Independence test built on {@link DegenerateGaussianScore}.
	 */
	public static ScoreLikelihoodRatioTest degenerateGaussian(MixedDataset data, double significanceLevel) {
		return new ScoreLikelihoodRatioTest(
				data,
				new DegenerateGaussianScore(data, 1.0),
				significanceLevel,
				"DegenerateGaussianLrTest");
	}
	
	/**
	 * Independence test built on {@link BasisFunctionBicScore} up to the given truncation order.
	 */
	public static ScoreLikelihoodRatioTest basisFunction(MixedDataset data, double significanceLevel, int truncationOrder) {
		return new ScoreLikelihoodRatioTest(
				data,
				new BasisFunctionBicScore(data, 1.0, truncationOrder),
				significanceLevel,
				"BasisFunctionLrTest(order=" + truncationOrder + ")");
	}
	
	@Override
	public Result checkIndependence(int x, int y, int[] s) {
		// When x is discrete and y continuous, score the continuous variable as the child.
		int child = x, parent = y;
		// The parent/child swap happens only for the discrete-x, continuous-y case. Every other
		// pairing scores x as the child of y.
		if (data.isDiscrete(x) && !data.isDiscrete(y)) { child = y; parent = x; }
		int[] p = GesSearch.difference(s, new int[]{x, y});
		int[] extended = GesSearch.union(p, new int[]{parent});
		double logLik0 = logLikelihood(child, p);
		double logLik1 = logLikelihood(child, extended);
		// When freeParameters reports -1 for both sets, dof is 0 and the test falls back to
		// dependent.
		long dof = score.freeParameters(child, extended) - score.freeParameters(child, p);
		
		// A score that is not finite, or degrees of freedom with no chi-square reference, give the
		// conservative dependent answer.
		if (Double.isNaN(logLik0) || Double.isNaN(logLik1) || dof <= 0 || dof > Integer.MAX_VALUE) {
			return new Result(false, Double.NaN, false);
		}
		// Clamping at zero keeps the chi-square statistic valid when the richer model scores
		// slightly lower from numerical noise.
		double lr = Math.max(0, 2 * (logLik1 - logLik0));
		double pValue = Statistics.chiSquarePValue(lr, (int) dof);
		return new Result(pValue > significanceLevel, pValue);
	}
	
	/**
	 * The local score of {@code f} given {@code parents} with its BIC parameter penalty
	 * {@code freeParameters · ln n / 2} added back, or {@code NaN} when the score is not finite.
	 */
	private double logLikelihood(int f, int[] parents) {
		double rawScore = score.localScore(f, parents);
		// Infinite scores are folded into NaN here, so the caller needs only NaN checks.
		if (Double.isInfinite(rawScore) || Double.isNaN(rawScore)) return Double.NaN;  // caller treats as dependent
		double freeParams = score.freeParameters(f, parents);
		// For example, a raw score of -120 with 4 parameters and 100 rows gives -120 + 4·ln100/2 ≈
		// -110.79.
		return rawScore + freeParams * logSampleSize / 2.0;
	}

	@Override
	public int getVariableCount() {
		return data.getVariableCount();
	}
	
	@Override
	public List<String> getVariableNames() {
		return data.getVariableNames();
	}
	
	@Override
	public double getSignificanceLevel() {
		return significanceLevel;
	}
	
	@Override
	public String toString() {
		return name + "(alpha=" + significanceLevel + ")";
	}

}
