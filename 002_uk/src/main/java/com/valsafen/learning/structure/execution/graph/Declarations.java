package com.valsafen.learning.structure.execution.graph;

import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.IdentityTerm;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.JsRecord;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;
import com.valsafen.learning.structure.execution.graph.node.ValidationDataNode;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@code dataSource} that declared relations merges them into every structure learning fed by
 * it: declared edges become required directed connections, edges from other columns INTO a
 * calculated child are forbidden, and the identity expressions are passed on as
 * {@code deterministicExpressions} where the mechanism type takes them.
 *
 * <p>The {@code inheritDeterministic=false} option opts a node out.
 */
public final class Declarations {

    private Declarations() {
    }

    /** Mechanism types that take declared relations. */
    static final Set<String> DECLARED_TO = new HashSet<String>(Arrays.asList(
            "discreteStructureDiscovery",
            "nonGaussianDiscovery",
            "regressionStructureDiscovery",
            "regressionParameterLearning",
            "latentFactorDiscovery",
            "emParameterLearning"
    ));

    /** The option under which user knowledge overridden by a declaration is reported. */
    public static final String OVERRIDDEN_OPTION = "declarationOverrides";

    /** A dataSource's declared relations in the shapes they enter structure learning in. */
    public static final class Declared {
        final List<DeterministicIdentity> identities;
        final List<PartitionedIdentity> partitioned;
        final List<RatioRelation> ratios;
        /** The declared columns; the fallback universe when the consumer's columns are unknown. */
        final List<String> columns;

        public Declared(List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned,
                        List<RatioRelation> ratios, List<String> columns) {
            this.identities = identities;
            this.partitioned = partitioned;
            this.ratios = ratios;
            this.columns = columns;
        }

        public static Declared none() {
            return new Declared(
                    Collections.<DeterministicIdentity>emptyList(),
                    Collections.<PartitionedIdentity>emptyList(),
                    Collections.<RatioRelation>emptyList(),
                    Collections.<String>emptyList());
        }

        boolean isEmpty() {
            return identities.isEmpty() && partitioned.isEmpty() && ratios.isEmpty();
        }

        public List<DeterministicIdentity> getIdentities() {
            return identities;
        }

        public List<PartitionedIdentity> getPartitioned() {
            return partitioned;
        }

        public List<RatioRelation> getRatios() {
            return ratios;
        }
    }

    /** True when {@link #apply} may fire for this node: a declared-to type not opted out. */
    public static boolean takesDeclaration(GraphNode node) {
        return DECLARED_TO.contains(node.getSubType())
                && !Boolean.FALSE.equals(node.getOptionsJson().opt("inheritDeterministic"));
    }

    /** The first declaring data node walking the {@code dataSource} chain from a node label. */
    public static DataSourceNode declarerOf(GraphExecutionContext ctx, String dataLabel) {
        Set<String> seen = new HashSet<String>();
        GraphNode current = ctx.getNode(dataLabel);
        while (current instanceof DataSourceNode && seen.add(current.getLabel().toLowerCase())) {
            DataSourceNode data = (DataSourceNode) current;
            if (Boolean.FALSE.equals(data.getDeclare())) {
                return null;   // declare=false opts the whole lineage out
            }
            if (data.declares()) {
                return data;
            }
            if (data instanceof ValidationDataNode
                    && !((ValidationDataNode) data).getDataSource().isEmpty()) {
                current = ctx.getNode(((ValidationDataNode) data).getDataSource());
            } else if (data instanceof PreparedDataNode) {
                current = ctx.getNode(((PreparedDataNode) data).getDataSource());
            } else {
                return null;   // any other source: nothing declared
            }
        }
        return null;
    }

    /**
     * Inject declarations into the mechanism's knowledge before it validates and runs. Returns the
     * (re-parsed and node-adopted) options that will execute, or null when nothing applied.
     */
    public static JSONObject apply(GraphNode node, GraphExecutionContext ctx) {
        if (!takesDeclaration(node)) {
            return null;
        }
        JSONObject options = node.getOptionsJson();
        String dataLabel = options.optString("dataSource", "");
        DataSourceNode declarer = declarerOf(ctx, dataLabel);
        if (declarer == null) {
            return null;
        }
        Declared found;
        List<String> consumerColumns;
        try {
            found = declarer.declaredRelations(ctx);
            GraphNode data = ctx.getNode(dataLabel);
            consumerColumns = data instanceof DataSourceNode
                    ? ((DataSourceNode) data).outputHeaders(ctx) : null;
        } catch (Exception ex) {
            // The source cannot be read: apply nothing.
            return null;
        }
        if (found.isEmpty()) {
            return null;
        }
        JSONObject augmented = augment(node.getSubType(), options, found, consumerColumns);
        node.reparseOptions(augmented);
        return augmented;
    }

    /**
     * The mechanism-type-specific knowledge merge; returns a copy of the options and leaves the
     * given ones untouched.
     */
    static JSONObject augment(String type, JSONObject options, Declared found, List<String> consumerColumns) {
        List<String> columns = columnsFor(found, consumerColumns);
        Set<String> present = new HashSet<String>(columns);
        Pairs declared = pairs(found, consumerColumns);
        List<String[]> directed = declared.directed;
        List<String[]> forbiddenDirected = declared.forbiddenDirected;

        // Expressions for the declared children whose inputs are all present.
        JsRecord<Object> expressions = new JsRecord<Object>();
        for (DeterministicIdentity id : found.identities) {
            if (id.getNodeExpression() != null && present.contains(id.getChild())) {
                boolean all = true;
                for (IdentityTerm t : id.getTerms()) {
                    all = all && present.contains(t.getColumn());
                }
                if (all) {
                    expressions.put(id.getChild(), id.getNodeExpression());
                }
            }
        }
        for (PartitionedIdentity p : found.partitioned) {
            List<String> parents = new ArrayList<String>(p.getTerms());
            parents.add(p.getPartitionColumn());
            if (present.contains(p.getChild()) && present.containsAll(parents)) {
                JsRecord<String> byState = Identities.partitionedNodeExpressions(p);
                if (byState != null) {
                    JSONObject states = new JSONObject();
                    for (Map.Entry<String, String> e : byState.entries()) {
                        states.put(e.getKey(), e.getValue());
                    }
                    expressions.put(p.getChild(), new JSONObject()
                            .put("partitionedOn", p.getPartitionColumn()).put("byState", states));
                }
            }
        }
        for (RatioRelation r : found.ratios) {
            if (present.contains(r.getChild()) && present.contains(r.getNumerator())
                    && present.contains(r.getDenominator())) {
                expressions.put(r.getChild(), r.getNodeExpression());
            }
        }

        JSONObject out = new JSONObject(options.toString());
        if (type.equals("discreteStructureDiscovery") || type.equals("nonGaussianDiscovery")) {
            JSONObject k = out.has("knowledge") ? out.getJSONObject("knowledge") : new JSONObject();
            k.put("connectionsDirected", pairsJson(acyclic(
                    union(pairs(k.optJSONArray("connectionsDirected")), directed))));
            k.put("connectionsForbiddenDirected", pairsJson(
                    union(pairs(k.optJSONArray("connectionsForbiddenDirected")), forbiddenDirected)));
            JSONArray undirected = k.optJSONArray("connectionsUndirected");
            if (undirected != null && undirected.length() > 0) {
                // Undirected user pairs forbidden in either direction by a declaration are dropped
                // and reported under OVERRIDDEN_OPTION.
                Map<String, String> forbids = new HashMap<String, String>();
                for (String[] f : forbiddenDirected) {
                    forbids.put(f[0] + "\u0000" + f[1], f[1]);
                    forbids.put(f[1] + "\u0000" + f[0], f[1]);
                }
                List<String[]> kept = new ArrayList<String[]>();
                JSONArray overridden = new JSONArray();
                for (String[] pair : pairs(undirected)) {
                    String calculated = forbids.get(pair[0] + "\u0000" + pair[1]);
                    if (calculated == null) {
                        kept.add(pair);
                    } else {
                        overridden.put("connectionsUndirected: " + pair[0] + " - " + pair[1]
                                + " (the data declares " + calculated + " as calculated from other columns)");
                    }
                }
                if (overridden.length() > 0) {
                    out.put(Declarations.OVERRIDDEN_OPTION, overridden);
                }
                if (kept.isEmpty()) {
                    k.remove("connectionsUndirected");
                } else {
                    k.put("connectionsUndirected", pairsJson(kept));
                }
            }
            out.put("knowledge", k);
        } else if (type.equals("regressionStructureDiscovery")) {
            JSONObject k = out.has("knowledge") ? out.getJSONObject("knowledge") : new JSONObject();
            k.put("connectionsDirected", objectPairsJson(acyclic(
                    union(objectPairs(k.optJSONArray("connectionsDirected")), directed))));
            k.put("connectionsForbiddenDirected", objectPairsJson(
                    union(objectPairs(k.optJSONArray("connectionsForbiddenDirected")), forbiddenDirected)));
            out.put("knowledge", k);
            if (!expressions.isEmpty()) {
                out.put("deterministicExpressions", expressionsJson(expressions));
            }
        } else if (!expressions.isEmpty()) {
            out.put("deterministicExpressions", expressionsJson(expressions));
        }
        return out;
    }

    /** Directed and forbidden-directed pairs derived from the declarations. */
    public static final class Pairs {
        final List<String[]> directed;
        final List<String[]> forbiddenDirected;

        Pairs(List<String[]> directed, List<String[]> forbiddenDirected) {
            this.directed = directed;
            this.forbiddenDirected = forbiddenDirected;
        }

        public List<String[]> getDirected() {
            return directed;
        }

        public List<String[]> getForbiddenDirected() {
            return forbiddenDirected;
        }
    }

    /**
     * The consumer's own columns when known; otherwise the declared columns, or else every
     * declared member.
     */
    private static List<String> columnsFor(Declared found, List<String> consumerColumns) {
        return consumerColumns != null && !consumerColumns.isEmpty()
                ? consumerColumns : !found.columns.isEmpty() ? found.columns : members(found);
    }

    public static Pairs pairs(Declared found, List<String> consumerColumns) {
        List<String> columns = columnsFor(found, consumerColumns);
        Set<String> present = new HashSet<String>(columns);
        Identities.Constraints c = Identities.identityConstraints(found.identities, columns,
                present::contains);
        List<String[]> directed = new ArrayList<String[]>(c.getDirected());
        List<String[]> forbiddenDirected = new ArrayList<String[]>(c.getForbiddenDirected());
        for (PartitionedIdentity p : found.partitioned) {
            List<String> parents = new ArrayList<String>(p.getTerms());
            parents.add(p.getPartitionColumn());
            addSubject(p.getChild(), parents, columns, present, directed, forbiddenDirected);
        }
        for (RatioRelation r : found.ratios) {
            addSubject(r.getChild(), Arrays.asList(r.getNumerator(), r.getDenominator()),
                    columns, present, directed, forbiddenDirected);
        }
        return new Pairs(directed, forbiddenDirected);
    }

    private static void addSubject(String child, List<String> parents, List<String> columns,
                                   Set<String> present, List<String[]> directed,
                                   List<String[]> forbiddenDirected) {
        if (!present.contains(child) || !present.containsAll(parents)) {
            return;
        }
        for (String term : parents) {
            directed.add(new String[]{term, child});
        }
        Set<String> allowed = new HashSet<String>(parents);
        for (String other : columns) {
            if (!other.equals(child) && !allowed.contains(other)) {
                forbiddenDirected.add(new String[]{other, child});
            }
        }
    }

    /**
     * Maps each calculated child present in the columns to its inputs. Relations are admitted in
     * order; one that would close a loop over those already admitted is skipped, as is a subject
     * missing from the columns.
     */
    public static Map<String, List<String>> calculatedFrom(Declared found, List<String> columns) {
        Set<String> present = new HashSet<String>(columns);
        List<Map.Entry<String, List<String>>> relations = new ArrayList<Map.Entry<String, List<String>>>();
        for (DeterministicIdentity id : found.identities) {
            List<String> inputs = new ArrayList<String>();
            for (IdentityTerm t : id.getTerms()) {
                inputs.add(t.getColumn());
            }
            relations.add(new AbstractMap.SimpleEntry<String, List<String>>(id.getChild(), inputs));
        }
        for (PartitionedIdentity p : found.partitioned) {
            List<String> inputs = new ArrayList<String>(p.getTerms());
            inputs.add(p.getPartitionColumn());
            relations.add(new AbstractMap.SimpleEntry<String, List<String>>(p.getChild(), inputs));
        }
        for (RatioRelation r : found.ratios) {
            relations.add(new AbstractMap.SimpleEntry<String, List<String>>(
                    r.getChild(), Arrays.asList(r.getNumerator(), r.getDenominator())));
        }
        Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        Map<String, List<String>> children = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> r : relations) {
            String child = r.getKey();
            List<String> inputs = new ArrayList<String>(new LinkedHashSet<String>(r.getValue()));
            if (!out.containsKey(child) && present.contains(child) && present.containsAll(inputs)
                    && !inputs.contains(child)) {
                boolean cycle = false;
                for (String input : inputs) {
                    cycle = cycle || reaches(children, child, input);
                }
                if (!cycle) {
                    out.put(child, inputs);
                    for (String input : inputs) {
                        List<String> outputs = children.get(input);
                        if (outputs == null) {
                            outputs = new ArrayList<String>();
                            children.put(input, outputs);
                        }
                        outputs.add(child);
                    }
                }
            }
        }
        return out;
    }

    private static List<String> members(Declared found) {
        Set<String> out = new LinkedHashSet<String>();
        for (DeterministicIdentity i : found.identities) {
            out.add(i.getChild());
            for (IdentityTerm t : i.getTerms()) {
                out.add(t.getColumn());
            }
        }
        for (PartitionedIdentity p : found.partitioned) {
            out.add(p.getChild());
            out.add(p.getPartitionColumn());
            out.addAll(p.getTerms());
        }
        for (RatioRelation r : found.ratios) {
            out.add(r.getChild());
            out.add(r.getNumerator());
            out.add(r.getDenominator());
        }
        return new ArrayList<String>(out);
    }

    /** Set union of pair lists, deduplicated, user pairs first. */
    static List<String[]> union(List<String[]> existing, List<String[]> added) {
        Set<String> seen = new HashSet<String>();
        List<String[]> out = new ArrayList<String[]>();
        List<String[]> all = new ArrayList<String[]>(existing);
        all.addAll(added);
        for (String[] p : all) {
            if (seen.add(JsCompat.jsonArray(Arrays.asList(p[0], p[1])))) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Keeps pairs in order, dropping empty, self, repeated and loop-closing ones; earlier pairs
     * win.
     */
    static List<String[]> acyclic(List<String[]> pairs) {
        List<String[]> kept = new ArrayList<String[]>();
        Map<String, List<String>> children = new HashMap<String, List<String>>();
        Set<String> keptKeys = new HashSet<String>();
        for (String[] p : pairs) {
            String from = p[0];
            String to = p[1];
            String key = JsCompat.jsonArray(Arrays.asList(from, to));
            if (from != null && to != null && !from.isEmpty() && !to.isEmpty() && !from.equals(to)
                    && !keptKeys.contains(key) && !reaches(children, to, from)) {
                kept.add(p);
                keptKeys.add(key);
                List<String> outputs = children.get(from);
                if (outputs == null) {
                    outputs = new ArrayList<String>();
                    children.put(from, outputs);
                }
                outputs.add(to);
            }
        }
        return kept;
    }

    /** True when walking children from {@code from} reaches {@code to}. */
    private static boolean reaches(Map<String, List<String>> children, String from, String to) {
        Set<String> seen = new HashSet<String>();
        seen.add(from);
        Deque<String> stack = new ArrayDeque<String>();
        stack.push(from);
        while (!stack.isEmpty()) {
            String at = stack.pop();
            if (at.equals(to)) {
                return true;
            }
            List<String> next = children.get(at);
            if (next == null) {
                continue;
            }
            for (String n : next) {
                if (seen.add(n)) {
                    stack.push(n);
                }
            }
        }
        return false;
    }

    private static List<String[]> pairs(JSONArray a) {
        List<String[]> out = new ArrayList<String[]>();
        if (a == null) {
            return out;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONArray p = a.optJSONArray(i);
            if (p != null && p.length() >= 2) {
                out.add(new String[]{p.optString(0), p.optString(1)});
            }
        }
        return out;
    }

    private static List<String[]> objectPairs(JSONArray a) {
        List<String[]> out = new ArrayList<String[]>();
        if (a == null) {
            return out;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p != null) {
                out.add(new String[]{p.optString("parent"), p.optString("child")});
            }
        }
        return out;
    }

    private static JSONArray pairsJson(List<String[]> pairs) {
        JSONArray out = new JSONArray();
        for (String[] p : pairs) {
            out.put(new JSONArray().put(p[0]).put(p[1]));
        }
        return out;
    }

    private static JSONArray objectPairsJson(List<String[]> pairs) {
        JSONArray out = new JSONArray();
        for (String[] p : pairs) {
            out.put(new JSONObject().put("parent", p[0]).put("child", p[1]));
        }
        return out;
    }

    private static JSONObject expressionsJson(JsRecord<Object> expressions) {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : expressions.entries()) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
