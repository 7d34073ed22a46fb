package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Future value of a lump sum:
 * {@code futurevalue(pv, rate, periods) = pv * (1 + rate)^periods}. The
 * companion to {@code PresentValue}: compounds a lump sum forward.
 */
public class FutureValue extends PostfixMathCommand {

	public FutureValue() {
		this.numberOfParameters = 3; // pv, rate, periods
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Arguments come off the stack last-first, so periods is popped before rate and pv;
		// changing this order swaps their meanings.
		double periods = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		double pv = PresentValue.popDouble(stack);
		// Example: pv 100, rate 0.05, periods 2 gives 100 * 1.1025 = 110.25. Fractional or
		// negative periods are passed straight to Math.pow.
		stack.push(pv * Math.pow(1.0 + rate, periods));
	}
}
