/*
 * Builds probability tables for a hypergeometric distribution with population m, r items of the
 * counted type and n draws. Each integer-bounded state gets the difference of two CDF values. The
 * private hypergeometric helper does all per-state work: it sets the parameters on a per-thread
 * HypergeometricDistribution, clips the state to [0, n], subtracts CDF(lower-1) from CDF(upper),
 * and falls back to a binomial with p = r/m when a CDF comes back NaN. The static table builder,
 * calculateProbability and computeForChildState all route through it and differ only in where m, r
 * and n come from, while the mean and variance methods use the closed forms nr/m and
 * nr/m·(m-r)/m·(m-n)/(m-1).
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.HypergeometricDistribution;

/**
 * The hypergeometric distribution models a scenario in which successes are
 * drawn without replacement - where replacing is required for the binomial to
 * remain an appropriate model - therefore not i.i.d. but still independent.
 *  
 */
public class Hypergeometric extends Function {

	/**
	 * Each thread gets its own distribution object, so the setParameters call and the getCDF calls
	 * that follow within one hypergeometric call see only that thread's parameters.
	 */
	private static final ThreadLocal<HypergeometricDistribution> hypergeometricDistribution =
			ThreadLocal.withInitial(HypergeometricDistribution::new);


	public Hypergeometric(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
		this.setForceSampling(false);
	}

	/**
	 * Parameters arrive as ints here, and the interpolation afterwards covers the whole column,
	 * with its failure rewrapped.
	 */
	public static double[] Hypergeometric(List states, int m, int r, int n) throws NPTGeneratorException {
		double[] singleColumnNPT = new double[states.size()];
		for (int i = 0; i < singleColumnNPT.length; i++) {
			Range range =(Range) states.get(i);
			int lowerBound = (int)range.getLowerBound(); 
			int upperBound = (int)range.getUpperBound();
    		singleColumnNPT[i] = hypergeometric(lowerBound, upperBound, m, r, n);  		 		
		}
		try {
			singleColumnNPT = checkDiscontinuityAndInterpolateNoContinuousParents(states, singleColumnNPT);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
    	return singleColumnNPT;

    }

	
	/**
	 * functionParams must hold at least three Strings, in the order m, r, n.
	 */
	public static Hypergeometric Hypergeometric(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String[] expressions = new String[3];
		expressions[0] = (String)functionParams.get(0);
		expressions[1] = (String)functionParams.get(1);
		expressions[2] = (String)functionParams.get(2);
		
		Hypergeometric function = new Hypergeometric(extendedNode, parents, expressions);
		return function;
	}
	
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
			// Expression values are truncated to int, so a value of 9.7 becomes 9.
			int m = (int)evaluateExpressionAsDouble(values, 0);
			int r = (int)evaluateExpressionAsDouble(values, 1);
			int n = (int)evaluateExpressionAsDouble(values, 2);

			List extendedStateList = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStateList.size(); i++){
				ExtendedState state = (ExtendedState)extendedStateList.get(i);
				Range range = (Range) state.getRange();
				int lowerBound = (int)range.getLowerBound(); 
				int upperBound = (int)range.getUpperBound();
	    		
				double probability = hypergeometric(lowerBound, upperBound, m, r, n);

				setPossibleMaxOrMinVaule(probability);
				this.singleColumnNPT[i] += probability;
			}
			
        } catch (Exception e) {
	    	// Failures are only logged, so interpolation below still runs on a column that may be
	    	// only partly filled.
	    	e.printStackTrace(Logger.err());
	    }

		this.checkDiscontinuityAndInterpolate();; 
	}
	
	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double m = evaluateExpressionAsDouble(values, 0);
			double r = evaluateExpressionAsDouble(values, 1);
			double n = evaluateExpressionAsDouble(values, 2);
			return new double[]{m, r, n};
		} catch (Exception e) {
			return null;
		}	
	}
	
	/**
	 * Reads m, r and n in the order evaluateParams returns them, truncating each to int.
	 */
	public double computeForChildState(double leftPoint, double rightPoint, double[] pDistParams, boolean isBoundaryCaseInT) {
		int m = (int)pDistParams[0];
		int r = (int)pDistParams[1];
		int n = (int)pDistParams[2];
		return hypergeometric((int)leftPoint, (int)rightPoint, m, r, n);
	}
	
	private static double hypergeometric(int lowerBound, int upperBound, int m, int r, int n) {
		// Parameters are set before the early returns, so the per-thread object always carries the
		// values of the latest call.
		hypergeometricDistribution.get().setParameters(m, r, n);
			if(n <= 0) return 0d;
			if((lowerBound < 0)&&(upperBound < 0)) return 0d;
			// A state covering the whole support on both sides gets 1 here.
			if((lowerBound < 0)&&(upperBound > n)) return 1d;
			// With n = 10, state [-3, 2] is clipped to [0, 2] and gets CDF(2) alone. State [12,
			// 15] has its top clipped to 10 but then returns 0 through the lowerBound > n test.
			if(lowerBound < 0) lowerBound = 0;
			if(upperBound > n) upperBound = n;
			if(lowerBound > n) return 0d;
			if(upperBound < 0) return 0d;
			
			double prob1 = 0.0;
			try {
				prob1 = hypergeometricDistribution.get().getCDF(upperBound);
			} catch (Exception e) {
				// a failed CDF evaluation leaves the upper probability at 0
			}
			if(lowerBound<0) lowerBound=0;
			double prob2 = 0.0;
			// CDF(lower-1) is subtracted so that the lower value itself is counted, and a lower
			// bound of 0 leaves prob2 at 0.
			if(lowerBound>0)prob2 = hypergeometricDistribution.get().getCDF(lowerBound-1);
			// fall back to the binomial approximation when the CDF is not a number
			if((Double.isNaN(prob1) || Double.isNaN(prob2))&&((lowerBound<=r)||(upperBound<=r))){
				// The binomial approximation uses the draw count n and the share r/m, and is tried
				// only when the lower or upper bound does not exceed r.
				double p = Double.valueOf(r)/Double.valueOf(m);
				prob1 = Probability.binomial(upperBound,n,p);				
				if(lowerBound>0)prob2 = Probability.binomial(lowerBound-1,n,p);
			}
			double prob = 0d;
			// Differences under 1e-12, negative ones included, are reported as 0, so rounding in
			// the CDF never yields a tiny or negative mass.
			if((prob1 - prob2)< 1e-12){
				prob = 0d;
			}else{
				prob = prob1 - prob2;	
			}
			if(Double.isNaN(prob)) prob = 0d;
			return prob;
	}
	
	
	public String toString() {
		return "Hypergeometric(" + expressions[0] + ", " + expressions[1] + ", " + expressions[2] + ")" ;
	}
	


	public String getDisplayName() {
		return displayName;
	}


	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
    
	/**
	 * Only sets parameters on this thread's distribution object, and prints or returns nothing.
	 */
	public static void main(String[] args){
		hypergeometricDistribution.get().setParameters(100, 25, 10);
	}

	/**
	 * Reports the support as 0 up to the value of expression 2 (n) by writing into the inherited
	 * bounds array. On failure the error is logged and bounds is returned as it was.
	 */
	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		try {
			double lowerBounds = 0;
			double upperBounds = evaluateExpressionAsDouble(values, 2);

			bounds[0] = lowerBounds;
			bounds[1] = upperBounds;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return bounds;
	}

	public double[] getBounds() {
		return bounds;
	}

	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0.0;
    	try{
    		int m = (int)this.evaluateExpressionAsDouble(values, 0);
    		int r = (int)this.evaluateExpressionAsDouble(values, 1);
    		int n = (int)this.evaluateExpressionAsDouble(values, 2);
    		// A non-positive population returns NaN. Otherwise, for m = 100, r = 25 and n = 10 the
    		// mean is 250 / 100 = 2.5, with n*r taken in int arithmetic before the division.
    		if(m<=0) return Double.NaN;
    		mean = (double)(n*r)/m;
    		
    	} catch(Exception e){
    		e.printStackTrace(Logger.err());
    	}
    	return mean;
	}
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0.0;
    	try{
    		int m = (int)this.evaluateExpressionAsDouble(values, 0);
    		int r = (int)this.evaluateExpressionAsDouble(values, 1);
    		int n = (int)this.evaluateExpressionAsDouble(values, 2);
    		if(m<=0) return Double.NaN;
    		double mean = (double)(n*r)/m;
    		double product1 = (double)(m-r) / m;
    		// Applies the finite population factor: with m = 100, r = 25 and n = 10 the variance
    		// is 2.5 × 0.75 × 90/99 ≈ 1.70.
    		double product2 = (double)(m-n) / (m-1);
    		variance = mean*product1*product2;
    		
    	} catch(Exception e){
    		e.printStackTrace(Logger.err());
    	}
    	return variance;
	}
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double m = values[0];
		double r = values[1];
		double n = values[2];
		// Works on the raw doubles without truncation, and reports a negative mean as 0.
		if(m<=0.0) return Double.NaN;
		double mean = (n*r)/m;
		if(mean<0.0) return 0.0;
		return mean;
		
	}
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double m = values[0];
		double r = values[1];
		double n = values[2];
		// Returns NaN when n is not positive and 0 when the product comes out negative.
		if(n<=0.0) return Double.NaN;
		double mean = (n*r)/m;
		double product1 = (m-r) / m;
		double product2 = (m-n) / (m-1.0);
		double variance = mean*product1*product2;
		if(variance<0.0) return 0.0;
		return variance;
	}
	public static final String displayName =  "Hypergeometric";
	public static final String[] parameterDisplayNames = {"Population (m)", "Type 1 (r)", "Samples (n)"};
}
