package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Mutual-information arc strength computed from the particle engine's per-scenario
 * sample cache, read via {@link Model#getParticleSampleValues} and
 * {@link Model#getParticleSampleStates}.
 *
 * <p>For each parent→child arc the <b>Mutual Information</b> (nonlinear, so
 * correlation-sign-free) is computed pairwise from the joint of the parent's and
 * the child's sample columns, and <b>Normalised</b> 0..1 = MI / H(child).
 * 0 = independent, 1 = fully determined.
 *
 * <p><b>Mixed-type MI (no label-binning).</b>
 * <ul>
 *   <li>discrete–discrete: plug-in MI over the state partition.</li>
 *   <li>continuous–continuous: MI over an internal equal-frequency quantile
 *       binning of the raw values (not a class split).</li>
 *   <li>continuous–discrete: the Ross (2014) kNN estimator,
 *       I ≈ ψ(N) + ψ(k) − ⟨ψ(n_x)⟩ − ⟨ψ(m_c)⟩. Falls back to the quantile-bin
 *       estimate if a class is too small for kNN.</li>
 * </ul>
 * A {@link RankedEN} with sampled values is treated as discrete: each value is
 * mapped to the index of the ranked state it falls in.
 */
public final class ArcStrength {

  private static final int NUMERIC_BINS = 8;   // internal quantile bins for continuous–continuous MI
  private static final int KNN = 3;            // k for the Ross estimator (continuous–discrete)
  private static final double EULER_GAMMA = 0.5772156649015329;
  private static final double LN2 = Math.log(2);

  /** One arc's mutual-information strength. */
  public static final class Arc {
    public final String networkId;
    public final String parentNode;
    public final String childNode;
    public final double mi;           // MI in bits
    public final double normalisedMi; // 0..1 = MI / H(child)
    public final boolean exact;       // true when computed from the Gaussian-island correlation
    Arc(String networkId, String parentNode, String childNode, double mi, double normalisedMi) {
      this(networkId, parentNode, childNode, mi, normalisedMi, false);
    }
    Arc(String networkId, String parentNode, String childNode, double mi, double normalisedMi, boolean exact) {
      this.networkId = networkId; this.parentNode = parentNode; this.childNode = childNode;
      this.mi = mi; this.normalisedMi = normalisedMi; this.exact = exact;
    }
  }

  private ArcStrength() {}

  /**
   * Compute arc strengths for every parent→child arc with both recorded samples,
   * across all networks in the model, at the given scenario. Returns an empty list
   * when the model is null or its last propagation was not done by the particle engine.
   */
  public static List<Arc> compute(Model model, int scenarioIndex) {
    List<Arc> arcs = new ArrayList<Arc>();
    if (model == null || !model.wasLastPropagationParticleEngine()) return arcs;
    Map<String, NodeData> cache = new HashMap<String, NodeData>();
    for (Object bo : model.getExtendedBNList().getExtendedBNs()) {   // all networks
      ExtendedBN ebn = (ExtendedBN) bo;
      int ebnId = ebn.getId();
      String net = ebn.getConnID();
      GaussianIslandSummary island = model.getParticleGaussianIsland(ebnId, scenarioIndex);
      for (Object no : ebn.getExtendedNodes()) {
        ExtendedNode child = (ExtendedNode) no;
        NodeData cd = dataOf(model, ebnId, scenarioIndex, child, cache);
        if (cd == null) continue;
        int n = cd.len();
        double hChild = entropyBits(cd, n);
        List<?> parents;
        // Any exception while reading parents skips just this child, leaving the other nodes
        // unaffected.
        try { parents = ebn.getParentNodes(child); } catch (Exception ex) { continue; }
        if (parents == null) continue;
        for (Object po : parents) {
          ExtendedNode parent = (ExtendedNode) po;
          NodeData pd = dataOf(model, ebnId, scenarioIndex, parent, cache);
          // A parent whose sample count differs from the child's is skipped, because every
          // estimator pairs samples by position.
          if (pd == null || pd.len() != n) continue;
          double mi;
          boolean exact = false;
          // when both ends lie in the same Gaussian island, use the Gaussian MI from their
          // correlation; otherwise (or if the correlation is NaN) estimate from the samples
          int ip = (island == null) ? -1 : island.indexOf(parent.getId());
          int ic = (island == null) ? -1 : island.indexOf(child.getId());
          if (ip >= 0 && ic >= 0) {
            double rho = island.correlation(ip, ic);
            if (!Double.isNaN(rho)) { mi = GaussianIslandSummary.gaussianMiBits(rho); exact = true; }
            else mi = miBits(pd, cd, n);
          } else mi = miBits(pd, cd, n);
          // The ratio is clamped to 0..1, because the Gaussian or kNN estimate can exceed the
          // binned child entropy; a zero-entropy child gets strength 0.
          double norm = (hChild > 0) ? Math.max(0.0, Math.min(1.0, mi / hChild)) : 0.0;
          arcs.add(new Arc(net, parent.getConnNodeId(), child.getConnNodeId(), mi, norm, exact));
        }
      }
    }
    return arcs;
  }

  // ----------------------------------------------------------------------
  // Per-node representation
  // ----------------------------------------------------------------------

  private static final class NodeData {
    final boolean discrete;
    final int[] cls;            // discrete: class per sample
    final int states;           // discrete: number of classes
    final double[] val;         // continuous: raw values
    final int[] qbin;           // continuous: internal quantile bins (for cont-cont MI)
    final int qbins;            // continuous: number of quantile bins
    NodeData(boolean discrete, int[] cls, int states, double[] val, int[] qbin, int qbins) {
      this.discrete = discrete; this.cls = cls; this.states = states;
      this.val = val; this.qbin = qbin; this.qbins = qbins;
    }
    int len() { return discrete ? cls.length : val.length; }
  }

  /** Sample data for a node — state indices if discrete, raw values if continuous; null if neither. */
  private static NodeData dataOf(Model model, int ebnId, int scenario, ExtendedNode node,
                                 Map<String, NodeData> cache) {
    String key = ebnId + "#" + node.getId();
    // containsKey is used instead of a null test so a node with no samples is cached as null and
    // not fetched again.
    if (cache.containsKey(key)) return cache.get(key);
    NodeData d = null;
    double[] v = model.getParticleSampleValues(ebnId, scenario, node.getId());
    int[] s = model.getParticleSampleStates(ebnId, scenario, node.getId());
    // The ranked check runs before the stored-state check, so a RankedEN with values is
    // discretised from its values even when state indices also exist.
    if (node instanceof RankedEN && v != null) {
      // discrete integer-indexed: class = the ranking state each value falls in
      d = new NodeData(true, rankedStateIndices(node, v), node.getExtendedStates().size(), null, null, 0);
    } else if (s != null) {
      // validate stored class indices against the known state count so an out-of-range
      // sampled state can't corrupt the joint tables
      int k = node.getExtendedStates().size();
      int[] safe = s.clone();
      // Out-of-range indices become −1, which the marginal and joint counts skip as unknown.
      for (int i = 0; i < safe.length; i++) if (safe[i] < 0 || safe[i] >= k) safe[i] = -1;
      d = new NodeData(true, safe, k, null, null, 0);
    } else if (v != null) {
      int[] qb = quantileBins(v, NUMERIC_BINS);
      // qbins is the largest bin id plus one, which equals the bin count, since ids are contiguous
      // from 0.
      int mx = 0; for (int b : qb) if (b > mx) mx = b;
      d = new NodeData(false, null, 0, v, qb, mx + 1);
    }
    cache.put(key, d);
    return d;
  }

  // ----------------------------------------------------------------------
  // Mutual information per sample type
  // ----------------------------------------------------------------------

  private static double miBits(NodeData a, NodeData b, int n) {
    if (a.discrete && b.discrete) {
      return mutualInformation(a.cls, a.states, b.cls, b.states, n);
    } else if (!a.discrete && !b.discrete) {
      return mutualInformation(a.qbin, a.qbins, b.qbin, b.qbins, n);
    } else {
      NodeData cont = a.discrete ? b : a;
      NodeData disc = a.discrete ? a : b;
      double mi = rossMixedMI(cont.val, disc.cls, disc.states, n);
      // NaN from the kNN estimator means too few usable points, so the quantile bins of the
      // continuous side are used in its place.
      return Double.isNaN(mi) ? mutualInformation(cont.qbin, cont.qbins, disc.cls, disc.states, n) : mi;
    }
  }

  /**
   * Child entropy H(child) in bits, on the same representation MI uses: the state
   * distribution for a discrete child, the internal quantile-bin distribution for
   * a continuous one. For the discrete case this equals the child self-MI.
   */
  private static double entropyBits(NodeData child, int n) {
    return child.discrete ? entropy(marginal(child.cls, child.states, n))
                          : entropy(marginal(child.qbin, child.qbins, n));
  }

  /**
   * Continuous–discrete mutual information (Ross, PLoS ONE 2014):
   * I ≈ ψ(N) + ψ(k) − ⟨ψ(n_x)⟩_c − ⟨ψ(m_c)⟩, where, within each class, n_x is the
   * class size, ρ_i the distance to the point's k-th class-c neighbour, and m_c the
   * count of <em>all</em> points within ρ_i. Arrays are position-aligned across the
   * two variables. Returns NaN if classes are too small for k.
   *
   * <p><em>Tie handling.</em> With tied values the strictly-less count collapses
   * to 0 and biases the MI negative, so a closed m_c is used: the number of all
   * points in [x_i − ρ_i, x_i + ρ_i], which is ≥ 1 since the point itself lies
   * within its own ρ_i. Zero-ρ ties fall back to the exact-equality count.
   */
  private static double rossMixedMI(double[] xRaw, int[] yRaw, int states, int n) {
    int[] classSize = new int[Math.max(1, states)];
    for (int i = 0; i < n; i++) if (yRaw[i] >= 0 && yRaw[i] < states) classSize[yRaw[i]]++;
    int minNonSingleton = Integer.MAX_VALUE;
    for (int c = 0; c < states; c++) if (classSize[c] >= 2) minNonSingleton = Math.min(minNonSingleton, classSize[c]);
    if (minNonSingleton == Integer.MAX_VALUE) return Double.NaN;   // no class large enough
    // k is capped at one less than the smallest class of size two or more, so every kept point has
    // at least k other points in its own class; classes of 2 give k = 1.
    int k = Math.min(KNN, minNonSingleton - 1);
    if (k < 1) return Double.NaN;

    // keep only valid points in non-singleton classes; sort the whole x once (closed m_c counts)
    int keep = 0; for (int i = 0; i < n; i++) if (yRaw[i] >= 0 && yRaw[i] < states && classSize[yRaw[i]] >= 2) keep++;
    if (keep < 4) return Double.NaN;
    double[] xk = new double[keep]; int[] yk = new int[keep]; int t = 0;
    for (int i = 0; i < n; i++) if (yRaw[i] >= 0 && yRaw[i] < states && classSize[yRaw[i]] >= 2) { xk[t] = xRaw[i]; yk[t] = yRaw[i]; t++; }
    double[] sortedX = xk.clone(); java.util.Arrays.sort(sortedX);

    // distribute the filtered points into sorted per-class arrays
    double[][] byClass = new double[states][]; int[] fill = new int[states];
    for (int c = 0; c < states; c++) if (classSize[c] >= 2) byClass[c] = new double[classSize[c]];
    for (int i = 0; i < keep; i++) { int y = yk[i]; byClass[y][fill[y]++] = xk[i]; }
    for (int c = 0; c < states; c++) if (byClass[c] != null) java.util.Arrays.sort(byClass[c]);

    double[] psi = digammaTable(keep);   // ψ(i) = H_{i-1} − γ
    double sumLabel = 0, sumM = 0; int cnt = 0;
    for (int c = 0; c < states; c++) {
      double[] cs = byClass[c]; if (cs == null) continue;
      int nc = cs.length;
      for (int p = 0; p < nc; p++) {
        double xi = cs[p];
        double ri = kthNearest(cs, p, k);
        // For a positive radius this counts all kept points in the closed interval [xi − ri, xi +
        // ri]; the point itself is included, so m is at least 1 here.
        int m = (ri > 0) ? (lowerBound(sortedX, xi + ri) - upperBound(sortedX, xi - ri))
                         : (upperBound(sortedX, xi) - lowerBound(sortedX, xi));             // zero-radius: exact ties
        // The clamp guards against a zero count so psi[m] never reads index 0, which the table
        // leaves unused.
        if (m < 1) m = 1;
        sumLabel += psi[nc]; sumM += psi[m]; cnt++;
      }
    }
    if (cnt == 0) return Double.NaN;
    // cnt equals keep, so psi[cnt] is ψ(N) over the filtered points, not over the original n.
    double miNats = psi[cnt] + psi[k] - sumLabel / cnt - sumM / cnt;
    // Negative estimates from sampling noise are clamped to 0 before converting nats to bits.
    return Math.max(0.0, miNats) / LN2;
  }

  /** ψ(i) for i in 0..maxN via the digamma recurrence: ψ(1) = −γ, ψ(i+1) = ψ(i) + 1/i. Index 0 unused. */
  private static double[] digammaTable(int maxN) {
    double[] psi = new double[Math.max(2, maxN + 1)];
    psi[1] = -EULER_GAMMA;
    // Example: psi[2] = −γ + 1, psi[3] = −γ + 1.5. The array has at least 2 entries so psi[1]
    // exists even when maxN is 0 or 1.
    for (int i = 2; i <= maxN; i++) psi[i] = psi[i - 1] + 1.0 / (i - 1);
    return psi;
  }

  /** Distance to the k-th nearest OTHER point in the same class (values are sorted; index p). Two-pointer over sorted neighbours. */
  private static double kthNearest(double[] cs, int p, int k) {
    int l = p - 1, r = p + 1; double d = 0;
    for (int step = 0; step < k; step++) {
      double dl = (l >= 0) ? (cs[p] - cs[l]) : Double.POSITIVE_INFINITY;
      double dr = (r < cs.length) ? (cs[r] - cs[p]) : Double.POSITIVE_INFINITY;
      // Ties between the left and right gaps go left; with equal values on both sides the k-th
      // distance can be 0, which the caller handles as an exact-tie count.
      if (dl <= dr) { d = dl; l--; } else { d = dr; r++; }
    }
    return d;
  }

  /** First index i in sorted a with a[i] >= key (count of elements strictly less). */
  private static int lowerBound(double[] a, double key) {
    int lo = 0, hi = a.length;
    while (lo < hi) { int m = (lo + hi) >>> 1; if (a[m] < key) lo = m + 1; else hi = m; }
    return lo;
  }

  /** First index i in sorted a with a[i] > key (count of elements less-or-equal). */
  private static int upperBound(double[] a, double key) {
    int lo = 0, hi = a.length;
    while (lo < hi) { int m = (lo + hi) >>> 1; if (a[m] <= key) lo = m + 1; else hi = m; }
    return lo;
  }

  // ----------------------------------------------------------------------
  // Discretisation
  // ----------------------------------------------------------------------

  /**
   * Class index (0..k-1) of each value within the node's extended-state ranges;
   * a value outside every range goes to the last state whose upper bound lies
   * below it, or to state 0, so no sample is dropped.
   */
  private static int[] rankedStateIndices(ExtendedNode node, double[] values) {
    java.util.List<?> ess = node.getExtendedStates();
    int k = ess.size();
    double[] lo = new double[k], hi = new double[k];
    for (int i = 0; i < k; i++) {
      Range r = ((ExtendedState) ess.get(i)).getRange();
      lo[i] = r.getLowerBound(); hi[i] = r.getUpperBound();
    }
    int[] out = new int[values.length];
    for (int j = 0; j < values.length; j++) {
      double val = values[j]; int idx = 0;
      // Ranges are scanned in order and the first one containing the value wins; a value below
      // every range keeps idx 0, and one above all ranges ends at the last state passed.
      for (int i = 0; i < k; i++) { if (val >= lo[i] && val <= hi[i]) { idx = i; break; } if (val > hi[i]) idx = i; }
      out[j] = idx;
    }
    return out;
  }

  /** Equal-frequency (quantile) binning into at most {@code k} contiguous class ids 0..bins-1 (order-preserving). */
  private static int[] quantileBins(double[] v, int k) {
    int n = v.length;
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) order[i] = i;
    java.util.Arrays.sort(order, (a, b) -> Double.compare(v[a], v[b]));
    int distinct = 1;
    for (int i = 1; i < n; i++) if (v[order[i]] != v[order[i - 1]]) distinct++;
    // Capping bins at the count of distinct values means all-equal input gives a single bin and
    // zero entropy.
    int bins = Math.max(1, Math.min(k, distinct));
    int[] binOf = new int[n];
    // The long cast keeps rank × bins from overflowing int. Example: n = 10, bins = 8, rank 9
    // gives 72 / 10 = 7. Equal values can still land in different bins because binning uses rank,
    // not value.
    for (int rank = 0; rank < n; rank++) binOf[order[rank]] = Math.min(bins - 1, (int) ((long) rank * bins / n));
    return binOf;
  }

  // ----------------------------------------------------------------------
  // Information-theoretic core — classical discrete plug-in (skip unknown), bits
  // ----------------------------------------------------------------------

  private static double[] marginal(int[] binOf, int bins, int n) {
    double[] p = new double[Math.max(1, bins)]; int used = 0;
    for (int i = 0; i < n; i++) if (binOf[i] >= 0) { p[binOf[i]] += 1; used++; }
    // When every sample is unknown, the all-zero vector is returned, which yields entropy 0.
    if (used == 0) return p;
    for (int k = 0; k < p.length; k++) p[k] /= used;
    return p;
  }

  private static double entropy(double[] p) {
    double h = 0;
    for (double pi : p) if (pi > 0) h -= pi * log2(pi);
    return h;
  }

  private static double mutualInformation(int[] x, int kx, int[] y, int ky, int n) {
    double[][] joint = new double[Math.max(1, kx)][Math.max(1, ky)];
    double[] px = new double[Math.max(1, kx)], py = new double[Math.max(1, ky)];
    int used = 0;
    for (int i = 0; i < n; i++) {
      int a = x[i], c = y[i];
      if (a < 0 || c < 0) continue;   // skip unknown
      joint[a][c] += 1; px[a] += 1; py[c] += 1; used++;
    }
    // Samples where either side is unknown (−1) are excluded from both the joint and marginal
    // counts, so probabilities are normalised by the pairs actually used.
    if (used == 0) return 0;
    double mi = 0;
    for (int a = 0; a < px.length; a++)
      for (int c = 0; c < py.length; c++) {
        if (joint[a][c] == 0) continue;
        double pxy = joint[a][c] / used;
        double pmarg = (px[a] / used) * (py[c] / used);
        mi += pxy * log2(pxy / pmarg);
      }
    // Rounding can push the sum slightly below zero, so it is clamped at 0.
    return Math.max(0.0, mi);
  }

  private static double log2(double x) { return Math.log(x) / LN2; }
}
