package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.singularsys.jep.parser.ParseException;

import java.util.Stack;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Placeholder for an Arithmetic probability density function for
 * JEP.
 *<p> Overview: <br>
 * Takes an even number of parameters and always pushes 0.
 */
public class ArithmeticFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "ArithmeticFunction";
	public static final String DISPLAY_NAME = "ArithmeticFunction";

	public String getDisplayName() {
	    return "ArithmeticFunction";
	}

	public String getTrueName() {
	    return "ArithmeticFunction";
	}

	/*
	 * Constructor
	 */
	public ArithmeticFunction() {
		// -1 tells JEP to accept any argument count; the even-count rule is enforced inside run
		// instead.
		numberOfParameters = -1;
	}

	public void run(Stack stack) {
		int base = stack.size() - curNumberOfParameters;

		try {
			checkStack(stack);

			// An odd count is reported as a ParseException, which is caught below, logged, and
			// replaced on the stack by NaN.
			if (curNumberOfParameters%2 != 0)
				throw new com.singularsys.jep.parser.ParseException("Must be an even number of parameters for ArithmeticFunction Function.");

			double arithmetric = -Double.MIN_VALUE; // impossible value is invalid

			// Consumes all curNumberOfParameters arguments as alternating pairs; it may throw
			// NumberFormatException for a non-numeric argument.
			GenericHelper.buildArraysFromStackOfAlternates(stack, curNumberOfParameters);

			arithmetric = 0d;
			// The result is always 0 whatever the arguments, so callers get a value on the stack
			// for every valid call.
			stack.push(new Double(arithmetric));

	    }catch(NumberFormatException nfe) {
	      // The ParseException is created only to be logged, with its stack trace, in place of the
	      // NumberFormatException.
	      try {
	        throw new com.singularsys.jep.parser.ParseException("Invalid parameter type: must be a number");
	      }catch(com.singularsys.jep.parser.ParseException p){
	      	p.printStackTrace(Logger.err());
	      }
	      stack.setSize(base);
	      stack.push(new Double(Double.NaN));
	    } catch (EvaluationException e){
	    	e.printStackTrace(Logger.err());

	    } catch (ParseException pe){
	    	pe.printStackTrace(Logger.err());
	    	stack.setSize(base);
	    	stack.push(new Double(Double.NaN));
		}

	}
}
