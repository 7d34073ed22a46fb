package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A dataset in which each variable is independently categorical or continuous.
 *
 * <p>Classification is automatic unless a variable is forced to be categorical: a variable
 * whose values are non-numeric is categorical, and so is a numeric variable with few distinct
 * values; anything else is continuous.
 *
 * <p>Categorical columns are held as state indices with their labels, continuous columns as
 * {@code double} arrays. Constant columns are rejected, because they carry no information
 * and scores cannot be computed for them.
 */
public class MixedDataset implements Dataset {

	/** A numeric column with at most this many distinct values is treated as categorical. */
	public static final int DEFAULT_MAX_DISCRETE_STATES = 10;

	private final List<String> variableNames;
	private final Map<String, Integer> indexByName;
	private final boolean[] discrete;
	private final double[][] continuousColumns;
	private final int[][] discreteColumns;
	private final List<List<String>> stateLabels;
	private final int rowCount;

	/** Columns that were flat in the data and left out of the analysis. */
	private Map<String, String> constantVariables = Collections.emptyMap();

	/**
	 * Only one of continuousColumns[v] and discreteColumns[v] is set for each variable, according
	 * to discrete[v]; the other stays null.
	 */
	private MixedDataset(List<String> variableNames, boolean[] discrete,
			double[][] continuousColumns, int[][] discreteColumns,
			List<List<String>> stateLabels, int rowCount) {
		this.variableNames = Collections.unmodifiableList(variableNames);
		this.discrete = discrete;
		this.continuousColumns = continuousColumns;
		this.discreteColumns = discreteColumns;
		this.stateLabels = Collections.unmodifiableList(stateLabels);
		this.rowCount = rowCount;
		// If two variables share a name, the later index wins, so indexOf returns the last one.
		this.indexByName = new LinkedHashMap<>();
		for (int i = 0; i < variableNames.size(); i++) {
			indexByName.put(variableNames.get(i), i);
		}
	}

	/**
	 * Builds a dataset from string rows, classifying each column as described on
	 * {@link MixedDataset}. A missing value is rejected.
	 * @param variableNames the column names
	 * @param rows one list of string values per row
	 * @return the mixed dataset
	 */
	public static MixedDataset fromRows(List<String> variableNames, List<List<String>> rows) {
		return fromRows(variableNames, rows, null, DEFAULT_MAX_DISCRETE_STATES);
	}

	/**
	 * Builds a dataset from string rows, treating {@code forcedDiscrete} variables as
	 * categorical and classifying the rest from the data.
	 * @param variableNames the column names
	 * @param rows one list of string values per row
	 * @param forcedDiscrete variables treated as categorical whatever they hold
	 * @param maxDiscreteStates a numeric column with at most this many distinct values is
	 *           categorical; {@code 0} keeps every numeric column continuous
	 * @return the mixed dataset
	 */
	public static MixedDataset fromRows(List<String> variableNames, List<List<String>> rows,
			java.util.Set<String> forcedDiscrete, int maxDiscreteStates) {
		int width = variableNames.size();
		if (rows.isEmpty()) {
			throw new StructureLearningException("The dataset has no rows");
		}
		if (width == 0) {
			throw new StructureLearningException("The dataset has no columns");
		}
		int rowCount = rows.size();

		boolean[] discrete = new boolean[width];
		double[][] continuousColumns = new double[width][];
		int[][] discreteColumns = new int[width][];
		List<List<String>> stateLabels = new ArrayList<>(width);

		for (int v = 0; v < width; v++) {
			List<String> values = new ArrayList<>(rowCount);
			for (int r = 0; r < rowCount; r++) {
				List<String> row = rows.get(r);
				// Row width is checked again for every column, so a short row fails on the first
				// column with its row number.
				if (row.size() != width) {
					throw new StructureLearningException("Row " + (r + 1) + " has " + row.size()
							+ " values but there are " + width + " variables");
				}
				// A null cell is read as empty, so it fails as a missing value rather than
				// throwing later.
				String cell = row.get(v) == null ? "" : row.get(v).trim();
				if (cell.isEmpty()) {
					throw new StructureLearningException("Variable '" + variableNames.get(v)
							+ "' has a missing value in row " + (r + 1)
							+ "; impute or drop it before learning");
				}
				values.add(cell);
			}

			Set<String> distinct = new LinkedHashSet<>(values);
			// A forced or non-numeric column is categorical; the count only classifies
			// columns that hold numbers.
			boolean forced = forcedDiscrete != null && forcedDiscrete.contains(variableNames.get(v));
			// A forced column is never parsed as numbers, so it stays categorical even when it
			// holds only numbers.
			boolean numeric = !forced && allNumeric(values);
			// With maxDiscreteStates 0 a numeric column is never categorical, since every column
			// that passes the checks below has at least two distinct values. With the default 10,
			// a column holding 1, 2 and 3 is categorical with three states.
			discrete[v] = !numeric || distinct.size() <= maxDiscreteStates;
			if (discrete[v]) {
				// Two states are the fewest a categorical column may have; a column with one label
				// would give a score with nothing to count.
				if (distinct.size() < 2) {
					throw new StructureLearningException("Variable '" + variableNames.get(v)
							+ "' never varies; it carries no information and cannot be scored");
				}
				// Codes follow first appearance in the rows, not sort order, so values "b, a, b"
				// become codes 1 → "b" as 0, "a" as 1.
				List<String> labels = new ArrayList<>(distinct);
				Map<String, Integer> codeByLabel = new LinkedHashMap<>();
				for (int i = 0; i < labels.size(); i++) {
					codeByLabel.put(labels.get(i), i);
				}
				int[] column = new int[rowCount];
				for (int r = 0; r < rowCount; r++) {
					column[r] = codeByLabel.get(values.get(r));
				}
				discreteColumns[v] = column;
				stateLabels.add(Collections.unmodifiableList(labels));
			} else {
				double[] column = new double[rowCount];
				for (int r = 0; r < rowCount; r++) {
					column[r] = Double.parseDouble(values.get(r));
				}
				// Values that all parse to the same double have zero variance, so "1" and "1.0"
				// together count as constant here even though they are distinct strings.
				if (variance(column) <= 0.0) {
					throw new StructureLearningException("Variable '" + variableNames.get(v)
							+ "' has zero variance; it carries no information and cannot be scored");
				}
				continuousColumns[v] = column;
				// A null placeholder keeps stateLabels indexed by variable, so getStateLabels and
				// getStateCount can use the same index as the columns.
				stateLabels.add(null);
			}
		}

		// The names are copied so that a caller changing its list afterwards cannot change this
		// dataset's names.
		return new MixedDataset(new ArrayList<>(variableNames), discrete, continuousColumns,
				discreteColumns, stateLabels, rowCount);
	}

	/**
	 * Reads a delimited file in which every column may be numeric or not.
	 * @param path the file path
	 * @param separator the column separator
	 * @return the mixed dataset
	 * @throws IOException if the file cannot be read
	 */
	public static MixedDataset fromCsv(Path path, char separator) throws IOException {
		return fromCsv(path, separator, null, DEFAULT_MAX_DISCRETE_STATES);
	}

	/**
	 * Reads a delimited file in which every column may be numeric, numeric with few
	 * distinct values, or text.
	 * @param path the file path
	 * @param separator the column separator
	 * @param forcedDiscrete variables treated as categorical whatever they hold
	 * @param maxDiscreteStates a numeric column with at most this many distinct values is
	 *           categorical
	 * @return the mixed dataset
	 * @throws IOException if the file cannot be read
	 */
	public static MixedDataset fromCsv(Path path, char separator,
			java.util.Set<String> forcedDiscrete, int maxDiscreteStates) throws IOException {
		return fromCsv(path, separator, forcedDiscrete, maxDiscreteStates, false);
	}

	/**
	 * Reads a delimited file in which every column may be numeric, numeric with few
	 * distinct values, or text.
	 * @param path the file path
	 * @param separator the column separator
	 * @param forcedDiscrete variables treated as categorical whatever they hold
	 * @param maxDiscreteStates a numeric column with at most this many distinct values is
	 *           categorical
	 * @param dropConstantColumns whether columns that never vary are left out of the analysis
	 *           and reported instead; {@code false} keeps the file's columns as they are and
	 *           makes a flat one fail the analysis
	 * @return the mixed dataset
	 * @throws IOException if the file cannot be read
	 */
	public static MixedDataset fromCsv(Path path, char separator,
			java.util.Set<String> forcedDiscrete, int maxDiscreteStates,
			boolean dropConstantColumns) throws IOException {
		// The file is read as UTF-8 whatever the platform default is.
		try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			return fromCsv(reader, path.getFileName().toString(), separator, forcedDiscrete,
					maxDiscreteStates, dropConstantColumns);
		}
	}

	private static MixedDataset fromCsv(BufferedReader reader, String name, char separator,
			java.util.Set<String> forcedDiscrete, int maxDiscreteStates, boolean dropConstantColumns)
			throws IOException {
		List<String> header = null;
		List<List<String>> rows = new ArrayList<>();
		// The first line that is not blank is the header and every other non-blank line is
		// a record; blank lines are skipped wherever they stand.
		String pattern = Pattern.quote(String.valueOf(separator));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// The separator is quoted so that a character such as '|' or '.' is matched literally
			// rather than as a regex. The limit -1 keeps trailing empty cells, so a row ending in
			// a separator keeps its full width and fails as a missing value instead of as a short
			// row.
			List<String> cells = Arrays.asList(line.split(pattern, -1));
			if (header == null) {
				header = new ArrayList<>();
				for (String cell : cells) {
					header.add(cell.trim());
				}
			} else {
				// Data cells are not trimmed here; fromRows trims each one when it reads it.
				rows.add(cells);
			}
		}
		if (header == null) {
			throw new StructureLearningException("File " + name + " is empty");
		}
		if (!dropConstantColumns) {
			return fromRows(header, rows, forcedDiscrete, maxDiscreteStates);
		}
		// Constant columns are taken out before fromRows runs, because fromRows rejects a column
		// that never varies.
		ConstantColumns split = ConstantColumns.split(header, rows);
		MixedDataset data = fromRows(split.header, split.rows, forcedDiscrete, maxDiscreteStates);
		// The constants are attached after construction, which is why this field is not final.
		data.constantVariables = split.constants;
		return data;
	}

	/**
	 * Builds a dataset from a {@link CsvTable}, dropping columns that carry a single value
	 * out of the analysis when asked to.
	 * @param table the table
	 * @param name a label for error messages
	 * @param forcedDiscrete variables treated as categorical whatever they hold
	 * @param maxDiscreteStates a numeric column with at most this many distinct values is
	 *           categorical
	 * @param dropConstantColumns whether columns that never vary are left out of the analysis
	 *           and reported instead; {@code false} keeps the file's columns as they are and
	 *           makes a flat one fail the analysis
	 * @return the mixed dataset
	 */
	public static MixedDataset fromTable(CsvTable table, String name,
			java.util.Set<String> forcedDiscrete, int maxDiscreteStates,
			boolean dropConstantColumns) {
		// The first non-blank line is the header; the indices of the other non-blank lines
		// are kept. A blank line is one with a single empty cell.
		List<List<String>> lines = DiscreteDataset.lines(table);
		List<String> header = null;
		// At most lines.size() indices are needed; the array is trimmed to count before use.
		int[] kept = new int[lines.size()];
		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			List<String> cells = lines.get(i);
			if (cells.size() == 1 && cells.get(0).trim().isEmpty()) {
				continue;
			}
			if (header == null) {
				header = new ArrayList<>();
				for (String cell : cells) {
					header.add(cell.trim());
				}
			} else {
				kept[count++] = i;
			}
		}
		if (header == null) {
			throw new StructureLearningException("File " + name + " is empty");
		}
		List<List<String>> rows = DiscreteDataset.linesAt(lines, java.util.Arrays.copyOf(kept, count));
		if (!dropConstantColumns) {
			return fromRows(header, rows, forcedDiscrete, maxDiscreteStates);
		}
		ConstantColumns split = ConstantColumns.split(header, rows);
		MixedDataset data = fromRows(split.header, split.rows, forcedDiscrete, maxDiscreteStates);
		data.constantVariables = split.constants;
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getConstantVariables() {
		return constantVariables;
	}

	/**
	 * Wraps an already encoded all-categorical dataset, sharing its columns.
	 * @param data the discrete dataset
	 * @return the equivalent mixed dataset
	 */
	public static MixedDataset fromDiscrete(DiscreteDataset data) {
		int width = data.getVariableCount();
		boolean[] discrete = new boolean[width];
		java.util.Arrays.fill(discrete, true);
		int[][] discreteColumns = new int[width][];
		List<List<String>> stateLabels = new ArrayList<>(width);
		for (int v = 0; v < width; v++) {
			// The columns and labels are shared with the discrete dataset, not copied, so a change
			// to one shows in the other.
			discreteColumns[v] = data.getColumn(v);
			stateLabels.add(data.getStateLabels(v));
		}
		return new MixedDataset(new ArrayList<>(data.getVariableNames()), discrete,
				new double[width][], discreteColumns, stateLabels, data.getRowCount());
	}

	private static boolean allNumeric(List<String> values) {
		for (String value : values) {
			try {
				double parsed = Double.parseDouble(value);
				// NaN and infinite values such as "NaN" or "Infinity" parse without error, but
				// they make a column non-numeric, so it is treated as categorical rather than
				// given a meaningless variance.
				if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
					return false;
				}
			} catch (NumberFormatException notANumber) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This is the population variance, dividing by n. The caller only tests whether it is above
	 * zero, so the choice between n and n-1 does not matter there.
	 */
	private static double variance(double[] column) {
		double mean = 0;
		for (double value : column) {
			mean += value;
		}
		mean = mean / column.length;
		double sum = 0;
		for (double value : column) {
			double centred = value - mean;
			sum += centred * centred;
		}
		return sum / column.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getVariableCount() {
		return variableNames.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getVariableNames() {
		return variableNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVariableName(int variable) {
		return variableNames.get(variable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int indexOf(String name) {
		Integer index = indexByName.get(name);
		return index == null ? -1 : index;
	}

	/**
	 * @param variable the variable index
	 * @return {@code true} if the variable is categorical, {@code false} if it is continuous
	 */
	@Override
	public boolean isDiscrete(int variable) {
		return discrete[variable];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStateCount(int variable) {
		// A continuous variable's label slot is null, so it is rejected here before that null
		// could be read.
		if (!discrete[variable]) {
			throw new IllegalArgumentException("'" + variableNames.get(variable)
					+ "' is continuous and has no state count");
		}
		return stateLabels.get(variable).size();
	}

	/**
	 * @param variable the variable index
	 * @return the state labels of a categorical variable
	 */
	public List<String> getStateLabels(int variable) {
		if (!discrete[variable]) {
			throw new IllegalArgumentException("'" + variableNames.get(variable)
					+ "' is continuous and has no states");
		}
		return stateLabels.get(variable);
	}

	/**
	 * @param variable the variable index
	 * @return the values of a continuous variable
	 */
	public double[] getContinuousColumn(int variable) {
		if (discrete[variable]) {
			throw new IllegalArgumentException("'" + variableNames.get(variable)
					+ "' is categorical; use getDiscreteColumn");
		}
		return continuousColumns[variable];
	}

	/**
	 * @param variable the variable index
	 * @return the state indices of a categorical variable
	 */
	public int[] getDiscreteColumn(int variable) {
		if (!discrete[variable]) {
			throw new IllegalArgumentException("'" + variableNames.get(variable)
					+ "' is continuous; use getContinuousColumn");
		}
		return discreteColumns[variable];
	}

	/**
	 * @return the number of categorical variables
	 */
	public int getDiscreteCount() {
		int count = 0;
		for (boolean d : discrete) {
			if (d) count++;
		}
		return count;
	}

	/**
	 * @return {@code true} if every variable is categorical
	 */
	public boolean isAllDiscrete() {
		return getDiscreteCount() == getVariableCount();
	}

	/**
	 * @return {@code true} if every variable is continuous
	 */
	public boolean isAllContinuous() {
		return getDiscreteCount() == 0;
	}

	/**
	 * Fails if any variable is categorical, naming them. Meant for algorithms that read
	 * every column as numbers and would otherwise read a categorical column's state codes
	 * as measurements.
	 * @param algorithmName the algorithm, as the user named it
	 */
	public void requireAllNumeric(String algorithmName) {
		if (isAllContinuous()) {
			return;
		}
		StringBuilder offenders = new StringBuilder();
		for (int v = 0; v < getVariableCount(); v++) {
			if (isDiscrete(v)) {
				offenders.append(offenders.length() == 0 ? "" : ", ").append(getVariableName(v));
			}
		}
		throw new IllegalArgumentException(algorithmName + " reads numeric columns "
				+ "only, and these are not numeric: " + offenders + ". If they hold numbers, read "
				+ "the data as all numeric rather than letting each column be decided on its own; "
				+ "if they hold labels, remove them from the search.");
	}

	/**
	 * Lists each variable with its type, for reporting.
	 * @return one descriptive line per variable
	 */
	public List<String> describeTypes() {
		List<String> lines = new ArrayList<>(getVariableCount());
		for (int v = 0; v < getVariableCount(); v++) {
			// getStateCount is called only for categorical variables, so it does not throw here.
			lines.add(variableNames.get(v) + ": "
					+ (discrete[v] ? "categorical, " + getStateCount(v) + " states" : "continuous"));
		}
		return lines;
	}

	/**
	 * Converts the categorical columns to a {@link DiscreteDataset}, for learners that only
	 * condition on categorical data. Continuous variables are dropped; callers that need
	 * them must keep the mixed dataset.
	 * @return a discrete dataset over the categorical columns
	 */
	public DiscreteDataset toDiscreteDataset() {
		List<String> names = new ArrayList<>();
		List<List<String>> rows = new ArrayList<>(rowCount);
		// Rows are built column by column, so every row is created empty before any column is
		// added.
		for (int r = 0; r < rowCount; r++) {
			rows.add(new ArrayList<String>());
		}
		for (int v = 0; v < getVariableCount(); v++) {
			if (!discrete[v]) {
				continue;
			}
			names.add(variableNames.get(v));
			List<String> labels = stateLabels.get(v);
			for (int r = 0; r < rowCount; r++) {
				rows.get(r).add(labels.get(discreteColumns[v][r]));
			}
		}
		if (names.isEmpty()) {
			throw new StructureLearningException("The dataset has no categorical variables");
		}
		DiscreteDataset out = DiscreteDataset.fromRows(names, rows);
		// The dropped constants are passed on so that the discrete dataset still reports them.
		out.setConstantVariables(constantVariables);
		return out;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "MixedDataset(" + getVariableCount() + " variables: "
				+ getDiscreteCount() + " categorical, "
				+ (getVariableCount() - getDiscreteCount()) + " continuous; "
				+ rowCount + " rows)";
	}
}
