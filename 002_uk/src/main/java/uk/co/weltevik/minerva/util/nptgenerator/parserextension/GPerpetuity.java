package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Growing perpetuity: {@code gperpetuity(cashflow, rate, growth) = cashflow /
 * (rate - growth)}. The Gordon growing-dividend-model value of a growing
 * perpetual cashflow.
 */
public class GPerpetuity extends PostfixMathCommand {

	public GPerpetuity() {
		this.numberOfParameters = 3; // cashflow, rate, growth
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");
		checkStack(stack);
		// Popped last-first: growth, then rate, then cashflow.
		double growth = PresentValue.popDouble(stack);
		double rate = PresentValue.popDouble(stack);
		double cashflow = PresentValue.popDouble(stack);
		// No guard is applied here. rate == growth divides by zero and gives ±Infinity or NaN, and
		// growth > rate gives a negative value. Example: 5 / (0.1 - 0.05) = 100.
		stack.push(cashflow / (rate - growth));
	}
}
