/*
 * Declares a Normal-mixture function whose parameters are a model and a list of shares, means and
 * spreads, but it computes nothing itself. Both static NormalMixture entry points and all five
 * calculation overrides throw the NPTGeneratorException built by particleOnly, so only the display
 * name and the parameter names are usable. The constructor is private, so no instance can be
 * created from outside the class.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * NormalMixture -- a mixture of Normal components, given as shares, means and
 * spreads.
 *
 * <p>It is calculated only by the particle engine; every dynamic
 * discretisation entry point here throws.
 */
public class NormalMixture extends Function {

    public static final String displayName = "NormalMixture";
    public static final String[] parameterDisplayNames;

    // Not available under dynamic discretisation.
    public static Function NormalMixture( Object node, Object parents, Object functionParams )
    throws NPTGeneratorException {
        throw particleOnly();
    }

    // Not available under dynamic discretisation.
    public static double[] NormalMixture( Object stateInformation, Object[] parsedParameters )
    throws NPTGeneratorException {
        throw particleOnly();
    }

    /**
     * Builds a new exception on each call, so each caller throws its own instance and the stack
     * trace is captured here, one frame below the method that throws.
     */
    private static NPTGeneratorException particleOnly() {
        return new NPTGeneratorException(
            "NormalMixture is a collapsed mixture expression: it is calculated"
            + " by the particle engine (FABRIC), not by dynamic discretisation." );
    }

    private NormalMixture( ExtendedNode extendedNode, List parents, String[] expressions )
    throws NPTGeneratorException, InconsistentEvidenceException {
        super( extendedNode, parents, expressions, "NormalMixture" );
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * These overrides throw instead of returning a default value, so a 0 or a NaN can never reach
     * a probability table from this class.
     */
    @Override
    public void calculateProbability( DataSet values ) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateMean( DataSet values ) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateVariance( DataSet values ) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateMeanFromParameter( double[] values ) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateVarianceFromParameter( double[] values ) throws NPTGeneratorException {
        throw particleOnly();
    }

    static {
        // The two names match the two parameter positions: the model comes first, then the shares,
        // means and spreads.
        String[] tempArray2 = { "Model", "Shares, means and spreads" };
        parameterDisplayNames = tempArray2;
    }
}
