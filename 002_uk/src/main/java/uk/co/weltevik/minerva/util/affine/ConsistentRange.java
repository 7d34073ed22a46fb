package uk.co.weltevik.minerva.util.affine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Computes the interval of an arithmetic expression over continuous (ranged)
 * variables, honouring the mathematical constraint that repeated occurrences
 * of the <i>same</i> variable denote the <i>same</i> value.
 * </p>
 * <p>
 * Plain interval arithmetic treats every occurrence of a variable as
 * independent, which over-widens results such as {@code x - x + 3} (reporting
 * twice the true range). Building one {@link AffineForm} per variable instead
 * makes repeated occurrences tight but becomes an over-approximation when a
 * variable appears in several multiplications, e.g. a variable <b>squared</b>
 * or <b>cubed</b>.
 * </p>
 * <p>
 * This class therefore:
 * </p>
 * <ul>
 * <li>evaluates an expression with ordinary interval arithmetic, <b>branching
 * over the shared variables</b> at their bounds and taking the union of the
 * results. Branching is capped so the cost is bounded; if more than
 * {@link #MAX_BRANCH_VARS} shared variables are involved it is denied;</li>
 * <li>reports whether an expression is <b>provably exact</b> under plain
 * interval arithmetic (no non-linear use of a repeated variable); and</li>
 * <li>computes an outer bound that uses the branching evaluation for exact
 * expressions and affine arithmetic otherwise.</li>
 * </ul>
 */
public final class ConsistentRange {

  /**
   * Maximum number of shared variables that may be branched over. Branching
   * costs {@code 2^n} interval evaluations.
   */
  public static final int MAX_BRANCH_VARS = 22;

  private ConsistentRange(  )
  {
    // utility class
  }

  /**
   * <p>
   * Evaluate an expression and return its consistent range.
   * </p>
   *
   * @param expression
   *          arithmetic over variable names (see {@link AffineEvaluator}).
   * @param bounds
   *          map of variable name to {@code {lower, upper}}.
   * @return {@code {lower, upper}} of the interval.
   * @throws IllegalArgumentException
   *           on a malformed expression or an unknown identifier.
   */
  public static double[] evaluate( final String expression, final Map<String, double[]> bounds )
  {
    // Parsing uses the private AST parser. The counts keep first-occurrence order and decide which
    // variables need branching.
    final Node ast = new Parser( expression ).parseFully(  );
    final Map<String, Integer> counts = new LinkedHashMap<String, Integer>(  );
    ast.collectVarCounts( counts );

    return rangeFromAst( expression, ast, counts, bounds );
  }

  /**
   * <p>
   * Whether the expression is <b>provably exact</b> under plain interval
   * arithmetic, i.e. no repeated variable is used non-linearly, so its natural
   * interval is already the true range with no dependency over-widening.
   * </p>
   *
   * @param expression
   *          arithmetic over variable names.
   * @return true if the expression is provably exact.
   */
  public static boolean isExact( final String expression )
  {
    final Node ast = new Parser( expression ).parseFully(  );
    final Map<String, Integer> counts = new LinkedHashMap<String, Integer>(  );
    ast.collectVarCounts( counts );

    return isExact( ast, counts );
  }

  /**
   * <p>
   * Compute the <b>outer bound</b> (a guaranteed superset) of an expression's
   * value range.
   * </p>
   * <p>
   * It first checks whether the expression is <i>provably exact</i> under plain
   * interval arithmetic (see {@link #isExact} - no repeated variable used
   * non-linearly). If so it returns the interval from {@link #evaluate}. If the
   * expression is <i>not</i> exact - typically a squared/cubed repeated
   * variable - it returns the <b>affine-arithmetic</b> enclosure
   * ({@link AffineEvaluator} over one fresh symbol per variable), which
   * contains the true range.
   * </p>
   *
   * <pre>
   *   x - x + 3                  ->  exact -> {3,3}
   *   -x - 3  (x in [1,2])       ->  exact -> {-5,-4}
   * </pre>
   *
   * @param expression
   *          arithmetic over variable names.
   * @param bounds
   *          map of variable name to {@code {lower, upper}}.
   * @return {@code {lower, upper}} guaranteed to superset the true range.
   * @throws IllegalArgumentException
   *           on a malformed expression or an unknown identifier.
   */
  public static double[] bound( final String expression, final Map<String, double[]> bounds )
  {
    final Node ast = new Parser( expression ).parseFully(  );
    final Map<String, Integer> counts = new LinkedHashMap<String, Integer>(  );
    ast.collectVarCounts( counts );

    if ( isExact( ast, counts ) )
    {
      // provably exact: plain intervals are already tight
      return rangeFromAst( expression, ast, counts, bounds );
    }

    // otherwise affine arithmetic with one symbol per variable: a superset.
    final Map<String, AffineForm> vars = new LinkedHashMap<String, AffineForm>(  );

    // Each bound variable gets its own fresh symbol. Repeated occurrences therefore share it,
    // while different variables stay independent. Any identifier without a bound is rejected by
    // AffineEvaluator.
    for ( final Map.Entry<String, double[]> e : bounds.entrySet(  ) )
    {
      final double[] b = e.getValue(  );
      vars.put( e.getKey(  ), AffineForm.fromInterval( b[0], b[1] ) );
    }

    // A zero-width bound becomes a constant form, so a pinned variable adds no deviation.
    return AffineEvaluator.evaluate( expression, vars ).range(  );
  }

  /**
   * <p>
   * Rewrite the identifiers of an expression through a substitution map, e.g.
   * {@code mult -> subj_abc_1_tp_4}. Identifiers not present in the map are left
   * unchanged.
   * </p>
   *
   * @param expr
   *          the source expression.
   * @param repl
   *          map of source identifier to target identifier.
   * @return the rewritten expression.
   */
  public static String substituteIdentifiers( final String expr, final Map<String, String> repl )
  {
    final StringBuilder out = new StringBuilder( expr.length(  ) + 16 );
    int i = 0;
    final int n = expr.length(  );

    while ( i < n )
    {
      final char c = expr.charAt( i );

      // Identifier scanning follows the same rule as both parsers: a letter or '_' first, then
      // letters, digits or '_'.
      if ( Character.isLetter( c ) || c == '_' )
      {
        final int start = i;
        i++;

        while ( i < n
          && ( Character.isLetterOrDigit( expr.charAt( i ) ) || expr.charAt( i ) == '_' ) )
        {
          i++;
        }

        final String tok = expr.substring( start, i );
        final String r = repl.get( tok );
        // Replacement is by whole token, so "x" never rewrites part of "xy".
        out.append( r != null ? r : tok );
      }
      else
      {
        out.append( c );
        i++;
      }
    }

    return out.toString(  );
  }

  private static double[] rangeFromAst( final String expression, final Node ast,
    final Map<String, Integer> counts, final Map<String, double[]> bounds )
  {
    final List<String> branchVars = new ArrayList<String>(  );

    // Only identifiers that appear in the expression must be bound. Extra entries in bounds are
    // ignored.
    for ( final Map.Entry<String, Integer> e : counts.entrySet(  ) )
    {
      if ( !bounds.containsKey( e.getKey(  ) ) )
      {
        throw new IllegalArgumentException(
          "unknown identifier \"" + e.getKey(  ) + "\" in \"" + expression + "\"" );
      }

      // only variables used more than once need branching (each once is exact)
      if ( e.getValue(  ).intValue(  ) > 1 )
      {
        branchVars.add( e.getKey(  ) );
      }
    }

    // At the cap this is 2^22 = 4,194,304 interval evaluations.
    if ( branchVars.size(  ) > MAX_BRANCH_VARS )
    {
      throw new IllegalStateException( "too many shared variables to branch on: "
        + branchVars.size(  ) + " (max " + MAX_BRANCH_VARS + ")" );
    }

    // base environment: every variable at its true bounds
    final Map<String, Interval> baseEnv = new LinkedHashMap<String, Interval>(  );

    // The environment starts with every bound. Variables used once keep their full interval; only
    // the branched ones are overwritten per corner.
    for ( final Map.Entry<String, double[]> e : bounds.entrySet(  ) )
    {
      final double[] b = e.getValue(  );
      baseEnv.put( e.getKey(  ), Interval.of( b[0], b[1] ) );
    }

    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;

    // The cap keeps the shift well inside int range.
    final int corners = 1 << branchVars.size(  );

    for ( int mask = 0; mask < corners; mask++ )
    {
      final Map<String, Interval> env = new LinkedHashMap<String, Interval>( baseEnv );

      for ( int v = 0; v < branchVars.size(  ); v++ )
      {
        final String name = branchVars.get( v );
        final double[] b = bounds.get( name );
        // Bit v of mask selects the upper bound of branchVars[v]. With two shared variables, mask
        // 2 puts the first at its lower bound and the second at its upper.
        final boolean hi = ( mask & ( 1 << v ) ) != 0;
        // pin the shared variable to a single value for this corner
        env.put( name, Interval.point( hi ? b[1] : b[0] ) );
      }

      // The result is the union over all corners, folded into min and max. With no shared
      // variables there is a single corner, mask 0, which is plain interval evaluation.
      final Interval r = ast.eval( env );

      if ( r.lo(  ) < min )
      {
        min = r.lo(  );
      }

      if ( r.hi(  ) > max )
      {
        max = r.hi(  );
      }
    }

    // min and max are always overwritten, because there is at least one corner.
    return new double[] { min, max };
  }

  /**
   * The expression is <b>exact</b> under plain interval arithmetic iff every
   * <i>shared</i> variable (count &gt; 1) is used only in linear positions -
   * specifically it never appears inside a product that also depends on another
   * occurrence of itself (i.e. is squared/cubed or multiplied by/against a
   * subtree containing itself), nor under {@code ^} or in a denominator.
   * {@code x - x} and other cancellations are exact.
   */
  private static boolean isExact( final Node ast, final Map<String, Integer> counts )
  {
    final Set<String> nonlinear = new HashSet<String>(  );
    collectNonlinearVars( ast, nonlinear );

    for ( final Map.Entry<String, Integer> e : counts.entrySet(  ) )
    {
      // A variable used once cannot be over-widened, so its non-linear use does not matter. 1/x
      // with a single x is still exact.
      if ( e.getValue(  ).intValue(  ) > 1 && nonlinear.contains( e.getKey(  ) ) )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Collect the (by-name) variables that are used non-linearly: under
   * {@code ^} with an exponent other than 0 or 1, on both sides of a product,
   * or in a denominator.
   */
  private static void collectNonlinearVars( final Node n, final Set<String> out )
  {
    if ( n instanceof Num || n instanceof Var )
    {
      return;
    }
    else if ( n instanceof Neg )
    {
      collectNonlinearVars( ( (Neg) n ).child, out );
    }
    else if ( n instanceof Pow )
    {
      final Pow p = (Pow) n;

      // x^1 is treated as x itself. x^0 contributes nothing, because its value does not depend on
      // the base.
      if ( p.exponent == 1 )
      {
        collectNonlinearVars( p.base, out );
      }
      else if ( p.exponent != 0 )
      {
        // base^n: any var in the base is non-linear
        addAllVars( p.base, out );
      }
    }
    else
    {
      final Bin b = (Bin) n;

      if ( b.op == '+' || b.op == '-' )
      {
        collectNonlinearVars( b.l, out );
        collectNonlinearVars( b.r, out );
      }
      else if ( b.op == '*' )
      {
        // any var occurring on both sides is squared (or worse) by this product
        final Set<String> lv = new HashSet<String>(  );
        final Set<String> rv = new HashSet<String>(  );
        addAllVars( b.l, lv );
        addAllVars( b.r, rv );

        // Example: x*(x+1) marks x; x*y marks nothing. Names are compared, not occurrences.
        for ( final String v : lv )
        {
          if ( rv.contains( v ) )
          {
            out.add( v );
          }
        }

        // Recursion still finds non-linear use nested inside either operand, e.g. (x*x)+y.
        collectNonlinearVars( b.l, out );
        collectNonlinearVars( b.r, out );
      }
      else // '/'
      {
        // every variable in the denominator is non-linear
        addAllVars( b.r, out );
        // Variables in the numerator remain linear unless they are non-linear inside it.
        collectNonlinearVars( b.l, out );
      }
    }
  }

  private static void addAllVars( final Node n, final Set<String> out )
  {
    if ( n instanceof Var )
    {
      out.add( ( (Var) n ).name );
    }
    else if ( n instanceof Num )
    {
      // no variable
    }
    else if ( n instanceof Neg )
    {
      addAllVars( ( (Neg) n ).child, out );
    }
    else if ( n instanceof Pow )
    {
      addAllVars( ( (Pow) n ).base, out );
    }
    else
    {
      final Bin b = (Bin) n;
      addAllVars( b.l, out );
      addAllVars( b.r, out );
    }
  }

  // ---------------------------------------------------------------- AST -----

  private static abstract class Node
  {
    abstract Interval eval( final Map<String, Interval> env );

    abstract void collectVarCounts( final Map<String, Integer> counts );
  }

  private static final class Num extends Node
  {
    final double value;

    Num( final double value )
    {
      this.value = value;
    }

    Interval eval( final Map<String, Interval> env )
    {
      return Interval.point( value );
    }

    void collectVarCounts( final Map<String, Integer> counts )
    {
      // no variables
    }
  }

  private static final class Var extends Node
  {
    final String name;

    Var( final String name )
    {
      this.name = name;
    }

    Interval eval( final Map<String, Interval> env )
    {
      final Interval i = env.get( name );

      if ( i == null )
      {
        throw new IllegalArgumentException( "unbound variable \"" + name + "\"" );
      }

      return i;
    }

    void collectVarCounts( final Map<String, Integer> counts )
    {
      final Integer c = counts.get( name );
      // Counts occurrences, not distinct names: "x - x" gives x a count of 2.
      counts.put( name, c == null ? 1 : c.intValue(  ) + 1 );
    }
  }

  private static final class Neg extends Node
  {
    final Node child;

    Neg( final Node child )
    {
      this.child = child;
    }

    Interval eval( final Map<String, Interval> env )
    {
      return child.eval( env ).negate(  );
    }

    void collectVarCounts( final Map<String, Integer> counts )
    {
      child.collectVarCounts( counts );
    }
  }

  private static final class Bin extends Node
  {
    final char op;

    final Node l;

    final Node r;

    Bin( final char op, final Node l, final Node r )
    {
      this.op = op;
      this.l = l;
      this.r = r;
    }

    Interval eval( final Map<String, Interval> env )
    {
      final Interval a = l.eval( env );
      // Both operands are always evaluated before the operator is applied.
      final Interval b = r.eval( env );

      switch ( op )
      {
        case '+':
          return a.add( b );

        case '-':
          return a.sub( b );

        case '*':
          return a.mul( b );

        case '/':
          return a.div( b );

        default:
          throw new IllegalStateException( "bad op " + op );
      }
    }

    void collectVarCounts( final Map<String, Integer> counts )
    {
      l.collectVarCounts( counts );
      r.collectVarCounts( counts );
    }
  }

  private static final class Pow extends Node
  {
    final Node base;

    final int exponent;

    Pow( final Node base, final int exponent )
    {
      this.base = base;
      this.exponent = exponent;
    }

    Interval eval( final Map<String, Interval> env )
    {
      return base.eval( env ).pow( exponent );
    }

    void collectVarCounts( final Map<String, Integer> counts )
    {
      base.collectVarCounts( counts );
    }
  }

  // ---------------------------------------------------------------- Parser --

  private static final class Parser
  {
    private final String src;

    private int pos;

    Parser( final String src )
    {
      this.src = src;
    }

    Node parseFully(  )
    {
      final Node n = parseExpr(  );
      skipWs(  );

      if ( pos != src.length(  ) )
      {
        throw new IllegalArgumentException(
          "unexpected trailing input at " + pos + " in \"" + src + "\"" );
      }

      return n;
    }

    private Node parseExpr(  )
    {
      Node left = parseTerm(  );

      while ( true )
      {
        final char op = peekOp(  );

        if ( op == '+' || op == '-' )
        {
          pos++;
          left = new Bin( op, left, parseTerm(  ) );
        }
        else
        {
          return left;
        }
      }
    }

    private Node parseTerm(  )
    {
      Node left = parseFactor(  );

      while ( true )
      {
        final char op = peekOp(  );

        if ( op == '*' || op == '/' )
        {
          pos++;
          left = new Bin( op, left, parseFactor(  ) );
        }
        else
        {
          return left;
        }
      }
    }

    private Node parseFactor(  )
    {
      final Node base = parseUnary(  );

      if ( peekOp(  ) == '^' )
      {
        pos++;
        // Unlike AffineEvaluator, the exponent here must be a bare literal. "x^(1+1)" and "x^-1"
        // are rejected, the latter because the minus makes a Neg node.
        final Node exp = parseFactor(  ); // right-assoc; exponent must be const

        if ( !( exp instanceof Num ) )
        {
          throw new IllegalArgumentException(
            "'^' supports only a constant integer exponent in \"" + src + "\"" );
        }

        final double e = ( (Num) exp ).value;

        if ( e != Math.rint( e ) )
        {
          throw new IllegalArgumentException(
            "'^' exponent must be integer in \"" + src + "\"" );
        }

        // Math.rint is used so a value like 2.0 cannot truncate to 1.
        return new Pow( base, (int) Math.rint( e ) );
      }

      return base;
    }

    private Node parseUnary(  )
    {
      final char op = peekOp(  );

      if ( op == '+' )
      {
        pos++;
        return parseUnary(  );
      }

      if ( op == '-' )
      {
        pos++;
        // As in AffineEvaluator, "-x^2" parses as (-x)^2.
        return new Neg( parseUnary(  ) );
      }

      return parseAtom(  );
    }

    private Node parseAtom(  )
    {
      skipWs(  );

      if ( pos >= src.length(  ) )
      {
        throw new IllegalArgumentException( "unexpected end of \"" + src + "\"" );
      }

      final char c = src.charAt( pos );

      if ( c == '(' )
      {
        pos++;
        final Node inner = parseExpr(  );
        skipWs(  );

        if ( pos >= src.length(  ) || src.charAt( pos ) != ')' )
        {
          throw new IllegalArgumentException( "missing ')' in \"" + src + "\"" );
        }

        pos++;
        return inner;
      }

      if ( Character.isDigit( c ) || c == '.' )
      {
        return new Num( parseNumber(  ) );
      }

      if ( Character.isLetter( c ) || c == '_' )
      {
        return new Var( parseIdentifier(  ) );
      }

      throw new IllegalArgumentException(
        "unexpected character '" + c + "' at " + pos + " in \"" + src + "\"" );
    }

    private char peekOp(  )
    {
      skipWs(  );

      if ( pos >= src.length(  ) )
      {
        return '\0';
      }

      final char c = src.charAt( pos );
      // '\0' means "no operator". It ends the loops in parseExpr and parseTerm.
      return ( c == '+' || c == '-' || c == '*' || c == '/' || c == '^' ) ? c : '\0';
    }

    private void skipWs(  )
    {
      while ( pos < src.length(  ) && Character.isWhitespace( src.charAt( pos ) ) )
      {
        pos++;
      }
    }

    private double parseNumber(  )
    {
      final int start = pos;

      while ( pos < src.length(  ) )
      {
        final char c = src.charAt( pos );

        if ( Character.isDigit( c ) || c == '.' )
        {
          pos++;
        }
        else if ( ( c == 'e' || c == 'E' ) && pos + 1 < src.length(  )
          && ( Character.isDigit( src.charAt( pos + 1 ) )
            || src.charAt( pos + 1 ) == '+' || src.charAt( pos + 1 ) == '-' ) )
        {
          // Consumes the exponent marker with its sign or first digit, e.g. "2e-3". The remaining
          // digits are taken by the loop.
          pos += 2;
        }
        else
        {
          break;
        }
      }

      try
      {
        return Double.parseDouble( src.substring( start, pos ) );
      }
      catch ( final NumberFormatException e )
      {
        throw new IllegalArgumentException( "invalid number in \"" + src + "\"" );
      }
    }

    private String parseIdentifier(  )
    {
      final int start = pos;

      while ( pos < src.length(  ) )
      {
        final char c = src.charAt( pos );

        if ( Character.isLetterOrDigit( c ) || c == '_' )
        {
          pos++;
        }
        else
        {
          break;
        }
      }

      return src.substring( start, pos );
    }
  }

}
