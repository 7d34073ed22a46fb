package com.valsafen.learning.structure.execution.graph.node;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * A node that fits the tables of a model to a dataset. Options: {@code model} (the model node) and
 * {@code dataSource}; each kind reads its further settings from {@link #getOptionsJson()}.
 */
public abstract class ParameterLearningNode extends ModelNode {

    private String model = "";
    private String dataSource = "";

    @Override
    public void parseOptions(JSONObject jOptions) {
        model = jOptions.optString("model", "");
        dataSource = jOptions.optString("dataSource", "");
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        // Empty options add no input, so an unset option is not reported as a label missing from
        // the graph. The set keeps the model first, and a model and data source with the same
        // label count once.
        if (!model.isEmpty()) {
            labels.add(model);
        }
        if (!dataSource.isEmpty()) {
            labels.add(dataSource);
        }
        return labels;
    }

    /** The label of the model node whose tables are fitted. */
    protected String getModel() {
        return model;
    }

    /** The label of the data node fitted to. */
    protected String getDataSource() {
        return dataSource;
    }
}
