package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A complete-data discretised table held as dense integer columns, so that counting is a
 * column scan rather than a series of row lookups.
 * <p>
 * Each column is re-coded to the dense range {@code 0..states-1} in order of first
 * appearance.
 */
public class DiscreteDataset implements Dataset {

    private final List<String> variableNames;
    private final Map<String, Integer> indexByName;
    private final int[][] columns;
    /** The value index over this table, built the first time a count asks for it. */
    private volatile AdTree adTree;
    private final List<List<String>> stateLabels;
    private final int rowCount;
    /** The variables taken out because they carry no information, name to the one value they held. */
    private Map<String, String> constantVariables = Collections.emptyMap();

    private DiscreteDataset(List<String> variableNames, int[][] columns, List<List<String>> stateLabels,
            int rowCount) {
        this.variableNames = Collections.unmodifiableList(variableNames);
        this.columns = columns;
        this.stateLabels = Collections.unmodifiableList(stateLabels);
        this.rowCount = rowCount;
        // Insertion order matches column order; a repeated name keeps only its last index.
        this.indexByName = new LinkedHashMap<>();
        for (int variable = 0; variable < variableNames.size(); variable++) {
            indexByName.put(variableNames.get(variable), variable);
        }
    }

    /**
     * Builds a dataset from rows of string-valued cells.
     *
     * @param variableNames one name per column
     * @param rows one list per observation, each with one value per variable
     * @return the encoded dataset
     * @throws StructureLearningException if there are no rows, a row has the wrong length, a cell
     *            is missing, or a variable has only one distinct value
     */
    public static DiscreteDataset fromRows(List<String> variableNames, List<List<String>> rows) {
        int variables = variableNames.size();
        if (rows.isEmpty()) {
            throw new StructureLearningException("Dataset has no rows");
        }

        int[][] columns = new int[variables][rows.size()];
        List<List<String>> labels = new ArrayList<>(variables);
        List<Map<String, Integer>> codes = new ArrayList<>(variables);
        for (int variable = 0; variable < variables; variable++) {
            labels.add(new ArrayList<>());
            codes.add(new LinkedHashMap<>());
        }

        for (int row = 0; row < rows.size(); row++) {
            List<String> cells = rows.get(row);
            if (cells.size() != variables) {
                throw new StructureLearningException("Row " + row + " has " + cells.size()
                        + " values, expected " + variables);
            }
            for (int variable = 0; variable < variables; variable++) {
                // A null cell is read as empty, so it fails as missing along with blank and
                // whitespace-only cells; values are trimmed, so " a" and "a" are one state.
                String raw = cells.get(variable) == null ? "" : cells.get(variable).trim();
                if (raw.isEmpty()) {
                    throw new StructureLearningException("Missing value at row " + row + ", column '"
                            + variableNames.get(variable) + "'. This engine requires complete data; "
                            + "impute or drop incomplete rows first.");
                }
                // Codes are handed out in order of first appearance: a column reading b, a, b
                // becomes 0, 1, 0 with labels [b, a].
                Integer code = codes.get(variable).get(raw);
                if (code == null) {
                    code = labels.get(variable).size();
                    codes.get(variable).put(raw, code);
                    labels.get(variable).add(raw);
                }
                columns[variable][row] = code;
            }
        }

        // Checked only after every row is read, so a malformed or incomplete row is reported
        // before a constant column.
        for (int variable = 0; variable < variables; variable++) {
            if (labels.get(variable).size() < 2) {
                throw new StructureLearningException("Variable '" + variableNames.get(variable)
                        + "' has only one distinct value; it carries no information and cannot "
                        + "participate in structure discovery.");
            }
        }

        List<List<String>> frozen = new ArrayList<>(variables);
        for (List<String> label : labels) {
            frozen.add(Collections.unmodifiableList(label));
        }
        // The names are copied so later changes to the caller's list cannot shift the
        // name-to-index map.
        return new DiscreteDataset(new ArrayList<>(variableNames), columns, frozen, rows.size());
    }

    /**
     * Loads a CSV file, header row required.
     *
     * @param path the file
     * @param separator the field separator
     * @return the encoded dataset
     * @throws IOException on read failure
     */
    public static DiscreteDataset fromCsv(Path path, char separator) throws IOException {
        return fromCsv(path, separator, false);
    }

    /**
     * Loads a CSV file, header row required.
     *
     * @param path the file
     * @param separator the field separator
     * @param dropConstantColumns when {@code true}, variables that carry one value throughout the
     *            file are taken out rather than failing the load, and {@link #getConstantVariables()}
     *            names them. {@code false} keeps the hard rejection
     * @return the encoded dataset
     * @throws IOException on read failure
     */
    public static DiscreteDataset fromCsv(Path path, char separator, boolean dropConstantColumns) throws IOException {
        // The reader is closed even when parsing throws, including on a rejected dataset.
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return fromCsv(reader, path.toString(), separator, dropConstantColumns);
        }
    }

    private static DiscreteDataset fromCsv(BufferedReader reader, String name, char separator,
            boolean dropConstantColumns) throws IOException {
        List<String> header = null;
        List<List<String>> rows = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines that are empty or hold only separators and whitespace are skipped wherever
            // they fall, before or after the header.
            if (line.isEmpty()) {
                continue;
            }
            List<String> cells = split(line, separator);
            boolean blank = true;
            for (String cell : cells) {
                if (!cell.trim().isEmpty()) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                continue;
            }
            if (header == null) {
                header = new ArrayList<>();
                for (String cell : cells) {
                    // A byte-order mark left on the first header cell would otherwise become part
                    // of that variable's name.
                    header.add(cell.replace("\uFEFF", "").trim());
                }
            } else {
                rows.add(cells);
            }
        }
        if (header == null) {
            throw new StructureLearningException("Empty data file: " + name);
        }
        if (!dropConstantColumns) {
            return fromRows(header, rows);
        }
        // Constant columns are taken out before encoding, since fromRows would reject them.
        ConstantColumns split = ConstantColumns.split(header, rows);
        DiscreteDataset data = fromRows(split.header, split.rows);
        // Set after construction because the constructor takes no constants; without it the map
        // stays empty.
        data.constantVariables = split.constants;
        return data;
    }

    /**
     * Encodes a table held by {@link CsvTable}. The blank-line handling and the constant-column
     * test are the same as a file's; rows are read back out of the table as they are needed
     * rather than copied.
     *
     * @param table the table, header row already separated from the observations underneath it
     * @param name the name reported when the table is empty
     * @param dropConstantColumns as for {@link #fromCsv(Path, char, boolean)}
     * @return the encoded dataset
     */
    public static DiscreteDataset fromTable(CsvTable table, String name,
            boolean dropConstantColumns) {
        List<List<String>> lines = lines(table);
        List<String> header = null;
        // Holds the line indices of kept rows; sized for every line since at most all of them
        // survive.
        int[] kept = new int[lines.size()];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            List<String> cells = lines.get(i);
            boolean blank = true;
            for (String cell : cells) {
                if (!cell.trim().isEmpty()) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                continue;
            }
            if (header == null) {
                header = new ArrayList<>();
                for (String cell : cells) {
                    header.add(cell.replace("\uFEFF", "").trim());
                }
            } else {
                kept[count++] = i;
            }
        }
        if (header == null) {
            throw new StructureLearningException("Empty data file: " + name);
        }
        // The rows stay a view over the table, so the table must not change before fromRows has
        // read them.
        List<List<String>> rows = linesAt(lines, Arrays.copyOf(kept, count));
        if (!dropConstantColumns) {
            return fromRows(header, rows);
        }
        ConstantColumns split = ConstantColumns.split(header, rows);
        DiscreteDataset data = fromRows(split.header, split.rows);
        data.constantVariables = split.constants;
        return data;
    }

    /**
     * The table's lines, the header first and then one row per observation, as a view rather
     * than a copy.
     */
    static List<List<String>> lines(CsvTable table) {
        return new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                // Index 0 is the header, so observation i sits at line i + 1.
                return index == 0 ? table.headers() : table.row(index - 1);
            }

            @Override
            public int size() {
                return table.rowCount() + 1;
            }
        };
    }

    /**
     * A view of the lines at the chosen indices, for the same reason {@link #lines} is a view
     * and not a copy.
     */
    static List<List<String>> linesAt(List<List<String>> lines, int[] at) {
        return new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                return lines.get(at[index]);
            }

            @Override
            public int size() {
                return at.length;
            }
        };
    }

    /**
     * The variables that were taken out because each carried one value throughout.
     *
     * @return name to the single value; empty when nothing was taken out
     */
    @Override
    public Map<String, String> getConstantVariables() {
        return constantVariables;
    }

    void setConstantVariables(Map<String, String> constantVariables) {
        this.constantVariables = constantVariables;
    }

    private static List<String> split(String line, char separator) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote only toggles quoting and is never kept; a doubled quote therefore yields no
            // character, and separators inside quotes stay in the cell.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                out.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, so a line with n separators yields n + 1 cells, even when
        // trailing ones are empty.
        out.add(cell.toString());
        return out;
    }

    @Override
    public int getVariableCount() {
        return variableNames.size();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public String getVariableName(int variable) {
        return variableNames.get(variable);
    }

    @Override
    public int indexOf(String name) {
        Integer i = indexByName.get(name);
        return i == null ? -1 : i;
    }

    @Override
    public boolean isDiscrete(int variable) {
        return true;
    }

    @Override
    public int getStateCount(int variable) {
        return stateLabels.get(variable).size();
    }

    public List<String> getStateLabels(int variable) {
        return stateLabels.get(variable);
    }

    /**
     * The dense integer codes for a column, indexed by row. The returned array is the
     * live column; callers must not modify it.
     */
    public int[] getColumn(int variable) {
        return columns[variable];
    }

    /**
     * The joint count of a child's values against one parent set, as a dense array indexed by
     * mixed-radix configuration then child state.
     * <p>
     * The array covers the full cross-product of the parents' states. The value index is
     * consulted first and answers when it can; otherwise the counts are made from the rows.
     *
     * @param child the child variable index
     * @param parents the parent variable indices
     * @return counts for every {@code (configuration, child state)} pair
     * @throws StructureLearningException when the configuration space overflows or exceeds
     *             {@link #MAX_PARENT_CONFIGURATIONS}, rather than allocating the table
     */
    public int[][] countJoint(int child, int[] parents) {
        return countJoint(child, parents, true);
    }

    /**
     * {@link #countJoint(int, int[])} computed straight from the rows and never through the value
     * index.
     *
     * @param child the child variable index
     * @param parents the parent variable indices
     * @return the same table {@link #countJoint(int, int[])} returns, computed from the rows
     */
    int[][] countJointFromRows(int child, int[] parents) {
        return countJoint(child, parents, false);
    }

    private int[][] countJoint(int child, int[] parents, boolean fromTree) {
        int childStates = getStateCount(child);
        int configurations = 1;
        for (int parent : parents) {
            configurations *= getStateCount(parent);
            // A negative product means int overflow; either case throws before anything is
            // allocated.
            if (configurations < 0 || configurations > MAX_PARENT_CONFIGURATIONS) {
                throw new StructureLearningException("Parent set for '" + getVariableName(child)
                        + "' would need " + MAX_PARENT_CONFIGURATIONS + "+ configurations; "
                        + "refusing to allocate. Reduce the in-degree limit.");
            }
        }
        if (fromTree) {
            // The overflow check above still runs first, so the index never answers a family the
            // row count would refuse.
            int[][] counted = treeCounts(child, parents, true);
            if (counted != null) {
                return counted;
            }
        } // otherwise counted from the rows.
        int[][] counts = new int[configurations][childStates];
        int[] childColumn = columns[child];

        // With no parents there is a single configuration, row 0.
        if (parents.length == 0) {
            for (int row = 0; row < rowCount; row++) {
                counts[0][childColumn[row]]++;
            }
            return counts;
        }

        // A mixed-radix index over the parent cross-product, first parent varying fastest.
        int[] multiplier = new int[parents.length];
        // Example: parents with 3 and 4 states get multipliers 1 and 3, so states (2, 1) map to 2
        // + 1*3 = 5 of 12.
        int running = 1;
        for (int p = 0; p < parents.length; p++) {
            multiplier[p] = running;
            running *= getStateCount(parents[p]);
        }
        int[][] parentColumns = new int[parents.length][];
        for (int p = 0; p < parents.length; p++) {
            parentColumns[p] = columns[parents[p]];
        }

        for (int row = 0; row < rowCount; row++) {
            int configuration = 0;
            for (int p = 0; p < parents.length; p++) {
                configuration += parentColumns[p][row] * multiplier[p];
            }
            counts[configuration][childColumn[row]]++;
        }
        return counts;
    }

    /**
     * Counts of the child's states per parent configuration. When {@link #prefersDense} holds for
     * the parents' configuration count the table covers the full cross-product; otherwise it has
     * one row per configuration that occurs in the data.
     * <p>
     * The value index is tried first; the rows are counted when it cannot answer.
     *
     * @param child the child variable index
     * @param parents the parent variable indices
     * @return counts indexed by configuration then child state
     */
    public int[][] countObserved(int child, int[] parents) {
        int[][] fromTree = treeCounts(child, parents, prefersDense(configurationCount(parents)));
        return fromTree != null ? fromTree : countObservedFromRows(child, parents);
    }

    /**
     * Counted from the rows in the room the parent configurations actually need: the dense table
     * when it is cheap enough, otherwise one row per configuration that occurs.
     */
    int[][] countObservedFromRows(int child, int[] parents) {
        if (prefersDense(configurationCount(parents))) {
            return countJoint(child, parents, false);
        }
        // Used only when the cross-product is too large to hold densely, so only occurring
        // configurations get a row.
        int[] rank = new int[rowCount];
        int observed = rankConfigurations(parents, rank);
        int[][] counts = new int[observed][getStateCount(child)];
        int[] childColumn = columns[child];
        for (int row = 0; row < rowCount; row++) {
            counts[rank[row]][childColumn[row]]++;
        }
        return counts;
    }

    /**
     * Counts made from the value index, or {@code null} when it cannot answer.
     */
    private int[][] treeCounts(int child, int[] parents, boolean dense) {
        return treeCounts(tree(), child, parents, dense);
    }

    /**
     * The counts out of {@code tree}, either dense over the cross-product or one row per
     * configuration that occurs; {@code null} when a variable is repeated in the family or the
     * tree has no contingency table for it.
     */
    private int[][] treeCounts(AdTree tree, int child, int[] parents, boolean dense) {
        int width = parents.length + 1;
        // The family is sorted because the index is looked up by ascending variable set; parent
        // order is restored through unit.
        int[] sorted = Arrays.copyOf(parents, width);
        sorted[parents.length] = child;
        Arrays.sort(sorted);
        // A duplicate would make the sorted set ambiguous, so such families fall back to row
        // counting.
        for (int i = 1; i < width; i++) {
            if (sorted[i] == sorted[i - 1]) {
                return null; // A variable repeated in the family.
            }
        }
        int[] joint = tree.contingency(sorted);
        if (joint == null) {
            return null;
        }
        long[] unit = new long[width];
        // After sorting, the child's position is found by search; valid because duplicates were
        // rejected above.
        int childAt = Arrays.binarySearch(sorted, child);
        long multiplier = 1;
        for (int parent : parents) {
            // unit gives each parent its mixed-radix weight in parents order, first parent
            // fastest, while the child's slot stays 0 so it never moves the key.
            unit[Arrays.binarySearch(sorted, parent)] = multiplier;
            multiplier *= getStateCount(parent);
        }
        int states = getStateCount(child);
        long configurations = configurationCount(parents);
        long[] keys = null;
        int[][] counts;
        if (dense) {
            counts = new int[(int) configurations][states];
        } else {
            // The configurations that occur, collected and sorted so each gets a row.
            long[] seen = new long[joint.length];
            int observed = 0;
            Odometer walk = new Odometer(sorted, unit);
            // walk.next runs after each cell, keeping digits and key in step with index.
            for (int index = 0; index < joint.length; index++, walk.next()) {
                if (joint[index] > 0) {
                    seen[observed++] = walk.key;
                }
            }
            keys = Arrays.copyOf(seen, observed);
            Arrays.sort(keys);
            // Several child states share a key, so keys are made unique before each gets a row.
            int unique = 0;
            for (int i = 0; i < keys.length; i++) {
                if (i == 0 || keys[i] != keys[i - 1]) {
                    keys[unique++] = keys[i];
                }
            }
            keys = Arrays.copyOf(keys, unique);
            counts = new int[unique][states];
        }
        Odometer walk = new Odometer(sorted, unit);
        for (int index = 0; index < joint.length; index++, walk.next()) {
            if (joint[index] > 0) {
                // In sparse mode the row is the key's rank among occurring configurations,
                // matching rankConfigurations' ordering by value.
                int row = dense ? (int) walk.key : Arrays.binarySearch(keys, walk.key);
                counts[row][walk.digits[childAt]] = joint[index];
            }
        }
        return counts;
    }

    /**
     * The values the value index holds. Zero before an index has been built.
     */
    long treeHeld() {
        return adTree == null ? 0 : adTree.heldValues();
    }

    /**
     * The value index, built once on first use and then kept.
     */
    private AdTree tree() {
        // Double-checked locking; the volatile field makes a tree built under the lock visible to
        // readers that skip it.
        AdTree tree = adTree;
        if (tree == null) {
            synchronized (this) {
                tree = adTree;
                if (tree == null) {
                    tree = new AdTree(columns, arity(), rowCount, AdTree.budgetFor(rowCount, columns.length));
                    adTree = tree;
                }
            }
        }
        return tree;
    }

    private int[] arity() {
        int[] arity = new int[columns.length];
        for (int v = 0; v < arity.length; v++) {
            arity[v] = getStateCount(v);
        }
        return arity;
    }

    /**
     * What counting these families once each would cost, measured on a separate counting index.
     * After the first eight families the measurement stops once the work passes {@code 1e8}, and
     * the measured prefix is scaled up to all families.
     *
     * @return {@code {families, walkCells, tableCells, rowReads}}
     */
    double[] countedWork(int[] children, int[][] parentSets) {
        // A separate index built with the extra flag, so measuring never fills or changes the
        // cached one.
        AdTree counting = new AdTree(columns, arity(), rowCount,
                AdTree.budgetFor(rowCount, columns.length), true);
        double tableCells = 0;
        double rowReads = 0;
        int taken = 0;
        for (int i = 0; i < children.length; i++) {
            // At least eight families are always measured before the cut-off can apply.
            if (i >= 8 && counting.work() + tableCells + rowReads > 1e8) {
                // Enough measured; the rest is estimated from the prefix.
                break;
            }
            taken++;
            int[] parents = parentSets[i];
            long configurations = configurationCount(parents);
            int states = getStateCount(children[i]);
            int[][] counts = treeCounts(counting, children[i], parents, prefersDense(configurations));
            if (counts != null) {
                // Dense cells plus a walk over the occurring rows; the 2.0 weights allocation and
                // fill.
                tableCells += (double) configurations * states + 2.0 * counts.length * states;
            } else {
                rowReads += (double) rowCount * (1 + parents.length);
                tableCells += 2.0 * Math.min(configurations, rowCount) * states;
            }
        }
        // Example: 100 families with 20 measured scale each total by 5.
        double scale = taken == 0 ? 0 : (double) children.length / taken;
        return new double[]{children.length,
                counting.work() * scale, tableCells * scale, rowReads * scale};
    }

    /**
     * Steps through every cell of a family's contingency table in order, last variable fastest,
     * tracking each variable's state in {@code digits} and the parent configuration index in
     * {@code key}.
     */
    private final class Odometer {

        final int[] digits;
        private final int[] sizes;
        private final long[] unit;
        long key;

        Odometer(int[] sorted, long[] unit) {
            digits = new int[sorted.length];
            sizes = new int[sorted.length];
            for (int i = 0; i < sorted.length; i++) {
                sizes[i] = getStateCount(sorted[i]);
            }
            this.unit = unit;
        }

        void next() {
            for (int i = digits.length - 1; i >= 0; i--) {
                digits[i]++;
                key += unit[i];
                if (digits[i] < sizes[i]) {
                    return;
                }
                // On carry the digit wraps to 0 and the key drops by that digit's full span.
                key -= unit[i] * sizes[i];
                digits[i] = 0;
            }
        }
    }

    /**
     * The product of the variables' state counts, as a {@code long} because the configuration
     * space is measured before it is allowed to become an allocation. Saturates at
     * {@link Long#MAX_VALUE} rather than wrapping.
     */
    long configurationCount(int[] variables) {
        long configurations = 1;
        for (int variable : variables) {
            int states = getStateCount(variable);
            // Checking before multiplying keeps the product from wrapping; a zero state count is
            // treated as one here.
            if (configurations > Long.MAX_VALUE / Math.max(1, states)) {
                return Long.MAX_VALUE;
            }
            configurations *= states;
        }
        return configurations;
    }

    /**
     * Whether {@code configurations} rows of counts is a table worth holding in full rather than
     * a list of only the configurations that occurred.
     */
    boolean prefersDense(long configurations) {
        // Example: with 1000 rows, up to 4096 configurations stay dense; with 10000 rows, up to
        // 10000.
        return configurations <= Math.max(rowCount, DENSE_FLOOR);
    }

    /**
     * The configurations of {@code variables} that occur somewhere in the rows, as a dense index in
     * {@code [0, returned)} written into {@code rank}.
     * <p>
     * The ranks follow the order of the configurations with the last variable most significant.
     * They are built one variable at a time by relabelling within what has already been ranked, so
     * only configurations that occur are ever numbered.
     *
     * @param variables the variables whose configurations are ranked
     * @param rank filled with each row's configuration index, at least {@link #rowCount} long
     * @return the number of configurations that occur, at least one when there are rows
     */
    int rankConfigurations(int[] variables, int[] rank) {
        if (rowCount == 0) {
            return 0;
        }
        // Ranks start at 0 so the first pass, last variable, ranks by that variable alone.
        Arrays.fill(rank, 0, rowCount, 0);
        int distinct = 1;
        for (int p = variables.length - 1; p >= 0; p--) {
            int states = getStateCount(variables[p]);
            int[] column = columns[variables[p]];
            // As a long so distinct * states cannot overflow before the size test.
            long space = (long) distinct * states;
            if (space <= Math.max(RERANK_ARRAY_FLOOR, 8L * rowCount)) {
                // Relabel by marking what occurred and numbering it, a linear pass rather than a
                // sort; the marks array is bounded by the distinct ranks so far times the states.
                int[] relabel = new int[(int) space];
                for (int r = 0; r < rowCount; r++) {
                    relabel[rank[r] * states + column[r]] = 1;
                }
                int next = 0;
                for (int key = 0; key < relabel.length; key++) {
                    if (relabel[key] != 0) {
                        // Numbered from 1 so 0 still means unseen; the minus one below returns
                        // ranks to 0-based.
                        relabel[key] = ++next;
                    }
                }
                for (int r = 0; r < rowCount; r++) {
                    rank[r] = relabel[rank[r] * states + column[r]] - 1;
                }
                distinct = next;
            } else {
                // Sorted and deduplicated keys keep value order, so both branches give the same
                // ranks.
                long[] keys = new long[rowCount];
                for (int r = 0; r < rowCount; r++) {
                    keys[r] = (long) rank[r] * states + column[r];
                }
                long[] sorted = keys.clone();
                Arrays.sort(sorted);
                int unique = 0;
                for (int i = 0; i < sorted.length; i++) {
                    if (i == 0 || sorted[i] != sorted[i - 1]) {
                        sorted[unique++] = sorted[i];
                    }
                }
                for (int r = 0; r < rowCount; r++) {
                    rank[r] = Arrays.binarySearch(sorted, 0, unique, keys[r]);
                }
                distinct = unique;
            }
        }
        return distinct;
    }

    @Override
    public String toString() {
        int[] states = new int[getVariableCount()];
        for (int v = 0; v < states.length; v++) {
            states[v] = getStateCount(v);
        }
        return "DiscreteDataset(" + getVariableCount() + " variables, " + rowCount + " rows, states "
                + Arrays.toString(states) + ")";
    }

    /**
     * Configuration counts up to this, or up to the row count if larger, are held as a dense
     * table rather than as only the configurations that occur.
     */
    private static final int DENSE_FLOOR = 4096;

    /**
     * Where ranking switches from the mark-and-number relabelling, whose array grows with the
     * number of possible configurations, to a sort; the limit is this or eight per row, whichever
     * is larger.
     */
    private static final int RERANK_ARRAY_FLOOR = 1 << 16;

    /**
     * The largest dense parent-configuration table {@link #countJoint} will allocate for a single
     * child.
     */
    static final int MAX_PARENT_CONFIGURATIONS = 10_000_000;
}
