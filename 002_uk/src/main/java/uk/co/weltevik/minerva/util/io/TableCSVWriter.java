/*
 * One shared instance reads column names and cell values through JTable and hands each as a
 * String[] row to CSVWriter, with commas and double quotes.
 */
package uk.co.weltevik.minerva.util.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JTable;

/**
 * Exports the contents of a table, as shown, to a CSV file: the column names, then each row.
 */
public class TableCSVWriter {

	private static final TableCSVWriter INSTANCE = new TableCSVWriter();

	private TableCSVWriter() {
	}

	public static TableCSVWriter getInstance() {
		return INSTANCE;
	}

	public void export(String fileName, JTable table) throws IOException {
		// Closing the writer flushes it and throws IOException if any write failed; FileWriter
		// encodes with the platform default charset.
		try (CSVWriter writer = new CSVWriter(new BufferedWriter(new FileWriter(fileName)))) {
			int columns = table.getColumnCount();
			String[] row = new String[columns];
			for (int c = 0; c < columns; c++) row[c] = table.getColumnName(c);
			writer.writeNext(row);
			for (int r = 0; r < table.getRowCount(); r++) {
				row = new String[columns];
				for (int c = 0; c < columns; c++) {
					Object value = table.getValueAt(r, c);
					// A null cell is written as an empty quoted field.
					row[c] = value == null ? "" : value.toString();
				}
				writer.writeNext(row);
			}
		}
	}
}
