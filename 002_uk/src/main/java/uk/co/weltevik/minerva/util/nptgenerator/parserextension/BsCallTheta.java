/*
 * Returns the Black-Scholes call theta as a five-argument Jep function, summing a volatility-decay
 * term and an interest term, both expressed per unit of T.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsCallTheta(S,K,r,sigma,T)} — Black-Scholes call theta.</li>
 * </ul>
 */
public class BsCallTheta extends PostfixMathCommand {
    public BsCallTheta() { numberOfParameters = 5; }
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
        double d2 = d1 - sigma * Math.sqrt(t);
        // term1 = -S n(d1) sigma / (2 sqrt T); it grows in size as T falls toward zero and divides
        // by zero at T=0.
        double term1 = -(s * BlackScholesSupport.normPdf(d1) * sigma) / (2.0 * Math.sqrt(t));
        // term2 = -r K e^(-rT) N(d2). Example S=K=100, r=0.05, sigma=0.2, T=1: term1 ≈
        // -100*0.3752*0.2/2 ≈ -3.75, term2 ≈ -2.66, so theta ≈ -6.41.
        double term2 = -r * k * Math.exp(-r * t) * BlackScholesSupport.normCdf(d2);
        inputStack.push(term1 + term2);
    }
}
