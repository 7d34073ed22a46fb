/*
 * Prices a Black-Scholes European call on an asset with a continuous dividend yield q, as a
 * six-argument Jep function. It computes its own d1 and d2 because the BlackScholesSupport helpers
 * take no q.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsCallDiv(S,K,r,q,sigma,T)} — Black-Scholes call price with
 *       continuous dividend yield q.</li>
 * </ul>
 */
public class BsCallDiv extends PostfixMathCommand {
    public BsCallDiv() { numberOfParameters = 6; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Six arguments are popped last-first, so T comes off first and S last; q sits between r
        // and sigma.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double q = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        double sd = sigma * Math.sqrt(t);
        // q lowers the drift to r - q, and q=0 reproduces BsCall. Zero sigma or T makes sd zero
        // and d1 infinite or NaN.
        double d1 = (Math.log(s / k) + (r - q + 0.5 * sigma * sigma) * t) / sd;
        double d2 = d1 - sd;
        // The spot term is discounted by e^(-qT). Example S=K=100, r=q=0.05, sigma=0.2, T=1:
        // d1=0.1, d2=-0.1, price ≈ 0.9512*(53.98-46.02) ≈ 7.58.
        inputStack.push(s * Math.exp(-q * t) * BlackScholesSupport.normCdf(d1) - k * Math.exp(-r * t) * BlackScholesSupport.normCdf(d2));
    }
}
