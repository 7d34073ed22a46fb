package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Linear Non-Gaussian Acyclic Model (LiNGAM) structure recovery via ICA.
 *
 * <p>For the linear model {@code x = B x + e} with independent non-Gaussian
 * errors, the {@code demixing} matrix {@code W = I - B} is estimated with
 * ICA, from which a causal order and coefficients follow.</p>
 *
 * <p>This implementation whitens the data, runs deflationary fixed-point
 * FastICA with the {@code g(u) = tanh(u)} contrast from several seeded
 * random starts, keeps the restart with the smallest lower-triangular
 * residual, and prunes the implied causal order by score, respecting the
 * supplied {@link Knowledge}.</p>
 *
 * <p>LiNGAM is only meaningful for purely linear data with non-Gaussian
 * errors, so the constructor refuses non-numeric data.</p>
 */
public class IcaLingamSearch {

    /** Default number of randomly seeded ICA restarts. */
    public static final int DEFAULT_RESTARTS = 5;

    private static final int MAX_ITERATIONS = 200;

    private static final double TOLERANCE = 1.0e-10;

    private static final double EPSILON = 1.0e-12;

    private final MixedDataset data;

    private final Knowledge knowledge;

    private Score score;

    private double penaltyDiscount = 1.0;

    private int maxParents = Integer.MAX_VALUE;

    private int restarts = DEFAULT_RESTARTS;

    private long seed = 20260922L;

    private List<Integer> causalOrder = new ArrayList<Integer>();

    private double lowerTriangularResidual = Double.NaN;

    private int convergenceFailures;

    /**
     * @param data linear non-Gaussian continuous data
     */
    public IcaLingamSearch(MixedDataset data) {
        this(data, Knowledge.none(data.getVariableCount()));
    }

    /**
     * @param data linear non-Gaussian continuous data
     * @param knowledge prior constraints (may be {@code null})
     */
    public IcaLingamSearch(MixedDataset data, Knowledge knowledge) {
        // Rejects non-numeric data before any state is set, because the linear model has no
        // meaning for categorical columns.
        data.requireAllNumeric("ICA-LiNGAM");
        this.data = data;
        // A null knowledge argument is replaced by an empty constraint set for all variables.
        this.knowledge = knowledge == null
                ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /**
     * Supplies the score used to prune the causal order; defaults to a SEM
     * BIC score with the penalty discount configured via
     * {@link #withPenaltyDiscount(double)}.
     *
     * @param score score
     * @return this search, for chaining
     */
    public IcaLingamSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    /**
     * Sets the penalty discount used when a BIC score must be created.
     *
     * @param penaltyDiscount discount
     * @return this search, for chaining
     */
    public IcaLingamSearch withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    /**
     * Caps the number of parents considered during order pruning.
     *
     * @param maxParents bound on parent-set size
     * @return this search, for chaining
     */
    public IcaLingamSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents;
        return this;
    }

    /**
     * Number of random ICA starts from which the best restart is kept.
     *
     * @param restarts restart count (at least one)
     * @return this search, for chaining
     */
    public IcaLingamSearch withRestarts(int restarts) {
        // Values below one are raised to one, so every search runs at least one restart.
        this.restarts = Math.max(1, restarts);
        return this;
    }

    /**
     * Seed of the deterministic random starts.
     *
     * @param seed seed
     * @return this search, for chaining
     */
    public IcaLingamSearch withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    /**
     * The causal order found by the most recent {@link #search()}, root
     * first, as variable names.
     *
     * @return ordered node names
     */
    public List<String> getCausalOrder() {
        // Indices are mapped to names on every call; the list is empty before a successful search.
        List<String> names = new ArrayList<String>(causalOrder.size());
        for (int index : causalOrder) {
            names.add(data.getVariableName(index));
        }
        return names;
    }

    /**
     * The sum of squares of the coefficients removed to reach the best
     * lower-triangular ordering: {@code 0} when the coefficients are already
     * triangular in some order, larger otherwise.
     *
     * @return residual, or NaN before a successful search
     */
    public double getLowerTriangularResidual() {
        return lowerTriangularResidual;
    }

    /**
     * Number of ICA components, over all restarts of the most recent
     * {@link #search()}, that did not converge within the iteration budget.
     *
     * @return count of non-converged components
     */
    public int getConvergenceFailures() {
        return convergenceFailures;
    }

    /**
     * Required arcs of the knowledge that the causal order of the most
     * recent {@link #search()} cannot hold. Empty when nothing was lost.
     *
     * @return lost required arcs
     */
    public Set<String> getRequiredArcsLostToOrder() {
        return CausalOrderPruning.requiredArcsLostToOrder(data, knowledge,
                causalOrder);
    }

    /**
     * Estimates the causal order by ICA and prunes it into a graph with the
     * configured score. When no restart yields an order, a new graph over
     * the variables is returned and the order is left empty.
     *
     * @return the learned graph
     */
    public CausalGraph search() {
        int n = data.getVariableCount();
        double[][] columns = new double[n][];
        for (int v = 0; v < n; v++) {
            columns[v] = data.getContinuousColumn(v);
        }
        // Reset here so that the count covers only this call's restarts.
        convergenceFailures = 0;
        List<Integer> bestOrder = null;
        double bestResidual = Double.POSITIVE_INFINITY;
        // One generator spans all restarts, so each restart draws different starting vectors, yet
        // the same seed reproduces the whole search.
        Random random = new Random(seed);
        for (int restart = 0; restart < restarts; restart++) {
            double[][] demixing = estimateDemixing(columns, random);
            if (demixing == null) {
                continue;
            }
            double[][] coefficients = coefficientsFrom(demixing);
            Ordering ordering = lowerTriangularOrder(coefficients);
            // A strictly smaller residual is required, so on ties the earliest restart wins;
            // restarts whose matrix could not be built or ordered are skipped.
            if (ordering != null && ordering.residual < bestResidual) {
                bestResidual = ordering.residual;
                bestOrder = ordering.order;
            }
        }
        // No restart produced an order, so earlier results are cleared and a new graph over the
        // variables is returned unpruned.
        if (bestOrder == null) {
            causalOrder = new ArrayList<Integer>();
            lowerTriangularResidual = Double.NaN;
            return new CausalGraph(data.getVariableNames());
        }
        causalOrder = bestOrder;
        lowerTriangularResidual = bestResidual;
        // An explicit score takes precedence; the penalty discount only affects the SEM BIC score
        // built here.
        Score s = score != null ? score
                : new SemBicScore(data, penaltyDiscount);
        return CausalOrderPruning.prune(data, knowledge, s, causalOrder,
                maxParents);
    }

    /**
     * One full ICA: whiten the data, run deflationary FastICA from a random
     * start, and invert the whitening.
     *
     * @param columns variable columns
     * @param random deterministic random source
     * @return demixing matrix {@code W}, or null when whitening or ICA failed
     */
    private double[][] estimateDemixing(double[][] columns, Random random) {
        int n = columns.length;
        int rows = columns[0].length;
        double[][] centred = new double[n][rows];
        for (int v = 0; v < n; v++) {
            double mean = 0.0;
            for (double value : columns[v]) {
                mean += value;
            }
            mean /= rows;
            for (int r = 0; r < rows; r++) {
                centred[v][r] = columns[v][r] - mean;
            }
        }
        double[][] covariance = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i; j < n; j++) {
                double sum = 0.0;
                for (int r = 0; r < rows; r++) {
                    sum += centred[i][r] * centred[j][r];
                }
                // Sample covariance with divisor rows - 1, so a single row divides by zero and the
                // Cholesky step then yields null.
                double value = sum / (rows - 1);
                covariance[i][j] = value;
                covariance[j][i] = value;
            }
        }
        double[][] lower = cholesky(covariance);
        if (lower == null) {
            return null;
        }
        // The inverse of the Cholesky factor L whitens the data: L^-1 C L^-T = I, so the whitened
        // rows have identity covariance.
        double[][] whitening = inverseLowerTriangular(lower);
        if (whitening == null) {
            return null;
        }
        double[][] whitened = new double[n][rows];
        for (int i = 0; i < n; i++) {
            for (int r = 0; r < rows; r++) {
                double sum = 0.0;
                // The whitening matrix is lower triangular, so terms with j greater than i are
                // zero and are skipped.
                for (int j = 0; j <= i; j++) {
                    sum += whitening[i][j] * centred[j][r];
                }
                whitened[i][r] = sum;
            }
        }
        double[][] unmixWhitened = fastIca(whitened, random);
        if (unmixWhitened == null) {
            return null;
        }
        // The result is U times L^-1, taking centred data straight to components, so it estimates
        // W in the original variable coordinates.
        double[][] demixing = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double sum = 0.0;
                for (int k = 0; k < n; k++) {
                    sum += unmixWhitened[i][k] * whitening[k][j];
                }
                demixing[i][j] = sum;
            }
        }
        return demixing;
    }

    /**
     * Deflationary FastICA on whitened data with the tanh contrast.
     *
     * @param whitened whitened data, one row per variable
     * @param random deterministic random source
     * @return orthogonal unmixing matrix for the whitened data, or null when
     *         a component vector degenerates
     */
    private double[][] fastIca(double[][] whitened, Random random) {
        int n = whitened.length;
        int rows = whitened[0].length;
        double[][] unmixing = new double[n][n];
        for (int component = 0; component < n; component++) {
            double[] w = new double[n];
            for (int i = 0; i < n; i++) {
                w[i] = random.nextGaussian();
            }
            // Deflation: each new component is kept orthogonal to those already found, so the rows
            // of the result form an orthonormal set.
            orthogonalise(w, unmixing, component);
            if (!normalise(w)) {
                return null;
            }
            boolean converged = false;
            for (int iteration = 0; iteration < MAX_ITERATIONS && !converged;
                    iteration++) {
                double[] next = new double[n];
                double derivativeMean = 0.0;
                for (int r = 0; r < rows; r++) {
                    double projection = 0.0;
                    for (int i = 0; i < n; i++) {
                        projection += w[i] * whitened[i][r];
                    }
                    double g = Math.tanh(projection);
                    // The derivative of tanh is 1 - tanh squared, so this accumulates the mean of
                    // g'(w^T x).
                    derivativeMean += 1.0 - g * g;
                    for (int i = 0; i < n; i++) {
                        next[i] += whitened[i][r] * g;
                    }
                }
                derivativeMean /= rows;
                for (int i = 0; i < n; i++) {
                    // Fixed-point update w+ = E[x g(w^T x)] - E[g'(w^T x)] w, followed by
                    // re-orthogonalising and normalising.
                    next[i] = next[i] / rows - derivativeMean * w[i];
                }
                orthogonalise(next, unmixing, component);
                if (!normalise(next)) {
                    return null;
                }
                double alignment = 0.0;
                for (int i = 0; i < n; i++) {
                    alignment += next[i] * w[i];
                }
                // The sign of w is arbitrary, so convergence means w and the update point the same
                // way or exactly opposite.
                converged = Math.abs(Math.abs(alignment) - 1.0) < TOLERANCE;
                w = next;
            }
            // A component that never converges is still kept, using its last iterate, and is only
            // counted as a failure.
            if (!converged) {
                convergenceFailures++;
            }
            unmixing[component] = w;
        }
        return unmixing;
    }

    private static void orthogonalise(double[] w, double[][] found,
            int count) {
        for (int c = 0; c < count; c++) {
            double dot = 0.0;
            for (int i = 0; i < w.length; i++) {
                dot += w[i] * found[c][i];
            }
            for (int i = 0; i < w.length; i++) {
                w[i] -= dot * found[c][i];
            }
        }
    }

    private static boolean normalise(double[] w) {
        double norm = 0.0;
        for (double value : w) {
            norm += value * value;
        }
        norm = Math.sqrt(norm);
        // Returns false for a near-zero or NaN norm, so the caller never divides by zero; an
        // infinite norm is not caught here.
        if (norm < EPSILON || Double.isNaN(norm)) {
            return false;
        }
        for (int i = 0; i < w.length; i++) {
            w[i] /= norm;
        }
        return true;
    }

    /**
     * Converts the demixing matrix into the causal-order coefficient matrix.
     * Rows are matched to variables by the minimum-cost assignment with cost
     * {@code 1 / |W[row][variable]|}; each matched row is then scaled to a
     * unit diagonal and {@code B = I - W'}.
     *
     * @param demixing demixing matrix {@code W}
     * @return coefficients {@code B} with {@code B[i][i] = 0}, or null when a
     *         matched diagonal vanishes
     */
    private static double[][] coefficientsFrom(double[][] demixing) {
        int n = demixing.length;
        double[][] cost = new double[n][n];
        for (int row = 0; row < n; row++) {
            for (int variable = 0; variable < n; variable++) {
                double value = Math.abs(demixing[row][variable]);
                // A tiny weight gets a large finite cost rather than an infinite one, so the
                // assignment can still finish when every option is poor.
                cost[row][variable] = value < EPSILON ? 1.0e12
                        : 1.0 / value;
            }
        }
        // ICA returns rows in arbitrary order and scale; each variable gets the row where it
        // carries a large weight, so that its diagonal after permutation is not near zero.
        int[] rowForVariable = bestAssignment(cost);
        double[][] permuted = new double[n][n];
        for (int variable = 0; variable < n; variable++) {
            permuted[variable] = demixing[rowForVariable[variable]]
                    .clone();
        }
        // Scaling each row to a unit diagonal removes the ICA scale and sign, which the model x =
        // Bx + e requires for W = I - B.
        for (int variable = 0; variable < n; variable++) {
            double diagonal = permuted[variable][variable];
            if (Math.abs(diagonal) < EPSILON) {
                return null;
            }
            for (int j = 0; j < n; j++) {
                permuted[variable][j] /= diagonal;
            }
        }
        double[][] coefficients = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                coefficients[i][j] = (i == j ? 1.0 : 0.0) - permuted[i][j];
            }
        }
        return coefficients;
    }

    /**
     * Minimum-cost perfect assignment of rows to variables (Hungarian
     * algorithm with potentials). Falls back to the identity assignment when
     * no augmenting column can be found.
     *
     * @param cost square nonnegative cost matrix
     * @return variable-indexed row assigned to each variable
     */
    private static int[] bestAssignment(double[][] cost) {
        int n = cost.length;
        double[] rowPotential = new double[n + 1];
        double[] columnPotential = new double[n + 1];
        int[] rowForColumn = new int[n + 1];
        int[] previousColumn = new int[n + 1];
        for (int row = 1; row <= n; row++) {
            // One-based arrays: column 0 is a dummy that holds the row now being inserted, and row
            // index 0 means unmatched.
            rowForColumn[0] = row;
            int column = 0;
            double[] minimum = new double[n + 1];
            boolean[] used = new boolean[n + 1];
            Arrays.fill(minimum, Double.POSITIVE_INFINITY);
            do {
                used[column] = true;
                int currentRow = rowForColumn[column];
                double delta = Double.POSITIVE_INFINITY;
                int nextColumn = -1;
                for (int candidate = 1; candidate <= n; candidate++) {
                    if (used[candidate]) {
                        continue;
                    }
                    double reduced = cost[currentRow - 1][candidate - 1]
                            - rowPotential[currentRow]
                            - columnPotential[candidate];
                    if (reduced < minimum[candidate]) {
                        minimum[candidate] = reduced;
                        previousColumn[candidate] = column;
                    }
                    if (minimum[candidate] < delta) {
                        delta = minimum[candidate];
                        nextColumn = candidate;
                    }
                }
                // Only reached if every remaining reduced cost is infinite or NaN; the identity
                // assignment is then used.
                if (nextColumn < 0) {
                    int[] identity = new int[n];
                    for (int i = 0; i < n; i++) {
                        identity[i] = i;
                    }
                    return identity;
                }
                // Shifting potentials by delta keeps reduced costs nonnegative and makes the
                // cheapest frontier column tight.
                for (int candidate = 0; candidate <= n; candidate++) {
                    if (used[candidate]) {
                        rowPotential[rowForColumn[candidate]] += delta;
                        columnPotential[candidate] -= delta;
                    } else {
                        minimum[candidate] -= delta;
                    }
                }
                column = nextColumn;
            } while (rowForColumn[column] != 0);
            // Walks the alternating path back to the dummy column, shifting each matched row one
            // step along it.
            do {
                int previous = previousColumn[column];
                rowForColumn[column] = rowForColumn[previous];
                column = previous;
            } while (column != 0);
        }
        int[] rowForVariable = new int[n];
        for (int variable = 1; variable <= n; variable++) {
            rowForVariable[variable - 1] = rowForColumn[variable] - 1;
        }
        return rowForVariable;
    }

    /**
     * A causal order with the sum of squares of the coefficients removed to
     * reach it.
     */
    private static final class Ordering {

        private final List<Integer> order;

        private final double residual;

        private Ordering(List<Integer> order, double residual) {
            this.order = order;
            this.residual = residual;
        }
    }

    /**
     * Finds an ordering that makes the coefficient matrix as lower
     * triangular as possible: the smallest half of the off-diagonal entries
     * is removed first, then further entries, smallest first, until a
     * topological order of what remains exists.
     *
     * @param coefficients causal-order coefficients
     * @return ordering with its residual, or null when none is found
     */
    private static Ordering lowerTriangularOrder(double[][] coefficients) {
        if (coefficients == null) {
            return null;
        }
        int n = coefficients.length;
        List<int[]> entries = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    entries.add(new int[] { i, j });
                }
            }
        }
        // Ascending by magnitude, so the cheapest entries to drop come first; ties keep their
        // row-major order because the list sort is stable.
        entries.sort(new Comparator<int[]>() {

            public int compare(int[] a, int[] b) {
                return Double.compare(Math.abs(coefficients[a[0]][a[1]]),
                        Math.abs(coefficients[b[0]][b[1]]));
            }
        });
        boolean[][] present = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                present[i][j] = i != j;
            }
        }
        double residual = 0.0;
        // Pairs i,j and j,i cannot both survive in a triangular pattern, so at least n(n-1)/2 of
        // the n(n-1) entries must go; with n = 3 that is 3 of 6.
        int minimumRemovals = entries.size() - n * (n - 1) / 2;
        for (int removed = 0; removed < minimumRemovals; removed++) {
            int[] cell = entries.get(removed);
            present[cell[0]][cell[1]] = false;
            double value = coefficients[cell[0]][cell[1]];
            residual += value * value;
        }
        // Entries are then dropped one at a time, smallest magnitude first, until the remaining
        // pattern is acyclic; every drop adds its squared coefficient to the residual.
        for (int removed = minimumRemovals; ; removed++) {
            List<Integer> order = topologicalOrder(present);
            if (order != null) {
                return new Ordering(order, residual);
            }
            // Once every off-diagonal entry is gone, the empty pattern always sorts, so this guard
            // can only trip if the order search fails on an edgeless pattern.
            if (removed == entries.size()) {
                return null;
            }
            int[] cell = entries.get(removed);
            present[cell[0]][cell[1]] = false;
            double value = coefficients[cell[0]][cell[1]];
            residual += value * value;
        }
    }

    /**
     * Topological order of an acyclic boolean adjacency pattern
     * {@code present[i][j]} (j acts on i), or null when it is cyclic.
     *
     * @param present adjacency pattern
     * @return ordered variable indices, roots first
     */
    private static List<Integer> topologicalOrder(boolean[][] present) {
        int n = present.length;
        boolean[] placed = new boolean[n];
        List<Integer> order = new ArrayList<Integer>(n);
        for (int step = 0; step < n; step++) {
            int next = -1;
            for (int candidate = 0; candidate < n && next < 0;
                    candidate++) {
                if (placed[candidate]) {
                    continue;
                }
                boolean free = true;
                // A candidate is placed once none of its remaining parents, entries j with
                // present[candidate][j], is still unplaced; the lowest such index is chosen first.
                for (int parent = 0; parent < n && free; parent++) {
                    if (!placed[parent] && parent != candidate
                            && present[candidate][parent]) {
                        free = false;
                    }
                }
                if (free) {
                    next = candidate;
                }
            }
            if (next < 0) {
                return null;
            }
            placed[next] = true;
            order.add(next);
        }
        return order;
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
                    // A non-positive pivot at or below EPSILON means the covariance is singular or
                    // not positive definite, for example a constant or duplicated column.
                    if (sum <= EPSILON) {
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

    private static double[][] inverseLowerTriangular(double[][] lower) {
        int n = lower.length;
        double[][] inverse = new double[n][n];
        for (int column = 0; column < n; column++) {
            for (int row = column; row < n; row++) {
                double sum = row == column ? 1.0 : 0.0;
                for (int k = column; k < row; k++) {
                    sum -= lower[row][k] * inverse[k][column];
                }
                if (Math.abs(lower[row][row]) < EPSILON) {
                    return null;
                }
                inverse[row][column] = sum / lower[row][row];
            }
        }
        return inverse;
    }

    @Override
    public String toString() {
        return "ICA-LiNGAM(variables=" + data.getVariableCount()
                + ", order=" + Arrays.toString(getCausalOrder().toArray())
                + ")";
    }
}
