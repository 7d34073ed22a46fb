package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a ChiSquared (or non-central ChiSquared) probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: second moment.
 */
public class ChiSquaredFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "ChiSquared";
	public static final String DISPLAY_NAME = "ChiSquared";

	public String getDisplayName() {
	    return "ChiSquared";
	}

	public String getTrueName() {
	    return "ChiSquared";
	}

	/*
	 * Constructor
	 */
	public ChiSquaredFunction() {
		// JEP's checkStack enforces exactly one argument for this function.
		numberOfParameters = 1;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Pops the single argument and pushes nothing, so the call leaves the stack one entry
		// shorter and yields no result.
		inStack.pop();

	}

}
