package com.valsafen.api.tools.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

/**
 * The particle population of a data set's last particle-engine calculation, read for chosen nodes:
 * every covered node has one sample per particle, and samples at the same position belong to the same
 * particle, so together they are draws from the joint posterior.
 */
public final class JointPopulation {

    /** A node named by its network id and node id. */
    public static final class NodeRef {

        private final String network;

        private final String node;

        public NodeRef(String network, String node) {
            this.network = network;
            this.node = node;
        }
    }

    /** There is no particle population to read for the request. */
    public static final class NoWarmPopulationException extends Exception {

        public NoWarmPopulationException(String message) {
            super(message);
        }
    }

    private final Map<String, double[]> values = new HashMap<>();

    private final Map<String, int[]> states = new HashMap<>();

    private final Map<String, String> reasons = new HashMap<>();

    private final Set<String> notCalculated = new LinkedHashSet<>();

    private String defaultNetwork = "";

    private int count;

    private JointPopulation() {
    }

    private static String key(String network, String node) {
        return network + "\u0000" + node;
    }

    /**
     * The population of the named nodes in the data set (the first data set when the id is empty).
     * Nodes it cannot cover are recorded with their reason rather than refused.
     */
    public static JointPopulation ofRefs(Model model, String dataSet, List<NodeRef> refs) {
        JointPopulation jp = new JointPopulation();
        uk.co.weltevik.minerva.model.Model logic = model.getLogicModel();
        int scenario = scenarioIndexOf(model, dataSet);
        boolean particle = logic.wasLastPropagationParticleEngine();
        for (NodeRef ref : refs) {
            String key = key(ref.network, ref.node);
            Network network = model.getNetwork(ref.network);
            Node node = network == null ? null : network.getNode(ref.node);
            if (node == null) {
                jp.reasons.put(key, "it is not in the model");
                continue;
            }
            int bn = network.getLogicNetwork().getId(), id = node.getLogicNode().getId();
            if (scenario < 0 || !particle || logic.getParticleCountUsed(bn, scenario) <= 0) {
                jp.notCalculated.add(network.getId());
                jp.reasons.put(key, "its network was not calculated with the particle engine for this case");
                continue;
            }
            double[] v = logic.getParticleSampleValues(bn, scenario, id);
            int[] s = logic.getParticleSampleStates(bn, scenario, id);
            if (v != null && v.length > 0) {
                jp.values.put(key, v);
            }
            if (s != null && s.length > 0) {
                jp.states.put(key, s);
            }
            if (!jp.values.containsKey(key) && !jp.states.containsKey(key)) {
                jp.reasons.put(key, logic.isParticleNodeExact(bn, scenario, id)
                        ? "it was computed exactly, so it has no particle sample" : "it has no particle sample");
            }
        }
        for (double[] v : jp.values.values()) {
            jp.count = Math.max(jp.count, v.length);
        }
        for (int[] s : jp.states.values()) {
            jp.count = Math.max(jp.count, s.length);
        }
        // A sample of another length is from another population and cannot be paired.
        jp.values.entrySet().removeIf(e -> e.getValue().length != jp.count && jp.unpaired(e.getKey()));
        jp.states.entrySet().removeIf(e -> e.getValue().length != jp.count && jp.unpaired(e.getKey()));
        return jp;
    }

    private boolean unpaired(String key) {
        reasons.put(key, "its sample is from another particle population");
        return true;
    }

    /**
     * The population of nodes of one network.
     *
     * @throws NoWarmPopulationException when the network was not calculated with the particle engine
     *         for the data set, or no node has a sample
     */
    public static JointPopulation of(Model model, String networkId, String dataSet, List<String> ids)
            throws NoWarmPopulationException {
        List<NodeRef> refs = new ArrayList<>();
        ids.forEach(id -> refs.add(new NodeRef(networkId, id)));
        JointPopulation jp = ofRefs(model, dataSet, refs);
        jp.defaultNetwork = networkId;
        if (!jp.networksNotCalculated().isEmpty()) {
            throw jp.notCalculatedException();
        }
        if (jp.count == 0) {
            throw new NoWarmPopulationException("No warm particle population for this case: recalculate with the "
                    + "particle engine (APC), then retry.");
        }
        return jp;
    }

    /** The data set's position among the model's scenarios; the first for an empty id, -1 for an unknown one. */
    public static int scenarioIndexOf(Model model, String dataSet) {
        List<?> scenarios = model.getLogicModel().getScenarioList().getScenarios();
        if (dataSet == null || dataSet.isEmpty()) {
            return scenarios.isEmpty() ? -1 : 0;
        }
        DataSet ds = model.getDataSet(dataSet);
        return ds == null ? -1 : scenarios.indexOf(ds.getLogicScenario());
    }

    /** The number of particles. */
    public int particleCount() {
        return count;
    }

    /** Ids of the networks of the request that have no particle population for the data set. */
    public List<String> networksNotCalculated() {
        return new ArrayList<>(notCalculated);
    }

    public NoWarmPopulationException notCalculatedException() {
        return new NoWarmPopulationException("Not calculated with the particle engine for this case: "
                + String.join(", ", notCalculated) + ". Recalculate with APC, then retry.");
    }

    public boolean isCovered(String network, String node) {
        return hasValues(network, node) || hasStates(network, node);
    }

    /** Whether the node has numeric draws. */
    public boolean hasValues(String network, String node) {
        return values.containsKey(key(network, node));
    }

    /** Whether the node has drawn state indices. */
    public boolean hasStates(String network, String node) {
        return states.containsKey(key(network, node));
    }

    /** The node's draws: its numbers, else its state indices; null when it is not covered. */
    public double[] valuesFor(String network, String node) {
        double[] v = values.get(key(network, node));
        if (v != null) {
            return v;
        }
        int[] s = states.get(key(network, node));
        if (s == null) {
            return null;
        }
        double[] d = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            d[i] = s[i];
        }
        return d;
    }

    /** {@link #valuesFor(String, String)} in the network the population was made for. */
    public double[] valuesFor(String node) {
        return valuesFor(defaultNetwork, node);
    }

    /** The node's drawn state indices, or null. */
    public int[] statesFor(String network, String node) {
        return states.get(key(network, node));
    }

    /** Why the node has no draws, or null when it has. */
    public String reasonNotCovered(String network, String node) {
        return isCovered(network, node) ? null : reasons.getOrDefault(key(network, node), "it was not asked for");
    }
}
