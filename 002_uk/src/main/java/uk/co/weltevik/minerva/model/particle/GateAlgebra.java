/*
 * Computes the probability law of a network node from its continuous inputs by numerical
 * integration instead of sampling. It handles nodes defined by an arithmetic expression, by an
 * if-comparison, by a partitioned expression, or by a distribution family conditioned on its
 * parents. A small parser turns expression text into an Ast. define and spec then check the node's
 * shape and choose its leaves, an optional pivot leaf and its independence groups. compile turns
 * the Ast into a tree of CL laws conditional on the pivot value. node, comparativeNode and
 * truncate evaluate those laws directly, or average them over the pivot's Grid through Pivoted,
 * and report tabulates the resulting CDF into a GLaw. Every entry point returns null when the
 * shape is not tractable, and all network queries go through Ctx.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.DoubleUnaryOperator;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.nptgenerator.Function;

final class GateAlgebra {
  /**
   * MAX_LEAVES caps both the number of unobserved leaves spec accepts and the number of inlining
   * rounds it runs.
   */
  static final int GRID = 4096, KNOTS = 64, MAX_LEAVES = 8;
  /**
   * LO_TAIL is the smallest probability level, and one minus it the largest, at which Grid places
   * a quantile knot.
   */
  static final double LO_TAIL = 1e-12, HI_TAIL = 1e-10;
  /**
   * Operator codes for Ast: NUM uses num, ID uses id, and every other code uses kids; PAND always
   * has exactly two kids, MAX and MIN at least two.
   */
  static final int NUM = 0, ID = 1, NEG = 2, ADD = 3, SUB = 4, MUL = 5,
      DIV = 6, MAX = 7, MIN = 8, PAND = 9;
  /**
   * Value given to a PAND whose first operand did not come before the bound; KPand puts the
   * remaining probability here, so it appears as a point mass that report picks up.
   */
  static final double PAND_SENTINEL = 1.0e9;

  private GateAlgebra() {}

  /**
   * Prints only when the JVM system property gate.debug is set to true.
   */
  static void dbg(String m) {
    if (Boolean.getBoolean("gate.debug")) System.out.println("[gate] " + m);
  }

    /**
     * Callbacks into the surrounding network. The code reads any non-null observed value as a
     * fixed constant and a null one as unobserved. pinnedRoot defaults to false, so no node is
     * left out of the independence groups unless an implementation says so. categorical and normal
     * return null when they have no answer.
     */
    interface Ctx {
        List<ExtendedNode> parents(ExtendedNode n) throws Exception;
        Set<ExtendedNode> ancestors(ExtendedNode n) throws Exception;
        ExactTransforms.Law law(ExtendedNode n, boolean wantAtoms);
        default boolean pinnedRoot(ExtendedNode n) { return false; }
        double[] categorical(ExtendedNode partition);
        double[] normal(ExtendedNode waveNode);
        Double observed(ExtendedNode n);
        boolean evidence(ExtendedNode n);
        boolean fed(ExtendedNode n);
        List<Set<ExtendedNode>> evidenceClosures();
    }

  /**
   * Result of one computation. exact wraps the caller's own F and FL, and fast wraps the piecewise
   * summary. table, and law, are filled only when there are no point masses; mixture and contLaw
   * are filled only when there are some. mean and var always include the atoms.
   */
  static final class GLaw {
    ExactTransforms.Law exact, fast;
    double[][] table;
    Mixture mixture;
    ExactTransforms.LawSummary law, contLaw;
    double[] tabulated;
    double mean = Double.NaN, var = Double.NaN;
    private volatile double[] driverCache;
    /**
     * Worked out on first use and then kept in the volatile field; a concurrent first call may
     * compute it twice before one write wins.
     */
    double[] driverParams() {
      if (driverCache != null) return driverCache;
      double[] d = driverParamsNow();
      return driverCache = d;
    }
    /**
     * Only a law without atoms and with positive width qualifies. Its fast cdf is sampled at the
     * right edges of 2^15 = 32768 equal steps, the last value is forced to 1, and a running
     * maximum makes the samples non-decreasing before they are handed to ForwardSampler.
     */
    private double[] driverParamsNow() {
      if (mixture == null && fast != null && fast.hi > fast.lo) {
          int n = 1 << 15;
          double h = (fast.hi - fast.lo) / n;
          double[] c = new double[n];
          for (int i = 0; i < n; i++) {
              c[i] = i == n - 1 ? 1 : Math.min(1, fast.cdf.applyAsDouble(fast.lo + (i + 1) * h));
          }
          for (int i = 1; i < n; i++) {
              c[i] = Math.max(c[i], c[i - 1]);
          }
          return ForwardSampler.tabulatedParams(fast.lo, h, c);
      }
      return null;
    }
  }

  /**
   * Immutable expression node; NUM and ID leaves carry an empty kids array, so recursive walks
   * over kids stop there.
   */
  static final class Ast {
    final int op;
    final double num;
    final String id;
    final Ast[] kids;
    Ast(int op, double num, String id, Ast... kids) {
      this.op = op;
      this.num = num;
      this.id = id;
      this.kids = kids;
    }
  }

  /**
   * A parsed if(lhs op rhs, "yes", "no"); yes and no are state names, matched later through
   * stateIndex.
   */
  static final class Cmp {
    Ast lhs, rhs;
    String op, yes, no;
  }

  /**
   * Recursive-descent parser over s with one shared cursor pos. peek and expect skip whitespace
   * first, so spaces are allowed between all tokens. Grammar: expr is a term followed by any run
   * of + or - terms, term is a unary followed by any run of * or / unaries, and unary is a signed
   * unary or a primary.
   */
  private static final class Parser {
    final String s;
    int pos;
    Parser(String s) {
      this.s = s;
    }
    void ws() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }
    boolean peek(char c) {
      ws();
      return pos < s.length() && s.charAt(pos) == c;
    }
    void expect(char c) {
      if (!peek(c)) throw new IllegalArgumentException("expected " + c);
      pos++;
    }
    /**
     * Left associative: "a-b-c" builds SUB(SUB(a,b),c), so it evaluates as (a-b)-c.
     */
    Ast expr() {
      Ast a = term();
      for (; ; ) {
        if (peek('+')) {
          pos++;
          a = new Ast(ADD, 0, null, a, term());
        } else if (peek('-')) {
          pos++;
          a = new Ast(SUB, 0, null, a, term());
        } else return a;
      }
    }
    Ast term() {
      Ast a = unary();
      for (; ; ) {
        if (peek('*')) {
          pos++;
          // A '*' directly after '*' is refused, so x**2 fails with "power" instead of being read
          // in some other way.
          if (peek('*')) throw new IllegalArgumentException("power");
          a = new Ast(MUL, 0, null, a, unary());
        } else if (peek('/')) {
          pos++;
          a = new Ast(DIV, 0, null, a, unary());
        } else return a;
      }
    }
    /**
     * A leading minus binds tighter than * and /, so "-a*b" is NEG(a)*b; a leading plus is simply
     * dropped.
     */
    Ast unary() {
      if (peek('-')) {
        pos++;
        return new Ast(NEG, 0, null, unary());
      }
      if (peek('+')) {
        pos++;
        return unary();
      }
      return primary();
    }
    Ast primary() {
      ws();
      if (pos >= s.length()) throw new IllegalArgumentException("end");
      char c = s.charAt(pos);
      if (c == '(') {
        pos++;
        Ast e = expr();
        expect(')');
        return e;
      }
      // A number is a run of digits and dots, so "1.2.3" reaches Double.parseDouble, which throws,
      // and parse then returns null.
      if (Character.isDigit(c) || c == '.') {
        int j = pos;
        while (pos < s.length()
            && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
        // The exponent is taken only when a digit follows the optional sign. "1.5e-3" reads as
        // 0.0015, but for "2e" the 'e' is left in place, and the parse then fails at atEnd.
        if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
          int k = pos + 1;
          if (k < s.length() && (s.charAt(k) == '+' || s.charAt(k) == '-')) k++;
          if (k < s.length() && Character.isDigit(s.charAt(k))) {
            pos = k;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
          }
        }
        return new Ast(NUM, Double.parseDouble(s.substring(j, pos)), null);
      }
      // A name is a letter or underscore followed by letters, digits or underscores; a '(' right
      // after it makes it a function call, whose name is matched without regard to case.
      if (Character.isLetter(c) || c == '_') {
        int j = pos;
        while (pos < s.length()
            && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
        String name = s.substring(j, pos);
        if (peek('(')) {
          pos++;
          List<Ast> args = new ArrayList<>();
          args.add(expr());
          while (peek(',')) {
            pos++;
            args.add(expr());
          }
          expect(')');
          String f = name.toLowerCase();
          // Folded to the left, so csp(a,b,c) becomes (a+b)+c, and a single argument is returned
          // unchanged.
          if (f.equals("csp")) { // sum of all arguments
            Ast acc = args.get(0);
            for (int q = 1; q < args.size(); q++) acc = new Ast(ADD, 0, null, acc, args.get(q));
            return acc;
          }
          // Expanded into plain nodes: with m=2, sb=5 and al=0.5 this gives 2+0.5*3 = 3.5, while
          // sb=1 gives 2+0.5*0 = 2.
          if (f.equals("wsp")) { // m + al * max(0, sb - m)
            if (args.size() != 3) throw new IllegalArgumentException("arity");
            Ast m = args.get(0), sb = args.get(1), al = args.get(2);
            return new Ast(
                ADD,
                0,
                null,
                m,
                new Ast(
                    MUL,
                    0,
                    null,
                    al,
                    new Ast(
                        MAX,
                        0,
                        null,
                        new Ast(NUM, 0, null),
                        new Ast(SUB, 0, null, sb, m))));
          }
          if (f.equals("pand")) { // Priority-AND: fires only if a precedes b
            if (args.size() != 2) throw new IllegalArgumentException("pand arity");
            return new Ast(PAND, 0, null, args.get(0), args.get(1));
          }
          int op;
          // max and andgate give MAX, while min and orgate give MIN; any other function name is
          // refused.
          if (f.equals("max") || f.equals("andgate")) op = MAX;
          else if (f.equals("min") || f.equals("orgate")) op = MIN;
          else throw new IllegalArgumentException("function " + name);
          if (args.size() < 2) throw new IllegalArgumentException("arity");
          return new Ast(op, 0, null, args.toArray(new Ast[0]));
        }
        return new Ast(ID, 0, name);
      }
      throw new IllegalArgumentException("token " + c);
    }
    /**
     * Reads a string quoted with " or ' up to the next matching quote; there are no escapes, so a
     * name cannot contain its own quote.
     */
    String str() {
      ws();
      if (pos >= s.length()) throw new IllegalArgumentException("string");
      char q = s.charAt(pos);
      if (q != '"' && q != '\'') throw new IllegalArgumentException("string");
      int j = s.indexOf(q, pos + 1);
      if (j < 0) throw new IllegalArgumentException("string");
      String out = s.substring(pos + 1, j);
      pos = j + 1;
      return out;
    }
    boolean atEnd() {
      ws();
      return pos == s.length();
    }
  }

  /**
   * The whole input must be used: trailing text, or any RuntimeException thrown while parsing,
   * gives null.
   */
  static Ast parse(String src) {
    try {
      Parser p = new Parser(src);
      Ast a = p.expr();
      return p.atEnd() ? a : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Accepts only if(lhs op rhs, 'yes', 'no') with a lowercase "if" after leading whitespace. The
   * lhs expression stops at the comparison sign because expr treats it as no operator.
   */
  static Cmp parseCmp(String src) {
    try {
      Parser p = new Parser(src);
      p.ws();
      if (!src.startsWith("if", p.pos)) return null;
      p.pos += 2;
      p.expect('(');
      Cmp c = new Cmp();
      c.lhs = p.expr();
      p.ws();
      String op = null;
      // Two-character operators are tried first, so "<=" is never read as "<" followed by "=".
      for (String o : new String[] {"<=", ">=", "<", ">"}) {
        if (src.startsWith(o, p.pos)) {
          op = o;
          break;
        }
      }
      if (op == null) return null;
      p.pos += op.length();
      c.op = op;
      c.rhs = p.expr();
      p.expect(',');
      c.yes = p.str();
      p.expect(',');
      c.no = p.str();
      p.expect(')');
      return p.atEnd() ? c : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Growable list of doubles. Only the first n entries of v are valid, and capacity doubles from 8
   * when full.
   */
  static final class DList {
    double[] v = new double[8];
    int n;
    void add(double x) {
      if (n == v.length) v = Arrays.copyOf(v, 2 * n);
      v[n++] = x;
    }
  }

  /**
   * Law of a value given the pivot value y: cdf is P(X <= t | y) and left is P(X < t | y), so
   * their difference is the point mass at t. atoms lists candidate jump positions, which may be
   * NaN or carry no mass. zeros lists quantities whose sign change in y alters the law's shape.
   * Without a pivot, callers pass y = NaN.
   */
  private abstract static class CL { // law of a value given the pivot value y
    abstract double cdf(double t, double y);
    abstract double left(double t, double y);
    void atoms(double y, DList out) {}
    void zeros(double y, DList out) {}
    boolean threadSafe() {
      return false;
    }
  }

  /**
   * Point mass at v(y): cdf steps to 1 at the value, and left steps there only for larger t.
   */
  private static final class KConst extends CL {
    final java.util.function.DoubleUnaryOperator v;
    KConst(java.util.function.DoubleUnaryOperator v) {
      this.v = v;
    }
    @Override
    double cdf(double t, double y) {
      return t >= v.applyAsDouble(y) ? 1 : 0;
    }
    @Override
    double left(double t, double y) {
      return t > v.applyAsDouble(y) ? 1 : 0;
    }
    @Override
    void atoms(double y, DList out) {
      out.add(v.applyAsDouble(y));
    }
    @Override
    boolean threadSafe() {
      return true;
    }
  }

  /**
   * Ignores y. The law's lo and hi are offered as atom candidates, and report keeps them only if F
   * - FL shows mass there.
   */
  private static final class KLeaf extends CL {
    final ExactTransforms.Law law;
    KLeaf(ExactTransforms.Law law) {
      this.law = law;
    }
    @Override
    double cdf(double t, double y) {
      return law.cdf.applyAsDouble(t);
    }
    @Override
    double left(double t, double y) {
      return law.cdfLeft.applyAsDouble(t);
    }
    @Override
    void atoms(double y, DList out) {
      out.add(law.lo);
      out.add(law.hi);
    }
    @Override
    boolean threadSafe() {
      return true;
    }
  }

  /**
   * Law of A(y)*X + B(y). For a > 0, P(aX+b <= t) = P(X <= (t-b)/a). For a < 0 the inequality
   * flips to 1 - P(X < (t-b)/a); with a = -2, b = 1, t = 3 that is 1 - inner.left(-1). For a = 0
   * the value is the constant b.
   */
  private static final class KAff extends CL { // A * inner + B, y-dependent A, B
    final CL inner;
    final java.util.function.DoubleUnaryOperator A, B;
    KAff(
        CL inner,
        java.util.function.DoubleUnaryOperator A,
        java.util.function.DoubleUnaryOperator B) {
      this.inner = inner;
      this.A = A;
      this.B = B;
    }
    @Override
    double cdf(double t, double y) {
      double a = A.applyAsDouble(y), b = B.applyAsDouble(y);
      if (a > 0) return inner.cdf((t - b) / a, y);
      if (a < 0) return 1 - inner.left((t - b) / a, y);
      return t >= b ? 1 : 0;
    }
    @Override
    double left(double t, double y) {
      double a = A.applyAsDouble(y), b = B.applyAsDouble(y);
      if (a > 0) return inner.left((t - b) / a, y);
      if (a < 0) return 1 - inner.cdf((t - b) / a, y);
      return t > b ? 1 : 0;
    }
    @Override
    void atoms(double y, DList out) {
      int from = out.n;
      inner.atoms(y, out);
      double a = A.applyAsDouble(y), b = B.applyAsDouble(y);
      // Only the entries this call added, from index from on, are mapped through a*x+b; b itself
      // is added to cover a zero slope.
      for (int i = from; i < out.n; i++) out.v[i] = a * out.v[i] + b;
      out.add(b);
    }
    @Override
    void zeros(double y, DList out) {
      inner.zeros(y, out);
      // Pivoted looks for the pivot values at which this slope changes sign, since the cdf formula
      // switches branches there.
      out.add(A.applyAsDouble(y)); // a sign change of the slope mirrors the law.
    }
    @Override
    boolean threadSafe() {
      return inner.threadSafe();
    }
  }

  /**
   * Maximum of independent children: P(max <= t) is the product of the children's cdfs, which
   * holds only because spec requires disjoint ancestor groups.
   */
  private static final class KMax extends CL { // product of children
    final CL[] kids;
    KMax(CL[] kids) {
      this.kids = kids;
    }
    @Override
    double cdf(double t, double y) {
      double p = 1;
      for (CL k : kids) p *= k.cdf(t, y);
      return p;
    }
    @Override
    double left(double t, double y) {
      double p = 1;
      for (CL k : kids) p *= k.left(t, y);
      return p;
    }
    @Override
    void atoms(double y, DList out) {
      for (CL k : kids) k.atoms(y, out);
    }
    @Override
    void zeros(double y, DList out) {
      for (CL k : kids) k.zeros(y, out);
    }
    @Override
    boolean threadSafe() {
      return allSafe(kids);
    }
  }

  /**
   * The value equals bound(y) with probability pr = P(X < bound(y)), and otherwise PAND_SENTINEL.
   * With bound 5 and P(X<5) = 0.3, cdf(t) is 0 below 5, 0.3 from 5 up to the sentinel, and 1 from
   * there on.
   */
  private static final class KPand extends CL { /* PAND: X sequenced before bound */
    final CL inner;
    final java.util.function.DoubleUnaryOperator bound;
    KPand(CL inner, java.util.function.DoubleUnaryOperator bound) {
      this.inner = inner;
      this.bound = bound;
    }
    @Override
    double cdf(double t, double y) {
      double bv = bound.applyAsDouble(y), pr = inner.left(bv, y);
      return pr * (t >= bv ? 1 : 0) + (1 - pr) * (t >= PAND_SENTINEL ? 1 : 0);
    }
    @Override
    double left(double t, double y) {
      double bv = bound.applyAsDouble(y), pr = inner.left(bv, y);
      return pr * (t > bv ? 1 : 0) + (1 - pr) * (t > PAND_SENTINEL ? 1 : 0);
    }
    @Override
    void atoms(double y, DList out) {
      out.add(bound.applyAsDouble(y));
      out.add(PAND_SENTINEL);
    }
    @Override
    void zeros(double y, DList out) {
      inner.zeros(y, out);
    }
    @Override
    boolean threadSafe() {
      return inner.threadSafe();
    }
  }

  /**
   * Minimum of independent children: one minus the product of survivals; two children each with
   * cdf 0.5 at t give 1 - 0.25 = 0.75.
   */
  private static final class KMin extends CL { // 1 - product of survivals
    final CL[] kids;
    KMin(CL[] kids) {
      this.kids = kids;
    }
    @Override
    double cdf(double t, double y) {
      double s = 1;
      for (CL k : kids) s *= 1 - k.cdf(t, y);
      return 1 - s;
    }
    @Override
    double left(double t, double y) {
      double s = 1;
      for (CL k : kids) s *= 1 - k.left(t, y);
      return 1 - s;
    }
    @Override
    void atoms(double y, DList out) {
      for (CL k : kids) k.atoms(y, out);
    }
    @Override
    void zeros(double y, DList out) {
      for (CL k : kids) k.zeros(y, out);
    }
    @Override
    boolean threadSafe() {
      return allSafe(kids);
    }
  }

  /**
   * inner + a*S + b, where S follows the grid's law and is independent of inner. P(... <= t) =
   * E_S[inner.cdf(t - a*S - b)], integrated over the whole grid; a must not be zero, since breaks
   * divides by it.
   */
  private static final class KSum extends CL { // inner + a*S + b: S is the grid law
    final CL inner;
    final Grid grid;
    final double a, b;
    KSum(CL inner, Grid grid, double a, double b) {
      this.inner = inner;
      this.grid = grid;
      this.a = a;
      this.b = b;
    }
    /**
     * Values of s where t - a*s - b lands on an atom candidate of inner, so the integrand's jumps
     * fall on cell edges. For example t = 3, b = 0, a = 1 and an atom at 1 give a break at s = 2.
     */
    private double[] breaks(double t, double y) {
      DList at = new DList();
      inner.atoms(y, at);
      double[] br = new double[at.n];
      for (int i = 0; i < at.n; i++) br[i] = (t - b - at.v[i]) / a;
      return br;
    }
    @Override
    double cdf(double t, double y) {
      return grid.integrate(s -> inner.cdf(t - a * s - b, y), breaks(t, y), Double.POSITIVE_INFINITY);
    }
    @Override
    double left(double t, double y) {
      return grid.integrate(s -> inner.left(t - a * s - b, y), breaks(t, y), Double.POSITIVE_INFINITY);
    }
    @Override
    void zeros(double y, DList out) {
      inner.zeros(y, out);
    }
    @Override
    boolean threadSafe() {
      return inner.threadSafe();
    }
  }

  /**
   * Branch weight of one partition state as a function of the pivot value.
   */
  private interface Prob {
    double weight(double y);
    void zeros(double y, DList out);
  }

  /**
   * The yes branch gets P(lhs - rhs op 0), and every other branch gets the complement.
   */
  private static final class CmpProb implements Prob {
    final CL diff;
    final String op;
    final boolean yes;
    CmpProb(CL diff, String op, boolean yes) {
      this.diff = diff;
      this.op = op;
      this.yes = yes;
    }
    @Override
    public double weight(double y) {
      double pt = truth(diff, op, y);
      return yes ? pt : 1 - pt;
    }
    @Override
    public void zeros(double y, DList out) {
      diff.atoms(y, out);
      diff.zeros(y, out);
    }
  }

  /**
   * A null child counts as not thread-safe.
   */
  private static boolean allSafe(CL[] c) {
    for (CL k : c) if (k == null || !k.threadSafe()) return false;
    return true;
  }

  /**
   * Only comparison weights can carry state; the constant-weight branches built in body always
   * pass.
   */
  private static boolean probsSafe(Prob[] p) {
    for (Prob q : p) if (q instanceof CmpProb && !((CmpProb) q).diff.threadSafe()) return false;
    return true;
  }

  /**
   * diff is lhs - rhs, so each comparison becomes a statement about 0: "<" is P(diff<0) = left(0),
   * and ">" is 1 - cdf(0). Any other operator string is treated as ">=".
   */
  static double truth(CL diff, String op, double y) {
    switch (op) {
      case "<":
        return diff.left(0, y);
      case "<=":
        return diff.cdf(0, y);
      case ">":
        return 1 - diff.cdf(0, y);
      default:
        return 1 - diff.left(0, y);
    }
  }

  /**
   * Mixture of branch laws, each weighted by its Prob at y. A weight that is zero, negative or NaN
   * fails w > 0, so that cell is never evaluated and cannot spread a NaN.
   */
  private static final class KMix extends CL { 
    final Prob[] probs;
    final CL[] cells;
    KMix(Prob[] probs, CL[] cells) {
      this.probs = probs;
      this.cells = cells;
    }
    @Override
    double cdf(double t, double y) {
      double s = 0;
      for (int i = 0; i < cells.length; i++) {
        double w = probs[i].weight(y);
        if (w > 0) s += w * cells[i].cdf(t, y);
      }
      return s;
    }
    @Override
    double left(double t, double y) {
      double s = 0;
      for (int i = 0; i < cells.length; i++) {
        double w = probs[i].weight(y);
        if (w > 0) s += w * cells[i].left(t, y);
      }
      return s;
    }
    @Override
    void atoms(double y, DList out) {
      for (CL c : cells) c.atoms(y, out);
    }
    @Override
    void zeros(double y, DList out) {
      for (Prob q : probs) q.zeros(y, out);
      for (CL c : cells) c.zeros(y, out);
    }
    @Override
    boolean threadSafe() {
      return allSafe(cells) && probsSafe(probs);
    }
  }

  /**
   * Law of a family node given the pivot. Its parameters are evaluated from base with the pivot
   * set to y, and Normal-family parents listed in gIn are folded in exactly through their mean and
   * variance. threadSafe keeps the default false, because params writes to the shared cache.
   */
  private static final class KCond extends CL { // continuous child: numeric conditional law
    final String fam;
    final ForwardSampler.ParamEval[] pe;
    final ExtendedNode pivot;
    final Map<ExtendedNode, Double> base;
    final List<ExtendedNode> gIn; // Gaussian inputs handled analytically
    final double[] gMu, gVar;
    /**
     * Direct-mapped memo of 8192 slots. entry[0] holds the y it belongs to; a length-1 entry
     * records that the parameters failed for that y, and a collision simply overwrites the slot.
     */
    private final double[][] cache = new double[8192][];
    KCond(
        String fam,
        ForwardSampler.ParamEval[] pe,
        ExtendedNode pivot,
        Map<ExtendedNode, Double> base,
        List<ExtendedNode> gIn,
        double[] gMu,
        double[] gVar) {
      this.fam = fam;
      this.pe = pe;
      this.pivot = pivot;
      this.base = base;
      this.gIn = gIn;
      this.gMu = gMu;
      this.gVar = gVar;
    }
    double[] params(double y) {
        // The product's top 13 bits, after the unsigned shift by 51, give a slot from 0 to 8191.
        int slot = (int) (Double.doubleToLongBits(y) * 0x9E3779B97F4A7C15L >>> 51);
        double[] c = cache[slot];
        // A copy is returned, so a caller cannot change the cached entry.
        if (c != null && c[0] == y) return c.length == 1 ? null : Arrays.copyOfRange(c, 1, c.length);
        double[] a = null;
        try {
            Map<ExtendedNode, Double> v = new HashMap<>(base);
            if (pivot != null) v.put(pivot, y);
            a = new double[pe.length];
            for (int j = 0; j < a.length; j++) a[j] = pe[j].evalScalar(v);
            // base holds every Gaussian input at 0, so a[0] is the mean at zero. Setting one input
            // to 1 gives its slope, which is exact because gaussianInput checked the mean is
            // affine, and resetting it to 0 keeps each slope separate. With mean 2+3x, x ~ N(1,4)
            // and variance 0.5, this gives m = 5 and var = 0.5+9*4 = 36.5.
            if (!gIn.isEmpty()) {
                double m = a[0], var = a[1];
                for (int i = 0; i < gIn.size(); i++) {
                    v.put(gIn.get(i), 1.0);
                    double coef = pe[0].evalScalar(v) - a[0];
                    v.put(gIn.get(i), 0.0);
                    m += coef * gMu[i];
                    var += coef * coef * gVar[i];
                }
                a[0] = m;
                a[1] = var;
            }
            // Any NaN or infinite parameter turns the whole set into null, so cdf returns NaN for
            // that y.
            for (double x : a) if (Double.isNaN(x) || Double.isInfinite(x)) a = null;
        } catch (Exception e) {
            a = null;
        }
        double[] entry = new double[a == null ? 1 : a.length + 1]; entry[0] = y;
        if (a != null) System.arraycopy(a, 0, entry, 1, a.length);
        cache[slot] = entry;
        return a;
    }
    @Override
    double cdf(double t, double y) {
      double[] a = params(y);
      return a == null ? Double.NaN : ForwardSampler.familyCdf(fam, a, t);
    } // fam carries [T] if truncated
    @Override
    double left(double t, double y) {
      // A continuous family has no point masses, so the strict and non-strict cdfs coincide.
      return cdf(t, y);
    } // continuous
    /**
     * Exactly two entries are always added, the finite support ends or NaN, because Pivoted
     * requires the same count of atom candidates at every knot.
     */
    @Override
    void atoms(double y, DList out) {
      double[] a = params(y);
      double[] sup = a == null ? null : ForwardSampler.familySupport(baseFamily(fam), a, fam.endsWith("[T]"), a.length);
      out.add(sup != null && !Double.isInfinite(sup[0]) ? sup[0] : Double.NaN);
      out.add(sup != null && !Double.isInfinite(sup[1]) ? sup[1] : Double.NaN);
    }
  }

  private static String baseFamily(String fam) { return
          fam.endsWith("[T]") ? fam.substring(0, fam.length() - "[T]".length()) : fam; }

  /**
   * Family name of a mode-1 node with a named, parameterised function, or null. The structural
   * kinds Arithmetic, Comparative and Partitioned are excluded. "[T]" is appended when Function
   * says the parameter count carries a truncation window, and null is returned unless
   * ForwardSampler has a cdf for the base family.
   */
  private static String familyOf(ExtendedNode n) {
      if (n.getFunctionMode() != 1
              || n.getCurrentNodeFunction() == null) return null;
      ExtendedNodeFunction f = n.getCurrentNodeFunction();
      if (f.getName() == null || f.getParameters() == null) return null;
        String fam = f.getName().replace(" ", "");
      if (fam.equals("Arithmetic") || fam.equals("Comparative")
              || fam.equals("Partitioned")) return null;
        if (Function.carriesTruncationWindow(fam, f.getParameters().size())) fam += "[T]";
        return ForwardSampler.familyHasCdf(baseFamily(fam)) ? fam : null;
    }

  static boolean familyNode(ExtendedNode n) {
      return n instanceof ContinuousEN && !(n instanceof IntegerIntervalEN) && familyOf(n) != null;
  }

  /**
   * True when node is a Normal family, parent p has a normal law in ctx, the mean parameter is
   * affine in p and the variance parameter does not depend on p. The other parents are held at
   * their observed value, their normal mean, their law's mean, or else 1.
   */
  private static boolean gaussianInput(Ctx ctx, ExtendedNode node, ExtendedNode p) {
    try {
        String fam = familyOf(node);
      if (!"Normal".equals(fam) || ctx.normal(p) == null) return false; 
      List<ExtendedNode> ps = ctx.parents(node);
      ExtendedNodeFunction f = node.getCurrentNodeFunction();
      ForwardSampler.ParamEval me =
              new ForwardSampler.ParamEval(String.valueOf(f.getParameters().get(0)), ps, node);
      ForwardSampler.ParamEval ve =
              new ForwardSampler.ParamEval(String.valueOf(f.getParameters().get(1)), ps, node);
      Map<ExtendedNode, Double> v = new HashMap<>();
      for (ExtendedNode q : ps) {
          Double ob = ctx.observed(q);
          double[] nm = ctx.normal(q);
          ExactTransforms.Law l = ctx.law(q, true);
          v.put(
              q,
              ob != null
                  ? ob
                  : nm != null
                      ? nm[0]
                      : (l != null && !Double.isNaN(l.mean) ? l.mean : 1));
      }
      // Three probes at x0 - s, x0 and x0 + s, with s equal to p's standard deviation plus 1, so
      // the spacing is non-zero even for zero variance. For mean = 2p the second difference is 0
      // and the input is accepted; for p² it is 2s², and the input is refused.
      double x0 = v.get(p), s = Math.sqrt(ctx.normal(p)[1]) + 1;
      double[] m = new double[3], va = new double[3];
      for (int i = 0; i < 3; i++) {
          v.put(p, x0 + (i - 1) * s);
          m[i] = me.evalScalar(v);
          va[i] = ve.evalScalar(v);
      }
      if (Math.abs(m[0] - 2 * m[1] + m[2]) > 1e-9 * (1 + Math.abs(m[1]))) return false; // mean not affine
        return Math.abs(va[0] - va[1]) <= 1e-12 * (1 + Math.abs(va[1]))
              && Math.abs(va[2] - va[1]) <= 1e-12 * (1 + Math.abs(va[1])); // variance independent of x
      } catch (Exception e) {
          return false;
      }
  }

  /**
   * Builds a KCond for family node n. Each parent must be observed (a fixed constant), the pivot
   * (a placeholder 0 replaced by y), or a Gaussian input; any other parent gives null, as does any
   * exception from ctx or ParamEval.
   */
  private static CL cond(Ctx ctx, ExtendedNode n, Spec sp) {
    try {
      String fam = familyOf(n);
      if (fam == null) return null;
      List<ExtendedNode> ps = ctx.parents(n);
      ExtendedNodeFunction f = n.getCurrentNodeFunction();
      ForwardSampler.ParamEval[] pe =
          new ForwardSampler.ParamEval[f.getParameters().size()];
      for (int j = 0; j < pe.length; j++)
        pe[j] = new ForwardSampler.ParamEval(String.valueOf(f.getParameters().get(j)), ps, n);
      Map<ExtendedNode, Double> base = new HashMap<>();
      List<ExtendedNode> gIn = new ArrayList<>();
      List<double[]> gm = new ArrayList<>();
      for (ExtendedNode q : ps) {
        Double ob = ctx.observed(q);
        if (ob != null) {
          base.put(q, ob);
          continue;
        }
        // The 0 put here is only a placeholder, since KCond.params puts the actual pivot value
        // into its copy of base.
        if (q == sp.pivot) {
          base.put(q, 0.0);
          continue;
        }
        if (gaussianInput(ctx, n, q)) {
          gIn.add(q);
          gm.add(ctx.normal(q));
          base.put(q, 0.0);
          continue;
        }
        return null;
      }
      double[] mu = new double[gIn.size()], var = new double[gIn.size()];
      for (int i = 0; i < mu.length; i++) {
        mu[i] = gm.get(i)[0];
        var[i] = gm.get(i)[1];
      }
      return new KCond(
          fam, pe, sp.pivot, base, gIn, mu, var);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * GL Gauss-Legendre nodes and weights on [-1,1], found by Newton iteration on P_16, which is
   * built by the recurrence j P_j = (2j-1) z P_{j-1} - (j-1) P_{j-2}; each weight is 2/((1-z²)
   * P'(z)²).
   */
  static final int GL = 16;
    private static final double[] GLX = new double[GL], GLW = new double[GL];
    static {
        for (int i = 0; i < GL; i++) {
            // The cosine start sits close to the i-th largest root, so Newton converges to a
            // distinct root for each i; storing -z lists the nodes in ascending order.
            double z = Math.cos(Math.PI * (i + 0.75) / (GL + 0.5));
            double pp = 0;
            for (int it = 0; it < 100; it++) {
                double p0 = 1, p1 = 0;
                for (int j = 1; j <= GL; j++) {
                    double t = p1;
                    p1 = p0;
                    p0 = ((2 * j - 1) * z * p1 - (j - 1) * t) / j;
                }
                pp = GL * (z * p0 - p1) / (z * z - 1);
                double z1 = z;
                z = z1 - p0 / pp;
                if (Math.abs(z - z1) < 1e-15) break;
            }
            GLX[i] = -z;
            GLW[i] = 2 / ((1 - z * z) * pp * pp);
        }
    }

  // Laws registered by their table, held weakly so unused tables can be collected; the law holds
  // its own table, so it is held weakly too.
  static final Map<double[][], java.lang.ref.WeakReference<GLaw>> BY_TABLE =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /**
   * CDF of a pivot's posterior: F(t) is the integral of h over the pivot law up to t, divided by
   * tot. Running integrals are precomputed at the knots and at the in-range breaks, so each query
   * integrates only one partial segment.
   */
  private static final class Cumulative { // numerator of a pivoted comparison, on the grid
    final Grid g;
    final java.util.function.DoubleUnaryOperator h;
    final double[] pts, cum, br;
    final double tot;
    Cumulative(Grid g, java.util.function.DoubleUnaryOperator h, double[] br, double tot) {
      this.g = g;
      this.h = h;
      this.tot = tot;
      this.br = br;
      DList p = new DList();
      for (double v : g.k) p.add(v);
      for (double b : br) if (b > g.k[0] && b < g.k[g.k.length - 1]) p.add(b);
      double[] all = Arrays.copyOf(p.v, p.n);
      Arrays.sort(all);
      DList u = new DList();
      for (double v : all) if (u.n == 0 || v > u.v[u.n - 1]) u.add(v);
      pts = Arrays.copyOf(u.v, u.n);
      cum = new double[pts.length];
      // The first segment starts at the first knot, so Grid.integrate also adds the mass below it,
      // and the last one reaches the final knot and adds the upper tail; cum's last entry thus
      // approaches tot.
      for (int j = 1; j < pts.length; j++) cum[j] = cum[j - 1] + g.integrate(h, br, pts[j - 1], pts[j]);
    }
    /**
     * An exact hit on a stored point uses its running total. Otherwise -j-2 is the point just
     * below t, and only the piece from there to t is integrated; the result is capped at 1 against
     * rounding.
     */
    double cdf(double t) {
      if (t <= pts[0]) return 0;
      if (t >= pts[pts.length - 1]) return 1;
      int j = Arrays.binarySearch(pts, t);
      if (j >= 0) return Math.min(1, cum[j] / tot);
      j = -j - 2;
      double part = g.integrate(h, br, pts[j], t);
      return Math.min(1, (cum[j] + part) / tot);
    }
  }

  /**
   * Shrinks small error estimates: (200e)^1.5 is below e only when e < 1/200³ = 1.25e-7. For
   * example, e = 1e-10 becomes about 2.8e-12, while e = 1e-3 is left as it is.
   */
  static double qerr(double e) {
    return Math.min(e, Math.pow(200 * e, 1.5));
  }

  /**
   * For a non-decreasing f, returns the upper end of a bracket around the first point where f
   * reaches u, within a relative width of 1e-14 or after 200 halvings. If f never reaches u, the
   * result is hi itself.
   */
  static double bisect(
      java.util.function.DoubleUnaryOperator f, double u, double lo, double hi) {
    for (int it = 0; it < 200 && hi - lo > 1e-14 * (1 + Math.abs(lo) + Math.abs(hi)); it++) {
      double m = 0.5 * (lo + hi);
      if (f.applyAsDouble(m) >= u) hi = m;
      else lo = m;
    }
    return hi;
  }

  /**
   * Plan for one node. uses counts each leaf's occurrences, keyed by identity; leaves lists the
   * unobserved inputs in first-seen order; pivot, when set, is the one leaf everything else is
   * conditioned on; inline holds family leaves that compile turns into KCond.
   */
  private static final class Spec {
    final Map<ExtendedNode, Integer> uses = new IdentityHashMap<>();
    final List<ExtendedNode> leaves = new ArrayList<>();
    ExtendedNode pivot;
    ExactTransforms.Law pivotLaw;
    Grid pivotGrid;
    boolean cheap;
    double[] centre = {0, 1}; // largest |mean| over the leaves, combined sd
    ExtendedNode constPartition; // partition node whose branch weights are constant
    final Set<ExtendedNode> inline = Collections.newSetFromMap(new IdentityHashMap<>());
    // leaves inlined as conditional laws.
  }

  /**
   * Records each identifier's node and counts its uses; an identifier that is not a parent's id
   * makes the expression untractable.
   */
  private static boolean collect(Ast a, Map<String, ExtendedNode> scope, Spec sp) {
    if (a.op == ID) {
      ExtendedNode n = scope.get(a.id);
      if (n == null) return false;
      sp.uses.merge(n, 1, Integer::sum);
      if (!sp.leaves.contains(n)) sp.leaves.add(n);
      return true;
    }
    for (Ast k : a.kids) if (!collect(k, scope, sp)) return false;
    return true;
  }

  /**
   * Maps each parent's connection id to the parent; if two parents share an id, the later one
   * wins.
   */
  private static Map<String, ExtendedNode> scope(Ctx ctx, ExtendedNode n) throws Exception {
    Map<String, ExtendedNode> m = new HashMap<>();
    for (ExtendedNode p : ctx.parents(n)) m.put(p.getConnNodeId(), p);
    return m;
  }

  /**
   * The expression text of an Arithmetic function with exactly one parameter, or null; spaces in
   * the function name are ignored.
   */
  private static String arithmetic(ExtendedNodeFunction f) {
    if (f == null
        || f.getName() == null
        || f.getParameters() == null
        || f.getParameters().size() != 1) return null;
    return "Arithmetic".equals(f.getName().replace(" ", ""))
        ? String.valueOf(f.getParameters().get(0))
        : null;
  }

  /**
   * The comparison text of a mode-1 Comparative node, or null.
   */
  private static String comparative(ExtendedNode n) {
    if (n.getFunctionMode() != 1) return null;
    ExtendedNodeFunction f = n.getCurrentNodeFunction();
    if (f == null
        || f.getName() == null
        || f.getParameters() == null
        || f.getParameters().isEmpty()) return null;
    return "Comparative".equals(f.getName().replace(" ", ""))
        ? String.valueOf(f.getParameters().get(0))
        : null;
  }

  /**
   * Law of a fixed family with purely numeric parameters, as a one-component mixture. A parameter
   * that does not parse, a family without a cdf, or a NaN cdf at the first parameter gives null.
   */
  private static ExactTransforms.Law familyLaw(ExtendedNodeFunction f) {
    try {
      String fam = f.getName().replace(" ", "");
      if (fam.equals("Arithmetic") || fam.equals("Comparative")) return null;
      double[] a = new double[f.getParameters().size()];
      for (int i = 0; i < a.length; i++)
        a[i] = Double.parseDouble(String.valueOf(f.getParameters().get(i)).trim());
        if (Function.carriesTruncationWindow(fam, a.length)) fam += "[T]";
        // The cdf is probed once at the first parameter (or at 0 when there are none) to reject
        // parameter sets the family cannot evaluate.
        if (!ForwardSampler.familyHasCdf(fam) || Double.isNaN(ForwardSampler.familyCdf(fam, a, a.length > 0 ? a[0] : 0))) return null;
        return ExactTransforms.ofMixture(
            new Mixture(new double[] {1}, new String[] {fam}, new double[][] {a}));
      } catch (RuntimeException e) {
          return null;
      }
  }

  /**
   * Exactly one kind is filled: self for a family conditioned on its parents, expr for arithmetic,
   * cmp for a comparison, or part with its branches. partCmp and partScope, or else partProbs,
   * give the branch weights, and each branch has either a cellExpr or a cellLaw.
   */
  private static final class Def {
    ExtendedNode self;
    Ast expr;
    Map<String, ExtendedNode> scope;
    Cmp cmp;
    ExtendedNode part;
    Cmp partCmp;
    Map<String, ExtendedNode> partScope;
    double[] partProbs;
    Ast[] cellExpr;
    ExactTransforms.Law[] cellLaw; // cells given by a fixed distribution family
  }

  /**
   * Classifies a node into a Def, or null when its form is not handled. Comparative is checked
   * before Arithmetic, and a family node counts only when it has parents.
   */
  private static Def define(Ctx ctx, ExtendedNode node) throws Exception {
    Def d = new Def();
    d.scope = scope(ctx, node);
    if (node.getFunctionMode() == 1) {
      String cs = comparative(node);
      if (cs != null) {
        d.cmp = parseCmp(cs);
        return d.cmp == null ? null : d;
      }
      String ex = arithmetic(node.getCurrentNodeFunction());
      if (ex == null) {
          if (familyNode(node) && !d.scope.isEmpty()) {d.self = node; return d;} // a family node conditioned on its parents
          return null;}
      d.expr = parse(ex);
      return d.expr == null ? null : d;
    }
    // Mode 2 needs exactly one partitioning node, one function per state of that node, and a
    // partition that is not itself evidence.
    if (node.getFunctionMode() != 2) return null;
    List pp = node.getPartitionedExpressionModelNodes();
    List funcs = node.getPartitionedExpressions();
    if (pp == null || pp.size() != 1 || funcs == null) return null;
    ExtendedNode p = (ExtendedNode) pp.get(0);
    if (funcs.size() != p.getExtendedStates().size() || ctx.evidence(p)) return null;
    d.part = p;
    String pc = comparative(p);
    // A two-state comparative partition over continuous inputs gives branch weights that depend on
    // those inputs.
    if (pc != null) {
      d.partCmp = parseCmp(pc);
      d.partScope = scope(ctx, p);
      if (d.partCmp == null || p.getExtendedStates().size() != 2) return null;
        boolean contOnly = true;
        for (ExtendedNode q : d.partScope.values()) if (!(q instanceof ContinuousEN)) contOnly = false;
        // A non-continuous input drops the comparison, so the weights come from ctx.categorical as
        // constants instead.
        if (!contOnly) d.partCmp = null;
    }
    if (d.partCmp == null) {
        d.partProbs = ctx.categorical(p);
        if (d.partProbs == null || d.partProbs.length != funcs.size()) return null;
    }
      d.cellExpr = new Ast[funcs.size()];
    d.cellLaw = new ExactTransforms.Law[funcs.size()];
    // Each branch is either an arithmetic expression or a fixed numeric family; a branch that is
    // neither refuses the whole node.
    for (int c = 0; c < funcs.size(); c++) {
      ExtendedNodeFunction f = (ExtendedNodeFunction) funcs.get(c);
      String ex = arithmetic(f);
      if (ex != null) {
          d.cellExpr[c] = parse(ex);
        if (d.cellExpr[c] == null) return null;
      } else {
          d.cellLaw[c] = familyLaw(f);
        if (d.cellLaw[c] == null) return null;
      }
    }
    return d;
  }

  /**
   * Chooses leaves and a pivot, then checks independence. forcedPivot makes a given leaf the
   * pivot; truncate uses this to condition on each input in turn.
   */
  private static Spec spec(Ctx ctx, Def d, ExtendedNode forcedPivot) throws Exception {
    Spec sp = new Spec();
    if (d.expr != null && !collect(d.expr, d.scope, sp)) return null;
    if (d.cmp != null && (!collect(d.cmp.lhs, d.scope, sp) || !collect(d.cmp.rhs, d.scope, sp)))
      return null;
    if (d.partCmp != null
        && (!collect(d.partCmp.lhs, d.partScope, sp) || !collect(d.partCmp.rhs, d.partScope, sp)))
      return null;
    if (d.cellExpr != null)
      for (Ast a : d.cellExpr)
        if (a != null && !collect(a, d.scope, sp)) return null;
    if (d.part != null && d.partCmp == null) sp.constPartition = d.part;
    // For a conditioned family, every unobserved parent becomes a leaf. Gaussian parents are
    // integrated analytically by KCond, and at most one other parent may remain; that parent is
    // the pivot unless one was forced.
    if (d.self != null) { 
        ExtendedNode drv = null;
        for (ExtendedNode p : ctx.parents(d.self)) {
            if (ctx.observed(p) != null) continue;
            sp.uses.merge(p, 1, Integer::sum);
            if (!sp.leaves.contains(p)) sp.leaves.add(p);
            if (gaussianInput(ctx, d.self, p)) continue; 
            // only one non-Gaussian parent can drive the conditional
            if (drv != null) return null; 
            drv = p;
        }
        if (drv == null) return null;
    if (forcedPivot == null) forcedPivot = drv;
    }
    // Observed inputs leave the leaf list; compile turns them into constants.
    sp.leaves.removeIf(n -> ctx.observed(n) != null);
    // Between one and MAX_LEAVES leaves are accepted, and all of them must be continuous.
    if (sp.leaves.isEmpty() || sp.leaves.size() > MAX_LEAVES) return null;
    for (ExtendedNode n : sp.leaves) if (!(n instanceof ContinuousEN)) return null;
    // A family leaf that depends on another leaf, and whose unobserved parents
    // are all leaves, is inlined as a conditional law.
    for (int round = 0; round < MAX_LEAVES; round++) {
        // Each round inlines at most one family leaf whose ancestors include another leaf and
        // whose unobserved parents are all leaves, so that the dependence is expressed through the
        // conditional law instead.
        ExtendedNode in = null;
      for (ExtendedNode a : sp.leaves) {
          if (!familyNode(a) || d.self != null) continue;
          Set<ExtendedNode> anc = ctx.ancestors(a);
          boolean overlaps = false;
        for (ExtendedNode b : sp.leaves) if (b != a && anc.contains(b)) overlaps = true;
        if (!overlaps) {
            continue;
        }
        boolean parentsAreInputs = true;
          for (ExtendedNode q : ctx.parents(a))
            if (ctx.observed(q) == null && !sp.leaves.contains(q)) parentsAreInputs = false;
        if (parentsAreInputs) {
          in = a;
          break;
        }
      }
      if (in == null) break;
      sp.leaves.remove(in);
      sp.inline.add(in);
        // The inlined node's parents are counted once more, so a parent shared with the expression
        // reaches two uses and becomes the pivot in the next step.
        for (ExtendedNode q : ctx.parents(in))
            if (ctx.observed(q) == null) sp.uses.merge(q, 1, Integer::sum);
    }
    // A PAND's bound node, when it is a plain node, is the natural pivot.
    if (forcedPivot == null && d.expr != null) forcedPivot = pandPivot(d.expr, d.scope);
      // A forced or PAND-chosen pivot must be one of the remaining leaves.
      if (forcedPivot != null) {
      if (!sp.leaves.contains(forcedPivot)) return null;
      sp.pivot = forcedPivot;
    }
    // Given the pivot, the leaves' terms are independent, so any leaf used twice must be that
    // pivot. In x + x*y, x becomes the pivot; a second repeated leaf refuses the node.
    for (ExtendedNode n : sp.leaves)
      if (sp.uses.get(n) > 1 && n != sp.pivot) { // a leaf used twice must be the pivot
        if (sp.pivot != null) return null;
        sp.pivot = n;
      }
    // Each leaf, and a constant partition node, owns itself plus its ancestors minus pinned roots.
    // Overlapping sets would make the products and convolutions in the CL laws incorrect, so they
    // are refused.
    List<Set<ExtendedNode>> groups = new ArrayList<>();
    List<ExtendedNode> owners = new ArrayList<>(sp.leaves);
    if (sp.constPartition != null) owners.add(sp.constPartition); 
      // the partition's branches decide here too
      boolean anyFed = false; 
    for (ExtendedNode n : owners) {
        Set<ExtendedNode> s = new HashSet<>(ctx.ancestors(n));
        s.add(n); s.removeIf(ctx::pinnedRoot);
        for (ExtendedNode q : s) anyFed |= ctx.fed(q);
      for (Set<ExtendedNode> o : groups) if (!Collections.disjoint(o, s)) return null;
        groups.add(s);
    }
    // When any node in these sets reports fed, only a single group is accepted.
    if (anyFed && groups.size() > 1) return null;
    // No evidence set may couple two of the independent groups.
        for (Set<ExtendedNode> ev : ctx.evidenceClosures()) {
            int hit = 0;
      for (Set<ExtendedNode> g : groups) {
          for (ExtendedNode q : ev) if (!ctx.pinnedRoot(q) && g.contains(q)) { hit++; break; }
      }
            if (hit > 1) return null;
        }
      // cheap is passed to ctx.law for every leaf law and decides whether report may treat the
      // exact law as costly.
      sp.cheap = sp.pivot != null || hasSum(d, sp);
    sp.centre = centre(ctx, sp);
    // The pivot is integrated on a Grid, so its law must have no atoms and a positive width.
    if (sp.pivot != null) {
        sp.pivotLaw = ctx.law(sp.pivot, true);
      if (sp.pivotLaw == null || sp.pivotLaw.hasAtoms || !(sp.pivotLaw.hi > sp.pivotLaw.lo))
        return null;
        sp.pivotGrid = new Grid(sp.pivotLaw);
    }
    return sp;
  }

  /**
   * Looks at the node expression, each comparison as lhs - rhs, and every cell expression.
   */
  private static boolean hasSum(Def d, Spec sp) {
    List<Ast> all = new ArrayList<>();
    if (d.expr != null) all.add(d.expr);
    if (d.cmp != null) all.add(new Ast(SUB, 0, null, d.cmp.lhs, d.cmp.rhs));
    if (d.partCmp != null) all.add(new Ast(SUB, 0, null, d.partCmp.lhs, d.partCmp.rhs));
    if (d.cellExpr != null)
      for (Ast a : d.cellExpr) if (a != null) all.add(a);
    for (Ast a : all) if (sumIn(a, d, sp)) return true;
    return false;
  }

  /**
   * True when some + or - has an unobserved non-pivot leaf on both sides, which is when compile
   * needs a KSum.
   */
  private static boolean sumIn(Ast a, Def d, Spec sp) {
    if ((a.op == ADD || a.op == SUB) && random(a.kids[0], sp) && random(a.kids[1], sp)) return true;
    if (a.kids != null) for (Ast k : a.kids) if (sumIn(k, d, sp)) return true;
    return false;
  }

  /**
   * Observed and inlined nodes are no longer in leaves, so they do not count as random here.
   */
  private static boolean random(Ast a, Spec sp) {
    if (a.op == ID) {
      for (ExtendedNode n : sp.leaves)
        if (n != sp.pivot && n.getConnNodeId().equals(a.id)) return true;
        return false; 
    }
    for (Ast k : a.kids) if (random(k, sp)) return true;
    return false;
  }

  /**
   * A compiled subexpression: v when it is a function of the pivot value alone, otherwise law.
   * leaf is the plain input law a Grid can be built from, and sum marks a convolution inside.
   */
  private static final class Comp {
    java.util.function.DoubleUnaryOperator v;
    CL law;
    ExactTransforms.Law leaf;
    boolean sum;
  }

    /**
     * Quadrature over one fixed law. Knots sit at lo, hi and the quantiles for 1e-12, 1e-6, 1e-2,
     * 0.25, 0.5, 0.75 and their mirror levels. F caches the cdf at each knot, and cache keeps
     * per-cell quantile nodes.
     */
    static final class Grid { // build-once quadrature grid for a fixed law
        final ExactTransforms.Law law;
        final double[] k, F;
        private final Map<Long, double[]> cache = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Places the 15 Gauss-Kronrod points evenly in probability between fa and fb and maps them
         * back through the quantile. The result is stored with xa and xb at indices 15 and 16.
         */
        private double[] nodes(double xa, double xb, double fa, double fb) {
            long key = Double.doubleToLongBits(xa) * 31 + Double.doubleToLongBits(xb);
            double[] hit = cache.get(key);
            // Different cells can share a hash key, so a hit is used only when its stored ends
            // match.
            if (hit != null && hit[15] == xa && hit[16] == xb) return hit;
            double[] out = new double[17];
            double mid = 0.5 * (fa + fb), half = 0.5 * (fb - fa);
            for (int k = 0; k < 15; k++) {
                double u = mid + half * GaussKronrod.T[k];
                // A band of zero probability width needs no quantile lookup.
                        out[k] = half > 0 ? inv(u, xa, xb) : 0.5 * (xa + xb);
            }
            out[15] = xa;
            out[16] = xb;
            // New entries stop being cached once 200000 are held; lookups still work.
            if (cache.size() < 200_000) cache.put(key, out);
            return out;
        }
    /**
     * Uses the law's quantile clamped into the cell when it has one, and bisection on its cdf
     * otherwise.
     */
    private double inv(double u, double xa, double xb) {
        if (law.quantile != null) return Math.max(xa, Math.min(xb, law.quantile.applyAsDouble(u)));
        return bisect(law.cdf, u, xa, xb);
    }
    /**
     * A quantile that repeats the previous knot or reaches hi is dropped, so a narrow law can have
     * fewer than eleven knots but they stay strictly increasing.
     */
    Grid(ExactTransforms.Law law) {
      this.law = law;
      DList us = new DList();
      double[] tails = {LO_TAIL, 1e-6, 1e-2};
      for (double t : tails) us.add(t);
      for (int j = 1; j < 4; j++) us.add(j / 4.0);
      for (int k = tails.length - 1; k >= 0; k--) us.add(1 - tails[k]);
      DList xs = new DList();
      xs.add(law.lo);
      for (int j = 0; j < us.n; j++) {
        double v = GateAlgebra.bisect(law.cdf, us.v[j], law.lo, law.hi);
        if (v > xs.v[xs.n - 1] && v < law.hi) xs.add(v);
      }
      if (law.hi > xs.v[xs.n - 1]) xs.add(law.hi);
      this.k = Arrays.copyOf(xs.v, xs.n);
      this.F = new double[k.length];
      for (int j = 0; j < k.length; j++) F[j] = law.cdf.applyAsDouble(k[j]);
    }

    // Expectation of h under the law, from the first knot up to upper.
    double integrate(java.util.function.DoubleUnaryOperator h, double[] breaks, double upper) {
      return integrate(h, breaks, k[0], upper);
    }

    // Expectation of h under the law restricted to [from, upper]; the cells
    // are cut at the knots and at the given breaks.  Mass outside the knot
    // range is placed on the end knots.
    double integrate(
        java.util.function.DoubleUnaryOperator h, double[] breaks, double from, double upper) {
      // The range is clipped to the knots; an empty or reversed range integrates to 0.
      double a0 = Math.max(from, k[0]), b0 = Math.min(upper, k[k.length - 1]);
      if (!(b0 > a0)) return 0;
      DList cut = new DList();
      cut.add(a0);
      for (double v : k) if (v > a0 && v < b0) cut.add(v);
      if (breaks != null)
        for (double b : breaks) if (b > a0 && b < b0) cut.add(b);
      cut.add(b0);
      double[] pts = Arrays.copyOf(cut.v, cut.n);
      Arrays.sort(pts);
      double s = 0;
      // Tail mass beyond the knots is charged at the end knot, and only when the requested range
      // reaches that end, so split integrals add up to one whole integral.
      if (from <= k[0] && F[0] > 0)
        s += F[0] * h.applyAsDouble(k[0]); // mass below the first knot
      if (upper >= k[k.length - 1] && F[k.length - 1] < 1)
        s += (1 - F[k.length - 1]) * h.applyAsDouble(k[k.length - 1]);
      for (int q = 0; q + 1 < pts.length; q++) {
        double xa = pts[q], xb = pts[q + 1];
        if (!(xb > xa)) continue;
        if (law.pdf != null) {
          // Integrate against the density, then rescale so the cell carries
          // exactly its cdf mass.
          double[] hm = cellX(h, xa, xb, 0);
          // The density result is scaled to the cell's cdf mass: for example hm = {0.2, 0.098} and
          // mass 0.1 give 0.2*0.1/0.098. A cell where the density quadrature finds no mass falls
          // back to probability-space quadrature.
          double mass = cdf(xb) - cdf(xa);
          s +=
              (hm[1] > 0 && mass > 0)
                  ? hm[0] * (mass / hm[1])
                  : mass > 0
                      ? cell(h, xa, xb, cdf(xa), cdf(xb), 0)
                      : 0;
        } else {
          s += cell(h, xa, xb, cdf(xa), cdf(xb), 0);
        }
      }
      return s;
    }

    /**
     * Knot values come from F, so the cells' masses telescope without rounding drift.
     */
    private double cdf(double v) {
      int i = Arrays.binarySearch(k, v);
      return i >= 0 ? F[i] : law.cdf.applyAsDouble(v);
    }

    // One cell by GK15 in two parts: the density times h, and the density
    // alone, the second being the cell's mass as this quadrature sees it.
    private double[] cellX(
        java.util.function.DoubleUnaryOperator h, double xa, double xb, int depth) {
      double[] nd = GaussKronrod.nodes(xa, xb);
      double[] v = new double[15], p = new double[15];
      for (int j = 0; j < 15; j++) {
        p[j] = law.pdf.applyAsDouble(nd[j]);
        v[j] = h.applyAsDouble(nd[j]) * p[j];
      }
      double[] kg = GaussKronrod.integrate(xa, xb, v), km = GaussKronrod.integrate(xa, xb, p);
      if (depth >= 40 || (qerr(Math.abs(kg[0] - kg[1])) <= 1e-13
          && qerr(Math.abs(km[0] - km[1])) <= 1e-13) || !(xb - xa > 1e-13 * (1 + Math.abs(xa))))
        // Both integrands must converge before the cell is accepted.
        return new double[] {kg[0], km[0]};
      // The cell is halved until both integrals converge, the depth reaches 40, or the width falls
      // below 1e-13 relative to xa.
      double m = 0.5 * (xa + xb);
      double[] u = cellX(h, xa, m, depth + 1), w = cellX(h, m, xb, depth + 1);
      return new double[] {u[0] + w[0], u[1] + w[1]};
    }

    /**
     * Integrates h against the law in probability space, as the integral of h(F⁻¹(u)) over [fa,
     * fb], so no density is needed and steps in the cdf are handled.
     */
    private double cell(
        java.util.function.DoubleUnaryOperator h, double xa, double xb, double fa, double fb, int depth) {
      if (!(fb > fa)) return 0;
      double[] nd = nodes(xa, xb, fa, fb);
      double half = 0.5 * (fb - fa);
      double k = 0, g = 0;
      for (int j = 0; j < 15; j++) {
        double v = h.applyAsDouble(nd[j]);
        k += GaussKronrod.WK[j] * v;
        g += GaussKronrod.WG[j] * v;
      }
      k *= half;
      g *= half;
      if (depth >= 30 || qerr(Math.abs(k - g)) <= 1e-13 || !(xb - xa > 1e-13 * (1 + Math.abs(xa))))
        return k;
      // The split is at the cell's median in probability, not in x. If that quantile lands on an
      // end, the cell cannot be split further and the current estimate stands.
      double um = 0.5 * (fa + fb);
      double xm = inv(um, xa, xb);
      double fm = law.cdf.applyAsDouble(xm);
      if (!(xm > xa && xm < xb)) return k;
      return cell(h, xa, xm, fa, fm, depth + 1) + cell(h, xm, xb, fm, fb, depth + 1);
    }
  }

  // A sum operand that is itself a sum is reduced to a tabulated leaf first.
  private static Comp tabulated(Comp c, Spec sp) {
    // Reached only without a pivot, since ADD and SUB refuse a pair of random operands when there
    // is one, so evaluating at y = NaN is valid. A result with atoms is refused, because Grid
    // needs an atomless law.
    if (!c.sum) return c;
    CL cl = c.law;
    GLaw g = report(t -> cl.cdf(t, Double.NaN), t -> cl.left(t, Double.NaN), new double[0], sp.centre, false);
    if (g == null || g.fast.hasAtoms) return null;
    Comp out = new Comp();
    out.leaf = g.fast;
    out.law = new KLeaf(g.fast);
    return out;
  }

  /**
   * Translates an Ast into a Comp bottom-up. Constants, observed inputs and the pivot stay as
   * functions of y. Random parts become CL laws, which are shifted and scaled by KAff and combined
   * by KSum, KMax, KMin or KPand. Any unsupported shape gives null.
   */
  private static Comp compile(Ctx ctx, Ast a, Map<String, ExtendedNode> scope, Spec sp) {
    Comp c = new Comp();
    switch (a.op) {
      case NUM: {
        double v = a.num;
        c.v = y -> v;
        return c;
      }
      case ID: {
        ExtendedNode n = scope.get(a.id);
        if (n == null) return null;
        // An observed input becomes a constant, however it is used.
        Double ob = ctx.observed(n);
        if (ob != null) {
          double v = ob;
          c.v = y -> v;
          return c;
        }
        if (n == sp.pivot) {
          c.v = y -> y;
          return c;
        }
        // An inlined family leaf is compiled as its law conditional on the pivot.
        if (sp.inline.contains(n)) {
          c.law = cond(ctx, n, sp);
          return c.law == null ? null : c;
        }
        // sp.cheap is passed on as the flag ctx.law takes.
        ExactTransforms.Law l = ctx.law(n, sp.cheap);
        if (l == null) return null;
        c.law = new KLeaf(l);
        c.leaf = l;
        return c;
      }
      case NEG: {
        Comp k = compile(ctx, a.kids[0], scope, sp);
        if (k == null) return null;
        if (k.v != null) {
          DoubleUnaryOperator v = k.v;
          c.v = y -> -v.applyAsDouble(y);
          return c;
        }
        // Negation is an affine map with slope -1 and no shift; sum is carried through so a later
        // addition knows to tabulate first.
        c.law = new KAff(k.law, y -> -1.0, y -> 0.0);
        c.sum = k.sum;
        return c;
      }
      // Constant with constant gives a constant, and one constant side gives a KAff shift. Two
      // random sides become a KSum convolution, allowed only without a pivot, after any nested sum
      // has been tabulated into a plain leaf.
      case ADD:
      case SUB: {
        Comp l = compile(ctx, a.kids[0], scope, sp);
        Comp r = compile(ctx, a.kids[1], scope, sp);
        if (l == null || r == null) return null;
        double sg = a.op == ADD ? 1 : -1;
        if (l.v != null && r.v != null) {
          DoubleUnaryOperator lv = l.v, rv = r.v;
          c.v = y -> lv.applyAsDouble(y) + sg * rv.applyAsDouble(y);
          return c;
        }
        if (r.v != null) {
          DoubleUnaryOperator rv = r.v;
          c.law = new KAff(l.law, y -> 1.0, y -> sg * rv.applyAsDouble(y));
          c.sum = l.sum;
          return c;
        }
        if (l.v != null) {
          DoubleUnaryOperator lv = l.v;
          // lv + sg*R has slope sg and intercept lv: "3 - X" becomes KAff(X, -1, 3).
          c.law = new KAff(r.law, y -> sg, lv);
          c.sum = r.sum;
          return c;
        }
        if (sp.pivot != null) return null;
        l = tabulated(l, sp);
        r = tabulated(r, sp);
        if (l == null || r == null) return null;
        c.sum = true;
        // The integration runs over l's grid only when l is a smooth non-piecewise leaf and r is
        // piecewise; otherwise r's grid is used whenever r is an atomless leaf.
        boolean preferL = l.leaf != null && !l.leaf.hasAtoms && !l.leaf.piecewise
            && r.leaf != null && r.leaf.piecewise;
        if (!preferL && r.leaf != null && !r.leaf.hasAtoms) {
          c.law = new KSum(l.law, new Grid(r.leaf), sg, 0);
          return c;
        }
        // Here L is integrated on its grid: for SUB, r is negated first, since l - r = (-r) + 1*L.
        if (l.leaf != null && !l.leaf.hasAtoms) {
          c.law = new KSum(sg > 0 ? r.law : new KAff(r.law, y -> -1.0, y -> 0.0),
              new Grid(l.leaf), 1, 0);
          return c;
        }
        return null;
      }
      // Only scaling by a constant is supported. Random times random, and a constant divided by a
      // random value, give null.
      case MUL:
      case DIV: {
        Comp l = compile(ctx, a.kids[0], scope, sp);
        Comp r = compile(ctx, a.kids[1], scope, sp);
        if (l == null || r == null) return null;
        boolean div = a.op == DIV;
        if (l.v != null && r.v != null) {
          DoubleUnaryOperator lv = l.v, rv = r.v;
          c.v = div ? (y -> lv.applyAsDouble(y) / rv.applyAsDouble(y))
              : y -> lv.applyAsDouble(y) * rv.applyAsDouble(y);
          return c;
        }
        if (r.v != null) {
          DoubleUnaryOperator rv = r.v;
          // Dividing by a constant is scaling by its reciprocal, so the slope is 1/r(y).
          c.law = new KAff(l.law, div ? (y -> 1.0 / rv.applyAsDouble(y)) : rv, y -> 0.0);
          c.sum = l.sum;
          return c;
        }
        if (l.v != null && !div) {
          c.law = new KAff(r.law, l.v, y -> 0.0);
          c.sum = r.sum;
          return c;
        }
        return null;
      }
      // Constant operands become KConst point masses inside the product formulas. max(X, 0) then
      // has cdf F_X(t) for t >= 0 and 0 below, which leaves a point mass F_X(0) at 0 for report to
      // find.
      case MAX:
      case MIN: {
        CL[] ks = new CL[a.kids.length];
        boolean allV = true;
        DoubleUnaryOperator[] vs = new DoubleUnaryOperator[a.kids.length];
        for (int i = 0; i < a.kids.length; i++) {
          Comp k = compile(ctx, a.kids[i], scope, sp);
          if (k == null) return null;
          vs[i] = k.v;
          if (k.v != null) {
            ks[i] = new KConst(k.v);
          } else {
            allV = false;
            ks[i] = k.law;
            c.sum |= k.sum;
          }
        }
        if (allV) {
          boolean mx = a.op == MAX;
          c.v = y -> {
            double r = mx ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            for (DoubleUnaryOperator v : vs)
              r = mx ? Math.max(r, v.applyAsDouble(y)) : Math.min(r, v.applyAsDouble(y));
            return r;
          };
          return c;
        }
        // If all operands are constant, this is never reached and the result stays a plain
        // function of y.
        c.law = a.op == MAX ? new KMax(ks) : new KMin(ks);
        return c;
      }
      // The bound must not be random: it must be a constant, an observed input, or the pivot.
      case PAND: {
        Comp l = compile(ctx, a.kids[0], scope, sp);
        Comp r = compile(ctx, a.kids[1], scope, sp);
        if (l == null || r == null || r.v == null) return null;
        DoubleUnaryOperator rv = r.v;
        if (l.v != null) {
          DoubleUnaryOperator lv = l.v;
          // With both sides known, the value is the bound when the first operand is strictly
          // smaller, and PAND_SENTINEL otherwise.
          c.v = y -> lv.applyAsDouble(y) < rv.applyAsDouble(y) ? rv.applyAsDouble(y) : PAND_SENTINEL;
          return c;
        }
        c.law = new KPand(l.law, rv);
        c.sum = l.sum;
        return c;
      }
      default:
        return null;
    }
  }

  /**
   * Depth-first search for the first PAND whose bound is a bare identifier; the node found may be
   * absent or observed, and spec then refuses it as a pivot because it is not a leaf.
   */
  private static ExtendedNode pandPivot(Ast a, Map<String, ExtendedNode> scope) {
    if (a == null) return null;
    if (a.op == PAND && a.kids[1].op == ID) return scope.get(a.kids[1].id);
    if (a.kids != null)
      for (Ast k : a.kids) {
        ExtendedNode n = pandPivot(k, scope);
        if (n != null) return n;
      }
    return null;
  }

  private static CL asLaw(Comp c) {
    return c.v != null ? new KConst(c.v) : c.law;
  }

  /**
   * A comparison is compiled as the law of lhs - rhs; truth then reads the probability on one side
   * of 0.
   */
  private static CL diffOf(Ctx ctx, Cmp cmp, Map<String, ExtendedNode> scope, Spec sp) {
    Comp c = compile(ctx, new Ast(SUB, 0, null, cmp.lhs, cmp.rhs), scope, sp);
    return c == null ? null : asLaw(c);
  }

  /**
   * Builds the law for the node's own value: a conditioned family, a compiled expression, or a
   * KMix over the partition's branches.
   */
  private static CL body(Ctx ctx, Def d, Spec sp, ExtendedNode node) {
    if (d.self != null) return cond(ctx, d.self, sp);
    if (d.expr != null) {
      Comp c = compile(ctx, d.expr, d.scope, sp);
      return c == null ? null : asLaw(c);
    }
    if (d.part == null) return null;
    int k = d.cellExpr.length;
    Prob[] probs = new Prob[k];
    if (d.partCmp != null) {
      CL diff = diffOf(ctx, d.partCmp, d.partScope, sp);
      if (diff == null) return null;
      // The yes and no states must both exist and differ; define already limits the partition to
      // two states, so every branch other than yes is the no state.
      int iy = stateIndex(d.part, d.partCmp.yes), in = stateIndex(d.part, d.partCmp.no);
      if (iy < 0 || in < 0 || iy == in) return null;
      for (int s = 0; s < k; s++) probs[s] = new CmpProb(diff, d.partCmp.op, s == iy);
    } else {
      // Without a comparison the weights are the partition's constant categorical probabilities,
      // and they report no zero crossings.
      for (int s = 0; s < k; s++) {
        final double w = d.partProbs[s];
        probs[s] = new Prob() {
          @Override
          public double weight(double y) {
            return w;
          }
          @Override
          public void zeros(double y, DList out) {}
        };
      }
    }
    CL[] cells = new CL[k];
    for (int s = 0; s < k; s++) {
      if (d.cellLaw[s] != null) {
        cells[s] = new KLeaf(d.cellLaw[s]);
      } else {
        Comp c = compile(ctx, d.cellExpr[s], d.scope, sp);
        if (c == null) return null;
        cells[s] = asLaw(c);
      }
    }
    return new KMix(probs, cells);
  }

  /**
   * Matches the state's short description against the name with spaces trimmed at both ends;
   * returns -1 when none matches.
   */
  static int stateIndex(ExtendedNode n, String name) {
    List st = n.getExtendedStates();
    for (int i = 0; i < st.size(); i++) {
      String s = ((ExtendedState) st.get(i)).getName().getShortDescription();
      if (s != null && s.trim().equals(name.trim())) return i;
    }
    return -1;
  }

  /**
   * Averages a pivot-conditional body over the pivot's grid: F(t) = E_Y[body.cdf(t, Y)]. Atom and
   * zero candidates are sampled at every knot so that the integrand's jump points in y can be
   * located and used as cell edges.
   */
  private static final class Pivoted { // one conditional law per knot, reused
    final Grid g;
    final CL body;
    final double[][] atomsAt; // atom candidates of the body at each knot
    final double[] zeroBreaks; // pivot values where a sign-deciding quantity crosses zero

    /**
     * The candidate lists must have the same length at every knot, since they are matched by
     * index; otherwise an IllegalStateException is thrown, and the callers' catch turns it into
     * null.
     */
    Pivoted(Grid g, CL body) {
      this.g = g;
      this.body = body;
      int K = g.k.length;
      atomsAt = new double[K][];
      double[][] zerosAt = new double[K][];
      for (int j = 0; j < K; j++) {
        DList a = new DList(), z = new DList();
        body.atoms(g.k[j], a);
        body.zeros(g.k[j], z);
        atomsAt[j] = Arrays.copyOf(a.v, a.n);
        zerosAt[j] = Arrays.copyOf(z.v, z.n);
        if (j > 0 && (atomsAt[j].length != atomsAt[0].length || zerosAt[j].length != zerosAt[0].length))
          throw new IllegalStateException("structure");
      }
      // The zero crossings are positions that do not move with the threshold:
      DList zb = new DList();
      // zeroBreaks do not depend on the threshold t, so they are computed once here; atom
      // crossings depend on t and are found per query in breaks.
      for (int k = 0; k < zerosAt[0].length; k++) crossings(zerosAt, k, 0, false, zb);
      zeroBreaks = Arrays.copyOf(zb.v, zb.n);
    }

    /**
     * For candidate k, finds the pivot value inside each knot interval where that candidate minus
     * t strictly changes sign, by up to 200 bisections on fresh evaluations. Only one crossing per
     * interval is found, and a NaN or an exact zero at the left knot skips that interval.
     */
    private void crossings(double[][] at, int k, double t, boolean atoms, DList out) {
      for (int j = 0; j + 1 < g.k.length; j++) {
        double s0 = at[j][k] - t, s1 = at[j + 1][k] - t;
        if (Double.isNaN(s0) || Double.isNaN(s1) || s0 == 0 || !(s0 * s1 < 0)) continue;
        double lo = g.k[j], hi = g.k[j + 1];
        for (int it = 0;
            it < 200 && hi - lo > 1e-14 * (1 + Math.abs(lo) + Math.abs(hi));
            it++) {
          double mid = 0.5 * (lo + hi), v = valueAt(mid, k, atoms) - t;
          if ((v < 0) == (s0 < 0)) lo = mid;
          else hi = mid;
        }
        out.add(0.5 * (lo + hi));
      }
    }

    /**
     * Relies on atoms and zeros listing their entries in the same order at every y.
     */
    private double valueAt(double y, int k, boolean atoms) {
      DList a = new DList();
      if (atoms) body.atoms(y, a);
      else body.zeros(y, a);
      return a.v[k];
    }

    /**
     * Breaks for threshold t: the fixed zero crossings, plus the pivot values where an atom
     * candidate passes t, which are where body.cdf(t, y) jumps.
     */
    private double[] breaks(double t) {
      DList b = new DList();
      for (double z : zeroBreaks) b.add(z);
      for (int k = 0; k < atomsAt[0].length; k++) crossings(atomsAt, k, t, true, b);
      return Arrays.copyOf(b.v, b.n);
    }

    double cdf(double t) {
      return g.integrate(y -> body.cdf(t, y), breaks(t), Double.POSITIVE_INFINITY);
    }

    double left(double t) {
      return g.integrate(y -> body.left(t, y), breaks(t), Double.POSITIVE_INFINITY);
    }

    // Atoms at fixed positions: those constant across every knot.
    double[] fixedAtoms() {
      DList out = new DList();
      int K = atomsAt.length;
      // A position counts only if it is not NaN and is bitwise equal at every knot; an atom that
      // moves with the pivot is spread over a range, so it is not a point mass of the result.
      for (int k = 0; k < atomsAt[0].length; k++) {
        double v = atomsAt[0][k];
        boolean same = !Double.isNaN(v);
        for (int j = 1; j < K && same; j++) same = atomsAt[j][k] == v;
        if (same) out.add(v);
      }
      return Arrays.copyOf(out.v, out.n);
    }
  }

  /**
   * Entry point for a non-comparative node: define, spec and body, then either direct tabulation
   * or pivot averaging. Any failure, including exceptions, gives null.
   */
  static GLaw node(Ctx ctx, ExtendedNode node) {
    try {
      Def d = define(ctx, node);
      // Comparative nodes have states, not a value law, so they go through comparativeNode.
      if (d == null || d.cmp != null) return null;
      Spec sp = spec(ctx, d, null);
      if (sp == null) {
          dbg(node.getConnNodeId() + ": no spec");
          return null;}
      CL body = body(ctx, d, sp, node);
      if (body == null) {dbg(node.getConnNodeId() + ": no body"); return null;}
      if (sp.pivot == null) { // without a pivot no leaf may carry point masses
        DList at = new DList();
        // The body's own atom candidates are evaluated at y = NaN and later passed to report.
        body.atoms(Double.NaN, at);
        for (ExtendedNode n : sp.leaves) {
          ExactTransforms.Law l = ctx.law(n, sp.cheap);
          if (l != null && l.hasAtoms) return null;
        }
        // The exact law is marked cheap when no pivot or sum was involved, and parallel evaluation
        // is used only when sp.cheap is set and the body reports thread safety.
        GLaw g =
            report(
                t -> body.cdf(t, Double.NaN),
                t -> body.left(t, Double.NaN),
                Arrays.copyOf(at.v, at.n),
                centre(ctx, sp),
                !sp.cheap,
                sp.cheap && body.threadSafe());
        // An affine arithmetic node gets exact moments in place of the quadrature ones.
        if (g != null && d.expr != null) affineMoments(ctx, d, sp, g);
        return g;
      }
      // The pivot path reports only atoms that stay fixed across the grid, so moving atoms remain
      // part of the continuous shape.
      Pivoted pv = new Pivoted(sp.pivotGrid, body);
      return report(pv::cdf, pv::left, pv.fixedAtoms(), centre(ctx, sp), false, body.threadSafe());
    } catch (Throwable t) {
        dbg("refused: " + t);
        return null;
    }
  }

  // Exact linear moments for an affine arithmetic node over its scalar
  // parents; these replace the quadrature moments.
  private static void affineMoments(Ctx ctx, Def d, Spec sp, GLaw g) {
    // Mean and variance of an affine expression of independent parents. For 2*a - b/4 + 3 the
    // coefficients are a = 2 and b = -0.25 with constant 3, giving mean 3 + 2μa - 0.25μb and
    // variance 4σa² + 0.0625σb². An observed parent adds only to the mean.
    Map<String, Double> coef = new HashMap<>();
    double[] c0 = {0};
    // Anything non-affine, such as MAX, PAND or a product of two names, leaves the quadrature
    // moments in place.
    if (!affine(d.expr, 1, coef, c0)) return;
    double mean = c0[0], var = 0;
    for (Map.Entry<String, Double> e : coef.entrySet()) {
        ExtendedNode n = d.scope.get(e.getKey());
        if (n == null) return;
        Double ob = ctx.observed(n);
        if (ob != null) { mean += e.getValue() * ob; continue; }
        ExactTransforms.Law l = ctx.law(n, true);
        if (l == null || Double.isNaN(l.mean) || Double.isNaN(l.var)
                || Double.isInfinite(l.mean) || Double.isInfinite(l.var)) return;
        mean += e.getValue() * l.mean; var += e.getValue() * e.getValue() * l.var;
    }
    g.mean = mean; g.var = var;
    if (g.law != null) { g.law.mean = mean; g.law.var = var; }
    // The moments row is replaced only when the table has one; a mixture instead gets
    // exactMoments.
    if (g.table != null && g.table.length > 4) g.table[4] = new double[] { mean, var };
    if (g.mixture != null) g.mixture.exactMoments = new double[] { mean, var };
  }

    /**
     * k is the product of all constant factors applied on the way down. A name seen twice is
     * refused, because its terms would need to be merged and the variance sum assumes one term per
     * parent.
     */
    private static boolean affine(Ast a, double k, Map<String, Double> coef, double[] c0) {
    switch (a.op) {
      case NUM: c0[0] += k * a.num; return true;
      case ID: if (coef.containsKey(a.id)) return false; coef.put(a.id, k); return true;
      case NEG: return affine(a.kids[0], -k, coef, c0);
      case ADD: return affine(a.kids[0], k, coef, c0) && affine(a.kids[1], k, coef, c0);
      case SUB: return affine(a.kids[0], k, coef, c0) && affine(a.kids[1], -k, coef, c0);
      case MUL:
        if (a.kids[0].op == NUM) return affine(a.kids[1], k * a.kids[0].num, coef, c0);
        if (a.kids[1].op == NUM) return affine(a.kids[0], k * a.kids[1].num, coef, c0);
        return false;
      case DIV:
        if (a.kids[1].op == NUM && a.kids[1].num != 0) return affine(a.kids[0], k / a.kids[1].num, coef, c0);
        return false;
      default: return false;
    }
  }

  // State probabilities of a comparative node whose inputs are continuous,
  // or null when the shape is not tractable.
  static double[] comparativeNode(Ctx ctx, ExtendedNode node) {
    try {
      Def d = define(ctx, node);
      // Only a node whose define result is a comparison is handled here.
      if (d == null || d.cmp == null) return null;
      Spec sp = spec(ctx, d, null);
      if (sp == null) return null;
      CL diff = diffOf(ctx, d.cmp, d.scope, sp);
      if (diff == null) return null;
      int iy = stateIndex(node, d.cmp.yes), in = stateIndex(node, d.cmp.no);
      if (iy < 0 || in < 0) return null;
      double pt;
      // Without a pivot the probability is read directly. With one it is averaged over the pivot
      // grid, with cells cut where an atom of the difference crosses 0.
      if (sp.pivot == null) pt = truth(diff, d.cmp.op, Double.NaN);
      else {
        Pivoted pv = new Pivoted(sp.pivotGrid, diff);
        double[] br = pv.breaks(0);
        pt = sp.pivotGrid.integrate(y -> truth(diff, d.cmp.op, y), br, Double.POSITIVE_INFINITY);
      }
      // Results more than 1e-9 outside [0, 1] are refused; smaller overshoot is clamped.
      if (Double.isNaN(pt) || pt < -1e-9 || pt > 1 + 1e-9) return null;
      pt = Math.max(0, Math.min(1, pt));
      double[] out = new double[node.getExtendedStates().size()];
      // Using += means that yes and no naming the same state give it pt + (1 - pt) = 1.
      out[iy] += pt;
      out[in] += 1 - pt;
      return out;
    } catch (Throwable t) {
        dbg("refused: " + t);
        return null;
    }
  }

  /**
   * Returns {largest |mean| over the leaves, square root of their summed variances}, which report
   * uses to start its bracket search. The variance is floored at 1e-12, so the spread is never
   * below 1e-6; leaves with means -3 and 2 and variances 1 and 3 give {3, 2}.
   */
  private static double[] centre(Ctx ctx, Spec sp) {
    double m = 0, v = 0;
    for (ExtendedNode n : sp.leaves) {
      ExactTransforms.Law l = ctx.law(n, true);
      if (l == null) continue;
      if (!Double.isNaN(l.mean)) m = Math.max(m, Math.abs(l.mean));
      if (!Double.isNaN(l.var)) v += l.var;
    }
    return new double[] {m, Math.sqrt(Math.max(v, 1e-12))};
  }

  // Posterior laws of x and of its inputs given an observed state of a
  // comparative against a constant; pE is the probability of that evidence.
  static final class Truncation {
    /**
     * x is the posterior law of the compared node, inputs holds the posterior law of each of its
     * leaves, and pE is the probability of the observed state.
     */
    GLaw x;
    final Map<ExtendedNode, GLaw> inputs = new IdentityHashMap<>();
    double pE;
  }

  /**
   * Conditions node x on evidence that node e, a comparison of x with a constant, is in state obs.
   * It returns the probability of the evidence and the posterior laws of x and of each input, or
   * null.
   */
  static Truncation truncate(Ctx prior, ExtendedNode e, int obs, ExtendedNode x) {
    try {
      String cs = comparative(e);
      Cmp cmp = cs == null ? null : parseCmp(cs);
      if (cmp == null) return null;
      int iy = stateIndex(e, cmp.yes), in = stateIndex(e, cmp.no);
      if (iy < 0 || in < 0 || iy == in || (obs != iy && obs != in)) return null;
      boolean wantTrue = obs == iy;
      // x on one side, a constant on the other.
        String xid = x.getConnNodeId();
        String op; double c;
        // The comparison is rewritten with x on the left, so "3 < x" becomes x > 3.
        if (cmp.lhs.op == ID && cmp.lhs.id.equals(xid) && cmp.rhs.op == NUM) { op = cmp.op; c = cmp.rhs.num; }
        else if (cmp.rhs.op == ID && cmp.rhs.id.equals(xid) && cmp.lhs.op == NUM) { op = flip(cmp.op); c = cmp.lhs.num; }
        else return null;
      boolean below = op.startsWith("<"), closed = op.length() == 2;
      // Observing the no state negates the comparison: not (x < c) is x >= c, so the side flips
      // and strictness flips.
      if (!wantTrue) {below = !below; closed = !closed;}
      Def dx = define(prior, x);
      if (dx == null || dx.expr == null) return null;
      Spec sx = spec(prior, dx, null);
      if (sx == null || sx.pivot != null) return null;
      CL bx = body(prior, dx, sx, x);
      if (bx == null) return null;
      DoubleUnaryOperator F = t -> bx.cdf(t, Double.NaN);
      DoubleUnaryOperator FL = t -> bx.left(t, Double.NaN);
      double fc = F.applyAsDouble(c), fcl = FL.applyAsDouble(c);
      // Below closed is F(c), below strict is F(c-), above closed is 1 - F(c-), and above strict
      // is 1 - F(c).
      double pE = below ? (closed ? fc : fcl) : (closed ? 1 - fcl : 1 - fc);
      if (!(pE > 1e-300)) return null;
      final boolean bl = below, cl = closed;
      // Posterior cdf: below c it is min(F(t), P(E)) / pE; above c it is the mass past the
      // boundary. For example, below closed with F(0) = 0.4 and c = 0 gives 0.1/0.4 = 0.25 where
      // F(t) = 0.1, and 1 from 0 on.
      DoubleUnaryOperator post = t -> {
          double ft = F.applyAsDouble(t);
          double m = bl ? Math.min(ft, cl ? fc : fcl) : Math.max(0, ft - (cl ? fcl : fc));
          return m / pE;
      };
      DoubleUnaryOperator postL = t -> {
          double ft = FL.applyAsDouble(t);
          double m = bl ? Math.min(ft, cl ? fc : fcl) : Math.max(0, ft - (cl ? fcl : fc));
          return m / pE;
      };
      Truncation tr = new Truncation();
      tr.pE = pE;
      // x must have no pivot, so F and FL above are single evaluations at y = NaN.
      tr.x = report(post, postL, new double[0], centre(prior, sx), false);
      if (tr.x == null) return null;
      // Each input's posterior is the cumulative of the evidence probability
      // over its own grid, with that input as the pivot.
      for (ExtendedNode l : sx.leaves) {
        // Each leaf in turn is forced as the pivot; the evidence probability given that leaf's
        // value y is then pEl(y).
        Spec sl = spec(prior, dx, l);
        if (sl == null) return null;
        CL bl2 = body(prior, dx, sl, x);
        if (bl2 == null) return null;
        DoubleUnaryOperator pEl = y -> {
            double ft = bl2.cdf(c, y), ftl = bl2.left(c, y);
            return bl ? (cl ? ft : ftl) : (cl ? 1 - ftl : 1 - ft);
        };
        Grid g = sl.pivotGrid;
        Pivoted pv = new Pivoted(g, bl2);
        double[] br = pv.breaks(c);
        double tot = g.integrate(pEl, br, Double.POSITIVE_INFINITY);
        // The leaf-side total must match pE within 1e-7*max(pE, 1e-3); the two routes disagreeing
        // refuses the whole truncation.
        if (!(tot > 0) || Math.abs(tot - pE) > 1e-7 * Math.max(pE, 1e-3)) return null;
        Cumulative cum = new Cumulative(g, pEl, br, tot);
        // The same function serves as cdf and left cdf, so the input's posterior has no atoms.
        GLaw gl = report(cum::cdf, cum::cdf, new double[0],
                new double[] {Math.abs(sl.pivotLaw.mean), Math.sqrt(sl.pivotLaw.var)}, false);
        if (gl == null) return null;
        tr.inputs.put(l, gl);
      }
      return tr;
    } catch (Throwable t) {
        dbg("refused: " + t);
        return null;
    }
  }

  /**
   * Mirrors the operator when the operands swap sides; any other string is taken as ">=" and
   * mirrored to "<=".
   */
  private static String flip(String op) {
    switch (op) {
      case "<":
        return ">";
      case "<=":
        return ">=";
      case ">":
        return "<";
      default:
        return "<=";
    }
  }

  /**
   * Records the law under its table in BY_TABLE and returns the table, or null when there is none.
   */
  private static double[][] registered(GLaw g) {
    if (g == null || g.table == null) return null;
    BY_TABLE.put(g.table, new java.lang.ref.WeakReference<>(g));
    return g.table;
  }

  /**
   * Table of the law of map(X) for an atomless X and a strictly monotone map over X's support.
   * Adaptive Gauss-Kronrod cells give the moments and knot values, the density is f_X/|g'| by
   * change of variables, and exactCdf inverts the map by bisection. Any failure returns null.
   */
  static double[][] monotoneLaw(ExactTransforms.Law src, java.util.function.DoubleUnaryOperator map) {
    try {
      if (src == null || src.hasAtoms || !(src.hi > src.lo)) return null;
      final double lo = src.lo, hi = src.hi, span = hi - lo;
      java.util.List<double[]> cells = new java.util.ArrayList<>();
      for (int c = 0; c < 16; c++)
        cells.add(new double[] {lo + span * c / 16, lo + span * (c + 1) / 16});
      java.util.List<double[][]> done = new java.util.ArrayList<>();
      double eMean = 0, eSq = 0;
          // gs is the scale of |g| at the ends and at the mean, used to judge the moment errors;
          // the tiny addend keeps it non-zero.
          double gs = Math.max(Math.abs(map.applyAsDouble(lo)),
              Math.max(Math.abs(map.applyAsDouble(hi)), Math.abs(map.applyAsDouble(Double.isNaN(src.mean) ? 0.5 * (lo+hi) : src.mean)))) + 1e-300;
      for (int guard = 0; guard < 20000 && !cells.isEmpty(); guard++) {
          double[] cl = cells.remove(0);
        double a = cl[0], b = cl[1];
          double[] nd = GaussKronrod.nodes(a, b);
          double[] Fx = new double[15], gx = new double[15], fx = new double[15];
          for (int k = 0; k < 15; k++) {
              Fx[k] = src.cdf.applyAsDouble(nd[k]); gx[k] = map.applyAsDouble(nd[k]);
              if (Double.isNaN(gx[k]) || Double.isInfinite(gx[k])) return null; // poles and asymptotes are refused
          }
        double Fa = a <= lo ? 0 : src.cdf.applyAsDouble(a), Fb = b >= hi ? 1 : src.cdf.applyAsDouble(b);
        if (src.pdf != null) for (int k = 0; k < 15; k++) fx[k] = src.pdf.applyAsDouble(nd[k]);
        else { double[] d = GaussKronrod.derivative(a, b, Fx); for (int k = 0; k < 15; k++) fx[k] = Math.max(0, d[k]); }
          double[] v1 = new double[15], v2 = new double[15];
        for (int k = 0; k < 15; k++) { v1[k] = gx[k] * fx[k]; v2[k] = gx[k] * gx[k] * fx[k]; }
          double[] k1 = GaussKronrod.integrate(a, b, v1), k2 = GaussKronrod.integrate(a, b, v2);
          boolean fine = Fb - Fa <= 0.075 && Math.abs(k1[0] - k1[1]) <= 1e-11 * gs && Math.abs(k2[0] - k2[1]) <= 1e-11 * gs * gs;
        // A cell is split while its mass exceeds 0.075 or either moment is unconverged, unless it
        // is narrower than 1e-10 of the support.
        if (!fine && b - a > 1e-10 * span) { double m = 0.5 * (a + b); cells.add(0, new double[] {m, b}); cells.add(0, new double[] {a, m}); }
        else {
            // The moments are rescaled so the cell carries exactly its cdf mass Fb - Fa.
            double km = GaussKronrod.integrate(a, b, fx)[0], sc = km > 0 && Fb > Fa ? (Fb - Fa) / km : 1;
          eMean += k1[0] * sc; eSq += k2[0] * sc;
            // Record layout: {a, b, F(a), F(b), g(a), g(b)}, then the nodes, cdf values, map
            // values and density values.
            done.add(new double[][] {{a, b, Fa, Fb, map.applyAsDouble(a), map.applyAsDouble(b)}, nd, Fx, gx, fx});
        }
      }
      if (!cells.isEmpty()) return null;
      java.util.List<double[]> pts = new java.util.ArrayList<>();
      for (double[][] r : done) {
          double a = r[0][0], b = r[0][1];
          double[] dg = GaussKronrod.derivative(a, b, r[3]);
          double fa = src.pdf != null ? src.pdf.applyAsDouble(a) : Math.max(0, GaussKronrod.derivative(a, b, r[2])[15]);
        // Each point is {x, g(x), F(x), f(x), g'(x)}; the slope at a comes from entry 15 of the
        // derivative, and at b from entry 16.
        pts.add(new double[] {a, r[0][4], r[0][2], fa, dg[15]});
        for (int k = 0; k < 15; k++) pts.add(new double[] {r[1][k], r[3][k], r[2][k], r[4][k], dg[k]});
      }
      double[][] last = done.get(done.size() - 1);
      double fb = src.pdf != null ? src.pdf.applyAsDouble(last[0][1]) : 0;
      pts.add(new double[] {last[0][1], last[0][5], 1, fb, GaussKronrod.derivative(last[0][0], last[0][1], last[3])[16]});
      int n = pts.size();
      // The direction is judged from the two ends, and each step must strictly follow it, so a
      // flat stretch or a turning point refuses the map.
      boolean up = pts.get(n - 1)[1] > pts.get(0)[1];
      for (int i = 1; i < n; i++) {
          double d = pts.get(i)[1] - pts.get(i - 1)[1];
          if (up ? !(d > 0) : !(d < 0)) return null; // the map must be strictly monotone
      }
      double[] yx = new double[n], yF = new double[n], yf = new double[n];
      for (int i = 0; i < n; i++) {
          double[] q = pts.get(up ? i : n - 1 - i);
        // For a decreasing map the points are read backwards and F becomes 1 - F. The density
        // divides by |g'|, floored at 1e-300.
        yx[i] = q[1]; yF[i] = up ? q[2] : 1 - q[2]; yf[i] = q[3] / Math.max(Math.abs(q[4]), 1e-300);
      }
      // The ends are forced to 0 and 1, and a running maximum keeps the cdf non-decreasing.
      yF[0] = 0; yF[n - 1] = 1;
      for (int i = 1; i < n; i++) yF[i] = Math.max(yF[i], yF[i - 1]);
      ExactTransforms.LawSummary law = new ExactTransforms.LawSummary(yx, yF, yf);
      law.mean = eMean; law.var = Math.max(0, eSq - eMean * eMean);
      // A map that is affine over the source's window pulls the moments back
      // exactly; it is probed at the ends, the centre and a quarter point.
      final double g0 = map.applyAsDouble(lo), g1 = map.applyAsDouble(hi);
        final double xq = 0.5 * (lo + hi), gq = map.applyAsDouble(xq);
        final double beta =
            (g1 - g0) / (hi - lo);
      // When the map is affine at the two probes, the exact moments replace the quadrature ones:
      // g(x) = 3x+1 on [0,2] with mean 1 and variance 0.5 gives mean 4 and variance 4.5.
      if (!Double.isNaN(src.mean) && !Double.isNaN(src.var)
          && Math.abs(gq - (g0 + beta * (xq - lo))) <= 1e-12 * (Math.abs(g0) + Math.abs(g1))
          && Math.abs(map.applyAsDouble(lo + 0.25 * (hi - lo)) - (g0 + beta * 0.25 * (hi - lo))) <= 1e-12 * (Math.abs(g0) + Math.abs(g1))) {
        law.mean = g0 + beta * (src.mean - lo);
        law.var = beta * beta * src.var;
      }
      final boolean upF = up;
      // For y inside the range, bisects x over [lo, hi] until g(x) = y, then returns F_X(x), or 1
      // - F_X(x) for a decreasing map.
      java.util.function.DoubleUnaryOperator exactCdf = y -> {
          if (y <= yx[0]) return 0;
          if (y >= yx[n - 1]) return 1;
          double xa = lo, xb = hi;
          for (int it = 0; it < 200 && xb - xa > 1e-15 * (1 + Math.abs(xa) + Math.abs(xb)); it++) {
            double m = 0.5 * (xa + xb), gm = map.applyAsDouble(m);
            if (gm < y == upF) xa = m; else xb = m;
          }
          double fxv = src.cdf.applyAsDouble(0.5 * (xa + xb));
          return upF ? fxv : 1 - fxv;
      };
      return registered(fromLaw(law, exactCdf));
    } catch (Throwable t) {
        return null;
    }
  }

  /**
   * Law of c + Σ w_i X_i for independent atomless leaves. The terms are convolved left to right on
   * each next leaf's Grid, and the mean and variance are exact sums. A zero weight is refused
   * because KSum divides by it.
   */
  static double[][] sumLaw(double c, double[] w, ExactTransforms.Law[] leaves) {
    try {
      if (leaves == null || leaves.length < 2) return null;
      double mean = c, var = 0;
      for (int i = 0; i < leaves.length; i++) {
        if (leaves[i] == null || leaves[i].hasAtoms || w[i] == 0) return null;
        mean += w[i] * leaves[i].mean;
        var += w[i] * w[i] * leaves[i].var;
      }
      final double c0 = c;
      final double w0 = w[0];
      // The first term becomes w0*X0 + c, and each later leaf is convolved onto it.
      CL acc = new KAff(new KLeaf(leaves[0]), y -> w0, y -> c0);
      double[] centre = {Math.abs(mean), Math.sqrt(Math.max(var, 1e-300))};
      GLaw g = null;
      for (int i = 1; i < leaves.length; i++) {
        Grid gr = new Grid(leaves[i]);
        acc = new KSum(acc, gr, w[i], 0);
          final CL cur = acc;
          g =
            report(
                t -> cur.cdf(t, Double.NaN),
                t -> cur.left(t, Double.NaN),
                new double[0],
                centre,
                false,
                  cur.threadSafe());
                  if (g == null || g.fast.hasAtoms) return null;
                  // Every partial sum except the last is tabulated back into a single leaf, so the
                  // nesting never exceeds one KSum.
                  if (i + 1 < leaves.length) acc = new KLeaf(g.fast);
      }
      // A weighted sum's mean and variance are exact; the grid supplies shape only.
      g.mean = mean;
      g.var = var;
      if (g.law != null) {
          g.law.mean = mean;
          g.law.var = var;
      }
      if (g.table != null) g.table[4] = new double[] {mean, var};
      return registered(g);
    } catch (Throwable t) {
        return null;
    }
  }

    /**
     * Builds a GLaw for an atomless LawSummary: a 4096-cell table of cdf at right edges with the
     * pdf from differences, a fast law from the summary's piecewise cdf and pdf, and an exact law
     * from exactCdf.
     */
    private static GLaw fromLaw(ExactTransforms.LawSummary law, java.util.function.DoubleUnaryOperator exactCdf) {
    GLaw g = new GLaw();
    int n = law.x.length;
    double lo = law.x[0], hi = law.x[n - 1];
    g.mean = law.mean;
    g.var = law.var;
    g.law = law;
    final int N = 1 << 12; final double h = (hi - lo) / N;
    double[] fe = new double[N + 1];
    // The ends are forced to 0 and 1, and a running maximum keeps the tabulated cdf
    // non-decreasing.
    for (int i = 0; i <= N; i++) fe[i] = i == 0 ? 0 : i == N ? 1 : law.cdfAt(lo + i * h);
    for (int i = 1; i <= N; i++) fe[i] = Math.max(fe[i - 1], fe[i]);
    double[] cdfR = java.util.Arrays.copyOfRange(fe, 1, N + 1);
    double[] x = new double[N], pdf = new double[N];
    for (int i = 0; i < N; i++) { x[i] = lo + (i + 0.5) * h; pdf[i] = (fe[i + 1] - fe[i]) / h; }
    g.tabulated = ForwardSampler.tabulatedParams(lo, h, cdfR);
    g.table = new double[][] {x, pdf, cdfR, {1}, {law.mean, law.var}};
    g.fast = new ExactTransforms.Law(law::cdfAt, lo, hi, law.mean, law.var, false, false);
    g.fast.pdf = law::pdfAt;
    g.fast.piecewise = true;
    g.exact = new ExactTransforms.Law(exactCdf, lo, hi, law.mean, law.var, false, false);
    return g;
  }

  /**
   * Serial form: the 17 cdf samples of each cell are evaluated one after another.
   */
  static GLaw report(
      java.util.function.DoubleUnaryOperator F,
      java.util.function.DoubleUnaryOperator FL,
      double[] atomCands,
      double[] centre,
      boolean exactIsCheap) {
      return report(F, FL, atomCands, centre, exactIsCheap, false);
  }

    /**
     * Tabulates a law given its cdf F and left cdf FL. It finds point masses among the candidates,
     * brackets the continuous part between its 1e-12 and 1 - 1e-10 quantiles, and refines
     * Gauss-Kronrod cells until the survival integrals converge. It then builds knots, moments, a
     * 4096-cell table and either a plain law or an atom mixture.
     */
    static GLaw report(
            java.util.function.DoubleUnaryOperator F,
        java.util.function.DoubleUnaryOperator FL,
        double[] atomCands,
        double[] centre,
        boolean exactIsCheap,
        boolean parallel) {
    // A candidate counts as an atom when F - FL exceeds 1e-14; the TreeSet drops repeated
    // positions so no mass is counted twice.
    DList av = new DList(), am = new DList();
    double M = 0;
    TreeSet<Double> seen = new TreeSet<>();
    for (double c : atomCands)
      if (!Double.isNaN(c) && !Double.isInfinite(c) && seen.add(c)) {
        double m = F.applyAsDouble(c) - FL.applyAsDouble(c);
        if (m > 1e-14) {
          av.add(c);
          am.add(m);
          M += m;
        }
      }
    // With essentially all mass in atoms there is no continuous part to tabulate, and null is
    // returned.
    if (M >= 1 - 1e-12) return null;
    final double[] atV = Arrays.copyOf(av.v, av.n), atM = Arrays.copyOf(am.v, am.n);
    // The continuous cdf removes atoms at or below t and renormalises: F(t) = 0.7 with an atom of
    // 0.2 at 0 <= t gives (0.7-0.2)/0.8 = 0.625.
    final double cont = 1 - M;
    java.util.function.DoubleUnaryOperator Fc =
        t -> {
          double s = F.applyAsDouble(t);
          for (int i = 0; i < atV.length; i++) if (atV[i] <= t) s -= atM[i];
            return Math.max(0, Math.min(1, s / cont));
      };
    // Adaptive bracket + adaptive error-driven cell bisection.
    double c0 = centre[0], s0 = Math.max(centre[1], 1e-9 * (1 + Math.abs(c0)));
    // The bracket search starts from the centre; the spread is floored so a zero-variance centre
    // still moves.
    double lo = coarseQuantile(Fc, 1e-12, c0, s0), hi = coarseQuantile(Fc, 1 - 1e-10, c0, s0);
    if (Double.isNaN(lo) || Double.isNaN(hi) || !(hi > lo)) return null;
    // A bracket wider than 1e7 spreads plus |centre| is refused rather than tabulated.
    if (hi - lo > 1e7 * s0 + Math.abs(c0)) {
        dbg("report: runaway bracket " + lo + " .. " + hi);
        return null;
    }
    List<double[]> cells = new ArrayList<>();
    for (int c = 0; c < 8; c++)
      cells.add(new double[] {lo + (hi - lo) * c / 8.0, lo + (hi - lo) * (c + 1) / 8.0});
    List<double[]> done = new ArrayList<>();
    double span = hi - lo, sumMean = 0, sumSq = 0;
        Map<Double, Double> fmemo =
            new HashMap<>();
    java.util.function.DoubleUnaryOperator Fm = v -> fmemo.computeIfAbsent(v, Fc::applyAsDouble);
    // Split cells are pushed to the front, so the work is depth-first from left to right, and done
    // ends up sorted by x as the knot assembly below requires.
    for (int guard = 0; guard < 4000 && !cells.isEmpty(); guard++) {
      double[] cl = cells.remove(0);
      double a = cl[0], b = cl[1];
      double[] nd = GaussKronrod.nodes(a, b);
      double[] Fv = new double[15], sv = new double[15], xsv = new double[15];
      // The 15 nodes and the 2 endpoints are evaluated together, in parallel
      // when allowed; the memo is only read here and filled afterwards.
      double[] pts = java.util.Arrays.copyOf(nd, 17);
      double[] vals = new double[17];
      pts[15] = a; pts[16] = b;
      double lo0 = lo, hi0 = hi;
      java.util.stream.IntStream ix = java.util.stream.IntStream.range(0, 17);
      (parallel ? ix.parallel() : ix).forEach(idx -> {
          // Cell ends on the bracket take 0 and 1 exactly, so the tabulated cdf covers the full
          // probability range.
          if ((idx == 15 && pts[idx] <= lo0) || (idx == 16 && pts[idx] >= hi0)) {vals[idx] = idx == 15 ? 0 : 1; return;}
          Double h = fmemo.get(pts[idx]);
          vals[idx] = h != null ? h : Fc.applyAsDouble(pts[idx]);
      });
      // The memo is written only here, after the possibly parallel stage; the forced bracket ends
      // are left out so their exact 0 and 1 are not stored as ordinary values.
      for (int q = 0; q < 17; q++)
          if (!(q == 15 && a <= lo) && !(q == 16 && b >= hi)) fmemo.putIfAbsent(pts[q], vals[q]);
      double fa = vals[15], fb = vals[16];
      for (int k = 0; k < 15; k++) {
          // The second integrand uses x - lo so the squares stay near the bracket's width instead
          // of its position.
          Fv[k] = vals[k]; sv[k] = 1 - Fv[k]; xsv[k] = (nd[k] - lo) * sv[k];
      }
      double[] k1 = GaussKronrod.integrate(a, b, sv);
      double[] k2 = GaussKronrod.integrate(a, b, xsv);
      // A cell is accepted when it holds at most 0.15 of the probability and both integrals
      // converge relative to the span, or once it is narrower than 1e-9 of the span.
      boolean fine =
          fb - fa <= 0.15
              && qerr(Math.abs(k1[0] - k1[1]) / span) <= 1e-12
              && qerr(Math.abs(k2[0] - k2[1]) / (span * span)) <= 1e-12;
      if (!fine && b - a > 1e-9 * span) {
          double m = 0.5 * (a + b);
          cells.add(0, new double[] {m, b});
          cells.add(0, new double[] {a, m});
      } else {
          sumMean += k1[0];
          sumSq += k2[0];
        // Record layout: a, b, the 15 node cdf values, then Fc(a) and Fc(b).
        double[] rec = new double[19];
        rec[0] = a;
        rec[1] = b;
        System.arraycopy(Fv, 0, rec, 2, 15);
        rec[17] = fa;
        rec[18] = fb;
        done.add(rec);
      }
    }
    if (!cells.isEmpty()) return null;
      // Each accepted cell contributes its left end and 15 nodes, and hi closes the list.
      int n = done.size() * 16 + 1;
    double[] kx = new double[n], kF = new double[n], kf = new double[n];
    int ii = 0;
    double mono = 0;
    // A running maximum keeps the knot cdf non-decreasing across cells; densities come from
    // differentiating the node values and are clipped to zero.
    for (double[] rec : done) {
        double[] Fv = java.util.Arrays.copyOfRange(rec, 2, 17);
        double[] der = GaussKronrod.derivative(rec[0], rec[1], Fv);
        double[] nd = GaussKronrod.nodes(rec[0], rec[1]);
        kx[ii] = rec[0];
        mono = Math.max(mono, rec[17]);
        kF[ii] = mono;
        kf[ii] = Math.max(0, der[15]);
        ii++;
      for (int k = 0; k < 15; k++) {
          kx[ii] = nd[k];
          mono = Math.max(mono, Fv[k]);
          kF[ii] = mono;
          kf[ii] = Math.max(0, der[k]);
          ii++;
        }
    }
    // The last accepted cell ends at hi, so entry 16 of its derivative is the density at the final
    // knot.
    kx[ii] = hi;
    kF[ii] = 1;
        double[] lastF =
            java.util.Arrays.copyOfRange(done.get(done.size() - 1), 2, 17);
      kf[ii] = Math.max(0, GaussKronrod.derivative(done.get(done.size() - 1)[0], hi, lastF)[16]);
    kF[0] = 0;
    ExactTransforms.LawSummary law = new ExactTransforms.LawSummary(kx, kF, kf);
        // The accepted cells carry the resolved shape; they are attached to the law.
        List<double[]> pc = new ArrayList<>(), pe = new ArrayList<>();
        for (double[] rec : done) {
          pc.add(rec);
          pe.add(new double[] {rec[17], rec[18]});
        }

          ExactTransforms.attachCells(
        law,
        pc,
        pe,
        1);
    // For X ≥ lo, E[X - lo] = ∫ S and E[(X - lo)²] = 2 ∫ (x - lo) S. For a uniform law on [0,1]
    // that gives 1/2 and 1/3, so the variance is 1/12.
    double m1 = sumMean, m2 = 2 * sumSq;
    double meanC = lo + m1, varC = Math.max(0, m2 - m1 * m1);
    // The continuous part's moments are weighted by cont, and each atom adds its mass times its
    // value and squared value.
    double mean = cont * meanC, e2 = cont * (varC + meanC * meanC);
        for (int i = 0; i < atV.length; i++) {
            mean += atM[i] * atV[i];
            e2 += atM[i] * atV[i] * atV[i];
    }
    double var = Math.max(0, e2 - mean * mean);
    law.mean = meanC;
    law.var = varC;
    GLaw g = new GLaw();
    g.mean = mean;
    g.var = var;
      // A plain law exists only without atoms, and then it carries the full moments. With atoms,
      // contLaw holds the continuous part's own moments and cdf.
      g.law = atV.length == 0 ? law : null;
    if (g.law == null) {
        law.cdf = Fc;
        g.contLaw = law;
    }
    if (g.law != null) {
        law.mean = mean;
        law.var = var;
        law.cdf = Fc;
    }
        // The continuous cdf is tabulated at the right edges of 4096 equal cells, with the ends
        // forced to 0 and 1 and the values made non-decreasing.
        final int N = 1 << 12;
    double hh = (hi - lo) / N;
    double[] fe = new double[N + 1];
      for (int i = 0; i <= N; i++)
          fe[i] = i == 0 ? 0 : i == N ? 1 : law.cdfAt(lo + i * hh);
      for (int i = 1; i <= N; i++) fe[i] = Math.max(fe[i - 1], fe[i]);
      double[] cdfR = java.util.Arrays.copyOfRange(fe, 1, N + 1);
    g.tabulated = ForwardSampler.tabulatedParams(lo, hh, cdfR);
    double lo2 = lo, hi2 = hi;
    // The support reported by fast and exact widens to include any atom outside the bracket.
    for (double c : atV) {
        lo2 = Math.min(lo2, c);
        hi2 = Math.max(hi2, c);
    }
      // Without atoms the result is a single table; with them it is a mixture of the tabulated
      // continuous part, weight cont, and one Arithmetic point component per atom.
      if (atV.length == 0) {
          double[] x = new double[N], pdf = new double[N];
        for (int i = 0; i < N; i++) {
            x[i] = lo + (i + 0.5) * hh;
            pdf[i] = (fe[i + 1] - fe[i]) / hh;
      }
      g.table = new double[][] {x, pdf, cdfR, {1}, {mean, var}};
    } else {
        int k = atV.length;
        double[] w = new double[k + 1];
        String[] fam = new String[k + 1];
        double[][] prm = new double[k + 1][];
        boolean[] atom = new boolean[k + 1];
        w[0] = cont;
        fam[0] = "Tabulated";
        prm[0] = g.tabulated;
        for (int i = 0; i < k; i++) {
            w[i + 1] = atM[i];
            fam[i + 1] = "Arithmetic";
            prm[i + 1] = new double[] {atV[i]};
            atom[i + 1] = true;}
            g.mixture = new Mixture(w, fam, prm, atom);

      g.mixture.exactMoments = new double[] {mean, var};
    }
    // Rebuilds the total cdf from the summary: cont times the continuous cdf, plus atoms at or
    // below t; the strict version adds only atoms below t.
    java.util.function.DoubleUnaryOperator fast =
        t -> {
          double s = cont * law.cdfAt(t);
          for (int i = 0; i < atV.length; i++) if (atV[i] <= t) s += atM[i];
            return Math.min(1, s);
        };
    java.util.function.DoubleUnaryOperator fastL =
        t -> {
          double s = cont * law.cdfAt(t);
          for (int i = 0; i < atV.length; i++) if (atV[i] < t) s += atM[i];
            return Math.min(1, s);
    };
    boolean atoms = atV.length > 0;
    g.fast = new ExactTransforms.Law(fast, fastL, lo2, hi2, mean, var, atoms, false);
    if (!atoms) g.fast.pdf = law::pdfAt;
    g.fast.piecewise = true;
    // exact keeps the caller's own F and FL, the same functions whose atoms were measured above.
    g.exact = new ExactTransforms.Law(F, FL, lo2, hi2, mean, var, atoms, false);
    return g;
  }

  // Deterministic quantile probe: where does F first reach u?  NaN when the
  // bracket runs off to infinity.
  static double coarseQuantile(
      java.util.function.DoubleUnaryOperator F, double u, double c0, double s0) {
    // The bracket starts one spread either side of the centre.
    double lo = c0 - s0, hi = c0 + s0;
    // Each expansion step grows by a factor of √2 (s0, 1.41 s0, 2 s0, ...); reaching infinity
    // gives NaN.
    for (int g = 0; g < 2000 && F.applyAsDouble(lo) >= u; g++) {
      lo -= s0 * Math.pow(2, Math.min(g, 1000) * 0.5);
      if (Double.isInfinite(lo)) return Double.NaN;
    }
    for (int g = 0; g < 2000 && F.applyAsDouble(hi) < u; g++) {
      hi += s0 * Math.pow(2, Math.min(g, 1000) * 0.5);
      if (Double.isInfinite(hi)) return Double.NaN;
    }
    double w0 = hi - lo;
    // Bisection stops at 1e-7 of the bracket's width, so this is a coarse quantile, refined later
    // by the adaptive cells.
    for (int it = 0; it < 200 && hi - lo > 1e-7 * w0; it++) {
      double m = 0.5 * (lo + hi);
      if (F.applyAsDouble(m) >= u) hi = m;
      else lo = m;
    }
    return hi;
  }

  /**
   * Simpson's error falls by 16 when the step halves, so s1 + (s1 - s2)/15 removes that leading
   * error term.
   */
  private static double gradedSimpson(double[] sv, double[] tv, double[] dv, boolean second) {
    double s1 = gradedOnce(sv, tv, dv, 1, second), s2 = gradedOnce(sv, tv, dv, 2, second);
    return s1 + (s1 - s2) / 15.0;
  }

  /**
   * Simpson on samples spaced 1/N apart over a unit interval, with the integrand sv*dv, times 2tv
   * for the second moment.
   */
  private static double gradedOnce(
      double[] sv, double[] tv, double[] dv, int step, boolean second) {
    int N = sv.length - 1, n = N / step;
    // Simpson needs an even panel count; when it is odd, the last panel is left out.
    if (n % 2 == 1) n--;
    double hv = (double) step / N, s = 0;
    for (int i = 0; i <= n; i++) {
      int j = i * step;
      double v = sv[j] * dv[j] * (second ? 2 * tv[j] : 1);
      s += v * ((i == 0 || i == n) ? 1 : (i % 2 == 1 ? 4 : 2));
    }
    return s * hv / 3;
  }

  // Simpson integral of the survival (times 2t for the second moment), with
  // Richardson extrapolation against the half-resolution estimate.
  private static double richardsonSimpson(double[] fe, double h, boolean second) {
    int N = fe.length - 1;
    double s1 = simpson(fe, h, 1, second), s2 = simpson(fe, h, 2, second);
    return s1 + (s1 - s2) / 15.0;
  }

  /**
   * Integrates the survival 1 - fe, times 2t for the second moment, with t measured from the first
   * sample.
   */
  private static double simpson(double[] fe, double h, int step, boolean second) {
    int N = fe.length - 1, n = N / step;
    if (n % 2 == 1) n--; // Simpson takes an even panel count.
    double hh = h * step, s = 0;
    for (int i = 0; i <= n; i++) {
      double t = i * hh;
      double v = (1 - fe[i * step]) * (second ? 2 * t : 1);
      s += v * ((i == 0 || i == n) ? 1 : (i % 2 == 1 ? 4 : 2));
    }
    return s * hh / 3;
  }

  // Monotone cubic slopes (harmonic mean of neighbouring secants, zero at a
  // local extremum) for values on an equal knot spacing h.
  static double[] pchipSlopes(double[] y, double h) {
    // Needs at least two values; the end slopes are the one-sided secants.
    int n = y.length;
    double[] dl = new double[n - 1], d = new double[n];
    for (int i = 0; i + 1 < n; i++) dl[i] = (y[i + 1] - y[i]) / h;
    d[0] = dl[0];
    d[n - 1] = dl[n - 2];
    for (int i = 1; i + 1 < n; i++) {
      double a = dl[i - 1], b = dl[i];
      // Secants of opposite sign, or a zero one, give slope 0. Otherwise the slope is their
      // harmonic mean: secants 1 and 3 give 2*3/4 = 1.5.
      d[i] = (a * b <= 0) ? 0 : 2.0 * a * b / (a + b);
    }
    return d;
  }

  // Monotone Hermite CDF value at t on the knot grid lo+i h (i=0..n-1),
  // clamped to the bracketing knot values.
  static double pchip(double[] y, double[] d, double lo, double h, double t) {
    // Values are treated as a cdf: t at or below lo gives 0, and t at or beyond the last knot
    // gives 1.
    int n = y.length;
    if (t <= lo) return 0;
    double u = (t - lo) / h;
    int i = (int) Math.floor(u);
    if (i >= n - 1) return 1;
    double s = u - i, s2 = s * s, s3 = s2 * s;
    double v =
        (2 * s3 - 3 * s2 + 1) * y[i]
            + (s3 - 2 * s2 + s) * h * d[i]
            + (-2 * s3 + 3 * s2) * y[i + 1]
            + (s3 - s2) * h * d[i + 1];
    // Clamping to the two knot values keeps the interpolant inside that interval, so it cannot
    // overshoot.
    return Math.max(y[i], Math.min(y[i + 1], v));
  }
}
