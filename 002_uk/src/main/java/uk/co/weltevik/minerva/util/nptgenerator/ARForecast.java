package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * The ARForecast time-series expression.
 *
 * <p>It is calculated only by the particle engine (FABRIC). Every entry point
 * here, whether static or on an instance, rejects it with an
 * {@link NPTGeneratorException} rather than approximating it by dynamic
 * discretisation.
 */
public class ARForecast
        extends Function {

// private constructor
    private ARForecast(ExtendedNode extendedNode, List parents, String[] expressions)
            throws NPTGeneratorException, InconsistentEvidenceException {
        // The name passed up is the function name the base class records for this expression.
        super(extendedNode, parents, expressions, "ARForecast");
    }

// static factory: always throws
    public static Function ARForecast(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
        // The factory never returns an instance, so the private constructor is reached by no shown
        // path.
        throw particleOnly();
    }

// static evaluation: always throws
    public static double[] ARForecast(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
        throw particleOnly();
    }

    /**
     * One shared builder so every entry point reports the same message; callers throw the returned
     * exception.
     */
    private static NPTGeneratorException particleOnly() {
        return new NPTGeneratorException(
                "ARForecast is a time-series expression: it is calculated by the particle "
                + "engine (FABRIC), not by dynamic discretisation.");
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    /**
     * Two parameter labels, in the order the expression takes them: the step, then the
     * coefficients.
     */
    public static final String displayName = "ARForecast";
    public static final String[] parameterDisplayNames = {"Step", "Coefficients"};

// always throws - see the class documentation
    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        throw particleOnly();
    }

    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        throw particleOnly();
    }

}
