package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Gini inequality coefficient:
 * {@code gini(x1, x2, ...)} - a measure 0..1 of how unequally a set of values
 * is spread, using the relative mean absolute difference
 * {@code sum_{i,j} |x_i - x_j| / (2 n^2 mean)}. 0 for a single value or when
 * all values are equal; approaches 1 for extreme inequality. Pure arithmetic.
 */
public class Gini extends PostfixMathCommand {

	public Gini() {
		this.numberOfParameters = -1; // variable number
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		// The arity is variable, so the count comes from curNumberOfParameters and not from
		// checkStack.
		int n = curNumberOfParameters;
		// A single value (or none) has no inequality by definition.
		if (n < 2) {
			// Any single argument is still popped, so the stack stays balanced before the 0 is
			// pushed.
			for (int i = 0; i < n; i++) {
				stack.pop();
			}
			stack.push(0.0);
			return;
		}
		double[] x = new double[n];
		// Filled from the back so that x keeps call order. The coefficient does not depend on that
		// order, but the type check stops at the first non-number.
		for (int i = n - 1; i >= 0; i--) {
			Object param = stack.pop();
			if (!(param instanceof Number))
				throw new EvaluationException("Invalid parameter type");
			x[i] = ((Number) param).doubleValue();
		}
		double sum = 0.0;
		for (double v : x) {
			sum += v;
		}
		double mean = sum / n;
		// No positive mean (all zero / non-positive) -> treat as equal (0).
		if (mean <= 0.0) {
			stack.push(0.0);
			return;
		}
		double diff = 0.0;
		// The O(n²) double sum counts each pair twice, and the 2 in the denominator offsets that.
		// Example: {1, 3}: diff = 4, giving 4 / (2 * 4 * 2) = 0.25.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				diff += Math.abs(x[i] - x[j]);
			}
		}
		stack.push(diff / (2.0 * n * n * mean));
	}
}
