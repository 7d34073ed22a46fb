package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.utility.CmpxStructureExtractor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds causal graphs from a model's arcs, from an edge-list CSV, or from an edge table.
 */
public final class CausalGraphs {

    private CausalGraphs() {
    }

    /**
     * Builds a graph over exactly the given variables from the model's arcs; an arc naming any
     * other variable throws, and an arc that would close a cycle throws before it is added.
     */
    public static CausalGraph fromModel(Model model, List<String> variableNames) {
        CausalGraph graph = new CausalGraph(variableNames);
        // Each extracted row is read as parent in cell 1 and child in cell 3; rows shorter than
        // four cells carry no arc and are skipped.
        for (List<Object> row : CmpxStructureExtractor.extract(model, null)) {
            if (row.size() < 4) {
                continue;
            }
            String parent = String.valueOf(row.get(1));
            String child = String.valueOf(row.get(3));
            int from = require(graph, parent, variableNames);
            int to = require(graph, child, variableNames);
            if (graph.wouldCreateCycle(from, to)) {
                throw new StructureLearningException("The model contains a cycle through "
                        + parent + " -> " + child + ", so it is not a Bayesian network");
            }
            graph.addDirected(from, to);
        }
        return graph;
    }

    /**
     * Names the variables from both arc endpoints and every network's nodes, in first-seen order,
     * so the node indices follow that order.
     */
    public static CausalGraph fromModel(Model model) {
        Set<String> names = new LinkedHashSet<>();
        for (List<Object> row : CmpxStructureExtractor.extract(model, null)) {
            if (row.size() < 4) {
                continue;
            }
            names.add(String.valueOf(row.get(1)));
            names.add(String.valueOf(row.get(3)));
        }
        // Nodes nothing points to and nothing points from are still modelled nodes; using only
        // arcs to name the variables would silently drop them from the background knowledge.
        model.getNetworkList().forEach(network -> network.getNodes().keySet().forEach(names::add));
        return fromModel(model, new ArrayList<>(names));
    }

    /** A 'from,to' edge list with a header row. */
    public static CausalGraph fromEdgeListCsv(Path path, List<String> variableNames) throws IOException {
        CausalGraph graph = new CausalGraph(variableNames);
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        // Row 0 is the header and is never read as an edge; blank lines and lines with fewer than
        // two cells are skipped.
        for (int r = 1; r < lines.size(); r++) {
            String line = lines.get(r).trim();
            if (line.isEmpty()) {
                continue;
            }
            // A plain comma split: quoted names containing commas are not handled, and cells past
            // the second are ignored.
            String[] cells = line.split(",");
            if (cells.length < 2) {
                continue;
            }
            int from = require(graph, cells[0].trim(), variableNames);
            int to = require(graph, cells[1].trim(), variableNames);
            // Each arc is checked against the arcs already added, so the error names the first
            // arc, in file order, that closes a cycle.
            if (graph.wouldCreateCycle(from, to)) {
                throw new StructureLearningException("Edge list " + path.getFileName()
                        + " contains a cycle through " + cells[0] + " -> " + cells[1]);
            }
            graph.addDirected(from, to);
        }
        return graph;
    }

    /**
     * A table with a header row whose rows hold the first variable in column 1, the edge mark in
     * column 2 and the second variable in column 3. A mark of {@code ->} adds a directed arc;
     * any other mark adds an undirected edge. Rows with fewer than four cells are skipped.
     */
    public static CausalGraph fromEdgeTable(List<List<String>> rows, List<String> variableNames) {
        CausalGraph graph = new CausalGraph(variableNames);
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            if (row.size() < 4) {
                continue;
            }
            // Unlike the other builders, no cycle check is made here, so directed rows can form a
            // cycle.
            int from = require(graph, row.get(1).trim(), variableNames);
            int to = require(graph, row.get(3).trim(), variableNames);
            String state = row.get(2).trim();
            if ("->".equals(state)) {
                graph.addDirected(from, to);
            } else {
                graph.addUndirected(from, to);
            }
        }
        return graph;
    }

    /**
     * Returns the variable's index in the graph, or throws with the full list of variable names.
     */
    private static int require(CausalGraph graph, String name, List<String> variableNames) {
        int index = graph.indexOf(name);
        if (index < 0) {
            throw new StructureLearningException("'" + name
                    + "' is not one of the variables. Available: "
                    + String.join(", ", variableNames));
        }
        return index;
    }
}
