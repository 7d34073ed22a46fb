package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.affine.ConsistentRange;
import uk.co.weltevik.minerva.util.nptgenerator.Function;

/**
 * Impossible-evidence detection for the particle engine.
 *
 * <p>The sweep walks the nodes in the given order and gives each one an
 * interval [lo, hi] computed from its function over the parents'
 * intervals; an observed node's interval collapses to {@code [e, e]}, so
 * downstream nodes are bounded at the observed value. An observation
 * outside its node's interval cannot be produced by the model. A node
 * function that cannot be analysed gives an unbounded interval.
 */
final class EvidenceSupport {
  /**
   * INF is not referenced; the code uses the Double constants directly.
   */
  private static final double INF = Double.POSITIVE_INFINITY;

  private EvidenceSupport() {
  }

  /** A proven-impossible observation and why. */
  static final class Impossible {
    final ExtendedNode node;
    final double value;
    /** The interval the node can take under the model. */
    final double lo;
    final double hi;
    final List<ExtendedNode> upstreamObserved;

    Impossible(final ExtendedNode node, final double value, final double lo, final double hi,
        final List<ExtendedNode> upstreamObserved) {
      this.node = node;
      this.value = value;
      this.lo = lo;
      this.hi = hi;
      this.upstreamObserved = upstreamObserved;
    }

    /** The user-facing abort message. */
    String message() {
      final StringBuilder sb = new StringBuilder("particle engine: the observation ")
          .append(name(node)).append(" = ").append(fmt(value))
          .append(" is impossible under the model");
      if (!upstreamObserved.isEmpty()) {
        sb.append(" and the observations upstream of it (");
        // The message names at most four upstream observations and ends with ", ..." when there
        // are more.
        for (int i = 0; i < upstreamObserved.size() && i < 4; i++) {
          if (i > 0) {
            sb.append(", ");
          }
          sb.append(name(upstreamObserved.get(i)));
        }
        if (upstreamObserved.size() > 4) {
          sb.append(", ...");
        }
        sb.append(')');
      }
      sb.append(": ").append(name(node)).append(" can only take values ");
      // Only one side can be infinite in a reported bound: an observation can't fall outside
      // (-inf, +inf), since the tolerance test is then always false.
      if (lo == Double.NEGATIVE_INFINITY) {
        sb.append("up to ").append(fmt(hi));
      } else if (hi == Double.POSITIVE_INFINITY) {
        sb.append("from ").append(fmt(lo)).append(" upwards");
      } else {
        sb.append("between ").append(fmt(lo)).append(" and ").append(fmt(hi));
      }
      sb.append(". No particle count changes this: check the observation or the model.");
      return sb.toString();
    }
  }

  /**
   * Throw when an observation is provably impossible; a failure of the
   * sweep itself is ignored.
   *
   * @throws PropagationException describing the first impossible observation
   */
  static void check(final ExtendedBN ebn, final List<ExtendedNode> order,
      final Map<ExtendedNode, Double> contEvidence) throws PropagationException {
    Impossible imp;
    try {
      imp = find(ebn, order, contEvidence);
    } catch (final Throwable t) {
      return;
    }
    if (imp != null) {
      throw new PropagationException(imp.message());
    }
  }

  /**
   * The first impossible observation in sweep order, or null when there is
   * no continuous evidence or every observation is possible.
   *
   * @throws Exception on a malformed model
   */
  static Impossible find(final ExtendedBN ebn, final List<ExtendedNode> order,
      final Map<ExtendedNode, Double> contEvidence) throws Exception {
    if (contEvidence == null || contEvidence.isEmpty()) {
      return null;
    }
    return pass(ebn, order, contEvidence, null);
  }

  /**
   * Per-node intervals [lo, hi] from the sweep; an observed node keeps the
   * interval it had before its observation was applied. Never throws: on a
   * failure, returns what was collected up to it.
   */
  static Map<ExtendedNode, double[]> bounds(final ExtendedBN ebn, final List<ExtendedNode> order,
      final Map<ExtendedNode, Double> contEvidence) {
    // Identity maps key on object identity, so lookups don't depend on how ExtendedNode defines
    // equals.
    final Map<ExtendedNode, double[]> out = new IdentityHashMap<ExtendedNode, double[]>();
    try {
      pass(ebn, order, contEvidence == null ? new HashMap<ExtendedNode, Double>() : contEvidence, out);
    } catch (final Throwable t) {
      // collected up to the failing node
    }
    return out;
  }

  /**
   * The sweep shared by {@link #find} (collect is null; stops at the first
   * impossible observation) and {@link #bounds} (records every interval
   * into collect and never reports an impossibility).
   */
  private static Impossible pass(final ExtendedBN ebn, final List<ExtendedNode> order,
      final Map<ExtendedNode, Double> contEvidence, final Map<ExtendedNode, double[]> collect) throws Exception {
    final Map<ExtendedNode, double[]> range = new IdentityHashMap<ExtendedNode, double[]>();
    final Map<ExtendedNode, List<ExtendedNode>> upstream = new IdentityHashMap<ExtendedNode, List<ExtendedNode>>();
      // order must list parents before children; a parent not yet visited has no range and is read
      // as unbounded in boundOf.
      for (final ExtendedNode node : order) {
        final List<ExtendedNode> parents = new ArrayList<ExtendedNode>();
        for (final Object o : ebn.getParentNodes(node)) {
          parents.add((ExtendedNode) o);
        }
        final List<ExtendedNode> up = new ArrayList<ExtendedNode>();
        for (final ExtendedNode p : parents) {
          final List<ExtendedNode> pu = upstream.get(p);
          if (pu != null) {
            for (final ExtendedNode u : pu) {
              if (!up.contains(u)) {
                up.add(u);
              }
            }
          }
          // up collects, without duplicates, every observed ancestor reachable through parents, so
          // the message can blame earlier evidence.
          if (contEvidence.containsKey(p) && !up.contains(p)) {
            up.add(p);
          }
        }
        double[] r = boundOf(ebn, node, parents, range);
        final Double obs = contEvidence.get(node);
        // A NaN observation is ignored entirely: it is neither tested nor clamped.
        if (obs != null && !Double.isNaN(obs)) {
          double v = obs;
          if (node instanceof IntegerIntervalEN) {
            // judge and bound integer-interval nodes at the rounded value
            v = Math.rint(v);
          }
          // The tolerance is relative above magnitude 1 and absolute below it. For v = 1e6 the
          // slack is 1e-3; for v = 0.5 it is 1e-9.
          final double tol = 1e-9 * Math.max(1d, Math.abs(v));
          // a parentless Arithmetic node is a placeholder and is not tested
          final boolean placeholder = parents.isEmpty() && isArithmetic(node);
          // With collect set, nothing is reported, so bounds always sweeps the whole order.
          if (!placeholder && collect == null && (v < r[0] - tol || v > r[1] + tol)) {
            return new Impossible(node, v, r[0], r[1], up);
          }
          // the observed value is what feeds downstream nodes
          if (collect != null) {
            // The pre-observation interval is recorded first, and the later containsKey check
            // keeps it from being overwritten by [v, v].
            collect.put(node, r);
          }
          // Downstream nodes are bounded by the observed point, not the prior interval, which
          // narrows them and can make later observations impossible.
          r = new double[] {v, v};
        }
        range.put(node, r);
        if (collect != null && !collect.containsKey(node)) {
          collect.put(node, r);
        }
        upstream.put(node, up);
      }
      return null;
  }

  /** True for a continuous node in function mode whose function is Arithmetic. */
  private static boolean isArithmetic(final ExtendedNode node) {
    try {
      final ExtendedNodeFunction enf = node.getCurrentNodeFunction();
      // Function mode 1 is the same test boundOf uses to analyse a node's function.
      return node instanceof ContinuousEN && node.getFunctionMode() == 1 && enf != null
          && "Arithmetic".equals(String.valueOf(enf.getName()).replace(" ", ""));
    } catch (final Throwable t) {
      return false;
    }
  }

  /** The interval of one node: ranked nodes are [0,1]; continuous nodes in
   *  function mode are bounded from their function over the parents'
   *  intervals; anything else is unbounded. */
  private static double[] boundOf(final ExtendedBN ebn, final ExtendedNode node,
      final List<ExtendedNode> parents, final Map<ExtendedNode, double[]> range) {
    if (node instanceof RankedEN) {
      return new double[] {0d, 1d};
    }
    if (node instanceof ContinuousEN && node.getFunctionMode() == 1) {
      final ExtendedNodeFunction enf = node.getCurrentNodeFunction();
      if (enf == null || enf.getParameters() == null) {
        return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
      }
      // parents without an interval are unbounded
      final Map<String, double[]> pb = new LinkedHashMap<String, double[]>();
      for (final ExtendedNode p : parents) {
        final double[] pr = range.get(p);
        pb.put(p.getConnNodeId(),
            pr == null ? new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY} : pr);
      }
      double[] r;
      final List params = enf.getParameters();
      final String fam = String.valueOf(enf.getName()).replace(" ", "");
      if ("Arithmetic".equals(fam)) {
        // Only the first parameter is read as the expression.
        r = exprBound(String.valueOf(params.get(0)), pb);
      } else {
        r = familySupport(fam, params, pb);
      }
      if (node instanceof IntegerIntervalEN) {
        // integer-interval supports are integers: widen to the grid
        r = new double[] {Math.floor(r[0]), Math.ceil(r[1])};
      }
      return r;
    }
    return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
  }

  /**
   * Interval bound of an arithmetic expression over the parents' intervals.
   * A literal bounds to itself; an expression that mentions a parent with
   * an unbounded interval is unbounded; otherwise the bound comes from
   * {@link ConsistentRange} over the bounded parents. Any failure gives an
   * unbounded interval.
   */
  private static double[] exprBound(final String expr, final Map<String, double[]> pb) {
    try {
      final String e = expr.trim();
      try {
        final double c = Double.parseDouble(e);
        return new double[] {c, c};
      } catch (final NumberFormatException nfe) {
        // not a literal: fall through to the range evaluation
      }
      // This loop only detects whether any parent is unbounded; it returns on its first hit, and a
      // fully bounded map goes straight to the evaluation below it.
      for (final double[] b : pb.values()) {
        if (!Double.isInfinite(b[0]) && !Double.isInfinite(b[1])) {
          continue;
        }
        // some parent is unbounded: evaluate over the bounded ones only
        final Map<String, double[]> finite = new LinkedHashMap<String, double[]>();
        for (final Map.Entry<String, double[]> en : pb.entrySet()) {
          if (!Double.isInfinite(en.getValue()[0]) && !Double.isInfinite(en.getValue()[1])) {
            finite.put(en.getKey(), en.getValue());
          }
        }
        for (final String id : pb.keySet()) {
          // A parent that is unbounded and actually appears in the expression makes the result
          // unbounded; unbounded parents it never mentions are dropped.
          if (!finite.containsKey(id) && mentions(e, id)) {
            return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
          }
        }
        return sane(ConsistentRange.bound(e, finite));
      }
      return sane(ConsistentRange.bound(e, pb));
    } catch (final Throwable t) {
      return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    }
  }

  /** A bound must be a comparable range: anything else (null, too short,
   *  NaN, lo > hi) is replaced by an unbounded interval. */
  private static double[] sane(final double[] r) {
    if (r == null || r.length < 2 || Double.isNaN(r[0]) || Double.isNaN(r[1]) || r[0] > r[1]) {
      return new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    }
    return r;
  }

  /** Word-boundary mention test: a plain substring test would match the
   *  id 'x' inside 'max'. */
  private static boolean mentions(final String expr, final String id) {
    // The search restarts at i+1, so overlapping matches are still tested. An empty id would match
    // at index 0 and loop over every position.
    for (int i = expr.indexOf(id); i >= 0; i = expr.indexOf(id, i + 1)) {
      final boolean before = i == 0 || !identChar(expr.charAt(i - 1));
      final int j = i + id.length();
      final boolean after = j >= expr.length() || !identChar(expr.charAt(j));
      if (before && after) {
        return true;
      }
    }
    return false;
  }

  private static boolean identChar(final char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * Support of a standard distribution family from its leading parameters,
   * intersected with the trailing truncation window {@code min,max} when the
   * function carries one.
   */
  private static double[] familySupport(final String fam, final List params,
      final Map<String, double[]> pb) {
    double[] r = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    final int n = params.size();
    boolean truncated = false;
    try {
      truncated = Function.carriesTruncationWindow(fam, n);
    } catch (final Throwable t2) {
      // treat as not truncated
    }
    // When a truncation window is carried, its min and max are the last two parameters and are
    // excluded from the family's own arity.
    final int arity = truncated ? n - 2 : n;
    switch (fam) {
      case "Uniform":
        if (arity >= 2) {
          // The lower end takes the low bound of the first parameter and the upper end the high
          // bound of the second, so parameters that depend on parents widen the support.
          r = new double[] {exprBound(p(params, 0), pb)[0], exprBound(p(params, 1), pb)[1]};
        }
        break;
      case "TNormal":
      case "TruncatedNormal":
        if (arity >= 4) {
          r = new double[] {exprBound(p(params, 2), pb)[0], exprBound(p(params, 3), pb)[1]};
        }
        break;
      case "Triangle":
      case "Triangular":
        if (arity >= 2) {
          r = new double[] {exprBound(p(params, 0), pb)[0], exprBound(p(params, 1), pb)[1]};
        }
        break;
      case "Beta":
      case "BetaPert":
        r = arity >= 4 ? new double[] {exprBound(p(params, 2), pb)[0], exprBound(p(params, 3), pb)[1]}
            : new double[] {0d, 1d};
        break;
      case "Binomial":
        if (arity >= 1) {
          // Binomial's upper end is the trial count's high bound, floored at 0 so a negative count
          // can't invert the range.
          r = new double[] {0d, Math.max(0d, exprBound(p(params, 0), pb)[1])};
        }
        break;
      case "Poisson":
      case "Exponential":
      case "Gamma":
      case "LogNormal":
      case "Weibull":
      case "ChiSquared":
      case "NegativeBinomial":
      case "Geometric":
      case "Hypergeometric":
        r = new double[] {0d, Double.POSITIVE_INFINITY};
        break;
      case "Pareto":
      case "GeneralisedPareto":
        if (arity >= 1) {
          r = new double[] {exprBound(p(params, 0), pb)[0], Double.POSITIVE_INFINITY};
        }
        break;
      default:
        break;
    }
    if (truncated) {
      final double[] lo = exprBound(p(params, n - 2), pb);
      final double[] hi = exprBound(p(params, n - 1), pb);
      // The window can only narrow the family support; an empty intersection gives lo > hi, which
      // sane turns into an unbounded interval.
      r = new double[] {Math.max(r[0], lo[0]), Math.min(r[1], hi[1])};
    }
    return sane(r);
  }

  private static String p(final List params, final int i) {
    return String.valueOf(params.get(i));
  }

  private static String name(final ExtendedNode n) {
    try {
      // Any failure reading the display name falls back to the connection id.
      return n.getName().getShortDescription();
    } catch (final Throwable t) {
      return n.getConnNodeId();
    }
  }

  private static String fmt(final double v) {
    if (Double.isInfinite(v)) {
      return v > 0d ? "+infinity" : "-infinity";
    }
    // Whole values under 1e15 print without a decimal point; larger ones use %.6g, since a long
    // cast there could show digits a double doesn't hold exactly.
    if (v == Math.rint(v) && Math.abs(v) < 1e15) {
      return String.valueOf((long) v);
    }
    return String.format(Locale.ROOT, "%.6g", v);
  }
}
