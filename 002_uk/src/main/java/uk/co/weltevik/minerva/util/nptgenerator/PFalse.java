/*
 * Registers the pFalse function, which takes one event parameter, for name lookup and display
 * only. The name test and the display accessors return data, while both static PFalse entry points
 * and all five calculation methods throw the exception returned by
 * ScalarProbabilitySupport.unexpanded("pFalse"). The constructor is private, so no instance is
 * built from outside the class.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * pFalse() -- a scalar probability function over an event; evaluated by
 * expansion.
 */
public class PFalse extends Function {

    public static final String displayName = "pFalse";

    /**
     * This is a case-sensitive exact match on "pFalse", so "pfalse" gives false, and a null name
     * also gives false.
     */
    public static boolean isPFalse( String functionName ) {
        return "pFalse".equals( functionName );
    }
    public static final String[] parameterDisplayNames;
    /**
     * Holds only index 0, the position of the single Event parameter.
     */
    public static final int[] NODE_REFERENCE_POSITIONS = new int[]{ 0 };

    private PFalse( ExtendedNode extendedNode, List parents, String[] expressions )
            throws NPTGeneratorException, InconsistentEvidenceException {
        super( extendedNode, parents, expressions, "pFalse" );
    }

    // No standalone numeric value: evaluation is always by expansion.
    public static Function PFalse( Object node, Object parents, Object functionParams )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    /**
     * Fails the same way as the other static entry point, whatever parameters are passed.
     */
    public static double[] PFalse( Object stateInformation, Object[] parsedParameters )
            throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Throwing here stops an unexpanded pFalse expression from producing a probability table of
     * its own.
     */
    public void calculateProbability( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    public double calculateMean( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    public double calculateVariance( DataSet values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    public double calculateMeanFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    public double calculateVarianceFromParameter( double[] values ) throws NPTGeneratorException {
        throw ScalarProbabilitySupport.unexpanded("pFalse");
    }

    static {
        // One name for the one parameter position listed in NODE_REFERENCE_POSITIONS.
        String[] tempArray2 = { "Event" };
        parameterDisplayNames = tempArray2;
    }
}
