package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for an Extreme Value probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Takes one parameter.
 */
public class ExtremeValueFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "ExtremeValue";
	public static final String DISPLAY_NAME = "ExtremeValue";

	public String getDisplayName() {
	    return "ExtremeValue";
	}

	public String getTrueName() {
	    return "ExtremeValue";
	}

	/*
	 * Constructor
	 */
	public ExtremeValueFunction() {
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
