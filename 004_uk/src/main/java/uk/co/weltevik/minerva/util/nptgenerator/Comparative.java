/*
 * Builds a node's probability table column by weighting the child state that matches the value of
 * one evaluated expression. The static factory takes the first function parameter as the only
 * expression and hands it to the Function superclass. calculateProbability evaluates that
 * expression against a DataSet of parent values and adds weight into the inherited singleColumnNPT
 * array. When the expression contains the noisy-or or noisy-and operator, the numeric result is
 * instead split between states as a probability. A second static overload builds the
 * matching-state distribution straight from a state list and a value, without a node.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;

public class Comparative extends Function {

	public static String displayName = "Comparative";

	public static String[] parameterDisplayNames = { "Expression",
			 };
	
	/**
	 * Only element 0 of functionParams is read and any further parameters are ignored; it is cast
	 * to String, so a non-string parameter fails here.
	 */
	public static Comparative Comparative(ExtendedNode extendedNode,
			List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {
		String exp = (String) functionParams.get(0);
		String[] expressions = { exp };
		return new Comparative(extendedNode, parents, expressions);
	}

	protected Comparative(
			ExtendedNode extendedNode, List parents,
			String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);
	}

	public void calculateProbability(DataSet values) throws ExtendedBNException,
			NPTGeneratorInsufficientStateRangeException,
			NPTGeneratorException {
		// dValue starts as NaN, and doubleValue stays true for a result that is neither Number nor
		// String; because NaN == x is false for every x, no state then matches.
		double dValue = Double.NaN;
		String sValue = null;
		boolean doubleValue = true;
		Object value = evaluateExpressionAsObject(values, 0);
		if (value instanceof Number) {
			dValue = ((Number) value).doubleValue();
		} else if (value instanceof String) {
			sValue = (String) value;
			doubleValue = false;
		}

		List extendedStates = extendedFunctionNode.getExtendedStates();
		double stateNumValue;
		String stateLabel;
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = (ExtendedState) extendedStates.get(i);
			stateNumValue = es.getNumericalValue();
			stateLabel = es.getName().getShortDescription();
			// without noisy or / noisy and the matching state gets the whole weight,
			// otherwise the evaluated value is spread over the states
			if (expressions[0].indexOf(NoisyOr.getOperatorName()) == -1 && expressions[0].indexOf(NoisyAnd.getOperatorName()) == -1) {
				// Doubles are compared exactly, so a result of 2 matches a state whose numerical
				// value is 2.0, while a string matches the state's short description
				// case-sensitively.
				if ((doubleValue && stateNumValue == dValue)
						|| (!doubleValue && stateLabel.equals(sValue))) {
					singleColumnNPT[i]++;
				}
			} else {
				// A state gets dValue only when its label is not one of the positive state names
				// and its numerical value is not 1; every other state gets 1 - dValue, so with
				// dValue 0.8 those two kinds of state receive 0.8 and 0.2.
				if (!GenericHelper.alreadyContains(stateLabel, BooleanEN.POSITIVE_STATE_NAMES) && stateNumValue != 1){
					singleColumnNPT[i] += dValue;
				} else {
					singleColumnNPT[i] += 1 - dValue;
				}
			}
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}

	/**
	 * Returns only the raw expression, with no function name wrapped around it.
	 */
	public String toString() {
		return expressions[0];
	}

	/**
	 * Puts a weight of one on every state whose label or numerical value
	 * matches the given value.
	 * 
	 * @param stateInformation
	 * @param value
	 * @return
	 */
	public static double[] Comparative(List stateInformation, Object value) {
		String sValue = null;
		double dValue = Double.NaN;
		// Here doubleValue defaults to false, so a value that is neither String nor Number goes
		// through the label comparison, where equals on a non-string is false.
		boolean doubleValue = false;
		if (value instanceof String) {
			sValue = (String) value;
		} else if (value instanceof Number) {
			dValue = ((Number) value).doubleValue();
			doubleValue = true;
		}

		// Each state has one slot starting at 0, so a value that matches nothing gives all zeros;
		// the result is not normalised, and two states with the same label both get 1.
		double[] distribution = new double[stateInformation.size()];
		ExtendedState state = null;

		for (int i = 0; i < distribution.length; i++) {
			state = (ExtendedState) stateInformation.get(i);
			if ((!doubleValue && state.getName().getShortDescription()
					.equals(value))
					|| (doubleValue && state.getNumericalValue() == dValue)) {
				distribution[i]++;
			}

		}

		return distribution;
	}
}
