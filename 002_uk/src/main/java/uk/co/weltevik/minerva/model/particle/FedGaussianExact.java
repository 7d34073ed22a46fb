/*
 * Solves one network part exactly when its fed inputs share a joint Gaussian law and every other
 * member is either a constant or an affine Normal or Arithmetic node over Gaussian and constant
 * parents. solve puts the scope in topological order and builds the joint mean and covariance
 * member by member. It conditions that joint on the observed members through a Cholesky factor,
 * then writes marginals, log evidence and a latent Gaussian summary into the model. Finally it
 * registers a FedDraw, which runs later: it pairs particles with the providing network's samples,
 * resamples them by the evidence weights and draws the remaining members. Every refusal passes
 * through refuse, which records it in RouteLedger and logs it, so that other routes can handle the
 * part.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import uk.co.weltevik.minerva.model.ForwardMarginalMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/**
 * The exact closed-form route for a linear-Gaussian part downstream of fed
 * inputs that carry a Gaussian law.  Affine Normal and Arithmetic nodes keep
 * the part one multivariate Gaussian, so its marginals, its conditional law
 * given the observed members and the log evidence are computed directly.
 *
 * <p>Each node's expressions are probed with the model's own evaluator
 * rather than parsed: unit coefficients are read by forward differences and
 * then checked at three further points of a fixed pattern, which must
 * reproduce the predicted mean and the same variance.  Anything that cannot
 * be shown affine, any discrete evidence or feed, and any part declined on
 * cost is refused and left to other routes.</p>
 *
 * <p>The particle draw is not performed here but registered as a pending
 * draw ({@link FedDraw}) that reads the providing network's samples later.</p>
 */
final class FedGaussianExact {

    /**
     * Only static members are used, so no instances are made.
     */
    private FedGaussianExact() { }

    /**
     * Always returns false, so callers can write return refuse(...) and solve reports the part as
     * unsolved.
     */
    private static boolean refuse(final ExtendedBN ebn, final String why) {
        RouteLedger.refused("FedGaussianExact", why);
        Logger.logIfDebug("fed gaussian refused for " + ebn.getName().getShortDescription() + ": " + why);
        return false;
    }

    /**
     * @return true if the part was solved here and its draw registered
     */
    static boolean solve(final ParticlePropagation pp, final Model model, final ExtendedBN ebn,
                         final Scenario scenario, final int si,
                         final Map<ExtendedNode, Double> contEv, final Map<ExtendedNode, double[]> discEv,
                         final int n, final long seed, final Scope scope,
                         final ForwardSampler.ForwardFeeds feeds) {
        // Any exception or error inside becomes a refusal carrying its text, so a failure never
        // escapes to the caller.
        try {
            // Both the feeds object and a Gaussian law on the fed inputs are required.
            if (feeds == null || feeds.gauss == null) return refuse(ebn, "no exact law on the fed inputs");
            // Refuses if there is any discrete evidence or any fed input with discrete states.
            if (!(discEv.isEmpty() && feeds.states.isEmpty())) return refuse(ebn, "discrete evidence or a discrete feed");
            final ForwardSampler.GaussFeed gauss = feeds.gauss;
            // topo returns null when the scope has a cycle, or a parent that is not among the
            // scope's nodes.
            final List<ExtendedNode> order = topo(ebn, scope);
            if (order == null) return refuse(ebn, "no topological order in scope");
            // Fed inputs go first (stable), so every fed input precedes any member derived from them.
            Collections.sort(order, (p, q) -> Boolean.compare(gauss.inputs.indexOf(q) >= 0, gauss.inputs.indexOf(p) >= 0));
            // joint mean and covariance of the Gaussian members in topological
            // order; nodes with a constant value are kept apart
            final Map<ExtendedNode, Double> konst = new IdentityHashMap<ExtendedNode, Double>();
            // members holds the Gaussian members in slot order; idx maps each member to its row
            // and column in m and c.
            final List<ExtendedNode> members = new ArrayList<ExtendedNode>();
            final Map<ExtendedNode, Integer> idx = new IdentityHashMap<ExtendedNode, Integer>();
            // Constants take no slot, so the scope size is an upper bound on the number of
            // members.
            final int cap = order.size();
            final double[] m = new double[cap];
            final double[][] c = new double[cap][cap];
            // fedPos[k] is member k's position in gauss.inputs, or -1 for a derived member; it
            // lets cross-covariances be read from the fed law.
            final int[] fedPos = new int[cap];
            for (final ExtendedNode en : order) {
                final int fp = gauss.inputs.indexOf(en);
                final int k = members.size();
                if (fp >= 0) {
                    for (int t = 0; t < k; t++) {
                        // Fed inputs are sorted ahead of derived members, so each earlier member t
                        // is another fed input, and its covariance comes from the fed law.
                        final double v = fedPos[t] >= 0 ? gauss.cov[fp][fedPos[t]] : 0.0;
                        c[k][t] = v; c[t][k] = v;
                    }
                    c[k][k] = gauss.cov[fp][fp];
                    m[k] = gauss.mean[fp]; fedPos[k] = fp; idx.put(en, k); members.add(en);
                    continue;
                }
                // A non-fed node that reduces to one finite value is set aside in konst instead of
                // taking a slot.
                final Double cv = constant(ebn, scope, en, konst, feeds);
                if (cv != null) {
                    // An observed constant must match its evidence within 1e-12·(1+|cv|); for
                    // example, cv = 1000 tolerates a difference of about 1e-9.
                    if (contEv.containsKey(en) && Math.abs(contEv.get(en) - cv) > 1e-12 * (1.0 + Math.abs(cv))) {
                        return refuse(ebn, en.getConnNodeId() + " is a constant observed at another value");
                    }
                    konst.put(en, cv);
                    continue;
                }
                // A fed input that is not in the Gaussian law and is not constant cannot be
                // handled exactly.
                if (en.isConnectableInputNode()) return refuse(ebn, en.getConnNodeId() + " is a fed input with no exact law");
                // Only continuous simulation nodes with function mode 1 and a current function
                // pass, and integer-interval and ranked nodes are excluded.
                if (!(en instanceof ContinuousEN) || en instanceof IntegerIntervalEN || en instanceof RankedEN
                        || !((ContinuousEN) en).isSimulationNode() || en.getFunctionMode() != 1
                        || en.getCurrentNodeFunction() == null) {
                    return refuse(ebn, en.getConnNodeId() + " is not a continuous expression node");
                }
                final ExtendedNodeFunction fn = en.getCurrentNodeFunction();
                // Spaces are removed from the family name, so names that differ only by spaces
                // still match.
                final String fam = fn.getName().replace(" ", "");
                final List<String> ps = new ArrayList<String>();
                for (final Object o : fn.getParameters()) ps.add(String.valueOf(o));
                String meanExpr; String varExpr; double vconst;
                // Normal supplies a mean expression and a variance expression; Arithmetic supplies
                // only a mean, so its own variance is zero.
                if ("Normal".equals(fam) && ps.size() == 2) {
                    meanExpr = ps.get(0); varExpr = ps.get(1);
                } else if ("Arithmetic".equals(fam) && ps.size() == 1) {
                    meanExpr = ps.get(0); varExpr = null;
                } else {
                    return refuse(ebn, en.getConnNodeId() + " is " + fam + ", not Normal or a linear Arithmetic");
                }
                // Constant parents are fixed in x for probing, and Gaussian parents become the
                // free coordinates of the affine form.
                final List<ExtendedNode> parents = scope.parents(ebn, en);
                final List<ExtendedNode> free = new ArrayList<ExtendedNode>();
                final Map<ExtendedNode, Double> x = new HashMap<ExtendedNode, Double>();
                for (final ExtendedNode p : parents) {
                    if (konst.containsKey(p)) { x.put(p, konst.get(p)); continue; }
                    if (idx.containsKey(p)) { free.add(p); continue; }
                    return refuse(ebn, en.getConnNodeId() + " reads " + p.getConnNodeId() + ", neither Gaussian nor constant");
                }
                // a receives one unit coefficient per free parent, in the order of free.
                final double[] a = new double[free.size()];
                final double[] fv = affine(new ForwardSampler.ParamEval(meanExpr, parents, en),
                    varExpr == null ? null : new ForwardSampler.ParamEval(varExpr, parents, en), free, m, idx, x, a);
                if (fv == null) { return refuse(ebn, en.getConnNodeId() + " is not affine with a constant variance"); }
                // The node's variance is its own variance plus aᵀCa over the free parents; for
                // example, 2y plus noise of variance 1, with Var(y)=3, gives 1+4·3=13.
                vconst = fv[1];
                for (int j = 0; j < free.size(); j++)
                    for (int l = 0; l < free.size(); l++)
                        vconst = vconst + a[j] * a[l]
                                * c[idx.get(free.get(j))][idx.get(free.get(l))];
                // The node's own noise is independent of earlier members, so Cov(node, t) = Σ
                // a_j·C[free_j][t]; for example, Cov(2y+ε, y) = 2·3 = 6.
                for (int t = 0; t < k; t++) {
                    double v = 0.0;
                    for (int j = 0; j < free.size(); j++) v = v + a[j] * c[idx.get(free.get(j))][t];
                    c[k][t] = v; c[t][k] = v;
                }
                // fv[0] is the expression evaluated at the parents' means, which for an affine
                // form is exactly the node's mean.
                c[k][k] = vconst; m[k] = fv[0]; fedPos[k] = -1; idx.put(en, k); members.add(en);
            }
            // Every input in the Gaussian law must have become a member; otherwise the part is
            // refused.
            for (final ExtendedNode f : gauss.inputs) {
                if (!idx.containsKey(f)) {
                    return refuse(ebn, "a fed input with a law is outside the scope");
                }
            }
            final int d = members.size();
            final List<Integer> obs = new ArrayList<Integer>();
            final List<Integer> latent = new ArrayList<Integer>();
            final List<Integer> fed = new ArrayList<Integer>();
            final List<Integer> rest = new ArrayList<Integer>();      // conditionals still to sample
            // An observed fed input falls in both obs and fed; rest holds only the unobserved
            // derived members that the draw must sample.
            for (int i = 0; i < d; i++) {
                final ExtendedNode en = members.get(i);
                if (contEv.containsKey(en)) obs.add(i); else latent.add(i);
                if (fedPos[i] >= 0) fed.add(i); else if (!contEv.containsKey(en)) rest.add(i);
            }
            // Evidence on a node that is neither a member nor a constant lies outside what was
            // built, so the part is refused.
            for (final ExtendedNode en : contEv.keySet()) {
                if (!idx.containsKey(en) && !konst.containsKey(en)) {
                    return refuse(ebn, "evidence on " + en.getConnNodeId() + " outside the part");
                }
            }
            final int no = obs.size();
            // A null result from RouteCost.admit means the route was declined on cost.
            if (RouteCost.admit("FedGaussianExact", ebn, model, scope.size(ebn),
                    RouteCost.fedGaussian(scope.size(ebn), no),
                    scope.size(ebn) + " nodes in scope, " + no + " observed") == null) {
                return refuse(ebn, "declined on cost (the ledger has the figures)");
            }
            // the conditional law of the whole joint given the observed members
            final double[][] koo = new double[no][no];
            final double[] r = new double[no];
            final double[] e = new double[no];
            for (int a = 0; a < no; a++) {
                e[a] = contEv.get(members.get(obs.get(a)));
                r[a] = e[a] - m[obs.get(a)];
                for (int b = 0; b < no; b++) koo[a][b] = c[obs.get(a)][obs.get(b)];
            }
            // With no observations the factor is empty, so every loop over the observations is
            // skipped, the posterior equals the prior, and logZ stays 0.
            final double[][] lk = no == 0 ? new double[0][0]
                    : ForwardSampler.choleskyPsd(koo, true);
            if (lk == null) return refuse(ebn, "the observations are redundant or contradictory");
            // kr = Koo⁻¹r, obtained with the two triangular solves through the factor.
            final double[] kr = solve(lk, r);
            final double[] mp = m.clone();
            final double[][] cp = new double[d][d];
            final double[][] kc = new double[d][];
            // kc[i] = Koo⁻¹c_{i,obs}, and the posterior mean is mp_i = m_i + c_{i,obs}·Koo⁻¹r.
            for (int i = 0; i < d; i++) {
                final double[] ci = new double[no];
                for (int a = 0; a < no; a++) ci[a] = c[i][obs.get(a)];
                kc[i] = solve(lk, ci);
                for (int a = 0; a < no; a++) mp[i] = mp[i] + ci[a] * kr[a];
            }
            // The posterior covariance is c − c_{·,obs}Koo⁻¹c_{obs,·}, which leaves observed
            // members with zero variance up to rounding.
            for (int i = 0; i < d; i++)
                for (int j = 0; j < d; j++) {
                    double v = c[i][j];
                    for (int a = 0; a < no; a++) v = v - c[i][obs.get(a)] * kc[j][a];
                    cp[i][j] = v;
                }
            // log density of the observations under the prior joint
            double logZ = 0.0;
            // This is log N(e; m_obs, Koo), using log det Koo = 2Σlog L_aa. For a single
            // observation with variance 4 and residual 2: L=2 and kr=0.5, giving −0.5 − ln2 −
            // 0.919 ≈ −2.112.
            for (int a = 0; a < no; a++) {
                logZ += -0.5 * r[a] * kr[a] - Math.log(lk[a][a]) - 0.5 * Math.log(2.0 * Math.PI);
            }
            // The plan gets the prior mean and covariance trimmed to d slots, together with the
            // fed, observed and rest positions; conditioning on the evidence happens inside the
            // plan.
            final ExactFeedIsland draw = ExactFeedIsland.plan(Arrays.copyOf(m, d),
                    sub(c, d), ints(fed), ints(obs), e, ints(rest));
            if (draw == null) { return refuse(ebn, "a conditioning matrix is singular"); }
            // Observed members become point masses at their evidence. A positive posterior
            // variance writes an exact Normal; otherwise the member is a point mass at its
            // posterior mean.
            for (int i = 0; i < d; i++) {
                final ExtendedNode en = members.get(i);
                if (contEv.containsKey(en)) {
                    atom(pp, model, ebn, scenario, si, en, contEv.get(en), n);
                } else if (cp[i][i] > 0.0) {
                    pp.writeExactNormal(ebn, en, si, mp[i], cp[i][i], scenario);
                    model.putParticleNodeExact(ebn.getId(), si, en.getId(), "fed-gaussian",
                        "FedGaussianExact");
                    model.putParticleExactFamily(ebn.getId(), si, en.getId(), "Normal",
                        new double[] { mp[i], cp[i][i] });
                } else {
                    atom(pp, model, ebn, scenario, si, en, mp[i], n);
                }
            }
            // Constants are written as point masses of n identical values.
            for (final Map.Entry<ExtendedNode, Double> ce : konst.entrySet()) {
                atom(pp, model, ebn, scenario, si, ce.getKey(), ce.getValue(), n);
            }
            model.putParticleLogEvidence(ebn.getId(), si, logZ);
            // The island summary covers the latent members only, keyed by node id and taken from
            // the posterior.
            final int[] ids = new int[latent.size()];
            final double[] mu = new double[latent.size()];
            final double[][] sig = new double[latent.size()][latent.size()];
            for (int a = 0; a < latent.size(); a++) {
                ids[a] = members.get(latent.get(a)).getId(); mu[a] = mp[latent.get(a)];
                for (int b = 0; b < latent.size(); b++) sig[a][b] = cp[latent.get(a)][latent.get(b)];
            }
            model.putParticleGaussianIsland(ebn.getId(), si, new GaussianIslandSummary(ids, mu, sig));
            // Register the draw rather than performing it: it reads the
            // providing network's samples, which are read when the pending
            // draw runs.
            Integer sid = null;
            // sid ends as the providing network of the last fed member, while each srcNode is
            // looked up for its own member.
            final int[] srcNode = new int[fed.size()];
            for (int f = 0; f < fed.size(); f++) {
                final ExtendedNode fn = members.get(fed.get(f));
                sid = feeds.srcNet.get(fn);
                srcNode[f] = sourceNodeId(model, ebn, fn, sid);
                // If any fed input's source node cannot be found, the whole part is refused before
                // a draw is registered.
                if (srcNode[f] < 0) return refuse(ebn, "the source node of " + fn.getConnNodeId() + " is not found");
            }
            // The pairing index is used only when both an index map and a source network exist.
            final int[] pairIdx = feeds.index != null && sid != null ? feeds.index.get(sid) : null;
            model.putParticlePendingDraw(ebn, si, n, seed,
                new FedDraw(draw, members, konst, contEv, sid == null ? 0 : sid, srcNode, pairIdx));
            return true;
        } catch (final Throwable t) {
            return refuse(ebn, String.valueOf(t));
        }
    }

    /**
     * The part's deferred draw.  It pairs each particle with a row of the
     * providing network's samples for the fed inputs, resamples those rows
     * by the evidence weights when members are observed, draws the remaining
     * members conditionally, fills observed and constant members, and
     * records particle ids and ancestry.  Any failure returns false.
     */
    static final class FedDraw implements ParticlePropagation.PendingDraw {
        /**
         * plan holds the prior joint and index sets; sid, srcNode and pairIdx locate the providing
         * network's samples for plan.fed in the same order.
         */
        final ExactFeedIsland plan;
        final List<ExtendedNode> members;
        final Map<ExtendedNode, Double> consts;
        final Map<ExtendedNode, Double> contEv;
        final int sid;
        final int[] srcNode;
        final int[] pairIdx;

        FedDraw(final ExactFeedIsland plan, final List<ExtendedNode> members, final Map<ExtendedNode, Double> consts,
                final Map<ExtendedNode, Double> contEv, final int sid, final int[] srcNode, final int[] pairIdx) {
            this.plan = plan; this.members = members; this.consts = consts; this.contEv = contEv;
            this.sid = sid; this.srcNode = srcNode; this.pairIdx = pairIdx;
        }

        @Override
        public boolean draw(final Model model, final ExtendedBN ebn, final int si, final int n, final long seed) {
            try {
                final int nf = plan.fed.length;
                // the providing network's samples of each fed input
                int nS = -1;
                final double[][] src = new double[nf][];
                for (int f = 0; f < nf; f++) {
                    src[f] = model.getParticleSampleValues(sid, si, srcNode[f]);
                    // A fed input with no stored samples makes the draw fail.
                    if (src[f] == null || src[f].length == 0) { return false; }
                    nS = src[f].length;
                }
                // pair each particle with a source row, wrapping modulo the source count
                final int[] at = new int[n];
                for (int k = 0; k < n; k++) {
                    // With no index, for n=5 and nS=3, the particles take rows 0,1,2,0,1; floorMod
                    // maps a negative index such as −1 to 2.
                    final int p = pairIdx != null && k < pairIdx.length ? pairIdx[k] : k;
                    at[k] = Math.floorMod(p, nS);
                }
                final double[][] fv = new double[nf][n];
                for (int f = 0; f < nf; f++) {
                    for (int k = 0; k < n; k++) fv[f][k] = src[f][at[k]];
                }
                // The generator depends only on the seed, so the same seed repeats the same
                // resampling and conditional draws.
                final Random rng = new Random(seed ^ 0x2545F4914F6CDD1DL);
                // Without evidence each particle keeps its own paired row.
                int[] anc = new int[n];
                for (int k = 0; k < n; k++) anc[k] = k;
                if (plan.obs.length > 0) {
                    // systematic resampling by the evidence weights
                    final double[] lw = plan.logWeights(fv, n);
                    double mx = Double.NEGATIVE_INFINITY, s = 0.0;
                    // Subtracting the largest log weight before exp keeps the weights finite; only
                    // their ratios matter.
                    for (final double v : lw) mx = Math.max(mx, v);
                    final double[] w = new double[n];
                    for (int k = 0; k < n; k++) { w[k] = Math.exp(lw[k] - mx); s += w[k]; }
                    // Systematic resampling: one uniform u0 in [0,1/n), then points u0+k/n. For
                    // weights .1,.6,.2,.1 and u0=.05, the points .05,.30,.55,.80 give ancestors
                    // 0,1,1,2.
                    final double u0 = rng.nextDouble() / n;
                    double cum = w[0] / s; int j = 0;
                    for (int k = 0; k < n; k++) {
                        final double u = u0 + (double) k / n;
                        // The j < n−1 bound keeps j in range when rounding leaves the cumulative
                        // sum just below the last point.
                        while (u > cum && j < n - 1) { j++; cum += w[j] / s; }
                        anc[k] = j;
                    }
                    // Fed values are reordered so particle k carries its ancestor's row before the
                    // conditionals are drawn.
                    for (int f = 0; f < nf; f++) {
                        final double[] g = new double[n];
                        for (int k = 0; k < n; k++) g[k] = fv[f][anc[k]];
                        fv[f] = g;
                    }
                }
                // drawRest returns one row of n values per rest member, in plan.rest order.
                final double[][] x = plan.drawRest(fv, n, rng);   // the conditionals
                for (int f = 0; f < nf; f++) {
                    model.putParticleSampleValues(ebn.getId(), si, members.get(plan.fed[f]).getId(), fv[f]);
                }
                for (int q = 0; q < plan.rest.length; q++) {
                    model.putParticleSampleValues(ebn.getId(), si, members.get(plan.rest[q]).getId(), x[q]);
                }
                for (int o = 0; o < plan.obs.length; o++) {
                    final ExtendedNode on = members.get(plan.obs[o]);
                    fill(model, ebn, si, on, contEv.get(on), n);
                }
                for (final Map.Entry<ExtendedNode, Double> ce : consts.entrySet()) {
                    fill(model, ebn, si, ce.getKey(), ce.getValue(), n);
                }
                // After the draw, the particles are numbered 0..n−1 in their own order.
                final int[] own = new int[n];
                for (int k = 0; k < n; k++) own[k] = k;
                model.putParticleIds(ebn.getId(), si, own);
                // lineage: the provider's stored ancestry plus the provider
                // itself, mapped through at[anc]
                final Map<Integer, int[]> up = new HashMap<Integer, int[]>();
                // A stored ancestry column of the provider is kept only if its length equals the
                // provider's sample count nS.
                final Map<Integer, int[]> stored = model.getParticleAncestry(sid, si);
                if (stored != null) {
                    for (final Map.Entry<Integer, int[]> se : stored.entrySet()) {
                        if (se.getValue() != null && se.getValue().length == nS) up.put(se.getKey(), se.getValue());
                    }
                }
                int[] sIds = model.getParticleIds(sid, si);
                // If the provider's ids are missing or the wrong length, the row numbers 0..nS−1
                // stand as ids.
                if (sIds == null || sIds.length != nS) { sIds = new int[nS]; for (int i = 0; i < nS; i++) sIds[i] = i; }
                up.put(Integer.valueOf(sid), sIds);
                final Map<Integer, int[]> anc2 = new HashMap<Integer, int[]>();
                for (final Map.Entry<Integer, int[]> ue : up.entrySet()) {
                    final int[] col = ue.getValue();
                    final int[] out = new int[n];
                    // Particle k descends from source row at[anc[k]]; for example, anc[k]=1 and
                    // at[1]=4 give out[k]=col[4].
                    for (int k = 0; k < n; k++) out[k] = col[at[anc[k]]];
                    anc2.put(ue.getKey(), out);
                }
                model.putParticleAncestry(ebn.getId(), si, anc2);
                // Records are permuted only with whole-joint mode on, evidence present and equal
                // particle counts, so that srcIdx is a full reindexing of n rows.
                if (ForwardSampler.WHOLE_JOINT && plan.obs.length > 0 && nS == n) {
                    // permute the records of the feed component by the
                    // surviving source rows; only the provider and nets with
                    // the same particle count join
                    final int[] srcIdx = new int[n];
                    for (int k = 0; k < n; k++) srcIdx[k] = at[anc[k]];
                    final List<Integer> nets = new ArrayList<Integer>();
                    for (final int u : feedComponent(model, sid)) {
                        // The part's own network is skipped, because its records were just written
                        // in the new particle order.
                        if (u == ebn.getId()) continue;
                        if (u == sid || model.getParticleCountUsed(u, si) == nS) nets.add(u);
                    }
                    model.permuteParticleRecords(nets, si, srcIdx);
                }
                return true;
            } catch (final Throwable t) {
                // Any failure during the draw is reported as false rather than thrown.
                return false;
            }
        }
    }

    /**
     * The networks connected to {@code net} through feed links (forward
     * marginal links and plain message passing links), followed in both
     * directions.
     *
     * @param model the model
     * @param net the network whose component is wanted
     * @return the component's ids, the network first
     */
    static List<Integer> feedComponent(final Model model, final int net) {
        // The LinkedHashSet keeps discovery order with the start first, and a failed add marks a
        // network already visited, which ends cycles.
        final LinkedHashSet<Integer> out = new LinkedHashSet<Integer>();
        final ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(net);
        while (!todo.isEmpty()) {
            final int id = todo.poll();
            if (!out.add(id)) continue;
            for (final Object go : model.getMessagePassingLinks()) {
                for (final MessagePassingLink link : ((MessagePassingLinks) go).getLinks()) {
                    // Links whose exact class is MessagePassingLink count as feeds, along with
                    // forward-marginal links; other subclasses and null entries are skipped.
                    final boolean feed = link instanceof ForwardMarginalMessagePassingLink
                        || (link != null && link.getClass() == MessagePassingLink.class);
                    if (!feed) continue;
                    // Both directions are followed, so parents and children of each reached
                    // network are queued.
                    if (link.getChildExtendedBNId() == id) todo.add(link.getParentExtendedBNId());
                    if (link.getParentExtendedBNId() == id) todo.add(link.getChildExtendedBNId());
                }
            }
        }
        return new ArrayList<Integer>(out);
    }

    // --- support --------------------------------------------------------

    private static Double constant(final ExtendedBN ebn, final Scope scope, final ExtendedNode en,
                                   final Map<ExtendedNode, Double> konst,
                                   final ForwardSampler.ForwardFeeds feeds) throws Exception {
        // A fed input is constant only when its feed values exist, the first is finite and all the
        // others equal it exactly; a NaN later in the array also fails the test.
        if (en.isConnectableInputNode()) {
            final double[] f = feeds.vals.get(en);
            if (f == null || f.length == 0 || Double.isNaN(f[0]) || Double.isInfinite(f[0])) { return null; }
            for (final double v : f) if (v != f[0]) return null;      // feed constant too
            return f[0];
        }
        // An Arithmetic node with one parameter whose parents are all constants is evaluated once,
        // and a finite result becomes its constant.
        if (en instanceof ContinuousEN && ((ContinuousEN) en).isSimulationNode()
                && en.getFunctionMode() == 1 && en.getCurrentNodeFunction() != null) {
            final ExtendedNodeFunction fn = en.getCurrentNodeFunction();
            if (!"Arithmetic".equals(fn.getName().replace(" ", "")) || fn.getParameters().size() != 1) {
                return null;
            }
            final List<ExtendedNode> ps = scope.parents(ebn, en);
            final Map<ExtendedNode, Double> x = new HashMap<ExtendedNode, Double>();
            for (final ExtendedNode p : ps) {
                // Topological order means every parent has already been classified, so a parent
                // missing from konst is not constant.
                if (!konst.containsKey(p)) return null;
                x.put(p, konst.get(p));
            }
            final ForwardSampler.ParamEval pe = new ForwardSampler.ParamEval(String.valueOf(fn.getParameters().get(0)), ps, en);
            final double v = pe.evalScalar(x);
            return Double.isFinite(v) ? Double.valueOf(v) : null;
        }
        return null;
    }

    /**
     * Probes the node's parameter(s) to first order and verifies the first
     * order.  Returns {@code {constant term, variance}} or null;
     * {@code a} receives the unit coefficients.
     *
     * <p>Coefficients are read by forward differences from the free
     * parents' means, then three probes along a fixed pattern of offsets
     * must reproduce the predicted mean and the same variance.</p>
     */
    private static double[] affine(final ForwardSampler.ParamEval me, final ForwardSampler.ParamEval ve,
                                   final List<ExtendedNode> free, final double[] m,
                                   final Map<ExtendedNode, Integer> idx, final Map<ExtendedNode, Double> x,
                                   final double[] a) throws Exception {
        // Free parents are written into the caller's x at each probe, while constant parents stay
        // as the caller set them.
        final int np = free.size();
        final double[] base = new double[np];
        final double[] h = new double[np];
        for (int j = 0; j < np; j++) {
            base[j] = m[idx.get(free.get(j))];
            x.put(free.get(j), base[j]);
        }
        final double f0 = me.evalScalar(x);
        final double var = ve == null ? 0.0 : ve.evalScalar(x);
        // A non-finite mean, or a non-finite or negative variance, at the parents' means rules the
        // node out.
        if (!Double.isFinite(f0) || !Double.isFinite(var) || var < 0.0) return null;
        for (int j = 0; j < np; j++) {
            // Step h = 1+0.25|base|, so a mean of 8 gives step 3; for y = 2x+1 this yields f0 =
            // 17, fj = 23 and a = 6/3 = 2.
            h[j] = 1.0 + 0.25 * Math.abs(base[j]);
            x.put(free.get(j), base[j] + h[j]);
            final double fj = me.evalScalar(x);
            x.put(free.get(j), base[j]);
            if (!Double.isFinite(fj)) return null;
            a[j] = (fj - f0) / h[j];
        }
        // verify at fixed pattern points
        final double[] pattern = new double[] { -0.73, 0.41, 1.87, -1.29, 0.66 };
        // At check t, parent j moves by h_j·pattern[(j+2t) mod 5]·(t+1); for example, parent 0 at
        // t=1 moves by 1.87·2·h_0.
        for (int t = 0; t < 3; t++) {
            double pred = f0, scale = 1.0 + Math.abs(f0);
            for (int j = 0; j < np; j++) {
                final double dd = h[j] * pattern[(j + 2 * t) % pattern.length] * (t + 1);
                x.put(free.get(j), base[j] + dd);
                pred += a[j] * dd;
                scale += Math.abs(a[j] * dd);
            }
            final double ft = me.evalScalar(x);
            // The tolerance grows with |f0| and with each term's size, so rounding in large values
            // does not reject a truly affine expression.
            if (!Double.isFinite(ft) || Math.abs(ft - pred) > 1e-9 * scale) return null;
            if (ve != null) {
                final double vt = ve.evalScalar(x);
                // The variance must stay the same at every probe, within 1e-12·(1+|var|).
                if (!Double.isFinite(vt) || Math.abs(vt - var) > 1e-12 * (1.0 + Math.abs(var))) return null;
            }
        }
        // With no Gaussian parent and no variance expression there is nothing Gaussian to add, so
        // null is returned and solve refuses the node.
        if (np == 0 && ve == null) return null;      // nothing here to lift
        return new double[] { f0, var };
    }

    /**
     * Repeated passes place every node whose parents are all placed. A node placed earlier in the
     * same pass can make later ones ready, and a pass that places nothing returns null.
     */
    private static List<ExtendedNode> topo(final ExtendedBN ebn, final Scope scope) throws Exception {
        final List<ExtendedNode> all = scope.nodes(ebn);
        final List<ExtendedNode> out = new ArrayList<ExtendedNode>();
        final Set<ExtendedNode> done = Collections.newSetFromMap(new IdentityHashMap<ExtendedNode, Boolean>());
        while (out.size() < all.size()) {
            boolean moved = false;
            for (final ExtendedNode en : all) {
                if (done.contains(en)) continue;
                boolean ready = true;
                for (final ExtendedNode p : scope.parents(ebn, en)) if (!done.contains(p)) { ready = false; break; }
                if (ready) { out.add(en); done.add(en); moved = true; }
            }
            if (!moved) return null;
        }
        return out;
    }

    /** the id of the node in network {@code sid} that feeds {@code target}, or -1 */
    private static int sourceNodeId(final Model model, final ExtendedBN ebn, final ExtendedNode target,
                                    final Integer sid) {
        // Scans the links into this network; the first link from sid to the target node supplies
        // the answer.
        if (sid == null) return -1;
        for (final Object go : model.getMessagePassingLinksForChild(ebn.getId())) {
            for (final MessagePassingLink link : ((MessagePassingLinks) go).getLinks()) {
                if (link.getChildExtendedBNId() == ebn.getId() && link.getParentExtendedBNId() == sid.intValue()
                        && link.getChildExtendedNodeId() == target.getId()) {
                    return link.getParentExtendedNodeId();
                }
            }
        }
        return -1;
    }

    /**
     * Writes n copies of v as the node's marginal and marks the node as exact.
     */
    private static void atom(final ParticlePropagation pp, final Model model, final ExtendedBN ebn,
                             final Scenario scenario, final int si, final ExtendedNode o, final double v,
                             final int n) throws Exception {
        final double[] cv = new double[n];
        Arrays.fill(cv, v);
        pp.writeContinuousMarginal(ebn, o, si, cv, scenario);
        model.putParticleNodeExact(ebn.getId(), si, o.getId(), "fed-gaussian",
            "FedGaussianExact");
    }

    /**
     * Writes n copies of v as sample values only; the deferred draw uses it for observed and
     * constant members.
     */
    private static void fill(final Model model, final ExtendedBN ebn, final int si, final ExtendedNode o,
                             final double v, final int n) {
        final double[] cv = new double[n];
        Arrays.fill(cv, v);
        model.putParticleSampleValues(ebn.getId(), si, o.getId(), cv);
    }

    // --- plain linear algebra -------------------------------------------

    private static double[][] sub(final double[][] c, final int d) {
        // c is sized for every scope node, including constants, so only the top-left d×d block of
        // members is copied.
        final double[][] out = new double[d][d];
        for (int i = 0; i < d; i++) System.arraycopy(c[i], 0, out[i], 0, d);
        return out;
    }

    private static int[] ints(final List<Integer> l) {
        final int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }

    private static double[] solve(final double[][] l, final double[] r) {
        // Solves (LLᵀ)x = r: forward substitution for Lz = r, then back substitution reading Lᵀ as
        // l[j][i]; for example, L=[[2]] and r=[2] give z=1 and x=0.5.
        final int d = r.length;
        final double[] z = new double[d];
        final double[] x = new double[d];
        for (int i = 0; i < d; i++) {
            double s = r[i];
            for (int j = 0; j < i; j++) s = s - l[i][j] * z[j];
            z[i] = s / l[i][i];
        }
        for (int i = d - 1; i >= 0; i--) {
            double s = z[i];
            for (int j = i + 1; j < d; j++) s = s - l[j][i] * x[j];
            x[i] = s / l[i][i];
        }
        return x;
    }

}
