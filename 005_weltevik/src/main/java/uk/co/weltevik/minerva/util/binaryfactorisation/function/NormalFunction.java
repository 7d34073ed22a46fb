package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Normal probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: Mean, standard deviation.
 */
public class NormalFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Normal";
	public static final String DISPLAY_NAME = "Normal";

	public String getDisplayName() {
	    return "Normal";
	}

	public String getTrueName() {
	    return "Normal";
	}
	/*
	 * Constructor
	 */
	public NormalFunction() {
		// JEP's checkStack enforces exactly two arguments for this function.
		numberOfParameters = 2;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		// Afterwards only the top argument is popped; the other one stays on the stack and nothing
		// is pushed.
		checkStack(inStack);

		// the result doesn't do anything yet
		inStack.pop();

	}

}
