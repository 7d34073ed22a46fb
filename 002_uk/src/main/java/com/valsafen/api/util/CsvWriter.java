package com.valsafen.api.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Writes rows as delimited UTF-8 text, quoting the fields that need it. */
public final class CsvWriter {

    private CsvWriter() {
    }

    /** The rows as text: null cells are empty, each row ends with a line break. */
    public static String toText(List<List<Object>> rows, String separator) {
        StringBuilder sb = new StringBuilder();
        for (List<Object> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(field(row.get(i), separator));
            }
            // Every row, the last one included, ends with a bare line feed, never CR LF.
            sb.append('\n');
        }
        return sb.toString();
    }

    /** {@link #toText} as UTF-8 bytes. */
    public static byte[] toBytes(List<List<Object>> rows, String separator) {
        return toText(rows, separator).getBytes(StandardCharsets.UTF_8);
    }

    private static String field(Object value, String separator) {
        String s = value == null ? "" : String.valueOf(value);
        // A field is quoted when it holds the separator, a quote, LF or CR, and inner quotes are
        // doubled, so a"b becomes "a""b". Other fields, and null ones, pass through unchanged.
        if (s.contains(separator) || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}
