package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Poisson probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: poisson mean.
 */
public class PoissonFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "Poisson";
	public static final String DISPLAY_NAME = "Poisson";

	public String getDisplayName() {
	    return "Poisson";
	}

	public String getTrueName() {
	    return "Poisson";
	}

	/*
	 * Constructor
	 */
	public PoissonFunction() {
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
