package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code cpu(USL, mu, sigma)} → {@code (USL - mu) / (3·sigma)}.
 * One-sided upper capability — only the upper spec bound matters for
 * pass/fail. Pairs with {@link Cpl}.
 */
public class Cpu extends PostfixMathCommand {

    public Cpu() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of cpu(USL, mu, sigma), so sigma comes first.
        double sigma = PresentValue.popDouble(stack);
        double mu    = PresentValue.popDouble(stack);
        double usl   = PresentValue.popDouble(stack);
        // A mean above USL gives a negative result. Example: cpu(10, 7, 1) = 3 / 3 = 1.
        stack.push((usl - mu) / (3d * sigma));
    }
}
