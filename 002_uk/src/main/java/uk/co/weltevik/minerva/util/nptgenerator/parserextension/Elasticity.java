package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code elasticity(Q1, Q0, P1, P0)} — midpoint price elasticity of demand:
 * ({@code dQ/Q_mid}) / ({@code dP/P_mid}).
 *
 * <p>Returns 0 when either midpoint is zero or the price does not change
 * (degenerate), instead of NaN.
 */
public class Elasticity extends PostfixMathCommand {

    public Elasticity() {
        this.numberOfParameters = 4;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of elasticity(Q1, Q0, P1, P0), so p0 comes first.
        double p0 = PresentValue.popDouble(stack);
        double p1 = PresentValue.popDouble(stack);
        double q0 = PresentValue.popDouble(stack);
        double q1 = PresentValue.popDouble(stack);

        double avgQ = (q1 + q0) / 2d;
        double avgP = (p1 + p0) / 2d;
        double dP   = p1 - p0;
        // Any zero denominator returns 0 instead of NaN or Infinity.
        if (avgQ == 0d || avgP == 0d || dP == 0d) {
            stack.push(0d);
        } else {
            // Example: Q moves 10 to 8 and P moves 1 to 2: (-2 / 9) / (1 / 1.5) ≈ -0.333.
            double pctQ = (q1 - q0) / avgQ;
            double pctP = dP / avgP;
            stack.push(pctQ / pctP);
        }
    }
}
