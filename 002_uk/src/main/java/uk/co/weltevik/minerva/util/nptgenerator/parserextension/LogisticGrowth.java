package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Logistic growth curve: {@code logisticgrowth(t, L, k, t0) = L / (1 +
 * exp(-k · (t - t0)))}. For positive {@code k}: near 0 well before the
 * midpoint {@code t0}, {@code L/2} at {@code t0}, approaching the ceiling
 * {@code L} asymptotically; {@code k} controls the steepness.
 */
public class LogisticGrowth extends PostfixMathCommand {

	public LogisticGrowth() {
		this.numberOfParameters = 4; // t, L, k, t0
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: t0, k, L, then t.
		double t0 = PresentValue.popDouble(stack);
		double k = PresentValue.popDouble(stack);
		double L = PresentValue.popDouble(stack);
		double t = PresentValue.popDouble(stack);
		// L / (1 + exp(-k*(t - t0))) -> 0 when t << t0, L/2 at t0, -> L when t >> t0
		stack.push(L / (1.0 + Math.exp(-k * (t - t0))));
	}
}
