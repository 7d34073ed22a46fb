package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Weibull probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: shape 1, shape 2.
 */
public class WeibullFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Weibull";
	public static final String DISPLAY_NAME = "Weibull";

	public String getDisplayName() {
	    return "Weibull";
	}

	public String getTrueName() {
	    return "Weibull";
	}
	/*
	 * Constructor
	 */
	public WeibullFunction() {
		// JEP's checkStack enforces exactly two arguments for this function.
		numberOfParameters = 2;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Only the top argument is popped and nothing is pushed, so the other argument stays on
		// the stack.
		inStack.pop();

	}

}
