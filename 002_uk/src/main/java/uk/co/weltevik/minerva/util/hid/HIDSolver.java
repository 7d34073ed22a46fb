package uk.co.weltevik.minerva.util.hid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.hid.d3dt.D3Node;
import uk.co.weltevik.minerva.util.hid.d3dt.DT;
import uk.co.weltevik.minerva.util.hid.d3dt.HIDStateInstance;
import uk.co.weltevik.minerva.util.hid.d3dt.HIDStateInstanceContinuous;
import uk.co.weltevik.minerva.util.hid.d3dt.HIDStateInstanceDiscrete;
import uk.co.weltevik.minerva.util.hid.d3dt.UtilityCalculationFunction;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.PhaseProgress;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;
import uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction;
import uk.co.weltevik.minerva.util.tree.decision.usf.USFMaximise;
import uk.co.weltevik.minerva.util.tree.decision.usf.USFMinimise;

/**
 * Solves a hybrid influence diagram as a decision tree. The decisions, each preceded by the
 * observed chance nodes that are its ancestors (the others come last), are the levels of the
 * tree. Every path is calculated with the states before it as evidence: that gives the
 * probabilities of the chance branches, and at the end of a path the utility calculation function
 * of the leaf utility node's marginals. Rolling the tree back with the utility selection function
 * gives the expected utilities and the optimal decisions.
 */
public class HIDSolver extends PhaseProgress {

	private final Model model;
	private final ExtendedBN ebn;
	private final Scenario scenario;
	private final String modelFileName;
	private final IUtilitySelectionFunction usf;
	private final UtilityCalculationFunction ucf;
	private final List<ExtendedNode> nodesChanceObserved, nodesDecision, nodesUtility;
	private final int roundingPrecision;
	private final boolean fullSimulation, simplifyDT, ignoreAssignedObservations, highlightOptimal;
	private final JSONObject cachedTree;
	/** The decision and observed chance nodes in the order of the tree's levels. */
	private final List<ExtendedNode> sequence = new ArrayList<>();
	private ExtendedNode utilityLeaf;
	private DT dt;
	/** The tree as calculated, before it is rolled back, compacted and rounded. */
	private JSONObject tree;
	private int nextId;

	public HIDSolver(Model model, ExtendedBN ebn, Scenario scenario, String modelFileName, IUtilitySelectionFunction usf,
			UtilityCalculationFunction ucf, List<ExtendedNode> nodesChanceObserved, List<ExtendedNode> nodesDecision,
			List<ExtendedNode> nodesUtility, int roundingPrecision, boolean fullSimulation, boolean simplifyDT,
			boolean ignoreAssignedObservations, boolean highlightOptimal, JSONObject cachedTree) throws HIDException {
		super(1);
		this.model = model;
		this.ebn = ebn;
		this.scenario = scenario;
		this.modelFileName = modelFileName;
		this.usf = usf;
		this.ucf = ucf;
		this.nodesChanceObserved = nodesChanceObserved;
		this.nodesDecision = nodesDecision;
		this.nodesUtility = nodesUtility;
		this.roundingPrecision = roundingPrecision;
		this.fullSimulation = fullSimulation;
		this.simplifyDT = simplifyDT;
		this.ignoreAssignedObservations = ignoreAssignedObservations;
		this.highlightOptimal = highlightOptimal;
		this.cachedTree = cachedTree;
		try {
			for (ExtendedNode u : nodesUtility) {
				// A utility node with no utility child is a leaf. When there are several, the last
				// one in list order is kept.
				if (Collections.disjoint(ebn.getChildNodes(u), nodesUtility)) utilityLeaf = u;
			}
			// the decisions in the order of their path: each after the decisions that are its ancestors
			List<ExtendedNode> decisions = new ArrayList<>();
			// The rank is the number of decisions that are ancestors. For D1 → D2 → D3 the ranks
			// 0, 1 and 2 give that order, and decisions of equal rank keep their list order.
			for (int rank = 0; decisions.size() < nodesDecision.size(); rank++) {
				for (ExtendedNode d : nodesDecision) {
					int ancestors = 0;
					for (ExtendedNode e : nodesDecision) if (ebn.nodeHasDescendant(e, d)) ancestors++;
					if (ancestors == rank) decisions.add(d);
				}
			}
			List<ExtendedNode> chance = new ArrayList<>(nodesChanceObserved);
			for (ExtendedNode d : decisions) {
				// This iterates over a copy because matches are removed from chance. Each observed
				// chance node therefore goes in once, just before the first decision it precedes.
				for (ExtendedNode c : new ArrayList<>(chance)) {
					if (ebn.nodeHasDescendant(c, d)) {
						sequence.add(c);
						chance.remove(c);
					}
				}
				sequence.add(d);
			}
			// Observed chance nodes that precede no decision go after the last decision.
			sequence.addAll(chance);
		} catch (ExtendedBNException e) {
			throw new HIDException(e.getMessage(), e);
		}
		if (utilityLeaf == null) throw new HIDException("A HID model should contain exactly one leaf utility node.");
	}

	/** The utility selection functions offered: maximise and minimise. */
	public static List<IUtilitySelectionFunction> getUSFList() {
		return Arrays.asList(new USFMaximise(), new USFMinimise());
	}

	/**
	 * Builds the decision tree (or takes the cached one), rolls it back, compacts it when asked and
	 * rounds it. False when the task was terminated.
	 */
	public boolean solveAsDT() throws Exception {
		boolean hidOn = Model.HID_ON;
		// The global flag is set for the solve, and finally restores its previous value even when
		// the solve fails.
		Model.HID_ON = true;
		try {
			dt = new DT(usf, roundingPrecision);
			D3Node root;
			if (cachedTree != null) {
				root = fromJSON(cachedTree);
			} else {
				int length = 1, level = 1;
				// This is an upper bound on build() calls, one per tree node. Nodes with 2 and
				// then 3 states give 1 + 2 + 6 = 9. Math.max keeps a node without states from
				// zeroing the product.
				for (ExtendedNode x : sequence) length += level *= Math.max(1, x.getExtendedStates().size());
				setTotal(length);
				root = build(0, new LinkedHashMap<>());
			}
			// The tree is serialised before evaluate, compact and round change it, so the cache
			// holds the tree as calculated.
			tree = root.toJSON();
			dt.setRoot(root);
			dt.evaluate();
			if (simplifyDT) dt.compact();
			dt.round();
			if (highlightOptimal) highlight(root);
			return true;
		} catch (HIDException e) {
			// Termination reaches this point as an HIDException from build() and is turned into
			// false.
			if (isTerminateRequested()) return false;
			throw e;
		} finally {
			Model.HID_ON = hidOn;
			setDone();
		}
	}

	private D3Node build(int depth, Map<ExtendedNode, HIDStateInstance> path) throws Exception {
		if (isTerminateRequested()) throw new HIDException("The decision tree calculation has been terminated.");
		// Progress advances once per tree node, against the total set in solveAsDT.
		completeOne();
		if (depth == sequence.size()) {
			D3Node leaf = node(DTType.TYPE_UTILITY, utilityLeaf, depth);
			// The utility uses the whole path as evidence. A NaN or infinite result throws and
			// ends the solve.
			leaf.setValue(ucf.calculateUtility(calculate(path, utilityLeaf)));
			return leaf;
		}
		ExtendedNode x = sequence.get(depth);
		boolean decision = nodesDecision.contains(x);
		D3Node n = node(decision ? DTType.TYPE_DECISION : DTType.TYPE_CHANCE, x, depth);
		n.setContinuous(!decision && ExtendedNode.isRealContinuous(x));
		for (HIDStateInstance b : branches(x, decision, path)) {
			// The path is shared down the recursion. The state is put for the subtree and removed
			// afterwards, so siblings never see each other's state.
			path.put(x, b);
			DTLink link = new DTLink(n, build(depth + 1, path), b.label);
			path.remove(x);
			// Only chance links carry a probability. The value of a decision branch is not put on
			// its link.
			if (!decision) link.setValue(b.value);
		}
		return n;
	}

	/**
	 * The branches of a node: every state of a decision (only the observed one when the scenario's
	 * observations are kept), the states of a chance node that are possible given the path.
	 */
	private List<HIDStateInstance> branches(ExtendedNode x, boolean decision, Map<ExtendedNode, HIDStateInstance> path)
			throws Exception {
		List<HIDStateInstance> list = new ArrayList<>();
		if (decision) {
			boolean observed = !ignoreAssignedObservations && scenario != null
					&& !scenario.getObservations(ebn.getId(), x.getId()).isEmpty();
			for (Object o : x.getExtendedStates()) {
				ExtendedState s = (ExtendedState) o;
				// When the observation is kept, only the state with the observed id stays as a
				// branch.
				if (!observed || scenario.getDirectObservation(ebn.getId(), x.getId()) == s.getId())
					list.add(new HIDStateInstanceDiscrete(s.getName().getShortDescription(), 1, s));
			}
			return list;
		}
		for (Object o : calculate(path, x).getDataset().getDataPoints()) {
			DataPoint dp = (DataPoint) o;
			// A state with zero probability given the path gets no subtree.
			if (dp.getValue() <= 0) continue;
			if (ExtendedNode.isRealContinuous(x) && dp instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint) dp;
				Range r = MathsHelper.scaleInfinities(new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound()));
				// The "lower - upper" form is what LinkManipulatorProbabilityRanger.getLabel
				// splits on " - ".
				list.add(new HIDStateInstanceContinuous(r.getLowerBound() + " - " + r.getUpperBound(), dp.getValue(), r));
			} else {
				ExtendedState s = x.getExtendedState(dp.getConnObjectId());
				list.add(new HIDStateInstanceDiscrete(s.getName().getShortDescription(), dp.getValue(), s));
			}
		}
		return list;
	}

	/**
	 * The marginals of the node when the network is calculated for the scenario (its observations
	 * on the assigned nodes dropped when they are to be ignored) with the path as evidence: a
	 * discrete state as hard evidence, a continuous range by its midpoint.
	 */
	private MarginalDataItem calculate(Map<ExtendedNode, HIDStateInstance> path, ExtendedNode node) throws Exception {
		Scenario s = scenario == null ? new Scenario(new NameDescription("HID", "HID")) : (Scenario) scenario.clone();
		s.addUserDefinedRevantExtendedBNIds(new int[] { ebn.getId() });
		if (ignoreAssignedObservations) {
			for (List<ExtendedNode> l : Arrays.asList(nodesChanceObserved, nodesDecision, nodesUtility))
				for (ExtendedNode n : l) s.clearObservationsForNode(ebn.getId(), n.getId());
		}
		for (Map.Entry<ExtendedNode, HIDStateInstance> e : path.entrySet()) {
			if (e.getValue() instanceof HIDStateInstanceContinuous)
				s.addRealObservation(ebn.getId(), e.getKey().getId(), ((HIDStateInstanceContinuous) e.getValue()).range.midPoint());
			else
				s.addHardEvidenceObservation(ebn.getId(), e.getKey().getId(), ((HIDStateInstanceDiscrete) e.getValue()).state_logical.getId());
		}
		// The scenario is in the model only for this one propagation. Finally removes it even when
		// propagation fails, so the many calls of one solve leave none behind.
		model.addScenario(s, null);
		try {
			model.propagateDDAlgorithm(Collections.singletonList(s), Collections.singletonList(ebn), false, true);
			return model.getMarginalDataItem(s, ebn, node);
		} finally {
			model.removeScenario(s);
		}
	}

	private D3Node node(int type, ExtendedNode logical, int depth) {
		// Ids come from nextId in creation order, so every node of one solve gets a distinct id
		// and short name.
		D3Node n = new D3Node(new DTType(type), nextId++);
		if (logical != null) {
			n.setLabel(logical.getName().getShortDescription());
			n.setNodeLogical(logical);
		}
		n.setDepthOriginal(depth);
		n.setShortName(new DTType(type) + "" + n.id);
		dt.nodes.add(n);
		return n;
	}

	/** Rebuilds a tree from the form D3Node.toJSON writes. */
	private D3Node fromJSON(JSONObject json) throws JSONException {
		int type = json.getInt("type");
		// Rebuilt nodes get no logical node; only the fields read here are restored.
		D3Node n = node(type, null, json.getInt("depth_original"));
		n.setLabel(json.getString("label"));
		n.setContinuous(json.getBoolean("continuous"));
		n.setShortName(json.getString("short_name"));
		// Values are read only where build() sets them: on utility nodes and on chance links. A
		// missing field throws JSONException.
		if (type == DTType.TYPE_UTILITY) n.setValue(json.getDouble("value"));
		JSONArray links = json.getJSONArray("links_out");
		for (int i = 0; i < links.length(); i++) {
			JSONObject l = links.getJSONObject(i);
			DTLink link = new DTLink(n, fromJSON(l.getJSONObject("to")), l.getString("label"));
			if (type == DTType.TYPE_CHANCE) link.setValue(l.getDouble("value"));
		}
		return n;
	}

	private void highlight(D3Node n) {
		n.setHighlightOptimalDecisions(true);
		for (DTLink l : n.linksOut) highlight(l.getTo());
	}

	/** The settings ("config") and the tree as calculated ("cached_tree"), for HIDCache. */
	public JSONObject getFullExportJSON() throws JSONException {
		JSONObject config = new JSONObject();
		config.put("model", modelFileName);
		config.put("ebn", ebn.getConnID());
		config.put("usf", usf.getName());
		config.put("ucf", ucf.getFormula());
		config.put("rounding_precision", roundingPrecision);
		config.put("simulation_convergence", model.getSimulationEntropyConvergenceTolerance());
		config.put("simulation_iterations", model.getSimulationNoOfIterations());
		config.put("simulation_tolerance", model.getSimulationEvidenceTolerancePercent());
		config.put("ranked_sample_size", model.getRankedSampleSize());
		config.put("nodes_chance_observed", ids(nodesChanceObserved));
		config.put("nodes_decision", ids(nodesDecision));
		config.put("nodes_utility", ids(nodesUtility));
		config.put("full_simulation", fullSimulation);
		// JSONObject.NULL keeps the key when there is no scenario, whereas a plain null would drop
		// it.
		config.put("scenario", scenario == null ? JSONObject.NULL : scenario.getName().getShortDescription());
		config.put("ignore_assigned_observations", ignoreAssignedObservations);
		config.put("simplify_dt", simplifyDT);
		config.put("highlight_optimal", highlightOptimal);
		JSONObject export = new JSONObject();
		export.put("config", config);
		// Before solveAsDT the tree is null, so org.json leaves the key out and importHIDCache
		// rejects the file.
		export.put("cached_tree", tree);
		return export;
	}

	private static JSONArray ids(List<ExtendedNode> nodes) {
		JSONArray a = new JSONArray();
		for (ExtendedNode n : nodes) a.put(n.getConnNodeId());
		return a;
	}

	/**
	 * Writes the solved tree as an HTML page: nested lists of the nodes (decision [ ], chance ( ),
	 * utility &lt; &gt;) with their values, and of the arcs with their labels and probabilities,
	 * the optimal decisions in bold when they are highlighted. False when there is no tree.
	 */
	public boolean writeDTasHTML(String fileName) throws IOException, JSONException {
		// The tree exists only after solveAsDT has run.
		if (dt == null || dt.getRoot() == null) return false;
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Decision tree ")
				.append(esc(ebn.getName().getShortDescription())).append("</title></head><body><h2>Decision tree: ")
				.append(esc(ebn.getName().getShortDescription())).append("</h2><ul>");
		html(dt.getRoot().toD3JSON(), sb);
		sb.append("</ul></body></html>");
		Files.write(Paths.get(fileName), sb.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static void html(JSONObject n, StringBuilder sb) throws JSONException {
		boolean bold = "bold".equals(n.optString("arc_style"));
		sb.append("<li>").append(bold ? "<b>" : "");
		if (n.optString("arc_label").length() > 0) sb.append(esc(n.getString("arc_label"))).append(": ");
		// Only a numeric arc value is printed as a probability.
		if (n.has("arc_value") && n.get("arc_value") instanceof Number) sb.append("p = ").append(n.get("arc_value")).append(" &rarr; ");
		String shape = n.optString("shape");
		String[] brackets = "rectangle".equals(shape) ? new String[] { "[", "]" } : "ellipse".equals(shape) ? new String[] { "(", ")" } : new String[] { "&lt;", "&gt;" };
		sb.append(brackets[0]).append(esc(n.opt("name") + "")).append(brackets[1]);
		if (n.has("label")) sb.append(" = ").append(n.opt("label"));
		sb.append(bold ? "</b>" : "");
		JSONArray children = n.getJSONArray("children");
		if (children.length() > 0) {
			sb.append("<ul>");
			for (int i = 0; i < children.length(); i++) html(children.getJSONObject(i), sb);
			sb.append("</ul>");
		}
		sb.append("</li>");
	}

	private static String esc(String s) {
		// & is replaced first, so the entities added for < and > are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
