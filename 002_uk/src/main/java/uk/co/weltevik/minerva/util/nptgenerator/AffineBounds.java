package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.affine.ConsistentRange;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Builds a [lo,hi] enclosure for dynamically-discretisable arithmetic nodes by
 * compositionally substituting each node's parent expressions into its formula
 * and interval-propagating the resulting flat formula
 * ({@link ConsistentRange#bound}) bottomed out in leaf bounds.
 *
 * <p>
 * Each distinct leaf parent is unfolded once and replaced by a single synthetic
 * root variable, so a leaf reached along several paths is referenced by the
 * same variable in the flat formula rather than by independent copies.
 *
 * <p>
 * Scope: only an Arithmetic node whose formula refers to its parents is
 * bounded. Any other node, or any failure, yields null (auto bounds).
 */
public final class AffineBounds {

    private AffineBounds() {
    }

    // default on, unless the configuration setting says otherwise
    private static final boolean ENABLED_DEFAULT = Boolean.parseBoolean(Config.getSetting(Config.ENV.WELTEVIK_ENGINE_DD_AFFINE_BOUNDS, "true"));
    /** Test hook overriding the configured default; null means use the default. */
    private static volatile Boolean enabledOverride = null;

    /**
     * An override set by tests wins over the configured default; clearing it back to null restores
     * the default.
     */
    public static boolean enabled() {
        Boolean o = enabledOverride;
        return o != null ? o.booleanValue() : ENABLED_DEFAULT;
    }

    public static void setEnabledForTesting(Boolean value) {
        enabledOverride = value;
    }

    // state bounds at or beyond this magnitude (or non-finite) are treated as
    // unbounded when reading a leaf's finite range
    private static final double INF_THRESHOLD = 1e37;
    // safety against pathological expression nesting when unfolding
    private static final int MAX_DEPTH = 64;
    /**
     * Surrender when a substituted formula grows past this many characters, since nested
     * parenthesised copies can grow quickly with depth.
     */
    private static final int MAX_FLAT_LEN = 100000;

    /**
     * Stamp {@link ContinuousEN#ddBounds} on every dynamically-discretisable
     * node in {@code ddNodes}.
     */
    public static void computeForwardPass(ExtendedBN ebn, List/* <ContinuousEN> */ ddNodes) {
        if (!enabled() || ddNodes == null) {
            return;
        }
        for (int i = 0; i < ddNodes.size(); i++) {
            Object o = ddNodes.get(i);
            if (!(o instanceof ContinuousEN)) {
                continue;
            }
            ContinuousEN node = (ContinuousEN) o;
            if (!node.isDynamicallyDiscretisable()) {
                continue;
            }
            // always assign (including null), so a node that no longer qualifies
            // loses any previously stamped bounds
            node.ddBounds = computeBounds(ebn, node);
        }
    }

    /**
     * The enclosing [lo,hi] for a node, or null to surrender. It is the image of
     * the fully substituted flat formula over the leaf ranges; a result that is
     * NaN, infinite or inverted is rejected.
     */
    private static double[] computeBounds(ExtendedBN ebn, ContinuousEN node) {
        try {
            if (!isArithmeticExprWithParents(ebn, node)) {
                return null;
            }
            Map<String, double[]> rootBounds = new LinkedHashMap<String, double[]>();
            Map<String, String> rootNames = new LinkedHashMap<String, String>();
            // The visiting set starts empty and depth at zero for each node, so no cycle state
            // carries over between nodes.
            String flat = unfold(ebn, node, rootBounds, rootNames, new HashSet<Integer>(), 0);
            // An empty root map means no leaf was reached, so the formula has no variable to bound
            // and auto bounds are kept.
            if (flat == null || rootBounds.isEmpty()) {
                return null;
            }
            double[] r = ConsistentRange.bound(flat, rootBounds);
            // Reject anything that is not a finite, ordered pair, so a node never gets NaN,
            // infinite or inverted bounds.
            if (r == null || Double.isNaN(r[0]) || Double.isNaN(r[1]) || r[0] > r[1]
                    || Double.isInfinite(r[0]) || Double.isInfinite(r[1])) {
                return null;
            }
            return r;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Unfold {@code node}'s effective expression: each parent that is itself an
     * arithmetic expression is recursively unfolded and inlined textually; each
     * parent that is a leaf becomes a distinct synthetic root variable bounded by
     * its own interval. Returns the fully substituted flat formula, or null to
     * surrender -- an unbounded leaf, too deep/large, or the node depends on
     * itself (cycle).
     */
    private static String unfold(ExtendedBN ebn, ExtendedNode node, Map<String, double[]> rootBounds, Map<String, String> rootNames, Set<Integer> visiting,
            int depth) throws ExtendedBNException {
        if (depth > MAX_DEPTH) {
            return null;
        }
        Integer id = node.getId();
        // A node already on the current path means the parents loop back to it; unfolding would
        // not end.
        if (visiting.contains(id)) {
            return null; // cyclic parent chain: do not unfold
        }
        if (isArithmeticExprWithParents(ebn, node)) {
            ExtendedNodeFunction enf = node.getCurrentNodeFunction();
            String expr = String.valueOf(enf.getParameters().get(0));
            List parents = ebn.getParentNodes(node);
            Map<String, String> repl = new LinkedHashMap<String, String>();
            // Mark before recursing and unmark on every exit, so a node shared by two branches (a
            // diamond) is not taken for a cycle.
            visiting.add(id);
            for (int p = 0; p < parents.size(); p++) {
                ExtendedNode parent = (ExtendedNode) parents.get(p);
                String sub = unfold(ebn, parent, rootBounds, rootNames, visiting, depth + 1);
                if (sub == null) {
                    // Unmark before surrendering so the set stays consistent for the caller.
                    visiting.remove(id);
                    return null;
                }
                // parenthesise so substitution respects the slot's weight (2*X, X^3, ...)
                repl.put(parent.getConnNodeId(), "(" + sub + ")");
            }
            visiting.remove(id);
            String flat = ConsistentRange.substituteIdentifiers(expr, repl);
            // Check the length after substitution, since each level can multiply the text.
            return flat.length() > MAX_FLAT_LEN ? null : flat;
        }
        // leaf: a distinct synthetic root bounded by its own interval.
        String cid = node.getConnNodeId();
        // A leaf reached again along another path reuses its first variable, so the bound treats
        // both uses as one quantity, e.g. X-X stays 0 rather than widening.
        String existing = rootNames.get(cid);
        if (existing != null) {
            return existing; // same root reused
        }
        double[] b = boundedLeafRange(ebn, node);
        if (b == null) {
            return null; // an unbounded leaf: surrender
        }
        // Synthetic names follow insertion order: _r0, _r1, ... one per distinct leaf.
        String syn = "_r" + rootNames.size();
        rootNames.put(cid, syn);
        rootBounds.put(syn, b);
        return syn;
    }

    /**
     * True for a continuous node in function mode 1 whose current function is a
     * non-empty Arithmetic expression over at least one parent.
     */
    private static boolean isArithmeticExprWithParents(ExtendedBN ebn, ExtendedNode node) throws ExtendedBNException {
        if (!(node instanceof ContinuousEN) || node.getFunctionMode() != 1) {
            return false;
        }
        ExtendedNodeFunction enf = node.getCurrentNodeFunction();
        if (enf == null || !"Arithmetic".equals(enf.getName()) || enf.getParameters() == null
                || enf.getParameters().isEmpty()) {
            return false;
        }
        List parents = ebn.getParentNodes(node);
        return parents != null && !parents.isEmpty();
    }

    /**
     * The bounded range of a leaf, or null to surrender: the declared support of
     * its bounded function, else the finite range of its states.
     */
    private static double[] boundedLeafRange(ExtendedBN ebn, ExtendedNode leaf) {
        if (!(leaf instanceof ContinuousEN) || leaf.getFunctionMode() != 1) {
            return null;
        }
        ExtendedNodeFunction enf = leaf.getCurrentNodeFunction();
        if (enf == null) {
            return null;
        }
        Function fn = functionFor(ebn, leaf);
        // Only a function that reports itself bounded gives a leaf range; an unbounded leaf makes
        // the whole node surrender.
        if (fn == null || !fn.isCurrentFunctionBounded()) {
            return null;
        }
        double[] support = declaredSupport(enf);
        // Constant parameters take priority; the states' finite range is the fallback when the
        // support cannot be read.
        return support != null ? support : finiteRange(leaf);
    }

    private static Function functionFor(ExtendedBN ebn, ExtendedNode node) {
        try {
            ExtendedNodeFunction enf = node.getCurrentNodeFunction();
            if (enf == null) {
                return null;
            }
            List parents = ebn.getParentNodes(node);
            return Function.createFunction(enf.getName(), node, parents, enf.getParameters());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Declared support [lo,hi] per family from constant parameters. Null ->
     * caller reads finite node range.
     */
    private static double[] declaredSupport(ExtendedNodeFunction enf) {
        String type = enf.getName();
        List params = enf.getParameters();
        if (params == null) {
            return null;
        }
        if ("Uniform".equals(type)) {
            return interval(constParam(params, 0), constParam(params, 1));
        }
        if ("TNormal".equals(type)) {
            return interval(constParam(params, 2), constParam(params, 3));
        }
        if ("Triangle".equals(type)) {
            return interval(constParam(params, 0), constParam(params, 1));
        }
        if ("Beta".equals(type) || "BetaPert".equals(type)) {
            // support from parameters 2 and 3
            return interval(constParam(params, 2), constParam(params, 3));
        }
        if ("Binomial".equals(type)) {
            Double n = constParam(params, 0);
            return n == null ? null : interval(0d, n);
        }
        if ("Hypergeometric".equals(type)) {
            Double m = constParam(params, 0);
            Double r = constParam(params, 1);
            Double n = constParam(params, 2);
            if (m == null || r == null || n == null) {
                return null;
            }
            // For m, r, n constants: lo = max(0, n-(m-r)), hi = min(n, r); e.g. m=10, r=4, n=8
            // gives [2,4].
            double lo = Math.max(0d, n.doubleValue() - (m.doubleValue() - r.doubleValue()));
            double hi = Math.min(n.doubleValue(), r.doubleValue());
            return interval(lo, hi);
        }
        return null;
    }

    private static Double constParam(List params, int i) {
        if (i < 0 || i >= params.size() || params.get(i) == null) {
            return null;
        }
        try {
            // Parameters may hold expressions or parent names; anything that does not parse as a
            // number gives null, so no support is declared.
            return Double.parseDouble(String.valueOf(params.get(i)).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] interval(Double lo, Double hi) {
        if (lo == null || hi == null) {
            return null;
        }
        double l = lo.doubleValue(), h = hi.doubleValue();
        // Bounds given in reverse order are swapped rather than rejected, e.g. (5,1) gives [1,5].
        return l <= h ? new double[]{l, h} : new double[]{h, l};
    }

    private static double[] finiteRange(ExtendedNode n) {
        List states = n.getExtendedStates();
        if (states == null || states.isEmpty()) {
            return null;
        }
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < states.size(); i++) {
            Range r = ((ExtendedState) states.get(i)).getRange();
            if (r == null) {
                continue;
            }
            double l = r.getLowerBound(), u = r.getUpperBound();
            if (isFinite(l) && l < lo) {
                lo = l;
            }
            if (isFinite(u) && u > hi) {
                hi = u;
            }
        }
        // All state bounds non-finite or past the threshold leaves the sentinels unchanged, which
        // means no finite range.
        if (lo == Double.POSITIVE_INFINITY || hi == Double.NEGATIVE_INFINITY || lo > hi) {
            return null;
        }
        return new double[]{lo, hi};
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && Math.abs(v) < INF_THRESHOLD;
    }
}
