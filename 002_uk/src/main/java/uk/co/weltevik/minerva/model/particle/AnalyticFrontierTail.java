package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.ComparativeConditionParser;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Analytic replacement of the sampled marginal for two-state (True/False)
 * categorical nodes with continuous parents whose sampled outcome is rare.
 *
 * {@code P(True) = sum over cells of P(partition cell) * P(condition | cell)},
 *
 * where each {@code P(condition | cell)} is an analytic frontier-tail
 * probability (FrontierTailEstimator.analyticTail) computed from the samples
 * of the single expression compared against a numeric constant in the cell
 * (refined to the cell's partition-parent states when enough samples match).
 *
 * Only categorical (labelled / discrete-real) nodes with a True and a False
 * state whose distribution comes from a single function or a partitioned
 * expression over at most two categorical partition parents are touched.
 * Anything else, or a result that disagrees with the well-resolved sampled
 * outcome, is left to the sampled marginal.
 */
public final class AnalyticFrontierTail {

    /**
     * Largest allowed absolute gap between the well-resolved outcome's sampled probability and its
     * analytic value. Above it, the analytic result is discarded. For example, sampled 0.97
     * against analytic 0.95 passes, but 0.97 against 0.94 fails.
     */
    private static final double CONSISTENCY_TOL = 0.02;

    private AnalyticFrontierTail() {}

    private static boolean categorical(ExtendedNode n) {
        return n instanceof LabelledEN || n instanceof DiscreteRealEN;
    }

    /** Applies the analytic frontier-tail correction to rare tails in the factorised (work) model. */
    public static void apply(final Model factorised) throws Exception { // NOPMD
        apply(factorised, null);
    }

    /** Applies the analytic frontier-tail correction only for the given scenarios (null = all). */
    public static void apply(final Model factorised, final int[] scenarioIndices) throws Exception { // NOPMD
        final List<?> scs = factorised.getScenarioList().getScenarios();
        final int nScen = (scenarioIndices == null) ? scs.size() : scenarioIndices.length;
        for (int k = 0; k < nScen; k++) {
            final int si = (scenarioIndices == null) ? k : scenarioIndices[k];
            if (si < 0 || si >= scs.size() || !HybridJtExact.anyParticleRecords(factorised, si)) {
                continue;
            }
            applyScenario(factorised, (Scenario) scs.get(si), si);
        }
    }

    /**
     * Walks every node of every network for one scenario. A failure on one node is logged and
     * leaves only that node's sampled marginal unchanged.
     */
    private static void applyScenario(final Model factorised, final Scenario scenario, final int scenarioIndex) {
        final MarginalDataStore mds = factorised.getMarginalDataStore();
        final List<?> bns = factorised.getExtendedBNList().getExtendedBNs();
        for (Object bo : bns) {
            final ExtendedBN ebn = (ExtendedBN) bo;
            // Iterates over a copy of the node list, so the loop does not depend on that list
            // staying unchanged during the pass.
            for (Object no : new java.util.ArrayList<ExtendedNode>(ebn.getExtendedNodes())) {
                final ExtendedNode node = (ExtendedNode) no;
                try {
                    correctNode(factorised, mds, ebn, node, scenario, scenarioIndex);
                } catch (Throwable t) { // NOPMD
                    // fail open: keep the sampled marginal for this node
                    Logger.logIfDebug("analytic frontier tail skipped a node: " + t);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void correctNode(final Model factorised, final MarginalDataStore mds, final ExtendedBN ebn,
            final ExtendedNode node, final Scenario scenario, final int scenarioIndex) throws Exception {
        if (!categorical(node)) {
            return;
        }
        if (factorised.isParticleNodeExact(ebn.getId(), scenarioIndex, node.getId())) {
            return; // an exactly-solved node keeps its exact marginal
        }
        final List<ExtendedState> states = node.getExtendedStates();
        if (states.size() != 2) {
            return;
        }
        // continuous parents, keyed by their node id
        final Map<?, ?> contParents = new HashMap<Object, Object>();
        final List<ExtendedNode> contList = new ArrayList<ExtendedNode>();
        boolean anyContinuous = false;
        for (Object po : ebn.getParentNodes(node)) {
            final ExtendedNode p = (ExtendedNode) po;
            if (categorical(p)) {
                continue;
            }
            if (p instanceof IntegerIntervalEN) {
                return; // integer-interval parents are not handled
            }
            ((Map<String, ExtendedNode>) contParents).put(p.getConnNodeId(), p);
            contList.add(p);
            anyContinuous = true;
        }
        if (!anyContinuous) {
            return; // no continuous parent: nothing to correct
        }
        // distribution sources: the function expression for each partition combination
        final List<String> cellExprs = new ArrayList<String>();
        final List<ExtendedNode> partParents = new ArrayList<ExtendedNode>();
        double[] cellWeights;
        // Function mode 2 is the partitioned-expression branch. Any other mode is handled as a
        // single function with weight 1.
        if (node.getFunctionMode() == 2) {
            for (Object funcObj : node.getPartitionedExpressionModelNodes()) {
                final ExtendedNode pp = (ExtendedNode) funcObj;
                if (!categorical(pp)) {
                    return;
                }
                partParents.add(pp);
            }
            final List<?> funcs = node.getPartitionedExpressions();
            if (funcs == null || funcs.isEmpty()) {
                return;
            }
            // one function per partition cell is required
            int nCells = 1;
            final int[] partCard = new int[partParents.size()];
            for (int i = 0; i < partParents.size(); i++) {
                partCard[i] = partParents.get(i).getExtendedStates().size();
                nCells *= partCard[i];
            }
            // The partitioned expressions must match the cells one to one. For example, partition
            // parents with 3 and 2 states need exactly 6 expressions.
            if (nCells != funcs.size()) {
                return;
            }
            cellWeights = new double[nCells];
            // With one partition parent, its marginal serves directly as the cell weights. With
            // two, their sampled joint is used, so correlated parents are weighted correctly.
            // Three or more are not handled.
            if (partParents.size() == 1) {
                final double[] partMarg = readMarginal(mds, ebn, partParents.get(0), scenarioIndex);
                if (partMarg == null || partMarg.length != nCells) {
                    return;
                }
                cellWeights = partMarg;
            } else if (partParents.size() == 2) {
                final double[][] partJoint = factorised.getParticleDiscreteJoint(ebn.getId(), scenarioIndex,
                        partParents.get(0).getId(), partParents.get(1).getId());
                if (partJoint == null || partJoint.length != partCard[0] || partJoint[0].length != partCard[1]) {
                    return;
                }
                for (int x = 0; x < partCard[0]; x++) {
                    for (int y = 0; y < partCard[1]; y++) {
                        // flat cell index: first parent outermost
                        cellWeights[(x * partCard[1]) + y] = partJoint[x][y];
                    }
                }
            } else {
                return;
            }
            for (Object fo : funcs) {
                final ExtendedNodeFunction f = (ExtendedNodeFunction) fo;
                if (f == null || f.getParameters() == null || f.getParameters().isEmpty()) {
                    return;
                }
                cellExprs.add(String.valueOf(f.getParameters().get(0)));
            }
        } else {
            final ExtendedNodeFunction fn = node.getCurrentNodeFunction();
            if (fn == null || fn.getParameters() == null || fn.getParameters().isEmpty()) {
                return;
            }
            cellExprs.add(String.valueOf(fn.getParameters().get(0)));
            cellWeights = new double[] { 1.0 };
        }
        // the node needs both a True and a False state
        final int trueIdx = stateIndex(states, "True");
        final int falseIdx = stateIndex(states, "False");
        if (trueIdx < 0 || falseIdx < 0) {
            return;
        }
        // only touch nodes with a rare outcome
        final double[] marg = readMarginal(mds, ebn, node, scenarioIndex);
        if (marg == null || marg.length != 2) {
            return;
        }
        final double nEff = factorised.getParticleEffectiveBudget(ebn.getId(), scenarioIndex);
        // This negated test also rejects NaN as well as zero or negative budgets.
        if (!(nEff > 0.0)) {
            return;
        }
        final boolean trueRare = SamplingBounds.underResolved(marg[trueIdx], nEff);
        final boolean falseRare = SamplingBounds.underResolved(marg[falseIdx], nEff);
        // The correction is attempted only when one outcome is under-resolved by the effective
        // sample budget.
        if (!trueRare && !falseRare) {
            return; // nothing rare: the sampled marginal is kept
        }
        // sample values of each continuous parent; constant samples cannot inform a tail fit
        final Map<ExtendedNode, double[]> samples = new HashMap<ExtendedNode, double[]>();
        for (ExtendedNode p : contList) {
            final double[] v = factorised.getParticleSampleValues(ebn.getId(), scenarioIndex, p.getId());
            if (v == null || v.length < 2) {
                return;
            }
            boolean constant = true;
            for (int k = 1; k < v.length && constant; k++) {
                // Stops at the first differing value. Constant samples would give a degenerate
                // tail fit.
                constant = v[k] == v[0];
            }
            if (constant) {
                return;
            }
            samples.put(p, v);
        }
        // partition-parent states per sample (for cell refinement)
        final List<int[]> partStates = new ArrayList<int[]>();
        for (ExtendedNode pp : partParents) {
            partStates.add(factorised.getParticleSampleStates(ebn.getId(), scenarioIndex, pp.getId()));
        }
        // P(True) = sum over cells of weight * P(condition | cell)
        double pTrue = 0.0;
        for (int c = 0; c < cellExprs.size(); c++) {
            final double w = cellWeights[c];
            // Zero-weight cells contribute nothing, so they are skipped before parsing. A cell
            // that could not be parsed therefore cannot abort the node when its weight is zero.
            if (w <= 0.0) {
                continue;
            }
            final String cell = cellExprs.get(c).trim();
            final String bare = cell.replace("\"", "").trim();
            // A cell whose expression is a literal True or False, quoted or not, contributes its
            // whole weight or nothing.
            if (bare.equalsIgnoreCase("True")) {
                pTrue += w;
                continue;
            }
            if (bare.equalsIgnoreCase("False")) {
                continue;
            }
            // exactly one inequality must compare a numeric constant with an evaluable expression
            double[] argVals = null;
            double threshold = 0.0;
            boolean upper = false;
            int found = 0;
            for (ComparativeConditionParser.Comparison cmp : ComparativeConditionParser.collectComparisons(cell)) {
                if (!cmp.isInequality()) {
                    continue;
                }
                final Double rhsNum = parseNum(cmp.rhs);
                final Double lhsNum = parseNum(cmp.lhs);
                final String argExpr;
                final double thr;
                final boolean up;
                // The tail direction is defined relative to the expression side. "x > 5" and "5 <
                // x" both mean the upper tail; the op is tested only by its first character.
                if (rhsNum != null && lhsNum == null) {
                    argExpr = cmp.lhs;
                    thr = rhsNum;
                    up = cmp.op.startsWith(">");
                } else if (lhsNum != null && rhsNum == null) {
                    argExpr = cmp.rhs;
                    thr = lhsNum;
                    up = cmp.op.startsWith("<");
                } else {
                    continue; // not a constant-vs-expression comparison
                }
                // An expression that is exactly a continuous parent's id reuses that parent's
                // samples. Anything else is evaluated over the samples of all continuous parents.
                final double[] vals = contParents.containsKey(argExpr)
                        ? samples.get(contParents.get(argExpr))
                        : ForwardSampler.evaluateOverSamples(argExpr, contList, node, samples);
                if (vals == null) {
                    continue; // expression cannot be evaluated over the samples
                }
                argVals = vals;
                threshold = thr;
                upper = up;
                found++;
            }
            // Zero comparisons, or two or more usable ones (such as range tests like "a > 1 && a <
            // 3"), abort the whole node, not just this cell.
            if (argVals == null || found != 1) {
                return; // no single usable comparison: keep the sampled marginal
            }
            // refine to this cell's partition-parent states when enough samples match
            double[] use = argVals;
            if (!partParents.isEmpty()) {
                // decode cell index back to (state per partition parent), first parent outermost
                final int[] counts = new int[partParents.size()];
                for (int i = 0; i < partParents.size(); i++) {
                    counts[i] = partParents.get(i).getExtendedStates().size();
                }
                final int[] want = new int[partParents.size()];
                int rem = c;
                // Inverse of the flat cell index, last parent first. For example, cell 5 with
                // counts {3,2} decodes to want {2,1}.
                for (int i = partParents.size() - 1; i >= 0; i--) {
                    want[i] = rem % counts[i];
                    rem /= counts[i];
                }
                boolean haveStates = true;
                for (int[] st : partStates) {
                    // Refinement is used only if every partition parent has a state recorded for
                    // each sample. Otherwise all samples are used.
                    if (st == null || st.length < argVals.length) {
                        haveStates = false;
                    }
                }
                if (haveStates) {
                    final List<Double> sub = new ArrayList<Double>();
                    for (int k = 0; k < argVals.length; k++) {
                        boolean match = true;
                        for (int i = 0; i < partParents.size(); i++) {
                            if (partStates.get(i)[k] != want[i]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            sub.add(Double.valueOf(argVals[k]));
                        }
                    }
                    // At least 200 matching samples are required before using the cell-specific
                    // subset. Below that, all samples are fitted, trading conditioning for
                    // stability.
                    if (sub.size() >= 200) {
                        use = new double[sub.size()];
                        for (int k = 0; k < use.length; k++) {
                            use[k] = sub.get(k).doubleValue();
                        }
                    }
                }
            }
            final double pCond = FrontierTailEstimator.analyticTail(use, threshold, upper);
            // NaN means no tail fit was possible. One failed cell abandons the whole node rather
            // than writing a partial sum.
            if (Double.isNaN(pCond)) {
                return; // no tail fit: keep the sampled marginal
            }
            pTrue += w * pCond;
        }
        // Clamped because the weights or the tail estimates can push the sum slightly outside
        // [0,1].
        pTrue = Math.max(0.0, Math.min(1.0, pTrue));
        final double newTrue = pTrue;
        final double newFalse = 1.0 - pTrue;
        // consistency check: the well-resolved outcome's sampled probability and its analytic
        // probability must agree, otherwise the sampled marginal is kept
        final double wellCounted = trueRare ? marg[falseIdx] : marg[trueIdx];
        final double wellNew = trueRare ? newFalse : newTrue;
        if (Math.abs(wellCounted - wellNew) > CONSISTENCY_TOL) {
            return; // fail open: keep the sampled marginal
        }
        final double[] out = new double[2];
        out[trueIdx] = newTrue;
        out[falseIdx] = newFalse;
        writeMarginal(mds, ebn, node, scenarioIndex, scenario, out);
    }

    private static Double parseNum(final String s) {
        if (s == null) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private static int stateIndex(final List<ExtendedState> states, final String label) {
        for (int i = 0; i < states.size(); i++) {
            if (label.equalsIgnoreCase(states.get(i).getName().getShortDescription().trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the stored probabilities in state order. Any failure while looking them up returns
     * null, which callers treat as "do not correct".
     */
    private static double[] readMarginal(final MarginalDataStore mds, final ExtendedBN e, final ExtendedNode n,
            final int scenarioIndex) {
        try {
            final List<?> d = mds.getMarginalDataItemListForNode(e, n).getMarginalDataItemAtIndex(scenarioIndex)
                    .getDataset().getDataPoints();
            final double[] v = new double[d.size()];
            for (int i = 0; i < d.size(); i++) {
                v[i] = ((DataPoint) d.get(i)).getValue();
            }
            return v;
        } catch (final Throwable t) { // NOPMD
            return null;
        }
    }

    /**
     * Replaces the scenario's dataset for the node with the given probabilities, indexed by state
     * position. If no item list is found, nothing is written.
     */
    private static void writeMarginal(final MarginalDataStore mds, final ExtendedBN ebn, final ExtendedNode node,
            final int scenarioIndex, final Scenario scenario, final double[] probs) throws Exception {
        final List states = node.getExtendedStates();
        final DataSet ds = new DataSet(node.getName(), node.getId());
        for (int s = 0; s < states.size(); s++) {
            final ExtendedState es = (ExtendedState) states.get(s);
            ds.addDataPoint(new DataPoint(es.getName().getShortDescription(), probs[s], es.getId()));
        }
        // The dataset is named after the scenario.
        ds.setName(scenario.getName());
        final MarginalDataItemList mdil = mds.getMarginalDataItemListForNodeUsingIdentifier(ebn, node);
        if (mdil == null) {
            return;
        }
        mdil.getMarginalDataItemAtIndex(scenarioIndex).setDataset(ds);
    }
}
