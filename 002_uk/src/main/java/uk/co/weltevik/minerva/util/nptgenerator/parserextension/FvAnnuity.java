package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Future value of an ordinary annuity:
 * {@code annuityfv(pmt, rate, periods)} - accumulates {@code pmt} paid at the
 * end of each of {@code periods} periods at rate {@code rate} to a future
 * value. Pure {@code pmt * ((1+r)^n - 1) / r} (handles {@code r = 0} as
 * {@code pmt * n}).
 */
public class FvAnnuity extends PostfixMathCommand {

	public FvAnnuity() {
		this.numberOfParameters = 3; // pmt, rate, periods
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped in reverse of the call order annuityfv(pmt, rate, periods).
		double periods = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		double pmt = PresentValue.popDouble(stack);
		stack.push(factor(pmt, rate, periods));
	}

	/** {@code pmt * ((1+r)^n - 1) / r}, with the {@code r = 0} limit {@code pmt*n}. */
	static double factor(double pmt, double rate, double n) {
		// The general formula divides by rate, so rate 0 would give 0/0 = NaN; pmt * n is its
		// limit.
		if (rate == 0) {
			return pmt * n;
		}
		// Example: pmt 100, rate 0.1, n 2 gives 100 * (1.21 - 1) / 0.1 = 210.
		return pmt * (Math.pow(1.0 + rate, n) - 1.0) / rate;
	}
}
