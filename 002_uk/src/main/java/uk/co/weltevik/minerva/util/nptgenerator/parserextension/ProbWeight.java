/*
 * Computes a probability-weighting curve from two popped operands, gamma on top and p below. It
 * handles the endpoints first and then applies the power formula.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "prob_weight(p, gamma)" — Tversky-Kahneman probability weighting
 * w(p) = p^g / (p^g + (1-p)^g)^(1/g). w(0)=0 and w(1)=1.
 */
public class ProbWeight extends PostfixMathCommand {

    public ProbWeight() {
        numberOfParameters = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: gamma
        double gamma = PresentValue.popDouble(stack);
        // 2: p
        double p = PresentValue.popDouble(stack);

        // Values at or beyond the ends are returned as 0 or 1, which also keeps Math.pow away from
        // negative bases.
        if (p <= 0.0) { stack.push(0.0); return; }
        if (p >= 1.0) { stack.push(1.0); return; }
        double num = Math.pow(p, gamma);
        double den = Math.pow(num + Math.pow(1.0 - p, gamma), 1.0 / gamma);
        // If the denominator is zero or NaN, the unweighted p is pushed. Example: p = 0.5 and
        // gamma = 1 give num 0.5, den 1, result 0.5.
        stack.push(den > 0.0 ? num / den : p);
    }
    
}
