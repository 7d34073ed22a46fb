package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Future value of an annuity due:
 * {@code annuitydue.fv(pmt, rate, periods)} - as {@code annuityfv} but with the
 * payment at the start of each period, so it is compounded one extra period:
 * {@code pmt * ((1+r)^n - 1) / r * (1 + r)}.
 */
public class FvAnnuityDue extends PostfixMathCommand {

	public FvAnnuityDue() {
		this.numberOfParameters = 3; // pmt, rate, periods
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first, mirroring annuitydue.fv(pmt, rate, periods).
		double periods = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		// Reusing FvAnnuity.factor means rate 0 also yields pmt * n here. Example: pmt 100, rate
		// 0.1, n 2 gives 210 * 1.1 = 231.
		double pmt = PresentValue.popDouble(stack);
		// payments-at-end factor, compounded one further period
		stack.push(FvAnnuity.factor(pmt, rate, periods) * (1.0 + rate));
	}
}
