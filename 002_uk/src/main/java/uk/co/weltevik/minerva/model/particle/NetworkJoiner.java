/*
 * Merges the networks of a model that are tied together by message-passing links into single
 * networks, and answers queries about which networks would be merged. Network ids are grouped in a
 * union-find map held in a HashMap. collectLinks picks the links that may join networks, and
 * foldComponents unions their end networks, refusing any union that would close a cycle between
 * groups when some network has engine override "dd"; joinComponentRoots and sameFoldComponent read
 * the result. join drives the merge: for each group of two or more networks, mergeComponent clones
 * every other network into the group's first network and replaces each linked input node by its
 * source node. Observations and remaining links are then redirected, absorbed networks are removed
 * and consumed links are stripped, and the returned identity map sends every original node to the
 * node that now stands for it.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.ForwardMarginalMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;

public final class NetworkJoiner {

	private NetworkJoiner() {
	}

	/**
	 * One message-passing link flattened by collectLinks: cb and cn are the child network and node
	 * ids, and pb and pn the parent network and node ids. summary is true for a constant link,
	 * which collectLinks yields only when summary links are included. var is then the child's
	 * expression variable name that the constant fills, or null when it could not be read.
	 */
	private static final class Link {
		final int cb, cn, pb, pn;
		final boolean summary;
		final String var;
		Link(int cb, int cn, int pb, int pn, boolean summary, String var) {
			this.cb = cb; this.cn = cn; this.pb = pb; this.pn = pn;
			this.summary = summary; this.var = var;
		}
	}

	/**
	 * True when the network with this id has engine override "dd" and the model forces neither
	 * all-APC nor a full join; the fold methods below never union such a network with another. An
	 * unknown id gives false.
	 */
	static boolean isDdEngineUnit(Model work, int unitId) {
				if (work.isForceAllApc() || work.isForceFullJoin()) {
			return false;
		}
        ExtendedBN bn = work.getExtendedBNList().getExtendedBNWithID(unitId);
		return bn != null && "dd".equals(bn.getEngineOverride());
	}

	/**
	 * True if any link in any group is not one-way, that is, a link that can still join networks
	 * when summary links are excluded; returns at the first one found.
	 */
	public static boolean anyJoinableLink(Model m) {
		for (Object o : m.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			mpl.startIterator();
			while (mpl.next()) {
				if (!ForwardMarginalMessagePassingLink.isOneWay(mpl.getIterationMessagePassingLink()))	{
					return true;
				}
			}
		}        return false;
	}

	/**
	 * True if at least one group yields a link on its first next(), whatever kind of link it is.
	 */
	public static boolean anyLink(Model m) {
		for (Object o : m.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			mpl.startIterator();
			if (mpl.next()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any network of the model counts as a dd-engine unit; foldComponents uses this to
	 * switch on its cycle check.
	 */
	static boolean anyDdEngineUnit(Model work) {
		for (Object o : work.getExtendedBNList().getExtendedBNs()) {
			if (isDdEngineUnit(work, ((ExtendedBN) o).getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether networks a and b end up in one joined network. Equal ids answer true without a
	 * lookup; otherwise the whole fold is recomputed on every call, with summary links included
	 * exactly when the model forces a full join. Ids unknown to the fold compare as themselves, so
	 * two distinct unknown ids give false.
	 */
	public static boolean sameFoldComponent(Model m, int a, int b) {
		if (a == b) {
			return true;
		}
		Map<Integer, Integer> uf = foldComponents(m, m.isForceFullJoin());
		return rootOr(uf, a) == rootOr(uf, b);
	}

	/**
	 * Root of id in the union-find map, or id itself when the map is null or lacks it; find needs
	 * the key to be present, so lookups of ids that may be foreign go through here.
	 */
	static int rootOr(Map<Integer, Integer> uf, int id) {
		return uf != null && uf.containsKey(id) ? find(uf, id) : id;
	}

	/**
	 * Folds over the links collectLinks selects; forceFullJoin doubles as its includeSummary flag,
	 * so one-way and constant links join networks only under a full join.
	 */
	static Map<Integer, Integer> foldComponents(Model work, boolean forceFullJoin) {
		return foldComponents(work, collectLinks(work, forceFullJoin));
	}

	/**
	 * Seeds each network as its own root, then unions the child and parent networks of each link
	 * in list order. A link is passed over when either end is unknown or a dd-engine unit, or both
	 * are already joined. Example: links 1-2 and 2-3 give one component {1,2,3}; if network 2 were
	 * a dd unit, 1 and 3 would each stay alone.
	 */
	static Map<Integer, Integer> foldComponents(Model work, List<Link> links) {
		Map<Integer, Integer> uf = new HashMap<>();
        for (Object o : work.getExtendedBNList().getExtendedBNs()) {
			uf.put(((ExtendedBN) o).getId(), ((ExtendedBN) o).getId());
		}
		// With a dd unit present, that unit stays a separate node of the contracted graph, so a
		// union that closes a cycle through it is rejected: with links 1→D and D→2, joining 1 and
		// 2 would form {1,2}→D→{1,2}.
		boolean cycleAware = anyDdEngineUnit(work);
        for (Link l : links) {
			if (uf.containsKey(l.cb) && uf.containsKey(l.pb) && !isDdEngineUnit(work, l.cb) && !isDdEngineUnit(work, l.pb)
					&& find(uf, l.cb) != find(uf, l.pb)) {
				if (cycleAware) {
					// The union is tried on a copy, so a rejected union leaves uf unchanged.
					Map<Integer, Integer> trial = new HashMap<>(uf);
					union(trial, l.cb, l.pb);
					if (contractedHasCycle(work, trial)) {
						continue;
					}
				}
				union(uf, l.cb, l.pb);
			}
		}
		return uf;
	}

	/**
	 * Maps every network id to the root of its join component. It starts from the fold. When
	 * ForwardSampler.WHOLE_JOINT is set and no full join is forced, it also unions across every
	 * non-constant link, including one-way ones and links between statistic pairs, with no cycle
	 * check; dd-engine units still stay apart. Roots are read out with find, so callers get a flat
	 * map.
	 */
	public static Map<Integer, Integer> joinComponentRoots(Model work, boolean forceFullJoin) {
		Map<Integer, Integer> uf = foldComponents(work, forceFullJoin);

        if (ForwardSampler.WHOLE_JOINT && !forceFullJoin) {
			for (Object o : work.getMessagePassingLinks()) {
				MessagePassingLinks mpl = (MessagePassingLinks) o;
				mpl.startIterator();
				while (mpl.next()) {
					MessagePassingLink l = mpl.getIterationMessagePassingLink();
					if (l instanceof ConstantMessagePassingLink) {
						continue;
					}
					int cb = mpl.getIterationChildExtendedBNId();
					int pb = mpl.getIterationParentExtendedBNId();
					if (uf.containsKey(cb) && uf.containsKey(pb)
							&& !isDdEngineUnit(work, cb) && !isDdEngineUnit(work, pb)
							&& find(uf, cb) != find(uf, pb)) {
						union(uf, cb, pb);
					}
				}
			}
		}
		Map<Integer, Integer> roots = new HashMap<>();
		for (Integer id : uf.keySet()) {
			roots.put(id, find(uf, id));
		}
		return roots;
	}

	/**
	 * Variant over a caller-chosen id set: only links between two distinct ids of the set, both
	 * accepted by apc, are unioned, and one-way links are skipped. Unlike the Link-list fold,
	 * links between pairs that also carry a constant or one-way link are not excluded, and
	 * cycleAware comes from the caller instead of being derived from the dd units.
	 */
	public static Map<Integer, Integer> foldComponents(Model work, Set<Integer> ids,
                                                      IntPredicate apc,
                                                      boolean cycleAware) {
		Map<Integer, Integer> uf = new HashMap<>();
		for (Integer id : ids) {
			uf.put(id, id);
		}
		for (Object o : work.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			mpl.startIterator();
			while (mpl.next()) {
				if (ForwardMarginalMessagePassingLink.isOneWay(mpl.getIterationMessagePassingLink())) {
					continue;
				}
				int cb = mpl.getIterationChildExtendedBNId();
				int pb = mpl.getIterationParentExtendedBNId();
				if (cb == pb || !uf.containsKey(cb) || !uf.containsKey(pb)) {
					continue;
				}
				if (!apc.test(cb) || !apc.test(pb)) {
					continue;
				}
				if (find(uf, cb) == find(uf, pb)) {
					continue;
				}
				if (cycleAware) {
					Map<Integer, Integer> trial = new HashMap<>(uf);
					union(trial, cb, pb);
					if (contractedHasCycle(work, trial)) {
						continue;
					}
				}
				union(uf, cb, pb);
			}
		}
		return uf;
	}

	/**
	 * Contracts each group of uf to its root and checks the resulting directed graph for a cycle
	 * with Kahn's topological sort. The graph has an edge parent root → child root for every link
	 * of every kind; links with an end unknown to uf, and links inside one group, add no edge.
	 */
	static boolean contractedHasCycle(Model work, Map<Integer, Integer> uf) {
		Map<Integer, Set<Integer>> adj = new HashMap<>();
		Map<Integer, Integer> indeg = new HashMap<>();
        for (Integer id : uf.keySet()) {
			int r = find(uf, id);
			adj.computeIfAbsent(r, k -> new HashSet<>());
			indeg.putIfAbsent(r, 0);
		}
        for (Object o : work.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			mpl.startIterator();
			while (mpl.next()) {
				int pb = mpl.getIterationParentExtendedBNId();
				int cb = mpl.getIterationChildExtendedBNId();
				if (!uf.containsKey(pb) || !uf.containsKey(cb)) {
					continue;
				}
				int u = find(uf, pb), v = find(uf, cb);
				// The Set add drops parallel links, so the in-degree counts each distinct edge
				// once, matching the single decrement it gets when its source is dequeued.
				if (u != v && adj.get(u).add(v)) {
					indeg.put(v, indeg.get(v) + 1);
				}
			}
		}
		ArrayDeque<Integer> q = new ArrayDeque<>();
        for (Map.Entry<Integer, Integer> e : indeg.entrySet()) {
			if (e.getValue() == 0) {
				q.add(e.getKey());
			}
		}
		int seen = 0;
		while (!q.isEmpty()) {
			int u = q.poll();
			seen++;
			for (int v : adj.get(u)) {
				indeg.put(v, indeg.get(v) - 1);
				if (indeg.get(v) == 0) {
					q.add(v);
				}
			}
		}
		// Nodes on or downstream of a cycle never reach in-degree zero, so fewer nodes are
		// dequeued than exist. Example: roots A→B, B→A, B→C leave no root at zero, so seen is 0
		// against 3 and the result is true.
		return seen != indeg.size();
	}

	/**
	 * Joins without forcing a full join, so one-way links, and every link between network pairs
	 * that share a constant or one-way link, join nothing.
	 */
	public static Map<ExtendedNode, ExtendedNode> join(Model work) throws Exception {
		return join(work, false);
	}
	/**
	 * Merges each join component into its first network in model order. It returns, by identity,
	 * each original node's current counterpart: itself in a target or unjoined network, its clone
	 * for a node of an absorbed network, or the source node for an input node resolved by a link.
	 * With no candidate links the model is left as it is and the map is the identity.
	 */
	public static Map<ExtendedNode, ExtendedNode> join(Model work, boolean forceFullJoin) throws Exception {
		// IdentityHashMap keys nodes by object, not by equals; every node of every network starts
		// mapped to itself.
		Map<ExtendedNode, ExtendedNode> nodeMap = new IdentityHashMap<>();
        for (Object o : work.getExtendedBNList().getExtendedBNs()) {
            for (Object no : ((ExtendedBN) o).getExtendedNodes()) {
				nodeMap.put((ExtendedNode) no, (ExtendedNode) no);
			}
		}
		// The same link list feeds both the fold and mergeComponent, so the components and the
		// links resolved inside them agree.
		List<Link> links = collectLinks(work, forceFullJoin);
		if (links.isEmpty()) {
			return nodeMap;
		}

		Map<Integer, Integer> uf = foldComponents(work, links);
        // LinkedHashMap keeps components in network order, so each component's first element, the
        // merge target, is the earliest of its networks in the model's list.
        Map<Integer, List<ExtendedBN>> comps = new LinkedHashMap<>();
        for (Object o : work.getExtendedBNList().getExtendedBNs()) {
            ExtendedBN b = (ExtendedBN) o;
			comps.computeIfAbsent(find(uf, b.getId()), k -> new ArrayList<>()).add(b);
		}
		List<ExtendedBN> absorbed = new ArrayList<>();
        for (List<ExtendedBN> comp : comps.values()) {
			if (comp.size() < 2) {
				continue;
			}

			// If the first network's model is an ExtendedBNListener, it is detached from that
			// network for the merge and re-attached in the finally block, even when mergeComponent
			// throws; failures of getModel, detaching or re-attaching are ignored.
			Model mdl = null;
			try {
				mdl = comp.get(0).getModel();
			} catch (Exception ig) {
			}
			if (mdl instanceof ExtendedBNListener) {
				try {
					comp.get(0).removeExtendedBNListener((ExtendedBNListener) mdl);
				} catch (Exception ig) {
				}
			}
			try {
				mergeComponent(work, comp, links, nodeMap, absorbed);
			} finally {
				if (mdl instanceof ExtendedBNListener) {
					try {
						comp.get(0).addExtendedBNListener((ExtendedBNListener) mdl);
					} catch (Exception ig) {
					}
				}
			}
		}
				// Observations and links are remapped while the absorbed networks are still in the
				// model, because both look up the original networks and nodes by id; removing the
				// absorbed networks first would make those lookups return null.
				remapObservations(work, nodeMap);
		remapSurvivingLinks(work, nodeMap, uf);
        for (ExtendedBN a : absorbed) {
			try {
				// Removal through the model is tried first; if it throws, the network is taken out
				// of the list directly.
				work.removeExtendedBNs(a, true);
			} catch (Exception e) {
				try {
					work.getExtendedBNList().getExtendedBNs().remove(a);
				} catch (Exception e2) {
				}
			}
		}
		// Stripping comes last because it compares the links' already remapped network ids by
		// root.
		stripConsumedLinks(work, forceFullJoin, uf);
		return nodeMap;
	}

	/**
	 * Moves each scenario observation that names an original node with a different counterpart in
	 * nodeMap onto that counterpart's network and node id. nodeToBn is built from the networks
	 * present now, so clones map to their target network. Observations whose network or node
	 * cannot be found, or whose node still stands for itself, are left unchanged.
	 */
	private static void remapObservations(Model work, Map<ExtendedNode, ExtendedNode> nodeMap) {
		IdentityHashMap<ExtendedNode, Integer> nodeToBn = new IdentityHashMap<>();
		for (Object o : work.getExtendedBNList().getExtendedBNs()) {
			ExtendedBN bn = (ExtendedBN) o;
			for (Object no : bn.getExtendedNodes()) {
				nodeToBn.put((ExtendedNode) no, bn.getId());
			}
		}
		int remapped = 0;
		// One try covers the whole walk, so an exception stops the remaining remapping and the
		// logged count covers only the observations moved before it.
		try {
			for (Object so : work.getScenarioList().getScenarios()) {
				Scenario sc = (Scenario) so;
				if (sc.getObservations() == null) {
					continue;
				}
				for (Object oo : sc.getObservations()) {
					Observation ob = (Observation) oo;
					ExtendedBN origBn = work.getExtendedBNList().getExtendedBNWithID(ob.getConnExtendedBNId());
					if (origBn == null) {
						continue;
					}
					ExtendedNode orig;
					try {
						orig = origBn.getExtendedNode(ob.getConnExtendedNodeId());
					} catch (Exception ex) {
						orig = null;
					}
					if (orig == null) {
						// An input node of the target network has already been removed from it.
						orig = removedInputNode(nodeMap, nodeToBn, origBn.getId(), ob.getConnExtendedNodeId());
					}
					if (orig == null) {
						continue;
					}
					ExtendedNode merged = nodeMap.get(orig);
					if (merged == null || merged == orig) {
						continue;
					}
					Integer bnId = nodeToBn.get(merged);
					if (bnId == null) {
						continue;
					}
					// An expression-variable observation moves only if the merged node declares a
					// variable of that name; otherwise it stays on the original node.
					if (ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
						String vn = ob.getExpressionVariableName();
						if (vn == null) {
							continue;
						}
						try {
							if (merged.getExpressionVariables() == null
									|| merged.getExpressionVariables().getVariable(vn) == null) {
								continue;
							}
						} catch (Exception ex) {
							continue;
						}
						ob.setConnExtendedBNId(bnId);
						ob.setConnExtendedNodeId(merged.getId());
						remapped++;
						continue;
					}
					// Data points hold state ids of the original node, and each is replaced by the
					// id of the state at the same position in the merged node. Example: original
					// ids 10, 11, 12 and merged ids 40, 41, 42 turn a point on 11 into 41. An id
					// not found, or a position past the merged states, is left as it is.
					DataSet eds = ob.getDataSet();
					if (eds != null && eds.size() > 0) {
						List os = orig.getExtendedStates();
						List ms = merged.getExtendedStates();
						for (int i = 0; i < eds.size(); i++) {
							DataPoint dp = eds.getDataPointAtOrderPosition(i);
							int idx = stateIndexById(os, dp.getConnObjectId());
							if (idx >= 0 && idx < ms.size()) {
								dp.setConnObjectId(((ExtendedState) ms.get(idx)).getId());
							}
						}
					}
					ob.setConnExtendedBNId(bnId);
					ob.setConnExtendedNodeId(merged.getId());
					remapped++;
				}
			}
		} catch (Exception ignore) {
		}
		Logger.logIfDebug("APC network join: remapped " + remapped + " observations onto the merged network");
	}

	/**
	 * Redirects both endpoints of every link that touches a replaced node. The child node of each
	 * non-constant link whose ends still lie in different components is then marked as a
	 * connectable input. cloneNet clears that flag on every clone, so a clone still fed from
	 * another component gets it back here; links inside one component are left for
	 * stripConsumedLinks.
	 */
	private static void remapSurvivingLinks(Model work, Map<ExtendedNode, ExtendedNode> nodeMap,
			Map<Integer, Integer> uf) {
		IdentityHashMap<ExtendedNode, Integer> nodeToBn = new IdentityHashMap<>();
        for (Object o : work.getExtendedBNList().getExtendedBNs()) {
			ExtendedBN bn = (ExtendedBN) o;
			for (Object no : bn.getExtendedNodes()) {
				nodeToBn.put((ExtendedNode) no, bn.getId());
			}
		}
        for (Object o : work.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			List ls = mpl.getLinks();
			if (ls == null) {
				continue;
			}
            for (Object lo : ls) {
				MessagePassingLink l = (MessagePassingLink) lo;
				remapLinkEndpoint(work, nodeMap, nodeToBn, l, true); remapLinkEndpoint(work, nodeMap, nodeToBn, l, false);
				// Compared after remapping, so an endpoint moved into a target network is judged
				// by the target's root, which is its component's root.
				boolean survives = rootOr(uf, l.getParentExtendedBNId()) != rootOr(uf, l.getChildExtendedBNId());
				if (survives && !(l instanceof ConstantMessagePassingLink)) {
					ExtendedBN cbn = work.getExtendedBNList().getExtendedBNWithID(l.getChildExtendedBNId());
					if (cbn != null) {
						try {
							ExtendedNode cn = cbn.getExtendedNode(l.getChildExtendedNodeId());
							if (cn != null) {
								cn.setConnectableInputNode(true);
							}
						} catch (Exception ignore) {
						}
					}
				}
			}
		}
	}

	/**
	 * Redirects one endpoint, with child choosing which end. Nothing changes when the network or
	 * node cannot be found, the node is its own counterpart, or the counterpart is in no current
	 * network. A redirected parent end also marks its new node as a connectable output.
	 */
	private static void remapLinkEndpoint(Model work, Map<ExtendedNode, ExtendedNode> nodeMap,
			IdentityHashMap<ExtendedNode, Integer> nodeToBn, MessagePassingLink l, boolean child) {
		int bnId = child ? l.getChildExtendedBNId() : l.getParentExtendedBNId();
		int nodeId = child ? l.getChildExtendedNodeId() : l.getParentExtendedNodeId();
		ExtendedBN bn = work.getExtendedBNList().getExtendedBNWithID(bnId);
		if (bn == null) {
			return;
		}
		ExtendedNode orig;
		try {
			orig = bn.getExtendedNode(nodeId);
		} catch (Exception e) {
			orig = null;
		}
		if (orig == null) {
			return;
		}
		ExtendedNode merged = nodeMap.get(orig);
		if (merged == null || merged == orig) {
			return;
		}
		Integer newBn = nodeToBn.get(merged);
		if (newBn == null) {
			return;
		}
		if (child) {
			l.setChildExtendedBNId(newBn);
			l.setChildExtendedNodeId(merged.getId());
		} else {
			l.setParentExtendedBNId(newBn);
			l.setParentExtendedNodeId(merged.getId());
			merged.setConnectableOutputNode(true);
		}
	}

	/**
	 * Position of the state with this id in the list, or -1 when none matches.
	 */
	private static int stateIndexById(List states, int stateId) {
		for (int i = 0; i < states.size(); i++) {
			if (((ExtendedState) states.get(i)).getId() == stateId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the original node with this id that is no longer in any network and whose merged
	 * node lies in network bnId, or null if there is none.
	 */
	private static ExtendedNode removedInputNode(Map<ExtendedNode, ExtendedNode> nodeMap,
			IdentityHashMap<ExtendedNode, Integer> nodeToBn, int bnId, int nodeId) {
		for (Map.Entry<ExtendedNode, ExtendedNode> e : nodeMap.entrySet()) {
			ExtendedNode k = e.getKey();
			if (k.getId() == nodeId && !nodeToBn.containsKey(k)
					&& Integer.valueOf(bnId).equals(nodeToBn.get(e.getValue()))) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Same as join(work, false), with the node map discarded.
	 */
	public static void joinInPlace(Model work) throws Exception {
		join(work, false);
	}

	/**
	 * True when any expression variable name of the node begins with the constant-link prefix; a
	 * null variable list or any read failure gives false. String.valueOf turns a null name into
	 * "null" instead of throwing.
	 */
	private static boolean carriesDynamicConstant(ExtendedNode n) {
		try {
			VariableList vl = n.getExpressionVariables();
            if (vl == null) {
				return false;
			}
            for (Object vo : vl.getVariables()) {
				if (String.valueOf(((uk.co.weltevik.minerva.util.model.Variable) vo).getName())
						.startsWith(ConstantMessagePassingLink.PrefixConstant)) {
					return true;
				}
			}
		} catch (Exception ignore) {
		}
		return false;
	}

    /**
     * Unordered pairs of network ids joined by at least one constant or one-way link, keyed by
     * pairKey. collectLinks drops every link between such a pair, so networks tied by one of those
     * links are merged only when summary links are included.
     */
    private static Set<Long> statisticPairs(Model m) {
        Set<Long> pairs = new HashSet<>();
        for (Object o : m.getMessagePassingLinks()) {
            MessagePassingLinks mpl = (MessagePassingLinks) o;
            mpl.startIterator();
            while (mpl.next()) {
                MessagePassingLink l = mpl.getIterationMessagePassingLink();
                if (l instanceof ConstantMessagePassingLink || ForwardMarginalMessagePassingLink.isOneWay(l)) {
                    pairs.add(pairKey(mpl.getIterationChildExtendedBNId(), mpl.getIterationParentExtendedBNId()));
                }
            }
        }
        return pairs;
    }

    /**
     * Order-independent key for a network id pair: the smaller id fills the upper 32 bits and the
     * larger the lower 32, masked so a negative id does not sign-extend over the upper half.
     * Example: (5, 3) and (3, 5) both give (3 << 32) ^ 5.
     */
    private static long pairKey(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return (((long) lo) << 32) ^ (hi & 0xffffffffL);
    }

	/**
	 * Flattens the model's links into Link records. With includeSummary every link is kept.
	 * Otherwise one-way links and all links between statistic pairs are dropped, which removes
	 * every constant link too, since a constant link puts its own pair in the set.
	 */
	private static List<Link> collectLinks(Model m, boolean includeSummary) {
		List<Link> out = new ArrayList<>();
        Set<Long> statisticPairs = includeSummary ? java.util.Collections.emptySet() : statisticPairs(m);
        for (Object o : m.getMessagePassingLinks()) {
			MessagePassingLinks mpl = (MessagePassingLinks) o;
			mpl.startIterator();
			while (mpl.next()) {
				MessagePassingLink l = mpl.getIterationMessagePassingLink();
				boolean constant = l instanceof ConstantMessagePassingLink;
				boolean oneWay = ForwardMarginalMessagePassingLink.isOneWay(l);
                if (oneWay && !includeSummary) {
					continue;
				}
                if (!includeSummary && statisticPairs.contains(pairKey(mpl.getIterationChildExtendedBNId(), mpl.getIterationParentExtendedBNId()))) {
					continue;
				}
				// var is read only for constant links; a failed read leaves it null, and
				// mergeComponent then wires the edge without rewriting any variable.
				String var = null;
				if (constant) {
					try {
						var = ((ConstantMessagePassingLink) l).getChildNodeExpressVariableName();
					} catch (Exception ig) {
					}
				}
				out.add(new Link(mpl.getIterationChildExtendedBNId(), mpl.getIterationChildExtendedNodeId(),
						mpl.getIterationParentExtendedBNId(), mpl.getIterationParentExtendedNodeId(),
						constant, var));
			}
		}
		return out;
	}

    /**
     * Folds every network after the first in comp into the first, the target. The steps run in
     * order: snapshot partitions and manual tables, clone the absorbed networks into the target,
     * rebuild their internal edges, resolve the links inside the component, fix partitions, rename
     * aliased ids in functions, delete replaced input nodes, and finally restore manual tables on
     * the final structure. nodeMap and absorbed are filled for the caller.
     */
    private static void mergeComponent(Model m, List<ExtendedBN> comp, List<Link> links,
            Map<ExtendedNode, ExtendedNode> nodeMap,
            List<ExtendedBN> absorbed) throws Exception {
        ExtendedBN target = comp.get(0);

        // clone maps each original node of the component to its node in the target; target nodes
        // stand for themselves, so later steps can look any node up through this one map.
        Map<ExtendedNode, ExtendedNode> clone = new IdentityHashMap<>();
        for (Object o : target.getExtendedNodes()) {
            clone.put((ExtendedNode) o, (ExtendedNode) o);
        }

        // Snapshot every node's parent-model partition, its partition functions and its parents; the partition
        // names the original nodes, so the clones' partitions are remapped onto the merged nodes further down.
        Map<ExtendedNode, List> curPart = new IdentityHashMap<>();
        Map<ExtendedNode, List> defPart = new IdentityHashMap<>();
        Map<ExtendedNode, List> curFns = new IdentityHashMap<>();
        Map<ExtendedNode, List> defFns = new IdentityHashMap<>();
        Map<ExtendedNode, List> nodeParents = new IdentityHashMap<>();
        for (int i = 0; i < comp.size(); i++) {
            ExtendedBN bn = comp.get(i);
            for (Object o : bn.getExtendedNodes()) {
                ExtendedNode nd = (ExtendedNode) o;
                // Only nodes with a non-empty current partition are snapshotted, and these are the
                // nodes whose partition is rebuilt later. Function lists are deep-copied by
                // cloneFns, so later renames edit the copies.
                List cp = nd.getCurrentPartitionedParentModelNodes();
				if (cp != null && !cp.isEmpty()) {
					curPart.put(nd, new ArrayList(cp));
					List dp = nd.getDefaultPartitionedParentModelNodes();
					if (dp != null && !dp.isEmpty()) {
						defPart.put(nd, new ArrayList(dp));
					}
					curFns.put(nd, cloneFns(nd.getCurrentPartitionedModelNodeFunctions()));
					defFns.put(nd, cloneFns(nd.getDefaultPartitionedModelNodeFunctions()));
					try {
						nodeParents.put(nd, new ArrayList(bn.getParentNodes(nd)));
					} catch (Exception e) {
						nodeParents.put(nd, new ArrayList());
					}
				}
			}
		}

		// Capture the raw NPTs of non-simulation nodes in function mode 0 before the merge, so they can be
		// re-installed on the merged network afterwards. Keyed by the original node.
		Map<ExtendedNode, float[]> manualRawNpt = new IdentityHashMap<>();
        // the table's parent axes as SOURCE extended nodes, for realigning axis order
        Map<ExtendedNode, List<ExtendedNode>> manualNptDims = new IdentityHashMap<>();
        for (int i = 0; i < comp.size(); i++) {
            ExtendedBN bn = comp.get(i);
            CoreBN cbn = bn.getConnBN();
            for (Object o : bn.getExtendedNodes()) {
                ExtendedNode nd = (ExtendedNode) o;
				// Simulation nodes, and nodes whose function mode is not 0, have no table
				// captured.
				if (nd instanceof ContinuousEN && ((ContinuousEN) nd).isSimulationNode()) {
					continue;
				}
				if (nd.getFunctionMode() != 0) {
					continue;
				}
				try {
                    CoreBNNode cn = cbn.getNodeWithAltId(nd.getConnNodeId());
                    float[] raw = cn == null ? null : cn.getFullRowMajorNPTStorageOrder();
                    if (raw == null) {
						continue;
					}
					// The table is copied, so later changes to the CoreBN node's storage do not
					// reach the snapshot.
					manualRawNpt.put(nd, raw.clone());
					// record the table's axis order, each axis as a source extended node, so it can be matched by
					// identity to the merged node at alignment time
					List<ExtendedNode> parentsEN = bn.getParentNodes(nd);
                    CoreBNNodeList n4t = cn.getNodes4Table();
					List<ExtendedNode> dims = new ArrayList<>(n4t.size());
					boolean ok = true;
					// Each table axis is matched by conn node id to the node itself or to one of
					// its parents; if any axis matches none, no dims are recorded, and
					// realignManualNpt then restores the table in its stored order.
					for (int d = 0; d < n4t.size(); d++) {
                        String altId = n4t.get(d).getAltId();
						if (altId.equals(nd.getConnNodeId())) {
							dims.add(nd);
							continue;
						}
                        ExtendedNode match = null;
						for (ExtendedNode p : parentsEN) {
							if (p.getConnNodeId().equals(altId)) {
								match = p;
								break;
							}
						}
						if (match == null) {
							ok = false;
							break;
						}
						dims.add(match);
					}
					if (ok) {
						manualNptDims.put(nd, dims);
					}
                } catch (Exception e) {
				}
			}
		}

        // Clone every absorbed net into the target. usedIds collects the target's ids plus every clone's,
        // lower-cased, so that case-insensitively colliding ids get a fresh suffix.
        Set<String> usedIds = new HashSet<>();
        // Target ids are registered first, so on a clash the clone takes the suffix and the target
        // node keeps its id.
        for (Object o : target.getExtendedNodes()) {
			usedIds.add(((ExtendedNode) o).getConnNodeId().toLowerCase());
		}

        for (int i = 1; i < comp.size(); i++) {
            ExtendedBN src = comp.get(i);
            Map<Object, Object> cm = new HashMap<>();
            cloneNet(target, new ArrayList<>(src.getExtendedNodes()), cm, usedIds);
            // the src->clone id renames this absorbed net introduced; its own functions are rewritten
            // atomically below, since sequential string substitution is transitive (A->B then B->C collapses A to C).
            Map<String, String> idMap = new LinkedHashMap<>();
            // Only ids that cloneNet actually changed enter idMap; an empty map means no function
            // text needs rewriting.
            for (Map.Entry<Object, Object> e : cm.entrySet()) {
                String origId = ((ExtendedNode) e.getKey()).getConnNodeId();
                String cloneId = ((ExtendedNode) e.getValue()).getConnNodeId();
                if (!origId.equals(cloneId)) {
                    idMap.put(origId, cloneId);
                }
            }
            if (!idMap.isEmpty()) {
				for (Object v : cm.values()) {
					rewriteFunctions((ExtendedNode) v, idMap);
				}
			}
			// nodeMap records each absorbed node's clone for the caller; resolving a link below
			// may overwrite an input node's entry with its source.
			for (Map.Entry<Object, Object> e : cm.entrySet()) {
				clone.put((ExtendedNode) e.getKey(), (ExtendedNode) e.getValue());
				nodeMap.put((ExtendedNode) e.getKey(), (ExtendedNode) e.getValue());
			}
			absorbed.add(src);
		}

        // Re-create all the intra-network parent edges, mirrored onto the clones.
        CoreBN tcbn = target.getConnBN();
        for (int i = 1; i < comp.size(); i++) {
            ExtendedBN src = comp.get(i);
            for (Object o : src.getExtendedNodes()) {
                ExtendedNode origChild = (ExtendedNode) o;
				ExtendedNode cloneChild = clone.get(origChild);
				if (cloneChild == null) {
					continue;
				}
				// notDD is true unless the clone is a dynamically discretisable continuous node,
				// and it is passed unchanged to createNodeRelationship for each rebuilt edge.
				// Edges to or from a node that failed to clone are skipped, and a failing edge
				// creation is ignored.
				boolean notDD = !(cloneChild instanceof ContinuousEN) || !((ContinuousEN) cloneChild).isDynamicallyDiscretisable();
                for (Object po : src.getParentNodes(origChild)) {
                    ExtendedNode cloneParent = clone.get((ExtendedNode) po);
                    if (cloneParent != null) {
						try {
							tcbn.createNodeRelationship(cloneParent.getConnNodeId(), cloneChild.getConnNodeId(), notDD);
                        } catch (Exception e) {
						}
					}
				}
			}
		}

        // Resolve each inter-network link to the merged node that replaces its child-side input.
        Set<Integer> compIds = new HashSet<>();
        for (ExtendedBN b : comp) {
			compIds.add(b.getId());
		}
        Map<String, String> marginalAlias = new LinkedHashMap<>(); Map<ExtendedNode, ExtendedNode> inputToSrc = new IdentityHashMap<>(); List<ExtendedNode> toDelete = new ArrayList<>();
        for (Link lk : links) {
			// Only links with both ends inside this component are resolved here; the others are
			// redirected by remapSurvivingLinks.
			if (!compIds.contains(lk.cb) || !compIds.contains(lk.pb)) {
				continue;
			}
			ExtendedBN childBN = m.getExtendedBNList().getExtendedBNWithID(lk.cb);
			ExtendedBN parentBN = m.getExtendedBNList().getExtendedBNWithID(lk.pb);
			if (childBN == null || parentBN == null) {
				continue;
			}

            ExtendedNode origChild = childBN.getExtendedNode(lk.cn);
            ExtendedNode origSrc = parentBN.getExtendedNode(lk.pn);
            ExtendedNode childClone = clone.get(origChild);
            ExtendedNode srcClone = clone.get(origSrc);
			// Skipped when either end failed to clone or both ends resolve to one node.
			if (childClone == null || srcClone == null || childClone == srcClone) {
				continue;
			}
			if (lk.summary) {
				// A constant link: wire a direct edge and substitute the source node for the child's constant variable.
				try {
                    srcClone.addChild(childClone);
                } catch (Exception e) {
				}
				if (lk.var != null && !lk.var.isEmpty()) {
					rewriteFunctions(childClone, java.util.Collections.singletonMap(lk.var, srcClone.getConnNodeId()));
					try {
						Variable v = childClone.getExpressionVariables().getVariable(lk.var);
                        if (v != null) {
							childClone.removeExpressionVariable(v);
						}
                    } catch (Exception e) {
					}
				}
				continue;
			}
			// transfer the (cloned) downstream nodes from childClone onto srcClone; the input node is deleted later
            for (Object go : new ArrayList<>(target.getChildNodes(childClone))) {
				ExtendedNode gchild = (ExtendedNode) go;
				try {
					srcClone.addChild(gchild);
                } catch (Exception e) {
				}
				try {
					target.removeRelationship(childClone, gchild, false);
                } catch (Exception e) {
				}
			}

            // Each resolved input records an alias from its id to its source's id, used below to
            // rewrite function text. It is also entered in inputToSrc, which redirects partitions
            // and keeps the input out of table restoring. nodeMap now sends the original input to
            // its source, which observations and surviving links then move to.
            marginalAlias.put(childClone.getConnNodeId(), srcClone.getConnNodeId()); inputToSrc.put(childClone, srcClone);
			nodeMap.put(origChild, srcClone);
			toDelete.add(childClone);
		}

        // Fix every cloned child's parent-model partition to name the merged (source-absorbed) parents.
        for (Object o : curPart.keySet()) {
            ExtendedNode orig = (ExtendedNode) o;
            ExtendedNode cl = clone.get(orig);
			if (cl == null) {
				continue;
			}
            // rn renames each snapshotted parent id to the id of the node that now replaces it:
            // the source when that parent was a resolved input, otherwise its clone. Example:
            // parent X cloned as X_1 and resolved onto source S gives X → S; a target parent keeps
            // its id and adds nothing.
            Map<String, String> rn = new LinkedHashMap<>();
            for (Object po : nodeParents.get(orig)) {
                ExtendedNode cp = clone.get((ExtendedNode) po);
				if (cp == null) {
					continue;
				}
                ExtendedNode s = inputToSrc.get(cp); String fid = (s != null ? s : cp).getConnNodeId();
				if (!((ExtendedNode) po).getConnNodeId().equals(fid)) {
					rn.put(((ExtendedNode) po).getConnNodeId(), fid);
				}
			}
			try {
                cl.setCurrentPartitionedModelNodeFunctions(rewriteFns(curFns.get(orig), rn));
				cl.setDefaultPartitionedModelNodeFunctions(rewriteFns(defFns.get(orig), rn));
                cl.setCurrentPartitionedParentModelNodes(mapPartition(curPart.get(orig), clone, inputToSrc));
				if (defPart.containsKey(orig)) {
					cl.setDefaultPartitionedParentModelNodes(mapPartition(defPart.get(orig), clone, inputToSrc));
				}
				// Function mode 2 is set on each node whose partition was rebuilt; if a setter
				// throws first, the node keeps whatever had been set before the failure.
				cl.setFunctionMode(2);
            } catch (Exception e) {
			}
		}

        // Rename each merged-away input node to its source in every node of the target network, except in a node
        // that declares the same name as one of its own expression variables.
        if (!marginalAlias.isEmpty()) {
            for (Object o : target.getExtendedNodes()) {
                ExtendedNode nd = (ExtendedNode) o;
                // A node whose own expression variable has an aliased name keeps that token, since
                // applyIdMapAtomically would otherwise rewrite its variable references as well.
                Set<String> shadow = expressionVariableNames(nd);
                Map<String, String> aliasForNode;
                if (shadow.isEmpty()) {
                    aliasForNode = marginalAlias;
                } else {
                    aliasForNode = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : marginalAlias.entrySet()) {
                        if (!shadow.contains(e.getKey())) {
                            aliasForNode.put(e.getKey(), e.getValue());
                        }
                    }
                }
                if (!aliasForNode.isEmpty()) {
                    rewriteFunctions(nd, aliasForNode);
                }
            }
        }

        // delete the now-dead boundary input nodes
        for (ExtendedNode dead : toDelete) {
			try {
				target.removeExtendedNode(dead);
            } catch (Exception e) {
			}
		}

        // Restore the captured NPTs on every surviving clone, after all structure changes so the table matches the
        // final parent set.
        for (Map.Entry<ExtendedNode, float[]> e : manualRawNpt.entrySet()) {
            ExtendedNode fin = clone.get(e.getKey());
            if (fin == null || toDelete.contains(fin) || inputToSrc.containsKey(fin)) {
				continue; // deleted / not a merged distribution node
			}
			try {
                CoreBNNode ccn = tcbn.getNodeWithAltId(fin.getConnNodeId());
                if (ccn == null) {
					continue;
				}
				float[] raw = e.getValue();
                // only restore when the length still matches the final table
				long expected = fin.getExtendedStates().size();
                for (Object po : target.getParentNodes(fin)) {
					expected *= ((ExtendedNode) po).getExtendedStates().size();
				}
				if (raw.length != expected) {
					continue;
				}
                // Realign the raw table from the pre-join axis order to the post-join table order, matching axes by
                // node identity; if an axis cannot be identified the table is restored verbatim.
                double[] rm = realignManualNpt(raw, manualNptDims.get(e.getKey()), e.getKey(), fin, ccn, nodeMap, tcbn);
                ccn.setNPT(rm, false);
				fin.setNptReCalcRequired(false); // keep the restored table; do not overwrite it on recalc
            } catch (Exception ex) {
			}
		}
	}

    // Permute a raw row-major NPT from its pre-join axis order (snapshotDims, as source nodes) into the post-join
    // order of ccn's table axes. Each snapshot axis is mapped to its current node (fin for the node's own axis,
    // otherwise nodeMap) and matched by its current id. Falls back to the unpermuted table on any mismatch.
    // Always returns a fresh array.
	private static double[] realignManualNpt(float[] raw, List<ExtendedNode> snapshotDims, ExtendedNode orig,
                                             ExtendedNode fin, CoreBNNode ccn,
                                             Map<ExtendedNode, ExtendedNode> nodeMap, CoreBN tcbn) {
        // The verbatim copy is the fallback for every mismatch below, so a table is never dropped,
        // only possibly left in its old axis order.
        double[] verbatim = new double[raw.length];
		for (int k = 0; k < raw.length; k++) {
			verbatim[k] = raw[k];
		}
		if (snapshotDims == null || snapshotDims.isEmpty()) {
			return verbatim; // no recorded source order
		}
		int n = snapshotDims.size();
        // Map each snapshot axis to its current node's id and state count.
		String curAltId[] = new String[n];
		int states[] = new int[n];
		for (int d = 0; d < n; d++) {
			ExtendedNode token = snapshotDims.get(d);
			// The node's own axis is the original node in the snapshot and maps to fin; each
			// parent axis maps through nodeMap to its clone, its source, or itself for a target
			// node.
			ExtendedNode rep = (token == orig) ? fin : nodeMap.get(token);
			if (rep == null) {
				return verbatim; // the axis maps to no live node
			}
			curAltId[d] = rep.getConnNodeId();
			states[d] = rep.getExtendedStates().size();
		}
        CoreBNNodeList n4t = ccn.getNodes4Table();
		if (n4t.size() != n) {
			return verbatim; // track count changed
		}
		// perm[p] = snapshot axis placed at post-join track position p; any unmatched axis falls back to verbatim.
		int perm[] = new int[n];
		int newStates[] = new int[n];
		boolean used[] = new boolean[n];
		// Each table track takes the first unused snapshot axis with the same current id; the used
		// flags stop two axes that resolved to one id from both claiming the first such track.
		for (int p = 0; p < n; p++) {
			String altId = n4t.get(p).getAltId();
			int found = -1;
			for (int d = 0; d < n; d++) {
				if (!used[d] && curAltId[d].equals(altId)) {
					found = d;
					break;
				}
			}
			if (found < 0) {
				return verbatim; // no snapshot axis matches this track
			}
			used[found] = true;
			perm[p] = found;
			newStates[p] = states[found];
		}
        // factor[i] = product of the state counts of the tracks after i (the last track changes fastest).
        int[] oldFactor = new int[n], newFactor = new int[n];
		oldFactor[n - 1] = 1;
		newFactor[n - 1] = 1;
		for (int i = n - 2; i >= 0; i--) {
			oldFactor[i] = oldFactor[i + 1] * states[i + 1];
			newFactor[i] = newFactor[i + 1] * newStates[i + 1];
		}
        double[] out = new double[raw.length];
        int[] digits = new int[n];
		// Each old flat index is split into per-axis digits with the old strides and rebuilt with
		// the new ones. Example: snapshot axes A (2 states) and B (3 states) with track order B, A
		// give perm [1, 0], old strides [3, 1] and new strides [2, 1]; old index 4 splits into
		// A=1, B=1 and lands at 1*2 + 1 = 3.
		for (int oldFlat = 0; oldFlat < raw.length; oldFlat++) {
			int r = oldFlat;
			for (int i = 0; i < n; i++) {
				digits[i] = r / oldFactor[i];
				r %= oldFactor[i];
			}
			int newFlat = 0;
			for (int p = 0; p < n; p++) {
				newFlat += digits[perm[p]] * newFactor[p];
			}
			out[newFlat] = raw[oldFlat];
		}
		return out;
	}

	/**
	 * Renames every node whose id matches an earlier node's id case-insensitively, appending "_c"
	 * and the first number that makes the lower-cased id unused, then rewrites function text in
	 * all target nodes with those renames. Example: ids Rain then RAIN turn the second into
	 * RAIN_c1.
	 */
	private static void resolveCaseCollisions(ExtendedBN target) {
        Map<String, ExtendedNode> byLower = new HashMap<>();
        Map<String, String> renames = new LinkedHashMap<>();
		for (Object o : new ArrayList<>(target.getExtendedNodes())) {
            ExtendedNode nd = (ExtendedNode) o;
			String id = nd.getConnNodeId();
			String lc = id.toLowerCase();
            if (!byLower.containsKey(lc)) {
				byLower.put(lc, nd);
				continue;
			}
			int k = 1;
            String newId;
			do {
				newId = id + "_c" + (k++);
			} while (byLower.containsKey(newId.toLowerCase()));
			try {
				// A failed rename is ignored, so the node keeps its old id and stays out of
				// renames.
				target.updateConnNodeId(nd, newId);
				renames.put(id, newId);
                byLower.put(newId.toLowerCase(), nd);
            } catch (Exception e) {
			}
		}
		if (!renames.isEmpty()) {
			for (Object o : target.getExtendedNodes()) {
				rewriteFunctions((ExtendedNode) o, renames);
			}
		}
	}

    /**
     * Clones each source node into target: a fresh CoreBN node in the target's CoreBN, and an
     * extended node of the same runtime class built through its (NameDescription, CoreBN)
     * constructor. States, flags, expression variables and functions are then copied from the
     * source. cm maps each source node to its clone; a node whose cloning throws is left out of
     * cm, so callers treat it as unmapped. used holds lower-cased ids already taken and grows with
     * every clone.
     */
    private static void cloneNet(ExtendedBN target, List srcNodes, Map<Object, Object> cm, Set<String> used) {
        CoreBN cbn = target.getConnBN();
		for (Object o : srcNodes) {
            ExtendedNode src = (ExtendedNode) o;
			try {
                CoreBNNode cnode = cbn.createNewCoreBNNode(src.getName().getShortDescription());
                ExtendedNode nw = (ExtendedNode) Class.forName(src.getClass().getName())
						.getConstructor(NameDescription.class, CoreBN.class)
						.newInstance(src.getName().clone(), cbn);

                // Attach to the freshly created CoreBNNode, never to the source's.
                nw.setConnNodeId(cnode.getAltId());
				nw.configureDefaultExtendedStates();
				target.addExtendedNode(nw);
				nw.setNptReCalcRequired(true);

                // Keep the source id when it does not case-insensitively collide; otherwise add a numeric suffix.
                String want = src.getConnNodeId();
				if (used.contains(want.toLowerCase())) {
					String base = want;
					int k = 1;
					do {
						want = base + "_" + (k++);
					} while (used.contains(want.toLowerCase()));
				}
				try {
					target.updateConnNodeId(nw, want);
                } catch (Exception e) {
				}
				// If updateConnNodeId failed, the clone keeps the id of its new CoreBN node, and
				// that id is what is recorded as used.
				used.add(nw.getConnNodeId().toLowerCase());

                nw.setFunctionMode(src.getFunctionMode());
				nw.setReportable(src.getReportable());
				nw.setAnswerable(src.getAnswerable());
				nw.setVisible(src.getVisible());
				nw.cloneTypeSpecific(src);
				nw.replicateNodeStates(src);
                // replicateNodeStates fills the extended states only; initialise the CoreBN node's states to match.
                try {
                    cbn.initialiseStates(cnode, nw.getExtendedStateShortNames());
                } catch (Exception ignore) {
                }

                // Copy the expression variables of non-input nodes and of nodes carrying a linked constant.
                if (!src.isConnectableInputNode() || carriesDynamicConstant(src)) {
					nw.setExpressionVariables((VariableList) src.getExpressionVariables().clone());
				}
				if (src.getCurrentNodeFunction() != null) {
					nw.setCurrentNodeFunction((ExtendedNodeFunction) src.getCurrentNodeFunction().clone());
				}
				if (src.getDefaultNodeFunction() != null) {
					nw.setDefaultNodeFunction((ExtendedNodeFunction) src.getDefaultNodeFunction().clone());
				}
				// Every clone starts as a non-input; remapSurvivingLinks sets the flag again on
				// clones that still receive a link from another component.
				nw.setConnectableInputNode(false);
				cm.put(src, nw);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rewrites id tokens, in place, in the parameters of the node's current and default functions
	 * and of both partitioned function lists; null functions or lists are skipped.
	 */
	private static void rewriteFunctions(ExtendedNode n, Map<String, String> alias) {
        rewriteParams(current(n.getCurrentNodeFunction()), alias);
		rewriteParams(current(n.getDefaultNodeFunction()), alias);
		rewritePartitioned(n.getCurrentPartitionedModelNodeFunctions(), alias);
		rewritePartitioned(n.getDefaultPartitionedModelNodeFunctions(), alias);
	}

	/**
	 * Names of the node's expression variables, or an empty set if they cannot be read, as when
	 * the node has no variable list.
	 */
	private static Set<String> expressionVariableNames(ExtendedNode n) {
		Set<String> names = new java.util.HashSet<>();
		try {
            for (Object vo : n.getExpressionVariables().getVariables()) {
				names.add(((uk.co.weltevik.minerva.util.model.Variable) vo).getName());
			}
		} catch (Exception ignore) {
		}
		return names;
	}

	/**
	 * Parameter list of f, or null for no function, which rewriteParams treats as nothing to do.
	 */
	private static List current(ExtendedNodeFunction f) {
		return f == null ? null : f.getParametersWithFormatting();
	}

	private static void rewritePartitioned(Collection funcs, Map<String, String> alias) {
		if (funcs == null) {
			return;
		}
        for (Object o : funcs) {
			if (o instanceof ExtendedNodeFunction) {
				rewriteParams(((ExtendedNodeFunction) o).getParametersWithFormatting(), alias);
			}
		}
	}

	/**
	 * Replaces each String parameter by index with its atomically renamed form, so the list must
	 * allow set; other parameter types are left alone.
	 */
	private static void rewriteParams(List params, Map<String, String> alias) {
        if (params == null || alias == null || alias.isEmpty()) {
			return;
		}
		for (int i = 0; i < params.size(); i++) {
			Object p = params.get(i);
			if (p instanceof String) {
				params.set(i, applyIdMapAtomically((String) p, alias));
			}
		}
	}

	/**
	 * Splits s into maximal runs of ASCII letters, digits and underscores and replaces each run
	 * that is a key of alias, in a single pass, so a replacement is never renamed again and only
	 * whole tokens match. Example: with A → B and B → C, "A+B" becomes "B+C", not "C+C", and an
	 * alias for x leaves "x1" untouched.
	 */
	static String applyIdMapAtomically(String s, Map<String, String> alias) {
		if (s == null || s.isEmpty() || alias == null || alias.isEmpty()) {
			return s;
		}
		StringBuilder out = new StringBuilder(s.length());
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (isIdChar(c)) {
				int j = i + 1;
				while (j < n && isIdChar(s.charAt(j))) j++;
				String token = s.substring(i, j);
				String rep = alias.get(token);
				out.append(rep != null ? rep : token);
				i = j;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Only ASCII letters, digits and underscore form tokens; any other character, non-ASCII
	 * letters included, ends a token.
	 */
	private static boolean isIdChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')
				|| c == '_' || (c >= 'a' && c <= 'z');
	}

	/**
	 * Removes the links consumed by the join from every group, then removes groups left empty. A
	 * full join clears every link, one-way and constant included; otherwise only non-one-way links
	 * whose two ends now share a root are removed. Any exception ends the pass silently.
	 */
	private static void stripConsumedLinks(Model m, boolean forceFullJoin, Map<Integer, Integer> uf) {
		try {
            for (Iterator it = m.getMessagePassingLinks().iterator(); it.hasNext();) {
                MessagePassingLinks g = (MessagePassingLinks) it.next();
				List<MessagePassingLink> ls = g.getLinks();
				if (ls == null) {
					continue;
				}
				if (forceFullJoin) {
					ls.clear();
				} else {

                    // Drop the non-one-way links whose both ends ended up in one joined component.
                    ls.removeIf(l -> !ForwardMarginalMessagePassingLink.isOneWay(l)
                            && rootOr(uf, l.getChildExtendedBNId()) == rootOr(uf, l.getParentExtendedBNId()));
				}
				if (ls.isEmpty()) {
					it.remove();
				}
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Deep-copies each function with clone; entries that fail to copy are dropped, and a null list
	 * gives an empty one.
	 */
	private static List cloneFns(List fns) {
        List out = new ArrayList();
		if (fns == null) {
			return out;
		}
		for (Object f : fns) {
			try {
				out.add(((ExtendedNodeFunction) f).clone());
            } catch (Exception e) {
			}
		}
		return out;
	}

	/**
	 * Renames parameters of the given functions in place and returns the same list; null gives a
	 * new empty list.
	 */
	private static List rewriteFns(List fns, Map<String, String> rename) {
		if (fns == null) {
			return new ArrayList();
		}
		if (!rename.isEmpty()) {
			for (Object f : fns) {
				rewriteParams(((ExtendedNodeFunction) f).getParametersWithFormatting(), rename);
			}
		}
		return fns;
	}

	/**
	 * Maps each original partition node to its node in the target, or to the source if that node
	 * was a resolved input; nodes without a clone are dropped, so the result can be shorter than
	 * orig.
	 */
	private static List mapPartition(List orig, Map<ExtendedNode, ExtendedNode> clone,
                                     Map<ExtendedNode, ExtendedNode> inputToSrc) {
        List out = new ArrayList();
		for (Object o : orig) {
			ExtendedNode c = clone.get((ExtendedNode) o);
			if (c == null) {
				continue;
			}
			ExtendedNode s = inputToSrc.get(c);
			out.add(s != null ? s : c);
		}
		return out;
	}

	/**
	 * Union-find lookup with path halving: each visited element is pointed at its grandparent,
	 * shortening chains for later calls. x must be a key of p, because unboxing a missing entry
	 * throws; callers check containsKey or go through rootOr.
	 */
	private static int find(Map<Integer, Integer> p, int x) {
		while (p.get(x) != x) {
			p.put(x, p.get(p.get(x)));
			x = p.get(x);
		}
		return x;
	}

	/**
	 * Hangs a's root under b's root with no rank or size balancing; both ids must already be keys.
	 */
	private static void union(Map<Integer, Integer> p, int a, int b) {
		p.put(find(p, a), find(p, b));
	}
}
