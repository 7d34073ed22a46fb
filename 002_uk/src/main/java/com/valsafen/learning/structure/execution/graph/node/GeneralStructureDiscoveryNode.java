package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.util.CsvWriter;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.RowIdentity;
import com.valsafen.learning.structure.causal.BootstrapEnsemble;
import com.valsafen.learning.structure.causal.BootstrapPolicy;
import com.valsafen.learning.structure.causal.CachedScore;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.CausalGraphJson;
import com.valsafen.learning.structure.causal.CliqueCostGuard;
import com.valsafen.learning.structure.causal.Dataset;
import com.valsafen.learning.structure.causal.DiscreteDataset;
import com.valsafen.learning.structure.causal.EnsembleRule;
import com.valsafen.learning.structure.causal.ExactEdgeProbabilities;
import com.valsafen.learning.structure.causal.ExactPolicy;
import com.valsafen.learning.structure.causal.ExactRun;
import com.valsafen.learning.structure.causal.ExactStructureSearch;
import com.valsafen.learning.structure.causal.FalseDiscoveryRate;
import com.valsafen.learning.structure.causal.GraphTransforms;
import com.valsafen.learning.structure.causal.KernelIndependenceTest;
import com.valsafen.learning.structure.causal.Knowledge;
import com.valsafen.learning.structure.causal.KnowledgeElicitation;
import com.valsafen.learning.structure.causal.KnowledgeJson;
import com.valsafen.learning.structure.causal.MixedDataset;
import com.valsafen.learning.structure.causal.NearDeterminism;
import com.valsafen.learning.structure.causal.PagSampling;
import com.valsafen.learning.structure.causal.PairwiseOrientation;
import com.valsafen.learning.structure.causal.PenaltyRuleScore;
import com.valsafen.learning.structure.causal.Score;
import com.valsafen.learning.structure.causal.StructureDiscovery;
import com.valsafen.learning.structure.causal.TimeSeriesDiscovery;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.utility.RunFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * Learns a network structure from a data source with one of the accepted discovery
 * algorithms, and writes the model, its edge table, the orientation questions the
 * data left open and, where they can be afforded, link confidence and optimality files.
 */
public class GeneralStructureDiscoveryNode extends ModelNode {
    
    private String dataSource;
    
    /** At most this many of the open questions are logged by name; the rest are counted. */
    private static final int MAX_LOGGED_QUESTIONS = 5;
    
    /** Seeds the resampling when the options name none, so a run is reproducible. */
    private static final long DEFAULT_BOOTSTRAP_SEED = 20260922L;
    /** A pair outside the network supported at less than this is not written to the table. */
    private static final double MIN_REPORTED_ADJACENCY = 0.05;
    /**
     * A link whose drawn direction is supported in less than this share of the runs
     * that found the link is counted as contested.
     */
    private static final double CONTESTED_BELOW = 0.75;
    /** The two readings of a number in the confidence file, each sent with the file itself. */
    private static final String EXACT_CONFIDENCE_NOTE =
            "Averaged over every network your data and constraints allow, weighted by the score "
            + "the search optimises. These are exact posterior probabilities under an order-modular "
            + "prior, which counts a network once for each ordering of the variables consistent with "
            + "it and so favours networks that many orderings fit. They are not resampling frequencies.";
    private static final String BOOTSTRAP_CONFIDENCE_NOTE =
            "Counted over re-runs of the same search on resampled copies of your data. A figure here "
            + "is how often this search found the link, not how probable the link is.";
    
    /**
     * How far below the optimum a run may fall and still be called optimal, as a
     * fraction of the optimum's score.
     */
    private static final double OPTIMALITY_TOLERANCE = 1.0e-6;
    
    private String algorithm;
    private JSONObject jOptions;
    /** How many edges the search could not orient; read by {@link #getProgressDetail}. */
    private Integer openQuestionCount;
    /** Links whose drawn direction the confidence figures contest. */
    private Integer contestedLinkCount;
    /** Set when the knowledge asked for a connectivity the chosen algorithm cannot give. */
    private String connectednessConflict;
    /** The algorithm the auto policy chose and why. */
    private String autoNote;
    /** The near-deterministic relationship found in the data, if any; shown in the progress detail. */
    private NearDeterminism.Finding nearDeterministic;
    /**
     * Columns the run found unchanging in the data and left out of the search; read
     * by {@link #getProgressDetail}.
     */
    private Map<String, String> constantVariables;
    /** Where inputs are read from and outputs written; set at the start of execute. */
    private RunFiles files = RunFiles.disk();
    /** Constraints that could not be honoured, reported rather than met. */
    private List<String> droppedConstraints = new ArrayList<>();
    /** Links the knowledge states for variables that never vary; stitched after the search. */
    private List<String[]> constantLinks = new ArrayList<>();
    /** How many of those links actually went in, for the run's note. */
    private int stitchedLinkCount;
    
    // ---- Calculated columns ----
    //
    // A calculated column is dropped from the rows the search reads, and linked to its
    // inputs after the search.
    
    /** calculated column -> the columns it is calculated from. */
    private Map<String, List<String>> calculated = new LinkedHashMap<>();
    /** The calculated columns as a dataset, for finishing the model; null when there are none. */
    private Dataset calculatedData;
    /** The links from each calculated column's inputs into it, plus directed links the knowledge states for it. */
    private List<String[]> calculatedLinks = new ArrayList<>();
    /** Set when the exact search's result is over the clique budget; reported once. */
    private String cliqueBudgetExceeded;
    /** Whether the search reached the optimum; read by the progress detail. */
    private Boolean reachedOptimum;
    
    /** The algorithm names parseOptions will accept. */
    static final List<String> ACCEPTED_ALGORITHMS = Arrays.asList(
            "GES", "BOSS", "BOSS-GES", "GRaSP", "PC", "CPC", "SaiyanH", "MarkovBlanket",
            "FCI", "CFCI", "RFCI", "GFCI", "BOSS-FCI", "GRaSP-FCI", "SP-FCI",
            "BOSS-POD", "PAG-sampling-RFCI", "FCIT",
            "HC", "HCStable", "TABU", "MAHC",
            "LiNGAM", "DirectLiNGAM", "BOSS-LiNGAM", "FASK", "CAM", "DAGMA", "Exact", "Auto");
    
    /** The operative list; overridable by a subclass. */
    protected List<String> acceptedAlgorithmList() {
        return ACCEPTED_ALGORITHMS;
    }
    
    /** The accepted names, for the error messages. */
    private String acceptedAlgorithms() {
        return acceptedAlgorithmList().stream().collect(Collectors.joining(", "));
    }
    
    @Override
    public String getSubType() {
        return "discreteStructureDiscovery";
    }
    
    @Override
    public String priorChartsUnavailableReason(GraphExecutionContext ctx) {
        return "This model has its links but no probabilities yet. Add a parameter learning step to fit them.";
    }
    
    @Override
    public void parseOptions(JSONObject jOptions) {
        this.jOptions = jOptions;
        dataSource = jOptions.optString("dataSource", "");
        algorithm = jOptions.optString("algorithm", "");
    }
    
    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        if (dataSource != null && !dataSource.isEmpty()) labels.add(dataSource);
        return labels;
    }
    
    @Override
    public void execute(GraphExecutionContext ctx) {
        files = ctx.files();
        ensembleResult = null;
        try {
            DataSourceNode dsNode = requireDataSource(ctx, dataSource);
            Path dataPath = dsNode.resolvedPath(ctx);
            Path outputDirPath = ctx.getOutputDirPath();
            if (algorithm == null || algorithm.trim().isEmpty()) {
                throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType()
                        + ") requires options.algorithm; one of " + acceptedAlgorithms());
            }
            if (!acceptedAlgorithmList().contains(algorithm)) {
                throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType()
                        + "): unknown algorithm '" + algorithm + "'; expected one of " + acceptedAlgorithms());
            }
            JSONObject jParameters = parameters();
            if (jParameters.optBoolean("timeSeries", false)) {
                runTimeSeries(ctx, dataPath, jParameters, outputDirPath);
                return;
            }
            Dataset data = loadData(ctx, dataPath, jParameters);
            Knowledge knowledge = parseKnowledge(data);
            StructureDiscovery.Algorithm named = resolveAlgorithm(knowledge);
            // Kept so the confidence step can build its score from the same settings
            // and revise the class from an ensemble.
            StructureDiscovery learner = configureLearner(data, jParameters, knowledge, named);
            // The resolved algorithm can differ from the named one, for example when Auto picks
            // one. The confidence and optimality checks go by the resolved one.
            StructureDiscovery.Algorithm resolved = learner.resolveAlgorithm();
            long searchStarted = System.currentTimeMillis();
            StructureDiscovery.Result result = learner.learn();
            // The search's own time where the result counted it, otherwise the
            // wall-clock time of learn().
            long countedMs = result.getCountedSearchMs();
            // A negative counted time means the result did not time its own search.
            long searchMs = countedMs >= 0 ? countedMs
                    : System.currentTimeMillis() - searchStarted;
            if (data instanceof MixedDataset) {
                nearDeterministic = NearDeterminism.find((MixedDataset) data);
                if (nearDeterministic != null) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + nearDeterministic);
                }
            }
            warnIfOverCliqueBudget(data, jParameters, resolved, result);
            // Confidence is written before the outputs, since it may set ensembleResult, which
            // replaces the model.
            writeConfidence(data, jParameters, knowledge, resolved, learner, result,
                    searchMs, resampleWidth(ctx), outputDirPath);
            if (result.getPredictiveNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': "
                        + result.getPredictiveNote());
            }
            if (result.getAutoNote() != null) {
                autoNote = result.getAutoNote();
                BLogger.logConditional("Discovery '" + getLabel() + "': " + autoNote);
            }
            if (result.getScoreNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + result.getScoreNote());
            }
            if (result.getExactRun() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': "
                        + result.getExactRun().getNote());
            }
            if (result.getCompletionNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': "
                        + result.getCompletionNote());
            }
            writePredictiveNote(jParameters, result, outputDirPath);
            if (result.getUndeterminedEdgeCount() > 0) {
                // A latent-variable result leaves endpoint marks open, not edges, and the message
                // says so.
                boolean latentSearch = result.getLatentDowngrade() != null;
                BLogger.logConditional("Discovery '" + getLabel() + "': "
                        + result.getUndeterminedEdgeCount()
                        + (latentSearch ? " endpoint mark(s) were left open by the data"
                           : " edge(s) could not be oriented from the data alone")
                        + "; a direction was chosen for each so the model can be written. "
                        + "Adding a directed or temporal constraint would settle them.");
                // The questions most worth settling first, each with what answering it would fix.
                List<KnowledgeElicitation.Question> questions =
                        new KnowledgeElicitation(result.getGraph(), null, knowledge).topQuestions(MAX_LOGGED_QUESTIONS);
                for (KnowledgeElicitation.Question question : questions) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': "
                            + question.asQuestion() + " " + question.consequence());
                }
                // The rest are counted rather than named.
                int open = new KnowledgeElicitation(result.getGraph(), null, knowledge)
                        .questions().size();
                if (open > questions.size()) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': and "
                            + (open - questions.size()) + " more like it.");
                }
            }
            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getReorientedForAncestrality().isEmpty()) {
                List<String> repaired = result.getLatentDowngrade().describeReorientedForAncestrality(
                        result.getLatentDowngrade().getMag().getVariableNames());
                BLogger.logConditional("Discovery '" + getLabel() + "': " + repaired.size()
                        + " confounded pair(s) contradicted the rest of the graph and were re-oriented "
                        + "so the model could be written. This means a test of independence went wrong "
                        + "upstream, so treat the pair as unreliable rather than the direction as established.");
                for (String line : repaired) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + line);
                }
            }
            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getOrientedByOrdering().isEmpty()) {
                int fallback = result.getLatentDowngrade().getOrientedByOrdering().size();
                BLogger.logConditional("Discovery '" + getLabel() + "': " + fallback
                        + " open edge(s) could not be resolved by the usual construction and were "
                        + "oriented one at a time. That can assert an independence the data did not "
                        + "find, and it means the search returned a class that is not a legal PAG, so "
                        + "treat those orientations as the least reliable in the result.");
            }
            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getLatentNames().isEmpty()) {
                for (String line : result.getLatentDowngrade().getConfoundedPairs(
                        result.getLatentDowngrade().getMag().getVariableNames())) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + line);
                }
            }
            BLogger.logConditional("Discovery complete: " + getLabel());
            // Where an ensemble rule built the model from the resamples, that model is written.
            writeOutputs(ensembleResult != null ? ensembleResult : result,
                    knowledge, ctx, outputDirPath);
        } catch (Exception ex) {
            failWith("Discovery failed: " + friendlyMessage(ex), ex);
        }
    }
    
    /**
     * Everything an option block can say, set onto a learner. Kept separate from the
     * running of it because the same settings are applied again to each resample when
     * edge confidences are computed.
     */
    private StructureDiscovery configureLearner(Dataset data, JSONObject jParameters,
            Knowledge knowledge, StructureDiscovery.Algorithm resolved) {
        StructureDiscovery learner = data instanceof MixedDataset
                ? new StructureDiscovery((MixedDataset) data) : new StructureDiscovery((DiscreteDataset) data);
        learner.withAlgorithm(resolved)
               .withKnowledge(knowledge)
               // 0 keeps the learner's own default; positive values cap the parents.
               .withMaxInDegree(jParameters.optInt("maxInDegree", 0))
               .withMaxDepth(jParameters.optInt("maxDepth", 3))
               .withMaxCliqueCost(jParameters.optDouble("maxCliqueCost", 1E06));
        if (jParameters.has("exactTests")) {
            learner.withExactTests(jParameters.getBoolean("exactTests"));
        }
        if (jParameters.has("significanceLevel")) {
            learner.withSignificanceLevel(jParameters.getDouble("significanceLevel"));
        }
        // An explicit penaltyDiscount wins over "bicLog" when both appear.
        Double penalty = penaltyDiscount(jParameters);
        if (penalty != null) {
            learner.withPenaltyDiscount(penalty);
        }
        if (jParameters.has("exactMaxVariables")) {
            learner.withExactMaxVariables(jParameters.getInt("exactMaxVariables"));
        }
        if (jParameters.has("exactMethod")) {
            learner.withExactMethod(ExactRun.Method.parse(
                    jParameters.optString("exactMethod", null)));
        }
        if (jParameters.has("exactTimeLimitSeconds")) {
            // Seconds are converted to whole milliseconds. For example, 2.5 becomes 2500.
            learner.withExactTimeLimitMillis(Math.round(jParameters.getDouble("exactTimeLimitSeconds") * 1000));
        }
        if (jParameters.has("maxInDegreePreProcessing")) {
            learner.withMahcPruningInDegree(jParameters.getInt("maxInDegreePreProcessing"));
        }
        if (jParameters.has("truncationOrder")) {
            learner.withTruncationOrder(jParameters.getInt("truncationOrder"));
        }
        if (jParameters.has("ebicGamma")) {
            learner.withEbicGamma(jParameters.getDouble("ebicGamma"));
        }
        if (jParameters.has("blanketTarget")) {
            learner.withBlanketTarget(jParameters.getString("blanketTarget"));
        }
        if (jParameters.has("structurePrior")) {
            learner.withStructurePrior(jParameters.getDouble("structurePrior"));
        }
        if (jParameters.has("equivalentSampleSize")) {
            learner.withEquivalentSampleSize(jParameters.getDouble("equivalentSampleSize"));
        }
        if (jParameters.has("gicRule")) {
            learner.withGicRule(PenaltyRuleScore.Rule.parse(jParameters.getString("gicRule")));
        }
        if (jParameters.has("zhangShenRisk")) {
            learner.withZhangShenRisk(jParameters.getDouble("zhangShenRisk"));
        }
        if (jParameters.has("poissonLambda")) {
            learner.withPoissonLambda(jParameters.getDouble("poissonLambda"));
        }
        if (jParameters.has("kernelApproximation")) {
            learner.withKernelApproximation(KernelIndependenceTest.Approximation.valueOf(
                    jParameters.getString("kernelApproximation").toUpperCase(Locale.ROOT)));
        }
        if (jParameters.has("ridge")) {
            learner.withRidge(jParameters.getDouble("ridge"));
        }
        if (jParameters.has("falseDiscoveryRate")) {
            learner.withFalseDiscoveryRate(jParameters.getDouble("falseDiscoveryRate"));
        }
        if (jParameters.has("falseDiscoveryProcedure")) {
            // Any procedure other than Benjamini-Yekutieli selects Benjamini-Hochberg.
            learner.withFalseDiscoveryProcedure("benjaminiyekutieli".equalsIgnoreCase(jParameters.getString(
                            "falseDiscoveryProcedure"))
                    ? FalseDiscoveryRate.Procedure.BENJAMINI_YEKUTIELI
                    : FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG);
        }
        if (jParameters.has("faithfulnessAssumed")) {
            learner.withFaithfulnessAssumed(jParameters.getBoolean("faithfulnessAssumed"));
        }
        if (jParameters.has("symmetricFirstStep")) {
            learner.withSymmetricFirstStep(jParameters.getBoolean("symmetricFirstStep"));
        }
        if (jParameters.has("maxDiscriminatingPathLength")) {
            learner.withMaxDiscriminatingPathLength(jParameters.getInt("maxDiscriminatingPathLength"));
        }
        if (jParameters.has("pairwiseOrientation")) {
            String rule = jParameters.getString("pairwiseOrientation").trim();
            PairwiseOrientation.Rule parsed = null;
            for (PairwiseOrientation.Rule candidate : PairwiseOrientation.Rule.values()) {
                // Rule names match without underscores and without case. For example, ROBUST_SKEW
                // matches "robustSkew".
                if (candidate.name().replace("_", "").equalsIgnoreCase(rule)) parsed = candidate;
            }
            if (parsed == null) {
                throw new StructureLearningException("Node '" + getLabel()
                        + "': unknown pairwise orientation '" + rule
                        + "'; expected likelihoodRatio, skew, robustSkew, r3 or faskLeftRight");
            }
            learner.withPairwiseOrientation(parsed,
                    jParameters.optBoolean("pairwiseReorientAll", false));
        }
        if (jParameters.has("sepsetColliders")) {
            learner.withSepsetColliders(jParameters.getBoolean("sepsetColliders"));
        }
        if (jParameters.has("blanketMethod")) {
            // Any value other than "test" turns the test-based blanket off.
            learner.withTestBasedBlanket("test".equalsIgnoreCase(jParameters.getString("blanketMethod")));
        }
        if (jParameters.has("pagSamples")) {
            learner.withPagSamples(jParameters.getInt("pagSamples"));
        }
        if (jParameters.has("restarts")) {
            learner.withRestarts(jParameters.getInt("restarts"));
        }
        if (jParameters.has("backwardSweep")) {
            learner.withBackwardSweep(jParameters.getBoolean("backwardSweep"));
        }
        if (jParameters.has("selectionBias")) {
            learner.withSelectionBias(jParameters.getBoolean("selectionBias"));
        }
        if (jParameters.has("possibleDSeparation")) {
            learner.withPossibleDSeparation(jParameters.getBoolean("possibleDSeparation"));
        }
        if (jParameters.has("independenceTest")) {
            learner.withIndependenceTest(
                    StructureDiscovery.TestType.parse(
                            jParameters.optString("independenceTest", null)));
        }
        if (jParameters.has("predictiveTarget")) {
            learner.withPredictiveTarget(jParameters.getString("predictiveTarget"));
            // Only read when a prediction target is set.
            if (jParameters.has("evidencePolicy")) {
                learner.withPredictiveEvidencePolicy(jParameters.getString("evidencePolicy"));
            }
        }
        if (jParameters.has("score")) {
            learner.withScoreType(StructureDiscovery.ScoreType.valueOf(
                    jParameters.getString("score").toUpperCase(Locale.ROOT)));
        }
        return learner;
    }
    
    /**
     * The exact search cannot honour {@code maxCliqueCost}: it does not build the
     * network a step at a time, so there is no step to refuse. This checks the exact
     * search's result on discrete data against the budget and reports when it is over.
     */
    private void warnIfOverCliqueBudget(Dataset data, JSONObject jParameters,
            StructureDiscovery.Algorithm resolved, StructureDiscovery.Result result) {
        // Only an exact run on discrete data is checked. Other searches apply the budget
        // themselves.
        if (resolved != StructureDiscovery.Algorithm.EXACT || !(data instanceof DiscreteDataset)) return;
        try {
            CliqueCostGuard guard = new CliqueCostGuard((DiscreteDataset) data,
                    jParameters.optDouble("maxCliqueCost", 1E06));
            // A check that fails is logged and does not fail the node.
            if (guard.isDisabled() || guard.isWithinBudget(result.getDag())) return;
            cliqueBudgetExceeded = "The exact search returned the highest-scoring network, and it is "
                    + "more expensive to compute with than the clique budget allows ("
                    + Math.round(guard.estimateMaxCliqueCost(result.getDag())) + " against "
                    + Math.round(guard.getMaxCliqueCost()) + "). The exact search cannot apply that "
                    + "budget: it does not build the network a step at a time, so there is no step to "
                    + "refuse. Raise the budget, or choose a search that can respect it.";
            BLogger.logConditional("Discovery '" + getLabel() + "': " + cliqueBudgetExceeded);
        } catch (RuntimeException ex) {
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': the clique cost of the result could not be checked: " + ex);
        }
    }
    
    /**
     * Writes the link-confidence file: PAG-sampling frequencies where the search
     * sampled PAGs, otherwise exact posterior probabilities where they are asked for
     * and affordable, falling back to resampling; then the optimality check when it
     * applies.
     */
    private void writeConfidence(Dataset data, JSONObject jParameters, Knowledge knowledge,
            StructureDiscovery.Algorithm resolved, StructureDiscovery learner,
            StructureDiscovery.Result result, long searchMs, int resampleWidth, Path outputDirPath) {
        if (result.getPagSampling() != null) {
            writePagSamplingConfidence(data, knowledge, result, outputDirPath);
            return;
        }
        BootstrapPolicy confidence;
        ExactPolicy exactOverride;
        ExactPolicy optimality;
        try {
            confidence = BootstrapPolicy.parse(jParameters.optString("bootstrap", null));
            exactOverride = ExactPolicy.parse(jParameters.optString("exactConfidence", null));
            optimality = ExactPolicy.parse(jParameters.optString("optimality", null));
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): "
                    + ex.getMessage(), ex);
        }
        ExactPolicy exactConfidence = combine(confidence, exactOverride);
        // Explicit resampling settings ask for resampled figures, so the exact reading is not offered.
        if (resamplingChosen(jParameters)) {
            exactConfidence = ExactPolicy.DISABLED;
        }
        int variableCount = data.getVariableCount();
        int maxParents = jParameters.optInt("maxInDegree", 0);
        // The score for the exact calculations is only built when one of them may run.
        String disqualifier = exactDisqualifier(jParameters, data instanceof DiscreteDataset
                || (data instanceof MixedDataset && ((MixedDataset) data).isAllDiscrete()));
        Score exactScore = null;
        long estimateMs = Long.MAX_VALUE;
        // Preparing the score costs time, so it is done only when at least one exact calculation
        // could follow. That means no disqualifier, few enough variables, and an algorithm whose
        // objective is this score.
        boolean worthPreparing = (exactConfidence != ExactPolicy.DISABLED || optimality != ExactPolicy.DISABLED)
                && disqualifier == null
                && variableCount <= ExactPolicy.MAX_VARIABLES
                && ExactPolicy.scoreIsTheObjective(resolved);
        if (worthPreparing) {
            try {
                Score fresh = learner.newScore();
                estimateMs = ExactPolicy.estimateMs(fresh, variableCount, maxParents);
                exactScore = new CachedScore(fresh);
            } catch (RuntimeException ex) {
                // A score that could not be prepared skips the exact calculations rather than failing the node.
                BLogger.logConditional("Discovery '" + getLabel()
                        + "': the exact calculations could not be prepared and were skipped: " + ex);
                exactScore = null;
                estimateMs = Long.MAX_VALUE;
            }
        }
        ExactPolicy.Decision confidenceDecision = ExactPolicy.decide("Link confidence",
                exactConfidence, resolved, variableCount, disqualifier, estimateMs);
        // Short-circuit order matters here. writeExactConfidence runs only when the decision
        // allows it and a score was prepared. If it is not written, resampling takes over.
        boolean exactWritten = confidenceDecision.shouldRun() && exactScore != null
                && writeExactConfidence(data, knowledge, exactScore, maxParents, result, outputDirPath);
        if (!exactWritten) {
            sayIfWorthSaying(exactConfidence, confidenceDecision);
            writeEdgeStability(data, jParameters, knowledge, resolved, learner, result, searchMs,
                    resampleWidth, outputDirPath);
        }
        ExactPolicy.Decision optimalityDecision = ExactPolicy.decide("Optimality",
                ExactPolicy.shortfallIsPossible(resolved) ? optimality : ExactPolicy.DISABLED,
                resolved, variableCount, disqualifier, estimateMs,
                exactWritten ? 120000L : 10000L);
        if (optimalityDecision.shouldRun() && exactScore != null) {
            writeOptimality(knowledge, exactScore, maxParents, result, outputDirPath);
        } else {
            sayIfWorthSaying(optimality, optimalityDecision);
        }
    }
    
    /**
     * Combines the bootstrap policy with the exact-confidence override: either one
     * disabled disables the exact reading, either one enabled enables it, and
     * otherwise it is automatic.
     */
    private static ExactPolicy combine(BootstrapPolicy bootstrap, ExactPolicy exactConfidence) {
        // A disable on either side wins over an enable on the other. For example, bootstrap
        // ENABLED with exactConfidence DISABLED gives DISABLED.
        if (bootstrap == BootstrapPolicy.DISABLED || exactConfidence == ExactPolicy.DISABLED) {
            return ExactPolicy.DISABLED;
        }
        if (bootstrap == BootstrapPolicy.ENABLED || exactConfidence == ExactPolicy.ENABLED) {
            return ExactPolicy.ENABLED;
        }
        return ExactPolicy.AUTO;
    }
    
    /**
     * Why the exact calculations will not be run on these settings, or null when
     * nothing rules them out.
     */
    static String exactDisqualifier(JSONObject jParameters, boolean discreteData) {
        double budget = jParameters.optDouble("maxCliqueCost", 1E06);
        // A zero, negative or infinite budget counts as no budget, so it does not rule out the
        // exact calculations. The default of 1E06 does rule them out on discrete data.
        if (discreteData && budget > 0.0 && !Double.isInfinite(budget)) {
            return "a run-time budget (maxCliqueCost) is set, which the exact calculation does not apply";
        }
        if (jParameters.has("predictiveTarget")) {
            return "a prediction target changes what the search optimises";
        }
        return null;
    }
    
    /**
     * Reports why the exact calculations were not run, where that is worth hearing:
     * when the run asked for them, or when the cost was the reason.
     */
    private void sayIfWorthSaying(ExactPolicy policy, ExactPolicy.Decision decision) {
        if (decision.getWhy() == null) return;
        if (policy == ExactPolicy.ENABLED || decision.getReason() == ExactPolicy.Reason.TOO_SLOW) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + decision.getWhy());
        }
    }
    
    /**
     * Writes the exact posterior link probabilities, and returns whether it did.
     * A failure is logged and leaves the run to fall back to resampling.
     */
    private boolean writeExactConfidence(Dataset data, Knowledge knowledge, Score score,
            int maxParents, StructureDiscovery.Result result, Path outputDirPath) {
        try {
            long started = System.currentTimeMillis();
            ExactEdgeProbabilities.Result posterior =
                    new ExactEdgeProbabilities(score, knowledge).withMaxParents(maxParents).run();
            long ms = System.currentTimeMillis() - started;
            int variableCount = data.getVariableCount();
            CausalGraph found = result.getGraph();
            // The table is compared with the found graph only when both cover the same variables.
            // The graph can be over a different variable set, such as a latent-variable result,
            // and then only the support figures are written.
            boolean comparable = found != null && found.size() == variableCount;
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "exact");
            jFile.put("methodNote", EXACT_CONFIDENCE_NOTE);
            if (maxParents > 0) jFile.put("maxParents", maxParents);
            jFile.put("elapsedMs", ms);
            writeTable(jFile, data.getVariableNames(), comparable ? found : null,
                    comparable ? result.getDag() : null,
                    openPairs(comparable ? found : null, knowledge), new Support() {
                        public double adjacency(int low, int high) {
                            return posterior.getAdjacencyProbability(low, high);
                        }
                        public double direction(int from, int to) {
                            return posterior.getProbability(from, to);
                        }
                    });
            files.write(outputDirPath.resolve(getLabel() + "-edge-stability.json"),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': the exact link probabilities could not be written, so the run fell back to resampling: " + ex);
            return false;
        }
    }
    
    /**
     * Puts the confidence behind each link of the written model onto the model,
     * read from the support the last edge table was written from.
     */
    private void putLinkConfidence(Model model) {
        if (linkSupport == null || linkSupportNames == null) return;
        for (Network network : model.getNetworkList()) {
            for (Node child : network.getNodeList()) {
                int c = linkSupportNames.indexOf(child.getId());
                if (c < 0) continue;
                for (Node parent : child.getParents()) {
                    int p = linkSupportNames.indexOf(parent.getId());
                    if (p < 0) continue;
                    // The support's adjacency is read with the lower index first, which is the
                    // order writeTable uses. Direction is read parent to child.
                    double adjacency = linkSupport.adjacency(Math.min(p, c), Math.max(p, c));
                    double direction = linkSupport.direction(p, c);
                    // Parents the support has no figure for get no confidence entry at all.
                    if (Double.isNaN(adjacency)) continue;
                    JSONObject confidence = new JSONObject();
                    confidence.put("adjacency", adjacency);
                    if (!Double.isNaN(direction)) confidence.put("direction", direction);
                    if (linkSupportMethod != null) confidence.put("method", linkSupportMethod);
                    network.setLinkConfidence(parent.getId(), child.getId(), confidence);
                }
            }
        }
    }
    
    /** The support the edge table was read from. */
    private Support linkSupport;
    /** Names the support is indexed by; null until a table has been written. */
    private List<String> linkSupportNames;
    /** The table's method, carried onto each link's confidence. */
    private String linkSupportMethod;
    
    /**
     * Writes the edge table: one row per pair that is in the network or whose
     * adjacency support reaches {@link #MIN_REPORTED_ADJACENCY}, and counts the
     * network's links whose drawn direction is supported below {@link #CONTESTED_BELOW}
     * of their adjacency. Keeps the support for {@link #putLinkConfidence}.
     */
    private void writeTable(JSONObject jFile, List<String> names, CausalGraph found,
            CausalGraph drawnFrom, Set<Long> openPairs, Support support) {
        this.linkSupport = support;
        this.linkSupportNames = names;
        this.linkSupportMethod = jFile.optString("method", null);
        JSONArray jEdges = new JSONArray();
        int variableCount = names.size();
        int links = 0;
        int contested = 0;
        for (int i = 0; i < variableCount; i++) {
            for (int j = i + 1; j < variableCount; j++) {
                double adjacency = support.adjacency(i, j);
                boolean inNetwork = found != null && found.isAdjacent(i, j);
                // A pair is written if it is in the network, whatever its support. Otherwise it is
                // written only when its support reaches the floor, which keeps the table from
                // listing every pair.
                if (!inNetwork && adjacency < MIN_REPORTED_ADJACENCY) continue;
                double aToB = support.direction(i, j);
                double bToA = support.direction(j, i);
                String drawn = drawnDirection(drawnFrom, i, j);
                if (inNetwork) {
                    links++;
                    double drawnSupport = "aToB".equals(drawn) ? aToB
                            : "bToA".equals(drawn) ? bToA : Math.max(aToB, bToA);
                    // A link counts as contested when the share of runs that found it and also
                    // drew it this way is below CONTESTED_BELOW. For example, adjacency 0.8 and
                    // drawn support 0.5 gives 0.625, which is contested. A zero adjacency skips
                    // the division.
                    if (adjacency > 0 && drawnSupport / adjacency < CONTESTED_BELOW) {
                        contested++;
                    }
                }
                JSONObject jEdge = new JSONObject();
                jEdge.put("a", names.get(i));
                jEdge.put("b", names.get(j));
                // Whether the orientation of this pair is still an open question.
                jEdge.put("open", openPairs.contains(pairKey(i, j)));
                if (drawn != null) jEdge.put("drawn", drawn);
                jEdge.put("adjacency", adjacency);
                jEdge.put("aToB", aToB);
                jEdge.put("bToA", bToA);
                jEdge.put("inNetwork", inNetwork);
                jEdges.put(jEdge);
            }
        }
        jFile.put("edges", jEdges);
        jFile.put("links", links);
        jFile.put("contested", contested);
        jFile.put("contestedBelow", CONTESTED_BELOW);
        jFile.put("minReported", MIN_REPORTED_ADJACENCY);
        this.contestedLinkCount = contested;
    }
    
    /** Which way the given network draws a link, or null if it does not draw it as directed. */
    private static String drawnDirection(CausalGraph found, int i, int j) {
        if (found == null || !found.isAdjacent(i, j)) return null;
        if (contains(found.getParents(j), i)) return "aToB";
        if (contains(found.getParents(i), j)) return "bToA";
        return null;
    }
    
    /** A key for a pair of column indexes that does not depend on argument order. */
    private static long pairKey(int i, int j) {
        int low = Math.min(i, j);
        int high = Math.max(i, j);
        // Packs the smaller index into the high 32 bits and the larger into the low 32, so (i, j)
        // and (j, i) give one key. Indexes are non-negative ints, so the OR cannot spill into the
        // high half. For example, pair (3, 1) gives (1 << 32) | 3 = 4294967299.
        return ((long) low << 32) | high;
    }
    
    /**
     * Writes a margin rounded to three decimal places, with NaN and the infinities
     * written as strings.
     */
    private static void putMargin(JSONObject json, double margin) {
        if (Double.isNaN(margin)) {
            // NaN and the infinities are written as strings because JSON has no numbers for them.
            json.put("margin", "NaN");
        } else if (Double.isInfinite(margin)) {
            json.put("margin", margin > 0 ? "Infinity" : "-Infinity");
        } else {
            // The margin is rounded to three decimals. For example, 2.34567 becomes 2.346.
            json.put("margin", Math.round(margin * 1000.0) / 1000.0);
        }
    }
    
    /** The pairs whose orientation is still an open question, keyed by {@link #pairKey}. */
    private Set<Long> openPairs(CausalGraph graph, Knowledge knowledge) {
        Set<Long> open = new LinkedHashSet<>();
        // With no comparable graph, no row is marked open.
        if (graph == null) return open;
        try {
            for (KnowledgeElicitation.Question question
                    : new KnowledgeElicitation(graph, null, knowledge).questions()) {
                open.add(pairKey(question.getFrom(), question.getTo()));
            }
        } catch (RuntimeException ex) {
            // The table is still written; it just cannot say which rows are answerable.
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': open orientations could not be read, so the confidence table "
                    + "cannot say which rows are answerable: " + ex);
        }
        return open;
    }
    
    /**
     * A copy of the optimum with covered edges reversed to match the found network
     * wherever the knowledge allows it and the score stays at or above the floor, so
     * the differences reported name real disagreements rather than equivalent
     * orientations.
     */
    static CausalGraph alignedOptimum(CausalGraph optimum, CausalGraph found,
            Score score, Knowledge knowledge, double optimumScore) {
        CausalGraph aligned = new CausalGraph(optimum);
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int[] edge : aligned.edgeList()) {
                // x is the tail of the edge as the aligned graph draws it, and y is its head.
                int x = aligned.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int y = x == edge[0] ? edge[1] : edge[0];
                // Only an edge the found network draws the other way, and the knowledge lets turn.
                boolean decided = found.isDirected(y, x)
                        && !knowledge.isRequired(x, y) && knowledge.isAllowed(y, x);
                if (!decided) continue;
                // Only a covered edge is reversed: x's parents plus x equal y's parents.
                int[] px = aligned.getParents(x);
                int[] py = aligned.getParents(y);
                int[] covered = Arrays.copyOf(px, px.length + 1);
                covered[px.length] = x;
                Arrays.sort(covered);
                int[] sortedPy = py.clone();
                Arrays.sort(sortedPy);
                if (!Arrays.equals(covered, sortedPy)) {
                    continue;
                }
                CausalGraph flipped = new CausalGraph(aligned);
                flipped.removeEdge(x, y);
                flipped.addDirected(y, x);
                // The flip is kept only when the score does not drop below the floor, so the
                // aligned graph stays optimal within the tolerance.
                if (score.score(flipped) >= optimumScore) {
                    aligned = flipped;
                    moved = true;
                    // The edge list is stale after a flip, so the scan restarts. The loop ends
                    // once a full pass flips nothing.
                    break;
                }
            }
        }
        return aligned;
    }
    
    /**
     * Records how far the network the search returned is from the highest-scoring
     * network under the same score and constraints, with the links that differ.
     */
    private void writeOptimality(Knowledge knowledge, Score score, int maxParents,
            StructureDiscovery.Result result, Path outputDirPath) {
        try {
            long started = System.currentTimeMillis();
            ExactStructureSearch.Result best = new ExactStructureSearch(score, knowledge)
                    .withMaxParents(maxParents).run();
            long ms = System.currentTimeMillis() - started;
            CausalGraph found = result.getDag();
            double achieved = score.score(found);
            double optimum = best.getBestScore();
            double gap = optimum - achieved;
            // Relative to the size of the score.
            double tolerance = OPTIMALITY_TOLERANCE * Math.max(1.0, Math.abs(optimum));
            boolean optimal = gap <= tolerance;
            this.reachedOptimum = optimal;
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("searchScore", achieved);
            jFile.put("optimumScore", optimum);
            // The gap is clamped at zero. A negative gap beyond the tolerance is reported through
            // the warning instead.
            jFile.put("gap", Math.max(0.0, gap));
            jFile.put("optimal", optimal);
            jFile.put("variables", score.getVariableCount());
            if (maxParents > 0) jFile.put("maxParents", maxParents);
            jFile.put("elapsedMs", ms);
            CausalGraph optimumGraph = alignedOptimum(best.getBestGraph(), found, score, knowledge,
                    optimum - tolerance);
            // An optimal run lists no differences.
            jFile.put("missing", new JSONArray(optimal ? new ArrayList<String>()
                    : differences(optimumGraph, found, true)));
            jFile.put("extra", new JSONArray(optimal ? new ArrayList<String>()
                    : differences(found, optimumGraph, true)));
            jFile.put("reversed", new JSONArray(optimal ? new ArrayList<String>()
                    : reversals(optimumGraph, found)));
            // A found network scoring above the claimed optimum means one of the two computations
            // is inconsistent.
            if (gap < -tolerance) {
                String warning = "The search reached " + achieved
                        + ", above the claimed maximum " + optimum
                        + ". One of the two is wrong and neither can be told which by "
                        + "looking at it. Please report this.";
                jFile.put("warning", warning);
                BLogger.logConditional("Discovery '" + getLabel() + "': " + warning);
            } else if (optimal) {
                BLogger.logConditional("Discovery '" + getLabel()
                        + "': this is the highest-scoring network there is under the score "
                        + "and constraints in force. No other network scores higher.");
            } else {
                BLogger.logConditional("Discovery '" + getLabel()
                        + "': the search finished "
                        + String.format(Locale.ROOT, "%.4f", gap)
                        + " below the highest-scoring network there is. Run it again with a "
                        + "different search, or read the differences in "
                        + getLabel() + "-optimality.json.");
            }
            files.write(outputDirPath.resolve(getLabel() + "-optimality.json"),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // This file is advice about the result, not the result.
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': optimality could not be established: " + ex);
        }
    }
    
    /**
     * The links in one network that the other does not have between the same pair,
     * for two networks over the same indexing.
     */
    private static List<String> differences(CausalGraph from, CausalGraph to, boolean directed) {
        List<String> lines = new ArrayList<>();
        // Graphs of different sizes cannot be compared by index, so they give no differences.
        if (from == null || to == null || from.size() != to.size()) return lines;
        List<String> names = from.getVariableNames();
        for (int child = 0; child < from.size(); child++) {
            for (int parent : from.getParents(child)) {
                if (!to.isAdjacent(parent, child)) {
                    lines.add(names.get(parent) + (directed ? " -> " : " - ") + names.get(child));
                }
            }
        }
        return lines;
    }
    
    /** The links both networks have, drawn with opposite arrows. */
    private static List<String> reversals(CausalGraph from, CausalGraph to) {
        List<String> lines = new ArrayList<>();
        if (from == null || to == null || from.size() != to.size()) return lines;
        List<String> names = from.getVariableNames();
        for (int child = 0; child < from.size(); child++) {
            for (int parent : from.getParents(child)) {
                // The other graph has the link with the parent and child swapped.
                if (contains(to.getParents(parent), child)) {
                    lines.add(names.get(parent) + " -> " + names.get(child));
                }
            }
        }
        return lines;
    }
    
    private static boolean contains(int[] values, int wanted) {
        for (int value : values) if (value == wanted) return true;
        return false;
    }
    
    /** Writes the PAG-sampling frequencies as the link-confidence file. */
    private void writePagSamplingConfidence(Dataset data, Knowledge knowledge,
            StructureDiscovery.Result result, Path outputDirPath) {
        PagSampling.Result sampling = result.getPagSampling();
        try {
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "pagSampling");
            jFile.put("methodNote", "the share of the sampled PAGs, each from RFCI "
                    + "with its independence decisions drawn from the Bayesian test, that drew the link");
            jFile.put("runs", sampling.getSamples());
            // A PAG sample counts as both a run and a resample.
            jFile.put("resamples", sampling.getSamples());
            CausalGraph found = result.getGraph();
            CausalGraph comparable = found != null && found.size() == data.getVariableCount()
                    ? found : null;
            writeTable(jFile, data.getVariableNames(), comparable,
                    comparable != null ? result.getDag() : null,
                    openPairs(comparable, knowledge), new Support() {
                        public double adjacency(int low, int high) {
                            return sampling.getAdjacencyFrequency(low, high);
                        }
                        public double direction(int from, int to) {
                            // Direction is the frequency of the tail mark 1 at the first variable
                            // with the arrowhead mark 2 at the second, in the codes PagSampling
                            // uses.
                            return sampling.getFrequency(from, to, (byte) 1, (byte) 2);
                        }
                    });
            files.write(outputDirPath.resolve(getLabel() + "-edge-stability.json"),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': the PAG sampling frequencies could not be written: " + ex);
        }
    }
    
    /** Set when an ensemble rule built the model from the resamples rather than from the search's own run. */
    private StructureDiscovery.Result ensembleResult;
    
    /**
     * Whether the options set anything about the resampling itself: the subsample
     * scheme, a resample fraction, or an ensemble rule other than the original.
     */
    private static boolean resamplingChosen(JSONObject jParameters) {
        return "subsample".equalsIgnoreCase(jParameters.optString("resampling", ""))
                || jParameters.has("resampleFraction")
                || EnsembleRule.parse(jParameters.optString("ensembleRule", null)) != EnsembleRule.ORIGINAL;
    }
    
    /** Writes the per-link support across the resamples. */
    private void writeEdgeStability(Dataset data, JSONObject jParameters, Knowledge knowledge,
            StructureDiscovery.Algorithm resolved, StructureDiscovery learner,
            StructureDiscovery.Result result, long searchMs, int resampleWidth, Path outputDirPath) {
        BootstrapPolicy policy;
        try {
            policy = BootstrapPolicy.parse(jParameters.optString("bootstrap", null));
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): "
                    + ex.getMessage(), ex);
        }
        int variableCount = data.getVariableCount();
        int rowCount = data.getRowCount();
        if (!BootstrapPolicy.shouldRun(policy, variableCount, rowCount, searchMs, resampleWidth)) {
            String why = BootstrapPolicy.explainSearchCost(policy, searchMs, resampleWidth);
            if (why != null) BLogger.logConditional("Discovery '" + getLabel() + "': " + why);
            return;
        }
        int resamples = jParameters.optInt("bootstrapResamples", 50);
        long start = System.currentTimeMillis();
        BootstrapEnsemble runner = buildEnsemble(data, jParameters, knowledge, resolved)
                .withOriginal(result.getGraph(), searchMs)
                .withThreads(resampleWidth)
                .withBudget(policy).withResamples(resamples)
                .withSeed(jParameters.optLong("bootstrapSeed", DEFAULT_BOOTSTRAP_SEED));
        boolean subsample = "subsample".equalsIgnoreCase(jParameters.optString("resampling", ""));
        double fraction = jParameters.optDouble("resampleFraction", subsample ? 0.5 : 1.0);
        EnsembleRule rule;
        try {
            rule = EnsembleRule.parse(jParameters.optString("ensembleRule", null));
            // "subsample" defaults to half the rows without replacement; a fraction other
            // than 1 changes the sampling even without the word.
            if (subsample || fraction != 1.0) {
                // The first argument is "with replacement". Subsampling draws without replacement,
                // and a plain fraction keeps the bootstrap.
                runner.withSampling(!subsample, fraction);
            }
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): "
                    + ex.getMessage(), ex);
        }
        // An ensemble rule is not applied to a search for unmeasured causes; said and reset.
        if (rule != EnsembleRule.ORIGINAL && result.getLatentDowngrade() != null) {
            BLogger.logConditional("Discovery '" + getLabel() + "': the ensemble rule "
                    + rule + " is not applied to a search for unmeasured causes; the model is the search's own.");
            rule = EnsembleRule.ORIGINAL;
        }
        runner.withEnsemble(rule);
        BootstrapEnsemble.Result ensemble = runner.run();
        long ms = System.currentTimeMillis() - start;
        // The 120000 ms is the budget the ensemble's shortfall is explained against.
        String budgetNote = BootstrapPolicy.explainBudget(policy, runner.getSingleRunMs(),
                resamples, runner.getResamplesRun(),
                120000L, resampleWidth);
        if (budgetNote != null) BLogger.logConditional("Discovery '" + getLabel() + "': " + budgetNote);
        // If no resample finished there is nothing to tabulate, so no file is written. The budget
        // note above still explains why.
        if (runner.getResamplesRun() <= 0) return; // nothing to aggregate
        try {
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "bootstrap");
            jFile.put("methodNote", BOOTSTRAP_CONFIDENCE_NOTE);
            jFile.put("runs", ensemble.getRuns());
            jFile.put("resamples", runner.getResamplesRun());
            jFile.put("resamplesRequested", resamples);
            jFile.put("singleRunMs", runner.getSingleRunMs());
            jFile.put("elapsedMs", ms);
            // The sampling actually used, so the frequencies can be read in the right sense.
            jFile.put("withReplacement", !subsample);
            jFile.put("resampleFraction", fraction);
            jFile.put("ensembleRule", rule.name());
            CausalGraph found = result.getGraph();
            // The ensemble table is compared with the found graph only when both cover the same
            // variables.
            CausalGraph comparable = found != null && found.size() == variableCount ? found : null;
            writeTable(jFile, data.getVariableNames(), comparable,
                    comparable != null ? result.getDag() : null,
                    openPairs(comparable, knowledge), new Support() {
                        public double adjacency(int low, int high) {
                            return ensemble.getEdgeSupport(low, high);
                        }
                        public double direction(int from, int to) {
                            return ensemble.getDirectionSupport(from, to);
                        }
                    });
            files.write(outputDirPath.resolve(getLabel() + "-edge-stability.json"),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
            // An ensemble rule replaces the model with the ensemble's graph, and says so.
            if (rule != EnsembleRule.ORIGINAL
                    && runner.getResamplesRun() > 0) {
                // The ensemble graph is closed under Meek's rules before it is revised into a
                // class. execute later writes it in place of the search's own result.
                ensembleResult = learner.reviseClass(GraphTransforms.meekClosure(ensemble.getGraph()));
                BLogger.logConditional("Discovery '" + getLabel() + "': the model is the "
                        + rule.name().toLowerCase(Locale.ROOT) + " graph of "
                        + ensemble.getRuns() + " runs.");
            }
        } catch (Exception ex) {
            BLogger.logConditional("Discovery '" + getLabel() + "': edge stability could not be written: " + ex);
        }
    }
    
    /**
     * How many resamples this node may run at once: the node concurrency, bounded by
     * the run's current permit allocation, or by the process budget where there is none.
     */
    private static int resampleWidth(GraphExecutionContext ctx) {
        ParallelismAllocation allocation = Concurrency.currentAllocation();
        int affordable = allocation != null ? allocation.permits()
                : Concurrency.getProcessBudget();
        // Always at least one, even when no permits are allocated or the node concurrency is zero.
        return Math.max(1, Math.min(ctx.getNodeConcurrency(), affordable));
    }
    
    /** An ensemble that re-runs the same configured search on each resample. */
    private BootstrapEnsemble buildEnsemble(Dataset data, JSONObject jParameters,
            Knowledge knowledge, StructureDiscovery.Algorithm resolved) {
        if (data instanceof MixedDataset) {
            return new BootstrapEnsemble((MixedDataset) data,
                    resample -> configureLearner(resample, jParameters, knowledge, resolved).learn().getGraph());
        }
        return new BootstrapEnsemble((DiscreteDataset) data,
                resample -> configureLearner(resample, jParameters, knowledge, resolved).learn().getGraph());
    }
    
    /**
     * Writes the open-questions file: the equivalence class the search stopped at, the
     * scored orientation margins, the orientation questions left open, the constant
     * columns, the dropped constraints and the links stated rather than found.
     * A failure is logged rather than failing the node.
     */
    private void writeOpenQuestions(StructureDiscovery.Result result, Knowledge knowledge,
            Path outputDirPath) {
        try {
            // A latent-variable search leaves endpoint marks open rather than edges.
            boolean latentSearch = result.getLatentDowngrade() != null;
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("undeterminedCount", result.getUndeterminedEdgeCount());
            jFile.put("unit", latentSearch ? "endpointMarks" : "edges");
            CausalGraph graph = result.getGraph();
            // The whole class, so reviseOrientations can re-orient from it later.
            jFile.put("graph", CausalGraphJson.toJson(graph));
            Map<Long, StructureDiscovery.OrientationMargin> marginByPair = new HashMap<>();
            List<StructureDiscovery.OrientationMargin> margins = result.getOrientationMargins();
            if (margins != null) {
                JSONArray jScored = new JSONArray();
                for (StructureDiscovery.OrientationMargin margin : margins) {
                    int from = graph.indexOf(margin.getFrom());
                    int to = graph.indexOf(margin.getTo());
                    // Margins are indexed by unordered pair, so a question is matched whichever
                    // way it is posed.
                    marginByPair.put(pairKey(from, to), margin);
                    JSONObject jScore = new JSONObject();
                    jScore.put("from", margin.getFrom());
                    jScore.put("to", margin.getTo());
                    putMargin(jScore, margin.getMargin());
                    // An open pair is one the class still leaves undirected between those two
                    // variables.
                    jScore.put("open", !graph.isDirected(from, to));
                    jScored.put(jScore);
                }
                jFile.put("scoredOrientations", jScored);
                jFile.put("decidedAbove", 3.0);
            }
            JSONArray jQuestions = new JSONArray();
            for (KnowledgeElicitation.Question question
                    : new KnowledgeElicitation(graph, null, knowledge).questions()) {
                JSONObject jQuestion = new JSONObject();
                jQuestion.put("from", graph.getName(question.getFrom()));
                jQuestion.put("to", graph.getName(question.getTo()));
                jQuestion.put("question", question.asQuestion());
                jQuestion.put("consequence", question.consequence());
                // Where the score leaned on this pair, if it measured it.
                StructureDiscovery.OrientationMargin lean = marginByPair.get(
                        pairKey(question.getFrom(), question.getTo()));
                if (lean != null) {
                    JSONObject jLean = new JSONObject();
                    jLean.put("from", lean.getFrom());
                    jLean.put("to", lean.getTo());
                    putMargin(jLean, lean.getMargin());
                    jQuestion.put("scorePrefers", jLean);
                }
                jQuestion.put("guaranteedLeverage", question.getGuaranteedLeverage());
                jQuestion.put("bestCaseLeverage", question.getLeverage());
                jQuestion.put("forwardOrients", orientsJson(graph, question.getForwardOrients()));
                jQuestion.put("backwardOrients", orientsJson(graph, question.getBackwardOrients()));
                jQuestion.put("forwardMarks", marksJson(graph, question.getForwardMarks()));
                jQuestion.put("backwardMarks", marksJson(graph, question.getBackwardMarks()));
                jQuestion.put("confoundedMarks", marksJson(graph, question.getConfoundedMarks()));
                jQuestions.put(jQuestion);
            }
            jFile.put("openQuestions", jQuestions);
            // Columns held out of the search because they never vary.
            JSONArray jConstants = new JSONArray();
            if (constantVariables != null) {
                for (Map.Entry<String, String> constant : constantVariables.entrySet()) {
                    JSONObject jConstant = new JSONObject();
                    jConstant.put("name", constant.getKey());
                    jConstant.put("value", constant.getValue());
                    jConstants.put(jConstant);
                }
            }
            jFile.put("constantVariables", jConstants);
            jFile.put("droppedConstraints", new JSONArray(droppedConstraints));
            // Links added from the knowledge rather than found by the search.
            JSONArray jStitched = new JSONArray();
            for (String[] link : result.getStitchedLinks()) {
                jStitched.put(new JSONObject().put("from", link[0]).put("to", link[1]));
            }
            jFile.put("statedLinks", jStitched);
            JSONArray jRepaired = new JSONArray();
            if (latentSearch) {
                CausalGraph mag = result.getLatentDowngrade().getMag();
                for (int[] pair : result.getLatentDowngrade().getReorientedForAncestrality()) {
                    JSONObject jPair = new JSONObject();
                    jPair.put("from", mag.getName(pair[0]));
                    jPair.put("to", mag.getName(pair[1]));
                    jRepaired.put(jPair);
                }
            }
            jFile.put("reorientedForAncestrality", jRepaired);
            JSONArray jByOrdering = new JSONArray();
            if (latentSearch) {
                CausalGraph mag = result.getLatentDowngrade().getMag();
                for (int[] pair : result.getLatentDowngrade().getOrientedByOrdering()) {
                    JSONObject jPair = new JSONObject();
                    jPair.put("from", mag.getName(pair[0]));
                    jPair.put("to", mag.getName(pair[1]));
                    jByOrdering.put(jPair);
                }
            }
            jFile.put("orientedByOrdering", jByOrdering);
            // Written with indent 1 to keep this file small. reviseOrientations reads its "graph"
            // back.
            files.write(openQuestionsPath(outputDirPath, getLabel()),
                    jFile.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Losing this file loses the prompt, not the model.
            BLogger.logConditional("Could not write open questions for '" + getLabel() + "': " + ex.getMessage());
        }
    }
    
    /**
     * Learns a dynamic network over lagged copies of the data, and writes it with a
     * parent/child/lag edge table.
     */
    private void runTimeSeries(GraphExecutionContext ctx, Path dataPath, JSONObject jParameters,
                               Path outputDirPath) throws IOException {
        CsvTable table = ctx.files().table(dataPath);
        List<List<String>> rows = new ArrayList<>();
        // Rows are copied into mutable lists before the time-series reader takes them.
        for (int r = 0; r < table.rowCount(); r++) rows.add(new ArrayList<>(table.row(r)));
        String timeColumn = jParameters.optString("timeColumn", "").trim();
        TimeSeriesDiscovery discovery =
                TimeSeriesDiscovery.fromRows(
                        table.headers(), rows, timeColumn.isEmpty() ? null : timeColumn)
                        .withMaxLag(jParameters.optInt("maxLag", 1));
        // "Auto" leaves the choice to the time-series discovery.
        StructureDiscovery.Algorithm named = namedAlgorithm(algorithm);
        // Under Auto no algorithm is set, so the time-series discovery chooses one.
        if (named != StructureDiscovery.Algorithm.AUTO) {
            discovery.withAlgorithm(named);
        }
        // The option block's score, penalty, level and in-degree bound, passed to each search.
        discovery.withSearchSettings(learner -> {
            if (jParameters.has("score")) {
                learner.withScoreType(StructureDiscovery.ScoreType.valueOf(
                        jParameters.getString("score").toUpperCase(Locale.ROOT)));
            }
            // Time-series searches honour an explicit penaltyDiscount only, with no bicLog and no
            // positivity check.
            if (jParameters.has("penaltyDiscount")) {
                learner.withPenaltyDiscount(jParameters.getDouble("penaltyDiscount"));
            }
            if (jParameters.has("significanceLevel")) {
                learner.withSignificanceLevel(jParameters.getDouble("significanceLevel"));
            }
            if (jParameters.has("maxInDegree")) {
                learner.withMaxInDegree(jParameters.getInt("maxInDegree"));
            }
        });
        TimeSeriesDiscovery.Result result =
                discovery.learn();
        JSONObject model = result.toDynamicModel(getLabel(), getLabel());
        files.write(getModelPath(ctx), model.toString(2).getBytes(StandardCharsets.UTF_8));
        List<List<Object>> edgeTable = new ArrayList<>();
        edgeTable.add(Arrays.asList("parent", "child", "lag"));
        for (TimeSeriesDiscovery.LaggedLink link
                : result.getLinks()) {
            edgeTable.add(Arrays.asList(link.getParent(), link.getChild(), link.getLag()));
        }
        files.write(outputDirPath.resolve(getLabel() + ".csv"),
                CsvWriter.toBytes(edgeTable, ","));
        // Lag 0 links are contemporaneous. Only positive lags cross time steps.
        long lagged = result.getLinks().stream()
                .filter(l -> l.getLag() > 0).count();
        BLogger.logConditional("Discovery complete: " + getLabel() + " (time series, "
                + result.getLinks().size() + " links, " + lagged + " of them across steps)");
        setResult(model.getJSONObject("model"));
        setStatusMessage("Found " + result.getLinks().size() + " links over time, "
                + lagged + " of them from earlier steps; written as a dynamic network.");
        setStatus(GraphNode.Status.success);
    }
    
    private JSONObject parameters() {
        JSONObject jParameters = jOptions.optJSONObject("parameters");
        // Options without a "parameters" block are read flat from the options object itself.
        return jParameters == null ? jOptions : jParameters;
    }
    
    /**
     * Reads the data as discrete unless the parameters ask for it to be read as
     * mixed, leaving declared calculated columns out when asked, refusing a
     * categorical column with a state per row, and noting the columns that never vary.
     */
    private Dataset loadData(GraphExecutionContext ctx, Path dataPath, JSONObject jParameters)
            throws IOException {
        CsvTable table =
                ctx.files().table(dataPath);
        // Calculated columns are set aside only when leaveOutCalculated is set. Their data is read
        // separately so the model can be finished with them after the search.
        calculated = jParameters.optBoolean("leaveOutCalculated", false) ? excluded(ctx, table)
                : new LinkedHashMap<>();
        calculatedData = calculated.isEmpty() ? null
                : readTable(columns(table, calculated.keySet(), true), dataPath, jParameters, false);
        Dataset out = readTable(calculated.isEmpty() ? table
                        : columns(table, calculated.keySet(), false),
                dataPath, jParameters, true);
        if (!calculated.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': "
                    + String.join(", ", calculated.keySet())
                    + " are calculated from other columns and are left out of the search");
        }
        refuseStatePerRow(out);
        this.constantVariables = out.getConstantVariables();
        // Reset here, since writeOutputs counts the stitched links afresh on each run or revise.
        this.stitchedLinkCount = 0;
        if (!constantVariables.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': "
                    + String.join(", ", constantVariables.keySet())
                    + " never vary in this data and are left out of the search");
        }
        return out;
    }
    /**
     * Refuses a discrete column with one state per row. Continuous columns are exempt.
     */
    private static void refuseStatePerRow(Dataset data) {
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (!data.isDiscrete(v)) continue;
            // Only discrete columns are checked. A column with as many states as rows cannot be
            // learned from.
            if (RowIdentity
                    .isStatePerRow(data.getStateCount(v), data.getRowCount())) {
                throw new StructureLearningException("Column \"" + data.getVariableName(v) + "\" has "
                        + data.getStateCount(v) + " distinct values in " + data.getRowCount()
                        + " rows, read as categories: a state per row, which the search cannot learn from "
                        + "or finish with. Drop it before discovery, or read it as a number if it is one.");
            }
        }
    }
    
    private Dataset readTable(CsvTable table,
                              Path dataPath, JSONObject jParameters, boolean log) {
        if (!jParameters.optBoolean("continuous", false)) {
            // Data is read as discrete unless "continuous" is set. The mixed reading gives columns
            // with up to maxDiscreteStates values, 10 by default, discrete treatment.
            return DiscreteDataset.fromTable(table, dataPath.toString(), true);
        }
        MixedDataset data = MixedDataset.fromTable(table, dataPath.getFileName().toString(),
                forcedDiscrete(jParameters), jParameters.optInt("maxDiscreteStates", 10), true);
        if (log) {
            BLogger.logConditional("Discovery '" + getLabel() + "' reading data as mixed: "
                    + String.join("; ", data.describeTypes()));
        }
        return data;
    }
    
    /** Keeps the columns whose presence in {@code names} matches {@code in}. */
    private static CsvTable columns(
            CsvTable table,
            Set<String> names, boolean in) {
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < table.columnCount(); i++) {
            // in selects the named columns. With in false, the named columns are dropped.
            if (names.contains(table.header(i)) == in) keep.add(i);
        }
        return table.selectColumns(keep.stream().mapToInt(Integer::intValue).toArray());
    }
    
    /**
     * The calculated columns this node should leave out of the search, read from its
     * input's declarations. Empty when nothing is declared, so every column is searched.
     */
    private Map<String, List<String>> excluded(GraphExecutionContext ctx,
            CsvTable table) throws IOException {
        DataSourceNode declarer =
                Declarations
                        .declarerOf(ctx, dataSource);
        // Calculated columns can be declared only by the input's declarer. With no declarer there
        // is nothing to leave out.
        Map<String, List<String>> out = declarer == null ? new LinkedHashMap<>()
                : Declarations
                        .calculatedFrom(declarer.declaredRelations(ctx), table.headers());
        if (out.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': the data declares no calculated "
                    + "column, so every column is searched");
        }
        return out;
    }
    
    /**
     * The link knowledge the user wrote, without the constraints that name a column
     * left out of the search, reporting what was dropped. Also collects the links to
     * stitch into the model after the search for constant and calculated columns.
     */
    private Knowledge parseKnowledge(Dataset data) {
        JSONObject jOriginal = jOptions.optJSONObject("knowledge");
        Set<String> constants = data.getConstantVariables().keySet();
        // Constant and calculated columns are both left out of the search.
        Set<String> outside = new LinkedHashSet<>(constants);
        outside.addAll(calculated.keySet());
        if (calculatedData != null) {
            // Calculated columns that never vary are also kept outside the search.
            outside.addAll(calculatedData.getConstantVariables().keySet());
        }
        this.droppedConstraints = new ArrayList<>();
        this.constantLinks = new ArrayList<>();
        this.calculatedLinks = new ArrayList<>();
        // Required links that give way to the declared calculations are recorded as dropped.
        JSONArray overridden = jOptions.optJSONArray("declarationOverrides");
        if (overridden != null && overridden.length() > 0) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < overridden.length(); i++) lines.add(overridden.getString(i));
            droppedConstraints.addAll(lines);
            BLogger.logConditional("Discovery '" + getLabel() + "': " + lines.size()
                    + " required link(s) give way to the calculations the data declares: "
                    + String.join("; ", lines));
        }
        // The knowledge is checked against every column, left-out ones included, and
        // the links it states for constant columns are kept to stitch in after the search.
        if (!outside.isEmpty() && jOriginal != null) {
            List<String> every = new ArrayList<>(data.getVariableNames());
            every.addAll(outside);
            // Parsed against every column, including the left-out ones, so a misspelt name still
            // fails. The result is discarded.
            KnowledgeJson.parse(jOriginal, every);
            constantLinks = KnowledgeJson.linksNaming(jOriginal, constants);
        }
        for (Map.Entry<String, List<String>> c : calculated.entrySet()) {
            for (String input : c.getValue()) {
                calculatedLinks.add(new String[]{input, c.getKey()});
            }
        }
        // Directed links the knowledge states for a calculated column are stitched in too.
        calculatedLinks.addAll(KnowledgeJson.linksNaming(jOriginal, calculated.keySet()).stream()
                .filter(link -> link[2].equals("connectionsDirected"))
                .collect(Collectors.toList()));
        List<String> taken = new ArrayList<>();
        // taken collects each constraint removed because it names a column outside the search.
        JSONObject jKnowledge = KnowledgeJson.withoutVariables(jOriginal, outside, taken);
        // Only the confounded and initial-guess constraints removed here are reported.
        List<String> leftOut = new ArrayList<>();
        for (String line : taken) {
            // Only confounded and initial-guess constraints are reported as dropped. Directed
            // links to left-out columns are stitched in afterwards rather than lost.
            if (!line.startsWith("connectionsConfounded") && !line.startsWith("connectionsInitialGuess")) {
                continue;
            }
            leftOut.add(line + " (names a column left out of the search)");
        }
        droppedConstraints.addAll(leftOut);
        if (!leftOut.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + leftOut.size()
                    + " knowledge constraint(s) name a variable left out of the search and cannot be "
                    + "honoured: " + String.join("; ", leftOut));
        }
        return KnowledgeJson.parse(jKnowledge, data.getVariableNames());
    }
    
    /** Each calculated column with the columns it is linked from, for the run's note. */
    private String calculatedNotice() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, List<String>> c : calculated.entrySet()) {
            parts.add(c.getKey() + " to " + String.join(", ", c.getValue()));
        }
        return String.join("; ", parts);
    }
    
    /** Which columns never vary and how they appear in the model, for the run's note. */
    private String constantNotice() {
        List<String> names = new ArrayList<>(constantVariables.keySet());
        boolean one = names.size() == 1;
        // The wording switches between singular and plural on the number of constant columns. The
        // stitched-link count is filled in by writeOutputs.
        String where = stitchedLinkCount > 0
                ? " in the model with the " + stitchedLinkCount + " link(s) the knowledge states for "
                        + (one ? "it" : "them")
                : " in the model unconnected";
        return String.join(", ", names) + (one ? " never varies" : " never vary") + " in this data; "
                + (one ? "it was" : "they were") + " left out of the search and "
                + (one ? "appears" : "appear") + where + ".";
    }
    
    /**
     * The non-simulated node with the largest probability table, as {node, cells},
     * or null when there is none. Cell counts are capped at 2^53 - 1.
     */
    static Object[] largestTable(Model model) {
        Object[] largest = null;
        for (Network network : model.getNetworkList()) {
            for (Node node : network.getNodeList()) {
                if (node.isSimulated()) continue;
                // A node with no listed states still counts as one cell.
                long cells = Math.max(1, node.getStates().size());
                for (Node parent : node.getParents()) {
                    if (parent.isSimulated()) continue;
                    // The product is capped at 2^53 - 1 so that it stays exact as a JSON number.
                    // The cap holds only when each multiplication does not itself overflow long
                    // first.
                    cells = Math.min(9007199254740991L, cells * Math.max(1, parent.getStates().size()));
                }
                if (largest == null || cells > (Long) largest[1]) {
                    largest = new Object[]{node, cells};
                }
            }
        }
        return largest;
    }
    
    /**
     * Finishes the model with the stated links for constant and calculated columns,
     * refuses one whose largest table is too big, and writes the model, its edge
     * table and the open questions, with the run's status message.
     */
    private void writeOutputs(StructureDiscovery.Result result, Knowledge knowledge,
            GraphExecutionContext ctx, Path outputDirPath) throws Exception {
        // Stitching can refuse a link that would close a cycle, and the refusal is recorded as a
        // dropped constraint. Constant-column links go in first, then the calculated ones.
        for (String refused : result.stitchLinks(constantLinks)) {
            droppedConstraints.add("connectionsDirected: " + refused
                    + " (would close a cycle with the learned network)");
        }
        stitchedLinkCount = result.getStitchedLinks().size();
        if (stitchedLinkCount > 0) {
            BLogger.logConditional("Discovery '" + getLabel() + "': added " + stitchedLinkCount
                    + " link(s) the knowledge states for variables that never vary");
        }
        if (calculatedData != null) {
            result.withLeftOut(calculatedData);
            for (String refused : result.stitchLinks(calculatedLinks)) {
                droppedConstraints.add("connectionsDirected: " + refused
                        + " (would close a cycle with the learned network)");
            }
            BLogger.logConditional("Discovery '" + getLabel() + "': linked " + calculatedNotice());
        }
        Model model = result.toModel(getLabel(), getLabel());
        // Link confidence comes from the last table writeTable kept. It must run after toModel,
        // since it looks up the model's links.
        putLinkConfidence(model);
        Object[] largest = largestTable(model);
        // A model is refused when any table would exceed 2,000,000 cells. This runs before
        // anything is saved.
        if (largest != null && (Long) largest[1] > 2000000L) {
            Node node = (Node) largest[0];
            throw new StructureLearningException("\u201c" + node.getId()
                    + "\u201d would need a probability table of "
                    + String.format(Locale.ROOT, "%,d", (Long) largest[1])
                    + " cells, from its " + node.getParents().size()
                    + " parents' states on this data; the most a discovered model is built with is "
                    + String.format(Locale.ROOT, "%,d", 2000000L)
                    + ". Read the data unbinned or with fewer bins, or state fewer links into it.");
        }
        InferenceSettings.applyTo(model, ctx.getInferenceSettings());
        ctx.files().saveModel(model, getModelPath(ctx));
        List<List<Object>> edgeRows = new ArrayList<>();
        for (List<?> row : result.toEdgeTable()) edgeRows.add(new ArrayList<>(row));
        files.write(outputDirPath.resolve(getLabel() + ".csv"), CsvWriter.toBytes(edgeRows, ","));
        writeOpenQuestions(result, knowledge, outputDirPath);
        JSONObject jModel = model.toJson().optJSONObject("model");
        // The chosen algorithm is recorded only when the auto policy picked it.
        if (jModel != null && autoNote != null && result.getAlgorithm() != null) {
            jModel.put("discoveryAlgorithm", displayName(result.getAlgorithm()));
            jModel.put("discoveryAutoNote", autoNote);
        }
        if (jModel != null && result.getExactRun() != null) {
            jModel.put("discoveryExact", result.getExactRun().toJson());
        }
        setResult(jModel);
        openQuestionCount = result.getUndeterminedEdgeCount();
        StringBuilder message = new StringBuilder();
        if (autoNote != null) message.append(autoNote);
        if (result.getExactRun() != null) {
            if (message.length() > 0) message.append(' ');
            message.append(result.getExactRun().getNote());
        }
        if (constantVariables != null && !constantVariables.isEmpty()) {
            if (message.length() > 0) message.append(' ');
            message.append(constantNotice());
        }
        if (!calculated.isEmpty()) {
            if (message.length() > 0) message.append(' ');
            message.append("Calculated columns were left out of the search and linked to their inputs: ")
                    .append(calculatedNotice()).append('.');
        }
        if (cliqueBudgetExceeded != null) {
            if (message.length() > 0) message.append(' ');
            message.append(cliqueBudgetExceeded);
        }
        if (connectednessConflict != null) {
            if (message.length() > 0) message.append(' ');
            message.append(connectednessConflict);
        }
        if (result.getCompletionNote() != null) {
            if (message.length() > 0) message.append(' ');
            message.append(result.getCompletionNote());
        }
        if (openQuestionCount > 0) {
            boolean latentSearch = result.getLatentDowngrade() != null;
            if (message.length() > 0) message.append(' ');
            message.append(openQuestionCount).append(latentSearch ? " endpoint mark(s)" : " edge(s)")
                    .append(" could not be oriented from the data; a direction was chosen for each.");
        }
        if (message.length() > 0) setStatusMessage(message.toString());
        setStatus(GraphNode.Status.success);
    }
    
    /**
     * What the progress card shows beyond the model: open questions, contested links,
     * optimality, constant columns and a near-deterministic column. Read back from the
     * written files when this run did not compute them. Null when there is nothing to show.
     */
    @Override
    public JSONObject getProgressDetail(GraphExecutionContext ctx) {
        // Fields set by this run take precedence. Otherwise the counts are read back from files
        // written earlier.
        int count = openQuestionCount != null ? openQuestionCount : storedOpenQuestionCount(ctx);
        int contested = contestedLinkCount != null ? contestedLinkCount : storedContestedCount(ctx);
        List<String> constants = constantVariables != null ? new ArrayList<>(constantVariables.keySet())
                : storedConstantVariables(ctx);
        // The detail is null only when every figure is empty, including the files from an earlier
        // run.
        if (count <= 0 && contested <= 0 && reachedOptimum == null && !hasConfidence(ctx)
                && constants.isEmpty() && nearDeterministic == null) {
            return null;
        }
        JSONObject jDetail = new JSONObject();
        if (nearDeterministic != null) {
            JSONObject jNear = new JSONObject()
                    .put("column", nearDeterministic.getColumn())
                    .put("form", nearDeterministic.getForm())
                    .put("fraction", nearDeterministic.getFraction());
            if (nearDeterministic.getWithin() != null) jNear.put("within", nearDeterministic.getWithin());
            jDetail.put("nearDeterministic", jNear);
        }
        if (!constants.isEmpty()) jDetail.put("constantVariables", new JSONArray(constants));
        if (count > 0) jDetail.put("openQuestions", count);
        jDetail.put("hasConfidence", hasConfidence(ctx));
        if (reachedOptimum != null) jDetail.put("reachedOptimum", reachedOptimum.booleanValue());
        if (contested > 0) jDetail.put("contestedLinks", contested);
        return jDetail;
    }
    
    /** The constant columns recorded in the open-questions file; empty when it cannot be read. */
    private List<String> storedConstantVariables(GraphExecutionContext ctx) {
        List<String> out = new ArrayList<>();
        try {
            Path path = openQuestionsPath(ctx.getOutputDirPath(), getLabel());
            // The status card falls back to this file after a restart, when this run's fields are
            // unset.
            if (!files.isFile(path)) return out;
            JSONArray jConstants = new JSONObject(new String(files.read(path), StandardCharsets.UTF_8))
                    .optJSONArray("constantVariables");
            for (int i = 0; jConstants != null && i < jConstants.length(); i++) {
                out.add(jConstants.getJSONObject(i).getString("name"));
            }
        } catch (Exception ex) {
            out.clear();
        }
        return out;
    }
    
    /** The undetermined count recorded in the open-questions file; 0 when it cannot be read. */
    private int storedOpenQuestionCount(GraphExecutionContext ctx) {
        try {
            Path path = openQuestionsPath(ctx.getOutputDirPath(), getLabel());
            if (!files.isFile(path)) return 0;
            return new JSONObject(new String(files.read(path), StandardCharsets.UTF_8))
                    .optInt("undeterminedCount", 0);
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /** The contested count recorded in the edge-stability file; 0 when it cannot be read. */
    private int storedContestedCount(GraphExecutionContext ctx) {
        try {
            Path path = ctx.getOutputDirPath().resolve(getLabel() + "-edge-stability.json");
            if (!files.isFile(path)) return 0;
            return new JSONObject(new String(files.read(path), StandardCharsets.UTF_8))
                    .optInt("contested", 0);
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /** Writes the prediction-target note, or removes a stale one when the run has none. */
    private void writePredictiveNote(JSONObject jParameters, StructureDiscovery.Result result,
            Path outputDirPath) {
        Path path = outputDirPath.resolve(getLabel() + "-predictive.json");
        try {
            if (result.getPredictiveNote() == null) {
                // With no note this run, an earlier run's file is deleted so it does not describe
                // this result.
                files.delete(path);
                return;
            }
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            // The target is trimmed here for the note.
            jFile.put("target", jParameters.optString("predictiveTarget", "").trim());
            jFile.put("note", result.getPredictiveNote());
            files.write(path, jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            BLogger.logConditional("Discovery '" + getLabel() + "': could not write " + path + ": "
                    + ex.getMessage());
        }
    }
    
    /** Whether an edge-stability or optimality file was written for this node. */
    private boolean hasConfidence(GraphExecutionContext ctx) {
        try {
            Path dir = ctx.getOutputDirPath();
            return files.isFile(dir.resolve(getLabel() + "-edge-stability.json"))
                    || files.isFile(dir.resolve(getLabel() + "-optimality.json"));
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Re-orients the stored equivalence class by the knowledge's required edges,
     * closes it under Meek's rules and writes the outputs again, without a new search.
     */
    public void reviseOrientations(GraphExecutionContext ctx) {
        files = ctx.files();
        try {
            Path outputDirPath = ctx.getOutputDirPath();
            Path questionsPath = openQuestionsPath(outputDirPath, getLabel());
            if (!files.isFile(questionsPath)) {
                throw new StructureLearningException("Node '" + getLabel()
                        + "' has no stored equivalence class to revise (" + questionsPath.getFileName()
                        + " is missing); run the workflow instead.");
            }
            JSONObject jStored = new JSONObject(new String(files.read(questionsPath), StandardCharsets.UTF_8));
            JSONObject jGraph = jStored.optJSONObject("graph");
            if (jGraph == null) {
                // Files written before the class was recorded cannot be revised.
                throw new StructureLearningException("Node '" + getLabel()
                        + "' was run by an older engine that did not record its equivalence class; "
                        + "run the workflow again to record it.");
            }
            DataSourceNode dsNode = requireDataSource(ctx, dataSource);
            // The data and knowledge are reloaded so the constant and calculated columns are
            // stitched in again.
            Dataset data = loadData(ctx, dsNode.resolvedPath(ctx), parameters());
            Knowledge knowledge = parseKnowledge(data);
            CausalGraph revised = CausalGraphJson.fromJson(jGraph);
            int applied = 0;
            // Required edges are applied in the knowledge's order. An edge already directed either
            // way is left as it is.
            for (int[] required : knowledge.getRequiredEdges()) {
                int from = required[0];
                int to = required[1];
                // A required edge between non-adjacent variables cannot be added without a search,
                // so it is only logged.
                if (!revised.isAdjacent(from, to)) {
                    BLogger.logConditional("Revising '" + getLabel() + "': " + revised.getName(from) + " -> "
                            + revised.getName(to)
                            + " is not an edge in this result, so it constrains a future run only.");
                    continue;
                }
                if (revised.isDirected(from, to)) continue;
                // A cycle stops the revision rather than skipping the edge, so the user chooses
                // which constraint to remove.
                if (revised.wouldCreateCycle(from, to)) {
                    throw new StructureLearningException("Orienting " + revised.getName(from) + " -> "
                            + revised.getName(to)
                            + " would close a cycle against the orientations already fixed; "
                            + "remove another constraint first.");
                }
                revised.addDirected(from, to);
                applied++;
            }
            // Closing under Meek's rules propagates the new orientations to the edges they force.
            GraphTransforms.meekClosure(revised);
            StructureDiscovery.Result result = configureLearner(data, parameters(), knowledge,
                    resolveAlgorithm(knowledge)).reviseClass(revised);
            BLogger.logConditional("Revising '" + getLabel() + "': applied " + applied
                    + " orientation(s) from knowledge; " + result.getUndeterminedEdgeCount()
                    + " edge(s) still open.");
            writeOutputs(result, knowledge, ctx, outputDirPath);
        } catch (Exception ex) {
            failWith("Could not apply the orientations: " + friendlyMessage(ex), ex);
        }
    }
    
    private static JSONArray marksJson(CausalGraph graph, List<KnowledgeElicitation.MarkChange> changes) {
        JSONArray jChanges = new JSONArray();
        for (KnowledgeElicitation.MarkChange change : changes) {
            JSONObject jChange = new JSONObject();
            jChange.put("a", graph.getName(change.getA()));
            jChange.put("b", graph.getName(change.getB()));
            jChange.put("markAtA", CausalGraphJson.markName(change.getMarkAtA()));
            jChange.put("markAtB", CausalGraphJson.markName(change.getMarkAtB()));
            jChanges.put(jChange);
        }
        return jChanges;
    }
    
    private static JSONArray orientsJson(CausalGraph graph, List<int[]> orients) {
        JSONArray jOrients = new JSONArray();
        for (int[] pair : orients) {
            JSONObject jPair = new JSONObject();
            jPair.put("from", graph.getName(pair[0]));
            jPair.put("to", graph.getName(pair[1]));
            jOrients.put(jPair);
        }
        return jOrients;
    }
    
    /**
     * The algorithm to run, noting when the knowledge asks for every variable to be
     * connected and the algorithm is not SaiyanH.
     */
    private StructureDiscovery.Algorithm resolveAlgorithm(Knowledge knowledge) {
        StructureDiscovery.Algorithm resolved = namedAlgorithm(algorithm);
        // SaiyanH is the only algorithm that guarantees every variable is connected. Others run
        // unchanged, and the conflict is reported.
        if (KnowledgeJson.requiresEveryVariableConnected(jOptions.optJSONObject("knowledge"))
                && resolved != StructureDiscovery.Algorithm.SAIYANH) {
            connectednessConflict = "The knowledge asks for every variable to be connected, which only "
                    + "SaiyanH guarantees. " + algorithm + " was run as chosen, so the result may leave a "
                    + "variable unconnected. Choose SaiyanH, or clear that constraint.";
            BLogger.logConditional("Discovery '" + getLabel() + "': " + connectednessConflict);
        }
        return resolved;
    }
    
    /** The accepted name for an algorithm, or its enum name when none maps to it. */
    static String displayName(StructureDiscovery.Algorithm algorithm) {
        for (String name : ACCEPTED_ALGORITHMS) {
            // Auto is skipped because it maps to AUTO and is never the algorithm a run reports.
            if (!"Auto".equals(name) && namedAlgorithm(name) == algorithm) return name;
        }
        return algorithm.name();
    }
    
    /**
     * The algorithm for an accepted name; an unknown name gets
     * {@link StructureDiscovery#DEFAULT_ALGORITHM}.
     */
    static StructureDiscovery.Algorithm namedAlgorithm(String name) {
        if ("CAM".equals(name)) return StructureDiscovery.Algorithm.CAM;
        if ("DAGMA".equals(name)) return StructureDiscovery.Algorithm.DAGMA;
        if ("LiNGAM".equals(name)) return StructureDiscovery.Algorithm.ICA_LINGAM;
        if ("DirectLiNGAM".equals(name)) return StructureDiscovery.Algorithm.DIRECT_LINGAM;
        if ("FASK".equals(name)) return StructureDiscovery.Algorithm.FASK;
        if ("SaiyanH".equals(name)) return StructureDiscovery.Algorithm.SAIYANH;
        if ("FCI".equals(name)) return StructureDiscovery.Algorithm.FCI;
        if ("CFCI".equals(name)) return StructureDiscovery.Algorithm.CFCI;
        if ("CPC".equals(name)) return StructureDiscovery.Algorithm.CPC;
        if ("GRaSP-FCI".equals(name)) return StructureDiscovery.Algorithm.GRASP_FCI;
        if ("SP-FCI".equals(name)) return StructureDiscovery.Algorithm.SP_FCI;
        if ("BOSS-POD".equals(name)) return StructureDiscovery.Algorithm.BOSS_POD;
        if ("PAG-sampling-RFCI".equals(name)) return StructureDiscovery.Algorithm.PAG_SAMPLING_RFCI;
        if ("BOSS-LiNGAM".equals(name)) return StructureDiscovery.Algorithm.BOSS_LINGAM;
        if ("MarkovBlanket".equals(name)) return StructureDiscovery.Algorithm.MARKOV_BLANKET;
        if ("RFCI".equals(name)) return StructureDiscovery.Algorithm.RFCI;
        if ("FCIT".equals(name)) return StructureDiscovery.Algorithm.FCIT;
        if ("BOSS-FCI".equals(name)) return StructureDiscovery.Algorithm.BOSS_FCI;
        if ("GFCI".equals(name)) return StructureDiscovery.Algorithm.GFCI;
        if ("PC".equals(name)) return StructureDiscovery.Algorithm.PC;
        if ("GRaSP".equals(name)) return StructureDiscovery.Algorithm.GRASP;
        if ("GES".equals(name)) return StructureDiscovery.Algorithm.GES;
        if ("BOSS-GES".equals(name)) return StructureDiscovery.Algorithm.BOSS_GES;
        if ("BOSS".equals(name)) return StructureDiscovery.Algorithm.BOSS;
        if ("Exact".equals(name)) return StructureDiscovery.Algorithm.EXACT;
        if ("Auto".equals(name)) return StructureDiscovery.Algorithm.AUTO;
        StructureDiscovery.Algorithm dagSpace = dagSpaceAlgorithm(name);
        // A name matching none of these falls to the default algorithm. execute rejects unknown
        // names before reaching here.
        return dagSpace != null ? dagSpace : StructureDiscovery.DEFAULT_ALGORITHM;
    }
    
    /** The DAG-space searches the node accepts by name, or null for any other name. */
    private static StructureDiscovery.Algorithm dagSpaceAlgorithm(String name) {
        if ("HC".equals(name)) return StructureDiscovery.Algorithm.HC;
        if ("HCStable".equals(name)) return StructureDiscovery.Algorithm.HC_STABLE;
        if ("TABU".equals(name)) return StructureDiscovery.Algorithm.TABU;
        if ("MAHC".equals(name)) return StructureDiscovery.Algorithm.MAHC;
        return null;
    }
    
    /**
     * The penalty discount asked for: an explicit positive {@code penaltyDiscount},
     * else the weight a {@code bicLog} base of 2, 10 or e implies, else null.
     */
    private Double penaltyDiscount(JSONObject jParameters) {
        if (jParameters.has("penaltyDiscount")) {
            // An explicit discount is checked and takes precedence. bicLog is then ignored.
            double discount = jParameters.getDouble("penaltyDiscount");
            if (discount <= 0.0) {
                throw new StructureLearningException("Node '" + getLabel()
                        + "': penaltyDiscount must be positive, was " + discount);
            }
            return discount;
        }
        if (jParameters.has("bicLog")) {
            String base = jParameters.getString("bicLog");
            switch (base) {
                case "2":
                    // bicLog scales the penalty to a log of that base. For example, base 2 gives
                    // 1/ln 2, about 1.443, and base 10 gives about 0.434.
                    return 1.0 / Math.log(2.0);
                case "10":
                    return 1.0 / Math.log(10.0);
                case "e":
                    return 1.0;
                default:
                    throw new StructureLearningException("Node '" + getLabel()
                            + "': bicLog must be 2, 10 or e, was '" + base + "'");
            }
        }
        return null;
    }
    
    /** The columns the parameters force to be read as categorical, or null when none are named. */
    private static Set<String> forcedDiscrete(JSONObject jParameters) {
        JSONArray jNames = jParameters.optJSONArray("categorical");
        if (jNames == null) return null;
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < jNames.length(); i++) names.add(jNames.getString(i));
        return names;
    }
    
    public String getDataSource() {
        return dataSource;
    }
    
    public String getAlgorithm() {
        return algorithm;
    }
    
    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // The CSV and the open-questions file are added to the common outputs. The confidence,
        // optimality and predictive files are not listed.
        List<Path> files = new ArrayList<>(super.getOutputFiles(ctx));
        files.add(ctx.getOutputDirPath().resolve(getLabel() + ".csv"));
        files.add(openQuestionsPath(ctx.getOutputDirPath(), getLabel()));
        return files;
    }
    
    public static Path openQuestionsPath(Path outputDirPath, String label) {
        return outputDirPath.resolve(label + "-open-questions.json");
    }
    
    /** Adjacency and direction support for a pair of variable indexes. */
    private interface Support {
        double adjacency(int low, int high);
        
        double direction(int from, int to);
    }
}
