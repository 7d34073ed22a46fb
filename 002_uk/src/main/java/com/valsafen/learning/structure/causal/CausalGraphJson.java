/*
 * Converts a CausalGraph to and from a JSON object with a variables array and an edges array. Each
 * edge names both endpoints and spells out the mark at each end. Reading rebuilds the graph
 * through setEdge, so names and marks are checked against the variable list and the mark
 * vocabulary entry by entry.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CausalGraphJson {

  private CausalGraphJson() {
  }

  public static JSONObject toJson(CausalGraph graph) {
    JSONObject json = new JSONObject();
    json.put("variables", new JSONArray(graph.getVariableNames()));

    JSONArray jEdges = new JSONArray();
    for (int[] edge : graph.edgeList()) {
      JSONObject jEdge = new JSONObject();
      jEdge.put("a", graph.getName(edge[0]));
      jEdge.put("b", graph.getName(edge[1]));
      // markAt(b, a) is the mark at a's end, following CausalGraph's layout.
      jEdge.put("markAtA", markName(graph.markAt(edge[1], edge[0])));
      jEdge.put("markAtB", markName(graph.markAt(edge[0], edge[1])));
      jEdges.put(jEdge);
    }
    json.put("edges", jEdges);
    return json;
  }

  public static CausalGraph fromJson(JSONObject json) {
    List<String> variables = new ArrayList<>();
    // A missing variables array gives a graph with no nodes, and a missing edges array gives one
    // with no edges; duplicate names throw from the CausalGraph constructor.
    JSONArray jVariables = json.optJSONArray("variables");
    if (jVariables != null) {
      for (int i = 0; i < jVariables.length(); i++) {
        variables.add(jVariables.getString(i));
      }
    }

    CausalGraph graph = new CausalGraph(variables);
    JSONArray jEdges = json.optJSONArray("edges");
    if (jEdges == null) return graph;

    for (int i = 0; i < jEdges.length(); i++) {
      JSONObject jEdge = jEdges.getJSONObject(i);
      int a = require(graph, jEdge.optString("a", ""));
      int b = require(graph, jEdge.optString("b", ""));
      // A later entry for the same pair overwrites an earlier one, and "none" at either end
      // removes the edge.
      graph.setEdge(a, b,
          markValue(jEdge.optString("markAtA", "")),
          markValue(jEdge.optString("markAtB", "")));
    }
    return graph;
  }

  private static int require(CausalGraph graph, String name) {
    int index = graph.indexOf(name);
    if (index < 0) {
      throw new IllegalArgumentException("Unknown variable '" + name + "'");
    }
    return index;
  }

  /**
   * Any value other than the three marks, NONE included, maps to "none", which markValue reads
   * back as NONE.
   */
  public static String markName(byte mark) {
    switch (mark) {
      case CausalGraph.TAIL:
        return "tail";
      case CausalGraph.ARROW:
        return "arrow";
      case CausalGraph.CIRCLE:
        return "circle";
      default:
        return "none";
    }
  }

  /**
   * A missing or unrecognised mark throws, so an absent mark field fails instead of clearing the
   * edge.
   */
  private static byte markValue(String name) {
    switch (name) {
      case "tail":
        return CausalGraph.TAIL;
      case "arrow":
        return CausalGraph.ARROW;
      case "circle":
        return CausalGraph.CIRCLE;
      case "none":
        return CausalGraph.NONE;
      default:
        throw new IllegalArgumentException("Unknown endpoint mark '" + name + "'");
    }
  }
}
