/*
 * Puts all probability on the node state whose numerical value or label equals the result of one
 * expression. If the expression starts with one of the registered noisy operators and an opening
 * parenthesis, it instead splits the probability between positive and other states by a numeric
 * value. calculateProbability evaluates the expression for one parent combination and adds to the
 * inherited singleColumnNPT. The static Comparative(List, Object) builds the same deterministic
 * distribution from a state list and a given value. evaluateParams and computeForChildState give a
 * numeric path that puts full mass on each interval containing the value. That path returns null
 * for noisy or non-numeric results.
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

public class Comparative extends Function {

    public static final String displayName = "Comparative";

    public static final String[] parameterDisplayNames = new String[]{"Expression"};

    public static Comparative Comparative(ExtendedNode extendedFunctionNode, List parentENs, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        // functionParams holds exactly one expression string. An empty list throws
        // IndexOutOfBoundsException.
        String exp = (String) functionParams.get(0);
        String[] expressions = {exp};
        return new Comparative(extendedFunctionNode, parentENs, expressions);
    }

    protected Comparative(ExtendedNode extendedFunctionNode, List parentENs, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedFunctionNode, parentENs, expressions, "Comparative");
    }

    public void calculateProbability(DataSet ds) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        double dValue = Double.NaN;
        String sValue = null;
        // doubleValue starts true. A null result, or one that is neither Number nor String, is
        // therefore compared numerically as NaN, which equals no state, so no entry is added.
        boolean doubleValue = true;
        
        Object value = null;
        try {
            value = evaluateExpressionAsObject(ds, 0);
            if (value instanceof Number) {
                dValue = ((Number)value).doubleValue();
            } else if (value instanceof String) {
                sValue = (String)value;
                doubleValue = false;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
            // Unlike the distribution functions, an evaluation failure here is rethrown with the
            // node's name. It is not just logged.
            throw new NPTGeneratorException("Expression for node \"" + extendedFunctionNode.getName().getShortDescription()
                    + "\" could not be evaluated: " + e.getMessage());
        }

        // Boolean results are rejected, and the message tells the user how to choose a state
        // instead.
        if (value instanceof Boolean) {
            throw new NPTGeneratorException("Expression for node \"" + extendedFunctionNode.getName().getShortDescription()
                    + "\" evaluates to `" + value + "`, which is a true/false condition rather than one of the node's states. "
                    + "Use if(<condition>, \"<state>\", \"<other state>\") to pick a state.");
        }

        List extendedStates = extendedFunctionNode.getExtendedStates();
        for (int i = 0; i < extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState) extendedStates.get(i);
            double stateNumValue = es.getNumericalValue();
            String stateLabel = es.getName().getShortDescription();
            // Outside noisy mode, every state whose value or label matches gets 1.0. Duplicate
            // labels or numerical values therefore put mass on more than one state.
            if (!isNoisyExpression(expressions[0])) {
                // Numbers are compared with exact double equality. An integer result of 2 matches
                // a state whose numerical value is 2.0, but 2.0000001 does not.
                if ((doubleValue && (stateNumValue == dValue)) || (!doubleValue && stateLabel.equals(sValue))) {
                    singleColumnNPT[i] += 1.0;
                }
            } else {
                // A state counts as positive if its label is in BooleanEN.POSITIVE_STATE_NAMES or
                // its numerical value is exactly 1.0. For example, a noisy result of 0.2 gives the
                // positive state 0.8 and every other state 0.2.
                if (GenericHelper.alreadyContains(stateLabel, BooleanEN.POSITIVE_STATE_NAMES) || stateNumValue == 1.0) {
                    singleColumnNPT[i] += 1.0 - dValue;		// the probability specified in the expression is assumed to be the probability of the INCORRECT state
                } else {
                    // If the expression gave no number, dValue is still NaN and the noisy branch writes NaN
                    // into every state.
                    singleColumnNPT[i] += dValue;
                }
            }
        }
    }

    @Override
    public double[] evaluateParams(DataSet ds) throws NPTGeneratorException {
        // Noisy expressions have no single numeric value, so the numeric path is not offered for
        // them.
        if (isNoisyExpression(expressions[0])) {
            return null;
        }
        try {
            Object value = evaluateExpressionAsObject(ds, 0);
            // String and Boolean results return null, the same as failures.
            if (!(value instanceof Number)) {
                return null;
            }
            return new double[]{((Number) value).doubleValue()};
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        double dValue = params[0];
        // Both ends are inclusive. A value of 5 gives 1.0 to both [0, 5] and [5, 10].
        return (lb <= dValue && dValue <= ub) ? 1.0 : 0.0;
    }

    /**
     * detects noisyOr()/noisyAnd() at the start of the expression using the
     * registered operator names
     */
    private static boolean isNoisyExpression(String expression) {
        // The names come from the registered operator classes, so renaming an operator there
        // changes what counts as noisy.
        return startsWithFunction(expression, NoisyOr.getOperatorName())
            || startsWithFunction(expression, NoisyAnd.getOperatorName());
    }

    /**
     * whether the expression starts with the given function name (case-insensitively)
     * followed by an opening parenthesis, rather than containing the text in passing
     */
    private static boolean startsWithFunction(String expression, String name) {
        if (expression == null) {
            return false;
        }
        String t = expression.trim();
        // The name match ignores case. After trimming, any whitespace between the name and "(" is
        // skipped. A name followed directly by another letter fails, because that letter is
        // neither whitespace nor "(".
        if (!t.regionMatches(true, 0, name, 0, name.length())) {
            return false;
        }
        int i = name.length();
        while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        return i < t.length() && t.charAt(i) == '(';
    }

    /**
     * @return the name of the function
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the names of the function's parameters
     */
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    public boolean producesDiscreteStateProbabilities() {
        return true;
    }

    public String toString() {
        // Shows the raw expression string, not the evaluated value.
        return expressions[0];
    }

    /**
     * Returns a distribution with all weight on the state whose label or
     * numerical value matches the given value
     */
    public static double[] Comparative(List stateInformation, Object value) {
        String sValue = null;
        double dValue = Double.NaN;
        // Here doubleValue starts false, unlike in calculateProbability. A value that is neither
        // String nor Number is checked with equals against the state labels, so a Boolean or null
        // matches no state.
        boolean doubleValue = false;
        if (value instanceof String) {
            sValue = (String) value;
        } else if (value instanceof Number) {
            dValue = ((Number) value).doubleValue();
            doubleValue = true;
        }
        // Builds a fresh array of zeros in which every matching state gets 1.0. With no match, all
        // entries stay zero.
        double[] distribution = new double[stateInformation.size()];
        ExtendedState state = null;
        for (int i = 0; i < distribution.length; i++) {
            state = (ExtendedState) stateInformation.get(i);
            if ((!doubleValue && state.getName().getShortDescription().equals(value))
                    || (doubleValue && (state.getNumericalValue() == dValue))) {
                distribution[i] += 1.0;
            }
        }
        return distribution;
    }

    @Override
    public double calculateMean(DataSet ds) throws NPTGeneratorException {
        // Mean and variance are 0 whatever the parent values.
        return 0.0;
    }

    @Override
    public double calculateVariance(DataSet ds) throws NPTGeneratorException {
        return 0.0;
    }

    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        // The mean is the parameter itself and the variance is 0, matching a point mass at that
        // value.
        return values[0];
    }

    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        return 0.0;
    }
}
