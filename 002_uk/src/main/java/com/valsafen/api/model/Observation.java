/*
 * Wraps a core scenario observation on a node and converts evidence between JSON and the scenario.
 * The JSON form of enter looks up the network and node, collects each entry's value and weight
 * (weight 1 by default), and hands them to the list form, which chooses among a constant's value,
 * a number, one state or weighted states. toJson goes the other way, reading the observation's
 * mapping kind to decide between a single numeric entry and one entry per weighted state. The
 * helpers number and stateOf turn raw JSON values into a double or a matching state.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.exception.NodeException;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Evidence on a node in a data set: {@code {network, node, constantName, entries: [{value, weight}]}}.
 * One entry is hard evidence (a state label, or a number on a numeric node); several entries with
 * weights are soft evidence over states; with {@code constantName} the value sets that expression
 * variable of the node.
 */
public class Observation {

    /** Members of an observation's JSON. */
    public enum Field {
        observations, network, node, constantName, entries, value, weight
    }

    private final Node node;

    private final uk.co.weltevik.minerva.model.scenario.Observation logicObservation;

    Observation(Node node, uk.co.weltevik.minerva.model.scenario.Observation logicObservation) {
        this.node = node;
        this.logicObservation = logicObservation;
    }

    /** The expression variable the observation sets, or null. */
    public String getConstantName() {
        // Only an observation of the expression-variable kind reports a variable name; all others
        // give null.
        return logicObservation.getUserEnteredAnswerMapping() == uk.co.weltevik.minerva.model.scenario.Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE
                ? logicObservation.getExpressionVariableName() : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject().put(Field.network.toString(), node.getNetwork().getId())
                .put(Field.node.toString(), node.getId());
        JSONArray entries = new JSONArray();
        int mapping = logicObservation.getUserEnteredAnswerMapping();
        // Constant and numeric observations keep their value as text in the user-entered answer,
        // parsed back to a double here and written as one entry of weight 1.
        if (getConstantName() != null || mapping == uk.co.weltevik.minerva.model.scenario.Observation.OBSERVATION_TYPE_NUMERIC) {
            if (getConstantName() != null) {
                json.put(Field.constantName.toString(), getConstantName());
            }
            entries.put(entry(Double.parseDouble(logicObservation.getUserEnteredAnswer()), 1.0));
        } else {
            // Other observations give one entry per data point whose connected id equals a state's
            // id, with the state's label as value and the point's value as weight; points matching
            // no state are dropped.
            for (Object o : logicObservation.getDataSet().getDataPoints()) {
                DataPoint dp = (DataPoint) o;
                for (Object s : node.getLogicNode().getExtendedStates()) {
                    if (((ExtendedState) s).getId() == dp.getConnObjectId()) {
                        entries.put(entry(((ExtendedState) s).getName().getShortDescription(), dp.getValue()));
                    }
                }
            }
        }
        return json.put(Field.entries.toString(), entries);
    }

    private static JSONObject entry(Object value, double weight) {
        return new JSONObject().put(Field.value.toString(), value).put(Field.weight.toString(), weight);
    }

    /** Enters an observation from its JSON into the data set's scenario. */
    static void enter(DataSet ds, JSONObject json) throws NodeException {
        Network network = ds.getModel().getNetwork(json.optString(Field.network.toString()));
        Node node = network == null ? null : network.getNode(json.optString(Field.node.toString()));
        // A missing network and a missing node both end here, reported with both ids.
        if (node == null) {
            throw new NodeException("No node " + json.optString(Field.network.toString()) + "." + json.optString(Field.node.toString()));
        }
        JSONArray entries = json.optJSONArray(Field.entries.toString());
        if (entries == null || entries.length() == 0) {
            throw new NodeException("Observation of " + node + " has no entries");
        }
        List<Object> values = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            values.add(e.opt(Field.value.toString()));
            // A weight that is absent or not a number counts as 1.0.
            weights.add(e.optDouble(Field.weight.toString(), 1.0));
        }
        // An absent constantName and an explicit JSON null both mean no constant.
        String constant = json.isNull(Field.constantName.toString()) ? null : json.getString(Field.constantName.toString());
        enter(ds, node, constant, values, weights);
    }

    /**
     * Enters evidence: a constant's value, a number on a numeric node, one state, or several states
     * with weights.
     */
    static void enter(DataSet ds, Node node, String constant, List<Object> values, List<Double> weights) throws NodeException {
        Scenario scenario = ds.getLogicScenario();
        int bn = node.getNetwork().getLogicNetwork().getId();
        int id = node.getLogicNode().getId();
        // Callers must pass at least one value, or get(0) throws; the JSON form guarantees this.
        // For a constant or a number only this first value is used.
        Object first = values.get(0);
        if (constant != null) {
            double v = number(node, first);
            // The value is stored as the text of the parsed double, e.g. an input of 3 is stored
            // as "3.0".
            uk.co.weltevik.minerva.model.scenario.Observation o = new uk.co.weltevik.minerva.model.scenario.Observation(bn, id, -1,
                    new uk.co.weltevik.minerva.util.model.DataSet(new NameDescription("", ""), id),
                    uk.co.weltevik.minerva.model.scenario.Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE, String.valueOf(v));
            o.setExpressionVariableName(constant);
            scenario.addObservation(o, false);
            return;
        }
        boolean numeric = node.getLogicNode() instanceof ContinuousEN && !(node.getLogicNode() instanceof RankedEN);
        // A single value that names a state is entered as hard evidence even on a numeric node;
        // only otherwise is it read as a number.
        if (values.size() == 1 && numeric && stateOf(node, first) == null) {
            double v = number(node, first);
            // Whole numbers on integer interval nodes go in as integers, e.g. 3.0 becomes 3, while
            // 3.5 is entered as a real observation.
            if (node.getLogicNode() instanceof IntegerIntervalEN && v == Math.rint(v)) {
                scenario.addIntegerObservation(bn, id, (int) v);
            } else {
                scenario.addRealObservation(bn, id, v);
            }
            return;
        }
        // Each value must name a state, and its weight is taken from the same position, so weights
        // must be at least as long as values.
        int[] stateIds = new int[values.size()];
        double[] probabilities = new double[values.size()];
        for (int i = 0; i < stateIds.length; i++) {
            ExtendedState es = stateOf(node, values.get(i));
            if (es == null) {
                throw new NodeException("Node " + node + " has no state " + values.get(i));
            }
            stateIds[i] = es.getId();
            probabilities[i] = weights.get(i);
        }
        // A single state is hard evidence and its weight is ignored.
        if (stateIds.length == 1) {
            scenario.addHardEvidenceObservation(bn, id, stateIds[0]);
        } else {
            try {
                scenario.addSoftEvidenceObservation(bn, id, stateIds, probabilities);
            } catch (Exception ex) {
                throw new NodeException("Invalid soft evidence on " + node + ": " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Numbers are used directly; anything else is read from its trimmed text, e.g. " 4 " gives
     * 4.0, while null or a word raises a NodeException.
     */
    private static double number(Node node, Object value) throws NodeException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            throw new NodeException("Observation of " + node + " needs a number, not " + value);
        }
    }

    /** The state a value names: by label, else a number by the point or range its label names. */
    private static ExtendedState stateOf(Node node, Object value) {
        // An exact label match is tried first.
        String label = Model.label(value);
        for (Object o : node.getLogicNode().getExtendedStates()) {
            if (((ExtendedState) o).getName().getShortDescription().equals(label)) {
                return (ExtendedState) o;
            }
        }
        double[] v = State.bounds(label);
        // The numeric fallback applies only to a single point (equal bounds) on a node that is not
        // a continuous interval node; anything else gets null, so the caller can treat it as a
        // number.
        if (v == null || v[0] != v[1] || node.getType() == Node.Type.ContinuousInterval) {
            return null;
        }
        // Matching here compares numbers, not text, so labels written differently for the same
        // point can still find their state.
        for (Object o : node.getLogicNode().getExtendedStates()) {
            double[] b = State.bounds(((ExtendedState) o).getName().getShortDescription());
            if (b != null && b[0] == v[0] && b[1] == v[0]) {
                return (ExtendedState) o;
            }
        }
        return null;
    }
}
