/*
 * Evaluates connected groups of integer-valued nodes exactly for a particle sampler. Given values
 * of the outside parents (the configuration), the group is summed out by variable elimination over
 * a single frontier factor, giving the log-likelihood of its observations, posterior marginals or
 * a joint draw. detectImpl finds the groups and gives each node a finite integer range from
 * bounds, prior draws, observation propagation and optional hints. It may fold single-reader root
 * discrete or ranked parents into rows, orders the nodes greedily and builds one instance per
 * group, with every per-node array reindexed to that order. compute results are memoised per
 * configuration key, and a traced run stores each step's frontier so that drawInterior and
 * posteriorMarginals can walk it backwards. Specs carry per-configuration state, so each thread
 * works on its own copy from specs(); views made by withRanges share that copy, the absorbed
 * parents and the row cache.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Built only through detect, detectAbsorbing and withRanges, because the constructor is private.
 * Every per-node array is indexed in elimination order. In instances built by detectImpl, each
 * entry of intParents[i] is smaller than i, since greedyOrder places a node only after all of its
 * interior parents.
 */
final class IntegerBackbone {
 /**
  * absorbed[i] lists the root parents that node i's rows are summed over, or is null when node i
  * has none. The outer array stays null until detectImpl sets it, so every reader checks both
  * levels.
  */
 Absorbed[][] absorbed;

/** Node-level evaluation the region delegates to. */
interface Kernel {
        /**
         * Returns specs a thread may change freely: bindCell writes family and params into a spec,
         * so sharing one list across threads would let one configuration overwrite another.
         */
        List<ForwardSampler.NodeSpec> copy(List<ForwardSampler.NodeSpec> interior) throws Exception;

        /** Distribution parameters of one node at a completed configuration. */
        double[] params(ForwardSampler.NodeSpec spec,
                        Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc)
                        throws Exception;

        /** Prior state probabilities of a discrete or ranked node. */
        double[] priorProbs(ForwardSampler.NodeSpec spec) throws Exception;

        /** log P(obs | params) - the body's pmf family. */
        double logpmf(ForwardSampler.NodeSpec spec, double[] params, double obs) throws Exception;

        /** Grid points per ranked state used when a ranked parent is absorbed. */
        int rankedGrid();
    }

 /** A root parent summed out inside the region instead of being sampled. */
 static final class Absorbed {
  final ExtendedNode node;
  final ForwardSampler.NodeSpec spec;
  final boolean ranked;
  /**
   * Number of states of the absorbed node; together with the grid width it sets how many
   * combinations combos() reports.
   */
  final int k;
  /**
   * Prior probability per state, or a one-hot vector on the observed state when the absorbed node
   * is observed.
   */
  final double[] prior;
  /**
   * For ranked nodes, gridValues[state][g] holds the point values each state is spread over; null
   * for plain discrete nodes.
   */
  final double[][] gridValues;

  Absorbed(ExtendedNode node, ForwardSampler.NodeSpec spec, boolean ranked, int k, double[] prior, double[][] gridValues) {
   this.node = node;
   this.spec = spec;
   this.ranked = ranked;
   this.k = k;
   this.prior = prior;
   this.gridValues = gridValues;
  }

  /**
   * Number of bindings this parent contributes to a mixed row. For example, a ranked node with k =
   * 3 and 5 grid points gives 15 combinations, while a discrete node with 3 states gives 3.
   */
  int combos() {
   return ranked ? (k * gridValues[0].length) : k;
  }

  /** Bind one state (and grid point) of the node into the bindings; returns its prior weight. */
  double bind(int c, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
   if (ranked) {
    // Splits c into a state and a grid point with the grid as the fast digit. For example, with g
    // = 4 and c = 9, st = 2 and gi = 1. The state's prior is shared equally over its grid points,
    // so the weight returned is prior[2] / 4. Both the value and the state are bound, so parameter
    // expressions and partition cells can each see the node.
    int g = gridValues[0].length, st = c / g, gi = c % g;
    ForwardSampler.putCont(spec, cont, gridValues[st][gi]); disc.put(node, st);
    return prior[st] / g;
   }
   // For a discrete node the combination index is the state itself, and its full prior is the
   // weight.
   disc.put(node, c); return prior[c];
  }

  /**
   * Recovers the state index from a combination index; it is used when an absorbed draw or
   * posterior mass is reported per state.
   */
  int stateOf(int c) { return ranked ? (c / gridValues[0].length) : c; }

  /**
   * A ranked combination maps to its grid value. A discrete one returns the state index as a
   * number, which is only written to the values array for ranked nodes.
   */
  double valueOf(int c) { return ranked ? gridValues[c / gridValues[0].length][c % gridValues[0].length] : c; }
 }

 /** True when the reader uses node only as a partition parent, never inside
     the parameters of its partitioned expressions. */
 static boolean readsAsLabelOnly(ForwardSampler.NodeSpec reader, ExtendedNode node) {
  // Only a partitioned reader that lists node among its partition parents can qualify; anything
  // else reports false.
  if (!reader.partitioned || reader.partParents == null) return false;
  boolean partition = false;
  for (ExtendedNode pp : reader.partParents) if (pp == node) partition = true;
  if (!partition) return false;
  // Any parameter text of any cell that names node's id as a whole token means the node's value
  // feeds a parameter, so false is returned. Any failure while reading the expressions also counts
  // as not label-only.
  try {
   String id = node.getConnNodeId();
   for (Object fObj : reader.node.getPartitionedExpressions()) {
    ExtendedNodeFunction f = (ExtendedNodeFunction) fObj;
    if (f == null || f.getParameters() == null) continue;
    for (Object pObj : f.getParameters()) if (mentionsId(String.valueOf(pObj), id)) return false;
   }
   return true;
  } catch (Throwable t) { return false; }
 }

 /**
  * Spec of each configuration and absorbed node. bindCell reads it to turn a continuous partition
  * parent's value into a bin through valHi, and views copy it so they select the same cells.
  */
 final IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> configSpec = new IdentityHashMap<>();

 /** Selects the partitioned family and parameters of the cell given by the
     partition parents' current states. */
 private static void bindCell(ForwardSampler.NodeSpec s, Map<ExtendedNode, Double> cont,
                       Map<ExtendedNode, Integer> disc,
                       IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> configSpec) {
  // Builds a mixed-radix cell index with the first partition parent as the slowest digit. For
  // example, with ppCounts {3, 2} and states 2 and 1 the index is (0*3 + 2)*2 + 1 = 5. Each state
  // is clamped to its parent's count, and the final index is clamped to the cell table.
  if (s.partitioned && s.partFam != null) {
   int combo = 0;
   for (int i = 0; i < s.partParents.length; i++) {
    ExtendedNode pp = s.partParents[i];
    Integer st = disc.get(pp);
    if (st == null) {
     // continuous parent: the state whose bin covers its value
     Double v = cont.get(pp);
     ForwardSampler.NodeSpec ps = configSpec.get(pp);
     if (v != null && ps != null && ps.valLo != null && ps.valHi != null) {
      st = ps.k - 1;
      for (int q = 0; q < ps.k; q++) if (v <= ps.valHi[q]) { st = q; break; }
     } else st = 0;
    }
    combo = combo * s.ppCounts[i] + Math.max(0, Math.min(s.ppCounts[i] - 1, st));
   }
   combo = Math.max(0, Math.min(s.partFam.length - 1, combo));
   // Overwrites the spec's current family and parameters in place, so s must be the calling
   // thread's own copy from specs(), and this call must come before the parameters are evaluated.
   s.family = s.partFam[combo]; s.params = s.partParams[combo];
   return;
  }
 }

 /**
  * Nodes folded into rows instead of being read from the configuration; views copy the list.
  */
 final List<ExtendedNode> absorbedNodes = new ArrayList<>();

 /**
  * Largest frontier, in cells, that an instance is built for. compute throws when a step would
  * exceed it, which logLikelihood turns into negative infinity.
  */
 static final long MAX_CELLS = 4_000_000L;
 /** Widest bounds range taken as given; wider or open ranges come from the prior draws. */
 static final int SOUND_STATES = 600;
 /**
  * Estimated operations per evaluation above which detectImpl first measures how often the prior
  * already reaches the observations.
  */
 static final long SKIP_OPS = 20_000L;
 /**
  * Share of prior draws with finite likelihood at or above which a costly group is left to the
  * sampler.
  */
 static final double REACH_FRACTION = 0.02;
 /**
  * Size above which the likelihood memo is cleared wholesale before the next value is stored.
  */
 private static final int CACHE_CAP = 200_000;

 /**
  * Outside parents in the order first met while scanning the interior. keyOf reads them in this
  * order, so two keys are comparable only within one instance.
  */
 final List<ExtendedNode> config;
 /**
  * touchSet is the same set object as configSet; both are identity sets over the configuration
  * nodes.
  */
 final Set<ExtendedNode> configSet, touchSet;
 /**
  * Observed interior values, keyed by node in interior order; toString reports its size.
  */
 final Map<ExtendedNode, Double> evidence;
 final List<ForwardSampler.NodeSpec> interior;
 final Set<ExtendedNode> interiorSet;
 /**
  * Inclusive integer range of each node; a value x sits at position x - lo[i] in rows and frontier
  * dimensions.
  */
 final int[] lo, hi;
 /**
  * Interior parents of node i as indices into interior; configuration and absorbed parents are not
  * listed here.
  */
 final int[][] intParents;
 /**
  * Number of interior children per node. A node with none never enters the frontier, and a parent
  * leaves the frontier when its count of unprocessed children reaches one at the child being
  * processed.
  */
 final int[] childCount;
 final boolean[] observed;
 /**
  * Observed values rounded to the nearest integer; only entries whose observed flag is set are
  * read.
  */
 final int[] obsVal;
 // source text of each node's parameter expressions
 final String[][] paramSource;
 final String[][][] cellSource; // [node][partition cell][parameter]
 final Linear[][] linear; // parameter j of node i; null when not a linear form
 final boolean[] linearNode; // node i: every parameter is a linear form
 /**
  * Supplies parameter evaluation, priors and the pmf for everything the linear fast path and the
  * Binomial and Poisson recurrences do not cover.
  */
 private final Kernel kernel;

 /** Posterior marginals of the interior and absorbed nodes at one configuration. */
 static final class Marginals {
  /**
   * interior[i] is a distribution over lo[i]..hi[i]; absorbed holds per-state distributions keyed
   * by node.
   */
  double[][] interior;
  final Map<ExtendedNode, double[]> absorbed = new LinkedHashMap<>();
  /**
   * Log of the evidence mass at the configuration, the same value compute returns.
   */
  double logZ;
 }

/**
 * Per-thread copy of the interior specs. It is not final because withRanges points a view at the
 * parent instance's holder, so both use one copy per thread.
 */
private ThreadLocal<List<ForwardSampler.NodeSpec>> local = new ThreadLocal<>();

/** Draws the interior at a completed configuration from its exact posterior
    (backward sampling through the elimination trace) and writes the values
    at particle p. */
void drawInterior(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
      java.util.Random rng, Map<ExtendedNode, double[]> values, int p) {
  // Same draw without recording absorbed states.
  drawInterior(cont, disc, rng, values, null, p);
 }

 /** Same, additionally recording the drawn state of each absorbed node when
     `states` is given. */
 void drawInterior(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
      java.util.Random rng, Map<ExtendedNode, double[]> values,
      Map<ExtendedNode, int[]> states, int p) {
  // Sampled values start at Integer.MIN_VALUE as a marker for nodes not drawn yet. On a cached
  // trace compute is not run, so observed values are written here; a fresh compute writes them
  // itself.
  try {
   int[] sampled = new int[interior.size()];
   java.util.Arrays.fill(sampled, Integer.MIN_VALUE);
   Key key = keyOf(cont, disc);
   // A trace is present when logLikelihood's caller or an earlier draw already evaluated this
   // configuration with tracing and the trace budget allowed storing it.
   List<Factor> trace = cachedTrace(key);
   if (trace != null) {
    for (int i = 0; i < interior.size(); i++) if (observed[i]) sampled[i] = obsVal[i];
   } else {
    // run the elimination traced; nothing is drawn when it loses all mass
    trace = new ArrayList<>();
    double lz = compute(cont, disc, trace, sampled);
    // The configuration has no mass, so nothing is written for particle p; the key is still
    // counted among distinct configurations.
    if (Double.isInfinite(lz)) {
     synchronized (finalKeys) { finalKeys.add(key); }
     return;
    }
    storeTrace(key, trace);
   }
   synchronized (finalKeys) { finalKeys.add(key); }
   // Walks the trace from the final frontier back to the first step. Each factor draws the
   // variables not yet fixed, weighted by its stored forward weight and by the node's probability
   // of its already drawn value, which yields a joint posterior draw.
   for (int k = trace.size() - 1; k >= 0; k--) sampleFactor(trace.get(k), sampled, rng, cont, disc);
   // nodes not drawn from the trace (summed-out leaves) are drawn forward
   List<ForwardSampler.NodeSpec> specs = specs();
   // Nodes never placed on a frontier (unobserved leaves) still hold the marker. Their parents
   // were drawn from the trace, so each is drawn forward from its own row given those values.
   for (int i = 0; i < interior.size(); i++) {
    if (sampled[i] != Integer.MIN_VALUE) continue;
    ForwardSampler.NodeSpec s = specs.get(i);
    // Non-linear parameter evaluation reads parent values from cont, so the drawn parent values
    // are bound before the row is built.
    for (int pi : intParents[i]) ForwardSampler.putCont(specs.get(pi), cont, sampled[pi]);
    if (absorbed != null && absorbed[i] != null) {
     // row mixed over the absorbed parents
     double[] row = mixedRow(i, s, sampled, cont, disc, new java.util.HashMap<>());
     double tot = 0; for (double rv : row) tot += rv;
     // Inverse-CDF pick on an unnormalised row. For example, with lo = 4, row [0.2, 0.5, 0.3] and
     // u = 0.6, the running sum reaches 0.7 at x = 5, so 5 is drawn. If rounding leaves u above
     // every partial sum, the top of the range is used.
     double u = rng.nextDouble() * tot, acc = 0; int v = hi[i];
     for (int x = lo[i]; x <= hi[i]; x++) { acc += row[x - lo[i]]; if (u <= acc) { v = x; break; } }
     sampled[i] = v; continue;
    }
    double[] a = params(i, s, sampled, cont, disc);
    if (!s.arithmetic) {
     double[] row = row(i, s, a);
     double tot = 0; for (double rv : row) tot += rv;
     double u = rng.nextDouble() * tot, acc = 0; int v = hi[i];
     for (int x = lo[i]; x <= hi[i]; x++) { acc += row[x - lo[i]]; if (u <= acc) { v = x; break; } }
     sampled[i] = v;
    } else sampled[i] = (int) Math.rint(a[0]);
   }
   // absorbed parents: draw a state combination given the drawn interior
   for (int i = 0; i < interior.size(); i++) {
    if (absorbed == null || absorbed[i] == null) continue;
    ForwardSampler.NodeSpec s = specs.get(i);
    for (int pi : intParents[i]) ForwardSampler.putCont(specs.get(pi), cont, sampled[pi]);
    int[] drawn = drawAbsorbed(i, s, sampled, cont, disc, rng);
    for (int q = 0; q < absorbed[i].length; q++) {
     Absorbed ab = absorbed[i][q]; int c = drawn[q];
     // states records the drawn state index; the values array gets a grid value only for ranked
     // parents.
     if (states != null) { int[] st = states.get(ab.node); if (st != null) st[p] = ab.stateOf(c); }
     if (ab.ranked) { double[] vv = values.get(ab.node); if (vv != null) vv[p] = ab.valueOf(c); }
    }
   }
   // Publishes the drawn values and binds them into cont, so later code for this particle sees the
   // interior at its drawn values.
   for (int i = 0; i < interior.size(); i++) {
    double[] arr = values.get(interior.get(i).node); if (arr != null) arr[p] = sampled[i];
    ForwardSampler.putCont(specs.get(i), cont, sampled[i]);
    // count draws within EDGE_BAND of a hinted edge
    if (hinted != null && hinted[i] && !observed[i] && (hintLo[i] && sampled[i] <= lo[i] + 2
        || hintHi[i] && sampled[i] >= hi[i] - 2)) edgeHits[i].incrementAndGet();
   }
   // Denominator for edgeHit; only successful posterior draws are counted.
   drawsMade.incrementAndGet();
  } catch (Throwable e) {
   // Only the first failure is logged; every failing draw falls back to forwardDraw for that
   // particle.
   if (drawFailuresLogged.getAndIncrement() < 1)
    Logger.log("particle engine: integer region interior draw failed ("
     + e + "); the interior is reported from a forward draw at each particle's configuration instead");
   forwardDraw(cont, disc, rng, values, p);
  }
 }

 private final AtomicInteger drawFailuresLogged = new AtomicInteger();

 /** Fallback: forward-samples the unobserved interior at the particle's
     configuration; observed nodes keep their observed values. */
 private void forwardDraw(Map<ExtendedNode, Double> cont,
      Map<ExtendedNode, Integer> disc, java.util.Random rng,
      Map<ExtendedNode, double[]> values, int p) {
  // Draws in index order, which puts parents before children. Observed nodes keep their values,
  // but the unobserved ones are drawn from their priors given the configuration, not conditioned
  // on the observations.
  try {
   List<ForwardSampler.NodeSpec> specs = specs();
   int m = interior.size();
   int[] sampled = new int[m];
   for (int i = 0; i < m; i++) {
    ForwardSampler.NodeSpec s = specs.get(i);
    if (observed[i]) sampled[i] = obsVal[i];
    else {
     for (int pi : intParents[i]) ForwardSampler.putCont(specs.get(pi), cont, sampled[pi]);
     // A node with absorbed parents gets no single parameter vector; a null here routes it to
     // mixedRow below.
     double[] a = (absorbed != null && absorbed[i] != null) ? null : params(i, s, sampled, cont, disc);
     if (a == null || !s.arithmetic) {
      double[] row = a == null ? mixedRow(i, s, sampled, cont, disc, new java.util.HashMap<>()) : row(i, s, a);
      double tot = 0; for (double rv : row) tot += rv;
      double u = rng.nextDouble() * tot, acc = 0; int v = hi[i];
      for (int x = lo[i]; x <= hi[i]; x++) { acc += row[x - lo[i]]; if (u <= acc) { v = x; break; } }
      sampled[i] = v;
     } else sampled[i] = (int) Math.rint(a[0]);
    }
    // Binding each node's value into cont after it is drawn lets later nodes' parameter
    // expressions read it.
    ForwardSampler.putCont(s, cont, sampled[i]);
   }
   for (int i = 0; i < m; i++) { double[] arr = values.get(interior.get(i).node); if (arr != null) arr[p] = sampled[i]; }
  } catch (Throwable e2) {
   Logger.logIfDebug("particle engine: integer region forward draw failed: " + e2);
  }
 }

 /**
  * The first call on a thread copies the interior specs through the kernel; later calls, including
  * those from views sharing local, return the same copy.
  */
 private List<ForwardSampler.NodeSpec> specs() throws Exception {
  List<ForwardSampler.NodeSpec> l = local.get();
  if (l == null) { l = kernel.copy(interior); local.set(l); }
  return l;
 }

 /**
  * Each configuration node contributes its continuous value when one is bound and not NaN,
  * otherwise its discrete state, otherwise NaN. Arrays.equals on double arrays compares bit
  * patterns, so NaN entries still match and an unbound node yields a stable key.
  */
 private Key keyOf(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
  double[] k = new double[config.size()];
  for (int i = 0; i < k.length; i++) {
   ExtendedNode c = config.get(i);
   Double v = cont.get(c);
   if (v != null && !Double.isNaN(v)) k[i] = v;
   else {
    Integer st = disc.get(c);
    k[i] = st == null ? Double.NaN : st;
   }
  }
  return new Key(k);
 }

 /** One traced elimination step: the frontier factor as it was before node
     was processed (node -1: the final frontier). */
 private static final class Factor {
  /**
   * One traced step. w is stored row-major with the last variable varying fastest, matching
   * strides(size); node is the interior index processed next, or -1 for the final frontier.
   */
  final int node; final int[] vars, size; final double[] w;
  Factor(int node, int[] vars, int[] size, double[] w) { this.node = node; this.vars = vars; this.size = size; this.w = w; }
 }

 /** Linear form c0 + sum(sign * term) over a node's parents: interior
     parents by index, other parents as configuration nodes. */
 static final class Linear {
  /**
   * Each term is either an interior parent (interiorIdx >= 0, configNode null) or a configuration
   * node (interiorIdx -1). The sign arrays hold +1 or -1 only, so a form has no scaling factors.
   */
  final double c0; final int[] sign, interiorIdx; final ExtendedNode[] configNode;
  Linear(double c0, int[] sign, int[] interiorIdx, ExtendedNode[] configNode) { this.c0 = c0; this.sign = sign; this.interiorIdx = interiorIdx; this.configNode = configNode; }

  /** One common linear map over a partitioned node's cells, or null. */
  static Linear consensus(String[][] cellSource, int j,
       List<ExtendedNode> parents, IdentityHashMap<ExtendedNode, Integer> idxOf) {
   // Every cell must parse, and all must agree on constant, signs, interior indices and
   // configuration nodes (by identity); otherwise the node has no single linear form for parameter
   // j.
   Linear first = null;
   for (String[] cell : cellSource) {
    Linear f = parse(cell[j], parents, idxOf);
    if (f == null) return null;
    if (first == null) first = f;
    else if (f.c0 != first.c0 || !java.util.Arrays.equals(f.sign, first.sign)
      || !java.util.Arrays.equals(f.interiorIdx, first.interiorIdx)) return null;
    else for (int k = 0; k < f.configNode.length; k++) if (f.configNode[k] != first.configNode[k]) return null;
   }
   return first;
  }

  /**
   * Accepts only sums and differences of numbers and parent ids: any character outside letters,
   * digits, '_', '.', '+' and '-' rejects the text. For example, "N - 3" with N at interior index
   * 0 gives c0 = -3, sign {1} and interiorIdx {0}, while "2*N" returns null.
   */
  static Linear parse(String src, List<ExtendedNode> parents, IdentityHashMap<ExtendedNode, Integer> idxOf) {
   if (src == null) return null;
   String t = src.replace(" ", "");
   if (t.isEmpty()) return null;
   for (int k = 0; k < t.length(); k++) { char c = t.charAt(k); if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '+' && c != '-') return null; }
   List<Integer> signs = new ArrayList<>(); List<Integer> ii = new ArrayList<>(); List<ExtendedNode> cn = new ArrayList<>();
   double c0 = 0; int pos = 0, sign = 1;
   while (pos < t.length()) {
    char c = t.charAt(pos);
    if (c == '+') { sign = 1; pos++; continue; }
    if (c == '-') { sign = -1; pos++; continue; }
    int end = pos;
    while (end < t.length() && t.charAt(end) != '+' && t.charAt(end) != '-') end++;
    String tok = t.substring(pos, end); pos = end;
    if (tok.isEmpty()) return null;
    // A token starting with a digit or a point is a constant and folds into c0 with the pending
    // sign.
    if (Character.isDigit(tok.charAt(0)) || tok.charAt(0) == '.') {
     try { c0 += sign * Double.parseDouble(tok); } catch (NumberFormatException e) { return null; }
    } else {
     ExtendedNode found = null;
     // Any other token must equal a parent's id exactly; an unknown name makes the text non-linear
     // and returns null.
     for (ExtendedNode pn : parents) if (pn.getConnNodeId().equals(tok)) { found = pn; break; }
     if (found == null) return null;
     Integer ix = idxOf.get(found);
     signs.add(sign); ii.add(ix == null ? -1 : ix);
     cn.add(ix == null ? found : null);
    }
    // The sign resets after each term, so only a sign written directly before a term applies to
    // it.
    sign = 1;
   }
   int[] sg = new int[signs.size()], ix = new int[ii.size()];
   ExtendedNode[] cnodes = new ExtendedNode[cn.size()];
   for (int k = 0; k < sg.length; k++) { sg[k] = signs.get(k); ix[k] = ii.get(k); cnodes[k] = cn.get(k); }
   return new Linear(c0, sg, ix, cnodes);
  }
 }

 /**
  * log-likelihood per configuration key, cleared wholesale once it exceeds CACHE_CAP.
  */
 private final ConcurrentHashMap<Key, Double> cache = new ConcurrentHashMap<>();
 // memo of logpmf-built rows, shared with range views
 private java.util.concurrent.ConcurrentHashMap<RowKey, double[]> rowCache = new java.util.concurrent.ConcurrentHashMap<>();
 /** Set on range views: they store no traces. */
 private boolean noTraceCache;
 private static final int ROW_CACHE_CAP = 200_000;

 /**
  * Hash of node index and parameter values, computed once; equality compares the parameter arrays
  * element by element.
  */
 private static final class RowKey {
  final int node; final double[] a; final int h;
  RowKey(int node, double[] a) { this.node = node; this.a = a; this.h = 31 * node + Arrays.hashCode(a); }
  public int hashCode() { return h; }
  public boolean equals(Object o) { return o instanceof RowKey && ((RowKey) o).node == node && java.util.Arrays.equals(((RowKey) o).a, a); }
 }

 // traces per configuration, for sampling after a likelihood evaluation
 private final ConcurrentHashMap<Key, List<Factor>> traceCache = new ConcurrentHashMap<>();

 // trace memory is bounded by cells, not entries
 private final AtomicLong traceCells = new AtomicLong();
 /**
  * Total stored frontier cells beyond which no more traces are kept.
  */
 private static final long TRACE_CACHE_CELLS = 30_000_000L;

 private List<Factor> cachedTrace(Key k) { return traceCache.get(k); }

 /**
  * A trace is kept only if its cells fit the remaining budget, and only the first trace stored for
  * a key adds to the count.
  */
 private void storeTrace(Key k, List<Factor> trace) {
  if (noTraceCache) return;
  long cells = 0; for (Factor f : trace) cells += f.w.length;
  if (traceCells.get() + cells > TRACE_CACHE_CELLS) return;
  if (traceCache.putIfAbsent(k, trace) == null) traceCells.addAndGet(cells);
 }

 /**
  * Query count, memo hits and total evaluation time in nanoseconds for toString.
  */
 final AtomicLong queries = new AtomicLong(), hits = new AtomicLong(), nanos = new AtomicLong();
 private final AtomicInteger failuresLogged = new AtomicInteger();

 /** Planner's estimate of the work of one evaluation. */
 long estimatedOps;

 /**
  * Ranges before evidence tightening and hints. familyRow builds rows over these wider ranges and
  * row() cuts them to lo..hi, so the rows share one normalisation across views.
  */
 int[] famLo, famHi; // ranges before tightening, over which family rows are built
 /** Nodes whose range came from the range pilot, and the sides it narrowed. */
 boolean[] hinted, hintLo, hintHi;
 /**
  * Per-node counts of draws that landed within two states of a side narrowed by a hint.
  */
 AtomicInteger[] edgeHits;
 final AtomicInteger drawsMade = new AtomicInteger();
 static final int EDGE_BAND = 2;
 /**
  * Share of draws near an edge above which edgeHit reports the range as too narrow; for example,
  * 1000 draws give a threshold of 5 hits.
  */
 static final double EDGE_FRACTION = 0.005;

 /** True when some hinted node had more than EDGE_FRACTION of the draws
     within EDGE_BAND of a narrowed edge; each such node is logged. */
 boolean edgeHit() {
  // Views and instances built without hints have null hinted arrays and never report an edge hit.
  if (hinted == null || edgeHits == null) return false;
  int n = drawsMade.get();
  if (n <= 0) return false;
  boolean hit = false;
  for (int i = 0; i < hinted.length; i++)
   if (hinted[i] && edgeHits[i].get() > EDGE_FRACTION * n) {
    Logger.log("particle engine: integer region draws reached the edge of the pilot's range at "
     + interior.get(i).node.getConnNodeId() + " [" + lo[i] + ".." + hi[i] + "] in " + edgeHits[i].get()
     + " of " + n + " particles - the pilot's support may have cut the posterior there; the attempt is"
     + " rerun without these ranges");
    hit = true;
   }
  return hit;
 }

 /**
  * Configuration nodes read by two or more interior nodes; absorbed nodes are removed from it.
  */
 final Set<ExtendedNode> sharedConfig = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
 /**
  * Tail probability for the family quantiles used by soundRangesAt.
  */
 static final double RANGE_TAIL = 1e-15;
 /**
  * Log-likelihood gap below the best parent value past which soundRangesAt trims parent states.
  */
 static final double RANGE_LIK_RATIO_LOG = -69.0;

 /** A view of this region over other ranges, sharing topology, absorbed
     parents, per-thread specs and the row cache. */
 IntegerBackbone withRanges(int[] newLo, int[] newHi) {
  // The constructor rebuilds observation flags, parameter sources and linear forms from the same
  // specs and topology, while the new ranges replace lo and hi. Hint and edge arrays are not
  // copied, so a view's edgeHit is always false.
  IntegerBackbone v = new IntegerBackbone(config, evidence, interior, newLo, newHi, intParents, childCount, kernel);
  v.famLo = famLo; v.famHi = famHi; v.absorbed = absorbed; v.absorbedNodes.addAll(absorbedNodes);
  v.configSpec.putAll(configSpec); v.sharedConfig.addAll(sharedConfig); v.local = local; v.rowCache = rowCache;
  v.noTraceCache = true;
  v.estimatedOps = estimateOps(newLo, newHi);
  return v;
 }

 /**
  * Sums, over nodes, the node's own range size (1 when observed) times the range sizes of its
  * interior parents. For example, a node of 10 states with parents of 5 and 4 states adds 200.
  */
 long estimateOps(int[] newLo, int[] newHi) {
  long ops = 0;
  for (int i = 0; i < interior.size(); i++) {
   long cells = observed[i] ? 1 : (newHi[i] - newLo[i] + 1);
   for (int pi : intParents[i]) cells *= Math.max(1, newHi[pi] - newLo[pi] + 1);
   ops += cells;
  }
  return ops;
 }

 /** Per-node ranges at a completed configuration: interval propagation in
     topological order (linear arithmetic links, binomial thinning, family
     quantiles at RANGE_TAIL), likelihood-ratio trimming of a single parent
     read by an observed Binomial or Poisson child, then the observation
     tightening. null when anything fails or a range empties. */
 int[][] soundRangesAt(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
      IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode) {
  // Orders the nodes topologically by Kahn's method; any node left out means a cycle among
  // interior links, and null is returned.
  try {
   List<ForwardSampler.NodeSpec> specs = specs();
   int m = interior.size();
   int[] soundLo = lo.clone(), soundHi = hi.clone();
   int[] indeg = new int[m];
   for (int i = 0; i < m; i++) indeg[i] = intParents[i].length;
   List<Integer> topo = new ArrayList<>(); java.util.ArrayDeque<Integer> ready = new java.util.ArrayDeque<>();
   for (int i = 0; i < m; i++) if (indeg[i] == 0) ready.add(i);
   // children lists
   int[][] kids = new int[m][]; List<List<Integer>> ch = new ArrayList<>(); for (int i = 0; i < m; i++) ch.add(new ArrayList<>());
   for (int i = 0; i < m; i++) for (int pi : intParents[i]) ch.get(pi).add(i);
   for (int i = 0; i < m; i++) { kids[i] = new int[ch.get(i).size()]; for (int q = 0; q < kids[i].length; q++) kids[i][q] = ch.get(i).get(q); }
   while (!ready.isEmpty()) {
    int i = ready.poll(); topo.add(i);
    for (int c : kids[i]) if (--indeg[c] == 0) ready.add(c);
   }
   if (topo.size() != m) return null; // cycle between integer nodes
   // configuration nodes as point bounds
   Map<ExtendedNode, double[]> cfgBounds = new IdentityHashMap<>();
   for (ExtendedNode c : config) {
    Double v = cont.get(c);
    if (v == null || Double.isNaN(v)) { Integer st = disc.get(c); v = st == null ? null : (double) st; }
    if (v != null) cfgBounds.put(c, new double[]{v, v});
   }
   int[] curLo = new int[m], curHi = new int[m];
   for (int q = 0; q < m; q++) {
    int i = topo.get(q); ForwardSampler.NodeSpec s = specs.get(i);
    // Propagation runs in topological order, so each node's parents already hold their propagated
    // ranges.
    if (observed[i]) { curLo[i] = obsVal[i]; curHi[i] = obsVal[i]; continue; }
    int[] r = null;
    // An arithmetic node first tries the Binomial-thinning pattern, then plain interval arithmetic
    // over its linear form.
    if (s.arithmetic) {
     r = thinningRange(i, s, specs, curLo, curHi, cont, disc);
     if (r == null) r = linearRange(i, 0, curLo, curHi, cont, disc);
    } else {
     // stochastic node: family quantiles over its parameter intervals
     double[][] pb = paramIntervals(i, s, curLo, curHi, cont, disc);
     if (pb != null) r = familyQuantileRange(s.family, pb, s.truncated);
    }
    // Without a derived range, or when the derived range misses the node's range entirely, the
    // node keeps its full range.
    if (r == null) { curLo[i] = lo[i]; curHi[i] = hi[i]; continue; }
    curLo[i] = Math.max(lo[i], r[0]);
    curHi[i] = Math.min(hi[i], r[1]);
    if (curLo[i] > curHi[i]) { curLo[i] = lo[i]; curHi[i] = hi[i]; }
   }
   // likelihood-ratio trimming: parent states whose log-likelihood for the
   // observed child is more than -RANGE_LIK_RATIO_LOG below the best are dropped
   for (int i = 0; i < m; i++) {
    if (!observed[i] || specs.get(i).arithmetic) continue;
    ForwardSampler.NodeSpec s = specs.get(i);
    if (s.partitioned) bindCell(s, cont, disc, configSpec);
    if (intParents[i].length != 1 || linear == null || linear[i] == null || linear[i][0] == null) continue;
    int pi = intParents[i][0];
    if (observed[pi]) continue;
    Linear f = linear[i][0];
    // only when the first parameter is exactly the parent
    boolean readsParentAlone =
      f.sign.length == 1 && f.sign[0] == 1 && f.interiorIdx[0] == pi && f.c0 == 0;
    if (!readsParentAlone) continue;
    String fam = s.family; double[] rest = null;
    // A Binomial child needs a point probability: an interval for p would make the per-trial
    // likelihood ambiguous.
    if ("Binomial".equals(fam) && s.params.length == 2) {
     double[][] pb = paramIntervals(i, s, curLo, curHi, cont, disc);
     if (pb == null || pb[1][0] != pb[1][1]) continue;
     rest = new double[]{pb[1][0]};
    } else if (!"Poisson".equals(fam) || s.params.length != 1) continue;
    int yVal = obsVal[i];
    double best = Double.NEGATIVE_INFINITY; double[] ll = new double[curHi[pi] - curLo[pi] + 1];
    // Poisson uses n itself as the rate, so n = 0 is possible only for an observation of 0. For
    // example, with y = 3 every n far above or below 3 falls more than 69 log units under the best
    // and is cut from the ends inward.
    for (int n = curLo[pi]; n <= curHi[pi]; n++) {
     double l = "Binomial".equals(fam) ? (yVal < 0 || yVal > n ? Double.NEGATIVE_INFINITY
         : logBinom(n, yVal, rest[0])) : (n > 0 ? yVal * Math.log(n) - n - lgamma(yVal + 1) : (yVal == 0 ? 0 : Double.NEGATIVE_INFINITY));
     ll[n - curLo[pi]] = l; if (l > best) best = l;
    }
    if (Double.isInfinite(best)) continue;
    // Trims only from the two ends, so the parent's range stays contiguous even if a middle value
    // is also far below the best.
    int a2 = curLo[pi], b2 = curHi[pi]; final double cutoff = RANGE_LIK_RATIO_LOG;
    while (a2 < b2 && ll[a2 - curLo[pi]] < best + cutoff) a2++;
    while (b2 > a2 && ll[b2 - curLo[pi]] < best + cutoff) b2--;
    curLo[pi] = a2; curHi[pi] = b2;
   }
   // observation tightening over the propagated ranges
   IdentityHashMap<ExtendedNode, Integer> idxOfNode = new IdentityHashMap<>();
   for (int i = 0; i < m; i++) idxOfNode.put(interior.get(i).node, i);
   int[] tLo = curLo.clone(), tHi = curHi.clone();
   // Tightening works on copies of the propagated ranges, with configuration values as fixed
   // bounds; an emptied range makes the whole result null.
   boolean ok = tightenByEvidence(interior, tLo, tHi, intParents, idxOfNode, cfgBounds);
   if (!ok) return null;
   for (int i = 0; i < m; i++) {
    soundLo[i] = Math.max(lo[i], Math.min(tLo[i], curLo[i] > tLo[i] ? curLo[i] : tLo[i]));
    soundHi[i] = Math.min(hi[i], Math.max(tHi[i], curHi[i] < tHi[i] ? curHi[i] : tHi[i]));
    // intersection of the propagated and the tightened ranges
    soundLo[i] = Math.max(lo[i], Math.max(curLo[i], tLo[i]));
    soundHi[i] = Math.min(hi[i], Math.min(curHi[i], tHi[i]));
    // Observed nodes keep their full range so that rows and frontier sizes stay valid for their
    // observed values.
    if (observed[i]) { soundLo[i] = lo[i]; soundHi[i] = hi[i]; } // observed nodes keep their range
    if (soundLo[i] > soundHi[i]) { soundLo[i] = lo[i]; soundHi[i] = hi[i]; }
   }
   return new int[][]{soundLo, soundHi};
  } catch (Throwable t) { return null; }
 }

 /** Parameter intervals of a node: interior parents read over their current
     ranges, configuration parents at the query values. null when a parameter
     reads the interior without a linear form. */
 private double[][] paramIntervals(int i, ForwardSampler.NodeSpec s, int[] curLo, int[] curHi,
     Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
  // Interval arithmetic over each linear parameter. For example, 2 + x - y with x in [1, 3] and y
  // in [0, 4] gives [2 + 1 - 4, 2 + 3 - 0] = [-1, 5]: a negative term subtracts the other end.
  if (s.partitioned) bindCell(s, cont, disc, configSpec);
  if (s.params == null) return null;
  int np = s.params.length;
  double[][] out = new double[np][];
  for (int j = 0; j < np; j++) {
   Linear f = (linear == null || linear[i] == null) ? null : linear[i][j];
   if (f != null) {
    double a = f.c0, b = f.c0;
    for (int k = 0; k < f.sign.length; k++) {
     double plo, phi;
     if (f.interiorIdx[k] >= 0) { plo = curLo[f.interiorIdx[k]]; phi = curHi[f.interiorIdx[k]]; }
     else {
      Double cv = cont.get(f.configNode[k]);
      if (cv == null) { Integer st = disc.get(f.configNode[k]); if (st == null) return null; cv = (double) st; }
      plo = cv; phi = cv;
     }
     if (f.sign[k] > 0) { a += plo; b += phi; } else { a -= phi; b -= plo; }
    }
    out[j] = new double[]{a, b};
   } else {
    // no linear form: a point value only when the parameter reads no interior parent
    boolean readsInterior = false;
    for (int pi : intParents[i]) if (paramSource[i] != null && paramSource[i][j] != null
      && mentionsId(paramSource[i][j], interior.get(pi).node.getConnNodeId())) readsInterior = true;
    if (readsInterior) return null;
    double v = s.params[j].evalScalarHybrid(cont, disc);
    if (Double.isNaN(v) || Double.isInfinite(v)) return null;
    out[j] = new double[]{v, v};
   }
  }
  return out;
 }

 /** True when `id` occurs in `expr` as a whole identifier token. */
 private static boolean mentionsId(String expr, String id) {
   // Checks each occurrence of id for identifier characters on either side. For example, id "n" in
   // "n1 + n" is not matched at the start, but is matched at the end.
   for (int k = expr.indexOf(id); k >= 0; k = expr.indexOf(id, k + 1)) {
    boolean before = k == 0 || !(Character.isLetterOrDigit(expr.charAt(k - 1)) || expr.charAt(k - 1) == '_');
    int e = k + id.length();
    boolean after = e >= expr.length() || !(Character.isLetterOrDigit(expr.charAt(e)) || expr.charAt(e) == '_');
    if (before && after) return true;
   }
   return false;
 }

 /**
  * Rounds the interval outward, floor below and ceiling above, so every integer the form can reach
  * stays inside the range.
  */
 private int[] linearRange(int i, int j, int[] curLo, int[] curHi,
     Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
  Linear f = (linear == null || linear[i] == null) ? null : linear[i][j];
  if (f == null) return null;
  double a = f.c0, b = f.c0;
  for (int k = 0; k < f.sign.length; k++) {
   double plo, phi;
   if (f.interiorIdx[k] >= 0) { plo = curLo[f.interiorIdx[k]]; phi = curHi[f.interiorIdx[k]]; }
   else {
    Double cv = cont.get(f.configNode[k]);
    if (cv == null) { Integer st = disc.get(f.configNode[k]); if (st == null) return null; cv = (double) st; }
    plo = cv; phi = cv;
   }
   if (f.sign[k] > 0) { a += plo; b += phi; } else { a -= phi; b -= plo; }
  }
  return new int[]{(int) Math.floor(a), (int) Math.ceil(b)};
 }

 /** Range of an arithmetic node a - b where b ~ Binomial(a, p): the
     difference is Binomial(a, 1 - p). null when the node does not fit. */
 private int[] thinningRange(int i, ForwardSampler.NodeSpec s, List<ForwardSampler.NodeSpec> specs,
     int[] curLo, int[] curHi, Map<ExtendedNode, Double> cont,
     Map<ExtendedNode, Integer> disc) throws Exception {
   // Requires the node's form to be exactly a - b with both terms interior, and b a non-truncated
   // Binomial whose trials are exactly a. For example, a in [10, 20] and p fixed at 0.3 give a - b
   // as Binomial with n in [10, 20] and p = 0.7.
   Linear f = (linear != null && linear[i] != null) ? linear[i][0] : null;
   if (f == null || f.sign.length != 2 || f.c0 != 0) return null;
   int aIdx = -1, bIdx = -1;
   for (int k = 0; k < 2; k++) {
    if (f.interiorIdx[k] < 0) return null;
    if (f.sign[k] > 0) aIdx = f.interiorIdx[k]; else bIdx = f.interiorIdx[k];
   }
   if (aIdx < 0 || bIdx < 0 || observed[bIdx]) return null;
   ForwardSampler.NodeSpec bs = specs.get(bIdx);
   if (bs.partitioned) bindCell(bs, cont, disc, configSpec);
   if (bs.arithmetic || !"Binomial".equals(bs.family) || bs.params == null
     || bs.params.length != 2 || bs.truncated) return null;
   Linear bf = linear[bIdx] == null ? null : linear[bIdx][0];
   if (bf == null || bf.sign.length != 1 || bf.sign[0] != 1
     || bf.interiorIdx[0] != aIdx || bf.c0 != 0) return null;
   double[][] pb = paramIntervals(bIdx, bs, curLo, curHi, cont, disc);
   if (pb == null) return null;
   // probability 1 - p, its interval reversed
   double[][] q = new double[][]{{curLo[aIdx], curHi[aIdx]}, {1 - pb[1][1], 1 - pb[1][0]}};
   return familyQuantileRange("Binomial", q, false);
 }

 /** Outermost RANGE_TAIL quantiles over the parameter intervals; null for
     truncated nodes and families without a quantile map. */
 private static int[] familyQuantileRange(String fam, double[][] p, boolean truncated) {
   // Binomial and Poisson grow stochastically with n, p and the rate, so the low end takes the
   // lower-tail quantile at the smallest parameters and the high end takes the upper-tail quantile
   // at the largest.
   if (truncated) return null;
   String f = fam == null ? "" : fam.replace(" ", "");
   if ("Binomial".equals(f) && p.length == 2) {
    int n1 = (int) Math.floor(p[0][0]), n2 = (int) Math.ceil(p[0][1]);
    double p1 = Math.max(0, p[1][0]), p2 = Math.min(1, p[1][1]);
    if (n2 < 0) return null;
    n1 = Math.max(0, n1);
    return new int[]{binomialQuantile(n1, p1, RANGE_TAIL), binomialQuantile(n2, p2, 1 - RANGE_TAIL)};
   }
   if ("Poisson".equals(f) && p.length == 1) {
    double l1 = Math.max(0, p[0][0]), l2 = Math.max(0, p[0][1]);
    return new int[]{poissonQuantile(l1, RANGE_TAIL), poissonQuantile(l2, 1 - RANGE_TAIL)};
   }
   // normal families: mean interval widened by 8.2 sd at the largest variance
   if ((("TNormal".equals(f)) || ("TruncatedNormal".equals(f))) && p.length == 4) {
    // p[1] is read as a variance and its largest value sets the width; p[2] and p[3] clip the ends
    // when they are tighter.
    double sd = Math.sqrt(Math.max(0, p[1][1])), a = p[0][0] - 8.2 * sd, b = p[0][1] + 8.2 * sd;
    a = Math.max(a, p[2][0]); b = Math.min(b, p[3][1]);
    return new int[]{(int) Math.floor(a), (int) Math.ceil(b)};
   }
   if ("Normal".equals(f) && p.length == 2) {
    double sd = Math.sqrt(Math.max(0, p[1][1]));
    return new int[]{(int) Math.floor(p[0][0] - 8.2 * sd), (int) Math.ceil(p[0][1] + 8.2 * sd)};
   }
   return null;
 }

 /**
  * Builds the pmf outward from the mode by the ratio of neighbouring terms, so only one term needs
  * the log-gamma form. Small u is summed from 0 upward, large u from n downward, so each tail sum
  * stays small. For example, n = 10, p = 0.5 and u = 1e-15 return 0, since the first term alone
  * exceeds u.
  */
 private static int binomialQuantile(int n, double p, double u) {
  if (n <= 0) return 0;
  if (p <= 0) return 0;
  if (p >= 1) return n;
  int k0 = Math.min(n, Math.max(0, (int) Math.floor((n + 1) * p)));
  double[] full = new double[n + 1];
  full[k0] = Math.exp(logBinom(n, k0, p));
  double ratio = p / (1 - p);
  for (int k = k0; k < n; k++) full[k + 1] = full[k] * (n - k) / (k + 1.0) * ratio;
  for (int k = k0; k > 0; k--) full[k - 1] = full[k] * k / ((n - k + 1.0) * ratio);
  double acc = 0;
  if (u <= 0.5) { for (int k = 0; k <= n; k++) { acc += full[k]; if (acc >= u) return k; } return n; }
  for (int k = n; k >= 0; k--) { acc += full[k]; if (acc >= 1 - u) return k; }
  return 0;
 }

 /**
  * The table runs to lam + 20·sqrt(lam) + 40; for example, lam = 4 gives 84. It is filled from the
  * mode both ways, and the tail is read from the side nearest u, as in binomialQuantile.
  */
 private static int poissonQuantile(double lam, double u) {
  if (!(lam > 0)) return 0;
  int hi = (int) Math.ceil(lam + 20 * Math.sqrt(lam) + 40);
  double[] pm = new double[hi + 1];
  int k0 = (int) Math.floor(lam);
  pm[k0] = Math.exp(-lam + k0 * Math.log(lam) - lgamma(k0 + 1.0));
  for (int k = k0; k < hi; k++) pm[k + 1] = pm[k] * lam / (k + 1.0);
  for (int k = k0; k > 0; k--) pm[k - 1] = pm[k] * k / lam;
  double acc = 0;
  if (u <= 0.5) { for (int k = 0; k <= hi; k++) { acc += pm[k]; if (acc >= u) return k; } return hi; }
  for (int k = hi; k >= 0; k--) { acc += pm[k]; if (acc >= 1 - u) return k; }
  return 0;
 }

 /** Per-node ranges at one completed configuration from the Gaussian
     relaxation with a single draw. null when a configuration node is unbound
     or the relaxation fails. */
 int[][] rangesAt(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
                  IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode,
                  Map<ExtendedNode, double[]> priorValues) {
  // Relaxes a single draw: configuration values (every configuration node must be bound) and the
  // first prior draw for each interior node, at tail 1e-12 with equal weights.
  try {
   Map<ExtendedNode, double[]> one = new IdentityHashMap<>();
   Map<ExtendedNode, int[]> oneSt = new IdentityHashMap<>();
   for (ExtendedNode c : config) {
    Double v = cont.get(c); Integer st = disc.get(c);
    if (v != null) one.put(c, new double[]{v});
    if (st != null) oneSt.put(c, new int[]{st});
    if (v == null && st == null) return null;
   }
   for (ExtendedNode in : interiorSet) {
    double[] pv = priorValues == null ? null : priorValues.get(in);
    one.put(in, new double[]{pv == null || pv.length == 0 ? 0 : pv[0]});
   }
   Map<ExtendedNode, int[]> r = relaxationRanges(one, oneSt, byNode, 1e-12, true);
   if (r == null) return null;
   int m = interior.size();
   int[] loOut = lo.clone(), hiOut = hi.clone();
   for (int i = 0; i < m; i++) {
    if (observed[i]) continue;
    // Only unobserved nodes with a relaxation result that overlaps their range are narrowed; the
    // others keep lo..hi.
    int[] h = r.get(interior.get(i).node);
    if (h == null) continue;
    int a = Math.max(lo[i], h[0]), b = Math.min(hi[i], h[1]);
    if (a <= b) { loOut[i] = a; hiOut[i] = b; }
   }
   return new int[][]{loOut, hiOut};
  } catch (Throwable t) { return null; }
 }

 private IntegerBackbone(List<ExtendedNode> config, Map<ExtendedNode, Double> evidence,
      List<ForwardSampler.NodeSpec> interior, int[] lo, int[] hi, int[][] intParents, int[] childCount,
      Kernel kernel) {
  this.config = config;
  configSet = Collections.newSetFromMap(new IdentityHashMap<>());
  configSet.addAll(config);
  touchSet = configSet;
  this.evidence = evidence;
  this.interior = interior;
  interiorSet = Collections.newSetFromMap(new IdentityHashMap<>());
  for (ForwardSampler.NodeSpec s : interior) interiorSet.add(s.node);
  this.lo = lo; this.hi = hi; this.intParents = intParents; this.childCount = childCount; this.kernel = kernel;
  int m = interior.size();
  observed = new boolean[m]; obsVal = new int[m];
  paramSource = new String[m][]; cellSource = new String[m][][];
  for (int i = 0; i < m; i++) {
   ForwardSampler.NodeSpec s = interior.get(i);
   observed[i] = s.observed;
   // Observed values are rounded so comparisons with integer rows and frontier positions are
   // exact.
   obsVal[i] = (int) Math.rint(s.obsVal);
   if (s.params != null) {
    paramSource[i] = new String[s.params.length];
    for (int j = 0; j < s.params.length; j++) {
     String src = s.params[j] == null ? null : s.params[j].source();
     paramSource[i][j] = src == null ? null : src.trim();
    }
   }
   // partitioned nodes: per-cell sources, and all cells joined per parameter
   if (s.partitioned && s.partParams != null && s.partParams.length > 0) {
    int np = s.partParams[0].length;
    boolean sameArity = true;
    for (ForwardSampler.ParamEval[] cell : s.partParams) if (cell == null || cell.length != np) sameArity = false;
    if (sameArity && np > 0) {
     cellSource[i] = new String[s.partParams.length][np];
     paramSource[i] = new String[np];
     for (int j = 0; j < np; j++) {
      StringBuilder all = new StringBuilder();
      for (int c = 0; c < s.partParams.length; c++) {
       String src = s.partParams[c][j] == null ? null : s.partParams[c][j].source();
       cellSource[i][c][j] = src == null ? null : src.trim();
       // One cell without source text makes the joined text for that parameter null, so no linear
       // form is built for it.
       if (src == null) { all = null; break; }
       all.append(c == 0 ? "" : " | ").append(src.trim());
      }
      paramSource[i][j] = all == null ? null : all.toString();
     }
    }
   }
  }
  IdentityHashMap<ExtendedNode, Integer> idxOf = new IdentityHashMap<>();
  for (int i = 0; i < m; i++) idxOf.put(interior.get(i).node, i);
  linear = new Linear[m][];
  linearNode = new boolean[m];
  for (int i = 0; i < m; i++) {
   // A partitioned node whose cells could not be read keeps linear[i] null and always goes through
   // the kernel.
   if (paramSource[i] == null || interior.get(i).partitioned && cellSource[i] == null) continue;
   linear[i] = new Linear[paramSource[i].length];
   boolean all = true;
   for (int j = 0; j < paramSource[i].length; j++) {
    linear[i][j] = cellSource[i] == null
      ? Linear.parse(paramSource[i][j], interior.get(i).parents, idxOf)
      : Linear.consensus(cellSource[i], j, interior.get(i).parents, idxOf);
    if (linear[i][j] == null) all = false;
   }
   // linearNode marks nodes where every parameter parsed, so params() never needs the kernel for
   // them and compute can skip binding parent values into cont.
   linearNode[i] = all && paramSource[i].length > 0;
  }
 }

 /**
  * Detects without absorbing parents and without hints.
  */
 static List<IntegerBackbone> detect(ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
      Map<ExtendedNode, double[]> bounds, Map<ExtendedNode, double[]> priorValues, Kernel kernel) {
  return detect(ebn, specs, bounds, priorValues, kernel, null);
 }

 /**
  * Detects without absorbing parents, with optional range hints.
  */
 static List<IntegerBackbone> detect(ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
      Map<ExtendedNode, double[]> bounds, Map<ExtendedNode, double[]> priorValues, Kernel kernel,
      Map<ExtendedNode, int[]> hints) {
  return detect(ebn, specs, bounds, priorValues, null, kernel, hints);
 }

 /** Integer regions of the model: connected sets of sampled integer interval
     nodes holding some but not all observations, each eliminated exactly
     given its configuration. Empty on any failure. */
 static List<IntegerBackbone> detect(ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
      Map<ExtendedNode, double[]> bounds, Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, Kernel kernel, Map<ExtendedNode, int[]> hints) {
  // Any failure during detection yields no groups rather than a partial list.
  try {
   return detectImpl(ebn, specs, bounds, priorValues, priorStates, kernel, hints);
  } catch (Throwable t) {
   Logger.logIfDebug("particle engine: integer region detection skipped: " + t);
   return Collections.emptyList();
  }
 }

 /** Same, additionally absorbing discrete and ranked root parents read by a
     single region node. */
 static List<IntegerBackbone> detectAbsorbing(ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
      Map<ExtendedNode, double[]> bounds, Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, Kernel kernel, Map<ExtendedNode, int[]> hints) {
  // The ABSORB flag is read by detectImpl and rangeOf on this thread; clearing it in finally keeps
  // later detect calls on the thread from absorbing.
  try {
   ABSORB.set(Boolean.TRUE);
   return detectImpl(ebn, specs, bounds, priorValues, priorStates, kernel, hints);
  } catch (Throwable t) {
   return Collections.emptyList();
  } finally {
   ABSORB.remove();
  }
 }

 /**
  * Per-thread switch that turns on absorbing and the wider prior-draw range in rangeOf.
  */
 private static final ThreadLocal<Boolean> ABSORB = new ThreadLocal<>();

 private static List<IntegerBackbone> detectImpl(ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
      Map<ExtendedNode, double[]> bounds, Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, Kernel kernel, Map<ExtendedNode, int[]> hints) throws Exception {
  boolean absorbLocal = Boolean.TRUE.equals(ABSORB.get());
  IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode = new IdentityHashMap<>();
  for (ForwardSampler.NodeSpec s : specs) byNode.put(s.node, s);
  // candidates: sampled integer interval nodes with a finite range
  Set<ForwardSampler.NodeSpec> cand = Collections.newSetFromMap(new IdentityHashMap<>());
  IdentityHashMap<ForwardSampler.NodeSpec, int[]> range = new IdentityHashMap<>();
  // Candidates are sampled integer interval nodes that are not discrete and not fed, collapsed or
  // pinned, and that have a known family or are arithmetic.
  for (ForwardSampler.NodeSpec s : specs) {
   if (!s.integer || s.discrete || s.fedInput || s.collapsed || s.layerPinned
     || !(s.node instanceof IntegerIntervalEN)) continue;
   if (s.partitioned) {
    if (s.partFam == null || s.partParams == null || s.partParents == null) continue;
    // partition parents must be non-integer discrete or ranked nodes
    boolean labelsOutside = true;
    for (ExtendedNode pp : s.partParents) {
     ForwardSampler.NodeSpec ps = byNode.get(pp);
     if (ps == null || ps.integer || !ps.discrete && !(pp instanceof RankedEN)) { labelsOutside = false; break; }
    }
    if (!labelsOutside) continue;
   } else if (!s.arithmetic && (s.family == null || s.params == null)) continue;
   // First pass without observation magnitudes; the range is recomputed per group once its largest
   // observation is known.
   int[] r = rangeOf(s, bounds, priorValues, 0);
   if (r == null) {
    Logger.logIfDebug("particle engine: integer region: " + s.node.getConnNodeId()
      + " has no finite range - not a candidate");
    continue;
   }
   cand.add(s); range.put(s, r);
  }
  // a candidate with a non-candidate child stays sampled
  boolean changed = true;
  // Repeats until stable, because removing one candidate can leave its own candidate parents with
  // a child outside the set.
  while (changed) {
   changed = false;
   for (ForwardSampler.NodeSpec s : new ArrayList<>(cand))
    for (Object co : ebn.getChildNodes(s.node)) {
     ForwardSampler.NodeSpec c = byNode.get((ExtendedNode) co);
     if (c != null && !cand.contains(c)) {
      Logger.logIfDebug("particle engine: integer region: " + s.node.getConnNodeId()
        + " stays sampled - its child " + c.node.getConnNodeId() + " is not a candidate");
      cand.remove(s); changed = true; break;
     }
    }
  }
  if (cand.isEmpty()) {
   Logger.logIfDebug("particle engine: integer region: no candidate nodes");
   return Collections.emptyList();
  }
  List<IntegerBackbone> out = new ArrayList<>();
  Set<ForwardSampler.NodeSpec> seen = Collections.newSetFromMap(new IdentityHashMap<>());
  // Each group is grown breadth-first over parent and child links among candidates, and specs
  // order is kept inside it.
  for (ForwardSampler.NodeSpec start : specs) {
   if (!cand.contains(start) || seen.contains(start)) continue;
   // connected component of candidates
   Set<ForwardSampler.NodeSpec> comp = Collections.newSetFromMap(new IdentityHashMap<>());
   ArrayDeque<ForwardSampler.NodeSpec> todo = new ArrayDeque<>();
   todo.add(start);
   while (!todo.isEmpty()) {
    ForwardSampler.NodeSpec u = todo.poll();
    if (!comp.add(u)) continue;
    for (ExtendedNode pn : u.parents) {
     ForwardSampler.NodeSpec ps = byNode.get(pn);
     if (ps != null && cand.contains(ps) && !comp.contains(ps)) todo.add(ps);
    }
    for (Object co : ebn.getChildNodes(u.node)) {
     ForwardSampler.NodeSpec cs = byNode.get((ExtendedNode) co);
     if (cs != null && cand.contains(cs) && !comp.contains(cs)) todo.add(cs);
    }
   }
   seen.addAll(comp);
   List<ForwardSampler.NodeSpec> interior = new ArrayList<>();
   for (ForwardSampler.NodeSpec s : specs) if (comp.contains(s)) interior.add(s);
   Map<ExtendedNode, Double> ev = new LinkedHashMap<>();
   for (ForwardSampler.NodeSpec s : interior) if (s.observed) ev.put(s.node, s.obsVal);
   // A group with no observations has no likelihood to add, and one whose nodes are all observed
   // has nothing to sum out.
   if (ev.isEmpty() || ev.size() == interior.size()) continue;
   int m = interior.size();
   double obsMax = 0;
   for (ForwardSampler.NodeSpec sp : interior) if (sp.observed) obsMax = Math.max(obsMax, Math.abs(sp.obsVal));
   for (ForwardSampler.NodeSpec sp : interior) {
    // Prior-draw ranges are stretched to reach the group's largest observed magnitude, so
    // observations far above the prior draws stay inside.
    int[] r = rangeOf(sp, bounds, priorValues, obsMax);
    if (r != null) range.put(sp, r);
   }
   IdentityHashMap<ForwardSampler.NodeSpec, Integer> idx = new IdentityHashMap<>();
   for (int i = 0; i < m; i++) idx.put(interior.get(i), i);
   int[] lo = new int[m], hi = new int[m];
   int[][] ip = new int[m][];
   int[] cc = new int[m];
   List<ExtendedNode> config = new ArrayList<>();
   Set<ExtendedNode> cfgSet = Collections.newSetFromMap(new IdentityHashMap<>());
   IdentityHashMap<ExtendedNode, Integer> cfgReads = new IdentityHashMap<>();
   Set<ExtendedNode> sharedCfg = Collections.newSetFromMap(new IdentityHashMap<>());
   long worst = 0;
   // Interior parents become index links and raise the parent's child count; every other parent
   // becomes a configuration node, listed once.
   for (int i = 0; i < m; i++) {
    ForwardSampler.NodeSpec s = interior.get(i);
    int[] r = range.get(s);
    lo[i] = r[0]; hi[i] = r[1];
    List<Integer> ps = new ArrayList<>();
    for (ExtendedNode pn : s.parents) {
     ForwardSampler.NodeSpec p = byNode.get(pn);
     Integer pi = p == null ? null : idx.get(p);
     if (pi != null) { ps.add(pi); cc[pi]++; continue; }
     if (!cfgSet.contains(pn)) { cfgSet.add(pn); config.add(pn); }
    }
    ip[i] = new int[ps.size()];
    for (int j = 0; j < ps.size(); j++) ip[i][j] = ps.get(j);
    // Counts how many interior nodes read each configuration node; a count of two or more marks it
    // as shared.
    for (ExtendedNode pn : s.parents) if (cfgSet.contains(pn)) {
     Integer c = cfgReads.merge(pn, 1, Integer::sum);
     if (c != null && c >= 2) sharedCfg.add(pn);
    }
    long cells = s.arithmetic ? 1 : hi[i] - lo[i] + 1;
    for (int pi : ip[i]) cells *= hi[pi] - lo[pi] + 1;
    worst = Math.max(worst, cells);
   }
   // absorb root discrete / ranked configuration nodes read by one region node only
   Absorbed[][] absorbedBy = new Absorbed[m][];
   List<ExtendedNode> absorbedList = new ArrayList<>();
   // Only under ABSORB are configuration nodes offered for absorbing; otherwise the list is empty.
   List<ExtendedNode> toAbsorb = absorbLocal ? new ArrayList<>(config) : new ArrayList<>();
   for (ExtendedNode pn : toAbsorb) {
    try {
     ForwardSampler.NodeSpec ps = byNode.get(pn);
     Integer reads = cfgReads.get(pn);
     // An absorbable node is a root with no parents, read by exactly one interior node, without
     // soft evidence, fed inputs or connectable input status.
     if (ps == null || reads == null || reads != 1 || ps.softLik != null || ps.fedDiscrete || ps.fedInput
       || pn.isConnectableInputNode() || !ebn.getParentNodes(pn).isEmpty()) continue;
     boolean ranked = pn instanceof RankedEN;
     // Ranked nodes need bin edges and at most 16 states, discrete nodes at most 64 states, so
     // mixed rows stay small.
     if (!ranked && !ps.discrete || ranked && (ps.valLo == null || ps.valHi == null || ps.k <= 0)
       || ps.k > (ranked ? 16 : 64)) continue;
     boolean allInside = true;
     // Every child must lie inside this group, since the node is summed out here and is not
     // sampled anywhere else.
     for (Object co : ebn.getChildNodes(pn)) {
      ForwardSampler.NodeSpec cs = byNode.get((ExtendedNode) co);
      if (cs == null || !comp.contains(cs)) { allInside = false; break; }
     }
     if (!allInside) continue;
     double[] prior;
     // An observed node keeps a one-hot prior on its observed state; an out-of-range state leaves
     // it in the configuration.
     if (ps.observed) {
      if (ps.obsState < 0 || ps.obsState >= ps.k) continue;
      prior = new double[ps.k];
      prior[ps.obsState] = 1.0;
     } else {
      prior = kernel.priorProbs(ps);
      if (prior == null || prior.length != ps.k) continue;
     }
     double[][] grid = null;
     // Spreads each ranked state over g evenly spaced points from its lower to its upper edge. For
     // example, edges 0 and 1 with g = 3 give 0, 0.5 and 1; with g = 1 the midpoint is used.
     if (ranked) {
      int g = Math.max(1, kernel.rankedGrid());
      boolean labelOnly = false;
      for (int i = 0; i < m; i++) {
       ForwardSampler.NodeSpec rs = interior.get(i);
       boolean readsIt = false;
       for (ExtendedNode q : rs.parents) if (q == pn) readsIt = true;
       if (readsIt) labelOnly = readsAsLabelOnly(rs, pn);
      }
      // When the reader uses the node only to choose a partition cell, the value within the state
      // does not matter and one point suffices.
      if (labelOnly) g = 1;
      grid = new double[ps.k][g];
      for (int st = 0; st < ps.k; st++)
       for (int gi = 0; gi < g; gi++)
        grid[st][gi] = g <= 1 ? 0.5 * (ps.valLo[st] + ps.valHi[st])
          : ps.valLo[st] + gi * (ps.valHi[st] - ps.valLo[st]) / (g - 1);
     }
     // reads == 1 guarantees a single reading node, found by scanning the parents of each interior
     // node.
     int reader = -1;
     for (int i = 0; i < m && reader < 0; i++)
      for (ExtendedNode q : interior.get(i).parents) if (q == pn) reader = i;
     if (reader < 0) continue;
     Absorbed ab = new Absorbed(pn, ps, ranked, ps.k, prior.clone(), grid);
     Absorbed[] cur = absorbedBy[reader];
     // Appends to the reader's list, since one node may absorb several parents.
     absorbedBy[reader] = cur == null ? new Absorbed[]{ab} : Arrays.copyOf(cur, cur.length + 1);
     if (cur != null) absorbedBy[reader][cur.length] = ab;
     absorbedList.add(pn);
     config.remove(pn);
     cfgSet.remove(pn);
     sharedCfg.remove(pn);
    } catch (Throwable ignored) {
     // the node stays a configuration node
    }
   }
   // Without any outside parent, the group's likelihood does not depend on the configuration, so
   // no instance is built.
   if (config.isEmpty() && absorbedList.isEmpty()) continue;
   // Saves the ranges before tightening; these become the family ranges that rows are built over.
   int[] famLo = lo.clone(), famHi = hi.clone();
   int widestBefore = 0;
   for (int i = 0; i < m; i++) widestBefore = Math.max(widestBefore, hi[i] - lo[i] + 1);
   IdentityHashMap<ExtendedNode, Integer> idxOfNode = new IdentityHashMap<>();
   for (int i = 0; i < m; i++) idxOfNode.put(interior.get(i).node, i);
   // Narrows the unobserved ranges in place using the observations and the outer bounds.
   boolean ok = tightenByEvidence(interior, lo, hi, ip, idxOfNode, bounds);
   if (!ok) {
    Logger.log("particle engine: integer region's observations admit no integer values at all (the interval propagation emptied a range) - left sampled; the run will report the evidence as impossible or unreached");
    continue;
   }
   int widestAfter = 0;
   worst = 0;
   for (int i = 0; i < m; i++) {
    widestAfter = Math.max(widestAfter, hi[i] - lo[i] + 1);
    long cells = interior.get(i).arithmetic ? 1 : hi[i] - lo[i] + 1;
    for (int pi : ip[i]) cells *= hi[pi] - lo[pi] + 1;
    worst = Math.max(worst, cells);
   }
   if (widestAfter < widestBefore)
    Logger.logIfDebug("particle engine: integer region ranges tightened by the evidence: widest "
      + widestBefore + " -> " + widestAfter + " states");
   // pilot hints narrow the unobserved ranges
   boolean[] hinted = new boolean[m], hintLoSide = new boolean[m], hintHiSide = new boolean[m];
   if (hints != null) {
    int widestH = 0, applied = 0;
    for (int i = 0; i < m; i++) {
     ForwardSampler.NodeSpec s = interior.get(i);
     int[] h = hints.get(s.node);
     if (h != null && !s.observed) {
      int nlo = Math.max(lo[i], h[0]), nhi = Math.min(hi[i], h[1]);
      if (nlo <= nhi && (nlo > lo[i] || nhi < hi[i])) {
       hintLoSide[i] = nlo > lo[i]; hintHiSide[i] = nhi < hi[i];
       lo[i] = nlo; hi[i] = nhi; hinted[i] = true; applied++;
      }
     }
     widestH = Math.max(widestH, hi[i] - lo[i] + 1);
    }
    if (applied > 0) {
     worst = 0;
     for (int i = 0; i < m; i++) {
      long cells = interior.get(i).arithmetic ? 1 : hi[i] - lo[i] + 1;
      for (int pi : ip[i]) cells *= hi[pi] - lo[pi] + 1;
      worst = Math.max(worst, cells);
     }
     Logger.log("particle engine: integer region ranges from the range pilot: " + applied + " of "
       + m + " nodes, widest now " + widestH + " states");
    }
   }
   boolean[] arith = new boolean[m], obsv = new boolean[m];
   for (int i = 0; i < m; i++) { arith[i] = interior.get(i).arithmetic; obsv[i] = interior.get(i).observed; }
   long[] worstOut = new long[1], opsOut = new long[1];
   // Chooses the elimination order and reports its widest frontier and total work; null means no
   // valid order exists.
   int[] perm = greedyOrder(m, lo, hi, ip, cc, arith, obsv, worstOut, opsOut);
   if (perm != null && worstOut[0] <= MAX_CELLS) {
    // a costly region whose observations the prior already reaches stays sampled
    if (opsOut[0] > SKIP_OPS) {
     double reach = priorLiveFraction(interior, byNode, priorValues, priorStates, kernel);
     if (reach >= REACH_FRACTION) {
      Logger.log("particle engine: integer region left sampled: " + m + " nodes, ~" + opsOut[0]
        + " ops an evaluation, and " + String.format(Locale.ROOT, "%.1f", 100.0 * reach)
        + " % of the prior draws already give its " + ev.size() + " observation"
        + (ev.size() == 1 ? "" : "s")
        + " a finite likelihood - the refill and the ladder reach it directly");
      continue;
     }
    }
    // reindex everything in elimination order
    int[] inv = new int[m];
    for (int q = 0; q < m; q++) inv[perm[q]] = q;
    List<ForwardSampler.NodeSpec> interior2 = new ArrayList<>(m);
    int[] lo2 = new int[m], hi2 = new int[m], cc2 = new int[m], famLo2 = new int[m], famHi2 = new int[m];
    boolean[] hinted2 = new boolean[m], hintLo2 = new boolean[m], hintHi2 = new boolean[m];
    int[][] ip2 = new int[m][];
    for (int q = 0; q < m; q++) {
     int i = perm[q];
     interior2.add(interior.get(i));
     lo2[q] = lo[i]; hi2[q] = hi[i]; cc2[q] = cc[i];
     famLo2[q] = famLo[i]; famHi2[q] = famHi[i];
     hinted2[q] = hinted[i]; hintLo2[q] = hintLoSide[i]; hintHi2[q] = hintHiSide[i];
     ip2[q] = new int[ip[i].length];
     // Parent indices are rewritten to the new order, which places every parent before its child.
     for (int j = 0; j < ip[i].length; j++) ip2[q][j] = inv[ip[i][j]];
    }
    IntegerBackbone built = new IntegerBackbone(config, ev, interior2, lo2, hi2, ip2, cc2, kernel);
    // Configuration and absorbed specs are recorded so that bindCell can map continuous partition
    // parents to bins.
    for (ExtendedNode cn : config) { ForwardSampler.NodeSpec cs = byNode.get(cn); if (cs != null) built.configSpec.put(cn, cs); }
    for (ExtendedNode an : absorbedList) { ForwardSampler.NodeSpec as = byNode.get(an); if (as != null) built.configSpec.put(an, as); }
    built.absorbed = new Absorbed[m][];
    // Absorbed lists follow their readers into the new order.
    for (int q = 0; q < m; q++) built.absorbed[q] = absorbedBy[perm[q]];
    built.absorbedNodes.addAll(absorbedList);
    built.famLo = famLo2; built.famHi = famHi2;
    built.hinted = hinted2; built.hintLo = hintLo2; built.hintHi = hintHi2;
    built.edgeHits = new AtomicInteger[m];
    for (int q = 0; q < m; q++) built.edgeHits[q] = new AtomicInteger();
    built.estimatedOps = opsOut[0];
    built.sharedConfig.addAll(sharedCfg);
    out.add(built);
    continue;
   }
   // Lists up to 24 nodes of the planned order with their range sizes, observed ones starred, for
   // the log.
   StringBuilder sb = new StringBuilder();
   if (perm != null)
    for (int q = 0; q < Math.min(m, 24); q++) {
     ForwardSampler.NodeSpec sp = interior.get(perm[q]);
     sb.append(' ').append(sp.node.getConnNodeId()).append(sp.observed ? "*" : "").append('[')
       .append(hi[perm[q]] - lo[perm[q]] + 1).append(']');
    }
   Logger.log("particle engine: integer region left sampled - its elimination frontier would have "
     + worstOut[0] + " cells (limit 4000000), " + m + " nodes; order" + sb);
  }
  return out;
 }

 /** Fraction of the prior draws at which every observed region node has a
     finite likelihood; NaN when it cannot be measured. */
 private static double priorLiveFraction(List<ForwardSampler.NodeSpec> interior,
      IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode, Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, Kernel kernel) {
  // Uses the shortest draw array as the number of draws. Each draw binds every prior value and
  // state, and also writes them into the shared specs' curBox and curSt, before each observed
  // node's pmf is evaluated.
  int n, live;
  try {
   if (priorValues == null || priorValues.isEmpty()) return Double.NaN;
   n = -1;
   for (double[] v : priorValues.values()) if (v != null) n = n < 0 ? v.length : Math.min(n, v.length);
   if (n <= 0) return Double.NaN;
   List<ForwardSampler.NodeSpec> obs = new ArrayList<>();
   for (ForwardSampler.NodeSpec s : interior) {
    if (!s.observed) continue;
    // Arithmetic or parameterless observed nodes cannot be scored this way, so the reach is
    // unknown (NaN).
    if (s.arithmetic || s.params == null || s.family == null) return Double.NaN;
    obs.add(s);
   }
   if (obs.isEmpty()) return Double.NaN;
   IdentityHashMap<ExtendedNode, Double> cont = new IdentityHashMap<>();
   IdentityHashMap<ExtendedNode, Integer> disc = new IdentityHashMap<>();
   live = 0;
   for (int p = 0; p < n; p++) {
    cont.clear(); disc.clear();
    for (Map.Entry<ExtendedNode, double[]> e : priorValues.entrySet()) {
     double[] v = e.getValue();
     if (v != null && v.length > p) { Double bx = v[p]; cont.put(e.getKey(), bx); ForwardSampler.NodeSpec ps = byNode.get(e.getKey()); if (ps != null) ps.curBox = bx; }
    }
    if (priorStates != null) for (Map.Entry<ExtendedNode, int[]> e : priorStates.entrySet()) {
     int[] v = e.getValue();
     if (v != null && v.length > p) { disc.put(e.getKey(), v[p]); ForwardSampler.NodeSpec ps = byNode.get(e.getKey()); if (ps != null) ps.curSt = v[p]; }
    }
    boolean ok = true;
    for (ForwardSampler.NodeSpec s : obs) {
     double lp;
     try { lp = kernel.logpmf(s, kernel.params(s, cont, disc), s.obsVal); }
     catch (Exception ex) { lp = Double.NEGATIVE_INFINITY; }
     if (Double.isNaN(lp) || Double.isInfinite(lp)) { ok = false; break; }
    }
    if (ok) live++;
   }
  } catch (Throwable t) { return Double.NaN; }
  // For example, 30 finite draws out of 1000 give 0.03, at or above REACH_FRACTION, so the caller
  // leaves that group sampled.
  return (double) live / n;
 }

 /** Greedy elimination order over nodes whose parents are done: nodes with
     parents first, then nodes completing a child's parents, then the smallest
     frontier. Reports the widest frontier and the total work; null when no
     order exists. */
 private static int[] greedyOrder(int m, int[] lo, int[] hi, int[][] ip, int[] cc, boolean[] arith, boolean[] obsv,
      long[] worst, long[] ops) {
  // remaining tracks each node's unprocessed children, so the frontier drops a parent once its
  // last child is placed.
  int[] remaining = cc.clone();
  boolean[] done = new boolean[m];
  List<Integer> frontier = new ArrayList<>();
  int[] order = new int[m];
  long worstCells = 1, totalOps = 0;
  for (int step = 0; step < m; step++) {
   int best = -1; long bestCells = Long.MAX_VALUE; int bestConsumed = -1, bestRank = -1;
   for (int i = 0; i < m; i++) {
    if (done[i]) continue;
    boolean ready = true;
    for (int pi : ip[i]) if (!done[pi]) { ready = false; break; }
    if (!ready) continue;
    // Estimates the frontier after placing i: parents whose last child is i leave, and i itself
    // joins when it is unobserved and has children. The product is clamped by a fixed ceiling so
    // it cannot overflow.
    long cells = 1; int consumed = 0;
    for (int v : frontier) {
     boolean lastChild = false;
     for (int pi : ip[i]) if (pi == v && remaining[v] == 1) lastChild = true;
     if (!lastChild) cells = Math.min(2251799813685247L, cells * (hi[v] - lo[v] + 1));
    }
    for (int pi : ip[i]) consumed++;
    boolean addSelf = !obsv[i] && cc[i] > 0;
    if (addSelf) cells = Math.min(2251799813685247L, cells * (hi[i] - lo[i] + 1));
    boolean hasParent = ip[i].length > 0;
    // Prefers nodes with interior parents, then roots that are the last pending parent of some
    // node, then other roots. Ties go to the smaller frontier, then to more parents consumed.
    int rank = hasParent ? 2 : unblocks(i, m, ip, done) ? 1 : 0;
    boolean better = rank > bestRank || rank == bestRank
      && (cells < bestCells || cells == bestCells && consumed > bestConsumed);
    if (better) { best = i; bestCells = cells; bestConsumed = consumed; bestRank = rank; }
   }
   // No ready node means the remaining nodes wait on each other, which happens only with a cycle.
   if (best < 0) return null;
   order[step] = best; done[best] = true;
   List<Integer> nf = new ArrayList<>();
   for (int v : frontier) {
    boolean lastChild = false;
    for (int pi : ip[best]) if (pi == v && remaining[v] == 1) lastChild = true;
    if (!lastChild) nf.add(v);
   }
   for (int pi : ip[best]) remaining[pi]--;
   if (!obsv[best] && cc[best] > 0) nf.add(best);
   frontier = nf;
   worstCells = Math.max(worstCells, bestCells);
   long before = 1;
   for (int v : frontier) before *= hi[v] - lo[v] + 1;
   // Work for the step is the frontier size times the node's own range (1 for arithmetic); the sum
   // is clamped so it stays within a long.
   totalOps += Math.min(2305843009213693951L, before * (arith[best] ? 1 : hi[best] - lo[best] + 1));
  }
  worst[0] = worstCells; ops[0] = totalOps;
  return order;
 }

 /** True when i is the only pending parent of some pending node. */
 private static boolean unblocks(int i, int m, int[][] ip, boolean[] done) {
  // True when some pending node reads i and all of its other parents are done, so placing i lets
  // that node follow.
  for (int c = 0; c < m; c++) {
   if (done[c]) continue;
   boolean isChild = false, othersDone = true;
   for (int pi : ip[c]) {
    if (pi == i) isChild = true;
    else if (!done[pi]) othersDone = false;
   }
   if (isChild && othersDone) return true;
  }
  return false;
 }

 /** Interval propagation of the observations through linear arithmetic
     links and Binomial trial links; narrows the unobserved nodes' lo/hi in
     place. False when a range empties. */
 private static boolean tightenByEvidence(List<ForwardSampler.NodeSpec> interior, int[] lo, int[] hi, int[][] ip,
      IdentityHashMap<ExtendedNode, Integer> idxOfNode, Map<ExtendedNode, double[]> bounds) {
  // Works on copies, with observed nodes pinned to their values, and writes back only unobserved
  // ranges, so an emptied range never reaches the caller's arrays.
  int m = interior.size();
  int[] fullLo = lo, fullHi = hi;
  lo = lo.clone(); hi = hi.clone();
  Linear[] lin = new Linear[m];
  int[] binomN = new int[m];
  Arrays.fill(binomN, -1);
  for (int i = 0; i < m; i++) {
   ForwardSampler.NodeSpec s = interior.get(i);
   if (s.observed) { int v = (int) Math.rint(s.obsVal); lo[i] = v; hi[i] = v; }
   if (s.params == null || s.params.length == 0) continue;
   String src0 = s.params[0] == null ? null : s.params[0].source();
   // Arithmetic nodes get their first parameter's linear form; Binomial nodes whose trial text is
   // exactly one interior parent's id record that parent.
   if (s.arithmetic && src0 != null) lin[i] = Linear.parse(src0.trim(), s.parents, idxOfNode);
   else if ("Binomial".equals(s.family) && src0 != null && !s.truncated) {
    // trials read straight from an interior parent
    String t = src0.trim();
    for (ExtendedNode pn : s.parents) {
     Integer pi = idxOfNode.get(pn);
     if (pi != null && pn.getConnNodeId().equals(t)) binomN[i] = pi;
    }
   }
  }
  // Repeats up to 200 passes until no range moves. For example, observed D = A - B with A and B in
  // 0..20 gives A 5..20 and B 0..15 in the first pass.
  for (int pass = 0; pass < 200; pass++) {
   boolean changed = false;
   for (int i = 0; i < m; i++) {
    ForwardSampler.NodeSpec s = interior.get(i);
    if (lin[i] != null) {
     Linear f = lin[i];
     int k = f.sign.length;
     double[] tmin = new double[k], tmax = new double[k];
     for (int t = 0; t < k; t++) {
      double plo, phi;
      if (f.interiorIdx[t] >= 0) { plo = lo[f.interiorIdx[t]]; phi = hi[f.interiorIdx[t]]; }
      else {
       double[] cb = bounds == null ? null : bounds.get(f.configNode[t]);
       plo = cb == null ? Double.NEGATIVE_INFINITY : cb[0];
       phi = cb == null ? Double.POSITIVE_INFINITY : cb[1];
      }
      if (f.sign[t] > 0) { tmin[t] = plo; tmax[t] = phi; } else { tmin[t] = -phi; tmax[t] = -plo; }
     }
     double smin = f.c0, smax = f.c0;
     for (int t = 0; t < k; t++) { smin += tmin[t]; smax += tmax[t]; }
     if (!s.observed) {
      // The node's own range is narrowed to the sum of its terms' ranges, with a small tolerance
      // before rounding inward.
      int nlo = (int) Math.max(lo[i], Math.ceil(smin - 1e-9)), nhi = (int) Math.min(hi[i], Math.floor(smax + 1e-9));
      if (nlo != lo[i] || nhi != hi[i]) { lo[i] = nlo; hi[i] = nhi; changed = true; }
     }
     // each unobserved interior term from the node's range and the other terms
     for (int t = 0; t < k; t++) {
      int pi = f.interiorIdx[t];
      if (pi < 0 || interior.get(pi).observed) continue;
      double omin = f.c0, omax = f.c0;
      for (int u = 0; u < k; u++) if (u != t) { omin += tmin[u]; omax += tmax[u]; }
      // Each unobserved interior term is bounded by the node's range minus the other terms' range,
      // and flipped when its sign is negative. An unbounded side leaves that end unchanged.
      double a = lo[i] - omax, c = hi[i] - omin;
      double plo, phi;
      if (f.sign[t] > 0) { plo = a; phi = c; } else { plo = -c; phi = -a; }
      int nlo = Double.isInfinite(plo) ? lo[pi] : (int) Math.max(lo[pi], Math.ceil(plo - 1e-9));
      int nhi = Double.isInfinite(phi) ? hi[pi] : (int) Math.min(hi[pi], Math.floor(phi + 1e-9));
      if (nlo != lo[pi] || nhi != hi[pi]) { lo[pi] = nlo; hi[pi] = nhi; changed = true; }
     }
    } else if (binomN[i] >= 0) {
     int pi = binomN[i];
     if (!s.observed) {
      int nlo = Math.max(lo[i], 0), nhi = Math.min(hi[i], hi[pi]);
      if (nlo != lo[i] || nhi != hi[i]) { lo[i] = nlo; hi[i] = nhi; changed = true; }
     }
     if (!interior.get(pi).observed) {
      int nlo = Math.max(lo[pi], lo[i]);
      if (nlo != lo[pi]) { lo[pi] = nlo; changed = true; }
     }
    }
   }
   // Any empty range means the observations admit no integer assignment.
   for (int i = 0; i < m; i++) if (lo[i] > hi[i]) return false;
   if (!changed) break;
  }
  for (int i = 0; i < m; i++) if (!interior.get(i).observed) { fullLo[i] = lo[i]; fullHi[i] = hi[i]; }
  return true;
 }

 /** Integer range of a node from its bounds, or from its prior draws when
     the bounds are open or wider than SOUND_STATES; always covers the
     observation. null when no finite range exists. */
 private static int[] rangeOf(ForwardSampler.NodeSpec s, Map<ExtendedNode, double[]> bounds,
      Map<ExtendedNode, double[]> priorValues, double obsMax) {
  // Bounds are used as given when both are finite and at most SOUND_STATES apart; otherwise the
  // prior draws set the range.
  double[] b = bounds == null ? null : bounds.get(s.node);
  double lo = b == null ? Double.NEGATIVE_INFINITY : b[0], hi = b == null ? Double.POSITIVE_INFINITY : b[1];
  double[] pv = priorValues == null ? null : priorValues.get(s.node);
  if (Double.isInfinite(lo) || Double.isInfinite(hi) || !(hi - lo <= SOUND_STATES)) {
   if (pv != null && pv.length != 0) {
    double mn = Double.POSITIVE_INFINITY, mx = Double.NEGATIVE_INFINITY;
    for (double x : pv) if (!Double.isNaN(x)) { mn = Math.min(mn, x); mx = Math.max(mx, x); }
    if (!Double.isInfinite(mn) && !Double.isInfinite(mx)) {
     // The range starts at zero or below and reaches above the largest draw or observation. For
     // example, draws 2..30 with an observation of 50 give 0..95, and under ABSORB 0..165. Finite
     // bounds still clip these ends.
     double plo = Math.floor(Math.min(mn, 0));
     boolean exactMode = Boolean.TRUE.equals(ABSORB.get());
     double phi = exactMode ? Math.ceil(2.5 * Math.max(Math.max(mx, 0), obsMax) + 40)
       : Math.ceil(1.5 * Math.max(Math.max(mx, 0), obsMax) + 20);
     lo = Double.isInfinite(lo) ? plo : Math.max(lo, plo);
     hi = Double.isInfinite(hi) ? phi : Math.min(hi, phi);
    } else if (Double.isInfinite(lo) || Double.isInfinite(hi)) return null;
   } else if (Double.isInfinite(lo) || Double.isInfinite(hi)) return null;
  }
  // An observed value always lies inside the range, so rows and tightening can reach it.
  if (s.observed) {
   double v = Math.rint(s.obsVal);
   lo = Math.min(lo, v); hi = Math.max(hi, v);
  }
  // Ranges wider than a million states are rejected, since rows and frontiers would not fit.
  if (hi - lo > 1e6) return null;
  return new int[]{(int) Math.floor(lo), (int) Math.ceil(hi)};
 }

 /** Ranges from the Gaussian relaxation: per-draw posterior normals of the
     unobserved interior, mixed over the prior draws (weighted by the
     relaxation's evidence), cut at the tail quantiles and widened by a
     margin. null when the relaxation fails at any draw. */
 Map<ExtendedNode, int[]> relaxationRanges(Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode) {
  return relaxationRanges(priorValues, priorStates, byNode, RELAXATION_TAIL);
 }

 /** Same, at an explicit tail probability. */
 Map<ExtendedNode, int[]> relaxationRanges(Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode,
      double tail) {
  return relaxationRanges(priorValues, priorStates, byNode, tail, false);
 }

 /** Same, optionally with equal weights for every draw with a defined
     evidence. */
 Map<ExtendedNode, int[]> relaxationRanges(Map<ExtendedNode, double[]> priorValues,
      Map<ExtendedNode, int[]> priorStates, IdentityHashMap<ExtendedNode, ForwardSampler.NodeSpec> byNode,
      double tail, boolean equalWeights) {
  try {
   // Uses up to RELAXATION_MAX_PARTICLES draws, bounded by the shortest draw array.
   if (priorValues == null || priorValues.isEmpty()) return null;
   int n = -1;
   for (double[] v : priorValues.values()) if (v != null) n = n < 0 ? v.length : Math.min(n, v.length);
   if (n <= 0) return null;
   n = Math.min(n, RELAXATION_MAX_PARTICLES);
   int m = interior.size();
   // prior mean and variance per node, the relaxation's fallback
   Map<ExtendedNode, double[]> fallback = new IdentityHashMap<>();
   for (int i = 0; i < m; i++) {
    double[] v = priorValues.get(interior.get(i).node);
    double s1 = 0, s2 = 0; int cnt = 0;
    if (v != null) for (double x : v) if (!Double.isNaN(x) && !Double.isInfinite(x)) { s1 += x; s2 += x * x; cnt++; }
    // Prior mean and variance of the finite draws for each node; with one draw or none the
    // variance falls back to 1.
    double pm = cnt > 0 ? s1 / cnt : 0, pv = cnt > 1 ? Math.max(s2 / cnt - pm * pm, 0) : 1;
    fallback.put(interior.get(i).node, new double[]{pm, pv});
   }
   List<Integer> obsIdx = new ArrayList<>(), unIdx = new ArrayList<>();
   for (int i = 0; i < m; i++) (observed[i] ? obsIdx : unIdx).add(i);
   // Needs at least one observed and one unobserved node; otherwise there is nothing to relax
   // toward.
   if (obsIdx.isEmpty() || unIdx.isEmpty()) return null;
   int u = unIdx.size();
   // Adapts parameter evaluation and spec copying to the relaxation, evaluating each parameter
   // expression at the bindings.
   GaussianWarmStart.Eval ev = new GaussianWarmStart.Eval() {
    public double[] params(ForwardSampler.ParamEval[] paramEvals, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
     double[] vals = new double[paramEvals.length];
     for (int j = 0; j < vals.length; j++) vals[j] = paramEvals[j].evalScalarHybrid(cont, disc);
     return vals;
    }
    public List<ForwardSampler.NodeSpec> copy(List<ForwardSampler.NodeSpec> specs) throws Exception { return kernel.copy(specs); }
   };
   GaussianWarmStart relax = GaussianWarmStart.relaxation(interior, ev, fallback);
   double[] loglik = new double[n];
   double[][] postMean = new double[n][u], postSd = new double[n][u];
   IdentityHashMap<ExtendedNode, Double> cont = new IdentityHashMap<>();
   IdentityHashMap<ExtendedNode, Integer> disc = new IdentityHashMap<>();
   // Each draw binds all prior values and states (and writes them into the shared specs) before
   // the relaxation is solved at that draw.
   for (int p = 0; p < n; p++) {
    cont.clear(); disc.clear();
    for (Map.Entry<ExtendedNode, double[]> e : priorValues.entrySet()) {
     double[] v = e.getValue();
     if (v != null && v.length > p) { Double bx = v[p]; cont.put(e.getKey(), bx); ForwardSampler.NodeSpec ps = byNode.get(e.getKey()); if (ps != null) ps.curBox = bx; }
    }
    if (priorStates != null) for (Map.Entry<ExtendedNode, int[]> e : priorStates.entrySet()) {
     int[] v = e.getValue();
     if (v != null && v.length > p) { disc.put(e.getKey(), v[p]); ForwardSampler.NodeSpec ps = byNode.get(e.getKey()); if (ps != null) ps.curSt = v[p]; }
    }
    GaussianWarmStart.Cond cd = relax.relaxAt(cont, disc);
    // A draw without a solution, or any non-finite posterior mean, fails the whole result.
    if (cd == null || cd.allMean == null) return null;
    loglik[p] = cd.logEv;
    for (int y = 0; y < u; y++) {
     int j = unIdx.get(y);
     postMean[p][y] = cd.allMean[j]; postSd[p][y] = cd.allSd[j];
     if (Double.isNaN(postMean[p][y]) || Double.isInfinite(postMean[p][y]) || Double.isNaN(postSd[p][y])) return null;
    }
   }
   double mx = Double.NEGATIVE_INFINITY;
   for (int p = 0; p < n; p++) if (!Double.isNaN(loglik[p])) mx = Math.max(mx, loglik[p]);
   if (Double.isInfinite(mx)) return null;
   double[] wt = new double[n]; double tot = 0;
   // Weights are exp(logEv - max), which keeps the largest at 1, or 1 for each defined evidence
   // when equalWeights is set; NaN evidence gets weight 0.
   for (int p = 0; p < n; p++) { wt[p] = equalWeights ? (Double.isNaN(loglik[p]) ? 0 : 1) : (Double.isNaN(loglik[p]) ? 0 : Math.exp(loglik[p] - mx)); tot += wt[p]; }
   if (!(tot > 0)) return null;
   Map<ExtendedNode, int[]> out = new IdentityHashMap<>();
   double[] rlo = new double[u], rhi = new double[u];
   for (int y = 0; y < u; y++) {
    double a0 = Double.POSITIVE_INFINITY, b0 = Double.NEGATIVE_INFINITY;
    // Brackets each node's quantile search with 8 posterior sd plus 1 on either side of every draw
    // that carries weight.
    for (int p = 0; p < n; p++) if (!(wt[p] < 1e-12 * tot)) { a0 = Math.min(a0, postMean[p][y] - 8 * postSd[p][y] - 1); b0 = Math.max(b0, postMean[p][y] + 8 * postSd[p][y] + 1); }
    if (Double.isInfinite(a0) || Double.isInfinite(b0)) return null;
    rlo[y] = mixtureQuantile(tail, wt, tot, postMean, postSd, y, a0, b0);
    rhi[y] = mixtureQuantile(1 - tail, wt, tot, postMean, postSd, y, a0, b0);
   }
   for (int y = 0; y < u; y++) {
    int j = unIdx.get(y);
    if (Double.isInfinite(rlo[y]) || Double.isInfinite(rhi[y])) return null;
    // margin on each side: the larger of 10 and half the quantile range
    double width = Math.max(0, rhi[y] - rlo[y]);
    // For example, quantiles 20 and 50 give a width of 30 and a margin of 15, so the range is
    // 5..65 before clipping to lo..hi.
    double margin = Math.max(10, 0.5 * width);
    int a0 = (int) Math.floor(rlo[y] - margin), b0 = (int) Math.ceil(rhi[y] + margin);
    a0 = Math.max(a0, lo[j]); b0 = Math.min(b0, hi[j]);
    if (a0 > b0) { a0 = lo[j]; b0 = hi[j]; }
    out.put(interior.get(j).node, new int[]{a0, b0});
   }
   relaxationRangesRun.incrementAndGet();
   return out;
  } catch (Throwable t) {
   Logger.logIfDebug("particle engine: Gaussian-relaxation ranges skipped: " + t);
   return null;
  }
 }

 static volatile boolean RELAXATION_RANGES = true;
 static final double RELAXATION_TAIL = 0.0001;
 static final int RELAXATION_MAX_PARTICLES = 2000;
 static final long RELAXATION_SKIP_FACTOR = 4;
 static final java.util.concurrent.atomic.AtomicInteger relaxationRangesRun = new java.util.concurrent.atomic.AtomicInteger();

 /** q-th quantile of a weighted normal mixture by bisection. */
 private static double mixtureQuantile(double q, double[] wt, double tot, double[][] mean, double[][] sd, int y, double a, double b) {
  // Bisects for at most 60 steps or until the bracket is narrower than 0.001. A draw with
  // near-zero sd acts as a step at its mean through z = ±40.
  for (int it = 0; it < 60; it++) {
   double mid = 0.5 * (a + b), cdf = 0;
   for (int p = 0; p < wt.length; p++) if (!(wt[p] < 1e-12 * tot)) {
    double s = sd[p][y];
    double z = s > 1e-12 ? (mid - mean[p][y]) / s : (mid >= mean[p][y] ? 40.0 : -40.0);
    cdf += wt[p] * ForwardSampler.stdNormalCdf(z);
   }
   if (cdf / tot < q) a = mid; else b = mid;
   if (b - a < 1e-3) break;
  }
  return 0.5 * (a + b);
 }

 /** log P(region evidence | configuration), memoised per configuration;
     -inf when the evaluation fails or loses all mass. */
 double logLikelihood(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
  // Memoised by configuration key: a hit skips compute, and failures are stored as negative
  // infinity, so they are not retried.
  queries.incrementAndGet();
  Key k = keyOf(cont, disc);
  Double c = cache.get(k);
  if (c != null) { hits.incrementAndGet(); return c; }
  long t0 = System.nanoTime();
  double v;
  try { v = compute(cont, disc, null, null); }
  catch (Exception e) {
   if (failuresLogged.getAndIncrement() < 3) {
    StackTraceElement[] st = e.getStackTrace();
    Logger.log("particle engine: integer region evaluation failed: " + e
     + (st.length > 0 ? " at " + st[0] : "") + (st.length > 1 ? " / " + st[1] : ""));
   }
   v = Double.NEGATIVE_INFINITY;
  }
  nanos.addAndGet(System.nanoTime() - t0);
  // The whole memo is cleared once it exceeds CACHE_CAP, then the new value is stored.
  if (cache.size() > CACHE_CAP) cache.clear();
  cache.put(k, v);
  return v;
 }

 /**
  * Binds the partition cell before either path, so both read the cell's family and parameters.
  */
 private double[] params(int i, ForwardSampler.NodeSpec s, int[] curVal, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
  // partitioned nodes: select the cell's family and parameters first
  if (s.partitioned) bindCell(s, cont, disc, configSpec);
  // fast path: linear forms over interior values and configuration values
  Linear[] lf = linear[i];
  // The fast path sums the linear form over curVal and the configuration bindings; an unbound
  // configuration term sends the node to the kernel.
  if (lf != null) {
   double[] a = new double[lf.length];
   boolean ok = true;
   for (int j = 0; j < lf.length && ok; j++) {
    Linear f = lf[j];
    if (f == null) { ok = false; break; }
    double v = f.c0;
    for (int k = 0; k < f.sign.length; k++) {
     double pv;
     if (f.interiorIdx[k] >= 0) pv = curVal[f.interiorIdx[k]];
     else {
      Double cv = cont.get(f.configNode[k]);
      if (cv == null) { Integer st = disc.get(f.configNode[k]); if (st == null) { ok = false; break; } pv = st; }
      else pv = cv;
     }
     v += f.sign[k] * pv;
    }
    a[j] = v;
   }
   if (ok) return a;
  }
  // The kernel reads parent values from cont, so callers bind them with putCont before reaching
  // here for non-linear nodes.
  return kernel.params(s, cont, disc);
 }

 /** Family row over the node's current range, cut from the row over its
     family range. */
 private double[] row(int i, ForwardSampler.NodeSpec s, double[] a) throws Exception {
  // Cuts the family-range row to lo..hi without renormalising, so values outside the tightened
  // range lose their mass. For example, a family range of 0..50 cut to 10..20 reads entries 10 to
  // 20.
  double[] fr = familyRow(i, s, a);
  int flo = famLo == null ? lo[i] : famLo[i];
           if (flo == lo[i] && fr.length == hi[i] - lo[i] + 1) return fr;
  double[] r = new double[hi[i] - lo[i] + 1];
  for (int x = lo[i]; x <= hi[i]; x++) { int q = x - flo; r[x - lo[i]] = (q >= 0 && q < fr.length) ? fr[q] : 0.0; }
  return r;
 }

 /** Normalised row over the family range: Binomial and Poisson by recurrence
     from the mode, other families from logpmf (memoised). */
 private double[] familyRow(int i, ForwardSampler.NodeSpec s, double[] a) throws Exception {
  // Rows cover famLo..famHi and are normalised over that span only.
  int flo = famLo == null ? lo[i] : famLo[i], fhi = famHi == null ? hi[i] : famHi[i];
  int n = fhi - flo + 1;
  double[] r = new double[n];
  String fam = s.family;
  // Rounds the trial count and fills the pmf from the mode outward; p of 0 or 1 is a point mass at
  // 0 or N. Invalid parameters fall through to logpmf.
  if ("Binomial".equals(fam) && a.length == 2 && !s.truncated) {
   double N = Math.rint(a[0]), p = a[1];
   if (N >= 0 && p >= 0 && p <= 1) {
    int Ni = (int) N;
    double[] full = new double[Ni + 1];
    if (p == 0) full[0] = 1;
    else if (p == 1) full[Ni] = 1;
    else {
     int k0 = Math.min(Ni, Math.max(0, (int) Math.floor((Ni + 1) * p)));
     full[k0] = Math.exp(logBinom(Ni, k0, p));
     double ratio = p / (1 - p);
     for (int k = k0; k < Ni; k++) full[k + 1] = full[k] * (Ni - k) / (k + 1.0) * ratio;
     for (int k = k0; k > 0; k--) full[k - 1] = full[k] * k / ((Ni - k + 1.0) * ratio);
    }
    for (int x = flo; x <= fhi; x++) r[x - flo] = (x >= 0 && x <= Ni) ? full[x] : 0;
    return normalise(r);
   }
  } else if ("Poisson".equals(fam) && a.length == 1 && !s.truncated && a[0] > 0) {
   double lam = a[0];
   int k0 = Math.max(0, (int) Math.floor(lam));
   double p0 = Math.exp(-lam + k0 * Math.log(lam) - lgamma(k0 + 1.0));
   for (int x = Math.max(flo, 0); x <= fhi; x++) if (x == k0) r[x - flo] = p0;
   double v = p0;
   for (int k = k0; k < fhi; k++) { v = v * lam / (k + 1.0); if (k + 1 >= flo) r[k + 1 - flo] = v; }
   v = p0;
   for (int k = k0; k > Math.max(flo, 0); k--) { v = v * k / lam; if (k - 1 <= fhi) r[k - 1 - flo] = v; }
   return normalise(r);
  }
  RowKey rk = new RowKey(i, a.clone());
  double[] hit = rowCache.get(rk);
  if (hit != null) return hit;
  double mx = Double.NEGATIVE_INFINITY;
  double[] lp = new double[n];
  for (int x = flo; x <= fhi; x++) { double l = kernel.logpmf(s, a, x); lp[x - flo] = l; if (l > mx) mx = l; }
  // When every logpmf is negative infinity or NaN, the all-zero row is returned uncached.
  if (Double.isInfinite(mx) || Double.isNaN(mx)) return r;
  for (int x = 0; x < n; x++) r[x] = Math.exp(lp[x] - mx);
  double[] out = normalise(r);
  if (rowCache.size() > ROW_CACHE_CAP) rowCache.clear();
  rowCache.put(rk, out);
  return out;
 }

 /** Row via a per-evaluation cache: Binomial rows with p in (0, 1) come from
     one full table per distinct p and N; the row over the node's range is
     normalised only when the family range misses part of the table. Other
     families use row(). */
 private double[] cachedRow(int i, ForwardSampler.NodeSpec s, double[] a, HashMap<Long, double[][]> binRows) throws Exception {
  // Per-evaluation tables keyed by the bits of p, with one full pmf per trial count, so parent
  // combinations sharing p and N reuse one table.
  if ("Binomial".equals(s.family) && a.length == 2 && !s.truncated
    && a[0] >= 0 && a[1] > 0 && a[1] < 1) {
   int N = (int) Math.rint(a[0]);
   long key = Double.doubleToLongBits(a[1]);
      double[][] byN = binRows.get(key);
      if (byN == null) { byN = new double[Math.max(N, hi[i]) + 2][]; binRows.put(key, byN); }
      if (N >= byN.length) { byN = java.util.Arrays.copyOf(byN, N + 1); binRows.put(key, byN); }
      double[] full = byN[N];
   if (full == null) {
    double p = a[1];
    full = new double[N + 1];
    int k0 = Math.min(N, Math.max(0, (int) Math.floor((N + 1) * p)));
    full[k0] = Math.exp(logBinom(N, k0, p));
    double ratio = p / (1 - p);
    for (int k = k0; k < N; k++) full[k + 1] = full[k] * (N - k) / (k + 1.0) * ratio;
    for (int k = k0; k > 0; k--) full[k - 1] = full[k] * k / ((N - k + 1.0) * ratio);
    byN[N] = full;
   }
   // When the range is exactly 0..N the full table is the row and is returned without copying.
   if (lo[i] == 0 && hi[i] == N) return full;
   int flo = famLo == null ? lo[i] : famLo[i], fhi = famHi == null ? hi[i] : famHi[i];
   int n = hi[i] - lo[i] + 1;
   double[] r = new double[n];
   for (int x = lo[i]; x <= hi[i]; x++) r[x - lo[i]] = (x >= 0 && x <= N) ? full[x] : 0;
   // If the family range covers the whole support, the cut row keeps true pmf values; otherwise it
   // is renormalised over lo..hi.
   if (flo <= 0 && fhi >= N) return r;
   return normalise(r);
  }
  return row(i, s, a);
 }

 /** Probability of v under the node's family when its family range covers
     the whole support; -1 when the normalised row must be used instead. */
 private double pointMass(int i, ForwardSampler.NodeSpec s, double[] a, int v, HashMap<Long, double[][]> binRows) {
  // Truncated nodes and families other than Binomial or Poisson always use the normalised row.
  if (s.truncated) return -1;
  if ("Binomial".equals(s.family) && a.length == 2 && a[0] >= 0 && a[1] >= 0 && a[1] <= 1) {
   int N = (int) Math.rint(a[0]);
   if (v < 0 || v > N) return 0;
   int flo = famLo == null ? lo[i] : famLo[i], fhi = famHi == null ? hi[i] : famHi[i];
   // Returns -1 when the family range misses part of the support, because the row is then
   // renormalised and differs from the raw pmf.
   if (flo > 0 || fhi < N) return -1;
   double p = a[1];
   if (p == 0) return v == 0 ? 1 : 0;
              if (p == 1) return v == N ? 1 : 0;
              return Math.exp(logBinom(N, v, p));
  }
  if ("Poisson".equals(s.family) && a.length == 1 && a[0] > 0) {
   if (v < 0) return 0;
   // Poisson needs the family range to start at 0; the upper end is not checked.
   if ((famLo == null ? lo[i] : famLo[i]) > 0) return -1;
   double lam = a[0];
   return Math.exp(v * Math.log(lam) - lam - lgamma(v + 1.0));
  }
  return -1;
 }

 /**
  * A zero or NaN total leaves the row unchanged; the array is divided in place and returned.
  */
 private static double[] normalise(double[] r) {
  double z = 0;
  for (double v : r) z += v;
  if (z > 0) for (int x = 0; x < r.length; x++) r[x] /= z;
  return r;
 }

 /**
  * Log of the Binomial pmf, with log1p for the failure term so it stays accurate when p is small.
  */
 private static double logBinom(int n, int k, double p) {
  return lgamma(n + 1.0) - lgamma(k + 1.0) - lgamma(n - k + 1.0)
   + k * Math.log(p) + (n - k) * Math.log1p(-p);
 }

 /**
  * Lanczos series, with the reflection formula for arguments below 0.5.
  */
 private static double lgamma(double x) { // Lanczos
  double[] c = {0.9999999999998099, 676.5203681218851, -1259.1392167224028, 771.3234287776531, -176.6150291621406, 12.507343278686905, -0.13857109526572012, 9.984369578019572e-6, 1.5056327351493116e-7};
  if (x < 0.5) return Math.log(Math.PI / Math.sin(Math.PI * x)) - lgamma(1 - x);
  x -= 1;
  double a = c[0], t = x + 7.5;
  for (int i = 1; i < 9; i++) a += c[i] / (x + i);
  return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
 }

 /** Variable elimination over the interior in order: returns
     log P(evidence | configuration), -inf when a step loses all mass. With
     a trace, records each step's incoming frontier; with sampled, writes the
     observed values. */
 private double compute(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc, List<Factor> trace,
      int[] sampled) throws Exception {
  // Eliminates nodes in index order over one frontier factor F. Each step drops parents whose last
  // child is this node, adds the node when it is unobserved and has children, and multiplies in
  // its row. For example, a root A with row [0.5, 0.5] and an observed child with P(obs | A) =
  // [0.2, 0.6] leave mass 0.4, so log 0.4 is returned.
  List<ForwardSampler.NodeSpec> specs = specs();
  int m = interior.size();
  int[] curVal = new int[m];
  int[] remaining = childCount.clone();
  HashMap<Long, double[][]> binRows = new HashMap<>();
  int[] fVars = new int[0], fSize = new int[0];
  double[] F = {1.0};
  double logScale = 0;
  for (int i = 0; i < m; i++) {
   ForwardSampler.NodeSpec s = specs.get(i);
   int[] P = intParents[i];
   boolean obs = observed[i];
   if (obs && sampled != null) sampled[i] = obsVal[i];
   // frontier variables whose last remaining child is this node leave the frontier
   boolean[] keep = new boolean[fVars.length];
   int nKeep = 0;
   for (int d = 0; d < fVars.length; d++) {
    int v = fVars[d];
    boolean lastChild = false;
    for (int pi : P) if (pi == v && remaining[v] == 1) lastChild = true;
    keep[d] = !lastChild;
    if (keep[d]) nKeep++;
   }
   boolean addSelf = !obs && childCount[i] > 0;
   if (trace != null) {
    int tot = 1; for (int sz : fSize) tot *= sz;
    // The incoming frontier is copied, because F may be a reused per-thread buffer that later
    // steps overwrite.
    trace.add(new Factor(i, fVars.clone(), fSize.clone(), Arrays.copyOf(F, tot)));
   }
   // An unobserved leaf's row sums to one, so it adds no factor; only parents whose last child it
   // is are summed out.
   if (!obs && childCount[i] == 0 && !s.arithmetic) {
    // free stochastic leaf: its row sums to one, only its parents are summed out
    for (int pi : P) remaining[pi]--;
    double[] G = sumOut(fVars, fSize, F, keep, nKeep);
    int[] nv = new int[nKeep], ns = new int[nKeep];
    int q = 0;
    for (int d = 0; d < fVars.length; d++) if (keep[d]) { nv[q] = fVars[d]; ns[q] = fSize[d]; q++; }
    fVars = nv; fSize = ns; F = G;
   } else if (!obs && childCount[i] == 0 && s.arithmetic) {
    for (int pi : P) remaining[pi]--;
    double[] G = sumOut(fVars, fSize, F, keep, nKeep);
    int[] nv = new int[nKeep], ns = new int[nKeep];
    int q = 0;
    for (int d = 0; d < fVars.length; d++) if (keep[d]) { nv[q] = fVars[d]; ns[q] = fSize[d]; q++; }
    fVars = nv; fSize = ns; F = G;
   } else {
    int nNew = nKeep + (addSelf ? 1 : 0);
    int[] nVars = new int[nNew], nSize = new int[nNew];
    int q = 0;
    for (int d = 0; d < fVars.length; d++) if (keep[d]) { nVars[q] = fVars[d]; nSize[q] = fSize[d]; q++; }
    if (addSelf) { nVars[nNew - 1] = i; nSize[nNew - 1] = hi[i] - lo[i] + 1; }
    long cells = 1;
    for (int sz : nSize) cells *= sz;
    // Any step over MAX_CELLS throws; logLikelihood turns that into negative infinity.
    if (cells > MAX_CELLS) throw new IllegalStateException("integer region frontier too large: " + cells + " cells");
    double[] G = buffer((int) cells, F);
    int[] nStride = strides(nSize);
    // Position of each old frontier dimension in the new one, or -1 when it is summed out by this
    // step.
    int[] oldToNew = new int[fVars.length];
    for (int d = 0; d < fVars.length; d++) {
     oldToNew[d] = -1;
     for (int q1 = 0; q1 < nNew; q1++) if (nVars[q1] == fVars[d]) oldToNew[d] = q1;
    }
    int nFree = 0;
    for (int pi : P) if (!observed[pi]) nFree++;
    int[] PF = new int[nFree], pDim = new int[nFree];
    int q1 = 0;
    for (int j = 0; j < P.length; j++) {
     int pi = P[j];
     // Observed parents are not on the frontier: their fixed values go straight into curVal and
     // cont.
     if (observed[pi]) { curVal[pi] = obsVal[pi]; ForwardSampler.putCont(specs.get(pi), cont, obsVal[pi]); continue; }
     PF[q1] = pi; pDim[q1] = -1;
     for (int d = 0; d < fVars.length; d++) if (fVars[d] == pi) pDim[q1] = d;
     // A free parent must still be on the frontier, which holds when parents precede children in
     // index order.
     if (pDim[q1] < 0) throw new IllegalStateException("integer region: parent "
       + interior.get(pi).node.getConnNodeId() + " not on the frontier");
     q1++;
    }
    int combos = 1;
    for (int j = 0; j < PF.length; j++) combos *= fSize[pDim[j]];
    double[][] rowByCombo = new double[combos][], paramByCombo = new double[combos][];
    int[] idx = new int[fVars.length];
    int total = 1;
    for (int sz : fSize) total *= sz;
    double fmax = 0;
    for (int e = 0; e < total; e++) if (F[e] > fmax) fmax = F[e];
    // cells below this relative floor are skipped
    double floor = fmax * 1e-15;
    for (int e = 0; e < total; e++) {
     // Advances idx like an odometer with the last dimension fastest, matching the row-major order
     // of F.
     if (e > 0) for (int d = fVars.length - 1; d >= 0 && ++idx[d] == fSize[d]; d--) idx[d] = 0;
     double w = F[e];
     if (w <= floor) continue;
     // With absorbed parents, the row is mixed over their states and cached per combination of
     // free parent values.
     if (absorbed != null && absorbed[i] != null) {
      int combo = 0;
      for (int j = 0; j < PF.length; j++) combo = combo * fSize[pDim[j]] + idx[pDim[j]];
      double[] row = rowByCombo[combo];
      if (row == null) {
       for (int j = 0; j < PF.length; j++) { curVal[PF[j]] = lo[PF[j]] + idx[pDim[j]]; ForwardSampler.putCont(specs.get(PF[j]), cont, curVal[PF[j]]); }
       row = mixedRow(i, s, curVal, cont, disc, binRows);
       rowByCombo[combo] = row;
      }
      int base = 0;
      for (int d = 0; d < fVars.length; d++) if (oldToNew[d] >= 0) base += idx[d] * nStride[oldToNew[d]];
      if (obs) { int v = obsVal[i]; if (v >= lo[i] && v <= hi[i]) G[base] += w * row[v - lo[i]]; }
      else {
       int st = nStride[nNew - 1];
       for (int v = 0; v < row.length; v++) { double rv = row[v]; if (rv > 1e-18) G[base + v * st] += w * rv; }
      }
     } else if (s.arithmetic && linearNode[i]) {
      for (int j = 0; j < PF.length; j++) curVal[PF[j]] = lo[PF[j]] + idx[pDim[j]];
      Linear f = linear[i][0];
      double val = f.c0;
      for (int k = 0; k < f.sign.length; k++) {
       if (f.interiorIdx[k] >= 0) val += f.sign[k] * curVal[f.interiorIdx[k]];
       else {
        Double cv = cont.get(f.configNode[k]);
        double pv = cv != null ? cv.doubleValue() : disc.getOrDefault(f.configNode[k], 0);
        val += f.sign[k] * pv;
       }
      }
      int v = (int) Math.rint(val);
      int base = 0;
      for (int d = 0; d < fVars.length; d++) if (oldToNew[d] >= 0) base += idx[d] * nStride[oldToNew[d]];
      if (obs) { if (v == obsVal[i]) G[base] += w; }
      else if (v >= lo[i] && v <= hi[i]) G[base + (v - lo[i]) * nStride[nNew - 1]] += w;
     } else {
      // Parameters, and later rows, are memoised per combination of free parent values within this
      // step.
      int combo = 0;
      for (int j = 0; j < PF.length; j++) combo = combo * fSize[pDim[j]] + idx[pDim[j]];
      double[] a = paramByCombo[combo];
      if (a == null) {
       for (int j = 0; j < PF.length; j++) {
        curVal[PF[j]] = lo[PF[j]] + idx[pDim[j]];
        if (!linearNode[i]) ForwardSampler.putCont(specs.get(PF[j]), cont, curVal[PF[j]]);
       }
       a = params(i, s, curVal, cont, disc);
       paramByCombo[combo] = a;
      }
      int base = 0;
      for (int d = 0; d < fVars.length; d++) if (oldToNew[d] >= 0) base += idx[d] * nStride[oldToNew[d]];
      if (s.arithmetic) {
       int v = (int) Math.rint(a[0]);
       if (obs) { if (v == obsVal[i]) G[base] += w; }
       else if (v >= lo[i] && v <= hi[i]) G[base + (v - lo[i]) * nStride[nNew - 1]] += w;
      } else {
       if (obs) {
        int v = obsVal[i];
        double pv = pointMass(i, s, a, v, binRows);
        // An observed node with a raw point mass adds w times that probability and skips building
        // the row.
        if (pv >= 0) { if (v >= lo[i] && v <= hi[i]) G[base] += w * pv; continue; }
       }
       double[] row = rowByCombo[combo];
       if (row == null) { row = cachedRow(i, s, a, binRows); rowByCombo[combo] = row; }
       if (obs) { int v = obsVal[i]; if (v >= lo[i] && v <= hi[i]) G[base] += w * row[v - lo[i]]; }
       else {
        int st = nStride[nNew - 1];
        for (int v = 0; v < row.length; v++) { double rv = row[v]; if (rv > 1e-18) G[base + v * st] += w * rv; }
       }
      }
     }
    }
    double z = 0;
    int nCells = (int) cells;
    for (int e = 0; e < nCells; e++) z += G[e];
    // A step whose result has no positive mass makes the whole evidence impossible at this
    // configuration; up to three such steps across the instance are described in the debug log.
    if (!(z > 0)) {
     if (failuresLogged.getAndIncrement() < 3) {
      StringBuilder sb = new StringBuilder("particle engine: integer region step lost all mass at ")
        .append(s.node.getConnNodeId()).append(" (").append(s.arithmetic ? "arithmetic" : s.family)
        .append(obs ? ", observed " + obsVal[i] : "").append(", range ").append(lo[i]).append("..").append(hi[i])
        .append(", frontier vars ").append(fVars.length).append(" cells ").append(F.length).append(")");
      double[] a0 = paramByCombo.length > 0 ? paramByCombo[0] : null;
      if (a0 != null) sb.append(" params[0] ").append(Arrays.toString(a0));
      double fz = 0;
      for (int e = 0; e < total; e++) fz += F[e];
      sb.append(" frontier mass ").append(fz).append("; config");
      for (ExtendedNode c : config) sb.append(' ').append(c.getConnNodeId()).append('=').append(cont.get(c)).append('/').append(disc.get(c));
      int nz = 0, last = -1;
      for (int e = 0; e < total; e++) if (F[e] != 0.0) { nz++; last = e; }
      sb.append("; nonzero entries ").append(nz).append(" last ").append(last).append(" of ").append(total);
      if (fVars.length == 1)
       sb.append(" (var ").append(interior.get(fVars[0]).node.getConnNodeId()).append(" lo ").append(lo[fVars[0]]).append(')');
      if (!s.arithmetic && obs && PF.length == 1) {
       try {
        int pv = lo[PF[0]] + Math.max(0, last);
        curVal[PF[0]] = pv;
        double[] a2 = params(i, s, curVal, cont, disc);
        double[] r2 = cachedRow(i, s, a2, binRows);
        sb.append("; at last entry parent=").append(pv).append(" params ").append(Arrays.toString(a2))
          .append(" row[obs]=").append(obsVal[i] - lo[i] < r2.length ? r2[obsVal[i] - lo[i]] : 0.0);
       } catch (Exception ex) {
        sb.append("; probe failed ").append(ex);
       }
      }
      Logger.logIfDebug(sb.toString());
     }
     return Double.NEGATIVE_INFINITY;
    }
    // Renormalising each step keeps frontier values in floating-point range, and the logs of the
    // removed totals add up to log P(evidence).
    for (int e = 0; e < nCells; e++) G[e] /= z;
    logScale += Math.log(z);
    for (int pi : P) remaining[pi]--;
    fVars = nVars; fSize = nSize; F = G;
   }
  }
  // The final frontier closes the trace; sampling and marginals start from it.
  if (trace != null) {
   int tot = 1; for (int sz : fSize) tot *= sz;
   trace.add(new Factor(-1, fVars.clone(), fSize.clone(), Arrays.copyOf(F, tot)));
  }
  return logScale;
 }

 /** Per-thread pair of frontier buffers; never returns the one in use. */
 private double[] buffer(int cells, double[] inUse) {
  // Two slots per thread, chosen so the returned array is never the one holding F; a reused slot
  // is zeroed only over the cells needed, which may be fewer than its length.
  double[][] pool = buffers.get();
  if (pool == null) { pool = new double[2][]; buffers.set(pool); }
  int slot = pool[0] != null && pool[0] == inUse ? 1 : 0;
  double[] b = pool[slot];
  if (b != null && b.length >= cells && b != inUse) Arrays.fill(b, 0, cells, 0.0);
  else { b = new double[Math.max(cells, 1024)]; pool[slot] = b; }
  return b;
 }

 private final ThreadLocal<double[][]> buffers = new ThreadLocal<>();

 /**
  * Row-major strides; for example, sizes [3, 4, 5] give [20, 5, 1].
  */
 private static int[] strides(int[] size) {
  int[] st = new int[size.length];
  int acc = 1;
  for (int d = size.length - 1; d >= 0; d--) { st[d] = acc; acc *= size[d]; }
  return st;
 }

 /** Sums the factor over the dimensions not kept. */
 private static double[] sumOut(int[] vars, int[] size, double[] F, boolean[] keep, int nKeep) {
  // Returns F itself when nothing is dropped, otherwise a new array holding the sums over the
  // dropped dimensions.
  if (nKeep == vars.length) return F;
  int total = 1;
  for (int sz : size) total *= sz;
  int[] nSize = new int[nKeep];
  int q = 0;
  for (int d = 0; d < vars.length; d++) if (keep[d]) nSize[q++] = size[d];
  int[] nStride = strides(nSize);
  int cells = 1;
  for (int sz : nSize) cells *= sz;
  double[] G = new double[cells];
  int[] idx = new int[vars.length];
  for (int e = 0; e < total; e++) {
   double w = F[e];
   if (w == 0.0) continue;
   int rem = e;
   for (int d = vars.length - 1; d >= 0; d--) { idx[d] = rem % size[d]; rem /= size[d]; }
   int t = 0, q1 = 0;
   for (int d = 0; d < vars.length; d++) if (keep[d]) { t += idx[d] * nStride[q1]; q1++; }
   G[t] += w;
  }
  return G;
 }

 /**
  * Configurations seen by drawInterior; callers synchronize on the set, and toString reports its
  * size.
  */
 final HashSet<Key> finalKeys = new HashSet<>();

 /** Samples the not yet sampled variables of one traced factor, weighted by
     the node's own probability of its known value. */
 private void sampleFactor(Factor f, int[] sampled, Random rng, Map<ExtendedNode, Double> cont,
      Map<ExtendedNode, Integer> disc) throws Exception {
  // The factor is the frontier before node i was processed. Dimensions already drawn fix an
  // offset, and the rest are drawn from the stored weights times node i's probability of its known
  // value.
  int nd = f.vars.length;
  int[] stride = strides(f.size);
  int base = 0;
  List<Integer> freeDims = new ArrayList<>();
  for (int d = 0; d < nd; d++) {
   int v = f.vars[d];
   if (sampled[v] != Integer.MIN_VALUE) {
    int pos = sampled[v] - lo[v];
    // A fixed value outside this factor's dimension size (possible when ranges differ) stops this
    // factor without drawing.
    if (pos < 0 || pos >= f.size[d]) return;
    base += pos * stride[d];
   } else freeDims.add(d);
  }
  if (freeDims.isEmpty()) return;
  int cells = 1;
  for (int d : freeDims) cells *= f.size[d];
  double[] wts = new double[cells];
  double total = 0;
  int[] fidx = new int[freeDims.size()];
  int i = f.node;
  ForwardSampler.NodeSpec s = i >= 0 ? specs().get(i) : null;
  // Node i's probability enters only when i has a known value; an unobserved leaf is not yet
  // drawn, so its row, which sums to one, is left out.
  boolean nodeFactor = s != null && (observed[i] || childCount[i] != 0 || s.arithmetic);
  if (s != null && !observed[i] && childCount[i] == 0 && s.arithmetic) nodeFactor = false;
  int selfVal = s == null ? 0 : observed[i] ? obsVal[i] : sampled[i];
  if (nodeFactor && selfVal == Integer.MIN_VALUE) nodeFactor = false;
  int[] curVal = new int[interior.size()];
  HashMap<Long, double[][]> binRows = new HashMap<>();
  HashMap<Long, double[]> mixedCache = new HashMap<>();
  if (nodeFactor) for (int pi : intParents[i]) {
   if (observed[pi]) curVal[pi] = obsVal[pi];
   else if (sampled[pi] != Integer.MIN_VALUE) curVal[pi] = sampled[pi];
   if (!linearNode[i]) ForwardSampler.putCont(specs().get(pi), cont, curVal[pi]);
  }
  for (int e = 0; e < cells; e++) {
   int rem = e, off = base;
   for (int q = freeDims.size() - 1; q >= 0; q--) {
    int d = freeDims.get(q);
    fidx[q] = rem % f.size[d]; rem /= f.size[d];
    off += fidx[q] * stride[d];
   }
   double w = f.w[off];
   if (w > 0 && nodeFactor) {
    for (int q = 0; q < freeDims.size(); q++) {
     int d = freeDims.get(q);
     curVal[f.vars[d]] = lo[f.vars[d]] + fidx[q];
     if (!linearNode[i]) ForwardSampler.putCont(specs().get(f.vars[d]), cont, curVal[f.vars[d]]);
    }
    if (absorbed != null && absorbed[i] != null) {
     long key = 0;
     // Combines the parent values into one long key for the mixed-row cache of this factor.
     for (int pi : intParents[i]) key = key * 1000003L + curVal[pi];
     double[] mr = mixedCache.get(key);
     if (mr == null) { mr = mixedRow(i, s, curVal, cont, disc, binRows); mixedCache.put(key, mr); }
     int pos = selfVal - lo[i];
     w *= pos >= 0 && pos < mr.length ? mr[pos] : 0;
     wts[e] = w; total += w;
     continue;
    }
    double[] a = params(i, s, curVal, cont, disc);
    if (s.arithmetic) w = (int) Math.rint(a[0]) == selfVal ? w : 0;
    else {
     double pv = pointMass(i, s, a, selfVal, binRows);
     if (pv < 0) {
      double[] row = cachedRow(i, s, a, binRows);
      int pos = selfVal - lo[i];
      pv = pos >= 0 && pos < row.length ? row[pos] : 0;
     }
     w *= pv;
    }
   }
   wts[e] = w; total += w;
  }
  // With zero total weight the free variables stay unmarked, and drawInterior draws them forward
  // afterwards.
  if (!(total > 0)) return;
  double u = rng.nextDouble() * total, acc = 0;
  int pick = cells - 1;
  for (int e = 0; e < cells; e++) { acc += wts[e]; if (u <= acc) { pick = e; break; } }
  int rem = pick;
  for (int q = freeDims.size() - 1; q >= 0; q--) {
   int d = freeDims.get(q);
   int pos = rem % f.size[d]; rem /= f.size[d];
   sampled[f.vars[d]] = lo[f.vars[d]] + pos;
  }
 }

 /** Row of node i mixed over its absorbed parents' states (and grid points)
     by their prior weights; the parents' bindings are restored afterwards. */
 private double[] mixedRow(int i, ForwardSampler.NodeSpec s, int[] curVal, Map<ExtendedNode, Double> cont,
      Map<ExtendedNode, Integer> disc, HashMap<Long, double[][]> binRows) throws Exception {
  // Sums node i's row over every absorbed combination, weighted by prior. For example, parents
  // with 3 and 2 combinations give 6; c = 4 binds the last parent to 0 and the first to 2. Prior
  // bindings of the absorbed nodes are restored afterwards.
  Absorbed[] abs = absorbed[i];
  int n = hi[i] - lo[i] + 1;
  double[] out = new double[n];
  int total = 1;
  for (Absorbed ab : abs) total *= ab.combos();
  Double[] savedCont = new Double[abs.length]; Integer[] savedDisc = new Integer[abs.length];
  for (int q = 0; q < abs.length; q++) { savedCont[q] = cont.get(abs[q].node); savedDisc[q] = disc.get(abs[q].node); }
  for (int c = 0; c < total; c++) {
   int rem = c; double wt = 1;
   for (int q = abs.length - 1; q >= 0; q--) { int cc = rem % abs[q].combos(); rem /= abs[q].combos(); wt *= abs[q].bind(cc, cont, disc); }
   if (!(wt > 0)) continue;
   double[] a = params(i, s, curVal, cont, disc);
   if (s.arithmetic) { int v = (int) Math.rint(a[0]); if (v >= lo[i] && v <= hi[i]) out[v - lo[i]] += wt; }
   else { double[] r = cachedRow(i, s, a, binRows); for (int v = 0; v < n && v < r.length; v++) out[v] += wt * r[v]; }
  }
  for (int q = 0; q < abs.length; q++) {
   if (savedCont[q] == null) cont.remove(abs[q].node); else cont.put(abs[q].node, savedCont[q]);
   if (savedDisc[q] == null) disc.remove(abs[q].node); else disc.put(abs[q].node, savedDisc[q]);
  }
  return out;
 }

 /** Joint weight of each absorbed state combination given node i's value
     in curVal: prior weight times the node's probability of that value. */
 private double[] absorbedWeights(int i, ForwardSampler.NodeSpec s, int[] curVal, Map<ExtendedNode, Double> cont,
      Map<ExtendedNode, Integer> disc, HashMap<Long, double[][]> binRows) throws Exception {
  // Weight per combination is prior weight times node i's probability of curVal[i]; bindings are
  // saved and restored as in mixedRow.
  Absorbed[] abs = absorbed[i];
  int total = 1;
  for (Absorbed ab : abs) total *= ab.combos();
  double[] w = new double[total];
  int selfVal = curVal[i];
  Double[] savedCont = new Double[abs.length]; Integer[] savedDisc = new Integer[abs.length];
  for (int q = 0; q < abs.length; q++) { savedCont[q] = cont.get(abs[q].node); savedDisc[q] = disc.get(abs[q].node); }
  for (int c = 0; c < total; c++) {
   int rem = c; double wt = 1;
   for (int q = abs.length - 1; q >= 0; q--) { int cc = rem % abs[q].combos(); rem /= abs[q].combos(); wt *= abs[q].bind(cc, cont, disc); }
   if (!(wt > 0)) continue;
   double[] a = params(i, s, curVal, cont, disc);
   double pv;
   if (s.arithmetic) pv = (int) Math.rint(a[0]) == selfVal ? 1 : 0;
   else {
    pv = pointMass(i, s, a, selfVal, binRows);
    if (pv < 0) {
     double[] r = cachedRow(i, s, a, binRows);
     int pos = selfVal - lo[i];
     pv = pos >= 0 && pos < r.length ? r[pos] : 0;
    }
   }
   w[c] = wt * pv;
  }
  for (int q = 0; q < abs.length; q++) {
   if (savedCont[q] == null) cont.remove(abs[q].node); else cont.put(abs[q].node, savedCont[q]);
   if (savedDisc[q] == null) disc.remove(abs[q].node); else disc.put(abs[q].node, savedDisc[q]);
  }
  return w;
 }

 /** Draws one absorbed state combination for node i; returns the per-parent
     combination indices (the first combination when all weights vanish). */
 private int[] drawAbsorbed(int i, ForwardSampler.NodeSpec s, int[] curVal, Map<ExtendedNode, Double> cont,
      Map<ExtendedNode, Integer> disc, Random rng) throws Exception {
  // Draws one combination by inverse CDF and splits its index per parent, last parent fastest.
  // Zero total weight picks combination 0.
  Absorbed[] abs = absorbed[i];
  double[] w = absorbedWeights(i, s, curVal, cont, disc, new HashMap<>());
  double tot = 0;
  for (double v : w) tot += v;
  int pick = 0;
  if (tot > 0) {
   double u = rng.nextDouble() * tot, acc = 0;
   pick = w.length - 1;
   for (int c = 0; c < w.length; c++) { acc += w[c]; if (u <= acc) { pick = c; break; } }
  }
  int[] out = new int[abs.length];
  int rem = pick;
  for (int q = abs.length - 1; q >= 0; q--) { out[q] = rem % abs[q].combos(); rem /= abs[q].combos(); }
  return out;
 }

 /** Exact posterior marginals of every interior and absorbed node at one
     configuration, by a backward pass over the elimination trace (which is
     stored in the trace cache). null when the evidence has no mass. */
 Marginals posteriorMarginals(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
  // Runs a traced elimination (storing the trace when the budget allows) and then passes
  // backwards. At each step, the ratio of the posterior to the forward weights of the next
  // frontier pushes mass back onto the earlier frontier and onto the node processed there.
  List<Factor> trace = new ArrayList<>();
  double lz = compute(cont, disc, trace, null);
  if (Double.isInfinite(lz) || Double.isNaN(lz)) return null;
  storeTrace(keyOf(cont, disc), trace);
  List<ForwardSampler.NodeSpec> specs = specs();
  int m = interior.size();
  Marginals out = new Marginals(); out.logZ = lz;
  out.interior = new double[m][];
  for (int i = 0; i < m; i++) out.interior[i] = new double[hi[i] - lo[i] + 1];
  Map<ExtendedNode, double[]> absMarg = out.absorbed;
  if (absorbed != null) for (int i = 0; i < m; i++) if (absorbed[i] != null)
   for (Absorbed ab : absorbed[i]) absMarg.put(ab.node, new double[ab.k]);
  Factor fin = trace.get(trace.size() - 1);
  double[] post = fin.w.clone();
  double z = 0; for (double v : post) z += v;
  if (!(z > 0)) return null;
  for (int e = 0; e < post.length; e++) post[e] /= z;
  int[] postVars = fin.vars, postSize = fin.size;
  int[] curVal = new int[m];
  HashMap<Long, double[][]> binRows = new HashMap<>();
  for (int k = trace.size() - 2; k >= 0; k--) {
   Factor f = trace.get(k), g = trace.get(k + 1);
   int i = f.node;
   ForwardSampler.NodeSpec s = specs.get(i);
   boolean obs = observed[i];
   double[] ratio = new double[g.w.length];
   // Zero forward weight gives a zero ratio, so cells with no forward mass get no posterior mass.
   for (int e = 0; e < ratio.length; e++) ratio[e] = g.w[e] > 0 ? post[e] / g.w[e] : 0;
   int[] gStride = strides(g.size);
   int[] preToPost = new int[f.vars.length];
   for (int d = 0; d < f.vars.length; d++) {
    preToPost[d] = -1;
    for (int q = 0; q < g.vars.length; q++) if (g.vars[q] == f.vars[d]) preToPost[d] = q;
   }
   int selfDim = -1;
   for (int q = 0; q < g.vars.length; q++) if (g.vars[q] == i) selfDim = q;
   // Leaves are not on the next frontier, so their mass uses the ratio at the base cell only.
   boolean leafStoch = !obs && childCount[i] == 0 && !s.arithmetic;
   boolean leafArith = !obs && childCount[i] == 0 && s.arithmetic;
   int[] P = intParents[i];
   int[] pDim = new int[P.length];
   for (int j = 0; j < P.length; j++) {
    pDim[j] = -1;
    if (observed[P[j]]) curVal[P[j]] = obsVal[P[j]];
    else for (int d = 0; d < f.vars.length; d++) if (f.vars[d] == P[j]) pDim[j] = d;
   }
   double[] prePost = new double[f.w.length];
   double[] mi = out.interior[i];
   int total = f.w.length;
   int[] idx = new int[f.vars.length];
   // rows per parent combination; with absorbed parents, one row per absorbed
   // combination, whose posterior mass also goes to absMarg
   int combos = 1;
   for (int j = 0; j < P.length; j++) if (pDim[j] >= 0) combos *= f.size[pDim[j]];
   double[][] rowByCombo = new double[combos][];
   // With absorbed parents, rows are kept per absorbed combination, so each combination's
   // posterior share can also be credited to absMarg.
   double[][][] absRowByCombo = (absorbed != null && absorbed[i] != null) ? new double[combos][][] : null;
   for (int e = 0; e < total; e++) {
    if (e > 0) for (int d = f.vars.length - 1; d >= 0 && ++idx[d] == f.size[d]; d--) idx[d] = 0;
    double w = f.w[e];
    if (!(w > 0)) continue;
    int base = 0;
    for (int d = 0; d < f.vars.length; d++) if (preToPost[d] >= 0) base += idx[d] * gStride[preToPost[d]];
    int combo = 0;
    for (int j = 0; j < P.length; j++) if (pDim[j] >= 0) combo = combo * f.size[pDim[j]] + idx[pDim[j]];
    for (int j = 0; j < P.length; j++) {
     if (pDim[j] >= 0) curVal[P[j]] = lo[P[j]] + idx[pDim[j]];
     ForwardSampler.putCont(specs.get(P[j]), cont, curVal[P[j]]);
    }
    if (absRowByCombo != null) {
     double[][] rows = absRowByCombo[combo];
     if (rows == null) { rows = absorbedRows(i, s, curVal, cont, disc, binRows); absRowByCombo[combo] = rows; }
     double[] wts = absorbedPriorWeights(i);
     double cellPost = 0;
     for (int c = 0; c < rows.length; c++) {
      double[] r = rows[c]; if (r == null || !(wts[c] > 0)) continue;
      double contrib = 0;
      if (obs) {
       int v = obsVal[i];
       double t = (v >= lo[i] && v <= hi[i]) ? w * wts[c] * r[v - lo[i]] * ratio[base] : 0;
       contrib = t;
      } else if (leafStoch || leafArith) {
       double rt = ratio[base];
       for (int v = 0; v < r.length; v++) { double t = w * wts[c] * r[v] * rt; mi[v] += t; contrib += t; }
      } else {
       for (int v = 0; v < r.length; v++) {
        double t = w * wts[c] * r[v] * ratio[base + v * gStride[selfDim]];
        mi[v] += t; contrib += t;
       }
      }
      cellPost += contrib;
      addAbsorbedMass(i, c, contrib, absMarg);
     }
     // For an observed node the whole cell mass sits on its observed value.
     if (obs && cellPost > 0) mi[obsVal[i] - lo[i]] += cellPost;
     prePost[e] = cellPost;
    } else {
     double[] row = rowByCombo[combo];
     int detVal = Integer.MIN_VALUE;
     if (s.arithmetic) { double[] a = params(i, s, curVal, cont, disc); detVal = (int) Math.rint(a[0]); }
     else if (row == null) { double[] a = params(i, s, curVal, cont, disc); row = cachedRow(i, s, a, binRows); rowByCombo[combo] = row; }
     if (obs) {
      int v = obsVal[i];
      double pv = s.arithmetic ? (detVal == v ? 1 : 0) : (v >= lo[i] && v <= hi[i] ? row[v - lo[i]] : 0);
      double t = w * pv * ratio[base];
      prePost[e] = t;
      if (v >= lo[i] && v <= hi[i]) mi[v - lo[i]] += t;
     } else if (leafStoch) {
      double t = w * ratio[base]; prePost[e] = t;
      for (int v = 0; v < row.length; v++) mi[v] += t * row[v];
     } else if (leafArith) {
      double t = w * ratio[base]; prePost[e] = t;
      if (detVal >= lo[i] && detVal <= hi[i]) mi[detVal - lo[i]] += t;
     } else if (s.arithmetic) {
      if (detVal >= lo[i] && detVal <= hi[i]) {
       // A non-leaf arithmetic node places all of its cell's mass on its computed value, at that
       // value's slot in the next frontier.
       double t = w * ratio[base + (detVal - lo[i]) * gStride[selfDim]];
       prePost[e] = t; mi[detVal - lo[i]] += t;
      }
     } else {
      double acc = 0;
      for (int v = 0; v < row.length; v++) {
       double t = w * row[v] * ratio[base + v * gStride[selfDim]];
       mi[v] += t; acc += t;
      }
      prePost[e] = acc;
     }
    }
   }
   double z1 = 0;
   for (double v : prePost) z1 += v;
   // A step with no posterior mass returns null instead of dividing by zero.
   if (!(z1 > 0)) return null;
   for (int e = 0; e < prePost.length; e++) prePost[e] /= z1;
   post = prePost;
   postVars = f.vars; postSize = f.size;
  }
  // Each marginal is normalised separately; an all-zero marginal is left as zeros.
  for (int i = 0; i < m; i++) {
   double z1 = 0; for (double v : out.interior[i]) z1 += v;
   if (z1 > 0) for (int v = 0; v < out.interior[i].length; v++) out.interior[i][v] /= z1;
  }
  for (double[] am : absMarg.values()) {
   double z1 = 0; for (double v : am) z1 += v;
   if (z1 > 0) for (int st = 0; st < am.length; st++) am[st] /= z1;
  }
  return out;
 }

 /**
  * One row over lo..hi per absorbed combination, left null where the prior weight is zero; an
  * arithmetic node gets a one-hot row.
  */
 private double[][] absorbedRows(int i, ForwardSampler.NodeSpec s, int[] curVal,
     Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
     HashMap<Long, double[][]> binRows) throws Exception {
  Absorbed[] abs = absorbed[i];
  int total = 1;
  for (Absorbed ab : abs) total *= ab.combos();
  double[][] rows = new double[total][]; int n = hi[i] - lo[i] + 1;
  Double[] savedCont = new Double[abs.length]; Integer[] savedDisc = new Integer[abs.length];
  for (int q = 0; q < abs.length; q++) { savedCont[q] = cont.get(abs[q].node); savedDisc[q] = disc.get(abs[q].node); }
  for (int c = 0; c < total; c++) {
   int rem = c; double wt = 1;
   for (int q = abs.length - 1; q >= 0; q--) { int cc = rem % abs[q].combos(); rem /= abs[q].combos(); wt *= abs[q].bind(cc, cont, disc); }
   if (!(wt > 0)) continue;
   double[] a = params(i, s, curVal, cont, disc);
   double[] r = new double[n];
   if (s.arithmetic) { int v = (int) Math.rint(a[0]); if (v >= lo[i] && v <= hi[i]) r[v - lo[i]] = 1; }
   else { double[] cr = cachedRow(i, s, a, binRows); System.arraycopy(cr, 0, r, 0, Math.min(n, cr.length)); }
   rows[c] = r;
  }
  for (int q = 0; q < abs.length; q++) {
   if (savedCont[q] == null) cont.remove(abs[q].node); else cont.put(abs[q].node, savedCont[q]);
   if (savedDisc[q] == null) disc.remove(abs[q].node); else disc.put(abs[q].node, savedDisc[q]);
  }
  return rows;
 }

 /**
  * Same weights as bind() gives, computed without touching the bindings.
  */
 private double[] absorbedPriorWeights(int i) {
  Absorbed[] abs = absorbed[i];
  int total = 1;
  for (Absorbed ab : abs) total *= ab.combos();
  double[] w = new double[total];
  for (int c = 0; c < total; c++) {
   int rem = c; double wt = 1;
   for (int q = abs.length - 1; q >= 0; q--) {
    int cc = rem % abs[q].combos(); rem /= abs[q].combos();
    Absorbed ab = abs[q];
    wt *= ab.ranked ? ab.prior[ab.stateOf(cc)] / ab.gridValues[0].length : ab.prior[cc];
   }
   w[c] = wt;
  }
  return w;
 }

 /**
  * Adds t to the posterior of each absorbed parent's state in combination c.
  */
 private void addAbsorbedMass(int i, int c, double t, Map<ExtendedNode, double[]> absMarg) {
  Absorbed[] abs = absorbed[i];
  int rem = c;
  for (int q = abs.length - 1; q >= 0; q--) {
   int cc = rem % abs[q].combos(); rem /= abs[q].combos();
   double[] am = absMarg.get(abs[q].node);
   if (am != null) am[abs[q].stateOf(cc)] += t;
  }
 }

 /**
  * Hash and equality over the configuration values; Arrays.equals treats NaN entries as equal.
  */
 private static final class Key {
  final double[] k; final int h;
  Key(double[] k) { this.k = k; int hh = 1; for (double v : k) hh = 31 * hh + Double.hashCode(v); h = hh; }
  public int hashCode() { return h; }
  public boolean equals(Object o) { return o instanceof Key && java.util.Arrays.equals(k, ((Key) o).k); }
 }

 /**
  * Summary for logs: sizes, up to six configuration nodes, the widest range, estimated work,
  * ranges for groups of at most eight nodes, and the query statistics.
  */
 public String toString() {
  StringBuilder sb = new StringBuilder("integer region: ").append(interior.size())
   .append(" nodes (").append(evidence.size()).append(" observed), ").append(config.size())
   .append(" configuration nodes [");
  for (int i = 0; i < config.size() && i < 6; i++) { if (i > 0) sb.append(' '); sb.append(config.get(i).getConnNodeId()); }
  if (config.size() > 6) sb.append(" ...");
  sb.append("], ranges up to ");
  int widest = 0;
  for (int i = 0; i < interior.size(); i++) widest = Math.max(widest, hi[i] - lo[i] + 1);
  sb.append(widest).append(" states, ~").append(estimatedOps).append(" ops/eval");
  if (interior.size() <= 8) {
   sb.append(" (");
   for (int i = 0; i < interior.size(); i++) { if (i > 0) sb.append(' ');
    sb.append(interior.get(i).node.getConnNodeId()).append(observed[i] ? "*" : "").append(lo[i]).append("..").append(hi[i]); }
   sb.append(')');
  }
  sb.append("; distinct final configs ").append(finalKeys.size());
  sb.append("; queries ").append(queries.get()).append(", cache hits ").append(hits.get())
   .append(", ").append(nanos.get() / 1_000_000).append(" ms");
  return sb.toString();
 }
}
