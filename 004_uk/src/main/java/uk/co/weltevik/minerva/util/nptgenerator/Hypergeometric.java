package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.HypergeometricDistribution;

/**
 * Function that calculates the Hypergeometric distribution function. <p>
 */
public class Hypergeometric extends Function {
	/*--------------------------------------------------------------
	Class Variables
	--------------------------------------------------------------*/
	
	/** The name of this function, as displayed to the end-user */
	public static String displayName = "Hypergeometric";

	/** The PARAMTER names of this function, as displayed to the end-user */
	public static String[] parameterDisplayNames = new String[] {"Population Size","Number of Type 1 Objects","Sample Size"};

	/** A hypergeometric distribution is used to implement all the actual distribution functions */
	private static HypergeometricDistribution hypergeometricDistribution=new HypergeometricDistribution();

	/*--------------------------------------------------------------
	Class Methods
	--------------------------------------------------------------*/

	/** Hypergeometric
	 * @param arrULvalues - Ranges from the state combinations
	 * @return array of probabilities of the same length as the array of ranges. There will be
	 * one probability for each range.
	 * @throws NPTGeneratorException */
	public static double [] Hypergeometric(List arrULvalues, int nPopSize, int nSampleToFind, int nSampleSize) throws NPTGeneratorException
	{
		// Bounds are cut to int, so a range [2.9, 5.1] is treated as counts 2 through 5.
		double [] arrResults = new double[arrULvalues.size()];
		for (int i=0;i<arrResults.length;i++){
			Range range=(Range)arrULvalues.get(i);
			int nLowerBound = (int) range.getLowerBound();
			int nUpperBound = (int) range.getUpperBound();
			arrResults[i] = hypergeometric (nLowerBound, nUpperBound, nPopSize, nSampleToFind, nSampleSize);
		}

		try{
            // checks for discontinuities and interpolates if necessary
			arrResults=checkDiscontinuityAndInterpolateNoContinuousParents(arrULvalues,arrResults);
			return arrResults;
		}
		catch(NPTGeneratorException nptge){
			throw new NPTGeneratorException(nptge);
		}
	}

	/*--------------------------------------------------------------
	Instance Methods
	--------------------------------------------------------------*/

	/** Hypergeometric
	 * @param extendedFunctionNode - the node who's NPT is being calculated
	 * @param deterministicParents - a list of discrete parents for these functions
	 * @param arrExpressionStrings - String expressionsList of functions parameters
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Hypergeometric Hypergeometric(ExtendedNode extendedFunctionNode, List deterministicParents, List arrExpressionStrings) throws NPTGeneratorException,InconsistentEvidenceException{
		// Expression order is population size, number of type 1 objects, then sample size; the
		// same indexes are used in calculateProbability and setBounds.
		String nPopSize=(String)arrExpressionStrings.get(0);
		String nSampleToFind=(String)arrExpressionStrings.get(1);
		String nSampleSize=(String)arrExpressionStrings.get(2);
		String[] arrExpressions = new String[] {nPopSize,nSampleToFind,nSampleSize};

		return new Hypergeometric(extendedFunctionNode, deterministicParents, arrExpressions);
	}

	/**
	 * Constructor.
	 * @param extendedFunctionNode
	 * @param deterministicParents
	 * @param arrExpressions - note that this is not a list, as it gets converted to a list in the super constructor.
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private Hypergeometric(ExtendedNode extendedFunctionNode, List deterministicParents, String[] arrExpressions) throws NPTGeneratorException,InconsistentEvidenceException {
		super(extendedFunctionNode, deterministicParents, arrExpressions,displayName);
		setForceSampling(false); //has no optional parameters
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(DataSet arrParentCombinations)throws NPTGeneratorException {
		// Parameters are cast to int, so fractional expression results are cut toward zero.
		int nPopSize = (int) evaluateExpressionAsDouble(arrParentCombinations,0);
		int nSampleToFind = (int) evaluateExpressionAsDouble(arrParentCombinations,1);
		int nSampleSize = (int) evaluateExpressionAsDouble(arrParentCombinations,2);

		List arrStates=extendedFunctionNode.getExtendedStates();
		for (int i=0;i<arrStates.size();i++){
			ExtendedState es=(ExtendedState)arrStates.get(i);
			Range range = es.getRange();
			int nLowerBound = (int) range.getLowerBound();
			int nUpperBound = (int) range.getUpperBound();

			double dPropColumn = hypergeometric (nLowerBound, nUpperBound, nPopSize, nSampleToFind, nSampleSize);

			setPossibleMaxOrMinVaule(dPropColumn);
			singleColumnNPT[i]+=dPropColumn;
		}
		checkDiscontinuityAndInterpolate();
	}

	/**
	 * Calculates a hypergeometric distribution
	 * @param nLowerRangeBound
	 * @param nUpperRangeBound<br>
	 * @return the probability for the range.
	 */
	private static double hypergeometric(int nLowerRangeBound, int nUpperRangeBound, int nPopSize, int nSampleToFind, int nSampleSize) {
		// Parameters are set on the shared static distribution before the guards, so even the
		// early-return paths change the shared state.
		hypergeometricDistribution.setParameters(nPopSize, nSampleToFind, nSampleSize);
		
		// A non-positive sample size gives zero for every state.
		if(nSampleSize <= 0){ 
			return 0.0;
		}
		if(nLowerRangeBound < 0 && nUpperRangeBound < 0){ 
			//range is entirely negative
			return 0.0;
		}
		// A range that reaches below zero and above the sample size covers every possible count,
		// so it returns 1 without calling the CDF.
		if (nLowerRangeBound < 0 && nUpperRangeBound > nSampleSize) {
			//range covers all the possible values so probability should be 1
			return 1.0;
		}
		// Bounds are clamped to [0, sample size]; for sample size 10, a range [-2, 4] becomes [0,
		// 4].
		if (nLowerRangeBound < 0) nLowerRangeBound = 0;
		if (nUpperRangeBound > nSampleSize) nUpperRangeBound = nSampleSize;
		if (nLowerRangeBound > nSampleSize){
			//range is entirely above range for which values could be sampled.
			return 0.0;
		}
		if (nUpperRangeBound < 0){
			//range is entirely below range for which values could be sampled.
			return 0.0;
		}

		double dUpperProb = 0.0;
		try{
			// A CDF failure is printed and the upper value stays 0.0, so the state gets no
			// probability instead of stopping generation.
			dUpperProb = hypergeometricDistribution.getCDF(nUpperRangeBound);
		}
		catch(Exception e){e.printStackTrace();}
		if (Double.isNaN(dUpperProb)) dUpperProb = 1.0;
		// For upper bound 0 the mass is P(X <= 0), so no lower subtraction is needed.
		if (nUpperRangeBound ==0) return dUpperProb;

		if (nLowerRangeBound < 0) nLowerRangeBound = 0;
		double dLowerProb = 0.0;
		// The values are discrete counts, so the range [2, 4] is CDF(4) - CDF(1); this keeps the
		// lower count in the range.
		if (nLowerRangeBound > 0) dLowerProb = hypergeometricDistribution.getCDF ( nLowerRangeBound - 1);

		if (Double.isNaN(dLowerProb)) dLowerProb = 0.0;

		double prop =0.0;
		// Differences under 1e-12, including small negative ones from rounding, are set to exactly
		// zero.
		if (dUpperProb-dLowerProb < 1e-12){
			prop = 0.0;
		}
		else{
			prop = dUpperProb-dLowerProb;
		}

		return prop;
	}

	/** Returns a human-readable representation of this Object.
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return displayName + "("+  expressions[0] + ", " + expressions[1] + ", " + expressions[2] + ")";
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#getDisplayName()
	 */
	public String getDisplayName(){
		return displayName;
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#getParameterDisplayNames()
	 */
	public String[] getParameterDisplayNames(){
		return parameterDisplayNames;
	}


	public static void main(String[] args) {


		hypergeometricDistribution.setParameters(100, 25, 10);


	}

	/**
	 * The support is taken as 0 through the sample size expression (index 2), and the stored
	 * bounds array is returned.
	 */
	public double[] setBounds(DataSet arrParentCombinations) throws NPTGeneratorException{
		double lower = 0.0;
		double upper = evaluateExpressionAsDouble(arrParentCombinations, 2);
		bounds[0] = lower;
		bounds[1] = upper;
		return bounds;
	}
    public double[] getBounds(){
        return bounds;
    }
}
