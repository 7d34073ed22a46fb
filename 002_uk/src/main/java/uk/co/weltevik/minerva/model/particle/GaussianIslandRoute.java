package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;

/**
 * The Gaussian island route: an exact posterior for a scope with continuous observations
 * and no discrete evidence. {@link #solve} returns true when the posterior was written,
 * and false when the route declines; every refusal is recorded in {@link RouteLedger}
 * with its reason.
 */
final class GaussianIslandRoute {

	private GaussianIslandRoute() {
	}

	private static boolean refuse(final String why) {
		RouteLedger.refused("GaussianIsland", why);
		return false;
	}

	static boolean solve(final ParticlePropagation pp, final Model model, final ExtendedBN ebn,
			final Scenario scenario, final int si, final Map<ExtendedNode, Double> contEv,
			final Map<ExtendedNode, double[]> discEv, final int n, final long seed, final Scope sc) {
		try {
			// Discrete evidence is refused first, and then scopes with nothing observed are
			// refused, since the route conditions only on continuous values.
			if (discEv != null && !discEv.isEmpty()) {
				return refuse("discrete evidence in the scope");
			} else if (contEv == null || contEv.isEmpty()) {
				return refuse("no continuous observation in the scope");
			}
			final ForwardSampler fs = new ForwardSampler(n, seed);
			final List<ExtendedNode> order = new ArrayList<>();
			// The scope members keep topological order, so parents come before children in the
			// island network.
			for (final ExtendedNode x : fs.topoSort(ebn)) {
				if (sc.has(x)) {
					order.add(x);
				}
			}
			// members must carry their own CPD: no fed prior and no parentless fed input;
			// checked before admission so a declined structure is never priced
			for (final ExtendedNode x : order) {
				if (sc.prior(x) != null) {
					return refuse(x.getConnNodeId() + " carries a fed prior: not a member's CPD");
				} else if (x.isConnectableInputNode() && ebn.getParentNodes(x).isEmpty()) {
					return refuse(x.getConnNodeId() + " is a fed input");
				}
			}
			// A null deadline means admission declined. RouteCost is left to record the reason, so
			// no refuse call is made here.
			final RouteCost.Deadline dl = RouteCost.admit("GaussianIsland", ebn, model,
			        order.size(), RouteCost.gaussianIsland(order.size(), contEv.size()),
			        order.size() + " members, " + contEv.size() + " observed");
			if (dl == null) {
				return false;
			}
			final ForwardSampler.GaussianPosterior gp = fs.exactIslandNetwork(ebn, order, contEv, discEv);
			if (gp == null) {
				return refuse("not one linear-Gaussian island with constants beside it"
				        + " (a non-affine mean, a non-constant variance, a truncation that may"
				        + " bind, or a non-Gaussian node)");
			}
			pp.writeExactIslandNetwork(ebn, scenario, si, gp, n, seed, contEv);
			return true;
		} catch (final Throwable t) {
			Logger.logIfDebug("gaussian island route skipped for "
			        + ebn.getName().getShortDescription() + ": " + t);
			return refuse(String.valueOf(t));
		}
	}

}
