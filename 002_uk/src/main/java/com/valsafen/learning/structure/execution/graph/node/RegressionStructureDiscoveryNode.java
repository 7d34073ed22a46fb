/*
 * Learns links between the varying columns of one CSV table and saves them as a model without
 * fitted probabilities, alongside a parent/child CSV of the links. parseOptions stores the data
 * source that getInputLabels reports, while execute reads the remaining options straight from the
 * node's option JSON each run. execute sorts columns into dropped, continuous and categorical,
 * builds one model node per kept column, and searches for links either with the local hillClimb or
 * with a RegressionSearchAlgorithm through the knowledge and score adapters. hillClimb scores
 * candidate parent sets through local, which memoises each regression BIC by child and sorted
 * parent set.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.util.CsvWriter;
import com.valsafen.data.table.ColumnAnalysis;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.regressiondiscovery.CandidateGraph;
import com.valsafen.learning.structure.regressiondiscovery.LocalScore;
import com.valsafen.learning.structure.regressiondiscovery.RegressionBicScorer;
import com.valsafen.learning.structure.regressiondiscovery.RegressionKnowledge;
import com.valsafen.learning.structure.regressiondiscovery.RegressionKnowledgeAdapter;
import com.valsafen.learning.structure.regressiondiscovery.RegressionScoreAdapter;
import com.valsafen.learning.structure.regressiondiscovery.RegressionSearchAlgorithm;
import com.valsafen.learning.structure.utility.ModelFromCsvCreator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Learns a structure over numeric and categorical columns together, scoring each node by the BIC of
 * a regression on its parents ({@link RegressionBicScorer}). Options: {@code dataSource},
 * {@code algorithm} ({@link RegressionSearchAlgorithm}, HillClimbing by default),
 * {@code penaltyDiscount}, {@code maxParents}, {@code restarts}, {@code seed}, {@code knowledge}
 * ({@link RegressionKnowledge}), {@code categorical} (numeric columns to read as categories) and
 * {@code deterministicExpressions}. Numeric columns become continuous nodes; a column that never
 * varies is left out. The model has links and no fitted probabilities.
 */
public class RegressionStructureDiscoveryNode extends ModelNode {

    public static final String TYPE = "regressionStructureDiscovery";

    /**
     * Stays empty until parseOptions sets it, and while empty getInputLabels reports no input.
     */
    private String dataSource = "";

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        dataSource = jOptions.optString("dataSource", "");
        RegressionSearchAlgorithm.parse(jOptions.optString("algorithm", null));
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        if (!dataSource.isEmpty()) {
            labels.add(dataSource);
        }
        return labels;
    }

    @Override
    public String priorChartsUnavailableReason(GraphExecutionContext ctx) {
        // The model only ever gets links and never fitted probabilities, so no prior charts can be
        // drawn.
        return STRUCTURE_ONLY;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            JSONObject options = getOptionsJson();
            CsvTable table = ctx.files().table(requireDataSource(ctx, dataSource).resolvedPath(ctx));
            Set<String> categorical = new LinkedHashSet<>();
            JSONArray jCategorical = options.optJSONArray("categorical");
            // The null test sits inside the loop condition, so an absent categorical option simply
            // leaves the set empty.
            for (int i = 0; jCategorical != null && i < jCategorical.length(); i++) {
                categorical.add(jCategorical.getString(i));
            }
            Set<String> continuous = new LinkedHashSet<>();
            List<ColumnInfo> used = new ArrayList<>();
            List<String> constant = new ArrayList<>();
            for (ColumnInfo column : ColumnAnalysis.analyze(table)) {
                // A column with at most one distinct value (all cells equal, or a distinct count
                // of zero) cannot explain or be explained, so it is dropped and named in the
                // notes.
                if (column.getDistinctCount() <= 1) {
                    constant.add(column.getName());
                    continue;
                }
                used.add(column);
                // Numeric columns listed under categorical, and every non-numeric column, become
                // categorical nodes.
                if (column.isNumeric() && !categorical.contains(column.getName())) {
                    continuous.add(column.getName());
                }
            }
            List<List<String>> header = new ArrayList<>();
            // The header-only table gives a model with its network but no dependencies; nodes and
            // links are added below.
            header.add(Arrays.asList("ID", "Variable 1", "Dependency", "Variable 2"));
            Model model = ModelFromCsvCreator.create(header, getLabel(), getLabel(), continuous);
            Network network = model.getNetworkList().get(0);
            List<Node> nodes = new ArrayList<>();
            for (ColumnInfo column : used) {
                Node node = ModelFromCsvCreator.createTyped(network, column.getName(), continuous);
                if (!continuous.contains(column.getName())) {
                    // Categorical nodes take their states from the data, because no other source
                    // for them exists here.
                    node.setStates(states(table, column.getIndex()));
                }
                nodes.add(node);
            }
            RegressionBicScorer scorer = new RegressionBicScorer(table, nodes);
            RegressionKnowledge knowledge = RegressionKnowledge.fromJson(options.optJSONObject("knowledge"));
            RegressionSearchAlgorithm algorithm = RegressionSearchAlgorithm.parse(options.optString("algorithm", null));
            double penalty = options.optDouble("penaltyDiscount", 1.0);
            // Written as a negated test so that NaN is rejected along with zero and negative
            // values.
            if (!(penalty > 0)) {
                throw new StructureLearningException("Node '" + getLabel() + "': penaltyDiscount must be positive, was " + penalty);
            }
            // Zero or any negative value means no in-degree cap, mapped to Integer.MAX_VALUE
            // below.
            int maxParents = options.optInt("maxParents", 0);
            List<String> notes = new ArrayList<>();
            CandidateGraph graph;
            if (algorithm == RegressionSearchAlgorithm.HILL_CLIMBING) {
                graph = hillClimb(ctx, scorer, nodes, knowledge, penalty, maxParents);
            } else {
                int sampleSize = RegressionScoreAdapter.sampleSizeFrom(scorer, nodes);
                if (algorithm == RegressionSearchAlgorithm.AUTO) {
                    notes.add(RegressionSearchAlgorithm.resolveAuto(nodes, sampleSize, maxParents).getNote());
                }
                // Only the non-hill-climbing algorithms lose per-column caps, because they take
                // one shared cap.
                Set<String> lost = RegressionKnowledgeAdapter.perNodeCapsLost(knowledge, nodes,
                        maxParents < 1 ? Integer.MAX_VALUE : maxParents);
                if (!lost.isEmpty()) {
                    notes.add(RegressionSearchAlgorithm.displayName(algorithm) + " applies one in-degree cap to every "
                            + "variable, so the caps of " + String.join(", ", lost) + " were not applied.");
                }
                // The result is converted back to a CandidateGraph, so both branches feed the same
                // edge-writing code; restarts default to the algorithm's constant and seed to 0.
                graph = RegressionKnowledgeAdapter.toCandidateGraph(algorithm.run(scorer, nodes,
                        RegressionKnowledgeAdapter.toCausalKnowledge(knowledge, nodes), sampleSize, penalty, maxParents,
                        options.optInt("restarts", RegressionSearchAlgorithm.DEFAULT_RESTARTS), options.optLong("seed", 0L)));
            }
            List<List<Object>> edges = new ArrayList<>();
            // The header row is why the link count is reported as edges.size() - 1.
            edges.add(Arrays.<Object>asList("parent", "child"));
            for (String[] edge : graph.getEdges()) {
                Node.linkNodes(network.getNode(edge[0]), network.getNode(edge[1]));
                edges.add(Arrays.<Object>asList(edge[0], edge[1]));
            }
            // Formulas are applied only after the links exist, because apply requires every name a
            // formula uses to be a parent of its node.
            for (Map.Entry<String, String> outcome : DeterministicExpressions.apply(network,
                    DeterministicExpressions.parse(options.optJSONObject("deterministicExpressions"))).entrySet()) {
                // Outcomes that begin with "set to" are successes and add no note.
                if (outcome.getValue().startsWith("not applied")) {
                    notes.add("The formula for '" + outcome.getKey() + "' was " + outcome.getValue() + ".");
                }
            }
            if (!constant.isEmpty()) {
                notes.add(String.join(", ", constant) + " never vary in this data and were left out.");
            }
            InferenceSettings.applyTo(model, ctx.getInferenceSettings());
            ctx.files().saveModel(model, getModelPath(ctx));
            ctx.files().write(edgeTablePath(ctx), CsvWriter.toBytes(edges, ","));
            BLogger.logConditional("Regression discovery '" + getLabel() + "': " + (edges.size() - 1) + " link(s) by "
                    + RegressionSearchAlgorithm.displayName(algorithm));
            JSONObject jModel = model.toJson().optJSONObject("model");
            // The summary is attached only when the model JSON has a model object; the result is
            // set even when it is null.
            if (jModel != null) {
                jModel.put(TYPE, new JSONObject().put("algorithm", RegressionSearchAlgorithm.displayName(algorithm))
                        .put("links", edges.size() - 1).put("notes", new JSONArray(notes)));
            }
            setResult(jModel);
            if (!notes.isEmpty()) {
                setStatusMessage(String.join(" ", notes));
            }
            setStatus(Status.success);
        } catch (Exception ex) {
            // Any failure, including a bad penalty or a cancellation, ends the node through
            // failWith instead of propagating.
            failWith("Regression discovery failed: " + friendlyMessage(ex), ex);
        }
    }

    /** The distinct non-blank values of a column, in order of appearance. */
    static List<String> states(CsvTable table, int column) {
        // Cells are trimmed, blanks skipped and repeats collapsed by the LinkedHashSet; for
        // example " a", "b", "a", "" gives [a, b].
        Set<String> states = new LinkedHashSet<>();
        for (int r = 0; r < table.rowCount(); r++) {
            String cell = table.cell(r, column).trim();
            if (!cell.isEmpty()) {
                states.add(cell);
            }
        }
        return new ArrayList<>(states);
    }

    /**
     * Greedy search from the required links: adds, removes or reverses the one link that raises the
     * total score most, until none does, honouring the knowledge and the in-degree caps.
     */
    private CandidateGraph hillClimb(GraphExecutionContext ctx, RegressionBicScorer scorer, List<Node> nodes,
                                     RegressionKnowledge knowledge, double penalty, int maxParents) {
        // Lets the string-based CandidateGraph be translated back to the nodes the scorer needs.
        Map<String, Node> byId = new HashMap<>();
        for (Node node : nodes) {
            byId.put(node.getId(), node);
        }
        CandidateGraph graph = new CandidateGraph(new LinkedHashSet<>(byId.keySet()));
        for (String[] edge : knowledge.getRequiredEdges()) {
            // Required edges whose endpoints were dropped as constant columns, or that would close
            // a cycle, are skipped without a note.
            if (byId.containsKey(edge[0]) && byId.containsKey(edge[1]) && !graph.wouldCreateCycle(edge[0], edge[1])) {
                graph.addEdge(edge[0], edge[1]);
            }
        }
        int cap = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        // Shared across all sweeps, so a parent set scored once is never refitted.
        Map<String, Double> cache = new HashMap<>();
        while (true) {
            ctx.getCancellation().check();
            // Starting above zero means a move must improve the score by more than 1e-9, so
            // near-ties from rounding cannot make the search cycle forever.
            double best = 1e-9;
            String[] move = null;
            for (String a : graph.getNames()) {
                for (String b : graph.getNames()) {
                    if (a.equals(b)) {
                        continue;
                    }
                    Set<String> pb = graph.getParents(b);
                    double delta;
                    String kind;
                    if (graph.hasEdge(a, b)) {
                        // Required edges are never removed or reversed.
                        if (knowledge.isEdgeRequired(a, b)) {
                            continue;
                        }
                        // The gain from dropping a as a parent of b: b's score without a minus its
                        // current score.
                        double removed = local(scorer, byId, b, pb, null, a, penalty, cache) - local(scorer, byId, b, pb, null, null, penalty, cache);
                        Set<String> pa = graph.getParents(a);
                        // The edge is removed briefly so the cycle test for b to a does not count
                        // the existing a to b path, then restored so the scan sees an unchanged
                        // graph.
                        graph.removeEdge(a, b);
                        boolean reversible = knowledge.isEdgeAllowed(b, a) && pa.size() < knowledge.maxParentsFor(a, cap)
                                && !graph.wouldCreateCycle(b, a);
                        graph.addEdge(a, b);
                        // Reversal adds a's gain from taking b as a parent; when not reversible it
                        // is NaN, and NaN never compares greater, so removal wins. For example
                        // removed 2.0 and a gain of 1.5 gives reversed 3.5, chosen as "reverse".
                        double reversed = reversible ? removed + local(scorer, byId, a, pa, b, null, penalty, cache)
                                - local(scorer, byId, a, pa, null, null, penalty, cache) : Double.NaN;
                        delta = reversed > removed ? reversed : removed;
                        kind = reversed > removed ? "reverse" : "remove";
                    } else if (!graph.hasEdge(b, a) && knowledge.isEdgeAllowed(a, b)
                            && pb.size() < knowledge.maxParentsFor(b, cap) && !graph.wouldCreateCycle(a, b)) {
                        delta = local(scorer, byId, b, pb, a, null, penalty, cache) - local(scorer, byId, b, pb, null, null, penalty, cache);
                        kind = "add";
                    } else {
                        continue;
                    }
                    if (delta > best) {
                        best = delta;
                        move = new String[]{kind, a, b};
                    }
                }
            }
            if (move == null) {
                // No move beats the threshold, so the graph is a local optimum.
                return graph;
            }
            // Remove and reverse both drop the a to b edge first; reverse then adds the opposite
            // edge.
            if (!move[0].equals("add")) {
                graph.removeEdge(move[1], move[2]);
            }
            if (move[0].equals("add")) {
                graph.addEdge(move[1], move[2]);
            } else if (move[0].equals("reverse")) {
                graph.addEdge(move[2], move[1]);
            }
        }
    }

    /** The penalised score of a child on its parents plus {@code with} and less {@code without}. */
    private static double local(RegressionBicScorer scorer, Map<String, Node> byId, String child, Set<String> parents,
                                String with, String without, double penalty, Map<String, Double> cache) {
        // Sorting makes the key independent of order; for child Y with parents {B, A} the key is
        // "Y|[A, B]".
        Set<String> set = new TreeSet<>(parents);
        if (with != null) {
            set.add(with);
        }
        if (without != null) {
            set.remove(without);
        }
        String key = child + "|" + set;
        Double cached = cache.get(key);
        if (cached == null) {
            List<Node> ps = new ArrayList<>();
            for (String p : set) {
                ps.add(byId.get(p));
            }
            LocalScore score = scorer.score(byId.get(child), ps);
            // A missing score counts as negative infinity; a difference of two such scores is NaN
            // and is never selected.
            cached = score == null ? Double.NEGATIVE_INFINITY : score.getBic(penalty);
            cache.put(key, cached);
        }
        return cached;
    }

    private Path edgeTablePath(GraphExecutionContext ctx) {
        // The edge table is written next to the model as the node label plus .csv.
        return ctx.getOutputDirPath().resolve(getLabel() + ".csv");
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // Adds the edge table to the inherited outputs so it is listed with the model file.
        List<Path> files = new ArrayList<>(super.getOutputFiles(ctx));
        files.add(edgeTablePath(ctx));
        return files;
    }
}
