package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.model.NodeConfiguration;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.utility.NodeIds;
import com.valsafen.learning.structure.utility.RunFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares a learnt structure for probability learning (EM).
 *
 * <p>Continuous variables whose table is the constant placeholder {@code Arithmetic(0)} are given a
 * {@code Normal(mean, variance)} table with the mean and variance estimated from their data column. Only the
 * placeholder tables change; the arcs are left untouched.
 */
public final class EMStructureTemplates {

    /** {@code Arithmetic(0)}, {@code Arithmetic(0.0)}, {@code Arithmetic( 0 )} and the like. */
    private static final Pattern PLACEHOLDER = Pattern.compile("^Arithmetic\\(\\s*0(\\.0*)?\\s*\\)$");

    private EMStructureTemplates() {
    }

    /** True when {@code node} is continuous and carries the placeholder table {@code Arithmetic(0)}. */
    public static boolean isPlaceholder(Node node) {

        // Only continuous nodes can take the Normal replacement, so other nodes are never
        // placeholders.
        if (!DeterministicExpressions.isContinuous(node)) {
            return false;
        }

        try {
            JSONObject configuration = node.toJson().optJSONObject(NodeConfiguration.Field.configuration.toString());
            JSONObject table = configuration == null ? null : configuration.optJSONObject(NodeConfiguration.Table.table.toString());

            // The table must be of Expression type with exactly one expression; a partitioned
            // table or several expressions are left as they are.
            if (table == null || !NodeConfiguration.TableType.Expression.toString().equals(table.optString(NodeConfiguration.Table.type.toString(), ""))) {
                return false;
            }

            JSONArray expressions = table.optJSONArray(NodeConfiguration.Table.expressions.toString());

            return expressions != null
                    && expressions.length() == 1
                    && PLACEHOLDER.matcher(expressions.optString(0, "").trim()).matches();
        }
        catch (Exception ex) {
            // A node whose JSON cannot be read counts as no placeholder, so it is left unchanged.
            return false;
        }
    }

    /**
     * Gives every placeholder a {@code Normal(mean, variance)} table, with the mean and variance estimated from its
     * data column (mean 0 and variance 1 when none is available). Continuous parents enter the mean with zero slopes.
     *
     * @return the identifiers of the placeholders that received a distribution
     */
    public static List<String> replace(Network network, Path data, String valueSeparator, String missingValue) throws Exception {
        return replace(network, RunFiles.disk(), data, valueSeparator, missingValue);
    }

    /**
     * Nodes are collected before any table is changed, so rewriting one node cannot change whether
     * another counts as a placeholder.
     */
    public static List<String> replace(Network network, RunFiles files, Path data, String valueSeparator, String missingValue) throws Exception {

        List<Node> placeholders = new ArrayList<Node>();
        for (Node node : network.getNodeList()) {
            if (isPlaceholder(node)) {
                placeholders.add(node);
            }
        }

        List<String> replaced = new ArrayList<String>();
        // With no placeholders the data file is never read.
        if (placeholders.isEmpty()) {
            return replaced;
        }

        Map<String, double[]> moments = moments(files, data, valueSeparator, missingValue);

        for (Node node : placeholders) {

            double[] m = moments.get(node.getId());
            double mean = (m == null) ? 0.0 : m[0];
            // A zero or missing variance falls back to 1.0, so a constant column still gets a
            // valid Normal.
            double variance = (m != null && m[1] > 0.0) ? m[1] : 1.0;

            StringBuilder expression = new StringBuilder("Normal(").append(mean);

            for (Node parent : node.getParents()) {
                if (DeterministicExpressions.isContinuous(parent)) {
                    // Zero slopes add the continuous parents to the mean expression without
                    // changing its value, e.g. Normal(5.0+0.0*a,2.0) for parent a.
                    expression.append("+0.0*").append(parent.getId());
                }
            }

            expression.append(",").append(variance).append(")");

            node.setTableFunction(expression.toString());
            replaced.add(node.getId());
        }

        return replaced;
    }

    /** Mean and sample variance of each column with at least two numeric values, read directly from the CSV. */
    private static Map<String, double[]> moments(RunFiles files, Path data, String valueSeparator, String missingValue) throws IOException {

        List<List<String>> table = files.readCsv(data, valueSeparator);
        Map<String, double[]> out = new HashMap<String, double[]>();

        // The header row and at least one data row are needed; with fewer rows every placeholder
        // falls back to mean 0 and variance 1.
        if (table.size() < 2) {
            return out;
        }

        // the csv holds the raw headers; the model addresses its nodes by the sanitised names (NodeIds)
        List<String> headers = new ArrayList<String>();
        for (String h : table.get(0)) {
            headers.add(h.trim());
        }
        // Ids are looked up by column position, so this list must stay in the same order as the
        // headers.
        List<String> ids = NodeIds.sanitiseAll(headers);

        for (int c = 0; c < headers.size(); c++) {

            double sum = 0.0;
            double sumSq = 0.0;
            int n = 0;

            for (List<String> row : table.subList(1, table.size())) {
                // Short rows simply give that column no value; they are not an error.
                if (c >= row.size()) {
                    continue;
                }
                String cell = row.get(c).trim();
                if (cell.isEmpty() || cell.equals(missingValue)) {
                    continue;
                }
                try {
                    double v = Double.parseDouble(cell);
                    if (Double.isFinite(v)) {
                        sum += v;
                        sumSq += v * v;
                        n += 1;
                    }
                }
                catch (NumberFormatException ex) {
                    // not numeric - ignore the cell
                }
            }

            // Sample variance needs at least two values; a column with fewer gets no moments and
            // falls back to the defaults.
            if (n > 1) {
                double mean = sum / n;
                // Variance uses sum of squares, e.g. values 1, 2, 3 give mean 2 and (14 - 12) / 2
                // = 1; rounding below zero is clamped to 0.
                out.put(ids.get(c), new double[]{ mean, Math.max(0.0, (sumSq - n * mean * mean) / (n - 1)) });
            }
        }

        return out;
    }
}
