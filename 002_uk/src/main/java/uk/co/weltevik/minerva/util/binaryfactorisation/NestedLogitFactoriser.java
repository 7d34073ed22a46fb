package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.nptgenerator.MultinomialLogit;

/**
 * Rewrites a multinomial-logit node with k states into a balanced tree of Boolean branch nodes,
 * each a binary logit between two halves of the state range, with inclusive values carried up from
 * the leaves.
 */
public class NestedLogitFactoriser {

    public static final String IV_PREFIX = "nlogit_iv_";

    public static final String BRANCH_PREFIX = "nlogit_branch_";

    /**
     * Assumed bin count for a continuous (non-ranked) parent in the cost
     * estimate.
     */
    private static final int ASSUMED_CONTINUOUS_BINS = 20;

    /**
     * Largest collector NPT (k * 2^(k-1) cells) the rule accepts.
     */
    private static final long MAX_COLLECTOR_CELLS = 4_000_000L;

    /**
     * A bare identifier (node id, possibly mixed case / underscores). Used
     * to spot parent references in the predictor list.
     */
    private static final Pattern BARE_ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * A numeric literal; accepted as a predictor alongside parent references.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Factorise every qualifying multi-state multinomial-logit node in the
     * model, applying the cost gate. See {@link #factorise(Model, boolean)}.
     *
     * @param model
     *            the model to examine and modify in place
     * @return true if one or more nodes were factorised
     * @throws Exception
     */
    public static boolean factorise(Model model) throws Exception {
        return factorise(model, false);
    }

    /**
     * Factorise every qualifying multi-state multinomial-logit node in the
     * model.
     *
     * @param model
     *            the model to examine and modify in place
     * @param ignoreCostGate
     *            factorise even when the flat NPT is not larger than the
     *            factorised structure
     * @return true if one or more nodes were factorised
     * @throws Exception
     */
    public static boolean factorise(Model model, boolean ignoreCostGate) throws Exception {
        boolean changed = false;
        for (Object o : model.getExtendedBNList().getExtendedBNs()) {
            ExtendedBN ebn = (ExtendedBN) o;
            // Qualifying nodes are collected first because expand adds nodes and rewires edges,
            // and doing that while iterating the node list would alter it mid-loop.
            List<ExtendedNode> logits = new ArrayList<>();
            for (Object n : ebn.getExtendedNodes()) {
                ExtendedNode en = (ExtendedNode) n;
                if (qualifies(ebn, en, ignoreCostGate)) {
                    logits.add(en);
                }
            }
            for (ExtendedNode y : logits) {
                expand(ebn, y);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True if the model contains at least one multi-state multinomial-logit
     * node that {@link #factorise(Model)} would act on. Never throws -- a
     * malformed model just means "no".
     *
     * @param model
     *            the model to examine
     * @return true if the factoriser has work to do
     */
    public static boolean anyQualifies(Model model) {
        try {
            for (Object o : model.getExtendedBNList().getExtendedBNs()) {
                ExtendedBN ebn = (ExtendedBN) o;
                for (Object n : ebn.getExtendedNodes()) {
                    if (qualifies(ebn, (ExtendedNode) n, false)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Logger.printThrowableIfDebug(e);
            return false;
        }
    }

    private static boolean qualifies(ExtendedBN ebn, ExtendedNode y, boolean ignoreCostGate) {
        try {
            // Only function mode 1 nodes carry the logit expression this class reads.
            if (y.getFunctionMode() != 1) {
                return false;
            }
            if (!y.containsFunctionOfType(MultinomialLogit.displayName)) {
                return false;
            }
            int k = y.getExtendedStates().size();
            List<String> predictors = predictorsOf(y);
            // The function needs exactly one predictor per non-baseline state, and fewer than
            // three states gives no hierarchy to build.
            if (k < 3 || predictors.size() != k - 1) {
                return false;
            }
            // re-running must be a no-op: if this node already has a
            // hierarchical parent, we already factorised it last time.
            List parents = ebn.getParentNodes(y);
            for (Object p : parents) {
                String id = ((ExtendedNode) p).getConnNodeId();
                if (id.startsWith(BRANCH_PREFIX) || id.startsWith(IV_PREFIX)) {
                    return false;
                }
            }
            // every predictor must be a parent reference or a numeric literal
            for (String predictor : predictors) {
                if (isParentReference(ebn, y, predictor) || isNumber(predictor)) {
                    continue;
                }
                return false;
            }
            // refuse an over-large collector: it grows as 2^(k-1)*k
            long collector = saturatingMultiply((long) k, saturatingPow(2, k - 1));
            if (collector > MAX_COLLECTOR_CELLS) {
                return false;
            }
            // cost gate: only factorise when the flat NPT is larger. A
            // continuous parent counts as a fixed bin count.
            if (ignoreCostGate) {
                return true;
            }
            long flat = k;
            for (Object p : parents) {
                ExtendedNode pn = (ExtendedNode) p;
                // A ranked node is continuous but keeps its own state count, and a parent with no
                // states counts as 1 so the product never drops to zero.
                int cardinality = (pn instanceof ContinuousEN) && !(pn instanceof RankedEN)
                        ? ASSUMED_CONTINUOUS_BINS
                        : Math.max(1, pn.getExtendedStates().size());
                flat = saturatingMultiply(flat, cardinality);
            }
            long binaryInternal = saturatingMultiply((long) k, saturatingPow(2, k - 1));
            // Takes the larger of the collector size and a three-parent continuous table (20^3 =
            // 8000) as the cost of the factorised form.
            long widestInternal = Math.max(binaryInternal, saturatingPow(ASSUMED_CONTINUOUS_BINS, 3));
            // Factorises only when the flat table is strictly larger, so for example k = 3 with
            // two 20-bin parents (1200 cells) is left as it is.
            return widestInternal < flat;
        } catch (Exception e) {
            Logger.printThrowableIfDebug(e);
            return false;
        }
    }

    /**
     * One node in the built hierarchy: either a leaf (a single original
     * state) or a binary branch splitting a range of states in two.
     */
    private static class Subtree {
        int lo;
        int hi;
        String inclusiveValue;
        ExtendedNode branch;
        Subtree left;
        Subtree right;

        boolean isLeaf() {
            return branch == null;
        }
    }

    private static void expand(ExtendedBN ebn, ExtendedNode y) throws Exception {
        int k = y.getExtendedStates().size();
        List<String> predictors = predictorsOf(y);

        // state 0 is the baseline with utility 0; state i uses predictor i-1
        String[] leafValues = new String[k];
        // The baseline state has utility 0, so it is written as the literal "0".
        leafValues[0] = "0";
        for (int i = 1; i < k; i++) {
            leafValues[i] = predictors.get(i - 1);
        }

        List<ExtendedNode> branches = new ArrayList<>();
        // Branches are appended in post-order (left subtree, right subtree, then this node), and
        // that order fixes the bit layout of the collector NPT.
        Subtree root = build(ebn, y, leafValues, 0, k - 1, branches, true);

        // There is one row for each combination of branch values, and each row is deterministic
        // with probability 1 on the state reached.
        int combinations = 1 << branches.size();
        double[][] npt = new double[combinations][k];
        for (int combo = 0; combo < combinations; combo++) {
            npt[combo][stateReached(root, branches, combo)] = 1.0;
        }

        // rewire: the branches replace y's original parents
        for (Object p : new ArrayList<>(ebn.getParentNodes(y))) {
            ebn.removeRelationship((ExtendedNode) p, y, false);
        }
        for (ExtendedNode b : branches) {
            b.addChild(y);
        }
        y.setNPT(npt, branches);
    }

    private static Subtree build(ExtendedBN ebn, ExtendedNode y, String[] leafValues, int lo, int hi,
            List<ExtendedNode> branches, boolean isRoot) throws Exception {
        Subtree node = new Subtree();
        node.lo = lo;
        node.hi = hi;
        if (lo == hi) {
            node.inclusiveValue = leafValues[lo];
            return node;
        }
        // Splits the range with the left half taking the extra state, for example 0..4 gives 0..2
        // and 3..4.
        int mid = lo + (hi - lo) / 2;
        node.left = build(ebn, y, leafValues, lo, mid, branches, false);
        node.right = build(ebn, y, leafValues, mid + 1, hi, branches, false);

        String a = node.left.inclusiveValue;
        String b = node.right.inclusiveValue;

        String yId = y.getConnNodeId();
        String branchId = uniqueId(ebn, BRANCH_PREFIX + yId + "_" + lo + "_" + hi);
        BooleanEN branch = ebn.addBooleanNode(branchId, branchId);
        branch.setFunctionMode(1);
        List<String> branchParams = new ArrayList<>();
        // Uses the utility difference of the two halves as the branch's binary logit parameter.
        branchParams.add("(" + a + ") - (" + b + ")");
        branch.setCurrentNodeFunction(new ExtendedNodeFunction(MultinomialLogit.displayName, branchParams,
                1));
        attachReferenced(ebn, y, branch, a, b);
        ebn.regenerateNPT(branch);
        node.branch = branch;
        branches.add(branch);

        // The root's inclusive value is never read, so no log-sum-exp node is made for it.
        if (!isRoot) {
            // This is a log-sum-exp of a and b written as max plus a correction term, which avoids
            // overflow in exp for large utilities.
            String ivExpression = "max(" + a + "," + b + ") + ln(1 + exp(-abs((" + a + ") - (" + b + "))))";
            // If the expression has no node references it is constant and is inlined, which avoids
            // adding a node.
            if (referencedNodes(ebn, y, ivExpression).isEmpty()) {
                // no node references: inline the inclusive value
                node.inclusiveValue = "(" + ivExpression + ")";
            } else {
                String ivId = uniqueId(ebn, IV_PREFIX + yId + "_" + lo + "_" + hi);
                ContinuousIntervalEN iv = ebn.addContinuousIntervalNode(ivId, ivId);
                iv.setSimulationNode(true);
                iv.setDynamicallyDiscretisable(true);
                iv.setFunctionMode(1);
                List<String> ivParams = new ArrayList<>();
                ivParams.add(ivExpression);
                iv.setCurrentNodeFunction(new ExtendedNodeFunction("Arithmetic", ivParams,
                        1));
                attachReferenced(ebn, y, iv, a, b);
                ebn.regenerateNPT(iv);
                node.inclusiveValue = ivId;
            }
        }
        return node;
    }

    /**
     * The leaf state (0-based) a full combination of branch values leads
     * to; a set bit for a branch means taking its left subtree.
     */
    private static int stateReached(Subtree node, List<ExtendedNode> branches, int combo) {
        Subtree at = node;
        while (!at.isLeaf()) {
            int position = branches.indexOf(at.branch);
            int shift = branches.size() - 1 - position;
            // Branch i is read from bit size-1-i, so the first branch in the list is the most
            // significant bit.
            boolean goLeft = ((combo >> shift) & 1) == 1;
            at = goLeft ? at.left : at.right;
        }
        return at.lo;
    }

    /**
     * Makes every node referenced in {@code a} or {@code b} a parent of
     * {@code node}, unless it already is one.
     */
    private static void attachReferenced(ExtendedBN ebn, ExtendedNode y, ExtendedNode node, String a, String b)
            throws Exception {
        for (ExtendedNode referenced : referencedNodes(ebn, y, a + " " + b)) {
            // A node is never made its own parent.
            if (referenced == node) {
                continue;
            }
            if (!ebn.getParentNodes(node).contains(referenced)) {
                referenced.addChild(node);
            }
        }
    }

    private static List<ExtendedNode> referencedNodes(ExtendedBN ebn, ExtendedNode y, String expression) {
        Set<String> ids = new LinkedHashSet<>();
        collectIds(expression, ids);
        List<ExtendedNode> nodes = new ArrayList<>();
        for (String id : ids) {
            ExtendedNode referenced = ebn.getExtendedNodeWithUniqueIdentifier(id);
            // Identifiers that match no node, such as function names, are skipped, and so is y,
            // which would create a cycle.
            if (referenced == null || referenced == y) {
                continue;
            }
            if (!nodes.contains(referenced)) {
                nodes.add(referenced);
            }
        }
        return nodes;
    }

    private static void collectIds(String expression, Set<String> into) {
        if (expression == null) {
            return;
        }
        Matcher m = BARE_ID.matcher(expression);
        while (m.find()) {
            into.add(m.group());
        }
    }

    private static List<String> predictorsOf(ExtendedNode y) {
        List<String> predictors = new ArrayList<>();
        ExtendedNodeFunction fn = y.getCurrentNodeFunction();
        if (fn != null && fn.getParameters() != null) {
            for (Object o : fn.getParameters()) {
                predictors.add(((String) o).trim());
            }
        }
        return predictors;
    }

    private static boolean isParentReference(ExtendedBN ebn, ExtendedNode y, String expression) throws Exception {
        if (!BARE_ID.matcher(expression).matches()) {
            return false;
        }
        for (Object p : ebn.getParentNodes(y)) {
            if (((ExtendedNode) p).getConnNodeId().equals(expression)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNumber(String expression) {
        return NUMBER.matcher(expression).matches();
    }

    private static String uniqueId(ExtendedBN ebn, String base) {
        String id = base;
        int n = 0;
        while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null) {
            // Appends _0, _1, ... until the id is free, so an existing node is never overwritten.
            id = base + "_" + (n++);
        }
        return id;
    }

    private static long saturatingPow(long base, int exponent) {
        long result = 1;
        for (int i = 0; i < exponent; i++) {
            result = saturatingMultiply(result, base);
            // Stops early once the value has saturated, since multiplying further cannot change
            // it.
            if (result == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
        }
        return result;
    }

    private static long saturatingMultiply(long a, long b) {
        // Returning early on zero also keeps the division below from dividing by zero.
        if (a == 0 || b == 0) {
            return 0;
        }
        // Clamps to Long.MAX_VALUE instead of overflowing, and it assumes both factors are
        // non-negative.
        if (a > Long.MAX_VALUE / b) {
            return Long.MAX_VALUE;
        }
        return a * b;
    }
}
