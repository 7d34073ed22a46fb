/*
 * Returns the Black-Scholes call delta N(d1) as a five-argument Jep function, with no dividend
 * term.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option pricing.
 * <ul>
 *   <li>{@code bsCallDelta(S,K,r,sigma,T)} — Black-Scholes call delta, N(d1).</li>
 * </ul>
 */
public class BsCallDelta extends PostfixMathCommand {
    public BsCallDelta() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Arguments are popped last-first; K, r, sigma and T affect the result only through d1.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double s = PresentValue.popDouble(inputStack);
        double d1 = BlackScholesSupport.d1(s, k, r, sigma, t);
        // Example S=K=100, r=0.05, sigma=0.2, T=1: d1=0.35, so delta ≈ 0.637. This is the delta of
        // the BsCall price, not of BsCallDiv.
        inputStack.push(BlackScholesSupport.normCdf(d1));
    }
}
