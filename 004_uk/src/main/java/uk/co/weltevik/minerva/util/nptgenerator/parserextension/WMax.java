package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * This command is an extension of the Minerva expression parser which implements
 * the weighted max operator
 */

public class WMax extends WeightedFunction  {

	public static final String TRUE_NAME = "wmax"; 
	public static final String DISPLAY_NAME = "WeightedMax";
	
	public String getDisplayName() {
		return DISPLAY_NAME;
	}	

	/**
	 * The function name to be used in the expression
	 * @return the trueName
	 */
	public String getTrueName() {
		return TRUE_NAME;
	}
	
	public WMax() {
		this.numberOfParameters=-1;
	}

	/**
	 * Pushes the weighted max of the alternating weights and values
	 * @param stack
	 * @throws EvaluationException
	 */
	public void run(Stack stack) throws EvaluationException
	{	
		//checkStack will check that the parameter count is correct
		checkStack(stack);
		//CurrentNumberOfParams must be even for this function
		if(this.curNumberOfParameters % 2 != 0) {
			throw new EvaluationException("Must be an even number of parameters for WMax.");
		}
		// -Double.MIN_VALUE is a tiny negative number, not the most negative double. It is only a
		// placeholder, since every path below either assigns wmax or throws.
		double wmax = -Double.MIN_VALUE;
		try {
			double[][] args = GenericHelper.buildArraysFromStackOfAlternates(stack, this.curNumberOfParameters);
			wmax = MathsHelper.weightedMax(args);
	
		}
		catch(NumberFormatException nfe) {
			// A NumberFormatException while building the arrays is reported as a parse error.
			throw new EvaluationException("Invalid parameter type for WMax: must be a number");
		}
		catch(MinervaIndexException mie) {
			// Unequal counts of weights and values are reported as a parse error.
			throw new EvaluationException("Problem with number of parameters passed to WMax: number of weights and values is not the same.");
		}
		stack.push(new Double(wmax));	
	}

}
