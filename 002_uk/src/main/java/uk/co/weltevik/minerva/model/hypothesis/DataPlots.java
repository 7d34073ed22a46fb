package uk.co.weltevik.minerva.model.hypothesis;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.Constructs;
import uk.co.weltevik.minerva.model.constructs.RegressionFit;

/**
 * The figures behind the data-and-fit plots: Beta quantiles for the Q-Q bands, the verdict on a
 * fit check, and the Wald tests of a regression's coefficients.
 */
public final class DataPlots {

    private DataPlots() {
    }

    /** The p-quantile of Beta(a, b), by bisection on its distribution function. */
    public static double betaQuantile(double p, int a, int b) {
        // Bisection needs only a monotone cdf; Probability.beta(a, b, x) is the regularised
        // incomplete beta, the Beta(a, b) cdf on [0, 1].
        double lo = 0, hi = 1;
        // 100 halvings shrink the unit bracket to 2^-100, well below double spacing near any p, so
        // the loop always runs to the end.
        for (int i = 0; i < 100; i++) {
            double mid = 0.5 * (lo + hi);
            if (Probability.beta(a, b, mid) < p) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    /**
     * The verdict on a fit check ({@code checks}, {@code values}, {@code outliers}, {@code qq}):
     * "poor" when a check's p is below 0.01 or more than 5% of the values are outliers (and more
     * than one), "doubtful" when a p is below 0.05, more than 1% are outliers or more than 5% of
     * the Q-Q points leave their band, else "good"; {@code {level, reasons}}.
     */
    public static JSONObject verdict(JSONObject out) {
        JSONArray reasons = new JSONArray();
        int level = 0;
        JSONArray ck = out.optJSONArray("checks");
        for (int i = 0; ck != null && i < ck.length(); i++) {
            // A check with no p reads as NaN, and NaN < 0.05 is false, so it neither raises the
            // level nor adds a reason.
            double p = ck.getJSONObject(i).optDouble("p", Double.NaN);
            if (p < 0.05) {
                level = Math.max(level, p < 0.01 ? 2 : 1);
                reasons.put(ck.getJSONObject(i).optString("statistic") + ": p = " + String.format("%.3g", p));
            }
        }
        int n = out.optJSONArray("values") == null ? 0 : out.getJSONArray("values").length();
        int o = out.optInt("outliers", 0);
        // With 100 values, 3 outliers give "doubtful" (above 1, not above 5) and 6 give "poor";
        // the o > 1 test keeps a single outlier in a small sample from ever reaching "poor".
        if (o > 1 && o > 0.05 * n) level = 2;
        else if (o > 0.01 * n) level = Math.max(level, 1);
        // The reason is given whenever outliers raise the level at all, whether to "doubtful" or
        // to "poor".
        if (o > 0.01 * n) reasons.put(o + " of " + n + " values outside their predictive's 99% range");
        JSONObject qq = out.optJSONObject("qq");
        JSONArray panels = qq == null ? null : qq.optJSONArray("panels");
        int outside = 0, points = 0;
        for (int i = 0; panels != null && i < panels.length(); i++) {
            outside += panels.getJSONObject(i).optInt("outside", 0);
            points += panels.getJSONObject(i).optJSONArray("points") == null ? 0
                    : panels.getJSONObject(i).getJSONArray("points").length();
        }
        // For example, 6 of 100 Q-Q points outside gives "doubtful"; the Q-Q test never raises the
        // level past 1.
        if (outside > 0.05 * points && outside > 1) {
            level = Math.max(level, 1);
            reasons.put(outside + " of " + points + " Q-Q points outside their 95% band");
        }
        // level is only ever 0, 1 or 2, so it always indexes the label array.
        return new JSONObject().put("level", new String[]{"good", "doubtful", "poor"}[level]).put("reasons", reasons);
    }

    /**
     * The Wald tests of a regression's coefficients at the maximum-likelihood fit: each
     * coefficient's z and two-sided p, and overall the joint chi-square test that every
     * coefficient but the intercept and the cut points is zero; {@code {error}} when the fit or
     * its covariance fails.
     */
    public static JSONObject waldTests(String construct, JSONObject spec) {
        String fam = Constructs.regressionFamily(construct, spec);
        // A null family or a null spec gives the same error object, never an exception.
        if (fam == null || spec == null) return new JSONObject().put("error", "This is not a regression.");
        RegressionFit.Result r;
        try {
            // The spec is copied through its JSON text, so adding "family" leaves the caller's
            // object unchanged.
            r = RegressionFit.fit(new JSONObject(spec.toString()).put("family", fam));
        } catch (RuntimeException e) {
            return new JSONObject().put("error", "The regression could not be fitted: " + e.getMessage());
        }
        // covRaw gives each coefficient's own standard error and cov gives the joint test, so both
        // are needed.
        if (r.cov == null || r.covRaw == null)
            return new JSONObject().put("error", "The coefficients' covariance is singular, so they have no Wald tests.");
        JSONArray coefs = new JSONArray();
        List<Integer> tested = new ArrayList<>();
        int k = 0;
        // k numbers the raw coefficients flat in block order, the same order as ids, covRaw and
        // the blocks of standardised.
        for (int b = 0; b < r.raw.length; b++) {
            for (int c = 0; c < r.raw[b].length; c++, k++) {
                boolean icpt = c == 0 && r.intercept;
                // Clamping at 0 keeps a slightly negative diagonal from rounding out of the square
                // root; a zero se gives an infinite z.
                double se = Math.sqrt(Math.max(0, r.covRaw[k][k])), z = r.raw[b][c] / se;
                JSONObject o = new JSONObject().put("id", r.ids.get(k))
                        .put("term", icpt ? "(intercept)" : r.covariates.get(c - (r.intercept ? 1 : 0)))
                        .put("estimate", r.raw[b][c]).put("se", se).put("z", z).put("p", ClassicalTests.normalTwoSided(z));
                // Block b of a categorical fit is labelled with category b + 1.
                if ("categorical".equals(r.family)) o.put("category", r.categories.get(b + 1));
                coefs.put(o);
                // Intercepts are reported but left out of the joint test.
                if (!icpt) tested.add(k);
            }
        }
        JSONArray notes = new JSONArray().put("Wald tests at the maximum-likelihood fit ("
                + r.estimate + "), from the normal approximation.");
        if (r.reason != null) notes.put(r.reason);
        int m = tested.size();
        double[][] v = new double[m][m];
        double[] e = new double[m];
        for (int i = 0; i < m; i++) {
            int a = tested.get(i);
            // The joint test uses the standardised estimates with cov, not the raw estimates with
            // covRaw.
            e[i] = flat(r.standardised, a);
            for (int j = 0; j < m; j++) v[i][j] = r.cov[a][tested.get(j)];
        }
        // stat below is e' V^-1 e, found by solving V w = e rather than inverting V.
        double[] w = solve(v, e);
        double stat = 0;
        for (int i = 0; w != null && i < m; i++) stat += e[i] * w[i];
        // Checked after the solve: with m == 0, solve returns an empty array rather than null, so
        // the two errors stay apart.
        if (m == 0 || w == null)
            return new JSONObject().put("error", m == 0 ? "The regression has no coefficient to test." : "The covariance of the coefficients is singular.");
        return new JSONObject().put("overall", new JSONObject().put("test", "Wald chi-square test that every regressor's coefficient is 0")
                .put("statistic", stat).put("df", m).put("p", ClassicalTests.chiSquareUpper(stat, m)))
                .put("coefficients", coefs).put("notes", notes);
    }

    /**
     * Maps a flat index into consecutive blocks: for block lengths {3, 2}, k = 4 is element 1 of
     * the second block; past the end gives NaN.
     */
    private static double flat(double[][] blocks, int k) {
        for (double[] b : blocks) {
            if (k < b.length) return b[k];
            k -= b.length;
        }
        return Double.NaN;
    }

    /** Gaussian elimination with partial pivoting; null when singular. */
    private static double[] solve(double[][] a0, double[] b0) {
        int n = b0.length;
        double[][] a = new double[n][];
        // Works on copies, so the caller's matrix and vector are left as they were.
        for (int i = 0; i < n; i++) a[i] = a0[i].clone();
        double[] b = b0.clone();
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
            // Written as !(... > 1e-300) so that a NaN pivot also counts as singular.
            if (!(Math.abs(a[piv][c]) > 1e-300)) return null;
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            double tb = b[c];
            b[c] = b[piv];
            b[piv] = tb;
            for (int r = c + 1; r < n; r++) {
                double f = a[r][c] / a[c][c];
                for (int j = c; j < n; j++) a[r][j] -= f * a[c][j];
                b[r] -= f * b[c];
            }
        }
        double[] x = new double[n];
        // Back substitution on the upper-triangular system the elimination left.
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int j = r + 1; j < n; j++) s -= a[r][j] * x[j];
            x[r] = s / a[r][r];
        }
        return x;
    }
}
