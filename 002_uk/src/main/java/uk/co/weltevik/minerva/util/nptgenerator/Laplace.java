/*
 * Builds probability tables for a Laplace distribution by giving each state the difference of the
 * closed-form CDF at its upper and lower bounds. Location and scale come from expressions 0 and 1.
 * The static table builder and calculateProbability both use mass, which returns 0 for a scale not
 * above 1e-38 and treats a NaN CDF at a bound as 1 at the top or 0 at the bottom.
 * computeForChildState does the same subtraction on a bare interval, the mean is the location and
 * the variance is 2·scale².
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
 * Laplace distribution with location loc and scale scale.
 *
 *  f(x) = exp(-abs(x-loc)/scale)/(2*scale)
 *
 */
public class Laplace extends Function {

	public Laplace(ExtendedNode extendedNode, List parents,String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		this.setForceSampling(false);
	}

	/** Laplace CDF; a non-positive scale gives a step at loc. */
	public static double cdf(double x, double loc, double scale) {
		// !(scale > 0) also catches NaN, so a NaN scale gives the step too.
		if (!(scale > 0.0)) {
			return x < loc ? 0.0 : 1.0;
		}
		double z = (x - loc) / scale;
		// With loc = 0 and scale = 1, x = 1 gives 1 - 0.5e^-1 ≈ 0.816 and x = -1 gives 0.5e^-1 ≈
		// 0.184.
		return z < 0.0 ? 0.5 * Math.exp(z) : 1.0 - 0.5 * Math.exp(-z);
	}

	public static double quantile(double p, double loc, double scale) {
		// Inverts cdf: p = 0.5 returns loc, and p = 0.25 returns loc + scale·ln 0.5 ≈ loc -
		// 0.693·scale.
		return p < 0.5 ? loc + scale * Math.log(2.0 * p)
		               : loc - scale * Math.log(2.0 * (1.0 - p));
	}

	public static double logpdf(double x, double loc, double scale) {
		// Scale is floored at 1e-300 so that neither the log nor the division meets zero.
		double s = Math.max(scale, 1.0e-300);
		return -Math.log(2.0 * s) - Math.abs(x - loc) / s;
	}

	public static double[] Laplace(List states, double location, double scale) throws NPTGeneratorException {
		double[] singleColumnNPT = new double[states.size()];
		for (int i = 0; i < singleColumnNPT.length; i++) {
			// With location 0 and scale 1, state [-1, 1] gets 0.816 - 0.184 ≈ 0.632.
			singleColumnNPT[i] = mass((Range) states.get(i), location, scale);
		}
		try {
			singleColumnNPT = checkDiscontinuityAndInterpolateNoContinuousParents(states, singleColumnNPT);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		return singleColumnNPT;
	}

	public static Laplace Laplace(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String[] expressions = new String[2];
		expressions[0] = (String)functionParams.get(0);
		expressions[1] = (String)functionParams.get(1);
		return new Laplace(extendedNode, parents, expressions);
	}

	public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
			double location = evaluateExpressionAsDouble(values, 0);
			double scale = evaluateExpressionAsDouble(values, 1);
			List extendedStateList = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStateList.size(); i++) {
				Range range = ((ExtendedState)extendedStateList.get(i)).getRange();
				double probability = mass(range, location, scale);
				setPossibleMaxOrMinVaule(probability);
				this.singleColumnNPT[i] += probability;
			}
        } catch (Exception e) {
	    	// Errors are logged, not thrown, so interpolation still runs on whatever the loop has
	    	// added so far.
	    	e.printStackTrace(Logger.err());
	    }
		this.checkDiscontinuityAndInterpolate();;
	}

	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double location = evaluateExpressionAsDouble(values, 0);
			double scale = evaluateExpressionAsDouble(values, 1);
			return new double[]{location, scale};
		} catch (Exception e) {
			return null;
		}
	}

	public double computeForChildState(double leftPoint, double rightPoint, double[] pDistParams, boolean isBoundaryCaseInT) {
		// Applies the same scale floor as mass, which also rejects NaN, but without the NaN
		// replacement for the CDF values.
		if (!(pDistParams[1] > 1.0e-38)) return 0.0;
		return Math.max(0.0, cdf(rightPoint, pDistParams[0], pDistParams[1]) - cdf(leftPoint, pDistParams[0], pDistParams[1]));
	}

	private static double mass(Range range, double location, double scale) {
		if (!(scale > 1.0e-38)) return 0.0;
		double top = cdf(range.getUpperBound(), location, scale);
		double bottom = cdf(range.getLowerBound(), location, scale);
		if (Double.isNaN(top)) top = 1.0;
		if (Double.isNaN(bottom)) bottom = 0.0;
		// Clamping at 0 keeps a range whose upper bound lies below its lower bound from getting
		// negative mass.
		return Math.max(0.0, top - bottom);
	}

	public String toString() {
		return "Laplace(" + expressions[0] + "," + expressions[1] + ")" ;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public double calculateMean(DataSet values) throws NPTGeneratorException {
    	try{
    		return this.evaluateExpressionAsDouble(values, 0);
    	} catch(Exception e){
    		e.printStackTrace(Logger.err());
    	}
    	// If evaluating the location throws, the error is logged and 0.0 is returned.
    	return 0.0;
	}
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		try{
			double scale = this.evaluateExpressionAsDouble(values, 1);
			// A scale of 3 gives a variance of 2 × 9 = 18.
			return 2.0 * scale * scale;
		} catch(Exception e){
			e.printStackTrace(Logger.err());
		}
		return 0.0;
	}
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		return values[0];
	}
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		return 2.0 * values[1] * values[1];
	}

	public static final String displayName =  "Laplace";
	public static final String[] parameterDisplayNames = {"Location", "Scale"};
}
