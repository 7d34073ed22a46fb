/*
 * Profiles a parsed CSV table and turns the profile into ordered findings, each with suggested
 * actions. profile() first pulls each column's non-missing cells into a ColumnValues list indexed
 * by column position, then profiles every column, counts complete rows, and builds the
 * association, power, heterogeneity, fragility, feasibility and co-missingness reports from those
 * shared lists before running identity detection. buildFragility needs the finished PowerReport,
 * and buildFindings needs every report stored on the DataProfile, so the calls must run in that
 * order. withIdentities reruns only the findings step on a copy, and progress is reported as a
 * fraction split into fixed bands per stage.
 */
package com.valsafen.data.profile;

import com.valsafen.data.prepare.Discretizer;
import com.valsafen.data.profile.DataProfile.AssociationCell;
import com.valsafen.data.profile.DataProfile.AssociationReport;
import com.valsafen.data.profile.DataProfile.ColumnProfile;
import com.valsafen.data.profile.DataProfile.FeasibilityLevel;
import com.valsafen.data.profile.DataProfile.FeasibilityReport;
import com.valsafen.data.profile.DataProfile.FragilityFinding;
import com.valsafen.data.profile.DataProfile.HeterogeneityReport;
import com.valsafen.data.profile.DataProfile.InflatedPair;
import com.valsafen.data.profile.DataProfile.MissingnessPattern;
import com.valsafen.data.profile.DataProfile.MissingnessReport;
import com.valsafen.data.profile.DataProfile.PartialCorrelationCell;
import com.valsafen.data.profile.DataProfile.PowerReport;
import com.valsafen.data.profile.DataProfile.ProfileAction;
import com.valsafen.data.profile.DataProfile.ProfileFinding;
import com.valsafen.data.profile.DataProfile.Segment;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.IdentityOptions;
import com.valsafen.data.relations.IdentityTerm;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.RowIdentity;
import com.valsafen.data.table.RowIdentity.Kind;
import com.valsafen.data.table.StrayText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

/** Profiles a {@link CsvTable} and derives findings from the profile. */
public final class Profiler {

    /**
     * All members are static, so the class has no instances.
     */
    private Profiler() {}

    /**
     * Lower-case spellings compared against each column's trimmed, lower-cased state values in
     * profile(). A match that is neither a configured missing token nor already reported as stray
     * text becomes a missing-token candidate, which buildFindings offers as an addMissingToken
     * action.
     */
    static final List<String> MISSING_TOKEN_CANDIDATES = Arrays.asList(
            "na", "n/a", "null", "nil", "?", "nan", "none", "-", ".", "unknown");

    /**
     * Observed cells of one column in ascending row order. strings and rowIndices are parallel, so
     * strings.get(k) came from row rowIndices.get(k) and missing rows have no entry at all.
     * numbers is set only by profileColumn, and only for a numeric column with at least one value;
     * otherwise it stays null.
     */
    static final class ColumnValues {
        final List<String> strings = new ArrayList<>();
        final List<Integer> rowIndices = new ArrayList<>();
        double[] numbers;
    }

    /**
     * A row shorter than the header yields empty text for the columns past its end, so ragged rows
     * never index past their length.
     */
    private static String cellText(CsvTable table, int row, int column) {
        return column < table.rowLength(row) ? table.cell(row, column) : "";
    }

    /**
     * Matching is on the trimmed, lower-cased cell, so the token set must hold normalised
     * spellings; profile() normalises it once before any call. For example " NA " matches the
     * token "na".
     */
    private static boolean isMissingValue(String v, java.util.Set<String> tokens) {
        return tokens.contains(JsCompat.toLowerCase(JsCompat.trim(v)));
    }

    /**
     * Keeps the trimmed text of every cell that is not a missing token, together with its row
     * index. Because missing cells are dropped, the size of the result is the column's observed
     * count.
     */
    private static ColumnValues extractColumn(CsvTable table, int index, java.util.Set<String> tokens) {
        ColumnValues out = new ColumnValues();
        // Rows are visited in ascending order, so rowIndices is sorted; byRow, Dense and the
        // row-order correlation rely on that.
        for (int r = 0; r < table.rowCount(); r++) {
            String raw = JsCompat.trim(cellText(table, r, index));
            if (!isMissingValue(raw, tokens)) {
                out.strings.add(raw);
                out.rowIndices.add(r);
            }
        }
        return out;
    }

    /**
     * Builds one column's profile from its observed strings: value frequencies, the numeric,
     * integer and continuous flags, summary statistics for numeric columns, and finally a role. As
     * a side effect it stores the parsed numbers on values when the column is numeric.
     */
    private static ColumnProfile profileColumn(String name, int index, ColumnValues values,
                                               int totalRows, ProfileOptions opts) {
        List<String> strings = values.strings;
        int n = strings.size();
        // Missing counts every row without an observed value, including cells that fell past the
        // end of a short row and matched a missing token.
        int missing = totalRows - n;
        // A LinkedHashMap keeps first-seen order, and List.sort is stable, so values with equal
        // counts stay in the order they first appear.
        Map<String, Integer> freq = new LinkedHashMap<>();
        for (String s : strings) {
            freq.put(s, freq.getOrDefault(s, 0) + 1);
        }
        int distinct = freq.size();
        List<Map.Entry<String, Integer>> sortedFreq = new ArrayList<>(freq.entrySet());
        sortedFreq.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        ColumnProfile p = new ColumnProfile(name, index);
        // Up to 12 most frequent values with their counts, highest first.
        for (Map.Entry<String, Integer> e : sortedFreq.subList(0, Math.min(12, sortedFreq.size()))) {
            p.topStateValues.add(e.getKey());
            p.topStateCounts.add(e.getValue());
        }
        // Share of observed cells holding the most frequent value; for example 99 of 100 identical
        // cells gives 0.99. It is 0 for an empty column.
        double modeShare = n > 0 && !sortedFreq.isEmpty() ? (double) sortedFreq.get(0).getValue() / n : 0;

        double[] nums = new double[n];
        // A column can be numeric only if it has at least one value, and any value whose
        // conversion is not finite turns the flag off for the whole column.
        boolean numeric = n > 0;
        boolean integer = true;
        for (int i = 0; i < n; i++) {
            nums[i] = JsCompat.toNumber(strings.get(i));
            if (!JsCompat.isFinite(nums[i])) {
                numeric = false;
            }
        }
        // The integer test runs only for numeric columns and stops at the first fractional value.
        if (numeric) {
            for (double x : nums) {
                if (!JsCompat.isInteger(x)) {
                    integer = false;
                    break;
                }
            }
        }
        // The loop above leaves integer true for text columns, so it is tied to numeric here.
        integer = numeric && integer;
        // Continuous means numeric with any fractional value, or whole numbers with more distinct
        // values than the threshold. With a threshold of 10, an integer column with 15 distinct
        // values is continuous and one with 8 is not.
        boolean continuous = numeric && (!integer || distinct > opts.continuousDistinctThreshold);

        p.numeric = numeric;
        p.integer = integer;
        p.continuous = continuous;
        p.n = n;
        p.missing = missing;
        p.missingPct = totalRows > 0 ? (double) missing / totalRows : 0;
        p.distinct = distinct;
        p.modeShare = modeShare;

        // States are listed for text columns and for numeric columns with at most 20 distinct
        // values. They are sorted as strings, so "10" comes before "9".
        if (!numeric || distinct <= 20) {
            List<String> states = new ArrayList<>(freq.keySet());
            Collections.sort(states);
            p.states = states;
        }
        // Stray text is checked only in text columns. An empty result is stored as null, and later
        // code tests for null to mean there is no stray text.
        if (!numeric) {
            List<StrayText.Value> stray = StrayText.of(strings);
            p.stray = stray.isEmpty() ? null : stray;
        }

        if (numeric && n > 0) {
            // The parsed numbers are stored only here, so values.numbers is null for every other
            // column.
            values.numbers = nums;
            double[] sorted = Stats.sorted(nums);
            // The sorted copy supplies min, max and the quartiles; the unsorted array feeds the
            // mean, spread and shape figures.
            p.min = sorted[0];
            p.max = sorted[sorted.length - 1];
            double mean = Stats.mean(nums);
            p.mean = mean;
            p.sd = Stats.sd(nums, mean);
            p.median = Stats.quantileSorted(sorted, 0.5);
            double q1 = Stats.quantileSorted(sorted, 0.25);
            double q3 = Stats.quantileSorted(sorted, 0.75);
            p.q1 = q1;
            p.q3 = q3;
            p.skew = Stats.skewness(nums);
            p.kurtosis = Stats.kurtosis(nums);
            // Counts zeros and negatives; buildFindings treats a count of zero as meaning every
            // value is positive, so a log transform would be possible.
            int nonPositive = 0;
            for (double x : nums) {
                if (x <= 0) {
                    nonPositive++;
                }
            }
            p.nonPositive = nonPositive;
            // Tukey fences at 1.5 IQR: with q1 = 10 and q3 = 20 the IQR is 10 and values below -5
            // or above 35 count as outliers. When q1 equals q3 the fences collapse, so no value is
            // counted.
            double iqr = q3 - q1;
            double lo = q1 - 1.5 * iqr;
            double hi = q3 + 1.5 * iqr;
            int outliers = 0;
            if (iqr > 0) {
                for (double x : nums) {
                    if (x < lo || x > hi) {
                        outliers++;
                    }
                }
            }
            p.outliers = outliers;
            // With more than 10 values, correlates each value with the row it came from. Missing
            // rows are skipped, not filled, so the index series has gaps; buildHeterogeneity reads
            // the result as drift when its magnitude exceeds 0.3.
            if (n > 10) {
                double[] rows = new double[n];
                for (int i = 0; i < n; i++) {
                    rows[i] = values.rowIndices.get(i);
                }
                p.rowOrderCorrelation = Stats.pearson(rows, nums);
            }
        }

        // The first matching test wins, so order matters. A numeric column with only the values
        // 0.5 and 1.5 is continuous, but it becomes binary because the distinct == 2 test comes
        // before the continuous test. A single-valued column is constant even if it would also
        // pass the identifier test.
        if (n == 0) {
            p.role = "empty";
        } else if (distinct <= 1) {
            p.role = "constant";
        } else if (rowIdentity(p) == Kind.IDENTIFIER || rowIdentity(p) == Kind.ROW_NUMBER) {
            p.role = "identifier";
        } else if (distinct == 2) {
            p.role = "binary";
        } else if (continuous) {
            p.role = "continuous";
        } else if (numeric && integer) {
            p.role = "integer";
        } else {
            p.role = "categorical";
        }
        return p;
    }

    /**
     * A column takes part in associations, power, heterogeneity and feasibility only if it is not
     * constant, identifier or empty and has more than two observed values.
     */
    static boolean isAnalysable(ColumnProfile c) {
        return !c.role.equals("constant") && !c.role.equals("identifier")
                && !c.role.equals("empty") && c.n > 2;
    }

    /**
     * Lays the observed strings out by row; missing rows stay null, and buildAssociations uses
     * null to mean absent.
     */
    private static String[] byRow(ColumnValues cv, int totalRows) {
        String[] out = new String[totalRows];
        for (int k = 0; k < cv.rowIndices.size(); k++) {
            out[cv.rowIndices.get(k)] = cv.strings.get(k);
        }
        return out;
    }

    /**
     * Callers pass only values from columns that profileColumn marked numeric, so each conversion
     * here gave a finite number there.
     */
    private static double[] numbers(List<String> strings) {
        double[] out = new double[strings.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = JsCompat.toNumber(strings.get(i));
        }
        return out;
    }

    /**
     * Computes one association measure per pair of analysable columns: Pearson with Spearman for
     * two numeric columns, eta for a numeric and a categorical column, Cramér's V for two
     * categorical ones. It uses pairwise-complete rows from an optionally thinned row sample, then
     * adds q-values across all cells. Excluded columns are recorded with a reason.
     */
    private static AssociationReport buildAssociations(List<ColumnProfile> columns,
                                                       List<ColumnValues> columnValues,
                                                       int totalRows, ProfileOptions opts,
                                                       PairProgress onPairs) {
        AssociationReport report = new AssociationReport();
        List<Integer> keep = new ArrayList<>();
        // Reasons are tested in order; a column with any other role fails isAnalysable only by
        // having two or fewer observed values, hence the last reason.
        for (ColumnProfile c : columns) {
            if (isAnalysable(c)) {
                keep.add(c.index);
                continue;
            }
            String reason = c.role.equals("constant") ? "single value, so no association"
                    : c.role.equals("identifier") ? "looks like a row identifier"
                    : c.role.equals("empty") ? "entirely missing" : "too few observed values";
            report.excluded.add(new String[]{c.name, reason});
        }
        // Only the first maxPairColumns analysable columns, in table order, enter the matrix; the
        // rest are recorded as excluded with the limit in the reason.
        List<Integer> used = keep.subList(0, Math.min(keep.size(), opts.maxPairColumns));
        for (int idx : keep.subList(Math.min(keep.size(), opts.maxPairColumns), keep.size())) {
            report.excluded.add(new String[]{columns.get(idx).name,
                    "beyond the " + opts.maxPairColumns + "-column matrix limit"});
        }

        // thinned is true when fewer row indices come back than the table has rows; every pair is
        // then measured on the same picked rows.
        int[] rowIds = Stats.thin(totalRows, opts.maxPairRows);
        boolean thinned = rowIds.length < totalRows;
        // present[u][r] is the cell of the u-th used column at the r-th picked row, or null when
        // that cell was missing.
        String[][] present = new String[used.size()][];
        for (int u = 0; u < used.size(); u++) {
            String[] all = byRow(columnValues.get(used.get(u)), totalRows);
            String[] picked = new String[rowIds.length];
            for (int r = 0; r < rowIds.length; r++) {
                picked[r] = all[rowIds[r]];
            }
            present[u] = picked;
        }

        List<AssociationCell> cells = report.cells;
        // Number of unordered pairs, u(u-1)/2, computed in double; 5 used columns give 10 pairs.
        double pairTotal = used.size() * (used.size() - 1.0) / 2;
        for (int i = 0; i < used.size(); i++) {
            // Progress is reported once per outer column with the number of cells finished so far,
            // before that column's pairs are computed.
            if (onPairs != null) {
                onPairs.report(cells.size(), pairTotal);
            }
            for (int j = i + 1; j < used.size(); j++) {
                ColumnProfile ci = columns.get(used.get(i));
                ColumnProfile cj = columns.get(used.get(j));
                List<String> xs = new ArrayList<>();
                List<String> ys = new ArrayList<>();
                // Pairwise deletion: a row counts for this pair only when both cells are present,
                // so n differs from pair to pair.
                for (int r = 0; r < rowIds.length; r++) {
                    String a = present[i][r];
                    String b = present[j][r];
                    if (a != null && b != null) {
                        xs.add(a);
                        ys.add(b);
                    }
                }
                int n = xs.size();
                // With fewer than four shared rows, a placeholder cell with magnitude 0 and p = 1
                // is stored under the cramersV label whatever the column types, so it can never be
                // flagged.
                if (n < 4) {
                    cells.add(new AssociationCell(i, j, "cramersV", 0, null, null, 1, n));
                } else if (ci.numeric && cj.numeric) {
                    double[] xn = numbers(xs);
                    double[] yn = numbers(ys);
                    double r = Stats.pearson(xn, yn);
                    double rs = Stats.spearman(xn, yn);
                    double p = Stats.fisherZ(Math.abs(r) >= Math.abs(rs) ? r : rs, n, 0)[1];
                    cells.add(new AssociationCell(i, j, "pearson", Math.abs(r), r, rs, p, n));
                } else if (ci.numeric != cj.numeric) {
                    double[] numVals = numbers(ci.numeric ? xs : ys);
                    List<String> groups = ci.numeric ? ys : xs;
                    double eta = Stats.correlationRatio(numVals, groups);
                    double p = Stats.fisherZ(eta, n, 0)[1];
                    cells.add(new AssociationCell(i, j, "eta", eta, null, null, p, n));
                } else {
                    double v = Stats.cramersV(xs, ys);
                    double[] chi = Stats.chiSquare(Stats.contingency(xs, ys));
                    cells.add(new AssociationCell(i, j, "cramersV", v, null, null,
                            Stats.chiSquareP(chi[0], chi[1]), n));
                }
            }
        }

        // q-values are computed across every cell, placeholders with p = 1 included, so the number
        // of pairs affects every q.
        double[] ps = new double[cells.size()];
        for (int k = 0; k < ps.length; k++) {
            ps[k] = cells.get(k).p;
        }
        double[] q = Stats.benjaminiHochberg(ps);
        for (int k = 0; k < ps.length; k++) {
            cells.get(k).q = q[k];
        }

        // Labels are stored in matrix order. AssociationCell i and j index these labels, not table
        // columns, which is how buildFindings reads them.
        for (int idx : used) {
            report.labels.add(columns.get(idx).name);
            report.columnIndices.add(idx);
        }
        // n is the number of picked rows, not any one pair's complete count.
        report.n = rowIds.length;
        report.thinned = thinned;
        return report;
    }

    /** A column's numeric values laid out by row, with a presence mask. */
    private static final class Dense {
        /**
         * Missing rows hold 0 here, so values must always be read together with present.
         */
        final double[] values;
        final boolean[] present;
        /** The values array when every row is observed, otherwise null. */
        final double[] full;

        /**
         * Scatters the parsed numbers into row positions and marks them present.
         */
        Dense(ColumnValues cv, int totalRows) {
            values = new double[totalRows];
            present = new boolean[totalRows];
            for (int k = 0; k < cv.rowIndices.size(); k++) {
                values[cv.rowIndices.get(k)] = JsCompat.toNumber(cv.strings.get(k));
                present[cv.rowIndices.get(k)] = true;
            }
            // Equal size alone is checked first; the loop then confirms every row is present and
            // stops at the first gap. full refers to the same array as values, not a copy.
            boolean all = cv.rowIndices.size() == totalRows;
            for (int r = 0; all && r < totalRows; r++) {
                all = present[r];
            }
            full = all ? values : null;
        }
    }

    /**
     * Correlates each pair of analysable numeric columns on pairwise-complete rows, takes the
     * median pair sample size as n, and derives partial correlations with p- and q-values from the
     * correlation matrix. It also records the smallest detectable correlation at that n and the
     * rows needed to detect |r| = 0.1. The partials are left sorted by strength, which
     * buildFragility relies on.
     */
    private static PowerReport buildPower(List<ColumnProfile> columns,
                                          List<ColumnValues> columnValues,
                                          int totalRows, ProfileOptions opts) {
        List<ColumnProfile> numericCols = new ArrayList<>();
        for (ColumnProfile c : columns) {
            if (c.numeric && isAnalysable(c)) {
                numericCols.add(c);
            }
        }
        PowerReport report = new PowerReport();
        List<PartialCorrelationCell> partials = report.partials;
        int conditioningSize = 0;
        int n = 0;
        boolean pairwiseComplete = false;
        if (numericCols.size() >= 2) {
            List<Dense> dense = new ArrayList<>();
            for (ColumnProfile c : numericCols) {
                dense.add(new Dense(columnValues.get(c.index), totalRows));
            }
            // Counts rows observed in every analysable numeric column; this is narrower than
            // profile()'s completeRows, which checks all columns.
            int completeRowIds = 0;
            for (int r = 0; r < totalRows; r++) {
                boolean all = true;
                for (Dense d : dense) {
                    if (!d.present[r]) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    completeRowIds++;
                }
            }
            int p = numericCols.size();
            double[][] corr = new double[p][p];
            List<Double> pairNs = new ArrayList<>();
            for (int i = 0; i < p; i++) {
                corr[i][i] = 1;
                for (int j = i + 1; j < p; j++) {
                    Dense a = dense.get(i);
                    Dense b = dense.get(j);
                    // When both columns are fully observed, every row is used directly; more than
                    // 3 rows are needed, otherwise r is set to 0.
                    if (a.full != null && b.full != null) {
                        double r = totalRows > 3 ? Stats.pearson(a.full, b.full) : 0;
                        corr[i][j] = r;
                        corr[j][i] = r;
                        pairNs.add((double) totalRows);
                    } else {
                        double[] xs = new double[totalRows];
                        double[] ys = new double[totalRows];
                        int k = 0;
                        for (int r = 0; r < totalRows; r++) {
                            if (a.present[r] && b.present[r]) {
                                xs[k] = a.values[r];
                                ys[k] = b.values[r];
                                k++;
                            }
                        }
                        double r = k > 3 ? Stats.pearson(Arrays.copyOf(xs, k),
                                Arrays.copyOf(ys, k)) : 0;
                        corr[i][j] = r;
                        corr[j][i] = r;
                        pairNs.add((double) k);
                    }
                }
            }
            // n is the median pair sample size, rounded; pair sizes of 100, 80 and 90 give 90.
            n = pairNs.isEmpty() ? 0 : (int) JsCompat.round(
                    Stats.median(unbox(pairNs)));
            // Set when rows complete in every numeric column fall below 90% of n; with n = 90 and
            // 70 complete rows, 70 < 81 sets it.
            pairwiseComplete = completeRowIds < 0.9 * n;
            // Each partial correlation holds the other p - 2 columns fixed; 5 columns give a
            // conditioning size of 3.
            conditioningSize = Math.max(0, p - 2);
            // Partials are attempted only when n exceeds p + 4; with 5 columns, n must be at least
            // 10.
            if (n > p + 4) {
                double[][] pc = Stats.partialCorrelationFromCorr(corr, 1e-6);
                // A null result leaves partials empty, which later leaves pairsBelowFloor at 0.
                if (pc != null) {
                    List<String> as = new ArrayList<>();
                    List<String> bs = new ArrayList<>();
                    List<Double> rs = new ArrayList<>();
                    List<Double> pvals = new ArrayList<>();
                    for (int i = 0; i < p; i++) {
                        for (int j = i + 1; j < p; j++) {
                            double r = pc[i][j];
                            as.add(numericCols.get(i).name);
                            bs.add(numericCols.get(j).name);
                            rs.add(r);
                            // p-values account for the conditioning size, and the q-values below
                            // cover only these partial pairs, separately from the association
                            // matrix.
                            pvals.add(Stats.fisherZ(r, n, conditioningSize)[1]);
                        }
                    }
                    double[] q = Stats.benjaminiHochberg(unbox(pvals));
                    // belowFloor marks pairs whose |r| is under the detectable floor at this n;
                    // saturated marks |r| above 0.995, which buildFindings reports as collinear
                    // given the rest.
                    double floorAll = Stats.detectableR(n, opts.alpha, conditioningSize);
                    for (int k = 0; k < rs.size(); k++) {
                        double r = rs.get(k);
                        partials.add(new PartialCorrelationCell(as.get(k), bs.get(k), r,
                                pvals.get(k), q[k], Math.abs(r) < floorAll, Math.abs(r) > 0.995));
                    }
                    // Sorted by |r| descending; buildFragility takes the first 10 in this order.
                    partials.sort((x, y) -> {
                        double d = Math.abs(y.r) - Math.abs(x.r);
                        return d < 0 ? -1 : d > 0 ? 1 : 0;
                    });
                }
            }
        }
        // The floor is 1 when no pair could be measured, so nothing counts as detectable.
        double floor = n > 0 ? Stats.detectableR(n, opts.alpha, conditioningSize) : 1;
        // zc is the Fisher z of 0.1, about 0.10034. With conditioning size 0, 1.959964 / 0.10034 ≈
        // 19.534, squared ≈ 381.6, plus 3 gives 384.6 and rounds up to 385 rows; a conditioning
        // size of 3 gives 388.
        double zc = Math.abs(0.5 * StrictMath.log((1 + 0.1) / (1 - 0.1)));
        double nFor01 = Math.ceil(JsCompat.pow(1.959964 / zc, 2.0) + conditioningSize + 3);
        report.n = n;
        report.alpha = opts.alpha;
        report.conditioningSize = conditioningSize;
        report.floor = floor;
        int below = 0;
        for (PartialCorrelationCell c : partials) {
            if (c.belowFloor) {
                below++;
            }
        }
        report.pairsBelowFloor = below;
        report.nFor01 = nFor01;
        report.pairwiseComplete = pairwiseComplete;
        return report;
    }

    private static double[] unbox(List<Double> list) {
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /**
     * Splits the row order into blocks with different means across columns. data holds one array
     * per column, all the same length as data[0]. It runs recursive splitting, then prunes weak
     * boundaries against a penalty, and returns contiguous half-open segments covering 0 to n.
     * Under 2 * minSize rows, or with no columns, the whole range comes back as one segment.
     */
    static List<Segment> segmentRows(double[][] data, int minSize) {
        int n = data.length > 0 ? data[0].length : 0;
        int p = data.length;
        List<Segment> whole = new ArrayList<>();
        whole.add(new Segment(0, n));
        if (n < 2 * minSize || p == 0) {
            return whole;
        }
        // Prefix sums give any segment's sum as prefix[hi] - prefix[lo], so the search can test
        // every split point without rescanning the data.
        double[][] prefix = new double[p][];
        for (int c = 0; c < p; c++) {
            double[] acc = new double[data[c].length + 1];
            for (int i = 0; i < data[c].length; i++) {
                acc[i + 1] = acc[i] + data[c][i];
            }
            prefix[c] = acc;
        }
        // The split threshold grows with column count and row count: for p = 1 and n = 100 it is 1
        // + 7.07 + 9.21 ≈ 17.28.
        double threshold = p + 5 * Math.sqrt(2 * p) + 2 * StrictMath.log(Math.max(2, n));
        List<Integer> boundaries = new ArrayList<>();
        // search adds boundaries in recursion order, so they are sorted before pruning.
        search(prefix, p, minSize, threshold, 0, n, boundaries);
        Collections.sort(boundaries);
        // Removal penalty 4p ln n: p = 2 and n = 100 give about 36.8.
        double penalty = 4 * p * StrictMath.log(n);
        // Each pass finds the boundary whose removal costs least and removes it if that cost is
        // below the penalty. Passes repeat until every remaining boundary is worth at least the
        // penalty or none is left.
        while (!boundaries.isEmpty()) {
            List<Integer> cuts = cuts(boundaries, n);
            double bestGain = Double.POSITIVE_INFINITY;
            int bestIdx = -1;
            for (int k = 0; k < boundaries.size(); k++) {
                // cuts is 0, the boundaries, then n, so boundary k sits at cuts k + 1, between its
                // neighbours at cuts k and k + 2.
                int lo = cuts.get(k);
                int mid = cuts.get(k + 1);
                int hi = cuts.get(k + 2);
                // Gain is the cost of the merged segment minus the cost of the two halves; a
                // genuine mean shift lowers the halves' variance and gives a large gain.
                double gain = segmentCost(data, prefix, lo, hi)
                        - segmentCost(data, prefix, lo, mid)
                        - segmentCost(data, prefix, mid, hi);
                if (gain < bestGain) {
                    bestGain = gain;
                    bestIdx = k;
                }
            }
            if (bestIdx < 0 || bestGain >= penalty) {
                break;
            }
            boundaries.remove(bestIdx);
        }
        // Rebuilds cuts from the surviving boundaries so consecutive cuts become the segment
        // bounds.
        List<Integer> cuts = cuts(boundaries, n);
        List<Segment> segments = new ArrayList<>();
        for (int i = 0; i < cuts.size() - 1; i++) {
            segments.add(new Segment(cuts.get(i), cuts.get(i + 1)));
        }
        return segments;
    }

    /**
     * Tries every split point that leaves at least minSize rows on each side and scores it as the
     * sum over columns of the squared mean difference, scaled by sqrt(nl*nr/(nl+nr)). The best
     * point is kept only if its score reaches the threshold and some column's raw mean gap reaches
     * MIN_SHIFT. It then recurses into both halves.
     */
    private static void search(double[][] prefix, int p, int minSize, double threshold,
                               int lo, int hi, List<Integer> boundaries) {
        // The range needs room for two sides of minSize each; otherwise there is no legal split.
        if (hi - lo < 2 * minSize) {
            return;
        }
        double bestStat = Double.NEGATIVE_INFINITY;
        double bestShift = 0;
        int bestT = -1;
        for (int t = lo + minSize; t <= hi - minSize; t++) {
            int nl = t - lo;
            int nr = hi - t;
            // With 50 rows on each side the scale is sqrt(2500 / 100) = 5, so a mean gap of 0.5 in
            // one column adds (0.5 * 5)^2 = 6.25 to the score.
            double scale = Math.sqrt((double) nl * nr / (nl + nr));
            double stat = 0;
            double maxShift = 0;
            for (int c = 0; c < p; c++) {
                double left = (prefix[c][t] - prefix[c][lo]) / nl;
                double right = (prefix[c][hi] - prefix[c][t]) / nr;
                double d = (left - right) * scale;
                stat += d * d;
                maxShift = Math.max(maxShift, Math.abs(left - right));
            }
            if (stat > bestStat) {
                bestStat = stat;
                bestShift = maxShift;
                bestT = t;
            }
        }
        // bestT stays -1 only when no score compared greater than negative infinity. The MIN_SHIFT
        // test stops long ranges from splitting on statistically clear but tiny gaps.
        if (bestT < 0 || bestStat < threshold || bestShift < MIN_SHIFT) {
            return;
        }
        boundaries.add(bestT);
        search(prefix, p, minSize, threshold, lo, bestT, boundaries);
        search(prefix, p, minSize, threshold, bestT, hi, boundaries);
    }

    /**
     * Measured in the data's own units; buildHeterogeneity passes normal scores, so this is a gap
     * of 0.4 on that scale.
     */
    private static final double MIN_SHIFT = 0.4;

    private static List<Integer> cuts(List<Integer> boundaries, int n) {
        List<Integer> cuts = new ArrayList<>();
        cuts.add(0);
        cuts.addAll(boundaries);
        cuts.add(n);
        return cuts;
    }

    /**
     * Cost of one segment: for each column, its length times the log of its variance about the
     * segment mean. The 1e-9 keeps the log finite when a segment is constant, and segments shorter
     * than 2 rows cost 0. The squared deviations are rescanned on every call.
     */
    private static double segmentCost(double[][] data, double[][] prefix, int lo, int hi) {
        int len = hi - lo;
        if (len < 2) {
            return 0;
        }
        double cost = 0;
        for (int c = 0; c < data.length; c++) {
            double s = prefix[c][hi] - prefix[c][lo];
            double m = s / len;
            double ss = 0;
            for (int i = lo; i < hi; i++) {
                double d = data[c][i] - m;
                ss += d * d;
            }
            cost += len * StrictMath.log(ss / len + 1e-9);
        }
        return cost;
    }

    /**
     * Lists columns that drift with row position, then looks for concatenated blocks in the
     * analysable numeric columns. For each block split it measures the share of variance the
     * blocks explain and finds column pairs whose pooled correlation is much stronger than within
     * blocks. Drift is recorded even when block detection is skipped.
     */
    private static HeterogeneityReport buildHeterogeneity(List<ColumnProfile> columns,
                                                          List<ColumnValues> columnValues,
                                                          int totalRows) {
        List<ColumnProfile> numericCols = new ArrayList<>();
        for (ColumnProfile c : columns) {
            // Only numeric, analysable columns with a positive standard deviation take part; a
            // null sd counts as 0.
            if (c.numeric && isAnalysable(c) && (c.sd == null ? 0.0 : c.sd) > 0) {
                numericCols.add(c);
            }
        }
        List<ColumnProfile> drifting = new ArrayList<>();
        // Drift is checked over all columns with a row-order correlation, not only the eligible
        // ones, and is sorted strongest first.
        for (ColumnProfile c : columns) {
            if (c.rowOrderCorrelation != null && StrictMath.abs(c.rowOrderCorrelation) > 0.3) {
                drifting.add(c);
            }
        }
        drifting.sort((a, b) -> {
            double d = StrictMath.abs(b.rowOrderCorrelation) - StrictMath.abs(a.rowOrderCorrelation);
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });

        HeterogeneityReport report = new HeterogeneityReport();
        for (ColumnProfile c : drifting) {
            report.driftingNames.add(c.name);
            report.driftingR.add(c.rowOrderCorrelation);
        }
        // The default is one whole-file segment with detected false, returned as is when no column
        // qualifies or there are fewer than 60 rows.
        report.segments.add(new Segment(0, totalRows));
        if (numericCols.isEmpty() || totalRows < 60) {
            return report;
        }

        double[][] raw = new double[numericCols.size()][];
        for (int i = 0; i < numericCols.size(); i++) {
            ColumnProfile c = numericCols.get(i);
            ColumnValues cv = columnValues.get(c.index);
            // Missing cells are filled with the column mean so every column spans all rows and the
            // segment positions line up across columns.
            double mu = c.mean == null ? 0.0 : c.mean;
            double[] col = new double[totalRows];
            boolean[] seen = new boolean[totalRows];
            for (int k = 0; k < cv.rowIndices.size(); k++) {
                col[cv.rowIndices.get(k)] = JsCompat.toNumber(cv.strings.get(k));
                seen[cv.rowIndices.get(k)] = true;
            }
            for (int r = 0; r < totalRows; r++) {
                if (!seen[r]) {
                    col[r] = mu;
                }
            }
            raw[i] = col;
        }
        // Each column is replaced by normal scores of its ranks, so scale and extreme values weigh
        // the same in every column. With r ranks out of n, (r - 0.5)/n stays strictly between 0
        // and 1 for ranks 1 to n: 1 of 100 maps to the 0.005 quantile and 100 of 100 to 0.995.
        double[][] data = new double[raw.length][];
        for (int i = 0; i < raw.length; i++) {
            double[] r = Stats.rank(raw[i]);
            double[] scores = new double[r.length];
            for (int k = 0; k < r.length; k++) {
                scores[k] = Stats.normalQuantileStd((r[k] - 0.5) / raw[i].length);
            }
            data[i] = scores;
        }

        // The minimum block size is 25 rows or 2% of the rows, whichever is larger: 60 rows give
        // 25 and 5000 give 100.
        int minSize = (int) Math.max(25, Math.floor(totalRows * 0.02));
        List<Segment> segments = segmentRows(data, minSize);
        // A single segment means no block was found, so the report keeps detected false.
        if (segments.size() < 2) {
            return report;
        }

        // For each column, the between-block sum of squares is divided by the total sum of
        // squares; varianceExplained averages this over columns. For example, blocks explaining
        // 0.3 and 0.5 in two columns give 0.4.
        double explainedSum = 0;
        for (double[] col : data) {
            double grand = Stats.mean(col);
            double between = 0;
            double total = 0;
            for (Segment s : segments) {
                double[] slice = Arrays.copyOfRange(col, s.start, s.end);
                double m = Stats.mean(slice);
                between += slice.length * (m - grand) * (m - grand);
            }
            for (double v : col) {
                total += (v - grand) * (v - grand);
            }
            explainedSum += total > 0 ? between / total : 0;
        }
        double varianceExplained = explainedSum / data.length;

        // Pairs are tested on the mean-filled values, not the scores, and only when the pooled |r|
        // is at least 0.25. The within figure averages |r| over blocks of at least 12 rows,
        // weighted by size. A pair is flagged when the pooled |r| exceeds 2.5 × within + 0.15:
        // pooled 0.6 with within 0.1 clears 0.4, but within 0.2 needs 0.65.
        List<InflatedPair> inflated = new ArrayList<>();
        for (int i = 0; i < numericCols.size(); i++) {
            for (int j = i + 1; j < numericCols.size(); j++) {
                double pooled = Stats.pearson(raw[i], raw[j]);
                if (StrictMath.abs(pooled) < 0.25) {
                    continue;
                }
                double weighted = 0;
                double weight = 0;
                for (Segment s : segments) {
                    if (s.size < 12) {
                        continue;
                    }
                    double r = Stats.pearson(Arrays.copyOfRange(raw[i], s.start, s.end),
                            Arrays.copyOfRange(raw[j], s.start, s.end));
                    weighted += StrictMath.abs(r) * s.size;
                    weight += s.size;
                }
                double withinMean = weight > 0 ? weighted / weight : 0;
                if (StrictMath.abs(pooled) > 2.5 * withinMean + 0.15) {
                    inflated.add(new InflatedPair(numericCols.get(i).name, numericCols.get(j).name,
                            pooled, withinMean));
                }
            }
        }
        inflated.sort((a, b) -> {
            double d = StrictMath.abs(b.pooled) - StrictMath.abs(a.pooled);
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });

        // detected is set only here, after at least two segments, and at most 12 flagged pairs are
        // kept, strongest pooled first.
        report.detected = true;
        report.segments = segments;
        report.varianceExplained = varianceExplained;
        report.inflatedPairs = new ArrayList<>(inflated.subList(0, Math.min(12, inflated.size())));
        return report;
    }

    /**
     * Takes up to the 10 strongest partial-correlation pairs with |r| of at least 0.2. For each,
     * it recomputes the plain Pearson correlation on pairwise-complete rows, then again after
     * removing rows in either column's outer 2.5% tails. A pair is reported when trimming removes
     * more than 40% of |r|: full 0.5 trimmed to 0.2 is a drop of 0.6.
     */
    private static List<FragilityFinding> buildFragility(List<ColumnProfile> columns,
                                                          List<ColumnValues> columnValues,
                                                          int totalRows,
                                                          PowerReport power) {
        // Lookup by header name; if two columns share a name, the later one is kept.
        Map<String, ColumnProfile> byName = new LinkedHashMap<>();
        for (ColumnProfile c : columns) {
            byName.put(c.name, c);
        }
        List<FragilityFinding> out = new ArrayList<>();
        for (PartialCorrelationCell pair : power.partials.subList(0, Math.min(10, power.partials.size()))) {
            ColumnProfile ca = byName.get(pair.a);
            ColumnProfile cb = byName.get(pair.b);
            if (ca == null || cb == null || StrictMath.abs(pair.r) < 0.2) {
                continue;
            }
            Dense ma = new Dense(columnValues.get(ca.index), totalRows);
            Dense mb = new Dense(columnValues.get(cb.index), totalRows);
            double[] xsAll = new double[totalRows];
            double[] ysAll = new double[totalRows];
            int k = 0;
            for (int r = 0; r < totalRows; r++) {
                if (ma.present[r] && mb.present[r]) {
                    xsAll[k] = ma.values[r];
                    ysAll[k] = mb.values[r];
                    k++;
                }
            }
            // At least 40 shared rows are needed before trimming, and at least 20 must remain
            // afterwards.
            if (k < 40) {
                continue;
            }
            double[] xs = Arrays.copyOf(xsAll, k);
            double[] ys = Arrays.copyOf(ysAll, k);
            double full = Stats.pearson(xs, ys);
            double[] sortedX = Stats.sorted(xs);
            double[] sortedY = Stats.sorted(ys);
            double xLo = Stats.quantileSorted(sortedX, 0.025);
            double xHi = Stats.quantileSorted(sortedX, 0.975);
            double yLo = Stats.quantileSorted(sortedY, 0.025);
            double yHi = Stats.quantileSorted(sortedY, 0.975);
            double[] tx = new double[k];
            double[] ty = new double[k];
            int t = 0;
            for (int i = 0; i < k; i++) {
                // A row is removed if either coordinate lies in a tail, so up to about 10% of rows
                // can go; rowsRemoved records k - t.
                if (xs[i] < xLo || xs[i] > xHi || ys[i] < yLo || ys[i] > yHi) {
                    continue;
                }
                tx[t] = xs[i];
                ty[t] = ys[i];
                t++;
            }
            if (t < 20) {
                continue;
            }
            double trimmed = Stats.pearson(Arrays.copyOf(tx, t), Arrays.copyOf(ty, t));
            // A near-zero full correlation gives a drop of 0, so it cannot be flagged.
            double drop = StrictMath.abs(full) > 1e-9
                    ? 1 - StrictMath.abs(trimmed) / StrictMath.abs(full) : 0;
            if (drop > 0.4) {
                out.add(new FragilityFinding(pair.a, pair.b, full, trimmed, drop, k - t));
            }
        }
        out.sort((a, b) -> {
            double d = b.drop - a.drop;
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });
        return out;
    }

    /**
     * Estimates whether the rows support probability tables at 1 to 3 parents. The state count s
     * is the rounded mean over analysable columns, with continuous columns counted as assumedBins
     * and others as their distinct count, at least 2. Each level needs s^parents × (s - 1)
     * parameters and is adequate at 10 or more rows per parameter. With s = 5 and 2 parents that
     * is 100 parameters, so 800 basis rows give 8 per parameter, which is not enough.
     */
    private static FeasibilityReport buildFeasibility(List<ColumnProfile> columns, int totalRows,
                                                      int completeRows, int assumedBins) {
        List<ColumnProfile> analysable = new ArrayList<>();
        for (ColumnProfile c : columns) {
            if (isAnalysable(c)) {
                analysable.add(c);
            }
        }
        double[] stateCounts = new double[analysable.size()];
        double[] ns = new double[analysable.size()];
        for (int i = 0; i < stateCounts.length; i++) {
            ColumnProfile c = analysable.get(i);
            stateCounts[i] = c.continuous ? assumedBins : Math.max(2, c.distinct);
            ns[i] = c.n;
        }
        double meanStates = stateCounts.length > 0 ? Stats.mean(stateCounts) : 2;
        int s = (int) Math.max(2, JsCompat.round(meanStates));
        int perColumn = analysable.isEmpty() ? 0 : (int) JsCompat.round(
                Stats.median(ns));
        // The basis switches to the median per-column observed count when complete rows are under
        // half of it; 300 complete rows against a median of 900 observed uses 900.
        boolean usePerColumn = completeRows < 0.5 * perColumn;

        FeasibilityReport report = new FeasibilityReport();
        report.rows = totalRows;
        report.completeRows = completeRows;
        report.basisRows = usePerColumn ? perColumn : completeRows;
        report.basis = usePerColumn ? "per-column" : "complete";
        report.meanStates = meanStates;
        for (int parents = 1; parents <= 3; parents++) {
            double freeParameters = JsCompat.pow(s, parents) * (s - 1);
            double rowsPerParameter = freeParameters > 0
                    ? (double) report.basisRows / freeParameters : 0.0;
            report.levels.add(new FeasibilityLevel(parents, s, freeParameters, rowsPerParameter,
                    rowsPerParameter >= 10));
        }
        // The recommended bin count comes from the basis rows alone.
        report.recommendedBins = Discretizer.feasibleMaxBins(report.basisRows);
        return report;
    }

    /**
     * Finds groups of columns that go missing together more often than independent gaps would.
     * Each row is encoded as a string of 1s and 0s, one character per column, and identical
     * strings are counted. Patterns with at least two missing columns are kept when they occur in
     * at least 20 rows and at least 0.5% of rows, with an expected count of at least 0.5 and at
     * least three times that expectation. The survivors are sorted by that ratio and capped at 6.
     */
    private static MissingnessReport buildMissingness(CsvTable table, List<ColumnProfile> columns,
                                                      java.util.Set<String> tokens) {
        MissingnessReport report = new MissingnessReport();
        int n = table.rowCount();
        if (n == 0 || columns.isEmpty()) {
            return report;
        }
        double[] rates = new double[columns.size()];
        for (int i = 0; i < rates.length; i++) {
            rates[i] = (double) columns.get(i).missing / n;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder();
        for (int r = 0; r < n; r++) {
            key.setLength(0);
            for (ColumnProfile c : columns) {
                // Cells are retested with the same trim and lower-case rule that extractColumn
                // used, so the key agrees with each column's missing count. Position i in the key
                // is the i-th profiled column.
                key.append(isMissingValue(JsCompat.trim(cellText(table, r, c.index)), tokens) ? '1' : '0');
            }
            String k = key.toString();
            counts.put(k, counts.getOrDefault(k, 0) + 1);
        }
        List<MissingnessPattern> structural = report.structural;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String k = e.getKey();
            int count = e.getValue();
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < k.length(); i++) {
                if (k.charAt(i) == '1') {
                    idx.add(i);
                }
            }
            if (idx.size() < 2) {
                continue;
            }
            // Expected share under independence: the product of each column's missing rate where
            // the key has 1, and one minus the rate where it has 0. With rates 0.1, 0.2 and 0 and
            // pattern 110, p = 0.1 × 0.2 × 1 = 0.02; over 1000 rows that is 20 expected, so 80
            // observed gives a ratio of 4 and the pattern is kept.
            double p = 1;
            for (int i = 0; i < k.length(); i++) {
                p *= k.charAt(i) == '1' ? rates[i] : 1 - rates[i];
            }
            double expected = p * n;
            if (count >= 20 && (double) count / n >= 0.005 && expected >= 0.5
                    && count / expected >= 3) {
                List<String> names = new ArrayList<>();
                for (int i : idx) {
                    names.add(columns.get(i).name);
                }
                structural.add(new MissingnessPattern(names, count, expected));
            }
        }
        structural.sort((a, b) -> {
            double d = b.count / b.expected - a.count / a.expected;
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });
        while (structural.size() > 6) {
            structural.remove(structural.size() - 1);
        }
        // patternCount covers every distinct row pattern, including those with no or one missing
        // column.
        report.patternCount = counts.size();
        return report;
    }

    /**
     * One decimal below 10%, whole percent otherwise: 0.053 gives "5.3%" and 0.42 gives "42%".
     */
    private static String pct(double x) {
        return JsCompat.toFixed(x * 100, x < 0.1 ? 1 : 0) + "%";
    }

    private static String num(double x) {
        return num(x, 2);
    }

    /**
     * Whole numbers print unchanged; others are rounded to dp decimals, so 0.4567 prints as 0.46.
     */
    private static String num(double x, int dp) {
        return JsCompat.isInteger(x) ? JsCompat.numberToString(x)
                : JsCompat.numberToString(
                        JsCompat.round(x * JsCompat.pow(10, dp)) / JsCompat.pow(10, dp));
    }

    /**
     * Inserts thousands separators into whole numbers: 1234567 becomes "1,234,567" and -1234
     * becomes "-1,234". Fractional values and magnitudes of 1e21 or more are printed as they are.
     */
    static String grouped(double x) {
        if (!JsCompat.isInteger(x) || StrictMath.abs(x) >= 1e21) {
            return JsCompat.numberToString(x);
        }
        String digits = JsCompat.numberToString(StrictMath.abs(x));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before digit i when the digits left from i are a multiple of three; for
            // "1234", i = 1 leaves 3, giving "1,234".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return (x < 0 ? "-" : "") + out;
    }

    // ----- findings -------------------------------------------------------

    private static List<String> names(List<ColumnProfile> columns) {
        List<String> out = new ArrayList<>();
        for (ColumnProfile c : columns) {
            out.add(c.name);
        }
        return out;
    }

    /**
     * Action without a payload.
     */
    private static ProfileAction action(String kind, String label, List<String> columns) {
        return new ProfileAction(kind, label, columns, null);
    }

    /**
     * Action carrying a single key and value, such as the token to treat as missing or the number
     * of bins.
     */
    private static ProfileAction action(String kind, String label, List<String> columns,
                                        String key, Object value) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(key, value);
        return new ProfileAction(kind, label, columns, payload);
    }

    /**
     * Returns a mutable copy so callers can append more actions.
     */
    private static java.util.List<ProfileAction> actions(ProfileAction... list) {
        return new ArrayList<>(Arrays.asList(list));
    }

    private static List<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Singular for 0 or 1, plural above 1.
     */
    private static String plural(int n, String one, String many) {
        return n > 1 ? many : one;
    }

    /**
     * Text columns have no min or max, so NaN is passed in their place.
     */
    private static Kind rowIdentity(ColumnProfile c) {
        return RowIdentity.of(c.numeric, c.integer, c.distinct, c.n,
                c.min == null ? Double.NaN : c.min,
                c.max == null ? Double.NaN : c.max);
    }

    /**
     * Turns a fully built profile into findings: structural column problems, missing values and
     * co-missingness, missing-token and stray-text issues, distribution shape, redundancy, power,
     * determinism, heterogeneity, fragility and feasibility. Every report field on the profile
     * must be set, as profile() and withIdentities do. A "clean" finding is added only when
     * nothing else was raised, and the list is then ordered by severity.
     */
    static List<ProfileFinding> buildFindings(DataProfile profile, ProfileOptions opts) {
        List<ProfileFinding> f = new ArrayList<>();
        List<ColumnProfile> columns = profile.columns;
        int rows = profile.rows;
        AssociationReport associations = profile.associations;
        PowerReport power = profile.power;
        HeterogeneityReport heterogeneity = profile.heterogeneity;
        List<FragilityFinding> fragility = profile.fragility;
        FeasibilityReport feasibility = profile.feasibility;

        List<ColumnProfile> identifiers = new ArrayList<>();
        List<ColumnProfile> constants = new ArrayList<>();
        List<ColumnProfile> nearConstant = new ArrayList<>();
        List<ColumnProfile> highCard = new ArrayList<>();
        List<ColumnProfile> allDistinct = new ArrayList<>();
        for (ColumnProfile c : columns) {
            // The lists are filled independently, so one column can appear in several findings,
            // such as a distinct whole-number column that is also an identifier.
            if (rowIdentity(c) == Kind.ALL_DISTINCT) {
                allDistinct.add(c);
            }
            // Identifier columns that hold stray text are left to the stray-text finding instead.
            if (c.role.equals("identifier") && c.stray == null) {
                identifiers.add(c);
            }
            if (c.role.equals("constant") || c.role.equals("empty")) {
                constants.add(c);
            }
            // Near-constant needs over 98% of observed cells on one value and more than 50
            // observed values; 99 of 100 qualifies.
            if (!c.role.equals("constant") && !c.role.equals("empty") && !c.role.equals("identifier")
                    && c.modeShare > 0.98 && c.n > 50) {
                nearConstant.add(c);
            }
            // High cardinality applies only to text-typed categorical columns with more than 20
            // distinct values and no stray text.
            if (c.role.equals("categorical") && c.distinct > 20 && c.stray == null) {
                highCard.add(c);
            }
        }

        if (!identifiers.isEmpty()) {
            f.add(new ProfileFinding("identifier-columns", "warning", "structure",
                    identifiers.size() + " column" + plural(identifiers.size(), " looks", "s look")
                            + " like a row identifier",
                    String.join(", ", names(identifiers)) + ": a different value in almost every row."
                            + " An identifier says nothing about the process, but discovery still tries to"
                            + " fit it. It\u2019s left out of the analysis here.",
                    names(identifiers), actions(action("dropColumn", "Drop these columns", names(identifiers)))));
        }

        if (!allDistinct.isEmpty()) {
            f.add(new ProfileFinding("distinct-columns", "warning", "structure",
                    allDistinct.size() + " column" + plural(allDistinct.size(), " has", "s have")
                            + " a different whole number in every row",
                    String.join(", ", names(allDistinct)) + ": no value repeats. That can be a genuine"
                            + " quantity, or a code or id that only looks like one. If it is a code, a model"
                            + " learns nothing from it, and read as categories it makes a state per row that"
                            + " discovery cannot finish with. Drop it if it is not a measurement.",
                    names(allDistinct), actions(action("dropColumn", "Drop these columns", names(allDistinct)))));
        }

        if (!constants.isEmpty()) {
            f.add(new ProfileFinding("constant-columns", "warning", "structure",
                    constants.size() + " column" + plural(constants.size(), " carries", "s carry")
                            + " no information",
                    String.join(", ", names(constants)) + ": the same value, or no value, in every row."
                            + " Discovery keeps such a column in the model, linked only where your knowledge"
                            + " says so. Dropping it here removes it from the model too.",
                    names(constants), actions(action("dropColumn", "Drop these columns", names(constants)))));
        }

        if (!nearConstant.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (ColumnProfile c : nearConstant) {
                parts.add(c.name + " (" + pct(c.modeShare) + " one value)");
            }
            f.add(new ProfileFinding("near-constant-columns", "info", "structure",
                    nearConstant.size() + " near-constant column" + plural(nearConstant.size(), "", "s"),
                    String.join(", ", parts) + ". The rare values have almost no rows behind them, so"
                            + " there\u2019s little to learn from.",
                    names(nearConstant), null));
        }

        if (!highCard.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (ColumnProfile c : highCard) {
                parts.add(c.name + " (" + c.distinct + " states)");
            }
            f.add(new ProfileFinding("high-cardinality", "warning", "feasibility",
                    highCard.size() + " high-cardinality categorical column" + plural(highCard.size(), "", "s"),
                    String.join(", ", parts) + ". A column with this many categories needs a very large"
                            + " probability table. With one parent of "
                            + JsCompat.numberToString(JsCompat.round(feasibility.meanStates))
                            + " states, that\u2019s thousands of parameters against "
                            + grouped(feasibility.basisRows) + " usable rows.",
                    names(highCard), null));
        }

        // Columns over 5% missing, worst first; the finding becomes a warning when the worst is
        // over 40%, and only the first six are named, with a count of the rest.
        List<ColumnProfile> missingCols = new ArrayList<>();
        for (ColumnProfile c : columns) {
            if (c.missingPct > 0.05) {
                missingCols.add(c);
            }
        }
        missingCols.sort((a, b) -> {
            double d = b.missingPct - a.missingPct;
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });
        if (!missingCols.isEmpty()) {
            ColumnProfile worst = missingCols.get(0);
            List<String> parts = new ArrayList<>();
            for (ColumnProfile c : missingCols.subList(0, Math.min(6, missingCols.size()))) {
                parts.add(c.name + " " + pct(c.missingPct));
            }
            f.add(new ProfileFinding("missing-values", worst.missingPct > 0.4 ? "warning" : "info", "quality",
                    missingCols.size() + " column" + plural(missingCols.size(), " has", "s have")
                            + " more than 5% missing",
                    String.join(", ", parts)
                            + (missingCols.size() > 6 ? ", and " + (missingCols.size() - 6) + " more" : "")
                            + ". Probability Learning can learn from rows with gaps, so imputing is usually"
                            + " worse. Imputing invents values and treats them as observed.",
                    names(missingCols),
                    actions(action("keepIncompleteRows", "Keep the gaps", null),
                            action("imputeColumn", "Impute anyway", names(missingCols)))));
        }

        // ----- co-missingness (structured missingness) -----
        List<MissingnessPattern> structural = profile.missingness.structural;
        // The first pattern has the highest observed-to-expected ratio and is the one described;
        // the actions cover every column in any pattern, in first-seen order.
        if (!structural.isEmpty()) {
            MissingnessPattern worst = structural.get(0);
            java.util.Set<String> involvedSet = new LinkedHashSet<>();
            for (MissingnessPattern x : structural) {
                involvedSet.addAll(x.columns);
            }
            List<String> involved = new ArrayList<>(involvedSet);
            f.add(new ProfileFinding("missing-together", "warning", "quality",
                    (structural.size() == 1 ? "A group of columns goes" : structural.size() + " groups of columns go")
                            + " missing together",
                    String.join(", ", worst.columns) + " are missing in the same "
                            + grouped(worst.count) + " rows, "
                            + JsCompat.numberToString(JsCompat.round(worst.count / worst.expected))
                            + "\u00d7 more often than chance (about "
                            + grouped(JsCompat.round(worst.expected))
                            + "). Gaps that occur together usually share a cause, and ignoring it can bias"
                            + " what\u2019s learned from those rows. Making missing its own state lets"
                            + " structure discovery find that cause.",
                    involved,
                    actions(action("markMissingAsState", "Make missing an explicit state", involved),
                            action("reviewPair", "Look at the patterns", new ArrayList<>()))));
        }

        // ----- data-quality issues (missing tokens, stray text) -----
        List<ColumnProfile> strayColumns = new ArrayList<>();
        // Stray values are offered as missing tokens once each, deduplicated case-insensitively,
        // keeping the first spelling seen.
        for (ColumnProfile c : columns) {
            if (c.stray != null) {
                strayColumns.add(c);
            }
        }
        if (!strayColumns.isEmpty()) {
            List<String> details = new ArrayList<>();
            Map<String, String> offered = new LinkedHashMap<>();
            for (ColumnProfile c : strayColumns) {
                List<String> values = new ArrayList<>();
                for (StrayText.Value v : c.stray) {
                    values.add("\u201c" + v.getValue() + "\u201d (" + grouped(v.getRows()) + " row"
                            + plural(v.getRows(), "", "s") + ")");
                    offered.putIfAbsent(JsCompat.toLowerCase(v.getValue()), v.getValue());
                }
                details.add(c.name + ": " + String.join(", ", values));
            }
            List<ProfileAction> strayActions = new ArrayList<>();
            for (String t : offered.values()) {
                strayActions.add(action("addMissingToken", "Treat \u201c" + t + "\u201d as missing", null,
                        "token", t));
            }
            int n = strayColumns.size();
            f.add(new ProfileFinding("stray-text", "warning", "quality",
                    n + " column" + plural(n, " of numbers holds", "s of numbers hold")
                            + " a few text values",
                    String.join("; ", details) + ". One text value makes the whole column text, so it\u2019s"
                            + " read as categories rather than numbers. If the text marks a missing value,"
                            + " treat it as missing and the column is read as numbers again.",
                    names(strayColumns), strayActions));
        }
        if (!profile.missingTokenCandidates.isEmpty()) {
            List<String> quoted = new ArrayList<>();
            List<ProfileAction> tokenActions = new ArrayList<>();
            for (String t : profile.missingTokenCandidates) {
                quoted.add("\u201c" + t + "\u201d");
                tokenActions.add(action("addMissingToken", "Treat \u201c" + t + "\u201d as missing", null,
                        "token", t));
            }
            f.add(new ProfileFinding("missing-token-candidates", "warning", "quality",
                    "Values that look like missing markers are being read as data",
                    "Found " + String.join(", ", quoted) + " in the cells. They\u2019re read as ordinary"
                            + " categories, so a missing value becomes an extra category in its column.",
                    null, tokenActions));
        }

        // With no rows the share defaults to 1, so the finding is skipped. Below 60% complete it
        // is a warning, and below 30% it is critical.
        double completePct = rows > 0 ? (double) profile.completeRows / rows : 1;
        if (completePct < 0.6 && rows > 0) {
            f.add(new ProfileFinding("few-complete-rows", completePct < 0.3 ? "critical" : "warning", "quality",
                    "Only " + pct(completePct) + " of rows are complete",
                    grouped(profile.completeRows) + " of " + grouped(rows)
                            + " rows have every column observed. The partial correlations and power figures"
                            + " on this page use only these rows. Probability Learning can still learn from"
                            + " the incomplete ones.",
                    null, actions(action("keepIncompleteRows", "Keep incomplete rows", null))));
        }

        List<ColumnProfile> skewed = new ArrayList<>();
        List<ColumnProfile> outlierCols = new ArrayList<>();
        for (ColumnProfile c : columns) {
            // Skew needs a continuous column, |skew| above 2 and no zero or negative values; a
            // null count is treated as 1, so such columns are excluded.
            if (c.continuous && StrictMath.abs(c.skew == null ? 0.0 : c.skew) > 2 && (c.nonPositive == null ? 1 : c.nonPositive) == 0) {
                skewed.add(c);
            }
            // Heavy tail means more than 2% of observed values lie outside the Tukey fences.
            if (c.continuous && (double) (c.outliers == null ? 0 : c.outliers) / Math.max(1, c.n) > 0.02) {
                outlierCols.add(c);
            }
        }
        if (!skewed.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (ColumnProfile c : skewed) {
                parts.add(c.name + " (skew " + num(c.skew == null ? 0.0 : c.skew, 1) + ")");
            }
            f.add(new ProfileFinding("skewed-columns", "info", "quality",
                    skewed.size() + " strongly skewed column" + plural(skewed.size(), "", "s"),
                    String.join(", ", parts) + ". All values are positive, so a log transform is possible."
                            + " Equal-width binning would leave bins empty in the tail. Equal frequency or"
                            + " Dynamic binning uses them better.",
                    names(skewed),
                    actions(action("setBinning", "Bin these by equal frequency", names(skewed),
                                    "mode", "equalFrequency"),
                            action("reviewDistribution", "Look at the distribution", list(skewed.get(0).name)))));
        }
        if (!outlierCols.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (ColumnProfile c : outlierCols.subList(0, Math.min(6, outlierCols.size()))) {
                parts.add(c.name + " (" + c.outliers + " beyond 1.5\u00d7IQR)");
            }
            f.add(new ProfileFinding("outliers", "info", "quality",
                    outlierCols.size() + " column" + plural(outlierCols.size(), " has", "s have")
                            + " a heavy tail",
                    String.join(", ", parts) + ". Check them before binning. A few extreme rows can"
                            + " take a whole bin.",
                    names(outlierCols),
                    actions(action("reviewDistribution", "Look at the distribution",
                            list(outlierCols.get(0).name)))));
        }

        List<String[]> redundant = new ArrayList<>();
        List<Double> redundantM = new ArrayList<>();
        // Near-duplicates are cells with magnitude above 0.95 and q under alpha; the drop action
        // lists the second column of each pair.
        for (AssociationCell c : associations.cells) {
            if (c.magnitude > 0.95 && c.q < opts.alpha) {
                redundant.add(new String[]{associations.labels.get(c.i), associations.labels.get(c.j)});
                redundantM.add(c.magnitude);
            }
        }
        if (!redundant.isEmpty()) {
            List<String> parts = new ArrayList<>();
            List<String> both = new ArrayList<>();
            List<String> seconds = new ArrayList<>();
            for (int k = 0; k < redundant.size(); k++) {
                parts.add(redundant.get(k)[0] + " \u2194 " + redundant.get(k)[1]
                        + " (" + num(redundantM.get(k)) + ")");
                both.add(redundant.get(k)[0]);
                both.add(redundant.get(k)[1]);
                seconds.add(redundant.get(k)[1]);
            }
            f.add(new ProfileFinding("redundant-columns", "warning", "redundancy",
                    redundant.size() + " near-duplicate column pair" + plural(redundant.size(), "", "s"),
                    String.join(", ", parts) + ". Two columns with the same information split the evidence"
                            + " between them and give the search two equally good, conflicting answers.",
                    both, actions(action("dropColumn", "Drop one of each pair", seconds))));
        }

        List<AssociationCell> nonLinear = new ArrayList<>();
        for (AssociationCell c : associations.cells) {
            // Only numeric pairs qualify, when |Spearman| exceeds |Pearson| by more than 0.2:
            // Pearson 0.55 with Spearman 0.85 is listed.
            if (c.measure.equals("pearson") && c.spearman != null
                    && StrictMath.abs(c.spearman) - StrictMath.abs(c.signed == null ? 0.0 : c.signed) > 0.2) {
                nonLinear.add(c);
            }
        }
        if (!nonLinear.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (AssociationCell c : nonLinear.subList(0, Math.min(5, nonLinear.size()))) {
                parts.add(associations.labels.get(c.i) + " \u2194 " + associations.labels.get(c.j)
                        + " (Pearson " + num(c.signed == null ? 0.0 : c.signed)
                        + ", Spearman " + num(c.spearman == null ? 0.0 : c.spearman) + ")");
            }
            List<String> cols = new ArrayList<>();
            for (AssociationCell c : nonLinear) {
                cols.add(associations.labels.get(c.i));
                cols.add(associations.labels.get(c.j));
            }
            f.add(new ProfileFinding("non-linear-pairs", "info", "redundancy",
                    nonLinear.size() + " pair" + plural(nonLinear.size(), " is", "s are")
                            + " monotone but not linear",
                    String.join(", ", parts) + ". Linear correlation understates these. Binning these"
                            + " columns captures the relationship that a linear measure misses.",
                    cols,
                    actions(action("reviewPair", "Plot this pair",
                            list(associations.labels.get(nonLinear.get(0).i),
                                    associations.labels.get(nonLinear.get(0).j))))));
        }

        int numericPairs = power.partials.size();
        // Shown only when partial correlations exist; it is a warning when over 70% of pairs are
        // below the floor or the floor itself exceeds 0.2.
        if (power.n > 0 && numericPairs > 0) {
            double share = (double) power.pairsBelowFloor / numericPairs;
            f.add(new ProfileFinding("detectability-floor",
                    share > 0.7 || power.floor > 0.2 ? "warning" : "info",
                    "power",
                    "Below |r| = " + num(power.floor, 3) + ", nothing is detectable at this sample size",
                    "With " + grouped(power.n) + " complete rows and " + power.conditioningSize
                            + " columns held fixed, " + power.pairsBelowFloor + " of " + numericPairs
                            + " column pairs (" + pct(share)
                            + ") have a partial correlation under that floor. These pairs can\u2019t be"
                            + " detected, but they may still be related. "
                            + (power.floor > 0.1
                            ? "Detecting |r| = 0.1 would need about " + grouped(power.nFor01)
                            + " rows. The limit is the data, so another algorithm won\u2019t help."
                            : "Effects of |r| = 0.1 and above are detectable with this data."),
                    null, null));
        }

        List<DeterministicIdentity> identities = profile.identities;
        List<PartitionedIdentity> partitioned = profile.partitionedIdentities;

        // Ordered pairs of names among each identity's child and terms, joined with a space, in
        // both directions. A saturated partial pair found here is already explained by an identity
        // and is not reported again as collinear.
        java.util.Set<String> explained = new HashSet<>();
        for (DeterministicIdentity id : identities) {
            List<String> members = new ArrayList<>();
            members.add(id.getChild());
            for (IdentityTerm t : id.getTerms()) {
                members.add(t.getColumn());
            }
            for (String a : members) {
                for (String b : members) {
                    if (!a.equals(b)) {
                        explained.add(a + " " + b);
                    }
                }
            }
        }

        // The partition columns are collected without duplicates across all partitioned
        // identities.
        if (!partitioned.isEmpty()) {
            List<String> parts = new ArrayList<>();
            java.util.Set<String> partitionColumns = new LinkedHashSet<>();
            java.util.Set<String> cols = new LinkedHashSet<>();
            for (PartitionedIdentity p : partitioned) {
                parts.add(p.getChild() + " (" + p.getExpression() + ")");
                partitionColumns.add(p.getPartitionColumn());
                cols.add(p.getChild());
                cols.add(p.getPartitionColumn());
            }
            f.add(new ProfileFinding("partitioned-deterministic", "warning", "determinism",
                    partitioned.size() + " column" + plural(partitioned.size(), " is", "s are")
                            + " computed by a formula that changes with another column",
                    String.join("; ", parts) + ". The formula is exact within each category of "
                            + String.join(", ", partitionColumns) + ", with different coefficients in each."
                            + " Discovery alone can\u2019t recover it exactly. As a partitioned"
                            + " expression, the model calculates each row the way the data does.",
                    new ArrayList<>(cols), null));
        }

        // fillable sums the reconstructable cells across identities. A child counts as heavily
        // reconstructed when its fillable rows exceed a third of all rows: 400 of 1000 qualifies.
        if (!identities.isEmpty()) {
            int fillable = 0;
            java.util.Set<String> derivedSet = new java.util.LinkedHashSet<>();
            List<String> heavilyReconstructed = new ArrayList<>();
            List<String> expressions = new ArrayList<>();
            boolean allExact = true;
            for (DeterministicIdentity i : identities) {
                fillable += i.getFillableRows();
                derivedSet.add(i.getChild());
                if (rows > 0 && (double) i.getFillableRows() / rows > 1.0 / 3) {
                    heavilyReconstructed.add(i.getChild());
                }
                expressions.add(i.getExpression());
                allExact = allExact && i.isExact();
            }
            List<String> derived = new ArrayList<>(derivedSet);
            // The closing sentence depends on whether any cells can be filled and whether any
            // column would be mostly calculated.
            String tail = fillable > 0
                    ? ", and " + grouped(fillable) + " missing cell"
                    + (fillable > 1 ? "s" : "") + " can be reconstructed from the relation"
                    + (!heavilyReconstructed.isEmpty()
                    ? ". For " + String.join(", ", heavilyReconstructed) + ", that\u2019s more than a third of"
                    + " the column, so most of its values would be calculated."
                    : ". Reconstruct training data only. A held-out value filled from the relation is"
                    + " predicted perfectly, so its score would be too good.") : ".";
            List<ProfileAction> idActions = new ArrayList<>();
            if (fillable > 0) {
                idActions.add(action("fillDeterministic",
                        "Reconstruct " + grouped(fillable) + " missing value" + (fillable > 1 ? "s" : ""), null));
            }
            if (!heavilyReconstructed.isEmpty()) {
                idActions.add(action("reviewDistribution", "Look at the distribution",
                        list(heavilyReconstructed.get(0))));
            }
            idActions.add(action("dropDerived", "Drop the computed columns", derived));
            f.add(new ProfileFinding("deterministic-columns", "warning", "determinism",
                    identities.size() + " column" + plural(identities.size(), " is", "s are")
                            + " computed from other columns",
                    String.join("; ", expressions) + ". "
                            + (allExact ? "These hold exactly" : "These hold to the precision of the file")
                            + " in every row where they can be checked ("
                            + grouped(identities.get(0).getRowsChecked()) + " for the first)."
                            + " Discovery can\u2019t learn a calculated column well. It links it to its"
                            + " inputs and to everything related to them. As an expression, it\u2019s"
                            + " exact in the model" + tail,
                    derived, idActions));
        }

        // Saturated pairs with |r| above 0.995 are reported unless an identity already covers
        // them.
        List<PartialCorrelationCell> saturated = new ArrayList<>();
        for (PartialCorrelationCell x : power.partials) {
            if (x.saturated && !explained.contains(x.a + " " + x.b)) {
                saturated.add(x);
            }
        }
        if (!saturated.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (PartialCorrelationCell x : saturated.subList(0, Math.min(5, saturated.size()))) {
                parts.add(x.a + " \u2013 " + x.b);
            }
            List<String> cols = new ArrayList<>();
            for (PartialCorrelationCell x : saturated) {
                cols.add(x.a);
                cols.add(x.b);
            }
            f.add(new ProfileFinding("collinear-given-rest", "warning", "redundancy",
                    saturated.size() + " pair" + plural(saturated.size(), " is", "s are")
                            + " collinear given the other variables",
                    String.join(", ", parts)
                            + (saturated.size() > 5 ? ", and " + (saturated.size() - 5) + " more" : "")
                            + ". Their partial correlation is at the maximum, so one column is almost"
                            + " exactly a function of the others, such as a total and its parts. Discovery"
                            + " will spend its search on these links. Such a column usually belongs in the"
                            + " model as an expression.",
                    cols, null));
        }

        // Blocks take precedence: drift is reported only when no blocks were detected. Blocks are
        // critical when pooling inflates some pair and a warning otherwise.
        if (heterogeneity.detected) {
            List<String> sizes = new ArrayList<>();
            for (Segment s : heterogeneity.segments.subList(0,
                    Math.min(10, heterogeneity.segments.size()))) {
                sizes.add(Integer.toString(s.size));
            }
            String pooling;
            if (!heterogeneity.inflatedPairs.isEmpty()) {
                List<String> parts = new ArrayList<>();
                for (InflatedPair p : heterogeneity.inflatedPairs.subList(0,
                        Math.min(3, heterogeneity.inflatedPairs.size()))) {
                    parts.add(p.a + "\u2013" + p.b + " is " + num(p.pooled) + " pooled but " + num(p.withinMean)
                            + " within blocks");
                }
                pooling = "Pooling the blocks creates associations: " + String.join("; ", parts)
                        + ". Structure discovery on the whole file will return a dense, confident, wrong model.";
            } else {
                pooling = "Check whether the blocks are cohorts, batches or sites before combining them.";
            }
            f.add(new ProfileFinding("heterogeneity",
                    !heterogeneity.inflatedPairs.isEmpty() ? "critical" : "warning",
                    "heterogeneity",
                    "This file looks like " + heterogeneity.segments.size() + " concatenated blocks",
                    "The mean shifts at " + (heterogeneity.segments.size() - 1) + " points in the row order"
                            + " (block sizes " + String.join(", ", sizes)
                            + (heterogeneity.segments.size() > 10 ? ", \u2026" : "") + "). The block explains "
                            + pct(heterogeneity.varianceExplained)
                            + " of the variance in a typical column, and no column records it. " + pooling,
                    null, actions(action("reviewSegments", "Show the block boundaries", null))));
        } else if (!heterogeneity.driftingNames.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < Math.min(5, heterogeneity.driftingNames.size()); i++) {
                parts.add(heterogeneity.driftingNames.get(i) + " (r = "
                        + num(heterogeneity.driftingR.get(i)) + " against row index)");
            }
            int count = heterogeneity.driftingNames.size();
            f.add(new ProfileFinding("row-order-drift", "info", "heterogeneity",
                    count + " column" + plural(count, " drifts", "s drift") + " with row position",
                    String.join(", ", parts) + ". Row order carries information, so the file may be"
                            + " sorted or collected over time. Several discovery algorithms assume row"
                            + " order doesn\u2019t matter.",
                    new ArrayList<>(heterogeneity.driftingNames), null));
        }

        // Fragility is already sorted by drop, so the first entry is the pair offered for
        // plotting.
        if (!fragility.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (FragilityFinding x : fragility.subList(0, Math.min(4, fragility.size()))) {
                parts.add(x.a + "\u2013" + x.b + " falls from " + num(x.full) + " to " + num(x.trimmed)
                        + " when the outer 2.5% tails (" + x.rowsRemoved + " rows) are removed");
            }
            List<String> cols = new ArrayList<>();
            for (FragilityFinding x : fragility) {
                cols.add(x.a);
                cols.add(x.b);
            }
            f.add(new ProfileFinding("fragile-associations", "warning", "fragility",
                    fragility.size() + " association" + plural(fragility.size(), " depends", "s depend")
                            + " on a few extreme rows",
                    String.join("; ", parts) + ". A link that rests on a handful of rows won\u2019t hold"
                            + " in new data.",
                    cols, actions(action("reviewPair", "Plot this pair",
                            list(fragility.get(0).a, fragility.get(0).b)))));
        }

        // Only the two-parent level decides this finding; the others are only shown in the report.
        FeasibilityLevel twoParent = null;
        for (FeasibilityLevel l : feasibility.levels) {
            if (l.parents == 2) {
                twoParent = l;
                break;
            }
        }
        if (twoParent != null && !twoParent.adequate) {
            f.add(new ProfileFinding("params-vs-rows", "warning", "feasibility",
                    "Not enough rows for the table sizes this data implies",
                    "At " + twoParent.states + " states per variable, a variable with 2 parents needs "
                            + grouped(twoParent.freeParameters) + " parameters, against "
                            + grouped(feasibility.basisRows) + " "
                            + (feasibility.basis.equals("complete") ? "complete" : "typically observed")
                            + " rows. That\u2019s " + num(twoParent.rowsPerParameter, 1)
                            + " rows per parameter. Below about 10, the learned probabilities are mostly"
                            + " noise. Binning to " + feasibility.recommendedBins + " states fixes this.",
                    null, actions(action("setBinning", "Use " + feasibility.recommendedBins + " bins", null,
                            "numberBins", feasibility.recommendedBins))));
        }

        if (f.isEmpty()) {
            f.add(new ProfileFinding("clean", "ok", "quality", "No structural problems found",
                    "No identifier, constant or duplicate columns, no concatenated blocks, and few"
                            + " missing values. The power figures above still limit what any algorithm"
                            + " can find in this data.", null, null));
        }

        // List.sort is stable, so findings with the same severity keep the order they were added
        // in.
        List<String> order = Arrays.asList("critical", "warning", "info", "ok");
        f.sort((a, b) -> Integer.compare(order.indexOf(a.severity), order.indexOf(b.severity)));
        return f;
    }

    /**
     * Progress bands: column profiling runs to 0.10, pairs to 0.30 and the other reports to 0.50.
     * The separate identity method uses 0.50 to 0.75 for identities and the rest for partitioned
     * ones; DEFAULT uses 0.50 to 1.0 for its single call.
     */
    static final double PROGRESS_COLUMNS_END = 0.10;
    static final double PROGRESS_PAIRS_END = 0.30;
    static final double PROGRESS_REPORTS_END = 0.50;
    static final double PROGRESS_IDENTITIES_END = 0.75;

    /**
     * Maps a progress fraction back to a stage name using the same bands that profile() reports.
     */
    public static String profileStageOf(double fraction, int columnCount,
                                        ProfileOptions.IdentityMethod method) {
        if (fraction < PROGRESS_COLUMNS_END) {
            return "columns";
        }
        if (fraction < PROGRESS_PAIRS_END) {
            return "pairs";
        }
        if (fraction < PROGRESS_REPORTS_END) {
            return "reports";
        }
        // Position within the identity band: a fraction of 0.75 gives 0.5.
        double within = (fraction - PROGRESS_REPORTS_END) / (1.0 - PROGRESS_REPORTS_END);
        if (method == ProfileOptions.IdentityMethod.DEFAULT) {
            // Up to 40 columns, stage names come from Identities; above that the band is split at
            // 70%, so any fraction below 0.85 reads as identities.
            if (columnCount <= 40) {
                return "system:" + Identities.systemStageOf(within).jsName();
            }
            return within < 0.7 ? "identities" : "partitioned";
        }
        return fraction < PROGRESS_IDENTITIES_END ? "identities" : "partitioned";
    }

    /**
     * Called with the number of pairs finished and the total, so profile() can map pair progress
     * into its band.
     */
    interface PairProgress {
        void report(int done, double total);
    }

    /**
     * Profiles the table and collects every report into one DataProfile, in the order described
     * above. onProgress may be null, in which case no progress is reported.
     */
    public static DataProfile profile(CsvTable table, ProfileOptions opts, DoubleConsumer onProgress) {
        long started = System.currentTimeMillis();
        // Cells are matched trimmed and lower-cased, so normalise the tokens the same way once.
        java.util.Set<String> tokens = new java.util.HashSet<>();
        for (String t : opts.missingTokens) {
            tokens.add(JsCompat.toLowerCase(JsCompat.trim(t)));
        }
        int totalRows = table.rowCount();
        int columnCount = table.columnCount();

        // Every column is extracted before any is profiled; list position i matches column index
        // i, which the report builders rely on.
        List<ColumnValues> columnValues = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            columnValues.add(extractColumn(table, i, tokens));
        }

        List<ColumnProfile> columns = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            // Progress is reported before each column: 4 columns give 0, 0.025, 0.05 and 0.075.
            // With no columns the loop does not run, so there is no division by zero.
            report(onProgress, PROGRESS_COLUMNS_END * i / columnCount);
            columns.add(profileColumn(table.header(i), i, columnValues.get(i), totalRows, opts));
        }

        // Lower-cased stray values, so a value already offered by the stray-text finding is not
        // offered again as a candidate.
        java.util.Set<String> stray = new HashSet<>();
        for (ColumnProfile c : columns) {
            if (c.stray != null) {
                c.stray.forEach(v -> stray.add(JsCompat.toLowerCase(v.getValue())));
            }
        }
        // Candidates come only from listed states, that is text columns and numeric columns with
        // at most 20 values. The cell's own spelling is kept and the first occurrence wins.
        java.util.Set<String> candidateSet = new LinkedHashSet<>();
        for (ColumnProfile c : columns) {
            if (c.states == null) {
                continue;
            }
            for (String s : c.states) {
                String low = JsCompat.toLowerCase(JsCompat.trim(s));
                if (MISSING_TOKEN_CANDIDATES.contains(low) && !tokens.contains(low) && !stray.contains(low)) {
                    candidateSet.add(s);
                }
            }
        }

        // A row is complete when no column up to the header count is missing; cells past a short
        // row's end are tested through cellText.
        int completeRows = 0;
        for (int r = 0; r < totalRows; r++) {
            boolean complete = true;
            for (int c = 0; c < columnCount; c++) {
                if (isMissingValue(JsCompat.trim(cellText(table, r, c)), tokens)) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                completeRows++;
            }
        }

        // Pair progress maps into 0.10 to 0.30. The max with 1 keeps the division finite when
        // there are fewer than two columns and the pair total is 0.
        AssociationReport associations = buildAssociations(columns, columnValues, totalRows, opts,
                onProgress == null ? null
                        : (done, total) -> onProgress.accept(
                                PROGRESS_COLUMNS_END + (PROGRESS_PAIRS_END - PROGRESS_COLUMNS_END)
                                        * done / Math.max(1.0, total)));
        report(onProgress, PROGRESS_PAIRS_END);
        PowerReport power = buildPower(columns, columnValues, totalRows, opts);
        // Shares of the reports band: 0.55 gives 0.41, 0.83 gives 0.466 and 0.97 gives 0.494.
        reports(onProgress, 0.55);
        HeterogeneityReport heterogeneity = buildHeterogeneity(columns, columnValues, totalRows);
        reports(onProgress, 0.83);
        List<FragilityFinding> fragility = buildFragility(columns, columnValues, totalRows, power);
        reports(onProgress, 0.97);
        // Feasibility assumes 5 bins for each continuous column.
        FeasibilityReport feasibility = buildFeasibility(columns, totalRows, completeRows, 5);
        MissingnessReport missingness = buildMissingness(table, columns, tokens);
        report(onProgress, PROGRESS_REPORTS_END);
        // Identity detection gets the same missing tokens as profiling, plus the sensitivity and
        // term limit from the profile options.
        IdentityOptions identityOptions = IdentityOptions.DEFAULTS
                .withMissingTokens(opts.missingTokens)
                .withSensitivity(opts.identitySensitivity)
                .withMaxTerms(opts.identityMaxTerms);
        // DEFAULT runs one detection call that covers both kinds, so its band runs to 1.0; the
        // other method stops at 0.75 and then reports partitioned detection separately.
        double identitiesEnd = opts.identityMethod == ProfileOptions.IdentityMethod.DEFAULT ? 1.0 : PROGRESS_IDENTITIES_END;
        java.util.function.DoubleConsumer identityProgress = onProgress == null ? null
                : f -> onProgress.accept(PROGRESS_REPORTS_END + (identitiesEnd - PROGRESS_REPORTS_END) * f);
        List<DeterministicIdentity> identities;
        List<PartitionedIdentity> partitionedIdentities;
        // NONE skips detection and stores empty lists, so the determinism findings do not appear.
        if (opts.identityMethod == ProfileOptions.IdentityMethod.NONE) {
            identities = new ArrayList<>();
            partitionedIdentities = new ArrayList<>();
        } else if (opts.identityMethod == ProfileOptions.IdentityMethod.DEFAULT) {
            Identities.Found found = Identities.detectRelations(table,
                    identityOptions.withProgress(identityProgress));
            identities = found.getIdentities();
            partitionedIdentities = found.getPartitioned();
        } else {
            // The separate path detects plain identities first, then passes them to partitioned
            // detection.
            identities = Identities.detectIdentities(table,
                    identityOptions.withProgress(identityProgress));
            report(onProgress, PROGRESS_IDENTITIES_END);
            partitionedIdentities = Identities.detectPartitionedIdentities(table, identities,
                    identityOptions.withProgress(onProgress == null ? null
                            : f -> onProgress.accept(PROGRESS_IDENTITIES_END + (1.0 - PROGRESS_IDENTITIES_END) * f)));
        }
        report(onProgress, 1.0);

        // Findings are built last because buildFindings reads every field set above.
        DataProfile profile = new DataProfile();
        profile.rows = totalRows;
        profile.columnCount = columnCount;
        profile.completeRows = completeRows;
        profile.columns = columns;
        profile.associations = associations;
        profile.power = power;
        profile.heterogeneity = heterogeneity;
        profile.fragility = fragility;
        profile.feasibility = feasibility;
        profile.missingness = missingness;
        profile.identities = identities;
        profile.partitionedIdentities = partitionedIdentities;
        profile.missingTokenCandidates = new ArrayList<>(candidateSet);
        profile.findings = buildFindings(profile, opts);
        // Elapsed time includes building the findings.
        profile.elapsedMs = System.currentTimeMillis() - started;
        return profile;
    }

    private static void report(DoubleConsumer onProgress, double fraction) {
        if (onProgress != null) {
            onProgress.accept(fraction);
        }
    }

    /**
     * Maps a share of the reports band onto the overall fraction, between 0.30 and 0.50.
     */
    private static void reports(DoubleConsumer onProgress, double share) {
        report(onProgress, PROGRESS_PAIRS_END + (PROGRESS_REPORTS_END - PROGRESS_PAIRS_END) * share);
    }

    /** Rebuilds findings with new identity and ratio lists, leaving the rest of the profile untouched. */
    public static DataProfile withIdentities(DataProfile profile,
                                             List<DeterministicIdentity> identities,
                                             List<PartitionedIdentity> partitionedIdentities,
                                             ProfileOptions opts,
                                             List<RatioRelation> ratioRelations) {
        // Only the identity fields and the findings are reassigned on the copy; the original
        // profile's fields are not assigned here.
        DataProfile next = profile.copy();
        next.identities = identities;
        next.partitionedIdentities = partitionedIdentities;
        next.ratioRelations = ratioRelations;
        next.findings = buildFindings(next, opts);
        return next;
    }
}
