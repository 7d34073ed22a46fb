package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
 * Compares the parent node's current value to a reference state: returns 1.0 if it matches, 0.0 otherwise.
 * Usage in child node expressions: indicator(ParentNode, 'stateRef') -- returns 1 when the parent is in that state.
 */
public class Indicator extends PostfixMathCommand {

	public Indicator() {
		this.numberOfParameters = 2;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run(Stack stack) throws EvaluationException {
		if (stack == null)
			throw new EvaluationException("Stack argument null");

		// Note: parameters are popped in reverse order (last in, first out)
		Object targetParam = stack.pop(); // candidate state value (second argument)
		Object parentParam = stack.pop(); // parent node's current value (first argument)

		// Numeric comparison: convert both to double and compare the values
		if (targetParam instanceof Number && parentParam instanceof Number) {
			double target = ((Number) targetParam).doubleValue();
			double val = ((Number) parentParam).doubleValue();
			stack.push(new Double(val == target ? 1.0 : 0.0));
			return;
		}

		// Extract the candidate state name (target) from the second argument
		String targetState;
		// A number reaches this point only when the other argument is a string. It is rendered via
		// doubleValue, so 1 becomes "1.0" and would not match the state name "1".
		if (targetParam instanceof String)
			targetState = (String) targetParam;
		else if (targetParam instanceof ExtendedString)
			targetState = ((ExtendedString) targetParam).getValue();
		else if (targetParam instanceof Number)
			targetState = String.valueOf(((Number) targetParam).doubleValue());
		else
			throw new EvaluationException("Indicator: second parameter must be a state name (string) or number.");

		// Extract the parent node's current value from the first argument
		String parentValue;
		// The two values are compared with case-sensitive String.equals, with no trimming.
		if (parentParam instanceof ExtendedString)
			parentValue = ((ExtendedString) parentParam).getValue();
		else if (parentParam instanceof String)
			parentValue = (String) parentParam;
		else if (parentParam instanceof Number)
			parentValue = String.valueOf(((Number) parentParam).doubleValue());
		else
			throw new EvaluationException("Indicator: first parameter must reference a parent node's value.");

		stack.push(new Double(parentValue.equals(targetState) ? 1.0 : 0.0));
	}
}
