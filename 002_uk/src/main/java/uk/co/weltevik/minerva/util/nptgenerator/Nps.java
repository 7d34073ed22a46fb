/*
 * Registers the nps function, which takes one rating parameter, for name lookup and display only.
 * The name test and the display accessors return data, while both static Nps entry points and all
 * five calculation methods throw the exception returned by
 * ScalarProbabilitySupport.unexpanded("nps"). The constructor is private, so no instance is built
 * from outside the class.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * nps() -- a scalar probability function taking a rating.
 *
 * <p>It is evaluated by expansion; reaching any method here means an nps()
 * expression was left unexpanded.
 */
public class Nps extends Function {

    public static final String displayName = "nps";

    /**
     * This is a case-sensitive exact match, and a null name gives false because equals is called
     * on the literal.
     */
    public static boolean isNps( String functionName ) {
        return "nps".equals( functionName );
    }
    public static final String[] parameterDisplayNames;
    /**
     * Holds only index 0, the position of the single Rating parameter.
     */
    public static final int[] NODE_REFERENCE_POSITIONS = new int[]{ 0 };

    private Nps( ExtendedNode extendedNode, List parents, String[] expressions )
            throws NPTGeneratorException, InconsistentEvidenceException {
        super( extendedNode, parents, expressions, "nps" );
    }

    // No standalone numeric value: evaluation is always by expansion.
    public static Function Nps( Object node, Object parents, Object functionParams )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    /**
     * Fails the same way as the other static entry point, whatever parameters are passed,
     * including null.
     */
    public static double[] Nps( Object stateInformation, Object[] parsedParameters )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Throwing here stops an unexpanded nps expression from producing a probability table of its
     * own.
     */
    public void calculateProbability( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    public double calculateMean( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    public double calculateVariance( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    public double calculateMeanFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    public double calculateVarianceFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("nps");
    }

    static {
        // One name for the one parameter position listed in NODE_REFERENCE_POSITIONS.
        String[] tempArray2 = { "Rating" };
        parameterDisplayNames = tempArray2;
    }
}
