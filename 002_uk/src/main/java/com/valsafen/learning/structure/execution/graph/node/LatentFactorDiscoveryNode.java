/*
 * Reads a delimited data file from this node's data source, sets aside columns that have declared
 * deterministic expressions, fits a latent factor model on the remaining columns, and writes the
 * model with those columns restored as formula nodes. parseOptions fills the fields that execute
 * later reads, so it has to run first. getInputLabels exposes the data source label to graph
 * checks such as validation leak detection. Warnings from the fit and from formula restoration
 * decide whether the node ends in success or warning status. Any exception in execute is turned
 * into a failure message.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.factor.DerivedColumns;
import com.valsafen.learning.structure.factor.FactorData;
import com.valsafen.learning.structure.factor.FactorDiscovery;
import com.valsafen.learning.structure.factor.FactorFit;
import com.valsafen.learning.structure.factor.FactorModelWriter;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.regression.DeterministicExpressions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Algorithm node: latent factor structure discovery for continuous data. See {@link FactorDiscovery}.
 */
public class LatentFactorDiscoveryNode extends ModelNode {

    /**
     * This value is also listed in the discovery set that validation leak detection uses, so any
     * input descending from validation data is reported for this node.
     */
    public static final String TYPE = "latentFactorDiscovery";

    /**
     * Label of the upstream data source node. It stays null until parseOptions runs, and
     * getInputLabels treats null or empty as having no input.
     */
    private String dataSource;
    private String missingValue = "";
    private String valueSeparator = ",";
    private FactorDiscovery.Mode mode = FactorDiscovery.Mode.auto;
    private int factors = 0;
    private int maxFactors = 8;
    private int maxIterations = 3000;
    private double tolerance = 1.0E-8;
    private Map<String, DeterministicExpressions.Declaration> deterministicExpressions = new LinkedHashMap<>();

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {

        dataSource = jOptions.optString("dataSource", "");
        missingValue = jOptions.optString("missingValue", "");
        valueSeparator = jOptions.optString("valueSeparator", ",");

        // Enum valueOf is case-sensitive, so "Auto" would fail here while "auto" succeeds.
        String structure = jOptions.optString("structure", "auto");
        try {
            mode = FactorDiscovery.Mode.valueOf(structure);
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Unknown structure '" + structure
                    + "' for " + TYPE + "; expected auto, exploratory or clustered");
        }

        // Out-of-range values are clamped rather than rejected. For example, factors -2 becomes 0,
        // maxFactors 0 becomes 1 and maxIterations -5 becomes 1; tolerance is taken as given.
        factors = Math.max(0, jOptions.optInt("factors", 0));
        maxFactors = Math.max(1, jOptions.optInt("maxFactors", 8));
        maxIterations = Math.max(1, jOptions.optInt("maxIterations", 3000));
        tolerance = jOptions.optDouble("tolerance", 1.0E-8);
        deterministicExpressions = DeterministicExpressions.parse(
                jOptions.optJSONObject("deterministicExpressions"));
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        // A missing data source gives an empty set, so graph checks see no edge into this node.
        if (dataSource != null && !dataSource.isEmpty()) labels.add(dataSource);
        return labels;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            DataSourceNode dsNode = requireDataSource(ctx, dataSource);
            Path dataPath = dsNode.resolvedPath(ctx);

            // The full file is read first so that DerivedColumns can match declared expressions
            // against every header before any column is dropped.
            FactorData full = FactorData.read(ctx.files(), dataPath, valueSeparator, missingValue);

            // Columns with declared deterministic expressions are left out of the fit and restored as formula nodes
            // after the model is built.
            DerivedColumns derived = DerivedColumns.plan(full.headers(), deterministicExpressions);
            // From here on only the reduced data is used. Column ids, factor ids and the written
            // model therefore never include the derived columns.
            FactorData data = full.without(derived.columns());

            FactorDiscovery discovery = new FactorDiscovery(data, mode, factors,
                    maxFactors, maxIterations, tolerance);
            FactorFit fit = discovery.run();

            List<String> columnIds = FactorModelWriter.columnIds(data.headers());
            List<String> factorIds = FactorModelWriter.factorIds(fit.getFactors(), columnIds);
            Model model = FactorModelWriter.write(fit, data.headers());

            // Restore the declared columns as formula nodes; any that could not be applied become warnings.
            Map<String, String> attached = derived.attach(model.getNetworkList().get(0));
            List<String> warnings = new ArrayList<>(discovery.getWarnings());
            warnings.addAll(derived.notes());
            for (Map.Entry<String, String> outcome : attached.entrySet()) {
                // Outcomes whose text starts with "not applied" become warnings; all other
                // outcomes are counted as successfully attached.
                if (outcome.getValue().startsWith("not applied")) {
                    warnings.add("'" + outcome.getKey() + "' was left out of the fit but its formula was "
                            + outcome.getValue() + ".");
                }
            }

            InferenceSettings.applyTo(model, ctx.getInferenceSettings());

            byte[] bytes = model.export(
                    Model.ExportFlag.KEEP_META,
                    Model.ExportFlag.KEEP_OBSERVATIONS,
                    Model.ExportFlag.KEEP_RESULTS
            ).toString().getBytes();
            ctx.files().write(getModelPath(ctx), bytes);

            // The report is built from the same id lists as the model, so its column and factor
            // references line up with the model's nodes.
            JSONObject report = discovery.report(columnIds, factorIds);
            if (!derived.columns().isEmpty()) {
                JSONArray jDerived = new JSONArray();
                for (String column : derived.columns()) {
                    jDerived.put(new JSONObject()
                            .put("column", column)
                            .put("expression", derived.expressionOf(column)));
                }
                report.put("derivedColumns", jDerived);
                BLogger.out.println("Latent factor discovery '" + getLabel()
                        + "': written as formulas, not fitted: " + String.join(", ", derived.columns()));
            }

            BLogger.out.println("Latent factor discovery '" + getLabel() + "': " + fit.getFactors()
                    + " factor(s), " + fit.getStructure() + ", BIC "
                    + String.format("%.1f", fit.getBic()) + " over " + fit.getRows() + " rows");

            // If the exported JSON has no "model" object, the result is set to null and the
            // discovery report is not attached anywhere.
            JSONObject jResult = model.toJson().optJSONObject("model");
            if (jResult != null) {
                jResult.put(TYPE, report);
            }
            setResult(jResult);

            // A single warning from the fit, from DerivedColumns notes or from a failed attach is
            // enough to give warning status, and all warnings are joined with spaces into one
            // message.
            if (warnings.isEmpty()) {
                setStatus(Status.success);
            } else {
                setStatus(Status.warning);
                setStatusMessage(String.join(" ", warnings));
            }

        } catch (Exception ex) {
            // Failures from requireDataSource, file reading, option-dependent fitting and writing
            // all end here instead of propagating to the caller.
            failWith("Latent factor discovery failed: " + friendlyMessage(ex), ex);
        }
    }

    public String getDataSource() {
        return dataSource;
    }
}
