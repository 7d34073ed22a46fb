package uk.co.weltevik.minerva.model.particle;

import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * The observed-tree route, and the component quantile the routes share.
 * This build holds no tree solver: the route declines every scope, so the
 * routes after it and the sampler take the component.
 */
final class ObservedTreeSolve {

	private ObservedTreeSolve() {
	}

	static boolean solve(ParticlePropagation pp, Model model, ExtendedBN ebn, Scenario scenario, int si,
			Map<ExtendedNode, Double> contEv, int n, long seed, Scope sc) {
		RouteLedger.refused("ObservedTreeSolve", "no tree solver in this build");
		return false;
	}

	/**
	 * The u-quantile of a family (a "[T]" name within its window) by
	 * bisection of its cdf on its support, unbounded ends bracketed from the
	 * moments; NaN where the family has no cdf.
	 */
	static double componentQuantile(String fam, double[] a, double u) {
		String f = fam.replace(" ", "");
		boolean t = f.endsWith("[T]");
		double[] sup = ForwardSampler.familySupport(f, a, t, a.length);
		// Without a support, or with a NaN cdf at the first parameter, there is nothing to bisect.
		if (sup == null || Double.isNaN(ForwardSampler.familyCdf(f, a, a.length > 0 ? a[0] : 0))) return Double.NaN;
		double lo = sup[0], hi = sup[1];
		if (Double.isInfinite(lo) || Double.isInfinite(hi)) {
			double[] mv = ForwardSampler.familyMoments(t ? f.substring(0, f.length() - 3) : f, a);
			// The bracket starts at the mean, else at the finite end, else at 0; the step is one
			// standard deviation, else 1.
			double m = mv != null && Double.isFinite(mv[0]) ? mv[0] : Double.isFinite(lo) ? lo : Double.isFinite(hi) ? hi : 0;
			double s = mv != null && Double.isFinite(mv[1]) && mv[1] > 0 ? Math.sqrt(mv[1]) : 1;
			if (Double.isInfinite(lo)) {
				lo = Math.min(m, hi) - s;
				// The step doubles on each try, for at most 1100 tries, until cdf(lo) no longer
				// exceeds u.
				for (int g = 0; g < 1100 && ForwardSampler.familyCdf(f, a, lo) > u; g++) lo -= (s *= 2);
			}
			// The lower search may have doubled s, so it is reset before the upper search.
			s = mv != null && Double.isFinite(mv[1]) && mv[1] > 0 ? Math.sqrt(mv[1]) : 1;
			if (Double.isInfinite(hi)) {
				hi = Math.max(m, lo) + s;
				for (int g = 0; g < 1100 && ForwardSampler.familyCdf(f, a, hi) < u; g++) hi += (s *= 2);
			}
		}
		boolean discrete = ForwardSampler.isDiscreteFamily(f);
		// At most 300 halvings, keeping cdf(lo) < u <= cdf(hi); a discrete family stops below half
		// a unit, a continuous one at a width relative to the bracket.
		for (int it = 0; it < 300 && hi - lo > (discrete ? 0.5 : 1e-12 * Math.max(1, Math.abs(lo) + Math.abs(hi))); it++) {
			double mid = 0.5 * (lo + hi);
			if (ForwardSampler.familyCdf(f, a, mid) < u) lo = mid; else hi = mid;
		}
		// For a discrete family, hi sits at the smallest value whose cdf reaches u; the small
		// offset keeps an integer from flooring to the one below it.
		return discrete ? Math.floor(hi + 1e-9) : 0.5 * (lo + hi);
	}
}
