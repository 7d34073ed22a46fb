package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.WeibullDistribution;

/**
 * Weibull distribution function with shape and scale parameters.
 */
public class Weibull extends Function {

	public static String displayName = "Weibull";
	public static String[] parameterDisplayNames = {"Shape","Scale"};
	private static WeibullDistribution weibullDistribution = new WeibullDistribution();
	/**
	 * Builds one probability per range, in the same order as ranges, then smooths the column with
	 * the no-continuous-parent discontinuity check. The result always has ranges.size() entries,
	 * and an empty list gives an empty array.
	 */
	public static double[] Weibull(List ranges, double shape, double scale)
			throws NPTGeneratorException {
		// Calculate probabilty for each state
		double[] singleColumnNPT = new double[ranges.size()];
		for (int i = 0; i < singleColumnNPT.length; i++) {
			Range range = (Range) ranges.get(i);
				singleColumnNPT[i] = weibull(range, shape,
						scale);

		}
		try {
			singleColumnNPT = checkDiscontinuityAndInterpolateNoContinuousParents(
					ranges, singleColumnNPT);
		} catch (NPTGeneratorException pe) {
			// Any failure from interpolation is rethrown wrapped, so callers get a new
			// NPTGeneratorException with the original as its cause.
			throw new NPTGeneratorException(pe);
		}
		return singleColumnNPT;

	}

	/**
	 * Factory method which constructs a Weibull object.
	 * @param extendedFunctionNode
	 * @param parents
	 * @param parameters A List of Strings. Index 0 is shape, index 1 is scale
	 * @return
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Weibull Weibull(ExtendedNode extendedFunctionNode, List parents,
			List parameters) throws NPTGeneratorException,
			InconsistentEvidenceException {
		String expression1 = (String)parameters.get(0);
		String expression2 = (String)parameters.get(1);
		// The strings keep parameter order, so expressions[0] is shape and expressions[1] is scale
		// everywhere else in this class.
		String[] expressionsArray = {expression1, expression2};
		Weibull weibull = new Weibull(extendedFunctionNode, parents, expressionsArray);
		return weibull;
	}


	/**
	 * Constructor
	 */
	private Weibull(ExtendedNode extendedFunctionNode, List parents, String[]expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		// write the sup class elements
		super(extendedFunctionNode, parents, expressions, displayName);
		setForceSampling(false);
	}

	/**
	 * Calculates the probabilities in order to directly populate the internal representation array
	 * Also checks for discontinuity.
	 */
	 public void calculateProbability(DataSet data) throws NPTGeneratorException {

		 //Get the parameters
		 double shape = evaluateExpressionAsDouble(data, 0);
		 double scale = evaluateExpressionAsDouble(data, 1);

		 // States are read in node order, and index i of singleColumnNPT must match state i. Each
		 // probability is added to what the column already holds rather than replacing it.
		 List extendedStates = extendedFunctionNode.getExtendedStates();
		 for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range range = es.getRange();

				double probabilityForValues = weibull(range, shape, scale);
				setPossibleMaxOrMinVaule(probabilityForValues);
				singleColumnNPT[i] = singleColumnNPT[i] + probabilityForValues;
		 }

		 checkDiscontinuityAndInterpolate();
	 }

	 /**
	  * Calculates the probability of the range from the cumulative weibull distribution
	  * @param range
	  * @param alpha
	  * @param beta
	  * @return
	  */
	 private static double weibull(Range range, double alpha, double beta){
			// Returns 0.0 unless both shape and scale are greater than zero. Otherwise the range
			// gets CDF(upper) minus CDF(lower).
			double previousProbability = 0.0 ;
			double lowerBound = range.getLowerBound();
			double upperBound = range.getUpperBound();
			double probability = 0.0;
			// return invalid probability if argument is wrong
			if (!(alpha <= 0.0) && !(beta <= 0.0)) {
				// if range outside the distributions domain, return
				// approriate values.
				if (lowerBound <= 0.0) {
					lowerBound = 0.0;
				}
				// A range lying entirely at or below zero gets no probability.
				if (upperBound <= 0.0) {
					probability = 0.0;
					return probability;
				}
				// weibull cumulative, subtract previous range
				WeibullDistribution weibullDist = weibullDistribution;
				// One static distribution object serves every call, so its parameters are set
				// again here before each CDF read.
				weibullDist.setParameters(alpha, beta);
				probability = weibullDist.getCDF(range.getUpperBound());
				previousProbability = weibullDist.getCDF(range.getLowerBound());

				// if value is NaN (due top value overflow) assume 1
				if (Double.isNaN(probability)) {
					// NaN at the upper bound is treated as the whole mass, and NaN at the lower
					// bound as none.
					probability = 1.0;
				}

				// if value is NaN (due top value overflow) assume 0
				if (Double.isNaN(previousProbability)) {
					previousProbability = 0.0;
				}

				// we have some numerical instability
				if (probability-previousProbability < 0.0) {
					// A negative difference from rounding is clamped, so the range gets zero.
					// For example, 0.3 and 0.3000001 give 0.0 rather than -0.0000001.
					previousProbability = probability;
				}

				probability = probability - previousProbability;

				// Only positive infinity prints as this text, and such a value is replaced by 0.0.
				String probabilityString = Double.toString(probability);
				// Test to check for potential crash caused by infinity
				if (probabilityString.equalsIgnoreCase("Infinity")) {
					probability = 0.0;
				}
			}
			return probability;
	 }

	/**
	 * @return The function rendered as a string
	 */
	public String toString() {
		// Renders as "Weibull(shape,scale)" using the raw expression strings.
		return this.displayName + "(" + expressions[0] + "," + expressions[1] + ")";
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the parameterDisplayNames
	 */
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

}
