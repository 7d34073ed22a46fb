package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * FAST ADJACENCY SKEWNESS(FASK).
 *
 * <p>Only suitable for continuous data. The adjacencies come from a PC search
 * with Fisher-z tests; each adjacent pair is then oriented by comparing two
 * directed correlation estimates on positively skewed columns, unless prior
 * knowledge fixes the direction.</p>
 *
 * <pre>
 *   if cxx - cyy &gt;= 0  -&gt;  X --&gt; Y
 *   otherwise          -&gt;  X &lt;-- Y
 * </pre>
 *
 * <p>Pairs whose estimates are too close to call, and pairs that look like
 * two-cycles, are reported separately after each search.</p>
 */
public class FaskSearch {

    /**
     * The default orientation threshold.
     */
    public static final double DEFAULT_ORIENTATION_THRESHOLD = 0.0;

    /**
     * The default per-pair level of the two-cycle test.
     */
    public static final double DEFAULT_TWO_CYCLE_ALPHA = 0.05;

    /**
     * The default size of the equivalence band: how far apart the Fisher-z transforms of the two
     * directed estimates may sit and still be declared equal.
     */
    public static final double DEFAULT_TWO_CYCLE_EQUIVALENCE_BAND = 0.1;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private double alpha = 0.05;
    private int maxDepth = 3;
    private double orientationThreshold = DEFAULT_ORIENTATION_THRESHOLD;
    private double twoCycleAlpha = DEFAULT_TWO_CYCLE_ALPHA;
    private double twoCycleEquivalenceBand = DEFAULT_TWO_CYCLE_EQUIVALENCE_BAND;
    private final Set<String> twoCycles = new LinkedHashSet<>();
    private final Set<String> undecidedPairs = new LinkedHashSet<>();

    /**
     * Builds a FASK search over a continuous data set.
     *
     * @param data the data to search over; every variable must be continuous
     * @throws IllegalArgumentException if any variable is categorical
     */
    public FaskSearch(MixedDataset data) {
        this(data, Knowledge.none(data.getVariableCount()));
    }

    /**
     * Builds a FASK search over a continuous data set with prior knowledge.
     *
     * @param data the data to search over; every variable must be continuous
     * @param knowledge prior knowledge, or {@code null} for none
     * @throws IllegalArgumentException if any variable is categorical
     */
    public FaskSearch(MixedDataset data, Knowledge knowledge) {
        // The error names every categorical variable at once, not only the first.
        if (!data.isAllContinuous()) {
            StringBuilder offenders = new StringBuilder();
            for (int v = 0; v < data.getVariableCount(); v++) {
                if (data.isDiscrete(v)) {
                    offenders.append(offenders.length() == 0 ? "" : ", ")
                        .append(data.getVariableName(v));
                }
            }
            throw new IllegalArgumentException(
                "FASK needs every variable continuous; these are"
                + " categorical: " + offenders);
        }
        this.data = data;
        this.knowledge = knowledge == null
            ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /**
     * @param alpha the significance level for the skeleton search
     * @return this search
     */
    public FaskSearch withAlpha(double alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * @param maxDepth the largest size of the conditioning set
     * @return this search
     */
    public FaskSearch withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    /**
     * Sets the difference between the two directed estimates at or below
     * which a pair is reported as undecided. The pair is still oriented.
     *
     * @param orientationThreshold the absolute difference; its sign is ignored
     * @return this search
     */
    public FaskSearch withOrientationThreshold(double orientationThreshold) {
        this.orientationThreshold = Math.abs(orientationThreshold);
        return this;
    }

    /**
     * Sets the significance level of the two-cycle test. It is applied per adjacent pair, not
     * across all of them.
     *
     * @param twoCycleAlpha the per-pair level
     * @return this search
     */
    public FaskSearch withTwoCycleAlpha(double twoCycleAlpha) {
        this.twoCycleAlpha = twoCycleAlpha;
        return this;
    }

    /**
     * Sets the size of the equivalence band. A pair is reported as a 2-cycle only when the
     * Fisher-z transforms of the two directed estimates, widened by their confidence margin,
     * differ by less than this amount.
     *
     * @param band the largest difference still counted as a tie; its sign is ignored
     * @return this search
     */
    public FaskSearch withTwoCycleEquivalenceBand(double band) {
        this.twoCycleEquivalenceBand = Math.abs(band);
        return this;
    }

    /**
     * <p>The pairs detected as 2-cycles by the most recent {@link #search()},
     * as {@code "X <-> Y"} labels.</p>
     *
     * <p>The returned graph still holds each of these pairs as a single
     * directed edge.</p>
     *
     * @return the pairs, as labels, in the order they were found
     */
    public Set<String> getTwoCycles() {
        return new LinkedHashSet<>(twoCycles);
    }

    /**
     * <p>The adjacent pairs from the most recent {@link #search()} whose two
     * directed estimates were no further apart than the orientation threshold.
     * They are still oriented in the returned graph.</p>
     *
     * @return the undecided pairs, as labels
     */
    public Set<String> getUndecidedPairs() {
        return new LinkedHashSet<>(undecidedPairs);
    }

    /**
     * Runs the search.
     *
     * @return the graph with every adjacent pair directed
     */
    public CausalGraph search() {
        // Both diagnostics belong to this run only, so they start empty.
        twoCycles.clear();
        undecidedPairs.clear();
        int p = data.getVariableCount();
        // The adjacencies come from PC with Fisher-z tests.
        CausalGraph skeleton = new PcSearch(
            new FisherZTest(data, alpha), knowledge)
            .withMaxDepth(maxDepth).search();

        // Make each column positively skewed before comparing directions.
        double[][] columns = new double[p][];
        // Skewness is fixed once per column here, so every pair compares the same transformed
        // columns.
        for (int v = 0; v < p; v++) {
            columns[v] = PairwiseOrientation.positivelySkewed(
                data.getContinuousColumn(v));
        }

        CausalGraph graph = new CausalGraph(data.getVariableNames());
        for (int x = 0; x < p; x++) {
            for (int y = x + 1; y < p; y++) {
                // Only pairs adjacent in the PC skeleton receive an edge. Each unordered pair is
                // visited once because y starts above x.
                if (!skeleton.isAdjacent(x, y)) {
                    continue;
                }
                orientPair(graph, columns, x, y);
            }
        }
        return graph;
    }

    private void orientPair(CausalGraph graph, double[][] columns,
            int x, int y) {
        String nameX = data.getVariableName(x);
        String nameY = data.getVariableName(y);
        // Knowledge is checked before the data. A required edge or the opposite forbidden edge
        // fixes the direction, and such pairs never appear in either diagnostic set.
        if (knowledge.isRequired(x, y) || knowledge.isForbidden(y, x)) {
            graph.addDirected(x, y);
            return;
        }
        if (knowledge.isRequired(y, x) || knowledge.isForbidden(x, y)) {
            graph.addDirected(y, x);
            return;
        }
        double[] leftRight = PairwiseOrientation.leftRightCorrelations(
            columns[x], columns[y]);
        double cxx = leftRight[0];
        double cyy = leftRight[1];
        double margin = cxx - cyy;
        // Undecided pairs are only reported. They still fall through to the orientation below.
        if (Math.abs(margin) <= orientationThreshold) {
            undecidedPairs.add(nameX + " -- " + nameY);
        }
        if (isTwoCycle(columns[x], columns[y], cxx, cyy)) {
            twoCycles.add(nameX + " <-> " + nameY);
        }
        // A margin of exactly zero orients x --> y, which matches cxx - cyy >= 0 in the class
        // comment.
        if (margin >= 0.0) {
            graph.addDirected(x, y);
        } else {
            graph.addDirected(y, x);
        }
    }

    /**
     * Tests whether a pair looks like a two-cycle.
     *
     * <p>{@code C = |z(cxx) - z(cyy)|}, the absolute difference of two Fisher-z
     * transforms, with standard error {@code se = sqrt(1/(nx-3) + 1/(ny-3))},
     * where {@code nx} and {@code ny} count the positive values of each column.
     * The pair is reported when</p>
     * <pre>
     *   C  +  z_alpha * se  &lt;  band
     * </pre>
     * <p>where {@code z_alpha} is the two-sided standard normal critical value.
     * Pairs with fewer than ten positive values on either side are never
     * reported.</p>
     */
    private boolean isTwoCycle(double[] x, double[] y,
            double cxx, double cyy) {
        int nx = countPositive(x);
        int ny = countPositive(y);
        // Requiring ten positive values also keeps nx - 3 and ny - 3 positive, so the standard
        // error below is finite.
        if (nx < 10 || ny < 10) {
            return false;
        }
        // Estimates near zero or of opposite sign are not treated as a two-cycle.
        if (Math.abs(cxx) < 0.1 || Math.abs(cyy) < 0.1
                || Math.signum(cxx) != Math.signum(cyy)) {
            return false;
        }
        double difference = Math.abs(fisherZ(cxx) - fisherZ(cyy));
        double se = Math.sqrt(1.0 / (nx - 3.0) + 1.0 / (ny - 3.0));
        if (se <= 0.0) {
            return false;
        }
        // z_alpha is chosen so that its two-sided normal p-value is alpha.
        double critical = criticalValue(twoCycleAlpha);
        // The widened difference must still fit inside the band, so this is an equivalence test:
        // the estimates must be shown close, not merely not shown different.
        return difference + critical * se
            < twoCycleEquivalenceBand;
    }

    /**
     * Inverts {@link Statistics#twoSidedNormalPValue} by bisection on [0, 10].
     */
    private static double criticalValue(double alpha) {
        double low = 0.0;
        double high = 10.0;
        // The p-value falls as z grows. Sixty halvings of a width-10 interval reach double
        // precision, and any alpha below the p-value at 10 returns about 10.
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (low + high);
            if (Statistics.twoSidedNormalPValue(mid) > alpha) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return 0.5 * (low + high);
    }

    private static int countPositive(double[] x) {
        int n = 0;
        for (double v : x) {
            if (v > 0.0) {
                n++;
            }
        }
        return n;
    }

    private static double fisherZ(double r) {
        // The clamp keeps the log finite when an estimate is exactly plus or minus 1.
        double clamped = Math.max(-0.999999, Math.min(0.999999, r));
        return 0.5 * Math.log((1.0 + clamped) / (1.0 - clamped));
    }

    /**
     * @return the variable names, in column order
     */
    public List<String> getVariableNames() {
        return new ArrayList<>(data.getVariableNames());
    }

    @Override
    public String toString() {
        return "FASK(variables=" + data.getVariableCount()
            + ", alpha=" + alpha + ")";
    }
}
