package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Kernel-based conditional independence testing over mixed data, by a
 * kernel cross-covariance statistic on random Fourier features.
 *
 * Every variable is standardised (discrete variables by their state indices) and expanded
 * by random Fourier features of an RBF kernel whose width comes from the median heuristic.
 * A test therefore costs a permutation of low-dimensional features rather than an inverse of
 * an n x n kernel matrix, and a learning run of thousands of tests stays fast.
 *
 * When there is a conditioning set, the features of X and Y are ridge-regressed on the
 * random features of the conditioning variables, and the residuals are then permuted to
 * build the null distribution of the statistic.
 *
 * The default is {@link Approximation#RCOT}, which expands X on its own; {@link Approximation#RCIT}
 * expands X jointly with the conditioning set.
 *
 * Too little data (n < 20) returns "can't tell".
 */
public class KernelIndependenceTest implements IndependenceTest {

    /** How the features of X are built when there is a conditioning set. */
    public enum Approximation {

        /** RCIT: X is expanded jointly with the conditioning variables. */
        RCIT,

        /** RCOT: X is expanded on its own. */
        RCOT
    }

    /** The default number of random Fourier features. */
    public static final int DEFAULT_FEATURES = 64;
    /**
     * The default permutation count. The smallest p-value a permutation test can report is
     * 1/(m+1), so 200 resolves down to about 0.005. Raise it if alpha itself is far below that.
     */
    public static final int DEFAULT_PERMUTATIONS = 200;

    private static final double RIDGE = 1e-6;

    private final MixedDataset data;
    private final double significanceLevel;
    private final int features;
    private final int permutations;
    private final long seed;
    private final Approximation approximation;

    private final int rowCount;
    /** Standardised columns, one per variable. */
    private final double[][] columns;
    /** Kernel widths from the median heuristic, one per variable. */
    private final double[] bandwidths;

    /**
     * @param data             the columns
     * @param significanceLevel alpha
     */
    public KernelIndependenceTest(MixedDataset data, double significanceLevel) {
        this(data, significanceLevel, Approximation.RCOT);
    }

    /**
     * @param data              the columns
     * @param significanceLevel alpha
     * @param approximation how the features of X are built when conditioning
     */
    public KernelIndependenceTest(MixedDataset data, double significanceLevel, Approximation approximation) {
        this(data, significanceLevel, DEFAULT_FEATURES, DEFAULT_PERMUTATIONS, 20260908L, approximation);
    }

    /**
     * Builds the test with the default approximation (RCOT). The seeds are fixed so that
     * a learning run is reproducible.
     */
    public KernelIndependenceTest(MixedDataset data, double significanceLevel, int features, int permutations, long seed) {
        this(data, significanceLevel, features, permutations, seed, Approximation.RCOT);
    }

    /**
     * @param data              the columns
     * @param significanceLevel alpha, in (0,1)
     * @param features          random Fourier features per side
     * @param permutations      permutation count
     * @param seed              fixes the feature weights and the permutations
     * @param approximation how the features of X are built when conditioning
     */
    public KernelIndependenceTest(MixedDataset data, double significanceLevel, int features, int permutations, long seed, Approximation approximation) {
        if (approximation == null) {
            throw new IllegalArgumentException("Approximation must be given");
        }
        if (!(significanceLevel > 0.0 && significanceLevel < 1.0)) {
            throw new IllegalArgumentException("Significance level must be in (0,1), got " + significanceLevel);
        }
        if (features < 1) {
            throw new IllegalArgumentException("Features must be positive, got " + features);
        }
        if (permutations < 1) {
            throw new IllegalArgumentException("Permutations must be positive, got " + permutations);
        }
        // The smallest p-value this test can report is 1/(m+1). With alpha below that it
        // could never reject.
        double smallestReportable = 1.0 / (permutations + 1.0);
        // This check guarantees that a rejection is at least possible: for alpha 0.01 the message
        // asks for ceil(100 - 1) = 99 permutations, whose smallest p-value is exactly 0.01.
        if (smallestReportable > significanceLevel) {
            throw new IllegalArgumentException(
                    "With " + permutations + " permutations the smallest p-value obtainable is "
                    + String.format("%.4f", smallestReportable) + ", which is above the significance level "
                    + significanceLevel + " - this test could never reject. Use at least "
                    + (int) Math.ceil(1.0 / significanceLevel - 1.0) + " permutations.");
        }

        this.data = data;
        this.significanceLevel = significanceLevel;
        this.features = features;
        this.permutations = permutations;
        this.seed = seed;
        this.approximation = approximation;
        this.rowCount = data.getRowCount();

        // columns are standardised and their kernel widths chosen once, up front
        this.columns = new double[data.getVariableCount()][];
        this.bandwidths = new double[data.getVariableCount()];
        for (int variable = 0; variable < data.getVariableCount(); variable++) {
            columns[variable] = standardised(variable);
            bandwidths[variable] = medianHeuristic(columns[variable]);
        }
    }

    private double[] standardised(int variable) {
        int rowCount = this.rowCount;
        double[] raw = new double[rowCount];
        if (data.isDiscrete(variable)) {
            int[] states = data.getDiscreteColumn(variable);
            for (int row = 0; row < rowCount; row++) {
                raw[row] = states[row];
            }
        } else {
            raw = data.getContinuousColumn(variable).clone();
        }
        double mean = 0.0;
        for (double v : raw) {
            mean += v;
        }
        mean /= rowCount;
        double variance = 0.0;
        for (double v : raw) {
            variance += (v - mean) * (v - mean);
        }
        // The divisor is at least 1, so a single row gives no division by zero.
        double sd = Math.sqrt(variance / Math.max(1, rowCount - 1));
        // A constant column, or a NaN spread, would divide by zero or spread NaN; using a spread
        // of 1 leaves such a column centred at zero instead.
        if (!(sd > 0.0)) {
            sd = 1.0;
        }
        double[] out = new double[rowCount];
        for (int row = 0; row < rowCount; row++) {
            out[row] = (raw[row] - mean) / sd;
        }
        return out;
    }

    private double medianHeuristic(double[] x) {
        int rowCount = this.rowCount;
        // median of the distances between randomly drawn pairs of rows, rather than all pairs
        Random random = new Random(seed);
        // At most 1000 pairs are drawn, and twice the row count for small data; pairs may repeat
        // and may pair a row with itself, which gives a distance of zero.
        int draws = Math.min(1000, rowCount * 2);
        double[] distances = new double[draws];
        for (int i = 0; i < draws; i++) {
            int a = random.nextInt(rowCount);
            int b = random.nextInt(rowCount);
            distances[i] = Math.abs(x[a] - x[b]);
        }
        Arrays.sort(distances);
        // This takes the upper median when the draw count is even.
        double median = distances[draws / 2];
        // A zero median, common for discrete columns where many pairs share a state, would give an
        // infinite weight in the features; 1 is used instead.
        return median > 0 ? median : 1;
    }

    @Override
    public IndependenceTest.Result checkIndependence(int x, int y, int[] conditioningSet) {
        if (rowCount < 20) {
            // With fewer than 20 rows the third argument marks the result as undecided rather than
            // as independent or dependent.
            return new IndependenceTest.Result(false, Double.NaN, false);
        }

        // RCIT expands X jointly with the conditioning set; RCOT expands X alone
        double[][] featuresX = approximation == Approximation.RCIT && conditioningSet.length > 0
                ? randomFeatures(withConditioningSet(x, conditioningSet), seed + 4)
                : randomFeatures(new int[]{x}, seed + 1);
        double[][] featuresY = randomFeatures(new int[]{y}, seed + 2);

        double[][] residualX = featuresX;
        double[][] residualY = featuresY;
        if (conditioningSet.length > 0) {
            // regress out the random features of the conditioning variables
            double[][] featuresZ = randomFeatures(conditioningSet, seed + 3);
            residualX = residualise(featuresX, featuresZ);
            residualY = residualise(featuresY, featuresZ);
            if (residualX == null || residualY == null) {
                // A singular regression system gives the same undecided result as too little data.
                return new IndependenceTest.Result(false, Double.NaN, false);
            }
        }

        // The statistic is one-sided: dependence only raises it, so the permutation loop below
        // counts draws at or above the observed value.
        double observed = crossCovarianceStatistic(residualX, residualY, null);
        Random random = new Random(seed + 7);
        int[] permutation = new int[rowCount];
        int atLeastAsExtreme = 0;
        for (int draw = 0; draw < permutations; draw++) {
            // Only the rows of Y are permuted; the residuals stay fixed, so residualisation is
            // done once per test, not once per draw.
            shuffle(permutation, random);
            if (crossCovarianceStatistic(residualX, residualY, permutation) >= observed) {
                atLeastAsExtreme++;
            }
        }
        // Adding one to both counts treats the observed statistic as one of the draws, so the
        // p-value is never zero; with 200 permutations and no draw reaching the observed value it
        // is 1/201, about 0.005.
        double pValue = (atLeastAsExtreme + 1.0) / (permutations + 1.0);
        // Independence is reported when the p-value is above alpha, so a p-value equal to alpha
        // counts as dependence.
        return new IndependenceTest.Result(pValue > significanceLevel, pValue);
    }

    /** Prepends x to the conditioning set, as one block of variables. */
    private static int[] withConditioningSet(int x, int[] conditioningSet) {
        int[] block = new int[conditioningSet.length + 1];
        block[0] = x;
        System.arraycopy(conditioningSet, 0, block, 1, conditioningSet.length);
        return block;
    }

    /** One block of columns, expanded to their joint random Fourier features and centred. */
    private double[][] randomFeatures(int[] variables, long featureSeed) {
        Random random = new Random(featureSeed);
        double[][] weights = new double[features][variables.length];
        double[] offsets = new double[features];
        for (int feature = 0; feature < features; feature++) {
            for (int i = 0; i < variables.length; i++) {
                // Dividing the Gaussian weight by the width gives an RBF kernel of that width per
                // variable; within a joint block each variable keeps its own width.
                weights[feature][i] = random.nextGaussian() / bandwidths[variables[i]];
            }
            offsets[feature] = random.nextDouble() * 2 * Math.PI;
        }
        // The factor sqrt(2/D) makes the inner product of two feature rows approximate the kernel
        // value; with 64 features it is 0.177.
        double scale = Math.sqrt(2.0 / features);
        double[][] out = new double[rowCount][features];
        for (int row = 0; row < rowCount; row++) {
            for (int feature = 0; feature < features; feature++) {
                double projection = offsets[feature];
                for (int i = 0; i < variables.length; i++) {
                    projection += weights[feature][i] * columns[variables[i]][row];
                }
                out[row][feature] = scale * Math.cos(projection);
            }
        }
        // Centring here lets the cross-covariance be taken as a plain product of feature matrices.
        return centre(out);
    }

    /**
     * Removes the column means, so that every feature column has zero mean; the cross-covariance
     * operator needs centred features.
     */
    private static double[][] centre(double[][] matrix) {
        int rows = matrix.length;
        int width = matrix[0].length;
        double[] means = new double[width];
        for (double[] row : matrix) {
            for (int j = 0; j < width; j++) {
                means[j] += row[j];
            }
        }
        for (int j = 0; j < width; j++) {
            means[j] /= rows;
        }
        for (double[] row : matrix) {
            for (int j = 0; j < width; j++) {
                row[j] -= means[j];
            }
        }
        return matrix;
    }

    /**
     * Ridge-regresses every column of `target` on the columns of `conditioning`, returning the
     * centred residuals. This is computed once per test, not once per permutation.
     *
     * @return the residual feature matrix, or null when the system is singular
     */
    private double[][] residualise(double[][] target, double[][] conditioning) {
        int width = conditioning[0].length;
        double[][] gram = new double[width][width];
        for (double[] row : conditioning) {
            for (int i = 0; i < width; i++) {
                for (int j = i; j < width; j++) {
                    gram[i][j] += row[i] * row[j];
                }
            }
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < i; j++) {
                gram[i][j] = gram[j][i];
            }
            // The ridge grows with the row count, so it stays the same size relative to the Gram
            // matrix, whose entries are sums over rows; it also keeps the system solvable when
            // feature columns are collinear.
            gram[i][i] += RIDGE * rowCount;
        }
        int targetWidth = target[0].length;
        double[][] cross = new double[width][targetWidth];
        for (int row = 0; row < rowCount; row++) {
            for (int i = 0; i < width; i++) {
                double value = conditioning[row][i];
                // Skipping zero entries only saves work; the result is unchanged.
                if (value != 0.0) {
                    for (int j = 0; j < targetWidth; j++) {
                        cross[i][j] += value * target[row][j];
                    }
                }
            }
        }
        double[][] coefficients = solve(gram, cross);
        if (coefficients == null) {
            return null;
        }
        double[][] residual = new double[rowCount][targetWidth];
        for (int row = 0; row < rowCount; row++) {
            for (int j = 0; j < targetWidth; j++) {
                double fitted = 0.0;
                for (int i = 0; i < width; i++) {
                    fitted += conditioning[row][i] * coefficients[i][j];
                }
                residual[row][j] = target[row][j] - fitted;
            }
        }
        // The residuals are centred again so that the cross-covariance statistic gets zero-mean
        // columns, whatever small offset the regression leaves.
        return centre(residual);
    }

    /**
     * n times the squared Frobenius norm of the cross-covariance between the features of X and
     * those of Y, with the rows of Y permuted when a permutation is given.
     */
    private double crossCovarianceStatistic(double[][] featuresX, double[][] featuresY, int[] permutation) {
        int xWidth = featuresX[0].length;
        int yWidth = featuresY[0].length;
        double[][] covariance = new double[xWidth][yWidth];
        for (int row = 0; row < rowCount; row++) {
            double[] xRow = featuresX[row];
            // The permutation maps a row of X to the row of Y it is paired with.
            double[] yRow = featuresY[permutation == null ? row : permutation[row]];
            for (int i = 0; i < xWidth; i++) {
                double value = xRow[i];
                if (value != 0.0) {
                    for (int j = 0; j < yWidth; j++) {
                        covariance[i][j] += value * yRow[j];
                    }
                }
            }
        }
        double total = 0.0;
        for (int i = 0; i < xWidth; i++) {
            for (int j = 0; j < yWidth; j++) {
                // Each entry is divided by n before squaring, and the sum is then multiplied by n,
                // which gives n times the squared norm of the mean cross-product.
                double entry = covariance[i][j] / rowCount;
                total += entry * entry;
            }
        }
        return rowCount * total;
    }

    private void shuffle(int[] permutation, Random random) {
        // The identity is rebuilt before every shuffle, so each draw is a fresh Fisher-Yates
        // permutation and does not build on the last one.
        for (int i = 0; i < permutation.length; i++) {
            permutation[i] = i;
        }
        for (int i = permutation.length - 1; i > 0; i--) {
            // The bound i + 1 lets an element stay where it is, which keeps the permutations
            // uniform.
            int j = random.nextInt(i + 1);
            int swap = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = swap;
        }
    }

    /**
     * Solves the system [a] x = [b] for x by Gauss-Jordan elimination with partial pivoting.
     * [b] may have several columns; returns null when [a] is singular.
     */
    private static double[][] solve(double[][] a, double[][] b) {
        int n = a.length;
        int width = b[0].length;
        // The matrix is augmented with every right-hand side at once, so one elimination solves
        // all of them.
        double[][] matrix = new double[n][n + width];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, matrix[i], 0, n);
            System.arraycopy(b[i], 0, matrix[i], n, width);
        }
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(matrix[row][column]) > Math.abs(matrix[pivot][column])) {
                    pivot = row;
                }
            }
            // A pivot below 1e-12 in absolute value is treated as singular, and the caller turns
            // that into an undecided result.
            if (Math.abs(matrix[pivot][column]) < 1e-12) {
                return null;
            }
            double[] swap = matrix[column];
            matrix[column] = matrix[pivot];
            matrix[pivot] = swap;
            // Elimination runs both above and below the pivot, so the left block ends diagonal,
            // not just triangular.
            for (int row = 0; row < n; row++) {
                if (row == column) {
                    continue;
                }
                double factor = matrix[row][column] / matrix[column][column];
                if (factor == 0.0) {
                    continue;
                }
                // Columns left of the pivot are already zero in every other row, so the update
                // starts at the pivot column.
                for (int k = column; k < n + width; k++) {
                    matrix[row][k] -= factor * matrix[column][k];
                }
            }
        }
        double[][] out = new double[n][width];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < width; j++) {
                // Each solution row is divided by its remaining diagonal entry, because the pivot
                // rows were never scaled to one.
                out[i][j] = matrix[i][n + j] / matrix[i][i];
            }
        }
        return out;
    }

    /**
     * @return how this test builds the features of X when conditioning
     */
    public Approximation getApproximation() {
        return approximation;
    }

    @Override
    public double getSignificanceLevel() {
        return significanceLevel;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        // A copy is returned, so callers can change the list without touching the dataset.
        return new ArrayList<String>(data.getVariableNames());
    }

    @Override
    public String toString() {
        return "KernelIndependenceTest(" + approximation + ", alpha=" + significanceLevel
                + ", features=" + features + ", permutations=" + permutations
                + ", " + getVariableCount() + " variables)";
    }
}
