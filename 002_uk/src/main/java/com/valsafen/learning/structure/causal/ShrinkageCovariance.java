package com.valsafen.learning.structure.causal;

/**
 * A covariance matrix shrunk so it can still be inverted when there are few rows for the number
 * of columns.
 *
 * <p>Two estimators are offered: a Ledoit-Wolf style shrinkage, which keeps the diagonal and
 * scales the off-diagonal entries down by an intensity estimated from the data, and a ridge,
 * which keeps the off-diagonal entries and inflates the diagonal.
 */
public final class ShrinkageCovariance {

    public enum Method { LEDOIT_WOLF, RIDGE }

    private final CovarianceMatrix covariance;
    private final Method method;
    private final double intensity;
    private final double ridge;

    private ShrinkageCovariance(CovarianceMatrix covariance, Method method, double intensity, double ridge) {
        this.covariance = covariance;
        this.method = method;
        this.intensity = intensity;
        this.ridge = ridge;
    }

    /**
     * Ledoit-Wolf style shrinkage of the continuous columns' covariance, with the intensity chosen
     * from the data.
     */
    public static ShrinkageCovariance ledoitWolf(MixedDataset data) {
        return ledoitWolf(continuousColumns(data), data.getRowCount());
    }

    /**
     * Shrinks {@code new CovarianceMatrix(columns, sampleSize)}.
     */
    public static ShrinkageCovariance ledoitWolf(double[][] columns, int sampleSize) {
        // At least two rows are needed because the n - 1 divisors below would otherwise be zero.
        requireRows(sampleSize);
        int p = columns.length;

        // The intensity is estimated on standardised columns; constant columns come back null and
        // are skipped.
        double[][] z = new double[p][];
        for (int i = 0; i < p; i++) {
            z[i] = standardise(columns[i], sampleSize);
        }

        double n = sampleSize;
        // This is n/(n-1)^3, the factor that turns the summed squared deviations into the variance
        // of a sample correlation. With n = 5 it is 5/64.
        double varianceFactor = n / ((n - 1) * (n - 1) * (n - 1));
        double correlationFactor = n / (n - 1);

        double sumVariance = 0, sumCovariance = 0;
        for (int i = 0; i < p; i++) {
            if (z[i] == null) continue;
            for (int j = i + 1; j < p; j++) {
                if (z[j] == null) continue;
                double product = 0;
                for (int t = 0; t < sampleSize; t++) product += z[i][t] * z[j][t];
                double mean = product / n;
                double variance = 0;
                for (int t = 0; t < sampleSize; t++) {
                    double d = z[i][t] * z[j][t] - mean;
                    variance += d * d;
                }
                // The columns have unit sample variance, so the mean product times n/(n-1) is the
                // sample correlation.
                double cov = correlationFactor * mean;
                sumVariance += varianceFactor * variance;
                // The intensity is the summed estimation variance of the correlations over their
                // summed squares, clamped to [0, 1].
                sumCovariance += cov * cov;
            }
        }

        // With no correlation between any pair, shrink fully.
        double intensity = (sumCovariance > 0) ? Math.max(0, Math.min(1, sumVariance / sumCovariance)) : 1;

        // The diagonal is the sample's; the off-diagonal entries are scaled by (1 - intensity).
        CovarianceMatrix sample = new CovarianceMatrix(columns, sampleSize);
        double[][] shrunk = new double[p][p];
        for (int i = 0; i < p; i++) {
            shrunk[i][i] = sample.get(i, i);
            for (int j = 0; j < i; j++) {
                // An intensity of 1 leaves a diagonal matrix, and 0 leaves the sample covariance
                // unchanged.
                double value = (1 - intensity) * sample.get(i, j);
                shrunk[i][j] = value;
                shrunk[j][i] = value;
            }
        }
        return new ShrinkageCovariance(CovarianceMatrix.ofMatrix(shrunk, sampleSize), Method.LEDOIT_WOLF,
                intensity, Double.NaN);
    }

    /**
     * A ridge on the sample covariance: {@code Σ* = Σ + λ·diag(Σ)}.
     *
     * @param lambda {@code λ}, finite and non-negative.
     */
    public static ShrinkageCovariance ridge(MixedDataset data, double lambda) {
        return ridge(continuousColumns(data), data.getRowCount(), lambda);
    }

    public static ShrinkageCovariance ridge(double[][] columns, int sampleSize, double lambda) {
        if (!(lambda >= 0) || Double.isInfinite(lambda)) {
            throw new IllegalArgumentException("Ridge must be finite and non-negative, got " + lambda);
        }
        requireRows(sampleSize);
        CovarianceMatrix sample = new CovarianceMatrix(columns, sampleSize);
        int p = columns.length;
        double[][] ridged = new double[p][p];
        for (int i = 0; i < p; i++) {
            // A lambda of 0 reproduces the sample covariance exactly. Because the diagonal is
            // scaled rather than shifted, a zero variance stays zero.
            ridged[i][i] = (1 + lambda) * sample.get(i, i);   // s_ii + λ·s_ii
            for (int j = 0; j < i; j++) {
                double value = sample.get(i, j);
                ridged[i][j] = value;
                ridged[j][i] = value;
            }
        }
        // The reported intensity is lambda/(1+lambda), so lambda = 1 reports 0.5 and it always
        // stays below 1.
        return new ShrinkageCovariance(CovarianceMatrix.ofMatrix(ridged, sampleSize), Method.RIDGE,
                lambda / (1 + lambda), lambda);
    }

    private static double[] standardise(double[] values, int sampleSize) {
        double mean = 0;
        for (int t = 0; t < sampleSize; t++) mean += values[t];
        mean /= sampleSize;
        double sumSquares = 0;
        for (int t = 0; t < sampleSize; t++) {
            double d = values[t] - mean;
            sumSquares += d * d;
        }
        // The negated test also returns null for NaN sums, so those columns are skipped along with
        // constant ones.
        if (!(sumSquares > 0)) return null;
        // Dividing by n - 1 gives unit sample variance, which matches the n/(n-1) factor used for
        // the correlation.
        double scale = 1.0 / Math.sqrt(sumSquares / (sampleSize - 1));
        double[] z = new double[sampleSize];
        for (int t = 0; t < sampleSize; t++) z[t] = (values[t] - mean) * scale;
        return z;
    }

    private static void requireRows(int sampleSize) {
        if (sampleSize < 2) {
            throw new IllegalArgumentException("A shrinkage estimate needs at least two rows, got " + sampleSize);
        }
    }

    private static double[][] continuousColumns(MixedDataset data) {
        // Every variable that is not discrete is taken as continuous.
        int continuous = data.getVariableCount() - data.getDiscreteCount();
        if (continuous == 0) {
            throw new com.valsafen.learning.structure.exception.StructureLearningException(
                "The dataset has no continuous variables");
        }
        // Only the continuous columns are used.
        double[][] columns = new double[continuous][];
        // The continuous columns keep their dataset order, so index i of the result is the i-th
        // continuous variable, not variable i.
        for (int v = 0, next = 0; v < data.getVariableCount(); v++) {
            if (!data.isDiscrete(v)) {
                columns[next++] = data.getContinuousColumn(v);
            }
        }
        return columns;
    }

    public CovarianceMatrix getCovariance() {
        return covariance;
    }

    public Method getMethod() {
        return method;
    }

    /** The shrinkage intensity for Ledoit-Wolf, or {@code λ/(1+λ)} for a ridge. */
    public double getIntensity() {
        return intensity;
    }

    /** The ridge a {@link Method#RIDGE} estimate added to the diagonal, as a multiple of it; {@code NaN} for Ledoit-Wolf. */
    public double getRidge() {
        return ridge;
    }

    @Override
    public String toString() {
        return "ShrinkageCovariance(" + method + ", intensity=" + intensity
                + (method == Method.RIDGE ? ", ridge=" + ridge : "")
                + ", " + covariance.getSize() + " variables, n=" + covariance.getSampleSize() + ")";
    }
}
