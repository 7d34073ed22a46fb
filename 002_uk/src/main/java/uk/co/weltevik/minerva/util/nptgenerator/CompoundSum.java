package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * A placeholder Minerva function for the compound sum of a severity and a
 * frequency parent. Because it requires complete propagations, it is
 * calculated and replaced by a generated table before the calculation starts.
 *
 * <p>
 * The placeholder has no probability table of its own, so these methods are
 * only reached if the pre-pass did not expand it. They throw rather than
 * return placeholder values.
 */
public class CompoundSum extends Function {

    /**
     * This is the name used to identify the function. The pre-pass has to expand every node
     * carrying it before NPT generation.
     */
    public final static String displayName = "CompoundSum";

    public static final String[] parameterDisplayNames = new String[]{"Severity", "Frequency"};

    /**
     * Parent positions referenced by a CompoundSum() call.
     */
    public static final int[] NODE_REFERENCE_POSITIONS = {0, 1};

    // --- static methods ---
    public static Function CompoundSum(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
        // Both static factory forms throw, so a CompoundSum reaching the parser fails fast instead
        // of building a function.
        throw unexpanded();
    }

    public static double[] CompoundSum(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
        throw unexpanded();
    }

    /**
     * Shared by the instance and the static methods, so each throws with one
     * consistent, explanatory message.
     *
     * @return the exception describing why the node reached NPT generation
     */
    private static NPTGeneratorException unexpanded() {
        // A new exception is built on each call, so each throw carries its own stack trace.
        return new NPTGeneratorException(
            "CompoundSum reached NPT generation, which means the compound-sum "
            + "pre-pass did not expand it. It cannot be evaluated here: it needs "
            + "complete propagations to compute, so it must be replaced by a "
            + "generated table before the calculation starts.");
    }

    /**
     * The constructor is private and the factories always throw, so no instance can be created.
     */
    private CompoundSum(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "CompoundSum");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    public void calculateProbability(DataSet ds) throws NPTGeneratorException {
        throw unexpanded();
    }

    public double calculateMean(DataSet ds) throws NPTGeneratorException {
        throw unexpanded();
    }

    public double calculateVariance(DataSet ds) throws NPTGeneratorException {
        throw unexpanded();
    }

    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        throw unexpanded();
    }

    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        throw unexpanded();
    }
}
