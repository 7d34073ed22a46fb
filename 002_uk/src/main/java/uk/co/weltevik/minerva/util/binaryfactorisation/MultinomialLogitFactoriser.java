package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.nptgenerator.MultinomialLogit;

/**
 * Factorises a {@link MultinomialLogit} node that has continuous parents: each predictor
 * that references a parent becomes its own unbinned score node, categorical terms
 * {@code Indicator(P,k)} are hoisted into their own indicator nodes, and the logit is
 * re-pointed at the score nodes instead of its raw parents.
 *
 * <p>Only non-ranked continuous parents count towards eligibility; a node with no such
 * parent is left unchanged. Both committed function nodes ({@code functionMode==1}) and
 * partitioned nodes ({@code functionMode==2}) whose partitions are all uniform
 * {@link MultinomialLogit} functions are handled.</p>
 */
public class MultinomialLogitFactoriser {

    /** Prefix of the score nodes created by this factoriser. */
    public static final String SCORE_PREFIX = "mlogit_score_";

    /** Prefix of the indicator nodes created by this factoriser. */
    public static final String IND_PREFIX = "mlogit_ind_";

    public static boolean EXACT_INDICATOR_STATES = true;

    /** Bin count assumed for a continuous parent when estimating clique sizes. */
    private static final int ASSUMED_CONTINUOUS_BINS = 20;

    /** Clique-cost threshold the unexpanded node must exceed to qualify. */
    private static final long CLIQUE_COST_THRESHOLD = 5000L;

    /** Expanded clique size that is always accepted, even if not smaller than the original. */
    private static final long SAFE_ABSOLUTE_CLIQUE = 1000000L;

    /** Matches {@code Indicator(parentId, comparand)}; group 1 is the parent id, group 2 the comparand. */
    private static final Pattern INDICATOR = Pattern.compile("Indicator\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,()]+?)\\s*\\)");

    /**
     * Expand every qualifying {@link MultinomialLogit} node in every eBN of {@code model},
     * subject to the {@link #CLIQUE_COST_THRESHOLD cost gate}.
     *
     * @return true if at least one node was expanded
     * @throws Exception on any expansion failure
     */
    public static boolean factorise(final Model model) throws Exception {
        return factorise(model, false);
    }

    /**
     * As {@link #factorise(Model)}, but {@code ignoreCostGate} skips the clique-cost gate.
     * The eligibility checks (logit function, at least one continuous parent, not already
     * expanded) still apply.
     */
    public static boolean factorise(final Model model, final boolean ignoreCostGate) throws Exception {
        boolean changed = false;
        final List ebns = model.getExtendedBNList().getExtendedBNs();
        for (final Object o : ebns) {
            final ExtendedBN ebn = (ExtendedBN) o;
            final List<ExtendedNode> logits = new ArrayList<ExtendedNode>();
            for (final Object n : ebn.getExtendedNodes()) {
                final ExtendedNode en = (ExtendedNode) n;
                if (qualifies(ebn, en, ignoreCostGate)) logits.add(en);
            }
            // Candidates are collected first and expanded afterwards, so the node list is not
            // walked while expansion adds nodes. Every node's eligibility is also judged against
            // the eBN as it stood before any expansion in it.
            for (final ExtendedNode y : logits) {
                expand(ebn, y);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Read-only predicate: does any node in {@code model} qualify for expansion
     * (eligibility and cost gate)? Never mutates.
     */
    public static boolean anyQualifies(final Model model) {
        try {
            final List ebns = model.getExtendedBNList().getExtendedBNs();
            for (final Object o : ebns) {
                final ExtendedBN ebn = (ExtendedBN) o;
                for (final Object n : ebn.getExtendedNodes()) {
                    // The cost gate always applies here. This check stops at the first qualifying
                    // node and never expands anything.
                    if (qualifies(ebn, (ExtendedNode) n, false)) return true;
                }
            }
        } catch (final Exception e) {
            Logger.printThrowableIfDebug(e);
            // Any failure while scanning is treated as nothing qualifying.
            return false;
        }
        return false;
    }

    /** Public (read-only) eligibility predicate. */
    public static boolean qualifiesNode(final ExtendedBN ebn, final ExtendedNode y) {
        return qualifies(ebn, y, false);
    }

    /**
     * Eligibility: a {@link MultinomialLogit} function node ({@code functionMode==1}) or a
     * partitioned node ({@code functionMode==2}) whose partitions are all uniform
     * {@link MultinomialLogit} functions; not an {@code nlogit_branch_} node; with no
     * {@code mlogit_score_} parent (already expanded); with at least one non-ranked continuous
     * parent. Unless {@code ignoreCostGate}, the unexpanded clique must exceed
     * {@link #CLIQUE_COST_THRESHOLD} and the estimated expanded clique must be smaller than it
     * or within {@link #SAFE_ABSOLUTE_CLIQUE}.
     */
    private static boolean qualifies(final ExtendedBN ebn, final ExtendedNode y, final boolean ignoreCostGate) {
        try {
            // Only modes 1 and 2 are considered. Any other mode is refused below.
            if (y.getFunctionMode() == 2) {
                // Every partition must be a MultinomialLogit with the same parameter count.
                if (!partitionedLogitIsUniform(y)) return false;
            } else if (y.getFunctionMode() == 1) {
                if (!y.containsFunctionOfType(MultinomialLogit.displayName)) return false;
            } else {
                return false;
            }
            // Multiclass branch nodes are left to the multiclass route.
            if (y.getConnNodeId().startsWith("nlogit_branch_")) return false;

            final List parents = ebn.getParentNodes(y);
            int continuousParents = 0;
            /* clique that would be produced without expansion (continuous parents
             * bucketed). Math.max(1,...) guards a zero-cardinality parent from
             * silently zeroing the product and bypassing the cost gate. */
            long clique = y.getExtendedStates().size();
            for (final Object p : parents) {
                final ExtendedNode pn = (ExtendedNode) p;
                // A score-prefixed parent means this node was already rewritten, which makes a
                // second factorise pass a no-op for it.
                if (pn.getConnNodeId().startsWith(SCORE_PREFIX)) return false; // already expanded
                if (pn instanceof ContinuousEN && !(pn instanceof RankedEN)) {
                    continuousParents++;
                    // Each continuous parent counts as 20 bins. For example, two continuous
                    // parents on a 3-state node give 3*20*20 = 1200.
                    clique *= ASSUMED_CONTINUOUS_BINS;
                } else {
                    // A parent reporting zero states counts as 1, so the product is never zeroed.
                    clique *= Math.max(1, pn.getExtendedStates().size());
                }
                // saturate so a large parent-state product never wraps
                if (clique > Long.MAX_VALUE / 20) clique = Long.MAX_VALUE;
            }
            // Only non-ranked continuous parents count here, so a node whose parents are all
            // discrete or ranked is never expanded, even with the cost gate off.
            if (continuousParents < 1) return false;
            if (ignoreCostGate) return true;
            // The threshold is strict, so a clique of exactly 5000 does not qualify.
            if (clique <= CLIQUE_COST_THRESHOLD) return false;
            final long expanded = estimateExpandedClique(ebn, y);
            // Example: a 3-state logit with two continuous parents and one 4-state parent scores
            // 3*20*20*4 = 4800. That is not above 5000, so the line above rejects it. Once past
            // the threshold, the expansion is accepted if it shrinks the clique or stays within
            // one million.
            return expanded < clique || expanded <= SAFE_ABSOLUTE_CLIQUE;
        } catch (final Exception e) {
            Logger.printThrowableIfDebug(e);
            // Any exception during the check makes the node ineligible instead of propagating.
            return false;
        }
    }

    /**
     * true iff {@code y} has at least one partition, every partition is a
     * {@link MultinomialLogit} function, and every parameter list is non-empty and has the
     * same arity.
     */
    private static boolean partitionedLogitIsUniform(final ExtendedNode y) {
        final List partitions = y.getPartitionedExpressions();
        if (partitions == null || partitions.isEmpty()) return false;
        // -1 marks that no arity has been seen yet. The first partition sets it and every later
        // one must match it.
        int arity = -1;
        for (final Object o : partitions) {
            final ExtendedNodeFunction f = (ExtendedNodeFunction) o;
            // A null partition or one that is not a MultinomialLogit refuses the whole node.
            if (f == null || !MultinomialLogit.displayName.equals(f.getName())) return false;
            final int n = f.getParameters() == null ? 0 : f.getParameters().size();
            // A partition with no parameters refuses the node, so the later per-position loops
            // always have at least one position.
            if (n == 0) return false;
            if (arity < 0) arity = n;
            else if (arity != n) return false; // mixed arity -> refuse
        }
        return true;
    }

    /** Build the indicator and score nodes and re-point the logit. */
    private static void expand(final ExtendedBN ebn, final ExtendedNode y) throws Exception {
        // A partitioned logit expands on its partitioned spec; a function logit is
        // rewritten below.
        if (y.getFunctionMode() == 2) {
            // The partitioned route returns here. The function-mode rewrite below applies only to
            // functionMode 1.
            expandPartitioned(ebn, y);
            return;
        }
        final ExtendedNodeFunction fn = y.getCurrentNodeFunction();
        // The parameters are copied so extraction works on its own list, not the node's live one.
        final List<String> predictors = new ArrayList<String>(fn.getParameters());

        // Shared builder: score nodes for predictors referencing parents, indicator
        // nodes for Indicator terms.
        final List<String> scoreArgs = PredictorExtraction.extract(ebn, y, predictors,
                IND_PREFIX, SCORE_PREFIX);

        // Re-point the host logit at the returned arguments.
        PredictorExtraction.rewriteHost(ebn, y, MultinomialLogit.displayName, scoreArgs);
    }

    /** When true, partitioned logits are expanded per cell; otherwise into partitioned score nodes. */
    public static boolean PARTITIONED_PER_CELL = false;

    /**
     * Rewrite a partitioned {@link MultinomialLogit}: per cell if {@link #PARTITIONED_PER_CELL}
     * is set, otherwise into a single logit over partitioned score nodes.
     */
    private static void expandPartitioned(final ExtendedBN ebn, final ExtendedNode y) throws Exception {
        if (PARTITIONED_PER_CELL) {
            // The flag is read on every call, so changing it affects later expansions only.
            expandPartitionedPerCell(ebn, y);
            return;
        }
        expandPartitionedAsPartitionedScores(ebn, y);
    }

    /**
     * Per-cell rewrite: each distinct parameter expression that references a continuous
     * parent or an indicator becomes its own score node, shared by all cells using it; the
     * node stays partitioned, each cell becoming a {@link MultinomialLogit} over those
     * score nodes and the remaining raw expressions.
     */
    private static void expandPartitionedPerCell(final ExtendedBN ebn, final ExtendedNode y) throws Exception {
        final String yId = y.getConnNodeId();
        // Copies are taken because the node's partition lists are replaced at the end of this
        // method.
        final List partitionFunctions = new ArrayList(y.getPartitionedExpressions());
        final List partitionParents = new ArrayList(y.getPartitionedExpressionModelNodes());
        // The arity is taken from the first partition. This holds because nodes reach here only
        // after the uniform-arity check in qualifies.
        final int k1 = ((ExtendedNodeFunction) partitionFunctions.get(0)).getParameters().size();

        final Map parentById = new LinkedHashMap(); // parentId -> ExtendedNode

        for (final Object p : ebn.getParentNodes(y)) {
            final ExtendedNode pn = (ExtendedNode) p;
            parentById.put(pn.getConnNodeId(), pn);
        }

        // hoist each distinct indicator term to one indicator node shared by every
        // partition expression that uses it.
        final Map indNodeIdByTerm = new LinkedHashMap(); // indicator term -> ind node id
        int indCounter = 0;

        for (final Object o : partitionFunctions) {
            for (final Object pred : ((ExtendedNodeFunction) o).getParameters()) {
                final Matcher m = INDICATOR.matcher((String) pred);
                while (m.find()) {
                    final String term = m.group(0);
                    // Terms are deduplicated by their exact matched text. The same indicator
                    // written with different spacing becomes a separate node.
                    if (indNodeIdByTerm.containsKey(term)) continue;
                    final String catId = m.group(1);
                    final ExtendedNode cat = (ExtendedNode) parentById.get(catId);
                    // An indicator whose first argument is not a current parent of the logit
                    // aborts the whole expansion with an exception.
                    if (cat == null) {
                        throw new Exception("MultinomialLogitFactoriser: Indicator references '" + catId
                                + "' which is not a parent of " + yId);
                    }
                    // The running counter keeps the base ids distinct. uniqueId resolves any clash
                    // with existing nodes.
                    final String indId = uniqueId(ebn, IND_PREFIX + yId + "_" + catId + "_" + (indCounter++));
                    final ExtendedNode ind = addIndicatorNode(ebn, indId);
                    setExpression(ind, "Indicator(" + catId + "," + m.group(2) + ")");
                    cat.addChild(ind); // categorical parent -> indicator
                    indNodeIdByTerm.put(term, indId);
                }
            }
        }

        // per-cell predictor lists: one score node per distinct parameter expression that
        // references a continuous parent or indicator (other parameters stay raw); an
        // expression used by several cells shares one score node.
        final Map scoreIdByExpr = new LinkedHashMap(); // parameter expression -> score id
        final List<List> perCellArgs = new ArrayList<List>(); // per partition, k1 terms (String)
        {
            int scoreCounter = 0;

            for (int h = 0; h < partitionFunctions.size(); h++) {
                final ExtendedNodeFunction cf = (ExtendedNodeFunction) partitionFunctions.get(h);
                final List args = new ArrayList();
                for (int i = 0; i < k1; i++) {
                    String param = (String) cf.getParameters().get(i);
                    for (final Object e : indNodeIdByTerm.entrySet()) {
                        final Map.Entry ent = (Map.Entry) e;
                        // Indicator terms are replaced by their node ids before references are
                        // checked. The categorical id inside an indicator then no longer counts as
                        // a reference to that parent.
                        param = param.replace((String) ent.getKey(), (String) ent.getValue());
                    }
                    final List<ExtendedNode> scoreParents = referencedParents(ebn, parentById, indNodeIdByTerm, param);
                    // Parameters that reference no continuous parent or indicator stay as raw text
                    // in the cell.
                    if (scoreParents.isEmpty()) {
                        args.add(param); // constant / parent-free expression
                    } else if (scoreIdByExpr.containsKey(param)) {
                        args.add(scoreIdByExpr.get(param));
                    } else {
                        final String sid = uniqueId(ebn, SCORE_PREFIX + yId + "_" + (scoreCounter++));
                        final ContinuousIntervalEN sc = ebn.addContinuousIntervalNode(sid, sid);
                        markSimulated(sc);
                        setExpression(sc, param); // unbinned score = the expression itself
                        for (final ExtendedNode pn : scoreParents) {
                            pn.addChild(sc);
                        }
                        scoreIdByExpr.put(param, sid);
                        args.add(sid);
                    }
                }
                perCellArgs.add(args);
            }
        }

        // remove every parent relationship except the partitioning parents.
        for (final Object p : new ArrayList(ebn.getParentNodes(y))) {
            final ExtendedNode pn = (ExtendedNode) p;
            // The partitioning parents stay attached because the cells still select on their
            // states.
            if (!partitionParents.contains(pn)) ebn.removeRelationship(pn, y, false);
        }

        // score nodes -> logit
        for (final Object sid : scoreIdByExpr.values()) {
            // The null check covers a score id that cannot be looked up.
            final ExtendedNode s = ebn.getExtendedNodeWithUniqueIdentifier((String) sid);
            if (s != null) s.addChild(y);
        }

        // each partition expression becomes MultinomialLogit over its cell's arguments.
        final List newFunctions = new ArrayList();
        for (final List args : perCellArgs) {
            newFunctions.add(new ExtendedNodeFunction(MultinomialLogit.displayName, args, 1));
        }

        // The partitioning parents are restored from the copy taken before any relationship was
        // removed.
        y.setPartitionedExpressionModelNodes(new ArrayList(partitionParents));
        y.setPartitionedExpressions(newFunctions);
        // The NPT is regenerated only after parents and partition expressions are both in their
        // final form.
        ebn.regenerateNPT(y);
    }

    /**
     * Distinct nodes referenced by {@code param}: continuous parents whose id it references,
     * then indicator nodes whose id it references.
     */
    private static List<ExtendedNode> referencedParents(final ExtendedBN ebn, final Map parentById,
                                                        final Map indNodeIdByTerm, final String param) {
        final List<ExtendedNode> refs = new ArrayList<ExtendedNode>();
        for (final Object e : parentById.entrySet()) {
            final Map.Entry ent = (Map.Entry) e;
            final ExtendedNode pn = (ExtendedNode) ent.getValue();
            // Only continuous parents are matched here. Discrete parents enter only through their
            // indicator nodes.
            if (pn instanceof ContinuousEN && PredictorExtraction.referencesId(param, (String) ent.getKey())) {
                refs.add(pn);
            }
        }
        for (final Object indId : indNodeIdByTerm.values()) {
            if (PredictorExtraction.referencesId(param, (String) indId)) {
                final ExtendedNode ip = ebn.getExtendedNodeWithUniqueIdentifier((String) indId);
                // Each node is listed once even when the expression references it several times.
                if (ip != null && !refs.contains(ip)) refs.add(ip);
            }
        }
        return refs;
    }

    /**
     * Rewrite a partitioned logit into a plain {@code MultinomialLogit(score...)} function
     * node.
     *
     * <p>For each logit position the (indicator-substituted) expressions of all partitions
     * are collected. If they reference no continuous parent or indicator and are identical
     * across partitions, the expression is used directly as the logit parameter. Otherwise a
     * score node is created, parented by the partitioning parents and the referenced nodes,
     * with one {@code Arithmetic} partitioned expression per partition.</p>
     */
    private static void expandPartitionedAsPartitionedScores(final ExtendedBN ebn, final ExtendedNode y)
            throws Exception {
        final String yId = y.getConnNodeId();
        final List partitionFunctions = new ArrayList(y.getPartitionedExpressions());
        final List partitionParents = new ArrayList(y.getPartitionedExpressionModelNodes());
        final int k1 = ((ExtendedNodeFunction) partitionFunctions.get(0)).getParameters().size();

        // Index the host's current parent nodes.
        final Map parentById = new LinkedHashMap(); // parentId -> ExtendedNode
        for (final Object p : ebn.getParentNodes(y)) {
            final ExtendedNode pn = (ExtendedNode) p;
            parentById.put(pn.getConnNodeId(), pn);
        }

        // hoist each distinct indicator term to one indicator node shared by every
        // partition expression that uses it.
        final Map indNodeIdByTerm = new LinkedHashMap(); // indicator term -> ind node id
        int indCounter = 0;
        for (final Object o : partitionFunctions) {
            for (final Object pred : ((ExtendedNodeFunction) o).getParameters()) {
                final Matcher m = INDICATOR.matcher((String) pred);
                while (m.find()) {
                    final String term = m.group(0);
                    if (indNodeIdByTerm.containsKey(term)) continue;
                    final String catId = m.group(1);
                    final ExtendedNode cat = (ExtendedNode) parentById.get(catId);
                    if (cat == null) {
                        throw new Exception("MultinomialLogitFactoriser: Indicator references '" + catId
                                + "' which is not a parent of " + yId);
                    }
                    final String indId = uniqueId(ebn, IND_PREFIX + yId + "_" + catId + "_" + (indCounter++));
                    final ExtendedNode ind = addIndicatorNode(ebn, indId);
                    setExpression(ind, "Indicator(" + catId + "," + m.group(2) + ")");
                    cat.addChild(ind); // categorical parent -> indicator
                    indNodeIdByTerm.put(term, indId);
                }
            }
        }

        // Per logit position i, either reuse a parent-free expression that is identical
        // across partitions, or build one score node carrying that position's expressions.
        final List<String> scoreArgs = new ArrayList<String>();
        for (int i = 0; i < k1; i++) {
            final List<String> operands = new ArrayList<String>();
            for (final Object o : partitionFunctions) {
                String param = (String) ((ExtendedNodeFunction) o).getParameters().get(i);
                for (final Object e : indNodeIdByTerm.entrySet()) {
                    final Map.Entry ent = (Map.Entry) e;
                    param = param.replace((String) ent.getKey(), (String) ent.getValue());
                }
                operands.add(param);
            }
            // Distinct nodes referenced by any partition's expression for this position.
            final List<ExtendedNode> refParents = new ArrayList<ExtendedNode>();
            for (final Object e : parentById.entrySet()) {
                final Map.Entry ent = (Map.Entry) e;
                final ExtendedNode pn = (ExtendedNode) ent.getValue();
                if (!(pn instanceof ContinuousEN)) continue; // only continuous parents
                for (final String operand : operands) {
                    // A continuous parent is added if any partition's expression at this position
                    // references it. A single match is enough, hence the break.
                    if (referencesId(operand, (String) ent.getKey())) {
                        refParents.add(pn);
                        break;
                    }
                }
            }
            for (final Object e : indNodeIdByTerm.values()) {
                final ExtendedNode ip = ebn.getExtendedNodeWithUniqueIdentifier((String) e);
                if (ip != null && !refParents.contains(ip)) {
                    for (final String operand : operands) {
                        if (referencesId(operand, (String) e)) {
                            refParents.add(ip);
                            break;
                        }
                    }
                }
            }
            // A position is inlined only if it references no continuous parent or indicator and
            // has the same text in every partition. Any difference between partitions forces a
            // score node.
            final boolean uniform = refParents.isEmpty() && allEqual(operands);
            if (uniform) {
                // Identical across partitions: use it directly as the logit parameter.
                scoreArgs.add(operands.get(0));
                continue;
            }
            // Build one score node carrying this position's expression in every partition.
            final String scoreId = uniqueId(ebn, SCORE_PREFIX + yId + "_" + i);
            final ContinuousIntervalEN sc = ebn.addContinuousIntervalNode(scoreId, scoreId);
            markSimulated(sc);
            // The score node takes the partitioning parents because its partitioned expressions
            // select on their states.
            for (final Object pp : partitionParents) ((ExtendedNode) pp).addChild(sc);
            for (final ExtendedNode pn : refParents) {
                // This avoids adding the same edge twice when a referenced node is also a
                // partitioning parent.
                if (!partitionParents.contains(pn)) pn.addChild(sc); // referenced nodes not already parents
            }
            // One Arithmetic partitioned expression per partition.
            final List<ExtendedNodeFunction> nodeFns = new ArrayList<ExtendedNodeFunction>();
            // Partition order is kept, so the expression at index h still belongs to the same
            // partition combination.
            for (final String operand : operands) {
                final List<String> fnParams = new ArrayList<String>();
                fnParams.add(operand);
                nodeFns.add(new ExtendedNodeFunction("Arithmetic", fnParams, 1));
            }
            sc.setPartitionedExpressionModelNodes(new ArrayList<ExtendedNode>(partitionParents));
            sc.setPartitionedExpressions(nodeFns);
            scoreArgs.add(scoreId);
        }

        // Detach the logit from all its current parents.
        for (final Object p : new ArrayList(ebn.getParentNodes(y))) {
            // All parents are removed, including the partitioning ones. Partition selection now
            // lives in the score nodes, and the logit becomes a plain function.
            ebn.removeRelationship((ExtendedNode) p, y, false);
        }
        // score nodes -> logit; a position reused as a plain expression has no node.
        for (final String scoreId : scoreArgs) {
            final ExtendedNode s = ebn.getExtendedNodeWithUniqueIdentifier(scoreId);
            // Inlined expressions have no node, so the lookup returns null for them and they gain
            // no edge.
            if (s != null) s.addChild(y);
        }

        // The logit becomes a plain function node over its new arguments.
        y.setFunctionMode(1);
        y.setCurrentNodeFunction(new ExtendedNodeFunction(MultinomialLogit.displayName, scoreArgs, 1));
        ebn.regenerateNPT(y);
    }

    private static boolean allEqual(final List<String> values) {
        for (int i = 1; i < values.size(); i++) {
            if (!values.get(0).equals(values.get(i))) return false;
        }
        return true;
    }

    private static void markSimulated(final ContinuousIntervalEN node) {
        PredictorExtraction.markSimulated(node);
    }

    // ---- shared helpers (thin delegates to PredictorExtraction primitives) ----

    private static ExtendedNode addIndicatorNode(final ExtendedBN ebn, final String indId) throws Exception {
        return PredictorExtraction.addIndicatorNode(ebn, indId);
    }

    private static void setExpression(final ExtendedNode node, final String expr) throws Exception {
        PredictorExtraction.setExpression(node, expr);
    }

    private static boolean referencesId(final String expr, final String id) {
        return PredictorExtraction.referencesId(expr, id);
    }

    private static String stripStrings(final String s) {
        return PredictorExtraction.stripStrings(s);
    }

    private static String uniqueId(final ExtendedBN ebn, final String base) {
        return PredictorExtraction.uniqueId(ebn, base);
    }

    /**
     * Estimated largest clique after expansion: the larger of the child family
     * (states x bins^scores) and a clique over shared continuous covariates.
     */
    private static long estimateExpandedClique(final ExtendedBN ebn, final ExtendedNode y) throws Exception {
        final List<String> predictors = predictorsOf(y);
        // An empty or unreadable predictor list returns the saturated maximum. That value is
        // neither below a saturated clique nor within one million, so the node is refused.
        if (predictors.isEmpty()) return Long.MAX_VALUE;

        final Map<String, Integer> referencesByContinuousParent = new LinkedHashMap<String, Integer>();
        for (final Object p : ebn.getParentNodes(y)) {
            final ExtendedNode pn = (ExtendedNode) p;
            if (pn instanceof ContinuousEN && !(pn instanceof RankedEN)) {
                referencesByContinuousParent.put(pn.getConnNodeId(), 0);
            }
        }

        int numScores = 0;
        for (final String predictor : predictors) {
            boolean referencesAnyParent = false;
            for (final Object p : ebn.getParentNodes(y)) {
                final ExtendedNode pn = (ExtendedNode) p;
                if (!referencesId(predictor, pn.getConnNodeId())) continue;
                referencesAnyParent = true;
                // Only non-ranked continuous parents have an entry. A reference to any other
                // parent still makes the predictor a score but is not counted as shared.
                final Integer prior = referencesByContinuousParent.get(pn.getConnNodeId());
                if (prior != null) referencesByContinuousParent.put(pn.getConnNodeId(), prior.intValue() + 1);
            }
            if (referencesAnyParent) numScores++;
        }
        // The saturated maximum here likewise refuses a node whose predictors reference no parent.
        if (numScores == 0) return Long.MAX_VALUE;

        int sharedContinuous = 0;
        for (final Integer count : referencesByContinuousParent.values()) {
            // A continuous parent counts as shared only when two or more predictors reference it.
            if (count.intValue() >= 2) sharedContinuous++;
        }

        final long childFamily = saturatingMultiply(y.getExtendedStates().size(),
                saturatingPow(ASSUMED_CONTINUOUS_BINS, numScores));
        // With three or more scores the shared clique spans every score plus each shared
        // covariate. Below three it is one score plus the shared covariates. Example: 2 scores, 1
        // shared gives 20^2 = 400, against a 3-state child family of 3*400 = 1200. Example: 3
        // scores, 0 shared gives 20^3 = 8000.
        final int sharedExponent = numScores >= 3 ? numScores + sharedContinuous : 1 + sharedContinuous;
        final long sharedCovariateClique = saturatingPow(ASSUMED_CONTINUOUS_BINS, sharedExponent);
        return Math.max(childFamily, sharedCovariateClique);
    }

    private static List<String> predictorsOf(final ExtendedNode y) {
        final List<String> predictors = new ArrayList<String>();
        try {
            if (y.getFunctionMode() == 2) {
                final List partitions = y.getPartitionedExpressions();
                if (partitions == null || partitions.isEmpty()) return predictors;
                final int arity = ((ExtendedNodeFunction) partitions.get(0)).getParameters().size();
                for (int i = 0; i < arity; i++) {
                    final StringBuilder union = new StringBuilder();
                    for (final Object o : partitions) {
                        // Each position's expressions from all partitions are joined with spaces.
                        // A parent referenced in any partition therefore counts for that position.
                        union.append(' ').append((String) ((ExtendedNodeFunction) o).getParameters().get(i));
                    }
                    predictors.add(union.toString());
                }
            } else {
                final ExtendedNodeFunction fn = y.getCurrentNodeFunction();
                if (fn != null && fn.getParameters() != null) {
                    for (final Object o : fn.getParameters()) predictors.add((String) o);
                }
            }
        } catch (final Exception e) {
            Logger.printThrowableIfDebug(e);
            // Any failure reading the predictors yields an empty list, which the caller turns into
            // a refusal.
            predictors.clear();
        }
        return predictors;
    }

    private static long saturatingPow(final long base, final int exponent) {
        // An exponent of zero yields 1.
        long result = 1L;
        for (int i = 0; i < exponent; i++) {
            result = saturatingMultiply(result, base);
            // Once saturated, further multiplication cannot change the result, so the loop stops
            // early.
            if (result == Long.MAX_VALUE) return Long.MAX_VALUE;
        }
        return result;
    }

    private static long saturatingMultiply(final long a, final long b) {
        // A zero factor returns zero before the division below, so that division never sees a zero
        // divisor.
        if (a == 0L || b == 0L) return 0L;
        // For positive factors, a*b exceeds the long range exactly when a > MAX/b. The product
        // then saturates instead of wrapping.
        if (a > Long.MAX_VALUE / b) return Long.MAX_VALUE;
        return a * b;
    }

}
