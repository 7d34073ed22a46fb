package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Hypergeometric probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: M, n, N.
 */
public class HypergeometricFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Hypergeometric";
	public static final String DISPLAY_NAME = "Hypergeometric";

	public String getDisplayName() {
	    return "Hypergeometric";
	}

	public String getTrueName() {
	    return "Hypergeometric";
	}

	/*
	 * Constructor
	 */
	public HypergeometricFunction() {
		// JEP's checkStack enforces exactly three arguments for this function.
		numberOfParameters = 3;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Only the top argument is popped and nothing is pushed, so the other two arguments stay
		// on the stack.
		inStack.pop();

	}

}
