package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Macaulay bond duration:
 * {@code macaulay(couponRate, rate, periods)} - the PV-weighted average time to
 * the bond's cashflows, in periods.
 */
public class MacaulayDuration extends PostfixMathCommand {

	public MacaulayDuration() {
		this.numberOfParameters = 3; // couponRate, rate, periods
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		double n = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		double couponRate = PresentValue.popDouble(stack);
		// The popped order is couponRate, rate, n, and they are passed on in that order.
		stack.push(BondMath.macaulay(couponRate, rate, n));
	}
}
