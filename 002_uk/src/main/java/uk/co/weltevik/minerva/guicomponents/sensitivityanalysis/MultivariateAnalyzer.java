package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.PhaseProgress;

/**
 * Multivariate analysis of query nodes of a network for a scenario: each node's mean, median and
 * variance, and for each pair of nodes their joint distribution, P(X = x, Y = y) = P(X = x)
 * P(Y = y | X = x), with Pearson's and Spearman's correlation over it. The model is calculated for
 * the scenario and once more for each possible state of each node as evidence (a continuous
 * node's range by its midpoint). A continuous node's values are the midpoints of its ranges,
 * another node's the positions of its states.
 */
public class MultivariateAnalyzer extends PhaseProgress {

	/** Mean, median and variance of the query nodes, by their ids. */
	public static Map<String, Double> Meanlst = new HashMap<>();
	/**
	 * Shared by every analyzer and keyed by the core node id. reset() leaves them.
	 */
	public static Map<String, Double> Medianlst = new HashMap<>();
	public static Map<String, Double> Varlst = new HashMap<>();
	/** Calculate the network alone, or with its ancestors; neither: every network. */
	public static boolean Localflag = true;
	public static boolean LocalAncestorflag = false;
	/** The simulation settings last applied to the model (tolerances, logging, iterations, sample size). */
	public static List MultivariateSimulationSettings = new ArrayList();
	public static boolean simulationSettingsChanged = false;

	/**
	 * Per pair, in the same order: the ids {X, Y}; the joint distribution, rows {state of Y, state
	 * of X, probability}; Pearson's and Spearman's correlation; rankstateslst is not filled.
	 */
	public List pairids = new ArrayList();
	public List BiDatalst = new ArrayList();
	public List pearsonlst = new ArrayList();
	public List spearmanlst = new ArrayList();
	public List rankstateslst = new ArrayList();
	public volatile boolean terminateProgressableTask;

	private final Model model;
	private final List scenarios = new ArrayList();
	private List sources;

	/** The analysis runs on the model given; the two paths (of the model's saved copies) are not used. */
	public MultivariateAnalyzer(Model model, String pathOriginal, String pathMultivariate) {
		// A placeholder total, replaced by setTotal in analyse.
		super(1);
		this.model = model;
	}

	public Model getConnectedModel() {
		return model;
	}

	public void addScenario(Scenario scenario) {
		scenarios.add(scenario);
	}

	public List getScenarios() {
		return scenarios;
	}

	/** The query nodes of the last analysis (NodeBNPairs), null before one. */
	public List getSources() {
		return sources;
	}

	public void reset() {
		scenarios.clear();
		sources = null;
		for (List l : new List[] { pairids, BiDatalst, pearsonlst, spearmanlst, rankstateslst }) l.clear();
		resetProgressableTask();
	}

	/**
	 * Analyses the query nodes (ids of nodes of the network) for the scenario; Model.Mul_nlst is
	 * set to their core nodes. False when the task was terminated.
	 */
	public boolean analyse(int ebnId, List queryset, int scenarioId) throws Exception {
		ExtendedBN ebn = model.getExtendedBN(ebnId);
		Scenario scenario = model.getScenarioList().getScenario(scenarioId);
		List<ExtendedNode> nodes = new ArrayList<>();
		sources = new ArrayList();
		Model.Mul_nlst = new CoreBNNodeList();
		// One step for the baseline, and one per state of each node. For example, nodes with 3 and
		// 4 states make 8.
		int length = 1;
		for (Object id : queryset) {
			ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier((String) id);
			nodes.add(n);
			sources.add(new NodeBNPair(ebn, n));
			Model.Mul_nlst.add(ebn.getConnBN().getNodeWithAltId(n.getConnNodeId()));
			length += n.getExtendedStates().size();
		}
		// rankstateslst is left as it is here; only reset() clears it.
		for (List l : new List[] { pairids, BiDatalst, pearsonlst, spearmanlst }) l.clear();
		setTotal(length);
		super.resetProgressableTask();
		try {
			List<DataPoint>[] base = calculate(ebn, scenario, null, null, nodes);
			for (int i = 0; i < nodes.size(); i++) {
				double[][] v = values(nodes.get(i), base[i]);
				double mean = 0, var = 0;
				// Assumes the probabilities sum to 1. For example, positions 0, 1, 2 with 0.2,
				// 0.5, 0.3 give a mean of 1.1 and a variance of 0.49.
				for (int k = 0; k < v.length; k++) mean += v[k][1] * v[k][0];
				for (int k = 0; k < v.length; k++) var += v[k][1] * (v[k][0] - mean) * (v[k][0] - mean);
				String id = nodes.get(i).getConnNodeId();
				Meanlst.put(id, mean);
				Varlst.put(id, var);
				Medianlst.put(id, median(v));
			}
			completeOne();
			// given[i].get(k): the marginals of every node given node i's k-th possible state
			List<List<DataPoint>[]>[] given = new List[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				given[i] = new ArrayList<>();
				for (DataPoint dp : base[i]) {
					// When terminated it returns false with partial results, and setDone still
					// runs.
					if (terminateProgressableTask) return false;
					// A state of probability 0 cannot be evidence. It is stored as null, and
					// pair() skips it.
					given[i].add(dp.getValue() > 0 ? calculate(ebn, scenario, nodes.get(i), dp, nodes) : null);
					completeOne();
				}
			}
			for (int i = 0; i < nodes.size(); i++) {
				// Pairs with i < j only, so n nodes give n(n-1)/2 entries, in this order, in each
				// result list.
				for (int j = i + 1; j < nodes.size(); j++) pair(nodes, base, given, i, j);
			}
			return true;
		} finally {
			setDone();
		}
	}

	/** The joint distribution and correlations of nodes i and j. */
	private void pair(List<ExtendedNode> nodes, List<DataPoint>[] base, List<List<DataPoint>[]>[] given, int i, int j) {
		ExtendedNode x = nodes.get(i), y = nodes.get(j);
		double[][] vx = values(x, base[i]);
		List<String[]> rows = new ArrayList<>();
		List<double[]> joint = new ArrayList<>(); // {x value, y value, probability}
		for (int a = 0; a < vx.length; a++) {
			if (given[i].get(a) == null) continue;
			List<DataPoint> py = given[i].get(a)[j];
			double[][] vy = values(y, py);
			for (int b = 0; b < vy.length; b++) {
				// P(X = a) * P(Y = b | X = a).
				double p = vx[a][1] * vy[b][1];
				rows.add(new String[] { label(y, py.get(b)), label(x, base[i].get(a)), String.valueOf(p) });
				joint.add(new double[] { vx[a][0], vy[b][0], p });
			}
		}
		pairids.add(new String[] { x.getConnNodeId(), y.getConnNodeId() });
		BiDatalst.add(rows.toArray(new String[0][]));
		pearsonlst.add(pearson(joint));
		List<double[]> ranks = new ArrayList<>();
		// Spearman's correlation is Pearson's correlation of the mid-ranks, weighted by the same
		// probabilities.
		Map<Double, Double> rx = ranks(joint, 0), ry = ranks(joint, 1);
		for (double[] e : joint) ranks.add(new double[] { rx.get(e[0]), ry.get(e[1]), e[2] });
		spearmanlst.add(pearson(ranks));
	}

	/** Pearson's correlation of the joint distribution {x, y, probability}; infinity when a variance is zero. */
	private static double pearson(List<double[]> joint) {
		double mx = 0, my = 0, sxy = 0, sxx = 0, syy = 0;
		for (double[] e : joint) {
			mx += e[2] * e[0];
			my += e[2] * e[1];
		}
		for (double[] e : joint) {
			sxy += e[2] * (e[0] - mx) * (e[1] - my);
			sxx += e[2] * (e[0] - mx) * (e[0] - mx);
			syy += e[2] * (e[1] - my) * (e[1] - my);
		}
		// A node with only one possible value has no variance and gets infinity, not NaN.
		return sxx <= 0 || syy <= 0 ? Double.POSITIVE_INFINITY : sxy / Math.sqrt(sxx * syy);
	}

	/** The mid-rank of each value of one coordinate: the probability below it and half its own. */
	private static Map<Double, Double> ranks(List<double[]> joint, int c) {
		// A TreeMap puts the values in ascending order, and equal values share one rank. For
		// example, probabilities 0.2, 0.5 and 0.3 give ranks 0.1, 0.45 and 0.85.
		TreeMap<Double, Double> p = new TreeMap<>();
		for (double[] e : joint) p.merge(e[c], e[2], Double::sum);
		Map<Double, Double> r = new HashMap<>();
		double below = 0;
		for (Map.Entry<Double, Double> e : p.entrySet()) {
			r.put(e.getKey(), below + e.getValue() / 2);
			below += e.getValue();
		}
		return r;
	}

	private static double median(double[][] v) {
		double c = 0;
		for (double[] e : v) {
			c += e[1];
			// The first value at which the cumulative probability reaches 0.5. For example, 0.2,
			// 0.5, 0.3 gives the second value.
			if (c >= 0.5) return e[0];
		}
		// When the probabilities sum to less than 0.5, the last value is returned.
		return v.length == 0 ? Double.NaN : v[v.length - 1][0];
	}

	/** {value, probability} of each point: a range's midpoint for a continuous node, else the state's position. */
	private static double[][] values(ExtendedNode n, List<DataPoint> points) {
		double[][] v = new double[points.size()][];
		for (int k = 0; k < v.length; k++) {
			DataPoint dp = points.get(k);
			double x = k;
			if (ExtendedNode.isRealContinuous(n) && dp instanceof IntervalDataPoint) {
				try {
					x = MathsHelper.scaleInfinities(((IntervalDataPoint) dp).getIntervalLowerBound(), ((IntervalDataPoint) dp).getIntervalUpperBound()).midPoint();
				} catch (Exception e) {
					// A range that cannot be scaled gives NaN, which carries into the mean,
					// variance and correlations.
					x = Double.NaN;
				}
			}
			v[k] = new double[] { x, dp.getValue() };
		}
		return v;
	}

	private static String label(ExtendedNode n, DataPoint dp) {
		if (ExtendedNode.isRealContinuous(n) && dp instanceof IntervalDataPoint)
			return ((IntervalDataPoint) dp).getIntervalLowerBound() + " - " + ((IntervalDataPoint) dp).getIntervalUpperBound();
		return dp.getLabel();
	}

	/** The marginals of the nodes for a copy of the scenario with the node's state (its point) as evidence. */
	private List<DataPoint>[] calculate(ExtendedBN ebn, Scenario scenario, ExtendedNode node, DataPoint state, List<ExtendedNode> nodes)
			throws Exception {
		// A copy, so the caller's scenario gets no evidence. It is removed from the model in
		// finally, even when the calculation throws.
		Scenario s = (Scenario) scenario.clone();
		s.addUserDefinedRevantExtendedBNIds(new int[] { ebn.getId() });
		if (node != null && ExtendedNode.isRealContinuous(node) && state instanceof IntervalDataPoint)
			s.addRealObservation(ebn.getId(), node.getId(), MathsHelper.scaleInfinities(((IntervalDataPoint) state).getIntervalLowerBound(),
					((IntervalDataPoint) state).getIntervalUpperBound()).midPoint());
		else if (node != null)
			s.addHardEvidenceObservation(ebn.getId(), node.getId(), state.getConnObjectId());
		model.addScenario(s, null);
		try {
			boolean local = Localflag || LocalAncestorflag;
			// When both flags are false, the network list is null. The last argument is true
			// unless Localflag is set.
			model.propagateDDAlgorithm(Collections.singletonList(s), local ? Collections.singletonList(ebn) : null, false, !Localflag);
			List<DataPoint>[] m = new List[nodes.size()];
			for (int i = 0; i < m.length; i++) m[i] = new ArrayList<>(model.getMarginalDataItem(s, ebn, nodes.get(i)).getDataset().getDataPoints());
			return m;
		} finally {
			model.removeScenario(s);
		}
	}

	/** The dialogs read the terminateProgressableTask field. */
	@Override
	public void terminateProgressableTask() {
		terminateProgressableTask = true;
	}

	@Override
	public void resetProgressableTask() {
		super.resetProgressableTask();
		terminateProgressableTask = false;
	}
}
