/*
 * Turns a workflow JSON object into nodes keyed by lower-cased label, so lookups ignore letter
 * case, and runs them. fromJson builds each node through the TYPES registry. With checkInputs set,
 * it also validates inputs by computing the order. executionOrder sorts the nodes by their input
 * labels. execute walks that order and calls run for each node, which skips nodes behind a failed
 * or skipped input, merges declarations, keeps a cached output or executes the node, and emits
 * progress events. reviseOrientations runs only the ancestors of one discovery node, then
 * re-orients that node's stored result.
 */
package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.EMParameterLearningNode;
import com.valsafen.learning.structure.execution.graph.node.GeneralStructureDiscoveryNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.LatentFactorDiscoveryNode;
import com.valsafen.learning.structure.execution.graph.node.MarkovCheckNode;
import com.valsafen.learning.structure.execution.graph.node.NonGaussianDiscoveryNode;
import com.valsafen.learning.structure.execution.graph.node.PerformanceEvaluationNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;
import com.valsafen.learning.structure.execution.graph.node.RegressionParameterLearningNode;
import com.valsafen.learning.structure.execution.graph.node.RegressionStructureDiscoveryNode;
import com.valsafen.learning.structure.execution.graph.node.ValidationDataNode;
import com.valsafen.learning.structure.execution.graph.node.VariableMappingNode;
import com.valsafen.learning.structure.utility.RunCancellation;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The nodes of a workflow, {@code {nodes: [{label, type, useCache, options}]}}, and the running of
 * them: each node after the nodes it reads, with the relations its data declares merged into its
 * options first, and each finished model queued for its prior charts.
 */
public final class WorkflowGraph {

    /**
     * Maps each id accepted in a node's 'type' field to a constructor. Insertion order is kept, so
     * the unknown-type error lists the ids in the order registered below.
     */
    private static final Map<String, Supplier<GraphNode>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(DataSourceNode.TYPE, DataSourceNode::new);
        TYPES.put(ValidationDataNode.TYPE, ValidationDataNode::new);
        TYPES.put(PreparedDataNode.TYPE, PreparedDataNode::new);
        TYPES.put(VariableMappingNode.TYPE, VariableMappingNode::new);
        TYPES.put(LatentFactorDiscoveryNode.TYPE, LatentFactorDiscoveryNode::new);
        TYPES.put(NonGaussianDiscoveryNode.TYPE, NonGaussianDiscoveryNode::new);
        // The id 'discreteStructureDiscovery' builds a GeneralStructureDiscoveryNode, which is the
        // class reviseOrientations requires of its target.
        TYPES.put("discreteStructureDiscovery", GeneralStructureDiscoveryNode::new);
        TYPES.put("markovCheck", MarkovCheckNode::new);
        TYPES.put(RegressionStructureDiscoveryNode.TYPE, RegressionStructureDiscoveryNode::new);
        TYPES.put(RegressionParameterLearningNode.TYPE, RegressionParameterLearningNode::new);
        TYPES.put(EMParameterLearningNode.TYPE, EMParameterLearningNode::new);
        TYPES.put(PerformanceEvaluationNode.TYPE, PerformanceEvaluationNode::new);
    }

    /** Lower-case label to node, in the order the nodes are listed. */
    private final Map<String, GraphNode> nodesByLabel = new LinkedHashMap<>();

    /**
     * Instances come only from fromJson.
     */
    private WorkflowGraph() {
    }

    /**
     * Builds the graph.
     *
     * @param checkInputs whether every input must name a node and the graph must have no cycle, as
     *                    a run needs
     */
    public static WorkflowGraph fromJson(JSONObject jGraph, boolean checkInputs) {
        // optJSONArray gives null both when 'nodes' is absent and when it is not an array, so both
        // cases end in the same error.
        JSONArray jNodes = jGraph.optJSONArray("nodes");
        if (jNodes == null) {
            throw new StructureLearningException("The graph must have a 'nodes' array");
        }
        WorkflowGraph graph = new WorkflowGraph();
        for (int i = 0; i < jNodes.length(); i++) {
            JSONObject jNode = jNodes.optJSONObject(i);
            // An entry that is not an object gets an empty label and is reported as unlabelled.
            // Nodes are counted from 1 in the message, so the third entry is 'Node 3'.
            String label = jNode == null ? "" : jNode.optString("label", "").trim();
            if (label.isEmpty()) {
                throw new StructureLearningException("Node " + (i + 1) + " has no label");
            }
            // Type ids are matched exactly, letter case included, unlike labels.
            Supplier<GraphNode> make = TYPES.get(jNode.optString("type", ""));
            if (make == null) {
                throw new StructureLearningException("Node '" + label + "' has an unknown type '"
                        + jNode.optString("type", "") + "'; expected one of " + String.join(", ", TYPES.keySet()));
            }
            // Labels are compared lower-cased, so 'Data' and 'data' clash. The check runs before
            // the node is built.
            if (graph.nodesByLabel.containsKey(label.toLowerCase())) {
                throw new StructureLearningException("More than one node is labelled '" + label + "'");
            }
            GraphNode node = make.get();
            node.setLabel(label);
            // A StructureLearningException from parsing passes through unchanged. Any other
            // runtime error, such as an org.json type mismatch in the options, is wrapped with the
            // node's label.
            try {
                node.parseNode(jNode);
            } catch (StructureLearningException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw new StructureLearningException("Node '" + label + "' has invalid options: " + ex.getMessage(), ex);
            }
            graph.nodesByLabel.put(label.toLowerCase(), node);
        }
        // executionOrder is called only for its checks and its list is discarded. It throws on an
        // input label that names no node or on a cycle. With false, a graph with dangling inputs
        // still loads.
        if (checkInputs) {
            graph.executionOrder();
        }
        return graph;
    }

    public Map<String, GraphNode> getNodesByLabel() {
        return nodesByLabel;
    }

    /** The node with this label, in any letter case, or null. */
    public GraphNode getNode(String label) {
        return label == null ? null : nodesByLabel.get(label.toLowerCase());
    }

    /**
     * The nodes, each after the nodes it reads and otherwise in listed order.
     *
     * @throws StructureLearningException when an input names no node or the inputs form a cycle
     */
    public List<GraphNode> executionOrder() {
        // waiting counts each node's distinct inputs that have not been placed yet. readers lists,
        // for each node, the nodes that read it.
        Map<GraphNode, Integer> waiting = new HashMap<>();
        Map<GraphNode, List<GraphNode>> readers = new HashMap<>();
        for (GraphNode node : nodesByLabel.values()) {
            // A set collapses an input named twice, even in different letter cases, to one node
            // object, so its count is decremented only once below.
            Set<GraphNode> inputs = new LinkedHashSet<>();
            for (String label : node.getInputLabels()) {
                GraphNode input = getNode(label);
                if (input == null) {
                    throw new StructureLearningException("Node '" + node.getLabel() + "' reads '" + label
                            + "', which is not in the graph");
                }
                inputs.add(input);
            }
            waiting.put(node, inputs.size());
            for (GraphNode input : inputs) {
                readers.computeIfAbsent(input, k -> new ArrayList<>()).add(node);
            }
        }
        List<GraphNode> order = new ArrayList<>();
        Deque<GraphNode> ready = new ArrayDeque<>();
        // Seeding in listed order and draining a FIFO queue keeps independent nodes in listed
        // order. With A, B and C listed and C reading A, ready starts as [A, B]; placing A readies
        // C behind B, giving A, B, C.
        for (GraphNode node : nodesByLabel.values()) {
            if (waiting.get(node) == 0) {
                ready.add(node);
            }
        }
        while (!ready.isEmpty()) {
            GraphNode node = ready.poll();
            order.add(node);
            for (GraphNode reader : readers.getOrDefault(node, new ArrayList<>())) {
                // merge subtracts one and returns the new count, so a reader becomes ready only
                // when its last input has been placed.
                if (waiting.merge(reader, -1, Integer::sum) == 0) {
                    ready.add(reader);
                }
            }
        }
        // Nodes whose count never reached zero sit on a cycle or after one. All of them are named,
        // in listed order.
        if (order.size() < nodesByLabel.size()) {
            List<String> stuck = new ArrayList<>();
            for (GraphNode node : nodesByLabel.values()) {
                if (!order.contains(node)) {
                    stuck.add(node.getLabel());
                }
            }
            throw new StructureLearningException("The graph has a cycle through " + String.join(", ", stuck));
        }
        return order;
    }

    /**
     * Runs every node in order. A node whose input failed or was skipped is skipped; a cancellation
     * stops the run at the next node and is thrown.
     */
    public void execute(GraphExecutionContext ctx) {
        // The order is recomputed on every run, so a graph built without checks still stops here
        // on a bad input or a cycle.
        List<GraphNode> order = executionOrder();
        // start may give null; then no node is offered and finish is never called.
        PriorCharts charts = PriorCharts.start(order, ctx);
        boolean finished = false;
        try {
            for (GraphNode node : order) {
                // Cancellation is checked before each node. A cancellation thrown inside a node
                // also ends the loop, because run rethrows it.
                ctx.getCancellation().check();
                run(node, ctx);
                if (charts != null) {
                    // Every node is offered right after it runs, whatever its status.
                    charts.offer(node);
                }
            }
            // finished stays false when any exception, a cancellation included, leaves the loop.
            // finish still runs before that exception propagates.
            finished = true;
        } finally {
            if (charts != null) {
                charts.finish(finished);
            }
        }
    }

    /**
     * Re-orients the stored result of one discovery node by its knowledge, without a new search;
     * the data nodes it reads are run first, a prepared one from its earlier output where it has one.
     */
    public void reviseOrientations(String label, GraphExecutionContext ctx) {
        GraphNode target = getNode(label);
        if (!(target instanceof GeneralStructureDiscoveryNode)) {
            throw new StructureLearningException("'" + label + "' is not a structure discovery node");
        }
        Set<String> needed = new LinkedHashSet<>();
        // Depth-first walk collecting the lower-cased labels of every ancestor of the target. The
        // target itself is not added, so it is not executed again.
        Deque<String> stack = new ArrayDeque<>(target.getInputLabels());
        while (!stack.isEmpty()) {
            GraphNode node = getNode(stack.pop());
            // add returns false for a label already seen, which stops shared ancestors being
            // walked twice. Unknown labels are dropped here and reported by executionOrder below.
            if (node != null && needed.add(node.getLabel().toLowerCase())) {
                stack.addAll(node.getInputLabels());
            }
        }
        // Ancestors run in execution order. A PreparedDataNode whose loadFromCache succeeds is not
        // run. Other ancestors go through run, which honours useCache and skips nodes behind a
        // failed input.
        for (GraphNode node : executionOrder()) {
            if (needed.contains(node.getLabel().toLowerCase())
                    && !(node instanceof PreparedDataNode && ((PreparedDataNode) node).loadFromCache(ctx))) {
                ctx.getCancellation().check();
                run(node, ctx);
            }
        }
        // This method sets no status on the target itself; it wraps the revise step in the same
        // start and complete events a full run emits. The declarations are merged first, as run
        // does before executing.
        emit("nodeStart", target, ctx);
        Declarations.apply(target, ctx);
        ((GeneralStructureDiscoveryNode) target).reviseOrientations(ctx);
        emit("nodeComplete", target, ctx);
    }

    private void run(GraphNode node, GraphExecutionContext ctx) {
        // Inputs are checked in getInputLabels order, and the first failed or skipped one is named
        // in the message. getNode cannot give null here, because every caller computes
        // executionOrder first. A warning input does not cause a skip.
        for (String label : node.getInputLabels()) {
            GraphNode input = getNode(label);
            if (input.getStatus() == GraphNode.Status.failed || input.getStatus() == GraphNode.Status.skipped) {
                node.setStatus(GraphNode.Status.skipped);
                node.setStatusMessage("Not run: '" + input.getLabel() + "' did not finish.");
                emit("nodeComplete", node, ctx);
                return;
            }
        }
        emit("nodeStart", node, ctx);
        try {
            // Declarations are applied before the cache check, so they are merged even when the
            // earlier output is kept.
            Declarations.apply(node, ctx);
            if (!(node.isUseCache() && cached(node, ctx))) {
                node.execute(ctx);
            }
        } catch (RunCancellation.CancelledException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            node.setStatus(GraphNode.Status.failed);
            node.setStatusMessage("Node '" + node.getLabel() + "' failed: " + (ex.getMessage() == null ? ex : ex.getMessage()));
        }
        emit("nodeComplete", node, ctx);
    }

    /** Keeps the node's earlier output when every file it writes is there; its result is read back. */
    private static boolean cached(GraphNode node, GraphExecutionContext ctx) {
        // All output files must exist, and there must be at least one, so a node that writes none
        // is never taken from the cache. Only the first file is parsed. An object with a 'model'
        // key gives that value, an array is kept as is, and anything else gives a null result that
        // still counts as cached. Any error while listing, reading or parsing means the node runs.
        try {
            List<Path> files = node.getOutputFiles(ctx);
            for (Path file : files) {
                if (!ctx.files().isFile(file)) {
                    return false;
                }
            }
            if (files.isEmpty()) {
                return false;
            }
            Object json = new JSONTokener(ctx.files().readText(files.get(0))).nextValue();
            node.setResult(json instanceof JSONObject && ((JSONObject) json).has("model")
                    ? ((JSONObject) json).get("model") : json instanceof JSONArray ? json : null);
        } catch (Exception ex) {
            return false;
        }
        node.setStatus(GraphNode.Status.success);
        node.setStatusMessage("Kept from an earlier run.");
        return true;
    }

    private static void emit(String type, GraphNode node, GraphExecutionContext ctx) {
        // No event is built when progress output is off.
        if (!ctx.isProgressOutput()) {
            return;
        }
        JSONObject event = new JSONObject().put("type", type).put("nodeLabel", node.getLabel())
                .put("nodeType", node.getSubType());
        // Only completion events carry status, message and detail. putOpt leaves out a null
        // message or detail.
        if ("nodeComplete".equals(type)) {
            event.put("status", node.getStatus().name()).putOpt("message", node.getStatusMessage());
            try {
                event.putOpt("detail", node.getProgressDetail(ctx));
            } catch (RuntimeException ex) {
                // a detail that cannot be read is left out
            }
        }
        ctx.progress().emit(event);
    }
}
