package com.valsafen.learning.structure.causal;

import java.util.Arrays;
import java.util.List;

/**
 * Bayesian version of discrete independence checks. The posterior odds in
 * favour of independence are the product of the prior odds and the Bayes
 * factor {@code p(D | X indep Y | Z) / p(D | X dep Y | Z)}. The
 * {@code X dep Y} model treats each {@code Z} configuration as having its own
 * joint distribution over {@code X} and {@code Y}; the {@code X indep Y} model
 * uses a separate distribution for each variable in each {@code Z}
 * configuration. Dirichlet priors make both sets of parameters closed-form
 * marginal likelihoods, so no fitted model is required.
 *
 * <p>The Bayes factor is computed in a single pass over the distinct
 * conditioning configurations present in the data: unobserved configurations
 * contribute nothing to either model (their marginal likelihood is a ratio of
 * equal Gamma products), so the test costs O(rows) rather than the O(cells)
 * of materialising the level table.
 *
 * @see BdeuScore
 * @see GesSearch
 */
public class BayesianIndependenceTest implements IndependenceTest {

    /** the equivalent sample size used when none is given */
    public static final double DEFAULT_EQUIVALENT_SAMPLE_SIZE = 1.0;
    /** the default prior probability of independence */
    public static final double DEFAULT_PRIOR_INDEPENDENCE = 0.5;
    /** the default cutoff on the posterior probability of independence */
    public static final double DEFAULT_CUTOFF = 0.5;
    /** the minimum {@code coverage(Z)} before an independence verdict is trusted */
    public static final double MINIMUM_COVERAGE = 0.5;

    private final DiscreteDataset data;
    /** the equivalent sample size, spread over the cells of the {@code X dep Y} model */
    private final double equivalentSampleSize;
    /** the prior probability of independence */
    private final double priorIndependence;
    /** the required posterior probability for an independence verdict */
    private final double cutoff;

    public BayesianIndependenceTest(DiscreteDataset data) {
        this(data, DEFAULT_EQUIVALENT_SAMPLE_SIZE);
    }

    public BayesianIndependenceTest(DiscreteDataset data, double equivalentSampleSize) {
        this(data, equivalentSampleSize, DEFAULT_PRIOR_INDEPENDENCE, DEFAULT_CUTOFF);
    }

    public BayesianIndependenceTest(DiscreteDataset data, double equivalentSampleSize,
            double priorIndependence, double cutoff) {
        if (!(equivalentSampleSize > 0) || Double.isInfinite(equivalentSampleSize)) {
            throw new IllegalArgumentException(
                    "Equivalent sample size must be finite and positive, got " + equivalentSampleSize);
        }
        if (!(priorIndependence > 0 && priorIndependence < 1)) {
            throw new IllegalArgumentException(
                    "Prior probability of independence must be in (0, 1), got " + priorIndependence);
        }
        if (!(cutoff > 0 && cutoff < 1)) {
            throw new IllegalArgumentException(
                    "Cutoff on the posterior probability of independence must be in (0, 1), got " + cutoff);
        }
        this.data = data;
        this.equivalentSampleSize = equivalentSampleSize;
        this.priorIndependence = priorIndependence;
        this.cutoff = cutoff;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        Evidence evidence = evidence(x, y, conditioningSet);
        double posterior = posteriorIndependence(evidence.logBayesFactor, priorIndependence);
        // Compares log odds directly: posterior >= cutoff exactly when log BF >= logit(cutoff) -
        // logit(prior). With the defaults of 0.5 and 0.5 the threshold is 0.
        boolean independent = evidence.logBayesFactor
            >= logit(cutoff) - logit(priorIndependence);
        // the verdict is trusted once enough rows lie in dense strata
        return new Result(independent, posterior, evidence.coverage >= MINIMUM_COVERAGE,
                evidence.coverage);
    }

    /**
     * The log Bayes factor {@code log p(D | indep) - log p(D | dep)}.
     *
     * @return the log of the Bayes factor
     */
    public double logBayesFactor(int x, int y, int[] conditioningSet) {
        return evidence(x, y, conditioningSet).logBayesFactor;
    }

    /**
     * The posterior probability of independence from prior odds times Bayes
     * factor, computed stably on the log-odds scale.
     *
     * @return the probability of independence
     */
    public static double posteriorIndependence(double logBayesFactor, double priorIndependence) {
        double logOdds = logit(priorIndependence) + logBayesFactor;
        // Branching on the sign keeps exp from overflowing for large |logOdds|.
        if (logOdds >= 0) {
            return 1 / (1 + Math.exp(-logOdds));
        }
        double odds = Math.exp(logOdds);
        return odds / (1 + odds);
    }

    private static double logit(double probability) {
        // log1p keeps precision when the probability is near 0.
        return Math.log(probability) - Math.log1p(-probability);
    }

    static final class Evidence {
        final double logBayesFactor;
        /** the fraction of rows lying in a dense stratum, i.e. coverage(Z) */
        final double coverage;

        private Evidence(double logBayesFactor, double coverage) {
            this.logBayesFactor = logBayesFactor;
            this.coverage = coverage;
        }
    }

    /**
     * Both the Bayes factor and coverage(Z) fall out of one pass over the
     * distinct conditioning configurations of the present data. Strata with a
     * single row contribute exactly 0 to the Bayes factor (the two models'
     * lgamma terms cancel) and are skipped; coverage(Z) counts the rows in
     * strata holding at least {@code |states X| + |states Y|} rows.
     */
    Evidence evidence(int x, int y, int[] conditioningSet) {
        // Ordering the pair makes the test symmetric: (x, y) and (y, x) build the same table
        // orientation.
        int rowVariable = Math.min(x, y);
        int columnVariable = Math.max(x, y);
        // Drops x and y from Z if present; the union with an empty set is used for its result,
        // presumably sorted and deduplicated.
        int[] given = GesSearch.union(new int[0], GesSearch.difference(conditioningSet, new int[] {x, y}));
        int rows = data.getRowCount();
        // partition the rows by their conditioning configuration in one pass
        int[] rank = new int[rows];
        // Ranks are assumed dense in [0, observed), since they index start and next directly.
        int observed = data.rankConfigurations(given, rank);
        int[] start = new int[observed + 1];
        for (int r = 0; r < rows; r++) {
            // Counting sort: start holds the stratum sizes shifted by one, and the prefix sum
            // turns them into offsets.
            start[rank[r] + 1]++;
        }
        for (int s = 0; s < observed; s++) {
            start[s + 1] += start[s];
        }
        // A write cursor per stratum; start must stay intact for the bounds used later.
        int[] next = java.util.Arrays.copyOf(start, observed);
        int[] order = new int[rows];
        for (int r = 0; r < rows; r++) {
            order[next[rank[r]]++] = r;
        }
        int xStates = data.getStateCount(rowVariable);
        int yStates = data.getStateCount(columnVariable);
        double alpha = equivalentSampleSize;
        double alphaX = alpha / xStates;
        double alphaY = alpha / yStates;
        // BDeu split: the cell weight is alpha/(|X||Y|), so the cells sum to alpha, matching each
        // margin's total.
        double alphaCell = alphaX / yStates;
        double lgammaAlpha = BdeuScore.lgamma(alpha);
        double lgammaAlphaX = BdeuScore.lgamma(alphaX);
        double lgammaAlphaY = BdeuScore.lgamma(alphaY);
        double lgammaAlphaCell = BdeuScore.lgamma(alphaCell);
        // Example: binary X and ternary Y need at least 5 rows for a stratum to count as dense.
        int denseEnough = xStates + yStates;
        int[] xColumn = data.getColumn(rowVariable);
        int[] yColumn = data.getColumn(columnVariable);
        int[][] table = new int[xStates][yStates];
        int[] xMargin = new int[xStates];
        int[] yMargin = new int[yStates];
        double logDependence = 0;
        long rowsInDenseStrata = 0;
        for (int s = 0; s < observed; s++) {
            int stratumRows = start[s + 1] - start[s];
            if (stratumRows >= denseEnough) {
                // Density is tallied before the single-row skip, so a one-row stratum still counts
                // toward coverage when denseEnough is 1 or less.
                rowsInDenseStrata += stratumRows;
            }
            if (stratumRows == 1) {
                continue; // a single-row stratum contributes exactly 0
            }
            for (int[] tableRow : table) {
                java.util.Arrays.fill(tableRow, 0);
            }
            java.util.Arrays.fill(xMargin, 0);
            java.util.Arrays.fill(yMargin, 0);
            for (int i = start[s]; i < start[s + 1]; i++) {
                int r = order[i];
                table[xColumn[r]][yColumn[r]]++;
                xMargin[xColumn[r]]++;
                yMargin[yColumn[r]]++;
            }
            // log p(D | X dep Y) - log p(D | X indep Y), one (Z, X, Y) term each
            double term = BdeuScore.lgamma(alpha + stratumRows) - lgammaAlpha;
            for (int xi = 0; xi < xStates; xi++) {
                // Empty cells and margins give lgamma(a) - lgamma(a) = 0 and are skipped.
                if (xMargin[xi] > 0) {
                    term -= BdeuScore.lgamma(alphaX + xMargin[xi]) - lgammaAlphaX;
                }
                for (int yi = 0; yi < yStates; yi++) {
                    if (table[xi][yi] > 0) {
                        term += BdeuScore.lgamma(alphaCell + table[xi][yi]) - lgammaAlphaCell;
                    }
                }
            }
            for (int yi = 0; yi < yStates; yi++) {
                if (yMargin[yi] > 0) {
                    term -= BdeuScore.lgamma(alphaY + yMargin[yi]) - lgammaAlphaY;
                }
            }
            logDependence += term;
        }
        // log [p(D | indep) / p(D | dep)] = -term
        return new Evidence(-logDependence, (double) rowsInDenseStrata / rows);
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getSignificanceLevel() {
        // Returns the posterior cutoff under the interface's significance-level name.
        return cutoff;
    }

    public double getEquivalentSampleSize() {
        return equivalentSampleSize;
    }

    public double getPriorIndependence() {
        return priorIndependence;
    }

    public DiscreteDataset getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BayesianIndependenceTest(equivalentSampleSize=" + equivalentSampleSize
            + ", priorIndependence=" + priorIndependence + ", cutoff=" + cutoff + ")";
    }

}
