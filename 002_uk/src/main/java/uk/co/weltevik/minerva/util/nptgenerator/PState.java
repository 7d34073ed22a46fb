package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * pstate() -- the probability of a state of a node, P(node = state).
 *
 * <p>Evaluated by expansion; the static methods here only name and display the
 * function and throw if reached.
 */
public class PState extends Function {

    public static final String displayName = "pstate";

    /**
     * The name is lower case "pstate", unlike the camel-case class name; the match is exact.
     */
    public static boolean isPState( String functionName ) {
        return "pstate".equals( functionName );
    }
    public static final String[] parameterDisplayNames;
    public static final int[] NODE_REFERENCE_POSITIONS = new int[]{ 0 };

    private PState( ExtendedNode extendedNode, List parents, String[] expressions )
            throws NPTGeneratorException, InconsistentEvidenceException {
        super( extendedNode, parents, expressions, "pstate" );
    }

    // No standalone numeric value: evaluation is always by expansion. Reaching
    // this means an unexpanded pstate node was fed to a calculation.
    public static Function PState( Object node, Object parents, Object functionParams )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public static double[] PState( Object stateInformation, Object[] parsedParameters )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    public void calculateProbability( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public double calculateMean( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public double calculateVariance( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public double calculateMeanFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    public double calculateVarianceFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pstate");
    }

    static {
        String[] tempArray2 = { "Node", "State" };
        parameterDisplayNames = tempArray2;
    }
}
