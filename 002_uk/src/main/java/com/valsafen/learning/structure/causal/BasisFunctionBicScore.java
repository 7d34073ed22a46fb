package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * A basis-function Gaussian summary of mixed data: each discrete variable with
 * $k$ states becomes $k-1$ indicator columns and each continuous variable a
 * set of up to $T$ orthogonalised polynomials of its standardised values.
 * Over that embedding the score is the joint Gaussian BIC:
 * $\hat L = -\frac{n}{2}\sum_i [\ln 2\pi + 1 + \ln(s^2_i)]$, penalised by
 * {@code penaltyDiscount * p * ln(n) / 2}.
 */
public class BasisFunctionBicScore implements Score {

    public static final int DEFAULT_TRUNCATION_ORDER = 3;

    private final MixedDataset data;
    private final CovarianceMatrix covariance;
    /** the embedded matrix columns each data variable occupies */
    private final int[][] embeddedColumns;
    /** BIC multiplier of the basic penalty */
    private final double penaltyDiscount;
    private final double logSampleSize;
    private final int sampleSize;
    /** the truncation order {@code T} */
    private final int truncationOrder;

    public BasisFunctionBicScore(MixedDataset data) {
        this(data, 2.0, DEFAULT_TRUNCATION_ORDER);
    }

    public BasisFunctionBicScore(MixedDataset data, double penaltyDiscount) {
        this(data, penaltyDiscount, DEFAULT_TRUNCATION_ORDER);
    }

    public BasisFunctionBicScore(MixedDataset data, double penaltyDiscount, int truncationOrder) {
        if (!(penaltyDiscount > 0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException(
                    "Penalty discount must be finite and positive, got " + penaltyDiscount);
        }
        if (truncationOrder < 1) {
            throw new IllegalArgumentException(
                    "Truncation order must be at least 1, got " + truncationOrder);
        }
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.truncationOrder = truncationOrder;
        this.sampleSize = data.getRowCount();
        this.logSampleSize = Math.log(sampleSize);
        int variableCount = data.getVariableCount();
        this.embeddedColumns = new int[variableCount][];
        List<double[]> columns = new ArrayList<>();
        for (int v = 0; v < variableCount; v++) {
            if (data.isDiscrete(v)) {
                int states = data.getStateCount(v);
                int[] column = data.getDiscreteColumn(v);
                // A variable with k states gets k-1 indicators; the last state is the baseline, so
                // the indicators stay linearly independent of the intercept. A two-state variable
                // yields one column.
                int[] mine = new int[states - 1];
                for (int s = 0; s < states - 1; s++) {
                    double[] indicator = new double[sampleSize];
                    for (int r = 0; r < sampleSize; r++) {
                        // Any state code at or above states-1 maps to all zeros, the same row as
                        // the baseline state.
                        indicator[r] = column[r] == s ? 1 : 0;
                    }
                    // Records the global column index before the add, so embeddedColumns[v] lists
                    // positions in the shared covariance matrix.
                    mine[s] = columns.size();
                    columns.add(indicator);
                }
                embeddedColumns[v] = mine;
            } else {
                // A continuous variable may get fewer than T columns when higher powers collapse
                // numerically; it always gets at least one.
                double[][] basis = orthogonalBasis(data.getContinuousColumn(v), truncationOrder);
                int[] mine = new int[basis.length];
                for (int b = 0; b < basis.length; b++) {
                    mine[b] = columns.size();
                    columns.add(basis[b]);
                }
                embeddedColumns[v] = mine;
            }
        }
        // Built once over all embedded columns; every localScore reads sub-blocks of this matrix
        // and never refits.
        this.covariance = new CovarianceMatrix(columns.toArray(new double[0][]), sampleSize);
    }

    /**
     * The orthogonalised polynomial expansion: standardise the
     * column, build {@code S, S^2, ..., S^order}, centre each and
     * project out the previous ones (Gram-Schmidt).
     */
    static double[][] orthogonalBasis(double[] raw, int order) {
        int n = raw.length;
        double mean = 0;
        for (double value : raw) {
            mean += value;
        }
        mean /= n;
        double variance = 0;
        for (double value : raw) {
            variance += (value - mean) * (value - mean);
        }
        double deviation = Math.sqrt(variance / n);
        // A constant column has zero spread; dividing by 1 leaves it centred at zero instead of
        // producing NaN.
        if (deviation <= 0) {
            deviation = 1;
        }
        double[] standardised = new double[n];
        for (int r = 0; r < n; r++) {
            standardised[r] = (raw[r] - mean) / deviation;
        }
        List<double[]> basis = new ArrayList<>(order);
        for (int power = 1; power <= order; power++) {
            double[] candidate = new double[n];
            for (int r = 0; r < n; r++) {
                // With T = 3 the candidates are S, S^2 and S^3 before orthogonalisation.
                candidate[r] = Math.pow(standardised[r], power);
            }
            // Centring first makes each column orthogonal to the intercept, so the projections
            // below only remove lower-degree terms.
            centre(candidate);
            for (double[] previous : basis) {
                // Classical Gram-Schmidt against already-accepted columns; a rejected candidate
                // never enters basis, so later powers are projected only onto the kept ones.
                double projection = dot(candidate, previous) / dot(previous, previous);
                for (int r = 0; r < n; r++) {
                    candidate[r] -= projection * previous[r];
                }
            }
            double norm = Math.sqrt(dot(candidate, candidate) / n);
            // The norm is a root mean square, so the 1e-8 threshold does not grow with n.
            if (norm < 1e-8) {
                continue; // the column is (numerically) a polynomial of lower degree
            }
            for (int r = 0; r < n; r++) {
                // Scaling to unit root-mean-square gives each kept column variance 1 under the 1/n
                // convention.
                candidate[r] /= norm;
            }
            basis.add(candidate);
        }
        if (basis.isEmpty()) {
            // Reached only when every power collapsed, for example a constant column; the fallback
            // is all zeros after centring.
            basis.add(standardised);
        }
        return basis.toArray(new double[0][]);
    }

    private static void centre(double[] values) {
        double mean = 0;
        for (double value : values) {
            mean += value;
        }
        mean /= values.length;
        for (int i = 0; i < values.length; i++) {
            values[i] -= mean;
        }
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    @Override
    public double localScore(int child, int[] parents) {
        int[] childColumns = embeddedColumns[child];
        int[] parentColumns = columnsOf(parents);
        int[] joint = concatenate(childColumns, parentColumns);
        // Computed before the NaN check on the parents because the joint value is needed in both
        // branches below.
        double logDetJoint = covariance.logDeterminant(joint);
        double logDetParents = covariance.logDeterminant(parentColumns);
        // NaN from the parent block rules the parent set out entirely rather than clamping it.
        if (Double.isNaN(logDetParents)) {
            return Double.NEGATIVE_INFINITY;
        }
        /*-
         * The score $\hat L = -0.5*n*[\sum_i \ln(s_i^2) + \ln 2\pi + 1]$
         * over the embedded child columns, with $s_i^2$ the innovation
         * variance of column $i$ on the joint parent set: the determinant
         * of $\Sigma_{joint}/|\Sigma_{parents}|$ equals $\prod_i s_i^2$,
         * so the block regression is recovered without refitting.
         */
        double floor = childColumns.length * Math.log(1e-4);
        // Example: one child column with a floor of ln(1e-4) ≈ -9.21 caps a near-deterministic fit
        // at that log variance, so the likelihood stays finite.
        double conditionalLogDet;
        if (Double.isNaN(logDetJoint)) {
            conditionalLogDet = floor; // a collinearity clamp
        } else {
            // The ratio of determinants becomes a difference of logs; the max applies the same
            // floor when the joint block is nearly singular but not NaN.
            conditionalLogDet = Math.max(logDetJoint - logDetParents, floor);
        }
        double logLikelihood = -0.5 * sampleSize * (childColumns.length * (Math.log(2 * Math.PI) + 1)
                + conditionalLogDet);
        long freeParameters = gaussianBlockParameters(childColumns.length, parentColumns.length);
        // Penalty example: 2 child columns on 3 parent columns gives 2*4 + 3 = 11 parameters,
        // times penaltyDiscount * ln(n) / 2.
        return logLikelihood - penaltyDiscount * freeParameters * logSampleSize / 2;
    }

    /**
     * The free parameters of a Gaussian block regression of {@code childWidth}
     * embedded columns on {@code parentWidth} embedded predictors plus an
     * intercept — the coefficient matrix and the symmetric innovation
     * covariance.
     */
    private static long gaussianBlockParameters(int childWidth, int parentWidth) {
        // Casting to long before multiplying keeps wide embeddings from overflowing int.
        return (long) childWidth * (parentWidth + 1) + (long) childWidth * (childWidth + 1) / 2;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        // Counts embedded widths, not variables, so one discrete parent with 4 states adds 3
        // predictors.
        return gaussianBlockParameters(columnsOf(new int[] {child}).length,
                columnsOf(parents).length);
    }

    private int[] columnsOf(int[] variables) {
        int total = 0;
        for (int v : variables) {
            // Parents are expanded in the order given; a variable listed twice contributes its
            // columns twice.
            total += embeddedColumns[v].length;
        }
        int[] out = new int[total];
        int next = 0;
        for (int v : variables) {
            for (int column : embeddedColumns[v]) {
                out[next++] = column;
            }
        }
        return out;
    }

    private static int[] concatenate(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** the number of embedded columns variable {@code variable} occupies */
    public int embeddedWidth(int variable) {
        return embeddedColumns[variable].length;
    }

    /** the total embedded column count {@code p} */
    public int getEmbeddedColumnCount() {
        // p is the size of the covariance matrix, the sum of all embeddedWidth values.
        return covariance.getSize();
    }

    public int getTruncationOrder() {
        return truncationOrder;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    public MixedDataset getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BasisFunctionBicScore(order=" + truncationOrder + ", penaltyDiscount=" + penaltyDiscount
            + ", " + getVariableCount() + " variables in " + getEmbeddedColumnCount()
            + " embedded columns, n=" + sampleSize + ")";
    }

}
