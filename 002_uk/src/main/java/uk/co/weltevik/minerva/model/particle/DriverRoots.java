package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.ComparativeConditionParser;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.MultinomialLogit;
import uk.co.weltevik.minerva.util.nptgenerator.Probit;

/**
 * Installs NPTs for categorical readers of continuous parents into a discrete copy of the network: each
 * reader's continuous parents become binned driver axes, joint axes or conditioned axes.
 **/
final class DriverRoots {

    static final int MAX_CELLS = 16384;

    static final int LATTICE = 1024;

    static final int MAX_ROOTS = 8;

    static final int MAX_DRIVERS = 2;

    static final int SUB = 32;

    static final int SMOOTH_BINS = 32;

    static final int JOINT_GRID = 8;

    static final int MAX_EVALS = 400_000;

    static final int THIN = 10;

    private DriverRoots() {
    }

    /**
     * One binned axis in the discrete copy. It is either exact (a family, a sum of parts, or
     * per-category families) or sampled (sorted finite samples in values). Its lo and hi bound the
     * outer bins.
     */
    private static final class Driver {

        final ExtendedNode src;

        final String family;

        final double[] params;

        final double[] values;

        double lo;

        double hi;

        final TreeSet<Double> cuts = new TreeSet<Double>();

        boolean smooth;

        boolean thin;

        boolean blocked;

        boolean folded;

        double[] edges;

        double[] masses; // per bin, sums to 1

        ExtendedNode dnode;

        // Sum state: the sum's own distribution on a lattice.
        List<Driver> parts;

        List<Double> partCoef;

        double partIntercept;

        double[] latVals;

        double[] latCum;

        GateAlgebra.Grid pairGrid;

        // Parts a sum axis conditions on, and the axis a sampled axis conditions on.
        final List<Driver> condParts = new ArrayList<Driver>();

        Driver condOn;

        double[] rawA;

        /**
         * rawA and rawB are row-paired finite draws of condOn and this axis, with at least 64
         * rows; conditionedTable counts them per bin pair.
         */
        double[] rawB; // paired draws: rawB | rawA

        // Categorical-parented exact axis.
        List<ExtendedNode> catAxes; // the categoricals the axis conditions on

        String[] cellFam; // exact family per cell

        double[][] cellPar; // its parameters (numeric)

        Driver(ExtendedNode src, String family, double[] params, double[] values, double lo, double hi) {
            this.src = src;
            this.family = family;
            this.params = params;
            this.values = values;
            this.lo = lo;
            this.hi = hi;
        }

        /**
         * Exact means the CDF comes from a law rather than from samples: a family, a sum, or a
         * categorical-parented axis.
         */
        boolean exact() {
            return family != null || parts != null || catAxes != null;
        }

        boolean isSum() {
            return parts != null;
        }

        int bins() {
            // Needs edges, which are set only after binning in install; calling it before then
            // throws.
            return edges.length - 1;
        }

        /**
         * The CDF used to turn bin edges into masses and to pick quantiles. A sum reads its pair
         * quadrature or lattice; a categorical-parented axis reads the equal-weight mixture of its
         * cells; a family reads its exact law; an empirical axis reads the fraction of sorted
         * samples at or below x.
         */
        double cdf(double x) {
            if (isSum()) {
                if (pairGrid != null) {
                    return pairCdf(this, x,
                            new double[] {parts.get(0).lo, parts.get(0).hi},
                            new double[] {parts.get(1).lo, parts.get(1).hi});
                }
                return latticeCdf(latVals, latCum, x);
            }
            if (catAxes != null) { // axis-marginal CDF: the uniform mixture of each cell's exact CDF
                double f = 0;
                for (int c = 0; c < cellFam.length; c++) {
                    f += ForwardSampler.familyCdf(cellFam[c], cellPar[c], x);
                }
                // Every cell is weighted equally here and not by the categoricals' probabilities,
                // so this marginal is used only for edges and quantiles; the installed CPT holds
                // the per-cell laws.
                return f / cellFam.length;
            }
            return exact()
                    ? ForwardSampler.familyCdf(family, params, x)
                    : (double) upper(values, x) / values.length;
        }
    }

    /**
     * CDF of an evenly spaced lattice with cumulative masses {@code cum}, linear within each cell.
     **/
    private static double latticeCdf(double[] vals, double[] cum, double x) {
        int n = vals.length;
        if (n == 0) {
            return Double.NaN;
        }
        // Cell g spans [vals[g]-h/2, vals[g]+h/2].
        double h = n > 1 ? (vals[n - 1] - vals[0]) / (n - 1) : 0;
        if (x <= vals[0] - 0.5 * h) {
            return 0;
        }
        if (x >= vals[n - 1] + 0.5 * h) {
            return 1;
        }
        // Cell index from the offset of x past the lattice's lower edge. With vals {0, 1, 2} (h =
        // 1) and x = 1.25, g = floor(1.75) = 1 and frac = 0.75, so the result is cum[0] + 0.75 *
        // (cum[1] - cum[0]).
        int g = h > 0 ? (int) Math.floor((x - vals[0] + 0.5 * h) / h) : 0;
        // Clamp, because roundoff at the outer edges can push g one cell past either end.
        g = Math.max(0, Math.min(n - 1, g));
        double before = g == 0 ? 0 : cum[g - 1];
        double inCell = cum[g] - before;
        double frac = h > 0 ? (x - (vals[g] - 0.5 * h)) / h : 1.0;
        return before + inCell * Math.max(0, Math.min(1, frac));
    }

    /**
     * Running cumulative of the masses, normalised to end at one.
     **/
    private static double[] cumulative(double[] mass) {
        double[] cum = new double[mass.length];
        double s = 0;
        for (int i = 0; i < mass.length; i++) {
            s += mass[i];
            cum[i] = s;
        }
        // Rescale only when the total is off one by more than roundoff; an all-zero mass is left
        // as zeros rather than divided by zero.
        if (s > 0 && Math.abs(s - 1) > 1e-12) {
            for (int i = 0; i < cum.length; i++) {
                cum[i] /= s;
            }
        }
        return cum;
    }

    /**
     * The paired sample of dependent continuous nodes, with nodes sorted by id. It is read as a
     * single axis whose bins are the occupied cells of the members' binned product.
     */
    private static final class Joint {

        final List<ExtendedNode> nodes;

        final List<double[]> vals;

        final List<TreeSet<Double>> cuts = new ArrayList<TreeSet<Double>>();

        final List<double[]> edges = new ArrayList<double[]>();

        List<int[]> members; // per joint bin, the sample indices it holds

        double[] masses; // per joint bin, the sample's own relative frequency

        ExtendedNode dnode;

        boolean thin;

        Joint(List<ExtendedNode> nodes, List<double[]> vals) {
            this.nodes = nodes;
            this.vals = vals;
            for (int i = 0; i < nodes.size(); i++) {
                cuts.add(new TreeSet<Double>());
            }
        }

        int bins() {
            return members.size();
        }

        boolean has(ExtendedNode p) {
            return nodes.contains(p);
        }

        double[] valuesOf(ExtendedNode p) {
            return vals.get(nodes.indexOf(p));
        }

        TreeSet<Double> cutsOf(ExtendedNode p) {
            return cuts.get(nodes.indexOf(p));
        }

        String id() {
            StringBuilder sb = new StringBuilder();
            for (ExtendedNode n : nodes) {
                sb.append(sb.length() > 0 ? "_" : "").append(n.getConnNodeId());
            }
            return sb.toString();
        }
    }

    /**
     * A parent's argument in one reader: an affine function over driver axes, or a read of a joint
     * sample's bins.
     **/
    private static final class Arg {

        final List<Driver> axes = new ArrayList<Driver>();

        final List<Double> coef = new ArrayList<Double>();

        double intercept;

        Joint joint;

        /**
         * More than one axis means the argument could not be folded to one axis; in practice argOf
         * turns several axes into a single sum driver.
         */
        boolean sum() {
            return axes.size() > 1;
        }
    }

    /**
     * One categorical node being rebuilt: its function family, evaluated predictors, and how each
     * continuous parent maps onto axes or a joint.
     */
    private static final class Reader {

        ExtendedNode dnode; // the reader's copy in the output graph

        ExtendedNode src;

        ExtendedBN sebn;

        String family;

        ForwardSampler.ParamEval[] predictors;

        List<ExtendedNode> partParents; // partitioning parents in order, when partitioned

        String[] cellFamily; // a family per partition cell, when partitioned

        ForwardSampler.ParamEval[][] cellPredictors;

        List<ExtendedNode> parents;

        final List<ExtendedNode> contParents = new ArrayList<ExtendedNode>();

        final List<ExtendedNode> catParents = new ArrayList<ExtendedNode>();

        final Map<ExtendedNode, Arg> args = new HashMap<ExtendedNode, Arg>();

        final List<Driver> axes = new ArrayList<Driver>();

        Joint joint; // when a dependent parent pair is read jointly

        boolean smooth;

        List states;

        /**
         * k is the number of states; every table row and every reported marginal it is checked
         * against must have this length.
         */
        int k;

        // Per continuous parent: the parent-value cutpoints its NPT steps at.
        final Map<ExtendedNode, List<Double>> cutsByParent =
                new HashMap<ExtendedNode, List<Double>>();
    }

    /**
     * Install the driver-root NPTs over the frontier into the copy {@code debn}. Returns the ids of the nodes
     * whose NPT was installed; refused nodes stay out of the set. Never throws.
     **/
    static Set<String> install(Model factorised, ExtendedBN sebn, ExtendedBN debn,
                               String net,
                               List<ExtendedNode> frontier, int scenarioIndex,
                               Map<String, double[]> reported) throws Exception {
        return install(factorised, sebn, debn, net, frontier, scenarioIndex,
                new HashSet<String>(), reported);
    }

    /**
     * As above; {@code blockedOut} also collects the ids of readers withheld because a sampled axis depends on
     * more than one other axis.
     **/
    static Set<String> install(Model factorised, ExtendedBN sebn, ExtendedBN debn,
                               String net,
                               List<ExtendedNode> frontier, int scenarioIndex,
                               Set<String> blockedOut,
                               Map<String, double[]> reported) {
        Set<String> installed = new HashSet<String>();
        try {
            // Continuous ancestors of the observed continuous nodes, for the belowObservation guard.
            Set<String> evAnc = new HashSet<String>();
            for (Integer nid : factorised.getParticleEvidenceNodes(sebn.getId(), scenarioIndex)) {
                ExtendedNode on = sebn.getExtendedNode(nid.intValue());
                if (on == null || DiscreteBackbone.categorical(on)) {
                    continue;
                }
                java.util.ArrayDeque<ExtendedNode> q = new java.util.ArrayDeque<ExtendedNode>();
                q.add(on);
                while (!q.isEmpty()) {
                    ExtendedNode u = q.poll();
                    if (DiscreteBackbone.categorical(u) || !evAnc.add(u.getConnNodeId())) {
                        continue;
                    }
                    for (Object po : sebn.getParentNodes(u)) {
                        q.add((ExtendedNode) po);
                    }
                }
            }
            // The ancestor set lives in a per-thread slot so the helper lookups can see it without
            // passing it around; it is replaced on every call, never cleared.
            EV_ANC.set(evAnc);
            Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();
            Map<String, Joint> joints = new LinkedHashMap<String, Joint>();
            List<Reader> readers = new ArrayList<Reader>();

            // Ids of the continuous parents that some frontier reader reads directly.
            Set<String> readIds = new HashSet<String>();
            for (ExtendedNode dn : frontier) {
                ExtendedNode sn = sebn.getExtendedNodeWithUniqueIdentifier(dn.getConnNodeId());
                if (sn == null) {
                    continue;
                }
                for (Object po : sebn.getParentNodes(sn)) {
                    ExtendedNode q = (ExtendedNode) po;
                    if (!DiscreteBackbone.categorical(q)) {
                        readIds.add(q.getConnNodeId());
                    }
                }
            }

            for (ExtendedNode dn : frontier) {
                ExtendedNode sn = sebn.getExtendedNodeWithUniqueIdentifier(dn.getConnNodeId());
                if (sn == null) {
                    continue;
                }
                // resolve fills the shared drivers and joints maps, so one node's axis is shared
                // by every reader that reaches it.
                Reader r = resolve(factorised, sebn, sn, scenarioIndex, drivers, joints, readIds);
                if (r == null) {
                    trace(net, sn, "not resolved");
                    continue;
                }
                r.dnode = dn;
                readers.add(r);
            }
            if (readers.isEmpty()) {
                return installed;
            }

            // Axes of different readers that share a root are dependent: condition a single sampled
            // axis on the one exact axis, else read the group as a joint, else block the sampled axes.
            crossReaderDependence(factorised, sebn, scenarioIndex, readers, joints, drivers, net);

            // A reader whose every continuous parent belongs to one dependent joint reads the whole
            // NPT off that joint.
            for (Reader r : readers) {
                if (r.joint != null) {
                    continue;
                }
                Joint shared = null;
                boolean all = true;
                for (ExtendedNode p : r.contParents) {
                    Arg a = r.args.get(p);
                    // An exact axis that was not folded into a joint keeps its own axis; a reader
                    // that uses one cannot be moved wholly onto the joint.
                    if (a.sum() || (a.axes.get(0).exact() && !a.axes.get(0).folded)) { // only a
                        // sampled or folded single axis can be read through a joint
                        all = false;
                        break;
                    }
                    Joint found = null;
                    for (Joint j : joints.values()) {
                        if (j.has(p)) {
                            found = j;
                            break;
                        }
                    }
                    // Every continuous parent must sit in the same joint; parents spread over two
                    // joints leave the reader as it is.
                    if (found == null || (shared != null && found != shared)) {
                        all = false;
                        break;
                    }
                    shared = found;
                }
                if (all && shared != null) {
                    for (ExtendedNode p : r.contParents) {
                        Arg a = r.args.get(p);
                        // The reader's axes are replaced by the joint, so the table is indexed by
                        // joint bins alone plus the categoricals.
                        a.axes.clear();
                        a.coef.clear();
                        a.joint = shared;
                    }
                    r.joint = shared;
                    r.axes.clear();
                }
            }

            // Each reader's comparison cutpoints become bin edges on the axis or joint its parent
            // resolves to; a cut outside the range thins it or, for an unconditioned sampled axis,
            // widens the range.
            for (Reader r : readers) {
                for (Map.Entry<ExtendedNode, List<Double>> e : r.cutsByParent.entrySet()) {
                    Arg a = r.args.get(e.getKey());
                    for (double pv : e.getValue()) {
                        if (a.joint != null) {
                            a.joint.cutsOf(e.getKey()).add(pv);
                            double[] jv = a.joint.valuesOf(e.getKey());
                            double jlo = Double.POSITIVE_INFINITY;
                            double jhi = Double.NEGATIVE_INFINITY;
                            for (double x : jv) {
                                jlo = Math.min(jlo, x);
                                jhi = Math.max(jhi, x);
                            }
                            if (!(pv > jlo && pv < jhi)) {
                                a.joint.thin = true; // a cut outside the sample range
                            }
                            continue;
                        }
                        if (a.sum()) {
                            continue; // cuts on a sum axis are not placed
                        }
                        Driver axis = a.axes.get(0);
                        // A cut on the parent value becomes a cut on the axis through the affine
                        // argument: dv = (pv - intercept) / coef.
                        double dv = (pv - a.intercept) / a.coef.get(0);
                        // Only cuts strictly inside the range become edges; a cut on or beyond a
                        // boundary would give an empty or zero-width bin.
                        if (!(dv > axis.lo && dv < axis.hi)) {
                            // The range of an exact or conditioned axis is fixed. An out-of-range
                            // cut is dropped, and on a conditioned axis it also marks the axis
                            // thin, which keeps its readers out.
                            if (axis.exact() || axis.condOn != null) {
                                if (!axis.exact()) {
                                    axis.thin = true; // an edge bin of a conditioned axis
                                }
                                continue;
                            }
                            // A cut beyond a sampled axis's range widens the end bin to hold it.
                            if (dv >= axis.hi) {
                                // The range is widened past the cut by half its distance from the
                                // far end, at least 1e-9 relative, so the new end bin is not
                                // empty. With lo = 0, hi = 10 and dv = 12, hi becomes 18 and 12 is
                                // added as a cut.
                                axis.hi = dv + Math.max(1e-9 * Math.abs(dv), 0.5 * (dv - axis.lo));
                            } else {
                                axis.lo = dv - Math.max(1e-9 * Math.abs(dv), 0.5 * (axis.hi - dv));
                            }
                        }
                        axis.cuts.add(dv);
                    }
                }
                // A reader that needs smooth bins marks all of its axes, so every other reader of
                // the same axis also gets the dense quantile edges.
                if (r.smooth) {
                    for (Driver drv : r.axes) {
                        drv.smooth = true; // dense quantile breaks
                    }
                }
            }

            // Parts read directly, and how many sums share each part.
            Set<Driver> direct = new LinkedHashSet<Driver>();
            Map<Driver, Integer> inSums = new HashMap<Driver, Integer>();
            for (Reader r : readers) {
                for (Driver drv : r.axes) {
                    if (!drv.isSum()) {
                        direct.add(drv);
                    }
                }
            }
            for (Driver drv : drivers.values()) {
                if (!drv.isSum()) {
                    continue;
                }
                for (Driver part : drv.parts) {
                    // Counts the sums each part appears in; a count above one means two sums are
                    // dependent through that part.
                    inSums.merge(part, 1, Integer::sum);
                }
            }
            // A sum conditions on a part that a reader reads directly or that another sum shares;
            // its other parts are marginalised.
            for (Driver drv : drivers.values()) {
                if (!drv.isSum()) {
                    continue;
                }
                for (Driver part : drv.parts) {
                    // A part is every sum's own part here, so the map holds it and the unboxing
                    // cannot see null.
                    boolean shared = inSums.get(part) > 1;
                    if (!direct.contains(part) && !shared) {
                        continue;
                    }
                    drv.condParts.add(part);
                    if (shared && !direct.contains(part)) {
                        // A shared part that no reader reads gets quantile bins, so the sums it
                        // conditions have enough resolution.
                        part.smooth = true; // quantile-binned
                    }
                }
            }
            // Parts are complete before any sum bins, whatever the map order.
            List<Driver> ordered = new ArrayList<Driver>();
            for (Driver drv : drivers.values()) {
                if (!drv.isSum()) {
                    ordered.add(drv);
                }
            }
            for (Driver drv : drivers.values()) {
                if (drv.isSum()) {
                    ordered.add(drv);
                }
            }
            for (Driver drv : ordered) {
                if (drv.smooth) {
                    for (int q = 1; q < SMOOTH_BINS; q++) {
                        // Interior quantiles at multiples of 1/32, which give up to 31 extra cuts;
                        // values on or beyond the range are skipped.
                        double x = quantile(drv, (double) q / SMOOTH_BINS);
                        if (!(x > drv.lo && x < drv.hi)) {
                            continue;
                        }
                        // For a sampled axis keep a smooth edge only with at least 10 samples on
                        // each side, the same threshold that thins an ordinary bin.
                        if (!drv.exact()) {
                            Double below = drv.cuts.floor(x);
                            Double above = drv.cuts.ceiling(x);
                            // When there is no neighbouring cut on a side, that side counts as
                            // passing. The test then reduces to the samples between x and the
                            // nearest existing cut.
                            int nBelow = below == null ? THIN : upper(drv.values, x) - upper(drv.values, below);
                            int nAbove = above == null ? THIN : upper(drv.values, above) - upper(drv.values, x);
                            if (nBelow < THIN || nAbove < THIN) {
                                continue;
                            }
                        }
                        drv.cuts.add(x);
                    }
                }
                List<Double> e = new ArrayList<Double>();
                e.add(drv.lo);
                e.addAll(drv.cuts);
                e.add(drv.hi);
                drv.edges = new double[e.size()];
                for (int i = 0; i < e.size(); i++) {
                    drv.edges[i] = e.get(i);
                }
                drv.masses = new double[drv.bins()];
                double total = 0;
                for (int i = 0; i < drv.bins(); i++) {
                    // The outer bins take the CDF at 0 and 1 rather than at lo and hi, so mass
                    // outside a widened or truncated range is kept in the end bins.
                    double flo = i == 0 ? 0 : drv.cdf(drv.edges[i]);
                    double fhi = i == drv.bins() - 1 ? 1 : drv.cdf(drv.edges[i + 1]);
                    drv.masses[i] = Math.max(0, fhi - flo);
                    total += drv.masses[i];
                }
                // A driver whose bins carry no mass at all ends the whole install with nothing
                // installed, not only this driver.
                if (!(total > 0)) {
                    return installed;
                }
                for (int i = 0; i < drv.bins(); i++) {
                    drv.masses[i] /= total;
                }
                if (!drv.exact()) {
                    int nb = drv.bins();
                    int n = drv.values.length;
                    // An end bin of an unconditioned sampled axis holding fewer than 10 samples takes
                    // its mass from FrontierTailEstimator's analytic tail when it offers one.
                    boolean aLo = false, aHi = false;
                    double tLo = 0, tHi = 0;
                    // Analytic tails are used only on an unconditioned sampled axis with at least
                    // two bins. Each side is used only when that end bin holds under 10 of n
                    // samples and the estimate lies strictly inside (0, 1).
                    if (drv.condOn == null && nb >= 2) {
                        if (drv.masses[nb - 1] * n < THIN) {
                            double t = FrontierTailEstimator.analyticTail(drv.values, drv.edges[nb - 1], true);
                            if (t > 0 && t < 1) {
                                tHi = t;
                                aHi = true;
                            }
                        }
                        if (drv.masses[0] * n < THIN) {
                            double t = FrontierTailEstimator.analyticTail(drv.values, drv.edges[1], false);
                            // The lower tail is taken only if both tails together stay below one,
                            // so some mass is left for the interior.
                            if (t > 0 && t < 1 && tLo + tHi + t < 1) {
                                tLo = t;
                                aLo = true;
                            }
                        }
                    }
                    if (aLo || aHi) {
                        // Install the analytic tails exactly; scale the remaining interior so the
                        // distribution still sums to one.
                        double rest = 0;
                        for (int i = 0; i < nb; i++) {
                            if ((i == 0 && aLo) || (i == nb - 1 && aHi)) {
                                continue;
                            }
                            rest += drv.masses[i];
                        }
                        // Interior bins are scaled to the remaining mass. With tails 0.01 and 0.02
                        // and interior masses summing to 0.95, the scale is 0.97 / 0.95.
                        double scale = rest > 0 ? (1 - tLo - tHi) / rest : 0;
                        for (int i = 0; i < nb; i++) {
                            if (i == 0 && aLo) {
                                drv.masses[i] = tLo;
                            } else if (i == nb - 1 && aHi) {
                                drv.masses[i] = tHi;
                            } else {
                                drv.masses[i] *= scale;
                            }
                        }
                        trace(net, drv.src, "analytic tail mass"
                                + (aLo ? " below " + drv.edges[1] + " = " + tLo : "")
                                + (aHi ? " above " + drv.edges[nb - 1] + " = " + tHi : ""));
                    }
                    for (int i = 0; i < nb; i++) {
                        if ((i == 0 && aLo) || (i == nb - 1 && aHi)) {
                            continue; // analytic tail: not thin
                        }
                        // Ten samples is the least that any non-analytic bin must hold; a single
                        // thinner bin marks the whole axis thin.
                        if (drv.masses[i] * n < THIN) {
                            drv.thin = true; // too few samples in this bin
                            break;
                        }
                    }
                }
            }
            for (Joint j : joints.values()) {
                binJoint(j);
            }

            // Build each reader's table unless an axis is thin, blocked or too large, and keep it
            // only if it agrees with the reported marginal.
            Map<Reader, double[][]> tables = new LinkedHashMap<Reader, double[][]>();
            Set<Driver> used = new LinkedHashSet<Driver>();
            Set<Joint> usedJ = new LinkedHashSet<Joint>();
            for (Reader r : readers) {
                // Thin, blocked or oversized readers are skipped one by one; the rest still
                // install.
                boolean thin = r.joint != null && r.joint.thin;
                for (Driver drv : r.axes) {
                    if (drv.thin) {
                        thin = true;
                    }
                }
                if (thin) {
                    trace(net, r.src, "thin driver; reported " + java.util.Arrays.toString(
                            reported.get(net + "|" + r.dnode.getConnNodeId())));
                    continue;
                }
                boolean blocked = false;
                for (Driver drv : r.axes) {
                    // Only a plain sampled axis that crossReaderDependence could neither condition
                    // nor join is blocked here; blocked sums and conditioned axes are checked
                    // below.
                    if (drv.blocked && !drv.isSum() && drv.condOn == null) {
                        blocked = true; // a sampled axis dependent on more than one other axis
                    }
                }
                if (blocked) {
                    blockedOut.add(r.dnode.getConnNodeId());
                    trace(net, r.src, "sampled axis dependent on more than one other axis");
                    continue;
                }
                for (Driver drv : r.axes) {
                    if (drv.isSum() && !drv.blocked) {
                        // A sum's CPT has a row for each combination of its conditioning parts'
                        // bins, times its own bins; the product is kept in a long so it cannot
                        // overflow before the MAX_CELLS test.
                        long rows = drv.bins();
                        for (Driver c : drv.condParts) {
                            rows *= c.bins();
                        }
                        if (rows > MAX_CELLS) {
                            // Setting blocked on the shared driver also refuses every later reader
                            // that uses this sum.
                            drv.blocked = true; // a sum table too wide
                        }
                    }
                    if (drv.isSum() && drv.blocked) {
                        blocked = true;
                    }
                }
                for (Driver drv : r.axes) {
                    if (drv.condOn != null && !drv.blocked
                            && (long) drv.bins() * drv.condOn.bins() > MAX_CELLS) {
                        drv.blocked = true; // a conditioned axis table too wide
                    }
                    if (drv.condOn != null && drv.blocked) {
                        blocked = true;
                    }
                }
                if (blocked) {
                    trace(net, r.src, "sum axis too large");
                    continue;
                }
                // The table's rows are the product of the joint bins, each axis's bins and each
                // categorical's states; MAX_CELLS keeps the int cast in table() in range.
                long cells = r.joint != null ? r.joint.bins() : 1;
                for (Driver drv : r.axes) {
                    cells *= drv.bins();
                }
                for (ExtendedNode c : r.catParents) {
                    cells *= c.getExtendedStates().size();
                }
                if (cells > MAX_CELLS) {
                    trace(net, r.src, "cells " + cells);
                    continue;
                }
                long tTab = System.nanoTime();
                double[][] tab = table(r, (int) cells);
                long tabMs = (System.nanoTime() - tTab) / 1_000_000L;
                if (tab == null) {
                    trace(net, r.src, "no table (cells " + cells + ", " + tabMs + " ms)");
                    continue;
                }
                double[] rep = reported.get(net + "|" + r.dnode.getConnNodeId());
                // The check runs only when a reported marginal of the right length exists; a table
                // without one is installed unchecked.
                if (rep != null && rep.length == r.k && !consistent(r, tab, rep, reported, net)) {
                    trace(net, r.src, "inconsistent with the report " + java.util.Arrays.toString(rep));
                    continue; // the table disagrees with the report: keep the reported marginal
                }
                if (TRACE && rep == null) {
                    trace(net, r.src, "no reported marginal to check against");
                }
                trace(net, r.src, "installed (cells " + cells
                        + (r.joint != null ? ", joint" : "") + ", table " + tabMs + " ms)");
                tables.put(r, tab);
                for (Driver drv : r.axes) {
                    // Conditioning parts and condOn axes are added with the axis, so their nodes
                    // exist before the CPTs that name them are set.
                    addWithDeps(used, drv);
                }
                if (r.joint != null) {
                    usedJ.add(r.joint);
                }
            }
            if (tables.isEmpty()) {
                return installed;
            }

            // Axis nodes for the axes the installed readers read: plain axes first, then sums over
            // them, then conditioned axes.
            for (Driver drv : used) {
                if (drv.isSum() || drv.condOn != null) {
                    continue;
                }
                drv.dnode = axisNode(debn, net, drv.src.getConnNodeId(), drv.bins(), drv.masses);
                if (!drv.exact()) {
                    SAMPLED_AXES.add(drv.dnode);
                }
				if (drv.catAxes != null) { // the axis's CPT parented on its categoricals
                    int K = drv.cellFam.length, nb = drv.bins();
                    double[][] tab = new double[K][nb];
                    for (int c = 0; c < K; c++) {
                        double prev = 0;
                        for (int i = 0; i < nb; i++) {
                            double f = i == nb - 1 ? 1
                                    : ForwardSampler.familyCdf(drv.cellFam[c], drv.cellPar[c], drv.edges[i + 1]);
                            // Per-cell bin masses from the CDF at the interior edges, with the
                            // last bin closing at one; prev only rises, so no mass goes negative.
                            tab[c][i] = Math.max(0, f - prev);
                            prev = Math.max(prev, f);
                        }
                    }
                    List<Object> ps = new ArrayList<Object>();
                    for (ExtendedNode q : drv.catAxes) {
                        ExtendedNode dq = debn.getExtendedNodeWithUniqueIdentifier(q.getConnNodeId());
                        if (dq == null) { // abort rather than install a partial axis
                            trace(net, drv.src, "categorical-parented axis: parent not in the copy");
                            // Axis nodes already created stay in the copy, but the empty set
                            // reports that nothing was installed.
                            return new HashSet<String>();
                        }
                        dq.addChild(drv.dnode);
                        ps.add(dq);
                    }
                    drv.dnode.setNPT(tab, ps);
                    CAT_AXES.put(drv.dnode, new CatAxis(drv.src, drv.catAxes, drv.cellFam, drv.cellPar, drv.edges.clone()));
                    trace(net, drv.src, "categorical-parented exact axis, " + K + " x " + nb);
                }
            }
            for (Driver drv : used) {
                if (!drv.isSum()) {
                    continue;
                }
                drv.dnode = axisNode(debn, net, drv.src.getConnNodeId(), drv.bins(), drv.masses);
                if (drv.condParts.isEmpty()) {
                    // Such a sum depends on no other axis node, so its marginal masses from
                    // axisNode are its full NPT.
                    continue; // a sum with no conditioning parts keeps its marginal
                }
                double[][] tab = sumTable(drv);
                if (tab == null) {
                    trace(net, drv.src, "sum axis table failed");
                    // Its readers' tables have already been accepted, so one failure clears the
                    // whole install rather than leave readers without the sum.
                    return new HashSet<String>(); // a sum is all-or-nothing
                }
                List<Object> ps = new ArrayList<Object>();
                for (Driver c : drv.condParts) {
                    c.dnode.addChild(drv.dnode);
                    ps.add(c.dnode);
                }
                drv.dnode.setNPT(tab, ps);
                trace(net, drv.src, "sum axis over " + drv.condParts.size() + " part(s), "
                        + tab.length + " x " + drv.bins());
            }
            for (Driver drv : used) {
                if (drv.condOn == null) {
                    continue;
                }
                drv.dnode = axisNode(debn, net, drv.src.getConnNodeId(), drv.bins(), drv.masses);
                SAMPLED_AXES.add(drv.dnode);
                double[][] tab = conditionedTable(drv);
                if (tab == null) {
                    trace(net, drv.src, "conditioned axis table failed");
                    return new HashSet<String>();
                }
                drv.condOn.dnode.addChild(drv.dnode);
                List<Object> ps = new ArrayList<Object>();
                ps.add(drv.condOn.dnode);
                drv.dnode.setNPT(tab, ps);
                trace(net, drv.src, "sampled axis conditioned on "
                        + drv.condOn.src.getConnNodeId() + ", " + tab.length + " x " + drv.bins());
            }
            // Joints are created last; their masses come from binJoint.
            for (Joint j : usedJ) {
                j.dnode = axisNode(debn, net, j.id(), j.bins(), j.masses);
                SAMPLED_AXES.add(j.dnode);
            }

            // Install: parents are the joint axis (for a jointly-read reader), the reader's axis
            // nodes and its own categorical parents.
            for (Map.Entry<Reader, double[][]> e : tables.entrySet()) {
                Reader r = e.getKey();
                ExtendedNode v = r.dnode; // the reader's node in the copy
                // Drop the reader's continuous parents; the axis nodes replace them.
                for (Object po : new ArrayList<Object>(debn.getParentNodes(v))) {
                    ExtendedNode p = (ExtendedNode) po;
                    if (DiscreteBackbone.categorical(p)) {
                        continue;
                    }
                    debn.removeRelationship(p, v);
                }
                // Parent order matches the table's cell order: joint, axes, categorical parents.
                List<Object> parents = new ArrayList<Object>();
                if (r.joint != null) {
                    r.joint.dnode.addChild(v);
                    parents.add(r.joint.dnode);
                }
                for (Driver drv : r.axes) {
                    drv.dnode.addChild(v);
                    parents.add(drv.dnode);
                }
                for (ExtendedNode c : r.catParents) {
                    parents.add(debn.getExtendedNodeWithUniqueIdentifier(c.getConnNodeId()));
                }
                v.setNPT(e.getValue(), parents);
                installed.add(v.getConnNodeId());
            }
            return installed;
        } catch (Throwable t) {
            Logger.logIfDebug("hybrid-jt driver roots skipped: " + t);
            if (TRACE) {
                t.printStackTrace();
            }
            return new HashSet<String>(); // nothing counts as installed
        }
    }

    private static final boolean TRACE = Boolean.getBoolean("weltevik.driverroots.trace");

    private static void trace(String net, ExtendedNode n, String what) {
        if (TRACE) {
            System.err.println("driver-roots " + net + "|" + n.getConnNodeId() + ": " + what);
        }
    }

    private static ExtendedNode axisNode(ExtendedBN debn, String net, String name,
                                         int bins, double[] masses) throws Exception {
        // Characters other than letters, digits and underscore become underscores in both parts of
        // the id, so two different names can map to the same id.
        String id = "hjt_root_" + net.replaceAll("[^A-Za-z0-9_]", "_") + "_"
                + name.replaceAll("[^A-Za-z0-9_]", "_");
        ExtendedNode h = debn.createNewExtendedNode("uk.co.weltevik.minerva.model.extendedbn.LabelledEN",
                new NameDescription(id, id));
        DataSet ds = new DataSet();
        for (int b = 0; b < bins; b++) {
            IntervalDataPoint dp = new IntervalDataPoint();
            // States are labelled b0, b1, ...; an IntervalDataPoint is created but given no bounds
            // here.
            dp.setLabel("b" + b);
            ds.addDataPoint(dp);
        }
        h.createExtendedStates(ds);
        h.setNPT(masses.clone());
        return h;
    }

    /**
     * Resolve one reader node: a Comparative, MultinomialLogit or Probit node with one or two continuous
     * parents, read over driver axes or a joint.
     *
     * @return the reader, or {@code null} if the node or any continuous parent cannot be represented.
     */
    private static Reader resolve(Model factorised, ExtendedBN sebn, ExtendedNode sn,
                                  int scenarioIndex,
                                  Map<String, Driver> drivers, Map<String, Joint> joints,
                                  Set<String> readIds)
            throws Exception {
        // Function mode 2 is read as partitioned expressions and 1 as a single function; any other
        // mode is refused.
        boolean partitioned = sn.getFunctionMode() == 2;
        if (!partitioned && sn.getFunctionMode() != 1) {
            return null;
        }
        List<ExtendedNodeFunction> fns = new ArrayList<ExtendedNodeFunction>();
        if (partitioned) {
            for (Object o : sn.getPartitionedExpressions()) {
                fns.add((ExtendedNodeFunction) o);
            }
        } else {
            fns.add(sn.getCurrentNodeFunction());
        }
        if (fns.isEmpty()) {
            return null;
        }
        String fam = null;
        // Every function must be a Comparative, MultinomialLogit or Probit with parameters.
        for (ExtendedNodeFunction fn : fns) {
            if (fn == null || fn.getName() == null || fn.getParameters() == null
                    || fn.getParameters().isEmpty()) {
                return null;
            }
            // Spaces are removed before the family is compared, so a name written with spaces
            // matches its joined form.
            String f = fn.getName().replace(" ", "");
            if (!"Comparative".equals(f) && !"MultinomialLogit".equals(f)
                    && !"Probit".equals(f)) {
                return null;
            }
            // fam keeps the last function's family; a partitioned node's per-cell families are
            // used instead when it is evaluated.
            fam = f;
        }
        Reader r = new Reader();
        r.src = sn;
        r.sebn = sebn;
        r.family = fam;
        r.states = sn.getExtendedStates();
        r.k = r.states.size();
        r.parents = new ArrayList<ExtendedNode>();
        for (Object po : sebn.getParentNodes(sn)) {
            ExtendedNode p = (ExtendedNode) po;
            r.parents.add(p);
            if (DiscreteBackbone.categorical(p)) {
                r.catParents.add(p);
            } else {
                r.contParents.add(p);
            }
        }
        // At most two continuous parents (one driver each, or one joint).
        if (r.contParents.isEmpty() || r.contParents.size() > 2) {
            return null;
        }

        // A partitioned node must be partitioned on categorical parents only, with one function
        // per partition cell.
        if (partitioned) {
            r.partParents = new ArrayList<ExtendedNode>();
            int cellsExpected = 1;
            for (Object o : sn.getPartitionedExpressionModelNodes()) {
                ExtendedNode pp = (ExtendedNode) o;
                // A partition parent must also be a categorical parent of the node, so
                // conditional() can find its state in the configuration.
                if (DiscreteBackbone.categorical(pp) && r.catParents.contains(pp)) {
                    r.partParents.add(pp);
                    cellsExpected *= pp.getExtendedStates().size();
                } else {
                    return null;
                }
            }
            // One function per combination of partition states. With partition parents of 2 and 3
            // states, six functions are needed.
            if (r.partParents.isEmpty() || fns.size() != cellsExpected) {
                return null;
            }
            r.cellFamily = new String[fns.size()];
            r.cellPredictors = new ForwardSampler.ParamEval[fns.size()][];
            for (int c = 0; c < fns.size(); c++) {
                r.cellFamily[c] = fns.get(c).getName().replace(" ", "");
                List<Object> ps = fns.get(c).getParameters();
                r.cellPredictors[c] = new ForwardSampler.ParamEval[ps.size()];
                for (int j = 0; j < ps.size(); j++) {
                    // Cell predictors are evaluated over all parents, so a cell's expression may
                    // use the continuous parents.
                    r.cellPredictors[c][j] = new ForwardSampler.ParamEval(String.valueOf(ps.get(j)), r.parents, sn);
                }
            }
        }
        // Parameter expressions per function; the first function's become the default predictors.
        List<List<String>> allPreds = new ArrayList<List<String>>();
        for (ExtendedNodeFunction fn : fns) {
            List<String> ps = new ArrayList<String>();
            for (Object o : fn.getParameters()) {
                ps.add(String.valueOf(o));
            }
            allPreds.add(ps);
        }
        List<String> preds = allPreds.get(0);
        r.predictors = new ForwardSampler.ParamEval[preds.size()];
        for (int j = 0; j < preds.size(); j++) {
            r.predictors[j] = new ForwardSampler.ParamEval(preds.get(j), r.parents, sn);
        }

        // Two continuous parents sharing a root are dependent.
        boolean dependent = false;
        if (r.contParents.size() == 2) {
            // Dependence is judged by shared root ancestors only; two parents with disjoint roots
            // are taken as independent.
            Set<ExtendedNode> ra = rootAncestry(sebn, r.contParents.get(0));
            for (ExtendedNode x : rootAncestry(sebn, r.contParents.get(1))) {
                if (ra.contains(x)) {
                    dependent = true;
                    break;
                }
            }
        }
        if (dependent) {
            ExtendedNode firstParent = r.contParents.get(0);
            ExtendedNode secondParent = r.contParents.get(1);
            Arg firstArg = argOf(factorised, sebn, firstParent, scenarioIndex, drivers, readIds);
            Arg secondArg = argOf(factorised, sebn, secondParent, scenarioIndex, drivers, readIds);
            // Only the first axis of each argument is checked; a multi-axis argument has already
            // been turned into one sum axis by argOf.
            boolean e0 = firstArg != null && firstArg.axes.get(0).exact(), e1 = secondArg != null && secondArg.axes.get(0).exact();
            if (e0 && e1) { // both exact driver functions
                r.args.put(firstParent, firstArg);
                r.args.put(secondParent, secondArg);
                for (Driver d : firstArg.axes) if (!r.axes.contains(d)) r.axes.add(d);
                for (Driver d : secondArg.axes) if (!r.axes.contains(d)) r.axes.add(d);
            } else if (!e0 && !e1) { // both sampled: read the joint (or refuse)
                Joint j = jointFor(factorised, sebn, Arrays.asList(firstParent, secondParent),
                        scenarioIndex, joints);
                if (j == null) return null;
                r.joint = j;
                for (ExtendedNode p : r.contParents) {
                    Arg a = new Arg(); a.joint = j; r.args.put(p, a);
                }
            } else { // mixed: condition the sampled axis on the exact one
                Arg ex = e0 ? firstArg : secondArg, sm = e0 ? secondArg : firstArg;
                // sm may still be null here when the sampled side's argument failed; the reader is
                // then refused.
                if (sm == null) return null;
                Driver sd = sm.axes.get(0), xd = ex.axes.get(0);
                if (sd.condOn == null) {
                    double[] va = factorised.getParticleSampleValues(sebn.getId(), scenarioIndex,
                            xd.src.getId()), vb = factorised.getParticleSampleValues(sebn.getId(),
                            scenarioIndex, sd.src.getId());
                    // Both sample arrays are read in the same row order, and the first va.length
                    // rows of each are paired.
                    if (va == null || vb == null || vb.length < va.length) return null;
                    double[] ca = new double[va.length], cb = new double[va.length];
                    int m = 0;
                    for (int i = 0; i < va.length; i++) {
                        if (Double.isNaN(va[i]) || Double.isNaN(vb[i])
                                || Double.isInfinite(va[i]) || Double.isInfinite(vb[i])) continue;
                        ca[m] = va[i]; cb[m] = vb[i]; m++;
                    }
                    // At least 64 finite pairs are needed, the same floor that jointFor uses.
                    if (m < 64) return null;
                    sd.condOn = xd; sd.rawA = Arrays.copyOf(ca, m); sd.rawB = Arrays.copyOf(cb, m);
                } else if (sd.condOn != xd) return null;
                r.args.put(firstParent, firstArg);
                r.args.put(secondParent, secondArg);
                for (Driver d : firstArg.axes) if (!r.axes.contains(d)) r.axes.add(d);
                for (Driver d : secondArg.axes) if (!r.axes.contains(d)) r.axes.add(d);
            }
        } else {
            for (ExtendedNode p : r.contParents) {
                Arg a = argOf(factorised, sebn, p, scenarioIndex, drivers, readIds);
                if (a == null) return null;
                r.args.put(p, a);
                for (Driver d : a.axes) if (!r.axes.contains(d)) r.axes.add(d);
            }
        }

        // Decide how the axes are binned: a comparison of one continuous parent, affine in it,
        // against a constant gives a cutpoint on that parent; any other use of a continuous parent
        // asks for smooth (quantile) bins.
        r.smooth = false;
        // Cuts are gathered from every partition cell's first expression, so one axis carries the
        // edges of all cells.
        for (int ci = 0; ci < fns.size(); ci++) { // one comparison stream across all cells
        String cf = fns.get(ci).getName().replace(" ", "");
        if (!"Comparative".equals(cf)) {
            // A logit or probit cell makes the whole reader smooth, even when other cells are
            // Comparative.
            r.smooth = true; // logit and probit respond smoothly: dense bins
            continue;
        }
        for (ComparativeConditionParser.Comparison cmp
                : ComparativeConditionParser.collectComparisons(allPreds.get(ci).get(0))) {
            Double rhs = parseNum(cmp.rhs);
            Double lhs = parseNum(cmp.lhs);
            // Only a comparison with a numeric constant on one side gives a cut; the other side is
            // the argument expression.
            String argExpr = rhs != null ? cmp.lhs : (lhs != null ? cmp.rhs : null);
            if (cmp.isInequality() && argExpr != null) {
                ExtendedNode only = null;
                int mentioned = 0;
                for (ExtendedNode p : r.contParents) {
                    if (mentions(argExpr, p)) { only = p; mentioned++; }
                }
                // An argument that also mentions a categorical parent gets no cut.
                boolean mentionsCat = false;
                for (ExtendedNode c : r.catParents) if (mentions(argExpr, c)) { mentionsCat = true; break; }
                if (mentioned == 1 && !mentionsCat) {
                    Arg a = r.args.get(only);
                    double[] ab = affineInParent(argExpr, r.parents, sn, only);
                    // A near-zero slope means the argument does not move with the parent, so it
                    // gives no cut and falls through to smooth.
                    if (ab != null && Math.abs(ab[1]) > 1e-300) {
                        // The constant is mapped back to the parent value. For 2x + 5 > 9 the cut
                        // is (9 - 5) / 2 = 2.
                        double pv = ((rhs != null ? rhs : lhs) - ab[0]) / ab[1];
                        r.cutsByParent.computeIfAbsent(only, q -> new ArrayList<Double>()).add(pv);
                        continue;
                    }
                } else if (mentioned == 0) {
                    continue; // mentions no continuous parent: no cut
                }
                r.smooth = true; // not a cut of one parent: smooth bins
                continue;
            }
            boolean mentionsCont = false;
            for (ExtendedNode p : r.contParents) {
                if (mentions(cmp.lhs + " " + cmp.rhs, p)) { mentionsCont = true; break; }
            }
            if (mentionsCont) r.smooth = true;
        }
        }
        return r;
    }

    /** Whether {@code expr} mentions the node's id as a whole token (not inside a longer word). */
    private static boolean mentions(String expr, ExtendedNode n) {
        // The lookarounds make id x match in "x+1" but not in "x2" or "ax"; the id is quoted, so
        // regex characters in it are taken literally.
        return Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(n.getConnNodeId()) + "(?![A-Za-z0-9_])")
                .matcher(expr).find();
    }

    /**
     * The joint sample of {@code members}, cached by their ids: the rows where every member's sample is
     * finite, or null with fewer than 64 such rows.
     **/
    private static Joint jointFor(Model factorised, ExtendedBN sebn, List<ExtendedNode> members,
                                  int scenarioIndex,
                                  Map<String, Joint> joints) {
        List<ExtendedNode> nodes = new ArrayList<ExtendedNode>(members);
        // Members are sorted by id so the same set of nodes, in either order, hits the same cache
        // entry.
        nodes.sort((a, b) -> a.getConnNodeId().compareTo(b.getConnNodeId()));
        StringBuilder kb = new StringBuilder();
        for (ExtendedNode n : nodes) {
            kb.append(n.getConnNodeId()).append('|');
        }
        String key = kb.toString();
        Joint j = joints.get(key);
        if (j != null) {
            return j;
        }
        // Keep the rows where every member is finite, so the members stay paired.
        List<double[]> raw = new ArrayList<double[]>();
        int n = -1;
        for (ExtendedNode x : nodes) {
            double[] v = factorised.getParticleSampleValues(sebn.getId(), scenarioIndex, x.getId());
            // Fewer than 64 samples, or a later member with fewer samples than the first, refuses
            // the joint; longer later arrays are cut to the first's length.
            if (v == null || v.length < 64) {
                return null;
            }
            if (n < 0) {
                n = v.length;
            } else if (v.length < n) {
                return null;
            }
            raw.add(v);
        }
        List<double[]> clean = new ArrayList<double[]>();
        for (int d = 0; d < nodes.size(); d++) {
            clean.add(new double[n]);
        }
        int m = 0;
        for (int i = 0; i < n; i++) {
            boolean ok = true;
            for (double[] v : raw) {
                // One non-finite member drops the whole row, so the members stay paired row by
                // row.
                if (Double.isNaN(v[i]) || Double.isInfinite(v[i])) {
                    ok = false;
                    break;
                }
            }
            if (!ok) {
                continue;
            }
            for (int d = 0; d < nodes.size(); d++) {
                clean.get(d)[m] = raw.get(d)[i];
            }
            m++;
        }
        if (m < 64) {
            return null;
        }
        List<double[]> vals = new ArrayList<double[]>();
        for (double[] c : clean) {
            vals.add(Arrays.copyOf(c, m));
        }
        j = new Joint(nodes, vals);
        joints.put(key, j);
        return j;
    }

    /**
     * Bin the joint on each member's edges and group the samples by cell; only occupied cells become joint
     * bins, each with its sample frequency as mass.
     **/
    private static void binJoint(Joint j) {
        int dims = j.nodes.size();
        j.edges.clear();
        for (int d = 0; d < dims; d++) {
            j.edges.add(jointEdges(j.vals.get(d), j.cuts.get(d)));
        }
        long[] radix = new long[dims];
        long stride = 1;
        // Mixed-radix strides with the last member varying fastest. For two members with 4 and 3
        // bins, radix is {3, 1} and the key is 3 * b0 + b1.
        for (int d = dims - 1; d >= 0; d--) {
            radix[d] = stride;
            stride *= j.edges.get(d).length - 1;
        }
        int n = j.vals.get(0).length;
        // A TreeMap keeps the joint bins in key order, so bin numbering is the same on every run;
        // only occupied cells get a bin, so bins() can be far below the product of the member bin
        // counts.
        Map<Long, List<Integer>> cells = new TreeMap<Long, List<Integer>>();
        for (int i = 0; i < n; i++) {
            long key = 0;
            for (int d = 0; d < dims; d++) {
                key += radix[d] * binOf(j.edges.get(d), j.vals.get(d)[i]);
            }
            cells.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(i);
        }
        j.members = new ArrayList<int[]>();
        j.masses = new double[cells.size()];
        int c = 0;
        for (List<Integer> idx : cells.values()) {
            int[] arr = new int[idx.size()];
            for (int t = 0; t < arr.length; t++) {
                arr[t] = idx.get(t);
            }
            j.members.add(arr);
            // Mass is each cell's share of all paired rows; the masses sum to one.
            j.masses[c++] = (double) arr.length / n;
        }
    }

    /**
     * Edges for one member of a joint: {@link #JOINT_GRID} sample quantile cuts plus the member's comparison
     * cuts strictly inside the sample range, open at both ends.
     **/
    private static double[] jointEdges(double[] v, java.util.TreeSet<Double> cuts) {
        double[] s = v.clone();
        Arrays.sort(s);
        TreeSet<Double> e = new TreeSet<Double>();
        for (int q = 1; q < JOINT_GRID; q++) {
            // Sample quantile cuts at floor(q * n / 8) for q = 1..7. With n = 100 the cuts sit at
            // sorted indices 12, 25, 37, 50, 62, 75 and 87; equal values merge in the set.
            e.add(s[Math.min(s.length - 1, (int) Math.floor(q * s.length / (double) JOINT_GRID))]);
        }
        for (double c : cuts) {
            // Comparison cuts at or beyond the sample extremes are dropped, since they would only
            // make empty end cells.
            if (c > s[0] && c < s[s.length - 1]) {
                e.add(c);
            }
        }
        double[] out = new double[e.size() + 2];
        // Infinite outer edges let binOf place any finite value, and no value falls outside.
        out[0] = Double.NEGATIVE_INFINITY;
        int i = 1;
        for (double x : e) {
            out[i++] = x;
        }
        out[i] = Double.POSITIVE_INFINITY;
        return out;
    }

    private static int binOf(double[] edges, double x) {
        int lo = 0;
        // The search covers bins 0 .. edges.length - 2, so a value on or above the last edge still
        // lands in the last bin and one below the first edge lands in bin 0.
        int hi = edges.length - 2;
        while (lo < hi) {
            // Rounding mid up, with lo = mid on success, avoids an endless loop when hi = lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (edges[mid] <= x) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * The parent as an affine function of driver axes: a root's own axis, an exact affine fit on its basis
     * roots (one sum axis when several), a categorical-parented exact axis, a tabulated law, or its own
     * empirical axis; null when none applies.
     **/
    private static Arg argOf(Model factorised, ExtendedBN sebn, ExtendedNode p, int scenarioIndex,
                             Map<String, Driver> drivers, Set<String> readIds)
            throws Exception {
        Arg a = new Arg();
        Driver known = drivers.get(p.getConnNodeId());
        if (known != null) {
            a.axes.add(known);
            a.coef.add(1.0);
            a.intercept = 0;
            return a;
        }
        double[] pv = factorised.getParticleSampleValues(sebn.getId(), scenarioIndex, p.getId());
        if (pv == null || pv.length < 16) {
            return null;
        }
        // A root that is a connectable input node does not take this branch; it falls through to
        // the later fallbacks.
        if (sebn.getParentNodes(p).isEmpty() && !p.isConnectableInputNode()) { // independent root: direct axis
            Driver d = driverFor(p, pv, drivers, false); // its exact family if it has one, else an empirical axis
            if (d == null) {
                return null;
            }
            a.axes.add(d);
            a.coef.add(1.0);
            a.intercept = 0;
            return a;
        }
        // Otherwise try an exact affine fit of the parent on its basis nodes.
        List<ExtendedNode> cand = new ArrayList<ExtendedNode>(basisOf(sebn, p, readIds));
        // Ancestries with more than MAX_ROOTS basis nodes are not fitted, which bounds the
        // normal-equation size and the sum's lattice work.
        if (!cand.isEmpty() && cand.size() <= MAX_ROOTS) {
            List<double[]> rv = new ArrayList<double[]>();
            List<Driver> ds = new ArrayList<Driver>();
            boolean ok = true;
            for (ExtendedNode c : cand) {
                double[] v = factorised.getParticleSampleValues(sebn.getId(), scenarioIndex, c.getId());
                Driver d = null;
                // A basis node with fewer samples than the parent cannot be paired row by row, so
                // the fit is abandoned.
                if (v != null && v.length >= pv.length) {
                    // A basis root must be exact; a basis node with parents must resolve to an exact axis.
                    if (sebn.getParentNodes(c).isEmpty()) {
                        d = driverFor(c, v, drivers, true);
                    } else {
                        d = exactAxisOf(factorised, sebn, c, scenarioIndex, drivers, readIds);
                    }
                }
                if (d == null) {
                    ok = false;
                    break;
                }
                rv.add(v);
                ds.add(d);
            }
            if (ok) {
                double[] beta = affineFit(pv, rv);
                if (beta != null) {
                    a.intercept = beta[0];
                    double scale = 0;
                    for (double x : pv) {
                        if (!Double.isNaN(x)) {
                            scale = Math.max(scale, Math.abs(x));
                        }
                    }
                    for (int j = 0; j < ds.size(); j++) {
                        // Coefficients below 1e-12 of the parent's largest magnitude are roundoff
                        // from the fit, and their axes are dropped.
                        if (Math.abs(beta[j + 1]) > 1e-12 * Math.max(1.0, scale)) {
                            a.axes.add(ds.get(j));
                            a.coef.add(beta[j + 1]);
                        }
                    }
                    // One surviving axis keeps the fitted coefficient and intercept, so the parent
                    // is an affine image of that axis without a new driver.
                    if (a.axes.size() == 1) {
                        return a;
                    }
                    if (a.axes.size() > 1) {
                        Driver s = sumDriver(p, a.axes, a.coef, a.intercept);
                        if (s == null) {
                            return null;
                        }
                        // The sum is registered under the parent's id, so later readers of this
                        // parent reuse the same axis.
                        drivers.put(p.getConnNodeId(), s);
                        Arg one = new Arg();
                        one.axes.add(s);
                        one.coef.add(1.0);
                        one.intercept = 0;
                        return one;
                    }
                }
            }
        }
        // A node whose every partition cell is an exact family becomes an axis conditioned on its
        // categorical parents.
        Driver cd = catAxisDriver(sebn, p);
        if (cd != null) {
            drivers.put(p.getConnNodeId(), cd);
            a.axes.add(cd);
            a.coef.add(1.0);
            a.intercept = 0;
            return a;
        }
        // A tabulated exact law, if no other read parent shares its roots.
        Driver gd = gateLawDriver(factorised, sebn, p, scenarioIndex, readIds);
        if (gd != null) {
            drivers.put(p.getConnNodeId(), gd);
            a.axes.add(gd);
            a.coef.add(1.0);
            a.intercept = 0;
            return a;
        }
        // Otherwise the parent's own empirical axis.
        Driver d = driverFor(p, pv, drivers, false);
        if (d == null) {
            return null;
        }
        a.axes.add(d);
        a.coef.add(1.0);
        a.intercept = 0;
        return a;
    }

    /**
     * A categorical-parented exact axis node: its source, its categorical parents, the exact family and
     * parameters per cell, and its bin edges.
     **/
    static final class CatAxis {
        final ExtendedNode src;
        final List<ExtendedNode> axes; // the categoricals, CPT row order
        final String[] cellFam;
        final double[][] cellPar;
        final double[] edges;
        CatAxis(ExtendedNode src, List<ExtendedNode> axes, String[] cellFam, double[][] cellPar, double[] edges) {
            this.src = src;
            this.axes = axes;
            this.cellFam = cellFam;
            this.cellPar = cellPar;
            this.edges = edges;
        }
    }
    // Axis nodes built here, held weakly by node.
    private static final Map<ExtendedNode, CatAxis> CAT_AXES = Collections.synchronizedMap(new WeakHashMap<ExtendedNode, CatAxis>());
    private static final Set<ExtendedNode> SAMPLED_AXES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ExtendedNode, Boolean>()));

    /* package */
    static boolean isSampledAxis(ExtendedNode n) {
        return n != null && SAMPLED_AXES.contains(n);
    }

    // Per thread: ids of the continuous ancestors of the current observations.
    private static final ThreadLocal<Set<String>> EV_ANC = ThreadLocal.withInitial(HashSet::new);

    private static boolean belowObservation(ExtendedNode n) {
        return n != null && EV_ANC.get().contains(n.getConnNodeId());
    }

    /* package */
    static CatAxis catAxisOf(ExtendedNode axisNode) {
        return axisNode == null ? null : CAT_AXES.get(axisNode);
    }

    private static Driver catAxisDriver(ExtendedBN sebn, ExtendedNode p) {
        // Any exception while reading the partitions is taken as no such axis.
        try {
            if (p.getFunctionMode() != 2 || p.isConnectableInputNode()) {
                return null;
            }
            if (belowObservation(p)) {
                return null;
            }
            List<ExtendedNode> axes = new ArrayList<ExtendedNode>();
            for (Object o : p.getPartitionedExpressionModelNodes()) {
                axes.add((ExtendedNode) o);
            }
            if (axes.isEmpty()) {
                return null;
            }
            List<ExtendedNode> parents = new ArrayList<ExtendedNode>();
            for (Object o : sebn.getParentNodes(p)) {
                parents.add((ExtendedNode) o);
            }
            // Every parent of the node must be a partition parent; a continuous parent would make
            // the cell law depend on more than the categoricals.
            if (parents.size() != axes.size() || !parents.containsAll(axes)) {
                return null;
            }
            // K is the number of cells, in the order of the partition expressions; it must match
            // the number of expressions exactly.
            int K = 1;
            for (ExtendedNode q : axes) {
                if (!DiscreteBackbone.categorical(q)) {
                    return null;
                }
                K *= q.getExtendedStates().size();
            }
            @SuppressWarnings({"rawtypes", "unchecked"})
            List cells = p.getPartitionedExpressions();
            if (cells == null || cells.size() != K) {
                return null;
            }
            String[] fam = new String[K];
            double[][] par = new double[K][];
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < K; c++) {
                ExtendedNodeFunction fn = (ExtendedNodeFunction) cells.get(c);
                if (fn == null || fn.getName() == null || fn.getParameters() == null) {
                    return null;
                }
                String f = fn.getName().replace(" ", "");
                double[] a = new double[fn.getParameters().size()];
                for (int i = 0; i < a.length; i++) {
                    Double v = parseNum(String.valueOf(fn.getParameters().get(i)));
                    if (v == null) {
                        return null;
                    }
                    a[i] = v;
                }
                // A family carrying a truncation window is marked with [T].
                if (Function.carriesTruncationWindow(f, a.length)) {
                    f += "[T]";
                }
                // A NaN CDF at the first parameter is used as the test that the family is known.
                if (Double.isNaN(ForwardSampler.familyCdf(f, a, a.length > 0 ? a[0] : 0))) {
                    return null;
                }
                Driver one = exactRoot1(f, a);
                if (one == null) {
                    return null;
                }
                // The axis range is the union of every cell's range, so each cell's mass fits
                // inside the shared edges.
                lo = Math.min(lo, one.lo);
                hi = Math.max(hi, one.hi);
                fam[c] = f;
                par[c] = a;
            }
            if (!(hi > lo)) {
                return null;
            }
            Driver d = new Driver(p, null, null, null, lo, hi);
            d.catAxes = axes;
            d.cellFam = fam;
            d.cellPar = par;
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    // A single exact cell's driver, for its range.
    private static Driver exactRoot1(String fam, double[] a) {
        // The [T] mark is removed before the support and moments are looked up, and passed on as
        // the truncation flag.
        String base = fam.endsWith("[T]") ? fam.substring(0, fam.length() - "[T]".length()) : fam;
        double[] sup = ForwardSampler.familySupport(base, a, fam.endsWith("[T]"), a.length);
        double[] mv = ForwardSampler.familyMoments(base, a);
        if (mv == null && (sup == null || Double.isInfinite(sup[0]) || Double.isInfinite(sup[1]))) {
            return null;
        }
        double m = mv == null ? 0 : mv[0];
        double sd = mv == null || !(mv[1] > 0) ? 1 : Math.sqrt(mv[1]);
        // Infinite or unknown ends are searched outward from seven standard deviations; with no
        // moments the search starts at 0 with sd 1.
        double lo = sup == null || Double.isInfinite(sup[0]) ? tail(fam, a, m - 7 * sd, -1) : sup[0];
        double hi = sup == null || Double.isInfinite(sup[1]) ? tail(fam, a, m + 7 * sd, +1) : sup[1];
        if (!(hi > lo)) {
            return null;
        }
        return new Driver(null, fam, a, null, lo, hi);
    }

    /**
     * The exact axis a non-root basis node resolves to: its registered driver if exact, else an exact
     * single-axis argument (as a one-part sum axis when scaled or shifted); null otherwise.
     **/
    private static Driver exactAxisOf(Model factorised, ExtendedBN sebn, ExtendedNode n, int scenarioIndex,
                              Map<String, Driver> drivers, Set<String> readIds)
            throws Exception {
        Driver known = drivers.get(n.getConnNodeId());
        if (known != null) {
            // A registered sampled driver cannot serve as a basis axis, since affine sums need
            // exact parts.
            return known.exact() ? known : null;
        }
        Arg ac = argOf(factorised, sebn, n, scenarioIndex, drivers, readIds);
        if (ac != null && ac.axes.size() == 1 && ac.axes.get(0).exact()) {
            // argOf already registered an axis for this node; reuse it.
            Driver d = drivers.get(n.getConnNodeId());
            if (d != null) {
                return d;
            }
            // The exact comparison is intended: only an argument equal to its axis with no scaling
            // is treated as unregistered.
            if (ac.coef.get(0) == 1.0 && ac.intercept == 0.0) {
                return null; // an unscaled axis not registered under this node
            }
            // A scaled or shifted exact axis becomes a one-part sum axis.
            d = sumDriver(n, ac.axes, ac.coef, ac.intercept);
            if (d != null) {
                drivers.put(n.getConnNodeId(), d);
            }
            return d;
        }
        return null;
    }

    /**
     * The roots and directly read nodes that {@code p}'s ancestry reaches; empty if it reaches a categorical
     * node or a connectable input root.
     **/
    private static Set<ExtendedNode> basisOf(ExtendedBN sebn, ExtendedNode p, Set<String> readIds)
            throws Exception {
        Set<ExtendedNode> out = new LinkedHashSet<ExtendedNode>();
        java.util.ArrayDeque<ExtendedNode> todo = new java.util.ArrayDeque<ExtendedNode>();
        Set<ExtendedNode> seen = new HashSet<ExtendedNode>();
        for (Object q : sebn.getParentNodes(p)) {
            todo.add((ExtendedNode) q);
        }
        while (!todo.isEmpty()) {
            ExtendedNode n = todo.poll();
            if (!seen.add(n)) {
                continue;
            }
            if (DiscreteBackbone.categorical(n)) {
                // One categorical anywhere in the ancestry empties the basis, since the parent is
                // then not an affine function of continuous roots.
                return new LinkedHashSet<ExtendedNode>(); // a categorical ancestor: no basis
            }
            List ps = sebn.getParentNodes(n);
            if (ps.isEmpty()) {
                if (n.isConnectableInputNode()) {
                    return new LinkedHashSet<ExtendedNode>();
                }
                out.add(n);
            } else {
                // A directly read intermediate node ends the walk, so readers that share it share
                // its axis instead of its roots.
                if (readIds.contains(n.getConnNodeId())) {
                    out.add(n);
                } else {
                    for (Object q : ps) {
                        todo.add((ExtendedNode) q);
                    }
                }
            }
        }
        return out;
    }

    /**
     * A sum axis for {@code intercept + sum coef[j] * parts[j]}, held as a lattice, with pair quadrature when
     * it has two plain family parts.
     **/
    private static Driver sumDriver(ExtendedNode src, List<Driver> parts, List<Double> coef,
                                    double intercept) {
        double[][] ranges = new double[parts.size()][];
        for (int j = 0; j < parts.size(); j++) {
            ranges[j] = new double[] {parts.get(j).lo, parts.get(j).hi};
        }
        double[][] lat = latticeOver(parts, coef, ranges);
        if (lat == null) {
            return null;
        }
        double[] vals = lat[0];
        for (int g = 0; g < vals.length; g++) {
            vals[g] += intercept;
        }
        // The lattice spacing sets the sum axis's range half a cell beyond the outer points,
        // matching the cells used by latticeCdf.
        double h = vals.length > 1 ? (vals[vals.length - 1] - vals[0]) / (vals.length - 1) : 0;
        Driver d = new Driver(src, null, null, null, vals[0] - 0.5 * h, vals[vals.length - 1] + 0.5 * h);
        d.parts = new ArrayList<Driver>(parts);
        d.partCoef = new ArrayList<Double>(coef);
        d.partIntercept = intercept;
        d.latVals = vals;
        d.latCum = cumulative(lat[1]);
        // Two plain family parts: the sum's CDF comes from quadrature over the second part's law.
        if (parts.size() == 2 && parts.get(0).family != null && parts.get(1).family != null
                && parts.get(0).parts == null && parts.get(1).parts == null
                && coef.get(0) != 0 && coef.get(1) != 0) {
            ExactTransforms.Law law = ExactTransforms.ofMixture(new Mixture(
                    new double[] {1}, new String[] {parts.get(1).family},
                    new double[][] {parts.get(1).params}));
            // A law with atoms or a degenerate range gets no grid, and the sum falls back to its
            // lattice.
            if (law != null && !law.hasAtoms && law.hi > law.lo) {
                d.pairGrid = new GateAlgebra.Grid(law);
            }
        }
        return d;
    }

    /**
     * CDF at {@code t} of a two-part sum with each part restricted to its range, by integrating the first
     * part's CDF over the second part; NaN if a range carries no mass.
     **/
    /* package */
    static double pairCdf(Driver s, double t, double[] r1, double[] r2) {
        Driver d1 = s.parts.get(0), d2 = s.parts.get(1);
        double a1 = s.partCoef.get(0), a2 = s.partCoef.get(1), c = s.partIntercept;
        // Masses of the two parts inside their ranges; the restricted sum's CDF is the integral
        // divided by m1 * m2.
        double f1lo = d1.cdf(r1[0]), f1hi = d1.cdf(r1[1]), m1 = f1hi - f1lo,
                m2 = d2.cdf(r2[1]) - d2.cdf(r2[0]);
        if (!(m1 > 0) || !(m2 > 0)) {
            return Double.NaN;
        }
        // For a fixed second-part value x, this is the mass of the first part inside its range
        // that keeps a1*y1 + a2*x + c at or below t. When a1 < 0 the inequality flips, so the mass
        // comes from the upper side.
        java.util.function.DoubleUnaryOperator h = x -> {
            double v = Math.min(Math.max((t - c - a2 * x) / a1, r1[0]), r1[1]);
            return a1 > 0 ? Math.max(0, d1.cdf(v) - f1lo) : Math.max(0, f1hi - d1.cdf(v));
        };
        // The second-part values at which the first part's threshold crosses either end of its
        // range; they are passed to the grid as breakpoints where the integrand has kinks.
        double[] br = {(t - c - a1 * r1[0]) / a2, (t - c - a1 * r1[1]) / a2};
        double in = s.pairGrid.integrate(h, br, r2[0], r2[1]);
        // Clamped to [0, 1], since quadrature error can step slightly outside.
        return Math.max(0, Math.min(1, in / (m1 * m2)));
    }

    /**
     * The lattice of a weighted sum of independent parts over the given ranges: each part on
     * {@link #LATTICE} cells from its CDF, folded into the running sum with linear interpolation onto a
     * {@link #LATTICE}-point grid. Returns {values, masses}, or null if a range carries no mass.
     **/
    private static double[][] latticeOver(List<Driver> parts, List<Double> coef, double[][] ranges) {
        double[] vals = null, mass = null;
        for (int j = 0; j < parts.size(); j++) {
            Driver d = parts.get(j);
            double c = coef.get(j), lo = ranges[j][0], hi = ranges[j][1];
            double flo = d.cdf(lo), fhi = d.cdf(hi), tot = fhi - flo;
            if (!(tot > 0)) {
                return null;
            }
            double[] v = new double[LATTICE], m = new double[LATTICE];
            // Each part is cut into LATTICE equal cells over its range, and every cell is given
            // its CDF mass renormalised to the range total, placed at the scaled cell midpoint.
            double h = (hi - lo) / LATTICE, prev = flo;
            for (int g = 0; g < LATTICE; g++) {
                double xr = lo + (g + 1) * h;
                // The last cell takes the CDF at hi itself, so the part's masses sum to one apart
                // from roundoff.
                double f = g == LATTICE - 1 ? fhi : d.cdf(xr);
                m[g] = Math.max(0, f - prev) / tot;
                v[g] = c * (xr - 0.5 * h);
                prev = f;
            }
            // A negative coefficient reverses the value order; the arrays are flipped so the
            // values rise, which the later convolution and latticeCdf rely on.
            if (c < 0) {
                for (int g = 0; g < LATTICE / 2; g++) {
                    double t = v[g]; v[g] = v[LATTICE - 1 - g]; v[LATTICE - 1 - g] = t;
                    t = m[g]; m[g] = m[LATTICE - 1 - g]; m[LATTICE - 1 - g] = t;
                }
            }
            if (vals == null) {
                vals = v;
                mass = m;
            } else {
                // The combined support spans the sum of the two extremes and is resampled to
                // LATTICE points, so the lattice size stays fixed however many parts are added.
                double slo = vals[0] + v[0], shi = vals[LATTICE - 1] + v[LATTICE - 1];
                double sh = (shi - slo) / (LATTICE - 1);
                double[] nv = new double[LATTICE], nm = new double[LATTICE];
                for (int g = 0; g < LATTICE; g++) nv[g] = slo + g * sh;
                // The double loop costs LATTICE squared, about a million products, for each extra
                // part.
                for (int p = 0; p < LATTICE; p++) {
                    if (mass[p] == 0) continue;
                    for (int q = 0; q < LATTICE; q++) {
                        double w = mass[p] * m[q];
                        if (w == 0) continue;
                        // Each product mass is split linearly between the two nearest grid points;
                        // the mean is kept and the spread widens slightly.
                        double pos = sh > 0 ? (vals[p] + v[q] - slo) / sh : 0;
                        int g0 = (int) Math.floor(pos);
                        // Positions at or past the last point, which only roundoff can produce,
                        // are put on the end points.
                        if (g0 >= LATTICE - 1) nm[LATTICE - 1] += w;
                        else if (g0 < 0) nm[0] += w;
                        else {
                            double fr = pos - g0;
                            nm[g0] += w * (1 - fr);
                            nm[g0 + 1] += w * fr;
                        }
                    }
                }
                vals = nv;
                mass = nm;
            }
        }
        return new double[][] {vals, mass};
    }

    /**
     * Axes of different readers that share a root, at least one of them sampled: a group with one sampled
     * axis and one plain exact axis conditions the sampled axis on it; otherwise the group is read as a joint
     * when its samples allow, else its sampled axes are blocked.
     **/
    private static void crossReaderDependence(Model factorised, ExtendedBN sebn, int scenarioIndex,
                                              List<Reader> readers,
                                              Map<String, Joint> joints,
                                              Map<String, Driver> drivers, String net)
            throws Exception {
        // Axes of readers that already read a joint are left out; the joint covers their
        // dependence.
        List<Driver> axes = new ArrayList<Driver>();
        for (Reader r : readers) {
            if (r.joint != null) {
                continue;
            }
            for (Driver d : r.axes) {
                if (!axes.contains(d)) {
                    axes.add(d);
                }
            }
        }
        if (axes.size() < 2) {
            return;
        }
        Map<Driver, Set<ExtendedNode>> roots = new HashMap<Driver, Set<ExtendedNode>>();
        for (Driver d : axes) {
            roots.put(d, rootAncestry(sebn, d.src));
        }
        // Union-find over axes sharing a root, at least one of them sampled; a conditioned pair is
        // already linked.
        Map<Driver, Driver> parent = new LinkedHashMap<Driver, Driver>();
        for (Driver d : axes) {
            parent.put(d, d);
        }
        java.util.function.Function<Driver, Driver> find = new java.util.function.Function<Driver, Driver>() {
            public Driver apply(Driver d) {
                while (parent.get(d) != d) d = parent.get(d);
                return d;
            }
        };
        for (int i = 0; i < axes.size(); i++) {
            for (int j = i + 1; j < axes.size(); j++) {
                Driver a = axes.get(i), b = axes.get(j);
                // Two exact axes are never linked, even when they share roots.
                if (a.exact() && b.exact()) continue;
                // A pair already linked by condOn is not joined again, so that conditioning stays
                // as it is.
                if (a.condOn == b || b.condOn == a) continue;
                boolean shared = false;
                for (ExtendedNode x : roots.get(a)) {
                    if (roots.get(b).contains(x)) {
                        shared = true;
                        break;
                    }
                }
                if (shared) {
                    parent.put(find.apply(a), find.apply(b));
                }
            }
        }
        Map<Driver, List<Driver>> comps = new LinkedHashMap<Driver, List<Driver>>();
        for (Driver d : axes) {
            comps.computeIfAbsent(find.apply(d), k -> new ArrayList<Driver>()).add(d);
        }
        for (List<Driver> comp : comps.values()) {
            if (comp.size() < 2) {
                continue;
            }
            int sampled = 0;
            for (Driver d : comp) {
                if (!d.exact()) {
                    sampled++;
                }
            }
            // At most one plain exact axis that is no sum's part, and no sampled axis already conditioned.
            Driver ex = null;
            boolean ok = true;
            for (Driver d : comp) {
                if (d.exact()) {
                    // A sum or a categorical-parented exact axis in the group rules out both
                    // conditioning and a joint; the sampled axes are then blocked.
                    if (d.isSum() || d.family == null) {
                        ok = false;
                    } else {
                        boolean folded = false;
                        for (Driver o : drivers.values()) {
                            // An exact axis that is a part of some sum is left out of conditioning
                            // and joints, since the sum table already conditions on it.
                            if (o.isSum() && o.parts.contains(d)) {
                                folded = true;
                                break;
                            }
                        }
                        if (folded) {
                            ok = false;
                        } else if (ex == null) {
                            ex = d;
                        } else {
                            ok = false;
                        }
                    }
                } else if (d.condOn != null) {
                    // already conditioned
                    ok = false;
                }
            }
            // Conditioning applies only to one sampled and one exact axis; larger groups go to the
            // joint.
            if (ok && sampled == 1 && ex != null) {
                Driver sm = null;
                for (Driver d : comp) {
                    if (!d.exact()) sm = d;
                }
                double[] va = factorised.getParticleSampleValues(sebn.getId(), scenarioIndex,
                        ex.src.getId()), vb = factorised.getParticleSampleValues(sebn.getId(),
                        scenarioIndex, sm.src.getId());
                if (va != null && vb != null && vb.length >= va.length) {
                    double[] ca = new double[va.length], cb = new double[va.length];
                    int m = 0;
                    for (int k = 0; k < va.length; k++) {
                        if (Double.isNaN(va[k]) || Double.isNaN(vb[k]) || Double.isInfinite(va[k])
                                || Double.isInfinite(vb[k])) continue;
                        ca[m] = va[k];
                        cb[m] = vb[k];
                        m++;
                    }
                    if (m >= 64) {
                        sm.condOn = ex;
                        sm.rawA = Arrays.copyOf(ca, m);
                        sm.rawB = Arrays.copyOf(cb, m);
                        trace(net, sm.src, "conditioned on " + ex.src.getConnNodeId()
                                + " (shared root, across readers)");
                        continue;
                    }
                }
                ok = false;
            }
            if (ok) {
                // Otherwise read the group as a joint.
                List<ExtendedNode> members = new ArrayList<ExtendedNode>();
                for (Driver d : comp) members.add(d.src);
                Joint j = jointFor(factorised, sebn, members, scenarioIndex, joints);
                if (j != null) {
                    // The exact axis is now read through the joint.
                    if (ex != null) {
                        // Folding the exact axis lets the whole-joint pass in install move its
                        // readers onto the joint.
                        ex.folded = true;
                    }
                    trace(net, comp.get(0).src, "joint axis of " + j.id()
                            + " (shared root, across readers)");
                    continue;
                }
            }
            // Sampled axes left blocked here withhold their readers, reported through blockedOut.
            for (Driver d : comp) {
                if (!d.exact()) {
                    d.blocked = true;
                    trace(net, d.src, "blocked: dependent axes with no single joint");
                }
            }
        }
    }

    private static void addWithDeps(Set<Driver> used, Driver d) {
        // The set return stops repeat visits, so shared parts are added once and cycles cannot
        // recurse forever.
        if (!used.add(d)) {
            return;
        }
        if (d.isSum()) {
            for (Driver c : d.condParts) {
                addWithDeps(used, c);
            }
        }
        if (d.condOn != null) {
            addWithDeps(used, d.condOn);
        }
    }

    /**
     * The NPT of a conditioned axis from its paired samples: each conditioning bin's frequencies, and a bin
     * with no samples copies the nearest bin that has some; null if none has.
     **/
    private static double[][] conditionedTable(Driver d) {
        int rows = d.condOn.bins();
        int cols = d.bins();
        double[][] tab = new double[rows][cols];
        int[] count = new int[rows];
        // Each paired draw counts in the cell of its conditioning bin and its own bin; rows are
        // then turned into frequencies.
        for (int k = 0; k < d.rawA.length; k++) {
            int i = binOf(d.condOn.edges, d.rawA[k]);
            int j = binOf(d.edges, d.rawB[k]);
            tab[i][j]++;
            count[i]++;
        }
        for (int i = 0; i < rows; i++) {
            if (count[i] > 0) {
                for (int j = 0; j < cols; j++) {
                    tab[i][j] /= count[i];
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            if (count[i] > 0) {
                continue;
            }
            int near = -1;
            // The search looks at the lower neighbour first, so a bin halfway between two observed
            // bins copies the lower one.
            for (int s = 1; s < rows && near < 0; s++) {
                if (i - s >= 0 && count[i - s] > 0) {
                    near = i - s;
                } else if (i + s < rows && count[i + s] > 0) {
                    near = i + s;
                }
            }
            if (near < 0) {
                return null;
            }
            tab[i] = tab[near].clone(); // nearest observed bin
        }
        return tab;
    }

    /**
     * The NPT of a sum axis given its conditioning parts' bins: one row per combination of their bins, each
     * such part restricted to its bin and the others to their full range. Rows sum to one.
     **/
    private static double[][] sumTable(Driver s) {
        int np = s.condParts.size();
        int[] card = new int[np];
        long rows = 1;
        for (int i = 0; i < np; i++) {
            card[i] = s.condParts.get(i).bins();
            rows *= card[i];
        }
        // The same width limit as in install, repeated so this table is never built oversized.
        if (rows * s.bins() > MAX_CELLS) {
            return null;
        }
        double[][] tab = new double[(int) rows][s.bins()];
        int[] idx = new int[np];
        double[][] ranges = new double[s.parts.size()][];
        for (int row = 0; row < rows; row++) {
            int rem = row;
            // The row index is decoded with the last conditioning part fastest, matching the
            // parent order used in setNPT.
            for (int j = np - 1; j >= 0; j--) {
                idx[j] = rem % card[j];
                rem /= card[j];
            }
            for (int j = 0; j < s.parts.size(); j++) {
                Driver d = s.parts.get(j);
                int k = s.condParts.indexOf(d);
                // A conditioning part is held to its current bin; every other part keeps its full
                // range, which marginalises it.
                ranges[j] = k < 0 ? new double[] {d.lo, d.hi}
                        : new double[] {d.edges[idx[k]], d.edges[idx[k] + 1]};
            }
            if (s.pairGrid != null) {
                double tot = 0, prev = 0;
                for (int i = 0; i < s.bins(); i++) {
                    double fhi = i == s.bins() - 1 ? 1 : pairCdf(s, s.edges[i + 1], ranges[0], ranges[1]);
                    if (Double.isNaN(fhi)) return null;
                    tab[row][i] = Math.max(0, fhi - prev);
                    // prev only rises, so a quadrature value slightly below the one before cannot
                    // make negative mass.
                    prev = Math.max(prev, fhi);
                    tot += tab[row][i];
                }
                if (!(tot > 0)) return null;
                for (int i = 0; i < s.bins(); i++) tab[row][i] /= tot;
                continue;
            }
            double[][] lat = latticeOver(s.parts, s.partCoef, ranges);
            if (lat == null) {
                return null;
            }
            double[] vals = lat[0];
            for (int g = 0; g < vals.length; g++) {
                vals[g] += s.partIntercept;
            }
            double[] cum = cumulative(lat[1]);
            double tot = 0;
            for (int i = 0; i < s.bins(); i++) {
                // The lattice built for this row's restricted ranges is read at the sum's fixed
                // edges; outer bins close at 0 and 1.
                double flo = i == 0 ? 0 : latticeCdf(vals, cum, s.edges[i]);
                double fhi = i == s.bins() - 1 ? 1 : latticeCdf(vals, cum, s.edges[i + 1]);
                tab[row][i] = Math.max(0, fhi - flo);
                tot += tab[row][i];
            }
            if (!(tot > 0)) {
                return null;
            }
            for (int i = 0; i < s.bins(); i++) {
                tab[row][i] /= tot;
            }
        }
        return tab;
    }

    /**
     * The node's registered driver, else its exact family unless it is an ancestor of an observation, else
     * (unless {@code exactOnly}) an empirical axis over its finite samples; a new driver is registered under
     * the node's id.
     **/
    private static Driver driverFor(ExtendedNode node, double[] values,
                                    Map<String, Driver> drivers, boolean exactOnly) {
        Driver d = drivers.get(node.getConnNodeId());
        if (d != null) {
            // A sampled driver is refused where only an exact one will do.
            return exactOnly && !d.exact() ? null : d;
        }
        // No exact family for an ancestor of an observation.
        d = belowObservation(node) ? null : exactRoot(node);
        if (d == null) {
            if (exactOnly) {
                return null;
            }
            // Non-finite samples are dropped, and at least 16 with a non-zero spread are needed
            // for an empirical axis.
            double[] s = new double[values.length];
            int n = 0;
            for (double x : values) {
                if (!Double.isNaN(x) && !Double.isInfinite(x)) {
                    s[n++] = x;
                }
            }
            if (n < 16) {
                return null;
            }
            s = Arrays.copyOf(s, n);
            Arrays.sort(s);
            if (!(s[n - 1] > s[0])) {
                return null;
            }
            // The range is the sample minimum and maximum, so the end bins start at the extremes.
            d = new Driver(node, null, null, s, s[0], s[n - 1]);
        }
        // Only new drivers reach this line; all of them, exact or empirical, are registered under
        // the node id.
        drivers.put(node.getConnNodeId(), d);
        return d;
    }

    /**
     * A driver on the node's tabulated exact law (lower bound a[0], step a[1]), used only when the node is no
     * ancestor of an observation and no other read parent shares its roots; null otherwise.
     **/
    private static Driver gateLawDriver(Model factorised, ExtendedBN sebn, ExtendedNode p,
                                        int scenarioIndex, Set<String> readIds) {
        try {
            if (belowObservation(p)) return null;
            Object[] ef = factorised.getParticleExactFamily(sebn.getId(), scenarioIndex, p.getId());
            // The parameters are read as a lower bound and a step; a.length - 2 steps span the
            // law. With a = {0, 0.5, p1, p2, p3}, hi = 0 + 3 * 0.5 = 1.5.
            if (ef == null || !"Tabulated".equals(ef[0])) return null;
            double[] a = (double[]) ef[1];
            if (a == null || a.length < 3) return null;
            Set<ExtendedNode> roots = rootAncestry(sebn, p);
            for (String id : readIds) {
                if (id.equals(p.getConnNodeId())) continue;
                ExtendedNode o = sebn.getExtendedNodeWithUniqueIdentifier(id);
                if (o == null) continue;
                // Another read parent sharing a root would be dependent on this axis.
                Set<ExtendedNode> oShared = new LinkedHashSet<ExtendedNode>(rootAncestry(sebn, o));
                oShared.retainAll(roots);
                if (!oShared.isEmpty()) return null;
                // This also refuses the axis when another read node is itself one of p's roots.
                if (roots.contains(o)) return null;
            }
            double lo = a[0], hi = a[0] + (a.length - 2) * a[1];
            if (!(hi > lo)) return null;
            return new Driver(p, "Tabulated", a, null, lo, hi);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The driver of a node with a single function of numeric parameters whose CDF is known, over its support
     * or a seven-sd range widened to the tails; null otherwise.
     **/
    private static Driver exactRoot(ExtendedNode c) {
        try {
            if (c.getFunctionMode() != 1 || c.isConnectableInputNode()) {
                return null;
            }
            ExtendedNodeFunction fn = c.getCurrentNodeFunction();
            if (fn == null || fn.getName() == null || fn.getParameters() == null) {
                return null;
            }
            String fam = fn.getName().replace(" ", "");
            double[] a = new double[fn.getParameters().size()];
            for (int i = 0; i < a.length; i++) {
                Double d = parseNum(String.valueOf(fn.getParameters().get(i)));
                if (d == null) {
                    return null;
                }
                a[i] = d;
            }
            // A NaN CDF at the first parameter means the family is unknown, and the node gets no
            // exact driver.
            if (Double.isNaN(ForwardSampler.familyCdf(fam, a, a.length > 0 ? a[0] : 0))) {
                return null;
            }
            double[] sup = ForwardSampler.familySupport(fam, a, false, a.length);
            double[] mv = ForwardSampler.familyMoments(fam, a);
            if (mv == null && (sup == null || Double.isInfinite(sup[0]) || Double.isInfinite(sup[1]))) {
                return null;
            }
            double m = mv == null ? 0 : mv[0];
            double sd = mv == null || !(mv[1] > 0) ? 1 : Math.sqrt(mv[1]);
            double lo = sup == null || Double.isInfinite(sup[0]) ? tail(fam, a, m - 7 * sd, -1) : sup[0];
            double hi = sup == null || Double.isInfinite(sup[1]) ? tail(fam, a, m + 7 * sd, +1) : sup[1];
            if (!(hi > lo)) {
                return null;
            }
            return new Driver(c, fam, a, null, lo, hi);
        } catch (Throwable t) {
            return null;
        }
    }

    private static double tail(String fam, double[] a, double start, int dir) {
        // The step doubles each time: from -5 the points tried are -5, -10, -20, -40. The walk
        // stops where the CDF is within 1e-10 of the end, or after 200 steps.
        double x = start, step = Math.max(1, Math.abs(start));
        for (int g = 0; g < 200; g++) {
            double f = ForwardSampler.familyCdf(fam, a, x);
            if (dir < 0 ? f <= 1e-10 : f >= 0.9999999999) {
                break;
            }
            x += dir * step;
            step *= 2;
        }
        return x;
    }

    /**
     * The {@code u}-quantile of the driver: a sorted sample value, or by bisection on the exact CDF.
     **/
    private static double quantile(Driver d, double u) {
        if (!d.exact()) {
            // Floor of u * n gives the sample quantile. With 100 samples, u = 0.25 reads sorted
            // index 25.
            return d.values[Math.min(d.values.length - 1, Math.max(0, (int) Math.floor(u * d.values.length)))];
        }
        double lo = d.lo, hi = d.hi;
        // Bisection over the axis range to relative width 1e-12, at most 100 halvings; u outside
        // the CDF's reach converges to an end of the range.
        for (int it = 0; it < 100 && hi - lo > 1e-12 * (1 + Math.abs(lo) + Math.abs(hi)); it++) {
            double mid = 0.5 * (lo + hi);
            if (d.cdf(mid) < u) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    private static Set<ExtendedNode> rootAncestry(ExtendedBN sebn, ExtendedNode p) throws Exception {
        Set<ExtendedNode> out = new LinkedHashSet<ExtendedNode>();
        java.util.ArrayDeque<ExtendedNode> todo = new java.util.ArrayDeque<ExtendedNode>();
        Set<ExtendedNode> seen = new HashSet<ExtendedNode>();
        todo.add(p);
        while (!todo.isEmpty()) {
            ExtendedNode n = todo.poll();
            if (!seen.add(n)) {
                continue;
            }
            List ps = sebn.getParentNodes(n);
            if (ps.isEmpty()) {
                // Roots that are categorical or connectable inputs are left out, so dependence is
                // judged only through continuous roots.
                if (!DiscreteBackbone.categorical(n) && !n.isConnectableInputNode()) {
                    out.add(n);
                }
            } else {
                for (Object q : ps) {
                    todo.add((ExtendedNode) q);
                }
            }
        }
        return out;
    }

    /**
     * The argument as {@code {intercept, slope}} in {@code parent}, from its values at -1 and 1 with the other
     * parents at zero and a check at 3; null if it is not affine there.
     **/
    private static double[] affineInParent(String argExpr, List<ExtendedNode> parents,
                                           ExtendedNode node, ExtendedNode parent) {
        try {
            ForwardSampler.ParamEval pe = new ForwardSampler.ParamEval(argExpr, parents, node);
            Population cfg = new Population(1, parents);
            // Other parents are pinned at zero (categoricals at state 0), so the fit is of the
            // argument's slice along this parent alone.
            for (ExtendedNode p : parents) if (DiscreteBackbone.categorical(p)) { cfg.states.put(p, new int[] {0}); } else { cfg.values.put(p, new double[] {0.0}); }
            double[] xv = cfg.values.get(parent);
            double[] xs = {-1.0, 1.0, 3.0};
            double[] ys = new double[3];
            for (int i = 0; i < 3; i++) {
                xv[0] = xs[i];
                ys[i] = pe.eval(cfg, 0);
                if (Double.isNaN(ys[i])) {
                    return null;
                }
            }
            // Slope and intercept from the values at -1 and 1. For 2x + 5, ys are 3 and 7, so a =
            // 2 and b = 5; the check at 3 then expects 11.
            double a = (ys[1] - ys[0]) / 2, b = ys[0] + a;
            // The third point rejects curved arguments, such as a square, that happen to fit a
            // line through -1 and 1.
            if (Math.abs(a * xs[2] + b - ys[2]) > 1e-9 * (1 + Math.abs(ys[2]))) {
                return null;
            }
            return new double[] {b, a};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A least-squares fit of {@code y} on an intercept plus the {@code xs} columns, accepted only where it reproduces {@code y} to roundoff, else null.
     **/
    private static double[] affineFit(double[] y, List<double[]> xs) {
        // Normal equations of an ordinary least-squares fit, with column 0 as the intercept; rows
        // with a NaN response are skipped.
        int k = xs.size(), n = y.length;
        double[][] ata = new double[k + 1][k + 1];
        double[] atb = new double[k + 1];
        double scale = 0;
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(y[i])) {
                continue;
            }
            double[] row = new double[k + 1];
            row[0] = 1;
            for (int j = 0; j < k; j++) {
                row[j + 1] = xs.get(j)[i];
            }
            for (int a = 0; a <= k; a++) {
                atb[a] += row[a] * y[i];
                for (int b = 0; b <= k; b++) {
                    ata[a][b] += row[a] * row[b];
                }
            }
            scale = Math.max(scale, Math.abs(y[i]));
        }
        double[] beta = solve(ata, atb);
        if (beta == null) {
            return null;
        }
        // The fit must reproduce every finite y to 1e-7 of the largest |y| (at least 1e-7
        // absolute). A fit that is only approximately affine returns null.
        double tol = 1e-7 * Math.max(1, scale);
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(y[i])) {
                continue;
            }
            double pred = beta[0];
            for (int j = 0; j < k; j++) {
                pred += beta[j + 1] * xs.get(j)[i];
            }
            if (Math.abs(pred - y[i]) > tol) {
                return null;
            }
        }
        return beta;
    }

    /**
     * The reader's NPT over its joint, axis and categorical parent cells, each row the weighted mean of the
     * conditional over points in the cell's bins (or over the joint bin's samples); null if too costly or not
     * evaluable.
     **/
    private static double[][] table(Reader r, int cells) {
        try {
            for (Driver d : r.axes) {
                // A categorical-parented axis uses its per-cell CDF; a smooth reader over such an
                // axis is refused rather than weighted by the mixture.
                if (d.catAxes != null && r.smooth) {
                    // A categorical-parented axis is not read with smooth bins.
                    return null;
                }
            }
            int nJ = r.joint != null ? 1 : 0, nAxes = r.axes.size();
            int nCat = r.catParents.size();
            int[] card = new int[nJ + nAxes + nCat];
            if (nJ == 1) {
                card[0] = r.joint.bins();
            }
            for (int i = 0; i < nAxes; i++) {
                card[nJ + i] = r.axes.get(i).bins();
            }
            for (int i = 0; i < nCat; i++) {
                card[nJ + nAxes + i] = r.catParents.get(i).getExtendedStates().size();
            }
            int sub = r.smooth ? SUB : 1;
            long evals = perCellEvals(r, cells, sub);
            // Sub-points are halved while the work is over MAX_EVALS, down to 4. With 100 cells
            // and two parents, sub 32 costs 102400 evaluations and stays.
            for (; evals > MAX_EVALS && sub > 4; sub /= 2, evals = perCellEvals(r, cells, sub)) {
            }
            if (evals > MAX_EVALS) {
                return null;
            }
            Population cfg = new Population(1, r.parents);
            Map<ExtendedNode, double[]> slot = new HashMap<ExtendedNode, double[]>();
            Map<ExtendedNode, int[]> cslot = new HashMap<ExtendedNode, int[]>();
            for (ExtendedNode p : r.parents) {
                if (DiscreteBackbone.categorical(p)) {
                    int[] s = new int[1];
                    cslot.put(p, s);
                    cfg.states.put(p, s);
                } else {
                    double[] v = new double[1];
                    slot.put(p, v);
                    cfg.values.put(p, v);
                }
            }
            double[][] tab = new double[cells][r.k];
            int[] idx = new int[card.length];
            for (int cell = 0; cell < cells; cell++) {
                int rem = cell;
                // Cell index decode with the joint first, then axes, then categoricals, the last
                // fastest; it matches the parent order set in install.
                for (int j = card.length - 1; j >= 0; j--) {
                    idx[j] = rem % card[j];
                    rem /= card[j];
                }
                for (int i = 0; i < nCat; i++) {
                    cslot.get(r.catParents.get(i))[0] = idx[nJ + nAxes + i];
                }
                double[] acc = new double[r.k];
                double wsum = 0;
                if (r.joint != null) { // up to 256 of the joint bin's samples, equally weighted
                    int[] mem = r.joint.members.get(idx[0]);
                    // Samples are taken at a fixed stride through the bin's members, so the same
                    // table comes out on every run.
                    int step = Math.max(1, mem.length / 256);
                    List<Integer> picks = new ArrayList<Integer>();
                    for (int t = 0; t < mem.length; t += step) {
                        picks.add(mem[t]); // deterministic, members are in sample order
                    }
                    for (int i : picks) {
                        for (ExtendedNode p : r.contParents) {
                            slot.get(p)[0] = r.joint.valuesOf(p)[i];
                        }
                        double[] pr = conditional(r, cfg);
                        if (pr == null) {
                            return null;
                        }
                        for (int s = 0; s < r.k; s++) {
                            acc[s] += pr[s];
                        }
                        wsum++;
                    }
                } else {
                    List<double[]> pts = new ArrayList<double[]>();
                    List<double[]> wts = new ArrayList<double[]>();
                    for (ExtendedNode p : r.contParents) {
                        Arg a = r.args.get(p);
                        double[][] pw = pointsOf(a, r.axes, idx, nJ, sub);
                        if (pw == null) {
                            return null;
                        }
                        pts.add(pw[0]);
                        wts.add(pw[1]);
                    }
                    int m = r.contParents.size();
                    int[] pi = new int[m];
                    // Walks every combination of the parents' points, like an odometer, weighting
                    // each by the product of the parents' point weights.
                    for (boolean more = true; more; ) {
                        double w = 1;
                        for (int i = 0; i < m; i++) {
                            w *= wts.get(i)[pi[i]];
                            slot.get(r.contParents.get(i))[0] = pts.get(i)[pi[i]];
                        }
                        // Points with zero weight are skipped, so an empty sub-cell of an exact
                        // axis costs no evaluation.
                        if (w > 0) {
                            double[] pr = conditional(r, cfg);
                            if (pr == null) {
                                return null;
                            }
                            for (int s = 0; s < r.k; s++) {
                                acc[s] += w * pr[s];
                            }
                            wsum += w;
                        }
                        // Advance the point combination; stop once every index has wrapped.
                        int i;
                        for (i = m - 1; i >= 0; i--) {
                            pi[i]++;
                            if (pi[i] < pts.get(i).length) {
                                break;
                            }
                            pi[i] = 0;
                        }
                        more = i >= 0;
                    }
                }
                if (!(wsum > 0)) {
                    // A cell with no weighted points gets a uniform row, which keeps the CPT
                    // valid.
                    Arrays.fill(tab[cell], 1.0 / r.k);
                } else {
                    for (int s = 0; s < r.k; s++) {
                        tab[cell][s] = acc[s] / wsum;
                    }
                }
            }
            return tab;
        } catch (Throwable t) {
            return null;
        }
    }

    private static long perCellEvals(Reader r, int cells, int sub) {
        long evals = cells;
        if (r.joint != null) {
            // A joint read costs up to 256 evaluations per cell whatever sub is.
            return evals * 256L;
        }
        for (ExtendedNode p : r.contParents) {
            evals *= sub;
        }
        return evals;
    }

    /**
     * The reader's state distribution at the configuration {@code cfg}, normalised; null if it is invalid.
     **/
    private static double[] conditional(Reader r, Population cfg) throws Exception {
        String family = r.family;
        ForwardSampler.ParamEval[] predictors = r.predictors;
        if (r.partParents != null) { // the partition cell of the current categorical states
            int combo = 0;
            for (ExtendedNode pp : r.partParents) {
                // Mixed-radix index over the partition parents, the last fastest. With 2 and 3
                // states and states (1, 2), combo = 1 * 3 + 2 = 5.
                combo = combo * pp.getExtendedStates().size() + cfg.states.get(pp)[0];
            }
            // Clamped so an out-of-range state cannot index past the cell arrays.
            combo = Math.max(0, Math.min(r.cellFamily.length - 1, combo));
            family = r.cellFamily[combo];
            predictors = r.cellPredictors[combo];
        }
        double[] pr;
        if ("Comparative".equals(family)) {
            pr = Comparative.Comparative(r.states, predictors[0].evalObject(cfg, 0));
        } else {
            Object[] scores = new Object[predictors.length];
            for (int j = 0; j < scores.length; j++) {
                scores[j] = predictors[j].eval(cfg, 0);
            }
            pr = "MultinomialLogit".equals(family)
                    ? MultinomialLogit.MultinomialLogit(r.states, scores)
                    : Probit.Probit(r.states, scores);
        }
        if (pr == null || pr.length != r.k) {
            return null;
        }
        double s = 0;
        for (double v : pr) {
            // Any NaN or negative probability rejects the whole table, not just this point.
            if (Double.isNaN(v) || v < 0) {
                return null;
            }
            s += v;
        }
        if (!(s > 0)) {
            return null;
        }
        // Rows off one by more than 1e-9 are renormalised on a copy, so the array the function
        // returned is not changed.
        if (Math.abs(s - 1) > 1e-9) {
            pr = pr.clone();
            for (int i = 0; i < pr.length; i++) pr[i] /= s;
        }
        return pr;
    }

    /**
     * Points and weights for a parent within its axis bin: the bin midpoint alone, or {@code sub} points
     * weighted by CDF mass (exact axis) or evenly spaced samples of equal weight (sampled axis).
     **/
    private static double[][] pointsOf(Arg a, List<Driver> axes, int[] idx, int offset, int sub) {
        Driver d = a.axes.get(0);
        // The axis's bin is taken from its position among the reader's axes, offset past the joint
        // slot.
        int bin = idx[offset + axes.indexOf(d)];
        double lo = d.edges[bin], hi = d.edges[bin + 1];
        double c = a.coef.get(0), b = a.intercept;
        if (sub == 1) {
            // With no sub-points, the single point is the midpoint of the bin mapped through the
            // affine argument.
            return new double[][] {{b + c * 0.5 * (lo + hi)}, {1}};
        }
        double[] pts = new double[sub];
        double[] w = new double[sub];
        if (d.exact()) {
            // Each sub-point is weighted by the exact CDF mass of its sub-cell, so a bin's
            // sub-points follow the law's shape.
            double prev = d.cdf(lo);
            double h = (hi - lo) / sub;
            for (int g = 0; g < sub; g++) {
                double xr = lo + (g + 1) * h;
                double f = g == sub - 1 ? d.cdf(hi) : d.cdf(xr);
                w[g] = Math.max(0, f - prev);
                pts[g] = b + c * (xr - 0.5 * h);
                prev = f;
            }
        } else {
            int i0 = lower(d.values, lo);
            // The last bin takes every sample to the end, so the maximum, which sits on hi, is
            // inside it.
            int i1 = bin == d.bins() - 1 ? d.values.length : lower(d.values, hi);
            int n = i1 - i0;
            if (n <= 0) {
                // A bin with no samples falls back to its midpoint.
                return new double[][] {{b + c * 0.5 * (lo + hi)}, {1}};
            }
            for (int g = 0; g < sub; g++) {
                // Evenly spaced order statistics. With 50 samples in the bin and sub 4, the
                // offsets are 6, 18, 31 and 43.
                int i = i0 + (int) Math.floor((g + 0.5) * n / (double) sub);
                pts[g] = b + c * d.values[Math.min(i1 - 1, i)];
                w[g] = 1.0 / sub;
            }
        }
        return new double[][] {pts, w};
    }

    /**
     * Index of the first element not below x: the count of samples strictly below x.
     */
    private static int lower(double[] sorted, double x) {
        int lo = 0, hi = sorted.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sorted[mid] < x) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Index of the first element above x: the count of samples at or below x, which gives the
     * empirical CDF in Driver.cdf.
     */
    private static int upper(double[] sorted, double x) {
        int lo = 0, hi = sorted.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sorted[mid] <= x) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Whether the table, weighted by the axis masses and the reported marginals of root categorical parents,
     * reproduces the reported marginal; true when that cannot be checked.
     **/
    private static boolean consistent(Reader r, double[][] tab, double[] rep,
                                      Map<String, double[]> reported, String net) {
        int nJ = r.joint != null ? 1 : 0, nAxes = r.axes.size();
        int nCat = r.catParents.size();
        int[] card = new int[nJ + nAxes + nCat];
        double[][] w = new double[nJ + nAxes + nCat][];
        if (nJ == 1) {
            card[0] = r.joint.bins();
            w[0] = r.joint.masses;
        }
        for (int i = 0; i < nAxes; i++) {
            // Checks are skipped for conditioned and categorical-parented axes, whose true weights
            // are not the stored marginal masses; the table is then accepted.
            if (r.axes.get(i).condOn != null) {
                // A conditioned axis has no unconditional weights here: accept.
                return true;
            }
            if (r.axes.get(i).catAxes != null) {
                return true;
            }
            card[nJ + i] = r.axes.get(i).bins();
            w[nJ + i] = r.axes.get(i).masses;
        }
        for (int i = 0; i < nCat; i++) {
            ExtendedNode c = r.catParents.get(i);
            card[nJ + nAxes + i] = c.getExtendedStates().size();
            double[] m = reported.get(net + "|" + c.getConnNodeId());
            if (m == null || m.length != card[nJ + nAxes + i]) {
                return true;
            }
            w[nJ + nAxes + i] = m;
            try {
                if (!r.sebn.getParentNodes(c).isEmpty()) {
                    // A categorical with parents may be dependent on the axes, so weighting by its
                    // own report would not give the marginal.
                    return true; // only root categorical parents are weighted by their report
                }
            } catch (Exception e) {
                return true;
            }
        }
        double[] implied = new double[r.k];
        for (int cell = 0; cell < tab.length; cell++) {
            int rem = cell;
            double pw = 1;
            for (int j = card.length - 1; j >= 0; j--) {
                // Cells are weighted by the product of the independent marginals, decoded in the
                // same order as the table.
                pw *= w[j][rem % card[j]];
                rem /= card[j];
            }
            for (int s = 0; s < r.k; s++) {
                implied[s] += pw * tab[cell][s];
            }
        }
        // Smooth readers are allowed 0.05 absolute per state and readers with cut bins 0.02.
        double tol = r.smooth ? 0.05 : 0.02;
        for (int s = 0; s < r.k; s++) {
            if (Math.abs(implied[s] - rep[s]) > tol) {
                return false;
            }
            // A state that one side puts at zero and the other above 1e-9 is a disagreement
            // however small the gap.
            if (implied[s] <= 0 && rep[s] > 1e-9 || rep[s] <= 0 && implied[s] > 1e-9) {
                return false;
            }
            // A state under one percent that the two differ on by more than a factor of three
            // is not agreement.
            if (rep[s] > 0 && implied[s] > 0 && rep[s] < 0.01
                    && (implied[s] / rep[s] > 3 || rep[s] / implied[s] > 3)) {
                return false;
            }
        }
        return true;
    }

    private static double[] solve(double[][] a0, double[] b0) {
        int n = b0.length;
        double[][] a = new double[n][];
        // Work on copies so the caller's normal equations stay unchanged.
        for (int i = 0; i < n; i++) {
            a[i] = a0[i].clone();
        }
        double[] b = b0.clone();
        // Gauss-Jordan elimination with partial pivoting: each column is cleared from every other
        // row, so the diagonal alone gives the solution.
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
                    piv = r;
                }
            }
            // A pivot this small means the basis columns are collinear, for example two identical
            // roots; the fit is then refused.
            if (Math.abs(a[piv][c]) < 1e-300) {
                return null;
            }
            double[] tr = a[c];
            a[c] = a[piv];
            a[piv] = tr;
            double tb = b[c];
            b[c] = b[piv];
            b[piv] = tb;
            for (int r = 0; r < n; r++) {
                if (r == c) continue;
                double f = a[r][c] / a[c][c];
                if (f == 0) {
                    continue;
                }
                for (int k = c; k < n; k++) {
                    a[r][k] -= f * a[c][k];
                }
                b[r] -= f * b[c];
            }
        }
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = b[i] / a[i][i];
        }
        return x;
    }

    private static Double parseNum(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Only a plain number, after trimming, parses; expressions return null.
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
