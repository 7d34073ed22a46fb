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

public class NoisyOr extends PostfixMathCommand {

	/**
	 * The name used for this operator in expressions.
	 */
	public static String getOperatorName() {
		return "noisyor";
	}
	
    public NoisyOr() {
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
    	//Last param (as a Number) is the leak
    	Object leakObj = parameters.get(parameters.size()-1);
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
     * Combines the probabilities of the parents in a positive state with the leak
     * @param parents
     * @param probs
     * @param leak
     * @return
     */
    protected double calculate(String[] parents, double[]probs, double leak){
    	// Result is (1-leak) times the product of (1-p) over parents in a positive state, with no
    	// final subtraction from 1. For example, leak 0.1 and one positive parent with p 0.5 give
    	// 0.9*0.5 = 0.45. With no positive parent the result is 1-leak.
    	double result = 1.0 - leak;
    	for(int i=0; i<parents.length;i++){
    		if(GenericHelper.alreadyContains(parents[i], BooleanEN.POSITIVE_STATE_NAMES)){
    			result *= (1.0 - probs[i]);
    		}
    	}
	   return result;
    }
}
