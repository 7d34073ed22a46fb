package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Constant Elasticity of Substitution production function.
 * <ul>
 *   <li>{@code ces(A, K, L, alpha, rho)} — Constant Elasticity of Substitution,
 *       A * (alpha*K^-rho + (1-alpha)*L^-rho)^(-1/rho).  Cobb-Douglas is used
 *       as the limit rho -> 0.</li>
 * </ul>
 */
public class Ces extends PostfixMathCommand {

    public Ces() { numberOfParameters = 5; }

    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Five arguments pop in reverse: rho, alpha, L, K, A.
        double rho = PresentValue.popDouble(inputStack);
        double alpha = PresentValue.popDouble(inputStack);
        double l = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double a = PresentValue.popDouble(inputStack);
        // Non-positive inputs return 0 rather than NaN from negative powers.
        if (k <= 0 || l <= 0) {
            inputStack.push(0.0d);
            return;
        }
        // Below 1e-12 the exponent -1/rho would overflow, so the Cobb-Douglas limit is used; it
        // matches cobbDouglas.
        if (Math.abs(rho) < 1e-12d) {
            // Cobb-Douglas limit
            inputStack.push(a * Math.pow(k, alpha) * Math.pow(l, 1.0d - alpha));
            return;
        }
        double inner = alpha * Math.pow(k, -rho) + (1.0d - alpha) * Math.pow(l, -rho);
        // Alpha outside [0, 1] can make the weighted sum non-positive, and a fractional power of
        // it would be NaN.
        if (inner <= 0.0d) {
            inputStack.push(0.0d);
            return;
        }
        // Example: A = 1, K = L = 4, alpha = 0.5, rho = 1 gives inner = 0.25 and output 4.
        inputStack.push(a * Math.pow(inner, -1.0d / rho));
    }
}
