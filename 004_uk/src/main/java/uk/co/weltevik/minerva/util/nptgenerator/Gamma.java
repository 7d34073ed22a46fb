package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.GammaDistribution;

/**
 * Function that calculates the Gamma distribution function. <p>
 */
public class Gamma extends Function {
	/*--------------------------------------------------------------
	Class Variables
	--------------------------------------------------------------*/
	
	/** The name of this function, as displayed to the end-user */
	public static String displayName = "Gamma";

	/** The PARAMTER names of this function, as displayed to the end-user */
	public static String[] parameterDisplayNames = new String[] {"Alpha","Beta"};

	/** A gamma distribution is used to implement all the actual distribution functions */
	private static GammaDistribution gammaDistribution = new GammaDistribution();

	/*--------------------------------------------------------------
	Class Methods
	--------------------------------------------------------------*/

	/** Gamma
	 * @param arrULvalues - Ranges from the state combinations
	 * @return array of probabilities of the same length as the array of ranges. There will be
	 * one probability for each range.
	 * @throws NPTGeneratorException */
	public static double [] Gamma(List arrULvalues, double dAlpha, double dBeta) throws NPTGeneratorException{
		// Each range in arrULvalues gets exactly one probability at the same index, so the result
		// array is sized from the list; an empty list gives an empty array.
		double [] arrResults = new double[arrULvalues.size()];
		try{
            // one result for each state
			for (int i=0;i<arrResults.length;i++){
				// Elements are cast to Range, so the list must hold only Range objects or a
				// ClassCastException escapes, since only MinervaRangeException is caught here.
				Range range=(Range)arrULvalues.get(i);
				arrResults[i] = gamma(range, dAlpha, dBeta);
			}
		}
		catch(MinervaRangeException mre){
			// A range error from any state aborts the whole table, so no partial results are
			// returned.
			throw new NPTGeneratorException(mre);
		}

		// Interpolation runs only after every state has a raw probability, because it compares
		// neighbouring values.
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

	/** Gamma
	 * @param extendedFunctionNode - the node who's NPT is being calculated
	 * @param deterministicParents - a list of discrete parents for these functions
	 * @param arrExpressionStrings - String expressionsList of functions parameters
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Gamma Gamma(ExtendedNode extendedFunctionNode, List deterministicParents, List arrExpressionStrings) throws NPTGeneratorException,InconsistentEvidenceException{
		// Parameter expressions are read by position: index 0 is alpha and index 1 is beta,
		// matching parameterDisplayNames and the evaluate indexes in calculateProbability.
		String dAlpha=(String)arrExpressionStrings.get(0);
		String dBeta=(String)arrExpressionStrings.get(1);
		String[] arrExpressions = new String[] {dAlpha,dBeta};
		return new Gamma(extendedFunctionNode, deterministicParents, arrExpressions);
	}

	/**
	 * Constructor.
	 * @param extendedFunctionNode
	 * @param deterministicParents
	 * @param arrExpressions - note that this is not a list, as it gets converted to a list in the super constructor.
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private Gamma(ExtendedNode extendedFunctionNode, List deterministicParents, String[] arrExpressions) throws NPTGeneratorException,InconsistentEvidenceException {
		super(extendedFunctionNode, deterministicParents, arrExpressions,displayName);
		setForceSampling(false); //has no optional parameters
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(DataSet arrParentCombinations)throws NPTGeneratorException{
		try{
			// Alpha and beta are evaluated once per parent combination, then reused for every
			// state of the node.
			double dAlpha = evaluateExpressionAsDouble(arrParentCombinations,0);
			double dBeta = evaluateExpressionAsDouble(arrParentCombinations,1);

			List arrStates=extendedFunctionNode.getExtendedStates();
			for (int i=0;i<arrStates.size();i++){
				ExtendedState es=(ExtendedState)arrStates.get(i);
				Range range = es.getRange();
				double dPropColumn=gamma(range, dAlpha, dBeta);

				setPossibleMaxOrMinVaule(dPropColumn);
				// The column is added to with += rather than assigned, so values from successive
				// parent combinations build up in singleColumnNPT.
				singleColumnNPT[i]+=dPropColumn;
			}

			checkDiscontinuityAndInterpolate();
		}
		catch(MinervaRangeException mre){
			throw new NPTGeneratorException(mre);
		}
	}


	/**
	 * Calculates a Gamma for a range
	 * @param range - the range to calculate the probabilty for.
	 * @param dAlpha - alpha parameter
	 * @param dBeta - beta parameter<br>
	 * @return the probability for the range.
	 * @throws MinervaRangeException
	 */
	private static double gamma (Range range, double dAlpha, double dBeta) throws MinervaRangeException {
		// The raw bounds are read before infinities are scaled, so the guards below test the
		// original values.
		double dLowerRangeBound = range.getLowerBound(),
		dUpperRangeBound = range.getUpperBound();

		// A non-positive alpha or beta gives zero mass to every state instead of calling the
		// distribution with invalid parameters.
		if(dAlpha<=0 || dBeta<=0) return 0.0;
		else if (dUpperRangeBound <= 0.0) return 0.0; // upper bound must be > 0
		else if (dLowerRangeBound < 1e-38) dLowerRangeBound = 0.0; // no negative values for gamma

		// gammaDistribution is one static instance shared by all callers, so setting parameters
		// and reading both CDFs must happen together with no other use in between.
		gammaDistribution.setParameters(dAlpha, dBeta);
		// Infinite bounds are scaled to finite values before the CDF calls.
		range = MathsHelper.scaleInfinities(range);
		double dUpperProb = gammaDistribution.getCDF(range.getUpperBound());
		double dLowerProb = (dLowerRangeBound == 0.0) ? 0.0 : gammaDistribution.getCDF( range.getLowerBound());

		// A NaN at the upper bound is taken as the full tail (1.0), and a NaN at the lower bound
		// as no mass below (0.0).
		if (Double.isNaN(dUpperProb)) dUpperProb = 1.0;
		if (Double.isNaN(dLowerProb)) dLowerProb = 0.0;

		// Rounding can make the upper CDF fall below the lower one, which would give a negative
		// difference; the lower value is dropped in that case.
		if ( (dUpperProb - dLowerProb) < 0.0) dLowerProb = 0.0; // This is due to very small probabilities, which are rounded down to 0.0.

		double dPropColumn = dUpperProb - dLowerProb;
		String strPropColumnNoSci = Double.toString(dPropColumn);
		// An infinite difference is mapped to zero probability so that it does not spread into
		// interpolation or normalisation.
		if (strPropColumnNoSci.equalsIgnoreCase("Infinity")) return 0.0;
		return dPropColumn;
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
