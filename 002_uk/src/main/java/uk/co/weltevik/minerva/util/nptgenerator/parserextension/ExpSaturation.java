package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code expSaturation(spend, halfEffect)} =
 * {@code 1 - exp(-spend / halfEffect)} — exponential saturation curve.
 * Saturates from 0 (spend → 0) to 1 (spend → ∞)
 * with the half-response reached at {@code spend = halfEffect · ln 2}.
 *
 * <p>Single-parameter shape with no threshold; models diminishing returns.
 */
public class ExpSaturation extends PostfixMathCommand {

    public ExpSaturation() {
        this.numberOfParameters = 2;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double halfEffect = PresentValue.popDouble(stack);
        double spend      = PresentValue.popDouble(stack);
        // The negated comparison also routes NaN spend to 0.
        if (!(spend > 0d)) {
            stack.push(0d);           // spend ≤ 0 → no effect (handles NaN too)
            return;
        }
        // A zero, negative or NaN halfEffect returns 1 before the division can run.
        if (!(halfEffect > 0d)) {
            stack.push(1d);           // saturates instantly; defensive only
            return;
        }
        // Example: spend equal to halfEffect gives 1 - e^-1 ≈ 0.632.
        stack.push(1d - Math.exp(-spend / halfEffect));
    }
}
