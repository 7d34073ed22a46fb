package com.valsafen.learning.structure.regressiondiscovery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constraints on a regression search, keyed by node id: {@code connectionsDirected} and
 * {@code connectionsForbiddenDirected} as lists of {@code {parent, child}}, and {@code maxParents}
 * as an object of per-node in-degree caps.
 */
public class RegressionKnowledge {

    private final Set<String> required = new HashSet<>();
    private final Set<String> forbidden = new HashSet<>();
    private final Map<String, Integer> maxParents = new HashMap<>();

    /** The knowledge in an options object; null gives knowledge that asserts nothing. */
    public static RegressionKnowledge fromJson(JSONObject json) {
        RegressionKnowledge k = new RegressionKnowledge();
        if (json == null) {
            return k;
        }
        read(json.optJSONArray("connectionsDirected"), k.required);
        read(json.optJSONArray("connectionsForbiddenDirected"), k.forbidden);
        JSONObject caps = json.optJSONObject("maxParents");
        for (String id : caps == null ? new HashSet<String>() : caps.keySet()) {
            k.maxParents.put(id, caps.getInt(id));
        }
        return k;
    }

    private static void read(JSONArray pairs, Set<String> into) {
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            JSONObject pair = pairs.optJSONObject(i);
            if (pair != null) {
                into.add(key(pair.optString("parent"), pair.optString("child")));
            }
        }
    }

    private static String key(String parent, String child) {
        return parent + "\u0000" + child;
    }

    public boolean isEdgeRequired(String parent, String child) {
        return required.contains(key(parent, child));
    }

    /** Neither forbidden nor the reverse of a required edge. */
    public boolean isEdgeAllowed(String parent, String child) {
        return !forbidden.contains(key(parent, child)) && !required.contains(key(child, parent));
    }

    /** The node's own in-degree cap, or {@code fallback} when it has none. */
    public int maxParentsFor(String id, int fallback) {
        Integer cap = maxParents.get(id);
        return cap == null ? fallback : Math.min(cap, fallback);
    }

    /** The required edges as {@code [parent, child]}. */
    public Set<String[]> getRequiredEdges() {
        Set<String[]> out = new HashSet<>();
        for (String k : required) {
            out.add(k.split("\u0000", 2));
        }
        return out;
    }
}
