package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Beta probability density function for
 * JEP; run takes its arguments off the stack and pushes NaN.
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

		// All arguments are popped and a NaN placeholder is pushed as the result.
		for (int i = 0; i < numberOfParameters; i++) {
			inStack.pop();
		}
		inStack.push(new Double(Double.NaN));

	}	
}
