package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Gompertz curve: {@code gompertz(t, a, b, c) = a · exp(-b · exp(-c · t))} -
 * a growth-to-asymptote-{@code a} curve with a slower initial rise than the
 * logistic.
 */
public class Gompertz extends PostfixMathCommand {

	public Gompertz() {
		this.numberOfParameters = 4; // t, a, b, c
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: c, b, a, then t, the reverse of gompertz(t, a, b, c).
		double c = PresentValue.popDouble(stack);
		double b = PresentValue.popDouble(stack);
		double a = PresentValue.popDouble(stack);
		double t = PresentValue.popDouble(stack);
		// At t = 0 the value is a * exp(-b). For positive b and c it rises toward a as t grows.
		// Example: a 10, b 1, t 0 gives 10 * e^-1 ≈ 3.679.
		stack.push(a * Math.exp(-b * Math.exp(-c * t)));
	}
}
