package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Beta distribution with a lower and an upper bound. The distribution is scaled onto the
 * interval given by the lower and upper bound parameters.
 */
public class Beta extends Function {

	// display name
	public final static String displayName = "Beta";

	// parameter names
	public final static String[] parameterDisplayNames = { "Alpha", "Beta", "Lower Bound", "Upper Bound" };

	//  function logic
	
	public static double[] Beta(List ranges, double alpha, double beta, double xmin, double xmax ) throws NPTGeneratorException {

		try{
			// The scaled first lower and last upper bounds are passed to beta() for every
			// interval.
			double actualLower = MathsHelper.scaleInfinities((Range) ranges.get(0)).getLowerBound();
			double actualUpper = MathsHelper.scaleInfinities((Range) ranges.get(ranges.size() - 1)).getUpperBound();
			// create NPT
			double[] betaDistribution = new double[ranges.size()];

			for (int i = 0; i < betaDistribution.length; i++) {
	
				Range range = (Range) ranges.get(i);
				
				betaDistribution[i] = beta( range, alpha, beta, actualLower, actualUpper, xmin, xmax );
	
			}
	
			// Smooths gaps in the raw per-interval masses before returning. It is rewrapped so
			// callers see one exception type.
			try {
				betaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, betaDistribution);
			} catch (NPTGeneratorException e) {
				throw new NPTGeneratorException(e);
			}
			return betaDistribution;
		} 
		catch (MinervaRangeException mre)
		{
			throw new NPTGeneratorException ( mre );
		}
	}
	
	// constructor methods
	
	public static Beta Beta(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		
		String alpha = (String) functionParams.get(0);
		String beta = (String) functionParams.get(1);
		String xMin = null;
		String xMax = null;
		
		try {
			xMin = (String) functionParams.get(2);
			xMax = (String) functionParams.get(3);
		}
		catch (java.lang.NullPointerException npe) {
			throw new NPTGeneratorException("The Beta Function specified on node \""
				+ extendedNode.getName()
				+ "\", is required to have a lower and upper bound defined on it. ");
		}
		catch (java.lang.IndexOutOfBoundsException iobe) {
			throw new NPTGeneratorException("The Beta Function specified on node \""
				+ extendedNode.getName()
				+ "\", is required to have a lower and upper bound defined on it. ");
		}

		// The order here fixes the expression indices 0 to 3 used by every
		// evaluateExpressionAsDouble call in this class.
		String[] expressions = { alpha, beta, xMin, xMax };

		return new Beta(extendedNode, parents, expressions);
	}

	public Beta(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		
		super(extendedNode, parents, expressions, displayName);
		//we do not force sampling here
		this.setForceSampling(false);
	}

	/**
	 * Accumulates into singleColumnNPT with += rather than assigning, so each call adds one
	 * column's contribution. Exceptions are logged and passed on as NPTGeneratorException.
	 */
	public void calculateProbability(DataSet values)
			throws NPTGeneratorException {

		double alpha=0.0;
		double beta=0.0;
		
		try{

			// get parameters
			alpha = evaluateExpressionAsDouble(values, 0);
			beta = evaluateExpressionAsDouble(values, 1);
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);
	
			// Same integer widening as in computeForChildState, applied before the per-state loop.
			if ( extendedFunctionNode instanceof IntegerIntervalEN )
			{
				xMax+=1;
			}
			
			List extendedStates = extendedFunctionNode.getExtendedStates();
			// Throws ClassCastException for a non-continuous node, which the catch below logs and
			// passes on.
			ContinuousEN cen_temp = (ContinuousEN) extendedFunctionNode;
	
			double actualLower = cen_temp.getFirstBound();
			double actualUpper = cen_temp.getLastBound();

			
//			check Alpha and Beta are greater >0 and  less than 1e11. 
//			if not singleColumnNPT[i] stays as its current value.
			
			for (int i = 0; i < extendedStates.size(); i++) {
	
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				double probabilityForValues = beta( range, alpha, beta, actualLower, actualUpper, xMin, xMax);
	
				setPossibleMaxOrMinVaule(probabilityForValues);
				singleColumnNPT[i] += probabilityForValues; 
			}
			
			// check for discontinuity and if necessary interpolate
			checkDiscontinuityAndInterpolate();
		}
		catch(Exception e){
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}
	}
	
	// interface methods

	public double[] evaluateParams(DataSet values)
			throws NPTGeneratorException {
		try{
			// get parameters
			double alpha = evaluateExpressionAsDouble(values, 0);
			double beta = evaluateExpressionAsDouble(values, 1);
			double xMin = evaluateExpressionAsDouble(values, 2);
			double xMax = evaluateExpressionAsDouble(values, 3);
			
			ContinuousEN cen = (ContinuousEN) extendedFunctionNode;
			
			double actualLower = cen.getFirstBound();
			double actualUpper = cen.getLastBound();
			
			return new double[] { alpha, beta, xMin, xMax, actualLower, actualUpper };
		}
		catch ( Exception e)
		{
			return null;
		}
	}

	/**
	 * Same computation as the private beta(), but the interval ends arrive as plain doubles
	 * without infinity scaling. The params array must be in the order produced by evaluateParams:
	 * alpha, beta, xMin, xMax, first bound, last bound.
	 */
	public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
		
		// get parameters
		double alpha = params[0];
		double beta = params[1];
		double xMin = params[2];
		double xMax = params[3];
		double actualLower = params[4];
		double actualUpper = params[5];
	
		// Integer-interval nodes widen the upper user bound by one so that the top integer state
		// receives mass. For example, xMax 10 becomes 11 and covers [10,11).
		if ( isIntegerInterval )
		{
			xMax+=1;
		}
		
//		check Alpha and Beta are greater >0 and  less than 1e11. 
		if (alpha <= 0 || beta <= 0 || alpha >= 1e11
				|| beta >= 1e11) return 0.0;

		double upperBound = ub;
		double lowerBound = lb;
//		check that the userEntered values are valid or do not conflict with the NPT child node
		if ( xMin > upperBound || xMax < lowerBound) {
			return 0.0;
		}
		else {
//			It could be that the user entered values are within a child node's interval range
//			so we need to set the user entered values within the child node's interval
			if (xMin >= lowerBound && xMin < upperBound ){
				lowerBound = xMin;
			}
			if (xMax > lowerBound && xMax <= upperBound ){
				upperBound = xMax;
			}
		}
		
		double upperProbability, lowerProbability;
		try {
			double normalisedTargetRange[] = MathsHelper.normaliseRange(
					xMin, xMax, lowerBound, upperBound);
			upperProbability = Probability.beta(alpha, beta,
					normalisedTargetRange[1]);
			lowerProbability = Probability.beta(alpha, beta,
					normalisedTargetRange[0]);
			if (Double.isNaN(upperProbability))upperProbability=0.0;
			if (Double.isNaN(lowerProbability))lowerProbability=0.0;
			if (upperProbability - lowerProbability<0){
				lowerProbability=0.0;
			}
			return upperProbability - lowerProbability;
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	/**
	 * Probability mass of one target interval under a Beta(alpha, beta) scaled onto
	 * [userEnteredMin, userEnteredMax]. Returns 0 when alpha or beta is outside (0, 1e11), or when
	 * the interval lies wholly outside the user bounds. Infinite interval ends are scaled to
	 * finite values first.
	 */
	private static double beta(Range targetRange, double alpha, double beta, double startOfNodeRange, double endOfNodeRange,  double userEnteredMin, double userEnteredMax ) throws MinervaRangeException {
		
//		check Alpha and Beta are greater >0 and  less than 1e11. 
		if (alpha <= 0 || beta <= 0 || alpha >= 1e11
				|| beta >= 1e11) return 0.0;

		double upperBound;
		double lowerBound;
		targetRange = MathsHelper
		.scaleInfinities(targetRange);

		upperBound = targetRange.getUpperBound();
		lowerBound = targetRange.getLowerBound();
//		check that the userEntered values are valid or do not conflict with the NPT child node
		if ( userEnteredMin > upperBound|| userEnteredMax < lowerBound) {
			return 0.0;
		}
		else {
//			It could be that the user entered values are within a child node's interval range
//			so we need to set the user entered values within the child node's interval
			if (userEnteredMin >= lowerBound && userEnteredMin < upperBound ){
				lowerBound = userEnteredMin;
			}
			if (userEnteredMax > lowerBound && userEnteredMax <= upperBound ){
				upperBound = userEnteredMax;
			}
		}
		
		
		double upperProbability = 0.0;
		double lowerProbability = 0.0;
	
			// Index 0 holds the normalised lower end and index 1 the upper end. The mass is then
			// CDF(upper) - CDF(lower).
			double normalisedTargetRange[] = MathsHelper.normaliseRange(
					userEnteredMin, userEnteredMax, lowerBound, upperBound);
			upperProbability = Probability.beta(alpha, beta,
					normalisedTargetRange[1]);
			lowerProbability = Probability.beta(alpha, beta,
					normalisedTargetRange[0]);
		// A NaN CDF value counts as zero, so one bad end does not turn the whole column into NaN.
		if (Double.isNaN(upperProbability))upperProbability=0.0;
		if (Double.isNaN(lowerProbability))lowerProbability=0.0;
			// A negative difference is replaced by the full upper CDF rather than clamped to zero.
			if (upperProbability - lowerProbability<0){
				lowerProbability=0.0;
			}
			return upperProbability - lowerProbability;
	}

	public String toString() {

		return "Beta(" + expressions[0] + "," + expressions[1] + ","
				+ expressions[2] + "," + expressions[3] + ")";

	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {

		return parameterDisplayNames;
	}
	/**
	 * Sets the bounds for the distribution from the evaluated lower and upper bound parameters.
	 * 
	 * @param values the values the parameter expressions are evaluated against
	 * @return Lower and upper bounds
	 */
	public double[] setBounds( DataSet values ) throws NPTGeneratorException{
		try {
			double lower = evaluateExpressionAsDouble(values, 2);
			double upper = evaluateExpressionAsDouble(values, 3);
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e){
			e.printStackTrace(Logger.err());
		}
		return bounds;
	}
	/**
	 * Returns the bounds for the distribution
	 * 
	 * @return Lower and upper bounds
	 */
	public double[] getBounds( ){
		return bounds;
	}
	/**
	 * Calculate the mean for this node. This implementation assume some parameters to be fixed values form the DataSet
	 * and calculates the mean based on the rules for this function. The beta distribution has no defined mean value
	 * when alpha or beta is less than or equal to zero.  NaN is returned in this case.
	 * 
	 * @param values
	 * @return This node's calculated mean or NaN as necessary
	 */
	public double calculateMean (DataSet values) throws NPTGeneratorException{
		double mean=0.0;
		try {
			// get parameters
			double alpha = evaluateExpressionAsDouble(values, 0);
			double beta = evaluateExpressionAsDouble(values, 1);
			double lowerbound = evaluateExpressionAsDouble(values, 2);
			double upperbound = evaluateExpressionAsDouble(values, 3);
			
			if( alpha <= 0 || beta <=0 ){
				//Return a 'Not a Number' if the alpha and beta are not valid (that is, less than or equal to 0)
				return Double.NaN;
			}
			mean = alpha/(alpha+beta)*(upperbound-lowerbound)+lowerbound;
		}
		catch ( Exception e)
		{
			e.printStackTrace(Logger.err());
		}
		return mean;
	}
	/**
	 * Calculate the variance for this node. This implementation assumes some parameters to be fixed values form the DataSet.
	 * @param values
	 * @return This node's calculated variance or NaN as necessary
	 */
	public double calculateVariance (DataSet values) throws NPTGeneratorException{
		double variance=0.0;
		try {
			// get parameters
			double alpha = evaluateExpressionAsDouble(values, 0);
			double beta = evaluateExpressionAsDouble(values, 1);
			double lowerbound = evaluateExpressionAsDouble(values, 2);
			double upperbound = evaluateExpressionAsDouble(values, 3);
			
			if( alpha <= 0 || beta <=0 ){
				//Return a 'Not a Number' if the alpha and beta are not valid (that is, less than or equal to 0)
				return Double.NaN;
			}
			double sum=alpha+beta;
			double product=( alpha*beta*Math.pow((upperbound-lowerbound),2) );
			variance=( product/(Math.pow(sum,2)*(sum+1)) );
		}
		catch ( Exception e)
		{
			e.printStackTrace(Logger.err());
		}
		return variance;
	}
	/**
	 * Calculate the meanFromParameter for this node.
	 * 
	 * This implementation takes four doubles, the parameters, in the order required by this function
	 * and returns the calculated mean.
	 * 
	 * @param values
	 * @return the calculated mean
	 * @throws NPTGeneratorException
	 */
	public double calculateMeanFromParameter(double[] values)
			throws NPTGeneratorException {
		double alpha = values[0];
		double beta = values[1];
		double lowerbound = values[2];
		double upperbound = values[3];
		return alpha/(alpha+beta)*(upperbound-lowerbound)+lowerbound;
	}

	/**
	 * Calculate the varianceFromParameter for this node.
	 * 
	 * This implementation takes four doubles, the parameters, in the order required by this function
	 * and returns the calculated variance.
	 * 
	 * @param values
	 * @return the calculated variance
	 * @throws NPTGeneratorException
	 */
	public double calculateVarianceFromParameter(double[] values)
			throws NPTGeneratorException {
		double alpha = values[0];
		double beta = values[1];
		double lowerbound = values[2];
		double upperbound = values[3];
		double sum=alpha+beta;
		double product=( alpha*beta*Math.pow((upperbound-lowerbound),2) );
		return ( product/(Math.pow(sum,2)*(sum+1)) );
	}
}
