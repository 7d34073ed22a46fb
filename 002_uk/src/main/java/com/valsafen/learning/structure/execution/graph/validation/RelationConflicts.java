package com.valsafen.learning.structure.execution.graph.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelationConflicts {
    static final String FORBIDDEN_DIRECTED = "forbiddenDirected";

    static final String FORBIDDEN = "forbidden";

    static final String REVERSED = "reversed";

    static final String CONFOUNDED = "confounded";

    static final String TIER_BEFORE = "tierBefore";

    static final String TIER_SAME = "tierSame";

    static final String OTHER_PARENT = "otherParent";

    static final String UNDIRECTED_IMPOSSIBLE = "undirectedImpossible";

    static final String CONFOUNDED_IMPOSSIBLE = "confoundedImpossible";

    private RelationConflicts() {
    }

    private static final class PairKnowledge {
        final List<String[]> directed = new ArrayList<>();

        final List<String[]> forbiddenDirected = new ArrayList<>();

        final List<String[]> forbidden = new ArrayList<>();

        final List<String[]> undirected = new ArrayList<>();

        final List<String[]> confounded = new ArrayList<>();

        final Map<String, Integer> tierOf = new HashMap<>();

        boolean sameTierProhibited;
    }

    private static PairKnowledge asPairs(String nodeType, JSONObject knowledge) {
        PairKnowledge k = new PairKnowledge();
        JSONObject j = knowledge == null ? new JSONObject() : knowledge;
        // Regression discovery stores pairs as objects, the other discovery types as two-element arrays
        if ("regressionStructureDiscovery".equals(nodeType)) {
            objectPairs(j.optJSONArray("connectionsDirected"), "parent", "child", k.directed);
            objectPairs(j.optJSONArray("connectionsForbiddenDirected"), "parent", "child", k.forbiddenDirected);
            objectPairs(j.optJSONArray("connectionsForbidden"), "a", "b", k.forbidden);
        } else {
            validPairs(j.optJSONArray("connectionsDirected"), k.directed);
            validPairs(j.optJSONArray("connectionsForbiddenDirected"), k.forbiddenDirected);
            validPairs(j.optJSONArray("connectionsForbidden"), k.forbidden);
            validPairs(j.optJSONArray("connectionsUndirected"), k.undirected);
            validPairs(j.optJSONArray("connectionsConfounded"), k.confounded);
        }
        JSONArray tiers = j.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                Object v = tier.opt(i);
                if (KnowledgeChecks.truthy(v)) {
                    k.tierOf.put(KnowledgeChecks.jsString(v), t);
                }
            }
        }
        k.sameTierProhibited = Boolean.TRUE.equals(j.opt("prohibitConnectionsSameTemporalTier"));
        return k;
    }

    private static void validPairs(JSONArray list, List<String[]> out) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray p = list.optJSONArray(i);
            if (p == null || !KnowledgeChecks.truthy(p.opt(0)) || !KnowledgeChecks.truthy(p.opt(1))) {
                continue;
            }
            String a = KnowledgeChecks.jsString(p.opt(0));
            String b = KnowledgeChecks.jsString(p.opt(1));
            if (!a.equals(b)) {
                out.add(new String[] {a, b});
            }
        }
    }

    private static void objectPairs(JSONArray list, String first, String second, List<String[]> out) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p != null) {
                out.add(new String[] {KnowledgeChecks.jsString(p.opt(first)), KnowledgeChecks.jsString(p.opt(second))});
            }
        }
    }

    private static String key(String a, String b) {
        return a + "\u0000" + b;
    }

    private static String key(String[] pair) {
        return key(pair[0], pair[1]);
    }

    static List<JSONObject> find(String nodeType, JSONObject knowledge,
                                 List<String[]> directed, List<String[]> forbiddenDirected) {
        PairKnowledge k = asPairs(nodeType, knowledge);
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> required = new HashSet<>();
        for (String[] p : directed) required.add(key(p));
        Set<String> forbidden = new HashSet<>();
        for (String[] p : forbiddenDirected) forbidden.add(key(p));
        for (String[] p : k.forbiddenDirected) forbidden.add(key(p));
        for (String[] p : k.forbidden) {
            forbidden.add(key(p[0], p[1]));
            forbidden.add(key(p[1], p[0]));
        }
        Set<String> declaredForbids = new HashSet<>();
        for (String[] p : forbiddenDirected) declaredForbids.add(key(p));
        for (String[] link : directed) {
            String input = link[0];
            String column = link[1];
            for (String[] pair : k.forbiddenDirected) {
                if (pair[0].equals(input) && pair[1].equals(column)) {
                    add(out, seen, column, "connectionsForbiddenDirected", pair, FORBIDDEN_DIRECTED, input);
                }
            }
            for (String[] pair : k.forbidden) {
                if (!key(pair).equals(key(input, column)) && !key(pair).equals(key(column, input))) {
                    continue;
                }
                add(out, seen, column, "connectionsForbidden", pair, FORBIDDEN, input);
            }
            for (String[] pair : k.directed) {
                if (pair[0].equals(column) && pair[1].equals(input)) {
                    add(out, seen, column, "connectionsDirected", pair, REVERSED, input);
                }
            }
            for (String[] pair : k.confounded) {
                if (!key(pair).equals(key(input, column)) && !key(pair).equals(key(column, input))) {
                    continue;
                }
                add(out, seen, column, "connectionsConfounded", pair, CONFOUNDED, input);
            }
            Integer ti = k.tierOf.get(input);
            Integer tc = k.tierOf.get(column);
            if (ti != null && tc != null && (ti > tc || (ti.equals(tc) && k.sameTierProhibited))) {
                String id = "connectionsTemporal" + "\u0000" + column;
                if (seen.add(id)) {
                    out.add(new JSONObject()
                            .put("column", column)
                            .put("constraint", new JSONObject().put("field", "connectionsTemporal").put("variable", column))
                            .put("reason", ti > tc ? TIER_BEFORE : TIER_SAME)
                            .put("other", input));
                }
            }
        }
        for (String[] link : forbiddenDirected) {
            String other = link[0];
            String column = link[1];
            for (String[] pair : k.directed) {
                if (pair[0].equals(other) && pair[1].equals(column)) {
                    add(out, seen, column, "connectionsDirected", pair, OTHER_PARENT, other);
                }
            }
        }
        for (String field : new String[] {"connectionsUndirected", "connectionsConfounded"}) {
            boolean undirected = field.equals("connectionsUndirected");
            for (String[] pair : undirected ? k.undirected : k.confounded) {
                String a = pair[0];
                String b = pair[1];
                // Both directions forbidden, at least one of them by the declared relations
                boolean nonAdjacent = forbidden.contains(key(a, b)) && forbidden.contains(key(b, a))
                        && (declaredForbids.contains(key(a, b)) || declaredForbids.contains(key(b, a)));
                if (required.contains(key(a, b)) || required.contains(key(b, a)) || !nonAdjacent) {
                    continue;
                }
                String column = declaredForbids.contains(key(a, b)) ? b : a;
                add(out, seen, column, field, pair, undirected ? UNDIRECTED_IMPOSSIBLE : CONFOUNDED_IMPOSSIBLE, null);
            }
        }
        return out;
    }

    private static void add(List<JSONObject> out, Set<String> seen, String column,
                            String field, String[] pair, String reason, String other) {
        if (!seen.add(field + "\u0000" + key(pair))) {
            return;
        }
        JSONObject f = new JSONObject()
                .put("column", column)
                .put("constraint", new JSONObject().put("field", field)
                        .put("pair", new JSONArray().put(pair[0]).put(pair[1])))
                .put("reason", reason);
        if (other != null) {
            f.put("other", other);
        }
        out.add(f);
    }

    static String message(JSONObject f) {
        String column = f.getString("column");
        String field = f.getJSONObject("constraint").getString("field");
        return "knowledge." + field + " contradicts the declared relation that computes “" + column + "” ("
                + f.getString("reason") + ")";
    }
}
