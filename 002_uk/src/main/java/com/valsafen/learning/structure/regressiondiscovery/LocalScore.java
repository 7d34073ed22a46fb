package com.valsafen.learning.structure.regressiondiscovery;

/**
 * What a regression node's score reads: the log-likelihood of a local model, the model's parameter count, and the
 * size of the sample that produced them.
 */
public interface LocalScore {

    /** Log-likelihood of the data under the fitted local model. */
    double getLogLikelihood();

    /** Number of free parameters of the local model. */
    int getFreeParameterCount();

    /** Number of observations the fit was made from. */
    int getN();

    /**
     * BIC in log-likelihood orientation: twice the log-likelihood minus log(N) times the parameter count.
     *
     * @return the BIC score
     */
    default double getBic() {
        // A discount of 1.0 makes this the standard criterion.
        return getBic(1.0);
    }

    /**
     * BIC in log-likelihood orientation with an adjustable penalty discount.
     *
     * @param penaltyDiscount scales the parameter penalty; 1.0 is the standard criterion
     * @return the BIC score
     */
    default double getBic(double penaltyDiscount) {
        // Higher is better here, unlike the usual minimised BIC. With log-likelihood -100, 3
        // parameters, N = 100 and discount 1.0 the score is -200 - 3 * 4.605, about -213.8. N of 0
        // gives log(0), negative infinity, so the penalty becomes infinite.
        return 2.0 * getLogLikelihood() - penaltyDiscount * getFreeParameterCount() * Math.log(getN());
    }
}
