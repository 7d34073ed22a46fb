/*
 * Builds probability tables for a geometric distribution over integer-bounded states. Each state's
 * mass comes from NegativeBinomial.negativeBinomial with one success and success probability p,
 * and states whose bounds fall at or below zero are then set to zero. The static Geometric(List,
 * double) fills a standalone column and interpolates it. The instance path evaluates p from
 * expression 0 against a DataSet, adds each state's mass into the inherited singleColumnNPT and
 * then interpolates. computeForChildState applies the same per-state rules to a given interval,
 * and the mean and variance methods clamp p into [1e-12, 1] before using 1/p and (1-p)/p².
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
 * Geometric distribution, computed as a negative binomial with a single
 * success. The parameter is the probability of success.
 *
 */
public class Geometric extends Function {

	public Geometric(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		// displayName is a static constant, so it can be passed to the superclass constructor
		// before this object's own fields are set.
		super(extendedNode, parents, expressions, displayName);
		this.setForceSampling(false);
	}
	
	/**
	 * Bounds are cast to int, truncating fractional ends. The checks after the call override its
	 * result, so a state gets 0 whenever p lies outside [0, 1] or either bound is zero or
	 * negative; for example, a state [0, 3] always gets 0.
	 */
	public static double[] Geometric(List states, double p) throws NPTGeneratorException {
		double[] singleColumnNPT = new double[states.size()];
		for (int i = 0; i < singleColumnNPT.length; i++) {
			Range range =(Range) states.get(i);
			int lowerBound = (int)range.getLowerBound(); 
			int upperBound = (int)range.getUpperBound();
    		singleColumnNPT[i] = NegativeBinomial.negativeBinomial(lowerBound, upperBound, 1, p);
    		if((lowerBound <0)&&(upperBound <0)) singleColumnNPT[i] = 0d;
    		if((p<0)||(p>1)) singleColumnNPT[i] = 0d;
			if(lowerBound <= 0) singleColumnNPT[i] = 0d;
			if(upperBound <= 0) singleColumnNPT[i] = 0d;
		}
		try {
			// Interpolation runs over the whole column once every state is set, and its failure is
			// rewrapped in a new NPTGeneratorException.
			singleColumnNPT = checkDiscontinuityAndInterpolateNoContinuousParents(states, singleColumnNPT);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
    	return singleColumnNPT;
		
    }
	
	/**
	 * Only the first entry of functionParams is read, as the expression for p, and it must be a
	 * String or the cast fails.
	 */
	public static Geometric Geometric(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String[] expressions = new String[1];
		expressions[0] = (String)functionParams.get(0);
		
		Geometric function = new Geometric(extendedNode, parents, expressions);
		return function;
	}
	
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
			double p = evaluateExpressionAsDouble(values, 0);

			List extendedStateList = extendedFunctionNode.getExtendedStates();
			for (int i = 0; i < extendedStateList.size(); i++){
				ExtendedState state = (ExtendedState)extendedStateList.get(i);
				Range range = (Range) state.getRange();
				int lowerBound = (int)range.getLowerBound(); 
				int upperBound = (int)range.getUpperBound();
	    		// Negative lower bounds are raised to 0, so the later lower-bound test zeroes
	    		// every state that starts at or below zero.
	    		if(lowerBound < 0) lowerBound = 0;
				double probability = NegativeBinomial.negativeBinomial(lowerBound, upperBound, 1, p);
				// The checks run in order and later ones win, so p <= 0 gives 1e-12 only to states
				// with both bounds positive. For example, with p = 0, state [1, 4] yields 1e-12
				// while state [0, 4] yields 0.
				if(p <= 0) probability = 1e-12;
				if(lowerBound <= 0) probability = 0d;
				if((lowerBound <= 0) && (upperBound <=0)) probability = 0d;
				if(upperBound <= 0) probability = 0d;
				if((lowerBound <= 0) && (upperBound<0)) probability = 0d;
				if(upperBound< 0)  probability = 0d;
				setPossibleMaxOrMinVaule(probability);
				// Adds to the column rather than assigning, so the column accumulates across
				// calls; any exception stops the loop partway and is logged and thrown.
				this.singleColumnNPT[i] += probability;
			}
			
        } catch (Exception e) {
	    	e.printStackTrace(Logger.err());
	    	throw new NPTGeneratorException(e);
	    }

		// Interpolation runs only after the loop completes, because any earlier exception is
		// rethrown from the catch.
		this.checkDiscontinuityAndInterpolate();; 
	}
	
	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double p = evaluateExpressionAsDouble(values, 0);
			return new double[]{p};
		} catch (Exception e) {
			return null;
		}	
	}
	
	/**
	 * Applies the same rules as calculateProbability to one interval, with p read from
	 * pDistParams[0] in the order evaluateParams stores it.
	 */
	public double computeForChildState(double leftPoint, double rightPoint, double[] pDistParams, boolean isBoundaryCaseInT) {
		double p = pDistParams[0];
		int lowerBound = (int)leftPoint;
		int upperBound = (int)rightPoint;
		if(lowerBound < 0) lowerBound = 0;
		double probability = NegativeBinomial.negativeBinomial(lowerBound, upperBound, 1, p);
		if(p <= 0) probability = 1e-12;
		if(lowerBound <= 0) probability = 0d;
		if((lowerBound <= 0) && (upperBound <=0)) probability = 0d;
		if(upperBound  <= 0) probability = 0d;
		if((lowerBound <= 0) && (upperBound<0)) probability = 0d;
		if(upperBound  <0) probability = 0d;
		
		return probability;
	}
	
	public String toString() {
		return "Geometric(" + expressions[0] + ")" ;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0.0;
    	try{
    		double p = this.evaluateExpressionAsDouble(values, 0);		
    		// Clamping keeps p in [1e-12, 1], so 1/p stays finite; p = 0.25 gives a mean of 4. If
    		// evaluation throws, the error is logged and 0.0 is returned.
    		if (p<=0d) p=1e-12;
    		if (p>1d) p=1d;
    		mean = 1.0/p;		
    		
    	} catch(Exception e){
    		e.printStackTrace(Logger.err());
    	}
    	return mean;
	}
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0.0;
    	try{
    		double p = this.evaluateExpressionAsDouble(values, 0);	
    		if (p<=0d) p=1e-12;
    		if (p>1) p=1;
    		// With p = 0.5 the variance is 0.5 / 0.25 = 2.
    		variance =(1-p)/Math.pow(p,2);		
    		
    	} catch(Exception e){
    		e.printStackTrace(Logger.err());
    	}
    	return variance;
	}
	
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		double p = values[0];	
		// Uses the same clamp as calculateMean, applied to an already evaluated parameter rather
		// than an expression.
		if (p<=0d) p=1e-12;
		if (p>1d) p=1d;
		double mean = 1.0/p;
		if(mean<0d) mean=0d;	
		return mean;
    	
	}
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		double p = values[0];	
		if (p<=0d) p=1e-12;
		if (p>1d) p=1d;
		double variance =(1-p)/Math.pow(p,2);
		if(variance<0d) variance=0d;	
		return variance;
	}

	
	public static final String displayName =  "Geometric";
	public static final String[] parameterDisplayNames = {"Probability of Success"};
}
