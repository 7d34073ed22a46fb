package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Logit (log-odds): {@code logit(p) = ln(p / (1 - p))} - the inverse of the
 * logistic function. Maps a probability p in (0, 1) onto the real line; maps
 * p = 0 to -inf and p = 1 to +inf.
 */
public class Logit extends PostfixMathCommand {

	public Logit() {
		this.numberOfParameters = 1; // p
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// No range check is done. p outside [0, 1] gives NaN from Math.log of a negative ratio.
		// Example: p 0.75 gives ln 3 ≈ 1.0986.
		double p = PresentValue.popDouble(stack);
		stack.push(Math.log(p / (1.0 - p)));
	}
}
