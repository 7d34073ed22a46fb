package com.valsafen.learning.structure.causal;

import java.util.List;
import java.util.Locale;

/**
 * Replaces the BIC penalty of {@link SemBicScore} with the per-parameter weight of a named information criterion, or with a weight calibrated from the Zhang–Shen bound at a chosen risk level.
 *
 * <p>The fit and the count of free parameters are taken from the base score unchanged; only the weight placed on each parameter differs.
 */
public class PenaltyRuleScore implements Score {

    /**
     * The default risk level for {@link #zhangShenBound(MixedDataset, double, double)}.
     */
    public static final double DEFAULT_RISK = 0.1;

    // weights lambda placed on each parameter, with n the sample size and p the number of candidate parents
    //   BIC              lambda = ln n
    //   CUBE_ROOT_P      lambda = p^(1/3)
    //   RIC              lambda = 2 ln p
    //   CORRECTED_RIC    lambda = 2 (ln p + ln ln p), the second term clamped at zero
    //   LOG_LOG_N_LOG_P  lambda = ln ln n * ln p, the first factor clamped at zero
    //   LOG_N_LOG_P      lambda = ln n * ln p
    //   AIC              lambda = 2
    /**
     * An information criterion with a known size-dependent penalty.
     */
    public enum Rule {
        /** The Bayesian information criterion, whose weight is the ln of the sample size. */
        BIC,
        /** The criterion whose weight is the cube root of the number of candidate parents. */
        CUBE_ROOT_P,
        /** The risk inflation criterion, whose weight is twice the ln of the number of candidate parents. */
        RIC,
        /** The corrected risk inflation criterion, which adds a ln ln term to the weight of the risk inflation criterion. */
        CORRECTED_RIC,
        /** The criterion whose weight is the ln of the ln of the sample size times the ln of the number of candidate parents. */
        LOG_LOG_N_LOG_P,
        /** The criterion whose weight is the ln of the sample size times the ln of the number of candidate parents. */
        LOG_N_LOG_P,
        /** The Akaike information criterion, whose weight is the constant 2. */
        AIC;

        /**
         * Gives the weight the criterion carries.
         *
         * @param n number of observations
         * @param p number of candidate parents
         *
         * @return the weight lambda placed on each parameter
         */
        public double lambda(int n, int p) {
            // With n of 1 ln n is 0, so BIC and the two ln n rules give no penalty at all; ln n of
            // 0 is negative infinity.
            double lnN = Math.log(n);
            // Clamping p at 1 makes ln p zero rather than negative or infinite when there are no
            // candidate parents, so RIC and the ln p rules fall to zero.
            double lnP = Math.log(Math.max(1, p));
            switch (this) {
                case BIC:
                    return lnN;
                case CUBE_ROOT_P:
                    // Unlike the ln p rules, p is used unclamped here, so a negative p gives a
                    // negative weight.
                    return Math.cbrt(p);
                case RIC:
                    return 2 * lnP;
                case CORRECTED_RIC:
                    // the max keeps small candidate counts from pushing this negative
                    return 2 * (lnP + Math.max(0, Math.log(Math.max(1e-300, lnP))));
                case LOG_LOG_N_LOG_P:
                    // For n of 2 ln ln n is negative and is clamped to zero; it first turns
                    // positive at n = 16, where ln ln 16 is about 1.02.
                    return Math.max(0, Math.log(lnN)) * lnP;
                case LOG_N_LOG_P:
                    return lnN * lnP;
                case AIC:
                default:
                    return 2;
            }
        }

        /**
         * Resolves a criterion from a keyword, accepting gic1 to gic6 as aliases for the same rules.
         *
         * @param name the keyword; null or blank gives {@link #RIC}
         *
         * @return the corresponding rule
         *
         * @throws IllegalArgumentException if the keyword is not recognised
         */
        public static Rule parse(String name) {
            // Blank input counts as absent, so " " gives RIC, not an error.
            if (name == null || name.trim().isEmpty()) {
                return RIC;
            }
            // Locale.ROOT keeps case folding independent of the default locale, so "GIC1" resolves
            // the same everywhere.
            switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "bic":
                case "gic1":
                    return BIC;
                case "cuberootp":
                case "gic2":
                    return CUBE_ROOT_P;
                case "ric":
                case "gic3":
                    return RIC;
                case "correctedric":
                case "ricc":
                case "gic4":
                    return CORRECTED_RIC;
                case "loglognlogp":
                case "gic5":
                    return LOG_LOG_N_LOG_P;
                case "lognlogp":
                case "gic6":
                    return LOG_N_LOG_P;
                // AIC has no gic alias.
                case "aic":
                    return AIC;
                default:
                    throw new IllegalArgumentException("Unknown GIC rule '" + name
                            + "'; expected bic, cubeRootP, ric, correctedRic, logLogNLogP, logNLogP, aic, or gic1 to gic6");
            }
        }
    }

    /**
     * The base score, whose fit and parameter counts are used unchanged.
     */
    private final Score delegate;
    /**
     * The weight placed on each parameter.
     */
    private final double lambda;
    /**
     * The multiple of the weight that this score actually applies.
     */
    private final double discount;
    /**
     * Cached ln n, used to remove the base score's own BIC penalty.
     */
    private final double logSampleSize;
    /**
     * The rule or bound name, followed in toString by lambda and the discount.
     */
    private final String label;

    private PenaltyRuleScore(Score atDiscountOne, double lambda, double discount, String label) {
        // Written with a negated comparison so that NaN also fails; a discount of zero or below is
        // refused, as is infinity.
        if (!(discount > 0.0) || Double.isInfinite(discount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got " + discount);
        }
        this.delegate = atDiscountOne;
        this.lambda = lambda;
        this.discount = discount;
        // The base score charges ln n per parameter halved; keeping ln n lets localScore add that
        // charge back before applying the new weight.
        this.logSampleSize = Math.log(atDiscountOne.getSampleSize());
        this.label = label;
    }

    /**
     * Builds the score with the weight a named criterion requires.
     *
     * @param data     the data, whose size and number of variables the criterion is a function of
     * @param rule     the criterion
     * @param discount a multiple of the criterion's weight, so that 1 applies the criterion unchanged, below 1 admits more parents and above 1 fewer
     *
     * @return the score
     */
    public static PenaltyRuleScore gic(MixedDataset data, Rule rule, double discount) {
        // the base score at unit discount; its own penalty is replaced in localScore
        SemBicScore base = new SemBicScore(data, 1.0);
        // Candidate parents are every other variable; with one variable p is 0, which lambda
        // clamps for the ln p rules.
        double lambda = rule.lambda(base.getSampleSize(), base.getVariableCount() - 1);
        return new PenaltyRuleScore(base, lambda, discount, "GicScore(" + rule + ")");
    }

    /**
     * Builds the score whose weight is the value at which the Zhang–Shen bound meets a chosen risk level.
     *
     * @param data     the data, whose size and number of variables the bound is a function of
     * @param risk     the risk level, in (0, 1)
     * @param discount a multiple of the weight, so that 1 applies the bound unchanged
     *
     * @return the score
     */
    public static PenaltyRuleScore zhangShenBound(MixedDataset data, double risk, double discount) {
        // Negated comparisons also refuse NaN; both ends 0 and 1 are excluded, since r of 0 makes
        // the target 0 and the search never stops doubling.
        if (!(risk > 0.0) || !(risk < 1.0)) {
            throw new IllegalArgumentException("The risk bound must be in (0, 1), got " + risk);
        }
        // the base score at unit discount; its own penalty is replaced in localScore
        SemBicScore base = new SemBicScore(data, 1.0);
        // q is taken as the number of candidate parents of a variable
        double lambda = zhangShenLambda(risk, Math.max(1, base.getVariableCount() - 1));
        return new PenaltyRuleScore(base, lambda, discount, "ZsBoundScore(risk=" + risk + ")");
    }

    /**
     * Solves (1 + lambda^(1/2) exp(-(lambda - 1) / 2))^q = 1 + r for lambda above 1, where the left side falls as lambda grows.
     *
     * @param risk the risk level r, in (0, 1)
     * @param q    number of candidate parents
     *
     * @return the weight at which the bound equals the chosen level
     */
    static double zhangShenLambda(double risk, int q) {
        // The q-th root shares the risk across predictors; for r = 0.1 and q = 1 the target is
        // 0.1, for q = 10 about 0.0096.
        double target = Math.pow(1.0 + risk, 1.0 / q) - 1.0;
        // The bound equals 1 at lambda 1 and the target is below 1 for r in (0, 1), so the low end
        // always starts above the target.
        double low = 1.0;
        double high = 2.0;
        // the bound exceeds the target below its crossing, so raise the upper end until it falls under
        while (bound(high) > target) {
            high *= 2.0;
        }
        // bisect; the bound stays above the target at the lower end and at or below it at the upper
        for (int i = 0; i < 200 && high - low > 1e-12 * high; i++) {
            double middle = (low + high) / 2.0;
            if (bound(middle) > target) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2.0;
    }

    /**
     * The per-predictor term of the bound, which is compared with (1 + r)^(1/q) - 1.
     *
     * @param lambda the candidate weight
     *
     * @return lambda^(1/2) exp(-(lambda - 1) / 2), falling with the weight above 1
     */
    private static double bound(double lambda) {
        return Math.sqrt(lambda) * Math.exp(-(lambda - 1.0) / 2.0);
    }

    /**
     * Gives the weight this score applies.
     *
     * @return lambda
     */
    public double getLambda() {
        return lambda;
    }

    /**
     * The penalty for a count of free parameters under this weight, scaled by the discount.
     *
     * @param parameters the count of free parameters
     *
     * @return the penalty
     */
    private double charge(long parameters) {
        // Half of lambda per parameter, the same scaling as BIC's ln n / 2; with lambda 4,
        // discount 1 and 3 parameters the charge is 6.
        return discount * lambda * parameters / 2.0;
    }

    @Override
    public double localScore(int child, int[] parents) {
        // Infinite or NaN base scores are passed through unchanged, as adding the penalty would
        // not alter them.
        double base = delegate.localScore(child, parents);
        if (Double.isInfinite(base) || Double.isNaN(base)) {
            return base;
        }
        long parameters = delegate.freeParameters(child, parents);
        // replace BIC's weight, ln n, by the rule's weight
        return base + parameters * logSampleSize / 2.0 - charge(parameters);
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
        double base = delegate.supersetBound(child, parents);
        if (Double.isInfinite(base) || Double.isNaN(base)) {
            return base;
        }
        long parameters = delegate.freeParameters(child, parents);
        // the same replacement of the penalty as in localScore
        return base + parameters * logSampleSize / 2.0 - charge(parameters);
    }

    @Override
    public boolean isScoreEquivalent() {
        // The new weight depends on the parameter count only, as the base penalty does, so
        // equivalence is taken from the base.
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
        // This is the discount on lambda, not the base score's own discount, which is fixed at 1.
        return discount;
    }

    @Override
    public String toString() {
        return label + "(lambda=" + lambda + ", discount=" + discount + ")";
    }
}
