package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.ForwardMarginalMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * Pre-propagation network joiner for the APC run.
 *
 * Checks the cross-network links of the work copy (unless a full join is
 * forced), joins the combined networks with {@link NetworkJoiner#join},
 * then rebuilds each network's edge list and revalidates the marginal data
 * store.
 *
 * The check refuses when one-way links run inside one combined block, when
 * other links connect networks that are already combined (rule 2), or when
 * the contracted network graph has a cycle (rule 5).
 */
public final class ApcModelJoiner {

        /**
         * Static utility; not instantiable.
         */
        private ApcModelJoiner() {}

        /** Thrown when the work copy's cross-network links cannot be joined. */
        public static final class JoinValidationException extends Exception {
                public JoinValidationException(final String message) {
                        super(message);
                }
        }

        /** One one-way cross-network link, with readable network and node names. */
        private static final class Summary {
                /**
                 * The source is the parent network and the target is the child, following the link
                 * direction.
                 */
                final int srcBn;
                final int tgtBn;
                final String srcBnName;
                final String tgtBnName;
                final String srcNode;
                final String tgtNode;
                final String kind; // link class simple name

                Summary(final int srcBn, final int tgtBn, final String srcBnName, final String tgtBnName,
                                final String srcNode, final String tgtNode, final String kind) {
                        this.srcBn = srcBn;
                        this.tgtBn = tgtBn;
                        this.srcBnName = srcBnName;
                        this.tgtBnName = tgtBnName;
                        this.srcNode = srcNode;
                        this.tgtNode = tgtNode;
                        this.kind = kind;
                }
        }

        /**
         * Validates and joins the work copy; same as {@link #prepare(Model, boolean)}
         * with {@code forceFullJoin} false.
         *
         * @param work the work copy (mutated in place)
         * @return the node map returned by {@link NetworkJoiner#join}
         */
        public static Map<ExtendedNode, ExtendedNode> prepare(final Model work) throws Exception { //NOPMD
                // Validates before joining. Refusal throws JoinValidationException before the
                // model is touched.
                return prepare(work, false);
        }

        /**
         * As {@link #prepare(Model)}, but when {@code forceFullJoin} is true the
         * validation is skipped and the joiner is asked for a full join.
         */
        public static Map<ExtendedNode, ExtendedNode> prepare(final Model work, final boolean forceFullJoin) throws Exception { //NOPMD
                // The full join skips validation because there are no separate blocks left to
                // conflict.
                if (!forceFullJoin) {
                        validate(work);   // rules 2 and 5; refuses without mutating the model
                }
                // defer the joined CoreBN edge list during the join; it is built per network afterwards
                final boolean prevDeferEdges = CoreBN.setDeferEdgeList(true);
                final Map<ExtendedNode, ExtendedNode> nodeMap;
                try {
                        nodeMap = NetworkJoiner.join(work, forceFullJoin);
                } finally {
                        CoreBN.setDeferEdgeList(prevDeferEdges);
                }
                // settle the work copy: the per-network CoreBN edge list and the marginal data store
                for (Object bnObj : work.getExtendedBNList().getExtendedBNs()) {
                        // The edge list is rebuilt for each network after the join. A failure here
                        // is swallowed, so the join result is still returned.
                        try {
                                ((ExtendedBN) bnObj).getConnBN().makeEdgeList();
                        } catch (final Exception ignored) {
                                // non-fatal: best-effort edge list
                        }
                }
                try {
                        work.getMarginalDataStore().validateMarginalDataStoreAgainstModel();
                } catch (final Exception ignored) {
                        // non-fatal housekeeping
                }
                return nodeMap;
        }

        /**
         * Checks rules 2 and 5 on the components the joiner would fold, and
         * refuses (without mutating the model) when the networks cannot be
         * joined cleanly.
         */
        public static void validate(final Model work) throws JoinValidationException {
                // combined component of each participating network, as the joiner folds them
                final Map<Integer, Integer> componentOf = NetworkJoiner.foldComponents(work, false);

                // collect every one-way cross-network link once
                final List<Summary> summaries = new ArrayList<Summary>();
                for (Object mplObj : work.getMessagePassingLinks()) {
                        final MessagePassingLinks mpl = (MessagePassingLinks) mplObj;
                        mpl.startIterator();
                        while (mpl.next()) {
                                final MessagePassingLink link = mpl.getIterationMessagePassingLink();
                                final int childBnId = mpl.getIterationChildExtendedBNId();
                                final int parentBnId = mpl.getIterationParentExtendedBNId();
                                // Non-one-way links are ignored here. Their effect on components
                                // is already reflected by foldComponents.
                                if (!ForwardMarginalMessagePassingLink.isOneWay(link)) {
                                        continue;
                                }
                                // capture ids and readable names
                                final ExtendedBN pbn = work.getExtendedBNList().getExtendedBNWithID(parentBnId);
                                final ExtendedBN cbn = work.getExtendedBNList().getExtendedBNWithID(childBnId);
                                summaries.add(new Summary(parentBnId, childBnId,
                                                bnName(pbn), bnName(cbn),
                                                nodeId(pbn, mpl.getIterationParentExtendedNodeId()),
                                                nodeId(cbn, mpl.getIterationChildExtendedNodeId()),
                                                link.getClass().getSimpleName()));
                        }
                }

                // classify the links whose two ends lie in the same combined component
                final List<Summary> internal = new ArrayList<Summary>();
                final List<Summary> oneWayInternal = new ArrayList<Summary>(); // One-way links fully inside a combined block
                for (Summary s : summaries) {
                        // Both ends must be in the component map. Otherwise find would have no
                        // root to follow.
                        if (!componentOf.containsKey(s.srcBn) || !componentOf.containsKey(s.tgtBn)) {
                                continue; // an end outside every combined component: nothing to check
                        }
                        final int srcComp = find(componentOf, s.srcBn);
                        final int tgtComp = find(componentOf, s.tgtBn);
                        // Same root means both networks are folded into one calculation. A link
                        // between them would then either feed the block into itself or conflict
                        // with the combination.
                        if (srcComp == tgtComp) {
                                // forward links inside one block are always refused; other kinds break rule 2
                                if (s.kind != null && s.kind.contains("Forward")) {
                                        oneWayInternal.add(s);
                                } else {
                                        internal.add(s);
                                }
                        }
                }
                if (!oneWayInternal.isEmpty()) {
                        final StringBuilder r = new StringBuilder("Mixed links inside one combined block.\n");
                        r.append("These One-way links run between networks that are already Combined into one calculation ")
                         .append("(directly or through other Combined links), so the block would have to be calculated before itself:\n");
                        int shown = 0;
                        final int cap = 6;
                        for (Summary s : oneWayInternal) {
                                // At most cap entries are listed. For example, 9 links with a cap
                                // of 6 list 6, followed by "... and 3 more".
                                if (shown++ >= cap) { r.append("  ... and ").append(oneWayInternal.size() - cap).append(" more\n"); break; }
                                final ExtendedBN sb = work.getExtendedBNList().getExtendedBNWithID(s.srcBn);
                                final ExtendedBN tb = work.getExtendedBNList().getExtendedBNWithID(s.tgtBn);
                                // Prefers the network's display name and falls back to the
                                // connection id captured earlier.
                                final String sn = (sb != null && sb.getName() != null) ? sb.getName().getShortDescription() : s.srcBnName;
                                final String tn = (tb != null && tb.getName() != null) ? tb.getName().getShortDescription() : s.tgtBnName;
                                r.append("  ").append(sn).append(" [").append(s.srcNode).append("]  ->  ")
                                 .append(tn).append(" [").append(s.tgtNode).append("]  (One-way)\n");
                        }
                        r.append("Make these links Combined (the block then includes them), or make the Combined links between these ")
                         .append("networks One-way so the source is a separate calculation, or set the cross-network mode to \"Nothing combined\".");
                        throw new JoinValidationException(r.toString());
                }
                // The cycle test runs on the graph contracted by component, so links inside a
                // block cannot form a cycle by themselves.
                final boolean cycle = NetworkJoiner.contractedHasCycle(work, componentOf);
                // Both problems are collected first, so one exception can report rule 2 and rule 5
                // together.
                if (internal.isEmpty() && !cycle) {
                        return; // the networks join cleanly
                }
                final StringBuilder r = new StringBuilder("APC combined-network check failed.\n");
                if (!internal.isEmpty()) {
                        r.append("\nRule 2 (exclusivity): ").append(internal.size())
                         .append(" statistic link(s) connect networks that are also Combined (directly or through other Combined links).\n")
                         .append("A Combined link makes its two networks one calculation, so a pair cannot be both combined AND\n")
                         .append("statistic-linked. Make those links One-way, or set the cross-network mode to \"Nothing combined\"\n")
                         .append("(every network separate) or \"Combine everything\" (one calculation). Or remove one link kind per pair.\n");
                        int shown = 0;
                        final int cap = 5;
                        for (Summary s : internal) {
                                if (shown++ >= cap) {
                                        r.append("  ... and ").append(internal.size() - cap).append(" more\n");
                                        break;
                                }
                                r.append("  ").append(s.srcBnName).append('[').append(s.srcNode)
                                 .append("] -> ").append(s.tgtBnName).append('[').append(s.tgtNode).append("]\n");
                        }
                }
                if (cycle) {
                        r.append("\nRule 5 (acyclicity): the cross-network links form a directed cycle between calculation\n")
                         .append("units (combined blocks and separately-run networks), so there is no valid calculation order. Break the cycle (feedback loops await\n")
                         .append("DBN semantics).\n");
                }
                throw new JoinValidationException(r.toString());
        }

        /**
         * Readable labels for messages only. Any lookup failure yields "?" instead of hiding the
         * validation error.
         */
        private static String bnName(final ExtendedBN b) {
                try {
                        return (b == null) ? "?" : b.getConnID();
                } catch (final Exception e) {
                        return "?";
                }
        }

        private static String nodeId(final ExtendedBN b, final int nodeId) {
                try {
                        final ExtendedNode n = (b == null) ? null : b.getExtendedNode(nodeId);
                        return (n == null) ? "?" : n.getConnNodeId();
                } catch (final Exception e) {
                        return "?";
                }
        }

        // union-find root lookup with path halving
        private static int find(final Map<Integer, Integer> parent, int x) {
                // Roots map to themselves. Path halving rewrites the shared map, so validate
                // changes componentOf in place. The != compares boxed Integers by reference, which
                // is dependable only for values in the Integer cache.
                while (parent.get(x) != x) {
                        parent.put(x, parent.get(parent.get(x)));
                        x = parent.get(x);
                }
                return x;
        }

}
