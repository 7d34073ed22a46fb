/*
 * Replaces every network node whose own expression is pointAvailability with a fixed table holding
 * its computed availability. collect scans all networks and builds one Target per such node,
 * recording validation problems in Target.error instead of throwing. expand throws the first
 * recorded error and refuses any target with evidence at or below it, both before changing the
 * model. It then detaches each target from its argument nodes, runs model.calculate() once, reads
 * the time-to-failure, time-to-repair and optional time marginals, and installs either a narrow
 * table around one value or a histogram over availability. The thread-local EXPANDING flag is true
 * throughout, so anyQualifies answers false for the nested calculation.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.PhaseProgress;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.PointAvailability;

public final class PointAvailabilityExpander {

    public static class PointAvailabilityExpansionException extends Exception {

        private static final long serialVersionUID = 1L;

        public PointAvailabilityExpansionException(String message) { super(message); }
    }

    /**
     * Step count passed to PointAvailability.availability and availabilityProfile; in
     * availabilityDistribution each profile step spans tMax / GRID time units.
     */
    private static final int GRID = 2000;

    // Set while an expansion is running so that the nested calculate() does not expand again.
    private static final ThreadLocal<Boolean> EXPANDING = new ThreadLocal<Boolean>() {
        @Override protected Boolean initialValue() { return Boolean.FALSE; }
    };

    private PointAvailabilityExpander() { }

    public static boolean anyQualifies(Model model) {
        // While expand runs on this thread the answer is false whatever the model holds; otherwise
        // any Target counts, including one that carries only an error.
        if (EXPANDING.get().booleanValue()) return false;
        return !collect(model).isEmpty();
    }

    public static void expand(Model model) throws Exception {
        expand(model, null);
    }

    public static void expand(Model model, PhaseProgress progress) throws Exception {
        List<Target> targets = collect(model);
        if (targets.isEmpty()) return;
        // The total counts error-carrying targets too, but those make the next loop throw before
        // any step completes.
        if (progress != null) progress.setTotal(targets.size());
        // All validation errors are raised before any model change, so a failure here leaves the
        // model as it was.
        for (Target t : targets) {
            if (t.error != null) throw new PointAvailabilityExpansionException(t.error);
        }
        // The evidence check walks each target's descendants and also runs before any change.
        for (Target t : targets) {
            if (hasEvidenceAtOrBelow(model, t.bn, t.node)) {
                throw new PointAvailabilityExpansionException("Node '"
                        + t.node.getName().getShortDescription() + "' carries pointAvailability and has "
                        + "evidence at or below it. Point availability reports P(up at t) as a fixed value, "
                        + "which has no likelihood to condition on, so this is refused. Use the particle "
                        + "engine if you need to observe a downstream quantity.");
            }
        }

        // The finally block clears the flag even when calculate() or an install throws.
        EXPANDING.set(Boolean.TRUE);
        try {
            // Every target is detached and given a placeholder table first, so a single
            // calculate() yields the input marginals for all targets at once.
            for (Target t : targets) neutralise(t);

            if (progress != null) progress.setPhase("Step 1 of 2 · working out the time-to-failure and time-to-repair distributions");
            model.SimulationSettingWarningMessage = false;
            model.calculate();

            for (Target t : targets) {
                if (progress != null) progress.setPhase("Working out point availability for \""
                        + t.node.getName().getShortDescription() + "\"");
                // The marginals come from the marginal store that the calculate() above filled, so
                // they must be read after it.
                DataSet ttfMarginal = posterior(model, t.bn, t.ttf);
                DataSet ttrMarginal = posterior(model, t.bn, t.ttr);

                // A time node yields a distribution over availability; otherwise the constant
                // t.time yields a single value.
                if (t.timeNode != null) {
                    DataSet dist = availabilityDistribution(posterior(model, t.bn, t.timeNode), ttfMarginal, ttrMarginal);
                    installDistribution(t, dist);
                    Logger.logIfDebug("PointAvailabilityExpander: A(distribution over "
                            + t.timeNode.getConnNodeId() + ") on " + t.node.getConnNodeId());
                } else {
                    double a = availability(t.time, ttfMarginal, ttrMarginal);
                    install(t, a);
                    Logger.logIfDebug("PointAvailabilityExpander: A(" + t.time + ") = " + a
                            + " on " + t.node.getConnNodeId());
                }
                if (progress != null) progress.completeOne();
            }
        } finally {
            EXPANDING.set(Boolean.FALSE);
        }
    }

    /**
     * Results follow the order of networks and their nodes. A node using pointAvailability only
     * inside partitioned expressions becomes an error-only Target. Fewer than three parameters, an
     * argument node that fails resolveDistribution, or a time that is neither a node nor a
     * constant also produce a Target with its error set.
     */
    private static List<Target> collect(Model model) {
        List<Target> found = new ArrayList<Target>();
        List bns = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < bns.size(); i++) {
            ExtendedBN bn = (ExtendedBN) bns.get(i);
            List nodes = bn.getExtendedNodes();
            for (int j = 0; j < nodes.size(); j++) {
                ExtendedNode node = (ExtendedNode) nodes.get(j);
                ExtendedNodeFunction enf = node.getExpression();
                boolean here = enf != null && PointAvailability.isPointAvailability(enf.getName());
                if (!here) {
                    if (partitionedPointAvailability(node)) {
                        Target bad = new Target();
                        bad.bn = bn; bad.node = node;
                        bad.error = "pointAvailability cannot be used in a partitioned "
                                + "table. Put it on its own node ('" + node.getName().getShortDescription()
                                + "'), and partition a node downstream of it.";
                        found.add(bad);
                    }
                    continue;
                }
                Target t = new Target();
                t.bn = bn; t.node = node;
                List params = enf.getParameters();
                if (params == null || params.size() < 3) {
                    t.error = "pointAvailability needs three arguments: a time-to-failure node, a time-to-repair node and a time.";
                    found.add(t);
                    continue;
                }
                // Both arguments are resolved before the error check, so if both fail, the
                // time-to-repair message overwrites the time-to-failure one.
                t.ttf = resolveDistribution(bn, String.valueOf(params.get(0)).trim(), "time-to-failure", t);
                t.ttr = resolveDistribution(bn, String.valueOf(params.get(1)).trim(), "time-to-repair", t);
                if (t.error != null) { found.add(t); continue; }

                String timeArg = String.valueOf(params.get(2)).trim();
                // The third argument counts as a node whenever an id in the same network matches
                // it; only otherwise is it evaluated as a constant.
                if (bn.getExtendedNodeWithUniqueIdentifier(timeArg) != null) {
                    t.timeNode = resolveDistribution(bn, timeArg, "time", t);
                    if (t.error != null) { found.add(t); continue; }
                } else {
                    try {
                        // The constant may be a plain number or an expression over the node's
                        // expression variables.
                        t.time = constant(node, timeArg);
                    } catch (Exception ce) {
                        t.error = "pointAvailability's time (third argument, '" + params.get(2)
                                + "') must be a constant or name a distribution node. A time that "
                                + "varies by PARENT state is a per-state availability; use the particle "
                                + "engine for that.";
                        found.add(t);
                        continue;
                    }
                }
                found.add(t);
            }
        }
        return found;
    }

    /**
     * Accepts only a ContinuousEN that has an expression and a function mode other than 0 or 2;
     * setStatic in this class puts nodes into mode 0, so an already installed table is refused. On
     * failure it sets t.error and returns null.
     */
    private static ContinuousEN resolveDistribution(ExtendedBN bn, String ref, String role, Target t) {
        ExtendedNode n = bn.getExtendedNodeWithUniqueIdentifier(ref);
        if (!(n instanceof ContinuousEN)) {
            t.error = "pointAvailability's " + role + " argument must name a continuous node in "
                    + "the same network; '" + ref + "' does not.";
            return null;
        }
        if (n.getExpression() == null || n.getFunctionMode() == 2 || n.getFunctionMode() == 0) {
            t.error = "pointAvailability's " + role + " node '" + n.getName().getShortDescription()
                    + "' must be a simple distribution (an expression, not a partitioned or "
                    + "hand-authored table).";
            return null;
        }
        return (ContinuousEN) n;
    }

    /**
     * Wraps both marginals as TimeDist adapters backed by massInInterval and survivalOf and
     * delegates to PointAvailability.availability with GRID steps.
     */
    private static double availability(final double time, final DataSet ttf, final DataSet ttr) {
        PointAvailability.TimeDist a = new PointAvailability.TimeDist() {
            public double mass(double lo, double hi) { return massInInterval(ttf, lo, hi); }
            public double survival(double t) { return survivalOf(ttf, t); }
        };
        PointAvailability.TimeDist b = new PointAvailability.TimeDist() {
            public double mass(double lo, double hi) { return massInInterval(ttr, lo, hi); }
            public double survival(double t) { return survivalOf(ttr, t); }
        };
        return PointAvailability.availability(time, a, b, GRID);
    }

    /**
     * Computes an availability profile over [0, tMax], then pushes the time marginal through it.
     * Each time interval is sampled at SUB evenly spaced midpoints. Each sample's interpolated
     * availability goes into one of AB equal-width bins on [0, 1] with weight p / SUB. Empty bins
     * at either end are dropped and the rest are normalised.
     */
    private static DataSet availabilityDistribution(
            DataSet timeMarg, final DataSet ttf, final DataSet ttr) throws Exception {
        double tMax = maxUpperBound(timeMarg);
        // With no finite upper bound above zero, including an empty marginal or NaN, all mass goes
        // into one bin just below 1.
        if (!(tMax > 0)) {
            DataSet ds = new DataSet();
            ds.addIntervalDataPoint(0.9995, 1.0);
            ((DataPoint) ds.getDataPoints().get(0)).setValue(1.0);
            return ds;
        }
        PointAvailability.TimeDist a = new PointAvailability.TimeDist() {
            public double mass(double lo, double hi) { return massInInterval(ttf, lo, hi); }
            public double survival(double t) { return survivalOf(ttf, t); }
        };
        PointAvailability.TimeDist b = new PointAvailability.TimeDist() {
            public double mass(double lo, double hi) { return massInInterval(ttr, lo, hi); }
            public double survival(double t) { return survivalOf(ttr, t); }
        };

        int G = GRID;
        double[] profile = PointAvailability.availabilityProfile(tMax, a, b, G);
        // Dividing a time by h gives a fractional profile index: with tMax 1000 and GRID 2000, h
        // is 0.5, so time 10.25 maps to index 20.5.
        double h = tMax / G;

        final int AB = 200;
        final int SUB = 8;
        double[] hist = new double[AB];
        List pts = timeMarg.getDataPoints();
        for (int i = 0; i < pts.size(); i++) {
            Object o = pts.get(i);
            if (!(o instanceof IntervalDataPoint)) continue;
            IntervalDataPoint idp = (IntervalDataPoint) o;
            double a0 = idp.getIntervalLowerBound(), b0 = idp.getIntervalUpperBound();
            double p = idp.getValue();
            // Zero-weight, unbounded or reversed intervals add nothing.
            if (p <= 0 || Double.isInfinite(a0) || Double.isInfinite(b0) || b0 < a0) continue;
            double lo = Math.max(0.0, a0);
            // The interval is clipped to [0, tMax], and hi never falls below lo; an interval
            // wholly below zero collapses to the point 0.
            double hi = Math.max(lo, Math.min(tMax, b0));
            for (int s = 0; s < SUB; s++) {
                // With SUB 8 and interval [0, 80], samples fall at 5, 15, …, 75; a zero-width
                // interval puts all eight samples at lo.
                double tm = (hi > lo) ? lo + (hi - lo) * ((s + 0.5) / SUB) : lo;
                double val = interp(profile, tm / h);
                // Example: availability 0.973 gives 194.6, which floors to bin 194, i.e. [0.97,
                // 0.975); exactly 1.0 gives 200 and is clamped to the last bin.
                int k = (int) Math.floor(val * AB);
                if (k < 0) k = 0;
                if (k >= AB) k = AB - 1;
                hist[k] += p / SUB;
            }
        }

        double total = 0.0;
        for (int k = 0; k < AB; k++) total += hist[k];
        // If every bin is empty, total becomes 1, both bounds settle on the last bin, and a single
        // bin of value 0 is emitted.
        if (total <= 0) total = 1.0;
        int kLo = 0, kHi = AB - 1;
        while (kLo < AB - 1 && hist[kLo] <= 0) kLo++;
        while (kHi > kLo && hist[kHi] <= 0) kHi--;

        DataSet ds = new DataSet();
        for (int k = kLo; k <= kHi; k++)
            ds.addIntervalDataPoint((double) k / AB, (double) (k + 1) / AB);
        // Index k - kLo maps each kept bin to the point added for it in the loop above.
        List out = ds.getDataPoints();
        for (int k = kLo; k <= kHi; k++)
            ((DataPoint) out.get(k - kLo)).setValue(hist[k] / total);
        return ds;
    }

    private static void installDistribution(Target t, DataSet dist) throws Exception {
        setStatic(t.node, t.bn, dist);
    }

    /**
     * Linear interpolation between neighbouring profile entries, clamped to the first and last
     * entry; index 20.5 averages entries 20 and 21.
     */
    private static double interp(double[] profile, double idx) {
        if (idx <= 0) return profile[0];
        int last = profile.length - 1;
        if (idx >= last) return profile[last];
        int i = (int) Math.floor(idx);
        double frac = idx - i;
        return profile[i] * (1.0 - frac) + profile[i + 1] * frac;
    }

    /**
     * Largest finite interval upper bound in the dataset, never below 0; points that are not
     * intervals are ignored.
     */
    private static double maxUpperBound(DataSet ds) {
        double max = 0.0;
        List pts = ds.getDataPoints();
        for (int i = 0; i < pts.size(); i++) {
            Object o = pts.get(i);
            if (o instanceof IntervalDataPoint) {
                double b = ((IntervalDataPoint) o).getIntervalUpperBound();
                if (!Double.isInfinite(b) && b > max) max = b;
            }
        }
        return max;
    }

    /**
     * Each finite bin's value is spread evenly over its width, and the share overlapping [lo, hi]
     * is counted. A zero-width, reversed or unbounded bin counts in full only when it lies wholly
     * inside [lo, hi]. Example: a bin [0, 10] of value 0.4 queried over [5, 20] overlaps by 5 and
     * adds 0.2.
     */
    private static double massInInterval(DataSet ds, double lo, double hi) {
        if (!(hi > lo)) return 0.0;
        double mass = 0.0;
        List pts = ds.getDataPoints();
        for (int i = 0; i < pts.size(); i++) {
            Object o = pts.get(i);
            if (!(o instanceof IntervalDataPoint)) continue;
            IntervalDataPoint idp = (IntervalDataPoint) o;
            double a = idp.getIntervalLowerBound(), b = idp.getIntervalUpperBound();
            if (b <= a || Double.isInfinite(a) || Double.isInfinite(b)) {
                if (a >= lo && b <= hi) mass += idp.getValue();
                continue;
            }
            double overlap = Math.min(hi, b) - Math.max(lo, a);
            if (overlap > 0) mass += idp.getValue() * (overlap / (b - a));
        }
        return mass;
    }

    /**
     * Survival is one minus the mass on [0, t], clamped to [0, 1]; mass below zero is never
     * subtracted.
     */
    private static double survivalOf(DataSet ds, double t) {
        if (t <= 0) return 1.0;
        double s = 1.0 - massInInterval(ds, 0.0, t);
        if (s < 0) s = 0; if (s > 1) s = 1;
        return s;
    }

    /**
     * Two bins of width d meet at a, each with weight 0.5. d is min(a, 1 - a) clamped to [1e-5,
     * 0.0005]: a = 0.95 gives d = 0.0005, and a = 0.9998 gives d = 0.0002, so the bins are
     * [0.9996, 0.9998] and [0.9998, 1.0].
     */
    private static void install(Target t, double a) throws Exception {
        double d = Math.min(0.0005, Math.max(1e-5, Math.min(a, 1.0 - a)));
        DataSet ds = new DataSet();
        ds.addIntervalDataPoint(a - d, a);
        ds.addIntervalDataPoint(a, a + d);
        List pts = ds.getDataPoints();
        ((DataPoint) pts.get(0)).setValue(0.5);
        ((DataPoint) pts.get(1)).setValue(0.5);
        setStatic(t.node, t.bn, ds);
    }

    /**
     * Failures to remove a link are ignored. The even two-bin table on [0, 1] leaves the node
     * independent of its former argument nodes during the calculate() that follows.
     */
    private static void neutralise(Target t) throws Exception {
        if (t.error != null) throw new PointAvailabilityExpansionException(t.error);
        try { t.bn.removeRelationship(t.ttf, t.node, false); } catch (Exception ignore) { }
        try { t.bn.removeRelationship(t.ttr, t.node, false); } catch (Exception ignore) { }
        if (t.timeNode != null) {
            try { t.bn.removeRelationship(t.timeNode, t.node, false); } catch (Exception ignore) { }
        }
        DataSet placeholder = new DataSet();
        placeholder.addIntervalDataPoint(0.0, 0.5);
        placeholder.addIntervalDataPoint(0.5, 1.0);
        List pts = placeholder.getDataPoints();
        for (int i = 0; i < pts.size(); i++) ((DataPoint) pts.get(i)).setValue(1.0 / pts.size());
        setStatic(t.node, t.bn, placeholder);
    }

    /**
     * Disables dynamic discretisation on continuous nodes, sets function mode 0, and rebuilds
     * states from data. It then compiles the connected network before writing data's values as the
     * node's table.
     */
    private static void setStatic(ExtendedNode node, ExtendedBN bn, DataSet data) throws Exception {
        if (node instanceof ContinuousEN) {
            ((ContinuousEN) node).setDynamicallyDiscretisable(false);
        }
        node.setFunctionMode(0);
        node.createExtendedStates(data);
        bn.getConnBN().compile();
        bn.getConnBN().touchTable(node.getConnNodeId(), data.getAsDoubles(), true);
    }

    /**
     * Takes the first marginal item stored for the node, so a calculation must already have
     * populated the store.
     */
    private static DataSet posterior(Model model, ExtendedBN bn, ExtendedNode node) {
        MarginalDataItemList list = model.getMarginalDataStore()
                .getMarginalDataItemListForNode(bn, node);
        return list.getMarginalDataItemAtIndex(0).getDataset();
    }

    /**
     * True when any partitioned expression of the node is a pointAvailability function; no
     * partitions means false.
     */
    private static boolean partitionedPointAvailability(ExtendedNode node) {
        List parts = node.getPartitionedExpressions();
        if (parts == null) return false;
        for (int i = 0; i < parts.size(); i++) {
            Object o = parts.get(i);
            if (o instanceof ExtendedNodeFunction
                    && PointAvailability.isPointAvailability(((ExtendedNodeFunction) o).getName())) return true;
        }
        return false;
    }

    /**
     * A plain number parses directly, e.g. "8760". Anything else is parsed and evaluated with the
     * node's expression variables. A non-numeric, NaN or infinite result throws.
     */
    private static double constant(ExtendedNode node, String text) throws Exception {
        try { return Double.parseDouble(text.trim()); } catch (NumberFormatException e) { }
        ExpressionParser parser = new ExpressionParser();
        if (node.getExpressionVariables() != null) parser.addVariableVars(node.getExpressionVariables().getVariables());
        parser.parse(text);
        Object result = parser.evaluate();
        if (!(result instanceof Number)) {
            throw new PointAvailabilityExpansionException("'" + text + "' does not evaluate to a number.");
        }
        double value = ((Number) result).doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new PointAvailabilityExpansionException("'" + text + "' evaluates to " + value + ".");
        }
        return value;
    }

    /**
     * Depth-first walk over the node and its descendants; seen holds connection node ids so a
     * shared descendant is checked once. It returns true at the first observed node.
     */
    private static boolean hasEvidenceAtOrBelow(Model model, ExtendedBN bn, ExtendedNode node)
            throws ExtendedBNException {
        List frontier = new ArrayList();
        frontier.add(node);
        List seen = new ArrayList();
        while (!frontier.isEmpty()) {
            ExtendedNode nn = (ExtendedNode) frontier.remove(frontier.size() - 1);
            if (seen.contains(nn.getConnNodeId())) continue;
            seen.add(nn.getConnNodeId());
            if (isObserved(model, bn, nn)) return true;
            frontier.addAll(bn.getChildNodes(nn));
        }
        return false;
    }

    /**
     * A node counts as observed if any observation in any scenario matches both its network id and
     * node id; with no scenario list it is never observed.
     */
    private static boolean isObserved(Model model, ExtendedBN bn, ExtendedNode node) {
        if (model.getScenarioList() == null) return false;
        List scenarios = model.getScenarioList().getScenarios();
        for (int i = 0; i < scenarios.size(); i++) {
            List obs = ((Scenario) scenarios.get(i)).getObservations();
            for (int j = 0; j < obs.size(); j++) {
                Observation o = (Observation) obs.get(j);
                if (o.getConnExtendedBNId() == bn.getId()
                        && o.getConnExtendedNodeId() == node.getId()) return true;
            }
        }
        return false;
    }

    /**
     * A non-null error marks the target invalid. When timeNode is null, the constant time applies.
     */
    private static final class Target {
        ExtendedBN bn;
        ExtendedNode node;
        ContinuousEN ttf;
        ContinuousEN ttr;
        ContinuousEN timeNode;
        double time;
        String error;
    }
}
