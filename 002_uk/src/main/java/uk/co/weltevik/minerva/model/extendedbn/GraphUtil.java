package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;

/**
 * Read-only graph/traversal queries computed on demand from the adjacency of
 * the underlying {@link CoreBN}.
 *
 * <p>Everything is keyed by the connected node id of each ExtendedNode (the ids
 * that {@link CoreBN#getParentIds} / {@link CoreBN#getChildrenIds} return).
 */
public final class GraphUtil {

        /**
         * Static queries only.
         */
        private GraphUtil() {
        }

        /**
         * Adjacency snapshot of an ExtendedBN: parent and child id lists per
         * node, plus the ordered set of all node ids.
         */
        public static final class Adjacency {
                /**
                 * nodeIds follows getExtendedNodes order. A node has no map entry if its CoreBN
                 * lookup returned null or threw, so readers use getOrDefault.
                 */
                public final Map<String, List<String>> parents;
                public final Map<String, List<String>> children;
                public final Set<String> nodeIds;

                Adjacency(Map<String, List<String>> parents, Map<String, List<String>> children, Set<String> nodeIds) {
                        this.parents = parents;
                        this.children = children;
                        this.nodeIds = nodeIds;
                }
        }

        /** Builds an adjacency snapshot for {@code ebn}. */
        public static Adjacency adjacency(ExtendedBN ebn) {
                // Rebuilt on every query, so results reflect the current CoreBN structure. The
                // cost is one parent lookup and one child lookup per node per call.
                Map<String, List<String>> parents = new HashMap<>();
                Map<String, List<String>> children = new HashMap<>();
                Set<String> nodeIds = new LinkedHashSet<>();
                CoreBN cbn = ebn.getConnBN();
                List<ExtendedNode> ens = ebn.getExtendedNodes();
                for (ExtendedNode en : ens) {
                        nodeIds.add(en.getConnNodeId());
                }
                for (ExtendedNode en : ens) {
                        String id = en.getConnNodeId();
                        // If getParentIds succeeds but getChildrenIds throws, the node keeps its
                        // parent list and has no child entry.
                        try {
                                String[] ps = cbn.getParentIds(id);
                                if (ps != null) {
                                        parents.put(id, new ArrayList<>(Arrays.asList(ps)));
                                }
                                String[] cs = cbn.getChildrenIds(id);
                                if (cs != null) {
                                        children.put(id, new ArrayList<>(Arrays.asList(cs)));
                                }
                        } catch (CoreBNException ignored) {
                                // the node is left without edges
                        }
                }
                return new Adjacency(parents, children, nodeIds);
        }

        /** Direct parents of {@code nodeId}. */
        public static Set<String> parents(ExtendedBN ebn, String nodeId) {
                // An unknown id gives an empty set. The LinkedHashSet drops repeated ids but keeps
                // the first-seen order.
                return new LinkedHashSet<>(adjacency(ebn).parents.getOrDefault(nodeId, Collections.emptyList()));
        }

        /** Direct children of {@code nodeId}. */
        public static Set<String> children(ExtendedBN ebn, String nodeId) {
                return new LinkedHashSet<>(adjacency(ebn).children.getOrDefault(nodeId, Collections.emptyList()));
        }

        /** Transitive parents - every node upstream of {@code nodeId}. */
        public static Set<String> ancestors(ExtendedBN ebn, String nodeId) {
                return transitive(adjacency(ebn).parents, nodeId);
        }

        /** Transitive children - every node downstream of {@code nodeId}. */
        public static Set<String> descendants(ExtendedBN ebn, String nodeId) {
                return transitive(adjacency(ebn).children, nodeId);
        }

        // Depth-first walk along the edges; the start node and nodes already
        // collected are skipped.
        private static Set<String> transitive(Map<String, List<String>> edges, String start) {
                // Example: with edges a->b, b->c and c->a, starting at a gives {b, c}. The start
                // is excluded even when a cycle leads back to it.
                Set<String> out = new LinkedHashSet<>();
                Deque<String> stack = new ArrayDeque<>(edges.getOrDefault(start, Collections.emptyList()));
                while (!stack.isEmpty()) {
                        String y = stack.pop();
                        if (y.equals(start) || !out.add(y)) {
                                continue;
                        }
                        for (String n : edges.getOrDefault(y, Collections.emptyList())) {
                                stack.push(n);
                        }
                }
                return out;
        }

        /**
         * Markov blanket of {@code nodeId}: its parents, its children, and its
         * children's other parents (spouses).
         */
        public static Set<String> markovBlanket(ExtendedBN ebn, String nodeId) {
                Adjacency adj = adjacency(ebn);
                // The spouse loop adds nodeId itself as a parent of its own children, which is why
                // it is removed at the end.
                Set<String> mb = new LinkedHashSet<>(adj.parents.getOrDefault(nodeId, Collections.emptyList()));
                for (String child : adj.children.getOrDefault(nodeId, Collections.emptyList())) {
                        mb.add(child);
                        for (String spouse : adj.parents.getOrDefault(child, Collections.emptyList())) {
                                mb.add(spouse);
                        }
                }
                mb.remove(nodeId);
                return mb;
        }

        /**
         * The nodes d-connected to {@code source}, found by a Bayes-ball style
         * reachability walk. Convergent (collider) nodes pass the walk back up
         * iff they or a descendant are in {@code evidence}.
         *
         * @param hard     nodes that block further flow through them and are
         *                 excluded from the result
         * @param evidence the evidence set whose members and their ancestors
         *                 activate colliders
         * @return the d-connected node set, excluding {@code source} and the
         *         nodes in {@code hard}
         */
        public static Set<String> dConnected(ExtendedBN ebn, String source, Set<String> hard, Set<String> evidence) {
                // The walk states are (node, direction). "up" means the node was reached from a
                // child or is the source; "down" means it was reached from a parent. Each node is
                // processed at most once per direction, so the walk ends even on cyclic input.
                Adjacency adj = adjacency(ebn);
                Map<String, List<String>> parents = adj.parents;
                Map<String, List<String>> children = adj.children;

                // Nodes that are an evidence node or an ancestor of one.
                Set<String> ancestorsOfEvidence = new HashSet<>();
                // Evidence nodes are included themselves, so a collider that is itself evidence
                // counts as activated.
                Deque<String> seed = new ArrayDeque<>(evidence);
                while (!seed.isEmpty()) {
                        String y = seed.pop();
                        if (!ancestorsOfEvidence.add(y)) {
                                continue;
                        }
                        for (String p : parents.getOrDefault(y, Collections.emptyList())) {
                                seed.push(p);
                        }
                }

                Set<String> reachable = new LinkedHashSet<>();
                Set<String> visited = new HashSet<>();
                Deque<String[]> queue = new ArrayDeque<>();
                // If source is in hard, the "up" branch is skipped and the result is empty.
                queue.add(new String[]{source, "up"});
                while (!queue.isEmpty()) {
                        String[] cur = queue.poll();
                        String y = cur[0];
                        String d = cur[1];
                        if (!visited.add(y + "|" + d)) {
                                continue;
                        }
                        if (!y.equals(source) && !hard.contains(y)) {
                                reachable.add(y);
                        }
                        // A hard node reached moving up stops the walk there.
                        if (d.equals("up") && !hard.contains(y)) {
                                for (String p : parents.getOrDefault(y, Collections.emptyList())) {
                                        queue.add(new String[]{p, "up"});
                                }
                                for (String c : children.getOrDefault(y, Collections.emptyList())) {
                                        queue.add(new String[]{c, "down"});
                                }
                        } else if (d.equals("down")) {
                                if (!hard.contains(y)) {
                                        for (String c : children.getOrDefault(y, Collections.emptyList())) {
                                                queue.add(new String[]{c, "down"});
                                        }
                                }
                                // Example: a->c<-b with evidence {c}, starting at a. The walk
                                // reaches c moving down, c is activated, so it bounces up to b and
                                // b is d-connected. Without evidence on c, b is not reached. The
                                // bounce also happens for hard nodes.
                                if (ancestorsOfEvidence.contains(y)) {
                                        // v-structure activated - bounce up through its parents.
                                        for (String p : parents.getOrDefault(y, Collections.emptyList())) {
                                                queue.add(new String[]{p, "up"});
                                        }
                                }
                        }
                }
                return reachable;
        }
}
