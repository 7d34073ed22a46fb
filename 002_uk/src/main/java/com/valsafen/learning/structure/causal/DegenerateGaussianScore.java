package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The degenerate Gaussian score for mixed continuous-discrete data: every discrete variable is
 * embedded as {@code numStates - 1} continuous indicator columns, and every local score is a
 * Gaussian block BIC computed from the covariance of the embedded columns.
 */
public class DegenerateGaussianScore implements Score {

    private final MixedDataset data;
    private final CovarianceMatrix covariance;
    /** The covariance-matrix columns carrying each variable: one for a continuous variable, {@code numStates - 1} indicators for a discrete one. */
    private final int[][] embeddedColumns;
    private final double penaltyDiscount;
    private final double logSampleSize;
    private final int sampleSize;

    public DegenerateGaussianScore(MixedDataset data) {
        this(data, 2.0);
    }

    public DegenerateGaussianScore(MixedDataset data, double penaltyDiscount) {
        // Rejects zero, negative and NaN (the negated comparison is true for NaN) as well as
        // infinity, since the discount scales every penalty term.
        if (!(penaltyDiscount > 0.0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got " + penaltyDiscount);
        }
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.sampleSize = data.getRowCount();
        // A sample of zero rows gives a log of negative infinity, which then flows into every
        // penalty.
        this.logSampleSize = Math.log(sampleSize);

        int variableCount = data.getVariableCount();
        embeddedColumns = new int[variableCount][];
        List<double[]> columns = new ArrayList<double[]>();
        for (int v = 0; v < variableCount; v++) {
            if (data.isDiscrete(v)) {
                int states = data.getStateCount(v);
                int[] column = data.getDiscreteColumn(v);
                // One state per discrete variable gets no indicator, so the indicators of a
                // variable are never an exact linear combination that sums to one; a two-state
                // variable embeds as a single column.
                int[] mine = new int[states - 1];
                for (int s = 0; s < states - 1; s++) {
                    double[] indicator = new double[sampleSize];
                    for (int r = 0; r < sampleSize; r++) indicator[r] = column[r] == s ? 1.0 : 0.0;
                    // Records the position this indicator will take in the covariance matrix, so
                    // it must be read before the add.
                    mine[s] = columns.size();
                    columns.add(indicator);
                }
                embeddedColumns[v] = mine;
            } else {
                embeddedColumns[v] = new int[]{columns.size()};
                columns.add(data.getContinuousColumn(v));
            }
        }
        covariance = new CovarianceMatrix(columns.toArray(new double[0][]), sampleSize);
    }

    @Override
    public double localScore(int child, int[] parents) {
        int[] childColumns = embeddedColumns[child];
        int[] parentColumns = columnsOf(parents);
        int[] joint = concatenate(childColumns, parentColumns);
        double logDetJoint = covariance.logDeterminant(joint);
        double logDetParents = covariance.logDeterminant(parentColumns);
        // With no usable parent covariance the conditional determinant is undefined, so the family
        // is ruled out with negative infinity instead of a score.
        if (Double.isNaN(logDetParents)) return Double.NEGATIVE_INFINITY; // degenerate parent set
        double conditionalLogDet;
        if (Double.isNaN(logDetJoint)) {
            // Degenerate joint: the conditional determinant takes the floor.
            conditionalLogDet = childColumns.length * Math.log(0.0001);
        } else {
            conditionalLogDet = logDetJoint - logDetParents;
            // The floor bounds the conditional variance at 0.0001 per child column, so a
            // near-exact fit cannot push the likelihood toward infinity; for a three-state child
            // it is 2 ln(0.0001), about -18.42.
            double floor = childColumns.length * Math.log(0.0001);
            if (conditionalLogDet < floor) conditionalLogDet = floor;
        }
        // Gaussian log-likelihood at the maximum: each child column contributes ln(2 pi) + 1 per
        // row, plus the log of the conditional covariance determinant.
        double logLikelihood = -0.5 * sampleSize
                * (childColumns.length * (Math.log(2.0 * Math.PI) + 1.0) + conditionalLogDet);
        long freeParameters = gaussianBlockParameters(childColumns.length, parentColumns.length);
        return logLikelihood - penaltyDiscount * freeParameters * logSampleSize / 2.0;
    }

    /**
     * Free-parameter count of a Gaussian conditional block: {@code k (q + 1)} mean/coefficient
     * parameters plus the {@code k(k+1)/2} parameters of a symmetric covariance matrix.
     */
    private static long gaussianBlockParameters(int childColumns, int parentColumns) {
        // For example 2 child columns and 3 parent columns give 2*4 + 2*3/2 = 11; the long casts
        // keep wide embeddings from overflowing int.
        return (long) childColumns * (parentColumns + 1) + (long) childColumns * (childColumns + 1) / 2L;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        // Counts embedded columns, not variables, so the penalty matches localScore.
        return gaussianBlockParameters(columnsOf(new int[]{child}).length, columnsOf(parents).length);
    }

    /** Cost rates matching the work components of {@link #localScoreWork(int, int[])}. */
    static final double[] RATES = new double[]{2397.0, 0.5806};

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        double parentColumns = columnsOf(parents).length;
        double all = embeddedColumns[child].length + parentColumns;
        // Work components: a constant term and the cubic cost of the two determinants taken in
        // localScore.
        return new double[]{1.0, all * all * all + parentColumns * parentColumns * parentColumns};
    }

    @Override
    public double[] localScoreRates() {
        // A NaN first rate stands for no calibrated rates; the clone keeps callers from changing
        // the shared array.
        return Double.isNaN(RATES[0]) ? null : RATES.clone();
    }

    /**
     * An upper bound on {@code localScore} for supersets of {@code parents}: the Gaussian block fit
     * conditioned on all other variables, minus the penalty for {@code parents}.
     */
    @Override
    public double supersetBound(int child, int[] parents) {
        // The bound holds because conditioning on every other variable fits at least as well as
        // any superset, while the penalty only grows with more parents.
        return fullFit(child) - penaltyDiscount * freeParameters(child, parents) * logSampleSize / 2.0;
    }

    /** The full-conditioning Gaussian fit, cached per child. */
    private volatile double[] fullFit;

    private double fullFit(int child) {
        // Reads the volatile field once so the rest of the method works on one array; two threads
        // may each build an array, and one set of cached fits is then lost, which only costs a
        // recomputation.
        double[] fits = this.fullFit;
        if (fits == null) {
            fits = new double[data.getVariableCount()];
            java.util.Arrays.fill(fits, Double.NaN);
            this.fullFit = fits;
        }
        // NaN marks an uncomputed entry, which is why the fill above uses NaN instead of zero.
        if (Double.isNaN(fits[child])) {
            int[] others = new int[data.getVariableCount() - 1];
            int at = 0;
            for (int v = 0; v < data.getVariableCount(); v++) if (v != child) others[at++] = v;
            int[] childColumns = embeddedColumns[child];
            int[] otherColumns = columnsOf(others);
            int[] joint = concatenate(otherColumns, childColumns);
            double floor = childColumns.length * Math.log(0.0001);
            // An ill-conditioned or degenerate joint takes the floor.
            double conditionalLogDet = covariance.isWellConditioned(joint, 0.0001)
                    ? covariance.logDeterminant(joint) - covariance.logDeterminant(otherColumns)
                    : floor;
            // Also catches a NaN from the determinant difference, so the cached value is never NaN
            // and is never recomputed endlessly.
            if (Double.isNaN(conditionalLogDet) || conditionalLogDet < floor) conditionalLogDet = floor;
            fits[child] = -0.5 * sampleSize
                    * (childColumns.length * (Math.log(2.0 * Math.PI) + 1.0) + conditionalLogDet);
        }
        return fits[child];
    }

    private int[] columnsOf(int[] variables) {
        int total = 0;
        // Output columns follow the order of the variables and, within a variable, the order of
        // its indicators.
        for (int v : variables) total += embeddedColumns[v].length;
        int[] out = new int[total];
        int next = 0;
        for (int v : variables) for (int column : embeddedColumns[v]) out[next++] = column;
        return out;
    }

    private static int[] concatenate(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The number of embedded continuous columns that variable {@code variable} contributes (1 for a continuous variable). */
    public int embeddedWidth(int variable) {
        return embeddedColumns[variable].length;
    }

    /** The total number of embedded continuous columns across all variables. */
    public int getEmbeddedColumnCount() {
        return covariance.getSize();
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
        return "DegenerateGaussianScore(penaltyDiscount=" + penaltyDiscount
                + ", " + getVariableCount() + " variables in " + getEmbeddedColumnCount()
                + " embedded columns, n=" + sampleSize + ")";
    }
}
