package uk.co.weltevik.minerva.util.affine;

import java.util.Map;

/**
 * <p>
 * A minimal, self-contained evaluator for arithmetic expressions over
 * {@link AffineForm} <i>continuous</i> values. It combines the supplied
 * variable forms into a single {@link AffineForm}, retaining the correlation
 * between sources (so {@code x - x} collapses to {@code 0}). It is not a
 * general formula engine.
 * </p>
 * <p>
 * Grammar (standard precedence and associativity):
 * </p>
 * 
 * <pre>
 *   expr   := term (('+' | '-') term)*
 *   term   := factor (('*' | '/') factor)*
 *   factor := unary ('^' factor)?          // right-assoc; exponent MUST evaluate to a constant integer
 *   unary  := ('+' | '-') unary | atom
 *   atom   := number | identifier | '(' expr ')'
 * </pre>
 * <p>
 * Identifiers resolve against a supplied map of variable name to
 * {@code AffineForm}. Numeric literals are constants. The {@code /} operator
 * follows {@link AffineForm#div(AffineForm)} semantics (an
 * {@link ArithmeticException} when the denominator is the constant zero or its
 * range contains zero). Only constant integer exponents are supported for
 * {@code ^}.
 * </p>
 */
public final class AffineEvaluator {

  private final String src;

  private final Map<String, AffineForm> vars;

  /**
   * Cursor into src. Each parse method leaves it just past the text it consumed.
   */
  private int pos;

  private AffineEvaluator( final String src, final Map<String, AffineForm> vars )
  {
    this.src = src;
    this.vars = vars;
  }

  /**
   * Evaluate {@code expression} over the given variable forms.
   *
   * @param expression
   *          the formula, e.g. {@code "x*x - 2*x*y + y*y"}.
   * @param variables
   *          the affine forms bound to each variable name.
   * @return the resulting affine form.
   * @throws IllegalArgumentException
   *           on a malformed expression or an unknown identifier.
   */
  public static AffineForm evaluate(
    final String expression,
    final Map<String, AffineForm> variables )
  {
    // A fresh instance per call keeps the cursor out of shared state, so concurrent calls never
    // see each other's position.
    final AffineEvaluator ev = new AffineEvaluator( expression, variables );
    final AffineForm result = ev.parseExpr();
    // Trailing whitespace is allowed. Anything else left over is rejected: in "x y" parsing stops
    // before "y", because an identifier is not an operator.
    ev.skipWhitespace(  );

    if ( ev.pos != ev.src.length(  ) )
    {
      throw new IllegalArgumentException(
        "unexpected trailing input at " + ev.pos + " in \"" + expression + "\"" );
    }

    return result;
  }

  private AffineForm parseExpr(  )
  {
    AffineForm left = parseTerm(  );

    while ( true )
    {
      final char op = peekOperator(  );

      if ( op == '+' )
      {
        // peekOperator has already skipped whitespace, so pos sits exactly on the operator
        // character.
        pos++;
        // Looping rather than recursing makes the operators left-associative: a - b - c is (a - b)
        // - c.
        left = left.add( parseTerm(  ) );
      }
      else if ( op == '-' )
      {
        pos++;
        left = left.sub( parseTerm(  ) );
      }
      else
      {
        return left;
      }
    }
  }

  private AffineForm parseTerm(  )
  {
    AffineForm left = parseFactor(  );

    while ( true )
    {
      final char op = peekOperator(  );

      if ( op == '*' )
      {
        pos++;
        left = left.mul( parseFactor(  ) );
      }
      else if ( op == '/' )
      {
        pos++;
        left = left.div( parseFactor(  ) );
      }
      else
      {
        return left;
      }
    }
  }

  private AffineForm parseFactor(  )
  {
    // Unary minus binds tighter than '^', so "-x^2" evaluates as (-x)^2.
    final AffineForm base = parseUnary(  );

    if ( peekOperator(  ) == '^' )
    {
      pos++;

      // Recursing on factor makes '^' right-associative: 2^3^2 is 2^9, not 8^2.
      final AffineForm exp = parseFactor(  ); // right associative

      // The exponent counts as constant only when its range has zero width. "1+1" gives [2,2], and
      // "x-x" cancels to [0,0], so both are accepted. "x" with a nonzero radius is rejected.
      final double[] r = exp.range(  );

      if ( r[0] != r[1] || r[0] != Math.rint( r[0] ) )
      {
        throw new IllegalArgumentException(
          "affine '^' supports only constant integer exponents, got " + exp );
      }

      // Math.rint guards against a value like 2.0 becoming 1 through truncation. Negative integers
      // are passed on to pow as they are.
      return base.pow( (int) Math.rint( r[0] ) );
    }

    return base;
  }

  private AffineForm parseUnary(  )
  {
    final char op = peekOperator(  );

    if ( op == '+' )
    {
      pos++;

      return parseUnary(  );
    }

    if ( op == '-' )
    {
      pos++;

      return parseUnary(  ).negate(  );
    }

    return parseAtom(  );
  }

  private AffineForm parseAtom(  )
  {
    skipWhitespace(  );

    // An empty or all-whitespace expression ends up here.
    if ( pos >= src.length(  ) )
    {
      throw new IllegalArgumentException(
        "unexpected end of expression \"" + src + "\"" );
    }

    final char c = src.charAt( pos );

    if ( c == '(' )
    {
      pos++;

      final AffineForm inner = parseExpr(  );

      skipWhitespace(  );

      if ( pos >= src.length(  ) || src.charAt( pos ) != ')' )
      {
        throw new IllegalArgumentException(
          "missing ')' in \"" + src + "\"" );
      }

      pos++;

      return inner;
    }

    if ( isNumberStart( c ) )
    {
      return AffineForm.constant( parseNumber(  ) );
    }

    if ( Character.isLetter( c ) || c == '_' )
    {
      final String name = parseIdentifier(  );
      // Every occurrence of a name returns the same form object, so its symbols are shared and x -
      // x cancels to exactly 0.
      final AffineForm form = vars.get( name );

      if ( form == null )
      {
        throw new IllegalArgumentException(
          "unknown identifier \"" + name + "\" in \"" + src + "\"" );
      }

      return form;
    }

    throw new IllegalArgumentException(
      "unexpected character '" + c + "' at " + pos + " in \"" + src + "\"" );
  }

  private char peekOperator(  )
  {
    skipWhitespace(  );

    if ( pos >= src.length(  ) )
    {
      // '\0' means "no operator here". Callers treat it as the end of the current level.
      return '\0';
    }

    final char c = src.charAt( pos );

    if ( c == '+' || c == '-' || c == '*' || c == '/' || c == '^' )
    {
      return c;
    }

    return '\0';
  }

  private void skipWhitespace(  )
  {
    while ( pos < src.length(  ) && Character.isWhitespace( src.charAt( pos ) ) )
    {
      pos++;
    }
  }

  private boolean isNumberStart( final char c )
  {
    // A leading '.' is accepted, so ".5" is a number.
    return Character.isDigit( c ) || c == '.';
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
      else if ( ( c == 'e' || c == 'E' )
        && pos + 1 < src.length(  )
        && ( Character.isDigit( src.charAt( pos + 1 ) )
          || src.charAt( pos + 1 ) == '+'
          || src.charAt( pos + 1 ) == '-' ) )
      {
        // Consumes the exponent marker together with one sign or digit. "2e-3" becomes one token.
        // A bare "2e" stops before the 'e', which is then reported as trailing input.
        pos += 2;
      }
      else
      {
        break;
      }
    }

    final String token = src.substring( start, pos );

    try
    {
      // Malformed digit runs such as "1.2.3" or "1e+" fail here and are reported as
      // IllegalArgumentException.
      return Double.parseDouble( token );
    }
    catch ( final NumberFormatException e )
    {
      throw new IllegalArgumentException(
        "invalid number \"" + token + "\" in \"" + src + "\"" );
    }
  }

  private String parseIdentifier(  )
  {
    final int start = pos;

    while ( pos < src.length(  ) )
    {
      final char c = src.charAt( pos );

      // Digits are allowed after the first character, so "x1" is one identifier.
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
