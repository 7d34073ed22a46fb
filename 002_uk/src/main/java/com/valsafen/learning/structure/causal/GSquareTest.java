package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The G-square (likelihood-ratio) test of conditional independence for discrete variables, or
 * Pearson's chi-square when asked. The table of {@code x} against {@code y} is tallied within each
 * configuration of the conditioning set that occurs in the data; the statistics and their degrees of
 * freedom, counting only the states a stratum holds, add up over the strata.
 *
 * <p>A verdict is trusted ({@link Result#isValid()}) once at least half the rows lie in strata
 * holding {@code |states x| + |states y|} rows or more; the share is reported as its coverage.
 */
public class GSquareTest implements IndependenceTest {

    /** The least share of rows in dense strata for a trusted verdict. */
    private static final double MINIMUM_COVERAGE = 0.5;

    /** Permutations drawn by {@link #exactIndependence}. */
    private static final int PERMUTATIONS = 999;

    /**
     * A fixed seed makes the permutation p-value the same on every run over the same data.
     */
    private static final long PERMUTATION_SEED = 20260923L;

    private final DiscreteDataset data;
    private final double alpha;
    private final boolean pearson;

    public GSquareTest(DiscreteDataset data, double alpha) {
        this(data, alpha, false);
    }

    /**
     * @param pearson true for Pearson's chi-square statistic, false for G-square
     */
    public GSquareTest(DiscreteDataset data, double alpha, boolean pearson) {
        this.data = data;
        this.alpha = alpha;
        this.pearson = pearson;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] z) {
        int[] rank = new int[data.getRowCount()];
        int strata = data.rankConfigurations(given(x, y, z), rank);
        Tally t = tally(data.getColumn(x), data.getStateCount(x), data.getColumn(y), data.getStateCount(y),
                rank, strata);
        return t.result();
    }

    /**
     * The asymptotic test replaced by a permutation test: {@code y} is shuffled within each stratum
     * and the p-value is the share of shuffles whose statistic reaches the observed one.
     */
    public Result exactIndependence(int x, int y, int[] z) {
        int rows = data.getRowCount();
        int[] rank = new int[rows];
        int strata = data.rankConfigurations(given(x, y, z), rank);
        int[] xs = data.getColumn(x);
        int xStates = data.getStateCount(x);
        int yStates = data.getStateCount(y);
        // A copy, because the shuffles below permute it in place and must not reorder the
        // dataset's column.
        int[] ys = data.getColumn(y).clone();
        Tally observed = tally(xs, xStates, ys, yStates, rank, strata);
        // With no degrees of freedom no shuffle can say more, so this reports independence and
        // marks the verdict untrusted.
        if (observed.df == 0) {
            return new Result(true, 1.0, false, observed.coverage);
        }
        int[][] members = members(rank, strata);
        Random random = new Random(PERMUTATION_SEED);
        int reached = 0;
        for (int p = 0; p < PERMUTATIONS; p++) {
            for (int[] stratum : members) {
                // A Fisher-Yates shuffle within each stratum keeps z and the per-stratum counts of
                // y fixed and breaks only the tie of y to x. The shuffles build on one another,
                // and each result is still a uniform permutation.
                for (int i = stratum.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int a = stratum[i];
                    int b = stratum[j];
                    int swap = ys[a];
                    ys[a] = ys[b];
                    ys[b] = swap;
                }
            }
            // The small tolerance counts ties that rounding pushes just below the observed
            // statistic.
            if (tally(xs, xStates, ys, yStates, rank, strata).statistic >= observed.statistic - 1e-9) {
                reached++;
            }
        }
        // The observed table counts as one of the permutations, so the p-value is never zero. With
        // 999 draws the least value is 1/1000 = 0.001.
        double pValue = (reached + 1.0) / (PERMUTATIONS + 1.0);
        // Unlike the asymptotic test, this verdict is marked trusted whatever the coverage.
        return new Result(pValue > alpha, pValue, true, observed.coverage);
    }

    /**
     * Which of {@code x} and {@code y} takes a single value in every configuration of the
     * conditioning set, so that the set determines it; {@code x} is asked first. -1 when neither.
     */
    public int determinedIn(int x, int y, int[] z) {
        int[] rank = new int[data.getRowCount()];
        int strata = data.rankConfigurations(given(x, y, z), rank);
        // When both are determined, x is returned.
        for (int v : new int[]{x, y}) {
            int[] seen = new int[strata];
            Arrays.fill(seen, -1);
            int[] column = data.getColumn(v);
            boolean determined = true;
            for (int r = 0; r < rank.length && determined; r++) {
                // -1 marks a stratum with no value yet, so states must be non-negative. The loop
                // stops at the first stratum showing a second value.
                determined = seen[rank[r]] < 0 || seen[rank[r]] == column[r];
                seen[rank[r]] = column[r];
            }
            if (determined) {
                return v;
            }
        }
        return -1;
    }

    /**
     * Whether {@code determined} screens {@code endpoint} off the rest of the conditioning set: the
     * test of {@code endpoint} against the joint configuration of {@code z} without
     * {@code determined}, given {@code determined}.
     */
    public Result screensOff(int determined, int endpoint, int[] z) {
        int rows = data.getRowCount();
        int[] rest = new int[rows];
        // The rest of z is ranked into one joint variable. At least one state is kept, so the
        // tables always have a column.
        int restStates = data.rankConfigurations(GesSearch.difference(z, new int[]{determined, endpoint}), rest);
        int[] rank = new int[rows];
        int strata = data.rankConfigurations(new int[]{determined}, rank);
        return tally(data.getColumn(endpoint), data.getStateCount(endpoint), rest, Math.max(1, restStates),
                rank, strata).result();
    }

    private static int[] given(int x, int y, int[] z) {
        // x and y are dropped from the conditioning set, so neither is ever conditioned on itself.
        return GesSearch.union(new int[0], GesSearch.difference(z, new int[]{x, y}));
    }

    /**
     * A counting sort of rows by stratum. Rows keep ascending order within each stratum.
     */
    private static int[][] members(int[] rank, int strata) {
        int[] size = new int[strata];
        for (int r : rank) {
            size[r]++;
        }
        int[][] out = new int[strata][];
        for (int s = 0; s < strata; s++) {
            out[s] = new int[size[s]];
        }
        int[] next = new int[strata];
        for (int row = 0; row < rank.length; row++) {
            out[rank[row]][next[rank[row]]++] = row;
        }
        return out;
    }

    /** The statistic, degrees of freedom and coverage summed over the strata. */
    private final class Tally {
        double statistic;
        int df;
        double coverage;

        Result result() {
            if (df == 0) {
                // No stratum holds two states of each variable, so the data cannot answer.
                return new Result(true, 1.0, false, coverage);
            }
            double p = Statistics.chiSquarePValue(statistic, df);
            return new Result(p > alpha, p, coverage >= MINIMUM_COVERAGE, coverage);
        }
    }

    private Tally tally(int[] a, int aStates, int[] b, int bStates, int[] rank, int strata) {
        Tally t = new Tally();
        int rows = rank.length;
        // With no rows the tally keeps df 0 and coverage 0, which reads as an untrusted
        // independence, and the division below is avoided.
        if (rows == 0) {
            return t;
        }
        int[][][] tables = new int[strata][][];
        int[] size = new int[strata];
        for (int r = 0; r < rows; r++) {
            int s = rank[r];
            // Tables are made only for strata that occur.
            if (tables[s] == null) {
                tables[s] = new int[aStates][bStates];
            }
            tables[s][a[r]][b[r]]++;
            size[s]++;
        }
        long dense = 0;
        for (int s = 0; s < strata; s++) {
            // For example, 3 states of a and 2 of b make a stratum dense from 5 rows.
            if (size[s] >= aStates + bStates) {
                dense += size[s];
            }
            // Fewer than two rows cannot show two states of each variable.
            if (tables[s] == null || size[s] < 2) {
                continue;
            }
            int[] aMargin = new int[aStates];
            int[] bMargin = new int[bStates];
            for (int i = 0; i < aStates; i++) {
                for (int j = 0; j < bStates; j++) {
                    aMargin[i] += tables[s][i][j];
                    bMargin[j] += tables[s][i][j];
                }
            }
            int aUsed = 0;
            int bUsed = 0;
            for (int m : aMargin) {
                aUsed += m > 0 ? 1 : 0;
            }
            for (int m : bMargin) {
                bUsed += m > 0 ? 1 : 0;
            }
            // Degrees of freedom count only the states a stratum holds. For example, a 3×2 table
            // with one empty row gives (2-1)(2-1) = 1.
            if (aUsed < 2 || bUsed < 2) {
                continue;
            }
            t.df += (aUsed - 1) * (bUsed - 1);
            for (int i = 0; i < aStates; i++) {
                for (int j = 0; j < bStates; j++) {
                    // A zero margin gives an expected count of zero. Its cells would divide by
                    // zero, and they contribute nothing.
                    if (aMargin[i] == 0 || bMargin[j] == 0) {
                        continue;
                    }
                    // Row margin times column margin over the stratum size, e.g. 4 × 6 / 12 = 2.
                    double expected = (double) aMargin[i] * bMargin[j] / size[s];
                    int n = tables[s][i][j];
                    if (pearson) {
                        t.statistic += (n - expected) * (n - expected) / expected;
                    } else if (n > 0) {
                        t.statistic += 2.0 * n * Math.log(n / expected);
                    }
                }
            }
        }
        t.coverage = (double) dense / rows;
        return t;
    }

    public DiscreteDataset getData() {
        return data;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getSignificanceLevel() {
        return alpha;
    }

    @Override
    public String toString() {
        return (pearson ? "ChiSquareTest" : "GSquareTest") + "(alpha=" + alpha + ")";
    }
}
