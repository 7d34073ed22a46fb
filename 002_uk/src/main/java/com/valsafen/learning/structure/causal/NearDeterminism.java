package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Finds columns that are, <em>possibly only under a local condition</em>, a simple function of other columns.</p>
 *
 * <p>A relationship is often true only where something else is true. Testing it on the whole table alone misses a
 * relationship that holds only in part of the data, so it is also tested inside each stratum of each discrete
 * variable.</p>
 *
 * <p>Two candidate forms are tried, and a column is scored by the share of its variance the other columns fail to
 * explain:</p>
 *
 * <ul>
 *   <li>linear: {@code x = b·p + c} - sums, differences, and scalings, over the whole table and inside every stratum
 *       of every discrete column;</li>
 *   <li>multiplicative: {@code log x = Σ bᵢ·log pᵢ} - products and ratios (a ratio becomes a difference, a product
 *       becomes a sum), over the whole table.</li>
 * </ul>
 *
 * <p>A model is reported only if it leaves a residual that is tiny <em>relative to the column's own scale</em>
 * ({@link #RESIDUAL_FRACTION}). The fit is computed on a bounded sample of rows, and the residual-variance ratio of
 * every column is read off one Cholesky decomposition of the ridged correlation matrix rather than refitting once per
 * column.</p>
 *
 * <p>It reports at most the single best finding.</p>
 */
public final class NearDeterminism
{
    /**
     * The residual variance, as a fraction of the column's own variance (on the relevant scale), below which a
     * function is reported. One hundredth of a percent.
     */
    static final double RESIDUAL_FRACTION = 1.0e-4;

    /** Upper bound on the number of rows sampled for the fit. */
    static final int SAMPLE_ROWS = 5000;

    private NearDeterminism()
    {
    }

    /**
     * The most nearly determined column in the dataset, or null if nothing determines anything closely enough.
     */
    public static Finding find(MixedDataset data)
    {
        // Only non-discrete columns enter any fit; their positions in this list are how results
        // map back to dataset variables.
        List<Integer> continuous = new ArrayList<>();
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (!data.isDiscrete(v)) {
                continuous.add(v);
            }
        }
        // Nothing continuous means nothing can be a function of anything, so there is no finding.
        if (continuous.isEmpty()) {
            return null;
        }

        // deterministic evenly-spaced sample - reproducible, and no rows ever visited more than once
        int stride = Math.max(1, (data.getRowCount() + SAMPLE_ROWS - 1) / SAMPLE_ROWS);
        // Ceiling division, so the last partial stride still gets a row: 12000 rows give stride 3
        // and 4000 sampled rows, the last being row 11997.
        int[] sample = new int[(data.getRowCount() + stride - 1) / stride];
        for (int i = 0; i < sample.length; i++) {
            sample[i] = i * stride;
        }

        double[][] columns = new double[continuous.size()][];
        for (int i = 0; i < columns.length; i++) {
            double[] full = data.getContinuousColumn(continuous.get(i));
            columns[i] = new double[sample.length];
            for (int r = 0; r < sample.length; r++) {
                // Columns are copied down to the sample so every later fit indexes
                // 0..sample.length-1, not dataset rows.
                columns[i][r] = full[sample[r]];
            }
        }

        Finding best = null;
        // The identity row list, used for the two whole-table fits.
        int[] every = new int[sample.length];
        for (int r = 0; r < every.length; r++) {
            every[r] = r;
        }

        // 1. over the whole table, linear
        best = better(best, fractions(columns, every), continuous, data, null, "linear");
        for (int d = 0; d < data.getVariableCount(); d++) {
            if (!data.isDiscrete(d)) {
                continue;
            }

            int[] codes = data.getDiscreteColumn(d);
            int states = data.getStateCount(d);
            int[] count = new int[states];
            for (int row : sample) {
                // Counts are taken over sampled rows only, so each stratum array below is sized
                // exactly for its sampled rows.
                count[codes[row]]++;
            }
            // 2. within each stratum of each discrete column, taking the best-explaining function found anywhere
            for (int state = 0; state < states; state++) {
                int[] rows = new int[count[state]];
                int k = 0;
                for (int r = 0; r < sample.length; r++) {
                    if (codes[sample[r]] == state) {
                        // Stores positions within the sample, not dataset rows, because fractions
                        // indexes the already-sampled columns.
                        rows[k++] = r;
                    }
                }
                // The same RESIDUAL_FRACTION threshold applies to small strata; fractions returns
                // 1.0 for strata too small to fit, so they can never win.
                best = better(best, fractions(columns, rows), continuous, data,
                        data.getVariableName(d) + " = " + data.getStateLabels(d).get(state), "linear");
            }
        }

        // 3. over the whole table again, in logs - products and ratios.
        //    Only columns that are strictly positive on the sampled rows are eligible: the log of a non-positive
        //    value is undefined.
        List<Integer> positive = new ArrayList<>();
        List<double[]> logs = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            double[] log = new double[sample.length];
            boolean allPositive = true;
            // Stops at the first non-positive value; the column is then dropped, so the partial
            // log array is never used.
            for (int r = 0; r < sample.length && allPositive; r++) {
                allPositive = columns[i][r] > 0;
                log[r] = allPositive ? Math.log(columns[i][r]) : 0;
            }
            if (allPositive) {
                positive.add(continuous.get(i));
                logs.add(log);
            }
        }
        // A single positive column has nothing to be a function of.
        if (positive.size() >= 2) {
            best = better(best, fractions(logs.toArray(new double[0][]), every), positive, data, null, "multiplicative");
        }
        return best;
    }

    /** Returns the strongest of {@code best} and any column in {@code fractions} that fits within tolerance. */
    private static Finding better(Finding best, double[] fractions, List<Integer> variables, MixedDataset data,
            String within, String form)
    {
        for (int i = 0; i < fractions.length; i++) {
            // Strict less-than keeps the earlier finding on ties, so whole-table linear beats a
            // stratum or multiplicative fit of equal quality.
            if (fractions[i] <= RESIDUAL_FRACTION && (best == null || fractions[i] < best.fraction)) {
                best = new Finding(data.getVariableName(variables.get(i)), within, form, fractions[i]);
            }
        }
        return best;
    }

    /**
     * The share of each column's variance unexplained by ridge regression on the other columns, over {@code rows}.
     *
     * <p>Columns constant on those rows, and all columns when there are too few rows, get 1.0 - they are treated as
     * entirely unexplained.</p>
     */
    static double[] fractions(double[][] columns, int[] rows)
    {
        int p = columns.length;
        double[] out = new double[p];
        // Defaulting every column to 1.0 means any column not fitted below is reported as wholly
        // unexplained.
        Arrays.fill(out, 1.0);

        int n = rows.length;
        if (n == 0) {
            return out;
        }
        double[] mean = new double[p];
        double[] sd = new double[p];
        List<Integer> live = new ArrayList<>();
        for (int i = 0; i < p; i++) {
            double sum = 0, largest = 0;
            for (int row : rows) {
                sum += columns[i][row];
                // Tracks the largest magnitude so the constancy test below scales with the column,
                // with a floor of 1 for small values.
                largest = Math.max(largest, Math.abs(columns[i][row]));
            }
            mean[i] = sum / n;
            double squares = 0;
            for (int row : rows) {
                double d = columns[i][row] - mean[i];
                squares += d * d;
            }
            sd[i] = Math.sqrt(squares / n);

            // a spread at the level of rounding error relative to the column's magnitude counts as constant
            if (sd[i] > 1.0e-12 * Math.max(1.0, largest)) {
                live.add(i);
            }
        }
        int k = live.size();
        // The fit needs at least two live columns and at least 2k+5 rows; 3 live columns need 11
        // rows.
        if (k < 2 || n < 2 * k + 5) {
            return out;         // too wide for the rows available - fitting would be memorising, not reading
        }

        // Constant columns are left out of the correlation matrix, since dividing by their
        // near-zero spread would blow up.
        double[][] z = new double[k][n];
        for (int a = 0; a < k; a++) {
            int i = live.get(a);
            for (int r = 0; r < n; r++) {
                z[a][r] = (columns[i][rows[r]] - mean[i]) / sd[i];
            }
        }
        double[][] correlation = new double[k][k];
        for (int a = 0; a < k; a++) {
            for (int b = 0; b <= a; b++) {
                double sum = 0;
                for (int r = 0; r < n; r++) {
                    sum += z[a][r] * z[b][r];
                }
                correlation[a][b] = sum / n;
                correlation[b][a] = correlation[a][b];
            }
            // The ridge keeps exactly collinear columns from producing a zero pivot, which is the
            // very case this class looks for.
            correlation[a][a] += 1.0e-12;       // small ridge on the diagonal
        }

        // for a standardised column the unexplained variance fraction is 1 - R²ₐ = 1/(R⁻¹)ₐₐ
        double[] inverseDiagonal = inverseDiagonal(correlation);
        for (int a = 0; a < k; a++) {
            // An infinite inverse diagonal gives 0, so a column flagged dead in the decomposition
            // reads as perfectly determined; clamping keeps rounding inside [0, 1].
            out[live.get(a)] = Math.min(1, Math.max(0, 1.0 / inverseDiagonal[a]));
        }
        return out;
    }

    /**
     * The diagonal of {@code a⁻¹} (symmetric positive-definite), from one Cholesky decomposition - forward-solving one
     * unit vector at a time rather than forming the whole inverse. A pivot that is not positive marks its column, and
     * infinity is returned for it.
     */
    private static double[] inverseDiagonal(double[][] a)
    {
        int k = a.length;
        double[][] lower = new double[k][k];
        // Marks columns whose pivot was not positive, meaning they are numerically a combination
        // of earlier columns.
        boolean[] dead = new boolean[k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j];
                for (int m = 0; m < j; m++) {
                    sum -= lower[i][m] * lower[j][m];
                }
                if (i == j) {
                    if (sum <= 0) {
                        dead[i] = true;
                        // A tiny positive pivot avoids division by zero; the huge values it causes
                        // are overridden with infinity at the end.
                        lower[i][i] = 1.0e-150; // finite stand-in so the solves below can proceed
                    } else {
                        lower[i][i] = Math.sqrt(sum);
                    }
                } else {
                    lower[i][j] = sum / lower[j][j];
                }
            }
        }
        double[] diagonal = new double[k];
        double[] column = new double[k];
        for (int j = 0; j < k; j++) {
            Arrays.fill(column, 0.0);
            // forward substitution: L · y = e_j
            column[j] = 1.0 / lower[j][j];
            for (int i = j + 1; i < k; i++) {
                double sum = 0;
                // Entries above j of L⁻¹ column j are zero, so the sum starts at j.
                for (int m = j; m < i; m++) {
                    sum -= lower[i][m] * column[m];
                }
                column[i] = sum / lower[i][i];
            }
            // (A⁻¹)ⱼⱼ is the squared norm of column j of L⁻¹
            for (int i = j; i < k; i++) {
                diagonal[j] += column[i] * column[i];
            }
        }
        for (int i = 0; i < k; i++) {
            // Dead columns get infinity, which fractions turns into a fraction of 0.
            if (dead[i] || Double.isNaN(diagonal[i])) {         // NaN can arise from overflow in the solve
                diagonal[i] = Double.POSITIVE_INFINITY;
            }
        }
        return diagonal;
    }

    /** The most nearly determined column found, and what relationship it was found under. */
    public static final class Finding
    {
        final String column;

        /** A {@code Column = state} description, or null if it holds over the whole table. */
        final String within;

        /** {@code "linear"}, or {@code "multiplicative"} where {@linkplain #column} is a product/ratio of its parents. */
        final String form;

        final double fraction;

        public String getColumn()
        {
            return column;
        }

        public String getWithin()
        {
            return within;
        }

        public String getForm()
        {
            return form;
        }

        public double getFraction()
        {
            return fraction;
        }

        Finding(String column, String within, String form, double fraction)
        {
            this.column = column;
            this.within = within;
            this.form = form;
            this.fraction = fraction;
        }

        @Override
        public String toString()
        {
            return String.format("'%s' is a %s function of other columns%s (%.1e of its variance unexplained)",
                    column, form, within == null ? "" : " where " + within, fraction);
        }
    }
}
