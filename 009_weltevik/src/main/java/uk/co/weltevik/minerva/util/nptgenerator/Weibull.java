package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.WeibullDistribution;

/**
 * A function to create the NPT entries defined by a Weibull probability density distribution.
 *
 */
public class Weibull extends Function{
	
	/**
	 * The name displayed on the dialog for choosing a NPTGeneratorFunction
	 */
	public static String displayName = "Weibull";
	
	/**
	 * The names of the function parameters
	 */
	public static String[] parameterDisplayNames = new String[]{
		"Shape","Scale"
	};
	/**
	 * One shared instance serves every call, and weibull() resets its parameters before each use,
	 * so concurrent callers would overwrite each other's shape and scale.
	 */
	private static WeibullDistribution weibullDistribution = new WeibullDistribution();
	
	/**
	 * A static function for getting an array of Weibull probabilities for the 
	 * Range values evaluated against supplied parameters.
	 * 
	 * @param ranges  List (of Range objects) 
	 * @param shape
	 * @param scale
	 * 
	 * @return double[]
	 * 
	 * @throws NPTGeneratorException
	 */
	public static double[] Weibull(final List ranges, double shape, double scale) throws NPTGeneratorException{
		// One probability per range, in list order, so the index in the result lines up with the
		// index in ranges.
		double[] p = new double[ranges.size()];
		
		for (int i = 0; i < p.length; i++) {
			Range r = (Range) ranges.get(i);
			p[i] = weibull(r, shape, scale);
		}
		
		try {
			// Any exception from the interpolation step is rethrown wrapped in a new
			// NPTGeneratorException.
			p = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, p);
		} catch (NPTGeneratorException e1) {
			throw new NPTGeneratorException(e1);
		}
		
		return p;		
	}
	
	/**
	 * A static 'factory' method to create a NPTGeneratorFunction from the supplied parameters.
	 * @param extendedFunctionNode The node for which the NPT is being generated.
	 * @param parentNodes List of Nodes. The parents of the node for which the NPT is being generated.
	 * @param functionParams List of String. The parameters as text expressions.
	 * @return The created NPTGeneratorFunction
	 * @throws NPTGeneratorException
	 */
	public static Weibull Weibull(final ExtendedNode extendedFunctionNode, final List parentNodes, final List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
		String shape = (String) functionParams.get(0);
		String scale = (String) functionParams.get(1);
		final String[] param = new String[]{shape, scale};
		return new Weibull(extendedFunctionNode, parentNodes, param);
	}
		
	/**
	 * Constructor; disables forced sampling.
	 * @param extendedFunctionNode
	 * @param parentNodes
	 * @param functionParams
	 * @throws NPTGeneratorException
	 */
	public Weibull(final ExtendedNode extendedFunctionNode, final List parentNodes, final String[] functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
		super(extendedFunctionNode, parentNodes, functionParams, displayName);
		setForceSampling(false);		
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(final DataSet pa) throws NPTGeneratorException {
		double ranProb;
		
		try {
			// Parameter expressions are evaluated against this parent combination; a failure is
			// printed and thrown, so the partly filled column is not used.
			double shape = evaluateExpressionAsDouble(pa, 0);
			double scale = evaluateExpressionAsDouble(pa, 1);
			
			final List extendedStates = extendedFunctionNode.getExtendedStates(); 

			for (int i=0; i<extendedStates.size();i++) {
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();
				ranProb = weibull(range, shape, scale);
				setPossibleMaxOrMinVaule(ranProb);
				// Adds to the column rather than assigning, so the column must be cleared before
				// each parent combination.
				singleColumnNPT[i] += ranProb;
			}
		} catch (Exception e){
			e.printStackTrace(Environment.err());
			throw new NPTGeneratorException(e);
		}
		
		checkDiscontinuityAndInterpolate();
	}
	
	private static double weibull(final Range newr, final double shape, final double scale) {
		double x1 = newr.getLowerBound();
		double x2 = newr.getUpperBound();
		
		// Invalid parameters give zero mass to every state rather than an error.
		if (shape<=0 || scale<=0)
			return 0;
		
		if (x1<=0) x1=0;
		// A range lying wholly at or below zero has no Weibull mass, because the support starts at
		// zero.
		if (x2<=0) return 0;
		
		
		weibullDistribution.setParameters(shape, scale);
		
		// The CDF is taken at the raw bounds, not at the clamped x1, so a negative lower bound
		// goes straight to getCDF.
		double y2 = weibullDistribution.getCDF(newr.getUpperBound());
		double y1 = weibullDistribution.getCDF(newr.getLowerBound());
		
		// A NaN or infinite CDF at the upper bound is treated as full mass, and at the lower bound
		// as none; for example NaN and NaN gives 1 - 0 = 1.
		if (Double.isNaN(y2) || Double.POSITIVE_INFINITY == y2)
			y2 = 1;
		if (Double.isNaN(y1) || Double.NEGATIVE_INFINITY == y1)
			y1 = 0;
		
		
		// A negative difference from rounding is clamped, so the range gets zero.
		if (y2-y1<0) {
			y1 = y2;
		}
		
		double prob = y2-y1;
				
		// Checks for positive infinity via the string form; this catches the same case as
		// comparing with Double.POSITIVE_INFINITY.
		String p = Double.toString(prob);
		if (p.equalsIgnoreCase("Infinity"))
			return 0;

		return prob; 
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorFunction#toString()
	 */
	public String toString(){
		return displayName + "(" + expressions[0] + "," + expressions[1] + ")";
	}
	
	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorFunction#getDisplayName()
	 */
	public String getDisplayName() {
		return displayName;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorFunction#getParameterDisplayNames()
	 */
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public double calculateMean(DataSet pa) throws NPTGeneratorException {
		double m = 0;
		try
		{
			double shape = evaluateExpressionAsDouble(pa, 0);
			double scale = evaluateExpressionAsDouble(pa, 1);
			
			// Outside the valid parameter domain the moments are undefined, so NaN is returned
			// rather than zero.
			if (shape<=0 || scale<=0)
				return Double.NaN;
		
			// the mean of a Weibull distribution is scale * gamma(1 + 1/shape)
		
			m = scale * MathsHelper.gamma(1 + 1/shape);
		} catch (Exception e){
			e.printStackTrace(Environment.err());
		}
		
		return m;
	}
	
	public double calculateVariance(DataSet pa) throws NPTGeneratorException {
		double v = 0;
		try {
			double shape = evaluateExpressionAsDouble(pa, 0);
			double scale = evaluateExpressionAsDouble(pa, 1);
			
			if (shape<=0 || scale<=0)
				return Double.NaN;
			
			// the variance of a Weibull distribution is
			// scale^2 * (gamma(1 + 2/shape) - gamma(1 + 1/shape)^2)
			
			v = Math.pow(scale,2) * (MathsHelper.gamma(1+2.0/shape) - (Math.pow(MathsHelper.gamma(1+1.0/shape),2)));
		} catch (Exception e){
			e.printStackTrace(Environment.err());
		}
		
		return v;
	}
	
	
	public double calculateMeanFromParameter(double[] parameters) throws NPTGeneratorException {
		double shape = parameters[0];
		double scale = parameters[1];
		double m;
		
		if (shape<=0 || scale<=0)
			return Double.NaN;
		
		// the mean of a Weibull distribution is scale * gamma(1 + 1/shape)
		
		m = scale * MathsHelper.gamma(1 + 1.0/shape);
		
		// An exact zero mean becomes 1e-12, so the returned value is never exactly zero.
		if (m==0) m = 1e-12;
	
		return m;
		
	}

	public double calculateVarianceFromParameter(double[] parameters) throws NPTGeneratorException {
		double shape = parameters[0];
		double scale = parameters[1];
		double v;
		
		if (shape<=0 || scale<=0)
			return Double.NaN;
			
		// the variance of a Weibull distribution is
		// scale^2 * (gamma(1 + 2/shape) - gamma(1 + 1/shape)^2)
		
		v = Math.pow(scale,2) * (MathsHelper.gamma(1+2.0/shape) - (Math.pow(MathsHelper.gamma(1+1.0/shape),2)));
		
		// An exact zero variance becomes 1e-12, so the returned value is never exactly zero.
		if (v==0) v = 1e-12;
	
		return v;
		
	}
	
	
	
}
