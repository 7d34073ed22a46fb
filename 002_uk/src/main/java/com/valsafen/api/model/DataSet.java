/*
 * Wraps one of the program's scenarios as an API data set, keeping its flags and observations in
 * the scenario and its results in a map held here. Model creates it and fills it either from the
 * program's marginal data store through readResults, after a calculation or when wrapping a loaded
 * model, or from JSON through readJson; toJson writes it back, and Model.export chooses whether
 * observations and results are included.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.exception.NodeException;
import com.valsafen.api.util.Advisory;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * A data set (a case) of a model: its observations and, once calculated, its results; wraps the
 * program's scenario. Its JSON is {@code {id, active, displayable, observations: [...], results: [...]}}.
 */
public class DataSet {

    /** Members of a data set's JSON. */
    public enum Field {
        /**
         * dataSets is the key of the model's array; the rest are members of one data set.
         */
        dataSets, id, active, displayable
    }

    private final Model model;

    private final Scenario scenario;

    /**
     * Ordered by when a node's result was first stored; replacing a result keeps its place.
     */
    private final Map<Node, CalculationResult> results = new LinkedHashMap<>();

    DataSet(Model model, Scenario scenario) {
        this.model = model;
        this.scenario = scenario;
    }

    public Model getModel() {
        return model;
    }

    public Scenario getLogicScenario() {
        return scenario;
    }

    /**
     * The scenario's short name is the id that Model.getDataSet and the marginal data items are
     * matched by.
     */
    public String getId() {
        return scenario.getName().getShortDescription();
    }

    /**
     * Active is the scenario's reportable flag; toMarginalDataItem copies it as the item's
     * visibility.
     */
    public boolean isActive() {
        return scenario.isReportable();
    }

    public void setActive(boolean active) {
        scenario.setReportable(active);
    }

    public boolean isDisplayable() {
        return scenario.isDisplayOnRiskGraphs();
    }

    public void setDisplayable(boolean displayable) {
        scenario.setDisplayOnRiskGraphs(displayable);
    }

    /**
     * Builds new wrappers on each call and leaves out observations whose network or node the model
     * does not hold.
     */
    public List<Observation> getObservations() {
        List<Observation> out = new ArrayList<>();
        for (Object o : scenario.getObservations()) {
            uk.co.weltevik.minerva.model.scenario.Observation lo = (uk.co.weltevik.minerva.model.scenario.Observation) o;
            Network network = model.getNetworkByLogicId(lo.getConnExtendedBNId());
            Node node = network == null ? null : network.getNode(lo.getConnExtendedNodeId());
            if (node != null) {
                out.add(new Observation(node, lo));
            }
        }
        return out;
    }

    /** Sets hard evidence: a state label, or a number on a numeric node. */
    public void setObservation(Node node, Object value) throws NodeException {
        Observation.enter(this, node, null, Arrays.asList(value), Arrays.asList(1.0));
    }

    /** The node's result, or null when the data set has none for it. */
    public CalculationResult getCalculationResult(Node node) {
        return results.get(node);
    }

    public List<CalculationResult> getCalculationResults() {
        return new ArrayList<>(results.values());
    }

    /** Reads the results the program holds for this data set; nodes it holds none for keep theirs. */
    void readResults() {
        // The scenario's position in the program's list is the fallback for finding its item when
        // no item carries its name.
        int index = model.getLogicModel().getScenarioList().getScenarios().indexOf(scenario);
        for (Network network : model.getNetworkList()) {
            for (Node node : network.getNodeList()) {
                MarginalDataItem mdi = null;
                try {
                    MarginalDataItemList list = model.getLogicModel().getMarginalDataStore()
                            .getMarginalDataItemListForNode(network.getLogicNetwork(), node.getLogicNode());
                    List<?> items = list == null ? new ArrayList<>() : list.getMarginalDataItems();
                    for (Object o : items) {
                        // Items are matched by scenario name; if several match, the last one wins.
                        if (getId().equals(((MarginalDataItem) o).getScenarioName())) {
                            mdi = (MarginalDataItem) o;
                        }
                    }
                    // Falls back to the item at the scenario's index, for when no item carries a
                    // matching name.
                    if (mdi == null && index >= 0 && index < items.size()) {
                        mdi = (MarginalDataItem) items.get(index);
                    }
                } catch (RuntimeException ex) {
                    // a node the store does not know has no result
                }
                // Items with no data points leave any earlier result for the node untouched.
                if (mdi != null && mdi.getDataset() != null && !mdi.getDataset().getDataPoints().isEmpty()) {
                    results.put(node, CalculationResult.of(node, mdi));
                }
            }
        }
    }

    /**
     * Reads flags, observations and results from JSON, the results also into the program's marginal data
     * store; those that do not fit the model are skipped with a warning.
     */
    void readJson(JSONObject json) {
        if (json.has(Field.active.toString())) {
            // Flags change only when present; a value that is not a boolean reads as true.
            setActive(json.optBoolean(Field.active.toString(), true));
        }
        if (json.has(Field.displayable.toString())) {
            setDisplayable(json.optBoolean(Field.displayable.toString(), true));
        }
        JSONArray observations = json.optJSONArray(Observation.Field.observations.toString());
        for (int i = 0; observations != null && i < observations.length(); i++) {
            try {
                Observation.enter(this, observations.getJSONObject(i));
            } catch (Exception ex) {
                Advisory.warning("Data set " + getId() + ": observation skipped, " + ex.getMessage());
            }
        }
        JSONArray jResults = json.optJSONArray(CalculationResult.Field.results.toString());
        for (int i = 0; jResults != null && i < jResults.length(); i++) {
            JSONObject r = jResults.optJSONObject(i);
            Network network = r == null ? null : model.getNetwork(r.optString(CalculationResult.Field.network.toString()));
            Node node = network == null ? null : network.getNode(r.optString(CalculationResult.Field.node.toString()));
            // Also covers a result entry that is not an object, which is then reported as null.
            if (node == null) {
                Advisory.warning("Data set " + getId() + ": result skipped, no node for " + r);
                continue;
            }
            results.put(node, CalculationResult.of(node, r));
            MarginalDataItemList list = model.getLogicModel().getMarginalDataStore()
                    .getMarginalDataItemListForNode(network.getLogicNetwork(), node.getLogicNode());
            if (list != null) {
                // The result also goes into the program's store so a later readResults sees it;
                // when the store has no list for the node only the map here holds it.
                list.getMarginalDataItems().add(results.get(node).toMarginalDataItem(scenario));
            }
        }
    }

    /** The data set's JSON with observations and results. */
    public JSONObject toJson() {
        return toJson(true, true);
    }

    /**
     * Model.export and factorize use the flags to leave out observations or results.
     */
    JSONObject toJson(boolean withObservations, boolean withResults) {
        JSONObject json = new JSONObject().put(Field.id.toString(), getId())
                .put(Field.active.toString(), isActive()).put(Field.displayable.toString(), isDisplayable());
        if (withObservations) {
            JSONArray observations = new JSONArray();
            getObservations().forEach(o -> observations.put(o.toJson()));
            json.put(Observation.Field.observations.toString(), observations);
        }
        if (withResults) {
            JSONArray jResults = new JSONArray();
            results.values().forEach(r -> jResults.put(r.toJson()));
            json.put(CalculationResult.Field.results.toString(), jResults);
        }
        return json;
    }

    @Override
    public String toString() {
        return getId();
    }
}
