package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

public class PresentValue extends PostfixMathCommand {
	
	public PresentValue() {
		//Set the number of parameters
		numberOfParameters = 3;
	}
	
	/**
	 * Evaluates this operator or function and stores the result on the
	 * stack.
	 */
	@Override
    public void run(Stack inStack) throws EvaluationException {
        // The null check must run before checkStack, which would otherwise receive a null stack.
        if(inStack==null) throw new EvaluationException("Stack argument null");
        
        checkStack(inStack);
        
        //1. get n
        double n = popDouble(inStack);
        //2. get r
        double r = popDouble(inStack);
        
        //3. get fv
        double fv = popDouble(inStack);
        
        // For example, fv 121, r 0.1 and n 2 give 100.
        double presentValue = fv / Math.pow((1 + r), n);
        
        inStack.push(presentValue);
	}
	
	/**
	 * Pop the next argument off the stack and return it as a double;
	 * a non-numeric operand is rejected.
	 */
	static double popDouble(Stack inStack) throws EvaluationException {
		Object param = inStack.pop();
		if (param instanceof Number) {
			return ((Number) param).doubleValue();
		}
		throw new EvaluationException("Invalid parameter type");
	}
}
