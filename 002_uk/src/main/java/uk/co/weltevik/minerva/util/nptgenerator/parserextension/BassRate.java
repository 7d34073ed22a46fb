package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing Bass diffusion model adoption rate:
 * 'rate = M * (p+q)^2 * exp(-(p+q)*t) / (p * (1 + q/p * exp(-(p+q)*t))^2)'.
 * BassRate takes four parameters in the order: time (elapsed time),
 * p (innovation coefficient), q (imitation coefficient), and M (market
 * potential). Returns 0 when time or p is not positive (no adoption yet).
 */
public class BassRate extends PostfixMathCommand {

    public BassRate() {
        numberOfParameters = 4;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double m = PresentValue.popDouble(stack);
        final double q = PresentValue.popDouble(stack);
        final double p = PresentValue.popDouble(stack);
        final double t = PresentValue.popDouble(stack);

        // No adoption is possible before adoption begins, i.e. at t <= 0 or
        // with no external influence (p <= 0, which would divide by zero).
        if (!(t > 0.0 && p > 0.0)) {
            stack.push(0.0);
            return;
        }

        final double pq = p + q;
        final double e = Math.exp(-pq * t);
        final double denom = 1.0 + (q / p) * e;
        // This is the time derivative of the cumulative Bass expression with M factored out.
        final double f = (pq * pq / p) * e / (denom * denom);
        stack.push(m * f);
    }
}
