/*
 * Turns a log-normal distribution with parameters m and s into per-state probabilities. It takes
 * the difference of the CDF at each state's bounds and clips bounds below zero, because the
 * support is non-negative. The static LogNormal(ranges, m, s) fills an array for the given ranges
 * and passes it through checkDiscontinuityAndInterpolateNoContinuousParents. calculateProbability
 * instead evaluates expressions 0 and 1 against a DataSet, adds each state's mass into the
 * inherited singleColumnNPT, then calls checkDiscontinuityAndInterpolate. Both paths use
 * logNormal(), which reuses one distribution object per thread, while computeForChildState uses
 * its own instance.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.LogNormalDistribution;

/**
 * ENF for a log normal distribution.
 */
public class LogNormal extends Function {

	public static final String displayName = "LogNormal";
	public static final String legacyDisplayName = "Log Normal";

	/**
	 * The label order matches the expression indices: label 0 names m and label 1 names s, as read
	 * by evaluateExpressionAsDouble and evaluateParams.
	 */
	public static final String parameterDisplayNames[] = { "Mean",
			"Standard Deviation" };
			
	/** Log-normal CDF evaluation aid allocated once per calculating thread. The
	 *  distribution is mutable, but every use re-{@link LogNormalDistribution#setParameters sets}
	 *  the parameters before reading the CDF, so reuse within a thread is safe. */
	private static final ThreadLocal<LogNormalDistribution> logNormalDistribution
		= ThreadLocal.withInitial( LogNormalDistribution::new );
	
	/**
	 * Each element of ranges must be a Range, or the cast throws. Only this path scales infinite
	 * bounds before taking CDF differences; calculateProbability passes state ranges as they are.
	 */
	public static double[] LogNormal(List ranges, double m, double s) throws MinervaRangeException, NPTGeneratorException {
		double[] logNormalDistribution = new double[ranges.size()];
		for (int i = 0; i < logNormalDistribution.length; i++) {
			Range range = (Range)ranges.get(i);
			range = MathsHelper.scaleInfinities(range);
			logNormalDistribution[i] = logNormal(range, m,s);
		}
		try {
			logNormalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, logNormalDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		return logNormalDistribution;
	}
	
	/**
	 * functionParams must hold at least two Strings, for m and then s. Fewer elements throw
	 * IndexOutOfBoundsException, and any further elements are ignored.
	 */
	public static LogNormal LogNormal(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String m = (String)functionParams.get(0);
		String s = (String)functionParams.get(1);
		String[] expressions = {m, s};
		return new LogNormal(extendedNode, parents, expressions);
	}
	
	public LogNormal(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, "LogNormal");
		setForceSampling(false);
	}
	
	/**
	 * Each state's mass is added to the existing value in singleColumnNPT rather than assigned.
	 * Any exception, including one from the interpolation step, is printed to Logger.err and not
	 * rethrown, so the caller sees a normal return.
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

		try {
			double m = evaluateExpressionAsDouble(values, 0);	
			double s = evaluateExpressionAsDouble(values, 1);	

			double probabilityForValues;
			List extendedStates = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState)extendedStates.get(i);
				Range range = es.getRange();
				probabilityForValues = logNormal(range, m,s);
				setPossibleMaxOrMinVaule(probabilityForValues);
                singleColumnNPT[i] += probabilityForValues  ;

            }
			checkDiscontinuityAndInterpolate();
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
	}

	/**
	 * Returns {m, s} in expression order, or null if either expression fails to evaluate.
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
	 * Gives P(lb < X ≤ ub) for params {m, s}. It is zero when s is not positive, when ub is
	 * negative, or when the clamped interval is empty. For example, lb = -5 and ub = 1 are treated
	 * as the interval [0, 1]. isIntegerInterval does not affect the result.
	 */
	@Override public double computeForChildState(double lb, double ub, double[] params,
			boolean isIntegerInterval) {
		double m = params[0];
		double s = params[1];

		if (s <= 0.0d || ub < 0.0d) {
			return 0.0d;
		}

		// Log-normal support is non-negative; clamp the lower bound (mirrors logNormal())
		// and give an empty or inverted interval zero probability.
		double cLb = Math.max(lb, 0.0d);
		if (cLb >= ub) {
			return 0.0d;
		}

		// A fresh instance per call means this method never touches the per-thread object shared
		// with logNormal().
		LogNormalDistribution dist = new LogNormalDistribution();
		dist.setParameters(m, s);
		double upperProbability = dist.getCDF(ub);
		double lowerProbability = dist.getCDF(cLb);
		// A NaN upper CDF counts as the whole mass below ub and a NaN lower CDF as none, so the
		// interval takes the tail.
		if (Double.isNaN(upperProbability)) upperProbability = 1.0d;
		if (Double.isNaN(lowerProbability)) lowerProbability = 0.0d;

		// Guards against a negative result from rounding or from the NaN substitution; the
		// result is then zero.
		if (upperProbability - lowerProbability < 0) lowerProbability = upperProbability;

		return (upperProbability - lowerProbability);
	}
	
	/**
	 * Parameters are set on this thread's shared instance first, because the instance holds
	 * whatever an earlier call left. If the CDF difference is negative, the lower CDF is set to 0,
	 * so the result becomes the upper CDF; computeForChildState gives zero in that case instead.
	 */
	private static double logNormal(Range range, double m, double s) throws MinervaRangeException {
		logNormalDistribution.get().setParameters(m, s);
		
		if (s <= 0) 
			return 0;
		else {
			double lowerProbability = Double.valueOf(0.0d).doubleValue();
			double upperProbability = Double.valueOf(0.0d).doubleValue();
			
			double lower = range.getLowerBound();
			double upper = range.getUpperBound();
		
			if (upper < 0)
				return 0;
			
			// Log-normal support is non-negative, so a lower bound at or below 0 is
			// clipped to 0.
			if ( lower <= 0 ) {
				lower = 0;
				// upper can only be exactly 0 here, since a negative upper has already returned. A
				// range such as [-3, 0] therefore gets zero mass.
				if ( upper <= 0 )
					return 0;
			} 
			upperProbability = logNormalDistribution.get().getCDF(upper);
			lowerProbability = logNormalDistribution.get().getCDF(lower);

			
			if (Double.isNaN(upperProbability))
				upperProbability = 1.0d;
			if (Double.isNaN(lowerProbability))
				lowerProbability = 0.0d;
			
			if ( upperProbability - lowerProbability < 0 ) 
				lowerProbability = 0d;
			
		
			return ( upperProbability - lowerProbability ); 
		}
	}
	
	/**
	 * Shows both expressions in their stored order, as "LogNormal(m,s)".
	 */
	public String toString() {
		return "LogNormal(" + expressions[0] + "," + expressions[1] + ")";
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	/**
	 * Uses the closed form exp(m + s²/2); for example, m = 0 and s = 1 give exp(0.5) ≈ 1.6487. An
	 * evaluation failure is printed and 0 is returned.
	 */
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0;
		try {
			double m = evaluateExpressionAsDouble(values, 0);	
			double s = evaluateExpressionAsDouble(values, 1);	
			if(s<=0) return Double.NaN;
			mean = Math.exp(m+Math.pow(s, 2)/2);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return mean;
	}
	
	/**
	 * Uses the closed form (exp(s²) − 1)·exp(2m + s²); for m = 0 and s = 1 this is (e − 1)·e ≈
	 * 4.6708. An evaluation failure is printed and 0 is returned.
	 */
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0;
		try {
			double m = evaluateExpressionAsDouble(values, 0);	
			double s = evaluateExpressionAsDouble(values, 1);	
			if(s<=0) return Double.NaN;
			variance= (Math.exp(Math.pow(s, 2))-1)*Math.exp(2*m+Math.pow(s, 2));
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return variance;
	}
	
	/**
	 * values[0] is m and values[1] is s. An overflow, such as m = 800 where exp(800.5) exceeds the
	 * double range, becomes +infinity and is reported as NaN.
	 */
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double m = values[0];	
		double s = values[1];	
		if(s<=0) return Double.NaN;
		double mean = Math.exp(m+Math.pow(s, 2)/2);
		if(mean==Double.POSITIVE_INFINITY) return Double.NaN;
		return mean;
	}
	
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double m = values[0];	
		double s = values[1];	
		if(s<=0) return Double.NaN;
		double variance= (Math.exp(Math.pow(s, 2))-1)*Math.exp(2*m+Math.pow(s, 2));
		// A negative or infinite result is reported as NaN rather than returned.
		if(variance<0||variance==Double.POSITIVE_INFINITY) return Double.NaN;
		return variance;
	}

}
