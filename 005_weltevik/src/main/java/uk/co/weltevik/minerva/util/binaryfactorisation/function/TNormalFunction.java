package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a truncated Normal probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: Mean, standard deviation, min, max. 
 */
public class TNormalFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "TNormal";
	public static final String DISPLAY_NAME = "TNormal";

	public String getDisplayName() {
	    return "TNormal";
	}

	public String getTrueName() {
	    return "TNormal";
	}
	/*
	 * Constructor
	 */
	public TNormalFunction() {
		// JEP's checkStack enforces exactly four arguments for this function.
		numberOfParameters = 4;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Only the top argument is popped and nothing is pushed, so the other three stay on the
		// stack.
		inStack.pop();
	}
}
