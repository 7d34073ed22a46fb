package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExtremeValueDistribution;

/**
 * Class extending Function to provide Extreme Value function.
 * 
 *
 */
public class ExtremeValue extends Function {

	//Static Variables
	public static String displayName = "Extreme Value";
	public static String[] parameterDisplayNames = {
			"Order (0[max], 1[min])",
			"Location",
			"Scale"
	};
	/**
	 * One distribution object is shared by all calls; setting the order, location and scale and
	 * then reading the CDF must happen together as one sequence.
	 */
	private static ExtremeValueDistribution extremeValueDistribution = 
		new ExtremeValueDistribution();
	
	//Static methods
	
	/**
	 * Code for continuous discretization - gets the probability of each discrete value,
	 * as a double array.
	 * 
	 * @param ranges - the ranges of the discrete values
	 * @param k - the order parameter
	 * @param location - the location parameter
	 * @param scale - the scale parameter
	 * @return the probabilities, as a double array
	 */
	public static double[] 
	                       ExtremeValue(List ranges, int k, double location, 
	                    		   double scale) 
	               throws NPTGeneratorException {
		
		
		//The array to store the output in
		double[] extremeValueDistribution = new double[ranges.size()];
		
				
		//For each value, use the relevant calculate method to calculate its probability
		for (int i = 0; i < extremeValueDistribution.length; i++) {
			Range range = (Range) ranges.get(i);
			
			extremeValueDistribution[i] = 
				extremeValue(range, k, location, scale);
				
		}
		
		
		//Check if interpolation necessary; if it is, do it
		try {
			extremeValueDistribution = checkDiscontinuityAndInterpolateNoContinuousParents
				(ranges, extremeValueDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}	
		return extremeValueDistribution;
	}
	
	/**
	 * Expects exactly three arguments in the order order, location, scale; fewer throws
	 * IndexOutOfBoundsException.
	 */
	public static ExtremeValue 
	ExtremeValue(ExtendedNode extendedNode, List parents, List functionParams)
	throws NPTGeneratorException, InconsistentEvidenceException {
		
		//Get Expressions - ExtremeValue(order,location, scale)
		String k = (String) functionParams.get(0);
		String location = (String) functionParams.get(1);
		String scale = (String) functionParams.get(2);
		
		String[] expressions = {k, location, scale};
		
		return new ExtremeValue(extendedNode, parents, expressions);
	}	

	//Non-Static
	
	/**
	 * Constructor
	 * 
	 * @param extendedNode - the extended node defining the states
	 * @param parents - the list of parents
	 * @param expressions - the array of expressions, defined by the user
	 * 
	 * @throws NPTGeneratorException - if an error with the expressions set
	 * @throws InconsistentEvidenceException - if the ExtendedNode contains evidnece
	 * that means we have no valid states to populate
	 */
	public ExtremeValue(ExtendedNode extendedNode, List parents, 
			String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		
		setForceSampling(false);
		
	}
	
	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		
		try {

			//Get the parameters
			int k = (int) evaluateExpressionAsDouble(values, 0);
			double location = evaluateExpressionAsDouble(values, 1);
			double scale = evaluateExpressionAsDouble(values, 2);
	
	
			//Go through the extended states and set the probability for each in 
			//turn
			List extendedStates = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStates.size(); i++) {
				
				//Get the range of the extended state
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
	
				
				//Calculate the probability for this range
				double probabilityForValues = 
					extremeValue(range, k, location, scale);
				
				//Remember the minimum/maximum possible value for this 
				//function, to decide whether to force sampling
				setPossibleMaxOrMinVaule(probabilityForValues);
				
					
				//Set the probability in the NPT
				singleColumnNPT[i] +=  probabilityForValues;
				
			}
			
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		//If values at extremes, interpolate between these to create a continuous
		//graph.
		checkDiscontinuityAndInterpolate();
	}
	
	private static double 
	extremeValue(Range range, int k, double location, double scale) {
	
		//If scale is (near) 0, then returned probability is 0
		if (scale < 1e-38d) {
			return 0.0d;
		}
		
		//Set the order
		if (k < 1) { 
			k = 0;
		} else {
			k = 1;
			location = -location;
		}
		
		extremeValueDistribution.setOrder(k);
		extremeValueDistribution.setLocation(location);
		extremeValueDistribution.setScale(scale);

		//Get the values to provide the probability for, by taking the bounds
		//of the input range. Set to 0 by default in case it fails
		double lower = 0.0d;
		double upper = 0.0d;
		try {
			// The scaled lower bound is stored in lower and the upper bound in upper.
			lower = MathsHelper.scaleInfinities(range).getLowerBound();
			upper = MathsHelper.scaleInfinities(range).getUpperBound();
		} catch (Exception e) {
		}

		double upperProbability = extremeValueDistribution.getCDF(upper);
		double lowerProbability = extremeValueDistribution.getCDF(lower);
			
		//Below is to catch possible arithmetic error resulting in NaN returned
		//by getCDF
		
		if (Double.isNaN(upperProbability)) {
			//A NaN upper probability is treated as 1
			upperProbability = 1.0d;
		}
		
		if (Double.isNaN(lowerProbability)) {
			//A NaN lower probability is treated as 0
			lowerProbability = 0.0d;
		}
		
		//Subtract the lower probability from the upper probability
		double probability = upperProbability - lowerProbability;
		
		//Returned probability should be 0-1, so if < 0, transform to +ve
		if (probability < 0) {
			probability = -probability;
		}
		
		
		return probability;
		
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#toString()
	 */
	@Override
	public String toString() {
		return displayName + "(" + expressions[0] + "," + expressions[1] + "," +
				expressions[2] + ")";
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Method to return the parameter display names
	 * @return
	 */
	@Override
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateMean()
	 * 
	 */
	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		
		double mean = 0.0d;
		
		try {
			
			//Get the parameters
			int k = (int) evaluateExpressionAsDouble(values, 0);
			double location = evaluateExpressionAsDouble(values, 1);
			double scale = evaluateExpressionAsDouble(values, 2);
			
			//If the scale is (near) 0 or less, return NaN
			if (scale < 1e-38d) {
				return Double.NaN;
			}
			
			// As in the probability code, any order below 1 is treated as the max form and any
			// other value as the min form.
			if (k < 1) {
				k = 0;
			} else {
				k = 1;
			}
			
			if (k == 0) {
				
				//If it's 0, then it's a GEV distribution with Gumbel
				//distribution
				double eulerConstant = 0.5772156649015329;
				mean = location + (scale * eulerConstant);
				
			} else {
				
				//Else it's a SEV distribution
				double eulerConstant = 0.5772156649015329;
				// For the min form, mean = -location - scale·γ; e.g. location 2 and scale 1 give
				// -2.5772.
				mean = -(location) - (scale * eulerConstant);
				
			}
			

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		return mean;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateVariance()
	 * 
	 */
	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		
		double variance = 0.0d;
		
		try {
			
			//Get the parameters
			int k = (int) evaluateExpressionAsDouble(values, 0);
			@SuppressWarnings("unused")
			double location = evaluateExpressionAsDouble(values, 1);
			double scale = evaluateExpressionAsDouble(values, 2);
			
			//If the scale is (near) 0 or less, return NaN
			if (scale < 1e-38d) {
				return Double.NaN;
			}

			if (k < 1) {
				k = 0;
			} else {
				k = 1;
			}
			
			//NOTE: Method used for both kinds of distribution
			variance = Math.pow(scale, 2.0d) * Math.pow(Math.PI, 2.0d) / 6.0d;
			

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		return variance;
	}
	
	

	

	@Override
	public double calculateMeanFromParameter(double[] values)
			throws NPTGeneratorException {
		
		double k = values[0];
		double location = values[1];
		double scale = values[2];
		
		double mean = 0.0d;
			
		// Unlike calculateMean, the order is compared exactly, so only 0 selects the max form, and
		// 0.5 or -1 select the min form.
		if (k == 0) {
				
				//If it's 0, then it's a GEV distribution with Gumbel
				//distribution
				double eulerConstant = 0.5772156649015329;
				mean = location + (scale * eulerConstant);
				
		} else {
				
				//Else it's a SEV distribution
				double eulerConstant = 0.5772156649015329;
				mean = -(location) - (scale * eulerConstant);
				
		}
			
		return mean;
	
	}

	@Override
	public double calculateVarianceFromParameter(double[] values)
			throws NPTGeneratorException {
		
		double k = values[0];
		double location = values[1];
		double scale = values[2];
		
		double variance = 0.0d;
		
		variance = Math.pow(scale, 2.0d) * Math.pow(Math.PI, 2.0d) / 6.0d;
			
		return variance;
	
	}

		
	
}
