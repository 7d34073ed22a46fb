package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "mttf_weibull(shape, scale)" — the Weibull mean time to failure, 
 * scale * Γ(1 + 1/shape) — the expectation of the lifetime
 * distribution.
 */
public class MttfWeibull extends PostfixMathCommand {

    public MttfWeibull() {
        numberOfParameters = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        // checkStack runs before the pops, so a wrong argument count is reported before any
        // operand is consumed.
        checkStack(stack);

        // 1: scale (Weibull lambda)
        double lambda = PresentValue.popDouble(stack);
        // 2: shape (Weibull k)
        double k = PresentValue.popDouble(stack);

        // The scale is popped first because it is the last argument. For example, with shape 1 the
        // result is scale * Γ(2), which equals scale.
        stack.push(lambda * GammaSupport.gamma(1.0 + 1.0 / k));
    }
    
}
