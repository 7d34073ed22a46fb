package uk.co.weltevik.minerva.model.hypothesis;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The classical statistics behind the hypothesis tests. No dependencies: the distributions are built
 * on the regularised incomplete gamma and beta functions and a Lanczos log-gamma, the exact tests on
 * log-binomial sums.
 */
public final class ClassicalTests {

  /** The test statistic, its degrees of freedom (or NaN), and the p-value. */
  public static final class Result {

    public final double statistic;

    public final double df;

    public final double p;

    /** The smallest expected count the statistic used (NaN where it is not a count test). */
    public final double minExpected;

    Result(double statistic, double df, double p, double minExpected) {

      this.statistic = statistic;
      this.df = df;
      this.p = p;
      this.minExpected = minExpected;
    }
  }

  private ClassicalTests() {
  }

  /**
   * Pearson chi-square test that several binomial proportions are equal. Supply trials and successes
   * per group; groups with no trials are left out.
   */
  public static Result chiSquareHomogeneity(double[] trials, double[] successes) {

    int k = trials.length;
    double n = 0, x = 0;

    for (int j = 0; j < k; j++) {
      n += trials[j];
      x += successes[j];
    }

    // Pooled success rate over all groups; with no trials at all n is 0 and pHat is NaN.
    double pHat = x / n;
    double statistic = 0;
    double minExpected = Double.POSITIVE_INFINITY;
    int cells = 0;

    for (int j = 0; j < k; j++) {
      // Groups with no trials are excluded both from the statistic and from the cell count behind
      // the degrees of freedom.
      if (trials[j] <= 0) {
        continue;
      }
      cells++;
      double expSuccess = trials[j] * pHat;
      double expFailure = trials[j] * (1 - pHat);
      minExpected = Math.min(minExpected, Math.min(expSuccess, expFailure));

      if (expSuccess > 0) {
        statistic += sq(successes[j] - expSuccess) / expSuccess;
      }

      if (expFailure > 0) {
        statistic += sq((trials[j] - successes[j]) - expFailure) / expFailure;
      }
    }

    // With one usable group df is 0 and no p-value is given.
    double df = cells - 1;
    return new Result(statistic, df, df > 0 ? chiSquareUpper(statistic, df) : Double.NaN, minExpected);
  }

  /**
   * Pearson goodness of fit: do these counts look as if drawn from the stated shares (uniform if
   * none). Classes with a zero expectation add nothing to the statistic.
   */
  public static Result chiSquareGoodnessOfFit(double[] counts, double[] expectedShares) {

    int k = counts.length;
    double n = 0;

    for (double c : counts) {
      n += c;
    }

    double shareSum = 0;

    if (expectedShares != null) {
      for (double s : expectedShares) {
        shareSum += s;
      }
    }

    double statistic = 0;
    double minExpected = Double.POSITIVE_INFINITY;

    for (int i = 0; i < k; i++) {
      // Shares are normalised by their sum, so they need not add to 1; with null shares each class
      // expects n/k.
      double expected = n * (expectedShares == null ? 1.0 / k : expectedShares[i] / shareSum);
      minExpected = Math.min(minExpected, expected);

      if (expected > 0) {
        statistic += sq(counts[i] - expected) / expected;
      }
    }

    return new Result(statistic, k - 1.0, chiSquareUpper(statistic, k - 1.0), minExpected);
  }

  /** Two-sided z test that two binomial proportions are equal (pooled standard error). */
  public static Result twoProportionZ(double trials1, double successes1, double trials2, double successes2) {

    double pooled = (successes1 + successes2) / (trials1 + trials2);
    double se = Math.sqrt(pooled * (1 - pooled) * (1.0 / trials1 + 1.0 / trials2));
    // With se zero (all successes or all failures) z is taken as 0 and p as 1 instead of dividing
    // by zero.
    double z = se == 0 ? 0 : (successes1 / trials1 - successes2 / trials2) / se;
    double minExpected = Math.min(Math.min(trials1 * pooled, trials1 * (1 - pooled)), Math.min(trials2 * pooled, trials2 * (1 - pooled)));
    return new Result(z, Double.NaN, se == 0 ? 1.0 : normalTwoSided(z), minExpected);
  }

  /**
   * Fisher exact test for a 2x2 table | a b | / | c d | : the probability, under independence, of a
   * table at least this unlikely.
   */
  public static Result fisherExact(long a, long b, long c, long d) {

    long row1 = a + b;
    long row2 = c + d;
    long col1 = a + c;
    long n = row1 + row2;
    // The feasible range of the top-left cell given fixed margins; outside it a count would be
    // negative.
    long aLow = Math.max(0, col1 - row2);
    long aHigh = Math.min(row1, col1);
    double logDenominator = logChoose(n, col1);
    double pObserved = Math.exp(logChoose(row1, a) + logChoose(row2, col1 - a) - logDenominator);
    double p = 0;

    for (long a2 = aLow; a2 <= aHigh; a2++) {
      double pTable = Math.exp(logChoose(row1, a2) + logChoose(row2, col1 - a2) - logDenominator);

      // Tables whose probability ties with the observed one must count, and the relative slack of
      // 1e-7 stops rounding in the log sums from dropping an exact tie.
      if (pTable <= pObserved * (1 + 1e-7)) {
        p += pTable;
      }
    }

    // Expected cell counts under independence, row total times column total over n; the smallest
    // indicates whether an approximate test would have been adequate.
    double minExpected = Math.min(Math.min((double) row1 * col1 / n, (double) row1 * (n - col1) / n), Math.min((double) row2 * col1 / n, (double) row2 * (n - col1) / n));
    // Summed floating probabilities can slightly exceed 1, hence the clamp.
    return new Result(Double.NaN, Double.NaN, Math.min(1, p), minExpected);
  }

  /**
   * Do these counts share one rate over their (relative) exposures -- a chi-square test of equal
   * rates. Rows with no exposure are left out.
   */
  public static Result poissonHomogeneity(double[] events, double[] exposure) {

    int k = events.length;
    double totalEvents = 0;
    double totalExposure = 0;

    for (int j = 0; j < k; j++) {
      // Totals use only rows with positive exposure so excluded rows do not dilute the pooled
      // rate.
      if (exposure[j] > 0) {
        totalEvents += events[j];
        totalExposure += exposure[j];
      }
    }

    double statistic = 0;
    double minExpected = Double.POSITIVE_INFINITY;
    int cells = 0;

    for (int j = 0; j < k; j++) {
      if (exposure[j] <= 0) {
        continue;
      }
      cells++;
      double expected = totalEvents * exposure[j] / totalExposure;
      minExpected = Math.min(minExpected, expected);

      if (expected > 0) {
        statistic += sq(events[j] - expected) / expected;
      }
    }

    double df = cells - 1;
    return new Result(statistic, df, df > 0 ? chiSquareUpper(statistic, df) : Double.NaN, minExpected);
  }

  /**
   * Exact test for two Poisson rates: conditional on the total events, the tails of the binomial
   * split with r = t1/(t1+t2).
   */
  public static Result poissonRatesExact(long events1, double exposure1, long events2, double exposure2) {

    long total = events1 + events2;
    // Under equal rates each event falls in group one with probability
    // exposure1/(exposure1+exposure2); for exposures 2 and 3 that is 0.4.
    double ratio = exposure1 / (exposure1 + exposure2);

    if (total == 0) {
      return new Result(Double.NaN, Double.NaN, 1, 0);
    }

    double pObserved = Math.exp(logBinom(total, events1, ratio));
    double p = 0;

    // Two-sided by summing every split no more probable than the observed one.
    for (long k = 0; k <= total; k++) {
      double pk = Math.exp(logBinom(total, k, ratio));

      if (pk <= pObserved * (1 + 1e-7)) {
        p += pk;
      }
    }

    // Reported as the statistic; NaN when it would divide by zero.
    double rateRatio = (events2 == 0 || exposure1 == 0) ? Double.NaN : (events1 / exposure1) / (events2 / exposure2);
    return new Result(rateRatio, Double.NaN, Math.min(1, p), Math.min(total * ratio, total * (1 - ratio)));
  }

  private static double logBinom(long n, long k, double ratio) {

    // Handles the ends 0 and 1, where log would give -infinity times zero; then only the certain
    // count has probability 1.
    double a = ratio <= 0 ? (k == 0 ? 0 : Double.NEGATIVE_INFINITY) : k * Math.log(ratio);
    double b = ratio >= 1 ? ((n - k) == 0 ? 0 : Double.NEGATIVE_INFINITY) : (n - k) * Math.log1p(-ratio);
    return logChoose(n, k) + a + b;
  }

  /** Holm step-down adjusted p-values. */
  public static double[] holm(double[] p) {

    int m = p.length;
    Integer[] order = new Integer[m];

    for (int i = 0; i < m; i++) {
      order[i] = i;
    }

    // Indices sorted by ascending p so each p-value keeps its original slot in the output.
    Arrays.sort(order, (a, b) -> Double.compare(p[a], p[b]));
    double[] adj = new double[m];
    double running = 0;

    for (int rank = 0; rank < m; rank++) {
      int i = order[rank];
      // The k-th smallest p is multiplied by m - k (k from 0), capped at 1, and the running
      // maximum keeps the adjusted values monotone. For p = 0.01, 0.04, 0.03 with m = 3: 0.03,
      // then 0.06, then max(0.06, 0.04) = 0.06.
      running = Math.max(running, Math.min(1.0, (m - rank) * p[i]));
      adj[i] = running;
    }

    return adj;
  }

  // ----------------------------------------------------------------------------------------
  // Distribution machinery.
  // ----------------------------------------------------------------------------------------

  /** Upper tail of the chi-square distribution. */
  public static double chiSquareUpper(double x, double df) {

    if (x <= 0) {
      return 1;
    }

    return gammaQ(df / 2.0, x / 2.0);
  }

  /** Upper tail of the standard normal. */
  public static double normalUpper(double z) {

    // The square of a standard normal is chi-square on one degree of freedom, so both tails
    // together are Q(1/2, z^2/2); half of that is one tail. For z = 0, Q is 1 and p is 0.5.
    double p = 0.5 * gammaQ(0.5, z * z / 2.0);
    return z >= 0 ? p : 1 - p;
  }

  /** Two-sided tail of the standard normal. */
  public static double normalTwoSided(double z) {

    return gammaQ(0.5, z * z / 2.0);
  }

  /** Regularised upper incomplete gamma (series / continued fraction). */
  static double gammaQ(double a, double x) {

    if (x <= 0) {
      return 1;
    }

    // Below a + 1 the lower-tail series converges fast and the continued fraction slowly; above it
    // the reverse, so the split keeps both branches within the 1000-step cap.
    if (x < a + 1) {
      // Series for the lower tail; return one minus it.
      double sum = 1.0 / a, term = sum, aa = a;

      for (int i = 0; i < 1000; i++) {
        aa += 1;
        term *= x / aa;
        sum += term;

        if (Math.abs(term) < Math.abs(sum) * 1e-15) {
          break;
        }
      }

      // The result is one minus the lower tail, so for x just under a + 1 with large a it loses
      // relative accuracy in very small upper tails.
      return 1 - sum * Math.exp(-x + a * Math.log(x) - logGamma(a));
    }

    // Modified Lentz continued fraction for the upper tail.
    double b = x + 1 - a, c = 9.999999999999999E299, d = 1.0 / b, h = d;

    for (int i = 1; i < 1000; i++) {
      double an = -i * (i - a);
      b += 2;
      d = an * d + b;

      // Lentz's guard: a denominator that cancels to zero is nudged to a tiny value instead of
      // producing an infinity or NaN.
      if (Math.abs(d) < 1e-300) {
        d = 1e-300;
      }

      c = b + an / c;

      if (Math.abs(c) < 1e-300) {
        c = 1e-300;
      }

      d = 1 / d;
      double del = d * c;
      h *= del;

      if (Math.abs(del - 1) < 1e-15) {
        break;
      }
    }

    return Math.exp(-x + a * Math.log(x) - logGamma(a)) * h;
  }

  /** Upper tail of the F distribution. */
  public static double fUpper(double f, double df1, double df2) {

    if (!(f > 0)) {
      return 1;
    }

    // F > f maps to the beta variable df2/(df2 + df1 f) with the parameters swapped, so the upper
    // F tail is a lower incomplete-beta value; for f = 1, df1 = df2 = 2, x = 0.5 gives 0.5.
    return incBeta(df2 / 2.0, df1 / 2.0, df2 / (df2 + df1 * f));
  }

  /** Two-sided tail of Student-t. */
  public static double tTwoSided(double t, double df) {

    // With x = df/(df + t^2) this gives both tails at once; t = 0 gives x = 1 and p = 1.
    return incBeta(df / 2.0, 0.5, df / (df + t * t));
  }

  /** Regularised incomplete beta I_x(a, b) (the front factor is taken in logs). */
  static double incBeta(double a, double b, double x) {

    if (x <= 0) {
      return 0;
    }

    if (x >= 1) {
      return 1;
    }

    // Taken in logs so large a and b do not overflow the gamma functions before they cancel.
    double front = Math.exp(logGamma(a + b) - logGamma(a) - logGamma(b) + a * Math.log(x) + b * Math.log1p(-x));

    // The fraction converges quickly only for x below the mean-like point (a+1)/(a+b+2); above it
    // the symmetry I_x(a,b) = 1 - I_(1-x)(b,a) is used instead.
    if (x < (a + 1) / (a + b + 2)) {
      return front * betaCf(a, b, x) / a;
    }

    return 1 - front * betaCf(b, a, 1 - x) / b;
  }

  /** Continued fraction of the incomplete beta (modified Lentz). */
  private static double betaCf(double a, double b, double x) {

    double qab = a + b, qap = a + 1, qam = a - 1, c = 1, d = 1 - qab * x / qap;

    if (Math.abs(d) < 1e-300) {
      d = 1e-300;
    }

    d = 1 / d;
    double h = d;

    for (int m = 1; m < 1000; m++) {
      int m2 = 2 * m;
      double aa = m * (b - m) * x / ((qam + m2) * (a + m2));
      d = 1 + aa * d;

      if (Math.abs(d) < 1e-300) {
        d = 1e-300;
      }

      c = 1 + aa / c;

      if (Math.abs(c) < 1e-300) {
        c = 1e-300;
      }

      d = 1 / d;
      h *= d * c;
      aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2));
      d = 1 + aa * d;

      if (Math.abs(d) < 1e-300) {
        d = 1e-300;
      }

      c = 1 + aa / c;

      if (Math.abs(c) < 1e-300) {
        c = 1e-300;
      }

      d = 1 / d;
      double del = d * c;
      h *= del;

      if (Math.abs(del - 1) < 1e-15) {
        break;
      }
    }

    return h;
  }

  /** Log-gamma, Lanczos with the reflection formula below 0.5. */
  static double logGamma(double x) {

    // Reflection Gamma(x)Gamma(1-x) = pi/sin(pi x) keeps the Lanczos sum in its accurate range;
    // the absolute value means this returns log|Gamma| for negative non-integers.
    if (x < 0.5) {
      return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
    }

    double[] c = {
        0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313, -176.61502916214059,
        12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7
    };
    x -= 1;
    double a = c[0];
    // The shift 7.5 is g + 0.5 for the nine coefficients above; coefficients and shift must change
    // together.
    double t = x + 7.5;

    for (int i = 1; i < 9; i++) {
      a += c[i] / (x + i);
    }

    return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
  }

  /** Natural log of n-choose-k. */
  static double logChoose(long n, long k) {

    if (k < 0 || k > n) {
      return Double.NEGATIVE_INFINITY;
    }

    // Through log-gamma so large n does not overflow factorials; the result is a double
    // approximation, so exp of it is not an exact integer.
    return logGamma(n + 1.0) - logGamma(k + 1.0) - logGamma(n - k + 1.0);
  }

  /**
   * Cochran's Q: are several independent estimates alike, given their one-standard-error widths.
   * Inverse-variance weighted; Q is the weighted sum squared deviation from their own pooled
   * estimate, chi-square with one fewer degree of freedom than there are estimates.
   */
  public static Result cochranQ(double[] mean, double[] standardError) {

    double sumW = 0, sumWX = 0;

    for (int j = 0; j < mean.length; j++) {
      // Inverse-variance weight; a zero standard error makes it infinite and the pooled value NaN.
      double w = 1.0 / (standardError[j] * standardError[j]);
      sumW += w;
      sumWX += w * mean[j];
    }

    double pooled = sumWX / sumW;
    double statistic = 0;

    for (int j = 0; j < mean.length; j++) {
      statistic += sq(mean[j] - pooled) / (standardError[j] * standardError[j]);
    }

    double df = mean.length - 1;
    return new Result(statistic, df, df > 0 ? chiSquareUpper(statistic, df) : Double.NaN, Double.NaN);
  }

  /** Two independent estimates: how many standard errors they differ by, two-sided. */
  public static Result twoEstimatesZ(double mean1, double standardError1, double mean2, double standardError2) {

    double z = (mean1 - mean2) / Math.sqrt(standardError1 * standardError1 + standardError2 * standardError2);
    return new Result(z, Double.NaN, normalTwoSided(z), Double.NaN);
  }

  /** One-way ANOVA: equal group means, the F ratio and its tail. */
  public static Result oneWayAnova(double[][] groups) {

    int k = groups.length, n = 0;
    double grandSum = 0;

    for (double[] g : groups) {
      for (double x : g) {
        grandSum += x;
      }

      n += g.length;
    }

    double grandMean = grandSum / n, between = 0, within = 0;

    for (double[] g : groups) {
      double mean = 0;

      for (double x : g) {
        mean += x;
      }

      mean /= g.length;
      between += g.length * sq(mean - grandMean);

      for (double x : g) {
        within += sq(x - mean);
      }
    }

    double df1 = k - 1, df2 = n - k;
    double f = (between / df1) / (within / df2);
    // Needs at least two groups and more observations than groups; otherwise no p-value.
    return new Result(f, df1, (df2 > 0 && df1 > 0) ? fUpper(f, df1, df2) : Double.NaN, Double.NaN);
  }

  /** Welch's unequal-variance t for two means: t and the Welch-Satterthwaite degrees of freedom. */
  public static Result welchT(double[] x, double[] y) {

    double mx = 0, my = 0;

    for (double v : x) {
      mx += v;
    }

    for (double v : y) {
      my += v;
    }

    mx /= x.length;
    my /= y.length;
    double vx = 0, vy = 0;

    for (double v : x) {
      vx += sq(v - mx);
    }

    for (double v : y) {
      vy += sq(v - my);
    }

    vx /= (x.length - 1);
    vy /= (y.length - 1);
    double a = vx / x.length, b = vy / y.length;
    double t = (mx - my) / Math.sqrt(a + b);
    // Welch-Satterthwaite: with equal variances and sizes it reduces to n1 + n2 - 2.
    double df = sq(a + b) / (sq(a) / (x.length - 1) + sq(b) / (y.length - 1));
    return new Result(t, df, tTwoSided(t, df), Double.NaN);
  }

  /**
   * Log-rank test that k right-censored samples share one survival curve: observed against expected
   * failures at each distinct failure time, chi-square on k - 1 degrees of freedom.
   */
  public static Result logRank(double[][] time, boolean[][] failed) {

    int k = time.length;
    TreeSet<Double> failureTimes = new TreeSet<>();

    for (int g = 0; g < k; g++) {
      for (int i = 0; i < time[g].length; i++) {
        if (failed[g][i]) {
          failureTimes.add(time[g][i]);
        }
      }
    }

    double[] observed = new double[k];
    double[] expected = new double[k];
    double[][] covariance = new double[k][k];

    for (Double boxed : failureTimes) {
      double t = boxed;
      double[] atRisk = new double[k];
      double[] deaths = new double[k];
      double totalAtRisk = 0, totalDeaths = 0;

      for (int g = 0; g < k; g++) {
        for (int i = 0; i < time[g].length; i++) {
          // At risk at time t means still under observation at t, so those failing or censored
          // exactly at t are included.
          if (time[g][i] >= t) {
            atRisk[g] += 1;
          }

          if (failed[g][i] && time[g][i] == t) {
            deaths[g] += 1;
          }
        }

        totalAtRisk += atRisk[g];
        totalDeaths += deaths[g];
      }

      if (totalAtRisk <= 0) {
        continue;
      }

      for (int g = 0; g < k; g++) {
        observed[g] += deaths[g];
        expected[g] += totalDeaths * atRisk[g] / totalAtRisk;

        // The hypergeometric variance needs more than one at risk; with one left the factor would
        // divide by zero.
        if (totalAtRisk > 1) {
          for (int h = 0; h < k; h++) {
            covariance[g][h] += totalDeaths * (totalAtRisk - totalDeaths) / (totalAtRisk - 1) * atRisk[g] / totalAtRisk
                * ((g == h ? 1 : 0) - atRisk[h] / totalAtRisk);
          }
        }
      }
    }

    // The last group is dropped: the k deviations sum to zero.
    int m = k - 1;
    double[] u = new double[m];
    double[][] a = new double[m][m];

    for (int g = 0; g < m; g++) {
      u[g] = observed[g] - expected[g];

      for (int h = 0; h < m; h++) {
        a[g][h] = covariance[g][h];
      }
    }

    // Passed a copy because solve overwrites its right-hand side, and u is still needed for the
    // quadratic form.
    double[] solution = solve(a, u.clone());
    double statistic = 0;

    for (int g = 0; g < m; g++) {
      statistic += u[g] * solution[g];
    }

    double minExpected = Double.POSITIVE_INFINITY;

    for (double e : expected) {
      minExpected = Math.min(minExpected, e);
    }

    // A singular covariance leaves the solution NaN, and the p-value is then NaN as well.
    return new Result(statistic, m, (m > 0 && Double.isFinite(statistic)) ? chiSquareUpper(statistic, m) : Double.NaN, minExpected);
  }

  /** Gaussian elimination with partial pivoting; overwrites a and b, all NaN if singular. */
  private static double[] solve(double[][] a, double[] b) {

    int n = b.length;

    for (int col = 0; col < n; col++) {
      int pivot = col;

      for (int row = col + 1; row < n; row++) {
        if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
          pivot = row;
        }
      }

      // Near-zero pivot means the system is singular; all-NaN is returned so callers can test for
      // it.
      if (Math.abs(a[pivot][col]) < 1e-300) {
        double[] nan = new double[n];
        Arrays.fill(nan, Double.NaN);
        return nan;
      }

      double[] rowSwap = a[col];
      a[col] = a[pivot];
      a[pivot] = rowSwap;
      double bSwap = b[col];
      b[col] = b[pivot];
      b[pivot] = bSwap;

      for (int row = col + 1; row < n; row++) {
        double factor = a[row][col] / a[col][col];

        for (int j = col; j < n; j++) {
          a[row][j] -= factor * a[col][j];
        }

        b[row] -= factor * b[col];
      }
    }

    double[] x = new double[n];

    for (int row = n - 1; row >= 0; row--) {
      double s = b[row];

      for (int j = row + 1; j < n; j++) {
        s -= a[row][j] * x[j];
      }

      x[row] = s / a[row][row];
    }

    return x;
  }

  /**
   * Mid-ranks (1-based, ties averaged) of all values; tieSum[0] receives the sum of t^3 - t over
   * the tie groups.
   */
  private static double[] ranks(double[] all, double[] tieSum) {

    int n = all.length;
    Integer[] idx = new Integer[n];

    for (int i = 0; i < n; i++) {
      idx[i] = i;
    }

    Arrays.sort(idx, (x, y) -> Double.compare(all[x], all[y]));
    double[] rank = new double[n];
    double ties = 0;

    for (int i = 0, j; i < n; i = j + 1) {
      j = i;

      while (j + 1 < n && all[idx[j + 1]] == all[idx[i]]) {
        j++;
      }

      // Zero-based positions i..j averaged and shifted to 1-based; values tied at positions 2 and
      // 3 both get rank 3.5.
      double average = (i + j) / 2.0 + 1;

      for (int q = i; q <= j; q++) {
        rank[idx[q]] = average;
      }

      double t = j - i + 1;
      // t^3 - t is zero for an untied value, so only real ties add to the correction.
      ties += t * t * t - t;
    }

    tieSum[0] = ties;
    return rank;
  }

  /** Kruskal-Wallis H test that several groups come from one distribution, tie-corrected. */
  public static Result kruskalWallis(double[][] groups) {

    int n = 0;

    for (double[] g : groups) {
      n += g.length;
    }

    double[] all = new double[n];
    int pos = 0;

    for (double[] g : groups) {
      for (double v : g) {
        all[pos++] = v;
      }
    }

    double[] ties = new double[1];
    double[] rank = ranks(all, ties);
    double h = 0;
    pos = 0;

    for (double[] g : groups) {
      double rankSum = 0;

      for (int i = 0; i < g.length; i++) {
        rankSum += rank[pos++];
      }

      h += rankSum * rankSum / g.length;
    }

    h = 12.0 / (n * (n + 1.0)) * h - 3.0 * (n + 1);
    // Tie correction; when every value is equal it is 0 and no p-value is given.
    double correction = 1 - ties[0] / ((double) n * n * n - n);

    if (correction > 0) {
      h /= correction;
    }

    double df = groups.length - 1;
    return new Result(h, df, (correction > 0 && df > 0) ? chiSquareUpper(h, df) : Double.NaN, Double.NaN);
  }

  /** Two-sample Kolmogorov-Smirnov: the largest gap D between the empirical CDFs, asymptotic p. */
  public static Result kolmogorovSmirnov2(double[] a, double[] b) {

    double[] x = a.clone();
    double[] y = b.clone();
    Arrays.sort(x);
    Arrays.sort(y);
    int i = 0, j = 0;
    double d = 0;

    while (i < x.length && j < y.length) {
      double v = Math.min(x[i], y[j]);

      // All copies of the current smallest value are consumed in both samples before comparing, so
      // ties do not create spurious gaps.
      while (i < x.length && x[i] <= v) {
        i++;
      }

      while (j < y.length && y[j] <= v) {
        j++;
      }

      d = Math.max(d, Math.abs((double) i / x.length - (double) j / y.length));
    }

    double en = Math.sqrt((double) x.length * y.length / (x.length + y.length));
    // Stephens' small-sample adjustment of the Kolmogorov argument.
    double lambda = (en + 0.12 + 0.11 / en) * d;
    double p = 0, sign = 2, previous = 0;

    // Kolmogorov series, stopped once the terms become negligible.
    for (int k = 1; k <= 100; k++) {
      double term = sign * Math.exp(-2 * lambda * lambda * k * k);
      p += term;

      if (Math.abs(term) <= 0.001 * Math.abs(previous) || Math.abs(term) <= 1e-8 * p) {
        break;
      }

      sign = -sign;
      previous = term;
    }

    // For a tiny lambda the alternating series is unreliable, so p is set to 1.
    if (lambda < 1e-6) {
      p = 1;
    }

    return new Result(d, 0, Math.max(0, Math.min(1, p)), Double.NaN);
  }

  /** Mann-Whitney U for two samples: normal approximation, tie-corrected, with continuity correction. */
  public static Result mannWhitney(double[] a, double[] b) {

    int n1 = a.length, n2 = b.length, n = n1 + n2;
    double[] all = new double[n];
    System.arraycopy(a, 0, all, 0, n1);
    System.arraycopy(b, 0, all, n1, n2);
    double[] ties = new double[1];
    double[] rank = ranks(all, ties);
    double rankSum1 = 0;

    for (int i = 0; i < n1; i++) {
      rankSum1 += rank[i];
    }

    double u = rankSum1 - n1 * (n1 + 1) / 2.0;
    double mean = (double) n1 * n2 / 2.0;
    // Tie-corrected variance: n1 n2/12 times (n + 1 - sum(t^3 - t)/(n(n-1))).
    double variance = (double) n1 * n2 / 12.0 * (n + 1 - ties[0] / ((double) n * (n - 1)));
    // The 0.5 continuity correction can make z negative; the max with 0 then caps p at 1.
    double z = (Math.abs(u - mean) - 0.5) / Math.sqrt(variance);
    return new Result(u, Double.NaN, variance > 0 ? Math.min(1, 2 * normalUpper(Math.max(0, z))) : Double.NaN, Double.NaN);
  }

  /** Anderson-Darling test of normality (mean and deviation estimated), small-sample adjusted A*. */
  public static Result andersonDarlingNormal(double[] x) {

    int n = x.length;
    double mean = 0;

    for (double v : x) {
      mean += v;
    }

    mean /= n;
    double ss = 0;

    for (double v : x) {
      ss += sq(v - mean);
    }

    double sd = Math.sqrt(ss / (n - 1));
    double[] z = new double[n];

    for (int i = 0; i < n; i++) {
      z[i] = (x[i] - mean) / sd;
    }

    Arrays.sort(z);
    double s = 0;

    for (int i = 0; i < n; i++) {
      // Uses upper tails of -z and z, that is the lower CDF of z[i] and the survival of z[n-1-i],
      // avoiding 1 - p cancellation in the tails.
      s += (2 * i + 1) * (Math.log(normalUpper(-z[i])) + Math.log(normalUpper(z[n - 1 - i])));
    }

    double a2 = -n - s / n;
    double a = a2 * (1 + 0.75 / n + 2.25 / ((double) n * n));
    // Piecewise exponential approximations to the p-value of the adjusted statistic, chosen by its
    // range.
    double p = a >= 0.6 ? Math.exp(1.2937 - 5.709 * a + 0.0186 * a * a)
        : a > 0.34 ? Math.exp(0.9177 - 4.279 * a - 1.38 * a * a)
        : a > 0.2 ? 1 - Math.exp(-8.318 + 42.796 * a - 59.938 * a * a)
        : 1 - Math.exp(-13.436 + 101.14 * a - 223.73 * a * a);
    return new Result(a, Double.NaN, Math.max(0, Math.min(1, p)), Double.NaN);
  }

  /** Anderson-Darling test that the data are exponential (mean estimated). */
  public static Result andersonDarlingExponential(double[] x) {

    int n = x.length;
    double mean = 0;

    for (double v : x) {
      mean += v;
    }

    mean /= n;
    double[] sorted = x.clone();
    Arrays.sort(sorted);
    double sum = 0;

    for (int i = 0; i < n; i++) {
      // expm1 keeps log F accurate for small values, where 1 - exp(-x) would cancel.
      double logCdf = Math.log(-Math.expm1(-sorted[i] / mean));
      double logSurvival = -sorted[n - 1 - i] / mean;
      sum += (2 * i + 1) * (logCdf + logSurvival);
    }

    double a = (-n - sum / n) * (1 + 0.6 / n);
    double p = a < 0.26 ? 1 - Math.exp(-12.2204 + 67.459 * a - 110.3 * a * a)
        : a < 0.51 ? 1 - Math.exp(-6.1327 + 20.218 * a - 18.663 * a * a)
        : a < 0.95 ? Math.exp(0.9209 - 3.353 * a + 0.3 * a * a)
        : Math.exp(0.731 - 3.009 * a + 0.15 * a * a);
    return new Result(a, Double.NaN, Math.max(0, Math.min(1, p)), Double.NaN);
  }

  /** Poisson index of dispersion: sum of squared deviations over the mean, two-sided chi-square. */
  public static Result poissonDispersion(double[] x) {

    int n = x.length;
    double mean = 0;

    for (double v : x) {
      mean += v;
    }

    mean /= n;
    double d = 0;

    for (double v : x) {
      d += sq(v - mean);
    }

    // A zero mean gives NaN or infinity here; the p-value is then NaN through the mean > 0 check.
    d /= mean;
    double df = n - 1;
    return new Result(d, df,
        (mean > 0 && df > 0) ? Math.min(1, 2 * Math.min(chiSquareUpper(d, df), chiSquareLower(d, df))) : Double.NaN,
        Double.NaN);
  }

  /** Equal exponential rates across groups, from each group's total time and failure count. */
  public static Result equalExponentialRates(double[] totals, int[] counts) {

    return equalGrowthShape(totals, counts);
  }

  /** Two exponential rates compared by their F ratio. */
  public static Result twoExponentialRatesF(double sA, int nA, double sB, int nB) {

    return twoGrowthShapesF(sA, nA, sB, nB);
  }

  /** Likelihood-ratio test that several groups share one negative-binomial success chance. */
  public static Result equalNegBinChance(double[] stops, double[] others) {

    double totalStops = 0, totalOthers = 0, lr = 0;

    for (int i = 0; i < stops.length; i++) {
      totalStops += stops[i];
      totalOthers += others[i];
    }

    double pooled = totalStops / (totalStops + totalOthers);

    for (int i = 0; i < stops.length; i++) {
      double pGroup = stops[i] / (stops[i] + others[i]);

      if (stops[i] > 0) {
        lr += stops[i] * Math.log(pGroup / pooled);
      }

      if (others[i] > 0) {
        lr += others[i] * Math.log((1 - pGroup) / (1 - pooled));
      }
    }

    double statistic = Math.max(0, 2 * lr);
    double df = stops.length - 1;
    return new Result(statistic, df, chiSquareUpper(statistic, df), Double.NaN);
  }

  /**
   * Exact test for two negative-binomial chances: conditional on the total, the tail of the
   * observed split among all splits no more likely.
   */
  public static Result twoNegBinChancesExact(long sA, double rA, long sB, double rB) {

    long total = sA + sB;

    if (total == 0 || !(rA > 0) || !(rB > 0)) {
      return new Result(Double.NaN, Double.NaN, 1, Double.NaN);
    }

    // Sized by the total count, so total must fit in an int.
    double[] logF = new double[(int) total + 1];
    double max = Double.NEGATIVE_INFINITY;

    for (int k = 0; k <= total; k++) {
      logF[k] = logGamma(k + rA) - logGamma(rA) - logGamma(k + 1) + logGamma(total - k + rB) - logGamma(rB)
          - logGamma(total - k + 1L);
      max = Math.max(max, logF[k]);
    }

    double sum = 0, tail = 0;
    double observed = logF[(int) sA];

    for (int k = 0; k <= total; k++) {
      // Terms scaled by the largest one before exponentiation so neither underflows; the scale
      // cancels in tail/sum.
      double f = Math.exp(logF[k] - max);
      sum += f;

      // Tolerance of 1e-7 on the log scale keeps tied splits in the tail.
      if (logF[k] <= observed + 1e-7) {
        tail += f;
      }
    }

    double ratio = rA / (rA + sA) / (rB / (rB + sB));
    return new Result(ratio, Double.NaN, Math.min(1, tail / sum), Double.NaN);
  }

  /** Lower tail of the chi-square distribution. */
  public static double chiSquareLower(double x, double df) {

    return 1 - chiSquareUpper(x, df);
  }

  /** Two-sided chi-square test of no reliability growth: twice the summed log sums on 2n degrees of freedom. */
  public static Result noGrowthChiSquare(double[] logSums, int[] failures) {

    double s = 0;
    int n = 0;

    for (int j = 0; j < logSums.length; j++) {
      s += logSums[j];
      n += failures[j];
    }

    double statistic = 2 * s;
    double df = 2.0 * n;
    double p = n > 0 ? Math.min(1, 2 * Math.min(chiSquareUpper(statistic, df), chiSquareLower(statistic, df))) : Double.NaN;
    return new Result(statistic, df, p, Double.NaN);
  }

  /** Laplace trend test on failure times given as fractions of the observation window. */
  public static Result laplaceTrend(double[] fractions) {

    int n = fractions.length;
    double s = 0;

    for (double u : fractions) {
      s += u;
    }

    double z = (s - n / 2.0) / Math.sqrt(n / 12.0);
    return new Result(z, Double.NaN, n > 0 ? normalTwoSided(z) : Double.NaN, Double.NaN);
  }

  /** Likelihood-ratio test that several groups share one growth shape (failures over log sums). */
  public static Result equalGrowthShape(double[] logSums, int[] failures) {

    double s = 0;
    int n = 0;

    for (int j = 0; j < logSums.length; j++) {
      s += logSums[j];
      n += failures[j];
    }

    // Pooled shape: total failures over total log sums.
    double pooled = n / s;
    double lr = 0;

    for (int j = 0; j < logSums.length; j++) {
      // A group with zero failures contributes zero, the limit of x log x as x goes to 0.
      if (failures[j] > 0) {
        lr += 2 * failures[j] * Math.log(failures[j] / logSums[j] / pooled);
      }
    }

    double df = logSums.length - 1;
    return new Result(lr, df, df > 0 ? chiSquareUpper(lr, df) : Double.NaN, Double.NaN);
  }

  /** Two growth shapes compared by their ratio, F on (2 nB, 2 nA) degrees of freedom, two-sided. */
  public static Result twoGrowthShapesF(double sA, int nA, double sB, int nB) {

    double f = nA / sA / (nB / sB);
    // Degrees of freedom follow the counts: 2nB numerator, 2nA denominator.
    double df1 = 2.0 * nB, df2 = 2.0 * nA;
    double upper = fUpper(f, df1, df2);
    // Two-sided as twice the smaller tail, capped at 1.
    return new Result(f, Double.NaN, Math.min(1, 2 * Math.min(upper, 1 - upper)), Double.NaN);
  }

  private static double sq(double v) {
    return v * v;
  }
}
