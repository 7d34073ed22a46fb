/*
 * Builds node probability tables for a Pareto distribution whose two parameters, expressions 0 and
 * 1, are read as scale and shape. Each child state's range gets the difference F(upper) −
 * F(lower), where F(x) = 1 − (scale/x)^shape above scale and 0 at or below it. The static
 * Pareto(List, …) fills a plain array this way, calculateProbability adds into singleColumnNPT for
 * one DataSet, and computeForChildState handles a single interval from parameters evaluated
 * beforehand. Mean and variance use the closed forms where these are finite and fixed multiples
 * otherwise.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

public class Pareto extends Function {

	public static final String displayName = "Pareto";
	public static final String[] parameterDisplayNames = { "Scale", "Shape" };

	/**
	 * Returns one probability per entry of ranges, in the same order, then passes the array
	 * through the discontinuity check; a failure there is rethrown wrapped in a new
	 * NPTGeneratorException.
	 */
	public static double[] Pareto(List ranges, double scale, double shape)
			throws NPTGeneratorException {
		
		double[] paretoDistribution = new double[ranges.size()];

		for (int i = 0; i < paretoDistribution.length; i++) {
			Range range = (Range) ranges.get(i);
			paretoDistribution[i] = pareto(range,scale,shape);
		}
		
		try {
			paretoDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, paretoDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException (e);
		}

		return paretoDistribution;
	}
	
	/**
	 * Only the first two entries of functionParams are used, becoming expressions 0 and 1, which
	 * the rest of the class treats as scale and shape whatever the local names say; with fewer
	 * than two entries the get call throws.
	 */
	public static Pareto Pareto(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {
		
		String lower = (String) functionParams.get(0);
		String upper = (String) functionParams.get(1);
		String [] expressions = new String [] {lower, upper};
		return new Pareto(extendedNode, parents, expressions);
	}
	
	
	/**
	 * Pareto object constructor.
	 * 
	 */
	public Pareto(ExtendedNode extendedNode, List parents, String[] expressions)
			throws NPTGeneratorException, InconsistentEvidenceException {
		
		super(extendedNode, parents, expressions, "Pareto");
		
		setForceSampling(false);
	}

	/**
	 * Each state's mass is added to singleColumnNPT rather than assigned, so values already in the
	 * column are kept and summed with the new ones.
	 */
	public void calculateProbability(DataSet values)
			throws NPTGeneratorException {
	
		try {
			// Despite the names, these are scale (expression 0) and shape (expression 1), and they
			// are passed straight on to pareto in that order.
			double lower = evaluateExpressionAsDouble(values, 0);
			double upper = evaluateExpressionAsDouble(values, 1);
			List extendedStates = extendedFunctionNode.getExtendedStates();

			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				double probabilityForValues = pareto(range,lower,upper);		
				setPossibleMaxOrMinVaule(probabilityForValues);
				singleColumnNPT[i] += probabilityForValues;
			}
			
		} catch (Exception e) {
			// Any failure is only printed, so the column keeps whatever was added before it, and
			// checkDiscontinuityAndInterpolate below still runs.
			e.printStackTrace(Logger.err());
		}
		
		checkDiscontinuityAndInterpolate();
	}

	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double lower = evaluateExpressionAsDouble(values, 0);
			double upper= evaluateExpressionAsDouble(values, 1);
			return new double [] {lower, upper};
		} catch (Exception e){
			// Any evaluation failure yields null instead of an exception, so callers must test the
			// result before indexing it.
			return null;
		}
	}

	/**
	 * Example: scale 1, shape 2, interval (2, 4] gives F(4) = 0.9375 and F(2) = 0.75, so 0.1875;
	 * the isIntegerInterval flag plays no part here.
	 */
	public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
		// p1= scale parameter, p2=shape parameter
		//Pareto.cdf(x ,p1:p2) <- 1 - (p1/x)^p2
		double scale = params[0];
		double shape = params[1];
		
		// A non-positive scale or shape gives zero mass to every interval rather than an error.
		if (scale<=0 || shape<=0) return 0;
		double upper = Pareto.getParetoCDF(ub, scale, shape);
		double lower = Pareto.getParetoCDF(lb, scale, shape);
			

		// NaN comes from a NaN bound or a NaN shape, since the x <= scale test is false for NaN;
		// an unknown upper end counts as the full CDF 1 and an unknown lower end as 0.
		if (Double.isNaN(upper)) {
			upper = 1.0;
		}
		if (Double.isNaN(lower)) {
			lower = 0.0;
		}
		double prob = upper - lower;
		// A reversed interval (lb above ub) gives a negative difference, which is clamped to 0.
		if (prob < 0 || Double.isInfinite(prob))
			return 0.0;
		return prob;
	}
	
	
	/**
	 * Same steps as computeForChildState, but the bounds come from a Range; it serves both the
	 * static builder and calculateProbability.
	 */
	private static double pareto(Range range, double scale, double shape){
		if (scale<=0 || shape<=0) return 0;
		double upperProbability = getParetoCDF(range.getUpperBound(), scale, shape);
		double lowerProbability = getParetoCDF(range.getLowerBound(), scale, shape);
				
		if (Double.isNaN(upperProbability)){
			upperProbability = 1.0;
		}
		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0.0;
		}

		double probability = upperProbability - lowerProbability;
		if (probability < 0 || Double.isInfinite(probability)) {
            return 0;
        }
        return probability;
	}

	private static double getParetoCDF(double x, double scale, double shape) {
		
		// Zero at or below scale, so a range lying wholly under scale, such as [0, 1] with scale
		// 1, gets probability 0.
		if (x<=scale) return 0.0;
		return 1-Math.pow((scale/x), shape);
	}
	
	public String toString() {
		
		return "Pareto(" + expressions[0] + "," + expressions[1] + ")";
	}

	public String getDisplayName() {
		
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		
		return parameterDisplayNames;
	}

	public double calculateMean(DataSet values) throws NPTGeneratorException {
		
		try {
			double scale = evaluateExpressionAsDouble(values, 0);
			double shape = evaluateExpressionAsDouble(values, 1);
			return paretoMean(scale,shape);
	
		} catch (Exception e) {
			// catch any problems with parsing, class not found, illegal access etc
			e.printStackTrace(Logger.err());
			return Double.NaN;

		}
		
	}

	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		
		try {
			double scale = evaluateExpressionAsDouble(values, 0);
			double shape = evaluateExpressionAsDouble(values, 1);
			return paretoVariance(scale,shape);
	
		} catch (Exception e) {
			// catch any problems with parsing, class not found, illegal access etc
			e.printStackTrace(Logger.err());
			return Double.NaN;

		}
		
	}

	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		
		return paretoMean(values[0], values[1]);
	}

	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		
		return paretoVariance(values[0], values[1]);
	}

	private static double paretoMean(double scale, double shape) {
		
		if (scale<=0 || shape<=0) return Double.NaN;
		// Example: scale 2, shape 3 gives 3·2/2 = 3.
		if (shape>1) return (shape *scale) /(shape -1);
		// For shape up to 1 the true mean is unbounded; the code returns the finite value 100 ×
		// scale instead.
		return 100*scale;
	}
	
	
	private static double paretoVariance(double scale, double shape) {
		
		
		if (scale<=0 || shape<=0) return Double.NaN;
		// Example: scale 1, shape 3 gives 1·3/(2·2·1) = 0.75.
		if (shape>2) return (scale *scale * shape) / ((shape - 1)*(shape -1)*(shape -2));
		// For shape up to 2, 25 × mean² is returned instead of the unbounded variance; e.g. scale
		// 1, shape 2 gives mean 2 and variance 100.
		double v = paretoMean (scale,  shape);
		return 25*v*v;
	}

}
