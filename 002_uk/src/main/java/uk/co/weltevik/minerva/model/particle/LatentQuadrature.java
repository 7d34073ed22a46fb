/*
 * For a component where exactly one plain continuous simulation node lacks evidence, this builds,
 * for each configuration of the discrete boundary nodes, the latent's posterior and the evidence's
 * relative likelihood. Each node's functions are first compiled into Cells. Configurations are
 * then enumerated in mixed radix, and for each one the joint log density is integrated over the
 * latent: a grid scan narrows the range, then adaptive Gauss-Kronrod cells refine it. The same
 * mutable maps vals and disc are shared by the density closure and obsLog, so evaluations run one
 * after another. Any unsupported structure or numeric failure returns null instead of a Result.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.DoubleUnaryOperator;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.nptgenerator.Function;

/**
 * Quadrature closure for a single unevidenced continuous latent whose
 * parents are discrete boundary nodes and whose other component nodes carry
 * continuous evidence.
 *
 * <p>Per boundary configuration the latent's prior density times the observed
 * nodes' densities is integrated over the latent with adaptive Gauss-Kronrod
 * cells. The result is a relative likelihood per configuration, the posterior
 * moments, a Tabulated posterior CDF and an exact per-cell CDF. Optional
 * readers get their state distribution per configuration from that CDF.</p>
 */
final class LatentQuadrature {

  /**
   * Holds only static methods; no instances are created.
   */
  private LatentQuadrature() {
  }

  /**
   * Every per-configuration array is indexed by k, the mixed-radix number of the boundary states,
   * with the last boundary node varying fastest.
   */
  static final class Result {
    ExtendedNode latent;
    List<ExtendedNode> boundary;
    /**
     * State count of each boundary node, in the order of boundary.
     */
    int[] card;
    /** Relative likelihood per boundary configuration. */
    double[] lik;
    /** Log scale offset of {@code lik}. */
    double logScale;
    /** Latent posterior family name per boundary configuration (Arithmetic = point mass). */
    String[] fam;
    /**
     * Parameters for fam[k]: the single point for Arithmetic, or ForwardSampler.tabulatedParams
     * output for Tabulated.
     */
    double[][] params;
    /** Posterior moments (mean, variance) per boundary configuration. */
    double[][] moments;
    /**
     * Posterior CDF per boundary configuration built from the integration
     * cells; null for point-mass configurations.
     */
    DoubleUnaryOperator[] cdf;
    /** Per requested reader: its state distribution per boundary configuration. */
    Map<ExtendedNode, double[][]> readerTables = new IdentityHashMap<>();
  }

  /** Function cells of a node over its partitioning parents' configs; null when
   * it declines. */
  private static final class Cells {
    /**
     * One function name per cell, with spaces stripped.
     */
    String[] fam;
    /** [cell][param] evaluators of the function parameters. */
    ForwardSampler.ParamEval[][] pe;
    /** Partitioning parents with their state counts. */
    ExtendedNode[] pp;
    /**
     * State count of each partitioning parent, aligned with pp.
     */
    int[] ppCounts;

    /**
     * Mixed-radix index of the partitioning parents' states, with the first parent most
     * significant. For example, parents with 3 and 2 states in states 2 and 1 give 2*2+1=5. With
     * no partitioning parents the index is 0. Every pp entry must be a key of disc.
     */
    int pick(Map<ExtendedNode, Integer> disc) {
      int combo = 0;
      for (int i = 0; i < pp.length; i++)
        combo = combo * ppCounts[i] + disc.get(pp[i]);
      return Math.max(0, Math.min(fam.length - 1, combo));
    }
  }

  /**
   * Mode 2 uses one function per partition, and mode 1 uses the node's single current function.
   * Any other mode or a missing function set declines. Each parameter expression is wrapped in a
   * ParamEval bound to the given parent list.
   */
  private static Cells cellsOf(ExtendedNode node, List<ExtendedNode> parents,
      Map<ExtendedNode, Integer> bIdx) throws Exception {
    Cells c = new Cells();
    int mode = node.getFunctionMode();
    List<ExtendedNode> ppl = new ArrayList<>();
    List<?> funcs;
    if (mode == 2 && node.getPartitionedExpressions() != null) {
      for (Object o : node.getPartitionedExpressionModelNodes())
        ppl.add((ExtendedNode) o);
      funcs = node.getPartitionedExpressions();
    } else if (mode == 1 && node.getCurrentNodeFunction() != null) {
      funcs = Collections.singletonList(node.getCurrentNodeFunction());
    } else {
      return null;
    }
    c.pp = ppl.toArray(new ExtendedNode[0]);
    c.ppCounts = new int[c.pp.length];
    for (int i = 0; i < c.pp.length; i++) {
      // Partitions may only depend on boundary nodes, because pick reads their states from the
      // boundary map.
      if (!bIdx.containsKey(c.pp[i]))
        return null;
      c.ppCounts[i] = c.pp[i].getExtendedStates().size();
    }
    c.fam = new String[funcs.size()];
    c.pe = new ForwardSampler.ParamEval[funcs.size()][];
    for (int k = 0; k < funcs.size(); k++) {
      ExtendedNodeFunction f = (ExtendedNodeFunction) funcs.get(k);
      c.fam[k] = f.getName().replace(" ", "");
      List<?> ps = f.getParameters();
      c.pe[k] = new ForwardSampler.ParamEval[ps.size()];
      for (int j = 0; j < ps.size(); j++)
        c.pe[k][j] = new ForwardSampler.ParamEval(String.valueOf(ps.get(j)), parents, node);
    }
    return c;
  }

  /**
   * Try the closure; null declines. {@code boundary} holds the discrete
   * nodes whose state combinations index the result; {@code contEv} the
   * continuous evidence values.
   */
  static Result solve(ExtendedBN ebn, List<ExtendedNode> nodes, Map<ExtendedNode, Double> contEv,
      List<ExtendedNode> boundary, List<ExtendedNode> readers) {
    // Any exception or error below is caught and turned into a null result.
    try {
      // 1. The single node without continuous evidence is the latent.
      ExtendedNode L = null;
      // Exactly one node may lack continuous evidence. A second one declines at once, and none
      // leaves L null.
      for (ExtendedNode u : nodes) {
        if (!contEv.containsKey(u)) {
          if (L != null)
            return null; // more than one unevidenced node
          L = u;
        }
      }
      if (L == null || !(L instanceof ContinuousEN) || L instanceof IntegerIntervalEN
          || L instanceof RankedEN || !((ContinuousEN) L).isSimulationNode()
          || L.isConnectableInputNode())
        return null; // only plain continuous simulation latents
      int m = boundary.size();
      int[] card = new int[m];
      // K is the number of boundary configurations. It is checked after each multiplication, so it
      // stops at 4096 before it can grow large. For example, three 16-state nodes give 4096 and
      // are accepted, while a further 2-state node declines.
      long K = 1;
      Map<ExtendedNode, Integer> bIdx = new IdentityHashMap<>();
      for (int i = 0; i < m; i++) {
        card[i] = boundary.get(i).getExtendedStates().size();
        K *= card[i];
        if (K > 4096L)
          return null;
        bIdx.put(boundary.get(i), i);
      }
      List<ExtendedNode> lParents = new ArrayList<>();
      // Every latent parent must be a boundary node. This lets the latent's parameters be
      // evaluated from the discrete states alone.
      for (Object po : ebn.getParentNodes(L)) {
        ExtendedNode p = (ExtendedNode) po;
        if (!bIdx.containsKey(p))
          return null;
        lParents.add(p);
      }
      Cells lc = cellsOf(L, lParents, bIdx);
      if (lc == null)
        return null;
      // 2. Observed nodes: discrete parents must be boundary nodes, continuous
      // parents must belong to the component.
      List<ExtendedNode> obs = new ArrayList<>();
      List<Cells> obsCells = new ArrayList<>();
      for (ExtendedNode u : nodes) {
        if (u == L)
          continue;
        List<ExtendedNode> ps = new ArrayList<>();
        for (Object po : ebn.getParentNodes(u)) {
          ExtendedNode p = (ExtendedNode) po;
          // Discrete parents must be boundary nodes, and continuous parents must be in the
          // component. Their values therefore come from evidence or from the latent value written
          // into vals.
          if (!(p instanceof ContinuousEN) && !bIdx.containsKey(p))
            return null;
          if (p instanceof ContinuousEN && !nodes.contains(p))
            return null;
          ps.add(p);
        }
        Cells c = cellsOf(u, ps, bIdx);
        if (c == null)
          return null;
        // Arithmetic and empty functions have no density
        for (String f : c.fam)
          if ("Arithmetic".equals(f) || f.isEmpty())
            return null;
        obs.add(u);
        obsCells.add(c);
      }
      // 3. Per boundary configuration: integrate over the latent.
      ForwardSampler fs = new ForwardSampler(1, 0L);
      Result r = new Result();
      r.latent = L;
      r.boundary = new ArrayList<>(boundary);
      r.card = card;
      r.fam = new String[(int) K];
      r.params = new double[(int) K][];
      r.moments = new double[(int) K][];
      r.cdf = new DoubleUnaryOperator[(int) K];
      double[] logZ = new double[(int) K];
      Map<ExtendedNode, Integer> disc = new IdentityHashMap<>();
      // Starts as a copy of the evidence. The latent's entry is overwritten before each density
      // evaluation.
      Map<ExtendedNode, Double> vals = new HashMap<>(contEv);
      int[] st = new int[m];
      // Decodes k into states, with the last position least significant. For example, card {2,3}
      // and k=4 give st = {1,1}.
      for (int k = 0; k < K; k++) {
        int rem = k;
        for (int pos = m - 1; pos >= 0; pos--) {
          st[pos] = rem % card[pos];
          rem /= card[pos];
        }
        for (int pos = 0; pos < m; pos++)
          disc.put(boundary.get(pos), st[pos]);
        int lcell = lc.pick(disc);
        String lf = lc.fam[lcell];
        double[] la = new double[lc.pe[lcell].length];
        for (int j = 0; j < la.length; j++)
          la[j] = lc.pe[lcell][j].evalScalarHybrid(new HashMap<>(), disc);
        // For a point-mass latent no integral is needed. The weight is just the observed log
        // density at that point.
        if ("Arithmetic".equals(lf)) {
          double x0 = la[0]; // point mass
          vals.put(L, x0);
          logZ[k] = obsLog(fs, obs, obsCells, vals, disc);
          r.fam[k] = "Arithmetic";
          r.params[k] = new double[] { x0 };
          r.moments[k] = new double[] { x0, 0 };
          continue;
        }
        // Declines families without a CDF and those carrying a truncation window.
        if (!ForwardSampler.familyHasCdf(lf) || Function.carriesTruncationWindow(lf, la.length))
          return null;
        // integration range: the family's finite support, else extreme quantiles
        double[] sup = ForwardSampler.familySupport(lf, la, false, la.length);
        // The quantiles at 1e-14 and 1-1e-14 stand in for an infinite end of the support.
        double lo = sup != null && !Double.isInfinite(sup[0]) ? sup[0]
            : ObservedTreeSolve.componentQuantile(lf, la, 1e-14);
        double hi = sup != null && !Double.isInfinite(sup[1]) ? sup[1]
            : ObservedTreeSolve.componentQuantile(lf, la, 0.99999999999999);
        if (!(hi > lo))
          return null;
        ExtendedNode latent = L;
        // joint log density: latent prior plus the observed nodes
        DoubleUnaryOperator lik = z -> {
          try {
            vals.put(latent, z);
            double logw = fs.logpdf(lf, la, z) + obsLog(fs, obs, obsCells, vals, disc);
            return Double.isNaN(logw) ? Double.NEGATIVE_INFINITY : logw;
          } catch (Exception e) {
            return Double.NaN;
          }
        };
        // Narrow the range to where the log density lies within 46 of its peak;
        // a first scan without any finite value marks the configuration impossible.
        double zlo = lo;
        double zhi = hi;
        double best = Double.NEGATIVE_INFINITY;
        boolean impossible = false;
        // Each round evaluates midpoints (2048 at first, then 512) and keeps cells within 46 log
        // units of the peak. It then pads one cell below the first kept cell and one past the
        // last, clamped to the old range. It stops once the kept span covers at least 64 cells.
        // For example, with kept cells 200 to 220 the new range runs from zlo+199*h1 to
        // zlo+222*h1.
        for (int round = 0; round < 12; round++) {
          int M = round == 0 ? 2048 : 512;
          double h1 = (zhi - zlo) / M;
          double[] lg1 = new double[M];
          best = Double.NEGATIVE_INFINITY;
          for (int gi = 0; gi < M; gi++) {
            lg1[gi] = lik.applyAsDouble(zlo + (gi + 0.5) * h1);
            if (Double.isNaN(lg1[gi]))
              return null;
            if (lg1[gi] > best)
              best = lg1[gi];
          }
          // A first scan with no finite value means zero weight. A later scan without one, or any
          // positive-infinite peak, declines.
          if (!(best > Double.NEGATIVE_INFINITY && !Double.isInfinite(best))) {
            if (round == 0) {
              impossible = true;
              break;
            }
            return null;
          }
          int i0 = M;
          int i1 = -1;
          for (int gi = 0; gi < M; gi++) {
            if (lg1[gi] > best - 46.0) {
              i0 = Math.min(i0, gi);
              i1 = Math.max(i1, gi);
            }
          }
          double nlo = Math.max(zlo, zlo + (i0 - 1) * h1);
          double nhi = Math.min(zhi, zlo + (i1 + 2) * h1);
          zlo = nlo;
          zhi = nhi;
          if (i1 - i0 >= 64)
            break;
        }
        // The fallback point is the midpoint of the unnarrowed range, so readers still get a
        // support.
        if (impossible) {
          // zero weight: point mass at the interval midpoint
          logZ[k] = Double.NEGATIVE_INFINITY;
          r.fam[k] = "Arithmetic";
          r.params[k] = new double[] { 0.5 * (lo + hi) };
          r.moments[k] = new double[] { 0.5 * (lo + hi), 0 };
          continue;
        }
        // Weights are taken as exp(v - ref) so values near the peak are about 1 and cannot
        // overflow; ref is added back to logZ.
        double ref = best;
        // Moments are summed in the scaled variable y=(x-c0)/sc. Then mean = c0+sc*K1/K0 and var =
        // sc^2*(K2/K0-(K1/K0)^2).
        final double c0 = 0.5 * (zlo + zhi), sc = zhi - zlo;
        // Adaptive Gauss-Kronrod: split the cell with the largest error
        // estimate until the total error is negligible.
        PriorityQueue<double[]> heap = new PriorityQueue<>(
          (p, q) -> Double.compare(q[5], p[5]));
        // Maps each live cell array, by identity, to its 15 density weights. A split cell's entry
        // is removed.
        Map<double[], double[]> wOf = new IdentityHashMap<>();
        double[] tot = new double[3];
        double errSum = 0;
        final int C0 = 16;
        for (int c = 0; c < C0; c++) {
          double[] cl = lqCell(lik, ref, c0, sc,
            zlo + (zhi - zlo) * c / C0, zlo + (zhi - zlo) * (c + 1) / C0, wOf);
          if (cl == null)
            return null;
          heap.add(cl);
          for (int j = 0; j < 3; j++)
            tot[j] += cl[2 + j];
          errSum += cl[5];
        }
        int splits = 0;
        // Totals and errors are updated incrementally as each split replaces one cell by two.
        // Refinement ends at a relative error of 1e-12 or after 4000 splits.
        while (errSum > 1e-12 * tot[0] && splits++ < 4000) {
          double[] cl = heap.poll();
          double xm = 0.5 * (cl[0] + cl[1]);
          // A midpoint not strictly inside the cell means floating point cannot split it further.
          if (!(xm > cl[0] && xm < cl[1])) {
            heap.add(cl);
            break; // interval resolution exhausted
          }
          double[] u = lqCell(lik, ref, c0, sc, cl[0], xm, wOf);
          double[] v = lqCell(lik, ref, c0, sc, xm, cl[1], wOf);
          if (u == null || v == null)
            return null;
          wOf.remove(cl);
          for (int j = 0; j < 3; j++)
            tot[j] += u[2 + j] + v[2 + j] - cl[2 + j];
          errSum += u[5] + v[5] - cl[5];
          heap.add(u);
          heap.add(v);
        }
        // Both conditions are required: the error bound met and a positive total mass.
        if (!(errSum <= 1e-12 * tot[0] && tot[0] > 0.0))
          return null; // not settled
        // Sorting by left edge turns the heap into a contiguous partition of [zlo, zhi].
        List<double[]> cells = new ArrayList<>(heap);
        cells.sort((p, q) -> Double.compare(p[0], q[0]));
        double mean = c0 + sc * tot[1] / tot[0];
        double var = Math.max(0, sc * sc * (tot[2] / tot[0]
          - (tot[1] / tot[0]) * (tot[1] / tot[0])));
        // tabulate the posterior CDF on a fixed grid
        final int G = 8192;
        double h = (zhi - zlo) / G;
        double[] cdf = new double[G];
        int ci = 0;
        double run = 0.0;
        double[] poly = GaussKronrod.cell(cells.get(0)[0], cells.get(0)[1],
          wOf.get(cells.get(0)));
        for (int gi = 0; gi < G; gi++) {
          double x = gi == G - 1 ? zhi : zlo + (gi + 1) * h;
          // Moves past cells whose right edge is at or below x, adding their whole mass to run and
          // building the next cell's polynomial.
          while (ci < cells.size() - 1 && x >= cells.get(ci)[1]) {
            run += cells.get(ci)[2];
            ci++;
            poly = GaussKronrod.cell(cells.get(ci)[0], cells.get(ci)[1],
              wOf.get(cells.get(ci)));
          }
          // The partial mass inside the current cell comes from its polynomial, or the full cell
          // mass once x reaches its right edge.
          double part = x >= cells.get(ci)[1] ? cells.get(ci)[2]
            : GaussKronrod.integralTo(poly, x);
          cdf[gi] = Math.min(1.0, Math.max(gi == 0 ? 0.0 : cdf[gi - 1],
            (run + part) / tot[0]));
        }
        // Forces the last entry to exactly 1 despite rounding.
        cdf[G - 1] = 1.0;
        // logZ is the log of the unscaled integral, restoring the ref shift.
        logZ[k] = ref + Math.log(tot[0]);
        r.fam[k] = "Tabulated";
        r.params[k] = ForwardSampler.tabulatedParams(zlo, h, cdf);
        r.moments[k] = new double[] { mean, var };
        // exact CDF from the integration cells' own polynomials
        final double[][] polys = new double[cells.size()][];
        final double[] edge = new double[cells.size() + 1];
        final double[] cum = new double[cells.size() + 1];
        for (int c = 0; c < cells.size(); c++) {
          polys[c] = GaussKronrod.cell(cells.get(c)[0], cells.get(c)[1],
            wOf.get(cells.get(c)));
          edge[c] = cells.get(c)[0];
          cum[c + 1] = cum[c] + cells.get(c)[2];
        }
        edge[cells.size()] = cells.get(cells.size() - 1)[1];
        final double Z0 = tot[0];
        final int Cn = cells.size();
        r.cdf[k] = x -> {
          if (x <= edge[0])
            return 0.0;
          if (x >= edge[Cn])
            return 1.0;
          // When there is no exact hit, -c-2 is the cell containing x. For example, edges {0,1,2}
          // and x=1.5 give -3, so c=1.
          int c = Arrays.binarySearch(edge, x);
          if (c >= 0)
            return Math.min(1.0, cum[c] / Z0);
          c = -c - 2;
          return Math.max(0.0, Math.min(1.0, (cum[c]
            + GaussKronrod.integralTo(polys[c], x)) / Z0));
        };
      }
      // The relative table and scale are derived from logZ by ForwardSampler. A null table
      // declines.
      r.lik = ForwardSampler.relativeTable(logZ);
      if (r.lik == null)
        return null;
      r.logScale = ForwardSampler.logScaleOf(logZ);
      // Each reader's states per boundary configuration: differences of the
      // latent's posterior CDF between the reader's cut points, point masses
      // added to their point states.
      if (readers != null)
        for (ExtendedNode rd : readers) {
          // Spans the supports of all configurations. A point mass is passed as a Uniform with
          // both bounds at the point.
          double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
          for (int k = 0; k < K; k++) {
            String fam = r.fam[k].equals("Arithmetic") ? "Uniform" : r.fam[k];
            double[] sup = ForwardSampler.familySupport(fam,
                r.fam[k].equals("Arithmetic")
                  ? new double[] { r.params[k][0], r.params[k][0] }
                  : r.params[k],
                false, 2);
            if (sup == null)
              return null;
            lo = Math.min(lo, sup[0]);
            hi = Math.max(hi, sup[1]);
          }
          // A zero-width range, such as point masses all at one value, is widened by 1 on each
          // side.
          if (!(hi > lo)) {
            lo -= 1;
            hi += 1;
          }
          ForwardSampler.ReaderCells rc = ForwardSampler.readerCells(ebn, rd, L, lo, hi);
          if (rc == null)
            return null;
          // Cut selectors must be boundary nodes so that config can choose cuts from the boundary
          // states alone.
          for (Object o : rc.cats) {
            ExtendedNode c = (ExtendedNode) o;
            if (!bIdx.containsKey(c))
              return null; // only boundary nodes may select the cuts
          }
          int ns = rd.getExtendedStates().size();
          double[][] tab = new double[(int) K][ns];
          for (int k = 0; k < K; k++) {
            int rem = k;
            for (int pos = m - 1; pos >= 0; pos--) {
              st[pos] = rem % card[pos];
              rem /= card[pos];
            }
            Map<ExtendedNode, Integer> sm = new IdentityHashMap<>();
            for (int pos = 0; pos < m; pos++)
              sm.put(boundary.get(pos), st[pos]);
            int rk = rc.config(sm);
            double[] t = rc.cuts[rk];
            boolean atom = r.fam[k].equals("Arithmetic");
            double prevF = 0;
            // Piece pi receives F(t[pi]) - F(t[pi-1]), and the last piece receives 1 - F. For a
            // point mass exactly on a cut, atomHi moves its mass to that cut's point state. For
            // example, a point at 3 with cuts {1,3,5} puts 1 into pointState[1] and nothing into
            // any piece. A point at 4 puts 1 into piece 2.
            for (int pi = 0; pi <= t.length; pi++) {
              double fHi = pi == t.length ? 1.0
                  : atom ? (r.params[k][0] >= t[pi] ? 1.0 : 0.0)
                  : r.cdf[k] != null ? r.cdf[k].applyAsDouble(t[pi])
                  : ForwardSampler.familyCdf(r.fam[k], r.params[k], t[pi]);
              double atomHi = pi < t.length && atom && r.params[k][0] == t[pi] ? 1.0 : 0.0;
              tab[k][rc.pieceState[rk][pi]] += Math.max(0.0, fHi - atomHi - prevF);
              if (pi < t.length) {
                if (atomHi > 0)
                  tab[k][rc.pointState[rk][pi]] += atomHi;
                prevF = fHi;
              }
            }
            // Each row is normalised to sum to 1, and a row with no mass declines.
            double s = 0;
            for (double v : tab[k]) {
              s += v;
            }
            if (!(s > 0))
              return null;
            for (int j = 0; j < ns; j++) {
              tab[k][j] /= s;
            }
          }
          r.readerTables.put(rd, tab);
        }
      return r;
    } catch (Throwable t) {
      // The reason for declining is logged only in debug mode.
      Logger.logIfDebug("latent quadrature skipped: " + t);
      return null;
    }
  }

  /** One adaptive-GK cell: {a,b,K0,K1,K2,errEstimate}, weights held in wOf. */
  private static double[] lqCell(DoubleUnaryOperator lg, double ref, double c0, double sc,
      double a, double b, Map<double[], double[]> wOf) {
    // The 15 nodes serve both rules. Both the Kronrod and Gauss sums take weight, weight*y and
    // weight*y^2, and half rescales them to [a,b]. The error estimate adds the absolute
    // differences of all three.
    double[] nd = GaussKronrod.nodes(a, b);
    double[] w = new double[15];
    double half = 0.5 * (b - a);
    double k0 = 0, k1 = 0, k2 = 0, g0 = 0, g1 = 0, g2 = 0;
    for (int j = 0; j < 15; j++) {
      double v = lg.applyAsDouble(nd[j]);
      if (Double.isNaN(v))
        return null;
      // A log density of negative infinity gives weight 0, while NaN has already declined.
      w[j] = Math.exp(v - ref);
      double y = (nd[j] - c0) / sc;
      k0 += GaussKronrod.WK[j] * w[j];
      k1 += GaussKronrod.WK[j] * w[j] * y;
      k2 += GaussKronrod.WK[j] * w[j] * y * y;
      g0 += GaussKronrod.WG[j] * w[j];
      g1 += GaussKronrod.WG[j] * w[j] * y;
      g2 += GaussKronrod.WG[j] * w[j] * y * y;
    }
    double[] cl = new double[] { a, b, half * k0, half * k1, half * k2,
        half * (Math.abs(k0 - g0) + Math.abs(k1 - g1) + Math.abs(k2 - g2)) };
    wOf.put(cl, w);
    return cl;
  }

  /** Summed observed-node log-density at the current values (NaN counts as impossible). */
  private static double obsLog(ForwardSampler fs, List<ExtendedNode> obs, List<Cells> cells,
      Map<ExtendedNode, Double> vals, Map<ExtendedNode, Integer> disc) throws Exception {
    // Each observed node picks its cell from the boundary states and evaluates its parameters from
    // the current continuous values, including the latent.
    double s = 0;
    for (int i = 0; i < obs.size(); i++) {
      Cells c = cells.get(i);
      int k = c.pick(disc);
      double[] a = new double[c.pe[k].length];
      for (int j = 0; j < a.length; j++)
        a[j] = c.pe[k][j].evalScalarHybrid(vals, disc);
      double lp = fs.logpdf(c.fam[k], a, vals.get(obs.get(i)));
      if (Double.isNaN(lp))
        return Double.NEGATIVE_INFINITY;
      s += lp;
      // Once the sum is negative infinity, the remaining nodes cannot change it, so they are
      // skipped.
      if (s == Double.NEGATIVE_INFINITY)
        return s;
    }
    return s;
  }
}
