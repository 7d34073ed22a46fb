package com.valsafen.learning.structure.adjacency;

import org.json.JSONObject;

/**
 * An undirected pair derived from the data, with the partial correlation and the marginal
 * association that support it.
 */
public final class DataDerivedConstraint {

  /** Source: a significant partial correlation. */
  public static final String PARTIAL_CORRELATION = "partial-correlation";

  /** Source: a conditional independence. */
  public static final String CONDITIONAL_INDEPENDENCE = "conditional-independence";

  private final String a;

  private final String b;

  /** The partial correlation given every other column. */
  private final double partial;

  /** The pair's own association magnitude. */
  private final double marginal;

  private final String source;

  public DataDerivedConstraint(String a, String b, double partial, double marginal, String source) {
    this.a = a;
    this.b = b;
    this.partial = partial;
    this.marginal = marginal;
    this.source = source;
  }

  public String getA() {
    return a;
  }

  public String getB() {
    return b;
  }

  public double getPartial() {
    return partial;
  }

  public double getMarginal() {
    return marginal;
  }

  public String getSource() {
    return source;
  }

  public JSONObject toJson() {
    return new JSONObject()
        .put("a", a)
        .put("b", b)
        .put("partial", partial)
        .put("marginal", marginal)
        .put("source", source);
  }
}
