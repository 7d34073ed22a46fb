package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Placeholder for a Student probability density function for
 * JEP; run only takes one value off the stack.
 *<p> Overview: <br>
 * Params: degrees of freedom.
 */
public class StudentFunction extends PostfixMathCommand{

	public static final String TRUE_NAME = "Student";
	public static final String DISPLAY_NAME = "Student";

	public String getDisplayName() {
	    return "Student";
	}

	public String getTrueName() {
	    return "Student";
	}

	/*
	 * Constructor
	 */
	public StudentFunction() {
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
