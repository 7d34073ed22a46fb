package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension for the Bass model time of peak adoption:
 * 't* = ln(q/p) / (p+q)'. BassPeakTime takes two parameters in the
 * order: p (innovation coefficient), and q (imitation coefficient). Returns
 * 0 if p <= 0 or q <= p (the model never reaches a peak).
 */
public class BassPeakTime extends PostfixMathCommand {

    public BassPeakTime() {
        numberOfParameters = 2;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double q = PresentValue.popDouble(stack);
        final double p = PresentValue.popDouble(stack);

        // For p 0.03 and q 0.38 this gives ln(12.667)/0.41, about 6.19.
        final double tStar = (p > 0.0 && q > p) ? (Math.log(q / p) / (p + q)) : 0.0;

        stack.push(tStar);
    }
}
