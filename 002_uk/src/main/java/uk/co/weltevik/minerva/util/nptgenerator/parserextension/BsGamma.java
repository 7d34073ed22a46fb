/*
 * Returns the Black-Scholes gamma, the second derivative of the price with respect to S, as a
 * five-argument Jep function; calls and puts share this value.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsGamma(S,K,r,sigma,T)} — Black-Scholes gamma.</li>
 * </ul>
 */
public class BsGamma extends PostfixMathCommand {
    public BsGamma() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        // Only d1 is needed, and r enters the result through it alone.
        double d1 = BlackScholesSupport.d1(s, k, r, sigma, t);
        // Gamma = n(d1) / (S sigma sqrt T); S=K=100, r=0.05, sigma=0.2, T=1 gives 0.3752/20 ≈
        // 0.0188. A zero S, sigma or T makes the denominator zero.
        inputStack.push(BlackScholesSupport.normPdf(d1) / (s * sigma * Math.sqrt(t)));
    }
}
