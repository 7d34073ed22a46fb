package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ValidationDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Finds the nodes that read data coming from validation data, and the discovery analyses built on it.
 * <p>
 * Validation data may reach the nodes that need it (Prepared Data, Variable Mapping, Performance Evaluation, Markov
 * Check) and nothing else. Detection is a taint propagation rather than a per-edge test, so indirect leaks through
 * other data sources are followed to a fixpoint.
 */
public final class ValidationLeaks {

    /** Node types that are allowed to read validation data. */
    static final Set<String> CONSUMERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "preparedData",
            "variableMapping",
            "performanceEvaluation",
            "markovCheck"
    )));

    /** Analyses that learn structure rather than measure it. */
    static final Set<String> DISCOVERY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery",
            "nonGaussianDiscovery",
            "regressionStructureDiscovery",
            "latentFactorDiscovery",
            "modelGeneration"
    )));

    private ValidationLeaks() {
    }

    /** One reported leak: {@code source} (a validation dataset, or a data source fed by one) feeds {@code target}. */
    public static final class Leak {

        private final String source;
        private final String target;
        private final String via;
        private final boolean direct;
        private final String message;

        Leak(String source, String target, String via, boolean direct, String message) {
            this.source = source;
            this.target = target;
            this.via = via;
            this.direct = direct;
            this.message = message;
        }

        /** How the leak travels: {@code edge} for a tainted input, {@code downstream} for a discovery reached another way. */
        public String getVia() {
            return via;
        }

        public boolean isDirect() {
            return direct;
        }

        public JSONObject toParams() {
            return new JSONObject()
                    .put("source", source)
                    .put("target", target)
                    .put("via", via)
                    .put("direct", direct);
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Finds every leak in the graph. Empty when no validation data is present.
     */
    public static List<Leak> find(Map<String, GraphNode> nodesByLabel) {

        List<Leak> out = new ArrayList<>();

        Set<String> tainted = tainted(nodesByLabel);

        // With no validation data neither pass can report anything, so both are skipped.
        if (tainted.isEmpty()) {
            return out;
        }

        /* any non-consumer node with an input that is validation data, or a data source fed from it */
        Set<String> named = new HashSet<>();

        for (GraphNode node : nodesByLabel.values()) {

            // Consumers may read validation data directly or through a tainted source, so they are
            // never reported in this pass.
            if (CONSUMERS.contains(node.getSubType())) {
                continue;
            }

            for (String input : node.getInputLabels()) {
                GraphNode source = nodesByLabel.get(input.toLowerCase());
                // Map keys are lower-case labels, so the input is lowered before lookup; an input
                // naming no node in the map is skipped rather than reported.
                if (source != null && tainted.contains(input.toLowerCase())) {
                    out.add(new Leak(source.getLabel(), node.getLabel(), "edge",
                            source instanceof ValidationDataNode, message(source, node)));
                    // Recording the target here keeps the downstream pass from reporting the same
                    // node a second time.
                    named.add(node.getLabel().toLowerCase());
                }
            }
        }

        /* discoveries not yet reported whose inputs descend from validation data through any node */
        Set<String> reached = reached(nodesByLabel);

        for (GraphNode node : nodesByLabel.values()) {

            // Only discovery analyses are checked here, since they may not be built on validation
            // data through any chain, even one through a consumer such as Prepared Data.
            if (!DISCOVERY.contains(node.getSubType()) || named.contains(node.getLabel().toLowerCase())) {
                continue;
            }

            for (String input : node.getInputLabels()) {
                GraphNode source = nodesByLabel.get(input.toLowerCase());
                if (source != null && reached.contains(input.toLowerCase())) {
                    out.add(new Leak(source.getLabel(), node.getLabel(), "downstream",
                            source instanceof ValidationDataNode, downstreamMessage(source, node)));
                    named.add(node.getLabel().toLowerCase());
                    // One downstream leak per discovery node is enough, so the scan stops at the
                    // first reached input, whereas the edge pass above reports every tainted
                    // input.
                    break;
                }
            }
        }

        return out;
    }

    /** Labels of nodes that descend, through any node, from validation data (lower-case keys, order-stable). */
    static Set<String> reached(Map<String, GraphNode> nodesByLabel) {

        Set<String> reached = new LinkedHashSet<>();

        for (Map.Entry<String, GraphNode> e : nodesByLabel.entrySet()) {
            if (e.getValue() instanceof ValidationDataNode) {
                reached.add(e.getKey());
            }
        }

        // With no validation node the loop is skipped and the set stays empty.
        boolean grew = !reached.isEmpty();
        while (grew) {
            grew = false;
            // Each sweep adds every node with a reached input; the loop repeats until a sweep adds
            // nothing, so chains of any length are found without sorting the graph. A cycle cannot
            // loop forever, because a node is added at most once.
            for (Map.Entry<String, GraphNode> e : nodesByLabel.entrySet()) {
                if (reached.contains(e.getKey())) {
                    continue;
                }
                for (String input : e.getValue().getInputLabels()) {
                    if (reached.contains(input.toLowerCase())) {
                        reached.add(e.getKey());
                        grew = true;
                        break;
                    }
                }
            }
        }

        return reached;
    }

    /**
     * Labels whose data is validation data or is built on it. Seeded at validation data nodes; a data source becomes
     * tainted when any of its inputs is tainted.
     */
    static Set<String> tainted(Map<String, GraphNode> nodesByLabel) {

        Set<String> tainted = new LinkedHashSet<>();

        for (Map.Entry<String, GraphNode> e : nodesByLabel.entrySet()) {
            if (e.getValue() instanceof ValidationDataNode) {
                tainted.add(e.getKey());
            }
        }

        boolean grew = !tainted.isEmpty();
        while (grew) {
            grew = false;
            for (Map.Entry<String, GraphNode> e : nodesByLabel.entrySet()) {
                // Unlike reached, taint only spreads through data sources, so a consumer or
                // analysis node never passes taint on to what reads from it.
                if (tainted.contains(e.getKey()) || !(e.getValue() instanceof DataSourceNode)) {
                    continue;
                }
                for (String input : e.getValue().getInputLabels()) {
                    if (tainted.contains(input.toLowerCase())) {
                        tainted.add(e.getKey());
                        grew = true;
                        break;
                    }
                }
            }
        }

        return tainted;
    }

    private static String message(GraphNode source, GraphNode target) {
        String t = "\u201C" + target.getLabel() + "\u201D";
        String s = "\u201C" + source.getLabel() + "\u201D";
        String lead = source instanceof ValidationDataNode
                ? t + " reads validation data from " + s + "."
                : t + " reads validation rows through " + s + ", which is fed from validation data.";
        // This closing sentence lists only three of the four node types in CONSUMERS.
        return lead + " Validation data may only reach Prepared Data, Variable Mapping and Performance Evaluation.";
    }

    private static String downstreamMessage(GraphNode source, GraphNode target) {
        return "Validation data reaches \u201C" + target.getLabel() + "\u201D, which learns a structure, through \u201C"
                + source.getLabel() + "\u201D. No discovery may be built on validation data, however indirectly.";
    }
}
