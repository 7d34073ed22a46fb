/*
 * Computes exact posterior laws for Gamma or Exponential rate nodes whose prior parameters depend
 * on one or two bounded parentless roots, and schedules a sample draw for later. solve finds the
 * rate groups, claims their leaves through claim, and sorts every other node into hyper-roots
 * (hyperFor) or Arithmetic nodes (topo); refuse ends the route whenever the network leaves that
 * shape. adaptiveQuad then refines a Gauss-Kronrod grid over the roots, and on that grid evaluate
 * turns each group's sufficient statistics n, T and cst into a closed-form log marginal
 * likelihood. The converged weights feed hyperLaw, detLaw, rateLaw and lifeLaw, whose tables are
 * written to the model, and HDraw later produces samples through draws. The Evaluator's cache and
 * the Group lists are shared across these steps, and the group order fixed in solve also fixes the
 * order of the parallel futures and of the random draws.
 */
package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Gamma;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Posteriors for Gamma or Exponential rates that share one or two bounded
 * hyper-roots: an adaptive Gauss-Kronrod quadrature over the hyper-roots, with
 * the conjugate rate updates done analytically inside.  Observed leaves are
 * Exponential or Poisson nodes linear in their rate; unobserved Exponential
 * leaves become lifetimes read through Comparative predictors.  Anything else
 * is refused and the nodes stay particle draws.
 */
final class HierarchicalConjugate {

    private HierarchicalConjugate() {
    }

    /**
     * Caps the number of hyper-roots: Val, Quad and the weight grids have only a row axis and a
     * column axis, so solve refuses three or more roots.
     */
    static final int MAX_HYPER = 2;
    /**
     * Point count of the Gauss-Legendre rule built in the static block; nodes uses it to integrate
     * over the second root during the sample draw.
     */
    static final int GL = 16;
    static final int TABLE = 2048;
    /**
     * Relative tolerance shared by claim's linearity check and by adaptiveQuad's split test, which
     * compares it against est.
     */
    static final double AGREE = 1e-9;
    static final double TOL = 1e-9;
    /**
     * Upper limit on quadrature nodes per dimension; at 15 nodes a cell this allows 400 cells
     * before adaptiveQuad refuses.
     */
    static final int MAX_NODES = 6000;

    // 7-point Gauss / 15-point Kronrod abscissas and weights (half rule).
    private static final double[] XGK = {0.9914553711208126, 0.9491079123427585, 0.8648644233597691,
            0.7415311855993945, 0.5860872354676911, 0.4058451513773972, 0.20778495500789848, 0.0};
    /**
     * WGK[k] is the Kronrod weight of the node at ±XGK[k], and index 7 is the centre node. The odd
     * indices 1, 3, 5 and 7 are the embedded 7-point Gauss nodes, whose weights WG lists in that
     * order, so Dim.build reads them as WG[k >> 1].
     */
    private static final double[] WGK = {0.022935322010529224, 0.06309209262997856, 0.10479001032225019,
            0.14065325971552592, 0.1690047266392679, 0.19035057806478542, 0.20443294007529889,
            0.20948214108472782};
    private static final double[] WG = {0.1294849661688697, 0.27970539148927664, 0.3818300505051189,
            0.4179591836734694};
    // 8-point Gauss-Legendre nodes and weights on [-1, 1].
    private static final double[] G8X = {-0.9602898564975363, -0.7966664774136267, -0.525532409916329,
            -0.1834346424956498, 0.1834346424956498, 0.525532409916329, 0.7966664774136267,
            0.9602898564975363};
    /**
     * Only integral uses this rule; it maps these nodes onto each piece it integrates.
     */
    private static final double[] G8W = {0.1012285362903763, 0.2223810344533745, 0.3137066458778873,
            0.362683783378362, 0.362683783378362, 0.3137066458778873, 0.2223810344533745,
            0.1012285362903763};

    // 16-point Gauss-Legendre nodes and weights, per interval.
    private static final double[] GLX = new double[GL];
    private static final double[] GLW = new double[GL];
    static {
        // Finds each positive root of the Legendre polynomial P16 by Newton's method, starting
        // from the usual cosine guess. The inner loop runs the three-term recurrence so that p1
        // ends as P16(z) and p2 as P15(z).
        for (int i = 0; i < GL; i++) {
            double z = Math.cos(Math.PI * (i + 0.75) / (GL + 0.5));
            double pp = 0.0;
            for (int it = 0; it < 100; it++) {
                double p1 = 1.0, p2 = 0.0;
                for (int j = 1; j <= GL; j++) {
                    double p3 = p2;
                    p2 = p1;
                    p1 = ((2.0 * j - 1.0) * z * p2 - (j - 1.0) * p3) / j;
                }
                // Derivative from (z²−1)·P'n = n·(z·Pn − Pn−1). It is kept in pp after the loop
                // because the weight needs P16' at the converged root.
                pp = GL * (z * p1 - p2) / (z * z - 1.0);
                double z1 = z;
                z = z1 - p1 / pp;
                if (Math.abs(z - z1) < 1e-15) {
                    break;
                }
            }
            // The cosine guesses fall as i rises, so negating them stores the abscissas in
            // ascending order; the weight is 2/((1−z²)·P16'(z)²).
            GLX[i] = -z;
            GLW[i] = 2.0 / ((1.0 - z * z) * pp * pp);
        }
    }

    /**
     * A bounded hyper-root's prior: family fam with constant parameters a, support [lo, hi], and
     * cuts that seed adaptiveQuad's first cells. law is set by solve once the marginal is known,
     * and detLaw later reads it.
     */
    private final static class Hyper {
        ExtendedNode node;
        String fam;
        double[] a;
        double lo;
        double hi;
        double[] cuts;           // panel boundaries (support + Triangle apex)
        ExactTransforms.LawSummary law;
    }

    /**
     * An unobserved Exponential leaf whose rate is c times the group rate. at is the threshold the
     * lifetime is known to exceed (0 when no reader is observed). readers are its unobserved
     * Comparative children, and censor with censorState records the single observed one.
     */
    private final static class Life {
        ExtendedNode node;
        double c;
        double at = 0.0;
        final List<ExtendedNode> readers = new ArrayList<>();
        ExtendedNode censor;
        int censorState = -1;
    }

    /**
     * One top-level rate and its claimed leaves. claim sums n, T and cst so that the likelihood of
     * all the leaves given the rate λ is exp(cst)·λ^n·e^(−T·λ). A Gamma prior with shape a and
     * scale b therefore becomes shape a+n and rate 1/b+T. deps holds, per parameter, the bit mask
     * of the hyper-roots its expression reads.
     */
    private final static class Group {
        ExtendedNode rate;
        ForwardSampler.ParamEval[] pe;   // Gamma shape and scale, or the Exponential's rate
        String[] expr;
        int[] deps;
        boolean expPrior;
        double n;
        double T;
        double cst;
        final List<ExtendedNode> observed = new ArrayList<>();
        final List<Life> lives = new ArrayList<>();
    }

    /** One hyper-root's adaptive Gauss-Kronrod quadrature. */
    private final static class Dim {
        /**
         * The 1-D rule's cells, each {left, right}. build must be rerun after cells change,
         * because every array below is indexed by cell*15 + node.
         */
        Hyper h;
        final List<double[]> cells = new ArrayList<>();
        // flat conveniences, rebuilt from cells: 15 nodes per cell
        double[] x;     // node abscissas on the real line
        double[] wk;    // density times Kronrod weight
        double[] wg;    // density times Gauss weight (embedded error rule)
        int[] cell;     // owning cell index

        /**
         * Lays out 15 Kronrod nodes per cell in ascending order and folds the root's prior density
         * into both weights, so a sum of wk times any function approximates that function's prior
         * expectation. A NaN or infinite density is zeroed so that one bad node cannot spoil the
         * sums.
         */
        void build(ForwardSampler fs) throws Exception {
            int m = cells.size() * 15;
            x = new double[m];
            wk = new double[m];
            wg = new double[m];
            cell = new int[m];
            int i = 0;
            for (int c = 0; c < cells.size(); c++) {
                double a = cells.get(c)[0], b = cells.get(c)[1];
                double mid = 0.5 * (a + b), half = 0.5 * (b - a);
                for (int j = 0; j < 15; j++) {
                    // Maps node j to half-rule index k. j 0..6 take the left nodes from far to
                    // near the centre, j 7 is the centre, and j 8..14 mirror them to the right;
                    // together with sgn this gives ascending abscissas.
                    int k = j < 7 ? j : j == 7 ? 7 : 14 - j;
                    double sgn = j < 7 ? -1.0 : 1.0;
                    x[i] = mid + sgn * half * XGK[k];
                    double pr = Math.exp(fs.logpdf(h.fam, h.a, x[i]));
                    if (Double.isNaN(pr) || Double.isInfinite(pr)) {
                        pr = 0.0;
                    }
                    wk[i] = half * WGK[k] * pr;
                    // Only odd k are Gauss nodes, so the Gauss weight is zero elsewhere, and wk −
                    // wg per node carries the embedded error estimate.
                    wg[i] = (k & 1) == 1 ? half * WG[k >> 1] * pr : 0.0;
                    cell[i] = c;
                    i++;
                }
            }
        }
    }

    // ---- the algebra: parameters evaluated on an n1 x n2 probe grid --------

    private final static class Val {
        /**
         * dim tells get which index to read: a constant ignores both, 0 uses row i of the first
         * root, 1 uses column j of the second, and 2 uses the flat index i*n2 + j, which needs n2
         * to be the grid's column count.
         */
        int dim;   // -1 const, 0 rows, 1 cols, 2 full grid
        double[] v;
        int n2;

        double get(int i, int j) {
            switch (dim) {
                case -1: return v[0];
                case 0:  return v[i];
                case 1:  return v[j];
                default: return v[i * n2 + j];
            }
        }
    }

    /**
     * Evaluates parameter expressions as functions of the hyper-root values by replaying the
     * Arithmetic nodes in dets order. It also records which roots each node depends on, so grids
     * are built only along those axes.
     */
    private final static class Evaluator {
        final List<Hyper> hypers;
        final List<ExtendedNode> dets;
        final List<ForwardSampler.ParamEval> detEval;
        final Map<ExtendedNode, Integer> deps = new IdentityHashMap<>();
        /**
         * Per-expression memo from the single varying root value to the result. Because it is
         * keyed by that value alone, each expression must only ever vary along one root. Double
         * keys compare by value, so the NaN key that at uses for constants also hits.
         */
        final Map<ForwardSampler.ParamEval, Map<Double, Double>> cache
                = new IdentityHashMap<>();

        /**
         * Builds the masks: root h gets 1 << h, and each Arithmetic node ORs its parents' masks.
         * This needs dets in topological order, as topo returns it, so that a parent's mask exists
         * before its child's; a parent absent from the map adds 0.
         */
        Evaluator(List<Hyper> hypers, List<ExtendedNode> dets,
                List<ForwardSampler.ParamEval> detEval,
                Map<ExtendedNode, List<ExtendedNode>> parents) {
            this.hypers = hypers;
            this.dets = dets;
            this.detEval = detEval;
            for (int h = 0; h < hypers.size(); h++) {
                deps.put(hypers.get(h).node, 1 << h);
            }
            for (ExtendedNode d : dets) {
                int m = 0;
                for (ExtendedNode p : parents.get(d)) {
                    m |= deps.getOrDefault(p, 0);
                }
                deps.put(d, m);
            }
        }

        /** Hyper bits of the parents named by whole identifiers in {@code expr}. */
        int depsOf(String expr, List<ExtendedNode> ps) {
            // A parent counts only if its id appears as a whole identifier. The look-behind and
            // look-ahead reject a neighbouring letter, digit or underscore, so id x does not match
            // inside x2 or max_x.
            int m = 0;
            for (ExtendedNode p : ps) {
                if (Pattern.compile("(?<![A-Za-z0-9_])"
                        + Pattern.quote(p.getConnNodeId())
                        + "(?![A-Za-z0-9_])").matcher(expr).find()) {
                    m |= deps.getOrDefault(p, 0);
                }
            }
            return m;
        }

        /**
         * Builds a fresh value map on every call: roots from hv, then every Arithmetic node in
         * order (each can read earlier ones), then the expression itself. Replaying every
         * Arithmetic node makes this the costly path that over and at try to avoid.
         */
        double eval(ForwardSampler.ParamEval pe, double[] hv) throws Exception {
            Map<ExtendedNode, Double> vals = new HashMap<>();
            for (int h = 0; h < hypers.size(); h++) {
                vals.put(hypers.get(h).node, hv[h]);
            }
            for (int d = 0; d < dets.size(); d++) {
                vals.put(dets.get(d), detEval.get(d).evalScalar(vals));
            }
            return pe.evalScalar(vals);
        }

        /** Values of {@code pe} over the probe grid, computing only along the
         *  hyper-roots it actually names and caching per varying value. */
        Val over(ForwardSampler.ParamEval pe, int depMask, Dim[] dims) throws Exception {
            // Roots the expression does not read are pinned at their support midpoints; there they
            // only need to be valid inputs.
            Val r = new Val();
            int H = dims.length;
            r.n2 = H > 1 ? dims[1].x.length : 1;
            double[] hv = new double[H];
            for (int h = 0; h < H; h++) {
                hv[h] = 0.5 * (hypers.get(h).lo + hypers.get(h).hi);
            }
            Map<Double, Double> c = cache.computeIfAbsent(pe, k -> new HashMap<>());
            // Three cases by mask. No root gives one constant. One root gives a vector along that
            // root's nodes, cached by abscissa so that nodes of unsplit cells are not recomputed
            // next pass. Both roots give the full n1 x n2 grid, without caching.
            if (depMask == 0) {
                r.dim = -1;
                r.v = new double[]{eval(pe, hv)};
            } else if (Integer.bitCount(depMask) == 1) {
                int d = Integer.numberOfTrailingZeros(depMask);
                r.dim = d;
                r.v = new double[dims[d].x.length];
                for (int i = 0; i < r.v.length; i++) {
                    double xv = dims[d].x[i];
                    Double hit = c.get(xv);
                    if (hit == null) {
                        hv[d] = xv;
                        hit = eval(pe, hv);
                        c.put(xv, hit);
                    }
                    r.v[i] = hit;
                }
            } else {
                r.dim = 2;
                r.v = new double[dims[0].x.length * r.n2];
                for (int i = 0; i < dims[0].x.length; i++) {
                    for (int j = 0; j < r.n2; j++) {
                        hv[0] = dims[0].x[i];
                        hv[1] = dims[1].x[j];
                        r.v[i * r.n2 + j] = eval(pe, hv);
                    }
                }
            }
            return r;
        }

        /** Point evaluation with root {@code d} at {@code xv}, cached per value. */
        double at(ForwardSampler.ParamEval pe, int d, double xv, double[] hv)
                throws Exception {
            // Shares the cache with over, so a root value already computed on the grid is reused.
            // hv is written at index d, which is why callers pass a clone of an array they reuse.
            Map<Double, Double> c = cache.computeIfAbsent(pe, k -> new HashMap<>());
            Double hit = c.get(xv);
            if (hit != null) {
                return hit;
            }
            hv[d] = xv;
            double v = eval(pe, hv);
            c.put(xv, v);
            return v;
        }
    }

    /**
     * Holds one evaluate pass plus, once adaptiveQuad converges, the normalised weights. ll holds
     * each node's summed log marginal likelihood and best its maximum, which is subtracted before
     * every exp. Z is the normaliser on that shifted scale, and logZ = best + log Z.
     */
    private final static class Quad {
        Dim[] dims;          // 1 or 2
        int n1;
        int n2;
        double[] w;          // normalised weights, length n1*n2
        double logZ;
        double Z;
        Val[] shape;
        Val[] rate;
        Val[] det;
        double[] ll;         // log-likelihood grid
        double best;
    }

    /**
     * Records the reason in the ledger and returns false, so solve, or a predicate inside it, can
     * return the call directly.
     */
    private static boolean refuse(String why) {
        RouteLedger.refused("HierarchicalConjugate", why);
        return false;
    }

    // ---- entry point --------------------------------------------------------

    static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn,
                         Scenario scenario, int si,
                         Map<ExtendedNode, Double> contEv,
                         Map<ExtendedNode, double[]> discEv,
                         int n, long seed) {
        // Overload for the whole network: delegates with Scope.whole(); see the scoped form for
        // the contract.
        return solve(pp, model, ebn, scenario, si, contEv, discEv, n, seed, Scope.whole());
    }

    /**
     * Returns true only after every touched node's marginal, the scenario's log evidence and a
     * pending draw have been stored; false leaves the scenario to other routes. Writes made before
     * a late refusal, such as a hyper-root law stored before a rate law comes back null, are not
     * undone here.
     */
    static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn,
                         Scenario scenario, int si,
                         Map<ExtendedNode, Double> contEv,
                         Map<ExtendedNode, double[]> discEv,
                         int n, long seed, Scope scope) {
        try {
            // One-sample sampler used only for its density functions during the quadrature and the
            // law building; the deferred draw creates its own seeded sampler.
            ForwardSampler fs = new ForwardSampler(1, 0L);

            // ---- discover -----------------------------------------------------
            List<ExtendedNode> all = new ArrayList<>();
            for (Object o : scope.nodes(ebn)) all.add((ExtendedNode) o);
            // Parents and children are fetched through the scope once and cached in identity maps,
            // since nodes are compared by identity throughout.
            Map<ExtendedNode, List<ExtendedNode>> parents = new IdentityHashMap<>();
            Map<ExtendedNode, List<ExtendedNode>> children = new IdentityHashMap<>();
            for (ExtendedNode en : all) {
                List<ExtendedNode> ps = new ArrayList<>();
                for (Object po : scope.parents(ebn, en)) ps.add((ExtendedNode) po);
                parents.put(en, ps);
                List<ExtendedNode> cs = new ArrayList<>();
                for (Object co : scope.children(ebn, en)) cs.add((ExtendedNode) co);
                children.put(en, cs);
            }

            Map<ExtendedNode, Group> groups = new IdentityHashMap<>();
            // A rate candidate is a continuous node that is neither ranked nor integer-valued,
            // with an editable function, at least one parent, at least one child, and no evidence
            // of its own.
            for (ExtendedNode en : all) {
                if (!(en instanceof ContinuousEN) || en instanceof RankedEN
                        || en instanceof IntegerIntervalEN
                        || en.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION
                        || parents.get(en).isEmpty()) {
                    continue;
                }
                ExtendedNodeFunction f = en.getCurrentNodeFunction();
                if (f == null || f.getName() == null) {
                    continue;
                }
                // Spaces are stripped before family names are compared, here and in every later
                // name test.
                String fam = f.getName().replace(" ", "");
                if (!(("Gamma".equals(fam) && f.getParameters().size() == 2)
                        || ("Exponential".equals(fam) && f.getParameters().size() == 1))) {
                    continue;
                }
                if (children.get(en).isEmpty() || contEv.containsKey(en)) {
                    continue;   // a rate with nothing downstream is a prior draw
                }
                Group g = new Group();
                g.rate = en;
                // An Exponential prior with rate L is treated as a Gamma with shape 1 and scale
                // 1/L, so it needs one parameter evaluator and evaluate derives the scale.
                g.expPrior = "Exponential".equals(fam);
                g.pe = new ForwardSampler.ParamEval[f.getParameters().size()];
                g.expr = new String[g.pe.length];
                for (int j = 0; j < g.pe.length; j++) {
                    g.expr[j] = String.valueOf(f.getParameters().get(j));
                    // The expression text is kept in expr because depsOf scans it for parent ids.
                    g.pe[j] = new ForwardSampler.ParamEval(g.expr[j], parents.get(en), en);
                }
                groups.put(en, g);
            }
            if (groups.isEmpty()) {
                return refuse("not this route's shape: groups.isEmpty()");
            }
            // Only the topmost rates form groups: a rate whose parent is itself
            // a candidate rate is dropped.
            Set<ExtendedNode> cand = Collections.newSetFromMap(new IdentityHashMap<>());
            cand.addAll(groups.keySet());
            // refuse returns false, so a rate is kept exactly when none of its parents is itself a
            // candidate. A dropped rate is not claimed here, so it must later pass as a claimed
            // leaf of its parent's group or reach the final sort, where a node with parents that
            // is not Arithmetic refuses the route.
            groups.keySet().removeIf(r -> {
                for (ExtendedNode p : parents.get(r)) {
                    if (cand.contains(p)) {
                        return true;
                    }
                }
                return refuse("not this route's shape (line 313)");
            });
            if (groups.isEmpty()) {
                return refuse("not this route's shape: groups.isEmpty()");
            }

            // Claim each rate's children as conjugate leaves: observations, or
            // unobserved lifetimes read through Comparative predictors.
            Set<ExtendedNode> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
            // Rates are claimed up front so the final sort skips them; claim adds each leaf and
            // reader it accepts.
            claimed.addAll(groups.keySet());
            for (Group g : groups.values()) {
                for (ExtendedNode c : children.get(g.rate)) {
                    // Every child of a rate must have that rate as its only parent, because claim
                    // evaluates the leaf's parameter with the rate alone in the value map. One
                    // unclaimable child refuses the whole route.
                    if (parents.get(c).size() != 1
                            || !claim(c, g, contEv, discEv, children, parents, claimed)) {
                        return refuse("not this route's shape: parents.get(c).size() != 1 || !claim(c, g, contEv, discEv, children, parents, claimed)");
                    }
                }
            }

            // Everything else must be an unobserved continuous hyper-root or an
            // Arithmetic node below the hyper-roots.
            List<Hyper> hypers = new ArrayList<>();
            List<ExtendedNode> detsRaw = new ArrayList<>();
            // Every node not claimed above must be either a parentless bounded root or an
            // Arithmetic node. Evidence on any of them refuses the route, because only claimed
            // leaves enter the likelihood.
            for (ExtendedNode en : all) {
                if (claimed.contains(en)) {
                    continue;
                }
                if (contEv.containsKey(en) || discEv.containsKey(en)) {
                    return refuse("not this route's shape: contEv.containsKey(en) || discEv.containsKey(en)");
                }
                if (!(en instanceof ContinuousEN) || en instanceof RankedEN
                        || en instanceof IntegerIntervalEN) {
                    return refuse("not this route's shape: !(en instanceof ContinuousEN) || en instanceof RankedEN || en instanceof IntegerIntervalEN");
                }
                // An input node qualifies only when the scope supplies a prior, which hyperFor
                // then uses in place of the node's own function.
                if ((en.isConnectableInputNode() && scope.prior(en) == null)
                        || en.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION) {
                    return refuse("not this route's shape: (en.isConnectableInputNode() && scope.prior(en) == null) || en.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION");
                }
                ExtendedNodeFunction f = en.getCurrentNodeFunction();
                if (f == null || f.getName() == null) {
                    return refuse("not this route's shape: f == null || f.getName() == null");
                }
                for (ExtendedNode c : children.get(en)) {
                    if (!(groups.containsKey(c) || !claimed.contains(c))) {
                        return refuse("not this route's shape: for (ExtendedNode c : children.get(en)) if (!(groups.containsKey(c) || !claimed.contains(c)))");   // feeds a claimed leaf directly
                    }
                }
                // Parentless nodes become hyper-roots; hyperFor returns null unless the prior is a
                // bounded Uniform, Beta or Triangle whose family has a CDF.
                if (parents.get(en).isEmpty()) {
                    Hyper h = hyperFor(en, f, scope.prior(en));
                    if (h == null) {
                        return refuse("not this route's shape: h == null");
                    }
                    hypers.add(h);
                } else if ("Arithmetic".equals(f.getName().replace(" ", ""))) {
                    detsRaw.add(en);
                } else {
                    return refuse("not this route's shape: !\"Arithmetic\".equals(f.getName().replace(\" \", \"\"))");
                }
            }
            // One or two roots are supported; with none there is nothing to integrate over.
            if (hypers.isEmpty() || hypers.size() > MAX_HYPER) {
                return refuse("not this route's shape: hypers.isEmpty() || hypers.size() > MAX_HYPER");
            }
            // Orders the Arithmetic nodes so each comes after its Arithmetic parents; Evaluator,
            // logLik and draws all evaluate them in this order.
            List<ExtendedNode> dets = topo(detsRaw, parents);
            if (dets == null) {
                return refuse("not this route's shape: dets == null");
            }
            // An Arithmetic node's expression is its first function parameter, evaluated from its
            // parents' values.
            List<ForwardSampler.ParamEval> detEval = new ArrayList<>();
            for (ExtendedNode d : dets) {
                detEval.add(new ForwardSampler.ParamEval(String.valueOf(
                        d.getCurrentNodeFunction().getParameters().get(0)),
                        parents.get(d), d));
            }
            List<Group> gl = new ArrayList<>(groups.values());
            // groups is an identity map with no stable order, so sorting by position in the node
            // list fixes the group order. The future indices, the write order and the draw's
            // random sequence all follow it.
            gl.sort((p, q) -> Integer.compare(all.indexOf(p.rate), all.indexOf(q.rate)));
            // The Evaluator builds the masks of roots and Arithmetic nodes; each group parameter's
            // mask then comes from the parents its expression text names.
            Evaluator ev = new Evaluator(hypers, dets, detEval, parents);
            for (Group g : gl) {
                g.deps = new int[g.pe.length];
                for (int j = 0; j < g.pe.length; j++) {
                    g.deps[j] = ev.depsOf(g.expr[j], parents.get(g.rate));
                }
            }

            // ---- cost admission, before the first quadrature pass.
            RouteCost.Deadline deadline = RouteCost.admit("HierarchicalConjugate", ebn, model,
                    all.size(),
                    RouteCost.hierarchical(hypers.size(), gl.size(),
                            contEv.size() + discEv.size()),
                    hypers.size() + (hypers.size() == 1 ? " hyper-root" : " hyper-roots")
                    + ", " + gl.size() + " group" + (gl.size() == 1 ? "" : "s")
                    + ", " + (contEv.size() + discEv.size()) + " observations");
            // A null deadline means the cost model declined. Both the explicit ledger line and
            // refuse's generic one are recorded.
            if (deadline == null) {
                RouteLedger.refused("HierarchicalConjugate", "declined on cost (the ledger has the figures)");
                return refuse("not this route's shape: deadline == null");
            }

            // ---- the quadrature -----------------------------------------------
            Quad q = adaptiveQuad(fs, hypers, ev, dets, gl, deadline);
            // Null covers non-positive or infinite prior parameters on the grid, a zero
            // normaliser, too many nodes, or no convergence within 60 passes.
            if (q == null) {
                return refuse("not this route's shape: q == null");
            }

            // Hyper-root marginals from the quadrature weights.
            for (int h = 0; h < hypers.size(); h++) {
                // hyperLaw supplies the law's table; its mean and variance are then replaced by
                // moments taken directly from the converged weights.
                ExactTransforms.LawSummary L = hyperLaw(fs, q, hypers, h, ev, gl);
                if (L == null) {
                    return refuse("not this route's shape: L == null");
                }
                double m = 0.0, m2 = 0.0;
                for (int i = 0; i < q.n1; i++) {
                    for (int j = 0; j < q.n2; j++) {
                        // Root 0 varies along the rows (i) and root 1 along the columns (j) of the
                        // weight grid.
                        double x = q.dims[h].x[h == 0 ? i : j];
                        double w = q.w[i * q.n2 + j];
                        m += w * x;
                        m2 += w * x * x;
                    }
                }
                L.mean = m;
                // The variance is clamped at zero because the difference of two nearly equal sums
                // can round slightly negative.
                L.var = Math.max(0.0, m2 - m * m);
                model.putParticleNodeExact(ebn.getId(), si, hypers.get(h).node.getId(),
                        "hierarchical-conjugate", "HierarchicalConjugate");
                pp.writeLawMarginal(ebn, hypers.get(h).node, si, L, scenario);
                // Stored for detLaw, which pushes this law through each Arithmetic node of this
                // root.
                q.dims[h].h.law = L;
            }

            // Deterministic nodes: pushforwards of their single hyper-root's law.
            for (int d = 0; d < dets.size(); d++) {
                ExtendedNode dn = dets.get(d);
                // A node reading no root has mask 0 and is refused here, as is one reading both
                // roots.
                int mask = ev.deps.get(dn);
                if (Integer.bitCount(mask) != 1) {
                    return refuse("not this route's shape: Integer.bitCount(mask) != 1");   // a node of two roots has no 1-D law
                }
                int h = Integer.numberOfTrailingZeros(mask);
                // The pushforward supplies the table and quantiles; mean and variance are then
                // taken from the node's values on the converged grid.
                ExactTransforms.LawSummary L = detLaw(q.dims[h].h.law,
                        detEval.get(d), h, ev, hypers.size(), hypers);
                if (L == null) {
                    return refuse("not this route's shape: L == null");
                }
                // Mean and variance off the quadrature grid.
                double m = 0.0, m2 = 0.0;
                for (int i = 0; i < q.n1; i++) {
                    for (int j = 0; j < q.n2; j++) {
                        double v = q.det[d].get(i, j);
                        double w = q.w[i * q.n2 + j];
                        m += w * v;
                        m2 += w * v * v;
                    }
                }
                L.mean = m;
                L.var = Math.max(0.0, m2 - m * m);
                model.putParticleNodeExact(ebn.getId(), si, dn.getId(),
                        "hierarchical-conjugate", "HierarchicalConjugate");
                pp.writeLawMarginal(ebn, dn, si, L, scenario);
            }

            // ---- rates and observed leaves --------------------------------------
            int[] keep = prune(q.w, 1e-15);
            // Lifetimes tolerate a coarser prune.
            int[] keepLife = prune(q.w, 1e-12);
            // Each group gets two pruned mixtures: cps (finer) serves the rate law and the
            // readers' survival, and cpl (coarser) serves each lifetime's law.
            int G = gl.size();
            Comps[] cps = new Comps[G];
            Comps[] cpl = new Comps[G];
            // The per-node laws are independent: build them in parallel, then
            // attach them in a fixed order.
            List<Callable<ExactTransforms.LawSummary>> tasks = new ArrayList<>();
            for (int g = 0; g < G; g++) {
                // Both Comps read the same Quad and change nothing in it, so the tasks built below
                // can run together.
                cps[g] = new Comps(q, g, keep);            // rates
                cpl[g] = new Comps(q, g, keepLife);        // lives
                final Comps cr = cps[g];
                final Comps cl = cpl[g];
                // Task order per group is its rate law followed by one law per lifetime; the
                // consuming loop reads the futures in exactly this order through ti.
                tasks.add(() -> prepared(rateLaw(cr)));
                for (Life l : gl.get(g).lives) {
                    tasks.add(() -> prepared(lifeLaw(cl, l.c, l.at)));
                }
            }
            // invokeAll returns the futures in task order. A task's exception surfaces from get as
            // an ExecutionException and lands in the catch below.
            List<Future<ExactTransforms.LawSummary>> fut =
                    ForkJoinPool.commonPool().invokeAll(tasks);
            int ti = 0;
            for (int g = 0; g < G; g++) {
                Group gr = gl.get(g);
                ExactTransforms.LawSummary L = fut.get(ti++).get();
                if (L == null) {
                    return refuse("not this route's shape: L == null");
                }
                model.putParticleNodeExact(ebn.getId(), si, gr.rate.getId(),
                        "hierarchical-conjugate", "HierarchicalConjugate");
                pp.writeLawMarginal(ebn, gr.rate, si, L, scenario);
                // An observed leaf's marginal is its evidence value repeated n times.
                for (ExtendedNode o : gr.observed) {
                    double[] cv = new double[n];
                    Arrays.fill(cv, contEv.get(o));
                    pp.writeContinuousMarginal(ebn, o, si, cv, scenario);
                    model.putParticleNodeExact(ebn.getId(), si, o.getId(),
                            "hierarchical-conjugate", "HierarchicalConjugate");
                }
                for (Life l : gr.lives) {
                    ExactTransforms.LawSummary LL = fut.get(ti++).get();
                    if (LL == null) {
                        return refuse("not this route's shape: LL == null");
                    }
                    pp.writeLawMarginal(ebn, l.node, si, LL, scenario);
                    // lifeLaw sets var to NaN when some weighted shape is at most 2; the stored
                    // standard deviation is then set to NaN explicitly.
                    if (Double.isNaN(LL.var)) {
                        item(model, ebn, l.node, si).setStandardDeviationValue(Double.NaN);
                    }
                    model.putParticleNodeExact(ebn.getId(), si, l.node.getId(),
                            "hierarchical-conjugate", "HierarchicalConjugate");
                    if (l.censor != null) {
                        // The observed reader's marginal is a point mass on its observed state.
                        double[] oh = new double[l.censor.getExtendedStates().size()];
                        oh[l.censorState] = 1.0;
                        pp.writeDiscreteMarginalFromProbs(ebn, l.censor, si, oh, scenario);
                        model.putParticleNodeExact(ebn.getId(), si, l.censor.getId(),
                                "hierarchical-conjugate", "HierarchicalConjugate");
                    }
                    // Each unobserved reader gets its Comparative outcome from
                    // the lifetime's survival function.
                    double c = l.c, at = l.at;
                    // Readers use the finer-pruned mixture cps[g] rather than cpl[g], together
                    // with the lifetime's own multiplier and start point.
                    Comps cx = cps[g];
                    for (ExtendedNode r : l.readers) {
                        // For a reader testing T > 5 this is S(5). Survival is exactly 1 up to the
                        // censoring point and falls only beyond it.
                        double[] pr = readerProbs(r, l.node.getConnNodeId(),
                                t -> cx.survival(c, at, t));
                        if (pr == null) {
                            return refuse("not this route's shape: pr == null");
                        }
                        pp.writeDiscreteMarginalFromProbs(ebn, r, si, pr, scenario);
                        model.putParticleNodeExact(ebn.getId(), si, r.getId(),
                                "hierarchical-conjugate", "HierarchicalConjugate");
                    }
                }
            }

            // Log evidence of the scenario from the quadrature's normaliser.
            model.putParticleLogEvidence(ebn.getId(), si, q.logZ);

            // The sample draw is deferred, on a separate random stream.
            Map<ExtendedNode, Double> obs = new IdentityHashMap<>();
            // Observed leaves are collected so the deferred draw can write their constant sample
            // arrays.
            for (Group g : gl) {
                for (ExtendedNode o : g.observed) {
                    obs.put(o, contEv.get(o));
                }
            }
            // HDraw keeps references to these lists and evaluators and uses them when the draw is
            // run.
            model.putParticlePendingDraw(ebn, si, n, seed,
                    new HDraw(hypers, dets, detEval, gl, obs));
            return true;
        } catch (Throwable t) {
            // An overrun of the cost deadline goes to the cost ledger before refusing. Every other
            // failure is logged and refused, so solve reports failures only through its result.
            if (t instanceof RouteCost.Overrun) {
                RouteCost.overran("HierarchicalConjugate", ebn, t);
                return refuse("not this route's shape: t instanceof RouteCost.Overrun");
            }
            Logger.logIfDebug("hierarchical conjugate skipped for "
                    + ebn.getName().getShortDescription() + ": " + t);
            RouteLedger.refused("HierarchicalConjugate", String.valueOf(t));
            GateAlgebra.dbg("hierarchical conjugate skipped for " + t);
            // The stack trace is printed only when the system property gate.debug is true.
            if (Boolean.getBoolean("gate.debug")) {
                t.printStackTrace(System.out);
            }
            return refuse("not this route's shape (line 467)");
        }
    }

    /** @return the law with its quantiles prepared, {@code null} for a refused law. */
    private static ExactTransforms.LawSummary prepared(
            ExactTransforms.LawSummary L) {
        // Quantile tables are prepared inside the parallel task, so the serial attach loop only
        // writes.
        if (L != null) {
            L.prepareQuantiles(ParticlePropagation.PARTICLE_PERCENTILE_GRID);
        }
        return L;
    }

    /**
     * Deferred sampler holding the solved structure. It runs later with the sample count and seed
     * handed to draw, separately from the exact laws written by solve.
     */
    static final class HDraw implements ParticlePropagation.PendingDraw {
        final List<Hyper> hypers;
        final List<ExtendedNode> dets;
        final List<ForwardSampler.ParamEval> detEval;
        final List<Group> gl;
        final Map<ExtendedNode, Double> obs;

        HDraw(List<Hyper> hypers, List<ExtendedNode> dets,
              List<ForwardSampler.ParamEval> detEval,
              List<Group> gl, Map<ExtendedNode, Double> obs) {
            this.hypers = hypers;
            this.dets = dets;
            this.detEval = detEval;
            this.gl = gl;
            this.obs = obs;
        }

        @Override
        public boolean draw(Model model, ExtendedBN ebn, int si, int n, long seed) {
            try {
                // The Random given to draws is seeded with seed XORed with a fixed constant, so
                // its stream differs from one seeded with seed itself.
                ForwardSampler fs = new ForwardSampler(n, seed);
                Map<ExtendedNode, double[]> samples = draws(fs, hypers, dets,
                        detEval, gl, n, new Random(seed ^ 0x2545F4914F6CDD1DL));
                for (Map.Entry<ExtendedNode, double[]> e : samples.entrySet()) {
                    model.putParticleSampleValues(ebn.getId(), si,
                            e.getKey().getId(), e.getValue());
                }
                // Observed leaves get constant sample arrays of their evidence value.
                for (Map.Entry<ExtendedNode, Double> e : obs.entrySet()) {
                    double[] cv = new double[n];
                    Arrays.fill(cv, e.getValue());
                    model.putParticleSampleValues(ebn.getId(), si,
                            e.getKey().getId(), cv);
                }
                return true;
            } catch (Throwable t) {
                // Any failure reports false; samples already stored for earlier nodes stay.
                return false;
            }
        }
    }

    /** Claim {@code c} as a conjugate leaf of group {@code g}: an observation
     *  or an unobserved lifetime. */
    private static boolean claim(ExtendedNode c, Group g,
                                 Map<ExtendedNode, Double> contEv,
                                 Map<ExtendedNode, double[]> discEv,
                                 Map<ExtendedNode, List<ExtendedNode>> children,
                                 Map<ExtendedNode, List<ExtendedNode>> parents,
                                 Set<ExtendedNode> claimed) throws Exception {
        // Precondition: c has exactly one parent, g's rate, as solve checks before the call. The
        // leaf's parameter is therefore evaluated with only the rate in the value map.
        if (!(c instanceof ContinuousEN) || c instanceof RankedEN
                || c.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION) {
            return false;
        }
        ExtendedNodeFunction f = c.getCurrentNodeFunction();
        if (f == null || f.getName() == null || f.getParameters().size() != 1) {
            return false;
        }
        String fam = f.getName().replace(" ", "");
        boolean poisson = "Poisson".equals(fam);
        // Only one-parameter Exponential and Poisson leaves qualify, and a leaf is Poisson exactly
        // when the node is integer-valued.
        if (!("Exponential".equals(fam) || poisson)
                || poisson != (c instanceof IntegerIntervalEN)) {
            return false;
        }
        // cc = parameter / rate, checked for linearity at three points.
        ForwardSampler.ParamEval e = new ForwardSampler.ParamEval(String.valueOf(
                f.getParameters().get(0)), parents.get(c), c);
        // The parameter must be cc·λ. It is evaluated at three rates, cc is taken from the first,
        // and the other two must match to relative AGREE. For 2*lambda this gives 1.4, 3.8 and 6.2
        // with cc = 2; lambda + 1 gives cc ≈ 2.43, and 2.43·1.9 ≈ 4.6 ≠ 2.9, so it fails.
        Map<ExtendedNode, Double> x = new HashMap<>();
        double[] ts = {0.7, 1.9, 3.1}, ps = new double[3];
        for (int i = 0; i < 3; i++) {
            x.put(g.rate, ts[i]);
            ps[i] = e.evalScalar(x);
        }
        double cc = ps[0] / ts[0];
        if (!(cc > 0.0) || Math.abs(cc * ts[1] - ps[1]) > AGREE * ps[1]
                || Math.abs(cc * ts[2] - ps[2]) > AGREE * ps[2]) {
            return false;
        }
        // Marked before the remaining checks; any later false refuses the whole route in solve.
        claimed.add(c);
        Double y = contEv.get(c);
        // An observed leaf only adds to the group's sufficient statistics, and its node is written
        // back as its evidence.
        if (y != null) {
            if (!children.get(c).isEmpty()) {
                return false;   // no conjugate updating on an upstream observation
            }
            // Poisson: the count is the sufficient statistic, k|λ~Pois(cc·λ).
            if (poisson) {
                // A count must be a non-negative whole number. For k = 3 and cc = 2 the leaf adds
                // 3 to n, 2 to T and 3·ln 2 − ln 3! to cst, matching (2λ)^3·e^(−2λ)/3!.
                if (y < 0 || y != Math.rint(y)) {
                    return false;
                }
                g.n += y;
                g.T += cc;
                g.cst += y * Math.log(cc) - Gamma.logGamma(y + 1.0);
            } else {
                // An observation y ≥ 0 with rate cc·λ has density cc·λ·e^(−cc·λ·y): one event,
                // exposure cc·y, and log cc in the constant. A NaN fails the y >= 0 test.
                if (!(y >= 0.0)) {
                    return false;
                }
                g.n += 1.0;
                g.T += cc * y;      // suff stat: total time
                g.cst += Math.log(cc);
            }
            g.observed.add(c);
            return true;
        }
        // An unobserved Exponential leaf becomes a lifetime, read only through
        // Comparative predictors.
        if (poisson || discEv.containsKey(c)) {
            // Only an unobserved Exponential leaf without discrete evidence can become a lifetime.
            return false;
        }
        Life l = new Life();
        l.node = c;
        // Given λ, the lifetime is Exponential with rate cc·λ.
        l.c = cc;
        for (ExtendedNode r : children.get(c)) {
            // Each reader must be a childless, categorical, editable Comparative node whose only
            // parent is this lifetime.
            if (parents.get(r).size() != 1 || !children.get(r).isEmpty()
                    || !DiscreteRegions.isCategorical(r)
                    || r.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION
                    || r.getCurrentNodeFunction() == null
                    || !"Comparative".equals(r.getCurrentNodeFunction().
                            getName().replace(" ", ""))) {
                return false;   // an unsupported reader
            }
            claimed.add(r);
            // Unobserved readers are answered later from the survival function; an observed one
            // becomes the lifetime's censoring reader.
            double[] ev = discEv.get(r);
            if (ev == null) {
                l.readers.add(r);
                continue;
            }
            // At most one observed reader per lifetime is accepted.
            if (l.censor != null) {
                return false;
            }
            // Finds the single positive entry and requires it to be exactly 1; soft evidence or a
            // second positive state returns false.
            int obs = -1;
            for (int i = 0; i < ev.length; i++) {
                if (ev[i] > 0) {
                    if (obs >= 0 || ev[i] != 1.0) {
                        return false;   // hard evidence only
                    }
                    obs = i;
                }
            }
            double[] th = above(r, c.getConnNodeId());
            if (obs < 0 || th == null) {
                return false;
            }
            boolean trueAbove = th[1] > 0;
            int iy = GateAlgebra.stateIndex(r,
                    GateAlgebra.parseCmp(String.valueOf(r.getCurrentNodeFunction().
                            getParameters().get(0))).yes);
            // True when the evidence says the lifetime exceeds the threshold: yes on T > 5, or no
            // on T < 5. Yes on a less-than test or no on a greater-than test is refused.
            boolean obsAbove = (obs == iy) == trueAbove;
            if (!obsAbove || !(th[0] >= 0.0)) {
                return false;   // only "still alive past the threshold" is supported
            }
            // Surviving past th multiplies the likelihood by e^(−cc·λ·th), so cc·th joins the
            // exposure T. By memorylessness the posterior lifetime is then th plus a fresh
            // Exponential, which is why at is set.
            l.at = th[0];
            l.censor = r;
            l.censorState = obs;
            g.T += cc * th[0];
        }
        g.lives.add(l);
        return true;
    }

    /** {@code [threshold, +1|-1]} when {@code r} reads {@code id} > / < const. */
    private static double[] above(ExtendedNode r, String id) {
        // Reads the comparison in either orientation: the identifier on the left against a number,
        // or a number on the left with the operator mirrored. Any other shape returns null.
        GateAlgebra.Cmp cmp = GateAlgebra.parseCmp(String.valueOf(
                r.getCurrentNodeFunction().getParameters().get(0)));
        if (cmp == null) {
            return null;
        }
        String op;
        double c;
        if (cmp.lhs.op == 1 && cmp.lhs.id.equals(id) && cmp.rhs.op == 0) {
            op = cmp.op;
            c = cmp.rhs.num;
        } else if (cmp.rhs.op == 1 && cmp.rhs.id.equals(id) && cmp.lhs.op == 0) {
            // Swaps < and > through a temporary character, so 5 < T becomes T > 5 and 5 >= T
            // becomes T <= 5.
            op = cmp.op.replace('<', '#').replace('>', '<').replace('#', '>');
            c = cmp.lhs.num;
        } else {
            return null;
        }
        // Both the yes and the no outcome must name states of the reader.
        if (GateAlgebra.stateIndex(r, cmp.yes) < 0 || GateAlgebra.stateIndex(r, cmp.no) < 0) {
            return null;
        }
        // The second entry is +1 for any operator starting with >, so > and >= are treated alike,
        // as are < and <=.
        return new double[]{c, op.startsWith(">") ? 1.0 : -1.0};
    }

    /** Outcome probabilities of reader {@code r} given the survival function {@code S}. */
    private static double[] readerProbs(ExtendedNode r, String id,
                                        DoubleUnaryOperator S) {
        GateAlgebra.Cmp cmp = GateAlgebra.parseCmp(String.valueOf(
                r.getCurrentNodeFunction().getParameters().get(0)));
        double[] th = above(r, id);
        if (cmp == null || th == null) {
            return null;
        }
        // A greater-than reader says yes with probability S(th), a less-than reader with 1 −
        // S(th). The += keeps the total correct even if yes and no name the same state.
        double sa = S.applyAsDouble(th[0]);
        double pYes = th[1] > 0 ? sa : 1.0 - sa;
        double[] out = new double[r.getExtendedStates().size()];
        out[GateAlgebra.stateIndex(r, cmp.yes)] += pYes;
        out[GateAlgebra.stateIndex(r, cmp.no)] += 1.0 - pYes;
        return out;
    }

    /** A parentless root qualifies as a hyper-root when it is a Uniform, Beta or
     *  Triangle with constant parameters, bounded support and a closed CDF. */
    private static Hyper hyperFor(ExtendedNode en, ExtendedNodeFunction f,
                                  Object[] fedPrior)
            throws Exception {
        String fam;
        double[] a;
        // A scope prior comes as {family, parameters}. A two-parameter Beta gets 0 and 1 appended
        // as its third and fourth parameters.
        if (fedPrior != null) {
            // A prior supplied by the scope: family name and parameters.
            fam = String.valueOf(fedPrior[0]).replace(" ", "");
            a = ((double[]) fedPrior[1]).clone();
            if ("Beta".equals(fam) && a.length == 2) {
                a = new double[]{a[0], a[1], 0.0, 1.0};
            }
        } else {
            fam = f.getName().replace(" ", "");
            // Otherwise every parameter of the node's own function must evaluate, with no parents,
            // to a constant that is not NaN.
            a = new double[f.getParameters().size()];
            for (int j = 0; j < a.length; j++) {
                ForwardSampler.ParamEval e = new ForwardSampler.ParamEval(String.valueOf(
                        f.getParameters().get(j)), new ArrayList<>(), en);
                if (!e.constant || Double.isNaN(e.constDbl)) {
                    return null;   // a non-constant parameter is refused
                }
                a[j] = e.constDbl;
            }
        }
        // Both support ends must be finite and distinct, so the cells have a bounded range to
        // cover.
        double[] sup = ForwardSampler.familySupport(fam, a, false, a.length);
        if (sup == null || Double.isInfinite(sup[0]) || Double.isInfinite(sup[1])
                || !(sup[1] > sup[0])) {
            return null;
        }
        if (!ForwardSampler.familyHasCdf(fam)) {
            return null;
        }
        Hyper h = new Hyper();
        h.node = en;
        h.fam = fam;
        h.a = a;
        h.lo = sup[0];
        h.hi = sup[1];
        // Cuts always hold both support ends; a Triangle adds its apex, so no cell straddles the
        // kink in its density.
        TreeSet<Double> cuts = new TreeSet<Double>();
        cuts.add(sup[0]);
        cuts.add(sup[1]);
        // A Triangle whose apex is not strictly inside the support is refused here, as is any
        // family other than Uniform, Beta or Triangle.
        if ("Triangle".equals(fam) && a.length >= 3 && a[2] > sup[0] && a[2] < sup[1]) {
            cuts.add(a[2]);
        } else if (!("Uniform".equals(fam) || "Beta".equals(fam))) {
            return null;
        }
        h.cuts = new double[cuts.size()];
        int i = 0;
        for (double d : cuts) {
            h.cuts[i++] = d;
        }
        return h;
    }

    /**
     * Sharpens a raw Kronrod−Gauss difference. Below about 1.25e-7, where (200e)^1.5 < e, the
     * power form is used. For e = 5e-9, (200e)^1.5 = 1e-9, exactly AGREE, so smaller raw errors
     * stop splitting; above 1.25e-7 e itself is returned.
     */
    static double est(double e) {
        return Math.min(e, Math.pow(200.0 * e, 1.5));
    }

    /** Posterior Gamma parameters and the log-likelihood on the current grid. */
    private static Quad evaluate(Dim[] dims, Evaluator ev,
                                 List<ExtendedNode> dets,
                                 List<Group> gl) throws Exception {
        // One grid pass: Arithmetic values, then per group the prior shape and scale as Vals, the
        // posterior shape a+n and rate 1/b+T, and the log marginal likelihood. Returns null if any
        // prior parameter on the grid is not finite and positive, or if no node has a finite
        // log-likelihood.
        Quad q = new Quad();
        q.dims = dims;
        q.n1 = dims[0].x.length;
        q.n2 = dims.length > 1 ? dims[1].x.length : 1;
        q.det = new Val[dets.size()];
        for (int d = 0; d < dets.size(); d++) {
            q.det[d] = ev.over(ev.detEval.get(d), ev.deps.get(dets.get(d)), dims);
        }
        int G = gl.size();
        q.shape = new Val[G];
        q.rate = new Val[G];
        Val[] t1 = new Val[G];
        Val[] av = new Val[G];
        Val[] lnb = new Val[G];
        Val[] lnr = new Val[G];
        for (int g = 0; g < G; g++) {
            Group gr = gl.get(g);
            Val a, b;
            // An Exponential prior's rate L gives shape 1 and scale 1/L, with the scale varying
            // along the same axis as L.
            if (gr.expPrior) {
                Val p = ev.over(gr.pe[0], gr.deps[0], dims);
                a = new Val();
                a.dim = -1;
                a.v = new double[]{1.0};
                a.n2 = p.n2;
                b = new Val();          // scale 1/L, varying as L does
                b.dim = p.dim;
                b.n2 = p.n2;
                b.v = new double[p.v.length];
                for (int i = 0; i < p.v.length; i++) {
                    b.v[i] = 1.0 / p.v[i];
                }
            } else {
                a = ev.over(gr.pe[0], gr.deps[0], dims);
                b = ev.over(gr.pe[1], gr.deps[1], dims);
            }
            for (double v : a.v) {
                if (!(v > 0.0) || Double.isInfinite(v)) {
                    return null;
                }
            }
            for (double v : b.v) {
                if (!(v > 0.0) || Double.isInfinite(v)) {
                    return null;
                }
            }
            av[g] = a;
            Val s = new Val(), r = new Val(), t = new Val(), lb = new Val(), lr = new Val();
            s.dim = a.dim;
            s.n2 = a.n2;
            s.v = new double[a.v.length];
            t.dim = a.dim;
            t.n2 = a.n2;
            t.v = new double[a.v.length];
            // t holds log Γ(a+n) − log Γ(a), the Gamma-function ratio of the marginal likelihood;
            // it varies wherever a does.
            for (int i = 0; i < a.v.length; i++) {
                s.v[i] = a.v[i] + gr.n;
                t.v[i] = Gamma.logGamma(s.v[i]) - Gamma.logGamma(a.v[i]);
            }
            r.dim = b.dim;
            r.n2 = b.n2;
            r.v = new double[b.v.length];
            lb.dim = b.dim;
            lb.n2 = b.n2;
            lb.v = new double[b.v.length];
            lr.dim = b.dim;
            lr.n2 = b.n2;
            lr.v = new double[b.v.length];
            // The posterior rate 1/b + T and both logs vary wherever b does, so the shape-side and
            // scale-side Vals can have different dims.
            for (int i = 0; i < b.v.length; i++) {
                r.v[i] = 1.0 / b.v[i] + gr.T;
                lb.v[i] = Math.log(b.v[i]);
                lr.v[i] = Math.log(r.v[i]);
            }
            q.shape[g] = s;
            q.rate[g] = r;
            t1[g] = t;
            lnb[g] = lb;
            lnr[g] = lr;
        }

        // The evidence's log-likelihood grid.
        q.ll = new double[q.n1 * q.n2];
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < q.n1; i++) {
            for (int j = 0; j < q.n2; j++) {
                double l = 0.0;
                for (int g = 0; g < G; g++) {
                    // Per group, log ∫ λ^n·e^(−T·λ)·Gamma(λ; a, b) dλ + cst = log Γ(a+n) − log
                    // Γ(a) − a·log b − (a+n)·log(1/b+T) + cst, and groups add. With a = 2, b = 1,
                    // n = 1, T = 1 this is log 2 − 3·log 2 = log(1/4), matching ∫ λ²·e^(−2λ) dλ =
                    // 1/4.
                    l += t1[g].get(i, j) - av[g].get(i, j) * lnb[g].get(i, j)
                            - q.shape[g].get(i, j) * lnr[g].get(i, j) + gl.get(g).cst;
                }
                q.ll[i * q.n2 + j] = l;
                if (l > best) {
                    best = l;
                }
            }
        }
        // best stays −infinity when every node is NaN or −infinity, and may be +infinity; neither
        // gives a usable shift.
        if (Double.isInfinite(best) || Double.isNaN(best)) {
            return null;
        }
        q.best = best;
        return q;
    }

    /** Adaptive per-dimension Kronrod quadrature: split the cells whose
     *  estimated error exceeds the tolerance until none does. */
    private static Quad adaptiveQuad(ForwardSampler fs, List<Hyper> hypers,
                                     Evaluator ev, List<ExtendedNode> dets,
                                     List<Group> gl, RouteCost.Deadline deadline)
            throws Exception {
        // Refines each root's cells independently, and the 2-D grid is their tensor product. Each
        // pass rebuilds the nodes, reevaluates every group, and stops once no cell's estimate
        // exceeds AGREE. On success the returned Quad carries normalised weights, Z and logZ.
        int H = hypers.size();
        Dim[] dims = new Dim[H];
        for (int h = 0; h < H; h++) {
            dims[h] = new Dim();
            dims[h].h = hypers.get(h);
            // The first cells are the panels between the cuts: one for Uniform or Beta, two for a
            // Triangle.
            for (int s = 0; s + 1 < hypers.get(h).cuts.length; s++) {
                dims[h].cells.add(new double[]{hypers.get(h).cuts[s],
                        hypers.get(h).cuts[s + 1]});
            }
        }
        int G = gl.size();
        int NF = 1 + H + G;    // 1, the hyper-roots, the groups' posterior rate means
        // At most 60 passes; a run still splitting after the last falls through and is refused.
        for (int iter = 0; iter < 60; iter++) {
            // The deadline is checked before each pass; solve's catch handles a RouteCost.Overrun
            // separately from other failures.
            if (deadline != null) {
                deadline.check("in the quadrature (pass " + (iter + 1) + ")");
            }
            for (Dim d : dims) {
                d.build(fs);
            }
            Quad q = evaluate(dims, ev, dets, gl);
            if (q == null) {
                return null;
            }
            int n1 = q.n1;
            int n2 = q.n2;
            // With one root the second axis is a single node of weight 1, so the same sums serve
            // both cases.
            double[] wk2 = H > 1 ? dims[1].wk : new double[]{1.0};
            double[] wg2 = H > 1 ? dims[1].wg : new double[]{1.0};

            // Per-node sums of each tracked quantity along the other axis.
            double[][] row = new double[NF][n1];
            // row[f][i] integrates quantity f over the second axis at first-axis node i, and
            // col[f][j] does the same over the first axis; each axis's per-cell errors are taken
            // from these partial sums.
            double[][] col = new double[NF][n2];
            double[] fv = new double[NF];
            for (int i = 0; i < n1; i++) {
                for (int j = 0; j < n2; j++) {
                    // The likelihood is scaled by e^(−best) so its peak is 1; the prior densities
                    // are already inside wk.
                    double base = Math.exp(q.ll[i * n2 + j] - q.best);
                    fv[0] = 1.0;
                    for (int h = 0; h < H; h++) {
                        fv[1 + h] = dims[h].x[h == 0 ? i : j];
                    }
                    for (int g = 0; g < G; g++) {
                        // Posterior mean of the group's rate at this node, shape over rate;
                        // tracking it forces refinement where that mean moves.
                        fv[1 + H + g] = q.shape[g].get(i, j) / q.rate[g].get(i, j);
                    }
                    // Row sums are weighted by the second axis's Kronrod weight and column sums by
                    // the first's, so summing row[f] against dims[0].wk gives the full 2-D
                    // integral.
                    double r = wk2[j] * base;    // row sums over the second axis
                    double c = dims[0].wk[i] * base;
                    for (int f = 0; f < NF; f++) {
                        row[f][i] += r * fv[f];
                        col[f][j] += c * fv[f];
                    }
                }
            }
            // Posterior moments.
            double Z1 = 0.0;
            // mom[f] is ∫ f·L·prior relative to the peak; dividing by Z1 = mom[0] turns it into
            // the posterior mean of f.
            double[] mom = new double[NF];
            for (int i = 0; i < n1; i++) {
                for (int f = 0; f < NF; f++) {
                    mom[f] += dims[0].wk[i] * row[f][i];
                }
            }
            Z1 = mom[0];
            if (!(Z1 > 0.0)) {
                return null;
            }
            double[] scale = new double[NF];
            for (int f = 1; f < NF; f++) {
                mom[f] /= Z1;
                // Each moment's error is measured against a scale: the support width for a root,
                // and the moment's magnitude for a group mean, floored at 1e-300 below to avoid
                // dividing by zero.
                scale[f] = f <= H ? (hypers.get(f - 1).hi - hypers.get(f - 1).lo)
                        : Math.abs(mom[f]);
            }

            // Per-cell error: the Kronrod-Gauss difference of the normaliser and
            // of each moment, each moment scaled by its range or magnitude.
            boolean[][] split = new boolean[H][];
            boolean any = false;
            for (int h = 0; h < H; h++) {
                Dim d = dims[h];
                // Root 0 uses the row sums and root 1 the column sums, so each cell's error is
                // already integrated over the other axis.
                double[][] sums = h == 0 ? row : col;
                double[] dlt = new double[NF];
                split[h] = new boolean[d.cells.size()];
                for (int c = 0; c < d.cells.size(); c++) {
                    Arrays.fill(dlt, 0.0);
                    for (int k = c * 15; k < c * 15 + 15; k++) {
                        // Kronrod weight minus Gauss weight per node, summed against the partial
                        // sums, gives the difference between the cell's two rule estimates.
                        double dw = d.wk[k] - d.wg[k];
                        for (int f = 0; f < NF; f++) {
                            dlt[f] += dw * sums[f][k];
                        }
                    }
                    // The normaliser's error is relative to Z1. A moment's error uses dlt[f] −
                    // mom·dlt[0], the first-order change of the ratio ∫f·L/∫L, so a cell that
                    // moves numerator and denominator together is not penalised.
                    double err = Math.abs(dlt[0]) / Z1;
                    for (int f = 1; f < NF; f++) {
                        err = Math.max(err, Math.abs(dlt[f] - mom[f] * dlt[0])
                                / (Z1 * Math.max(scale[f], 1e-300)));
                    }
                    // A cell splits when the sharpened estimate exceeds AGREE; est carries the
                    // worked threshold.
                    if (est(err) > AGREE) {
                        split[h][c] = true;
                        any = true;
                    }
                }
            }
            if (!any) {
                // Converged: each grid weight is the product of the two axes' Kronrod weights
                // times the scaled likelihood over Z1, so the weights sum to 1 and form the
                // discrete posterior.
                q.w = new double[n1 * n2];
                for (int i = 0; i < n1; i++) {
                    for (int j = 0; j < n2; j++) {
                        q.w[i * n2 + j] = dims[0].wk[i] * wk2[j]
                                * Math.exp(q.ll[i * n2 + j] - q.best) / Z1;
                    }
                }
                // Restores the subtracted peak: log ∫ L·prior = best + log Z1.
                q.logZ = q.best + Math.log(Z1);
                q.Z = Z1;
                return q;
            }
            for (int h = 0; h < H; h++) {
                List<double[]> next = new ArrayList<>();
                for (int c = 0; c < dims[h].cells.size(); c++) {
                    double[] cl = dims[h].cells.get(c);
                    if (split[h][c]) {
                        // Split cells are halved at their midpoint. Kept cells reproduce the same
                        // abscissas next pass, which then hit the Evaluator cache.
                        double m = 0.5 * (cl[0] + cl[1]);
                        next.add(new double[]{cl[0], m});
                        next.add(new double[]{m, cl[1]});
                    } else {
                        next.add(cl);
                    }
                }
                // Checked per dimension after splitting; 6000 nodes is 400 cells.
                if (next.size() * 15 > MAX_NODES) {
                    return null;   // too many nodes: refused
                }
                dims[h].cells.clear();
                dims[h].cells.addAll(next);
            }
        }
        return null;   // never met the tolerance: refused
    }

    // ---- laws ---------------------------------------------------------------

    private static int[] prune(double[] w, double total) {
        // Drops the lightest weights while their running sum stays below total and returns the
        // survivors in ascending index order. For w = {0.6, 3e-16, 0.4, 5e-16} and total 1e-15,
        // indices 1 and 3 (sum 8e-16) go and {0, 2} remain. When the weights sum to more than
        // total, at least one index survives.
        Integer[] idx = new Integer[w.length];
        for (int k = 0; k < w.length; k++) {
            idx[k] = k;
        }
        Arrays.sort(idx, (a, b) -> Double.compare(w[a], w[b]));
        int drop = 0;
        // The loop has no body: its update adds each dropped weight to cum and advances drop.
        for (double cum = 0.0; drop < idx.length && cum + w[idx[drop]] < total; cum += w[idx[drop++]]) {
        }
        int[] out = new int[idx.length - drop];
        for (int k = drop; k < idx.length; k++) {
            out[k - drop] = idx[k];
        }
        Arrays.sort(out);
        return out;
    }

    /** One group's posterior rate as a weighted mixture of Gamma components,
     *  with the distinct rates indexed. */
    private final static class Comps {
        /**
         * The full Quad is kept because rateLaw and lifeLaw take their moments over every grid
         * weight, not only the pruned ones.
         */
        final Quad q;
        final int g;
        /**
         * Parallel arrays over the kept grid nodes in ascending grid index. After pruning, w sums
         * to slightly less than 1.
         */
        final double[] w;   // component weights
        final double[] s;   // shapes
        final double[] r;   // rates
        double meanAll = Double.NaN;
        // Separable form: shapes along one axis, rates along the other (or
        // constant), with the prefactors folded into A.
        final double[] ur;
        /**
         * ri[k] points component k at its rate in ur, so survival and lifeBoth take one log per
         * distinct rate rather than one per component.
         */
        final int[] ri;
        /**
         * Separable tables: sr per shape row, rc per rate column, lgs = log Γ(sr), and A[row][col]
         * the summed weight of the components with that shape and rate, later multiplied by
         * rc^sr/Γ(sr).
         */
        double[] sr, rc, lgs;
        double[][] A;
        /**
         * True only when the separable tables were built and every prefactor exponent stayed
         * within ±600; pdf then takes the fast path.
         */
        boolean sep;

        Comps(Quad q, int g, int[] keep) {
            this.q = q;
            this.g = g;
            w = new double[keep.length];
            s = new double[keep.length];
            r = new double[keep.length];
            ri = new int[keep.length];
            // Rates are indexed by exact double value, so grid nodes with equal rates share one
            // slot. nu is read before computeIfAbsent, so a new rate gets the next index.
            Map<Double, Integer> uix = new HashMap<>();
            for (int k = 0; k < keep.length; k++) {
                int i = keep[k] / q.n2, j = keep[k] % q.n2;
                w[k] = q.w[keep[k]];
                s[k] = q.shape[g].get(i, j);
                r[k] = q.rate[g].get(i, j);
                int nu = uix.size();
                ri[k] = uix.computeIfAbsent(r[k], z -> nu);
            }
            ur = new double[uix.size()];
            for (Map.Entry<Double, Integer> e : uix.entrySet()) {
                ur[e.getValue()] = e.getKey();
            }
            // Separable unless shape or rate spans the full grid, or both vary
            // along the same axis.
            int sd = q.shape[g].dim, rd = q.rate[g].dim;
            // Separable means shape and rate both constant, one constant and the other varying
            // along an axis, or shape along one axis and rate along the other. The early return
            // leaves sep false, so pdf sums per component.
            if (sd == 2 || rd == 2 || (sd != -1 && rd != -1 && sd == rd)) {
                return;
            }
            // Row and column counts: 1 when the value is constant, otherwise the node count of the
            // axis it varies along.
            int nr = sd == -1 ? 1 : (sd == 0 ? q.n1 : q.n2);
            int nc = rd == -1 ? 1 : (rd == 0 ? q.n1 : q.n2);
            sr = new double[nr];
            rc = new double[nc];
            lgs = new double[nr];
            A = new double[nr][nc];
            for (int k = 0; k < keep.length; k++) {
                int i = keep[k] / q.n2, j = keep[k] % q.n2;
                // Grid index (i, j) maps to the shape row and rate column, and components in the
                // same cell add their weights.
                int ri = sd == -1 ? 0 : (sd == 0 ? i : j);
                int ci = rd == -1 ? 0 : (rd == 0 ? i : j);
                sr[ri] = s[k];
                rc[ci] = r[k];
                A[ri][ci] += w[k];
            }
            // Prefactors A[a][c] * r^s / Gamma(s) in log space; a term out of
            // range keeps the per-component loop.
            sep = true;
            for (int a = 0; a < nr; a++) {
                // Shapes are a+n with a checked positive in evaluate; the floor only guards the
                // log.
                lgs[a] = Gamma.logGamma(Math.max(sr[a], 1e-300));
                for (int c = 0; c < nc; c++) {
                    if (A[a][c] != 0.0) {
                        double e = sr[a] * Math.log(rc[c]) - lgs[a];
                        // An exponent beyond ±600 could overflow or underflow once multiplied by
                        // the other factors, so such a mixture keeps the per-component path.
                        if (e > 600 || e < -600) {
                            sep = false;
                        }
                    }
                }
            }
            if (sep) {
                for (int a = 0; a < nr; a++) {
                    for (int c = 0; c < nc; c++) {
                        if (A[a][c] != 0.0) {
                            A[a][c] *= Math.exp(sr[a] * Math.log(rc[c]) - lgs[a]);
                        }
                    }
                }
            }
        }

        double pdf(double x) {
            // Gamma densities vanish at and below zero; a NaN argument also returns 0.
            if (!(x > 0.0)) {
                return 0.0;
            }
            double lx = Math.log(x);
            double out = 0.0;
            if (sep) {
                // x^(sr-1) * sum_c pre * e^(-rc x): one exp per distinct shape
                // and rate instead of one exp + lgamma per component.
                double[] e = new double[rc.length];
                for (int c = 0; c < rc.length; c++) {
                    e[c] = Math.exp(-rc[c] * x);
                }
                for (int a = 0; a < sr.length; a++) {
                    double in = 0.0;
                    double[] Aa = A[a];
                    for (int c = 0; c < rc.length; c++) {
                        in += Aa[c] * e[c];
                    }
                    if (in != 0.0) {
                        out += in * Math.exp((sr[a] - 1.0) * lx);
                    }
                }
                return out;
            }
            // Per-component path: each term w·r^s/Γ(s)·x^(s−1)·e^(−r·x) is assembled in logs, so
            // large shapes or rates do not overflow before the exp.
            for (int k = 0; k < w.length; k++) {
                out += Math.exp(Math.log(w[k]) + s[k] * Math.log(r[k])
                        - Gamma.logGamma(s[k]) + (s[k] - 1.0) * lx - r[k] * x);
            }
            return out;
        }

        double cdfExact(double x) {
            double c = 0.0;
            for (int k = 0; k < w.length; k++) {
                // The sampler's Gamma parameters are {shape, scale}, hence 1/r. The mixture CDF
                // tends to the kept weight total, just under 1, rather than to exactly 1.
                c += w[k] * ForwardSampler.familyCdf("Gamma",
                        new double[]{s[k], 1.0 / r[k]}, x);
            }
            return c;
        }

        /** Survival at {@code t} of an Exponential lifetime with rate
         *  {@code c} times the mixed rate, starting at {@code at}. */
        double survival(double c, double at, double t) {
            // Up to the start point the lifetime has surely survived.
            if (t <= at) {
                return 1.0;
            }
            double d = c * (t - at);
            double out = 0.0;
            double[] lr = new double[ur.length];
            // Gamma(s, r) mixed over an Exponential with rate c·λ survives d/c past at with
            // probability (r/(r+d))^s, a Lomax tail. With s = 3, r = 2, c = 1, at = 0 and t = 2: d
            // = 2 and (2/4)^3 = 0.125.
            for (int u = 0; u < ur.length; u++) {
                lr[u] = Math.log(ur[u] / (ur[u] + d));
            }
            for (int k = 0; k < w.length; k++) {
                out += w[k] * Math.exp(s[k] * lr[ri[k]]);
            }
            // Clamped to [0, 1] against rounding in the weighted sum.
            return Math.max(0.0, Math.min(1.0, out));
        }

        /** Survival and density together, sharing one log table over the
         *  distinct rates. */
        double[] lifeBoth(double c, double at, double t) {
            // The test is strict, so at t = at the result is the right-hand limit: survival Σw and
            // density Σ w·s·c/r.
            if (t < at) {
                return new double[]{1.0, 0.0};
            }
            double d = c * (t - at);
            double sv = 0.0, pv = 0.0;
            int U = ur.length;
            double[] lr = new double[U];
            double[] ir = new double[U];
            for (int u = 0; u < U; u++) {
                double rd = ur[u] + d;
                lr[u] = Math.log(ur[u] / rd);
                // Each Lomax term's density is s·c/(r+d) times its survival term, so the shared
                // exponential and the table ir yield both sums in one pass.
                ir[u] = c / rd;
            }
            for (int k = 0; k < w.length; k++) {
                int u = ri[k];
                double e = w[k] * Math.exp(s[k] * lr[u]);
                sv += e;
                pv += e * s[k] * ir[u];
            }
            return new double[]{Math.max(0.0, Math.min(1.0, sv)), pv};
        }

        double lifePdf(double c, double at, double t) {
            if (t < at) {
                return 0.0;
            }
            double d = c * (t - at);
            double out = 0.0;
            for (int k = 0; k < w.length; k++) {
                double rd = r[k] + d;
                // The same Lomax density as lifeBoth, computed per component without the
                // distinct-rate table.
                out += w[k] * s[k] * c / rd * Math.exp(s[k] * Math.log(r[k] / rd));
            }
            return out;
        }
    }

    static double integral(DoubleUnaryOperator f, double a, double b) {
        // Returns 0 for an empty or reversed range, and for NaN ends.
        if (!(b > a)) {
            return 0.0;
        }
        double s = 0.0;
        // For a positive range, the substitution x = e^u adds the Jacobian x and spaces points
        // evenly on the log scale. pieces is ceil(log2(b/a)), at least 1, so a = 1 and b = 10 use
        // 4 pieces of ln 10 / 4 ≈ 0.58 each.
        if (a > 0.0) {
            // 8-point Gauss in u = ln x, over dyadic pieces of ln(b/a).
            int pieces = Math.max(1, (int) Math.ceil(Math.log(b / a) / Math.log(2.0)));
            double la = Math.log(a);
            double step = (Math.log(b) - la) / pieces;
            for (int p = 0; p < pieces; p++) {
                double m = la + (p + 0.5) * step;
                double h = 0.5 * step;
                for (int k = 0; k < 8; k++) {
                    double x = Math.exp(m + h * G8X[k]);
                    s += h * G8W[k] * f.applyAsDouble(x) * x;
                }
            }
            return s;
        }
        // A range touching or crossing zero gets a single 8-point rule on [a, b].
        double m = 0.5 * (a + b), h = 0.5 * (b - a);
        for (int k = 0; k < 8; k++) {
            s += h * G8W[k] * f.applyAsDouble(m + h * G8X[k]);
        }
        return s;
    }

    /** Cumulative law from a PDF, integrated from the nearest known point. */
    private final static class CumCdf {
        /**
         * Known (x, F) pairs; each answered query is added, so later queries integrate only from
         * the nearest known point.
         */
        final TreeMap<Double, Double> known = new TreeMap<>();
        final DoubleUnaryOperator pdf;

        CumCdf(DoubleUnaryOperator pdf) {
            this.pdf = pdf;
        }

        /**
         * Precondition: known holds at least one entry; otherwise a query with nothing on either
         * side has no ceiling entry to start from.
         */
        double at(double v) {
            Double hit = known.get(v);
            if (hit != null) {
                return hit;
            }
            double F;
            Map.Entry<Double, Double> lo = known.floorEntry(v);
            if (lo == null) {
                Map.Entry<Double, Double> hi = known.ceilingEntry(v);
                // Left of every known point, it integrates back from the nearest point above.
                F = hi.getValue() - integral(pdf, v, hi.getKey());
            } else {
                F = lo.getValue() + integral(pdf, lo.getKey(), v);
            }
            // Clamped to [0, 1] so that quadrature error cannot push the CDF outside a
            // probability.
            F = Math.max(0.0, Math.min(1.0, F));
            known.put(v, F);
            return F;
        }
    }

    /** Build a law from a CDF and its PDF: start at the guides, then bisect
     *  adjacent nodes whose CDF values differ by more than 0.005 (a geometric
     *  midpoint on wide positive brackets). */
    static ExactTransforms.LawSummary build(DoubleUnaryOperator cdf,
                                            DoubleUnaryOperator pdf,
                                            TreeSet<Double> guides) {
        TreeMap<Double, Double> F = new TreeMap<>();
        // Non-finite guides are dropped; the rest are the table's starting nodes.
        double[] g0 = guides.stream().filter(g -> !Double.isNaN(g) && !Double.isInfinite(g))
                .mapToDouble(Double::doubleValue).toArray();
        double[] v0 = Arrays.stream(g0).map(cdf).toArray();
        for (int k = 0; k < g0.length; k++) {
            F.put(g0[k], v0[k]);
        }
        // Up to 40 passes, each inserting one point into every gap whose CDF rise exceeds 0.005,
        // so a finished table has no larger step unless the pass limit is reached.
        for (int pass = 0; pass < 40; pass++) {
            List<Double> add = new ArrayList<>();
            Double px = null;
            double pf = 0.0;
            for (Map.Entry<Double, Double> e : F.entrySet()) {
                if (px != null && e.getValue() - pf > 0.005) {
                    double a = px, b = e.getKey();
                    // A wide positive bracket is split at its geometric mean: for [0.01, 1] the
                    // ratio 100 exceeds 4, so the new point is 0.1 rather than 0.505, halving the
                    // bracket on the log scale.
                    add.add(a > 0.0 && b / a > 4.0 ? Math.sqrt(a * b) : 0.5 * (a + b));
                }
                px = e.getKey();
                pf = e.getValue();
            }
            if (add.isEmpty()) {
                break;
            }
            double[] av = add.stream().mapToDouble(Double::doubleValue).toArray();
            double[] fv = Arrays.stream(av).map(cdf).toArray();
            for (int k = 0; k < av.length; k++) {
                F.put(av[k], fv[k]);
            }
        }
        int n = F.size();
        double[] x = new double[n], c = new double[n], f = new double[n];
        int i = 0;
        double run = 0.0;
        for (Map.Entry<Double, Double> e : F.entrySet()) {
            x[i] = e.getKey();
            // A running maximum capped at 1 keeps the CDF column non-decreasing even if cdf dips
            // by rounding.
            run = Math.max(run, Math.min(1.0, e.getValue()));
            c[i] = run;
            i++;
        }
        // The density is evaluated after every CDF call, at the same points; lifeLaw's memo relies
        // on this order to reuse its joint evaluation.
        double[] fx = Arrays.stream(x).map(pdf).toArray();
        System.arraycopy(fx, 0, f, 0, n);
        ExactTransforms.LawSummary L = new ExactTransforms.LawSummary(x, c, f);
        L.cdf = cdf;
        L.pdf = pdf;
        return L;
    }

    /** The posterior of one group's rate, as a mixture of Gammas. */
    private static ExactTransforms.LawSummary rateLaw(Comps cp) {
        // Moments use the full converged grid: the mean is Σ w·s/r and the second moment Σ
        // w·s(s+1)/r², the raw moments of each Gamma component.
        double m = 0.0, m2 = 0.0;
        Quad q = cp.q;
        for (int i = 0; i < q.n1; i++) {
            for (int j = 0; j < q.n2; j++) {
                double s = q.shape[cp.g].get(i, j);
                double r = q.rate[cp.g].get(i, j);
                double w = q.w[i * q.n2 + j];
                m += w * s / r;
                m2 += w * s * (s + 1.0) / (r * r);
            }
        }
        double var = Math.max(0.0, m2 - m * m);
        // A single Gamma with the same mean and variance, k = m²/var and θ = var/m, is used only
        // to place guide points; m = 2 and var = 1 give k = 4 and θ = 0.5.
        double k = m * m / var;
        double th = var / m;
        TreeSet<Double> guides = new TreeSet<>();
        // Guide probabilities reach deep into both tails so the table spans the mixture's mass;
        // the spine adds 64 evenly spaced quantiles.
        double[] us = {1e-6, 1e-4, 1e-3, 0.999, 0.9999, 0.999999,
                1.0 - 1e-8, 1.0 - 1e-10, 1.0 - 1e-12};
        DoubleUnaryOperator gc = v ->
                ForwardSampler.familyCdf("Gamma", new double[]{k, th}, v);
        double sd0 = Math.sqrt(var);
        for (double u : us) {
            guides.add(ExactTransforms.quantile(gc, u, m, sd0));
        }
        for (int i = 0; i < 64; i++) {          // and the uniform spine
            guides.add(ExactTransforms.quantile(gc, (i + 0.5) / 64.0, m, sd0));
        }
        // Guides must be positive for the log-x quadrature, and infinite or NaN quantiles are
        // removed too.
        guides.removeIf(v -> !(v > 0.0) || Double.isInfinite(v));
        if (guides.isEmpty()) {
            return null;
        }
        // Extend the lowest guide downwards until the mixture's CDF there is
        // negligible.
        double x0 = guides.first();
        double F0 = cp.cdfExact(x0);
        // The lowest guide moves down tenfold until at most 1e-6 of the mass lies below it, or 30
        // steps pass; that remaining mass F0 is gkLaw's starting CDF.
        for (int it = 0; it < 30 && F0 > 1e-6 && x0 > 1e-300; it++) {
            x0 *= 0.1;
            F0 = cp.cdfExact(x0);
            guides.add(x0);
        }
        // Law built by Gauss-Kronrod quadrature of the exact mixture density,
        // in log x.
        ExactTransforms.LawSummary L = gkLaw(guides, cp::pdf, F0, true);
        if (L == null) {
            return null;
        }
        // Mean and variance come from the moments above, not from the table.
        L.mean = m;
        L.var = var;
        return L;
    }

    /** Law builder by adaptive Gauss-Kronrod quadrature of {@code pdf} over
     *  the cells between the guides (optionally in log x): cells are bisected
     *  until the embedded estimates agree, and the last cell is extended while
     *  the accumulated CDF is short of 1.  The CDF is normalised and clamped
     *  monotone. */
    static ExactTransforms.LawSummary gkLaw(TreeSet<Double> guides,
            DoubleUnaryOperator pdf, double F0, boolean logx) {
        // Cells are the gaps between consecutive guides, in log x when logx is set, which needs
        // every guide positive.
        List<double[]> cells = new ArrayList<>();
        Double prev = null;
        for (double g : guides) {
            if (prev != null) {
                cells.add(new double[]{logx ? Math.log(prev) : prev,
                        logx ? Math.log(g) : g});
            }
            prev = g;
        }
        // In log space the integrand is the density in u = ln x, f(e^u)·e^u, so integrals over u
        // equal those over x.
        DoubleUnaryOperator h = logx
                ? (t -> {
                    double x = Math.exp(t);
                    return pdf.applyAsDouble(x) * x;    // f_x dx = f_u du
                }) : pdf;
        // entries {x, F, f}; x in log space when logx; f NaN at cell edges.
        List<double[]> xsL = new ArrayList<>();
        // run is the CDF at the left edge of the next cell, starting from F0, the mass below the
        // first guide.
        double run = F0;
        // cells works as a stack whose head is always the leftmost pending cell, so accepted cells
        // arrive left to right and the table stays sorted; guard caps the total iterations.
        for (int guard = 0; guard < 100000 && !cells.isEmpty(); guard++) {
            double[] cl = cells.remove(0);
            double[] nd = GaussKronrod.nodes(cl[0], cl[1]);
            double[] v = new double[15];
            for (int k = 0; k < 15; k++) {
                v[k] = h.applyAsDouble(nd[k]);
            }
            double[] kg = GaussKronrod.integrate(cl[0], cl[1], v);
            // A cell is bisected while its two estimates differ by more than 1e-11 absolute,
            // unless it is already narrower than about 1e-12 relative to its left edge. Both
            // halves go to the front, left first.
            if (Math.abs(kg[0] - kg[1]) > 1e-11
                    && cl[1] - cl[0] > 1e-12 * (1.0 + Math.abs(cl[0]))) {
                double mid = 0.5 * (cl[0] + cl[1]);
                cells.add(0, new double[]{mid, cl[1]});
                cells.add(0, new double[]{cl[0], mid});
                continue;
            }
            // An accepted cell adds one edge entry at its left end and one entry per node, each
            // holding the CDF at that node from the cell's partial integrals.
            double[] part = GaussKronrod.partial(cl[0], cl[1], v);
            xsL.add(new double[]{cl[0], run, Double.NaN});  // cell edge
            for (int k = 0; k < 15; k++) {
                xsL.add(new double[]{nd[k], run + part[k], v[k]});
            }
            // kg[0] is taken as the cell's mass.
            run += kg[0];
            // While the mass is short of 1, extend past the last cell by at
            // least one cell width (ln 2 in log space).
            if (cells.isEmpty() && run < 1.0 - 1e-10 && xsL.size() < 200_000) {
                // Open right tail: while the mass is short of 1 − 1e-10 and the table has under
                // 200000 entries, a new cell is appended from the last edge, at least as wide as
                // the last cell and, in log space, at least ln 2 wide, so x at least doubles.
                double w = cl[1] - cl[0];
                cells.add(new double[]{cl[1], cl[1] + Math.max(w, logx ? Math.log(2.0) : w)});
            }
            if (cells.isEmpty()) {
                xsL.add(new double[]{cl[1], run, Double.NaN});  // closing edge
            }
        }
        int n = xsL.size();
        double[] x = new double[n], F = new double[n], f = new double[n];
        double mono = 0.0;
        for (int i = 0; i < n; i++) {
            double[] e = xsL.get(i);
            x[i] = logx ? Math.exp(e[0]) : e[0];
            // The CDF is divided by the final total so it ends at 1, then forced non-decreasing
            // and capped at 1.
            mono = Math.max(mono, Math.min(1.0, e[1] / run));
            F[i] = mono;
            // Node entries hold the density already computed in u, converted back by dividing by
            // x; edge entries hold NaN and are evaluated directly.
            f[i] = Double.isNaN(e[2]) ? pdf.applyAsDouble(x[i])
                    : (logx ? e[2] / x[i] : e[2]);
        }
        // Keep the abscissas strictly increasing where exp() collapsed
        // neighbouring points.
        for (int i = 1; i < n; i++) {
            // exp can map distinct log abscissas to the same double, so each such x is nudged to
            // the next representable value above its neighbour.
            if (!(x[i] > x[i - 1])) {
                x[i] = Math.nextUp(x[i - 1]);
            }
        }
        // The last entry is pinned to 1 to close the law.
        F[n - 1] = 1.0;
        return new ExactTransforms.LawSummary(x, F, f);
    }

    /** A lifetime with rate {@code c} times the group's mixed rate, starting
     *  at {@code at}: a mixture of Lomax laws. */
    private static ExactTransforms.LawSummary lifeLaw(Comps cp, double c, double at) {
        // Given λ ~ Gamma(s, r), the lifetime past at is Lomax with scale r/c and shape s. Each
        // component's mean excess is r/(c(s−1)) when s > 1, and E[(X−at)²] = 2r²/(c²(s−1)(s−2))
        // when s > 2.
        Quad q = cp.q;
        // The mean needs every weighted shape above 1, the variance above 2.
        boolean meanExists = true, varExists = true;
        double em = 0.0, e2 = 0.0;

        for (int i = 0; i < q.n1; i++) {
            for (int j = 0; j < q.n2; j++) {
                double w = q.w[i * q.n2 + j];
                // Zero-weight grid nodes are skipped, so a small shape there does not remove the
                // mean.
                if (!(w > 0.0)) {
                    continue;
                }
                double s = q.shape[cp.g].get(i, j);
                double r = q.rate[cp.g].get(i, j);
                // Once any weighted shape is at most 1 (or 2), the flag stays false and its sum
                // stops, so the result is NaN rather than a partial sum.
                if (s <= 1.0) {
                    meanExists = false;
                }
                if (s <= 2.0) {
                    varExists = false;
                }
                if (meanExists) {
                    em += w * r / (c * (s - 1.0));
                }
                if (varExists) {
                    e2 += w * 2.0 * r * r / (c * c * (s - 1.0) * (s - 2.0));
                }
            }
        }

        // The heaviest component's quantiles serve as guides.
        int kb = 0;
        // The heaviest pruned component's Lomax quantiles place the guides. With at = 0, r = 2, c
        // = 1 and s = 3, the median is 2·(0.5^(−1/3) − 1) ≈ 0.52.
        for (int k = 1; k < cp.w.length; k++) {
            if (cp.w[k] > cp.w[kb]) {
                kb = k;
            }
        }
        double sb = cp.s[kb];
        double rb = cp.r[kb];

        TreeSet<Double> guides = new TreeSet<>();
        guides.add(at);
        double[] us = {1e-6, 1e-4, 1e-3, 0.999, 0.9999, 0.999999,
                1.0 - 1e-8, 1.0 - 1e-10};
        for (double u : us) {
            // Inverts the Lomax survival (r/(r + c·(t − at)))^s = 1 − u for t.
            guides.add(at + (rb / c) * (Math.pow(1.0 - u, -1.0 / sb) - 1.0));
        }
        for (int i = 0; i < 64; i++) {          // and the uniform spine
            guides.add(at + (rb / c) * (Math.pow(1.0 - (i + 0.5) / 64.0, -1.0 / sb) - 1.0));
        }
        // Tail coverage: push the top guide out until the survival vanishes.
        double xl = guides.last();
        // Each step moves the top guide ten times further from at (with at = 0, 5 becomes 50, then
        // 500) until survival there is at most 1e-10 or 300 steps pass.
        for (int it = 0; it < 300 && cp.survival(c, at, xl) > 1e-10; it++) {
            xl = at + 10.0 * (xl - at);
            guides.add(xl);
        }
        // The builder asks for the cdf and then the pdf at the same points:
        // memoise the joint pass.
        Map<Double, Double> pdfMemo = new ConcurrentHashMap<>();
        // Each CDF call stores the density from the same joint pass for the pdf lookup below; each
        // lifetime has its own memo.
        DoubleUnaryOperator cdf = t -> {
            double[] b = cp.lifeBoth(c, at, t);
            pdfMemo.put(t, b[1]);
            return 1.0 - b[0];
        };
        // A point the CDF never saw recomputes the joint pass.
        DoubleUnaryOperator pdf = t -> {
            Double hit = pdfMemo.get(t);
            return hit != null ? hit : cp.lifeBoth(c, at, t)[1];
        };
        ExactTransforms.LawSummary L = build(cdf, pdf, guides);
        // The mean is shifted by the start point. The variance is E[(X−at)²] − (E[X]−at)², which
        // the shift does not change.
        L.mean = meanExists ? at + em : Double.NaN;
        L.var = meanExists && varExists ? Math.max(0.0, e2 - em * em) : Double.NaN;
        return L;
    }

    /** Marginal posterior law of hyper-root {@code h}, from the quadrature
     *  weights summed over the other root. */
    private static ExactTransforms.LawSummary hyperLaw(ForwardSampler fs, Quad q,
                                                      List<Hyper> hypers, int h,
                                                      Evaluator ev, List<Group> gl)
            throws Exception {
        // Builds root h's marginal two ways. The table comes directly from the quadrature weights
        // summed over the other root, and a density closure recomputes it at arbitrary points;
        // here the closure is used only at cell edges and at the closing endpoint.
        Dim d = q.dims[h];
        int H = hypers.size();
        // o is the other root's index. With a single root od is null and the other axis is one
        // node of weight 1, so o is never read.
        int o = 1 - h;
        Dim od = H > 1 ? q.dims[o] : null;
        int no = od == null ? 1 : od.x.length;
        double[] wko = od == null ? new double[]{1.0} : od.wk;
        Hyper hy = hypers.get(h);
        double[] hv = new double[H];
        for (int k = 0; k < H; k++) {
            hv[k] = 0.5 * (hypers.get(k).lo + hypers.get(k).hi);
        }
        int G = gl.size();
        // Per group, per parameter: constant, h-only, other-only, both.
        int[][] kind = new int[G][2];
        double[][][] pj = new double[G][2][];   // value per node of the other axis
        // Constants (kind 0) and values that depend only on the other root (kind 2) are computed
        // once here, per node of the other axis, so each density call evaluates only what depends
        // on x.
        for (int g = 0; g < G; g++) {
            Group gr = gl.get(g);
            for (int t = 0; t < (gr.expPrior ? 1 : 2); t++) {
                int dep = gr.deps[t];
                boolean rx = (dep & (1 << h)) != 0;
                boolean ro = H > 1 && (dep & (1 << o)) != 0;
                kind[g][t] = rx ? (ro ? 3 : 1) : (ro ? 2 : 0);
                if (kind[g][t] == 0) {
                    // A constant goes through at with the NaN key, so it is evaluated once and
                    // cached.
                    pj[g][t] = new double[]{ev.at(gr.pe[t], h, Double.NaN, hv.clone())};
                }
                if (kind[g][t] == 2) {
                    pj[g][t] = new double[no];
                    for (int j = 0; j < no; j++) {
                        pj[g][t][j] = ev.at(gr.pe[t], o, od.x[j], hv.clone());
                    }
                }
            }
        }
        DoubleUnaryOperator pdf = x -> {
            try {
                // Density of root h at x: its prior times Σ_j w_j·e^(l_j − best) over the other
                // root's nodes, divided by Z. The other root's weights already include its prior,
                // so the result is the normalised posterior marginal.
                double pr = Math.exp(fs.logpdf(hy.fam, hy.a, x));
                if (!(pr > 0)) {
                    return 0.0;
                }
                double[] l = new double[no];
                for (int g = 0; g < G; g++) {
                    Group gr = gl.get(g);
                    int np = gr.expPrior ? 1 : 2;
                    double[] sc = new double[np];
                    for (int t = 0; t < np; t++) {
                        if (kind[g][t] == 0) {
                            sc[t] = pj[g][t][0];
                        } else if (kind[g][t] == 1) {
                            // sc holds only the values that do not depend on the other root; kinds
                            // 2 and 3 are read inside the node loop below.
                            sc[t] = ev.at(gr.pe[t], h, x, hv.clone());
                        }
                    }
                    // Parameters not depending on the other root are hoisted
                    // out of the loop over its nodes.
                    boolean aConst = gr.expPrior || kind[g][0] <= 1;
                    double a0 = gr.expPrior ? 1.0 : sc[0];
                    // The shape and its log-gamma ratio are hoisted when the shape does not depend
                    // on the other root; an Exponential prior always has shape 1.
                    double t1 = aConst ? Gamma.logGamma(a0 + gr.n)
                            - Gamma.logGamma(a0) : 0.0;
                    int bt = gr.expPrior ? 0 : 1;
                    boolean bConst = kind[g][bt] <= 1;
                    // The scale is hoisted the same way; for an Exponential prior it is 1/L from
                    // the single parameter.
                    double b0 = bConst ? (gr.expPrior ? 1.0 / sc[0] : sc[1]) : 0.0;
                    double lb0 = bConst ? Math.log(b0) : 0.0;
                    double lr0 = bConst ? Math.log(1.0 / b0 + gr.T) : 0.0;
                    for (int j = 0; j < no; j++) {
                        double a1 = a0, tt = t1, lb = lb0, lr = lr0;
                        if (!aConst) {
                            a1 = kind[g][0] == 2 ? pj[g][0][j]
                                    : param(ev, gr.pe[0], gr.deps[0], h, x, o, od, j, hv);
                            tt = Gamma.logGamma(a1 + gr.n) - Gamma.logGamma(a1);
                        }
                        if (!bConst) {
                            double pv = kind[g][bt] == 2 ? pj[g][bt][j]
                                    : param(ev, gr.pe[bt], gr.deps[bt], h, x, o, od, j, hv);
                            double b1 = gr.expPrior ? 1.0 / pv : pv;
                            lb = Math.log(b1);
                            lr = Math.log(1.0 / b1 + gr.T);
                        }
                        // A non-positive shape, or a negative scale whose log is NaN, makes the
                        // density 0 at this x.
                        if (!(a1 > 0) || Double.isNaN(lb)) {
                            return 0.0;
                        }
                        // The same per-group log marginal likelihood as evaluate, accumulated per
                        // node of the other axis.
                        l[j] += tt - a1 * lb - (a1 + gr.n) * lr + gr.cst;
                    }
                }
                double sum = 0.0;
                for (int j = 0; j < no; j++) {
                    sum += wko[j] * Math.exp(l[j] - q.best);
                }
                return pr * sum / q.Z;
            } catch (Exception e) {
                // Evaluation failures give NaN instead of escaping the closure.
                return Double.NaN;
            }
        };
        // Per cell: the marginal weights at the 15 nodes give the density
        // there, and its partial Kronrod integrals give the CDF; cell edges
        // take the density from the pdf above.
        int C = d.cells.size();
        // Table layout: per cell its left edge, then its 15 nodes, and one closing endpoint, so
        // xs, F and f line up row by row.
        int NL = C * 16 + 1;    // cell edge and 15 nodes per cell, plus the endpoint
        double[] xs = new double[NL], F = new double[NL], f = new double[NL];
        double run = 0.0;
        int idx = 0;
        for (int c = 0; c < C; c++) {
            double a = d.cells.get(c)[0], b = d.cells.get(c)[1];
            double half = 0.5 * (b - a);
            double[] dens = new double[15];
            for (int k = 0; k < 15; k++) {
                double mk = 0.0;
                for (int j = 0; j < no; j++) {
                    // The marginal weight at node k of this cell sums the grid weights over the
                    // other axis; root 0 lies along rows and root 1 along columns, hence the two
                    // index forms.
                    mk += q.w[h == 0 ? (c * 15 + k) * q.n2 + j
                            : j * q.n2 + c * 15 + k];
                }
                // Each grid weight is rule weight times prior times scaled likelihood over Z, so
                // dividing the summed weight by the node's rule weight half·WK[k] recovers the
                // posterior density there.
                dens[k] = mk / (half * GaussKronrod.WK[k]);
            }
            xs[idx] = a;
            F[idx] = run;
            // Cell edges are not quadrature nodes, so their density comes from the closure.
            f[idx] = pdf.applyAsDouble(a);
            idx++;
            double[] part = GaussKronrod.partial(a, b, dens);
            for (int k = 0; k < 15; k++) {
                xs[idx] = d.x[c * 15 + k];
                F[idx] = run + part[k];
                f[idx] = dens[k];
                idx++;
            }
            // run accumulates the rule's own estimate of each cell's mass, whose total may differ
            // slightly from 1; the final pass divides by it.
            run += GaussKronrod.integrate(a, b, dens)[0];
        }
        xs[idx] = d.cells.get(C - 1)[1];
        F[idx] = 1.0;
        f[idx] = pdf.applyAsDouble(xs[idx]);
        // Normalise and clamp monotone; the endpoint closes at 1.
        for (int i = 0; i < F.length; i++) {
            // The CDF is normalised by run, forced non-decreasing and capped at 1; the first entry
            // keeps its raw 0.
            F[i] = Math.min(1.0, i == 0 ? F[i] : Math.max(F[i - 1], F[i] / run));
        }
        F[F.length - 1] = 1.0;
        return new ExactTransforms.LawSummary(xs, F, f);
    }

    private static double param(Evaluator ev, ForwardSampler.ParamEval pe,
                                int dep, int h, double x, int o, Dim od, int j,
                                double[] hv) throws Exception {
        // Constant and h-only parameters go through the cache. Any other mask is evaluated
        // directly at x with the other root at node j, without caching.
        if (dep == 0) {
            return ev.at(pe, h, Double.NaN, hv.clone());
        }
        if (dep == (1 << h)) {
            return ev.at(pe, h, x, hv.clone());
        }
        double[] hh = hv.clone();
        hh[h] = x;
        if (od != null) {
            hh[o] = od.x[j];
        }
        return ev.eval(pe, hh);
    }

    /** A deterministic node as the monotone pushforward of hyper-root
     *  {@code h}'s law, with density f_h / |dy/dh|. */
    private static ExactTransforms.LawSummary detLaw(ExactTransforms.LawSummary hl,
                                                    ForwardSampler.ParamEval de, int h,
                                                    Evaluator ev, int H,
                                                    List<Hyper> hypers)
            throws Exception {
        // Other roots are pinned at their midpoints; the node depends only on root h, as solve
        // checked, so their values do not matter.
        double[] hv = new double[H];
        for (int k = 0; k < H; k++) {
            hv[k] = 0.5 * (hypers.get(k).lo + hypers.get(k).hi);
        }
        // The node is evaluated at every abscissa of root h's law table, and its derivative is a
        // central difference with a step of 1e-6 of the table's span.
        int n = hl.x.length;
        double[] y = new double[n], dy = new double[n];
        double span = hl.x[n - 1] - hl.x[0];
        for (int i = 0; i < n; i++) {
            double[] a = hv.clone(), b = hv.clone(), c = hv.clone();
            a[h] = hl.x[i];
            y[i] = ev.eval(de, a);
            double e = 1e-6 * span;
            b[h] = hl.x[i] - e;
            c[h] = hl.x[i] + e;
            dy[i] = (ev.eval(de, c) - ev.eval(de, b)) / (2 * e);
        }
        // The direction comes from the end points; then every table step must be strictly
        // monotone, and one flat or reversed step refuses the node.
        boolean up = y[n - 1] > y[0];
        for (int i = 1; i < n; i++) {
            if (up ? !(y[i] > y[i - 1]) : !(y[i] < y[i - 1])) {
                return null;    // not monotone: refused
            }
        }
        // Increasing: x and F carry over. Decreasing: the table is read backwards and F becomes 1
        // − F_h. The density is f_h/|dy/dh|, so for y = 2h on [0, 1] the CDF is unchanged and the
        // density halves.
        double[] x = new double[n], F = new double[n], f = new double[n];
        for (int i = 0; i < n; i++) {
            int k = up ? i : n - 1 - i;
            x[i] = y[k];
            F[i] = up ? hl.F[k] : 1.0 - hl.F[k];
            f[i] = hl.f[k] / Math.abs(dy[k]);
        }
        // 1 − F_h read backwards can dip by rounding, so a running maximum restores monotonicity.
        if (!up) {
            for (int i = 0; i < n; i++) {
                F[i] = Math.max(i == 0 ? 0.0 : F[i - 1], F[i]);
            }
        }
        ExactTransforms.LawSummary L = new ExactTransforms.LawSummary(x, F, f);
        // Quantiles by pushforward: Q_Y(u) = node at Q_h(u) (or Q_h(1-u) when
        // decreasing).
        boolean upF = up;
        // For a decreasing node, P(Y ≤ y) = P(h ≥ g⁻¹(y)), so Y's u-quantile is the node's value
        // at h's (1 − u)-quantile.
        L.quantileFn = u -> {
            try {
                double[] a1 = hv.clone();
                a1[h] = hl.quantile(upF ? u : 1.0 - u);
                return ev.eval(de, a1);
            } catch (Exception e1) {
                return Double.NaN;
            }
        };
        return L;
    }

    private static MarginalDataItem item(Model model, ExtendedBN ebn,
                                         ExtendedNode node, int si) {
        // The marginal data item of the node at scenario index si, used to adjust a value after
        // writeLawMarginal has stored it.
        return model.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(ebn, node).
                getMarginalDataItemAtIndex(si);
    }

    // ---- the sample draw ----------------------------------------------------

    private static double[][] nodes(ForwardSampler fs, Hyper h, int cells) throws Exception {
        // 16-point Gauss-Legendre nodes on cells equal sub-cells of each panel between cuts, each
        // weight including the prior density, so Σ w·g approximates g's prior expectation. cells =
        // 2 on a Triangle gives 2 × 2 × 16 = 64 nodes.
        int segs = h.cuts.length - 1;
        int m = segs * cells * GL;
        double[] x = new double[m], w = new double[m];
        int i = 0;
        for (int s = 0; s < segs; s++) {
            double sa = h.cuts[s], sb = h.cuts[s + 1];
            double cw = (sb - sa) / cells;
            for (int c = 0; c < cells; c++) {
                double a = sa + c * cw;
                double mid = a + 0.5 * cw;
                for (int k = 0; k < GL; k++) {
                    x[i] = mid + 0.5 * cw * GLX[k];
                    w[i] = 0.5 * cw * GLW[k] * Math.exp(fs.logpdf(h.fam, h.a, x[i]));
                    i++;
                }
            }
        }
        return new double[][]{x, w};
    }

    private static double logLik(Map<ExtendedNode, Double> vals,
                                 List<Hyper> hypers,
                                 List<ExtendedNode> dets, List<ForwardSampler.ParamEval> detEval,
                                 List<Group> gl) throws Exception {
        // Writes the Arithmetic values into vals, so the caller sees them; the roots must already
        // be in vals.
        for (int d = 0; d < dets.size(); d++) {
            vals.put(dets.get(d), detEval.get(d).evalScalar(vals));
        }
        double s = 0.0;
        for (Group gr : gl) {
            double a, b;
            if (gr.expPrior) {
                a = 1.0;
                b = 1.0 / gr.pe[0].evalScalar(vals);
            } else {
                a = gr.pe[0].evalScalar(vals);
                b = gr.pe[1].evalScalar(vals);
            }
            // Non-positive parameters return NaN, which draws treats as zero mass.
            if (!(a > 0) || !(b > 0)) {
                return Double.NaN;
            }
            // The same closed-form group term as evaluate, at one point.
            double sh = a + gr.n;
            double rt = 1.0 / b + gr.T;
            s += Gamma.logGamma(sh) - Gamma.logGamma(a) - a * Math.log(b) - sh * Math.log(rt) + gr.cst;
        }
        return s;
    }

    private static double bisect(DoubleUnaryOperator F,
                                 double u, double lo, double hi) {
        // Expects F non-decreasing. It first doubles the bracket's width from lo until F(hi) ≥ u
        // (at most 200 times), then halves the bracket to about 1e-13 relative. Returning hi keeps
        // F(hi) ≥ u whenever the bracket reached u.
        for (int g = 0; g < 200 && F.applyAsDouble(hi) < u; g++) {
            hi = lo + 2.0 * (hi - lo);
        }
        for (int it = 0; it < 200 && hi - lo > 1e-13 * (1 + Math.abs(lo) + Math.abs(hi)); it++) {
            double m = 0.5 * (lo + hi);
            if (F.applyAsDouble(m) >= u) {
                hi = m;
            } else {
                lo = m;
            }
        }
        return hi;
    }

    private static Map<ExtendedNode, double[]> draws(ForwardSampler fs,
                                                    List<Hyper> hypers,
                                                    List<ExtendedNode> dets,
                                                    List<ForwardSampler.ParamEval> detEval,
                                                    List<Group> gl, int n, Random rng)
            throws Exception {
        // Output arrays for every sampled node; observed leaves are left out because HDraw fills
        // them separately.
        Map<ExtendedNode, double[]> out = new IdentityHashMap<>();
        for (Hyper h : hypers) {
            out.put(h.node, new double[n]);
        }
        for (ExtendedNode d : dets) {
            out.put(d, new double[n]);
        }
        for (Group g : gl) {
            out.put(g.rate, new double[n]);
            for (Life l : g.lives) {
                out.put(l.node, new double[n]);
            }
        }
        // Sampling on grids: root 0 from its marginal over 512 equal cells, root 1 from its
        // conditional given root 0, then the Arithmetic nodes, each rate from its conjugate Gamma
        // posterior, and each lifetime as an Exponential past its start point.
        int H = hypers.size();
        // A uniform grid of M cell midpoints per hyper-root.
        int M = 512;
        // fine holds the cell midpoints; support [0, 1] gives 1/1024, 3/1024, and so on.
        double[][] fine = new double[H][M];
        for (int h = 0; h < H; h++) {
            Hyper hy = hypers.get(h);
            for (int i = 0; i < M; i++) {
                fine[h][i] = hy.lo + (i + 0.5) * (hy.hi - hy.lo) / M;
            }
        }
        // First root: marginal posterior by quadrature over the other.
        Map<ExtendedNode, Double> vals = new HashMap<>();
        double[] cum0 = new double[M];
        // The other root is integrated with 2 Gauss-Legendre cells per panel, and its weights
        // carry its prior.
        double[][] other = H > 1 ? nodes(fs, hypers.get(1), 2) : null;
        double mx = Double.NEGATIVE_INFINITY;
        double[] lp = new double[M];
        for (int i = 0; i < M; i++) {
            vals.put(hypers.get(0).node, fine[0][i]);
            double l0 = fs.logpdf(hypers.get(0).fam, hypers.get(0).a, fine[0][i]);
            double l;
            if (other == null) {
                l = logLik(vals, hypers, dets, detEval, gl);
            } else {
                double m2 = Double.NEGATIVE_INFINITY;
                double[] ls = new double[other[0].length];
                for (int j = 0; j < ls.length; j++) {
                    vals.put(hypers.get(1).node, other[0][j]);
                    // Per second-root node: log-likelihood plus log weight, combined below by
                    // log-sum-exp with m2 as the shift; zero-weight nodes contribute −infinity.
                    ls[j] = other[1][j] > 0 ? logLik(vals, hypers, dets, detEval, gl)
                            + Math.log(other[1][j]) : Double.NEGATIVE_INFINITY;
                    if (!Double.isNaN(ls[j])) {
                        m2 = Math.max(m2, ls[j]);
                    }
                }
                double s = 0.0;
                for (double v : ls) {
                    if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                        s += Math.exp(v - m2);
                    }
                }
                // If every term is NaN or −infinity, l is not finite and this cell gets zero mass
                // below.
                l = m2 + Math.log(s);
            }
            lp[i] = l0 + l;
            if (!Double.isNaN(lp[i])) {
                mx = Math.max(mx, lp[i]);
            }
        }
        // Unnormalised cumulative masses with the peak shifted to 1; cells that are NaN or
        // infinite add nothing.
        double acc = 0.0;
        for (int i = 0; i < M; i++) {
            acc += Double.isNaN(lp[i]) || Double.isInfinite(lp[i]) ? 0.0 : Math.exp(lp[i] - mx);
            cum0[i] = acc;
        }
        for (int i = 0; i < M; i++) {
            cum0[i] /= acc;
        }
        double w0 = (hypers.get(0).hi - hypers.get(0).lo) / M;

        for (int p = 0; p < n; p++) {
            // pick returns the first cell whose cumulative mass reaches u, and the point is then
            // spread uniformly across that cell, so the sampled density is piecewise constant.
            int i0 = pick(cum0, rng.nextDouble());
            double x0 = fine[0][i0] + (rng.nextDouble() - 0.5) * w0;
            vals.clear();
            vals.put(hypers.get(0).node, x0);
            out.get(hypers.get(0).node)[p] = x0;
            // The second root's 512-cell conditional is recomputed at each sample's first-root
            // value, which costs 512 likelihood evaluations per sample.
            if (H > 1) {
                // Second root conditional on the first.
                Hyper h1 = hypers.get(1);
                double[] lp1 = new double[M];
                double mx1 = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < M; i++) {
                    vals.put(h1.node, fine[1][i]);
                    lp1[i] = fs.logpdf(h1.fam, h1.a, fine[1][i])
                            + logLik(vals, hypers, dets, detEval, gl);
                    if (!Double.isNaN(lp1[i])) {
                        mx1 = Math.max(mx1, lp1[i]);
                    }
                }
                double[] cum = new double[M];
                double acc1 = 0.0;
                for (int i = 0; i < M; i++) {
                    acc1 += Double.isNaN(lp1[i]) || Double.isInfinite(lp1[i]) ? 0.0 : Math.exp(lp1[i] - mx1);
                    cum[i] = acc1;
                }
                for (int i = 0; i < M; i++) {
                    cum[i] /= acc1;
                }
                int i1 = pick(cum, rng.nextDouble());
                double x1 = fine[1][i1] + (rng.nextDouble() - 0.5) * (h1.hi - h1.lo) / M;
                vals.put(h1.node, x1);
                out.get(h1.node)[p] = x1;
            }
            // Deterministic nodes, then rates and their lifetimes.
            for (int d = 0; d < dets.size(); d++) {
                double v = detEval.get(d).evalScalar(vals);
                vals.put(dets.get(d), v);
                out.get(dets.get(d))[p] = v;
            }
            for (Group g : gl) {
                double a, b;
                if (g.expPrior) {
                    a = 1.0;
                    b = 1.0 / g.pe[0].evalScalar(vals);
                } else {
                    a = g.pe[0].evalScalar(vals);
                    b = g.pe[1].evalScalar(vals);
                }
                // The conjugate posterior has shape a + n and scale 1/(1/b + T), passed in the
                // sampler's {shape, scale} order.
                double lam = fs.draw("Gamma", new double[]{a + g.n,
                        1.0 / (1.0 / b + g.T)}, rng);
                out.get(g.rate)[p] = lam;
                // Inverse-CDF draw: −ln(1 − U)/(c·λ) is Exponential with rate c·λ and is added to
                // the start point. 1 − U is never 0 because nextDouble is below 1, and the floor
                // on λ prevents dividing by zero.
                for (Life l : g.lives) {
                    // Exponential lifetime past the censoring point.
                    out.get(l.node)[p] = l.at - Math.log(1.0 - rng.nextDouble())
                            / (l.c * Math.max(lam, 1e-300));
                }
            }
        }
        return out;
    }

    private static int pick(double[] cum, double u) {
        // Binary search for the first index with cum ≥ u; if none qualifies, for example when u
        // exceeds the last entry or the entries are NaN, it returns the last index.
        int lo = 0, hi = cum.length - 1;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (cum[m] >= u) {
                hi = m;
            } else {
                lo = m + 1;
            }
        }
        return lo;
    }

    private static boolean ancestor(ExtendedNode a, ExtendedNode n,
                                    Map<ExtendedNode, List<ExtendedNode>> parents) {
        // Walks up the parent lists breadth-first from n's parents and returns true if a is
        // reached; seen keeps shared ancestors from being expanded twice.
        ArrayDeque<ExtendedNode> todo = new ArrayDeque<>(parents.get(n));
        Set<ExtendedNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!todo.isEmpty()) {
            ExtendedNode p = todo.poll();
            if (p == a) {
                return true;
            }
            if (seen.add(p)) {
                todo.addAll(parents.get(p));
            }
        }
        return false;
    }

    private static List<ExtendedNode> topo(List<ExtendedNode> dets,
                                           Map<ExtendedNode, List<ExtendedNode>> parents) {
        List<ExtendedNode> out = new ArrayList<>();
        Set<ExtendedNode> done = Collections.newSetFromMap(new IdentityHashMap<>());
        // Repeated sweeps place every node whose parents within the list are already placed;
        // parents outside the list never block. It runs at most one more round than there are
        // nodes and returns null if some node could never be placed.
        for (int round = 0; round <= dets.size() && out.size() < dets.size(); round++) {
            for (ExtendedNode d : dets) {
                if (done.contains(d)) {
                    continue;
                }
                boolean ready = true;
                for (ExtendedNode p : parents.get(d)) {
                    if (dets.contains(p) && !done.contains(p)) {
                        ready = false;
                    }
                }
                if (ready) {
                    out.add(d);
                    done.add(d);
                }
            }
        }
        return out.size() == dets.size() ? out : null;
    }
}
