package uk.co.weltevik.minerva.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * Writes rows of fields as delimited text, one line a row. Each field is put in quote characters
 * (doubling any inside it) unless the quote character is '\u0000'.
 */
public class CSVWriter implements Closeable {

	/** The quote character that means no quoting. */
	private static final char NO_QUOTE_CHARACTER = '\u0000';

	private final PrintWriter out;
	private final char separator;
	private final char quotechar;

	public CSVWriter(Writer writer) {
		this(writer, ',', '"');
	}

	public CSVWriter(Writer writer, char separator, char quotechar) {
		this.out = new PrintWriter(writer);
		this.separator = separator;
		this.quotechar = quotechar;
	}

	/** Writes one row; a null row is skipped and a null field is written empty. */
	public void writeNext(String[] row) {
		if (row == null) return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length; i++) {
			if (i > 0) sb.append(separator);
			String field = row[i] == null ? "" : row[i];
			if (quotechar == NO_QUOTE_CHARACTER) {
				sb.append(field);
			} else {
				String q = String.valueOf(quotechar);
				sb.append(quotechar).append(field.replace(q, q + q)).append(quotechar);
			}
		}
		out.write(sb.append('\n').toString());
	}

	/** Writes each String[] of the list as a row. */
	public void writeAll(List rows) {
		for (Object row : rows) writeNext((String[]) row);
	}

	public void flush() throws IOException {
		out.flush();
		if (out.checkError()) throw new IOException("The CSV data could not be written.");
	}

	public void close() throws IOException {
		flush();
		out.close();
	}
}
