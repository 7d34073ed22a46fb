package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code cpl(LSL, mu, sigma)} → {@code (mu - LSL) / (3·sigma)}. One-sided
 * lower capability — only the lower spec bound matters. Pairs with {@link Cpu}.
 */
public class Cpl extends PostfixMathCommand {

    public Cpl() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of cpl(LSL, mu, sigma), so sigma comes first.
        double sigma = PresentValue.popDouble(stack);
        double mu    = PresentValue.popDouble(stack);
        double lsl   = PresentValue.popDouble(stack);
        // A mean below LSL gives a negative result, and sigma of 0 gives an infinite one. Example:
        // cpl(4, 7, 1) = 3 / 3 = 1.
        stack.push((mu - lsl) / (3d * sigma));
    }
}
