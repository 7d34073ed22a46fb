package uk.co.weltevik.minerva.util.affine;

/**
 * A closed interval [{@code lo}, {@code hi}] with interval arithmetic. Division by an interval
 * that contains {@code 0} is not defined and throws.
 */
public final class Interval {

  private final double lo;
  private final double hi;

  /**
   * The private constructor assumes lo <= hi; the arithmetic below builds bounds already ordered,
   * so it skips the swap and NaN check in of().
   */
  private Interval(double lo, double hi) {
    this.lo = lo;
    this.hi = hi;
  }

  public static Interval of(double lo, double hi) {
    if (Double.isNaN(lo) || Double.isNaN(hi))
      throw new IllegalArgumentException("NaN interval bound");
    // The public contract keeps inverted bounds valid by swapping them.
    return lo <= hi ? new Interval(lo, hi) : new Interval(hi, lo);
  }

  /** The degenerate (single value) interval. */
  public static Interval point(double v) {
    return new Interval(v, v);
  }

  public double lo() {
    return lo;
  }

  public double hi() {
    return hi;
  }

  /** {@code [lo, hi]} as a two-element array. */
  public double[] toArray() {
    return new double[] {lo, hi};
  }

  public Interval add(Interval o) {
    return new Interval(lo + o.lo, hi + o.hi);
  }

  public Interval sub(Interval o) {
    // The smallest difference pairs this lower bound with the other's upper bound, e.g. [1,2] -
    // [0,5] = [-4,2].
    return new Interval(lo - o.hi, hi - o.lo);
  }

  public Interval negate() {
    return new Interval(-hi, -lo);
  }

  public Interval mul(Interval o) {
    // Signs decide which corner product is extreme, so all four are compared, e.g. [-2,3]*[-1,4]
    // gives corners 2,-8,-3,12 and [-8,12].
    double a = lo * o.lo, b = lo * o.hi, c = hi * o.lo, d = hi * o.hi;
    return new Interval(min4(a, b, c, d), max4(a, b, c, d));
  }

  /** Divides by {@code o}. Throws {@link ArithmeticException} if {@code o} contains 0. */
  public Interval div(Interval o) {
    // A zero endpoint also throws, because its reciprocal would be infinite.
    if (o.lo <= 0.0 && o.hi >= 0.0)
      throw new ArithmeticException("interval division by a range containing 0: " + o);
    // The reciprocal flips the bound order: for [2,4] it is [0.25,0.5].
    Interval recip = new Interval(1.0 / o.hi, 1.0 / o.lo);
    return mul(recip);
  }

  /**
   * Raises this interval to the integer power {@code n}. An even power of an interval straddling
   * zero has lower bound 0; a negative power is the reciprocal of the positive one.
   */
  public Interval pow(int n) {
    if (n == 0) return point(1.0);
    if (n < 0) return point(1.0).div(pow(-n));
    double pl = Math.pow(lo, n);
    double ph = Math.pow(hi, n);
    if ((n & 1) == 1) return new Interval(pl, ph); // odd power is increasing
    double max = Math.max(pl, ph);
    // An even power straddling zero reaches 0 inside, e.g. [-2,3]^2 = [0,9], not [4,9].
    double min = (lo <= 0.0 && hi >= 0.0) ? 0.0 : Math.min(pl, ph);
    return new Interval(min, max);
  }

  private static double min4(double a, double b, double c, double d) {
    return Math.min(Math.min(a, b), Math.min(c, d));
  }

  private static double max4(double a, double b, double c, double d) {
    return Math.max(Math.max(a, b), Math.max(c, d));
  }

  @Override
  public String toString() {
    return "[" + lo + ", " + hi + "]";
  }
}
