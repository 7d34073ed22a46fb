package uk.co.weltevik.minerva.model.particle;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Random;

/**
 * Linear Gaussian state-space filtering: the log-likelihood, smoothed states and signals,
 * forecasts and posterior latent-state draws.
 *
 * <p>State equation {@code a(t) = T a(t-1) + c(t) + u(t), u ~ N(0,Q)}; observation equation
 * {@code y(t) = Z a(t) + d(t) + e(t), e ~ N(0,H)}; missing entries of {@code y} (NaN) are
 * skipped. All quantities may vary over time ({@code *(t)}); a call for a given entity is
 * allowed to ignore {@code t}.
 *
 * <p><b>Diffuse start.</b> A state flagged in {@code diffuse} is fully diffuse: its
 * variance in the initial covariance is zeroed and it is handled exactly with the
 * Durbin-Koopman two-part prediction error decomposition (variance portions {@code Pinf}),
 * until the diffuse part has vanished.
 *
 * <p><b>Steady state.</b> For a univariate observation equation with fully time-invariant
 * matrices and no diffuse states, the covariance recursion converges; once it has settled
 * the filter switches to a constant-gain update. Changing inputs ({@code c(t)}, {@code d(t)})
 * do not affect the covariance and are honoured step by step. A non-diagonal {@code H} is
 * handled by whitening the observed block with its Cholesky factor; if that block is not
 * positive definite the log-likelihood is negative infinity.
 */
public final class StateSpace {

    /** Time-varying system matrices; constant entities may ignore the time index.
     *  All returned matrices must be treated as read-only. */
    public interface Model {
        int m();
        int p();
        double[][] T(int t);
        double[] c(int t);
        double[][] Q(int t);
        double[][] Z(int t);
        double[] d(int t);
        double[][] H(int t);
    }

    /** A fixed model: constant matrices, plus optional per-time intercept inputs
     *  ({@link #inputs}) or constant inputs. Per-time matrices can be set with
     *  {@link #varying}. */
    public static final class Fixed implements Model {
        private final double[][] T, Q, Z, H;
        double[][] cIn, dIn;                  // optional per-time inputs
        double[] cConst, dConst;              // constant inputs
        // optional per-time matrices, null = constant
        double[][][] Tt, Qt, Zt, Ht;

        public Fixed(double[][] T, double[][] Q, double[][] Z, double[][] H) {
            this.T = T; this.Q = Q; this.Z = Z; this.H = H;
        }

        public Fixed inputs(double[][] c, double[][] d) { this.cIn = c; this.dIn = d; return this; }

        public Fixed constantInputs(double[] c, double[] d) { this.cConst = c; this.dConst = d; return this; }

        /** Per-time matrices: a {@code null} array or entry means the constant matrix. */
        public Fixed varying(double[][][] Tt, double[][][] Qt, double[][][] Zt, double[][][] Ht) {
            this.Tt = Tt; this.Qt = Qt; this.Zt = Zt; this.Ht = Ht; return this;
        }

        private static <X> X at(X[] arr, int t, X def) {
            return arr != null && t >= 0 && t < arr.length && arr[t] != null ? arr[t] : def;
        }

        public int m() { return T.length; }
        public int p() { return Z.length; }
        public double[][] T(int t) { return at(Tt, t, T); }
        public double[] c(int t) { return cIn != null && t >= 0 && t < cIn.length ? cIn[t] : cConst; }
        public double[][] Q(int t) { return at(Qt, t, Q); }
        public double[][] Z(int t) { return at(Zt, t, Z); }
        public double[] d(int t) { return dIn != null && t >= 0 && t < dIn.length ? dIn[t] : dConst; }
        public double[][] H(int t) { return at(Ht, t, H); }

        boolean invariant() { return Tt == null && Qt == null && Zt == null && Ht == null; }
    }

    public final Model sys;
    final double[] a0;
    final double[][] P0;
    final boolean[] diffuse;           // per-state exact-diffuse flags (null = none diffuse)
    final int m, p;

    public StateSpace(Model sys, double[] initState, double[][] initCov, boolean[] diffuse) {
        this.sys = sys; this.a0 = initState; this.P0 = initCov;
        this.m = sys.m(); this.p = sys.p();
        boolean any = false;
        if (diffuse != null) { for (boolean b : diffuse) any |= b; }
        this.diffuse = any ? diffuse : null;
    }

    static final double LOG2PI = Math.log(2 * Math.PI);
    static final double DIFFUSE_TOL = 1e-10;

    /** One measurement update of the filter (steady-state updates carry only {@code v},
     *  {@code F} and {@code M}; exact-diffuse updates also carry {@code Minf},
     *  {@code Finf}). For transformed (non-diagonal H) updates, {@code z} is in the
     *  whitened space. */
    static final class Step {
        double[] z;                    // Z row used (length m)
        double v, F;                   // innovation and its variance
        double Finf;                   // diffuse part of F (0 if none)
        double[] M, Minf;              // P z and its diffuse counterpart Pinf z
        int idx = -1;                  // original observation element, or -1 if whitened
    }

    /** A filtered run: predicted/filtered states and covariances, the per-step update
     *  quantities, and the log-likelihood. */
    public static final class Run {
        public double ll;
        public int n;
        public double[][] ap;          // predicted state means       [t][m]
        public double[][] af;          // filtered  state means       [t][m]
        public double[][][] Pp;        // predicted covariances       [t][m][m] (null unless stored)
        public double[][][] Pf;        // filtered  covariances       [t][m][m]
        Step[][] steps;                // updates performed at t (empty array = fully missing)
        boolean diffuseUsed;
        boolean transformed;
        public double[] aEnd;          // filtered state at the last row
        public double[][] PEnd;        //   ... and its covariance
    }

    /** Log-likelihood for a univariate observation with a scalar offset subtracted from
     *  {@code y}. For fully time-invariant, non-diffuse models it takes the scalar fast path
     *  (the update touches only the non-zero entries of the observation row); otherwise it
     *  falls back to the general filter on the centred series. */
    public double logLikScalar(double[] y, double offset, int start) {
        // Only a univariate, fully time-invariant, non-diffuse Fixed model may take the scalar
        // path, because that path reads every matrix once at t = 0 and never rechecks it.
        if (p == 1 && diffuse == null && sys instanceof Fixed && ((Fixed) sys).invariant()) {
            return scalarLogLik(y, offset, start);
        }
        double[][] col = new double[y.length][1];
        // Subtracting the offset here, rather than passing it on, keeps logLik's NaN handling
        // intact: a NaN minus any offset is still NaN, so missing rows stay missing.
        for (int t = 0; t < y.length; t++) col[t][0] = y[t] - offset;
        return logLik(col, start);
    }

    /** Log-likelihood of the observations, counting only rows from {@code start} on;
     *  NaN = missing. */
    public double logLik(double[][] y, int start) {
        return filter(y, start, false).ll;
    }

    /** Full filter. {@code store = true} keeps the per-step states/covariances and update
     *  quantities for smoothing and diagnostics; {@code store = false} keeps only the
     *  log-likelihood and the final filtered state and covariance. */
    public Run filter(double[][] y, int start, boolean store) {
        int n = y.length;
        Run r = new Run();
        r.n = n;
        if (store) {
            r.ap = new double[n][]; r.af = new double[n][];
            r.Pp = new double[n][][]; r.Pf = new double[n][][]; r.steps = new Step[n][];
        }

        // The filter works on copies, so a0 and P0 are never changed and repeated calls on one
        // instance start from the same point.
        double[] a = a0.clone();
        double[][] P = copy(P0);
        double[][] Pinf = null;
        if (diffuse != null) {
            Pinf = new double[m][m];
            // A diffuse state gets unit variance in Pinf, and its row and column in P are zeroed,
            // so the proper part carries no information about it.
            for (int i = 0; i < m; i++) if (diffuse[i]) {
                Pinf[i][i] = 1.0;
                for (int j = 0; j < m; j++) { P[i][j] = 0.0; P[j][i] = 0.0; }
            }
        }
        double ll = 0.0;

        // Steady-state detection (univariate, fully invariant, non-diffuse only).
        boolean steadyOk = p == 1 && Pinf == null && sys instanceof Fixed && ((Fixed) sys).invariant();
        boolean conv = false;
        int stable = 0;
        double[][] Pc = null, Pfc = null, Pstart = null;
        Step sc = null;

        for (int t = 0; t < n; t++) {
            // Once converged, the covariance is frozen at Pc (predicted) and Pfc (filtered). Only
            // the mean is propagated, using the gain vector sc.M / sc.F.
            if (conv) {
                // ---- constant-gain update from the settled covariance ----
                double[] dt0 = sys.d(t);
                boolean obs1 = !Double.isNaN(y[t][0]);
                // Pc and Pfc are shared, not copied, across every converged row of a stored run,
                // so callers must not modify r.Pp or r.Pf.
                if (store) { r.ap[t] = a.clone(); r.Pp[t] = Pc; }
                Step st1 = null;
                if (obs1) {
                    double v = y[t][0] - (dt0 == null ? 0.0 : dt0[0]);
                    for (int j = 0; j < m; j++) v -= sc.z[j] * a[j];
                    if (!Double.isFinite(v)) { r.ll = Double.NEGATIVE_INFINITY; return r; }
                    double ki = v / sc.F;
                    for (int j = 0; j < m; j++) a[j] += sc.M[j] * ki;
                    // The contribution here is the same Gaussian log-density term as the general
                    // path, but it uses the frozen F.
                    if (t >= start) ll -= 0.5 * (LOG2PI + Math.log(sc.F) + v * v / sc.F);
                    if (store) { st1 = new Step(); st1.z = sc.z; st1.v = v; st1.F = sc.F; st1.M = sc.M; st1.idx = 0; }
                }
                if (store) {
                    r.af[t] = a.clone(); r.Pf[t] = obs1 ? Pfc : Pc;
                    r.steps[t] = obs1 ? new Step[]{st1} : new Step[0];
                }
                // The end covariance is copied so that the caller's PEnd does not alias the shared
                // steady-state matrix.
                if (t == n - 1) { r.aEnd = a.clone(); r.PEnd = copy(obs1 ? Pfc : Pc); }
                double[][] Tt = sys.T(t);
                int[][] nz = nz(Tt);
                double[] ct = sys.c(t);
                a = ta(Tt, nz, a);
                if (ct != null) for (int j = 0; j < m; j++) a[j] += ct[j];
                // A missing row skips the measurement update, so the next prediction is T Pc T' +
                // Q rather than Pc. Detection therefore restarts from that covariance in the
                // general branch.
                if (!obs1) { P = tptQ(Tt, nz, Pc, sys.Q(t)); conv = false; stable = 0; } // missing broke the steady state
                continue;
            }
            // Pstart holds the predicted covariance at the start of this step, so the convergence
            // test compares successive predicted covariances.
            if (steadyOk) Pstart = copy(P);
            // ---- general (diffuse-capable) update ----
            if (store) { r.ap[t] = a.clone(); r.Pp[t] = copy(P); }
            double[][] Zt = sys.Z(t);
            double[][] Ht = sys.H(t);
            double[] dt = sys.d(t);

            int[] obs = observed(y[t]);
            int k = obs.length;
            Step[] st = store ? new Step[k] : null;
            if (k > 0) {
                double[] yo = new double[k], hdiag = new double[k];
                double[][] zo = new double[k][];
                double[][] ho = new double[k][k];
                for (int i = 0; i < k; i++) {
                    // The d(t) intercept is taken off before any whitening, so the whitened
                    // innovation is L^-1 (y - d - Z a).
                    yo[i] = y[t][obs[i]] - (dt == null ? 0.0 : dt[obs[i]]);
                    zo[i] = Zt[obs[i]];
                    // Only the block of H belonging to the observed elements is used. This means
                    // missing entries also drop their correlations.
                    for (int j = 0; j < k; j++) ho[i][j] = Ht[obs[i]][obs[j]];
                }
                // ---- correlated observation noise: whiten with the Cholesky factor of H ----
                boolean plain = diagonal(ho);
                double[][] L = null;
                if (!plain) {
                    r.transformed = true;
                    // L must be invertible to whiten, so the strict factor is used. A singular or
                    // indefinite observed block makes the likelihood negative infinity.
                    L = cholPsdStrict(ho);
                    if (L == null) { r.ll = Double.NEGATIVE_INFINITY; return r; }
                    // Whitening by L^-1 turns the k observations into uncorrelated ones with unit
                    // noise variance. Each can then be updated one at a time.
                    yo = forwardSolve(L, yo);
                    double[][] zz = new double[k][];
                    for (int j = 0; j < m; j++) {
                        double[] col = new double[k];
                        for (int i = 0; i < k; i++) col[i] = zo[i][j];
                        col = forwardSolve(L, col);
                        for (int i = 0; i < k; i++) { if (zz[i] == null) zz[i] = new double[m]; zz[i][j] = col[i]; }
                    }
                    zo = zz;
                    for (int i = 0; i < k; i++) {
                        hdiag[i] = 1.0;
                        // Jacobian of the whitening: log|H_o| = 2 * sum(log L_ii), so each half
                        // log-determinant term is log L_ii. For example, a diagonal element L_ii
                        // of 2 adds -log 2.
                        if (t >= start) ll -= Math.log(L[i][i]);
                    }
                } else {
                    for (int i = 0; i < k; i++) hdiag[i] = ho[i][i];
                }
                // ---- univariate measurement updates, two-part in the diffuse case ----
                for (int i = 0; i < k; i++) {
                    double[] z = zo[i];
                    double v = yo[i];
                    for (int j = 0; j < m; j++) v -= z[j] * a[j];
                    double[] M = mulV(P, z);
                    double F = dot(z, M) + hdiag[i];
                    double Finf = 0.0;
                    double[] Minf = null;
                    if (Pinf != null) {
                        Minf = mulV(Pinf, z);
                        Finf = dot(z, Minf);
                        // A Finf within a relative 1e-10 of max(1, |F|) counts as zero. The
                        // element is then treated as carrying no diffuse information, and the
                        // ordinary update is used.
                        if (Finf <= DIFFUSE_TOL * Math.max(1.0, Math.abs(F))) { Finf = 0.0; Minf = null; }
                    }
                    if (!Double.isFinite(v)) { r.ll = Double.NEGATIVE_INFINITY; return r; }
                    // Exact diffuse update: the gain uses Minf / Finf. The proper covariance gets
                    // the Durbin-Koopman correction, and Pinf loses the rank-one term Minf Minf' /
                    // Finf.
                    if (Finf > 0.0) {
                        r.diffuseUsed = true;
                        double ki = v / Finf;
                        for (int j = 0; j < m; j++) a[j] += Minf[j] * ki;
                        double f2 = F / (Finf * Finf);
                        for (int x = 0; x < m; x++) for (int yc = 0; yc < m; yc++)
                            P[x][yc] += Minf[x] * Minf[yc] * f2 - (M[x] * Minf[yc] + Minf[x] * M[yc]) / Finf;
                        for (int x = 0; x < m; x++) for (int yc = 0; yc < m; yc++)
                            Pinf[x][yc] -= Minf[x] * Minf[yc] / Finf;
                        // In the diffuse branch only log Finf enters the likelihood. The
                        // innovation's quadratic term is left out because it does not converge as
                        // the diffuse variance grows.
                        if (t >= start) ll -= 0.5 * (LOG2PI + Math.log(Finf));
                    } else {
                        // The negated comparison also rejects a NaN F, which a plain F <= 0 test
                        // would let through.
                        if (!(F > 0.0) || !Double.isFinite(F)) { r.ll = Double.NEGATIVE_INFINITY; return r; }
                        double ki = v / F;
                        for (int j = 0; j < m; j++) a[j] += M[j] * ki;
                        for (int x = 0; x < m; x++) {
                            double mx = M[x] / F;
                            for (int yc = 0; yc < m; yc++) P[x][yc] -= mx * M[yc];
                        }
                        if (t >= start) ll -= 0.5 * (LOG2PI + Math.log(F) + v * v / F);
                    }
                    // Repeated rank-one subtractions let the two triangles drift apart in floating
                    // point, so they are averaged after every element.
                    symmetrise(P);
                    if (Pinf != null) symmetrise(Pinf);
                    if (store) {
                        Step s = new Step();
                        s.z = z; s.v = v; s.F = F; s.Finf = Finf; s.M = M; s.Minf = Minf;
                        // idx is kept only for unwhitened updates. refilterMeans reads y[t][idx]
                        // directly, which is meaningless after whitening.
                        if (plain) s.idx = obs[i];
                        st[i] = s;
                    }
                }
            }
            if (store) { r.af[t] = a.clone(); r.Pf[t] = copy(P); r.steps[t] = st; }
            if (t == n - 1) { r.aEnd = a.clone(); r.PEnd = copy(P); }

            // ---- time update for t+1 ----
            double[][] Tt = sys.T(t);
            int[][] nz = nz(Tt);
            double[] ct = sys.c(t);
            a = ta(Tt, nz, a);
            if (ct != null) for (int j = 0; j < m; j++) a[j] += ct[j];
            P = tptQ(Tt, nz, P, sys.Q(t));
            if (Pinf != null) {
                // Pinf propagates without Q. Once every entry is at most 1e-10, the diffuse phase
                // ends for good and Pinf stays null from then on.
                Pinf = tptQ(Tt, nz, Pinf, null);
                double mx = 0.0; for (double[] row : Pinf) for (double x : row) mx = Math.max(mx, Math.abs(x));
                if (mx <= DIFFUSE_TOL) Pinf = null;
            }
            // ---- steady-state switch ----
            if (steadyOk) {
                double diff = 0.0, scale = 1.0;
                for (int i = 0; i < m; i++) for (int j = 0; j < m; j++) {
                    diff = Math.max(diff, Math.abs(P[i][j] - Pstart[i][j]));
                    scale = Math.max(scale, Math.abs(P[i][j]));
                }
                // Convergence needs three consecutive predicted covariances unchanged to a
                // relative 1e-11. The scale has a floor of 1, so for tiny covariances the test
                // becomes absolute.
                stable = diff <= 1e-11 * scale ? stable + 1 : 0;
                if (stable >= 3) {
                    conv = true;
                    Pc = P;
                    sc = new Step();
                    // The observation row and noise for the frozen update are taken from t + 1,
                    // the next row they will apply to. In an invariant model this is the same as
                    // at any t.
                    sc.z = sys.Z(t + 1)[0];
                    sc.M = mulV(Pc, sc.z);
                    sc.F = dot(sc.z, sc.M) + sys.H(t + 1)[0][0];
                    // A non-positive steady F cannot give a valid density, so the whole likelihood
                    // is rejected.
                    if (!(sc.F > 0.0)) { r.ll = Double.NEGATIVE_INFINITY; return r; }
                    Pfc = copy(Pc);
                    for (int x = 0; x < m; x++) {
                        double mx = sc.M[x] / sc.F;
                        for (int yc = 0; yc < m; yc++) Pfc[x][yc] -= mx * sc.M[yc];
                    }
                    symmetrise(Pfc);
                }
            }
        }
        // With no rows, the end state is the initial state unchanged, so that forecast can start
        // from it.
        if (n == 0) { r.aEnd = a0.clone(); r.PEnd = copy(P0); }
        r.ll = ll;
        return r;
    }

    /** Scalar fast path ({@link #logLikScalar}): the matrices are constant, so every update
     *  touches only the non-zero entries of the observation row and the filtered covariance
     *  is P minus a symmetric rank-one term (its two triangles are mirrored instead of
     *  recomputed). Once the covariance settles (three consecutive updates unchanged to a
     *  relative 1e-11) later updates use a constant gain and the covariance recursion stops
     *  running until a missing observation. */
    private double scalarLogLik(double[] y, double offset, int start) {
        int n = y.length;
        double[][] T = sys.T(0), Q = sys.Q(0);
        double[] Z = sys.Z(0)[0];
        double H = sys.H(0)[0][0];
        int[][] nz = nz(T);
        // Only the non-zero entries of the observation row enter P Z and F. For a
        // level-plus-seasonal Z with two non-zero entries, each P Z sum has 2 terms instead of m.
        int[] zi = nonZero(Z);                 // the observed state entries

        double[] a = a0.clone(), an = new double[m];
        double[] PZ = new double[m], Kc = new double[m];
        double[][] P = copy(P0), Pf = new double[m][m];
        double[][] TP = new double[m][m], Pn = new double[m][m];

        boolean conv = false;
        int stable = 0;
        double Fc = 0.0;
        double ll = 0.0;

        for (int t = 0; t < n; t++) {
            boolean obs = !Double.isNaN(y[t]);
            // from points to P when the row is missing or already converged, and to Pf after an
            // ordinary update. The time update below always advances the right one.
            double[][] from = P;                               // covariance advancing this step
            if (obs) {
                double[] dt = sys.d(t);
                double v = y[t] - offset - (dt == null ? 0.0 : dt[0]);
                for (int j : zi) v -= Z[j] * a[j];
                if (!Double.isFinite(v)) return Double.NEGATIVE_INFINITY;
                double F;
                if (conv) {
                    F = Fc;
                    // Kc already holds P Z / F, so here the state gain multiplies v directly, with
                    // no second division.
                    for (int i = 0; i < m; i++) a[i] += Kc[i] * v;
                } else {
                    for (int i = 0; i < m; i++) {
                        double s = 0.0;
                        for (int j : zi) s += P[i][j] * Z[j];
                        PZ[i] = s;
                    }
                    F = H;
                    for (int j : zi) F += Z[j] * PZ[j];
                    if (!(F > 0.0) || !Double.isFinite(F)) return Double.NEGATIVE_INFINITY;
                    double inv = v / F;
                    for (int i = 0; i < m; i++) a[i] += PZ[i] * inv;
                    // Only the upper triangle is computed and then mirrored. This halves the work
                    // and keeps Pf exactly symmetric.
                    for (int i = 0; i < m; i++) {
                        double pi = PZ[i] / F;
                        for (int j = i; j < m; j++) {
                            double x = P[i][j] - pi * PZ[j];
                            Pf[i][j] = x;
                            Pf[j][i] = x;
                        }
                    }
                    from = Pf;
                }
                if (t >= start) ll -= 0.5 * (LOG2PI + Math.log(F) + v * v / F);
            }
            // time update: a' = T a + c.
            double[] ct = sys.c(t);
            for (int i = 0; i < m; i++) {
                double s = 0.0;
                for (int j : nz[i]) s += T[i][j] * a[j];
                an[i] = s + (ct == null ? 0.0 : ct[i]);
            }
            double[] sw = a; a = an; an = sw;
            // time update: P' = T Pf T' + Q, only the upper triangle computed then mirrored;
            // skipped once the covariance has settled, unless this row was missing.
            if (conv && obs) continue;
            for (int i = 0; i < m; i++) {
                double[] o = TP[i];
                Arrays.fill(o, 0.0);
                for (int j : nz[i]) {
                    double tv = T[i][j];
                    double[] fr = from[j];
                    for (int k = 0; k < m; k++) o[k] += tv * fr[k];
                }
            }
            double diff = 0.0, scale = 1.0;
            for (int i = 0; i < m; i++) {
                for (int k = i; k < m; k++) {
                    double s = Q[i][k];
                    for (int j : nz[k]) s += TP[i][j] * T[k][j];
                    Pn[i][k] = s;
                    Pn[k][i] = s;
                    // diff compares the new predicted covariance with the previous one, P, before
                    // the swap below. This is the same test as the general filter.
                    diff = Math.max(diff, Math.abs(s - P[i][k]));
                    scale = Math.max(scale, Math.abs(s));
                }
            }
            // P and Pn swap buffers, so no matrices are allocated per step. Pn's old contents are
            // overwritten in full on the next pass.
            double[][] tmp = P; P = Pn; Pn = tmp;
            // Reaching this point while converged means the row was missing. The freshly advanced
            // covariance is kept, and detection starts again from zero.
            if (conv) { conv = false; stable = 0; continue; }     // a missing step broke the steady state: restart detection
            stable = diff <= 1e-11 * scale ? stable + 1 : 0;
            if (stable >= 3) {
                conv = true;
                for (int i = 0; i < m; i++) {
                    double s = 0.0;
                    for (int j : zi) s += P[i][j] * Z[j];
                    PZ[i] = s;
                }
                Fc = H;
                for (int j : zi) Fc += Z[j] * PZ[j];
                // Kc = P Z / F is the constant gain used by the converged branch above.
                for (int i = 0; i < m; i++) Kc[i] = PZ[i] / Fc;
            }
        }
        return ll;
    }

    /** Smoothed states (Durbin-Koopman backward recursion) from a stored run. Returns per
     *  row {@code [E(a|Y_n), vec(V(a|Y_n))]} (row-major vec). Requires that no exact
     *  diffuse update was used. */
    public double[][] smoothed(Run r) {
        // The backward recursion below has no diffuse terms, so a run that used an exact diffuse
        // update is refused instead of being smoothed wrongly.
        if (r.diffuseUsed) throw new IllegalStateException(
                "Smoothing from an exact diffuse start is not implemented: give the states a proper start.");
        int n = r.n;
        double[][] out = new double[n][];
        double[] rv = new double[m];
        double[][] N = new double[m][m];
        for (int t = n - 1; t >= 0; t--) {
            // backwardStep moves rv and N from after row t's updates back to before them. The mean
            // and variance then use the predicted ap and Pp.
            backwardStep(r.steps[t], rv, N);
            double[] mean = r.ap[t].clone();
            double[] Pr = mulV(r.Pp[t], rv);
            for (int j = 0; j < m; j++) mean[j] += Pr[j];
            double[][] PN = mul(r.Pp[t], N);
            double[][] V = new double[m][m];
            double[][] PNP = mul(PN, r.Pp[t]);
            for (int x = 0; x < m; x++) for (int y = 0; y < m; y++)
                V[x][y] = r.Pp[t][x][y] - PNP[x][y];
            symmetrise(V);
            double[] row = new double[m + m * m];
            System.arraycopy(mean, 0, row, 0, m);
            for (int x = 0; x < m; x++) System.arraycopy(V[x], 0, row, m + x * m, m);
            out[t] = row;
            // Moving to row t-1 multiplies by T(t-1), the transition that produced row t's
            // prediction: r <- T' r and N <- T' N T.
            if (t > 0) {                                   // recursions for row t-1
                double[][] Tp = sys.T(t - 1);
                int[][] nz = nz(Tp);
                double[] nr = tta(Tp, nz, rv);
                System.arraycopy(nr, 0, rv, 0, m);
                double[][] nn = ttnt(Tp, nz, N);
                for (int i = 0; i < m; i++) System.arraycopy(nn[i], 0, N[i], 0, m);
            }
        }
        return out;
    }

    /** Filtered distribution of the observation signal from a stored filter run:
     *  per row, the mean {@code Z af + d} (length p) and the covariance
     *  vec{@code (Z Pf Z')} (length p*p), without the observation noise. */
    public double[][][] filteredSignal(Run r) {
        // Only a stored run has af and Pf. A run made with store = false has neither.
        if (r.af == null) throw new IllegalStateException("filteredSignal needs a stored run");
        int n = r.n;
        double[][] mean = new double[n][p];
        double[][] cov = new double[n][p * p];
        for (int t = 0; t < n; t++) {
            double[][] Zt = sys.Z(t);
            double[] dt = sys.d(t);
            double[][] PZ = new double[p][];                 // P Z_r' per observation row
            for (int q = 0; q < p; q++) PZ[q] = mulV(r.Pf[t], Zt[q]);
            for (int q = 0; q < p; q++) {
                mean[t][q] = dot(Zt[q], r.af[t]) + (dt == null ? 0.0 : dt[q]);
                for (int s = 0; s < p; s++) cov[t][q * p + s] = dot(Zt[q], PZ[s]);
            }
        }
        return new double[][][]{mean, cov};
    }

    /** Smoothed distribution of the observation signal {@code Z a(t) + d}: per row, the
     *  mean {@code Z ap + d + Z P r} (length p) and covariance {@code Z P Z' - Z P N P Z'}
     *  (length p*p). Not available when an exact diffuse update was used. */
    public double[][][] smoothedSignal(Run r) {
        if (r.diffuseUsed) throw new IllegalStateException(
                "Smoothing from an exact diffuse start is not implemented: give the states a proper start.");
        int n = r.n;
        double[][] mean = new double[n][p];
        double[][] cov = new double[n][p * p];
        double[] rv = new double[m];
        double[][] N = new double[m][m];
        for (int t = n - 1; t >= 0; t--) {
            // Same backward recursion as smoothed. The signal mean is Z(ap + Pp r) + d, written as
            // dot(W, rv) to avoid forming the smoothed state.
            backwardStep(r.steps[t], rv, N);
            double[][] Zt = sys.Z(t);
            double[] dt = sys.d(t);
            double[][] W = new double[p][];                 // P Z_r' per observation row
            for (int q = 0; q < p; q++) W[q] = mulV(r.Pp[t], Zt[q]);
            for (int q = 0; q < p; q++) {
                mean[t][q] = dot(Zt[q], r.ap[t]) + (dt == null ? 0.0 : dt[q]) + dot(W[q], rv);
                double[] NW = mulV(N, W[q]);
                for (int s = 0; s < p; s++) cov[t][q * p + s] = dot(Zt[s], W[q]) - dot(W[s], NW);
            }
            if (t > 0) {
                double[][] Tp = sys.T(t - 1);
                int[][] nz = nz(Tp);
                double[] nr = tta(Tp, nz, rv);
                System.arraycopy(nr, 0, rv, 0, m);
                double[][] nn = ttnt(Tp, nz, N);
                for (int i = 0; i < m; i++) System.arraycopy(nn[i], 0, N[i], 0, m);
            }
        }
        return new double[][][]{mean, cov};
    }

    private final java.util.IdentityHashMap<double[][], double[][]> cholCache =
            new java.util.IdentityHashMap<double[][], double[][]>();

    /**
     * Factors are cached by array identity, so a Model that returns the same Q or H array every
     * step is factored only once. A matrix mutated in place would keep a stale factor.
     */
    private double[][] chol(double[][] A) {
        double[][] L = cholCache.get(A);
        if (L == null) {
            L = cholPsd(A);
            // The cache is cleared completely past 64 entries. This bounds memory when a model
            // returns a new array every step.
            if (cholCache.size() > 64) cholCache.clear();
            cholCache.put(A, L);
        }
        return L;
    }

    /** Mean-only filter pass that reuses the stored run's update vectors and variances and
     *  recomputes only the innovations for new data {@code y}. Only the means and steps of
     *  the returned run are valid; the predicted covariances are shared with {@code r}. */
    Run refilterMeans(double[][] y, Run r) {
        // The stored steps already fix F, M and z; only v depends on the data. The mean pass
        // therefore costs no covariance work.
        int n = r.n;
        Run o = new Run();
        o.n = n;
        o.ap = new double[n][];
        // The predicted covariances do not depend on y, so the new run shares them. smoothedMeans
        // only reads them.
        o.Pp = r.Pp;                                      // shared with r, not copied
        o.steps = new Step[n][];
        double[] a = a0.clone();
        for (int t = 0; t < n; t++) {
            o.ap[t] = a.clone();
            double[] dt = sys.d(t);
            Step[] st = r.steps[t];
            Step[] ns = new Step[st.length];
            for (int i = 0; i < st.length; i++) {
                Step s = st[i];
                // This relies on every step having a real idx, which holds only when no whitening
                // was used. drawStates calls this only when r.transformed is false.
                double v = y[t][s.idx] - (dt == null ? 0.0 : dt[s.idx]);
                for (int j = 0; j < m; j++) v -= s.z[j] * a[j];
                double ki = v / s.F;
                for (int j = 0; j < m; j++) a[j] += s.M[j] * ki;
                Step c = new Step();
                c.z = s.z; c.F = s.F; c.M = s.M; c.v = v; c.idx = s.idx;
                ns[i] = c;
            }
            o.steps[t] = ns;
            double[][] Tt = sys.T(t);
            double[] next = ta(Tt, nz(Tt), a);
            double[] ct = sys.c(t);
            if (ct != null) for (int j = 0; j < m; j++) next[j] += ct[j];
            a = next;
        }
        return o;
    }

    /** Smoothed state means only (backward recursion without the covariance updates),
     *  as the simulation-smoother draw needs. No diffuse states. */
    public double[][] smoothedMeans(Run r) {
        if (r.diffuseUsed) throw new IllegalStateException(
                "Smoothing from an exact diffuse start is not implemented: give the states a proper start.");
        int n = r.n;
        double[][] out = new double[n][];
        double[] rv = new double[m];
        for (int t = n - 1; t >= 0; t--) {
            Step[] st = r.steps[t];
            // This is the mean-only form of backwardStep: rv += z (v - M'rv) / F, with N not
            // tracked.
            for (int i = st.length - 1; i >= 0; i--) {
                Step s = st[i];
                double kr = 0.0;
                for (int j = 0; j < m; j++) kr += s.M[j] * rv[j];
                double f = (s.v - kr) / s.F;
                for (int j = 0; j < m; j++) rv[j] += s.z[j] * f;
            }
            double[] mean = r.ap[t].clone();
            double[] Pr = mulV(r.Pp[t], rv);
            for (int j = 0; j < m; j++) mean[j] += Pr[j];
            out[t] = mean;
            if (t > 0) {
                double[][] Tp = sys.T(t - 1);
                // rv is replaced, not updated in place. This is fine here because no N shares its
                // storage.
                rv = tta(Tp, nz(Tp), rv);
            }
        }
        return out;
    }

    /** One backward smoother step: updates (rv, N) over row t's univariate update steps
     *  in reverse order, with L_i' = I - K_i z_i' for each step. */
    private void backwardStep(Step[] st, double[] rv, double[][] N) {
        for (int i = st.length - 1; i >= 0; i--) {
            Step s = st[i];
            double[] z = s.z, K = new double[m];
            for (int j = 0; j < m; j++) K[j] = s.M[j] / s.F;
            double kr = dot(K, rv);
            // r_{i-1} = z v / F + L' r with L' = I - z K'. Expanding gives rv + z(v / F - K'r).
            for (int j = 0; j < m; j++) rv[j] += z[j] * (s.v / s.F - kr);
            double[] NK = mulV(N, K);
            double kNk = dot(K, NK);
            // N_{i-1} = L' N L + z z' / F. Expanded, only the rows and columns with non-zero z
            // differ from N, so the update is limited to those.
            int[] zi = nonZero(z);                        // only the non-zero entries of z change N
            for (int x : zi) for (int y = 0; y < m; y++) {
                N[x][y] -= z[x] * NK[y];
                N[y][x] -= NK[y] * z[x];
            }
            // The z z' term collects K'NK from L' N L and the 1 / F observation term.
            for (int x : zi) for (int y : zi) N[x][y] += z[x] * z[y] * (kNk + 1.0 / s.F);
        }
    }

    /** A posterior draw of the state path given observed data {@code y} (NaN = missing)
     *  and its filter run {@code r}: a mean-correction simulation smoother that simulates
     *  states and pseudo-observations from the model, including a random start state, and
     *  returns {@code hat + simulated - smoothed(simulated)}. With a {@code null} rng the
     *  smoothed means are returned. */
    public double[][] drawStates(double[][] y, Run r, Random rng) {
        double[][] hat = smoothedMeans(r);
        int n = r.n;
        if (rng == null) return hat;
        double[][] ap = new double[n][];
        double[][] yp = new double[n][p];
        // cholPsd tolerates a singular P0, for example states with zero initial variance. Those
        // states start exactly at a0.
        double[] a = add(a0, mulL(cholPsd(P0), gauss(m, rng)));
        for (int t = 0; t < n; t++) {
            ap[t] = a;
            double[][] Zt = sys.Z(t);
            double[] dt = sys.d(t);
            // Noise is drawn for every element, even missing ones. This keeps the number of random
            // draws per row fixed at p, whatever the missing pattern.
            double[] e = mulL(chol(sys.H(t)), gauss(p, rng));
            for (int i = 0; i < p; i++)
                yp[t][i] = Double.isNaN(y[t][i]) ? Double.NaN
                    : dot(Zt[i], a) + (dt == null ? 0.0 : dt[i]) + e[i];
            double[] next = mulV(sys.T(t), a);
            double[] ct = sys.c(t);
            if (ct != null) for (int j = 0; j < m; j++) next[j] += ct[j];
            a = add(next, mulL(chol(sys.Q(t)), gauss(m, rng)));
        }
        // Filter the pseudo-data and correct by the smoothed-mean difference.
        Run rp = r.transformed ? filter(yp, 0, true) : refilterMeans(yp, r);
        double[][] sp = smoothedMeans(rp);
        double[][] out = new double[n][m];
        for (int t = 0; t < n; t++)
            for (int j = 0; j < m; j++) out[t][j] = hat[t][j] + ap[t][j] - sp[t][j];
        return out;
    }

    /** h-step-ahead forecast of the observation equation: returns the p*h mean and the full
     *  p*h x p*h covariance, conditional on the run's last filtered state.
     *  Step {@code k} occupies indices {@code k*p .. k*p + p-1}. */
    public double[][] forecast(Run r, int h) {
        int n = r.n;
        double[] a;
        double[][] P;
        if (n == 0) {
            a = a0.clone();
            P = copy(P0);
        } else {
            double[][] Tt = sys.T(n - 1);
            // The first forecast step is the one-step prediction from the last filtered state,
            // using the row n-1 transition. That is the same step the filter would take next.
            a = mulV(Tt, r.aEnd);
            double[] ct = sys.c(n - 1);
            if (ct != null) for (int j = 0; j < m; j++) a[j] += ct[j];
            P = addM(tpt(Tt, r.PEnd), sys.Q(n - 1));
        }
        double[][] means = new double[h][];
        double[][][] covs = new double[h][][];
        for (int k = 0; k < h; k++) {
            means[k] = a;
            covs[k] = P;
            // The system matrices are queried at times n, n+1, and so on, beyond the data. Fixed
            // falls back to its constant matrices and inputs for these indices.
            int t = n + k;
            double[][] Tt = sys.T(t);
            double[] next = mulV(Tt, a);
            double[] ct = sys.c(t);
            if (ct != null) for (int j = 0; j < m; j++) next[j] += ct[j];
            a = next;
            P = addM(tpt(Tt, P), sys.Q(t));
        }
        int dim = h * p;
        double[] mean = new double[dim];
        double[] cov = new double[dim * dim];
        double[][][] Zs = new double[h][][];
        for (int k = 0; k < h; k++) Zs[k] = sys.Z(n + k);
        for (int i = 0; i < h; i++) {
            double[][] Zi = Zs[i];
            double[][] Hi = sys.H(n + i);
            double[] di = sys.d(n + i);
            for (int q = 0; q < p; q++) mean[i * p + q] = dot(Zi[q], means[i]) + (di == null ? 0.0 : di[q]);
            double[][] C = covs[i];
            for (int j = i; j < h; j++) {
                // The cross-covariance between states k steps apart is the chain of transitions
                // times P_i. For example, with j = i + 2 it is T(n+i+1) T(n+i) P_i.
                if (j > i) C = mul(sys.T(n + j - 1), C);     // T(n+j-1) ... T(n+i) P_i
                double[][] ZC = mul(Zs[j], C);
                for (int q = 0; q < p; q++) for (int s = 0; s < p; s++) {
                    // Observation noise is independent over time, so H adds only to the diagonal
                    // blocks. Each value is written to both mirror positions.
                    double v = dot(ZC[q], Zi[s]) + (i == j ? Hi[q][s] : 0.0);
                    cov[(j * p + q) * dim + i * p + s] = v;
                    cov[(i * p + s) * dim + j * p + q] = v;
                }
            }
        }
        return new double[][]{mean, cov};
    }

    // ---- helpers ----

    // Per-matrix non-zero column index cache for the sparse products below, keyed by
    // identity; matrices must be treated as read-only.
    private final java.util.IdentityHashMap<double[][], int[][]> nzCache =
            new java.util.IdentityHashMap<double[][], int[][]>();

    int[][] nz(double[][] T) {
        int[][] c = nzCache.get(T);
        if (c == null) {
            c = new int[T.length][];
            for (int i = 0; i < T.length; i++) c[i] = nonZero(T[i]);
            // Clearing the whole cache past 64 entries bounds memory when fresh arrays arrive
            // every step. The cost is recomputing indices for reused ones.
            if (nzCache.size() > 64) nzCache.clear();    // bound the cache size
            nzCache.put(T, c);
        }
        return c;
    }

    /** T*x using the cached non-zero column indices of T. */
    static double[] ta(double[][] T, int[][] nz, double[] x) {
        double[] o = new double[T.length];
        for (int i = 0; i < T.length; i++) {
            double s = 0.0;
            for (int j : nz[i]) s += T[i][j] * x[j];
            o[i] = s;
        }
        return o;
    }

    /** T'*x using the cached non-zero column indices of T. */
    static double[] tta(double[][] T, int[][] nz, double[] x) {
        double[] o = new double[T[0].length];
        for (int i = 0; i < T.length; i++) {
            double xi = x[i];
            // Zero entries of x are skipped. The smoother's rv is often sparse, for example zero
            // after rows that are entirely missing.
            if (xi != 0.0) for (int j : nz[i]) o[j] += T[i][j] * xi;
        }
        return o;
    }

    /** T P T' + Q (Q may be null) exploiting T's sparsity; only the upper triangle is
     *  computed and then mirrored. */
    static double[][] tptQ(double[][] T, int[][] nz, double[][] P, double[][] Q) {
        int n = T.length, k = P.length;
        double[][] TP = new double[n][k];
        double[][] o = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j : nz[i]) {
                double t = T[i][j];
                double[] pj = P[j], ti = TP[i];
                for (int c = 0; c < k; c++) ti[c] += t * pj[c];
            }
        for (int i = 0; i < n; i++)
            for (int c = i; c < n; c++) {
                double v = Q == null ? 0.0 : Q[i][c];
                // nz[c] lists the non-zero columns of row c of T, so each entry costs the row's
                // non-zero count rather than m.
                for (int j : nz[c]) v += TP[i][j] * T[c][j];
                o[i][c] = v;
                o[c][i] = v;
            }
        return o;
    }

    /** T' N T exploiting T's sparsity. */
    static double[][] ttnt(double[][] T, int[][] nz, double[][] N) {
        int n = T.length, m2 = T[0].length;
        double[][] X = new double[n][m2];            // X = N T
        double[][] o = new double[m2][m2];
        for (int j = 0; j < n; j++)
            for (int c : nz[j]) {
                double tv = T[j][c];
                for (int i = 0; i < n; i++) X[i][c] += N[i][j] * tv;
            }
        for (int j = 0; j < n; j++)                  // jth row of X
            for (int a : nz[j]) {
                double tv = T[j][a];                 // o_a,* += T(j,a) * Xj_*
                double[] xj = X[j], oa = o[a];
                for (int c = 0; c < m2; c++) oa[c] += tv * xj[c];
            }
        // The two accumulation orders round differently, so the triangles are averaged to keep N
        // exactly symmetric.
        for (int i = 0; i < m2; i++)                 // numeric symmetry
            for (int c = i + 1; c < m2; c++) {
                double v = 0.5 * (o[i][c] + o[c][i]);
                o[i][c] = v;
                o[c][i] = v;
            }
        return o;
    }

    private static int[] observed(double[] y) {
        int k = 0;
        for (double v : y) if (!Double.isNaN(v)) k++;
        int[] o = new int[k];
        for (int i = 0, j = 0; i < y.length; i++) if (!Double.isNaN(y[i])) o[j++] = i;
        return o;
    }

    private static int[] nonZero(double[] z) {
        int k = 0;
        for (double v : z) if (v != 0.0) k++;
        int[] o = new int[k];
        for (int j = 0, kk = 0; j < z.length; j++) if (z[j] != 0.0) o[kk++] = j;
        return o;
    }

    private static boolean diagonal(double[][] a) {
        for (int i = 0; i < a.length; i++) for (int j = 0; j < a.length; j++)
            if (i != j && a[i][j] != 0.0) return false;
        return true;
    }

    static double[][] copy(double[][] a) {
        double[][] o = new double[a.length][];
        for (int i = 0; i < a.length; i++) o[i] = a[i].clone();
        return o;
    }

    static double[] mulV(double[][] a, double[] x) {
        double[] o = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            double s = 0;
            for (int j = 0; j < x.length; j++) s += a[i][j] * x[j];
            o[i] = s;
        }
        return o;
    }

    static double[][] mul(double[][] a, double[][] b) {
        int n = a.length, k = b.length, q = b[0].length;
        double[][] o = new double[n][q];
        for (int i = 0; i < n; i++)
            for (int l = 0; l < k; l++) {
                double v = a[i][l];
                if (v == 0.0) continue;
                double[] bl = b[l], oi = o[i];
                for (int j = 0; j < q; j++) oi[j] += v * bl[j];
            }
        return o;
    }

    /** T P T'. */
    static double[][] tpt(double[][] T, double[][] P) {
        double[][] TP = mul(T, P);
        int n = T.length;
        double[][] o = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) o[i][j] = dot(TP[i], T[j]);
        return o;
    }

    static double[][] addM(double[][] a, double[][] b) {
        double[][] o = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++) o[i][j] = a[i][j] + b[i][j];
        return o;
    }

    static double[] add(double[] a, double[] b) {
        double[] o = new double[a.length];
        for (int i = 0; i < a.length; i++) o[i] = a[i] + b[i];
        return o;
    }

    static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    private static void symmetrise(double[][] a) {
        for (int i = 0; i < a.length; i++) for (int j = i + 1; j < a.length; j++) {
            double v = 0.5 * (a[i][j] + a[j][i]);
            a[i][j] = v;
            a[j][i] = v;
        }
    }

    /** Strict Cholesky for a PD matrix (null if not positive definite); the whitening
     *  factor needs an invertible L. */
    private static double[][] cholPsdStrict(double[][] a) {
        int n = a.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j <= i; j++) {
                double v = a[i][j];
                for (int q = 0; q < j; q++) v -= l[i][q] * l[j][q];
                if (i == j) {
                    // The negated test also rejects a NaN pivot.
                    if (!(v > 0.0)) return null;
                    l[i][i] = Math.sqrt(v);
                } else {
                    l[i][j] = v / l[j][j];
                }
            }
        return l;
    }

    /** Cholesky for a PSD matrix: returns lower-triangular L with LL' approx A,
     *  columns with negligible pivots left zero. */
    static double[][] cholPsd(double[][] a) {
        int n = a.length;
        double[][] l = new double[n][n];
        double tr = 0.0;
        for (int i = 0; i < n; i++) tr += Math.abs(a[i][i]);
        // The tolerance is relative to the trace, with a tiny floor, so an all-zero matrix still
        // gives a positive tolerance and an all-zero factor.
        double tol = 1e-14 * Math.max(tr, 1e-300);
        for (int j = 0; j < n; j++) {
            double v = a[j][j];
            for (int q = 0; q < j; q++) v -= l[j][q] * l[j][q];
            // A negligible pivot leaves the whole column zero. Mixed signs would otherwise divide
            // by a tiny d and blow up the entries below it.
            if (v <= tol) continue;             // zero column
            double d = Math.sqrt(v);
            l[j][j] = d;
            for (int i = j + 1; i < n; i++) {
                double w = a[i][j];
                for (int q = 0; q < j; q++) w -= l[i][q] * l[j][q];
                l[i][j] = w / d;
            }
        }
        return l;
    }

    private static double[] forwardSolve(double[][] L, double[] b) {
        int n = b.length;
        double[] z = new double[n];
        for (int i = 0; i < n; i++) {
            double v = b[i];
            for (int q = 0; q < i; q++) v -= L[i][q] * z[q];
            z[i] = v / L[i][i];
        }
        return z;
    }

    private static double[] mulL(double[][] L, double[] e) {
        double[] o = new double[L.length];
        for (int i = 0; i < L.length; i++) {
            double s = 0.0;
            for (int j = 0; j <= i; j++) s += L[i][j] * e[j];
            o[i] = s;
        }
        return o;
    }

    private static double[] gauss(int k, Random rng) {
        double[] e = new double[k];
        for (int i = 0; i < k; i++) e[i] = rng.nextGaussian();
        return e;
    }
}
