/*
 * Turns the preparation options JSON into nested holder objects and offers helpers around them.
 * fromJson reads each section with its own fallback: a missing "cleaning" becomes
 * Cleaning.DEFAULT, "columns" becomes an empty list, and the other sections become null. It keeps
 * the JSON text for sourceKey. searchedKey builds a string key from only the rows and cleaning
 * settings, and resolveBinning picks among "binning", legacy "buckets" and a default.
 * renameColumns works on the raw JSON instead, returning a copy where every column reference is
 * rewritten through a rename map.
 */
package com.valsafen.data.prepare;

import com.valsafen.data.relations.Identities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CSV preparation options, parsed from the options JSON ({@link #fromJson}): row selection,
 * cleaning, dropped columns, filters, deterministic relations, imputation and binning.
 */
public final class PrepareOptions {

    /** Row selection: {@code from}, {@code count}, {@code percent}, {@code among: complete},
     *  {@code keep: rest} and {@code seed}. */
    public static final class Rows {
        /**
         * Null unless "from" is a JSON string, so a number or object given here is dropped rather
         * than converted.
         */
        final String from;
        /**
         * count, percent and seed are null when absent or not a JSON number; a quoted "10" is a
         * string, not a Number, and so also gives null.
         */
        final Double count;
        final Double percent;
        final boolean amongComplete;
        final boolean keepRest;
        final Double seed;

        Rows(String from, Double count, Double percent, boolean amongComplete, boolean keepRest, Double seed) {
            this.from = from; this.count = count; this.percent = percent; this.amongComplete = amongComplete;
            this.keepRest = keepRest; this.seed = seed;
        }

        public static Rows from(JSONObject o) {
            // amongComplete and keepRest hold only for the exact values "complete" and "rest"; any
            // other value or absence gives false.
            return new Rows(o.opt("from") instanceof String ? o.getString("from") : null,
                    number(o.opt("count")), number(o.opt("percent")), "complete".equals(o.opt("among")),
                    "rest".equals(o.opt("keep")), number(o.opt("seed")));
        }

        private static Double number(Object v) {
            return v instanceof Number ? ((Number) v).doubleValue() : null;
        }
    }

    /** The cleaning phase. The default trims values, compares states case-insensitively, treats the
     *  empty string as missing, drops empty rows and drops no duplicates ("none"). */
    public static final class Cleaning {
        /**
         * The shared default; its token list comes from Collections.singletonList and cannot be
         * modified.
         */
        public static final Cleaning DEFAULT = new Cleaning(true, true, Collections.singletonList(""), true, false, "none");

        final boolean trim;
        final boolean caseInsensitiveStates;
        /**
         * Never null when built by from, because strings returns an empty list for an absent
         * array.
         */
        final List<String> missingTokens;
        /** Drop rows with no value in any column. */
        final boolean dropEmptyRows;
        /** Drop rows holding any missing value. */
        final boolean dropRowsWithMissingValues;
        /** How duplicated rows are dropped; null when not given. */
        final String dropDuplicates;

        Cleaning(boolean trim, boolean caseInsensitiveStates, List<String> missingTokens,
                boolean dropEmptyRows, boolean dropRowsWithMissingValues, String dropDuplicates) {
            this.trim = trim; this.caseInsensitiveStates = caseInsensitiveStates; this.missingTokens = missingTokens;
            this.dropEmptyRows = dropEmptyRows; this.dropRowsWithMissingValues = dropRowsWithMissingValues;
            this.dropDuplicates = dropDuplicates;
        }

        /** Absent keys mean off; only a missing "cleaning" object falls back to {@link #DEFAULT}. */
        public static Cleaning from(JSONObject o) {
            // Every boolean defaults to false here, so "cleaning": {} turns trimming and empty-row
            // dropping off, unlike DEFAULT, which has both on; dropDuplicates stays null only when
            // the key is absent.
            return new Cleaning(o.optBoolean("trim", false), o.optBoolean("caseInsensitiveStates", false),
                    strings(o.optJSONArray("missingTokens")), o.optBoolean("dropEmptyRows", false),
                    o.optBoolean("dropRowsWithMissingValues", false),
                    o.has("dropDuplicates") ? o.optString("dropDuplicates") : null);
        }

        public List<String> getMissingTokens() { return missingTokens; }
    }

    /** One column's binning: mode and the mode-specific parameters. */
    public static final class Bucket {
        /**
         * Used for global binning when nothing is configured and as the global bucket beside
         * legacy overrides: dynamic mode with no bin count, minBins 3 and granularity 1.
         */
        public static final Bucket DEFAULT = new Bucket("dynamic", null, 3.0, 1.0, null);

        final String mode;
        final Double numberBins;
        final Double minBins;
        final Double granularity;
        /**
         * One two-value entry per "bounds" element, or null when "bounds" is absent.
         */
        final double[][] bounds;

        Bucket(String mode, Double numberBins, Double minBins, Double granularity, double[][] bounds) {
            this.mode = mode; this.numberBins = numberBins; this.minBins = minBins;
            this.granularity = granularity; this.bounds = bounds;
        }

        static Bucket from(JSONObject o) {
            JSONArray b = o.optJSONArray("bounds");
            double[][] bounds = null;
            if (b != null) {
                bounds = new double[b.length()][];
                for (int i = 0; i < b.length(); i++) {
                    JSONArray pair = b.getJSONArray(i);
                    // Only the first two numbers of each pair are read; a shorter pair or a
                    // non-array element makes getJSONArray or getDouble throw.
                    bounds[i] = new double[] { pair.getDouble(0), pair.getDouble(1) };
                }
            }
            // mode is null when absent; numeric fields treat JSON null the same as absent.
            return new Bucket(o.has("mode") ? o.optString("mode") : null, number(o, "numberBins"), number(o, "minBins"),
                    number(o, "granularity"), bounds);
        }

        boolean isManual() { return "manual".equals(mode); }

        /** Maps this bucket onto the discretizer's options. */
        Discretizer.Options toOptions(boolean isInteger) {
            // isInteger comes from the caller, not from the JSON, so the same bucket can map
            // differently per column.
            return new Discretizer.Options(Discretizer.Mode.fromJsName(mode), isInteger,
                    numberBins, minBins, granularity, bounds);
        }
    }

    /** Binning for all columns: a global bucket when enabled, and per-column overrides where
     *  "off" turns binning off for that column. */
    public static final class Binning {
        final boolean enabled;
        final Bucket global;
        /**
         * A key mapped to null means binning is off for that column; a column with no key falls
         * back to the global bucket.
         */
        final Map<String, Bucket> overrides;

        Binning(boolean enabled, Bucket global, Map<String, Bucket> overrides) {
            this.enabled = enabled; this.global = global; this.overrides = overrides;
        }

        static Binning from(JSONObject o) {
            Map<String, Bucket> overrides = new LinkedHashMap<>();
            JSONObject ov = o.optJSONObject("overrides");
            if (ov != null) {
                for (String k : ov.keySet()) {
                    Object v = ov.get(k);
                    // Only objects and the exact string "off" are kept; any other value is
                    // skipped, so that column uses the global setting.
                    if (v instanceof JSONObject) {
                        overrides.put(k, Bucket.from((JSONObject) v));
                        continue;
                    }
                    if ("off".equals(v)) {
                        overrides.put(k, null);
                    }
                }
            }
            JSONObject g = o.optJSONObject("global");
            // enabled defaults to false, and global can be null even when enabled, in which case
            // effective returns null for every column without an override.
            return new Binning(o.optBoolean("enabled", false), g == null ? null : Bucket.from(g), overrides);
        }

        /** The bucket that applies to {@code column}, or null when it is not binned. */
        Bucket effective(String column) {
            // containsKey is needed to tell an "off" entry (present, null value) from no entry.
            // Example: with enabled true and overrides {"age": null}, effective("age") is null
            // while effective("city") returns global.
            if (overrides.containsKey(column)) {
                Bucket b = overrides.get(column);
                if (b == null) return null;
                return b;
            }
            return enabled ? global : null;
        }
    }

    /** A row filter on one column; enabled unless {@code enabled} is explicitly false. */
    public static final class Filter {
        final String column;
        final String op;
        final String value;
        final boolean enabled;

        Filter(String column, String op, String value, boolean enabled) {
            this.column = column; this.op = op; this.value = value; this.enabled = enabled;
        }

        static Filter from(JSONObject o) {
            // column and op default to empty strings, and value is null when absent or JSON null.
            // Only a real boolean false disables the filter; the string "false" leaves it enabled.
            return new Filter(o.optString("column", ""), o.optString("op", ""),
                    o.has("value") && !o.isNull("value") ? o.optString("value") : null,
                    !o.has("enabled") || !Boolean.FALSE.equals(o.opt("enabled")));
        }
    }

    /** Imputation of missing values: whether it is on, the method, an optional constant, and
     *  per-column overrides. */
    public static final class Imputation {
        final boolean enabled;
        final String method;
        final String constant;
        final Map<String, String> overrides;

        Imputation(boolean enabled, String method, String constant, Map<String, String> overrides) {
            this.enabled = enabled; this.method = method; this.constant = constant; this.overrides = overrides;
        }

        static Imputation from(JSONObject o) {
            Map<String, String> overrides = new LinkedHashMap<>();
            JSONObject ov = o.optJSONObject("overrides");
            if (ov != null) {
                // Each override value is stored through optString, so non-string values become
                // their text form.
                for (String k : ov.keySet()) overrides.put(k, ov.optString(k));
            }
            // method defaults to the empty string, and constant is null when absent or JSON null.
            return new Imputation(o.optBoolean("enabled", false), o.optString("method", ""),
                    o.has("constant") && !o.isNull("constant") ? o.optString("constant") : null, overrides);
        }
    }

    /** Handling of deterministic relations: filling, declaring, dropping derived columns, the search
     *  sensitivity, rejected relations, pinned subjects and protected columns. */
    public static final class Deterministic {
        final boolean fill;
        /**
         * declare and useSystem are three-state: null when the key is absent or not a JSON
         * boolean, which lets callers tell "not given" from false.
         */
        final Boolean declare;
        final boolean dropDerived;
        final Double sensitivity;
        final List<String> rejected;
        final String fillDirection;
        final Boolean useSystem;
        /**
         * Null when "pinnedSubjects" is absent or not an object, rather than an empty map.
         */
        final Map<String, String> pinnedSubjects;
        final List<String> protectedColumns;

        Deterministic(boolean fill, Boolean declare, boolean dropDerived, Double sensitivity, List<String> rejected,
                String fillDirection, Boolean useSystem, Map<String, String> pinnedSubjects, List<String> protectedColumns) {
            this.fill = fill; this.declare = declare; this.dropDerived = dropDerived;
            this.sensitivity = sensitivity; this.rejected = rejected; this.fillDirection = fillDirection;
            this.useSystem = useSystem; this.pinnedSubjects = pinnedSubjects; this.protectedColumns = protectedColumns;
        }

        static Deterministic from(JSONObject o) {
            Map<String, String> pinned = null;
            JSONObject p = o.optJSONObject("pinnedSubjects");
            if (p != null) {
                pinned = new LinkedHashMap<>();
                for (String k : p.keySet()) pinned.put(k, p.optString(k));
            }
            // rejected and protectedColumns are null only when the key is absent; a present key
            // whose value is not an array gives an empty list.
            return new Deterministic(o.optBoolean("fill", false), bool(o, "declare"), o.optBoolean("dropDerived", false),
                    number(o, "sensitivity"),
                    o.has("rejected") ? strings(o.optJSONArray("rejected")) : null,
                    o.has("fillDirection") ? o.optString("fillDirection") : null,
                    bool(o, "useSystem"), pinned,
                    o.has("protectedColumns") ? strings(o.optJSONArray("protectedColumns")) : null);
        }

        public Boolean getDeclare() { return declare; }
    }

    final Rows rows;
    final Cleaning cleaning;
    final List<String> droppedColumns;
    final List<Filter> filters;
    final Deterministic deterministic;
    final Imputation imputation;
    final Binning binning;
    final List<String> missingAsState;
    /** Per-column buckets from the older "buckets" key, used only when there is no "binning". */
    final Map<String, Bucket> legacyBuckets;
    /**
     * Stays "{}" only if fromJson does not overwrite it; fromJson always does, right after
     * construction.
     */
    private String source = "{}";

    private PrepareOptions(Rows rows, Cleaning cleaning, List<String> droppedColumns, List<Filter> filters,
            Deterministic deterministic, Imputation imputation, Binning binning, List<String> missingAsState,
            Map<String, Bucket> legacyBuckets) {
        this.rows = rows; this.cleaning = cleaning; this.droppedColumns = droppedColumns; this.filters = filters;
        this.deterministic = deterministic; this.imputation = imputation; this.binning = binning;
        this.missingAsState = missingAsState; this.legacyBuckets = legacyBuckets;
    }

    /** Options parsed from an empty JSON object. */
    public static PrepareOptions none() {
        return fromJson(new JSONObject());
    }

    /** Reads the options JSON. */
    public static PrepareOptions fromJson(JSONObject o) {
        JSONObject cleaning = o.optJSONObject("cleaning");
        JSONObject columns = o.optJSONObject("columns");
        List<Filter> filters = new ArrayList<>();
        JSONArray f = o.optJSONArray("filters");
        if (f != null) {
            // getJSONObject throws when a filters element is not an object, so one bad entry fails
            // the whole parse.
            for (int i = 0; i < f.length(); i++) filters.add(Filter.from(f.getJSONObject(i)));
        }
        JSONObject det = o.optJSONObject("deterministic");
        JSONObject imputation = o.optJSONObject("imputation");
        JSONObject binning = o.optJSONObject("binning");
        Map<String, Bucket> legacy = new LinkedHashMap<>();
        JSONObject b = o.optJSONObject("buckets");
        if (b != null) {
            for (String k : b.keySet()) {
                JSONObject bucket = b.optJSONObject(k);
                // Non-object legacy bucket values are skipped silently.
                if (bucket != null) legacy.put(k, Bucket.from(bucket));
            }
        }
        JSONObject r = o.optJSONObject("rows");
        PrepareOptions options = new PrepareOptions(
                r == null ? null : Rows.from(r),
                cleaning == null ? Cleaning.DEFAULT : Cleaning.from(cleaning),
                columns == null ? Collections.emptyList() : strings(columns.optJSONArray("dropped")),
                filters,
                det == null ? null : Deterministic.from(det),
                imputation == null ? null : Imputation.from(imputation),
                binning == null ? null : Binning.from(binning),
                strings(o.optJSONArray("missingAsState")),
                legacy);
        // Set after construction, so sourceKey reflects exactly the JSON that was read, including
        // keys no section uses.
        options.source = o.toString();
        return options;
    }

    /** The option JSON this was parsed from, as a string — {@code {}} after {@link #none()}. */
    String sourceKey() { return source; }

    /** A key describing the rows and cleaning options. */
    String searchedKey() { return searchedKey(rows, cleaning); }

    static String searchedKey(Rows rows, Cleaning cleaning) {
        StringBuilder key = new StringBuilder("rows=");
        // Absent rows and rows with all-null fields give different keys: "rows=" versus
        // "rows=null,null,null,false,false,null".
        if (rows != null) {
            key.append(rows.from).append(',').append(rows.count).append(',').append(rows.percent)
                    .append(',').append(rows.amongComplete).append(',').append(rows.keepRest).append(',').append(rows.seed);
        }
        // Null fields print as "null". Example: cleaning parsed from {} with no rows gives
        // "rows=;clean=false,false,[],false,false,null".
        key.append(";clean=").append(cleaning.trim).append(',').append(cleaning.caseInsensitiveStates)
                .append(',').append(cleaning.missingTokens).append(',').append(cleaning.dropEmptyRows)
                .append(',').append(cleaning.dropRowsWithMissingValues).append(',').append(cleaning.dropDuplicates);
        return key.toString();
    }

    /** The resolved binning config: {@code binning} wins; legacy {@code buckets} become overrides with
     *  global binning off; otherwise binning is on with the default bucket. */
    Binning resolveBinning() {
        // An explicit "binning" wins, even when "buckets" is also present.
        if (binning != null) return binning;
        // Global binning is off here, so only the legacy columns are binned; the map is copied so
        // later changes to the result leave legacyBuckets untouched.
        if (!legacyBuckets.isEmpty()) return new Binning(false, Bucket.DEFAULT, new LinkedHashMap<>(legacyBuckets));
        return new Binning(true, Bucket.DEFAULT, new LinkedHashMap<>());
    }

    public Cleaning getCleaning() { return cleaning; }

    public Deterministic getDeterministic() { return deterministic; }

    private static List<String> strings(JSONArray a) {
        // A fresh mutable list rather than a shared empty one; optString turns non-string elements
        // into their text.
        if (a == null) return new ArrayList<>();
        List<String> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static Double number(JSONObject o, String key) {
        // JSON null counts as absent; a value that is not numeric and cannot be parsed makes
        // getDouble throw.
        return o.has(key) && !o.isNull(key) ? o.getDouble(key) : null;
    }

    private static Boolean bool(JSONObject o, String key) {
        Object v = o.opt(key);
        // Only a real JSON boolean counts; the string "true" gives null.
        return v instanceof Boolean ? (Boolean) v : null;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the arguments.
     */
    static List<String> listOf(String... s) { return Arrays.asList(s); }

    // ---------------------------------------------------------------------------
    // Column renames
    // ---------------------------------------------------------------------------

    /** A copy of the options JSON with every column reference renamed: dropped columns, filter columns,
     *  imputation and binning override keys, legacy bucket keys, missing-as-state columns, protected
     *  columns, rejected relation keys, and both sides of the pinned subjects. */
    public static JSONObject renameColumns(JSONObject options, Map<String, String> renames) {
        // Round-tripping through toString makes a deep copy, so the caller's JSON is never
        // changed, even when the rename map is empty.
        JSONObject out = new JSONObject(options.toString());
        if (renames.isEmpty()) return out;
        JSONObject columns = out.optJSONObject("columns");
        if (columns != null) renameList(columns, "dropped", renames);
        JSONArray filters = out.optJSONArray("filters");
        if (filters != null) {
            for (int i = 0; i < filters.length(); i++) {
                JSONObject f = filters.optJSONObject(i);
                if (f != null && f.opt("column") instanceof String) {
                    // Renames apply once and do not chain: with a→b and b→c, a column "a" becomes
                    // "b", not "c".
                    f.put("column", renames.getOrDefault(f.getString("column"), f.getString("column")));
                }
            }
        }
        JSONObject imputation = out.optJSONObject("imputation");
        if (imputation != null) renameKeys(imputation, "overrides", renames);
        JSONObject binning = out.optJSONObject("binning");
        if (binning != null) renameKeys(binning, "overrides", renames);
        // Top-level "buckets" keys are renamed here; renameKeys does nothing when the key is
        // absent.
        renameKeys(out, "buckets", renames);
        renameList(out, "missingAsState", renames);
        JSONObject deterministic = out.optJSONObject("deterministic");
        if (deterministic != null) {
            renameList(deterministic, "protectedColumns", renames);
            JSONArray rejected = deterministic.optJSONArray("rejected");
            if (rejected != null) {
                JSONArray r = new JSONArray();
                for (int i = 0; i < rejected.length(); i++) {
                    Object v = rejected.opt(i);
                    // Rejected entries are relation keys, not plain column names, so
                    // Identities.renameColumnsInKey does the rewriting; non-string entries pass
                    // through unchanged.
                    r.put(v instanceof String ? Identities.renameColumnsInKey((String) v, renames) : v);
                }
                deterministic.put("rejected", r);
            }
            JSONObject pinned = deterministic.optJSONObject("pinnedSubjects");
            if (pinned != null) {
                JSONObject p = new JSONObject();
                for (String k : pinned.keySet()) {
                    Object v = pinned.get(k);
                    // Keys are relation keys and go through renameColumnsInKey; values are single
                    // column names and use a direct map lookup.
                    p.put(Identities.renameColumnsInKey(k, renames), v instanceof String
                            ? renames.getOrDefault((String) v, (String) v) : v);
                }
                deterministic.put("pinnedSubjects", p);
            }
        }
        return out;
    }

    private static void renameList(JSONObject owner, String key, Map<String, String> renames) {
        JSONArray a = owner.optJSONArray(key);
        // Absent or non-array values are left as they are; no new key is added.
        if (a == null) return;
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            Object v = a.opt(i);
            r.put(v instanceof String ? renames.getOrDefault((String) v, (String) v) : v);
        }
        // The array is rebuilt and replaced, so elements keep their order and non-string elements
        // keep their place.
        owner.put(key, r);
    }

    private static void renameKeys(JSONObject owner, String key, Map<String, String> renames) {
        JSONObject o = owner.optJSONObject(key);
        if (o == null) return;
        JSONObject r = new JSONObject();
        // If two old keys rename to the same new name, the later put overwrites the earlier value.
        for (String k : o.keySet()) r.put(renames.getOrDefault(k, k), o.get(k));
        owner.put(key, r);
    }
}
