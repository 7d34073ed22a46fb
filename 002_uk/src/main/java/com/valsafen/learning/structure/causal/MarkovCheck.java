package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.causal.MSeparation.Fact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Checks a causal graph against data by testing the conditional independences it asserts, and the
 * dependences its adjacencies assert.
 * <p>
 * The p-values of the independences are combined into one verdict. Without a null model the
 * combination is referred to its theoretical distribution, which assumes independent, exact tests;
 * with one (see {@link #withNullModel} and {@link #withParametricBootstrap}) it is referred to
 * statistics simulated from data drawn under the graph.
 */
public class MarkovCheck {

    /** The default floor for {@link Report#hasPower()}. */
    public static final double DEFAULT_MINIMUM_POWER = 0.6;

    /**
     * Which Markov property the independence facts are taken from.
     */
    public enum FactSet {
        /** Facts from the local Markov property: each variable given its parents. */
        LOCAL_MARKOV,

        /** Facts from each variable's Markov blanket. */
        MARKOV_BLANKET
    }

    /**
     * Produces bootstrap draws from a null model of the data under a graph.
     */
    public interface NullModel {
        /**
         * Fits the null model under the graph.
         *
         * @param graph the graph against which the facts will be tested
         * @return fitted draws, or {@code null} when the model cannot be fitted to these data - in
         *         which case the report falls back to the theoretical distribution
         */
        Draws fit(CausalGraph graph);
    }

    /** A fitted null model, drawn from once per replicate. */
    public interface Draws {
        /**
         * Draws one data set under the graph and returns a test over it.
         *
         * @param rng   the source of randomness
         * @param alpha the significance level the facts are tested at
         * @return a new independence test
         */
        IndependenceTest draw(Random rng, double alpha);
    }

    private final CausalGraph graph;
    private final IndependenceTest test;

    private FactSet factSet = FactSet.LOCAL_MARKOV;
    private double significanceLevel;
    private double minimumPower = DEFAULT_MINIMUM_POWER;
    private Knowledge knowledge;

    private int andersonDarlingReplicates = 1000;
    private NullModel nullModel;
    private int bootstrapDraws;
    /** Rejections and tests counted over all bootstrap replicates, for the null rejection rate. */
    private long nullRejectedTotal;
    private long nullRejections;
    private long bootstrapSeed = 20260906L;

    /**
     * Prepares a check of the graph against data.
     * <p>
     * The graph and the test must describe the same variables in the same order.
     *
     * @param graph the graph to check
     * @param test  an independence test over the same variables
     * @throws IllegalArgumentException if the two disagree about what the variables are
     */
    public MarkovCheck(final CausalGraph graph, final IndependenceTest test) {
        // The facts use variable indices from the graph and pass them to the test. If the names or
        // their order differ, each fact would test the wrong variables.
        if (graph.size() != test.getVariableCount()
                || !graph.getVariableNames().equals(test.getVariableNames())) {
            throw new IllegalArgumentException("Graph and test disagree about the variables: graph "
                    + graph.getVariableNames() + " vs test " + test.getVariableNames());
        }
        this.graph   = graph;
        this.test    = test;
        // The test's own level is taken here; withSignificanceLevel can override it for counting
        // rejections and for bootstrap draws.
        this.significanceLevel = test.getSignificanceLevel();
    }

    /** Which facts to test. Default {@link FactSet#LOCAL_MARKOV}. */
    public MarkovCheck withFactSet(final FactSet factSet) {
        this.factSet = factSet;
        return this;
    }

    /**
     * The significance level for each fact. Defaults to the test's own level.
     *
     * @param alpha the level at which a fact counts as rejected
     */
    public MarkovCheck withSignificanceLevel(final double alpha) {
        this.significanceLevel = alpha;
        return this;
    }

    /**
     * Below what power a graph is "inconclusive" rather than "fine". Default
     * {@link #DEFAULT_MINIMUM_POWER}.
     */
    public MarkovCheck withMinimumPower(final double minimumPower) {
        this.minimumPower = minimumPower;
        return this;
    }

    /**
     * Knowledge used when the graph is a CPDAG and its undirected edges must be oriented before
     * testing.
     */
    public MarkovCheck withKnowledge(final Knowledge knowledge) {
        this.knowledge = knowledge;
        return this;
    }

    /** The number of replicates for the Anderson-Darling p-value. Default 1000. */
    public MarkovCheck withAndersonDarlingReplicates(final int replicates) {
        this.andersonDarlingReplicates = replicates;
        return this;
    }

    /**
     * Enables bootstrap calibration for discrete data, drawing from conditional probability tables
     * fitted under the graph.
     *
     * @param data  the observed data
     * @param draws the number of replicates
     * @throws IllegalArgumentException if there are fewer than two draws, or the data and graph
     *                                  disagree about the number of variables
     */
    public MarkovCheck withParametricBootstrap(final DiscreteDataset data, final int draws) {
        checkParametric(draws, data.getVariableCount());

        // The tables are fitted once per graph, then sampled once per draw.
        return withNullModel(graph -> {
            final double[][] tables = fitTables(graph, data);
            // Each replicate resamples from the same fitted tables, so fitting happens once per
            // run, not once per draw.
            return (Random rng, double alpha) -> new GSquareTest(sampleFrom(graph, data, tables, rng), alpha);
        }, draws);
    }

    /**
     * Enables bootstrap calibration for continuous data, drawing from a linear Gaussian model fitted
     * under the graph.
     *
     * @param data  a data set whose columns are all continuous
     * @param draws the number of replicates
     * @throws IllegalArgumentException if there are fewer than two draws, any column is not
     *                                  continuous, or the data and graph disagree about the number
     *                                  of variables
     */
    public MarkovCheck withParametricBootstrap(final MixedDataset data, final int draws) {
        if (draws < 2) {
            throw new IllegalArgumentException("Need at least two draws, got " + draws);
        }
        if (!data.isAllContinuous()) {
            throw new IllegalArgumentException("The Gaussian calibration needs every column to be a measurement: "
                    + String.join("; ", data.describeTypes()));
        }
        if (data.getVariableCount() != graph.size()) {
            throw new IllegalArgumentException("The data has " + data.getVariableCount() + " variables and the graph has " + graph.size());
        }
        final List<String> names = data.getVariableNames();

        return withNullModel(graph -> {
            final GaussianFit fit = GaussianFit.of(graph, data);
            // Returning null from fit tells the caller to leave this run uncalibrated.
            return fit == null ? null // an ill-conditioned fit leaves the facts theoretical
                    : (Random rng, double alpha) -> new FisherZTest(fit.sample(graph, rng), names, alpha);
        }, draws);
    }

    private void checkParametric(final int draws, final int variables) {
        if (draws < 2) {
            throw new IllegalArgumentException("Need at least two draws, got " + draws);
        }
        if (variables != graph.size()) {
            throw new IllegalArgumentException("The data has " + variables + " variables and the graph has " + graph.size());
        }
    }

    /**
     * Enables bootstrap calibration against draws from the given null model.
     *
     * @param model the generative null model
     * @param draws the number of replicates
     * @throws IllegalArgumentException if there are fewer than two draws
     */
    public MarkovCheck withNullModel(final NullModel model, final int draws) {
        if (draws < 2) {
            throw new IllegalArgumentException("Need at least two draws, got " + draws);
        }
        this.nullModel = model;
        this.bootstrapDraws = draws;
        return this;
    }

    /**
     * Picks a test for the data: G-square when every column is discrete, Fisher Z when every column
     * is continuous, and the conditional Gaussian likelihood-ratio test otherwise.
     */
    public static IndependenceTest testFor(final MixedDataset data, final double alpha) {
        if (data.isAllDiscrete()) {
            return new GSquareTest(data.toDiscreteDataset(), alpha);
        }
        if (data.isAllContinuous()) {
            return new FisherZTest(data, alpha);
        }
        return new ConditionalGaussianLrTest(data, alpha);
    }

    /** Seeds the random source of the bootstrap draws. */
    public MarkovCheck withBootstrapSeed(final long seed) {
        this.bootstrapSeed = seed;
        return this;
    }

    /**
     * Computes the facts, tests them, and summarises what the data said.
     *
     * @throws IllegalArgumentException if the graph is a MAG or PAG rather than a DAG or CPDAG, or
     *                                  is partially directed with no acyclic extension
     */
    public Report run() {
        CausalGraph dag = graph;
        boolean extended = false;
        if (graph.isDag() == false) {
            // Refuse edges with a mark of 3 at either end, or 2 at both ends.
            for (int[] e : graph.edgeList()) {
                // Marks are read at both ends of each edge. A 3 at either end, or a 2 at both
                // ends, is not a DAG or CPDAG edge, so such graphs are refused before any
                // orientation is tried.
                final byte atJ = graph.markAt(e[1], e[0]);
                final byte atI = graph.markAt(e[0], e[1]);
                if (atJ == 3 || atI == 3 || (atJ == 2 && atI == 2)) {
                    throw new IllegalArgumentException("This graph has a " + graph.edgeToken(e[0], e[1])
                            + " edge between " + graph.getName(e[0]) + " and " + graph.getName(e[1])
                            + ", so it is a MAG or PAG rather than a DAG or CPDAG. Those assert independences"
                            + " over latent variables that this check cannot test against observed data alone.");
                }
            }
            // Only a CPDAG reaches this point, and it is turned into one acyclic member of its
            // class. Every fact below is taken from that member, and the report shows it as
            // extended.
            dag = (knowledge == null) ? GraphTransforms.cpdagToDag(graph)
                                      : GraphTransforms.cpdagToDag(graph, knowledge);
            if (dag == null) {
                throw new IllegalArgumentException(
                        "This partially directed graph has no acyclic extension that keeps its"
                        + " orientations" + (knowledge == null ? "" : " and respects the knowledge given")
                        + ", so there is no single structure to check. It is not a legal CPDAG.");
            }
            extended = true;
        }

        final List<Fact> indep = (factSet == FactSet.LOCAL_MARKOV)
                ? MSeparation.localMarkovFacts(dag) : MSeparation.markovBlanketFacts(dag);
        final List<Fact> dep = MSeparation.adjacencyFacts(dag);

        final List<Tested> independences = testAll(indep);
        final List<Tested> dependences = testAll(dep);
        // A fact whose test is invalid or gives a NaN p-value is dropped by testAll. Skipped is
        // whatever the two lists lost between them.
        final int skipped = indep.size() + dep.size() - independences.size() - dependences.size();

        double[] nullStats = null;
        if (nullModel != null) {
            nullStats = simulateNullStatistics(dag);
        }
        final Report report = new Report(dag, extended, factSet, significanceLevel, minimumPower,
                independences, dependences, skipped, andersonDarlingReplicates, nullStats);
        // NaN when not calibrated or when no replicate produced a usable p-value.
        report.nullRejectionRate = (nullStats != null && nullRejections != 0)
                ? (double) nullRejectedTotal / nullRejections : Double.NaN;
        return report;
    }

    private double[] simulateNullStatistics(final CausalGraph dag) {
        // The counters are reset on each call, so running the check again does not add the earlier
        // bootstrap counts to the new ones.
        nullRejectedTotal = 0;
        nullRejections = 0;
        final Draws draws = nullModel.fit(dag);
        if (draws == null) {
            // An empty array makes the Report fall back to the theoretical p-value, the same as
            // when no null model is set.
            return new double[0]; // uncalibrated, like the theoretical path
        }
        // A fixed seed makes a repeated run over the same graph and data give the same calibrated
        // p-value.
        final Random rng = new Random(bootstrapSeed);
        // The bootstrap must test the same kind of facts as the observed check, or its statistics
        // would not describe the same null as the observed statistic.
        final List<Fact> facts = (factSet == FactSet.LOCAL_MARKOV)
                ? MSeparation.localMarkovFacts(dag) : MSeparation.markovBlanketFacts(dag);
        final double[] stats = new double[bootstrapDraws];
        int n = 0;
        for (int b = 0; b < bootstrapDraws; b++) {
            // A replicate that cannot be drawn is skipped rather than counted.
            final IndependenceTest replicate;
            try {
                replicate = draws.draw(rng, significanceLevel);
            } catch (RuntimeException refusedByTheTest) {
                continue;
            }
            final List<Double> p = new ArrayList<Double>(facts.size());
            for (final Fact fact : facts) {
                final IndependenceTest.Result r = replicate.checkIndependence(fact.getX(), fact.getY(), fact.getConditioning());
                if (r.isValid() && Double.isNaN(r.getPValue()) == false) {
                    p.add(Double.valueOf(r.getPValue()));
                }
            }
            // With no usable p-value the Fisher statistic is undefined, so nothing is stored and
            // the rejection counters are left alone.
            if (p.isEmpty()) {
                continue; // a replicate where no fact computed contributes no statistic
            }
            final double[] pv = new double[p.size()];
            for (int i = 0; i < pv.length; i++) {
                pv[i] = p.get(i).doubleValue();
            }
            // The statistic is written at the count of usable replicates, not at the replicate
            // index, so skipped replicates leave no gaps. The array is trimmed to n on return.
            stats[n++] = Statistics.fisherCombined(pv);

            int rejected = 0;
            for (double pValue : pv) {
                if (pValue <= significanceLevel) {
                    rejected++;
                }
            }
            nullRejectedTotal += rejected;
            nullRejections += pv.length;
        }
        // The returned length is the number of usable replicates, which can be anywhere from 0 to
        // bootstrapDraws.
        return Arrays.copyOf(stats, n);
    }

    /**
     * Fits conditional probability tables under the graph to the data and draws one data set of the
     * same size from them.
     */
    public static DiscreteDataset sampleFromFitted(final CausalGraph graph, final DiscreteDataset like, final long seed) {
        return sampleFrom(graph, like, fitTables(graph, like), new Random(seed));
    }

    /** One flattened table per variable, rows by parent configuration, with 0.5 added to every count. */
    private static double[][] fitTables(final CausalGraph graph, final DiscreteDataset data) {
        final double[][] tables = new double[data.getVariableCount()][];
        for (int v = 0; v < data.getVariableCount(); v++) {
            final int[][] c = data.countJoint(v, graph.getParents(v));
            final int kv = data.getStateCount(v);
            final double[] tab = new double[c.length * kv];
            for (int j = 0; j < c.length; j++) {
                double total = 0;
                for (int k = 0; k < kv; k++) {
                    // Adding 0.5 to every count keeps each probability above zero, even in cells
                    // or parent configurations never seen. For an unseen row with three states
                    // every entry is 0.5 / 1.5 = 1/3.
                    total += c[j][k] + 0.5;
                }
                for (int k = 0; k < kv; k++) {
                    tab[j * kv + k] = (c[j][k] + 0.5) / total;
                }
            }
            tables[v] = tab;
        }
        return tables;
    }

    private static DiscreteDataset sampleFrom(final CausalGraph graph, final DiscreteDataset like,
                                              final double[][] tables, final Random rng) {
        final int n = like.getVariableCount();
        final int[] order = graph.topologicalOrder();
        final List<List<String>> rows = new ArrayList<List<String>>(like.getRowCount());
        for (int r = 0; r < like.getRowCount(); r++) {
            final int[] state = new int[n];
            // Topological order makes sure every parent state is sampled before its children read
            // it.
            for (int v : order) {
                final int kv = like.getStateCount(v);
                int j = 0;
                // The parent states are folded into a mixed-radix row index in getParents order,
                // and fitTables must use the same order. With parents of 2 and 3 states in states
                // 1 and 2, the index is 1*3 + 2 = 5.
                for (int p : graph.getParents(v)) {
                    j = j * like.getStateCount(p) + state[p];
                }
                final double u = rng.nextDouble();
                double cum = 0;
                // This defaults to the last state, in case rounding leaves the cumulative sum just
                // below u.
                int chosen = kv - 1;
                for (int k = 0; k < kv; k++) {
                    cum += tables[v][j * kv + k];
                    // Each state is drawn by inverse-CDF sampling: the first state whose
                    // cumulative probability reaches u is chosen.
                    if (u <= cum) {
                        chosen = k;
                        break;
                    }
                }
                state[v] = chosen;
            }
            final List<String> row = new ArrayList<String>(n);
            for (int v = 0; v < n; v++) {
                row.add(like.getStateLabels(v).get(state[v]));
            }
            rows.add(row);
        }
        return DiscreteDataset.fromRows(like.getVariableNames(), rows);
    }

    /**
     * A linear Gaussian model fitted to the data under a graph: each variable regressed on its
     * parents, with Gaussian residuals.
     */
    private static final class GaussianFit {
        /** coefficients[v][i] is the regression coefficient of the i-th parent of v. */
        private final double[][] coefficients;
        private final double[] residualSd;
        private final int rows;

        private GaussianFit(final double[][] coefficients, final double[] residualSd, final int rows) {
            this.coefficients = coefficients;
            this.residualSd = residualSd;
            this.rows = rows;
        }

        static GaussianFit of(final CausalGraph graph, final MixedDataset data) {
            final CovarianceMatrix covariance = CovarianceMatrix.ofContinuousColumns(data);
            final int n = data.getVariableCount();
            final double[][] coefficients = new double[n][];
            final double[] residualSd = new double[n];
            for (int v = 0; v < n; v++) {
                final int[] parents = graph.getParents(v);
                // A single parent can't be collinear with itself, so the conditioning check only
                // applies to two or more parents.
                if (parents.length > 1 && covariance.isWellConditioned(parents, 1.0e-4) == false) {
                    // Coefficients fitted on a near-singular parent set are unreliable, so no model is fitted.
                    return null;
                }
                coefficients[v] = covariance.regressionCoefficients(v, parents);
                final double varianceResidual = covariance.residualVariance(v, parents);
                // Returning null here makes the caller fall back to the theoretical distribution
                // instead of sampling from a broken model.
                if (coefficients[v] == null || Double.isNaN(varianceResidual)) {
                    return null;
                }
                // Rounding can make the residual variance come out slightly negative, so it is
                // clamped to zero to keep sqrt from giving NaN.
                residualSd[v] = Math.sqrt(Math.max(0.0d, varianceResidual));
            }
            return new GaussianFit(coefficients, residualSd, data.getRowCount());
        }

        /** Samples each variable in topological order from its parents plus Gaussian noise. */
        CovarianceMatrix sample(final CausalGraph graph, final Random rng) {
            // Every column has the same row count as the fitted data, so each bootstrap test sees
            // a sample of the observed size.
            final double[][] columns = new double[coefficients.length][rows];
            for (int v : graph.topologicalOrder()) {
                final int[] parents = graph.getParents(v);
                for (int r = 0; r < rows; r++) {
                    double value = residualSd[v] * rng.nextGaussian();
                    for (int i = 0; i < parents.length; i++) {
                        // Parent columns were filled earlier in the topological order, so this
                        // reads values that are already sampled for this row.
                        value += coefficients[v][i] * columns[parents[i]][r];
                    }
                    columns[v][r] = value;
                }
            }
            return new CovarianceMatrix(columns, rows);
        }
    }

    private List<Tested> testAll(final List<Fact> facts) {
        final List<Tested> result = new ArrayList<Tested>();
        for (final Fact fact : facts) {
            final IndependenceTest.Result r = test.checkIndependence(fact.getX(), fact.getY(), fact.getConditioning());
            if (r.isValid() && Double.isNaN(r.getPValue()) == false) {
                result.add(new Tested(fact, r.getPValue()));
            }
        }
        return result;
    }

    /**
     * One fact with the test's opinion of it.
     */
    public static final class Tested {
        private final Fact fact;
        private final double pValue;

        Tested(final Fact fact, final double pValue) {
            this.fact = fact;
            this.pValue = pValue;
        }

        public Fact getFact() { return fact; }

        /** The test's p-value for the fact. */
        public double getPValue() { return pValue; }
    }

    /**
     * The outcome, with the facts kept so that the verdict can be argued with.
     */
    public static final class Report {
        private final CausalGraph dag;
        private final boolean wasExtended;
        private final FactSet factSet;
        private final double significanceLevel;
        private final double minimumPower;
        private final List<Tested> independences;
        private final List<Tested> dependences;
        private final int skipped;
        private final double kolmogorovSmirnovPValue;
        private final double andersonDarling;
        private final double andersonDarlingPValue;
        private final double fisherCombined;
        private final double uniformityPValue;
        private final double rejectionRatePValue;
        private final boolean calibrated;
        /** NaN when not calibrated or when no replicate produced a usable p-value. */
        private double nullRejectionRate = Double.NaN;

        Report(final CausalGraph dag, final boolean wasExtended, final FactSet factSet,
               final double alpha, final double minimumPower,
               final List<Tested> independences, final List<Tested> dependences, final int skipped,
               final int uniformityReplicates, final double[] nullStats) {
            this.dag = dag;
            this.wasExtended = wasExtended;
            this.factSet = factSet;
            this.significanceLevel = alpha;
            this.minimumPower = minimumPower;
            // Defensive copies mean the report does not change if the caller's lists are changed
            // later.
            this.independences = Collections.unmodifiableList(new ArrayList<Tested>(independences));
            this.dependences   = Collections.unmodifiableList(new ArrayList<Tested>(dependences));
            this.skipped = skipped;

            final double[] p = new double[independences.size()];
            for (int i = 0; i < p.length; i++) {
                p[i] = independences.get(i).getPValue();
            }

            this.kolmogorovSmirnovPValue = Statistics.uniformKolmogorovSmirnovPValue(p);
            this.andersonDarling = Statistics.uniformAndersonDarling(p);
            this.andersonDarlingPValue = Statistics.uniformAndersonDarlingPValue(andersonDarling, p.length, uniformityReplicates);
            this.fisherCombined = Statistics.fisherCombined(p);

            // Fewer than two statistics can't calibrate, so the theoretical Fisher p-value is used
            // instead. This covers a null model that could not be fitted (empty array) and
            // bootstrap runs where almost every replicate was skipped. Only then is the report
            // marked uncalibrated.
            if (nullStats != null && nullStats.length >= 2) {
                // Monte Carlo p-value: the share of simulated statistics at least as large as the
                // observed one, counting the observed one among them.
                int atLeast = 0;
                for (double statistic : nullStats) {
                    if (statistic >= fisherCombined) {
                        atLeast++;
                    }
                }
                // Add-one Monte Carlo p-value, so it is never zero: with 999 simulated statistics
                // of which 9 reach the observed one, the p-value is (9 + 1) / (999 + 1) = 0.01.
                this.uniformityPValue = (atLeast + 1.0d) / (nullStats.length + 1.0d);
                this.calibrated = true;
            } else {
                this.uniformityPValue = Statistics.fisherCombinedPValue(fisherCombined, p.length);
                this.calibrated = false;
            }

            // This checks whether the number of rejected independences fits Binomial(size, alpha).
            // It uses the alpha given to the Report, which is the check's significance level.
            this.rejectionRatePValue = Statistics.binomialTwoSidedPValue(
                    countRejected(independences, alpha), p.length, alpha);
        }

        private static int countRejected(final List<Tested> tests, final double alpha) {
            int n = 0;
            for (final Tested tested : tests) {
                if (tested.getPValue() <= alpha) {
                    n++;
                }
            }
            return n;
        }

        /**
         * Whether the verdict's p-value came from simulated null statistics rather than the
         * theoretical distribution.
         */
        public boolean isCalibrated() {
            return calibrated;
        }

        /** The share of facts rejected across the bootstrap replicates; NaN when there were none. */
        public double getNullRejectionRate() {
            return nullRejectionRate;
        }

        /** The DAG the facts were taken from. */
        public CausalGraph getTestedDag() {
            return dag;
        }

        /**
         * Whether the graph under test was a CPDAG that was oriented into a DAG before testing, so
         * the result describes one member of its equivalence class.
         */
        public boolean wasExtended() {
            return wasExtended;
        }

        /** The Markov property the facts came from. */
        public FactSet getFactSet() {
            return factSet;
        }

        /** The conditional independences the graph asserts, each with the test's p-value. */
        public List<Tested> getIndependences() {
            return independences;
        }

        /** The adjacencies the graph asserts, each with the test's p-value. */
        public List<Tested> getDependences() {
            return dependences;
        }

        /** How many facts were not computable. */
        public int getSkippedCount() {
            return skipped;
        }

        /**
         * Fraction of the independences the graph asserts that the data rejected. Against a correct
         * graph this should be near the significance level.
         */
        public double getFalseRejectionRate() {
            // With no independences the rate is NaN, and the describe output then prints NaN.
            return independences.isEmpty() ? Double.NaN
                                            : countRejected(independences, significanceLevel) / (double) independences.size();
        }

        /**
         * Fraction of the adjacencies the graph asserts for which the test rejected independence.
         */
        public double getPower() {
            return dependences.isEmpty() ? Double.NaN
                                          : countRejected(dependences, significanceLevel) / (double) dependences.size();
        }

        /**
         * The p-value of the Fisher combination that decides the verdict: resampled when calibrated,
         * theoretical otherwise.
         */
        public double getUniformityPValue() { return uniformityPValue; }

        /** The Fisher combined statistic of the independence p-values. */
        public double getFisherStatistic() { return fisherCombined; }

        /** Kolmogorov-Smirnov p-value of the independence p-values against the uniform. */
        public double getKolmogorovSmirnovPValue() { return kolmogorovSmirnovPValue; }

        /** Anderson-Darling statistic of the independence p-values against the uniform. */
        public double getAndersonDarling() { return andersonDarling; }

        /** P-value for the Anderson-Darling statistic. */
        public double getAndersonDarlingPValue() { return andersonDarlingPValue; }

        /** P-value of the rejection count against its Binomial null. */
        public double getRejectionRatePValue() { return rejectionRatePValue; }

        /** Whether the test detected at least the minimum share of the asserted dependences. */
        public boolean hasPower() {
            // NaN power, which happens when the DAG has no adjacencies or none could be tested,
            // never counts as having power.
            return Double.isNaN(getPower()) == false && getPower() >= minimumPower;
        }

        /**
         * Whether the test has power and the uniformity p-value does not contradict the graph at
         * {@code uniformityAlpha}.
         */
        public boolean isConsistentWithData(final double uniformityAlpha) {
            // A NaN uniformity p-value is never treated as consistent, even when power is
            // adequate.
            return hasPower() && Double.isNaN(uniformityPValue) == false
                    && contradicted(uniformityAlpha) == false;
        }

        /**
         * Whether the uniformity p-value is at or below {@code uniformityAlpha}.
         */
        public boolean contradicted(final double uniformityAlpha) {
            // A NaN p-value never counts as a contradiction, so when nothing could be tested the
            // verdict falls to the inconclusive branches.
            return Double.isNaN(uniformityPValue) == false && uniformityPValue <= uniformityAlpha;
        }

        /**
         * The independences the graph asserts with the lowest p-values, worst first, at most
         * {@code number} of them.
         */
        public List<Tested> worstFacts(final int number) {
            final List<Tested> sorted = new ArrayList<Tested>(independences);
            Collections.sort(sorted, new Comparator<Tested>() {
                @Override
                public int compare(final Tested a, final Tested b) {
                    return Double.compare(a.getPValue(), b.getPValue());
                }
            });
            // subList is a view on a private copy, so the report's own list cannot change through
            // it. A negative number makes subList throw.
            return sorted.subList(0, Math.min(number, sorted.size()));
        }

        /**
         * A human-readable summary: the fact counts and rates, the evidence, then the verdict.
         */
        public List<String> describe() {
            final List<String> out = new ArrayList<String>();
            out.add(String.format("Facts tested: %d independences (%s), %d dependences%s",
                                  independences.size(), factSet, dependences.size(),
                                  skipped > 0 ? ", " + skipped + " not computable" : ""));
            if (wasExtended) {
                out.add("The graph was a CPDAG; its undirected edges were oriented before testing, so this checks one member of the equivalence class.");
            }
            out.add(String.format("Independences rejected: %.1f%% (expected %.1f%% if the graph is right)",
                                  100.0d * getFalseRejectionRate(), 100.0d * significanceLevel));
            out.add(String.format("Dependences detected:   %.1f%% - the test's power here",
                                  100.0d * getPower()));
            out.add(String.format("Evidence against: Fisher=%.1f p=%.4f (decides, %s null); also AD=%.3f p=%.4f, KS p=%.4f, rejection-count p=%.4f",
                                  fisherCombined, uniformityPValue, calibrated ? "resampled" : "theoretical",
                                  andersonDarling, andersonDarlingPValue, kolmogorovSmirnovPValue, rejectionRatePValue));
            if (calibrated == false) {
                out.add("The theoretical null assumes the facts are independent and each test exact; both are optimistic, so this verdict rejects correct graphs more often than it should. Use withParametricBootstrap for a calibrated one.");
            }
            // The verdict branches are checked in order. A contradiction is reported even when
            // power is low, because rejecting independences needs no power to mean something.
            if (contradicted(0.05d)) {
                out.add("VERDICT: the data contradicts this graph - it asserts independences that are not there."
                        + (hasPower() ? "" : " (The test also detected few of the dependences this graph asserts, which happens when a graph has edges the data does not support.)"));
            } else if (hasPower() == false) {
                out.add("VERDICT: inconclusive. The test rejected too few of the dependences the graph asserts, so it is not sensitive enough on this data for its failure to reject the independences to mean anything.");
            } else if (isConsistentWithData(0.05d)) {
                out.add("VERDICT: the data raises no objection to this graph. Other graphs in the same equivalence class would score the same.");
            } else {
                out.add("VERDICT: inconclusive - the data neither supports nor contradicts this graph at the level asked for.");
            }
            return out;
        }

        /**
         * One line per worst fact, naming the assertions most in conflict with the data.
         *
         * @param limit how many to list
         * @param names the variable names
         */
        public List<String> describeWorst(final int limit, final List<String> names) {
            final List<String> out = new ArrayList<String>();
            for (final Tested t : worstFacts(limit)) {
                out.add(String.format("%-50s p=%.5f", t.getFact().describe(names), t.getPValue()));
            }
            return out;
        }

        @Override
        public String toString() {
            return String.join(System.lineSeparator(), describe());
        }
    }

    /** Extracts the p-values, for callers that want to combine or inspect them themselves. */
    public static double[] pValuesOf(final List<Tested> tests) {
        final double[] p = new double[tests.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = tests.get(i).getPValue();
        }
        // The copy is redundant but harmless: the returned array is always new and not shared.
        return Arrays.copyOf(p, p.length);
    }

}
