package uk.co.weltevik.minerva.model.particle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import uk.co.weltevik.minerva.model.ExactMarginalForm;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * A weighted mixture of parametric components and point masses, kept as a
 * particle marginal.
 */
final class Mixture {
	final double[] weights;      // per component
	final String[] families;     // family names as ForwardSampler reads them
	final double[][] params;     // per component, in that family's own layout
	/** True where a component is a point mass at params[c][0]. A continuous density
	 *  is zero at any one point, so an atom contributes no pdf there; it studs the
	 *  cdf with a step of its weight at the atom. */
	final boolean[] atom;

	/** This mixture's moments, where they were worked out exactly. */
	double[] exactMoments;

	/** The nodes carried along with this mixture. */
	transient List<ExtendedNode> axes;

	/** True where this mixture came from Rao-Blackwellisation. */
	boolean raoBlackwell;

	Mixture(double[] weights, String[] families, double[][] params) {
		this(weights, families, params, new boolean[weights.length]);
	}

	Mixture(double[] weights, String[] families, double[][] params, boolean[] atom) {
		this.weights = weights;
		this.families = families;
		this.params = params;
		this.atom = atom;
	}

	/**
	 * Holds each rep's component <i>parameters</i> and averages only their
	 * <i>weights</i>, weighted by each rep's particle count.
	 *
	 * <p>Returns null when the reps' components do not line up, or when no rep's
	 * weights differ from the base.</p>
	 */
	static Mixture averageWeights(Population[] reps, ExtendedNode node, Mixture base) {
		if (reps == null || reps.length < 2 || base == null)
			return null;
		// A Rao-Blackwellised mixture without axes is left alone.
		if (base.raoBlackwell && base.axes == null)
			return null;
		double[] w = new double[base.weights.length];
		double total = 0;
		boolean differ = false;
		for (Population r : reps) {
			Mixture m = r == null ? null : r.mixtureMarginal.get(node);
			// The components must be the same ones in the same order, or we would be
			// blending unlike distributions.
			if (m == null || m.raoBlackwell != base.raoBlackwell
					|| m.weights.length != base.weights.length
					|| m.families.length != base.families.length)
				return null;
			for (int c = 0; c < base.weights.length; c++) {
				if (!Objects.equals(m.families[c], base.families[c])
						|| m.atom[c] != base.atom[c]
						|| !Arrays.equals(m.params[c], base.params[c]))
					return null;
				if (m.weights[c] != base.weights[c]) differ = true;
				// Each component weight is weighted by the rep's particle count r.n; for example,
				// weights 0.2 and 0.4 with counts 100 and 300 give (20 + 120) / 400 = 0.35.
				w[c] += m.weights[c] * r.n;   // weight by the particles each keeps
			}
			total += r.n;
		}
		// Nothing to blend when no rep saw a different component balance.
		if (!differ || total <= 0) return null;
		for (int c = 0; c < w.length; c++) w[c] /= total;
		Mixture out = new Mixture(w, base.families, base.params, base.atom);
		out.raoBlackwell = base.raoBlackwell;
		out.axes = base.axes;
		return out;
	}

	/** True when every component's cdf is evaluable, so an exact percentile is
	 *  possible. A point mass always is. */
	boolean cdfAvailable() {
		for (int c = 0; c < weights.length; c++) {
			// Components with zero or negative weight are skipped, so their families are never
			// asked for a cdf.
			if (weights[c] <= 0 || atom[c]) continue;
			double[] a = params[c];
			if (Double.isNaN(ForwardSampler.familyCdf(families[c], a,
					a.length > 0 ? a[0] : 0))) return false;
		}
		return true;
	}

	/**
	 * F(x; Q) = sum_c w_c * F(x; q_c), with a point mass a step. Returns NaN where
	 * any component has no cdf.
	 */
	double cdf(double x) {
		double f = 0, wsum = 0;
		for (int c = 0; c < weights.length; c++) {
			double w = weights[c];
			if (w <= 0) continue;
			wsum += w;
			double cc;
			// A point mass at a is a step to 1 at x >= a, so the cdf is continuous from the right.
			if (atom[c]) cc = x >= params[c][0] ? 1 : 0;
			else {
				cc = ForwardSampler.familyCdf(families[c], params[c], x);
				if (Double.isNaN(cc)) return Double.NaN;
			}
			f += w * cc;
		}
		// The sum is divided by the total positive weight, so weights need not add up to 1; with
		// no positive weight this returns 0.
		return wsum > 0 ? f / wsum : 0;
	}

	/** The mixture as one exact form, or null where a component has no closed form. */
	ExactMarginalForm toExactForm(boolean percentilesExact) {
		// A Rao-Blackwellised mixture has no exact form here.
		if (raoBlackwell) return null;
		LinkedHashMap<String, ExactMarginalForm.Component> merged = new LinkedHashMap<>();
		for (int c = 0; c < weights.length; c++) {
			double w = weights[c];
			if (w <= 0) continue;
			String fam, key; double[] prm, trunc = null;
			if (atom[c]) { fam = "Atom"; prm = new double[]{params[c][0]}; }
			else {
				fam = families[c] == null ? "" : families[c].replace(" ", "");
				double[] a = params[c];
				if (a == null || Double.isNaN(ForwardSampler.familyCdf(fam, a,
						a.length > 0 ? a[0] : 0))) return null;
				if (fam.endsWith("[T]")) {
					// A family ending in "[T]" keeps its two truncation bounds as its last two
					// parameters.
					int na = a.length - 2;
					fam = fam.substring(0, fam.length() - "[T]".length());
					prm = Arrays.copyOf(a, na);
					trunc = new double[]{a[na], a[na + 1]};
				} else prm = a.clone();
				// BetaPert is the Beta on (lo, hi); bring it to the form's Beta(a, b, lo, hi).
				if ("BetaPert".equals(fam)) {
					double[] ab = ForwardSampler.betaPertAlphaBeta(prm);
					prm = new double[]{ab[0], ab[1], prm[2], prm[3]};
					fam = "Beta";
				}
				if (!ExactMarginalForm.PUBLISHED_FAMILIES.contains(fam))
					return null;
			}
			// Components with the same family, parameters and bounds share one key and their
			// weights are added; for example, two Normal[0.0, 1.0] at 0.3 each become one at 0.6.
			key = fam + Arrays.toString(prm)
					+ (trunc == null ? "" : Arrays.toString(trunc));
			ExactMarginalForm.Component prev = merged.get(key);
			merged.put(key, new ExactMarginalForm.Component(
					(prev == null ? 0.0 : prev.weight) + w, fam, prm, trunc));
			// Too many distinct component shapes is too big to publish.
			if (merged.size() > 256) return null;
		}
		return ExactMarginalForm.mixture(
				new ArrayList<>(merged.values()), percentilesExact);
	}

	/** Probability mass at exactly x, for the discrete result. */
	double atomMassAt(double x) {
		double m = 0, wsum = 0;
		for (int c = 0; c < weights.length; c++) {
			double w = weights[c];
			if (w <= 0) continue;
			wsum += w;
			// Atom locations are compared exactly, so x must equal the stored value bit for bit.
			if (atom[c] && params[c][0] == x) m += w;
		}
		return wsum > 0 ? m / wsum : 0;
	}

	/**
	 * <b>Rao-Blackwellisation:</b> the equal-weight mixture of one
	 * Normal(means[p], vars[p]) component per particle, with its exact mean and
	 * variance (law of total expectation and variance).
	 */
	static Mixture raoBlackwell(double[] means, double[] vars) {
		int n = means.length;
		double[] w = new double[n]; String[] fam = new String[n];
		double[][] prm = new double[n][];
		double em = 0, ev = 0, em2 = 0;   // mixture mean, and E[X^2] for its variance
		for (int p = 0; p < n; p++) {
			w[p] = 1.0 / n; fam[p] = "Normal";
			prm[p] = new double[]{means[p], vars[p]};
			em  += means[p] / n;
			ev  += vars[p] / n;
			em2 += means[p] * means[p] / n;
		}
		Mixture m = new Mixture(w, fam, prm, new boolean[n]);
		// Equal weights keep this mixture derivable, so its exact moments come free.
		double mu = em, var = Math.max(0.0, ev + (em2 - em * em));
		m.exactMoments = new double[]{mu, var};
		m.raoBlackwell = true;
		return m;
	}

	/**
	 * The equal-weight mixture of one component of the given family per particle,
	 * with parameters (a[p], b[p]); a Beta is on [0, 1], and b is inverted when it
	 * is a rate. Each component's moments feed the mixture's exact moments (law of
	 * total expectation and variance). Returns null where a component's moments are
	 * not finite.
	 */
	static Mixture raoBlackwellFamily(String family, double[] a, double[] b, boolean bIsRate) {
		int n = a.length;
		double[] w = new double[n]; String[] fam = new String[n];
		double[][] prm = new double[n][];
		double em = 0, ev = 0, em2 = 0;
		for (int p = 0; p < n; p++) {
			w[p] = 1.0 / n; fam[p] = family;
			prm[p] = "Beta".equals(family) ? new double[]{a[p], b[p], 0.0, 1.0}
					: new double[]{a[p], bIsRate ? 1.0 / b[p] : b[p]};
			double[] mv = ForwardSampler.familyMoments(family, prm[p]);
			if (mv == null || Double.isNaN(mv[0]) || Double.isNaN(mv[1])
					|| Double.isInfinite(mv[1])) return null;
			em  += mv[0] / n;
			ev  += mv[1] / n;
			em2 += mv[0] * mv[0] / n;
		}
		Mixture m = new Mixture(w, fam, prm, new boolean[n]);
		m.exactMoments = new double[]{em, Math.max(0.0, ev + (em2 - em * em))};
		m.raoBlackwell = true;
		return m;
	}

	/**
	 * Pool several mixtures into one equal-weight mixture of all their components,
	 * with exact pooled moments. Returns null where a component's moments are not
	 * finite.
	 */
	static Mixture concatRaoBlackwell(List<Mixture> parts) {
		int total = 0;
		for (Mixture m : parts) total += m.weights.length;
		double[] w = new double[total]; String[] fam = new String[total];
		double[][] prm = new double[total][];
		double em = 0, ev = 0, em2 = 0;
		int k = 0;
		for (Mixture m : parts) for (int c = 0; c < m.weights.length; c++) {
			// The component parameter arrays are shared with the source mixtures, not copied.
			// Every pooled component gets the same weight 1/total, whatever its weight was before.
			w[k] = 1.0 / total; fam[k] = m.families[c]; prm[k] = m.params[c];
			// Component moments for the exact pooled moments.
			double[] mv = ForwardSampler.familyMoments(fam[k], prm[k]);
			if (mv == null || Double.isNaN(mv[0]) || Double.isNaN(mv[1])
					|| Double.isInfinite(mv[1])) return null;
			em  += mv[0] / total;
			ev  += mv[1] / total;
			em2 += mv[0] * mv[0] / total;
			k++;
		}
		Mixture out = new Mixture(w, fam, prm, new boolean[total]);
		out.exactMoments = new double[]{em, Math.max(0.0, ev + (em2 - em * em))};
		out.raoBlackwell = true;
		return out;
	}
}
