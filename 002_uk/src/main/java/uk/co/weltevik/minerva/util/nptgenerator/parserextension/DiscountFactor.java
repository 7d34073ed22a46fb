package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code discountFactor(rate, n)} = {@code 1 / (1 + rate)^n} — annual-
 * compounding discount factor for a single cash-flow {@code n} periods
 * in the future.
 */
public class DiscountFactor extends PostfixMathCommand {

    public DiscountFactor() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of the call order, so n comes first.
        double n    = PresentValue.popDouble(stack);
        double rate = PresentValue.popDouble(stack);
        // Example: rate 0.1 and n = 2 give 1 / 1.21 ≈ 0.826. A rate of -1 makes the base zero.
        stack.push(1d / Math.pow(1d + rate, n));
    }
}
