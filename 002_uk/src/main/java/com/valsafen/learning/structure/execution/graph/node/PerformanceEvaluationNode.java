/*
 * Scores each listed model on the rows of one data node and records one entry per model. execute
 * loads the table once, then checks, loads and evaluates each model in turn. Failures are caught
 * per model, so one bad model does not stop the others. The entries go to the label's JSON file
 * and, when asked, to outputFile, and the number of successes sets the status. toCsvRows flattens
 * the entries into fixed columns for the CSV form.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.config.PerformanceEvaluationExecutor;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scores models on held-out data (see {@link PerformanceEvaluationExecutor}). Options:
 * {@code models} (model nodes to score), {@code dataSource} (usually validation data) and
 * {@code outputFile}. Output: a JSON array, one entry per model.
 */
public class PerformanceEvaluationNode extends EvaluationNode {

    public static final String TYPE = "performanceEvaluation";

    private final List<String> models = new ArrayList<>();
    private String dataSource = "";

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        // The list is cleared because reparseOptions can call this again on the same node.
        models.clear();
        JSONArray jModels = jOptions.optJSONArray("models");
        // A missing 'models' array leaves the list empty. A non-string entry makes getString
        // throw, which fromJson reports as invalid options.
        for (int i = 0; jModels != null && i < jModels.length(); i++) {
            models.add(jModels.getString(i));
        }
        dataSource = jOptions.optString("dataSource", "");
        parseOutputFileOptions(jOptions);
    }

    @Override
    public Set<String> getInputLabels() {
        // A model named twice is read once as an input, though the loop in execute scores it
        // twice.
        Set<String> labels = new LinkedHashSet<>(models);
        if (!dataSource.isEmpty()) {
            labels.add(dataSource);
        }
        return labels;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            // A missing, failed or skipped data node throws here, failing the whole node before
            // any model is scored.
            CsvTable table = ctx.files().table(requireDataSource(ctx, dataSource).resolvedPath(ctx));
            JSONArray results = new JSONArray();
            int succeeded = 0;
            for (String label : models) {
                JSONObject entry;
                try {
                    requireModelInput(ctx, label);
                    entry = PerformanceEvaluationExecutor.evaluate(ctx.files().loadModel(ctx.modelPath(label)), table)
                            .put("success", true);
                    succeeded++;
                } catch (Exception ex) {
                    entry = new JSONObject().put("success", false).put("message", friendlyMessage(ex));
                }
                // modelLabel is added to every entry, whether it succeeded or not.
                results.put(entry.put("modelLabel", label));
            }
            ctx.files().write(getEvalPath(ctx), results.toString().getBytes(StandardCharsets.UTF_8));
            writeOutputFileIfRequested(ctx, results);
            setResult(results);
            // All scored gives success, some gives warning, none gives failed. With an empty model
            // list, 0 equals 0, so the status is success with an empty array. With a single failed
            // model, its own message becomes the status message.
            if (succeeded == models.size()) {
                setStatus(Status.success);
            } else if (succeeded > 0) {
                setStatus(Status.warning);
                setStatusMessage("Some models could not be scored");
            } else {
                failWith(results.length() == 1 ? results.getJSONObject(0).getString("message")
                        : "No model could be scored", null);
            }
        } catch (Exception ex) {
            failWith("Performance evaluation failed: " + friendlyMessage(ex), ex);
        }
    }

    @Override
    protected List<List<Object>> toCsvRows(JSONArray results) {
        // Fixed column order. A key an entry lacks gives a null cell; a failed entry has only
        // modelLabel, success and message.
        List<String> keys = Arrays.asList("modelLabel", "success", "method", "rows", "scored", "skipped",
                "logLikelihood", "meanLogLikelihood", "floored", "message");
        List<List<Object>> rows = new ArrayList<>();
        rows.add(new ArrayList<Object>(keys));
        for (int i = 0; i < results.length(); i++) {
            List<Object> row = new ArrayList<>();
            for (String key : keys) {
                row.add(results.getJSONObject(i).opt(key));
            }
            rows.add(row);
        }
        return rows;
    }
}
