/*
 * Builds one probability table column for a node by evaluating a single expression against the
 * parent values in a DataSet. The result gets weight 1 on the state whose numerical value or short
 * label equals it. If the expression text contains a noisy-or or noisy-and operator, the result is
 * instead treated as a probability and split between positive and other states. A static factory
 * builds the function from its parameter list. A static overload computes the same one-hot
 * distribution from a state list and a value, with no instance.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;

/**
 * This class implements the Comparative function
 * 
 */
public class Comparative extends Function {

	public static String displayName = "Comparative";

	public static String[] parameterDisplayNames = {"Expression"};

	public static Comparative Comparative(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException
	{
		// Only the first parameter is read; it becomes expression slot 0, which
		// calculateProbability evaluates and toString returns.
		String exp = (String) functionParams.get(0);

		String expressions[] = {exp};

		return new Comparative(extendedNode, parents, expressions);
	}

	protected Comparative(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
	}

	@Override
	public void calculateProbability(DataSet values) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
		// If evaluation yields neither a Number nor a String, dValue stays NaN, and NaN never
		// equals a state value, so no state gets mass.
		double dValue = Double.NaN;
		String sValue = null;
		boolean doubleValue = true;
		// A failure while evaluating is logged and rethrown wrapped, before any entry of
		// singleColumnNPT is touched.
		try {
			// Evaluate the expression to obtain the value of the comparative
			Object value = this.evaluateExpressionAsObject(values, 0);

			if (value instanceof Number ) {
				dValue = ((Number)value).doubleValue();
			} else if (value instanceof String) {
				sValue = (String)value;
				doubleValue = false;
			}

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}

		List extendedStates = extendedFunctionNode.getExtendedStates();

		// A noisyOr or noisyAnd in the expression yields a probability, which is split between
		// the positive and the other states
		if ((expressions[0].indexOf(NoisyOr.getOperatorName())!=-1) || (expressions[0].indexOf(NoisyAnd.getOperatorName())!=-1)) {
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState)extendedStates.get(i);
				String stateLabel = es.getName().getShortDescription();

				// A state counts as positive if its label is in POSITIVE_STATE_NAMES or its
				// numerical value is 1; for example, with dValue 0.3 such a state gains 0.7, and
				// every other state gains 0.3.
				if (!GenericHelper.alreadyContains(stateLabel, BooleanEN.POSITIVE_STATE_NAMES) && (es.getNumericalValue() != 1)) {
					singleColumnNPT[i] += dValue;
				} else {
					singleColumnNPT[i] += (1-dValue);
				}
			}			
		} else {
			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState es = (ExtendedState)extendedStates.get(i);
	
				double stateNumValue = es.getNumericalValue();
				String stateLabel = es.getName().getShortDescription();
	
				// Numbers match by exact double equality, so a result of 2.0 matches a state with
				// numerical value 2.0 but not 1.999; entries are added to, so repeated calls
				// accumulate in the column.
				if ((doubleValue && (stateNumValue == dValue)) || (!doubleValue && stateLabel.equals(sValue))) {
					singleColumnNPT[i] += 1;
				}
			}
		}

	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	@Override
	public String toString()
	{
		return expressions[0];
	}

	/**
	 * Unlike calculateProbability, this builds and returns a fresh array, with 1 on each matching
	 * state and 0 elsewhere.
	 */
	public static double[] Comparative(List stateInformation, Object value) {

		String sValue = null;
		double dValue = Double.NaN;
		boolean doubleValue = false;
		if (value instanceof String) {
			sValue = (String)value;
		} else if (value instanceof Number) {
			dValue = ((Number)value).doubleValue();
			doubleValue = true;
		}

		double[] distribution = new double[stateInformation.size()];
		ExtendedState state = null;
		for (int i = 0; i < distribution.length; i++) {
			state = (ExtendedState)stateInformation.get(i);
			// A value that is neither String nor Number, including null, matches no label here, so
			// the result is all zeros.
			if ((!doubleValue && state.getName().getShortDescription().equals(value)) ||
					(doubleValue && state.getNumericalValue() == dValue)) {
				distribution[i] += 1;
			}
		}

		return distribution;
	}

	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		return 0;
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		return 0;
	}

	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		// The mean is taken to be the first parameter itself.
		return values[0];
	}

	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		return 0;

	}

}
