/*
 * Returns the Black-Scholes put rho, the sensitivity of the put price to r, as a five-argument Jep
 * function.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsPutRho(S,K,r,sigma,T)} — Black-Scholes put rho.</li>
 * </ul>
 */
public class BsPutRho extends PostfixMathCommand {
    public BsPutRho() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        // d2 is taken from BlackScholesSupport, which recomputes d1 inside.
        double d2 = BlackScholesSupport.d2(s, k, r, sigma, t);
        // Rho = -K T e^(-rT) N(-d2); S=K=100, r=0.05, sigma=0.2, T=1 gives -100*0.9512*0.4404 ≈
        // -41.89. Call rho minus put rho equals K T e^(-rT).
        inputStack.push(-k * t * Math.exp(-r * t) * BlackScholesSupport.normCdf(-d2));
    }
}
