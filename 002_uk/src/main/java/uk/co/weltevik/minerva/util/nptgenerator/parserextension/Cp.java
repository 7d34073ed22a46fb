package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code cp(USL, LSL, sigma)} → {@code (USL - LSL) / (6·sigma)}.
 * Textbook process capability — ignores the mean's distance from spec
 * midpoint. That's {@link Cpk}'s job. This is the "if the process were
 * centred, how capable would it be" figure.
 */
public class Cp extends PostfixMathCommand {

    public Cp() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of cp(USL, LSL, sigma), so sigma comes first.
        double sigma = PresentValue.popDouble(stack);
        double lsl   = PresentValue.popDouble(stack);
        double usl   = PresentValue.popDouble(stack);
        // No guard on sigma: zero gives an infinite value, or NaN when USL equals LSL. Example:
        // cp(10, 4, 1) = 6 / 6 = 1.
        stack.push((usl - lsl) / (6d * sigma));
    }
}
