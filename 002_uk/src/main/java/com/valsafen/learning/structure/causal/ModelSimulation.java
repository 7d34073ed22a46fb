package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.api.util.DataGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Draws data from a built model so the Markov tests can run against them.
 */
public final class ModelSimulation implements MarkovCheck.NullModel {

	private final Model model;
	private final List<String> names;
	private final Set<String> categorical;
	private final int rows;

	private ModelSimulation(Model model, MixedDataset data) {
		this.model = model;
		this.names = data.getVariableNames();
		this.categorical = categoricalNames(data);
		this.rows = data.getRowCount();
	}

	/**
	 * The outcome of building a simulation, which either is one or states why none can
	 * be made.
	 */
	public static final class Outcome {

		private final ModelSimulation simulation;
		private final String reason;

		private Outcome(ModelSimulation simulation, String reason) {
			this.simulation = simulation;
			this.reason = reason;
		}

		/**
		 * @return the simulation, or {@code null} when {@link #getReason()} explains why
		 *         there is none
		 */
		public ModelSimulation getSimulation() {
			return simulation;
		}

		/**
		 * @return why the reference could not be taken, or {@code null} when it could
		 */
		public String getReason() {
			return reason;
		}
	}

	/**
	 * Builds a simulation only when the model can stand in for the data: every variable
	 * in the data is in the model, with the same type, and every variable that varies in
	 * the data also varies when drawn from the model.
	 * @param model the reference model
	 * @param data the data being scored, which fixes the variables and their type
	 * @param seed seeds the draw
	 * @return the simulation, or the reason it was not taken
	 */
	public static Outcome of(Model model, MixedDataset data, long seed) {
		ModelSimulation simulation = new ModelSimulation(model, data);
		List<List<String>> raw;
		try {
			// At most 500 rows are drawn for the check, so it stays cheap on large data.
			raw = simulation.rawSample(new Random(seed), Math.min(data.getRowCount(), 500));
		} catch (RuntimeException ex) {
			return new Outcome(null, "its tables cannot be sampled: " + ex.getMessage());
		}
		for (int variable = 0; variable < data.getVariableCount(); variable++) {
			java.util.Set<String> seen = new java.util.HashSet<>();
			for (List<String> row : raw) {
				seen.add(row.get(variable));
			}
			// A variable that is already constant in the data is not held against the model when
			// it is constant in the draw too.
			if (seen.size() < 2 && varies(data, variable)) {
				return new Outcome(null, data.getVariableName(variable)
						+ " never varies in data drawn from the model, so its tables have"
						+ " not been learned");
			}
		}
		// Reading the draw typed as the data is also catches a variable of the wrong type.
		MixedDataset trial;
		try {
			trial = simulation.typed(raw);
		} catch (RuntimeException ex) {
			return new Outcome(null, "data drawn from it cannot be read as the data is: "
					+ ex.getMessage());
		}
		for (int variable = 0; variable < data.getVariableCount(); variable++) {
			String name = data.getVariableName(variable);
			int trialIndex = trial.indexOf(name);
			// trialIndex is never -1 here, since typed builds the trial dataset with exactly the
			// data's names.
			if (trial.isDiscrete(trialIndex) != data.isDiscrete(variable)) {
				return new Outcome(null, name + " is "
						+ (trial.isDiscrete(trialIndex) ? "categorical" : "numeric")
						+ " in the model and " + (data.isDiscrete(variable) ? "categorical" : "numeric")
						+ " in the data");
			}
		}
		return new Outcome(simulation, null);
	}

	@Override
	public MarkovCheck.Draws fit(CausalGraph dag) {
		// Each call draws as many rows as the data has and ignores the graph it is given; the draw
		// itself stands for the model.
		return (random, level) -> MarkovCheck.testFor(sample(random, rows), level);
	}

	private MixedDataset sample(Random random, int rowCount) {
		return typed(rawSample(random, rowCount));
	}

	private List<List<String>> rawSample(Random random, int rowCount) {
		// A new generator is seeded from the caller's Random, so repeated draws differ but one
		// seed reproduces the whole series.
		DataGenerator generator = new DataGenerator(new Random(random.nextLong()));
		List<List<String>> table = generator.generate(model, rowCount);
		List<String> header = table.get(0);
		// Map each data variable to its column in the generated table.
		int[] columns = new int[names.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = header.indexOf(names.get(i));
			if (columns[i] < 0) {
				throw new IllegalStateException(names.get(i) + " is not in the model's first network");
			}
		}
		List<List<String>> rows = new ArrayList<>(rowCount);
		// The first row of the generated table is the header, so the records start at index 1.
		for (List<String> line : table.subList(1, table.size())) {
			List<String> row = new ArrayList<>(columns.length);
			for (int c : columns) {
				row.add(line.get(c));
			}
			rows.add(row);
		}
		return rows;
	}

	private MixedDataset typed(List<List<String>> rows) {
		// The data's categorical variables are forced categorical; with a threshold of 0
		// every other numeric column reads as continuous, however few values it drew.
		return MixedDataset.fromRows(names, rows, categorical, 0);
	}

	private static java.util.Set<String> categoricalNames(MixedDataset data) {
		java.util.Set<String> out = new java.util.HashSet<>();
		for (int v = 0; v < data.getVariableCount(); v++) {
			if (data.isDiscrete(v)) {
				out.add(data.getVariableName(v));
			}
		}
		return out;
	}

	private static boolean varies(MixedDataset data, int v) {
		if (data.isDiscrete(v)) {
			int[] codes = data.getDiscreteColumn(v);
			for (int code : codes) {
				// Comparing each code with the first code tells whether the column varies without
				// building a set of values.
				if (code != codes[0]) {
					return true;
				}
			}
			return false;
		}
		double[] values = data.getContinuousColumn(v);
		for (double value : values) {
			if (value != values[0]) {
				return true;
			}
		}
		return false;
	}
}
