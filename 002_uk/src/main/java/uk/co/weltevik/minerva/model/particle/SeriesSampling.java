package uk.co.weltevik.minerva.model.particle;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import uk.co.weltevik.minerva.model.constructs.RegressionPosterior;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * A node's part in a time series, for the forward sampler. A series node
 * (TimeSeries, FactorModel, NormalMixture, MultiResponse or the series
 * constants) takes as value, and adds to its particle's weight, the data
 * log-likelihood at the particle's parameters, and draws once what its
 * readers (SeriesState, SeriesForecast, SeriesChangeTime, MultiResponseValue,
 * an output constant) take; evidence on a reader conditions that draw.
 * ARForecast nodes over the same coefficients share one forecast path. A
 * Regression node takes its collapsed posterior draws (its value the draw's
 * log-likelihood), read by its RegressionCoefficient nodes.
 */
final class SeriesSampling {

	private SeriesLikelihood.Spec spec;
	private SeriesLikelihood.ArOut ar;
	private RegressionNode reg;
	private RegressionPosterior.Draws draws;
	/** What a reader or AR forecast reads: its series, regression or path's leader. */
	private SeriesSampling src;
	/** A reader's output (0 now, k forecast k, -k change time k), an AR node's step. */
	private int out;
	private String coef;
	/** True when the node's evidence went into its series' draw. */
	private boolean taken, read;
	private int h, at = -1;
	private double[][] cur;
	private double[] path;

	/** Gives the network's series nodes and their readers their parts; n and seed fix regression draws. */
	static void prepare(List<ForwardSampler.NodeSpec> specs, int n, long seed) {
		Map<ExtendedNode, SeriesSampling> of = new IdentityHashMap<>();
		Map<String, SeriesSampling> leaders = new HashMap<>();
		Map<SeriesSampling, String> group = new IdentityHashMap<>();
		for (ForwardSampler.NodeSpec s : specs) {
			SeriesSampling r = new SeriesSampling();
			String fn = SeriesLikelihood.functionName(s.node);
			if (SeriesLikelihood.isSeriesNode(s.node)) {
				r.spec = SeriesLikelihood.Spec.of(s.node, s.parents);
			} else if ((r.ar = SeriesLikelihood.ArOut.of(s.node, s.parents)) != null) {
				// AR forecast nodes with equal intercept, noise, lags and coefficient ids fall in
				// one group and share one path.
				StringBuilder key = new StringBuilder(String.valueOf(r.ar.b0) + r.ar.noise + java.util.Arrays.toString(r.ar.ylag));
				for (ExtendedNode f : r.ar.phi) key.append(f.getConnNodeId()).append(',');
				// The leader has the largest step, so its path covers every member's step.
				leaders.merge(key.toString(), r, (a, b) -> a.ar.k >= b.ar.k ? a : b);
				group.put(r, key.toString());
				r.out = r.ar.k;
			} else if ((r.reg = RegressionNode.of(s.node)) != null) {
				r.draws = r.reg.draws(n, seed);
			} else if ("RegressionCoefficient".equals(fn)) {
				Object[] rd = RegressionNode.readerOf(s.node, s.parents);
				// Found only when the regression node came earlier in specs; otherwise src stays
				// null.
				r.src = of.get(rd[0]);
				r.coef = (String) rd[1];
			} else {
				Integer k = null;
				for (ExtendedNode p : s.parents) {
					SeriesSampling q = of.get(p);
					// The output index is looked up only for a series parent. The last such parent
					// wins.
					if (q != null && q.spec != null && (k = SeriesLikelihood.outputIndex(s.node, s.parents)) != null) r.src = q;
				}
				if (r.src == null) continue;
				r.out = k;
				r.src.read = true;
				// h is the furthest forecast step any reader asks for.
				if (k > 0) r.src.h = Math.max(r.src.h, k);
			}
			of.put(s.node, r);
			s.series = r;
		}
		for (ForwardSampler.NodeSpec s : specs) {
			SeriesSampling r = s.series;
			// Leaders are resolved only after every AR node has been grouped.
			if (r != null && r.ar != null) r.src = leaders.get(group.get(r));
			if (r == null || r.src == null || r.coef != null) continue;
			double[] range = range(s);
			// An unobserved node whose soft evidence is not an interval keeps its evidence for
			// draw().
			if (!s.observed && range == null) continue;
			double[] pt = s.observed ? new double[] { s.obsVal, s.obsVal } : range;
			if (r.ar != null) {
				SeriesLikelihood.ArOut a = r.src.ar;
				if (s.observed) (a.future = a.future == null ? new TreeMap<>() : a.future).put(r.out, s.obsVal);
				else (a.ranges = a.ranges == null ? new TreeMap<>() : a.ranges).put(r.out, range);
			} else if (r.out < 0) {
				SeriesLikelihood.Spec sp = r.src.spec;
				(sp.times = sp.times == null ? new TreeMap<>() : sp.times).put(-r.out, pt);
			} else if (s.observed) {
				SeriesLikelihood.Spec sp = r.src.spec;
				(sp.future = sp.future == null ? new TreeMap<>() : sp.future).put(r.out, s.obsVal);
			} else {
				SeriesLikelihood.Spec sp = r.src.spec;
				(sp.ranges = sp.ranges == null ? new TreeMap<>() : sp.ranges).put(r.out, range);
			}
			// Evidence taken into the series' draw is not applied again in draw().
			r.taken = true;
		}
	}

	/** The value interval a state likelihood of zeros and ones over adjacent states gives; null otherwise. */
	private static double[] range(ForwardSampler.NodeSpec s) {
		if (s.discrete || s.softLik == null) return null;
		int a = -1, b = -1;
		for (int q = 0; q < s.softLik.length; q++) {
			// Null if any entry is not 0 or 1, or if the ones are not adjacent. For example,
			// {0,1,1,0} gives [valLo[1], valHi[2]], and {1,0,1} gives null.
			if (s.softLik[q] != 0 && s.softLik[q] != 1 || s.softLik[q] == 1 && b >= 0 && b < q - 1) return null;
			if (s.softLik[q] == 1) {
				if (a < 0) a = q;
				b = q;
			}
		}
		return a < 0 ? null : new double[] { s.valLo[a], s.valHi[b] };
	}

	/** Draws the node at particle p; returns the log weight it adds. */
	double draw(ForwardSampler.NodeSpec s, int p, Map<ExtendedNode, Double> cont, double[] val, Random rng) {
		double v, lw = 0;
		if (spec != null) {
			SeriesModels.Model m = spec.model(cont);
			v = m.logLik();
			boolean ev = spec.future != null && !spec.future.isEmpty() || spec.ranges != null && !spec.ranges.isEmpty();
			if (ev && v > Double.NEGATIVE_INFINITY) v += SeriesLikelihood.futureLogDensity(
					m.future(Math.max(1, SeriesLikelihood.lastIndex(spec.future, spec.ranges))), spec.future, spec.ranges);
			lw = v;
			// Draws only when a reader exists and the particle is still alive.
			cur = read && v > Double.NEGATIVE_INFINITY ? spec.draw(m, h, rng) : null;
		} else if (reg != null) {
			v = draws.logLik[p];
		} else if (ar != null) {
			SeriesLikelihood.ArOut a = src.ar;
			// The first node of an AR group reached at particle p draws the shared path and adds
			// the future log-likelihood once. Later nodes reuse it.
			if (src.at != p) {
				src.at = p;
				src.path = a.conditionedPath(cont, a.k, rng);
				src.cur = null;
				if (SeriesLikelihood.lastIndex(a.future, a.ranges) > 0) lw = a.futureLogLik(cont);
			}
			// Steps start at 1, and the path is zero-based.
			v = src.path[out - 1];
		} else if (coef != null) {
			v = src.draws.raw[p][src.reg.index(coef)];
		} else {
			double[][] c = src.cur;
			// Row 0 holds the current values, row 2 forecasts, row 3 change times. Missing rows or
			// indices give NaN.
			double[] o = c == null ? null : out == 0 ? c[0] : out > 0 ? c[2] : c[3];
			int i = out == 0 ? 0 : Math.abs(out) - 1;
			v = o != null && i < o.length ? o[i] : Double.NaN;
		}
		if (!taken && s.observed) {
			lw += ForwardSampler.kernel(s, v);
		} else if (!taken && s.softLik != null) {
			int q = ForwardSampler.stateOf(s, v);
			lw += Math.log(q < s.softLik.length ? s.softLik[q] : 0);
		}
		val[p] = v;
		cont.put(s.node, v);
		// A NaN value or weight kills the particle instead of spreading NaN into the weights.
		return Double.isNaN(v) || Double.isNaN(lw) ? Double.NEGATIVE_INFINITY : lw;
	}
}
