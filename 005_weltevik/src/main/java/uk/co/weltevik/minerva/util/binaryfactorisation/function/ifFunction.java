/*
 * A JEP command named IF whose run checks the stack, then removes only its top value and pushes no
 * result.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * IF function
 */
public class ifFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "IF";
	public static final String DISPLAY_NAME = "IF";

	public String getDisplayName() {
	    return "IF";
	}

	public String getTrueName() {
	    return "IF";
	}
	/*
	 * Constructor
	 */
	public ifFunction() {
		// -1 lets JEP accept any argument count, and run never reads curNumberOfParameters.
		numberOfParameters = -1; // Arbitrary number of parameters
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);
		// Only one value is popped whatever the count, so with three arguments two remain.
		inStack.pop();
	}

}
