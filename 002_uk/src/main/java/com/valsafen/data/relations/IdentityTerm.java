package com.valsafen.data.relations;

/**
 * One fitted term of an {@link DeterministicIdentity}. Affine terms carry the fitted additive
 * weight; multiplicative terms carry the factor exponent.
 */
public final class IdentityTerm {
  /**
   * Column name of the term; it is also the name used in rendered expressions and keys.
   */
  private final String column;
  private final double coefficient;

  public IdentityTerm(String column, double coefficient) {
    this.column = column;
    this.coefficient = coefficient;
  }

  public String getColumn() {
    return column;
  }

  /** Affine: fitted additive weight; multiplicative: the factor exponent. */
  public double getCoefficient() {
    // The sign decides whether a multiplicative term sits in the numerator or the denominator.
    return coefficient;
  }
}
