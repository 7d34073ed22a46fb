package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "perpetuity(cf, rate)" — present value of a level perpetuity
 * cf/rate, valid when rate > 0.
 */
public class Perpetuity extends PostfixMathCommand {

    public Perpetuity() {
        numberOfParameters = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: discount rate
        double rate = PresentValue.popDouble(stack);
        // 2: coupon/cash-flow amount
        double cf = PresentValue.popDouble(stack);

        // A rate of 0 gives an infinite or NaN result here rather than an exception. For example,
        // cf 5 at rate 0.05 gives 100.
        stack.push(cf / rate);
    }
    
}
