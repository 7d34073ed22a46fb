package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "real_value(nominal_fv, inflation, t)" — the real present value of
 * a nominal cash flow discounted at the real rate implied by a fixed
 * inflation rate: nominal_fv / (1+inflation)^t. Returns 0 when
 * 1+inflation is not positive.
 */
public class RealValue extends PostfixMathCommand {

    public RealValue() {
        numberOfParameters = 3;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: time in years
        double t = PresentValue.popDouble(stack);
        // 2: inflation rate
        double inflation = PresentValue.popDouble(stack);
        // 3: nominal future value
        double nominalFv = PresentValue.popDouble(stack);

        double base = 1.0 + inflation;
        // A base of zero or below returns 0 because a fractional power of a negative base would be
        // NaN.
        if (base <= 0.0) { stack.push(0.0); return; }
        // For example, nominal 110 with inflation 0.1 and t 1 gives 100.
        stack.push(nominalFv / Math.pow(base, t));
    }
    
}
