package com.valsafen.learning.structure.regression;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Formulas declared for columns that are calculated from other columns, the
 * {@code deterministicExpressions} option: {@code {column: "expression"}}, or
 * {@code {column: {partitionedOn, byState: {state: "expression"}}}} for a formula that changes with
 * a category. A formula is written into a model as the node's table, {@code Arithmetic(formula)}.
 */
public final class DeterministicExpressions {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private DeterministicExpressions() {
    }

    /** One column's declared formula. */
    public static final class Declaration {
        private final String expression;
        private final String partitionedOn;
        private final Map<String, String> byState;

        private Declaration(String expression, String partitionedOn, Map<String, String> byState) {
            this.expression = expression;
            this.partitionedOn = partitionedOn;
            this.byState = byState;
        }

        public static Declaration of(String expression) {
            return new Declaration(expression, null, null);
        }

        public boolean isPartitioned() {
            return partitionedOn != null;
        }

        /** The category the formula changes with, or null. */
        public String getPartitionedOn() {
            return partitionedOn;
        }

        /** The formula; null for a partitioned one. */
        public String getExpression() {
            return expression;
        }

        /** The formula for each state of the category, for a partitioned one. */
        public Map<String, String> getByState() {
            return byState;
        }
    }

    /** The declarations in the option; empty when it is null. */
    public static Map<String, Declaration> parse(JSONObject json) {
        Map<String, Declaration> out = new LinkedHashMap<>();
        for (String column : json == null ? new LinkedHashSet<String>() : json.keySet()) {
            JSONObject partitioned = json.optJSONObject(column);
            // A value that is not an object is read as a plain formula. A partitioned entry
            // without partitionedOn makes getString throw JSONException, while a missing byState
            // gives an empty map.
            if (partitioned == null) {
                out.put(column, Declaration.of(json.getString(column)));
                continue;
            }
            Map<String, String> byState = new LinkedHashMap<>();
            JSONObject states = partitioned.optJSONObject("byState");
            for (String state : states == null ? new LinkedHashSet<String>() : states.keySet()) {
                byState.put(state, states.getString(state));
            }
            out.put(column, new Declaration(null, partitioned.getString("partitionedOn"), byState));
        }
        return out;
    }

    /** Whether the node holds a number rather than a category. */
    public static boolean isContinuous(Node node) {
        return NodeRole.of(node) == NodeRole.CONTINUOUS;
    }

    /**
     * The names a formula uses, in order of first use, drawn from {@code names}; null when it uses a
     * name that is neither one of them nor a function.
     */
    public static List<String> referencedNames(String expression, List<String> names) {
        Set<String> used = new LinkedHashSet<>();
        // A null formula uses no names and gives an empty list. It never gives null.
        Matcher m = NAME.matcher(expression == null ? "" : expression);
        while (m.find()) {
            // A match that directly follows a digit is skipped. For example, in "1e5" the regex
            // finds "e5".
            if (m.start() > 0 && Character.isDigit(expression.charAt(m.start() - 1))) {
                continue; // the exponent of a number such as 1e5
            }
            // A name is taken as a function when the next non-space character is "(". For example,
            // with names [X], "2*X + log(Y)" gives null because Y is not a function, while with
            // [X, Y] it gives [X, Y].
            boolean function = expression.substring(m.end()).trim().startsWith("(");
            if (names.contains(m.group())) {
                used.add(m.group());
            } else if (!function) {
                return null;
            }
        }
        return new ArrayList<>(used);
    }

    /**
     * Writes each declared formula into its node as {@code Arithmetic(formula)}, making the node
     * simulated. A formula is written only when its node is numeric and every name it uses is a
     * parent of the node.
     *
     * @return per column, {@code "set to ..."} when written, otherwise {@code "not applied: ..."}
     */
    public static Map<String, String> apply(Network network, Map<String, Declaration> declared) {
        Map<String, String> outcomes = new LinkedHashMap<>();
        // Every declared column gets exactly one outcome. The checks run in order: missing node,
        // partitioned, not numeric, non-parent names.
        for (Map.Entry<String, Declaration> entry : declared.entrySet()) {
            String column = entry.getKey();
            Declaration declaration = entry.getValue();
            Node node = network.getNode(column);
            if (node == null) {
                outcomes.put(column, "not applied: the model has no variable '" + column + "'");
                continue;
            }
            if (declaration.isPartitioned()) {
                outcomes.put(column, "not applied: it changes with '" + declaration.getPartitionedOn()
                        + "', and only a single formula is written");
                continue;
            }
            if (!isContinuous(node)) {
                outcomes.put(column, "not applied: '" + column + "' is not numeric");
                continue;
            }
            List<String> parents = new ArrayList<>();
            for (Node parent : node.getParents()) {
                parents.add(parent.getId());
            }
            List<String> used = referencedNames(declaration.getExpression(), parents);
            if (used == null) {
                outcomes.put(column, "not applied: its formula uses a variable that is not a parent of '" + column + "'");
                continue;
            }
            String table = "Arithmetic(" + declaration.getExpression() + ")";
            // A failure here is reported as this column's outcome, so the remaining formulas are
            // still applied.
            try {
                if (!node.isSimulated()) {
                    node.convertToSimulated();
                }
                node.setTableFunction(table);
                outcomes.put(column, "set to " + table);
            } catch (Exception ex) {
                outcomes.put(column, "not applied: " + ex.getMessage());
            }
        }
        return outcomes;
    }
}
