/*
 * Fits each covered node of a model's first network to a data table by regression, and saves the
 * result as this node's model. execute can first replace categorical states with the values in the
 * data. It then fits each node on its parents within the same network and patches the matching
 * entries of the model's JSON through write. The saved file is loaded back so declared formulas
 * and inference settings can be applied, then written again. write, expression, line and format
 * turn a fit into a probability table or expression strings.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.regression.NodeRole;
import com.valsafen.learning.structure.regressiondiscovery.RegressionBicScorer;
import com.valsafen.learning.structure.utility.NodeIds;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fits the tables of a model by regression on a dataset ({@link RegressionBicScorer}): a
 * continuous node gets {@code Normal(line, variance)}, a categorical node with numeric parents
 * {@code MultinomialLogit(...)}, and a categorical node with only categorical parents a table of
 * shares, one column per combination of the states of its parents in the order the model lists
 * them; otherwise categorical parents partition the table, one slot per combination of their states,
 * last parent fastest. Options: {@code model}, {@code dataSource}, {@code statesFromData} (give the
 * categorical nodes the values their columns hold) and {@code deterministicExpressions}. Nodes
 * without a column keep their tables.
 */
public class RegressionParameterLearningNode extends ParameterLearningNode {

    public static final String TYPE = "regressionParameterLearning";

    /**
     * Ten significant digits for every number printed into an expression.
     */
    private static final MathContext DIGITS = new MathContext(10);

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            requireModelInput(ctx, getModel());
            CsvTable table = ctx.files().table(requireDataSource(ctx, getDataSource()).resolvedPath(ctx));
            Model input = ctx.files().loadModel(ctx.modelPath(getModel()));
            Network network = input.getNetworkList().get(0);
            // Headers are sanitised so they can be compared with node ids. indexOf gives -1 for a
            // node with no column.
            List<String> ids = NodeIds.sanitiseAll(table.headers());
            if (getOptionsJson().optBoolean("statesFromData", false)) {
                for (Node node : network.getNodeList()) {
                    int c = ids.indexOf(node.getId());
                    // Only categorical, non-simulated nodes with a column get new states; all
                    // other nodes keep theirs.
                    if (c >= 0 && NodeRole.of(node) == NodeRole.CATEGORICAL && !node.isSimulated()) {
                        node.setStates(RegressionStructureDiscoveryNode.states(table, c));
                    }
                }
            }
            // The scorer is built after any state changes, so it sees the states taken from the
            // data.
            RegressionBicScorer scorer = new RegressionBicScorer(table, network.getNodeList());
            // The JSON is taken after the state changes. The fitted tables are written into this
            // JSON, not into the Model object.
            JSONObject doc = input.toJson();
            JSONArray jNetworks = doc.getJSONObject("model").getJSONArray("networks");
            JSONArray jNodes = jNetworks.getJSONObject(0).getJSONArray("nodes");
            List<String> fitted = new ArrayList<>();
            List<String> unfitted = new ArrayList<>();
            for (Node node : network.getNodeList()) {
                if (!scorer.covers(node)) {
                    continue;
                }
                List<Node> parents = new ArrayList<>();
                for (Node parent : node.getParents()) {
                    // Parents from other networks are left out of the fit.
                    if (parent.getNetwork() == network) {
                        parents.add(parent);
                    }
                }
                RegressionBicScorer.Fit fit = scorer.fit(node, parents);
                // pooled refits on the first fit's regressors only; write uses its first slot
                // wherever a slot of the main fit is empty. If either fit is null, the node is
                // listed as unfitted and keeps its table.
                RegressionBicScorer.Fit pooled = fit == null ? null : scorer.fit(node, fit.getRegressors());
                if (fit == null || pooled == null) {
                    unfitted.add(node.getId());
                    continue;
                }
                // Every JSON entry with this id is patched, not just the first.
                for (int i = 0; i < jNodes.length(); i++) {
                    if (node.getId().equals(jNodes.getJSONObject(i).optString("id"))) {
                        write(jNodes.getJSONObject(i), node, fit, pooled);
                    }
                }
                fitted.add(node.getId());
            }
            // The patched JSON is written once so it can be loaded as a Model. Formulas and
            // inference settings are then applied to the loaded copy, and the same file is
            // overwritten with its export.
            Path out = getModelPath(ctx);
            ctx.files().write(out, doc.toString().getBytes(StandardCharsets.UTF_8));
            Model learnt = ctx.files().loadModel(out);
            List<String> notes = new ArrayList<>();
            // Each formula outcome becomes a note that names its node.
            for (Map.Entry<String, String> outcome : DeterministicExpressions.apply(learnt.getNetworkList().get(0),
                    DeterministicExpressions.parse(getOptionsJson().optJSONObject("deterministicExpressions"))).entrySet()) {
                notes.add("The formula for '" + outcome.getKey() + "' was " + outcome.getValue() + ".");
            }
            InferenceSettings.applyTo(learnt, ctx.getInferenceSettings());
            ctx.files().write(out, learnt.export(Model.ExportFlag.KEEP_META, Model.ExportFlag.KEEP_OBSERVATIONS,
                    Model.ExportFlag.KEEP_RESULTS).toString().getBytes(StandardCharsets.UTF_8));
            // The model file has already been rewritten by this point, even when nothing could be
            // fitted.
            if (fitted.isEmpty()) {
                throw new StructureLearningException("No variable of the model could be fitted to the data");
            }
            if (!unfitted.isEmpty()) {
                // The unfitted note is put before the formula notes. Nodes the scorer does not
                // cover are not counted as unfitted.
                notes.add(0, "Not fitted, too few complete rows or no spread: " + String.join(", ", unfitted) + ".");
            }
            setResult(learnt.toJson().optJSONObject("model"));
            if (!notes.isEmpty()) {
                setStatusMessage(String.join(" ", notes));
            }
            // Any unfitted node turns success into a warning.
            setStatus(unfitted.isEmpty() ? Status.success : Status.warning);
        } catch (Exception ex) {
            failWith("Regression parameter learning failed: " + friendlyMessage(ex), ex);
        }
    }

    /** Writes the fitted table into the node's configuration; an empty slot takes the pooled fit. */
    private static void write(JSONObject jNode, Node node, RegressionBicScorer.Fit fit, RegressionBicScorer.Fit pooled) {
        // An entry without a configuration gets a new one, so the table always has a place to go.
        JSONObject configuration = jNode.optJSONObject("configuration");
        if (configuration == null) {
            configuration = new JSONObject();
            jNode.put("configuration", configuration);
        }
        List<String> partitions = new ArrayList<>();
        for (Node parent : fit.getPartitionParents()) {
            partitions.add(parent.getId());
        }
        double[][][] slots = fit.getSlots();
        JSONObject table = new JSONObject().put("nptCompiled", false);
        // A logit fit with no regressors means a Manual probability table with one row per state
        // and one column per slot. The state count comes from the pooled fit's first slot. With 3
        // states and 4 slots this gives 3 rows of 4, and an empty slot is 1/3 in each row. No
        // slots gives zero states and an empty table.
        if (fit.isLogit() && fit.getRegressors().isEmpty()) {
            int states = slots.length == 0 ? 0 : pooled.getSlots()[0][0].length;
            JSONArray probabilities = new JSONArray();
            for (int s = 0; s < states; s++) {
                JSONArray row = new JSONArray();
                for (double[][] slot : slots) {
                    row.put(slot == null ? 1.0 / states : slot[0][s]);
                }
                probabilities.put(row);
            }
            table.put("type", "Manual").put("probabilities", probabilities);
        } else {
            JSONArray expressions = new JSONArray();
            // One expression per slot, with empty slots filled from the pooled fit. The type is
            // Expression without partition parents and Partitioned with them, listing the
            // partition ids in the fit's order.
            for (double[][] slot : slots) {
                expressions.put(expression(slot == null ? pooled.getSlots()[0] : slot, fit));
            }
            table.put("type", partitions.isEmpty() ? "Expression" : "Partitioned").put("expressions", expressions);
            if (!partitions.isEmpty()) {
                table.put("partitions", new JSONArray(partitions));
            }
            // Only a Normal fit marks the node simulated; a logit node keeps its states.
            if (!fit.isLogit()) {
                // A simulated node carries an expression, not state labels.
                configuration.put("simulated", true).remove("states");
            }
        }
        configuration.put("table", table);
    }

    private static String expression(double[][] slot, RegressionBicScorer.Fit fit) {
        // A Normal slot's single row holds the intercept, one coefficient per regressor, then the
        // variance last. For example, [1.5, -2, 0.25] with regressor x gives 'Normal(1.5 - 2*x,
        // 0.25)'.
        if (!fit.isLogit()) {
            double[] row = slot[0];
            return "Normal(" + line(row, fit) + ", " + format(row[row.length - 1]) + ")";
        }
        List<String> etas = new ArrayList<>();
        // A logit slot has one row per linear predictor, printed in order through line.
        for (double[] row : slot) {
            etas.add(line(row, fit));
        }
        return "MultinomialLogit(" + String.join(", ", etas) + ")";
    }

    /** The intercept and one term per regressor. */
    private static String line(double[] coefficients, RegressionBicScorer.Fit fit) {
        // The sign goes into the join, so a negative coefficient reads ' - 0.5*x' rather than ' +
        // -0.5*x'.
        StringBuilder sb = new StringBuilder(format(coefficients[0]));
        for (int j = 0; j < fit.getRegressors().size(); j++) {
            double b = coefficients[j + 1];
            sb.append(b < 0 ? " - " : " + ").append(format(Math.abs(b))).append('*').append(fit.getRegressors().get(j).getId());
        }
        return sb.toString();
    }

    private static String format(double value) {
        // Zero is printed as '0' directly. For any other value, new BigDecimal(double) holds the
        // exact binary value, and rounding to ten digits trims it: 0.1 prints as 0.1 and 1/3 as
        // 0.3333333333. toPlainString avoids exponent notation.
        return value == 0.0 ? "0" : new BigDecimal(value).round(DIGITS).stripTrailingZeros().toPlainString();
    }
}
