/*
 * Builds and evaluates a multivariate normal proposal for part of a particle sampler's free
 * coordinates. build walks the node specs in list order and keeps a closed set g of nodes whose
 * distributions can be linearised in their Gaussian parents. finishBuild adds threshold sites from
 * observed comparative discrete nodes, and returns null (recording lastSkipReason) when nothing
 * links a free coordinate to an observed value. condition pushes moments through g node by node,
 * applies Kalman updates for observed values and a moment-matched update for each threshold site,
 * then factors the free block with Cholesky for draw and logDensity. Per-thread spec copies and a
 * per-thread one-entry cache let threads condition concurrently, and the cont entries written
 * during conditioning are restored afterwards.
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
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Logger;

final class GaussianWarmStart {

  static volatile boolean ON = true;

  /**
   * Upper bound on the non-observed Gaussianisable node count that finishBuild accepts; a larger
   * count makes build return null with a reason.
   */
  static volatile int MAX_FREE = 24;

  static final double SEQ_BYPASS_ESS = 0.01;

  static final AtomicInteger built = new AtomicInteger();

  static volatile double lastOneShotEss = Double.NaN;

  /**
   * Written by finishBuild just before each null return, so it describes the most recent refused
   * build; shared by all threads.
   */
  static volatile String lastSkipReason = "";

  /**
   * Number of nodes in g that are free and carry a free index, which is the dimension of the
   * proposal.
   */
  final int u;          
  /**
   * For proposal position q, the node's position in g.
   */
  final int[] uIdx;     
  /**
   * For proposal position q, the index into the sampler's free-coordinate vector.
   */
  final int[] freeOfU;  
  /**
   * Indexed by free coordinate; true where this proposal draws that coordinate. Every freeIdx in g
   * must be below nFree, or the constructor throws.
   */
  final boolean[] isGFree;
  final List<ForwardSampler.NodeSpec> g;
  /**
   * Per g position, the free index, or -1 for observed, deterministic or unindexed nodes.
   */
  final int[] gFree;    
  final int m;          
  final int nFree;
  /**
   * Half-space rows of length nFree+1: coefficients on free coordinates, then a constant at index
   * nFree. Conditioning treats each row as the event row·x + constant > 0.
   */
  final List<double[]> sites = new ArrayList<double[]>();

  final String describe;

  private final Eval eval;
  /**
   * Maps each node, by identity, to its position in g; a node listed twice keeps its later
   * position.
   */
  private final IdentityHashMap<ExtendedNode, Integer> gIndex = new IdentityHashMap<ExtendedNode, Integer>();

  /**
   * conditionImpl and affineMean write curBox on these specs, so each thread gets its own scratch
   * copies when copy succeeds.
   */
  private final ThreadLocal<List<ForwardSampler.NodeSpec>> localG;

  private GaussianWarmStart(List<ForwardSampler.NodeSpec> g, int nFree, Eval eval, String describe) {
    this(g, nFree, eval, describe, null);
  }

  /**
   * Two passes over g: the first counts free G nodes to size the arrays, and the second fills
   * them, so proposal positions follow g order.
   */
  private GaussianWarmStart(List<ForwardSampler.NodeSpec> g, int nFree, Eval eval, String describe,
                            Map<ExtendedNode, double[]> fallbackMoments) {
    this.g = g;
    this.eval = eval;
    this.nFree = nFree;
    this.describe = describe;
    this.fallbackMoments = fallbackMoments;
    m = g.size();
    final List<ForwardSampler.NodeSpec> gCopy = g;
    final Eval evalCopy = eval;
    // each thread works on its own copy of the node specs; falls back to the shared list
    localG = ThreadLocal.withInitial(() -> {
      try { return evalCopy.copy(gCopy); } catch (Exception e) { return gCopy; }
    });
    gFree = new int[m];
    int cnt = 0;
    for (int i = 0; i < m; i++) {
      ForwardSampler.NodeSpec s = g.get(i);
      gIndex.put(s.node, i);
      gFree[i] = (s.free && s.freeIdx >= 0) ? s.freeIdx : -1;
      if (gFree[i] >= 0) cnt++;
    }
    u = cnt;
    uIdx = new int[u];
    freeOfU = new int[u];
    isGFree = new boolean[nFree];
    int q = 0;
    for (int i = 0; i < m; i++) {
      if (gFree[i] >= 0) {
        uIdx[q] = i; 
        freeOfU[q] = gFree[i];
        isGFree[gFree[i]] = true; 
        q++;
      }
    }
  }

  /**
   * Families whose mean and variance conditionImpl can approximate; callers strip spaces first.
   * Arithmetic is listed even though moments has no case for it, because conditionImpl treats it
   * as a deterministic sum.
   */
  static boolean gaussianFamily(String fam) {
    switch (fam) {
      case "Normal":
      case "TNormal":
      case "Uniform":
      case "Gamma":
      case "LogNormal":
      case "Exponential":
      case "Beta":
      case "Binomial":
      case "Poisson":
      case "Arithmetic":
        return true;
      default: return false;
    }
  }

  /**
   * Parents are numbered 0..n-1 by connection id, and affineForm is asked for a linear form in
   * them. A node with no parents, or no parameter, counts as affine.
   */
  static boolean affineInParents(ForwardSampler.NodeSpec s, ForwardSampler.ParamEval pe) {
    if (s.parents == null || s.parents.isEmpty() || pe == null) return true;
    Map<String, Integer> idOf = new HashMap<String, Integer>();
    for (ExtendedNode pn : s.parents) idOf.put(pn.getConnNodeId(), idOf.size());
    return ForwardSampler.affineForm(pe.source(), idOf, idOf.size()) != null;
  }

  // the non-mean parameters must not mention any parent already in the Gaussian set
  private static boolean otherParamsClear(ForwardSampler.NodeSpec s, ForwardSampler.ParamEval[] prm,
                                          Set<ExtendedNode> inG) {
    // Scans parameters from index 1 onward for identifier tokens equal to a G parent's id, and any
    // match rejects the node. conditionImpl evaluates those parameters once, at the parents'
    // means, and linearises only the first. Example: a variance written as 0.1*X with X in G
    // returns false.
    if (prm == null || prm.length < 2 || s.parents == null || s.parents.isEmpty()) return true;
    Set<String> gIds = new HashSet<String>();
    for (ExtendedNode pn : s.parents) if (inG.contains(pn)) gIds.add(pn.getConnNodeId());
    if (gIds.isEmpty()) return true;
    Pattern ident = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    for (int k = 1; k < prm.length; k++) {
      if (prm[k] == null) continue;
      Matcher mt = ident.matcher(String.valueOf(prm[k].source()));
      while (mt.find()) {
        if (gIds.contains(mt.group())) return false;
      }
    }
    return true;
  }

  /**
   * dependsOnG marks nodes downstream of any G node. A node with a parent that is downstream of G
   * but not in G is skipped, because its mean would pass through a node the approximation cannot
   * represent. Example: A in G, discrete B child of A, C child of B: C is skipped.
   */
  static GaussianWarmStart build(List<ForwardSampler.NodeSpec> specs, int nFree,
                                 IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode,
                                 Eval eval) {
    List<ForwardSampler.NodeSpec> g = new ArrayList<ForwardSampler.NodeSpec>();
    Set<ExtendedNode> inG = Collections.newSetFromMap(new IdentityHashMap<ExtendedNode, Boolean>());
    Set<ExtendedNode> dependsOnG = Collections.newSetFromMap(new IdentityHashMap<ExtendedNode, Boolean>());
    for (ForwardSampler.NodeSpec s : specs) {
      boolean dep = false;
      if (s.parents != null) for (ExtendedNode pn : s.parents) {
        if (inG.contains(pn) || dependsOnG.contains(pn)) { dep = true; break; }
      }
      if (dep) dependsOnG.add(s.node);
      boolean parentsClosed = true;
      if (s.parents != null) for (ExtendedNode pn : s.parents) {
        if (!inG.contains(pn) && dependsOnG.contains(pn)) { parentsClosed = false; break; }
      }
      if (!parentsClosed) continue;
      int before = g.size();
      considerForG(s, g, inG);
      // Only accepted nodes join inG, which the closure test and otherParamsClear read for later
      // specs.
      if (g.size() > before) inG.add(s.node);
    }

    return finishBuild(g, specs, nFree, byNode, eval);
  }

  private static void considerForG(ForwardSampler.NodeSpec s, List<ForwardSampler.NodeSpec> g,
                                   Set<ExtendedNode> inG) {
        // A one-pass loop, so each continue rejects s.
        for (ForwardSampler.NodeSpec dummy : Collections.singletonList(s)) {
      if (s.discrete || s.fedInput || s.rankUidx >= 0) continue;       
      if (s.collapsed || s.layerPinned || s.absorbed || s.linearPivot || s.linearSolved) continue;
      if (s.summedParent != null) continue;                            
      // Stochastic nodes qualify when untruncated, of a Gaussian-compatible family, affine in
      // their first parameter, and free of G parents in the other parameters. A partitioned node
      // must meet this in every partition, and Arithmetic partitions are refused.
      if (s.free || s.observed) {
        if (s.truncated) continue;                                     
        if (s.partitioned) {
          if (s.partFam == null || s.partParams == null) continue;
          boolean ok = true;
          for (int c = 0; c < s.partFam.length && ok; c++) {
            String f = s.partFam[c];
            if (f == null || !gaussianFamily(f.replace(" ", ""))) { ok = false; break; }
            if ("Arithmetic".equals(f.replace(" ", ""))) { ok = false; break; }
            if (s.partParams[c] == null || s.partParams[c].length == 0 ||
                !affineInParents(s, s.partParams[c][0])) ok = false;
            if (ok && !otherParamsClear(s, s.partParams[c], inG)) ok = false;
          }
          if (!ok) continue;
        } else {
          if (s.family == null || s.params == null || s.params.length == 0
              || !gaussianFamily(s.family.replace(" ", "")) || !affineInParents(s, s.params[0])) continue;
          if (!otherParamsClear(s, s.params, inG)) continue;
        }
        g.add(s);
      } else if (s.arithmetic && !s.partitioned) {
        if (s.params == null || s.params.length == 0 || s.parents == null || s.parents.isEmpty()) continue;
        Map<String, Integer> idOf = new HashMap<String, Integer>();
        for (ExtendedNode pn : s.parents) idOf.put(pn.getConnNodeId(), idOf.size());
        if (ForwardSampler.affineForm(s.params[0].source(), idOf, idOf.size()) == null) continue;
        g.add(s);
      }
    }
  }

  private static GaussianWarmStart finishBuild(List<ForwardSampler.NodeSpec> g,
                                               List<ForwardSampler.NodeSpec> specs, int nFree,
                                               IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode,
                                               Eval eval) {
    // free counts every non-observed node in g, deterministic ones included.
    int obs = 0, free = 0;
    for (ForwardSampler.NodeSpec s : g) { if (s.observed) obs++; else free++; }
    // A provisional instance, built only to get isGFree for the site check. The returned instance
    // is rebuilt with its description and these sites.
    GaussianWarmStart w = new GaussianWarmStart(g, nFree, eval, "");
    // observed comparative discrete nodes become half-space threshold sites over the free Gaussian coordinates
    for (ForwardSampler.NodeSpec s : specs) {
      if (!s.discrete || !s.observed || !s.comparative || s.partitioned) continue;
      if (s.obsState < 0 || s.params == null || s.params.length == 0 || s.statesList == null
          || s.parents == null || s.obsState >= s.statesList.size()) continue;
      String obsName = ((ExtendedState) s.statesList.get(s.obsState)).getName().getShortDescription();
      List<double[]> half = new ArrayList<double[]>();
      if (!ForwardSampler.ifHalfSpaces(s.params[0].source(), obsName, s, byNode, nFree, half)) continue;
      boolean ok = !half.isEmpty();
      // Rows are kept only if every nonzero coefficient falls on a free coordinate this proposal
      // draws; otherwise all of that node's rows are dropped.
      for (double[] h : half)
        for (int j = 0; j < nFree && ok; j++) if (h[j] != 0 && !w.isGFree[j]) ok = false;
      // Each accepted comparative node counts as one observation, however many rows it produced.
      if (ok) { w.sites.addAll(half); obs++; }
    }
    boolean linked = !w.sites.isEmpty();
    if (!linked) {
      // Without sites, a "reads a free coordinate" flag is propagated down g in order, and the
      // proposal is linked only if some observed node reads one.
      Set<ExtendedNode> readsFree = Collections.newSetFromMap(new IdentityHashMap<ExtendedNode, Boolean>());
      for (ForwardSampler.NodeSpec s : g) {
        boolean reads = s.free;
        if (!reads && s.parents != null) for (ExtendedNode pn : s.parents)
          if (readsFree.contains(pn)) { reads = true; break; }
        if (reads) readsFree.add(s.node);
        if (reads && s.observed) { linked = true; break; }
      }
    }
    if (free == 0 || obs == 0 || g.size() < 2 || !linked) {
      lastSkipReason = free == 0 ? "no free Gaussianisable coordinate remains (the exact paths took them: island, region, linear system)"
          : obs == 0 ? "no observed Gaussianisable node or threshold site to condition on"
          : g.size() < 2 ? "fewer than two Gaussianisable nodes" : "no observed Gaussianisable node or threshold site reads a free Gaussianisable coordinate";
      return null;
    }
    if (free > MAX_FREE) {
      lastSkipReason = free + " free Gaussianisable coordinates, above the warm start's limit of "
                       + MAX_FREE + " (measured: the joint proposal over that many counts is degenerate against the exact likelihoods)";
      return null;
    }
    // Example: 5 nodes, 3 of them free, and 1 site give "5 Gaussianisable nodes (3 free, 2
    // observed, 1 threshold site)".
    StringBuilder sb = new StringBuilder();
    sb.append(g.size()).append(" Gaussianisable node").append(g.size() == 1 ? "" : "s")
      .append(" (").append(free).append(" free, ").append(g.size() - free).append(" observed")
      .append(w.sites.isEmpty() ? "" : ", " + w.sites.size() + " threshold site" + (w.sites.size() == 1 ? "" : "s"))
      .append(")");
    return new GaussianWarmStart(g, nFree, eval, sb.toString()).withSites(w.sites);
  }

  private GaussianWarmStart withSites(List<double[]> s) { sites.addAll(s); return this; }

  /**
   * params evaluates a parameter list against current continuous values and discrete states; copy
   * produces specs that a thread may mutate.
   */
  interface Eval {

    double[] params(ForwardSampler.ParamEval[] prm, Map<ExtendedNode, Double> cont,
                    Map<ExtendedNode, Integer> disc) throws Exception;

    List<ForwardSampler.NodeSpec> copy(List<ForwardSampler.NodeSpec> specs) throws Exception;
  }

  /**
   * Takes every interior node, with no family or closure checks. nFree is one past the largest
   * free index seen, so isGFree fits.
   */
  static GaussianWarmStart relaxation(List<ForwardSampler.NodeSpec> interior, Eval eval,
                                      Map<ExtendedNode, double[]> fallback) {
    int nFree = 0;
    for (ForwardSampler.NodeSpec s : interior)
      if (s.free && s.freeIdx >= 0) nFree = Math.max(nFree, s.freeIdx + 1);
    GaussianWarmStart w = new GaussianWarmStart(new ArrayList<ForwardSampler.NodeSpec>(interior), nFree, eval,
        interior.size() + " interior nodes (relaxation)", fallback);
    return w;
  }

  /**
   * Per-node {mean, variance}, used when a node's mean cannot be linearised or its family has no
   * moments. A non-null map also makes conditionImpl return per-node means and standard deviations
   * instead of a factor.
   */
  private final Map<ExtendedNode, double[]> fallbackMoments;

  /**
   * Conditions at the current maps without caching. The cont entries that conditionImpl wrote are
   * put back afterwards, or removed if they were absent, even when it throws.
   */
  Cond relaxAt(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
    List<ForwardSampler.NodeSpec> gl = localG.get();
    Double[] orig = new Double[m];
    for (int i = 0; i < m; i++) orig[i] = cont.get(g.get(i).node);
    try {
      return conditionImpl(null, null, cont, disc, gl);
    } finally {
      for (int i = 0; i < m; i++) {
        ForwardSampler.NodeSpec s = gl.get(i);
        if (orig[i] != null) { cont.put(s.node, orig[i]); s.curBox = orig[i]; } else cont.remove(s.node);
      }
    }
  }

  /**
   * In proposal mode, mu, lo and hi are per proposal position, L is the lower Cholesky factor of
   * the free covariance, and logDet is the sum of the logs of L's diagonal. logEv is the
   * accumulated log evidence. allMean and allSd are set only in relaxation mode, and mu and L then
   * stay null.
   */
  static final class Cond {
    double[] mu;     
    double[][] L;    
    double logDet;
    double[] lo, hi; 
    double logEv;
        double[] allMean;
    double[] allSd;
  }

  /**
   * Mixed-radix index over the partition parents, with a missing state counted as 0, clamped into
   * the partition range. Example: counts {2,3}, states {1,2}: (0*2+1)*3+2 = 5.
   */
  private static int comboOf(ForwardSampler.NodeSpec s, Map<ExtendedNode, Integer> disc) {
    int combo = 0;
    for (int i = 0; i < s.partParents.length; i++) {
      Integer st = disc.get(s.partParents[i]);
      combo = combo * s.ppCounts[i] + (st == null ? 0 : st.intValue());
    }
    return Math.max(0, Math.min(s.partFam.length - 1, combo));
  }

  // returns {mean, variance, support low, support high}, or null for an unsupported family
  private static double[] moments(String fam, double[] a, boolean truncated, int nativeArity) {
    // Normal's second parameter is read as the variance, LogNormal's as the log-scale standard
    // deviation; Gamma is shape then scale, and Exponential is a rate. Binomial and Poisson
    // variances get 0.25 added for the integer grid. Example: Uniform(2,8) gives mean 5, variance
    // 3.
    double mean, var;
    switch (fam) {
      case "Normal": mean = a[0]; var = a[1]; break;
      case "TNormal":
        mean = a[0]; var = a[1];
        // When bounds are given, the mean is clamped into them.
        if (a.length >= 4) mean = Math.max(a[2], Math.min(a[3], mean));
        break;
      case "Uniform":
        mean = 0.5 * (a[0] + a[1]); var = (a[1] - a[0]) * (a[1] - a[0]) / 12.0; break;
      case "Gamma": mean = a[0] * a[1]; var = a[0] * a[1] * a[1]; break;
      case "LogNormal":
        mean = Math.exp(a[0] + 0.5 * a[1] * a[1]);
        var = (Math.exp(a[1] * a[1]) - 1.0) * Math.exp(2.0 * a[0] + a[1] * a[1]); break;
      case "Exponential": mean = 1.0 / a[0]; var = 1.0 / (a[0] * a[0]); break;
      case "Beta": {
        double s = a[0] + a[1];
        mean = a[0] / s; var = a[0] * a[1] / (s * s * (s + 1.0)); break;
      }
      case "Binomial":
        mean = a[0] * a[1]; var = Math.abs(a[0] * a[1] * (1.0 - a[1])) + 0.25; break;
      case "Poisson": mean = a[0]; var = Math.abs(a[0]) + 0.25; break;
      default: return null;
    }
    double[] sup = ForwardSampler.familySupport(fam, a, truncated, nativeArity);
    double lo = sup == null ? Double.NEGATIVE_INFINITY : sup[0];
    double hi = sup == null ? Double.POSITIVE_INFINITY : sup[1];
    // Count families override the general support: Binomial on [0, n], Poisson on [0, infinity).
    if ("Binomial".equals(fam)) { lo = 0; hi = Math.max(0.0, a[0]); }
    if ("Poisson".equals(fam)) { lo = 0; hi = Double.POSITIVE_INFINITY; }
    // The variance is floored at 1e-9, so the innovation variance and the Cholesky later stay
    // positive.
    return new double[]{mean, Math.max(var, 1e-9), lo, hi};
  }

  /**
   * Single-entry memo per thread: the last key and its result.
   */
  private static final class Cache {
    double[] key;
    Cond cond;
  }
  private final ThreadLocal<Cache> cache = ThreadLocal.withInitial(Cache::new);

  Cond condition(double[] free, int[] dstate, Map<ExtendedNode, Double> cont,
                 Map<ExtendedNode, Integer> disc) throws Exception {
    // The key holds the free coordinates this proposal does not draw, then the discrete states;
    // example: nFree 5, u 3 and two states give length 4. The result is computed from cont and
    // disc, and free and dstate only form the key, so both must describe the same state.
    int nd = (dstate == null) ? 0 : dstate.length;
    // the conditioning depends only on the non-Gaussian free coordinates and the discrete states
    double[] key = new double[(nFree - u) + nd];
    int t = 0;
    for (int j = 0; j < nFree; j++) if (!isGFree[j]) key[t++] = free[j];
    for (int j = 0; j < nd; j++) key[t++] = dstate[j];
    Cache c = cache.get();
    // A null result is stored but never reused, because a hit needs a non-null cond.
    if (c.key != null && c.cond != null && Arrays.equals(c.key, key)) return c.cond;
    List<ForwardSampler.NodeSpec> gl = localG.get();
    Double[] orig = new Double[m];
    for (int i = 0; i < m; i++) orig[i] = cont.get(g.get(i).node);
    try {
      Cond cd = conditionImpl(free, dstate, cont, disc, gl);
      c.key = key; c.cond = cd;
      return cd;
    } finally {
      for (int i = 0; i < m; i++) {
        ForwardSampler.NodeSpec s = gl.get(i);
        if (orig[i] != null) { cont.put(s.node, orig[i]); s.curBox = orig[i]; } else cont.remove(s.node);
      }
    }
  }

  private Cond conditionImpl(double[] free, int[] dstate, Map<ExtendedNode, Double> cont,
                             Map<ExtendedNode, Integer> disc, List<ForwardSampler.NodeSpec> gl) throws Exception {
    // Each node is modelled as x_i = mu_i + sum_r C[i][r] e_r with independent e_r of variance
    // D1[r], so the joint covariance is C diag(D1) C^T.
    double[][] C = new double[m][m];
    double[] D1 = new double[m];
    double[] mu = new double[m];
    double[] obsR = new double[m];
    double[] supLo = new double[m], supHi = new double[m], coef = new double[m];
    // build the linear-Gaussian approximation node by node in topological order
    for (int i = 0; i < m; i++) {
      ForwardSampler.NodeSpec s = gl.get(i);
      String fam;
      ForwardSampler.ParamEval[] prm;
      if (s.partitioned) {
        int c = comboOf(s, disc);
        fam = s.partFam[c].replace(" ", ""); prm = s.partParams[c];
      } else { fam = s.family.replace(" ", ""); prm = s.params; }
      // cont already holds the earlier G nodes at their approximate means, so the parameters are
      // evaluated there.
      double[] a = eval.params(prm, cont, disc);
      Arrays.fill(coef, 0.0);
      double c0 = affineMean(s, prm[0], a[0], cont, disc, coef, gl);
      double[] fb = (fallbackMoments == null) ? null : fallbackMoments.get(s.node);
      // The fallback drops all parent coefficients, making the node independent of the rest of g.
      if (Double.isNaN(c0) && fb != null) {
        Arrays.fill(coef, 0.0); c0 = fb[0]; fam = "__fallback";
      }
      if (Double.isNaN(c0)) {
        StringBuilder sb = new StringBuilder("mean parameter could not be linearised (" + prm[0].source()
            + "); params " + Arrays.toString(a) + "; parents:");
        for (ExtendedNode pn : s.parents)
          sb.append(' ').append(pn.getConnNodeId()).append('=').append(cont.get(pn))
            .append(gIndex.containsKey(pn) ? "(g)" : "").append("/curBox=")
            .append(gIndex.containsKey(pn) ? g.get(gIndex.get(pn)).curBox : null);
        why(s, sb.toString());
        return null;
      }
      double[] mo;
      if ("__fallback".equals(fam)) {
                mo = new double[]{fb[0], fb[1] + 0.25, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
      } else if ("Arithmetic".equals(fam)) {
        // Arithmetic nodes take their mean through the coefficients and have no own noise. If
        // observed, the observation noise is abcEps squared, or 1e-9 when abcEps is not positive.
        mo = new double[]{c0, 0.0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        for (int q = 0; q < i; q++) if (coef[q] != 0) mo[0] += coef[q] * mu[q];
        if (s.observed) mo[1] = s.abcEps > 0 ? s.abcEps * s.abcEps : 1e-9;
      } else {
        double[] aa = a.clone();
        double meanIn = c0;
        for (int q = 0; q < i; q++) if (coef[q] != 0) meanIn += coef[q] * mu[q];
        // The linearised first parameter replaces the evaluated one before moments are taken.
        aa[0] = meanIn;
        mo = moments(fam, aa, s.truncated, s.nativeArity);
        if (mo == null && fb != null) {
          Arrays.fill(coef, 0.0); mo = new double[]{fb[0], fb[1] + 0.25, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        }
        if (mo == null) { why(s, "no moments for family " + fam); return null; }
        // Chain rule: coef holds d(first parameter)/d(parent), and multiplying by d(mean)/d(first
        // parameter) gives d(mean)/d(parent). Example: Exponential at rate 2 gives slope -0.25.
        double slope = meanSlope(fam, aa);
        for (int q = 0; q < i; q++) coef[q] *= slope;
      }
      mu[i] = mo[0];
      // Row i of C is the coefficient-weighted sum of earlier rows; coefficients at positions i
      // and above are ignored.
      for (int q = 0; q < i; q++) {
        if (coef[q] == 0) continue;
        for (int r = 0; r <= q; r++) C[i][r] += coef[q] * C[q][r];
      }
      // Non-arithmetic nodes add their own unit-loaded noise with variance D1[i]; arithmetic nodes
      // add none.
      if (!"Arithmetic".equals(fam)) C[i][i] = 1.0;
      D1[i] = "Arithmetic".equals(fam) ? 0.0 : mo[1];
      obsR[i] = "Arithmetic".equals(fam) ? mo[1] : 1e-9;
      supLo[i] = mo[2]; supHi[i] = mo[3];
      if (Double.isNaN(mu[i]) || Double.isInfinite(mu[i]))
        { why(s, "mean " + mu[i] + " at parameters " + Arrays.toString(a)); return null; }
      Double bx = mu[i];
      // Later nodes' parameters and finite differences see this node at its approximate mean.
      cont.put(s.node, bx);
      s.curBox = bx;
    }
    double[][] S = new double[m][m];
    for (int i = 0; i < m; i++) for (int j = 0; j <= i; j++) {
      double v = 0;
      for (int r = 0, top = Math.min(i, j); r <= top; r++) v += C[i][r] * C[j][r] * D1[r];
      S[i][j] = v; S[j][i] = v;
    }
    double[] mean = mu.clone();
    double logEv = 0;
    for (int i = 0; i < m; i++) {
      ForwardSampler.NodeSpec s = g.get(i);
      // Each observed node is a unit-row observation of its own value, and the log evidences of
      // successive updates add up.
      if (s.observed) {
        double[] row = new double[m]; row[i] = 1.0;
        logEv += update(mean, S, row, s.obsVal, obsR[i]);
      }
    }
    // condition on each threshold half-space by moment-matching the truncated projection
        for (double[] h : sites) {
      // The site's free-coordinate coefficients are moved onto the matching g positions; c is its
      // constant term.
      double[] row = new double[m]; double c = h[nFree];
      for (int q = 0; q < u; q++) row[uIdx[q]] = h[freeOfU[q]];
      double mg = c, vg = 0;
      for (int i = 0; i < m; i++) {
        if (row[i] == 0) continue;
        mg += row[i] * mean[i];
        for (int j = 0; j < m; j++) vg += row[i] * S[i][j] * row[j];
      }
      // A projection with no variance left carries no information and is skipped.
      if (!(vg > 1e-12)) continue;
      double sd = Math.sqrt(vg), alpha = -mg / sd;
      // z = P(row·x + c > 0) under the current Gaussian, and log z joins the evidence. Below
      // 1e-300 the floor is added and no update is made.
      double z = 1.0 - ForwardSampler.stdNormalCdf(alpha);
      if (z < 1e-300) { logEv += Math.log(1e-300); continue; }
      logEv += Math.log(z);
      double phi = Math.exp(-0.5 * alpha * alpha) / Math.sqrt(2.0 * Math.PI);
      double lam = phi / z;
      // Truncated-normal mean and variance of the projection, with the variance factor floored at
      // 1e-6.
      double mT = mg + sd * lam;
      double vT = vg * Math.max(1e-6, 1.0 + alpha * lam - lam * lam);
      // Dividing out the prior gives a Gaussian pseudo-observation with value nu/tau on row·x + c
      // and noise 1/tau; update's own evidence is dropped because log z was counted. Example: mg
      // 0, vg 1 give z 0.5, mT 0.798, vT 0.363, tau 1.75, value 1.25.
      double tau = 1.0 / vT - 1.0 / vg;
      if (!(tau > 1e-12)) continue;
      double nu = mT / vT - mg / vg;
      update(mean, S, row, nu / tau - c, 1.0 / tau);
    }
      Cond cd = new Cond(); cd.logEv = logEv;
    // Relaxation mode stops here, with every node's mean and standard deviation and no
    // factorisation.
    if (fallbackMoments != null) {
      cd.allMean = mean.clone();
      cd.allSd = new double[m];
      for (int i = 0; i < m; i++) cd.allSd[i] = Math.sqrt(Math.max(S[i][i], 0.0));
      return cd;
    }
    cd.mu = new double[u]; cd.lo = new double[u]; cd.hi = new double[u];
    double[][] P = new double[u][u];
    // Restricts the mean, support and covariance to the free G nodes, in proposal order.
    for (int q = 0; q < u; q++) {
      cd.mu[q] = mean[uIdx[q]]; cd.lo[q] = supLo[uIdx[q]]; cd.hi[q] = supHi[uIdx[q]];
      for (int r = 0; r < u; r++) P[q][r] = S[uIdx[q]][uIdx[r]];
    }
    // Cholesky of the free-coordinate covariance, growing the diagonal jitter on failure
    double jit = 1e-8;
    // Jitter is scaled by 1+|P_xx| and runs through 1e-8, 1e-6, 1e-4, 1e-2, 1 and 100 over the six
    // attempts; L and logDet restart each time.
    for (int attempt = 0; attempt < 6; attempt++, jit *= 100.0) {
      cd.L = new double[u][u]; cd.logDet = 0; boolean ok = true;
      for (int x = 0; x < u && ok; x++) for (int y = 0; y <= x; y++) {
        double sum = P[x][y] + (x == y ? jit * (1.0 + Math.abs(P[x][x])) : 0.0);
        for (int r = 0; r < y; r++) sum -= cd.L[x][r] * cd.L[y][r];
        if (x == y) {
          if (sum <= 0) { ok = false; break; }
          cd.L[x][x] = Math.sqrt(sum); cd.logDet += Math.log(cd.L[x][x]);
        } else cd.L[x][y] = sum / cd.L[y][y];
      }
      if (ok) return cd;
    }
    why(null, "Cholesky failed at every jitter");
    return null;
  }

  private static void why(ForwardSampler.NodeSpec s, String what) {
    Logger.logIfDebug("particle engine: warm start could not condition: "
        + (s == null ? "" : s.node.getConnNodeId() + ": ") + what);
  }

  // Kalman update of (mean, S) with the observation row . x = value under noise variance r; returns the log evidence
  private static double update(double[] mean, double[][] S, double[] row, double value, double r) {
    // Sr = S·row, and denom = r + row·S·row is the predictive variance of row·x. The gain Sr/denom
    // moves the mean, and Sr Sr^T/denom is removed from S. A non-positive or NaN denom leaves both
    // unchanged and returns 0.
    int m = mean.length;
    double[] Sr = new double[m];
    double denom = r;
    for (int i = 0; i < m; i++) {
      double v = 0;
      for (int j = 0; j < m; j++) if (row[j] != 0) v += S[i][j] * row[j];
      Sr[i] = v;
    }
    double pred = 0;
    for (int j = 0; j < m; j++) if (row[j] != 0) { pred += row[j] * mean[j]; denom += row[j] * Sr[j]; }
    if (!(denom > 0)) return 0.0;
    double resid = value - pred;
    for (int i = 0; i < m; i++) mean[i] += Sr[i] * resid / denom;
    for (int i = 0; i < m; i++) for (int j = 0; j < m; j++) S[i][j] -= Sr[i] * Sr[j] / denom;
    // Log normal density of value under N(pred, denom).
    return -0.5 * resid * resid / denom - 0.5 * Math.log(2.0 * Math.PI * denom);
  }

  /**
   * Derivative of each family's mean in moments with respect to its first parameter; unknown
   * families count as 1. Example: Gamma with scale 3 gives 3, and Beta(2,3) gives 3/25.
   */
  private static double meanSlope(String fam, double[] a) {
    switch (fam) {
      case "Normal":
      case "TNormal":
      case "Poisson": return 1;
      case "Uniform": return 0.5;
      case "Gamma": return a[1];
      case "LogNormal": return Math.exp(a[0] + 0.5 * a[1] * a[1]);
      case "Exponential": return -1.0 / (a[0] * a[0]);
      case "Beta": {
        double s = a[0] + a[1]; return a[1] / (s * s);
      }
      case "Binomial": return a[1];
      default: return 1;
    }
  }

  // affine coefficients of the mean parameter in its Gaussian parents: symbolic if possible, else central differences
  private double affineMean(ForwardSampler.NodeSpec s, ForwardSampler.ParamEval pe, double value,
                            Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
                            double[] coef, List<ForwardSampler.NodeSpec> gl) throws Exception {
    // Returns a constant and adds per-g-position coefficients into coef, so the first parameter is
    // approximated as c0 + sum coef*x. Parents outside g keep their cont values and fold into the
    // constant.
    if (s.parents == null || s.parents.isEmpty()) return value;
    Map<String, Integer> idOf = new HashMap<String, Integer>();
    List<ForwardSampler.NodeSpec> gp = new ArrayList<ForwardSampler.NodeSpec>();
    for (ExtendedNode pn : s.parents) {
      Integer gi = gIndex.get(pn);
      if (gi != null) { idOf.put(pn.getConnNodeId(), gp.size()); gp.add(gl.get(gi)); }
    }
    if (gp.isEmpty()) return value;
    double[] form = ForwardSampler.affineForm(pe.source(), idOf, gp.size());
    if (form != null) {
      boolean anyOther = false;
      for (ExtendedNode pn : s.parents) {
        // The symbolic form is used only if no non-G parent's id appears in the source; otherwise
        // central differences are used.
        if (gIndex.get(pn) == null && pe.source().contains(pn.getConnNodeId())) anyOther = true;
      }
      if (!anyOther) {
        // form holds one coefficient per G parent, in gp order, followed by the constant.
        for (int t = 0; t < gp.size(); t++) coef[gIndex.get(gp.get(t).node)] += form[t];
        return form[gp.size()];
      }
    }
    double c0 = value;
    for (ForwardSampler.NodeSpec p : gp) {
      Double base = cont.get(p.node);
      if (base == null) return Double.NaN;
      // The step is relative to the parent's scale with a 1e-4 floor; example: base 50 gives h
      // 0.005. Each parent is moved in cont and curBox, evaluated, and put back before the next.
      double h = Math.max(1e-4, 1e-4 * Math.abs(base.doubleValue()));
      cont.put(p.node, base + h); p.curBox = base + h;
      double up = pe.evalScalarHybrid(cont, disc);
      cont.put(p.node, base - h); p.curBox = base - h;
      double dn = pe.evalScalarHybrid(cont, disc);
      cont.put(p.node, base); p.curBox = base;
      if (Double.isNaN(up) || Double.isNaN(dn)) return Double.NaN;
      double slope = (up - dn) / (2.0 * h);
      // The intercept is shifted so that c0 + slope*base still equals the evaluated value.
      coef[gIndex.get(p.node)] += slope; c0 -= slope * base;
    }
    return c0;
  }

  /**
   * Computes x = mu + L z from standard normals and clamps it just inside the support; for lo 0
   * the clamped value is 1e-6. Only coordinates this proposal owns are written into free.
   */
  void draw(Cond cd, double[] free, Random rng) {
    double[] z = new double[u];
    for (int q = 0; q < u; q++) z[q] = rng.nextGaussian();
    for (int q = 0; q < u; q++) {
      double x = cd.mu[q];
      for (int r = 0; r <= q; r++) x += cd.L[q][r] * z[r];
      if (x < cd.lo[q]) x = cd.lo[q] + 1e-6 * (1.0 + Math.abs(cd.lo[q]));
      if (x > cd.hi[q]) x = cd.hi[q] - 1e-6 * (1.0 + Math.abs(cd.hi[q]));
      free[freeOfU[q]] = x;
    }
  }

  double logDensity(Cond cd, double[] free) {
    return localLogQ(cd, free, 0);
  }

  /**
   * Forward-solves L z = x - mu. The term at position q is the log density of coordinate q given
   * those before it, so summing from fromU gives the later block's density given the earlier one,
   * and fromU 0 gives the joint density.
   */
  double localLogQ(Cond cd, double[] free, int fromU) {
    double[] z = new double[u];
    double sum = 0.0;
    for (int q = 0; q < u; q++) {
      double v = free[freeOfU[q]] - cd.mu[q];
      for (int r = 0; r < q; r++) v -= cd.L[q][r] * z[r];
      z[q] = v / cd.L[q][q];
      if (q >= fromU)
        sum += -0.5 * z[q] * z[q] - Math.log(cd.L[q][q]) - 0.5 * Math.log(2.0 * Math.PI);
    }
    return sum;
  }

  /**
   * Position in g, or -1 for a node outside it.
   */
  int gIndexOf(ExtendedNode node) { Integer i = gIndex.get(node); return i == null ? -1 : i; }

  /**
   * Proposal position of a free index, or -1 if it is out of range or not drawn here; found by a
   * linear scan of freeOfU.
   */
  int uPosOf(int freeIdx) {
    if (freeIdx < 0 || freeIdx >= nFree || !isGFree[freeIdx]) return -1;
    for (int q = 0; q < u; q++) if (freeOfU[q] == freeIdx) return q;
    return -1;
  }
}
