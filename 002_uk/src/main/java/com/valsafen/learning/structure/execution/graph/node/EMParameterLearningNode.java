/*
 * Fits the tables of an existing model node to a data node's file with EM and keeps the learnt
 * model as this node's result. execute checks both inputs and builds a configurer from the
 * options. It then gives the configurer the loaded model, the data path, the output path, and the
 * run's files, settings, cancellation, progress sink and label, and runs it. Any exception ends as
 * a failed status.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.config.EMParameterLearningConfigurer;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

/**
 * Probability learning (EM): fits the tables of a model to a dataset. Options: {@code model} (the
 * model node), {@code dataSource}, and the learning settings read by
 * {@link EMParameterLearningConfigurer#configureFromJson}.
 */
public class EMParameterLearningNode extends ParameterLearningNode {

    public static final String TYPE = "emParameterLearning";

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            // The model must have finished with success or warning, and the data must not be
            // failed or skipped. Either check throws into failWith.
            requireModelInput(ctx, getModel());
            DataSourceNode data = requireDataSource(ctx, getDataSource());
            EMParameterLearningConfigurer configurer = new EMParameterLearningConfigurer().configureFromJson(getOptionsJson());
            configurer.setModel(ctx.files().loadModel(ctx.modelPath(getModel())));
            configurer.setDataPath(data.resolvedPath(ctx));
            configurer.setModelPath(getModelPath(ctx));
            configurer.setRunFiles(ctx.files());
            configurer.setInferenceSettings(ctx.getInferenceSettings());
            configurer.setCancellation(ctx.getCancellation());
            configurer.setProgressSink(ctx.progress());
            configurer.setNodeLabel(getLabel());
            configurer.apply().execute();
            setResult(configurer.getModel().toJson().optJSONObject("model"));
            // A status message is set only when preparation left a note. It counts the declared
            // formulas, for example '2 declared formula(s), ' followed by the note.
            if (!configurer.getPreparationNote().isEmpty()) {
                setStatusMessage(configurer.getDeterministicExpressions().size() + " declared formula(s), "
                        + configurer.getPreparationNote() + ".");
            }
            setStatus(Status.success);
        } catch (Exception ex) {
            failWith("Probability learning failed: " + friendlyMessage(ex), ex);
        }
    }
}
