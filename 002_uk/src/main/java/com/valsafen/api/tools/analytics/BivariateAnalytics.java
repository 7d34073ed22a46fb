package com.valsafen.api.tools.analytics;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.particle.GaussianIslandSummary;
import uk.co.weltevik.minerva.model.particle.NetworkJoiner;
import uk.co.weltevik.minerva.util.helpers.CorrelationUtil;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Bivariate exploration: pick two nodes and we build a plot from the joint particle
 * draws, auto-choosing by types —
 * continuous vs continuous → scatter (+ regression line &amp; correlation),
 * categorical/ranked vs continuous → box (quantiles per category),
 * categorical/ranked vs categorical/ranked → heatmap (joint frequency).
 */
public final class BivariateAnalytics {

    /** Cap on scatter points returned (down-sample beyond this). */
    private static final int MAX_SCATTER_POINTS = 2000;

    private BivariateAnalytics() {
    }

    /**
     * Thrown when the requested pair can't be plotted: not exactly two nodes, an
     * unknown node, the same node twice, or two nodes that share no joint sample.
     */
    public static final class BivariateException extends Exception {
        public BivariateException(String message) {
            super(message);
        }
    }

    public static JSONObject compute(Model model, JSONObject config)
            throws JointPopulation.NoWarmPopulationException, BivariateException {
        String scenario = config.optString("dataSet", "");
        String defaultNetwork = config.optString("network", "");

        JSONArray req = config.optJSONArray("nodes");
        if (req == null || req.length() != 2) {
            throw new BivariateException("Bivariate needs exactly two nodes.");
        }

        Node[] nodes = new Node[2];
        List<JointPopulation.NodeRef> refs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            JSONObject o = req.optJSONObject(i);
            String nodeId, nodeNet;
            if (o != null) {
                nodeId = o.optString("node", "");
                nodeNet = o.optString("network", defaultNetwork);
            } else {
                // An entry may also be a plain id string. In that case it always uses the
                // top-level network, which may be empty.
                nodeId = req.optString(i, "");
                nodeNet = defaultNetwork;
            }
            Node n = resolve(model, nodeNet, nodeId);
            if (n == null) {
                // Either an invalid id, or the node is not in the calculated model —
                // point them at re-running.
                throw new BivariateException("Node `" + nodeId + "` isn't in this case's calculated model — "
                        + "recalculate this case with APC, then retry.");
            }
            nodes[i] = n;
            refs.add(new JointPopulation.NodeRef(n.getNetwork().getId(), n.getId()));
        }
        // Two nodes only count as the same when both the network id and the node id match. Equal
        // ids in different networks are a valid pair.
        if (nodes[0].getNetwork().getId().equals(nodes[1].getNetwork().getId())
                && nodes[0].getId().equals(nodes[1].getId())) {
            throw new BivariateException("Pick two different nodes.");
        }

        JointPopulation jp = JointPopulation.ofRefs(model, scenario, refs);
        int n = jp.particleCount();
        // Propagate any uncalculated network.
        if (!jp.networksNotCalculated().isEmpty()) {
            throw jp.notCalculatedException();
        }
        // A node computed exactly / marginal-only (no warm sample) has no particle
        // coverage, so there is no joint to build a plot on.
        for (Node nd : nodes) {
            if (!jp.isCovered(nd.getNetwork().getId(), nd.getId())) {
                throw new JointPopulation.NoWarmPopulationException("`" + nd.getName()
                        + "` has no particle sample in this case (computed exactly / marginal-only), so there is no joint to plot.");
            }
        }
        // Both nodes must share a forward-pass block, otherwise they have no joint sample.
        uk.co.weltevik.minerva.model.Model logic = model.getLogicModel();
        Map<Integer, Integer> roots;
        try {
            roots = NetworkJoiner.joinComponentRoots(logic, logic.isForceFullJoin());
        } catch (Exception ex) {
            roots = null;
        }
        // If the block map could not be built, blockRoot falls back to each node's own logic
        // network id, so any pair from two different calculating networks is rejected here and a
        // same-network pair always passes.
        if (blockRoot(roots, nodes[0]) != blockRoot(roots, nodes[1])) {
            throw new BivariateException("These two nodes are in different particle populations (across a forward-pass boundary), so they share no joint sample to plot.");
        }

        boolean cont0 = isContinuousNumeric(nodes[0], jp);
        boolean cont1 = isContinuousNumeric(nodes[1], jp);

        JSONObject out = new JSONObject();
        out.put("engine", "apc");
        out.put("particleCount", n);

        int scenarioIndex = JointPopulation.scenarioIndexOf(model, scenario);
        if (cont0 && cont1) {
            scatter(out, nodes[0], nodes[1], jp);
            // A pure-Gaussian pair also has an EXACT conditional regression from the
            // algebra island (no sample noise) — it replaces the sampled one when present.
            // Same-network pairs only: the island lives on the logic model.
            exactIslandScatter(out, nodes[0], nodes[1], logic, scenarioIndex);
            return out;
        }
        // Exactly one side is continuous here. When both are discrete, control falls through to
        // the heatmap.
        if (cont0 ^ cont1) {
            // box has a numeric Y (group separation) — orient so the category is the
            // GROUP (X) and the continuous is the VALUE (Y), whichever arg it was.
            Node disc = cont0 ? nodes[1] : nodes[0];
            Node num = cont0 ? nodes[0] : nodes[1];
            return box(out, disc, num, jp);
        }
        heatmap(out, nodes[0], nodes[1], jp, n);
        // An all-discrete pair may also have an EXACT joint table — offer its
        // probabilities instead of sampled frequencies. Different network → left to
        // the sampled heatmap.
        exactDiscreteHeatmap(out, nodes[0], nodes[1], jp, logic, scenarioIndex);
        return out;
    }

    /**
     * Exact joint table for all-discrete pairs — same schema as the sampled heatmap,
     * frequencies replaced by exact probabilities. Used only when both nodes are in the
     * same network, neither is ranked, both have state draws, and the table is a valid
     * distribution of the right shape; otherwise the sampled heatmap stays.
     */
    private static void exactDiscreteHeatmap(JSONObject out, Node xN, Node yN, JointPopulation jp,
            uk.co.weltevik.minerva.model.Model logic, int scenarioIndex) {
        int ex = xN.getNetwork().getLogicNetwork().getId();
        // The exact table is only available per calculating network, so cross-network pairs keep
        // the sampled heatmap.
        if (ex != yN.getNetwork().getLogicNetwork().getId()) return; // joint is per calculating network
        if (isRanked(xN) || isRanked(yN)) return;                    // ranked pairs keep the sampled table
        if (!(jp.hasStates(xN.getNetwork().getId(), xN.getId())
                && jp.hasStates(yN.getNetwork().getId(), yN.getId()))) return;
        int ax = xN.getLogicNode().getId(), ay = yN.getLogicNode().getId();
        Map<Integer, List<Integer>> wanted = new HashMap<>();
        wanted.put(ex, java.util.Arrays.asList(ax, ay));
        logic.computeParticleDiscreteJointsOnDemand(scenarioIndex, wanted);
        double[][] j = logic.getParticleDiscreteJoint(ex, scenarioIndex, ax, ay);
        int nx = stateLabels(xN).length, ny = stateLabels(yN).length;
        // The table must have one row per x state and one column per y state, matching the labels
        // already written. Any mismatch keeps the sampled output.
        if (j == null || j.length != nx) return;
        double s = 0;
        for (double[] r : j) {
            if (r == null || r.length != ny) return;
            for (double v : r) {
                // Written as !(v >= 0) so that NaN fails the check too, because every comparison
                // with NaN is false.
                if (!(v >= 0) || !Double.isFinite(v)) return;
                s += v;
            }
        }
        // The table must sum to 1 within 1e-6. Otherwise the sampled frequencies already in
        // "joint" are left untouched.
        if (Math.abs(s - 1.0) > 1e-6) return;
        JSONArray rows = new JSONArray();
        for (int a = 0; a < nx; a++) {
            JSONArray row = new JSONArray();
            for (int b = 0; b < ny; b++) row.put(j[a][b]);
            rows.put(row);
        }
        // Overwrites the sampled "joint" written by heatmap. The state lists and the other keys
        // stay as heatmap set them, so nx and ny must match the label counts checked above.
        out.put("joint", rows);
        out.put("exact", true);
    }

    /**
     * Exact conditional regression for a Gaussian pair, from the network's algebra
     * island covariance.
     */
    private static void exactIslandScatter(JSONObject out, Node xN, Node yN,
            uk.co.weltevik.minerva.model.Model logic, int scenarioIndex) {
        int ex = xN.getNetwork().getLogicNetwork().getId();
        if (ex != yN.getNetwork().getLogicNetwork().getId()) return; // island is per network
        GaussianIslandSummary g = logic.getParticleGaussianIsland(ex, scenarioIndex);
        if (g == null) return;
        int ix = g.indexOf(xN.getLogicNode().getId());
        int iy = g.indexOf(yN.getLogicNode().getId());
        if (ix < 0 || iy < 0) return;
        double vx = g.covariance(ix, ix), cxy = g.covariance(ix, iy);
        double rho = g.correlation(ix, iy);
        // vx must be positive because it divides the slope and intercept. If this fails, nothing
        // is written and the sampled fit from scatter remains.
        if (vx > 0 && !Double.isNaN(rho)) {
            out.put("regression", new JSONObject()
                    .put("slope", cxy / vx)
                    .put("intercept", g.mean(iy) - (cxy / vx) * g.mean(ix)));
            out.put("pearson", rho);
            out.put("spearman", GaussianIslandSummary.gaussianSpearman(rho));
            out.put("exact", true);
        }
    }

    // ---- scatter: continuous × continuous ------------------------------------------

    private static JSONObject scatter(JSONObject out, Node xN, Node yN, JointPopulation jp) {
        double[] x = jp.valuesFor(xN.getNetwork().getId(), xN.getId());
        double[] y = jp.valuesFor(yN.getNetwork().getId(), yN.getId());
        // Pairs are taken only up to the shorter array, so x[i] and y[i] always come from the same
        // particle.
        int n = Math.min(x.length, y.length);
        out.put("kind", "scatter");
        out.put("x", nodeJson(xN, "continuous"));
        out.put("y", nodeJson(yN, "continuous"));
        out.put("n", n);
        // Down-sample the points — regression uses the full arrays.
        int stride = Math.max(1, (int) Math.ceil(n / (double) MAX_SCATTER_POINTS));
        JSONArray pts = new JSONArray();
        for (int i = 0; i < n; i += stride) {
            pts.put(new JSONArray().put(x[i]).put(y[i]));
        }
        out.put("points", pts);
        out.put("sampled", stride > 1);

        // The fit and both correlations use the full x and y arrays, not the thinned points, so
        // "sampled" only describes the plotted points.
        double[] fit = CorrelationUtil.linearFit(x, y);
        if (!Double.isNaN(fit[0])) {
            out.put("regression", new JSONObject().put("slope", fit[0]).put("intercept", fit[1]));
        }
        double p = CorrelationUtil.pearson(x, y);
        double s = CorrelationUtil.spearman(x, y);
        if (!Double.isNaN(p)) {
            out.put("pearson", p);
        }
        if (!Double.isNaN(s)) {
            out.put("spearman", s);
        }
        return out;
    }

    // ---- box: categorical × continuous ---------------------------------------------

    private static JSONObject box(JSONObject out, Node discN, Node numN, JointPopulation jp) {
        int[] cls = classIndices(discN, jp);
        double[] v = jp.valuesFor(numN.getNetwork().getId(), numN.getId());
        String[] labels = stateLabels(discN);
        // Same as the scatter: only indices present in both arrays are paired.
        int n = Math.min(cls.length, v.length);
        out.put("kind", "box");
        out.put("x", nodeJson(discN, isRanked(discN) ? "ranked" : "labelled"));
        out.put("y", nodeJson(numN, "continuous"));
        JSONArray groups = new JSONArray();
        for (int c = 0; c < labels.length; c++) {
            List<Double> vals = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (cls[i] == c) {
                    vals.add(v[i]);
                }
            }
            // States with no particles are skipped, so "groups" can have fewer entries than the
            // node has states, and a[0] below always exists.
            if (vals.isEmpty()) {
                continue;
            }
            // Sorted ascending so that min, max and pctSorted can index directly.
            double[] a = vals.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            JSONObject g = new JSONObject();
            g.put("state", labels[c]);
            g.put("count", a.length);
            g.put("min", a[0]);
            g.put("q1", pctSorted(a, 25));
            g.put("median", pctSorted(a, 50));
            g.put("q3", pctSorted(a, 75));
            g.put("max", a[a.length - 1]);
            g.put("mean", mean(a));
            groups.put(g);
        }
        out.put("groups", groups);
        return out;
    }

    // ---- heatmap: categorical × categorical ----------------------------------------

    private static JSONObject heatmap(JSONObject out, Node xN, Node yN, JointPopulation jp, int n) {
        int[] xc = classIndices(xN, jp);
        int[] yc = classIndices(yN, jp);
        String[] xl = stateLabels(xN);
        String[] yl = stateLabels(yN);
        // The two draw arrays may differ in length, so only the common prefix is paired particle
        // by particle.
        int m = Math.min(xc.length, yc.length);
        // Rows follow x states and columns follow y states. Arrays start at zero and count whole
        // particles.
        double[][] joint = new double[xl.length][yl.length];
        int used = 0;
        for (int i = 0; i < m; i++) {
            int a = xc[i], b = yc[i];
            // Class indices outside the label range are dropped and not counted in used, so the
            // frequencies are normalised over in-range particles only.
            if (a >= 0 && a < xl.length && b >= 0 && b < yl.length) {
                joint[a][b]++;
                used++;
            }
        }
        out.put("kind", "heatmap");
        out.put("x", nodeJson(xN, isRanked(xN) ? "ranked" : "labelled"));
        out.put("y", nodeJson(yN, isRanked(yN) ? "ranked" : "labelled"));
        out.put("xStates", new JSONArray(java.util.Arrays.asList(xl)));
        out.put("yStates", new JSONArray(java.util.Arrays.asList(yl)));
        JSONArray rows = new JSONArray();
        for (int a = 0; a < xl.length; a++) {
            JSONArray row = new JSONArray();
            for (int b = 0; b < yl.length; b++) {
                // With no usable particles every cell is 0.0, avoiding 0/0 = NaN in the output.
                row.put(used == 0 ? 0.0 : joint[a][b] / used);
            }
            rows.put(row);
        }
        out.put("joint", rows);
        return out;
    }

    // ---- helpers --------------------------------------------------------------------

    /** Resolve a node by network + id (network optional if the id is unique). */
    private static Node resolve(Model model, String nw, String id) {
        if (id.isEmpty()) {
            return null;
        }
        // An explicit network is tried first. If it or the node is not there, the lookup falls
        // back to the unique-id search below instead of failing.
        if (!nw.isEmpty()) {
            Network net = model.getNetwork(nw);
            if (net != null) {
                Node n = net.getNode(id);
                if (n != null) {
                    return n;
                }
            }
        }
        // Network omitted/ambiguous — accept only a UNIQUELY identified node (an id
        // shared across networks must be pinned by network, not silently taken from
        // whichever network happens to be iterated last).
        Node found = null;
        int hits = 0;
        for (Network net : model.getNetworkList()) {
            Node n = net.getNode(id);
            if (n != null) {
                found = n;
                hits++;
            }
        }
        // Returns null both for no match and for an id found in more than one network, so the
        // caller reports the same error in both cases.
        return hits == 1 ? found : null;
    }

    private static JSONObject nodeJson(Node nd, String type) {
        return new JSONObject()
                .put("node", nd.getId())
                .put("network", nd.getNetwork().getId())
                .put("name", nd.getName())
                .put("type", type);
    }

    /** Root of the forward-pass block holding {@code node} (its network if no block map). */
    private static int blockRoot(Map<Integer, Integer> roots, Node node) {
        int netLogicId = node.getNetwork().getLogicNetwork().getId();
        if (roots != null) {
            Integer r = roots.get(netLogicId);
            if (r != null) {
                return r;
            }
        }
        return netLogicId; // no block map — treat each network as its own block
    }

    private static boolean isRanked(Node node) {
        return node.getLogicNode() instanceof RankedEN;
    }

    /**
     * A continuous, numeric variable we can plot a value for: raw draws from the joint,
     * and not a ranked node (whose meaning is its label class, not the number).
     */
    private static boolean isContinuousNumeric(Node node, JointPopulation jp) {
        // Ranked nodes count as discrete even when they have numeric draws, so a ranked pair goes
        // to the heatmap and a ranked plus continuous pair goes to the box.
        return jp.hasValues(node.getNetwork().getId(), node.getId()) && !isRanked(node);
    }

    /**
     * Per-particle class index: a ranked node's draws bucketed into its labelled
     * ranges, otherwise the node's discrete state draws directly.
     */
    private static int[] classIndices(Node node, JointPopulation jp) {
        String nw = node.getNetwork().getId();
        String id = node.getId();
        // A ranked node with raw values is bucketed from those values. Otherwise its state draws
        // are used, like any other discrete node.
        if (isRanked(node) && jp.hasValues(nw, id)) {
            return rankedStateIndices(node, jp.valuesFor(nw, id));
        }
        int[] s = jp.statesFor(nw, id);
        // With no state draws this returns an empty array. The heatmap then has zero usable
        // particles and the box draws no groups.
        return s != null ? s : new int[0];
    }

    /** The node's state names, in state order. */
    private static String[] stateLabels(Node node) {
        List<?> ess = node.getLogicNode().getExtendedStates();
        String[] labels = new String[ess.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((ExtendedState) ess.get(i)).getName().getShortDescription();
        }
        return labels;
    }

    /**
     * Buckets raw values into the node's state ranges; a value outside every range
     * goes to the highest state whose upper bound it exceeds, else state 0.
     */
    private static int[] rankedStateIndices(Node node, double[] values) {
        List<?> ess = node.getLogicNode().getExtendedStates();
        int k = ess.size();
        double[] lo = new double[k];
        double[] hi = new double[k];
        for (int i = 0; i < k; i++) {
            Range r = ((ExtendedState) ess.get(i)).getRange();
            lo[i] = r.getLowerBound();
            hi[i] = r.getUpperBound();
        }
        int[] out = new int[values.length];
        for (int j = 0; j < values.length; j++) {
            double val = values[j];
            int idx = 0;
            // Scans states in order. The first range containing the value wins and stops the scan.
            // Otherwise idx ends at the last state whose upper bound the value exceeds. With
            // ranges [0,1], [1,2], [2,3]: the value 1 goes to state 0, 5 goes to state 2, and -1
            // stays at 0.
            for (int i = 0; i < k; i++) {
                if (val >= lo[i] && val <= hi[i]) {
                    idx = i;
                    break;
                }
                if (val > hi[i]) {
                    idx = i;
                }
            }
            out[j] = idx;
        }
        return out;
    }

    /** Percentile of an already-sorted array (0..100), linear interpolation. */
    private static double pctSorted(double[] s, double p) {
        // Returns NaN for an empty array and the single value for a length of 1, so the rank
        // arithmetic below always has at least one gap.
        if (s.length == 0) return Double.NaN;
        if (s.length == 1) return s[0];
        // Zero-based fractional rank over n-1 gaps. For n = 5 and p = 25 the rank is 1.0, so the
        // result is s[1]. For n = 4 and p = 25 the rank is 0.75, so the result is 0.25*s[0] +
        // 0.75*s[1].
        double rank = (p / 100.0) * (s.length - 1);
        int lo = (int) Math.floor(rank);
        int hi = (int) Math.ceil(rank);
        if (lo == hi) {
            return s[lo];
        }
        double frac = rank - lo;
        return s[lo] * (1 - frac) + s[hi] * frac;
    }

    private static double mean(double[] v) {
        // Returns NaN when empty. The box only calls this on non-empty groups.
        if (v.length == 0) return Double.NaN;
        double s = 0;
        for (double x : v) {
            s += x;
        }
        return s / v.length;
    }
}
