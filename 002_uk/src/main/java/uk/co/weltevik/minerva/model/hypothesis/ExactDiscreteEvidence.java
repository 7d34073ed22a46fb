/*
 * Computes the natural log of the probability of soft evidence on one network exactly, or returns
 * NaN so the caller can use another method. logP turns the observations into one likelihood vector
 * per node and walks parent links to collect every ancestor of those nodes. It then turns each
 * ancestor's probability table, and each likelihood vector, into a Factor and passes the list to
 * eliminate. eliminate sums out the variables one at a time, rescaling each new table so its
 * largest cell is 1 and adding the log of each scale to the result. Factor holds a dense table in
 * row-major order with the last variable changing fastest, and multiply and sumOut walk it with an
 * odometer counter and per-axis strides.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Exact likelihood of soft (virtual-evidence) observations over the observed
 * nodes' ancestor set, by variable elimination on the node probability tables.
 * Exact for <b>discrete-only</b> ancestor sets with likelihood evidence;
 * returns {@link Double#NaN} whenever it cannot guarantee exactness (ranked,
 * simulation or input nodes, missing/ill-shaped tables, an elimination step
 * exceeding {@link #MAX_CELLS}, or unsupported observations), so the caller can
 * fall back to another method.
 */
final class ExactDiscreteEvidence {

    /** Largest elimination-clique table (cells) accepted before declining. */
    static final long MAX_CELLS = 1 << 24; // 16.7M doubles (~134 MB)

    /**
     * Only static helpers, so the class cannot be instantiated.
     */
    private ExactDiscreteEvidence() {}

    /**
     * @return {@code ln P(observations)} computed exactly by variable
     *         elimination over the ancestor set of the observed nodes, or
     *         {@link Double#NaN} if the model or evidence is outside the
     *         supported (discrete, evidence-only, tractable) scope.
     */
    static double logP(Model logic, ExtendedBN ebn, List<Observation> obs) {
        try {
            // With no observations there is no evidence to score, so the method declines.
            if (obs.isEmpty()) {
                return Double.NaN;
            }
            // Expression-variable observations on this network are not supported.
            for (Object s : logic.getScenarioList().getScenarios()) {
                for (Object o : ((Scenario) s).getObservations()) {
                    Observation ob = (Observation) o;
                    if (ob.getConnExtendedBNId() == ebn.getId()
                            && ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE) {
                        return Double.NaN;
                    }
                }
            }
            boolean messagePassing;
            // The flag only matters for connectable input nodes in the ancestor walk; if the
            // lookup fails, the flag is set as if message passing were present, so those nodes
            // make the method decline.
            try {
                List<?> mp = logic.getMessagePassingLinksForChild(ebn.getId());
                messagePassing = mp != null && !mp.isEmpty();
            } catch (Exception ex) {
                messagePassing = true;
            }

            // Likelihood-evidence node -> element-wise product of observation vectors.
            Map<ExtendedNode, double[]> lik = new IdentityHashMap<>();
            for (Observation ob : obs) {
                ExtendedNode n = ebn.getExtendedNode(ob.getConnExtendedNodeId());
                if (n == null || ob.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
                    return Double.NaN; // numeric -> continuous likelihood; not supported
                }
                // An observation with an empty data set adds nothing and is skipped, not treated
                // as zero evidence.
                DataSet ds = ob.getDataSet();
                if (ds == null || ds.size() == 0) {
                    continue;
                }
                List<?> states = n.getExtendedStates();
                // A vector starts at all ones, so several observations on one node multiply
                // together. For example, with states a and b, [0.8, 0.2] and then a data set
                // giving only a=0.5 yield [0.4, 0].
                double[] likelihood = lik.computeIfAbsent(n, k -> filled(states.size(), 1.0));
                // States missing from this data set keep weight 0 here, so they are ruled out by
                // the product below.
                double[] here = new double[states.size()];
                for (int i = 0; i < ds.size(); i++) {
                    int sid = ds.getDataPointAtOrderPosition(i).getConnObjectId();
                    int idx = -1;
                    // The loop does not stop at the first match, so the last state with a matching
                    // id gives the index.
                    for (int s = 0; s < states.size(); s++) {
                        if (((ExtendedState) states.get(s)).getId() == sid) {
                            idx = s;
                        }
                    }
                    // A data point naming a state the node lacks cannot be placed, so the method
                    // declines.
                    if (idx < 0) {
                        return Double.NaN;
                    }
                    // If one state appears more than once, the last value read is kept.
                    here[idx] = ds.getDataPointAtOrderPosition(i).getValue();
                }
                for (int s = 0; s < likelihood.length; s++) {
                    likelihood[s] *= here[s];
                }
            }
            // Reached when every observation had an empty data set.
            if (lik.isEmpty()) {
                return Double.NaN;
            }

            // Ancestor set of the observed nodes.
            List<ExtendedNode> anc = new ArrayList<>();
            // index is both the visited set for this depth-first walk and the map from node to
            // variable number. Its keys compare by identity, like lik.
            Map<ExtendedNode, Integer> index = new IdentityHashMap<>();
            List<ExtendedNode> stack = new ArrayList<>(lik.keySet());
            while (!stack.isEmpty()) {
                ExtendedNode n = stack.remove(stack.size() - 1);
                if (index.containsKey(n)) {
                    continue;
                }
                // Ranked and simulation nodes are not supported; neither are
                // connectable input nodes when the network is fed by message passing.
                if (n instanceof RankedEN
                        || (n instanceof ContinuousEN && ((ContinuousEN) n).isSimulationNode())) {
                    return Double.NaN;
                }
                if (messagePassing && n.isConnectableInputNode()) {
                    return Double.NaN;
                }
                // A variable number is the node's position in anc, and it indexes card and done in
                // eliminate.
                index.put(n, anc.size());
                anc.add(n);
                // Every parent of a collected node is pushed too, so each parent gets a number and
                // index.get below always finds one.
                for (Object p : ebn.getParentNodes(n)) {
                    stack.add((ExtendedNode) p);
                }
            }
            int nodeCount = anc.size();
            int[] card = new int[nodeCount];
            for (int v = 0; v < nodeCount; v++) {
                card[v] = anc.get(v).getExtendedStates().size();
            }

            // Build one factor per node: its CPT (parents..., child) + its likelihood evidence.
            List<Factor> factors = new ArrayList<>();
            for (ExtendedNode n : anc) {
                List<?> ps = ebn.getParentNodes(n);
                int[] vars = new int[ps.size() + 1];
                for (int i = 0; i < ps.size(); i++) {
                    vars[i] = index.get((ExtendedNode) ps.get(i));
                }
                vars[ps.size()] = index.get(n);
                // Each row of the table holds one child state and each column one parent
                // configuration.
                float[][] npt = n.getNPT(); // [childState][parentCfg]
                int k = card[index.get(n)];
                // An empty table gives zero configurations, which then fails the shape check
                // unless the node has no states.
                int combos = npt.length == 0 ? 0 : npt[0].length;
                long expect = 1;
                for (int i = 0; i < ps.size(); i++) {
                    expect *= card[vars[i]];
                }
                // The check needs one row per child state and one column per configuration in the
                // product of the parents' state counts. For example, parents with 2 and 3 states
                // need 6 columns.
                if (npt.length != k || combos != expect) {
                    return Double.NaN; // malformed / non-discrete NPT -> do not guess
                }
                // The layout makes the child the last, stride-1 axis of the factor's vars. The
                // column number then reads as row-major over the parents in listed order, last
                // parent fastest. For example, with k=2, column 4, state 1 goes to t[9].
                double[] t = new double[combos * k]; // child fastest: idx = parentCfg*k + childState
                for (int c = 0; c < combos; c++) {
                    for (int s = 0; s < k; s++) {
                        t[c * k + s] = npt[s][c];
                    }
                }
                factors.add(new Factor(vars, dims(vars, card), t));
                double[] likN = lik.get(n);
                if (likN != null) {
                    // The likelihood becomes its own one-variable factor. It is cloned so the
                    // array stored in lik is not shared with the factor list.
                    factors.add(new Factor(new int[]{index.get(n)}, new int[]{k}, likN.clone()));
                }
            }
            return eliminate(factors, nodeCount, card);
        } catch (Exception ex) {
            // Any runtime failure, such as a cast, a null or an index out of range, makes the
            // method decline rather than fail.
            return Double.NaN;
        }
    }

    private static double[] filled(int n, double v) {
        double[] a = new double[n];
        Arrays.fill(a, v);
        return a;
    }

    private static int[] dims(int[] vars, int[] card) {
        int[] d = new int[vars.length];
        for (int i = 0; i < vars.length; i++) {
            d[i] = card[vars[i]];
        }
        return d;
    }

    /** Min-size variable elimination -> ln normaliser, scale-safe via per-step max. */
    static double eliminate(List<Factor> factors, int nodeCount, int[] card) {
        double logScale = 0.0;
        // done marks variables already eliminated. A variable is marked even when no factor
        // mentions it.
        boolean[] done = new boolean[nodeCount];
        for (int step = 0; step < nodeCount; step++) {
            // Eliminate the variable whose induced clique (product of the state
            // counts of it and its neighbours) is smallest.
            int best = -1;
            long bestSize = Long.MAX_VALUE;
            for (int v = 0; v < nodeCount; v++) {
                if (done[v]) {
                    continue;
                }
                // The induced clique is the union of the scopes of all factors that mention v. A
                // variable with no factors gets size 1 and is removed at once with nothing to
                // multiply.
                boolean[] in = new boolean[nodeCount];
                for (Factor f : factors) {
                    if (f.has(v)) {
                        for (int u : f.vars) {
                            in[u] = true;
                        }
                    }
                }
                long size = 1;
                for (int u = 0; u < nodeCount; u++) {
                    if (in[u]) {
                        size *= card[u];
                        // Stopping here keeps size just above the limit instead of letting the
                        // product grow further. That is enough to reject it.
                        if (size > MAX_CELLS) {
                            break; // already too large
                        }
                    }
                }
                // The strict comparison keeps the lowest-numbered variable when sizes tie.
                if (size < bestSize) {
                    bestSize = size;
                    best = v;
                }
            }
            // Every candidate clique exceeds the limit, so the method declines. Because the chosen
            // clique fits within MAX_CELLS, the int table sizes in multiply and sumOut cannot
            // overflow.
            if (bestSize > MAX_CELLS) {
                return Double.NaN;
            }
            List<Factor> with = new ArrayList<>();
            List<Factor> rest = new ArrayList<>();
            for (Factor f : factors) {
                (f.has(best) ? with : rest).add(f);
            }
            Factor prod = null;
            for (Factor f : with) {
                prod = prod == null ? f : Factor.multiply(prod, f, card);
            }
            done[best] = true;
            if (prod == null) {
                continue;
            }
            // Summing out best keeps every other variable of the clique, so the new factor
            // replaces all the factors multiplied here.
            Factor summed = Factor.sumOut(prod, best, card);
            double mx = 0;
            for (double x : summed.t) {
                mx = Math.max(mx, x);
            }
            // A sum that is 0 everywhere means the evidence has zero probability, so the result is
            // negative infinity.
            if (mx == 0) {
                return Double.NEGATIVE_INFINITY;
            }
            // Rescaling keeps values from underflowing over many steps. For example, [0.002,
            // 0.0005] becomes [1, 0.25], and ln 0.002 is added to logScale.
            for (int i = 0; i < summed.t.length; i++) {
                summed.t[i] /= mx;
            }
            logScale += Math.log(mx);
            rest.add(summed);
            factors = rest;
        }
        // After every variable is summed out, each remaining factor has no variables and one cell.
        // The product of those cells times exp(logScale) is the probability.
        double p = 1;
        for (Factor f : factors) {
            p *= f.t.length == 0 ? 1 : f.t[0];
        }
        return p > 0 ? logScale + Math.log(p) : Double.NEGATIVE_INFINITY;
    }

    /** A non-negative table over a set of node indices. */
    static final class Factor {
        final int[] vars;
        final int[] card;
        final double[] t;

        /**
         * The arrays are kept without copying. Only sumOut's freshly allocated result is later
         * changed in place by eliminate.
         */
        Factor(int[] vars, int[] card, double[] t) {
            this.vars = vars;
            this.card = card;
            this.t = t;
        }

        boolean has(int v) {
            for (int u : vars) {
                if (u == v) {
                    return true;
                }
            }
            return false;
        }

        /** Pointwise product over the union of two factors' variables. */
        static Factor multiply(Factor a, Factor b, int[] cardAll) {
            // union scope, stable order
            List<Integer> vs = new ArrayList<>();
            // The result's variables are a's in order, then b's variables that a lacks.
            for (int v : a.vars) {
                vs.add(v);
            }
            for (int v : b.vars) {
                if (!vs.contains(v)) {
                    vs.add(v);
                }
            }
            int[] vars = vs.stream().mapToInt(Integer::intValue).toArray();
            int[] card = dims(vars, cardAll);
            int size = 1;
            for (int c : card) {
                size *= c;
            }
            int[] sa = strides(a, vars);
            int[] sb = strides(b, vars);
            double[] t = new double[size];
            int[] st = new int[vars.length];
            int ia = 0;
            int ib = 0;
            // idx walks the result in row-major order while st counts like an odometer. ia and ib
            // move by each factor's stride on the axis that ticks, and are rewound when that axis
            // wraps. For example, a over [X] with 2 states times b over [Y] with 3 gives a0b0,
            // a0b1, a0b2, a1b0, a1b1, a1b2.
            for (int idx = 0; idx < size; idx++) {
                t[idx] = a.t[ia] * b.t[ib];
                for (int ax = vars.length - 1; ax >= 0; ax--) {
                    if (++st[ax] < card[ax]) {
                        ia += sa[ax];
                        ib += sb[ax];
                        break;
                    }
                    st[ax] = 0;
                    ia -= sa[ax] * (card[ax] - 1);
                    ib -= sb[ax] * (card[ax] - 1);
                }
            }
            return new Factor(vars, card, t);
        }

        // stride of each union-axis in factor f (0 where f lacks the variable)
        private static int[] strides(Factor f, int[] vars) {
            int[] own = new int[f.vars.length];
            // Own strides are row-major: the last variable has stride 1 and each earlier one is
            // the product of the state counts after it.
            int acc = 1;
            for (int i = f.vars.length - 1; i >= 0; i--) {
                own[i] = acc;
                acc *= f.card[i];
            }
            // Axes the factor lacks keep stride 0, so moving along them leaves that factor's
            // position unchanged.
            int[] out = new int[vars.length];
            for (int i = 0; i < vars.length; i++) {
                for (int j = 0; j < f.vars.length; j++) {
                    if (f.vars[j] == vars[i]) {
                        out[i] = own[j];
                    }
                }
            }
            return out;
        }

        /** Sum out one variable. */
        static Factor sumOut(Factor f, int v, int[] cardAll) {
            // v must be one of f's variables; eliminate only calls this with a variable that its
            // product factor contains.
            int axis = -1;
            for (int i = 0; i < f.vars.length; i++) {
                if (f.vars[i] == v) {
                    axis = i;
                }
            }
            int[] vars = new int[f.vars.length - 1];
            int j = 0;
            for (int i = 0; i < f.vars.length; i++) {
                if (i != axis) {
                    vars[j++] = f.vars[i];
                }
            }
            int[] card = dims(vars, cardAll);
            int size = 1;
            for (int c : card) {
                size *= c;
            }
            Factor out = new Factor(vars, card, new double[size]);
            // The removed axis has stride 0 in the output, so all its states add into the same
            // output cell while the other axes move as in multiply.
            int[] outStrides = strides(out, f.vars);
            int[] st = new int[f.vars.length];
            int io = 0;
            for (int idx = 0; idx < f.t.length; idx++) {
                out.t[io] += f.t[idx];
                for (int ax = f.vars.length - 1; ax >= 0; ax--) {
                    if (++st[ax] < f.card[ax]) {
                        io += outStrides[ax];
                        break;
                    }
                    st[ax] = 0;
                    io -= outStrides[ax] * (f.card[ax] - 1);
                }
            }
            return out;
        }
    }
}
