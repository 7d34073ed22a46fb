/*
 * Prices a Black-Scholes European put with a continuous dividend yield q as a six-argument Jep
 * function. It computes d1 and d2 inline because the BlackScholesSupport helpers take no q.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsPutDiv(S,K,r,q,sigma,T)} — Black-Scholes put price with
 *       continuous dividend yield q.</li>
 * </ul>
 */
public class BsPutDiv extends PostfixMathCommand {
    public BsPutDiv() { numberOfParameters = 6; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // T is popped first and S last; q comes between r and sigma in the argument list.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double q = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        double sd = sigma * Math.sqrt(t);
        // Uses the same d1 as BsCallDiv with drift r - q, and q=0 reproduces BsPut. An sd of zero
        // makes d1 infinite or NaN.
        double d1 = (Math.log(s / k) + (r - q + 0.5 * sigma * sigma) * t) / sd;
        double d2 = d1 - sd;
        // K is discounted by e^(-rT) and S by e^(-qT). Example S=K=100, r=q=0.05, sigma=0.2, T=1:
        // d1=0.1, d2=-0.1, put ≈ 0.9512*(53.98-46.02) ≈ 7.58, equal to the matching call.
        inputStack.push(k * Math.exp(-r * t) * BlackScholesSupport.normCdf(-d2) - s * Math.exp(-q * t) * BlackScholesSupport.normCdf(-d1));
    }
}
