package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import cern.jet.stat.Probability;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * {@code Probit(eta, sigma, c1, ..., cK-1)} — ordered probit NPT generator for a node with K
 * states in declared order. With the latent value eta + sigma Z (Z standard normal) and the
 * strictly increasing cutpoints c1..cK-1, state k gets Phi((c_k - eta)/sigma) -
 * Phi((c_k-1 - eta)/sigma), taking c0 = -infinity and cK = +infinity. A Boolean node written
 * Probit(eta, 1, 0) thus gets P(True) = Phi(eta).
 */
public class Probit extends Function {

	public static String displayName = "Probit";
	public static String[] parameterDisplayNames = new String[] { "Linear predictor", "Scale", "Cutpoints (one per boundary between states)" };

	public static Probit Probit(ExtendedNode extendedNode, List parentNodes, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		String[] expressions = new String[functionParams.size()];
		for (int i = 0; i < expressions.length; i++) {
			expressions[i] = (String) functionParams.get(i);
		}
		return new Probit(extendedNode, parentNodes, expressions);
	}

	protected Probit(ExtendedNode extendedNode, List parentNodes, String[] formulas) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parentNodes, formulas, displayName);
		setForceSampling(false);
	}

	/** Adds the band probabilities for one parent configuration to the single-column NPT. */
	public void calculateProbability(DataSet dataSet) throws ExtendedBNException, NPTGeneratorException {
		int stateCount = extendedFunctionNode.getExtendedStates().size();
		checkCount(stateCount, expressions.length);
		double[] values = new double[expressions.length];
		for (int i = 0; i < values.length; i++) {
			try {
				values[i] = evaluateExpressionAsDouble(dataSet, i);
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
				throw new NPTGeneratorException("Probit: parameter " + (i + 1) + " of node "
						+ extendedFunctionNode.getName().getShortDescription() + " could not be evaluated: " + e.getMessage());
			}
		}
		double[] probs = bands(values, stateCount);
		for (int i = 0; i < stateCount; i++) {
			setPossibleMaxOrMinVaule(probs[i]);
			this.singleColumnNPT[i] += probs[i];
		}
	}

	/** The band probabilities, in state order, for parameters already evaluated. */
	public static double[] Probit(List extendedStates, Object[] parsedParameters) throws NPTGeneratorException {
		int stateCount = extendedStates.size();
		checkCount(stateCount, parsedParameters.length);
		double[] values = new double[parsedParameters.length];
		for (int i = 0; i < values.length; i++) {
			if (!(parsedParameters[i] instanceof Number)) {
				throw new NPTGeneratorException("Probit: parameter " + (i + 1) + " did not evaluate to a number.");
			}
			values[i] = ((Number) parsedParameters[i]).doubleValue();
		}
		return bands(values, stateCount);
	}

	private static void checkCount(int stateCount, int supplied) throws NPTGeneratorException {
		if (supplied != stateCount + 1) {
			throw new NPTGeneratorException("Probit requires exactly " + (stateCount + 1) + " arguments for a " + stateCount
					+ "-state node (the linear predictor, the scale, then " + (stateCount - 1) + " cutpoint(s)), but "
					+ supplied + " were supplied.");
		}
	}

	private static double[] bands(double[] values, int stateCount) throws NPTGeneratorException {
		double eta = values[0], sigma = values[1];
		if (!(sigma > 0)) throw new NPTGeneratorException("Probit: the scale must be a positive number, but is " + sigma + ".");
		double[] probs = new double[stateCount];
		double previous = 0.0;
		for (int k = 0; k < stateCount; k++) {
			if (k < stateCount - 1 && k > 0 && !(values[k + 2] > values[k + 1])) {
				throw new NPTGeneratorException("Probit requires strictly increasing cutpoints, but " + values[k + 2]
						+ " does not exceed " + values[k + 1] + ".");
			}
			double cdf = k == stateCount - 1 ? 1.0 : Probability.normal((values[k + 2] - eta) / sigma);
			probs[k] = Math.max(0.0, cdf - previous);
			previous = cdf;
		}
		return probs;
	}

	public boolean producesDiscreteStateProbabilities() {
		return true;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	public String toString() {
		return displayName + "(" + String.join(",", expressions) + ")";
	}

	@Override
	public double calculateMean(DataSet dataSet) throws NPTGeneratorException {
		return 0;
	}

	@Override
	public double calculateVariance(DataSet dataSet) throws NPTGeneratorException {
		return 0;
	}

	@Override
	public double calculateMeanFromParameter(double[] means) throws NPTGeneratorException {
		return means.length > 0 ? means[0] : 0;
	}

	@Override
	public double calculateVarianceFromParameter(double[] variances) throws NPTGeneratorException {
		return 0;
	}
}
