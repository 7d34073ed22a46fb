package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Reinsurance / XL layer:
 * {@code layer(loss, attachment, limit) = min(max(loss - attachment, 0), limit)}.
 * The loss is capped both below by the attachment point and above by the
 * attachment-plus-limit exhaustion point.
 */
public class Layer extends PostfixMathCommand {

	public Layer() {
		this.numberOfParameters = 3; // loss, attachment, limit
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		double limit = PresentValue.popDouble(stack);
		double attachment = PresentValue.popDouble(stack);
		double x = PresentValue.popDouble(stack);
		stack.push(Math.min(Math.max(x - attachment, 0.0), limit));
	}
}
