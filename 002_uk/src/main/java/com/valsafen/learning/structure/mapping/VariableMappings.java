package com.valsafen.learning.structure.mapping;

import com.valsafen.data.table.ColumnInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logic over {@code nodeId -> VariableMapping} choices: seeding defaults from parsed columns,
 * coverage checking against a model document, applying the choices to the model, and detecting
 * discrete-child-of-simulated-parent conflicts.
 *
 * <p>A "slot" is a parent-state combination: discrete parents partition the child's table into
 * one slot per combination, while a simulated parent contributes no slot and appears only in the
 * shared expression.
 */
public final class VariableMappings {

    /**
     * Only these types can be simulated; a mapping of any other type is treated as discrete even
     * if its simulated flag is true.
     */
    private static final List<String> SIMULATABLE_TYPES = Arrays.asList(new String[]{"ContinuousInterval",
            "IntegerInterval"});
    /**
     * Used when a simulated node has no simulated parents.
     */
    static final String DEFAULT_SIMULATED_EXPRESSION = "Normal(0,1)";

    private VariableMappings() {}

    /**
     * A discrete node that has a simulated parent.
     */
    public static final class Conflict {
        private final String child;
        private final String parent;

        Conflict(String child, String parent) {
            this.child = child;
            this.parent = parent;
        }

        public String getChild() {
            return child;
        }

        public String getParent() {
            return parent;
        }

        public String getMessage() {
            return "\u201c" + child + "\u201d must stay discrete, but its parent \u201c" + parent
                    + "\u201d is simulated. A discrete variable can\u2019t have a simulated parent here.";
        }

        /** JSON form of a conflict: its {@code child} and {@code parent} ids. */
        public JSONObject toJson() {
            return new JSONObject().put("child", child).put("parent", parent);
        }
    }

    /**
     * Parses mapping JSON into id-keyed typed values. Entries that are not JSON objects are
     * skipped.
     */
    public static Map<String, VariableMapping> fromJson(JSONObject j) {
        // Keeps the order keySet yields. A null document gives an empty map, and non-object values
        // are skipped.
        Map<String, VariableMapping> out = new LinkedHashMap<>();
        if (j == null) {
            return out;
        }
        for (String key : j.keySet()) {
            JSONObject m = j.optJSONObject(key);
            if (m != null) {
                out.put(key, VariableMapping.fromJson(m));
            }
        }
        return out;
    }

    /**
     * Default mapping for columns that match a node id: numeric columns become simulated
     * {@code ContinuousInterval}; other columns with states become {@code Labelled} with the
     * column's states ({@code simulated} left unstated).
     */
    public static Map<String, VariableMapping> defaults(JSONObject doc, List<ColumnInfo> columns) {
        Set<String> ids = nodeIds(doc);
        Map<String, VariableMapping> out = new LinkedHashMap<>();
        for (ColumnInfo col : columns) {
            // A node id in any network counts as a match.
            if (!ids.contains(col.getName())) {
                continue;
            }
            // Numeric wins over states. A non-numeric column with no states gets no entry, so its
            // node keeps its existing configuration.
            if (col.isNumeric()) {
                out.put(col.getName(), new VariableMapping("ContinuousInterval", Boolean.TRUE, null));
            } else if (col.getStates() != null && !col.getStates().isEmpty()) {
                out.put(col.getName(), new VariableMapping("Labelled", null, col.getStates()));
            }
        }
        return out;
    }

    /**
     * Mapping keys that match no node in the model, in the map's own order.
     */
    public static List<String> unmatched(JSONObject doc, Map<String, VariableMapping> mappings) {
        Set<String> ids = nodeIds(doc);
        List<String> out = new ArrayList<>();
        for (String key : mappings.keySet()) {
            if (!ids.contains(key)) {
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Writes the choices into the model document in place. Mapped nodes get their type,
     * {@code simulated} flag and a fresh table: an {@code Expression} (or {@code Partitioned}
     * when discrete parents give more than one slot) for simulated nodes, or a uniform
     * {@code Manual} table with the node's states for discrete ones. Unmapped, non-simulated
     * nodes whose {@code Manual} table no longer matches their states and parent slots are
     * reset to a uniform {@code Manual} table.
     */
    public static void apply(JSONObject doc, Map<String, VariableMapping> mappings) {
        // Mutates doc. A mapping key applies to the node with that id in every network.
        for (JSONObject net : networks(doc)) {
            JSONArray nodes = net.optJSONArray("nodes");
            if (nodes == null) {
                continue;
            }
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node == null) {
                    continue;
                }
                VariableMapping mapping = mappings.get(node.optString("id", null));
                if (mapping == null) {
                    continue;
                }
                JSONObject configuration = node.optJSONObject("configuration");
                if (configuration == null) {
                    configuration = new JSONObject();
                }

                // Slot structure reads the mappings for mapped parents and the document for the
                // rest, so the result does not depend on node order. Example: discrete parents A
                // with 2 states and B with 3, plus simulated X, give count 6, partitions [A,B] and
                // expression Normal((X)/1,1).
                Slots slots = slots(net, node.optString("id", null), mappings);
                JSONObject table = new JSONObject();
                if (isSimulated(mapping, node)) {
                    // One shared expression per partition slot.
                    JSONArray expressions = new JSONArray();
                    String expression = simulatedExpression(slots.simulatedParents);
                    // Every slot gets the same expression; with count 6 the array holds 6 copies.
                    for (int k = 0; k < slots.count; k++) {
                        expressions.put(expression);
                    }
                    // A single slot means no discrete parents with several states, so no
                    // partitions are written.
                    if (slots.count > 1) {
                        table.put("type", "Partitioned").put("partitions", new JSONArray(slots.partitionParents));
                    } else {
                        table.put("type", "Expression");
                    }
                    table.put("expressions", expressions).put("nptCompiled", false);
                    putType(configuration, mapping.getType());
                    configuration.put("simulated", Boolean.TRUE);
                    // A simulated node carries an expression, not state labels.
                    configuration.remove("states");
                } else {
                    // An empty mapping state list falls back to the node's existing states. Zero
                    // states yields an empty probabilities array.
                    List<?> states = mapping.getStates() != null && !mapping.getStates().isEmpty()
                            ? mapping.getStates() : values(configuration.optJSONArray("states"));
                    int rows = states.size();
                    double uniform = rows == 0 ? 1.0 : 1.0 / rows;
                    // Rows are states and columns are slots. Example: 3 states and 4 slots give 3
                    // rows of 4 values of 1/3.
                    table.put("type", "Manual").put("probabilities", uniformRows(rows, slots.count, uniform)).put("nptCompiled", false);
                    putType(configuration, mapping.getType());
                    configuration.put("simulated", Boolean.FALSE);
                    configuration.put("states", new JSONArray(states));
                }
                configuration.put("table", table);
                node.put("configuration", configuration);
            }

            // Second pass, after all mapped nodes are final: reset unmapped discrete nodes whose
            // manual table shape no longer fits their states and parent slots.
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                // Runs after every mapped node is final, because a child's slot count depends on
                // its parents' final types and states.
                if (node == null || mappings.containsKey(node.optString("id", null)) || isSimulated(null, node)) {
                    continue;
                }
                JSONObject configuration = node.optJSONObject("configuration");
                JSONObject table = configuration == null ? null : configuration.optJSONObject("table");
                // Only a table with a missing, falsy or "Manual" type is checked; other table
                // types are left alone.
                if (table == null || (truthy(table.opt("type")) && !"Manual".equals(table.opt("type")))) {
                    continue;
                }
                JSONArray probabilities = table.optJSONArray("probabilities");
                if (probabilities == null) {
                    continue;
                }
                List<?> states = values(configuration.optJSONArray("states"));
                // Skipping empty states also keeps the 1.0 / states.size() below from dividing by
                // zero.
                if (states.isEmpty()) {
                    continue;
                }
                int columns = slots(net, node.optString("id", null), mappings).count;
                JSONArray first = probabilities.optJSONArray(0);
                // Width is taken from the first row only. Example: 2 states, and a parent remapped
                // from 2 to 3 states, give columns 3 against width 2, so the table becomes 2 rows
                // of 3 values of 0.5.
                int width = first == null ? 0 : first.length();
                if (probabilities.length() != states.size() || width != columns) {
                    table.put("type", "Manual")
                            .put("probabilities", uniformRows(states.size(), columns, 1.0 / states.size()))
                            .put("nptCompiled", false);
                }
            }
        }
    }

    /**
     * Reports links whose child is discrete while its parent is simulated, using only the
     * nodes' existing configuration.
     */
    public static List<Conflict> conflicts(JSONObject doc) {
        // An empty map means every node is judged only by its configuration.
        return conflicts(doc, new HashMap<>());
    }

    /** As {@link #conflicts(JSONObject)}, but a node's mapping, when present, decides whether it is simulated. */
    public static List<Conflict> conflicts(JSONObject doc, Map<String, VariableMapping> mappings) {
        List<Conflict> out = new ArrayList<>();
        for (JSONObject net : networks(doc)) {
            Map<String, JSONObject> byId = byId(net);
            JSONArray links = net.optJSONArray("links");
            if (links == null) continue;
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link == null) continue;
                String child = link.optString("child", null), parent = link.optString("parent", null);
                // A link whose child or parent id is not found counts as non-simulated on that
                // side.
                if (!isSimulated(mappings.get(child), byId.get(child)) && isSimulated(mappings.get(parent), byId.get(parent)))
                    out.add(new Conflict(child, parent));
            }
        }
        return out;
    }

    /**
     * Lists the ids of nodes configured as Ranked or DiscreteReal, or with a simulatable type that
     * is not flagged simulated. Reads configuration only, not mappings.
     */
    public static List<String> learningIncompatible(JSONObject doc) {
        List<String> out = new ArrayList<>();
        for (JSONObject net : networks(doc)) {
            JSONArray nodes = net.optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i), cfg = node == null ? null : node.optJSONObject("configuration");
                Object t = cfg == null ? null : cfg.opt("type");
                boolean sim = cfg != null && truthy(cfg.opt("simulated"));
                if ("Ranked".equals(t) || "DiscreteReal".equals(t) || (SIMULATABLE_TYPES.contains(t) && !sim))
                    out.add(node.optString("id", null));
            }
        }
        return out;
    }

    /**
     * Slot structure for one child: how many parent-state combinations its table carries
     * ({@code count}), the discrete parents used as {@code partitions}, and the simulated
     * parents folded into the {@link #simulatedExpression}.
     */
    private static final class Slots {
        /**
         * The empty product is 1, so a node with no discrete parents has one slot.
         */
        int count = 1;
        final List<String> partitionParents = new ArrayList<>();
        final List<String> simulatedParents = new ArrayList<>();
    }

    private static Slots slots(JSONObject net, String nodeId, Map<String, VariableMapping> mappings) {
        Slots s = new Slots();
        Map<String, JSONObject> byId = byId(net);
        JSONArray links = net.optJSONArray("links");
        if (links == null) {
            return s;
        }
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null || !Objects.equals(link.optString("child", null), nodeId)) {
                continue;
            }
            String parentId = link.optString("parent", null);
            JSONObject parent = byId.get(parentId);
            VariableMapping parentMapping = mappings.get(parentId);
            if (isSimulated(parentMapping, parent)) {
                s.simulatedParents.add(parentId);
            } else {
                s.partitionParents.add(parentId);
                // stateCount never returns less than 1, so a parent without states cannot zero the
                // product.
                s.count *= stateCount(parentMapping, parent);
            }
        }
        return s;
    }

    /**
     * With a mapping: simulated when its type is simulatable and {@code simulated} is not
     * explicitly {@code false}. Without one, reads the node's {@code configuration.simulated}.
     */
    private static boolean isSimulated(VariableMapping mapping, JSONObject node) {
        if (mapping != null) {
            // An unstated simulated flag (null) counts as simulated for a simulatable type; only
            // an explicit false turns it off.
            return SIMULATABLE_TYPES.contains(mapping.getType()) && !Boolean.FALSE.equals(mapping.getSimulated());
        }
        JSONObject cfg = node == null ? null : node.optJSONObject("configuration");
        return cfg != null && truthy(cfg.opt("simulated"));
    }

    /** State count: from the mapping when present, else from the node's existing states. */
    private static int stateCount(VariableMapping mapping, JSONObject node) {
        int n;
        // Non-empty mapping states take precedence; an empty list falls back to the node's
        // existing states, as apply does.
        if (mapping != null && mapping.getStates() != null && !mapping.getStates().isEmpty()) {
            n = mapping.getStates().size();
        } else {
            JSONObject cfg = node == null ? null : node.optJSONObject("configuration");
            JSONArray states = cfg == null ? null : cfg.optJSONArray("states");
            n = states == null ? 1 : states.length();
        }
        return Math.max(n, 1);
    }

    /** One shared expression for every slot; Normal with the mean of any simulated parents. */
    static String simulatedExpression(List<String> simulatedParents) {
        if (simulatedParents.isEmpty()) {
            return DEFAULT_SIMULATED_EXPRESSION;
        }
        // Ids are used verbatim. Example: [A, B] gives Normal((A+B)/2,1).
        return "Normal((" + String.join("+", simulatedParents) + ")/" + simulatedParents.size() + ",1)";
    }

    private static JSONArray uniformRows(int rows, int columns, double value) {
        JSONArray out = new JSONArray();
        for (int r = 0; r < rows; r++) {
            JSONArray row = new JSONArray();
            for (int c = 0; c < columns; c++) {
                row.put(value);
            }
            out.put(row);
        }
        return out;
    }

    private static void putType(JSONObject configuration, String type) {
        // A null type removes any existing type instead of keeping it.
        if (type == null) {
            configuration.remove("type");
        } else {
            configuration.put("type", type);
        }
    }

    private static List<JSONObject> networks(JSONObject doc) {
        // doc must be non-null. A missing model or networks gives an empty list, and non-object
        // entries are skipped.
        JSONObject model = doc.optJSONObject("model");
        JSONArray networks = model == null ? null : model.optJSONArray("networks");
        if (networks == null) {
            return Collections.emptyList();
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < networks.length(); i++) {
            JSONObject net = networks.optJSONObject(i);
            if (net != null) {
                out.add(net);
            }
        }
        return out;
    }

    private static Map<String, JSONObject> byId(JSONObject net) {
        Map<String, JSONObject> out = new HashMap<>();
        JSONArray nodes = net.optJSONArray("nodes");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node != null) {
                    // If ids repeat, the last node wins. A node without an id is stored under the
                    // null key.
                    out.put(node.optString("id", null), node);
                }
            }
        }
        return out;
    }

    private static Set<String> nodeIds(JSONObject doc) {
        Set<String> ids = new HashSet<>();
        for (JSONObject net : networks(doc)) {
            ids.addAll(byId(net).keySet());
        }
        return ids;
    }

    private static List<Object> values(JSONArray a) {
        List<Object> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                // Elements are kept raw, including JSONObject.NULL.
                out.add(a.get(i));
            }
        }
        return out;
    }

    /**
     * Loosely truthy: null, JSON null, false, 0, NaN and "" are false. Any other string, including
     * "false", and any object or array are true.
     */
    private static boolean truthy(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d != 0.0 && !Double.isNaN(d);
        }
        if (v instanceof String) {
            return !((String) v).isEmpty();
        }
        return true;
    }
}
