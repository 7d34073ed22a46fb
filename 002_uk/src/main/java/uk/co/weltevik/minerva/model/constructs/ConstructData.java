package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The evidence importer for probability constructs — paste a table (CSV or
 * TSV), detect whether it is wide (one column per group) or long (group +
 * value columns) data, and reduce it to each construct's evidence shape:
 * raw values, a normal summary (mean / sd / se), a Bernoulli summary (x, n),
 * category counts, or summary rows.
 *
 * Stateless.
 */
public final class ConstructData {
    private ConstructData() {}

    /** A parsed table: header row plus the value rows. */
    public static final class Table {
        /** Column headers (synthesised col1, col2, … if the file has none). */
        public final List<String> headers;
        /** Value rows — each a list of cell strings. */
        public final List<List<String>> rows;
        /** The detected separator: '\t' or ','. */
        public final char delimiter;
        Table(List<String> headers, List<List<String>> rows, char delimiter) {
            this.headers = headers; this.rows = rows; this.delimiter = delimiter;
        }
    }

    /** A detection result: the shape ("wide" or "long") and its columns. */
    public static final class Detection {
        /** "wide" or "long". */
        public final String format;
        /** LONG: the group-label column index (else null). */
        public final Integer groupCol;
        /** LONG: the measurement column index (else null). */
        public final Integer valueCol;
        /** The value (measurement) column indices. */
        public final List<Integer> valueCols;
        /** The group labels, in first-appearance order. */
        public final List<String> groups;
        /** 1 for a single factor (the only kind detected). */
        public final int levels;
        Detection(String format, Integer groupCol, Integer valueCol,
                List<Integer> valueCols, List<String> groups, int levels) {
            this.format = format; this.groupCol = groupCol; this.valueCol = valueCol;
            this.valueCols = valueCols; this.groups = groups; this.levels = levels;
        }
    }

    /** One group's numeric values. */
    public static final class GroupValues {
        public final String group;
        public final List<Double> values;
        GroupValues(String group, List<Double> values) { this.group = group; this.values = values; }
    }

    // --- parse -----------------------------------------------------------------

    /**
     * Read a paste (CSV or TSV) into a header row plus rows; the separator is
     * sniffed from the first line (tab preferred).
     */
    public static Table parse(String text) {
        List<String> lines = new ArrayList<>();
        for (String l : String.valueOf(text == null ? "" : text)
                              .replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            // Blank or whitespace-only lines are dropped before sniffing, so a leading empty line
            // never decides the delimiter or the header.
            if (!l.trim().isEmpty()) lines.add(l);
        }
        if (lines.isEmpty()) {
            return new Table(new ArrayList<>(), new ArrayList<>(), ',');
        }
        // delimiter — tab present in the first line ⇒ TSV, else CSV
        char delimiter = lines.get(0).indexOf('\t') >= 0 ? '\t' : ',';
        List<List<String>> all = new ArrayList<>();
        for (String l : lines) all.add(cells(l, delimiter));
        // header — if any field of row 1 is non-numeric
        boolean hasHeader = false;
        // A single non-numeric field makes the first row a header; a file whose first row is all
        // numbers gets synthesised names, and its first row stays as data.
        for (String c : all.get(0)) if (!isNum(c)) { hasHeader = true; break; }
        List<String> headers = new ArrayList<>();
        if (hasHeader) headers.addAll(all.get(0));
        else for (int i = 0; i < all.get(0).size(); i++) headers.add("col" + (i + 1));
        // Without a header the parsed list itself becomes the rows; with one, a copy of the
        // remainder is taken so the rows do not share the header's backing list.
        List<List<String>> rows = hasHeader ? new ArrayList<>(all.subList(1, all.size())) : all;
        return new Table(headers, rows, delimiter);
    }

    /** Detect wide vs long. Long = exactly one string column + at least one numeric column. */
    public static Detection detect(Table t) {
        int ncol = t.headers.size();
        boolean[] numeric = numericColumns(t);
        List<Integer> stringCols = new ArrayList<>();
        List<Integer> numericCols = new ArrayList<>();
        for (int i = 0; i < ncol; i++) (numeric[i] ? numericCols : stringCols).add(i);
        // Exactly one string column is required; two label columns, or none, fall through to wide,
        // where every column, including any string column, becomes a group.
        if (stringCols.size() == 1 && ncol >= 2 && !numericCols.isEmpty()) {
            int groupCol = stringCols.get(0);
            // Only the first numeric column is used as the measurement; further numeric columns
            // are ignored in long format.
            int valueCol = numericCols.get(0);
            LinkedHashSet<String> groups = new LinkedHashSet<>();
            for (List<String> r : t.rows) { String g = cell(r, groupCol); if (g != null && !g.trim().isEmpty()) groups.add(g); }
            List<Integer> vc = new ArrayList<>(); vc.add(valueCol);
            return new Detection("long", groupCol, valueCol, vc, new ArrayList<>(groups), 1);
        }
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < ncol; i++) all.add(i);
        // Wide groups are every header in order, so non-numeric columns appear as groups whose
        // value lists are usually empty.
        return new Detection("wide", null, null, all, new ArrayList<>(t.headers), 1);
    }

    /**
     * The summary-data layout: one row per group (<group, a, b>). Returns the
     * first non-numeric (label) column index, or -1 if there is none, followed
     * by the number column indices in order.
     */
    public static int[] summaryLayout(Table t) {
        boolean[] numeric = numericColumns(t);
        int groupCol = -1;
        List<Integer> stats = new ArrayList<>();
        for (int i = 0; i < numeric.length; i++) {
            if (numeric[i]) stats.add(i);
            else if (groupCol < 0) groupCol = i;
        }
        int[] out = new int[stats.size() + 1];
        out[0] = groupCol;
        for (int i = 0; i < stats.size(); i++) out[i + 1] = stats.get(i);
        return out;
    }

    /** The numeric values per detected group (long: by group label; wide: one per column). */
    public static List<GroupValues> groupedValues(Table t, Detection det) {
        List<GroupValues> out = new ArrayList<>();
        if ("long".equals(det.format) && det.groupCol != null && det.valueCol != null) {
            Map<String, List<Double>> map = new LinkedHashMap<>();
            for (List<String> r : t.rows) {
                String g = cell(r, det.groupCol);
                String v = cell(r, det.valueCol);
                // Rows with a blank label or a non-numeric value are skipped, so a group appears
                // only if it has at least one number, while detect may still list it.
                if (g == null || g.trim().isEmpty() || !isNum(v)) continue;
                List<Double> arr = map.get(g);
                if (arr == null) { arr = new ArrayList<>(); map.put(g, arr); }
                arr.add(Double.parseDouble(v.trim()));
            }
            for (Map.Entry<String, List<Double>> e : map.entrySet())
                out.add(new GroupValues(e.getKey(), e.getValue()));
            return out;
        }
        for (int c : det.valueCols) {
            List<Double> vals = new ArrayList<>();
            for (List<String> r : t.rows) {
                String v = cell(r, c);
                if (isNum(v)) vals.add(Double.parseDouble(v.trim()));
            }
            out.add(new GroupValues(t.headers.get(c), vals));
        }
        return out;
    }

    // --- reduce ----------------------------------------------------------------

    /**
     * Reduce per-group values to a normal summary each (mean as estimate, sd,
     * se, n). Groups with fewer than two values get sd and se of 0; an empty
     * group gets an estimate of 0.
     */
    public static JSONArray reduceNormal(List<GroupValues> gv) {
        JSONArray out = new JSONArray();
        for (GroupValues g : gv) {
            int n = g.values.size();
            double mean = 0.0;
            for (double v : g.values) mean += v;
            mean = n > 0 ? mean / n : 0.0;
            double ss = 0.0;
            for (double v : g.values) ss += (v - mean) * (v - mean);
            // Sample sd uses n - 1; for values 2, 4, 6 the mean is 4, ss is 8, sd is 2 and se is 2
            // / sqrt(3), about 1.15470.
            double sd = n > 1 ? Math.sqrt(ss / (n - 1)) : 0.0;
            double se = n > 1 ? sd / Math.sqrt(n) : 0.0;
            out.put(new JSONObject()
                    .put("group", g.group)
                    .put("estimate", sig6(mean))
                    .put("se", sig6(se))
                    .put("sd", sig6(sd))
                    .put("n", n));
        }
        return out;
    }

    /**
     * Reduce per-group values to a Bernoulli summary (x successes of n) — every
     * value must be 0 or 1. {@code stats} is empty when any value is off-domain,
     * with {@code error} naming the offender.
     */
    public static JSONObject reduceBernoulli(List<GroupValues> gv) {
        JSONArray stats = new JSONArray();
        for (GroupValues g : gv) {
            int x = 0;
            for (double v : g.values) {
                // An exact double comparison works here because the values come from parsed text;
                // 0.0 and 1.0 parse exactly, and "1.0" or "1e0" are accepted as 1.
                if (v != 0.0 && v != 1.0) {
                    // The first off-domain value aborts the whole reduction, so groups already
                    // tallied are discarded and stats is returned empty.
                    return new JSONObject().put("stats", new JSONArray()).put("error",
                            "Group “" + g.group + "”: value " + numText(v)
                                    + " is not 0 or 1. Bernoulli data must be success/failure; "
                                    + "a count or covariate needs a different construct.");
                }
                if (v == 1.0) x++;
            }
            stats.put(new JSONObject().put("group", g.group).put("n", g.values.size()).put("x", x));
        }
        return new JSONObject().put("stats", stats);
    }

    // --- the pipeline ----------------------------------------------------------

    /**
     * Full import pipeline: detect → group → optional reduce. One of two shapes:
     * {@code groups} (a client-edited detection → reduce, echoing it back) or
     * {@code text} (a paste → parse → reduce). {@code reduce} ∈ raw | normal |
     * bernoulli | categorical | summary. Returns {@code headers, rows} plus,
     * depending on the reduction, {@code format, groupCol?, groups:[{group,values}],
     * normal?, bernoulli?, categorical?, summary?, error?}.
     */
    public static JSONObject importTable(JSONObject request) {
        String reduce = request.optString("reduce", "raw");
        JSONArray given = request.optJSONArray("groups");
        // A client-supplied groups array takes priority over any text, and the categorical and
        // summary reductions are not applied on this path.
        if (given != null) return reduceGiven(given, reduce);

        Table table = parse(request.optString("text", ""));
        JSONArray cells = new JSONArray();
        for (List<String> r : table.rows) cells.put(new JSONArray(r));
        JSONObject out = new JSONObject()
                .put("headers", new JSONArray(table.headers))
                .put("rows", cells);
        // Empty headers mean the text had no non-blank line, so nothing else can be computed.
        if (table.headers.isEmpty()) return out.put("error", "Nothing to read.");

        if ("categorical".equals(reduce)) {
            // tabulate labels (raw rows) or (category, count) pairs
            JSONObject c = categoryCounts(table);
            out.put("categorical", c);
            return c.has("error") ? out.put("error", c.getString("error")) : out;
        }
        if ("summary".equals(reduce)) {       // summary data → group-stats rows
            int[] lay = summaryLayout(table);
            JSONArray statCols = new JSONArray();
            for (int i = 1; i < lay.length; i++) statCols.put(lay[i]);
            JSONObject summary = new JSONObject()
                    .put("groupCol", lay[0]).put("statCols", statCols);
            // The group column and at least two number columns are required; with more numbers,
            // only the first two feed a and b.
            if (lay[0] < 0 || lay.length < 3) {
                return out.put("summary", summary).put("error",
                        "Summary data needs a group column and two number columns.");
            }
            JSONArray rows = new JSONArray();
            for (List<String> r : table.rows) {
                String g = cell(r, lay[0]);
                if (g == null || g.trim().isEmpty()) continue;
                String a = cell(r, lay[1]);
                String b = cell(r, lay[2]);
                // a and b are passed through as the raw cell strings, not parsed, and a missing
                // cell becomes an empty string.
                rows.put(new JSONObject().put("group", g).put("a", a == null ? "" : a)
                        .put("b", b == null ? "" : b));
            }
            summary.put("rows", rows);
            out.put("summary", summary);
            return rows.length() == 0 ? out.put("error", "No rows found.") : out;
        }

        Detection det = detect(table);
        List<GroupValues> gv = groupedValues(table, det);
        out.put("format", det.format);
        if (det.groupCol != null) out.put("groupCol", det.groupCol.intValue());
        JSONArray groups = new JSONArray();
        for (GroupValues g : gv)
            groups.put(new JSONObject().put("group", g.group).put("values", new JSONArray(g.values)));
        out.put("groups", groups);
        // Wide format always yields a group for every column, so this error is reached only when
        // no groups can be built, for example long data with no usable rows.
        if (gv.isEmpty()) return out.put("error", "No groups detected — check the delimiter and headers.");
        if ("normal".equals(reduce)) {
            out.put("normal", reduceNormal(gv));
        } else if ("bernoulli".equals(reduce)) {
            JSONObject b = reduceBernoulli(gv);
            out.put("bernoulli", b);
            if (b.has("error")) out.put("error", b.getString("error"));
        }
        return out;
    }

    /**
     * Tabulate a categorical table into category counts. COUNTS layout (a string
     * column + a numeric column — each row a category with its count) when
     * present; otherwise RAW rows (category per cell) are tallied. Negative or
     * fractional counts are rejected. {@code mode} records which layout was read
     * (raw|summary).
     */
    public static JSONObject categoryCounts(Table t) {
        boolean[] numeric = numericColumns(t);
        int labelCol = -1, countCol = -1;
        for (int c = 0; c < numeric.length; c++) {
            // The first label column and the first numeric column are picked independently, in
            // either order.
            if (!numeric[c] && labelCol < 0) labelCol = c;
            else if (numeric[c] && countCol < 0) countCol = c;
        }
        Map<String, Double> counts = new LinkedHashMap<>();
        String mode;
        if (labelCol >= 0 && countCol >= 0) {          // COUNTS layout — counts, NOT one-per-row
            mode = "summary";
            for (List<String> r : t.rows) {
                String k = cell(r, labelCol);
                String v = cell(r, countCol);
                if (k == null || k.trim().isEmpty() || !isNum(v)) continue;
                double n = Double.parseDouble(v.trim());
                // Math.rint equality rejects fractional counts; 3.0 passes, but 2.5 and -1 stop
                // the whole tally with an error.
                if (n < 0 || n != Math.rint(n)) {
                    return new JSONObject().put("error", "Category “" + k.trim()
                            + "”: a count must be a whole number, 0 or more (got "
                            + v.trim() + ").");
                }
                // Repeated labels are summed after trimming, so "A" and " A " count as the same
                // category.
                counts.merge(k.trim(), n, Double::sum);
            }
        } else {                                       // otherwise → RAW rows
            mode = "raw";
            // With no label column, for example all-numeric data, the first column's values are
            // tallied as category names.
            int col = labelCol >= 0 ? labelCol : 0;
            for (List<String> r : t.rows) {
                String k = cell(r, col);
                if (k == null || k.trim().isEmpty()) continue;
                counts.merge(k.trim(), 1.0, Double::sum);
            }
        }
        // A single category would give a trivial proportion, so at least two distinct categories
        // are required.
        if (counts.size() < 2) {
            return new JSONObject().put("error",
                    "Proportions need at least two categories; found " + counts.size() + ".");
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Double> e : counts.entrySet()) {
            // The counts are whole by construction, so longValue loses nothing unless a sum
            // exceeds the long range.
            rows.put(new JSONObject().put("category", e.getKey()).put("count", e.getValue().longValue()));
        }
        return new JSONObject().put("mode", mode).put("rows", rows);
    }

    /** Reduce a client-edited detection (echo the groups), applying the chosen shape. */
    private static JSONObject reduceGiven(JSONArray given, String reduce) {
        List<GroupValues> gv = new ArrayList<>();
        for (int i = 0; i < given.length(); i++) {
            JSONObject g = given.getJSONObject(i);
            List<Double> vals = new ArrayList<>();
            JSONArray v = g.optJSONArray("values");
            if (v != null) for (int j = 0; j < v.length(); j++) {
                // Non-numeric, NaN and infinite entries are dropped silently, so a group's n can
                // be smaller than its echoed values array.
                double d = v.optDouble(j, Double.NaN);
                if (!Double.isNaN(d) && !Double.isInfinite(d)) vals.add(d);
            }
            gv.add(new GroupValues(g.optString("group", ""), vals));
        }
        // The groups are echoed exactly as given, including any entries that were filtered out
        // before reduction.
        JSONObject out = new JSONObject().put("groups", given);
        if ("normal".equals(reduce)) {
            out.put("normal", reduceNormal(gv));
        } else if ("bernoulli".equals(reduce)) {
            JSONObject b = reduceBernoulli(gv);
            out.put("bernoulli", b);
            if (b.has("error")) out.put("error", b.getString("error"));
        }
        return out;
    }

    // --- helpers ---------------------------------------------------------------

    /** Split a line on the delimiter, trimming whitespace and matching quotes. */
    private static List<String> cells(String line, char delimiter) {
        List<String> out = new ArrayList<>();
        // The split uses limit -1 so trailing empty cells are kept and column positions stay
        // aligned; quoted fields containing the delimiter are still split.
        for (String c : line.split(Pattern.quote(String.valueOf(delimiter)), -1)) {
            String t = c.trim();
            // Only one pair of surrounding quotes is removed, and only after trimming; inner or
            // doubled quotes are left as they are.
            if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
                t = t.substring(1, t.length() - 1);
            }
            out.add(t);
        }
        return out;
    }

    /** Per column: true iff every non-blank cell is a number (and there is data). */
    private static boolean[] numericColumns(Table t) {
        boolean[] numeric = new boolean[t.headers.size()];
        for (int c = 0; c < numeric.length; c++) {
            int seen = 0;
            boolean all = true;
            for (List<String> r : t.rows) {
                String v = cell(r, c);
                if (v == null || v.trim().isEmpty()) continue;   // blank ignored
                seen++;
                if (!isNum(v)) { all = false; break; }
            }
            // A column that is entirely blank counts as non-numeric, which makes it a string
            // column for detect and the label column for categoryCounts.
            numeric[c] = seen > 0 && all;
        }
        return numeric;
    }

    private static String cell(List<String> row, int c) {
        return c >= 0 && c < row.size() ? row.get(c) : null;
    }

    /** Plain finite-number check (no location-specific grouping/decimal). */
    static boolean isNum(String s) {
        if (s == null) return false;
        String t = s.trim();
        // Only plain decimal notation is accepted: no thousands separators, no comma decimals and
        // no hex, so "1,5" is a string cell and can flip a column from numeric to label.
        if (t.isEmpty() || !t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return false;
        // The regex already excludes NaN and Infinity spellings, but a huge exponent such as 1e999
        // still parses to infinity, so the finite check rejects overflow.
        double d = Double.parseDouble(t);
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** Round to 6 significant figures; non-finite values become 0. */
    private static double sig6(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0.0;
        // new BigDecimal(double) takes the exact binary value, so rounding sees, for example, 0.1
        // as 0.1000000000000000055…, and 6 figures turn it back into 0.1.
        return new BigDecimal(v).round(new MathContext(6)).doubleValue();
    }

    private static String numText(double v) {
        // Whole values below 1e15 print without ".0", so 2.0 reads as 2 in the error message,
        // while 0.5 keeps its decimal form.
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }
}
