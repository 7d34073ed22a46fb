/*
 * Registers a function named "TimeSeries" with two parameter labels but refuses all calculation
 * work. Both static factory forms and the calculation overrides throw the same
 * NPTGeneratorException built by particleOnly. Only the display accessors return normally, and
 * since the constructor is private and the static factory throws, these members give no way to
 * obtain an instance from outside the class.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * TimeSeries is a time-series expression calculated by the particle engine (FABRIC), not by dynamic discretisation.
 * Every calculation entry point of this class throws.
 */
public class TimeSeries extends Function {

    public static final String displayName = "TimeSeries";

    /**
     * The labels come in order "Model" then "Parameters". getParameterDisplayNames returns this
     * array itself, so changing an element changes it for every caller.
     */
    public static final String[] parameterDisplayNames = new String[]{"Model", "Parameters"};

    //==========
    // STATIC
    //==========
    public static Function TimeSeries(final Object extendedFunctionNode, final Object parents, final Object functionParams) throws NPTGeneratorException {
        throw particleOnly();
    }

    public static double[] TimeSeries(final Object preselectedStates, final Object[] params) throws NPTGeneratorException {
        throw particleOnly();
    }

    /**
     * Builds a fresh exception on each call. Callers write "throw particleOnly()", so the compiler
     * sees the method end abruptly, which lets the typed factories compile without a return
     * statement.
     */
    private static NPTGeneratorException particleOnly() {
        return new NPTGeneratorException("TimeSeries is a time-series expression: it is calculated by the particle engine (FABRIC), not by dynamic discretisation.");
    }

    //==========
    // INSTANCE
    //==========
    private TimeSeries(final ExtendedNode extendedFunctionNode, final List parents, final String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        // Passes displayName so the superclass holds the same label that getDisplayName returns.
        super(extendedFunctionNode, parents, expressions, TimeSeries.displayName);
    }

    public String getDisplayName() {
        return TimeSeries.displayName;
    }

    public String[] getParameterDisplayNames() {
        return TimeSeries.parameterDisplayNames;
    }

    //The discretisation calculation methods all throw, as this function is calculated by the particle engine.
    public void calculateProbability(DataSet ds) throws NPTGeneratorException { throw particleOnly(); }
    public double calculateMean(DataSet ds) throws NPTGeneratorException { throw particleOnly(); }
    public double calculateVariance(DataSet ds) throws NPTGeneratorException { throw particleOnly(); }
    public double calculateMeanFromParameter(double[] parameters) throws NPTGeneratorException { throw particleOnly(); }
    public double calculateVarianceFromParameter(double[] parameters) throws NPTGeneratorException { throw particleOnly(); }
}
