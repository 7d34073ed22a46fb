/*
 * Converts a node's configuration between the JSON format and the program's node. Reading happens
 * in two steps: readStatesAndVariables sets the simulation flag, the states and the expression
 * variables, and readTable builds a manual, partitioned or expression table once the node's
 * parents are linked. toJson writes the type, flags, state labels, variables and table back. It
 * adds probability rows for manual tables always, and for other tables only when asked and the
 * node is not simulated. The enum constants' names are the JSON keys and table type values.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.exception.NodeException;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * A node's configuration in the JSON format:
 * <pre>{type, simulated, input, output, states: [...], variables: [{name, value}],
 *  table: {type: Manual|Expression|Partitioned, probabilities, expressions, partitions}}</pre>
 * A manual table's {@code probabilities} hold one row per state and one column per combination of
 * parent states, parents in the order of the network's links with the last parent varying fastest;
 * each column is normalised to sum to one.
 */
public final class NodeConfiguration {

    /** Members of a configuration. */
    public enum Field {
        configuration, type, simulated, input, output, states, variables, table
    }

    /** Members of a table. */
    public enum Table {
        table, type, probabilities, expressions, partitions
    }

    /** The ways a table is defined. */
    public enum TableType {
        Manual, Expression, Partitioned
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private NodeConfiguration() {
    }

    /** Sets a new node's states and expression variables from its configuration. */
    static void readStatesAndVariables(Node node, JSONObject config) throws NodeException {
        boolean simulated = config.optBoolean(Field.simulated.toString(), false);
        JSONArray states = config.optJSONArray(Field.states.toString());
        // Converting must come before setStates, because convertToSimulated replaces the states
        // with its three starting intervals and would overwrite any states set earlier.
        if (simulated) {
            node.convertToSimulated();
        }
        if (states != null && states.length() > 0) {
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < states.length(); i++) {
                labels.add(Model.label(states.get(i)));
            }
            node.setStates(labels);
        }
        JSONArray variables = config.optJSONArray(Field.variables.toString());
        // A missing variables array gives zero passes.
        for (int i = 0; variables != null && i < variables.length(); i++) {
            JSONObject v = variables.getJSONObject(i);
            try {
                // A variable without a string name or a numeric value throws here and is reported
                // as a NodeException naming the variable's JSON.
                node.getLogicNode().addExpressionVariable(v.getString("name"), v.getDouble("value"), true);
            } catch (Exception ex) {
                throw new NodeException("Invalid variable of " + node.getId() + ": " + v + " (" + ex.getMessage() + ")", ex);
            }
        }
    }

    /** Sets the node's table; its parents must be linked already. */
    static void readTable(Node node, JSONObject table) throws NodeException {
        // A null table leaves whatever table the node already has.
        if (table == null) {
            return;
        }
        ExtendedNode en = node.getLogicNode();
        // A table without a type is read as an Expression table.
        String type = table.optString(Table.type.toString(), TableType.Expression.toString());
        try {
            if (TableType.Manual.toString().equals(type)) {
                // These are the parents linked inside the core network only, so parents from other
                // networks add no columns.
                List<?> parents = node.getNetwork().getLogicNetwork().getParentNodes(en);
                JSONArray probs = table.getJSONArray(Table.probabilities.toString());
                int states = en.getExtendedStates().size();
                // The column count is the product of the parents' state counts, e.g. parents with
                // 2 and 3 states give 6 columns; with no parents it stays 1.
                int columns = 1;
                for (Object p : parents) {
                    columns *= ((ExtendedNode) p).getExtendedStates().size();
                }
                if (probs.length() != states) {
                    throw new NodeException("The table of " + node.getId() + " has " + probs.length()
                            + " rows; it needs one per state (" + states + ")");
                }
                // Indexed column first, so JSON row r and column c land in npt[c][r], and each
                // inner array holds one parent combination's values over all states.
                double[][] npt = new double[columns][states];
                for (int r = 0; r < states; r++) {
                    JSONArray row = probs.getJSONArray(r);
                    if (row.length() != columns) {
                        throw new NodeException("Row " + (r + 1) + " of the table of " + node.getId() + " has "
                                + row.length() + " columns; it needs one per combination of parent states (" + columns + ")");
                    }
                    for (int c = 0; c < columns; c++) {
                        npt[c][r] = row.getDouble(c);
                        // Written as !(x >= 0) so that NaN, which fails every comparison, is
                        // refused along with negatives; infinities are checked separately. A
                        // non-numeric cell makes getDouble throw, which is wrapped below.
                        if (!(npt[c][r] >= 0) || Double.isInfinite(npt[c][r])) {
                            throw new NodeException("The table of " + node.getId() + " holds " + row.get(c)
                                    + "; probabilities must be finite and not negative");
                        }
                    }
                }
                // With no parents there is exactly one column, passed as a one-dimensional array.
                if (parents.isEmpty()) {
                    en.setNPT(npt[0]);
                } else {
                    en.setNPT(npt, new ArrayList<>(parents));
                }
            } else if (TableType.Partitioned.toString().equals(type)) {
                // Partition ids are looked up in the node's own network and must be among its
                // parents; the expression count must equal the product of their state counts, e.g.
                // partitions with 2 and 2 states need 4 expressions.
                JSONArray ids = table.getJSONArray(Table.partitions.toString());
                List<ExtendedNode> partitions = new ArrayList<>();
                int combinations = 1;
                for (int i = 0; i < ids.length(); i++) {
                    Node p = node.getNetwork().getNode(ids.getString(i));
                    if (p == null || !node.getParents().contains(p)) {
                        throw new NodeException("Partition " + ids.get(i) + " of " + node.getId() + " is not one of its parents");
                    }
                    partitions.add(p.getLogicNode());
                    combinations *= p.getLogicNode().getExtendedStates().size();
                }
                List<ExtendedNodeFunction> functions = parse(node, table.getJSONArray(Table.expressions.toString()));
                if (functions.size() != combinations) {
                    throw new NodeException("Node " + node.getId() + " has " + functions.size()
                            + " partitioned expressions; it needs one per combination of partition states (" + combinations + ")");
                }
                // Set only after the count check, so a mismatched table leaves the node's
                // partitions and expressions unchanged.
                en.setPartitionedExpressionModelNodes(partitions);
                en.setPartitionedExpressions(functions);
                en.setNptReCalcRequired(true);
            } else if (TableType.Expression.toString().equals(type)) {
                List<ExtendedNodeFunction> functions = parse(node, table.getJSONArray(Table.expressions.toString()));
                // An empty array is refused; expressions after the first are ignored.
                if (functions.isEmpty()) {
                    throw new NodeException("Node " + node.getId() + " has an expression table without an expression");
                }
                en.setExpression(functions.get(0));
                en.setNptReCalcRequired(true);
            } else {
                throw new NodeException("Unknown table type of " + node.getId() + ": " + type);
            }
        } catch (NodeException ex) {
            // Passed on as is, so the generic catch below does not wrap an already worded message
            // a second time.
            throw ex;
        } catch (Exception ex) {
            throw new NodeException("Invalid table of " + node.getId() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Parses in order and stops at the first expression that fails, reporting it with the node's
     * id; a non-string element fails the same way.
     */
    private static List<ExtendedNodeFunction> parse(Node node, JSONArray expressions) throws NodeException {
        List<ExtendedNodeFunction> out = new ArrayList<>();
        for (int i = 0; i < expressions.length(); i++) {
            try {
                out.add(ExpressionParser.parseFunctionFromString(expressions.getString(i), null, false));
            } catch (Exception ex) {
                throw new NodeException("Invalid expression of " + node.getId() + ": " + expressions.opt(i) + " (" + ex.getMessage() + ")", ex);
            }
        }
        return out;
    }

    /** The node's configuration; with {@code keepTables} an expression node's cached table is added. */
    static JSONObject toJson(Node node, boolean keepTables) {
        ExtendedNode en = node.getLogicNode();
        JSONObject c = new JSONObject().put(Field.type.toString(), node.getType().toString());
        // The simulated, input and output flags are written only when true, so an absent key means
        // false, matching the false default readStatesAndVariables uses for simulated.
        if (node.isSimulated()) {
            c.put(Field.simulated.toString(), true);
        }
        if (en.isConnectableInputNode()) {
            c.put(Field.input.toString(), true);
        }
        if (en.isConnectableOutputNode()) {
            c.put(Field.output.toString(), true);
        }
        JSONArray states = new JSONArray();
        node.getStates().forEach(s -> states.put(s.getLabel()));
        c.put(Field.states.toString(), states);
        JSONArray variables = new JSONArray();
        for (Object o : en.getExpressionVariables().getVariables()) {
            Variable v = (Variable) o;
            variables.put(new JSONObject().put("name", v.getName()).put("value", v.getDefaultValue()));
        }
        // The variables key is left out when the node has none.
        if (variables.length() > 0) {
            c.put(Field.variables.toString(), variables);
        }
        JSONObject table = new JSONObject();
        int mode = en.getFunctionMode();
        // An expression mode with a null expression, or a partitioned mode with null expressions,
        // falls through to Manual.
        if (mode == ExtendedNode.EDITABLE_NODE_FUNCTION && en.getExpression() != null) {
            table.put(Table.type.toString(), TableType.Expression.toString())
                    .put(Table.expressions.toString(), new JSONArray().put(en.getExpression().toString()));
        } else if (mode == ExtendedNode.EDITABLE_PARENT_STATE_FUNCTIONS && en.getPartitionedExpressions() != null) {
            JSONArray partitions = new JSONArray();
            for (Object p : en.getPartitionedExpressionModelNodes()) {
                partitions.put(((ExtendedNode) p).getConnNodeId());
            }
            JSONArray expressions = new JSONArray();
            for (Object f : en.getPartitionedExpressions()) {
                expressions.put(f.toString());
            }
            table.put(Table.type.toString(), TableType.Partitioned.toString())
                    .put(Table.partitions.toString(), partitions).put(Table.expressions.toString(), expressions);
        } else {
            // A manual table has no other definition, so its probabilities are always written
            // whatever the caller asked.
            table.put(Table.type.toString(), TableType.Manual.toString());
            keepTables = true;
        }
        // Simulated nodes never get probabilities.
        if (keepTables && !node.isSimulated()) {
            try {
                float[][] npt = en.getNPT();
                JSONArray rows = new JSONArray();
                for (float[] row : npt) {
                    JSONArray r = new JSONArray();
                    for (float v : row) {
                        // Going through Float.toString gives the float's shortest decimal, e.g.
                        // 0.1f is written as 0.1 instead of 0.10000000149011612, which widening
                        // the float directly would give.
                        r.put(Double.parseDouble(Float.toString(v)));
                    }
                    rows.put(r);
                }
                table.put(Table.probabilities.toString(), rows);
            } catch (Exception ex) {
                // a table the core cannot give (never built, or too large) is left out
            }
        }
        return c.put(Field.table.toString(), table);
    }
}
