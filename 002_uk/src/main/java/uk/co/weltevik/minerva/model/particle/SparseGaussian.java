package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;

/*** Cholesky on the precision <tt>J = Oᵀ·diag(1/v)·O</tt> as a sparse map
 *  (<tt>jRow[i][0..i-jFirst[i]]</tt>, diag included) instead of a dense
 *  matrix; the algorithm is the dense Gaussian algebra restricted to
 *  stored entries. */
final class SparseGaussian {
    final int n;
    final double[] c0;            //  structural intercept
    final double[] v;             //  diagonal arc variance
    final int[][] par;            //  parents (latent or observed)
    final double[][] coef;
    final double[] mu;            //  prior mean (computed)
    private final double[][] jrow; //  jrow[i][j-jFirst[i]] = J[i][j]
    private final int[] jFirst;   //  first stored column per row

    static final int WEIGHT = 0, MEAN = 1, DIAG = 2, FULL = 3;

    static final class Result {
        double logMarginal = Double.NEGATIVE_INFINITY;
        double[] mean, var;
        double[][] cov;           //  latent-block posterior covariance (FULL)
        int[] latent;             //  latent column -> node index
    }

    SparseGaussian(int n, double[] c0, int[][] par, double[][] coef, double[] v) {
        //  Prior mean, computed in index order from the parents' means.
        this.n = n; this.c0 = c0; this.par = par; this.coef = coef; this.v = v;
        mu = new double[n];
        //  Column-dependency front for the sparse factor: jFirst[i] =
        //  first stored column of row i.
        jFirst = new int[n];
        // Parents must have smaller indices than the child, since mu[par] is read before mu[i] is
        // set in this same pass. For example, c0 = {1, 0} with node 1 = 2·node 0 gives mu = {1,
        // 2}.
        for (int i = 0; i < n; i++) {
            double m = c0[i];
            int f = i;
            for (int j = 0; j < par[i].length; j++) {
                m += coef[i][j] * mu[par[i][j]];
                f = Math.min(f, par[i][j]);          //  mu reads parent cols
            }
            mu[i] = m;
            jFirst[i] = Math.min(jFirst[i], f);
            for (int j = 0; j < par[i].length; j++)  //  J writes (par[j],par[l])
                jFirst[par[i][j]] = Math.min(jFirst[par[i][j]], f);
        }
        // jFirst starts at 0 from array allocation. The min updates therefore never raise it, and
        // this loop is what caps each row start at its diagonal.
        for (int i = 0; i < n; i++) if (jFirst[i] > i) jFirst[i] = i;   //  defensive: a row never starts past its diagonal
        //  Allocate each row up to i (J is symmetric — only the lower part is
        //  stored; other entries are read via the symmetric accessor j()).
        jrow = new double[n][];
        for (int i = 0; i < n; i++) jrow[i] = new double[i - jFirst[i] + 1];
        //  J = Σ_i (Oᵀ·e_i · (1/v_i) · e_iᵀO), normalized to the lower triangle
        //  at store time: for i's pair (p,q) the contribution (1/v)·w_p·w_q
        //  lands at [max][min] (+).
        for (int i = 0; i < n; i++) {
            double w = 1.0 / v[i];
            int k = par[i].length;
            add(i, i, w);
            for (int a = 0; a < k; a++) {
                int p = par[i][a];
                double ca = coef[i][a];
                add(i, p, -w * ca);
                for (int b = 0; b < k; b++) {
                    // Only q ≤ p is added, so each unordered pair gets its lower-triangle
                    // contribution once and the diagonal (p = q) gets w·ca².
                    int q = par[i][b]; if (q <= p) add(p, q, w * ca * coef[i][b]);
                }
            }
        }
    }
    private void add(int r, int c, double x) {
        if (c > r) { int t = r; r = c; c = t; }      //  store the lower half
        // The caller must keep c ≥ jFirst[r]. Writing outside the precomputed front would fail
        // with an index error.
        jrow[r][c - jFirst[r]] += x;
    }
    /** the FULL J[r][c] entry (symmetric). */
    double j(int r, int c) {
        if (c > r) { int t = r; r = c; c = t; }
        // Entries left of the stored front are structural zeros.
        return c < jFirst[r] ? 0.0 : jrow[r][c - jFirst[r]];
    }

    Result condition(boolean[] observed, double[] value, int mode) {
        Result res = new Result();
        int nl = 0, no = 0;
        for (int i = 0; i < n; i++) { if (observed[i]) no++; else nl++; }
        int[] lat = new int[nl]; int[] li = new int[n]; Arrays.fill(li, -1);
        int k = 0;
        for (int i = 0; i < n; i++) if (!observed[i]) { li[i] = k; lat[k++] = i; }
        res.latent = lat;
        //  residual of every observed column
        double[] r = new double[n];
        for (int i = 0; i < n; i++) r[i] = observed[i] ? value[i] - mu[i] : 0.0;
        //  quad_OO + b from a single scan of J's stored triangle
        double quadOO = 0;
        double[] b = new double[nl];
        for (int i = 0; i < n; i++) for (int c = jFirst[i]; c <= i; c++) {
            double x = jrow[i][c - jFirst[i]]; if (x == 0) continue;
            boolean oi = observed[i], oc = observed[c];
            // Only the lower triangle is stored, so each off-diagonal observed pair stands for
            // both J[i][c] and J[c][i] and is counted twice. The diagonal is counted once.
            if (oi && oc) quadOO += (i == c ? 1.0 : 2.0) * x * r[i] * r[c];
            else if (oi) b[li[c]] += x * r[i];
            else if (oc) b[li[i]] += x * r[c];
        }
        double logDetJ = 0;
        // det J = Π 1/v[i], because O is unit lower triangular in topological order. For example,
        // with v = {2, 0.5}, logDetJ = −ln2 + ln2 = 0.
        for (int i = 0; i < n; i++) logDetJ -= Math.log(v[i]);
        if (nl == 0) {
            // With no latent nodes the marginal is just the Gaussian density of the residuals
            // under J. Variances are all zero and cov is empty.
            res.logMarginal = -0.5 * (quadOO - logDetJ + no * Math.log(2 * Math.PI));
            res.mean = value.clone();
            res.var = new double[n]; res.cov = new double[0][0];
            return res;
        }
        //  sparse Cholesky JLL = L·Lᵀ over the latent block, with per-column
        //  fill fronts: first[k] = first latent column with a stored nonzero
        //  entry in that latent's row
        int[] first = new int[nl];
        // first[k1] looks only at the first latent column with a nonzero stored entry. Columns in
        // the row before the diagonal count toward it, but columns the Cholesky fills in later do
        // not, so L's fronts come from J's stored pattern.
        for (int k1 = 0; k1 < nl; k1++) {
            int i = lat[k1], f = k1;
            for (int c = jFirst[i]; c < i; c++)
                if (!observed[c] && jrow[i][c - jFirst[i]] != 0.0) { f = Math.min(f, li[c]); break; }
            first[k1] = f;
        }
        double[][] L = new double[nl][];
        for (int k1 = 0; k1 < nl; k1++) L[k1] = new double[k1 - first[k1] + 1];
        double logDetLL = 0;
        for (int k1 = 0; k1 < nl; k1++) {
            int i = lat[k1];
            for (int c = first[k1]; c <= k1; c++) {
                double s = j(i, lat[c]);
                int lo = Math.max(first[k1], first[c]);
                for (int t = lo; t < c; t++) s -= L[k1][t - first[k1]] * L[c][t - first[c]];
                // A zero, negative or NaN pivot means the latent block is not positive definite.
                // The result goes back with logMarginal still at negative infinity and mean, var
                // and cov null, so callers must check before reading them.
                if (c == k1) { if (!(s > 0) || Double.isNaN(s)) return res; //  !(s>0) also rejects NaN
                    L[k1][c - first[k1]] = Math.sqrt(s); logDetLL += 2 * Math.log(L[k1][c - first[k1]]); }
                else L[k1][c - first[k1]] = s / L[c][c - first[c]];
            }
        }
        double[] y = solve(L, first, b);                             //  y = JLL^-1·b
        double quad = quadOO;
        for (int k1 = 0; k1 < nl; k1++) quad -= b[k1] * y[k1];
        // The log-determinant of the posterior precision of the observed nodes is logDetJ minus
        // log|JLL|. The quadratic form is the Schur complement, quadOO − bᵀ·JLL⁻¹·b.
        res.logMarginal = -0.5 * (quad - (logDetJ - logDetLL) + no * Math.log(2 * Math.PI));
        if (mode == WEIGHT) return res;
        res.mean = new double[n];
        // The posterior mean of a latent node is mu − JLL⁻¹·b, because b collects J_LO·r_O.
        // Observed nodes keep their given value.
        for (int i = 0; i < n; i++) res.mean[i] = observed[i] ? value[i] : mu[i] - y[li[i]];
        if (mode == MEAN) return res;
        res.var = new double[n];
        if (mode == DIAG) {
            double[] d = takahashiDiag(L, first);
            for (int k1 = 0; k1 < nl; k1++) res.var[lat[k1]] = d[k1];
            return res;
        }
        //  FULL: backsolve-per-column (O(nl·nnz(L))), then symmetrize
        double[][] cov = new double[nl][nl];
        double[] e = new double[nl];
        for (int k1 = 0; k1 < nl; k1++) {
            Arrays.fill(e, 0.0); e[k1] = 1.0;
            double[] col = solve(L, first, e);
            for (int t = 0; t < nl; t++) cov[t][k1] = col[t];
        }
        for (int k1 = 0; k1 < nl; k1++) for (int t = 0; t < k1; t++) {
            double s = 0.5 * (cov[k1][t] + cov[t][k1]);
            cov[k1][t] = s; cov[t][k1] = s;
        }
        for (int k1 = 0; k1 < nl; k1++) res.var[lat[k1]] = cov[k1][k1];
        res.cov = cov;
        return res;
    }

    /** solves (L·Lᵀ)·x = b with the per-column-front sparse factor. */
    private static double[] solve(double[][] L, int[] first, double[] b) {
        int n = b.length;
        double[] z = new double[n];
        for (int k = 0; k < n; k++) {
            double s = b[k];
            for (int t = first[k]; t < k; t++) s -= L[k][t - first[k]] * z[t];
            z[k] = s / L[k][k - first[k]];
        }
        double[] x = new double[n];
        for (int k = n - 1; k >= 0; k--) {
            double s = z[k];
            // The back solve reads column k of Lᵀ by scanning the later rows whose front reaches
            // back to k.
            for (int r = k + 1; r < n; r++)
                if (first[r] <= k) s -= L[r][k - first[r]] * x[r];
            x[k] = s / L[k][k - first[k]];
        }
        return x;
    }

    /** diag of the inverse via the Takahashi recursions over the filled fronts:
     *  S[i][j] = δij/C[i][i] - (1/C[i][i])·Σ_{k>i} C[k][i]·S[k][j], j >= i,
     *  so every read is a fillable position of S (descending j within a row
     *  keeps those reads first-pass). */
    private static double[] takahashiDiag(double[][] L, int[] first) {
        int n = L.length;
        double[][] S = new double[n][];
        for (int k = 0; k < n; k++) S[k] = new double[k - first[k] + 1];
        for (int i = n - 1; i >= 0; i--) {
            double lii = L[i][i - first[i]];
            for (int j = n - 1; j >= i; j--) {
                // Positions left of a row's front are not allocated in S, so those entries are
                // skipped and never read.
                if (first[j] > i) continue;          //  S[j][i] structurally 0
                double s = i == j ? 1.0 / (lii * lii) : 0.0;
                for (int k = i + 1; k < n; k++) {
                    if (first[k] > i) continue;      //  L[k][i] == 0
                    double lki = L[k][i - first[k]] / lii;
                    if (lki == 0) continue;
                    double skj;
                    // S is stored lower only. S[k][j] with k < j is read as S[j][k], and positions
                    // outside a front read as 0.
                    if (k >= j) skj = first[k] <= j ? S[k][j - first[k]] : 0.0;
                    else        skj = first[j] <= k ? S[j][k - first[j]] : 0.0;
                    s -= lki * skj;
                }
                S[j][i - first[j]] = s;
            }
        }
        double[] d = new double[n];
        for (int k = 0; k < n; k++) d[k] = S[k][k - first[k]];
        return d;
    }
}
