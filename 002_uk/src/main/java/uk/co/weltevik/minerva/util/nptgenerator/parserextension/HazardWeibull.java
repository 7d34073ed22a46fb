package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Weibull hazard (failure-rate) function:
 * {@code hazardweibull(t, shape, scale) = (shape/scale) · (t/scale)^(shape-1)},
 * i.e. {@code f(t) / (1 - F(t))}. {@code shape < 1} gives a decreasing hazard
 * (infant mortality), {@code > 1} an increasing one, and {@code == 1} a
 * constant hazard (which reduces to the Exponential(1/scale) rate). Where the
 * time {@code t} is 0 the hazard is 0 (when {@code shape > 1}),
 * {@code +Infinity} (when {@code shape < 1}) or the constant {@code 1/scale}
 * (when {@code shape == 1}).
 */
public class HazardWeibull extends PostfixMathCommand {

	public HazardWeibull() {
		this.numberOfParameters = 3; // t, shape, scale
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: scale, shape, then t.
		double scale = PresentValue.popDouble(stack);
		double shape = PresentValue.popDouble(stack);
		double t = PresentValue.popDouble(stack);
		// (shape/scale) * (t/scale)^(shape-1); at t == 0 the power term is 0^(shape-1):
		// infinite for shape < 1, 1 for shape == 1, 0 for shape > 1.
		stack.push((shape / scale) * Math.pow(t / scale, shape - 1.0));
	}
}
