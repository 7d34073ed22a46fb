package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * Adds a Poisson log-prior on the number of parents to a decomposable score.
 */
public class PoissonPriorScore implements Score {

    /**
     * The rate used when none is given.
     */
    public static final double DEFAULT_LAMBDA = 1;
    /**
     * The wrapped score, whose fit and parameter counts are used unchanged.
     */
    private final Score delegate;
    /**
     * The Poisson rate, the expected number of parents.
     */
    private final double lambda;
    /**
     * The rate's logarithm, cached.
     */
    private final double logLambda;
    /**
     * The largest parent count, one less than the number of variables; larger counts are clamped to it.
     */
    private final int candidates;
    /**
     * ln k! for every k up to the number of candidates, precomputed.
     */
    private final double[] logFactorial;

    /**
     * Creates the penalised score.
     *
     * @param delegate the score it wraps and adds the parent prior to
     * @param lambda   the rate above zero of the distribution on the parent count
     */
    public PoissonPriorScore(Score delegate, double lambda) {
        if (!(lambda > 0) || Double.isInfinite(lambda)) {
            throw new IllegalArgumentException("The Poisson rate must be finite and above 0, got " + lambda);
        }
        this.delegate = delegate;
        this.lambda = lambda;
        this.logLambda = Math.log(lambda);
        // Zero variables gives zero candidates rather than a negative array size.
        this.candidates = Math.max(0, delegate.getVariableCount() - 1);
        // ln k! for every count the prior can be asked for
        this.logFactorial = new double[candidates + 1];
        for (int k = 1; k <= candidates; k++) {
            // logFactorial[0] stays 0, matching ln 0! = 0; for k = 3 the entry is ln 6.
            logFactorial[k] = logFactorial[k - 1] + Math.log(k);
        }
    }

    /**
     * The Poisson log-probability of a parent count, up to the constant -lambda that is the same for every count.
     *
     * @param parentCount how many parents the variable takes, clamped to the number of candidates
     *
     * @return k ln(lambda) - ln k!
     */
    double logPrior(int parentCount) {
        // Counts above the number of candidates cannot occur in a valid graph; clamping also keeps
        // the index in range.
        int k = Math.min(parentCount, candidates);
        // the factorial is kept in log form, since k! overflows for large k
        return k * logLambda - logFactorial[k];
    }

    @Override
    public double localScore(int child, int[] parents) {
        double base = delegate.localScore(child, parents);
        if (Double.isInfinite(base) || Double.isNaN(base)) {
            return base;
        }
        // Adds the prior to the score, so with lambda below 1 each parent lowers it; with lambda 1
        // the prior for k parents is -ln k!.
        return base + logPrior(parents.length);
    }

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

    @Override
    public double supersetBound(int child, int[] parents) {
        double bound = delegate.supersetBound(child, parents);
        if (Double.isInfinite(bound) || Double.isNaN(bound)) {
            return bound;
        }
        // the prior rises with the count only up to the rate, so the best a superset can reach lies
        // between the current count and ceil(lambda)
        double best = logPrior(parents.length);
        // The Poisson mass rises while k < lambda and falls after; with lambda 2.5 only counts up
        // to 3 are checked.
        for (int k = parents.length + 1; k <= candidates && k <= Math.ceil(lambda); k++) {
            best = Math.max(best, logPrior(k));
        }
        return bound + best;
    }

    @Override
    public boolean isScoreEquivalent() {
        // the prior depends on each variable's in-degree, so Markov-equivalent graphs with different
        // in-degrees score differently
        return false;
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
     * Gives the Poisson rate.
     *
     * @return the rate above zero
     */
    public double getLambda() {
        return lambda;
    }

    @Override
    public String toString() {
        return "PoissonPriorScore(lambda=" + lambda + ", " + delegate + ")";
    }
}
