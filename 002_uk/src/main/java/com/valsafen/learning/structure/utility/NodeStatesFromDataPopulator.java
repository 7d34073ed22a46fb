/*
 * Copies each discrete variable's state labels from a dataset onto the network node whose id is
 * the variable's name sanitised, skipping any variable with no such node; a failing setStates is
 * rethrown as StructureLearningException.
 */
package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.DiscreteDataset;
import com.valsafen.learning.structure.causal.MixedDataset;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the labelled nodes of a network the states their columns take in the data.
 */
public final class NodeStatesFromDataPopulator {

    private NodeStatesFromDataPopulator() {
    }

    /**
     * Every variable of a discrete dataset is treated as labelled.
     */
    public static void populateFromStates(Network network, DiscreteDataset data) {
        for (int v = 0; v < data.getVariableCount(); v++) {
            populate(network, data.getVariableName(v), data.getStateLabels(v));
        }
    }

    /** The continuous columns are left alone. */
    public static void populateFromStates(Network network, MixedDataset data) {
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (data.isDiscrete(v)) {
                populate(network, data.getVariableName(v), data.getStateLabels(v));
            }
        }
    }

    private static void populate(Network network, String name, List<String> states) {
        // Looking up by sanitised name matches how ModelFromCsvCreator gives nodes their ids.
        Node node = network.getNode(NodeIds.sanitise(name));
        if (node == null) {
            return;
        }
        try {
            // A new list is handed to the node, so the dataset's own label list is not shared with
            // it.
            node.setStates(new ArrayList<>(states));
        } catch (Exception ex) {
            throw new StructureLearningException("Could not give '" + name + "' its states", ex);
        }
    }
}
