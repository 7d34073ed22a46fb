package com.valsafen.learning.structure.causal;

/**
 * The BIC of a stated structure against data, broken into its two halves: the
 * log-likelihood that makes the structure fit the data, and the complexity
 * penalty that charges for the free parameters it spends doing so.
 */
public class StructureScoreReport {

    private final double logLikelihood;
    private final double complexity;
    private final long freeParameters;
    private final int sampleSize;
    private final String logBase;
    private final String score;

    StructureScoreReport(double logLikelihood, double complexity, long freeParameters,
                                        int sampleSize, String logBase, String score) {
        this.logLikelihood = logLikelihood;
        this.complexity = complexity;
        this.freeParameters = freeParameters;
        this.sampleSize = sampleSize;
        this.logBase = logBase;
        this.score = score;
    }

    public static StructureScoreReport of(CausalGraph graph, DiscreteDataset data, String logBase) {
        // A CPDAG is scored through one of its DAG extensions, which all share the same parent
        // sets.
        CausalGraph dag = graph.isDag() ? graph : GraphTransforms.cpdagToDag(graph);
        if (dag == null) {
            throw new IllegalArgumentException("The structure has no consistent DAG extension, so it has no likelihood");
        }
        double divisor = logDivisor(logBase);
        DiscreteBicScore score = new DiscreteBicScore(data);
        double logLikelihood = 0.0;
        long freeParameters = 0;
        for (int child = 0; child < data.getVariableCount(); child++) {
            int[] parents = dag.getParents(child);
            logLikelihood += score.logLikelihood(child, parents);
            freeParameters += score.freeParameters(child, parents);
        }
        // The penalty is k ln(n) / 2, divided by ln 2 or ln 10 to report it in that base; the
        // log-likelihood is rescaled the same way.
        double complexity = freeParameters * Math.log(data.getRowCount()) / 2.0 / divisor;
        return new StructureScoreReport(logLikelihood / divisor, complexity, freeParameters,
                data.getRowCount(), logBase, "BIC");
    }

    /**
     * BIC of the structure against any data: all-discrete data uses the discrete
     * BIC, all-continuous data the SEM BIC, and mixed data the conditional Gaussian
     * score, or the degenerate Gaussian score when near-determinism is found. The
     * log-likelihood is recovered from each local score by adding back its penalty.
     */
    public static StructureScoreReport of(CausalGraph graph, MixedDataset data, String logBase) {
        if (data.isAllDiscrete()) {
            // All-discrete data is routed to the exact discrete BIC, which reads the
            // log-likelihood directly.
            return of(graph, data.toDiscreteDataset(), logBase);
        }
        CausalGraph dag = graph.isDag() ? graph : GraphTransforms.cpdagToDag(graph);
        if (dag == null) {
            throw new IllegalArgumentException("The structure has no consistent DAG extension, so it has no likelihood");
        }
        String name;
        Score score;
        if (data.isAllContinuous()) {
            name = "SEM_BIC";
            // A penalty discount of 1.0 makes each local penalty exactly k ln(n) / 2, which the
            // loop adds back.
            score = new SemBicScore(data, 1.0);
        } else if (NearDeterminism.find(data) == null) {
            name = "CONDITIONAL_GAUSSIAN";
            score = new ConditionalGaussianScore(data, 1.0);
        } else {
            name = "DEGENERATE_GAUSSIAN";
            score = new DegenerateGaussianScore(data, 1.0);
        }
        double logN = Math.log(data.getRowCount());
        double logLikelihood = 0.0;
        long freeParameters = 0;
        for (int child = 0; child < data.getVariableCount(); child++) {
            int[] parents = dag.getParents(child);
            double local = score.localScore(child, parents);
            long k = score.freeParameters(child, parents);
            if (Double.isInfinite(local) || Double.isNaN(local)) {
                throw new IllegalArgumentException("The parents of " + data.getVariableName(child)
                        + " are collinear, so its regression has no unique fit and the structure no likelihood under "
                        + name);
            }
            // Adding back k ln(n) / 2 recovers the log-likelihood, which is correct only when the
            // local score is log-likelihood minus that penalty.
            logLikelihood += local + k * logN / 2.0;
            freeParameters += k;
        }
        double complexity = freeParameters * logN / 2.0 / logDivisor(logBase);
        return new StructureScoreReport(logLikelihood / logDivisor(logBase), complexity, freeParameters,
                data.getRowCount(), logBase, name);
    }

    private static double logDivisor(String logBase) {
        // A null base is read as e, but the report still stores the null.
        return switch (logBase == null ? "e" : logBase) {
            case "e" -> 1.0;
            case "2" -> Math.log(2.0);
            case "10" -> Math.log(10.0);
            default -> throw new IllegalArgumentException("BIC log base must be 2, 10 or e, got '" + logBase + "'");
        };
    }

    public double getLogLikelihood() {
        return logLikelihood;
    }

    public double getComplexity() {
        return complexity;
    }

    public double getBic() {
        return logLikelihood - complexity;
    }

    public long getFreeParameters() {
        return freeParameters;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public String getLogBase() {
        return logBase;
    }

    public String getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "BIC " + getBic() + " (log-likelihood " + logLikelihood + " - complexity " + complexity
                + " over " + freeParameters + " free parameters, base " + logBase + ", n=" + sampleSize + ")";
    }
}
