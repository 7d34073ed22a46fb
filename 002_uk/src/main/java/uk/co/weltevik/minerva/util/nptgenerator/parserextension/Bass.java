package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing Bass diffusion model cumulative new adopters:
 * 'adopters = M * (1 - exp(-(p+q)*t)) / (1 + q/p * exp(-(p+q)*t))'.
 * Bass takes four parameters in the order: time (elapsed time),
 * p (innovation coefficient / coefficient of external influence), q
 * (imitation coefficient / coefficient of internal influence), and M (market
 * potential / total cumulative adopters). Returns 0 when time or p is not
 * positive (no adoption has begun).
 */
public class Bass extends PostfixMathCommand {

    public Bass() {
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

        // No cumulative adoption is possible before adoption begins, i.e. at
        // t <= 0 or with no external influence (p <= 0).
        if (!(t > 0.0 && p > 0.0)) {
            stack.push(0.0);
            return;
        }

        final double pq = p + q;
        final double e = Math.exp(-pq * t);
        // At large t, e tends to 0 and f tends to 1, so adopters approach M.
        final double f = (1.0 - e) / (1.0 + (q / p) * e);
        stack.push(m * f);
    }
}
