package uk.co.weltevik.minerva.guicomponents.valueofinformation;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minerva.util.model.PhaseProgress;

/**
 * Value of information of uncertainty nodes for a decision, from the expected value of a utility
 * node: EMV, the best over the decision's states of E(U | D = d); for each uncertainty node X,
 * EV|PI = sum over x of P(X = x) times the best over d of E(U | D = d, X = x), and EV(P)PI, how
 * much EV|PI improves on EMV. The expectations are calculations of the model for the scenario.
 */
public class VOIAnalyser extends PhaseProgress {

	private final Model model;
	private final Scenario scenario;
	private final NodeBNPair decisionNode;
	private final List<NodeBNPair> uncertaintyNodes;
	private final NodeBNPair utilityNode;
	private final boolean maximiseUtility;

	/** E(U | D = d) by decision state id, and the best of them. */
	public Map<Integer, Double> emvs = new LinkedHashMap<>();
	public double emv;
	/** Per uncertainty node: by its state id, E(U | D = d, X = x) by decision state id. */
	public Map<Integer, Map<Integer, Double>>[] evpis;
	/** Per uncertainty node and state (by index): the best E(U | D = d, X = x). */
	public double[][] evpiExtreme;
	public double[] evpi;
	public double[] evppi;
	public String[] evpiEquation;
	public String[] evppiEquation;
	public LocalDateTime startTime;
	public LocalDateTime endTime;

	public VOIAnalyser(Model model, Scenario scenario, NodeBNPair decisionNode, List<? extends NodeBNPair> uncertaintyNodes,
			NodeBNPair utilityNode, boolean maximiseUtility) throws VoIAnalysisException, ExtendedBNException {
		super(1);
		this.model = model;
		this.scenario = scenario;
		this.decisionNode = decisionNode;
		// The analysis keeps its own list, so later changes to the caller's list do not reach it.
		this.uncertaintyNodes = new ArrayList<>(uncertaintyNodes);
		this.utilityNode = utilityNode;
		this.maximiseUtility = maximiseUtility;
		if (!(utilityNode.getNode() instanceof NumericalEN))
			throw new VoIAnalysisException("The utility node must be numeric: " + utilityNode.getNode().getName().getShortDescription() + ".");
		for (NodeBNPair u : this.uncertaintyNodes) {
			// This is checked only within one network. A descendant of the decision cannot be
			// observed before the decision is made.
			if (decisionNode.getBN() == u.getBN() && decisionNode.getBN().nodeHasDescendant(decisionNode.getNode(), u.getNode()))
				throw new VoIAnalysisException("The uncertainty node " + u.getNode().getName().getShortDescription()
						+ " depends on the decision, so it cannot be known before the decision is made.");
		}
	}

	public NodeBNPair getDecisionNode() {
		return decisionNode;
	}

	public List<NodeBNPair> getUncertaintyNodes() {
		return uncertaintyNodes;
	}

	public NodeBNPair getUtilityNode() {
		return utilityNode;
	}

	public boolean isMaximiseUtility() {
		return maximiseUtility;
	}

	/**
	 * Runs the analysis; each expectation is a calculation of the model (so the single-simulation
	 * choice makes no difference here). False when the task was terminated.
	 */
	public boolean analyse(boolean singleSimulation) throws Exception {
		startTime = LocalDateTime.now();
		// The flag is global to the model. The finally block restores it whatever happens.
		boolean voiOn = Model.VOI_ON;
		Model.VOI_ON = true;
		try {
			List<?> decisions = decisionNode.getNode().getExtendedStates();
			int n = uncertaintyNodes.size();
			// The count is 1 for EMV, 1 per uncertainty node and 1 per state of each node, each
			// times the decision states. For example, 2 decision states and one node with 3 states
			// give (1 + 1 + 3) × 2 = 10.
			int length = 1 + n;
			for (NodeBNPair u : uncertaintyNodes) length += u.getNode().getExtendedStates().size();
			setTotal(length * decisions.size());
			emvs = expectations(Collections.emptyMap());
			emv = best(emvs.values());
			evpis = new Map[n];
			evpiExtreme = new double[n][];
			evpi = new double[n];
			evppi = new double[n];
			evpiEquation = new String[n];
			evppiEquation = new String[n];
			// This format depends on the locale and is used only for the report equations. The
			// stored values are not rounded.
			NumberFormat f = NumberFormat.getInstance();
			f.setGroupingUsed(false);
			f.setMaximumFractionDigits(3);
			String best = maximiseUtility ? "max" : "min";
			for (int i = 0; i < n; i++) {
				NodeBNPair u = uncertaintyNodes.get(i);
				List<?> states = u.getNode().getExtendedStates();
				Map<Integer, Double> prior = marginal(u, Collections.emptyMap());
				evpis[i] = new LinkedHashMap<>();
				evpiExtreme[i] = new double[states.size()];
				StringBuilder eq = new StringBuilder("EV|PI = ");
				for (int j = 0; j < states.size(); j++) {
					ExtendedState x = (ExtendedState) states.get(j);
					// A state missing from the marginal counts as probability 0.
					double p = prior.getOrDefault(x.getId(), 0d);
					// an impossible state has no expectations; it adds nothing to EV|PI
					Map<Integer, Double> e = p > 0 ? expectations(Collections.singletonMap(u, x)) : nan(decisions);
					evpis[i].put(x.getId(), e);
					// An impossible state keeps the worst bound (-∞ when maximising) and is left
					// out of the sum.
					evpiExtreme[i][j] = p > 0 ? best(e.values()) : (maximiseUtility ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
					if (p > 0) evpi[i] += p * evpiExtreme[i][j];
					// The equations carry HTML entities, since they go into the HTML report.
					eq.append(j == 0 ? "" : " + ").append("P(").append(x.getName().getShortDescription()).append(") &times; ")
							.append(best).append(" = ").append(f.format(p)).append(" &times; ").append(p > 0 ? f.format(evpiExtreme[i][j]) : "&ndash;");
				}
				evpiEquation[i] = eq.toString();
				// Both directions give a gain. Maximising with EMV 10 and EV|PI 12 gives 2.
				// Minimising with EMV 10 and EV|PI 8 also gives 2.
				evppi[i] = maximiseUtility ? evpi[i] - emv : emv - evpi[i];
				evppiEquation[i] = maximiseUtility ? "EV(P)PI = EV|PI &ndash; EMV = " + f.format(evpi[i]) + " &ndash; " + f.format(emv)
						: "EV(P)PI = EMV &ndash; EV|PI = " + f.format(emv) + " &ndash; " + f.format(evpi[i]);
			}
			// A termination seen inside expectations throws rather than reaching this return.
			return !isTerminateRequested();
		} finally {
			Model.VOI_ON = voiOn;
			endTime = LocalDateTime.now();
			// This runs on failure and termination too, so the progress is always closed.
			setDone();
		}
	}

	private Map<Integer, Double> nan(List<?> states) {
		Map<Integer, Double> m = new LinkedHashMap<>();
		for (Object s : states) m.put(((ExtendedState) s).getId(), Double.NaN);
		return m;
	}

	private double best(Iterable<Double> values) {
		// An empty input returns this bound. A NaN value makes the result NaN, since Math.max and
		// Math.min pass NaN through.
		double b = maximiseUtility ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		for (double v : values) b = maximiseUtility ? Math.max(b, v) : Math.min(b, v);
		return b;
	}

	/** E(U | D = d, evidence) by decision state id. */
	private Map<Integer, Double> expectations(Map<NodeBNPair, ExtendedState> evidence) throws Exception {
		Map<Integer, Double> m = new LinkedHashMap<>();
		for (Object o : decisionNode.getNode().getExtendedStates()) {
			if (isTerminateRequested()) throw new VoIAnalysisException("The analysis has been terminated.");
			ExtendedState d = (ExtendedState) o;
			// Each decision state gets a fresh map, so the decision never leaks into the caller's
			// evidence or into the next state.
			Map<NodeBNPair, ExtendedState> e = new LinkedHashMap<>(evidence);
			e.put(decisionNode, d);
			m.put(d.getId(), calculate(e).getMeanValue());
			completeOne();
		}
		return m;
	}

	/** P(X = x | evidence) by state id. */
	private Map<Integer, Double> marginal(NodeBNPair x, Map<NodeBNPair, ExtendedState> evidence) throws Exception {
		Map<Integer, Double> m = new LinkedHashMap<>();
		Scenario s = scenario(evidence);
		try {
			propagate(s, x.getBN());
			for (Object o : model.getMarginalDataItem(s, x.getBN(), x.getNode()).getDataset().getDataPoints())
				m.put(((DataPoint) o).getConnObjectId(), ((DataPoint) o).getValue());
		} finally {
			// Every temporary scenario is removed, even on failure, so they do not accumulate in
			// the model.
			model.removeScenario(s);
		}
		return m;
	}

	/** The utility node's marginals for the scenario with the states as evidence. */
	private MarginalDataItem calculate(Map<NodeBNPair, ExtendedState> evidence) throws Exception {
		Scenario s = scenario(evidence);
		try {
			propagate(s, utilityNode.getBN());
			// The marginals are read before the finally block removes the scenario.
			return model.getMarginalDataItem(s, utilityNode.getBN(), utilityNode.getNode());
		} finally {
			model.removeScenario(s);
		}
	}

	/** A copy of the analysis scenario, added to the model, with the states as hard evidence. */
	private Scenario scenario(Map<NodeBNPair, ExtendedState> evidence) {
		// The user's scenario is cloned, so hard evidence is never added to it. Without one, an
		// empty scenario named VOI is used.
		Scenario s = scenario == null ? new Scenario(new NameDescription("VOI", "VOI")) : (Scenario) scenario.clone();
		// Every network of the model is marked relevant to the copy.
		s.addUserDefinedRevantExtendedBNIds(model.getExtendedBNList().getAllExtendedBNIds());
		for (Map.Entry<NodeBNPair, ExtendedState> e : evidence.entrySet())
			s.addHardEvidenceObservation(e.getKey().getBN().getId(), e.getKey().getNode().getId(), e.getValue().getId());
		model.addScenario(s, null);
		return s;
	}

	private void propagate(Scenario s, ExtendedBN ebn) throws Exception {
		model.propagateDDAlgorithm(Collections.singletonList(s), Collections.singletonList(ebn), false, true);
	}

	/** Writes the report (VOIAnalysisHTMLWriter) to the file. */
	public boolean writeHtml2(File file) throws IOException {
		return new VOIAnalysisHTMLWriter().writeHTML(this, file);
	}
}
