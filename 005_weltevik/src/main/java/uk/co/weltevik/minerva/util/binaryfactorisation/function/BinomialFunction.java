package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Binomial probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: n, p.
 */
public class BinomialFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Binomial";
	public static final String DISPLAY_NAME = "Binomial";

	public String getDisplayName() {
	    return "Binomial";
	}

	public String getTrueName() {
	    return "Binomial";
	}

	/*
	 * Constructor
	 */
	public BinomialFunction() {
		// JEP's checkStack enforces exactly two arguments for this function.
		numberOfParameters = 2;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Only the top argument is popped and nothing is pushed, so the other one stays on the
		// stack.
		inStack.pop();

	}

}
