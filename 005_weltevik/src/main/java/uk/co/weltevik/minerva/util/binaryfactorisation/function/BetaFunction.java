package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Beta probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: CV, max, median, mode.
 */
public class BetaFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Beta";
	public static final String DISPLAY_NAME = "Beta";

	public String getDisplayName() {
	    return "Beta";
	}

	public String getTrueName() {
	    return "Beta";
	}

	/*
	 * Constructor
	 */
	public BetaFunction() {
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
