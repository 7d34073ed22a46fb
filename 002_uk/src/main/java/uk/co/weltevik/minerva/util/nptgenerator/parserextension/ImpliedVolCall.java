package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Implied volatility of a European call:
 * {@code impliedvolcall(price, s, k, r, t)} - solves the Black-Scholes implied
 * volatility from a call premium. {@code t} is time to maturity in years;
 * {@code r} is a continuously compounded annual rate.
 */
public class ImpliedVolCall extends PostfixMathCommand {

	public ImpliedVolCall() {
		this.numberOfParameters = 5; // price, s, k, r, t
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first, so t comes off first and price last, matching impliedvolcall(price,
		// s, k, r, t).
		double t = PresentValue.popDouble(stack);
		double r = PresentValue.popDouble(stack);
		double k = PresentValue.popDouble(stack);
		double s = PresentValue.popDouble(stack);
		double price = PresentValue.popDouble(stack);
		// The final true selects the call premium in the shared solver. ImpliedVolPut passes
		// false.
		stack.push(BlackScholesSupport.impliedVol(price, s, k, r, t, true));
	}
}
