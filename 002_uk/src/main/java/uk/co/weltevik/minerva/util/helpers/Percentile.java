package uk.co.weltevik.minerva.util.helpers;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * A parser function of one argument p (0 to 100) giving the p-th percentile of a marginal data
 * set; NaN when there is no data set.
 */
public class Percentile extends PostfixMathCommand {

	private final DataSet dataSet;

	public Percentile(DataSet dataSet) {
		this.dataSet = dataSet;
		// checkStack in run checks the call against this count.
		this.numberOfParameters = 1;
	}

	@Override
	public void run(Stack stack) throws EvaluationException {
		checkStack(stack);
		// Popped before the null check, so the stack stays balanced at one argument in and one
		// result out.
		Object param = stack.pop();
		if (!(param instanceof Number)) throw new EvaluationException("The percentile must be a number.");
		if (dataSet == null) {
			stack.push(Double.NaN);
			return;
		}
		try {
			stack.push(MathsHelper.percentile(((Number) param).doubleValue(), dataSet));
		} catch (Exception e) {
			// Any failure comes out as an EvaluationException that carries the cause's message.
			throw new EvaluationException("The percentile could not be calculated: " + e.getMessage());
		}
	}
}
