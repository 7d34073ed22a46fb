package com.valsafen.api.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads delimited text: fields may be quoted with {@code "}, a quoted field may hold the separator,
 * line breaks and doubled quotes. Blank lines are skipped.
 */
public final class CsvReader {

    private CsvReader() {
    }

    /** Every row, the header first. */
    public static List<List<String>> readCsv(BufferedReader reader, String separator) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        List<String> row;
        while ((row = readRow(reader, separator)) != null) {
            rows.add(row);
        }
        return rows;
    }

    /** The first row, or an empty list for empty input. */
    public static List<String> readHeaders(BufferedReader reader, String separator) throws IOException {
        List<String> row = readRow(reader, separator);
        return row == null ? new ArrayList<>() : row;
    }

    /** The next non-blank row, or null at the end of the input. */
    static List<String> readRow(BufferedReader reader, String separator) throws IOException {
        String line;
        do {
            line = reader.readLine();
            // Blank and whitespace-only lines are skipped, so row positions count non-blank rows
            // only.
            if (line == null) {
                return null;
            }
        } while (line.trim().isEmpty());
        // A leading byte-order mark is not part of the first field.
        if (line.startsWith("\uFEFF")) {
            // This check runs on every row read, not only the first.
            line = line.substring(1);
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (true) {
            if (i >= line.length()) {
                if (!quoted) {
                    break;
                }
                // A quoted field goes on over the line break.
                String next = reader.readLine();
                if (next == null) {
                    // Input that ends inside quotes keeps what was read as the last field instead
                    // of failing.
                    break;
                }
                // readLine drops the line ending, so a continued field always joins with \n,
                // whatever the file used.
                field.append('\n');
                line = next;
                i = 0;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote is one literal quote: "a""b" reads as a"b.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i += 2;
                    continue;
                }
                if (c == '"') {
                    // After the closing quote, the field is no longer quoted, so text that
                    // follows, as in "a"x, is appended as is.
                    quoted = false;
                } else {
                    field.append(c);
                }
                i++;
            } else if (c == '"' && field.toString().trim().isEmpty()) {
                quoted = true;
                field.setLength(0);
                i++;
            } else if (line.startsWith(separator, i)) {
                fields.add(field.toString());
                field.setLength(0);
                i += separator.length();
            } else {
                field.append(c);
                i++;
            }
        }
        // The last field is always added, so a line ending in the separator gives a trailing empty
        // field.
        fields.add(field.toString());
        return fields;
    }
}
