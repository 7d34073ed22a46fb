/*
 * Runs a fixed series of checks over a workflow config and collects every problem as an Issue
 * instead of stopping at the first one. validate parses the graph first and returns at once if
 * that fails. It then runs the graph-wide leak check and the per-node binned-factor, exact-width
 * and knowledge checks, followed by the DataChecks passes. Those passes fill one list per
 * category, and the lists are appended in a fixed order, so the output is grouped by check rather
 * than by node. exactWidth depends on nearestDataPath to find an input file and on columnCount to
 * read that file's header width.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.data.table.JsCompat;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.ValidationLeaks;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkflowValidation {
    public static final String GRAPH = "graph";

    public static final String VALIDATION_LEAK = "validationLeak";

    public static final String BINNED_FACTOR_INPUT = "binnedFactorInput";

    public static final String EXACT_WIDTH = "exactWidth";

    public static final String KNOWLEDGE_CONSTRAINT = "knowledgeConstraint";

    public static final String UNKNOWN_VARIABLES = "unknownVariables";

    public static final String RELATION_CONFLICT = "relationConflict";

    public static final String IMPOSSIBLE_COMBINATION = "impossibleCombination";

    public static final String IDENTIFIER_COLUMN = "identifierColumn";

    public static final String MAPPING_VARIABLES = "mappingVariables";

    public static final String SIMULATED_PARENT = "simulatedParent";

    public static final String LEARNING_MODEL_TYPES = "learningModelTypes";

    public static final String PARAMETER_LEARNING_DATA = "parameterLearningData";

    public static final String DISCOVERY_DATA_WARNING = "discoveryDataWarning";

    public static final String DISTINCT_COLUMN = "distinctColumn";

    public static final String STRAY_TEXT = "strayText";

    /**
     * The check names appear in the same sequence in which validate appends its groups of issues.
     * GRAPH is not listed because it is only reported when parsing fails.
     */
    public static final List<String> CHECKS = Collections.unmodifiableList(Arrays.asList(
            VALIDATION_LEAK, BINNED_FACTOR_INPUT, EXACT_WIDTH,
            KNOWLEDGE_CONSTRAINT, UNKNOWN_VARIABLES, RELATION_CONFLICT, IMPOSSIBLE_COMBINATION,
            IDENTIFIER_COLUMN, MAPPING_VARIABLES, SIMULATED_PARENT,
            LEARNING_MODEL_TYPES, PARAMETER_LEARNING_DATA, DISCOVERY_DATA_WARNING,
            DISTINCT_COLUMN, STRAY_TEXT));

    /**
     * This is the fallback limit for the dp branch of exactWidth, used when exactMaxVariables is
     * absent, not a Number, or not positive.
     */
    static final int DEFAULT_EXACT_MAX_VARIABLES = 20;

    /**
     * This is the fixed width limit for the non-dp branch of exactWidth; no option overrides it.
     */
    static final int EXACT_SEARCH_MAX_VARIABLES = 64;

    /**
     * Only nodes with one of these subtypes and a knowledge object are passed to
     * KnowledgeChecks.issues.
     */
    private static final Set<String> KNOWLEDGE_TYPES = new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery", "nonGaussianDiscovery"));

    private WorkflowValidation() {
    }

    public static List<Issue> validate(JSONObject config, Path configDir) {
        List<Issue> out = new ArrayList<>();
        WorkflowGraph graph;
        try {
            JSONObject jGraph = config.optJSONObject("graph");
            if (jGraph == null) {
                throw new StructureLearningException("Config must have a 'graph' object");
            }
            graph = WorkflowGraph.fromJson(jGraph, false);
        } catch (StructureLearningException ex) {
            // Every later check needs the parsed graph, so a parse failure produces a single GRAPH
            // issue with an empty target and empty params.
            out.add(Issue.error(GRAPH, "", new JSONObject(), ex.getMessage()));
            return out;
        }
        // The nodes are copied once so that every pass below visits them in the same order.
        List<GraphNode> nodes = new ArrayList<>(graph.getNodesByLabel().values());
        for (ValidationLeaks.Leak leak : ValidationLeaks.find(graph.getNodesByLabel())) {
            out.add(Issue.error(VALIDATION_LEAK, leak.getTarget(), leak.toParams(), leak.getMessage()));
        }
        for (GraphNode node : nodes) {
            Issue issue = binnedFactorInput(graph, node);
            if (issue != null) {
                out.add(issue);
            }
        }
        for (GraphNode node : nodes) {
            Issue issue = exactWidth(graph, node, configDir);
            if (issue != null) {
                out.add(issue);
            }
        }
        for (GraphNode node : nodes) {
            JSONObject knowledge = node.getOptionsJson().optJSONObject("knowledge");
            if (KNOWLEDGE_TYPES.contains(node.getSubType()) && knowledge != null) {
                out.addAll(KnowledgeChecks.issues(node.getLabel(), knowledge));
            }
        }
        String outputDir = config.optString("outputDirPath", "");
        // A relative outputDirPath resolves against configDir; for example, configDir /w with
        // "out" gives /w/out. An absolute path is kept as it is by Path.resolve, and an empty
        // value leaves output null.
        Path output = outputDir.isEmpty() ? null
                : (configDir == null ? Paths.get(outputDir) : configDir.resolve(outputDir));
        DataChecks data = new DataChecks(graph, new GraphExecutionContext(output, configDir, graph.getNodesByLabel()));
        // Each node feeds all DataChecks passes in a single loop, and the separate lists keep the
        // output grouped by category instead of interleaved per node.
        List<Issue> unknown = new ArrayList<>();
        List<Issue> relations = new ArrayList<>();
        List<Issue> impossible = new ArrayList<>();
        List<Issue> identifiers = new ArrayList<>();
        List<Issue> unmatched = new ArrayList<>();
        List<Issue> simulated = new ArrayList<>();
        List<Issue> learningTypes = new ArrayList<>();
        List<Issue> parameterLearning = new ArrayList<>();
        List<Issue> warnings = new ArrayList<>();
        List<Issue> distinct = new ArrayList<>();
        List<Issue> stray = new ArrayList<>();
        for (GraphNode node : nodes) {
            data.discovery(node, unknown, impossible, warnings);
            data.relationConflicts(node, relations);
            data.identifiers(node, identifiers, distinct, stray);
            data.mapping(node, unmatched, simulated);
            data.learningModelTypes(node, learningTypes);
            data.parameterLearning(node, parameterLearning);
        }
        out.addAll(unknown);
        out.addAll(relations);
        out.addAll(impossible);
        out.addAll(identifiers);
        out.addAll(unmatched);
        out.addAll(simulated);
        out.addAll(learningTypes);
        out.addAll(parameterLearning);
        out.addAll(warnings);
        out.addAll(distinct);
        out.addAll(stray);
        return out;
    }

    /**
     * Only latentFactorDiscovery nodes are checked. The method follows dataSource upward while
     * each step is a PreparedDataNode and reports the first step that bins. The walk ends at a
     * non-Prepared Data node or an empty source. After 32 hops it gives up and returns null, so a
     * cycle yields no issue.
     */
    static Issue binnedFactorInput(WorkflowGraph graph, GraphNode node) {
        if (!"latentFactorDiscovery".equals(node.getSubType())) {
            return null;
        }
        String current = node.getOptionsJson().optString("dataSource", "");
        int hops = 0;
        // Walk up the chain of Prepared Data steps, bounded to avoid cycles
        while (!current.isEmpty() && hops < 32) {
            GraphNode parent = graph.getNode(current);
            if (!(parent instanceof PreparedDataNode)) {
                break;
            }
            if (bins(parent.getOptionsJson())) {
                return Issue.error(BINNED_FACTOR_INPUT, node.getLabel(),
                        new JSONObject().put("step", parent.getLabel()),
                        "“" + node.getLabel() + "” reads numeric data, but Prepared Data “" + parent.getLabel()
                                + "” bins it into ranges first.");
            }
            current = ((PreparedDataNode) parent).getDataSource();
            // A null dataSource is treated as the end of the chain.
            current = current == null ? "" : current;
            hops++;
        }
        return null;
    }

    // Whether a Prepared Data step's options make it bin numeric columns
    private static boolean bins(JSONObject options) {
        // A truthy binning value that is not an object counts as no binning. An object bins if
        // enabled is truthy or if any override is an object or array. For example,
        // {"enabled":false,"overrides":{"x":{}}} gives true.
        Object binning = options.opt("binning");
        if (KnowledgeChecks.truthy(binning)) {
            if (!(binning instanceof JSONObject)) {
                return false;
            }
            JSONObject b = (JSONObject) binning;
            return KnowledgeChecks.truthy(b.opt("enabled")) || anyObject(b.optJSONObject("overrides"));
        }
        // When binning is falsy, buckets decides instead. Missing or empty buckets count as
        // binning, and otherwise the step bins only if some bucket value is an object or array.
        JSONObject buckets = options.optJSONObject("buckets");
        if (buckets == null || buckets.isEmpty()) {
            return true;
        }
        return anyObject(buckets);
    }

    /**
     * Only object or array values count, so scalar overrides such as {"x":true} return false.
     */
    private static boolean anyObject(JSONObject overrides) {
        if (overrides == null) {
            return false;
        }
        for (String k : overrides.keySet()) {
            Object o = overrides.opt(k);
            if (o instanceof JSONObject || o instanceof JSONArray) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only nodes whose algorithm is "Exact" are checked. If no data path is found or the header
     * cannot be read, columns is null and no issue is raised.
     */
    static Issue exactWidth(WorkflowGraph graph, GraphNode node, Path configDir) {
        JSONObject options = node.getOptionsJson();
        if (!"Exact".equals(options.opt("algorithm"))) {
            return null;
        }
        String path = nearestDataPath(graph, node, new HashSet<>());
        if (path == null) {
            return null;
        }
        Integer columns = columnCount(configDir == null ? Paths.get(path) : configDir.resolve(path));
        boolean dp = "regressionStructureDiscovery".equals(node.getSubType())
                || "dp".equals(options.opt("exactMethod"));
        if (!dp) {
            // In the non-dp case, 70 columns produce an error, while exactly 64 columns pass.
            if (columns != null && columns.intValue() > EXACT_SEARCH_MAX_VARIABLES) {
                return Issue.error(EXACT_WIDTH, node.getLabel(),
                        new JSONObject().put("limit", EXACT_SEARCH_MAX_VARIABLES).put("columns", columns),
                        "Exact handles up to " + EXACT_SEARCH_MAX_VARIABLES + " variables and this data has "
                                + columns + ".");
            }
            return null;
        }
        Object limitValue = options.opt("exactMaxVariables");
        // Only a positive Number is accepted. A string "30" or a 0 falls back to 20, so 25 columns
        // with exactMaxVariables 0 fail against 20.
        boolean given = limitValue instanceof Number && ((Number) limitValue).doubleValue() > 0;
        double limit = given ? ((Number) limitValue).doubleValue() : DEFAULT_EXACT_MAX_VARIABLES;
        // Because limit is a double, a value like 20.5 is allowed; 21 columns then fail and 20
        // pass.
        if (columns != null && !(columns.intValue() <= limit)) {
            return Issue.error(EXACT_WIDTH, node.getLabel(),
                    new JSONObject().put("limit", given ? limitValue : DEFAULT_EXACT_MAX_VARIABLES).put("columns", columns),
                    "Exact handles up to " + JsCompat.numberToString(limit) + " variables (exactMaxVariables) and this"
                            + " data has " + columns + "; above the limit it runs out of memory.");
        }
        return null;
    }

    /**
     * The search is depth-first and follows input labels in order. It returns the first non-empty
     * string path, which may be the node's own path. Labels are tracked case-insensitively in
     * seen, so cycles and shared ancestors are visited only once.
     */
    private static String nearestDataPath(WorkflowGraph graph, GraphNode node, Set<String> seen) {
        if (node == null || !seen.add(node.getLabel().toLowerCase())) {
            return null;
        }
        Object path = node.getOptionsJson().opt("path");
        if (path instanceof String && !((String) path).isEmpty()) {
            return (String) path;
        }
        for (String input : node.getInputLabels()) {
            String found = nearestDataPath(graph, graph.getNode(input), seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Counts the non-blank header fields in the first 4096 bytes of a CSV file
    static Integer columnCount(Path file) {
        // At most 4096 bytes are read, and the loop is needed because read may return fewer bytes
        // than requested. Any exception while opening or reading returns null, as does an empty
        // file.
        byte[] head = new byte[4096];
        int read = 0;
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while (read < head.length && (n = in.read(head, read, head.length - read)) > 0) {
                read += n;
            }
        } catch (Exception ex) {
            return null;
        }
        String text = new String(head, 0, read, StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            return null;
        }
        // With no newline in the buffer, the whole buffer is taken as the header. A trailing '\r'
        // is stripped so that CRLF files count the same as LF files.
        int end = text.indexOf('\n');
        String line = end < 0 ? text : text.substring(0, end > 0 && text.charAt(end - 1) == '\r' ? end - 1 : end);
        int count = 0;
        // The limit of -1 keeps trailing empty fields, and blank fields are then skipped; for
        // example, "a, ,b," counts as 2.
        for (String field : line.split(",", -1)) {
            if (!JsCompat.trim(field).isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
