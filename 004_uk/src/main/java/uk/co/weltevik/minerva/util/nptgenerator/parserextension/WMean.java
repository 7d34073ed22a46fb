package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

public class WMean extends WeightedFunction {
	
	public static final String TRUE_NAME = "wmean";
	/**
	 * The name to be shown to the user
	 */
	public static final String DISPLAY_NAME = "WeightedMean";
	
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
	
	
	
	public WMean() {
		this.numberOfParameters=-1;
	}

	/**
	 * Pushes the weighted mean of the alternating weights and values
	 * @param stack
	 * @throws EvaluationException
	 */
	public void run(Stack stack) throws EvaluationException
	{	
		//checkStack will check that the parameter count is correct
		checkStack(stack);
		//CurrentNumberOfParams must be even for this function
		if(this.curNumberOfParameters % 2 != 0) {
			// Arguments alternate between weight and value, so an odd count cannot form pairs.
			throw new EvaluationException("Must be an even number of parameters for WMean.");
		}
		// -Double.MIN_VALUE is a tiny negative number used only as a placeholder. Every path below
		// either assigns wmean or throws.
		double wmean = -Double.MIN_VALUE;
		try {
			double[][] args = GenericHelper.buildArraysFromStackOfAlternates(stack, this.curNumberOfParameters);
			wmean = MathsHelper.weightedMean(args);
	
		}
		catch(NumberFormatException nfe) {
			// A NumberFormatException while building the arrays is reported as a parse error.
			throw new EvaluationException("Invalid parameter type: must be a number");
		}
		catch(MinervaIndexException mie) {
			throw new EvaluationException("Problem with number of parameters passed to WMax: number of weights and values is not the same.");
		}
		stack.push(new Double(wmean));	
	}

}
