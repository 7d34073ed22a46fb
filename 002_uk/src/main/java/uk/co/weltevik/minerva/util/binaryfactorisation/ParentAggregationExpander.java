package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Whole-model pre-pass: walks every node of every {@link ExtendedBN} and expands
 * parent-token subexpressions in the node's current function parameters
 * (via {@link AggregationDesugarer#expandParentTokens}), writing the result back
 * to the node's own function parameters.
 * 
 * See {@linkplain AggregationDesugarer} for the token syntax.
 */
public final class ParentAggregationExpander {

    private ParentAggregationExpander() {}

    /**
     * @return {@code true} if any node's current function parameters contain a parent token.
     */
    public static boolean anyQualifies(Model model) {
        try {
            List extendedBNs = model.getExtendedBNList().getExtendedBNs();
            for (Object o : extendedBNs) {
                ExtendedBN ebn = (ExtendedBN) o;
                for (Object n : ebn.getExtendedNodes()) {
                    for (String expr : expressionsOf((ExtendedNode) n)) {
                        if (AggregationDesugarer.containsParentToken(expr)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while scanning is logged and treated as "no token found", so this check
            // never throws.
            Logger.printThrowableIfDebug(e);
        }
        return false;
    }

    /**
     * Expand parent-token subexpressions for every qualifying node, mutating the model in
     * place. No-op when no node qualifies.
     * 
     * @return {@code true} if any node's parameters were rewritten.
     * @throws ParentAggregationException if a token cannot be desugared
     */
    public static boolean expand(Model model) throws ParentAggregationException {
        boolean changed = false;
        List extendedBNs = model.getExtendedBNList().getExtendedBNs();
        for (Object o : extendedBNs) {
            ExtendedBN ebn = (ExtendedBN) o;
            // Iterates over a copy of the node list, so changes made to the network's nodes during
            // the pass cannot break this loop.
            for (Object n : new ArrayList(ebn.getExtendedNodes())) {
                ExtendedNode node = (ExtendedNode) n;
                List<String> cells = expressionsOf(node);
                if (cells.isEmpty()) continue;
                boolean anyToken = false;
                for (String cell : cells) {
                    if (AggregationDesugarer.containsParentToken(cell)) { anyToken = true; break; }
                }
                if (!anyToken) continue;
                // The node's parents, excluding its partitioned-expression model nodes.
                List<String> parentIds = eligibleParentIds(ebn, node);
                List<String> rewritten = new ArrayList<>(cells.size());
                for (String cell : cells) {
                    try {
                        // Every cell is expanded, including those without a token, so the
                        // rewritten list keeps the same length and order as the original
                        // parameters.
                        rewritten.add(AggregationDesugarer.expandParentTokens(cell, parentIds));
                    } catch (IllegalArgumentException iae) {
                        // Wraps the desugarer's rejection with the node's id so the caller can
                        // tell which node failed; nodes rewritten before this one stay rewritten.
                        throw new ParentAggregationException(
                                "Node \"" + node.getConnNodeId() + "\": " + iae.getMessage(), iae);
                    }
                }
                ExtendedNodeFunction fn = node.getCurrentNodeFunction();
                // When the node has no current function, the rewritten cells are discarded and the
                // node does not count as changed.
                if (fn != null) {
                    fn.setParameters(rewritten);
                    changed = true;
                }
            }
        }
        return changed;
    }

    // The ids of the node's parents, excluding those of its partitioned-expression model nodes.
    private static List<String> eligibleParentIds(ExtendedBN ebn, ExtendedNode node) {
        List<String> out = new ArrayList<>();
        Set<String> partitionParents = new HashSet<>();
        try {
            List pp = node.getPartitionedExpressionModelNodes();
            if (pp != null) {
                // Partition parents are compared to graph parents by id only.
                for (Object p : pp) partitionParents.add(((ExtendedNode) p).getConnNodeId());
            }
        } catch (Exception e) {
            // If the partitioned nodes cannot be read, nothing is excluded and every graph parent
            // stays eligible.
            Logger.printThrowableIfDebug(e);
        }
        try {
            for (Object p : ebn.getParentNodes(node)) {
                String id = ((ExtendedNode) p).getConnNodeId();
                if (!partitionParents.contains(id)) out.add(id);
            }
        } catch (Exception e) {
            // A failure partway through the parents keeps the ids collected so far, so the list
            // may be partial or empty.
            Logger.printThrowableIfDebug(e);
        }
        return out;
    }

    // A node's current function parameters as strings; null parameters become empty strings.
    private static List<String> expressionsOf(ExtendedNode node) {
        List<String> out = new ArrayList<>();
        try {
            ExtendedNodeFunction fn = node.getCurrentNodeFunction();
            if (fn != null && fn.getParameters() != null) {
                for (Object p : fn.getParameters()) {
                    // A null parameter becomes an empty string here, so a rewrite in expand stores
                    // that empty string in place of the null.
                    out.add(p == null ? "" : p.toString());
                }
            }
        } catch (Exception e) {
            // Any failure leaves the list with the parameters read so far; an empty list makes
            // expand skip the node.
            Logger.printThrowableIfDebug(e);
        }
        return out;
    }
}
