package uk.co.weltevik.minerva.util.affine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * A first-degree affine form used for correlation-aware interval (range)
 * propagation of continuous values through compound arithmetic. It represents
 * a set of numbers as
 * </p>
 * 
 * <pre>
 *   x = center + SUM_i (coefficient_i * eps_i)
 * </pre>
 * 
 * <p>
 * where each <code>eps_i</code> is an unknown symbol whose true value lies in
 * <code>[-1, 1]</code>. The true range is
 * <code>center +/- SUM_i |coefficient_i|</code>.
 * </p>
 * 
 * <p>
 * The correlation between two values is carried by the shared symbols between
 * their forms: when two forms reference the same <code>eps_i</code>, a
 * subtraction such as <code>x - x</code> correctly collapses to <code>0</code>.
 * This removes the dependency-problem over-widening that plain interval
 * arithmetic suffers.
 * </p>
 * 
 * <p>
 * Multiplication, reciprocal and division are approximated (affine arithmetic
 * is closed only under linear operations); the introduced rounding error is
 * folded into a fresh symbol so that the result range over-approximates the
 * true range and thus remains guaranteed.
 * </p>
 * 
 * <p>
 * Inputs presented to this class are expected to be finite.
 * </p>
 */
public final class AffineForm {

  /** Symbol id counter; symbol ids are positive and unique. */
  private static final AtomicInteger SYMBOL_COUNTER = new AtomicInteger( 0 );

  /**
   * For a form built from an interval this is the midpoint, e.g. 2 for [1,3].
   */
  private final double center;

  /**
   * Maps symbol id to coefficient. Zero coefficients are never stored, so a constant always has an
   * empty map; mul and div rely on that for their exact paths. No operation mutates this map after
   * construction: each one builds a new map.
   */
  private final Map<Integer, Double> deviations;

  private AffineForm( final double center, final Map<Integer, Double> deviations )
  {
    this.center = center;
    this.deviations = deviations;
  }

  /**
   * Construct a constant (zero radius) affine form.
   * 
   * @param value
   *          the constant value.
   * @return a form representing exactly {@code value}.
   */
  public static AffineForm constant( final double value )
  {
    return new AffineForm( value, new LinkedHashMap<Integer, Double>(  ) );
  }

  /**
   * Construct an affine form covering the interval {@code [lower, upper]} as a
   * single fresh symbol.
   * 
   * @param lower
   *          lower bound.
   * @param upper
   *          upper bound.
   * @return the affine form.
   */
  public static AffineForm fromInterval( final double lower, final double upper )
  {
    final double lo;
    final double hi;

    // Reversed bounds are swapped rather than rejected.
    if ( upper < lower )
    {
      lo = upper;
      hi = lower;
    }
    else
    {
      lo = lower;
      hi = upper;
    }

    // Example: [1,3] gives center 2 and radius 1, i.e. x = 2 + 1*e_k.
    final double c = ( lo + hi ) / 2.0;
    final double radius = ( hi - lo ) / 2.0;

    final Map<Integer, Double> dev = new LinkedHashMap<Integer, Double>(  );

    // A zero-width interval becomes a constant with no symbol, so it takes the exact scaling paths
    // in mul and div.
    if ( radius != 0.0 )
    {
      dev.put( newSymbol(  ), radius );
    }

    return new AffineForm( c, dev );
  }

  /**
   * Construct a wholly unbounded form.
   * 
   * @return a form with an infinite deviation, range {@code [-inf, inf]}.
   */
  public static AffineForm unbounded(  )
  {
    final Map<Integer, Double> dev = new LinkedHashMap<Integer, Double>(  );
    // The one infinite coefficient makes radius infinite and the range [-inf, inf].
    dev.put( newSymbol(  ), Double.POSITIVE_INFINITY );

    return new AffineForm( 0.0, dev );
  }

  /**
   * <p>
   * Whether this form represents a finite (non-diverging) value, i.e. its
   * radius is a finite number.
   * </p>
   * 
   * @return true if finite.
   */
  public boolean isFiniteForm(  )
  {
    final double r = radius(  );
    // NaN is checked as well, because mixing infinite coefficients (e.g. inf - inf during merging)
    // can produce it.
    return !Double.isNaN( r ) && !Double.isInfinite( r );
  }

  /**
   * Allocate a new, unique symbol id.
   * 
   * @return the new symbol id.
   */
  public static int newSymbol(  )
  {
    // Ids start at 1 and increase. Uniqueness is what keeps unrelated forms from being treated as
    // correlated.
    return SYMBOL_COUNTER.incrementAndGet(  );
  }

  /**
   * <p>
   * Reset the symbol counter.
   * </p>
   */
  public static void resetSymbolCounter(  )
  {
    // After a reset, new symbols reuse ids held by older forms. Combining forms from either side
    // of a reset would then treat unrelated symbols as the same one.
    SYMBOL_COUNTER.set( 0 );
  }

  /**
   * Get the centre value c0.
   * 
   * @return the centre.
   */
  public double center(  )
  {
    return center;
  }

  /**
   * <p>
   * Get the total radius: SUM |coefficient_i|.
   * </p>
   * 
   * @return the radius (non-negative; may be infinite or NaN).
   */
  public double radius(  )
  {
    double r = 0.0;

    for ( final double coeff : deviations.values(  ) )
    {
      r += Math.abs( coeff );
    }

    return r;
  }

  /**
   * Get the coefficient of a given symbol (0 if absent).
   * 
   * @param id
   *          symbol id.
   * @return the coefficient.
   */
  public double coefficientOf( final int id )
  {
    final Double c = deviations.get( id );
    return c == null ? 0.0 : c.doubleValue(  );
  }

  /**
   * Get the implied interval {@code [center - radius, center + radius]}.
   * 
   * @return {@code double[2]} of {@code {lower, upper}}.
   */
  public double[] range(  )
  {
    final double r = radius(  );
    return new double[] { center - r, center + r };
  }

  /**
   * <p>
   * Add two affine forms (exact; symbol sets are unioned).
   * </p>
   * 
   * @param o
   *          the other form.
   * @return the sum form.
   */
  public AffineForm add( final AffineForm o )
  {
    // The map is copied so this form stays unchanged.
    final Map<Integer, Double> dev =
      new LinkedHashMap<Integer, Double>( deviations );

    for ( final Map.Entry<Integer, Double> e : o.deviations.entrySet(  ) )
    {
      // Coefficients of shared symbols are summed. Exact cancellation removes the symbol entirely.
      mergeCoefficient( dev, e.getKey(  ).intValue(  ), e.getValue(  ).doubleValue(  ) );
    }

    return new AffineForm( center + o.center, dev );
  }

  /**
   * Subtract another affine form (exact).
   * 
   * @param o
   *          the other form.
   * @return the difference form.
   */
  public AffineForm sub( final AffineForm o )
  {
    // For x - x every coefficient cancels, so the result is the constant 0 with an empty map.
    return add( o.negate(  ) );
  }

  /**
   * Negate this form (exact).
   * 
   * @return the negated form.
   */
  public AffineForm negate(  )
  {
    final Map<Integer, Double> dev = new LinkedHashMap<Integer, Double>(  );

    for ( final Map.Entry<Integer, Double> e : deviations.entrySet(  ) )
    {
      dev.put( e.getKey(  ), Double.valueOf( -e.getValue(  ).doubleValue(  ) ) );
    }

    return new AffineForm( -center, dev );
  }

  /**
   * Add a scalar constant (exact).
   * 
   * @param c
   *          the constant.
   * @return the shifted form.
   */
  public AffineForm addConstant( final double c )
  {
    return new AffineForm( center + c, new LinkedHashMap<Integer, Double>( deviations ) );
  }

  /**
   * Multiply by a scalar (exact linear scaling).
   * 
   * @param s
   *          the scalar.
   * @return the scaled form.
   */
  public AffineForm scale( final double s )
  {
    final Map<Integer, Double> dev = new LinkedHashMap<Integer, Double>(  );

    for ( final Map.Entry<Integer, Double> e : deviations.entrySet(  ) )
    {
      final double scaled = e.getValue(  ).doubleValue(  ) * s;

      if ( scaled != 0.0 )
      {
        dev.put( e.getKey(  ), Double.valueOf( scaled ) );
      }
    }

    return new AffineForm( center * s, dev );
  }

  /**
   * <p>
   * Multiply two affine forms. The first-order product retains the correlation;
   * the total second-order remainder {@code radius(this) * radius(other)} is
   * introduced as a fresh symbol so that the result is a guaranteed
   * over-approximation of the true range.
   * </p>
   * 
   * @param o
   *          the other form.
   * @return the product form.
   */
  public AffineForm mul( final AffineForm o )
  {
    // A constant operand makes the product linear, so it is exact and no fresh symbol is added.
    if ( o.deviations.isEmpty(  ) )
    {
      return this.scale( o.center );
    }

    if ( this.deviations.isEmpty(  ) )
    {
      return o.scale( this.center );
    }

    final Map<Integer, Double> dev = new LinkedHashMap<Integer, Double>(  );

    // (c1 + a)(c2 + b) = c1*c2 + c1*b + c2*a + a*b. These two loops build the linear terms c1*b
    // and c2*a. A symbol shared by both sides gets both contributions merged.
    for ( final Map.Entry<Integer, Double> e : o.deviations.entrySet(  ) )
    {
      mergeCoefficient( dev, e.getKey(  ).intValue(  ),
        this.center * e.getValue(  ).doubleValue(  ) );
    }

    for ( final Map.Entry<Integer, Double> e : deviations.entrySet(  ) )
    {
      mergeCoefficient( dev, e.getKey(  ).intValue(  ),
        o.center * e.getValue(  ).doubleValue(  ) );
    }

    // The a*b term is bounded by radius(this)*radius(o). Example: x = 2 + e1 (range [1,3]). x*x
    // gives center 4, coefficient 4 on e1 and remainder 1, so the range is [-1,9], which encloses
    // the true [1,9].
    final double remainder = radius(  ) * o.radius(  );

    if ( remainder != 0.0 )
    {
      dev.put( newSymbol(  ), remainder );
    }

    return new AffineForm( center * o.center, dev );
  }

  /**
   * <p>
   * Divide this form by another affine form (approximated).
   * </p>
   * 
   * @param o
   *          the denominator form.
   * @return the quotient form.
   * @throws ArithmeticException
   *           if the denominator is the constant zero or its range contains
   *           zero.
   */
  public AffineForm div( final AffineForm o )
  {
    if ( o.deviations.isEmpty(  ) )
    {
      // Only an exact constant zero is caught here. A nonzero constant divides exactly by scaling.
      if ( o.center == 0.0 )
      {
        throw new ArithmeticException( "affine division by zero constant" );
      }

      return this.scale( 1.0 / o.center );
    }

    // reciprocal throws if the denominator's range touches zero, so the product only ever sees a
    // finite reciprocal.
    return this.mul( o.reciprocal(  ) );
  }

  /**
   * <p>
   * Reciprocal {@code 1/x}, via the Chebyshev min-range linear approximation
   * {@code f(x) ~ alpha*x + zeta} with the approximation error folded into a
   * fresh symbol.
   * </p>
   * 
   * <pre>
   *   alpha = ( 1/b - 1/a ) / (b - a)
   *   u     = sqrt(a*b)
   *   zeta  = ( 1/u + 1/a - alpha*(a + u) ) / 2
   *   delta = | 1/a - 1/u - alpha*(a - u) | / 2
   * </pre>
   * 
   * @return the reciprocal form.
   * @throws ArithmeticException
   *           if the range {@code [a, b]} contains zero.
   */
  public AffineForm reciprocal(  )
  {
    final double[] r = range(  );
    final double a = r[0];
    final double b = r[1];

    // A range with 0 as an endpoint, e.g. [0,2], is also rejected.
    if ( a <= 0.0 && b >= 0.0 )
    {
      throw new ArithmeticException(
        "affine reciprocal of a form whose range contains 0: [" + a + ", " + b + "]" );
    }

    final boolean negative = ( b < 0.0 );

    // This recursion runs only once, because the negated range is wholly positive.
    if ( negative )
    {
      // 1/x = -(1/(-x)) for a wholly negative range
      return this.negate(  ).reciprocal(  ).negate(  );
    }

    // From here on 0 < a <= b. Worked example for [1,4]: alpha = -0.25, u = 2, zeta = 1.125, delta
    // = 0.125. With x = 2.5 + 1.5e the result is 0.5 - 0.375e + 0.125e', with range [0,1], which
    // encloses the true [0.25,1].
    final double fa = 1.0 / a;
    final double fb = 1.0 / b;
    final double alpha = ( fb - fa ) / ( b - a );
    final double u = Math.sqrt( a * b );
    final double fu = 1.0 / u;
    final double zeta = 0.5 * ( fa + fu - alpha * ( a + u ) );
    final double delta = 0.5 * Math.abs( fa - fu - alpha * ( a - u ) );

    // A constant input (a == b) divides 0 by 0 in alpha. The div path avoids that by scaling
    // constants before ever calling reciprocal.
    final AffineForm approx = this.scale( alpha ).addConstant( zeta );

    final Map<Integer, Double> dev =
      new LinkedHashMap<Integer, Double>( approx.deviations );

    if ( delta != 0.0 )
    {
      dev.put( newSymbol(  ), delta );
    }

    return new AffineForm( approx.center, dev );
  }

  /**
   * <p>
   * Integer power {@code x^n} (n &gt;= 0 or n &lt; 0) implemented via repeated
   * {@link #mul(AffineForm)}. Negative exponents divide 1 by the positive power.
   * </p>
   * 
   * @param exponent
   *          the exponent.
   * @return this raised to the exponent.
   */
  public AffineForm pow( final int exponent )
  {
    if ( exponent < 0 )
    {
      // x^-n is 1/(x^n). It throws ArithmeticException when the range of x^n touches zero.
      return constant( 1.0 ).div( this.pow( -exponent ) );
    }

    // For exponent 0 the result is the constant 1 whatever this form is, including a range that
    // contains zero.
    AffineForm result = constant( 1.0 );
    for ( int i = 0; i < exponent; i++ )
    {
      // Each mul adds a fresh remainder symbol, so the enclosure widens as the exponent grows.
      result = result.mul( this );
    }

    return result;
  }

  private static void mergeCoefficient( final Map<Integer, Double> dev, final int id,
    final double coeff )
  {
    final Double existing = dev.get( id );
    final double sum = ( existing == null ? 0.0 : existing.doubleValue(  ) ) + coeff;

    // Removing zero sums keeps the "empty map means constant" rule that mul and div test for.
    if ( sum == 0.0 )
    {
      dev.remove( Integer.valueOf( id ) );
    }
    else
    {
      dev.put( Integer.valueOf( id ), Double.valueOf( sum ) );
    }
  }

  /**
   * @see java.lang.Object#toString(  )
   */
  @Override
  public String toString(  )
  {
    final StringBuilder sb = new StringBuilder(  );
    sb.append( center );

    for ( final Map.Entry<Integer, Double> e : deviations.entrySet(  ) )
    {
      final double c = e.getValue(  ).doubleValue(  );
      // Each symbol is printed as "e" followed by its id, e.g. "2.0 + 1.0e7".
      sb.append( c >= 0.0 ? " + " : " - " ).append( Math.abs( c ) ).append( "e" )
        .append( e.getKey(  ) );
    }

    final double[] rg = range(  );
    sb.append( "  range=[" ).append( rg[0] ).append( ", " ).append( rg[1] ).append( "]" );
    return sb.toString(  );
  }

}
