package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

/**
* 
* This command is an extension of the Minerva expression parser
*/

public class Min extends PostfixMathCommand {

    public Min() {
    	// -1 lets the parser accept any number of arguments.
    	this.numberOfParameters = -1;
    }

    /**
     * Pushes the minimum of the parameters
     * @param stack
     * @throws EvaluationException
     */
    public void run(Stack stack) throws EvaluationException {
         	if (stack == null) throw new EvaluationException("Stack argument null");
         	Object param = null;
         	double dblParam = 0.0;
            // Starts at the largest finite double, so a call with no arguments pushes
            // Double.MAX_VALUE.
            double result = Double.MAX_VALUE;
            // iterate over each parameter on the stack
            for(int i=0;i<this.curNumberOfParameters;i++) {
             param = stack.pop();
             if(param instanceof Number) {
           	  dblParam = ((Number)param).doubleValue();
             } 
             else throw new EvaluationException("Invalid parameter type");
             // A NaN argument never wins, because comparisons with NaN are false.
             if(dblParam < result) result = dblParam;
            }
            stack.push(new Double(result));
            return;
         
    }
}
