/*
 * Pops every utility into an array, filling it from the last index so that call order is restored.
 * It then pushes the softmax weight of the first argument.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "softmaxShare(s0, s1, ...)" — the logit-choice share of the first
 * option among the supplied utilities:
 * exp(s0 - max) / sum(exp(si - max)), with the max subtracted for numerical
 * stability.
 */
public class SoftmaxShare extends PostfixMathCommand {

    public SoftmaxShare() {
        numberOfParameters = -1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        Object param;

        int nargs = curNumberOfParameters;
        if (nargs < 1) throw new EvaluationException("softmaxShare requires at least one utility argument");

        double[] s = new double[nargs];
        // Filling backwards matters because s[0] must hold the first written argument, which sits
        // deepest on the stack.
        for (int i = nargs - 1; i >= 0; i--) {
            param = stack.pop();
            if (!(param instanceof Number)) throw new EvaluationException("Invalid parameter type");
            s[i] = ((Number) param).doubleValue();
        }

        // Subtracting the maximum keeps every exponent at or below zero, so exp cannot overflow
        // and the largest term is exactly 1.
        double m = Double.NEGATIVE_INFINITY;
        for (double v : s) if (v > m) m = v;
        double denom = 0.0;
        for (double v : s) denom += Math.exp(v - m);
        // denom is at least 1 for finite input, so the 1/nargs fallback can apply only when a
        // utility is NaN or infinite. Example: utilities 0 and 0 give 0.5.
        double share = denom > 0.0 ? Math.exp(s[0] - m) / denom : 1.0 / nargs;
        stack.push(share);
    }
    
}
