/*
 * Computes the closed-form Black-Scholes European call price as a five-argument Jep function,
 * using BlackScholesSupport for d1 and the normal CDF.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsCall(S,K,r,sigma,T)} — closed-form Black-Scholes call price.</li>
 * </ul>
 */
public class BsCall extends PostfixMathCommand {
    public BsCall() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Reverse order: T is on top of the stack and S is the last of the five popped.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        double d1 = BlackScholesSupport.d1(s, k, r, sigma, t);
        // d2 is derived from d1 here, so d1 is computed once. Example S=K=100, r=0.05, sigma=0.2,
        // T=1: d1=0.35, d2=0.15.
        double d2 = d1 - sigma * Math.sqrt(t);
        // Call = S N(d1) - K e^(-rT) N(d2); the example gives about 63.68 - 53.23 ≈ 10.45.
        inputStack.push(s * BlackScholesSupport.normCdf(d1) - k * Math.exp(-r * t) * BlackScholesSupport.normCdf(d2));
    }
}
