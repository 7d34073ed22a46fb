package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * The expectation of a variate conditioned on the variate exceeding a threshold
 * given as a quantile. A placeholder that must be expanded before NPT
 * generation; its methods throw if reached.
 */
public class CondValueAtRisk extends Function {

    /**
     * The lower-case name must exactly match the spelling in expressions, because
     * isCondValueAtRisk is case-sensitive.
     */
    public final static String displayName = "condValueAtRisk";

    /**
     * Whether the given Function name (as it appears in a node expression) is
     * this operator.
     *
     * @param functionName the name as written in the expression
     * @return whether it denotes condValueAtRisk
     */
    public static boolean isCondValueAtRisk(String functionName) {
        // The constant is the receiver, so a null functionName returns false instead of throwing.
        return displayName.equals(functionName);
    }

    public static final String[] parameterDisplayNames = new String[]{"Node", "Confidence"};

    /**
     * Parent positions referenced by a condValueAtRisk() call (just the node
     * itself at index 0).
     */
    public static final int[] NODE_REFERENCE_POSITIONS = {0};

    private CondValueAtRisk(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
    }

    public static Function CondValueAtRisk(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
        // The shared helper builds the error message, so every unexpanded placeholder reports in
        // the same form, keyed by displayName.
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public static double[] CondValueAtRisk(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    public void calculateProbability(DataSet ds) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public double calculateMean(DataSet ds) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public double calculateVariance(DataSet ds) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }

    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded(displayName);
    }
}
