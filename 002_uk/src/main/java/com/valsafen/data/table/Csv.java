package com.valsafen.data.table;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes CSV text with the rules of {@link TypedTable#read}: a comma between cells, a
 * line feed, CR LF or lone CR between rows, quotes around a cell's text with a doubled quote for a
 * quote inside; the first row gives the headers.
 */
public final class Csv {

    private Csv() {
    }

    /** The UTF-8 bytes as a table; an unquoted cell is read from the bytes when it is asked for. */
    public static CsvTable parse(byte[] bytes) {
        Cells cells = new Cells(bytes);
        int fieldStart = 0;
        boolean inQuotes = false;
        int n = bytes.length;
        for (int i = 0; i < n; i++) {
            byte c = bytes[i];
            // Past the end, next is 0, which equals none of the bytes tested against it.
            byte next = i + 1 < n ? bytes[i + 1] : 0;
            if (inQuotes) {
                if (c != '"') {
                    cells.text.write(c);
                } else if (next == '"') {
                    cells.text.write('"');
                    i++;
                } else {
                    inQuotes = false;
                }
            } else if (c == '"') {
                // A quote outside quotes only switches mode, even in mid-cell; the text so far is
                // kept.
                if (!cells.quoted) {
                    cells.quoted = true;
                    // So ab"c,d" is read as the single cell abc,d.
                    cells.text.write(bytes, fieldStart, i - fieldStart);
                }
                inQuotes = true;
            } else if (c == ',' || c == '\n' || (c == '\r' && next != '\n')) {
                // The CR of a CR LF is not part of the cell.
                cells.endCell(fieldStart, c == '\n' && i > fieldStart && bytes[i - 1] == '\r' ? i - 1 : i);
                if (c != ',') {
                    cells.endRow();
                }
                fieldStart = i + 1;
            } else if (c == '\r') {
                continue; // CR LF ends the row on the LF
            } else if (cells.quoted) {
                // After the closing quote, further bytes up to the delimiter are appended to the
                // decoded text.
                cells.text.write(c);
            }
        }
        // A final row without a line break is kept, but a trailing line break adds no empty row.
        if ((cells.quoted ? cells.text.size() : n - fieldStart) > 0 || cells.inRow > 0) {
            cells.endCell(fieldStart, n);
            cells.endRow();
        }
        return cells.table();
    }

    /** Collects cell offsets row by row; the first row is decoded as the headers. */
    private static final class Cells {

        final byte[] bytes;
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        boolean quoted;
        int inRow;
        List<String> headerRow = new ArrayList<>();
        String[] headers;
        int[] starts = new int[16];
        int cellCount;
        int[] rowStarts = new int[16];
        int rowCount;
        final BitSet quotedCells = new BitSet();
        final Map<Integer, String> quotedText = new HashMap<>();

        Cells(byte[] bytes) {
            this.bytes = bytes;
        }

        void endCell(int start, int end) {
            // Header cells are decoded at once. Data cells store only their start offset, and
            // quoted ones also keep their decoded text by cell index.
            String decoded = quoted ? new String(text.toByteArray(), StandardCharsets.UTF_8) : null;
            if (headers == null) {
                headerRow.add(quoted ? decoded : new String(bytes, start, end - start, StandardCharsets.UTF_8));
            } else {
                if (cellCount == starts.length) {
                    starts = Arrays.copyOf(starts, TypedColumn.grow(starts.length, cellCount + 1));
                }
                if (quoted) {
                    quotedCells.set(cellCount);
                    quotedText.put(cellCount, decoded);
                }
                starts[cellCount++] = start;
            }
            quoted = false;
            text.reset();
            inRow++;
        }

        void endRow() {
            if (headers == null) {
                headers = headerRow.toArray(new String[0]);
            } else {
                // rowStarts[0] stays 0 and rowStarts[r + 1] is the cell count after row r, so row
                // r spans cells rowStarts[r] up to rowStarts[r + 1]. The array grows one slot
                // early because index rowCount + 1 is written.
                if (rowCount + 1 == rowStarts.length) {
                    rowStarts = Arrays.copyOf(rowStarts, TypedColumn.grow(rowStarts.length, rowCount + 2));
                }
                rowStarts[++rowCount] = cellCount;
            }
            inRow = 0;
        }

        CsvTable table() {
            // Trimmed to the rowCount + 1 boundaries in use.
            return new CsvTable(headers == null ? new String[0] : headers, new CsvTable.ByteRows(bytes,
                    starts, Arrays.copyOf(rowStarts, rowCount + 1), quotedCells, quotedText));
        }
    }

    /** The table as CSV text, every row ended by a line feed; a cell holding a comma, quote or
     *  line break is quoted. */
    public static String serialize(CsvTable table) {
        StringBuilder out = new StringBuilder();
        line(out, table.headers());
        for (int r = 0; r < table.rowCount(); r++) {
            line(out, table.row(r));
        }
        return out.toString();
    }

    private static void line(StringBuilder out, List<String> cells) {
        for (int c = 0; c < cells.size(); c++) {
            if (c > 0) {
                out.append(',');
            }
            String v = cells.get(c);
            // The same rule as when reading: a cell holding a comma, quote, LF or CR is quoted
            // with its quotes doubled, so it reads back as the same text.
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
                out.append('"').append(v.replace("\"", "\"\"")).append('"');
            } else {
                out.append(v);
            }
        }
        out.append('\n');
    }
}
