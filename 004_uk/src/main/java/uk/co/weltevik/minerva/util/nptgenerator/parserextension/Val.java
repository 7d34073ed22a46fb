package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
*
* This command is an extension of the Minerva expression parser; it is used to convert States into mathematical
* values for use in calculating NPTs
*/

public class Val extends PostfixMathCommand {

    public Val() {
    	// Takes exactly one argument.
    	this.numberOfParameters = 1;
    }
    
    
    /**
     * Pushes the numeric value of the parameter; positive state names give 1, other strings 0
     * @param stack
     * @throws ParseException
     */
    public void run(Stack stack) throws ParseException
        {
            // Only null is checked here, and checkStack is not called.
            if (stack == null) throw new ParseException("Stack argument null");
            
            Object param1;
            param1 = stack.pop();
            if(param1 instanceof Number) {
            	// Numbers pass through unchanged and keep their own type.
            	stack.push(param1);
            }
            else if(param1 instanceof String) {
            	String s1 = (String)param1;
                double result = 0.0;
                // A string gives 1.0 only if it is listed in BooleanEN.POSITIVE_STATE_NAMES. Any
                // other string, including a negative state name, gives 0.0.
                if(GenericHelper.alreadyContains(s1, BooleanEN.POSITIVE_STATE_NAMES))  result=1.0;
    	        
    	        stack.push(new Double(result));
            }
            else if(param1 instanceof ExtendedString) {
            	// An ExtendedString is read by its string value and scored the same way.
            	String s1 = ((ExtendedString)param1).getValue();
                double result = 0.0;
                if(GenericHelper.alreadyContains(s1, BooleanEN.POSITIVE_STATE_NAMES))  result=1.0;
    	        
    	        stack.push(new Double(result));
            }
            else throw new ParseException("Parameters must be numbers or strings.");
        }
}
