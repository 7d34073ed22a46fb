package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "prospect_value(x, alpha, beta, lambda)" — Tversky-Kahneman
 * prospect theory value function: x^alpha for gains (x >= 0) and
 * -lambda * (-x)^beta for losses.
 */
public class ProspectValue extends PostfixMathCommand {

    public ProspectValue() {
        numberOfParameters = 4;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: lambda (loss aversion)
        double lambda = PresentValue.popDouble(stack);
        // 2: beta (loss curvature)
        double beta = PresentValue.popDouble(stack);
        // 3: alpha (gain curvature)
        double alpha = PresentValue.popDouble(stack);
        // 4: x (gain > 0, loss < 0)
        double x = PresentValue.popDouble(stack);

        // Zero counts as a gain, so it gives 0^alpha. For example, x = -2 with beta 1 and lambda 2
        // gives -4.
        if (x >= 0.0) stack.push(Math.pow(x, alpha));
        else stack.push(-lambda * Math.pow(-x, beta));
    }
    
}
