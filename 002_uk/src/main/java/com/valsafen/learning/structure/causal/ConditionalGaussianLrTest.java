package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * Likelihood-ratio test of a mixed conditional-independence statement.
 *
 * <p>Statistic is twice the conditional log-likelihood ratio, G^2 =
 * 2 log ( L(parents with y) / L(parents without y) ), against a chi-square distribution with
 * the free-parameter difference as degrees of freedom.
 *
 * <h2>Log-likelihood</h2>
 * The log-likelihood is reconstructed from {@link ConditionalGaussianScore} as
 * localScore + freeParameters * log(n) / 2.
 */
public class ConditionalGaussianLrTest implements IndependenceTest {

    private final MixedDataset data;
    private final ConditionalGaussianScore score;
    private final double significanceLevel;
    private final double logSampleSize;

    public ConditionalGaussianLrTest(MixedDataset data, double significanceLevel) {
        // Written with a negated greater-than so NaN is rejected as well.
        if (!(significanceLevel > 0) || significanceLevel >= 1) {
            throw new IllegalArgumentException("Significance level must be in (0, 1), got " + significanceLevel);
        }
        this.data = data;
        // A penalty weight of 1.0 lets the log-likelihood be recovered exactly by adding back
        // freeParameters * log(n) / 2.
        this.score = new ConditionalGaussianScore(data, 1.0);
        this.significanceLevel = significanceLevel;
        this.logSampleSize = Math.log(data.getRowCount());
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        // When x is discrete and y continuous, the continuous y is the child.
        int child = x;
        int extra = y;
        if (data.isDiscrete(x) && !data.isDiscrete(y)) {
            child = y;
            extra = x;
        }

        // x and y are taken out of the conditioning set first, so passing either one in it has no
        // effect.
        int[] without = GesSearch.difference(conditioningSet, new int[] { x, y });
        int[] with = GesSearch.union(without, new int[] { extra });

        double logLikelihoodWithout = logLikelihood(child, without);
        double logLikelihoodWith = logLikelihood(child, with);
        long freeParameters = score.freeParameters(child, with) - score.freeParameters(child, without);

        // An untestable case reports dependence with a NaN p-value; the third argument marks the
        // result as not valid.
        if (Double.isNaN(logLikelihoodWithout) || Double.isNaN(logLikelihoodWith)
                || freeParameters <= 0 || freeParameters > Integer.MAX_VALUE) {
            return new Result(false, Double.NaN, false);
        }

        // Clamped at zero so rounding cannot give a negative statistic.
        double statistic = Math.max(0.0, 2.0 * (logLikelihoodWith - logLikelihoodWithout));
        double pValue = Statistics.chiSquarePValue(statistic, (int) freeParameters);
        return new Result(pValue > significanceLevel, pValue);
    }

    private double logLikelihood(int child, int[] parents) {
        double localScore = score.localScore(child, parents);
        if (Double.isInfinite(localScore) || Double.isNaN(localScore)) {
            return Double.NaN;
        }
        return localScore + score.freeParameters(child, parents) * logSampleSize / 2.0;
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
        return "ConditionalGaussianLrTest(alpha=" + significanceLevel + ")";
    }
}
