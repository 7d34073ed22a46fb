package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "reliability_weibull(t, shape, scale)" — Weibull survival
 * S(t) = exp(-(t/scale)^shape). Note the argument ORDER: time, then
 * shape, then scale.
 */
public class ReliabilityWeibull extends PostfixMathCommand {

    public ReliabilityWeibull() {
        numberOfParameters = 3;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: scale (Weibull lambda)
        double lambda = PresentValue.popDouble(stack);
        // 2: shape (Weibull k)
        double k = PresentValue.popDouble(stack);
        // 3: time
        double t = PresentValue.popDouble(stack);

        // For example, t equal to scale gives exp(-1) for any shape.
        stack.push(Math.exp(-Math.pow(t / lambda, k)));
    }
    
}
