/*
 * Screens pairs of CSV columns for statistical association and returns the surviving pairs with a
 * plain-language note. deriveMixedAdjacency codes each usable column into labels, with numeric
 * columns binned by quantile. It tests every pair not already linked arithmetically with a
 * G-squared statistic and corrects the p-values with Benjamini-Hochberg. Each pair that passes is
 * then re-tested, stratified on every third column associated with either member. deriveAdjacency
 * runs that screen, merges the result with the undirected numeric constraints from
 * DataConstraints, and ranks the merged list by absolute partial value.
 */
package com.valsafen.learning.structure.adjacency;

import com.valsafen.data.profile.DataProfile;
import com.valsafen.data.profile.Stats;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Association screening across numeric and categorical columns: G-squared /
 * Cramer's V on quantile-binned or categorical codes, Benjamini-Hochberg
 * correction, conditional-independence screening against associated third
 * columns, and skipping of pairs already linked arithmetically.
 */
public final class MixedAdjacency {

    private MixedAdjacency() {
    }

    static final int BINS = 4;       // numeric columns are coded into this many quantile groups
    static final double ALPHA = 0.05; // FDR / significance level for the association test
    static final double MIN_V = 0.08; // smallest Cramer's V stated as a link (minor effects excluded)
    /**
     * A numeric column codes to at most BINS labels, so with BINS at 4 only categorical columns
     * can exceed this limit.
     */
    static final int MAX_STATES = 12; // columns wider than this are skipped (sparse, untestable)
    /**
     * Also the floor on the total rows a conditional test must use, not only on each stratum.
     */
    static final int MIN_STRATUM_ROWS = 40; // conditional-independence strata below this are skipped
    /**
     * Caps both the mixed list and the merged list built in deriveAdjacency.
     */
    static final int MAX = 8;         // most pairs reported

    /** Outcome of a screening run: suggested pairs, explanatory note and separated pairs. */
    public static final class Result {
        private final List<DataDerivedConstraint> pairs;
        private final String note;
        /**
         * Counts pairs that reached the G-squared test with nonzero degrees of freedom; pairs
         * skipped as arithmetic are not included.
         */
        private final int considered;
        private final List<String[]> separators;

        Result(List<DataDerivedConstraint> pairs, String note, int considered, List<String[]> separators) {
            this.pairs = pairs;
            this.note = note;
            this.considered = considered;
            this.separators = separators;
        }

        /** Suggested probabilistic links, strongest first. */
        public List<DataDerivedConstraint> getPairs() {
            return pairs;
        }

        /** Plain-language rationale of what was included or skipped and why. */
        public String getNote() {
            return note;
        }

        /** The number of column pairs that were actually tested. */
        public int getConsidered() {
            return considered;
        }

        /** Pairs explained away by a third column, as {a, b, byColumn}. */
        public List<String[]> getSeparators() {
            return separators;
        }

        /**
         * Only pairs and note are serialized; considered and separators are left out. When note is
         * null, org.json's put drops the key rather than storing a null.
         */
        public JSONObject toJson() {
            JSONArray p = new JSONArray();
            for (DataDerivedConstraint c : pairs) {
                p.put(c.toJson());
            }
            return new JSONObject().put("pairs", p).put("note", note);
        }
    }

    private static final class Coded {
        final String name;
        final String[] codes;
        final int states;

        Coded(String name, String[] codes, int states) {
            this.name = name;
            this.codes = codes;
            this.states = states;
        }
    }

    /** Quantile-bins a numeric column into per-row labels; non-numeric columns pass through. */
    private static String[] codeColumn(String[] values, boolean numeric, int bins) {
        // The caller's array itself is returned, so the labels are the trimmed raw strings, with
        // null marking a missing cell.
        if (!numeric) {
            return values; // categorical columns are used as labels
        }
        List<Double> nums = new ArrayList<>();
        for (String v : values) {
            // Cells that are null or do not convert to a finite number are ignored for the
            // quantiles and stay null in the output, so they count as missing in every pair test.
            if (v != null) {
                double n = JsCompat.toNumber(v);
                if (JsCompat.isFinite(n)) {
                    nums.add(n);
                }
            }
        }
        if (nums.isEmpty()) {
            return null;
        }
        double[] arr = new double[nums.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = nums.get(i);
        }
        double[] sorted = Stats.sorted(arr);
        // Bin edges at the interior quantiles, deduplicated.
        List<Double> edges = new ArrayList<>();
        for (int i = 1; i < bins; i++) {
            double e = Stats.quantileSorted(sorted, (double) i / bins);
            // Only strictly increasing edges are kept, so ties at a quantile merge bins and the
            // column gets fewer labels than bins.
            if (edges.isEmpty() || e > edges.get(edges.size() - 1)) {
                edges.add(e);
            }
        }
        if (edges.isEmpty()) {
            return null; // a constant column carries no association information
        }
        String[] out = new String[values.length];
        for (int r = 0; r < values.length; r++) {
            String v = values[r];
            if (v != null) {
                double n = JsCompat.toNumber(v);
                if (JsCompat.isFinite(n)) {
                    int b = 0;
                    // The bin is the count of edges at or below the value, so a value equal to an
                    // edge goes to the upper bin; with edges [2, 5, 9], 1 codes to b0, 5 to b2 and
                    // 10 to b3.
                    while (b < edges.size() && n >= edges.get(b)) {
                        b++;
                    }
                    out[r] = "b" + b;
                }
            }
        }
        return out;
    }

    /**
     * The G-squared (likelihood-ratio) statistic, degrees of freedom and row
     * count for the joint distribution of two coded columns, so per-stratum
     * results can be pooled when a dependence is screened conditional on a
     * third column.
     */
    private static double[] gSquared(List<String> rows, List<String> cols) {
        // rows and cols are parallel lists of equal length, one entry per complete row; labels get
        // table indices in first-seen order.
        Map<String, Integer> rIndex = new LinkedHashMap<>();
        Map<String, Integer> cIndex = new LinkedHashMap<>();
        for (String r : rows) {
            if (!rIndex.containsKey(r)) {
                rIndex.put(r, rIndex.size());
            }
        }
        for (String c : cols) {
            if (!cIndex.containsKey(c)) {
                cIndex.put(c, cIndex.size());
            }
        }
        int nr = rIndex.size();
        int nc = cIndex.size();
        int n = rows.size();
        // Zero degrees of freedom in the result signals "not testable" to both callers, which skip
        // such results.
        if (nr < 2 || nc < 2 || n == 0) {
            return new double[] {0, 0, n};
        }
        double[][] table = new double[nr][nc];
        double[] rowSum = new double[nr];
        double[] colSum = new double[nc];
        for (int i = 0; i < n; i++) {
            int r = rIndex.get(rows.get(i));
            int c = cIndex.get(cols.get(i));
            table[r][c] += 1;
            rowSum[r] += 1;
            colSum[c] += 1;
        }
        double g2 = 0;
        for (int r = 0; r < nr; r++) {
            for (int c = 0; c < nc; c++) {
                double observed = table[r][c];
                // Empty cells are skipped because their term tends to zero and log(0) is
                // undefined.
                if (observed == 0) {
                    continue;
                }
                double expected = rowSum[r] * colSum[c] / n;
                if (expected > 0) {
                    // For a 2x2 table with counts [2,0;0,2], n is 4 and each expected count is 1,
                    // so G-squared is 2 * (2*2*ln 2), about 5.55, with one degree of freedom.
                    g2 += 2 * observed * StrictMath.log(observed / expected);
                }
            }
        }
        return new double[] {g2, (double) (nr - 1) * (nc - 1), n};
    }

    private static double vFromG2(double g2, double n, int r, int c) {
        // Cramer's V with G-squared in place of chi-squared, so it can exceed 1: the 2x2 example
        // above gives sqrt(5.55/4), about 1.18. r and c are the state counts of the whole columns,
        // not those seen in the rows used.
        return n > 0 && Math.min(r, c) > 1 ? Math.sqrt(g2 / (n * (Math.min(r, c) - 1))) : 0;
    }

    /**
     * Missing cells, held as null, are not counted as a state.
     */
    private static int distinctCount(String[] codes) {
        Set<String> seen = new HashSet<>();
        for (String c : codes) {
            if (c != null) {
                seen.add(c);
            }
        }
        return seen.size();
    }


    /**
     * i and j index the coded list with i < j; q stays 1 until Benjamini-Hochberg fills it in.
     */
    private static final class Cand {
        final int i;
        final int j;
        final double v;
        final double p;
        double q = 1;

        Cand(int i, int j, double v, double p) {
            this.i = i;
            this.j = j;
            this.v = v;
            this.p = p;
        }
    }

    /**
     * Suggests associated column pairs, with a note giving the reason for each
     * group of skipped pairs or columns.
     */
    public static Result deriveMixedAdjacency(CsvTable table, DataProfile profile) {
        // Code every screenable column (numeric quantile-binned).
        List<Coded> coded = new ArrayList<>();
        int skippedWide = 0;
        for (DataProfile.ColumnProfile col : profile.getColumns()) {
            String role = col.getRole();
            // Constant, identifier and empty columns are never coded or tested.
            if (role.equals("constant") || role.equals("identifier") || role.equals("empty")) {
                continue;
            }
            // Columns are matched to the table by header name; profile columns without a matching
            // header are skipped.
            int idx = table.headers().indexOf(col.getName());
            if (idx < 0) {
                continue;
            }
            String[] raw = new String[table.rowCount()];
            for (int r = 0; r < raw.length; r++) {
                // Rows shorter than the column index read as empty, and blank cells become null,
                // which means missing.
                String v = JsCompat.trim(idx < table.rowLength(r) ? table.cell(r, idx) : "");
                raw[r] = v.isEmpty() ? null : v;
            }
            String[] codes = codeColumn(raw, col.isNumeric(), BINS);
            if (codes == null) {
                continue;
            }
            // A constant numeric column codes every value to the same bin and is dropped here with
            // one state.
            int states = distinctCount(codes);
            if (states < 2) {
                continue;
            }
            if (states > MAX_STATES) {
                // Counted only for the note; wide columns take no part in any test.
                skippedWide++;
                continue;
            }
            coded.add(new Coded(col.getName(), codes, states));
        }
        List<String> notes = new ArrayList<>();
        if (coded.size() < 2) {
            // Returns before any arithmetic check, with considered at 0 and no separators.
            return new Result(new ArrayList<>(), "Too few usable columns to test for related columns.", 0, new ArrayList<>());
        }

        // edges and coParents hold pairKey strings, so membership depends on pairKey building the
        // same key for both column orders.
        DataConstraints.Arithmetic arithmetic = DataConstraints.arithmeticPairs(profile.getIdentities());
        int rowCount = table.rowCount();
        List<Cand> cands = new ArrayList<>();
        int droppedArithmetic = 0;
        for (int i = 0; i < coded.size(); i++) {
            for (int j = i + 1; j < coded.size(); j++) {
                String k = DataConstraints.pairKey(coded.get(i).name, coded.get(j).name);
                if (arithmetic.edges.contains(k) || arithmetic.coParents.contains(k)) {
                    droppedArithmetic++;
                    continue; // stated as arithmetic already
                }
                // Pairwise deletion: only rows where both columns are present are used, so each
                // pair can rest on a different number of rows.
                List<String> rows = new ArrayList<>();
                List<String> cols = new ArrayList<>();
                for (int r = 0; r < rowCount; r++) {
                    String a = coded.get(i).codes[r];
                    String b = coded.get(j).codes[r];
                    if (a != null && b != null) {
                        rows.add(a);
                        cols.add(b);
                    }
                }
                double[] g = gSquared(rows, cols);
                if (g[1] == 0) {
                    continue; // no degrees of freedom, not tested
                }
                cands.add(new Cand(i, j, vFromG2(g[0], g[2], coded.get(i).states, coded.get(j).states),
                        Stats.chiSquareP(g[0], g[1])));
            }
        }

        double[] ps = new double[cands.size()];
        for (int k = 0; k < ps.length; k++) {
            ps[k] = cands.get(k).p;
        }
        // The correction runs over every tested pair at once; q is matched back by position in
        // cands.
        double[] q = Stats.benjaminiHochberg(ps);
        for (int k = 0; k < ps.length; k++) {
            cands.get(k).q = q[k];
        }

        List<Cand> screened = new ArrayList<>();
        for (Cand c : cands) {
            // A pair must be both significant after correction and at least MIN_V strong.
            if (c.q < ALPHA && c.v >= MIN_V) {
                screened.add(c);
            }
        }
        // This count includes pairs that are significant but fall below MIN_V.
        int droppedWeak = cands.size() - screened.size();

        // Conditional-independence screening: a pair significant on its own is
        // suppressed when a third column associated with either of them
        // explains it, i.e. the dependence does not survive stratifying on it.
        Map<Integer, Set<Integer>> assocWith = new LinkedHashMap<>();
        // Association here needs only q < ALPHA, not MIN_V, so a third column with a weak but
        // significant link can still explain a pair away.
        for (Cand c : cands) {
            if (c.q >= ALPHA) {
                continue;
            }
            assocWith.computeIfAbsent(c.i, x -> new LinkedHashSet<>()).add(c.j);
            assocWith.computeIfAbsent(c.j, x -> new LinkedHashSet<>()).add(c.i);
        }
        List<String[]> separators = new ArrayList<>();
        List<Cand> keptCands = new ArrayList<>();
        List<Double> keptConditional = new ArrayList<>();
        for (Cand c : screened) {
            Set<Integer> neighbours = new LinkedHashSet<>();
            if (assocWith.containsKey(c.i)) {
                neighbours.addAll(assocWith.get(c.i));
            }
            if (assocWith.containsKey(c.j)) {
                neighbours.addAll(assocWith.get(c.j));
            }
            neighbours.remove(c.i);
            neighbours.remove(c.j);
            String separatedBy = null;
            // Starts at the marginal V and drops to each surviving conditional V, so the reported
            // strength is the smallest effect across all stratifications tested.
            double weakest = c.v;
            for (int z : neighbours) {
                // For each label of the third column z, two parallel lists hold the labels of c.i
                // and c.j in rows where all three columns are present.
                Map<String, List<String>[]> byState = new LinkedHashMap<>();
                for (int r = 0; r < rowCount; r++) {
                    String a = coded.get(c.i).codes[r];
                    String b = coded.get(c.j).codes[r];
                    String zv = coded.get(z).codes[r];
                    if (a == null || b == null || zv == null) {
                        continue;
                    }
                    List<String>[] bucket = byState.get(zv);
                    if (bucket == null) {
                        List<String>[] fresh = new List[] {new ArrayList<>(), new ArrayList<>()};
                        bucket = fresh;
                        byState.put(zv, bucket);
                    }
                    bucket[0].add(a);
                    bucket[1].add(b);
                }
                double g2Sum = 0;
                double dfSum = 0;
                double usedRows = 0;
                double totalRows = 0;
                for (List<String>[] bucket : byState.values()) {
                    totalRows += bucket[0].size();
                    // Thin strata still count toward totalRows, so too many of them makes the
                    // whole test fail the coverage check below.
                    if (bucket[0].size() < MIN_STRATUM_ROWS) {
                        continue; // too thin a stratum to test reliably
                    }
                    double[] s = gSquared(bucket[0], bucket[1]);
                    if (s[1] == 0) {
                        continue;
                    }
                    g2Sum += s[0];
                    dfSum += s[1];
                    usedRows += s[2];
                }
                // The pooled test must use at least MIN_STRATUM_ROWS rows and half of the complete
                // rows. With 200 complete rows and 90 used, z is skipped: it neither separates the
                // pair nor lowers weakest.
                if (dfSum == 0 || usedRows < Math.max(MIN_STRATUM_ROWS, totalRows * 0.5)) {
                    continue;
                }
                // Summing per-stratum G-squared and degrees of freedom gives the pooled test of
                // independence within every level of z.
                double pCond = Stats.chiSquareP(g2Sum, dfSum);
                double vCond = vFromG2(g2Sum, usedRows, coded.get(c.i).states, coded.get(c.j).states);
                // Explained away when the dependence does not survive
                // stratifying on the third column.
                if (pCond >= ALPHA || vCond < MIN_V) {
                    // The first failing neighbour ends the search, so at most one separator is
                    // recorded per pair. Which one depends on neighbour order, with c.i's
                    // associates first.
                    separatedBy = coded.get(z).name;
                    break;
                }
                weakest = Math.min(weakest, vCond);
            }
            if (separatedBy != null) {
                separators.add(new String[] {coded.get(c.i).name, coded.get(c.j).name, separatedBy});
            } else {
                keptCands.add(c);
                keptConditional.add(weakest);
            }
        }

        // Strongest conditional effect first.
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < keptCands.size(); k++) {
            order.add(k);
        }
        // Sorts indices by descending weakest conditional V; List.sort is stable, so ties keep
        // screening order.
        order.sort((x, y) -> {
            double d = keptConditional.get(y) - keptConditional.get(x);
            return d < 0 ? -1 : d > 0 ? 1 : 0;
        });

        List<DataDerivedConstraint> pairs = new ArrayList<>();
        for (int k : order.subList(0, Math.min(MAX, order.size()))) {
            Cand c = keptCands.get(k);
            // Passes both the weakest conditional V and the marginal V, tagged with the method
            // that produced them.
            pairs.add(new DataDerivedConstraint(coded.get(c.i).name, coded.get(c.j).name, keptConditional.get(k),
                    c.v, "conditional-independence"));
        }

        if (pairs.isEmpty()) {
            notes.add("No pair of columns stayed related once the others were taken into account, so none were added.");
        }
        // Counts only pairs that survived the conditional screen but fell past the MAX cap.
        if (keptCands.size() > pairs.size()) {
            notes.add((keptCands.size() - pairs.size()) + " weaker qualifying pair(s) were left out to keep the list short.");
        }
        if (!separators.isEmpty()) {
            List<String> shown = new ArrayList<>();
            // At most three separated pairs are named; the trailing ellipsis marks that more
            // exist.
            for (String[] s : separators.subList(0, Math.min(3, separators.size()))) {
                shown.add(s[0] + "–" + s[1] + " (explained by " + s[2] + ")");
            }
            notes.add(separators.size() + " pair(s) looked related only through another column: "
                    + String.join(", ", shown) + (separators.size() > 3 ? ", …" : "") + ".");
        }
        if (droppedArithmetic > 0) {
            notes.add(droppedArithmetic + " pair(s) were skipped as arithmetic: a relation already states the"
                    + " link, or both are inputs to the same calculated column.");
        }
        if (droppedWeak > 0) {
            notes.add(droppedWeak + " pair(s) showed no association worth stating.");
        }
        if (skippedWide > 0) {
            notes.add(skippedWide + " column(s) had too many distinct values to test reliably and were left out.");
        }
        // The note is null rather than empty when there is nothing to report.
        return new Result(pairs, notes.isEmpty() ? null : String.join(" ", notes), cands.size(), separators);
    }

    /**
     * Merges the undirected pairs from the numeric constraints with the
     * mixed-type pairs, strongest first and capped at {@link #MAX}.
     */
    public static Result deriveAdjacency(CsvTable table, DataProfile profile) {
        // Numeric pairs are collected first, so on a duplicate pair key the numeric entry is kept
        // and the mixed one is dropped.
        DataConstraints.Result numeric = DataConstraints.derive(profile);
        Result mixed = deriveMixedAdjacency(table, profile);
        Set<String> seen = new HashSet<>();
        for (DataDerivedConstraint c : numeric.getUndirected()) {
            seen.add(DataConstraints.pairKey(c.getA(), c.getB()));
        }
        List<DataDerivedConstraint> merged = new ArrayList<>(numeric.getUndirected());
        for (DataDerivedConstraint c : mixed.pairs) {
            if (!seen.contains(DataConstraints.pairKey(c.getA(), c.getB()))) {
                merged.add(c);
            }
        }
        // Both sources are ranked together by absolute partial value.
        merged.sort(STRONGEST_FIRST);
        List<String> notes = new ArrayList<>();
        if (numeric.getNote() != null && !numeric.getNote().isEmpty()) {
            notes.add(numeric.getNote());
        }
        if (mixed.note != null && !mixed.note.isEmpty()) {
            notes.add(mixed.note);
        }
        if (merged.size() > MAX) {
            // Inserted at the front so the cap notice comes before the notes from either source.
            notes.add(0, (merged.size() - MAX) + " weaker pair(s) were left out to keep the list short.");
        }
        // The capped sublist is copied so the result does not share the merged list. considered
        // and separators come only from the mixed screen.
        return new Result(new ArrayList<>(merged.subList(0, Math.min(MAX, merged.size()))),
                notes.isEmpty() ? null : String.join(" ", notes), mixed.considered, mixed.separators);
    }

    /**
     * Orders by descending absolute partial value; equal magnitudes, or a NaN difference, compare
     * as 0.
     */
    static final Comparator<DataDerivedConstraint> STRONGEST_FIRST = (x, y) -> {
        double d = Math.abs(y.getPartial()) - Math.abs(x.getPartial());
        return d < 0 ? -1 : d > 0 ? 1 : 0;
    };
}
