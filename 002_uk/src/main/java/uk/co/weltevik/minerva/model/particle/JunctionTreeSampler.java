package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNClique;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNSepsetList;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Converts the compiled junction tree's clique potentials into particle
 * samples of the network's nodes, and reads joint distributions and the
 * log-evidence straight off those potentials.
 *
 * <p>The sampler reads the node CPT arrays
 * ({@link CoreBNNode#getFullRowMajorNPTStorageOrder()}) and the compiled
 * clique potentials ({@link CoreBNClique#getPotentials()} /
 * {@link CoreBNClique#getshrunkIndex()}), and writes only to the particle
 * cache of the {@link Model}.
 *
 * <p>Sampling a clique draws its not-yet-assigned nodes from the clique
 * potential conditioned on the nodes already assigned. Walking the tree's
 * cliques outward from the first one assigns every node of the network.
 */
final class JunctionTreeSampler {

    private JunctionTreeSampler() {
    }

    /**
     * The largest clique, in cells, whose potential the sampler will read;
     * larger cliques (and larger intermediate factors) make the caller skip.
     */
    static final long MAX_CLIQUE_CELLS = 1L << 22;

    /**
     * Count of successful clique reads this session, so tests and logs can
     * tell that a clique read actually happened.
     */
    static final AtomicLong cliqueReads = new AtomicLong();

    /** The largest joint, in cells, that {@link #jointFromCliques} returns. */
    private static final long JOINT_MAX_CELLS = 65536L;

    /**
     * Reads the joint P(ids | current evidence) straight off the compiled
     * clique potentials, row-major over {@code connIds} in the order of each
     * node's {@link CoreBNNode#getStateLabels()}.
     *
     * <p>Returns {@code null} when the network has simulation nodes, is not
     * compiled, has no particle-tree stamp matching this scenario and
     * calibration count, a requested node is missing, no clique (or, for two
     * nodes, no tree path) holds the request, a clique is over the cell caps,
     * the mass is zero, or anything is thrown.
     */
    static double[] readJoint(Model model, ExtendedBN ebn, int scenarioIndex,
            List<String> connIds) {
        try {
            // Networks with simulation nodes are refused before any clique is read.
            if (ebn == null || connIds == null || connIds.isEmpty()
                    || !ebn.getSimulationNodes().isEmpty()) return null;
            CoreBN cbn = ebn.getConnBN();
            if (cbn == null || !cbn.isCompiled()) return null;
            CoreBNJunctionTree jt = cbn.getJT();
            if (jt == null) return null;
            double[] stamp = model.getParticleTreeStamp(ebn.getId());
            if (stamp == null) return null;
            // Results are read only when the stamp matches this scenario and the network's current
            // calibration count, so the clique potentials reflect the evidence being asked about.
            if ((int) stamp[0] != scenarioIndex
                    || stamp[1] != (double) cbn.getCalibrations()) return null;

            List<CoreBNNode> nodes = new ArrayList<CoreBNNode>();
            for (String id : connIds) {
                CoreBNNode cn = cbn.getNodeWithAltId(id);
                if (cn == null) return null;
                nodes.add(cn);
            }
            double[] out = jointFromCliques(jt, nodes);
            // Two query nodes may share no clique; infer their joint along
            // the tree path between them instead.
            if (out == null && nodes.size() == 2) {
                out = jointOnPath(jt, nodes.get(0), nodes.get(1));
            }
            // The counter rises only when a non-null joint is returned.
            if (out != null) cliqueReads.incrementAndGet();
            return out;
        } catch (Throwable t) {
            Logger.logIfDebug("clique read skipped: " + t);
            return null;
        }
    }

    /**
     * Joint P(a, b | e) of two nodes via the JT path between their home
     * cliques (null when the path is absent or broken).
     */
    static double[] jointOnPath(CoreBNJunctionTree jt,
            CoreBNNode a, CoreBNNode b) {
        try {
            CoreBNCliqueList cliques = jt.getCoreBNCliqueList();
            if (cliques == null || cliques.size() == 0) return null;
            String idA = a.getAltId(), idB = b.getAltId();

            // Breadth-first search rooted at every clique that holds a,
            // stopping at the first clique that holds b.
            java.util.Map<Integer, CoreBNClique> byId =
                    new java.util.HashMap<Integer, CoreBNClique>();
            java.util.List<CoreBNClique> starts = new java.util.ArrayList<CoreBNClique>();
            for (int i = 0; i < cliques.size(); i++) {
                CoreBNClique c = cliques.get(i);
                byId.put(c.getCliqueId(), c);
                if (holds(c, idA)) starts.add(c);
            }
            if (starts.isEmpty()) return null;
            java.util.Map<Integer, Integer> parent =
                    new java.util.HashMap<Integer, Integer>();
            java.util.ArrayDeque<CoreBNClique> queue = new java.util.ArrayDeque<CoreBNClique>();
            for (CoreBNClique c : starts) {
                // Every clique holding a is a root with parent -1. The first clique holding b is
                // therefore at the fewest tree steps from any such root.
                parent.put(c.getCliqueId(), -1);
                queue.add(c);
            }
            CoreBNClique end = null;
            while (!queue.isEmpty() && end == null) {
                CoreBNClique c = queue.poll();
                if (holds(c, idB)) {
                    end = c;
                    break;
                }
                CoreBNCliqueList nb = c.getNeighbours();
                for (int i = 0; nb != null && i < nb.size(); i++) {
                    CoreBNClique d = nb.get(i);
                    if (!parent.containsKey(d.getCliqueId())) {
                        parent.put(d.getCliqueId(), c.getCliqueId());
                        queue.add(d);
                    }
                }
            }
            if (end == null) return null;
            java.util.List<CoreBNClique> chain = new java.util.ArrayList<CoreBNClique>();
            // Parent links are followed back from the end clique and each clique is put at the
            // front, so the chain runs from a's clique to b's clique.
            for (CoreBNClique c = end; c != null;
                    c = parent.get(c.getCliqueId()) == null
                            || parent.get(c.getCliqueId()) < 0 ? null
                            : byId.get(parent.get(c.getCliqueId()))) {
                chain.add(0, c);
            }

            // Walk a Factor along the path: start from the first clique's
            // potential, then multiply in each next clique's potential divided
            // by its marginal over the shared separator, and finally
            // marginalise to the two query nodes.
            Factor f = null;
            for (int i = 0; i < chain.size(); i++) {
                Factor pot = Factor.of(chain.get(i));
                if (pot == null) return null;
                if (i == 0) {
                    f = pot;
                } else {
                    // Each next potential divided by its separator marginal is that clique's
                    // conditional given the separator. Multiplying it in extends the running joint
                    // without counting the separator twice.
                    Set<String> sep = common(chain.get(i - 1), chain.get(i));
                    Factor m = pot.marginal(sep);
                    f = f.product(pot.divide(m));
                    if (f == null) return null; // product over the cell cap
                }
                // keep a and the next separator (or b at the end): bounds the work
                Set<String> keep = new HashSet<String>();
                keep.add(idA);
                if (i + 1 < chain.size()) {
                    keep.addAll(common(chain.get(i), chain.get(i + 1)));
                } else {
                    keep.add(idB);
                }
                f = f.marginal(keep);
            }
            int sizeA = a.getStateLabels().length;
            int sizeB = b.getStateLabels().length;
            double[] out = new double[sizeA * sizeB];
            int ia = f.index(idA), ib = f.index(idB);
            // After the last step only a and b remain. A missing index means one of them was lost
            // along the chain.
            if (ia < 0 || ib < 0) return null;
            double total = 0;
            for (int x = 0; x < sizeA; x++) {
                for (int y = 0; y < sizeB; y++) {
                    // Each cell uses a fresh state vector with only a's and b's axes set; the
                    // final factor is expected to hold just those two axes.
                    int[] st = new int[f.vars.size()];
                    st[ia] = x;
                    st[ib] = y;
                    double v = f.at(st);
                    out[x * sizeB + y] = v;
                    total += v;
                }
            }
            // The negated test also rejects a NaN total.
            if (!(total > 0)) return null;
            for (int i = 0; i < out.length; i++) out[i] /= total;
            return out;
        } catch (Throwable t) {
            Logger.logIfDebug("path joint skipped: " + t);
            return null;
        }
    }

    private static boolean holds(CoreBNClique c, String altId) {
        CoreBNNodeList pn = c.getParticipatingNodes();
        for (int i = 0; pn != null && i < pn.size(); i++) {
            if (altId.equals(pn.get(i).getAltId())) return true;
        }
        return false;
    }

    private static Set<String> common(CoreBNClique c, CoreBNClique d) {
        Set<String> out = new HashSet<String>();
        CoreBNNodeList pn = c.getParticipatingNodes();
        for (int i = 0; pn != null && i < pn.size(); i++) {
            if (holds(d, pn.get(i).getAltId())) out.add(pn.get(i).getAltId());
        }
        return out;
    }

    /**
     * A mutable factor over named variables (divide / product / marginalise),
     * used only to walk the tree for the two-node path joint. Row-major with
     * last variable fastest.
     */
    private static final class Factor {
        final List<String> vars = new ArrayList<String>();
        final List<Integer> card = new ArrayList<Integer>();
        double[] v;

        static Factor of(CoreBNClique c) {
            Layout l = Layout.of(c);
            if (l == null) return null;
            Factor f = new Factor();
            for (int i = 0; i < l.nodes.size(); i++) {
                f.vars.add(l.nodes.get(i).getAltId());
                f.card.add(l.card[i]);
            }
            // Factor.of succeeds only when Layout.of did, so the cell count fits in an int.
            f.v = new double[(int) l.cells];
            if (l.shrunkIndex == null) {
                System.arraycopy(l.pot, 0, f.v, 0,
                        (int) Math.min(l.cells, l.pot.length));
            } else {
                for (int i = 0; i < l.shrunkIndex.length; i++) {
                    // Shrunk slots scatter into a zeroed dense array; an index outside the array
                    // is skipped.
                    if (l.shrunkIndex[i] >= 0
                            && l.shrunkIndex[i] < f.v.length) {
                        f.v[l.shrunkIndex[i]] = l.pot[i];
                    }
                }
            }
            return f;
        }

        int index(String var) {
            return vars.indexOf(var);
        }

        /**
         * Strides put the last variable fastest, as in Layout.
         */
        int[] strides() {
            int[] s = new int[vars.size()];
            int acc = 1;
            for (int i = vars.size() - 1; i >= 0; i--) {
                s[i] = acc;
                acc *= card.get(i);
            }
            return s;
        }

        double at(int[] st) {
            int[] s = strides();
            int idx = 0;
            for (int i = 0; i < st.length; i++) idx += st[i] * s[i];
            return v[idx];
        }

        Factor marginal(Set<String> keep) {
            Factor o = new Factor();
            List<Integer> map = new ArrayList<Integer>();
            for (int i = 0; i < vars.size(); i++) {
                if (keep.contains(vars.get(i))) {
                    o.vars.add(vars.get(i));
                    o.card.add(card.get(i));
                    map.add(i);
                }
            }
            int cells = 1;
            for (int c : o.card) cells *= c;
            o.v = new double[cells];
            // Source cells are visited in flat order while st is advanced as a row-major odometer,
            // so st always holds the states of cell idx.
            int[] st = new int[vars.size()];
            int[] outStrides = o.strides();
            for (int idx = 0; idx < v.length; idx++) {
                int oi = 0;
                for (int k = 0; k < map.size(); k++) {
                    oi += st[map.get(k)] * outStrides[k];
                }
                o.v[oi] += v[idx];
                // advance the multi-index (row-major)
                for (int i = vars.size() - 1; i >= 0; i--) {
                    if (++st[i] < card.get(i)) break;
                    st[i] = 0;
                }
            }
            return o;
        }

        /** Pointwise divide by a factor over a subset of this one's vars. */
        Factor divide(Factor m) {
            Factor o = new Factor();
            o.vars.addAll(vars);
            o.card.addAll(card);
            o.v = new double[v.length];
            int[] map = new int[m.vars.size()];
            for (int k = 0; k < map.length; k++) map[k] = index(m.vars.get(k));
            int[] mStrides = m.strides();
            int[] st = new int[vars.size()];
            for (int idx = 0; idx < v.length; idx++) {
                int mi = 0;
                for (int k = 0; k < map.length; k++) {
                    mi += st[map[k]] * mStrides[k];
                }
                // A zero separator marginal yields 0 rather than a division by zero; cells under
                // it have no mass either.
                o.v[idx] = m.v[mi] > 0 ? v[idx] / m.v[mi] : 0.0;
                for (int i = vars.size() - 1; i >= 0; i--) {
                    if (++st[i] < card.get(i)) break;
                    st[i] = 0;
                }
            }
            return o;
        }

        /** Pointwise product with a factor (vars unioned); null over the cell cap. */
        Factor product(Factor g) {
            Factor o = new Factor();
            // The result keeps this factor's variables first, then the new ones from g, in g's
            // order.
            o.vars.addAll(vars);
            o.card.addAll(card);
            for (int i = 0; i < g.vars.size(); i++) {
                if (index(g.vars.get(i)) < 0) {
                    o.vars.add(g.vars.get(i));
                    o.card.add(g.card.get(i));
                }
            }
            long cells = 1;
            for (int c : o.card) {
                cells *= c;
                // The check runs after each multiplication, so the running product never passes
                // the cap before the allocation.
                if (cells > MAX_CLIQUE_CELLS) return null;
            }
            o.v = new double[(int) cells];
            int[] fMap = new int[vars.size()];
            int[] gMap = new int[g.vars.size()];
            for (int k = 0; k < fMap.length; k++) fMap[k] = o.index(vars.get(k));
            for (int k = 0; k < gMap.length; k++) {
                gMap[k] = o.index(g.vars.get(k));
            }
            int[] fStrides = strides();
            int[] gStrides = g.strides();
            int[] st = new int[o.vars.size()];
            for (int idx = 0; idx < o.v.length; idx++) {
                int fi = 0, gi = 0;
                for (int k = 0; k < fMap.length; k++) {
                    fi += st[fMap[k]] * fStrides[k];
                }
                for (int k = 0; k < gMap.length; k++) {
                    gi += st[gMap[k]] * gStrides[k];
                }
                o.v[idx] = v[fi] * g.v[gi];
                for (int i = o.vars.size() - 1; i >= 0; i--) {
                    if (++st[i] < o.card.get(i)) break;
                    st[i] = 0;
                }
            }
            return o;
        }
    }

    /**
     * Log-evidence of the network's hard evidence, or NaN when
     * {@code hardEvidenceOnly} is false.
     */
    static double logEvidence(ExtendedBN ebn, boolean hardEvidenceOnly) {
        // The map-based overload gets an empty soft-evidence map, so only the CPT terms enter ln
        // P(x, e).
        return hardEvidenceOnly
                ? logEvidence(ebn, Collections.<String, double[]>emptyMap())
                : Double.NaN;
    }

    /**
     * Log-evidence read off the calibrated tree: one configuration x is drawn
     * from the clique potentials, ln P(x | e) is taken from the clique and
     * separator beliefs at x, ln P(x, e) from the node CPTs at x plus the
     * {@code soft} likelihood of x, and the difference is returned. NaN when
     * the tree is missing, any term is zero or missing, the result is not
     * finite, or anything is thrown.
     */
    static double logEvidence(ExtendedBN ebn, Map<String, double[]> soft) {
        try {
            CoreBN cbn = ebn.getConnBN();
            if (cbn == null || !cbn.isCompiled()) return Double.NaN;
            CoreBNJunctionTree jt = cbn.getJT();
            if (jt == null) return Double.NaN;
            CoreBNCliqueList cliques = jt.getCoreBNCliqueList();
            if (cliques == null || cliques.size() == 0) return Double.NaN;

            // A single draw with a fixed seed, so repeated calls agree.
            Map<CoreBNNode, int[]> draw = sample(jt, 1, new Random(25214903917L));
            if (draw == null) return Double.NaN;
            Map<String, Integer> state = new HashMap<String, Integer>();
            // Sampling with n = 1 gives each node's array exactly one entry.
            for (Map.Entry<CoreBNNode, int[]> e : draw.entrySet()) {
                state.put(e.getKey().getAltId(), e.getValue()[0]);
            }

            // + Σ_C ln belief_C(x)
            double logPost = 0.0;
            // For a calibrated tree, P(x | e) equals the product of clique beliefs over the
            // product of separator beliefs. Each clique belief is its potential at x divided by
            // the clique total.
            for (int ci = 0; ci < cliques.size(); ci++) {
                CoreBNClique c = cliques.get(ci);
                Layout l = Layout.of(c);
                if (l == null) return Double.NaN;
                long full = 0;
                for (int i = 0; i < l.nodes.size(); i++) {
                    Integer st = state.get(l.nodes.get(i).getAltId());
                    if (st == null) return Double.NaN;
                    full += (long) st * l.stride[i];
                }
                double total = 0.0;
                for (double v : l.pot) total += v;
                double p;
                if (l.shrunkIndex != null) {
                    p = 0.0;
                    for (int i = 0; i < l.shrunkIndex.length; i++) {
                        // A shrunk clique is searched linearly for x's cell. A cell not kept has
                        // mass zero, which yields NaN.
                        if (l.shrunkIndex[i] == full) {
                            p = l.pot[i];
                            break;
                        }
                    }
                } else {
                    p = l.pot[(int) full];
                }
                if (!(total > 0.0) || !(p > 0.0)) return Double.NaN;
                logPost += Math.log(p / total);
            }
            // − Σ_S ln belief_S(x)
            CoreBNSepsetList seps = jt.getCoreBNSepsetList();
            if (seps != null) {
                for (int si = 0; si < seps.size(); si++) {
                    // Each separator belief at x comes from the normalised joint of its nodes,
                    // read from the first clique that holds them all.
                    CoreBNNodeList ns = seps.get(si).getIntersects();
                    if (ns == null || ns.size() == 0) continue;
                    List<CoreBNNode> nodes = new ArrayList<CoreBNNode>();
                    for (int i = 0; i < ns.size(); i++) nodes.add(ns.get(i));
                    double[] joint = jointFromCliques(jt, nodes);
                    if (joint == null) return Double.NaN;
                    int idx = 0;
                    for (int i = 0; i < nodes.size(); i++) {
                        Integer st = state.get(nodes.get(i).getAltId());
                        if (st == null) return Double.NaN;
                        idx = idx * nodes.get(i).getStateLabels().length + st;
                    }
                    if (!(joint[idx] > 0.0)) return Double.NaN;
                    logPost -= Math.log(joint[idx]);
                }
            }

            // Σ_nodes ln CPT(x) + Σ ln λ(x)
            double logJoint = 0.0;
            CoreBNNodeList all = cbn.getNodeList();
            for (int ni = 0; ni < all.size(); ni++) {
                CoreBNNode n = all.get(ni);
                Integer st = state.get(n.getAltId());
                if (st == null) return Double.NaN;
                float[] t = n.getFullRowMajorNPTStorageOrder();
                if (t == null) return Double.NaN;
                int stateCount = n.getStateLabels().length;
                CoreBNNodeList ps = n.getParentNodes();
                // The parent configuration is encoded row-major in parent-list order, and the
                // node's own state is fastest. Example: parents with 2 and 3 states set to 1 and 2
                // give pc = 5; with 4 states and st = 3, idx = 23.
                int pc = 0;
                for (int i = 0; ps != null && i < ps.size(); i++) {
                    Integer pst = state.get(ps.get(i).getAltId());
                    if (pst == null) return Double.NaN;
                    pc = pc * ps.get(i).getStateLabels().length + pst;
                }
                int idx = pc * stateCount + st;
                if (idx < 0 || idx >= t.length || !(t[idx] > 0.0f)) {
                    return Double.NaN;
                }
                logJoint += Math.log(t[idx]);
            }
            // A soft-evidence entry is a likelihood vector indexed by state. An entry for a node
            // absent from the draw makes the result NaN.
            if (soft != null) {
                for (Map.Entry<String, double[]> e : soft.entrySet()) {
                    Integer st = state.get(e.getKey());
                    double[] lam = e.getValue();
                    if (st == null || lam == null || st >= lam.length
                            || !(lam[st] > 0.0)) {
                        return Double.NaN;
                    }
                    logJoint += Math.log(lam[st]);
                }
            }
            // ln P(e) = ln P(x, e) − ln P(x | e), which holds for any x with non-zero mass; a
            // single draw is therefore enough.
            double out = logJoint - logPost;
            return Double.isNaN(out) || Double.isInfinite(out)
                    ? Double.NaN : out;
        } catch (Throwable t) {
            Logger.logIfDebug("log evidence off the tree skipped: " + t);
            return Double.NaN;
        }
    }

    /**
     * The marginal joint P(nodes…) read off the first clique that holds them
     * (evidence is already in the calibrated clique), normalised to a
     * distribution. Row-major over {@code nodes} / their state labels.
     * @return the normalised joint, or null if no clique holds the set, the
     *         clique or the joint is over its cell cap, a node is repeated,
     *         or mass is zero.
     */
    static double[] jointFromCliques(CoreBNJunctionTree jt,
            List<CoreBNNode> nodes) {
        CoreBNCliqueList cliques = jt.getCoreBNCliqueList();
        if (cliques == null) return null;
        for (int ci = 0; ci < cliques.size(); ci++) {
            CoreBNClique c = cliques.get(ci);
            CoreBNNodeList pn = c.getParticipatingNodes();
            if (pn == null) continue;
            boolean all = true;
            for (CoreBNNode n : nodes) {
                boolean in = false;
                for (int i = 0; i < pn.size() && !in; i++) {
                    in = sameNode(pn.get(i), n);
                }
                if (!in) {
                    all = false;
                    break;
                }
            }
            if (!all) continue;

            Layout l = Layout.of(c);
            // Only the first clique that holds every query node is read. If its layout fails, null
            // is returned and later cliques are not tried.
            if (l == null) return null;
            int k = nodes.size();
            // position of each query node within the clique + its strides in
            // the OUTPUT (row-major over the query nodes).
            int[] pos = new int[k];
            int[] ocard = new int[k];
            int[] ostride = new int[k];
            long cells = 1;
            // Query nodes are placed from the last one backward, so the output is row-major with
            // the last query node fastest. This matches the idx = idx*card + state build in
            // logEvidence.
            for (int i = k - 1; i >= 0; i--) {
                pos[i] = -1;
                for (int j = 0; j < l.nodes.size() && pos[i] < 0; j++) {
                    if (sameNode(l.nodes.get(j), nodes.get(i))) pos[i] = j;
                }
                if (pos[i] < 0) return null;
                for (int j = i + 1; j < k; j++) {
                    // Two query nodes at the same clique axis would share one output axis; such a
                    // request is refused.
                    if (pos[j] == pos[i]) return null; // duplicate node
                }
                ocard[i] = l.card[pos[i]];
                ostride[i] = (int) cells;
                cells *= ocard[i];
            }
            // The clique cap bounds the clique itself; this smaller cap bounds the returned joint.
            if (cells > JOINT_MAX_CELLS) return null;
            double[] out = new double[(int) cells];
            double total = 0;
            if (l.shrunkIndex == null) {
                for (int full = 0; full < l.pot.length; full++) {
                    double v = l.pot[full];
                    // Zero cells add nothing, and skipping them saves the index decoding.
                    if (v == 0.0) continue;
                    out[outIndex(full, l, pos, ostride)] += v;
                    total += v;
                }
            } else {
                for (int i = 0; i < l.pot.length; i++) {
                    double v = l.pot[i];
                    if (v == 0.0) continue;
                    // A shrunk potential stores sparse values; shrunkIndex gives each value's
                    // full-flat cell.
                    out[outIndex(l.shrunkIndex[i], l, pos, ostride)] += v;
                    total += v;
                }
            }
            // Dividing by total makes the result sum to 1, whatever the scale of the calibrated
            // potential.
            if (!(total > 0.0)) return null;
            for (int i = 0; i < out.length; i++) out[i] /= total;
            return out;
        }
        return null;
    }

    private static boolean sameNode(CoreBNNode a, CoreBNNode b) {
        if (a == b) return true;
        String x = a.getAltId(), y = b.getAltId();
        // Nodes with equal non-null alt ids count as the same node even when the objects differ.
        return x != null && x.equals(y);
    }

    private static int outIndex(long full, Layout l, int[] pos, int[] ostride) {
        int idx = 0;
        for (int i = 0; i < pos.length; i++) {
            // This recovers one axis state from a full-flat index. Example: strides 12,4,1 and
            // full 17 give states 1,1,1.
            int state = (int) (full / l.stride[pos[i]] % l.card[pos[i]]);
            idx += state * ostride[i];
        }
        return idx;
    }

    // ------------------------------------------------------------------
    // The reusable seam: posterior samples, node -> length-n array.
    // ------------------------------------------------------------------

    /**
     * Retain {@code n} posterior samples per node for {@code ebn} into the
     * particle cache. Discrete nodes store the sampled state index; continuous
     * and ranked nodes store the sampled state's representative VALUE instead.
     * Returns {@code true} when at least one node was retained; {@code false}
     * on skip or failure, in which case those nodes remain uncovered.
     */
    static boolean retain(Model model, ExtendedBN ebn, int scenarioIndex,
                          int n, long seed) {
        try {
            CoreBN cbn = ebn.getConnBN();
            if (cbn == null || !cbn.isCompiled()) {
                Logger.logIfDebug("JT sampler: network '"
                        + ebn.getName().getShortDescription()
                        + "' has no compiled junction tree — nodes stay un-covered.");
                return false;
            }
            CoreBNJunctionTree jt = cbn.getJT();
            if (jt == null) return false;

            Map<CoreBNNode, int[]> draws =
                    sample(jt, n, new Random(seed));
            if (draws == null) {
                Logger.logIfDebug("JT sampler: network '"
                        + ebn.getName().getShortDescription()
                        + "' skipped — nodes stay un-covered.");
                return false;
            }

            int kept = 0;
            for (Object no : ebn.getExtendedNodes()) {
                ExtendedNode en = (ExtendedNode) no;
                CoreBNNode cn;
                try {
                    // A lookup that throws means the node has no tree counterpart; it is skipped
                    // and stays uncovered.
                    cn = cbn.getNodeWithAltId(en.getConnNodeId());
                } catch (Exception nf) {
                    continue; // detached / no longer in the tree
                }
                int[] st = draws.get(cn);
                if (st == null) continue;
                if (en instanceof ContinuousEN || en instanceof RankedEN) {
                    double[] rep = stateValues(en);
                    double[] v = new double[n];
                    // Each sampled state index is mapped to its representative value, so the
                    // stored values are one of a finite set.
                    for (int p = 0; p < n; p++) v[p] = rep[st[p]];
                    model.putParticleSampleValues(ebn.getId(), scenarioIndex,
                            en.getId(), v);
                } else {
                    model.putParticleSampleStates(ebn.getId(), scenarioIndex,
                            en.getId(), st);
                }
                kept++;
            }
            // True when at least one node was stored, even if others were skipped.
            return kept > 0;
        } catch (Throwable t) {
            // any throwable here is treated as a skip
            Logger.logIfDebug("JT sampler skipped: " + t);
            return false;
        }
    }

    /** Representative numeric value of each state (midpoint, else its value, else its index). */
    private static double[] stateValues(ExtendedNode en) {
        List states = en.getExtendedStates();
        double[] v = new double[states.size()];
        for (int i = 0; i < v.length; i++) {
            ExtendedState es = (ExtendedState) states.get(i);
            double lo = Double.NaN, hi = Double.NaN;
            try {
                if (es.getRange() != null) {
                    lo = es.getRange().getLowerBound();
                    hi = es.getRange().getUpperBound();
                }
            } catch (Exception ignore) {
                // no range — use the state's numeric value if any
            }
            // A midpoint is used only when both bounds are finite; open-ended ranges fall back to
            // the numeric value, then to the index.
            if (!Double.isNaN(lo) && !Double.isNaN(hi)
                    && !Double.isInfinite(lo) && !Double.isInfinite(hi)) {
                v[i] = 0.5 * (lo + hi);
            } else if (!Double.isNaN(es.getNumericalValue())) {
                v[i] = es.getNumericalValue();
            } else {
                v[i] = i; // ordinal fallback
            }
        }
        return v;
    }

    // ------------------------------------------------------------------
    // The sampling core.
    // ------------------------------------------------------------------

    /**
     * Draw {@code n} posterior samples from {@code jt}. Returns, for each node
     * appearing in the tree, an {@code int[n]} of sampled state indices (into
     * the node's own {@code getStateLabels()}), drawn from the calibrated
     * cliques and therefore consistent with the evidence they encode.
     *
     * @return node  &mdash;&gt; int[n]; or {@code null} if the tree has no
     *         cliques, a clique cannot be laid out, or a clique has zero
     *         conditional mass.
     */
    static Map<CoreBNNode, int[]> sample(CoreBNJunctionTree jt, int n, Random rng) {
        CoreBNCliqueList cliques = jt.getCoreBNCliqueList();
        if (cliques == null || cliques.size() == 0) return null;

        // Cache each clique's flat-factor layout once.
        Map<CoreBNClique, Layout> layouts = new HashMap<CoreBNClique, Layout>();
        // A layout is built once per clique and reused for all n samples. Any clique over
        // MAX_CLIQUE_CELLS makes the whole draw return null.
        for (int i = 0; i < cliques.size(); i++) {
            CoreBNClique c = cliques.get(i);
            Layout l = Layout.of(c);
            if (l == null) return null; // a clique is over the cell cap — bail
            layouts.put(c, l);
        }

        // One result array per node of any clique.
        Map<CoreBNNode, int[]> out = new HashMap<CoreBNNode, int[]>();
        // Each node gets one int[n] even when it sits in several cliques; its entry p holds the
        // state drawn in sample p.
        for (CoreBNClique c : layouts.keySet()) {
            for (CoreBNNode nd : layouts.get(c).nodes) {
                if (!out.containsKey(nd)) out.put(nd, new int[n]);
            }
        }

        Map<CoreBNNode, Integer> assigned = new HashMap<CoreBNNode, Integer>();
        for (int p = 0; p < n; p++) {
            // Each sample starts with no node assigned, so the samples are drawn independently.
            assigned.clear();
            // Visit cliques outward from clique 0 so each clique shares at least
            // one already-assigned (separator) node when it is drawn.
            Set<CoreBNClique> seen = new HashSet<CoreBNClique>();
            ArrayDeque<CoreBNClique> queue = new ArrayDeque<CoreBNClique>();
            // The walk is breadth-first from clique 0, so every clique after the root is drawn
            // after a neighbour and sees that neighbour's separator nodes already fixed.
            CoreBNClique root = cliques.get(0);
            queue.add(root);
            seen.add(root);
            while (!queue.isEmpty()) {
                CoreBNClique c = queue.poll();
                // One failed clique returns null for all n samples, so results are never partly
                // filled.
                if (!drawClique(layouts.get(c), assigned, rng)) return null;
                CoreBNCliqueList nb = c.getNeighbours();
                for (int i = 0; nb != null && i < nb.size(); i++) {
                    CoreBNClique d = nb.get(i);
                    if (seen.add(d)) queue.add(d);
                }
            }
            // Defensive: any clique not reachable from clique 0.
            for (int i = 0; i < cliques.size(); i++) {
                CoreBNClique c = cliques.get(i);
                if (seen.add(c)) {
                    if (!drawClique(layouts.get(c), assigned, rng)) return null;
                }
            }
            // Every assigned node already has an array, because out was built from the same clique
            // node lists.
            for (Map.Entry<CoreBNNode, Integer> e : assigned.entrySet()) {
                out.get(e.getKey())[p] = e.getValue();
            }
        }
        return out;
    }

    /**
     * The flat-array layout of one clique, read fresh from the live compiled
     * structures. {@code nodes.get(i)} is axis {@code i} of
     * {@link CoreBNClique#getPotentials()}; {@code stride}/{@code card} are its
     * row-major geometry; {@code shrunkIndex} maps sparse potential slots to
     * full-flat indices when the clique was shrunk.
     */
    private static final class Layout {
        final List<CoreBNNode> nodes = new ArrayList<CoreBNNode>();
        int[] card;
        int[] stride;
        double[] pot;
        int[] shrunkIndex; // null when dense
        long cells;

        static Layout of(CoreBNClique c) {
            Layout l = new Layout();
            CoreBNNodeList pn = c.getParticipatingNodes();
            if (pn == null || pn.size() == 0) return null;
            for (int i = 0; i < pn.size(); i++) l.nodes.add(pn.get(i));
            int k = l.nodes.size();
            l.card = new int[k];
            l.stride = new int[k];
            long cells = 1;
            // Strides are built from the last axis backward, so the last node varies fastest.
            // Example: cards 2,3,4 give strides 12,4,1 and 24 cells.
            for (int i = k - 1; i >= 0; i--) {
                l.card[i] = l.nodes.get(i).getStateLabels().length;
                l.stride[i] = (int) cells; // <= cap, int-safe
                cells *= l.card[i];
                // Stopping at the cap keeps every stride and the cell count within int range for
                // later casts.
                if (cells > MAX_CLIQUE_CELLS) return null;
            }
            l.cells = cells;
            l.pot = c.getPotentials();
            if (l.pot == null) return null;
            // A shrunk potential must have one full-flat index per stored value; a dense one must
            // fill every cell. Any other shape returns null.
            if (c.getshrunk()) {
                l.shrunkIndex = c.getshrunkIndex();
                if (l.shrunkIndex == null
                        || l.shrunkIndex.length != l.pot.length) return null;
            } else if (l.pot.length != cells) {
                return null;
            }
            return l;
        }

        /** potential of full-flat cell {@code full}, 0 if a shrunk-away cell. */
        double at(long full, Map<Long, Integer> shrunkPos) {
            // A dense potential is read directly; a shrunk one reads 0 for any cell it did not
            // keep.
            if (shrunkIndex == null) return pot[(int) full];
            Integer i = shrunkPos.get(full);
            return i == null ? 0.0 : pot[i];
        }
    }

    /**
     * Draw the clique's unassigned nodes from the clique potential restricted to
     * the values its already-assigned (separator) nodes are fixed at.
     * @return false if that conditional has zero total mass.
     */
    private static boolean drawClique(Layout l, Map<CoreBNNode, Integer> assigned,
                                      Random rng) {
        // A node counts as fixed when any clique drawn earlier in this sample has assigned it;
        // base is the full-flat offset of those fixed states.
        int k = l.nodes.size();
        List<Integer> free = new ArrayList<Integer>();
        long base = 0;
        for (int i = 0; i < k; i++) {
            Integer a = assigned.get(l.nodes.get(i));
            if (a == null) free.add(i);
            else base += (long) a * l.stride[i];
        }
        // Every node of the clique was set by earlier cliques, so nothing is drawn and the clique
        // cannot fail.
        if (free.isEmpty()) return true; // clique fully explained by separators

        Map<Long, Integer> shrunkPos = null; // allocated only for a shrunk clique
        // For a shrunk clique, map each kept full-flat index to its slot so that missing cells
        // read as zero mass.
        if (l.shrunkIndex != null) {
            shrunkPos = new HashMap<Long, Integer>();
            for (int i = 0; i < l.shrunkIndex.length; i++) {
                shrunkPos.put((long) l.shrunkIndex[i], i);
            }
        }

        // Enumerate the free-value cube: only the still-unassigned nodes, so
        // this is no larger than the clique.
        int f = free.size();
        long freeCells = 1;
        for (int j = 0; j < f; j++) freeCells *= l.card[free.get(j)];

        // pass 1 — total conditional mass.
        double total = 0.0;
        int[] st = new int[f];
        for (long q = 0; q < freeCells; q++) {
            long idx = base;
            long r = q;
            // Free axes are decoded with the last free node fastest, so q runs over the free cube
            // in row-major order; base already holds the fixed separator offsets, and idx adds
            // each free state times its clique stride.
            for (int j = f - 1; j >= 0; j--) {
                int ax = free.get(j);
                st[j] = (int) (r % l.card[ax]);
                r /= l.card[ax];
                idx += (long) st[j] * l.stride[ax];
            }
            total += l.at(idx, shrunkPos);
        }
        // Zero or NaN mass means the fixed separator states are impossible under this potential;
        // the whole sample is abandoned.
        if (!(total > 0.0)) return false;

        // pass 2 — cumulative walk, decode the first free-value whose running
        // mass reaches u.
        double u = rng.nextDouble() * total;
        double cum = 0.0;
        // If rounding leaves u just above the final running sum, no cell satisfies u <= cum, so
        // the last combination is taken; its cell may have zero mass.
        long pick = freeCells - 1; // fallback: last combination (u ~ total)
        for (long q = 0; q < freeCells; q++) {
            long idx = base;
            long r = q;
            // This decode must match pass 1 exactly, because pass 2 walks the same cells in the
            // same order to find where u falls.
            for (int j = f - 1; j >= 0; j--) {
                int ax = free.get(j);
                st[j] = (int) (r % l.card[ax]);
                r /= l.card[ax];
                idx += (long) st[j] * l.stride[ax];
            }
            cum += l.at(idx, shrunkPos);
            if (u <= cum) {
                pick = q;
                break;
            }
        }
        // assign the chosen combination.
        long r = pick;
        for (int j = f - 1; j >= 0; j--) {
            int ax = free.get(j);
            assigned.put(l.nodes.get(ax), (int) (r % l.card[ax]));
            r /= l.card[ax];
        }
        return true;
    }

}
