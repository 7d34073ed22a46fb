/*
 * The two fitted relation shapes, each paired with a lowercase name used for lookup and for keys.
 */
package com.valsafen.data.relations;

/**
 * Deterministic-relation shapes.
 */
public enum IdentityForm {
  AFFINE("affine"), MULTIPLICATIVE("multiplicative");

  private final String jsName;

  IdentityForm(String jsName) {
    this.jsName = jsName;
  }

  /** Lowercase identifier. */
  public String jsName() {
    return jsName;
  }

  /**
   * The match is exact and case-sensitive, so "Affine" or null finds nothing and throws
   * IllegalArgumentException.
   */
  public static IdentityForm fromJsName(String name) {
    for (IdentityForm f : values()) {
      if (f.jsName.equals(name)) return f;
    }
    throw new IllegalArgumentException("Not an identity form: " + name);
  }
}
