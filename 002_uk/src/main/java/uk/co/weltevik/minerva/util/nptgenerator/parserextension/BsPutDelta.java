/*
 * Returns the Black-Scholes put delta as a five-argument Jep function, computed as the call delta
 * minus one.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsPutDelta(S,K,r,sigma,T)} — Black-Scholes put delta, N(d1) - 1.</li>
 * </ul>
 */
public class BsPutDelta extends PostfixMathCommand {
    public BsPutDelta() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Popped last-first, and all five values feed only d1.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        // N(d1) - 1 matches -N(-d1), because normCdf builds both tails from the same term. Example
        // S=K=100, r=0.05, sigma=0.2, T=1 gives 0.637 - 1 ≈ -0.363.
        inputStack.push(BlackScholesSupport.normCdf(BlackScholesSupport.d1(s, k, r, sigma, t)) - 1.0);
    }
}
