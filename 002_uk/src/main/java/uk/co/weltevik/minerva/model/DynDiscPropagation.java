package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;

/**
 * Dynamic discretisation. For every network with simulation (dynamically discretised continuous
 * or integer) nodes it repeats, for each scenario: generate the tables of the simulation nodes
 * for their current states, enter the evidence, propagate, measure the entropy error of each
 * simulation node's marginal and split its intervals with the largest error, until every node's
 * error has converged or the iteration limit is reached. The final propagation then reaches the
 * listeners and the marginal data store. Networks without simulation nodes are propagated once.
 */
public class DynDiscPropagation extends Propagation {

	/** Set once the user has accepted the warning about many arithmetic point values. */
	public static boolean excessiveArithmeticalPointsWarning = false;

	/** Error at or above this share of the largest in a node marks an interval for splitting. */
	private static final double SPLIT_SHARE = 0.5;

	/** Iterations over which the relative change of the error must stay below the tolerance. */
	private static final int STABLE_ITERATIONS = 3;

	/**
	 * This is false by default, so the zero tails are merged after discretisation.
	 */
	private boolean keepTailsZeroRegions = false;

	/** Set once the user has been told that a network did not converge. */
	private boolean warned = false;

	public DynDiscPropagation(Model model) {
		super(model);
		setCalcInfo("Dynamic discretisation", null);
	}

	/** Keep (true) or merge (false) the zero-probability tail intervals left at the end. */
	public void setKeepTailsZeroRegions(boolean keep) {
		keepTailsZeroRegions = keep;
	}

	/**
	 * The length of the task: nodes times scenarios for each network that needs recalculating,
	 * times the iteration limit for networks with simulation nodes.
	 */
	@Override
	public void calculateLengthOfProgressableTask(List extendedBNsToCalculate) {
		long ct = 0;
		for (int i = 0; i < extendedBNsToCalculate.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) extendedBNsToCalculate.get(i);
			if (!model.isEbnRecalculationRequired(ebn)) continue;
			// The count uses long arithmetic and is capped at Integer.MAX_VALUE, so large models
			// cannot overflow the int length.
			long n = (long) ebn.getExtendedNodes().size() * model.getScenarioList().getScenariosConnectedToExtendedBN(ebn.getId()).size();
			// Each network counts at least one pass, even when the iteration setting is 0 or
			// negative.
			ct += ebn.hasDDNodes() ? n * Math.max(1, model.getSimulationNoOfIterations(ebn)) : n;
		}
		lengthOfProgressableTask = (int) Math.min(ct, Integer.MAX_VALUE);
	}

	@Override
	protected void propagateScenario(List extendedBNList, Scenario scenario, boolean recalculate, int exclusivity)
			throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		for (int i = 0; i < extendedBNList.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) extendedBNList.get(i);
			List<ExtendedNode> order = topologicalOrder(ebn);
			List<ContinuousEN> dd = new ArrayList<ContinuousEN>();
			for (ExtendedNode n : order) {
				if (isDD(n)) dd.add((ContinuousEN) n);
			}
			if (dd.isEmpty()) {
				// This propagation is both the only one and the final one.
				model.applyScenario(scenario, true, exclusivity, Collections.singletonList(ebn));
			} else {
				discretise(ebn, scenario, order, dd, exclusivity);
			}
		}
	}

	private void discretise(ExtendedBN ebn, Scenario scenario, List<ExtendedNode> order, List<ContinuousEN> dd, int exclusivity)
			throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		List one = Collections.singletonList(ebn);
		// This must run before the iterations, because observed nodes are skipped in the error
		// check and in trimming.
		markObservations(ebn, scenario, order);
		try {
			for (ContinuousEN n : dd) {
				n.initialiseEntropyError();
				// Must-split values become state boundaries before the first iteration.
				if (!n.getMustSplitValues().isEmpty()) {
					double[] v = new double[n.getMustSplitValues().size()];
					for (int k = 0; k < v.length; k++) v[k] = n.getMustSplitValues().get(k).doubleValue();
					n.insertStatesForValues(v, false, true, true);
				}
			}
		} catch (Exception e) {
			throw new PropagationException(e);
		}
		// the evidence states of observed nodes are made before their tables
		model.applyScenario(scenario, false, exclusivity, one);
		int max = model.getSimulationNoOfIterations(ebn);
		// A property that is not numeric throws NumberFormatException. A value of 0 still gives
		// one iteration.
		if (max <= 0) max = Math.max(1, Integer.parseInt(MinervaProperties.getProperty("uk.co.weltevik.minerva.numDynDiscIterations", "20")));
		reportDiscretisationStarted();
		boolean converged = false;
		for (int it = 0; it < max && !converged; it++) {
			if (terminateProgressableTask) {
				throw new PropagationTerminatedException("The calculation operation has been terminated before it completed.");
			}
			generateTables(ebn, scenario, order, it);
			// On inconsistent evidence, the final propagation, the trimming and the warning are
			// all skipped.
			if (!propagateOnce(ebn, scenario, exclusivity)) return;
			converged = true;
			double worst = 0;
			for (ContinuousEN n : dd) {
				if (n.hasObservation) continue;
				// A node's own threshold, when positive, overrides the network's tolerance.
				double tol = n.getEntropyConvergenceThreshold() > 0 ? n.getEntropyConvergenceThreshold()
						: model.getSimulationEntropyConvergenceTolerance(ebn);
				double[] errors = entropyErrors(n);
				double sum = 0;
				for (double e : errors) sum += e;
				n.sumEntropyError = sum;
				n.addEntropyErrorValue(sum);
				if (isStable(n.getEntropyErrors(), tol, it)) {
					n.setContinueToDynamicallyDiscretise(false);
				} else {
					n.setContinueToDynamicallyDiscretise(true);
					converged = false;
					worst = Math.max(worst, sum);
					// Nothing is split on the last iteration, since no later pass would generate
					// tables for the new states.
					if (it < max - 1) split(n, errors);
				}
			}
			// On no convergence the progress is 1/(1 + worst). For example, a worst error sum of 3
			// reports 0.25.
			reportDDIteration(it + 1, converged ? 1.0 : 1.0 / (1.0 + worst), max);
		}
		// The warning is shown once per instance, and only when the model's warning setting is on.
		if (!converged && model.SimulationSettingWarningMessage && !warned) {
			warned = true;
			new JOptionMessageHandler().showMessageDialog(Logger.getTopLevelComponent(), "The dynamic discretisation of "
					+ ebn.getName().getShortDescription() + " did not converge in " + max
					+ " iterations. Raise the number of iterations or the entropy convergence tolerance in the simulation settings.",
					"Simulation settings", JOptionPane.WARNING_MESSAGE);
		}
		reportFinalising();
		// Trimming changes the states, so the tables are regenerated before the final propagation.
		if (!keepTailsZeroRegions && trimZeroTails(dd)) {
			generateTables(ebn, scenario, order, max);
		}
		model.applyScenario(scenario, true, exclusivity, one);
	}

	/** Enters the evidence and propagates the core without telling the listeners; false on inconsistent evidence. */
	private boolean propagateOnce(ExtendedBN ebn, Scenario scenario, int exclusivity)
			throws ModelException, PropagationException, InconsistentEvidenceException, PropagationTerminatedException {
		model.applyScenario(scenario, false, exclusivity, Collections.singletonList(ebn));
		try {
			ebn.propagate(false, false);
		} catch (Exception e) {
			throw new PropagationException(e);
		}
		return !model.inconsistentEvidencePropagated;
	}

	/** Marks the observed nodes of the network and the ancestors the evidence reaches back to. */
	private void markObservations(ExtendedBN ebn, Scenario scenario, List<ExtendedNode> order) throws PropagationException {
		try {
			for (ExtendedNode n : order) {
				// Both flags are reset for every scenario, so marks from a previous scenario never
				// carry over.
				n.hasObservation = false;
				n.backPropagatedEvidence = false;
			}
			for (Object o : scenario.getObservations()) {
				Observation ob = (Observation) o;
				if (ob.getConnExtendedBNId() != ebn.getId() || ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) continue;
				ExtendedNode n = ebn.getExtendedNode(ob.getConnExtendedNodeId());
				n.hasObservation = true;
				// Every ancestor of an observed node is marked, not only its parents.
				for (Object a : ebn.getAntecedants(n)) ((ExtendedNode) a).backPropagatedEvidence = true;
			}
		} catch (Exception e) {
			throw new PropagationException(e);
		}
	}

	/**
	 * Generates, parents first, the tables of the simulation nodes for their current states, and
	 * regenerates the expression tables of the other nodes with a simulation parent.
	 */
	private void generateTables(ExtendedBN ebn, Scenario scenario, List<ExtendedNode> order, int iteration) throws PropagationException {
		try {
			for (ExtendedNode n : order) {
				if (n.isConnectableInputNode()) continue;
				if (isDD(n)) {
					generateDDTable(ebn, scenario, n, iteration);
				} else if (n.getFunctionMode() == 1 || n.getFunctionMode() == 2) {
					for (Object p : ebn.getParentNodes(n)) {
						if (isDD((ExtendedNode) p)) {
							// The table is regenerated once, however many simulation parents the
							// node has. Parents come first in the order, so their new states
							// already exist.
							ebn.regenerateNPT(n);
							break;
						}
					}
				}
			}
		} catch (PropagationException e) {
			throw e;
		} catch (Exception e) {
			throw new PropagationException(e);
		}
	}

	private void generateDDTable(ExtendedBN ebn, Scenario scenario, ExtendedNode node, int iteration) throws Exception {
		NPTGenerator g = new NPTGenerator(iteration, scenario, ebn, node, model);
		if (node.getFunctionMode() == 2) {
			List functions = new ArrayList();
			for (Object f : node.getCurrentPartitionedModelNodeFunctions()) functions.add(((ExtendedNodeFunction) f).clone());
			// A node whose functions are not ready keeps its previous table, and no error is
			// raised.
			if (!g.createFunctionListForModelNodes(node.getCurrentPartitionedParentModelNodes(), functions)) return;
		} else {
			ExtendedNodeFunction f = node.getCurrentNodeFunction();
			if (f == null || !f.isFullySpecified()) return;
			List parents = ebn.getParentNodes(node);
			Function[] functions = new Function[g.howManyFunctionsDoINeed()];
			for (int i = 0; i < functions.length; i++) {
				functions[i] = Function.createFunction(f.getName(), node, parents, f.getParameters());
			}
			g.setFunctions(functions);
		}
		g.generateNPT(false, false, false, true);
	}

	/**
	 * The entropy error of each interval of the node's marginal: with f the density of the
	 * interval and its neighbours, f_mean their mean and f_min, f_max their extremes,
	 * width * [ (f_max-f_mean)/(f_max-f_min) f_min ln(f_min/f_mean) + (f_mean-f_min)/(f_max-f_min) f_max ln(f_max/f_mean) ],
	 * the relative entropy between a density swinging between f_min and f_max and its mean.
	 * Intervals that cannot be split count zero.
	 */
	private double[] entropyErrors(ContinuousEN n) throws PropagationException {
		double[] p;
		try {
			p = n.getMarginalsAsDoubles();
		} catch (Exception e) {
			throw new PropagationException(e);
		}
		List states = n.getExtendedStates();
		int k = states.size();
		double[] errors = new double[k];
		// Missing or mismatched marginals give all-zero errors. With a non-negative tolerance the
		// node then counts as converged.
		if (p == null || p.length != k) return errors;
		double[] w = new double[k];
		double[] f = new double[k];
		for (int i = 0; i < k; i++) {
			Range r = ((ExtendedState) states.get(i)).getRange();
			// an integer state [a, b] holds b - a + 1 values, so a point state [i, i] has width 1
			w[i] = r == null || Double.isInfinite(r.getLowerBound()) || Double.isInfinite(r.getUpperBound()) ? 0
					: r.getUpperBound() - r.getLowerBound() + (n instanceof IntegerIntervalEN ? 1 : 0);
			f[i] = w[i] > 0 ? p[i] / w[i] : 0;
		}
		for (int i = 0; i < k; i++) {
			if (w[i] <= 0 || !n.isStateSplitable(i)) continue;
			// An open-ended neighbour, or none at the ends, is replaced by the interval's own
			// density. For example, the first state uses prev = f[0].
			double prev = i > 0 && w[i - 1] > 0 ? f[i - 1] : f[i];
			double next = i < k - 1 && w[i + 1] > 0 ? f[i + 1] : f[i];
			double mean = (prev + f[i] + next) / 3;
			double lo = Math.min(prev, Math.min(f[i], next));
			double hi = Math.max(prev, Math.max(f[i], next));
			// Flat densities have no error. With densities 0.1, 0.2 and 0.3 at width 1 the error
			// is about 0.0261.
			if (hi - lo <= 0 || mean <= 0) continue;
			double e = (mean - lo) / (hi - lo) * hi * Math.log(hi / mean);
			// When lo is 0 this term is dropped, since x ln x tends to 0 at 0.
			if (lo > 0) e += (hi - mean) / (hi - lo) * lo * Math.log(lo / mean);
			// Small negative results from rounding are clamped to 0.
			errors[i] = Math.max(0, e * w[i]);
		}
		return errors;
	}

	/**
	 * True when the error sum (the last of the ten kept) is within the tolerance, or when its
	 * relative change has stayed within it over the last iterations.
	 */
	private static boolean isStable(double[] history, double tolerance, int iteration) {
		double last = history[history.length - 1];
		if (last <= tolerance) return true;
		// The relative test needs four recorded sums, so history[i - 1] holds real values. Before
		// that only the absolute test applies.
		if (iteration < STABLE_ITERATIONS) return false;
		for (int i = history.length - STABLE_ITERATIONS; i < history.length; i++) {
			// Each of the last three changes must be within tolerance times the newer sum. With a
			// tolerance of 0.01, going from 2.0 to 2.015 passes (0.015 ≤ 0.02015).
			if (Math.abs(history[i] - history[i - 1]) > tolerance * history[i]) return false;
		}
		return true;
	}

	/** Halves the intervals whose error is the largest, or near it, outside the ranges not to split. */
	private static void split(ContinuousEN n, double[] errors) throws PropagationException {
		double top = 0;
		for (double e : errors) top = Math.max(top, e);
		if (top <= 0) return;
		try {
			List states = n.getExtendedStates();
			// Walking down from the top keeps the lower indices valid when replaceState adds a
			// state.
			for (int i = errors.length - 1; i >= 0; i--) {
				// With a single split, only an interval at the largest error is halved, the
				// highest index first. Otherwise every interval at half the largest or more is
				// halved.
				if (errors[i] < (n.getSingleSplit() ? top : top * SPLIT_SHARE) || !splitAllowed(n, ((ExtendedState) states.get(i)).getRange())) continue;
				n.replaceState(i, 2);
				if (n.getSingleSplit()) break;
			}
		} catch (Exception e) {
			throw new PropagationException(e);
		}
	}

	private static boolean splitAllowed(ContinuousEN n, Range r) {
		for (Object o : n.getRangesNotToBeSplit()) {
			Range keep = (Range) o;
			// An interval wholly inside a protected range is not split, but one straddling its
			// edge may be.
			if (r.getLowerBound() >= keep.getLowerBound() && r.getUpperBound() <= keep.getUpperBound()) return false;
		}
		return true;
	}

	/** Merges the runs of zero-probability states at each end of the unobserved nodes; true if any changed. */
	private static boolean trimZeroTails(List<ContinuousEN> dd) throws PropagationException {
		boolean changed = false;
		try {
			for (ContinuousEN n : dd) {
				double[] p = n.getMarginalsAsDoubles();
				if (n.hasObservation || p == null || p.length != n.getExtendedStates().size()) continue;
				int last = p.length - 1;
				while (last > 0 && p[last] == 0) last--;
				// The upper tail is merged first, so the lower indices used next are unchanged.
				if (p.length - 1 - last > 1) {
					n.mergeExtendedStates(last + 1, p.length - 1);
					changed = true;
				}
				int first = 0;
				while (first < last && p[first] == 0) first++;
				if (first > 1) {
					n.mergeExtendedStates(0, first - 1);
					changed = true;
				}
			}
		} catch (Exception e) {
			throw new PropagationException(e);
		}
		return changed;
	}

	private static boolean isDD(ExtendedNode n) {
		// Ranked nodes are never discretised here, even when they are continuous.
		return n instanceof ContinuousEN && !(n instanceof RankedEN) && ((ContinuousEN) n).isDynamicallyDiscretisable();
	}

	/** The nodes of the network, parents before children. */
	private static List<ExtendedNode> topologicalOrder(ExtendedBN ebn) throws PropagationException {
		List<ExtendedNode> todo = new ArrayList<ExtendedNode>(ebn.getExtendedNodes());
		List<ExtendedNode> order = new ArrayList<ExtendedNode>();
		try {
			while (!todo.isEmpty()) {
				int before = order.size();
				for (int i = 0; i < todo.size(); i++) {
					// The i-- keeps the loop on the node that moved into the removed slot.
					if (order.containsAll(ebn.getParentNodes(todo.get(i)))) order.add(todo.remove(i--));
				}
				// A pass that adds no node means the rest wait on each other, so there is a cycle.
				if (order.size() == before) throw new PropagationException("The network " + ebn.getName().getShortDescription() + " has a cycle.");
			}
		} catch (PropagationException e) {
			throw e;
		} catch (Exception e) {
			throw new PropagationException(e);
		}
		return order;
	}
}
