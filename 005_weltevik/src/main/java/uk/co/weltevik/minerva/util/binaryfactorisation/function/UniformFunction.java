package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.singularsys.jep.parser.ParseException;

import java.util.Stack;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Placeholder for a Uniform probability density function for
 * JEP.
 *<p> Overview: <br>
 * Takes an even number of parameters and always pushes 0.
 */
public class UniformFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "UniformFunction";
	public static final String DISPLAY_NAME = "UniformFunction";

	public String getDisplayName() {
	    return "UniformFunction";
	}

	public String getTrueName() {
	    return "UniformFunction";
	}
	/*
	 * Constructor
	 */
	public UniformFunction() {
		// -1 tells JEP to accept any argument count; the even-count rule is enforced inside run
		// instead.
		numberOfParameters = -1;
	}

	public void run(Stack stack) {

		try {
			checkStack(stack);

			// An odd count is reported as a ParseException, which is caught below, logged and
			// rethrown unchecked, so nothing is pushed.
			if (curNumberOfParameters%2 != 0)
				throw new com.singularsys.jep.parser.ParseException("Must be an even number of parameters for Uniform Function.");

			double uniform = -Double.MIN_VALUE; // impossible value is invalid

			// Consumes all curNumberOfParameters arguments as alternating pairs; it may throw
			// NumberFormatException.
			GenericHelper.buildArraysFromStackOfAlternates(stack, curNumberOfParameters);
			uniform = 0d;
			// The result is always 0 whatever the arguments.
			stack.push(new Double(uniform));

	    }catch(NumberFormatException nfe) {
	      try {
	        // The ParseException is created to be logged, with its stack trace, in place of
	        // the NumberFormatException.
	        throw new com.singularsys.jep.parser.ParseException("Invalid parameter type: must be a number");
	      }catch(com.singularsys.jep.parser.ParseException p){
	      	p.printStackTrace(Logger.err());
	      	throw new IllegalArgumentException(p.getMessage(), nfe);
	      }
	    } catch (EvaluationException e){
	    	e.printStackTrace(Logger.err());
	    	throw new IllegalArgumentException(e.getMessage(), e);

	    } catch (ParseException pe){
	    	pe.printStackTrace(Logger.err());
	    	throw new IllegalArgumentException(pe.getMessage(), pe);
		}

	}
}
