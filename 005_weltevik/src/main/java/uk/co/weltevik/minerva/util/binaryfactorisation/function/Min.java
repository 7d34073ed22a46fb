package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Min, operates on any number of parameters and pushes the lowest one
 */
public class Min extends PostfixMathCommand {

	public Min()
	{
		numberOfParameters = -1; //Arbitrary number of parameters
	}
	public void run(Stack stack) throws EvaluationException
	{  // run
		if(stack==null){ // check the stack
			throw new EvaluationException("Stack argument null");
		} // check the stack
		Object param = null;
		// Starts at the largest finite double so any argument replaces it; with zero arguments
		// this value itself is pushed.
		double min = Double.MAX_VALUE; // the minimum value
		/*
		 * Find the smallest parameter
		 */
		for (int i = 0; i < curNumberOfParameters; i++) // for loop
		{ // for loop
			// Arguments come off in reverse order, which does not matter for a minimum.
			param = stack.pop();
			if (!(param instanceof Number)) {
				// Arguments popped before a non-number are already gone when this is thrown.
				throw new EvaluationException("Invalid parameter type");
			}

			double nextVal=((Number)param).doubleValue(); // calculate the value
			if (nextVal < min) min = nextVal;
		} // for loop
		/* push the result on the stack */
		stack.push(new Double(min));
	} // run
}

// EOF
