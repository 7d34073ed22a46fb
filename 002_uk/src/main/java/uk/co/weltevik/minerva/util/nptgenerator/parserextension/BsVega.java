/*
 * Returns the Black-Scholes vega, the price change per unit change in sigma, as a five-argument
 * Jep function shared by calls and puts.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsVega(S,K,r,sigma,T)} — Black-Scholes vega.</li>
 * </ul>
 */
public class BsVega extends PostfixMathCommand {
    public BsVega() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        // d1 is the only intermediate value; r and K affect the result only through it.
        double d1 = BlackScholesSupport.d1(s, k, r, sigma, t);
        // Vega = S n(d1) sqrt T per 1.0 of sigma, so a one-point move is this divided by 100.
        // Example S=K=100, r=0.05, sigma=0.2, T=1 gives 100*0.3752 ≈ 37.52.
        inputStack.push(s * BlackScholesSupport.normPdf(d1) * Math.sqrt(t));
    }
}
