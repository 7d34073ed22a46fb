package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.singularsys.jep.parser.ParseException;

import java.util.Stack;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * This class is used to represent the Binomial Function.
 * It can be accessed directly by the {@link uk.co.weltevik.minerva.model.extendedbn.ExtendedNode}s within a Bayesian Network.
 * 
 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedNode
 * @see uk.co.weltevik.minerva.model.extendedbn.ExtendedBN
 */
public class BinomialFunction extends PostfixMathCommand {
	/**
	 * The name of this function
	 */
	public static final String TRUE_NAME = "BinomialFunction";
	/**
	 * The name to display in descriptions of this function
	 */
	public static final String DISPLAY_NAME = "BinomialFunction";
	
	public String getDisplayName() {
		return DISPLAY_NAME;
	}
	public String getTrueName() {
		return TRUE_NAME;
	}



    /** Sets the number of parameters as unlimited */
    public BinomialFunction() {
    	super();
        // A value of -1 tells the parser to accept any number of arguments, so the parameter count
        // is checked in run instead.
        numberOfParameters = -1;
    }


    /** Consumes the arguments and pushes zero as the result */
    public void run(Stack stack) {
      	try {
      	     checkStack(stack); // check the stack
           
              
              /* check whether its an even number
              */
              if(curNumberOfParameters % 2 != 0){
              	// Parameters come in state/probability pairs, so an odd count cannot be split;
              	// this is caught below, logged and rethrown.
              	throw new ParseException("Must be an even number of parameters for Binomial Function.");
              }
              
              double combinedValue = -Double.MIN_VALUE;
              
              /* read the alternating state and probability parameters
               * off the stack
               */
              
              GenericHelper.buildArraysFromStackOfAlternates(stack, curNumberOfParameters);
              
              // The result is always zero whatever the arguments are; the placeholder value above
              // is never seen.
              combinedValue = (double)0;
               
              stack.push(new Double(combinedValue));
              
            }
            catch (java.lang.NumberFormatException nfe) {
            	
              try {
				throw new ParseException("Invalid parameter type: must be a number");
			} catch (ParseException e) {
				
				// The exception is created so that it can be logged and then rethrown, since
				// no result is pushed.
				e.printStackTrace(Logger.err());
				throw new IllegalArgumentException(e.getMessage(), e);
			}
            }
      	 catch (EvaluationException e){
      	 	
			e.printStackTrace(Logger.err());
			throw new IllegalArgumentException(e.getMessage(), e);
      	}catch (ParseException e){
      		
			e.printStackTrace(Logger.err());
			throw new IllegalArgumentException(e.getMessage(), e);
		}
    }

}
