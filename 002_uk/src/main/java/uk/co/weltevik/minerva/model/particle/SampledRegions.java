/*
 * Integer, categorical and single-latent regions are found once per network with evidence, by
 * detect, and their nodes are marked absorbed so the sampler hands them here instead of drawing
 * them. For each particle the sampler calls draw for each absorbed node at its turn, then end once
 * the particle is complete. These calls record each categorical region's configuration in cfgs and
 * each latent's boundary index in at. After resampling, report reads those records through idx to
 * fill the population's exact and mixture marginals, so every particle must pass through draw and
 * end before report.
 */
package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * The exact regions the forward sampler sums out instead of drawing: integer
 * regions ({@link IntegerBackbone}), categorical regions
 * ({@link DiscreteBackbone}) and single latents over discrete parents with
 * observed children ({@link LatentQuadrature}). Their nodes are marked
 * absorbed; a particle takes each region's exact evidence likelihood at its
 * configuration and a draw from the region's exact posterior there.
 */
final class SampledRegions {

	/**
	 * Integer regions; empty when none qualified or the prior draw failed.
	 */
	private final List<IntegerBackbone> ints;
	private final List<DiscreteBackbone> discs = new ArrayList<>();
	private final Map<ExtendedNode, LatentQuadrature.Result> latents = new IdentityHashMap<>();
	/**
	 * Every spec by its node, used to read and set the absorbed, observed and fed flags of parents
	 * and children.
	 */
	private final Map<ExtendedNode, ForwardSampler.NodeSpec> byNode = new IdentityHashMap<>();
	/** Each categorical region's configuration at each particle. */
	private int[][][] cfgs;
	/** Each latent's boundary configuration at each particle. */
	private final Map<ExtendedNode, int[]> at = new IdentityHashMap<>();

	private SampledRegions(List<IntegerBackbone> ints) {
		this.ints = ints;
	}

	/** The regions of a network with evidence, their nodes marked absorbed; null when there are none. */
	static SampledRegions detect(ForwardSampler fs, ExtendedBN ebn, List<ForwardSampler.NodeSpec> specs,
			Map<ExtendedNode, Double> contEv, Map<ExtendedNode, double[]> discEv, ForwardSampler.ForwardFeeds feeds)
			throws Exception {
		// Without evidence nothing is summed out, and null tells the sampler to draw every node
		// itself.
		if (contEv.isEmpty() && discEv.isEmpty()) return null;
		// nodes the feeds give values are not summed out
		for (ForwardSampler.NodeSpec s : specs) s.fedInput |= feeds != null && (feeds.vals.containsKey(s.node) || feeds.states.containsKey(s.node));
		List<IntegerBackbone> ints = Collections.emptyList();
		// Integer regions are only sought when some non-series integer node is observed.
		if (specs.stream().anyMatch(s -> s.integer && s.observed && s.series == null)) {
			// ranges come from the states' bounds, or from a prior draw where they are open
			Population prior = null;
			try {
				// The prior draw takes at most 2000 particles, with no evidence and a seed
				// differing from the sampler's own.
				prior = new ForwardSampler(Math.min(fs.n, 2000), fs.seed ^ 0x5DEECE66DL)
						.sample(ebn, Collections.emptyMap(), Collections.emptyMap(), feeds);
			} catch (Exception e) {
				// A failed prior draw is recorded and leaves ints empty, but categorical and
				// latent regions are still sought.
				RouteLedger.refused("IntegerBackbone", "no prior draw for the ranges: " + e.getMessage());
			}
			Map<ExtendedNode, double[]> bounds = new IdentityHashMap<>();
			// Each integer node's bounds span its lowest state's lower edge to its highest state's
			// upper edge; for example, states covering 0 to 10 in three pieces give {0, 10}.
			for (ForwardSampler.NodeSpec s : specs) if (s.integer) bounds.put(s.node, new double[] { s.valLo[0], s.valHi[s.k - 1] });
			if (prior != null) ints = IntegerBackbone.detect(ebn, specs, bounds, prior.values, prior.states, kernel(fs), null);
		}
		SampledRegions r = new SampledRegions(ints);
		List<ExtendedNode> order = new ArrayList<>();
		for (ForwardSampler.NodeSpec s : specs) {
			r.byNode.put(s.node, s);
			order.add(s.node);
		}
		// Integer interiors are marked before the latent search, so they cannot serve as a
		// latent's boundary or join its region.
		for (IntegerBackbone b : ints) for (ForwardSampler.NodeSpec s : b.interior) s.absorbed = true;
		for (DiscreteBackbone d : DiscreteBackbone.detect(ebn, order, discEv)) {
			// A categorical region is dropped whole if any of its reported nodes is given values
			// by the feeds.
			if (d.reported.stream().anyMatch(x -> r.byNode.get(x).fedInput)) continue;
			// The region reads each node's table row at the current parent values, normalised to
			// sum to one.
			d.softProbs = (x, cont, disc) -> normalised(ForwardSampler.discreteRow(r.byNode.get(x), cont, disc));
			r.discs.add(d);
			for (ExtendedNode x : d.reported) r.byNode.get(x).absorbed = true;
		}
		for (ForwardSampler.NodeSpec s : specs) {
			// Only unabsorbed, unobserved, unfed continuous non-integer non-series nodes with
			// parents and no soft evidence can be latents.
			if (s.absorbed || s.observed || s.softLik != null || s.fedInput || s.discrete || s.integer || s.series != null
					|| !(s.node instanceof ContinuousEN) || s.parents.isEmpty()) continue;
			List<ExtendedNode> nodes = new ArrayList<>(), boundary = new ArrayList<>();
			nodes.add(s.node);
			boolean ok = true;
			for (ExtendedNode p : s.parents) {
				// Every parent must be non-continuous and unabsorbed, because the boundary
				// configuration indexes discrete parent states.
				ok &= !(p instanceof ContinuousEN) && !r.byNode.get(p).absorbed;
				boundary.add(p);
			}
			for (Object co : ebn.getChildNodes(s.node)) {
				ForwardSampler.NodeSpec c = r.byNode.get((ExtendedNode) co);
				// Observed continuous children join the region, and their non-continuous parents
				// extend the boundary.
				if (c.observed && !c.discrete && !c.absorbed && c.softLik == null && c.series == null) {
					nodes.add(c.node);
					for (ExtendedNode q : c.parents) {
						if (!(q instanceof ContinuousEN) && !boundary.contains(q)) boundary.add(q);
						ok &= !r.byNode.get(q).absorbed;
					}
				} else ok &= !c.observed && c.softLik == null;
			}
			// Requiring more than one node means at least one observed child joined; a null result
			// from solve leaves the node to the sampler.
			LatentQuadrature.Result lq = ok && nodes.size() > 1 ? LatentQuadrature.solve(ebn, nodes, contEv, boundary, null) : null;
			if (lq == null) continue;
			r.latents.put(s.node, lq);
			r.at.put(s.node, new int[fs.n]);
			for (ExtendedNode x : nodes) r.byNode.get(x).absorbed = true;
		}
		if (ints.isEmpty() && r.discs.isEmpty() && r.latents.isEmpty()) return null;
		// cfgs[d] has one slot per particle, filled by end.
		r.cfgs = new int[r.discs.size()][fs.n][];
		for (IntegerBackbone b : ints) RouteLedger.decision("integer region of " + b.interior.size() + " nodes summed out exactly per particle");
		for (DiscreteBackbone d : r.discs) RouteLedger.decision("categorical region of " + d.interior.size() + " nodes summed out exactly per particle");
		for (ExtendedNode x : r.latents.keySet()) RouteLedger.decision(x.getConnNodeId() + " integrated out by quadrature per boundary configuration");
		return r;
	}

	/** How an integer region evaluates its nodes: the sampler's expressions and families. */
	private static IntegerBackbone.Kernel kernel(ForwardSampler fs) {
		return new IntegerBackbone.Kernel() {
			@Override
			public List<ForwardSampler.NodeSpec> copy(List<ForwardSampler.NodeSpec> in) {
				List<ForwardSampler.NodeSpec> out = new ArrayList<>();
				for (ForwardSampler.NodeSpec s : in) out.add(s.copy());
				return out;
			}

			@Override
			public double[] params(ForwardSampler.NodeSpec s, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc)
					throws Exception {
				double[] a = new double[s.params.length];
				for (int j = 0; j < a.length; j++) a[j] = s.params[j].evalScalarHybrid(cont, disc);
				return a;
			}

			@Override
			public double[] priorProbs(ForwardSampler.NodeSpec s) {
				return s.table == null ? null : normalised(s.table[0].clone());
			}

			@Override
			public double logpmf(ForwardSampler.NodeSpec s, double[] a, double x) {
				return ForwardSampler.isDiscreteFamily(s.family) ? fs.logpdf(s.family, a, x)
						: Math.log(ForwardSampler.familyCdf(s.family, a, x + 0.5) - ForwardSampler.familyCdf(s.family, a, x - 0.5));
			}

			@Override
			public int rankedGrid() {
				return 1;
			}
		};
	}

	private static double[] normalised(double[] r) {
		double t = 0;
		for (double v : r) t += v;
		for (int i = 0; i < r.length && t > 0; i++) r[i] /= t;
		return r;
	}

	/** Draws an absorbed node at its turn: a latent from its exact posterior, its observed children at their values. */
	double draw(ForwardSampler.NodeSpec s, int p, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc,
			double[] val, Random rng) {
		// An absorbed node that is not a latent adds no weight here. Observed continuous children
		// take their values, and integer or categorical nodes are bound later by end or report.
		LatentQuadrature.Result lq = latents.get(s.node);
		if (lq == null) {
			if (!s.observed || s.integer || s.discrete) return 0;
			val[p] = s.obsVal;
			cont.put(s.node, s.obsVal);
			return 0;
		}
		int k = 0;
		// This is a mixed-radix index over the boundary states, with the first boundary node most
		// significant. For example, cards {3, 2} with states (2, 1) give k = 2·2 + 1 = 5.
		for (int i = 0; i < lq.boundary.size(); i++) k = k * lq.card[i] + disc.get(lq.boundary.get(i));
		// report uses this index to weight posterior k.
		at.get(s.node)[p] = k;
		// The negated test also catches NaN, so a zero or undefined likelihood kills the particle.
		if (!(lq.lik[k] > 0)) return Double.NEGATIVE_INFINITY;
		double[] mv = lq.moments[k];
		// With no cdf the posterior is a point at params[0]; otherwise an inverse-CDF draw is
		// used, with the posterior mean and the square root of its variance.
		double v = lq.cdf[k] == null ? lq.params[k][0]
				: ExactTransforms.quantile(lq.cdf[k], rng.nextDouble(), mv[0], Math.sqrt(mv[1]));
		val[p] = v;
		cont.put(s.node, v);
		// The particle's weight gains the configuration's evidence likelihood, shifted back by
		// logScale.
		return Math.log(lq.lik[k]) + lq.logScale;
	}

	/** At the end of particle p: each region's evidence likelihood, and the integer regions drawn. */
	double end(int p, Map<ExtendedNode, Double> cont, Map<ExtendedNode, Integer> disc, Map<ExtendedNode, double[]> values,
			Random rng) {
		double lw = 0;
		for (IntegerBackbone b : ints) {
			double l = b.logLikelihood(cont, disc);
			// The first region with zero likelihood kills the particle and skips the remaining
			// regions.
			if (!(l > Double.NEGATIVE_INFINITY)) return Double.NEGATIVE_INFINITY;
			lw += l;
			// The interior is drawn after the likelihood, at the same boundary values.
			b.drawInterior(cont, disc, rng, values, p);
		}
		for (int d = 0; d < discs.size(); d++) {
			// A null configuration is still recorded; it adds no weight and is skipped in report.
			int[] cfg = cfgs[d][p] = discs.get(d).configurationOf(cont, disc);
			if (cfg != null && !discs.get(d).evidence.isEmpty()) lw += discs.get(d).logPe(cfg);
		}
		return lw;
	}

	/**
	 * After resampling by idx: the categorical regions' exact marginals and
	 * their nodes' states drawn from each particle's configuration, and each
	 * latent's marginal as the mixture of its exact posteriors.
	 */
	void report(Population pop, int[] idx, Random rng) {
		Map<ExtendedNode, Double> cont = new HashMap<>();
		Map<ExtendedNode, Integer> disc = new HashMap<>();
		int n = idx.length;
		for (int d = 0; d < discs.size(); d++) {
			DiscreteBackbone b = discs.get(d);
			int R = b.reported.size();
			double[][] acc = new double[R][];
			for (int i = 0; i < R; i++) acc[i] = new double[b.reportedK[i]];
			// Marginals are cached per distinct configuration, keyed by its string form, so
			// repeated configurations are computed once.
			Map<String, double[][]> byCfg = new HashMap<>();
			for (int p = 0; p < n; p++) {
				int[] cfg = cfgs[d][idx[p]];
				if (cfg == null) continue;
				double[][] m = byCfg.computeIfAbsent(java.util.Arrays.toString(cfg), c -> {
					double[][] one = new double[R][];
					for (int i = 0; i < R; i++) one[i] = new double[b.reportedK[i]];
					b.addMarginals(cfg, 1.0, one);
					return one;
				});
				for (int i = 0; i < R; i++) {
					ExtendedNode x = b.reported.get(i);
					for (int j = 0; j < m[i].length; j++) acc[i][j] += m[i][j];
					int q = 0;
					// This is an inverse-CDF draw over the marginal, with q capped at the last
					// state. For example, m = {0.2, 0.5, 0.3} and u = 0.6 give run 0.2 then 0.7,
					// so q = 1.
					double u = rng.nextDouble(), run = m[i][0];
					while (run < u && q < m[i].length - 1) run += m[i][++q];
					// The state is bound at resampled slot p, while cfg came from source particle
					// idx[p].
					ForwardSampler.bindState(byNode.get(x), q, p, cont, disc, pop.values.get(x), pop.states.get(x));
				}
			}
			for (int i = 0; i < R; i++) {
				// acc sums one marginal per resampled particle with a configuration; normalising
				// turns it into their average.
				pop.exactMarginal.put(b.reported.get(i), normalised(acc[i]));
				pop.backboneExactNodes.add(b.reported.get(i));
			}
		}
		for (Map.Entry<ExtendedNode, LatentQuadrature.Result> e : latents.entrySet()) {
			LatentQuadrature.Result lq = e.getValue();
			int K = lq.fam.length;
			double[] w = new double[K];
			boolean[] atom = new boolean[K];
			// Each resampled particle adds 1/n to the weight of its boundary configuration's
			// posterior.
			for (int p = 0; p < n; p++) w[at.get(e.getKey())[idx[p]]] += 1.0 / n;
			for (int k = 0; k < K; k++) atom[k] = "Arithmetic".equals(lq.fam[k]);
			Mixture mx = new Mixture(w, lq.fam, lq.params, atom);
			mx.raoBlackwell = true;
			pop.mixtureMarginal.put(e.getKey(), mx);
		}
	}
}
