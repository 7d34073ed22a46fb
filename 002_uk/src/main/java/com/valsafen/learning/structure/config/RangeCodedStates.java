package com.valsafen.learning.structure.config;

import com.valsafen.api.model.CalculationResult;
import com.valsafen.api.model.Node;
import com.valsafen.api.model.ResultValue;
import com.valsafen.api.model.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Range-coded state helpers: parse ValsaFen range labels ({@code "1 - 5"},
 * {@code "5"}, {@code "-Infinity - 2"}, ...) and carry their bounds, point
 * flags and midpoints.
 *
 * <ul>
 * <li><b>Points</b> ({@code X} or {@code X - X}) are exact values; their
 * {@code width()} is 1.</li>
 * <li><b>Intervals</b> span a real range and are scored as a uniform density
 * over their width (see {@link #logDensity}).</li>
 * </ul>
 *
 * <p>A layout is integer-coded when it has at least one point and every bound is
 * a finite whole number; otherwise it is continuous.
 */
public final class RangeCodedStates {

  /** A {@code double}-shaped numeric value or range endpoint, including
   * {@code Infinity}. "NaN" is not matched. */
  private static final Pattern NUMBER = Pattern.compile(
      "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?|[-+]?Infinity");

  private final List<String> labels;
  private final double[] lower;
  private final double[] upper;
  private final boolean[] point;
  private final boolean integerCoded;
  private final double minBound;
  private final double maxBound;

  private RangeCodedStates(List<String> labels, double[] lower, double[] upper,
      boolean[] point, boolean integerCoded) {
    // Defensive copy; the bound arrays are kept as passed and are not copied.
    this.labels = Collections.unmodifiableList(new ArrayList<>(labels));
    this.lower = lower;
    this.upper = upper;
    this.point = point;
    this.integerCoded = integerCoded;
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    // Every range has a parsed numeric lower and upper here, so min and max are real bounds,
    // possibly infinite.
    for (int i = 0; i < lower.length; i++) {
      min = Math.min(min, lower[i]);
      max = Math.max(max, upper[i]);
    }
    minBound = min;
    maxBound = max;
  }

  /** Whether any range is a real span (lower < upper) rather than a point. */
  public boolean hasIntervals() {
    for (boolean p : point) {
      if (!p) {
        return true;
      }
    }
    return false;
  }

  /**
   * A node's range-coded layout from its defined states, or {@code null} when the
   * node is null, is a ContinuousInterval or IntegerInterval node, or has a label
   * that does not parse (see {@link #of(List)}).
   */
  public static RangeCodedStates of(Node node) {
    if (node == null
        || node.getType() == Node.Type.ContinuousInterval
        || node.getType() == Node.Type.IntegerInterval) {
      return null;
    }
    List<String> labels = new ArrayList<>();
    for (State state : node.getStates()) {
      labels.add(state.getLabel());
    }
    return of(labels);
  }

  /**
   * Parse a node's state labels into a range-coded layout, or {@code null} when
   * any label is not a single usable range ({@code "LOW - HIGH"} or a single
   * number) or the list is null or empty.
   */
  public static RangeCodedStates of(List<String> labels) {
    if (labels == null || labels.isEmpty()) {
      return null;
    }
    int n = labels.size();
    double[] lo = new double[n];
    double[] hi = new double[n];
    boolean[] pt = new boolean[n];
    boolean anyPoint = false;
    boolean allIntegral = true;
    for (int i = 0; i < n; i++) {
      double[] bounds = parseLabel(labels.get(i));
      if (bounds == null) {
        return null;  // not a single usable range — refuse range coding
      }
      lo[i] = bounds[0];
      hi[i] = bounds[1];
      // Exact equality, unlike the tolerance-based point test used when scoring result ranges.
      pt[i] = bounds[0] == bounds[1];
      anyPoint |= pt[i];
      // An infinite bound makes the whole layout continuous.
      allIntegral &= isWhole(lo[i]) && isWhole(hi[i]);
    }
    // Integer iff it carries at least one exact point and every bound is a finite
    // whole number; otherwise continuous.
    boolean integerCoded = anyPoint && allIntegral;
    return new RangeCodedStates(labels, lo, hi, pt, integerCoded);
  }

  /**
   * The numeric value of a number token, or {@code null} when the string is null
   * or not a {@code double}-shaped number. Accepts decimals, scientific notation
   * and {@code Infinity}, optionally signed.
   */
  public static Double parseNumber(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    if (!NUMBER.matcher(trimmed).matches()) {
      return null;
    }
    // The pattern only admits forms that parseDouble accepts, so this cannot throw.
    return Double.parseDouble(trimmed);
  }

  /**
   * Parse a {@code "LOW - HIGH"} range or a bare number into {@code {low, high}}
   * where a bare number gives {@code low == high}, or {@code null} when the label
   * is not a single usable number/range (including a non-numeric label like
   * {@code "true"}). The bounds are ordered so that {@code low <= high}.
   */
  public static double[] parseLabel(String label) {
    if (label == null) {
      return null;
    }
    String trimmed = label.trim();
    // A bare number is tried first, so a signed value like "-3" is not split as a range.
    if (NUMBER.matcher(trimmed).matches()) {
      double v = Double.parseDouble(trimmed);
      return new double[] {v, v};
    }
    // Only a hyphen with a space on each side separates the bounds, so "-5 - -1" splits into "-5"
    // and "-1"; "1-5" has no separator and is rejected.
    String[] parts = trimmed.split(" - ");
    if (parts.length != 2) {
      return null;
    }
    String a = parts[0].trim();
    String b = parts[1].trim();
    if (!NUMBER.matcher(a).matches() || !NUMBER.matcher(b).matches()) {
      return null;
    }
    double lo = Double.parseDouble(a);
    double hi = Double.parseDouble(b);
    // Reversed labels such as "5 - 1" are normalized to {1, 5}.
    return new double[] {Math.min(lo, hi), Math.max(lo, hi)};
  }

  private static boolean isWhole(double v) {
    // Math.rint of an infinity returns the infinity itself, so infinities are excluded explicitly.
    return !Double.isInfinite(v) && v == Math.rint(v);
  }

  public List<String> getLabels() {
    return labels;
  }

  public int size() {
    return labels.size();
  }

  public boolean isIntegerCoded() {
    return integerCoded;
  }

  public double lower(int i) {
    return lower[i];
  }

  public double upper(int i) {
    return upper[i];
  }

  public boolean isPoint(int i) {
    return point[i];
  }

  /** A point range weighs 1; an interval weighs its extent. */
  public double width(int i) {
    if (point[i]) {
      return 1;
    }
    // An integer-coded interval's extent is the count of integers in
    // [lower, upper], i.e. upper - lower + 1; a continuous interval's extent is
    // the plain span upper - lower.
    return integerCoded ? (upper[i] - lower[i]) + 1 : upper[i] - lower[i];
  }

  /**
   * The representative point of this range for mean/variance metrics — the
   * midpoint of a bounded range. An unbounded range collapses to its finite end
   * so the metric stays finite: {@code (-Infinity, high)} gives {@code high},
   * {@code (low, +Infinity)} gives {@code low}, and a fully unbounded range
   * gives {@code 0}.
   */
  public double midpoint(int i) {
    double lo = lower[i];
    double hi = upper[i];
    if (Double.isInfinite(lo) && Double.isInfinite(hi)) {
      return 0;
    }
    if (Double.isInfinite(lo)) {
      return hi;
    }
    if (Double.isInfinite(hi)) {
      return lo;
    }
    return (lo + hi) / 2;
  }

  /** Index of the range whose label equals {@code label} exactly, or {@code -1}. */
  public int indexOfLabel(String label) {
    return labels.indexOf(label);
  }

  /**
   * Index of the first range whose inclusive bounds contain a numeric value, or
   * {@code -1} when none does.
   */
  public int indexContaining(double value) {
    for (int i = 0; i < labels.size(); i++) {
      // Inclusive bounds, so a value on a shared edge of adjacent ranges goes to the earlier one.
      if (value >= lower[i] && value <= upper[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Map a value to its state index. A value outside every range maps to the
   * nearest range, and is flagged clamped when it lies below the lowest bound or
   * above the highest bound.
   */
  public Mapping map(double value) {
    // A value inside an existing range maps to it.
    int containing = indexContaining(value);
    if (containing >= 0) {
      return new Mapping(containing, false);
    }
    int nearest = 0;
    double best = Double.POSITIVE_INFINITY;
    for (int i = 0; i < labels.size(); i++) {
      // Strict less-than keeps the first range on a tie; with at least one range, nearest is
      // always a real index.
      double distance = Math.max(0, Math.max(lower[i] - value, value - upper[i]));
      if (distance < best) {
        best = distance;
        nearest = i;
      }
    }
    // A value in a gap between ranges maps to the nearest one without the flag.
    boolean oob = value < minBound || value > maxBound;
    return new Mapping(nearest, oob);
  }

  /** A value mapped to a state, plus whether it lay outside the overall bounds. */
  public static final class Mapping {
    private final int index;
    private final boolean clamped;

    Mapping(int index, boolean clamped) {
      this.index = index;
      this.clamped = clamped;
    }
    public int getIndex() {
      return index;
    }
    public boolean isClamped() {
      return clamped;
    }
  }

  /**
   * The per-state probabilities of a calculation result, aligned to this
   * layout's labels (a state the result does not name reads 0).
   */
  public double[] probabilities(CalculationResult result) {
    double[] p = new double[labels.size()];
    for (int i = 0; i < labels.size(); i++) {
      // Lookup is by exact label; a missing label reads as probability 0.
      ResultValue rv = result.getResultValue(labels.get(i));
      p[i] = rv == null ? 0 : rv.getValue();
    }
    return p;
  }

  /**
   * The probability-weighted mean of a distribution, each range represented by its
   * {@link #midpoint}; 0 when the total weight is not positive.
   */
  public double mean(double[] p) {
    double total = 0;
    double sum = 0;
    for (int i = 0; i < p.length; i++) {
      sum += p[i] * midpoint(i);
      total += p[i];
    }
    // Probabilities need not sum to 1; the mean is normalized by their total.
    return total > 0 ? sum / total : 0;
  }

  /**
   * The probability-weighted standard deviation of a distribution about its
   * weighted {@link #mean}, each state at its {@link #midpoint}. Zero for an empty
   * or all-zero distribution, or one concentrated on a single state.
   */
  public double standardDeviation(double[] p) {
    double total = 0;
    for (double v : p) {
      total += v;
    }
    if (total <= 0) {
      return 0;
    }
    double mean = mean(p);
    double var = 0;
    for (int i = 0; i < p.length; i++) {
      double d = midpoint(i) - mean;
      var += p[i] * d * d;
    }
    // The max guards against a tiny negative variance from floating-point rounding.
    return Math.sqrt(Math.max(0, var / total));
  }

  /**
   * Piecewise-uniform-over-ranges log-density of a held-out {@code actual} under
   * the predicted per-state probabilities {@code p}: a value inside a bounded
   * range scores {@code log(p_k / width_k)}; otherwise it is floored as described
   * in {@link PiecewiseDensity#logDensity}.
   *
   * @return the log-density term and whether it was floored
   */
  public PiecewiseDensity.Term logDensity(double[] p, double actual) {
    int n = labels.size();
    double[] widths = new double[n];
    for (int i = 0; i < n; i++) {
      widths[i] = width(i);
    }
    int containing = indexContaining(actual);
    // Uses indexContaining's inclusive bounds rather than the point tolerance that the
    // result-based logDensity applies.
    return PiecewiseDensity.logDensityAt(containing, p, widths, lower, upper, actual);
  }
}
