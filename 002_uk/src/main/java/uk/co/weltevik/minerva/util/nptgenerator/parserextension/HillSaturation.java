package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Hill saturation curve:
 * {@code hill(x, half, shape) = x^shape / (x^shape + half^shape)}. Rises from 0
 * to 1 and passes 0.5 at {@code x == half}; {@code shape} controls the
 * steepness.
 */
public class HillSaturation extends PostfixMathCommand {

	public HillSaturation() {
		this.numberOfParameters = 3; // x, half, shape
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: shape, half, then x.
		double shape = PresentValue.popDouble(stack);
		double half = PresentValue.popDouble(stack);
		double x = PresentValue.popDouble(stack);
		// Negated comparisons are used so that NaN also takes the early return. This keeps the pow
		// calls below to positive bases.
		if (!(x > 0.0)) { // x <= 0 (or NaN) -> no saturation yet
			stack.push(0.0);
			return;
		}
		if (!(half > 0.0)) { // half <= 0 (or NaN) -> already saturated
			stack.push(1.0);
			return;
		}
		double xs = Math.pow(x, shape);
		double hs = Math.pow(half, shape);
		// Example: x 2, half 2 gives 0.5 for any shape. With x 4, half 2, shape 2 the result is 16
		// / 20 = 0.8.
		stack.push(xs / (xs + hs));
	}
}
