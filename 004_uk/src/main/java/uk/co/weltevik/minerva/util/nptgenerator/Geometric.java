package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Function that calculates the Geometric distribution function. <p>
 */
public class Geometric extends Function {
	/*--------------------------------------------------------------
	Class Variables
	--------------------------------------------------------------*/
	
	/** The name of this function, as displayed to the end-user */
	public static String displayName = "Geometric";

	/** The PARAMTER names of this function, as displayed to the end-user */
	public static String[] parameterDisplayNames = new String[] {"Probability of Success"};

	/*--------------------------------------------------------------
	Class Methods
	--------------------------------------------------------------*/

	/** Geometric
	 * @param arrULvalues - Ranges from the state combinations
	 * @param dP - the probability for success
	 * @return array of probabilities of the same length as the array of ranges. There will be
	 * one probability for each range.
	 * @throws NPTGeneratorException  */
	public static double [] Geometric(List arrULvalues, double dP) throws NPTGeneratorException
	{

		// Bounds are cut to int, so 2.7 becomes 2 and -0.5 becomes 0; n = 1 turns the negative
		// binomial into the geometric case.
		double [] arrResults = new double[arrULvalues.size()];
		for (int i = 0; i < arrResults.length; i++)
		{
			Range range = (Range)arrULvalues.get(i);

			int k1 = (int)range.getLowerBound(),
			k2      = (int)range.getUpperBound(),
			n       = 1;
			// The clamp of k1 to zero comes after this call, so it has no effect on the stored
			// value; the zeroing steps below override the call's result.
			arrResults[i] = NegativeBinomial.negativeBinomial(k1, k2, n, dP) ;
			// zero all negative results
			if (k1 < 0 && k2 < 0) arrResults[i] = 0d;
			// zero results for an invalid probability
			if (dP < 0 || dP > 1) arrResults[i] = 0d;
			// convert negative rg bounds to zero
			if (k1 < 0) k1 = 0;
			// zero ranges with a negative upper bound
			if (k2 < 0) arrResults[i] = 0d;
		}

        // checks for discontinuities and interpolates if necessary
		try{
			arrResults = checkDiscontinuityAndInterpolateNoContinuousParents(arrULvalues, arrResults);
			return arrResults;
		}
		catch(NPTGeneratorException nptge)
		{
			throw new NPTGeneratorException(nptge);
		}
	}

	/*--------------------------------------------------------------
	Instance Methods
	--------------------------------------------------------------*/

	/** Geometric
	 * @param extendedFunctionNode - the node who's NPT is being calculated
	 * @param deterministicParents - a list of discrete parents for these functions
	 * @param arrExpressionStrings - String expressionsList of functions parameters
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Geometric Geometric(ExtendedNode extendedFunctionNode, List deterministicParents, 
			List arrExpressionStrings) throws NPTGeneratorException,InconsistentEvidenceException
			{
		// The single expression at index 0 is the success probability.
		String dP=(String)arrExpressionStrings.get(0);
		String[] arrExpressions = new String[] {dP};
		return new Geometric(extendedFunctionNode, deterministicParents, arrExpressions);
			}

	/**
	 * Constructor.
	 * @param extendedFunctionNode
	 * @param deterministicParents
	 * @param arrExpressions - note that this is not a list, as it gets converted to a list in the super constructor.
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private Geometric(ExtendedNode extendedFunctionNode, List deterministicParents, 
			String[] arrExpressions) throws NPTGeneratorException,InconsistentEvidenceException {
		super(extendedFunctionNode, deterministicParents, arrExpressions,displayName);
		// no optional parameters
		setForceSampling(false);
	}

	/* (non-Javadoc)
	 * @see uk.co.weltevik.minerva.util.nptgenerator.Function#calculateProbability(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	public void calculateProbability(DataSet arrParentCombinations)throws NPTGeneratorException {

		// Unlike the static variant, this path has no check on the range of dP before calling
		// negativeBinomial.
		double dP = evaluateExpressionAsDouble(arrParentCombinations,0);

		List arrStates=extendedFunctionNode.getExtendedStates();
		for (int i=0;i<arrStates.size();i++){
			ExtendedState es=(ExtendedState)arrStates.get(i);
			Range range = es.getRange();

			int k1 = (int)range.getLowerBound(),
			k2      = (int)range.getUpperBound(),
			n       = 1;

			// convert negative range bounds to zero
			if (k1 < 0) k1 = 0;
			// Here k1 is clamped before the call, so a range such as [-3, 2] is computed as [0,
			// 2].
			double  dPropColumn = NegativeBinomial.negativeBinomial(k1, k2, n, dP);

			// zero ranges that are entirely negative
			if (k1 <= 0 && k2 < 0) dPropColumn = 0d;
			// zero ranges with a negative upper bound
			if (k2 < 0) dPropColumn = 0d;

			setPossibleMaxOrMinVaule(dPropColumn);
			// Values accumulate across parent combinations, as in the other functions.
			singleColumnNPT[i]+=dPropColumn;
		}

		checkDiscontinuityAndInterpolate();
	}

	/** Returns a human-readable representation of this Object.
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return displayName + "("+  expressions[0] + ")";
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
