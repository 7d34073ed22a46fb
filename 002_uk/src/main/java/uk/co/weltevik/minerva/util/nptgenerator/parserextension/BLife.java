package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension for the B-life (percentile life) function: the time t at
 * which the cumulative Weibull failure probability equals p. From
 * F(t) = 1 - exp(-(t/scale)^shape) = p:
 * t = scale * (-ln(1 - p))^(1/shape). BLife takes three parameters in the
 * order: p (failure probability, 0..1), shape, and scale. p = 0 returns 0;
 * p = 1 returns infinity.
 */
public class BLife extends PostfixMathCommand {

    public BLife() {
        numberOfParameters = 3;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        // Parameters are popped in reverse order: scale, then shape, then p.
        final double scale = PresentValue.popDouble(stack);
        final double shape = PresentValue.popDouble(stack);
        final double p = PresentValue.popDouble(stack);

        // No range check is done: p above 1 makes the log NaN, and shape 0 gives an exponent of
        // infinity.
        stack.push(scale * Math.pow(-Math.log(1.0 - p), 1.0 / shape));
    }
}
