/*
 * Exposes bond convexity to the expression parser by taking three numbers off the stack. The
 * formula itself is delegated to BondMath.convexity.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code convexity(couponRate, rate, n)} → bond convexity.
 */
public class Convexity extends PostfixMathCommand {

    public Convexity() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // The last argument sits on top of the stack, so values are popped in reverse. The first
        // pop is n, then rate, then couponRate. Reordering these lines would swap the inputs.
        double n = PresentValue.popDouble(stack);
        double rate = PresentValue.popDouble(stack);
        double couponRate = PresentValue.popDouble(stack);
        stack.push(BondMath.convexity(couponRate, rate, n));
    }
}
