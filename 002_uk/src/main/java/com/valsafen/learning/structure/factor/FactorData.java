package com.valsafen.learning.structure.factor;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Continuous data for latent factor discovery.
 * 
 * <p>
 * Every column must be numeric. Values that look like binned intervals are refused
 * with an instruction to turn binning off in the Prepared Data node.
 * </p>
 * 
 * <p>
 * There is no complete-rows rule. Missing cells are {@code NaN}. Every column must vary
 * and have at least two values, and there must be at least three columns.
 * </p>
 */
public final class FactorData {
	
	/**
	 * Binned intervals such as {@code 1 - 2} or {@code -inf - 2}.
	 */
	private static final java.util.regex.Pattern BINNED = java.util.regex.Pattern.compile(
			"\\s*(-?[0-9.]+([eE][-+]?[0-9]+)?|-inf|-Infinity)\\s+-\\s+(-?[0-9.]+([eE][-+]?[0-9]+)?|inf|Infinity)\\s*");
	
	private final java.util.List<String> headers;
	private final java.util.List<double[]> rows;
	private final int missingCells;

	private FactorData(java.util.List<String> headers, java.util.List<double[]> rows, int missingCells) {
		// Both lists are wrapped read-only, but the double[] rows inside stay mutable through
		// rows().
		this.headers = java.util.Collections.unmodifiableList(headers);
		this.rows = java.util.Collections.unmodifiableList(rows);
		this.missingCells = missingCells;
	}

	/**
	 * Read continuous CSV data.
	 * 
	 * @param csv the CSV file
	 * @param separator the separator
	 * @param missingValue the token for a missing value
	 * @return data ready for {@link FactorDiscovery}
	 */
	public static FactorData read(java.nio.file.Path csv, String separator, String missingValue) {
		// Same as the transport form, reading from local disk.
		return read(com.valsafen.learning.structure.utility.RunFiles.disk(), csv, separator, missingValue);
	}

	/**
	 * Read continuous CSV data from wherever the run keeps its files.
	 * 
	 * @param files the transport
	 * @param csv the CSV file
	 * @param separator the separator
	 * @param missingValue the token for a missing value
	 * @return data ready for {@link FactorDiscovery}
	 */
	public static FactorData read(com.valsafen.learning.structure.utility.RunFiles files, java.nio.file.Path csv, String separator, String missingValue) {
		java.util.List<java.util.List<String>> table;
		try {
			table = files.readCsv(csv, separator);
		} catch (java.io.IOException ex) {
			throw new StructureLearningException("Unable to read data from file: " + csv, ex);
		}
		// The first row is the header, so fewer than two rows means no data at all.
		if (table.size() < 2) {
			throw new StructureLearningException("No data rows in " + csv);
		}
		java.util.List<String> headers = new java.util.ArrayList<String>();
		for (String h : table.get(0)) {
			// Headers are trimmed so without() and node names match regardless of padding around
			// separators.
			headers.add(h.trim());
		}
		return of(headers, table.subList(1, table.size()), missingValue);
	}

	/**
	 * Build from data already in memory.
	 * 
	 * @param headers the column names
	 * @param cells the rows
	 * @param missingValue the token for a missing value
	 * @return data ready for {@link FactorDiscovery}
	 */
	static FactorData of(java.util.List<String> headers, java.util.List<java.util.List<String>> cells, String missingValue) {
		int columns = headers.size();
		java.util.List<double[]> rows = new java.util.ArrayList<double[]>(cells.size());
		java.util.List<String> notNumeric = new java.util.ArrayList<String>();
		boolean[] bad = new boolean[columns];
		String binnedExample = null;
		int missing = 0;
		for (java.util.List<String> row : cells) {
			// A blank line is read as a single empty cell; it is skipped rather than counted as a
			// row of missing values.
			if (row.size() == 1 && row.get(0).trim().isEmpty()) {
				continue; // blank line
			}
			double[] values = new double[columns];
			for (int i = 0; i < columns; i++) {
				// A short row is padded with missing cells, so ragged rows never throw; extra
				// cells beyond the header count are ignored.
				String cell = i < row.size() ? row.get(i).trim() : missingValue;
				// An empty cell counts as missing even when the missing token is something else.
				if (cell.equals(missingValue) || cell.isEmpty()) {
					values[i] = Double.NaN;
					missing++;
				} else {
					try {
						values[i] = Double.parseDouble(cell);
						// parseDouble accepts "NaN" and "Infinity"; they are refused here so NaN
						// keeps meaning only a missing cell.
						if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
							throw new NumberFormatException();
						}
					} catch (NumberFormatException ex) {
						bad[i] = true;
						values[i] = Double.NaN;
						// Only the first binned-looking cell is kept, as the example for the
						// message.
						if (binnedExample == null && BINNED.matcher(cell).matches()) {
							binnedExample = cell;
						}
					}
				}
			}
			rows.add(values);
		}
		for (int i = 0; i < columns; i++) {
			if (bad[i]) {
				notNumeric.add(headers.get(i));
			}
		}
		// The binned message wins over the generic one whenever any failed cell looked like an
		// interval, even if other columns fail for other reasons.
		if (!notNumeric.isEmpty() && binnedExample != null) {
			throw new StructureLearningException("Latent factor discovery reads continuous measurements, but this data is binned (values such as '"
					+ binnedExample + "' in " + notNumeric.size() + " of " + columns
					+ " columns). Turn binning off in the Prepared Data node that feeds this one.");
		}
		if (!notNumeric.isEmpty()) {
			throw new StructureLearningException("Latent factor discovery reads continuous columns only; not numeric: "
					+ String.join(", ", notNumeric)
					+ ". Leave them out with a Prepared Data node, or use General or Regression Discovery.");
		}
		java.util.List<String> constant = new java.util.ArrayList<String>();
		for (int i = 0; i < columns; i++) {
			double first = Double.NaN;
			boolean varies = false;
			int seen = 0;
			// The scan stops at the first value that differs from the first observed one, so a
			// varying column costs little.
			for (double[] r : rows) {
				if (Double.isNaN(r[i])) {
					continue;
				}
				seen++;
				if (Double.isNaN(first)) {
					first = r[i];
				} else if (r[i] != first) {
					varies = true;
					break;
				}
			}
			// A column with zero or one observed value fails here as well as an all-equal one,
			// since seen < 2 cannot vary.
			if (!varies || seen < 2) {
				constant.add(headers.get(i));
			}
		}
		if (!constant.isEmpty()) {
			throw new StructureLearningException("Latent factor discovery needs every column to vary; constant or empty: "
					+ String.join(", ", constant));
		}
		// Checked last, so a two-column file with a constant column reports the constant column
		// first.
		if (columns < 3) {
			throw new StructureLearningException("Latent factor discovery needs at least 3 columns, got " + columns);
		}
		return new FactorData(headers, rows, missing);
	}

	/**
	 * Drop named columns.
	 * 
	 * @param columns the columns to drop
	 * @return the data without them, or {@code this} when there is nothing to drop
	 */
	public FactorData without(java.util.Collection<String> columns) {
		// Names not among the headers are ignored; when nothing matches, a new copy is still
		// built.
		if (columns.isEmpty()) {
			return this;
		}
		java.util.List<Integer> kept = new java.util.ArrayList<Integer>();
		java.util.List<String> keptHeaders = new java.util.ArrayList<String>();
		for (int i = 0; i < headers.size(); i++) {
			if (!columns.contains(headers.get(i))) {
				kept.add(i);
				keptHeaders.add(headers.get(i));
			}
		}
		java.util.List<double[]> keptRows = new java.util.ArrayList<double[]>(rows.size());
		// The missing count is recomputed over the kept columns only, so it matches the narrower
		// rows.
		int missing = 0;
		for (double[] row : rows) {
			double[] values = new double[kept.size()];
			for (int j = 0; j < values.length; j++) {
				values[j] = row[kept.get(j)];
				if (Double.isNaN(values[j])) {
					missing++;
				}
			}
			keptRows.add(values);
		}
		return new FactorData(keptHeaders, keptRows, missing);
	}
	
	public java.util.List<String> headers() {
		return headers;
	}
	
	public java.util.List<double[]> rows() {
		return rows;
	}
	
	public int columns() {
		return headers.size();
	}
	
	public int getMissingCells() {
		return missingCells;
	}
	
}
