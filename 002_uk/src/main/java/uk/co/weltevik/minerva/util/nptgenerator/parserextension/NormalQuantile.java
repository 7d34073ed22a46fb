/*
 * Provides the probit parser function. It pops one operand and rejects non-numbers and values
 * outside the open interval (0,1). It then pushes the standard-normal quantile computed by the
 * Colt Probability class.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import cern.jet.stat.Probability;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "probit(p)" — the standard-normal quantile, inverse of phi().
 */
public class NormalQuantile extends PostfixMathCommand {

    /**
     * The name under which the function is exposed, which getOperatorName() also returns.
     */
    public static final String OPERATOR_NAME = "probit";

    public NormalQuantile() { numberOfParameters = 1; }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        // The single operand is popped directly without a checkStack call, so the stack must
        // already hold it.
        Object param = stack.pop();
        if (!(param instanceof Number)) {
            throw new EvaluationException("probit() requires a number, but was given "
                + (param == null ? "null" : param.getClass().getSimpleName()) + ".");
        }
        double p = ((Number) param).doubleValue();
        // NaN fails every ordinary comparison, so it is tested on its own. The endpoints 0 and 1
        // are excluded because the quantile there is infinite. For example, p = 0.975 passes and
        // yields about 1.96.
        if (Double.isNaN(p) || p <= 0.0 || p >= 1.0) {
            throw new EvaluationException("probit(" + p
                + ") is undefined: the argument must be a probability strictly between 0 and 1.");
        }
        // normalInverse(p) = F^-1(p); the inverse of this parser's
        // phi() = normal cdf, so probit(phi(z)) recovers z.
        stack.push(Probability.normalInverse(p));
    }

    public static String getOperatorName() { return OPERATOR_NAME; }
}
