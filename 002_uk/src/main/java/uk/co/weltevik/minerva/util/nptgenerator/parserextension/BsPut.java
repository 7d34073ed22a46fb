/*
 * Computes the closed-form Black-Scholes European put price as a five-argument Jep function,
 * mirroring BsCall with N(-d1) and N(-d2).
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsPut(S,K,r,sigma,T)} — closed-form Black-Scholes put price.</li>
 * </ul>
 */
public class BsPut extends PostfixMathCommand {
    public BsPut() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        double d1 = BlackScholesSupport.d1(s, k, r, sigma, t);
        // d2 is derived from d1, so d1 is evaluated once. Example S=K=100, r=0.05, sigma=0.2, T=1:
        // d1=0.35, d2=0.15.
        double d2 = d1 - sigma * Math.sqrt(t);
        // Put = K e^(-rT) N(-d2) - S N(-d1). The example gives about 41.89 - 36.32 ≈ 5.57, and
        // BsCall's 10.45 minus this equals S - K e^(-rT) ≈ 4.88.
        inputStack.push(k * Math.exp(-r * t) * BlackScholesSupport.normCdf(-d2) - s * BlackScholesSupport.normCdf(-d1));
    }
}
