package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.List;
import java.util.Stack;

import com.singularsys.jep.EvaluationException;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * Weighted mix of the minimum and maximum of the values. The first argument is the weight for the
 * minimum and the second is the weight for the maximum. Every later argument is a value.
 */
public class MixMinMax extends WeightedFunction {
	
	public static final String TRUE_NAME = "mixminmax";
	/**
	 * The name to be shown to the user
	 */
	public static final String DISPLAY_NAME = "MixMinMax";	
	/**
	 * Mixminmax does not use any weight per input state. Instead it has two weights, for min and max
	 * @return false
	 */
	public boolean hasWeightPerVariable() {
		return false;
	}
	/**
	 * The minimum value which function weights can take 
	 */
	public static int MIN = 0;

	/**
	 * The minimum value which this function's weights can take 
	 * @return {@link MixMinMax#MIN}
	 */
	public int getMinimumWeight() {
		// This class declares its own MIN of 0, which hides WeightedFunction.MIN of 1. A zero
		// weight is therefore allowed here but not in the other weighted functions.
		return MIN;
	}
	/**
	 * The name to be shown to the user
	 * @return {@link MixMinMax#DISPLAY_NAME}
	 */
	public String getDisplayName() {
		return DISPLAY_NAME;
	}	

	/**
	 * The function name to be used in the expression
	 * @return the trueName of the function
	 */
	public String getTrueName() {
		return TRUE_NAME;
	}

	/**
	 * Constructor
	 */
	public MixMinMax() {
		this.numberOfParameters = -1;
	}
    /**
     * Pushes the weighted mix of the minimum and maximum of the values
     * @param stack
     * @throws EvaluationException
     */

    public void run(Stack stack) throws EvaluationException {

		//checkStack will check that the parameter count is correct
		checkStack(stack);

		List parameters = GenericHelper.convertStackToList(stack, this.curNumberOfParameters);
		Object param = null;
		double weightMin = 0.0f;
		double weightMax = 0.0f;
		// At least two arguments are needed, and with exactly two, values is empty.
		double[] values = new double[parameters.size()-2];
		// The first two parameters are the weights, the rest are values
		int j=0;
		for(int i=0; i<parameters.size();i++) {
			param = parameters.get(i);
			if(param instanceof Number) {
				double paramAsDouble = ((Number)param).doubleValue();
				if(i == 0) weightMin = paramAsDouble;
				else if(i == 1) weightMax = paramAsDouble;
				else {
					// j counts values only, so values[j] holds argument i-2.
					values[j++] = paramAsDouble;
				}
			}
			else {
				throw new EvaluationException("Invalid parameter type: must be a number");
			}
		}

		stack.push(new Double(MathsHelper.mixMinMax(weightMin, weightMax, values)));
		return;
    }
}
