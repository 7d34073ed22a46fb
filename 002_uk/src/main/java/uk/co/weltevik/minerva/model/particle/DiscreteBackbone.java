package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.BooleanFactoriser;
import uk.co.weltevik.minerva.util.binaryfactorisation.ComparativeFactoriser;
import uk.co.weltevik.minerva.util.binaryfactorisation.ParentAggregationExpander;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * An exact discrete region inside a hybrid model. Queries for a configuration of the
 * region's discrete parents are answered by discrete propagation on a copy of the region
 * with that configuration entered as evidence.
 */
final class DiscreteBackbone {

		/** Configuration nodes - the parents outside the region that the CPTs of interior nodes read. */
		final List<ExtendedNode> config;
		/** Region nodes, in the given node order. */
		final List<ExtendedNode> interior;
		/** Run evidence on region nodes, as state indices. */
		final Map<ExtendedNode, Integer> evidence;
		/** Membership sets of {@link #config} and {@link #interior}. */
		final Set<ExtendedNode> configSet, interiorSet;
		final List<ExtendedNode> softConfig;
		final Set<ExtendedNode> softSet;
		/**
		 * Hard configuration nodes plus the source parents of the soft ones: the nodes whose
		 * values determine the configuration.
		 */
		final Set<ExtendedNode> touchSet;
		/** Reported nodes in order: interior first, then soft configuration. */
		final List<ExtendedNode> reported;
		final int[] reportedK;
		/**
		 * Soft configuration probabilities are quantised to this many levels, so that
		 * configurations that agree after rounding share cache entries.
		 */
		static final int SOFT_LEVELS = 64;

		/** Each soft node's probabilities over its own categorical states. */
		interface SoftProbs {

			double[] probs(ExtendedNode n, Map<ExtendedNode, Double> cont,
					Map<ExtendedNode, Integer> disc) throws Exception;

		}

		/** Set from outside; without it soft configurations cannot be formed. */
		SoftProbs softProbs;

		private final ExtendedBN sourceEbn;

		/** Deep copy reduced to the region and its configuration nodes (no parents, uniform CPTs). */
		private final Model dsub;
		private final ExtendedBN dbn;
		private final Scenario dsc;
		/** Source node -> its counterpart in the copy. */
		private final Map<ExtendedNode, ExtendedNode> copyOf;
		/** Interior node state counts. */
		final int[] interiorK;
		/** True where the configuration coordinate belongs to an ancestor of the run evidence.
		 *  Other coordinates cannot move the likelihood and are zeroed in its cache key. */
		private final boolean[] likelihoodMask;

		/** Configuration key -> log probability of the run evidence. */
		private final ConcurrentHashMap<Key, Double> peCache = new ConcurrentHashMap<>();
		/** Configuration key -> marginal per reported node over its states. */
		private final ConcurrentHashMap<Key, double[][]> mgCache = new ConcurrentHashMap<>();

		private final Object lock = new Object();

		/** The region's compiled core network, used by the fast path. */
		private CoreBN cbn;
		private boolean cbnFailed;

		/** Profiling counters, reported by {@link #toString}. */
		volatile long peQueries, mgQueries, hits, queryNanos;
		volatile long tReinit, tEnter, tProp, tMarg;

		/**
		 * Reduce the region to the interior the configuration reaches plus a separator of
		 * independent nodes, summing the rest out once. WELTEVIK_ENGINE_BACKBONE_REDUCE=false
		 * turns it off.
		 */
		static volatile boolean REDUCE_INDEPENDENT = !"false".equalsIgnoreCase(
				System.getenv("WELTEVIK_ENGINE_BACKBONE_REDUCE"));
		/** The reduction is refused above this many separator joint states. */
		static final int MAX_SEPARATOR_STATES = 256;
		/** Interior nodes the configuration reaches, directly or through other interior nodes. */
		private List<ExtendedNode> depInterior;
		/** Separator nodes, in a fixed order, and their state counts. */
		private List<ExtendedNode> separator;
		private int[] separatorK;
		/** The marginal joint over the separator, flattened in the separator's mixed-radix order. */
		private double[] separatorJoint;
		/** The log-likelihood of the evidence on the independent part, added to each reduced query. */
		private double logPeU;
		/** Evidence on the dependent part, entered per query. */
		private Map<ExtendedNode, Integer> reducedEvidence;
		/** True once prepared: likelihood queries then use the reduced tree. */
		private volatile boolean reduced;
		/** Interior size of the reduced tree: dependent nodes plus separator. */
		private int reducedInterior;
		/** The reduced tree, kept per thread. */
		private final ThreadLocal<Tree> reducedTrees = new ThreadLocal<>();
		/** Cumulative count of prepared reductions. */
		static final AtomicInteger REDUCED_PREPARED = new AtomicInteger();
		/** Regions shared across particles, keyed by model, network, nodes and evidence. */
		private static final ConcurrentHashMap<String, DiscreteBackbone> SHARED =
				new ConcurrentHashMap<>();

		/** A region is kept only while its junction tree has at most this many potential cells. */
		static final long MAX_TREE_CELLS = 4_000_000L;

		private long treeCellsCached = -1;

		/** Total potential cells across the region's compiled junction tree. */
		long treeCells() {
			// The result is cached, and any failure is cached as 0 cells. A zero here means the
			// region passes the size limit.
			if (treeCellsCached >= 0)
				return treeCellsCached;
			try {
				CoreBNJunctionTree jt = cbn.getJT();
				CoreBNCliqueList cls = jt.getCoreBNCliqueList();
				long cells = 0;
				for (int i = 0; i < cls.size(); i++) {
					double[] pot = cls.get(i).getPotentials();
					cells += (pot == null) ? 0 : pot.length;
				}
				treeCellsCached = cells;
			} catch (Throwable t) {
				treeCellsCached = 0;
			}
			return treeCellsCached;
		}

		static void resetShared() {
			SHARED.clear();
		}

		private static final class Key {

				final int[] cfg;
				final int h;

				Key(int[] cfg) {
					this.cfg = cfg;
					this.h = Arrays.hashCode(cfg);
				}

				@Override
				public int hashCode() {
					return h;
				}

				@Override
				public boolean equals(Object o) {
					// Equality is by content, so any int[] with the same values hits the same
					// cache entry.
					return o instanceof Key && Arrays.equals(cfg, ((Key) o).cfg);
				}

		}

		static boolean categorical(ExtendedNode n) {
			return (n instanceof LabelledEN || n instanceof DiscreteRealEN);
		}

		/**
		 * Detect the exact discrete regions. A node is a candidate if it is categorical, not a
		 * connectable input node, has no non-one-hot evidence, and all its parents and children
		 * are categorical; candidates are then shrunk until every child of a candidate is one.
		 * Regions are the connected groups of the remaining candidates.
		 *
		 * @param discEv discrete evidence by node (one-hot for a state, weights otherwise).
		 */
		static List<DiscreteBackbone> detect(ExtendedBN ebn, List<ExtendedNode> order,
				Map<ExtendedNode, double[]> discEv) {
			try {
				Model model = ebn.getModel();
				if (model == null)
					return Collections.emptyList();
				Set<ExtendedNode> cand = new LinkedHashSet<>();
				for (ExtendedNode n : order) {
					if (!categorical(n) || n.isConnectableInputNode())
						continue;
					double[] ev = discEv.get(n);
					if (ev != null && !oneHot(ev))
						continue;
					boolean ok = true;
					for (Object po : ebn.getParentNodes(n))
						if (!categorical((ExtendedNode) po))
							ok = false;
					if (ok)
						for (Object co : ebn.getChildNodes(n))
							if (!categorical((ExtendedNode) co))
								ok = false;
					if (ok)
						cand.add(n);
				}
				// shrink so every region node has all its children inside.
				boolean changed = true;
				while (changed) {
					changed = false;
					for (ExtendedNode n : new ArrayList<>(cand))
						for (Object co : ebn.getChildNodes(n))
							if (!cand.contains((ExtendedNode) co)) {
								cand.remove(n);
								changed = true;
								break;
							}
				}
				if (cand.isEmpty())
					return Collections.emptyList();
				List<DiscreteBackbone> out = new ArrayList<>();
				Set<ExtendedNode> seen = new HashSet<>();
				for (ExtendedNode start : cand) {
					if (seen.contains(start))
						continue;
					Set<ExtendedNode> comp = new LinkedHashSet<>();
					Deque<ExtendedNode> dq = new ArrayDeque<>();
					dq.add(start);
					seen.add(start);
					while (!dq.isEmpty()) {
						ExtendedNode n = dq.poll();
						comp.add(n);
						List<ExtendedNode> adj = new ArrayList<>();
						for (Object o : ebn.getParentNodes(n))
							adj.add((ExtendedNode) o);
						for (Object o : ebn.getChildNodes(n))
							adj.add((ExtendedNode) o);
						for (ExtendedNode a : adj)
							if (cand.contains(a) && seen.add(a))
								dq.add(a);
					}
					List<ExtendedNode> interior = new ArrayList<>();
					for (ExtendedNode n : order)
						if (comp.contains(n))
							interior.add(n);
					Map<ExtendedNode, Integer> ev = new LinkedHashMap<>();
					for (ExtendedNode n : interior) {
						double[] e = discEv.get(n);
						if (e != null)
							ev.put(n, argmax(e));
					}
					List<ExtendedNode> config = new ArrayList<>();
					for (ExtendedNode n : interior)
						for (Object po : ebn.getParentNodes(n)) {
							ExtendedNode p = (ExtendedNode) po;
							if (!comp.contains(p) && !config.contains(p))
								config.add(p);
						}
					// when the region has evidence, a categorical configuration node with no evidence
					// of its own, a continuous parent, and all its children in the region is held as
					// soft evidence over its states.
					List<ExtendedNode> soft = new ArrayList<>();
					// Soft configuration is only used when there is evidence, since without it the
					// likelihood is never queried.
					if (!ev.isEmpty())
						for (ExtendedNode c : new ArrayList<>(config)) {
							if (!categorical(c) || c.isConnectableInputNode() || discEv.containsKey(c))
								continue;
							boolean contParent = false;
							for (Object po : ebn.getParentNodes(c))
								if (!categorical((ExtendedNode) po))
									contParent = true;
							if (!contParent)
								continue;
							boolean allIn = true;
							for (Object co : ebn.getChildNodes(c))
								if (!comp.contains((ExtendedNode) co))
									allIn = false;
							if (allIn)
								soft.add(c);
						}
					// The key includes the model's identity hash, so regions are only shared
					// within one model object; sameNodes then guards against identity-hash
					// collisions.
					StringBuilder key = new StringBuilder().append(System.identityHashCode(model))
							.append('|').append(ebn.getId()).append('|');
					for (ExtendedNode n : config)
						key.append(n.getConnNodeId()).append(',');
					key.append('|');
					for (ExtendedNode n : interior)
						key.append(n.getConnNodeId()).append(',');
					key.append('|');
					for (Map.Entry<ExtendedNode, Integer> e : ev.entrySet())
						key.append(e.getKey().getConnNodeId()).append('=').append(e.getValue()).append(',');
					for (ExtendedNode n : soft)
						key.append('~').append(n.getConnNodeId());
					DiscreteBackbone b = SHARED.get(key.toString());
					// Two threads may both build a region for the same key; the last put wins.
					// Either result is equivalent.
					if (b == null || !b.sameNodes(config, interior)) {
						b = build(model, ebn, config, interior, ev, soft);
						if (b != null)
							SHARED.put(key.toString(), b);
					}
					if (b != null)
						out.add(b);
				}
				return out;
			} catch (Throwable t) {
				Logger.logIfDebug("particle engine: discrete backbone detection skipped: " + t);
				return Collections.emptyList();
			}
		}

		/** Confirms that a shared region found under a key holds the same node objects in the
		 *  same order, instead of trusting the key text alone. */
		private boolean sameNodes(List<ExtendedNode> cfg, List<ExtendedNode> in) {
			if (cfg.size() != config.size() || in.size() != interior.size())
				return false;
			for (int i = 0; i < cfg.size(); i++)
				if (cfg.get(i) != config.get(i)) return false;
			for (int i = 0; i < in.size(); i++)
				if (in.get(i) != interior.get(i)) return false;
			return true;
		}

		private static boolean oneHot(double[] v) {
			int ones = 0;
			for (double x : v) {
				// Exact comparisons: only vectors of exact 0s with a single exact 1 count, so
				// 0.9999 makes the evidence non-hard.
				if (x == 1)
					ones++;
				else if (x != 0)
					return false;
			}
			// An all-zero or empty vector is not one-hot.
			return ones == 1;
		}

		private static int argmax(double[] v) {
			int b = 0;
			for (int i = 1; i < v.length; i++)
				if (v[i] > v[b])
					b = i;
			return b;
		}

		/** A private copy of a discrete region. */
		static final class Copy {

			final Model model;
			final ExtendedBN bn;
			final Scenario sc;
			final Map<ExtendedNode, ExtendedNode> copyOf;

			Copy(Model model, ExtendedBN bn, Scenario sc, Map<ExtendedNode, ExtendedNode> copyOf) {
				this.model = model;
				this.bn = bn;
				this.sc = sc;
				this.copyOf = copyOf;
			}

		}

		/** A change applied to the copy before factorisation. */
		interface Rewire {

			void apply(ExtendedBN dbn, Map<ExtendedNode, ExtendedNode> copyOf) throws Exception;

		}

		private static Copy makeCopy(Model model, ExtendedBN ebn, List<ExtendedNode> config,
				List<ExtendedNode> interior) throws Exception {
			return makeCopy(model, ebn, config, interior, null);
		}

		/**
		 * Deep-copy the model, keep only the region's network and within it only the given
		 * configuration and interior nodes, give the configuration nodes uniform tables with no
		 * parents, apply the optional rewire and run the structure factorisations on the copy.
		 * Observations are not carried in: callers enter them on the returned network.
		 */
		private static Copy makeCopy(Model model, ExtendedBN ebn, List<ExtendedNode> config,
				List<ExtendedNode> interior, Rewire rewire) throws Exception {
			Model dsub = Model.deepCopyInMemory(model);
			dsub.setBulkStructureEdit(true);
			for (Object bo : dsub.getExtendedBNList().getExtendedBNs())
				((ExtendedBN) bo).setEngineOverride(null);
			ExtendedBN dbn = dsub.getExtendedBNList().getExtendedBNWithConnID(ebn.getConnID());
			if (dbn == null)
				throw new IllegalStateException("network missing in the copy");
			List<ExtendedBN> others = new ArrayList<>();
			for (Object bo : dsub.getExtendedBNList().getExtendedBNs())
				if (bo != dbn)
					others.add((ExtendedBN) bo);
			for (ExtendedBN o : others)
				try {
					dsub.deleteExtendedBN(o);
				} catch (Throwable ignored) {
					// best effort
				}
			Map<ExtendedNode, ExtendedNode> copyOf = new IdentityHashMap<>();
			Set<ExtendedNode> keep = new HashSet<>();
			for (ExtendedNode n : config) {
				ExtendedNode c = dbn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId());
				copyOf.put(n, c);
				keep.add(c);
			}
			for (ExtendedNode n : interior) {
				ExtendedNode c = dbn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId());
				copyOf.put(n, c);
				keep.add(c);
			}
			// the configuration nodes lose their parents and get uniform tables; their values are
			// entered as evidence later.
			for (ExtendedNode n : config) {
				ExtendedNode c = copyOf.get(n);
				for (Object po : new ArrayList<>(dbn.getParentNodes(c)))
					dbn.removeRelationship((ExtendedNode) po, c);
				int k = c.getExtendedStates().size();
				double[] u = new double[k];
				Arrays.fill(u, 1.0 / k);
				c.setNPT(u);
			}
			// interior tables are flagged for recalculation on the next propagation.
			for (ExtendedNode n : interior)
				copyOf.get(n).setNptReCalcRequired(true);
			for (ExtendedNode en : new ArrayList<ExtendedNode>(dbn.getExtendedNodes())) {
				if (keep.contains(en))
					continue;
				List<ExtendedNode> rel = new ArrayList<>();
				for (Object po : dbn.getParentNodes(en))
					rel.add((ExtendedNode) po);
				for (Object co : dbn.getChildNodes(en))
					rel.add((ExtendedNode) co);
				for (ExtendedNode r : rel) {
					try { dbn.removeRelationship(en, r); } catch (Throwable ignored) {
						// best effort
					}
					try { dbn.removeRelationship(r, en); } catch (Throwable ignored) {
						// best effort
					}
				}
				dbn.removeExtendedNode(en);
			}
			Scenario dsc = dsub.getScenarioAtIndex(0);
			dsc.removeObservationsForExtendedBN(dbn.getId());
			if (rewire != null)
				rewire.apply(dbn, copyOf);
			// structure factorisations on the copy; a failing step is skipped
			try {
				ParentAggregationExpander.expand(dsub);
			} catch (Throwable pae) {
				Logger.logIfDebug("particle engine: backbone parent-aggregation expand skipped: " + pae);
			}
			try {
				ComparativeFactoriser.factorise(dsub);
			} catch (Throwable cfe) {
				Logger.logIfDebug("particle engine: backbone comparative factorisation skipped: " + cfe);
			}
			try {
				BooleanFactoriser.factorise(dsub, true);
			} catch (Throwable bfe) {
				Logger.logIfDebug("particle engine: backbone Boolean factorisation skipped: " + bfe);
			}
			// factorisation may re-create ENs, so re-resolve IDs for the nodes to query.
			for (ExtendedNode n : config)
				if (dbn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()) == null)
					throw new IllegalStateException("id lost in factorisation: " + n.getConnNodeId());
			for (ExtendedNode n : interior) {
				ExtendedNode c = dbn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId());
				if (c == null)
					throw new IllegalStateException("id lost in factorisation: " + n.getConnNodeId());
				copyOf.put(n, c);
			}
			// re-resolve every other mapped node too; self-mapped helper nodes are kept as they are.
			for (ExtendedNode n : config)
				copyOf.put(n, dbn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()));
			for (Map.Entry<ExtendedNode, ExtendedNode> e : new ArrayList<>(copyOf.entrySet())) {
				// Helper nodes added by a rewire map to themselves and are not looked up by id.
				if (e.getKey() == e.getValue())
					continue;
				ExtendedNode c = dbn.getExtendedNodeWithUniqueIdentifier(e.getValue().getConnNodeId());
				if (c != null)
					copyOf.put(e.getKey(), c);
			}
			return new Copy(dsub, dbn, dsc, copyOf);
		}

		private static DiscreteBackbone build(Model model, ExtendedBN ebn, List<ExtendedNode> config,
				List<ExtendedNode> interior, Map<ExtendedNode, Integer> ev, List<ExtendedNode> soft) {
			try {
				Copy c = makeCopy(model, ebn, config, interior);
				DiscreteBackbone b = new DiscreteBackbone(ebn, config, interior, ev, soft,
						c.model, c.bn, c.sc, c.copyOf);
				// compile once here, so a region whose tree cannot be built or is too big is left
				// sampled.
				if (!b.core()) {
					Logger.log("particle engine: exact discrete region left sampled - its junction "
							+ "tree could not be compiled (" + interior.size() + " interior nodes, "
							+ config.size() + " configuration nodes)");
					return null;
				}
				long cells = b.treeCells();
				if (cells > MAX_TREE_CELLS) {
					Logger.log("particle engine: exact discrete region left sampled - its junction "
							+ "tree has " + cells + " cells (limit " + MAX_TREE_CELLS + "), "
							+ interior.size() + " interior nodes, " + config.size()
							+ " configuration nodes");
					return null;
				}
				// prepare the reduction on the shared region.
				if (REDUCE_INDEPENDENT && !ev.isEmpty())
					b.prepareReduced(model);
				return b;
			} catch (Throwable t) {
				Logger.logIfDebug("particle engine: discrete backbone copy not built: " + t);
				return null;
			}
		}

		private DiscreteBackbone(ExtendedBN sourceEbn, List<ExtendedNode> config, List<ExtendedNode> interior,
				Map<ExtendedNode, Integer> ev, List<ExtendedNode> soft,
				Model dsub, ExtendedBN dbn, Scenario dsc, Map<ExtendedNode, ExtendedNode> copyOf) {
			this.sourceEbn = sourceEbn;
			this.config = config;
			this.interior = interior;
			this.evidence = ev;
			this.configSet = new HashSet<>(config);
			this.interiorSet = new HashSet<>(interior);
			this.softConfig = soft;
			this.softSet = new HashSet<>(soft);
			// Soft nodes are replaced by their source parents, because a soft node's probabilities
			// are computed from those parents.
			this.touchSet = new HashSet<>(config);
			this.touchSet.removeAll(softSet);
			for (ExtendedNode n : soft)
				try {
					for (Object po : sourceEbn.getParentNodes(n))
						this.touchSet.add((ExtendedNode) po);
				} catch (Throwable ignored) {
					// best effort
				}
			this.reported = new ArrayList<>(interior);
			this.reported.addAll(soft);
			this.reportedK = new int[reported.size()];
			for (int i = 0; i < reported.size(); i++)
				this.reportedK[i] = reported.get(i).getExtendedStates().size();
			this.dsub = dsub;
			this.dbn = dbn;
			this.dsc = dsc;
			this.copyOf = copyOf;
			this.interiorK = new int[interior.size()];
			for (int i = 0; i < interior.size(); i++)
				this.interiorK[i] = interior.get(i).getExtendedStates().size();
			// Which configuration coordinates can move the likelihood: the ancestors of the run
			// evidence, found by walking parents through interior nodes.
			Set<ExtendedNode> anc = new HashSet<>();
			Deque<ExtendedNode> dq = new ArrayDeque<>(ev.keySet());
			while (!dq.isEmpty()) {
				ExtendedNode n = dq.poll();
				for (Object po : parentsInSource(n)) {
					ExtendedNode p = (ExtendedNode) po;
					if (anc.add(p) && interiorSet.contains(p))
						dq.add(p);
				}
			}
			// The mask is laid out with the same widths that configurationOf uses. A soft node's
			// slots are all relevant or all not relevant together.
			int len = 0;
			for (ExtendedNode c : config)
				len += softSet.contains(c) ? c.getExtendedStates().size() : 1;
			this.likelihoodMask = new boolean[len];
			int j = 0;
			for (ExtendedNode c : config) {
				boolean rel = anc.contains(c);
				int w = softSet.contains(c) ? c.getExtendedStates().size() : 1;
				for (int k = 0; k < w; k++)
					likelihoodMask[j++] = rel;
			}
		}

		/**
		 * Split the interior into the part the configuration reaches and the independent part,
		 * and compute once the separator joint and the likelihood of the evidence on the
		 * independent part. On success likelihood queries use the reduced tree; anything that
		 * does not fit leaves the full region in place.
		 */
		private void prepareReduced(Model model) {
			try {
				// 1. Which interior nodes the configuration reaches through other interior nodes.
				Set<ExtendedNode> dep = new HashSet<>();
				Deque<ExtendedNode> dq = new ArrayDeque<>(config);
				while (!dq.isEmpty()) {
					ExtendedNode n = dq.poll();
					for (Object co : sourceEbn.getChildNodes(n)) {
						ExtendedNode c = (ExtendedNode) co;
						if (interiorSet.contains(c) && dep.add(c))
							dq.add(c);
					}
				}
				List<ExtendedNode> d = new ArrayList<>();
				List<ExtendedNode> u = new ArrayList<>();
				for (ExtendedNode n : interior)
					(dep.contains(n) ? d : u).add(n);
				if (u.isEmpty())
					return; // every node is reached - there is nothing to remove
				// every parent of an independent node must be independent as well.
				Set<ExtendedNode> uSet = new HashSet<>(u);
				// If an independent node had a dependent or configuration parent, its distribution
				// would vary with the configuration. Summing it out once would then be wrong, so
				// the reduction is abandoned.
				for (ExtendedNode n : u)
					for (Object po : sourceEbn.getParentNodes(n))
						if (!uSet.contains((ExtendedNode) po))
							return;
				// 2. The separator: independent parents of dependent nodes.
				List<ExtendedNode> s = new ArrayList<>();
				for (ExtendedNode n : d)
					for (Object po : sourceEbn.getParentNodes(n)) {
						ExtendedNode p = (ExtendedNode) po;
						if (uSet.contains(p) && !s.contains(p))
							s.add(p);
					}
				long joint = 1;
				int[] k = new int[s.size()];
				for (int i = 0; i < s.size(); i++) {
					k[i] = s.get(i).getExtendedStates().size();
					// The check stops the product early, before it can grow large. Example:
					// separator sizes 4, 8 and 8 reach 256, which is allowed; one more binary node
					// gives 512 and is refused.
					joint *= k[i];
					if (joint > MAX_SEPARATOR_STATES)
						return;
				}
				// 3. The evidence splits the same way.
				Map<ExtendedNode, Integer> evU = new LinkedHashMap<>(), evD = new LinkedHashMap<>();
				for (Map.Entry<ExtendedNode, Integer> e : evidence.entrySet())
					(uSet.contains(e.getKey()) ? evU : evD).put(e.getKey(), e.getValue());
				// 4. A copy holding only the independent nodes, with a helper node whose state
				// encodes the separator configuration; the independent evidence is entered piece
				// by piece, its likelihood accumulated, and the helper's marginal is the joint.
				final int J = (int) joint;
				final List<ExtendedNode> sep = s;
				final int[] sepK = k;
				Copy uc = makeCopy(model, sourceEbn, Collections.<ExtendedNode>emptyList(), u,
						(dbn, copyOf) -> {
							if (sep.isEmpty())
								return;
							ExtendedNode enc1 = newLabelled(dbn, "bb_sep_joint", J);
							List<Object> ps = new ArrayList<>();
							for (ExtendedNode sn : sep) {
								ExtendedNode c1 = copyOf.get(sn);
								c1.addChild(enc1);
								ps.add(c1);
							}
							double[][] npt = new double[J][J];
							for (int r = 0; r < J; r++)
								npt[r][r] = 1;
							enc1.setNPT(npt, ps);
							// keep the identity table as set.
							enc1.setNptReCalcRequired(false);
							copyOf.put(enc1, enc1);
						});
				double lpu = 0;
				for (Map.Entry<ExtendedNode, Integer> e : evU.entrySet()) {
					// Propagating before each piece gives P(piece | earlier pieces); the sum of
					// logs is log P(independent evidence).
					propagateCopy(uc);
					ExtendedNode c = uc.copyOf.get(e.getKey());
					double[] m = marginalOf(uc, c);
					double pr = (m == null || e.getValue() >= m.length) ? 0.0 : m[e.getValue()];
					if (!(pr > 0))
						return; // impossible evidence - keep the full region
					lpu += Math.log(pr);
					uc.sc.addHardEvidenceObservation(uc.bn.getId(), c.getId(), stateId(c, e.getValue()));
				}
				double[] sj = null;
				if (!s.isEmpty()) {
					propagateCopy(uc);
					ExtendedNode enc = null;
					// The helper is found as the only self-mapped entry, since makeCopy keeps such
					// entries as they are.
					for (Map.Entry<ExtendedNode, ExtendedNode> e : uc.copyOf.entrySet())
						if (e.getKey() == e.getValue())
							enc = e.getValue();
					sj = (enc == null) ? null : marginalOf(uc, enc);
					if (sj == null || sj.length != J)
						return;
					double tot = 0;
					for (double v : sj) {
						if (Double.isNaN(v) || v < 0)
							return;
						tot += v;
					}
					if (!(tot > 0))
						return;
					// The joint is normalised so the root table in reducedTree is a proper
					// distribution.
					for (int i = 0; i < J; i++)
						sj[i] /= tot;
				}
				// 5. The reduced tree itself is built lazily per thread.
				this.depInterior = d;
				this.separator = s;
				this.separatorK = k;
				this.separatorJoint = sj;
				this.logPeU = lpu;
				this.reducedEvidence = evD;
				this.reducedInterior = d.size() + s.size();
				this.reduced = true;
				REDUCED_PREPARED.incrementAndGet();
			} catch (Throwable t) {
				Logger.logIfDebug("particle engine: backbone reduced tree not prepared: " + t);
				reduced = false;
			}
		}

		/** A new labelled node with {@code states} states named j0, j1, ... */
		private static ExtendedNode newLabelled(ExtendedBN dbn, String id, int states) throws Exception {
			ExtendedNode h = dbn.createNewExtendedNode("uk.co.weltevik.minerva.model.extendedbn.LabelledEN",
					new NameDescription(id, id));
			DataSet ds = new DataSet();
			for (int i = 0; i < states; i++) {
				IntervalDataPoint dp = new IntervalDataPoint();
				dp.setLabel("j" + i);
				ds.addDataPoint(dp);
			}
			h.createExtendedStates(ds);
			return h;
		}

		/** Propagate a private copy's scenario on its network. */
		private static void propagateCopy(Copy c) throws Exception {
			List<Scenario> scs = new ArrayList<>();
			scs.add(c.sc);
			List<ExtendedBN> bns = new ArrayList<>();
			bns.add(c.bn);
			c.model.propagateDDAlgorithm(scs, bns);
		}

		/** The marginal of a node in a private copy, as a probability vector, or {@code null}. */
		private static double[] marginalOf(Copy cp, ExtendedNode c) {
			try {
				List d = cp.model.getMarginalDataStore()
						.getMarginalDataItemListForNode(cp.bn, c).getMarginalDataItemAtIndex(0)
						.getDataset().getDataPoints();
				double[] v = new double[d.size()];
				for (int i = 0; i < d.size(); i++)
					v[i] = ((DataPoint) d.get(i)).getValue();
				return v;
			} catch (Throwable t) {
				return null;
			}
		}

		/**
		 * The reduced tree for this thread: the dependent interior and the separator, with a
		 * root node carrying the separator joint.
		 */
		private Tree reducedTree() {
			Tree t = reducedTrees.get();
			if (t != null)
				return t.failed ? null : t;
			// builds are serialised across threads; each thread keeps its own tree.
			synchronized (treeLock) {
				try {
					List<ExtendedNode> keep = new ArrayList<>(depInterior);
					keep.addAll(separator);
					final List<ExtendedNode> sep = separator;
					final int[] sepK = separatorK;
					final double[] sj = separatorJoint;
					Copy cp = makeCopy(sourceEbn.getModel(), sourceEbn, config, keep, (dbn, copyOf) -> {
						if (sep.isEmpty())
							return;
						int J = sj.length;
						// the root carries the separator joint as its table.
						ExtendedNode root = newLabelled(dbn, "bb_sep_root", J);
						root.setNPT(sj.clone());
						// each separator node reads the root by its mixed-radix component of the joint
						// state.
						int stride = J;
						for (int i = 0; i < sep.size(); i++) {
							stride /= sepK[i];
							ExtendedNode c = copyOf.get(sep.get(i));
							for (Object po : new ArrayList<>(dbn.getParentNodes(c)))
								dbn.removeRelationship((ExtendedNode) po, c);
							root.addChild(c);
							double[][] det = new double[J][sepK[i]];
							for (int j = 0; j < J; j++)
								det[j][(j / stride) % sepK[i]] = 1;
							c.setNPT(det, Arrays.asList((Object) root));
							// The recalculation flag is cleared so the deterministic table set
							// here is kept during later propagation.
							c.setNptReCalcRequired(false);
						}
						copyOf.put(root, root);
					});
					propagateCopy(cp);
					CoreBN cb2 = cp.bn.getConnBN();
					if (cb2 == null)
						throw new IllegalStateException("no core network in the reduced copy");
					if (!cb2.isCompiled())
						cb2.compile();
					t = new Tree(cp.model, cp.bn, cp.sc, cb2, cp.copyOf);
				} catch (Throwable x) {
					Logger.log("particle engine: backbone reduced tree not available, using the full tree: " + x);
					t = new Tree(null, null, null, null, null);
					t.failed = true;
					reduced = false;
				}
				// A failed build is cached per thread, so this thread does not retry it; it also
				// clears reduced for all threads.
				reducedTrees.set(t);
				return t.failed ? null : t;
			}
		}

		/** Parents of a node in the source network. */
		private List<ExtendedNode> parentsInSource(ExtendedNode n) {
			List<ExtendedNode> out = new ArrayList<>();
			ExtendedBN src = sourceEbn;
			if (src == null)
				return out;
			try {
				for (Object o : src.getParentNodes(n))
					out.add((ExtendedNode) o);
			} catch (Throwable ignored) {
				// best effort
			}
			return out;
		}

		/**
		 * The current configuration as an ordered vector over {@link #config}. A hard node
		 * contributes its sampled state; a soft node contributes one level between {@code 0}
		 * and {@link #SOFT_LEVELS} per state, from its probabilities. Returns {@code null} when
		 * a hard node has no state or a soft node has no probabilities.
		 */
		int[] configurationOf(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
			// The length must match likelihoodMask: one slot per hard node and one per state for
			// each soft node.
			int len = 0;
			for (ExtendedNode c : config)
				len += softSet.contains(c) ? c.getExtendedStates().size() : 1;
			int[] cfg = new int[len];
			int j = 0;
			for (int i = 0; i < config.size(); i++) {
				ExtendedNode c = config.get(i);
				if (softSet.contains(c)) {
					double[] pr;
					try {
						pr = (softProbs == null) ? null : softProbs.probs(c, cont, disc);
					} catch (Throwable t) {
						pr = null;
					}
					if (pr == null)
						return null;
					// Each probability is clamped to [0,1] and rounded to one of 65 levels, 0 to
					// SOFT_LEVELS. Example: 0.30 becomes round(19.2) = 19. The width of a soft
					// node equals the length of its probability array, which is assumed to match
					// its state count as used in likelihoodMask and enterCoreConfiguration.
					for (int k = 0; k < pr.length; k++)
						cfg[j++] = (int) Math.round(
								Math.max(0.0, Math.min(1.0, pr[k])) * SOFT_LEVELS);
					continue;
				}
				Integer st = disc.get(c);
				if (st == null)
					return null;
				cfg[j++] = st;
			}
			return cfg;
		}

		/**
		 * Log-likelihood of the region's run evidence given the current configuration, or
		 * {@code 0} when there is no evidence or no configuration.
		 */
		double logLikelihood(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
			if (evidence.isEmpty())
				return 0;
			int[] cfg = configurationOf(cont, disc);
			return (cfg == null) ? 0 : logPe(cfg);
		}

		/** Log P(evidence | configuration). Cached on the masked coordinates only - see
		 *  {@link #likelihoodMask}. */
		double logPe(int[] cfg) {
			// Coordinates outside the ancestor set are zeroed, so configurations that differ only
			// there share one cache entry. The array is cloned only on the first change, so the
			// caller's cfg is never modified.
			int[] masked = cfg;
			for (int i = 0; i < cfg.length; i++)
				if (!likelihoodMask[i]) {
					if (masked == cfg)
						masked = cfg.clone();
					masked[i] = 0;
				}
			Key k = new Key(masked);
			Double r = peCache.get(k);
			if (r != null) {
				hits++;
				return r;
			}
			long t0 = System.nanoTime();
			double v = queryLogPe(masked);
			queryNanos += System.nanoTime() - t0;
			// The key is stored with a fresh clone because masked may be the caller's own array,
			// which the caller may reuse. Two threads may compute the same key concurrently; both
			// compute the same value, so the duplicate put is harmless.
			peCache.put(new Key(masked.clone()), v);
			peQueries++;
			return v;
		}

		/**
		 * Marginals of the reported nodes given a configuration, added weighted by
		 * {@code weight} into {@code acc[i][state]}, one row per {@link #reported} node.
		 * Configurations with impossible evidence contribute nothing.
		 */
		void addMarginals(int[] cfg, double weight, double[][] acc) {
			// Impossible configurations are rejected first, so queryMarginals only runs for
			// configurations that have a finite likelihood.
			if (Double.isInfinite(logPe(cfg)))
				return;
			Key k = new Key(cfg);
			double[][] m = mgCache.get(k);
			if (m == null) {
				// Double-checked under lock: queryMarginals mutates the single shared cbn and dsc,
				// so only one thread may query at a time.
				synchronized (lock) {
					m = mgCache.get(k);
					if (m == null) {
						long t0 = System.nanoTime();
						m = queryMarginals(cfg);
						queryNanos += System.nanoTime() - t0;
						// The stored key clones cfg because Key keeps the array by reference, and
						// the caller may overwrite it later.
						mgCache.put(new Key(cfg.clone()), m);
						mgQueries++;
					}
				}
			}
			for (int i = 0; i < reported.size(); i++) {
				double[] mi = m[i];
				if (mi == null)
					continue;
				// Both bounds are checked because a marginal read from the engine may be shorter
				// or longer than the node's edit-order state count.
				for (int s = 0; s < reportedK[i] && s < mi.length; s++)
					acc[i][s] += weight * mi[s];
			}
		}

		/** A region's models and the junction tree compiled for it. */
		private static final class Tree {

				final Model model;
				final ExtendedBN bn;
				final Scenario sc;
				final CoreBN cbn;
				final Map<ExtendedNode, ExtendedNode> copyOf;
				boolean failed, snapshotTaken;

				Tree(Model model, ExtendedBN bn, Scenario sc, CoreBN cbn,
						Map<ExtendedNode, ExtendedNode> copyOf) {
					this.model = model;
					this.bn = bn;
					this.sc = sc;
					this.cbn = cbn;
					this.copyOf = copyOf;
				}

		}

		/** Per-thread copies of the full region's tree, used by likelihood queries: entering
		 *  evidence mutates a tree's tables, so threads must not share one. */
		private final ThreadLocal<Tree> trees = new ThreadLocal<>();
		private final Object treeLock = new Object();

		/** Whether the initial tables of {@link #cbn} have been saved. */
		private boolean primarySnapshotTaken = false;

		private Tree tree() {
			Tree t = trees.get();
			if (t != null)
				return t.failed ? null : t;
			synchronized (treeLock) {
				try {
					// The per-thread tree is an independent copy; core() is only checked so that a
					// region whose main tree failed gets no copy.
					if (!core())
						return null;
					Copy cp = makeCopy(sourceEbn.getModel(), sourceEbn, config, interior);
					// propagate once so the copy's core network is built.
					List<Scenario> scs = new ArrayList<>();
					scs.add(cp.sc);
					List<ExtendedBN> bns = new ArrayList<>();
					bns.add(cp.bn);
					cp.model.propagateDDAlgorithm(scs, bns);
					CoreBN cb2 = cp.bn.getConnBN();
					if (cb2 == null)
						throw new IllegalStateException("no core network in the per-thread copy");
					if (!cb2.isCompiled())
						cb2.compile();
					t = new Tree(cp.model, cp.bn, cp.sc, cb2, cp.copyOf);
				} catch (Throwable x) {
					Logger.log("particle engine: backbone per-thread tree not available: " + x);
					t = new Tree(null, null, null, null, null);
					t.failed = true;
				}
				trees.set(t);
				return t.failed ? null : t;
			}
		}

		/** Lazily obtain the region's compiled core network by propagating the private
		 *  copy once. After that, configuration entry and marginal reads go straight to the
		 *  junction tree via {@link #enterCoreConfiguration} / {@link #queryMarginals},
		 *  avoiding the per-query full model propagation used on the slow path. */
		private boolean core() {
			if (cbn != null)
				return true;
			if (cbnFailed)
				return false;
			try {
				// Observations are cleared so the compiled baseline tables reflect the uniform
				// configuration priors, not leftover evidence.
				dsc.removeObservationsForExtendedBN(dbn.getId());
				propagate();
				CoreBN c = dbn.getConnBN();
				if (c == null)
					throw new IllegalStateException("no core network");
				if (!c.isCompiled())
					c.compile();
				cbn = c;
				// log the size of the factorised tree.
				try {
					CoreBNJunctionTree jt = c.getJT();
					long cells = 0, maxCells = 0;
					int nCl = 0;
					CoreBNCliqueList cls = jt.getCoreBNCliqueList();
					for (int i = 0; i < cls.size(); i++) {
						double[] pot = cls.get(i).getPotentials();
						long sz = (pot == null) ? 0 : pot.length;
						cells += sz;
						maxCells = Math.max(maxCells, sz);
						nCl++;
					}
					Logger.log("particle engine: exact discrete backbone tree: "
							+ dbn.getExtendedNodes().size() + " nodes after factorisation, "
							+ nCl + " cliques, largest " + maxCells + " cells, total " + cells);
				} catch (Throwable ignored) {
					// diagnostic only
				}
				return true;
			} catch (Throwable t) {
				cbnFailed = true;
				Logger.logIfDebug("particle engine: backbone core junction tree not available: " + t);
				return false;
			}
		}

		/** Enter the configuration on the core network (no propagate). */
		private void enterCoreConfiguration(int[] cfg) throws Exception {
			enterCoreConfiguration(cbn, copyOf, cfg);
		}

		/** Enter a configuration on a given core network via a given source->copy map: hard
		 *  evidence for hard nodes, soft evidence for soft nodes. */
		private void enterCoreConfiguration(CoreBN core, Map<ExtendedNode, ExtendedNode> map, int[] cfg)
				throws Exception {
			int j = 0;
			for (int i = 0; i < config.size(); i++) {
				ExtendedNode src = config.get(i);
				ExtendedNode c = map.get(src);
				if (softSet.contains(src)) {
					// the quantised weights, normalised, placed in engine state order.
					int k = c.getExtendedStates().size();
					double[] v = new double[k];
					double sum = 0;
					for (int t = 0; t < k; t++) {
						// Soft weights are written at engine-order positions but read from cfg in
						// edit order. Example: weights 32 and 32 at 64 levels normalise to 0.5 and
						// 0.5.
						v[connIndex(c, t)] = cfg[j + t];
						sum += cfg[j + t];
					}
					j += k;
					// Every soft level rounding to 0 means no mass; this is thrown as inconsistent
					// evidence, so the configuration counts as impossible.
					if (sum <= 0)
						throw new CoreBNInconsistentEvidenceException("soft configuration with no mass", null, null);
					for (int t = 0; t < k; t++)
						v[t] /= sum;
					core.enterSoftEvidence(c.getConnNodeId(), v, false);
				}
				else
					core.enterStrongEvidence(c.getConnNodeId(), connIndex(c, cfg[j++]), false);
			}
		}

		/**
		 * The engine-order state index of edit-order index {@code stateIndex} of node {@code c}.
		 * The engine numbers states by {@link ExtendedState#getConnStateIndex()}, which need not
		 * coincide with the edit order; core marginals, soft vectors and evidence are all
		 * indexed in engine order.
		 */
		private static int connIndex(ExtendedNode c, int stateIndex) {
			return ((ExtendedState) c.getExtendedStates().get(stateIndex)).getConnStateIndex();
		}

		/** Reorder an engine-order marginal vector into edit order. */
		private static double[] toStateOrder(ExtendedNode c, float[] m) {
			if (m == null)
				return null;
			List states = c.getExtendedStates();
			double[] out = new double[states.size()];
			for (int s = 0; s < out.length; s++) {
				int ci = ((ExtendedState) states.get(s)).getConnStateIndex();
				// An engine index outside the marginal's range gives NaN for that state instead of
				// throwing.
				out[s] = (ci >= 0 && ci < m.length) ? m[ci] : Double.NaN;
			}
			return out;
		}

		/**
		 * Marginals of the reported nodes with the configuration and the run evidence entered.
		 * A configuration inconsistent with the evidence leaves all reported marginals
		 * {@code null}.
		 */
		private double[][] queryMarginals(int[] cfg) {
			double[][] out = new double[reported.size()][];
			// fast path: enter the configuration and the run evidence on the core network,
			// propagate evidence-only and read each reported marginal.
			if (core()) {
				try {
					// save the initial tables the first time and restore them afterwards, so each
					// query starts from the same baseline.
					if (!primarySnapshotTaken) {
						cbn.snapshotInitialTables();
						primarySnapshotTaken = true;
					} else {
						cbn.restoreInitialTables();
					}
					cbn.retractAllEvidence();
					enterCoreConfiguration(cfg);
					for (Map.Entry<ExtendedNode, Integer> e : evidence.entrySet()) {
						ExtendedNode c = copyOf.get(e.getKey());
						cbn.enterStrongEvidence(c.getConnNodeId(), connIndex(c, e.getValue()), false);
					}
					cbn.propagateEvidenceOnly();
					for (int i = 0; i < reported.size(); i++) {
						ExtendedNode c = copyOf.get(reported.get(i));
						out[i] = toStateOrder(c, cbn.getMarginals(c.getConnNodeId()));
					}
					return out;
				} catch (CoreBNInconsistentEvidenceException inconsistent) {
					// Inconsistent evidence leaves every row null; addMarginals then skips them,
					// so this configuration adds no weight.
					return out; // nulls -> this configuration contributes nothing
				} catch (Throwable t) {
					// fall through to the model-level path
					cbnFailed = true;
					cbn = null;
				}
			}
			// fallback: full model propagation per configuration.
			try {
				enterConfiguration(cfg);
				for (Map.Entry<ExtendedNode, Integer> e : evidence.entrySet()) {
					ExtendedNode c = copyOf.get(e.getKey());
					dsc.addHardEvidenceObservation(dbn.getId(), c.getId(), stateId(c, e.getValue()));
				}
				propagate();
				for (int i = 0; i < reported.size(); i++)
					out[i] = marginal(copyOf.get(reported.get(i)));
			} catch (Throwable e) {
				// failed propagation -> remaining reported marginals null
			}
			return out;
		}

		/**
		 * Likelihood by the chain rule: each evidence piece's probability is read with only the
		 * configuration and the earlier pieces entered, then the piece is entered. The product of
		 * these reads is P(evidence | configuration), and the sum of their logs is returned. Any
		 * zero read gives negative infinity.
		 */
		private double queryLogPe(int[] cfg) {
			// reduced tree: the independent part's likelihood is the constant logPeU, and only
			// the dependent evidence is queried per configuration.
			if (reduced) {
				Tree rt = reducedTree();
				if (rt != null) {
					try {
						long t0 = System.nanoTime();
						// same baseline handling as the full tree.
						if (!rt.snapshotTaken) {
							rt.cbn.snapshotInitialTables();
							rt.snapshotTaken = true;
						} else {
							rt.cbn.restoreInitialTables();
						}
						rt.cbn.retractAllEvidence();
						long t1 = System.nanoTime(); tReinit += t1 - t0;
						enterCoreConfiguration(rt.cbn, rt.copyOf, cfg);
						long t2 = System.nanoTime(); tEnter += t2 - t1;
						double pe = logPeU;
						for (Map.Entry<ExtendedNode, Integer> e : reducedEvidence.entrySet()) {
							ExtendedNode c = rt.copyOf.get(e.getKey());
							long t3 = System.nanoTime();
							// with a single evidence node a collect towards it is enough.
							if (reducedEvidence.size() == 1)
								rt.cbn.propagateCollectOnlyFor(c.getConnNodeId());
							else
								rt.cbn.propagateEvidenceOnly();
							long t4 = System.nanoTime(); tProp += t4 - t3;
							float[] m = rt.cbn.getMarginals(c.getConnNodeId());
							tMarg += System.nanoTime() - t4;
							int ci = connIndex(c, e.getValue());
							double p = (m == null || ci < 0 || ci >= m.length) ? 0 : m[ci];
							if (!(p > 0))
								return Double.NEGATIVE_INFINITY;
							pe += Math.log(p);
							rt.cbn.enterStrongEvidence(c.getConnNodeId(), ci, false);
						}
						return pe;
					} catch (CoreBNInconsistentEvidenceException inconsistent) {
						return Double.NEGATIVE_INFINITY;
					} catch (Throwable t) {
						// drop to the full tree and keep using it from here on.
						rt.failed = true;
						reduced = false;
						Logger.logIfDebug("particle engine: backbone reduced tree failed, using the full tree: " + t);
					}
				}
			}
			// the full region's per-thread tree: evidence entered piece by piece, each piece's
			// probability read before it is entered (chain rule).
			Tree tr = tree();
			if (tr != null) {
				try {
					long t0 = System.nanoTime();
					// save the initial tables the first time and restore them afterwards, so each
					// query starts from the same baseline.
					if (!tr.snapshotTaken) {
						tr.cbn.snapshotInitialTables();
						tr.snapshotTaken = true;
					} else {
						tr.cbn.restoreInitialTables();
					}
					tr.cbn.retractAllEvidence();
					long t1 = System.nanoTime(); tReinit += t1 - t0;
					enterCoreConfiguration(tr.cbn, tr.copyOf, cfg);
					long t2 = System.nanoTime(); tEnter += t2 - t1;
					double pe = 0;
					for (Map.Entry<ExtendedNode, Integer> e : evidence.entrySet()) {
						ExtendedNode c = tr.copyOf.get(e.getKey());
						long t3 = System.nanoTime();
						if (evidence.size() == 1)
							tr.cbn.propagateCollectOnlyFor(c.getConnNodeId());
						else
							tr.cbn.propagateEvidenceOnly();
						long t4 = System.nanoTime(); tProp += t4 - t3;
						float[] m = tr.cbn.getMarginals(c.getConnNodeId());
						tMarg += System.nanoTime() - t4;
						int ci = connIndex(c, e.getValue());
						double p = (m == null || ci < 0 || ci >= m.length) ? 0 : m[ci];
						if (!(p > 0))
							return Double.NEGATIVE_INFINITY;
						pe += Math.log(p);
						tr.cbn.enterStrongEvidence(c.getConnNodeId(), ci, false);
					}
					return pe;
				} catch (CoreBNInconsistentEvidenceException inconsistent) {
					return Double.NEGATIVE_INFINITY;
				} catch (Throwable t) {
					// fall back to the model propagation below.
					tr.failed = true;
					Logger.logIfDebug("particle engine: backbone core junction tree unavailable, using the model propagation: " + t);
				}
			}
			// fallback: model propagation on the private copy. The lock keeps other threads from
			// changing the scenario between the propagation and the marginal read.
			synchronized (lock) {
			try {
				enterConfiguration(cfg);
				double pe = 0;
				for (Map.Entry<ExtendedNode, Integer> e : evidence.entrySet()) {
					ExtendedNode c = copyOf.get(e.getKey());
					// propagate with the pieces entered so far, read this piece's probability,
					// then enter it.
					propagate();
					double[] m = marginal(c);
					// Unlike the core paths, this reads by edit-order index: the model marginal
					// store is read directly, without toStateOrder.
					double p = (m == null || e.getValue() >= m.length) ? 0.0 : m[e.getValue()];
					if (!(p > 0))
						return Double.NEGATIVE_INFINITY;
					pe += Math.log(p);
					dsc.addHardEvidenceObservation(dbn.getId(), c.getId(), stateId(c, e.getValue()));
				}
				return pe;
			} catch (Throwable t) {
				return Double.NEGATIVE_INFINITY;
			}
			}
		}

		/** Replace the copy's observations with the configuration: hard evidence for hard nodes,
		 *  soft evidence for soft nodes. */
		private void enterConfiguration(int[] cfg) throws Exception {
			dsc.removeObservationsForExtendedBN(dbn.getId());
			int j = 0;
			for (int i = 0; i < config.size(); i++) {
				ExtendedNode src = config.get(i);
				ExtendedNode c = copyOf.get(src);
				if (softSet.contains(src)) {
					// weights normalised by their sum; uniform when there is no mass.
					int k = c.getExtendedStates().size();
					int[] ids = new int[k];
					double[] v = new double[k];
					double sum = 0;
					for (int t = 0; t < k; t++) {
						ids[t] = stateId(c, t);
						v[t] = cfg[j + t];
						sum += cfg[j + t];
					}
					j += k;
					for (int t = 0; t < k; t++)
						v[t] = (sum > 0) ? v[t] / sum : 1.0 / k;
					dsc.addSoftEvidenceObservation(dbn.getId(), c.getId(), ids, v);
				}
				else
					dsc.addHardEvidenceObservation(dbn.getId(), c.getId(), stateId(c, cfg[j++]));
			}
		}

		private void propagate() throws Exception {
			List<Scenario> scs = new ArrayList<>();
			scs.add(dsc);
			List<ExtendedBN> bns = new ArrayList<>();
			bns.add(dbn);
			dsub.propagateDDAlgorithm(scs, bns);
		}

		/** Marginal of a node as a probability vector, or {@code null} if not readable. */
		private double[] marginal(ExtendedNode c) {
			try {
				List d = dsub.getMarginalDataStore()
						.getMarginalDataItemListForNode(dbn, c).getMarginalDataItemAtIndex(0)
						.getDataset().getDataPoints();
				double[] v = new double[d.size()];
				for (int i = 0; i < d.size(); i++)
					v[i] = ((DataPoint) d.get(i)).getValue();
				return v;
			} catch (Throwable t) {
				return null;
			}
		}

		private static int stateId(ExtendedNode c, int index) {
			return ((ExtendedState) c.getExtendedStates().get(index)).getId();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("backbone{config=");
			for (ExtendedNode n : config)
				sb.append(n.getConnNodeId()).append(',');
			sb.append(" interior=").append(interior.size()).append(" evidence=");
			for (ExtendedNode n : evidence.keySet())
				sb.append(n.getConnNodeId()).append(',');
			if (!softConfig.isEmpty()) {
				sb.append(" soft=");
				for (ExtendedNode n : softConfig)
					sb.append(n.getConnNodeId()).append(',');
				sb.append(" (probabilities quantised to 1/").append(SOFT_LEVELS).append(')');
			}
			if (reduced)
				sb.append(" reduced=").append(reducedInterior).append('/').append(interior.size())
						.append("+sep").append(separator.size());
			return sb.append(" likelihoodQueries=").append(peQueries)
					.append(" marginalQueries=").append(mgQueries)
					.append(" hits=").append(hits)
					.append(" queryMs=").append(queryNanos / 1_000_000)
					.append(" [reinit=").append(tReinit / 1_000_000)
					.append(" enter=").append(tEnter / 1_000_000)
					.append(" propagate=").append(tProp / 1_000_000)
					.append(" read=").append(tMarg / 1_000_000).append(']')
					.append('}').toString();
		}

}
