package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.functions.PostfixMathCommand;

/**
 * This command is an extension of the Minerva expression parser which implements
 * an operator to generate a NPT using weighted distribution principles
 */

public abstract class WeightedFunction extends PostfixMathCommand {
	/**
	 * A map of true names to display names
	 */
	public static String[][] WEIGHTED_FUNCTION_NAME_MAP = {
		{WMin.TRUE_NAME, WMin.DISPLAY_NAME}, 
		{WMax.TRUE_NAME, WMax.DISPLAY_NAME}, 
		{WMean.TRUE_NAME, WMean.DISPLAY_NAME}, 
		{MixMinMax.TRUE_NAME, MixMinMax.DISPLAY_NAME} 
	};

	/**
	 * The (true) name of the function as used in an expression
	 * @return
	 */
	public abstract String getTrueName();

	/**
	 * The display name of this function
	 * @return
	 */
	public abstract String getDisplayName();
	
	/**
	 * The default maximum weight
	 */
	public static int MAX = 5;
	/**
	 * The maximum weight which this function's weights can take 
	 * @return {@link WeightedFunction#MAX}
	 */
	public int getMaximumWeight() {
		// The getters read static MAX and MIN fields that are not final. Changing either field
		// changes the weight range for every subclass that does not override the getter.
		return MAX;
	}
	/**
	 * The default minimum weight
	 */
	public static int MIN = 1;
	/**
	 * The minimum weight which this function's weights can take 
	 * @return {@link WeightedFunction#MIN}
	 */
	public int getMinimumWeight() {
		// Defaults to 1. MixMinMax overrides this getter and returns its own MIN of 0.
		return MIN;
	}	
	/**
	 * Whether this function uses the same number of weights as there are parent states
	 * @return true unless overidden
	 */
	public boolean hasWeightPerVariable() {
		// True means one weight per parent state. MixMinMax returns false because it takes exactly
		// two weights, one for min and one for max.
		return true;
	}

}
