package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.List;
import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
*
* This command is an extension of the Minerva expression parser
*/

public class NoisyAnd extends PostfixMathCommand {
	
	/**
	 * The name used for this operator in expressions.
	 */
	public static String getOperatorName() {
		return "noisyand";
	}
	
    public NoisyAnd() {
    	this.numberOfParameters = -1;
    }
    
    
    /**
     * Runs the command on pairs of parent and probability followed by the leak
     * @param stack
     * @throws EvaluationException
     */
    public void run(Stack stack) throws EvaluationException {
    	checkStack(stack);
    	double result = 0.0;
    	double leak = 0.0;
    	// Arguments arrive as parent state and probability pairs, with the leak last.
    	List parameters = GenericHelper.convertStackToList(stack, this.curNumberOfParameters);
    	//The first (numParents * 2) params are the pairs
    	List pairs = parameters.subList(0, parameters.size()-1);
    	Object leakObj = parameters.get(parameters.size()-1);

    	//Last param (as a Number) is the leak
    	if(leakObj instanceof Number){
    		leak = ((Number)leakObj).doubleValue();
    	}
    	else {
    		throw new EvaluationException("Invalid parameter type; last parameter must be a number.");
    	}
    	// Both arrays have one slot per pair, so pair entries must alternate between state name
    	// and probability.
    	String[] parents = new String[pairs.size()/2];
    	double[] probs = new double[pairs.size()/2];
    	int j = 0;
    	int k = 0;
    	Object param = null;
    	for(int i=0;i<pairs.size();i++){
    		param = pairs.get(i);
    		if(i%2 == 0){
    			//A parent.
    			if(param instanceof String) {
    				parents[j++] = (String)param;
    			}
    			else if(param instanceof ExtendedString) {
    				// An ExtendedString is compared by its string value.
    				parents[j++] = ((ExtendedString)param).getValue();
    			}
    			else {
    				throw new EvaluationException("Invalid parameter type: must be a String");
    			}
    		}
    		else {
    			//The probability
    			if(param instanceof Number){
    				probs[k++] = ((Number)param).doubleValue();
    			}
    			else {
    				throw new EvaluationException("Invalid parameter type: must be a number");
    			}
    		}
    	}

         result = calculate(parents, probs, leak);
     	stack.push(new Double(result));
         return;
    }


    /**
     * Combines the probabilities of the parents in a negative state with the leak
     * @param parents
     * @param probs
     * @param leak
     * @return
     */
    protected double calculate(String[] parents, double[]probs, double leak){
    	// Result is 1 - (1-leak) times the product of (1-p) over parents in a negative state. For
    	// example, leak 0.1 and one negative parent with p 0.5 give 1 - 0.9*0.5 = 0.55. Parents in
    	// other states are ignored, and with none negative the result equals the leak.
    	double result = 1.0 - leak;
    	for(int i=0; i<parents.length;i++){
    		if(GenericHelper.alreadyContains(parents[i], BooleanEN.NEGATIVE_STATE_NAMES)){
    			result *= 1.0-probs[i];
    		}
    	}
	   result = 1.0 - result;
	   return result;
    }
}
