package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "nominal_rate(effective_rate, m)" — the annualised nominal rate
 * that compounds to the given effective rate over m periods:
 * m * ((1+i)^(1/m) - 1).
 */
public class NominalRate extends PostfixMathCommand {

    public NominalRate() {
        numberOfParameters = 2;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);
        // m is popped before the effective rate because it was pushed last.
        double m = PresentValue.popDouble(stack);
        double ieff = PresentValue.popDouble(stack);
        // For example, an effective rate of 0.1025 with m = 2 gives 2 * (1.05 - 1) = 0.10.
        stack.push(m * (Math.pow(1.0 + ieff, 1.0 / m) - 1.0));
    }
}
