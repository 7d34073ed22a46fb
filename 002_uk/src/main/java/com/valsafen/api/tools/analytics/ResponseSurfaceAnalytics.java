/*
 * Builds a JSON response surface: the mean of one continuous target node over a two-dimensional
 * grid formed by two driver nodes, read from one shared particle population. compute resolves and
 * validates the three nodes and grounds them to a JointPopulation. It then checks that all three
 * fall in one joined particle component. It first tries an exact Gaussian-island surface and
 * otherwise bins each driver's particles with axisOf and averages the target per cell. The
 * remaining helpers resolve node references, classify nodes as continuous, ranked or labelled, and
 * format axis categories.
 */
package com.valsafen.api.tools.analytics;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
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

public final class ResponseSurfaceAnalytics {

    /**
     * Thrown for requests that cannot yield a surface; its message is written for the end user.
     */
    @SuppressWarnings("serial")
    public static final class ResponseSurfaceException extends Exception {
        public ResponseSurfaceException(String message) { super(message); }
    }

    /**
     * Used when the request gives no "bins"; any requested value is then clamped to the range 2 to
     * MAX_BINS.
     */
    private static final int DEFAULT_BINS = 8;
    private static final int MAX_BINS = 20;
    /** A surface cell whose exact probability is below this gets no mean (only its count and probability). */
    private static final double MIN_EXACT_CELL_PROBABILITY = 1.0E-8;

    private ResponseSurfaceAnalytics() {}

    public static JSONObject compute(Model model, JSONObject cfg)
            throws JointPopulation.NoWarmPopulationException, ResponseSurfaceException {
        String dataSet = cfg.optString("dataSet", "");
        String defNet = cfg.optString("network", "");
        // Clamping examples: bins 50 becomes 20, bins 1 becomes 2, and a missing value gives 8.
        int bins = Math.max(2, Math.min(MAX_BINS, cfg.optInt("bins", DEFAULT_BINS)));

        // resolveRef returns null when the reference is absent, has no node id, or its id matches
        // nodes in several networks.
        Node target = resolveRef(model, cfg.optJSONObject("target"), defNet);
        if (target == null) {
            throw new ResponseSurfaceException("Pick a numeric (continuous) target node.");
        }

        JSONArray req = cfg.optJSONArray("nodes");
        if (req == null || req.length() != 2) {
            throw new ResponseSurfaceException("A response surface needs exactly two driver nodes.");
        }
        Node[] drv = new Node[2];
        for (int i = 0; i < 2; i++) {
            JSONObject ref = req.optJSONObject(i);
            drv[i] = resolveRef(model, ref, defNet);
            if (drv[i] == null) {
                // A plain-string entry always fails resolution because resolveRef needs an object,
                // so its raw text is echoed in the message instead.
                String id = ref != null ? ref.optString("node", "") : req.optString(i, "");
                throw new ResponseSurfaceException("Driver `" + id + "` isn't in this case's calculated model — "
                        + "recalculate this case with APC, then retry.");
            }
        }
        // sameNode compares both the network id and the node id, so equal node ids in different
        // networks count as different nodes.
        if (sameNode(drv[0], drv[1])) {
            throw new ResponseSurfaceException("Pick two different driver nodes.");
        }
        if (sameNode(drv[0], target) || sameNode(drv[1], target)) {
            throw new ResponseSurfaceException("The target must differ from both drivers.");
        }

        // Make sure APC has run and warmed the population, then ground the three chosen nodes to the joint.
        List<JointPopulation.NodeRef> refs = new ArrayList<JointPopulation.NodeRef>();
        for (Node nd : new Node[]{drv[0], drv[1], target}) {
            refs.add(new JointPopulation.NodeRef(nd.getNetwork().getId(), nd.getId()));
        }
        // Driver x, driver y and the target are grounded in this order.
        JointPopulation jp = JointPopulation.ofRefs(model, dataSet, refs);
        final int n = jp.particleCount();
        // Networks that were never calculated are reported before an empty population is.
        if (!jp.networksNotCalculated().isEmpty()) throw jp.notCalculatedException();
        if (n == 0) throw new JointPopulation.NoWarmPopulationException(
                "No warm particle population for this case — recalculate with the particle engine "
                        + "(APC), then retry.");
        // A node can sit in a warm population and still have no per-particle sample, which leaves
        // nothing to pair.
        for (Node nd : new Node[]{drv[0], drv[1], target}) {
            if (!jp.isCovered(nd.getNetwork().getId(), nd.getId())) throw new JointPopulation.NoWarmPopulationException(
                    "`" + nd.getName() + "` has no particle sample in this case (computed exactly / "
                            + "marginal-only), so there is no joint to read a surface from.");
        }

        // All three nodes must share one particle population, judged at the engine's component granularity.
        final uk.co.weltevik.minerva.model.Model logic = model.getLogicModel();
        Map<Integer, Integer> roots;
        // If joining fails, roots stays null and blockRoot falls back to each node's own
        // logic-network id, so only nodes in the same network then count as sharing a population.
        try { roots = NetworkJoiner.joinComponentRoots(logic, logic.isForceFullJoin()); }
        catch (Exception ex) { roots = null; }
        int rt = blockRoot(roots, target);
        if (blockRoot(roots, drv[0]) != rt || blockRoot(roots, drv[1]) != rt) {
            throw new ResponseSurfaceException("The target and its two drivers are in different particle "
                    + "populations (across a forward-pass boundary), so they share no joint sample to read a surface from.");
        }

        // The surface shows the MEAN of a numeric target across a 2-D region of the drivers, so the target
        // must be a continuous number. A labelled or ranked target would be averaged by its class INDEX — a
        // meaningless axis — so reject it with a clear message rather than draw a misleading surface.
        if (!isContinuousNumeric(target, jp)) throw new ResponseSurfaceException(
                "The target `" + target.getName() + "` isn't continuous — a response surface shows the MEAN of "
                        + "a numeric target, so pick a continuous node as the target.");
        // Target values are indexed per particle, in the same order as the driver values and
        // indices used below.
        double[] t = jp.valuesFor(target.getNetwork().getId(), target.getId());

        // Exact path: every reference is in one EBN (a GaussianIsland) and all three are continuous —
        // cell probabilities are then exact 2-D normal rectangle integrals and the mean uses exact truncated
        // moments. Counts are still reported for drawing/labels.
        JSONObject exact = exactIslandSurface(logic, JointPopulation.scenarioIndexOf(model, dataSet),
                target, drv, jp, bins);
        // A non-null exact result takes precedence; the metadata shared with the particle path is
        // added and the particle binning is skipped.
        if (exact != null) {
            exact.put("engine", "apc");
            exact.put("particleCount", n);
            exact.put("stat", "mean");
            exact.put("bins", bins);
            exact.put("target", nodeJson(target, "continuous"));
            return exact;
        }

        // Each driver axis carries a category index per particle and its category descriptors.
        Axis ax = axisOf(drv[0], jp, bins);
        Axis ay = axisOf(drv[1], jp, bins);

        // Taking the shortest of the three arrays keeps every index read in bounds even if their
        // lengths differ.
        final int m = Math.min(Math.min(ax.idx.length, ay.idx.length), t.length);
        double[][] sum = new double[ax.count][ay.count];
        int[][] cnt = new int[ax.count][ay.count];
        for (int i = 0; i < m; i++) {
            int a = ax.idx[i]; int b = ay.idx[i];
            // Indices outside the category range are skipped, for example a sampled state beyond
            // the label count.
            if (a < 0 || a >= ax.count || b < 0 || b >= ay.count) continue;
            sum[a][b] += t[i]; cnt[a][b]++;
        }
        JSONArray cells = new JSONArray();
        for (int a = 0; a < ax.count; a++) {
            JSONArray row = new JSONArray();
            for (int b = 0; b < ay.count; b++) {
                JSONObject c = new JSONObject().put("count", cnt[a][b]);
                // Cells with no particles report count 0 and carry no mean.
                if (cnt[a][b] > 0) c.put("mean", sum[a][b] / cnt[a][b]);
                row.put(c);
            }
            cells.put(row);
        }

        JSONObject out = new JSONObject();
        out.put("engine", "apc");
        out.put("particleCount", n);
        out.put("stat", "mean");
        out.put("bins", bins);
        out.put("target", nodeJson(target, isContinuousNumeric(target, jp) ? "continuous" : "labelled"));
        out.put("x", ax.toJson(drv[0]));
        out.put("y", ay.toJson(drv[1]));
        out.put("cells", cells);
        return out;
    }

    // EXACT response surface for a Gaussian-island target+drivers. Cell probabilities are exact
    // bivariate-normal rectangle integrals; the local mean uses the exact conditional expectation
    // E[target | Z_x=u, Z_y=v] = μ_t + β_x σ_x u + β_y σ_y v (β from the block's cross-covariances). For a
    // linear relationship this recovers the regression plane exactly; on curved data it approximates the
    // local mean. Counts are still reported for drawing/labels. Returns null when not usable (falls through
    // to the particle path).
    private static JSONObject exactIslandSurface(uk.co.weltevik.minerva.model.Model logic, int scenarioIndex,
            Node target, Node[] drv, JointPopulation jp, int bins) {
        // The exact path needs both drivers in the target's logic network and both continuous;
        // otherwise it returns null.
        int ebn = target.getNetwork().getLogicNetwork().getId();
        for (Node d : drv) {
            if (d.getNetwork().getLogicNetwork().getId() != ebn) return null;
            if (!isContinuousNumeric(d, jp)) return null;
        }
        GaussianIslandSummary g = logic.getParticleGaussianIsland(ebn, scenarioIndex);
        if (g == null) return null;
        int it = g.indexOf(target.getLogicNode().getId());
        int ix = g.indexOf(drv[0].getLogicNode().getId());
        int iy = g.indexOf(drv[1].getLogicNode().getId());
        if (it < 0 || ix < 0 || iy < 0) return null;

        // vx and vy are the driver variances and cxy their covariance, all taken from the island's
        // covariance matrix.
        double vx = g.covariance(ix, ix), vy = g.covariance(iy, iy), cxy = g.covariance(ix, iy);
        // Written as a negated test so that a NaN variance also rejects the exact path.
        if (!(vx > 0 && vy > 0)) return null;
        double sx = Math.sqrt(vx), sy = Math.sqrt(vy);
        double r = cxy / (sx * sy);
        // A near-perfect or NaN correlation makes det near zero or undefined, so the particle path
        // is used instead.
        if (!(Math.abs(r) < 0.999999999)) return null;
        // Conditional slopes (regression of target on the two drivers), from the 2x2 driver block.
        double det = vx * vy - cxy * cxy;
        double ctx = g.covariance(it, ix), cty = g.covariance(it, iy);
        // Cramer's rule on the normal equations [vx cxy; cxy vy]·[bX; bY] = [ctx; cty]. For
        // example, vx = vy = 1 and cxy = 0 give det = 1, so bX = ctx and bY = cty.
        double bX = (vy * ctx - cxy * cty) / det;
        double bY = (vx * cty - cxy * ctx) / det;
        final double muT = g.mean(it), muX = g.mean(ix), muY = g.mean(iy);

        // The edges lie in standard-normal units, and index a + 1 is read for each a below bins.
        double[] z = ExactGaussian.equalProbabilityEdges(bins);
        double[] xv = jp.valuesFor(drv[0].getNetwork().getId(), drv[0].getId());
        double[] yv = jp.valuesFor(drv[1].getNetwork().getId(), drv[1].getId());
        int[][] cnt = new int[bins][bins];
        int m = Math.min(xv.length, yv.length);
        for (int i = 0; i < m; i++) {
            // Each driver value is standardised before binning. For example, x = 12 with muX = 10
            // and sx = 2 gives u = 1.
            cnt[binOfValue(z, (xv[i] - muX) / sx)][binOfValue(z, (yv[i] - muY) / sy)]++;
        }
        JSONArray cells = new JSONArray();
        for (int a = 0; a < bins; a++) {
            JSONArray row = new JSONArray();
            for (int b = 0; b < bins; b++) {
                JSONObject c = new JSONObject().put("count", cnt[a][b]);
                // p is the standard bivariate-normal mass of the cell with correlation r, computed
                // rather than counted.
                double p = ExactGaussian.rect(z[a], z[a + 1], z[b], z[b + 1], r);
                c.put("probability", p);
                // Cells with negligible mass get a probability but no mean, so the division below
                // never uses a near-zero p.
                if (p >= MIN_EXACT_CELL_PROBABILITY) {
                    double eu = ExactGaussian.rectFirstMoment(z[a], z[a + 1], z[b], z[b + 1], r) / p;
                    // Swapping the x and y bounds gives the first moment of the y coordinate, so
                    // eu and ev are E[Zx | cell] and E[Zy | cell].
                    double ev = ExactGaussian.rectFirstMoment(z[b], z[b + 1], z[a], z[a + 1], r) / p;
                    // Plugs the cell's conditional driver means into the linear conditional
                    // expectation. For example, muT = 5, bX = 2, sx = 1, eu = 0.5 and bY = 0 give
                    // 6.
                    c.put("mean", muT + bX * sx * eu + bY * sy * ev);
                    c.put("exact", true);
                }
                row.put(c);
            }
            cells.put(row);
        }
        JSONObject out = new JSONObject();
        out.put("x", exactAxisJson(drv[0], z, muX, sx));
        out.put("y", exactAxisJson(drv[1], z, muY, sy));
        out.put("cells", cells);
        out.put("exact", true);
        // Conditional slopes let the renderer draw the true regression plane as a reference.
        out.put("regression", new JSONObject().put("intercept", muT - bX * muX - bY * muY).put("x", bX).put("y", bY));
        return out;
    }

    // bin index for a standardised value against the equal-probability interior edges
    private static int binOfValue(double[] z, double u) {
        // k is the bin count. Only the interior edges z[1] to z[k-1] are tested; any value above
        // them, or NaN, lands in the last bin k - 1.
        int k = z.length - 1;
        // Example with edges {e0, -1, 0, 1, e4}: u = 0.3 first satisfies u <= z[3], so it returns
        // bin 2.
        for (int b = 0; b < k - 1; b++) if (u <= z[b + 1]) return b;
        return k - 1;
    }

    /**
     * Converts the standardised edges back to raw units for labels, so cells line up with the
     * driver's own scale.
     */
    private static JSONObject exactAxisJson(Node nd, double[] z, double mu, double sd) {
        JSONObject o = nodeJson(nd, "continuous");
        int k = z.length - 1;
        JSONArray cats = new JSONArray();
        for (int b = 0; b < k; b++) {
            JSONObject c = new JSONObject();
            double lo = mu + sd * z[b], hi = mu + sd * z[b + 1];
            // The outermost bins are labelled one-sided, and because bins is at least 2 the first
            // and last bins are always distinct.
            if (b == 0) c.put("label", "< " + fmtEdge(hi));
            else if (b == k - 1) c.put("label", "> " + fmtEdge(lo));
            else c.put("label", fmtEdge(lo) + "–" + fmtEdge(hi));
            // Outer edges that are not finite are left out of the JSON rather than written as
            // infinities.
            if (Double.isFinite(lo)) c.put("lo", lo);
            if (Double.isFinite(hi)) c.put("hi", hi);
            // mid is the mean of the standard normal truncated to the bin, mapped back to raw
            // units, rather than the midpoint of the edges.
            c.put("mid", mu + sd * ExactGaussian.truncMean(z[b], z[b + 1]));
            cats.put(c);
        }
        o.put("categories", cats);
        o.put("exact", true);
        return o;
    }

    private static String fmtEdge(double v) {
        double a = Math.abs(v);
        // Non-zero magnitudes of at least 1e6 or below 1e-3 use %.3g. For example, 0.0001234 gives
        // 1.23e-04.
        if (a != 0 && (a >= 1e6 || a < 1e-3)) return String.format("%.3g", v);
        // Other values are rounded to four significant digits in plain notation. For example,
        // 1234.567 gives 1235 and 0.1 gives 0.1.
        return new BigDecimal(v).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }

    /** One axis's bucketing: per-particle category index plus the category descriptors. */
    private static final class Axis {
        int[] idx;          // per-particle category index
        /**
         * Number of categories; it is also the first dimension of the fallback cell grid.
         */
        int count;
        String type;        // "continuous" | "ranked" | "labelled"
        String[] labels;    // labelled/ranked
        double[] lo, hi, mid; // continuous

        /**
         * When labels are set, a category carries only its label; otherwise it carries lo, hi and
         * mid.
         */
        JSONObject toJson(Node nd) {
            JSONObject o = nodeJson(nd, type);
            JSONArray cats = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject c = new JSONObject();
                if (labels != null) { c.put("label", labels[i]); }
                else { c.put("lo", lo[i]); c.put("hi", hi[i]); c.put("mid", mid[i]); }
                cats.put(c);
            }
            o.put("categories", cats);
            return o;
        }
    }

    /**
     * Continuous nodes get equal-frequency bins with observed ranges. Other nodes use their state
     * list, with categories taken from the node's extended states.
     */
    private static Axis axisOf(Node node, JointPopulation jp, int bins) {
        Axis ax = new Axis();
        String nw = node.getNetwork().getId(); String id = node.getId();
        if (isContinuousNumeric(node, jp)) {
            double[] v = jp.valuesFor(nw, id);
            int[] idx = CorrelationUtil.equalFrequencyBins(v, bins);
            // The bin count is the largest index plus one, at least 1. For example, indices {0, 2,
            // 1} give nb = 3.
            int nb = 0; for (int b : idx) if (b + 1 > nb) nb = b + 1; if (nb == 0) nb = 1;
            double[] lo = new double[nb], hi = new double[nb];
            Arrays.fill(lo, Double.POSITIVE_INFINITY);
            Arrays.fill(hi, Double.NEGATIVE_INFINITY);
            for (int i = 0; i < v.length; i++) {
                // Bounds are the actual minimum and maximum of the particles in each bin, not
                // preset edges.
                int b = idx[i]; if (b < 0 || b >= nb) continue;
                if (v[i] < lo[b]) lo[b] = v[i];
                if (v[i] > hi[b]) hi[b] = v[i];
            }
            double[] mid = new double[nb];
            for (int b = 0; b < nb; b++) {
                // A bin that received no particles still holds +∞/−∞, so it is reset to a 0–0
                // range.
                if (lo[b] > hi[b]) { lo[b] = hi[b] = 0; }
                mid[b] = (lo[b] + hi[b]) / 2.0;
            }
            ax.idx = idx; ax.count = nb; ax.type = "continuous"; ax.lo = lo; ax.hi = hi; ax.mid = mid;
        } else {
            // For a ranked node with sampled values, the indices come from its state ranges;
            // otherwise they come from sampled states.
            ax.idx = classIndices(node, jp);
            ax.labels = stateLabels(node); ax.count = ax.labels.length;
            ax.type = isRanked(node) ? "ranked" : "labelled";
        }
        return ax;
    }

    // ── ref / node helpers ──

    private static Node resolveRef(Model model, JSONObject o, String defaultNetwork) {
        if (o == null) return null;
        String id = o.optString("node", "");
        // A reference without its own "network" falls back to the request's default network.
        String nw = o.optString("network", defaultNetwork);
        return resolve(model, nw, id);
    }

    /**
     * Tries the named network first, then searches every network and accepts the id only if
     * exactly one network has it. For example, a node id present in two networks resolves to null.
     */
    private static Node resolve(Model model, String nw, String id) {
        if (id == null || id.isEmpty()) return null;
        if (nw != null && !nw.isEmpty()) {
            Network net = model.getNetwork(nw);
            if (net != null) { Node n = net.getNode(id); if (n != null) return n; }
        }
        Node found = null; int hits = 0;
        for (Network net : model.getNetworkList()) {
            Node n = net.getNode(id);
            if (n != null) { found = n; hits++; }
        }
        return hits == 1 ? found : null;
    }

    private static boolean sameNode(Node a, Node b) {
        return a.getNetwork().getId().equals(b.getNetwork().getId()) && a.getId().equals(b.getId());
    }

    private static JSONObject nodeJson(Node nd, String type) {
        return new JSONObject().put("node", nd.getId()).put("network", nd.getNetwork().getId())
                .put("name", nd.getName()).put("type", type);
    }

    /**
     * Maps a network to its joined component root; without a mapping, the network's own logic id
     * stands for its component.
     */
    private static int blockRoot(Map<Integer, Integer> roots, Node node) {
        int netLogicId = node.getNetwork().getLogicNetwork().getId();
        if (roots != null) {
            Integer r = roots.get(netLogicId);
            if (r != null) return r;
        }
        return netLogicId;
    }

    private static boolean isRanked(Node node) {
        return node.getLogicNode() instanceof RankedEN;
    }

    /**
     * Ranked nodes are excluded even when they carry numeric values, so they are binned by state
     * rather than averaged.
     */
    private static boolean isContinuousNumeric(Node node, JointPopulation jp) {
        return jp.hasValues(node.getNetwork().getId(), node.getId()) && !isRanked(node);
    }

    /**
     * If there are neither values nor states, the result is an empty array, so every fallback cell
     * then has count 0.
     */
    private static int[] classIndices(Node node, JointPopulation jp) {
        String nw = node.getNetwork().getId(); String id = node.getId();
        if (isRanked(node) && jp.hasValues(nw, id)) return rankedStateIndices(node, jp.valuesFor(nw, id));
        int[] s = jp.statesFor(nw, id);
        return s != null ? s : new int[0];
    }

    /**
     * Labels follow the extended-state order, which matches the indices from classIndices.
     */
    private static String[] stateLabels(Node node) {
        List<?> ess = node.getLogicNode().getExtendedStates();
        String[] labels = new String[ess.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = ((ExtendedState) ess.get(i)).getName().getShortDescription();
        return labels;
    }

    /**
     * Each value goes to the first state whose closed range contains it. Otherwise it goes to the
     * last state whose upper bound lies below it, or to state 0 if none does.
     */
    private static int[] rankedStateIndices(Node node, double[] values) {
        List<?> ess = node.getLogicNode().getExtendedStates();
        int k = ess.size();
        double[] lo = new double[k]; double[] hi = new double[k];
        for (int i = 0; i < k; i++) {
            Range r = ((ExtendedState) ess.get(i)).getRange();
            lo[i] = r.getLowerBound(); hi[i] = r.getUpperBound();
        }
        int[] out = new int[values.length];
        for (int j = 0; j < values.length; j++) {
            double val = values[j]; int idx = 0;
            for (int i = 0; i < k; i++) {
                // Example with ranges [0,1], [1,2] and [2,3]: 1 maps to state 0 (the first match),
                // 5 maps to 2, and −1 maps to 0.
                if (val >= lo[i] && val <= hi[i]) { idx = i; break; }
                if (val > hi[i]) idx = i;
            }
            out[j] = idx;
        }
        return out;
    }
}
