package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A model's links as an edge table: one row per link, {@code [number, parent id, "->", child id]},
 * numbered from 1 in network and node order. It is the reverse of {@link ModelFromCsvCreator}.
 */
public final class CmpxStructureExtractor {

    private CmpxStructureExtractor() {
    }

    /**
     * The links of one network, or of every network when {@code networkId} is null; links from
     * another network are left out.
     */
    public static List<List<Object>> extract(Model model, String networkId) {
        List<List<Object>> rows = new ArrayList<>();
        for (Network network : model.getNetworkList()) {
            if (networkId != null && !networkId.equals(network.getId())) {
                continue;
            }
            for (Node child : network.getNodeList()) {
                for (Node parent : child.getParents()) {
                    // This compares identity: only parents in this same network object give a row.
                    if (parent.getNetwork() == network) {
                        // The numbering follows the rows list, so it runs on across networks and
                        // is not restarted for each.
                        rows.add(Arrays.<Object>asList(rows.size() + 1, parent.getId(), "->", child.getId()));
                    }
                }
            }
        }
        return rows;
    }
}
