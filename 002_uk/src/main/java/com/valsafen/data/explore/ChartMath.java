/*
 * Builds the JSON payloads for exploratory charts from table columns or numeric arrays: histograms
 * with an optional density curve, Q-Q plots and a ranking of candidate distributions, scatter
 * plots with a check that splits the data by group, box plots, mosaic count matrices, value
 * counts, missing-value patterns and series with a correlogram. The entry points that take a
 * column first pull cells through numericValues or alignedRows, which trim the cells and drop
 * blank ones. Numeric helpers then compute the figures, and every double is written through num,
 * so non-finite results become JSON null. Everything is static and no mutable state is shared, so
 * the methods can be called in any order.
 */
package com.valsafen.data.explore;

import com.valsafen.data.profile.Stats;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chart math — density curves, Q-Q fit, scatter extents, box statistics and
 * missingness.
 *
 * <p>Values are emitted as {@link JSONObject} trees; non-finite numbers become
 * JSON null.
 */
public final class ChartMath {
    /**
     * The private constructor leaves the class as a holder of static methods only.
     */
    private ChartMath() {}

    /** A finite Double, or JSON null for NaN/Infinity. */
    private static Object num(double v) {
        // JSON has no literal for NaN or the infinities, so both map to JSONObject.NULL and finite
        // values are stored as boxed Doubles.
        return Double.isNaN(v) || Double.isInfinite(v) ? JSONObject.NULL : v;
    }

    /** Finite numeric values of a column (non-numeric and non-finite dropped), in row order. */
    public static double[] numericValues(CsvTable table, String column) {
        // A column that is not found yields an empty array rather than an exception, so callers
        // simply see no values.
        int ci = table.headers().indexOf(column);
        if (ci < 0) return new double[0];
        // The array is sized for every row, filled only with kept values, then cut to k by copyOf.
        double[] out = new double[table.rowCount()];
        int k = 0;
        for (int r = 0; r < table.rowCount(); r++) {
            // A short row, with fewer cells than the column index, counts as blank instead of
            // being indexed past its end.
            String raw = JsCompat.trim(ci < table.rowLength(r) ? table.cell(r, ci) : "");
            if (!raw.isEmpty()) {
                double n = JsCompat.toNumber(raw);
                // Text that toNumber cannot turn into a finite number is skipped, so the result
                // can be shorter than the row count.
                if (JsCompat.isFinite(n)) out[k++] = n;
            }
        }
        return java.util.Arrays.copyOf(out, k);
    }

    /**
     * A plain left-to-right sum, used for the means in kde, distributionData and nowhere else.
     */
    private static double sum(double[] values) {
        double s = 0;
        for (double v : values) s += v;
        return s;
    }

    /**
     * Histogram bins over [lo,hi]: parallel arrays {@code x0,x1,count}. Bin width
     * from hi-lo, index = floor((v-lo)/span*nb) clamped into [0,nb-1].
     */
    static double[][] histogram(double[] values, int nb, double lo, double hi) {
        // A zero range, where all values are equal, would divide by zero in the index formula, so
        // a span of 1 is used instead. Example: lo = hi = 5 with nb = 10 puts every value in bin
        // 0, whose edges are 5 and 5.1.
        double span = hi - lo == 0 ? 1 : hi - lo;
        double[] x0 = new double[nb];
        double[] x1 = new double[nb];
        double[] cnt = new double[nb];
        // Each edge is computed from i rather than by adding a width, so rounding error does not
        // build up from bin to bin.
        for (int i = 0; i < nb; i++) {
            x0[i] = lo + span * i / nb;
            x1[i] = lo + span * (i + 1) / nb;
        }
        for (double v : values) {
            // Example: lo 0, hi 10, nb 5 and v 10 give floor(5) = 5, which the clamp moves to bin
            // 4, so the maximum lands in the last bin. Compare values below lo clamp into bin 0.
            double idx = Math.floor((v - lo) / span * nb);
            if (idx < 0) idx = 0;
            if (idx >= nb) idx = nb - 1;
            cnt[(int) idx] += 1;
        }
        return new double[][]{x0, x1, cnt};
    }

    /**
     * Writes one JSON object per bin from the parallel arrays, casting counts back to int because
     * histogram stores them as doubles.
     */
    private static JSONArray bars(double[][] h) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < h[0].length; i++) {
            out.put(new JSONObject().put("x0", num(h[0][i])).put("x1", num(h[1][i])).put("count", (int) h[2][i]));
        }
        return out;
    }

    /** Gaussian KDE (Silverman bandwidth) sampled at {@code steps} points; null under 5 values. */
    static double[] kde(double[] values, double lo, double hi, int steps) {
        int n = values.length;
        // With fewer than five values the curve would be too noisy, so null is returned and
        // distributionData writes a JSON null density.
        if (n < 5) return null;
        double m = sum(values) / n;
        double ss = 0;
        for (double v : values) ss += JsCompat.pow(v - m, 2);
        // Sample standard deviation with an n-1 denominator; the max keeps a single value from
        // dividing by zero.
        double sd = Math.sqrt(ss / Math.max(1, n - 1));
        // When sd is zero or NaN, the scale falls back to a tenth of the plotted range, or to 1 if
        // that is also zero. Example: five copies of 3 give sd 0 and range 0, so sig is 1.
        double sig = sd != 0 && !Double.isNaN(sd) ? sd : ((hi - lo) / 10 != 0 && !Double.isNaN((hi - lo) / 10) ? (hi - lo) / 10 : 1);
        // Silverman's rule of thumb, h = 0.9·sig·n^(-1/5). Example: sig 2 and n 32 give 32^-0.2 =
        // 0.5, so h = 0.9.
        double h = 0.9 * sig * JsCompat.pow(n, -0.2);
        double[] ys = new double[steps];
        double root = Math.sqrt(2 * Math.PI);
        for (int i = 0; i < steps; i++) {
            // The sample points run evenly from lo to hi inclusive, which needs steps of at least
            // 2 so both ends are reached.
            double xi = lo + (hi - lo) * i / (steps - 1);
            double acc = 0;
            for (double v : values) {
                double u = (xi - v) / h;
                // Kernels are cut off beyond four bandwidths, where exp(-8) is about 0.00034 of
                // the peak, which skips most of the inner-loop work.
                if (u > -4 && u < 4) acc += StrictMath.exp(-0.5 * u * u);
            }
            // Dividing by n·h·√(2π) normalises the sum of unit Gaussians, so the curve integrates
            // to about 1 over the data.
            ys[i] = acc / (n * h * root);
        }
        return ys;
    }

    /** Distribution payload for the Histogram chart (null when there are no values). */
    public static JSONObject distributionData(double[] values, int rawBins, double[] compareValues, boolean wantKde) {
        // Empty input returns null rather than a payload whose extents would be infinite.
        if (values.length == 0) return null;
        double[] s = Stats.sorted(values);
        double lo = s[0];
        double hi = s[s.length - 1];
        // The median comes from the sorted copy: the middle element for odd length, or the mean of
        // the two middle ones for even length. Example: [1,2,4,9] gives (2+4)/2 = 3.
        double med = s.length % 2 != 0 ? s[(s.length - 1) / 2] : (s[s.length / 2 - 1] + s[s.length / 2]) / 2;
        // The density spans the data's own minimum and maximum at 200 samples; kde may return
        // null, which leaves density as JSON null.
        double[] kdeV = wantKde ? kde(values, lo, hi, 200) : null;
        JSONArray kdeJson = null;
        if (kdeV != null) {
            kdeJson = new JSONArray();
            for (double d : kdeV) kdeJson.put(num(d));
        }
        // The compare series is binned on the main series' lo and hi with the same bin count, so
        // the bars line up; its values outside that range are clamped into the end bins.
        return new JSONObject()
                .put("n", values.length)
                .put("lo", num(lo))
                .put("hi", num(hi))
                .put("mean", num(sum(values) / values.length))
                .put("median", num(med))
                .put("bars", bars(histogram(values, rawBins, lo, hi)))
                .put("compareBars", compareValues != null && compareValues.length > 0
                        ? bars(histogram(compareValues, rawBins, lo, hi)) : JSONObject.NULL)
                .put("density", kdeJson != null ? kdeJson : JSONObject.NULL);
    }

    // ---------------------------------------------------------------- Q-Q fit

    public static final String[][] QQ_DISTRIBUTIONS = {
            {"normal", "Normal", "Symmetric values spread around a mean."},
            {"lognormal", "Lognormal", "Positive, right-skewed values, such as costs, durations and concentrations."},
            {"exponential", "Exponential", "Waiting times and gaps between arrivals."},
            {"uniform", "Uniform", "Values spread evenly over a fixed range, such as an index."}
    };

    /** Everything the Q-Q renderer needs; {@code theoretical}/{@code sample} are parallel plot coordinates. */
    public static final class QQ {
        final double[] theoretical;
        final double[] sample;
        final double slope;
        final double intercept;
        /**
         * Pearson r between the theoretical and sample coordinates; 0 for a degenerate axis or an
         * unusable result.
         */
        final double fit;
        /**
         * False when too few values were left to fit; rankDistributions then scores the candidate
         * 0.
         */
        final boolean usable;
        /**
         * Human-readable remark about excluded values, or null when there is nothing to say.
         */
        final String note;

        /**
         * The arrays are stored by reference, not copied.
         */
        QQ(double[] theoretical, double[] sample, double slope, double intercept, double fit, boolean usable, String note) {
            this.theoretical = theoretical;
            this.sample = sample;
            this.slope = slope;
            this.intercept = intercept;
            this.fit = fit;
            this.usable = usable;
            this.note = note;
        }

        public double getFit() { return fit; }

        public boolean isUsable() { return usable; }

        private static JSONObject point(double t, double s) {
            return new JSONObject().put("theoretical", num(t)).put("sample", num(s));
        }

        /** Plot points thinned to ≤ 3000 along every ceil(n/3000)-th sorted value. */
        public JSONObject thinnedJson() {
            // The first and last points are always sent when there are any, so the renderer sees
            // the full range even if thinning skips the final index.
            int n = theoretical.length;
            JSONArray ends = new JSONArray();
            if (n > 0) ends.put(point(theoretical[0], sample[0])).put(point(theoretical[n - 1], sample[n - 1]));
            // Example: n = 7500 gives every = ceil(2.5) = 3, so indices 0, 3, … 7497 are kept,
            // which is 2500 points.
            int every = n > QQ_MAX_POINTS ? (int) Math.ceil((double) n / QQ_MAX_POINTS) : 1;
            JSONArray pts = new JSONArray();
            for (int i = 0; i < n; i++) {
                if (i % every == 0) pts.put(point(theoretical[i], sample[i]));
            }
            return new JSONObject()
                    .put("points", pts)
                    .put("slope", num(slope))
                    .put("intercept", num(intercept))
                    .put("fit", num(fit))
                    .put("usable", usable)
                    .put("note", note)
                    .put("total", n)
                    .put("ends", ends);
        }
    }

    /**
     * Fit quality of one candidate distribution — the correlation between the sorted
     * data and the theoretical quantiles. The Q-Q plot is that pairing drawn directly.
     */
    public static QQ computeQQ(double[] values, String kind) {
        // Shared result for too little data: an identity slope, zero intercept and fit, not
        // usable, and no note.
        QQ empty = new QQ(new double[0], new double[0], 1, 0, 0, false, null);
        double[] finite = new double[values.length];
        int f = 0;
        // Non-finite inputs are dropped before the eight-value minimum is checked.
        for (double x : values) if (JsCompat.isFinite(x)) finite[f++] = x;
        double[] v = java.util.Arrays.copyOf(finite, f);
        // With fewer than eight finite values the correlation is not meaningful, so the empty,
        // unusable result is returned.
        if (v.length < 8) return empty;
        String note = null;
        if (kind.equals("lognormal")) {
            double[] pos = new double[v.length];
            int k = 0;
            for (double x : v) if (x > 0) pos[k++] = x;
            if (k < 8) return new QQ(new double[0], new double[0], 1, 0, 0, false, "Lognormal needs positive values. This column has too few.");
            // Example: 100 values including 3 zeros give the note "3 non-positive values excluded
            // — a lognormal cannot produce them."
            if (k < v.length) note = (v.length - k) + " non-positive values excluded — a lognormal cannot produce them.";
            v = new double[k];
            // A lognormal is tested as a normal fit on the logs, so the sample axis is in log
            // units and the default branch below supplies standard normal quantiles.
            for (int i = 0; i < k; i++) v[i] = StrictMath.log(pos[i]);
        }
        double[] s = Stats.sorted(v);
        int n = s.length;
        double[] theo = new double[n];
        for (int i = 0; i < n; i++) {
            // The plotting positions (i+0.5)/n stay strictly inside (0,1), so log(1-p) and the
            // normal quantile stay finite. Example: n = 10 gives p from 0.05 to 0.95.
            double p = (i + 0.5) / n;
            switch (kind) {
                // Exponential uses the rate-1 quantile -ln(1-p) and uniform uses p itself on
                // [0,1]; normal, lognormal and any other kind fall to the standard normal
                // quantile.
                case "exponential": theo[i] = -StrictMath.log(1 - p); break;
                case "uniform": theo[i] = p; break;
                default: theo[i] = Stats.normalQuantileStd(p);
            }
        }
        // Reference line through the quartiles of theory and sample.
        double q1 = Stats.quantileSorted(theo, 0.25);
        double q3 = Stats.quantileSorted(theo, 0.75);
        double s1 = Stats.quantileSorted(s, 0.25);
        double s3 = Stats.quantileSorted(s, 0.75);
        // Equal theoretical quartiles would divide by zero, so the slope defaults to 1. Example:
        // theory quartiles ±0.674 and sample quartiles 10 and 14 give a slope of 4/1.349 ≈ 2.97
        // and an intercept of 10 + 2.97·0.674 ≈ 12.
        double slope = q3 - q1 != 0 ? (s3 - s1) / (q3 - q1) : 1;
        double intercept = s1 - slope * q1;
        // Pearson r between data and theory; a degenerate axis scores 0.
        double mt = Stats.mean(theo);
        double ms = Stats.mean(s);
        double cov = 0;
        double vt = 0;
        double vs = 0;
        for (int i = 0; i < n; i++) {
            cov += (theo[i] - mt) * (s[i] - ms);
            vt += JsCompat.pow(theo[i] - mt, 2);
            vs += JsCompat.pow(s[i] - ms, 2);
        }
        // Both axes are sorted, so r nears 1 when the shapes match whatever the sample's location
        // and scale, which are absorbed by slope and intercept.
        double fit = vt > 0 && vs > 0 ? cov / Math.sqrt(vt * vs) : 0;
        return new QQ(theo, s, slope, intercept, fit, true, note);
    }

    /** Candidate distributions ranked by fit, descending. */
    public static JSONArray rankDistributions(double[] values) {
        List<Object[]> ranked = new ArrayList<>();
        for (String[] d : QQ_DISTRIBUTIONS) {
            QQ r = computeQQ(values, d[0]);
            // Unusable candidates score 0.0, so they sink in the ranking but are still listed.
            ranked.add(new Object[]{d, r.usable ? r.fit : 0.0});
        }
        // Stable descending sort by fit only — ties keep QQ_DISTRIBUTIONS order.
        ranked.sort((a, b) -> {
            // The comparator uses the sign of the difference rather than casting it to int, so
            // fits that differ by less than 1 still order correctly, with the larger fit first.
            double diff = (Double) b[1] - (Double) a[1];
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        });
        JSONArray out = new JSONArray();
        for (Object[] r : ranked) {
            String[] d = (String[]) r[0];
            out.put(new JSONObject()
                    .put("key", d[0])
                    .put("label", d[1])
                    .put("fit", num((double) r[1]))
                    .put("note", d[2]));
        }
        return out;
    }

    // ----------------------------------------------------- scatter / box / mosaic

    /** Rows in which every listed column holds a value — parallel cell lists, one per column. */
    public static List<List<String>> alignedRows(CsvTable table, String... columns) {
        // One list per requested column is created up front, so callers can call get(k) for every
        // column even when nothing matched.
        List<List<String>> out = new ArrayList<>();
        int[] idx = new int[columns.length];
        boolean missing = false;
        for (int k = 0; k < columns.length; k++) {
            idx[k] = table.headers().indexOf(columns[k]);
            missing = missing || idx[k] < 0;
            out.add(new ArrayList<>());
        }
        // If any column name is not found, all the lists are returned empty rather than partly
        // filled.
        if (missing) return out;
        // vals is reused per row and copied into the lists only when no cell is blank, so the
        // lists keep equal length and stay row-aligned.
        String[] vals = new String[columns.length];
        for (int r = 0; r < table.rowCount(); r++) {
            boolean blank = false;
            for (int k = 0; k < columns.length; k++) {
                vals[k] = JsCompat.trim(idx[k] < table.rowLength(r) ? table.cell(r, idx[k]) : "");
                blank = blank || vals[k].isEmpty();
            }
            // A row with a blank cell in any listed column is dropped from every list.
            if (blank) continue;
            for (int k = 0; k < columns.length; k++) out.get(k).add(vals[k]);
        }
        return out;
    }

    private static double[] numbers(List<String> strings) {
        double[] out = new double[strings.size()];
        // Cells are not checked to be numeric here; non-numeric text becomes whatever toNumber
        // yields, possibly NaN, and the caller skips such rows.
        for (int i = 0; i < out.length; i++) out[i] = JsCompat.toNumber(strings.get(i));
        return out;
    }

    /** Fewest aligned rows for a split analysis. */
    private static final int SPLIT_MIN_N = 12;

    /**
     * Asks whether a relationship holds within each group of a split-by column.
     * Returns null when there is no split-by column, or fewer than
     * {@link #SPLIT_MIN_N} rows were aligned.
     */
    public static JSONObject splitRelationship(double[] x, double[] y, List<String> by) {
        if (by == null || by.isEmpty()) return null;
        // Only the shortest common length is used. In scatterData, by holds exactly the kept
        // points, so its size bounds n there.
        int n = Math.min(Math.min(x.length, y.length), by.size());
        if (n < SPLIT_MIN_N) return null;
        // One record per group, in order of appearance.
        Map<String, List<double[]>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            groups.computeIfAbsent(by.get(i), k -> new ArrayList<>()).add(new double[]{x[i], y[i]});
        }
        // The pooled r covers all n points with the groups ignored; copyOf trims x and y to n
        // first.
        double pooled = Stats.pearson(java.util.Arrays.copyOf(x, n), java.util.Arrays.copyOf(y, n));
        List<Object[]> perGroup = new ArrayList<>();
        double withinAbsSum = 0, withinSignedSum = 0, withinW = 0;
        for (Map.Entry<String, List<double[]>> e : groups.entrySet()) {
            List<double[]> pts = e.getValue();
            double[] xs = new double[pts.size()];
            double[] ys = new double[pts.size()];
            for (int i = 0; i < xs.length; i++) {
                xs[i] = pts.get(i)[0];
                ys[i] = pts.get(i)[1];
            }
            // Groups with fewer than eight points get a NaN r; they are still listed but left out
            // of the within-group averages.
            double r = xs.length >= 8 ? Stats.pearson(xs, ys) : Double.NaN;
            perGroup.add(new Object[]{e.getKey(), xs.length, r});
            if (JsCompat.isFinite(r)) {
                // The within-group averages weight each group's r by its size. Example: a group of
                // 10 with r 0.5 and a group of 30 with r -0.2 give a signed average of (5-6)/40 =
                // -0.025 and an absolute average of 11/40 = 0.275.
                withinAbsSum += Math.abs(r) * xs.length;
                withinSignedSum += r * xs.length;
                withinW += xs.length;
            }
        }
        // Largest groups first.
        perGroup.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));

        // withinW is zero when no group produced a finite r; both averages then default to 0 and
        // the verdict becomes "thin".
        double withinAbs = withinW > 0 ? withinAbsSum / withinW : 0;
        double withinSigned = withinW > 0 ? withinSignedSum / withinW : 0;
        // **Reversal** — the relationship points one way in the collection and the
        // other inside the groups, or the groups disagree in sign: Simpson's paradox.
        int opposed = 0;
        // opposed counts every group whose finite r is beyond ±0.1, of either sign, while hasPos
        // and hasNeg record which signs occur.
        boolean hasPos = false, hasNeg = false;
        for (Object[] g : perGroup) {
            double r = (Double) g[2];
            if (!JsCompat.isFinite(r) || Math.abs(r) <= 0.1) continue;
            opposed++;
            hasPos = hasPos || r > 0;
            hasNeg = hasNeg || r < 0;
        }
        // The pooled and signed within-group correlations must both exceed 0.15 in size and point
        // in opposite directions.
        boolean direction = Math.abs(pooled) > 0.15 && Math.abs(withinSigned) > 0.15
                && Math.signum(pooled) != Math.signum(withinSigned);
        // Verdicts are checked in order and the first match wins. Example: pooled 0.6 with
        // withinAbs 0.1 exceeds 2.5·0.1+0.15 = 0.4, giving "between-groups"; with withinAbs 0.25,
        // 0.775 is not exceeded but 0.455 is, giving "weakened".
        String verdict;
        if (withinW == 0) {
            verdict = "thin";
        } else if (direction || (hasPos && hasNeg && opposed >= 2)) {
            verdict = "reverses";
        } else if (Math.abs(pooled) > 2.5 * withinAbs + 0.15) {
            verdict = "between-groups";
        } else if (Math.abs(pooled) > 1.5 * withinAbs + 0.08) {
            verdict = "weakened";
        } else {
            verdict = "holds";
        }
        JSONArray groupsJson = new JSONArray();
        for (Object[] g : perGroup) {
            // Groups are written in size order, with a NaN r written as null.
            groupsJson.put(new JSONObject().put("label", g[0]).put("n", (Integer) g[1]).put("r", num((Double) g[2])));
        }
        return new JSONObject()
                .put("pooled", num(pooled))
                .put("groups", groupsJson)
                .put("withinMean", num(withinAbs))
                .put("withinSigned", num(withinSigned))
                .put("verdict", verdict);
    }

    /**
     * Everything the scatter renderer needs. {@code splitBy} colours the points by one
     * column's levels and adds the split analysis; {@code null} leaves both out.
     */
    public static JSONObject scatterData(CsvTable table, String xCol, String yCol, String splitBy) {
        // With splitBy set, the split column's cell must also be non-blank for a row to be kept.
        List<List<String>> cols = splitBy != null
                ? alignedRows(table, xCol, yCol, splitBy)
                : alignedRows(table, xCol, yCol);
        double[] x = numbers(cols.get(0));
        double[] y = numbers(cols.get(1));
        List<String> by = splitBy != null ? cols.get(2) : null;
        int n = 0;
        List<String> byKept = by != null ? new ArrayList<>() : null;
        // Compacts x and y in place, keeping only rows where both parse to finite numbers; byKept
        // follows the same rows, so the first n entries of x, y and by stay aligned, while entries
        // past n in x and y are leftovers.
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (!JsCompat.isFinite(x[i]) || !JsCompat.isFinite(y[i])) continue;
            x[n] = x[i];
            y[n] = y[i];
            if (by != null) byKept.add(by.get(i));
            n++;
        }
        by = byKept;

        Object extent = JSONObject.NULL;
        if (n > 0) {
            double x0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY;
            double y0 = Double.POSITIVE_INFINITY;
            double y1 = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (x[i] < x0) x0 = x[i];
                if (x[i] > x1) x1 = x[i];
                if (y[i] < y0) y0 = y[i];
                if (y[i] > y1) y1 = y[i];
            }
            // Each axis is padded by 4% of its spread on both sides, or by 1 when the spread is
            // zero or NaN. Example: x from 0 to 50 gives a pad of 2 and an extent of -2 to 52.
            double padX = orOne((x1 - x0) * 0.04);
            double padY = orOne((y1 - y0) * 0.04);
            extent = new JSONObject().put("x0", num(x0 - padX)).put("x1", num(x1 + padX))
                    .put("y0", num(y0 - padY)).put("y1", num(y1 + padY));
        }

        // Level order — the first 8 levels seen, sorted.
        Object levels = JSONObject.NULL;
        if (by != null) {
            List<String> unique = new ArrayList<>();
            // Distinct levels are collected in order of first appearance among the kept points.
            for (int i = 0; i < n; i++) if (!unique.contains(by.get(i))) unique.add(by.get(i));
            // Only the first eight distinct levels are kept, then sorted alphabetically; points
            // with later levels still carry their labels in groups.
            List<String> lev = new ArrayList<>(unique.subList(0, Math.min(8, unique.size())));
            java.util.Collections.sort(lev);
            levels = new JSONArray(lev);
        }

        // Overall least-squares line, from every point.
        Object fit = JSONObject.NULL;
        // The fit needs at least three points and a nonzero x variance, or it stays JSON null; r
        // is 0 when y is constant.
        if (n >= 3) {
            double mx = 0, my = 0;
            for (int i = 0; i < n; i++) { mx += x[i]; my += y[i]; }
            mx /= n;
            my /= n;
            double sxy = 0, sxx = 0, syy = 0;
            for (int i = 0; i < n; i++) {
                sxy += (x[i] - mx) * (y[i] - my);
                sxx += JsCompat.pow(x[i] - mx, 2);
                syy += JsCompat.pow(y[i] - my, 2);
            }
            if (sxx > 0) {
                double slope = sxy / sxx;
                double r = syy > 0 ? sxy / Math.sqrt(sxx * syy) : 0;
                fit = new JSONObject().put("slope", num(slope)).put("intercept", num(my - slope * mx)).put("r", num(r));
            }
        }

        // Only the plotted points are thinned, while the extent, fit and split analysis use all n.
        // Example: n = 50000 gives step ceil(2.5) = 3 and 16667 plotted points.
        int step = Math.max(1, (int) Math.ceil((double) n / SCATTER_MAX_POINTS));
        JSONArray px = new JSONArray();
        JSONArray py = new JSONArray();
        JSONArray pg = new JSONArray();
        for (int i = 0; i < n; i += step) {
            px.put(num(x[i]));
            py.put(num(y[i]));
            if (by != null) pg.put(by.get(i));
        }
        // splitRelationship receives the unthinned arrays; by has exactly n entries, which bounds
        // the length it reads.
        JSONObject split = splitBy != null ? splitRelationship(x, y, by) : null;
        return new JSONObject()
                .put("n", n)
                .put("extent", extent)
                .put("levels", levels)
                .put("fit", fit)
                .put("x", px)
                .put("y", py)
                .put("groups", by != null ? pg : JSONObject.NULL)
                .put("split", split != null ? split : JSONObject.NULL);
    }

    /**
     * Turns a zero or NaN pad into 1, so a constant axis still gets a visible extent.
     */
    private static double orOne(double v) {
        return v != 0 && !Double.isNaN(v) ? v : 1;
    }

    private static JSONObject boxStats(String label, double[] values) {
        double[] v = Stats.sorted(values);
        // An empty group returns null, which boxData skips.
        if (v.length == 0) return null;
        double q1 = boxQuantile(v, 0.25);
        double med = boxQuantile(v, 0.5);
        double q3 = boxQuantile(v, 0.75);
        double iqr = q3 - q1;
        // Tukey fences at 1.5 IQR beyond the quartiles. Example: q1 10 and q3 20 give fences at -5
        // and 35.
        double lo = q1 - 1.5 * iqr;
        double hi = q3 + 1.5 * iqr;
        double wLo = Double.NaN;
        double wHi = Double.NaN;
        boolean any = false;
        JSONArray outliers = new JSONArray();
        int outTotal = 0;
        // Because v is sorted, the first value inside the fences becomes the lower whisker and the
        // last one the upper whisker; values outside are all counted but stored only up to
        // BOX_OUTLIERS_MAX.
        for (double x : v) {
            if (x >= lo && x <= hi) {
                if (!any) wLo = x;
                wHi = x;
                any = true;
            }
            if (x < lo || x > hi) {
                if (outTotal < BOX_OUTLIERS_MAX) outliers.put(num(x));
                outTotal++;
            }
        }
        JSONArray points = new JSONArray();
        // Raw points are sent only for groups of at most BOX_POINTS_MAX values; larger groups get
        // an empty list.
        if (v.length <= BOX_POINTS_MAX) {
            for (double x : v) points.put(num(x));
        }
        // If no value lies inside the fences, the whiskers fall back to the data extremes.
        return new JSONObject()
                .put("label", label)
                .put("n", v.length)
                .put("min", num(any ? wLo : v[0]))
                .put("q1", num(q1))
                .put("median", num(med))
                .put("q3", num(q3))
                .put("max", num(any ? wHi : v[v.length - 1]))
                .put("outliers", outliers)
                .put("outlierCount", outTotal)
                .put("values", points);
    }

    /** Linear-interpolation quantile of an already sorted, non-empty array. */
    private static double boxQuantile(double[] v, double p) {
        // Example: 5 values with p 0.25 give pos 1.0 and v[1] exactly; 4 values give pos 0.75 and
        // v[0] + 0.75·(v[1]-v[0]).
        double pos = (v.length - 1) * p;
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        return lo == hi ? v[lo] : v[lo] + (v[hi] - v[lo]) * (pos - lo);
    }

    /** Direct box-plot payload: summary stats + optional plotted points per group. */
    public static JSONObject boxData(CsvTable table, String valueCol, String groupCol) {
        List<List<String>> cols = alignedRows(table, valueCol, groupCol);
        Map<String, List<Double>> groups = new LinkedHashMap<>();
        // Non-finite values are dropped after alignment, and groups are keyed by the group cell's
        // text in order of first appearance.
        for (int i = 0; i < cols.get(0).size(); i++) {
            double v = JsCompat.toNumber(cols.get(0).get(i));
            if (!JsCompat.isFinite(v)) continue;
            groups.computeIfAbsent(cols.get(1).get(i), k -> new ArrayList<>()).add(v);
        }
        JSONArray out = new JSONArray();
        // lo and hi span the kept values of every group, giving the boxes one shared axis.
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (Map.Entry<String, List<Double>> e : groups.entrySet()) {
            double[] vals = new double[e.getValue().size()];
            for (int i = 0; i < vals.length; i++) vals[i] = e.getValue().get(i);
            JSONObject g = boxStats(e.getKey(), vals);
            if (g == null) continue;
            out.put(g);
            for (double val : vals) {
                if (val < lo) lo = val;
                if (val > hi) hi = val;
            }
        }
        // Returns null when no group has values, which also covers columns that were not found.
        return out.length() > 0 ? new JSONObject().put("groups", out).put("lo", num(lo)).put("hi", num(hi)) : null;
    }

    /**
     * Mosaic (marimekko) payload: levels on both axes, the count matrix, row/column
     * totals and the dataset size.
     */
    public static JSONObject mosaicData(CsvTable table, String rCol, String cCol) {
        List<List<String>> cols = alignedRows(table, rCol, cCol);
        List<String> rs = cols.get(0);
        List<String> cs = cols.get(1);
        int n = Math.min(rs.size(), cs.size());
        List<String> rows = new ArrayList<>();
        List<String> colLevels = new ArrayList<>();
        Set<String> seenR = new HashSet<>();
        Set<String> seenC = new HashSet<>();
        // The sets collect each distinct row and column level once, in order of first appearance.
        for (int i = 0; i < n; i++) {
            if (seenR.add(rs.get(i))) rows.add(rs.get(i));
            if (seenC.add(cs.get(i))) colLevels.add(cs.get(i));
        }
        // Levels are ordered alphabetically, not by frequency.
        java.util.Collections.sort(rows);
        java.util.Collections.sort(colLevels);
        Map<String, Integer> rIdx = new LinkedHashMap<>();
        Map<String, Integer> cIdx = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) rIdx.put(rows.get(i), i);
        for (int j = 0; j < colLevels.size(); j++) cIdx.put(colLevels.get(j), j);
        int[][] counts = new int[rows.size()][colLevels.size()];
        // Every aligned row adds one to exactly one cell; every level was indexed above, so the
        // lookups cannot miss.
        for (int i = 0; i < n; i++) counts[rIdx.get(rs.get(i))][cIdx.get(cs.get(i))]++;
        JSONArray countsJson = new JSONArray();
        JSONArray rowTotals = new JSONArray();
        int[] colTotals = new int[colLevels.size()];
        // Row and column totals build up in the same pass, and each set of totals sums to n.
        for (int[] row : counts) {
            int s = 0;
            JSONArray rj = new JSONArray();
            for (int j = 0; j < row.length; j++) {
                rj.put(row[j]);
                s += row[j];
                colTotals[j] += row[j];
            }
            countsJson.put(rj);
            rowTotals.put(s);
        }
        JSONArray colTotalsJson = new JSONArray();
        for (int t : colTotals) colTotalsJson.put(t);
        return new JSONObject()
                .put("rows", new JSONArray(rows))
                .put("cols", new JSONArray(colLevels))
                .put("counts", countsJson)
                .put("rowTotals", rowTotals)
                .put("colTotals", colTotalsJson)
                .put("n", n);
    }

    /** Categorical counts as an ordered key → count map. */
    public static JSONObject valueCounts(CsvTable table, String column) {
        JSONObject out = new JSONObject();
        int ci = table.headers().indexOf(column);
        // A column that is not found gives an empty object.
        if (ci < 0) return out;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int r = 0; r < table.rowCount(); r++) {
            String v = JsCompat.trim(ci < table.rowLength(r) ? table.cell(r, ci) : "");
            // Trimmed, non-blank cells are counted in order of first appearance before being
            // copied into the result.
            if (!v.isEmpty()) counts.merge(v, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) out.put(e.getKey(), e.getValue());
        return out;
    }

    /**
     * Missing-value patterns as a co-occurrence UpSet: a pattern is one combination
     * of columns going missing together, independence is predicted from each
     * column's own missing rate, and only the most common {@code maxPatterns}
     * patterns are kept with a "hidden" remainder.
     */
    public static JSONObject missingnessData(CsvTable table, int maxPatterns) {
        int cols = table.columnCount();
        int rows = table.rowCount();
        int[] counts = new int[cols];
        Map<String, Integer> pats = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            key.setLength(0);
            for (int c = 0; c < cols; c++) {
                // A cell counts as missing when its trimmed text is empty or the row is too short
                // to reach it.
                boolean missing = JsCompat.trim(c < table.rowLength(r) ? table.cell(r, c) : "").isEmpty();
                if (missing) counts[c]++;
                // The key holds one character per column, with '1' for missing. Example: three
                // columns with only the middle one blank give "010".
                key.append(missing ? '1' : '0');
            }
            pats.merge(key.toString(), 1, Integer::sum);
        }
        double[] rate = new double[cols];
        // An empty table gives rates of 0 instead of dividing by zero.
        for (int c = 0; c < cols; c++) rate[c] = rows > 0 ? (double) counts[c] / rows : 0;
        List<Map.Entry<String, Integer>> list = new ArrayList<>(pats.entrySet());
        // List.sort is stable, so patterns with equal counts keep the order in which they were
        // first seen.
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue())); // stable
        list = list.subList(0, Math.min(maxPatterns, list.size()));
        JSONArray patterns = new JSONArray();
        int shown = 0;
        for (Map.Entry<String, Integer> e : list) {
            String k = e.getKey();
            double p = 1;
            // The expected count under independence multiplies each column's missing rate, or its
            // complement, then scales by the row count. Example: rates 0.1 and 0.2 with key "10"
            // give 0.1·0.8 = 0.08, so 8 of 100 rows.
            for (int c = 0; c < cols; c++) p *= k.charAt(c) == '1' ? rate[c] : 1 - rate[c];
            patterns.put(new JSONObject().put("key", k).put("count", e.getValue()).put("expected", num(p * rows)));
            shown += e.getValue();
        }
        JSONArray perColumn = new JSONArray();
        for (int c = 0; c < cols; c++) {
            perColumn.put(new JSONObject().put("name", table.header(c)).put("missing", counts[c]));
        }
        // The hidden figures count the patterns cut by maxPatterns and the rows they cover.
        return new JSONObject()
                .put("perColumn", perColumn)
                .put("patterns", patterns)
                .put("hiddenPatterns", pats.size() - list.size())
                .put("hiddenRows", rows - shown)
                .put("total", rows);
    }

    /** Time-series payload: thinned value points, min/max, autocorrelation. */
    public static JSONObject seriesData(double[] values, int maxLag, String kind) {
        // An empty array leaves lo and hi infinite, and num writes them as null.
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (double v : values) {
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        // The step is floor(n/2000), but at least 1. Example: 5000 values give step 2 and 2500
        // points, and 3999 values give step 1, so up to about 4000 points can be sent.
        int step = Math.max(1, (int) Math.floor(values.length / 2000.0));
        JSONArray points = new JSONArray();
        for (int i = 0; i < values.length; i += step) points.put(num(values[i]));
        Object correlogram = JSONObject.NULL;
        // A correlogram is computed only with at least 12 values; kind "acf" selects Stats.acf and
        // any other kind selects Stats.pacf.
        if (values.length >= 12) {
            JSONArray c = new JSONArray();
            for (double v : kind.equals("acf") ? Stats.acf(values, maxLag) : Stats.pacf(values, maxLag)) c.put(num(v));
            correlogram = c;
        }
        return new JSONObject()
                .put("n", values.length)
                .put("lo", num(lo))
                .put("hi", num(hi))
                .put("step", step)
                .put("points", points)
                .put("correlogram", correlogram);
    }

    /** KDE resolution. */
    public static final int DENSITY_STEPS = 200;
    /** Plotted Q-Q resolution. */
    public static final int QQ_MAX_POINTS = 3000;
    /** Plotted scatter resolution. */
    public static final int SCATTER_MAX_POINTS = 20000;
    /** Largest group whose values are all plotted on a box. */
    public static final int BOX_POINTS_MAX = 400;
    /**
     * Caps the outlier values listed per box, while outlierCount still reports them all.
     */
    public static final int BOX_OUTLIERS_MAX = 200;
}
