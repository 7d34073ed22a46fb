package uk.co.weltevik.minerva.util.helpers;

import java.util.Arrays;
import java.util.Random;

/**
 * Pure-Java statistics helpers -- Pearson correlation, rank-based Spearman
 * correlation, least-squares line fitting, empirical quantile / risk-statistic
 * helpers, equal-frequency binning, entropy and mutual information.
 */
public abstract class CorrelationUtil {

	/** Default number of equal-frequency bins. */
	public static final int NUMERIC_BINS = 8;
	/** Nearest-neighbour order for the KSG continuous mutual-information estimator. */
	private static final int KNN = 3;
	/** Euler-Mascheroni constant, psi(1) for the digamma table. */
	private static final double EULER_GAMMA = 0.5772156649015329d;
	/** Natural log of 2, converts nats to bits. */
	private static final double LN2 = Math.log(2);

	/**
	 * Private constructor on an abstract class, so it can be neither instantiated nor usefully
	 * subclassed; every member is static.
	 */
	private CorrelationUtil() {
	}

	// ------------------------------------------------------------- correlation

	/**
	 * Pearson correlation coefficient of two equal-length arrays.
	 * 
	 * @param x first array
	 * @param y second array (only the lesser of the two lengths is used)
	 * @return Pearson r in [-1, 1], or Double.NaN if either input is constant
	 *         or fewer than two pairs are supplied
	 */
	public static double pearson(double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		if (n < 2)
			return Double.NaN;
		double mx = 0, my = 0;
		for (int i = 0; i < n; i++) {
			mx += x[i];
			my += y[i];
		}
		mx /= n;
		my /= n;
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < n; i++) {
			double dx = x[i] - mx;
			double dy = y[i] - my;
			sxy += dx * dy;
			sxx += dx * dx;
			syy += dy * dy;
		}
		// A constant input gives zero sum of squares, and dividing by it would give NaN or
		// infinity, so NaN is returned explicitly.
		if (sxx <= 0 || syy <= 0)
			return Double.NaN;
		double r = sxy / Math.sqrt(sxx * syy);
		// Rounding can push r slightly past 1 in magnitude for perfectly linear data; the clamp
		// keeps it within [-1, 1].
		return Math.max(-1d, Math.min(1d, r));
	}

	/**
	 * Spearman rank correlation: Pearson applied to the midrank transforms of
	 * the two arrays. Robust to outliers and monotone non-linear relationships.
	 * 
	 * @param x first array
	 * @param y second array (only the lesser of the two lengths is used)
	 * @return Spearman rho, or Double.NaN if fewer than two pairs
	 */
	public static double spearman(double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		if (n < 2)
			return Double.NaN;
		// Both arrays are trimmed to n before ranking so that the ranks are computed over the same
		// paired observations.
		return pearson(ranks(Arrays.copyOf(x, n)), ranks(Arrays.copyOf(y, n)));
	}

	/** Midrank transform: ties receive the average of their tied positions. */
	public static double[] ranks(double[] v) {
		int n = v.length;
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(v[a], v[b]));
		double[] r = new double[n];
		int i = 0;
		while (i < n) {
			int j = i;
			// Equal values are adjacent after sorting, so the run order[i..j] holds one tie group.
			// NaN never compares equal, so each NaN gets its own rank.
			while (j + 1 < n && v[order[j + 1]] == v[order[i]])
				j++;
			// Positions i..j are 0-based; for example, a tie at positions 2 and 3 gets rank
			// (3+4)/2 = 3.5.
			double avg = (i + 1 + (j + 1)) / 2d; // 1-based ranks
			for (int k = i; k <= j; k++)
				r[order[k]] = avg;
			i = j + 1;
		}
		return r;
	}

	/**
	 * Ordinary least-squares line fit y = slope*x + intercept.
	 * 
	 * @param x independent array
	 * @param y dependent array
	 * @return array [slope, intercept], or [NaN, NaN] when undefined (fewer
	 *         than two points, or zero variance in x)
	 */
	public static double[] linearFit(double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		if (n < 2)
			return new double[] { Double.NaN, Double.NaN };
		double mx = 0, my = 0;
		for (int i = 0; i < n; i++) {
			mx += x[i];
			my += y[i];
		}
		mx /= n;
		my /= n;
		double sxx = 0, sxy = 0;
		for (int i = 0; i < n; i++) {
			double dx = x[i] - mx;
			sxx += dx * dx;
			sxy += dx * (y[i] - my);
		}
		if (sxx <= 0)
			return new double[] { Double.NaN, Double.NaN };
		double slope = sxy / sxx;
		return new double[] { slope, my - slope * mx };
	}

	// ---------------------------------------------------------- risk statistics
	// Pure empirical statistics over a caller-supplied distribution.

	/**
	 * Empirical quantile using linear interpolation between order statistics
	 * (the common "type 7" definition).
	 * 
	 * @param v sample values (not required to be sorted)
	 * @param p percentile in [0,100]; clamped to that range
	 * @return the p-th percentile, or Double.NaN for an empty sample
	 */
	public static double percentile(double[] v, double p) {
		int n = v.length;
		if (n == 0)
			return Double.NaN;
		// Sorting a clone leaves the caller's array unchanged.
		double[] s = v.clone();
		Arrays.sort(s);
		if (n == 1)
			return s[0];
		// Type-7 rank is p/100*(n-1). For example, p=90 with n=11 gives rank 9.0, an exact
		// element; with n=10 it gives 8.1, so the result is 0.9*s[8]+0.1*s[9].
		double rank = Math.max(0d, Math.min(100d, p)) / 100d * (n - 1);
		int lo = (int) Math.floor(rank);
		int hi = (int) Math.ceil(rank);
		if (lo == hi)
			return s[lo];
		double f = rank - lo;
		return s[lo] * (1 - f) + s[hi] * f;
	}

	/**
	 * Value-at-Risk: the p-th percentile of the sample.
	 */
	public static double valueAtRisk(double[] v, double p) {
		return percentile(v, p);
	}

	/**
	 * Conditional Value-at-Risk (expected shortfall): the mean of the outcomes
	 * at or above the VaR at percentile p.
	 * 
	 * @param v sample values
	 * @param p percentile in [0,100]
	 * @return mean of the samples whose outcome is {@code >= VaR(p)}, or
	 *         Double.NaN for an empty sample
	 */
	public static double conditionalValueAtRisk(double[] v, double p) {
		if (v.length == 0)
			return Double.NaN;
		double var = percentile(v, p);
		double sum = 0;
		int c = 0;
		for (double x : v)
			if (x >= var) {
				sum += x;
				c++;
			}
		// The value var lies within [min, max], so at least the maximum satisfies x >= var and c
		// is normally positive; the fallback only applies when the comparison fails, such as with
		// NaN values.
		return c > 0 ? sum / c : var;
	}

	/**
	 * Empirical exceedance probability P(X &gt; x) -- the fraction of samples
	 * strictly above {@code x}.
	 */
	public static double exceedanceProb(double[] v, double x) {
		if (v.length == 0)
			return Double.NaN;
		int c = 0;
		for (double d : v)
			if (d > x)
				c++;
		return c / (double) v.length;
	}

	/**
	 * Number of samples in the tail at or above VaR(p).
	 */
	public static int tailCount(double[] v, double p) {
		if (v.length == 0)
			return 0;
		double var = percentile(v, p);
		int c = 0;
		for (double x : v)
			if (x >= var)
				c++;
		return c;
	}

	/**
	 * Bootstrap standard errors for quantiles (VaR) and the upper-tail
	 * Conditional Value-at-Risk, by resampling the samples with replacement.
	 * 
	 * @param v            the observed quantity samples
	 * @param ps           the percentiles to evaluate (in [0,100])
	 * @param replications number of bootstrap resamples
	 * @param seed         random seed for the resampling
	 * @return {@code double[m][2]} -- for each percentile, {@code [0]} = standard
	 *         error of VaR, {@code [1]} = standard error of CVaR (NaN for an
	 *         empty sample, 0 for a single sample or {@code replications < 1})
	 */
	public static double[][] riskBootstrapSe(double[] v, double[] ps, int replications, long seed) {
		int n = v.length;
		int k = ps.length;
		double[][] out = new double[k][2];
		if (n == 0) {
			for (double[] row : out)
				row[0] = row[1] = Double.NaN;
			return out;
		}
		// A single sample resamples to itself every time, so every standard error is 0. With no
		// replications nothing is drawn, and the zero-filled rows are returned.
		if (n == 1 || replications < 1)
			return out;

		// The fixed seed makes the standard errors reproducible across calls.
		Random rnd = new Random(seed);
		double[] s = new double[n];
		double[] suffix = new double[n + 1];
		double[] sVar = new double[k], sVar2 = new double[k], sCv = new double[k], sCv2 = new double[k];
		for (int b = 0; b < replications; b++) {
			for (int i = 0; i < n; i++)
				s[i] = v[rnd.nextInt(n)];
			Arrays.sort(s);
			// suffix[i] = sum of s[i..n-1], so the upper-tail sum is a single lookup
			suffix[n] = 0d;
			for (int i = n - 1; i >= 0; i--)
				suffix[i] = suffix[i + 1] + s[i];
			for (int j = 0; j < k; j++) {
				double var = quantileSorted(s, ps[j]);
				// Tail starts at the first value >= VaR, which matches conditionalValueAtRisk's x
				// >= var rule. Because s is sorted, the tail is a contiguous suffix.
				int idx = lowerBound(s, var); // tail = s[idx..n-1]
				// When idx == n, no element reaches var, which can happen with NaN; the VaR itself
				// then stands in for the tail mean.
				double cv = (idx < n) ? suffix[idx] / (n - idx) : var;
				sVar[j] += var;
				sVar2[j] += var * var;
				sCv[j] += cv;
				sCv2[j] += cv * cv;
			}
		}
		for (int j = 0; j < k; j++) {
			out[j][0] = sd(sVar[j], sVar2[j], replications);
			out[j][1] = sd(sCv[j], sCv2[j], replications);
		}
		return out;
	}

	/** 400-replication bootstrap quantile standard errors with a fixed seed. */
	public static double[][] riskBootstrapSe(double[] v, double[] ps) {
		// The defaults are 400 resamples and a fixed seed, so repeated calls return identical
		// results.
		return riskBootstrapSe(v, ps, 400, 0x9E3779B9L);
	}

	/** Type-7 quantile of an already-ascending array (no re-sort). */
	private static double quantileSorted(double[] s, double p) {
		int n = s.length;
		if (n == 1)
			return s[0];
		double rank = Math.max(0d, Math.min(100d, p)) / 100d * (n - 1);
		int lo = (int) Math.floor(rank);
		int hi = (int) Math.ceil(rank);
		if (lo == hi)
			return s[lo];
		double f = rank - lo;
		return s[lo] * (1 - f) + s[hi] * f;
	}

	/** Standard deviation from running sum / sum-of-squares over {@code n} draws. */
	private static double sd(double sum, double sumSq, int n) {
		if (n < 2)
			return 0d;
		// The single-pass variance formula can go slightly negative through cancellation, so the
		// result is clamped to 0 below before taking the square root.
		double var = (sumSq - sum * sum / n) / (n - 1);
		return var > 0 ? Math.sqrt(var) : 0d;
	}

	// ------------------------------------------------------- mutual information
	// Entropy and mutual information over pre-binned int[] codes (-1 = missing),
	// plus a continuous/discrete mutual-information estimate.

	/**
	 * Equal-frequency binning: each value gets a bin code in [0, bins) by its
	 * sorted position, using at most {@code k} bins and no more bins than there
	 * are distinct values.
	 * 
	 * @param v values to bin
	 * @param k requested number of bins
	 * @return bin code per value, aligned with {@code v}
	 */
	public static int[] equalFrequencyBins(double[] v, int k) {
		int n = v.length;
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(v[a], v[b]));
		// The distinct count caps the bins so that no bin code is left empty when there are few
		// unique values.
		int distinct = n == 0 ? 0 : 1;
		for (int i = 1; i < n; i++)
			if (v[order[i]] != v[order[i - 1]])
				distinct++;
		int bins = Math.max(1, Math.min(k, distinct));
		int[] binOf = new int[n];
		for (int rank = 0; rank < n; rank++)
			binOf[order[rank]] = Math.min(bins - 1, (int) ((long) rank * bins / n));
		return binOf;
	}

	/**
	 * Shannon entropy (bits) of a categorical variable from its pre-binned codes.
	 * 
	 * @param x codes, one per observation (-1 = missing, skipped)
	 * @return entropy in bits, or 0 for an empty / single-state variable
	 */
	public static double entropyBits(int[] x) {
		int n = x.length;
		int k = binCount(x, n);
		// At least one slot so that an all-missing input still allocates; codes are assumed to be
		// < k, which binCount guarantees.
		double[] p = new double[Math.max(1, k)];
		int used = 0;
		for (int i = 0; i < n; i++) {
			if (x[i] >= 0) {
				p[x[i]]++;
				used++;
			}
		}
		if (used == 0)
			return 0d;
			double h = 0d;
		for (double c : p)
			if (c > 0) {
				double pi = c / used;
				h -= pi * log2(pi);
			}
			return h;
		}
	
		/**
		 * Mutual information I(X;Y) in bits between two pre-binned categorical
		 * variables (e.g. a numeric node after equal-frequency binning and a
		 * categorical node, or two categoricals). I(X;Y) = H(X)+H(Y)-H(X,Y)
		 * 
		 * @param x first variable's bin codes
		 * @param y second variable's bin codes (same observations as {@code x}); the
		 *          lesser of the two lengths is used
		 * @return non-negative mutual information in bits
		 */
		public static double mutualInformationBits(int[] x, int[] y) {
			int n = Math.min(x.length, y.length);
			int kx = binCount(x, n), ky = binCount(y, n);
			// Tables are sized from the largest code seen in each array, so any code >= 0 indexes
			// safely.
			double[][] joint = new double[Math.max(1, kx)][Math.max(1, ky)];
			double[] px = new double[Math.max(1, kx)], py = new double[Math.max(1, ky)];
			int used = 0;
			for (int i = 0; i < n; i++) {
				int a = x[i], c = y[i];
				if (a < 0 || c < 0)
					continue;
				joint[a][c]++;
				px[a]++;
				py[c]++;
				used++;
			}
			if (used == 0)
				return 0d;
			double mi = 0d;
			for (int a = 0; a < px.length; a++)
				for (int c = 0; c < py.length; c++) {
					if (joint[a][c] == 0)
						continue;
					double pxy = joint[a][c] / used;
					double pmarg = (px[a] / used) * (py[c] / used);
					// pmarg is never 0 here because a nonzero joint cell implies nonzero
					// marginals.
					mi += pxy * log2(pxy / pmarg);
				}
			// Floating-point rounding can leave a tiny negative sum for independent variables.
			return Math.max(0d, mi);
		}

		/** Number of bin codes among the first {@code n}: one more than the largest code. */
		private static int binCount(int[] b, int n) {
			int max = -1;
			for (int i = 0; i < n; i++)
				if (b[i] > max)
					max = b[i];
			return max + 1;
		}
		
		/**
		 * Kraskov-Stogbauer-Grassberger style continuous&ndash;discrete
		 * mutual-information estimate in bits, between a continuous numeric variable
		 * {@code x} and an integer class label, using up to {@value #KNN}-nearest
		 * neighbours.
		 * <p>
		 * This is <b>not a normalised measure</b>: it is near zero for independence
		 * and rises toward H(class) as the numeric determines the class. Each
		 * point's distance to its {@code k}-th nearest in-class neighbour is found
		 * by a scan over the sorted class values; then the count {@code m} of the
		 * whole sample whose {@code x} lies strictly within that distance is read
		 * with two binary searches. MI = psi(N) + psi(k) - mean(psi(nClass)) -
		 * mean(psi(m)), with psi the digamma function.
		 * </p>
		 * 
		 * @param x       continuous numeric values (the lesser of the two lengths is
		 *                used)
		 * @param classes integer class labels aligned with {@code x} (negative =
		 *                missing)
		 * @return non-negative MI estimate in bits, or {@code Double.NaN} when no
		 *         class has at least 2 observations or fewer than 4 points remain
		 */
		public static double mutualInformationMixedBits(double[] x, int[] classes) {
			int n = Math.min(x.length, classes.length);

			// class sizes, skipping missing labels
			int states = binCount(classes, n);
			// Every label >= 0 among the first n is below states by construction, so the c <
			// states check is a guard.
			int[] classSize = new int[Math.max(1, states)];
			for (int i = 0; i < n; i++) {
				int c = classes[i];
				if (c >= 0 && c < states)
					classSize[c]++;
			}
			int minNonSingleton = Integer.MAX_VALUE;
			for (int c = 0; c < states; c++)
				if (classSize[c] >= 2)
					minNonSingleton = Math.min(minNonSingleton, classSize[c]);
			if (minNonSingleton == Integer.MAX_VALUE)
				return Double.NaN; // every class is a singleton -- no nearest neighbours
			// Each kept class has at least k other members, so kthNearest always finds k
			// neighbours. For example, a smallest class of 3 gives k = 2.
			int k = Math.min(KNN, minNonSingleton - 1); // largest k every class can support
			if (k < 1)
				return Double.NaN;

			// Compact into parallel arrays of only the labelled points of the
			// non-singleton classes -- singleton classes (len < 2) have no in-class
			// nearest neighbours, so their points are dropped up front.
			int keep = 0;
			for (int i = 0; i < n; i++) {
				int c = classes[i];
				if (c >= 0 && c < states && classSize[c] >= 2)
					keep++;
			}
			// Points are counted only in classes with at least 2 members; fewer than 4 such points
			// returns NaN.
			if (keep < 4)
				return Double.NaN;
			double[] xk = new double[keep];
			int[] yk = new int[keep];
			int t = 0;
			for (int i = 0; i < n; i++) {
				int c = classes[i];
				if (c >= 0 && c < states && classSize[c] >= 2) {
					xk[t] = x[i];
					yk[t] = c;
					t++;
				}
			}

			// global sorted values, for the binary-searched neighbour counts
			double[] sortedX = xk.clone();
			Arrays.sort(sortedX);

			// per-class sorted values, so each point's k-th in-class neighbour is a local
			// scan
			double[][] byClass = new double[states][];
			int[] fill = new int[states];
			for (int c = 0; c < states; c++)
				if (classSize[c] >= 2)
					byClass[c] = new double[classSize[c]];
			for (int i = 0; i < keep; i++) {
				int c = yk[i];
				// fill[c] ends at exactly classSize[c], because the same predicate chose both.
				byClass[c][fill[c]++] = xk[i];
			}
			for (int c = 0; c < states; c++)
				if (byClass[c] != null)
					Arrays.sort(byClass[c]);

			// psi(l) for l = 1..keep via the recurrence psi(l) = psi(l-1) + 1/(l-1)
			// (psi(1) = -EULER_GAMMA); all counts used below are at most keep.
			double[] psi = digammaTable(keep);

			// For each observation (within its class): ri = distance to its k-th in-class
			// neighbour; m = number of all x strictly within ri of xi, counted by binary
			// searches over the whole sorted sample.
			double sumLabel = 0d, sumM = 0d;
			int cnt = 0;
			for (int c = 0; c < states; c++) {
				double[] cs = byClass[c];
				if (cs == null)
					continue; // nClass < 2
				int nc = cs.length;
				for (int p = 0; p < nc; p++) {
					double xi = cs[p];
					double ri = kthNearest(cs, p, k); // distance to k-th in-class nearest neighbour
					int m;
					if (ri > 0) {
						// points with |x - xi| < ri: binary-search the boundaries, then count
						m = lowerBound(sortedX, xi + ri) - upperBound(sortedX, xi - ri);
					} else { // xi sits inside a heavy tie -> the k-th neighbour coincides with it
						m = upperBound(sortedX, xi) - lowerBound(sortedX, xi); // exact ties, |x-xi| == 0
					}
					// m is at least 1 because xi is in sortedX, and psi[0] is undefined (0 in the
					// table), so m must not be 0.
					if (m < 1)
						m = 1; // xi counts itself
					sumLabel += psi[nc];
					sumM += psi[m];
					cnt++;
				}
			}
			if (cnt == 0)
				return Double.NaN;
			// Here cnt equals keep, so psi[cnt] is psi(N) over the retained points.
			double miNats = psi[cnt] + psi[k] - sumLabel / cnt - sumM / cnt;
			return Math.max(0d, miNats) / LN2; // nats to bits; clamp the tiny negative bias
		}
		
		/** Table psi[0..n] of digamma values at integers, via psi(m) = psi(m-1) + 1/(m-1), psi(1) = -EULER_GAMMA. */
		private static double[] digammaTable(int n) {
			// At least two slots so that psi[1] can always be written, even when n is 0.
			double[] psi = new double[Math.max(2, n + 1)];
			psi[1] = -EULER_GAMMA;
			for (int i = 2; i <= n; i++)
				psi[i] = psi[i - 1] + 1d / (i - 1);
			return psi;
		}

		/** Distance from ascending array {@code cs[p]} to its {@code k}-th nearest in-class neighbour (two-pointer expansion). */
		private static double kthNearest(double[] cs, int p, int k) {
			int l = p - 1, r = p + 1;
			double d = 0;
			for (int step = 0; step < k; step++) {
				double dl = (l >= 0) ? (cs[p] - cs[l]) : Double.POSITIVE_INFINITY;
				double dr = (r < cs.length) ? (cs[r] - cs[p]) : Double.POSITIVE_INFINITY;
				// Ties prefer the left neighbour; the expansion never runs past k, and k is below
				// the class size, so at least one side stays finite.
				if (dl <= dr) {
					d = dl;
					l--;
				} else {
					d = dr;
					r++;
				}
			}
			return d;
		}

	// First index whose value is >= key (binary search over an ascending array) --
	// the classic lower/upper bound, used to count points within a radius each side
	// of a point.
	private static int lowerBound(double[] a, double key) {
		int lo = 0, hi = a.length;
		while (lo < hi) {
			// Unsigned shift avoids int overflow in lo+hi for very large arrays.
			int m = (lo + hi) >>> 1;
			if (a[m] < key)
				lo = m + 1;
			else
				hi = m;
		}
		return lo;
	}
		
		/** First index whose value is > key. */
		private static int upperBound(double[] a, double key) {
			int lo = 0, hi = a.length;
			while (lo < hi) {
				int m = (lo + hi) >>> 1;
				if (a[m] <= key)
					lo = m + 1;
				else
					hi = m;
			}
			return lo;
		}
	
		private static double log2(double x) {
			return Math.log(x) / LN2;
		}
	}
