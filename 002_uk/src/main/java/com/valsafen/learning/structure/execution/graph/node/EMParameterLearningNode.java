package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.config.EMParameterLearningConfigurer;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Probability learning (EM): fits the tables of a model to a dataset. Options: {@code model} (the
 * model node), {@code dataSource}, and the learning settings read by
 * {@link EMParameterLearningConfigurer#configureFromJson}.
 */
public class EMParameterLearningNode extends ModelNode {

    public static final String TYPE = "emParameterLearning";

    private String model = "";
    private String dataSource = "";
    private JSONObject options = new JSONObject();

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        options = jOptions;
        model = jOptions.optString("model", "");
        dataSource = jOptions.optString("dataSource", "");
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        if (!model.isEmpty()) {
            labels.add(model);
        }
        if (!dataSource.isEmpty()) {
            labels.add(dataSource);
        }
        return labels;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            requireModelInput(ctx, model);
            DataSourceNode data = requireDataSource(ctx, dataSource);
            EMParameterLearningConfigurer configurer = new EMParameterLearningConfigurer().configureFromJson(options);
            configurer.setModel(ctx.files().loadModel(ctx.modelPath(model)));
            configurer.setDataPath(data.resolvedPath(ctx));
            configurer.setModelPath(getModelPath(ctx));
            configurer.setRunFiles(ctx.files());
            configurer.setInferenceSettings(ctx.getInferenceSettings());
            configurer.setCancellation(ctx.getCancellation());
            configurer.setProgressSink(ctx.progress());
            configurer.setNodeLabel(getLabel());
            configurer.apply().execute();
            setResult(configurer.getModel().toJson().optJSONObject("model"));
            if (!configurer.getPreparationNote().isEmpty()) {
                setStatusMessage(configurer.getDeterministicExpressions().size() + " declared formula(s), "
                        + configurer.getPreparationNote() + ".");
            }
            setStatus(Status.success);
        } catch (Exception ex) {
            failWith("Probability learning failed: " + friendlyMessage(ex), ex);
        }
    }

    public String getModel() {
        return model;
    }

    public String getDataSource() {
        return dataSource;
    }
}
