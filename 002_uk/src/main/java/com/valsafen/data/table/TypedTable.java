package com.valsafen.data.table;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A table read column by column, each column held as a {@link TypedColumn} rather than as one string
 * per cell.
 *
 * <p>Each column starts as a number column and is switched to a coded column once its contents call
 * for it. Every cell still reads back as it sat on the sheet.
 */
public final class TypedTable {

  private final String[] headers;

  private final List<TypedColumn> columns;

  private final int rowCount;

  /**
   * Saves one int per row for the common case of a rectangular table.
   */
  private final int[] rowLengths; // null when every row has the table's width

  private TypedTable(String[] headers, List<TypedColumn> columns, int rowCount, int[] rowLengths) {
    this.headers = headers;
    this.columns = columns;
    this.rowCount = rowCount;
    this.rowLengths = rowLengths;
  }

  public List<String> headers() {
    return Collections.unmodifiableList(Arrays.asList(headers));
  }

  public int rowCount() {
    return rowCount;
  }

  public int columnCount() {
    return columns.size();
  }

  public TypedColumn column(int c) {
    return columns.get(c);
  }

  /** The cell as it sat on the sheet; a cell short of the row is blank. */
  public String cell(int row, int column) {
    // Checking the row's own length keeps cells past a short row blank rather than the padding the
    // column holds.
    return column < rowLength(row) ? columns.get(column).text(row) : "";
  }

  public int rowLength(int row) {
    return rowLengths == null ? columns.size() : rowLengths[row];
  }

  /** The approximate memory the table takes. */
  public long approximateBytes() {
    // Four bytes per stored row length.
    long total = rowLengths == null ? 0 : 4L * rowLengths.length;
    for (TypedColumn c : columns) {
      total += c.approximateBytes();
    }
    return total;
  }

  /** The table as a {@link CsvTable} holding the same cells. */
  public CsvTable toCsvTable() {
    String[][] rows = new String[rowCount][];
    for (int r = 0; r < rowCount; r++) {
      String[] row = new String[rowLength(r)];
      for (int c = 0; c < row.length; c++) {
        // Only as many cells as the row had, so ragged rows come back ragged.
        row[c] = columns.get(c).text(r);
      }
      rows[r] = row;
    }
    return new CsvTable(headers.clone(), rows);
  }

  /** Reads a CSV file from disk. */
  public static TypedTable read(Path path) throws IOException {
    try (InputStream in = Files.newInputStream(path)) {
      return read(in);
    }
  }

  /** Reads CSV as UTF-8; bytes that cannot be decoded become replacement characters. The first row
   *  gives the headers. */
  public static TypedTable read(InputStream in) throws IOException {
    // Decoding errors become replacement characters instead of exceptions.
    Chars reader = new Chars(new InputStreamReader(in, StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)));
    Builder builder = new Builder();
    List<String> row = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean inQuotes = false;
    // One character of lookahead is held in next to spot a doubled quote and a CR LF pair.
    for (int c = reader.read(); c >= 0; ) {
      int next = reader.read();
      if (inQuotes) {
        if (c == '"') {
          if (next == '"') {
            field.append('"');
            // A doubled quote inside quotes is one literal quote; both characters are consumed.
            next = reader.read();
          } else {
            inQuotes = false;
          }
        } else {
          // Inside quotes commas and line breaks are kept as field text.
          field.append((char) c);
        }
      } else if (c == '"') {
        // A quote outside quotes only switches mode and is not kept, even in mid-field.
        inQuotes = true;
      } else if (c == ',') {
        row.add(field.toString());
        field.setLength(0);
      } else if (c == '\n') {
        endRow(builder, row, field);
      } else if (c == '\r') {
        // CR LF ends the row once, on the LF; a lone CR ends it by itself.
        if (next != '\n') {
          endRow(builder, row, field);
        }
      } else {
        field.append((char) c);
      }
      c = next;
    }
    // A final row without a line break is still kept, but a trailing newline adds no empty row.
    if (field.length() > 0 || !row.isEmpty()) {
      endRow(builder, row, field);
    }
    return builder.build();
  }

  // reads characters through a 64K buffer
  private static final class Chars {

    private final Reader in;

    private final char[] buffer = new char[1 << 16];

    private int at;

    private int end;

    Chars(Reader in) {
      this.in = in;
    }

    int read() throws IOException {
      if (at == end) {
        end = in.read(buffer, 0, buffer.length);
        at = 0;
        // A read of zero or end of stream ends the input.
        if (end <= 0) {
          end = 0;
          return -1;
        }
      }
      return buffer[at++];
    }
  }

  private static void endRow(Builder builder, List<String> row, StringBuilder field) {
    row.add(field.toString());
    field.setLength(0);
    // The builder copies the cells before the list is cleared and reused for the next row.
    builder.row(row);
    row.clear();
  }

  /** A typed copy of a {@link CsvTable}. */
  public static TypedTable of(CsvTable table) {
    Builder builder = new Builder();
    builder.headers = table.headers().toArray(new String[0]);
    for (int r = 0; r < table.rowCount(); r++) {
      builder.row(table.row(r));
    }
    return builder.build();
  }

  static final class Builder {

    private String[] headers;

    private final List<TypedColumn> columns = new ArrayList<>();

    private int rows;

    private int[] lengths = new int[0];

    private boolean ragged;

    void row(List<String> cells) {
      if (headers == null) {
        // The first row becomes the headers and adds no data row.
        headers = cells.toArray(new String[0]);
        return;
      }
      int n = cells.size();
      // Earlier rows get blanks so every column keeps one cell per row.
      while (columns.size() < n) { // a row wider than any before: new column, blank for earlier rows
        NumberColumn added = new NumberColumn();
        for (int r = 0; r < rows; r++) {
          added.append("");
        }
        columns.add(added);
      }
      for (int c = 0; c < columns.size(); c++) {
        TypedColumn column = columns.get(c);
        // Columns past the end of a short row get a blank, while lengths still records the true
        // width.
        column.append(c < n ? cells.get(c) : "");
        if (column instanceof NumberColumn && ((NumberColumn) column).irregular()) {
          // The switch happens as soon as the number column reports it, so it never holds content
          // it cannot keep.
          columns.set(c, CodedColumn.of(column)); // switch to a coded column
        }
      }
      if (rows == lengths.length) {
        lengths = Arrays.copyOf(lengths, TypedColumn.grow(lengths.length, rows + 1));
      }
      lengths[rows++] = n;
    }

    TypedTable build() {
      if (headers == null) {
        headers = new String[0];
      }
      int width = columns.size();
      // Headers wider than every data row still get a column, all blank.
      while (width < headers.length) {
        NumberColumn added = new NumberColumn();
        for (int r = 0; r < rows; r++) {
          added.append("");
        }
        columns.add(added);
        width++;
      }
      for (int c = 0; c < width; c++) {
        TypedColumn column = columns.get(c);
        // Checked only once all rows are in, since the share of text is known only at the end.
        if (column instanceof NumberColumn && ((NumberColumn) column).mostlyText()) {
          columns.set(c, CodedColumn.of(column));
        }
      }
      for (int r = 0; r < rows && !ragged; r++) {
        ragged = lengths[r] != width;
      }
      // Lengths are kept only if some row differs from the final width.
      return new TypedTable(headers, columns, rows, ragged ? Arrays.copyOf(lengths, rows) : null);
    }
  }
}
