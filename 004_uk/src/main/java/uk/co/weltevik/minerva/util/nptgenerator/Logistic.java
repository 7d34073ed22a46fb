package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.LogisticDistribution;

/**
 * Function that calculates the Logistic distribution function. <p>
 */
public class Logistic extends Function {
	/*--------------------------------------------------------------
	Class Variables
	--------------------------------------------------------------*/
	
	/** The name of this function, as displayed to the end-user */
	public static String displayName = "Logistic";

	/** The PARAMTER names of this function, as displayed to the end-user */
	public static String[] parameterDisplayNames = new String[] {"Mu","Beta"};
	
    /** A logistic distribution instance held by this function */
	private static LogisticDistribution logisticDistribution=new LogisticDistribution();

    /*--------------------------------------------------------------
    Class Methods
    --------------------------------------------------------------*/

	/** Logistic
	 * @param arrULvalues - Ranges from the state combinations
     * @return array of probabilities of the same length as the array of ranges. There will be
     * one probability for each range.
	 * @throws NPTGeneratorException  */
	public static double [] Logistic(List arrULvalues, double dMu, double dBeta) throws NPTGeneratorException{
		// One probability is produced per range, in list order.
		double [] arrResults = new double[arrULvalues.size()];
		for (int i=0;i<arrResults.length;i++){
			Range range=(Range)arrULvalues.get(i);
			arrResults[i] = logistic(range, dMu, dBeta);
		}
		
        // checks for discontinuities and interpolates if necessary
		try{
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

	/** Logistic
     * @param extendedFunctionNode - the node who's NPT is being calculated
     * @param deterministicParents - a list of discrete parents for these functions
     * @param arrExpressionStrings - String expressionsList of functions parameters
     * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Logistic Logistic(ExtendedNode extendedFunctionNode, List deterministicParents, List arrExpressionStrings) throws NPTGeneratorException,InconsistentEvidenceException{
		String dMu=(String)arrExpressionStrings.get(0);
		String dBeta=(String)arrExpressionStrings.get(1);
		String[] arrExpressions = new String[] {dMu,dBeta};
		return new Logistic(extendedFunctionNode, deterministicParents, arrExpressions);
	}

    /**
     * Constructor.
     * @param extendedFunctionNode
     * @param deterministicParents
     * @param arrExpressions - note that this is not a list, as it gets converted to a list in the super constructor.
     * @throws NPTGeneratorException
     * @throws InconsistentEvidenceException
     */
	private Logistic(ExtendedNode extendedFunctionNode, List deterministicParents, String[] arrExpressions) throws NPTGeneratorException,InconsistentEvidenceException {
		super(extendedFunctionNode, deterministicParents, arrExpressions,displayName);
		setForceSampling(false); //has no optional parameters
	}

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
     */
	public void calculateProbability(DataSet arrParentCombinations)throws NPTGeneratorException{
			// Mu and beta are evaluated once per parent combination and applied to every state.
			double dMu = evaluateExpressionAsDouble(arrParentCombinations,0);
			double dBeta = evaluateExpressionAsDouble(arrParentCombinations,1);

			List arrStates=extendedFunctionNode.getExtendedStates();
			for (int i=0;i<arrStates.size();i++){
				ExtendedState es=(ExtendedState)arrStates.get(i);
				Range range = es.getRange();
				double dPropColumn=logistic(range, dMu, dBeta);

				setPossibleMaxOrMinVaule(dPropColumn);
				singleColumnNPT[i]+=dPropColumn;
			}

			checkDiscontinuityAndInterpolate();
	}
	
	/**
	 * Calculates a logistic distribution.
	 * @param range - the range to calculate the probabilty for.
	 * @return the probability for the range.
	 */
	private static double logistic(Range range, double dMu, double dBeta) {
		// Both CDFs are computed before the beta guard, so a zero beta divides by zero here; the
		// result is then thrown away by the guard below.
		double dUpperProb = getLogisticCDF(range.getUpperBound(), dMu, dBeta);
		double dLowerProb = getLogisticCDF(range.getLowerBound(), dMu ,dBeta);
		
		// Beta below 1e-38, including zero and negatives, gives zero for every state.
		if (dBeta < 1e-38) return 0.0;
		// NaN from an infinite bound is treated as a tail limit of 1 or 0.
		if (Double.isNaN(dUpperProb)) dUpperProb = 1.0;
		if (Double.isNaN(dLowerProb)) dLowerProb = 0.0;
		
		return dUpperProb - dLowerProb;
	}
	
	private static double getLogisticCDF(double x, double dMu,  double dBeta){
		// This is the standardised distance from mu; for x = mu the CDF is 1/(1+e^0) = 0.5.
		double d1 = (x - dMu)/dBeta;
		// As x goes to negative infinity, e^(-d1) becomes infinite and p goes to 0, so infinite
		// bounds need no scaling here.
		double p = 1d / (1 + Math.pow(Math.E, -d1));
		return p;
	}

    /** Returns a human-readable representation of this Object.
     * @see java.lang.Object#toString()
     */
    public String toString(){
        return displayName + "("+  expressions[0] + ","  +expressions[1] + ")";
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


}
