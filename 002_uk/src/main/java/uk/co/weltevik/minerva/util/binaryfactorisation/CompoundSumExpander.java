package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.analysis.convolution.ColumnSet;
import uk.co.weltevik.minerva.analysis.convolution.CompoundSumRunner;
import uk.co.weltevik.minerva.analysis.convolution.Convolution;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.PhaseProgress;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.NFold;

/**
 * Resolves the numeric compound-distribution functions -- {@code nFold(v, N)} and
 * {@code CompoundSum(v, N)} -- to static tables, by running the convolution and
 * replacing the node's table with the result.
 */
public final class CompoundSumExpander {

    /**
     * Set while an expansion runs on this thread, so that {@link #anyQualifies}
     * reports nothing during it.
     */
    private static final ThreadLocal<Boolean> EXPANDING = new ThreadLocal<Boolean>()
    {
        @Override
        protected Boolean initialValue()
        {
            return Boolean.FALSE;
        }
    };

    private CompoundSumExpander()
    {
    }

    /** Whether any node uses nFold or CompoundSum; always false while an expansion runs. */
    public static boolean anyQualifies(Model model)
    {
        if (EXPANDING.get())
        {
            return false;
        }
        return !collect(model).isEmpty();
    }

    /**
     * Runs every expansion and installs the results as static tables.
     * No-op when nothing qualifies.
     */
    public static void expand(Model model) throws Exception
    {
        expand(model, null);
    }

    /**
     * {@link #expand(Model)}, reporting into {@code progress} -- one step per node,
     * with the convolution's own per-column ticks as detail.
     */
    public static void expand(Model model,
                              final PhaseProgress progress) throws Exception
    {
        List<Target> targets = collect(model);
        if (targets.isEmpty())
        {
            return;
        }
        if (progress != null)
        {
            progress.setTotal(targets.size());
        }
        // The flag goes up only after the empty check, so a no-op call leaves it untouched; the
        // finally block always clears it, even when a target's error is thrown.
        EXPANDING.set(Boolean.TRUE);
        try
        {
            // Any target that could not be resolved stops the expansion.
            for (Target t : targets)
            {
                if (t.error != null)
                {
                    throw new CompoundSumExpansionException(t.error);
                }
            }

            // An nFold node with evidence at or below it is refused.
            for (Target t : targets)
            {
                if (t.compound)
                {
                    continue;
                }
                if (hasEvidenceAtOrBelow(model, t.bn, t.node))
                {
                    throw new CompoundSumExpansionException("Node '"
                            + t.node.getName().getShortDescription()
                            + "' carries nFold and has evidence at or below it. The "
                            + "severity distribution the table is built from would not "
                            + "be the one the calculation uses, so this is refused "
                            + "rather than answered wrongly.");
                }
            }

            // Withdraw the observations on the CompoundSum nodes, then put them back
            // once the tables are installed.
            List<Object[]> withdrawn = new ArrayList<Object[]>();
            for (Target t : targets)
            {
                if (!t.compound)
                {
                    continue;
                }
                List scenarios = model.getScenarioList().getScenarios();
                for (int i = 0; i < scenarios.size(); i++)
                {
                    Scenario sc = (Scenario) scenarios.get(i);
                    // A copy is iterated so the scenario's own list is not read while observations
                    // are later removed from it.
                    List obs = new ArrayList(sc.getObservations());
                    for (int j = 0; j < obs.size(); j++)
                    {
                        Observation o = (Observation) obs.get(j);
                        if (o.getConnExtendedBNId() == t.bn.getId()
                                && o.getConnExtendedNodeId() == t.node.getId())
                        {
                            // Scenario and observation are kept together so each finding can be
                            // re-added to the same scenario after the tables are installed.
                            withdrawn.add(new Object[] { sc, o });
                        }
                    }
                }
            }
            // Removal happens in a second pass, after all targets are scanned, so no scenario list
            // changes while it is being walked.
            for (Object[] w : withdrawn)
            {
                Scenario sc = (Scenario) w[0];
                Observation o = (Observation) w[1];
                sc.removeObservationsForNode(o.getConnExtendedBNId(), o.getConnExtendedNodeId(), new int[0], false);
            }

            try
            {
            // Neutralise the targets, so the model can be calculated without them.
            for (Target t : targets)
            {
                neutralise(t);
            }

            // Calculate with the targets neutralised, so the severity and frequency
            // posteriors are available to the convolution.
            if (progress != null)
            {
                progress.setPhase("Step 1 of 2 \u00b7 working out the severity distributions");
            }
            // Set before calculating so this internal calculation does not raise the
            // simulation-settings warning.
            model.SimulationSettingWarningMessage = false;
            // This calculation must follow neutralise; the targets are then detached from severity
            // and frequency and hold flat tables, so they do not feed back into the marginals read
            // next.
            model.calculate();

            for (Target t : targets)
            {
                if (progress != null)
                {
                    progress.setPhase("Building the table for \"" + t.node.getName().getShortDescription() + "\"");
                }
                if (t.compound)
                {
                    // The CompoundSum path reports its own per-column detail through the
                    // convolution listener, so no detail line is set here.
                    installCompoundSum(model, t, progress);
                    if (progress != null)
                    {
                        progress.completeOne();
                    }
                    continue;
                }
                if (progress != null)
                {
                    progress.setDetail(t.count + " copies of \"" + t.severity.getName().getShortDescription() + "\"");
                }
                // Reads the severity marginal from the calculation above; this needs no evidence
                // at or below an nFold node, which the earlier check refuses.
                DataSet severityPrior = posterior(model, t.bn, t.severity);
                DataSet result = CompoundSumRunner.fromSeverityDistribution(severityPrior, t.count, t.severity);
                if (result == null)
                {
                    throw new CompoundSumExpansionException("nFold on node '" + t.node.getName().getShortDescription() + "' produced no distribution.");
                }
                install(t, result);
                if (progress != null)
                {
                    progress.completeOne();
                }
                Logger.logIfDebug("CompoundSumExpander: expanded nFold(" + t.severity.getConnNodeId() + ", " + t.count + ") on " + t.node.getConnNodeId() + " to " + result.getDataPoints().size() + " states");
            }

            }
            finally
            {
            // Put the findings back
            for (Object[] w : withdrawn)
            {
                Scenario sc = (Scenario) w[0];
                Observation o = (Observation) w[1];
                sc.addObservation(o, false);
            }
            }
        }
        finally
        {
            EXPANDING.set(Boolean.FALSE);
        }
    }

    /** One node to resolve. Either count-constant or frequency-derived. */
    private static final class Target
    {
        ExtendedBN bn;
        ExtendedNode node;
        ContinuousEN severity;
        ContinuousEN frequency;   // non-null only for CompoundSum
        boolean compound;
        int count;                // constant-count path only
        String error;             // set when the node cannot be expanded
    }

    public static class CompoundSumExpansionException extends Exception
    {
        private static final long serialVersionUID = 1L;
        public CompoundSumExpansionException(String message) { super(message); }
    }

    private static List<Target> collect(Model model)
    {
        List<Target> found = new ArrayList<Target>();
        List bns = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < bns.size(); i++)
        {
            ExtendedBN bn = (ExtendedBN) bns.get(i);
            List nodes = bn.getExtendedNodes();
            for (int j = 0; j < nodes.size(); j++)
            {
                ExtendedNode node = (ExtendedNode) nodes.get(j);
                ExtendedNodeFunction enf = node.getExpression();
                boolean isNFold = enf != null && NFold.isNFold(enf.getName());
                boolean isCompound = enf != null && "CompoundSum".equals(enf.getName());
                if (!isNFold && !isCompound)
                {
                    // A partitioned expression may still use nFold or CompoundSum,
                    // which cannot be expanded there.
                    String partitioned = partitionedFunctionName(node);
                    if (partitioned != null)
                    {
                        Target bad = new Target();
                        bad.bn = bn;
                        bad.node = node;
                        bad.compound = "CompoundSum".equals(partitioned);
                        bad.error = partitioned
                                  + " cannot be used in a partitioned table. Node '"
                                  + node.getName().getShortDescription()
                                  + "' partitions on another node, and the generated table has "
                                  + "room for the frequency only. Put "
                                  + partitioned + " on its own node, and partition a node "
                                  + "downstream of it.";
                        found.add(bad);
                    }
                }
                else
                {
                    Target t = new Target();
                    t.bn = bn;
                    t.node = node;
                    t.compound = isCompound;
                    List params = enf.getParameters();
                    // This message names nFold even for a CompoundSum node with the wrong argument
                    // count.
                    if (params == null || params.size() != 2)
                    {
                        t.error = "nFold needs exactly two arguments, a node and a count.";
                        found.add(t);
                    }
                    else if (isCompound)
                    {
                        // CompoundSum(severity, frequency): the table becomes a
                        // function of the frequency node's state.
                        String compoundSevId = String.valueOf(params.get(0)).trim();
                        String freqId = String.valueOf(params.get(1)).trim();
                        ExtendedNode freq = bn.getExtendedNodeWithUniqueIdentifier(freqId);
                        ExtendedNode compoundSev = bn.getExtendedNodeWithUniqueIdentifier(compoundSevId);
                        if (!(freq instanceof ContinuousEN) || !(compoundSev instanceof ContinuousEN))
                        {
                            t.error = "CompoundSum needs a frequency node and a severity node in the same network; " + freqId + " / " + compoundSevId + " do not resolve.";
                            found.add(t);
                        }
                        // The frequency's states are the event counts of the convolution.
                        else if (!(freq instanceof IntegerIntervalEN))
                        {
                            t.error = "CompoundSum's frequency must be an integer node (it counts events); '"
                                + freqId + "' is " + freq.getClass().getSimpleName()
                                + ". Check the argument order -- severity comes first.";
                            found.add(t);
                        }
                        else if (!(t.node instanceof ContinuousIntervalEN))
                        {
                            t.error = "A compound sum must be a continuous interval node; '"
                                + t.node.getConnNodeId() + "' is " + t.node.getClass().getSimpleName() + ".";
                            found.add(t);
                        }
                        else
                        {
                            t.frequency = (ContinuousEN) freq;
                            t.severity = (ContinuousEN) compoundSev;
                            found.add(t);
                        }
                    }
                    else
                    {
                        // nFold(x, N): the severity node, then a constant count.
                        String sevId = String.valueOf(params.get(0)).trim();
                        ExtendedNode sev = bn.getExtendedNodeWithUniqueIdentifier(sevId);
                        if (!(sev instanceof ContinuousEN))
                        {
                            t.error = "nFold's first argument must name a continuous node in the same network; '" + sevId + "' does not.";
                            found.add(t);
                        }
                        else
                        {
                            // The count must be a constant whole number of copies.
                            String countText = String.valueOf(params.get(1)).trim();
                            double count;
                            try
                            {
                                count = constantCount(t.node, countText);
                            }
                            catch (Exception ce)
                            {
                                t.error = "nFold's count must be a constant, and '" + countText + "' could not be evaluated as one. A count that varies is a compound sum, which is a different function with the frequency node as a real parent.";
                                found.add(t);
                                // Skips the whole-number check, since count has no value here.
                                continue;
                            }
                            // Math.rint leaves whole values unchanged, so 3.0 passes and 2.5 is
                            // refused; a whole number is then cast to int, so 4 becomes a count of
                            // 4.
                            if (count != Math.rint(count))
                            {
                                t.error = "nFold's count must be a whole number of copies; '" + countText + "' evaluates to " + count + ".";
                                found.add(t);
                            }
                            else
                            {
                                t.count = (int) count;
                                t.severity = (ContinuousEN) sev;
                                found.add(t);
                            }
                        }
                    }

                }
            }
        }
        return found;
    }

    /**
     * Names the compound function used in one of the node's partitioned expressions,
     * or {@code null}.
     */
    private static String partitionedFunctionName(ExtendedNode node)
    {
        java.util.List parts = node.getPartitionedExpressions();
        if (parts == null)
        {
            return null;
        }
        for (int i = 0; i < parts.size(); i++)
        {
            Object o = parts.get(i);
            if (o instanceof ExtendedNodeFunction)
            {
                String name = ((ExtendedNodeFunction) o).getName();
                if (NFold.isNFold(name))
                {
                    return "nFold";
                }
                if ("CompoundSum".equals(name))
                {
                    return "CompoundSum";
                }
            }
        }
        return null;
    }

    /**
     * Reads the count as a number literal, or else evaluates it as an expression over
     * the node's expression variables; it must come out as a finite number.
     */
    private static double constantCount(ExtendedNode node, String text) throws Exception
    {
        try
        {
            // A plain literal such as "3" or "2.0" is taken directly without building a parser.
            return Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            // not a literal, so it may still be a constant -- 2*2, pi, 1-0.5
        }
        ExpressionParser parser = new ExpressionParser();
        // Lets the count name the node's own expression variables, which must themselves be
        // constant.
        if (node.getExpressionVariables() != null)
        {
            parser.addVariableVars(node.getExpressionVariables().getVariables());
        }
        parser.parse(text);
        Object result = parser.evaluate();
        if (!(result instanceof Number))
        {
            throw new CompoundSumExpansionException("'" + text + "' does not evaluate to a number.");
        }
        double value = ((Number) result).doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            throw new CompoundSumExpansionException("'" + text + "' evaluates to " + value + ".");
        }
        return value;
    }

    /**
     * Whether {@code node} or any node below it has an observation in any scenario.
     */
    private static boolean hasEvidenceAtOrBelow(Model model, ExtendedBN bn, ExtendedNode node) throws ExtendedBNException
    {
        List frontier = new ArrayList();
        frontier.add(node);
        List seen = new ArrayList();
        while (!frontier.isEmpty())
        {
            ExtendedNode n = (ExtendedNode) frontier.remove(frontier.size() - 1);
            // Nodes are tracked by connection id so a node reached along two paths is visited once
            // and the walk ends on a diamond-shaped graph.
            if (seen.contains(n.getConnNodeId()))
            {
                continue;
            }
            seen.add(n.getConnNodeId());
            if (isObserved(model, bn, n))
            {
                return true;
            }
            // Depth-first: the last node added is taken next; order does not matter because any
            // observed node returns true.
            frontier.addAll(bn.getChildNodes(n));
        }
        return false;
    }

    /** Whether the scenario list holds an observation for the node. */
    private static boolean isObserved(Model model, ExtendedBN bn, ExtendedNode node)
    {
        // No scenario list means no evidence at all.
        if (model.getScenarioList() == null)
        {
            return false;
        }
        List scenarios = model.getScenarioList().getScenarios();
        for (int i = 0; i < scenarios.size(); i++)
        {
            List obs = ((Scenario) scenarios.get(i)).getObservations();
            for (int j = 0; j < obs.size(); j++)
            {
                Observation o = (Observation) obs.get(j);
                if (o.getConnExtendedBNId() == bn.getId()
                        && o.getConnExtendedNodeId() == node.getId())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detaches the target from its severity (and frequency) node and gives it a flat
     * two-state placeholder table. Throws the target's error, if it has one.
     */
    private static void neutralise(Target t) throws Exception
    {
        // This repeats the check made at the start of expand, so neutralise refuses an unresolved
        // target even if called alone.
        if (t.error != null)
        {
            throw new CompoundSumExpansionException(t.error);
        }
        // Sever the arcs from the severity and, for CompoundSum, the frequency node;
        // a failure to remove one is ignored.
        try { t.bn.removeRelationship(t.severity, t.node, false); } catch (Exception ignore) { }
        if (t.frequency != null)
        {
            try { t.bn.removeRelationship(t.frequency, t.node, false); } catch (Exception ignore) { }
        }

        // Flat placeholder: [0, 10) and [10, infinity), equal probability.
        DataSet placeholder = new DataSet();
        // Two states with 0.5 each; the values only need to form a valid table until the real one
        // replaces it.
        placeholder.addIntervalDataPoint(0.0, 10.0);
        placeholder.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
        List pts = placeholder.getDataPoints();
        for (int i = 0; i < pts.size(); i++)
        {
            ((DataPoint) pts.get(i)).setValue(1.0 / pts.size());
        }
        setStatic(t.node, t.bn, placeholder);
    }

    /**
     * Installs P(S|N) for a CompoundSum node: the frequency node becomes its parent,
     * with one convolved column per frequency state, taken at that state's midpoint.
     */
    private static void installCompoundSum(Model model, final Target t,
                                           final PhaseProgress progress) throws Exception
    {
        final PhaseProgress pp = progress;
        CompoundSumRunner.Result r = CompoundSumRunner.compute(model, t.bn,
            t.frequency.getConnNodeId(), t.severity.getConnNodeId(),
            "", null, true, true, false,
            pp == null ? null : new Convolution.ColumnListener()
            {
                @Override
                public void column(int done, int total, int n)
                {
                    // done is zero-based, so it is shown plus one, as in 1 of 12 for the first
                    // column.
                    pp.setDetail("event count " + n + "  (" + (done + 1) + " of " + total + ")");
                }
            });

        // Columns in state order, at the frequency states' midpoints.
        List<Integer> ns = new ArrayList<Integer>();
        List fpts = r.frequency.getDataPoints();
        for (int i = 0; i < fpts.size(); i++)
        {
            DataPoint dp = (DataPoint) fpts.get(i);
            if (dp instanceof IntervalDataPoint)
            {
                IntervalDataPoint idp = (IntervalDataPoint) dp;
                // The midpoint is truncated to int, so a state [2, 3) gives 2 and [0, 1) gives 0;
                // that count must be a key of r.columns or the exception below is raised.
                ns.add((int) ((idp.getIntervalLowerBound() + idp.getIntervalUpperBound()) / 2.0));
            }
        }
        int[] counts = new int[ns.size()];
        DataSet[] cols = new DataSet[ns.size()];
        for (int i = 0; i < ns.size(); i++)
        {
            counts[i] = ns.get(i).intValue();
            // Two states whose midpoints truncate to the same count get the same column.
            cols[i] = r.columns.get(ns.get(i));
            if (cols[i] == null)
            {
                throw new CompoundSumExpansionException("No column for frequency state n=" + counts[i] + " on node " + t.node.getName().getShortDescription() + ".");
            }
        }

        // Pin the frequency node to the states the columns were computed for.
        pinFrequency(t.frequency, t.bn, r.frequency);

        ColumnSet cs = ColumnSet.build(counts, cols);

        // Rebin to at most about 50 states, merging every step fine bins into one.
        double[] fine = cs.grid();
        // With 230 fine bins, step is 5 and keep is 46; with 40 bins, step is 1 and every bin is
        // kept.
        int step = Math.max(1, (int) Math.ceil(cs.bins() / 50.0));
        // Ceiling division, so a partial final group still gets a state of its own.
        int keep = (cs.bins() + step - 1) / step;
        double[] target = new double[keep + 1];
        for (int i = 0; i < keep; i++)
        {
            target[i] = fine[i * step];
        }
        // The last edge is the grid's upper end, so the merged states cover the full range even
        // when the last group is short.
        target[keep] = fine[cs.bins()];
        double[][] byColumn = cs.rebin(target);

        DataSet states = new DataSet();
        for (int i = 0; i < keep; i++)
        {
            states.addIntervalDataPoint(target[i], target[i + 1]);
        }

        for (int i = 0; i < keep; i++)
        {
            ((DataPoint) states.getDataPoints().get(i)).setValue(0.0);
        }
        if (t.node instanceof ContinuousEN)
        {
            ((ContinuousEN) t.node).setDynamicallyDiscretisable(false);
        }
        t.node.setFunctionMode(0);
        t.node.createExtendedStates(states);

        // The parent is added after the states are created, so the table below has one column per
        // frequency state and keep rows.
        t.node.addParent(t.frequency);

        // One normalised column per frequency state; an empty column becomes uniform.
        double[][] npt = new double[counts.length][keep];
        for (int c = 0; c < counts.length; c++)
        {
            double sum = 0.0;
            for (int b = 0; b < keep; b++)
            {
                sum += byColumn[c][b];
            }
            for (int b = 0; b < keep; b++)
            {
                // Each column sums to 1; a column whose mass falls outside the grid gets 1/keep
                // per state instead of dividing by zero.
                npt[c][b] = sum > 0 ? byColumn[c][b] / sum : 1.0 / keep;
            }
        }
        // Compiling before writing the table makes the new parent and states take effect so the
        // table has the shape setNPTForSingleModelParentNode expects.
        t.bn.getConnBN().compile();

        t.node.setNPTForSingleModelParentNode(npt, t.frequency, false);
        Logger.logIfDebug("CompoundSumExpander: installed P(S|N) on " + t.node.getConnNodeId()
            + " -- " + counts.length + " frequency states x " + keep + " states");

    }

    /** Installs a DataSet as a node's static table and recompiles. */
    private static void install(Target t, DataSet result) throws Exception
    {
        setStatic(t.node, t.bn, result);
    }

    /**
     * Gives the node the data's states, recompiles, and writes the data as its table.
     */
    private static void setStatic(ExtendedNode node, ExtendedBN bn, uk.co.weltevik.minerva.util.model.DataSet data) throws Exception
    {
        // Turned off so later discretisation does not replace the states being installed.
        if (node instanceof ContinuousEN)
        {
            ((ContinuousEN) node).setDynamicallyDiscretisable(false);
        }
        node.setFunctionMode(0);
        node.createExtendedStates(data);
        // Compiling before touchTable lets the written table match the new states.
        bn.getConnBN().compile();
        bn.getConnBN().touchTable(node.getConnNodeId(), data.getAsDoubles(), true);
    }

    /**
     * Fixes the frequency node's states to the given data. A node with parents keeps
     * its expression and has its table regenerated at those states, so it must have an
     * expression or partitioned expressions; a parentless node gets the data as a
     * static table.
     */
    private static void pinFrequency(ExtendedNode node, ExtendedBN bn, DataSet data) throws Exception
    {
        java.util.List parents = bn.getParentNodes(node);

        if (parents != null && !parents.isEmpty())
        {
            boolean hasPartitioned = node.getPartitionedExpressions() != null
                    && !node.getPartitionedExpressions().isEmpty();
            if (node.getExpression() == null && !hasPartitioned)
            {
                throw new CompoundSumExpansionException("The frequency node '"
                    + node.getName().getShortDescription() + "' has parents but no expression, "
                    + "so its table cannot be regenerated at the discretisation the compound sum "
                    + "needs. Give it an expression, or remove its parents.");
            }

            if (node instanceof ContinuousEN)
            {
                ((ContinuousEN) node).setDynamicallyDiscretisable(false);
            }
            // States are fixed before regenerating, so the expression is evaluated at exactly the
            // states the columns were computed for.
            node.createExtendedStates(data);
            bn.getConnBN().compile();
            bn.regenerateNPT(node);
            return;
        }
        setStatic(node, bn, data);
    }

    /**
     * The first marginal held for the node, as a DataSet.
     */
    private static DataSet posterior(Model model, ExtendedBN bn, ExtendedNode node)
    {
        MarginalDataItemList list
            = model.getMarginalDataStore().getMarginalDataItemListForNode(bn, node);
        // Takes the first marginal only; a node with no stored marginal is not handled here.
        return list.getMarginalDataItemAtIndex(0).getDataset();
    }

}
