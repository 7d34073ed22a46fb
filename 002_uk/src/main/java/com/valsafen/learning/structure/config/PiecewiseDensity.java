package com.valsafen.learning.structure.config;

import com.valsafen.api.model.CalculationResult;
import com.valsafen.api.model.ResultInterval;
import com.valsafen.api.model.ResultValue;

import java.util.List;

/**
 * Log-density bookkeeping for piecewise-uniform-over-ranges held-out scoring.
 *
 * <p>Pure helpers over plain arrays, also used by
 * {@link RangeCodedStates#logDensity}.
 */
public final class PiecewiseDensity {

  /** Smallest probability the scorers clamp to before taking a log, so a zero
   * mass never yields -infinity. */
  public static final double MASS_FLOOR = 1e-12;
  /**
   * Relative tolerance, scaled by pointTolerance to the bound magnitude.
   */
  private static final double POINT_TOLERANCE = 1e-6;

  private PiecewiseDensity() {
  }

  /** A single log-density term alongside whether it was floored at
   * {@link #MASS_FLOOR}, so callers can report misses separately from
   * in-range scores. */
  public static final class Term {
    private final double value;
    private final boolean floored;

    Term(double value, boolean floored) {
      this.value = value;
      this.floored = floored;
    }
    public double getValue() {
      return value;
    }
    public boolean isFloored() {
      return floored;
    }
  }

  /**
   * The log of a discrete probability. A probability below {@link #MASS_FLOOR}
   * (or NaN) floors at it; a value at or above the floor is returned unclamped.
   */
  public static Term logProbability(double p) {
    // Written as a negated >= so NaN also takes the floored branch.
    if (!(p >= MASS_FLOOR)) {
      return new Term(Math.log(MASS_FLOOR), true);
    }
    return new Term(Math.log(p), false);
  }

  /** A miss: the log of {@link #MASS_FLOOR}. */
  public static Term floorTerm() {
    return new Term(Math.log(MASS_FLOOR), true);
  }

  /**
   * Piecewise-uniform-over-ranges log-density of a held-out value on a continuous
   * node. Each result range holds mass {@code p_k} over width {@code width_k}, so a
   * value inside a bounded range scores {@code log(p_k / width_k)} (mass floored at
   * {@link #MASS_FLOOR}). A value that falls in no bounded range scores
   * {@code log(MASS_FLOOR / w)}, where {@code w} is the width of the nearest
   * finite-width range (or 1 when there is none).
   *
   * @param result the node's calculated result ranges
   * @param actual the held-out actual value
   * @return the log-density term and whether it was floored
   */
  public static Term logDensity(CalculationResult result, double actual) {
    List<ResultValue> values = result.getResultValues();
    int n = values.size();
    double[] mass = new double[n];
    double[] lo = new double[n];
    double[] hi = new double[n];
    double[] width = new double[n];
    for (int i = 0; i < n; i++) {
      ResultValue rv = values.get(i);
      mass[i] = rv.getValue();
      // Prefer the interval bounds of the result; otherwise parse the label.
      // An unparseable label gets NaN bounds.
      if (rv instanceof ResultInterval) {
        lo[i] = ((ResultInterval) rv).getLowerBound();
        hi[i] = ((ResultInterval) rv).getUpperBound();
      } else {
        double[] bounds = RangeCodedStates.parseLabel(rv.getLabel());
        if (bounds == null) {
          lo[i] = Double.NaN;
          hi[i] = Double.NaN;
        } else {
          lo[i] = bounds[0];
          hi[i] = bounds[1];
        }
      }
      // A point range gets width 1 so a point's mass scores as a plain log probability; an
      // unparseable range gets NaN width, which the scorer treats as unbounded.
      width[i] = isPoint(lo[i], hi[i]) ? 1 : hi[i] - lo[i];
    }
    // The first range holding the value: a point matches within a scale-aware
    // tolerance, an interval by inclusive bounds.
    int containing = -1;
    // Stops at the first match, so overlapping ranges resolve to the earliest one in result order.
    for (int i = 0; i < n && containing < 0; i++) {
      if (isPoint(lo[i], hi[i])) {
        // The second test also catches a point whose lo and hi differ by less than the tolerance,
        // covering values between them.
        if (Math.abs(actual - lo[i]) <= pointTolerance(lo[i], hi[i])
            || (actual >= lo[i] && actual <= hi[i])) {
          containing = i;
        }
      } else if (actual >= lo[i] && actual <= hi[i]) {
        containing = i;
      }
    }
    return logDensityAt(containing, mass, width, lo, hi, actual);
  }

  private static boolean isPoint(double lo, double hi) {
    // NaN lo fails here, and a NaN hi makes the width comparison false, so unparsed ranges are
    // never points.
    return !Double.isNaN(lo) && !Double.isInfinite(lo) && !Double.isInfinite(hi)
        && (hi - lo) <= pointTolerance(lo, hi);
  }

  private static double pointTolerance(double lo, double hi) {
    // Tolerance scales with magnitude but never drops below 1e-6; at a bound of 5000 it is 0.005.
    return POINT_TOLERANCE * Math.max(1, Math.max(Math.abs(lo), Math.abs(hi)));
  }

  /**
   * The density score at the pre-resolved containing range ({@code -1} for none):
   * a value in a bounded range with finite positive width scores its mass over
   * that width, the mass floored at {@link #MASS_FLOOR}; otherwise the score is
   * {@code log(MASS_FLOOR / w)} with {@code w} the nearest finite width.
   */
  static Term logDensityAt(int containing, double[] mass, double[] width,
        double[] lo, double[] hi, double actual) {
    if (containing >= 0) {
      double w = width[containing];
      // Infinite or NaN bounds, or a zero or negative width, send a contained value down the
      // floored path below.
      boolean bounded = !Double.isInfinite(lo[containing]) && !Double.isInfinite(hi[containing])
          && w > 0 && !Double.isInfinite(w) && !Double.isNaN(w);
      if (bounded) {
        double m = mass[containing];
        if (m >= MASS_FLOOR) {
          // Example: mass 0.2 over width 4 scores log(0.05).
          return new Term(Math.log(m / w), false);
        }
        // The floored mass still divides by the range's own width, so a miss inside a wide range
        // scores lower than one inside a narrow range.
        return new Term(Math.log(MASS_FLOOR / w), true);
      }
    }
    // No bounded range holds the value: floor it over the nearest finite width.
    return new Term(Math.log(MASS_FLOOR / nearestFiniteWidth(width, lo, hi, actual)), true);
  }

  /**
   * The width of the finite, positive-width range nearest to {@code actual}
   * (distance 0 inside it), or 1 when there is no such range.
   */
  private static double nearestFiniteWidth(double[] width, double[] lo, double[] hi, double actual) {
    double best = Double.POSITIVE_INFINITY;
    double chosen = 1;
    for (int i = 0; i < width.length; i++) {
      double w = width[i];
      if (w > 0 && !Double.isInfinite(w) && !Double.isNaN(lo[i])
          && !Double.isInfinite(lo[i]) && !Double.isInfinite(hi[i])) {
        // Distance is 0 inside the range; ties keep the earlier range because the test is strict.
        double distance = Math.max(0, Math.max(lo[i] - actual, actual - hi[i]));
        if (distance < best) {
          best = distance;
          chosen = w;
        }
      }
    }
    return chosen;
  }

}
