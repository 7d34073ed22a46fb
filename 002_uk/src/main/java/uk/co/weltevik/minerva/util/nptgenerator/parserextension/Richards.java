package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "richards(t, upper, rate, onset, nu)" — Richards generalized
 * logistic curve: a five-parameter S-shaped growth/diffusion model,
 * upper * (1 + nu * exp(-rate*(t - onset)))^(-1/nu).
 * When nu > 0 the curve uses that nu; otherwise it falls back to the
 * plain logistic upper / (1 + exp(-rate*(t - onset))).
 */
public class Richards extends PostfixMathCommand {

    public Richards() {
        numberOfParameters = 5;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: nu
        double nu = PresentValue.popDouble(stack);
        // 2: onset time
        double t0 = PresentValue.popDouble(stack);
        // 3: rate
        double k = PresentValue.popDouble(stack);
        // 4: upper limit
        double upper = PresentValue.popDouble(stack);
        // 5: t (time)
        double t = PresentValue.popDouble(stack);

        // e is shared by both branches. Times before the onset make e greater than 1, and the
        // curve sits below its midpoint.
        double e = Math.exp(-k * (t - t0));
        double y;
        // The generalised form divides by nu, so it is used only when nu is strictly positive.
        if (nu > 0.0) {
            y = upper * Math.pow(1.0 + nu * e, -1.0 / nu);
        } else {
            // nu <= 0 falls back to the plain logistic
            y = upper / (1.0 + e);
        }
        stack.push(y);
    }
    
}
