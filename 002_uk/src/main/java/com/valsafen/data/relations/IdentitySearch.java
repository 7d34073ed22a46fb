package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.JsRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Finds hidden arithmetic identities among a table's numeric columns.
 *
 * <p>An identity is an exact relation linking columns - quantities derived from
 * one another through a fixed equation. Entering all but one of its columns
 * fixes the last one, and filling all of them invites a contradiction. This
 * scanner looks for those relations so they can be emitted as deterministic
 * nodes rather than learned.
 *
 * <p>Two quantity forms are tried in order, and only the first to fit is used:
 * <ul>
 *   <li>linear - {@code child = c0 + c1*a + c2*b}, matching additive quantities
 *       such as a remaining balance; and</li>
 *   <li>multiplicative - {@code child = c0 * a^c1 * b^c2}, matching derived
 *       quantities such as a product of a rate and an amount, fitted in log
 *       space. Only columns that are strictly positive take part.</li>
 * </ul>
 * Correlation and arbitrary non-linear relations are out of scope.
 *
 * <h3>What is exported</h3>
 * A relation is exported only when every checked row's residual stays within the
 * tolerance implied by the data's own decimal rounding, scaled by the configured
 * sensitivity, and the residuals are centred on zero.
 *
 * <h3>Parsimonious selection</h3>
 * One relation can be written with any of its columns as the subject. Detection
 * scores every way each relation can be written and prefers the simplest: fewer
 * coefficient digits, no constant offset, a named aggregate or ratio as subject.
 * Relations are then assigned subjects together as a set, so that no column is
 * the subject of two relations.
 *
 * <p><b>Cost.</b> Each candidate estimate is a small least-squares problem over a
 * row sample, and the predictors offered to each subject are limited to the most
 * correlated columns, so cost grows with the number of columns considered and
 * the subset sizes tried.
 */
final class IdentitySearch {

    private IdentitySearch() {}

    // ---- calibration ---------------------------------------------------------

    /** A coefficient beyond this is rejected as unstable rather than scored. */
    static final double MAX_ABS_COEFFICIENT = 1e6;
    /** Largest ratio exponent accepted for a multiplicative relation. */
    static final double MAX_ABS_EXPONENT = 4.0;
    /** Rows sampled to qualify a candidate. */
    static final int FIT_SAMPLE = 400;

    /** Residual, relative to the child column's scale, treated as exact. */
    static final double EXACT_RELATIVE = 1e-10;

    /** A relation's maximum residual must be a small fraction of the child's own spread. */
    static final double MAX_RESIDUAL_VS_SD = 0.01;

    /**
     * Standard errors allowed between the average residual and zero.
     *
     * <p>With a handful of rows the average residual has its own spread, and a true
     * identity will average slightly above or below zero simply because of that. An
     * error in the relation shows up as a consistent offset instead. Allowing three
     * standard errors lets the exact fit through while a wrong constant still fails.
     */
    static final double OFFSET_STANDARD_ERRORS = 3.0;

    /**
     * Multiple of the raw rounding slack accepted for the largest residual itself.
     *
     * <p>The slack is a theoretical floor based on ideal rounding. A consistent
     * offset across rows is still caught by the centring test, so permitting a
     * small factor here does not admit it.
     */
    static final double ENVELOPE_SLACK = 2.0;

    /**
     * Score penalty per unit of input dependence when choosing among the ways of
     * writing one relation.
     */
    static final double DEPENDENCE_WEIGHT = 10.0;

    /**
     * The dependence penalty applies only when at least one writing's inputs have a
     * mean absolute correlation below this.
     */
    static final double DEPENDENCE_GATE = 0.5;

    /** Multiplier on the rounding share used by {@link #screenFloor}. */
    static final double ROUNDING_HEADROOM = 4.0;

    /** Largest slack {@link #screenFloor} takes off a perfect fit quality. */
    static final double MAX_SCREEN_SLACK = 1e-4;

    /** Cost of leaving a relation without a subject in a packed set. */
    static final double DROP_PENALTY = 1000.0;

    /** Nodes the assignment walk visits before it stops and keeps the best found. */
    static final int NODE_BUDGET = 200_000;

    /** Largest number of distinct partition states worth testing column by column. */
    static final int MAX_PARTITION_STATES = 6;

    // ---- vocabulary ----------------------------------------------------------

    static final Pattern AGGREGATE_NAME = Pattern.compile(
            "(total|sum|overall|combined|aggregate|gross|net|balance|profit|margin|remaining)",
            Pattern.CASE_INSENSITIVE);
    static final Pattern RATIO_NAME = Pattern.compile(
            "(per_|_per_|rate|ratio|share|pct|percent|average|avg|mean|density|index|bmi|score)",
            Pattern.CASE_INSENSITIVE);

    static double nameScore(String name, IdentityForm form) {
        boolean aggregate = AGGREGATE_NAME.matcher(name).find();
        boolean ratio = RATIO_NAME.matcher(name).find();
        // A named aggregate scores lowest (preferred), a ratio next; the form does
        // not change the preference.
        return aggregate ? 0.0 : ratio ? 0.5 : 1.0;
    }

    // ---- result types --------------------------------------------------------

    /**
     * Notation transform for one form: affine works in the raw values, the log
     * search in log space. Passed in so the search loops read the same for both
     * forms.
     */
    interface Transform {
        double[] apply(final NumericColumn col);
    }

    /** Outcome of evaluating one (child, terms, constant, form) candidate. */
    static final class Verdict {
        final boolean ok;
        final double maxResidual;
        final double tolerance;
        final int rowsChecked;
        /**
         * Mean signed residual, child minus prediction, in child units.
         * An exact relation centres on zero; a wrong constant or coefficient does not.
         */
        final double offset;
        /**
         * Largest average residual consistent with there being no error beyond the
         * rounding of the data. Centring is checked against this.
         */
        final double offsetAllowance;

        Verdict(final boolean ok, final double maxResidual, final double tolerance, final int rowsChecked,
                final double offset, final double offsetAllowance) {
            this.ok = ok;
            this.maxResidual = maxResidual;
            this.tolerance = tolerance;
            this.rowsChecked = rowsChecked;
            this.offset = offset;
            this.offsetAllowance = offsetAllowance;
        }

        static Verdict fail(final int rowsChecked) {
            return new Verdict(false, Double.POSITIVE_INFINITY, 0, rowsChecked, Double.POSITIVE_INFINITY, 0);
        }

        static Verdict ok(final double maxResidual, final double tolerance, final int rowsChecked,
                final Offsets offsets) {
            return new Verdict(true, maxResidual, tolerance, rowsChecked, offsets.mean(), offsets.allowance());
        }
    }

    /**
     * Running behaviour of the residuals over the checked rows, used to decide
     * whether they are scattered noise or a consistent offset.
     */
    static final class Offsets {
        private int n;
        private double sum;
        private double sumSq;
        // The largest child magnitude seen (at least 1), so the rounding allowance
        // follows the data's scale.
        private double scale = 1;

        void add(final double actual, final double residual) {
            this.n++;
            this.sum += residual;
            this.sumSq += residual * residual;
            // Only magnitudes above 1 raise the scale, so small children still get an allowance of
            // at least EXACT_RELATIVE.
            if (Math.abs(actual) > this.scale) this.scale = Math.abs(actual);
        }

        double mean() {
            return this.n == 0 ? 0 : this.sum / this.n;
        }

        /**
         * The largest average residual expected without a real offset: a number of
         * standard errors of the mean residual plus a floating-point allowance that
         * scales with the child's magnitude.
         */
        double allowance() {
            if (this.n == 0) return 0;
            double mean = this.sum / this.n;
            // Clamped at zero because the one-pass variance formula can come out slightly negative
            // from rounding.
            double variance = Math.max(0, (this.sumSq / this.n) - (mean * mean));
            double sd = Math.sqrt(variance);
            // The second part keeps the allowance above zero for exact fits, where the spread of
            // residuals is zero; with a child magnitude of 1e6 it adds 1e-4.
            return OFFSET_STANDARD_ERRORS * sd / Math.sqrt(this.n) + EXACT_RELATIVE * this.scale;
        }
    }

    /** Whether the mean residual lies within the verdict's offset allowance. */
    static boolean centred(final Verdict v) {
        return Math.abs(v.offset) <= v.offsetAllowance;
    }

    /** A qualifying relation plus the score used to prefer it among valid writings. */
    static final class ScoredCandidate {
        final NumericColumn child;
        final List<IdentityTerm> terms;
        final double constant;
        final IdentityForm form;
        final double maxResidual;
        final double tolerance;
        final int rowsChecked;
        /** Lower is better: coefficient digits, the subject's name, input dependence. */
        double score;

        ScoredCandidate(final NumericColumn child, final List<IdentityTerm> terms, final double constant,
                final IdentityForm form, final double maxResidual, final double tolerance, final int rowsChecked,
                final double score) {
            this.child = child;
            this.terms = terms;
            this.constant = constant;
            this.form = form;
            this.maxResidual = maxResidual;
            this.tolerance = tolerance;
            this.rowsChecked = rowsChecked;
            this.score = score;
        }
    }

    // ---- candidate verification ----------------------------------------------

    /** Ten raised to a power, via {@link JsCompat#pow}. */
    static double pow10(final double exponent) {
        return JsCompat.pow(10, exponent);
    }

    /**
     * The affine residual envelope: the largest residual a true relation could leave
     * given only the data's own rounding. Each input's rounding slack is weighted by
     * its coefficient.
     */
    static double affineEnvelope(final NumericColumn child, final List<IdentityTerm> terms,
            final Map<String, NumericColumn> byName, final double sensitivity) {
        // The child contributes half a unit of its last decimal; with two decimals that is 0.005.
        double slack = 0.5 * pow10(-child.decimals);
        for (IdentityTerm t : terms) {
            NumericColumn c = byName.get(t.getColumn());
            // A term naming an unknown column adds no slack; verifyForm fails such a relation
            // outright anyway.
            if (c == null) continue;
            // Each input's half unit is weighted by its coefficient, so x*100 at one decimal adds
            // 0.05*100 = 5.
            slack += Math.abs(t.getCoefficient()) * (0.5 * pow10(-c.decimals));
        }
        return ENVELOPE_SLACK * slack * sensitivity;
    }

    /**
     * Decides whether one (child, terms, constant) relation is a valid identity.
     *
     * <p>For the linear form the tolerance is a constant derived from the decimals
     * of every column the relation touches (half a unit of the last decimal each).
     * For the multiplicative form each row gets its own tolerance, because a power
     * magnifies relative error: a factor of {@code v^c} turns input rounding into
     * about {@code 0.5*10^-d * |c| / v}.
     */
    static Verdict verifyForm(final NumericColumn child, final List<IdentityTerm> terms, final double constant,
            final IdentityForm form, final Map<String, NumericColumn> byName, final int rowCount,
            final double sensitivity) {
        List<NumericColumn> cols = new ArrayList<>(terms.size());
        for (IdentityTerm t : terms) {
            NumericColumn c = byName.get(t.getColumn());
            if (c == null) return Verdict.fail(0);
            cols.add(c);
        }
        int[] rows = NumericColumn.commonRows(child, cols, rowCount);
        if (rows.length == 0) return Verdict.fail(rows.length);

        double childUnit = 0.5 * pow10(-child.decimals); // absolute slack for the child's own rounding
        double affineTol = affineEnvelope(child, terms, byName, sensitivity); // data-rounding residual envelope (scaled)
        double maxResidual = 0;
        // The tolerance that actually applies. The affine path never widens past the
        // envelope; the log path can, and the reported tolerance must use the widened value.
        double worstTol = affineTol;
        Offsets offsets = new Offsets();
        for (int r : rows) {
            double actual = child.at(r);
            double pred;
            double tol;
            if (form == IdentityForm.AFFINE) {
                pred = constant;
                for (int i = 0; i < cols.size(); i++) {
                    pred += terms.get(i).getCoefficient() * cols.get(i).at(r);
                }
                tol = affineTol;
            } else {
                pred = constant;
                double slackRel = 0;
                for (int i = 0; i < cols.size(); i++) {
                    // Columns reaching the multiplicative path are all positive, but a rewritten
                    // writing can put any member in the inputs, so each value is checked again.
                    double v = cols.get(i).at(r);
                    if (!(v > 0)) return Verdict.fail(rows.length); // a power needs a positive base
                    double exp = terms.get(i).getCoefficient();
                    pred *= JsCompat.pow(v, exp);
                    // A half-unit change in v shifts v^exp by roughly |exp| * half-unit / v (relative).
                    slackRel += Math.abs(exp) * (0.5 * pow10(-cols.get(i).decimals) / v);
                }
                // Magnitude-scaled tolerance: the relative input slack applied to the
                // prediction, plus the child's own rounding.
                tol = (Math.abs(pred) * slackRel + childUnit) * sensitivity;
                if (tol > worstTol) worstTol = tol;
            }
            double resid = Math.abs(actual - pred);
            // One row outside its tolerance, or a non-finite residual, rejects the whole relation;
            // there is no allowance for outliers.
            if (!JsCompat.isFinite(resid) || resid > tol) return Verdict.fail(rows.length);
            if (resid > maxResidual) maxResidual = resid;
            offsets.add(actual, actual - pred);
        }
        // A spread check guards against wide rounding envelopes: with a child spread of 50 and
        // sensitivity 1 the maximum residual may not exceed 0.5.
        if (child.sd > 0 && maxResidual > MAX_RESIDUAL_VS_SD * child.sd * sensitivity) return Verdict.fail(rows.length);
        // The affine tolerance is the same for every row; the log form reports the widest
        // tolerance any row got.
        return Verdict.ok(maxResidual, form == IdentityForm.AFFINE ? affineTol : worstTol, rows.length, offsets);
    }

    /**
     * A rank of a column's spread: zero when it has none, approaching one as spread
     * grows. Under the affine form it favours the wider-ranging column as subject.
     */
    static double sdRank(final NumericColumn c) {
        return c.sd > 0 ? Math.min(1, StrictMath.log10(1 + c.sd) / 6d) : 0;
    }

    /**
     * The cleanly-scaled relations a qualifying one can settle to, as scored
     * candidates. Every distinct subject is kept: this column may lose the
     * tie-break to another column's equally-valid description of the same rows,
     * and the packer sees both.
     */
    static List<ScoredCandidate> enumerateSubjects(final NumericColumn child, final List<IdentityTerm> terms,
            final double constant, final IdentityForm form, final Map<String, NumericColumn> byName,
            final int rowCount, final double sensitivity, final Set<String> alreadyInvolved) {
        List<NumericColumn> formChild = new ArrayList<>();
        List<List<IdentityTerm>> formTerms = new ArrayList<>();
        List<Double> formConstant = new ArrayList<>();
        formChild.add(child);
        formTerms.add(terms);
        formConstant.add(constant);
        for (int k = 0; k < terms.size(); k ++) {
            IdentityTerm pivot = terms.get(k);
            NumericColumn col = byName.get(pivot.getColumn());
            if (col == null) continue;
            if (pivot.getCoefficient() == 0) continue;
            double inv = 1 / pivot.getCoefficient();
            List<IdentityTerm> rest = new ArrayList<>();
            // The child becomes a term with coefficient 1/c[k].
            rest.add(new IdentityTerm(child.name, Coefficients.simplify(inv)));
            for (int i = 0; i < terms.size(); i = i + 1) {
                if (i == k) continue;
                IdentityTerm t = terms.get(i);
                rest.add(new IdentityTerm(t.getColumn(), Coefficients.simplify(-t.getCoefficient() * inv)));
            }
            boolean zero = false;
            for (IdentityTerm t : rest) {
                // A coefficient simplified to zero would drop a member from the relation, so that
                // rewriting is skipped.
                if (t.getCoefficient() == 0) zero = true;
            }
            if (zero) continue;
            // The constant moves across scaled the same way. For the affine form an
            // additive constant divides too; for the log form it becomes a power.
            if (form == IdentityForm.AFFINE) {
                formChild.add(col);
                formTerms.add(rest);
                // For the affine form child = c0 + c*v rearranges to v = -c0/c + child/c; c0 = 10
                // and c = 2 give a constant of -5.
                formConstant.add(-constant * inv);
            } else {
                // In log form c0 * v^c = rest rearranges to v = c0^(-1/c) * rest^(1/c); for
                // example c0 = 4 and c = 2 give a factor of 4^-0.5 = 0.5.
                double factor = JsCompat.pow(constant, -inv);
                if (!JsCompat.isFinite(factor) || factor <= 0) continue;
                formChild.add(col);
                formTerms.add(rest);
                formConstant.add(Coefficients.factorRound(factor));
            }
        }
        List<ScoredCandidate> options = new ArrayList<>();
        for (int f = 0; f < formChild.size(); f = f + 1) {
            NumericColumn fChild = formChild.get(f);
            List<IdentityTerm> fTerms = formTerms.get(f);
            double fConstant = formConstant.get(f);
            boolean outOfBounds = false;
            for (IdentityTerm t : fTerms) {
                // Rearranging can push a coefficient past the limit, as with inverting 0.001 to
                // 1000; such writings are skipped rather than scored.
                double limit = form == IdentityForm.MULTIPLICATIVE ? MAX_ABS_EXPONENT : MAX_ABS_COEFFICIENT;
                if (Math.abs(t.getCoefficient()) > limit) outOfBounds = true;
            }
            if (outOfBounds) continue;
            // Snap the constant to a cleaner value before it is scored; the raw
            // fitted constant stays as the last candidate.
            double envelope = affineEnvelope(fChild, fTerms, byName, sensitivity);
            double[] candidates = form == IdentityForm.AFFINE
                    ? Coefficients.then(Coefficients.snapConstants(fConstant, envelope),
                            Coefficients.simplify(fConstant, 1e-6), fConstant)
                    : new double[] { Coefficients.simplify(fConstant, 0.01),
                            Coefficients.snapFactor(fConstant), fConstant };
            double constantClean = fConstant;
            Verdict verdict = Verdict.fail(0);
            for (double candidate : JsCompat.distinct(candidates)) {
                if (!JsCompat.isFinite(candidate)) continue;
                // The raw constant only has to verify; a snapped one must also leave
                // the residuals centred on zero.
                Verdict attempt = verifyForm(fChild, fTerms, candidate, form, byName, rowCount, sensitivity);
                if (!attempt.ok) continue;
                // The raw fitted constant is accepted on verification alone, so a relation that
                // verifies never fails just because no snapped constant centres.
                if (candidate == fConstant || centred(attempt)) {
                    constantClean = candidate;
                    verdict = attempt;
                    break;
                }
            }
            if (!verdict.ok) continue;
            // Every digit of every coefficient counts, not only the constant's.
            int complexity = 0;
            for (IdentityTerm t : fTerms) {
                complexity = complexity + Coefficients.digitsOf(t.getCoefficient());
            }
            complexity = complexity + (form == IdentityForm.AFFINE
                    ? Coefficients.digitsOf(constantClean)
                    : Coefficients.digitsOf(constantClean == 1 ? 0 : constantClean));
            int involved = alreadyInvolved.contains(fChild.name) ? 1 : 0;
            // Coefficient digits weigh ten times a digit, so simpler coefficients dominate; the
            // name, involvement and spread terms only break ties between equally simple writings.
            double score = complexity * 10
                    + nameScore(fChild.name, form) * 3
                    - involved
                    + (form == IdentityForm.AFFINE ? -sdRank(fChild) : 0);
            options.add(new ScoredCandidate(fChild, fTerms, constantClean, form,
                    verdict.maxResidual, verdict.tolerance, verdict.rowsChecked, score));
        }
        // When at least one writing has largely independent inputs, penalise each
        // writing by how strongly its inputs correlate with one another.
        if (options.size() > 1) {
            double[] dependence = new double[options.size()];
            double min = Double.POSITIVE_INFINITY;
            for (int i = 0; i < options.size(); i = i + 1) {
                dependence[i] = inputDependence(options.get(i).terms, form, byName, rowCount);
                min = Math.min(min, dependence[i]);
            }
            // The penalty is applied only if some writing has inputs below the gate; otherwise
            // every writing is equally entangled and the penalty would not change the order.
            if (min < DEPENDENCE_GATE) {
                for (int i = 0; i < options.size(); i = i + 1) {
                    options.get(i).score = options.get(i).score + DEPENDENCE_WEIGHT * dependence[i];
                }
            }
        }
        return options;
    }

    /**
     * How strongly an option's inputs carry one another: the mean absolute pairwise
     * correlation of the inputs, 0 when there are fewer than two.
     *
     * <p>Under the log form every input is replaced by the logarithm of its absolute
     * value before the correlation is measured, consistently with the search itself.
     */
    static double inputDependence(final List<IdentityTerm> terms, final IdentityForm form,
            final Map<String, NumericColumn> byName, final int rowCount) {
        List<NumericColumn> cols = new ArrayList<>();
        for (IdentityTerm t : terms) {
            NumericColumn c = byName.get(t.getColumn());
            if (c != null) cols.add(c);
        }
        if (cols.size() < 2) return 0;
        List<NumericColumn> views = new ArrayList<>(cols.size());
        for (NumericColumn c : cols) {
            if (form == IdentityForm.AFFINE) {
                views.add(c);
                continue;
            }
            double[] v = new double[c.values.length];
            boolean[] p = new boolean[c.values.length];
            for (int i = 0; i < v.length; i++) {
                // Zero has no logarithm, so a zero value is marked missing rather than producing
                // negative infinity.
                if (c.present[i] && c.values[i] != 0) {
                    v[i] = StrictMath.log(Math.abs(c.values[i]));
                    p[i] = true;
                } else v[i] = Double.NaN;
            }
            views.add(c.withValues(v, p, c.n));
        }
        double sum = 0;
        int pairs = 0;
        for (int i = 0; i < views.size(); i = i + 1) {
            for (int j = i + 1; j < views.size(); j = j + 1) {
                sum = sum + Math.abs(NumericColumn.correlationWith(views.get(i), views.get(j), rowCount));
                pairs = pairs + 1;
            }
        }
        return pairs > 0 ? sum / pairs : 0;
    }

    /** All size-{@code size} combinations of {@code pool}, in index order. */
    static List<List<NumericColumn>> subsets(final List<NumericColumn> pool, final int size) {
        List<List<NumericColumn>> out = new ArrayList<>();
        // A size larger than the pool yields an empty list, so the search simply tries no subsets
        // of that size.
        if (size > pool.size()) return out;
        int[] idx = new int[size];
        for (int i = 0; i < size; i = i + 1) idx[i] = i;
        while (true) {
            List<NumericColumn> s = new ArrayList<>(size);
            for (int i : idx) s.add(pool.get(i));
            out.add(s);
            int i = size - 1;
            while (i >= 0 && idx[i] == pool.size() - size + i) i = i - 1;
            if (i < 0) break;
            idx[i] = idx[i] + 1;
            for (int j = i + 1; j < size; j = j + 1) idx[j] = idx[j - 1] + 1;
        }
        return out;
    }

    /** Applies the transform to each column, giving one value array per column. */
    static double[][] transformAll(final List<NumericColumn> cols, final Transform transform) {
        double[][] xs = new double[cols.size()][];
        for (int i = 0; i < xs.length; i = i + 1) xs[i] = transform.apply(cols.get(i));
        return xs;
    }

    /**
     * Searches one functional form for the relation the data supports.
     *
     * <p>This is a best-subset search by size, smallest first. Every combination of
     * predictors of a size is fitted; at the first size where any subset yields a
     * verified relation, the scored writings of the best-fitting subset are
     * returned. An empty list means the form does not hold.
     */
    static List<ScoredCandidate> search(final NumericColumn child, final List<NumericColumn> pool,
            final int rowCount, final Map<String, NumericColumn> byName, final IdentityOptions opts,
            final IdentityForm form, final Transform transform, final Set<String> alreadyInvolved) {
        double[] y = transform.apply(child);
        // Tolerance for snapping fitted coefficients to simpler values.
        double simplifyTol = form == IdentityForm.AFFINE ? 0.0001 : 0.001;
        // If every pool column together cannot fit the child near-perfectly, skip
        // the subset search.
        if (pool.size() > opts.getMaxTerms()) {
            int[] allRows = NumericColumn.commonRows(child, pool, rowCount);
            // Needing five rows per parameter keeps a full-pool fit from being near-perfect just
            // because it has as many parameters as rows.
            if (allRows.length >= Math.max(opts.getMinRows(), 5 * (pool.size() + 1))) {
                double[][] xs = transformAll(pool, transform);
                double[] coef = fitAffine(allRows, y, xs);
                // If no subset of the pool can fit better than the whole pool, a full-pool
                // R-squared below 0.999999 means no subset can reach it either.
                if (coef == null || fitQuality(allRows, y, xs, coef) < 0.999999) return new ArrayList<>();
            }
        }
        for (int size = 1; size <= Math.min(opts.getMaxTerms(), pool.size()); size = size + 1) {
            List<ScoredCandidate> best = new ArrayList<>();
            double bestFit = Double.POSITIVE_INFINITY;
            for (List<NumericColumn> subset : subsets(pool, size)) {
                int[] rows = NumericColumn.commonRows(child, subset, rowCount);
                // Each subset needs at least the minimum rows and five per fitted parameter, so
                // size 2 requires at least 15 common rows.
                if (rows.length < Math.max(opts.getMinRows(), 5 * (size + 1))) continue;
                double[][] xs = transformAll(subset, transform);
                double[] raw = fitAffine(rows, y, xs);
                if (raw == null) continue;
                List<IdentityTerm> terms = new ArrayList<>(size);
                boolean degenerate = false;
                for (int i = 0; i < subset.size(); i = i + 1) {
                    double c = Coefficients.simplify(raw[i + 1], simplifyTol);
                    terms.add(new IdentityTerm(subset.get(i).name, c));
                    if (c == 0) degenerate = true;
                }
                if (degenerate) continue;
                double limit = form == IdentityForm.AFFINE ? MAX_ABS_COEFFICIENT : MAX_ABS_EXPONENT;
                boolean outOfBounds = false;
                for (IdentityTerm t : terms) if (Math.abs(t.getCoefficient()) > limit) outOfBounds = true;
                if (outOfBounds) continue;
                // A term whose contribution over the column's range stays within the
                // rounding envelope cannot be told apart from rounding noise.
                if (form == IdentityForm.AFFINE) {
                    double envelope = affineEnvelope(child, terms, byName, opts.getSensitivity());
                    boolean inert = false;
                    for (IdentityTerm t : terms) {
                        NumericColumn col = byName.get(t.getColumn());
                        // A term whose coefficient times the column's range is no bigger than the
                        // envelope changes the prediction by less than rounding, so it cannot be
                        // told from noise.
                        if (col != null && Math.abs(t.getCoefficient()) * col.range <= envelope) inert = true;
                    }
                    if (inert) continue;
                }
                // The constant comes back as an intercept in either form; only the log form
                // needs it read as a multiplier. The affine branch leaves it untouched.
                double constant = form == IdentityForm.AFFINE ? raw[0] : StrictMath.exp(raw[0]);
                if (!JsCompat.isFinite(constant)) continue;
                // Quality is checked on the raw coefficients, in the transformed space the fit
                // used, before the simplified ones are verified on the actual values.
                if (fitQuality(rows, y, xs, raw) < 0.999999) continue;
                List<ScoredCandidate> options = enumerateSubjects(child, terms, constant, form, byName,
                        rowCount, opts.getSensitivity(), alreadyInvolved);
                if (options.isEmpty()) continue;
                // A subset is rated by its best residual-to-tolerance ratio over its writings.
                double fit = Double.POSITIVE_INFINITY;
                for (ScoredCandidate o : options) {
                    // The floor of 1e-300 avoids dividing by a zero tolerance, which would
                    // otherwise make the ratio infinite or NaN.
                    fit = Math.min(fit, o.maxResidual / Math.max(o.tolerance, 1e-300));
                }
                if (fit < bestFit) {
                    bestFit = fit;
                    best = options;
                }
            }
            // Returning at the first size with a verified subset means a larger relation is never
            // chosen over a smaller one that holds.
            if (!best.isEmpty()) return best;
        }
        return new ArrayList<>();
    }

    /**
     * The fit-quality floor a child can be held to given its own rounding, in
     * linear or log space. The pair of slack shares is computed once and cached on
     * the column.
     */
    static double screenFloor(final NumericColumn child, final boolean logSpace) {
        double[] slack = child.screenSlack;
        if (slack == null) {
            // A value rounded to d decimals carries a uniform error of width 10^-d, whose variance
            // is 10^(-2d)/12.
            double rounding = pow10(-2 * child.decimals) / 12d;
            double linear = child.sd > 0 ? rounding / (child.sd * child.sd) : 0;
            int n = 0;
            double sum = 0;
            double sumSq = 0;
            double inverseSq = 0;
            for (int r = 0; r < child.values.length; r = r + 1) {
                if (!child.present[r]) continue;
                double v = child.values[r];
                if (v <= 0) continue;
                double l = StrictMath.log(v);
                n = n + 1;
                sum = sum + l;
                sumSq = sumSq + (l * l);
                inverseSq = inverseSq + (1 / (v * v));
            }
            double logVariance = n > 1 ? (sumSq - ((sum * sum) / n)) / (n - 1) : 0;
            // In log space the rounding error of v scales by 1/v, so its variance is averaged
            // through the mean of 1/v^2 and taken as a share of the log variance.
            double log = logVariance > 0 ? (rounding * (inverseSq / n)) / logVariance : 0;
            slack = new double[] { linear, log };
            child.screenSlack = slack;
        }
        double share = ROUNDING_HEADROOM * (logSpace ? slack[1] : slack[0]);
        // The share is clamped between 1e-6 and MAX_SCREEN_SLACK, so the floor always lies between
        // 0.9999 and 0.999999.
        return 1 - Math.min(MAX_SCREEN_SLACK, Math.max(1e-6, share));
    }

    /**
     * Coefficient of determination of {@code coef} over an evenly spaced sample of
     * {@code rows}; 0 when a value is not finite, fewer than three rows are
     * sampled, or the child has no spread.
     */
    static double fitQuality(final int[] rows, final double[] y, final double[][] xs, final double[] coef) {
        // The stride gives about FIT_SAMPLE rows; with 1000 rows the step is 2, so 500 rows are
        // used.
        int step = Math.max(1, (int) Math.floor(rows.length / (double) FIT_SAMPLE));
        int n = 0;
        double sum = 0;
        for (int ri = 0; ri < rows.length; ri = ri + step) {
            double v = y[rows[ri]];
            if (!JsCompat.isFinite(v)) return 0;
            sum = sum + v;
            n = n + 1;
        }
        // Fewer than three sampled rows yield no quality, so a fit on tiny data is never accepted.
        if (n < 3) return 0;
        double mean = sum / n;
        double ssTot = 0;
        double ssRes = 0;
        for (int ri = 0; ri < rows.length; ri = ri + step) {
            int r = rows[ri];
            double pred = coef[0];
            for (int i = 0; i < xs.length; i = i + 1) {
                pred += coef[i + 1] * xs[i][r];
            }
            if (!JsCompat.isFinite(pred)) return 0;
            double d = y[r] - mean;
            double e = y[r] - pred;
            ssTot += d * d;
            ssRes += e * e;
        }
        if (ssTot <= 0) return 0;
        return 1 - ssRes / ssTot;
    }

    // ---- numerics ------------------------------------------------------------

    /**
     * Ordinary least squares {@code y ~ intercept + sum(b_j * x_j)} over common rows.
     * {@code xs} is column-major: {@code xs[k][row]} is term {@code k} for every row.
     * Returns {intercept, b_0, ..., b_k-1} or null when the design is degenerate.
     */
    static double[] fitAffine(final int[] rows, final double[] y, final double[][] xs) {
        int k = xs.length + 1; // + intercept column
        double[][] a = new double[k][k];
        double[] b = new double[k];
        double[] row = new double[k];
        // Row-sampled: about FIT_SAMPLE evenly spaced rows are used, and a small
        // table keeps step = 1 so every row counts.
        int step = Math.max(1, (int) Math.floor(rows.length / (double) FIT_SAMPLE));
        for (int ri = 0; ri < rows.length; ri = ri + step) {
            int r = rows[ri];
            row[0] = 1;
            for (int i = 0; i < xs.length; i = i + 1) row[i + 1] = xs[i][r];
            for (int i = 0; i < k; i = i + 1) {
                b[i] += row[i] * y[r];
                // Only the upper triangle is accumulated; the copy step below mirrors it, since
                // the normal-equation matrix is symmetric.
                for (int j = i; j < k; j = j + 1) a[i][j] += row[i] * row[j];
            }
        }
        for (int i = 0; i < k; i = i + 1) for (int j = 0; j < i; j = j + 1) a[i][j] = a[j][i];
        return solve(a, b);
    }

    /** Gaussian elimination with partial pivoting; null if the matrix is near-singular. */
    static double[] solve(final double[][] a, final double[] b) {
        int n = b.length;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i = i + 1) {
            m[i] = Arrays.copyOf(a[i], n + 1);
            m[i][n] = b[i];
        }
        for (int col = 0; col < n; col = col + 1) {
            int pivot = col;
            for (int r = col + 1; r < n; r = r + 1) if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            double p = m[pivot][col];
            // A pivot below 1e-12 after partial pivoting means the columns are collinear, and null
            // tells callers to skip the subset.
            if (!JsCompat.isFinite(p) || Math.abs(p) < 1e-12) return null; // collinear design
            double[] t = m[col];
            m[col] = m[pivot];
            m[pivot] = t;
            // This eliminates above and below the pivot (Gauss-Jordan), so the solution is read
            // off the diagonal without back-substitution.
            for (int r = 0; r < n; r = r + 1) {
                if (r == col) continue;
                double f = m[r][col] / m[col][col];
                if (f == 0) continue;
                for (int k = col; k <= n; k = k + 1) m[r][k] -= f * m[col][k];
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i = i + 1) x[i] = m[i][n] / m[i][i];
        // A non-finite value in the solution rejects the whole fit, as a near-singular system
        // does.
        for (double v : x) if (!JsCompat.isFinite(v)) return null;
        return x;
    }

    /**
     * Rows where exactly one of {@code child} and the term columns is missing, so
     * the relation could fill it in.
     */
    static int countFillable(final String child, final List<IdentityTerm> terms,
            final Map<String, NumericColumn> byName, final int rowCount) {
        List<NumericColumn> members = new ArrayList<>();
        NumericColumn c = byName.get(child);
        if (c != null) members.add(c);
        for (IdentityTerm t : terms) {
            NumericColumn m = byName.get(t.getColumn());
            if (m != null) members.add(m);
        }
        // A relation with fewer than two known members can fill nothing.
        if (members.size() < 2) return 0;
        int count = 0;
        for (int r = 0; r < rowCount; r = r + 1) {
            int missing = 0;
            for (NumericColumn m : members) if (!m.present[r]) missing = missing + 1;
            // A row counts only when exactly one member is missing, since the relation can solve
            // for one unknown and no more.
            if (missing == 1) count = count + 1;
        }
        return count;
    }

    /**
     * A canonical identifier for a relation: the form plus the sorted member
     * columns. Coefficients are deliberately excluded, so two writings of the same
     * relationship - which is what different subjects of one relation produce -
     * collapse to a single key.
     */
    static String relationKey(final IdentityForm form, final String child, final List<IdentityTerm> terms) {
        List<String> members = new ArrayList<>();
        members.add(child);
        for (IdentityTerm t : terms) members.add(t.getColumn());
        Collections.sort(members);
        // The form goes first after sorting, so affine and multiplicative relations over the same
        // columns keep separate keys.
        members.add(0, form.jsName());
        return JsCompat.jsonArray(members);
    }

    static String relationKey(final ScoredCandidate option) {
        return relationKey(option.form, option.child.name, option.terms);
    }

    /** A view of {@code c} carrying {@code logValues}, for fitting in log space. */
    static NumericColumn logView(final NumericColumn c, final double[] logValues) {
        return c.withValues(logValues, NumericColumn.allPresent(logValues.length), c.n);
    }

    /**
     * Orders pool columns by absolute correlation with {@code child}, as seen through
     * the given view, and keeps at most {@code limit} of them.
     */
    static List<NumericColumn> rank(final NumericColumn child, final List<NumericColumn> pool,
            final UnaryOperator<NumericColumn> view, final int limit, final int rowCount) {
        NumericColumn cv = view.apply(child);
        // Score each column once, then sort by score, highest first.
        List<Object[]> scored = new ArrayList<>(pool.size());
        for (NumericColumn c : pool) {
            scored.add(new Object[] { c, Math.abs(NumericColumn.correlationWith(cv, view.apply(c), rowCount)) });
        }
        // The comparator returns a double difference so that correlations differing only in small
        // fractions still order correctly; an int cast would collapse them to zero.
        JsCompat.sort(scored, (a, b) -> (double) b[1] - (double) a[1]);
        List<NumericColumn> out = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < limit; i = i + 1) out.add((NumericColumn) scored.get(i)[0]);
        return out;
    }

    // ---- detection -----------------------------------------------------------

    /**
     * Scans {@code table} for deterministic arithmetic identities among its numeric
     * columns.
     *
     * <p>Each column is tried as the subject of a relation; the smallest exact
     * relation each subject supports is kept. The scan covers linear relations
     * first and, only for strictly positive columns the linear form did not
     * explain, the multiplicative form on strictly positive inputs.
     *
     * <p>The pool of predictors is pruned by correlation before any regression
     * runs, so the subset search stays small.
     *
     * @return the qualifying relations, or an empty list when none fit exactly
     */
    static List<DeterministicIdentity> detectIdentities(final CsvTable table, final IdentityOptions opts) {
        Set<String> tokens = NumericColumn.tokens(opts.getMissingTokens());
        int rowCount = table.rowCount();
        List<NumericColumn> numeric = new ArrayList<>();
        for (NumericColumn c : NumericColumn.extract(table, tokens)) {
            // Constant columns, those with one distinct value, and thin columns are left out,
            // since they cannot be fitted or correlated.
            if (c.distinct > 1 && c.n >= opts.getMinRows() && c.sd > 0) numeric.add(c);
        }
        if (numeric.size() < 2 || rowCount < opts.getMinRows()) return new ArrayList<>();
        Map<String, NumericColumn> byName = new LinkedHashMap<>();
        for (NumericColumn c : numeric) byName.put(c.name, c);

        // Consider columns whose name suggests an aggregate or a derived figure
        // first, and, among equals, wider-ranging columns first.
        List<NumericColumn> order = new ArrayList<>(numeric);
        JsCompat.sort(order, (a, b) -> {
            double d = suggestive(a.name) - suggestive(b.name);
            // Wider spread sorts first among equally suggestive names; the double comparator keeps
            // small spread differences.
            return d != 0 ? d : b.sd - a.sd;
        });
        // Cache each column's log image so it is computed once per column.
        Map<String, double[]> logCache = new HashMap<>();
        Transform logOf = c -> logCache.computeIfAbsent(c.name, k -> {
            double[] out = new double[rowCount];
            Arrays.fill(out, Double.NaN);
            // Non-positive or missing values stay NaN in the log image, and the cache is keyed by
            // column name.
            for (int r = 0; r < rowCount; r = r + 1) if (c.present[r] && c.values[r] > 0) out[r] = StrictMath.log(c.values[r]);
            return out;
        });
        // A column is its own value in affine form, and the shared cache in log
        // form, so the search loops never need to know which notation they are in.
        Transform asValues = c -> c.values;
        UnaryOperator<NumericColumn> logView = c -> logView(c, logOf.apply(c));
        // The pool holds at least maxTerms columns, so the largest subset size can always be
        // filled.
        int limit = Math.max(opts.getMaxTerms(), opts.getMaxCandidates());

        // Pass one: each column's relation with all its valid subjects.
        // Pass two (assignSubjects) chooses subjects for the set as a whole.
        Set<String> seen = new HashSet<>();
        // Columns on either side of a kept relation; a subject already involved
        // scores slightly better.
        Set<String> involved = new HashSet<>();
        List<List<ScoredCandidate>> relations = new ArrayList<>();
        for (int childIndex = 0; childIndex < order.size(); childIndex = childIndex + 1) {
            NumericColumn child = order.get(childIndex);
            opts.report((double) childIndex / order.size());
            List<NumericColumn> others = new ArrayList<>();
            for (NumericColumn c : numeric) if (!c.name.equals(child.name)) others.add(c);
            if (others.isEmpty()) continue;
            List<ScoredCandidate> options = search(child, rank(child, others, c -> c, limit, rowCount),
                    rowCount, byName, opts, IdentityForm.AFFINE, asValues, involved);
            // The log form runs only when no affine relation fits and the child is strictly
            // positive; its inputs are limited to strictly positive columns.
            if (options.isEmpty() && child.allPositive) {
                List<NumericColumn> positives = new ArrayList<>();
                for (NumericColumn c : others) if (c.allPositive) positives.add(c);
                if (!positives.isEmpty()) {
                    options = search(child, rank(child, positives, logView, limit, rowCount),
                            rowCount, byName, opts, IdentityForm.MULTIPLICATIVE, logOf, involved);
                }
            }
            if (options.isEmpty()) continue;
            String key = relationKey(options.get(0));
            // A relation already found from another subject has the same key, so it is recorded
            // once, and its first finder keeps it.
            if (seen.contains(key)) continue;
            seen.add(key);
            relations.add(options);
            involved.add(options.get(0).child.name);
            for (IdentityTerm t : options.get(0).terms) involved.add(t.getColumn());
        }

        List<DeterministicIdentity> found = new ArrayList<>();
        for (ScoredCandidate cand : assignSubjects(relations)) {
            String subject = cand.child.name;
            double scale = Math.max(Math.abs(cand.child.sd), 1e-12);
            found.add(new DeterministicIdentity(
                    subject, cand.terms, cand.constant, cand.form,
                    cand.maxResidual, cand.tolerance, cand.maxResidual <= EXACT_RELATIVE * scale,
                    cand.rowsChecked, countFillable(subject, cand.terms, byName, rowCount),
                    cand.form == IdentityForm.AFFINE
                            ? Expressions.affineExpression(subject, cand.terms, cand.constant)
                            : Expressions.multiplicativeExpression(subject, cand.terms, cand.constant),
                    Expressions.nodeExpressionOf(cand.terms, cand.constant, cand.form)));
        }
        return found;
    }

    /**
     * 1 for a plain column name, 0 for one that reads as an aggregate or a ratio;
     * detection visits the latter first.
     */
    private static double suggestive(final String name) {
        return !AGGREGATE_NAME.matcher(name).find() && !RATIO_NAME.matcher(name).find() ? 1.0 : 0.0;
    }

    /**
     * Chooses a subject for each of several already-detected relations, as a set.
     *
     * <p>No column may be the subject of two relations. Among the assignments, the
     * one with the lowest total score wins; a relation left without a subject costs
     * {@link #DROP_PENALTY}. A greedy assignment seeds the bound, and the exhaustive
     * walk stops after {@link #NODE_BUDGET} nodes, keeping the best found.
     */
    static List<ScoredCandidate> assignSubjects(final List<List<ScoredCandidate>> relations) {
        if (relations.isEmpty()) return new ArrayList<>();
        List<List<ScoredCandidate>> ordered = new ArrayList<>();
        for (List<ScoredCandidate> options : relations) {
            List<ScoredCandidate> sorted = new ArrayList<>(options);
            // Ascending score puts each relation's preferred writing first, which the greedy pass
            // and the walk both try first.
            JsCompat.sort(sorted, (a, b) -> a.score - b.score);
            ordered.add(sorted);
        }
        // Relations with few readings first: they have the fewest ways to give way.
        JsCompat.sort(ordered, (a, b) -> a.size() - b.size());

        // Greedy pass: each relation takes its best subject still free. The result
        // is never worse than this.
        Set<String> greedyTaken = new HashSet<>();
        List<ScoredCandidate> greedy = new ArrayList<>();
        double greedyScore = 0;
        for (List<ScoredCandidate> options : ordered) {
            ScoredCandidate pick = null;
            for (ScoredCandidate o : options) {
                if (!greedyTaken.contains(o.child.name)) { pick = o; break; }
            }
            // A relation whose every subject is taken still adds the drop penalty, so the greedy
            // total is comparable with the walk's totals.
            if (pick == null) { greedyScore = greedyScore + DROP_PENALTY; continue; }
            greedyTaken.add(pick.child.name);
            greedy.add(pick);
            greedyScore = greedyScore + pick.score;
        }
        Walk walk = new Walk(ordered, greedy, greedyScore);

        walk.walk(0, 0);
        Map<String, ScoredCandidate> byKey = new HashMap<>();
        // Picks are matched back by relation key, which ignores coefficients and the subject, so
        // each relation maps to whichever writing the walk chose for it.
        for (ScoredCandidate p : walk.bestPicks) byKey.put(relationKey(p), p);
        List<ScoredCandidate> out = new ArrayList<>();
        // Iterating the input list, not the ordered one, keeps results in detection order; a
        // relation the walk dropped has no entry and is left out.
        for (List<ScoredCandidate> options : relations) {
            ScoredCandidate p = byKey.get(relationKey(options.get(0)));
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Branch-and-bound search over subject assignments. */
    private static final class Walk {
        final List<List<ScoredCandidate>> ordered;
        List<ScoredCandidate> bestPicks;
        double bestScore;
        int nodes = 0;
        final Set<String> taken = new HashSet<>();
        final List<ScoredCandidate> picks = new ArrayList<>();

        Walk(final List<List<ScoredCandidate>> ordered,
                final List<ScoredCandidate> greedy, final double greedyScore) {
            this.ordered = ordered;
            this.bestPicks = greedy;
            this.bestScore = greedyScore;
        }

        void walk(final int index, final double score) {
            // The budget is checked before pruning, so once it is spent every further branch
            // returns at once and the best assignment found so far stands.
            if (this.nodes++ > NODE_BUDGET) return;
            // Prune any branch that can no longer beat the best total.
            if (score >= this.bestScore) return;
            if (index == this.ordered.size()) {
                this.bestScore = score;
                this.bestPicks = new ArrayList<>(this.picks);
                return;
            }
            for (ScoredCandidate option : this.ordered.get(index)) {
                if (this.taken.contains(option.child.name)) continue;
                this.taken.add(option.child.name);
                this.picks.add(option);
                walk(index + 1, score + option.score);
                this.picks.remove(this.picks.size() - 1);
                this.taken.remove(option.child.name);
            }
            // Leaving this relation without a subject is always available, at a cost.
            walk(index + 1, score + DROP_PENALTY);
        }
    }

    /** A column whose states split the table into groups searched separately. */
    static final class PartitionCandidate {
        final String column;
        final int index;
        final List<String> states;

        PartitionCandidate(final String column, final int index, final List<String> states) {
            this.column = column;
            this.index = index;
            this.states = states;
        }
    }

    /**
     * Columns worth testing as partitions: two to {@link #MAX_PARTITION_STATES}
     * states, each covering at least {@code minRows} rows, and no missing values. A
     * column with more states, such as an identifier, is excluded.
     */
    static List<PartitionCandidate> partitionCandidates(final CsvTable table,
            final Set<String> tokens, final int minRows) {
        List<PartitionCandidate> out = new ArrayList<>();
        for (int c = 0; c < table.columnCount(); c = c + 1) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            boolean missing = false;
            for (int r = 0; r < table.rowCount(); r = r + 1) {
                String raw = JsCompat.trim(table.cell(r, c));
                // The whole column is dropped if any cell is a missing token, since its rows could
                // not be assigned a state.
                if (tokens.contains(JsCompat.toLowerCase(raw))) { missing = true; break; }
                counts.merge(raw, 1, Integer::sum);
                // Counting stops at one state past the limit; the check below then rejects the
                // column.
                if (counts.size() > MAX_PARTITION_STATES) break;
            }
            if (missing) continue;
            if (counts.size() < 2 || counts.size() > MAX_PARTITION_STATES) continue;
            boolean thin = false;
            // Every state must have minRows rows, or detection in that group could not meet its
            // own row minimum.
            for (int n : counts.values()) if (n < minRows) thin = true;
            if (thin) continue;
            List<String> states = new ArrayList<>(counts.keySet());
            Collections.sort(states);
            out.add(new PartitionCandidate(table.header(c), c, states));
        }
        return out;
    }

    /**
     * A relation's structure - form and input columns, not the fitted values - so
     * the same relation found in each group can be recognised.
     */
    private static String termKey(final DeterministicIdentity id) {
        List<String> cols = new ArrayList<>();
        for (IdentityTerm t : id.getTerms()) cols.add(t.getColumn());
        Collections.sort(cols);
        return id.getForm().jsName() + ":" + String.join("|", cols);
    }

    /** The fitted constant and coefficients, to tell whether groups differ. */
    private static String signature(final DeterministicIdentity id) {
        List<String> parts = new ArrayList<>();
        for (IdentityTerm t : id.getTerms()) parts.add(t.getColumn() + "=" + JsCompat.numberToString(t.getCoefficient()));
        Collections.sort(parts);
        return JsCompat.numberToString(id.getConstant()) + "|" + String.join(",", parts);
    }

    /**
     * Finds relations whose fitted values depend on the state of another column.
     *
     * <p>For each partition candidate, the table is split by state and identity
     * detection runs on each part alone. A relation is reported only when the same
     * subject and structure holds in every part and the fitted values differ between
     * at least two of them.
     *
     * <p>Subjects of the relations in {@code plain} are not searched again.
     */
    static List<PartitionedIdentity> detectPartitionedIdentities(final CsvTable table,
            final List<DeterministicIdentity> plain, final IdentityOptions opts) {
        Set<String> tokens = NumericColumn.tokens(opts.getMissingTokens());
        Set<String> explained = new HashSet<>();
        for (DeterministicIdentity p : plain) explained.add(p.getChild());
        List<PartitionCandidate> candidates = partitionCandidates(table, tokens, opts.getMinRows());
        if (candidates.isEmpty()) return new ArrayList<>();

        List<PartitionedIdentity> found = new ArrayList<>();
        // A child already explained unconditionally, or by an earlier partition, is
        // not reported again.
        Set<String> taken = new HashSet<>(explained);
        // Progress is reported per group searched; the total is known up front.
        int searches = 0;
        for (PartitionCandidate c : candidates) searches += c.states.size();
        int searched = 0;
        // Sub-table searches run without progress reporting, so the outer progress measures groups
        // searched over the total.
        IdentityOptions quiet = opts.withProgress(null);
        DoubleConsumer progress = opts.getProgress();
        for (PartitionCandidate candidate : candidates) {
            // Build the per-state sub-tables by column index, not by name - two
            // columns can carry the same header.
            List<Integer> keep = new ArrayList<>();
            for (int i = 0; i < table.columnCount(); i = i + 1) if (i != candidate.index) keep.add(i);
            String[] subHeaders = new String[keep.size()];
            for (int i = 0; i < subHeaders.length; i = i + 1) subHeaders[i] = table.header(keep.get(i));
            Map<String, List<String[]>> perStateRows = new LinkedHashMap<>();
            for (String state : candidate.states) perStateRows.put(state, new ArrayList<>());
            for (int r = 0; r < table.rowCount(); r = r + 1) {
                String state = JsCompat.trim(table.cell(r, candidate.index));
                List<String[]> rows = perStateRows.get(state);
                // A state not listed in the candidate's states is skipped; after the checks above
                // every row has a listed state.
                if (rows == null) continue;
                String[] row = new String[keep.size()];
                for (int i = 0; i < row.length; i = i + 1) row[i] = table.cell(r, keep.get(i));
                rows.add(row);
            }
            Map<String, List<DeterministicIdentity>> perStateIdentities = new LinkedHashMap<>();
            for (Map.Entry<String, List<String[]>> e : perStateRows.entrySet()) {
                if (progress != null) progress.accept((double) searched / searches);
                searched = searched + 1;
                CsvTable sub = CsvTable.of(subHeaders, e.getValue().toArray(new String[0][]));
                perStateIdentities.put(e.getKey(), detectIdentities(sub, quiet));
            }
            // Only relations found in the first state seed the search, so a relation must appear
            // in that group to be reported at all.
            List<DeterministicIdentity> first = perStateIdentities.get(candidate.states.get(0));
            if (first == null) first = new ArrayList<>();
            for (DeterministicIdentity seed : first) {
                // A child explained without partition, or by an earlier candidate, is not reported
                // again.
                if (taken.contains(seed.getChild())) continue;
                String key = termKey(seed);
                JsRecord<DeterministicIdentity> byState = new JsRecord<>();
                boolean complete = true;
                for (String state : candidate.states) {
                    DeterministicIdentity match = null;
                    List<DeterministicIdentity> list = perStateIdentities.get(state);
                    if (list != null) {
                        for (DeterministicIdentity id : list) {
                            if (id.getChild().equals(seed.getChild()) && termKey(id).equals(key)) {
                                match = id;
                                break;
                            }
                        }
                    }
                    if (match == null) { complete = false; break; }
                    byState.put(state, match);
                }
                if (!complete) continue;
                Set<String> signatures = new HashSet<>();
                for (String s : candidate.states) signatures.add(signature(byState.get(s)));
                // Identical fitted values in every group would mean the partition changes nothing,
                // so such a relation is skipped.
                if (signatures.size() < 2) continue;
                taken.add(seed.getChild());
                List<String> terms = new ArrayList<>();
                for (IdentityTerm t : seed.getTerms()) terms.add(t.getColumn());
                int rowsChecked = 0;
                boolean exact = true;
                List<String> parts = new ArrayList<>();
                for (String st : candidate.states) {
                    DeterministicIdentity id = byState.get(st);
                    rowsChecked = rowsChecked + id.getRowsChecked();
                    exact = exact && id.isExact();
                    parts.add(st + ": " + id.getExpression());
                }
                found.add(new PartitionedIdentity(seed.getChild(), candidate.column, seed.getForm(),
                        terms, byState, rowsChecked, exact, String.join(" \u00b7 ", parts)));
            }
        }
        return found;
    }
}
