package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Maximum, operates on any number of parameters and pushes the highest one
 */
public class Max extends PostfixMathCommand {

	public Max()
	{
		numberOfParameters = -1; //Arbitrary number of parameters
	}
	public void run(Stack stack) throws EvaluationException
	{  // run
		if(stack==null){ // check the stack
			throw new EvaluationException("Stack argument null");
		} // check the stack
		Object param = null;
		// Starts at the most negative finite double so any argument replaces it; with zero
		// arguments this value itself is pushed.
		double max = -Double.MAX_VALUE; // the maximum value
		/*
		 * Find the largest parameter
		 */
		for (int i = 0; i < curNumberOfParameters; i++) // for loop
		{ // for loop
			// Arguments come off in reverse order, which does not matter for a maximum.
			param = stack.pop();
			if (!(param instanceof Number)) {
				// Arguments popped before a non-number are already gone when this is thrown.
				throw new EvaluationException("Invalid parameter type");
			}

			double nextVal=((Number)param).doubleValue(); // calculate the value
			if (nextVal > max) max = nextVal;
		} // for loop
		/* push the result on the stack */
		stack.push(new Double(max));
	} // run
}

// EOF
