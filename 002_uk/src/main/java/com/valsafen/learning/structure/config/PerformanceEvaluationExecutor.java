package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.utility.NodeIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;

/**
 * Held-out scoring of a model: the log-likelihood of each row of a dataset under the model's first
 * network, each variable scored in closed form given its parents ({@link ClosedFormConditional}).
 * Variables the data has no column for are integrated out where every free variable is a Normal
 * affine in its parents ({@link GaussianMarginal}); otherwise the model is refused. Rows with a
 * missing value are left out.
 */
public final class PerformanceEvaluationExecutor {

    /**
     * Only static methods; never instantiated.
     */
    private PerformanceEvaluationExecutor() {
    }

    /** Whether a node is a formula of its parents: simulated, with only {@code Arithmetic} tables. */
    static boolean isDeterministic(Node node) {
        if (!node.isSimulated()) {
            return false;
        }
        // A simulated node with no function list, or an empty one, is not deterministic.
        List<ExtendedNodeFunction> functions = ClosedFormConditional.functions(node);
        if (functions == null || functions.isEmpty()) {
            return false;
        }
        for (ExtendedNodeFunction function : functions) {
            if (!"arithmetic".equals(ClosedFormConditional.normalisedName(function.getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scores the data under the model: {@code method} (closedForm or gaussianMarginal),
     * {@code rows}, {@code scored}, {@code skipped}, {@code logLikelihood},
     * {@code meanLogLikelihood}, {@code floored} (terms held at the floor), {@code mapped} and
     * {@code clamped} (parents whose values were mapped onto, or clamped into, their ranges).
     */
    public static JSONObject evaluate(Model model, CsvTable table) {
        if (model.getNetworkList().isEmpty()) {
            throw new StructureLearningException("The model has no network");
        }
        Network network = model.getNetworkList().get(0);
        List<String> ids = NodeIds.sanitiseAll(table.headers());
        Map<String, Integer> columns = new HashMap<>();
        Map<String, RangeCodedStates> ranges = new HashMap<>();
        List<String> unmeasured = new ArrayList<>();
        for (Node node : network.getNodeList()) {
            int c = ids.indexOf(node.getId());
            // The sanitised header is tried first, then the raw header, so a node id matches
            // either spelling.
            c = c >= 0 ? c : table.headers().indexOf(node.getId());
            if (c >= 0) {
                columns.put(node.getId(), c);
            } else {
                unmeasured.add(node.getId());
            }
            RangeCodedStates coding = RangeCodedStates.of(node);
            if (coding != null) {
                ranges.put(node.getId(), coding);
            }
        }
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            boolean complete = true;
            for (int c : columns.values()) {
                // A row is complete when every column that maps to a node is non-blank after
                // trimming. Other columns are not checked.
                complete &= !table.cell(r, c).trim().isEmpty();
            }
            if (complete) {
                rows.add(table.row(r));
            }
        }
        GaussianMarginal marginal = null;
        Map<Node, ClosedFormConditional> forms = new LinkedHashMap<>();
        // One unmeasured node switches the whole scoring to the Gaussian marginal, and no closed
        // forms are built.
        if (!unmeasured.isEmpty()) {
            marginal = GaussianMarginal.of(network, columns);
            if (marginal == null) {
                throw new StructureLearningException("The data has no column for " + String.join(", ", unmeasured)
                        + ", and those can be integrated out only in a network of Normal variables");
            }
        } else {
            for (Node node : network.getNodeList()) {
                ClosedFormConditional form = ClosedFormConditional.of(node, network, columns, ranges,
                        rows.isEmpty() ? null : rows.get(0));
                if (form == null) {
                    throw new StructureLearningException("'" + node.getId() + "' has no closed form to score it by");
                }
                forms.put(node, form);
            }
        }
        double total = 0;
        int scored = 0;
        int floored = 0;
        Set<String> mapped = new LinkedHashSet<>();
        Set<String> clamped = new LinkedHashSet<>();
        for (List<String> row : rows) {
            double sum = 0;
            boolean ok = true;
            if (marginal != null) {
                // A null density leaves the row out and counts it as skipped.
                Double density = marginal.logDensity(row);
                ok = density != null;
                sum = ok ? density : 0;
            } else {
                int floors = 0;
                for (ClosedFormConditional form : forms.values()) {
                    try {
                        PiecewiseDensity.Term term = form.logTerm(row, mapped, clamped);
                        sum += term.getValue();
                        floors += term.isFloored() ? 1 : 0;
                    } catch (Exception ex) {
                        ok = false;
                        break;
                    }
                }
                floored += ok ? floors : 0;
            }
            if (ok) {
                total += sum;
                scored++;
            }
        }
        JSONObject out = new JSONObject()
                .put("method", marginal != null ? "gaussianMarginal" : "closedForm")
                .put("rows", table.rowCount())
                .put("scored", scored)
                .put("skipped", table.rowCount() - scored)
                .put("floored", floored)
                .put("mapped", new JSONArray(mapped))
                .put("clamped", new JSONArray(clamped));
        // With nothing scored these keys are left out, which avoids a division by zero.
        if (scored > 0) {
            out.put("logLikelihood", total).put("meanLogLikelihood", total / scored);
        }
        if (marginal != null) {
            out.put("integratedOut", new JSONArray(marginal.latent));
        }
        return out;
    }
}
