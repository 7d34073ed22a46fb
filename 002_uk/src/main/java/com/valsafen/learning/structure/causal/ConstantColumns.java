package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Columns that do not vary at all carry no relationship to learn, so they are split out and
 * their single values noted.
 */
final class ConstantColumns {

    /** Learnable columns, in original order. */
    final java.util.List<String> header;
    /** Rows restricted to {@link #header}, any other width kept as it was. */
    final java.util.List<java.util.List<String>> rows;
    /** Invariant column names to their single value. */
    final java.util.Map<String, String> constants;

    private ConstantColumns(java.util.List<String> header, java.util.List<java.util.List<String>> rows,
                            java.util.Map<String, String> constants) {
        this.header = header;
        this.rows = rows;
        this.constants = java.util.Collections.unmodifiableMap(constants);
    }

    /**
     * Splits the invariant columns out.
     *
     * A column counts as invariant only when every row holds the same non-blank value in it; a
     * blank or missing cell keeps the column. Rows whose width differs from the header are kept
     * unchanged.
     *
     * @throws StructureLearningException when no column varies
     */
    static ConstantColumns split(java.util.List<String> header, java.util.List<java.util.List<String>> rows) {
        final int n = header.size();
        final boolean[] constant = new boolean[n];
        final String[] value = new String[n];
        for (int i = 0; i < n; i++) {
            // With no rows at all, no column counts as constant.
            constant[i] = !rows.isEmpty();
            for (java.util.List<String> row : rows) {
                final String cell = i < row.size() && row.get(i) != null ? row.get(i).trim() : "";
                if (cell.isEmpty()) {
                    // A blank or missing cell means the column is not treated as constant.
                    constant[i] = false;
                    break;
                }
                if (value[i] == null) {
                    value[i] = cell;
                } else if (!value[i].equals(cell)) {
                    constant[i] = false;
                    break;
                }
            }
        }
        final java.util.Map<String, String> constants = new java.util.LinkedHashMap<>();
        final java.util.List<Integer> kept = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (constant[i]) {
                constants.put(header.get(i), value[i]);
            } else {
                kept.add(i);
            }
        }
        // Every column being constant is an error only when there are columns; an empty header
        // passes.
        if (kept.isEmpty() && n > 0) {
            throw new StructureLearningException("No column in the data varies: every one of "
                    + String.join(", ", header)
                    + " takes a single value throughout, so there is nothing to learn a structure from");
        }
        // With nothing removed, the caller's header and rows are returned as they are, not copied.
        if (constants.isEmpty()) {
            return new ConstantColumns(header, rows, constants);
        }
        final java.util.List<String> keptHeader = new java.util.ArrayList<>(kept.size());
        for (int i : kept) {
            keptHeader.add(header.get(i));
        }
        final java.util.List<java.util.List<String>> keptRows = new java.util.ArrayList<>(rows.size());
        for (java.util.List<String> row : rows) {
            // Rows of another width cannot be projected safely by index, so they stay as they are.
            if (row.size() != n) {
                keptRows.add(row);
                continue;
            }
            final java.util.List<String> out = new java.util.ArrayList<>(kept.size());
            for (int i : kept) {
                out.add(row.get(i));
            }
            keptRows.add(out);
        }
        return new ConstantColumns(keptHeader, keptRows, constants);
    }
}
