/*
 * Evaluates the Cobb-Douglas production function A K^alpha L^(1-alpha) as a four-argument Jep
 * function, with exponents that sum to one.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Cobb-Douglas family.
 * <ul>
 *   <li>{@code cobbDouglas(A, K, L, alpha)} — A * K^alpha * L^(1-alpha).</li>
 * </ul>
 */
public class CobbDouglas extends PostfixMathCommand {

    public CobbDouglas() { numberOfParameters = 4; }

    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // alpha is on top of the stack, so it is popped first and A last.
        double alpha = PresentValue.popDouble(inputStack);
        double l = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double a = PresentValue.popDouble(inputStack);
        // A non-positive K or L returns 0, so Math.pow never sees a negative base with a
        // fractional exponent or a zero base with a negative exponent.
        if (k <= 0 || l <= 0) {
            inputStack.push(0.0d);
            return;
        }
        // Example A=2, K=16, L=1, alpha=0.5: 2*4*1 = 8. Doubling both K and L doubles the output
        // to 16.
        inputStack.push(a * Math.pow(k, alpha) * Math.pow(l, 1.0d - alpha));
    }
}
