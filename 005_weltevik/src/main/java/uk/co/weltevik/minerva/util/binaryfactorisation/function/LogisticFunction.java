package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Logistic probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: Mean, standard deviation.
 */
public class LogisticFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Logistic";
	public static final String DISPLAY_NAME = "Logistic";

	public String getDisplayName() {
	    return "Logistic";
	}

	public String getTrueName() {
	    return "Logistic";
	}
	/*
	 * Constructor
	 */
	public LogisticFunction() {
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
