package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Two-parameter utility form.
 * <ul>
 *   <li>{@code cara(c, alpha)} — Constant Absolute Risk Aversion utility,
 *       (1 - exp(-alpha*c)) / alpha.</li>
 * </ul>
 */
public class Cara extends PostfixMathCommand {

    public Cara() { numberOfParameters = 2; }

    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // The arguments pop in reverse: alpha is the last argument, so it comes off first.
        double alpha = PresentValue.popDouble(inputStack);
        double c = PresentValue.popDouble(inputStack);
        // Guard alpha ~ 0 to avoid div-by-zero: utility collapses to c.
        if (Math.abs(alpha) < 1e-12d) {
            // As alpha goes to 0, (1 - exp(-alpha*c))/alpha tends to c, so this keeps the function
            // continuous.
            inputStack.push(c);
            return;
        }
        // Negative alpha is allowed and gives a convex, risk-seeking form.
        inputStack.push((1.0 - Math.exp(-alpha * c)) / alpha);
    }
}
