/*
 * Computes exact posterior marginals for a scope of continuous nodes by splitting it into
 * connected components and integrating one or two free root pivots per component numerically,
 * while the Normal members are conditioned on the observations in closed form at each pivot point.
 * solve classifies the nodes, builds a Group per component through build, integrates it with
 * integrate or integrate2, and evaluates the Comparative readers through reader before write and
 * writeLatent store anything. The evaluator at supplies log weights, posterior means and
 * covariances to every stage; for one pivot, atc memoises it in the Group. Refusals during
 * classification, integration or reader evaluation return false with nothing written. The finished
 * Groups hold node tables, weights and laws, and are handed to PGDraw, which draws the samples
 * later.
 */
package uk.co.weltevik.minerva.model.particle;

import cern.jet.stat.Probability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.DoubleUnaryOperator;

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
 * Exact route for continuous components with one or two free root pivots:
 * the pivots are integrated by adaptive Gauss-Kronrod quadrature over their
 * priors, the linear-Gaussian members are conditioned in closed form at
 * every pivot point, and a non-Normal root feeding a linear observed leaf is
 * inverted per pivot point. Comparative readers on the latents are answered
 * exactly from the resulting mixtures.
 */
final class PivotGaussian {
	static final int GL = 16;
	static final int TABLE = 2048;
	/**
	 * Relative tolerance shared by the linearity probes, the unimodality test and the cell
	 * refinement stopping rule, where est(err) must not exceed it.
	 */
	static final double AGREE = 1e-9;

	private PivotGaussian() {
	}

	// Gauss-Legendre abscissae and weights of order GL
	private static final double[] GLX = new double[GL];
	/**
	 * GLX ascends from near -1 to near 1 because the static block stores the negated Newton root,
	 * and GLW holds the matching Gauss-Legendre weights.
	 */
	private static final double[] GLW = new double[GL];
	// what a pivot-point evaluation computes: log density only, + posterior
	// means, + per-node variances, + full covariance
	static final int MODE_WEIGHT = 0, MODE_MEAN = 1, MODE_DIAG = 2, MODE_FULL = 3;
	/**
	 * True unless the system property named in the static block is set; it makes at condition
	 * through SparseGaussian instead of building the dense joint covariance.
	 */
	static final boolean SPARSE;
	static final double TOL = 1e-9;
	/** 2-D grid node cap. */
	static final int MAX_POINTS_2D = 40000;
	/**
	 * True unless its system property is set; latentLaw then bins near-identical mixture
	 * components through mergeForSummary before building the cdf and pdf.
	 */
	static final boolean MERGE;
	static {
		// Each root of the degree-GL Legendre polynomial is refined by Newton steps from a cosine
		// starting guess, for at most 100 steps or until a step moves it by less than 1e-15. The
		// three-term recurrence leaves P_GL in p1 and P_{GL-1} in p2, and pp is the derivative
		// built from them.
		for (int i = 0; i < GL; i++) {
			double z = Math.cos(Math.PI * (i + 0.75) / (GL + 0.5));
			double pp = 0.0;
			for (int it = 0; it < 100; it++) {
				double p1 = 1, p2 = 0;
				for (int j = 1; j <= GL; j++) {
					double p3 = p2; p2 = p1;
					p1 = ((2 * j - 1) * z * p2 - (j - 1) * p3) / j;
				}
				pp = GL * (z * p1 - p2) / (z * z - 1);
				double z1 = z; z = z1 - p1 / pp;
				if (Math.abs(z - z1) < 1e-15)
					break;
			}
			GLX[i] = -z;
			// The standard Gauss-Legendre weight, 2 divided by (1 - z^2) times the squared
			// derivative at the root.
			GLW[i] = 2.0 / ((1 - z * z) * pp * pp);
		}
		// Boolean.getBoolean is true only when the property exists and equals "true", so both
		// switches are on by default.
		SPARSE = !Boolean.getBoolean("weltevik.sparsegauss.off");
		MERGE = !Boolean.getBoolean("weltevik.pivotmerge.off");
	}
	/**
	 * One component's structure and its integration results. build fills the structural lists,
	 * integrate or integrate2 fills the node tables and laws, and write and PGDraw read them
	 * afterwards. The single-pivot fields (p, dens, cov, xsAt) and the pair fields (x1, x2,
	 * covDiag, dens1, dens2) are filled by their own route, and the other route leaves them null.
	 */
	private static final class Group {
		ExtendedNode pivot;
		String pfam;
		ForwardSampler.ParamEval[] ppe;
		ExtendedNode pivot2;              // second pivot of a pair
		String pfam2;
		ForwardSampler.ParamEval[] ppe2;
		List<double[]> cells2;            // the second pivot's cells
		double[] x1, x2;                  // tensor grid abscissae
		double[] wk1, wk2;                // their Kronrod weights
		double[] dens1, dens2;            // the pivots' marginal densities at the abscissae
		int n1, n2;                       // the tensor grid's dimensions
		double[][] covDiag;               // latent posterior variances per grid node
		ExactTransforms.LawSummary law2;  // second pivot's marginal
		// Gaussian members' means as c0[i] + coef[i] . parents, cached when they
		// do not move with the pivots; null when any member refuses the probe
		double[] c0;
		double[][] coef;
		// per-member variance a + b*p + c*p2, null for a member that is not affine
		double[][] varAff;
		final List<ExtendedNode> gauss = new ArrayList<>();
		final Map<ExtendedNode, Integer> gi = new IdentityHashMap<>();
		ForwardSampler.ParamEval[] meanE, varE;
		List<List<ExtendedNode>> gParents = new ArrayList<>();
		final List<ExtendedNode> latent = new ArrayList<>();
		final List<ExtendedNode> observed = new ArrayList<>();
		// roots drawn by inversion of an observed linear leaf
		final List<ExtendedNode> invX = new ArrayList<>();
		final List<ExtendedNode> invO = new ArrayList<>();
		final List<String> invFam = new ArrayList<>();
		final List<ForwardSampler.ParamEval[]> invPe = new ArrayList<>();
		final List<ForwardSampler.ParamEval> invOe = new ArrayList<>();
		/**
		 * Full mode-3 evaluations keyed by the exact pivot value, filled by atc on the
		 * single-pivot route and kept for the group's lifetime so that write can reuse the scan
		 * and node points.
		 */
		final Map<Double, At> memo = new HashMap<>();
		// results
		double[] p, w, dens;             // nodes, weights, marginal densities
		/**
		 * Log evidence of the component: ref + log Z, the log integral of the unnormalised joint
		 * density over the pivot box.
		 */
		double logZ;
		/**
		 * ref is the largest log weight seen, subtracted before exponentiating so the integrand
		 * stays near 1 at its peak and cannot overflow; Z is the integral of those shifted
		 * weights.
		 */
		double ref, Z;
		double[][] mu, cov, xsAt;        // mean/cov per node, inverted coords per node
		double a, b;
		List<double[]> cells;
		ExactTransforms.LawSummary law;  // the pivot's marginal
	}
	/**
	 * Result of one pivot-point evaluation. logw stays -infinity when any density is zero or
	 * undefined or a linearity probe fails, and mean and cov then stay null. mean and cov follow
	 * g.latent order; xs holds the inverted roots' solved values in invX order.
	 */
	private static final class At {
		double logw = Double.NEGATIVE_INFINITY;
		double[] mean;
		double[][] cov;
		double[] xs;
	}
	/**
	 * Records the reason in RouteLedger and returns false, so every refusal site can be written as
	 * "return refuse(...)".
	 */
	private static boolean refuse(String why) {
		RouteLedger.refused("PivotGaussian", why);
		return false;
	}
	/**
	 * Runs the route over the whole network by passing Scope.whole().
	 */
	static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			Map<ExtendedNode, Double> contEv, Map<ExtendedNode, double[]> discEv, int n, long seed) {
		return solve(pp, model, ebn, scenario, si, contEv, discEv, n, seed, Scope.whole());
	}
	/**
	 * Returns true only when every component got an integrated group and every reader an exact
	 * probability vector; false means the caller has to use another route.
	 */
	static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			Map<ExtendedNode, Double> contEv, Map<ExtendedNode, double[]> discEv, int n, long seed, Scope scope) {
		try {
			// Discrete evidence has no place in this route, so any entry refuses.
			if (!discEv.isEmpty())
				return refuse("not this route's shape: !discEv.isEmpty()");
			// The sampler is only used for family log densities here; its draw settings do not
			// matter.
			ForwardSampler fs = new ForwardSampler(1, 0L);
			List<ExtendedNode> all = new ArrayList<>();
			for (Object o : scope.nodes(ebn))
				all.add((ExtendedNode) o);
			// Parent and child lists restricted to the scope, keyed by identity so that nodes that
			// compare equal stay distinct.
			Map<ExtendedNode, List<ExtendedNode>> parents = new IdentityHashMap<>();
			Map<ExtendedNode, List<ExtendedNode>> children = new IdentityHashMap<>();
			for (ExtendedNode en : all) {
				List<ExtendedNode> ps = new ArrayList<>();
				for (Object po : scope.parents(ebn, en))
					ps.add((ExtendedNode) po);
				parents.put(en, ps);
				List<ExtendedNode> cs = new ArrayList<>();
				for (Object co : scope.children(ebn, en))
					cs.add((ExtendedNode) co);
				children.put(en, cs);
			}
			// constants and readers split the scope; the rest are the
			// components
			Map<ExtendedNode, Double> consts = new IdentityHashMap<>();
			List<ExtendedNode> readers = new ArrayList<>();
			List<ExtendedNode> rest = new ArrayList<>();
			// Each node falls into one class. Input and ranked nodes refuse the route. Categorical
			// nodes must be childless Comparative readers. Observed nodes without parents in the
			// scope become constants. Continuous nodes with a current function in mode 1, except
			// integer intervals, join rest. Anything else refuses.
			for (ExtendedNode en : all) {
				if (en.isConnectableInputNode() || en instanceof RankedEN)
					return refuse("not this route's shape: en.isConnectableInputNode() || en instanceof RankedEN");
				if (DiscreteRegions.isCategorical(en)) {
					if (!children.get(en).isEmpty() || comparative(en) == null)
						return refuse("not this route's shape: !children.get(en).isEmpty() || comparative(en) == null");
					readers.add(en);
				} else if (contEv.containsKey(en) && parents.get(en).isEmpty()) {
					consts.put(en, contEv.get(en));
				} else if (en instanceof ContinuousEN && en.getFunctionMode() == 1
						&& en.getCurrentNodeFunction() != null) {
					if (en instanceof IntegerIntervalEN)
						return refuse("not this route's shape: en instanceof IntegerIntervalEN");
					rest.add(en);
				} else {
					return refuse("not this route's shape: || en.getCurrentNodeFunction() == null)");
				}
			}
			if (rest.isEmpty())
				return refuse("not this route's shape: rest.isEmpty()");
			// connected components of the rest graph
			List<List<ExtendedNode>> comps = new ArrayList<>();
			// Breadth-first search over parent and child edges, limited to rest. Constants and
			// readers do not link components, so two nodes that share only an observed root end up
			// in separate groups.
			Set<ExtendedNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (ExtendedNode s0 : rest) {
				if (seen.contains(s0))
					continue;
				List<ExtendedNode> c = new ArrayList<>();
				ArrayDeque<ExtendedNode> todo = new ArrayDeque<>();
				todo.add(s0);
				seen.add(s0);
				while (!todo.isEmpty()) {
					ExtendedNode x = todo.poll();
					c.add(x);
					// A raw List array; each neighbour enters the queue at most once because
					// seen.add returns false for a node already visited.
					for (List<ExtendedNode> nb : new List[] { parents.get(x), children.get(x) })
						for (ExtendedNode y : nb)
							if (rest.contains(y) && seen.add(y))
								todo.add(y);
				}
				comps.add(c);
			}
			List<ExtendedNode> order = new ArrayList<>();
			for (ExtendedNode en : all)
				order.add(en);
			// build and integrate every group before anything is written
			List<Group> groups = new ArrayList<>();
			// Every component needs its own group. In topological order each unobserved free root
			// (no parent in rest) is tried as a single pivot, and the first one that both builds
			// and integrates is kept.
			for (List<ExtendedNode> c : comps) {
				// a pivot is a free root whose group builds and integrates
				Group g = null; List<ExtendedNode> freeRoots = new ArrayList<>();
				for (ExtendedNode cand : topo(c, parents, rest)) {
					if (contEv.containsKey(cand))
						continue;
					boolean root = true;
					for (ExtendedNode p : parents.get(cand))
						if (rest.contains(p))
							root = false;
					if (!root)
						continue;
					freeRoots.add(cand);
					g = build(fs, c, cand, parents, children, rest, consts, contEv);
					if (g != null && integrate(fs, g, consts, contEv))
						break;
					g = null;
				}
				// Reached only when no single pivot worked, so freeRoots then holds all of the
				// component's free roots. Every unordered pair is tried in list order with
				// integrate2.
				if (g == null) {
					// a pair of free roots is two-pivot quadrature; after two
					// failed attempts that took long the pair search stops
					int costly = 0; loop:
					for (int i = 0; i < freeRoots.size(); i++)
						for (int j = i + 1; j < freeRoots.size(); j++) {
							g = build(fs, c, freeRoots.get(i), freeRoots.get(j),
									parents, children, rest, consts, contEv);
							if (g != null) {
								long t0 = System.nanoTime();
								if (integrate2(fs, g, consts, contEv, ebn, model, all.size()))
									break loop;
								g = null;
								// An attempt counts as costly when its failure took more than 200
								// ms. The second costly failure ends the search, so with 6 free
								// roots the message reports 15 pairs even though fewer were tried.
								if ((System.nanoTime() - t0) / 1000000 > 200 && ++costly >= 2) {
									RouteLedger.decision("PivotGaussian: the pair search stops after two admitted attempts failed (" +
											(freeRoots.size() * (freeRoots.size() - 1) / 2) + " pairs of " + freeRoots.size() + " free roots)");
									break loop;
								}
							}
						}
				}
				// One component without a group refuses the whole route, before anything is
				// written.
				if (g == null)
					return refuse("not this route's shape: g == null");
				groups.add(g);
			}
			// Readers are evaluated against the finished groups before the writes, so a reader
			// that cannot be resolved still refuses with nothing stored.
			Map<ExtendedNode, double[]> readerProbs = new IdentityHashMap<>();
			for (ExtendedNode r : readers) {
				double[] pr = reader(r, parents.get(r), groups, consts, contEv);
				if (pr == null)
					return refuse("not this route's shape: pr == null");
				readerProbs.put(r, pr);
			}
			// writes: constants are atoms, the groups write their laws,
			// readers are exact probabilities
			double logZ = 0;
			// Each constant is written as an atom of n equal samples. Its prior log density at the
			// observed value is added to logZ; constPrior returns NaN for a prior it cannot
			// evaluate, and the NaN then suppresses the log evidence below.
			for (Map.Entry<ExtendedNode, Double> e : consts.entrySet()) {
				double[] cv = new double[n];
				Arrays.fill(cv, e.getValue());
				pp.writeContinuousMarginal(ebn, e.getKey(), si, cv, scenario);
				model.putParticleSampleValues(ebn.getId(), si, e.getKey().getId(), cv);
				model.putParticleNodeExact(ebn.getId(), si, e.getKey().getId(), "pivot-gaussian", "PivotGaussian");
				double lp = constPrior(fs, e.getKey(), consts);
				logZ += lp;
			}
			// Group log evidences add to the constants' terms, because components share no nodes
			// other than constants. The total is stored only when it is finite, and the samples
			// are left to PGDraw, which the model runs later.
			for (Group g : groups) {
				logZ += g.logZ;
				write(pp, model, ebn, scenario, si, fs, g, consts, contEv, n);
			}
			for (ExtendedNode r : readers) {
				pp.writeDiscreteMarginalFromProbs(ebn, r, si, readerProbs.get(r), scenario);
				model.putParticleNodeExact(ebn.getId(), si, r.getId(), "pivot-gaussian", "PivotGaussian");
			}
			if (!Double.isNaN(logZ) && !Double.isInfinite(logZ))
				model.putParticleLogEvidence(ebn.getId(), si, logZ);
			// the samples are drawn later, on demand, from the integrated groups
			model.putParticlePendingDraw(ebn, si, n, seed, new PGDraw(groups, consts, contEv));
			return true;
		} catch (Throwable t) {
			// A throwable from any step, including a non-monotone inverted root during write,
			// lands here; marginals written before the throw are not undone, and the route still
			// reports false.
			Logger.logIfDebug("pivot gaussian skipped for " + ebn.getName().getShortDescription() + ": " + t);
			RouteLedger.refused("PivotGaussian", String.valueOf(t));
			GateAlgebra.dbg("pivot gaussian skipped for " + t);
			if (Boolean.getBoolean("gate.debug"))
				t.printStackTrace(System.out);
			return refuse("not this route's shape (line 252)");
		}
	}
	/**
	 * Returns the first parameter's text when the node's function name, with spaces removed, is
	 * exactly "Comparative" and has at least one parameter; null otherwise, which makes solve
	 * refuse the reader.
	 */
	private static String comparative(ExtendedNode n) {
		if (n.getFunctionMode() != 1 || n.getCurrentNodeFunction() == null)
			return null;
		ExtendedNodeFunction f = n.getCurrentNodeFunction();
		if (f.getName() == null || !"Comparative".equals(f.getName().replace(" ", "")) ||
				f.getParameters().isEmpty())
			return null;
		return String.valueOf(f.getParameters().get(0));
	}
	/**
	 * Log prior density of an observed root at its value. Parameters are compiled with an empty
	 * parent list and must all be constant expressions; otherwise, or on any exception, the result
	 * is NaN.
	 */
	private static double constPrior(ForwardSampler fs, ExtendedNode c, Map<ExtendedNode, Double> consts) {
		try {
			ExtendedNodeFunction f = c.getCurrentNodeFunction();
			String fam = f.getName().replace(" ", "");
			double[] a = new double[f.getParameters().size()];
			for (int j = 0; j < a.length; j++) {
				ForwardSampler.ParamEval e =
						new ForwardSampler.ParamEval(String.valueOf(f.getParameters().get(j)), new ArrayList<>(), c);
				if (!e.constant)
					return Double.NaN;
				a[j] = e.constDbl;
			}
			return fs.logpdf(fam, a, consts.get(c));
		} catch (Exception e) {
			return Double.NaN;
		}
	}
	/**
	 * Parents precede children within the component.
	 */
	private static List<ExtendedNode> topo(List<ExtendedNode> c, Map<ExtendedNode, List<ExtendedNode>> parents,
			List<ExtendedNode> rest) {
		// Repeated passes over c, at most c.size()+1 of them; each pass appends every node whose
		// in-component parents are done. For c = [B, A] with A a parent of B, the first pass takes
		// only A and the second takes B. Nodes on a cycle never become ready and are left out.
		List<ExtendedNode> out = new ArrayList<>();
		Set<ExtendedNode> done = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int round = 0; round <= c.size() && out.size() < c.size(); round++)
			for (ExtendedNode x : c) {
				if (done.contains(x))
					continue;
				boolean ready = true;
				for (ExtendedNode p : parents.get(x))
					if (c.contains(p) && !done.contains(p))
						ready = false;
				if (ready) {
					out.add(x);
					done.add(x);
				}
			}
		return out;
	}
	/**
	 * One ParamEval per parameter of the node's current function, compiled against the parent list
	 * ps, which supplies the names a parameter expression may refer to.
	 */
	private static ForwardSampler.ParamEval[] evals(ExtendedNode x, List<ExtendedNode> ps) throws Exception {
		ExtendedNodeFunction f = x.getCurrentNodeFunction();
		ForwardSampler.ParamEval[] e = new ForwardSampler.ParamEval[f.getParameters().size()];
		for (int j = 0; j < e.length; j++)
			e[j] = new ForwardSampler.ParamEval(String.valueOf(f.getParameters().get(j)), ps, x);
		return e;
	}
	/**
	 * Single-pivot form; build with a null second pivot skips the pair checks and allows the
	 * inverted tier.
	 */
	private static Group build(ForwardSampler fs, List<ExtendedNode> comp, ExtendedNode piv,
			Map<ExtendedNode, List<ExtendedNode>> parents, Map<ExtendedNode, List<ExtendedNode>> children,
			List<ExtendedNode> rest, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv)
			throws Exception {
		return build(fs, comp, piv, null, parents, children, rest, consts, contEv);
	}
	/**
	 * Returns null whenever the component does not fit: a family without a cdf, a pivot prior that
	 * depends on non-constants, a member that is neither inverted nor a two-parameter Normal over
	 * admitted parents, or a Normal single pivot that leaves the component jointly Gaussian.
	 */
	private static Group build(ForwardSampler fs, List<ExtendedNode> comp, ExtendedNode piv, ExtendedNode piv2,
			Map<ExtendedNode, List<ExtendedNode>> parents, Map<ExtendedNode, List<ExtendedNode>> children,
			List<ExtendedNode> rest, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv)
			throws Exception {
		Group g = new Group();
		g.pivot = piv;
		g.pfam = piv.getCurrentNodeFunction().getName().replace(" ", "");
		g.ppe = evals(piv, parents.get(piv));
		if (piv2 != null) {
			g.pivot2 = piv2;
			g.pfam2 = piv2.getCurrentNodeFunction().getName().replace(" ", "");
			g.ppe2 = evals(piv2, parents.get(piv2));
			// The second pivot's prior must have a cdf, because integrate2 places its first scan
			// at prior quantiles and needs a bounded range from range.
			if (!ForwardSampler.familyHasCdf(g.pfam2))
				return null; // the second pivot's density needs a closed-form cdf
			for (ExtendedNode p : parents.get(piv2))
				if (!consts.containsKey(p))
					return null;
		}
		// the inverted tier: a non-Normal free root whose only child is an
		// observed Arithmetic leaf depending on nothing but the root, the
		// pivot and constants is inverted per pivot point
		List<ExtendedNode> ord = topo(comp, parents, rest);
		// ord is topological, so the Gaussian admission below sees each Gaussian parent before its
		// children.
		Set<ExtendedNode> inverted = Collections.newSetFromMap(new IdentityHashMap<>());
		for (ExtendedNode x : ord) {
			if (piv2 != null) break; // a pair has no inverted tier
			if (x == piv || contEv.containsKey(x))
				continue;
			boolean root = true;
			for (ExtendedNode p : parents.get(x))
				if (rest.contains(p))
					root = false;
			if (!root || children.get(x).size() != 1)
				continue;
			ExtendedNode o = children.get(x).get(0);
			// The only child must itself be observed and childless; an unobserved or inner child
			// leaves x to the Gaussian pass, where a non-Normal x refuses the group.
			if (!contEv.containsKey(o) || !children.get(o).isEmpty())
				continue; // the leaf must be an observation
			ExtendedNodeFunction of = o.getCurrentNodeFunction();
			if (of == null || !"Arithmetic".equals(of.getName().replace(" ", "")) ||
					of.getParameters().size() != 1)
				continue;
			// Limiting the leaf's parents to x, the pivot and constants makes the leaf a function
			// of x alone at a fixed pivot value, which at solves with two probes.
			boolean ok = true;
			for (ExtendedNode p : parents.get(o))
				if (p != x && p != piv && !consts.containsKey(p))
					ok = false;
			if (!ok)
				continue;
			String xf = x.getCurrentNodeFunction().getName().replace(" ", "");
			// a Normal root stays with the Gaussian members
			if ("Normal".equals(xf))
				continue;
			// The five inv lists stay index-aligned: root, observed leaf, root family, root
			// parameters, leaf expression.
			g.invX.add(x);
			g.invO.add(o);
			g.invFam.add(xf);
			g.invPe.add(evals(x, parents.get(x)));
			g.invOe.add(new ForwardSampler.ParamEval(String.valueOf(of.getParameters().get(0)),
					parents.get(o), o));
			inverted.add(x);
			inverted.add(o);
		}
		// Every remaining node must be a two-parameter Normal whose parents are pivots, constants
		// or Gaussian members admitted earlier. An inverted root or a non-Normal free root feeding
		// a member therefore refuses the group.
		for (ExtendedNode x : ord) {
			if (x == piv || x == piv2 || inverted.contains(x))
				continue;
			ExtendedNodeFunction f = x.getCurrentNodeFunction();
			if (!"Normal".equals(f.getName().replace(" ", "")) || f.getParameters().size() != 2)
				return null; // neither inverted nor Gaussian: refuse whole
			for (ExtendedNode p : parents.get(x))
				if (p != piv && p != piv2 && !consts.containsKey(p) && !g.gi.containsKey(p))
					return null;
			// gi gives each member its index in gauss, which is the row and column used by the
			// covariance and by the SparseGaussian parent indices.
			g.gi.put(x, g.gauss.size());
			g.gauss.add(x);
			// Observed Normal members provide the Gaussian likelihood; the unobserved ones are the
			// latents whose posterior is computed and written.
			if (contEv.containsKey(x))
				g.observed.add(x);
			else
				g.latent.add(x);
		}
		if (g.gauss.isEmpty() && g.invX.isEmpty())
			return null;
		// The Normal's first parameter is read as the mean and the second as the variance; at
		// treats the second as a variance when it builds the covariance.
		int m = g.gauss.size();
		g.meanE = new ForwardSampler.ParamEval[m];
		g.varE = new ForwardSampler.ParamEval[m];
		// gParents keeps only the Gaussian parents, in parent-list order; pivots and constants
		// reach the expressions through the value map instead.
		for (int i = 0; i < m; i++) {
			ExtendedNode x = g.gauss.get(i);
			ForwardSampler.ParamEval[] e = evals(x, parents.get(x));
			g.meanE[i] = e[0];
			g.varE[i] = e[1];
			List<ExtendedNode> gp = new ArrayList<>();
			for (ExtendedNode p : parents.get(x))
				if (g.gi.containsKey(p))
					gp.add(p);
			g.gParents.add(gp);
		}
		// The pivot's prior needs a cdf, because integrate scans at its quantiles.
		if (!ForwardSampler.familyHasCdf(g.pfam))
			return null;
		// a Normal pivot entering the means linearly with a flat variance
		// leaves a jointly Gaussian component: not this route's case
		if (piv2 == null && g.invX.isEmpty() && "Normal".equals(g.pfam) && linearIn(g, piv, consts, contEv))
			return null;
		for (ExtendedNode p : parents.get(piv))
			if (!consts.containsKey(p))
				return null; // the pivot's prior is the quadrature base
		return g;
	}
	/**
	 * Whether every Gaussian member's mean is linear and its variance constant
	 * in the pivot, probed at three pivot values.
	 */
	private static boolean linearIn(Group g, ExtendedNode piv, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv) {
		// Gaussian parents are held at 0.3 and the pivot is set to 0.7, 2.0 and 3.3. A linear mean
		// has a zero second difference m0 - 2m1 + m2; the variance must agree to 1e-12 relative at
		// all three points. Any evaluation exception answers false, which keeps the group.
		try {
			for (int i = 0; i < g.gauss.size(); i++) {
				Map<ExtendedNode, Double> v = new HashMap<>(consts);
				for (ExtendedNode q : g.gParents.get(i))
					v.put(q, 0.3);
				double[] m = new double[3], va = new double[3];
				for (int k = 0; k < 3; k++) {
					v.put(piv, 0.7 + 1.3 * k);
					m[k] = g.meanE[i].evalScalar(v);
					va[k] = g.varE[i].evalScalar(v);
				}
				if (Math.abs(m[0] - 2 * m[1] + m[2]) > AGREE * (1 + Math.abs(m[1])))
					return false; // the mean bends in p
				if (Math.abs(va[0] - va[1]) > 1e-12 * (1 + Math.abs(va[1])) ||
						Math.abs(va[2] - va[1]) > 1e-12 * (1 + Math.abs(va[1])))
					return false; // the variance moves with p
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * The pivot's prior parameters evaluated against the constants alone, which build guarantees
	 * are its only parents.
	 */
	private static double[] pivotParams(Group g, Map<ExtendedNode, Double> consts) throws Exception {
		double[] a = new double[g.ppe.length];
		for (int j = 0; j < a.length; j++)
			a[j] = g.ppe[j].evalScalar(consts);
		return a;
	}
	/**
	 * The group's log density and full posterior at pivot value p.
	 */
	private static At at(ForwardSampler fs, Group g, double p, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv, double[] pa) throws Exception {
		// Full evaluation, mode 3, with no second pivot; p2 is NaN and pa2 null, so at skips all
		// second-pivot steps.
		return at(fs, g, p, Double.NaN, null, 3, consts, contEv, pa);
	}
	// Pivot prior densities + inverted-tier densities + Gaussian evidence,
	// then per mode: 0 just logw, 1 + posterior mean, 2 + per-node variances,
	// 3 + full covariance. logw stays -infinity on a zero density
	private static At at(ForwardSampler fs, Group g, double p, double p2, double[] pa2, int mode,
			Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv, double[] pa) throws Exception {
		// An At returned early keeps logw at -infinity and mean null; callers treat that as a
		// zero-weight point.
		At r = new At();
		// The log weight accumulates the pivot prior, the second pivot's prior, each inverted
		// root's density with its Jacobian, and the log marginal likelihood of the observed Normal
		// members.
		double lw = fs.logpdf(g.pfam, pa, p);
		if (Double.isNaN(lw) || Double.isInfinite(lw))
			return r;
		// A fresh copy of the constants, so pivot values and probe values never leak into the
		// shared map.
		Map<ExtendedNode, Double> vals = new HashMap<>(consts);
		vals.put(g.pivot, p);
		if (g.pivot2 != null) {
			double lw2 = fs.logpdf(g.pfam2, pa2, p2);
			if (Double.isNaN(lw2) || Double.isInfinite(lw2))
				return r;
			lw += lw2;
			vals.put(g.pivot2, p2);
		}
		// inverted roots: solve the linear leaf for the root, add the root's
		// density and the Jacobian
		r.xs = new double[g.invX.size()];
		// Each inverted leaf is probed at root values 0, 1 and 2: b0 is the intercept, a1 the
		// slope, and b2 must equal b0 + 2*a1. For a leaf 3*x + p at p = 1 observed at 10: b0 = 1,
		// a1 = 3, b2 = 7, so x = (10 - 1)/3 = 3. A zero or undefined slope, or a failed check,
		// gives zero weight.
		for (int q = 0; q < g.invX.size(); q++) {
			ExtendedNode x = g.invX.get(q);
			double[] xa = new double[g.invPe.get(q).length];
			for (int j = 0; j < xa.length; j++)
				xa[j] = g.invPe.get(q)[j].evalScalar(vals);
			vals.put(x, 0.0);
			double b0 = g.invOe.get(q).evalScalar(vals);
			vals.put(x, 1.0);
			double a1 = g.invOe.get(q).evalScalar(vals) - b0;
			vals.put(x, 2.0);
			double b2 = g.invOe.get(q).evalScalar(vals);
			if (Double.isNaN(a1) || Math.abs(b0 + 2 * a1 - b2) > AGREE * (1 + Math.abs(b2)) || a1 == 0.0)
				return r;
			double xv = (contEv.get(g.invO.get(q)) - b0) / a1;
			vals.put(x, xv);
			r.xs[q] = xv;
			double l = fs.logpdf(g.invFam.get(q), xa, xv);
			if (Double.isNaN(l) || Double.isInfinite(l))
				return r;
			// Change of variables: the leaf's density at its observed value is the root's density
			// at xv divided by |a1|.
			lw += l - Math.log(Math.abs(a1));
		}
		// per-member affine coefficients, probed at 0/1 and validated at 2
		int m = g.gauss.size();
		double[] mu = new double[m];
		double[][] S = SPARSE ? null : new double[m][m];
		double[] sc0 = SPARSE ? new double[m] : null;
		double[] sv = SPARSE ? new double[m] : null;
		double[][] scoef = SPARSE ? new double[m][] : null;
		int[][] spar = SPARSE ? new int[m][] : null;
		for (int i = 0; i < m; i++) {
			List<ExtendedNode> gp = g.gParents.get(i);
			double c0, v;
			double[] coef;
			// g.coef is set only by cacheAffine, so this branch serves pairs whose means do not
			// move with the pivots. The variance comes from the cached plane a + b*p + c*p2 when
			// there is one, or from its expression otherwise.
			if (g.coef != null) {
				c0 = g.c0[i];
				coef = g.coef[i];
				double[] va = g.varAff[i];
				if (va != null) v = va[0] + va[1] * p + va[2] * p2;
				else v = g.varE[i].evalScalar(vals);
				if (!(v > 0) || Double.isNaN(v) || Double.isInfinite(v))
					return r;
			} else {
				// Probe path: with all Gaussian parents at 0, the mean gives c0 and the variance
				// expression gives v. Raising one parent to 1 gives its coefficient. All parents
				// at 2 must reproduce c0 + 2*sum(coef), with the variance unchanged. For mean 1 +
				// 2A - B: c0 = 1, coefficients 2 and -1, and the check gives 1 + 4 - 2 = 3.
				for (ExtendedNode q : gp)
					vals.put(q, 0.0);
				c0 = g.meanE[i].evalScalar(vals);
				v = g.varE[i].evalScalar(vals);
				if (!(v > 0) || Double.isNaN(c0) || Double.isInfinite(v))
					return r;
				coef = new double[gp.size()];
				double probe = c0;
				for (int j = 0; j < gp.size(); j++) {
					vals.put(gp.get(j), 1.0);
					coef[j] = g.meanE[i].evalScalar(vals) - c0;
					vals.put(gp.get(j), 0.0);
				}
				for (int j = 0; j < gp.size(); j++) {
					vals.put(gp.get(j), 2.0);
					probe += 2 * coef[j];
				}
				if (!gp.isEmpty()) {
					double chk = g.meanE[i].evalScalar(vals);
					if (Math.abs(chk - probe) > AGREE * (1 + Math.abs(chk)))
						return r;
					if (Math.abs(g.varE[i].evalScalar(vals) - v) > AGREE * (1 + v))
						return r;
					for (ExtendedNode q : gp)
						vals.put(q, 0.0);
				}
			}
			// The sparse route keeps each member as intercept, variance, coefficients and parent
			// indices, and SparseGaussian conditions that description directly.
			if (SPARSE) {
				sc0[i] = c0;
				sv[i] = v;
				scoef[i] = coef;
				spar[i] = new int[gp.size()];
				for (int j = 0; j < gp.size(); j++)
					spar[i][j] = g.gi.get(gp.get(j));
			} else {
				// Dense route: the joint prior is built row by row in topological order. mu_i is
				// c0 plus the coefficients times the parents' means, Cov(i, k) for an earlier
				// member k is the coefficient-weighted sum of the parents' covariances with k, and
				// Var_i is v + coef' S_pp coef. Parents' rows are complete by the time i is
				// reached.
				mu[i] = c0;
				for (int j = 0; j < gp.size(); j++)
					mu[i] += coef[j] * mu[g.gi.get(gp.get(j))];
				for (int k = 0; k < i; k++) {
					double s = 0;
					for (int j = 0; j < gp.size(); j++)
						s += coef[j] * S[g.gi.get(gp.get(j))][k];
					S[i][k] = s;
					S[k][i] = s;
				}
				double sii = v;
				for (int j = 0; j < gp.size(); j++)
					for (int l = 0; l < gp.size(); l++)
						sii += coef[j] * coef[l] * S[g.gi.get(gp.get(j))][g.gi.get(gp.get(l))];
				S[i][i] = sii;
			}
		}
		// oi and li map observed and latent positions to member indices in gauss.
		int no = g.observed.size(), nl = g.latent.size();
		int[] oi = new int[no], li = new int[nl];
		for (int i = 0; i < no; i++)
			oi[i] = g.gi.get(g.observed.get(i));
		for (int i = 0; i < nl; i++)
			li[i] = g.gi.get(g.latent.get(i));
		if (SPARSE) {
			boolean[] obs = new boolean[m];
			double[] val = new double[m];
			for (int i = 0; i < no; i++) {
				obs[oi[i]] = true;
				val[oi[i]] = contEv.get(g.observed.get(i));
			}
			// Modes 0 to 2 pass through and anything else becomes 3, the full covariance.
			int smode = mode == 0 ? 0 : mode == 1 ? 1 : mode == 2 ? 2 : 3;
			// The log marginal of the observations joins lw just as the dense route's Gaussian
			// likelihood term does; an infinite or NaN value makes the point zero-weight.
			SparseGaussian.Result sr = new SparseGaussian(m, sc0, spar, scoef, sv).condition(obs, val, smode);
			if (Double.isInfinite(sr.logMarginal) || Double.isNaN(sr.logMarginal))
				return r;
			lw += sr.logMarginal;
			r.logw = lw;
			if (mode == 0)
				return r;
			double[] smean = new double[nl];
			for (int i = 0; i < nl; i++)
				smean[i] = sr.mean[li[i]];
			r.mean = smean;
			if (mode == 1)
				return r;
			double[][] scov = new double[nl][nl];
			if (mode == 2) {
				for (int i = 0; i < nl; i++)
					scov[i][i] = sr.var[li[i]];
			} else {
				// pos maps a member index to its row in sr.cov, which is ordered by sr.latent; the
				// result is then re-sliced into g.latent order.
				int[] pos = new int[m];
				for (int k = 0; k < sr.latent.length; k++)
					pos[sr.latent[k]] = k;
				for (int i = 0; i < nl; i++)
					for (int j = 0; j < nl; j++)
						scov[i][j] = sr.cov[pos[li[i]]][pos[li[j]]];
			}
			r.cov = scov;
			return r;
		}
		// Dense route: start from the prior block of the latents, which is also the answer when
		// nothing is observed.
		double[] mean = new double[nl];
		double[][] cov = new double[nl][nl];
		for (int i = 0; i < nl; i++) {
			mean[i] = mu[li[i]];
			for (int j = 0; j < nl; j++)
				cov[i][j] = S[li[i]][li[j]];
		}
		// The observed block Soo is Cholesky-factored; z = L^-1 (obs - mu_o), so z'z is the
		// Mahalanobis term and 2*sum(log L_ii) is log det Soo, which together give the log Normal
		// density of the observations.
		if (no > 0) {
			double[][] Soo = new double[no][no];
			double[] res = new double[no];
			for (int i = 0; i < no; i++) {
				res[i] = contEv.get(g.observed.get(i)) - mu[oi[i]];
				for (int j = 0; j < no; j++)
					Soo[i][j] = S[oi[i]][oi[j]];
			}
			// A factorisation that fails (a pivot that is not positive) makes the point
			// zero-weight.
			double[][] L = cholesky(Soo);
			if (L == null)
				return r;
			double[] z = solveL(L, res);
			double quad = 0, logdet = 0;
			for (int i = 0; i < no; i++) {
				quad += z[i] * z[i];
				logdet += 2 * Math.log(L[i][i]);
			}
			lw += -0.5 * (quad + logdet + no * Math.log(2 * Math.PI));
			if (mode == 0) {
				r.logw = lw;
				return r;
			}
			// alpha = Soo^-1 times the residual, and the posterior mean is mu_l + S_lo alpha.
			double[] alpha = solveLt(L, z);
			for (int i = 0; i < nl; i++) {
				double s = 0;
				for (int j = 0; j < no; j++)
					s += S[li[i]][oi[j]] * alpha[j];
				mean[i] += s;
			}
			if (mode == 1) {
				r.logw = lw;
				r.mean = mean;
				return r;
			}
			if (mode == 2) {
				// per-node posterior variance: S_ii - ||L^{-1} S_{i,obs}||^2
				double[] row = new double[no];
				for (int i = 0; i < nl; i++) {
					for (int j = 0; j < no; j++)
						row[j] = S[li[i]][oi[j]];
					double[] y = solveL(L, row);
					double s = 0;
					for (int j = 0; j < no; j++)
						s += y[j] * y[j];
					cov[i][i] -= s;
				}
				r.logw = lw;
				r.mean = mean;
				r.cov = cov;
				return r;
			}
			// K[i] = Soo^{-1} S[obs, li[i]] by two triangular solves
			double[][] K = new double[nl][no];
			// The full posterior covariance is S_ll - S_lo Soo^-1 S_ol, built from the gain rows
			// K.
			for (int i = 0; i < nl; i++) {
				double[] row = new double[no];
				for (int j = 0; j < no; j++)
					row[j] = S[li[i]][oi[j]];
				K[i] = solveLt(L, solveL(L, row));
			}
			for (int i = 0; i < nl; i++)
				for (int j = 0; j < nl; j++) {
					double s = 0;
					for (int k = 0; k < no; k++)
						s += K[i][k] * S[oi[k]][li[j]];
					cov[i][j] -= s;
				}
		} else if (mode == 0) {
			r.logw = lw;
			return r;
		}
		// With observations this returns the mode-3 result; with none it returns the prior mean
		// and covariance for modes 1 to 3.
		r.logw = lw;
		r.mean = mean;
		r.cov = cov;
		return r;
	}
	/**
	 * Lower-triangular factor with a = L L'. Returns null when a diagonal term is not positive,
	 * NaN included. For [[4,2],[2,5]]: L00 = 2, L10 = 2/2 = 1, L11 = sqrt(5 - 1) = 2.
	 */
	private static double[][] cholesky(double[][] a) {
		int n = a.length;
		double[][] L = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j <= i; j++) {
				double s = a[i][j];
				for (int k = 0; k < j; k++)
					s -= L[i][k] * L[j][k];
				if (i == j) {
					if (!(s > 0))
						return null;
					L[i][i] = Math.sqrt(s);
				} else {
					L[i][j] = s / L[j][j];
				}
			}
		return L;
	}
	/**
	 * Forward substitution for L x = b; L must have nonzero diagonal entries, which cholesky
	 * guarantees.
	 */
	private static double[] solveL(double[][] L, double[] b) {
		int n = b.length;
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			double s = b[i];
			for (int k = 0; k < i; k++)
				s -= L[i][k] * x[k];
			x[i] = s / L[i][i];
		}
		return x;
	}
	/**
	 * Back substitution for L' x = b, reading L's columns instead of forming the transpose.
	 */
	private static double[] solveLt(double[][] L, double[] b) {
		int n = b.length;
		double[] x = new double[n];
		for (int i = n - 1; i >= 0; i--) {
			double s = b[i];
			for (int k = i + 1; k < n; k++)
				s -= L[k][i] * x[k];
			x[i] = s / L[i][i];
		}
		return x;
	}
	/**
	 * The memo key is the exact double, so only repeated identical abscissae hit; scan points,
	 * refinement nodes and the write pass share entries when they coincide.
	 */
	private static At atc(ForwardSampler fs, Group g, double p, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv, double[] pa) throws Exception {
		At r = g.memo.get(p);
		if (r == null) {
			r = at(fs, g, p, consts, contEv, pa);
			g.memo.put(p, r);
		}
		return r;
	}
	/**
	 * Error estimate from the Kronrod-Gauss difference of a cell.
	 */
	static double est(double e) {
		// A cell's raw error e counts as min(e, (200e)^1.5). Below e = 1.25e-7 the power term is
		// the smaller one, so the AGREE test accepts raw errors up to 5e-9: e = 1e-9 gives about
		// 8.9e-11.
		return Math.min(e, Math.pow(200 * e, 1.5));
	}
	// One pivot: locate the bulk by scans, check the log density is smooth and
	// unimodal there, then refine Gauss-Kronrod cells until the mass and the
	// first moments agree, and keep the node tables
	private static boolean integrate(ForwardSampler fs, Group g, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv) throws Exception {
		// Box: bounded support ends when the family reports them, otherwise the 1e-14 and 1 -
		// 1e-14 prior quantiles.
		double[] pa = pivotParams(g, consts);
		double uLo = 1e-14, uHi = 0.99999999999999;
		double[] sup = ForwardSampler.familySupport(g.pfam, pa, false, pa.length);
		DoubleUnaryOperator F = x -> ForwardSampler.familyCdf(g.pfam, pa, x);
		double lo = (sup != null && !Double.isInfinite(sup[0])) ? sup[0] : quantile(F, uLo);
		double hi = (sup != null && !Double.isInfinite(sup[1])) ? sup[1] : quantile(F, uHi);
		if (!(hi > lo))
			return false;
		// the first pass scans at prior quantiles, later passes evenly in the
		// narrowed box
		int M = 256;
		// 256 scan points per round. The first round places them at equally spaced prior cdf
		// levels, found by bisection; later rounds spread them evenly over the narrowed box.
		double[] xs = new double[M], lw = new double[M];
		double flo = F.applyAsDouble(lo), fhi = F.applyAsDouble(hi);
		boolean inU = true;
		double a = lo, b = hi;
		// Up to 8 narrowing rounds. A round with no finite weight or a log weight profile that is
		// not unimodal refuses the pivot.
		for (int round = 0; round < 8; round++) {
			double best = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < M; i++) {
				if (inU)
					xs[i] = GateAlgebra.bisect(F, flo + (fhi - flo) * (i + 0.5) / M, lo, hi);
				else
					xs[i] = a + (b - a) * (i + 0.5) / M;
				lw[i] = atc(fs, g, xs[i], consts, contEv, pa).logw;
				if (lw[i] > best)
					best = lw[i];
			}
			if (Double.isInfinite(best))
				return false;
			if (!unimodal(lw))
				return false;
			// The bulk is every scan point within 60 log units of the best. The new box extends
			// one scan point beyond it on each side, or to the current box edge when the bulk
			// reaches the end.
			int i0 = M, i1 = -1;
			for (int i = 0; i < M; i++)
				if (lw[i] > best - 60) {
					i0 = Math.min(i0, i);
					i1 = Math.max(i1, i);
				}
			double na = i0 == 0 ? (inU ? lo : a) : xs[i0 - 1];
			double nb = i1 == M - 1 ? (inU ? hi : b) : xs[i1 + 1];
			// Narrowing stops once the bulk covers at least 64 of the 256 points; a first round
			// with a bulk of fewer than 8 points refuses the pivot as too sharp for the
			// quadrature.
			boolean resolved = i1 - i0 >= 64;
			// a bulk narrower than eight quantile scan points is refused
			if (inU && i1 - i0 < 8)
				return false;
			a = na;
			b = nb;
			inU = false;
			if (resolved)
				break;
		}
		if (!(b > a))
			return false;
		// A 512-point grid over the final box, ends included. Adjacent points within 10 log units
		// of the peak must differ by less than 40 (a NaN difference also fails), and the profile
		// must still be unimodal.
		int M2 = 512;
		double[] lw2 = new double[M2];
		double best2 = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < M2; i++) {
			lw2[i] = atc(fs, g, a + (b - a) * i / (M2 - 1.0), consts, contEv, pa).logw;
			best2 = Math.max(best2, lw2[i]);
		}
		for (int i = 0; i + 1 < M2; i++) {
			double hi2 = Math.max(lw2[i], lw2[i + 1]);
			if (hi2 > best2 - 10 && !(Math.abs(lw2[i + 1] - lw2[i]) < 40))
				return false; // a jump near the bulk the fine grid cannot resolve
		}
		if (!unimodal(lw2))
			return false;
		// ref is taken from this fine grid and used as the shift for every weight from here on.
		g.a = a;
		g.b = b;
		g.ref = best2;
		List<double[]> cells = new ArrayList<>();
		// Adaptive refinement starts from four equal cells, with 15 Kronrod nodes each.
		for (int c = 0; c < 4; c++)
			cells.add(new double[] { a + (b - a) * c / 4.0, a + (b - a) * (c + 1) / 4.0 });
		int nl = g.latent.size();
		int NF = 2 + nl; // mass, pivot moment, latent mean moments
		// At most 40 passes; each recomputes every cell, but repeated nodes come from the memo.
		for (int iter = 0; iter < 40; iter++) {
			int C = cells.size();
			double[][][] kg = new double[C][][];
			double[] tot = new double[NF];
			double[][] fvals = new double[NF][15];
			for (int c = 0; c < C; c++) {
				double[] x = GaussKronrod.nodes(cells.get(c)[0], cells.get(c)[1]);
				for (int j = 0; j < 15; j++) {
					At r = atc(fs, g, x[j], consts, contEv, pa);
					double e = Double.isInfinite(r.logw) ? 0.0 : Math.exp(r.logw - g.ref);
					fvals[0][j] = e;
					fvals[1][j] = e * x[j];
					for (int k = 0; k < nl; k++)
						fvals[2 + k][j] = (r.mean == null) ? 0.0 : e * r.mean[k];
				}
				kg[c] = new double[NF][];
				// Index 0 of each cell result is summed as the integral, and its difference from
				// index 1 is the per-cell error estimate below.
				for (int f = 0; f < NF; f++) {
					kg[c][f] = GaussKronrod.integrate(cells.get(c)[0], cells.get(c)[1], fvals[f]);
					tot[f] += kg[c][f][0];
				}
			}
			double Z = tot[0];
			if (!(Z > 0))
				return false;
			double[] mom = new double[NF], scale = new double[NF];
			for (int f = 1; f < NF; f++) {
				mom[f] = tot[f] / Z;
				// The pivot moment's error is scaled by the box width; each latent mean is scaled
				// by its own magnitude, floored at 1e-300.
				scale[f] = (f == 1) ? b - a : Math.max(Math.abs(mom[f]), 1e-300);
			}
			List<double[]> next = new ArrayList<>();
			boolean any = false;
			for (int c = 0; c < C; c++) {
				// the cell's error on the mass and on each normalised moment
				double d0 = kg[c][0][0] - kg[c][0][1];
				double err = Math.abs(d0) / Z;
				for (int f = 1; f < NF; f++) {
					double df = kg[c][f][0] - kg[c][f][1];
					err = Math.max(err, Math.abs(df - mom[f] * d0) / (Z * scale[f]));
				}
				double[] cl = cells.get(c);
				if (est(err) > AGREE) {
					double m = 0.5 * (cl[0] + cl[1]);
					next.add(new double[] { cl[0], m });
					next.add(new double[] { m, cl[1] });
					any = true;
				} else
					next.add(cl);
			}
			// A pass with no split is accepted: Z, logZ and the node tables are fixed here, 15
			// entries per cell in cell order.
			if (!any) {
				g.cells = cells;
				g.Z = Z;
				g.logZ = g.ref + Math.log(Z);
				int K = C * 15;
				g.p = new double[K];
				g.w = new double[K];
				g.dens = new double[K];
				g.mu = new double[K][];
				g.cov = new double[K][];
				g.xsAt = new double[K][];
				for (int c = 0; c < C; c++) {
					double[] x = GaussKronrod.nodes(cells.get(c)[0], cells.get(c)[1]);
					double half = 0.5 * (cells.get(c)[1] - cells.get(c)[0]);
					for (int j = 0; j < 15; j++) {
						int k = c * 15 + j;
						At r = atc(fs, g, x[j], consts, contEv, pa);
						double e = Double.isInfinite(r.logw) ? 0.0 : Math.exp(r.logw - g.ref);
						g.p[k] = x[j];
						g.dens[k] = e / Z;
						// The Kronrod weight times half the cell width and the normalised density,
						// so the weights sum to about 1; dens is the normalised density at the
						// node.
						g.w[k] = half * GaussKronrod.WK[j] * e / Z;
						g.mu[k] = (r.mean == null) ? new double[nl] : r.mean;
						double[] cf = new double[nl * nl];
						if (r.cov != null)
							for (int u = 0; u < nl; u++)
								for (int v = 0; v < nl; v++)
									cf[u * nl + v] = r.cov[u][v];
						g.cov[k] = cf;
						g.xsAt[k] = r.xs;
					}
				}
				return true;
			}
			// More than 400 cells, or 40 passes without convergence, refuses the pivot.
			if (next.size() > 400)
				return false;
			cells = next;
		}
		return false;
	}
	// Caches the members' affine means when they do not move with either
	// pivot, and their variances when affine in both; leaves g.coef null
	// otherwise
	private static void cacheAffine(Group g, Map<ExtendedNode, Double> consts, double[] r1, double[] r2) {
		// Fields are assigned only at the end, so any early return or exception leaves g.coef
		// null, and at then probes every member at every point.
		try {
			int m = g.gauss.size();
			double[] c0 = new double[m];
			double[][] coef = new double[m][];
			double[][] varAff = new double[m][];
			// Probe points at 30% and 70% of each prior range; the first loop moves both pivots
			// together between them.
			double[] P1 = { r1[0] + 0.3 * (r1[1] - r1[0]), r1[0] + 0.7 * (r1[1] - r1[0]) };
			double[] P2 = { r2[0] + 0.3 * (r2[1] - r2[0]), r2[0] + 0.7 * (r2[1] - r2[0]) };
			for (int i = 0; i < m; i++) {
				List<ExtendedNode> gp = g.gParents.get(i);
				double[][] cAt = new double[2][];
				double[] c0At = new double[2];
				// The affine probe at each pivot pair, as in at: intercept with parents at 0, unit
				// coefficients, and a check with all parents at 2.
				for (int t = 0; t < 2; t++) {
					Map<ExtendedNode, Double> vals = new HashMap<>(consts);
					vals.put(g.pivot, P1[t]);
					vals.put(g.pivot2, P2[t]);
					for (ExtendedNode q : gp)
						vals.put(q, 0.0);
					c0At[t] = g.meanE[i].evalScalar(vals);
					cAt[t] = new double[gp.size()];
					for (int j = 0; j < gp.size(); j++) {
						vals.put(gp.get(j), 1.0);
						cAt[t][j] = g.meanE[i].evalScalar(vals) - c0At[t];
						vals.put(gp.get(j), 0.0);
					}
					double probe = c0At[t];
					for (int j = 0; j < gp.size(); j++) {
						vals.put(gp.get(j), 2.0);
						probe += 2 * cAt[t][j];
					}
					if (!gp.isEmpty() && Math.abs(g.meanE[i].evalScalar(vals) - probe) > AGREE * (1 + Math.abs(probe)))
						return;
				}
				// Intercept and coefficients must agree to 1e-12 relative at both pivot pairs;
				// otherwise the mean moves with the pivots and nothing is cached.
				if (Math.abs(c0At[0] - c0At[1]) > 1e-12 * (1 + Math.abs(c0At[0])))
					return;
				for (int j = 0; j < gp.size(); j++)
					if (Math.abs(cAt[0][j] - cAt[1][j]) > 1e-12 * (1 + Math.abs(cAt[0][j])))
						return;
				c0[i] = c0At[0];
				coef[i] = cAt[0];
				// variance at the four corners; the fourth checks the plane
				double[] v = new double[4];
				// t & 1 picks the first pivot's probe and t >> 1 the second's: (lo,lo), (hi,lo),
				// (lo,hi), (hi,hi). A plane through the first three must predict the fourth.
				for (int t = 0; t < 4; t++) {
					Map<ExtendedNode, Double> vals = new HashMap<>(consts);
					vals.put(g.pivot, P1[t & 1]);
					vals.put(g.pivot2, P2[t >> 1]);
					for (ExtendedNode q : gp)
						vals.put(q, 0.0);
					v[t] = g.varE[i].evalScalar(vals);
				}
				double b = (v[1] - v[0]) / (P1[1] - P1[0]);
				double c = (v[2] - v[0]) / (P2[1] - P2[0]);
				double a = v[0] - b * P1[0] - c * P2[0];
				double chk = a + b * P1[1] + c * P2[1];
				// A member whose variance is not affine gets null here and is evaluated directly
				// in at, while its mean stays cached.
				varAff[i] = Math.abs(chk - v[3]) <= AGREE * (1 + Math.abs(v[3])) ? new double[] { a, b, c } : null;
			}
			g.c0 = c0;
			g.coef = coef;
			g.varAff = varAff;
		} catch (Exception e) {
			g.coef = null;
		}
	}
	/**
	 * The prior box, as in integrate: finite support ends where the family reports them, extreme
	 * quantiles otherwise.
	 */
	private static double[] range(String fam, double[] pa) {
		double[] sup = ForwardSampler.familySupport(fam, pa, false, pa.length);
		DoubleUnaryOperator F = x -> ForwardSampler.familyCdf(fam, pa, x);
		double lo = (sup != null && !Double.isInfinite(sup[0])) ? sup[0] : quantile(F, 1e-14);
		double hi = (sup != null && !Double.isInfinite(sup[1])) ? sup[1] : quantile(F, 0.99999999999999);
		return new double[] { lo, hi };
	}
	// abscissae, Kronrod weights and Gauss weights of all cells, 15 per cell
	private static double[][] tensorDim(List<double[]> cells) {
		// Flat arrays with 15 entries per cell in cell order: abscissae, and the Kronrod and Gauss
		// weights scaled by half the cell width. For 4 cells each array has 60 entries.
		int m = cells.size() * 15;
		double[] x = new double[m], wk = new double[m], wg = new double[m];
		for (int c = 0; c < cells.size(); c++) {
			double a = cells.get(c)[0], b = cells.get(c)[1];
			double half = 0.5 * (b - a);
			double[] nd = GaussKronrod.nodes(a, b);
			for (int j = 0; j < 15; j++) {
				x[c * 15 + j] = nd[j];
				wk[c * 15 + j] = half * GaussKronrod.WK[j];
				wg[c * 15 + j] = half * GaussKronrod.WG[j];
			}
		}
		return new double[][] { x, wk, wg };
	}
	/**
	 * Logs the pair, the elapsed milliseconds and the reason, and returns false so callers can
	 * return it directly.
	 */
	private static boolean abandon(Group g, long tStart, String why) {
		long ms = (System.nanoTime() - tStart) / 1000000L;
		RouteLedger.decision("PivotGaussian pair (" + g.pivot.getConnNodeId() + ", "
				+ (g.pivot2 == null ? "?" : g.pivot2.getConnNodeId()) + ") abandoned after " + ms + " ms: " + why);
		return false;
	}
	// Two pivots: scans locate the joint bulk, then a tensor Gauss-Kronrod
	// grid is refined per axis until mass and first moments agree
	private static boolean integrate2(ForwardSampler fs, Group g, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv, ExtendedBN ebn, Model model, int nodesInScope) throws Exception {
		// Both pivots' parents are constants, checked in build, so both priors are fixed
		// densities.
		double[] pa = pivotParams(g, consts);
		double[] pa2 = new double[g.ppe2.length];
		for (int j = 0; j < pa2.length; j++)
			pa2[j] = g.ppe2[j].evalScalar(consts);
		int nl = g.latent.size();
		int m = g.gauss.size();
		long tStart = System.nanoTime();
		// A null deadline means RouteCost declined the estimated cost, and the pair is dropped
		// before any evaluation.
		RouteCost.Deadline deadline = RouteCost.admit("PivotGaussian", ebn, model, nodesInScope,
				RouteCost.pivotPair(m, nl), "two pivots over " + m + " Gaussian members, " + nl + " latent",
				RouteCost.samplerUsPerParticleNode(m));
		if (deadline == null)
			return false;
		// Each pivot's prior box must be non-empty before anything is scanned.
		double[] r1 = range(g.pfam, pa);
		double[] r2 = range(g.pfam2, pa2);
		if (!(r1[1] > r1[0] && r2[1] > r2[0]))
			return abandon(g, tStart, "a pivot's prior has no bulk to scan");
		// Runs before the scans, so every later at call can reuse cached affine coefficients.
		cacheAffine(g, consts, r1, r2);
		long tScan = System.nanoTime();
		DoubleUnaryOperator F1 = x -> ForwardSampler.familyCdf(g.pfam, pa, x);
		DoubleUnaryOperator F2 = x -> ForwardSampler.familyCdf(g.pfam2, pa2, x);
		// A 24 by 24 scan for up to 3 rounds, in mode 0, not memoised; the first round sits at
		// prior quantile levels on both axes.
		int M = 24;
		double a1 = r1[0], b1 = r1[1], a2 = r2[0], b2 = r2[1];
		double f1lo = F1.applyAsDouble(a1), f1hi = F1.applyAsDouble(b1);
		double f2lo = F2.applyAsDouble(a2), f2hi = F2.applyAsDouble(b2);
		for (int round = 0; round < 3; round++) {
			deadline.check("in the scans");
			double[] xs1 = new double[M], xs2 = new double[M];
			for (int i = 0; i < M; i++) {
				if (round == 0) {
					xs1[i] = GateAlgebra.bisect(F1, f1lo + (f1hi - f1lo) * (i + 0.5) / M, a1, b1);
					xs2[i] = GateAlgebra.bisect(F2, f2lo + (f2hi - f2lo) * (i + 0.5) / M, a2, b2);
				} else {
					xs1[i] = a1 + (b1 - a1) * (i + 0.5) / M;
					xs2[i] = a2 + (b2 - a2) * (i + 0.5) / M;
				}
			}
			double[][] lw = new double[M][M];
			double best = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < M; i++)
				for (int j = 0; j < M; j++) {
					lw[i][j] = at(fs, g, xs1[i], xs2[j], pa2, 0, consts, contEv, pa).logw;
					if (lw[i][j] > best)
						best = lw[i][j];
				}
			if (Double.isInfinite(best))
				return abandon(g, tStart, "every point of the scan or grid had zero weight");
			int i0 = M, i1 = -1, j0 = M, j1 = -1, hits = 0;
			for (int i = 0; i < M; i++)
				for (int j = 0; j < M; j++)
					if (lw[i][j] > best - 60) {
						i0 = Math.min(i0, i);
						i1 = Math.max(i1, i);
						j0 = Math.min(j0, j);
						j1 = Math.max(j1, j);
						hits++;
					}
			// The first round has to find at least 4 of its 576 points within 60 log units of the
			// peak.
			if (round == 0 && hits < 4)
				return abandon(g, tStart, "the bulk did not show on four points of the first scan");
			double na1 = i0 == 0 ? a1 : xs1[i0 - 1];
			double nb1 = i1 == M - 1 ? b1 : xs1[i1 + 1];
			double na2 = j0 == 0 ? a2 : xs2[j0 - 1];
			double nb2 = j1 == M - 1 ? b2 : xs2[j1 + 1];
			// Narrowing ends when the bulk covers at least half of each axis, but only after the
			// first round, so at least two rounds run before that.
			boolean resolved = i1 - i0 >= M / 2 && j1 - j0 >= M / 2;
			a1 = na1;
			b1 = nb1;
			a2 = na2;
			b2 = nb2;
			if (resolved && round > 0)
				break;
		}
		if (!(b1 > a1 && b2 > a2))
			return abandon(g, tStart, "the scans closed the box");
		long tGrid = System.nanoTime();
		int evals = 0;
		List<double[]> cells1 = new ArrayList<>(), cells2 = new ArrayList<>();
		// Four equal cells per axis to start; later passes split cells per axis and the grid stays
		// a tensor product.
		for (int c = 0; c < 4; c++) {
			cells1.add(new double[] { a1 + (b1 - a1) * c / 4.0, a1 + (b1 - a1) * (c + 1) / 4.0 });
			cells2.add(new double[] { a2 + (b2 - a2) * c / 4.0, a2 + (b2 - a2) * (c + 1) / 4.0 });
		}
		int NF = 3 + nl; // mass, both pivot moments, latent mean moments
		// Keys mix the two abscissae's bit patterns; a stored entry is reused unless it has a
		// finite weight and no mean.
		Map<Long, At> memo = new HashMap<>();
		for (int iter = 0; iter < 30; iter++) {
			deadline.check("in the grid (pass " + (iter + 1) + ")");
			double[][] d1 = tensorDim(cells1), d2 = tensorDim(cells2);
			double[] x1 = d1[0], wk1 = d1[1], wg1 = d1[2];
			double[] x2 = d2[0], wk2 = d2[1], wg2 = d2[2];
			int n1 = x1.length, n2 = x2.length;
			// Checked before any evaluation: 13 cells per axis give 195 x 195 = 38025 nodes and
			// pass, while 14 give 210 x 210 = 44100 and abandon.
			if ((long) n1 * n2 > MAX_POINTS_2D)
				return abandon(g, tStart, "the grid exceeded its point limit");
			At[] ats = new At[n1 * n2];
			double best = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n1; i++)
				for (int j = 0; j < n2; j++) {
					long key = Double.doubleToLongBits(x1[i]) * 31L + Double.doubleToLongBits(x2[j]);
					At r = memo.get(key);
					if (r == null || r.mean == null && !Double.isInfinite(r.logw)) {
						r = at(fs, g, x1[i], x2[j], pa2, 1, consts, contEv, pa);
						memo.put(key, r);
						evals++;
					}
					ats[i * n2 + j] = r;
					if (r.logw > best)
						best = r.logw;
				}
			if (Double.isInfinite(best))
				return abandon(g, tStart, "every point of the scan or grid had zero weight");
			// per-axis partial sums: row[f][i] integrates over the second
			// pivot, col[f][j] over the first
			double[][] row = new double[NF][n1], col = new double[NF][n2];
			double[] fv = new double[NF];
			for (int i = 0; i < n1; i++)
				for (int j = 0; j < n2; j++) {
					At r = ats[i * n2 + j];
					// Weights are shifted by this pass's best log weight; a zero weight adds
					// nothing to any sum.
					double e = Double.isInfinite(r.logw) ? 0.0 : Math.exp(r.logw - best);
					if (e == 0.0)
						continue;
					fv[0] = 1.0;
					fv[1] = x1[i];
					fv[2] = x2[j];
					for (int k = 0; k < nl; k++)
						fv[3 + k] = (r.mean == null) ? 0.0 : r.mean[k];
					// row[f][i] holds the Kronrod integral over the second pivot at first-pivot
					// node i, and col[f][j] holds the same over the first pivot.
					double rw = wk2[j] * e, cw = wk1[i] * e;
					for (int f = 0; f < NF; f++) {
						row[f][i] += rw * fv[f];
						col[f][j] += cw * fv[f];
					}
				}
			// Summing row with the first axis's Kronrod weights gives the full tensor integrals;
			// mom[0] is the mass Z1.
			double[] mom = new double[NF];
			for (int i = 0; i < n1; i++)
				for (int f = 0; f < NF; f++)
					mom[f] += wk1[i] * row[f][i];
			double Z1 = mom[0];
			if (!(Z1 > 0))
				return abandon(g, tStart, "the grid's mass is zero");
			double[] scale = new double[NF];
			for (int f = 1; f < NF; f++) {
				mom[f] /= Z1;
				scale[f] = (f == 1) ? b1 - a1 : (f == 2) ? b2 - a2 : Math.max(Math.abs(mom[f]), 1e-300);
			}
			boolean any = false;
			boolean[] split1 = new boolean[cells1.size()], split2 = new boolean[cells2.size()];
			// For each axis, a cell's Kronrod-minus-Gauss difference is taken along that axis with
			// the other axis fully Kronrod-integrated. Cells are split independently per axis with
			// the same error rule as integrate.
			for (int h = 0; h < 2; h++) {
				List<double[]> cells = h == 0 ? cells1 : cells2;
				double[] wk = h == 0 ? wk1 : wk2, wg = h == 0 ? wg1 : wg2;
				double[][] sums = h == 0 ? row : col;
				boolean[] split = h == 0 ? split1 : split2;
				double[] dlt = new double[NF];
				for (int c = 0; c < cells.size(); c++) {
					Arrays.fill(dlt, 0.0);
					for (int k = c * 15; k < c * 15 + 15; k++) {
						double dw = wk[k] - wg[k];
						for (int f = 0; f < NF; f++)
							dlt[f] += dw * sums[f][k];
					}
					double err = Math.abs(dlt[0]) / Z1;
					for (int f = 1; f < NF; f++)
						err = Math.max(err, Math.abs(dlt[f] - mom[f] * dlt[0]) / (Z1 * scale[f]));
					if (est(err) > AGREE) {
						split[c] = true;
						any = true;
					}
				}
			}
			// Accepted pass: weights are tensor Kronrod products over Z1, and dens1 and dens2 are
			// the pivots' marginal densities at their abscissae, each from a Kronrod sum over the
			// other axis.
			if (!any) {
				g.cells = cells1;
				g.cells2 = cells2;
				g.x1 = x1;
				g.x2 = x2;
				g.wk1 = wk1;
				g.wk2 = wk2;
				g.n1 = n1;
				g.n2 = n2;
				g.ref = best;
				g.Z = Z1;
				g.logZ = best + Math.log(Z1);
				long tNodes = System.nanoTime();
				int K = n1 * n2;
				g.w = new double[K];
				g.mu = new double[K][];
				g.covDiag = new double[K][];
				g.cov = null;
				g.dens1 = new double[n1];
				g.dens2 = new double[n2];
				double wmax = 0;
				for (int i = 0; i < n1; i++)
					for (int j = 0; j < n2; j++) {
						At r = ats[i * n2 + j];
						double e = Double.isInfinite(r.logw) ? 0.0 : Math.exp(r.logw - best);
						int k = i * n2 + j;
						// k = i*n2 + j flattens the grid row by row; k / n2 and k % n2 recover i
						// and j.
						g.w[k] = wk1[i] * wk2[j] * e / Z1;
						g.mu[k] = (r.mean == null) ? new double[nl] : r.mean;
						g.dens1[i] += wk2[j] * e / Z1;
						g.dens2[j] += wk1[i] * e / Z1;
						wmax = Math.max(wmax, g.w[k]);
					}
				// latent variances only at nodes that carry weight
				for (int k = 0; k < K; k++) {
					double[] cd = new double[nl];
					// Only nodes above 1e-10 of the largest weight get a mode-2 evaluation for
					// their latent variances. The rest are zeroed with NaN variances and the
					// weights are renormalised to sum to 1, so mixtures and draws never use an
					// unevaluated node.
					if (g.w[k] > 1e-10 * wmax) {
						deadline.check("at the accepted nodes");
						At r = at(fs, g, x1[k / n2], x2[k % n2], pa2, 2, consts, contEv, pa);
						if (r.cov == null)
							return abandon(g, tStart, "a latent covariance was not positive at an accepted node");
						for (int u = 0; u < nl; u++)
							cd[u] = r.cov[u][u];
					} else {
						Arrays.fill(cd, Double.NaN);
						g.w[k] = 0.0;
					}
					g.covDiag[k] = cd;
				}
				double sw = 0;
				for (double v : g.w)
					sw += v;
				for (int k = 0; k < K; k++)
					g.w[k] /= sw;
				Logger.logIfDebug("pivot pair for " + ebn.getName().getShortDescription() + ": grid " + n1
						+ " x " + n2 + " after " + (iter + 1) + " passes, " + evals + " solves; scans "
						+ (tGrid - tScan) / 1000000L + " ms, grid " + (tNodes - tGrid) / 1000000L
						+ " ms, nodes " + (System.nanoTime() - tNodes) / 1000000L + " ms; log evidence "
						+ g.logZ);
				return true;
			}
			List<double[]> n1c = new ArrayList<>(), n2c = new ArrayList<>();
			// Split cells are halved at their midpoints; unsplit cells keep their bounds, so their
			// nodes hit the memo on the next pass.
			for (int c = 0; c < cells1.size(); c++) {
				double[] cl = cells1.get(c);
				if (split1[c]) {
					double mid = 0.5 * (cl[0] + cl[1]);
					n1c.add(new double[] { cl[0], mid });
					n1c.add(new double[] { mid, cl[1] });
				} else
					n1c.add(cl);
			}
			for (int c = 0; c < cells2.size(); c++) {
				double[] cl = cells2.get(c);
				if (split2[c]) {
					double mid = 0.5 * (cl[0] + cl[1]);
					n2c.add(new double[] { cl[0], mid });
					n2c.add(new double[] { mid, cl[1] });
				} else
					n2c.add(cl);
			}
			cells1 = n1c;
			cells2 = n2c;
		}
		return abandon(g, tStart, "the grid did not converge in 30 passes");
	}
	/**
	 * A marginal law from cell-wise densities at the Kronrod nodes: the cdf is
	 * accumulated by partial Kronrod integrals, the cell edges get their
	 * density from edgeDens.
	 */
	private static ExactTransforms.LawSummary marginalLaw(List<double[]> cells, double[] x,
			double[] dens, DoubleUnaryOperator edgeDens) {
		// The law has 16 points per cell (left edge plus 15 nodes) and one final right edge: 65
		// points for 4 cells. Node cdf values are run plus the partial Kronrod integral up to that
		// node.
		int C = cells.size();
		List<Double> xl = new ArrayList<>(), Fl = new ArrayList<>(), fl = new ArrayList<>();
		double run = 0;
		for (int c = 0; c < C; c++) {
			double a = cells.get(c)[0], b = cells.get(c)[1];
			double[] e = new double[15];
			for (int j = 0; j < 15; j++)
				e[j] = dens[c * 15 + j];
			xl.add(a);
			Fl.add(run);
			// Cell edges are not quadrature nodes, so their density comes from edgeDens.
			fl.add(edgeDens.applyAsDouble(a));
			double[] part = GaussKronrod.partial(a, b, e);
			for (int j = 0; j < 15; j++) {
				xl.add(x[c * 15 + j]);
				Fl.add(run + part[j]);
				fl.add(e[j]);
			}
			run += GaussKronrod.integrate(a, b, e)[0];
		}
		double bEnd = cells.get(C - 1)[1];
		xl.add(bEnd);
		Fl.add(run);
		fl.add(edgeDens.applyAsDouble(bEnd));
		int N = xl.size();
		double[] xx = new double[N], F = new double[N], f = new double[N];
		double mono = 0;
		// cdf values are divided by the total, capped at 1 and carried forward as a running
		// maximum, so small quadrature wiggles cannot make the cdf decrease; the density is
		// divided by the same total.
		for (int i = 0; i < N; i++) {
			xx[i] = xl.get(i);
			// normalised and forced monotone
			mono = Math.max(mono, Math.min(1.0, Fl.get(i) / run));
			F[i] = mono;
			f[i] = fl.get(i) / run;
		}
		// The last point is forced to 1 so that the quantile function covers all of (0, 1).
		F[N - 1] = 1.0;
		return new ExactTransforms.LawSummary(xx, F, f);
	}
	/**
	 * Posterior variance of latent u at node k.
	 */
	private static double varAt(Group g, int k, int u) {
		// A single-pivot group keeps flattened full covariances (row-major, nl by nl), and a pair
		// keeps only the diagonals in covDiag.
		int nl = g.latent.size();
		return g.cov != null ? g.cov[k][u * nl + u] : g.covDiag[k][u];
	}
	/**
	 * Whether the log weights rise to their maximum and fall after it, within
	 * tolerance; steps from or onto zero density are allowed.
	 */
	private static boolean unimodal(double[] lw) {
		// im is the first index of the maximum. Before it each step may not drop by more than
		// AGREE relative unless it comes from -infinity; after it each step may not rise unless
		// either side is -infinity. [-inf, -5, -1, -3, -inf] passes; [-1, -5, -2] fails at -2.
		int im = 0;
		for (int i = 1; i < lw.length; i++)
			if (lw[i] > lw[im])
				im = i;
		for (int i = 1; i <= im; i++)
			if (!(Double.isInfinite(lw[i - 1]) && lw[i - 1] < 0) && lw[i] < lw[i - 1] - AGREE * (1 + Math.abs(lw[i - 1])))
				return false;
		for (int i = im + 1; i < lw.length; i++)
			if (!(Double.isInfinite(lw[i]) && lw[i] < 0) && lw[i] > lw[i - 1] + AGREE * (1 + Math.abs(lw[i - 1])) &&
					!Double.isInfinite(lw[i - 1]))
				return false;
		return true;
	}
	// the level-u quantile of cdf F, bracketing outward from [-1, 1]
	private static double quantile(DoubleUnaryOperator F, double u) {
		// The bracket is doubled outward from [-1, 1], up to 2000 times per side, until F(lo) <= u
		// <= F(hi), and then bisected. For u = 1e-14 on a standard Normal, lo goes -2, -4, -8,
		// where the cdf is about 6e-16, and bisection runs on [-8, 1].
		double lo = -1, hi = 1;
		for (int g = 0; g < 2000 && F.applyAsDouble(lo) > u; g++)
			lo *= 2;
		for (int g = 0; g < 2000 && F.applyAsDouble(hi) < u; g++)
			hi *= 2;
		return GateAlgebra.bisect(F, u, lo, hi);
	}
	/**
	 * Exact state probabilities of a Comparative reader whose sides are
	 * latents of the groups or constants.
	 */
	private static double[] reader(ExtendedNode r, List<ExtendedNode> rps, List<Group> groups,
			Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv) {
		// pGreater is P(lhs > rhs). Each side resolves to a group latent or a constant; two
		// constants refuse, because there is nothing to integrate.
		GateAlgebra.Cmp cmp = GateAlgebra.parseCmp(comparative(r));
		if (cmp == null)
			return null;
		Object[] L = side(cmp.lhs, rps, groups, consts, contEv);
		Object[] R = side(cmp.rhs, rps, groups, consts, contEv);
		if (L == null || R == null)
			return null;
		double pGreater = 0;
		{
			Group gl = (Group) L[0], gr = (Group) R[0];
			int il = (int) L[1], ir = (int) R[1];
			double cl = (double) L[2], cr = (double) R[2];
			if (gl == null && gr == null)
				return null;
			// Both sides in one group: at each node lhs - rhs is Normal with mean mu_l - mu_r and
			// variance var_l + var_r - 2 cov_lr. Only single-pivot groups keep the full
			// covariance, so a pair group refuses here.
			if (gl != null && gr != null && gl == gr) {
				// both sides in one group: the difference per node uses the full covariance
				int nl = gl.latent.size();
				if (gl.cov == null)
					return null;
				for (int k = 0; k < gl.w.length; k++) {
					double m = gl.mu[k][il] - gl.mu[k][ir];
					double v = gl.cov[k][il * nl + il] + gl.cov[k][ir * nl + ir] - 2 * gl.cov[k][il * nl + ir];
					if (!(v > 0))
						return null;
					pGreater += gl.w[k] * Probability.normal(m / Math.sqrt(v));
				}
			} else if (gl != null && gr != null) {
				// independent groups: per node pair means subtract, variances add
				for (int i = 0; i < gl.w.length; i++) {
					if (!(gl.w[i] > 1e-300))
						continue;
					double mi = gl.mu[i][il], vi = varAt(gl, i, il);
					double s = 0;
					for (int j = 0; j < gr.w.length; j++) {
						if (!(gr.w[j] > 1e-300))
							continue;
						double v = vi + varAt(gr, j, ir);
						s += gr.w[j] * Probability.normal((mi - gr.mu[j][ir]) / Math.sqrt(v));
					}
					pGreater += gl.w[i] * s;
				}
			} else {
				// one side a constant (possibly an observed leaf's value)
				Group g = gl != null ? gl : gr;
				// With the group on the right, sign = -1 turns mu - c into c - mu, so the sum is
				// P(c > X). For a node with mean 2 and variance 1 against a constant 1 on the
				// right, the term is Phi(-1), about 0.16.
				int ix = gl != null ? il : ir;
				double sign = gl != null ? 1 : -1, c = gl != null ? cr : cl;
				for (int k = 0; k < g.w.length; k++) {
					if (!(g.w[k] > 0))
						continue;
					double m = sign * (g.mu[k][ix] - c);
					pGreater += g.w[k] * Probability.normal(m / Math.sqrt(varAt(g, k, ix)));
				}
			}
			// Quadrature rounding can push the sum slightly outside [0, 1], so it is clamped.
			pGreater = Math.max(0, Math.min(1, pGreater));
		}
		// An operator that starts with ">" takes pGreater as the yes probability; every other
		// operator takes its complement.
		boolean gt = cmp.op.startsWith(">");
		double pYes = gt ? pGreater : 1 - pGreater;
		// Only the yes and no states receive mass; each must be found on the reader and they must
		// differ, otherwise the reader refuses.
		double[] out = new double[r.getExtendedStates().size()];
		int iy = GateAlgebra.stateIndex(r, cmp.yes), in = GateAlgebra.stateIndex(r, cmp.no);
		if (iy < 0 || in < 0 || iy == in)
			return null;
		out[iy] += pYes;
		out[in] += 1 - pYes;
		return out;
	}
	// side -> { group or null, latent index (-1 for a constant), constant value (0.0 for a latent) }
	private static Object[] side(GateAlgebra.Ast a, List<ExtendedNode> rps, List<Group> groups,
			Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv) {
		// op 0 is a numeric literal and op 1 an identifier; every other expression form refuses.
		if (a.op == 0)
			return new Object[] { null, -1, a.num };
		if (a.op != 1)
			return null;
		// Identifiers match the reader's parents by connection id. Constants and observed values
		// become constant sides, latents return their group and index, and a pivot or inverted
		// root matches no latent and refuses.
		for (ExtendedNode p : rps) {
			if (!p.getConnNodeId().equals(a.id))
				continue;
			if (consts.containsKey(p))
				return new Object[] { null, -1, consts.get(p) };
			if (contEv.containsKey(p))
				return new Object[] { null, -1, contEv.get(p) };
			for (Group g : groups) {
				int i = g.latent.indexOf(p);
				if (i >= 0)
					return new Object[] { g, i, 0.0 };
			}
			return null;
		}
		return null;
	}
	/**
	 * Writes the group's marginals: the pivot law, the latent mixtures, the
	 * inverted roots by transformation of the pivot law, and the observed
	 * leaves as atoms.
	 */
	private static void write(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			ForwardSampler fs, Group g, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv, int n)
			throws Exception {
		// Pairs go through writePivotPair and writeLatent and skip the single-pivot pivot law and
		// the inverted tier.
		double[] pa = pivotParams(g, consts);
		if (g.pivot2 != null) {
			writePivotPair(pp, model, ebn, scenario, si, fs, g, consts, contEv, pa);
			writeLatent(pp, model, ebn, scenario, si, g, consts, contEv, n);
			return;
		}
		// The pivot law follows marginalLaw's layout, but the edge densities come from atc at each
		// cell edge and at g.b, normalised by ref and Z.
		int C = g.cells.size();
		List<Double> xl = new ArrayList<>(), Fl = new ArrayList<>(), fl = new ArrayList<>();
		double run = 0;
		for (int c = 0; c < C; c++) {
			double a = g.cells.get(c)[0], b = g.cells.get(c)[1];
			double[] e = new double[15];
			for (int j = 0; j < 15; j++)
				e[j] = g.dens[c * 15 + j];
			At ra = atc(fs, g, a, consts, contEv, pa);
			xl.add(a);
			Fl.add(run);
			fl.add(Double.isInfinite(ra.logw) ? 0.0 : Math.exp(ra.logw - g.ref) / g.Z);
			double[] part = GaussKronrod.partial(a, b, e);
			for (int j = 0; j < 15; j++) {
				xl.add(g.p[c * 15 + j]);
				Fl.add(run + part[j]);
				fl.add(e[j]);
			}
			run += GaussKronrod.integrate(a, b, e)[0];
		}
		At rb = atc(fs, g, g.b, consts, contEv, pa);
		xl.add(g.b);
		Fl.add(1.0);
		fl.add(Double.isInfinite(rb.logw) ? 0.0 : Math.exp(rb.logw - g.ref) / g.Z);
		int N = xl.size();
		double[] x = new double[N], F = new double[N], f = new double[N];
		double mono = 0;
		for (int i = 0; i < N; i++) {
			x[i] = xl.get(i);
			mono = Math.max(mono, Math.min(1.0, Fl.get(i) / run));
			F[i] = mono;
			f[i] = fl.get(i) / run;
		}
		F[N - 1] = 1.0;
		ExactTransforms.LawSummary pl = new ExactTransforms.LawSummary(x, F, f);
		// Pivot mean and variance come from the node weights, not from the interpolated law; the
		// variance is floored at 0 against rounding.
		double pm = 0, pm2 = 0;
		for (int k = 0; k < g.w.length; k++) {
			pm += g.w[k] * g.p[k];
			pm2 += g.w[k] * g.p[k] * g.p[k];
		}
		pl.mean = pm;
		pl.var = Math.max(0, pm2 - pm * pm);
		g.law = pl;
		// Each node is marked exact before its law is written, for every node this route writes.
		model.putParticleNodeExact(ebn.getId(), si, g.pivot.getId(), "pivot-gaussian", "PivotGaussian");
		pp.writeLawMarginal(ebn, g.pivot, si, pl, scenario);
		writeLatent(pp, model, ebn, scenario, si, g, consts, contEv, n);
		for (int q = 0; q < g.invX.size(); q++) {
			int qq = q;
			// the inverted root as a monotone function of the pivot
			double[] y = new double[N], dy = new double[N];
			// The inverted root is evaluated at every point of the pivot law, and its slope by a
			// central difference with step 1e-7 (1 + |x|).
			for (int i = 0; i < N; i++) {
				y[i] = inverted(g, q, x[i], consts, contEv);
				double e = 1e-7 * (1 + Math.abs(x[i]));
				dy[i] = (inverted(g, q, x[i] + e, consts, contEv) - inverted(g, q, x[i] - e, consts, contEv))
						/ (2 * e);
			}
			// The root must move strictly in one direction across all points, otherwise the write
			// throws and solve reports failure.
			boolean up = y[N - 1] > y[0];
			for (int i = 1; i < N; i++)
				if (up ? !(y[i] > y[i - 1]) : !(y[i] < y[i - 1]))
					throw new IllegalStateException("inverted root not monotone");
			// A decreasing map reverses the point order and uses 1 - F. For y = (10 - p)/3, P(Y <=
			// y) = P(p >= 10 - 3y) = 1 - F(p).
			double[] yx = new double[N], yF = new double[N], yf = new double[N];
			for (int i = 0; i < N; i++) {
				int k = up ? i : N - 1 - i;
				yx[i] = y[k];
				yF[i] = up ? F[k] : 1 - F[k];
				// Change of variables: the root's density is the pivot density divided by |dy/dp|
				// at the same point.
				yf[i] = f[k] / Math.abs(dy[k]);
			}
			// A running maximum keeps the transformed cdf non-decreasing, since 1 - F of the
			// capped pivot cdf can jitter.
			for (int i = 1; i < N; i++)
				yF[i] = Math.max(yF[i], yF[i - 1]);
			ExactTransforms.LawSummary L = new ExactTransforms.LawSummary(yx, yF, yf);
			boolean upF = up;
			// Quantiles go through the pivot law and the exact inversion, instead of interpolating
			// the transformed table.
			L.quantileFn = u -> {
				try {
					return inverted(g, qq, pl.quantile(upF ? u : 1 - u), consts, contEv);
				} catch (Exception e1) {
					return Double.NaN;
				}
			};
			// Moments come from the solved root values stored at each node, weighted by the node
			// weights.
			double m = 0, m2 = 0;
			for (int k = 0; k < g.w.length; k++) {
				double xv0 = g.xsAt[k][q];
				m += g.w[k] * xv0;
				m2 += g.w[k] * xv0 * xv0;
			}
			L.mean = m;
			L.var = Math.max(0, m2 - m * m);
			model.putParticleNodeExact(ebn.getId(), si, g.invX.get(q).getId(), "pivot-gaussian", "PivotGaussian");
			pp.writeLawMarginal(ebn, g.invX.get(q), si, L, scenario);
			// The observed leaf of an inverted root is written as an atom of its observed value.
			atom(pp, model, ebn, scenario, si, g.invO.get(q), contEv.get(g.invO.get(q)), n);
		}
	}
	/**
	 * Writes both pivots' marginal laws of a pair group, and keeps them in law and law2.
	 */
	private static void writePivotPair(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			ForwardSampler fs, Group g, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv, double[] pa)
			throws Exception {
		double[] pa2 = new double[g.ppe2.length];
		for (int j = 0; j < pa2.length; j++)
			pa2[j] = g.ppe2[j].evalScalar(consts);
		for (int h = 0; h < 2; h++) {
			int hh = h;
			// a pivot's marginal density at a cell edge, integrating the other pivot
			DoubleUnaryOperator edge = v1 -> {
				try {
					double s = 0;
					double[] ox = hh == 0 ? g.x2 : g.x1;
					double[] ow = hh == 0 ? g.wk2 : g.wk1;
					for (int j1 = 0; j1 < ox.length; j1++) {
						At r = hh == 0 ? at(fs, g, v1, ox[j1], pa2, 0, consts, contEv, pa)
								: at(fs, g, ox[j1], v1, pa2, 0, consts, contEv, pa);
						if (!Double.isInfinite(r.logw))
							s += ow[j1] * Math.exp(r.logw - g.ref);
					}
					return s / g.Z;
				} catch (Exception e) {
					return 0.0;
				}
			};
			// Edge h takes the first pivot's cells, abscissae and marginal densities when h is 0
			// and the second's when it is 1.
			ExactTransforms.LawSummary L = marginalLaw(h == 0 ? g.cells : g.cells2, h == 0 ? g.x1 : g.x2,
					h == 0 ? g.dens1 : g.dens2, edge);
			// The pivot's moments come from the pruned, renormalised grid weights.
			double m = 0, m2 = 0;
			for (int k = 0; k < g.w.length; k++) {
				double v = h == 0 ? g.x1[k / g.n2] : g.x2[k % g.n2];
				m += g.w[k] * v;
				m2 += g.w[k] * v * v;
			}
			L.mean = m;
			L.var = Math.max(0, m2 - m * m);
			ExtendedNode node = h == 0 ? g.pivot : g.pivot2;
			if (h == 0)
				g.law = L;
			else
				g.law2 = L;
			model.putParticleNodeExact(ebn.getId(), si, node.getId(), "pivot-gaussian", "PivotGaussian");
			pp.writeLawMarginal(ebn, node, si, L, scenario);
		}
	}
	/**
	 * Writes every latent as a Normal mixture law, attaches the mixture's exact form to the stored
	 * marginal, and writes observed members as atoms.
	 */
	private static void writeLatent(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			Group g, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv, int n) throws Exception {
		int nl = g.latent.size();
		double wmax = 0;
		for (double v : g.w)
			wmax = Math.max(wmax, v);
		// Nodes at or below 1e-10 of the heaviest weight are left out of every latent mixture.
		double wcut = 1e-10 * wmax;
		List<Callable<Object[]>> tasks = new ArrayList<>();
		for (int k0 = 0; k0 < nl; k0++) {
			int k = k0;
			tasks.add((Callable<Object[]>) () -> latentLaw(g, k, wcut));
		}
		// One task per latent; each result is read back by its latent index k.
		List<Object[]> laws = NuisanceGridExact.parallel(tasks);
		for (int k = 0; k < nl; k++) {
			ExtendedNode node = g.latent.get(k);
			Object[] L0 = laws.get(k);
			ExactTransforms.LawSummary L = (ExactTransforms.LawSummary) L0[0];
			Mixture mix = (Mixture) L0[1];
			model.putParticleNodeExact(ebn.getId(), si, node.getId(), "pivot-gaussian", "PivotGaussian");
			// The law is written with the extra flag false, and the exact mixture form is set on
			// the marginal item for scenario index si.
			pp.writeLawMarginal(ebn, node, si, L, scenario, false);
			model.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(ebn, node)
					.getMarginalDataItemAtIndex(si).setExactForm(mix.toExactForm(true));
		}
		// Observed Normal members get an atom of their value.
		for (ExtendedNode o : g.observed)
			atom(pp, model, ebn, scenario, si, o, contEv.get(o), n);
	}
	/**
	 * Merges mixture components { w, mean, sd } into bins of mean (sd/50)
	 * and log sd (0.02), moment-matched, when there are at least 64.
	 */
	static double[][] mergeForSummary(double[][] cs, double sd) {
		// Fewer than 64 components, or a spread that is not positive, returns the input as it is.
		if (cs.length < 64 || !(sd > 0))
			return cs;
		// Mean bins are sd/50 wide and log sd bins 0.02. With sd = 1, means 0.10 and 0.105 both
		// round to bin 5 and merge when their sds fall in the same log bin.
		double dm = sd / 50.0;
		LinkedHashMap<Long, double[]> cells = new LinkedHashMap<>();
		for (double[] c : cs) {
			// Two bin indices are combined into one long key; LinkedHashMap keeps the order in
			// which bins first appear.
			long km = Math.round(c[1] / dm);
			long ks = Math.round(Math.log(c[2]) / 0.02);
			long key = km * 1000003L + ks;
			double[] acc = cells.get(key);
			if (acc == null) {
				acc = new double[3];
				cells.put(key, acc);
			}
			// Each bin accumulates its weight, weighted mean and weighted second moment sd^2 +
			// mean^2; the output Normal matches these, with its variance floored at 1e-300.
			acc[0] += c[0];
			acc[1] += c[0] * c[1];
			acc[2] += c[0] * (c[2] * c[2] + c[1] * c[1]);
		}
		double[][] out = new double[cells.size()][];
		int i = 0;
		for (double[] a : cells.values()) {
			double w = a[0];
			double mu = a[1] / w;
			double v = Math.max(a[2] / w - mu * mu, 1e-300);
			out[i++] = new double[] { w, mu, Math.sqrt(v) };
		}
		return out;
	}
	// { law summary, Normal mixture } of latent k over the nodes above wcut
	private static Object[] latentLaw(Group g, int k, double wcut) {
		// Returns the interpolated law together with an exact Normal mixture, both over nodes with
		// weight above wcut.
		int K = g.w.length;
		double m = 0, m2 = 0;
		List<double[]> comp = new ArrayList<>();
		// Moments use every node above the cut; only nodes with positive variance become mixture
		// components.
		for (int i = 0; i < K; i++) {
			if (!(g.w[i] > wcut))
				continue;
			double mu = g.mu[i][k];
			double var = varAt(g, i, k);
			m += g.w[i] * mu;
			// Each node adds var + mu^2 to the second moment, so the variance includes both the
			// spread within nodes and the spread of their means.
			m2 += g.w[i] * (var + mu * mu);
			if (var > 0)
				comp.add(new double[] { g.w[i], mu, Math.sqrt(var) });
		}
		// Component weights and moments are divided by the components' total weight, so they
		// describe a distribution that sums to 1.
		double sw = 0;
		for (double[] c : comp)
			sw += c[0];
		for (double[] c : comp)
			c[0] /= sw;
		m /= sw;
		m2 /= sw;
		double[][] cs = comp.toArray(new double[0][]);
		double var = Math.max(0, m2 - m * m);
		double sd = Math.sqrt(var);
		// The merged set only feeds the cdf and pdf used to build the law; the exact mixture below
		// keeps every unmerged component.
		double[][] cm = MERGE ? mergeForSummary(cs, sd) : cs;
		DoubleUnaryOperator cdf = v -> {
			double s = 0;
			for (double[] c1 : cm)
				s += c1[0] * Probability.normal((v - c1[1]) / c1[2]);
			return s;
		};
		DoubleUnaryOperator pdf = v -> {
			double s = 0;
			for (double[] c1 : cm) {
				double z1 = (v - c1[1]) / c1[2];
				s += c1[0] * Math.exp(-0.5 * z1 * z1) / (c1[2] * 2.5066282746310002);
			}
			return s;
		};
		// 65 guide points from m - 12 sd to m + 12 sd in steps of 0.375 sd tell
		// HierarchicalConjugate.build where to place the law's points.
		TreeSet<Double> guides = new TreeSet<>();
		for (double z = -8.0; z <= 8.0; z += 0.25)
			guides.add(m + 1.5 * sd * z);
		ExactTransforms.LawSummary L = HierarchicalConjugate.build(cdf, pdf, guides);
		L.mean = m;
		L.var = var;
		double[] w = new double[cs.length];
		String[] fam = new String[cs.length];
		double[][] prm = new double[cs.length][];
		for (int i = 0; i < cs.length; i++) {
			w[i] = cs[i][0];
			fam[i] = "Normal";
			// Mixture components carry a mean and a variance, so the sd is squared here.
			prm[i] = new double[] { cs[i][1], cs[i][2] * cs[i][2] };
		}
		Mixture mix = new Mixture(w, fam, prm);
		mix.exactMoments = new double[] { m, var };
		return new Object[] { L, mix };
	}
	// the inverted root q at pivot value p
	private static double inverted(Group g, int q, double p, Map<ExtendedNode, Double> consts,
			Map<ExtendedNode, Double> contEv) throws Exception {
		// Solves the observed linear leaf for root q at pivot value p, with the intercept and
		// slope probes that at uses; the linearity check is left to at, which has already passed
		// at the node points.
		Map<ExtendedNode, Double> vals = new HashMap<>(consts);
		vals.put(g.pivot, p);
		ExtendedNode x = g.invX.get(q);
		vals.put(x, 0.0);
		double b0 = g.invOe.get(q).evalScalar(vals);
		vals.put(x, 1.0);
		double a1 = g.invOe.get(q).evalScalar(vals) - b0;
		return (contEv.get(g.invO.get(q)) - b0) / a1;
	}
	/**
	 * Draws the samples from the integrated groups: pivots from their laws,
	 * latents from the conditional Gaussians, constants and observations as
	 * atoms.
	 */
	static final class PGDraw implements ParticlePropagation.PendingDraw {
		/**
		 * Shared with solve's maps, so a later change to them is visible to the draw.
		 */
		final List<Group> groups;
		final Map<ExtendedNode, Double> consts;
		final Map<ExtendedNode, Double> contEv;

		PGDraw(List<Group> groups, Map<ExtendedNode, Double> consts, Map<ExtendedNode, Double> contEv) {
			this.groups = groups;
			this.consts = consts;
			this.contEv = contEv;
		}

		/**
		 * Draws n samples per node for scenario index si from the integrated groups; a throwable
		 * anywhere gives false.
		 */
		@Override
		public boolean draw(Model model, ExtendedBN ebn, int si, int n, long seed) {
			try {
				ForwardSampler fs = new ForwardSampler(1, 0L);
				// The seed is XOR-mixed with a fixed constant before seeding java.util.Random, so
				// the same seed reproduces the same draws.
				Random rng = new Random(seed ^ 0x9e3779b97f4a7c15L);
				for (Group g : groups) {
					double[] pa = PivotGaussian.pivotParams(g, consts);
					int nl = g.latent.size();
					double[] pv = new double[n];
					double[][] lv = new double[nl][n];
					double[][] xv = new double[g.invX.size()][n];
					// Pair groups draw grid nodes instead of inverting a pivot law; the arrays
					// allocated above go unused for them.
					if (g.pivot2 != null) {
						drawPair(model, ebn, si, n, rng, fs, g, pa);
						continue;
					}
					for (int s = 0; s < n; s++) {
						// Each pivot sample inverts the pivot law at a uniform level, then at
						// evaluates the full conditional Gaussian at that value without the memo.
						double p = g.law.quantile(rng.nextDouble());
						pv[s] = p;
						// A sample that lands on a zero-weight point falls back to the heaviest
						// node's posterior, so that mean and covariance are present.
						At r = PivotGaussian.at(fs, g, p, consts, contEv, pa);
						if (r.mean == null)
							r = PivotGaussian.at(fs, g, g.p[PivotGaussian.maxIndex(g.w)], consts, contEv, pa);
						double[][] L = nl > 0 ? PivotGaussian.cholesky(r.cov) : null;
						double[] z = new double[nl];
						for (int k = 0; k < nl; k++)
							z[k] = rng.nextGaussian();
						// Latents are the posterior mean plus L z with L lower-triangular and z
						// standard Normal, which gives the posterior covariance L L'.
						for (int k = 0; k < nl; k++) {
							double v = r.mean[k];
							if (L != null)
								for (int q = 0; q <= k; q++)
									v += L[k][q] * z[q];
							lv[k][s] = v;
						}
						// Inverted roots take their solved value at the sampled pivot, so the root
						// and the pivot stay consistent in each sample.
						for (int q = 0; q < g.invX.size(); q++)
							xv[q][s] = r.xs[q];
					}
					model.putParticleSampleValues(ebn.getId(), si, g.pivot.getId(), pv);
					for (int k = 0; k < nl; k++)
						model.putParticleSampleValues(ebn.getId(), si, g.latent.get(k).getId(), lv[k]);
					for (int q = 0; q < g.invX.size(); q++) {
						model.putParticleSampleValues(ebn.getId(), si, g.invX.get(q).getId(), xv[q]);
						fill(model, ebn, si, g.invO.get(q), contEv.get(g.invO.get(q)), n);
					}
					for (ExtendedNode o : g.observed)
						fill(model, ebn, si, o, contEv.get(o), n);
				}
				// Constants are filled once after all groups, with n copies of their value.
				for (Map.Entry<ExtendedNode, Double> e : consts.entrySet())
					fill(model, ebn, si, e.getKey(), e.getValue(), n);
				return true;
			} catch (Throwable t) {
				// Any failure is reported by the return value and not raised.
				return false;
			}
		}

		// pair groups: grid nodes drawn by weight, latents from the node's
		// conditional Gaussian
		private void drawPair(Model model, ExtendedBN ebn, int si, int n, Random rng, ForwardSampler fs, Group g,
				double[] pa) throws Exception {
			// The second pivot's prior parameters are evaluated from the constants, as in
			// integrate2.
			double[] pa2 = new double[g.ppe2.length];
			for (int j = 0; j < pa2.length; j++)
				pa2[j] = g.ppe2[j].evalScalar(consts);
			int nl = g.latent.size();
			int K = g.w.length;
			// Cumulative weights for inverse-cdf selection of a node; after pruning, the total is
			// about 1.
			double[] cum = new double[K];
			double run = 0;
			for (int k = 0; k < K; k++) {
				run += g.w[k];
				cum[k] = run;
			}
			double[] p1v = new double[n], p2v = new double[n];
			double[][] lv = new double[nl][n];
			Map<Integer, Object[]> cache = new HashMap<>();
			for (int s = 0; s < n; s++) {
				// binarySearch returns the index of an exact match, or -(insertion point) - 1,
				// which turns into the first cumulative value above u. For cum [0.2, 0.7, 1.0] and
				// u = 0.65 it gives -2, so k = 1.
				double u = rng.nextDouble() * run;
				int k = Arrays.binarySearch(cum, u);
				if (k < 0)
					k = -k - 1;
				if (k >= K)
					k = K - 1;
				// Row-major decoding of the flat grid index into the two pivots' abscissae.
				double p1 = g.x1[k / g.n2];
				double p2 = g.x2[k % g.n2];
				p1v[s] = p1;
				p2v[s] = p2;
				// Each drawn node's mean and Cholesky factor are computed once in mode 3 and
				// reused for every later sample at that node.
				Object[] c = cache.get(k);
				if (c == null) {
					At r = PivotGaussian.at(fs, g, p1, p2, pa2, 3, consts, contEv, pa);
					if (r.cov == null)
						throw new IllegalStateException("no posterior at a drawn node");
					c = new Object[] { r.mean, nl > 0 ? PivotGaussian.cholesky(r.cov) : null };
					cache.put(k, c);
				}
				double[] mean = (double[]) c[0];
				double[][] L = (double[][]) c[1];
				double[] z = new double[nl];
				for (int q = 0; q < nl; q++)
					z[q] = rng.nextGaussian();
				// Same construction as the single-pivot draw: mean plus lower-triangular factor
				// times standard Normals.
				for (int q = 0; q < nl; q++) {
					double v = mean[q];
					if (L != null)
						for (int t = 0; t <= q; t++)
							v += L[q][t] * z[t];
					lv[q][s] = v;
				}
			}
			model.putParticleSampleValues(ebn.getId(), si, g.pivot.getId(), p1v);
			model.putParticleSampleValues(ebn.getId(), si, g.pivot2.getId(), p2v);
			for (int q = 0; q < nl; q++)
				model.putParticleSampleValues(ebn.getId(), si, g.latent.get(q).getId(), lv[q]);
			for (ExtendedNode o : g.observed)
				fill(model, ebn, si, o, contEv.get(o), n);
		}

		/**
		 * n copies of a fixed value as the node's samples.
		 */
		private static void fill(Model model, ExtendedBN ebn, int si, ExtendedNode o, double v, int n) {
			double[] cv = new double[n];
			Arrays.fill(cv, v);
			model.putParticleSampleValues(ebn.getId(), si, o.getId(), cv);
		}
	}
	/**
	 * Index of the first largest weight; ties keep the earlier index.
	 */
	private static int maxIndex(double[] w) {
		int b = 0;
		for (int i = 1; i < w.length; i++)
			if (w[i] > w[b])
				b = i;
		return b;
	}
	/**
	 * Writes a value as an atom: the continuous marginal from n equal samples, the same samples,
	 * and the exact mark.
	 */
	private static void atom(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			ExtendedNode o, double v, int n) throws Exception {
		double[] cv = new double[n];
		Arrays.fill(cv, v);
		pp.writeContinuousMarginal(ebn, o, si, cv, scenario);
		model.putParticleSampleValues(ebn.getId(), si, o.getId(), cv);
		model.putParticleNodeExact(ebn.getId(), si, o.getId(), "pivot-gaussian", "PivotGaussian");
	}
}
