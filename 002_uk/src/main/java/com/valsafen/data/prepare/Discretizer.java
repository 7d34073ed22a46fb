package com.valsafen.data.prepare;

import java.util.ArrayList;
import java.util.List;

/**
 * Discretization of a quantitative column into bins: dynamic (likelihood-driven),
 * equal frequency, equal width or manually given bounds.
 */
public final class Discretizer {

    /**
     * The engine's discretization mode.
     */
    public enum Mode {
        DYNAMIC("dynamic"),
        EQUAL_FREQUENCY("equalFrequency"),
        EQUAL_WIDTH("equalWidth"),
        MANUAL("manual");

        private final String jsName;

        Mode(String jsName) {
            this.jsName = jsName;
        }

        /**
         * The camelCase API name.
         */
        public String jsName() {
            return this.jsName;
        }

        /**
         * Parse the camelCase API name.
         *
         * @param name camelCase name
         * @return the mode, or {@code null} if unknown
         */
        public static Mode fromJsName(String name) {
            for (Mode m : values()) {
                if (m.jsName.equals(name)) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Default upper bound on the number of bins for a quantitative column.
     */
    public static final int DEFAULT_MAX_BINS = 15;

    /**
     * Default lower bound on the number of bins.
     */
    public static final int DEFAULT_MIN_BINS = 3;

    /**
     * Default dynamic-mode granularity multiplier.
     */
    public static final double DEFAULT_GRANULARITY = 1.0;

    private static final double EPS = 1e-9;

    /**
     * Rows required per parameter when sizing the feasible bin count.
     */
    private static final int ROWS_PER_PARAMETER = 10;

    /*
     * Structure-detection tuning (dynamic mode).
     */
    /**
     * A trough separates two modes only if it sits at or below this fraction of
     * the shallower of the two flanking peaks.
     */
    private static final double VALLEY_RATIO = 0.25;

    private static final double VALLEY_DEPTH = 2.0;

    /**
     * A peak below this fraction of the tallest peak is a local wiggle, not a
     * mode.
     */
    private static final double MIN_PEAK_FRACTION = 0.15;

    /**
     * A value gap must span at least this fraction of the range to bound a void
     * interval.
     */
    private static final double VOID_MIN_FRACTION = 0.08;

    /**
     * Fraction of the gap width by which a void's upper bound sits below the
     * next observed value.
     */
    private static final double VOID_UPPER_INSET = 0.02;

    /**
     * Minimum share of rows each side of a void must keep in its bin, else the
     * void is not split out.
     */
    private static final double VOID_MIN_SIDE_SHARE = 0.01;

    private Discretizer() {
    }

    /**
     * Discretization options that mirror the engine options.
     */
    public static final class Options {
        /** Discretization mode; defaults to {@link Mode#DYNAMIC}. */
        final Mode mode;
        /** Integer column flag; {@code null} auto-detects. */
        final Boolean isInteger;
        /** Target bin count (the maximum in dynamic mode); {@code null} auto-selects. */
        final Double numberBins;
        /** Minimum bin count for {@code dynamic} mode. */
        final Double minBins;
        /** Dynamic-mode granularity. */
        final Double granularity;
        /** Manual bounds as {@code [lower, upper]} pairs; only for manual mode. */
        final double[][] bounds;

        public Options(Mode mode, Boolean isInteger, Double numberBins, Double minBins,
                       Double granularity, double[][] bounds) {
            this.mode = mode;
            this.isInteger = isInteger;
            this.numberBins = numberBins;
            this.minBins = minBins;
            this.granularity = granularity;
            this.bounds = bounds;
        }
    }

    /**
     * Sizes the bin cap from the number of data points: the feasible bin count
     * from {@link #feasibleMaxBins}, scaled by the granularity (floored at 0.05)
     * and clamped to {@code [3, DEFAULT_MAX_BINS]}.
     */
    public static int autoMaxBins(int rowCount, Double granularity) {
        final double g = granularity == null ? DEFAULT_GRANULARITY : granularity;
        final int base = feasibleMaxBins(rowCount);
        // The granularity is floored at 0.05 so a zero or negative value cannot shrink the cap
        // below DEFAULT_MIN_BINS through rounding.
        final double scaled = com.valsafen.data.table.JsCompat.round(base * Math.max(0.05, g));
        return (int) Math.max(DEFAULT_MIN_BINS, Math.min(DEFAULT_MAX_BINS, scaled));
    }

    /**
     * The largest bin count {@code k} with {@code k*k*(k-1)*ROWS_PER_PARAMETER}
     * not exceeding {@code rowCount}, clamped to {@code [3, DEFAULT_MAX_BINS]}.
     */
    public static int feasibleMaxBins(double rowCount) {
        if (!com.valsafen.data.table.JsCompat.isFinite(rowCount) || rowCount <= 0) {
            return DEFAULT_MIN_BINS;
        }
        int b = 2;
        for (int k = 2; k <= DEFAULT_MAX_BINS; k++) {
            // Cast to double before multiplying so the product cannot overflow int. For example,
            // 1000 rows gives k = 4 (4*4*3*10 = 480 fits, while 5*5*4*10 = 1000 also fits), so b =
            // 5.
            if ((double) k * k * (k - 1) * ROWS_PER_PARAMETER <= rowCount) {
                b = k;
            }
        }
        return Math.max(DEFAULT_MIN_BINS, Math.min(DEFAULT_MAX_BINS, b));
    }

    private static double binWidth(double lo, double hi, boolean isInteger) {
        // An integer bin holds hi - lo + 1 distinct values, so [3, 3] has width 1 rather than 0
        // and [0, 4] has width 5.
        return isInteger ? hi - lo + 1 : hi - lo;
    }

    private static List<Bin> assignCounts(List<Bin> bins, double[] sorted) {
        for (Bin b : bins) {
            b.count = 0;
        }
        int bi = 0;
        for (double v : sorted) {
            // Assumes bins are in ascending order and values are sorted, so the bin index only
            // moves forward. The last bin takes every value above the earlier uppers, including
            // values past its own upper bound.
            while (bi < bins.size() - 1 && v > bins.get(bi).getUpper()) {
                bi++;
            }
            bins.get(bi).count++;
        }
        return bins;
    }

    private static List<Bin> equalWidth(double[] sorted, double n, boolean isInteger) {
        final double min = sorted[0];
        final double max = sorted[sorted.length - 1];
        double range = max - min;
        double top = max;
        // When every value is equal, the range falls back to 1 so the bin edges are distinct and
        // no division produces identical bounds.
        if (range == 0) {
            range = 1;
            top = min + range;
        }
        List<Bin> bins = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double lo = min + range * i / n;
            // The last upper bound is exactly max (or min + 1 when every value is equal), not
            // min + range, so floating error cannot leave the largest value outside the bins.
            double hi = i == n - 1 ? top : min + range * (i + 1) / n;
            if (isInteger) {
                lo = com.valsafen.data.table.JsCompat.round(lo);
                hi = i == n - 1 ? com.valsafen.data.table.JsCompat.round(top)
                        : com.valsafen.data.table.JsCompat.round(hi);
            }
            bins.add(new Bin(lo, hi, 0));
        }
        return assignCounts(bins, sorted);
    }

    private static List<Bin> equalFrequency(double[] sorted, double n, boolean isInteger) {
        List<Double> bounds = new ArrayList<>();
        bounds.add(sorted[0]);
        for (int i = 1; i < n; i++) {
            double q = sorted[(int) Math.min(
                    sorted.length - 1, Math.floor((double) sorted.length * i / n))];
            // Quantiles that land on the same (or an almost equal) value are skipped, so heavy
            // ties give fewer than n bins instead of empty ones.
            if (q > bounds.get(bounds.size() - 1) + EPS) {
                bounds.add(q);
            }
        }
        bounds.add(sorted[sorted.length - 1]);
        List<Bin> bins = new ArrayList<>();
        for (int i = 0; i < bounds.size() - 1; i++) {
            double lo = bounds.get(i);
            double hi = bounds.get(i + 1);
            if (isInteger) {
                lo = com.valsafen.data.table.JsCompat.round(lo);
                hi = com.valsafen.data.table.JsCompat.round(hi);
            }
            // After rounding, a zero-width bin is dropped unless it is the last one, so the top
            // value always has a bin.
            if (hi > lo || i == bounds.size() - 2) {
                bins.add(new Bin(lo, hi, 0));
            }
        }
        // This only happens when every value is identical. The result is then one bin covering
        // that single value.
        if (bins.isEmpty()) {
            bins.add(new Bin(sorted[0], sorted[sorted.length - 1], 0));
        }
        return assignCounts(bins, sorted);
    }

    private static List<Bin> manual(double[] sorted, double[][] bounds) {
        List<Bin> bins = new ArrayList<>();
        for (double[] b : bounds) {
            bins.add(new Bin(b[0], b[1], 0));
        }
        for (double v : sorted) {
            for (Bin bin : bins) {
                // A value inside no manual bound is not counted. The first matching bound wins
                // when bounds overlap.
                if (v >= bin.getLower() && v <= bin.getUpper()) {
                    bin.count++;
                    break;
                }
            }
        }
        return bins;
    }

    /**
     * i0..i1 is the half-open slice of the sorted array held by the bin. pinnedLo marks a lower
     * edge set by a void or mode cut, which the merge step must keep. A void bin has i0 == i1 and
     * holds no rows.
     */
    private static final class WorkBin {
        final double lo;
        final double hi;
        final int i0;
        final int i1;
        boolean cutComputed;
        Cut cut;
        final boolean isVoid;
        final boolean pinnedLo;

        WorkBin(double lo, double hi, int i0, int i1, boolean pinnedLo, boolean isVoid) {
            this.lo = lo;
            this.hi = hi;
            this.i0 = i0;
            this.i1 = i1;
            this.pinnedLo = pinnedLo;
            this.isVoid = isVoid;
        }
    }

    private static final class Cut {
        final double gain;
        final int idx;
        final double leftHi;
        final double rightLo;

        Cut(double gain, int idx, double leftHi, double rightLo) {
            this.gain = gain;
            this.idx = idx;
            this.leftHi = leftHi;
            this.rightLo = rightLo;
        }
    }

    /**
     * Log-likelihood of count values spread uniformly over a bin: count * log(count / (total *
     * width)). An empty bin contributes 0, and the width is floored at EPS so a single-value real
     * bin does not take the log of infinity.
     */
    private static double logLik(int count, double lo, double hi, int total, boolean isInteger) {
        return count > 0 ? count * StrictMath.log(
                (double) count / (total * Math.max(EPS, binWidth(lo, hi, isInteger)))) : 0;
    }

    /**
     * The highest log-likelihood-gain split point in a bin, tested over evenly
     * spaced positions between the bin's observed values. The candidate count is
     * capped at 96, so a bin with thousands of observed values is still a
     * constant-time scan.
     */
    private static Cut bestCut(double[] sorted, WorkBin b, int total, boolean isInteger, int minCount) {
        int n = b.i1 - b.i0;
        // Each side of a cut must keep at least minCount rows, so a smaller bin cannot be split.
        if (n < 2 * minCount) {
            return null;
        }
        double base = logLik(n, b.lo, b.hi, total, isInteger);
        // At most 96 candidate positions, t/steps of the way through the slice. For example, with
        // n = 1000 the candidates are about every 10th row.
        int steps = Math.min(96, n);
        Cut best = null;
        int lastIdx = -1;
        for (int t = 1; t < steps; t++) {
            int idx = b.i0 + (int) Math.floor(n * (double) t / steps);
            double v = sorted[idx];
            // The cut is moved back to the first copy of a repeated value, so equal values never
            // fall on both sides of a cut.
            while (idx > b.i0 && sorted[idx - 1] == v) {
                idx--;
            }
            if (idx == lastIdx) {
                continue;
            }
            lastIdx = idx;
            if (idx - b.i0 < minCount || b.i1 - idx < minCount) {
                continue;
            }
            // For integers the left bin ends at v - 1 and the right starts at v, so the two bins
            // share no value. For reals both edges are v, with v going to the right bin.
            double leftHi = isInteger ? v - 1 : v;
            double rightLo = v;
            if (leftHi < b.lo || leftHi >= b.hi || rightLo > b.hi
                    || (!isInteger && (v <= b.lo + EPS || v >= b.hi - EPS))) {
                continue;
            }
            double gain = logLik(idx - b.i0, b.lo, leftHi, total, isInteger)
                    + logLik(b.i1 - idx, rightLo, b.hi, total, isInteger) - base;
            if (com.valsafen.data.table.JsCompat.isFinite(gain) && (best == null || gain > best.gain)) {
                best = new Cut(gain, idx, leftHi, rightLo);
            }
        }
        return best;
    }

    /**
     * A split at the bin's median observed value, moved to the nearest boundary
     * between distinct values; the split value belongs to the right part. Used
     * to reach minBins when the gain test finds nothing worth splitting.
     */
    private static Cut medianCut(double[] sorted, WorkBin b, boolean isInteger) {
        int n = b.i1 - b.i0;
        if (n < 2) {
            return null;
        }
        // m is the exact middle position. Candidates at the start and end of the median's run of
        // ties are ordered by distance to m, and the nearest valid one is used.
        double m = b.i0 + n / 2.0;
        int at = b.i0 + (n >> 1);
        int lo = at;
        while (lo > b.i0 && sorted[lo - 1] == sorted[lo]) {
            lo--;
        }
        int hi = at;
        while (hi < b.i1 && sorted[hi] == sorted[at]) {
            hi++;
        }
        List<Integer> candidates = new ArrayList<>();
        // A boundary at i0 or i1 would leave one side empty, so it is not a candidate.
        for (int k : new int[] {lo, hi}) {
            if (k > b.i0 && k < b.i1) {
                candidates.add(k);
            }
        }
        com.valsafen.data.table.JsCompat.sort(candidates, (p, q) -> Math.abs(p - m) - Math.abs(q - m));
        for (int idx : candidates) {
            double v = sorted[idx];
            double leftHi = isInteger ? v - 1 : v;
            if (leftHi < b.lo || leftHi >= b.hi || v > b.hi
                    || (!isInteger && (v <= b.lo + EPS || v >= b.hi - EPS))) {
                continue;
            }
            return new Cut(0, idx, leftHi, v);
        }
        return null;
    }

    /**
     * Cut positions at the troughs between significant modes of the data's
     * density, at most {@code maxCuts}. The density is a histogram smoothed by a
     * 3-bar moving average; a trough counts when it is deep relative to the
     * shallower flanking peak ({@link #VALLEY_RATIO}) and that peak is real
     * (at least {@link #MIN_PEAK_FRACTION} of the tallest). The cut sits at the
     * trough bar's centre.
     */
    private static List<Double> modeSeparators(double[] sorted, int maxCuts) {
        final int n = sorted.length;
        final double lo = sorted[0];
        final double hi = sorted[n - 1];
        final List<Double> cuts = new ArrayList<>();
        // Fewer than 200 values gives too noisy a histogram, so no mode detection is done.
        if (hi <= lo || n < 200 || maxCuts < 1) {
            return cuts;
        }
        // The number of histogram bars is sqrt(n) clamped to [24, 128]. For example, 10000 values
        // gives 100 bars.
        final int bars = (int) Math.max(24,
                Math.min(128, com.valsafen.data.table.JsCompat.round(Math.sqrt(n))));
        final double[] counts = new double[bars];
        final double span = hi - lo;
        for (double v : sorted) {
            counts[(int) Math.min(bars - 1, Math.max(0, Math.floor((v - lo) / span * bars)))]++;
        }
        final double[] d = new double[bars];
        for (int i = 0; i < bars; i++) {
            d[i] = (counts[Math.max(0, i - 1)] + counts[i] + counts[Math.min(bars - 1, i + 1)]) / 3;
        }
        double tallest = Double.NEGATIVE_INFINITY;
        for (double x : d) {
            tallest = Math.max(tallest, x);
        }
        double peak = d[0];
        int peakIdx = 0;
        double trough = Double.POSITIVE_INFINITY;
        int troughIdx = -1;
        for (int i = 1; i < bars; i++) {
            // Climb to the first peak before looking for a trough.
            if (d[i] > peak && troughIdx < 0) {
                peak = d[i];
                peakIdx = i;
                continue;
            }
            if (d[i] < trough) {
                trough = d[i];
                troughIdx = i;
            }
            // The trough is only tested once the density has climbed back to at least twice its
            // value, which shows a right-hand peak is forming.
            if (troughIdx > peakIdx && d[i] >= trough / 2) {
                final double rightPeak = d[i];
                final double shallower = Math.min(peak, rightPeak);
                if (trough <= shallower * VALLEY_RATIO && shallower >= tallest * MIN_PEAK_FRACTION) {
                    cuts.add(lo + (troughIdx + 0.5) / bars * span);
                    peak = rightPeak;
                    peakIdx = i;
                    trough = Double.POSITIVE_INFINITY;
                    troughIdx = -1;
                    continue;
                }
            }
            if (d[i] > peak) {
                peak = d[i];
                peakIdx = i;
                trough = Double.POSITIVE_INFINITY;
                troughIdx = -1;
            }
        }
        // Cuts are kept in left-to-right order, so the cap drops the rightmost ones.
        return cuts.size() > maxCuts ? new ArrayList<>(cuts.subList(0, maxCuts)) : cuts;
    }

    /**
     * Index pairs {@code [i, i + 1]} of adjacent sorted values whose gap is at
     * least {@code minWidthFraction} of the value range.
     */
    private static List<int[]> emptySpans(double[] sorted, double minWidthFraction) {
        final int n = sorted.length;
        final double range = sorted[n - 1] - sorted[0];
        final List<int[]> out = new ArrayList<>();
        if (range <= 0 || n < 3) {
            return out;
        }
        final double minWidth = range * minWidthFraction;
        for (int i = 0; i < n - 1; i++) {
            if (sorted[i + 1] - sorted[i] >= minWidth) {
                out.add(new int[] {i, i + 1});
            }
        }
        return out;
    }

    /**
     * Make a void its own interval by replacing the bin at {@code at} with
     * three: the part up to {@code sorted[before]}, an empty void bin, and the
     * part from {@code sorted[after]}. {@code before..after} are the void's
     * boundaries in the sorted array.
     */
    private static void applyVoidSplit(List<WorkBin> bins, int at,
                                       double[] sorted, int before, int after) {
        final WorkBin b = bins.get(at);
        final double loVal = sorted[before];
        final double hiVal = sorted[after];
        // The void's upper bound sits 2% of the gap below the next observed value, so the void
        // never touches the right bin's lower bound.
        final double voidHi = hiVal - (hiVal - loVal) * VOID_UPPER_INSET;
        bins.remove(at);
        bins.add(at, new WorkBin(hiVal, b.hi, after, b.i1, true, false));
        // Inserting at the same index in reverse order gives the final order left, void, right.
        // The void bin holds no rows (i0 == i1 == after).
        bins.add(at, new WorkBin(loVal, voidHi, after, after, true, true));
        // The left part's index range ends at after, not before + 1. The two are equal because the
        // void spans adjacent indices.
        bins.add(at, new WorkBin(b.lo, loVal, b.i0, after, b.pinnedLo, false));
    }

    /**
     * Split a bin at a cut: swap the bin at index {@code at} for its
     * sub-bins.
     */
    private static void applyCut(List<WorkBin> bins, int at, Cut cut, boolean pinned) {
        WorkBin b = bins.get(at);
        bins.remove(at);
        // Inserted right first, so the left part ends up before it at index at.
        bins.add(at, new WorkBin(cut.rightLo, b.hi, cut.idx, b.i1, pinned, false));
        bins.add(at, new WorkBin(b.lo, cut.leftHi, b.i0, cut.idx, b.pinnedLo, false));
    }

    /**
     * Dynamic binning: split out wide value gaps and density troughs, grow by
     * log-likelihood gain while it beats a {@code log(n) / granularity} cost,
     * merge cheap neighbours down to minBins, then pad to minBins with median
     * cuts.
     */
    private static List<Bin> dynamic(double[] sorted, boolean isInteger,
                                     double maxBinsOpt, double minBinsOpt, double granularity) {
        final int total = sorted.length;
        // minBins is clamped to at most maxBins so the padding loop cannot try to exceed the cap.
        final int maxBins = (int) Math.max(1, Math.floor(maxBinsOpt));
        final int minBins = (int) Math.max(1, Math.min(
                Math.floor(minBinsOpt), maxBins));
        // A split is accepted only if its gain beats log(total) / granularity. A higher
        // granularity lowers this cost and gives more bins. For example, 1000 rows at granularity
        // 1 gives a cost of about 6.9.
        final double cost = StrictMath.log(total) / Math.max(0.05, granularity);
        // minCount is total / (2 * maxBins) clamped to [1, 5]. For example, 40 rows with 15 bins
        // gives 1.
        final int minCount = (int) Math.max(1, Math.min(5, Math.floor(total / (2.0 * maxBins))));
        List<WorkBin> bins = new ArrayList<>();
        bins.add(new WorkBin(sorted[0], sorted[total - 1], 0, total, false, false));

        // Voids (wide empty value ranges) become their own intervals before any
        // growth, in order of position until the cap.
        for (int[] span : emptySpans(sorted, VOID_MIN_FRACTION)) {
            // A void split adds two bins, so it stops before passing maxBins.
            if (bins.size() + 2 > maxBins) {
                break;
            }
            int j = -1;
            for (int k = 0; k < bins.size(); k++) {
                final WorkBin b = bins.get(k);
                if (!b.isVoid && span[0] >= b.i0 && span[1] < b.i1) {
                    j = k;
                    break;
                }
            }
            if (j < 0) {
                continue;
            }
            WorkBin b = bins.get(j);
            // a void on the very edge leaves the main bin a boundary artefact
            final double side = Math.max(minCount, Math.ceil(total * VOID_MIN_SIDE_SHARE));
            // The void is skipped when either side would keep fewer than side rows: the larger of
            // minCount and 1% of total.
            if (span[1] - b.i0 < side || b.i1 - span[1] < side) {
                continue;
            }
            applyVoidSplit(bins, j, sorted, span[0], span[1]);
        }

        // Detected structure next, as pinned cuts at each mode-separating
        // trough. These survive the merge below, like voids.
        for (double at : modeSeparators(sorted, maxBins - 1)) {
            if (bins.size() >= maxBins) {
                break;
            }
            int j = -1;
            for (int k = 0; k < bins.size(); k++) {
                if (at > bins.get(k).lo && at < bins.get(k).hi) {
                    j = k;
                    break;
                }
            }
            if (j < 0) {
                continue;
            }
            WorkBin b = bins.get(j);
            int idx = b.i0;
            // idx becomes the first value at or past the trough, so the cut falls between distinct
            // values.
            while (idx < b.i1 && sorted[idx] < at) {
                idx++;
            }
            if (idx - b.i0 < minCount || b.i1 - idx < minCount) {
                continue;
            }
            final double v = sorted[idx];
            final double leftHi = isInteger ? v - 1 : v;
            if (leftHi < b.lo || leftHi >= b.hi) {
                continue;
            }
            applyCut(bins, j, new Cut(0, idx, leftHi, v), true);
        }

        // split: take the bin with the highest log-likelihood gain (cached per
        // bin so the partition never re-derives a split point).
        while (bins.size() < maxBins) {
            int at = -1;
            Cut best = null;
            for (int j = 0; j < bins.size(); j++) {
                final WorkBin b = bins.get(j);
                if (b.isVoid) {
                    continue;
                }
                // Only the two new bins from a cut have no cached cut. Other bins keep their
                // cached result, because a bin's cut depends only on its own slice.
                if (!b.cutComputed) {
                    b.cut = bestCut(sorted, b, total, isInteger, minCount);
                    b.cutComputed = true;
                }
                final Cut c = b.cut;
                if (c != null && (best == null || c.gain > best.gain)) {
                    best = c;
                    at = j;
                }
            }
            if (best == null || best.gain <= cost) {
                break;
            }
            applyCut(bins, at, best, false);
        }

        // merge adjacent bins whose removal costs little likelihood (never a void,
        // and pinned bins stay on their structural side).
        while (bins.size() > minBins) {
            int at = -1;
            double bestLoss = Double.POSITIVE_INFINITY;
            for (int j = 0; j < bins.size() - 1; j++) {
                final WorkBin a = bins.get(j);
                final WorkBin c = bins.get(j + 1);
                // Merging into a pinned lower edge is skipped, so void and mode boundaries
                // survive.
                if (a.isVoid || c.isVoid || c.pinnedLo) {
                    continue;
                }
                final double loss = logLik(a.i1 - a.i0, a.lo, a.hi, total, isInteger)
                        + logLik(c.i1 - c.i0, c.lo, c.hi, total, isInteger)
                        - logLik(c.i1 - a.i0, a.lo, c.hi, total, isInteger);
                if (loss < bestLoss) {
                    bestLoss = loss;
                    at = j;
                }
            }
            // A merge only happens when it loses less likelihood than the split cost. This keeps
            // merge and split consistent.
            if (at < 0 || bestLoss > cost) {
                break;
            }
            final WorkBin a = bins.get(at);
            final WorkBin c = bins.get(at + 1);
            bins.remove(at);
            bins.remove(at);
            // The merged bin keeps the left bin's pin, because its lower edge is unchanged.
            bins.add(at, new WorkBin(a.lo, c.hi, a.i0, c.i1, a.pinnedLo, false));
        }

        // Enforce the floor: split the fullest splittable bin at an
        // observed-value median.
        while (bins.size() < minBins) {
            int at = -1;
            Cut cut = null;
            int most = 0;
            for (int j = 0; j < bins.size(); j++) {
                final int cnt = bins.get(j).i1 - bins.get(j).i0;
                // A strict > picks the earliest of the fullest bins that can still be split. The
                // loop stops when no bin can be split, so minBins may not be reached.
                if (cnt > most) {
                    final Cut c = medianCut(sorted, bins.get(j), isInteger);
                    if (c != null) {
                        most = cnt;
                        at = j;
                        cut = c;
                    }
                }
            }
            if (cut == null) {
                break;
            }
            applyCut(bins, at, cut, false);
        }

        List<Bin> out = new ArrayList<>();
        for (WorkBin b : bins) {
            // Empty non-void bins are dropped. Voids are kept with a count of 0.
            if (b.i1 <= b.i0 && !b.isVoid) {
                continue;
            }
            out.add(new Bin(b.lo, b.hi, b.i1 - b.i0));
        }
        return out;
    }

    /**
     * Discretize a numeric column.
     *
     * @param values raw column values (non-finite entries are dropped)
     * @param opts   discretization options
     * @return the bins
     */
    public static List<Bin> discretize(double[] values, Options opts) {
        double[] clean = new double[values.length];
        int n = 0;
        for (double v : values) {
            if (com.valsafen.data.table.JsCompat.isFinite(v)) {
                clean[n++] = v;
            }
        }
        if (n == 0) {
            return new ArrayList<>();
        }
        double[] sorted = sortAscending(java.util.Arrays.copyOf(clean, n));
        boolean isInteger;
        if (opts.isInteger == null) {
            isInteger = true;
            for (double v : sorted) {
                if (!com.valsafen.data.table.JsCompat.isInteger(v)) {
                    isInteger = false;
                    break;
                }
            }
        } else {
            isInteger = opts.isInteger;
        }
        final double defaultCount = opts.numberBins != null ? opts.numberBins
                : autoMaxBins(sorted.length, opts.granularity);
        // Clamped to at least 1 so the fixed-count modes always make a bin.
        final double bins = Math.max(1, defaultCount);

        // A null mode means dynamic.
        switch (opts.mode == null ? Mode.DYNAMIC : opts.mode) {
            case EQUAL_FREQUENCY:
                return equalFrequency(sorted, bins, isInteger);
            case EQUAL_WIDTH:
                return equalWidth(sorted, bins, isInteger);
            case MANUAL:
                return manual(sorted, opts.bounds != null ? opts.bounds : new double[0][]);
            case DYNAMIC:
            default:
                return dynamic(sorted, isInteger,
                        opts.numberBins != null ? opts.numberBins : autoMaxBins(sorted.length, opts.granularity),
                        opts.minBins != null ? opts.minBins : DEFAULT_MIN_BINS,
                        opts.granularity != null ? opts.granularity : DEFAULT_GRANULARITY);
        }
    }

    /**
     * Sort ascending and return a fresh array.
     */
    static double[] sortAscending(double[] values) {
        java.lang.Double[] boxed = new java.lang.Double[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        // Sorting with an explicit < comparator makes -0.0 and 0.0 compare equal. Non-finite
        // values were already removed before this call.
        java.util.Arrays.sort(boxed, (a, b) -> (a.doubleValue() < b.doubleValue() ? -1
                : (a.doubleValue() > b.doubleValue() ? 1 : 0)));
        double[] out = new double[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = boxed[i];
        }
        return out;
    }

    /**
     * Bin range label. Integer bins read "0 - 4", or a single value when both
     * bounds are equal; other bins show bounds rounded to six decimals.
     */
    public static String binLabel(Bin bin, boolean isInteger) {
        if (isInteger) {
            return bin.getLower() == bin.getUpper()
                    ? com.valsafen.data.table.JsCompat.numberToString(bin.getLower())
                    : com.valsafen.data.table.JsCompat.numberToString(bin.getLower())
                            + " - " + com.valsafen.data.table.JsCompat.numberToString(bin.getUpper());
        }
        return fmt(bin.getLower()) + " - " + fmt(bin.getUpper());
    }

    private static String fmt(double v) {
        // round to 6 decimal places before formatting
        return com.valsafen.data.table.JsCompat.numberToString(
                com.valsafen.data.table.JsCompat.round(v * 1e6) / 1e6);
    }

    /**
     * Index of the bin a value falls into.
     *
     * @return bin index, or {@code -1} if out of range
     */
    public static int binIndexOf(List<Bin> bins, double value) {
        for (int i = 0; i < bins.size(); i++) {
            // The last bin is open above, so values past the top bound still map to it. Values
            // below the first lower bound give -1.
            if (value >= bins.get(i).getLower()
                    && (value <= bins.get(i).getUpper() || i == bins.size() - 1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Snap bin bounds to the fewest decimal places (0..6) that keep every
     * originally separated boundary strictly increasing: the first bound is
     * floored, the last ceiled and the rest rounded. Returns the input bins
     * when no precision works.
     */
    public static List<Bin> niceRoundBins(List<Bin> bins) {
        if (bins.isEmpty()) {
            return bins;
        }
        final double[] bounds = new double[bins.size() + 1];
        bounds[0] = bins.get(0).getLower();
        for (int i = 0; i < bins.size(); i++) {
            bounds[i + 1] = bins.get(i).getUpper();
        }
        for (int decimals = 0; decimals <= 6; decimals++) {
            final double f = com.valsafen.data.table.JsCompat.pow(10, decimals);
            final double[] rounded = new double[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                if (i == 0) {
                    // floor the lead bound so no measure is lost off the bottom
                    rounded[i] = Math.floor(bounds[i] * f) / f;
                } else if (i == bounds.length - 1) {
                    // ceil the trailing bound so no measure is lost off the top
                    rounded[i] = Math.ceil(bounds[i] * f) / f;
                } else {
                    rounded[i] = com.valsafen.data.table.JsCompat.round(bounds[i] * f) / f;
                }
            }
            boolean strictly = true;
            for (int i = 0; i < rounded.length - 1; i++) {
                // a boundary must stay strictly separated only when the
                // originals separate it; boundaries already coincident in the
                // input may round together
                final boolean mustSeparate = bounds[i] < bounds[i + 1];
                if (mustSeparate ? rounded[i] >= rounded[i + 1] : rounded[i] > rounded[i + 1]) {
                    strictly = false;
                    break;
                }
            }
            if (strictly) {
                final List<Bin> out = new ArrayList<>();
                for (int i = 0; i < bins.size(); i++) {
                    out.add(new Bin(rounded[i], rounded[i + 1], bins.get(i).getCount()));
                }
                return out;
            }
        }
        // No precision up to 6 decimals keeps the bounds strictly increasing, so the bins are
        // returned unrounded.
        return bins;
    }
}
