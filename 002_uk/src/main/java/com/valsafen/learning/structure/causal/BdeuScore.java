package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The Bayesian Dirichlet equivalent uniform (BDeu) score: the closed-form
 * marginal likelihood of the data under a multinomial model with a symmetric
 * Dirichlet prior of total weight {@code equivalentSampleSize} over the
 * child's conditional probability tables. Decomposable, so GES may use it
 * directly. The {@code equivalentSampleSize} ({@code lambda}) controls the
 * uniformity of the prior, in particular how strongly unobserved parent
 * configurations regularise estimation.
 *
 * <p>The Gamma function needed for the score is provided in closed
 * form (Lanczos approximation) — there is no external dependency here.
 *
 * @see BayesianIndependenceTest
 */
public class BdeuScore implements Score {

    /** the default equivalent sample size */
    public static final double DEFAULT_EQUIVALENT_SAMPLE_SIZE = 1.0;

    private final DiscreteDataset data;
    /** the equivalent sample size lambda, the total weight of the Dirichlet prior */
    private final double equivalentSampleSize;

    public BdeuScore(DiscreteDataset data) {
        this(data, DEFAULT_EQUIVALENT_SAMPLE_SIZE);
    }

    public BdeuScore(DiscreteDataset data, double equivalentSampleSize) {
        if (!(equivalentSampleSize > 0) || Double.isInfinite(equivalentSampleSize)) {
            throw new IllegalArgumentException(
                    "Equivalent sample size must be finite and positive, got " + equivalentSampleSize);
        }
        this.data = data;
        this.equivalentSampleSize = equivalentSampleSize;
    }

    @Override
    public double localScore(int child, int[] parents) {
        int[][] counts = data.countObserved(child, parents);
        int childStates = data.getStateCount(child);
        // Returns a double, so huge parent state products do not overflow int.
        double configurations = data.configurationCount(parents);
        // unobserved parent configurations carry the prior weight but add
        // only ln Gamma(alpha_j) - ln Gamma(alpha_j) = 0, so they are skipped
        double alphaConfiguration = equivalentSampleSize / configurations;
        double alphaCell = alphaConfiguration / childStates;
        double lgammaAlphaConfiguration = lgamma(alphaConfiguration);
        double lgammaAlphaCell = lgamma(alphaCell);
        double score = 0;
        for (int[] row : counts) {
            int configurationTotal = 0;
            for (int c : row) {
                configurationTotal += c;
            }
            // Unobserved configurations contribute exactly 0, so the score is the sum over
            // observed rows only.
            if (configurationTotal == 0) {
                continue;
            }
            score += lgammaAlphaConfiguration - lgamma(alphaConfiguration + configurationTotal);
            for (int c : row) {
                if (c > 0) { // zero counts contribute lgamma(alphaCell) - lgamma(alphaCell)
                    score += lgamma(alphaCell + c) - lgammaAlphaCell;
                }
            }
        }
        return score;
    }

    /**
     * The natural log of the Gamma function by the Lanczos approximation
     * (g = 7, nine coefficients) over the positive reals.
     *
     * @param x strictly greater than 0
     * @return ln(Gamma(x))
     */
    static double lgamma(double x) {
        if (x <= 0) {
            throw new IllegalArgumentException("lgamma requires x > 0, got " + x);
        }
        double a = LANCZOS[0];
        // Valid only for x > 0; no reflection formula is applied, hence the guard above.
        double t = x + 6.5; // x + g - 0.5 with g = 7
        for (int i = 1; i < LANCZOS.length; i++) {
            a += LANCZOS[i] / (x + i - 1.0);
        }
        return (x - 0.5) * Math.log(t) - t + HALF_LOG_TWO_PI + Math.log(a);
    }

    private static final double HALF_LOG_TWO_PI = 0.5 * Math.log(2 * Math.PI);

    private static final double[] LANCZOS = {
        0.9999999999998099, 676.5203681218851, -1259.1392167224028,
        771.3234287776531, -176.6150291621406, 12.507343278686905,
        -0.13857109526572012, 9.984369578019572e-06, 1.5056327351493116e-07
    };

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public double getPenaltyDiscount() {
        // Here the penalty discount reports lambda, the only tuning weight of BDeu.
        return equivalentSampleSize;
    }

    public double getEquivalentSampleSize() {
        return equivalentSampleSize;
    }

    public DiscreteDataset getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BdeuScore(equivalentSampleSize=" + equivalentSampleSize + ")";
    }

}
