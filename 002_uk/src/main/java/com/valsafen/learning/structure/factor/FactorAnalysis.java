/*
 * Fits Gaussian factor models to a table whose missing cells are NaN. The constructor first
 * computes column means and population standard deviations over non-missing cells. It then groups
 * rows by missingness pattern into standardised sums and cross-products and builds a pairwise
 * correlation matrix; em and accumulate only read these. exploratory and clustered build starting
 * loadings, a loading mask and unique variances, then call em, which alternates accumulate (E-step
 * per pattern) with masked regressions (M-step) until the per-row log-likelihood settles. Each fit
 * is then rotated (exploratory only), relabelled by orient, and given a parameter count before
 * finish is called.
 */
package com.valsafen.learning.structure.factor;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;
import cern.colt.matrix.linalg.SingularValueDecomposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Factor analysis fitted by expectation-maximisation on data with missing values.
 *
 * <p>The observed variables are standardised by their column means and standard
 * deviations before fitting. Structure is expressed as a binary mask over the
 * loading matrix, so the same machinery performs exploratory analysis (every
 * entry free) and confirmatory factor analysis over a cluster partition (one
 * free entry per observed variable).
 *
 * <p>Missing entries are integrated out with the closed-form Gaussian
 * conditional expectations of the joint normal model over observed variables
 * and factors. Rows sharing the same set of observed columns are grouped into
 * patterns, so each is reduced to linear algebra over its observed block.
 */
public final class FactorAnalysis {

    /**
     * Tags a fit so em knows whether to restandardise the factors after each M-step; only
     * clustered triggers that step.
     */
    public enum Structure { exploratory, clustered }

    /** Floor placed on unique (noise) variances for Heywood control. */
    public static final double PSI_FLOOR = 1.0e-3;
    /**
     * Default iteration cap and stopping threshold used by the one-argument constructor; the
     * threshold applies to the change in log-likelihood per row, not in total.
     */
    public static final int DEFAULT_MAX_ITERATIONS = 3000;
    public static final double DEFAULT_TOLERANCE = 1.0e-8;
    public static final int DEFAULT_MAX_FACTORS = 8;

    /**
     * Constant term of the Gaussian log density, added once per observed cell in accumulate.
     */
    private static final double LOG_2PI = Math.log(2.0d * Math.PI);

    /** A group of rows that share the same observed-column indicator vector. */
    private static final class Pattern {
        final int[] observed;       // observed column indices
        final int[] missing;        // missing column indices
        int count;                  // number of rows sharing the pattern
        /**
         * Per-position sum of the standardised observed values over the pattern's rows, aligned
         * with observed, so sum[a] belongs to column observed[a].
         */
        final double[] sum;
        /**
         * Sum over the pattern's rows of z·zᵀ for the standardised observed values; with sum and
         * count this is all the E-step needs from the raw rows.
         */
        final double[][] cross;

        Pattern(int[] observed, int[] missing) {
            this.observed = observed;
            this.missing = missing;
            this.sum = new double[observed.length];
            this.cross = new double[observed.length][observed.length];
        }
    }

    private final FactorData data;
    private final int maxIterations;
    private final double tolerance;

    private final double[] columnMean;
    private final double[] columnSd;
    private final List<Pattern> patterns;
    private final double[][] correlation;

    public FactorAnalysis(FactorData data) {
        this(data, DEFAULT_MAX_ITERATIONS, DEFAULT_TOLERANCE);
    }

    /**
     * Standardisation must finish before groupPatterns and pairwiseCorrelation run, because
     * groupPatterns reads columnMean and columnSd to build its sums.
     */
    public FactorAnalysis(FactorData data, int maxIterations, double tolerance) {
        this.data = data;
        this.maxIterations = maxIterations;
        this.tolerance = tolerance;
        int p = data.columns();
        this.columnMean = new double[p];
        this.columnSd = new double[p];
        for (int j = 0; j < p; j++) {
            double sum = 0.0d;
            int n = 0;
            for (double[] row : data.rows()) {
                if (!Double.isNaN(row[j])) {
                    sum += row[j];
                    n++;
                }
            }
            // Mean over the non-missing cells of column j only, so each column uses its own count
            // n.
            columnMean[j] = sum / n;
            double ss = 0.0d;
            for (double[] row : data.rows()) {
                if (!Double.isNaN(row[j])) {
                    ss += (row[j] - columnMean[j]) * (row[j] - columnMean[j]);
                }
            }
            // Divides by n rather than n − 1, giving the population standard deviation; e.g.
            // values 1, 3 give mean 2 and sd 1.
            columnSd[j] = Math.sqrt(ss / n);
        }
        // Pattern statistics are built once here and reused by every fit, so repeated calls to
        // exploratory or clustered do not rescan the rows.
        this.patterns = groupPatterns();
        this.correlation = pairwiseCorrelation();
    }

    /** Identifiable factor counts up to {@code max}: {@code (p-k)^2 - (p+k) >= 0}. */
    public static List<Integer> identifiableCounts(int columns, int max) {
        // Tests every k from 0 to max independently; for columns = 6 and max = 8 the value (6−k)²
        // − (6+k) is 30, 18, 8, 0 for k = 0..3 and negative for k = 4..8, giving [0, 1, 2, 3].
        List<Integer> counts = new ArrayList<>();
        for (int k = 0; k <= max; k++) {
            if ((columns - k) * (columns - k) - (columns + k) >= 0) {
                counts.add(k);
            }
        }
        return counts;
    }

    /**
     * Largest factor count for which the model is identifiable: {@code (p-k)^2 - (p+k) >= 0}.
     */
    public static int identifiabilityLimit(int columns) {
        // Steps k up while the next count still satisfies the bound; for columns = 6, k = 3 gives
        // 9 − 9 = 0 and k = 4 gives 4 − 10 < 0, so the result is 3.
        int k = 0;
        while ((columns - k - 1) * (columns - k - 1) - (columns + k + 1) >= 0) {
            k++;
        }
        return k;
    }

    /** Fits an unstructured (exploratory) factor model with {@code k} factors. */
    public FactorFit exploratory(int k) {
        int p = data.columns();
        double[][] lambda = new double[p][k];
        double[] psi = new double[p];
        // Starting loadings are the top-k principal axes of the pairwise correlation matrix, and
        // each unique variance starts as one minus the communality, since the standardised
        // diagonal is one; it is kept at or above 0.1 so the first implied covariance has a
        // positive diagonal.
        if (k > 0) {
            double[][] start = topEigen(correlation, k);
            for (int j = 0; j < p; j++) {
                double h2 = 0.0d;
                for (int f = 0; f < k; f++) {
                    lambda[j][f] = start[j][f];
                    h2 += lambda[j][f] * lambda[j][f];
                }
                psi[j] = Math.max(1.0d - h2, 0.1d);
            }
        } else {
            // With no factors the model is diagonal, so lambda has zero columns and every unique
            // variance starts at the standardised variance of one.
            Arrays.fill(psi, 1.0d);
        }
        // An all-true mask lets every variable load on every factor, so the M-step regresses each
        // variable on all k factors.
        boolean[][] mask = new boolean[p][k];
        for (boolean[] row : mask) {
            Arrays.fill(row, true);
        }
        FactorFit fit = em(Structure.exploratory, lambda, identity(k), psi, mask, null);
        // Rotation is only applied from two factors up; a single factor has no rotational freedom.
        if (k >= 2) {
            fit.lambda = varimax(fit.lambda);
        }
        orient(fit);
        // Counts p·k loadings, p intercepts and p unique variances, less k(k−1)/2 for the
        // rotational indeterminacy; e.g. p = 6, k = 2 gives 12 + 6 − 1 + 6 = 23.
        fit.parameters = p * k + p - k * (k - 1) / 2 + p;
        fit.finish(data.rows().size());
        return fit;
    }

    /**
     * Fits a confirmatory model whose mask lets each variable load only on the
     * factor of its cluster. Factor variances are held at one and the factor
     * correlations are estimated, giving {@code k(k-1)/2} free correlations.
     */
    public FactorFit clustered(int[] assignment) {
        int p = data.columns();
        // Labels are made dense before use, so k is the number of distinct clusters and each label
        // indexes a loading column.
        int[] relabelled = relabel(assignment);
        // An empty assignment yields max −1 and so k = 0.
        int k = Arrays.stream(relabelled).max().orElse(-1) + 1;
        double[][] lambda = new double[p][k];
        boolean[][] mask = new boolean[p][k];
        for (int j = 0; j < p; j++) {
            mask[j][relabelled[j]] = true;
            // Each variable starts with a single loading of 0.7 on its own factor and unique
            // variance 0.5; the mask keeps all other loadings at zero throughout em.
            lambda[j][relabelled[j]] = 0.7d;
        }
        double[] psi = new double[p];
        Arrays.fill(psi, 0.5d);
        FactorFit fit = em(Structure.clustered, lambda, identity(k), psi, mask, relabelled);
        orient(fit);
        // Counts one free loading per variable, p intercepts, k(k−1)/2 factor correlations and p
        // unique variances; e.g. p = 6, k = 2 gives 6 + 6 + 1 + 6 = 19.
        fit.parameters = p + p + k * (k - 1) / 2 + p;
        fit.finish(data.rows().size());
        return fit;
    }

    /** The cluster assignment decoded from an exploratory solution's dominant loadings. */
    public static int[] clustersOf(FactorFit exploratory) {
        int[] assignment = new int[exploratory.lambda.length];
        for (int j = 0; j < assignment.length; j++) {
            int argmax = 0;
            // Picks the factor with the largest absolute loading; strict comparison resolves ties
            // to the lower factor index, and with zero factors every variable gets 0.
            for (int f = 1; f < exploratory.factors; f++) {
                if (Math.abs(exploratory.lambda[j][f]) > Math.abs(exploratory.lambda[j][argmax])) {
                    argmax = f;
                }
            }
            assignment[j] = argmax;
        }
        return assignment;
    }

    /**
     * Mean loading complexity over the variables: per variable, the squared sum of
     * squared loadings over the sum of fourth powers. It reads 1 for an item
     * loading on a single factor and {@code k} for one spread evenly over
     * {@code k} factors, and is indifferent to the loading scale. Returns NaN for
     * an empty loading matrix.
     */
    public static double complexity(double[][] lambda) {
        if (lambda.length == 0 || lambda[0].length == 0) {
            return Double.NaN;
        }
        double total = 0.0d;
        for (double[] row : lambda) {
            double s2 = 0.0d;
            double s4 = 0.0d;
            for (double l : row) {
                s2 += l * l;
                s4 += l * l * l * l;
            }
            // The 1e-12 floor keeps an all-zero row from dividing by zero. Example: row (0.6, 0.8)
            // has s2 = 1 and s4 = 0.5392, giving about 1.855; row (0.7, 0) gives 0.2401 / 0.2401 =
            // 1.
            total += (s2 * s2) / Math.max(s4, 1.0e-12d);
        }
        return total / lambda.length;
    }

    /** Exploratory fits for every identifiable factor count up to {@code maxFactors}. */
    public Map<Integer, FactorFit> exploratoryPath(int maxFactors) {
        // Insertion order is kept, so iterating the map visits the factor counts in increasing
        // order.
        Map<Integer, FactorFit> fits = new LinkedHashMap<>();
        for (int k : identifiableCounts(data.columns(), maxFactors)) {
            fits.put(k, exploratory(k));
        }
        return fits;
    }

    /** Column means among non-missing values. */
    public double[] getColumnMean() {
        // Array clones return copies, so callers cannot alter the statistics used by later fits.
        return columnMean.clone();
    }

    /** Column standard deviations among non-missing values. */
    public double[] getColumnSd() {
        return columnSd.clone();
    }

    /** Number of missingness patterns, the unit over which the fit loops. */
    public int getPatternCount() {
        return patterns.size();
    }

    private List<Pattern> groupPatterns() {
        int p = data.columns();
        Map<String, Pattern> byKey = new LinkedHashMap<>();
        for (double[] row : data.rows()) {
            // The key holds one character per column, '1' where the cell is present and '0' where
            // it is NaN, so rows with equal keys share one Pattern.
            StringBuilder key = new StringBuilder(p);
            List<Integer> obs = new ArrayList<>();
            List<Integer> mis = new ArrayList<>();
            for (int j = 0; j < p; j++) {
                boolean seen = !Double.isNaN(row[j]);
                key.append(seen ? '1' : '0');
                (seen ? obs : mis).add(j);
            }
            // Rows with no observed cell carry no information and are dropped; they are therefore
            // not counted in rows or observedCells.
            if (obs.isEmpty()) {
                continue;
            }
            // The observed and missing index arrays are only built for the first row of a pattern;
            // later rows reuse them and just add to the totals.
            Pattern pattern = byKey.computeIfAbsent(key.toString(),
                    k -> new Pattern(obs.stream().mapToInt(Integer::intValue).toArray(),
                            mis.stream().mapToInt(Integer::intValue).toArray()));
            double[] z = new double[pattern.observed.length];
            for (int a = 0; a < z.length; a++) {
                int j = pattern.observed[a];
                // Standardised with the column statistics, so all patterns work on the same scale.
                z[a] = (row[j] - columnMean[j]) / columnSd[j];
            }
            pattern.count++;
            for (int a = 0; a < z.length; a++) {
                pattern.sum[a] += z[a];
                for (int b = 0; b < z.length; b++) {
                    pattern.cross[a][b] += z[a] * z[b];
                }
            }
        }
        return new ArrayList<>(byKey.values());
    }

    /**
     * Expectation-maximisation over the patterns, estimating the intercepts, the
     * loading matrix and the unique variances. For a clustered model the factors
     * are restandardised after each step, so their means are absorbed into the
     * intercepts and phi stays a correlation matrix.
     */
    private FactorFit em(Structure structure, double[][] lambda, double[][] phi,
            double[] psi, boolean[][] mask, int[] assignment) {
        int p = data.columns();
        int k = phi.length;
        // Sufficient statistics are kept over the stacked vector w = [p variables; k factors];
        // index p + f is factor f.
        int w = p + k;
        double[] mu = new double[p];
        double previous = Double.NaN;
        double logLik = Double.NaN;
        int iteration = 0;
        boolean converged = false;
        // Total number of rows that have at least one observed cell, the divisor for all per-row
        // averages.
        int rows = 0;
        for (Pattern pattern : patterns) {
            rows += pattern.count;
        }
        for (iteration = 1; iteration <= maxIterations; iteration++) {
            double[] sumW = new double[w];
            double[][] sumWW = new double[w][w];
            // Sigma and lambda·phi are recomputed from the current parameters at the start of each
            // iteration, before any pattern is visited.
            double[][] sigma = impliedCovariance(lambda, phi, psi);
            double[][] lambdaPhi = multiply(lambda, phi);
            logLik = 0.0d;
            for (Pattern pattern : patterns) {
                logLik += accumulate(pattern, mu, sigma, lambdaPhi, phi, sumW, sumWW);
            }
            // The log-likelihood is evaluated at the parameters entering this iteration. On
            // convergence the loop breaks before the M-step, so the returned parameters are the
            // ones that produced logLik.
            double perRow = logLik / rows;
            if (!Double.isNaN(previous) && Math.abs(perRow - previous) < tolerance) {
                converged = true;
                break;
            }
            previous = perRow;

            // M-step: regress each observed variable on the factors its mask admits.
            for (int j = 0; j < p; j++) {
                List<Integer> allowed = new ArrayList<>();
                for (int f = 0; f < k; f++) {
                    if (mask[j][f]) {
                        allowed.add(f);
                    }
                }
                // Design matrix columns are an intercept followed by the admitted factors, so
                // beta[0] becomes the intercept and beta[a + 1] the loading on allowed.get(a).
                int m = allowed.size() + 1;
                double[][] xx = new double[m][m];
                double[] xy = new double[m];
                // Builds XᵀX and Xᵀy from the expected statistics: the intercept column sums to
                // rows, its cross with factor f is the expected factor sum, and factor crosses
                // come from sumWW.
                xx[0][0] = rows;
                xy[0] = sumW[j];
                for (int a = 0; a < allowed.size(); a++) {
                    int fa = p + allowed.get(a);
                    xx[0][a + 1] = sumW[fa];
                    xx[a + 1][0] = sumW[fa];
                    xy[a + 1] = sumWW[fa][j];
                    for (int b = 0; b < allowed.size(); b++) {
                        xx[a + 1][b + 1] = sumWW[fa][p + allowed.get(b)];
                    }
                }
                double[] beta = Matrices.solveSpd(xx, xy);
                mu[j] = beta[0];
                // Loadings outside the mask are reset to zero, which keeps the structure exact for
                // clustered fits.
                Arrays.fill(lambda[j], 0.0d);
                for (int a = 0; a < allowed.size(); a++) {
                    lambda[j][allowed.get(a)] = beta[a + 1];
                }
                // Residual sum of squares expanded as yᵀy − 2βᵀXᵀy + βᵀXᵀXβ, all from expected
                // statistics.
                double residual = sumWW[j][j];
                for (int a = 0; a < m; a++) {
                    residual -= 2.0d * beta[a] * xy[a];
                    for (int b = 0; b < m; b++) {
                        residual += beta[a] * xx[a][b] * beta[b];
                    }
                }
                // Dividing by rows gives the per-row residual variance; the PSI_FLOOR bound stops
                // a unique variance from collapsing to zero.
                psi[j] = Math.max(residual / rows, PSI_FLOOR);
            }

            // Rescales the factors to mean zero and variance one. Writing x = μ + λf and f = mf +
            // sd·f′ moves λ·mf into the intercept and multiplies λ by sd; e.g. μ = 0.1, λ = 0.6,
            // mf = 0.2, sd = 1.5 gives μ = 0.22 and λ = 0.9.
            if (structure == Structure.clustered && k > 0) {
                double[] mf = new double[k];
                double[][] cf = new double[k][k];
                for (int a = 0; a < k; a++) {
                    mf[a] = sumW[p + a] / rows;
                }
                for (int a = 0; a < k; a++) {
                    for (int b = 0; b < k; b++) {
                        // Expected factor covariance: the second moment per row minus the product
                        // of means.
                        cf[a][b] = sumWW[p + a][p + b] / rows - mf[a] * mf[b];
                    }
                }
                double[] sd = new double[k];
                for (int a = 0; a < k; a++) {
                    // The 1e-12 floor keeps a degenerate factor from giving a zero sd, which is
                    // later a divisor.
                    sd[a] = Math.sqrt(Math.max(cf[a][a], 1.0e-12d));
                }
                for (int j = 0; j < p; j++) {
                    for (int a = 0; a < k; a++) {
                        mu[j] += lambda[j][a] * mf[a];
                    }
                    for (int a = 0; a < k; a++) {
                        lambda[j][a] *= sd[a];
                    }
                }
                for (int a = 0; a < k; a++) {
                    for (int b = 0; b < k; b++) {
                        // Phi becomes the factor correlation matrix, so its diagonal stays at one
                        // as the clustered parameter count assumes.
                        phi[a][b] = (a == b) ? 1.0d : cf[a][b] / (sd[a] * sd[b]);
                    }
                }
            }
        }

        FactorFit fit = new FactorFit(structure);
        fit.factors = k;
        fit.columns = p;
        fit.lambda = lambda;
        fit.phi = phi;
        fit.psi = psi;
        fit.muStandardised = mu;
        fit.columnMean = columnMean.clone();
        fit.columnSd = columnSd.clone();
        fit.assignment = assignment;
        // When the loop runs out, iteration ends one past maxIterations, so it is capped here.
        fit.iterations = Math.min(iteration, maxIterations);
        fit.converged = converged;
        fit.rows = rows;
        // Fit arrays are the ones em updated in place, so the arrays passed in by the caller end
        // up inside the fit.
        fit.observedCells = observedCells();
        // Likelihood of the raw data: subtract the standardisation Jacobian.
        double jacobian = 0.0d;
        for (Pattern pattern : patterns) {
            for (int j : pattern.observed) {
                jacobian += pattern.count * Math.log(columnSd[j]);
            }
        }
        fit.logLikelihood = logLik - jacobian;
        return fit;
    }

    /**
     * E-step for one pattern: returns the pattern's log-likelihood and adds its
     * sufficient statistics, integrating over the missing variables and factors.
     */
    private double accumulate(Pattern pattern, double[] mu, double[][] sigma,
            double[][] lambdaPhi, double[][] phi, double[] sumW, double[][] sumWW) {
        int p = mu.length;
        int k = phi.length;
        int[] o = pattern.observed;
        int[] m = pattern.missing;
        int no = o.length;
        // U stacks the pattern's missing variables followed by all k factors; nu is its length.
        int nu = m.length + k;
        int c = pattern.count;

        double[][] soo = new double[no][no];
        for (int a = 0; a < no; a++) {
            for (int b = 0; b < no; b++) {
                soo[a][b] = sigma[o[a]][o[b]];
            }
        }
        // The observed block of the implied covariance is factored once per pattern; its inverse
        // serves both the regression coefficients and the quadratic form.
        Matrices.Cholesky chol = Matrices.cholesky(soo);
        double[][] inv = chol.inverse();

        // Cov(U, O) = [missing; factors] against the observed columns.
        double[][] cuo = new double[nu][no];
        for (int a = 0; a < m.length; a++) {
            for (int b = 0; b < no; b++) {
                cuo[a][b] = sigma[m[a]][o[b]];
            }
        }
        for (int a = 0; a < k; a++) {
            for (int b = 0; b < no; b++) {
                // The covariance between factor a and observed variable j is row j of lambda·phi,
                // since Cov(x, f) = λφ.
                cuo[m.length + a][b] = lambdaPhi[o[b]][a];
            }
        }

        // Regression coefficients of U on the observed block, Cov(U,O)·Σ_oo⁻¹, which give E[U | o]
        // = μ_U + beta·(o − μ_o).
        double[][] beta = multiply(cuo, inv);

        // Conditional covariance of U = [missing; factors] given the observed block.
        double[][] cu = new double[nu][nu];
        for (int a = 0; a < nu; a++) {
            for (int b = 0; b < nu; b++) {
                double prior;
                if (a < m.length && b < m.length) {
                    prior = sigma[m[a]][m[b]];
                } else if (a < m.length) {
                    prior = lambdaPhi[m[a]][b - m.length];
                } else if (b < m.length) {
                    prior = lambdaPhi[m[b]][a - m.length];
                } else {
                    prior = phi[a - m.length][b - m.length];
                }
                // Conditional covariance is the prior covariance minus beta·Cov(O,U), the same for
                // every row in the pattern.
                double reduction = 0.0d;
                for (int t = 0; t < no; t++) {
                    reduction += beta[a][t] * cuo[b][t];
                }
                cu[a][b] = prior - reduction;
            }
        }

        double[] sd = new double[no];
        double[][] sdd = new double[no][no];
        for (int a = 0; a < no; a++) {
            // sd is Σ(o − μ_o) over the pattern's rows, built from the stored sums rather than the
            // rows themselves.
            sd[a] = pattern.sum[a] - c * mu[o[a]];
        }
        for (int a = 0; a < no; a++) {
            for (int b = 0; b < no; b++) {
                // sdd is Σ(o − μ_o)(o − μ_o)ᵀ, expanded into cross − sum·μᵀ − μ·sumᵀ + c·μμᵀ.
                sdd[a][b] = pattern.cross[a][b]
                        - pattern.sum[a] * mu[o[b]]
                        - mu[o[a]] * pattern.sum[b]
                        + c * mu[o[a]] * mu[o[b]];
            }
        }

        // Factor entries stay zero because the factors have mean zero in the model; only missing
        // variables take their intercepts.
        double[] muU = new double[nu];
        for (int a = 0; a < m.length; a++) {
            muU[a] = mu[m[a]];
        }
        double[] bsd = multiply(beta, sd);
        double[][] bsddb = multiply(multiply(beta, sdd), transpose(beta));

        // Maps each position in U back to its index in w, so missing variables land on their
        // column and factor a on p + a.
        int[] uIndex = new int[nu];
        for (int a = 0; a < m.length; a++) {
            uIndex[a] = m[a];
        }
        for (int a = 0; a < k; a++) {
            uIndex[m.length + a] = p + a;
        }

        // Sufficient statistics over w = [variables; factors]; the observed
        // variables contribute their data sums directly.
        for (int a = 0; a < no; a++) {
            sumW[o[a]] += pattern.sum[a];
            for (int b = 0; b < no; b++) {
                sumWW[o[a]][o[b]] += pattern.cross[a][b];
            }
        }
        // Summing E[U | o] over c rows gives c·μ_U + beta·sd, and summing E[UUᵀ | o] adds the
        // outer products of the conditional means plus c copies of the conditional covariance.
        for (int a = 0; a < nu; a++) {
            double ew = c * muU[a] + bsd[a];
            sumW[uIndex[a]] += ew;
            for (int b = 0; b < nu; b++) {
                sumWW[uIndex[a]][uIndex[b]] += c * muU[a] * muU[b]
                        + muU[a] * bsd[b] + bsd[a] * muU[b]
                        + bsddb[a][b] + c * cu[a][b];
            }
        }
        // Cross terms between the observed columns and the unobserved block.
        double[][] syd = new double[no][no];
        for (int a = 0; a < no; a++) {
            for (int b = 0; b < no; b++) {
                // syd is Σ o(o − μ_o)ᵀ, so syd·betaᵀ plus sum·μ_Uᵀ gives Σ o·E[U | o]ᵀ; it is
                // written to both triangles to keep sumWW symmetric.
                syd[a][b] = pattern.cross[a][b] - pattern.sum[a] * mu[o[b]];
            }
        }
        double[][] sydb = multiply(syd, transpose(beta));
        for (int a = 0; a < no; a++) {
            for (int b = 0; b < nu; b++) {
                double v = pattern.sum[a] * muU[b] + sydb[a][b];
                sumWW[o[a]][uIndex[b]] += v;
                sumWW[uIndex[b]][o[a]] += v;
            }
        }

        // trace(Σ_oo⁻¹·sdd) equals the sum over the pattern's rows of the quadratic form (o −
        // μ_o)ᵀΣ_oo⁻¹(o − μ_o).
        double trace = 0.0d;
        for (int a = 0; a < no; a++) {
            for (int b = 0; b < no; b++) {
                trace += inv[a][b] * sdd[b][a];
            }
        }
        // Gaussian log density summed over c rows: each adds no·log 2π and the log-determinant
        // term from chol, while the quadratic forms enter once through the trace.
        return -0.5d * c * (no * LOG_2PI + chol.logDeterminant()) - 0.5d * trace;
    }

    /**
     * Varimax rotation (Kaiser), returning {@code lambda * T}. The rotation is
     * orthogonal.
     */
    static double[][] varimax(double[][] lambda) {
        int p = lambda.length;
        // Reads the factor count from the first row, so the loading matrix needs at least one row.
        int k = lambda[0].length;
        double[][] rotation = identity(k);
        double d = 0.0d;
        // Each pass recomputes the rotation from the unrotated lambda, so rotation is always the
        // full rotation, not an increment.
        for (int iteration = 0; iteration < 200; iteration++) {
            double[][] l = multiply(lambda, rotation);
            double[] colSq = new double[k];
            for (double[] row : l) {
                for (int j = 0; j < k; j++) {
                    colSq[j] += row[j] * row[j];
                }
            }
            double[][] target = new double[p][k];
            for (int i = 0; i < p; i++) {
                for (int j = 0; j < k; j++) {
                    // Varimax gradient target: cubed loadings minus each loading times its
                    // column's mean squared loading.
                    target[i][j] = l[i][j] * l[i][j] * l[i][j]
                            - l[i][j] * colSq[j] / p;
                }
            }
            double[][] b = multiply(transpose(lambda), target);
            SingularValueDecomposition svd = new SingularValueDecomposition(
                    new DenseDoubleMatrix2D(b));
            double[][] u = svd.getU().toArray();
            double[][] v = svd.getV().toArray();
            // U·Vᵀ from the SVD of Λᵀ·target is the orthogonal matrix closest to that product, so
            // the rotation stays orthogonal.
            rotation = multiply(u, transpose(v));
            double dNew = 0.0d;
            for (double s : svd.getSingularValues()) {
                dNew += s;
            }
            // Stops when the sum of singular values rises by less than a relative 1e-9, or after
            // 200 passes.
            if (dNew < d * (1.0d + 1.0e-9d)) {
                break;
            }
            d = dNew;
        }
        return multiply(lambda, rotation);
    }

    /**
     * Fixes the arbitrary signs of a loading solution: each factor is flipped so
     * its dominant loading is positive, the columns are then ordered by decreasing
     * sum of squared loadings, and both the loadings and the factor correlations
     * are permuted to match. Flipping a factor's sign negates its loading column
     * and the matching rows and columns of phi, leaving the implied covariance
     * unchanged, so this is a pure labelling step.
     */
    static void orient(FactorFit fit) {
        int k = fit.factors;
        if (k == 0) {
            return;
        }
        double[][] lambda = fit.lambda;
        double[] sign = new double[k];
        double[] explained = new double[k];
        for (int f = 0; f < k; f++) {
            // The dominant loading is the first one with the largest absolute value in the
            // factor's column; its sign decides the flip.
            int top = 0;
            for (int j = 1; j < lambda.length; j++) {
                if (Math.abs(lambda[j][f]) > Math.abs(lambda[top][f])) {
                    top = j;
                }
            }
            sign[f] = lambda[top][f] < 0.0d ? -1.0d : 1.0d;
            for (double[] row : lambda) {
                explained[f] += row[f] * row[f];
            }
        }
        Integer[] order = new Integer[k];
        for (int f = 0; f < k; f++) {
            order[f] = f;
        }
        // Arrays.sort on objects is stable, so factors with equal explained variance keep their
        // original order.
        Arrays.sort(order, (a, b) -> Double.compare(explained[b], explained[a]));
        int[] position = new int[k];
        for (int f = 0; f < k; f++) {
            // position inverts order: with explained = [0.5, 2.0, 1.1], order is [1, 2, 0] and
            // position is [2, 0, 1].
            position[order[f]] = f;
        }
        double[][] newLambda = new double[lambda.length][k];
        for (int j = 0; j < lambda.length; j++) {
            for (int f = 0; f < k; f++) {
                // New column f is old column order[f] times its sign; psi needs no change because
                // it is indexed by variable.
                newLambda[j][f] = sign[order[f]] * lambda[j][order[f]];
            }
        }
        double[][] newPhi = new double[k][k];
        for (int a = 0; a < k; a++) {
            for (int b = 0; b < k; b++) {
                newPhi[a][b] = sign[order[a]] * sign[order[b]] * fit.phi[order[a]][order[b]];
            }
        }
        fit.lambda = newLambda;
        fit.phi = newPhi;
        if (fit.assignment != null) {
            int[] relabelled = new int[fit.assignment.length];
            for (int j = 0; j < relabelled.length; j++) {
                // Cluster labels follow their factors through the permutation, so assignment[j]
                // still names variable j's loading column.
                relabelled[j] = position[fit.assignment[j]];
            }
            fit.assignment = relabelled;
        }
    }

    private static int[] relabel(int[] assignment) {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        int[] out = new int[assignment.length];
        // Labels are ranked by value, so {5, 2, 5, 9} becomes {1, 0, 1, 2}; gaps and negative
        // labels disappear.
        int[] sorted = Arrays.stream(assignment).distinct().sorted().toArray();
        for (int label : sorted) {
            map.put(label, map.size());
        }
        for (int j = 0; j < out.length; j++) {
            out[j] = map.get(assignment[j]);
        }
        return out;
    }

    private int observedCells() {
        int cells = 0;
        for (Pattern pattern : patterns) {
            // Counts every observed cell over the grouped rows, rows with no observed cell
            // excluded.
            cells += pattern.count * pattern.observed.length;
        }
        return cells;
    }

    private double[][] pairwiseCorrelation() {
        int p = data.columns();
        double[][] r = new double[p][p];
        for (int a = 0; a < p; a++) {
            r[a][a] = 1.0d;
            // Each pair uses only rows where both cells are present, with means taken over those
            // rows, so different pairs may rest on different rows.
            for (int b = a + 1; b < p; b++) {
                double sab = 0.0d;
                double saa = 0.0d;
                double sbb = 0.0d;
                double ma = 0.0d;
                double mb = 0.0d;
                int n = 0;
                for (double[] row : data.rows()) {
                    if (!Double.isNaN(row[a]) && !Double.isNaN(row[b])) {
                        ma += row[a];
                        mb += row[b];
                        n++;
                    }
                }
                // With fewer than two shared rows the pair keeps correlation zero.
                if (n < 2) {
                    continue;
                }
                ma /= n;
                mb /= n;
                for (double[] row : data.rows()) {
                    if (!Double.isNaN(row[a]) && !Double.isNaN(row[b])) {
                        sab += (row[a] - ma) * (row[b] - mb);
                        saa += (row[a] - ma) * (row[a] - ma);
                        sbb += (row[b] - mb) * (row[b] - mb);
                    }
                }
                // A constant column over the shared rows also yields zero instead of dividing by
                // zero.
                double v = (saa > 0.0d && sbb > 0.0d) ? sab / Math.sqrt(saa * sbb) : 0.0d;
                r[a][b] = v;
                r[b][a] = v;
            }
        }
        return r;
    }

    /** Top-{@code k} eigenvectors of a symmetric matrix, scaled by sqrt(eigenvalue). */
    private static double[][] topEigen(double[][] symmetric, int k) {
        EigenvalueDecomposition eig = new EigenvalueDecomposition(
                new DenseDoubleMatrix2D(symmetric));
        double[] values = eig.getRealEigenvalues().toArray();
        DoubleMatrix2D vectors = eig.getV();
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(values[b], values[a]));
        double[][] out = new double[symmetric.length][k];
        for (int f = 0; f < k; f++) {
            // Eigenvalues below 1e-6, including negative ones that pairwise correlation can
            // produce, are raised to 1e-6 before the square root so the scale stays real.
            double scale = Math.sqrt(Math.max(values[order[f]], 1.0e-6d));
            for (int j = 0; j < symmetric.length; j++) {
                out[j][f] = vectors.get(j, order[f]) * scale;
            }
        }
        return out;
    }

    /**
     * Σ = Λ·Φ·Λᵀ + diag(ψ), the covariance implied for the standardised variables.
     */
    static double[][] impliedCovariance(double[][] lambda, double[][] phi, double[] psi) {
        int p = lambda.length;
        double[][] lp = multiply(lambda, phi);
        double[][] sigma = new double[p][p];
        for (int a = 0; a < p; a++) {
            for (int b = 0; b < p; b++) {
                double v = 0.0d;
                for (int f = 0; f < phi.length; f++) {
                    v += lp[a][f] * lambda[b][f];
                }
                sigma[a][b] = v + (a == b ? psi[a] : 0.0d);
            }
        }
        return sigma;
    }

    static double[][] identity(int n) {
        double[][] id = new double[n][n];
        for (int i = 0; i < n; i++) {
            id[i][i] = 1.0d;
        }
        return id;
    }

    /**
     * The inner dimension is taken from b's row count; zero entries of a are skipped, which saves
     * work on masked loadings and stacked zero blocks.
     */
    static double[][] multiply(double[][] a, double[][] b) {
        int n = a.length;
        int m = b.length == 0 ? 0 : b[0].length;
        int inner = b.length;
        double[][] out = new double[n][m];
        for (int i = 0; i < n; i++) {
            for (int t = 0; t < inner; t++) {
                double v = a[i][t];
                if (v == 0.0d) {
                    continue;
                }
                for (int j = 0; j < m; j++) {
                    out[i][j] += v * b[t][j];
                }
            }
        }
        return out;
    }

    /**
     * Length of x sets the inner dimension, so each row of a must be at least that long.
     */
    static double[] multiply(double[][] a, double[] x) {
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            double v = 0.0d;
            for (int j = 0; j < x.length; j++) {
                v += a[i][j] * x[j];
            }
            out[i] = v;
        }
        return out;
    }

    static double[][] transpose(double[][] a) {
        int n = a.length;
        // An empty input gives an empty result; otherwise the first row's length sets the column
        // count.
        int m = n == 0 ? 0 : a[0].length;
        double[][] out = new double[m][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                out[j][i] = a[i][j];
            }
        }
        return out;
    }
}
