package com.valsafen.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.json.JSONObject;

import com.valsafen.api.exception.ValsaFenRuntimeException;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Draws cases from a network's tables by forward sampling: each node's state is drawn from its table
 * given its parents' drawn states. A numeric node's value is drawn uniformly within its drawn range
 * (the finite end of a half-open range); a discrete real node's value is its state's number.
 * The tables are read from a copy of the model calculated without evidence, so that simulation
 * nodes are discretised for their prior and inputs from other networks hold their prior marginals;
 * the model itself is left as it is.
 */
public class DataGenerator {

    /**
     * All draws come from this one source, so the same seed over the same model gives the same
     * cases.
     */
    private final Random random;

    public DataGenerator(Random random) {
        this.random = random;
    }

    public DataGenerator(long seed) {
        this(new Random(seed));
    }

    /**
     * Cases from the model's first network: the header of node ids, then one row per case holding a
     * state label for discrete nodes and a number for numeric nodes.
     */
    public List<List<String>> generate(Model model, int rows) {
        if (model.getNetworkList().isEmpty()) {
            throw new ValsaFenRuntimeException("The model has no network to generate data from");
        }
        // Only the first network is drawn from. Columns follow the node list order, while draws
        // follow the parents-first order.
        Network network = prior(model.getNetworkList().get(0));
        List<Node> order = order(network);
        List<List<String>> table = new ArrayList<>();
        List<String> header = new ArrayList<>();
        network.getNodeList().forEach(n -> header.add(n.getId()));
        table.add(header);
        for (int r = 0; r < rows; r++) {
            Map<Node, Integer> states = draw(network, order);
            List<String> row = new ArrayList<>();
            for (Node node : network.getNodeList()) {
                ExtendedState es = state(node, states.get(node));
                row.add(numeric(node) ? number(value(node, es)) : es.getName().getShortDescription());
            }
            table.add(row);
        }
        return table;
    }

    /** Drawn values of the named nodes of the network: numbers for numeric nodes, state indices for the others. */
    public Map<String, double[]> sampleValues(Network network, List<String> ids, int draws) {
        // Reassigned so that the id lookups below return the copy's nodes, which are the ones the
        // drawn states are keyed by.
        network = prior(network);
        List<Node> order = order(network);
        Map<String, double[]> out = new LinkedHashMap<>();
        for (String id : ids) {
            if (network.getNode(id) == null) {
                throw new ValsaFenRuntimeException("Network " + network.getId() + " has no node " + id);
            }
            out.put(id, new double[draws]);
        }
        for (int d = 0; d < draws; d++) {
            Map<Node, Integer> states = draw(network, order);
            for (String id : ids) {
                Node node = network.getNode(id);
                // Every node of the network gets a state in draw, so this never unboxes a null.
                int s = states.get(node);
                out.get(id)[d] = numeric(node) ? value(node, state(node, s)) : s;
            }
        }
        return out;
    }

    /** Calculated copies of the models drawn from, with the JSON they were made from. */
    private static final Map<Model, Object[]> PRIORS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The network in a copy of its model calculated without evidence, whose tables the draws read;
     * the copy is kept while the model's JSON stays the same.
     */
    private static Network prior(Network network) {
        Model source = network.getModel();
        // The model is exported on every call. The kept copy is reused only while this text is
        // equal to the one it was built from, so any edit to the model forces a new copy.
        String json = source.export(Model.ExportFlag.KEEP_META).toString();
        Object[] kept = PRIORS.get(source);
        if (kept != null && json.equals(kept[0])) {
            return ((Model) kept[1]).getNetwork(network.getId());
        }
        try {
            Model copy = Model.createModel(new JSONObject(json));
            // Removing every data set and calculating with one new empty "Prior" set means the
            // tables reflect no evidence.
            copy.getDataSetList().forEach(copy::removeDataSet);
            copy.calculate(null, Collections.singletonList(copy.createDataSet("Prior")));
            // Stored only after the calculation succeeds, so a failed build leaves nothing cached.
            PRIORS.put(source, new Object[]{json, copy});
            return copy.getNetwork(network.getId());
        } catch (Exception ex) {
            throw new ValsaFenRuntimeException("Failed to build the tables of " + network.getId() + ": " + ex.getMessage(), ex);
        }
    }

    /** The network's nodes, parents first. */
    private static List<Node> order(Network network) {
        List<Node> order = new ArrayList<>();
        List<Node> left = new ArrayList<>(network.getNodeList());
        // Each pass moves every node whose parents are all placed, nodes placed earlier in the
        // same pass included. A pass that moves none means the nodes left form a cycle.
        while (!left.isEmpty()) {
            boolean moved = false;
            for (Node node : new ArrayList<>(left)) {
                if (order.containsAll(parents(node))) {
                    order.add(node);
                    left.remove(node);
                    moved = true;
                }
            }
            if (!moved) {
                throw new ValsaFenRuntimeException("The links of " + network.getId() + " form a cycle");
            }
        }
        return order;
    }

    /** The node's parents in its network, in the order of its table's columns. */
    private static List<Node> parents(Node node) {
        List<Node> parents = new ArrayList<>();
        try {
            for (Object o : node.getNetwork().getLogicNetwork().getParentNodes(node.getLogicNode())) {
                for (Node n : node.getNetwork().getNodeList()) {
                    // Matched by identity of the logic node. A parent with no matching node in the
                    // list is left out.
                    if (n.getLogicNode() == o) {
                        parents.add(n);
                    }
                }
            }
        } catch (Exception ex) {
            throw new ValsaFenRuntimeException("Failed to read the parents of " + node.getId(), ex);
        }
        return parents;
    }

    /** One case: a state index per node. */
    private Map<Node, Integer> draw(Network network, List<Node> order) {
        Map<Node, Integer> states = new HashMap<>();
        for (Node node : order) {
            float[][] npt;
            try {
                npt = node.getLogicNode().getNPT();
            } catch (Exception ex) {
                throw new ValsaFenRuntimeException("Failed to read the table of " + node.getId() + ": " + ex.getMessage(), ex);
            }
            int column = 0;
            for (Node parent : parents(node)) {
                // Mixed-radix index with the last parent varying fastest. For parents with 3 and 2
                // states drawn as 2 and 1, the column is (0*3+2)*2+1 = 5.
                column = column * parent.getLogicNode().getExtendedStates().size() + states.get(parent);
            }
            double total = 0;
            for (float[] row : npt) {
                // Negative table entries count as zero weight.
                total += Math.max(0, row[column]);
            }
            int s = 0;
            // A column with no positive weight gives every state the same chance.
            if (total <= 0) {
                s = random.nextInt(npt.length);
            } else {
                double u = random.nextDouble() * total;
                // Weights are subtracted until u turns negative. For weights 0.2, 0.5, 0.3 and u =
                // 0.6 the result is state 1. The last state is taken if rounding leaves u
                // non-negative at the end.
                while (s < npt.length - 1 && (u -= Math.max(0, npt[s][column])) >= 0) {
                    s++;
                }
            }
            states.put(node, s);
        }
        return states;
    }

    private static ExtendedState state(Node node, int index) {
        return (ExtendedState) node.getLogicNode().getExtendedStates().get(index);
    }

    private static boolean numeric(Node node) {
        Node.Type t = node.getType();
        return t == Node.Type.ContinuousInterval || t == Node.Type.IntegerInterval || t == Node.Type.DiscreteReal;
    }

    private double value(Node node, ExtendedState es) {
        Range r = es.getRange();
        // Discrete real states, and states with no range, give their own numerical value.
        if (node.getType() == Node.Type.DiscreteReal || r == null) {
            return es.getNumericalValue();
        }
        double lo = r.getLowerBound(), hi = r.getUpperBound();
        if (Double.isInfinite(lo) || Double.isInfinite(hi)) {
            // A half-open range gives its finite end. When both ends are infinite the value is 0.
            return Double.isInfinite(lo) ? (Double.isInfinite(hi) ? 0 : hi) : lo;
        }
        if (node.getType() == Node.Type.IntegerInterval) {
            long a = (long) Math.ceil(lo), b = (long) Math.floor(hi);
            // A uniform whole number in [ceil(lo), floor(hi)]; for 1.5 to 4 that is 2, 3 or 4. A
            // range holding at most one whole number gives ceil(lo).
            return b <= a ? a : a + (long) (random.nextDouble() * (b - a + 1));
        }
        // Uniform in [lo, hi), since nextDouble is below 1.
        return lo + random.nextDouble() * (hi - lo);
    }

    private static String number(double v) {
        // Whole values under 1e15 in magnitude print without ".0", so 3.0 gives "3". NaN fails the
        // rint test and is printed as a double.
        return v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }
}
