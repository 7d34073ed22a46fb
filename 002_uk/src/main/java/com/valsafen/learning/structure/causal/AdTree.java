package com.valsafen.learning.structure.causal;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An AD-tree: a compressed index over a categorical dataset that counts, quickly, how often a given pattern occurs.
 *
 * <p>Structure scoring is dominated by one operation - counting how many rows match a combination of values in a set of columns. The
 * AD-tree answers each such query by descending a shared tree, rather than rescanning the data; the tree is built lazily as queries
 * arrive and shared between them.</p>
 *
 * <p>A node represents a set of rows. The root stands for all of them and stores just how many; every other node keeps its rows as an
 * explicit list. Each time a column is used to split a node it takes the <em>most common</em> value (the MCV optimisation) and stores a
 * child only for the other values. The MCV child is recovered by subtraction, which is what keeps the tree small.</p>
 *
 * <p>When a dataset is too large to index fully the tree is built {@link #budgetFor(int, int) capped}, and {@link #contingency(int[])}
 * returns {@code null} for a table that did not fit, leaving the caller to count it directly.</p>
 */
final class AdTree {

    /** At or below this many rows a node stops splitting and counts by direct scan. */
    static final int LEAF_ROWS = 64;

    /** How many values (summed over all nodes) the tree is allowed to hold for each cell of the dataset. */
    static final long HELD_PER_CELL = 8;

    /** A floor on the tree's budget, so very small heaps still get a useful amount of indexing. */
    static final long MIN_BUDGET = 1_000_000;

    /**
     * The tree may hold at most one value per this many ints the heap's maximum could hold. Letting more of the heap in buys a larger
     * tree and a larger speed-up, while letting less in keeps room for everything else.
     */
    static final long HEAP_SHARE = 16;

    /** The largest number of cells a single table may have; larger tables are not counted through the index. */
    static final int MAX_TABLE = 1 << 18;

    /**
     * Each column is indexed by row, and a row's value in column v must lie in 0..arity[v]-1,
     * since it is used directly as a count and cell index.
     */
    private final int[][] columns;
    private final int[] arity;
    private final Node root;
    /**
     * Shared across threads, so building a node reserves room with a compare-and-set and never by
     * a plain add.
     */
    private final AtomicLong held = new AtomicLong();
    private final long budget;
    private final boolean counting;

    /** How many cell operations the tree's lookups and table walks have performed. Only kept when counting. */
    private long work;

    /** How many cell operations the tree's lookups and table walks have performed - the part the index reduces. */
    long work() {
        return work;
    }

    /**
     * Indexes the given columns.
     *
     * @param columns the value-coded columns, one per variable
     * @param arity the number of states of each variable
     * @param rows the number of rows indexed (taken from the front of each column)
     * @param budget the most values the tree may hold in total; the tree's size is data-dependent and a full index of a wide dataset
     *     could be enormous
     */
    AdTree(int[][] columns, int[] arity, int rows, long budget) {
        this(columns, arity, rows, budget, false);
    }

    /** As {@link #AdTree(int[][], int[], int, long)}, optionally counting the cell operations performed. */
    AdTree(int[][] columns, int[] arity, int rows, long budget, boolean counting) {
        this.columns = columns;
        this.arity = arity;
        this.budget = budget;
        this.counting = counting;
        // The root keeps no row list, so the first split on any column works on rows 0..rows-1 in
        // order.
        this.root = new Node(rows, null, 0, columns.length);
    }

    /**
     * The budget appropriate for a dataset of the given shape: {@link #HELD_PER_CELL} values per cell, at least {@link #MIN_BUDGET},
     * and capped by the heap through {@link #HEAP_SHARE}.
     */
    static long budgetFor(int rows, int columns) {
        // The product is taken in long, so a large dataset cannot overflow int; for example
        // 100,000 rows by 50 columns asks for 40,000,000 values.
        long wanted = Math.max(AdTree.MIN_BUDGET, HELD_PER_CELL * (long)rows * columns);
        // The heap's bytes become ints at four bytes each, then a sixteenth of that; a 4 GiB heap
        // allows about 67 million values.
        long heapInts = Runtime.getRuntime().maxMemory() / 4 / HEAP_SHARE;
        // The heap cap can lower the budget but never below MIN_BUDGET, so a tiny heap still gets
        // a million values.
        return Math.min(wanted, Math.max(AdTree.MIN_BUDGET, heapInts));
    }

    /**
     * Counts every combination of the given variables over all the indexed rows.
     *
     * @param variables the column indices to count over; must be sorted ascending
     * @return the table indexed most-significant-first - the last variable varies fastest, first most slowly - or {@code null} where
     *     its cell count exceeds {@link #MAX_TABLE} or building it would exceed the tree's budget
     */
    int[] contingency(int[] variables) {
        // tail[i] is the number of cells spanned by variables i onwards, which is the stride of
        // variable i-1; tail[0] is the whole table size.
        int[] tail = new int[variables.length + 1];
        tail[variables.length] = 1;
        for (int i = variables.length - 1; i >= 0; i--) {
            // Sizes are checked as they are built, innermost first, so the product can never
            // overflow int before it is rejected.
            long size = (long)tail[i + 1] * arity[variables[i]];
            if (size > MAX_TABLE) {
                return null;
            }
            tail[i] = (int)size;
        }
        try {
            // An OverBudget thrown anywhere in the descent abandons the whole table; stored values
            // already reserved by earlier splits stay reserved.
            return table(variables, tail, 0, root);
        }
        catch (OverBudget ex) {
            return null;
        }
    }

    private int[] table(int[] variables, int[] tail, int at, Node node) {
        if (at == variables.length) {
            // No variables remain, so the node's row count is the only cell.
            return new int[]{node.count};
        }
        if (node.count <= LEAF_ROWS) {
            // Small enough that a direct scan is faster than descending further.
            return scan(variables, tail, at, node);
        }

        int variable = variables[at];
        // Splits on first use and caches the result, so later queries on the same node and
        // variable reuse it.
        Vary vary = node.vary(variable, this);
        int block = tail[at + 1];
        int[] out = new int[tail[at]];

        // The MCV's table is recovered by subtraction: it is whatever this node holds that its other children do not.
        int[] commonTable = table(variables, tail, at + 1, node);
        if (counting) {
            work += tail[at];
        }

        // A null child is either the most common value or a value with no rows here; both leave
        // their block zero, and the MCV block is filled after the loop.
        for (int value = 0; value < vary.children.length; value++) {
            Node child = vary.children[value];
            if (child == null) {
                continue;
            }
            int[] childTable = table(variables, tail, at + 1, child);
            if (counting) {
                work += 2L * block;   // building it, then taking it back off the common table
            }
            System.arraycopy(childTable, 0, out, value * block, block);
            for (int i = 0; i < block; i++) {
                commonTable[i] -= childTable[i];
            }
        }
        // Written last, after every other child's counts have been removed.
        System.arraycopy(commonTable, 0, out, vary.mostCommon * block, block);
        return out;
    }

    private int[] scan(int[] variables, int[] tail, int at, Node node) {
        int[] out = new int[tail[at]];
        int[][] cols = new int[variables.length - at][];
        int[] sizes = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = columns[variables[at + i]];
            sizes[i] = arity[variables[at + i]];
        }
        // The root has no row list, so its rows are 0..count-1.
        int count = node.rows == null ? node.count : node.rows.length;
        if (counting) {
            // Direct counting does one multiply-accumulate per (row, variable) - the work the index exists to avoid - and then a
            // pass over every cell of the table.
            work += (long)count * cols.length + out.length;
        }
        for (int r = 0; r < count; r++) {
            int row = node.rows == null ? r : node.rows[r];
            int cell = 0;
            for (int i = 0; i < cols.length; i++) {
                // Mixed-radix code, with the first variable most significant, matching the layout
                // of table: values (1,2) with arities (3,4) give cell 1*4+2 = 6.
                cell = cell * sizes[i] + cols[i][row];
            }
            out[cell]++;
        }
        return out;
    }

    /** How many values the tree is holding right now, summed over all nodes. */
    long heldValues() {
        return held.get();
    }

    /** Claims room for {@code values} more stored values, or returns false if that would exceed the budget. */
    private boolean reserve(long values) {
        long now;
        do {
            // Retries until no other thread moved the total between the read and the swap, so the
            // budget is never exceeded.
            now = held.get();
            if (now + values > budget) {
                return false;
            }
        } while (!held.compareAndSet(now, now + values));
        return true;
    }

    /** Thrown when a build would exceed its budget; carries no stack trace, because it is control flow. */
    private static final class OverBudget extends RuntimeException {
        private static final long serialVersionUID = 1L;
        static final OverBudget INSTANCE = new OverBudget();
        private OverBudget() {
            // Suppression and stack trace are turned off, which makes the single shared instance
            // cheap to throw and safe to reuse.
            super(null, null, false, false);
        }
    }

    /** A set of rows, identified either by a list of them or, at the root, just by how many there are. */
    private static final class Node {

        final int count;
        final int[] rows;       // null at the root, which stands for all rows
        final int firstColumn;  // columns below this are already fixed by the parents
        final AtomicReferenceArray<Vary> vary;

        Node(int count, int[] rows, int firstColumn, int columns) {
            this.count = count;
            this.rows = rows;
            this.firstColumn = firstColumn;
            // A node at or below LEAF_ROWS is always scanned and never split, so it has no split
            // table.
            this.vary = count <= LEAF_ROWS ? null : new AtomicReferenceArray<Vary>(columns - firstColumn);
        }

        Vary vary(int variable, AdTree tree) {
            // Offset by firstColumn because a node only splits on columns after the one that made
            // it, matching the sorted order of the variables.
            Vary vary = this.vary.get(variable - firstColumn);
            if (vary != null) {
                return vary;
            }
            vary = Vary.split(this, variable, tree);
            if (this.vary.compareAndSet(variable - firstColumn, null, vary)) {
                return vary;
            }
            // Another thread split this variable first; theirs is identical, so discard ours and use theirs.
            tree.held.addAndGet(-vary.held);
            return this.vary.get(variable - firstColumn);
        }
    }

    /**
     * The result of splitting a node on one variable: a child per value other than the most common one, and how many rows sit under
     * each. The most common value's own child is never built - that node holds whatever this one does not, so it is recovered by
     * subtraction instead, which is the whole point of the MCV optimisation.
     */
    private static final class Vary {

        final Node[] children;
        final int mostCommon;
        final long held;

        private Vary(Node[] children, int mostCommon, long held) {
            this.children = children;
            this.mostCommon = mostCommon;
            this.held = held;
        }

        static Vary split(Node parent, int variable, AdTree tree) {
            int[] column = tree.columns[variable];
            int arity = tree.arity[variable];
            int rows = parent.rows == null ? parent.count : parent.rows.length;

            if (tree.counting) {
                tree.work += 2L * rows + arity;   // read the column, scatter the rows, find the most common value
            }

            int[] counts = new int[arity];
            for (int r = 0; r < rows; r++) {
                counts[column[parent.rows == null ? r : parent.rows[r]]]++;
            }
            int mostCommon = 0;
            // Ties go to the lowest value, since only a strictly larger count replaces the current
            // choice.
            for (int v = 1; v < arity; v++) {
                if (counts[v] > counts[mostCommon]) {
                    mostCommon = v;
                }
            }

            // Only the non-most-common children are stored, so only those rows need a slot.
            long held = rows - counts[mostCommon];
            if (!tree.reserve(held)) {
                throw OverBudget.INSTANCE;
            }

            int[][] childRows = new int[arity][];
            for (int v = 0; v < arity; v++) {
                // Values with no rows get no array, so they leave no child node either.
                if (v != mostCommon && counts[v] > 0) {
                    childRows[v] = new int[counts[v]];
                }
            }
            int[] fill = new int[arity];
            for (int r = 0; r < rows; r++) {
                int row = parent.rows == null ? r : parent.rows[r];
                int value = column[row];
                if (childRows[value] != null) {
                    childRows[value][fill[value]++] = row;
                }
            }

            Node[] children = new Node[arity];
            for (int v = 0; v < arity; v++) {
                if (childRows[v] != null) {
                    // Children split only on later columns, since this variable and those before
                    // it are fixed for their rows.
                    children[v] = new Node(counts[v], childRows[v], variable + 1, tree.columns.length);
                }
            }
            return new Vary(children, mostCommon, held);
        }
    }
}
