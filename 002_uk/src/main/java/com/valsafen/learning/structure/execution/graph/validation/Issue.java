package com.valsafen.learning.structure.execution.graph.validation;

import org.json.JSONObject;

/**
 * One problem found in a graph: a rule it breaks ({@code check}), the
 * object it concerns ({@code node}), which pieces of data make the problem
 * specific ({@code params}), and the sentence a person reads
 * ({@code message}).
 */
public final class Issue {

  public static final String ERROR = "error";
  public static final String WARNING = "warning";

  private final String check;
  private final String node;
  private final String severity;
  private final JSONObject params;
  private final String message;

  public Issue(String check, String node, String severity, JSONObject params, String message) {
    this.check = check;
    this.node = node;
    this.severity = severity;
    // A null params becomes an empty object, so getParams and toJson never see null.
    this.params = params == null ? new JSONObject() : params;
    this.message = message;
  }

  public static Issue error(String check, String node, JSONObject params, String message) {
    return new Issue(check, node, ERROR, params, message);
  }

  public String getCheck() {
    return check;
  }

  public String getNode() {
    return node;
  }

  public String getSeverity() {
    return severity;
  }

  public JSONObject getParams() {
    // Each call returns a fresh copy, so changes by the caller never reach this issue.
    return new JSONObject(params.toString()); // copy — safe to hand out
  }

  public String getMessage() {
    return message;
  }

  /** The JSON form of this issue. */
  public JSONObject toJson() {
    return new JSONObject()
      .put("check", check)
      .put("node", node)
      .put("severity", severity)
      .put("params", new JSONObject(params.toString()))
      .put("message", message);
  }

  @Override
  public String toString() {
    // Plain text for logs; params prints in its JSON form, for example check node
    // {"kind":"cycle"}: message.
    return check + " " + node + " " + params + ": " + message;
  }

}
