/*
 * Runs a Markov consistency check of each listed model against one dataset and records one JSON
 * entry per model it checks. parseOptions fills the fields, and getInputLabels declares the models
 * and the data source as inputs. execute loads the table once, then for each model that finished
 * with success or warning: CheckedData matches model variables to columns by header name and
 * refuses unmeasured variables or gaps, an optional baseline is calibrated, the check runs, and
 * statistics, verdict and worst facts go into the entry. A refusal or error becomes an
 * unsuccessful entry rather than ending the loop, and the node's status is then derived from the
 * mix of outcomes.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.CausalGraphs;
import com.valsafen.learning.structure.causal.ConditionalGaussianSimulation;
import com.valsafen.learning.structure.causal.IndependenceTest;
import com.valsafen.learning.structure.causal.MarkovCheck;
import com.valsafen.learning.structure.causal.MixedDataset;
import com.valsafen.learning.structure.causal.ModelSimulation;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether a network is consistent with the data it should represent.
 *
 * <p>Parameters: {@code models} (model nodes to examine), {@code dataSource} (a
 * DATA_SOURCE), {@code significanceLevel}, {@code factSet} (localMarkov or
 * markovBlanket), {@code bootstrapDraws} (draws for the calibration baseline),
 * {@code worstFactsReported}. Output: a JSON array, one entry per examined model.</p>
 */
public class MarkovCheckNode extends EvaluationNode {

	/**
	 * Model labels in option order. A label listed twice is checked twice and gives two entries,
	 * although getInputLabels declares it only once.
	 */
	private final List<String> models = new ArrayList<>();
	private String dataSource;
	private double significanceLevel = 0.05;
	private String factSet = "localMarkov";
	private int worstFactsReported = 5;
	/**
	 * Values below 2 turn calibration off, and the entry then reports calibration "none".
	 */
	private int bootstrapDraws = 20;

	@Override
	public String getSubType() {
		return "markovCheck";
	}

	@Override
	public void parseOptions(JSONObject jOptions) {
		// Labels are appended to the existing list, and org.json's getString throws for an element
		// that is not a string.
		JSONArray jModels = jOptions.optJSONArray("models");
		if (jModels != null) {
			for (int i = 0; i < jModels.length(); i++) {
				models.add(jModels.getString(i));
			}
		}
		// An empty data source is left out of the input labels by getInputLabels.
		dataSource = jOptions.optString("dataSource", "");
		significanceLevel = jOptions.optDouble("significanceLevel", 0.05);
		factSet = jOptions.optString("factSet", "localMarkov");
		worstFactsReported = jOptions.optInt("worstFactsReported", 5);
		bootstrapDraws = jOptions.optInt("bootstrapDraws", 20);
		parseOutputFileOptions(jOptions);
	}

	@Override
	public Set<String> getInputLabels() {
		// The LinkedHashSet keeps the models in option order, adds the data source last and
		// collapses duplicate labels.
		Set<String> labels = new LinkedHashSet<>(models);
		if (dataSource != null && !dataSource.isEmpty()) {
			labels.add(dataSource);
		}
		return labels;
	}

	@Override
	public void execute(GraphExecutionContext ctx) {
		try {
			DataSourceNode dsNode = requireDataSource(ctx, dataSource);
			Path dataPath = dsNode.resolvedPath(ctx);

			// The table is read once and shared by every model checked below.
			CsvTable table = ctx.files().table(dataPath);

			// The match ignores case, and any other value, including a misspelling, selects the
			// local Markov facts.
			MarkovCheck.FactSet chosenSet = "markovBlanket".equalsIgnoreCase(factSet)
					? MarkovCheck.FactSet.MARKOV_BLANKET : MarkovCheck.FactSet.LOCAL_MARKOV;

			JSONArray results = new JSONArray();
			// These two flags, not the length of the results, decide the status set after the
			// loop.
			boolean anySuccess = false;
			boolean anyFailure = false;

			for (String modelLabel : models) {
				GraphNode parent = ctx.getNode(modelLabel);
				// A skipped model gets no entry at all, so it counts as neither success nor
				// failure.
				if (!(parent instanceof ModelNode)
						|| (parent.getStatus() != Status.success && parent.getStatus() != Status.warning)) {
					BLogger.logConditional("Skipping model '" + modelLabel + "' for Markov check (not available or failed)");
					continue;
				}

				JSONObject entry = new JSONObject();
				entry.put("modelLabel", modelLabel);
				try {
					Model model = ctx.files().loadModel(ctx.modelPath(modelLabel));
					CheckedData checked = CheckedData.of(model, table, dataPath.toString());
					MarkovCheck check = new MarkovCheck(checked.graph, checked.test(significanceLevel))
							.withFactSet(chosenSet)
							.withSignificanceLevel(significanceLevel);
					String calibration = "none";
					// calibrate configures the check object itself, so it runs before run()
					// produces the report.
					if (bootstrapDraws >= 2) {
						calibration = checked.calibrate(check, bootstrapDraws, model, entry);
					}
					MarkovCheck.Report report = check.run();
					List<String> names = checked.graph.getVariableNames();

					entry.put("success", true);
					entry.put("data", checked.kind());
					entry.put("calibration", calibration);
					entry.put("rows", checked.rows());
					entry.put("variables", names.size());
					entry.put("independencesTested", report.getIndependences().size());
					entry.put("dependencesTested", report.getDependences().size());
					entry.put("notComputable", report.getSkippedCount());
					putFinite(entry, "falseRejectionRate", report.getFalseRejectionRate());
					putFinite(entry, "expectedRejectionRate", report.getNullRejectionRate());
					putFinite(entry, "power", report.getPower());
					putFinite(entry, "uniformityPValue", report.getUniformityPValue());
					entry.put("calibrated", report.isCalibrated());
					putFinite(entry, "fisherStatistic", report.getFisherStatistic());
					putFinite(entry, "andersonDarling", report.getAndersonDarling());
					putFinite(entry, "andersonDarlingPValue", report.getAndersonDarlingPValue());
					entry.put("verdict", verdictOf(report));
					entry.put("summary", new JSONArray(report.describe()));
					entry.put("significanceLevel", significanceLevel);
					entry.put("minimumPower", 0.6);
					entry.put("factSet", chosenSet == MarkovCheck.FactSet.MARKOV_BLANKET ? "markovBlanket" : "localMarkov");
					entry.put("graphExtended", report.wasExtended());
					entry.put("worstFacts", worstClaims(report, names));
					anySuccess = true;
				}
				catch (Refusal refusal) {
					anyFailure = true;
					entry.put("success", false);
					entry.put("refusal", refusal.reason);
					entry.put("facts", refusal.facts);
					entry.put("message", refusal.getMessage());
					BLogger.logConditional("Markov check refused '" + modelLabel + "': " + refusal.getMessage());
				}
				catch (Exception ex) {
					anyFailure = true;
					entry.put("success", false);
					entry.put("message", friendlyMessage(ex));
					BLogger.logConditional("Markov check failed for '" + modelLabel + "': " + ex.getMessage());
					BLogger.logThrowableIfDebug(ex);
				}
				// Added for successes and failures alike, so every model that was not skipped has
				// exactly one entry.
				results.put(entry);
			}

			Path evalPath = getEvalPath(ctx);
			ctx.files().write(evalPath, results.toString().getBytes());
			writeOutputFileIfRequested(ctx, results);

			setResult(results);
			// Examples: two successes and one refusal give warning; a single failed entry fails
			// with that entry's own message. If every model was skipped, results is empty and the
			// last branch reports "All Markov checks failed".
			if (anySuccess && !anyFailure) {
				setStatus(Status.success);
			}
			else if (anySuccess) {
				setStatus(Status.warning);
				setStatusMessage("Some Markov checks failed");
			}
			else if (results.length() == 1) {
				failWith(results.getJSONObject(0).optString("message", "The Markov check failed"), null);
			}
			else {
				failWith("All Markov checks failed", null);
			}
		}
		catch (Exception ex) {
			// This covers steps outside the per-model loop: resolving the data source, reading the
			// table and writing the output.
			failWith("Markov check failed: " + friendlyMessage(ex), ex);
		}
	}

	/** Stores a statistic as a number only where a number was obtained (JSONObject.put(String, double) rejects non-finite values). */
	private static void putFinite(JSONObject entry, String key, double value) {
		if (Double.isFinite(value)) {
			entry.put(key, value);
		}
	}

	/** Names the conditional independences the data pushes furthest towards dependence. */
	private JSONArray worstClaims(MarkovCheck.Report report, List<String> names) {
		JSONArray out = new JSONArray();
		// Fact variables are indices into the graph's variable names, so names must be the list
		// from the same graph the check ran on.
		for (MarkovCheck.Tested tested : report.worstFacts(worstFactsReported)) {
			JSONArray given = new JSONArray();
			for (int z : tested.getFact().getConditioning()) {
				given.put(names.get(z));
			}
			out.put(new JSONObject()
					.put("x", names.get(tested.getFact().getX()))
					.put("y", names.get(tested.getFact().getY()))
					.put("given", given)
					.put("pValue", tested.getPValue()));
		}
		return out;
	}

	/** Contradicted at 0.05; consistent only where independences were tested with enough power; otherwise inconclusive. */
	private static String verdictOf(MarkovCheck.Report report) {
		// Contradiction is tested first, so a contradicted report is never called inconclusive. An
		// uncontradicted report with no independences tested stays inconclusive whatever its
		// power.
		if (report.contradicted(0.05)) {
			return "contradicted";
		}
		if (report.getIndependences().isEmpty()) {
			return "inconclusive";
		}
		return report.hasPower() ? "consistent" : "inconclusive";
	}

	@Override
	protected List<List<Object>> toCsvRows(JSONArray results) {
		List<List<Object>> rows = new ArrayList<>();
		// This header has 14 columns, and the row built below keeps the same order. A key absent
		// from an entry (a refused model, or a statistic skipped by putFinite) gives null through
		// opt.
		rows.add(Arrays.<Object>asList("modelLabel", "success", "data", "calibration", "verdict",
				"independencesTested", "dependencesTested", "falseRejectionRate", "power",
				"uniformityPValue", "calibrated", "fisherStatistic", "andersonDarling", "andersonDarlingPValue"));
		for (int i = 0; i < results.length(); i++) {
			// Elements that are not JSON objects are skipped rather than producing a row.
			JSONObject entry = results.optJSONObject(i);
			if (entry != null) {
				rows.add(Arrays.<Object>asList(
						entry.optString("modelLabel"),
						entry.optBoolean("success"),
						entry.opt("data"),
						entry.opt("calibration"),
						entry.opt("verdict"),
						entry.opt("independencesTested"),
						entry.opt("dependencesTested"),
						entry.opt("falseRejectionRate"),
						entry.opt("power"),
						entry.opt("uniformityPValue"),
						entry.opt("calibrated"),
						entry.opt("fisherStatistic"),
						entry.opt("andersonDarling"),
						entry.opt("andersonDarlingPValue")
				));
			}
		}
		return rows;
	}

	public List<String> getModels() { return models; }
	public String getDataSource() { return dataSource; }

	/**
	 * Why a Markov check is not run on a particular dataset; the reason goes into
	 * the result.
	 */
	static final class Refusal extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/**
		 * A short code, "unmeasured" or "gaps", stored in the entry as refusal.
		 */
		final String reason;
		/**
		 * The offending variable or column names, under "variables" or "columns".
		 */
		final JSONObject facts;

		Refusal(String reason, JSONObject facts, String message) {
			super(message);
			this.reason = reason;
			this.facts = facts;
		}
	}

	/**
	 * The variables of a model as they occur in a dataset.
	 *
	 * <p>Columns are located by their name, so no reliance is placed on the column
	 * order of the file. Models with unmeasured variables and incomplete data are
	 * refused.</p>
	 */
	static final class CheckedData {

		/** Seeds the model simulation behind the calibration baseline. */
		private static final long MODEL_TRIAL_SEED = 20261025L;

		/**
		 * Built against the dataset's variable names, so its indices match the data columns.
		 */
		final CausalGraph graph;
		private final MixedDataset data;

		private CheckedData(CausalGraph graph, MixedDataset data) {
			this.graph = graph;
			this.data = data;
		}

		static CheckedData of(Model model, CsvTable table, String name) {
			List<String> variables = CausalGraphs.fromModel(model).getVariableNames();
			// Keys are the header text with U+FEFF (the byte-order mark) removed and then trimmed.
			// putIfAbsent keeps the first of two columns with the same cleaned header.
			Map<String, Integer> byName = new HashMap<>();
			for (int c = 0; c < table.columnCount(); c++) {
				byName.putIfAbsent(table.header(c).replace("\uFEFF", "").trim(), c);
			}

			List<String> unmeasured = new ArrayList<>();
			// columns[v] is the table column for model variable v. Entries for unmeasured
			// variables stay 0, but the refusal below is thrown before they are used.
			int[] columns = new int[variables.size()];
			for (int v = 0; v < variables.size(); v++) {
				Integer column = byName.get(variables.get(v));
				if (column == null) {
					unmeasured.add(variables.get(v));
				}
				else {
					columns[v] = column;
				}
			}
			// All unmeasured variables are reported together rather than stopping at the first
			// one.
			if (!unmeasured.isEmpty()) {
				throw new Refusal("unmeasured",
						new JSONObject().put("variables", new JSONArray(unmeasured)),
						"The model has variables the data has no column for: " + String.join(", ", unmeasured)
								+ ". A Markov check can test claims about measured variables only.");
			}

			// Blank rows are dropped before the gap check, so a trailing empty line is not taken
			// for missing values. selectColumns puts the columns in model-variable order, and
			// columnsWithGaps relies on that when it names columns. Example: headers "B,A" with
			// variables [A, B] give columns [1, 0].
			CsvTable used = table.selectRows(nonBlankRows(table)).selectColumns(columns);
			List<String> withGaps = columnsWithGaps(used, variables);
			if (!withGaps.isEmpty()) {
				throw new Refusal("gaps",
						new JSONObject().put("columns", new JSONArray(withGaps)),
						"These columns have missing values: " + String.join(", ", withGaps)
								+ ". A Markov check needs complete data.");
			}

			MixedDataset data = MixedDataset.fromTable(used, name, null, 10, false);
			// The model is converted again here, this time against the dataset's variable names.
			return new CheckedData(CausalGraphs.fromModel(model, data.getVariableNames()), data);
		}

		/** The rows that hold any content; a trailing blank line is not an observation. */
		private static int[] nonBlankRows(CsvTable table) {
			// kept is sized for every row and trimmed afterwards. Example: rows "1,2", " , " and
			// "3,4" give [0, 2], since whitespace alone does not count as content.
			int[] kept = new int[table.rowCount()];
			int count = 0;
			for (int r = 0; r < table.rowCount(); r++) {
				for (int c = 0; c < table.columnCount(); c++) {
					if (!table.cell(r, c).trim().isEmpty()) {
						kept[count++] = r;
						break;
					}
				}
			}
			return Arrays.copyOf(kept, count);
		}

		private static List<String> columnsWithGaps(CsvTable table, List<String> names) {
			boolean[] gap = new boolean[table.columnCount()];
			for (int r = 0; r < table.rowCount(); r++) {
				for (int c = 0; c < gap.length; c++) {
					// A cell holding only whitespace counts as a gap. The OR keeps a column
					// flagged once any row has a gap there.
					gap[c] |= table.cell(r, c).trim().isEmpty();
				}
			}
			List<String> out = new ArrayList<>();
			for (int c = 0; c < gap.length; c++) {
				if (gap[c]) {
					out.add(names.get(c));
				}
			}
			return out;
		}

		String kind() {
			// Every column discrete gives categorical, every column continuous gives measurements,
			// and anything else gives mixed.
			return data.isAllDiscrete() ? "categorical"
					: data.isAllContinuous() ? "measurements" : "mixed";
		}

		int rows() {
			return data.getRowCount();
		}

		/** The independence test suited to what this dataset contains. */
		IndependenceTest test(double significanceLevel) {
			// This is the same MarkovCheck class that is imported, written with its full name.
			return com.valsafen.learning.structure.causal.MarkovCheck.testFor(data, significanceLevel);
		}

		/**
		 * Calibrates a check against simulations from the model where they can be
		 * made, and against refits to the data otherwise; categorical data is always
		 * refitted.
		 *
		 * @return {@code model} when the baseline was simulated from the model,
		 *     {@code refit} when it was a refit
		 */
		String calibrate(MarkovCheck check, int draws, Model model, JSONObject entry) {
			// Categorical data is handled first and never tries simulation from the model.
			if (data.isAllDiscrete()) {
				check.withParametricBootstrap(data.toDiscreteDataset(), draws);
				return "refit";
			}

			// With the fixed seed, the same model and data are simulated with the same seed on
			// each run.
			ModelSimulation.Outcome outcome = ModelSimulation.of(model, data, MODEL_TRIAL_SEED);
			if (outcome.getSimulation() != null) {
				check.withNullModel(outcome.getSimulation(), draws);
				return "model";
			}

			// This records in the result why the model baseline was not used before falling back
			// to a refit.
			entry.put("modelCalibrationSkipped", outcome.getReason());
			if (data.isAllContinuous()) {
				check.withParametricBootstrap(data, draws);
			}
			else {
				// Mixed data, which the parametric bootstrap branch above does not take, falls
				// back to a conditional Gaussian simulation fitted to the data.
				check.withNullModel(new ConditionalGaussianSimulation(data), draws);
			}
			return "refit";
		}
	}
}
