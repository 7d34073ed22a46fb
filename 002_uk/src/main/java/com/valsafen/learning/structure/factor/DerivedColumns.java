package com.valsafen.learning.structure.factor;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.utility.NodeIds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which of the columns about to be fitted by a factor analysis are computed
 * from other columns by a declared formula.
 *
 * Each one is pulled out of the fit and put back as a deterministic node
 * (convertToSimulated + linkNodes + expression), fed from the columns it was
 * computed from. Those columns stay in the fit.
 *
 * Only declarations keyed by a column of the data are used. A formula whose
 * column or inputs are renamed when sanitised into node ids can't be written
 * back verbatim, so it stays in the fit too.
 */
public final class DerivedColumns {

    /** Fewest columns that must be left to fit once formulas are taken out. */
    private static final int MIN_FITTED = 3;

    private final List<String> order;
    private final Map<String, List<String>> inputs;
    private final Map<String, String> expressions;
    private final List<String> notes;

    private DerivedColumns(final List<String> order, final Map<String, List<String>> inputs,
            final Map<String, String> expressions, final List<String> notes) {
        this.order = order;
        this.inputs = inputs;
        this.expressions = expressions;
        this.notes = notes;
    }

    /**
     * @param headers  the columns of the data, in file order
     * @param declared declarations keyed by the column of the file
     */
    public static DerivedColumns plan(final List<String> headers,
            final Map<String, DeterministicExpressions.Declaration> declared) {
        List<String> notes = new ArrayList<>();
        // With nothing declared there is nothing to extract, so no note is added and every column
        // stays in the fit.
        if (declared == null || declared.isEmpty()) {
            return new DerivedColumns(Collections.<String>emptyList(), Collections.<String, List<String>>emptyMap(),
                    Collections.<String, String>emptyMap(), notes);
        }
        // Headers and sanitised ids are matched by position, so sanitiseAll is taken to return one
        // id per header in the same order.
        List<String> ids = NodeIds.sanitiseAll(headers);
        Set<String> verbatim = new HashSet<>();
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).equals(ids.get(i))) {
                verbatim.add(headers.get(i));
            }
        }
        Map<String, List<String>> inputs = new LinkedHashMap<>();
        Map<String, String> expressions = new LinkedHashMap<>();
        for (Map.Entry<String, DeterministicExpressions.Declaration> entry : declared.entrySet()) {
            String column = entry.getKey();
            if (!headers.contains(column)) {
                continue; // not a column of this data
            }
            DeterministicExpressions.Declaration declaration = entry.getValue();
            // A partitioned formula depends on a category value, and the fitted model has no node
            // to carry that choice.
            if (declaration.isPartitioned()) {
                notes.add("'" + column + "' stays in the fit: its formula changes with '"
                        + declaration.getPartitionedOn() + "', and a factor model has no node for a category.");
                continue;
            }
            List<String> others = new ArrayList<>(headers);
            // remove(Object) drops only the first equal header, so a duplicated header name could
            // still be offered as an input to itself.
            others.remove(column); // a node cannot be defined from itself
            List<String> used = DeterministicExpressions.referencedNames(declaration.getExpression(), others);
            // A null from referencedNames means the formula names something outside the other
            // columns, which cannot be linked.
            if (used == null) {
                notes.add("'" + column + "' stays in the fit: its formula uses something that is not a column of this data.");
                continue;
            }
            // Both the column and every input it uses must keep their header as node id, because
            // attach names nodes by header and the formula is written back unchanged.
            if (!verbatim.contains(column) || !verbatim.containsAll(used)) {
                notes.add("'" + column + "' stays in the fit: it or one of its inputs is renamed in the model,"
                        + " and the formula names the column.");
                continue;
            }
            inputs.put(column, used);
            expressions.put(column, declaration.getExpression());
        }
        // Order the extracted columns so each comes after the extracted columns it is
        // computed from; those caught in a cycle never become ready and stay in the fit.
        Map<String, Integer> waiting = new HashMap<>();
        Map<String, List<String>> dependants = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : inputs.entrySet()) {
            int count = 0;
            for (String input : entry.getValue()) {
                // Only inputs that are themselves extracted constrain the order; inputs left in
                // the fit exist as nodes before attach runs.
                if (inputs.containsKey(input)) {
                    count++;
                    dependants.computeIfAbsent(input, k -> new ArrayList<>()).add(entry.getKey());
                }
            }
            waiting.put(entry.getKey(), count);
        }
        Deque<String> ready = new ArrayDeque<>();
        for (String column : inputs.keySet()) {
            if (waiting.get(column) == 0) {
                ready.add(column);
            }
        }
        List<String> order = new ArrayList<>();
        while (!ready.isEmpty()) {
            String column = ready.poll();
            order.add(column);
            for (String dependant : dependants.getOrDefault(column, Collections.<String>emptyList())) {
                // Each extracted input of a dependant lowers its count by one; the dependant
                // becomes ready only when all its extracted inputs are already placed in order.
                int left = waiting.merge(dependant, -1, Integer::sum);
                if (left == 0) {
                    ready.add(dependant);
                }
            }
        }
        // Whatever Kahn's pass never reached is part of a cycle or depends on one, and all of them
        // get the same note.
        for (String column : inputs.keySet()) {
            if (!order.contains(column)) {
                notes.add("'" + column + "' stays in the fit: its formula and another compute each other.");
            }
        }
        // Dropping cycle members from both maps keeps inputs, expressions and order covering the
        // same columns.
        inputs.keySet().retainAll(order);
        expressions.keySet().retainAll(order);
        // order is the extracted set after cycle removal, so this counts what stays fitted; with 5
        // headers and 3 extracted only 2 remain and every extraction is dropped, not just enough
        // of them.
        if (headers.size() - order.size() < MIN_FITTED) {
            notes.add("Every declared formula stays in the fit: taking them out would leave fewer than "
                    + MIN_FITTED + " columns to fit.");
            return new DerivedColumns(Collections.<String>emptyList(), Collections.<String, List<String>>emptyMap(),
                    Collections.<String, String>emptyMap(), notes);
        }
        return new DerivedColumns(order, inputs, expressions, notes);
    }

    public List<String> columns() {
        return order;
    }

    public List<String> notes() {
        return notes;
    }

    /** The declared formula for an extracted column, verbatim, or {@code null}. */
    public String expressionOf(final String column) {
        return expressions.get(column);
    }

    /**
     * Puts every extracted column back as a simulated node, linked from the
     * columns it is computed from and given its declared formula.
     *
     * @return the outcomes reported by {@code DeterministicExpressions.apply}
     *         for every attached column, merged
     */
    public Map<String, String> attach(final Network network) throws Exception {
        Map<String, String> outcomes = new LinkedHashMap<>();
        for (String column : order) {
            // Nodes are created in dependency order, so each extracted input already exists when
            // getNode is called for the link.
            Node node = network.createNode(column, column, Node.Type.ContinuousInterval);
            node.convertToSimulated();
            for (String input : inputs.get(column)) {
                Node.linkNodes(network.getNode(input), node);
            }
            // Each column is applied on its own after its links are made, so the formula always
            // finds its parents in place; later outcomes with the same key replace earlier ones.
            outcomes.putAll(DeterministicExpressions.apply(network,
                    Collections.singletonMap(column,
                            DeterministicExpressions.Declaration.of(expressions.get(column)))));
        }
        return outcomes;
    }

}
