package uk.co.weltevik.minerva.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.valsafen.api.util.CsvReader;

/**
 * Reads comma separated text into rows of fields, by CsvReader (quoted fields may hold commas,
 * line breaks and doubled quotes; blank lines are skipped).
 */
public class CSVReader {

	private final BufferedReader reader;

	public CSVReader(BufferedReader reader) {
		this.reader = reader;
	}

	/** Every row as a String[], and closes the reader. */
	public List readAll() throws IOException {
		try {
			List rows = new ArrayList();
			// Each row becomes a String[], which is the element type of the raw List returned.
			for (List<String> row : CsvReader.readCsv(reader, ",")) rows.add(row.toArray(new String[0]));
			return rows;
		} finally {
			// The reader is closed in finally, even when reading fails, so a second call cannot
			// read from it.
			reader.close();
		}
	}
}
