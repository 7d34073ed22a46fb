package uk.co.weltevik.minerva.util.EM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNotCompiledException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.EM.util.EMNPT;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * Learns the probability tables of a network's labelled and Boolean nodes from a data set of
 * cases by expectation maximisation. In each iteration every case is entered as evidence (its
 * missing values left out) and the network is calculated; the posterior joint distribution of
 * each learnt node's family, from the junction tree, is added to the node's expected counts (E
 * step). Each table then becomes its normalised counts, mixed with the table the node started
 * with by the confidence in it (the node's, else the network's) (M step). Learning stops when the
 * mean expected log-likelihood per case changes by less than the threshold, or after the
 * maximum number of iterations.
 */
public class EMCal implements Progressable {

	/** Whether the junction tree is to add a clique for each node's family; relayed to the model. */
	public static boolean impJT_ON = false;

	/** The tables, data checks and temporary scenario of the learning. */
	public final DiscreteEM dem;
	/** The expression problems checkModelExpressions found. */
	public final List<String> expressionProblems = new ArrayList<>();
	/**
	 * Set true when calculateEM starts; it becomes false only when a run ends without termination
	 * and without an exception.
	 */
	public volatile boolean lastCalculationNotCompleted = true;
	/** While true the task does not report itself done. */
	public volatile boolean taskCompletionBlockedExternally = false;
	/** The change of the mean expected log-likelihood per case below which learning has converged. */
	public double threshold = 1E-6;

	protected final Model m;
	protected final ExtendedBN ebn;
	private final Data data;
	private final String missingValue;
	private final List<String> nodesUnaltered;
	private List<String> fixedNodes = new ArrayList<>();
	private int maxIterations = 50;
	private boolean converged;
	private volatile int progress;
	private volatile int length = 1;
	private volatile boolean terminated, done;

	/**
	 * Sets up learning of the network from the data; nodesUnaltered (ids) keep their tables. The
	 * data must name the model's states.
	 */
	public EMCal(Model m, ExtendedBN ebn, Data data, String missingValue, String modelFileName, List<String> nodesUnaltered,
			boolean binaryFactorisation) throws EMLearningException, ExtendedBNException, CoreBNException, CoreBNNotCompiledException,
			CoreBNInconsistentEvidenceException, PropagationException, MessagePassingLinkException, InconsistentEvidenceException,
			PropagationTerminatedException {
		this.m = m;
		this.ebn = ebn;
		this.data = data;
		this.missingValue = missingValue;
		// A null list counts as empty.
		this.nodesUnaltered = nodesUnaltered == null ? new ArrayList<>() : nodesUnaltered;
		dem = new DiscreteEM(m, ebn, missingValue, ebn.getConfidence(), data, modelFileName, binaryFactorisation);
		dem.mm = m;
		// A mismatch between the data and the model's states fails the constructor itself, before
		// any learning starts.
		dem.checkDataVSModelStates();
	}

	/** Ids of nodes the user keeps as they are. */
	public void setFixedNodes(List<String> fixedNodes) {
		// null means that no node is fixed.
		this.fixedNodes = fixedNodes == null ? new ArrayList<>() : fixedNodes;
	}

	/**
	 * A value of 0 or less runs no iteration, so the tables stay as they are and the run does not
	 * converge.
	 */
	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public boolean isConverged() {
		return converged;
	}

	/** Checks the expressions of the network; the problems go to expressionProblems. */
	public boolean checkModelExpressions(ExtendedBN ebn) {
		expressionProblems.clear();
		try {
			ebn.checkExpressions();
			for (int j = 0; j < ebn.expressionStatus.size(); j++) {
				// The status and message lists are parallel; only the status "notok", in any case,
				// counts as a problem.
				if ("notok".equalsIgnoreCase(ebn.expressionStatus.get(j))) expressionProblems.add(ebn.expressionMessages.get(j));
			}
		} catch (Exception e) {
			// Any exception becomes a single problem, named after the network.
			expressionProblems.add(ebn.getName().getShortDescription() + ": " + e.getMessage());
		}
		return expressionProblems.isEmpty();
	}

	/**
	 * Whether the node's table cannot be learnt, with the reasons added to the map by node id: a
	 * node marked unaltered, a node that is not labelled or Boolean, an input node fed from another
	 * network, a node with a simulation parent.
	 */
	public static boolean shouldBePermanentlyUnaltered(ExtendedBN ebn, ExtendedNode node, HashMap<String, String> reasons) {
		String id = node.getConnNodeId();
		List<String> found = new ArrayList<>();
		// Every reason is collected rather than stopping at the first, so the map explains all of
		// them.
		if (node.unaltered) found.add("Marked to be kept unaltered.");
		if (!ExtendedNode.isLabelledOrBoolean(node)) found.add("Only the tables of labelled and Boolean nodes are learnt.");
		if (node.isConnectableInputNode()) found.add("Input node: its table comes from another risk object.");
		try {
			for (Object p : ebn.getParentNodes(node)) {
				if (p instanceof ContinuousEN && ((ContinuousEN) p).isSimulationNode()) {
					found.add("A parent is a simulation node.");
					break;
				}
			}
		} catch (ExtendedBNException e) {
			found.add(e.getMessage());
		}
		for (String reason : found) addReason(reasons, id, reason);
		return !found.isEmpty();
	}

	/** Adds a reason for the node to the reasons already held for it. */
	public static void addReason(HashMap<String, String> reasons, String id, String reason) {
		// Reasons join with a space, e.g. "A" then "B" gives "A B".
		reasons.merge(id, reason, (a, b) -> a + " " + b);
	}

	private double confidence(ExtendedNode n) {
		// A node confidence of -1 means the node takes the network's confidence.
		return n.getConfidence() == -1 ? ebn.getConfidence() : n.getConfidence();
	}

	/** Runs the iterations and leaves the learnt tables in the network. */
	public void calculateEM() throws EMLearningException {
		lastCalculationNotCompleted = true;
		converged = false;
		terminated = false;
		done = false;
		progress = 0;
		List<String> learnt = new ArrayList<>();
		for (Object o : ebn.getExtendedNodes()) {
			ExtendedNode n = (ExtendedNode) o;
			String id = n.getConnNodeId();
			EMNPT t = dem.getNPTwithNodeAltID(id);
			if (t != null && t.alldiscrete && t.NPT != null && !fixedNodes.contains(id) && !nodesUnaltered.contains(id)
					&& !dem.fixedNodesPermanently.contains(id) && !shouldBePermanentlyUnaltered(ebn, n, new HashMap<>())) learnt.add(id);
			// Unaltered nodes are labelled as knowledge even though they are not learnt.
			if (n.unaltered) dem.nptSourceLabels.put(n.getId(), ExtendedNode.NPT_SOURCE_KNOWLEDGE);
		}
		// Thrown before the temporary scenario is set up and before the try block.
		if (learnt.isEmpty()) throw new EMLearningException("None of the nodes of the risk object can be learnt from the data.");
		// Row 0 is the header of node ids, and the cases start at row 1.
		String[][] rows = data.obsDataArray;
		// For example, 50 iterations over 101 rows (100 cases) give 5000; data holding only a
		// header still gives 1.
		length = Math.max(1, maxIterations * (rows.length - 1));
		if (dem.scenario == null) dem.initializeTempScenario();
		m.impJTOn = impJT_ON;
		EMLogger.append("Learning the tables of " + learnt + " from " + (rows.length - 1) + " cases.", true);
		try {
			// NaN makes the first comparison false, so convergence needs at least two iterations.
			double previous = Double.NaN;
			for (int it = 1; it <= maxIterations && !terminated; it++) {
				// Counts are cleared every iteration, so each E step starts from zero.
				for (String id : learnt) dem.getNPTwithNodeAltID(id).clearCounts();
				int used = 0;
				// progress advances for skipped cases too, because the increment runs even after
				// continue.
				for (int r = 1; r < rows.length && !terminated; r++, progress++) {
					if (!observe(rows[0], rows[r])) continue;
					used++;
					for (String id : learnt) dem.getNPTwithNodeAltID(id).addToAllCounts(family(id));
				}
				// A termination part-way through a pass skips maximise, so the tables keep those
				// of the last complete iteration.
				if (terminated) break;
				// With no usable case the counts are all zero, so ll is 0 rather than 0/0.
				double ll = maximise(learnt) / Math.max(1, used);
				EMLogger.append("Iteration " + it + ": mean expected log-likelihood per case " + ll + ", " + used + " cases used.");
				if (Math.abs(ll - previous) < threshold) {
					converged = true;
					break;
				}
				previous = ll;
			}
			for (String id : learnt) {
				ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier(id);
				// Source labels are set even when the run was terminated.
				dem.nptSourceLabels.put(n.getId(), ExtendedNode.getNptSourceFromConfidence(confidence(n)));
			}
			lastCalculationNotCompleted = terminated;
		} catch (EMLearningException e) {
			throw e;
		} catch (Exception e) {
			throw new EMLearningException(e.getMessage(), e);
		} finally {
			// Runs on success, on failure and on termination, so the temporary scenario is always
			// removed and the task is always marked done.
			dem.removeTempScenario();
			progress = length;
			done = true;
		}
	}

	/** Enters the case as the evidence of the temporary scenario and calculates; false when it is inconsistent. */
	private boolean observe(String[] header, String[] row) throws Exception {
		// Clears the previous case's evidence so that it does not carry over.
		dem.scenario.clearAllObservations(false);
		for (int c = 0; c < header.length; c++) {
			ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier(header[c]);
			// Columns that name no node, and missing values, are skipped.
			if (n == null || row[c].equals(missingValue)) continue;
			// Only labelled and ranked nodes take states; any other value is parsed as a number,
			// and a parse failure aborts the whole run rather than the case.
			if (n.getNodeType() == ExtendedNode.LABELLED_E_N || n.getNodeType() == ExtendedNode.RANKED_E_N)
				dem.enterHardObservation(n, row[c]);
			else
				dem.enterRealObservation(n, Double.valueOf(row[c]));
		}
		try {
			m.propagateDDAlgorithm(Collections.singletonList(dem.scenario), Collections.singletonList(ebn), false, false);
			return true;
		} catch (PropagationException | ExtendedBNException e) {
			EMLogger.append("A case is inconsistent with the model and left out: " + String.join(", ", row));
			return false;
		}
	}

	/** The posterior joint distribution of the node and its parents, in the order of its EMNPT. */
	protected double[] family(String id) throws Exception {
		double[] joint = dem.getParentChildJointDistribution(id);
		double sum = 0;
		for (double v : joint) sum += v;
		// Scales the joint to sum to 1, e.g. [2, 6] becomes [0.25, 0.75].
		for (int i = 0; i < joint.length; i++) joint[i] /= sum;
		return joint;
	}

	/** Sets the learnt tables from the counts; returns the expected log-likelihood. */
	private double maximise(List<String> learnt) throws ExtendedBNException {
		double ll = 0;
		for (String id : learnt) {
			EMNPT t = dem.getNPTwithNodeAltID(id);
			ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier(id);
			t.updateNPTsFromCounts();
			float[][] counts = t.NPT, prior = t.priorNPT;
			double c = confidence(n);
			// The result is transposed: counts is [state][column], while npt is [column][state].
			double[][] npt = new double[counts[0].length][counts.length];
			for (int x = 0; x < npt.length; x++) {
				double sum = 0, priorSum = 0;
				for (int y = 0; y < counts.length; y++) {
					sum += counts[y][x];
					priorSum += prior[y][x];
				}
				for (int y = 0; y < counts.length; y++) {
					double p = prior[y][x] / priorSum;
					// A column with no counts falls back to the prior.
					double learntP = sum > 0 ? counts[y][x] / sum : p;
					// Zero counts are skipped so that 0 * log 0 does not add NaN.
					if (counts[y][x] > 0) ll += counts[y][x] * Math.log(learntP);
					// For example, with c = 0.2, learnt 0.9 and prior 0.5: 0.8*0.9 + 0.2*0.5 =
					// 0.82.
					npt[x][y] = (1 - c) * learntP + c * p;
				}
			}
			n.setNPT(npt, ebn.getParentNodes(n));
		}
		return ll;
	}

	@Override
	public int getCurrentProgress() {
		return progress;
	}

	@Override
	public int getLengthOfProgressableTask() {
		return length;
	}

	@Override
	public void terminateProgressableTask() {
		terminated = true;
	}

	@Override
	public boolean isProgressableTaskDone() {
		// A finished run is not reported done while the flag is set.
		return done && !taskCompletionBlockedExternally;
	}

	@Override
	public void resetProgressableTask() {
		// converged and lastCalculationNotCompleted are left as they are.
		progress = 0;
		terminated = false;
		done = false;
	}
}
