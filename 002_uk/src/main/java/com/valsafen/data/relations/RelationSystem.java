/*
 * Finds the exact numeric relations among a CSV table's columns and checks that they reproduce the
 * data. solveSystem runs the whole pipeline. It picks the numeric columns, then counts the affine
 * and log-linear relations the complete rows admit, using rank. It searches for independent
 * relations on an evenly spaced sample and re-verifies them on every row. It then adds partitioned
 * identities and orients everything together, so each column is computed at most once and without
 * cycles. Ratio relations are sought for the columns left over. Finally, rounding is propagated
 * through the oriented graph to certify each computed column. orientSystem sets each relation's
 * chosen variant, and spanOf, certifySystem and systemIdentities read that choice, so orientation
 * must come first.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.UnaryOperator;

/**
 * Whole-table structure: the independent linear relations a file supports,
 * multiplicative ones, ratio relations, and partitioned identities.
 */
final class RelationSystem {

    // ---- constants ----

    /** Scaling applied to the worst column's rounding noise when setting the rank tolerance. */
    static final double RANK_SLACK = 10;
    /**
     * Clamp for the value spaceTolerance returns: a near-zero worst noise ratio still yields 1e-9,
     * and a large one yields at most 0.01.
     */
    static final double RANK_TOLERANCE_MIN = 1e-9;
    static final double RANK_TOLERANCE_MAX = 0.01;
    /**
     * Observations the whole-table system sweep fits over; the relations found
     * are re-verified on the full data afterwards.
     */
    static final int SEARCH_ROWS = 1500;
    /** Complete rows the relation-space dimension is measured on. */
    static final int RANK_ROWS = 2000;
    /** Terms the matching pursuit may use for one equation. */
    static final int MAX_SYSTEM_TERMS = 10;
    /** Cushion on the rounding bound, for propagation compounding a step's own rounding over the chain. */
    static final double PROPAGATION_SLACK = 2;

    // ---- progress bands ----

    static final double PROGRESS_DIMENSION = 0.05;
    /**
     * Cumulative fractions that solveSystem reports after each phase; the search reports inside
     * the band from PROGRESS_DIMENSION to PROGRESS_SEARCH, and partitioned detection inside the
     * band from PROGRESS_VERIFY to PROGRESS_PARTITIONED.
     */
    static final double PROGRESS_SEARCH = 0.45;
    static final double PROGRESS_VERIFY = 0.47;
    static final double PROGRESS_PARTITIONED = 0.85;
    static final double PROGRESS_RATIOS = 0.95;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RelationSystem() {
    }

    /**
     * Rank tolerance for the relation-space test: the worst column's half-unit
     * rounding relative to its RMS (in log space, the half-unit is first taken
     * relative to the column's mean magnitude), scaled by {@link #RANK_SLACK}
     * and clamped to {@link #RANK_TOLERANCE_MIN}..{@link #RANK_TOLERANCE_MAX}.
     */
    static double spaceTolerance(List<NumericColumn> columns, int[] rows, boolean log) {
        // Largest noise-to-RMS ratio over all columns; it stays 0 when no column contributes, and
        // the clamp then returns RANK_TOLERANCE_MIN.
        double worst = 0;
        for (NumericColumn c : columns) {
            // Half of the last displayed digit, e.g. 2 decimals gives 0.5 × 0.01 = 0.005.
            double unit = 0.5 * IdentitySearch.pow10(-c.decimals);
            double sumSq = 0;
            int n = 0;
            double sumAbs = 0;
            for (int r : rows) {
                double v = c.at(r);
                // In log mode a zero or negative value gives -Infinity or NaN, and the isFinite
                // test below drops that row from this column's sums.
                double x = log ? StrictMath.log(v) : v;
                if (JsCompat.isFinite(x)) {
                    sumSq += x * x;
                    // The mean magnitude is accumulated on the raw value, not the log, because the
                    // log-space noise below is the half-unit relative to the original scale.
                    sumAbs += Math.abs(v);
                    n++;
                }
            }
            if (n == 0) {
                continue;
            }
            double rms = Math.sqrt(sumSq / n);
            // The negated comparison also skips a NaN RMS, not only a zero one.
            if (!(rms > 0)) {
                continue;
            }
            // A rounding error dv moves log v by about dv/|v|, so the half-unit over the mean
            // magnitude approximates log-space noise, e.g. 0.05 / 50 = 0.001; Double.MIN_VALUE
            // keeps the divisor nonzero.
            double noise = log ? unit / Math.max(sumAbs / n, Double.MIN_VALUE) : unit;
            // Affine example: 2 decimals gives noise 0.005; with RMS 10 the ratio is 0.0005, and
            // ×RANK_SLACK gives a tolerance of 0.005, inside the clamp.
            worst = Math.max(worst, noise / rms);
        }
        return Math.min(RANK_TOLERANCE_MAX, Math.max(RANK_TOLERANCE_MIN, worst * RANK_SLACK));
    }

    /**
     * Null-safe so that callers without a progress sink can pass null.
     */
    private static void report(DoubleConsumer onProgress, double fraction) {
        if (onProgress != null) {
            onProgress.accept(fraction);
        }
    }

    // ===== whole-table relation system =====

    /** The file's numeric columns with enough values and more than one distinct value, in table order. */
    static List<NumericColumn> systemColumns(CsvTable table, IdentityOptions opts) {
        List<NumericColumn> columns = new ArrayList<>();
        // Cells matching the configured missing tokens are treated as absent when the columns are
        // extracted.
        for (NumericColumn c : NumericColumn.extract(table, NumericColumn.tokens(opts.getMissingTokens()))) {
            // Requires at least max(minRows, 5) present values; a single-valued column is excluded
            // because it would be linearly dependent on the all-ones vector in the rank test.
            if (c.n >= Math.max(opts.getMinRows(), 5) && c.distinct > 1) {
                columns.add(c);
            }
        }
        return columns;
    }

    /** Geometric dimension of a system's relation space, on values all columns share. */
    static SpaceCounts relationDimensions(CsvTable table, IdentityOptions opts) {
        List<NumericColumn> columns = systemColumns(table, opts);
        // With fewer than two columns no relation between columns is possible, so both counts are
        // zero.
        if (columns.size() < 2) {
            return new SpaceCounts(0, 0);
        }
        List<Integer> complete = new ArrayList<>();
        // The scan stops once RANK_ROWS complete rows are found, so a long table is not read to
        // its end.
        for (int r = 0; r < table.rowCount() && complete.size() < RANK_ROWS; r++) {
            if (allPresent(columns, r)) {
                complete.add(r);
            }
        }
        return relationSpaceDimension(columns, toArray(complete));
    }

    /**
     * A row counts only when every column has a value there, so the rank test sees no gaps.
     */
    private static boolean allPresent(List<NumericColumn> columns, int r) {
        for (NumericColumn c : columns) {
            if (!c.present[r]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unboxes a list of row indices for the array-based linear algebra calls.
     */
    static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /** Relation-space dimension on a fixed complete-row set, up to rounding scale. */
    static SpaceCounts relationSpaceDimension(List<NumericColumn> columns, int[] rows) {
        // The copy caps the rows at RANK_ROWS and leaves the caller's array untouched.
        int[] sample = Arrays.copyOf(rows, Math.min(rows.length, RANK_ROWS));
        // Fewer than three rows or two columns cannot support a meaningful rank, so zero relations
        // are reported.
        if (sample.length < 3 || columns.size() < 2) {
            return new SpaceCounts(0, 0);
        }
        // Row 0 is the all-ones intercept vector and each later row holds one column's sampled
        // values; the number of vectors minus their rank counts the independent affine relations.
        // Example: with columns a, b, c and c = a + b on every row, the four vectors have rank 3,
        // giving 1.
        double[][] affineVectors = new double[columns.size() + 1][sample.length];
        Arrays.fill(affineVectors[0], 1);
        for (int i = 0; i < columns.size(); i++) {
            for (int s = 0; s < sample.length; s++) {
                affineVectors[i + 1][s] = columns.get(i).at(sample[s]);
            }
        }
        // Affine count: how many vectors exceed the rank, measured at the tolerance derived from
        // the columns' rounding.
        int affine = affineVectors.length
            - LinearAlgebra.columnRank(affineVectors, spaceTolerance(columns, sample, false)).getRank();

        // Only columns strictly positive on every sampled row can be logged; this is checked on
        // the sample itself rather than taken from the allPositive flag.
        List<NumericColumn> positives = new ArrayList<>();
        for (NumericColumn c : columns) {
            boolean all = true;
            for (int r : sample) {
                // The negated test also rejects NaN as well as zero and negative values.
                if (!(c.at(r) > 0)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                positives.add(c);
            }
        }
        int multiplicative = 0;
        // A multiplicative relation needs at least two positive columns; otherwise that count
        // stays zero.
        if (positives.size() >= 2) {
            double[][] logVectors = new double[positives.size() + 1][sample.length];
            Arrays.fill(logVectors[0], 1);
            for (int i = 0; i < positives.size(); i++) {
                for (int s = 0; s < sample.length; s++) {
                    logVectors[i + 1][s] = StrictMath.log(positives.get(i).at(sample[s]));
                }
            }
            // Same nullity count in log space, e.g. c = a·b gives log c = log a + log b, so the
            // four vectors have rank 3 and the count is 1.
            multiplicative = logVectors.length
                - LinearAlgebra.columnRank(logVectors, spaceTolerance(positives, sample, true)).getRank();
        }
        return new SpaceCounts(affine, multiplicative);
    }

    /**
     * The relation vector for the rank test: the child's coefficient is 1,
     * each term's coefficient is subtracted at its column, and the last slot
     * holds the negated constant (for the multiplicative form, the negated log
     * of its magnitude, or 0 when that is zero or NaN). A column outside
     * {@code order} gives the zero vector.
     */
    static double[] relationVector(String child, List<IdentityTerm> terms, double constant,
        Map<String, Integer> order, IdentityForm form) {
        // One slot per column in order plus a final constant slot, matching the vectors the rank
        // trackers compare.
        double[] v = new double[order.size() + 1];
        Integer childIndex = order.get(child);
        // An unknown child yields the all-zero vector.
        if (childIndex == null) {
            return v;
        }
        v[childIndex] = 1.0;
        for (IdentityTerm t : terms) {
            Integer i = order.get(t.getColumn());
            if (i == null) {
                // A fresh zero vector is returned, so slots already filled are discarded when any
                // term's column is unknown.
                return new double[order.size() + 1];
            }
            // Subtracting with -= lets a column that appears more than once accumulate its
            // coefficients.
            v[i] -= t.getCoefficient();
        }
        double abs = Math.abs(constant);
        // Affine example, with slots in order child, a, b and then the constant: child = a + b + 3
        // gives [1, -1, -1, -3]. Multiplicative child = 2·a gives v[child] = 1, v[a] = -1 and a
        // last slot of -log 2; the constant's sign is lost by the abs.
        v[order.size()] = form == IdentityForm.AFFINE
            ? -constant
            : -StrictMath.log(abs == 0.0 || Double.isNaN(abs) ? 1.0 : abs);
        return v;
    }

    // ---- system search ----

    private static String membersKey(IdentityForm form, List<String> members) {
        // Sorting makes the key independent of member order and of which member is the subject;
        // the form's name is prepended so the affine and multiplicative relations on one column
        // set keep distinct keys.
        List<String> sorted = new ArrayList<>(members);
        Collections.sort(sorted);
        sorted.add(0, form.jsName());
        return JsCompat.jsonArray(sorted);
    }

    /**
     * A relation the search found, alternatives included: every subject choice
     * as a variant, ranked by score. The best-scoring choice gives the members
     * and the key.
     */
    private static SystemRelation relationOf(List<IdentitySearch.ScoredCandidate> options) {
        // The lowest score wins; with <=, a tie keeps the earlier option.
        IdentitySearch.ScoredCandidate best = options.get(0);
        for (int i = 1; i < options.size(); i++) {
            IdentitySearch.ScoredCandidate b = options.get(i);
            best = best.score <= b.score ? best : b;
        }
        List<String> members = new ArrayList<>();
        members.add(best.child.name);
        for (IdentityTerm t : best.terms) {
            members.add(t.getColumn());
        }
        List<IdentitySearch.ScoredCandidate> sorted = new ArrayList<>(options);
        // Variants are sorted by ascending score, so variant 0 is the best-scoring subject choice
        // that spanOf and the greedy selection use before orientation.
        JsCompat.sort(sorted, (a, b) -> a.score - b.score);
        List<RelationVariant> variants = new ArrayList<>();
        for (IdentitySearch.ScoredCandidate o : sorted) {
            variants.add(new RelationVariant(
                o.child.name,
                o.terms,
                o.constant,
                o.form == IdentityForm.AFFINE
                    ? Expressions.affineExpression(o.child.name, o.terms, o.constant)
                    : Expressions.multiplicativeExpression(o.child.name, o.terms, o.constant),
                Expressions.nodeExpressionOf(o.terms, o.constant, o.form),
                o.score));
        }
        // The relation starts with variant 0 chosen and no refused pin; it is marked exact when
        // the largest residual is at most 1e-10 times the child's sd, with the sd floored at
        // 1e-12.
        return new SystemRelation(
            membersKey(best.form, members),
            best.form,
            members,
            variants,
            0,
            null,
            best.tolerance,
            best.maxResidual,
            best.rowsChecked,
            best.maxResidual <= 1e-10 * Math.max(Math.abs(best.child.sd), 1e-12));
    }

    /**
     * Independent relations a table supports: each column searched as a
     * subject over the others, then, while the found relations span less than
     * the measured dimension, a matching pursuit over each column's whole
     * pool. The candidates are finally kept greedily by rank.
     */
    static List<SystemRelation> findIndependentRelations(List<NumericColumn> columns,
        Map<String, NumericColumn> byName, int rowCount, IdentityOptions opts,
        SpaceCounts dimension, DoubleConsumer onProgress) {
        // Maps each column name to its slot in relationVector.
        Map<String, Integer> order = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            order.put(columns.get(i).name, i);
        }

        // Each column's log copy is built once and cached.
        IdentitySearch.Transform asValues = c -> c.values;
        // Keyed by column identity, so each column object's log copy is computed on first use and
        // then reused by both passes.
        Map<NumericColumn, double[]> logs = new IdentityHashMap<>();
        IdentitySearch.Transform logOf = c -> logs.computeIfAbsent(c, k -> {
            double[] out = new double[c.values.length];
            for (int r = 0; r < out.length; r++) {
                // Missing or nonpositive cells become NaN; a NaN value also passes the negated
                // test and stays NaN after the log.
                out[r] = c.present[r] && !(c.values[r] <= 0) ? StrictMath.log(c.values[r]) : Double.NaN;
            }
            return out;
        });
        // These two views are what rank sees: raw columns for the affine form, and log-wrapped
        // columns for the multiplicative one.
        UnaryOperator<NumericColumn> identity = c -> c;
        UnaryOperator<NumericColumn> logView = c -> IdentitySearch.logView(c, logOf.apply(c));

        // Cap on the ranked candidates handed to the first-pass search: the larger of the term and
        // candidate limits.
        int limit = Math.max(opts.getMaxTerms(), opts.getMaxCandidates());

        // One candidate per (form, members) key: the one with the most variants.
        Map<String, SystemRelation> candidates = new LinkedHashMap<>();
        // Turns one search's options into a relation and keeps, per key, the candidate with the
        // most variants; an empty result or a tie leaves the stored candidate.
        UnaryOperatorConsumer consider = options -> {
            if (options.isEmpty()) {
                return;
            }
            SystemRelation candidate = relationOf(options);
            SystemRelation existing = candidates.get(candidate.getKey());
            if (existing == null || existing.getVariants().size() < candidate.getVariants().size()) {
                candidates.put(candidate.getKey(), candidate);
            }
        };

        // Shared with search and enumerateSubjects; after the first pass it also receives every
        // member of every candidate found so far.
        Set<String> involved = new HashSet<>();
        for (int childIndex = 0; childIndex < columns.size(); childIndex++) {
            NumericColumn child = columns.get(childIndex);
            // The first pass reports 0 to 0.5 of this phase's band, one step per column.
            report(onProgress, 0.5 * childIndex / columns.size());
            List<NumericColumn> others = othersThan(columns, child);
            if (others.isEmpty()) {
                continue;
            }
            consider.accept(IdentitySearch.search(child,
                IdentitySearch.rank(child, others, identity, limit, rowCount),
                rowCount, byName, opts, IdentityForm.AFFINE, asValues, involved));
            // A multiplicative search runs only for an all-positive child over all-positive
            // others; it is ranked on log views and fitted on log values.
            if (child.allPositive) {
                List<NumericColumn> positives = positives(others);
                if (!positives.isEmpty()) {
                    consider.accept(IdentitySearch.search(child,
                        IdentitySearch.rank(child, positives, logView, limit, rowCount),
                        rowCount, byName, opts, IdentityForm.MULTIPLICATIVE, logOf, involved));
                }
            }
        }

        // Members are added after the whole first pass, so the second pass sees every first-pass
        // member as involved.
        for (SystemRelation relation : candidates.values()) {
            involved.addAll(relation.getMembers());
        }

        // While the found relations span less than the measured dimension, fit
        // each column on all the others and, where that fit is near-exact, let a
        // matching pursuit pick a subset that verifies.
        SpaceCounts shortSpan = spanOf(new ArrayList<>(candidates.values()), order);
        // The slower second pass runs only when either form spans fewer relations than the
        // measured dimension.
        if (shortSpan.getAffine() < dimension.getAffine()
                || shortSpan.getMultiplicative() < dimension.getMultiplicative()) {
            for (int childIndex = 0; childIndex < columns.size(); childIndex++) {
                NumericColumn child = columns.get(childIndex);
                report(onProgress, 0.5 + 0.5 * childIndex / columns.size());
                // The span is recomputed for each child because consider may have added relations;
                // once both forms reach the dimension, the pass stops early.
                SpaceCounts now = spanOf(new ArrayList<>(candidates.values()), order);
                if (now.getAffine() >= dimension.getAffine()
                        && now.getMultiplicative() >= dimension.getMultiplicative()) {
                    break;
                }
                List<NumericColumn> others = othersThan(columns, child);
                // Children with fewer than four other columns are skipped in this pass.
                if (others.size() < 4) {
                    continue;
                }
                for (IdentityForm form : IdentityForm.values()) {
                    if (form == IdentityForm.MULTIPLICATIVE && !child.allPositive) {
                        continue;
                    }
                    IdentitySearch.Transform transform = form == IdentityForm.AFFINE ? asValues : logOf;
                    List<NumericColumn> eligible = form == IdentityForm.AFFINE ? others : positives(others);
                    // Capping at the pool size ranks every eligible column, so the whole pool is
                    // available to the fit.
                    List<NumericColumn> pool = IdentitySearch.rank(
                        child,
                        eligible,
                        form == IdentityForm.AFFINE ? identity : logView,
                        eligible.size(),
                        rowCount);
                    if (pool.size() < 2) {
                        continue;
                    }
                    int[] rows = NumericColumn.commonRows(child, pool, rowCount);
                    // Needs at least five rows per fitted parameter, e.g. a pool of 6 columns plus
                    // the intercept needs max(minRows, 35) common rows.
                    if (rows.length < Math.max(opts.getMinRows(), 5 * (pool.size() + 1))) {
                        continue;
                    }
                    double[] y = transform.apply(child);
                    double[][] xs = IdentitySearch.transformAll(pool, transform);
                    double[] whole = LinearAlgebra.leastSquares(rows, y, xs);
                    // The pursuit runs only when the least-squares fit on the whole pool is
                    // near-exact (quality ≥ 0.999999); a null result means the solve failed.
                    if (whole == null || IdentitySearch.fitQuality(rows, y, xs, whole) < 0.999999) {
                        continue;
                    }
                    double sensitivity = opts.getSensitivity();
                    Map<String, NumericColumn> names = byName;
                    // The pursuit adds terms up to MAX_SYSTEM_TERMS and accepts a support only
                    // when the predicate passes; coefficients[0] is the intercept and
                    // coefficients[k+1] belongs to support[k].
                    LinearAlgebra.Pursuit found = LinearAlgebra.matchingPursuit(
                        rows, y, xs, MAX_SYSTEM_TERMS,
                        (coefficients, support) -> {
                            List<IdentityTerm> terms = pursuitTerms(pool, support, coefficients, form);
                            for (IdentityTerm t : terms) {
                                if (t.getCoefficient() == 0.0) {
                                    return false;
                                }
                            }
                            // In log space the intercept is log of the multiplicative constant, so
                            // exp restores it.
                            double constant = form == IdentityForm.AFFINE
                                ? coefficients[0]
                                : StrictMath.exp(coefficients[0]);
                            return IdentitySearch.verifyForm(child, terms, constant, form,
                                names, rowCount, sensitivity).ok;
                        });
                    if (found == null) {
                        continue;
                    }
                    // The terms are rebuilt with the same simplification the predicate used, so
                    // the equation passed on is the one that verified.
                    List<IdentityTerm> terms = pursuitTerms(pool, found.getSupport(), found.getCoefficients(), form);
                    double constant = form == IdentityForm.AFFINE
                        ? found.getCoefficients()[0]
                        : StrictMath.exp(found.getCoefficients()[0]);
                    // Every subject choice of the found equation is enumerated, giving the
                    // variants that orientation chooses among.
                    consider.accept(IdentitySearch.enumerateSubjects(
                        child, terms, constant, form, byName, rowCount, opts.getSensitivity(), involved));
                }
            }
        }

        // Keep an independent set, greedily: fewer members first, then the
        // smaller residual relative to tolerance.
        LinearAlgebra.RankTracker affineRank = new LinearAlgebra.RankTracker(1e-7);
        // One tracker per form, because affine and log relation vectors live in different spaces;
        // both use tolerance 1e-7.
        LinearAlgebra.RankTracker logRank = new LinearAlgebra.RankTracker(1e-7);
        List<SystemRelation> kept = new ArrayList<>();
        List<SystemRelation> sorted = new ArrayList<>(candidates.values());
        // Fewer members come first; ties are broken by the residual as a fraction of tolerance,
        // with the divisor floored at 1e-300 against a zero tolerance.
        JsCompat.sort(sorted, (a, b) -> {
            double d = a.getMembers().size() - b.getMembers().size();
            if (d != 0) {
                return d;
            }
            return a.getMaxResidual() / Math.max(a.getTolerance(), 1e-300)
                - b.getMaxResidual() / Math.max(b.getTolerance(), 1e-300);
        });
        for (SystemRelation relation : sorted) {
            LinearAlgebra.RankTracker tracker = relation.getForm() == IdentityForm.AFFINE ? affineRank : logRank;
            RelationVariant v = relation.getVariants().get(0);
            // A relation is kept only when its best variant's vector is accepted by its form's
            // tracker, so the kept set stays independent.
            if (!tracker.add(
                relationVector(v.getChild(), v.getTerms(), v.getConstant(), order, relation.getForm()))) {
                continue;
            }
            kept.add(relation);
        }

        return kept;
    }

    /**
     * Support entries index the pool, and coefficient k+1 pairs with support k because slot 0 is
     * the intercept; simplification uses a tolerance of 1e-4 for affine and 1e-3 for
     * multiplicative.
     */
    private static List<IdentityTerm> pursuitTerms(List<NumericColumn> pool, List<Integer> support,
        double[] coefficients, IdentityForm form) {
        List<IdentityTerm> terms = new ArrayList<>();
        for (int k = 0; k < support.size(); k++) {
            terms.add(new IdentityTerm(
                pool.get(support.get(k)).name,
                Coefficients.simplify(coefficients[k + 1],
                    form == IdentityForm.AFFINE ? 0.0001 : 0.001)));
        }
        return terms;
    }

    /**
     * Matching is by name, so any column sharing the child's name is excluded.
     */
    private static List<NumericColumn> othersThan(List<NumericColumn> columns, NumericColumn child) {
        List<NumericColumn> others = new ArrayList<>();
        for (NumericColumn c : columns) {
            if (!c.name.equals(child.name)) {
                others.add(c);
            }
        }
        return others;
    }

    /**
     * Filters on the column's allPositive flag, not on any particular row set.
     */
    private static List<NumericColumn> positives(List<NumericColumn> cols) {
        List<NumericColumn> out = new ArrayList<>();
        for (NumericColumn c : cols) {
            if (c.allPositive) {
                out.add(c);
            }
        }
        return out;
    }

    /** Span of relation dimensions represented by a specific set of reported equations. */
    static SpaceCounts spanOf(List<SystemRelation> relations, Map<String, Integer> order) {
        // Fresh trackers, so the result depends only on the relations passed in; each relation
        // contributes one vector to its form's tracker.
        LinearAlgebra.RankTracker affineRank = new LinearAlgebra.RankTracker(1e-7);
        LinearAlgebra.RankTracker logRank = new LinearAlgebra.RankTracker(1e-7);
        for (SystemRelation r : relations) {
            LinearAlgebra.RankTracker tracker = r.getForm() == IdentityForm.AFFINE ? affineRank : logRank;
            // The oriented variant is used when one is chosen, and the first (best-scored) variant
            // otherwise.
            RelationVariant v = r.getChosen() >= 0
                ? r.getVariants().get(r.getChosen())
                : r.getVariants().get(0);
            tracker.add(relationVector(v.getChild(), v.getTerms(), v.getConstant(), order, r.getForm()));
        }
        return new SpaceCounts(affineRank.getRank(), logRank.getRank());
    }

    // ---- table-level orientation ----

    /**
     * Orient all relations together. Pins are honoured first, or refused with
     * a reason; the remaining relations are then searched branch-and-bound so
     * that each column is computed by at most one relation, no child is
     * computed from a column that depends on it, and the summed variant score
     * is smallest, leaving a relation unoriented at a fixed cost.
     */
    static void orientSystem(List<SystemRelation> relations, Map<String, String> pinned) {
        // edges maps a column to the columns computed from it, taken holds the columns already
        // computed, and choice holds each relation's variant index, with -1 meaning unoriented.
        Map<String, Set<String>> edges = new HashMap<>();
        Set<String> taken = new HashSet<>();
        int[] choice = new int[relations.size()];
        Arrays.fill(choice, -1);

        for (SystemRelation relation : relations) {
            // Refusals from a previous orientation are cleared so that only this call's pins
            // report one.
            relation.setPinRefused(null);
        }

        List<Integer> searchable = new ArrayList<>();
        for (int i = 0; i < relations.size(); i++) {
            SystemRelation relation = relations.get(i);
            String pin = pinned.get(relation.getKey());
            // Pins are keyed by relation key and name the column the user wants that relation to
            // compute.
            if (pin != null) {
                int at = -1;
                for (int k = 0; k < relation.getVariants().size(); k++) {
                    if (relation.getVariants().get(k).getChild().equals(pin)) {
                        at = k;
                        break;
                    }
                }
                // A pin naming no variant's child is refused; the relation neither gets a choice
                // nor enters the search, so it stays unoriented.
                if (at < 0) {
                    relation.setPinRefused(pin + " is not a form this equation can take");
                } else {
                    RelationVariant variant = relation.getVariants().get(at);
                    // Two pins computing the same column conflict, and the later relation in list
                    // order is refused.
                    if (taken.contains(pin)) {
                        relation.setPinRefused(pin + " is already computed by another equation you pinned");
                        continue;
                    }
                    boolean cycle = false;
                    for (IdentityTerm t : variant.getTerms()) {
                        // If a term can be reached from the pin column, that term already depends
                        // on the pin, so computing the pin from it would form a loop; a term equal
                        // to the pin counts as well.
                        if (reaches(edges, pin, t.getColumn())) {
                            cycle = true;
                            break;
                        }
                    }
                    if (cycle) {
                        relation.setPinRefused(
                            "computing " + pin + " here would define it in terms of itself");
                        continue;
                    }
                    // An accepted pin fixes the choice, claims its column and records the new
                    // dependency edges before the search starts.
                    choice[i] = at;
                    taken.add(pin);
                    for (IdentityTerm t : variant.getTerms()) {
                        link(edges, t.getColumn(), pin);
                    }
                }
            } else {
                searchable.add(i);
            }
        }

        List<Integer> indices = searchable;
        // Relations with fewer variants are placed first so the search branches less near the
        // root; indices is the same list as searchable.
        JsCompat.sort(indices, (a, b) -> relations.get(a).getVariants().size() - relations.get(b).getVariants().size());

        // Snapshot of the pin-only choices, taken before the search mutates choice; it is used if
        // the search never completes an assignment within its node budget.
        int[] pinnedChoice = choice.clone();
        Orientation search = new Orientation(relations, indices, edges, taken, choice);
        search.walk(0, 0.0);
        // Every relation, pinned or searched, gets its final variant index or -1.
        int[] solution = search.best != null ? search.best : pinnedChoice;
        for (int i = 0; i < relations.size(); i++) {
            relations.get(i).setChosen(solution[i]);
        }
    }

    /** Optimal table orientation search; mutable state lives outside the relation data. */
    private static final class Orientation {
        /**
         * Lists of relations and the search order, which hold indices into relations.
         */
        final List<SystemRelation> relations;
        final List<Integer> indices;
        /**
         * Dependency edges, computed columns and the current choices, all shared with
         * orientSystem; walk mutates them and restores them on backtrack.
         */
        final Map<String, Set<String>> edges;
        final Set<String> taken;
        final int[] choice;

        /**
         * best is the cheapest complete assignment so far, or null before any; bestScore is its
         * total; nodes counts the walk calls made.
         */
        int[] best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int nodes = 0;

        Orientation(List<SystemRelation> relations, List<Integer> indices,
            Map<String, Set<String>> edges, Set<String> taken, int[] choice) {
            this.relations = relations;
            this.indices = indices;
            this.edges = edges;
            this.taken = taken;
            this.choice = choice;
        }

        /**
         * Depth-first over indices: at is the position in the search order and score is the sum of
         * the costs chosen so far.
         */
        void walk(int at, double score) {
            // Bound the search rather than hang: a table with many alternative
            // equations cannot be searched exhaustively.
            if (nodes++ > 200000) {
                return;
            }
            // Prunes a branch whose partial score already matches or exceeds the best complete
            // one.
            if (score >= bestScore) {
                return;
            }
            // Every searched relation is decided and the score beats the best so far, so this
            // assignment is recorded.
            if (at == indices.size()) {
                bestScore = score;
                best = choice.clone();
                return;
            }
            int index = indices.get(at);
            SystemRelation relation = relations.get(index);
            for (int option = 0; option < relation.getVariants().size(); option++) {
                RelationVariant variant = relation.getVariants().get(option);
                // A column already computed by another relation cannot be this variant's subject.
                if (taken.contains(variant.getChild())) {
                    continue;
                }
                boolean cycle = false;
                for (IdentityTerm t : variant.getTerms()) {
                    // Same loop test as for pins, checked against the edges of everything oriented
                    // so far.
                    if (reaches(edges, variant.getChild(), t.getColumn())) {
                        cycle = true;
                        break;
                    }
                }
                if (cycle) {
                    continue;
                }
                // The variant is applied (column claimed, edges added, choice set), explored, and
                // then undone in reverse so that siblings see the prior state.
                taken.add(variant.getChild());
                for (IdentityTerm t : variant.getTerms()) {
                    link(edges, t.getColumn(), variant.getChild());
                }
                choice[index] = option;
                walk(at + 1, score + variant.getScore());
                choice[index] = -1;
                for (IdentityTerm t : variant.getTerms()) {
                    Set<String> set = edges.get(t.getColumn());
                    if (set != null) {
                        set.remove(variant.getChild());
                    }
                }
                taken.remove(variant.getChild());
            }
            // Leaving this relation unoriented carries a fixed penalty.
            choice[index] = -1;
            // The unoriented branch is tried after every variant and costs 1000, e.g. a variant
            // scored 3 is preferred; it still lets a relation whose every variant is blocked be
            // left out.
            walk(at + 1, score + 1000.0);
        }
    }

    /**
     * Iterative depth-first search over the edges; true when from equals to or to can be reached
     * from it.
     */
    private static boolean reaches(Map<String, Set<String>> edges, String from, String to) {
        if (from.equals(to)) {
            return true;
        }
        Set<String> seen = new HashSet<>();
        seen.add(from);
        Deque<String> stack = new ArrayDeque<>();
        stack.push(from);
        while (!stack.isEmpty()) {
            // A column with no outgoing edges has nothing computed from it and ends that path.
            Set<String> next = edges.get(stack.pop());
            if (next == null) {
                continue;
            }
            for (String n : next) {
                if (n.equals(to)) {
                    return true;
                }
                if (seen.add(n)) {
                    stack.push(n);
                }
            }
        }
        return false;
    }

    /**
     * The set ignores duplicate edges and keeps insertion order.
     */
    private static void link(Map<String, Set<String>> edges, String parent, String child) {
        edges.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(child);
    }

    /**
     * Functional type for the consider lambda, which accepts a search's scored options.
     */
    private interface UnaryOperatorConsumer {
        void accept(List<IdentitySearch.ScoredCandidate> options);
    }

    // ---- propagating rounding error through a whole system ----

    /** Current uncertainty of a column's value. */
    interface Uncertainty {
        /**
         * Absolute bound on the named column's value on the current row; certifySystem falls back
         * to the column's half-unit for a column it has no bound for.
         */
        double of(String column);
    }

    /**
     * How a column is computed, however its relation came to be known. The
     * parents are what the order is taken over.
     */
    private interface Producer {
        /**
         * The columns this one is computed from; visit orders these ahead of the producer's own
         * column.
         */
        java.util.List<String> parents();
        /**
         * Predicted value and uncertainty bound, or null where no prediction
         * can be made for the row.
         */
        double[] evaluate(Map<String, Double> known, int row, Uncertainty uncertainty);
    }

    /** Raw cell of a partition column at a row, or null when the column is unknown. */
    interface StateAt {
        /**
         * solveSystem's implementation trims the cell and caches a column's cells on first use,
         * returning null for a header it cannot find.
         */
        String at(String column, int row);
    }

    /** Round to the column's displayed decimals. */
    static double roundToColumn(double value, Double decimals) {
        // Without decimals, or for NaN or infinite values, the value is returned unrounded.
        if (decimals == null || !JsCompat.isFinite(value)) {
            return value;
        }
        // Example: 3.14159 with 2 decimals gives round(314.159) / 100 = 3.14.
        double scale = IdentitySearch.pow10(decimals);
        return JsCompat.round(value * scale) / scale;
    }

    /**
     * Evaluates a variant from known parent values. The bound adds each
     * parent's uncertainty scaled by its coefficient (relative to the parent's
     * value for the multiplicative form, then scaled by the result) to the
     * child's half-unit, times {@link #PROPAGATION_SLACK}.
     *
     * @return {value, bound}, or null where a parent is missing or not finite,
     *     a multiplicative parent is nonpositive, or the value is not finite.
     */
    static double[] evaluateVariant(java.util.List<IdentityTerm> terms, double constant, IdentityForm form,
        Map<String, Double> known, Uncertainty uncertaintyOf, double childUnit) {
        // Affine output adds coefficient × value to the constant; multiplicative output multiplies
        // the constant by value raised to the coefficient.
        double out = constant;
        // Kept apart until the end so a multiplicative child's parent
        // uncertainty is relative.
        double slack = childUnit;
        // For a power product, the relative error is about the sum of |coefficient| × each
        // parent's relative error, so that sum is accumulated here.
        double relative = 0.0;
        for (IdentityTerm t : terms) {
            Double v = known.get(t.getColumn());
            if (v == null || !JsCompat.isFinite(v)) {
                return null;
            }
            if (form == IdentityForm.AFFINE) {
                out += t.getCoefficient() * v;
                slack += Math.abs(t.getCoefficient()) * uncertaintyOf.of(t.getColumn());
            } else {
                // Powers of nonpositive values are not taken; such a row gives no prediction.
                if (v <= 0) {
                    return null;
                }
                out *= JsCompat.pow(v, t.getCoefficient());
                relative += Math.abs(t.getCoefficient())
                    * (uncertaintyOf.of(t.getColumn()) / Math.abs(v));
            }
        }
        if (!JsCompat.isFinite(out)) {
            return null;
        }
        // Affine example: child = 2a + b with uncertainties 0.005 and 0.05 and child half-unit
        // 0.005 gives 0.065, times 2 = 0.13. Multiplicative: a·b with a = 10, b = 20 and both at
        // 0.05 gives a relative error of 0.0075, so 200 × 0.0075 + 0.005 = 1.505, times 2 = 3.01.
        double envelope = form == IdentityForm.AFFINE ? slack : Math.abs(out) * relative + childUnit;
        return new double[] {out, envelope * PROPAGATION_SLACK};
    }

    /** Result of certifying every computed column through the graph. */
    static final class Certified {
        /**
         * certificate holds one entry per computed column in computed order; inputs are system
         * columns without a producer; computed lists the producer columns in insertion order.
         */
        final List<ColumnCertificate> certificate;
        final List<String> inputs;
        final List<String> computed;

        Certified(List<ColumnCertificate> certificate, List<String> inputs, List<String> computed) {
            this.certificate = certificate;
            this.inputs = inputs;
            this.computed = computed;
        }
    }

    /**
     * Propagate values through a whole system, topologically. On each row
     * whose input columns are all present, every computed column is evaluated
     * from its predicted parents and rounded as its column is displayed; the
     * worst miss against the file and the worst bound are recorded per
     * computed column, which is reproduced when every miss sits inside the
     * doubled bound.
     */
    static Certified certifySystem(List<SystemRelation> relations, List<PartitionedIdentity> partitioned,
        List<RatioRelation> ratios, List<NumericColumn> columns, Map<String, NumericColumn> byName,
        int rowCount, StateAt stateAt) {
        // One producer per column: ordinary oriented relations register first, then partitioned
        // identities, then ratios, and a later source never replaces an earlier one.
        Map<String, Producer> producers = new LinkedHashMap<>();
        for (SystemRelation relation : relations) {
            // Unoriented relations compute nothing and are skipped.
            if (relation.getChosen() < 0) {
                continue;
            }
            RelationVariant variant = relation.getVariants().get(relation.getChosen());
            // A child that is not a system column cannot be compared against the file, so it gets
            // no producer.
            if (!byName.containsKey(variant.getChild())) {
                continue;
            }
            IdentityForm form = relation.getForm();
            java.util.List<String> parents = termColumns(variant.getTerms());
            producers.put(variant.getChild(), new Producer() {
                @Override public java.util.List<String> parents() { return parents; }

                @Override
                public double[] evaluate(Map<String, Double> known, int row, Uncertainty u) {
                    return evaluateVariant(variant.getTerms(), variant.getConstant(), form, known, u,
                        unitOf(byName, variant.getChild()));
                }
            });
        }
        for (PartitionedIdentity p : partitioned) {
            // A column already produced by an ordinary relation keeps that producer.
            if (producers.containsKey(p.getChild())) {
                continue;
            }
            // An identity with no states could never produce a value, so it is skipped.
            java.util.List<DeterministicIdentity> states = p.getByState().values();
            if (!byName.containsKey(p.getChild()) || states.isEmpty()) {
                continue;
            }
            producers.put(p.getChild(), new Producer() {
                @Override public java.util.List<String> parents() { return p.getTerms(); }

                @Override
                public double[] evaluate(Map<String, Double> known, int row, Uncertainty u) {
                    // The row's partition cell selects the state; an unknown state yields null,
                    // which ends propagation for that row.
                    String state = stateAt.at(p.getPartitionColumn(), row);
                    DeterministicIdentity relation = state == null ? null : p.getByState().get(state);
                    return relation == null ? null : evaluateVariant(relation.getTerms(),
                        relation.getConstant(), p.getForm(), known, u, unitOf(byName, p.getChild()));
                }
            });
        }
        for (RatioRelation r : ratios) {
            if (producers.containsKey(r.getChild()) || !byName.containsKey(r.getChild())) {
                continue;
            }
            // The numerator and denominator are the parents, so both are ordered ahead of the
            // child.
            java.util.List<String> parents = java.util.Arrays.asList(r.getNumerator(), r.getDenominator());
            producers.put(r.getChild(), new Producer() {
                @Override public java.util.List<String> parents() { return parents; }

                @Override
                public double[] evaluate(Map<String, Double> known, int row, Uncertainty u) {
                    Double a = known.get(r.getNumerator());
                    Double b = known.get(r.getDenominator());
                    if (a == null || b == null || !JsCompat.isFinite(a) || !JsCompat.isFinite(b) || b == 0.0) {
                        return null;
                    }
                    double value = r.getCoefficient() * (a / b) + r.getConstant();
                    if (!JsCompat.isFinite(value)) {
                        return null;
                    }
                    // Same first-order quotient bound as quotientSlack, scaled by |coefficient|,
                    // then added to the child's half-unit and doubled.
                    double slack = Math.abs(r.getCoefficient()) * ((u.of(r.getNumerator())
                        + Math.abs(a / b) * u.of(r.getDenominator())) / Math.abs(b));
                    return new double[] {value, (slack + unitOf(byName, r.getChild())) * PROPAGATION_SLACK};
                }
            });
        }

        // Topological order by depth-first walk over the parents.
        java.util.List<String> ordered = new java.util.ArrayList<>();
        // seen is marked before recursing, so a name met again returns at once and the walk ends
        // even if parents loop; the post-order puts parents before children.
        Set<String> seen = new HashSet<>();
        for (String name : producers.keySet()) {
            visit(name, producers, seen, ordered);
        }
        // Insertion order, not topological; this is the order of the certificate entries.
        java.util.List<String> computed = new java.util.ArrayList<>(producers.keySet());
        java.util.List<String> inputs = new java.util.ArrayList<>();
        // Inputs are the system columns with no producer, in table order.
        for (NumericColumn c : columns) {
            if (!producers.containsKey(c.name)) {
                inputs.add(c.name);
            }
        }

        // Per computed column: {worst miss, worst bound, rows compared}.
        Map<String, double[]> worst = new HashMap<>();
        // Each record starts at zero misses, zero bound and zero rows compared.
        for (String name : computed) {
            worst.put(name, new double[] {0.0, 0.0, 0.0});
        }
        // Rows are processed independently; a row missing any input is skipped entirely.
        for (int r = 0; r < rowCount; r++) {
            Map<String, Double> known = new HashMap<>();
            boolean usable = true;
            Map<String, Double> uncertainty = new HashMap<>();
            for (String name : inputs) {
                NumericColumn c = byName.get(name);
                if (c == null || !c.present[r]) {
                    usable = false;
                    break;
                }
                known.put(name, c.at(r));
                uncertainty.put(name, unitOf(byName, name));
            }
            if (!usable) {
                continue;
            }
            // Inputs carry their half-unit and computed columns carry their propagated bound; any
            // other column falls back to its half-unit.
            Uncertainty uncertaintyOf = column -> {
                Double u = uncertainty.get(column);
                return u != null ? u : unitOf(byName, column);
            };
            // The first column that cannot be predicted stops this row, so every later column in
            // the order goes uncompared on it.
            for (String name : ordered) {
                Producer producer = producers.get(name);
                double[] step = producer == null ? null : producer.evaluate(known, r, uncertaintyOf);
                if (step == null) {
                    break;
                }
                NumericColumn col = byName.get(name);
                // The prediction is rounded as the file displays the column, so rounding compounds
                // along the chain as it would in the data.
                double value = roundToColumn(step[0], col == null ? null : Double.valueOf(col.decimals));
                // The rounded prediction, not the file's value, feeds later steps.
                known.put(name, value);
                // The step's bound becomes this column's uncertainty for everything computed from
                // it.
                uncertainty.put(name, step[1]);
                // Only rows where the file has the column are counted; the worst absolute miss and
                // the worst bound are kept.
                if (col != null && col.present[r]) {
                    double actual = col.at(r);
                    double[] record = worst.get(name);
                    if (record == null) {
                        continue;
                    }
                    record[2] += 1;
                    record[0] = Math.max(record[0], Math.abs(actual - value));
                    record[1] = Math.max(record[1], step[1]);
                }
            }
        }

        java.util.List<ColumnCertificate> certificate = new java.util.ArrayList<>();
        for (String name : computed) {
            double[] record = worst.get(name);
            // The worst bound is doubled again. Example: bound 0.13 gives 0.26, and the column is
            // reproduced when at least one row was compared and the worst miss is ≤ 0.26.
            double envelope = record[1] * PROPAGATION_SLACK;
            certificate.add(new ColumnCertificate(
                name,
                record[2] > 0 && record[0] <= envelope,
                record[0],
                envelope,
                (int) record[2]));
        }
        return new Certified(certificate, inputs, computed);
    }

    /**
     * Post-order depth-first visit; a column without a producer is marked seen but not added to
     * the order.
     */
    private static void visit(String name, Map<String, Producer> producers, Set<String> seen,
        java.util.List<String> ordered) {
        if (seen.contains(name)) {
            return;
        }
        seen.add(name);
        Producer producer = producers.get(name);
        if (producer == null) {
            return;
        }
        for (String parent : producer.parents()) {
            visit(parent, producers, seen, ordered);
        }
        ordered.add(name);
    }

    /** Display half-unit for a column, or 0 for an unknown column. */
    private static double unitOf(Map<String, NumericColumn> byName, String column) {
        // Example: 3 decimals gives 0.0005.
        NumericColumn c = byName.get(column);
        return c != null ? 0.5 * IdentitySearch.pow10(-c.decimals) : 0.0;
    }

    /**
     * Term column names in term order, used as a producer's parents.
     */
    private static java.util.List<String> termColumns(java.util.List<IdentityTerm> terms) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (IdentityTerm t : terms) {
            out.add(t.getColumn());
        }
        return out;
    }

    /** The oriented relations of a system, each as the identity its chosen variant states. */
    static List<DeterministicIdentity> systemIdentities(DeterministicSystem system) {
        // Only oriented relations are emitted, each built from its chosen variant with the
        // relation's residual, tolerance, exactness and row count.
        List<DeterministicIdentity> out = new ArrayList<>();
        for (SystemRelation relation : system.getRelations()) {
            if (relation.getChosen() < 0) {
                continue;
            }
            RelationVariant v = relation.getVariants().get(relation.getChosen());
            out.add(new DeterministicIdentity(
                v.getChild(), v.getTerms(), v.getConstant(), relation.getForm(),
                relation.getMaxResidual(), relation.getTolerance(), relation.isExact(),
                relation.getRowsChecked(), 0, v.getExpression(), v.getNodeExpression()));
        }
        return out;
    }

    // ---- ratio relations (not found by the rank pass) ----

    /**
     * First-order bound on the error of {@code x / y} given uncertainties
     * {@code ux} and {@code uy} in its operands.
     */
    static double quotientSlack(double x, double y, double ux, double uy) {
        // Example: x = 10, y = 4, ux = 0.05, uy = 0.005 gives q = 2.5 and (0.05 + 0.0125) / 4 =
        // 0.015625.
        double q = Math.abs(x / y);
        return (ux + q * uy) / Math.abs(y);
    }

    /**
     * Checks {@code child = coefficient * numerator / denominator + constant}
     * on every row where all three are present, each residual within the
     * propagated rounding bound scaled by the sensitivity.
     */
    static IdentitySearch.Verdict verifyRatio(NumericColumn child, NumericColumn numerator,
        NumericColumn denominator, double coefficient, double constant, int rowCount, double sensitivity) {
        // Only rows where child, numerator and denominator are all present are checked.
        int[] rows = NumericColumn.commonRows(Arrays.asList(child, numerator, denominator), rowCount);
        // No common rows means nothing confirms the ratio, so it fails.
        if (rows.length == 0) {
            return IdentitySearch.Verdict.fail(rows.length);
        }
        // Half-units of the child and of both operands, used in the per-row tolerance.
        double uc = 0.5 * IdentitySearch.pow10(-child.decimals);
        double un = 0.5 * IdentitySearch.pow10(-numerator.decimals);
        double ud = 0.5 * IdentitySearch.pow10(-denominator.decimals);
        double maxResidual = 0;
        double worstTolerance = 0;
        IdentitySearch.Offsets offsets = new IdentitySearch.Offsets();
        for (int r : rows) {
            double y = child.at(r);
            double a = numerator.at(r);
            double b = denominator.at(r);
            // Any zero denominator fails the whole check rather than skipping the row.
            if (b == 0) {
                return IdentitySearch.Verdict.fail(rows.length);
            }
            double predicted = coefficient * (a / b) + constant;
            double residual = Math.abs(y - predicted);
            // Per-row tolerance: the child's half-unit plus |coefficient| × the quotient's slack,
            // doubled and then scaled by sensitivity, so rows with small denominators get a wider
            // allowance.
            double tolerance = (uc + Math.abs(coefficient) * quotientSlack(a, b, un, ud))
                * PROPAGATION_SLACK * sensitivity;
            // The first row that is NaN, infinite or beyond tolerance fails the whole check.
            if (!JsCompat.isFinite(residual) || residual > tolerance) {
                return IdentitySearch.Verdict.fail(rows.length);
            }
            if (residual > maxResidual) {
                maxResidual = residual;
            }
            if (tolerance > worstTolerance) {
                worstTolerance = tolerance;
            }
            // Each value and its signed residual are collected for the verdict, which the caller
            // later tests for centring.
            offsets.add(y, y - predicted);
        }
        // The largest miss must also be small against the column's own spread.
        if (child.sd > 0 && maxResidual > 0.01 * child.sd * sensitivity) {
            return IdentitySearch.Verdict.fail(rows.length);
        }
        // Reached only when every row passed and, for a child with positive sd, the largest miss
        // is within 1% of sd × sensitivity, e.g. sd 40 allows 0.4.
        return IdentitySearch.Verdict.ok(maxResidual, worstTolerance, rows.length, offsets);
    }

    /**
     * A relation pass can only find relations that are affine in the columns
     * as given, and {@code child = c * numerator / denominator + d} is affine
     * in neither column, only in their quotient. The first pair whose quotient
     * fits on the sample and verifies on the full data is returned, with
     * simplified coefficient and constant tried before the raw ones.
     */
    static RatioRelation explainWithRatio(NumericColumn child, List<NumericColumn> pool, int rowCount,
        int[] sampleRows, double sensitivity) {
        // Every ordered pair of distinct non-child columns is tried, so pool order decides which
        // verifying ratio is returned first.
        for (NumericColumn numerator : pool) {
            if (numerator.name.equals(child.name)) {
                continue;
            }
            for (NumericColumn denominator : pool) {
                if (denominator.name.equals(child.name) || denominator.name.equals(numerator.name)) {
                    continue;
                }
                // Only all-positive denominators are considered.
                if (!denominator.allPositive) {
                    continue;
                }
                // Sample rows where child, numerator and denominator are all
                // present and the denominator is nonzero.
                int count = 0;
                // The arrays are sized to the sample and filled compactly; count says how many
                // entries are valid.
                double[] q = new double[sampleRows.length];
                double[] target = new double[sampleRows.length];
                for (int r : sampleRows) {
                    if (!child.present[r] || !numerator.present[r] || !denominator.present[r]) {
                        continue;
                    }
                    double b = denominator.at(r);
                    if (b == 0) {
                        continue;
                    }
                    q[count] = numerator.at(r) / b;
                    target[count] = child.at(r);
                    count++;
                }
                // At least 20 usable sample rows are needed before a fit is attempted.
                if (count < 20) {
                    continue;
                }
                // These indices point into the compact arrays, not into table rows.
                int[] rows = new int[count];
                for (int i = 0; i < count; i++) {
                    rows[i] = i;
                }
                double[][] xs = { q };
                // fit[0] is the intercept (the constant) and fit[1] the slope on the quotient (the
                // coefficient).
                double[] fit = LinearAlgebra.leastSquares(rows, target, xs);
                if (fit == null) {
                    continue;
                }
                double rawConstant = fit[0];
                double rawCoefficient = fit[1];
                // NaN or infinite fits are rejected, as are slopes below 1e-9 or above 1e6 in
                // magnitude.
                if (!JsCompat.isFinite(rawConstant) || !JsCompat.isFinite(rawCoefficient)
                    || Math.abs(rawCoefficient) < 1e-9 || Math.abs(rawCoefficient) > 1e6) {
                    continue;
                }
                // The sample fit must reach the same screening floor used for the child's other
                // fits before full verification runs.
                if (IdentitySearch.fitQuality(rows, target, xs, fit) < IdentitySearch.screenFloor(child, false)) {
                    continue;
                }
                // The full displayed unit, not the half-unit, is what constants are snapped to.
                double unit = IdentitySearch.pow10(-child.decimals);
                // Constants in trial order: snapped, then simplified, then raw, with duplicates
                // removed; the first pair that verifies wins.
                double[] constants = JsCompat.distinct(
                    Coefficients.then(Coefficients.snapConstants(rawConstant, unit),
                        Coefficients.simplify(rawConstant, 0.0001),
                        rawConstant));
                // The simplified coefficient is tried before the raw one.
                for (double coefficient
                    : JsCompat.distinct(Coefficients.simplify(rawCoefficient, 0.0001), rawCoefficient)) {
                    for (double constant : constants) {
                        IdentitySearch.Verdict verdict = verifyRatio(
                            child, numerator, denominator, coefficient, constant, rowCount, sensitivity);
                        if (!verdict.ok) {
                            continue;
                        }
                        // A constant other than the raw fit must leave the residuals centred.
                        if (constant != rawConstant && !IdentitySearch.centred(verdict)) {
                            continue;
                        }
                        double scale = Math.max(Math.abs(child.sd), 1e-12);
                        String quotient = numerator.name + " / " + denominator.name;
                        // A unit coefficient is omitted from the text, and the constant is written
                        // with its sign, e.g. "z = 2*x / y - 3".
                        String lead = coefficient == 1.0
                            ? quotient
                            : Expressions.fmt(coefficient) + "*" + quotient;
                        String offset = constant == 0.0
                            ? ""
                            : constant > 0
                                ? " + " + Expressions.fmt(constant)
                                : " - " + Expressions.fmt(Math.abs(constant));
                        // The second expression wraps each operand name in parentheses.
                        return new RatioRelation(
                            child.name,
                            numerator.name,
                            denominator.name,
                            coefficient,
                            constant,
                            child.name + " = " + lead + offset,
                            (coefficient == 1.0 ? "" : Expressions.fmt(coefficient) + "*")
                                + "(" + numerator.name + ") / (" + denominator.name + ")" + offset,
                            verdict.maxResidual,
                            verdict.tolerance,
                            verdict.rowsChecked,
                            verdict.maxResidual <= 1e-10 * scale);
                    }
                }
            }
        }
        return null;
    }

    /**
     * True if one pooled fit of the column on the pool reaches the screening
     * floor, affine first and then, for a positive column, on a log scale
     * over the positive pool columns.
     */
    static boolean looksDetermined(NumericColumn child, List<NumericColumn> pool, int rowCount, int[] sampleRows) {
        // An empty pool cannot determine anything.
        if (pool.isEmpty()) {
            return false;
        }
        List<Integer> rowList = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        List<List<Double>> xsList = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            xsList.add(new ArrayList<>());
        }
        // Only sample rows where the child and every pool column are present are kept, re-indexed
        // from 0.
        for (int r : sampleRows) {
            if (!child.present[r]) {
                continue;
            }
            boolean gap = false;
            for (NumericColumn c : pool) {
                if (!c.present[r]) {
                    gap = true;
                    break;
                }
            }
            if (gap) {
                continue;
            }
            rowList.add(rowList.size());
            ys.add(child.at(r));
            for (int i = 0; i < pool.size(); i++) {
                xsList.get(i).add(pool.get(i).at(r));
            }
        }
        // Needs max(20, 5 per parameter) rows, e.g. a pool of 8 needs 45.
        if (rowList.size() < Math.max(20, 5 * (pool.size() + 1))) {
            return false;
        }
        int[] rows = toArray(rowList);
        double[] y = unbox(ys);
        double[][] xs = new double[pool.size()][];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = unbox(xsList.get(i));
        }
        double[] coefficients = LinearAlgebra.leastSquares(rows, y, xs);
        if (coefficients == null) {
            return false;
        }
        // The affine fit is tried first; reaching the screening floor is enough.
        if (IdentitySearch.fitQuality(rows, y, xs, coefficients) >= IdentitySearch.screenFloor(child, false)) {
            return true;
        }
        // A positive column may be fixed by a relation that is linear only on a log scale.
        if (!child.allPositive) {
            // Log scale needs a positive child, so a column with any nonpositive value stops here.
            return false;
        }
        // Only all-positive pool columns enter the log fit.
        List<NumericColumn> positives = positives(pool);
        if (positives.isEmpty()) {
            return false;
        }
        List<Integer> logRowList = new ArrayList<>();
        List<Double> logYs = new ArrayList<>();
        List<List<Double>> logXsList = new ArrayList<>();
        for (int i = 0; i < positives.size(); i++) {
            logXsList.add(new ArrayList<>());
        }
        for (int r : sampleRows) {
            // Rows with any nonpositive value among the child and the positive columns are also
            // skipped, since their logs are not finite.
            if (!child.present[r] || child.at(r) <= 0) {
                continue;
            }
            boolean bad = false;
            for (NumericColumn c : positives) {
                if (!c.present[r] || c.at(r) <= 0) {
                    bad = true;
                    break;
                }
            }
            if (bad) {
                continue;
            }
            logRowList.add(logRowList.size());
            logYs.add(StrictMath.log(child.at(r)));
            for (int i = 0; i < positives.size(); i++) {
                logXsList.get(i).add(StrictMath.log(positives.get(i).at(r)));
            }
        }
        // Same row threshold, counted on the number of positive columns.
        if (logRowList.size() < Math.max(20, 5 * (positives.size() + 1))) {
            return false;
        }
        int[] logRows = toArray(logRowList);
        double[] logY = unbox(logYs);
        double[][] logX = new double[positives.size()][];
        for (int i = 0; i < logX.length; i++) {
            logX[i] = unbox(logXsList.get(i));
        }
        double[] logCoefficients = LinearAlgebra.leastSquares(logRows, logY, logX);
        // A failed solve counts as not determined; otherwise the log fit is held to the log-scale
        // screening floor.
        return logCoefficients != null
            && IdentitySearch.fitQuality(logRows, logY, logX, logCoefficients)
                >= IdentitySearch.screenFloor(child, true);
    }

    /**
     * Unboxes collected values for the array-based fitting calls.
     */
    private static double[] unbox(List<Double> list) {
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /** Evenly spaced row indices, capped so the search stays fast. */
    static int[] sampleIndices(int rowCount, int cap) {
        // A table no larger than the cap is used whole, in order.
        if (rowCount <= cap) {
            int[] out = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                out[i] = i;
            }
            return out;
        }
        // Example: 4000 rows with a cap of 1500 gives a step of about 2.667, so indices 0, 2, 5, …
        // 3997; the min keeps the last index inside the table.
        double step = (double) rowCount / cap;
        int[] out = new int[cap];
        for (int i = 0; i < cap; i++) {
            out[i] = (int) Math.min(rowCount - 1, Math.floor(i * step));
        }
        return out;
    }

    /**
     * Relations found on a sample, re-verified variant by variant on every
     * row. Variants that fail are dropped, a relation with none left is
     * dropped, and residual, tolerance and row count are taken from the
     * full-data verdicts.
     */
    static List<SystemRelation> reverifyOnFullData(List<SystemRelation> relations,
        Map<String, NumericColumn> byName, int rowCount, double sensitivity) {
        // Each relation's surviving variants are kept in their original order.
        List<SystemRelation> out = new ArrayList<>();
        for (SystemRelation relation : relations) {
            // Worst residual, tolerance and row count are the maxima over the variants that pass.
            double worst = 0;
            double tolerance = 0;
            int rows = 0;
            List<RelationVariant> variants = new ArrayList<>();
            // A variant whose child is not a known column is dropped.
            for (RelationVariant variant : relation.getVariants()) {
                NumericColumn child = byName.get(variant.getChild());
                if (child == null) {
                    continue;
                }
                IdentitySearch.Verdict verdict = IdentitySearch.verifyForm(
                    child, variant.getTerms(), variant.getConstant(), relation.getForm(),
                    byName, rowCount, sensitivity);
                if (!verdict.ok) {
                    continue;
                }
                worst = Math.max(worst, verdict.maxResidual);
                tolerance = Math.max(tolerance, verdict.tolerance);
                rows = Math.max(rows, verdict.rowsChecked);
                variants.add(variant);
            }
            // A relation with no variant passing on the full data is dropped.
            if (variants.isEmpty()) {
                continue;
            }
            // Exactness is judged against the sd of the first surviving variant's child.
            NumericColumn first = byName.get(variants.get(0).getChild());
            double scale = Math.max(Math.abs(first == null ? 0.0 : first.sd), 1e-12);
            // The chosen variant resets to 0 while any pin refusal carries over.
            out.add(new SystemRelation(
                relation.getKey(),
                relation.getForm(),
                relation.getMembers(),
                variants,
                0,
                relation.getPinRefused(),
                tolerance,
                worst,
                rows,
                worst <= 1e-10 * scale));
        }
        return out;
    }

    // ---- partitioned identities ----

    /** A progress sink that maps a phase's own 0..1 onto one band of the whole. */
    private static DoubleConsumer progress(IdentityOptions options, double from, double to) {
        // Example: the band 0.05 to 0.45 at f = 0.5 reports 0.25.
        return f -> options.report(from + (to - from) * f);
    }

    /**
     * True when a partitioned form is the same relation in every state: the
     * same terms and, within tolerance, the same constant and coefficients.
     */
    private static boolean sameInEveryState(PartitionedIdentity p) {
        // An identity with no states is not treated as uniform.
        java.util.List<DeterministicIdentity> states = p.getByState().values();
        if (states.isEmpty()) {
            return false;
        }
        DeterministicIdentity first = states.get(0);
        for (DeterministicIdentity s : states) {
            if (s.getTerms().size() != first.getTerms().size()) {
                return false;
            }
            // Constants must agree within the larger of the two tolerances; the negated test also
            // fails on NaN.
            if (!(Math.abs(s.getConstant() - first.getConstant()) <= Math.max(s.getTolerance(), first.getTolerance()))) {
                return false;
            }
            for (IdentityTerm t : s.getTerms()) {
                IdentityTerm o = null;
                for (IdentityTerm x : first.getTerms()) {
                    if (x.getColumn().equals(t.getColumn())) {
                        o = x;
                        break;
                    }
                }
                // Each term must appear in the first state with a coefficient within 1e-6
                // relative, or 1e-6 absolute for coefficients below 1 in magnitude.
                if (o == null || !(Math.abs(o.getCoefficient() - t.getCoefficient()) <= 1e-6 * Math.max(1.0, Math.abs(o.getCoefficient())))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sorted so the key does not depend on which member is the child.
     */
    private static List<String> sortedMembers(String child, List<String> terms) {
        List<String> out = new ArrayList<>();
        out.add(child);
        out.addAll(terms);
        Collections.sort(out);
        return out;
    }

    // ---- assembly ----

    /**
     * The whole-table system: independent relations (or those of
     * {@code reuse}, re-oriented), partitioned identities, ratio relations,
     * the certificate, and what remains unexplained.
     */
    static DeterministicSystem solveSystem(CsvTable table, IdentityOptions opts, DeterministicSystem reuse) {
        // Rows are counted on the whole table, not only on the extracted columns.
        int rowCount = table.rowCount();
        List<NumericColumn> columns = systemColumns(table, opts);
        List<String> names = new ArrayList<>();
        for (NumericColumn c : columns) {
            names.add(c.name);
        }
        // Too few columns or rows gives an empty, incomplete system that still lists the column
        // names as inputs.
        if (columns.size() < 2 || rowCount < opts.getMinRows()) {
            return new DeterministicSystem(
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new SpaceCounts(0, 0),
                new SpaceCounts(0, 0),
                names,
                new ArrayList<>(),
                new ArrayList<>(),
                0,
                new ArrayList<>(),
                false);
        }
        // byName and order index the full-data columns; the search uses its own sampled copies.
        Map<String, NumericColumn> byName = new LinkedHashMap<>();
        Map<String, Integer> order = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            byName.put(columns.get(i).name, columns.get(i));
            order.put(columns.get(i).name, i);
        }

        // All complete rows are collected here; relationSpaceDimension uses at most the first
        // RANK_ROWS of them.
        List<Integer> completeRows = new ArrayList<>();
        for (int r = 0; r < rowCount; r++) {
            if (allPresent(columns, r)) {
                completeRows.add(r);
            }
        }
        // The dimension is measured on full data, giving the target the sampled search tries to
        // span.
        SpaceCounts dimension = relationSpaceDimension(columns, toArray(completeRows));
        // A 0..1 band reports absolute fractions.
        progress(opts, 0, 1).accept(PROGRESS_DIMENSION);

        // The independent-equation search runs on an evenly spaced sample; the
        // relations it finds are re-verified on the whole data below.
        int[] sampleRows = sampleIndices(rowCount, SEARCH_ROWS);
        List<NumericColumn> searchColumns;
        // When the sample is every row, the original columns are searched directly.
        if (sampleRows.length == rowCount) {
            searchColumns = columns;
        } else {
            // Otherwise each column is cut to the sampled rows and re-indexed from 0, with its
            // present count recomputed, so the search's row indices refer to sample positions.
            searchColumns = new ArrayList<>();
            for (NumericColumn c : columns) {
                double[] values = new double[sampleRows.length];
                boolean[] present = new boolean[sampleRows.length];
                int n = 0;
                for (int i = 0; i < sampleRows.length; i++) {
                    values[i] = c.values[sampleRows[i]];
                    present[i] = c.present[sampleRows[i]];
                    if (present[i]) {
                        n++;
                    }
                }
                searchColumns.add(c.withValues(values, present, n));
            }
        }
        Map<String, NumericColumn> searchByName = new LinkedHashMap<>();
        for (NumericColumn c : searchColumns) {
            searchByName.put(c.name, c);
        }

        List<SystemRelation> relations = new ArrayList<>();
        // Reused relations are neither re-searched nor re-verified; they are only cleared of
        // orientation.
        if (reuse != null) {
            // Reuse the relations already found; only their orientation is redone.
            for (SystemRelation r : reuse.getRelations()) {
                relations.add(r.unoriented());
            }
        } else {
            // Found on the sample, then checked on every row through the full-data columns.
            relations = reverifyOnFullData(
                findIndependentRelations(searchColumns, searchByName, sampleRows.length,
                    opts, dimension, progress(opts, PROGRESS_DIMENSION, PROGRESS_SEARCH)),
                byName, rowCount, opts.getSensitivity());
        }
        // Reports the end of the search and verification phase.
        progress(opts, 0, 1).accept(PROGRESS_VERIFY);

        // Drop a partitioned form whose members match a global relation and
        // which is the same relation in every state.
        Set<String> globalMembers = new HashSet<>();
        // Member keys of the global relations, built the same way as the candidates' keys so a
        // partitioned identity over the same columns matches.
        for (SystemRelation r : relations) {
            globalMembers.add(membersKey(r.getForm(), r.getMembers()));
        }
        // Detected afresh even when reusing, since the stored list holds only the oriented ones.
        List<PartitionedIdentity> source = IdentitySearch.detectPartitionedIdentities(
                table, new ArrayList<>(), opts.withProgress(progress(opts, PROGRESS_VERIFY, PROGRESS_PARTITIONED)));
        // A partitioned identity is dropped only when it covers a global relation's columns and is
        // identical in every state.
        List<PartitionedIdentity> partitionedCandidates = new ArrayList<>();
        for (PartitionedIdentity p : source) {
            List<String> members = new ArrayList<>();
            members.add(p.getChild());
            members.addAll(p.getTerms());
            // A partitioned identity that differs between states adds information, so it is kept
            // even when its member set matches a global relation.
            if (globalMembers.contains(membersKey(p.getForm(), members)) && sameInEveryState(p)) {
                continue;
            }
            partitionedCandidates.add(p);
        }

        // Partitioned identities take part in the orientation as relations
        // with a single variant, represented by their first state.
        List<SystemRelation> partitionedRelations = new ArrayList<>();
        for (PartitionedIdentity p : partitionedCandidates) {
            // Only the first state stands in for the identity; with a single variant it can only
            // compute its own child or stay unoriented.
            DeterministicIdentity anyState = p.getByState().values().get(0);
            List<String> keyParts = new ArrayList<>();
            // The prefix and partition column keep these keys apart from ordinary relation keys,
            // so a pin can address a partitioned identity.
            keyParts.add("partitioned:" + p.getForm().jsName());
            keyParts.add(p.getPartitionColumn());
            keyParts.addAll(sortedMembers(p.getChild(), p.getTerms()));
            List<String> members = new ArrayList<>();
            members.add(p.getChild());
            members.addAll(p.getTerms());
            List<RelationVariant> variants = new ArrayList<>();
            // The score is 0 and there is no node expression.
            variants.add(new RelationVariant(
                p.getChild(), anyState.getTerms(), anyState.getConstant(), p.getExpression(), null, 0.0));
            partitionedRelations.add(new SystemRelation(
                JsCompat.jsonArray(keyParts), p.getForm(), members, variants, 0, null,
                anyState.getTolerance(), anyState.getMaxResidual(), p.getRowsChecked(), p.isExact()));
        }

        List<SystemRelation> everything = new ArrayList<>(relations);
        everything.addAll(partitionedRelations);
        progress(opts, 0, 1).accept(PROGRESS_PARTITIONED);
        // Orienting both kinds together lets partitioned children compete with ordinary ones for
        // the one-producer-per-column rule.
        orientSystem(everything, opts.getPinned());
        List<PartitionedIdentity> partitioned = new ArrayList<>();
        // partitionedRelations matches partitionedCandidates index for index; only identities that
        // got an orientation are kept.
        for (int i = 0; i < partitionedCandidates.size(); i++) {
            if (partitionedRelations.get(i).getChosen() >= 0) {
                partitioned.add(partitionedCandidates.get(i));
            }
        }

        // The partition column's raw cells are kept to map rows to states.
        Map<String, String[]> raw = new HashMap<>();
        // A column's trimmed cells are read on first request and then served from the cache.
        StateAt stateAt = (column, row) -> {
            String[] cells = raw.get(column);
            if (cells == null) {
                int index = table.headers().indexOf(column);
                if (index < 0) {
                    return null;
                }
                cells = new String[table.rowCount()];
                for (int r = 0; r < cells.length; r++) {
                    cells[r] = JsCompat.trim(table.cell(r, index));
                }
                raw.put(column, cells);
            }
            return cells[row];
        };

        // Ratios are sought only for columns no oriented relation or kept
        // partitioned identity names.
        Set<String> explained = new HashSet<>();
        // Children and terms of oriented relations count as explained; an unoriented relation's
        // columns do not.
        for (SystemRelation r : relations) {
            if (r.getChosen() < 0) {
                continue;
            }
            RelationVariant v = r.getVariants().get(r.getChosen());
            explained.add(v.getChild());
            for (IdentityTerm t : v.getTerms()) {
                explained.add(t.getColumn());
            }
        }
        for (PartitionedIdentity p : partitioned) {
            explained.add(p.getChild());
            for (String t : p.getTerms()) {
                explained.add(t);
            }
        }
        // Ratios are sought only for columns outside every kept relation.
        List<RatioRelation> ratios = new ArrayList<>();
        for (NumericColumn column : columns) {
            if (explained.contains(column.name)) {
                continue;
            }
            // Full-data columns are searched, so the sample indices here are table rows.
            RatioRelation found = explainWithRatio(column, columns, rowCount, sampleRows, opts.getSensitivity());
            if (found != null) {
                ratios.add(found);
            }
        }

        // One ratio per member set: the one whose child shows the most decimals.
        Map<String, RatioRelation> byMembers = new HashMap<>();
        // Keyed by RelationKeys.ratioKey; the ratio whose child shows more decimals wins, and a
        // tie keeps the earlier one.
        for (RatioRelation r : ratios) {
            String key = RelationKeys.ratioKey(r);
            RatioRelation kept = byMembers.get(key);
            if (kept == null || decimalsOf(byName, r.getChild()) > decimalsOf(byName, kept.getChild())) {
                byMembers.put(key, r);
            }
        }
        if (byMembers.size() < ratios.size()) {
            // Identity membership is used because the kept ratios are these exact objects.
            Set<RatioRelation> keep = Collections.newSetFromMap(new IdentityHashMap<>());
            keep.addAll(byMembers.values());
            // Removing from the back keeps the remaining indices valid and preserves the order of
            // the survivors.
            for (int i = ratios.size() - 1; i >= 0; i--) {
                if (!keep.contains(ratios.get(i))) {
                    ratios.remove(i);
                }
            }
        }
        progress(opts, 0, 1).accept(PROGRESS_RATIOS);

        // Certification uses the oriented relations, the kept partitioned identities and the
        // deduplicated ratios.
        Certified certified = certifySystem(relations, partitioned, ratios, columns, byName, rowCount, stateAt);

        // Only ordinary relations count toward the span; partitioned identities and ratios do not.
        SpaceCounts spanned = spanOf(relations, order);
        {
            // Columns named by any ordinary relation (oriented or not), any kept partitioned
            // identity including its partition column, or any ratio.
            Set<String> named = new HashSet<>();
            for (SystemRelation r : relations) {
                named.addAll(r.getMembers());
            }
            for (PartitionedIdentity p : partitioned) {
                named.add(p.getChild());
                named.add(p.getPartitionColumn());
                named.addAll(p.getTerms());
            }
            for (RatioRelation r : ratios) {
                named.add(r.getChild());
                named.add(r.getNumerator());
                named.add(r.getDenominator());
            }
            // Shortfall summed over both forms, e.g. affine dimension 3 with span 2, and
            // multiplicative 1 with 1, gives 1 missing.
            int missingEquations = Math.max(0, dimension.getAffine() - spanned.getAffine())
                + Math.max(0, dimension.getMultiplicative() - spanned.getMultiplicative());
            List<String> unexplained = new ArrayList<>();
            // Inputs that no relation names are reported as unexplained only when some equation is
            // missing.
            if (missingEquations > 0) {
                for (String n : certified.inputs) {
                    if (!named.contains(n)) {
                        unexplained.add(n);
                    }
                }
            }
            // With no equation missing, a column no relation names that still
            // looks determined by the others is reported separately.
            List<String> determinedButUnexpressible = new ArrayList<>();
            if (missingEquations == 0) {
                // Each unnamed column is tested against all the others on the sample.
                for (NumericColumn c : columns) {
                    if (named.contains(c.name)) {
                        continue;
                    }
                    List<NumericColumn> pool = othersThan(columns, c);
                    if (looksDetermined(c, pool, rowCount, sampleRows)) {
                        determinedButUnexpressible.add(c.name);
                    }
                }
            }
            // Complete only when no equation is missing and every computed
            // column is reproduced.
            boolean complete = missingEquations == 0 && !certified.certificate.isEmpty();
            // One column that is not reproduced makes the system incomplete.
            for (ColumnCertificate c : certified.certificate) {
                complete = complete && c.isReproduced();
            }
            progress(opts, 0, 1).accept(1);
            return new DeterministicSystem(
                relations, partitioned, ratios, determinedButUnexpressible, dimension, spanned,
                certified.inputs, certified.computed, unexplained, missingEquations, certified.certificate,
                complete);
        }
    }

    /**
     * An unknown column counts as showing 0 decimals.
     */
    private static double decimalsOf(Map<String, NumericColumn> byName, String name) {
        NumericColumn c = byName.get(name);
        return c == null ? 0.0 : c.decimals;
    }
}
