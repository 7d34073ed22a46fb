package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.particle.GaussianIslandSummary;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/** Copies marginal results &mdash; and, where present, further results
 * (Rule B joints, Gaussian islands, the log probability of evidence and
 * particle diagnostics) &mdash; from a working model back onto the original
 * model. Copy failures of a single node are logged to {@link Logger#err()}.
 */
public final class WorkingModelMarginals {

/** Copies the marginal data of each node of the given original networks from
 * the matching node of the working model (found by connection node id) onto
 * the original node, for every scenario. Only the dataset and statistics are
 * transferred, not the node itself. A failure while copying one node is
 * logged and the remaining nodes are still copied.
 */
public static void copyBack(final Model workingModel,
                            final Model originalModel,
                            final List originalBNList)
        throws Exception {
    copyBack(workingModel, originalModel, originalBNList, null);
}

/** As {@link #copyBack(Model, Model, List)} but, for an original node that
 * cannot be found by connection node id in the working model, looks up its
 * working clone in {@code origIdToWorkingNode}, keyed by the original network
 * id in the upper 32 bits and the original node id in the lower 32 bits;
 * {@code null} disables that fallback. */
public static void copyBack(final Model workingModel,
                            final Model originalModel,
                            final List originalBNList,
                            final Map<Long, ExtendedNode> origIdToWorkingNode)
        throws Exception {
    copyBack(workingModel, originalModel, originalBNList, origIdToWorkingNode, -1);
}

/** As {@link #copyBack(Model, Model, List, Map)} but restricted to the
 * scenario {@code targetScenario}: the working model's scenario 0 is written
 * into that original scenario slot. {@code targetScenario == -1} copies every
 * scenario, together with the per-network and per-node particle diagnostics,
 * Rule B joints and sharpen results, which are skipped for a single
 * scenario. */
public static void copyBack(final Model workingModel,
                            final Model originalModel,
                            final List originalBNList,
                            final Map<Long, ExtendedNode> origIdToWorkingNode,
                            final int targetScenario)
        throws Exception {
    // Points the marginal data store at the original model before any list is fetched from it, so
    // the lists looked up below resolve against this model.
    originalModel.getMarginalDataStore().setModel(originalModel);
    // Working node -> the working network that holds it, for clones found via the index.
    Map<ExtendedNode, ExtendedBN> workBnOf = null;
    if (origIdToWorkingNode != null) {
        // Keys are compared by identity, so two distinct working nodes that compare equal still
        // map to their own networks.
        workBnOf = new IdentityHashMap<ExtendedNode, ExtendedBN>();
        for (Object bo : workingModel.getExtendedBNList().getExtendedBNs()) {
            final ExtendedBN wbn = (ExtendedBN) bo;
            for (Object no : wbn.getExtendedNodes()) {
                workBnOf.put((ExtendedNode) no, wbn);
            }
        }
    }
    final int nScen = originalModel.getScenarioList().getScenarios().size();
    for (Object o : originalBNList) {
        final ExtendedBN originalBN = (ExtendedBN) o;
        final ExtendedBN workingBN =
            workingModel.getExtendedBNList().getExtendedBNWithID(originalBN.getId());
        ExtendedBN repWorkingBN = null;
        // Iterates over a copy because copying a continuous node calls changeNodeStates2 on the
        // original network, which must not disturb this iteration.
        for (Object n : new ArrayList<Object>(originalBN.getExtendedNodes())) {
            final ExtendedNode originalNode = (ExtendedNode) n;
            ExtendedNode workingNode = null;
            ExtendedBN workingNodeBN = workingBN;
            if (workingBN != null) {
                workingNode = workingBN.getExtendedNodeWithUniqueIdentifier(
                        originalNode.getConnNodeId());
            }
            if (workingNode == null && origIdToWorkingNode != null) {
                final ExtendedNode clone = origIdToWorkingNode.get(
                        (long) originalBN.getId() << 32
                        | originalNode.getId() & 0xffffffffL);
                if (clone != null) {
                    workingNode = clone;
                    // The clone may live in a different working network than the one with the
                    // original's id, so the owning network comes from the identity index built
                    // above. If it is not found there, the node is skipped below.
                    workingNodeBN = workBnOf.get(clone);
                }
            }
            if (workingNode != null && workingNodeBN != null) {
                copyOneNode(workingModel, originalModel, originalBN, originalNode,
                        workingNodeBN, workingNode, targetScenario);
                // The first network that yields a matched node stands in for this original
                // network's network-level diagnostics below.
                if (repWorkingBN == null) {
                    repWorkingBN = workingNodeBN;
                }
                // A single-scenario slice stops after the marginals; the per-node diagnostics are
                // only copied on a full copy.
                if (targetScenario >= 0) {
                    continue;
                }
                copyNodeDiagnostics(workingModel, originalModel, workingNodeBN,
                        workingNode, originalBN, originalNode, nScen);
            }
        }
        // Network-level diagnostics are copied only when at least one node matched and every
        // scenario is being copied.
        if (repWorkingBN != null && targetScenario < 0) {
            for (int i = 0; i < nScen; i++) {
                // Particle ids, ancestry and feed pairing only carry over within the same network id.
                if (repWorkingBN.getId() == originalBN.getId()) {
                    final int[] ids = workingModel.getParticleIds(repWorkingBN.getId(), i);
                    if (ids != null) {
                        originalModel.putParticleIds(originalBN.getId(), i, ids);
                    }
                    final Map<Integer, int[]> anc =
                        workingModel.getParticleAncestry(repWorkingBN.getId(), i);
                    if (anc != null) {
                        originalModel.putParticleAncestry(originalBN.getId(), i, anc);
                    }
                    final int[] pr = workingModel.getParticleFeedPairing(repWorkingBN.getId(), i);
                    if (pr != null) {
                        originalModel.putParticleFeedPairing(originalBN.getId(), i, pr);
                    }
                }
                // Counts, ESS and log-evidence values carry over even when the representative
                // working network has a different id. Zero counts and NaN values mean absent and
                // are not written.
                final int cu = workingModel.getParticleCountUsed(repWorkingBN.getId(), i);
                if (cu > 0) {
                    originalModel.putParticleCountUsed(originalBN.getId(), i, cu);
                }
                final double ess = workingModel.getParticleEss(repWorkingBN.getId(), i);
                if (!Double.isNaN(ess)) {
                    originalModel.putParticleEss(originalBN.getId(), i, ess);
                }
                final double logZ = workingModel.getParticleLogEvidence(repWorkingBN.getId(), i);
                if (!Double.isNaN(logZ)) {
                    originalModel.putParticleLogEvidence(originalBN.getId(), i, logZ);
                }
                final double logZSe = workingModel.getParticleLogEvidenceSe(repWorkingBN.getId(), i);
                if (!Double.isNaN(logZSe)) {
                    originalModel.putParticleLogEvidenceSe(originalBN.getId(), i, logZSe);
                }
                final JSONObject routing = workingModel.getParticleRouting(repWorkingBN.getId(), i);
                if (routing != null) {
                    // The routing map is narrowed to this original network's nodes before it is
                    // stored.
                    originalModel.putParticleRouting(originalBN.getId(), i,
                            perNetworkRouting(routing, originalBN, originalModel));
                }
                final String acc = workingModel.getParticleAccuracyStatus(repWorkingBN.getId(), i);
                final double[] accv = workingModel.getParticleAccuracy(repWorkingBN.getId(), i);
                if (acc != null) {
                    // The accuracy array is read as {value, second field, optional third}. A
                    // missing array gives NaN/NaN/0.0, and an array of length 2 or less gives NaN
                    // for the third field. The status string alone decides whether anything is
                    // written.
                    originalModel.putParticleAccuracy(originalBN.getId(), i,
                            accv != null ? accv[0] : Double.NaN,
                            accv != null && accv.length > 2 ? accv[2] : Double.NaN,
                            accv != null ? accv[1] : 0.0,
                            acc);
                }
                final int reps = workingModel.getParticleReplicates(repWorkingBN.getId(), i);
                if (reps > 0) {
                    originalModel.putParticleReplicates(originalBN.getId(), i, reps);
                }
                final List<double[]> attempts =
                    workingModel.getParticleAttempts(repWorkingBN.getId(), i);
                if (attempts != null) {
                    for (double[] a : attempts) {
                        // Each attempt row is (index, value, value); the index is stored as a
                        // double and truncated back to int.
                        originalModel.putParticleAttempt(originalBN.getId(), i,
                                (int) a[0], a[1], a[2]);
                    }
                }
            }
        }
    }
    // Log evidence is copied for both full and single-scenario copies. Joints, islands and sharpen
    // results follow only for a full copy.
    copyLogProbabilityOfEvidence(workingModel, originalModel, originalBNList,
            targetScenario, nScen);
    if (targetScenario < 0) {
        copyRuleBJoints(workingModel, originalModel, originalBNList,
                origIdToWorkingNode, nScen);
        for (int i = 0; i < nScen; i++) {
            final double[] sr = workingModel.getParticleSharpenResult(i);
            if (sr != null) {
                // The sharpen result row holds three doubles and a count in slot 3, truncated to
                // int.
                originalModel.putParticleSharpenResult(i, sr[0], sr[1], sr[2], (int) sr[3],
                        workingModel.getParticleSharpenStatus(i));
                final List<double[]> at = workingModel.getParticleSharpenAttempts(i);
                if (at != null) {
                    for (double[] a : at) {
                        originalModel.putParticleSharpenAttempt(i, (int) a[0], a[1], a[2]);
                    }
                }
            }
        }
    }
}

/** Copies each scenario's log probability of evidence from each working
 * network onto the original network with the same id. A full copy
 * ({@code targetScenario < 0}) restores all scenarios; otherwise only
 * {@code targetScenario} is written, taken from working scenario 0. */
private static void copyLogProbabilityOfEvidence(final Model workingModel,
                                                  final Model originalModel,
                                                  final List originalBNList,
                                                  final int targetScenario,
                                                  final int nScen) {
    final List ws = workingModel.getScenarioList().getScenarios();
    final List os = originalModel.getScenarioList().getScenarios();
    for (Object o : originalBNList) {
        final ExtendedBN originalBN = (ExtendedBN) o;
        final ExtendedBN workingBN =
            workingModel.getExtendedBNList().getExtendedBNWithID(originalBN.getId());
        if (workingBN == null) {
            continue;
        }
        // Bounded by both nScen and the current scenario list so a shrunken list is never indexed
        // past its end.
        for (int i = 0; i < nScen && i < os.size(); i++) {
            if (targetScenario < 0 || i == targetScenario) {
                // A targeted copy always reads working scenario 0, because the slice computed only
                // that scenario.
                final int wi = targetScenario >= 0 ? 0 : i;
                if (wi < ws.size()) {
                    final Double lp = ((Scenario) ws.get(wi))
                            .getLogProbabilityEvidence(workingBN.getConnID());
                    if (lp != null) {
                        ((Scenario) os.get(i)).setLogProbabilityEvidence(
                                originalBN.getConnID(), lp);
                    }
                }
            }
        }
    }
}

/** Copies each working network's Rule B discrete joints (keyed
 * {@code "idA|idB"} by working node id) and its Gaussian island summary onto
 * the corresponding original networks, for every scenario. Working node ids
 * are mapped to original (network id, node id) pairs by
 * {@link #resolveOriginals}; a joint is only written when both nodes resolve
 * into the same original network, and an island only when all of its nodes
 * do. Unresolvable ids are skipped. */
private static void copyRuleBJoints(final Model workingModel,
                                     final Model originalModel,
                                     final List originalBNList,
                                     final Map<Long, ExtendedNode> origIdToWorkingNode,
                                     final int nScen) {
    // Reverse index: working node -> original {network id, node id} pairs.
    Map<ExtendedNode, List<long[]>> workToOrig = null;
    if (origIdToWorkingNode != null) {
        workToOrig = new IdentityHashMap<ExtendedNode, List<long[]>>();
        for (Map.Entry<Long, ExtendedNode> e : origIdToWorkingNode.entrySet()) {
            final long key = e.getKey().longValue();
            // One working node may be the clone of several original nodes, so each key gets a list
            // of pairs.
            List<long[]> l = workToOrig.get(e.getValue());
            if (l == null) {
                l = new ArrayList<long[]>();
                workToOrig.put(e.getValue(), l);
            }
            // Unpacks the packed key: an unsigned shift recovers the network id and the mask
            // recovers the node id.
            l.add(new long[]{ key >>> 32, key & 0xffffffffL });
        }
    }
    final Map<Integer, ExtendedBN> originalById = new HashMap<Integer, ExtendedBN>();
    for (Object o : originalBNList) {
        final ExtendedBN bn = (ExtendedBN) o;
        originalById.put(bn.getId(), bn);
    }
    for (Object bo : workingModel.getExtendedBNList().getExtendedBNs()) {
        final ExtendedBN wbn = (ExtendedBN) bo;
        final ExtendedBN sameId = originalById.get(wbn.getId());
        final Map<Integer, ExtendedNode> workingById = new HashMap<Integer, ExtendedNode>();
        for (Object no : wbn.getExtendedNodes()) {
            final ExtendedNode wn = (ExtendedNode) no;
            workingById.put(wn.getId(), wn);
        }
        for (int i = 0; i < nScen; i++) {
            final Map<String, double[][]> joints =
                workingModel.getParticleDiscreteJoints(wbn.getId(), i);
            if (joints != null) {
                for (Map.Entry<String, double[][]> e : joints.entrySet()) {
                    // Splits on a literal pipe, which must be escaped because split takes a
                    // regular expression. A key without a pipe, or with a non-numeric part, throws
                    // here, and nothing in this method catches it.
                    final String[] ids = e.getKey().split("\\|");
                    final List<long[]> oa = resolveOriginals(Integer.parseInt(ids[0]),
                            workingById, sameId, workToOrig);
                    final List<long[]> ob = resolveOriginals(Integer.parseInt(ids[1]),
                            workingById, sameId, workToOrig);
                    for (long[] xa : oa) {
                        for (long[] xb : ob) {
                            // A joint needs both nodes in the same original network and distinct
                            // nodes there. Every matching pair combination is written, so a
                            // working node with several originals can produce several joints.
                            if (xa[0] == xb[0] && xa[1] != xb[1]
                                    && originalById.containsKey((int) xa[0])) {
                                originalModel.putParticleDiscreteJoint((int) xa[0], i,
                                        (int) xa[1], (int) xb[1], e.getValue());
                            }
                        }
                    }
                }
            }
            final GaussianIslandSummary g = workingModel.getParticleGaussianIsland(wbn.getId(), i);
            // An empty island is skipped, which also keeps cands.get(0) below from failing.
            if (g != null && g.size() > 0) {
                final int[] wids = g.nodeIds();
                final List<List<long[]>> cands = new ArrayList<List<long[]>>();
                for (int wid : wids) {
                    cands.add(resolveOriginals(wid, workingById, sameId, workToOrig));
                }
                // Candidate networks come from the first node's resolutions. The island is written
                // into each such network that all other nodes also resolve into.
                for (long[] first : cands.get(0)) {
                    final long bn = first[0];
                    if (!originalById.containsKey((int) bn)) {
                        continue;
                    }
                    // Every island node must resolve into the same original network.
                    final int[] oids = new int[wids.length];
                    boolean ok = true;
                    for (int k = 0; k < wids.length && ok; k++) {
                        // Takes the first resolution of node k within network bn; a node absent
                        // from bn rejects the whole island for that network.
                        ok = false;
                        for (long[] c : cands.get(k)) {
                            if (c[0] == bn) {
                                oids[k] = (int) c[1];
                                ok = true;
                                break;
                            }
                        }
                    }
                    if (!ok) {
                        continue;
                    }
                    // Mean and covariance keep the island's node order, now matched to the
                    // original ids in oids.
                    final double[] mean = new double[wids.length];
                    final double[][] cov = new double[wids.length][wids.length];
                    for (int a = 0; a < wids.length; a++) {
                        mean[a] = g.mean(a);
                        for (int b = 0; b < wids.length; b++) {
                            cov[a][b] = g.cov(a, b);
                        }
                    }
                    originalModel.putParticleGaussianIsland((int) bn, i,
                            new GaussianIslandSummary(oids, mean, cov));
                }
            }
        }
    }
}

/** The original (network id, node id) pairs for a working-model node id: the
 * entries of the reverse index for that node object (matched by identity),
 * plus, when the original network with the working network's id holds a node
 * with the same id, that pair. */
private static List<long[]> resolveOriginals(final int workingId,
                                             final Map<Integer, ExtendedNode> workingById,
                                             final ExtendedBN sameId,
                                             final Map<ExtendedNode, List<long[]>> workToOrig) {
    final List<long[]> out = new ArrayList<long[]>();
    final ExtendedNode wn = workingById.get(workingId);
    // Checks for a null list as well as a null index, because the working node may have no reverse
    // entry.
    if (wn != null && workToOrig != null && workToOrig.get(wn) != null) {
        out.addAll(workToOrig.get(wn));
    }
    // Same-id rule: if the original network with this id has a node with the
    // same id, the value carries over. Guard against a duplicate when the
    // reverse map already supplied it.
    if (sameId != null && hasNode(sameId, workingId)) {
        boolean already = false;
        for (long[] o : out) {
            // Compares as longs against the unpacked pairs from the reverse index.
            if (o[0] == (long) sameId.getId() && o[1] == (long) workingId) { already = true; break; }
        }
        if (!already) { out.add(new long[]{ sameId.getId(), workingId }); }
    }
    return out;
}

/** Copies the per-node particle diagnostics &mdash; standard error, sample
 * values and states, exactness, impossible states, per-state standard errors
 * and coordinate moves &mdash; from the working node onto the corresponding
 * original node, for every scenario. */
private static void copyNodeDiagnostics(final Model workingModel,
                                         final Model originalModel,
                                         final ExtendedBN workingBN,
                                         final ExtendedNode workingNode,
                                         final ExtendedBN originalBN,
                                         final ExtendedNode originalNode,
                                         final int nScen) {
    for (int i = 0; i < nScen; i++) {
        final double se = workingModel.getParticleNodeSe(workingBN.getId(),
                i, workingNode.getId());
        if (!Double.isNaN(se)) {
            originalModel.putParticleNodeSe(originalBN.getId(),
                    i, originalNode.getId(), se);
        }
        final double[] sv = workingModel.getParticleSampleValues(workingBN.getId(),
                i, workingNode.getId());
        if (sv != null) {
            originalModel.putParticleSampleValues(originalBN.getId(),
                    i, originalNode.getId(), sv);
        }
        final int[] ss = workingModel.getParticleSampleStates(workingBN.getId(),
                i, workingNode.getId());
        if (ss != null) {
            originalModel.putParticleSampleStates(originalBN.getId(),
                    i, originalNode.getId(), ss);
        }
        if (workingModel.isParticleNodeExact(workingBN.getId(),
                i, workingNode.getId())) {
            originalModel.putParticleNodeExact(originalBN.getId(),
                    i, originalNode.getId(), true);
        }
        final int[] imp = workingModel.getParticleImpossibleStates(workingBN.getId(),
                i, workingNode.getId());
        if (imp != null) {
            originalModel.putParticleImpossibleStates(originalBN.getId(),
                    i, originalNode.getId(), imp);
        }
        final double[] sse = workingModel.getParticleStateSe(workingBN.getId(),
                i, workingNode.getId());
        if (sse != null) {
            originalModel.putParticleStateSe(originalBN.getId(),
                    i, originalNode.getId(), sse);
        }
        final double[] cm = workingModel.getParticleCoordinateMoves(
                workingBN.getId(), i, workingNode.getId());
        if (cm != null) {
            originalModel.putParticleCoordinateMoves(originalBN.getId(),
                    i, originalNode.getId(), cm[0], cm[1]);
        }
    }
}

private static void copyOneNode(final Model workingModel,
                                 final Model originalModel,
                                 final ExtendedBN originalBN,
                                 final ExtendedNode originalNode,
                                 final ExtendedBN workingBN,
                                 final ExtendedNode workingNode,
                                 final int targetScenario) {
    try {
        final MarginalDataItemList originalList =
            originalModel.getMarginalDataStore()
                .getMarginalDataItemListForNodeUsingIdentifier(
                    originalBN, originalNode);
        final int scenarioCount =
            originalModel.getScenarioList().getScenarios().size();
        // Re-ready every slot when copying the full set, or when the list
        // does not hold one item per scenario.
        if (targetScenario < 0
                || originalList.getMarginalDataItems().size() != scenarioCount) {
            originalList.startDataCollection(
                originalModel.getScenarioList().getScenarios());
        }
        final MarginalDataItemList workingList =
            workingModel.getMarginalDataStore()
                .getMarginalDataItemListForNode(workingBN, workingNode);
        originalList.setExBN(originalBN);
        originalList.setExNode(originalNode);
        for (int i = 0; i < scenarioCount; i++) {
            // A targeted slice computed only working scenario 0.
            final int fromIdx = (targetScenario < 0) ? i : 0;
            if (targetScenario >= 0 && i != targetScenario) {
                continue; // restrict a slice copy to the computed scenario
            }
            // Skips a slot silently when the working list is missing or shorter than the source
            // index, leaving the original item as it was.
            if (workingList != null
                && workingList.getMarginalDataItems().size() > fromIdx
                && originalList.getMarginalDataItems().size() > i) {
                final MarginalDataItem into =
                    originalList.getMarginalDataItemAtIndex(i);
                final MarginalDataItem from =
                    workingList.getMarginalDataItemAtIndex(fromIdx);
                into.setDataset(from.getDataset());
                // Statistics are recomputed against the original node, while the dataset object is
                // handed over from the working item.
                into.setmdiStats(from, originalNode);
            }
        }
        // For continuous nodes the original also takes on the working node's extended states,
        // built from the working node.
        if (originalNode instanceof ContinuousEN) {
            originalBN.changeNodeStates2(originalNode, workingNode,
                    workingNode.createDataSetForExtendedStates());
        }
    } catch (final Exception e) {
        // Logs and swallows the failure so the remaining nodes of the copy still run.
        e.printStackTrace(Logger.err());
    }
}

/** True if the network holds a node with this id ({@link ExtendedNode#getId()}). */
private static boolean hasNode(final ExtendedBN bn, final int id) {
    for (Object o : bn.getExtendedNodes()) {
        if (((ExtendedNode) o).getId() == id) return true;
    }
    return false;
}

/** Narrows the joined routing map's {@code nodes} (keyed by connection label)
 * to this network's own nodes. A node's own entry is taken as-is if present;
 * otherwise, for a connectable input node, the entry of the source node of its
 * feeding {@link MessagePassingLink} is used, attributed as fed by that link;
 * otherwise a plain {@code fed} entry. On a runtime error the joined map is
 * returned unchanged. */
static JSONObject perNetworkRouting(JSONObject joined,
                                    ExtendedBN bn, Model model) {
    try {
        JSONObject all = joined.optJSONObject("nodes");
        if (all == null) return joined;
        // Deep-copies through a string round trip so the caller's joined map is never modified.
        JSONObject r = new JSONObject(joined.toString());
        JSONObject nodes = new JSONObject();
        for (Object o : bn.getExtendedNodes()) {
            ExtendedNode n = (ExtendedNode) o;
            String id = n.getConnNodeId();
            JSONObject k = all.optJSONObject(id);
            // A node's own routing entry takes precedence over anything derived from links.
            if (k != null) { nodes.put(id, k); continue; }
            if (!n.isConnectableInputNode()) continue;
            // An input without its own entry: find its feeding link and take
            // the source node's routing, attributed as fed by that link.
            JSONObject src = null;
            String srcId = null;
            try {
                for (Object lo : model.getMessagePassingLinks()) {
                    for (MessagePassingLink l : ((MessagePassingLinks) lo).getLinks()) {
                        // The loop does not stop at the first match, so if several links feed the
                        // node, the last matching link's source wins.
                        if (l.getChildExtendedBNId() == bn.getId()
                                && l.getChildExtendedNodeId() == n.getId()) {
                            ExtendedNode sn = model.getExtendedBNList()
                                    .getExtendedBN(l.getParentExtendedBNId())
                                    .getExtendedNode(l.getParentExtendedNodeId());
                            srcId = sn.getConnNodeId();
                            src = all.optJSONObject(srcId);
                        }
                    }
                }
            } catch (Exception ignore) { /* fall back to a plain fed entry */ }
            if (src != null) {
                nodes.put(id, new JSONObject()
                        .put("kind", src.optString("kind", "fed"))
                        .put("by", "link from " + srcId
                                + (src.has("by") ? " (" + src.optString("by") + ")" : "")));
            } else {
                nodes.put(id, new JSONObject().put("kind", "fed").put("by", "link"));
            }
        }
        r.put("nodes", nodes);
        return r;
    } catch (RuntimeException e) {
        return joined;
    }
}

/**
 * Static utility; not instantiable.
 */
private WorkingModelMarginals() {
}
}
