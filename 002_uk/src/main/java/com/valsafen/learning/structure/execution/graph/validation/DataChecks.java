package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.MissingValues;
import com.valsafen.data.table.RowIdentity;
import com.valsafen.data.table.StrayText;
import com.valsafen.learning.structure.execution.graph.DataEvaluation;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ModelNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;
import com.valsafen.learning.structure.mapping.VariableMapping;
import com.valsafen.learning.structure.mapping.VariableMappings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The issues that come from looking at data: variables a search cannot
 * contain, mappings that do not fit the model, and knowledge that conflicts
 * with relations the data declares. Each method takes a node and adds issues
 * to the lists it is given.
 */
final class DataChecks {

    /** Knowledge names variables the data has no column for */
    static final String UNKNOWN_VARIABLES = "unknownVariables";
    /** Knowledge contradicts a relation the data declares */
    static final String RELATION_CONFLICT = "relationConflict";
    /** Handed a job it cannot accept as given */
    static final String IMPOSSIBLE_COMBINATION = "impossibleCombination";
    /** A column that is unique per row, and why that cannot search */
    static final String IDENTIFIER_COLUMN = "identifierColumn";
    /** Mappings that name variables the model does not have */
    static final String MAPPING_VARIABLES = "mappingVariables";
    /** A child that stays discrete under a simulated parent */
    static final String SIMULATED_PARENT = "simulatedParent";
    /** A node Probability Learning cannot fit */
    static final String LEARNING_MODEL_TYPES = "learningModelTypes";
    /** A fit given data that do not fit the model being fitted */
    static final String PARAMETER_LEARNING_DATA = "parameterLearningData";
    /** A discovery given data it will search badly, though it will run */
    static final String DISCOVERY_DATA_WARNING = "discoveryDataWarning";
    /** A note about a column whose values are all distinct */
    static final String DISTINCT_COLUMN = "distinctColumn";
    /** A column of numbers with some text among them */
    static final String STRAY_TEXT = "strayText";

    /** The cut-off when maxDiscreteStates is not given */
    static final int DEFAULT_MAX_DISCRETE_STATES = 10;

    /** Scores that need categorical data */
    static final List<String> CATEGORICAL_ONLY_SCORES = Arrays.asList("BIC", "BDEU", "CROSS_VALIDATED");

    /** How many examples an issue shows */
    static final int MISMATCH_SAMPLE = 4;

    /** Discovery node types that take knowledge */
    private static final Set<String> DISCOVERY = new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery", "nonGaussianDiscovery"));
    /** Discovery node types that take knowledge and have relations */
    private static final Set<String> KNOWLEDGE_AND_DECLARATION = new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery", "nonGaussianDiscovery", "regressionStructureDiscovery"));

    private final WorkflowGraph graph;
    private final GraphExecutionContext ctx;
    private final DataEvaluation data;

    /** Declaration per relation source - one read each, across every check */
    private final Map<String, Declarations.Declared> declared = new HashMap<>();

    DataChecks(WorkflowGraph graph, GraphExecutionContext ctx) {
        this.graph = graph;
        this.ctx = ctx;
        this.data = new DataEvaluation(graph, ctx);
    }

    private CsvTable table(String label) throws Exception {
        return data.table(label);
    }

    private List<ColumnInfo> columns(String label) throws Exception {
        return data.columns(label);
    }

    /**
     * A column's values that are numbers with text among them, the wrong
     * ones spelled out. Numeric columns have none.
     */
    private List<StrayText.Value> stray(String label, ColumnInfo column) {
        if (column.isNumeric()) {
            return new ArrayList<>();
        }
        try {
            return StrayText.of(table(label), column.getIndex(), MissingValues.defaults());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static String strayWords(List<StrayText.Value> stray) {
        List<String> out = new ArrayList<>();
        for (StrayText.Value v : stray) {
            out.add("“" + v.getValue() + "” (" + v.getRows() + (v.getRows() == 1 ? " row)" : " rows)"));
        }
        return String.join(", ", out);
    }

    /** The dataSource reference in a node's options, or empty */
    private static String dataSource(GraphNode node) {
        return node.getOptionsJson().optString("dataSource", "");
    }

    // ---- relation conflicts ----

    /**
     * Knowledge contradicting a relation the data declares for itself.
     */
    void relationConflicts(GraphNode node, List<Issue> out) {
        if (!KNOWLEDGE_AND_DECLARATION.contains(node.getSubType()) || !Declarations.takesDeclaration(node)) {
            return;
        }
        Object knowledge = node.getOptionsJson().opt("knowledge");
        if (!KnowledgeChecks.truthy(knowledge)) {
            return;
        }
        DataSourceNode declarer = Declarations.declarerOf(ctx, dataSource(node));
        if (declarer == null) {
            return;
        }
        Declarations.Declared found = declaration(declarer);
        if (found == null) {
            return;
        }
        // Only directed and forbidden-directed pairs are compared against the knowledge; the null
        // argument means no filter is passed.
        Declarations.Pairs pairs = Declarations.pairs(found, null);
        // Knowledge that is truthy but not an object is checked as empty, so it yields no
        // conflicts instead of failing.
        JSONObject k = knowledge instanceof JSONObject ? (JSONObject) knowledge : new JSONObject();
        for (JSONObject f : RelationConflicts.find(node.getSubType(), k, pairs.getDirected(), pairs.getForbiddenDirected())) {
            JSONObject relation = relationFacts(found, f.getString("column"));
            JSONObject params = new JSONObject().put("declarer", declarer.getLabel())
                    .put("column", f.get("column")).put("constraint", f.get("constraint")).put("reason", f.get("reason"));
            if (f.has("other")) {
                params.put("other", f.get("other"));
            }
            // The key is moved out of the relation facts into its own parameter, so the relation
            // object carries only its kind and expression or terms.
            if (relation.has("key")) {
                // the relation's identity key, given beside its facts
                params.put("relationKey", relation.remove("key"));
            }
            params.put("relation", relation);
            out.add(Issue.error(RELATION_CONFLICT, node.getLabel(), params, RelationConflicts.message(f)));
        }
    }

    /**
     * The relations a declarer contributes, read once per declarer for the
     * whole check stage: the preparation pass of a Prepared Data declarer,
     * the source relations of a Data Source declarer with a path.
     *
     * @return what a declarer contributes, or null
     */
    private Declarations.Declared declaration(DataSourceNode declarer) {
        // Declarers are cached by lower-cased label, so labels differing only in case share one
        // read and one result.
        String key = declarer.getLabel().toLowerCase();
        if (declared.containsKey(key)) {
            return declared.get(key);
        }
        Declarations.Declared found = null;
        try {
            Preparation.Result r = null;
            if (declarer instanceof PreparedDataNode) {
                r = data.pass(declarer.getLabel());
            } else if ("dataSource".equals(declarer.getSubType())
                    && declarer.getPath() != null && !declarer.getPath().isEmpty()) {
                // only when a path is set
                r = DataSourceNode.sourceRelations(data.table(declarer.getLabel()));
            }
            if (r != null) {
                found = new Declarations.Declared(r.getIdentities(), r.getPartitionedIdentities(), r.getRatioIdentities(),
                        r.getTable().headers());
            }
        } catch (Exception e) {
            // A declarer whose data or preparation cannot be read counts as declaring nothing, so
            // its conflicts are skipped rather than reported.
            found = null;
        }
        // The null result is cached too, so a declarer that failed once is not read again by later
        // nodes in the same check stage.
        declared.put(key, found);
        return found;
    }

    /** The declared relation whose child is the column, as facts */
    private static JSONObject relationFacts(Declarations.Declared found, String column) {
        // Identities are searched before ratios and partitioned identities, so when several
        // relations share a child column the identity is the one reported.
        for (DeterministicIdentity i : found.getIdentities()) {
            if (i.getChild().equals(column)) {
                return new JSONObject().put("kind", "identity").put("expression", i.getExpression())
                        .put("key", Identities.identityKey(i));
            }
        }
        for (RatioRelation r : found.getRatios()) {
            if (r.getChild().equals(column)) {
                return new JSONObject().put("kind", "ratio").put("expression", r.getExpression())
                        .put("key", Identities.ratioKey(r));
            }
        }
        for (PartitionedIdentity p : found.getPartitioned()) {
            if (p.getChild().equals(column)) {
                return new JSONObject().put("kind", "partitioned").put("terms", new JSONArray(p.getTerms()))
                        .put("partitionColumn", p.getPartitionColumn()).put("key", Identities.partitionedIdentityKey(p));
            }
        }
        // no declared relation has this column as its child
        return new JSONObject().put("kind", "other");
    }

    // ---- variables a search cannot contain ----

    /** The discovery types checked for identifier columns */
    private static final Set<String> ROW_ID_TYPES = new HashSet<>(Arrays.asList(
            "regressionStructureDiscovery", "discreteStructureDiscovery", "nonGaussianDiscovery", "latentFactorDiscovery"));

    /**
     * A column in a search that is unique per row: as categories the state
     * count is the row count. Names the value count and rows, and says what
     * to do. A column declared in the node's variables is left alone.
     */
    void identifiers(GraphNode node, List<Issue> out, List<Issue> warnings, List<Issue> strayWarnings) {
        if (!ROW_ID_TYPES.contains(node.getSubType()) || dataSource(node).isEmpty()) {
            return;
        }
        List<ColumnInfo> cols;
        try {
            cols = columns(dataSource(node));
        } catch (Exception e) {
            return;
        }
        JSONObject options = node.getOptionsJson();
        JSONObject variables = options.optJSONObject("variables");
        // A column the node declares in its variables is taken as intended and never reported,
        // whatever its values look like.
        Set<String> declared = variables == null ? new HashSet<>() : variables.keySet();
        // what continuous really means here, cut-off honoured - a column that
        // will bin clean is a measurement, not an identifier
        Set<String> measured = new HashSet<>();
        // For the two knowledge-taking discovery types a numeric column counts as a measurement
        // only under continuous and above the cut-off; a numeric column with few values is still
        // categorical there.
        if (DISCOVERY.contains(node.getSubType())) {
            measured.addAll(measurementColumns(cols, options));
        } else {
            // other types count every numeric column as a measurement
            cols.stream().filter(ColumnInfo::isNumeric).forEach(c -> measured.add(c.getName()));
        }
        for (ColumnInfo c : cols) {
            // The kind is worked out before the declared check only for ordering; declared columns
            // are skipped before it is used.
            RowIdentity.Kind kind = RowIdentity.of(c);
            if (declared.contains(c.getName())) {
                continue;
            }
            // A column that is not a row identity can still carry stray text; that goes to the
            // separate stray list as a warning, never an error.
            if (kind == null) {
                // not a row identity - but numbers with words among them are
                // still read as categories, and are worth saying so
                List<StrayText.Value> stray = stray(dataSource(node), c);
                if (!stray.isEmpty()) {
                    strayWarnings.add(new Issue(STRAY_TEXT, node.getLabel(), "warning",
                            new JSONObject().put("column", c.getName()).put("stray", StrayText.toJson(stray))
                                    .put("distinct", c.getDistinctCount()).put("dataSource", dataSource(node)),
                            "\u201c" + c.getName() + "\u201d is numbers apart from " + strayWords(stray)
                                    + ", so it is read as categories: " + c.getDistinctCount() + " states. If the text"
                                    + " marks a missing value, treat it as missing in a Prepared Data step."));
                }
                continue;
            }
            // Rows counts only filled cells, so a column of 100 rows with 10 missing and 90
            // distinct values is compared as 90 against 90.
            int rows = c.getTotalCount() - c.getMissingCount();
            JSONObject facts = new JSONObject().put("column", c.getName()).put("kind", kind.key())
                    .put("distinct", c.getDistinctCount()).put("rows", rows).put("dataSource", dataSource(node));
            // numbers apart from words is a text column with wrong answers, a
            // different fix from a label column
            List<StrayText.Value> stray = stray(dataSource(node), c);
            // Stray text in a column that is not a measurement is reported with the stray values,
            // since dropping words is a different fix from dropping a label column.
            if (!measured.contains(c.getName()) && !stray.isEmpty()) {
                out.add(Issue.error(IDENTIFIER_COLUMN, node.getLabel(),
                        facts.put("stray", StrayText.toJson(stray)),
                        "\u201c" + c.getName() + "\u201d is numbers apart from " + strayWords(stray)
                                + ", so it is read as text: " + c.getDistinctCount() + " distinct values in "
                                + rows + " rows, a state per row, and the search would not finish. If the text"
                                + " marks a missing value, treat it as missing in a Prepared Data step; otherwise drop the column."));
                continue;
            }
            // a measurement only gets a note; anything else cannot be searched
            if (measured.contains(c.getName())) {
                warnings.add(new Issue(DISTINCT_COLUMN, node.getLabel(), "warning",
                        facts,
                        "\u201c" + c.getName() + "\u201d has a different whole number in every row"
                                + (kind == RowIdentity.Kind.ROW_NUMBER
                                ? ", one after another: a row number." : ": it may be a code or an id rather than a quantity.")
                                + " Drop it if it is not a measurement."));
                continue;
            }
            out.add(Issue.error(IDENTIFIER_COLUMN, node.getLabel(), facts,
                    "\u201c" + c.getName() + "\u201d has " + c.getDistinctCount() + " distinct values in "
                            + rows + " rows, read as categories: a state per row, so the search would not finish."
                            + " Drop it, or declare it in variables if it is meant."));
        }
    }

    // ---- mappings that do not fit the model ----

    /** The parent model's first output file, when the parent is cached and the file exists */
    private Path availableModel(String label) {
        GraphNode parent = label.isEmpty() ? null : graph.getNode(label);
        // declared but not yet written - not compared against anything
        if (parent == null || !parent.isUseCache() || ctx.getOutputDirPath() == null) {
            return null;
        }
        List<Path> files = parent.getOutputFiles(ctx);
        // Only the first output file is read; if it is not yet written the check is skipped.
        if (files.isEmpty() || !Files.isRegularFile(files.get(0))) {
            return null;
        }
        return files.get(0);
    }

    /** The node's mappings, or the defaults for its data when it has none */
    private Map<String, VariableMapping> mappings(GraphNode node, JSONObject doc) throws Exception {
        Map<String, VariableMapping> mappings = VariableMappings.fromJson(node.getOptionsJson().optJSONObject("mappings"));
        // With no mappings of its own and a data source, the node is checked with defaults built
        // from the model and the data columns.
        if (mappings.isEmpty() && !dataSource(node).isEmpty()) {
            mappings = VariableMappings.defaults(doc, columns(dataSource(node)));
        }
        return mappings;
    }

    /** A model file read as JSON */
    private static JSONObject readModel(Path path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    /**
     * Mappings the model will not accept: variables the model does not have,
     * and children that stay discrete under a simulated parent.
     */
    void mapping(GraphNode node, List<Issue> unmatched, List<Issue> simulated) {
        if (!"variableMapping".equals(node.getSubType())) {
            return;
        }
        Path path = availableModel(node.getOptionsJson().optString("model", ""));
        if (path == null) {
            return;
        }
        List<String> missing;
        List<VariableMappings.Conflict> conflicts;
        try {
            JSONObject doc = readModel(path);
            Map<String, VariableMapping> mappings = mappings(node, doc);
            missing = VariableMappings.unmatched(doc, mappings);
            conflicts = VariableMappings.conflicts(doc, mappings);
        } catch (Exception e) {
            return;
        }
        // All unmatched variables go into one issue, while each simulated-parent conflict gets an
        // issue of its own.
        if (!missing.isEmpty()) {
            unmatched.add(Issue.error(MAPPING_VARIABLES, node.getLabel(),
                    new JSONObject().put("variables", new JSONArray(missing)),
                    "mappings name variables the model does not have: " + quoted(missing)));
        }
        for (VariableMappings.Conflict c : conflicts) {
            simulated.add(Issue.error(SIMULATED_PARENT, node.getLabel(),
                    new JSONObject().put("child", c.getChild()).put("parent", c.getParent()),
                    quoted(Arrays.asList(c.getChild())) + " stays discrete under the simulated parent "
                            + quoted(Arrays.asList(c.getParent()))));
        }
    }

    /** A model Probability Learning refuses, when there is a model to ask */
    void learningModelTypes(GraphNode node, List<Issue> out) {
        if (!"emParameterLearning".equals(node.getSubType())) {
            return;
        }
        Path path = availableModel(node.getOptionsJson().optString("model", ""));
        if (path == null) {
            return;
        }
        List<String> bad;
        try {
            bad = VariableMappings.learningIncompatible(readModel(path));
        } catch (Exception e) {
            return;
        }
        if (!bad.isEmpty()) {
            out.add(Issue.error(LEARNING_MODEL_TYPES, node.getLabel(),
                    new JSONObject().put("variables", new JSONArray(bad)),
                    "The model has variables Probability Learning cannot fit (Ranked, DiscreteReal, or an interval"
                            + " that is not simulated): " + quoted(bad)));
        }
    }

    // ---- data a fit will not take ----

    /**
     * Data that do not fit the model being fitted: values the model lacks,
     * declared states no row carries, or text where the model takes numbers.
     */
    void parameterLearning(GraphNode node, List<Issue> out) {
        String type = node.getSubType();
        if (!"emParameterLearning".equals(type) && !"regressionParameterLearning".equals(type)) {
            return;
        }
        if (dataSource(node).isEmpty()) {
            return;
        }
        // A regression fit that takes its states from the data has no declared states to compare
        // against.
        if ("regressionParameterLearning".equals(type)
                && node.getOptionsJson().optBoolean("statesFromData", false)) {
            return;        // the states come from the data
        }
        // Unlike the mapping checks, this looks for a cmpx file among the parent's outputs, and
        // only when the parent is a ModelNode.
        Path modelPath = modelPath(node.getOptionsJson().optString("model", ""));
        if (modelPath == null || !Files.isRegularFile(modelPath)) {
            return;
        }
        JSONArray mismatches = new JSONArray();
        try {
            Map<String, ColumnInfo> byName = new HashMap<>();
            for (ColumnInfo c : columns(dataSource(node))) {
                byName.put(c.getName(), c);
            }
            JSONObject doc = new JSONObject(new String(
                    Files.readAllBytes(modelPath), StandardCharsets.UTF_8));
            for (JSONObject variable : modelVariables(doc)) {
                ColumnInfo column = byName.get(variable.optString("id", null));
                if (column == null) {
                    // Model variables with no column of the same id are skipped, so a partial
                    // dataset is not reported here.
                    continue;        // no column for this variable
                }
                JSONObject m = mismatch(variable, column);
                if (m != null) {
                    mismatches.put(m);
                }
            }
        } catch (Exception e) {
            return;        // data or model that cannot be read: nothing to report here
        }
        if (mismatches.length() > 0) {
            out.add(Issue.error(PARAMETER_LEARNING_DATA, node.getLabel(),
                    new JSONObject().put("dataLabel", dataSource(node)).put("mismatches", mismatches),
                    "“" + dataSource(node) + "” does not match the model being fitted in " + mismatches.length()
                            + " variable(s)"));
        }
    }

    /** The parent model's cmpx output, when the parent is a cached model */
    private Path modelPath(String label) {
        GraphNode parent = label.isEmpty() ? null : graph.getNode(label);
        if (!(parent instanceof ModelNode) || !parent.isUseCache() || ctx.getOutputDirPath() == null) {
            return null;
        }
        for (Path file : parent.getOutputFiles(ctx)) {
            if (file.toString().endsWith(".cmpx")) {
                return file;
            }
        }
        return null;
    }

    /** The nodes of every network in a model document: id, type, states and whether simulated */
    private static List<JSONObject> modelVariables(JSONObject doc) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject model = doc.optJSONObject("model");
        JSONArray networks = model == null ? null : model.optJSONArray("networks");
        for (int n = 0; networks != null && n < networks.length(); n++) {
            JSONObject net = networks.optJSONObject(n);
            JSONArray nodes = net == null ? null : net.optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node == null) {
                    continue;
                }
                JSONObject config = node.optJSONObject("configuration");
                JSONObject v = new JSONObject().put("id", node.optString("id", ""));
                // A node with no string type in its configuration is treated as Labelled.
                v.put("type", config != null && config.opt("type") instanceof String
                        ? config.getString("type") : "Labelled");
                if (config != null && config.optJSONArray("states") != null) {
                    v.put("states", config.getJSONArray("states"));
                }
                v.put("simulated", config != null && KnowledgeChecks.truthy(config.opt("simulated")));
                out.add(v);
            }
        }
        return out;
    }

    /** Why a column does not fit a variable, named and counted, or null */
    private static JSONObject mismatch(JSONObject variable, ColumnInfo column) {
        String type = variable.getString("type");
        boolean interval = "ContinuousInterval".equals(type) || "IntegerInterval".equals(type);
        JSONArray statesArray = variable.optJSONArray("states");
        List<String> declared = statesArray == null ? new ArrayList<>() : strings(statesArray);
        List<String> observed = column.getStates() == null ? new ArrayList<>() : column.getStates();
        // an interval that is simulated or declares no states takes numbers:
        // only whether the column reads as numbers matters
        boolean numericNode = interval && (variable.getBoolean("simulated") || declared.isEmpty());
        if (numericNode) {
            if (!column.isNumeric()) {
                // The observed states are shown as the unknown values, with no unobserved states,
                // and the declared kind is "numeric".
                return facts(variable, "numeric", head(observed), new ArrayList<>());
            }
            return null;
        }
        // An interval with declared states still accepts a numeric column without comparing
        // states.
        if (declared.isEmpty() || (interval && column.isNumeric())) {
            return null;        // no declared states to compare, or numbers into an interval
        }
        // A numeric column with no listed states cannot be compared state by state, so its
        // distinct count is reported against the declared states.
        if (observed.isEmpty() && column.isNumeric()) {
            return facts(variable, "states",
                    Arrays.asList(column.getDistinctCount() + " numeric values"), head(declared));
        }
        Set<String> declaredSet = new HashSet<>(declared);
        Set<String> observedSet = new HashSet<>(observed);
        List<String> unknownValues = new ArrayList<>();
        for (String v : observed) {
            if (!declaredSet.contains(v)) {
                unknownValues.add(v);
            }
        }
        List<String> unobserved = new ArrayList<>();
        for (String v : declared) {
            if (!observedSet.contains(v)) {
                unobserved.add(v);
            }
        }
        // a value the model lacks is an error; a state nothing carries only
        // matters when no declared state is carried at all
        if (unknownValues.isEmpty() && unobserved.size() != declared.size()) {
            return null;
        }
        return facts(variable, "states", head(unknownValues), head(unobserved));
    }

    private static JSONObject facts(JSONObject variable, String declared,
                                    List<String> unknownValues, List<String> unobservedStates) {
        return new JSONObject().put("variable", variable.getString("id"))
                .put("declared", declared)
                .put("unknownValues", new JSONArray(unknownValues))
                .put("unobservedStates", new JSONArray(unobservedStates));
    }

    /** A sample of an example list, so the issue names problems not paragraphs */
    private static List<String> head(List<String> values) {
        // At most four examples are kept; a copy is returned so the issue does not hold a view of
        // the caller's list.
        return new ArrayList<>(values.subList(0, Math.min(MISMATCH_SAMPLE, values.size())));
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(KnowledgeChecks.jsString(a.opt(i)));
        }
        return out;
    }

    /** Names in curly quotes, comma separated */
    private static String quoted(Iterable<String> names) {
        return "\u201c" + String.join("\u201d, \u201c", names) + "\u201d";
    }

    // ---- discovery data it will run on badly ----

    /**
     * The columns a discovery with continuous set reads as measurements:
     * numeric, not forced categorical, and with more distinct values than
     * the maxDiscreteStates cut-off.
     */
    static List<String> measurementColumns(List<ColumnInfo> cols, JSONObject options) {
        List<String> out = new ArrayList<>();
        // Only a Boolean true counts; a string "true" or 1 leaves the result empty.
        if (!Boolean.TRUE.equals(options.opt("continuous"))) {
            return out;                    // categorical holds what it holds
        }
        Object cutOffValue = options.opt("maxDiscreteStates");
        // A number is used as given, a missing or JSON null cut-off falls back to 10, and anything
        // else is converted by KnowledgeChecks.number.
        double cutOff = cutOffValue instanceof Number ? ((Number) cutOffValue).doubleValue()
                : cutOffValue == null || JSONObject.NULL.equals(cutOffValue) ? DEFAULT_MAX_DISCRETE_STATES
                : KnowledgeChecks.number(cutOffValue);
        Set<String> forced = new HashSet<>();
        JSONArray categorical = options.optJSONArray("categorical");
        for (int i = 0; categorical != null && i < categorical.length(); i++) {
            forced.add(KnowledgeChecks.jsString(categorical.opt(i)));
        }
        for (ColumnInfo c : cols) {
            // The test is strictly greater, so with the default cut-off a column of exactly 10
            // distinct numbers stays categorical and 11 is a measurement.
            if (c.isNumeric() && !forced.contains(c.getName()) && c.getDistinctCount() > cutOff) {
                out.add(c.getName());
            }
        }
        return out;
    }

    /**
     * A job handed something it cannot accept, found from the options and
     * the inputs and nothing else: measurements given to SaiyanH, to a
     * predictive target or to a categorical-only score, and columns that
     * are not measurements given to the SEM_BIC score.
     */
    static List<JSONObject> impossibleCombinations(List<ColumnInfo> cols, JSONObject options) {
        List<String> measurements = measurementColumns(cols, options);
        List<JSONObject> out = new ArrayList<>();
        // The three categorical-only findings each list the same measurement columns and need at
        // least one.
        if (!measurements.isEmpty()) {
            if ("SaiyanH".equals(options.opt("algorithm"))) {
                out.add(new JSONObject().put("kind", "algorithm").put("algorithm", "SaiyanH")
                        .put("columns", new JSONArray(measurements)));
            }
            if (KnowledgeChecks.truthy(options.opt("predictiveTarget"))) {
                out.add(new JSONObject().put("kind", "predictiveTarget")
                        .put("columns", new JSONArray(measurements)));
            }
            Object score = options.opt("score");
            if (score instanceof String && CATEGORICAL_ONLY_SCORES.contains(score)) {
                out.add(new JSONObject().put("kind", "score").put("score", score)
                        .put("columns", new JSONArray(measurements)));
            }
        }
        // SEM_BIC is checked even when there are no measurements, in which case every column is
        // reported.
        if ("SEM_BIC".equals(options.opt("score"))) {
            List<String> notMeasurements = new ArrayList<>();
            for (ColumnInfo c : cols) {
                if (!measurements.contains(c.getName())) {
                    notMeasurements.add(c.getName());
                }
            }
            if (!notMeasurements.isEmpty()) {
                out.add(new JSONObject().put("kind", "semBic").put("columns", new JSONArray(notMeasurements)));
            }
        }
        return out;
    }

    /** The message for one impossible-combination finding */
    private static String impossibleMessage(JSONObject f) {
        String cols = quoted(strings(f.getJSONArray("columns")));
        switch (f.getString("kind")) {
            case "algorithm":
                return "SaiyanH needs categorical data, and these columns will be read as numeric: " + cols;
            case "predictiveTarget":
                return "A predictiveTarget needs categorical data, and these columns will be read as numeric: " + cols;
            case "score":
                return "The " + f.getString("score") + " score needs categorical data, and these columns will"
                        + " be read as numeric: " + cols;
            default:
                // Any kind not matched above is taken as semBic, the only other kind
                // impossibleCombinations produces.
                return "The SEM_BIC score needs numeric data, and these columns will be read as categories: " + cols;
        }
    }

    /** The message for one data warning from any discovery node */
    private static String warningMessage(List<String> missing, List<String> unbinned, List<String> notNumeric) {
        List<String> parts = new ArrayList<>();
        if (!missing.isEmpty()) {
            parts.add("missing values in " + quoted(missing));
        }
        if (!unbinned.isEmpty()) {
            parts.add("numeric columns read as categories without binning: " + quoted(unbinned));
        }
        if (!notNumeric.isEmpty()) {
            parts.add("columns that cannot be read as numbers: " + quoted(notNumeric));
        }
        return "The data has " + String.join("; ", parts);
    }

    /**
     * What a discovery search will do with the data, when it has a data
     * source: knowledge naming unknown columns and impossible combinations
     * are errors; missing values, unbinned and non-numeric columns are a
     * warning.
     */
    void discovery(GraphNode node, List<Issue> unknown, List<Issue> impossible, List<Issue> warnings) {
        if (!DISCOVERY.contains(node.getSubType()) || dataSource(node).isEmpty()) {
            return;
        }
        JSONObject options = node.getOptionsJson();
        List<String> headers;
        List<ColumnInfo> cols;
        try {
            headers = table(dataSource(node)).headers();
            cols = columns(dataSource(node));
        } catch (Exception e) {
            return;
        }
        JSONObject knowledge = options.optJSONObject("knowledge");
        if (knowledge != null) {
            // Knowledge is checked against the raw headers, not the column infos.
            Set<String> names = new HashSet<>(headers);
            Set<String> missing = new LinkedHashSet<>();
            // A name appearing several times in the knowledge is reported once, in the order first
            // found.
            for (String v : knowledgeVariables(knowledge)) {
                if (!names.contains(v)) {
                    missing.add(v);
                }
            }
            if (!missing.isEmpty()) {
                unknown.add(Issue.error(UNKNOWN_VARIABLES, node.getLabel(),
                        new JSONObject().put("variables", new JSONArray(missing)),
                        "Knowledge names variables the data has no column for: " + quoted(missing)));
            }
        }
        for (JSONObject finding : impossibleCombinations(cols, options)) {
            impossible.add(Issue.error(IMPOSSIBLE_COMBINATION, node.getLabel(), finding,
                    impossibleMessage(finding)));
        }
        boolean measurements = Boolean.TRUE.equals(options.opt("continuous"));
        List<String> missingData = new ArrayList<>();
        List<String> unbinned = new ArrayList<>();
        List<String> notNumeric = new ArrayList<>();
        JSONObject strayText = new JSONObject();
        for (ColumnInfo c : cols) {
            if (c.getMissingCount() > 0) {
                missingData.add(c.getName());
            }
            // Without continuous, a continuous column becomes one category per value, so it is
            // reported as unbinned.
            if (!measurements && c.isContinuous()) {
                unbinned.add(c.getName());      // it will become categories, one per value
            }
            // With continuous, a non-numeric column is reported whether or not it has stray text;
            // the stray values are only attached when found.
            if (measurements && !c.isNumeric()) {
                notNumeric.add(c.getName());    // it cannot be read as numbers
                List<StrayText.Value> stray = stray(dataSource(node), c);
                if (!stray.isEmpty()) {
                    strayText.put(c.getName(), StrayText.toJson(stray));
                }
            }
        }
        if (!missingData.isEmpty() || !unbinned.isEmpty() || !notNumeric.isEmpty()) {
            JSONObject facts = new JSONObject().put("missingDataColumns", new JSONArray(missingData))
                    .put("unbinnedVariables", new JSONArray(unbinned))
                    .put("notNumericVariables", new JSONArray(notNumeric));
            if (!strayText.isEmpty()) {
                // which values among the numbers make a column read as text - a
                // different problem from one that has no numbers in it at all
                facts.put("strayText", strayText);
            }
            warnings.add(new Issue(DISCOVERY_DATA_WARNING, node.getLabel(), "warning",
                    facts, warningMessage(missingData, unbinned, notNumeric)));
        }
    }

    /** Every column a knowledge object names */
    static List<String> knowledgeVariables(JSONObject knowledge) {
        List<String> names = new ArrayList<>();
        for (String field : new String[]{"connectionsDirected", "connectionsUndirected",
                "connectionsForbidden", "connectionsForbiddenDirected", "connectionsInitialGuess"}) {
            JSONArray list = knowledge.optJSONArray(field);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONArray pair = list.optJSONArray(i);
                if (pair != null) {
                    // Only the first two entries of a pair are read; falsy entries are skipped
                    // rather than reported as unknown.
                    for (int k = 0; k < 2; k++) {
                        Object v = pair.opt(k);
                        if (KnowledgeChecks.truthy(v)) {
                            names.add(KnowledgeChecks.jsString(v));
                        }
                    }
                }
            }
        }
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                if (KnowledgeChecks.truthy(tier.opt(i))) {
                    names.add(KnowledgeChecks.jsString(tier.opt(i)));
                }
            }
        }
        JSONArray reduced = knowledge.optJSONArray("reduceDimensionalityPenaltyForVariables");
        for (int i = 0; reduced != null && i < reduced.length(); i++) {
            if (KnowledgeChecks.truthy(reduced.opt(i))) {
                names.add(KnowledgeChecks.jsString(reduced.opt(i)));
            }
        }
        return names;
    }
}
