/*
 * Draws particles from a network: nodes are put parents-first, each gets a NodeSpec built from its
 * expression, partitioned expressions or table, and then each of n particles draws every node in
 * that order, reading its parents' current values from the cont and disc bindings and adding a log
 * weight for any evidence. The weights are normalised, the evidence's log normaliser and effective
 * sample size are recorded, and the particles are resampled systematically into a Population. The
 * same class holds family maths by name (cdf, log density, moments, support, draws), affine
 * parsing of expressions, an exact Gaussian posterior for linear-Gaussian networks, Cholesky
 * helpers and the scanning of reader cells. The rng is seeded once in the constructor and shared
 * by every sample call, so results depend on the order of calls; the Colt generators read the
 * Random that draw last stored in cur, which is instance state.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cern.jet.stat.Gamma;
import cern.jet.stat.Probability;

import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.Function;

/**
 * The particle engine's forward sampler: draws every node of a network in
 * topological order from its expression (or table), weights each particle by
 * the likelihood of the evidence, and resamples into an equal-weight
 * {@link Population}. It also holds the family maths (cdf, density, moments,
 * support, draws) the exact routes share, by family name.
 *
 * <p>Family layouts follow the expression functions: Normal(mean, variance),
 * TNormal(mean, variance, lo, hi), Uniform(lo, hi), Beta(a, b, lo, hi),
 * BetaPert(mode, confidence, lo, hi), Gamma(shape, scale), Exponential(rate),
 * ChiSquared(df), LogNormal(m, s), Logistic(m, b), Weibull(shape, scale),
 * Student(df), Triangle(left, right, middle), ExtremeValue(order, location,
 * scale), Cauchy(location, scale), Pareto(scale, shape), Laplace(location,
 * scale), GEV(location, scale, shape), GeneralisedPareto(u, scale, shape),
 * Poisson(mean), Binomial(n, p), Geometric(p) on 1, 2, ..., NegativeBinomial(r, p)
 * counting failures, Hypergeometric(m, r, n), Tabulated(lo, h, cdf...) and
 * Arithmetic(value), a point mass. A name ending "[T]" carries a truncation
 * window as its last two parameters.
 */
public final class ForwardSampler {

	/** Keeps the particle records of linked networks jointly paired. */
	static final boolean WHOLE_JOINT = !Boolean.getBoolean("weltevik.wholejoint.off");

	/**
	 * The particle count; every per-particle array built in sample has this length.
	 */
	final int n;
	/**
	 * Kept so that SeriesSampling.prepare receives the same seed as the rng.
	 */
	final long seed;
	private final Random rng;
	/** Colt's discrete generators read the Random given to {@link #draw}. */
	private Random cur;
	/**
	 * Adapter through which Colt's Poisson, Binomial and NegativeBinomial generators draw: each
	 * nextInt goes to whatever Random cur holds at the time, so the draw method sets cur before
	 * using any of the three.
	 */
	private final cern.jet.random.engine.RandomEngine engine = new cern.jet.random.engine.RandomEngine() {
		private static final long serialVersionUID = 1L;
		@Override
		public int nextInt() {
			return cur.nextInt();
		}
	};
	/**
	 * Created lazily on the first draw of its family, then reused with the parameters passed to
	 * each nextInt call.
	 */
	private cern.jet.random.Poisson poisson;
	private cern.jet.random.Binomial binomial;
	private cern.jet.random.NegativeBinomial negBinomial;

	/**
	 * The seed fixes the whole stream of rng, so two samplers with the same n and seed, given the
	 * same calls, draw the same particles.
	 */
	public ForwardSampler(int n, long seed) {
		this.n = n;
		this.seed = seed;
		this.rng = new Random(seed);
	}

	// ------------------------------------------------------------------ specs

	/** How one node is drawn: its law and what the evidence says of it. */
	static final class NodeSpec implements Cloneable {
		/**
		 * The node this spec draws; also the key under which its value is bound in cont and disc.
		 */
		final ExtendedNode node;
		List<ExtendedNode> parents;
		/**
		 * discrete holds for non-continuous nodes and for ranked ones; integer for
		 * integer-interval nodes, whose drawn values are rounded; truncated when the family
		 * carries a truncation window as its last two parameters.
		 */
		boolean discrete, integer, arithmetic, comparative, truncated, partitioned;
		/**
		 * specs sets observed from evidence and fedInput from the node's connectable-input flag;
		 * the other flags are left false here.
		 */
		boolean observed, fedInput, fedDiscrete, free, collapsed, layerPinned, absorbed, linearPivot, linearSolved;
		/**
		 * Space-free family name with "[T]" appended when truncated; null for a table node and for
		 * a discrete node that is not Comparative, which sends it down the table path.
		 */
		String family;
		ParamEval[] params;
		/**
		 * The parameter count as read from the node function, truncation window included;
		 * familySupport uses it to find the window.
		 */
		int nativeArity;
		/** State count, the states, and each state's value interval. */
		int k;
		/**
		 * Each state's interval comes from its range; a state without a usable range gets the
		 * point interval at its numerical value.
		 */
		List statesList;
		double[] valLo, valHi;
		/**
		 * NaN until continuous evidence is given for the node.
		 */
		double obsVal = Double.NaN;
		/**
		 * Set only when exactly one state has positive likelihood; stays -1 for soft evidence
		 * spread over several states.
		 */
		int obsState = -1;
		/**
		 * Likelihood per state, multiplied into the particle's weight; entries past its length
		 * count as zero.
		 */
		double[] softLik;
		/** Kernel width for an observed deterministic node. */
		double abcEps;
		/**
		 * For a partitioned node, the parents whose state combination picks one expression;
		 * ppCounts holds their state counts, partFam and partParams the family and parameters of
		 * each combination.
		 */
		ExtendedNode[] partParents;
		int[] ppCounts;
		String[] partFam;
		ParamEval[][] partParams;
		/** Table rows [parent combination][state], parents in {@link #parents} order. */
		double[][] table;
		ExtendedNode summedParent;
		/**
		 * freeIdx is the coordinate of a free Gaussian node in ifHalfSpaces; -1 means none.
		 */
		int rankUidx = -1, freeIdx = -1;
		/**
		 * The value last bound through putCont.
		 */
		Double curBox;
		int curSt = -1;
		/** The node's part in a time series, when it has one. */
		SeriesSampling series;

		/**
		 * Every other field is filled in by specs.
		 */
		NodeSpec(ExtendedNode node) {
			this.node = node;
		}

		/** A copy for another thread, whose evaluation state (bound cell, curBox, curSt) is its own. */
		NodeSpec copy() {
			// clone is shallow: arrays, lists and ParamEval objects stay shared, and only the
			// scalar fields become independent. Sharing ParamEval across threads works because
			// each keeps its compiled parser in a ThreadLocal.
			try {
				return (NodeSpec) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Binds a node's value into the continuous bindings. */
	static void putCont(NodeSpec s, Map<ExtendedNode, Double> cont, double v) {
		// Both bindings are kept together so curBox always matches what cont holds for the node.
		cont.put(s.node, v);
		s.curBox = v;
	}

	/** Parents first. */
	List<ExtendedNode> topoSort(ExtendedBN ebn) throws Exception {
		// Repeated passes over the node list, each adding every node whose parents are all done.
		// For nodes listed C, B, A with edges A to B to C, pass one adds A, pass two B, pass three
		// C, so the cost is up to one pass per node. An IdentityHashMap keeps the bookkeeping by
		// object identity.
		List<ExtendedNode> all = new ArrayList<>();
		for (Object o : ebn.getExtendedNodes()) {
			all.add((ExtendedNode) o);
		}
		List<ExtendedNode> out = new ArrayList<>();
		Map<ExtendedNode, Boolean> done = new IdentityHashMap<>();
		while (out.size() < all.size()) {
			int before = out.size();
			for (ExtendedNode x : all) {
				if (done.containsKey(x)) continue;
				boolean ready = true;
				for (Object p : ebn.getParentNodes(x)) {
					if (!done.containsKey(p)) ready = false;
				}
				if (ready) {
					done.put(x, Boolean.TRUE);
					out.add(x);
				}
			}
			// A pass with no progress means every remaining node waits on another remaining node
			// or on a parent outside the list.
			if (out.size() == before) throw new IllegalStateException("the network has a cycle");
		}
		return out;
	}

	/** The specs of every node in order, with the evidence marked on them. */
	List<NodeSpec> specs(ExtendedBN ebn, List<ExtendedNode> order, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv) throws Exception {
		// Builds one spec per node in the given order, then hands the whole list to
		// SeriesSampling.prepare.
		List<NodeSpec> out = new ArrayList<>();
		for (ExtendedNode x : order) {
			NodeSpec s = new NodeSpec(x);
			s.parents = new ArrayList<>();
			for (Object p : ebn.getParentNodes(x)) s.parents.add((ExtendedNode) p);
			// Ranked nodes count as discrete even though the first test would call them
			// continuous.
			s.discrete = !(x instanceof ContinuousEN) || x instanceof RankedEN;
			s.integer = x instanceof IntegerIntervalEN;
			s.fedInput = x.isConnectableInputNode();
			s.statesList = x.getExtendedStates();
			s.k = s.statesList.size();
			s.valLo = new double[s.k];
			s.valHi = new double[s.k];
			for (int i = 0; i < s.k; i++) {
				ExtendedState st = (ExtendedState) s.statesList.get(i);
				// getRange may throw for a state without a numeric interval, hence the fallback to
				// its numerical value.
				try {
					s.valLo[i] = st.getRange().getLowerBound();
					s.valHi[i] = st.getRange().getUpperBound();
				} catch (Exception e) {
					s.valLo[i] = s.valHi[i] = st.getNumericalValue();
				}
			}
			int mode = x.getFunctionMode();
			ExtendedNodeFunction f = x.getCurrentNodeFunction();
			// Spaces are stripped from the function name so it matches the family names used in
			// the switches below.
			if (mode == ExtendedNode.EDITABLE_NODE_FUNCTION && f != null) {
				s.family = f.getName().replace(" ", "");
				s.params = evals(f, s.parents, x);
				s.nativeArity = s.params.length;
				s.comparative = "Comparative".equals(s.family);
				s.arithmetic = "Arithmetic".equals(s.family);
				s.truncated = Function.carriesTruncationWindow(s.family, s.params.length);
				if (s.truncated) s.family += "[T]";
				// A discrete non-Comparative node keeps its parameters but loses its family, so
				// the table branch below gives it rows.
				if (s.discrete && !s.comparative) s.family = null;
			} else if (mode == ExtendedNode.EDITABLE_PARENT_STATE_FUNCTIONS && !s.discrete) {
				s.partitioned = true;
				List pps = x.getPartitionedExpressionModelNodes();
				List fns = x.getPartitionedExpressions();
				s.partParents = new ExtendedNode[pps.size()];
				s.ppCounts = new int[pps.size()];
				for (int i = 0; i < pps.size(); i++) {
					s.partParents[i] = (ExtendedNode) pps.get(i);
					s.ppCounts[i] = s.partParents[i].getExtendedStates().size();
				}
				s.partFam = new String[fns.size()];
				s.partParams = new ParamEval[fns.size()][];
				for (int c = 0; c < fns.size(); c++) {
					ExtendedNodeFunction fc = (ExtendedNodeFunction) fns.get(c);
					s.partFam[c] = fc.getName().replace(" ", "");
					s.partParams[c] = evals(fc, s.parents, x);
					// Each partition's family is marked truncated on its own, by its own parameter
					// count.
					if (Function.carriesTruncationWindow(s.partFam[c], s.partParams[c].length)) s.partFam[c] += "[T]";
				}
			}
			if (s.family == null && !s.partitioned) {
				s.table = rows(x, s.parents);
			}
			// The kernel width is 1e-3 of the observed magnitude with a floor of 1e-3: an
			// observation of 50 gives 0.05, one of 0.2 gives 0.001.
			if (contEv.containsKey(x)) {
				s.observed = true;
				s.obsVal = contEv.get(x);
				s.abcEps = 1e-3 * Math.max(1.0, Math.abs(s.obsVal));
			}
			double[] lik = discEv.get(x);
			// A discrete node given a numeric value becomes one-hot on the state whose interval
			// holds the value.
			if (lik == null && s.discrete && s.observed) {
				lik = new double[s.k];
				lik[stateOf(s, s.obsVal)] = 1;
			}
			// Soft evidence with a single positive entry makes a discrete node observed in that
			// state; with several positive entries it stays unobserved and only weights.
			if (lik != null) {
				s.softLik = lik;
				int nz = -1, cnt = 0;
				for (int i = 0; i < lik.length; i++) if (lik[i] > 0) { nz = i; cnt++; }
				if (cnt == 1 && s.discrete) { s.observed = true; s.obsState = nz; }
			}
			out.add(s);
		}
		SeriesSampling.prepare(out, n, seed);
		return out;
	}

	/**
	 * Each parameter is turned to text and compiled against the node's parents and expression
	 * variables.
	 */
	private static ParamEval[] evals(ExtendedNodeFunction f, List<ExtendedNode> parents, ExtendedNode x) throws Exception {
		ParamEval[] pe = new ParamEval[f.getParameters().size()];
		for (int j = 0; j < pe.length; j++) pe[j] = new ParamEval(String.valueOf(f.getParameters().get(j)), parents, x);
		return pe;
	}

	/** The node's table as rows over its parents' state combinations, first parent most significant. */
	private static double[][] rows(ExtendedNode x, List<ExtendedNode> parents) throws Exception {
		// The flat table is cut into rows of k. With parents of 2 and 3 states and k = 4 there are
		// 24 entries and 6 rows; parent states (1, 2) select row 1*3+2 = 5, entries 20 to 23.
		Factor t = Factor.fromNPT(x, parents);
		int k = x.getExtendedStates().size();
		double[][] r = new double[t.t.length / k][k];
		for (int c = 0; c < r.length; c++) System.arraycopy(t.t, c * k, r[c], 0, k);
		return r;
	}

	/** The state whose interval holds v; the last state above every interval. */
	static int stateOf(NodeSpec s, double v) {
		// The first state whose upper bound is at least v, so states must be in ascending order.
		// With intervals [0,1], [1,5], [5,9] a value of 1 goes to state 0, 7 to state 2 and 100 to
		// the last state.
		for (int q = 0; q < s.k; q++) if (v <= s.valHi[q]) return q;
		return s.k - 1;
	}

	// -------------------------------------------------------------- sampling

	/**
	 * Draws the network forward n times, weights each particle by the evidence
	 * and resamples systematically to an equal-weight population. Fed nodes take
	 * their values from the feeds, row {@code index} of their source network.
	 */
	Population sample(ExtendedBN ebn, Map<ExtendedNode, Double> contEv, Map<ExtendedNode, double[]> discEv,
			ForwardFeeds feeds) throws Exception {
		// Draws, weights and resamples in one pass, so every spec and binding is rebuilt on each
		// call.
		List<ExtendedNode> order = topoSort(ebn);
		List<NodeSpec> specs = specs(ebn, order, contEv, discEv);
		int m = specs.size();
		// val[i][p] is node i's value at particle p before resampling; st has rows only for
		// discrete nodes.
		double[][] val = new double[m][n];
		int[][] st = new int[m][];
		for (int i = 0; i < m; i++) if (specs.get(i).discrete) st[i] = new int[n];
		double[] lw = new double[n];
		Map<ExtendedNode, Double> cont = new HashMap<>();
		Map<ExtendedNode, Integer> disc = new HashMap<>();
		// exact regions are summed out: their nodes are drawn from the region given the rest
		SampledRegions regions = SampledRegions.detect(this, ebn, specs, contEv, discEv, feeds);
		// Lets the region code find each node's value row by node.
		Map<ExtendedNode, double[]> valOf = new IdentityHashMap<>();
		for (int i = 0; i < m; i++) valOf.put(specs.get(i).node, val[i]);
		for (int p = 0; p < n; p++) {
			// Bindings are cleared for each particle so no parent value carries over from the
			// previous particle.
			cont.clear();
			disc.clear();
			// Once a particle's log weight reaches minus infinity its remaining nodes are skipped;
			// their entries stay 0 but get zero weight below.
			for (int i = 0; i < m && lw[p] != Double.NEGATIVE_INFINITY; i++) {
				NodeSpec s = specs.get(i);
				lw[p] += s.absorbed ? regions.draw(s, p, cont, disc, val[i], rng) : drawNode(s, p, cont, disc, feeds, val[i], st[i]);
			}
			if (regions != null && lw[p] != Double.NEGATIVE_INFINITY) lw[p] += regions.end(p, cont, disc, valOf, rng);
		}
		// normalised weights, evidence and effective sample size
		double mx = Double.NEGATIVE_INFINITY;
		// The largest log weight is subtracted before exponentiating, so the best particle has
		// weight 1 and nothing underflows as a whole.
		for (double v : lw) mx = Math.max(mx, v);
		Population pop = new Population(n, order);
		// a series' data is evidence too
		boolean anyEvidence = !contEv.isEmpty() || !discEv.isEmpty() || specs.stream().anyMatch(s -> s.series != null);
		// With no evidence a minus-infinity weight can only come from a failed draw, which is why
		// that case reports a parameter out of range.
		if (mx == Double.NEGATIVE_INFINITY || Double.isNaN(mx)) {
			if (!anyEvidence) throw new IllegalArgumentException("no particle could be drawn: a parameter lies outside its family's range");
			throw new IllegalStateException("no particle is consistent with the evidence");
		}
		double[] w = new double[n];
		double sw = 0, sw2 = 0;
		for (int p = 0; p < n; p++) {
			// Effective sample size is (sum w)^2 / sum w^2: weights 1, 1, 0, 0 give 4/2 = 2.
			w[p] = Math.exp(lw[p] - mx);
			sw += w[p];
			sw2 += w[p] * w[p];
		}
		pop.ess = sw * sw / sw2;
		// The log of the mean raw weight: with n = 4 and log weights 0, 0, -inf, -inf, mx = 0 and
		// sw = 2, so logZ = log 0.5.
		pop.logZ = anyEvidence ? mx + Math.log(sw / n) : 0.0;
		// delta-method standard error of log mean weight
		double mean = sw / n, var = Math.max(0, sw2 / n - mean * mean);
		// Continuing that example, the mean weight is 0.5 and sw2/n is 0.5, so the variance is
		// 0.25 and the standard error is sqrt(0.25/4)/0.5 = 0.5.
		pop.logZSe = anyEvidence ? Math.sqrt(var / n) / mean : 0.0;
		int[] idx = resample(w, sw, rng);
		// Resampled particle p came from drawn particle idx[p]; kept so callers can trace each
		// particle back.
		pop.sourceIndex = idx;
		for (int i = 0; i < m; i++) {
			NodeSpec s = specs.get(i);
			double[] v = new double[n];
			// Each node's row is copied through the same index, so every resampled particle keeps
			// a joint draw across nodes.
			for (int p = 0; p < n; p++) v[p] = val[i][idx[p]];
			pop.values.put(s.node, v);
			if (st[i] != null) {
				int[] sv = new int[n];
				for (int p = 0; p < n; p++) sv[p] = st[i][idx[p]];
				pop.states.put(s.node, sv);
			}
		}
		if (regions != null) regions.report(pop, idx, rng);
		return pop;
	}

	/** Systematic resampling: n indices drawn in proportion to the weights. */
	private static int[] resample(double[] w, double sw, Random rng) {
		// One uniform u in [0, step) sets thresholds u, u+step, ...; j moves forward until the
		// running weight reaches each threshold. With weights 1, 1, 0, 0, step 0.5 and u = 0.2,
		// thresholds 0.2, 0.7, 1.2, 1.7 give indices 0, 0, 1, 1. The j < n-1 guard keeps the index
		// in range when rounding leaves the total just short.
		int n = w.length;
		int[] idx = new int[n];
		double step = sw / n, u = rng.nextDouble() * step, acc = w[0];
		int j = 0;
		for (int p = 0; p < n; p++) {
			double t = u + p * step;
			while (acc < t && j < n - 1) acc += w[++j];
			idx[p] = j;
		}
		return idx;
	}

	/** Draws one node at particle p; returns the log weight its evidence adds. */
	private double drawNode(NodeSpec s, int p, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
			ForwardFeeds feeds, double[] val, int[] st) throws Exception {
		// Precedence: a feed value first, then a series, then a discrete draw, then a continuous
		// draw.
		double lw = 0;
		if (feeds != null && (feeds.vals.containsKey(s.node) || feeds.states != null && feeds.states.containsKey(s.node))) {
			if (s.discrete && feeds.states != null && feeds.states.containsKey(s.node)) {
				int[] src = feeds.states.get(s.node);
				// The feed row pairs this particle with a row of the source network; see
				// ForwardFeeds.row.
				int q = src[feeds.row(s.node, p, src.length)];
				bindState(s, q, p, cont, disc, val, st);
				// A fed state weighs only through soft evidence: log of its likelihood, minus
				// infinity when that is zero.
				return s.softLik == null ? 0 : Math.log(s.softLik[q]);
			}
			double[] src = feeds.vals.get(s.node);
			// An empty or missing value array falls through to drawing the node normally.
			if (src != null && src.length > 0) {
				double v = src[feeds.row(s.node, p, src.length)];
				if (s.discrete) {
					bindState(s, stateOf(s, v), p, cont, disc, val, st);
				} else {
					val[p] = v;
					cont.put(s.node, v);
				}
				// Only a continuous observed node scores a fed value, through the kernel; a
				// discrete one already weighed through softLik.
				if (s.observed && !s.discrete) lw += kernel(s, v);
				return lw;
			}
		}
		if (s.series != null) return s.series.draw(s, p, cont, val, rng);
		if (s.discrete) {
			// A row with no positive mass, or NaN, kills the particle.
			double[] row = discreteRow(s, cont, disc);
			double tot = sum(row);
			if (!(tot > 0)) return Double.NEGATIVE_INFINITY;
			// With soft evidence the state is drawn from the row times the likelihood, and the
			// weight adds the log of the share kept. Row 0.2, 0.8 with likelihood 1, 0 keeps 0.2,
			// adds log 0.2 and always picks state 0.
			if (s.softLik != null) {
				for (int q = 0; q < row.length; q++) row[q] *= q < s.softLik.length ? s.softLik[q] : 0;
				double t2 = sum(row);
				if (!(t2 > 0)) return Double.NEGATIVE_INFINITY;
				lw += Math.log(t2 / tot);
			}
			bindState(s, pick(row, rng), p, cont, disc, val, st);
			return lw;
		}
		String fam = s.family;
		ParamEval[] pe = s.params;
		if (s.partitioned) {
			// Mixed-radix index of the partition parents' states, first parent most significant,
			// each clamped to its range. With counts 2 and 3 and states 1 and 2 the index is 1*3+2
			// = 5.
			int c = 0;
			for (int i = 0; i < s.partParents.length; i++) {
				c = c * s.ppCounts[i] + Math.max(0, Math.min(s.ppCounts[i] - 1, stateIndex(s.partParents[i], cont, disc)));
			}
			// The index is clamped again in case fewer expressions than combinations exist.
			c = Math.min(s.partFam.length - 1, c);
			fam = s.partFam[c];
			pe = s.partParams[c];
		}
		double v;
		// A continuous node with a table: its value lies uniformly inside the picked state's
		// interval, or is the observed value, whose weight is the row probability of the state
		// that holds it.
		if (fam == null) {
			// a table node: a state from its row, then a value inside that state
			double[] row = discreteRow(s, cont, disc);
			int q = pick(row, rng);
			if (q < 0) return Double.NEGATIVE_INFINITY;
			v = s.observed ? s.obsVal : s.valLo[q] + rng.nextDouble() * (s.valHi[q] - s.valLo[q]);
			if (s.observed) lw += Math.log(row[stateOf(s, v)] / sum(row));
		} else {
			double[] a = new double[pe.length];
			// Parameters are evaluated against the parents bound so far, which topological order
			// guarantees are all set.
			for (int j = 0; j < a.length; j++) a[j] = pe[j].evalScalarHybrid(cont, disc);
			// A deterministic node cannot be scored by a density, so an observed one weighs by the
			// kernel and its value is then pinned to the observation for its children.
			if ("Arithmetic".equals(fam)) {
				v = a[0];
				if (s.observed) {
					lw += kernel(s, v);
					v = s.obsVal;
				}
			} else if (s.observed) {
				v = s.obsVal;
				lw += s.integer && !isDiscreteFamily(fam)
						? Math.log(familyCdf(fam, a, v + 0.5) - familyCdf(fam, a, v - 0.5))
						: logpdf(fam, a, v);
			} else {
				v = draw(fam, a, rng);
				// Rounding keeps an integer node on whole numbers whatever its family draws.
				if (s.integer) v = Math.rint(v);
			}
		}
		if (Double.isNaN(v)) return Double.NEGATIVE_INFINITY;
		// Soft evidence on a continuous node weighs by the likelihood of the state holding the
		// value.
		if (s.softLik != null) {
			int q = stateOf(s, v);
			lw += Math.log(q < s.softLik.length ? s.softLik[q] : 0);
		}
		val[p] = v;
		cont.put(s.node, v);
		// A NaN weight, for example from a log of a negative density term, is treated as an
		// impossible particle.
		return Double.isNaN(lw) ? Double.NEGATIVE_INFINITY : lw;
	}

	/** Gaussian kernel of an observed deterministic value, width abcEps. */
	static double kernel(NodeSpec s, double v) {
		// Log of a normal density centred on the observation with sd abcEps. With observation 50,
		// width 0.05 and value 50.05, z = 1 and the result is -0.5 - log(0.1253) = 1.58.
		double z = (v - s.obsVal) / s.abcEps;
		return -0.5 * z * z - Math.log(s.abcEps * Math.sqrt(2 * Math.PI));
	}

	/**
	 * Records the state in disc and st and a numeric value in val. A labelled node's value is its
	 * state index and stays out of cont, so expressions read it through disc as the state's name.
	 */
	static void bindState(NodeSpec s, int q, int p, Map<ExtendedNode, Double> cont,
			Map<ExtendedNode, Integer> disc, double[] val, int[] st) {
		disc.put(s.node, q);
		st[p] = q;
		// a ranked or numeric state reads as its interval's midpoint
		double v = s.node instanceof LabelledEN ? q
				: Double.isInfinite(s.valLo[q]) || Double.isInfinite(s.valHi[q]) ? (Double.isInfinite(s.valLo[q]) ? s.valHi[q] : s.valLo[q])
				: 0.5 * (s.valLo[q] + s.valHi[q]);
		val[p] = v;
		if (!(s.node instanceof LabelledEN)) cont.put(s.node, v);
	}

	/** The node's state probabilities given its parents' current values. */
	static double[] discreteRow(NodeSpec s, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc)
			throws Exception {
		// A Boolean result is turned into "True" or "False" before Comparative maps it to state
		// probabilities.
		if (s.comparative) {
			Object o = s.params[0].evalObjectHybrid(cont, disc);
			if (o instanceof Boolean) o = ((Boolean) o) ? "True" : "False";
			return Comparative.Comparative(s.statesList, o);
		}
		int c = 0;
		// Same mixed-radix order as the table rows; the clamp keeps an out-of-range combination on
		// the last row.
		for (ExtendedNode pn : s.parents) c = c * pn.getExtendedStates().size() + stateIndex(pn, cont, disc);
		// Cloned because the caller multiplies the row by soft evidence in place.
		return s.table[Math.min(c, s.table.length - 1)].clone();
	}

	/** A parent's state: its drawn state, else the state whose interval holds its value, else 0. */
	private static int stateIndex(ExtendedNode pn, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
		// A parent with no binding reads as state 0.
		Integer q = disc.get(pn);
		if (q != null) return q;
		Double v = cont.get(pn);
		if (v == null) return 0;
		List sl = pn.getExtendedStates();
		for (int j = 0; j < sl.size(); j++) {
			if (v <= ((ExtendedState) sl.get(j)).getRange().getUpperBound()) return j;
		}
		return sl.size() - 1;
	}

	/**
	 * Inverse cdf on the unnormalised row; the row[j] > 0 test stops a boundary value of u from
	 * landing on a zero-mass state. Row 0, 1 with u = 0 passes state 0 and returns 1. Returns -1
	 * when there is no mass, and the last state when rounding leaves u above the total.
	 */
	private static int pick(double[] row, Random rng) {
		double tot = sum(row);
		if (!(tot > 0)) return -1;
		double u = rng.nextDouble() * tot, acc = 0;
		for (int j = 0; j < row.length; j++) {
			acc += row[j];
			if (u <= acc && row[j] > 0) return j;
		}
		return row.length - 1;
	}

	private static double sum(double[] a) {
		double s = 0;
		for (double v : a) s += v;
		return s;
	}

	// -------------------------------------------------------- parameter eval

	/**
	 * One parameter expression of a node, evaluated with its parents bound by
	 * their ids: a continuous parent to its value, a labelled state to its
	 * name, a numeric state to its value. Each thread parses its own copy.
	 */
	static final class ParamEval {
		private final String src;
		private final List<ExtendedNode> parents;
		private final ExtendedNode node;
		/** True when the expression reads no parent; then constDbl is its value. */
		final boolean constant;
		/**
		 * NaN when the expression reads a parent or its constant evaluation failed.
		 */
		final double constDbl;
		/**
		 * Each thread gets its own parser and buffers, compiled on first use.
		 */
		private final ThreadLocal<Compiled> local = new ThreadLocal<>();

		/**
		 * vals and vars list the parents first, then the node's expression variables, in the same
		 * order.
		 */
		private static final class Compiled {
			ExpressionParser p;
			Node tree;
			com.singularsys.jep.Variable[] vars;
			FlatPlan plan;
			double[] vals;
		}

		/**
		 * Compiles once on the constructing thread; the expression counts as constant when none of
		 * its parsed tokens is a parent's id.
		 */
		ParamEval(String src, List parents, ExtendedNode node) throws Exception {
			this.src = src;
			this.parents = new ArrayList<>();
			for (Object o : parents) this.parents.add((ExtendedNode) o);
			this.node = node;
			Compiled c = compile();
			local.set(c);
			boolean reads = false;
			java.util.Set<String> tokens = ExpressionParser.getAllParsedTokens(c.tree);
			for (ExtendedNode pn : this.parents) if (tokens.contains(pn.getConnNodeId())) reads = true;
			constant = !reads;
			double cv = Double.NaN;
			if (constant) {
				try {
					// A constant is evaluated once here; an evaluation error leaves NaN rather
					// than failing the spec.
					cv = toDouble(c.p.evaluate(c.tree));
				} catch (Exception e) {
					cv = Double.NaN;
				}
			}
			constDbl = cv;
		}

		String source() {
			return src;
		}

		/**
		 * Parents are registered with placeholder 0.0; expression variables take their set value,
		 * else their default, and keep it for every later evaluation.
		 */
		private Compiled compile() throws Exception {
			Compiled c = new Compiled();
			c.p = new ExpressionParser();
			List<Variable> ev = new ArrayList<>();
			if (node != null && node.getExpressionVariables() != null) {
				for (Object o : node.getExpressionVariables().getVariables()) ev.add((Variable) o);
			}
			int np = parents.size();
			c.vals = new double[np + ev.size()];
			for (ExtendedNode pn : parents) c.p.addVariable(pn.getConnNodeId(), 0.0);
			for (int i = 0; i < ev.size(); i++) {
				Variable v = ev.get(i);
				c.vals[np + i] = v.isValueSet() ? v.getValue() : v.getDefaultValue();
				c.p.addVariable(v.getName(), c.vals[np + i]);
			}
			c.tree = c.p.parse(src);
			c.vars = new com.singularsys.jep.Variable[c.vals.length];
			for (int i = 0; i < np; i++) c.vars[i] = c.p.getVariableTable().getVariable(parents.get(i).getConnNodeId());
			for (int i = 0; i < ev.size(); i++) c.vars[np + i] = c.p.getVariableTable().getVariable(ev.get(i).getName());
			// A null plan makes every evaluation go through the parser.
			c.plan = FlatPlan.compile(c.tree, c.vars);
			return c;
		}

		/**
		 * A thread that has not used this expression before compiles its own copy.
		 */
		private Compiled ctx() throws Exception {
			Compiled c = local.get();
			if (c == null) {
				c = compile();
				local.set(c);
			}
			return c;
		}

		/** The value bound for parent pn: from cont, else its state in disc. */
		private static Object bound(ExtendedNode pn, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) {
			// Precedence: continuous binding, then the state's value from disc, else NaN.
			Double v = cont == null ? null : cont.get(pn);
			if (v != null) return v;
			Integer q = disc == null ? null : disc.get(pn);
			return q == null ? Double.NaN : stateValue(pn, q);
		}

		private static Object stateValue(ExtendedNode pn, int q) {
			ExtendedState es = (ExtendedState) pn.getExtendedStates().get(q);
			// A labelled state is bound as its name text, so such an expression can only run
			// through the parser.
			if (pn instanceof LabelledEN) return es.getName().getShortDescription();
			return es.getNumericalValue();
		}

		/**
		 * The fast numeric plan is used only when it exists and every parent value is a number;
		 * one text value switches this call to the parser.
		 */
		private Object evaluate(java.util.function.IntFunction<Object> value) throws Exception {
			Compiled c = ctx();
			boolean numeric = c.plan != null;
			Object[] b = new Object[parents.size()];
			for (int i = 0; i < b.length; i++) {
				b[i] = value.apply(i);
				if (b[i] instanceof Number) c.vals[i] = ((Number) b[i]).doubleValue();
				else numeric = false;
			}
			if (numeric) return c.plan.eval(c.vals);
			// Only parent variables are reset; expression variables keep the values set at compile
			// time.
			for (int i = 0; i < b.length; i++) c.vars[i].setValue(b[i]);
			return c.p.evaluate(c.tree);
		}

		double evalScalar(Map<ExtendedNode, Double> cont) throws Exception {
			// Reads only continuous bindings, so a parent known only through disc evaluates as
			// NaN.
			return toDouble(evaluate(i -> bound(parents.get(i), cont, null)));
		}

		double evalScalarHybrid(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
			return toDouble(evaluate(i -> bound(parents.get(i), cont, disc)));
		}

		Object evalObjectHybrid(Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc) throws Exception {
			return evaluate(i -> bound(parents.get(i), cont, disc));
		}

		/** Evaluated at particle p of a population's values and states. */
		double eval(Population cfg, int p) throws Exception {
			return toDouble(evalObject(cfg, p));
		}

		Object evalObject(Population cfg, int p) throws Exception {
			// A parent's state row takes precedence over its value row; a parent missing from the
			// population reads NaN.
			return evaluate(i -> {
				ExtendedNode pn = parents.get(i);
				int[] s = cfg.states.get(pn);
				if (s != null) return stateValue(pn, s[p]);
				double[] v = cfg.values.get(pn);
				return v == null ? Double.NaN : v[p];
			});
		}

		/**
		 * Booleans map to 1 and 0; text or any other result gives NaN.
		 */
		private static double toDouble(Object o) {
			if (o instanceof Number) return ((Number) o).doubleValue();
			if (o instanceof Boolean) return ((Boolean) o) ? 1.0 : 0.0;
			return Double.NaN;
		}
	}

	/**
	 * The expression over each particle of the given continuous parents'
	 * samples; null when it cannot be evaluated.
	 */
	static double[] evaluateOverSamples(String expr, List<ExtendedNode> contList, ExtendedNode node,
			Map<ExtendedNode, double[]> samples) {
		// Evaluates over as many particles as the shortest sample; no parents, a missing sample or
		// any exception gives null.
		try {
			ParamEval pe = new ParamEval(expr, contList, node);
			int len = -1;
			for (ExtendedNode p : contList) {
				double[] s = samples.get(p);
				if (s == null) return null;
				len = len < 0 ? s.length : Math.min(len, s.length);
			}
			if (len < 0) return null;
			double[] out = new double[len];
			Map<ExtendedNode, Double> x = new HashMap<>();
			for (int k = 0; k < len; k++) {
				for (ExtendedNode p : contList) x.put(p, samples.get(p)[k]);
				out[k] = pe.evalScalar(x);
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	// ----------------------------------------------------------- affine forms

	/**
	 * The expression as coefficients on the named variables (index by idOf)
	 * followed by its constant term, or null when it is not affine in them or
	 * names anything else.
	 */
	static double[] affineForm(String src, Map<String, Integer> idOf, int nv) {
		// Undeclared names are allowed at parse time so that affine can reject names missing from
		// idOf itself.
		try {
			ExpressionParser p = new ExpressionParser();
			p.setAllowUndeclared(true);
			return affine(p.parse(src), idOf, nv);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a vector of nv coefficients plus the constant last. For "2*a + 3" with a at 0 and nv
	 * = 1: a gives [1, 0], 2 gives [0, 2], the product [2, 0], 3 gives [0, 3], and the sum [2, 3].
	 */
	private static double[] affine(Node t, Map<String, Integer> idOf, int nv) {
		if (t instanceof ASTConstant) {
			Object v = ((ASTConstant) t).getValue();
			if (!(v instanceof Number)) return null;
			double[] f = new double[nv + 1];
			f[nv] = ((Number) v).doubleValue();
			return f;
		}
		if (t instanceof ASTVarNode) {
			Integer i = idOf.get(((ASTVarNode) t).getName());
			if (i == null) return null;
			double[] f = new double[nv + 1];
			f[i] = 1;
			return f;
		}
		int k = t.jjtGetNumChildren();
		// A non-function node with one child is a wrapper and is looked through.
		if (!(t instanceof ASTFunNode)) return k == 1 ? affine(t.jjtGetChild(0), idOf, nv) : null;
		String op = t.getName();
		double[][] c = new double[k][];
		for (int i = 0; i < k; i++) {
			c[i] = affine(t.jjtGetChild(i), idOf, nv);
			if (c[i] == null) return null;
		}
		double[] f = c[0].clone();
		switch (op) {
		case "+":
			for (int i = 1; i < k; i++) for (int j = 0; j <= nv; j++) f[j] += c[i][j];
			return f;
		case "-":
			// A minus with one operand is negation.
			if (k == 1) {
				for (int j = 0; j <= nv; j++) f[j] = -f[j];
				return f;
			}
			for (int j = 0; j <= nv; j++) f[j] -= c[1][j];
			return f;
		case "UMinus":
			for (int j = 0; j <= nv; j++) f[j] = -f[j];
			return f;
		// A product stays affine only while at most one factor is non-constant; otherwise null.
		case "*":
			for (int i = 1; i < k; i++) {
				double[] g = c[i];
				if (isConst(g, nv)) scale(f, g[nv]);
				else if (isConst(f, nv)) { double s = f[nv]; f = g.clone(); scale(f, s); }
				else return null;
			}
			return f;
		case "/":
			// Division is allowed only by a non-zero constant.
			if (k != 2 || !isConst(c[1], nv) || c[1][nv] == 0) return null;
			scale(f, 1.0 / c[1][nv]);
			return f;
		// Any other operator or function makes the expression non-affine.
		default:
			return null;
		}
	}

	/**
	 * Only the variable coefficients are checked; the constant term may be anything.
	 */
	private static boolean isConst(double[] f, int nv) {
		for (int j = 0; j < nv; j++) if (f[j] != 0) return false;
		return true;
	}

	private static void scale(double[] f, double s) {
		for (int j = 0; j < f.length; j++) f[j] *= s;
	}

	/**
	 * For an observed Comparative node {@code if(lhs op rhs, "A", "B")}, the
	 * half-space over the free Gaussian coordinates that its observed state
	 * implies, added to half as coefficients then constant (row . x + c > 0).
	 */
	static boolean ifHalfSpaces(String src, String obsName, NodeSpec s,
			IdentityHashMap<ExtendedNode, NodeSpec> byNode, int nFree, List<double[]> half) {
		try {
			ExpressionParser p = new ExpressionParser();
			p.setAllowUndeclared(true);
			Node t = p.parse(src);
			while (!(t instanceof ASTFunNode) && t.jjtGetNumChildren() == 1) t = t.jjtGetChild(0);
			if (!"if".equals(t.getName()) || t.jjtGetNumChildren() != 3) return false;
			Node cond = t.jjtGetChild(0);
			Object a = t.jjtGetChild(1) instanceof ASTConstant ? ((ASTConstant) t.jjtGetChild(1)).getValue() : null;
			Object b = t.jjtGetChild(2) instanceof ASTConstant ? ((ASTConstant) t.jjtGetChild(2)).getValue() : null;
			boolean holds;
			// The observed state's name must match one branch label; that decides whether the
			// condition held.
			if (obsName.equals(a)) holds = true;
			else if (obsName.equals(b)) holds = false;
			else return false;
			String op = cond.getName();
			if (cond.jjtGetNumChildren() != 2 || !(">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op)))
				return false;
			// Only free parents with a coordinate are named, so any other parent in the condition
			// makes affine return null.
			Map<String, Integer> idOf = new HashMap<>();
			for (ExtendedNode pn : s.parents) {
				NodeSpec ps = byNode.get(pn);
				if (ps != null && ps.free && ps.freeIdx >= 0) idOf.put(pn.getConnNodeId(), ps.freeIdx);
			}
			double[] l = affine(cond.jjtGetChild(0), idOf, nFree), r = affine(cond.jjtGetChild(1), idOf, nFree);
			if (l == null || r == null) return false;
			// For "a > b" with the observation matching the first label the row is a - b; matching
			// the second it is b - a. ">=" and "<=" give the same rows as ">" and "<".
			double sign = (op.startsWith(">") ? 1 : -1) * (holds ? 1 : -1);
			double[] row = new double[nFree + 1];
			for (int j = 0; j <= nFree; j++) row[j] = sign * (l[j] - r[j]);
			half.add(row);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ----------------------------------------------------------------- feeds

	/** A joint Gaussian law over fed inputs. */
	static final class GaussFeed {
		final List<ExtendedNode> inputs;
		final double[] mean;
		final double[][] cov;

		GaussFeed(List<ExtendedNode> inputs, double[] mean, double[][] cov) {
			this.inputs = inputs;
			this.mean = mean;
			this.cov = cov;
		}
	}

	/**
	 * Values fed into a network: continuous samples and discrete states per
	 * input, each input's source network, the row pairing per source network,
	 * a joint Gaussian law where one is known and each input's exact law.
	 */
	static final class ForwardFeeds {
		final Map<ExtendedNode, double[]> vals;
		final Map<ExtendedNode, Integer> srcNet;
		final Map<ExtendedNode, int[]> states;
		final Map<Integer, int[]> index;
		final GaussFeed gauss;
		final Map<ExtendedNode, ExactTransforms.LawSummary> laws;

		ForwardFeeds(Map<ExtendedNode, double[]> vals, Map<ExtendedNode, Integer> srcNet,
				Map<ExtendedNode, int[]> states, Map<Integer, int[]> index, GaussFeed gauss,
				Map<ExtendedNode, ExactTransforms.LawSummary> laws) {
			this.vals = vals;
			this.srcNet = srcNet;
			// A null state map becomes an empty one.
			this.states = states == null ? new IdentityHashMap<>() : states;
			this.index = index;
			this.gauss = gauss;
			this.laws = laws;
		}

		/** The source row particle p reads for input x, out of len rows. */
		int row(ExtendedNode x, int p, int len) {
			// Inputs from the same source network share that network's index, so they read the
			// same source particle. floorMod keeps the row in [0, len): index 250 with 100 rows
			// reads row 50, and without an index particle p reads p mod len.
			Integer net = srcNet == null ? null : srcNet.get(x);
			int[] ix = index == null || net == null ? null : index.get(net);
			return Math.floorMod(ix != null && p < ix.length ? ix[p] : p, len);
		}
	}

	// ------------------------------------------------------ Gaussian islands

	/** The exact joint posterior of a linear-Gaussian island. */
	static final class GaussianPosterior {
		final List<ExtendedNode> nodes;
		final double[] mean;
		final double[][] cov;
		/**
		 * Arithmetic nodes whose value does not depend on any member, by node.
		 */
		final Map<ExtendedNode, Double> constants;
		/**
		 * Log marginal likelihood of the continuous evidence; 0 with none.
		 */
		double logZ;

		GaussianPosterior(List<ExtendedNode> nodes, double[] mean, double[][] cov, Map<ExtendedNode, Double> constants) {
			this.nodes = nodes;
			this.mean = mean;
			this.cov = cov;
			this.constants = constants;
		}
	}

	/**
	 * The posterior of the nodes in order when each is a Normal with a mean
	 * affine in its parents and a constant variance, or an affine Arithmetic,
	 * and its other parents are constants; null otherwise.
	 */
	GaussianPosterior exactIslandNetwork(ExtendedBN ebn, List<ExtendedNode> order, Map<ExtendedNode, Double> contEv,
			Map<ExtendedNode, double[]> discEv) throws Exception {
		// Any discrete evidence, or any node in the order failing the tests below, makes the
		// result null.
		if (discEv != null && !discEv.isEmpty()) return null;
		Map<ExtendedNode, Double> konst = new IdentityHashMap<>();
		List<ExtendedNode> members = new ArrayList<>();
		Map<ExtendedNode, Integer> idx = new IdentityHashMap<>();
		// m and c are sized for every node; form has cap+1 entries with the constant at index cap.
		int cap = order.size();
		double[] m = new double[cap];
		double[][] c = new double[cap][cap];
		for (ExtendedNode x : order) {
			if (!(x instanceof ContinuousEN) || x instanceof RankedEN || x instanceof IntegerIntervalEN
					|| x.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION || x.getCurrentNodeFunction() == null)
				return null;
			ExtendedNodeFunction f = x.getCurrentNodeFunction();
			String fam = f.getName().replace(" ", "");
			int np = f.getParameters().size();
			boolean normal = "Normal".equals(fam) && np == 2, arith = "Arithmetic".equals(fam) && np == 1;
			if (!normal && !arith) return null;
			List<ExtendedNode> ps = new ArrayList<>();
			for (Object o : ebn.getParentNodes(x)) ps.add((ExtendedNode) o);
			Map<String, Integer> idOf = new HashMap<>();
			Map<ExtendedNode, Double> at = new HashMap<>();
			// Each parent must already be a member or a constant, which holds only when order
			// lists parents first.
			for (ExtendedNode pn : ps) {
				if (idx.containsKey(pn)) idOf.put(pn.getConnNodeId(), idx.get(pn));
				else if (konst.containsKey(pn)) at.put(pn, konst.get(pn));
				else return null;
			}
			// constant parents are folded in by evaluating with them bound
			String mean = String.valueOf(f.getParameters().get(0));
			// Constant parents are written into the text as numbers, so affineForm sees only
			// member ids.
			double[] form = affineForm(substitute(mean, at), idOf, cap);
			if (form == null) return null;
			double v = 0;
			if (normal) {
				// The variance must not read a member and must be positive and finite; the member
				// check is a text search of the source for each member's id.
				ParamEval ve = new ParamEval(String.valueOf(f.getParameters().get(1)), ps, x);
				v = ve.evalScalar(new HashMap<>(at));
				boolean readsFree = false;
				for (ExtendedNode pn : ps) if (idx.containsKey(pn) && ve.source().contains(pn.getConnNodeId())) readsFree = true;
				if (readsFree || !(v > 0) || Double.isInfinite(v)) return null;
			}
			boolean free = false;
			for (int j = 0; j < cap; j++) if (form[j] != 0) free = true;
			// An Arithmetic node that depends on no member is folded into the constants and gets
			// no coordinate.
			if (arith && !free) {
				konst.put(x, form[cap]);
				continue;
			}
			// Adds x_k = form . x + const + noise of variance v: mean const + sum form_j m_j,
			// covariance with x_t sum form_j c[j][t], variance v + sum form_j c[j][k]. With x0 of
			// mean 1 and variance 4 and x1 = Normal(2*x0 + 3, 1): mean 5, covariance 8, variance 1
			// + 2*8 = 17.
			int k = members.size();
			m[k] = form[cap];
			for (int j = 0; j < k; j++) m[k] += form[j] * m[j];
			for (int t = 0; t < k; t++) {
				double s = 0;
				for (int j = 0; j < k; j++) s += form[j] * c[j][t];
				c[k][t] = s;
				c[t][k] = s;
			}
			double s = v;
			for (int j = 0; j < k; j++) s += form[j] * c[j][k];
			c[k][k] = s;
			idx.put(x, k);
			members.add(x);
		}
		// Evidence on a folded constant must match it within a relative 1e-9, else no exact
		// posterior.
		for (ExtendedNode o : contEv.keySet()) {
			Double kv = konst.get(o);
			if (kv != null && Math.abs(kv - contEv.get(o)) > 1e-9 * (1 + Math.abs(kv))) return null;
		}
		int d = members.size();
		List<Integer> obs = new ArrayList<>();
		for (int i = 0; i < d; i++) if (contEv.containsKey(members.get(i))) obs.add(i);
		int no = obs.size();
		double[][] koo = new double[no][no];
		double[] r = new double[no];
		for (int a = 0; a < no; a++) {
			r[a] = contEv.get(members.get(obs.get(a))) - m[obs.get(a)];
			for (int b = 0; b < no; b++) koo[a][b] = c[obs.get(a)][obs.get(b)];
		}
		// Strict Cholesky of the observed block; with no observations it is an empty matrix and
		// the solves below return empty arrays.
		double[][] lk = choleskyPsd(koo, true);
		if (no > 0 && lk == null) return null;
		// conditioning: mean + C_xo K^-1 r, cov - C_xo K^-1 C_ox
		double[] kr = cholSolve(lk, r);
		double[] mp = new double[d];
		double[][] cp = new double[d][d];
		double[][] kc = new double[d][];
		for (int i = 0; i < d; i++) {
			double[] col = new double[no];
			for (int a = 0; a < no; a++) col[a] = c[i][obs.get(a)];
			kc[i] = cholSolve(lk, col);
			mp[i] = m[i];
			for (int a = 0; a < no; a++) mp[i] += c[i][obs.get(a)] * kr[a];
		}
		for (int i = 0; i < d; i++) {
			for (int j = 0; j < d; j++) {
				double s = c[i][j];
				for (int a = 0; a < no; a++) s -= c[i][obs.get(a)] * kc[j][a];
				cp[i][j] = s;
			}
		}
		// Observed coordinates are pinned exactly: mean set to the observation and their
		// covariance rows and columns zeroed.
		for (int a = 0; a < no; a++) {
			mp[obs.get(a)] = contEv.get(members.get(obs.get(a)));
			for (int j = 0; j < d; j++) {
				cp[obs.get(a)][j] = 0;
				cp[j][obs.get(a)] = 0;
			}
		}
		GaussianPosterior gp = new GaussianPosterior(members, mp, cp, konst);
		// logZ is the Gaussian log density of the residuals: -0.5 (r'K^-1 r + log det K + no log 2
		// pi), with log det K = 2 sum log L_aa. One observation with K = 4 and residual 2 gives
		// -0.5 (1 + 1.386 + 1.838) = -2.11.
		double q = 0, ld = 0;
		for (int a = 0; a < no; a++) {
			q += r[a] * kr[a];
			ld += 2 * Math.log(lk[a][a]);
		}
		gp.logZ = no == 0 ? 0 : -0.5 * (q + ld + no * Math.log(2 * Math.PI));
		return gp;
	}

	/** The expression with the given nodes' ids replaced by their values. */
	private static String substitute(String src, Map<ExtendedNode, Double> at) {
		// The look-around stops id "a" from matching inside "ab" or "x.a"; the value is
		// parenthesised so a negative number keeps its precedence: a = -2 turns "2*a+ab" into
		// "2*(-2.0)+ab".
		String s = src;
		for (Map.Entry<ExtendedNode, Double> e : at.entrySet()) {
			s = s.replaceAll("(?<![A-Za-z0-9_.])" + java.util.regex.Pattern.quote(e.getKey().getConnNodeId())
					+ "(?![A-Za-z0-9_])", "(" + e.getValue() + ")");
		}
		return s;
	}

	/**
	 * Lower Cholesky factor of a symmetric matrix. Strict: null unless
	 * positive definite. Lenient: a non-positive pivot gives a zero column,
	 * for a positive semi-definite matrix.
	 */
	static double[][] choleskyPsd(double[][] a, boolean strict) {
		// The pivot tolerance is 1e-12 of the largest diagonal entry. In lenient mode a pivot
		// between -1e-8 max(1, |a_jj|) and that tolerance gives a zero column; a more negative or
		// NaN pivot gives null either way.
		int d = a.length;
		double[][] l = new double[d][d];
		double tol = 0;
		for (int i = 0; i < d; i++) tol = Math.max(tol, Math.abs(a[i][i]));
		tol *= 1e-12;
		for (int j = 0; j < d; j++) {
			double s = a[j][j];
			for (int k = 0; k < j; k++) s -= l[j][k] * l[j][k];
			if (!(s > tol)) {
				if (strict || s < -1e-8 * Math.max(1, Math.abs(a[j][j])) || Double.isNaN(s)) return null;
				continue;
			}
			l[j][j] = Math.sqrt(s);
			for (int i = j + 1; i < d; i++) {
				double t = a[i][j];
				for (int k = 0; k < j; k++) t -= l[i][k] * l[j][k];
				l[i][j] = t / l[j][j];
			}
		}
		return l;
	}

	/** Solves l l^T x = r. */
	static double[] cholSolve(double[][] l, double[] r) {
		int d = r.length;
		double[] z = new double[d], x = new double[d];
		for (int i = 0; i < d; i++) {
			double s = r[i];
			for (int j = 0; j < i; j++) s -= l[i][j] * z[j];
			z[i] = s / l[i][i];
		}
		for (int i = d - 1; i >= 0; i--) {
			double s = z[i];
			for (int j = i + 1; j < d; j++) s -= l[j][i] * x[j];
			x[i] = s / l[i][i];
		}
		return x;
	}

	// ---------------------------------------------------------- reader cells

	/**
	 * How a discrete reader of a continuous latent splits the latent's line:
	 * per configuration of its categorical parents, the cut points on
	 * [lo, hi], the reader's state on each piece between cuts and at each cut.
	 */
	static final class ReaderCells {
		/**
		 * cats are the categorical parents in mixed-radix order; per configuration pieceState has
		 * one entry more than cuts, and pointState one entry per cut.
		 */
		final List<ExtendedNode> cats = new ArrayList<>();
		double[][] cuts;
		int[][] pieceState, pointState;

		/** The configuration index of the categorical parents' states. */
		int config(Map<ExtendedNode, Integer> states) {
			// Same radix order as the decoding in readerCells; a missing state counts as 0.
			int c = 0;
			for (ExtendedNode x : cats) {
				Integer q = states.get(x);
				c = c * x.getExtendedStates().size() + (q == null ? 0 : q);
			}
			return c;
		}
	}

	/**
	 * The reader's cells along the latent, found by scanning its Comparative
	 * expression over [lo, hi] and bisecting each change of state; null when
	 * the reader is not a Comparative of the latent and categorical parents.
	 */
	static ReaderCells readerCells(ExtendedBN ebn, ExtendedNode reader, ExtendedNode latent, double lo, double hi) {
		try {
			ExtendedNodeFunction f = reader.getCurrentNodeFunction();
			if (reader.getFunctionMode() != ExtendedNode.EDITABLE_NODE_FUNCTION || f == null
					|| !"Comparative".equals(f.getName().replace(" ", "")) || !(hi > lo)) return null;
			List<ExtendedNode> ps = new ArrayList<>();
			ReaderCells rc = new ReaderCells();
			int configs = 1;
			for (Object o : ebn.getParentNodes(reader)) {
				ExtendedNode p = (ExtendedNode) o;
				ps.add(p);
				if (p == latent) continue;
				// Only the latent may be continuous; any other continuous parent returns null.
				if (p instanceof ContinuousEN && !(p instanceof RankedEN)) return null;
				rc.cats.add(p);
				configs *= p.getExtendedStates().size();
			}
			if (!ps.contains(latent)) return null;
			ParamEval pe = new ParamEval(String.valueOf(f.getParameters().get(0)), ps, reader);
			List states = reader.getExtendedStates();
			rc.cuts = new double[configs][];
			rc.pieceState = new int[configs][];
			rc.pointState = new int[configs][];
			Map<ExtendedNode, Double> cont = new HashMap<>();
			Map<ExtendedNode, Integer> disc = new HashMap<>();
			// Configuration c is decoded with the last categorical parent least significant,
			// matching config.
			for (int c = 0; c < configs; c++) {
				int rem = c;
				for (int i = rc.cats.size() - 1; i >= 0; i--) {
					int k = rc.cats.get(i).getExtendedStates().size();
					disc.put(rc.cats.get(i), rem % k);
					rem /= k;
				}
				// The reader's first state with positive mass at latent value x; -1 on an
				// evaluation error or when no state has mass.
				java.util.function.DoubleToIntFunction at = x -> {
					try {
						cont.put(latent, x);
						Object o = pe.evalObjectHybrid(cont, disc);
						if (o instanceof Boolean) o = ((Boolean) o) ? "True" : "False";
						double[] row = Comparative.Comparative(states, o);
						for (int q = 0; q < row.length; q++) if (row[q] > 0) return q;
						return -1;
					} catch (Exception e) {
						return -1;
					}
				};
				// The line is scanned in 512 equal steps; a new piece starts wherever the state at
				// a grid point differs from the current piece's.
				int grid = 512;
				List<Double> cuts = new ArrayList<>();
				List<Integer> piece = new ArrayList<>(), point = new ArrayList<>();
				double px = lo;
				int ps0 = at.applyAsInt(lo);
				if (ps0 < 0) return null;
				piece.add(ps0);
				for (int g = 1; g <= grid; g++) {
					double x = lo + (hi - lo) * g / grid;
					int q = at.applyAsInt(x);
					if (q < 0) return null;
					if (q == piece.get(piece.size() - 1)) { px = x; continue; }
					double a = px, b = x;
					int qa = piece.get(piece.size() - 1);
					// Bisection keeps a on the old state and b off it, for up to 80 halvings or a
					// relative width of 1e-12. The cut is recorded at b, and the state at b
					// itself, which may differ from both neighbours, is kept as its point state.
					for (int it = 0; it < 80 && b - a > 1e-12 * Math.max(1, Math.abs(b)); it++) {
						double mid = 0.5 * (a + b);
						if (at.applyAsInt(mid) == qa) a = mid; else b = mid;
					}
					cuts.add(b);
					point.add(at.applyAsInt(b));
					piece.add(q);
					px = x;
				}
				rc.cuts[c] = cuts.stream().mapToDouble(Double::doubleValue).toArray();
				rc.pieceState[c] = piece.stream().mapToInt(Integer::intValue).toArray();
				rc.pointState[c] = point.stream().mapToInt(Integer::intValue).toArray();
			}
			return rc;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Integer value ranges read off a population: each integer node's sampled
	 * span widened by a margin of half the span, at least ten.
	 */
	static Map<ExtendedNode, int[]> hintsFromPopulation(Population pop) {
		// NaN values are skipped and a node whose values are all NaN gets no hint; the sampled
		// span is widened by the RangePilot margin on each side, after flooring and ceiling its
		// ends.
		Map<ExtendedNode, int[]> out = new IdentityHashMap<>();
		for (Map.Entry<ExtendedNode, double[]> e : pop.values.entrySet()) {
			if (!(e.getKey() instanceof IntegerIntervalEN) || e.getValue().length == 0) continue;
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
			for (double v : e.getValue()) {
				if (Double.isNaN(v)) continue;
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
			if (lo > hi) continue;
			int margin = (int) Math.max(RangePilot.MIN_MARGIN, Math.ceil(RangePilot.MARGIN_FRACTION * (hi - lo)));
			out.put(e.getKey(), new int[] { (int) Math.floor(lo) - margin, (int) Math.ceil(hi) + margin });
		}
		return out;
	}

	// ---------------------------------------------------------------- tables

	/** A tabulated law: lower end, step and the cdf at each step's top. */
	static double[] tabulatedParams(double lo, double h, double[] cdf) {
		// Layout [lo, h, cdf...]: lo = 0, h = 0.5 and cdf {0.2, 0.7, 1} give {0, 0.5, 0.2, 0.7,
		// 1}, with support [0, 1.5].
		double[] a = new double[cdf.length + 2];
		a[0] = lo;
		a[1] = h;
		System.arraycopy(cdf, 0, a, 2, cdf.length);
		return a;
	}

	/** Log weights as likelihoods relative to the largest; null when none is finite. */
	static double[] relativeTable(double[] logZ) {
		// Log weights {-1, -3} give {1, exp(-2)}; all minus infinity or any NaN gives null.
		double mx = logScaleOf(logZ);
		if (Double.isInfinite(mx) || Double.isNaN(mx)) return null;
		double[] r = new double[logZ.length];
		for (int i = 0; i < r.length; i++) r[i] = Math.exp(logZ[i] - mx);
		return r;
	}

	/** The largest log weight: the scale {@link #relativeTable} divides out. */
	static double logScaleOf(double[] logZ) {
		double mx = Double.NEGATIVE_INFINITY;
		for (double v : logZ) if (v > mx) mx = v;
		return mx;
	}

	// ---------------------------------------------------------- family maths

	static double stdNormalCdf(double z) {
		return Probability.normal(z);
	}

	/** BetaPert(mode, confidence, lo, hi) as Beta shape parameters {alpha, beta}. */
	static double[] betaPertAlphaBeta(double[] a) {
		// The mean is (lo + conf*mode + hi)/(conf + 2). Mode 2, confidence 4 on [0, 10] give mean
		// 3, alpha 3*(4-10)/((2-3)*10) = 1.8 and beta 1.8*7/3 = 4.2. A mode at the mean uses alpha
		// = conf/2 + 1.
		double mode = a[0], conf = a[1], lo = a[2], hi = a[3];
		double mean = (lo + conf * mode + hi) / (conf + 2.0);
		double al = mean == mode ? conf / 2.0 + 1.0 : ((mean - lo) * (2 * mode - lo - hi)) / ((mode - mean) * (hi - lo));
		return new double[] { al, al * (hi - mean) / (mean - lo) };
	}

	private static String base(String fam) {
		return fam.endsWith("[T]") ? fam.substring(0, fam.length() - 3) : fam;
	}

	/**
	 * Decides the continuity correction in drawNode and the lower end of a discrete truncation
	 * window.
	 */
	static boolean isDiscreteFamily(String fam) {
		switch (base(fam)) {
		case "Poisson": case "Binomial": case "Geometric": case "NegativeBinomial": case "Hypergeometric":
			return true;
		default:
			return false;
		}
	}

	/**
	 * Arithmetic is absent: it has no cdf to invert.
	 */
	static boolean familyHasCdf(String fam) {
		switch (base(fam.replace(" ", ""))) {
		case "Normal": case "TNormal": case "Uniform": case "Beta": case "BetaPert": case "Gamma": case "Exponential":
		case "ChiSquared": case "LogNormal": case "Logistic": case "Weibull": case "Student": case "Triangle":
		case "ExtremeValue": case "Cauchy": case "Pareto": case "Laplace": case "GEV": case "GeneralisedPareto":
		case "Poisson": case "Binomial": case "Geometric": case "NegativeBinomial": case "Hypergeometric": case "Tabulated":
			return true;
		default:
			return false;
		}
	}

	/** The cdf of an untruncated family; NaN for an unknown family or bad parameters. */
	private static double baseCdf(String f, double[] a, double x) {
		// A runtime exception, such as too few parameters, gives NaN like an unknown family.
		try {
			switch (f) {
			case "Normal":
				// Normal's second parameter is the variance; a non-positive one turns the cdf into
				// a step at the mean.
				return a[1] > 0 ? Probability.normal(a[0], a[1], x) : x >= a[0] ? 1 : 0;
			case "TNormal": {
				if (x < a[2]) return 0;
				if (x >= a[3]) return 1;
				double sd = Math.sqrt(a[1]), l = Probability.normal((a[2] - a[0]) / sd), h = Probability.normal((a[3] - a[0]) / sd);
				return (Probability.normal((x - a[0]) / sd) - l) / (h - l);
			}
			case "Uniform":
				return x < a[0] ? 0 : x >= a[1] ? 1 : (x - a[0]) / (a[1] - a[0]);
			case "Beta":
				return x <= a[2] ? 0 : x >= a[3] ? 1 : Probability.beta(a[0], a[1], (x - a[2]) / (a[3] - a[2]));
			case "BetaPert": {
				double[] ab = betaPertAlphaBeta(a);
				return baseCdf("Beta", new double[] { ab[0], ab[1], a[2], a[3] }, x);
			}
			case "Gamma":
				// The scale divides x, so shape k and scale theta give the regularised incomplete
				// gamma at x/theta.
				return x <= 0 ? 0 : Gamma.incompleteGamma(a[0], x / a[1]);
			case "Exponential":
				return x <= 0 ? 0 : 1 - Math.exp(-a[0] * x);
			case "ChiSquared":
				return x <= 0 ? 0 : Gamma.incompleteGamma(a[0] / 2, x / 2);
			case "LogNormal":
				// LogNormal's second parameter is the sd of log x, unlike Normal's variance.
				return x <= 0 ? 0 : Probability.normal((Math.log(x) - a[0]) / a[1]);
			case "Logistic":
				return 1 / (1 + Math.exp(-(x - a[0]) / a[1]));
			case "Weibull":
				return x <= 0 ? 0 : 1 - Math.exp(-Math.pow(x / a[1], a[0]));
			case "Student":
				return Probability.studentT(a[0], x);
			case "Triangle": {
				double l = a[0], r = a[1], c = a[2];
				if (x <= l) return 0;
				if (x >= r) return 1;
				return x <= c ? (x - l) * (x - l) / ((r - l) * (c - l)) : 1 - (r - x) * (r - x) / ((r - l) * (r - c));
			}
			case "ExtremeValue": {
				double z = (x - a[1]) / a[2];
				// Order 0 gives the maximum form exp(-exp(-z)), any other order the minimum form.
				return a[0] == 0 ? Math.exp(-Math.exp(-z)) : 1 - Math.exp(-Math.exp(z));
			}
			case "Cauchy":
				return 0.5 + Math.atan((x - a[0]) / a[1]) / Math.PI;
			case "Pareto":
				return x <= a[0] ? 0 : 1 - Math.pow(a[0] / x, a[1]);
			case "Laplace":
				return x < a[0] ? 0.5 * Math.exp((x - a[0]) / a[1]) : 1 - 0.5 * Math.exp(-(x - a[0]) / a[1]);
			case "GEV": {
				double z = (x - a[0]) / a[1], k = a[2];
				if (k == 0) return Math.exp(-Math.exp(-z));
				double t = 1 + k * z;
				// Outside the support t <= 0: below the lower end when k > 0 (cdf 0), above the
				// upper end when k < 0 (cdf 1).
				if (t <= 0) return k > 0 ? 0 : 1;
				return Math.exp(-Math.pow(t, -1 / k));
			}
			case "GeneralisedPareto": {
				if (x <= a[0]) return 0;
				double z = (x - a[0]) / a[1], k = a[2];
				if (k == 0) return 1 - Math.exp(-z);
				double t = 1 + k * z;
				return t <= 0 ? 1 : 1 - Math.pow(t, -1 / k);
			}
			case "Poisson":
				return x < 0 ? 0 : Probability.poisson((int) Math.floor(x), a[0]);
			case "Binomial":
				return x < 0 ? 0 : x >= a[0] ? 1 : Probability.binomial((int) Math.floor(x), (int) Math.rint(a[0]), a[1]);
			case "Geometric":
				return x < 1 ? 0 : 1 - Math.pow(1 - a[0], Math.floor(x));
			case "NegativeBinomial":
				// Failures up to x, through the regularised incomplete beta I_p(r, floor(x)+1).
				return x < 0 ? 0 : Probability.beta(a[0], Math.floor(x) + 1, a[1]);
			case "Hypergeometric": {
				double s = 0;
				// Sums the mass from 0 up to floor(x); outside the support each term is exp(-inf)
				// = 0, and the total is capped at 1 against rounding.
				for (int k = 0; k <= Math.floor(x); k++) s += Math.exp(hyperLogPmf(a, k));
				return Math.min(1, s);
			}
			case "Tabulated": {
				// Linear between step tops: with {0, 0.5, 0.2, 0.7, 1} and x = 0.75, t = 1.5, i =
				// 1 and the cdf is 0.2 + 0.5*(0.7 - 0.2) = 0.45.
				double lo = a[0], h = a[1];
				int len = a.length - 2;
				if (x <= lo) return 0;
				double t = (x - lo) / h;
				int i = (int) Math.floor(t);
				if (i >= len) return 1;
				double prev = i == 0 ? 0 : a[1 + i];
				return prev + (t - i) * (a[2 + i] - prev);
			}
			default:
				return Double.NaN;
			}
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static double hyperLogPmf(double[] a, int k) {
		int m = (int) a[0], r = (int) a[1], nn = (int) a[2];
		// Mass is zero below max(0, nn + r - m) and above min(r, nn).
		if (k < Math.max(0, nn + r - m) || k > Math.min(r, nn)) return Double.NEGATIVE_INFINITY;
		return logChoose(r, k) + logChoose(m - r, nn - k) - logChoose(m, nn);
	}

	private static double logChoose(double nn, double k) {
		return Gamma.logGamma(nn + 1) - Gamma.logGamma(k + 1) - Gamma.logGamma(nn - k + 1);
	}

	/** The family's cdf at x, within its truncation window for a "[T]" name; NaN where unknown. */
	public static double familyCdf(String fam, double[] a, double x) {
		fam = fam.replace(" ", "");
		if (a == null) return Double.NaN;
		if (!fam.endsWith("[T]")) return baseCdf(fam, a, x);
		int na = a.length - 2;
		if (na < 0) return Double.NaN;
		double lo = a[na], hi = a[na + 1];
		double[] b = Arrays.copyOf(a, na);
		String f = base(fam);
		// A discrete family's lower end uses the cdf at ceil(lo) - 1, so the mass at lo itself
		// stays inside: a Poisson window [2, 5] subtracts F(1) and keeps P(2).
		double fl = isDiscreteFamily(f) ? baseCdf(f, b, Math.ceil(lo) - 1) : baseCdf(f, b, lo), fh = baseCdf(f, b, hi);
		if (x < lo) return 0;
		if (x >= hi) return 1;
		return (baseCdf(f, b, x) - fl) / (fh - fl);
	}

	/** Log density (or log mass of a discrete family) at x; throws for an unknown family. */
	double logpdf(String fam, double[] a, double x) {
		// A truncated family's log density is the base one minus the log of the window's mass,
		// minus infinity outside the window.
		fam = fam.replace(" ", "");
		if (fam.endsWith("[T]")) {
			int na = a.length - 2;
			double lo = a[na], hi = a[na + 1];
			if (x < lo || x > hi) return Double.NEGATIVE_INFINITY;
			String f = base(fam);
			double[] b = Arrays.copyOf(a, na);
			double fl = isDiscreteFamily(f) ? baseCdf(f, b, Math.ceil(lo) - 1) : baseCdf(f, b, lo);
			return logpdf(f, b, x) - Math.log(baseCdf(f, b, hi) - fl);
		}
		double lg2pi = Math.log(2 * Math.PI);
		switch (fam) {
		case "Normal": {
			double z = x - a[0];
			return -0.5 * (z * z / a[1] + Math.log(a[1]) + lg2pi);
		}
		case "TNormal": {
			if (x < a[2] || x > a[3]) return Double.NEGATIVE_INFINITY;
			double sd = Math.sqrt(a[1]);
			return logpdf("Normal", a, x) - Math.log(Probability.normal((a[3] - a[0]) / sd) - Probability.normal((a[2] - a[0]) / sd));
		}
		case "Uniform":
			return x < a[0] || x > a[1] ? Double.NEGATIVE_INFINITY : -Math.log(a[1] - a[0]);
		case "Beta": {
			if (x < a[2] || x > a[3]) return Double.NEGATIVE_INFINITY;
			double w = a[3] - a[2], t = (x - a[2]) / w;
			return (a[0] - 1) * Math.log(t) + (a[1] - 1) * Math.log1p(-t) - logBeta(a[0], a[1]) - Math.log(w);
		}
		case "BetaPert": {
			double[] ab = betaPertAlphaBeta(a);
			return logpdf("Beta", new double[] { ab[0], ab[1], a[2], a[3] }, x);
		}
		case "Gamma":
			return x < 0 ? Double.NEGATIVE_INFINITY
					: (a[0] - 1) * Math.log(x) - x / a[1] - Gamma.logGamma(a[0]) - a[0] * Math.log(a[1]);
		case "Exponential":
			return x < 0 ? Double.NEGATIVE_INFINITY : Math.log(a[0]) - a[0] * x;
		case "ChiSquared":
			// ChiSquared with k degrees of freedom is Gamma(k/2, 2).
			return logpdf("Gamma", new double[] { a[0] / 2, 2 }, x);
		case "LogNormal": {
			if (x <= 0) return Double.NEGATIVE_INFINITY;
			double z = (Math.log(x) - a[0]) / a[1];
			return -0.5 * z * z - Math.log(x * a[1]) - 0.5 * lg2pi;
		}
		case "Logistic": {
			double z = (x - a[0]) / a[1];
			return -z - 2 * Math.log1p(Math.exp(-z)) - Math.log(a[1]);
		}
		case "Weibull":
			return x < 0 ? Double.NEGATIVE_INFINITY
					: Math.log(a[0] / a[1]) + (a[0] - 1) * Math.log(x / a[1]) - Math.pow(x / a[1], a[0]);
		case "Student": {
			double v = a[0];
			return Gamma.logGamma((v + 1) / 2) - Gamma.logGamma(v / 2) - 0.5 * Math.log(v * Math.PI)
					- (v + 1) / 2 * Math.log1p(x * x / v);
		}
		case "Triangle": {
			double l = a[0], r = a[1], c = a[2];
			if (x < l || x > r) return Double.NEGATIVE_INFINITY;
			return Math.log(x <= c ? 2 * (x - l) / ((r - l) * (c - l)) : 2 * (r - x) / ((r - l) * (r - c)));
		}
		case "ExtremeValue": {
			double z = (x - a[1]) / a[2];
			return a[0] == 0 ? -z - Math.exp(-z) - Math.log(a[2]) : z - Math.exp(z) - Math.log(a[2]);
		}
		case "Cauchy": {
			double z = (x - a[0]) / a[1];
			return -Math.log(Math.PI * a[1] * (1 + z * z));
		}
		case "Pareto":
			return x < a[0] ? Double.NEGATIVE_INFINITY : Math.log(a[1]) + a[1] * Math.log(a[0]) - (a[1] + 1) * Math.log(x);
		case "Laplace":
			return -Math.abs(x - a[0]) / a[1] - Math.log(2 * a[1]);
		case "GEV": {
			double z = (x - a[0]) / a[1], k = a[2];
			if (k == 0) return -z - Math.exp(-z) - Math.log(a[1]);
			double t = 1 + k * z;
			if (t <= 0) return Double.NEGATIVE_INFINITY;
			return -(1 + 1 / k) * Math.log(t) - Math.pow(t, -1 / k) - Math.log(a[1]);
		}
		case "GeneralisedPareto": {
			if (x < a[0]) return Double.NEGATIVE_INFINITY;
			double z = (x - a[0]) / a[1], k = a[2];
			if (k == 0) return -z - Math.log(a[1]);
			double t = 1 + k * z;
			return t <= 0 ? Double.NEGATIVE_INFINITY : -(1 + 1 / k) * Math.log(t) - Math.log(a[1]);
		}
		case "Poisson":
			// Discrete families give minus infinity at non-integer x.
			return x < 0 || x != Math.rint(x) ? Double.NEGATIVE_INFINITY : x * Math.log(a[0]) - a[0] - Gamma.logGamma(x + 1);
		case "Binomial":
			return x < 0 || x > a[0] || x != Math.rint(x) ? Double.NEGATIVE_INFINITY
					: logChoose(a[0], x) + x * Math.log(a[1]) + (a[0] - x) * Math.log1p(-a[1]);
		case "Geometric":
			return x < 1 || x != Math.rint(x) ? Double.NEGATIVE_INFINITY : Math.log(a[0]) + (x - 1) * Math.log1p(-a[0]);
		case "NegativeBinomial":
			return x < 0 || x != Math.rint(x) ? Double.NEGATIVE_INFINITY
					: Gamma.logGamma(x + a[0]) - Gamma.logGamma(a[0]) - Gamma.logGamma(x + 1) + a[0] * Math.log(a[1]) + x * Math.log1p(-a[1]);
		case "Hypergeometric":
			return x != Math.rint(x) ? Double.NEGATIVE_INFINITY : hyperLogPmf(a, (int) x);
		case "Tabulated": {
			double t = (x - a[0]) / a[1];
			int i = (int) Math.floor(t);
			if (t < 0 || i >= a.length - 2) return Double.NEGATIVE_INFINITY;
			// Each step's mass is spread evenly over its width h.
			return Math.log((a[2 + i] - (i == 0 ? 0 : a[1 + i])) / a[1]);
		}
		default:
			// Unlike the cdf, an unknown family here throws, and drawNode passes the exception on.
			throw new IllegalArgumentException("no density for the family " + fam);
		}
	}

	private static double logBeta(double a, double b) {
		return Gamma.logGamma(a) + Gamma.logGamma(b) - Gamma.logGamma(a + b);
	}

	/** {mean, variance} of a family; null for an unknown family. */
	public static double[] familyMoments(String fam, double[] a) {
		// Truncated families go through quantiles; Cauchy has no moments and heavy tails give
		// infinity.
		fam = fam.replace(" ", "");
		if (fam.endsWith("[T]")) return truncatedMoments(fam, a);
		switch (fam) {
		case "Normal":
			return new double[] { a[0], a[1] };
		case "TNormal":
			return GaussianBox.truncMoments(a[0], a[1], a[2], a[3]);
		case "Uniform":
			return new double[] { (a[0] + a[1]) / 2, (a[1] - a[0]) * (a[1] - a[0]) / 12 };
		case "Beta": {
			double s = a[0] + a[1], w = a[3] - a[2];
			return new double[] { a[2] + w * a[0] / s, w * w * a[0] * a[1] / (s * s * (s + 1)) };
		}
		case "BetaPert": {
			double[] ab = betaPertAlphaBeta(a);
			return familyMoments("Beta", new double[] { ab[0], ab[1], a[2], a[3] });
		}
		case "Gamma":
			return new double[] { a[0] * a[1], a[0] * a[1] * a[1] };
		case "Exponential":
			return new double[] { 1 / a[0], 1 / (a[0] * a[0]) };
		case "ChiSquared":
			return new double[] { a[0], 2 * a[0] };
		case "LogNormal": {
			double s2 = a[1] * a[1];
			return new double[] { Math.exp(a[0] + s2 / 2), (Math.exp(s2) - 1) * Math.exp(2 * a[0] + s2) };
		}
		case "Logistic":
			return new double[] { a[0], a[1] * a[1] * Math.PI * Math.PI / 3 };
		case "Weibull": {
			double g1 = Math.exp(Gamma.logGamma(1 + 1 / a[0])), g2 = Math.exp(Gamma.logGamma(1 + 2 / a[0]));
			return new double[] { a[1] * g1, a[1] * a[1] * (g2 - g1 * g1) };
		}
		case "Student":
			// Mean 0 when df > 1; variance df/(df-2) when df > 2, infinite when 1 < df <= 2, else
			// NaN.
			return new double[] { a[0] > 1 ? 0 : Double.NaN, a[0] > 2 ? a[0] / (a[0] - 2) : a[0] > 1 ? Double.POSITIVE_INFINITY : Double.NaN };
		case "Triangle": {
			double l = a[0], r = a[1], c = a[2];
			return new double[] { (l + r + c) / 3, (l * l + r * r + c * c - l * r - l * c - r * c) / 18 };
		}
		case "ExtremeValue": {
			double g = 0.5772156649015329;
			return new double[] { a[0] == 0 ? a[1] + g * a[2] : a[1] - g * a[2], a[2] * a[2] * Math.PI * Math.PI / 6 };
		}
		case "Cauchy":
			return new double[] { Double.NaN, Double.NaN };
		case "Pareto":
			return new double[] { a[1] > 1 ? a[1] * a[0] / (a[1] - 1) : Double.POSITIVE_INFINITY,
					a[1] > 2 ? a[0] * a[0] * a[1] / ((a[1] - 1) * (a[1] - 1) * (a[1] - 2)) : Double.POSITIVE_INFINITY };
		case "Laplace":
			return new double[] { a[0], 2 * a[1] * a[1] };
		case "GEV": {
			double k = a[2];
			if (k == 0) return new double[] { a[0] + 0.5772156649015329 * a[1], a[1] * a[1] * Math.PI * Math.PI / 6 };
			double g1 = k < 1 ? Math.exp(Gamma.logGamma(1 - k)) : Double.POSITIVE_INFINITY;
			double g2 = k < 0.5 ? Math.exp(Gamma.logGamma(1 - 2 * k)) : Double.POSITIVE_INFINITY;
			return new double[] { k < 1 ? a[0] + a[1] * (g1 - 1) / k : Double.POSITIVE_INFINITY,
					k < 0.5 ? a[1] * a[1] * (g2 - g1 * g1) / (k * k) : Double.POSITIVE_INFINITY };
		}
		case "GeneralisedPareto": {
			double k = a[2];
			return new double[] { k < 1 ? a[0] + a[1] / (1 - k) : Double.POSITIVE_INFINITY,
					k < 0.5 ? a[1] * a[1] / ((1 - k) * (1 - k) * (1 - 2 * k)) : Double.POSITIVE_INFINITY };
		}
		case "Poisson":
			return new double[] { a[0], a[0] };
		case "Binomial":
			return new double[] { a[0] * a[1], a[0] * a[1] * (1 - a[1]) };
		case "Geometric":
			return new double[] { 1 / a[0], (1 - a[0]) / (a[0] * a[0]) };
		case "NegativeBinomial":
			return new double[] { a[0] * (1 - a[1]) / a[1], a[0] * (1 - a[1]) / (a[1] * a[1]) };
		case "Hypergeometric": {
			double m = a[0], r = a[1], nn = a[2];
			return new double[] { nn * r / m, nn * (r / m) * (1 - r / m) * (m - nn) / (m - 1) };
		}
		case "Tabulated": {
			// Each step holds mass p uniformly on [lo, hi], contributing p(lo+hi)/2 to the mean
			// and p(lo^2 + lo hi + hi^2)/3 to the second moment.
			double s = 0, s2 = 0, prev = 0;
			for (int i = 0; i < a.length - 2; i++) {
				double lo = a[0] + i * a[1], hi = lo + a[1], p = a[2 + i] - prev;
				prev = a[2 + i];
				s += p * (lo + hi) / 2;
				s2 += p * (lo * lo + lo * hi + hi * hi) / 3;
			}
			return new double[] { s, Math.max(0, s2 - s * s) };
		}
		default:
			return null;
		}
	}

	/** Moments of a truncated family from its quantiles at 4000 mid-points. */
	private static double[] truncatedMoments(String fam, double[] a) {
		// The average over 4000 evenly spaced quantile levels; one NaN quantile makes both moments
		// NaN.
		int k = 4000;
		double s = 0, s2 = 0;
		for (int i = 0; i < k; i++) {
			double x = ObservedTreeSolve.componentQuantile(fam, a, (i + 0.5) / k);
			if (Double.isNaN(x)) return new double[] { Double.NaN, Double.NaN };
			s += x / k;
			s2 += x * x / k;
		}
		return new double[] { s, Math.max(0, s2 - s * s) };
	}

	/**
	 * The family's support {lo, hi}. With truncated, the last two of the
	 * nativeArity parameters are a window the support is cut to.
	 */
	static double[] familySupport(String fam, double[] a, boolean truncated, int nativeArity) {
		// The window sits at parameters nativeArity-2 and nativeArity-1: Gamma[T] with (2, 1, 0.5,
		// 3) and nativeArity 4 cuts [0, inf) to [0.5, 3].
		fam = base(fam.replace(" ", ""));
		double inf = Double.POSITIVE_INFINITY;
		double[] s;
		switch (fam) {
		case "Normal": case "Logistic": case "Student": case "ExtremeValue": case "Cauchy": case "Laplace":
			s = new double[] { -inf, inf };
			break;
		case "TNormal": case "Beta": case "BetaPert":
			s = new double[] { a[2], a[3] };
			break;
		case "Uniform": case "Triangle":
			s = new double[] { a[0], a[1] };
			break;
		case "Gamma": case "Exponential": case "ChiSquared": case "LogNormal": case "Weibull": case "Poisson": case "NegativeBinomial":
			s = new double[] { 0, inf };
			break;
		case "Pareto":
			s = new double[] { a[0], inf };
			break;
		case "GEV": {
			// The GEV end point is location - scale/shape: a lower end for positive shape, an
			// upper end for negative.
			double e = a[0] - a[1] / a[2];
			s = a[2] > 0 ? new double[] { e, inf } : a[2] < 0 ? new double[] { -inf, e } : new double[] { -inf, inf };
			break;
		}
		case "GeneralisedPareto":
			// A negative shape bounds GeneralisedPareto above at u - scale/shape.
			s = new double[] { a[0], a[2] < 0 ? a[0] - a[1] / a[2] : inf };
			break;
		case "Binomial":
			s = new double[] { 0, a[0] };
			break;
		case "Geometric":
			s = new double[] { 1, inf };
			break;
		case "Hypergeometric":
			s = new double[] { Math.max(0, a[2] + a[1] - a[0]), Math.min(a[1], a[2]) };
			break;
		case "Tabulated":
			s = new double[] { a[0], a[0] + a[1] * (a.length - 2) };
			break;
		case "Arithmetic":
			s = new double[] { a[0], a[0] };
			break;
		default:
			return null;
		}
		if (truncated && nativeArity >= 2) {
			s[0] = Math.max(s[0], a[nativeArity - 2]);
			s[1] = Math.min(s[1], a[nativeArity - 1]);
		}
		return s;
	}

	/** One draw from the family, using rng. */
	double draw(String fam, double[] a, Random rng) {
		// A truncated family is drawn by passing one uniform to
		// ObservedTreeSolve.componentQuantile.
		fam = fam.replace(" ", "");
		if (fam.endsWith("[T]")) return ObservedTreeSolve.componentQuantile(fam, a, rng.nextDouble());
		switch (fam) {
		case "Normal":
			// Scaled by the square root because the second parameter is the variance.
			return a[0] + Math.sqrt(a[1]) * rng.nextGaussian();
		case "TNormal":
			return GaussianBox.truncDraw(a[0], a[1], a[2], a[3], rng.nextDouble());
		case "Uniform":
			return a[0] + rng.nextDouble() * (a[1] - a[0]);
		case "Beta": {
			// Beta(a, b) drawn as X/(X+Y) from Gamma(a) and Gamma(b), then stretched to [lo, hi].
			double x = gamma(a[0], rng), y = gamma(a[1], rng);
			return a[2] + (a[3] - a[2]) * x / (x + y);
		}
		case "BetaPert": {
			double[] ab = betaPertAlphaBeta(a);
			return draw("Beta", new double[] { ab[0], ab[1], a[2], a[3] }, rng);
		}
		case "Gamma":
			return a[1] * gamma(a[0], rng);
		case "Exponential":
			// 1 - nextDouble lies in (0, 1], so the logarithm is finite.
			return -Math.log(1 - rng.nextDouble()) / a[0];
		case "ChiSquared":
			return 2 * gamma(a[0] / 2, rng);
		case "LogNormal":
			return Math.exp(a[0] + a[1] * rng.nextGaussian());
		case "Student":
			// Student t as Z / sqrt(V/df), with V = 2 Gamma(df/2) a chi-square with df degrees of
			// freedom.
			return rng.nextGaussian() / Math.sqrt(2 * gamma(a[0] / 2, rng) / a[0]);
		case "Poisson":
			// The engine reads cur, so it must point at this call's rng before the generator runs.
			cur = rng;
			if (poisson == null) poisson = new cern.jet.random.Poisson(1, engine);
			return a[0] <= 0 ? 0 : poisson.nextInt(a[0]);
		case "Binomial":
			cur = rng;
			if (binomial == null) binomial = new cern.jet.random.Binomial(1, 0.5, engine);
			// p <= 0 or fewer than one trial gives 0 and p >= 1 gives n, so the generator sees
			// only p strictly between 0 and 1.
			return a[1] <= 0 || Math.rint(a[0]) < 1 ? 0 : a[1] >= 1 ? Math.rint(a[0]) : binomial.nextInt((int) Math.rint(a[0]), a[1]);
		case "NegativeBinomial":
			cur = rng;
			if (negBinomial == null) negBinomial = new cern.jet.random.NegativeBinomial(1, 0.5, engine);
			return negBinomial.nextInt((int) Math.rint(a[0]), a[1]);
		case "Geometric":
			// Inversion: ceil(log U / log(1-p)), at least 1; p >= 1 always gives 1.
			return a[0] >= 1 ? 1 : Math.max(1, Math.ceil(Math.log(1 - rng.nextDouble()) / Math.log1p(-a[0])));
		case "Hypergeometric": {
			// Draws nn items one at a time, each a success with probability r/m among those left,
			// and counts successes.
			int m = (int) a[0], r = (int) a[1], k = 0;
			for (int i = 0; i < (int) a[2]; i++, m--) {
				if (rng.nextDouble() * m < r) { k++; r--; }
			}
			return k;
		}
		case "Arithmetic":
			return a[0];
		default:
			// the remaining families invert their cdf
			return ObservedTreeSolve.componentQuantile(fam, a, rng.nextDouble());
		}
	}

	/** Gamma(shape, 1) by Marsaglia and Tsang. */
	private static double gamma(double shape, Random rng) {
		// NaN or infinite shape gives NaN; a shape below 1 is drawn as Gamma(shape+1) times
		// U^(1/shape).
		if (Double.isNaN(shape) || Double.isInfinite(shape)) return Double.NaN;
		if (shape < 1) return gamma(shape + 1, rng) * Math.pow(rng.nextDouble(), 1 / shape);
		// Marsaglia and Tsang: d = shape - 1/3 and c = 1/sqrt(9d); candidates with v <= 0 are
		// rejected, and the rest are accepted by the log test, returning d v^3.
		double d = shape - 1.0 / 3, c = 1 / Math.sqrt(9 * d);
		while (true) {
			double x = rng.nextGaussian(), v = 1 + c * x;
			if (v <= 0) continue;
			v = v * v * v;
			double u = rng.nextDouble();
			if (Math.log(u) < 0.5 * x * x + d - d * v + d * Math.log(v)) return d * v;
		}
	}
}
