package com.valsafen.learning.structure.regression;

import java.util.Arrays;
import java.util.Random;
import java.util.function.IntPredicate;

/**
 * Decides, per parent, how much polynomial curvature the linear model needs, by
 * K-fold cross-validation under a one-standard-error degree-selection rule.
 *
 * <p>The search only runs when a specification F statistic for adding
 * quadratic and cubic terms to the linear model is large enough. It then
 * repeatedly raises one parent's order by one, keeping the promotion whose
 * held-out error beats the incumbent by the most, on a shared seeded fold
 * assignment and standardised polynomial columns.</p>
 */
public class PolynomialCurvature {

    /** Default ceiling on per-parent polynomial order. */
    public static final int DEFAULT_MAX_ORDER = 3;

    /** Order meaning "plain linear term". */
    public static final int LINEAR_ONLY = 1;

    /** Number of folds. */
    private static final int FOLDS = 5;

    /** Held-out error recorded when a candidate fit cannot score a fold. */
    private static final double[] UNAVAILABLE = {Double.POSITIVE_INFINITY, 0.0};

    /** Seed for the fold shuffle. */
    private static final long FOLD_SEED = 20260923L;

    /** Largest disagreement, relative to the model's scale, tolerated when reconstructing raw coefficients. */
    private static final double MAX_RECONSTRUCTION_ERROR = 1e-6;

    /** Specification statistic at or below which no curvature is searched for. */
    private static final double MIN_SPECIFICATION_STATISTIC = 80.0;

    /**
     * The model for one child: the fitted coefficients in raw units and the fit
     * quality of the chosen shape.
     */
    public static class Fit {

        private final int[] orders;
        private final double intercept;
        private final double[][] coefficients;
        private final int n;
        private final double r2;
        private final double residualVariance;
        private final boolean fullRank;

        private Fit(int[] orders, double intercept, double[][] coefficients, int n, double r2, double residualVariance,
                boolean fullRank) {
            this.orders = orders;
            this.intercept = intercept;
            this.coefficients = coefficients;
            this.n = n;
            this.r2 = r2;
            this.residualVariance = residualVariance;
            this.fullRank = fullRank;
        }

        public int[] getOrders() {
            return orders;
        }

        public double getIntercept() {
            return intercept;
        }

        /** @return per-parent coefficients in raw data units, index 0 being the linear term */
        public double[][] getCoefficients() {
            return coefficients;
        }

        public int getN() {
            return n;
        }

        public double getR2() {
            return r2;
        }

        public double getResidualVariance() {
            return residualVariance;
        }

        public boolean isFullRank() {
            return fullRank;
        }

        /** @return whether any parent kept a non-linear term */
        public boolean isCurved() {
            for (int order : orders) {
                if (order > LINEAR_ONLY) {
                    return true;
                }
            }
            return false;
        }

        /** @return total number of design-matrix columns */
        public int getColumnCount() {
            return columnCount(orders);
        }
    }

    /**
     * @param x       rows x parents matrix
     * @param y       response column
     * @param maxOrder ceiling on per-parent order; at or below {@link #LINEAR_ONLY}
     *                disables curvature
     * @param rowsSufficientForColumns row-sufficiency predicate over a model's design-matrix column count
     */
    public static Fit fit(double[][] x, double[] y, int maxOrder, IntPredicate rowsSufficientForColumns) {
        if (x == null || y == null || x.length != y.length || x.length == 0) {
            throw new IllegalArgumentException("x and y must be non-null, non-empty, and of equal length");
        }
        int parents = x[0].length;
        int[] orders = new int[parents];
        Arrays.fill(orders, LINEAR_ONLY);
        Fit linear = attempt(x, y, orders);
        // Shapes that cannot grow (no parents, order cap at linear, or a rank-deficient linear
        // fit) return the linear attempt as is. The second attempt is reached only when the first
        // returned null because of the reconstruction self-check, and may itself return null.
        if (parents == 0 || maxOrder <= LINEAR_ONLY || linear == null || !linear.isFullRank()) {
            return linear != null ? linear : attempt(x, y, orders);
        }
        // The negated comparison also skips the search when the statistic is NaN. The search runs
        // only when the statistic is strictly above 80.
        if (!(specificationStatistic(x, y) > MIN_SPECIFICATION_STATISTIC)) {
            return linear;
        }
        // One fold assignment is shared by every candidate, so fold errors are paired and the
        // comparison in beats is meaningful.
        int[] folds = assignFolds(y.length);
        double[] incumbent = crossValidatedError(x, y, orders, folds, rowsSufficientForColumns);
        // UNAVAILABLE is compared by reference; it is a shared sentinel array, never a computed
        // result.
        if (incumbent == UNAVAILABLE) {
            return linear;
        }
        Fit best = linear;
        boolean improved = true;
        while (improved) {
            improved = false;
            int promote = -1;
            Fit promoted = null;
            // Candidates compete against the best score found so far in this pass, so at most one
            // parent is promoted per pass: the one that clears the rule against the previous
            // winner.
            double[] promotedScore = incumbent;
            for (int parent = 0; parent < parents; parent++) {
                if (orders[parent] >= maxOrder) {
                    continue;
                }
                int[] trial = orders.clone();
                trial[parent]++;
                // This pre-check skips a candidate that the cross-validation would reject anyway
                // for the same predicate.
                if (!rowsSufficientForColumns.test(columnCount(trial))) {
                    continue;
                }
                double[] score = crossValidatedError(x, y, trial, folds, rowsSufficientForColumns);
                if (!beats(score, promotedScore)) {
                    continue;
                }
                // A score that wins is adopted only if the full-data fit is full rank and passes
                // reconstruction; otherwise the next-best parent can still win.
                Fit candidate = attempt(x, y, trial);
                if (candidate != null && candidate.isFullRank()) {
                    promotedScore = score;
                    promoted = candidate;
                    promote = parent;
                }
            }
            // The loop ends after a pass with no promotion. Every promotion raises a finite order,
            // so it also terminates at maxOrder.
            if (promoted != null) {
                orders[promote]++;
                best = promoted;
                incumbent = promotedScore;
                improved = true;
            }
        }
        return best;
    }

    /**
     * @return per-fold held-out errors, or {@link #UNAVAILABLE} when any fold's
     *         training set cannot support the candidate shape or a fold cannot
     *         be scored
     */
    private static double[] crossValidatedError(double[][] x, double[] y, int[] orders, int[] folds,
            IntPredicate rowsSufficientForColumns) {
        int columns = columnCount(orders);
        double totalSquaredError = 0.0;
        int scored = 0;
        double[] foldError = new double[FOLDS];
        for (int fold = 0; fold < FOLDS; fold++) {
            int testRows = 0;
            for (int assignment : folds) {
                if (assignment == fold) {
                    testRows++;
                }
            }
            int trainRows = y.length - testRows;
            // At least columns + 2 training rows are required: room for the intercept and at least
            // one residual degree of freedom.
            if (testRows == 0 || !rowsSufficientForColumns.test(columns) || trainRows < columns + 2) {
                return UNAVAILABLE;
            }
            double[][] trainX = new double[trainRows][];
            double[] trainY = new double[trainRows];
            double[][] testX = new double[testRows][];
            double[] testY = new double[testRows];
            int train = 0;
            int test = 0;
            for (int row = 0; row < y.length; row++) {
                if (folds[row] == fold) {
                    testX[test] = x[row];
                    testY[test] = y[row];
                    test++;
                } else {
                    trainX[train] = x[row];
                    trainY[train] = y[row];
                    train++;
                }
            }
            double[] centres = new double[orders.length];
            double[] scales = new double[orders.length];
            // Centres and scales come from the training rows only, so held-out rows do not
            // influence their own scaling.
            standardisation(trainX, centres, scales);
            OrdinaryLeastSquares.Result fit = OrdinaryLeastSquares.fit(expand(trainX, orders, centres, scales), trainY);
            if (!fit.isFullRank()) {
                return UNAVAILABLE;
            }
            double[][] testDesign = expand(testX, orders, centres, scales);
            double foldSquaredError = 0.0;
            for (int row = 0; row < testRows; row++) {
                // Coefficient 0 is the intercept, and design column c pairs with coefficient c +
                // 1.
                double predicted = fit.getCoefficients()[0];
                for (int column = 0; column < columns; column++) {
                    predicted += fit.getCoefficients()[column + 1] * testDesign[row][column];
                }
                if (!Double.isFinite(predicted)) {
                    return UNAVAILABLE;
                }
                double residual = testY[row] - predicted;
                foldSquaredError += residual * residual;
                totalSquaredError += residual * residual;
                scored++;
            }
            // This is the mean squared error of one fold; the per-fold values are kept rather than
            // pooled so that beats can pair them.
            foldError[fold] = foldSquaredError / (double) testRows;
        }
        if (scored == 0) {
            return UNAVAILABLE;
        }
        return foldError;
    }

    /**
     * One-standard-error rule on the fold-paired error difference: the
     * candidate has to beat the incumbent by more than the estimation noise of
     * the comparison itself.
     */
    private static boolean beats(double[] candidate, double[] incumbent) {
        // This reference check guards the indexing below against the two-element sentinel.
        if (candidate == UNAVAILABLE || incumbent == UNAVAILABLE) {
            return false;
        }
        double meanGain = 0.0;
        for (int fold = 0; fold < FOLDS; fold++) {
            meanGain += incumbent[fold] - candidate[fold];
        }
        meanGain /= FOLDS;
        if (!(meanGain > 0.0)) {
            return false;
        }
        double spread = 0.0;
        for (int fold = 0; fold < FOLDS; fold++) {
            double gain = incumbent[fold] - candidate[fold];
            spread += (gain - meanGain) * (gain - meanGain);
        }
        // This is the standard error of the mean of 5 paired gains, with sample variance over 4.
        // For example, gains of 1,1,1,1,6 give a mean of 2, a spread of 20, and an SE of
        // sqrt(20/4/5) = 1, so the candidate wins.
        double standardError = Math.sqrt(spread / (FOLDS - 1) / FOLDS);
        return meanGain > standardError;
    }

    /** Mean of the fold errors; unavailable shapes rank last. */
    private static double meanError(double[] foldError) {
        if (foldError == UNAVAILABLE) {
            return Double.POSITIVE_INFINITY;
        }
        double total = 0.0;
        for (double value : foldError) {
            total += value;
        }
        return total / (double) FOLDS;
    }

    /**
     * Residual-variance F statistic for adding the standardised quadratic and
     * cubic columns of every parent to the linear model; 0 when it cannot be
     * computed.
     */
    private static double specificationStatistic(double[][] x, double[] y) {
        int rows = y.length;
        int k = x[0].length;
        int added = 2 * k;
        // The restricted model has k+1 parameters and the augmented model 3k+1, so at least 3k+3
        // rows are needed to leave two residual degrees of freedom.
        if (k == 0 || rows < k + added + 3) {
            return 0.0;
        }
        OrdinaryLeastSquares.Result linear = OrdinaryLeastSquares.fit(x, y);
        if (!linear.isFullRank() || linear.getResidualDegreesOfFreedom() <= 0) {
            return 0.0;
        }
        double[] centres = new double[k];
        double[] scales = new double[k];
        standardisation(x, centres, scales);
        double[][] augmented = new double[rows][k + added];
        for (int row = 0; row < rows; row++) {
            // Raw linear columns are kept next to standardised powers; the span is the same as a
            // fully standardised design, so the F statistic is unaffected.
            System.arraycopy(x[row], 0, augmented[row], 0, k);
            for (int parent = 0; parent < k; parent++) {
                double standardised = (x[row][parent] - centres[parent]) / scales[parent];
                augmented[row][k + 2 * parent] = standardised * standardised;
                augmented[row][k + 2 * parent + 1] = standardised * standardised * standardised;
            }
        }
        OrdinaryLeastSquares.Result unrestricted = OrdinaryLeastSquares.fit(augmented, y);
        if (!unrestricted.isFullRank() || unrestricted.getResidualDegreesOfFreedom() <= 0) {
            return 0.0;
        }
        // SSE is recovered as residual variance times residual degrees of freedom.
        double restrictedSse = linear.getResidualVariance() * linear.getResidualDegreesOfFreedom();
        double unrestrictedSse = unrestricted.getResidualVariance() * unrestricted.getResidualDegreesOfFreedom();
        if (!(unrestrictedSse > 0.0) || !(restrictedSse > unrestrictedSse)) {
            return 0.0;
        }
        // This is the usual nested-model F: ((SSE_r - SSE_u)/2k) / (SSE_u/df_u). For example, k =
        // 1, SSE_r = 100, SSE_u = 60, and df_u = 20 give (40/2)/(60/20) = 6.67.
        return ((restrictedSse - unrestrictedSse) / (double) added)
                / (unrestrictedSse / (double) unrestricted.getResidualDegreesOfFreedom());
    }

    /** Near-equal assignment: row order dealt across folds, seeded shuffle. */
    private static int[] assignFolds(int rows) {
        int[] folds = new int[rows];
        for (int row = 0; row < rows; row++) {
            // Dealing rows round-robin before the shuffle makes fold sizes differ by at most one.
            // For example, 12 rows give sizes 3,3,2,2,2.
            folds[row] = row % FOLDS;
        }
        // A fixed seed makes the fold assignment, and so the chosen shape, reproducible for the
        // same row count.
        Random random = new Random(FOLD_SEED);
        for (int row = rows - 1; row > 0; row--) {
            int swap = random.nextInt(row + 1);
            int held = folds[row];
            folds[row] = folds[swap];
            folds[swap] = held;
        }
        return folds;
    }

    /**
     * Fits {@code y} on the standardised polynomial expansion, then rebuilds
     * the coefficients on raw {@code x} columns: both coefficient vectors score
     * identically on the training data in exact arithmetic, which makes it a
     * ready self-check of the expansion logic.
     *
     * @return the fit, or {@code null} when the raw-space coefficients fail the
     *         reconstruction self-check
     */
    private static Fit attempt(double[][] x, double[] y, int[] orders) {
        int parents = orders.length;
        double[] centres = new double[parents];
        double[] scales = new double[parents];
        standardisation(x, centres, scales);
        double[][] design = expand(x, orders, centres, scales);
        OrdinaryLeastSquares.Result result = OrdinaryLeastSquares.fit(design, y);
        if (!result.isFullRank()) {
            // A rank-deficient fit is returned with zero coefficients and fullRank false rather
            // than null, so callers can still read n, R2 and the residual variance.
            return new Fit(orders, result.getIntercept(), emptyCoefficients(orders), result.getN(), result.getR2(),
                    result.getResidualVariance(), false);
        }
        double[] raw = reconstruct(orders, centres, scales, result.getCoefficients());
        if (raw == null || !agrees(x, orders, raw, design, result.getCoefficients())) {
            return null;
        }
        double[][] coefficients = new double[parents][];
        int read = 1;
        for (int parent = 0; parent < parents; parent++) {
            coefficients[parent] = new double[orders[parent]];
            for (int p = 0; p < orders[parent]; p++) {
                coefficients[parent][p] = raw[read++];
            }
        }
        return new Fit(orders, raw[0], coefficients, result.getN(), result.getR2(), result.getResidualVariance(), true);
    }

    /** @return raw-space coefficients (intercept first), or null on non-finite output */
    private static double[] reconstruct(int[] orders, double[] centres, double[] scales, double[] standardised) {
        double[] raw = new double[standardised.length];
        raw[0] = standardised[0];
        int column = 1;
        for (int parent = 0; parent < orders.length; parent++) {
            int base = column;
            for (int p = 1; p <= orders[parent]; p++) {
                double coefficient = standardised[column++];
                if (coefficient == 0.0) {
                    continue;
                }
                // A term b((x-c)/s)^p is expanded binomially into raw powers of x. For example, p
                // = 2, b = 1, s = 2 and c = 1 give x^2/4 - x/2 + 1/4.
                double scaled = coefficient / Math.pow(scales[parent], p);
                for (int q = 0; q <= p; q++) {
                    double term = scaled * binomial(p, q) * Math.pow(-centres[parent], p - q);
                    if (q == 0) {
                        raw[0] += term;
                    } else {
                        // A raw power q of this parent lands at base + q - 1. Powers above
                        // order[parent] never arise because p is at most the order.
                        raw[base + q - 1] += term;
                    }
                }
            }
        }
        for (double value : raw) {
            if (!Double.isFinite(value)) {
                return null;
            }
        }
        return raw;
    }

    /** @return whether the raw coefficients score the training data like the standardised fit */
    private static boolean agrees(double[][] x, int[] orders, double[] raw, double[][] design,
            double[] standardised) {
        double worst = 0.0;
        double magnitude = 0.0;
        for (int row = 0; row < x.length; row++) {
            double fitted = standardised[0];
            for (int column = 0; column < design[row].length; column++) {
                fitted += standardised[column + 1] * design[row][column];
            }
            double rebuilt = raw[0];
            int column = 1;
            for (int parent = 0; parent < orders.length; parent++) {
                double power = 1.0;
                for (int p = 1; p <= orders[parent]; p++) {
                    power *= x[row][parent];
                    rebuilt += raw[column++] * power;
                }
            }
            if (!Double.isFinite(rebuilt)) {
                return false;
            }
            worst = Math.max(worst, Math.abs(rebuilt - fitted));
            magnitude = Math.max(magnitude, Math.abs(fitted));
        }
        // The tolerance is 1e-6 absolute plus 1e-6 relative to the largest fitted value.
        return worst <= MAX_RECONSTRUCTION_ERROR * (1.0 + magnitude);
    }

    private static void standardisation(double[][] x, double[] centres, double[] scales) {
        for (int parent = 0; parent < centres.length; parent++) {
            centres[parent] = mean(x, parent);
            scales[parent] = standardDeviation(x, parent, centres[parent]);
            // A constant column (or a NaN spread) is given scale 1 to avoid division by zero; its
            // powers are then constant and the fit will be rank-deficient.
            if (!(scales[parent] > 0.0)) {
                scales[parent] = 1.0;
            }
        }
    }

    /**
     * Expands {@code x} into {@code [(x-c)/s, ((x-c)/s)^2, ((x-c)/s)^3, ...]}
     * per parent, up to that parent's order.
     */
    private static double[][] expand(double[][] x, int[] orders, double[] centres, double[] scales) {
        double[][] design = new double[x.length][columnCount(orders)];
        for (int row = 0; row < x.length; row++) {
            int column = 0;
            for (int parent = 0; parent < orders.length; parent++) {
                double standardised = (x[row][parent] - centres[parent]) / scales[parent];
                double power = 1.0;
                for (int p = 1; p <= orders[parent]; p++) {
                    power *= standardised;
                    design[row][column++] = power;
                }
            }
        }
        return design;
    }

    private static double[][] emptyCoefficients(int[] orders) {
        double[][] coefficients = new double[orders.length][];
        for (int parent = 0; parent < orders.length; parent++) {
            coefficients[parent] = new double[orders[parent]];
        }
        return coefficients;
    }

    private static int columnCount(int[] orders) {
        int total = 0;
        for (int order : orders) {
            total += order;
        }
        return total;
    }

    private static double binomial(int n, int k) {
        double result = 1.0;
        for (int i = 0; i < k; i++) {
            // Multiplying before dividing keeps every intermediate an exact integer for the small
            // orders used here. For example, C(3,2) gives 3, then 3.
            result = result * (n - i) / (i + 1);
        }
        return result;
    }

    private static double mean(double[][] x, int column) {
        double sum = 0.0;
        for (double[] row : x) {
            sum += row[column];
        }
        return sum / (double) x.length;
    }

    /** Population (maximum-likelihood) standard deviation of one column. */
    private static double standardDeviation(double[][] x, int column, double mean) {
        double sumSq = 0.0;
        for (double[] row : x) {
            double d = row[column] - mean;
            sumSq += d * d;
        }
        return Math.sqrt(sumSq / (double) x.length);
    }
}
