/*
 * Fits four kinds of construct from a JSON spec, and each public method fills a
 * SingleDistributionFit.Result with named estimates, failure messages, a method label and notes.
 * normal reads per-group estimates through groups, then either pools them into one
 * precision-weighted mean or estimates the between-group variance with remlTau2 and shrinks each
 * group toward the common mean. multiResponse builds one design of group dummies plus covariates,
 * solves the normal equations for each response, and reuses remlTau2 on the fitted group
 * intercepts. multivariateNormal reports sample means and the divisor-n covariance, and
 * factorModel rescales a standardised FactorClassical fit back to each variable's own scale. Every
 * estimate key is built from labels passed through id.
 */
package uk.co.weltevik.minerva.model.constructs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.FactorClassical;

/**
 * Closed-form maximum likelihood for the hierarchical and multivariate
 * constructs (REML for the between-group spread, least squares and
 * maximum likelihood for the covariance, conditional modes for the group
 * effects).  Outcomes: {@code normal} (empirical-Bayes group means),
 * {@code multiResponse} (multivariate least squares), {@code multivariateNormal}
 * and {@code factorModel}.
 */
public final class HierarchicalFit {

    /** Heywood-case floor on uniquenesses. */
    static final double HEYWOOD_FLOOR = 0.0050000010000000004;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HierarchicalFit() {
    }

    /** A group: label, estimate, standard error, size. */
    static final class Group {
        final String label;
        final double estimate;
        /**
         * NaN when a known-mode row has no se, or when a group has no values.
         */
        final double se;
        /**
         * Count of raw values behind the estimate; rows read in known mode always record 1.
         */
        final int n;

        Group(String label, double estimate, double se, int n) {
            this.label = label;
            this.estimate = estimate;
            this.se = se;
            this.n = n;
        }
    }

    /*
     * Group estimates and their standard errors, from raw values or declared
     * summary statistics.  withinVar = "known": estimate and se read from each
     * row.  "shared" and "perGroup": the within-group variance estimated by
     * least squares (single parameter sigma, or sigma_<g>), and each group's
     * mean carries se = sigma / sqrt(n_g).
     */
    static List<Group> groups(JSONObject spec, SingleDistributionFit.Result out) {
        JSONArray rows = spec.optJSONArray("rows");
        List<Group> gs = new ArrayList<>();
        // With no rows the list is empty, and no estimate or failure is recorded.
        if (rows == null) {
            return gs;
        }
        String wv = spec.optString("withinVar", "known");
        if ("known".equalsIgnoreCase(wv)) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                // A missing group key makes opt return null, which String.valueOf turns into the
                // label "null". A missing estimate becomes NaN, and normal flags it later.
                gs.add(new Group(String.valueOf(r.opt("group")), r.optDouble("estimate", Double.NaN),
                        r.optDouble("se", Double.NaN), 1));
            }
            return gs;
        }
        boolean perGroup = "perGroup".equalsIgnoreCase(wv);
        // least-squares within-group variance (pooled), estimated from raw values if present
        double ssAll = 0d;
        int nAll = 0;
        List<double[]> vals = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray v = rows.getJSONObject(i).optJSONArray("values");
            // A row without values yields an empty array: it adds nothing to ssAll or nAll, and
            // later gets a NaN mean and NaN se.
            double[] x = new double[v == null ? 0 : v.length()];
            for (int k = 0; k < x.length; k++) {
                x[k] = v.getDouble(k);
            }
            vals.add(x);
            double m = mean(x);
            for (double y : x) {
                // Deviations are taken from each group's own mean, so differences between groups
                // never enter the within-group variance.
                ssAll += (y - m) * (y - m);
            }
            nAll += x.length;
        }
        // Example: groups {1, 3} and {5} give ss = 2 + 0 = 2 and nAll = 3, so sigma2 = 2/3.
        double sigma2 = nAll > 0 ? ssAll / nAll : Double.NaN;   // the least-squares estimate, dividing by the row total
        if (!perGroup) {
            out.estimates.put("sigma", Math.sqrt(sigma2));
            // The negated test catches NaN (no values at all) as well as zero.
            if (!(sigma2 > 0d)) {
                out.failures.add("sigma: no group has two values that differ, so the within-group spread cannot be estimated.");
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String lab = String.valueOf(r.opt("group"));
            double[] x = vals.get(i);
            double m = mean(x);
            // Starts at the pooled value; perGroup mode replaces it with the group's own variance
            // below.
            double s2 = sigma2;
            if (perGroup) {
                double ss = 0d;
                for (double y : x) {
                    ss += (y - m) * (y - m);
                }
                // A one-value group gets s2 = 0, which is flagged and gives it an se of 0.
                s2 = x.length > 0 ? ss / x.length : Double.NaN;
                out.estimates.put("sigma_" + id(lab), Math.sqrt(s2));
                if (!(s2 > 0d)) {
                    out.failures.add("sigma_" + id(lab) + ": group " + lab
                            + " has no two values that differ, so its spread cannot be estimated.");
                }
            }
            // se = sqrt(s2 / n); for example s2 = 2/3 and n = 2 give sqrt(1/3), about 0.577.
            gs.add(new Group(lab, m, x.length > 0 ? Math.sqrt(s2 / x.length) : Double.NaN, x.length));
        }
        return gs;
    }

    /*
     * REML for the between-group variance tau2: maximise
     * -1/2 log det(diag(v)+tau2 I) - 1/2 log det(X'(diag(v)+tau2 I)^-1 X)
     *      - 1/2 r'Sigma^-1 r,  r = y - X beta-hat,  X = the intercept alone.
     */
    static double remlTau2(double[] y, double[] se) {
        int k = y.length;
        // With fewer than two groups the spread is not identified, so the boundary value 0 is
        // returned.
        if (k < 2) {
            return 0d;
        }
        // upper bound of the search, scaled by the largest squared deviation from the mean
        double spread = 0d;
        double m = mean(y);
        for (double v : y) {
            spread = Math.max(spread, (v - m) * (v - m));
        }
        // Example: y = {0, 2} gives m = 1, spread = 1 and hi = 100. The 1e-12 floor keeps the scan
        // range positive when all y are equal.
        double hi = Math.max(1e-12d, 100d * spread + 1e-12d);
        // The restricted log-likelihood at t. Weights are w = 1/(se^2 + t), mu is their weighted
        // mean, sl is the log determinant, log(sw) is the intercept-only X'V^-1X term, and q is
        // the weighted residual sum. Both callers pass only positive finite se, so every variance
        // term is positive even at t = 0.
        DoubleUnaryOperator f = t -> {
            double sw = 0d;
            double swy = 0d;
            double sl = 0d;
            for (int i = 0; i < k; i++) {
                double w = 1d / (se[i] * se[i] + t);
                sw += w;
                swy += w * y[i];
                sl += Math.log(se[i] * se[i] + t);
            }
            double mu = swy / sw;
            double q = 0d;
            for (int i = 0; i < k; i++) {
                q += (y[i] - mu) * (y[i] - mu) / (se[i] * se[i] + t);
            }
            return -0.5d * sl - 0.5d * Math.log(sw) - 0.5d * q;
        };
        // a coarse log scan finds a peak (tau2 = 0 when none beats it)
        double best = 0d;
        // The t = 0 value is the baseline; a grid point must strictly beat it to be chosen.
        double bestF = f.applyAsDouble(0d);
        for (int i = 0; i <= 60; i++) {
            // 61 points run from hi*1e-12 at i = 0 up to hi at i = 60, a fifth of a decade apart;
            // with hi = 100 that is 1e-10 to 100.
            double t = hi * Math.pow(10d, -12d * (1d - i / 60d));
            double v = f.applyAsDouble(t);
            if (v > bestF) {
                bestF = v;
                best = t;
            }
        }
        // When no grid point beats t = 0, the boundary answer stands and no refinement is done.
        if (best == 0d) {
            return 0d;
        }
        // golden-section refine on [best/10, min(hi, best*10)]
        double a = best / 10d;
        double b = Math.min(hi, best * 10d);
        // gr is about 0.618. The points c and d split [a, b] so that each step keeps one of them
        // and needs only one new evaluation.
        double gr = (Math.sqrt(5d) - 1d) / 2d;
        double c = b - gr * (b - a);
        double d = a + gr * (b - a);
        double fc = f.applyAsDouble(c);
        double fd = f.applyAsDouble(d);
        // Stops after 200 steps, or once the bracket is narrower than 1e-12 relative to b.
        for (int it = 0; it < 200 && b - a > 1e-12d * b; it++) {
            // This is a maximisation: when fc is higher the peak lies in [a, d], so b moves down
            // to d.
            if (fc > fd) {
                b = d;
                d = c;
                fd = fc;
                c = b - gr * (b - a);
                fc = f.applyAsDouble(c);
            } else {
                a = c;
                c = d;
                fc = fd;
                d = a + gr * (b - a);
                fd = f.applyAsDouble(d);
            }
        }
        double t = 0.5d * (a + b);
        return f.applyAsDouble(t) > f.applyAsDouble(0d) ? t : 0d;   // tau2 = 0 always a candidate
    }

    /**
     * normal empirical Bayes: per-group theta_g = (y_g/se^2 + mu/tau^2)/(1/se^2 + 1/tau^2) with
     * REML mu and tau; "shared" collapses to the precision-weighted mean.
     */
    public static SingleDistributionFit.Result normal(JSONObject spec) {
        SingleDistributionFit.Result out = new SingleDistributionFit.Result();
        List<Group> gs = groups(spec, out);
        // Only "shared" pools; any other value, or none, gives per-group shrinkage.
        boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
        // The prefix for the group keys, which become <th>_<id(label)>.
        String th = spec.optString("parameter", "").trim();
        if (th.isEmpty()) {
            th = "theta";
        }
        int k = gs.size();
        double[] y = new double[k];
        double[] se = new double[k];
        for (int i = 0; i < k; i++) {
            y[i] = gs.get(i).estimate;
            se[i] = gs.get(i).se;
        }
        for (int i = 0; i < k; i++) {
            // The negated test also rejects zero, negative and NaN se. An infinite se marks the
            // group as left out of pooling and shrinkage, so its theta stays at y, even when y is
            // NaN.
            if (!(se[i] > 0d) || Double.isNaN(y[i])) {
                out.failures.add(th + "_" + id(gs.get(i).label) + ": group " + gs.get(i).label
                        + " has no usable estimate and standard error; it is left at its estimate.");
                se[i] = Double.POSITIVE_INFINITY;
            }
        }
        if (!perGroup) {
            double sw = 0d;
            double swy = 0d;
            for (int i = 0; i < k; i++) {
                // Skipping rather than adding a zero weight keeps a NaN estimate out of swy, since
                // 0 * NaN would be NaN.
                if (Double.isFinite(se[i])) {
                    double w = 1d / (se[i] * se[i]);
                    sw += w;
                    swy += w * y[i];
                }
            }
            // Example: y = 1 with se = 1 and y = 3 with se = 2 give weights 1 and 0.25, so (1 +
            // 0.75) / 1.25 = 1.4. With no usable group the result is NaN.
            out.estimates.put(th, sw > 0d ? swy / sw : Double.NaN);
            out.method = "Maximum likelihood (precision-weighted mean)";
            // Pooled mode returns early, so no mu, tau or group keys are written.
            return out;
        }
        // shrinkage across the groups whose sampling error is determined; the rest are left at their estimates
        List<Integer> ok = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            if (Double.isFinite(se[i])) ok.add(i);
        }
        double[] yo = new double[ok.size()];
        double[] so = new double[ok.size()];
        for (int j = 0; j < ok.size(); j++) {
            yo[j] = y[ok.get(j)];
            so[j] = se[ok.get(j)];
        }
        // Fewer than two usable groups gives tau2 = 0.
        double tau2 = remlTau2(yo, so);
        double sw = 0d;
        double swy = 0d;
        for (int j = 0; j < yo.length; j++) {
            // mu uses the REML weights 1/(se^2 + tau2), so a larger tau2 makes the weights more
            // even.
            double w = 1d / (so[j] * so[j] + tau2);
            sw += w;
            swy += w * yo[j];
        }
        // sw is 0 only when no group is usable, which leaves mu as NaN.
        double mu = sw > 0d ? swy / sw : Double.NaN;
        out.estimates.put("mu", mu);
        out.estimates.put("tau", Math.sqrt(tau2));
        // The fewer-than-two check comes first, so a single group gets that message rather than
        // the boundary one.
        if (yo.length < 2) {
            out.failures.add("tau: fewer than two groups with a standard error, so the spread between groups cannot be estimated; taken as 0.");
        } else if (tau2 == 0d) {
            out.failures.add("tau: the between-group spread's maximum-likelihood estimate is 0 (the groups differ no more than their standard errors), so every group takes the population mean.");
        }
        for (int i = 0; i < k; i++) {
            // A precision-weighted compromise between y and mu. Example: y = 4, se = 1, mu = 0,
            // tau2 = 1 gives (4 + 0) / (1 + 1) = 2. Groups with an infinite se keep y.
            double theta = Double.isFinite(se[i])
                    ? (y[i] / (se[i] * se[i]) + (tau2 > 0d ? mu / tau2 : 0d))
                    / (1d / (se[i] * se[i]) + (tau2 > 0d ? 1d / tau2 : 0d)) : y[i];
            // With tau2 = 0 the ternaries drop the mu terms, so the formula alone would return y
            // unshrunk; this line puts in the limit value mu instead.
            if (tau2 == 0d && Double.isFinite(se[i])) {
                theta = mu;     // the shrinkage target itself: a boundary estimate of tau2 = 0 means no group was testably different
            }
            out.estimates.put(th + "_" + id(gs.get(i).label), theta);
        }
        JSONObject predict = spec.optJSONObject("predict");
        if (predict != null) {
            // Written only when predict is present; the value is clamped to at least 0 and
            // defaults to 0.
            out.estimates.put("sePred", Math.max(0d, predict.optDouble("se", 0d)));
        }
        out.method = "Restricted maximum likelihood for tau, empirical Bayes for the groups";
        // The REML objective value is not reported as a log-likelihood.
        out.logLik = Double.NaN;
        return out;
    }

    /**
     * multiResponse least squares: per response a coefficient vector (group
     * intercepts b0_<resp>_<group> or a single b0_<resp>, then slopes
     * b_<resp>_<cov>) and the residual covariance S (divisor n).
     */
    public static SingleDistributionFit.Result multiResponse(JSONObject spec) {
        SingleDistributionFit.Result out = new SingleDistributionFit.Result();
        // dt supplies the responses y (n by d), the outcome and covariate names, the group labels,
        // each row's group index g, and the covariate values x.
        MultiResponseBuilder.Data dt = MultiResponseBuilder.data(spec);
        int n = dt.y.length;
        int d = dt.outcomes.length;
        int p = dt.covariates.length;
        int G = dt.labels.size();
        if (n == 0) {
            throw new IllegalArgumentException("The multi-response regression has no complete rows.");
        }
        // design: group dummies (or a single intercept) then the covariates - shared across responses
        int q = (G > 0 ? G : 1) + p;
        // Example: G = 3 and p = 2 give q = 5, and a row in group 1 with covariates (a, b) becomes
        // [0, 1, 0, a, b]. With dummies there is no extra intercept, so each dummy's coefficient
        // is that group's intercept.
        double[][] X = new double[n][q];
        for (int r = 0; r < n; r++) {
            if (G > 0) {
                X[r][dt.g[r]] = 1d;
            } else {
                X[r][0] = 1d;
            }
            for (int a = 0; a < p; a++) {
                X[r][(G > 0 ? G : 1) + a] = dt.x[r][a];
            }
        }
        // Needs n > q so that the residual degrees of freedom n - q are at least 1.
        if (n <= q) {
            throw new IllegalArgumentException("The multi-response regression has " + n + " complete rows for " + q
                    + " coefficients per response: nothing to fit.");
        }
        // X'X (q x q) and per response X'y
        double[][] XtX = new double[q][q];
        // XtX is built once, because every response shares the design.
        for (double[] row : X) {
            for (int i = 0; i < q; i++) {
                for (int j = 0; j < q; j++) {
                    XtX[i][j] += row[i] * row[j];
                }
            }
        }
        double[][] B = new double[q][d];
        for (int j = 0; j < d; j++) {
            double[] Xty = new double[q];
            for (int r = 0; r < n; r++) {
                for (int i = 0; i < q; i++) {
                    Xty[i] += X[r][i] * dt.y[r][j];
                }
            }
            // solve returns null on a singular system, which is turned into the exception below.
            double[] b = ConstructDiagnostics.solve(XtX, Xty);
            if (b == null) {
                throw new IllegalArgumentException("The multi-response regression's design is singular (a covariate is constant, or a group has no rows of its own).");
            }
            for (int i = 0; i < q; i++) {
                B[i][j] = b[i];
            }
        }
        // residual covariance S (divisor n)
        double[][] S = new double[d][d];
        for (int r = 0; r < n; r++) {
            double[] res = new double[d];
            for (int j = 0; j < d; j++) {
                double m = 0d;
                for (int i = 0; i < q; i++) {
                    m += X[r][i] * B[i][j];
                }
                res[j] = dt.y[r][j] - m;
            }
            for (int j = 0; j < d; j++) {
                for (int s = 0; s < d; s++) {
                    // The divisor is n, the maximum-likelihood choice, and S is filled
                    // symmetrically.
                    S[j][s] += res[j] * res[s] / n;
                }
            }
        }
        for (int j = 0; j < d; j++) {
            String rj = id(dt.outcomes[j]);
            if (G > 0) {
                double[] b0 = new double[G];
                double[] seb = new double[G];
                double[][] XtXi = invert(XtX);
                for (int g = 0; g < G; g++) {
                    b0[g] = B[g][j];
                    out.estimates.put("b0_" + rj + "_" + id(dt.labels.get(g)), b0[g]);
                    // XtXi[g][g] * S_jj * n/(n - q) rescales the divisor-n variance to divisor n -
                    // q; for example n = 10 and q = 4 give a factor of 10/6. The 1e-300 floor
                    // keeps seb positive, and a failed inverse gives NaN.
                    seb[g] = XtXi == null ? Double.NaN
                            : Math.sqrt(Math.max(1e-300d, XtXi[g][g] * S[j][j] * n / Math.max(1, n - q)));
                }
                // REML for the between-group spread of the group intercepts - like the construct's group means
                boolean seOk = true;
                // Any NaN or non-positive se turns off REML: tau2 is taken as 0 and the weights
                // below are all 1.
                for (double v : seb) seOk &= Double.isFinite(v) && v > 0d;
                double tau2 = seOk && G >= 2 ? remlTau2(b0, seb) : 0d;
                double sw = 0d;
                double swy = 0d;
                for (int g = 0; g < G; g++) {
                    // Without usable se, mu0 is the plain average of the group intercepts.
                    double w = seOk ? 1d / (seb[g] * seb[g] + tau2) : 1d;
                    sw += w;
                    swy += w * b0[g];
                }
                // sw is positive here, because G is at least 1 in this branch.
                out.estimates.put("mu0_" + rj, swy / sw);
                out.estimates.put("tau_" + rj, Math.sqrt(tau2));
                if (G < 2) {
                    out.failures.add("tau_" + rj + ": one group, so the spread of the group intercepts cannot be estimated; taken as 0.");
                } else if (tau2 == 0d) {
                    out.failures.add("tau_" + rj + ": the group intercepts' between-group spread estimate is 0 (they differ no more than their standard errors).");
                }
            } else {
                // Without groups, column 0 holds the single intercept.
                out.estimates.put("b0_" + rj, B[0][j]);
            }
            for (int a = 0; a < p; a++) {
                // Slope rows come after the G dummy rows, or after the single intercept row.
                out.estimates.put("b_" + rj + "_" + id(dt.covariates[a]), B[(G > 0 ? G : 1) + a][j]);
            }
        }
        for (int j = 0; j < d; j++) {
            // Only the upper triangle, s >= j, is written, since S is symmetric.
            for (int s = j; s < d; s++) {
                out.estimates.put("S_" + id(dt.outcomes[j]) + "_" + id(dt.outcomes[s]), S[j][s]);
            }
        }
        for (int j = 0; j < d; j++) {
            // The negated test flags a zero or NaN residual variance.
            if (!(S[j][j] > 0d)) {
                out.failures.add("S_" + id(dt.outcomes[j]) + "_" + id(dt.outcomes[j]) + ": the residual variance of "
                        + dt.outcomes[j] + " is 0 (the response is fitted exactly).");
            }
        }
        out.method = "Maximum likelihood (least squares; the residual covariance with divisor n"
                + (G > 0 ? "; REML for the group intercepts' spread" : "") + ")";
        // Notes hold strings, so n is converted.
        out.notes.put("n", String.valueOf(n));
        return out;
    }

    /** multivariateNormal: maximum likelihood - the means, the covariance with divisor n (diagonal only under independent). */
    public static SingleDistributionFit.Result multivariateNormal(JSONObject spec) {
        SingleDistributionFit.Result out = new SingleDistributionFit.Result();
        String[] vars = MultivariateNormalBuilder.variables(spec);
        int d = vars.length;
        double[][] rows = MultivariateNormalBuilder.complete(MultivariateNormalBuilder.rows(spec, d));
        int n = rows.length;
        if (n == 0) {
            throw new IllegalArgumentException("The multivariate Normal has no complete rows.");
        }
        double[] m = new double[d];
        // n counts only the rows returned by complete, and both moments use that n.
        for (double[] r : rows) {
            for (int i = 0; i < d; i++) {
                m[i] += r[i] / n;
            }
        }
        double[][] c = new double[d][d];
        for (double[] r : rows) {
            for (int i = 0; i < d; i++) {
                for (int j = 0; j < d; j++) {
                    // The divisor is n, the maximum-likelihood choice.
                    c[i][j] += (r[i] - m[i]) * (r[j] - m[j]) / n;
                }
            }
        }
        // With independent set, the off-diagonal terms are still computed but never written out.
        boolean indep = spec.optBoolean("independent", false);
        for (int i = 0; i < d; i++) {
            out.estimates.put("m_" + id(vars[i]), m[i]);
        }
        for (int i = 0; i < d; i++) {
            // Keys cover only the upper triangle, C_<a>_<b>, with a no later than b in variable
            // order.
            for (int j = i; j < d; j++) {
                if (i == j || !indep) {
                    out.estimates.put("C_" + id(vars[i]) + "_" + id(vars[j]), c[i][j]);
                }
            }
        }
        for (int i = 0; i < d; i++) {
            // The negated test flags zero and NaN variances.
            if (!(c[i][i] > 0d)) {
                out.failures.add("C_" + id(vars[i]) + "_" + id(vars[i]) + ": " + vars[i] + " does not vary in the rows.");
            }
        }
        // with no more rows than variables the maximum-likelihood covariance is singular
        if (n <= d && !indep) {
            out.failures.add("C: " + n + " rows for " + d
                    + " variables: the maximum-likelihood covariance is singular; the fitted chain carries only what the rows determine.");
        }
        out.method = "Maximum likelihood (divisor n)";
        out.notes.put("n", String.valueOf(n));
        return out;
    }

    /** factorModel: maximum likelihood by EM, on the variables' own scales. */
    public static SingleDistributionFit.Result factorModel(JSONObject spec) {
        SingleDistributionFit.Result out = new SingleDistributionFit.Result();
        // o[0] holds the variable names, and o[1] holds the rows with columns in the same order.
        Object[] o = FactorModelBuilder.ordered(spec);
        String[] vars = (String[]) o[0];
        int d = vars.length;
        int k = FactorModelBuilder.factors(spec);
        double[][] rows = MultivariateNormalBuilder.complete((double[][]) o[1]);
        int n = rows.length;
        // Needs at least d + 2 rows; for example 4 variables need 6.
        if (n <= d + 1) {
            throw new IllegalArgumentException("The factor model has " + n + " complete rows for " + d
                    + " variables: nothing to fit.");
        }
        double[] m = new double[d];
        double[] sd = new double[d];
        for (double[] r : rows) {
            for (int i = 0; i < d; i++) {
                m[i] += r[i] / n;
            }
        }
        for (double[] r : rows) {
            for (int i = 0; i < d; i++) {
                // Divisor-n variances, whose square roots rescale the standardised fit.
                sd[i] += (r[i] - m[i]) * (r[i] - m[i]) / n;
            }
        }
        for (int i = 0; i < d; i++) {
            sd[i] = Math.sqrt(sd[i]);
        }
        // The method text below says the fit works on the correlation matrix. Its loadings are
        // therefore multiplied by sd and its uniquenesses by sd^2; for example a loading of 0.8
        // with sd 2 gives L = 1.6, and a uniqueness of 0.36 gives psi = 1.44. A null fit aborts.
        FactorClassical.Fit f = FactorClassical.fit(rows, k);
        if (f == null) {
            throw new IllegalArgumentException("The factor model's maximum likelihood did not run.");
        }
        for (int i = 0; i < d; i++) {
            out.estimates.put("m_" + id(vars[i]), m[i]);
        }
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < k; j++) {
                out.estimates.put("L_" + id(vars[i]) + "_" + (j + 1), f.loadings[i][j] * sd[i]);
            }
            out.estimates.put("psi_" + id(vars[i]), f.uniqueness[i] * sd[i] * sd[i]);
            // The floor is compared on the standardised scale, before rescaling.
            if (f.uniqueness[i] <= HEYWOOD_FLOOR) {
                out.failures.add("psi_" + id(vars[i]) + ": a Heywood case - the maximum likelihood drove " + vars[i]
                        + "'s uniqueness to its floor (the factors explain all its variance); the fit is held at the floor.");
            }
        }
        // Non-convergence is not fatal: the last iterate is reported, with a failure message.
        if (!f.converged) {
            out.failures.add("L: the factor model's maximum likelihood did not converge in " + f.iterations
                    + " iterations; the last iterate stands.");
        }
        // The log-likelihood comes straight from the EM fit.
        out.logLik = f.logLik;
        out.method = "Maximum likelihood (EM on the correlation matrix; loadings on the variables' scale)";
        out.notes.put("n", String.valueOf(n));
        out.notes.put("factors", String.valueOf(k));
        return out;
    }

    // ---------------------------------------------------------------- shared

    static String id(String label) {
        // Every character outside letters, digits and underscore becomes "_", so "age (yrs)"
        // becomes "age__yrs_". Labels such as "a-b" and "a b" both map to "a_b", and a later put
        // replaces the earlier value.
        return label.replaceAll("[^A-Za-z0-9_]", "_");
    }

    static double mean(double[] x) {
        // An empty array gives NaN, which then flows into that group's estimate.
        if (x.length == 0) return Double.NaN;
        double s = 0d;
        for (double v : x) s += v;
        return s / x.length;
    }

    /** Matrix inverse by Gauss-Jordan with partial pivoting; null when singular. */
    static double[][] invert(double[][] a0) {
        // Copies a0 into an augmented [A | I] block, so a0 is left unchanged.
        int p = a0.length;
        double[][] a = new double[p][2 * p];
        for (int i = 0; i < p; i++) {
            System.arraycopy(a0[i], 0, a[i], 0, p);
            a[i][p + i] = 1d;
        }
        for (int c = 0; c < p; c++) {
            int piv = c;
            for (int r = c + 1; r < p; r++) {
                // Partial pivoting picks the row with the largest absolute entry in column c.
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
            }
            // The threshold is absolute, so a matrix whose entries are all tiny can be reported as
            // singular.
            if (Math.abs(a[piv][c]) < 1e-12d) return null;
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            double f = a[c][c];
            // Normalises the pivot row, then clears column c from every other row. When all
            // columns are done the left half is the identity and the right half is the inverse.
            for (int j = 0; j < 2 * p; j++) a[c][j] /= f;
            for (int r = 0; r < p; r++) {
                if (r != c) {
                    double g = a[r][c];
                    for (int j = 0; j < 2 * p; j++) a[r][j] -= g * a[c][j];
                }
            }
        }
        double[][] out = new double[p][p];
        for (int i = 0; i < p; i++) System.arraycopy(a[i], p, out[i], 0, p);
        return out;
    }

    /**
     * For a joint covariance, each variable's residual variance (first) and
     * its regression coefficients on its predecessors (then).
     */
    static double[][] chain(double[][] cov) {
        // For each i, solves the leading i-by-i block against the covariances of the earlier
        // variables with variable i, then takes v = cov_ii - coef·b. Example: cov = [[4, 2], [2,
        // 3]] gives row 0 = [4] and row 1 = [3 - 0.5*2, 0.5] = [2, 0.5]. Row i has length i + 1.
        int d = cov.length;
        double[][] out = new double[d][];
        for (int i = 0; i < d; i++) {
            double[][] a = new double[i][i];
            double[] b = new double[i];
            for (int r = 0; r < i; r++) {
                b[r] = cov[r][i];
                for (int c = 0; c < i; c++) {
                    a[r][c] = cov[r][c];
                }
            }
            double[] coef = i == 0 ? new double[0] : ConstructDiagnostics.solve(a, b);
            // A singular block gives zero coefficients, so the residual variance falls back to
            // cov_ii.
            if (coef == null) coef = new double[i];
            double v = cov[i][i];
            for (int r = 0; r < i; r++) v -= coef[r] * cov[r][i];
            out[i] = new double[i + 1];
            out[i][0] = Math.max(v, 0d);    // rounding can leave a collinear case slightly negative
            System.arraycopy(coef, 0, out[i], 1, i);
        }
        return out;
    }

    static Map<String, Double> copy(Map<String, Double> m) {
        // A LinkedHashMap keeps the source's iteration order, and later puts on the copy leave m
        // unchanged.
        return new LinkedHashMap<>(m);
    }
}
