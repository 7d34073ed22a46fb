package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import cern.jet.stat.Probability;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

public class NormalCdf extends PostfixMathCommand {
	
	public static final String OPERATOR_NAME = "phi";
	
	public NormalCdf() {
		//Set the number of parameters
		numberOfParameters = 1;
	}
	
	/**
	 * Evaluates this operator or function and stores the result on the
	 * stack.
	 */
	@Override
    public void run(Stack inStack) throws EvaluationException {
        if(inStack==null) throw new EvaluationException("Stack argument null");
        // The stack is popped directly, without checkStack, so the single operand is taken as is.
        // A null operand reaches the type check below and is reported by name.
        Object param = inStack.pop();
        // the argument must be a number: a parent that resolves to a
        // labelled or boolean state has no state->number mapping and must
        // be wrapped in Indicator(parent,"state") instead.
        if (!(param instanceof Number)) {
            throw new EvaluationException("phi() requires a number, but was given "
                + (param == null ? "null" : param.getClass().getSimpleName())
                + ". A labelled or boolean parent cannot be used bare \u2014 wrap it in Indicator(parent,\"state\").");
        }
        // The number is mapped through the standard normal CDF. For example, 0 gives 0.5.
        inStack.push(Probability.normal(((Number)param).doubleValue()));
	}

	/**
	 * @return the operatorName
	 */
	public static String getOperatorName() {
		return OPERATOR_NAME;
	}
	
}
