/*
 * Scores a node against a candidate parent set by a maximum-likelihood fit made slot by slot,
 * whose log-likelihood, free-parameter count and row count serve as a LocalScore. The constructor
 * reads each covered node's column into both numbers and state codes, so fit only regroups rows.
 * Parents are sorted into continuous regressors and categorical slot splitters, complete rows are
 * bucketed by slot, and each non-empty slot is fitted alone, its log-likelihood and parameters
 * summed. A categorical child goes through frequencies or the ridge logit, and any slot that
 * cannot be fitted makes the whole fit null.
 */
package com.valsafen.learning.structure.regressiondiscovery;

import com.valsafen.api.model.Node;
import com.valsafen.api.model.State;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.factor.Matrices;
import com.valsafen.learning.structure.regression.NodeRole;
import com.valsafen.learning.structure.regression.OrdinaryLeastSquares;
import com.valsafen.learning.structure.utility.NodeIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fits a node on its parents, and scores the fit. The categorical parents split the rows into
 * slots, one per combination of their states, last parent fastest; within each slot a continuous
 * node gets a least-squares line on its continuous parents with a Normal error, and a categorical
 * node a multinomial logit on them, its first state the reference. Rows missing any of the values
 * are left out.
 */
public class RegressionBicScorer {

    /** Ridge on the logit coefficients, which keeps a separable slot finite. */
    private static final double RIDGE = 1e-4;

    /**
     * One node's column read both ways: values is NaN where the cell is empty or not a number, and
     * codes is -1 where the cell is not one of the node's state labels; fit reads values for a
     * continuous column and codes otherwise.
     */
    private static final class Column {
        boolean continuous;
        double[] values;
        int[] codes;
        int states;
    }

    /**
     * Node id to its column; a node with no matching header is absent, which covers and fit rely
     * on.
     */
    private final Map<String, Column> columns = new HashMap<>();
    private final int rows;

    /**
     * @param table the data, its columns matched to the nodes by id: the header as sanitised into
     *              a node id, or the header itself
     * @param nodes the nodes to fit; values of a categorical node are its state labels
     */
    public RegressionBicScorer(CsvTable table, List<Node> nodes) {
        rows = table.rowCount();
        List<String> ids = NodeIds.sanitiseAll(table.headers());
        for (Node node : nodes) {
            // Sanitised headers are tried first, then the raw headers, so a node whose id equals
            // an unsanitised header still finds its column.
            int c = ids.indexOf(node.getId());
            c = c >= 0 ? c : table.headers().indexOf(node.getId());
            // A node with no column is skipped rather than failing; fit later returns null when it
            // appears as child or parent.
            if (c < 0) {
                continue;
            }
            Column col = new Column();
            col.continuous = NodeRole.of(node) == NodeRole.CONTINUOUS;
            List<String> labels = new ArrayList<>();
            for (State state : node.getStates()) {
                labels.add(state.getLabel());
            }
            col.states = labels.size();
            col.values = new double[rows];
            col.codes = new int[rows];
            for (int r = 0; r < rows; r++) {
                // The cell is trimmed but the labels are not, so a cell " yes " matches the label
                // "yes" and " 3.5 " parses as 3.5.
                String cell = table.cell(r, c).trim();
                // Both readings are kept whatever the node's role: a non-numeric label leaves
                // values NaN, and a number that is not a label leaves the code -1.
                col.codes[r] = labels.indexOf(cell);
                try {
                    col.values[r] = cell.isEmpty() ? Double.NaN : Double.parseDouble(cell);
                } catch (NumberFormatException ex) {
                    col.values[r] = Double.NaN;
                }
            }
            columns.put(node.getId(), col);
        }
    }

    /** Whether the node has a data column. */
    public boolean covers(Node node) {
        return columns.containsKey(node.getId());
    }

    /** The score of a node on a parent set, or null when it cannot be fitted. */
    public LocalScore score(Node child, List<Node> parents) {
        return fit(child, parents);
    }

    /** A fitted local model, its parameters per slot. */
    public static final class Fit implements LocalScore {
        private final List<Node> partitionParents = new ArrayList<>();
        private final List<Node> regressors = new ArrayList<>();
        private boolean logit;
        private double logLikelihood;
        private int parameters;
        private int n;
        /** Per slot, null when no row falls in it: a Normal's intercept, slopes and variance; or a logit's coefficients, one row per state after the first; or class probabilities when there are no regressors. */
        private double[][][] slots;

        @Override
        public double getLogLikelihood() {
            return logLikelihood;
        }

        @Override
        public int getFreeParameterCount() {
            return parameters;
        }

        @Override
        public int getN() {
            return n;
        }

        public List<Node> getPartitionParents() {
            return partitionParents;
        }

        public List<Node> getRegressors() {
            return regressors;
        }

        public boolean isLogit() {
            return logit;
        }

        public double[][][] getSlots() {
            return slots;
        }
    }

    /** Fits the node on its parents, or null when it cannot be fitted. */
    public Fit fit(Node child, List<Node> parents) {
        Column y = columns.get(child.getId());
        // A categorical child with no states has no class to fit.
        if (y == null || (!y.continuous && y.states < 1)) {
            return null;
        }
        Fit fit = new Fit();
        fit.logit = !y.continuous;
        List<Column> split = new ArrayList<>();
        List<Column> xs = new ArrayList<>();
        // The product of the categorical parents' state counts, a stateless parent counting as
        // one; past a million slots the fit is refused before the per-slot lists are allocated.
        long slotCount = 1;
        for (Node parent : parents) {
            Column c = columns.get(parent.getId());
            if (c == null) {
                return null;
            }
            if (c.continuous) {
                fit.regressors.add(parent);
                xs.add(c);
            } else {
                fit.partitionParents.add(parent);
                split.add(c);
                slotCount *= Math.max(1, c.states);
                if (slotCount > 1_000_000L) {
                    return null;
                }
            }
        }
        List<List<Integer>> bySlot = new ArrayList<>();
        for (int s = 0; s < slotCount; s++) {
            bySlot.add(new ArrayList<>());
        }
        for (int r = 0; r < rows; r++) {
            // A row counts only when the child and every parent have a usable value: a number for
            // a continuous column, a known state for a categorical one.
            boolean complete = y.continuous ? !Double.isNaN(y.values[r]) : y.codes[r] >= 0;
            for (Column x : xs) {
                complete &= !Double.isNaN(x.values[r]);
            }
            int slot = 0;
            for (Column p : split) {
                complete &= p.codes[r] >= 0;
                // A mixed-radix index, last parent fastest: with parents of 3 and 2 states and
                // codes 2 and 1, slot = (0*3+2)*2+1 = 5 of 6. A missing code is clamped to 0 only
                // to keep the index in range; complete is already false, so the row is dropped.
                slot = slot * Math.max(1, p.states) + Math.max(0, p.codes[r]);
            }
            if (complete) {
                bySlot.get(slot).add(r);
            }
        }
        int k = xs.size();
        fit.slots = new double[(int) slotCount][][];
        for (int s = 0; s < slotCount; s++) {
            List<Integer> members = bySlot.get(s);
            int m = members.size();
            // An empty slot stays null in slots and adds no parameters or rows.
            if (m == 0) {
                continue;
            }
            double[][] x = new double[m][k];
            for (int i = 0; i < m; i++) {
                for (int j = 0; j < k; j++) {
                    x[i][j] = xs.get(j).values[members.get(i)];
                }
            }
            fit.n += m;
            if (y.continuous) {
                double[] target = new double[m];
                for (int i = 0; i < m; i++) {
                    target[i] = y.values[members.get(i)];
                }
                // OLS spends k+1 degrees of freedom on the intercept and slopes, so fewer than k+2
                // rows leaves none for the variance and the whole fit fails.
                if (m < k + 2) {
                    return null;
                }
                OrdinaryLeastSquares.Result ols = OrdinaryLeastSquares.fit(x, target);
                // Residual variance times its degrees of freedom gives back the residual sum of
                // squares; divided by m it is the maximum-likelihood variance.
                double mle = ols.getResidualVariance() * ols.getResidualDegreesOfFreedom() / m;
                // A rank-deficient design fails, as does a zero variance from an exact fit, whose
                // log-likelihood would be infinite; the negated comparison also rejects NaN.
                if (!ols.isFullRank() || !(mle > 0)) {
                    return null;
                }
                // The Normal log-likelihood at its maximum: with variance sse/m the squared
                // residuals over the variance sum to m, giving -m/2 (log(2π·mle) + 1).
                fit.logLikelihood += -0.5 * m * (Math.log(2 * Math.PI * mle) + 1);
                // The intercept, k slopes and the variance.
                fit.parameters += k + 2;
                double[] row = new double[k + 2];
                System.arraycopy(ols.getCoefficients(), 0, row, 0, k + 1);
                // The stored variance is sse over the residual degrees of freedom, not the mle
                // used in the score.
                row[k + 1] = ols.getResidualVariance();
                fit.slots[s] = new double[][]{row};
            } else {
                int[] classes = new int[m];
                for (int i = 0; i < m; i++) {
                    classes[i] = y.codes[members.get(i)];
                }
                // Without continuous parents the class shares are the maximum-likelihood answer,
                // so no iteration is needed.
                double[][] coefficients = k == 0 ? frequencies(classes, y.states) : logit(x, classes, y.states);
                fit.logLikelihood += logLikelihood(x, classes, coefficients, k == 0);
                // Each state after the reference has an intercept and k slopes; with k = 0 that is
                // the states-1 free shares.
                fit.parameters += (y.states - 1) * (k + 1);
                fit.slots[s] = coefficients;
            }
        }
        return fit.n == 0 ? null : fit;
    }

    /** Class shares, as a single row. */
    private static double[][] frequencies(int[] classes, int states) {
        double[] p = new double[states];
        for (int c : classes) {
            // Only observed classes gain share, so every class that occurs in the slot has a
            // positive share and its log in logLikelihood is finite.
            p[c] += 1.0 / classes.length;
        }
        return new double[][]{p};
    }

    /**
     * Sums the log-probability of each row's observed class, read from the single row of shares or
     * from the logit probabilities at that row.
     */
    private static double logLikelihood(double[][] x, int[] classes, double[][] coefficients, boolean shares) {
        double sum = 0;
        for (int i = 0; i < classes.length; i++) {
            sum += Math.log(shares ? coefficients[0][classes[i]] : probabilities(coefficients, x[i])[classes[i]]);
        }
        return sum;
    }

    /** Class probabilities at a row, the first state the reference. */
    private static double[] probabilities(double[][] coefficients, double[] x) {
        // eta[0] stays 0 as the reference state's linear predictor.
        double[] eta = new double[coefficients.length + 1];
        // Starting max at 0 counts the reference; subtracting max before exp makes the largest
        // term exp(0) = 1, so a predictor such as 1000 does not overflow.
        double max = 0;
        for (int c = 0; c < coefficients.length; c++) {
            double e = coefficients[c][0];
            for (int j = 0; j < x.length; j++) {
                e += coefficients[c][j + 1] * x[j];
            }
            eta[c + 1] = e;
            max = Math.max(max, e);
        }
        double total = 0;
        for (int c = 0; c < eta.length; c++) {
            eta[c] = Math.exp(eta[c] - max);
            total += eta[c];
        }
        for (int c = 0; c < eta.length; c++) {
            eta[c] /= total;
        }
        return eta;
    }

    /**
     * A multinomial logit by Newton's method with a small ridge, on standardised regressors; the
     * coefficients are returned on the raw scale, one row per state after the first.
     */
    private static double[][] logit(double[][] raw, int[] classes, int states) {
        int m = raw.length;
        int k = raw[0].length;
        int p = k + 1;
        // Standardising uses the population standard deviation; a constant column keeps scale 1
        // and is only centred.
        double[] centre = new double[k];
        double[] scale = new double[k];
        for (int j = 0; j < k; j++) {
            double sum = 0;
            double sq = 0;
            for (double[] row : raw) {
                sum += row[j];
                sq += row[j] * row[j];
            }
            centre[j] = sum / m;
            // The clamp keeps rounding from making the variance slightly negative.
            double sd = Math.sqrt(Math.max(0, sq / m - centre[j] * centre[j]));
            scale[j] = sd > 0 ? sd : 1;
        }
        double[][] z = new double[m][k];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < k; j++) {
                z[i][j] = (raw[i][j] - centre[j]) / scale[j];
            }
        }
        // The coefficients flatten as c*p + a: with p = 3, flat index 4 is beta[1][1].
        int dim = (states - 1) * p;
        double[][] beta = new double[states - 1][p];
        double current = penalised(z, classes, beta);
        for (int iteration = 0; iteration < 100; iteration++) {
            double[] gradient = new double[dim];
            double[][] information = new double[dim][dim];
            for (int i = 0; i < m; i++) {
                double[] prob = probabilities(beta, z[i]);
                for (int c = 0; c < states - 1; c++) {
                    // The observed indicator minus the predicted probability, the score
                    // contribution for state c+1.
                    double residual = (classes[i] == c + 1 ? 1 : 0) - prob[c + 1];
                    for (int a = 0; a < p; a++) {
                        double za = a == 0 ? 1 : z[i][a - 1];
                        gradient[c * p + a] += residual * za;
                        for (int d = 0; d < states - 1; d++) {
                            // The information matrix is the negative Hessian of the
                            // log-likelihood, with weight p_c(δ_cd − p_d) for each block, scaled
                            // by the pair of regressors.
                            double w = prob[c + 1] * ((c == d ? 1 : 0) - prob[d + 1]);
                            for (int b = 0; b < p; b++) {
                                information[c * p + a][d * p + b] += w * za * (b == 0 ? 1 : z[i][b - 1]);
                            }
                        }
                    }
                }
            }
            // The penalty −RIDGE/2·‖β‖² adds −RIDGE·β to the gradient and RIDGE to the diagonal,
            // matching penalised and keeping a separable slot's step finite.
            for (int a = 0; a < dim; a++) {
                gradient[a] -= RIDGE * beta[a / p][a % p];
                information[a][a] += RIDGE;
            }
            // The Newton step from the penalised information matrix and gradient.
            double[] step = Matrices.solveSpd(information, gradient);
            double factor = 1;
            double next = current;
            double[][] trial = beta;
            // The full step is tried first and halved up to 30 times until the penalised objective
            // falls by no more than 1e-12; if none passes, the last and smallest trial is kept.
            for (int halving = 0; halving < 30; halving++) {
                trial = new double[states - 1][p];
                for (int a = 0; a < dim; a++) {
                    trial[a / p][a % p] = beta[a / p][a % p] + factor * step[a];
                }
                next = penalised(z, classes, trial);
                if (next >= current - 1e-12) {
                    break;
                }
                factor /= 2;
            }
            beta = trial;
            // Stops when the objective changes by at most 1e-10 relative to its size, or after 100
            // iterations.
            boolean done = Math.abs(next - current) <= 1e-10 * (1 + Math.abs(current));
            current = next;
            if (done) {
                break;
            }
        }
        // Undoes the standardisation: beta_j·(x_j−c_j)/s_j gives slope beta_j/s_j and moves
        // beta_j·c_j/s_j into the intercept; with c = 10, s = 2 and beta = 4 the slope is 2 and
        // the intercept falls by 20.
        double[][] out = new double[states - 1][p];
        for (int c = 0; c < states - 1; c++) {
            out[c][0] = beta[c][0];
            for (int j = 0; j < k; j++) {
                out[c][j + 1] = beta[c][j + 1] / scale[j];
                out[c][0] -= beta[c][j + 1] * centre[j] / scale[j];
            }
        }
        return out;
    }

    /**
     * The objective Newton climbs: the log-likelihood minus RIDGE/2 times the sum of squared
     * coefficients, intercepts included.
     */
    private static double penalised(double[][] z, int[] classes, double[][] beta) {
        double sum = logLikelihood(z, classes, beta, false);
        for (double[] row : beta) {
            for (double b : row) {
                sum -= 0.5 * RIDGE * b * b;
            }
        }
        return sum;
    }
}
