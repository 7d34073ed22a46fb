/*
 * Fills missing cells by evaluating identities forwards, or by inverting them for a term column,
 * on per-row string arrays. fillDeterministic first takes each column's decimal precision and
 * drops identities that name an absent column. It then uses memberSensitivity and Magnitudes to
 * find each column's required bound, keeps the routes near that bound and sorts them, and sweeps
 * them over the rows pass by pass until a pass writes nothing. fillPartitioned splits rows into
 * state groups with partitionedGroups, runs fillDeterministic on a sub-table for each group and
 * copies the written rows back into a new table. Its result carries only the table, the per-column
 * counts and the total.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.JsRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills missing cells from deterministic identities. Each identity member is a
 * route whose induced error (tolerance over sensitivity) must stay within 10% of
 * the tightest error any route reaches for that column; routes are tried lowest
 * error first, and a row is written only when exactly one member of the
 * identity is missing. Written values use the column's own decimal precision.
 */
final class DeterministicFill {
    /**
     * Static helpers only; never instantiated.
     */
    private DeterministicFill() {
    }

    /** Fill options; unset values default to three passes with back-solving enabled. */
    static final class Options {
        /**
         * Passed to NumericColumn.tokens; a cell whose trimmed, lower-cased text is in the
         * resulting set counts as missing, just like an empty cell.
         */
        final List<String> missingTokens;
        /**
         * Upper bound on sweeps over all routes; zero or a negative value runs no pass, so nothing
         * is filled.
         */
        final int maxPasses;
        /**
         * When off, every route whose target is a term column is refused and recorded instead of
         * written.
         */
        final boolean backSolve;
        /**
         * Consulted only for term-column (backwards) writes, so a protected child column can still
         * be filled forwards.
         */
        final Set<String> protect;

        Options(List<String> missingTokens, Integer maxPasses, Boolean backSolve, List<String> protect) {
            this.missingTokens = missingTokens;
            this.maxPasses = maxPasses == null ? 3 : maxPasses;
            this.backSolve = backSolve == null || backSolve;
            this.protect = protect == null ? new HashSet<>() : new HashSet<>(protect);
        }
    }

    /**
     * How strongly an error in {@code column} moves the identity: 1 for the
     * child, the absolute coefficient for an affine term, and for other forms the
     * absolute coefficient scaled by the child's magnitude over the column's.
     * Non-members and columns without magnitude give 0.
     */
    static double memberSensitivity(DeterministicIdentity identity, String column, Magnitudes magnitude) {
        // The child always has sensitivity 1, so its induced error equals the identity's
        // tolerance.
        if (column.equals(identity.getChild())) {
            return 1;
        }
        // The first term on the column wins, so a column listed twice is weighted by its first
        // coefficient only.
        IdentityTerm term = null;
        for (IdentityTerm t : identity.getTerms()) {
            if (t.getColumn().equals(column)) {
                term = t;
                break;
            }
        }
        if (term == null) {
            return 0;
        }
        if (identity.getForm() == IdentityForm.AFFINE) {
            return Math.abs(term.getCoefficient());
        }
        double childMagnitude = magnitude.of(identity.getChild());
        double own = magnitude.of(column);
        // A zero median on either side gives 0, which callers treat as "not a route". For example,
        // a power-form coefficient 2 with child median 100 and column median 10 gives 2 × 100 / 10
        // = 20.
        if (own > 0 && childMagnitude > 0) {
            return Math.abs(term.getCoefficient()) * childMagnitude / own;
        }
        return 0;
    }

    /** Per-column magnitude scale: the median absolute populated value. */
    static final class Magnitudes {
        private final CsvTable table;
        private final Set<String> tokens;
        /**
         * Keyed by column name and filled on first request; an unknown column is cached as 0.
         */
        private final Map<String, Double> cache = new HashMap<>();

        Magnitudes(CsvTable table, Set<String> tokens) {
            this.table = table;
            this.tokens = tokens;
        }

        double of(String column) {
            Double hit = cache.get(column);
            if (hit != null) {
                return hit;
            }
            // A header absent from the table leaves no values, so the magnitude is 0.
            int index = table.headers().indexOf(column);
            double[] values = new double[table.rowCount()];
            int n = 0;
            if (index >= 0) {
                for (int r = 0; r < table.rowCount(); r++) {
                    String raw = JsCompat.trim(table.cell(r, index));
                    if (raw.isEmpty() || tokens.contains(JsCompat.toLowerCase(raw))) {
                        continue;
                    }
                    // Text that does not parse gives a non-finite value and is skipped below.
                    double v = Math.abs(JsCompat.toNumber(raw));
                    if (JsCompat.isFinite(v)) {
                        values[n++] = v;
                    }
                }
            }
            values = Arrays.copyOf(values, n);
            Arrays.sort(values);
            // For an even count this takes the upper middle value: {1, 3, 5, 9} has n / 2 = 2 and
            // gives 5.
            double m = n > 0 ? values[n / 2] : 0;
            cache.put(column, m);
            return m;
        }
    }

    /** Rows sharing one partition state, with the identities that apply to them. */
    private static final class Group {
        /**
         * Row indices in first-seen order, without duplicates; position i here becomes row i of
         * the group's sub-table.
         */
        final List<Integer> rows = new ArrayList<>();
        /**
         * Compared by reference, so two equal but distinct identity objects are both kept.
         */
        final List<DeterministicIdentity> identities = new ArrayList<>();
    }

    /**
     * The partitioned identities turned into row groups: every row whose state
     * has a relation joins the group for that partition column and state;
     * partitions on the same column and state share one group.
     */
    static List<Group> partitionedGroups(CsvTable table, List<PartitionedIdentity> partitioned) {
        // Insertion order is kept, so groups are filled in partition-list order, then by first
        // matching row.
        Map<String, Group> groups = new LinkedHashMap<>();
        for (PartitionedIdentity p : partitioned) {
            int col = table.headers().indexOf(p.getPartitionColumn());
            if (col < 0) {
                continue;
            }
            for (int r = 0; r < table.rowCount(); r++) {
                // States are trimmed before lookup; a row whose state has no relation joins no
                // group.
                String state = JsCompat.trim(table.cell(r, col));
                DeterministicIdentity relation = p.getByState().get(state);
                if (relation == null) {
                    continue;
                }
                String key = p.getPartitionColumn() + " " + state;
                Group group = groups.get(key);
                if (group == null) {
                    group = new Group();
                }
                if (!containsSame(group.identities, relation)) {
                    group.identities.add(relation);
                }
                // Guards against the same row being added twice when two partitions share a column
                // and state.
                if (!group.rows.contains(r)) {
                    group.rows.add(r);
                }
                groups.put(key, group);
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static boolean containsSame(List<DeterministicIdentity> list, DeterministicIdentity item) {
        for (DeterministicIdentity x : list) {
            if (x == item) {
                return true;
            }
        }
        return false;
    }

    /** Run the fill confined to each state group. */
    static FillResult fillPartitioned(CsvTable table, List<PartitionedIdentity> partitioned, Options options) {
        // Replaced after each group that writes something, and later groups read their rows from
        // it, so they see earlier fills.
        CsvTable current = table;
        JsRecord<Integer> filled = new JsRecord<>();
        int total = 0;
        // Groups are worked out once, from the original table's state cells.
        for (Group group : partitionedGroups(table, partitioned)) {
            String[][] subRows = new String[group.rows.size()][];
            for (int i = 0; i < subRows.length; i++) {
                subRows[i] = current.rowCopy(group.rows.get(i));
            }
            String[] headers = current.headers().toArray(new String[0]);
            CsvTable subTable = CsvTable.of(headers, subRows);
            // Precision and magnitudes are taken from this sub-table, so only the group's own rows
            // set them.
            FillResult result = fillDeterministic(subTable, group.identities, options);
            // Nothing written: the current table is kept as it is.
            if (result.getTotal() == 0) {
                continue;
            }
            String[][] rows = new String[current.rowCount()][];
            for (int r = 0; r < rows.length; r++) {
                rows[r] = current.rowCopy(r);
            }
            CsvTable resultTable = result.getTable();
            for (int i = 0; i < group.rows.size(); i++) {
                // Sub-table row i goes back to its original position group.rows.get(i).
                rows[group.rows.get(i)] = resultTable.rowCopy(i);
            }
            current = CsvTable.of(headers, rows);
            // Per-column counts are summed across groups.
            for (Map.Entry<String, Integer> e : result.getFilled().entries()) {
                Integer soFar = filled.get(e.getKey());
                filled.put(e.getKey(), (soFar == null ? 0 : soFar) + e.getValue());
            }
            total += result.getTotal();
        }
        // Declined routes and the refused and back-solved counts of the groups are not carried
        // over; those slots are null.
        return new FillResult(current, filled, total, null, null, null);
    }

    /**
     * A column an identity may write, with the error the identity's tolerance
     * induces in that column.
     */
    private static final class Route {
        final DeterministicIdentity id;
        final String target;
        /**
         * The identity's tolerance divided by the target's sensitivity; lower means a tighter
         * route.
         */
        final double error;

        Route(DeterministicIdentity id, String target, double error) {
            this.id = id;
            this.target = target;
            this.error = error;
        }
    }

    /**
     * Child first, then each term column in order; a repeated column appears more than once.
     */
    private static List<String> members(DeterministicIdentity id) {
        List<String> out = new ArrayList<>();
        out.add(id.getChild());
        for (IdentityTerm t : id.getTerms()) {
            out.add(t.getColumn());
        }
        return out;
    }

    /**
     * Builds the new table from row arrays taken with rowCopy. Written cells are counted per
     * column, routes too loose for their column are listed as declined, and refused back-solves
     * are counted once per row and column.
     */
    static FillResult fillDeterministic(CsvTable table, List<DeterministicIdentity> identities, Options options) {
        Set<String> tokens = NumericColumn.tokens(options.missingTokens);
        // Duplicate header names map to the last index with that name.
        Map<String, Integer> colOf = new HashMap<>();
        for (int i = 0; i < table.columnCount(); i++) {
            colOf.put(table.header(i), i);
        }
        String[][] rows = new String[table.rowCount()][];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = table.rowCopy(r);
        }
        JsRecord<Integer> filled = new JsRecord<>();
        int total = 0;
        int backSolved = 0;
        Set<String> refusedBackwards = new HashSet<>();

        // Each column's decimal precision, taken from its populated numeric cells.
        Map<String, Double> decimals = new HashMap<>();
        for (String h : table.headers()) {
            int i = colOf.get(h);
            // A column with no numeric cells keeps 0, so values written into it are integers. If
            // the largest value is 2, a computed 3.14159 is written as "3.14".
            double d = 0;
            for (int r = 0; r < table.rowCount(); r++) {
                String raw = JsCompat.trim(table.cell(r, i));
                if (raw.isEmpty() || tokens.contains(JsCompat.toLowerCase(raw))) {
                    continue;
                }
                // Cells that do not parse as finite numbers do not affect precision.
                if (!JsCompat.isFinite(JsCompat.toNumber(raw))) {
                    continue;
                }
                double dd = NumericColumn.decimalsOf(raw);
                if (dd > d) {
                    d = dd;
                }
            }
            decimals.put(h, d);
        }
        List<DeterministicIdentity> present = new ArrayList<>();
        // An identity naming any absent column is dropped from both bounds and routes. This also
        // guarantees the colOf lookups below find every member.
        for (DeterministicIdentity id : identities) {
            boolean all = colOf.containsKey(id.getChild());
            for (IdentityTerm t : id.getTerms()) {
                all = all && colOf.containsKey(t.getColumn());
            }
            if (all) {
                present.add(id);
            }
        }
        Magnitudes magnitude = new Magnitudes(table, tokens);
        // Each column's required bound: the smallest error any identity's
        // tolerance induces in it.
        Map<String, Double> required = new HashMap<>();
        // For example, identity A with child y = 2x and tolerance 0.1 needs 0.1 / 2 = 0.05 on x.
        // Identity B with coefficient 1 on x and tolerance 0.2 needs 0.2, so x's bound is 0.05.
        for (DeterministicIdentity id : present) {
            for (String column : members(id)) {
                double sensitivity = memberSensitivity(id, column, magnitude);
                // Written as a negation so that a NaN sensitivity is also skipped.
                if (!(sensitivity > 0)) {
                    continue;
                }
                double need = id.getTolerance() / sensitivity;
                Double soFar = required.get(column);
                if (soFar == null || need < soFar) {
                    required.put(column, need);
                }
            }
        }
        List<FillResult.Declined> declined = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        for (DeterministicIdentity id : present) {
            for (String column : members(id)) {
                double sensitivity = memberSensitivity(id, column, magnitude);
                if (!(sensitivity > 0)) {
                    continue;
                }
                double error = id.getTolerance() / sensitivity;
                Double need = required.get(column);
                // The 10% slack: with bound 0.05, A's route (0.05) is kept, while B's route (0.2 >
                // 0.055) is declined with its error and the bound.
                if (error > (need == null ? Double.POSITIVE_INFINITY : need) * 1.1) {
                    declined.add(new FillResult.Declined(column, id.getExpression(), error,
                            need == null ? 0 : need));
                    continue;
                }
                routes.add(new Route(id, column, error));
            }
        }
        // Lowest induced error first.
        JsCompat.sort(routes, (a, b) -> a.error - b.error);
        // A write can leave another identity's row with exactly one missing member, so the next
        // route or pass can fill it.
        for (int pass = 0; pass < options.maxPasses; pass++) {
            int changed = 0;
            for (Route route : routes) {
                DeterministicIdentity id = route.id;
                // Backwards means the target is a term, solved by inverting the identity.
                boolean backwards = !route.target.equals(id.getChild());
                int childIdx = colOf.get(id.getChild());
                int[] termIdx = new int[id.getTerms().size()];
                for (int i = 0; i < termIdx.length; i++) {
                    termIdx[i] = colOf.get(id.getTerms().get(i).getColumn());
                }
                for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
                    String[] row = rows[rowIndex];
                    boolean missingChild = isMissing(cellOf(row, childIdx), tokens);
                    List<Integer> missingTerms = new ArrayList<>();
                    for (int i : termIdx) {
                        if (isMissing(cellOf(row, i), tokens)) {
                            missingTerms.add(i);
                        }
                    }
                    // Rows with no missing member, or with two or more, are left for other routes
                    // or later passes.
                    if (missingTerms.size() + (missingChild ? 1 : 0) != 1) {
                        continue;
                    }
                    String writing = missingChild ? id.getChild()
                            : id.getTerms().get(indexOf(termIdx, missingTerms.get(0))).getColumn();
                    // Only the route for the missing column may write, so each identity fills a
                    // given cell through one route.
                    if (!writing.equals(route.target)) {
                        continue;
                    }
                    // The refusal is recorded in a set keyed "row:column", so repeated passes
                    // count each cell once.
                    if (backwards && (!options.backSolve || options.protect.contains(writing))) {
                        refusedBackwards.add(rowIndex + ":" + writing);
                        continue;
                    }
                    if (backwards) {
                        backSolved++;
                    }
                    // Forward form: affine y = 1 + 2a + 3b with a = 2 and b = 1 gives 8. Power y =
                    // 5 · a² · b⁻¹ with a = 3 and b = 9 gives 5.
                    if (missingChild) {
                        double value = id.getConstant();
                        for (int i = 0; i < id.getTerms().size(); i++) {
                            // A term cell that does not parse makes the value non-finite, so
                            // nothing is written.
                            double x = JsCompat.toNumber(cellOrUndefined(row, termIdx[i]));
                            if (id.getForm() == IdentityForm.AFFINE) {
                                value += id.getTerms().get(i).getCoefficient() * x;
                            } else {
                                value *= JsCompat.pow(x, id.getTerms().get(i).getCoefficient());
                            }
                        }
                        if (JsCompat.isFinite(value)) {
                            // write may return a longer array for a short row, so the row is
                            // stored back into rows.
                            row = write(row, childIdx, toFixed(value, decimalsOr(decimals, id.getChild())));
                            rows[rowIndex] = row;
                            increment(filled, id.getChild());
                            changed++;
                            total++;
                        }
                    } else {
                        int k = indexOf(termIdx, missingTerms.get(0));
                        IdentityTerm term = id.getTerms().get(k);
                        // The child must parse as a finite number for any term to be solved.
                        double childValue = JsCompat.toNumber(cellOrUndefined(row, childIdx));
                        if (!JsCompat.isFinite(childValue)) {
                            continue;
                        }
                        double value;
                        if (id.getForm() == IdentityForm.AFFINE) {
                            double rest = id.getConstant();
                            for (int i = 0; i < id.getTerms().size(); i++) {
                                if (i != k) {
                                    rest += id.getTerms().get(i).getCoefficient()
                                            * JsCompat.toNumber(cellOrUndefined(row, termIdx[i]));
                                }
                            }
                            // Using the affine example above, with y = 8, a missing and b = 1:
                            // rest = 1 + 3 = 4, so a = (8 − 4) / 2 = 2.
                            value = (childValue - rest) / term.getCoefficient();
                        } else {
                            double rest = id.getConstant();
                            for (int i = 0; i < id.getTerms().size(); i++) {
                                if (i != k) {
                                    rest *= JsCompat.pow(JsCompat.toNumber(cellOrUndefined(row, termIdx[i])),
                                            id.getTerms().get(i).getCoefficient());
                                }
                            }
                            // The power inverse needs a positive child and a non-zero rest. With y
                            // = 5, a missing and b = 9: rest = 5 / 9, so a = (5 ÷ 5/9)^(1/2) = 3.
                            // Only the positive root is produced.
                            if (rest == 0 || childValue <= 0) {
                                continue;
                            }
                            value = JsCompat.pow(childValue / rest, 1 / term.getCoefficient());
                        }
                        if (JsCompat.isFinite(value)) {
                            row = write(row, termIdx[k], toFixed(value, decimalsOr(decimals, term.getColumn())));
                            rows[rowIndex] = row;
                            increment(filled, term.getColumn());
                            changed++;
                            total++;
                        }
                    }
                }
            }
            // A pass that wrote nothing ends the loop before maxPasses.
            if (changed == 0) {
                break;
            }
        }
        // Empty lists and zero counts are reported as null rather than as empty values.
        return new FillResult(CsvTable.of(table.headers().toArray(new String[0]), rows), filled, total,
                declined.isEmpty() ? null : declined,
                refusedBackwards.isEmpty() ? null : refusedBackwards.size(),
                backSolved == 0 ? null : backSolved);
    }

    /** {@code Number.prototype.toFixed}; digits over 100 throw like the JS engine. */
    private static String toFixed(double value, double digits) {
        if (digits > 100) {
            throw new IllegalArgumentException("toFixed() digits argument must be between 0 and 100");
        }
        // The digit count is cast to int, so any fractional part is dropped.
        return JsCompat.toFixed(value, (int) digits);
    }

    /**
     * A column without a precision entry is written with 0 decimals.
     */
    private static double decimalsOr(Map<String, Double> decimals, String column) {
        Double d = decimals.get(column);
        return d == null ? 0 : d;
    }

    private static void increment(JsRecord<Integer> filled, String column) {
        Integer n = filled.get(column);
        filled.put(column, (n == null ? 0 : n) + 1);
    }

    /**
     * Maps a column index back to its term position; the first match wins when a column index
     * repeats.
     */
    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** {@code null} for the absent cells of a short row. */
    private static String cellOf(String[] row, int i) {
        return i < row.length ? row[i] : null;
    }

    /** Absent cells read as the text "undefined", which does not parse as a number. */
    private static String cellOrUndefined(String[] row, int i) {
        // Null cells also read as "undefined".
        return i < row.length && row[i] != null ? row[i] : "undefined";
    }

    private static boolean isMissing(String v, Set<String> tokens) {
        // Null reads as empty and therefore as missing.
        String s = JsCompat.trim(v == null ? "" : v);
        return s.isEmpty() || tokens.contains(JsCompat.toLowerCase(s));
    }

    /** Writes a cell at column {@code i}, extending a short row with empty cells first. */
    private static String[] write(String[] row, int i, String text) {
        // In range, the cell is written in place on the same array. Otherwise a longer copy is
        // made: row length 3 with i = 5 gives length 6, with cells 3 and 4 set to "".
        String[] out = i < row.length ? row : Arrays.copyOf(row, i + 1);
        for (int j = row.length; j < i; j++) {
            out[j] = "";
        }
        out[i] = text;
        return out;
    }
}
