package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Hyperbolic discount factor:
 * {@code hyperbolic(t, k) = 1 / (1 + k * t)}, valid for {@code k * t > -1}.
 * A behavioural alternative to exponential discounting; approaches zero slowly
 * (like a power law) for large {@code k * t}. At {@code k * t <= -1} (where
 * the denominator is zero or negative) it returns 0. {@code k} is the
 * discount-rate parameter.
 */
public class HyperbolicDiscount extends PostfixMathCommand {

	public HyperbolicDiscount() {
		this.numberOfParameters = 2; // t, k
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: k, then t.
		double k = PresentValue.popDouble(stack);
		double t = PresentValue.popDouble(stack);
		double denom = 1.0 + k * t;
		// At kt <= -1 the discount factor is undefined (zero/negative denominator);
		// return 0 rather than NaN or a negative number.
		if (denom <= 0.0) {
			stack.push(0.0);
			return;
		}
		// Example: t 2, k 0.5 gives 1 / 2 = 0.5.
		stack.push(1.0 / denom);
	}
}
