package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code cpm(USL, LSL, mu, sigma, target)} → Taguchi's Cpm:
 * {@code (USL - LSL) / (6 · sqrt(sigma² + (mu - target)²))}.
 *
 * <p>Accounts for off-target shift in capability calculation — penalises
 * processes whose mean has drifted from the centring target.
 */
public class Cpm extends PostfixMathCommand {

    public Cpm() {
        this.numberOfParameters = 5;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of cpm(USL, LSL, mu, sigma, target), so target, the fifth argument,
        // comes off first.
        double target = PresentValue.popDouble(stack);
        double sigma  = PresentValue.popDouble(stack);
        double mu     = PresentValue.popDouble(stack);
        double lsl    = PresentValue.popDouble(stack);
        double usl    = PresentValue.popDouble(stack);

        // Off-target drift counts like extra spread, e.g. sigma 1 with mu - target of 1 gives 6 ·
        // sqrt(2) ≈ 8.49.
        double denom = 6d * Math.sqrt(sigma * sigma + (mu - target) * (mu - target));
        stack.push((usl - lsl) / denom);
    }
}
