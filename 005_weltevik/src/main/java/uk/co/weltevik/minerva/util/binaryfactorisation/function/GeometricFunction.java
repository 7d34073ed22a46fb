package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Geometric probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: Mean.
 */
public class GeometricFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Geometric";
	public static final String DISPLAY_NAME = "Geometric";

	public String getDisplayName() {
	    return "Geometric";
	}

	public String getTrueName() {
	    return "Geometric";
	}

	/*
	 * Constructor
	 */
	public GeometricFunction() {
		// JEP's checkStack enforces exactly one argument for this function.
		numberOfParameters = 1;
	}

	public void run(Stack inStack) throws EvaluationException
	{
		checkStack(inStack);

		// Pops the single argument and pushes nothing, so no result is left on the stack.
		inStack.pop();

	}
}
