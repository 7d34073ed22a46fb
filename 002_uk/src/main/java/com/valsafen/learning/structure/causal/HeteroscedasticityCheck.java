package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Measures whether residual spread varies with the fitted value in this data.
 *
 * <h2>What is measured</h2>
 *
 * For each continuous variable with at least one continuous parent, an ordinary least squares regression of the
 * variable on its continuous parents, and the Pearson correlation between the fitted means and the absolute
 * residuals. Near zero means the residual size does not depend on the mean: constant spread is plausible. Well
 * away from zero means it does.
 *
 * Discrete variables, variables with no continuous parent and variables whose reading is undefined are not
 * measured and are not counted.
 *
 * @see HeteroscedasticGaussianScore
 */
public final class HeteroscedasticityCheck {

    /** The default threshold on the absolute reading above which a variable is listed. */
    public final static double DEFAULT_THRESHOLD = 0.1;

    private HeteroscedasticityCheck() {
    }

    /** The outcome of the check. */
    public static class Result {
        private final double threshold;
        private final List<Finding> exceeding = new ArrayList<Finding>();
        private int variablesTested;
        private double maximum;

        Result(double threshold) {
            this.threshold = threshold;
        }

        /** How many continuous variables had a continuous parent and gave a reading. */
        public int getVariablesTested() {
            return variablesTested;
        }

        /** The largest absolute reading found. Zero if nothing was tested. */
        public double getMaximum() {
            return maximum;
        }

        public List<Finding> getExceeding() {
            return exceeding;
        }

        /** True when no variable exceeded the threshold. */
        public boolean isConstantSpread() {
            return exceeding.isEmpty();
        }

        /** Human-readable lines describing the outcome, listing at most five of the exceeding variables. */
        public List<String> advice() {
            List<String> out = new ArrayList<String>();
            if (variablesTested == 0) {
                out.add("No continuous variable has a continuous parent, so this check has nothing to measure.");
                return out;
            }
            if (isConstantSpread()) {
                out.add(String.format("Residual spread looks constant across %d variable(s), the strongest reading being %.3f against a threshold of %.2f.", variablesTested, maximum, threshold));
                out.add("A score that keeps the data continuous is a reasonable choice here, and binning would discard the ordering and spacing of the values for nothing.");
                return out;
            }
            out.add(String.format("%d of %d variable(s) have residuals whose size depends on the fitted value, the strongest at %.3f. A Gaussian score assumes this does not happen.", exceeding.size(), variablesTested, maximum));
            out.add("The effect is extra edges rather than missing ones: the model is wrong by more in some regions than others, and a search reads what is left over as evidence of a relationship.");
            out.add("Binning these variables is the reliable answer - a probability table lets the spread differ between parent states, which is exactly what is happening. Fitting curves does not help, because the mean is not what is misspecified.");
            int shown = Math.min(5, exceeding.size());
            for (int i = 0; i < shown; i++) {
                out.add("  " + exceeding.get(i));
            }
            if (exceeding.size() > shown) {
                out.add("  ... and " + (exceeding.size() - shown) + " more");
            }
            return out;
        }

        @Override
        public String toString() {
            return String.format("HeteroscedasticityCheck(%d of %d over %.2f, max %.3f)", exceeding.size(), variablesTested, threshold, maximum);
        }
    }

    /** One variable's reading that exceeded the threshold. */
    public static class Finding {
        public final String variable;
        public final double reading;

        Finding(String variable, double reading) {
            this.variable = variable;
            this.reading = reading;
        }

        @Override
        public String toString() {
            return String.format("%s: %.3f", variable, reading);
        }
    }

    /**
     * Take one reading per continuous variable that has a continuous parent in the graph.
     * @param data   the dataset
     * @param graph  the graph whose parents are used as regressors
     * @param threshold the reading above which a variable is listed
     */
    public static Result check(MixedDataset data, CausalGraph graph, double threshold) {
        Result result = new Result(threshold);
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (data.isDiscrete(v)) {
                continue;
            }
            List<Integer> continuousParents = new ArrayList<Integer>();
            for (int parent : graph.getParents(v)) {
                if (!data.isDiscrete(parent)) {
                    continuousParents.add(parent);
                }
            }
            if (continuousParents.isEmpty()) {
                continue;
            }
            double[][] regressors = new double[continuousParents.size()][];
            for (int i = 0; i < regressors.length; i++) {
                regressors[i] = data.getContinuousColumn(continuousParents.get(i));
            }
            // Discrete parents are left out, so a child whose only parents are discrete is never
            // measured.
            double reading = residualSpreadCorrelation(data.getContinuousColumn(v), regressors);
            if (Double.isNaN(reading)) {
                // Undefined readings are neither counted nor allowed to affect the maximum.
                continue;
            }
            result.variablesTested++;
            double magnitude = Math.abs(reading);
            // Starts at zero, so a result with nothing tested reports zero.
            result.maximum = Math.max(result.maximum, magnitude);
            if (magnitude > threshold) {
                // The stored reading is the absolute value, so the sign of the correlation is lost
                // in findings.
                result.exceeding.add(new Finding(data.getVariableName(v), magnitude));
            }
        }
        // Descending by magnitude, so advice() shows the strongest five.
        result.exceeding.sort(Comparator.comparingDouble(finding -> -finding.reading));
        return result;
    }

    /** {@link #check(MixedDataset, CausalGraph, double)} at {@link #DEFAULT_THRESHOLD}. */
    public static Result check(MixedDataset data, CausalGraph graph) {
        return check(data, graph, DEFAULT_THRESHOLD);
    }

    /**
     * The Pearson correlation between the ordinary least squares fitted values and the absolute residuals.
     * Zero means residual size does not move with the fitted value. Returns NaN when there are too few rows,
     * the regression is singular, or the fitted values or residuals are constant.
     */
    public static double residualSpreadCorrelation(double[] child, double[][] predictors) {
        int n = child.length;
        int dimension = predictors.length + 1;
        // Requires more rows than coefficients plus one. With two predictors, dimension is 3 and
        // at least 5 rows are needed.
        if (n <= dimension + 1) {
            return Double.NaN;
        }
        // Normal equations for ordinary least squares, intercept first.
        double[][] matrix = new double[dimension][dimension + 1];
        for (int a = 0; a < dimension; a++) {
            // Unlike the score's solver, this fills the whole matrix, and it uses a tighter 1e-12
            // singularity threshold.
            for (int b = 0; b < dimension; b++) {
                double sum = 0.0;
                for (int i = 0; i < n; i++) {
                    sum += design(predictors, i, a) * design(predictors, i, b);
                }
                matrix[a][b] = sum;
            }
            double sum = 0.0;
            for (int i = 0; i < n; i++) {
                sum += design(predictors, i, a) * child[i];
            }
            matrix[a][dimension] = sum;
        }
        for (int i = 0; i < dimension; i++) {
            int pivot = i;
            for (int r = i + 1; r < dimension; r++) {
                if (Math.abs(matrix[r][i]) > Math.abs(matrix[pivot][i])) {
                    pivot = r;
                }
            }
            if (Math.abs(matrix[pivot][i]) < 1.0E-12) {
                return Double.NaN;
            }
            double[] swap = matrix[i];
            matrix[i] = matrix[pivot];
            matrix[pivot] = swap;
            double divisor = matrix[i][i];
            for (int c = i; c <= dimension; c++) {
                matrix[i][c] = matrix[i][c] / divisor;
            }
            for (int r = 0; r < dimension; r++) {
                if (r != i && matrix[r][i] != 0.0) {
                    double factor = matrix[r][i];
                    for (int c = i; c <= dimension; c++) {
                        matrix[r][c] = matrix[r][c] - factor * matrix[i][c];
                    }
                }
            }
        }
        double[] fitted = new double[n];
        double[] absoluteResidual = new double[n];
        for (int i = 0; i < n; i++) {
            double value = 0.0;
            for (int a = 0; a < dimension; a++) {
                // After Gauss-Jordan the last column holds the coefficients in design order,
                // intercept first.
                value += matrix[a][dimension] * design(predictors, i, a);
            }
            fitted[i] = value;
            absoluteResidual[i] = Math.abs(child[i] - value);
        }
        return correlation(fitted, absoluteResidual);
    }

    /** The design matrix of an intercept followed by the regressors. */
    private static double design(double[][] predictors, int row, int column) {
        return (column == 0) ? 1.0 : predictors[column - 1][row];
    }

    private static double correlation(double[] a, double[] b) {
        int n = a.length;
        double meanA = 0.0;
        double meanB = 0.0;
        for (int i = 0; i < n; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA = meanA / (double) n;
        meanB = meanB / (double) n;
        double sab = 0.0;
        double saa = 0.0;
        double sbb = 0.0;
        for (int i = 0; i < n; i++) {
            double da = a[i] - meanA;
            double db = b[i] - meanB;
            sab += da * db;
            saa += da * da;
            sbb += db * db;
        }
        // Constant fitted values, as from a regressor that does not vary, or constant absolute
        // residuals make the correlation undefined.
        if (saa <= 0.0 || sbb <= 0.0) {
            return Double.NaN;
        }
        return sab / Math.sqrt(saa * sbb);
    }

}
