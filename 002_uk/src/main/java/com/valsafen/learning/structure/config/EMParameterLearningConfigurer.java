/*
 * Holds the settings of one EM probability-learning run and turns them into an executor. Callers
 * set the model, paths, file access, inference settings, cancellation and progress sink directly,
 * and configureFromJson lays the JSON options over the current values. apply then builds an
 * EMParameterLearningExecutor on the shared Config and hands it this configurer.
 */
package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Model;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.utility.ProgressSink;
import com.valsafen.learning.structure.utility.RunCancellation;
import com.valsafen.learning.structure.utility.RunFiles;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The settings of probability learning (EM) on a model: the options {@code dataWeight},
 * {@code nodeDataWeights} ({@code {nodeId: weight}}), {@code maxIterations},
 * {@code convergenceThreshold}, {@code fabricEngine}, {@code missingValue}, {@code valueSeparator}
 * and {@code deterministicExpressions}, with the model, data and run they apply to.
 */
public class EMParameterLearningConfigurer extends Configurer<EMParameterLearningConfigurer>
        implements Configurable<EMParameterLearningConfigurer>, ConfigurableFromJson<EMParameterLearningConfigurer> {

    private Model model;
    private Path dataPath;
    private Path modelPath;
    /**
     * Defaults to disk-backed files until setRunFiles replaces it.
     */
    private RunFiles runFiles = RunFiles.disk();
    private String valueSeparator = ",";
    private String missingValue = "";
    private double dataWeight = 1.0;
    /**
     * Per-node weights keyed by node id; the LinkedHashMap keeps them in the order they were first
     * added.
     */
    private Map<String, Double> nodeDataWeightsCustom = new LinkedHashMap<>();
    private boolean fabricEngine;
    private int maxIterations = 30;
    private double convergenceThreshold = 0.01;
    private Map<String, DeterministicExpressions.Declaration> deterministicExpressions = new LinkedHashMap<>();
    private JSONObject inferenceSettings;
    private String preparationNote = "";
    /**
     * Starts as a fresh cancellation, so the getter never returns null unless a caller sets null.
     */
    private RunCancellation cancellation = new RunCancellation();
    private ProgressSink progressSink;
    private String nodeLabel = "";

    @Override
    public EMParameterLearningConfigurer configureFromJson(JSONObject obj) {
        // Each opt call falls back to the field's current value, so a key missing from the JSON
        // keeps the earlier setting or default.
        dataWeight = obj.optDouble("dataWeight", dataWeight);
        JSONObject weights = obj.optJSONObject("nodeDataWeights");
        if (weights != null) {
            // Entries are merged into the existing map, so ids are added or overwritten but
            // earlier ones are never removed; getDouble throws if a value is not numeric.
            for (String id : weights.keySet()) {
                nodeDataWeightsCustom.put(id, weights.getDouble(id));
            }
        }
        maxIterations = obj.optInt("maxIterations", maxIterations);
        convergenceThreshold = obj.optDouble("convergenceThreshold", convergenceThreshold);
        fabricEngine = obj.optBoolean("fabricEngine", fabricEngine);
        missingValue = obj.optString("missingValue", missingValue);
        valueSeparator = obj.optString("valueSeparator", valueSeparator);
        // Unlike the other options, this field is replaced on every call with whatever parse
        // returns, and parse is given null when the key is absent.
        deterministicExpressions = DeterministicExpressions.parse(obj.optJSONObject("deterministicExpressions"));
        return this;
    }

    /** The learning step with these settings. */
    @Override
    public Executable apply() {
        // Each call builds a new executor on the same shared Config.
        EMParameterLearningExecutor executor = new EMParameterLearningExecutor(getConfig());
        executor.setOriginalConfigurer(this);
        return executor;
    }

    public Model getModel() { return model; }
    public void setModel(Model model) { this.model = model; }
    public Path getDataPath() { return dataPath; }
    public void setDataPath(Path dataPath) { this.dataPath = dataPath; }
    /** Where the learnt model is written. */
    public Path getModelPath() { return modelPath; }
    public void setModelPath(Path modelPath) { this.modelPath = modelPath; }
    /** The file name of the model, without its extension. */
    public String getModelPrefix() {
        // A null path falls back to "model". For example, "out/run.model.json" gives the file name
        // "run.model.json", and cutting at the last dot leaves "run.model"; a name without a dot
        // is returned whole.
        String name = modelPath == null ? "model" : modelPath.getFileName().toString();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
    public RunFiles getRunFiles() { return runFiles; }
    public void setRunFiles(RunFiles runFiles) { this.runFiles = runFiles; }
    public String getValueSeparator() { return valueSeparator; }
    public String getMissingValue() { return missingValue; }
    public double getDataWeight() { return dataWeight; }
    /**
     * Returns the map itself, so changes made by a caller alter these settings.
     */
    public Map<String, Double> getNodeDataWeightsCustom() { return nodeDataWeightsCustom; }
    public boolean isFabricEngine() { return fabricEngine; }
    public int getMaxIterations() { return maxIterations; }
    public double getConvergenceThreshold() { return convergenceThreshold; }
    public Map<String, DeterministicExpressions.Declaration> getDeterministicExpressions() { return deterministicExpressions; }
    public JSONObject getInferenceSettings() { return inferenceSettings; }
    public void setInferenceSettings(JSONObject inferenceSettings) { this.inferenceSettings = inferenceSettings; }
    /** What preparing the model for learning did, for the run's message; empty when nothing. */
    public String getPreparationNote() { return preparationNote; }
    public void setPreparationNote(String preparationNote) { this.preparationNote = preparationNote; }
    public RunCancellation getCancellation() { return cancellation; }
    public void setCancellation(RunCancellation cancellation) { this.cancellation = cancellation; }
    public ProgressSink getProgressSink() { return progressSink; }
    public void setProgressSink(ProgressSink progressSink) { this.progressSink = progressSink; }
    /**
     * Progress is off by default, because the sink starts as null and is switched on only by
     * setting one.
     */
    public boolean isProgressEnabled() { return progressSink != null; }
    public String getNodeLabel() { return nodeLabel; }
    public void setNodeLabel(String nodeLabel) { this.nodeLabel = nodeLabel; }
}
