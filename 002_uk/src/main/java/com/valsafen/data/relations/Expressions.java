package com.valsafen.data.relations;

import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Display strings and node expressions for fitted deterministic relations, in two forms:
 * - AFFINE: Y = a1*X1 + a2*X2 + c
 * - MULTIPLICATIVE: Y = k * X1^p1 * X2^p2 ...
 */
final class Expressions {
  private Expressions() {}

  /** Tidy rounding for display strings. */
  static String fmt(double v) {
    // Whole values print without rounding; others round to six decimals, so 0.1234567 shows as
    // 0.123457.
    if (JsCompat.isInteger(v)) return JsCompat.numberToString(v);
    return JsCompat.numberToString(JsCompat.round(v * 1e6) / 1e6);
  }

  /** Human-readable expression for a fitted (affine) deterministic relation. */
  static String affineExpression(String child, List<IdentityTerm> terms, double constant) {
    StringBuilder s = new StringBuilder();
    for (IdentityTerm t : terms) {
      double c = t.getCoefficient();
      // The first term gets no leading "+", only a "-" when negative; later terms always carry a
      // sign.
      String sign = c < 0 ? "-" : (s.length() > 0 ? "+" : "");
      double mag = Math.abs(c);
      // A magnitude of exactly 1 drops the factor, so -1*X renders as "- X" rather than "- 1*X".
      String body = (mag == 1.0) ? t.getColumn() : fmt(mag) + "*" + t.getColumn();
      if (s.length() > 0) {
        s.append(' ').append(sign).append(' ').append(body);
      } else {
        // A negative first term renders as "- X", with a space after the sign, matching the later
        // separators.
        s.append(sign).append(sign.isEmpty() ? "" : " ").append(body);
      }
    }
    // A zero constant is omitted entirely; any nonzero value, however small, is appended with its
    // own sign.
    if (Math.abs(constant) > 0) {
      s.append(constant < 0 ? " - " : " + ").append(fmt(Math.abs(constant)));
    }
    // With no terms and a zero constant the right-hand side is empty, giving "Y = ".
    return child + " = " + s;
  }

  /** Human-readable expression for a fitted (multiplicative) deterministic relation. */
  static String multiplicativeExpression(String child, List<IdentityTerm> terms, double factor) {
    List<String> num = new ArrayList<>();
    List<String> den = new ArrayList<>();
    for (IdentityTerm t : terms) {
      double e = Math.abs(t.getCoefficient());
      // Negative exponents move the term to the denominator as a positive power, so X^-2 shows as
      // "/ X^2".
      String body = (e == 1.0) ? t.getColumn() : t.getColumn() + "^" + fmt(e);
      (t.getCoefficient() > 0 ? num : den).add(body);
    }
    // A factor within 1e-9 of one is hidden; otherwise it leads the numerator.
    if (Math.abs(factor - 1.0) > 1e-9) num.add(0, fmt(factor));
    // With only negative exponents the numerator falls back to "1", e.g. "Y = 1 / X".
    String top = num.isEmpty() ? "1" : String.join(" * ", num);
    return child + " = " + (den.isEmpty() ? top : top + " / " + String.join(" / ", den));
  }

  /**
   * The node expression for a child drawn as a deterministic function of its column-named
   * parents. An affine sum is always emitted; a multiplicative product is emitted only when every
   * exponent is an integer with |p| <= 3. Returns null otherwise.
   */
  static String nodeExpressionOf(List<IdentityTerm> terms, double constant, IdentityForm form) {
    if (form == IdentityForm.AFFINE) {
      List<String> parts = new ArrayList<>();
      for (IdentityTerm t : terms) {
        parts.add(Math.abs(t.getCoefficient()) == 1.0
            ? ((t.getCoefficient() < 0 ? "-" : "") + t.getColumn())
            : fmt(t.getCoefficient()) + "*" + t.getColumn());
      }
      // Joining on " + " then rewriting "+ -" turns "A + -2*B" into "A - 2*B".
      String s = String.join(" + ", parts).replace("+ -", "- ");
      if (Math.abs(constant) > 0) s += (constant < 0 ? " - " : " + ") + fmt(Math.abs(constant));
      return s;
    }
    // multiplicative: only a product of small integer powers (|exponent| <= 3) is expressed.
    for (IdentityTerm t : terms) {
      // Any fractional exponent or one beyond 3 makes the product inexpressible, so the whole
      // expression is null.
      if (!(JsCompat.isInteger(t.getCoefficient()) && Math.abs(t.getCoefficient()) <= 3.0)) return null;
    }
    List<String> num = new ArrayList<>();
    List<String> den = new ArrayList<>();
    for (IdentityTerm t : terms) {
      int reps = (int) Math.abs(t.getCoefficient());
      // Integer powers are expanded by repetition, so exponent -2 on X puts X twice in the
      // denominator.
      for (int i = 0; i < reps; i++) (t.getCoefficient() > 0 ? num : den).add(t.getColumn());
    }
    // The rounded factor decides whether to show it, but the unrounded constant is what gets
    // printed.
    if (Math.abs(Coefficients.factorRound(constant) - 1.0) > 1e-9) num.add(0, fmt(constant));
    String top = num.isEmpty() ? "1" : String.join(" * ", num);
    // Denominator factors are multiplied inside parentheses, e.g. "(A * B) / (C * C)".
    return den.isEmpty() ? top : "(" + top + ") / (" + String.join(" * ", den) + ")";
  }
}
