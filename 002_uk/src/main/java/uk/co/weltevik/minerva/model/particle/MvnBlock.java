package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.IntStream;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.hypothesis.MultivariateNormalExact;

/**
 * Multivariate normal with an unknown mean vector and an unknown
 * covariance matrix, learned jointly from rows of data and used to
 * predict a new row.
 *
 * <p>The normal-inverse-Wishart model cannot be split into per-variable
 * pieces, so a network holding a block is calculated as a whole in one
 * pass: every node on it must be the block or one of its parts.</p>
 *
 * <p>Evidence is accepted only as values on the row to predict; other
 * evidence is refused.</p>
 *
 * @see SeriesLikelihood
 */
public final class MvnBlock {

  /** The block node. */
  static final String BLOCK = "MultivariateNormal";
  /** Part: the mean of a chosen variable. */
  static final String MEAN = "MvnMean";
  /** Part: the standard deviation of a chosen variable. */
  static final String SD = "MvnSd";
  /** Part: the correlation between two chosen variables. */
  static final String CORR = "MvnCorrelation";
  /** Part: a value from the row to predict. */
  static final String PREDICT = "MvnPredict";
  /** Part distribution: Student-t about the mean. */
  static final String F_T = "MvnStudentT";
  /** Part distribution: scaled inverse-chi about the sd. */
  static final String F_SD = "MvnSd";
  /** Part distribution: the correlation on Fisher's scale. */
  static final String F_CORR = "MvnCorrelation";

  private MvnBlock() {
  }

  // ======================================================== detection

  /** True when some node in the network is a multivariate normal block. */
  static boolean has(ExtendedBN ebn) {
    for (Object o : ebn.getExtendedNodes())
      if (BLOCK.equals(SeriesLikelihood.functionName((ExtendedNode) o)))
        return true;
    return false;
  }

  /** Public view of {@link #has}. */
  public static boolean hasPublic(ExtendedBN ebn) {
    return has(ebn);
  }

  /** True when the name is one of a multivariate normal's own tokens. */
  static boolean isToken(String fn) {
    return BLOCK.equals(fn) || MEAN.equals(fn) || SD.equals(fn)
      || CORR.equals(fn) || PREDICT.equals(fn);
  }

  // ================================================== parsing and the prior

  /** The block's dimension, complete data rows and prior. */
  static final class Data {
    int d;
    double[][] rows;
    int dropped;
    double[] m0;
    double kappa0;
    double nu0;
    double[][] s0;
    boolean independent;
  }

  /**
   * Reads the block's constants: the number of variables, the data rows
   * (incomplete ones are dropped and counted) and the prior, falling back
   * to the default prior for any value not given. Refuses a prior that
   * cannot make the posterior proper.
   */
  static Data read(ExtendedNode block) {
    Map<String, Double> c = SeriesLikelihood.constants(block);
    Data out = new Data();

    Double dd = c.get("__d");
    if (dd == null) {
      // Without a "__d" constant the count is the block's first argument.
      List<String> args = SeriesLikelihood.arguments(block);
      // A non-numeric first argument throws NumberFormatException here.
      if (!args.isEmpty()) dd = Double.valueOf(args.get(0));
    }
    if (dd == null || dd < 1)
      throw new IllegalArgumentException("Multivariate normal node '" + block.getConnNodeId()
        + "': the number of variables is missing.");
    // The count is rounded, so 2.6 gives 3 variables.
    int d = (int) Math.round(dd);
    out.d = d;

    int nr = 0;
    // Data keys are "y<row>_<variable>" with 0-based rows and 1-based variables; the row count is
    // one past the highest row number seen, and missing rows in between are counted as dropped.
    for (String k : c.keySet())
      if (k.matches("y\\d+_\\d+"))
        nr = Math.max(nr, Integer.parseInt(k.substring(1, k.indexOf('_'))) + 1);

    java.util.List<double[]> keep = new java.util.ArrayList<double[]>();
    for (int r = 0; r < nr; r++) {
      double[] row = new double[d];
      boolean ok = true;
      for (int i = 0; i < d; i++) {
        Double v = c.get("y" + r + "_" + (i + 1));
        // A row with any missing or non-finite value is dropped whole, never partly filled.
        if (v == null || !Double.isFinite(v)) { ok = false; break; }
        row[i] = v;
      }
      if (ok) keep.add(row); else out.dropped++;
    }
    out.rows = keep.toArray(new double[0][]);

    Object[] def = MultivariateNormalExact.defaultPrior(out.rows, d);
    out.m0 = new double[d];
    out.s0 = new double[d][d];
    for (int i = 0; i < d; i++) {
      Double m = c.get("__m0_" + (i + 1));
      out.m0[i] = m != null ? m : ((double[]) def[0])[i];
      for (int j = 0; j < d; j++) {
        Double s = c.get("__s0_" + (i + 1) + "_" + (j + 1));
        out.s0[i][j] = s != null ? s : ((double[][]) def[2])[i][j];
      }
    }
    // The default prior's entries are taken from def by position: mean vector, kappa, scale
    // matrix, degrees of freedom.
    out.kappa0 = c.containsKey("__k0") ? c.get("__k0") : ((Double) def[1]).doubleValue();
    out.nu0 = c.containsKey("__nu0") ? c.get("__nu0") : ((Double) def[3]).doubleValue();
    out.independent = c.containsKey("__indep") && c.get("__indep") > 0.5;

    // Written as a negation so that a NaN strength is refused as well.
    if (!(out.kappa0 > 0))
      throw new IllegalArgumentException("Multivariate normal: the prior mean's strength must be above 0.");
    // The inverse-Wishart prior is proper only for nu0 > d - 1; with d = 3 the degrees of freedom
    // must exceed 2.
    if (!(out.nu0 > d - 1))
      throw new IllegalArgumentException("Multivariate normal: the prior's degrees of freedom must be above "
        + (d - 1) + ".");
    return out;
  }

  /**
   * The posterior(s) the parts belong to: one joint posterior, or, for
   * the independence model, one univariate posterior per variable.
   */
  static MultivariateNormalExact[] posterior(Data a) {
    if (!a.independent)
      return new MultivariateNormalExact[] {
        new MultivariateNormalExact(a.rows, a.m0, a.kappa0, a.s0, a.nu0) };
    MultivariateNormalExact[] out = new MultivariateNormalExact[a.d];
    for (int i = 0; i < a.d; i++) {
      double[][] col = new double[a.rows.length][1];
      for (int r = 0; r < col.length; r++) col[r][0] = a.rows[r][i];
      out[i] = new MultivariateNormalExact(col,
        new double[] { a.m0[i] }, a.kappa0,
        new double[][] { { a.s0[i][i] } }, a.nu0 - a.d + 1);
    }
    return out;
  }

  /** The sum of the posteriors' log evidences. */
  static double logEvidence(MultivariateNormalExact[] post) {
    double s = 0;
    for (MultivariateNormalExact m : post) s += m.logEvidence();
    return s;
  }

  // ====================================================== sampling

  /**
   * Draws the block's distributions: for each draw of the covariance
   * matrix, the mean is drawn around it, which keeps mean, sd and
   * correlation compatible. Parts without entered values also get their
   * exact marginal as a {@link #F_T}, {@link #F_SD} or {@link #F_CORR}
   * component. Entered values on the row to predict reweight and
   * resample the draws, and their predictive density is added to the
   * evidence. Returns null when the network has no block.
   */
  static Population sample(ExtendedBN ebn, List<ExtendedNode> order,
      Map<ExtendedNode, Double> contEv, Map<ExtendedNode, double[]> discEv,
      int n, long seed) {
    ExtendedNode block = null;
    for (ExtendedNode s : order)
      if (BLOCK.equals(SeriesLikelihood.functionName(s))) { block = s; break; }
    if (block == null) return null;

    for (ExtendedNode s : order) {
      String fn = SeriesLikelihood.functionName(s);
      if (!isToken(fn))
        throw new IllegalArgumentException("A multivariate normal network is calculated exactly as a whole; '"
          + s.getConnNodeId() + "' is not one of its outputs. Put other nodes in a network of their own"
          + " and link to the outputs.");
      boolean predict = PREDICT.equals(fn);
      // Discrete evidence is refused on every part, and continuous evidence on every part but
      // PREDICT.
      if ((discEv != null && discEv.containsKey(s))
          || (!predict && contEv != null && contEv.containsKey(s)))
        throw new IllegalArgumentException("A multivariate normal network learns from its data table; evidence on '"
          + s.getConnNodeId() + "' is not supported" + (predict
          ? " (a value can be entered on the new row, a range or states not yet)"
          : " - enter values on the new row, or add a row to the data") + ".");
    }

    Data a = read(block);
    // The default prior and the posterior are built from the kept rows, so with none left there is
    // nothing to learn from.
    if (a.rows.length < 1)
      throw new IllegalArgumentException("A multivariate normal needs at least one complete row of data.");
    MultivariateNormalExact[] post = posterior(a);

    // Values entered on the row to predict, keyed by 0-based variable index.
    int d = a.d;
    TreeMap<Integer, Double> obs = new TreeMap<Integer, Double>();
    for (ExtendedNode s : order)
      if (PREDICT.equals(SeriesLikelihood.functionName(s))
          && contEv != null && contEv.containsKey(s))
        obs.put(index(SeriesLikelihood.arguments(s), 1, d, s), contEv.get(s));

    // The seed is mixed with a fixed constant so this block's stream differs from other streams
    // seeded with the same value.
    Random rnd = new Random(seed ^ 0x6a09e667f3bcc909L);

    // Posterior draws of (mu, Sigma), stored per entry as [entry][draw].
    double[][] mu = new double[d][n];
    double[][] sigma = new double[d * d][n];
    double[][] ynew = new double[d][n];
    for (int p = 0; p < n; p++) {
      double[][] sg;
      double[] m;
      if (!a.independent) {
        sg = drawSigma(post[0], rnd);
        // The mean is drawn given this same Sigma, scaled by 1 / kappan, so each draw's mean and
        // covariance belong together; drawing them separately would break the correlation between
        // the mean, sd and correlation parts.
        m = drawMvn(post[0].mn, scale(sg, 1.0 / post[0].kappan), rnd);
      } else {
        sg = new double[d][d];
        m = new double[d];
        for (int i = 0; i < d; i++) {
          sg[i][i] = drawSigma(post[i], rnd)[0][0];
          // In the independence model each variable is drawn alone with a univariate variance, so
          // the off-diagonal entries of sg stay 0.
          m[i] = post[i].mn[0] + Math.sqrt(sg[i][i] / post[i].kappan) * rnd.nextGaussian();
        }
      }
      for (int i = 0; i < d; i++) {
        mu[i][p] = m[i];
        for (int j = 0; j < d; j++) sigma[i * d + j][p] = sg[i][j];
      }
    }

    // Importance weights p(y_o | mu, Sigma) toward the entered values.
    double logRow = 0;
    if (!obs.isEmpty()) {
      double[] lw = new double[n];
      double mx = Double.NEGATIVE_INFINITY;
      for (int p = 0; p < n; p++) {
        // A draw whose covariance block for the entered variables is not positive definite gets
        // log weight negative infinity and so is never picked.
        lw[p] = rowLogDensity(obs, mu, sigma, d, p);
        mx = Math.max(mx, lw[p]);
      }
      double[] cw = new double[n];
      double tot = 0;
      // Weights are shifted by the largest log weight before exponentiating, so the best draw
      // weighs exactly 1 and no exp underflows to all zeros; if every log weight is negative
      // infinity, mx stays negative infinity and the differences are NaN.
      for (int p = 0; p < n; p++) { tot += Math.exp(lw[p] - mx); cw[p] = tot; }
      // Systematic resample of the draws by those weights.
      int[] pick = new int[n];
      double u0 = rnd.nextDouble() / n;
      for (int p = 0, k = 0; p < n; p++) {
        // The uniform point for draw p is (u0 + p/n) scaled by the total weight, so one random
        // offset places n evenly spaced points; k only moves forward, making the pass linear, and
        // is capped at n - 1 so rounding in the last cumulative sum cannot run past the array.
        double u = (u0 + (double) p / n) * tot;
        while (k < n - 1 && cw[k] < u) k++;
        pick[p] = k;
      }
      double[][] mu2 = new double[d][n];
      double[][] sg2 = new double[d * d][n];
      for (int p = 0; p < n; p++)
        for (int i = 0; i < d; i++) {
          mu2[i][p] = mu[i][pick[p]];
          for (int j = 0; j < d; j++) sg2[i * d + j][p] = sigma[i * d + j][pick[p]];
        }
      mu = mu2;
      sigma = sg2;
      // The evidence for the entered values comes from the exact posterior predictive, not from
      // the importance weights, so logZ does not depend on the draws.
      logRow = predictiveLogDensity(a, post, obs);
    }

    // One new row per draw; with entered values, the unentered variables
    // are drawn from their conditional given them.
    for (int p = 0; p < n; p++) {
      double[] m = new double[d], y;
      double[][] sg = new double[d][d];
      for (int i = 0; i < d; i++) {
        m[i] = mu[i][p];
        for (int j = 0; j < d; j++) sg[i][j] = sigma[i * d + j][p];
      }
      if (obs.isEmpty()) y = drawMvn(m, sg, rnd);
      else {
        y = drawConditional(m, sg, obs, rnd);
      }
      for (int i = 0; i < d; i++) ynew[i][p] = y[i];
    }
    // Computed once, outside the per-draw loop, because it depends only on the posterior and the
    // entered values.
    double[][] cond = obs.isEmpty() ? null : conditionalPredictive(a, post, obs);

    Population pop = new Population(n, order);
    pop.values.put(block, new double[n]);
    for (ExtendedNode s : order) {
      String fn = SeriesLikelihood.functionName(s);
      if (BLOCK.equals(fn)) continue;
      List<String> args = SeriesLikelihood.arguments(s);
      int i = index(args, 1, d, s);
      int j = CORR.equals(fn) ? index(args, 2, d, s) : -1;
      MultivariateNormalExact pi = a.independent ? post[i] : post[0];
      int ii = a.independent ? 0 : i;
      double[] vals = new double[n];
      Mixture mix;
      // After resampling, the draws already reflect the entered values but the exact marginals do
      // not, so no mixture is attached and only sampled values are stored.
      if (!obs.isEmpty() && !PREDICT.equals(fn)) {
        // With entered values the parameter parts are read from the
        // resampled draws only, without an exact marginal.
        switch (fn) {
          case MEAN:
            for (int p = 0; p < n; p++) vals[p] = mu[i][p];
            break;
          case SD:
            for (int p = 0; p < n; p++) vals[p] = Math.sqrt(sigma[i * d + i][p]);
            break;
          case CORR:
            for (int p = 0; p < n; p++)
              vals[p] = a.independent ? 0
                : sigma[i * d + j][p] / Math.sqrt(sigma[i * d + i][p] * sigma[j * d + j][p]);
            break;
          // Only PREDICT reaches here besides the three parameter parts, and it is handled below,
          // so this branch just skips tokens it does not know.
          default: continue;
        }
        pop.values.put(s, vals);
        continue;
      }
      if (PREDICT.equals(fn) && obs.containsKey(i)) {
        // An entered variable takes its entered value in every draw.
        Arrays.fill(vals, obs.get(i).doubleValue());
        pop.values.put(s, vals);
        continue;
      }

      switch (fn) {
        case MEAN: {
          for (int p = 0; p < n; p++) vals[p] = mu[i][p];
          double[] t = pi.mean(ii);
          mix = new Mixture(new double[] { 1.0 }, new String[] { F_T },
            new double[][] { t });
          mix.exactMoments = tMoments(t);
          break;
        }
        case SD: {
          for (int p = 0; p < n; p++) vals[p] = Math.sqrt(sigma[i * d + i][p]);
          double[] v = pi.variance(ii);
          mix = new Mixture(new double[] { 1.0 }, new String[] { F_SD },
            new double[][] { v });
          mix.exactMoments = sdMoments(v[0], v[1]);
          break;
        }
        case CORR: {
          if (a.independent) {
            // Under the independence model every correlation is fixed at 0, so vals stays all
            // zeros and a degenerate Normal with mean 0 and variance 0 is reported.
            mix = new Mixture(new double[] { 1.0 }, new String[] { "Normal" },
              new double[][] { { 0, 0 } }, new boolean[] { true });
            mix.exactMoments = new double[] { 0, 0 };
            break;
          }
          for (int p = 0; p < n; p++)
            vals[p] = sigma[i * d + j][p] / Math.sqrt(sigma[i * d + i][p] * sigma[j * d + j][p]);
          MultivariateNormalExact.FisherCorrelation fc = pi.correlation(i, j);
          mix = new Mixture(new double[] { 1.0 }, new String[] { F_CORR },
            new double[][] { { fc.rho, fc.nObs } });
          mix.exactMoments = fisher(fc.rho, fc.nObs).moments();
          break;
        }
        case PREDICT: {
          for (int p = 0; p < n; p++) vals[p] = ynew[i][p];
          double[] t;
          if (cond != null) t = cond[i];
          else t = pi.predictive(ii);
          mix = new Mixture(new double[] { 1.0 }, new String[] { F_T },
            new double[][] { t });
          mix.exactMoments = tMoments(t);
          break;
        }
        default: continue;
      }
      pop.values.put(s, vals);
      pop.mixtureMarginal.put(s, mix);
    }
    // ess is set to n even after resampling, though repeated draws mean fewer distinct values.
    pop.logZ = logEvidence(post) + logRow;
    pop.ess = n;
    return pop;
  }

  // ====================================================== the row's draw

  /** Log N(y_o | mu, Sigma) for the entered variables, at one draw. */
  private static double rowLogDensity(TreeMap<Integer, Double> obs,
      double[][] mu, double[][] sigma, int d, int p) {
    int k = obs.size();
    int[] o = obs.keySet().stream().mapToInt(Integer::intValue).toArray();
    double[][] s = new double[k][k];
    double[] r = new double[k];
    for (int a = 0; a < k; a++) {
      r[a] = obs.get(o[a]) - mu[o[a]][p];
      for (int b = 0; b < k; b++) s[a][b] = sigma[o[a] * d + o[b]][p];
    }
    double[][] l = chol(s);
    double logDet = 0, q = 0;
    double[] z = new double[k];
    for (int a = 0; a < k; a++) {
      double v = r[a];
      for (int b = 0; b < a; b++) v -= l[a][b] * z[b];
      // A zero pivot means chol clamped a non-positive value, so the density is treated as 0
      // rather than dividing by zero.
      if (!(l[a][a] > 0)) return Double.NEGATIVE_INFINITY;
      z[a] = v / l[a][a];
      q += z[a] * z[a];
      logDet += 2 * Math.log(l[a][a]);
    }
    return -0.5 * (k * Math.log(2 * Math.PI) + logDet + q);
  }

  /**
   * One draw of the unentered variables from their conditional at the
   * entered values: y_u | y_o ~ N(mu_u + S_uo S_oo^-1 (y_o - mu_o),
   * S_uu - S_uo S_oo^-1 S_ou).
   */
  private static double[] drawConditional(double[] m, double[][] sg,
      TreeMap<Integer, Double> obs, Random rnd) {
    int d = m.length;
    int[] o = obs.keySet().stream().mapToInt(Integer::intValue).toArray();
    int[] u = IntStream.range(0, d).filter(i -> !obs.containsKey(i)).toArray();
    double[] y = new double[d];
    for (int i : o) y[i] = obs.get(i);
    if (u.length == 0) return y;
    double[][] soo = sub(sg, o, o), suo = sub(sg, u, o), suu = sub(sg, u, u);
    double[][] soi = inv(soo);
    double[] r = new double[o.length];
    for (int a = 0; a < o.length; a++) r[a] = obs.get(o[a]) - m[o[a]];
    double[] cm = new double[u.length];
    double[][] g = mul(suo, soi), cc = new double[u.length][u.length];
    for (int a = 0; a < u.length; a++) {
      cm[a] = m[u[a]];
      for (int b = 0; b < o.length; b++) cm[a] += g[a][b] * r[b];
      for (int c2 = 0; c2 < u.length; c2++) {
        double v = suu[a][c2];
        for (int b = 0; b < o.length; b++) v -= g[a][b] * suo[c2][b];
        cc[a][c2] = v;
      }
    }
    double[] yu = drawMvn(cm, cc, rnd);
    for (int a = 0; a < u.length; a++) y[u[a]] = yu[a];
    return y;
  }

  /** The posterior predictive as {mean[d], scale[d][d], df}. */
  private static Object[] predictiveT(MultivariateNormalExact m) {
    int d = m.d;
    double nu = m.tDf();
    double[][] sc = new double[d][d];
    for (int i = 0; i < d; i++)
      for (int j = 0; j < d; j++)
        sc[i][j] = m.sn[i][j] * (m.kappan + 1) / (m.kappan * nu);
    return new Object[] { m.mn.clone(), sc, Double.valueOf(nu) };
  }

  /** ln p(entered values | the data rows), under the posterior predictive. */
  private static double predictiveLogDensity(Data a,
      MultivariateNormalExact[] post, TreeMap<Integer, Double> obs) {
    if (a.independent) {
      double s = 0;
      for (Map.Entry<Integer, Double> e : obs.entrySet()) {
        double[] t = post[e.getKey()].predictive(0);
        s += logT(new double[] { e.getValue() }, new double[] { t[0] },
          new double[][] { { t[1] * t[1] } }, t[2]);
      }
      return s;
    }
    Object[] pt = predictiveT(post[0]);
    int[] o = obs.keySet().stream().mapToInt(Integer::intValue).toArray();
    double[] y = new double[o.length], m = new double[o.length];
    for (int k = 0; k < o.length; k++) {
      y[k] = obs.get(o[k]);
      m[k] = ((double[]) pt[0])[o[k]];
    }
    return logT(y, m, sub((double[][]) pt[1], o, o), ((Double) pt[2]).doubleValue());
  }

  /** Log of the multivariate Student-t density T_k(nu; m, s). */
  private static double logT(double[] y, double[] m, double[][] s, double nu) {
    int k = y.length;
    double[][] l = chol(s);
    double logDet = 0, q = 0;
    double[] z = new double[k];
    for (int a = 0; a < k; a++) {
      double v = y[a] - m[a];
      for (int b = 0; b < a; b++) v -= l[a][b] * z[b];
      z[a] = v / l[a][a];
      q += z[a] * z[a];
      logDet += 2 * Math.log(l[a][a]);
    }
    return lgamma((nu + k) / 2) - lgamma(nu / 2)
      - 0.5 * k * Math.log(nu * Math.PI) - 0.5 * logDet
      - 0.5 * (nu + k) * Math.log1p(q / nu);
  }

  /**
   * Every variable's conditional posterior predictive given the entered
   * values as {mean, sd, df}, the entered ones collapsing to their values.
   */
  private static double[][] conditionalPredictive(Data a,
      MultivariateNormalExact[] post, TreeMap<Integer, Double> obs) {
    int d = a.d;
    double[][] out = new double[d][];
    if (a.independent) {
      for (int i = 0; i < d; i++) out[i] = post[i].predictive(0);
      return out;
    }
    Object[] pt = predictiveT(post[0]);
    double[] mm = (double[]) pt[0];
    double[][] sc = (double[][]) pt[1];
    double nu = ((Double) pt[2]).doubleValue();
    int[] o = obs.keySet().stream().mapToInt(Integer::intValue).toArray();
    int[] u = IntStream.range(0, d).filter(i -> !obs.containsKey(i)).toArray();
    double[][] soi = inv(sub(sc, o, o)), suo = sub(sc, u, o);
    double[] r = new double[o.length];
    for (int k = 0; k < o.length; k++) r[k] = obs.get(o[k]) - mm[o[k]];
    // The conditional t's scale grows with the entered values' squared
    // distance from the predictive mean, and its df by their number.
    double delta = 0;
    for (int x = 0; x < o.length; x++) for (int y = 0; y < o.length; y++)
      delta += r[x] * soi[x][y] * r[y];
    double nu2 = nu + o.length;
    // With nu = 4, two entered values (nu2 = 6) and squared distance delta = 2, the unentered
    // conditional scale is multiplied by (4 + 2) / 6 = 1.
    double f = (nu + delta) / nu2;
    double[][] g = mul(suo, soi);
    for (int k = 0; k < u.length; k++) {
      int i = u[k];
      double c = mm[i], v = sc[i][i];
      for (int b = 0; b < o.length; b++) {
        c += g[k][b] * r[b];
        v -= g[k][b] * suo[k][b];
      }
      // Rounding can push the Schur complement a little below 0, so it is clamped before the
      // square root.
      out[i] = new double[] { c, Math.sqrt(Math.max(0.0, f * v)), nu2 };
    }
    // Entered variables get sd 0 and the conditional df, so their marginal is a point at the
    // entered value.
    for (int i : o) out[i] = new double[] { obs.get(i), 0.0, nu2 };
    return out;
  }

  // ========================================================== small linear algebra

  private static double[][] sub(double[][] a, int[] r, int[] c) {
    double[][] o = new double[r.length][c.length];
    for (int x = 0; x < r.length; x++) for (int y = 0; y < c.length; y++)
      o[x][y] = a[r[x]][c[y]];
    return o;
  }

  private static double[][] mul(double[][] a, double[][] b) {
    int n = a.length, k = b.length, m = b[0].length;
    double[][] c = new double[n][m];
    for (int i = 0; i < n; i++) for (int l = 0; l < k; l++) for (int j = 0; j < m; j++)
      c[i][j] += a[i][l] * b[l][j];
    return c;
  }

  /** The 1-based variable number in argument k, returned as 0 .. d-1. */
  private static int index(List<String> args, int k, int d, ExtendedNode s) {
    if (args.size() <= k)
      throw new IllegalArgumentException("'" + s.getConnNodeId() + "': "
        + SeriesLikelihood.functionName(s) + " needs its variable number.");
    int i;
    try {
      i = (int) Math.round(Double.parseDouble(args.get(k)));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("'" + s.getConnNodeId() + "': the variable number '"
        + args.get(k) + "' is not a number.");
    }
    if (i < 1 || i > d)
      throw new IllegalArgumentException("'" + s.getConnNodeId() + "': variable "
        + i + " of " + d + ".");
    return i - 1;
  }

  // ============================================================== exact figures

  /** Exact {mean, variance} of a Student-t component {location, scale, df}. */
  static double[] tMoments(double[] t) {
    double df = t[2];
    // A Student-t variance exists only for df above 2; with scale 1 and df 4 it is 4 / 2 = 2.
    return new double[] { t[0],
      df > 2 ? t[1] * t[1] * df / (df - 2) : Double.NaN };
  }

  /** Exact {mean, variance} of an sd component with parameters a, b. */
  static double[] sdMoments(double a, double b) {
    // The sd's mean exists only for a > 0.5 and its second moment only for a > 1; the variance is
    // clamped at 0 against rounding.
    double m = a > 0.5 ? Math.sqrt(b) * Math.exp(lgamma(a - 0.5) - lgamma(a)) : Double.NaN;
    double m2 = a > 1 ? b / (a - 1) : Double.NaN;
    return new double[] { m,
      !Double.isNaN(m2) && !Double.isNaN(m) ? Math.max(0.0, m2 - m * m) : Double.NaN };
  }

  private static double lgamma(double x) {
    return cern.jet.stat.Gamma.logGamma(x);
  }

  /**
   * Exact CDF of a component at x; NaN for a family not handled here.
   */
  static double cdf(String fam, double[] a, double x) {
    switch (fam) {
      case F_T:
        return cern.jet.stat.Probability.studentT(a[2], (x - a[0]) / a[1]);
      case F_SD:
        // P(sd <= x) is the upper regularized incomplete gamma at b / x^2, and 0 for x at or below
        // 0.
        return x <= 0 ? 0 : cern.jet.stat.Gamma.incompleteGammaComplement(a[0], a[1] / (x * x));
      case F_CORR:
        return fisher(a[0], a[1]).cdf(x);
      default:
        return Double.NaN;
    }
  }

  /** Exact {mean, variance} of one component; null for a family not handled here. */
  static double[] moments(String fam, double[] a) {
    switch (fam) {
      case F_T:
        return tMoments(a);
      case F_SD:
        return sdMoments(a[0], a[1]);
      case F_CORR:
        return fisher(a[0], a[1]).moments();
      default:
        return null;
    }
  }

  // ============================================================= drawing

  private static final java.util.concurrent.ConcurrentHashMap<String,
      MultivariateNormalExact.FisherCorrelation> FISHER =
    new java.util.concurrent.ConcurrentHashMap<String, MultivariateNormalExact.FisherCorrelation>();

  /** The correlation part on its Fisher scale, cached by its parameters. */
  static MultivariateNormalExact.FisherCorrelation fisher(double rho, double nObs) {
    // The cache is cleared whole once it passes 2000 entries, bounding memory; the key is the
    // parameters joined as text.
    if (FISHER.size() > 2000) FISHER.clear();
    return FISHER.computeIfAbsent(rho + "|" + nObs,
      k -> MultivariateNormalExact.fisher(rho, nObs));
  }

  /** A draw from the inverse-Wishart posterior for Sigma (Bartlett decomposition). */
  static double[][] drawSigma(MultivariateNormalExact m, Random r) {
    int d = m.d;
    // Bartlett: with L the Cholesky factor of Sn^-1 and A lower triangular with chi-square(nun -
    // i) diagonal and standard normals below, L A (L A)^T is Wishart, and its inverse is the
    // inverse-Wishart draw.
    double[][] l = chol(inv(m.sn));
    double[][] a = new double[d][d];
    for (int i = 0; i < d; i++) {
      a[i][i] = Math.sqrt(chiSquare(m.nun - i, r));
      for (int j = 0; j < i; j++) a[i][j] = r.nextGaussian();
    }
    double[][] la = new double[d][d];
    for (int i = 0; i < d; i++) for (int j = 0; j < d; j++) {
      double s = 0;
      for (int k = 0; k < d; k++) s += l[i][k] * a[k][j];
      la[i][j] = s;
    }
    double[][] w = new double[d][d];
    for (int i = 0; i < d; i++) for (int j = 0; j < d; j++) {
      double s = 0;
      for (int k = 0; k < d; k++) s += la[i][k] * la[j][k];
      w[i][j] = s;
    }
    return inv(w);
  }

  /** One draw from N(m, s) through the Cholesky factor of s. */
  static double[] drawMvn(double[] m, double[][] s, Random r) {
    int d = m.length;
    double[][] l = chol(s);
    double[] z = new double[d], y = new double[d];
    for (int i = 0; i < d; i++) z[i] = r.nextGaussian();
    for (int i = 0; i < d; i++) {
      double v = m[i];
      for (int k = 0; k <= i; k++) v += l[i][k] * z[k];
      y[i] = v;
    }
    return y;
  }

  private static double[][] scale(double[][] a, double f) {
    double[][] o = new double[a.length][a.length];
    for (int i = 0; i < a.length; i++) for (int j = 0; j < a.length; j++) o[i][j] = a[i][j] * f;
    return o;
  }

  /** Chi-squared with k degrees of freedom (Marsaglia-Tsang). */
  private static double chiSquare(double k, Random r) {
    double shape = k / 2.0;
    // Marsaglia-Tsang needs shape >= 1; for smaller shapes draw with shape + 1 (k + 2) and
    // multiply by U^(1/shape).
    if (shape < 1)
      return chiSquare(k + 2, r) * Math.pow(r.nextDouble(), 1.0 / shape);
    double dd = shape - 1.0 / 3.0, c = 1.0 / Math.sqrt(9 * dd);
    while (true) {
      double x, v;
      // v must be positive before cubing, so such x are drawn again.
      do { x = r.nextGaussian(); v = 1 + c * x; } while (v <= 0);
      v = v * v * v;
      double u = r.nextDouble();
      if (Math.log(u) < 0.5 * x * x + dd - dd * v + dd * Math.log(v))
        return 2 * dd * v;
    }
  }

  private static double[][] chol(double[][] a) {
    int n = a.length;
    double[][] l = new double[n][n];
    for (int i = 0; i < n; i++) for (int j = 0; j <= i; j++) {
      double v = a[i][j];
      for (int k = 0; k < j; k++) v -= l[i][k] * l[j][k];
      // Negative pivots from rounding are clamped to 0, and a zero pivot zeroes the rest of its
      // column instead of dividing by it; the factor is then only approximate.
      l[i][j] = i == j ? Math.sqrt(Math.max(v, 0.0))
                       : (l[j][j] > 0 ? v / l[j][j] : 0.0);
    }
    return l;
  }

  private static double[][] inv(double[][] a) {
    int n = a.length;
    double[][] m = new double[n][2 * n];
    for (int i = 0; i < n; i++) {
      System.arraycopy(a[i], 0, m[i], 0, n);
      m[i][n + i] = 1;
    }
    for (int c = 0; c < n; c++) {
      // Partial pivoting picks the largest entry in the column to limit rounding error; a singular
      // matrix yields infinities or NaN.
      int p = c;
      for (int q = c + 1; q < n; q++)
        if (Math.abs(m[q][c]) > Math.abs(m[p][c])) p = q;
      double[] t = m[c]; m[c] = m[p]; m[p] = t;
      double pv = m[c][c];
      for (int k = 0; k < 2 * n; k++) m[c][k] /= pv;
      for (int q = 0; q < n; q++) {
        if (q == c) continue;
        double f = m[q][c];
        for (int k = 0; k < 2 * n; k++) m[q][k] -= f * m[c][k];
      }
    }
    double[][] out = new double[n][n];
    for (int i = 0; i < n; i++) System.arraycopy(m[i], n, out[i], 0, n);
    return out;
  }
}
