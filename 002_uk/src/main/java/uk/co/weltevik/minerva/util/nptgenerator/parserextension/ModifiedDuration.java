package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "modified_duration(cf, rate, t)" — Macaulay duration divided by 
 * (1 + rate); measures bond price-yield elasticity.
 */
public class ModifiedDuration extends PostfixMathCommand {

    public ModifiedDuration() {
        numberOfParameters = 3;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: time (last argument, top of the stack)
        double t = PresentValue.popDouble(stack);
        // 2: discount rate
        double rate = PresentValue.popDouble(stack);
        // 3: coupon/cash-flow amount
        double cf = PresentValue.popDouble(stack);

        // Arguments come off the stack in reverse order, so t is popped first and cf last. The
        // result is the Macaulay figure scaled by 1/(1+rate); for example, 4.0 at rate 0.05 gives
        // about 3.81.
        stack.push(BondMath.macaulay(cf, rate, t) / (1.0 + rate));
    }
    
}
