package com.valsafen.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.util.VersionApi;
import com.valsafen.learning.structure.StructureLearner;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.validation.WorkflowValidation;
import com.valsafen.learning.structure.utility.NodeIds;

import uk.co.weltevik.minerva.util.VersionCore;

/** The engine's answers to requests that run no job: what it offers, its reserved words, checks and data preparation. */
public final class EngineRequests {

    /**
     * No instances; every request is a static method.
     */
    private EngineRequests() {
    }

    /** The versions, the engine calls, the workflow checks and the model files the engine reads. */
    public static JSONObject capabilities() {
        // The methods list is what callers may invoke, so a new request method must be added here
        // as well.
        return new JSONObject().put("api", VersionApi.getVersionText()).put("core", VersionCore.getVersionText())
                .put("methods", new JSONArray(Arrays.asList("capabilities", "reservedWords", "validate", "run",
                        "calculate", "renameReservedHeaders", "prepare")))
                .put("checks", new JSONArray(WorkflowValidation.CHECKS))
                .put("modelFormats", new JSONArray(Arrays.asList("cmpx", "json", "xml", "cmp", "ast", "net")))
                .put("dataFormats", new JSONArray(Arrays.asList("csv", "json")));
    }

    /** Words a node id must not be: {@code {words: [...]}}. */
    public static JSONObject reservedWords() {
        return new JSONObject().put("words", new JSONArray(NodeIds.reservedWords()));
    }

    /** The workflow's issues: {@code {issues: [{check, node, severity, params, message}]}}. */
    public static JSONObject validate(JSONObject config, Path base) {
        return new StructureLearner().setConfigDir(base).validate(config);
    }

    /**
     * Runs one data node of the workflow, after the data nodes it reads, and answers {@code {node, status,
     * message, path, result}}; with {@code out} the node's data file is copied there too.
     */
    public static JSONObject prepare(JSONObject config, Path base, String label, Path out) throws Exception {
        JSONObject jGraph = config.optJSONObject("graph");
        if (jGraph == null) {
            throw new StructureLearningException("Config must have a 'graph' object");
        }
        WorkflowGraph graph = WorkflowGraph.fromJson(jGraph, true);
        GraphNode target = graph.getNode(label);
        if (!(target instanceof DataSourceNode)) {
            throw new StructureLearningException("'" + label + "' is not a data node of the workflow");
        }
        String output = config.optString("outputDirPath", "");
        // An empty outputDirPath gives no output directory. A relative one resolves against base
        // when base is given, e.g. "out" with base /work gives /work/out.
        Path outputDir = output.isEmpty() ? null : base == null ? Path.of(output) : base.resolve(output);
        GraphExecutionContext ctx = new GraphExecutionContext(outputDir, base, graph.getNodesByLabel());
        // Depth-first walk from the target over input labels, collecting it and every node it
        // reads, directly or not.
        Set<GraphNode> needed = new LinkedHashSet<>();
        Deque<GraphNode> stack = new ArrayDeque<>();
        stack.push(target);
        while (!stack.isEmpty()) {
            GraphNode node = stack.pop();
            // A null from an unknown input label is dropped. A node already collected is not
            // walked again, so shared inputs and loops end the walk.
            if (node != null && needed.add(node)) {
                node.getInputLabels().forEach(l -> stack.push(graph.getNode(l)));
            }
        }
        // The graph's execution order runs each needed input before its readers, whatever order
        // the walk found them in. Nodes the target does not read are not executed.
        for (GraphNode node : graph.executionOrder()) {
            if (needed.contains(node)) {
                node.execute(ctx);
                // The first failed node stops the run, and its status message becomes the error.
                if (node.getStatus() == GraphNode.Status.failed) {
                    throw new StructureLearningException(node.getStatusMessage());
                }
            }
        }
        Path path = ((DataSourceNode) target).resolvedPath(ctx);
        if (out != null) {
            // The copy's parent directory is created first, and an existing file at out is
            // overwritten.
            Files.createDirectories(out.toAbsolutePath().getParent());
            Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
        }
        // The reported path is the copy when out is given. A null message or result is left out.
        return new JSONObject().put("node", target.getLabel()).put("status", target.getStatus().name())
                .putOpt("message", target.getStatusMessage()).put("path", (out != null ? out : path).toString())
                .putOpt("result", target.getResult());
    }
}
