/*
 * Pops the rate, then the time, and pushes the exponential survival probability.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "reliability_exp(t, rate)" — exponential survival S(t) = exp(-rate*t).
 */
public class ReliabilityExp extends PostfixMathCommand {

    public ReliabilityExp() {
        numberOfParameters = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: rate
        double rate = PresentValue.popDouble(stack);
        // 2: time
        double t = PresentValue.popDouble(stack);

        // Example: rate 0.01 and t 100 give exp(-1), about 0.368. A zero rate or zero time gives
        // 1, and a negative product yields values above 1.
        stack.push(Math.exp(-rate * t));
    }
    
}
