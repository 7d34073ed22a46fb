package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.utility.ModelFromCsvCreator;
import com.valsafen.learning.structure.utility.NodeStatesFromDataPopulator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Configures and runs causal structure discovery over a dataset, and returns
 * the learned structure as a {@link Result}.
 *
 * @see Result
 */
public class StructureDiscovery {

    /**
     * The algorithms this class knows about.
     */
    public enum Algorithm {
        BOSS,
        /** BOSS started from the GES network. */
        BOSS_GES,
        /** Greedy Relaxation of the Sparsest Permutation. */
        GRASP,
        /** Greedy Equivalence Search. */
        GES,
        /** PC: constraint-based, returns an equivalence class of DAGs. */
        PC,
        /** SaiyanH; categorical data only. */
        SAIYANH,
        /** FCI: like PC, but allows for unmeasured causes; returns a PAG. */
        FCI,
        /** GFCI: a score search combined with FCI's orientation; returns a PAG. */
        GFCI,
        /** GFCI seeded by BOSS; returns a PAG. */
        BOSS_FCI,
        /** RFCI: a faster variant of FCI; returns a PAG. */
        RFCI,
        /** FCIT; returns a PAG. */
        FCIT,
        /** Conservative PC. */
        CPC,
        /** Conservative FCI; returns a PAG. */
        CFCI,
        /** GFCI seeded by GRaSP; returns a PAG. */
        GRASP_FCI,
        /** GFCI seeded by the Exact network; returns a PAG. */
        SP_FCI,
        /** GFCI over the separations of the BOSS network; returns a PAG. */
        BOSS_POD,
        /** PAG sampling with a Bayesian test; categorical data only. */
        PAG_SAMPLING_RFCI,
        /** BOSS-LiNGAM; continuous data only. */
        BOSS_LINGAM,
        /** The structure over the Markov blanket of one named variable. */
        MARKOV_BLANKET,
        /** Score-based hill climbing over DAGs. */
        HC,
        /** Stable hill climbing. */
        HC_STABLE,
        /** Tabu search. */
        TABU,
        /** Hill climbing with a pruning pass that bounds the in-degree first. */
        MAHC,
        /** DirectLiNGAM; continuous data only. */
        DIRECT_LINGAM,
        /** ICA-LiNGAM; continuous data only. */
        ICA_LINGAM,
        /** FASK; continuous data only. */
        FASK,
        /** CAM; continuous data only. */
        CAM,
        /** DAGMA; continuous data only. */
        DAGMA,
        /** Exact score-optimal structure learning. */
        EXACT,
        /** Chooses between {@link #EXACT} and {@link #BOSS_GES}; the choice
         *  and its reason are named through {@link Result#getAutoNote()}. */
        AUTO;

        /** {@code true} for the algorithms that read continuous data only. */
        public boolean requiresContinuousData() {
            return this == DIRECT_LINGAM || this == ICA_LINGAM || this == FASK || this == CAM || this == DAGMA
                    || this == BOSS_LINGAM;
        }

        /** {@code true} for the Markov-blanket question asked of one
         *  variable rather than of the whole set. */
        public boolean requiresTarget() {
            return this == MARKOV_BLANKET;
        }
    }

    /** The algorithm used when none is chosen explicitly. */
    public static final Algorithm DEFAULT_ALGORITHM = Algorithm.BOSS_GES;

    /** The scores a structure can be measured by. */
    public enum ScoreType {
        /**
         * Chosen from the data: BIC for categories, the conditional Gaussian
         * for mixed data without near-deterministic relations, the degenerate
         * Gaussian otherwise.
         */
        AUTOMATIC,
        /** BIC over categories. */
        BIC,
        /** A cross-validated score; categories only, and takes no penalty. */
        CROSS_VALIDATED,
        BDEU,
        SEM_BIC,
        DEGENERATE_GAUSSIAN,
        CONDITIONAL_GAUSSIAN,
        BASIS_FUNCTION,
        HETEROSCEDASTIC,
        /** Generalized Information Criterion. Continuous data only. */
        GIC,
        /** Zhang and Shen's criterion. Continuous data only. */
        ZS_BOUND,
        /** SEM BIC with a Poisson structure prior. Continuous data only. */
        POISSON_PRIOR
    }

    /**
     * The independence tests a constraint-based search can be built on.
     */
    public enum TestType {
        /** Chosen from the data: G-square over categories, Fisher-Z over
         *  continuous values, the score-based test otherwise. */
        AUTOMATIC,

        /** A kernel test. Needs the data read as numbers or mixed. */
        KERNEL,

        /** A likelihood-ratio test from the conditional Gaussian score. Needs
         *  the data read as numbers or mixed. */
        CONDITIONAL_GAUSSIAN_LR,

        /** The chi-square test, for data that is categorical. */
        CHI_SQUARE,
        /** A likelihood-ratio test from the degenerate Gaussian score. */
        DEGENERATE_GAUSSIAN_LR,
        /** A likelihood-ratio test from the basis-function score. */
        BASIS_FUNCTION_LR,
        /** An independence test derived from the run's score. */
        SCORE,
        /** Fisher-Z on a shrunk correlation matrix. Continuous data only. */
        FISHER_Z_SHRINKAGE,
        /** Fisher-Z with a ridge. Continuous data only. */
        FISHER_Z_RIDGE,
        /** A Bayesian test. Categorical data only. */
        BAYESIAN;

        /** Reads a test from its name, naming the legal ones when it cannot.
         *  A missing name means automatic selection. */
        public static TestType parse(String name) {
            // A null or blank name maps to automatic selection. Matching ignores case and
            // surrounding spaces but not inner spaces or underscores, so "chi_square" is refused.
            if (name == null || name.trim().isEmpty()) {
                return AUTOMATIC;
            }
            // Locale.ROOT keeps the lowering of case independent of the default locale, which
            // could otherwise change letters such as the dotted and dotless i.
            switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "automatic": return AUTOMATIC;
                case "kernel": return KERNEL;
                case "conditionalgaussianlr": return CONDITIONAL_GAUSSIAN_LR;
                case "chisquare": return CHI_SQUARE;
                case "degenerategaussianlr":
                    return DEGENERATE_GAUSSIAN_LR;
                case "basisfunctionlr": return BASIS_FUNCTION_LR;
                case "score": return SCORE;
                case "fisherzshrinkage": return FISHER_Z_SHRINKAGE;
                case "fisherzridge": return FISHER_Z_RIDGE;
                case "bayesian": return BAYESIAN;
                default:
                    throw new IllegalArgumentException(
                            "Unknown independence test '" + name
                            + "'; expected automatic, kernel, conditionalGaussianLr, chiSquare, degenerateGaussianLr, basisFunctionLr, score, fisherZShrinkage, fisherZRidge or bayesian");
            }
        }
    }

    private final Dataset data;
    private final DiscreteDataset discreteData;
    private final MixedDataset mixedData;

    private Knowledge knowledge;
    /**
     * The algorithm asked for. {@link Algorithm#AUTO} is resolved by
     * {@link #resolveAlgorithm()}.
     */
    private Algorithm algorithm = DEFAULT_ALGORITHM;
    private Algorithm resolvedAlgorithm;
    private String autoNote;
    private long autoExactBudgetMs = AUTO_EXACT_BUDGET_MS;
    private Double penaltyDiscount = null;
    /** What the run is measured by. */
    private ScoreType scoreType = ScoreType.AUTOMATIC;
    /** The most parents a variable may have; unbounded by default. */
    private int maxInDegree = Integer.MAX_VALUE;
    /** The clique-cost budget for categorical data. */
    private double maxCliqueCost = 1.0e6;

    private int maxDepth = 3;
    /** How many restarts BOSS and GRaSP make; at least one. */
    private int restarts = 1;
    /** Whether BOSS runs its backward sweep. */
    private boolean backwardSweep = true;
    private boolean selectionBias = false;
    private boolean possibleDSeparation = true;
    /** Whether GES assumes faithfulness; see {@link #withFaithfulnessAssumed}. */
    private boolean faithfulnessAssumed;
    /** See {@link #withSymmetricFirstStep}. */
    private boolean symmetricFirstStep;
    private int maxDiscriminatingPathLength = 3;
    /** Whether PC orients colliders from its recorded separating sets. */
    private boolean sepsetColliders;
    /** Whether the Markov blanket is found by tests rather than by the score. */
    private boolean testBasedBlanket;
    /** The rule that orients edges after the structure search. */
    private PairwiseOrientation.Rule pairwiseRule;
    /** Whether every edge is then re-examined, rather than only the
     *  ones the search left unoriented. */
    private boolean pairwiseReorientAll;
    /** The number of samples PAG sampling draws; see {@link #withPagSamples}. */
    private int pagSamples = 100;
    /** Whether discrete tests are treated as exact; see {@link #withExactTests}. */
    private boolean exactTests = true;
    private double ebicGamma;
    /** Expected-parents structure-prior strength; zero disables the prior. */
    private double structurePrior;
    /** The approximation the kernel test uses. */
    private KernelIndependenceTest.Approximation kernelApproximation =
            KernelIndependenceTest.Approximation.RCOT;
    /** The ridge for {@link TestType#FISHER_Z_RIDGE}. */
    private double ridge = DEFAULT_RIDGE;
    private double falseDiscoveryRate;
    /** The rule {@link ScoreType#GIC} evaluates. */
    private PenaltyRuleScore.Rule gicRule = PenaltyRuleScore.Rule.RIC;
    /** The risk level {@link ScoreType#ZS_BOUND} evaluates at. */
    private double zhangShenRisk = 0.10;
    /** The rate {@link ScoreType#POISSON_PRIOR} expects connections at. */
    private double poissonLambda = 1.0;
    private FalseDiscoveryRate.Procedure falseDiscoveryProcedure = FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;

    private Double equivalentSampleSize;
    /** Which independence test carries out the search. */
    private TestType independenceTest = TestType.AUTOMATIC;
    /** The variable whose parents are chosen for prediction, if any. */
    private String predictiveTarget;

    /**
     * The variable whose Markov blanket is wanted, for the one algorithm that
     * answers a question about a single variable rather than about the whole
     * set.
     */
    private String blanketTarget;
    /** Which variables the predictive score conditions on. */
    private String predictiveEvidencePolicy = EVIDENCE_MARKOV_BLANKET;
    public static final String EVIDENCE_MARKOV_BLANKET = "markovBlanket";
    public static final String EVIDENCE_NON_DESCENDANTS = "nonDescendants";
    /** The truncation order of the basis-function score and test. */
    private int truncationOrder = 3;

    private Double significanceLevel = null;
    /** The in-degree bound of MAHC's pruning pass. */
    private int mahcPruningInDegree = 3;
    /** The most variables {@link Algorithm#AUTO} tries Exact on. */
    private int exactMaxVariables = 20;
    private ExactRun.Method exactMethod = ExactRun.Method.AUTO;

    // The last Exact run, kept to describe it on the Result.
    private ExactRun exactRun;

    /** The default wall-clock budget {@link Algorithm#AUTO} allows Exact's
     *  estimated run time. */
    public static final long AUTO_EXACT_BUDGET_MS = 60_000L;

    private PagSampling.Result pagSampling;

    static final double GES_NANOS_PER_CALL = 270.0;
    static final double GES_NANOS_PER_FAMILY = 21430.0;
    static final double SEARCH_NANOS_PER_CALL = 135.0;

    public StructureDiscovery(DiscreteDataset data) {
        this.data = data;
        this.discreteData = data;
        this.mixedData = null;

        // Until other knowledge is given, the learner carries empty knowledge sized to the data
        // rather than null.
        knowledge = Knowledge.none(data.getVariableCount());
    }

    public StructureDiscovery(MixedDataset data) {
        this.data = data;
        this.mixedData = data;

        // An all-discrete mixed dataset also has a discrete view, so the
        // categorical algorithms can run on it.
        this.discreteData = data.isAllDiscrete() ? data.toDiscreteDataset() : null;

        knowledge = Knowledge.none(data.getVariableCount());
    }

    public StructureDiscovery withKnowledge(Knowledge knowledge) {
        // Knowledge must cover exactly as many variables as the data, because the searches index
        // both by the same variable number.
        if (knowledge.getVariableCount() != data.getVariableCount()) {
            throw new StructureLearningException("Knowledge covers "
                    + knowledge.getVariableCount() + " variables but the data has " + data.getVariableCount());
        }
        this.knowledge = knowledge;
        return this;
    }

    public StructureDiscovery withAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /** Chooses what the run is measured by. */
    public StructureDiscovery withScoreType(ScoreType scoreType) {
        this.scoreType = scoreType;
        return this;
    }

    /**
     * Sets the penalty discount the score uses in place of its default.
     */
    public StructureDiscovery withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    /**
     * Adds the EBIC model-size prior when positive.
     * Gamma of zero leaves the score unchanged.
     */
    public StructureDiscovery withEbicGamma(double ebicGamma) {
        this.ebicGamma = ebicGamma;
        return this;
    }

    /**
     * Adds a structure prior of the given expected parents when positive.
     * Zero leaves the score unchanged.
     */
    public StructureDiscovery withStructurePrior(double expectedParents) {
        this.structurePrior = expectedParents;
        return this;
    }

    /** Only for {@link ScoreType#BDEU}. */
    public StructureDiscovery withEquivalentSampleSize(double equivalentSampleSize) {
        this.equivalentSampleSize = equivalentSampleSize;
        return this;
    }

    public StructureDiscovery withMaxCliqueCost(double maxCliqueCost) {
        this.maxCliqueCost = maxCliqueCost;
        return this;
    }

    /** The {@link ScoreType#BASIS_FUNCTION} truncation order; see
     *  {@link #truncationOrder}. */
    public StructureDiscovery withTruncationOrder(int truncationOrder) {
        this.truncationOrder = truncationOrder;
        return this;
    }

    /** Which complexity rule {@link ScoreType#GIC} charges for a parent set. */
    public StructureDiscovery withGicRule(PenaltyRuleScore.Rule rule) {
        // A null rule falls back to RIC rather than being stored.
        this.gicRule = rule == null ? PenaltyRuleScore.Rule.RIC : rule;
        return this;
    }

    /** The risk level {@link ScoreType#ZS_BOUND} evaluates at. */
    public StructureDiscovery withZhangShenRisk(double risk) {
        this.zhangShenRisk = risk;
        return this;
    }

    /** The expected connection rate {@link ScoreType#POISSON_PRIOR} centres on. */
    public StructureDiscovery withPoissonLambda(double lambda) {
        this.poissonLambda = lambda;
        return this;
    }

    /** The approximation used by the kernel test. */
    public StructureDiscovery withKernelApproximation(KernelIndependenceTest.Approximation approximation) {
        // A null approximation falls back to RCOT.
        this.kernelApproximation = approximation == null
                ? KernelIndependenceTest.Approximation.RCOT
                : approximation;
        return this;
    }

    /** Sets the ridge for {@link TestType#FISHER_Z_RIDGE}. */
    public StructureDiscovery withRidge(double ridge) {
        this.ridge = ridge;
        return this;
    }

    public StructureDiscovery withFalseDiscoveryRate(double q) {
        this.falseDiscoveryRate = q;
        return this;
    }

    public StructureDiscovery withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure procedure) {
        // A null procedure falls back to Benjamini-Hochberg.
        this.falseDiscoveryProcedure = procedure == null
                ? FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG
                : procedure;
        return this;
    }

    public StructureDiscovery withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    /** The number of BOSS and GRaSP restarts; at least one. */
    public StructureDiscovery withRestarts(int restarts) {
        // Zero or negative counts are raised to one, so the searches always make at least one run.
        this.restarts = Math.max(1, restarts);
        return this;
    }

    /** Whether BOSS runs its backward sweep. */
    public StructureDiscovery withBackwardSweep(boolean backwardSweep) {
        this.backwardSweep = backwardSweep;
        return this;
    }

    /** Only meaningful for the searches that return a PAG. */
    public StructureDiscovery withSelectionBias(boolean selectionBias) {
        this.selectionBias = selectionBias;
        return this;
    }

    /**
     * For FCI, RFCI and CFCI: whether possible d-separation is used. On by
     * default.
     */
    public StructureDiscovery withPossibleDSeparation(boolean possibleDSeparation) {
        this.possibleDSeparation = possibleDSeparation;
        return this;
    }

    /**
     * For GES: whether faithfulness is assumed of the data.
     */
    public StructureDiscovery withFaithfulnessAssumed(boolean faithfulnessAssumed) {
        this.faithfulnessAssumed = faithfulnessAssumed;
        return this;
    }

    /**
     * For GES: whether the first forward step scores both directions of each
     * candidate edge. Off by default.
     */
    public StructureDiscovery withSymmetricFirstStep(boolean symmetricFirstStep) {
        this.symmetricFirstStep = symmetricFirstStep;
        return this;
    }

    /**
     * The longest discriminating path the PAG searches consider.
     */
    public StructureDiscovery withMaxDiscriminatingPathLength(int length) {
        this.maxDiscriminatingPathLength = length;
        return this;
    }

    /**
     * After the structure search, orients edges with a pairwise rule read
     * against the data. Needs numeric data, and is refused for the searches
     * that return a PAG.
     *
     * <p>
     * {@code reorientAll} re-examines every edge, not only those the search
     * left undirected.
     */
    public StructureDiscovery withPairwiseOrientation(PairwiseOrientation.Rule rule, boolean reorientAll) {
        this.pairwiseRule = rule;
        this.pairwiseReorientAll = reorientAll;
        return this;
    }

    /**
     * For PC: orients colliders from the recorded separating sets. Ignored by
     * the other algorithms.
     */
    public StructureDiscovery withSepsetColliders(boolean sepsets) {
        this.sepsetColliders = sepsets;
        return this;
    }

    /**
     * For {@link Algorithm#MARKOV_BLANKET}: finds the blanket with a
     * grow-shrink pass of conditional-independence tests rather than with the
     * score.
     */
    public StructureDiscovery withTestBasedBlanket(boolean testBased) {
        this.testBasedBlanket = testBased;
        return this;
    }

    /**
     * The number of samples {@link Algorithm#PAG_SAMPLING_RFCI} draws; at
     * least one.
     */
    public StructureDiscovery withPagSamples(int samples) {
        // The sample count is raised to at least one, so PAG sampling always has a representative
        // to return.
        this.pagSamples = Math.max(1, samples);
        return this;
    }

    /**
     * Whether discrete tests are treated as exact, which is the default. Off
     * switches untested edges to the corroborated rule.
     */
    public StructureDiscovery withExactTests(boolean exactTests) {
        this.exactTests = exactTests;
        return this;
    }

    private UntestedEdgeRule untestedEdgeRule() {
        return exactTests ? UntestedEdgeRule.DEFAULT : UntestedEdgeRule.CORROBORATED;
    }

    public StructureDiscovery withSignificanceLevel(double significanceLevel) {
        this.significanceLevel = significanceLevel;
        return this;
    }

    /**
     * Caps how many parents a variable may have in the learned structure. The
     * default is unbounded; non-positive removes the cap.
     */
    public StructureDiscovery withMaxInDegree(int maxInDegree) {
        // Zero and negative values store Integer.MAX_VALUE, so the bound is never below one.
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /** The most variables {@link Algorithm#AUTO} will try Exact on; past
     *  this it runs BOSS-GES. Also the variable limit of Exact's dynamic
     *  programming. */
    public StructureDiscovery withExactMaxVariables(int maxVariables) {
        this.exactMaxVariables = maxVariables;
        return this;
    }

    /** How {@link Algorithm#EXACT} runs: automatically (the default), or held to
     *  one named computation. */
    public StructureDiscovery withExactMethod(ExactRun.Method method) {
        this.exactMethod = method == null ? ExactRun.Method.AUTO : method;
        return this;
    }

    /** Gives Exact a wall-clock limit, in milliseconds. Zero or negative
     *  means no limit. */
    public StructureDiscovery withExactTimeLimitMillis(long millis) {
        // Negative limits are stored as zero, and exactRequest treats zero as no limit.
        this.exactTimeLimitMillis = Math.max(0L, millis);
        return this;
    }
    private long exactTimeLimitMillis;

    /** The in-degree bound of {@link Algorithm#MAHC}'s pruning pass; never
     *  negative. */
    public StructureDiscovery withMahcPruningInDegree(int inDegree) {
        // Negative bounds are stored as zero.
        this.mahcPruningInDegree = Math.max(0, inDegree);
        return this;
    }

    /** The score the run is measured by. */
    public Score newScore() {
        // Each call builds a fresh score without the cache that learn uses.
        return applyEbic(buildScore());
    }

    /** The independence test the run's constraint-based searches use. */
    public IndependenceTest newIndependenceTest() {
        // The test is built on a newly made score rather than on any score from a run.
        return buildIndependenceTest(newScore());
    }

    /** Builds the score the chosen {@link ScoreType} names, not yet EBIC-wrapped. */
    private Score buildScore() {
        ScoreType type = scoreType;
        // Automatic scoring checks the categorical view first, so an all-discrete MixedDataset is
        // scored with BIC.
        if (type == ScoreType.AUTOMATIC) {
            if (discreteData != null) {
                type = ScoreType.BIC;
            } else {
                boolean hybrid = isHybrid();
                // The conditional Gaussian over-connects on near-deterministic
                // relations, so the degenerate Gaussian is used there.
                type = (hybrid && nearDeterministic() == null) ? ScoreType.CONDITIONAL_GAUSSIAN : ScoreType.DEGENERATE_GAUSSIAN;
            }
        }

        switch (type) {
            case BIC:
                requireCategorical(type);
                return new DiscreteBicScore(discreteData, penaltyOr(0.5));
            case CROSS_VALIDATED:
                requireCategorical(type);
                // Any penalty set explicitly, even the default value, is refused for the
                // cross-validated score.
                if (penaltyDiscount != null) {
                    throw new StructureLearningException(
                            "CROSS_VALIDATED has no penalty to discount - that is the point of it. "
                            + "Remove the penalty setting, or choose BIC if you want to control sparsity by hand.");
                }
                return new CrossValidatedScore(discreteData);
            case BDEU:
                requireCategorical(type);
                // An explicit equivalent sample size takes precedence. Without one, the penalty
                // discount, or 1.0, is used as the sample size.
                return new BdeuScore(discreteData, equivalentSampleSize != null
                        ? equivalentSampleSize : penaltyOr(1.0));
            case SEM_BIC:
                if (mixedData == null || !mixedData.isAllContinuous()) {
                    throw new StructureLearningException(
                            "SEM_BIC needs every variable to be continuous. Use DEGENERATE_GAUSSIAN for mixed data.");
                }
                return new SemBicScore(mixedData, penaltyOr(2.0));
            case DEGENERATE_GAUSSIAN:
                if (mixedData == null) {
                    throw new StructureLearningException(
                            "DEGENERATE_GAUSSIAN needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                // An explicit penalty overrides the row-dependent default. For example, hybrid
                // data with 4000 rows gets 1.0 and with 5000 rows gets 2.0, while all-continuous
                // or all-discrete data always gets 2.0.
                return new DegenerateGaussianScore(mixedData, penaltyOr(isHybrid() && mixedData.getRowCount() < HYBRID_DG_ROWS ? HYBRID_DG_SMALL_PENALTY : 2.0));
            case CONDITIONAL_GAUSSIAN:
                if (mixedData == null) {
                    throw new StructureLearningException(
                            "CONDITIONAL_GAUSSIAN needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                // The conditional Gaussian's default penalty is 2.0 for data that is not hybrid.
                // Hybrid data gets 1.5 below 6000 rows and 1.0 from 6000 rows up.
                return new ConditionalGaussianScore(mixedData, penaltyOr(!isHybrid() ? 2.0 : mixedData.getRowCount() < HYBRID_CG_ROWS ? HYBRID_CG_PENALTY : HYBRID_CG_LARGE_PENALTY));
            case BASIS_FUNCTION:
                if (mixedData == null) {
                    throw new StructureLearningException(
                            "BASIS_FUNCTION needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                return new BasisFunctionBicScore(mixedData, penaltyOr(2.0), truncationOrder);
            case HETEROSCEDASTIC:
                if (mixedData == null) {
                    throw new StructureLearningException(
                            "HETEROSCEDASTIC needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                return new HeteroscedasticGaussianScore(mixedData, penaltyOr(2.0));
            case GIC:
                // GIC, ZS_BOUND and POISSON_PRIOR share one continuity check, and all three
                // default the penalty to 1.0 or 2.0 only when none is set.
                return PenaltyRuleScore.gic(requireAllContinuous(type), gicRule, penaltyOr(1.0));
            case ZS_BOUND:
                return PenaltyRuleScore.zhangShenBound(requireAllContinuous(type),
                        zhangShenRisk, penaltyOr(1.0));
            case POISSON_PRIOR:
                // The Poisson prior wraps an ordinary SEM BIC score, so an explicit penalty
                // discount affects the inner score.
                return new PoissonPriorScore(
                        new SemBicScore(requireAllContinuous(type), penaltyOr(2.0)),
                        poissonLambda);
            case AUTOMATIC:
            default:
                // AUTOMATIC has been replaced above, so reaching this case means a score type that
                // this switch does not handle.
                throw new StructureLearningException("Unhandled score type: " + type);
        }
    }

    private MixedDataset requireAllContinuous(ScoreType type) {
        if (mixedData == null || !mixedData.isAllContinuous()) {
            throw new StructureLearningException(type + " needs every variable to be continuous. Use DEGENERATE_GAUSSIAN for mixed data.");
        }
        return mixedData;
    }

    private void requireCategorical(ScoreType type) {
        if (discreteData == null) {
            throw new StructureLearningException(type
                    + " works on categorical data only; this dataset has continuous variables. "
                    + "Use DEGENERATE_GAUSSIAN, or bin them.");
        }
    }

    private double penaltyOr(double fallback) {
        return penaltyDiscount == null ? fallback : penaltyDiscount;
    }

    private boolean isHybrid() {
        return mixedData != null && !mixedData.isAllContinuous() && !mixedData.isAllDiscrete();
    }

    private NearDeterminism.Finding nearDeterministic;
    private boolean nearDeterminismChecked;

    private NearDeterminism.Finding nearDeterministic() {
        // The flag caches a null finding as well, so data with no near-determinism is scanned once
        // rather than on every call.
        if (!nearDeterminismChecked) {
            nearDeterministic = NearDeterminism.find(mixedData);
            nearDeterminismChecked = true;
        }
        return nearDeterministic;
    }

    private String scoreNote() {
        // The note is given only when the automatic choice actually fell back to the degenerate
        // Gaussian, which matches the condition in buildScore.
        if (scoreType == ScoreType.AUTOMATIC && discreteData == null && isHybrid()
                && nearDeterministic() != null) {
            return "scored with the degenerate Gaussian rather than the conditional Gaussian, because "
                    + nearDeterministic() + ". The conditional Gaussian over-connects on exact relations. "
                    + "To discover among the measured columns, leave the computed ones out; to use the "
                    + "conditional Gaussian anyway, choose it.";
        }
        return null;
    }

    /** The independence test the chosen {@link TestType} names. {@code score} is
     *  the score the run is built on, used by the score-based test. */
    private IndependenceTest buildIndependenceTest(Score score) {
        // The level asked for, else 0.01 for PC on continuous data, else 0.05.
        double alpha = significanceLevel != null ? significanceLevel
                : algorithm == Algorithm.PC && discreteData == null
                        && mixedData != null && mixedData.isAllContinuous()
                        ? CONTINUOUS_PC_SIGNIFICANCE_LEVEL : 0.05;
        // Chi-square takes an all-discrete mixed dataset by converting it to categories. Any
        // measured column is refused.
        if (independenceTest == TestType.CHI_SQUARE) {
            if (discreteData != null) {
                return new ChiSquareTest(discreteData, alpha);
            }
            if (mixedData != null && mixedData.isAllDiscrete()) {
                return new ChiSquareTest(mixedData.toDiscreteDataset(), alpha);
            }
            throw new IllegalArgumentException(
                    "The chi-square test needs every variable to be categorical; this data has measurements");
        }
        if (independenceTest == TestType.SCORE) {
            // The score-based test uses the score passed in, which already carries any EBIC or
            // structure-prior wrapping.
            return new ScoreIndependenceTest(score);
        }
        if (independenceTest == TestType.BAYESIAN) {
            DiscreteDataset categories = discreteData != null ? discreteData
                    : (mixedData != null && mixedData.isAllDiscrete()) ? mixedData.toDiscreteDataset() : null;
            if (categories == null) {
                throw new IllegalArgumentException("The Bayesian test needs every variable to be categorical; this data has measurements");
            }
            // The Bayesian test ignores the 0.01 and 0.05 defaults. With no level given it uses
            // 0.5.
            return new BayesianIndependenceTest(categories, 1.0, 0.5,
                    significanceLevel == null ? 0.5 : significanceLevel);
        }
        // Both Fisher-Z variants need every column to be continuous. A categorical dataset fails
        // here even though it reaches the earlier branches.
        if (independenceTest == TestType.FISHER_Z_SHRINKAGE || independenceTest == TestType.FISHER_Z_RIDGE) {
            if (mixedData != null && mixedData.isAllContinuous()) {
                return independenceTest == TestType.FISHER_Z_RIDGE
                        ? FisherZTest.withRidge(mixedData, alpha, ridge)
                        : FisherZTest.withShrinkage(mixedData, alpha);
            }
            throw new IllegalArgumentException("Fisher-Z with "
                    + (independenceTest == TestType.FISHER_Z_RIDGE ? "a ridge" : "shrinkage")
                    + " needs every variable to be a number");
        }
        // The remaining explicit tests need the mixed view. A learner built from a DiscreteDataset
        // is refused even when the data is discrete.
        if (independenceTest != TestType.AUTOMATIC) {
            if (mixedData == null) {
                throw new IllegalArgumentException(
                        testName(independenceTest) + " needs the data read as numbers or mixed, not as categories");
            }
            switch (independenceTest) {
                case KERNEL:
                    return new KernelIndependenceTest(mixedData, alpha, kernelApproximation);
                case DEGENERATE_GAUSSIAN_LR:
                    return ScoreLikelihoodRatioTest.degenerateGaussian(mixedData, alpha);
                case BASIS_FUNCTION_LR:
                    return ScoreLikelihoodRatioTest.basisFunction(mixedData, alpha, truncationOrder);
                case CONDITIONAL_GAUSSIAN_LR:
                // CONDITIONAL_GAUSSIAN_LR also serves as the default, and it is the only test left
                // that reaches this switch.
                default:
                    return new ConditionalGaussianLrTest(mixedData, alpha);
            }
        }
        // The automatic choice is G-square for categories and Fisher-Z for all-continuous data.
        // The score-based test covers hybrid data and any remaining case.
        if (discreteData != null) {
            return new GSquareTest(discreteData, alpha);
        }
        if (mixedData != null && mixedData.isAllContinuous()) {
            return new FisherZTest(mixedData, alpha);
        }
        // Hybrid data is tested through the run's score, so the test inherits that score's
        // penalty.
        return new ScoreIndependenceTest(score);
    }

    /** {@code true} for the algorithms that return a PAG. */
    private static boolean returnsPag(Algorithm algorithm) {
        switch (algorithm) {
            case FCI:
            case RFCI:
            case GFCI:
            case BOSS_FCI:
            case FCIT:
            case CFCI:
            case GRASP_FCI:
            case SP_FCI:
            case BOSS_POD:
            case PAG_SAMPLING_RFCI:
                return true;
            default:
                return false;
        }
    }

    private static String testName(TestType test) {
        switch (test) {
            case KERNEL:
                return "The kernel test";
            case DEGENERATE_GAUSSIAN_LR:
                return "The degenerate Gaussian likelihood-ratio test";
            case BASIS_FUNCTION_LR:
                return "The basis-function likelihood-ratio test";
            case CONDITIONAL_GAUSSIAN_LR:
            default:
                return "The conditional Gaussian likelihood-ratio test";
        }
    }

    private Score applyEbic(Score score) {
        // EBIC wraps the base score first and the structure prior wraps that. Values of zero or
        // below leave each layer out.
        Score extended = ebicGamma > 0.0 ? new EbicScore(score, ebicGamma) : score;
        return structurePrior > 0.0 ? new StructurePriorScore(extended, structurePrior) : extended;
    }

    private CausalGraph trimPagToBudget(CausalGraph pag,
                                        CliqueCostGuard guard,
                                        Score score) {
        // Removes the weakest edges, those in the costliest clique first,
        // until the downgraded network is within the clique-cost budget.
        if (guard == null) return pag;
        // The test is built once per trim and reused for every edge that is weighed.
        IndependenceTest test = buildIndependenceTest(score);
        CausalGraph trimmed = pag;
        // Each pass either removes one edge or breaks, so the loop ends after at most as many
        // passes as the PAG has edges. An empty PAG is returned as it stands, even if it is over
        // budget.
        while (trimmed.getEdgeCount() > 0) {
            // The budget is judged on the downgraded network rather than on the PAG, because only
            // the network's cliques carry a cost.
            CausalGraph network = LatentDowngrade.downgrade(trimmed, knowledge).getNetwork();
            if (guard.isWithinBudget(network)) break;
            int[] clique = guard.worstClique(network);
            boolean[] expensive = new boolean[trimmed.size()];
            for (int node : clique) {
                // Clique members beyond the PAG's own variables have no PAG
                // edge to remove.
                if (node < trimmed.size()) expensive[node] = true;
            }
            int[] chosen = weakestPagEdge(trimmed, test, expensive);
            // When every edge in the costliest clique is protected by knowledge, the weakest
            // unprotected edge anywhere is removed instead. Only when every edge is protected does
            // trimming stop, possibly still over budget.
            if (chosen == null) chosen = weakestPagEdge(trimmed, test, null);
            if (chosen == null) break;
            // The trimmed graph is the PAG passed in, edited in place, and it is also the one
            // returned.
            trimmed.removeEdge(chosen[0], chosen[1]);
        }
        return trimmed;
    }

    private int[] weakestPagEdge(CausalGraph pag,
                                 IndependenceTest test,
                                 boolean[] within) {
        // The starting value of -1 lets any candidate edge be chosen, since p-values are at least
        // zero. Ties keep the first edge in list order.
        double weakest = -1.0;
        int[] chosen = null;
        for (int[] edge : pag.edgeList()) {
            // Both endpoints must lie in the clique. An edge with only one end in it is not a
            // candidate on this pass.
            if (within != null && (!within[edge[0]] || !within[edge[1]])) continue;
            // Knowledge protection is checked in both directions, so a protected edge is never
            // removed whichever way it was recorded.
            if (knowledge.isProtected(edge[0], edge[1])
                    || knowledge.isProtected(edge[1], edge[0])) continue;
            IndependenceTest.Result result =
                    test.checkIndependence(edge[0], edge[1]);
            // An invalid test result is weighed as p = 1, so an edge whose independence cannot be
            // tested is removed before any edge with evidence behind it.
            double pValue = result.isValid() ? result.getPValue() : 1.0;
            if (pValue > weakest) {
                weakest = pValue;
                chosen = new int[] { edge[0], edge[1] };
            }
        }
        return chosen;
    }

    static final double SEARCH_NANOS_PER_FAMILY = 8870.0;

    /** PC's significance level on continuous data when none is given. */
    public static final double CONTINUOUS_PC_SIGNIFICANCE_LEVEL = 0.01;

    public static final double DEFAULT_RIDGE = 0.1;
    /** The degenerate Gaussian's penalty on hybrid data below
     *  {@link #HYBRID_DG_ROWS} rows. */
    public static final double HYBRID_DG_SMALL_PENALTY = 1.0;
    public static final int HYBRID_DG_ROWS = 5000;
    /** The conditional Gaussian's penalty on hybrid data below
     *  {@link #HYBRID_CG_ROWS} rows, and above it. */
    public static final double HYBRID_CG_PENALTY = 1.5;
    public static final double HYBRID_CG_LARGE_PENALTY = 1.0;
    public static final int HYBRID_CG_ROWS = 6000;
    /** The orientation margin below which an arrow of the class member is
     *  left open. */
    public static final double OPEN_ORIENTATION_MARGIN = 3.0;

    /**
     * Learns the structure over the target's Markov blanket.
     */
    private CausalGraph markovBlanket(Score score, CliqueCostGuard guard) {
        if (blanketTarget == null || blanketTarget.trim().isEmpty()) {
            throw new StructureLearningException(
                    "The Markov-blanket search needs a target variable.");
        }
        // The name is trimmed before it is looked up, and the error message reports it as given.
        int target = data.getVariableNames().indexOf(blanketTarget.trim());
        if (target < 0) {
            throw new StructureLearningException(
                    "Target variable '" + blanketTarget + "' is not in the data.");
        }
        int[] blanket = testBasedBlanket
                ? new MarkovBlanketSearch(target,
                        buildIndependenceTest(score)).withKnowledge(knowledge).growShrink()
                : new MarkovBlanketSearch(target, score).withKnowledge(knowledge).scoreBased();
        // The target is always a member, even when the blanket search returns no variables. The
        // structure search then runs only over the target and its blanket.
        boolean[] members = new boolean[data.getVariableCount()];
        members[target] = true;
        for (int member : blanket) members[member] = true;
        // Knowledge confined to the members keeps the BOSS search within the blanket. Restarts and
        // the backward sweep are not passed, so their defaults apply.
        CausalGraph dag = new BossSearch(score, knowledge.confinedTo(members))
                .withMaxInDegree(maxInDegree)
                .withCliqueCostGuard(guard)
                .search();
        return dag;
    }

    /** The data as numeric columns; a dataset read as categories is refused
     *  rather than converted. */
    private MixedDataset requireContinuous(String algorithmName) {
        // A DiscreteDataset is refused here rather than converted. A MixedDataset must still pass
        // the numeric check that follows.
        if (mixedData == null) {
            throw new StructureLearningException(algorithmName
                    + " reads numeric columns only; this dataset was read as categories. "
                    + "Read the data as all numeric, or use GES or BOSS.");
        }
        mixedData.requireAllNumeric(algorithmName);
        return mixedData;
    }

    /**
     * Chooses the independence test the constraint-based searches are built
     * on.
     */
    public StructureDiscovery withIndependenceTest(TestType independenceTest) {
        this.independenceTest = independenceTest == null ? TestType.AUTOMATIC : independenceTest;
        return this;
    }

    /** Names the variable whose Markov blanket
     *  {@link Algorithm#MARKOV_BLANKET} learns. */
    public StructureDiscovery withBlanketTarget(String blanketTarget) {
        this.blanketTarget = blanketTarget;
        return this;
    }

    /**
     * Names a variable whose parents are chosen to predict it rather than to
     * explain it. Categorical data only, and not for the searches that return
     * a PAG.
     */
    public StructureDiscovery withPredictiveTarget(String predictiveTarget) {
        this.predictiveTarget = predictiveTarget;
        return this;
    }

    /** Re-chooses the predictive target's parents in {@code found}; returns a
     *  note when they changed, or {@code null}. */
    private String applyPredictiveTarget(CausalGraph found) {
        // A blank target means no predictive step, and it is the only input that returns early
        // before the data check.
        if (predictiveTarget == null || predictiveTarget.trim().isEmpty()) return null;
        if (discreteData == null) {
            throw new StructureLearningException(
                    "A predictive target needs categorical data; this dataset has continuous variables. "
                    + "Bin them first, or drop the target.");
        }
        Algorithm algorithm = resolveAlgorithm();
        // This list matches returnsPag. The check runs before any edge is touched, so a refused
        // target leaves the graph unchanged.
        if (algorithm == Algorithm.FCI || algorithm == Algorithm.RFCI
                || algorithm == Algorithm.GFCI || algorithm == Algorithm.BOSS_FCI
                || algorithm == Algorithm.FCIT || algorithm == Algorithm.CFCI
                || algorithm == Algorithm.GRASP_FCI || algorithm == Algorithm.SP_FCI
                || algorithm == Algorithm.BOSS_POD || algorithm == Algorithm.PAG_SAMPLING_RFCI) {
            throw new StructureLearningException(
                    "A predictive target is not available for " + algorithm
                    + ", which returns an equivalence class over endpoint marks rather than a DAG. "
                    + "Use BOSS, GES, GRaSP or SaiyanH.");
        }
        int target = discreteData.indexOf(predictiveTarget.trim());
        if (target < 0) {
            throw new StructureLearningException("Predictive target '" + predictiveTarget
                    + "' is not a variable in this dataset.");
        }
        // The found graph may still be a class, so it is extended to a DAG before its parents can
        // be read. When the class has no plain extension, it is completed by name under the
        // knowledge.
        CausalGraph dag = GraphTransforms.cpdagToDag(found);
        if (dag == null) dag = GraphTransforms.completeByName(found, knowledge);
        BlanketPredictiveScore predictive = new BlanketPredictiveScore(discreteData,
                dag,
                target,
                5, 0.5,
                EVIDENCE_MARKOV_BLANKET.equals(predictiveEvidencePolicy));
        // The current parents are gathered in ascending index order and then sorted, so the
        // comparison with the chosen parents is order-sensitive. When the set is unchanged,
        // nothing is edited and no note is returned.
        int[] before = new int[0];
        java.util.List<Integer> existing = new java.util.ArrayList<>();
        for (int other = 0; other < dag.size(); ++other) {
            if (other != target && dag.isDirected(other, target)) existing.add(Integer.valueOf(other));
        }
        before = new int[existing.size()];
        for (int i = 0; i < before.length; ++i) before[i] = existing.get(i).intValue();
        java.util.Arrays.sort(before);
        int[] after = PredictiveParents.choose(discreteData, dag, target, knowledge, predictive::score,
                maxInDegree > 0 ? maxInDegree : 8,
                PredictiveParents.defaultMinimumGain(discreteData.getRowCount()));
        if (java.util.Arrays.equals(before, after)) return null;
        // The old parent edges are removed before the new ones are added, so a parent that is kept
        // is re-added as a directed edge rather than left in whatever form it had.
        for (int parent : before) found.removeEdge(parent, target);
        for (int parent : after) {
            // A new parent that is already adjacent, whether undirected or pointing the other way,
            // has that edge replaced by parent -> target, so a pair never holds two edges.
            if (found.isAdjacent(parent, target)) {
                found.removeEdge(parent, target);
                found.addDirected(parent, target);
            } else {
                found.addDirected(parent, target);
            }
        }
        // The gain is a log score summed over rows and then turned into a per-row probability
        // ratio. For example, a gain of 50 over 1000 rows gives 0.05 per row, and exp(0.05) - 1 is
        // about 5.1% more probability on the observed value.
        double gain = predictive.score(after) - predictive.score(before);
        // A row count of zero is treated as one, so the division never fails.
        double perRow = gain / Math.max(1, discreteData.getRowCount());
        double improvement = (Math.exp(perRow) - 1.0) * 100.0;
        return "'" + predictiveTarget.trim() + "' was given parents chosen to predict it, not to "
                + "explain it. On rows it was not fitted to, the model now puts "
                + String.format("%.1f", improvement) + "% more probability on the value "
                + "that actually occurred. Those edges are tuned for prediction and should "
                + "not be read as causal claims; the rest of the graph is unaffected.";
    }

    public StructureDiscovery withPredictiveEvidencePolicy(String policy) {
        // A null policy matches neither constant and is refused here.
        if (!EVIDENCE_MARKOV_BLANKET.equals(policy)
                && !EVIDENCE_NON_DESCENDANTS.equals(policy)) {
            throw new IllegalArgumentException(
                    "Unknown evidence policy '" + policy + "'; expected " + EVIDENCE_MARKOV_BLANKET
                    + " or " + EVIDENCE_NON_DESCENDANTS);
        }
        predictiveEvidencePolicy = policy;
        return this;
    }

    /** The score-based searches that return a DAG or its class, whose
     *  orientations get margins when the score is not score-equivalent. */
    private static final EnumSet<Algorithm> SCORE_DAG_SEARCHES = EnumSet.of(
            Algorithm.GES, Algorithm.BOSS, Algorithm.BOSS_GES, Algorithm.GRASP,
            Algorithm.HC, Algorithm.HC_STABLE, Algorithm.TABU, Algorithm.MAHC,
            Algorithm.EXACT, Algorithm.AUTO);

    /**
     * Learns a structure from the data and configuration given.
     */
    public Result learn() {
        // One cache of scores serves the whole search.
        CachedScore score = new CachedScore(applyEbic(buildScore()));
        // Only categorical data gets the clique-cost guard.
        CliqueCostGuard guard = discreteData == null ? null
                : new CliqueCostGuard(discreteData, maxCliqueCost);
        // AUTO is resolved before the switch, so the switch never sees AUTO. The resolved
        // algorithm, not AUTO, is what the result records.
        Algorithm selected = resolveAlgorithm();

        CausalGraph found;
        switch (selected) {
            case BOSS_LINGAM: {
                MixedDataset continuous = requireContinuous("BOSS-LiNGAM");
                found = new BossLingamSearch(continuous, score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .search();
                break;
            }
            case DIRECT_LINGAM: {
                MixedDataset continuous = requireContinuous("DirectLiNGAM");
                found = new DirectLingamSearch(continuous, knowledge).withScore(score)
                        .withMaxParents(maxInDegree).search();
                break;
            }
            case ICA_LINGAM: {
                MixedDataset continuous = requireContinuous("LiNGAM");
                found = new IcaLingamSearch(continuous, knowledge).withScore(score)
                        .withMaxParents(maxInDegree).search();
                break;
            }
            case FASK: {
                MixedDataset continuous = requireContinuous("FASK");
                // FASK takes only the significance level, defaulting to 0.05. The chosen
                // independence test is not used.
                found = new FaskSearch(continuous, knowledge)
                        .withAlpha(significanceLevel == null ? 0.05 : significanceLevel)
                        .search();
                break;
            }
            // CAM reads no score. Its penalty defaults to 2.0 no matter which score type is
            // chosen.
            case CAM: {
                // CAM's penalty discount defaults to 2.0; withPenaltyDiscount
                // overrides it.
                MixedDataset continuous = requireContinuous("CAM");
                found = new CamSearch(continuous, knowledge)
                        .withPenaltyDiscount(penaltyDiscount == null ? 2.0 : penaltyDiscount)
                        .withMaxParents(maxInDegree).search();
                break;
            }
            case DAGMA: {
                MixedDataset continuous = requireContinuous("DAGMA");
                found = new DagmaSearch(continuous, knowledge).withScore(score)
                        .withMaxParents(maxInDegree).search();
                break;
            }
            case EXACT: {
                // The Exact run is kept on the learner so that the result can describe it.
                exactRun = exactRequest(score).run();
                found = exactRun.getGraph();
                break;
            }
            case SAIYANH: {
                if (discreteData == null) {
                    throw new StructureLearningException(
                            "SaiyanH works on categorical data only; this dataset has continuous "
                            + "variables. Use GES or BOSS, or bin them.");
                }
                found = new SaiyanHSearch(discreteData, score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case BOSS: {
                found = new BossSearch(score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withGesStart(false)
                        .withRestarts(restarts)
                        .withBackwardSweep(backwardSweep)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case BOSS_GES: {
                found = new BossSearch(score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withGesStart(true)
                        .withRestarts(restarts)
                        .withBackwardSweep(backwardSweep)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case GRASP: {
                found = new GraspSearch(score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withRestarts(restarts)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case GES:
            // GES also serves as the default case, so an algorithm missing from this switch falls
            // back to GES.
            default: {
                found = new GesSearch(score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withFaithfulnessAssumed(faithfulnessAssumed)
                        .withSymmetricFirstStep(symmetricFirstStep)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case CPC:
            case PC: {
                IndependenceTest test = buildIndependenceTest(score);
                // CPC and PC share one search. Sepset colliders take effect only for plain PC,
                // even if they were asked for under CPC.
                found = new PcSearch(test, knowledge)
                        .withConservative(selected == Algorithm.CPC)
                        // Only plain PC orients colliders from recorded sepsets.
                        .withSepsetColliders(sepsetColliders && selected == Algorithm.PC)
                        .withFalseDiscoveryRate(falseDiscoveryRate)
                        .withFalseDiscoveryProcedure(falseDiscoveryProcedure)
                        .withMaxDepth(maxDepth)
                        .withUntestedEdgeRule(untestedEdgeRule())
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case BOSS_POD: {
                // The BOSS network, extended to a DAG, answers GFCI's
                // separation questions.
                CausalGraph dag = GraphTransforms.cpdagToDag(
                        new BossSearch(score, knowledge)
                                .withMaxInDegree(maxInDegree)
                                .withRestarts(restarts)
                                .withBackwardSweep(backwardSweep)
                                .withCliqueCostGuard(guard)
                                .search(),
                        knowledge);
                // GFCI needs a DAG to seed, so a class that cannot be extended
                // is refused.
                if (dag == null) {
                    throw new StructureLearningException(
                            "BOSS-POD could not extend BOSS's equivalence class to a DAG under "
                            + "the knowledge given.");
                }
                // The oracle answers separation questions from the BOSS DAG rather than from the
                // data, and a depth of -1 places no bound on conditioning-set size. The
                // clique-cost guard is not passed to GFCI here, and this search result is not
                // trimmed.
                found = new GfciSearch(score, new MSeparationOracle(dag), knowledge)
                        .withInitialGraph(dag)
                        .withSelectionBias(selectionBias)
                        .withMaxDepth(-1)
                        .search();
                break;
            }
            case PAG_SAMPLING_RFCI: {
                DiscreteDataset categories = discreteData != null ? discreteData
                        : mixedData != null && mixedData.isAllDiscrete()
                                ? mixedData.toDiscreteDataset() : null;
                if (categories == null) {
                    throw new StructureLearningException(
                            "PAG sampling works on categorical data only; this dataset has "
                            + "continuous variables. Bin them, or use RFCI.");
                }
                // The Bayesian test defaults its threshold to 0.5 rather than 0.05 when no
                // significance level is given.
                BayesianIndependenceTest bayesian = new BayesianIndependenceTest(categories,
                        1.0, 0.5,
                        significanceLevel != null ? significanceLevel : 0.5);
                pagSampling = new PagSampling(bayesian, knowledge)
                        .withSamples(pagSamples)
                        .withSearchSettings(search -> search
                                .withMaxDepth(maxDepth)
                                .withSelectionBias(selectionBias)
                                .withMaxDiscriminatingPathLength(
                                        maxDiscriminatingPathLength))
                        .run();
                found = pagSampling.getRepresentative();
                // PAG results are trimmed after the search. On data that is not categorical the
                // guard is null and trimming returns the graph as it stands.
                found = trimPagToBudget(found, guard, score);
                break;
            }
            case SP_FCI: {
                // GFCI seeded by the Exact network.
                exactRun = exactRequest(score).run();
                IndependenceTest test = buildIndependenceTest(score);
                // The seed comes from Exact, and the tests still come from the run's configured
                // independence test.
                found = new GfciSearch(score, test, knowledge)
                        .withInitialGraph(exactRun.getGraph())
                        .withSelectionBias(selectionBias)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withMaxDepth(maxDepth)
                        .withCliqueCostGuard(guard)
                        .search();
                found = trimPagToBudget(found, guard, score);
                break;
            }
            case FCI:
            case RFCI:
            case CFCI: {
                IndependenceTest test = buildIndependenceTest(score);
                found = new FciSearch(test, knowledge)
                        .withConservative(selected == Algorithm.CFCI)
                        .withMaxDepth(maxDepth)
                        .withUntestedEdgeRule(untestedEdgeRule())
                        .withRfci(selected == Algorithm.RFCI)
                        .withPossibleDSeparation(possibleDSeparation)
                        .withSelectionBias(selectionBias)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withCliqueCostGuard(guard)
                        .search();
                found = trimPagToBudget(found, guard, score);
                break;
            }
            case FCIT: {
                IndependenceTest test = buildIndependenceTest(score);
                found = new FcitSearch(score, test, knowledge)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withMaxDepth(maxDepth)
                        .withCliqueCostGuard(guard)
                        .search();
                found = trimPagToBudget(found, guard, score);
                break;
            }
            case GFCI:
            case BOSS_FCI:
            case GRASP_FCI: {
                IndependenceTest test = buildIndependenceTest(score);
                found = new GfciSearch(score, test, knowledge)
                        .withBoss(selected == Algorithm.BOSS_FCI)
                        .withGrasp(selected == Algorithm.GRASP_FCI)
                        .withSelectionBias(selectionBias)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withMaxDepth(maxDepth)
                        .withCliqueCostGuard(guard)
                        .search();
                found = trimPagToBudget(found, guard, score);
                break;
            }
            case MARKOV_BLANKET: {
                found = markovBlanket(score, guard);
                break;
            }
            case HC:
            case HC_STABLE: {
                found = new HillClimbSearch(score, knowledge)
                        .withStable(selected == Algorithm.HC_STABLE)
                        .withCategoricalData(discreteData)
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case TABU: {
                found = new TabuSearch(score, knowledge)
                        .withCategoricalData(discreteData)
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
            case MAHC: {
                found = new MahcSearch(score, knowledge)
                        .withPruningInDegree(mahcPruningInDegree)
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard)
                        .search();
                break;
            }
        }

        // Pairwise orientation runs after the search and its budget trimming. It is refused for
        // the PAG searches even when the data is numeric.
        if (pairwiseRule != null) {
            if (returnsPag(selected)) {
                throw new StructureLearningException(
                        "Pairwise orientation applies to searches that return a network or its "
                        + "equivalence class, not to " + selected
                        + ", which allows for unmeasured causes.");
            }
            // Pairwise orientation reads numeric columns, so categorical data is refused here even
            // after a successful search.
            found = new PairwiseOrientation(requireContinuous("Pairwise orientation"),
                    pairwiseRule, knowledge).withReorientAll(pairwiseReorientAll).orient(found);
        }

        long countedSearchMs = -1L;
        // Only the score-based searches in COUNTED_SEARCHES are timed. Every other algorithm,
        // including the PAG searches and the LiNGAM family, reports -1.
        if (COUNTED_SEARCHES.contains(selected)) {
            // A negative return means the scoring time was not counted. The result then keeps -1
            // and reports the search as untimed.
            long scoring = score.countedMs(256);
            if (scoring >= 0) {
                // The search's own work between score calls, priced per call
                // and per cached family; GES is priced apart from the rest.
                boolean ges = selected == Algorithm.GES;
                // Each score call is priced whether it hit or missed the cache, and each cached
                // family is priced once more. For example, a BOSS run with 1,000,000 calls and
                // 10,000 families gives 1,000,000 × 135 + 10,000 × 8870 = 223,700,000 ns. That
                // rounds up to 224 ms, which is added to the counted scoring time.
                double between = (score.getHitCount() + score.getMissCount())
                        * (ges ? GES_NANOS_PER_CALL : SEARCH_NANOS_PER_CALL)
                        + score.getCachedEntryCount()
                        * (ges ? GES_NANOS_PER_FAMILY : SEARCH_NANOS_PER_FAMILY);
                countedSearchMs = scoring + (long) Math.ceil(between / 1e6);
            }
        }
        // The predictive edit comes after pairwise orientation and before margins are taken. The
        // kept class member and its margins therefore describe the graph with the predictive
        // parents in place.
        String predictiveNote = applyPredictiveTarget(found);
        CausalGraph member = null;
        List<OrientationMargin> margins = null;
        // Margins are taken only for a DAG found by a score-based search under a score that is not
        // score-equivalent. The DAG is kept as the class member, and its weakly supported
        // orientations are opened in the graph reported.
        if (!score.isScoreEquivalent() && SCORE_DAG_SEARCHES.contains(selected) && found.isDag()) {
            // Keep the DAG found as the class member, and open the
            // orientations whose margin is small.
            member = found;
            margins = ClassMembers.margins(found, score, knowledge);
            // Orientations with a margin below OPEN_ORIENTATION_MARGIN, which is 3.0, are left
            // open in the pattern. The member keeps them all.
            found = ClassMembers.pattern(found, margins, OPEN_ORIENTATION_MARGIN);
        }
        // The fourth argument asks for completion by name when the graph is inconsistent. It is
        // set only for the constraint-based searches listed here, whose orientations come from
        // tests rather than from a single scored DAG.
        Result result = new Result(data, found, knowledge, selected == Algorithm.PC
                || selected == Algorithm.FCI || selected == Algorithm.RFCI
                || selected == Algorithm.FCIT || selected == Algorithm.GFCI
                || selected == Algorithm.BOSS_FCI || selected == Algorithm.CPC
                || selected == Algorithm.CFCI || selected == Algorithm.GRASP_FCI
                || selected == Algorithm.SP_FCI || selected == Algorithm.BOSS_POD
                || selected == Algorithm.PAG_SAMPLING_RFCI,
                member);
        result.setPredictiveNote(predictiveNote);
        result.setScoreNote(scoreNote());
        result.setOrientationMargins(margins);
        result.setAlgorithm(selected, autoNote);
        // SP_FCI also runs Exact, but only an EXACT run passes its Exact run on to the result.
        result.setExactRun(selected == Algorithm.EXACT ? exactRun : null);
        // The sampling result is stored on the learner and would outlive the run, so it is passed
        // on only when the run was PAG sampling.
        result.pagSampling = selected == Algorithm.PAG_SAMPLING_RFCI ? pagSampling : null;
        result.setCountedSearchMs(countedSearchMs);
        return result;
    }

    /** The searches whose score calls are counted to time them. */
    private static final EnumSet<Algorithm> COUNTED_SEARCHES = EnumSet.of(
            Algorithm.GES, Algorithm.BOSS, Algorithm.BOSS_GES, Algorithm.GRASP,
            Algorithm.HC, Algorithm.HC_STABLE, Algorithm.TABU, Algorithm.MAHC,
            Algorithm.EXACT);

    /** The algorithm {@link #learn()} runs: the one chosen, or for
     *  {@link Algorithm#AUTO}, Exact when nothing rules it out and its
     *  estimated run time fits the budget, else BOSS-GES. AUTO's choice and
     *  its reason are worked out once and kept.
     */
    public Algorithm resolveAlgorithm() {
        if (algorithm != Algorithm.AUTO) return algorithm;
        // The resolved choice and its note are cached. Settings changed after the first call, such
        // as the variable limit, the clique cost or the budget, do not change AUTO's choice on
        // later calls.
        if (resolvedAlgorithm != null) return resolvedAlgorithm;

        int variables = data.getVariableCount();
        String why = null;
        long estimate = Long.MAX_VALUE;
        // The checks are ordered so that the cheap reasons for ruling Exact out come first. The
        // run-time estimate, which builds a score, is reached only when none of them applies.
        if (variables > exactMaxVariables) {
            why = variables + " variables, above Exact's limit of " + exactMaxVariables;
        } else if (discreteData != null && maxCliqueCost > 0
                && !Double.isInfinite(maxCliqueCost)) {
            why = "a run-time budget (maxCliqueCost) is set, which Exact cannot apply";
        } else if (predictiveTarget != null && !predictiveTarget.trim().isEmpty()) {
            why = "a prediction target changes what the search optimises";
        } else {
            // An unbounded in-degree is passed to the estimate as zero.
            estimate = ExactPolicy.estimateMs(
                    applyEbic(buildScore()), variables,
                    maxInDegree == Integer.MAX_VALUE ? 0 : maxInDegree);
            // The estimate is compared against the budget only on this branch. On every other
            // branch it stays at Long.MAX_VALUE and is never printed, because the note then gives
            // the reason for BOSS-GES instead.
            if (estimate > autoExactBudgetMs) {
                why = "Exact was estimated at " + duration(estimate)
                        + " on " + variables + " variables, over the "
                        + duration(autoExactBudgetMs) + " allowed";
            }
        }
        // Only one outcome other than Exact is possible: a run ruled out for any reason falls back
        // to DEFAULT_ALGORITHM.
        resolvedAlgorithm = why == null ? Algorithm.EXACT : DEFAULT_ALGORITHM;
        autoNote = why == null
                ? "AUTO ran Exact: " + variables + " variables, estimated at "
                    + duration(estimate) + "."
                : "AUTO ran BOSS-GES: " + why + ".";
        return resolvedAlgorithm;
    }

    /** A number of milliseconds in words. */
    private static String duration(long ms) {
        // For example, 999 ms reads "under a second", 90,000 ms reads "about 90 s", 150,000 ms
        // reads "about 3 min" and 10,800,000 ms reads "about 3 h". The thresholds of 120 s and 120
        // min keep the shown number at or below 120 before the next unit is used.
        if (ms < 1_000) return "under a second";
        if (ms < 120_000) return "about " + Math.round(ms / 1_000.0) + " s";
        if (ms < 7_200_000) return "about " + Math.round(ms / 60_000.0) + " min";
        return "about " + Math.round(ms / 3_600_000.0) + " h";
    }

    /**
     * The Exact request for this configuration. Under a time limit, unless
     * the request resolves to dynamic programming, BOSS-GES's network is given
     * as the incumbent.
     */
    private ExactRun.Request exactRequest(Score score) {
        // The in-degree bound and the variable limit are passed unchanged, so an unbounded
        // in-degree reaches Exact as Integer.MAX_VALUE.
        ExactRun.Request request = ExactRun.request(score, knowledge).method(exactMethod)
                .maxParents(maxInDegree).dpMaxVariables(exactMaxVariables);
        // Hybrid data sets neither flag, which leaves the categorical setting at the request's own
        // default.
        if (discreteData != null) request.categorical(true);
        else if (mixedData != null && mixedData.isAllContinuous()) request.categorical(false);
        // The method is resolved before the limit is applied, because dynamic programming takes
        // neither a time limit nor an incumbent. A zero limit means none, so no BOSS-GES run is
        // spent on an incumbent.
        if (exactTimeLimitMillis > 0 && request.resolve() != ExactRun.Method.DP) {
            request.timeLimitMillis(exactTimeLimitMillis);
            // The incumbent is a full extra BOSS-GES search over the same cached score. Only an
            // extension consistent with the knowledge is offered; a class that cannot be extended
            // leaves Exact without an incumbent.
            CausalGraph start = GraphTransforms.cpdagToDag(
                    new BossSearch(score, knowledge).withMaxInDegree(maxInDegree)
                            .withGesStart(true).search(), knowledge);
            if (start != null) request.incumbent(start, "BOSS-GES's network");
        }
        return request;
    }

    /** The budget {@link Algorithm#AUTO} allows Exact's estimated run time. */
    public StructureDiscovery withAutoExactBudgetMs(long budgetMs) {
        this.autoExactBudgetMs = budgetMs;
        return this;
    }

    /** A result for a graph given from outside, completed to a DAG when its
     *  class cannot be extended consistently. */
    public static Result extend(Dataset data, CausalGraph graph, Knowledge knowledge) {
        // Completion by name is always allowed for a graph given from outside, so an inconsistent
        // class is completed rather than refused, whenever a completion exists.
        return new Result(data, graph, knowledge, true);
    }

    /** A result for a revised equivalence class, with the best class member
     *  and its margins when the score is not score-equivalent. */
    public Result reviseClass(CausalGraph graph) {
        Dataset dataset = mixedData != null ? mixedData : discreteData;
        Score score = newScore();
        // This checks the algorithm as configured, not the resolved one. AUTO is in the set, so a
        // revised class is given a best member under a score that is not score-equivalent.
        if (!score.isScoreEquivalent() && SCORE_DAG_SEARCHES.contains(algorithm)) {
            Score cached = new CachedScore(score);
            CausalGraph member = ClassMembers.bestExtension(graph, cached, knowledge);
            Result result = new Result(dataset, graph, knowledge, true, member);
            // With no consistent extension the result keeps no member and carries no margins.
            if (member != null) {
                result.setOrientationMargins(ClassMembers.margins(member, cached, knowledge));
            }
            return result;
        }
        return extend(dataset, graph, knowledge);
    }

    /**
     * The margin behind one orientation of a learned edge.
     */
    public static final class OrientationMargin {
        private final String fromName;
        private final String toName;
        /** The endpoints' indices. */
        final int from;
        final int to;
        private final double margin;

        OrientationMargin(String fromName, String toName,
                          int from, int to, double margin) {
            this.fromName = fromName;
            this.toName = toName;
            this.from = from;
            this.to = to;
            this.margin = margin;
        }

        public String getFrom() {
            return fromName;
        }
        public String getTo() {
            return toName;
        }

        /** The margin for this orientation. */
        public double getMargin() {
            return margin;
        }
    }

    /**
     * The outcome of a run: the learned graph, a drawable network derived from
     * it, and notes on how it was obtained.
     */
    public static class Result {
        private final Dataset data;
        private final CausalGraph graph;
        private final CausalGraph dag;
        private final int undeterminedEdges;
        private String completionNote;
        private final LatentDowngrade.Result downgrade;
        private final List<String[]> stitched = new ArrayList<>();
        private Dataset leftOut;
        private String predictiveNote;
        private List<OrientationMargin> orientationMargins;
        private String scoreNote;
        private Algorithm algorithm;
        private String autoNote;
        private ExactRun exactRun;

        Result(Dataset data, CausalGraph graph, Knowledge knowledge) {
            this(data, graph, knowledge, false);
        }

        Result(Dataset data, CausalGraph graph, Knowledge knowledge,
               boolean completeWhenInconsistent) {
            this(data, graph, knowledge, completeWhenInconsistent, null);
        }

        Result(Dataset data, CausalGraph graph, Knowledge knowledge,
               boolean completeWhenInconsistent, CausalGraph member) {
            this.data = data;
            this.graph = graph;
            // A graph with latent endpoint marks is downgraded to a network
            // rather than extended.
            if (LatentDowngrade.needsDowngrade(graph)) {
                downgrade = LatentDowngrade.downgrade(graph, knowledge);
                dag = downgrade.getNetwork();
                undeterminedEdges = downgrade.getUndeterminedMarks();
                return;
            }
            downgrade = null;
            int undetermined = 0;
            // An edge counts as undetermined when it is directed neither way. Only when at least
            // one such edge exists is the class extended; otherwise the graph itself is used as
            // the network.
            for (int[] edge : graph.edgeList()) {
                if (!graph.isDirected(edge[0], edge[1])
                        && !graph.isDirected(edge[1], edge[0])) {
                    undetermined++;
                }
            }
            this.undeterminedEdges = undetermined;
            // The class member when one was kept, else an extension of the
            // class consistent with the knowledge.
            CausalGraph extended = member != null
                    ? member : undetermined > 0
                    ? GraphTransforms.cpdagToDag(graph, knowledge) : graph;
            // Knowledge that is present but empty counts as no knowledge here, so a plain search
            // result is not completed by name unless the caller asked for it.
            boolean complete = completeWhenInconsistent
                    || knowledge != null && !knowledge.isEmpty();
            // The completion by name runs only when completion is allowed, either because the
            // caller asked for it or because knowledge is present. It also needs either a cyclic
            // extension or no extension at all. In the second case it runs only if the class has
            // no extension even without the knowledge. A class that extends on its own but not
            // under the knowledge is left to the refusal below, so a knowledge conflict is
            // reported rather than silently completed.
            if ((extended == null || extended.hasDirectedCycle())
                    && complete && (extended != null || GraphTransforms.cpdagToDag(graph) == null)) {
                // Complete by name, noting any links that had to be dropped.
                List<int[]> dropped = new ArrayList<>();
                extended = GraphTransforms.completeByName(graph, knowledge, dropped);
                completionNote = droppedNote(graph, dropped);
            }
            if (extended != null && !extended.hasDirectedCycle()) {
                dag = extended;
                return;
            }
            // Blame is laid on the search when an extension exists but is cyclic, when no
            // knowledge was given, or when the class has no extension even without knowledge. Only
            // the remaining case, where the knowledge alone rules out every extension, is reported
            // as a constraint conflict.
            boolean searchFault = extended != null || knowledge == null
                    || knowledge.isEmpty() || GraphTransforms.cpdagToDag(graph) == null;
            throw new StructureLearningException(searchFault
                    ? "The search returned a set of directions that no network can have all at once. "
                            + "This is a fault in the search rather than in the data or in any constraint. "
                            + "Try another algorithm, and please report it with the data and settings used."
                    : "The discovered structure has no DAG extension consistent with the knowledge "
                            + "supplied. Every orientation of at least one undetermined edge is ruled out "
                            + "by a constraint; relax one and run again.");
        }

        /** Which found links the completion left out, or {@code null}. */
        public String getCompletionNote() {
            return completionNote;
        }

        /** Names the links the completion left out, or {@code null} when
         *  nothing had to go. */
        private static String droppedNote(CausalGraph graph, List<int[]> dropped) {
            if (dropped.isEmpty()) return null;
            StringBuilder pairs = new StringBuilder();
            for (int[] edge : dropped) {
                pairs.append(pairs.length() == 0 ? "" : ", ")
                        .append(graph.getName(edge[0])).append(" - ")
                        .append(graph.getName(edge[1]));
            }
            return dropped.size() + " link(s) the search found were left out of the model: the knowledge "
                    + "allows them no direction that does not close a cycle with links it requires ("
                    + pairs + ").";
        }

        /** The graph the search returned. */
        public CausalGraph getGraph() {
            return graph;
        }

        /** What was done to obtain {@link #getDag()} from a graph with latent
         *  marks, or {@code null} when no downgrade was needed. */
        public LatentDowngrade.Result getLatentDowngrade() {
            return downgrade;
        }

        /** The drawable network. */
        public CausalGraph getDag() {
            return dag;
        }

        void setPredictiveNote(String predictiveNote) {
            this.predictiveNote = predictiveNote;
        }

        /** What was done to the structure for a prediction target, or
         *  {@code null} when nothing was. */
        public String getPredictiveNote() {
            return predictiveNote;
        }

        void setOrientationMargins(List<OrientationMargin> orientationMargins) {
            this.orientationMargins = orientationMargins;
        }

        /** The margin behind each orientation, or {@code null} where none was
         *  measured. */
        public List<OrientationMargin> getOrientationMargins() {
            return orientationMargins;
        }

        void setScoreNote(String scoreNote) {
            this.scoreNote = scoreNote;
        }

        void setAlgorithm(Algorithm algorithm, String autoNote) {
            this.algorithm = algorithm;
            this.autoNote = autoNote;
        }

        private long countedSearchMs = -1L;
        private PagSampling.Result pagSampling;

        void setCountedSearchMs(long countedSearchMs) {
            this.countedSearchMs = countedSearchMs;
        }

        /** The time the search spent, counted around the score, or
         *  {@code -1} when it was not counted. */
        public long getCountedSearchMs() {
            return countedSearchMs;
        }

        void setExactRun(ExactRun exactRun) {
            this.exactRun = exactRun;
        }

        /** The Exact run when the run was Exact, or {@code null}. */
        public ExactRun getExactRun() {
            return exactRun;
        }

        public PagSampling.Result getPagSampling() {
            return pagSampling;
        }

        /** The algorithm that actually ran. */
        public Algorithm getAlgorithm() {
            return algorithm;
        }

        /** Why AUTO chose what it chose, or {@code null} when an algorithm
         *  was selected. */
        public String getAutoNote() {
            return autoNote;
        }

        /** Why the automatic score was not the usual one, or {@code null}. */
        public String getScoreNote() {
            return scoreNote;
        }

        public int getUndeterminedEdgeCount() {
            return undeterminedEdges;
        }

        /** The learned structure as edge-table rows, followed by the stitched links. */
        public List<List<String>> toEdgeTable() {
            List<List<String>> lines = learnedEdgeTable();
            // The header counts as one row, so numbering resumes after the last learned edge. For
            // example, a header and 4 edges give a size of 5, and the first stitched link is
            // numbered 5.
            int id = lines.size();
            for (String[] link : stitched) {
                lines.add(Arrays.asList(String.valueOf(id++), link[0], "->", link[1]));
            }
            return lines;
        }

        private List<List<String>> learnedEdgeTable() {
            List<List<String>> lines = new ArrayList<>();
            lines.add(Arrays.asList("ID", "Variable 1", "Dependency", "Variable 2"));
            int id = 1;
            for (int[] edge : dag.edgeList()) {
                // The network is a DAG, so each edge is directed one way and the endpoint that
                // points away is taken as the source.
                int from = dag.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int to = from == edge[0] ? edge[1] : edge[0];
                lines.add(Arrays.asList(String.valueOf(id++),
                        dag.getName(from), "->", dag.getName(to)));
            }
            return lines;
        }

        /**
         * Adds links stated by hand to the learned structure. Links already
         * present are skipped; a link naming an unknown variable, linking a
         * variable to itself, or closing a cycle is refused.
         *
         * @return the refused links, as "from -> to"
         */
        public List<String> stitchLinks(List<String[]> links) {
            List<String> names = new ArrayList<>(dag.getVariableNames());
            // Held-out and constant names not already in the network are added, so stitched links
            // may reach them. Duplicates are skipped so each name gets one node.
            for (String name : leftOutNames()) if (!names.contains(name)) names.add(name);
            CausalGraph whole = new CausalGraph(names);
            for (int[] edge : dag.edgeList()) {
                int from = dag.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int to = from == edge[0] ? edge[1] : edge[0];
                whole.addDirected(whole.indexOf(dag.getName(from)),
                        whole.indexOf(dag.getName(to)));
            }
            // Earlier stitched links are replayed, so the cycle check also covers links stitched
            // by previous calls.
            for (String[] link : stitched) {
                whole.addDirected(whole.indexOf(link[0]), whole.indexOf(link[1]));
            }
            List<String> refused = new ArrayList<>();
            for (String[] link : links) {
                int from = whole.indexOf(link[0]);
                int to = whole.indexOf(link[1]);
                // An unknown name gives index -1. The pair is refused by name, and nothing is
                // added for it.
                if (from < 0 || to < 0 || from == to) {
                    refused.add(link[0] + " -> " + link[1]);
                } else if (whole.isAdjacent(from, to)) {
                    // Already linked.
                    continue;
                } else if (whole.wouldCreateCycle(from, to)) {
                    refused.add(link[0] + " -> " + link[1]);
                } else {
                    whole.addDirected(from, to);
                    // Only accepted links are recorded, in the order they were accepted.
                    // toEdgeTable and toModel replay them in this order.
                    stitched.add(new String[]{link[0], link[1]});
                }
            }
            return refused;
        }

        /** The stitched links, in the order they were added. */
        public List<String[]> getStitchedLinks() {
            return java.util.Collections.unmodifiableList(stitched);
        }

        /**
         * Records the columns held out of discovery, so they can be stitched
         * and added to the model.
         */
        public Result withLeftOut(Dataset leftOut) {
            this.leftOut = leftOut;
            return this;
        }

        /** The constants and held-out columns the structure does not cover. */
        private List<String> leftOutNames() {
            List<String> names = new ArrayList<>(data.getConstantVariables().keySet());
            if (leftOut != null) {
                names.addAll(leftOut.getVariableNames());
                names.addAll(leftOut.getConstantVariables().keySet());
            }
            return names;
        }

        /** Writes {@link #toEdgeTable()} as CSV. */
        public void writeEdgeTable(Path path) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (List<String> line : toEdgeTable()) {
                sb.append(String.join(",", line)).append('\n');
            }
            // The parent directories are created first so that writing to a new folder does not
            // fail. The absolute path gives a parent for a bare file name.
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.write(path, sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The learned structure as an ValsaFen model, built from the edge
         * table, with the states of the data, the constants, the held-out
         * columns and the stitched links added.
         */
        public Model toModel(String networkId, String networkName) {
            Set<String> continuous = continuousVariableNames(data);
            Model model = ModelFromCsvCreator.create(
                    learnedEdgeTable(), networkId, networkName, continuous);
            Network network = model.getNetwork(networkId);
            // When no network has the asked-for id, the first network in the model is used. When
            // the model has none, the model is returned with nothing added.
            if (network == null && !model.getNetworkList().isEmpty()) {
                network = model.getNetworkList().get(0);
            }
            if (network != null) {
                // A variable with no edge still gets a node.
                for (String name : data.getVariableNames()) {
                    if (network.getNode(name) == null) {
                        ModelFromCsvCreator.createTyped(network, name, continuous);
                    }
                }
                // The edge table carries no states; take them from the data.
                if (data instanceof DiscreteDataset) {
                    NodeStatesFromDataPopulator.populateFromStates(
                            network, (DiscreteDataset) data);
                } else if (data instanceof MixedDataset) {
                    NodeStatesFromDataPopulator.populateFromStates(
                            network, (MixedDataset) data);
                }
                addConstants(network, data.getConstantVariables());
                // This is computed before the null check; a null held-out set is not a
                // MixedDataset and yields an empty set.
                Set<String> leftOutContinuous = continuousVariableNames(leftOut);
                if (leftOut != null) {
                    for (String name : leftOut.getVariableNames()) {
                        // A held-out name that is already a node keeps the node as it is and gets
                        // no new states.
                        if (network.getNode(name) != null) {
                            continue;
                        }
                        // A held-out column is an edge-less node; categorical
                        // ones get their state labels.
                        Node node = ModelFromCsvCreator.createTyped(
                                network, name, leftOutContinuous);
                        if (leftOutContinuous.contains(name)) {
                            continue;
                        }
                        try {
                            // A held-out set that is neither mixed nor discrete fails the cast.
                            // The failure is wrapped with the variable's name, like any failure to
                            // set states.
                            node.setStates(new ArrayList<>(leftOut instanceof MixedDataset
                                    ? ((MixedDataset) leftOut).getStateLabels(((MixedDataset) leftOut).indexOf(name))
                                    : ((DiscreteDataset) leftOut).getStateLabels(((DiscreteDataset) leftOut).indexOf(name))));
                        } catch (Exception ex) {
                            throw new StructureLearningException(
                                    "Could not give '" + name + "' its states", ex);
                        }
                    }
                    addConstants(network, leftOut.getConstantVariables());
                }
                // Stitched links are added last, once every node they may name exists, including
                // constants and held-out columns.
                for (String[] link : stitched) {
                    try {
                        network.getNode(link[0]).linkTo(network.getNode(link[1]));
                    } catch (Exception ex) {
                        throw new StructureLearningException(
                                "Could not add the stated link " + link[0] + " -> " + link[1]
                                + " to the model", ex);
                    }
                }
            }
            return model;
        }

        /** Adds each constant not yet in the network as a node with its one state. */
        private static void addConstants(Network network, Map<String, String> constants) {
            for (Map.Entry<String, String> constant : constants.entrySet()) {
                // An existing node of the same name is left alone, so a constant never replaces a
                // learned or held-out variable.
                if (network.getNode(constant.getKey()) != null) {
                    continue;
                }
                Node node = network.createNode(constant.getKey(), Node.Type.Labelled);
                try {
                    node.setStates(java.util.Collections.singletonList(constant.getValue()));
                } catch (Exception ex) {
                    throw new StructureLearningException(
                            "Could not give the constant variable '" + constant.getKey()
                                    + "' its one state", ex);
                }
            }
        }

        /** The continuous columns of a mixed dataset, or none. */
        private static Set<String> continuousVariableNames(Dataset data) {
            // Non-mixed data, including null, reports no continuous columns, so every node it
            // names is created as categorical.
            if (!(data instanceof MixedDataset)) {
                return java.util.Collections.emptySet();
            }
            Set<String> names = new java.util.LinkedHashSet<>();
            MixedDataset mixed = (MixedDataset) data;
            for (int v = 0; v < mixed.getVariableCount(); v++) {
                if (!mixed.isDiscrete(v)) {
                    names.add(mixed.getVariableName(v));
                }
            }
            return names;
        }

    }
}
