package com.valsafen.data.prepare;

import static com.valsafen.data.table.JsCompat.isFinite;
import static com.valsafen.data.table.JsCompat.isInteger;
import static com.valsafen.data.table.JsCompat.numberToString;
import static com.valsafen.data.table.JsCompat.round;
import static com.valsafen.data.table.JsCompat.toLowerCase;
import static com.valsafen.data.table.JsCompat.toNumber;
import static com.valsafen.data.table.JsCompat.trim;

import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.DeterministicSystem;
import com.valsafen.data.relations.FillResult;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.IdentityOptions;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.ColumnAnalysis;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsRecord;
import com.valsafen.data.table.MissingValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.DoubleConsumer;

import org.json.JSONObject;

/**
 * Table preparation pipeline: row selection, cleaning, deterministic columns,
 * column drops, complete cases, filters, imputation, binning and marked
 * missings, in the {@link #STEPS order}.
 */
public final class Preparation {

    private Preparation() {
    }

    /** The pipeline steps, in order. */
    public static final List<String> STEPS = PrepareOptions.listOf(
            "clean", "deterministic", "columns", "completeCases", "filters", "impute", "bin", "missingState");

    /** Default seed for {@code rows.from == "shuffled"} selection. */
    public static final double DEFAULT_SELECTION_SEED = 2654435769d;

    // ---- 1. Rows selection --------------------------------------------------

    /** Integer ToInt32 (wraps like JS bitwise ops): NaN/∞ -> 0. */
    private static int toInt32(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return 0;
        }
        return (int) (long) (d < 0 ? Math.ceil(d) : Math.floor(d));
    }

    /** Number of rows to select: the count, else the percent, else every eligible row. */
    private static int selectionSize(int eligible, PrepareOptions.Rows sel) {
        if (sel.count != null && !Double.isNaN(sel.count) && !Double.isInfinite(sel.count)) {
            return (int) Math.min(eligible, Math.max(0, Math.floor(sel.count)));
        }
        if (sel.percent != null && !Double.isNaN(sel.percent) && !Double.isInfinite(sel.percent)) {
            return (int) Math.round(eligible * Math.min(100, Math.max(0, sel.percent)) / 100);
        }
        return eligible;
    }

    /** Seeded permutation of {@code [0..n−1]}: a Fisher–Yates shuffle driven by a mulberry32-style generator. */
    public static int[] shuffledOrder(int n, double seed) {
        int h = toInt32(seed + 0x6D2B79F5);
        boolean first = true;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            if (!first) {
                h += 0x6D2B79F5;        // advance the generator state
            }
            first = false;
            int t = h;
            t = (t ^ (t >>> 15)) * (1 | t);
            t = t + (t ^ (t >>> 7)) * (61 | t) ^ t;
            double rng2 = ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296d;
            int j = (int) Math.floor(rng2 * (i + 1));
            int tmp = out[i];
            out[i] = out[j];
            out[j] = tmp;
        }
        return out;
    }

    /** Spread stride: count wins over percent when provided. */
    private static long spreadStep(int eligible, int n, PrepareOptions.Rows sel) {
        boolean counted = sel.count != null && !Double.isNaN(sel.count) && !Double.isInfinite(sel.count);
        if (!counted && sel.percent != null && !Double.isNaN(sel.percent) && !Double.isInfinite(sel.percent)) {
            double p = Math.min(100, Math.max(0, sel.percent));
            return p == 0 ? 0 : Math.max(1, Math.round(100f / p));
        }
        return n == 0 ? 0 : Math.max(1, Math.round(eligible / (double) n));
    }

    /** Rows selection: prune the table down to {@code rows}. */
    public static CsvTable applyRowSelection(CsvTable table, PrepareOptions.Rows sel) {
        if (sel == null) {
            return table;
        }
        List<Integer> eligible = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            boolean ok = true;
            for (int c = 0; sel.amongComplete && c < table.columnCount(); c++) {
                if (trim(table.cell(r, c)).isEmpty()) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                eligible.add(r);
            }
        }
        int n = selectionSize(eligible.size(), sel);
        Set<Integer> chosen = new HashSet<>();
        String from = sel.from == null ? "" : sel.from;
        switch (from) {
            case "last":
                chosen.addAll(eligible.subList(eligible.size() - n, eligible.size()));
                break;
            case "spread":
                long k = spreadStep(eligible.size(), n, sel);
                for (int p = 0; k > 0 && p < eligible.size(); p += k) {
                    chosen.add(eligible.get(p));
                }
                break;
            case "shuffled":
                int[] order = shuffledOrder(eligible.size(), sel.seed == null ? DEFAULT_SELECTION_SEED : sel.seed);
                for (int p = 0; p < n; p++) {
                    chosen.add(eligible.get(order[p]));
                }
                break;
            default: // "first"
                chosen.addAll(eligible.subList(0, n));
        }
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            if (chosen.contains(r) != sel.keepRest) {
                rows.add(r);
            }
        }
        return table.selectRows(indices(rows));
    }

    // ---- 2. Cleaning --------------------------------------------------------

    /** Whether every row has exactly the table's column count. */
    private static boolean rectangular(CsvTable table) {
        for (int r = 0; r < table.rowCount(); r++) {
            if (table.rowLength(r) != table.columnCount()) {
                return false;
            }
        }
        return true;
    }

    private static int[] indices(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    /**
     * Canonical spelling of each state label per column: the most frequent
     * spelling, ties to the first seen, over trimmed non-empty values.
     */
    private static List<Map<String, String>> canonicalCaseMap(CsvTable table) {
        List<Map<String, String>> perCol = new ArrayList<>();
        for (int ci = 0; ci < table.columnCount(); ci++) {
            Map<String, Map<String, Integer>> freq = new LinkedHashMap<>();   // lower -> spelling -> count
            for (int r = 0; r < table.rowCount(); r++) {
                String raw = trim(table.cell(r, ci));
                if (raw.isEmpty()) {
                    continue;
                }
                String lc = toLowerCase(raw);
                freq.computeIfAbsent(lc, k -> new LinkedHashMap<>()).merge(raw, 1, Integer::sum);
            }
            Map<String, String> canon = new HashMap<>();
            for (Map.Entry<String, Map<String, Integer>> e : freq.entrySet()) {
                String best = "";
                int bestN = -1;
                for (Map.Entry<String, Integer> form : e.getValue().entrySet()) {
                    if (form.getValue() > bestN) {
                        bestN = form.getValue();
                        best = form.getKey();
                    }
                }
                canon.put(e.getKey(), best);
            }
            perCol.add(canon);
        }
        return perCol;
    }

    /**
     * Complete cases: drop every row with any empty cell.
     */
    public static CsvTable applyCompleteCaseDrop(CsvTable table, PrepareOptions.Cleaning cfg) {
        if (!cfg.dropRowsWithMissingValues) {
            return table;
        }
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            boolean complete = true;
            for (String c : table.row(r)) {
                if (trim(c).isEmpty()) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                rows.add(r);
            }
        }
        return table.selectRows(indices(rows));
    }

    /**
     * Cleaning: trim headers and cells, map configured missing tokens to the
     * empty cell, otherwise resolve case-insensitive state labels to a canonical
     * spelling, then drop empty rows, rows with any missing value and duplicate
     * rows. With {@code deferCompleteCaseDrop} the complete-case drop is skipped
     * here and run later (see {@link #applyCompleteCaseDrop}).
     */
    public static CsvTable applyCleaning(CsvTable table, PrepareOptions.Cleaning cfg, boolean deferCompleteCaseDrop) {
        Set<String> tokenSet = new HashSet<>();
        for (String t : cfg.missingTokens) {
            tokenSet.add(toLowerCase(t));
        }
        String[] headers = new String[table.columnCount()];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = cfg.trim ? trim(table.header(i)) : table.header(i);
        }
        List<Map<String, String>> canon = cfg.caseInsensitiveStates ? canonicalCaseMap(table) : null;
        /* Columnar: per column, the replacement array allocates only when
         * the column actually changes (first changed cell), copying the
         * untouched prefix from the source once. */
        CsvTable out;
        {
            int n = table.rowCount();
            String[][] replaced = new String[headers.length][];
            for (int ci = 0; ci < headers.length; ci++) {
                String[] column = null;          // materialized from the first change on
                for (int r = 0; r < n; r++) {
                    String original = table.cell(r, ci);
                    String v = original;
                    if (cfg.trim) {
                        v = trim(v);
                    }
                    String key = toLowerCase(trim(v));
                    if (tokenSet.contains(key)) {
                        v = "";
                    } else if (canon != null) {
                        String c = canon.get(ci).get(key);
                        if (c != null && !c.isEmpty()) {
                            v = c;
                        }
                    }
                    if (column == null && !v.equals(original)) {
                        column = new String[n];      // materialize from the first change on —
                        for (int j = 0; j < r; j++) {
                            column[j] = table.cell(j, ci);   // copying the prefix once
                        }
                    }
                    if (column != null) {
                        column[r] = v;
                    }
                }
                replaced[ci] = column;           // null = column unchanged, shared as-is
            }
            out = table.withColumns(headers, replaced);
        }
        /* Drop rows whose cells are all empty. */
        if (cfg.dropEmptyRows) {
            List<Integer> kept = new ArrayList<>();
            for (int r = 0; r < out.rowCount(); r++) {
                for (int c = 0; c < headers.length; c++) {
                    if (!trim(out.cell(r, c)).isEmpty()) {
                        kept.add(r);
                        break;
                    }
                }
            }
            if (kept.size() < out.rowCount()) {
                out = out.selectRows(indices(kept));
            }
        }
        if (!deferCompleteCaseDrop) {
            out = applyCompleteCaseDrop(out, cfg);
        }
        /* Drop duplicates over the cleaned cells; 'consecutive' drops
         * adjacent repeats only. */
        if (!"none".equals(cfg.dropDuplicates)) {
            boolean consecutive = "consecutive".equals(cfg.dropDuplicates);
            Set<String> seen = new HashSet<>();
            String prevKey = null;
            List<Integer> kept = new ArrayList<>();
            for (int r = 0; r < out.rowCount(); r++) {
                String key = String.join("\u0000", out.row(r));
                if (consecutive) {
                    boolean dup = key.equals(prevKey);
                    prevKey = key;
                    if (!dup) {
                        kept.add(r);
                    }
                } else if (seen.add(key)) {
                    kept.add(r);
                }
            }
            if (kept.size() < out.rowCount()) {
                out = out.selectRows(indices(kept));
            }
        }
        return out;
    }

    // ---- 3. Deterministic columns (fill) --------------------------------------

    /** Relations found on a table, reusable across runs. */
    public static final class KnownRelations {

        final List<DeterministicIdentity> identities;
        final List<PartitionedIdentity> partitioned;
        final List<RatioRelation> ratios;
        /** When the system solver ran: what it derived (null for per-column
         *  discovery). */
        final DeterministicSystem system;

        public KnownRelations(List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned,
                List<RatioRelation> ratios) {
            this(identities, partitioned, ratios, null);
        }
        /** With the system the solver derived, when it ran. */
        KnownRelations(List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned,
                List<RatioRelation> ratios, DeterministicSystem system) {
            this.identities = identities;
            this.partitioned = partitioned;
            this.ratios = ratios;
            this.system = system;
        }

    }

    /**
     * Search the table's relations, cached under the searched key plus the
     * sensitivity and search mode; without a key the search runs uncached.
     */
    static KnownRelations findRelations(CsvTable table, String searchedKey, IdentityOptions detect, boolean solveSystem) {
        if (searchedKey == null) {
            return search(table, detect, solveSystem);
        }
        String key = searchedKey + ";sensitivity=" + detect.getSensitivity()
                + (solveSystem ? ";system;pinned=" + new TreeMap<>(detect.getPinned()) : ";per-column");
        return RelationsCache.shared().get(key, detect.getProgress(),
                progress -> search(table, detect.withProgress(progress), solveSystem));
    }

    /** One discovery pass: the whole-table system solver, or per-column
     *  identity detection plus its partitions. */
    private static KnownRelations search(CsvTable table, IdentityOptions detect, boolean solveSystem) {
        if (solveSystem) {
            DeterministicSystem system = Identities.detectSystem(table, detect);
            return new KnownRelations(
                Identities.withFillableRows(Identities.systemIdentities(system), table, detect),
                system.getPartitioned(), system.getRatios(), system);
        }
        /* Identity detection reports over 0–0.7 of the progress, partition
         * detection over 0.7–1. */
        DoubleConsumer progress = detect.getProgress();
        List<DeterministicIdentity> identities =
                Identities.detectIdentities(table,
                        progress == null ? detect : detect.withProgress(f -> progress.accept(0.7 * f)));
        List<PartitionedIdentity> partitioned =
                Identities.detectPartitionedIdentities(table, identities,
                        progress == null ? detect : detect.withProgress(f -> progress.accept(0.7 + 0.3 * f)));
        if (progress != null) {
            progress.accept(1.0);
        }
        return new KnownRelations(identities,
                partitioned, new ArrayList<>());
    }

    /**
     * Result of the deterministic-columns step.
     */
    static final class Deterministic {

        final CsvTable table;
        final JsRecord<Integer> filled;
        /** The deterministic identities applied to the table. */
        final List<DeterministicIdentity> identities;
        final List<PartitionedIdentity> partitioned;
        /** The ratio relations applied to the table. */
        final List<RatioRelation> ratios;
        final List<FillResult.Declined> declined;
        final int backSolved;
        final int backSolvable;

        Deterministic(CsvTable table, JsRecord<Integer> filled, List<DeterministicIdentity> identities,
                List<PartitionedIdentity> partitioned, List<RatioRelation> ratios,
                List<FillResult.Declined> declined, int backSolved,
                int backSolvable) {
            this.table = table;
            this.filled = filled;
            this.identities = identities;
            this.partitioned = partitioned;
            this.ratios = ratios;
            this.declined = declined;
            this.backSolved = backSolved;
            this.backSolvable = backSolvable;
        }

    }

    /**
     * Deterministic columns: fill declared relations column-wise and/or drop the
     * derived columns, sharing one detection pass. Inert unless fill, drop-derived
     * or declare is on; provided known relations skip detection.
     */
    static Deterministic applyDeterministic(CsvTable table, PrepareOptions.Deterministic cfg, List<String> missingTokens, KnownRelations known) {
        return applyDeterministic(table, cfg, missingTokens, known, null);
    }

    /** As {@link #applyDeterministic(CsvTable, PrepareOptions.Deterministic, List, KnownRelations)}
     *  plus the provenance key the relations search shares through the
     *  cache. */
    static Deterministic applyDeterministic(CsvTable table, PrepareOptions.Deterministic cfg, List<String> missingTokens,
            KnownRelations known, String searchedKey) {
        List<DeterministicIdentity> noIds = new ArrayList<>();
        if (cfg == null || (!cfg.fill && !cfg.dropDerived && !Boolean.TRUE.equals(cfg.declare))) {
            return new Deterministic(table, new JsRecord<>(), noIds, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), 0, 0);
        }
        List<String> tokens = new ArrayList<>();
        tokens.add("");
        tokens.addAll(missingTokens);

        /* Without known relations, search them; the whole-table system solver
         * runs unless switched off or the table has more than 40 columns. */
        if (known == null) {
            IdentityOptions detect = IdentityOptions.DEFAULTS.withMissingTokens(tokens)
                    .withSensitivity(cfg.sensitivity == null ? 1.0 : cfg.sensitivity)
                    .withPinned(cfg.pinnedSubjects);
            known = findRelations(table, searchedKey, detect, !Boolean.FALSE.equals(cfg.useSystem) && table.columnCount() <= 40);
        }
        /* Drop the rejected relations. */
        List<DeterministicIdentity> identities = Identities.rejectIdentities(known.identities, cfg.rejected);
        List<PartitionedIdentity> partitioned = Identities.rejectPartitioned(known.partitioned, cfg.rejected);
        List<RatioRelation> ratios = Identities.rejectRatios(known.ratios, cfg.rejected);
        if (identities.isEmpty() && partitioned.isEmpty() && ratios.isEmpty()) {
            return new Deterministic(table, new JsRecord<>(), identities, partitioned, ratios, new ArrayList<>(), 0,
                    0);
        }
        CsvTable out = table;
        JsRecord<Integer> filled = new JsRecord<>();
        List<FillResult.Declined> declined = new ArrayList<>();
        int backSolved = 0;
        int backSolvable = 0;
        if (cfg.fill) {
            Identities.FillOptions fillOptions = new Identities.FillOptions(tokens,
                    null, !"forward".equals(cfg.fillDirection), cfg.protectedColumns);
            FillResult result = Identities.fillDeterministic(table, identities, fillOptions);
            out = result.getTable();
            filled = result.getFilled();
            if (result.getDeclined() != null) {
                declined = new ArrayList<>(result.getDeclined());
            }
            backSolved += result.getBackSolved() == null ? 0 : result.getBackSolved();
            backSolvable += result.getBackSolvable() == null ? 0 : result.getBackSolvable();
            if (!partitioned.isEmpty()) {
                FillResult byGroup = Identities.fillPartitioned(out, partitioned, fillOptions);
                out = byGroup.getTable();
                backSolved += byGroup.getBackSolved() == null ? 0 : byGroup.getBackSolved();
                backSolvable += byGroup.getBackSolvable() == null ? 0 : byGroup.getBackSolvable();
                for (Map.Entry<String, Integer> e : byGroup.getFilled().entries()) {
                    Integer n = filled.get(e.getKey());
                    filled.put(e.getKey(), (n == null ? 0 : n) + e.getValue());
                }
            }
        }
        if (cfg.dropDerived) {
            Set<String> drop = new HashSet<>(Identities.derivedColumns(identities));
            for (PartitionedIdentity p : partitioned) {
                drop.add(p.getChild());
            }
            for (RatioRelation r : ratios) {
                drop.add(r.getChild());
            }
            List<Integer> keep = new ArrayList<>();
            for (int i = 0; i < out.columnCount(); i++) {
                if (!drop.contains(out.header(i))) {
                    keep.add(i);
                }
            }
            out = project(out, keep);
        }
        return new Deterministic(out, filled, identities, partitioned, ratios, declined, backSolved,
                backSolvable);
    }

    private static CsvTable project(CsvTable table, List<Integer> keep) {
        return table.selectColumns(indices(keep));
    }

    // ---- 4. Column ops --------------------------------------------------------

    /** Drop the listed columns by header name. */
    public static CsvTable applyColumnDrops(CsvTable table, List<String> dropped) {
        Set<String> drop = new HashSet<>(dropped);
        if (drop.isEmpty()) {
            return table;
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < table.columnCount(); i++) {
            if (!drop.contains(table.header(i))) {
                keep.add(i);
            }
        }
        if (keep.size() == table.columnCount()) {
            return table;
        }
        return project(table, keep);
    }

    // ---- 5. Row filters ---------------------------------------------------------

    /** AND filters keeping the rows matching every active rule. */
    public static CsvTable applyFilters(CsvTable table, List<PrepareOptions.Filter> rules) {
        Map<String, Integer> colIndex = new HashMap<>();
        for (int i = 0; i < table.columnCount(); i++) {
            colIndex.put(table.header(i), i);
        }
        List<PrepareOptions.Filter> active = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (PrepareOptions.Filter r : rules) {
            if (r.enabled && !r.column.isEmpty()) {
                Integer index = colIndex.get(r.column);
                if (index != null) {
                    active.add(r);
                    indices.add(index);
                }
            }
        }
        if (active.isEmpty()) {
            return table;
        }
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            boolean all = true;
            for (int k = 0; k < active.size() && all; k++) {
                all = matches(active.get(k), trim(table.cell(r, indices.get(k))));
            }
            if (all) {
                rows.add(r);
            }
        }
        return table.selectRows(indices(rows));
    }

    private static boolean matches(PrepareOptions.Filter rule, String cell) {
        boolean missing = cell.isEmpty();
        if ("isMissing".equals(rule.op)) {
            return missing;
        }
        if ("notMissing".equals(rule.op)) {
            return !missing;
        }
        if (missing) {
            return false;
        }
        String target = trim(rule.value == null ? "" : rule.value);
        switch (rule.op) {
            case "eq":
                return cell.equals(target);
            case "neq":
                return !cell.equals(target);
            case "contains":
                return toLowerCase(cell).contains(toLowerCase(target));
            case "lt":
            case "lte":
            case "gt":
            case "gte":
                double a = toNumber(cell);
                double b = toNumber(target);
                if (!isFinite(a) || !isFinite(b)) {
                    return false;     // a non-numeric cell never satisfies an ordering
                }
                switch (rule.op) {
                    case "lt":
                        return a < b;
                    case "lte":
                        return a <= b;
                    case "gt":
                        return a > b;
                    default:
                        return a >= b;
                }
            default:
                return true;          // unknown op keeps the row
        }
    }

    // ---- 6. Imputation -------------------------------------------------------------

    /** Impute missing cells: mean/median (numeric), mode, constant, or skip. */
    public static CsvTable applyImputation(CsvTable table, PrepareOptions.Imputation cfg) {
        if (cfg == null || !cfg.enabled) {
            return table;
        }
        String[] fills = new String[table.columnCount()];
        for (int ci = 0; ci < table.columnCount(); ci++) {
            String name = table.header(ci);
            String method = cfg.overrides.containsKey(name) ? cfg.overrides.get(name) : cfg.method;
            if ("skip".equals(method)) {
                continue;
            }
            List<String> values = new ArrayList<>();
            boolean anyMissing = false;
            for (int r = 0; r < table.rowCount(); r++) {
                String v = trim(table.cell(r, ci));
                if (v.isEmpty()) {
                    anyMissing = true;
                } else {
                    values.add(v);
                }
            }
            if (!anyMissing || values.isEmpty()) {
                continue;
            }
            double[] nums = new double[values.size()];
            boolean numeric = true;
            boolean isInteger = true;
            for (int i = 0; i < nums.length; i++) {
                nums[i] = toNumber(values.get(i));
                numeric = numeric && isFinite(nums[i]);
            }
            for (double n : nums) {
                isInteger = isInteger && numeric && isInteger(n);
            }
            String fill;
            if ("constant".equals(method)) {
                fill = cfg.constant == null ? "" : cfg.constant;
            } else if (("mean".equals(method) || "median".equals(method)) && numeric) {
                double raw;
                if ("mean".equals(method)) {
                    double s = 0;
                    for (double n : nums) {
                        s += n;
                    }
                    raw = s / nums.length;
                } else {
                    double[] sorted = Discretizer.sortAscending(nums.clone());
                    int len = sorted.length;
                    raw = (len % 2 == 1) ? sorted[(len - 1) / 2]
                            : (sorted[len / 2 - 1] + sorted[len / 2]) / 2;
                }
                /* Integers stay integers; fractions keep 6 decimals. */
                fill = numberToString(isInteger ? round(raw) : round(raw * 1e6) / 1e6);
            } else {
                /* Mode; ties go to the first seen. */
                Map<String, Integer> freq = new LinkedHashMap<>();
                for (String v : values) {
                    freq.merge(v, 1, Integer::sum);
                }
                String best = values.get(0);
                int bestN = -1;
                for (Map.Entry<String, Integer> e : freq.entrySet()) {
                    if (e.getValue() > bestN) {
                        bestN = e.getValue();
                        best = e.getKey();
                    }
                }
                fill = best;
            }
            if (!fill.isEmpty()) {
                fills[ci] = fill;
            }
        }
        return fillBlanks(table, fills);
    }

    /** Fill blank cells in the flagged columns; zero copies when nothing fills.
     *  Rectangular tables take the columnar path; ragged tables are filled
     *  over copies of their rows. */
    private static CsvTable fillBlanks(CsvTable table, String[] fills) {
        boolean any = false;
        for (String f : fills) {
            any |= f != null;
        }
        if (!any) {
            return table;
        }
        if (rectangular(table)) {
            String[][] replaced = new String[table.columnCount()][];
            for (int ci = 0; ci < fills.length; ci++) {
                if (fills[ci] == null) {
                    continue;
                }
                String[] column = new String[table.rowCount()];
                for (int r = 0; r < column.length; r++) {
                    String v = table.cell(r, ci);
                    column[r] = trim(v).isEmpty() ? fills[ci] : v;
                }
                replaced[ci] = column;
            }
            return table.withColumns(table.headers().toArray(new String[0]), replaced);
        }
        String[][] rows = new String[table.rowCount()][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = table.rowCopy(r);
        }
        for (int ci = 0; ci < fills.length; ci++) {
            if (fills[ci] == null) {
                continue;
            }
            for (int r = 0; r < rows.length; r++) {
                if (trim(ci < rows[r].length ? rows[r][ci] : "").isEmpty()) {
                    rows[r] = setCell(rows[r], ci, fills[ci]);
                }
            }
        }
        return CsvTable.of(table.headers().toArray(new String[0]), rows);
    }

    /** Set a cell in a (possibly short) row like a JS array
     *  assignment: the array grows to index+1, gaps are empty. */
    private static String[] setCell(String[] row, int i, String text) {
        String[] out = i < row.length ? row : java.util.Arrays.copyOf(row, i + 1);
        for (int j = row.length; j < i; j++) {
            out[j] = "";
        }
        out[i] = text;
        return out;
    }

    // ---- 7. Binning ------------------------------------------------------------------

    /** Discretize every continuous column that has an effective bucket config. */
    public static JsRecord<ColumnBins> resolveBucketsForTable(CsvTable table, PrepareOptions.Binning binning, List<String> missingTokens) {
        JsRecord<ColumnBins> out = new JsRecord<>();
        for (ColumnInfo c : ColumnAnalysis.analyze(table, MissingValues.of(missingTokens))) {
            if (!c.isContinuous()) {
                continue;
            }
            PrepareOptions.Bucket cfg = binning.effective(c.getName());
            if (cfg == null) {
                continue;
            }
            double[] values = new double[table.rowCount()];
            int n = 0;
            for (int r = 0; r < table.rowCount(); r++) {
                String v = trim(table.cell(r, c.getIndex()));
                if (!v.isEmpty()) {
                    double x = toNumber(v);
                    if (isFinite(x)) {
                        values[n++] = x;
                    }
                }
            }
            out.put(c.getName(), new ColumnBins(bucketBins(Arrays.copyOf(values, n), cfg, c.isInteger()), c.isInteger()));
        }
        return out;
    }

    /** Discretize one column; non-manual bins of non-integer columns get nice-round edges. */
    public static List<Bin> bucketBins(double[] values, JSONObject config, boolean isInteger) {
        return bucketBins(values, PrepareOptions.Bucket.from(config), isInteger);
    }

    /** As {@link #bucketBins(double[], JSONObject, boolean)}, but with
     *  defaults already applied ({@link PrepareOptions.Bucket#from}). */
    static List<Bin> bucketBins(double[] values, PrepareOptions.Bucket cfg, boolean isInteger) {
        List<Bin> bins = Discretizer.discretize(values, cfg.toOptions(isInteger));
        return !cfg.isManual() && !isInteger ? Discretizer.niceRoundBins(bins) : bins;
    }

    /** Replace each numeric cell of a bucketed column with the label of the bin it falls in. */
    public static CsvTable applyBuckets(CsvTable table, JsRecord<ColumnBins> bucketsByColumn) {
        Map<String, Integer> colIndex = new HashMap<>();
        for (int i = 0; i < table.columnCount(); i++) {
            colIndex.put(table.header(i), i);
        }
        /* Columnar: each bucketed column is rewritten into its own array;
         * columns without a bucket are shared as-is. */
        boolean rectangular = rectangular(table);
        String[][] replaced = new String[table.columnCount()][];
        boolean any = false;
        /* Ragged tables write through copies of their rows; cells beyond a
         * short row's end stay unlabelled. */
        String[][] rows = null;
        if (!rectangular) {
            rows = new String[table.rowCount()][];
            for (int r = 0; r < rows.length; r++) {
                rows[r] = table.rowCopy(r);
            }
        }
        for (Map.Entry<String, ColumnBins> e : bucketsByColumn.entries()) {
            Integer ci = colIndex.get(e.getKey());
            List<Bin> bins = e.getValue().getBins();
            if (ci == null || bins.isEmpty()) {
                continue;
            }
            if (rectangular) {
                String[] column = replaced[ci] != null ? replaced[ci] : new String[table.rowCount()];
                for (int r = 0; r < column.length; r++) {
                    String cell = replaced[ci] != null ? replaced[ci][r] : table.cell(r, ci);
                    String raw = trim(cell);
                    column[r] = cell;
                    if (!raw.isEmpty()) {
                        double num = toNumber(raw);
                        if (isFinite(num)) {
                            int bi = Discretizer.binIndexOf(bins, num);
                            if (bi >= 0) {
                                column[r] = Discretizer.binLabel(bins.get(bi), e.getValue().isInteger());
                            }
                        }
                    }
                }
                replaced[ci] = column;
                any = true;
                continue;
            }
            for (int r = 0; r < rows.length; r++) {
                String raw = trim(ci < rows[r].length ? rows[r][ci] : "");
                if (raw.isEmpty()) {
                    continue;
                }
                double num = toNumber(raw);
                if (!isFinite(num)) {
                    continue;
                }
                int bi = Discretizer.binIndexOf(bins, num);
                if (bi >= 0) {
                    rows[r] = setCell(rows[r], ci, Discretizer.binLabel(bins.get(bi), e.getValue().isInteger()));
                }
            }
        }
        if (rectangular) {
            return any ? table.withColumns(table.headers().toArray(new String[0]), replaced) : table;
        }
        return CsvTable.of(table.headers().toArray(new String[0]), rows);
    }

    // ---- 8. Marked missings ------------------------------------------------------------

    /** The label marked missings are written as. */
    public static final String MISSING_STATE_LABEL = "missing";

    /** Rewrite blank cells in the listed columns as the {@code "missing"} state. */
    public static CsvTable applyMissingAsState(CsvTable table, List<String> columns) {
        Set<String> marked = new HashSet<>(columns);
        if (marked.isEmpty()) {
            return table;
        }
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < table.columnCount(); i++) {
            if (marked.contains(table.header(i))) {
                indices.add(i);
            }
        }
        if (indices.isEmpty()) {
            return table;
        }
        String[] fills = new String[table.columnCount()];
        for (int ci : indices) {
            fills[ci] = MISSING_STATE_LABEL;
        }
        return fillBlanks(table, fills);
    }

    // ---- The whole pipeline ---------------------------------------------------------

    /** The bins resolved for one column, and whether the column holds integers. */
    public static final class ColumnBins {

        private final List<Bin> bins;
        private final boolean integer;

        ColumnBins(List<Bin> bins, boolean integer) {
            this.bins = bins;
            this.integer = integer;
        }

        public List<Bin> getBins() {
            return bins;
        }

        public boolean isInteger() {
            return integer;
        }

    }

    /** Everything the pipeline produced. */
    public static final class Result {

        private final CsvTable table;
        private final CsvTable preBinTable;
        private final JsRecord<ColumnBins> buckets;
        private final Map<String, Integer> rowCounts;
        private final Deterministic deterministic;

        Result(CsvTable table, CsvTable preBinTable, JsRecord<ColumnBins> buckets, Map<String, Integer> rowCounts,
                Deterministic deterministic) {
            this.table = table;
            this.preBinTable = preBinTable;
            this.buckets = buckets;
            this.rowCounts = rowCounts;
            this.deterministic = deterministic;
        }

        /** The final transformed table. */
        public CsvTable getTable() {
            return table;
        }

        /** The table the bins were resolved against (all earlier steps applied). */
        public CsvTable getPreBinTable() {
            return preBinTable;
        }

        /** The resolved bins for exactly this table. */
        public JsRecord<ColumnBins> getBuckets() {
            return buckets;
        }

        /** Row count after each executed step, keyed by step name. */
        public Map<String, Integer> getRowCounts() {
            return rowCounts;
        }

        public JsRecord<Integer> getDeterministicFilled() {
            return deterministic.filled;
        }

        public List<DeterministicIdentity> getIdentities() {
            return deterministic.identities;
        }

        public List<PartitionedIdentity> getPartitionedIdentities() {
            return deterministic.partitioned;
        }

        public List<RatioRelation> getRatioIdentities() {
            return deterministic.ratios;
        }

        public List<FillResult.Declined> getDeterministicDeclined() {
            return deterministic.declined;
        }

        public int getDeterministicBackSolved() {
            return deterministic.backSolved;
        }

        public int getDeterministicBackSolvable() {
            return deterministic.backSolvable;
        }

    }

    /** Run the whole pipeline, searching relations as needed; the content key is extended with the
     *  options' {@linkplain PrepareOptions#sourceKey() source key}. */
    public static Result processTable(CsvTable table, PrepareOptions options) {
        return processTable(table, options, null);
    }

    /** As {@link #processTable(CsvTable, PrepareOptions)}, with known relations to reuse;
     *  a {@code null} {@code known} searches them. */
    public static Result processTable(CsvTable table, PrepareOptions options, KnownRelations known) {
        PrepareOptions.Cleaning cleaning = options.cleaning;
        Map<String, Integer> rowCounts = new LinkedHashMap<>();
        CsvTable current = applyRowSelection(table, options.rows);
        rowCounts.put("select", current.rowCount());
        current = applyCleaning(current, cleaning, true);
        rowCounts.put("clean", current.rowCount());
        /* Key under which the relations search is cached. */
        String searchedKey = table.contentKey() == null ? null : table.contentKey() + "|" + options.searchedKey();
        Deterministic det = applyDeterministic(current, options.deterministic, cleaning.missingTokens, known, searchedKey);
        current = det.table;
        rowCounts.put("deterministic", current.rowCount());
        current = applyColumnDrops(current, options.droppedColumns);
        rowCounts.put("columns", current.rowCount());
        /* Complete-case drop, deferred from cleaning. */
        current = applyCompleteCaseDrop(current, cleaning);
        rowCounts.put("completeCases", current.rowCount());
        current = applyFilters(current, options.filters);
        rowCounts.put("filters", current.rowCount());
        current = applyImputation(current, options.imputation);
        rowCounts.put("impute", current.rowCount());
        CsvTable preBinTable = current;
        JsRecord<ColumnBins> buckets = resolveBucketsForTable(current, options.resolveBinning(), cleaning.missingTokens);
        current = applyBuckets(current, buckets);
        rowCounts.put("bin", current.rowCount());
        current = applyMissingAsState(current, options.missingAsState);
        rowCounts.put("missingState", current.rowCount());
        /* One key extension for the whole run. */
        if (table.contentKey() != null) {
            current = current.withContentKey(table.contentKey() + "|prepare:" + options.sourceKey());
        }
        return new Result(current, preBinTable, buckets, rowCounts, det);
    }
}
