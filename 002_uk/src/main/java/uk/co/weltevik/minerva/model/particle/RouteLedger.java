package uk.co.weltevik.minerva.model.particle;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Records, per thread, how one network's calculation was routed: each
 * route's refusal with its reason, cost decisions, the components and what
 * solved each node. The record is kept as the network's routing.
 */
final class RouteLedger {

	/**
	 * One record per thread, so calculations running on different threads never write into each
	 * other's record.
	 */
	private static final ThreadLocal<JSONObject> CURRENT = new ThreadLocal<>();

	private RouteLedger() {
	}

	/** Starts a fresh record on this thread. */
	static void begin() {
		CURRENT.set(new JSONObject().put("refused", new JSONArray()).put("decisions", new JSONArray())
				.put("components", new JSONArray()).put("nodes", new JSONObject()));
	}

	/** The record so far, ending it on this thread; null when none was begun. */
	static JSONObject end() {
		JSONObject j = CURRENT.get();
		// Removing the record, not just reading it, leaves a pooled thread with no record for its
		// next calculation, so later calls log nothing until begin() is called again.
		CURRENT.remove();
		return j;
	}

	private static void add(String key, Object v) {
		JSONObject j = CURRENT.get();
		// With no record begun, every logging call does nothing.
		if (j != null) j.getJSONArray(key).put(v);
	}

	static void refused(String route, String why) {
		add("refused", route + ": " + why);
	}

	static void decision(String what) {
		add("decisions", what);
	}

	static void component(String kind, String solver, List<ExtendedNode> nodes, List<ExtendedNode> evidence,
			String note) {
		JSONObject c = new JSONObject().put("kind", kind).put("nodes", ids(nodes)).put("note", note);
		if (solver != null) c.put("solver", solver);
		if (evidence != null) c.put("evidence", ids(evidence));
		add("components", c);
	}

	static void node(ExtendedNode n, String role, String solver) {
		JSONObject j = CURRENT.get();
		// Keyed by node id, so a node logged twice keeps only its last role.
		if (j != null) j.getJSONObject("nodes").put(n.getConnNodeId(), role + (solver == null ? "" : " by " + solver));
	}

	/** Marks the network as split into exact islands. */
	static void islands() {
		JSONObject j = CURRENT.get();
		if (j != null) j.put("islands", true);
	}

	private static JSONArray ids(List<ExtendedNode> nodes) {
		JSONArray a = new JSONArray();
		for (ExtendedNode x : nodes) a.put(x.getConnNodeId());
		return a;
	}
}
