package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.singularsys.jep.parser.ParseException;

import java.util.Stack;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * Placeholder for a Triangular probability density function for
 * JEP.
 *<p> Overview: <br>
 * Takes a multiple of three parameters and always pushes 0.
 */
public class TriangularFunction extends PostfixMathCommand {

	public static final String TRUE_NAME = "TriangularFunction";
	public static final String DISPLAY_NAME = "TriangularFunction";

	public String getDisplayName() {
	    return "TriangularFunction";
	}

	public String getTrueName() {
	    return "TriangularFunction";
	}
	/*
	 * Constructor
	 */
	public TriangularFunction() {
		// -1 tells JEP to accept any argument count; the multiple-of-three rule is enforced inside
		// run instead.
		numberOfParameters = -1;
	}

	public void run(Stack stack) {

		try {
			checkStack(stack);

			// A count such as 4 or 5 is reported as a ParseException, which is caught below,
			// logged and rethrown unchecked so that evaluation stops.
			if (curNumberOfParameters%3 != 0)
				throw new com.singularsys.jep.parser.ParseException("Must be three number of parameters for Triangular Function.");

			double triangular = -Double.MIN_VALUE; // impossible value is invalid

			// Consumes all curNumberOfParameters arguments; it may throw NumberFormatException for
			// a non-numeric argument.
			GenericHelper.buildArraysFromStackOfAlternates(stack, curNumberOfParameters);
			triangular = 0d;
			// The result is always 0 whatever the arguments.
			stack.push(new Double(triangular));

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
	    	throw new IllegalStateException(e.getMessage(), e);

	    } catch (ParseException pe){
	    	pe.printStackTrace(Logger.err());
	    	throw new IllegalArgumentException(pe.getMessage(), pe);
		}

	}
}
