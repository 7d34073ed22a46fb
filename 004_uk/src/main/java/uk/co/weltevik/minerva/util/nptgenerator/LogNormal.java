package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.LogNormalDistribution;

/**
 * Function that calculates the Log Normal distribution function. <p>
 */
public class LogNormal extends Function {
	/*--------------------------------------------------------------
	Class Variables
	--------------------------------------------------------------*/
	
	/** The name of this function, as displayed to the end-user */
	public static String displayName = "Log Normal";

	/** The PARAMTER names of this function, as displayed to the end-user */
	public static String[] parameterDisplayNames = new String[] {"Mean","Standard Deviation"};

	/** A log normal distribution is used to implement all the actual distribution functions */
	private static LogNormalDistribution logNormalDistribution=new LogNormalDistribution();

	/*--------------------------------------------------------------
	Class Methods
	--------------------------------------------------------------*/

	/** LogNormal
	 * @param arrULvalues - Ranges from the state combinations
	 * @return array of probabilities of the same length as the array of ranges. There will be
	 * one probability for each range.
	 * @throws NPTGeneratorException */
	public static double [] LogNormal(List arrULvalues, double dMean, double dStDev) throws MinervaRangeException,NPTGeneratorException{
		double [] arrResults = new double[arrULvalues.size()];
		for (int i=0;i<arrResults.length;i++){
			Range range=(Range)arrULvalues.get(i);
			// Here infinities are scaled before logNormal, but calculateProbability passes the
			// state range unscaled.
			range = MathsHelper.scaleInfinities(range);
			arrResults[i] = logNormal(range, dMean, dStDev);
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

	/** LogNormal
	 * @param extendedFunctionNode - the node who's NPT is being calculated
	 * @param deterministicParents - a list of discrete parents for these functions
	 * @param arrExpressionStrings - String expressionsList of functions parameters
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static LogNormal LogNormal(ExtendedNode extendedFunctionNode, List deterministicParents, List arrExpressionStrings) throws NPTGeneratorException,InconsistentEvidenceException{
		// Index 0 is the mean and index 1 the standard deviation, as named in
		// parameterDisplayNames.
		String dMean=(String)arrExpressionStrings.get(0);
		String dStDev=(String)arrExpressionStrings.get(1);
		String[] arrExpressions = new String[] {dMean,dStDev};
		return new LogNormal(extendedFunctionNode, deterministicParents, arrExpressions);
	}

	/**
	 * Constructor.
	 * @param extendedFunctionNode
	 * @param deterministicParents
	 * @param arrExpressions - note that this is not a list, as it gets converted to a list in the super constructor.
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private LogNormal(ExtendedNode extendedFunctionNode, List deterministicParents, String[] arrExpressions) throws NPTGeneratorException,InconsistentEvidenceException {
		super(extendedFunctionNode, deterministicParents, arrExpressions,displayName);
		setForceSampling(false); //has no optional parameters
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(DataSet arrParentCombinations)throws NPTGeneratorException{
		try{
			double dMean = evaluateExpressionAsDouble(arrParentCombinations,0);
			double dStDev = evaluateExpressionAsDouble(arrParentCombinations,1);

			List arrStates=extendedFunctionNode.getExtendedStates();
			for (int i=0;i<arrStates.size();i++){
				ExtendedState es=(ExtendedState)arrStates.get(i);
				Range range = es.getRange();
				double dPropColumn=logNormal(range, dMean, dStDev);

				setPossibleMaxOrMinVaule(dPropColumn);
				singleColumnNPT[i]+=dPropColumn;
			}

			checkDiscontinuityAndInterpolate();
		}
		catch(MinervaRangeException mre){
			throw new NPTGeneratorException(mre);
		}
	}

	/**
	 * Calculates a log-normal distribution.
	 * @param range - the range to calculate the probabilty for.
	 * @param dMean
	 * @param dStDev<br>
	 *
	 * @return the probability for the range.
	 * @throws MinervaRangeException
	 */
	private static double logNormal(Range range, double dMean, double dStDev) throws MinervaRangeException {
		// Parameters are set on the shared static instance before the standard deviation check, so
		// even an invalid deviation is stored.
		logNormalDistribution.setParameters(dMean, dStDev);

		// A non-positive standard deviation gives zero mass to every state.
		if (dStDev <= 0.0) return  0.0;

		double dLowerBound = range.getLowerBound();
		double dUpperBound = range.getUpperBound();

		// Ranges entirely below zero have no log-normal mass; a range straddling zero is cut to
		// start at 0, so [-5, 3] is treated as [0, 3].
		if (dUpperBound < 0.0) return 0.0; // upper bound must be positive
		else if (dLowerBound < 0.0) {
			dLowerBound = 0.0; // no negative values for log
			if (dUpperBound <= 0.0) {
				return 0.0;
			}
		}

		double dUpperProb = logNormalDistribution.getCDF(dUpperBound);
		double dLowerProb = logNormalDistribution.getCDF(dLowerBound);

		// NaN CDF values are replaced by the tail limits, as in Gamma.
		if (Double.isNaN(dUpperProb)) dUpperProb = 1.0;
		if (Double.isNaN(dLowerProb)) dLowerProb = 0.0;
		if ( (dUpperProb - dLowerProb) < 0.0) dLowerProb = dUpperProb; // This is due to rounding, so the range gets 0.0.

		return dUpperProb - dLowerProb;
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
