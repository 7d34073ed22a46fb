package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;
import java.util.Set;

/**
 * Builds a model with one network from an edge table whose rows after the header are
 * {@code [number, parent, "->", child]}. A node's id is its name sanitised ({@link NodeIds}); a
 * continuous one is simulated with the placeholder table {@code Arithmetic(0)}, the others are
 * labelled and get their states later.
 */
public final class ModelFromCsvCreator {

    private ModelFromCsvCreator() {
    }

    public static Model create(List<List<String>> edges, String networkId, String networkName, Set<String> continuous) {
        try {
            Model model = Model.createModel();
            Network network = model.createNetwork(networkId, networkName);
            // The first row is the header and is skipped; an empty table gives a model whose
            // network has no nodes.
            for (List<String> row : edges.subList(Math.min(1, edges.size()), edges.size())) {
                // Only columns 1 and 3 are read; the number and the arrow are not checked.
                Node parent = createTyped(network, row.get(1), continuous);
                Node child = createTyped(network, row.get(3), continuous);
                Node.linkNodes(parent, child);
            }
            return model;
        } catch (StructureLearningException ex) {
            // Rethrown as is, so createTyped's message is not wrapped twice.
            throw ex;
        } catch (Exception ex) {
            throw new StructureLearningException("Could not build the model: " + ex.getMessage(), ex);
        }
    }

    /**
     * The node for a column, made when the network has none with its id: continuous when its name
     * is in {@code continuous}, otherwise labelled.
     */
    public static Node createTyped(Network network, String name, Set<String> continuous) {
        // The lookup is by sanitised id, so a name met in an earlier row, or any name that
        // sanitises to the same id, reuses one node.
        Node existing = network.getNode(NodeIds.sanitise(name));
        if (existing != null) {
            return existing;
        }
        try {
            // The raw name, not the id, is matched against continuous.
            if (!continuous.contains(name)) {
                return network.createNode(NodeIds.sanitise(name), name, Node.Type.Labelled);
            }
            Node node = network.createNode(NodeIds.sanitise(name), name, Node.Type.ContinuousInterval);
            node.convertToSimulated();
            node.setTableFunction("Arithmetic(0)");
            return node;
        } catch (Exception ex) {
            throw new StructureLearningException("Could not add '" + name + "' to the model: " + ex.getMessage(), ex);
        }
    }
}
