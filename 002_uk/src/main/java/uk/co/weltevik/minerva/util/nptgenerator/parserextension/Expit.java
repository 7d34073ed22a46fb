package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code expit(x)} → {@code 1 / (1 + exp(-x))}. Sigmoid; the standard
 * mapping from a linear predictor on (-∞, ∞) to a probability in (0, 1).
 * Used heavily in logistic regression and as a soft activation in
 * neural networks.
 */
public class Expit extends PostfixMathCommand {

    public Expit() {
        this.numberOfParameters = 1;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double x = PresentValue.popDouble(stack);
        // For very negative x, exp overflows to Infinity and the result is 0. For very positive x,
        // the result rounds to 1. Example: x = 0 gives 0.5.
        stack.push(1d / (1d + Math.exp(-x)));
    }
}
