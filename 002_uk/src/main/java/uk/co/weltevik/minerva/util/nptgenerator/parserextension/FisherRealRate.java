/*
 * Converts a nominal rate and an inflation rate into a real rate for the expression parser. It
 * pops both values and pushes (1 + nominal) / (1 + inflation) - 1.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code fisherRealRate(nominal, inflation)} = {@code (1 + nominal) / (1 + inflation) - 1}.
 */
public class FisherRealRate extends PostfixMathCommand {

    public FisherRealRate() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double inflation = PresentValue.popDouble(stack);
        double nominal   = PresentValue.popDouble(stack);
        double denom = 1d + inflation;
        // Inflation of exactly -1 would make the divisor zero. In that case the function pushes 0
        // rather than an infinite or NaN result.
        if (denom == 0d) {
            stack.push(0d);
        } else {
            // For example, nominal 0.05 and inflation 0.02 give 1.05 / 1.02 - 1 ≈ 0.0294. This is
            // slightly below the simple difference of 0.03.
            stack.push((1d + nominal) / denom - 1d);
        }
    }
}
