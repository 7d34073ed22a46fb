package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Generates a conditional probability distribution using the values from a
 * binomial distribution.
 */
public class Binomial extends Function {

	public static String displayName = "Binomial";

	public static String parameterDisplayNames[] = { "Number of Trials",
			"Probability of Success" };

	public static Binomial Binomial(ExtendedNode extendedNode, List parents,
			List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {

		String n = (String) functionParams.get(0);
		String p = (String) functionParams.get(1);

		String[] expressions = { n, p };

		return new Binomial(extendedNode, parents, expressions);
	}

	private Binomial(ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {

		super(extendedNode, parents, expressions, displayName);
		setForceSampling(false);
	
	}

	/**
	 * Allocates probability according to a Binomial(n,p) value for each state
	 * of this node.
	 * 
	 * @param values
	 * @throws NPTGeneratorException
	 */
	@Override
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

		double n = evaluateExpressionAsDouble(values, 0);
		// A fractional number of trials is truncated, e.g. 4.7 becomes 4.
		int intN = (int) n;
		double p = evaluateExpressionAsDouble(values, 1);

		List extendedStates = extendedFunctionNode.getExtendedStates();

		for (int i = 0; i < extendedStates.size(); i++) {

			ExtendedState es = (ExtendedState) extendedStates.get(i);

			Range range = es.getRange();

			// State bounds are truncated to ints, so a state [2.0,3.9] is treated as outcomes 2 to
			// 3.
			int lower = (int) range.getLowerBound();
			int upper = (int) range.getUpperBound();

			double probabilityForValues = binomial(lower, upper, intN, p);

			// evaluation of the max values for this node
			setPossibleMaxOrMinVaule(probabilityForValues);

			singleColumnNPT[i] += probabilityForValues;
		}

		checkDiscontinuityAndInterpolate();
	}

	/**
	 * Returns P(lower <= X <= upper) for X ~ Binomial(n, p), taking the CDF at upper minus the CDF
	 * at lower-1.
	 */
	private static double binomial(int lower, int upper, int n, double p) {

		n = MathsHelper.checkPositiveParameter(n);

		// p below 1.0E-38, including zero, or above 1 gives no mass to any state.
		if (p < 1.0E-38
				|| p > 1.0) {
			return 0;
		}

		if (lower < 0 && upper < 0) {
			return 0.0;
		}

		// If the range covers all possible outcomes we want ALL p.
		if (lower < 0 && upper > n) {
			return 1.0;
		} else if (upper > n) {
			upper = n;
		}

		if (lower < 0)
			lower = 0;

		if (lower > n)
			return 0.0;

		if (n < 0) {
			return 0.0;
		}

		if (upper < 0) {
			return 0.0;
		}

		double upperProbability = 0;
		try {
			// A failure of the CDF is printed and the mass falls back to 0 rather than aborting
			// the column.
			upperProbability = Probability.binomial(upper, n, p);
		} catch (Exception e) {
			System.out.println(upper + ":" + n + ":" + p);
			e.printStackTrace();
		}

		// if the Probability fails to calculate then it returns NaN, if this
		// occurs then we
		// set the probability to 0.
		if (Double.isNaN(upperProbability)) {
			upperProbability = 0.0;
		}

		// With upper 0 the range holds only outcome 0, so P(X <= 0) is already the answer.
		if (upper == 0)
			return upperProbability;

		double lowerProbability = 0;
		if (lower > 0)
			lowerProbability = Probability.binomial(lower - 1, n, p);

		if (Double.isNaN(lowerProbability)) {
			lowerProbability = 0.0;
		}

		double probability = 0;

		// Differences under 1.0E-12, including small negative rounding, are treated as zero.
		if ((upperProbability - lowerProbability) < 1.0E-12)
			probability = 0;
		else
			probability = (upperProbability - lowerProbability);

		return probability;

	}

	/**
	 * Performs the NPT allocation based on the assumption that the supplied
	 * <code>ranges</code> already have suitably allocated bounds to cater for
	 * the supplied <code>n</code> and <code>p</code>
	 * 
	 * @param ranges
	 * @param n
	 * @param p
	 * @throws NPTGeneratorException 
	 */
	public static double[] Binomial(List ranges, int n, double p) throws NPTGeneratorException {

		double[] binomialDistribution = new double[ranges.size()];

		for (int i = 0; i < ranges.size(); i++) {

			Range range = (Range) ranges.get(i);

			int lower = (int) range.getLowerBound();
			int upper = (int) range.getUpperBound();

			// This assignment is always overwritten on the next line; binomial() itself returns 0
			// for p above 1.
			if (p < 0.0 || p > 1.0)
				binomialDistribution[i] = 0.0;

			binomialDistribution[i] = binomial(lower, upper, n, p);

		}

		try {
			binomialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
					ranges, binomialDistribution);
			return binomialDistribution;
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		
	}

	/**
	 * Provides a string representation of this Binomial and it's expressions
	 */
	@Override
	public String toString() {
		return Binomial.displayName + "(" + expressions[0] + ","
				+ expressions[1] + ")";
	}

	/**
	 * Provides the display name for this Binomial.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return Binomial.displayName;
	}

	/**
	 * Provides the parameter list for this Binomial.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#getParameterDisplayNames()
	 */
	@Override
	public String[] getParameterDisplayNames() {
		return Binomial.parameterDisplayNames;
	}

	/*
	 * Start of Bounds implementation
	 */

	/**
	 * Get a DataSet of values, used to find the lower and upper bounds of the
	 * node's domain. In this case the use of evaluateExpressionAsDouble gives
	 * the option of using arithmetical expressions involving parent values to
	 * describe the node bounds.
	 * 
	 * @see uk.co.weltevik.minerva.util.nptgenerator.IFunction#setBounds(uk.co.weltevik.minerva.util.model.DataSet)
	 */
	@Override
	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		// Outcomes of a binomial count start at 0, and the upper bound is the evaluated number of
		// trials.
		double lower = 0;

		double upper = evaluateExpressionAsDouble(values, 0);

		this.bounds[0] = lower;
		this.bounds[1] = upper;

		return this.bounds;
	}

	public double[] getBounds() {
		return this.bounds;
	}
	
}
