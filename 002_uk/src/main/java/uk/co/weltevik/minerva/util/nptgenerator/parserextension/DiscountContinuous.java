/*
 * Gives the continuously compounded discount factor for the expression parser. It pops t and rate
 * and pushes exp(-rate·t).
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code discountContinuous(rate, t)} = {@code exp(-rate·t)} — continuously-
 * compounded discount factor.
 */
public class DiscountContinuous extends PostfixMathCommand {

    public DiscountContinuous() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // The second argument is on top of the stack, so t is popped before rate.
        double t    = PresentValue.popDouble(stack);
        double rate = PresentValue.popDouble(stack);
        // For example, rate 0.05 and t 2 give exp(-0.1) ≈ 0.9048. A negative rate or time gives a
        // factor above 1.
        stack.push(Math.exp(-rate * t));
    }
}
