package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contradictions inside one knowledge tag — pairs that conflict with each
 * other, a direction that closes a cycle, a name listed in two places.
 */
final class KnowledgeChecks {

  /** The rule id carried by every issue contributed here. */
  static final String CHECK = "knowledgeConstraint";

  private static final String[] PAIR_LISTS = {"connectionsDirected", "connectionsUndirected", "connectionsForbidden",
    "connectionsForbiddenDirected", "connectionsInitialGuess"};

  private KnowledgeChecks() {
  }

  static List<Issue> issues(String node, JSONObject knowledge) {
    List<Issue> out = new ArrayList<Issue>();
    for (String list : PAIR_LISTS) {
      Set<String> selfLoops = new LinkedHashSet<String>();
      for (Object[] pair : pairs(knowledge.opt(list))) {
        if (truthy(pair[0]) && truthy(pair[1]) && Objects.equals(pair[0], pair[1])) {
          selfLoops.add(jsString(pair[0]));
        }
      }
      if (!selfLoops.isEmpty()) {
        out.add(Issue.error(CHECK, node, new JSONObject().put("kind", "selfLoop").put("list", list).put("variables", new JSONArray(selfLoops)), list + " links " + quoted(selfLoops) + " to itself"));
      }
    }
    List<String> cycle = cycle(pairs(knowledge.opt("connectionsDirected")));
    if (cycle != null) {
      out.add(Issue.error(CHECK, node, new JSONObject().put("kind", "cycle").put("path", new JSONArray(cycle)), "connectionsDirected form a cycle: " + String.join(" -> ", cycle)));
    }
    Map<String, Integer> tierOf = new HashMap<String, Integer>();
    Set<String> duplicated = new LinkedHashSet<String>();
    JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
    for (int t = 0; tiers != null && t < tiers.length(); t++) {
      JSONArray tier = tiers.optJSONArray(t);
      for (int i = 0; tier != null && i < tier.length(); i++) {
        Object v = tier.opt(i);
        if (truthy(v)) {
          String name = jsString(v);
          Integer existing = tierOf.get(name);
          if (existing != null && existing != t) {
            duplicated.add(name);
          } else {
            tierOf.put(name, t);
          }
        }
      }
    }
    if (!duplicated.isEmpty()) {
      out.add(Issue.error(CHECK, node, new JSONObject().put("kind", "multipleTiers").put("variables", new JSONArray(duplicated)), quoted(duplicated) + " in more than one tier of connectionsTemporal"));
    }
    for (JSONObject refusal : refusals(knowledge)) {
      out.add(Issue.error(CHECK, node, refusal, refusalMessage(refusal)));
    }
    Object rate = knowledge.opt("dimensionalityReductionRate");
    if (rate != null && !JSONObject.NULL.equals(rate)) {
      double n = number(rate);
      if (!JsCompat.isInteger(n) || n < 2 || n > 30) {
        out.add(Issue.error(CHECK, node, new JSONObject().put("kind", "reductionRate").put("value", rate), "dimensionalityReductionRate must be a whole number from 2 to 30, not " + jsString(rate)));
      }
    }
    return out;
  }

  static List<JSONObject> refusals(JSONObject knowledge) {
    List<String[]> directed = valid(pairs(knowledge.opt("connectionsDirected")));
    List<String[]> undirected = valid(pairs(knowledge.opt("connectionsUndirected")));
    List<String[]> confounded = valid(pairs(knowledge.opt("connectionsConfounded")));
    Set<String> forbidden = new java.util.HashSet<String>();
    for (String[] p : valid(pairs(knowledge.opt("connectionsForbidden")))) {
      forbidden.add(key(p[0], p[1]));
      forbidden.add(key(p[1], p[0]));
    }
    for (String[] p : valid(pairs(knowledge.opt("connectionsForbiddenDirected")))) {
      forbidden.add(key(p[0], p[1]));
    }
    Map<String, Integer> tierOf = new HashMap<String, Integer>();
    JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
    for (int t = 0; tiers != null && t < tiers.length(); t++) {
      JSONArray tier = tiers.optJSONArray(t);
      for (int i = 0; tier != null && i < tier.length(); i++) {
        if (truthy(tier.opt(i))) {
          tierOf.put(jsString(tier.opt(i)), t);
        }
      }
    }
    boolean withinTierProhibited = Boolean.TRUE.equals(knowledge.opt("prohibitConnectionsSameTemporalTier"));
    Set<String> required = new java.util.HashSet<String>();
    for (String[] p : directed) {
      required.add(key(p[0], p[1]));
    }
    List<JSONObject> out = new ArrayList<JSONObject>();
    for (String[] p : directed) {
      if (forbidden.contains(key(p[0], p[1]))) {
        out.add(refusal("connectionsDirected", p, "forbidden", "forbidden"));
      }
      Integer ta = tierOf.get(p[0]), tb = tierOf.get(p[1]);
      if (ta != null && tb != null && ta > tb) {
        out.add(refusal("connectionsDirected", p, "tiers", "laterTier"));
      }
      if (sameProhibitedTier(withinTierProhibited, tierOf, p[0], p[1])) {
        out.add(refusal("connectionsDirected", p, "tiers", "sameTier"));
      }
    }
    for (String[] p : undirected) {
      if (forbidden.contains(key(p[0], p[1])) && forbidden.contains(key(p[1], p[0]))) {
        out.add(refusal("connectionsUndirected", p, "forbidden", "forbidden"));
      }
      if (sameProhibitedTier(withinTierProhibited, tierOf, p[0], p[1])) {
        out.add(refusal("connectionsUndirected", p, "tiers", "sameTier"));
      }
    }
    for (String[] p : confounded) {
      if (required.contains(key(p[0], p[1])) || required.contains(key(p[1], p[0]))) {
        out.add(refusal("connectionsConfounded", p, "directed", "directed"));
      }
      if (forbidden.contains(key(p[0], p[1])) && forbidden.contains(key(p[1], p[0]))) {
        out.add(refusal("connectionsConfounded", p, "forbidden", "forbidden"));
      }
    }
    return out;
  }

  private static JSONObject refusal(String field, String[] pair, String against, String reason) {
    return new JSONObject().put("kind", "refused").put("field", field).put("pair", new JSONArray().put(pair[0]).put(pair[1])).put("against", against).put("reason", reason);
  }

  static String refusalMessage(JSONObject r) {
    String a = "“" + r.getJSONArray("pair").getString(0) + "”", b = "“" + r.getJSONArray("pair").getString(1) + "”";
    String reason = r.getString("reason");
    return switch (r.getString("field")) {
      case "connectionsDirected" -> "connectionsDirected requires " + a + " -> " + b + ", but " + ("forbidden".equals(reason) ? "it is also forbidden" : "laterTier".equals(reason) ? a + " is in a later tier of connectionsTemporal than " + b : "both are in one tier and prohibitConnectionsSameTemporalTier is on");
      case "connectionsUndirected" -> "connectionsUndirected requires a link between " + a + " and " + b + ", but " + ("forbidden".equals(reason) ? "both directions are forbidden" : "both are in one tier and prohibitConnectionsSameTemporalTier is on");
      default -> "connectionsConfounded says " + a + " and " + b + " share an unmeasured cause, but " + ("directed".equals(reason) ? "connectionsDirected requires one to cause the other" : "both directions between them are forbidden");
    };
  }

  private static String quoted(Iterable<String> names) {
    return "“" + String.join("”, “", names) + "”";
  }

  private static boolean sameProhibitedTier(boolean on, Map<String, Integer> tierOf, String a, String b) {
    return on && tierOf.containsKey(a) && Objects.equals(tierOf.get(a), tierOf.get(b));
  }

  /** The variables of one cycle with its start repeated at the end, or
   * null — readable enough that the message can print it. */
  static List<String> cycle(List<Object[]> pairs) {
    Map<String, List<String>> adjacency = new LinkedHashMap<String, List<String>>();
    for (Object[] p : pairs) {
      if (truthy(p[0]) && truthy(p[1]) && !Objects.equals(p[0], p[1])) {
        adjacency.computeIfAbsent(jsString(p[0]), k -> new ArrayList<String>()).add(jsString(p[1]));
      }
    }
    Map<String, Integer> color = new HashMap<String, Integer>();
    List<String> path = new ArrayList<String>();
    for (String node : adjacency.keySet()) {
      if (color.getOrDefault(node, 0) == 0) {
        List<String> found = visit(node, adjacency, color, path);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static List<String> visit(String node, Map<String, List<String>> adjacency, Map<String, Integer> color, List<String> path) {
    color.put(node, 1);
    path.add(node);
    for (String next : adjacency.getOrDefault(node, new ArrayList<String>())) {
      int c = color.getOrDefault(next, 0);
      if (c == 1) {
        List<String> cycle = new ArrayList<String>(path.subList(path.indexOf(next), path.size()));
        cycle.add(next);
        return cycle;
      }
      if (c == 0) {
        List<String> found = visit(next, adjacency, color, path);
        if (found != null) {
          return found;
        }
      }
    }
    path.remove(path.size() - 1);
    color.put(node, 2);
    return null;
  }

  // --- JS-faithful plumbing ------------------------------------------
  // Helpers that follow JavaScript's conversions for values read from JSON.

  private static List<Object[]> pairs(Object list) {
    List<Object[]> out = new ArrayList<Object[]>();
    if (!(list instanceof JSONArray)) {
      return out;
    }
    JSONArray a = (JSONArray) list;
    for (int i = 0; i < a.length(); i++) {
      Object p = a.opt(i);
      if (p instanceof JSONArray pair) {
        out.add(new Object[]{value(pair.opt(0)), value(pair.opt(1))});
      } else {
        out.add(new Object[]{null, null});
      }
    }
    return out;
  }

  private static List<String[]> valid(List<Object[]> pairs) {
    List<String[]> out = new ArrayList<String[]>();
    for (Object[] p : pairs) {
      if (truthy(p[0]) && truthy(p[1]) && !Objects.equals(p[0], p[1])) {
        out.add(new String[]{jsString(p[0]), jsString(p[1])});
      }
    }
    return out;
  }

  private static Object value(Object v) {
    return v == null || JSONObject.NULL.equals(v) ? null : v instanceof Number ? ((Number) v).doubleValue() : v;
  }

  private static String key(String a, String b) {
    return a + "\u0000" + b;
  }

  static boolean truthy(Object v) {
    if (v == null || JSONObject.NULL.equals(v)) {
      return false;
    }
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      return d != 0 && !Double.isNaN(d);
    }
    if (v instanceof String) {
      return !((String) v).isEmpty();
    }
    return true;
  }

  /** JavaScript Number() conversion of a JSON value. */
  static double number(Object v) {
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? 1 : 0;
    }
    if (v instanceof String) {
      return JsCompat.toNumber((String) v);
    }
    if (v instanceof JSONArray a) {
      return a.length() == 0 ? 0 : a.length() == 1 ? number(value(a.opt(0)) == null ? "" : a.opt(0)) : Double.NaN;
    }
    return Double.NaN;
  }

  static String jsString(Object v) {
    if (v == null || JSONObject.NULL.equals(v)) {
      return "null";
    }
    if (v instanceof Number) {
      return JsCompat.numberToString(((Number) v).doubleValue());
    }
    if (v instanceof JSONArray a) {
      List<String> parts = new ArrayList<String>();
      for (int i = 0; i < a.length(); i++) {
        Object e = a.opt(i);
        parts.add(e == null || JSONObject.NULL.equals(e) ? "" : jsString(e));
      }
      return String.join(",", parts);
    }
    if (v instanceof JSONObject) {
      return "[object Object]";
    }
    return String.valueOf(v);
  }

}
