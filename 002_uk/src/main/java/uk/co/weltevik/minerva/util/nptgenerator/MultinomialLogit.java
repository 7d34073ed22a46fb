package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * {@code MultinomialLogit(...)} — multinomial-logistic (softmax) NPT generator.
 *
 * Takes one linear predictor expression per non-reference state of the node
 * and produces a softmax probability distribution over all the node's states,
 * accumulated into the {@code singleColumnNPT} array.
 *
 * The reference state is the first declared state, which has an implicit
 * linear predictor of 0. Given linear predictors eta_2..eta_K for non-reference
 * states 2..K, the probability of state k is exp(eta_k) / sum_j exp(eta_j),
 * with eta_1 = 0.
 *
 * This function does not check that the node is categorical.
 *
 * Syntax: MultinomialLogit(eta2, eta3, ...)
 *   - eta2 is the linear predictor for the SECOND declared state
 *   - eta_K is the linear predictor for the K-th declared state
 *   - The FIRST declared state is the reference (implicit eta = 0).
 */
public class MultinomialLogit extends Function {

	public static MultinomialLogit MultinomialLogit(ExtendedNode extendedNode, List parentNodes, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String[] linearPredictors = new String[functionParams.size()];
		for (int i = 0; i < linearPredictors.length; i++) {
			linearPredictors[i] = (String)functionParams.get(i);
		}
		return new MultinomialLogit(extendedNode, parentNodes, linearPredictors);
	}

	public static String displayName = "MultinomialLogit";
	public static String[] parameterDisplayNames = new String[]{"Linear predictor (one expression per non-reference state)"};

	protected MultinomialLogit(ExtendedNode extendedNode, List parentNodes, String[] formulas) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parentNodes, formulas, displayName);
		setForceSampling(false);
	}

	/**
	 * Adds the softmax probabilities for one parent configuration to the
	 * single-column NPT.
	 */
	public void calculateProbability(DataSet dataSet)
			throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {

		List extendedStates = extendedFunctionNode.getExtendedStates();
		int stateCount = extendedStates.size();
		// K states need exactly K-1 predictors; a 3-state node takes 2 expressions, and any other
		// count fails before anything is added to the table.
		if (this.expressions.length != stateCount - 1) {
			throw new NPTGeneratorException("MultinomialLogit requires exactly " + (stateCount - 1) + " linear predictor expression(s) (one per non-reference state) on node " + extendedFunctionNode.getName().getShortDescription() + ", but " + this.expressions.length + " were supplied.");
		}

		// Build the linear predictor vector. The reference state contributes 0.
		double[] etas = new double[stateCount];
		// The first state is the reference with eta fixed at 0, so predictors for the other states
		// are relative to it.
		etas[0] = 0.0;
		for (int i = 0; i < this.expressions.length; i++) {
			try {
				// Expression i fills slot i+1 because slot 0 belongs to the reference state.
				etas[i + 1] = evaluateExpressionAsDouble(dataSet, i);
			}
			catch (Exception e) {
				// Treat as -infinity, which yields a probability of 0 for that state.
				e.printStackTrace(Logger.err());
				// A failed expression becomes negative infinity, so exp gives 0 and that state
				// gets probability 0 rather than stopping the whole table.
				etas[i + 1] = Double.NEGATIVE_INFINITY;
			}
		}

		// etas [0, ln 2, ln 3] give probabilities 1/6, 2/6, 3/6.
		double[] probs = softmax(etas);
		for (int i = 0; i < stateCount; i++) {
			setPossibleMaxOrMinVaule(probs[i]);
			// Added to the column, not stored, so the column sums over every data set passed in
			// for the same parent configuration.
			this.singleColumnNPT[i] += probs[i];
		}
	}

	/**
	 * The actual MultinomialLogit NPT generator function used for interpreting the
	 * expression and parameters.
	 *
	 * @param extendedStates  The extended states (used only to validate the count)
	 * @param parsedExpressions  The parsed linear predictor expressions (non-reference states)
	 * @return double[]  The probabilities in state order
	 * @throws NPTGeneratorException if the number of expressions does not match
	 *                               (node has K states but K-1 expressions are required)
	 */
	public static double[] MultinomialLogit(List extendedStates, Object[] parsedExpressions) throws NPTGeneratorException {

		int stateCount = extendedStates.size();
		// Same K-1 count rule as calculateProbability, but without the node name in the message.
		if (parsedExpressions.length != stateCount - 1) {
			throw new NPTGeneratorException("MultinomialLogit requires exactly " + (stateCount - 1) + " linear predictor expression(s) (one per non-reference state), but " + parsedExpressions.length + " were supplied.");
		}

		double[] etas = new double[stateCount];
		etas[0] = 0.0;  // reference state
		for (int i = 0; i < parsedExpressions.length; i++) {
			// Unlike calculateProbability, a non-numeric predictor raises an exception here
			// instead of becoming probability 0.
			if (parsedExpressions[i] instanceof Number) {
				etas[i + 1] = ((Number)parsedExpressions[i]).doubleValue();
			}
			else {
				throw new NPTGeneratorException("MultinomialLogit: linear predictor " + i + " did not evaluate to a number.");
			}
		}
		return softmax(etas);
	}

	/**
	 * Softmax with the standard max-shift for numerical stability. Returns a
	 * normalised probability vector.
	 */
	private static double[] softmax(double[] etas) {
		// Subtracting the largest eta keeps every exponent at or below 0, so exp cannot overflow;
		// etas [1000, 1001] become [-1, 0].
		double max = Double.NEGATIVE_INFINITY;
		for(double e : etas) {
			if (e > max) {
				max = e;
			}
		}
		double[] expValues = new double[etas.length];
		double sumExp = 0.0;
		for (int i = 0; i < etas.length; i++) {
			expValues[i] = Math.exp(etas[i] - max);
			sumExp += expValues[i];
		}
		// The sum is NaN when an eta is NaN or the largest eta is positive infinity, since
		// infinity minus infinity is NaN; either way a uniform vector is returned, 1/3 each for
		// three states.
		if (sumExp == 0.0 || Double.isNaN(sumExp)) {
			// Pathological case (NaN or infinite predictors). Return uniform.
			double u = 1.0 / etas.length;
			for (int i = 0; i < expValues.length; i++) {
				expValues[i] = u;
			}
			return expValues;
		}
		for (int i = 0; i < expValues.length; i++) {
			expValues[i] /= sumExp;
		}
		return expValues;
	}

	/**
	 * Tells the caller the table holds per-state probabilities, not a continuous density.
	 */
	public boolean producesDiscreteStateProbabilities() {
		return true;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Only prints the expressions, comma-separated, nothing else.
	 */
	public String toString() {
		StringBuilder expressionsBuffer = new StringBuilder();
		for (int i = 0; i < this.expressions.length; i++) {
			if (i > 0) {
				expressionsBuffer.append(",");
			}
			expressionsBuffer.append(this.expressions[i]);
		}
		return expressionsBuffer.toString();
	}

	@Override
	public double calculateMean(DataSet dataSet) throws NPTGeneratorException {
		// Mean and variance have no meaning for a categorical softmax, so 0 is returned.
		return 0;
	}

	@Override
	public double calculateVariance(DataSet dataSet) throws NPTGeneratorException {
		return 0;
	}

	@Override
	public double calculateMeanFromParameter(double[] means) throws NPTGeneratorException {
		// Passes the first parameter through, or 0 when the array is empty.
		return means.length > 0 ? means[0] : 0;
	}

	@Override
	public double calculateVarianceFromParameter(double[] variances) throws NPTGeneratorException {
		return 0;
	}
}
