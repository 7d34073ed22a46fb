package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * The results of a sensitivity analysis for one scenario. The target's states and marginals and
 * its summary statistics (the baseline) come from the scenario alone. For each source node,
 * sourcesDetails holds a map with its marginals ("MARGINALS", a MarginalDataItem), its states
 * ("INITIALSTATES") and, by each state calculated, the target's results given that state (read
 * through SensitivityAnalyser.getValueOf); sourceInitialStates, in the order of the sources, the
 * states its tornado bars span.
 */
public class SensitivityAnalysisScenarioData {

	public Scenario scenario;
	public List targetInitialStates;
	public DataSet targetDataSet;
	/**
	 * Keyed by source node. The inner maps are raw, so whoever reads them must cast the values.
	 */
	public HashMap<ExtendedNode, HashMap> sourcesDetails = new HashMap<ExtendedNode, HashMap>();
	/**
	 * There is one entry per source, in the same order as the sources.
	 */
	public List[] sourceInitialStates;

	/**
	 * These describe the target for the scenario alone, before any source state is set.
	 */
	public double baselineMean;
	public double baselineMedian;
	public double baselineVariance;
	public double baselineSD;
	public double baselineUP;
	public double baselineLP;
}
