package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * Multiple out of N:
 * {@code mfromn(m, cond1, ..., condN)}. The first parameter, {@code m}, is the
 * minimum number of the subsequent {@code N} true-or-false conditions that
 * must be met. The conditions are converted to truth values and combined with
 * {@code m} by {@link uk.co.weltevik.minerva.util.helpers.MathsHelper#mFromN}.
 * The first parameter must be numeric.
 */
public class MFromN extends PostfixMathCommand {

	public MFromN() {
		this.numberOfParameters = -1;
	}

	public void run(Stack stack) throws EvaluationException {
		checkStack(stack);
		int mFromN = 0;
		int m = 0;
		// Params come back in call order, so index 0 is m. The arity check guarantees at least
		// three.
		List params = GenericHelper.convertStackToList(stack, curNumberOfParameters);
		// First parameter is m, the minimum number required to evaluate to true
		Object mParam = params.get(0);
		if (mParam instanceof Number) {
			// A fractional m is truncated toward zero by intValue, so 2.9 acts as 2.
			m = ((Number) mParam).intValue();
		} else {
			throw new EvaluationException("Invalid parameter type; first parameter must be a number.");
		}
		// Conversion starts at index 1, which skips m.
		boolean[] conditions = TruthValues.of(params, 1,
				"Expected mfromn(m, conditions...), where m is the minimum number of conditions required to evaluate as true.");
		mFromN = MathsHelper.mFromN(m, conditions);
		// The result is pushed as an Integer, unlike the other commands, which push Doubles.
		stack.push(new Integer(mFromN));
	}

	/** Exact evaluation arity: m plus at least two conditions. */
	@Override
	public boolean checkNumberOfParameters(int n) {
		return n >= 3;
	}
}
