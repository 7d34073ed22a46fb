/*
 * Prices a European put on a futures or forward under Black-76 as a five-argument Jep function,
 * popping F, K, r, sigma and T from the evaluation stack and pushing one price back.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * European option on a futures/forward (Black 1976) put.
 * <ul>
 *   <li>{@code black76put(F,K,r,sigma,T)} — Black-76 put price.</li>
 * </ul>
 */
public class Black76Put extends PostfixMathCommand {
    public Black76Put() { numberOfParameters = 5; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Arguments come off in reverse order, so T is popped first and F last.
        double t = PresentValue.popDouble(inputStack);
        double sigma = PresentValue.popDouble(inputStack);
        double r = PresentValue.popDouble(inputStack);
        double k = PresentValue.popDouble(inputStack);
        double f = PresentValue.popDouble(inputStack);
        // If sigma or T is zero, sd is zero and d1 becomes infinite or NaN.
        double sd = sigma * Math.sqrt(t);
        // d1 has no r term: r only discounts the payoff below. Example F=K=100, sigma=0.2, T=1:
        // sd=0.2, d1=0.1, d2=-0.1.
        double d1 = (Math.log(f / k) + 0.5 * sigma * sigma * t) / sd;
        double d2 = d1 - sd;
        // Put = e^(-rT)(K N(-d2) - F N(-d1)); with the example and r=0.05 this is about
        // 0.9512*100*(0.5398-0.4602) ≈ 7.58.
        inputStack.push(Math.exp(-r * t) * (k * BlackScholesSupport.normCdf(-d2) - f * BlackScholesSupport.normCdf(-d1)));
    }
}
