package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Triangle probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: minimum, maximum, and mode.
 */
public class TriangleFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Triangle";
	public static final String DISPLAY_NAME = "Triangle";

	public String getDisplayName() {
	    return "Triangle";
	}

	public String getTrueName() {
	    return "Triangle";
	}

	/*
	 * Constructor
	 */
	public TriangleFunction() {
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
