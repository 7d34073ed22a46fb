/*
 * Runs particle inference for each network of a scenario in turn and stores the results in the
 * model. propagateNetwork reads the scenario's evidence and derives a seed. It then takes one
 * path: the junction tree, series-weighted sampling, the multivariate-normal block, or the island
 * router and whole-network routes with the forward sampler for the rest. Routes and the sampler
 * write through put, which fills the marginal data store; writtenLaws and the route ledger are
 * reset at the start of each network. Feeds from parent networks are read from whatever particles
 * the store holds for them at that moment.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.Propagation;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * The particle engine: each network of a scenario is offered first to the
 * exact routes (the island router, then the whole-network routes) and what
 * they leave is drawn by the {@link ForwardSampler}. Results go to the
 * model's particle store and its marginal data store.
 */
public class ParticlePropagation extends Propagation {

	/** The probabilities whose quantiles are kept as particle percentiles. */
	static final double[] PARTICLE_PERCENTILE_GRID = { 0.01, 0.025, 0.05, 0.1, 0.25, 0.5, 0.75, 0.9, 0.95, 0.975, 0.99 };

	/** The exact laws the routes wrote in the current network, by node. */
	final Map<ExtendedNode, ExactTransforms.LawSummary> writtenLaws = new IdentityHashMap<>();

	/** A draw a route commits now and the model makes particles of later. */
	interface PendingDraw {
		/**
		 * Implementations return false when no particles could be made; IslandDraw does so when
		 * its covariance has no Cholesky factor.
		 */
		boolean draw(Model model, ExtendedBN ebn, int si, int n, long seed);
	}

	public ParticlePropagation(Model model) {
		super(model);
		setCalcInfo("Particle engine", null);
	}

	/** The per-network state above (the written laws) keeps networks in sequence. */
	@Override
	protected boolean allowParallelInterBN() {
		// writtenLaws is one map on this engine, cleared at the start of every network, so
		// networks propagated at once would mix their entries.
		return false;
	}

	/** Makes particles of a committed draw; false when it could not. */
	public static boolean drawPending(Model model, ExtendedBN ebn, int si, int n, long seed, Object draw) {
		// Route draws that implement PendingDraw run themselves, conjugate draws go to
		// ConjugateExact; any other object, null included, gives false.
		if (draw instanceof PendingDraw) return ((PendingDraw) draw).draw(model, ebn, si, n, seed);
		if (draw instanceof ConjugateExact.ConjDraw) return ConjugateExact.draw(model, ebn, si, n, seed, (ConjugateExact.ConjDraw) draw);
		return false;
	}

	@Override
	protected void propagateScenario(List extendedBNList, Scenario scenario, boolean recalculate, int exclusivity)
			throws ModelException, PropagationException {
		for (Object o : extendedBNList) {
			// Each network is finished, including its committed draw, before the next starts, so a
			// later network's links can read an earlier one's particles.
			propagateNetwork((ExtendedBN) o, scenario);
		}
	}

	private void propagateNetwork(ExtendedBN ebn, Scenario scenario) throws ModelException, PropagationException {
		int si = fullScenarioIndex(scenario);
		if (si < 0) si = model.getScenarioList().getScenariosConnectedToExtendedBN(ebn.getId()).indexOf(scenario);
		BNProgress unit = currentProgressUnit();
		// At least one particle even when the model's count is zero or negative.
		int n = Math.max(1, model.getParticleCount());
		long base = ebn.getParticleSeedOverride() != null ? ebn.getParticleSeedOverride() : model.getParticleSeed();
		// Offsets by network id and scenario index so each pair gets its own stream yet repeats on
		// rerun; base 100, id 2, si 3 gives 100 + 62 + 3000009 = 3000171.
		long seed = base + 31L * ebn.getId() + 1_000_003L * si;
		Map<ExtendedNode, Double> contEv = new HashMap<>();
		Map<ExtendedNode, double[]> discEv = new HashMap<>();
		evidence(ebn, scenario, contEv, discEv);
		// Old records and laws are cleared before any route writes, so nothing from an earlier run
		// survives alongside the new results.
		model.clearParticleRecords(ebn.getId(), si);
		writtenLaws.clear();
		RouteLedger.begin();
		try {
			reportParticleProgress(unit, 0.05, "routing");
			// Links are read before the path is chosen; feeds are null when no link supplies
			// particles.
			ForwardSampler.ForwardFeeds feeds = links(ebn, si);
			ForwardSampler fs = new ForwardSampler(n, seed);
			if (ebn.getSimulationNodes().isEmpty() && !SeriesLikelihood.hasSeries(ebn) && !MvnBlock.has(ebn)) {
				// no simulation node: the junction tree is exact; its particles are kept for readers
				model.applyScenario(scenario, true, 1, java.util.Collections.singletonList(ebn));
				// This path is taken only with no simulation node, no series node and no
				// multivariate-normal block.
				JunctionTreeSampler.retain(model, ebn, si, n, seed);
				model.putParticleCountUsed(ebn.getId(), si, n);
				boolean hard = true;
				// Hard means every discrete likelihood has exactly one nonzero entry: {0, 1, 0} is
				// hard, {0.2, 0.8} is not. Continuous evidence leaves the flag unchanged.
				for (double[] l : discEv.values()) hard &= Arrays.stream(l).filter(v -> v != 0).count() == 1;
				// With no evidence at all the log evidence is 0, probability one.
				model.putParticleLogEvidence(ebn.getId(), si, contEv.isEmpty() && discEv.isEmpty() ? 0.0
						: JunctionTreeSampler.logEvidence(ebn, hard));
				RouteLedger.decision("no simulation node: the junction tree");
				return;
			}
			if (SeriesLikelihood.hasSeries(ebn)) {
				// the exact routes know no series node: the sampler weights by each series' likelihood
				RouteLedger.decision("time series: sampled, each series node's likelihood weighting its parameters");
				reportParticleProgress(unit, 0.2, "sampling");
				writePopulation(ebn, si, run(fs, ebn, si, contEv, discEv, feeds), scenario, null, 0.0);
				reportParticleProgress(unit, 1.0, "written");
				return;
			}
			if (MvnBlock.has(ebn)) {
				// The block sampler takes the sampler's topological order; its population is
				// written like any sampled one.
				Population pop = MvnBlock.sample(ebn, fs.topoSort(ebn), contEv, discEv, n, seed);
				writePopulation(ebn, si, pop, scenario, null, 0.0);
				return;
			}
			// A null outcome means the router did not take the network, and the whole-network
			// routes are tried instead.
			IslandRouter.Outcome out = IslandRouter.route(this, model, ebn, scenario, si, contEv, discEv, n, seed, feeds);
			// && binds tighter than ||, so wholeRoute runs only when the router returned null; a
			// complete outcome means every node was solved exactly.
			if (out != null && out.complete || out == null && wholeRoute(ebn, scenario, si, contEv, discEv, n, seed)) {
				// Log evidence is stored here only for a router outcome, not when a whole-network
				// route took the network.
				if (out != null) model.putParticleLogEvidence(ebn.getId(), si, out.logZ);
				model.putParticleCountUsed(ebn.getId(), si, n);
				return;
			}
			reportParticleProgress(unit, 0.2, "sampling");
			// After a partial outcome the sampler gets only the evidence and feeds the router
			// left; solved nodes are skipped on writing and the router's logZ is added.
			Population pop = run(fs, ebn, si, out == null ? contEv : out.contEvRest,
					out == null ? discEv : out.discEvRest, out == null ? feeds : out.feeds);
			writePopulation(ebn, si, pop, scenario, out == null ? null : out.solvedNodes, out == null ? 0.0 : out.logZ);
			reportParticleProgress(unit, 1.0, "written");
		} catch (IllegalStateException e) {
			// An IllegalStateException from any route or the sampler is reported as inconsistent
			// evidence; model and propagation exceptions pass unchanged, anything else is wrapped.
			throw new ModelException("Inconsistent evidence in " + ebn.getName().getShortDescription() + ": " + e.getMessage(), e);
		} catch (ModelException | PropagationException e) {
			throw e;
		} catch (Exception e) {
			throw new PropagationException("The particle engine could not calculate "
					+ ebn.getName().getShortDescription() + ": " + e, e);
		} finally {
			// Runs on every exit, early returns included, so the routing record is always stored
			// and a committed draw becomes particles.
			model.putParticleRouting(ebn.getId(), si, RouteLedger.end());
			// the committed draw is made now, so readers of the store find the particles
			model.materialisePendingDraw(ebn.getId(), si);
		}
	}

	/** The whole-network exact routes, in order; true when one took the network. */
	private boolean wholeRoute(ExtendedBN ebn, Scenario scenario, int si, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv, int n, long seed) {
		// With no evidence none of these routes is tried and the sampler draws the network.
		if (contEv.isEmpty() && discEv.isEmpty()) return false;
		String took = null;
		// The first route that returns true wins, so the order matters; only HierarchicalConjugate
		// is offered networks with discrete evidence.
		if (discEv.isEmpty() && GaussianIslandRoute.solve(this, model, ebn, scenario, si, contEv, discEv, n, seed, Scope.whole())) {
			took = "GaussianIsland";
		} else if (discEv.isEmpty() && ConjugateExact.solve(this, model, ebn, scenario, si, contEv, n, seed)) {
			took = "ConjugateExact";
		} else if (HierarchicalConjugate.solve(this, model, ebn, scenario, si, contEv, discEv, n, seed)) {
			took = "HierarchicalConjugate";
		} else if (discEv.isEmpty() && PivotGaussian.solve(this, model, ebn, scenario, si, contEv, discEv, n, seed)) {
			took = "PivotGaussian";
		}
		if (took != null) RouteLedger.decision("the whole network exact by " + took);
		return took != null;
	}

	/**
	 * Samples the network; with the model's automatic count on and a target
	 * standard error above the log evidence's, once more at the count the
	 * target asks for (at most 16 times as many).
	 */
	private Population run(ForwardSampler fs, ExtendedBN ebn, int si, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv, ForwardSampler.ForwardFeeds feeds) throws Exception {
		// First pass at the sampler's own count.
		Population pop = fs.sample(ebn, contEv, discEv, indexedFeeds(feeds, fs.n, si, ebn));
		double target = ebn.getParticleTargetSeOverride() != null ? ebn.getParticleTargetSeOverride() : model.getParticleTargetSe();
		if (model.isParticleAutoCount() && target > 0 && pop.logZSe > target) {
			// The standard error falls as one over the root of the count; n 1000, se 0.1, target
			// 0.05 asks 4000, while se 0.4 would ask 64000 and is capped at 16000.
			int n2 = (int) Math.min(16L * fs.n, (long) Math.ceil(fs.n * Math.pow(pop.logZSe / target, 2)));
			// The rerun reuses the seed, and the first population is discarded.
			ForwardSampler more = new ForwardSampler(n2, fs.seed);
			pop = more.sample(ebn, contEv, discEv, indexedFeeds(feeds, n2, si, ebn));
		}
		return pop;
	}

	/** The scenario's observations of the network: values, and state likelihoods. */
	private static void evidence(ExtendedBN ebn, Scenario scenario, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv) {
		// Skips observations of other networks, expression-variable ones, and nodes the network
		// cannot find.
		for (Object o : scenario.getObservations()) {
			Observation ob = (Observation) o;
			if (ob.getConnExtendedBNId() != ebn.getId()
					|| ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) continue;
			ExtendedNode x;
			try {
				x = ebn.getExtendedNode(ob.getConnExtendedNodeId());
			} catch (Exception e) {
				continue;
			}
			if (ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
				// A numeric answer becomes a point value, its text trimmed before parsing.
				contEv.put(x, Double.valueOf(ob.getUserEnteredAnswer().trim()));
				continue;
			}
			// Likelihoods are placed in state order by matching state ids; states without a data
			// point keep 0, and a repeated id keeps its last value.
			List states = x.getExtendedStates();
			double[] lik = new double[states.size()];
			for (Object po : ob.getDataSet().getDataPoints()) {
				DataPoint dp = (DataPoint) po;
				for (int s = 0; s < states.size(); s++) {
					if (((ExtendedState) states.get(s)).getId() == dp.getConnObjectId()) lik[s] = dp.getValue();
				}
			}
			discEv.put(x, lik);
		}
	}

	/**
	 * What the network's input nodes are fed over its links: the source
	 * node's particles (states for a discrete input), the source network, and
	 * the sources' joint Gaussian law where one island holds them all.
	 */
	private ForwardSampler.ForwardFeeds links(ExtendedBN ebn, int si) {
		Map<ExtendedNode, double[]> vals = new IdentityHashMap<>();
		Map<ExtendedNode, Integer> src = new IdentityHashMap<>();
		Map<ExtendedNode, int[]> states = new IdentityHashMap<>();
		Map<ExtendedNode, Integer> srcNode = new IdentityHashMap<>();
		for (Object go : model.getMessagePassingLinksForChild(ebn.getId())) {
			MessagePassingLinks mpl = (MessagePassingLinks) go;
			// Constant links and links whose child lies in another network are passed over.
			mpl.startIterator();
			while (mpl.next()) {
				if (mpl.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink
						|| mpl.getIterationChildExtendedBNId() != ebn.getId()) continue;
				ExtendedNode x;
				try {
					x = ebn.getExtendedNode(mpl.getIterationChildExtendedNodeId());
				} catch (Exception e) {
					continue;
				}
				int pb = mpl.getIterationParentExtendedBNId(), pn = mpl.getIterationParentExtendedNodeId();
				// The parent's committed draw is made first, so its particles are in the store
				// before they are read.
				model.materialisePendingDraw(pb, si);
				int[] st = model.getParticleSampleStates(pb, si, pn);
				double[] v = model.getParticleSampleValues(pb, si, pn);
				// States are fed to ranked and non-continuous inputs when the source has them;
				// other inputs take values, and an input with neither is left unfed and
				// unrecorded.
				if (st != null && st.length > 0 && !(x instanceof ContinuousEN && !(x instanceof RankedEN))) states.put(x, st);
				else if (v != null && v.length > 0) vals.put(x, v);
				else continue;
				src.put(x, pb);
				srcNode.put(x, pn);
			}
		}
		// Null when no input received particles.
		if (src.isEmpty()) return null;
		return new ForwardSampler.ForwardFeeds(vals, src, states, null, gaussFeed(si, vals, src, srcNode), null);
	}

	/** The fed inputs' joint Normal law, when one source island holds every one of them. */
	private ForwardSampler.GaussFeed gaussFeed(int si, Map<ExtendedNode, double[]> vals, Map<ExtendedNode, Integer> src,
			Map<ExtendedNode, Integer> srcNode) {
		// Only when every fed input carries values, with no state feeds among them.
		if (vals.isEmpty() || vals.size() != src.size()) return null;
		List<ExtendedNode> inputs = new ArrayList<>(vals.keySet());
		// The island is that of the first input's source network; every input must come from that
		// network and sit in its island, else no joint law is given.
		GaussianIslandSummary g = model.getParticleGaussianIsland(src.get(inputs.get(0)), si);
		if (g == null) return null;
		int d = inputs.size();
		int[] at = new int[d];
		for (int i = 0; i < d; i++) {
			at[i] = src.get(inputs.get(i)).equals(src.get(inputs.get(0))) ? g.indexOf(srcNode.get(inputs.get(i))) : -1;
			if (at[i] < 0) return null;
		}
		double[] m = new double[d];
		double[][] c = new double[d][d];
		// Mean and covariance are gathered in the order of the inputs list, the same list handed
		// to GaussFeed.
		for (int i = 0; i < d; i++) {
			m[i] = g.mean(at[i]);
			for (int j = 0; j < d; j++) c[i][j] = g.cov(at[i], at[j]);
		}
		return new ForwardSampler.GaussFeed(inputs, m, c);
	}

	/**
	 * The feeds with a row pairing for each source network: particle k reads
	 * row k of every source, so inputs from one network stay jointly drawn.
	 */
	ForwardSampler.ForwardFeeds indexedFeeds(ForwardSampler.ForwardFeeds links, int n, int si, ExtendedBN ebn) {
		if (links == null) return null;
		Map<Integer, int[]> index = new HashMap<>();
		// The identity pairing is one array shared by every source network; particle k reads row k
		// from each.
		int[] pairing = new int[n];
		for (int k = 0; k < n; k++) pairing[k] = k;
		for (Integer net : links.srcNet.values()) index.put(net, pairing);
		// The pairing is stored for this network so readers of the store can match its particles
		// to the sources' rows.
		model.putParticleFeedPairing(ebn.getId(), si, pairing);
		return new ForwardSampler.ForwardFeeds(links.vals, links.srcNet, links.states, index, links.gauss, links.laws);
	}

	/** Writes a sampled population, leaving the nodes a route solved; logZ0 is the routes' share. */
	private void writePopulation(ExtendedBN ebn, int si, Population pop, Scenario scenario,
			java.util.Set<ExtendedNode> solved, double logZ0) throws Exception {
		int id = ebn.getId();
		for (ExtendedNode x : pop.order) {
			// Nodes a route solved already hold their exact results and are left untouched.
			if (solved != null && solved.contains(x)) continue;
			int[] st = pop.states.get(x);
			Mixture mix = pop.mixtureMarginal.get(x);
			if (st != null) {
				double[] p = pop.exactMarginal.get(x);
				if (p == null) {
					p = new double[x.getExtendedStates().size()];
					// Without an exact marginal the masses are state frequencies: states {0, 1, 1,
					// 2} over three states give {0.25, 0.5, 0.25}; out-of-range states are not
					// counted.
					for (int s : st) if (s >= 0 && s < p.length) p[s] += 1.0 / st.length;
				}
				writeDiscreteMarginalFromProbs(ebn, x, si, p, scenario);
				if (pop.backboneExactNodes.contains(x)) model.putParticleNodeExact(id, si, x.getId(), "backbone", "DiscreteBackbone");
				model.putParticleSampleStates(id, si, x.getId(), st);
				double[] v = pop.values.get(x);
				if (v != null) model.putParticleSampleValues(id, si, x.getId(), v);
			} else if (mix != null && mix.cdfAvailable()) {
				double[] v = pop.values.get(x);
				if (v != null) model.putParticleSampleValues(id, si, x.getId(), v);
				writeMixture(ebn, x, si, mix, scenario);
			} else if (pop.values.containsKey(x)) {
				writeContinuousMarginal(ebn, x, si, pop.values.get(x), scenario);
			}
		}
		model.putParticleCountUsed(id, si, pop.n);
		model.putParticleEss(id, si, pop.ess);
		if (pop.sourceIndex != null) model.putParticleIds(id, si, pop.sourceIndex);
		// The stored evidence is the routes' share plus the sampler's; a NaN sampler value leaves
		// any earlier figure in place.
		if (!Double.isNaN(pop.logZ)) model.putParticleLogEvidence(id, si, logZ0 + pop.logZ);
		if (!Double.isNaN(pop.logZSe)) model.putParticleLogEvidenceSe(id, si, pop.logZSe);
		if (pop.gaussianIsland != null) model.putParticleGaussianIsland(id, si, pop.gaussianIsland);
	}

	// ------------------------------------------------------------- writing

	/** The node's marginal data item for the scenario, made when the store holds none yet. */
	private MarginalDataItem item(ExtendedBN ebn, ExtendedNode x, int si, Scenario scenario) {
		MarginalDataItemList l = model.getMarginalDataStore().getMarginalDataItemListForNode(ebn, x);
		// Falls back to lookup by identifier; with neither list the callers write nothing.
		if (l == null) l = model.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(ebn, x);
		if (l == null) return null;
		// The list is padded with items until index si exists.
		List items = l.getMarginalDataItems();
		while (items.size() <= si) items.add(new MarginalDataItem(scenario.getName().getShortDescription()));
		return (MarginalDataItem) items.get(si);
	}

	/** Puts the state masses and the summary figures into the node's item. */
	private MarginalDataItem put(ExtendedBN ebn, ExtendedNode x, int si, Scenario scenario, double[] mass, double mean,
			double var, java.util.function.DoubleUnaryOperator quantile) throws Exception {
		MarginalDataItem mdi = item(ebn, x, si, scenario);
		if (mdi == null) return null;
		String sc = scenario.getName().getShortDescription();
		DataSet ds = new DataSet(new NameDescription(sc, x.getName().getShortDescription()), x.getId());
		List states = x.getExtendedStates();
		for (int i = 0; i < states.size(); i++) {
			ExtendedState es = (ExtendedState) states.get(i);
			String label = es.getName().getShortDescription();
			// Continuous nodes get interval points carrying each state's bounds.
			ds.addDataPoint(x instanceof ContinuousEN
					? new IntervalDataPoint(label, mass[i], es.getId(), es.getRange().getLowerBound(), es.getRange().getUpperBound())
					: new DataPoint(label, mass[i], es.getId()));
		}
		if (x instanceof ContinuousIntervalEN && !(x instanceof RankedEN)) ds.convertLabelsToScientificFormat("##0.#####E0");
		mdi.setDataset(ds);
		// Discrete writes pass no quantile, so only the state masses are set.
		if (quantile != null) {
			mdi.setMeanValue(mean);
			mdi.setVarianceValue(var);
			mdi.setStandardDeviationValue(Math.sqrt(var));
			mdi.setMedianValue(quantile.applyAsDouble(0.5));
			// A confidence interval of 90 gives half 5: the percentile value at 0.9, the lower at
			// 0.05 and the upper at 0.95.
			double ci = mdi.getConfidenceInterval(), half = (100 - ci) / 2;
			mdi.setPercentileValue(quantile.applyAsDouble(ci / 100));
			mdi.setLowerPercentile(quantile.applyAsDouble(half / 100));
			mdi.setUpperPercentile(quantile.applyAsDouble((ci + half) / 100));
			java.util.LinkedHashMap<Double, Double> pc = new java.util.LinkedHashMap<>();
			// Keys are percents, so 0.025 becomes 2.5.
			for (double u : PARTICLE_PERCENTILE_GRID) pc.put(100 * u, quantile.applyAsDouble(u));
			mdi.setParticlePercentiles(pc);
		}
		return mdi;
	}

	/** State masses from a cdf; an integer node's state [lo, hi] holds (lo - 0.5, hi + 0.5]. */
	private static double[] masses(ExtendedNode x, java.util.function.DoubleUnaryOperator cdf) {
		List states = x.getExtendedStates();
		double[] m = new double[states.size()];
		double w = x instanceof IntegerIntervalEN ? 0.5 : 0.0;
		for (int i = 0; i < m.length; i++) {
			ExtendedState es = (ExtendedState) states.get(i);
			double lo = es.getRange().getLowerBound(), hi = es.getRange().getUpperBound();
			// The first state takes all mass below its upper bound and the last all mass above its
			// lower bound, so none falls outside; differences are clamped at zero.
			m[i] = Math.max(0, cdf.applyAsDouble(hi + w) - (i == 0 ? 0 : cdf.applyAsDouble(lo - w)));
			// Integer states [0, 2], [3, 5], [6, 9] get cdf(2.5), cdf(5.5) minus cdf(2.5), and 1
			// minus cdf(5.5); a single state gets 1.
			if (i == m.length - 1) m[i] = Math.max(0, 1 - (i == 0 ? 0 : cdf.applyAsDouble(lo - w)));
		}
		return m;
	}

	/** A continuous node's particles: stored, binned into its states and summarised. */
	void writeContinuousMarginal(ExtendedBN ebn, ExtendedNode x, int si, double[] v, Scenario scenario) throws Exception {
		model.putParticleSampleValues(ebn.getId(), si, x.getId(), v);
		double[] sorted = v.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		double mean = 0, m2 = 0;
		for (double t : sorted) mean += t / n;
		// Variance divides by n, not n minus 1.
		for (double t : sorted) m2 += (t - mean) * (t - mean) / n;
		double[] mass = new double[x.getExtendedStates().size()];
		ForwardSampler.NodeSpec s = new ForwardSampler.NodeSpec(x);
		s.k = mass.length;
		s.valHi = new double[s.k];
		for (int i = 0; i < s.k; i++) {
			ExtendedState es = (ExtendedState) x.getExtendedStates().get(i);
			s.valHi[i] = es.getRange().getUpperBound();
		}
		// Each particle is binned by the states' upper bounds.
		for (double t : sorted) mass[ForwardSampler.stateOf(s, t)] += 1.0 / n;
		// The u-quantile is sorted[floor(u n)], capped at the last index: n 100, u 0.5 reads index
		// 50, u 0.99 reads index 99.
		MarginalDataItem mdi = put(ebn, x, si, scenario, mass, mean, m2, u -> sorted[(int) Math.min(n - 1, Math.floor(u * n))]);
		if (mdi != null) mdi.getDataset().setParticlePopulation(sorted);
	}

	/** A discrete node's state probabilities. */
	void writeDiscreteMarginalFromProbs(ExtendedBN ebn, ExtendedNode x, int si, double[] p, Scenario scenario) throws Exception {
		put(ebn, x, si, scenario, p, Double.NaN, Double.NaN, null);
	}

	/** An exact family law: its state masses, moments, quantiles and published form. */
	void writeExactFamilyMarginal(ExtendedBN ebn, ExtendedNode x, int si, String fam, double[] a, Scenario scenario)
			throws Exception {
		// A single component of weight 1, so the family's own law is written.
		writeMixture(ebn, x, si, new Mixture(new double[] { 1 }, new String[] { fam }, new double[][] { a }), scenario);
	}

	private void writeMixture(ExtendedBN ebn, ExtendedNode x, int si, Mixture mix, Scenario scenario) throws Exception {
		ExactTransforms.Law law = ExactTransforms.ofMixture(mix);
		double sd = Math.sqrt(law.var);
		MarginalDataItem mdi = put(ebn, x, si, scenario, masses(x, mix::cdf), law.mean, law.var,
				u -> ExactTransforms.quantile(mix::cdf, u, law.mean, sd));
		if (mdi != null) mdi.setExactForm(mix.toExactForm(true));
	}

	void writeExactNormal(ExtendedBN ebn, ExtendedNode x, int si, double mean, double var, Scenario scenario) throws Exception {
		writeExactFamilyMarginal(ebn, x, si, "Normal", new double[] { mean, var }, scenario);
	}

	/** A discrete law over values, as on a count node. */
	void writeCountMarginal(ExtendedBN ebn, ExtendedNode x, int si, CountMarginal cm, Scenario scenario) throws Exception {
		double[] cum = new double[cm.values.length];
		double run = 0;
		// Values must be ascending for the binary search; probs {0.2, 0.5, 0.3} give cum {0.2,
		// 0.7, 1.0}.
		for (int i = 0; i < cum.length; i++) cum[i] = run += cm.probs[i];
		java.util.function.DoubleUnaryOperator cdf = t -> {
			int i = Arrays.binarySearch(cm.values, t);
			// For a t between values the insertion point less one picks the value below: with
			// values {0, 1, 3}, t 2 gives index 1 and cdf 0.7, while t below 0 gives 0.
			i = i >= 0 ? i : -i - 2;
			return i < 0 ? 0 : cum[i];
		};
		put(ebn, x, si, scenario, masses(x, cdf), cm.mean, cm.var, u -> {
			// The first value whose cumulative mass reaches u: u 0.5 gives 1; the last value
			// covers cumulative sums rounding short of u.
			for (int i = 0; i < cum.length; i++) if (cum[i] >= u) return cm.values[i];
			return cm.values[cm.values.length - 1];
		});
	}

	void writeLawMarginal(ExtendedBN ebn, ExtendedNode x, int si, ExactTransforms.LawSummary law, Scenario scenario)
			throws Exception {
		writeLawMarginal(ebn, x, si, law, scenario, true);
	}

	/**
	 * An exact law given as a summary; with publish, the law is also
	 * published as a Tabulated form (a caller with a closed form sets its own).
	 */
	void writeLawMarginal(ExtendedBN ebn, ExtendedNode x, int si, ExactTransforms.LawSummary law, Scenario scenario,
			boolean publish) throws Exception {
		// Recorded even when the store has no item for the node, so later routes in the network
		// can read the law.
		writtenLaws.put(x, law);
		MarginalDataItem mdi = put(ebn, x, si, scenario, masses(x, law::cdfAt), law.mean, law.var, law::quantile);
		if (mdi != null && publish) {
			double lo = law.x[0], hi = law.x[law.x.length - 1];
			int steps = 1024;
			double h = (hi - lo) / steps;
			double[] c = new double[steps];
			// Each step's right-end cdf, kept non-decreasing by the running maximum, with the last
			// forced to 1; over x from 0 to 1024, h is 1 and c[0] is cdf(1).
			for (int i = 0; i < steps; i++) c[i] = i == steps - 1 ? 1 : Math.max(i == 0 ? 0 : c[i - 1], law.cdfAt(lo + (i + 1) * h));
			// A law whose grid is a single point gives h 0 and no published form.
			if (h > 0) mdi.setExactForm(new Mixture(new double[] { 1 }, new String[] { "Tabulated" },
					new double[][] { ForwardSampler.tabulatedParams(lo, h, c) }).toExactForm(true));
		}
	}

	/**
	 * A Gaussian island's exact posterior: Normal marginals, the observed
	 * nodes and constants as points, the island's summary and evidence, and
	 * its joint draw committed.
	 */
	void writeExactIslandNetwork(ExtendedBN ebn, Scenario scenario, int si, ForwardSampler.GaussianPosterior gp, int n,
			long seed, Map<ExtendedNode, Double> contEv) throws Exception {
		int id = ebn.getId(), d = gp.nodes.size();
		int[] ids = new int[d];
		for (int i = 0; i < d; i++) {
			ExtendedNode x = gp.nodes.get(i);
			ids[i] = x.getId();
			// Observed nodes are written as n copies of their observed value rather than a Normal.
			if (contEv.containsKey(x)) {
				double[] v = new double[n];
				Arrays.fill(v, contEv.get(x));
				writeContinuousMarginal(ebn, x, si, v, scenario);
			} else {
				writeExactNormal(ebn, x, si, gp.mean[i], gp.cov[i][i], scenario);
				// Uses only the diagonal variance; the covariances live in the island summary
				// below.
				model.putParticleExactFamily(id, si, x.getId(), "Normal", new double[] { gp.mean[i], gp.cov[i][i] });
			}
			model.putParticleNodeExact(id, si, x.getId(), "gaussian-island", "GaussianIsland");
		}
		for (Map.Entry<ExtendedNode, Double> e : gp.constants.entrySet()) {
			double[] v = new double[n];
			Arrays.fill(v, e.getValue());
			writeContinuousMarginal(ebn, e.getKey(), si, v, scenario);
			model.putParticleNodeExact(id, si, e.getKey().getId(), "gaussian-island", "GaussianIsland");
		}
		// The summary is indexed by position in the island, which is what gaussFeed reads for
		// child networks.
		model.putParticleGaussianIsland(id, si, new GaussianIslandSummary(ids, gp.mean, gp.cov));
		model.putParticleLogEvidence(id, si, gp.logZ);
		// Only committed here; the particles are made when the network finishes or when a child
		// network reads this one's links.
		model.putParticlePendingDraw(ebn, si, n, seed, new IslandDraw(gp));
	}

	/** The joint Normal draw of a Gaussian island, with its constants. */
	static final class IslandDraw implements PendingDraw {
		final ForwardSampler.GaussianPosterior gp;

		IslandDraw(ForwardSampler.GaussianPosterior gp) {
			this.gp = gp;
		}

		@Override
		public boolean draw(Model model, ExtendedBN ebn, int si, int n, long seed) {
			double[][] l = ForwardSampler.choleskyPsd(gp.cov, false);
			if (l == null) return false;
			int d = gp.nodes.size();
			// The seed is mixed with a fixed constant before use rather than taken as given.
			Random rng = new Random(seed ^ 0x2545F4914F6CDD1DL);
			double[][] x = new double[d][n];
			double[] z = new double[d];
			for (int k = 0; k < n; k++) {
				for (int i = 0; i < d; i++) z[i] = rng.nextGaussian();
				for (int i = 0; i < d; i++) {
					double v = gp.mean[i];
					// Each particle is the mean plus the lower factor times independent standard
					// normals, so its spread matches the covariance; only the lower triangle is
					// read.
					for (int j = 0; j <= i; j++) v += l[i][j] * z[j];
					x[i][k] = v;
				}
			}
			for (int i = 0; i < d; i++) model.putParticleSampleValues(ebn.getId(), si, gp.nodes.get(i).getId(), x[i]);
			for (Map.Entry<ExtendedNode, Double> e : gp.constants.entrySet()) {
				double[] v = new double[n];
				Arrays.fill(v, e.getValue());
				// Constants are stored as n identical values, one per particle.
				model.putParticleSampleValues(ebn.getId(), si, e.getKey().getId(), v);
			}
			return true;
		}
	}
}
