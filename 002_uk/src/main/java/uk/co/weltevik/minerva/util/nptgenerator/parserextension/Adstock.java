package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing a carry-over / adstock process:
 * adstock = spend + decay * priorAdstock. Adstock
 * takes three parameters in the order: spend (latest campaign
 * spend), priorAdstock (carried over prior adstock level), and decayRate
 * (carry-over factor in 0..1).
 */
public class Adstock extends PostfixMathCommand {

    public Adstock() {
        numberOfParameters = 3;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        // Arguments come off the stack in reverse, so the last parameter, decayRate, is popped
        // first.
        final double decayRate = PresentValue.popDouble(stack);
        final double priorAdstock = PresentValue.popDouble(stack);
        final double spend = PresentValue.popDouble(stack);

        // With spend 100, priorAdstock 50 and decayRate 0.5 this pushes 125.
        stack.push(spend + decayRate * priorAdstock);
    }
}
