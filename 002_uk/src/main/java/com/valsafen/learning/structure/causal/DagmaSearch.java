package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * DAGMA: a continuous DAG search using the log-det acyclicity function
 * <pre>
 *   h(W) = -log det(sI - W o W) + d log s ,    W = the weighted adjacency
 * </pre>
 * minimised together with a least-squares fit by proximal gradient descent:
 * <pre>
 *   min  mu * Q(W) + h(W),    Q = least-squares loss ,    s = 1
 *   W    <-  prox_{beta*mu*lambda}( W - beta * ( mu grad(Q) + grad(h) ) )
 * </pre>
 * with {@code mu} shrunk by a factor of ten over several outer rounds. A causal order is then
 * read off the absolute weights by raising a threshold until the remaining arcs are acyclic, and
 * the final DAG is obtained by pruning against that order with a score.
 */
public class DagmaSearch {

    private static final double EPSILON = 1.0e-12;
    // The log-det parameter s.
    private static final double S = 1.0;
    private static final int OUTER_STEPS = 6;
    private static final int INNER_STEPS = 600;
    private static final double CONVERGENCE = 1.0e-7;
    // The descent stops once the weights have not moved for this many consecutive inner steps.
    private static final int SETTLED_STEPS = 5;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private Score score;
    private double penaltyDiscount = 1.0;
    private int maxParents = Integer.MAX_VALUE;
    private double l1Penalty = 0.05;
    private double learningRate = 0.03;
    private List<Integer> causalOrder = new ArrayList<>();
    private double constraintViolation = Double.NaN;

    /**
     * @param data the dataset; every variable must be continuous
     */
    public DagmaSearch(MixedDataset data) {
        this(data, Knowledge.none(data.getVariableCount()));
    }

    /**
     * @param data      the dataset; every variable must be continuous
     * @param knowledge background knowledge applied during descent and pruning
     */
    public DagmaSearch(MixedDataset data, Knowledge knowledge) {
        data.requireAllNumeric("DAGMA");
        this.data = data;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /**
     * Sets the score used for pruning; without one a SEM BIC score is used.
     *
     * @param score the score
     * @return this, for chaining
     */
    public DagmaSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    /**
     * Sets the BIC penalty discount.
     *
     * @param penaltyDiscount the discount applied to the default BIC penalty
     * @return this, for chaining
     */
    public DagmaSearch withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    /**
     * Caps the number of parents per node.
     *
     * @param maxParents the maximum in-degree
     * @return this, for chaining
     */
    public DagmaSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents;
        return this;
    }

    /**
     * Sets the L1 sparsity penalty; negative values are treated as zero.
     *
     * @param l1Penalty the L1 penalty
     * @return this, for chaining
     */
    public DagmaSearch withL1Penalty(double l1Penalty) {
        this.l1Penalty = Math.max(0, l1Penalty);
        return this;
    }

    /**
     * Sets the descent step size.
     *
     * @param learningRate the descent step size
     * @return this, for chaining
     */
    public DagmaSearch withLearningRate(double learningRate) {
        this.learningRate = learningRate;
        return this;
    }

    /**
     * @return the recovered causal order, by variable name
     */
    public List<String> getCausalOrder() {
        List<String> names = new ArrayList<>(causalOrder.size());
        for (int index : causalOrder) {
            names.add(data.getVariableName(index));
        }
        return names;
    }

    /** @return the acyclicity violation at the end of the descent */
    public double getConstraintViolation() {
        return constraintViolation;
    }

    /** Background-required arcs lost to order blocking. */
    public Set<String> getRequiredArcsLostToOrder() {
        return CausalOrderPruning.requiredArcsLostToOrder(data, knowledge, causalOrder);
    }

    /**
     * Runs the descent, reads off the causal order and prunes against it.
     *
     * @return the recovered DAG
     */
    public CausalGraph search() {
        int n = data.getVariableCount();
        int samples = data.getRowCount();
        double[][] x = new double[samples][n];
        // Columns are centred so that the least-squares fit needs no intercept term.
        for (int v = 0; v < n; v++) {
            double[] column = data.getContinuousColumn(v);
            double mean = 0;
            for (double value : column) {
                mean += value;
            }
            mean /= samples;
            for (int r = 0; r < samples; r++) {
                x[r][v] = column[r] - mean;
            }
        }

        double[][] w = new double[n][n];
        double mu = 1.0;
        for (int outer = 0; outer < OUTER_STEPS; outer++) {
            descend(x, w, mu);
            // Each outer round lowers the fit weight tenfold, letting the acyclicity term dominate
            // in later rounds; six rounds end near mu = 1e-5.
            mu *= 0.1;
        }

        constraintViolation = constraint(w);
        causalOrder = orderFrom(w);
        Score s = score != null ? score : new SemBicScore(data, penaltyDiscount);
        return CausalOrderPruning.prune(data, knowledge, s, causalOrder, maxParents);
    }

    /** One proximal gradient descent on the objective for a fixed {@code mu}, with a soft-threshold step for L1. */
    private void descend(double[][] x, double[][] w, double mu) {
        int n = w.length;
        int samples = x.length;
        int settled = 0;
        for (int step = 0; step < INNER_STEPS; step++) {
            // The inverse of M gives the gradient of h; it is recomputed every step because it
            // depends on the current W.
            double[][] inverse = constraintInverse(w);
            if (inverse == null) {
                // M = sI - W o W is singular here; pull the weights in before the next attempt.
                scale(w, 0.5);
                continue;
            }
            // The residual for column j is x_j minus its fit from all columns through W, so
            // w[i][j] is the weight of i as a parent of j.
            double[][] residual = new double[samples][n];
            for (int r = 0; r < samples; r++) {
                for (int j = 0; j < n; j++) {
                    double fitted = 0;
                    for (int i = 0; i < n; i++) {
                        fitted += x[r][i] * w[i][j];
                    }
                    residual[r][j] = x[r][j] - fitted;
                }
            }
            // grad Q = -(X^T residual) / samples ; the mu scaling is applied to the weighted sum.
            double[][] gradient = new double[n][n];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    double sum = 0;
                    for (int r = 0; r < samples; r++) {
                        sum += x[r][i] * residual[r][j];
                    }
                    gradient[i][j] = -sum / samples;
                }
            }
            double movement = 0;
            double magnitude = 0;
            double shrink = learningRate * mu * l1Penalty;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    // The derivative of -log det(I - W o W) with respect to w[i][j] is 2
                    // (M^-1)^T[i][j] w[i][j], hence the transposed index.
                    double constraintGradient = 2.0 * inverse[j][i] * w[i][j];
                    double smooth = mu * gradient[i][j] + constraintGradient;
                    double stepped = w[i][j] - learningRate * smooth;
                    // Soft-threshold for the L1 term (the proximal operator of shrink * |w|)
                    double updated = Math.signum(stepped) * Math.max(Math.abs(stepped) - shrink, 0);
                    movement += Math.abs(updated - w[i][j]);
                    w[i][j] = updated;
                    magnitude += Math.abs(updated);
                }
                // Self-loops are zeroed after every row so the diagonal of M stays at one.
                w[i][i] = 0;
            }
            // Forbidden arcs are zeroed after the update, so they hold no weight from one step to
            // the next.
            applyForbidden(w);
            // Movement is compared relative to total weight size; the count resets on any large
            // step, so only five settled steps in a row end the descent early.
            settled = movement <= CONVERGENCE * (1 + magnitude) ? settled + 1 : 0;
            if (settled >= SETTLED_STEPS) {
                return;
            }
        }
    }

    private void applyForbidden(double[][] w) {
        int n = w.length;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j && knowledge.isForbidden(i, j)) {
                    w[i][j] = 0;
                }
            }
        }
    }

    private static void scale(double[][] w, double factor) {
        for (double[] row : w) {
            for (int j = 0; j < row.length; j++) {
                row[j] *= factor;
            }
        }
    }

    /** h(W) = -log det(sI - W o W) + n log s, or infinity if the determinant is not positive. */
    private static double constraint(double[][] w) {
        int n = w.length;
        double[][] matrix = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                matrix[i][j] = (i == j ? 1 : 0) - w[i][j] * w[i][j];
            }
        }
        double logDeterminant = logDeterminant(matrix);
        if (Double.isNaN(logDeterminant)) {
            return Double.POSITIVE_INFINITY;
        }
        // With S = 1 the n log s term is zero.
        return -logDeterminant + n * Math.log(S);
    }

    /** The inverse of (sI - W o W), used in the constraint gradient. Null if it is singular. */
    private static double[][] constraintInverse(double[][] w) {
        int n = w.length;
        double[][] matrix = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                matrix[i][j] = (i == j ? 1 : 0) - w[i][j] * w[i][j];
            }
        }
        return invert(matrix);
    }

    /**
     * Reads an order off the weights: trying the absolute weights from smallest to largest as
     * thresholds, the first whose remaining arcs are acyclic gives the order. Falls back to index
     * order if none does.
     */
    private List<Integer> orderFrom(double[][] w) {
        int n = w.length;
        List<Double> magnitudes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j) {
                    magnitudes.add(Math.abs(w[i][j]));
                }
            }
        }
        magnitudes.sort(Double::compare);
        // Thresholds are tried in increasing order and only arcs strictly above the threshold are
        // kept, so the first acyclic set keeps the most arcs; at the largest magnitude no arc
        // remains, which is always acyclic, so the index-order fallback is reached only when n is
        // at most one.
        for (double threshold : magnitudes) {
            List<List<Integer>> parents = new ArrayList<>(n);
            for (int child = 0; child < n; child++) {
                List<Integer> list = new ArrayList<>();
                for (int parent = 0; parent < n; parent++) {
                    if (parent != child && Math.abs(w[parent][child]) > threshold) {
                        list.add(parent);
                    }
                }
                parents.add(list);
            }
            List<Integer> order = topologicalOrder(parents);
            if (order != null) {
                return order;
            }
        }
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        return order;
    }

    /** A topological order of the parent sets, lowest ready index first, or null if they contain a cycle. */
    private static List<Integer> topologicalOrder(List<List<Integer>> parents) {
        int n = parents.size();
        boolean[] placed = new boolean[n];
        List<Integer> order = new ArrayList<>(n);
        for (int step = 0; step < n; step++) {
            int next = -1;
            // Taking the lowest ready index makes the order deterministic when several nodes are
            // ready.
            for (int candidate = 0; candidate < n && next < 0; candidate++) {
                if (placed[candidate]) {
                    continue;
                }
                boolean ready = true;
                for (int parent : parents.get(candidate)) {
                    if (!placed[parent]) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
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

    /** log det of a matrix by LU factorisation, or NaN if it is singular or its determinant is negative. */
    private static double logDeterminant(double[][] matrix) {
        int n = matrix.length;
        double[][] lu = new double[n][];
        for (int i = 0; i < n; i++) {
            lu[i] = matrix[i].clone();
        }
        double logAbsolute = 0;
        int sign = 1;
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(lu[row][column]) > Math.abs(lu[pivot][column])) {
                    pivot = row;
                }
            }
            if (Math.abs(lu[pivot][column]) < EPSILON) {
                return Double.NaN;
            }
            if (pivot != column) {
                double[] swap = lu[pivot];
                lu[pivot] = lu[column];
                lu[column] = swap;
                // A row swap flips the sign of the determinant.
                sign = -sign;
            }
            double diagonal = lu[column][column];
            logAbsolute += Math.log(Math.abs(diagonal));
            if (diagonal < 0) {
                sign = -sign;
            }
            for (int row = column + 1; row < n; row++) {
                double factor = lu[row][column] / diagonal;
                for (int k = column; k < n; k++) {
                    lu[row][k] -= factor * lu[column][k];
                }
            }
        }
        // A negative determinant has no real logarithm, so NaN is returned and constraint reports
        // infinity.
        return sign < 0 ? Double.NaN : logAbsolute;
    }

    /** Invert a matrix by Gauss-Jordan elimination, or null if it is singular. */
    private static double[][] invert(double[][] matrix) {
        int n = matrix.length;
        double[][] work = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(matrix[i], 0, work[i], 0, n);
            work[i][n + i] = 1;
        }
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(work[row][column]) > Math.abs(work[pivot][column])) {
                    pivot = row;
                }
            }
            if (Math.abs(work[pivot][column]) < EPSILON) {
                return null;
            }
            double[] swap = work[pivot];
            work[pivot] = work[column];
            work[column] = swap;
            double diagonal = work[column][column];
            for (int k = 0; k < 2 * n; k++) {
                work[column][k] /= diagonal;
            }
            for (int row = 0; row < n; row++) {
                if (row == column) {
                    continue;
                }
                double factor = work[row][column];
                // A zero factor leaves the row unchanged, so its elimination is skipped.
                if (factor == 0) {
                    continue;
                }
                for (int k = 0; k < 2 * n; k++) {
                    work[row][k] -= factor * work[column][k];
                }
            }
        }
        double[][] inverse = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(work[i], n, inverse[i], 0, n);
        }
        return inverse;
    }

    @Override
    public String toString() {
        return "DAGMA(variables=" + data.getVariableCount()
                + ", order=" + Arrays.toString(getCausalOrder().toArray()) + ")";
    }
}
