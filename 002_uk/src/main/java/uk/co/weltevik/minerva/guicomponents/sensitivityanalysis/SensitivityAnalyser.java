package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.PhaseProgress;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Sensitivity of a target node to source nodes. For each scenario the model is calculated once
 * as it is (the baseline) and once for each possible state of each source entered as evidence (a
 * continuous source's range by its midpoint); the target's marginals in each case give its state
 * probabilities and, for a continuous target, its summary statistics. The analyser works on its
 * own copy of the model, its connected model.
 */
public class SensitivityAnalyser extends PhaseProgress {

	public static final double DEFAULT_WIDTH = 500;
	public static final double DEFAULT_HEIGHT = 300;
	public static final String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();
	/** Folder, under the application directory, of the report's images. */
	public static final String IMAGES_DIR = "SensitivityAnalysisImages/";
	/** The number of sources of the analysis last set up. */
	public static int sourceCount;
	/** Calculate the target's network alone, or with its ancestors; neither: every network. */
	public static boolean Localflag = true;
	public static boolean LocalAncestorflag = false;
	/** The simulation settings last applied to the connected model (tolerances, logging, iterations, sample size). */
	public static List SensitivitySimulationSettings = new ArrayList();
	public static boolean simulationSettingsChanged = false;

	public SensitivityAnalysisSettings settings = new SensitivityAnalysisSettings();
	public volatile boolean terminateProgressableTask;

	private final Model model;
	private NodeBNPair target;
	private List sources = new ArrayList();
	private final List scenarios = new ArrayList();
	private final List<SensitivityAnalysisScenarioData> scenarioData = new ArrayList<>();
	private RocGraphs rocGraphs;
	private TornadoGraphs tornadoGraphs;

	public SensitivityAnalyser(Model model) {
		super(1);
		Model copy = model;
		try {
			copy = Model.deepCopyInMemory(model);
		} catch (ModelException e) {
			e.printStackTrace(Logger.err());
		}
		this.model = copy;
	}

	public Model getConnectedModel() {
		return model;
	}

	/** The node of the connected model that is the given one. */
	private NodeBNPair connected(uk.co.weltevik.minerva.util.model.NodeBNPair p) {
		ExtendedBN ebn = model.getExtendedBNList().getExtendedBNWithID(p.getBN().getId());
		// The node is looked up in the copy by its network id and core node id, which must match
		// between the two models.
		return new NodeBNPair(ebn, ebn.getExtendedNodeWithUniqueIdentifier(p.getNode().getConnNodeId()));
	}

	public void setTarget(uk.co.weltevik.minerva.util.model.NodeBNPair target) {
		this.target = connected(target);
	}

	public NodeBNPair getTarget() {
		return target;
	}

	public void setSources(List sourceList) {
		sources = new ArrayList();
		for (Object p : sourceList) sources.add(connected((uk.co.weltevik.minerva.util.model.NodeBNPair) p));
		// Static, so it holds the count of whichever analyser set its sources last.
		sourceCount = sources.size();
	}

	public List getSources() {
		return sources;
	}

	public void addScenario(Scenario scenario) {
		scenarios.add(scenario);
	}

	public List getScenarios() {
		return scenarios;
	}

	public List<SensitivityAnalysisScenarioData> getScenarioData() {
		return scenarioData;
	}

	/** Forgets the target, sources, scenarios and results. */
	public void reset() {
		target = null;
		sources = new ArrayList();
		scenarios.clear();
		scenarioData.clear();
		resetProgressableTask();
	}

	/** Calculates the results for every scenario; false when the task was terminated. */
	public boolean analyse() throws Exception {
		scenarioData.clear();
		super.resetProgressableTask();
		List<ExtendedNode> all = new ArrayList<>();
		all.add(target.getNode());
		// One step per baseline, and one per source state, for each scenario. For example, 2
		// scenarios with sources of 3 and 5 states make 2 + 2 * 8 = 18.
		int length = scenarios.size();
		for (Object p : sources) {
			all.add(((NodeBNPair) p).getNode());
			length += scenarios.size() * ((NodeBNPair) p).getNode().getExtendedStates().size();
		}
		setTotal(length);
		try {
			for (Object o : scenarios) {
				Scenario scenario = (Scenario) o;
				SensitivityAnalysisScenarioData d = new SensitivityAnalysisScenarioData();
				d.scenario = scenario;
				Map<ExtendedNode, MarginalDataItem> base = calculate(scenario, null, null, all);
				completeOne();
				d.targetInitialStates = new ArrayList(target.getNode().getExtendedStates());
				d.targetDataSet = base.get(target.getNode()).getDataset();
				// Sized here, but filled by calculateSummaryStatistics, which must run afterwards.
				d.sourceInitialStates = new List[sources.size()];
				for (Object p : sources) {
					ExtendedNode source = ((NodeBNPair) p).getNode();
					MarginalDataItem marginals = base.get(source);
					List states = new ArrayList(source.getExtendedStates());
					// One map holds "MARGINALS", "INITIALSTATES" and a result map for each
					// possible ExtendedState.
					HashMap details = new HashMap();
					details.put("MARGINALS", marginals);
					details.put("INITIALSTATES", states);
					for (Object s : states) {
						if (terminateProgressableTask) return false;
						// A state the scenario makes impossible is not calculated and has no
						// result, so getValueOf gives NaN or 0 for it. Its step still counts, so
						// progress reaches the total.
						if (probability(marginals.getDataset(), (ExtendedState) s) > 0) {
							HashMap result = new HashMap();
							// The target is first in `all`, so this is the target alone.
							result.put("MARGINALS", calculate(scenario, source, (ExtendedState) s, all.subList(0, 1)).get(target.getNode()));
							details.put(s, result);
						}
						completeOne();
					}
					d.sourcesDetails.put(source, details);
				}
				scenarioData.add(d);
			}
			calculateSummaryStatistics();
			return true;
		} finally {
			setDone();
		}
	}

	private static double probability(DataSet ds, ExtendedState s) {
		for (Object o : ds.getDataPoints())
			if (((DataPoint) o).getConnObjectId() == s.getId()) return ((DataPoint) o).getValue();
		return 0;
	}

	/**
	 * The marginals of the nodes when the model is calculated for a copy of the scenario with the
	 * source's state as evidence (none when the source is null).
	 */
	private Map<ExtendedNode, MarginalDataItem> calculate(Scenario scenario, ExtendedNode source, ExtendedState state,
			List<ExtendedNode> nodes) throws Exception {
		ExtendedBN ebn = target.getBN();
		Scenario s = (Scenario) scenario.clone();
		s.addUserDefinedRevantExtendedBNIds(new int[] { ebn.getId() });
		// Evidence is entered under the target's network id. A continuous source is observed at
		// its range's midpoint; any other source is given its state as hard evidence.
		if (source != null && ExtendedNode.isRealContinuous(source))
			s.addRealObservation(ebn.getId(), source.getId(), MathsHelper.scaleInfinities(state.getRange()).midPoint());
		else if (source != null)
			s.addHardEvidenceObservation(ebn.getId(), source.getId(), state.getId());
		model.addScenario(s, null);
		try {
			boolean local = Localflag || LocalAncestorflag;
			model.propagateDDAlgorithm(Collections.singletonList(s), local ? Collections.singletonList(ebn) : null, false, !Localflag);
			Map<ExtendedNode, MarginalDataItem> m = new HashMap<>();
			for (ExtendedNode n : nodes) m.put(n, model.getMarginalDataItem(s, ebn, n));
			return m;
		} finally {
			model.removeScenario(s);
		}
	}

	/**
	 * Works out, from the target's marginals, the summary statistics of a continuous target (for
	 * the baseline and for each source state), and the source states that the tornado
	 * percentiles take in.
	 */
	public void calculateSummaryStatistics() throws MinervaRangeException, MinervaIndexException {
		boolean continuous = ExtendedNode.isRealContinuous(target.getNode());
		// In the same order as the array that statistics returns.
		String[] types = { "@MEAN", "@MEDIAN", "@VARIANCE", "@STDEV", "@UPPERP", "@LOWERP" };
		for (SensitivityAnalysisScenarioData d : scenarioData) {
			if (continuous) {
				double[] b = statistics(d.targetDataSet, settings.upperPercentile, settings.lowerPercentile);
				d.baselineMean = b[0];
				d.baselineMedian = b[1];
				d.baselineVariance = b[2];
				d.baselineSD = b[3];
				d.baselineUP = b[4];
				d.baselineLP = b[5];
			}
			for (int i = 0; i < sources.size(); i++) {
				ExtendedNode source = ((NodeBNPair) sources.get(i)).getNode();
				HashMap details = d.sourcesDetails.get(source);
				List states = (List) details.get("INITIALSTATES");
				for (Object s : states) {
					Map result = (Map) details.get(s);
					// A state without a result, or a target that is not continuous, gets no
					// statistics.
					if (result == null || !continuous) continue;
					double[] v = statistics(((MarginalDataItem) result.get("MARGINALS")).getDataset(), settings.upperPercentile,
							settings.lowerPercentile);
					for (int t = 0; t < types.length; t++) result.put(types[t], v[t]);
				}
				// Every run starts from all the states, so the statistics can be worked out again
				// after the settings change.
				d.sourceInitialStates[i] = states;
				// Only for a continuous source, and only when the tornado percentiles are narrower
				// than 0 to 100.
				if (ExtendedNode.isRealContinuous(source) && (settings.lowerPercentileTornado > 0 || settings.upperPercentileTornado < 100)) {
					double[] range = statistics(((MarginalDataItem) details.get("MARGINALS")).getDataset(),
							settings.upperPercentileTornado, settings.lowerPercentileTornado);
					d.sourceInitialStates[i] = new ArrayList();
					for (Object s : states) {
						double mid = MathsHelper.scaleInfinities(((ExtendedState) s).getRange()).midPoint();
						// Keeps the states whose midpoint lies between the lower and upper tornado
						// percentiles of the source's baseline marginal.
						if (mid >= range[5] && mid <= range[4]) d.sourceInitialStates[i].add(s);
					}
				}
			}
		}
	}

	/** Mean, median, variance, standard deviation, upper and lower percentile of a numeric marginal. */
	private static double[] statistics(DataSet ds, double upper, double lower) throws MinervaRangeException, MinervaIndexException {
		List points = ds.getDataPoints();
		double[] p = new double[points.size()], x = new double[points.size()];
		Range[] r = new Range[points.size()];
		for (int i = 0; i < p.length; i++) {
			// Every point must be an interval, so this is used for continuous nodes only.
			IntervalDataPoint dp = (IntervalDataPoint) points.get(i);
			r[i] = MathsHelper.scaleInfinities(dp.getIntervalLowerBound(), dp.getIntervalUpperBound());
			x[i] = r[i].midPoint();
			p[i] = dp.getValue();
		}
		double variance = MathsHelper.variance(p, x);
		// The mean and variance come from the midpoints; the percentiles come from the ranges.
		return new double[] { MathsHelper.mean(p, x), MathsHelper.percentile(50, p, r), variance, Math.sqrt(variance),
				MathsHelper.percentile(upper, p, r), MathsHelper.percentile(lower, p, r) };
	}

	/**
	 * The probability of the target's state given the source's state, or a summary statistic
	 * ("@MEAN", "@MEDIAN", "@VARIANCE", "@STDEV", "@UPPERP", "@LOWERP") of a continuous target given
	 * it. A source state without a result (impossible in the scenario) gives NaN, or 0 with useZero.
	 */
	public static double getValueOf(HashMap srcDetails, ExtendedNode targetNode, ExtendedState targetState, ExtendedState sourceState,
			boolean useZero) {
		Map result = (Map) srcDetails.get(sourceState);
		if (result != null) return probability(((MarginalDataItem) result.get("MARGINALS")).getDataset(), targetState);
		return useZero ? 0 : Double.NaN;
	}

	public static double getValueOf(HashMap srcDetails, String type, ExtendedState sourceState, boolean useZero) {
		Map result = (Map) srcDetails.get(sourceState);
		Object v = result == null ? null : result.get(type);
		// A missing result, or a statistic never worked out (a target that is not continuous),
		// gives 0 or NaN.
		return v instanceof Double ? (Double) v : useZero ? 0 : Double.NaN;
	}

	/** Draws the response and tornado charts (as set) of the scenario's results. */
	public void generateGraphs(SensitivityAnalysisScenarioData d) throws MinervaIndexException {
		// Both are made again on every call. The getters give null before the first call.
		rocGraphs = new RocGraphs(target, sources, settings);
		if (settings.outputROC) rocGraphs.generateAllROCGraphs(d);
		tornadoGraphs = new TornadoGraphs(target, sources, settings);
		if (settings.outputTornados) tornadoGraphs.generateAllTornados(d);
	}

	public RocGraphs getRocGraphs() {
		return rocGraphs;
	}

	public TornadoGraphs getTornadoGraphs() {
		return tornadoGraphs;
	}

	/** Writes the report to the preview page of SensitivityAnalysisHTMLWriter, with its images. */
	public void writeHtml() throws MinervaIndexException {
		new File(APPLICATION_DIRECTORY + File.separator + IMAGES_DIR).mkdirs();
		try {
			// A failed write is logged, not thrown.
			Files.write(Paths.get(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH),
					SensitivityAnalysisHTMLWriter.generateHtml(this).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace(Logger.err());
		}
	}

	/** The dialogs read the terminateProgressableTask field. */
	@Override
	public void terminateProgressableTask() {
		// The analysis loop checks this flag between calculations, so stopping waits for the
		// current one.
		terminateProgressableTask = true;
	}

	@Override
	public void resetProgressableTask() {
		super.resetProgressableTask();
		terminateProgressableTask = false;
	}
}
