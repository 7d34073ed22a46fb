package uk.co.weltevik.minerva.model.particle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Reference Monte Carlo: forward samples of the network without evidence,
 * weighted by a Gaussian kernel on the continuous evidence and by exact state
 * match on the discrete evidence. The effective sample size is reported so
 * callers can tell when the reference itself is weak.
 */
public final class ReferenceMC {

    private ReferenceMC() {
    }

    /** Per-node weighted answers plus the effective sample size. */
    public static final class Result {
        /** Kish effective sample size; small ⇒ the reference itself is weak. */
        public double ess;
        public int n;
        /** Continuous answers: {mean, variance}, weighted. */
        public final Map<String, double[]> moments = new HashMap<>();
        /** Discrete answers: P(state), weighted. */
        public final Map<String, double[]> stateProbs = new HashMap<>();

        /** True when the weights kept enough effective samples to trust. */
        public boolean trustworthy(double minEssFraction) {
            return ess >= minEssFraction * n;
        }
    }

    /**
     * @param kernelSd Gaussian kernel sd for the continuous evidence, in the
     *        node's value units.
     */
    public static Result run(Model model, int ebnIndex, int scenarioIx,
                             int n, double kernelSd,
                             Map<String, Double> contObs, Map<String, Integer> discObs)
            throws Exception {
        // Own copy per call: the caller's model is not touched.
        Model copy = Model.deepCopyInMemory(model);
        ExtendedBN ebn = copy.getExtendedBNAtIndex(ebnIndex);
        int bn = ebn.getId();
        ((uk.co.weltevik.minerva.model.scenario.Scenario) copy.getScenarioList()
                .getScenarios().get(scenarioIx))
                .removeObservationsForExtendedBN(bn);

        copy.setParticleCount(n);
        copy.propagateDDAlgorithm(null, null,
                Model.PropagationFlag.USE_PARTICLE_ENGINE);

        java.util.List<?> nodes = ebn.getExtendedNodes();
        Map<ExtendedNode, double[]> vals = new HashMap<>();
        Map<ExtendedNode, int[]> states = new HashMap<>();
        for (Object o : nodes) {
            ExtendedNode nd = (ExtendedNode) o;
            double[] v = copy.getParticleSampleValues(bn, scenarioIx, nd.getId());
            if (v != null) {
                vals.put(nd, v);
                continue;
            }
            int[] st = copy.getParticleSampleStates(bn, scenarioIx, nd.getId());
            if (st != null) states.put(nd, st);  // discrete nodes: state codes
        }

        // This assumes every sample array holds at least n entries, because indexing runs to n.
        int nn = n;
        double[] logw = new double[nn];
        // The weight is the Gaussian log-kernel without its constant, which cancels once the
        // weights are normalised.
        double inv2sd2 = 0.5 / (kernelSd * kernelSd);
        for (Object o : nodes) {
            ExtendedNode nd = (ExtendedNode) o;
            String id = nd.getConnNodeId();
            Double cv = (contObs != null) ? contObs.get(id) : null;
            Integer dv = (discObs != null) ? discObs.get(id) : null;
            if (cv != null && vals.containsKey(nd)) {
                double[] v = vals.get(nd);
                for (int i = 0; i < nn; i++) {
                    double r = cv - v[i];
                    // Several continuous observations add in log space, so their kernels multiply.
                    logw[i] += -r * r * inv2sd2;
                }
            } else if (dv != null) {
                if (states.containsKey(nd)) {
                    int[] st = states.get(nd);
                    for (int i = 0; i < nn; i++) {
                        // A discrete mismatch sets the weight to -Inf, so that sample is excluded
                        // entirely.
                        if (st[i] != dv) logw[i] = Double.NEGATIVE_INFINITY;
                    }
                } else if (vals.containsKey(nd) && nd instanceof RankedEN) {
                    // ranked value: exact match on the state bucket the
                    // sampled value falls into
                    int k = nd.getExtendedStates().size();
                    double[] v = vals.get(nd);
                    for (int i = 0; i < nn; i++) {
                        // Assumes ranked values in [0,1]: with k = 4, 0.6 falls in state 2, and
                        // values outside the range clamp to the end states.
                        int s = Math.min(k - 1, (int) Math.max(0, v[i] * k));
                        if (s != dv) logw[i] = Double.NEGATIVE_INFINITY;
                    }
                }
            }
        }

        // Stable weights + effective sample size.
        double mx = Double.NEGATIVE_INFINITY;
        for (double v : logw) {
            if (v > mx) mx = v;
        }
        double[] w = new double[nn];
        double sum = 0, sumSq = 0;
        for (int i = 0; i < nn; i++) {
            // When every sample is excluded, mx is -Inf; all weights become 0, and the early
            // return below fires.
            w[i] = Double.isInfinite(mx) ? 0 : Math.exp(logw[i] - mx);
            sum += w[i];
            sumSq += w[i] * w[i];
        }
        Result res = new Result();
        res.n = nn;
        // Kish ESS is (sum w)^2 / sum w^2. For equal weights it is n; for a single nonzero weight
        // it is 1.
        res.ess = (sumSq > 0) ? (sum * sum) / sumSq : 0;
        // The returned result carries n and an ESS of 0 but no answers.
        if (sum <= 0) return res;  // conflicting evidence: reference impossible
        for (int i = 0; i < nn; i++) w[i] /= sum;

        for (Object o : nodes) {
            ExtendedNode nd = (ExtendedNode) o;
            if (vals.containsKey(nd)) {
                double[] v = vals.get(nd);
                double m = 0;
                for (int i = 0; i < nn; i++) m += w[i] * v[i];
                double var = 0;
                for (int i = 0; i < nn; i++) {
                    double d = v[i] - m;
                    var += w[i] * d * d;
                }
                res.moments.put(nd.getConnNodeId(), new double[]{m, var});
                if (nd instanceof RankedEN) {
                    int k = nd.getExtendedStates().size();
                    double[] p = new double[k];
                    for (int i = 0; i < nn; i++) {
                        p[Math.min(k - 1, (int) Math.max(0, v[i] * k))] += w[i];
                    }
                    res.stateProbs.put(nd.getConnNodeId(), p);
                }
            } else if (states.containsKey(nd)) {
                int[] st = states.get(nd);
                double[] p = new double[nd.getExtendedStates().size()];
                // Assumes every state code is within the node's state count.
                for (int i = 0; i < nn; i++) p[st[i]] += w[i];
                res.stateProbs.put(nd.getConnNodeId(), p);
            }
        }
        return res;
    }
}
