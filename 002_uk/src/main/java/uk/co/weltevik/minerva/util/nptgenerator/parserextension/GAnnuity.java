package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Growing annuity factor:
 * {@code gannuity(rate, growth, periods)} - the present-value factor of an
 * annuity whose payment grows at {@code growth} per period, discounted at
 * {@code rate} for {@code periods} periods:
 * {@code (1 - ((1+g)/(1+r))^n) / (r - g)}, or {@code n/(1+r)} when
 * {@code r == g}.
 */
public class GAnnuity extends PostfixMathCommand {

	public GAnnuity() {
		this.numberOfParameters = 3; // rate, growth, periods
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: periods, then growth, then rate.
		double periods = PresentValue.popDouble(stack);
		double growth = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		double factor;
		// A tolerance is used instead of exact equality, because when rate and growth nearly
		// match, the denominator (rate - growth) gets tiny and the numerator loses precision.
		if (Math.abs(rate - growth) < 1.0E-12) {
			// Limit as r -> g (includes rate == growth == 0, the zero-rate case)
			factor = periods / (1.0 + rate);
		} else {
			// Example: rate 0.1, growth 0.05, periods 2 gives (1 - (1.05/1.1)^2) / 0.05 ≈ 1.7769.
			factor = (1.0 - Math.pow((1.0 + growth) / (1.0 + rate), periods))
					/ (rate - growth);
		}
		stack.push(factor);
	}
}
