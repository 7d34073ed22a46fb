package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code effectiveRate(rate, m)} = {@code (1 + rate/m)^m - 1} — converts a
 * nominal annual rate compounded {@code m} times per year into an effective
 * annual rate.
 */
public class EffectiveRate extends PostfixMathCommand {

    public EffectiveRate() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of the call order, so m comes first.
        double m       = PresentValue.popDouble(stack);
        double nominal = PresentValue.popDouble(stack);
        // Example: 0.12 compounded 12 times a year gives 1.01^12 - 1 ≈ 0.1268. An m of 0 gives
        // NaN.
        stack.push(Math.pow(1d + nominal / m, m) - 1d);
    }
}
