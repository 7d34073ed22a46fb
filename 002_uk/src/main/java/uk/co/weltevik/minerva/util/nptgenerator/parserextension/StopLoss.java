/*
 * Pops the deductible, then the loss, and pushes the excess of the loss over the deductible,
 * floored at zero.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "stop_loss(loss, deductible)" — the per-risk stop-loss / excess 
 * insurance payout: max(loss - deductible, 0).
 */
public class StopLoss extends PostfixMathCommand {

    public StopLoss() {
        numberOfParameters = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: deductible
        double deductible = PresentValue.popDouble(stack);
        // 2: loss
        double loss = PresentValue.popDouble(stack);

        // Example: a loss of 1200 with a deductible of 500 pays 700, while a loss of 400 pays 0. A
        // negative deductible increases the payout.
        stack.push(Math.max(loss - deductible, 0.0));
    }
    
}
