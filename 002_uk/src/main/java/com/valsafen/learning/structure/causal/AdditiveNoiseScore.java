package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * A local score for causal structure search under additive noise models, where each variable is a function of its parents plus
 * independent noise, {@code X_j = f(Pa_j) + e_j}.
 *
 * <p>This score is <b>decomposable and not score-equivalent</b>: with a nonlinear mechanism, the two orientations of an edge can score
 * differently.</p>
 *
 * <p>The mechanism {@code f} of each variable is estimated by <b>ridge regression on an orthonormalised polynomial basis</b> of each
 * parent (default degree 3). The residual variance is profiled out analytically, giving a Gaussian log-likelihood that is penalised
 * BIC-style by the number of basis terms, so no numerical optimisation is needed.</p>
 *
 * <p>Discrete variables are coded to their integer state codes, which imposes an ordering on the states and is therefore most
 * appropriate for ordinal data.</p>
 */
public class AdditiveNoiseScore implements Score {

    /**
     * A residual sum of squares below this is treated as exact fit, to keep the log-likelihood finite; also the tolerance for
     * degenerate basis terms and Cholesky pivots.
     */
    private static final double EPSILON = 1e-10;

    /** The default degree of the polynomial mechanism basis. */
    public static final int DEFAULT_BASIS_ORDER = 3;

    private final MixedDataset data;
    private final double penaltyDiscount;
    private final int basisOrder;
    private final int rows;

    /** Per-variable orthonormalised polynomial basis columns, excluding the intercept (which is implicit). */
    private final double[][][] basis;

    /**
     * Creates the score with the default basis order of 3 and a BIC penalty discount of 2.
     * @param data the data to score against
     */
    public AdditiveNoiseScore(MixedDataset data) {
        this(data, 2.0, DEFAULT_BASIS_ORDER);
    }

    /**
     * Creates the score with the default basis order of 3.
     * @param data the data to score against
     * @param penaltyDiscount the BIC penalty discount
     */
    public AdditiveNoiseScore(MixedDataset data, double penaltyDiscount) {
        this(data, penaltyDiscount, DEFAULT_BASIS_ORDER);
    }

    /**
     * Creates the score.
     * @param data the data to score against
     * @param penaltyDiscount the BIC penalty discount
     * @param basisOrder the degree of the polynomial mechanism basis; 1 is a linear regression
     */
    public AdditiveNoiseScore(MixedDataset data, double penaltyDiscount, int basisOrder) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        // An order below 1 is raised to 1, so every non-degenerate variable gives at least a
        // linear term.
        this.basisOrder = Math.max(1, basisOrder);
        this.rows = data.getRowCount();

        this.basis = new double[data.getVariableCount()][][];
        for (int v = 0; v < data.getVariableCount(); v++) {
            // A discrete variable enters a parent set through a single linear term of its state codes.
            int order = data.isDiscrete(v) ? 1 : this.basisOrder;
            basis[v] = buildBasis(column(v), order);
        }
    }

    /** The continuous coding of a variable - its values if continuous, else its integer state codes. */
    private double[] column(int variable) {
        if (!data.isDiscrete(variable)) {
            return data.getContinuousColumn(variable);
        }
        int[] codes = data.getDiscreteColumn(variable);
        double[] out = new double[codes.length];
        for (int r = 0; r < codes.length; r++) {
            out[r] = codes[r];
        }
        return out;
    }

    /**
     * Builds an orthonormal polynomial basis via Gram-Schmidt, for numerical stability - raw powers are nearly collinear. Degenerate
     * columns (numerically zero after orthogonalisation) are omitted.
     */
    private double[][] buildBasis(double[] x, int order) {
        List<double[]> kept = new ArrayList<double[]>(order);
        for (int k = 1; k <= order; k++) {
            // Assumes x has at least rows entries.
            double[] col = new double[rows];
            for (int r = 0; r < rows; r++) {
                col[r] = Math.pow(x[r], k);
            }
            // Centring makes every term orthogonal to the intercept, which is why the design never
            // needs an intercept column.
            centre(col);
            for (double[] previous : kept) {
                double dot = 0;
                for (int r = 0; r < rows; r++) {
                    dot += col[r] * previous[r];
                }
                for (int r = 0; r < rows; r++) {
                    col[r] -= dot * previous[r];
                }
            }
            double norm = 0;
            for (double v : col) {
                norm += v * v;
            }
            norm = Math.sqrt(norm);
            // A column that is a combination of earlier terms, such as x squared for 0/1 codes, is
            // dropped so the design stays full rank.
            if (norm < EPSILON) {
                continue;
            }
            for (int r = 0; r < rows; r++) {
                col[r] /= norm;
            }
            kept.add(col);
        }
        return kept.toArray(new double[0][]);
    }

    private void centre(double[] column) {
        double mean = 0;
        for (double v : column) {
            mean += v;
        }
        // Divides by rows, so zero rows gives NaN.
        mean /= rows;
        for (int r = 0; r < rows; r++) {
            column[r] -= mean;
        }
    }

    @Override
    public double localScore(int child, int[] parents) {
        // Cloned because column may return the dataset's own array and centre works in place.
        double[] y = column(child).clone();
        centre(y);

        List<double[]> design = new ArrayList<double[]>();
        for (int parent : parents) {
            for (double[] term : basis[parent]) {
                design.add(term);
            }
        }

        double rss = 0;
        for (double v : y) {
            rss += v * v;
        }

        int p = design.size();
        if (p > 0) {
            // With at least as many terms as rows the fit is exact, so the set is rejected
            // outright.
            if (p >= rows) {
                return Double.NEGATIVE_INFINITY;
            }
            // Ridge regression of y on the design, solved through the normal equations.
            double[][] ata = new double[p][p];
            double[] aty = new double[p];
            for (int i = 0; i < p; i++) {
                double[] ci = design.get(i);
                for (int j = i; j < p; j++) {
                    double[] cj = design.get(j);
                    double dot = 0;
                    for (int r = 0; r < rows; r++) {
                        dot += ci[r] * cj[r];
                    }
                    ata[i][j] = dot;
                    ata[j][i] = dot;
                }
                double dot = 0;
                for (int r = 0; r < rows; r++) {
                    dot += ci[r] * y[r];
                }
                aty[i] = dot;
                // A small ridge on the diagonal keeps the Cholesky pivots positive when terms of
                // different parents are nearly collinear.
                ata[i][i] += 1e-8;
            }
            double[] beta = solve(ata, aty);
            if (beta == null) {
                return Double.NEGATIVE_INFINITY;
            }
            // y'y minus the explained sum of squares: beta' X'y = beta' (X'X beta).
            double explained = 0;
            for (int i = 0; i < p; i++) {
                // Since ata times beta equals aty, beta dotted with aty is the sum of squares the
                // fit explains.
                explained += beta[i] * aty[i];
            }
            rss = rss - explained;
        }

        if (rss < EPSILON) {
            rss = EPSILON;
        }
        double variance = rss / rows;
        double ll = -0.5 * rows * Math.log(variance);
        // One extra degree of freedom for the profiled noise variance; so a child with two cubic
        // parents pays for 7.
        double dof = p + 1.0;
        return ll - penaltyDiscount * 0.5 * dof * Math.log(rows);
    }

    /** Solves {@code A x = b} for a symmetric positive-definite {@code A} by Cholesky, or returns {@code null} if it is not. */
    private static double[] solve(double[][] a, double[] b) {
        int n = a.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= l[i][k] * l[j][k];
                }
                if (i == j) {
                    // A pivot at or below EPSILON means the matrix is not numerically positive
                    // definite, so the parent set is scored as impossible.
                    if (sum <= EPSILON) {
                        return null;
                    }
                    l[i][i] = Math.sqrt(sum);
                } else {
                    l[i][j] = sum / l[j][j];
                }
            }
        }
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = b[i];
            for (int k = 0; k < i; k++) {
                sum -= l[i][k] * y[k];
            }
            y[i] = sum / l[i][i];
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = y[i];
            for (int k = i + 1; k < n; k++) {
                sum -= l[k][i] * x[k];
            }
            x[i] = sum / l[i][i];
        }
        return x;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return rows;
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    @Override
    public boolean isScoreEquivalent() {
        return false;
    }

    @Override
    public String toString() {
        return "AdditiveNoiseScore(basisOrder=" + basisOrder + ", penaltyDiscount=" + penaltyDiscount + ")";
    }
}
