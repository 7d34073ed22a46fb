package uk.co.weltevik.minerva.model.particle;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.Logger;

/**
 * The anticipated cost of a route, weighed before it starts against a budget derived from the
 * sampler's own cost: a route anticipated to cost more than the budget is declined and the model
 * sampled instead, and an admitted route is held to a deadline. Every decision is written to the
 * route ledger.
 */
final class RouteCost {

	private RouteCost() {
	}

	/** Switches the cost checks off, set by the system property {@code weltevik.routecost.off}. */
	static final boolean OFF = Boolean.getBoolean("weltevik.routecost.off");

	/**
	 * The microseconds a particle-node costs in the sampler.
	 */
	static final double SAMPLER_US_PER_PARTICLE_NODE = 4.0;

	/**
	 * The budget as a multiple of the sampler's estimated time.
	 */
	static final double FACTOR = 4.0;

	/**
	 * The least budget, in milliseconds.
	 */
	static final long FLOOR_MS = 1000L;

	/**
	 * How many times its budget an admitted route may run before it is abandoned and the model
	 * sampled instead.
	 */
	static final double OVERRUN_FACTOR = 2.0;

	/**
	 * A limit in milliseconds that, when set, replaces the one derived from the budget; used by tests.
	 */
	static volatile Long limitOverride = null;

	/**
	 * The deadline an admitted route holds itself to.
	 */
	static final class Deadline {

		final String route;

		final long t0 = System.nanoTime();

		final long budgetMs;

		final long limitMs;

		final int nodes;

		Deadline(final String route, final long budgetMs, final int nodes) {
			this.route = route;
			this.budgetMs = budgetMs;
			this.nodes = nodes;
			final Long o = limitOverride;
			// A test override replaces the limit outright; otherwise a 1000 ms budget gives a 2000
			// ms limit.
			this.limitMs = (o != null) ? o.longValue() : Math.round(RouteCost.OVERRUN_FACTOR * budgetMs);
		}

		/**
		 * Throws {@link Overrun} if the route has run past its limit, so the caller can sample instead.
		 */
		void check(final String phase) {
			// With checks off a route is never abandoned, however long it runs.
			if (RouteCost.OFF) {
				return;
			}
			final long ms = RouteCost.since(t0);
			if (ms > limitMs) {
				throw new Overrun(route + " overran: abandoned " + phase + " after " + ms + " ms (limit " + limitMs
						+ " ms = " + (RouteCost.limitOverride != null
								? "the test's override" : "2 x its budget of " + budgetMs + " ms")
						+ "); sampled instead; a particle count of "
						+ RouteCost.countToAdmit(Math.round(ms / OVERRUN_FACTOR) + 1L, nodes)
						+ " or more gives it room");
			}
		}

		long elapsedMs() {
			return RouteCost.since(t0);
		}
	}

	/**
	 * Thrown by a running route when its deadline passes.
	 */
	static final class Overrun extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Overrun(final String m) {
			super(m);
		}
	}

	/**
	 * The sampler's estimated time on the model, in milliseconds.
	 */
	static long samplerMs(final int particles, final int nodes) {
		// 10000 particles on 50 nodes at 4 us is 2000 ms.
		return Math.round(particles * (double) nodes * SAMPLER_US_PER_PARTICLE_NODE / 1000.0);
	}

	/**
	 * The budget for the model in milliseconds, never under the floor.
	 */
	static long budgetMs(final Model model, final int nodes) {
		// That 2000 ms sampler time gives a budget of 8000 ms; a small model still gets 1000 ms.
		return Math.max(FLOOR_MS, Math.round(FACTOR * samplerMs(model.getParticleCount(), nodes)));
	}

	/**
	 * The particle count whose budget would cover the given time, rounded up to a whole thousand.
	 */
	static int countToAdmit(final long ms, final int nodes) {
		// Inverts the budget: 8000 ms on 50 nodes needs 8000000 / (4 x 4 x 50) = 10000 particles.
		// Nodes below 1 count as 1 to avoid dividing by zero.
		final double need = ms * 1000.0 / (FACTOR * SAMPLER_US_PER_PARTICLE_NODE * Math.max(1, nodes));
		// Rounded up, so 10001 becomes 11000.
		return (int) (Math.ceil(need / 1000.0) * 1000.0);
	}

	/**
	 * The anticipated cost of a nuisance grid in milliseconds, halved for a single nuisance.
	 */
	static long nuisanceGrid(final int nuisances, final int readers, final int counts, final int chain) {
		// A single nuisance halves every term but the fixed 20 ms.
		final double scale = nuisances >= 2 ? 1.0 : 0.5;
		return Math.round(20.0 + scale * (180 + 250.0 * readers + 15.0 * counts + 30.0 * chain));
	}

	/**
	 * The anticipated cost of the pair route in milliseconds, from its member and latent counts.
	 */
	static long pivotPair(final int members, final int latent) {
		final double solveUs = 10.0 + 0.1 * members;
		final double nodeUs = 10.0 + 0.15 * members;
		return Math.round(FACTOR * 4400.0 * solveUs / 1000.0 + FACTOR * 2750.0 * nodeUs / 1000.0 + 50.0 * latent);
	}

	/**
	 * The sampler's cost per particle-node in microseconds, rising with the number of gaussian members.
	 */
	static double samplerUsPerParticleNode(final int gaussianMembers) {
		return SAMPLER_US_PER_PARTICLE_NODE + 0.4 * gaussianMembers;
	}

	/**
	 * The anticipated cost of an exact gaussian island in milliseconds, from its member and observed
	 * counts; islands of 48 members or more are priced on their latent count.
	 */
	static long gaussianIsland(final int members, final int observed) {
		final double m = members;
		final double no = observed;
		final double nl = Math.max(0, members - observed);
		// From 48 members on, the price grows with the cube of the latent count rather than of the
		// observed count.
		if (members >= 48) {
			final double us = 10.0 + 40.0 * m + 0.2 * m * nl + 0.0004 * nl * nl * nl;
			return Math.round(us / 1000.0);
		}
		final double us = 10.0 + 6.7e-3 * m * m + 2.5e-3 * no * no * no + 6.7e-3 * m * no * no + 40.0 * m;
		return Math.round(us / 1000.0);
	}

	/**
	 * The same cost as {@link #gaussianIsland}.
	 */
	static long fedGaussian(final int members, final int observed) {
		return gaussianIsland(members, observed);
	}

	/**
	 * The anticipated cost of a hierarchical route in milliseconds, from its hyperparameter, group
	 * and observation counts.
	 */
	static long hierarchical(final int hypers, final int groups, final int observations) {
		return Math.round(10.0 + (hypers >= 2 ? 3.5 : 1.5) * groups + 0.2 * observations);
	}

	/**
	 * Admits a route or declines it, at the default sampler cost per particle-node.
	 *
	 * @return a live deadline when admitted; null on a decline.
	 */
	static Deadline admit(final String route, final ExtendedBN ebn, final Model model, final int nodes,
			final long anticipatedMs, final String breakdown) {
		return admit(route, ebn, model, nodes, anticipatedMs, breakdown, SAMPLER_US_PER_PARTICLE_NODE);
	}

	/**
	 * Admits a route or declines it: the anticipated milliseconds against a budget of the sampler's
	 * time at the given cost per particle-node, times the factor, never under the floor. The decision
	 * is written to the route ledger.
	 *
	 * @return a live deadline when admitted; null on a decline.
	 */
	static Deadline admit(final String route, final ExtendedBN ebn, final Model model, final int nodes,
			final long anticipatedMs, final String breakdown, final double samplerUs) {
		final int count = model.getParticleCount();
		// The same sampler estimate as samplerMs, but at the given per-node cost.
		final long samplerMs = Math.round(count * (double) nodes * samplerUs / 1000.0);
		final long budget = Math.max(FLOOR_MS, Math.round(FACTOR * samplerMs));
		final String figures = route + " anticipated ~" + anticipatedMs + " ms (" + breakdown
				+ ") against a budget of ~" + budget + " ms (the sampler at " + count + " particles on " + nodes
				+ " nodes" + (samplerUs != SAMPLER_US_PER_PARTICLE_NODE
						? " at " + Math.round(samplerUs) + " us each" : "") + ", x4, floor 1 s)";
		// With checks off every route is admitted, but the decision is still written to the
		// ledger.
		if (!OFF && anticipatedMs > budget) {
			// The suggested count uses the default per-node cost, even when a higher samplerUs was
			// used for the budget.
			final int need = countToAdmit(anticipatedMs, nodes);
			RouteLedger.decision(
					figures + ": DECLINED on cost, sampled instead; a particle count of " + need
							+ " or more admits it");
			Logger.logIfDebug(route + " declined on cost for " + ebn.getName().getShortDescription()
					+ ": anticipated " + anticipatedMs + " ms against " + budget + " ms");
			return null;
		}
		RouteLedger.decision(figures + ": admitted");
		return new Deadline(route, budget, nodes);
	}

	/**
	 * Records an overrun in the route ledger and the debug log.
	 */
	static void overran(final String route, final ExtendedBN ebn, final Throwable t) {
		// String.valueOf keeps a throwable with no message from passing null to the ledger.
		RouteLedger.decision(String.valueOf(t.getMessage()));
		Logger.logIfDebug(route + " for " + ebn.getName().getShortDescription() + ": " + t.getMessage());
	}

	/**
	 * The whole milliseconds since the given {@link System#nanoTime()}.
	 */
	static long since(final long t0) {
		// Integer division truncates, so 1.9 ms reads as 1.
		return (System.nanoTime() - t0) / 1_000_000L;
	}
}
