package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;

/**
 * Detection and exact elimination of the discrete regions of an extended BN.
 *
 * <p>A region grows from a connected component of categorical nodes (a
 * {@link LabelledEN} or a {@link DiscreteRealEN}), where nodes are adjacent
 * through parent-child or co-parent links. Its interior is the set of the
 * component's eliminable members, its factor nodes are the interior plus
 * every component member whose CPD reads an interior node, and its
 * interface is made of the non-interior factor nodes and factor parents.
 */
final class DiscreteRegions {
  private DiscreteRegions() {
  }
  
  /**
   * A detected discrete region.
   *
   * @see #detect(ExtendedBN)
   */
  static final class Region {
    /** The interior (eliminable) categorical set X. */
    final List<ExtendedNode> interior;
    /** X plus every component node whose CPD reads an X member. */
    final List<ExtendedNode> factorNodes;
    /** The interface nodes whose parents are not all inside X. */
    final List<ExtendedNode> conditioners;
    /** The interface nodes that have parents, all of them inside X. */
    final List<ExtendedNode> orphans;
    
    Region(final List<ExtendedNode> interior, final List<ExtendedNode> factorNodes,
        final List<ExtendedNode> conditioners, final List<ExtendedNode> orphans) {
      this.interior = interior;
      this.factorNodes = factorNodes;
      this.conditioners = conditioners;
      this.orphans = orphans;
    }
  }

  /**
   * True if the node is a categorical the region can hold and enumerate:
   * a {@link LabelledEN} or a {@link DiscreteRealEN}.
   */
  static boolean isCategorical(final ExtendedNode n) {
    return n instanceof uk.co.weltevik.minerva.model.extendedbn.LabelledEN
        || n instanceof uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
  }

  /**
   * Detect the discrete regions of the model.
   *
   * @param ebn the network
   * @return the regions (empty when the model has none)
   * @throws Exception on a malformed model
   */
  static List<Region> detect(final ExtendedBN ebn) throws Exception {
    // Copying the node list once fixes the iteration order, so components, interior lists and
    // regions come out in model order on every run.
    final List<ExtendedNode> nodes = new ArrayList<ExtendedNode>();
    for (final Object o : ebn.getExtendedNodes()) {
      nodes.add((ExtendedNode) o);
    }
    // parents/children over every node
    final Map<ExtendedNode, List<ExtendedNode>> parents = new HashMap<ExtendedNode, List<ExtendedNode>>();
    final Map<ExtendedNode, List<ExtendedNode>> children = new HashMap<ExtendedNode, List<ExtendedNode>>();
    for (final ExtendedNode n : nodes) {
      children.put(n, new ArrayList<ExtendedNode>());
    }
    for (final ExtendedNode n : nodes) {
      final List<ExtendedNode> ps = new ArrayList<ExtendedNode>();
      for (final Object po : ebn.getParentNodes(n)) {
        ps.add((ExtendedNode) po);
      }
      parents.put(n, ps);
      for (final ExtendedNode p : ps) {
        // A parent that is not among the extended nodes gets no children list and is skipped here;
        // it still stays in the child's parent list.
        if (children.containsKey(p)) {
          children.get(p).add(n);
        }
      }
    }
    final Set<ExtendedNode> categorical = new HashSet<ExtendedNode>();
    for (final ExtendedNode n : nodes) {
      if (isCategorical(n)) {
        categorical.add(n);
      }
    }
    // adjacency: parent-child links and co-parent pairs
    final Map<ExtendedNode, Set<ExtendedNode>> adj = new HashMap<ExtendedNode, Set<ExtendedNode>>();
    for (final ExtendedNode n : nodes) {
      adj.put(n, new HashSet<ExtendedNode>());
    }
    for (final ExtendedNode n : nodes) {
      final List<ExtendedNode> ps = parents.get(n);
      for (final ExtendedNode p : ps) {
        if (!adj.containsKey(p)) {
          adj.put(p, new HashSet<ExtendedNode>());
        }
        adj.get(n).add(p);
        adj.get(p).add(n);
      }
      // Co-parents count as adjacent because they share the child's CPD, so eliminating either one
      // couples them.
      for (int i = 0; i < ps.size(); i++) {
        for (int j = i + 1; j < ps.size(); j++) {
          adj.get(ps.get(i)).add(ps.get(j));
          adj.get(ps.get(j)).add(ps.get(i));
        }
      }
    }
    final List<Region> regions = new ArrayList<Region>();
    final Set<ExtendedNode> seen = new HashSet<ExtendedNode>();
    for (final ExtendedNode start : nodes) {
      // Every categorical node lands in exactly one component: seen is shared across starts, so a
      // later start inside an earlier component is skipped.
      if (!categorical.contains(start) || seen.contains(start)) {
        continue;
      }
      // collect the categorical component (breadth-first)
      final List<ExtendedNode> comp = new ArrayList<ExtendedNode>();
      final ArrayDeque<ExtendedNode> q = new ArrayDeque<ExtendedNode>();
      q.add(start);
      seen.add(start);
      while (!q.isEmpty()) {
        final ExtendedNode u = q.poll();
        comp.add(u);
        for (final ExtendedNode w : adj.get(u)) {
          // Only categorical neighbours extend the component; a continuous node cuts the walk even
          // when categoricals lie on both sides of it.
          if (categorical.contains(w) && !seen.contains(w)) {
            seen.add(w);
            q.add(w);
          }
        }
      }
      // This set is built and dropped at once; comp keeps its breadth-first order and may contain
      // no duplicates, because seen guards each enqueue.
      new LinkedHashSet<ExtendedNode>(comp);
      // the interior: the component's eliminable members
      final List<ExtendedNode> interior = new ArrayList<ExtendedNode>();
      for (final ExtendedNode x : comp) {
        if (eliminable(x, categorical, parents, children)) {
          interior.add(x);
        }
      }
      // A component with no eliminable member yields no region, so the result can be shorter than
      // the number of components.
      if (interior.isEmpty()) {
        continue;
      }
      // factor nodes: interior members plus the component's other nodes
      // reading from the interior
      final Set<ExtendedNode> interiorSet = new HashSet<ExtendedNode>(interior);
      final LinkedHashSet<ExtendedNode> factorNodes = new LinkedHashSet<ExtendedNode>(interior);
      for (final ExtendedNode c : comp) {
        for (final ExtendedNode p : parents.get(c)) {
          // One interior parent is enough to put the child's CPD into the region factor; the break
          // stops a second test on the same child.
          if (interiorSet.contains(p)) {
            factorNodes.add(c);
            break;
          }
        }
      }
      // non-interior factor nodes and factor parents, split into
      // conditioners and orphans (parents all inside X)
      final LinkedHashSet<ExtendedNode> ifaceSet = new LinkedHashSet<ExtendedNode>();
      for (final ExtendedNode f : factorNodes) {
        if (!interiorSet.contains(f)) {
          ifaceSet.add(f);
        }
        // Parents of factor nodes that are not interior join the interface even when they are
        // continuous or lie outside the component, since their CPD entries index on them.
        for (final ExtendedNode p : parents.get(f)) {
          if (!interiorSet.contains(p)) {
            ifaceSet.add(p);
          }
        }
      }
      final List<ExtendedNode> conditioners = new ArrayList<ExtendedNode>();
      final List<ExtendedNode> orphans = new ArrayList<ExtendedNode>();
      for (final ExtendedNode m : ifaceSet) {
        // Starting from non-empty makes a parentless interface node a conditioner, never an
        // orphan.
        boolean allParentsInterior = !parents.get(m).isEmpty();
        for (final ExtendedNode p : parents.get(m)) {
          if (!interiorSet.contains(p)) {
            allParentsInterior = false;
            break;
          }
        }
        if (allParentsInterior) {
          orphans.add(m);
        } else {
          conditioners.add(m);
        }
      }
      regions.add(new Region(interior, new ArrayList<ExtendedNode>(factorNodes),
          conditioners, orphans));
    }
    return regions;
  }

  /**
   * A node is eliminable when it, its parents, its children and its
   * children's parents are all categorical.
   */
  private static boolean eliminable(final ExtendedNode x, final Set<ExtendedNode> categorical,
      final Map<ExtendedNode, List<ExtendedNode>> parents, final Map<ExtendedNode, List<ExtendedNode>> children) {
    // Every neighbour that enters the factor must be enumerable: the node itself, its parents, its
    // children and the children's other parents. One continuous node in that set keeps x out of
    // the interior.
    if (!categorical.contains(x)) {
      return false;
    }
    for (final ExtendedNode p : parents.get(x)) {
      if (!categorical.contains(p)) {
        return false;
      }
    }
    for (final ExtendedNode c : children.get(x)) {
      if (!categorical.contains(c)) {
        return false;
      }
      for (final ExtendedNode pc : parents.get(c)) {
        if (!categorical.contains(pc)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The result of eliminating a region's interior once: the interface
   * factor (conditioners outermost, orphans innermost, row-major), its
   * per-conditioner residual summed over the orphans, the
   * per-interior-variable conditional tables given the interface, and the
   * joint over interface and interior.
   */
  static final class Solved {
    final List<ExtendedNode> conditioners;
    final int[] condCard;
    final List<ExtendedNode> orphans;
    final int[] orphCard;
    /** The factor after summing out the interior, indexed
     *  conditionerCfg * orphCombos + orphanCfg; it includes any folded
     *  evidence. */
    final double[] phi;
    /** sum over orphan configs of phi, per conditioner config. */
    final double[] residual;
    final List<ExtendedNode> interior;
    /** Interior var -> conditional table, row index = conditionerCfg * orphCombos + orphanCfg. */
    final Map<ExtendedNode, double[][]> rb;
    final int orphCombos;
    /** The full factor reordered as conditioners, orphans, then the
     *  interior members (row-major, interior innermost). */
    final double[] joint;
    final int[] intCard;
    final int intCombos;
    /** True when discrete evidence was folded into this solve's factor. */
    boolean hasEvidence;

    Solved(final List<ExtendedNode> conditioners, final int[] condCard, final List<ExtendedNode> orphans,
        final int[] orphCard, final double[] phi, final double[] residual, final List<ExtendedNode> interior,
        final Map<ExtendedNode, double[][]> rb, final int orphCombos, final double[] joint,
        final int[] intCard, final int intCombos) {
      this.conditioners = conditioners;
      this.condCard = condCard;
      this.orphans = orphans;
      this.orphCard = orphCard;
      this.phi = phi;
      this.residual = residual;
      this.interior = interior;
      this.rb = rb;
      this.orphCombos = orphCombos;
      this.joint = joint;
      this.intCard = intCard;
      this.intCombos = intCombos;
    }
  }

  /**
   * Build the region factor as a product of the factor nodes' NPTs (plus
   * the given discrete evidence), sum out the interior X, and precompute
   * the per-conditioner residuals and the interior conditional tables.
   *
   * @throws Exception if a factor cannot be built
   */
  static Solved solve(final ExtendedBN ebn, final Region r, final Map<ExtendedNode, double[]> discEvidence)
      throws Exception {
    // j stays null only when factorNodes is empty; detect never builds such a region, since
    // interior is non-empty and every interior node is a factor node.
    Factor j = null;
    for (final ExtendedNode f : r.factorNodes) {
      final Factor cpd = Factor.fromNPT(f, parentsOf(ebn, f));
      j = j == null ? cpd : Factor.multiply(j, cpd);
    }
    // fold discrete evidence on the factor's variables into the factor
    boolean hasEvidence = false;
    // Iterating over a copy of j.vars keeps the loop independent of the factor that each multiply
    // replaces.
    for (final ExtendedNode m : new ArrayList<ExtendedNode>(j.vars)) {
      final double[] lik = discEvidence == null ? null : discEvidence.get(m);
      if (lik != null) {
        hasEvidence = true;
        final List<ExtendedNode> one = new ArrayList<ExtendedNode>();
        one.add(m);
        // The likelihood is cloned so the caller's evidence array never aliases the factor's
        // table; its length must equal the node's state count.
        j = Factor.multiply(j, new Factor(one, new int[] { lik.length }, lik.clone()));
      }
    }
    Factor phiF = j;
    // Summing out after evidence is folded makes phi the evidence-weighted interface factor, not
    // the prior one.
    for (final ExtendedNode x : r.interior) {
      phiF = Factor.sumOut(phiF, x);
    }
    // non-orphan interface first (conditioners), then orphans
    final List<ExtendedNode> ifaceOrder = new ArrayList<ExtendedNode>(r.conditioners);
    ifaceOrder.addAll(r.orphans);
    // The reorder fixes the layout that phi and residual rely on: conditioners are major and
    // orphans minor. For example, condCard {2,3} and orphCard {4} give index (c0*3+c1)*4 + o.
    phiF = phiF.reorder(ifaceOrder);
    final int[] condCard = cards(r.conditioners);
    final int[] orphCard = cards(r.orphans);
    final int condCombos = combos(condCard);
    final int orphCombos = combos(orphCard);
    final double[] phi = phiF.t.clone();
    final double[] residual = new double[condCombos];
    for (int cc = 0; cc < condCombos; cc++) {
      double s = 0d;
      for (int oc = 0; oc < orphCombos; oc++) {
        // residual[cc] is the phi row mass for one conditioner configuration, summed over every
        // orphan configuration; with no orphans, orphCombos is 1 and it equals phi[cc].
        s += phi[cc * orphCombos + oc];
      }
      residual[cc] = s;
    }
    // interior conditional tables: marginalise the other interior members
    final Map<ExtendedNode, double[][]> rb = new HashMap<ExtendedNode, double[][]>();
    final int ifaceCombos = condCombos * orphCombos;
    for (final ExtendedNode x : r.interior) {
      // Each table starts from the full joint j, not from phiF, because x must remain after its
      // fellow interior members are summed out.
      Factor jx = j;
      for (final ExtendedNode y : r.interior) {
        if (y != x) {
          jx = Factor.sumOut(jx, y);
        }
      }
      // vars: ifaceOrder then x
      final List<ExtendedNode> order = new ArrayList<ExtendedNode>(ifaceOrder);
      order.add(x);
      jx = jx.reorder(order);
      final int kx = x.getExtendedStates().size();
      final double[][] tab = new double[ifaceCombos][kx];
      for (int c = 0; c < ifaceCombos; c++) {
        double denom = 0d;
        for (int st = 0; st < kx; st++) {
          denom += jx.t[c * kx + st];
        }
        // a zero-probability row falls back to the first state
        for (int st = 0; st < kx; st++) {
          // A row with zero mass, such as one ruled out by evidence, becomes a point mass on state
          // 0 so every row still sums to 1. With counts {3,1}, denom is 4 and the row is
          // {0.75,0.25}.
          tab[c][st] = denom > 0d ? jx.t[c * kx + st] / denom : (st == 0 ? 1d : 0d);
        }
      }
      rb.put(x, tab);
    }
    // the joint keeps the interior members jointly (iface major, interior minor)
    final List<ExtendedNode> fullOrder = new ArrayList<ExtendedNode>(ifaceOrder);
    fullOrder.addAll(r.interior);
    final int[] intCard = cards(r.interior);
    // The joint is taken from j with evidence folded in, so it matches phi under the same
    // evidence.
    final double[] joint = j.reorder(fullOrder).t;
    final Solved solved = new Solved(r.conditioners, condCard, r.orphans, orphCard, phi, residual, r.interior,
        rb, orphCombos, joint, intCard, combos(intCard));
    solved.hasEvidence = hasEvidence;
    return solved;
  }

  /** The parents of a node, in table-index order. */
  static List<ExtendedNode> parentsOf(final ExtendedBN ebn, final ExtendedNode n) throws Exception {
    final List<ExtendedNode> ps = new ArrayList<ExtendedNode>();
    for (final Object po : ebn.getParentNodes(n)) {
      ps.add((ExtendedNode) po);
    }
    return ps;
  }

  private static int[] cards(final List<ExtendedNode> nodes) {
    final int[] c = new int[nodes.size()];
    for (int i = 0; i < nodes.size(); i++) {
      c[i] = nodes.get(i).getExtendedStates().size();
    }
    return c;
  }

  private static int combos(final int[] card) {
    // An empty card list gives 1, one configuration, which lets regions without conditioners or
    // orphans index as a single row.
    int n = 1;
    for (final int c : card) {
      n *= c;
    }
    return n;
  }
}
