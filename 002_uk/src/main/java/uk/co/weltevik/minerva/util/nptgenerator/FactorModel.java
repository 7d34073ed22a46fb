package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Function <em>shell</em> for the FactorModel expression.
 *
 * <p>Its probability can <b>not</b> be computed by dynamic discretisation; it is
 * calculated by the particle engine (FABRIC). The methods below therefore throw
 * {@link NPTGeneratorException} if they are ever reached.</p>
 */
public class FactorModel extends Function {

    public static final String displayName = "FactorModel";

    /**
     * Parameter display names.
     */
    public static final String[] parameterDisplayNames = {"Model", "Loadings and unique SDs"};

    /**
     * Factory entry point: always throws, as FactorModel is calculated by the
     * particle engine.
     *
     * @param node the extended node being resolved
     * @param parents the parent nodes
     * @param functionParams the raw parameter strings
     * @throws NPTGeneratorException always
     */
    public static Function FactorModel(Object node, Object parents, Object functionParams) throws NPTGeneratorException {
        // This always throws, so it never produces an instance, and the parameters are not read.
        throw particleOnly();
    }

    /**
     * Core calculation — throws. Probabilities for FactorModel are produced by
     * the particle engine (FABRIC), never by dynamic discretisation.
     *
     * @param stateInformation the state information
     * @param parsedParameters the evaluated parameters
     * @throws NPTGeneratorException always
     */
    public static double[] FactorModel(Object stateInformation, Object[] parsedParameters) throws NPTGeneratorException {
        throw particleOnly();
    }

    /**
     * One message is shared by every entry point, so all of them report the same particle-engine
     * requirement.
     */
    private static NPTGeneratorException particleOnly() {
        return new NPTGeneratorException(
                "FactorModel is a factor-model expression: it is calculated by the particle "
                        + "engine (FABRIC), not by dynamic discretisation.");
    }

    /**
     * The constructor is private, and the factory methods always throw, so nothing outside this
     * class can construct it.
     */
    private FactorModel(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, "FactorModel");
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }

    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        // There is no discretised fallback here. Any caller that reaches this method gets
        // NPTGeneratorException instead of a probability table.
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
        // Mean and variance from parameters also throw, so callers cannot obtain summary
        // statistics from this class either.
        throw particleOnly();
    }

    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        throw particleOnly();
    }


}
