package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BIC for mixed data. A continuous child is a Gaussian regression on its continuous parents
 * in each configuration of its discrete parents. A discrete child with only discrete parents
 * is a multinomial per configuration. A discrete child with continuous parents is scored by
 * the posterior of its state under a Gaussian mixture over its states.
 */
public class ConditionalGaussianScore implements Score {

    /** Rows beyond the dimension that a cell needs before it gets a Gaussian of its own. */
    public static final int MINIMUM_SPARE_ROWS = 5;

    /** Default bound on the number of values the cached cell statistics may hold. */
    static final long STATISTICS_BUDGET = 8_000_000;

    private final MixedDataset data;
    private final double penaltyDiscount;
    private final double logSampleSize;
    private final double[] columnVariance;
    private final boolean mixed;

    private final ConcurrentHashMap<List<Integer>, CellStatistics> cellStatistics = new ConcurrentHashMap<>();
    private final AtomicLong heldValues = new AtomicLong();
    private final long statisticsBudget;

    // Counts elementary operations so a caller can predict the cost of a run on its data.
    private final boolean counting;
    /**
     * Only the counting copy made in localScoreWork updates these fields. That copy is used by one
     * thread.
     */
    private long work;
    private long multinomialRows;
    private long densities;

    private final ThreadLocal<LastFit> lastFit = new ThreadLocal<>();

    public ConditionalGaussianScore(MixedDataset data) {
        this(data, 2.0);
    }

    public ConditionalGaussianScore(MixedDataset data, double penaltyDiscount) {
        this(data, penaltyDiscount, STATISTICS_BUDGET);
    }

    /** Lets a caller bound the memory held by cached cell statistics. */
    ConditionalGaussianScore(MixedDataset data, double penaltyDiscount, long statisticsBudget) {
        this(data, penaltyDiscount, statisticsBudget, false);
    }

    private ConditionalGaussianScore(MixedDataset data, double penaltyDiscount, long statisticsBudget, boolean counting) {
        // The test is written as !(x > 0) so that NaN is rejected too.
        if (!(penaltyDiscount > 0) || Double.isInfinite(penaltyDiscount)) {
            throw new IllegalArgumentException("Penalty discount must be finite and positive, got " + penaltyDiscount);
        }
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        // For a dataset with no rows this is ln 0, which is negative infinity.
        this.logSampleSize = Math.log(data.getRowCount());
        this.columnVariance = new double[data.getVariableCount()];
        int[] every = new int[data.getRowCount()];
        for (int row = 0; row < every.length; row++) {
            every[row] = row;
        }
        boolean anyDiscrete = false;
        boolean anyContinuous = false;
        for (int variable = 0; variable < data.getVariableCount(); variable++) {
            if (data.isDiscrete(variable)) {
                anyDiscrete = true;
            } else {
                anyContinuous = true;
                // Scales the determinant floor and the ridge; clamped away from zero for a constant column.
                columnVariance[variable] = Math.max(1e-12, variance(data.getContinuousColumn(variable), every));
            }
        }
        this.mixed = anyDiscrete && anyContinuous;
        this.statisticsBudget = statisticsBudget;
        this.counting = counting;
    }

    /** A no-op unless counting is on. */
    private void count(long operations) {
        if (counting) {
            work += operations;
        }
    }

    // Cost per unit of each measure that localScoreWork reports; a NaN first entry reports no measurement.
    static final double[] RATES = {20650.0, 0.000000, 28.880000, 47.520000};

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return localScoreWork(new int[] {child}, new int[][] {parents});
    }

    /** Measures {@code localScore}, so a caller can predict what a node set will cost. */
    @Override
    public double[] localScoreWork(int[] children, int[][] parentSets) {
        // A separate counting score, since this score's counting flag is final.
        ConditionalGaussianScore copy = new ConditionalGaussianScore(
                data, penaltyDiscount, statisticsBudget, true);
        // Scores at least eight nodes, then stops once the work passes a fixed budget and
        // extrapolates from the nodes taken.
        int taken = 0;
        // At least eight nodes are always scored. After that, scoring stops once the counted work
        // passes 100,000,000.
        while (taken < children.length && (taken < 8 || copy.work <= 100_000_000)) {
            copy.localScore(children[taken], parentSets[taken]);
            taken++;
        }
        // The taken nodes stand in for all of them. For example, 100 children with 10 taken scale
        // every measure by 10.
        double scale = taken == 0 ? 0 : (double) children.length / taken;
        return new double[] {
                children.length,
                copy.work * scale,
                copy.multinomialRows * scale,
                copy.densities * scale};
    }

    @Override
    public double[] localScoreRates() {
        // A clone is returned, so a caller cannot change RATES.
        return Double.isNaN(RATES[0]) ? null : RATES.clone();
    }

    @Override
    public double localScore(int child, int[] parents) {
        Fit fit = fit(child, parents);
        if (fit == null) {
            return Double.NEGATIVE_INFINITY;
        }
        // The BIC penalty is penaltyDiscount * parameters * ln(n) / 2. For example, a penalty of
        // 2, 3 parameters and 100 rows subtract 3 * ln 100, about 13.8.
        return fit.logLikelihood - penaltyDiscount * fit.parameters * logSampleSize / 2.0;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        Fit fit = fit(child, parents);
        return fit == null ? 0 : fit.parameters;
    }

    /**
     * The last fit on each thread is kept, keyed on the child and a copy of the parents, so
     * a repeated request for the same family reuses it.
     */
    private Fit fit(int child, int[] parents) {
        LastFit last = lastFit.get();
        // The parents were cloned when stored, so a caller that reuses its array cannot change the
        // cached key.
        if (last != null && last.child == child && Arrays.equals(last.parents, parents)) {
            return last.fit;
        }
        List<Integer> categorical = new ArrayList<>();
        List<Integer> continuous = new ArrayList<>();
        for (int parent : parents) {
            if (data.isDiscrete(parent)) {
                categorical.add(parent);
            } else {
                continuous.add(parent);
            }
        }
        Fit fit = conditionalFit(child, categorical, continuous);
        // Null fits are cached as well, so a repeated request for an unscorable family is also
        // answered here.
        lastFit.set(new LastFit(child, parents.clone(), fit));
        return fit;
    }

    private static final class LastFit {
        private final int child;
        private final int[] parents;
        private final Fit fit;

        LastFit(int child, int[] parents, Fit fit) {
            this.child = child;
            this.parents = parents;
            this.fit = fit;
        }
    }

    /** The maximised likelihood and the parameters it is bought with. */
    private static final class Fit {
        private final double logLikelihood;
        private final long parameters;

        Fit(double logLikelihood, long parameters) {
            this.logLikelihood = logLikelihood;
            this.parameters = parameters;
        }
    }

    private Fit conditionalFit(int child, List<Integer> categorical, List<Integer> continuous) {
        if (!data.isDiscrete(child)) {
            return regressionFit(child, categorical, continuous);
        }
        if (!continuous.isEmpty()) {
            return posteriorFit(child, categorical, continuous);
        }
        return multinomialFit(child, categorical);
    }

    /**
     * A discrete child with no continuous parent: the multinomial log-likelihood per parent
     * configuration.
     */
    private Fit multinomialFit(int child, List<Integer> categorical) {
        int states = data.getStateCount(child);
        int[] childColumn = data.getDiscreteColumn(child);
        int[][] cells = statisticsFor(categorical).rows;
        // Counts one pass over the rows, plus one counting pass and one log pass per cell.
        count(data.getRowCount() + (long) cells.length * (states + 1));
        if (counting) {
            multinomialRows += data.getRowCount();
        }
        double logLikelihood = 0;
        long parameters = 0;
        for (int[] rows : cells) {
            if (rows.length == 0) {
                continue;   // a configuration no sample shows contributes nothing
            }
            int[] counts = new int[states];
            for (int row : rows) {
                counts[childColumn[row]]++;
            }
            int occupied = 0;
            for (int count : counts) {
                if (count > 0) {
                    occupied++;
                    // count * ln(count / n) summed over the states. For example, counts 3 and 1 in
                    // 4 rows give 3 ln 0.75 + ln 0.25.
                    logLikelihood += count * Math.log((double) count / rows.length);
                }
            }
            // Only states that occur are counted, so a cell with k occupied states costs k - 1
            // free probabilities.
            parameters += occupied - 1;
        }
        return new Fit(logLikelihood, parameters);
    }

    /**
     * A continuous child: a Gaussian regression on the continuous parents in each discrete
     * parent configuration, with the rows of thin configurations scored under one regression
     * over all rows.
     */
    private Fit regressionFit(int child, List<Integer> categorical, List<Integer> continuous) {
        List<Integer> family = new ArrayList<>(continuous);
        family.add(child);
        int minimumRows = family.size() + MINIMUM_SPARE_ROWS;
        // A null fit scores as negative infinity in localScore and as 0 parameters in
        // freeParameters.
        if (data.getRowCount() < minimumRows) {
            return null;
        }
        // The continuous parents' coefficients, the intercept and the residual variance.
        long perRegression = continuous.size() + 2;
        CellStatistics statistics = statisticsFor(categorical);
        int[][] cells = statistics.rows;
        count(cells.length);
        double logLikelihood = 0;
        long parameters = 0;
        int thinRows = 0;
        for (int cell = 0; cell < cells.length; cell++) {
            int[] rows = cells[cell];
            if (rows.length == 0) {
                continue;
            }
            // Cells with fewer than dimension + 5 rows get no Gaussian of their own. Their rows
            // are collected for the shared all-rows fit below.
            if (rows.length < minimumRows) {
                thinRows += rows.length;
                continue;
            }
            // This is the log-likelihood of the child given its parents: the joint family Gaussian
            // minus the Gaussian of the parents alone. With no continuous parent the second term
            // is 0.
            logLikelihood += gaussianLogLikelihood(family, statistics, cell)
                    - gaussianLogLikelihood(continuous, statistics, cell);
            parameters += perRegression;   // coefficients, intercept and residual variance
        }
        if (thinRows == 0) {
            return new Fit(logLikelihood, parameters);
        }
        // Rows of thin cells are scored under the family and parent Gaussians fitted to all
        // rows, which costs one more regression's parameters.
        CellStatistics allRows = statisticsFor(Collections.emptyList());
        double[][] familyColumns = columnsOf(family);
        double[][] parentColumns = columnsOf(continuous);
        // With no discrete parents there is a single configuration, 0, so cell 0 holds every row.
        Gaussian joint = gaussianOf(family, allRows, 0, ridgeOf(family));
        Gaussian parentsAlone = continuous.isEmpty()
                ? null : gaussianOf(continuous, allRows, 0, ridgeOf(continuous));
        double[] familyPoint = new double[family.size()];
        double[] parentPoint = new double[continuous.size()];
        count((long) thinRows * (family.size() * family.size() + continuous.size() * continuous.size()));
        for (int[] rows : cells) {
            if (rows.length == 0 || rows.length >= minimumRows) {
                continue;
            }
            for (int row : rows) {
                for (int i = 0; i < familyPoint.length; i++) {
                    familyPoint[i] = familyColumns[i][row];
                }
                logLikelihood += joint.logDensity(familyPoint);
                if (parentsAlone != null) {
                    for (int i = 0; i < parentPoint.length; i++) {
                        parentPoint[i] = parentColumns[i][row];
                    }
                    logLikelihood -= parentsAlone.logDensity(parentPoint);
                }
            }
        }
        // perRegression is added once for the shared all-rows regression, however many thin cells
        // used it.
        return new Fit(logLikelihood, parameters + perRegression);
    }

    private double gaussianLogLikelihood(List<Integer> continuous, CellStatistics statistics, int cell) {
        int dimension = continuous.size();
        if (dimension == 0) {
            return 0;
        }
        int rowCount = statistics.rows[cell].length;
        count((long) dimension * dimension * (dimension + 1));
        int[] indices = new int[dimension];
        double floor = 0;
        for (int i = 0; i < dimension; i++) {
            indices[i] = i;
            // The floor is the log-determinant of a diagonal matrix with 1e-4 of each column's
            // variance on the diagonal. It keeps a singular cell from producing an unbounded
            // likelihood.
            floor += Math.log(1e-4 * columnVariance[continuous.get(i)]);
        }
        double logDeterminant = CovarianceMatrix.ofMatrix(covarianceOf(continuous, statistics, cell), rowCount)
                .logDeterminant(indices);
        // NaN fails every comparison, so it is tested explicitly and also replaced by the floor.
        if (Double.isNaN(logDeterminant) || logDeterminant < floor) {
            logDeterminant = floor;
        }
        // This is the maximised Gaussian log-likelihood of n rows in d dimensions: -n/2 * (d * (ln
        // 2π + 1) + ln|Σ|), with Σ the covariance computed by dividing by n.
        return -0.5 * rowCount * (dimension * (Math.log(2.0 * Math.PI) + 1) + logDeterminant);
    }

    private static double[][] covarianceOf(List<Integer> continuous, CellStatistics statistics, int cell) {
        int dimension = continuous.size();
        double[][] covariance = new double[dimension][dimension];
        for (int i = 0; i < dimension; i++) {
            for (int j = i; j < dimension; j++) {
                double value = statistics.covariance(continuous.get(i), continuous.get(j), cell);
                covariance[i][j] = value;
                covariance[j][i] = value;
            }
        }
        return covariance;
    }

    private Gaussian gaussianOf(List<Integer> continuous, CellStatistics statistics, int cell, double[] ridge) {
        long dimension = continuous.size();
        count(dimension * dimension * (dimension + 1L));
        double[] mean = new double[continuous.size()];
        for (int i = 0; i < mean.length; i++) {
            mean[i] = statistics.mean(continuous.get(i), cell);
        }
        return Gaussian.of(mean, covarianceOf(continuous, statistics, cell), ridge);
    }

    /** A multivariate normal held as the Cholesky factor of its covariance. */
    private static final class Gaussian {
        private final double[] mean;
        private final double[][] factor;
        private final double logNormaliser;

        private Gaussian(double[] mean, double[][] factor, double logDeterminant) {
            this.mean = mean;
            this.factor = factor;
            this.logNormaliser = -0.5 * (mean.length * Math.log(2.0 * Math.PI) + logDeterminant);
        }

        /**
         * Adds the ridge to the diagonal when the covariance fails to factor or its
         * log-determinant falls below that of the ridge.
         */
        static Gaussian of(double[] mean, double[][] covariance, double[] ridge) {
            int dimension = mean.length;
            double floor = 0;
            for (double each : ridge) {
                floor += Math.log(each);
            }
            double[][] factor = cholesky(covariance);
            // A factor whose log-determinant is below the ridge's is near-singular. Adding the
            // ridge to the diagonal lifts every eigenvalue by at least the smallest ridge entry.
            if (factor == null || logDeterminant(factor) < floor) {
                for (int i = 0; i < dimension; i++) {
                    // This changes the covariance array in place. covarianceOf builds a new array
                    // for each call, so cached statistics are unaffected.
                    covariance[i][i] += ridge[i];
                }
                factor = cholesky(covariance);
            }
            return new Gaussian(mean, factor, logDeterminant(factor));
        }

        double logDensity(double[] point) {
            double[] solved = new double[mean.length];
            double quadratic = 0;
            for (int i = 0; i < mean.length; i++) {
                double sum = point[i] - mean[i];
                for (int k = 0; k < i; k++) {
                    sum -= factor[i][k] * solved[k];
                }
                // Forward substitution solves L y = x - μ, so the sum of y² is the Mahalanobis
                // quadratic (x - μ)ᵀ Σ⁻¹ (x - μ).
                solved[i] = sum / factor[i][i];
                quadratic += solved[i] * solved[i];
            }
            return logNormaliser - 0.5 * quadratic;
        }

        private static double logDeterminant(double[][] factor) {
            double sum = 0;
            for (int i = 0; i < factor.length; i++) {
                sum += Math.log(factor[i][i]);
            }
            // The determinant of L Lᵀ is the square of the product of L's diagonal, so its log is
            // twice the sum of the logs.
            return 2.0 * sum;
        }

        private static double[][] cholesky(double[][] matrix) {
            int n = matrix.length;
            double[][] lower = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j <= i; j++) {
                    double sum = matrix[i][j];
                    for (int k = 0; k < j; k++) {
                        sum -= lower[i][k] * lower[j][k];
                    }
                    if (i == j) {
                        // The test also rejects NaN, which fails every comparison.
                        if (!(sum > 0)) {
                            return null;   // not positive definite to working precision
                        }
                        lower[i][i] = Math.sqrt(sum);
                    } else {
                        lower[i][j] = sum / lower[j][j];
                    }
                }
            }
            return lower;
        }
    }

    /** A variance over a row set; zero with fewer than two rows, and on a constant column. */
    private static double variance(double[] column, int[] rows) {
        if (rows.length < 2) {
            return 0;
        }
        double mean = 0;
        for (int index : rows) {
            mean += column[index];
        }
        mean /= rows.length;
        double sum = 0;
        for (int index : rows) {
            double d = column[index] - mean;
            sum += d * d;
        }
        // Dividing by n rather than n - 1 gives the maximum-likelihood estimate, matching the
        // scores.
        return sum / rows.length;
    }

    /** Each row's configuration over the discrete parents, first parent most significant. */
    private int[] configurations(List<Integer> categorical) {
        int[] configurationOf = new int[data.getRowCount()];
        for (int row = 0; row < configurationOf.length; row++) {
            int configuration = 0;
            for (int parent : categorical) {
                // This is a mixed-radix number. For example, parents with 3 and 2 states taking
                // values 2 and 1 give configuration 2 * 2 + 1 = 5, out of 6.
                configuration = configuration * data.getStateCount(parent)
                        + data.getDiscreteColumn(parent)[row];
            }
            configurationOf[row] = configuration;
        }
        return configurationOf;
    }

    private int configurationCount(List<Integer> categorical) {
        int count = 1;
        for (int parent : categorical) {
            // The result is the product of the state counts and is int-valued, so a very large
            // parent set overflows int.
            count *= data.getStateCount(parent);
        }
        return count;
    }

    /** Rows grouped by cell, each group in ascending row order. */
    private static int[][] rowsByCell(int[] cellOf, int cellCount) {
        int[] counts = new int[cellCount];
        for (int cell : cellOf) {
            counts[cell]++;
        }
        int[][] rows = new int[cellCount][];
        for (int cell = 0; cell < cellCount; cell++) {
            rows[cell] = new int[counts[cell]];
        }
        int[] at = new int[cellCount];
        for (int row = 0; row < cellOf.length; row++) {
            int cell = cellOf[row];
            rows[cell][at[cell]++] = row;
        }
        return rows;
    }

    /**
     * The rows of each configuration of a discrete parent set, shared by every child with
     * that set. Means and covariances are filled in lazily per variable and pair, and kept
     * only while the budget allows.
     */
    private final class CellStatistics {
        final int[][] rows;
        private final boolean kept;
        private final ConcurrentHashMap<Integer, double[]> means = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, double[]> covariances = new ConcurrentHashMap<>();

        CellStatistics(int[][] rows, boolean kept) {
            this.rows = rows;
            this.kept = kept;
        }

        double mean(int variable, int cell) {
            double[] known = means.get(variable);
            if (known != null) {
                return known[cell];
            }
            if (reserveTable()) {
                double[] fresh = new double[rows.length];
                for (int each = 0; each < rows.length; each++) {
                    // Empty cells store 0 instead of 0/0. Callers skip empty cells, so this value
                    // is never read.
                    fresh[each] = rows[each].length == 0 ? 0 : cellMean(variable, each);
                }
                return keep(means, variable, fresh)[cell];
            }
            return cellMean(variable, cell);
        }

        double covariance(int first, int second, int cell) {
            int low = Math.min(first, second);
            int high = Math.max(first, second);
            // The pair is ordered first, so (a, b) and (b, a) share one entry. Since high <
            // variableCount, low * variableCount + high is unique for each pair.
            long key = (long) low * data.getVariableCount() + high;
            double[] known = covariances.get(key);
            if (known != null) {
                return known[cell];
            }
            if (reserveTable()) {
                double[] fresh = new double[rows.length];
                for (int each = 0; each < rows.length; each++) {
                    fresh[each] = rows[each].length == 0 ? 0 : cellCovariance(low, high, each);
                }
                return keep(covariances, key, fresh)[cell];
            }
            return cellCovariance(low, high, cell);
        }

        private double cellMean(int variable, int cell) {
            double[] column = data.getContinuousColumn(variable);
            int[] cellRows = rows[cell];
            count(cellRows.length);
            double sum = 0;
            for (int row : cellRows) {
                sum += column[row];
            }
            // Returns NaN for an empty cell, which callers never pass.
            return sum / cellRows.length;
        }

        private double cellCovariance(int low, int high, int cell) {
            double[] lowColumn = data.getContinuousColumn(low);
            double[] highColumn = data.getContinuousColumn(high);
            // Cell means come through mean(), so they are taken from the cached table when one
            // exists.
            double lowMean = mean(low, cell);
            double highMean = mean(high, cell);
            int[] cellRows = rows[cell];
            count(cellRows.length);
            double sum = 0;
            for (int row : cellRows) {
                sum += (lowColumn[row] - lowMean) * (highColumn[row] - highMean);
            }
            return sum / cellRows.length;
        }

        private boolean reserveTable() {
            return kept && reserve(rows.length);
        }

        private <K> double[] keep(ConcurrentHashMap<K, double[]> table, K key, double[] fresh) {
            double[] raced = table.putIfAbsent(key, fresh);
            if (raced != null) {
                // This thread lost the race to store the table. Its reservation is returned so the
                // budget is not charged twice for one table.
                heldValues.addAndGet(-fresh.length);
                return raced;
            }
            return fresh;
        }
    }

    private CellStatistics statisticsFor(List<Integer> categorical) {
        CellStatistics known = cellStatistics.get(categorical);
        if (known != null) {
            return known;
        }
        int[][] rows = rowsByCell(configurations(categorical), configurationCount(categorical));
        int rowCount = data.getRowCount();
        count((long) rowCount * (categorical.size() + 3) + rows.length);
        // The row index of a set costs one value per row. Over budget, the statistics are built
        // for this call only and not cached.
        if (!reserve(rowCount)) {
            return new CellStatistics(rows, false);
        }
        CellStatistics fresh = new CellStatistics(rows, true);
        // The key is a copy, so a caller that later changes its list cannot alter a key already in
        // the map.
        CellStatistics raced = cellStatistics.putIfAbsent(new ArrayList<>(categorical), fresh);
        // Another thread stored statistics for this set first. Release the rows this call reserved
        // and use the stored ones, so heldValues counts each table once.
        if (raced != null) {
            heldValues.addAndGet(-rowCount);
            return raced;
        }
        return fresh;
    }

    /** Reserves room for values within the budget without locking; false if it would be exceeded. */
    private boolean reserve(long values) {
        long held;
        do {
            held = heldValues.get();
            // A compare-and-set loop: the check and the increment retry together, so concurrent
            // reservations never pass the budget.
            if (held + values > statisticsBudget) {
                return false;
            }
        } while (!heldValues.compareAndSet(held, held + values));
        return true;
    }

    /**
     * A discrete child with continuous parents: per discrete parent configuration, the log
     * posterior of each row's state under a Gaussian mixture over the child's states, capped at 0.
     */
    private Fit posteriorFit(int child, List<Integer> categorical, List<Integer> continuous) {
        int states = data.getStateCount(child);
        int[] childColumn = data.getDiscreteColumn(child);

        int dimension = continuous.size();
        int minimumRows = dimension + MINIMUM_SPARE_ROWS;
        // A Gaussian in d dimensions has d means and d(d+1)/2 distinct covariances. For d = 2 that
        // is 2 + 3 = 5.
        long gaussianParameters = dimension + (long) dimension * (dimension + 1) / 2;

        double[][] columns = columnsOf(continuous);
        double[] ridge = ridgeOf(continuous);
        CellStatistics statistics = statisticsFor(categorical);

        List<Integer> withChild = new ArrayList<>(categorical);
        withChild.add(child);
        // Statistics over the parents plus the child are built only when some state needs them, so
        // scoring a family of thin states never allocates them.
        CellStatistics byChildState = null;   // built only once some state has rows enough for its own Gaussian

        int[][] cells = statistics.rows;
        int cellCount = cells.length;
        double logLikelihood = 0;
        long parameters = 0;
        double[] point = new double[dimension];
        double[] terms = new double[states];
        count(cellCount);
        for (int cell = 0; cell < cellCount; cell++) {
            int[] rows = cells[cell];
            if (rows.length == 0) {
                continue;   // a parent configuration no sample shows contributes nothing
            }
            // The work is two passes over the cell's rows and one over its states.
            count(2L * rows.length + states);
            int[] stateOf = new int[rows.length];
            for (int r = 0; r < rows.length; r++) {
                stateOf[r] = childColumn[rows[r]];
            }
            int[][] byState = rowsByCell(stateOf, states);
            int occupied = 0;
            for (int[] stateRows : byState) {
                if (stateRows.length > 0) {
                    occupied++;
                }
            }
            parameters += occupied - 1;   // the multinomial mixing the cell's Gaussians
            // The cell's Gaussian over all its rows is built only when the cell has dimension + 5
            // rows or more.
            Gaussian pooled = rows.length >= minimumRows ? gaussianOf(continuous, statistics, cell, ridge) : null;
            // A single occupied state has posterior 1 for every row. Its count term, n * ln(n /
            // n), is 0.
            if (pooled == null || occupied == 1) {
                // Too few rows for a Gaussian, or a single state: the cell is scored by its
                // state counts alone.
                for (int[] stateRows : byState) {
                    if (stateRows.length > 0) {
                        logLikelihood += stateRows.length * Math.log((double) stateRows.length / rows.length);
                    }
                }
                continue;
            }
            // A thin child-state borrows the cell's Gaussian, and borrowing is one more component.
            Gaussian[] component = new Gaussian[states];
            // The log prior is the state's share of the cell's rows.
            double[] logPrior = new double[states];
            int distinct = 0;
            boolean borrowed = false;
            for (int state = 0; state < states; state++) {
                int[] stateRows = byState[state];
                if (stateRows.length == 0) {
                    continue;
                }
                logPrior[state] = Math.log((double) stateRows.length / rows.length);
                if (stateRows.length >= minimumRows) {
                    if (byChildState == null) {
                        byChildState = statisticsFor(withChild);
                    }
                    // The index cell * states + state is valid because withChild appends the child
                    // last. configurations then makes the child the least significant digit, so
                    // each parent cell splits into consecutive child-state cells.
                    component[state] = gaussianOf(continuous, byChildState, cell * states + state, ridge);
                    distinct++;
                } else {
                    component[state] = pooled;
                    borrowed = true;
                }
            }
            if (borrowed) {
                distinct++;
            }
            // Each Gaussian beyond the first costs gaussianParameters. The pooled Gaussian counts
            // once, however many states borrow it.
            parameters += gaussianParameters * (distinct - 1);
            // Each density costs a triangular solve of about d² operations for every row and
            // state.
            count((long) rows.length * states * (dimension * dimension + 1));
            if (counting) {
                densities += (long) rows.length * states;
            }
            for (int r = 0; r < rows.length; r++) {
                for (int i = 0; i < dimension; i++) {
                    point[i] = columns[i][rows[r]];
                }
                // Exponentials of terms near -1000 would underflow to 0, and ln 0 is negative
                // infinity. Shifting by the largest term keeps at least one exponential equal to
                // 1.
                double largest = Double.NEGATIVE_INFINITY;
                for (int state = 0; state < states; state++) {
                    if (component[state] != null) {
                        terms[state] = logPrior[state] + component[state].logDensity(point);
                        largest = Math.max(largest, terms[state]);
                    }
                }
                double sum = 0;
                for (int state = 0; state < states; state++) {
                    if (component[state] != null) {
                        sum += Math.exp(terms[state] - largest);
                    }
                }
                // The mixture is evaluated in log space, shifted by its largest term so the
                // exponentials cannot all underflow.
                logLikelihood += Math.min(0, terms[stateOf[r]] - largest - Math.log(sum));
            }
        }
        return new Fit(logLikelihood, parameters);
    }

    private double[][] columnsOf(List<Integer> continuous) {
        double[][] columns = new double[continuous.size()][];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = data.getContinuousColumn(continuous.get(i));
        }
        return columns;
    }

    private double[] ridgeOf(List<Integer> continuous) {
        double[] ridge = new double[continuous.size()];
        for (int i = 0; i < ridge.length; i++) {
            ridge[i] = 1e-4 * columnVariance[continuous.get(i)];
        }
        return ridge;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    /** Score equivalent only when the dataset is all discrete or all continuous. */
    @Override
    public boolean isScoreEquivalent() {
        // Scores of families with mixed types depend on the edge direction, because the
        // discrete-child and continuous-child models differ.
        return !mixed;
    }

    @Override
    public String toString() {
        return "ConditionalGaussianScore(penalty " + penaltyDiscount + ", "
                + data.getVariableCount() + " variables, " + data.getRowCount() + " rows)";
    }
}
