/*
 * Returns the Black-Scholes call rho, the derivative of the call price with respect to r, as a
 * five-argument Jep function.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsCallRho(S,K,r,sigma,T)} — Black-Scholes call rho.</li>
 * </ul>
 */
public class BsCallRho extends PostfixMathCommand {
    public BsCallRho() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        // d2 comes from BlackScholesSupport, which recomputes d1 internally.
        double d2 = BlackScholesSupport.d2(s, k, r, sigma, t);
        // Rho = K T e^(-rT) N(d2), measured per 1.0 change in r. Example S=K=100, r=0.05,
        // sigma=0.2, T=1 gives 100*0.9512*0.5596 ≈ 53.23.
        inputStack.push(k * t * Math.exp(-r * t) * BlackScholesSupport.normCdf(d2));
    }
}
