/*
 * Builds Weibull probability tables: shape and scale come from two expressions, and each state
 * gets the CDF at its upper bound minus the CDF at its lower bound. The static Weibull(List, ...)
 * fills one entry per range and then runs discontinuity interpolation on the array.
 * calculateProbability evaluates the expressions against a DataSet and adds the masses into the
 * inherited singleColumnNPT. The static helper reuses one distribution per thread, while
 * computeForChildState makes a new one on each call. The mean and variance methods use the Weibull
 * gamma-function formulas.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.WeibullDistribution;

public class Weibull extends Function{

	public static final String displayName="Weibull";
	public static final String parameterDisplayNames[]={"Shape","Scale"};

	/**
	 * Entries follow list order. The helper returns 0 when shape or scale is not positive, so such
	 * parameters give an all-zero array before interpolation.
	 */
	public static double[] Weibull(List ranges, double shape, double scale)throws NPTGeneratorException{
		double weibullDistribution[] = new double[ranges.size()];
		for (int i = 0; i < weibullDistribution.length; i++) {
			Range range = ((Range)ranges.get(i));
			weibullDistribution[i] = weibull(range, shape, scale);
		}
		try{
			weibullDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,weibullDistribution);
			return weibullDistribution;
		}catch(NPTGeneratorException npte){
			throw new NPTGeneratorException(npte);
		}
	}

	/**
	 * Each thread gets its own instance because weibull() sets the parameters and then reads the
	 * CDF in separate calls. With a shared instance, another thread could change the parameters
	 * between those steps.
	 */
	private static final ThreadLocal<WeibullDistribution> weibullDistribution =
			ThreadLocal.withInitial(WeibullDistribution::new);

	/**
	 * params must hold shape then scale as Strings. A non-String entry fails the cast, and fewer
	 * than two entries fails List.get.
	 */
	public static Weibull Weibull(ExtendedNode extendedNode, List parents, List params)throws NPTGeneratorException, InconsistentEvidenceException{
		String shape = (String)params.get(0);
		String scale = (String)params.get(1);
	    String[] expressions = {shape,scale}; 

		return new Weibull(extendedNode,parents,expressions);
	}

	public Weibull(ExtendedNode extendedNode, List parents, String[] expressions)throws NPTGeneratorException, InconsistentEvidenceException{
		super(extendedNode, parents, expressions,"Weibull");
		setForceSampling(false);
	}

	/**
	 * Adds into singleColumnNPT rather than assigning, so repeated calls accumulate; any exception
	 * while evaluating is logged and thrown, so the column is not passed to
	 * checkDiscontinuityAndInterpolate.
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException{
		try{
			double shape = evaluateExpressionAsDouble(values,0);
			double scale = evaluateExpressionAsDouble(values,1);
			List extendedStates = extendedFunctionNode.getExtendedStates();
			// State i is written to singleColumnNPT[i], so that array must be at least as long as
			// the state list.
			for(int i=0; i < extendedStates.size(); i++){
				ExtendedState es = (ExtendedState)extendedStates.get(i);
				Range range = es.getRange();
				double probabilityForValues = weibull(range, shape, scale);
				setPossibleMaxOrMinVaule(probabilityForValues);
				singleColumnNPT[i] += probabilityForValues;
			}
		}catch(Exception se){
			se.printStackTrace(Logger.err());
			throw new NPTGeneratorException(se);
		}    	
		// Interpolation runs only once every state has been filled.
		checkDiscontinuityAndInterpolate();
	}

	/**
	 * Returns null instead of throwing on any evaluation failure, so callers must check for null.
	 */
	public double[] evaluateParams(DataSet values)throws NPTGeneratorException{
		try{
			return new double[] {evaluateExpressionAsDouble(values,0),evaluateExpressionAsDouble(values,1)};
		}catch(Exception se){
			return null;
		}
	}

	/**
	 * isInteger is not used. Example: for the range [-5, 2], the lower bound becomes 0 and the
	 * result is CDF(2) - CDF(0). For the range [-3, -1], the result is 0.
	 */
	public double computeForChildState(double childLowerBound, double childUpperBound, double[] paramaters, boolean isInteger){

		double shape= paramaters[0];
		double scale = paramaters[1];
		if(shape <= 0 || scale <= 0 ){
			return 0;
		}

		if(childLowerBound<=0.0)childLowerBound=0.0;
		if(childUpperBound<=0.0)return 0.0;

		WeibullDistribution dist1 = new WeibullDistribution();
		dist1.setParameters(shape, scale);
		double Fb = dist1.getCDF(childUpperBound);
		double Fa = dist1.getCDF(childLowerBound);

		//checking that values fall within range
		if(Double.isNaN(Fb)||Fb==Double.POSITIVE_INFINITY)Fb=1.0;
		// A NaN or negative-infinite lower CDF is treated as zero mass below the range.
		if(Double.isNaN(Fa)||Fa==Double.NEGATIVE_INFINITY)Fa=0.0;
		// If rounding makes Fb fall below Fa, the state gets zero instead of a negative mass.
		Fa = (((Fb-Fa)<0.0)?Fb:Fa);
		double result = Fb-Fa;
		// Guards against an infinite difference when the CDF returns an extreme value.
		if(Double.isInfinite(result))
			return 0.0;

		return result;
	}


	/**
	 * Returns 0 for a non-positive shape, a non-positive scale or an upper bound at or below zero.
	 * Otherwise it evaluates the CDF at the range's own bounds.
	 */
	private static double weibull(Range range, double shape, double scale){
		double childLowerBound=range.getLowerBound();
		double childUpperBound = range.getUpperBound();
		if(shape <= 0 || scale <= 0 ){
			return 0;
		}

		if(childLowerBound<=0.0)childLowerBound=0.0;
		if(childUpperBound<=0.0)return 0.0;

		// The parameters are set on this thread's instance before both CDF reads.
		weibullDistribution.get().setParameters(shape, scale);
		double Fb = weibullDistribution.get().getCDF(range.getUpperBound());
		double Fa = weibullDistribution.get().getCDF(range.getLowerBound());

		//checking that values fall within range
		if(Double.isNaN(Fb)||Double.POSITIVE_INFINITY == Fb){Fb=1.0;}
		if(Double.isNaN(Fa)||Double.NEGATIVE_INFINITY == Fa){Fa=0.0;}
		// Example: if Fb is 0.3 and Fa is 0.3000001, Fa becomes 0.3 and the state gets 0.
		Fa = (((Fb-Fa)<0.0)?Fb:Fa);
		double result = Fb-Fa;
		if(Double.isInfinite(result))
			return 0.0;

		return result;
	}

	public String toString(){
		// Shows the expression strings as entered, not their evaluated values.
		return "Weibull("+expressions[0]+","+expressions[1]+")";
	}

	public String getDisplayName(){
		return displayName;
	}

	public String[] getParameterDisplayNames(){
		return parameterDisplayNames;
	}

	/**
	 * Mean is scale * gamma(1 + 1/shape); for example, shape 1 and scale 2 give 2 * gamma(2).
	 * Invalid parameters return NaN. Any other exception is logged, and the method returns 0.0.
	 */
	public double calculateMean(DataSet values)throws NPTGeneratorException{
		double mean=0.0;
		try{
			double shape = evaluateExpressionAsDouble(values,0);
			double scale=evaluateExpressionAsDouble(values,1);
			if(shape<=0.0||scale<=0.0){
				return Double.NaN;
			}
			mean=scale*MathsHelper.gamma(1+1/shape);
		}catch(Exception e){
			e.printStackTrace(Logger.err());  	
		}
		return mean;
	}

	/**
	 * Variance is scale² * (gamma(1 + 2/shape) - gamma(1 + 1/shape)²); for example, shape 1 and
	 * scale 2 give 4 * (gamma(3) - gamma(2)²). Exceptions are logged, and the method returns 0.0.
	 */
	public double calculateVariance(DataSet values)throws NPTGeneratorException{
		double variance=0.0;
		try{
			double shape = evaluateExpressionAsDouble(values,0);
			double scale=evaluateExpressionAsDouble(values,1);
			if(shape<=0.0||scale<=0.0){
				return Double.NaN;
			}
			variance=Math.pow(scale,2)*(MathsHelper.gamma((1+2/shape)) - Math.pow(MathsHelper.gamma((1+1/shape)),2));
		}catch(Exception e){
			e.printStackTrace(Logger.err());  	
		}
		return variance;
	}

	public double calculateMeanFromParameter(double values[])throws NPTGeneratorException{
		double mean=0.0;
		double shape = values[0];
		double scale = values[1];
		if(shape<=0.0||scale<=0.0){
			return Double.NaN;
		}
		mean=scale*MathsHelper.gamma(1+1/shape);
		// A zero mean is replaced by 1e-12, so valid parameters never yield exactly zero here.
		if(mean==0.0)mean=0.000000000001;
		return mean;
	}


	public double calculateVarianceFromParameter(double values[])throws NPTGeneratorException{
		double shape = values[0];
		double scale = values[1];
		if(shape<=0.0||scale<=0.0){
			return Double.NaN;
		}
		double variance=Math.pow(scale,2)*(MathsHelper.gamma(1+2/shape) - Math.pow(MathsHelper.gamma(1+1/shape),2));
		// A zero variance is likewise replaced by 1e-12.
		if(variance==0.0)variance=0.000000000001;
		return variance;
	}
}
