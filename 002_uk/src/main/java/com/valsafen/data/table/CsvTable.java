package com.valsafen.data.table;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * A parsed CSV table: a header row plus data rows, exposed as a read-only grid
 * of text cells. Rows may be ragged — {@link #cell(int, int)} tolerates short
 * rows by returning the empty string.
 *
 * <p>Values are held as text. Numeric interpretation and missing-value
 * classification are left to the consumer.</p>
 */
public final class CsvTable {

    private final String[] headers;
    private final Rows rows;

    /** The recorded content identity, or null when none was set. */
    private volatile String contentKey;

    /**
     * The recorded content key of this table, of the form
     * {@code "sha256:<hex>"}, or null when none was set.
     */
    public String contentKey() {
        return contentKey;
    }

    /** Record the content identity of this table (fluent, for builders). */
    public CsvTable withContentKey(String key) {
        this.contentKey = key;
        return this;
    }

    /** The {@link #contentKey() content key} of a byte buffer, for callers that
     *  only have the raw bytes in hand. */
    public static String contentKeyOf(byte[] bytes) {
        return contentKeyOfSha256(contentDigest().digest(bytes));
    }

    /** An empty digest for a streaming import to feed its chunks into; finish
     *  with {@link #contentKeyOf(MessageDigest)}. */
    public static MessageDigest contentDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e); // required by the JDK spec
        }
    }

    /** The content key of a digest fed with a table's bytes. */
    public static String contentKeyOf(MessageDigest digest) {
        return contentKeyOfSha256(digest.digest());
    }

    private static String contentKeyOfSha256(byte[] sha256) {
        // The key is "sha256:" followed by 64 lower-case hex characters.
        return "sha256:" + HexFormat.of().formatHex(sha256);
    }

    /** Random access to ragged text cells: one row, one cell. */
    private interface Rows {

        int count();

        int length(int row);

        String cell(int row, int column);
    }

    /** One array per row. */
    private static final class ArrayRows implements Rows {

        private final String[][] rows;

        ArrayRows(String[][] rows) {
            this.rows = rows;
        }

        @Override
        public int count() {
            return rows.length;
        }

        @Override
        public int length(int row) {
            return rows[row].length;
        }

        @Override
        public String cell(int row, int column) {
            // Callers guard the column against the row length; direct indexing past it throws.
            return rows[row][column];
        }
    }

    /** A view over a typed table's columns. */
    private static final class TypedRows implements Rows {

        private final TypedTable table;

        TypedRows(TypedTable table) {
            this.table = table;
        }

        @Override
        public int count() {
            return table.rowCount();
        }

        @Override
        public int length(int row) {
            return table.rowLength(row);
        }

        @Override
        public String cell(int row, int column) {
            return table.column(column).text(row);
        }
    }

    /** A whole-row subset of another table. */
    private static final class SelectedRows implements Rows {

        private final CsvTable base;
        private final int[] map;

        SelectedRows(CsvTable base, int[] map) {
            this.base = base;
            this.map = map;
        }

        @Override
        public int count() {
            return map.length;
        }

        @Override
        public int length(int row) {
            return base.rowLength(map[row]);
        }

        @Override
        public String cell(int row, int column) {
            return base.cell(map[row], column);
        }
    }

    /** A whole-column subset of another table. */
    private static final class SelectedColumns implements Rows {

        private final CsvTable base;
        private final int[] map;

        SelectedColumns(CsvTable base, int[] map) {
            this.base = base;
            this.map = map;
        }

        @Override
        public int count() {
            return base.rowCount();
        }

        @Override
        public int length(int row) {
            // Every row reports the full selected width, so short base rows come back as empty
            // cells instead of being ragged.
            return map.length;
        }

        @Override
        public String cell(int row, int column) {
            return base.cell(row, map[column]);
        }
    }

    /** A table with some columns substituted. */
    private static final class ReplacedColumns implements Rows {

        private final CsvTable base;
        private final String[][] columns;
        private final int width;

        ReplacedColumns(CsvTable base, String[][] columns, int width) {
            this.base = base;
            this.columns = columns;
            this.width = width;
        }

        @Override
        public int count() {
            return base.rowCount();
        }

        @Override
        public int length(int row) {
            // Every row reports the header width, so short base rows are padded with empty cells.
            return width;
        }

        @Override
        public String cell(int row, int column) {
            // A null entry, or a column index past the replacement array, falls back to the base
            // table's cell.
            String[] replaced = column < columns.length ? columns[column] : null;
            return replaced != null ? replaced[row] : base.cell(row, column);
        }
    }

    /**
     * A ragged table over raw CSV bytes: cell start offsets resolved to text
     * on access, with pre-decoded text for quoted cells. An unquoted cell runs
     * up to the next comma or line break.
     */
    static final class ByteRows implements Rows {

        /** The CSV bytes. */
        private final byte[] bytes;

        /** Every cell's start offset in {@link #bytes}, row after row. */
        private final int[] starts;

        /** Index of each row's first cell in {@link #starts}, plus a final end index. */
        private final int[] rowStarts;

        /** The cells that were quoted, with their decoded text. */
        private final BitSet quoted;
        private final Map<Integer, String> quotedText;

        ByteRows(byte[] bytes, int[] starts, int[] rowStarts,
                BitSet quoted, Map<Integer, String> quotedText) {
            this.bytes = bytes;
            this.starts = starts;
            this.rowStarts = rowStarts;
            this.quoted = quoted;
            this.quotedText = quotedText;
        }

        @Override
        public int count() {
            // rowStarts holds one more entry than there are rows, the last marking the end, so
            // each row's length is a difference of neighbours.
            return rowStarts.length - 1;
        }

        @Override
        public int length(int row) {
            return rowStarts[row + 1] - rowStarts[row];
        }

        @Override
        public String cell(int row, int column) {
            // Cells are numbered across the whole table row by row, so the flat index is the row
            // start plus the column.
            int i = rowStarts[row] + column;
            if (quoted.get(i)) {
                return quotedText.get(i);
            }
            int start = starts[i];
            int end = start;
            while (end < bytes.length) {
                byte b = bytes[end];
                // An unquoted cell ends at the next comma, line feed or carriage return, so CRLF
                // endings leave no trailing carriage return.
                if (b == ',' || b == '\n' || b == '\r') {
                    break;
                }
                ++end;
            }
            // Text is decoded on each access, so repeated reads allocate new strings.
            return new String(bytes, start, end - start, StandardCharsets.UTF_8);
        }
    }

    /**
     * Create a table from a header row and data rows.
     *
     * @param headers header labels (not copied)
     * @param rows data rows, which may be ragged (not copied)
     */
    CsvTable(String[] headers, String[][] rows) {
        this(headers, (Rows) new ArrayRows(rows));
    }

    /** A table over raw CSV bytes (see {@link ByteRows}). */
    CsvTable(String[] headers, ByteRows rows) {
        this(headers, (Rows) rows);
    }

    private CsvTable(String[] headers, Rows rows) {
        this.headers = headers;
        this.rows = rows;
    }

    /** Defensive copies, for callers that mutate their arrays afterwards. */
    public static CsvTable of(String[] headers, String[][] rows) {
        String[][] r = new String[rows.length][];
        for (int i = 0; i < r.length; ++i) {
            // Rows are cloned one by one because the outer array copy would still share the inner
            // arrays.
            r[i] = rows[i].clone();
        }
        return new CsvTable(headers.clone(), r);
    }

    public static CsvTable of(List<String> headers, List<? extends List<String>> rows) {
        String[][] r = new String[rows.size()][];
        for (int i = 0; i < r.length; ++i) {
            r[i] = rows.get(i).toArray(new String[0]);
        }
        return new CsvTable(headers.toArray(new String[0]), r);
    }

    /** A view over a typed table, without copying out of the columns. */
    public static CsvTable of(TypedTable table) {
        return new CsvTable(table.headers().toArray(new String[0]), new TypedRows(table));
    }

    /** A table backed by another's storage with a subset of its rows. */
    public CsvTable selectRows(int[] rows) {
        // Indices are cloned but not checked; an out-of-range row fails only when read.
        return new CsvTable(headers, new SelectedRows(this, rows.clone()));
    }

    /** A table backed by another's storage with a subset of its columns. */
    public CsvTable selectColumns(int[] columns) {
        String[] h = new String[columns.length];
        for (int i = 0; i < h.length; ++i) {
            h[i] = headers[columns[i]];
        }
        return new CsvTable(h, new SelectedColumns(this, columns.clone()));
    }

    /**
     * A view of this table with some columns substituted.
     *
     * @param headers the resulting headers (defensively copied)
     * @param columns replacement cell arrays by column index; null keeps
     *        the source column
     */
    public CsvTable withColumns(String[] headers, String[][] columns) {
        for (String[] column : columns) {
            // Each replacement must have exactly one cell per row so ReplacedColumns can index it
            // directly by row.
            if (column != null && column.length != rowCount()) {
                throw new IllegalArgumentException("A replacing column has "
                    + column.length + " cells for " + rowCount() + " rows");
            }
        }
        // The column array is cloned, but its inner arrays stay shared with the caller.
        return new CsvTable(headers.clone(), new ReplacedColumns(this, columns.clone(),
            headers.length));
    }

    /** A freshly allocated copy of row {@code row}'s cells. */
    public String[] rowCopy(int row) {
        String[] out = new String[rows.length(row)];
        for (int c = 0; c < out.length; ++c) {
            out[c] = rows.cell(row, c);
        }
        return out;
    }

    /** Number of columns, taken from the header row. */
    public int columnCount() {
        return headers.length;
    }

    /** Number of data rows. */
    public int rowCount() {
        return rows.count();
    }

    /** Header labels as an unmodifiable list. */
    public List<String> headers() {
        return Collections.unmodifiableList(Arrays.asList(headers));
    }

    /** The header label for a 0-based column index. */
    public String header(int column) {
        return headers[column];
    }

    /** Length of a data row, before padding. */
    public int rowLength(int row) {
        return rows.length(row);
    }

    /**
     * The cell at a row and column. Columns beyond a short row's length return
     * the empty string.
     */
    public String cell(int row, int column) {
        // A column past a short row's end reads as empty rather than throwing.
        return column < rows.length(row) ? rows.cell(row, column) : "";
    }

    /**
     * A data row as an unmodifiable list of cells. Ragged rows are not padded;
     * indices past {@link #rowLength(int)} are out of bounds.
     */
    public List<String> row(int row) {
        // The length is captured once, so the view's size is fixed when it is created.
        int length = rows.length(row);
        return new AbstractList<>() {
            @Override
            public String get(int index) {
                if (index < 0 || index >= length) {
                    throw new IndexOutOfBoundsException(
                        "Index " + index + " out of bounds for length " + length);
                }
                return rows.cell(row, index);
            }

            @Override
            public int size() {
                return length;
            }
        };
    }
}
