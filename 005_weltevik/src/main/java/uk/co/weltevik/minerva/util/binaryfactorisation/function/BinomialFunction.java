package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Binomial probability density function for
 * JEP; run takes both values off the stack and pushes NaN.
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

		// Both arguments are popped and a NaN placeholder is pushed as the result.
		inStack.pop();
		inStack.pop();
		inStack.push(new Double(Double.NaN));

	}

}
