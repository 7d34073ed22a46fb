package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.Random;

/**
 * Parametric simulation-based null model for graphs with mixed discrete/continuous variables.
 * For a fitted graph, each node is generated in topological order, with one of two families:
 * <ul>
 *   <li>a continuous node draws {@code X ~ N(a + b.x, sigma^2)}, a linear regression on its
 *       continuous parents, fitted separately for each configuration of its discrete parents
 *       where that configuration has enough rows, and on all rows otherwise;
 *   <li>a categorical node draws its state from smoothed state frequencies per configuration of
 *       its discrete parents, weighted by the Gaussian likelihood of its continuous parents
 *       around each state's mean, with a pooled scatter matrix.
 * </ul>
 * Each simulated dataset is then handed to {@link MarkovCheck#testFor}.
 */
public final class ConditionalGaussianSimulation implements MarkovCheck.NullModel {

    private final MixedDataset data;

    /** Simulates from the data, one family per node type. */
    public ConditionalGaussianSimulation(MixedDataset data) {
        this.data = data;
    }

    /** Fits {@code dag} in one pass; the draw then reuses the fitted families. */
    @Override
    public MarkovCheck.Draws fit(CausalGraph dag) {
        // Each family is fitted against the given graph's parents; a single node without a usable
        // fit makes the whole model unusable, and null is returned before any draw closure exists.
        final int n = data.getVariableCount();
        final Family[] families = new Family[n];
        for (int v = 0; v < n; v++) {
            families[v] = data.isDiscrete(v)
                    ? CategoricalFamily.of(data, v, dag.getParents(v))
                    : ContinuousFamily.of(data, v, dag.getParents(v));
            if (families[v] == null) {
                return null;
            }
        }
            // Categorical names are gathered once so every simulated dataset is rebuilt with the
            // same column types as the source data.
            final java.util.List<String> names = data.getVariableNames();
        final java.util.Set<String> categoricals = new java.util.HashSet<>();
        for (int v = 0; v < n; v++) {
            if (data.isDiscrete(v)) {
                categoricals.add(names.get(v));
            }
        }
        // Nodes are drawn parents-first, so each family reads only columns of the current row that
        // are already filled in.
        final int[] order = dag.topologicalOrder();
        final int liveRows = data.getRowCount();
        // Each draw simulates as many rows as the data holds, so the test on simulated data sees
        // the same sample size as the test on the real data.
        return (rng, ess) -> {
            final double[][] simulated = new double[n][liveRows];
            for (int v : order) {
                for (int r = 0; r < liveRows; r++) {
                    // Discrete nodes store their state index as a double; the label lookup below
                    // and the configuration codes cast it back to an int.
                    simulated[v][r] = families[v].draw(simulated, r, rng);
                }
            }
            final java.util.List<java.util.List<String>> rows = new java.util.ArrayList<>(liveRows);
            for (int r = 0; r < liveRows; r++) {
                final java.util.List<String> row = new java.util.ArrayList<>(n);
                for (int v = 0; v < n; v++) {
                    // Rows are rebuilt as text so the simulated data goes through the same parsing
                    // path as the real data; discrete values become their state labels.
                    row.add(data.isDiscrete(v)
                            ? data.getStateLabels(v).get((int) simulated[v][r])
                            : Double.toString(simulated[v][r]));
                }
                rows.add(row);
            }
            // The trailing 0 is passed through to the dataset factory unchanged.
            return MarkovCheck.testFor(
                    MixedDataset.fromRows(names, rows, categoricals, 0), ess);
        };
    }

    /**
     * Draws one value for a node in one row, given the values already simulated for that row;
     * discrete families return a state index.
     */
    private interface Family {
        double draw(double[][] simulated, int row, Random rng);
    }

    /** A node's parents, split into discrete and continuous ones. */
    private static final class Parents {
        /**
         * Discrete and continuous keep the parents' order, which fixes both the digit order of a
         * configuration and the order of regression coefficients.
         */
        final int[] discrete;
        final int[] continuous;
        final int[] radix;      // state count of each discrete parent, the base of its digit
        /**
         * Product of the radices; with no discrete parent it is 1, so every row falls in the
         * single configuration 0. Example: radices 2 and 3 give 6 configurations.
         */
        final int configurations;

        Parents(MixedDataset data, int[] parents) {
            final java.util.List<Integer> d = new java.util.ArrayList<>();
            final java.util.List<Integer> c = new java.util.ArrayList<>();
            for (int p : parents) {
                (data.isDiscrete(p) ? d : c).add(p);
            }
            this.discrete = d.stream().mapToInt(Integer::intValue).toArray();
            this.continuous = c.stream().mapToInt(Integer::intValue).toArray();
            this.radix = new int[discrete.length];
            int product = 1;
            for (int j = 0; j < discrete.length; j++) {
                radix[j] = data.getStateCount(discrete[j]);
                product *= radix[j];
            }
            this.configurations = product;
        }

        /**
         * Mixed-radix code with the first discrete parent as the most significant digit. Example:
         * radices (2, 3) and states (1, 2) give 1 * 3 + 2 = 5, in the range 0 to configurations -
         * 1.
         */
        int configurationOf(MixedDataset data, int row) {
            int configuration = 0;
            for (int j = 0; j < discrete.length; j++) {
                configuration = configuration * radix[j] + data.getDiscreteColumn(discrete[j])[row];
            }
            return configuration;
        }

        /**
         * Must give the same code as the data version, so that a simulated row reaches the fit
         * made for that configuration.
         */
        int configurationOf(double[][] simulated, int row) {
            int configuration = 0;
            for (int j = 0; j < discrete.length; j++) {
                configuration = configuration * radix[j] + (int) simulated[discrete[j]][row];
            }
            return configuration;
        }
    }

    /**
     * Conditionally Gaussian family: one regression, with its own residual scale, per
     * discrete-parent configuration. A configuration falling short of the observations needed to
     * identify its own regressor set, or whose own fit fails, falls back to the pooled fit on the
     * full data; a configuration with no row at all keeps it too.
     */
    private static final class ContinuousFamily implements Family {

        private final Parents parents;
        private final Regression[] byConfiguration;

        private ContinuousFamily(Parents parents, Regression[] byConfiguration) {
            this.parents = parents;
            this.byConfiguration = byConfiguration;
        }

        /** Returns the family, or {@code null} when no usable regression exists. */
        static Family of(MixedDataset data, int node, int[] parentIndices) {
            final Parents parents = new Parents(data, parentIndices);
            final int rows = data.getRowCount();
            final int[] all = new int[rows];
            for (int r = 0; r < rows; r++) {
                all[r] = r;
            }
            // The pooled fit over all rows is the fallback for every configuration; if even that
            // fails, the node has no family.
            final Regression pooled = Regression.fit(data, node, parents.continuous, all);
            if (pooled == null) {
                return null;
            }
            final java.util.List<java.util.List<Integer>> members = new java.util.ArrayList<>();
            for (int c = 0; c < parents.configurations; c++) {
                members.add(new java.util.ArrayList<>());
            }
            for (int r = 0; r < rows; r++) {
                members.get(parents.configurationOf(data, r)).add(r);
            }
            final Regression[] fits = new Regression[parents.configurations];
            for (int c = 0; c < fits.length; c++) {
                final int[] cell = members.get(c).stream().mapToInt(Integer::intValue).toArray();
                // A configuration needs at least the number of continuous parents plus 3 rows for
                // its own fit. Example: 2 continuous parents need 5 rows; below that, or when its
                // fit fails, the pooled fit is used.
                final Regression own = cell.length >= parents.continuous.length + 3
                        ? Regression.fit(data, node, parents.continuous, cell) : null;
                fits[c] = own != null ? own : pooled;
            }
            return new ContinuousFamily(parents, fits);
        }

        @Override
        public double draw(double[][] simulated, int row, Random rng) {
            final Regression fit = byConfiguration[parents.configurationOf(simulated, row)];
            // The residual noise is scaled by the residual spread of the chosen configuration, not
            // by a shared one.
            double value = fit.intercept + fit.residualSd * rng.nextGaussian();
            for (int i = 0; i < parents.continuous.length; i++) {
                value += fit.coefficients[i] * simulated[parents.continuous[i]][row];
            }
            return value;
        }
    }

    /** Least-squares regression on a set of rows. {@code null} from {@link #fit} means no usable fit. */
    private static final class Regression {
        final double intercept;
        final double[] coefficients;
        final double residualSd;

        private Regression(double intercept, double[] coefficients, double residualSd) {
            this.intercept = intercept;
            this.coefficients = coefficients;
            this.residualSd = residualSd;
        }

        /**
         * Regresses column {@code node} of {@code data} on the parents columns over the row set
         * {@code rows}. Returns {@code null} on collinear parents, where the coefficients do not
         * exist, and on an empty row set; a fit with no parents is the mean, and a single row fits
         * its own value with no spread.
         */
        static Regression fit(MixedDataset data, int node, int[] parents, int[] rows) {
            final int p = parents.length;
            // The last column holds the target, so index p is the target and indices 0 to p - 1
            // are the parents in the covariance below.
            final double[][] columns = new double[p + 1][rows.length];
            final double[] means = new double[p + 1];
            for (int v = 0; v <= p; v++) {
                final double[] source = data.getContinuousColumn(v < p ? parents[v] : node);
                for (int r = 0; r < rows.length; r++) {
                    columns[v][r] = source[rows[r]];
                    means[v] += columns[v][r];
                }
                // Math.max keeps an empty row set from dividing by zero; that case returns null
                // just below.
                means[v] /= Math.max(1, rows.length);
            }
            if (rows.length < 2) {
                // A single row is fitted exactly by its own value; no rows give no fit.
                return rows.length == 1 ? new Regression(means[p], new double[p], 0) : null;
            }
            final CovarianceMatrix covariance = new CovarianceMatrix(columns, rows.length);
            final int[] parentIndices = new int[p];
            for (int i = 0; i < p; i++) {
                parentIndices[i] = i;
            }
            // A single parent cannot be collinear; it is left to the Cholesky step inside
            // regressionCoefficients, which yields null on zero variance.
            if (p > 1 && !covariance.isWellConditioned(parentIndices, 0.0001)) {
                return null;
            }
            final double[] coefficients = covariance.regressionCoefficients(p, parentIndices);
            final double residual = covariance.residualVariance(p, parentIndices);
            if (coefficients == null || Double.isNaN(residual)) {
                return null;
            }
            // The covariance fit is centred, so the intercept is recovered as meanY - sum(b_i *
            // meanX_i).
            double centred = means[p];
            for (int i = 0; i < p; i++) {
                centred -= coefficients[i] * means[i];
            }
            // Rounding can make the residual slightly negative; it is clamped to 0 before the
            // square root.
            return new Regression(centred, coefficients, Math.sqrt(Math.max(0, residual)));
        }
    }

    /**
     * Categorical family: the state is drawn from a smoothed prior per discrete-parent
     * configuration, times the Gaussian density of the continuous parents around that state's
     * mean.
     */
    private static final class CategoricalFamily implements Family {

        private final Parents parents;
        private final int states;
        /** logPrior[configuration][state], smoothed, with a uniform row if none seen. */
        private final double[][] logPrior;
        /** means[configuration][state][i] over the configuration's continuous parents. */
        private final double[][][] means;
        /** Pooled lower Cholesky of the within-(configuration, state) class scatter, for the Mahalanobis distance. */
        private final double[][] lower;

        private CategoricalFamily(Parents parents, int states, double[][] logPrior,
                double[][][] means, double[][] lower) {
            this.parents = parents;
            this.states = states;
            this.logPrior = logPrior;
            this.means = means;
            this.lower = lower;
        }

        /** Returns the family, or {@code null} when the class scatter is singular. */
        static Family of(MixedDataset data, int node, int[] parentIndices) {
            final Parents parents = new Parents(data, parentIndices);
            final int states = data.getStateCount(node);
            final int p = parents.continuous.length;
            final int rows = data.getRowCount();
            final int[] codes = data.getDiscreteColumn(node);
            final double[][] counts = new double[parents.configurations][states];
            final double[][][] sums = new double[parents.configurations][states][p];
            final double[][] stateSums = new double[states][p];
            final double[] stateCounts = new double[states];
            final int[] configurationOfRow = new int[rows];
            for (int r = 0; r < rows; r++) {
                final int c = parents.configurationOf(data, r);
                configurationOfRow[r] = c;
                counts[c][codes[r]]++;
                stateCounts[codes[r]]++;
                for (int i = 0; i < p; i++) {
                    final double x = data.getContinuousColumn(parents.continuous[i])[r];
                    sums[c][codes[r]][i] += x;
                    stateSums[codes[r]][i] += x;
                }
            }
            final double[][] logPrior = new double[parents.configurations][states];
            final double[][][] means = new double[parents.configurations][states][p];
            for (int c = 0; c < parents.configurations; c++) {
                double total = 0;
                for (int s = 0; s < states; s++) {
                    // Adding 0.5 to each count keeps every log prior finite. A configuration with
                    // no rows gets a uniform prior; with 2 states it is log(0.5 / 1) for each.
                    total += counts[c][s] + 0.5;
                }
                for (int s = 0; s < states; s++) {
                    logPrior[c][s] = Math.log((counts[c][s] + 0.5) / total);
                    for (int i = 0; i < p; i++) {
                        // The configuration's own mean when it is identified, else the state's.
                        means[c][s][i] = counts[c][s] >= 2 ? sums[c][s][i] / counts[c][s]
                                : stateCounts[s] > 0 ? stateSums[s][i] / stateCounts[s] : 0;
                    }
                }
            }
            double[][] lower = null;
            if (p > 0) {
                // The scatter is taken around each row's own configuration and state mean, pooled
                // over all rows and divided by the row count.
                final double[][] scatter = new double[p][p];
                for (int r = 0; r < rows; r++) {
                    final double[] mean = means[configurationOfRow[r]][codes[r]];
                    for (int i = 0; i < p; i++) {
                        final double di = data.getContinuousColumn(parents.continuous[i])[r] - mean[i];
                        for (int j = 0; j <= i; j++) {
                            scatter[i][j] += di * (data.getContinuousColumn(parents.continuous[j])[r] - mean[j]);
                        }
                    }
                }
                for (int i = 0; i < p; i++) {
                    for (int j = 0; j <= i; j++) {
                        scatter[i][j] /= rows;
                        scatter[j][i] = scatter[i][j];
                    }
                }
                // A singular scatter, for example from a constant or duplicated continuous parent,
                // has no Cholesky factor, so the node gets no family.
                lower = cholesky(scatter);
                if (lower == null) {
                    return null;
                }
            }
            return new CategoricalFamily(parents, states, logPrior, means, lower);
        }

        @Override
        public double draw(double[][] simulated, int row, Random rng) {
            final int c = parents.configurationOf(simulated, row);
            final double[] weights = new double[states];
            // Log weights are shifted by their maximum before exponentiation so that the largest
            // becomes exp(0) = 1 and the total cannot underflow to zero.
            double max = Double.NEGATIVE_INFINITY;
            for (int s = 0; s < states; s++) {
                weights[s] = logPrior[c][s];
                if (lower != null) {
                    final double[] diff = new double[parents.continuous.length];
                    for (int i = 0; i < diff.length; i++) {
                        diff[i] = simulated[parents.continuous[i]][row] - means[c][s][i];
                    }
                    // The log-determinant term is left out because it is the same for every state
                    // and cancels when the weights are normalised.
                    weights[s] -= 0.5 * squaredMahalanobis(lower, diff);
                }
                max = Math.max(max, weights[s]);
            }
            double total = 0;
            for (int s = 0; s < states; s++) {
                weights[s] = Math.exp(weights[s] - max);
                total += weights[s];
            }
            // Inverse-CDF sampling over unnormalised weights; the final return catches a u left
            // positive by rounding.
            double u = rng.nextDouble() * total;
            for (int s = 0; s < states; s++) {
                u -= weights[s];
                if (u <= 0) {
                    return s;
                }
            }
            return states - 1;
        }

    }

    /** Cholesky decomposition; {@code null} if the matrix is not positive definite. */
    private static double[][] cholesky(double[][] matrix) {
        final int n = matrix.length;
        final double[][] lower = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = matrix[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= lower[i][k] * lower[j][k];
                }
                if (i == j) {
                    // The pivot must exceed a tiny fraction of its diagonal entry; the negated
                    // comparison also rejects NaN. The 1e-300 floor keeps a zero diagonal from
                    // allowing a zero pivot.
                    if (!(sum > 1e-12 * Math.max(1e-300, matrix[i][i]))) {
                        return null;
                    }
                    lower[i][i] = Math.sqrt(sum);
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        return lower;
    }

    /** {@code diff' * Sigma^-1 * diff} for {@link #cholesky} of Sigma. */
    private static double squaredMahalanobis(double[][] lower, double[] diff) {
        // Forward-solves L y = diff on a copy, so the caller's diff is unchanged; then |y|^2 =
        // diff' * Sigma^-1 * diff.
        final double[] y = Arrays.copyOf(diff, diff.length);
        double total = 0;
        for (int i = 0; i < y.length; i++) {
            for (int k = 0; k < i; k++) {
                y[i] -= lower[i][k] * y[k];
            }
            y[i] /= lower[i][i];
            total += y[i] * y[i];
        }
        return total;
    }

}
