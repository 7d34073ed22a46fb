/*
 * Turns a logistic distribution with location m and scale b into per-state probabilities, using
 * the closed-form CDF 1/(1 + e^-(x−m)/b) at each state's bounds. The static Logistic(ranges, m, b)
 * fills and interpolates an array for given ranges, while calculateProbability evaluates
 * expressions 0 and 1, adds each state's mass into singleColumnNPT and then interpolates. The mean
 * is m and the variance is b²π²/3.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * ENF for a logistic distribution.
 */
public class Logistic extends Function {
	
	public static final String displayName = "Logistic";
	
	/**
	 * Label 0 names the location m (expression 0) and label 1 names the scale b (expression 1).
	 */
	public static final String parameterDisplayNames[] = { "Mu", 
		"Beta" };
				
	/**
	 * Infinite bounds need no scaling here, because the CDF formula gives exactly 0 at −infinity
	 * and exactly 1 at +infinity.
	 */
	public static double[] Logistic(List ranges, double m, double b) throws NPTGeneratorException {
		
		double[] logisticDistribution = new double[ranges.size()];
		for (int i = 0; i < logisticDistribution.length; i++) {
			Range range = (Range)ranges.get(i);
			logisticDistribution[i] = logistic(range, m,b);
		}
		try {
			logisticDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, logisticDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		return logisticDistribution;
	}
	
	/**
	 * functionParams must hold at least two Strings, for m and then b.
	 */
	public static Logistic Logistic(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String m = (String)functionParams.get(0);
		String b = (String)functionParams.get(1);
		String[] expressions = {m, b};
		return new Logistic(extendedNode, parents, expressions);
	}
	
	public Logistic(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "Logistic");
		setForceSampling(false);
	}
	
	/**
	 * If the state loop fails part way, the error is thrown and the partly filled column is not
	 * interpolated.
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

		try {
			double m = evaluateExpressionAsDouble(values, 0);	
			double b = evaluateExpressionAsDouble(values, 1);	

			double probabilityForValues;
			List extendedStates = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState)extendedStates.get(i);
				Range range = es.getRange();
				probabilityForValues = logistic(range, m,b);
				setPossibleMaxOrMinVaule(probabilityForValues);
                // Mass is added to the existing column entry rather than assigned.
                singleColumnNPT[i] += probabilityForValues  ;

            }
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}
		// This call sits outside the try, so its exceptions reach the caller directly rather than
		// being wrapped.
		checkDiscontinuityAndInterpolate();
	}

	/**
	 * Returns {m, b}, or null if either expression fails to evaluate.
	 */
	@Override public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			return new double[] { evaluateExpressionAsDouble(values, 0),
					evaluateExpressionAsDouble(values, 1) };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A scale below 1e-38, including zero or a negative value, gives zero mass. Bounds are not
	 * clamped because the support is the whole line. For example, m = 0, b = 1, lb = 0 and ub =
	 * +infinity give 1 − 0.5 = 0.5.
	 */
	@Override public double computeForChildState(double lb, double ub, double[] params,
			boolean isIntegerInterval) {
		double m = params[0];
		double b = params[1];

		if (b < 1e-38) {
			return 0.0d;
		}

		double upperProbability = getLogisticCDF(ub, m, b);
		double lowerProbability = getLogisticCDF(lb, m, b);

		// A NaN CDF, for example from infinite x − m divided by infinite b, counts as 1 at the
		// upper bound and 0 at the lower.
		if (Double.isNaN(upperProbability)) upperProbability = 1.0d;
		if (Double.isNaN(lowerProbability)) lowerProbability = 0.0d;

		return (upperProbability - lowerProbability);
	}

	/**
	 * Both CDFs are computed before the scale check, so with b = 0 they may be infinite or NaN,
	 * but those values are discarded when 0 is returned.
	 */
	private static double logistic(Range range, double m, double b) {
		
		double upperProbability = getLogisticCDF( range.getUpperBound(), m, b);
		double lowerProbability = getLogisticCDF( range.getLowerBound(), m, b);

		if(b<1e-38) {
			return 0;
		} else {

			if (Double.isNaN(upperProbability))
				upperProbability = 1.0d;
			if (Double.isNaN(lowerProbability))
				lowerProbability = 0.0d;


			return ( upperProbability - lowerProbability ); 
		}
	}
	
	private static double getLogisticCDF(double x, double m, double b) {
		
		double p = (x-m)/b;
						
	    // Math.pow(Math.E, -p) is e^-p. x = m gives p = 0 and a CDF of 0.5, and x = m + b gives
	    // 1/(1 + e^-1) ≈ 0.7311. A very negative p overflows e^-p to infinity, which yields
	    // exactly 0.
	    final double cdf = 1.0 / (1.0 + Math.pow(Math.E, -p));
	    return cdf;		
		
	}
		
	/**
	 * Only expression 0 (mu) appears in the text.
	 */
	public String toString() {
		return "Logistic(" + expressions[0] + ")";
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	/**
	 * The logistic mean equals the location parameter. An evaluation failure is printed and 0 is
	 * returned.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0;
		try {
			mean = evaluateExpressionAsDouble(values, 0);	
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return mean;
	}
	
	/**
	 * Uses b²π²/3; b = 1 gives about 3.2899. Only expression 1 is evaluated.
	 */
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0;
		try {
			double b = evaluateExpressionAsDouble(values, 1);	
			variance = (Math.pow(b,2) *  Math.pow(Math.PI, 2))/3;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return variance;
	}
	
	/**
	 * Returns values[0] directly, with no check on the scale.
	 */
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double mean = values[0];	
		return mean;
	}
	
	/**
	 * The scale is squared, so its sign does not change the result.
	 */
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double b = values[1];	
		double variance = (Math.pow(b,2) *  Math.pow(Math.PI, 2))/3;
		return variance;
	}

}
