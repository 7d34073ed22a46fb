/*
 * Registers a one-argument parser function that pops a numeric rate and pushes its reciprocal;
 * rejecting a non-numeric operand is left to PresentValue.popDouble.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "mtbf(rate)" — mean time between failures, MTBF = 1/rate.
 */
public class Mtbf extends PostfixMathCommand {

    public Mtbf() {
        numberOfParameters = 1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: failure rate
        double rate = PresentValue.popDouble(stack);

        // A zero rate gives an infinite result under double division instead of an exception; a
        // rate of 0.5 gives 2.0.
        stack.push(1.0 / rate);
    }
    
}
