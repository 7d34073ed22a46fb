package uk.co.weltevik.minerva.model.jtinspect;

import java.util.LinkedHashSet;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;

/**
 * Classifies the aggregation structure behind a network's large cliques:
 * <ul>
 * <li><b>aggregation overlap</b> - several aggregation nodes whose parent
 * sets overlap;</li>
 * <li><b>single aggregation</b> - aggregation nodes that share no
 * parents.</li>
 * </ul>
 * Purely diagnostic: it only fills the classification fields of a
 * {@link JunctionTreeReport} and never changes the model.
 */
public final class AggregationOverlap {

    /** Assumed member count of the clique that a single aggregation node
     *  would form; an approximation, not looked up from the model. */
    public static final int SOLO_MAX_CLIQUE_MEMBERS = 3;

    private AggregationOverlap() {}

    /**
     * Whether the node counts as an aggregation root: a ContinuousEN that is
     * not a RankedEN, has an expression or partitioned expressions, has more
     * than two parents, and more than two of those parents are ContinuousENs
     * that are dynamically discretisable or connectable input nodes.
     * Any failure while checking yields false.
     */
    public static boolean isAggregationRoot(ExtendedBN ebn, ExtendedNode node) {
        try {
            // RankedEN is excluded even though the first check alone would let it through, which
            // suggests it is a kind of ContinuousEN.
            if (!(node instanceof ContinuousEN) || node instanceof RankedEN)
                return false;
            if (node.getExpression() == null
                    && node.getPartitionedExpressions() == null)
                return false;
            java.util.List parents = ebn.getParentNodes(node);
            // With two parents or fewer the count below could never pass the strict "more than 2"
            // test, so the parent loop is skipped.
            if (parents == null || parents.size() <= 2)
                return false;
            // count continuous parents that are dynamically discretisable
            // or connectable inputs
            int ddParents = 0;
            for (int i = 0; i < parents.size(); i++) {
                ExtendedNode p = (ExtendedNode) parents.get(i);
                if (p instanceof ContinuousEN
                        && (((ContinuousEN) p).isDynamicallyDiscretisable()
                                || p.isConnectableInputNode()))
                    ddParents++;
            }
            // Three qualifying parents is the smallest count that passes. A node with exactly two
            // qualifying parents is never a root, however many other parents it has.
            return ddParents > 2; // strictly more than 2
        } catch (Throwable t) {
            uk.co.weltevik.minerva.util.Logger.printThrowableIfDebug(t);
            return false;
        }
    }

    /**
     * Annotate every network of a report with the classification fields,
     * matching each network to its original by connection id.
     */
    public static void annotate(JunctionTreeReport report,
            java.util.List originalBNs) {
        if (report == null || originalBNs == null)
            return;
        for (int i = 0; i < report.networks.size(); i++) {
            JunctionTreeReport.NetworkJT njt = report.networks.get(i);
            // This is set before the original network is looked up, so networks with no matching
            // original still get a clique width.
            njt.maxCliqueMembers = widestCliqueMembers(njt);
            ExtendedBN ebn = findByConnId(originalBNs, njt.networkId);
            // A missing or null connection id leaves the aggregation fields at their defaults:
            // empty lists and zero counts.
            if (ebn == null)
                continue;
            try {
                annotateOne(njt, ebn);
            } catch (Throwable t) {
                // an annotation failure is only logged and leaves the
                // fields empty
                uk.co.weltevik.minerva.util.Logger.printThrowableIfDebug(t);
            }
        }
    }

    private static void annotateOne(JunctionTreeReport.NetworkJT njt,
            ExtendedBN ebn) throws ExtendedBNException {
        java.util.List<ExtendedNode> roots = new java.util.ArrayList<>();
        java.util.List<Set<String>> parentSets = new java.util.ArrayList<>();
        java.util.List nodes = ebn.getExtendedNodes();
        for (int i = 0; i < nodes.size(); i++) {
            ExtendedNode n = (ExtendedNode) nodes.get(i);
            if (!isAggregationRoot(ebn, n))
                continue;
            Set<String> ps = new LinkedHashSet<>();
            java.util.List parents = ebn.getParentNodes(n);
            for (int j = 0; j < parents.size(); j++)
                ps.add(((ExtendedNode) parents.get(j)).getConnNodeId());
            roots.add(n);
            parentSets.add(ps);
        }
        // Returning here leaves soloMaxCliqueMembers at 0. A non-zero value therefore also marks
        // that roots were found.
        if (roots.isEmpty())
            return; // no aggregation roots in this network
        for (int i = 0; i < roots.size(); i++) {
            njt.aggregationRootIds.add(roots.get(i).getConnNodeId());
            njt.aggregationRootNames.add(
                    roots.get(i).getName().getShortDescription());
        }
        // overlap: pairwise shared parents, counted once overall
        Set<String> shared = new LinkedHashSet<>();
        Set<String> overlapping = new LinkedHashSet<>();
        // Every unordered pair is tested once, giving O(n^2) set intersections for n roots. For
        // example, with roots A{x,y}, B{y,z} and C{w}, shared is {y} (size 1) and overlapping is
        // {A,B} (size 2).
        for (int a = 0; a < roots.size(); a++)
            for (int b = a + 1; b < roots.size(); b++) {
                Set<String> both = new LinkedHashSet<>(parentSets.get(a));
                both.retainAll(parentSets.get(b));
                if (!both.isEmpty()) {
                    // Using a set means a parent shared by several pairs is counted only once.
                    shared.addAll(both);
                    overlapping.add(roots.get(a).getConnNodeId());
                    overlapping.add(roots.get(b).getConnNodeId());
                }
            }
        njt.aggregationSharedParents = shared.size();
        njt.aggregationRootsSharingParents = overlapping.size();
        // the single-aggregation comparison value is a fixed assumption,
        // not derived from the model
        njt.soloMaxCliqueMembers = SOLO_MAX_CLIQUE_MEMBERS;
    }

    /**
     * This relies on maxCliqueCells being filled in before it is called. It compares doubles with
     * ==, so only cliques whose cell count exactly equals that value qualify. It returns 0 when
     * there are no cliques or none match.
     */
    private static int widestCliqueMembers(JunctionTreeReport.NetworkJT njt) {
        int members = 0;
        for (int i = 0; i < njt.cliques.size(); i++) {
            JunctionTreeReport.CliqueDim cd =
                    njt.cliques.get(i);
            // record the widest member count among the cliques tied at the
            // maximum cell count
            if (cd.cells == njt.maxCliqueCells
                    && cd.memberNodeIds.size() > members)
                members = cd.memberNodeIds.size();
        }
        return members;
    }

    private static ExtendedBN findByConnId(java.util.List bns, String connId) {
        if (connId == null)
            return null;
        for (int i = 0; i < bns.size(); i++) {
            ExtendedBN ebn = (ExtendedBN) bns.get(i);
            // The first network with a matching id wins, so any later duplicates are ignored.
            if (connId.equals(ebn.getConnID()))
                return ebn;
        }
        return null;
    }
}
