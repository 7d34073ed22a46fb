package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Gamma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/** A whole network of conjugate pairs, solved exactly.
 *
 *  Every root carries a Normal, Gamma, Exponential or Beta(a, b, 0, 1) prior
 *  with constant parameters; each of its children reads it through a Normal,
 *  Poisson, Exponential, Gamma, Binomial, Geometric or NegativeBinomial
 *  density. The posterior is the family's, in closed form.
 *
 *  Each child's form against its parent is read by evaluating the
 *  expression at three settings of that parent; the form is accepted only
 *  if every channel agrees to near-exact match, so a reparametrised
 *  success probability (1 - p) is accepted and a wrong form is refused.
 *  The marginal likelihood is assembled from the same reading. */
final class ConjugateExact {

  private ConjugateExact() {
  }

  /** Family codes for the root and the child. */
  private static final int R_NORMAL = 1, R_GAMMA = 2, R_BETA = 3;
  private static final int K_NORMAL = 1, K_POISSON = 2, K_EXPONENTIAL = 3,
      K_GAMMA = 4, K_BINOMIAL = 5, K_GEOMETRIC = 6, K_NEGBIN = 7;

  /** A conjugate root: its prior, and where its posterior sits once the
   *  solve has updated on the children. */
  static final class Root {
    ExtendedNode node;
    String priorFam, postFam;
    double[] prior, postParams;
    int kind;
    final List<Child> children = new ArrayList<>();
  }

  /** A child whose density has a conjugate partner on the parent's line. */
  static final class Child {
    ExtendedNode node;
    boolean observed;
    double y;
    /** The generated form it was accepted by: mean = a*x + b with variance
     *  v, or rate = c*x, or (discrete) a possibly flipped success axis. */
    double a, b, v, c;
    int kind;
    boolean flip;
    double k;
    List<ParamEvalRef> evals;
    Map<ExtendedNode, Double> fixed;
  }

  /** A child's parameter evaluators together with its family name. */
  static final class ParamEvalRef {
    final ForwardSampler.ParamEval[] evals;
    final String fam;

    ParamEvalRef(ForwardSampler.ParamEval[] evals, String fam) {
      this.evals = evals;
      this.fam = fam;
    }
  }

  /** What a solve leaves behind for its draw: every root with its children
   *  and those children's readings. */
  static final class ConjDraw {
    final List<Root> roots;
    ConjDraw(List<Root> roots) {
      this.roots = roots;
    }
  }


  /** Equality up to a relative tolerance of 1e-9. */
  private static boolean nearlyEqual(double x, double y) {
    return Math.abs(x - y) <= 1e-9 * Math.max(1.0, Math.max(Math.abs(x), Math.abs(y)));
  }


  static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn,
      Scenario scenario, int nsIndex, Map<ExtendedNode, Double> contEv, int n,
      long seed) {
    return solve(pp, model, ebn, scenario, nsIndex, contEv, n, seed, Scope.whole());
  }

  /**
   * @return true if the conjugate road was taken, and named in place of the
   *     simulators. */
  static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn,
      Scenario scenario, int nsIndex, Map<ExtendedNode, Double> contEv, int n,
      long seed, Scope scope) {
    try {
      // The nodes and parents every gate reads come from the scope, not
      // from the whole-model topology.
      List<ExtendedNode> all = new ArrayList<>();
      for (Object no : scope.nodes(ebn)) {
        ExtendedNode en = (ExtendedNode) no;
        if (!(en instanceof ContinuousEN) || en instanceof RankedEN) {
          return refuse(ebn, en.getConnNodeId() + " is not a continuous or integer node");
        }
        // A fed input with a prior is a root in its own right. A fed input
        // without a prior has no law the closed form can use: refuse it.
        if (!((ContinuousEN) en).isSimulationNode()
            || (en.isConnectableInputNode() && scope.prior(en) == null)) {
          return refuse(ebn, en.getConnNodeId() + " is a static node or a fed input without an exact law");
        }
        if (en.getFunctionMode() != 1 || en.getCurrentNodeFunction() == null) {
          return refuse(ebn, en.getConnNodeId() + " has no single expression (a table or a partition)");
        }
        all.add(en);
      }
      if (all.size() < 2) {
        return refuse(ebn, "fewer than two nodes");
      }

      Map<ExtendedNode, Root> rootOf = new IdentityHashMap<>();
      List<Root> roots = new ArrayList<>();
      List<ExtendedNode> childNodes = new ArrayList<>();

      // A parentless node that is observed, or an Arithmetic node with a
      // constant expression, is a constant of the run.
      Map<ExtendedNode, Double> constants = new IdentityHashMap<>();

      // Roots and children purely from shape: a node with no parents is a
      // root (its prior read), a node with one free parent is a child.
      for (ExtendedNode en : all) {
        List<ExtendedNode> parents = new ArrayList<>();
        for (Object po : scope.parents(ebn, en)) {
          parents.add((ExtendedNode) po);
        }
        if (parents.isEmpty()) {
          Double kv = constantValue(en, contEv);
          if (kv != null) { constants.put(en, kv); continue; }
        }
        // A constant parent is injected into the child's evaluation rather
        // than counted: only non-constant parents count as free.
        List<ExtendedNode> free = new ArrayList<>();
        for (ExtendedNode pn : parents) {
          // Only a parentless constant is skipped, so a deterministic node that itself reads
          // parents still counts as free and can push the child past one free parent.
          if (scope.parents(ebn, pn).isEmpty() && constantValue(pn, contEv) != null) {
            continue;
          }
          free.add(pn);
        }
        // A node with parents that are all constant leaves free empty but parents non-empty, and
        // so is neither a root nor a child and falls to the refusal below.
        if (free.isEmpty() && parents.isEmpty()) {
          Root r = rootFor(en, scope.prior(en));
          if (r == null) {
            return refuse(ebn, en.getConnNodeId() + " is a root whose prior is not "
                + "Normal, Gamma, Exponential or Beta(a, b, 0, 1) with constant parameters");
          }
          rootOf.put(en, r);
          roots.add(r);
        } else if (free.size() == 1) {
          childNodes.add(en);
        } else {
          return refuse(ebn, en.getConnNodeId()
              + " reads " + free.size() + " unobserved parents");
        }
      }
      if (roots.isEmpty() || childNodes.isEmpty()) {
        return refuse(ebn, "no conjugate root with children");
      }
      for (ExtendedNode cn : childNodes) {
        ExtendedNode p = null;
        for (Object po : scope.parents(ebn, cn)) {
          // Exactly one non-constant parent remains by the shape pass, so this loop finds it; a
          // child whose parent is a constant-free child ends with no root below and is refused.
          if (!constants.containsKey((ExtendedNode) po)) {
            p = (ExtendedNode) po;
          }
        }
        Root r = rootOf.get(p);
        if (r == null) {
          return refuse(ebn, cn.getConnNodeId() + " reads a node that is itself a child");
        }
        if (!scope.children(ebn, cn).isEmpty()) {
          return refuse(ebn, cn.getConnNodeId() + " has children of its own");
        }
        Child c = childFor(cn, r, contEv, constants);
        if (c == null) {
          return refuse(ebn, cn.getConnNodeId() + " is not in conjugate shape with " + p.getConnNodeId());
        }
        r.children.add(c);
      }
      // Each root's posterior: conjugate-update on observed children only.
      // A root with no observed child keeps its prior in posterior form.
      for (Root r : roots) {
        if (!posterior(r)) {
          return refuse(ebn, r.node.getConnNodeId()
              + ": its children's families do not share one posterior form");
        }
      }

      // A predictive is needed for every unobserved child.
      Map<ExtendedNode, Object> predictive = new IdentityHashMap<>();
      for (Root r : roots) {
        for (Child c : r.children) {
          if (c.observed) continue;
          Object pr = predictive(r, c);
          if (pr == null) {
            return refuse(ebn, c.node.getConnNodeId() + ": no closed-form predictive");
          }
          predictive.put(c.node, pr);
        }
      }

      // Evidence = prod over roots of prior / posterior at the posterior
      // mean, times each observed child's likelihood there, times each
      // constant's prior at its value. A non-finite term leaves it unset.
      ForwardSampler fs = new ForwardSampler(1, 0L);

      double logZ = 0.0;
      for (Root r : roots) {
        double[] mv = ForwardSampler.familyMoments(r.postFam, r.postParams);
        double t = mv == null ? Double.NaN : mv[0];
        if (Double.isNaN(t)) {
          logZ = Double.NaN;
          break;
        }
        // The posterior mean is clamped into the open support, since the Beta density at 0 or 1
        // and the Gamma density at 0 can be infinite or undefined and would spoil the ratio.
        if (r.kind == R_BETA) t = Math.min(1.0 - 1e-9, Math.max(1e-9, t));
        if (r.kind == R_GAMMA) t = Math.max(1e-300, t);
        // Prior over posterior times likelihood at any one point equals the marginal likelihood by
        // Bayes' rule; the posterior mean is used only because it is a point where all densities
        // are finite.
        double lp = fs.logpdf(r.priorFam, r.prior, t)
            - fs.logpdf(r.postFam, r.postParams, t);
        for (Child c : r.children) {
          if (!c.observed) continue;
          lp += childLogLik(fs, c, t);
        }
        // A non-finite term leaves the evidence unset for the whole network rather than a partial
        // sum; the marginals are still written.
        if (Double.isNaN(lp) || Double.isInfinite(lp)) {
          logZ = Double.NaN;
          break;
        }
        logZ += lp;
      }
      if (!Double.isNaN(logZ)) {
        for (Map.Entry<ExtendedNode, Double> k : constants.entrySet()) {
          double lp = constPrior(fs, k.getKey(), k.getValue());
          if (Double.isNaN(lp) || Double.isInfinite(lp)) { logZ = Double.NaN; break; }
          logZ += lp;
        }
      }

      // Each constant is written as its own node, every particle its value.
      for (Map.Entry<ExtendedNode, Double> k : constants.entrySet()) {
        double[] cv = new double[n];
        Arrays.fill(cv, k.getValue());
        pp.writeContinuousMarginal(ebn, k.getKey(), nsIndex, cv, scenario);
        model.putParticleNodeExact(ebn.getId(), nsIndex, k.getKey().getId(),
            "conjugate", "ConjugateExact");
      }

      // Only now, with nothing left that can turn the road away, is anything
      // written: the marginals are then the answer, not the start of it.
      for (Root r : roots) {
        model.putParticleNodeExact(ebn.getId(), nsIndex, r.node.getId(),
            "conjugate", "ConjugateExact");
        pp.writeExactFamilyMarginal(ebn, r.node, nsIndex, r.postFam, r.postParams, scenario);

        model.putParticleExactFamily(ebn.getId(), nsIndex, r.node.getId(),
            r.postFam, r.postParams);

        for (Child c : r.children) {
          model.putParticleNodeExact(ebn.getId(), nsIndex, c.node.getId(),
              "conjugate", "ConjugateExact");
          if (c.observed) {
            double[] cv = new double[n];
            Arrays.fill(cv, c.y);
            pp.writeContinuousMarginal(ebn, c.node, nsIndex, cv, scenario);
          } else {
            Object pr = predictive.get(c.node);
            if (pr instanceof CountMarginal) {
              pp.writeCountMarginal(ebn, c.node, nsIndex, (CountMarginal) pr, scenario);
            } else {
              double[] np = (double[]) pr;
              pp.writeExactFamilyMarginal(ebn, c.node, nsIndex, "Normal", np, scenario);
              model.putParticleExactFamily(ebn.getId(), nsIndex, c.node.getId(),
                  "Normal", np);
            }
          }
        }
      }
      if (!Double.isNaN(logZ)) {
        model.putParticleLogEvidence(ebn.getId(), nsIndex, logZ);
      }

      // The draw is deferred: the roots, with their children and evaluators, are kept so particles
      // are produced later with this seed and count.
      model.putParticlePendingDraw(ebn, nsIndex, n, seed, new ConjDraw(roots));
      return true;
    } catch (Throwable t) {
      Logger.logIfDebug("conjugate network skipped for "
          + ebn.getName().getShortDescription() + ": " + t);
      return false;
    }
  }

  /** The value a deterministic node holds for the whole run, or null when it
   *  holds none this function can read. Evidence wins. */
  private static Double constantValue(ExtendedNode en, Map<ExtendedNode, Double> contEv) {
    // Evidence takes precedence over any expression, so an observed parentless node is constant
    // whatever its law.
    if (contEv.containsKey(en)) return contEv.get(en);
    try {
      ExtendedNodeFunction f = en.getCurrentNodeFunction();
      if (f == null || !"Arithmetic".equals(f.getName().replace(" ", ""))
          || f.getParameters().size() != 1) {
        return null;
      }
      ForwardSampler.ParamEval e = new ForwardSampler.ParamEval(
          String.valueOf(f.getParameters().get(0)), new ArrayList(), en);
      return (e.constant && !Double.isNaN(e.constDbl)) ? Double.valueOf(e.constDbl) : null;
    } catch (Throwable t) {
      return null;
    }
  }


  private static boolean refuse(ExtendedBN ebn, String why) {
    RouteLedger.refused("ConjugateExact", why);
    Logger.logIfDebug("conjugate network not taken for "
        + ebn.getName().getShortDescription() + ": " + why);
    return false;
  }

  // ---------------------------------------------------------------------
  // The root's prior
  // ---------------------------------------------------------------------

  private static Root rootFor(ExtendedNode en, Object[] fedPrior) throws Exception {
    // Read the family name and its constant parameters.
    String fam;
    double[] a;
    if (fedPrior != null) {
      // A fed root's law: the prior handed in for the input.
      fam = String.valueOf(fedPrior[0]).replace(" ", "");
      a = ((double[]) fedPrior[1]).clone();
    } else {
      ExtendedNodeFunction f = en.getCurrentNodeFunction();
      fam = f.getName().replace(" ", "");
      List<String> ps = new ArrayList<>();
      for (Object o : f.getParameters()) {
        ps.add(String.valueOf(o));
      }
      a = new double[ps.size()];
      for (int j = 0; j < a.length; j++) {
        ForwardSampler.ParamEval e = new ForwardSampler.ParamEval(ps.get(j), new ArrayList(), en);
        if (!e.constant || Double.isNaN(e.constDbl)) return null; // not constant
        a[j] = e.constDbl;
      }
    }
    Root r = new Root();
    r.node = en;
    r.priorFam = fam;
    r.prior = a;
    if ("Normal".equals(fam) && a.length == 2 && a[1] > 0) {
      r.kind = R_NORMAL;
    } else if ("Gamma".equals(fam) && a.length == 2 && a[0] > 0 && a[1] > 0) {
      r.kind = R_GAMMA;
    } else if ("Exponential".equals(fam) && a.length == 1 && a[0] > 0) {
      // Exponential(rate) is Gamma(1, scale 1/rate).
      r.kind = R_GAMMA;
    } else if ("Beta".equals(fam) && a.length == 4 && a[0] > 0 && a[1] > 0
        && a[2] == 0 && a[3] == 1) {
      r.kind = R_BETA;
    } else {
      return null;
    }
    return r;
  }

  /** A constant's prior log-likelihood at its value. Discrete families use
   *  their mass, other integer laws the mass of the unit window, continuous
   *  ones the density. */
  private static double constPrior(ForwardSampler fs, ExtendedNode c, double value) {
    try {
      if (c.getFunctionMode() != 1 || c.getCurrentNodeFunction() == null) {
        // No single expression: no prior to read.
        return Double.NaN;
      }
      ExtendedNodeFunction f = c.getCurrentNodeFunction();
      String fam = f.getName().replace(" ", "");
      if ("Arithmetic".equals(fam)) return 0.0;
      double[] a = new double[f.getParameters().size()];
      for (int j = 0; j < a.length; j++) {
        ForwardSampler.ParamEval e = new ForwardSampler.ParamEval(
            String.valueOf(f.getParameters().get(j)), new ArrayList(), c);
        if (!e.constant) return Double.NaN;
        a[j] = e.constDbl;
      }
      // An Integer node's likelihood is a mass; a Real node's is the
      // density at the point.
      if (c instanceof IntegerIntervalEN) {
        String fl = fam.toLowerCase();
        if ("uniform".equals(fl) && a.length >= 2) {
          // The bounds are widened by 1e-9 before rounding so a bound held as 2.9999999999 still
          // counts 3 in the window.
          double lo = Math.ceil(a[0] - 1e-9), hi = Math.floor(a[1] + 1e-9);
          if (value < lo - 1e-9 || value > hi + 1e-9) return Double.NEGATIVE_INFINITY;
          return -Math.log(hi - lo + 1);
        }
        if (fl.equals("binomial") || fl.equals("poisson")
            || fl.equals("negativebinomial") || fl.equals("geometric")
            || fl.equals("hypergeometric")) {
          // Discrete families: their mass directly.
          return fs.logpdf(fam, a, value);
        }
        // Other laws: the CDF difference over the unit cell.
        double mass = ForwardSampler.familyCdf(fam, a, value + 0.5)
            - ForwardSampler.familyCdf(fam, a, value - 0.5);
        return mass > 0 ? Math.log(mass) : Double.NEGATIVE_INFINITY;
      }
      return fs.logpdf(fam, a, value);
    } catch (Exception e) {
      return Double.NaN;
    }
  }

  // ---------------------------------------------------------------------
  // The child's form against the parent: generated, then checked
  // ---------------------------------------------------------------------

  private static Child childFor(ExtendedNode cn, Root r,
      Map<ExtendedNode, Double> contEv, Map<ExtendedNode, Double> constants) throws Exception {
    ExtendedNodeFunction f = cn.getCurrentNodeFunction();
    String fam = f.getName().replace(" ", "");
    List<String> ps = new ArrayList<>();
    for (Object o : f.getParameters()) ps.add(String.valueOf(o));

    // The parameters are evaluated with the parent and the constants bound.
    List<ExtendedNode> parents = new ArrayList<>();
    parents.add(r.node);
    for (ExtendedNode k : constants.keySet()) parents.add(k);
    ForwardSampler.ParamEval[] ev = new ForwardSampler.ParamEval[ps.size()];
    for (int j = 0; j < ev.length; j++) {
      ev[j] = new ForwardSampler.ParamEval(ps.get(j), parents, cn);
    }
    // Channel points are taken inside the parent's support: a success
    // probability is meaningless outside [0, 1].
    double t1 = r.kind == R_BETA ? 0.3 : 0.7;
    double t2 = r.kind == R_BETA ? 0.6 : 1.9;
    double t3 = r.kind == R_BETA ? 0.85 : 3.1;
    double[][] p = new double[3][ev.length];
    double[] ts = new double[] {t1, t2, t3};
    Map<ExtendedNode, Double> x = new HashMap<>(constants);
    for (int i = 0; i < 3; i++) {
      x.put(r.node, ts[i]);
      for (int j = 0; j < ev.length; j++) {
        p[i][j] = ev[j].evalScalar(x);
        if (Double.isNaN(p[i][j]) || Double.isInfinite(p[i][j])) return null;
      }
    }
    Child c = new Child();
    c.node = cn;
    c.fixed = constants;
    c.observed = contEv.containsKey(cn);
    c.y = c.observed ? contEv.get(cn) : Double.NaN;
    c.evals = new ArrayList<>();
    c.evals.add(new ParamEvalRef(ev, fam));
    boolean integer = cn instanceof IntegerIntervalEN;

    if ("Normal".equals(fam) && ps.size() == 2 && r.kind == R_NORMAL) {
      // Mean linear, variance constant: the Normal-Normal conjugate.
      double a = (p[1][0] - p[0][0]) / (t2 - t1);
      double b = p[0][0] - a * t1;
      if (!nearlyEqual(a * t3 + b, p[2][0])) {
        return null;
      }
      if (!nearlyEqual(p[0][1], p[1][1]) || !nearlyEqual(p[1][1], p[2][1]) || p[0][1] <= 0) {
        return null;
      }
      c.kind = K_NORMAL;
      c.a = a;
      c.b = b;
      c.v = p[0][1];
      return c;
    }
    if ("Poisson".equals(fam) && ps.size() == 1 && r.kind == R_GAMMA) {
      // Mean proportional to the parent: the Gamma-Poisson conjugate.
      double cc = p[0][0] / t1;
      if (cc <= 0 || !nearlyEqual(cc * t2, p[1][0]) || !nearlyEqual(cc * t3, p[2][0])) {
        return null;
      }
      c.kind = K_POISSON;
      c.c = cc;
      return c;
    }
    if ("Exponential".equals(fam) && ps.size() == 1 && r.kind == R_GAMMA) {
      // Rate proportional to the parent: the Gamma-Exponential conjugate.
      double cc = p[0][0] / t1;
      if (cc <= 0 || !nearlyEqual(cc * t2, p[1][0]) || !nearlyEqual(cc * t3, p[2][0])) {
        return null;
      }
      c.kind = K_EXPONENTIAL;
      c.c = cc;
      return c;
    }
    if ("Gamma".equals(fam) && ps.size() == 2 && r.kind == R_GAMMA) {
      // Shape constant, scale one over (c * parent): the Gamma-Gamma
      // conjugate (the rate gains c * y per observation).
      if (!nearlyEqual(p[0][0], p[1][0]) || !nearlyEqual(p[1][0], p[2][0]) || p[0][0] <= 0) {
        return null;
      }
      // Scale is one over c times the parent, so c is read off the first channel: a scale of 2 at
      // t1 = 0.7 gives c = 1 / 1.4, and the other two channels must then give 1 / (c * t2) and 1 /
      // (c * t3).
      double cc = 1.0 / (p[0][1] * t1);
      if (cc <= 0 || !nearlyEqual(1.0 / (cc * t2), p[1][1]) || !nearlyEqual(1.0 / (cc * t3), p[2][1])) {
        return null;
      }
      c.kind = K_GAMMA;
      c.k = p[0][0];
      c.c = cc;
      return c;
    }
    if (r.kind == R_BETA && integer) {
      // The three discrete children:
      //   Binomial(n, p)             -> Beta(a + y, b + n - y)
      //   Geometric(p)               -> Beta(a + 1, b + y - 1)
      //   NegativeBinomial(r, p)     -> Beta(a + r, b + y)
      // With 1 - p in place of p, successes and failures swap.
      int pi;
      if ("Binomial".equals(fam) && ps.size() == 2) {
        c.kind = K_BINOMIAL;
        pi = 1;
        c.k = p[0][0];
        if (!nearlyEqual(p[0][0], p[1][0]) || !nearlyEqual(p[1][0], p[2][0]) || c.k < 0) {
          return null;
        }
      } else if ("Geometric".equals(fam) && ps.size() == 1) {
        c.kind = K_GEOMETRIC;
        pi = 0;
      } else if ("NegativeBinomial".equals(fam) && ps.size() == 2) {
        c.kind = K_NEGBIN;
        pi = 1;
        c.k = p[0][0];
        if (!nearlyEqual(p[0][0], p[1][0]) || !nearlyEqual(p[1][0], p[2][0]) || c.k <= 0) {
          return null;
        }
      } else {
        return null;
      }
      // The flip test compares the success-probability channel with the parent itself and then
      // with one minus it; with t = 0.3, 0.6, 0.85 a channel reading 0.7, 0.4, 0.15 is the flipped
      // form, and any other reading is refused.
      if (nearlyEqual(p[0][pi], t1) && nearlyEqual(p[1][pi], t2) && nearlyEqual(p[2][pi], t3)) {
        c.flip = false;
      } else if (nearlyEqual(p[0][pi], 1.0 - t1) && nearlyEqual(p[1][pi], 1.0 - t2)
          && nearlyEqual(p[2][pi], 1.0 - t3)) {
        c.flip = true;
      } else {
        return null;
      }
      return c;
    }
    return null;
  }

  // ---------------------------------------------------------------------
  // The posterior, and the predictive
  // ---------------------------------------------------------------------

  /** The root's posterior family, fed by its observed children. Returns
   *  false for a shape the closed form does not know. */
  private static boolean posterior(Root r) {
    switch (r.kind) {
    case R_NORMAL: {
      // Normal-Normal over the parent, each child linear in it.
      double prec = 1.0 / r.prior[1], lin = r.prior[0] * prec;
      for (Child c : r.children) {
        if (!c.observed) continue;
        prec += c.a * c.a / c.v;
        lin += c.a * (c.y - c.b) / c.v;
      }
      r.postFam = "Normal";
      r.postParams = new double[] {lin / prec, 1.0 / prec};
      return true;
    }
    case R_GAMMA: {
      double shape, rate;
      if ("Exponential".equals(r.priorFam)) {
        shape = 1.0;
        rate = r.prior[0];
      } else {
        shape = r.prior[0];
        rate = 1.0 / r.prior[1];
      }
      for (Child c : r.children) {
        if (!c.observed) continue;
        switch (c.kind) {
        case K_POISSON:
          if (c.y < 0) return false;
          // Counts are rounded to the nearest integer, so a stored 2.9999999 adds 3 to the shape.
          shape += Math.rint(c.y);
          rate += c.c;
          break;
        case K_EXPONENTIAL:
          // Written as a negated test so a NaN observation is refused along with a negative one.
          if (!(c.y >= 0)) return false;
          shape += 1;
          rate += c.c * c.y;
          break;
        case K_GAMMA:
          if (!(c.y > 0)) return false;
          shape += c.k;
          rate += c.c * c.y;
          break;
        default:
          return false;
        }
      }
      r.postFam = "Gamma";
      // Gamma parameters are shape and scale here, so the rate built up is inverted on the way
      // out.
      r.postParams = new double[] {shape, 1.0 / rate};
      return true;
    }
    case R_BETA: {
      // Beta root, observed discrete children: successes to alpha,
      // failures to beta.
      double al = r.prior[0], be = r.prior[1];
      for (Child c : r.children) {
        if (!c.observed) continue;
        double y = Math.rint(c.y), s, f;
        switch (c.kind) {
        case K_BINOMIAL:
          if (y < 0 || y > c.k) return false;
          s = y;
          f = c.k - y;
          break;
        case K_GEOMETRIC:
          if (y < 1) return false;
          s = 1;
          f = y - 1;
          break;
        case K_NEGBIN:
          if (y < 0) return false;
          s = c.k;
          f = y;
          break;
        default:
          return false;
        }
        // Under the flipped form the child's successes are the root's failures, so the two counts
        // swap before being added.
        if (c.flip) {
          double t = s;
          s = f;
          f = t;
        }
        al += s;
        be += f;
      }
      r.postFam = "Beta";
      r.postParams = new double[] {al, be, 0, 1};
      return true;
    }
    }
    return false;
  }

  /** The child's predictive when it is unobserved: Normal for a Normal
   *  child of a Normal root, Beta-Binomial for a Binomial child of a Beta
   *  root, NegativeBinomial for a Poisson child of a Gamma root. */
  private static Object predictive(Root r, Child c) {
    if (r.kind == R_NORMAL && c.kind == K_NORMAL) {
      return new double[] {c.a * r.postParams[0] + c.b,
          c.a * c.a * r.postParams[1] + c.v};
    }
    if (r.kind == R_BETA && c.kind == K_BINOMIAL) {
      // Beta-Binomial: p(y) = C(k,y) B(y + al, k + be - y) / B(al, be),
      // computed in log-gamma so the factors do not overflow.
      double al = c.flip ? r.postParams[1] : r.postParams[0];
      double be = c.flip ? r.postParams[0] : r.postParams[1];
      // The trial count is rounded so the support is 0 to nn inclusive; the check on it being
      // non-negative was made when the child was accepted.
      int nn = (int) Math.rint(c.k);
      double[] vals = new double[nn + 1], probs = new double[nn + 1];
      double lb = logBeta(al, be);
      double sum = 0, mean = 0, ex2 = 0;
      for (int k = 0; k <= nn; k++) {
        double lp = logChoose(nn, k) + logBeta(k + al, nn - k + be) - lb;
        vals[k] = k;
        probs[k] = Math.exp(lp);
        sum += probs[k];
      }
      // Normalise before accumulating the moments.
      for (int k = 0; k <= nn; k++) {
        probs[k] /= sum;
        mean += vals[k] * probs[k];
        ex2 += vals[k] * vals[k] * probs[k];
      }
      return new CountMarginal(vals, probs, mean, Math.max(0, ex2 - mean * mean));
    }
    if (r.kind == R_GAMMA && c.kind == K_POISSON) {
      // NegativeBinomial(shape, q) with q = rate / (rate + c): the exact
      // predictive of a Gamma-Poisson, cut off far in the tail by the
      // moments.
      double shape = r.postParams[0], rate = 1.0 / r.postParams[1];
      // With Gamma shape s and rate r and Poisson mean c times the parent, the predictive is
      // NegativeBinomial(s, r / (r + c)); rate 2 and c = 2 give q = 0.5.
      double q = rate / (rate + c.c);
      double mean = shape * c.c / rate;
      double var = mean + mean * mean / shape;
      // The tail is cut eighteen standard deviations above the mean; mean 4 and variance 8 give hi
      // = ceil(4 + 18 * 2.83) + 1 = 56.
      int hi = (int) Math.ceil(mean + 18 * Math.sqrt(var)) + 1;
      if (hi > 5_000_000) return null; // support too wide to tabulate
      List<Double> vs = new ArrayList<>(), ps = new ArrayList<>();
      double sum = 0;
      for (int k = 0; k <= hi; k++) {
        double lp = Gamma.logGamma(shape + k)
            - Gamma.logGamma(k + 1.0)
            - Gamma.logGamma(shape)
            + shape * Math.log(q) + k * Math.log(1 - q);
        double pv = Math.exp(lp);
        // Terms of 1e-12 and below are dropped, and the rest renormalised, so the listed support
        // may skip values at either end.
        if (pv > 1e-12) {
          vs.add((double) k);
          ps.add(pv);
          sum += pv;
        }
      }
      double[] vals = new double[vs.size()], probs = new double[vs.size()];
      double m = 0, ex2 = 0;
      for (int i = 0; i < vals.length; i++) {
        vals[i] = vs.get(i);
        probs[i] = ps.get(i) / sum;
        m += vals[i] * probs[i];
        ex2 += vals[i] * vals[i] * probs[i];
      }
      // The variance is held at zero or above, since E[y^2] - mean^2 can round slightly below
      // zero.
      return new CountMarginal(vals, probs, m, Math.max(0, ex2 - m * m));
    }
    return null; // no closed-form predictive for the other pairs
  }

  private static double logBeta(double a, double b) {
    return Gamma.logGamma(a)
        + Gamma.logGamma(b)
        - Gamma.logGamma(a + b);
  }

  private static double logChoose(int n, int k) {
    return Gamma.logGamma(n + 1.0)
        - Gamma.logGamma(k + 1.0)
        - Gamma.logGamma(n - k + 1.0);
  }

  /** The child's likelihood at a point of the parent's support. */
  private static double childLogLik(ForwardSampler fs, Child c, double t) throws Exception {
    switch (c.kind) {
    case K_NORMAL:
      return fs.logpdf("Normal", new double[] {c.a * t + c.b, c.v}, c.y);
    case K_POISSON:
      return fs.logpdf("Poisson", new double[] {c.c * t}, c.y);
    case K_EXPONENTIAL:
      return fs.logpdf("Exponential", new double[] {c.c * t}, c.y);
    case K_GAMMA:
      return fs.logpdf("Gamma", new double[] {c.k, 1.0 / (c.c * t)}, c.y);
    case K_BINOMIAL:
      // A flipped Binomial(n, 1 - t) relabels t -> 1 - t.
      return fs.logpdf("Binomial",
          new double[] {c.k, c.flip ? (1.0 - t) : t}, c.y);
    case K_GEOMETRIC:
      return fs.logpdf("Geometric", new double[] {c.flip ? (1.0 - t) : t}, c.y);
    case K_NEGBIN:
      return fs.logpdf("NegativeBinomial",
          new double[] {c.k, c.flip ? (1.0 - t) : t}, c.y);
    }
    return Double.NaN;
  }

  // ---------------------------------------------------------------------
  // The draw
  // ---------------------------------------------------------------------

  /** Draws each root from its posterior, then each unobserved child from
   *  its own family with the parameters evaluated at the root's drawn
   *  value; constants and observed children are filled with their values. */
  static boolean draw(Model model, ExtendedBN ebn, int nsIndex, int n, long seed,
      ConjDraw cd) {
    try {
      ForwardSampler fs = new ForwardSampler(n, seed);
      // The rng is seeded apart from the sampler's own, but both follow the given seed, so a
      // repeated draw gives the same particles.
      Random rng = new Random(seed ^ 0x5DEECE66DL);
      Map<ExtendedNode, Double> x = new HashMap<>();
      for (Root r : cd.roots) {
        for (Child c : r.children) {
          // Constants are written once per child that holds them; every child carries the same
          // map, so the values written are the same.
          if (c.fixed != null) {
            for (Map.Entry<ExtendedNode, Double> k : c.fixed.entrySet()) {
              double[] kv = new double[n];
              Arrays.fill(kv, k.getValue());
              model.putParticleSampleValues(ebn.getId(), nsIndex, k.getKey().getId(), kv);
            }
          }
        }
        double[] rv = new double[n];
        for (int t = 0; t < n; t++) {
          rv[t] = fs.draw(r.postFam, r.postParams, rng);
        }
        model.putParticleSampleValues(ebn.getId(), nsIndex, r.node.getId(), rv);

        for (Child c : r.children) {
          double[] cv = new double[n];
          if (c.observed) {
            Arrays.fill(cv, c.y);
          } else {
            // Evaluate the stored parameter expressions at each drawn
            // point of the root and draw from the child's family.
            ParamEvalRef ref = c.evals.get(0);
            double[] a = new double[ref.evals.length];
            if (c.fixed != null) {
              // The constants are bound before the root's value so the child's expression sees
              // both, as it did when its form was read.
              x.putAll(c.fixed);
            }
            for (int t = 0; t < n; t++) {
              x.put(r.node, rv[t]);
              for (int j = 0; j < a.length; j++) {
                a[j] = ref.evals[j].evalScalar(x);
              }
              double v = fs.draw(ref.fam, a, rng);
              // An Integer node's particles are integer-valued.
              cv[t] = (c.node instanceof IntegerIntervalEN) ? Math.rint(v) : v;
            }
          }
          model.putParticleSampleValues(ebn.getId(), nsIndex, c.node.getId(), cv);
        }
      }
      return true;
    } catch (Throwable t) {
      Logger.logIfDebug("conjugate draw skipped: " + t);
      return false;
    }
  }
}
