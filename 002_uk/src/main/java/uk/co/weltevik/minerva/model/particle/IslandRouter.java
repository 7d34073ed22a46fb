package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Splits a network into the components its observations reach - the
 * observed nodes and their ancestors - and routes each component to the
 * first exact solver that accepts it.
 *
 * <p>Nodes no observation informs are only predicted; a component every
 * route refuses is left to the sampler.
 */
final class IslandRouter {

	private IslandRouter() {
	}

	static final boolean OFF =
			Boolean.getBoolean("weltevik.islandrouter.off");

	/** A solved component: its nodes, the committed draw, its log evidence. */
	static final class Island {
		final List<ExtendedNode> nodes;
		final String solver;
		Object draw;
		double logZ;

		Island(List<ExtendedNode> nodes, String solver) {
			this.nodes = nodes;
			this.solver = solver;
		}
	}

	/** What the router hands back. */
	static final class Outcome {
		final List<Island> solved = new ArrayList<Island>();
		final Set<ExtendedNode> solvedNodes =
				Collections.newSetFromMap(new IdentityHashMap<>());
		boolean complete;
		double logZ;
		/** Evidence left for the sampler, when something is sampled. */
		Map<ExtendedNode, Double> contEvRest;
		Map<ExtendedNode, double[]> discEvRest;
		/** The solved values as forward-sampler feeds. */
		ForwardSampler.ForwardFeeds feeds;
		int sampledComponents;
		int readers;
	}

	/**
	 * Replays the committed draw of every solved component, each under its
	 * own derived seed.
	 */
	static final class CompositeDraw implements ParticlePropagation.PendingDraw {

		final List<Island> islands;

		CompositeDraw(List<Island> islands) {
			this.islands = islands;
		}

		@Override
		public boolean draw(Model model, ExtendedBN ebn, int si, int n,
				long seed) {
			boolean ok = true;
			int k = 0;
			// k counts only islands that have a draw, so each of them gets seed ^ (golden-ratio
			// constant * k) with k starting at 1. That gives every island its own stream, and none
			// reuses the raw seed. The seeds depend on the order of the islands, so reordering
			// out.solved changes every replayed draw.
			for (Island is : islands) {
				if (is.draw == null) {
					continue;
				}
				k++;
				ok &= ParticlePropagation.drawPending(model, ebn, si, n,
						seed ^ (0x9E3779B97F4A7C15L * k), is.draw);
			}
			return ok;
		}
	}

	/** The net index solved values carry, distinct from any model net. */
	static int islandNet(ExtendedBN ebn) {
		// The result is always negative, for example id 0 -> -1 and id 5 -> -6, so it can never
		// equal a non-negative model net id. This relies on net ids being non-negative.
		return -1 - ebn.getId();
	}

	/**
	 * Routes, or returns {@code null} to leave the scene to the sampler.
	 */
	static Outcome route(ParticlePropagation pp, Model model, ExtendedBN ebn,
			Scenario scenario, int si, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv, int n, long seed,
			ForwardSampler.ForwardFeeds links) {
		if (OFF) {
			return null;
		}
		try {
			// The laws left from an earlier call must not leak into this scene. The routes below
			// fill writtenLaws, and the feed step reads it.
			pp.writtenLaws.clear();
			// Linked-in inputs of this scene: a node fed them cannot be
			// scored against a bare prior.
			java.util.Set<ExtendedNode> fed = java.util.Collections
					.newSetFromMap(new java.util.IdentityHashMap<>());
			if (links != null) {
				fed.addAll(links.vals.keySet());
				fed.addAll(links.states.keySet());
			}
			List<ExtendedNode> all = new ArrayList<ExtendedNode>();
			Map<ExtendedNode, List<ExtendedNode>> parents =
					new IdentityHashMap<>();
			Map<ExtendedNode, List<ExtendedNode>> children =
					new IdentityHashMap<>();
			for (Object o : ebn.getExtendedNodes()) {
				ExtendedNode en = (ExtendedNode) o;
				all.add(en);
				List<ExtendedNode> ps = new ArrayList<ExtendedNode>();
				for (Object po : ebn.getParentNodes(en)) {
					ps.add((ExtendedNode) po);
				}
				parents.put(en, ps);
				List<ExtendedNode> cs = new ArrayList<ExtendedNode>();
				for (Object co : ebn.getChildNodes(en)) {
					cs.add((ExtendedNode) co);
				}
				children.put(en, cs);
			}
			// Observed nodes and every ancestor of one: only these are
			// disturbed by the joint calibration.
			Set<ExtendedNode> core =
					Collections.newSetFromMap(new IdentityHashMap<>());
			Deque<ExtendedNode> todo = new ArrayDeque<ExtendedNode>();
			for (ExtendedNode e : contEv.keySet()) {
				if (core.add(e)) {
					todo.add(e);
				}
			}
			for (ExtendedNode e : discEv.keySet()) {
				if (core.add(e)) {
					todo.add(e);
				}
			}
			while (!todo.isEmpty()) {
				ExtendedNode x = todo.poll();
				for (ExtendedNode p : parents.get(x)) {
					if (core.add(p)) {
						todo.add(p);
					}
				}
			}
			// Readers are the nodes outside the core. These are neither observed nor an ancestor
			// of an observed node.
			int readers = all.size() - core.size();
			// Components of the core, linked through parents and children.
			List<List<ExtendedNode>> comps = new ArrayList<List<ExtendedNode>>();
			Set<ExtendedNode> seen =
					Collections.newSetFromMap(new IdentityHashMap<>());
			for (ExtendedNode start : all) {
				if (!core.contains(start) || seen.contains(start)) {
					continue;
				}
				List<ExtendedNode> comp = new ArrayList<ExtendedNode>();
				todo.add(start);
				seen.add(start);
				while (!todo.isEmpty()) {
					ExtendedNode x = todo.poll();
					comp.add(x);
					for (ExtendedNode y : parents.get(x)) {
						if (core.contains(y) && seen.add(y)) {
							todo.add(y);
						}
					}
					for (ExtendedNode y : children.get(x)) {
						if (core.contains(y) && seen.add(y)) {
							todo.add(y);
						}
					}
				}
				// Sorting by network order makes the component's node order follow
				// getExtendedNodes rather than the breadth-first visit order, so scopes and
				// ledgers come out the same on every run. indexOf makes each sort quadratic in the
				// node count.
				comp.sort((left, right) -> Integer.compare(all.indexOf(left), all.indexOf(right)));
				comps.add(comp);
			}
			// With one component, no readers and no linked-in inputs there is nothing to split, so
			// the whole network goes to the sampler (or to whatever exact path the caller has). A
			// network with no evidence at all has no components and zero core nodes. It only gets
			// past here when it has readers or feeds.
			if (comps.size() < 2 && readers == 0 && fed.isEmpty()) {
				return null; // nothing to split
			}
			Outcome out = new Outcome();
			StringBuilder ledger = new StringBuilder();
			// Readers fold into their component when exactly one holds
			// them; shared and crossing readers go to the remainder.
			Map<List<ExtendedNode>, List<ExtendedNode>> readersOf =
					new IdentityHashMap<>();
			for (ExtendedNode r : all) {
				if (core.contains(r)) {
					continue;
				}
				Set<ExtendedNode> anc = Collections.newSetFromMap(new IdentityHashMap<>());
				Deque<ExtendedNode> q = new ArrayDeque<ExtendedNode>();
				q.add(r);
				while (!q.isEmpty()) {
					ExtendedNode x = q.poll();
					for (ExtendedNode pn : parents.get(x)) {
						if (anc.add(pn)) {
							q.add(pn);
						}
					}
				}
				List<ExtendedNode> home = null;
				boolean oneHome = true;
				// A reader whose core ancestors all fall in one component belongs to that
				// component. If they fall in two or more components, it stays with the sampler. A
				// reader with no core ancestor at all gets home == null and also stays with the
				// sampler.
				for (ExtendedNode ancestor : anc) {
					if (!core.contains(ancestor)) {
						continue;
					}
					List<ExtendedNode> c = null;
					// Each reader scans every component with a linear contains call, so this step
					// costs readers x core size. A core node is always in exactly one component,
					// so c is never null here.
					for (List<ExtendedNode> comp : comps) {
						if (comp.contains(ancestor)) {
							c = comp;
							break;
						}
					}
					if (home == null) {
						home = c;
					} else if (home != c) {
						oneHome = false;
						break;
					}
				}
				if (oneHome && home != null) {
					readersOf.computeIfAbsent(home, k -> new ArrayList<ExtendedNode>()).add(r);
				}
			}
			for (List<ExtendedNode> comp : comps) {
				// A component whose every node is observed has nothing to
				// solve.
				boolean free = false;
				// free becomes true as soon as one node lacks both kinds of evidence. The loop
				// does not stop early, so it always scans the whole component.
				for (ExtendedNode c : comp) {
					if (!contEv.containsKey(c) && !discEv.containsKey(c)) {
						free = true;
					}
				}
				if (!free) {
					continue;
				}
				Map<ExtendedNode, Double> cEv = new HashMap<ExtendedNode, Double>();
				Map<ExtendedNode, double[]> dEv = new HashMap<ExtendedNode, double[]>();
				for (ExtendedNode c : comp) {
					if (contEv.containsKey(c)) {
						cEv.put(c, contEv.get(c));
					}
					if (discEv.containsKey(c)) {
						dEv.put(c, discEv.get(c));
					}
				}
				List<ExtendedNode> withReaders =
						new ArrayList<ExtendedNode>(comp);
				List<ExtendedNode> rs = readersOf.get(comp);
				if (rs != null) {
					withReaders.addAll(rs);
				}
				withReaders.sort((left, right) -> Integer.compare(all.indexOf(left), all.indexOf(right)));
				Scope sc = Scope.of(withReaders);
				String took = null;
				// A component with a linked-in node: with a joint Gaussian
				// belief for the feeds and no discrete evidence, solve it
				// jointly with the feeds; otherwise give each fed node its
				// upstream posterior as prior, or leave the component to
				// the sampler.
				boolean fedIn = false;
				for (ExtendedNode c : comp) {
					if (fed.contains(c)) {
						fedIn = true;
					}
				}
				if (fedIn) {
					// The joint fed solve runs only with a Gaussian link belief and no discrete
					// evidence in the component. If it refuses, the code falls through to per-node
					// priors and does not return.
					if (links != null && links.gauss != null && dEv.isEmpty()
							&& FedGaussianExact.solve(pp, model, ebn, scenario,
									si, cEv, dEv, n, seed, sc,
									pp.indexedFeeds(links, n, si, ebn))) {
						took = "FedGaussianExact";
					} else {
						// Each fed node's already-propagated posterior
						// becomes its prior, so the routes see the belief
						// flowing in through the link. When that posterior
						// is not an exact family distribution, the
						// component is sampled.
						Map<ExtendedNode, Object[]> priors = fedPriors(model, ebn, si, comp, fed);
						if (priors == null) {
							out.sampledComponents++;
							if (ledger.length() > 0) ledger.append("; ");
							ledger.append(comp.size()).append(" nodes [").append(names(comp, 4))
									.append("] sampled (reads a fed input without an exact law)");
							RouteLedger.component("sampled", null, comp,
									evidenceOf(comp, cEv, dEv),
									"reads a fed input without an exact law");
							continue;
						}
						// The fed priors go onto the scope that includes the readers. If that
						// scope is refused, scopePriors carries the same priors onto the bare
						// retry.
						sc = sc.withPriors(priors);
					}
				}
				List<ExtendedNode> taken = withReaders;
				long tRoute = System.nanoTime();
				if (took == null) {
					took = offer(pp, model, ebn, scenario, si, cEv, dEv, n, seed, sc);
				}
				// One component refused with readers folded in: take its
				// own nodes and let the sampler finish the other cut.
				if (took == null && rs != null) {
					taken = comp;
					Scope bare = Scope.of(comp);
					bare = bare.withPriors(scopePriors(sc, comp));
					took = offer(pp, model, ebn, scenario, si, cEv, dEv, n, seed, bare);
				}
				if (ledger.length() > 0) {
					ledger.append("; ");
				}
				ledger.append(comp.size()).append(" nodes [").append(names(comp, 4)).append("] ");
				if (took == null) {
					out.sampledComponents++;
					ledger.append("sampled (every route refused, reasons at debug)");
					RouteLedger.component("sampled", null, comp,
							evidenceOf(comp, cEv, dEv), "every route refused");
					continue;
				}
				long msRoute = RouteCost.since(tRoute);
				RouteLedger.component("island", took, taken,
						evidenceOf(comp, cEv, dEv),
						(taken.size() > comp.size() ? "with its readers; "
								: "") + msRoute + " ms");
				for (ExtendedNode c : taken) {
					RouteLedger.node(c, (cEv.containsKey(c) || dEv.containsKey(c))
							? "observed" : "island", took);
				}
				Island is = new Island(taken, took);
				// The draw and log evidence are read right after a route accepts, so they belong
				// to this component. The next offer would replace them.
				is.draw = model.takeParticlePendingDraw(ebn.getId(), si);
				is.logZ = model.getParticleLogEvidence(ebn.getId(), si);
				// A route that leaves no evidence adds 0 to the total, so one NaN cannot poison
				// out.logZ.
				if (Double.isNaN(is.logZ)) {
					is.logZ = 0.0;
				}
				out.solved.add(is);
				out.solvedNodes.addAll(taken);
				out.logZ += is.logZ;
				ledger.append("exact by ").append(took).append(" (").append(msRoute).append(" ms)");
			}
			List<ExtendedNode> rd = new ArrayList<ExtendedNode>();
			for (ExtendedNode x : all) {
				if (!core.contains(x) && !out.solvedNodes.contains(x)) {
					rd.add(x);
				}
			}
			if (!rd.isEmpty()) {
				RouteLedger.component("readers", null, rd, null,
						"no observation informs them: prediction only");
			}
			if (out.solved.isEmpty()) {
				Logger.logIfDebug("island router for "
						+ ebn.getName().getShortDescription() + ": " + ledger + "; "
						+ readers
						+ " readers - nothing exact, the sampler takes the network");
				RouteLedger.decision("island router: " + ledger + "; "
						+ readers + " readers - nothing exact, the sampler"
						+ " takes the network");
				return null;
			}
			RouteLedger.islands();
			RouteLedger.decision("island router: " + ledger + "; " + readers
					+ " readers" + (out.solvedNodes.size() == all.size()
							? "; every node exact, no sampler"
							: "; the sampler takes the rest given the islands"));
			out.readers = readers;
			out.complete = out.solvedNodes.size() == all.size();
			// Commit every solved component as one pending draw so every
			// node - sampled or not - reads the same committed scene.
			model
					.putParticlePendingDraw(ebn, si, n, seed, new CompositeDraw(out.solved));
			if (!out.complete) {
				// For example, n = 500 with a model count of 2000 commits 2000 draws. The same
				// seed keeps the first commit and this one consistent.
				int nd = Math.max(n, model.getParticleCount());
				model.putParticlePendingDraw(ebn, si, nd, seed, new CompositeDraw(out.solved));
				model.materialisePendingDraw(ebn.getId(), si);
				// Solved values become feeds onto the sampled part;
				// evidence on unsolved nodes stays for the sampler.
				Map<ExtendedNode, double[]> vals = new IdentityHashMap<>();
				Map<ExtendedNode, Integer> src = new IdentityHashMap<>();
				if (links != null) {
					vals.putAll(links.vals);
					src.putAll(links.srcNet);
				}
				// The exact laws of the solved nodes, so the sampler
				// transforms their feeds without seeing a point.
				Map<ExtendedNode, ExactTransforms.LawSummary> laws = new IdentityHashMap<>();
				Map<ExtendedNode, int[]> states = new IdentityHashMap<>();
				if (links != null && links.states != null) {
					states.putAll(links.states);
				}
				for (ExtendedNode sn : out.solvedNodes) {
					// Ranked nodes are ContinuousEN but go through neither branch. They are
					// neither fed as values nor as states.
					if (sn instanceof ContinuousEN
							&& !(sn instanceof RankedEN)) {
						double[] v = model
								.getParticleSampleValues(ebn.getId(), si, sn.getId());
						if (v != null && v.length != 0) {
							vals.put(sn, v);
							// Solved values are tagged with the negative island net, so they never
							// collide with a value linked in from a real net.
							src.put(sn, islandNet(ebn));
							ExactTransforms.LawSummary L = pp.writtenLaws
									.get(sn);
							// A law written by the solving route comes first. The family the model
							// reports is only a fallback. A node with neither is fed as bare
							// values with no law.
							if (L == null) {
								L = familyLaw(model
										.getParticleExactFamily(ebn.getId(), si, sn.getId()));
							}
							if (L != null) {
								laws.put(sn, L);
							}
						}
					} else if (!(sn instanceof ContinuousEN)) {
						// A solved discrete node feeds its committed draw
						// as integer states.
						int[] st = model.getParticleSampleStates(ebn.getId(), si, sn.getId());
						if (st != null && st.length != 0) {
							states.put(sn, st);
							src.put(sn, islandNet(ebn));
						}
					}
				}
				out.feeds = new ForwardSampler.ForwardFeeds(vals, src,
						states.isEmpty()
								? (links == null ? null : links.states)
								: states,
						links == null ? null : links.index,
						links == null ? null : links.gauss, laws);
				out.contEvRest = new HashMap<ExtendedNode, Double>();
				for (Map.Entry<ExtendedNode, Double> e : contEv.entrySet()) {
					if (!out.solvedNodes.contains(e.getKey())) {
						out.contEvRest.put(e.getKey(), e.getValue());
					}
				}
				out.discEvRest = new HashMap<ExtendedNode, double[]>();
				for (Map.Entry<ExtendedNode, double[]> e : discEv.entrySet()) {
					if (!out.solvedNodes.contains(e.getKey())) {
						out.discEvRest.put(e.getKey(), e.getValue());
					}
				}
			}
			Logger.log("island router for " + ebn.getName().getShortDescription() + ": " + ledger
					+ "; " + readers + " reader" + (readers == 1 ? "" : "s")
					+ (out.complete
							? "; every node exact, no sampler"
							: "; the sampler takes the rest given the islands"));
			return out;
		} catch (Throwable t) {
			Logger.logIfDebug("island router not applied to "
					+ ebn.getName().getShortDescription() + ": " + t);
			return null;
		}
	}

	/** First exact route that accepts the scoped component. */
	private static String offer(ParticlePropagation pp, Model model, ExtendedBN ebn,
			Scenario scenario, int si, Map<ExtendedNode, Double> cEv,
			Map<ExtendedNode, double[]> dEv, int n, long seed, Scope sc) {
		// The order matters: the first route to accept wins and writes the scene, so later routes
		// are never tried. Each guard keeps a route to the evidence kinds it is given.
		// ObservedTreeSolve is never passed the discrete evidence.
		if (!cEv.isEmpty() && dEv.isEmpty() && GaussianIslandRoute
				.solve(pp, model, ebn, scenario, si, cEv, dEv, n, seed, sc)) {
			return "GaussianIsland";
		}
		if ((!cEv.isEmpty() || !dEv.isEmpty())
				&& ObservedTreeSolve.solve(pp, model, ebn, scenario, si, cEv,
						n, seed, sc)) {
			return "ObservedTreeSolve";
		}
		if (!cEv.isEmpty() && dEv.isEmpty()
				&& ConjugateExact.solve(pp, model, ebn, scenario, si, cEv, n,
						seed, sc)) {
			return "ConjugateExact";
		}
		if (!cEv.isEmpty()
				&& HierarchicalConjugate.solve(pp, model, ebn, scenario, si,
						cEv, dEv, n, seed, sc)) {
			return "HierarchicalConjugate";
		}
		if (!cEv.isEmpty() && dEv
				.isEmpty() && PivotGaussian.solve(pp, model, ebn, scenario, si, cEv, dEv, n, seed, sc)) {
			return "PivotGaussian";
		}
		if (!cEv.isEmpty() && dEv.isEmpty()
				&& NuisanceGridExact.solve(pp, model, ebn, scenario, si, cEv,
						n, seed, sc)) {
			return "NuisanceGridExact";
		}
		return null;
	}

	/** Carries the scoped priors onto the bare-component retry. */
	private static Map<ExtendedNode, Object[]> scopePriors(Scope sc,
			List<ExtendedNode> nodes) {
		Map<ExtendedNode, Object[]> out = new IdentityHashMap<>();
		for (ExtendedNode c : nodes) {
			if (sc.prior(c) != null) {
				out.put(c, sc.prior(c));
			}
		}
		return out;
	}

	/** The component's own observed nodes, for the ledger. */
	private static List<ExtendedNode> evidenceOf(
			List<ExtendedNode> comp, Map<ExtendedNode, Double> cEv,
			Map<ExtendedNode, double[]> dEv) {
		List<ExtendedNode> out = new ArrayList<ExtendedNode>();
		for (ExtendedNode c : comp) {
			if (cEv.containsKey(c) || dEv.containsKey(c)) {
				out.add(c);
			}
		}
		return out;
	}

	/**
	 * Exact priors for a component's fed nodes: each fed node's
	 * already-propagated posterior, read from the scene it is linked from.
	 * Null when any fed node's posterior is not a named exact family
	 * distribution - the component must then go to the sampler instead.
	 */
	static Map<ExtendedNode, Object[]> fedPriors(Model model, ExtendedBN ebn,
			int si, List<ExtendedNode> comp, Set<ExtendedNode> fed) {
		Map<ExtendedNode, Object[]> out = new IdentityHashMap<>();
		try {
			for (ExtendedNode c : comp) {
				if (!fed.contains(c)) continue;
				// Find the upstream node feeding c and read its committed
				// family belief.
				Object[] fam = null;
				// When several links feed the same child node, the last match wins.
				for (Object go : model.getMessagePassingLinksForChild(ebn.getId())) {
					MessagePassingLinks mpl = (MessagePassingLinks) go;
					mpl.startIterator();
					while (mpl.next()) {
						if (mpl.getIterationChildExtendedBNId() == ebn.getId()
								&& mpl.getIterationChildExtendedNodeId()
										== c.getId()) {
							fam = model.getParticleExactFamily(
									mpl.getIterationParentExtendedBNId(), si,
									mpl.getIterationParentExtendedNodeId());
						}
					}
				}
				// Only a named family (name, params[]) is safely an exact
				// belief; anything else leaves the component to sample.
				if (fam == null || fam.length < 2
						|| !(fam[0] instanceof String)
						|| !(fam[1] instanceof double[])) {
					return null;
				}
				out.put(c, fam);
			}
			// An empty map means no fed node was present. This is also treated as null, which
			// samples the component.
			return out.isEmpty() ? null : out;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * The transformable summary of a propagated family belief: the named
	 * family's analytic CDF and density, with a quantile guide through it.
	 * Null when no analytic CDF exists or the moments are undefined.
	 */
	static ExactTransforms.LawSummary familyLaw(Object[] fam) {
		try {
			if (fam == null || fam.length < 2
					|| !(fam[0] instanceof String)
					|| !(fam[1] instanceof double[])) {
				return null;
			}
			String f = (String) fam[0];
			double[] params = (double[]) fam[1];
			if (!ForwardSampler.familyHasCdf(f)) {
				return null;
			}
			double[] mv = ForwardSampler.familyMoments(f, params);
			// mv holds the mean and the variance. For example, a family with an undefined variance
			// gives NaN and no law.
			if (mv == null || Double.isNaN(mv[0])
					|| Double.isNaN(mv[1])) {
				return null;
			}
			// A single-particle sampler with seed 0 is used here only for logpdf and never draws.
			ForwardSampler fs = new ForwardSampler(1, 0L);
			java.util.function.DoubleUnaryOperator cdf =
					x -> ForwardSampler.familyCdf(f, params, x);
			java.util.function.DoubleUnaryOperator pdf = x -> {
				try {
					double l = fs.logpdf(f, params, x);
					// Densities that are infinite or undefined map to 0 instead of propagating
					// into the summary.
					return Double.isInfinite(l) || Double.isNaN(l)
							? 0.0
							: Math.exp(l);
				} catch (Exception e) {
					return 0.0;
				}
			};
			// There are 129 mid-point quantiles at (i + 0.5) / 129. For example, i = 0 gives about
			// 0.0039 and i = 128 about 0.9961, so the tails at 0 and 1 are never requested.
			double[] guide = new double[129];
			for (int i = 0; i <= 128; i++) {
				guide[i] = ObservedTreeSolve.componentQuantile(f, params,
						(i + 0.5) / 129.0);
			}
			return ExactTransforms.summarise(cdf, pdf, guide, mv[0],
					mv[1]);
		} catch (Throwable t) {
			return null;
		}
	}

	private static String names(List<ExtendedNode> comp, int max) {
		StringBuilder sb = new StringBuilder();
		// At most max node ids are listed, with a trailing ", ..." when the list is cut short.
		for (int i = 0; i < comp.size() && i < max; i++) {
			sb.append(i > 0 ? ", " : "").append(comp.get(i).getConnNodeId());
		}
		if (comp.size() > max) {
			sb.append(", ...");
		}
		return sb.toString();
	}
}
