/*
 * Computes the capability index against both specification limits for the expression parser. It
 * pops four numbers and pushes the smaller of the upper-side and lower-side ratios.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code cpk(USL, LSL, mu, sigma)} → {@code min((USL - mu), (mu - LSL)) /
 * (3·sigma)}. Process capability vs. two-sided specification limits.
 */
public class Cpk extends PostfixMathCommand {

    public Cpk() {
        this.numberOfParameters = 4;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Arguments are popped in reverse of how they are written: sigma first, usl last.
        double sigma = PresentValue.popDouble(stack);
        double mu    = PresentValue.popDouble(stack);
        double lsl   = PresentValue.popDouble(stack);
        double usl   = PresentValue.popDouble(stack);
        double upper = (usl - mu) / (3d * sigma);
        double lower = (mu - lsl) / (3d * sigma);
        // For example, with USL 10, LSL 4, mu 8 and sigma 0.5, upper = 2/1.5 ≈ 1.333 and lower =
        // 4/1.5 ≈ 2.667. The nearer limit wins, giving 1.333.
        stack.push(Math.min(upper, lower));
    }
}
