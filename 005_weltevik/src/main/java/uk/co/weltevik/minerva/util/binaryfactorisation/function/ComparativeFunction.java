package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Comparative probability density function for
 * JEP; run removes all its arguments from the stack and yields NaN.
 *<p> Overview: <br>
 * Takes any number of parameters.
 */
public class ComparativeFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Comparative";
	public static final String DISPLAY_NAME = "Comparative";

	public String getDisplayName() {
	    return "Comparative";
	}

	public String getTrueName() {
	    return "Comparative";
	}

	/*
	 * Constructor
	 */
	public ComparativeFunction() {
		// -1 tells JEP to accept any number of arguments, including none.
		numberOfParameters = -1;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);
		// Every argument of this call is popped and a single NaN placeholder result is pushed.
		for (int i = 0; i < curNumberOfParameters; i++) {
			inStack.pop();
		}
		inStack.push(Double.valueOf(Double.NaN));
	}

}
