package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The Extended BIC: a model-space penalty added to any score that already charges for free
 * parameters. The local score is reduced by $\gamma \ln p \times k$, where $p$ is the variable
 * count and $k$ the free parameters the delegate charged for the family.
 * <p>
 * The wrapper requires {@link #freeParameters} from its delegate, because a score that cannot say
 * how many parameters it charged for cannot say what the extra term should cost either.
 */
public class EbicScore implements Score {

    /** The weight used when none is given. */
    public static final double DEFAULT_GAMMA = 0.5;

    private final Score delegate;
    private final double gamma;
    private final double logVariableCount;

    /**
     * Wraps a score with the EBIC penalty.
     * <p>
     * Wrapping a score that does not charge for free parameters is refused rather than left to
     * do nothing silently.
     *
     * @param delegate a BIC-family score, able to supply {@link #freeParameters}
     * @param gamma the weight on the model-space term, zero to disable it
     */
    public EbicScore(Score delegate, double gamma) {
        // Written as !(gamma >= 0) so NaN is rejected too.
        if (!(gamma >= 0) || Double.isInfinite(gamma)) {
            throw new IllegalArgumentException("Gamma must be finite and non-negative, got " + gamma);
        }
        // A negative count means the delegate does not charge for free parameters.
        if (delegate.getVariableCount() > 0
                && delegate.freeParameters(0, Score.EMPTY) < 0) {
            throw new IllegalArgumentException(delegate.getClass().getSimpleName()
                    + " does not charge for free parameters, so an EBIC term has nothing to scale. "
                    + "Use it directly, or wrap a BIC-family score.");
        }
        this.delegate = delegate;
        this.gamma = gamma;
        // At least log 2, so one or no variables still gives a positive penalty factor instead of
        // zero or a log of zero.
        this.logVariableCount = Math.log(Math.max(2, delegate.getVariableCount()));
    }

    /**
     * Wraps a score with the default $\gamma$.
     *
     * @param delegate a BIC-family score charging for free parameters
     */
    public EbicScore(Score delegate) {
        this(delegate, DEFAULT_GAMMA);
    }

    @Override
    public double localScore(int child, int[] parents) {
        double base = delegate.localScore(child, parents);
        // A zero weight or a non-finite base skips the term, so freeParameters is not asked and
        // infinities pass through.
        if (gamma == 0.0 || Double.isInfinite(base) || Double.isNaN(base)) {
            return base;
        }
        return base - gamma * delegate.freeParameters(child, parents) * logVariableCount;
    }

    /**
     * What the delegate charged, since EBIC rescales that charge rather than levying its own.
     */
    @Override
    public long freeParameters(int child, int[] parents) {
        return delegate.freeParameters(child, parents);
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return delegate.localScoreWork(child, parents);
    }

    @Override
    public double[] localScoreWork(int[] children, int[][] parentSets) {
        return delegate.localScoreWork(children, parentSets);
    }

    @Override
    public double[] localScoreRates() {
        return delegate.localScoreRates();
    }

    /**
     * The delegate's bound less the EBIC term for {@code parents}; an infinite bound is returned
     * unchanged.
     */
    @Override
    public double supersetBound(int child, int[] parents) {
        double bound = delegate.supersetBound(child, parents);
        if (Double.isInfinite(bound)) {
            return bound;
        }
        // The same term as localScore, taken for the given parents.
        return bound - gamma * delegate.freeParameters(child, parents) * logVariableCount;
    }

    @Override
    public boolean isScoreEquivalent() {
        return delegate.isScoreEquivalent();
    }

    @Override
    public int getVariableCount() {
        return delegate.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return delegate.getVariableNames();
    }

    @Override
    public int getSampleSize() {
        return delegate.getSampleSize();
    }

    @Override
    public double getPenaltyDiscount() {
        return delegate.getPenaltyDiscount();
    }

    /**
     * The weight on the model-space term.
     *
     * @return {@code gamma}
     */
    public double getGamma() {
        return gamma;
    }
}
