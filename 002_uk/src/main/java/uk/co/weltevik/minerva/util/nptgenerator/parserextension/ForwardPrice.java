/*
 * Gives a continuously compounded forward price for the expression parser. It pops spot, rate and
 * t from the evaluation stack and pushes spot · exp(rate·t).
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code forwardPrice(spot, rate, t)} = {@code spot · exp(rate·t)} — continuous-
 * compounding forward price.
 */
public class ForwardPrice extends PostfixMathCommand {

    public ForwardPrice() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Values are popped in reverse argument order: t first, then the rate, then the spot.
        double t = PresentValue.popDouble(stack);
        double r = PresentValue.popDouble(stack);
        double s = PresentValue.popDouble(stack);
        // For example, spot 100, rate 0.03 and t 0.5 give 100 · exp(0.015) ≈ 101.51.
        stack.push(s * Math.exp(r * t));
    }
}
