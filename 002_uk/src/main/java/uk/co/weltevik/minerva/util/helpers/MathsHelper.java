/*
 * Static numeric helpers for probability distributions. A distribution comes either as a DataSet
 * of interval or point data points, or as parallel arrays of probabilities and values or ranges.
 * The helpers compute mode, mean, variance, percentiles and quantiles, and turn infinite bin edges
 * into large finite bounds (the scaleInfinities family) before doing arithmetic. Also included are
 * parsing of summary-statistic settings stored on message passing links, rounding and number
 * formatting, counting helpers, combinations and a gamma function. Several methods write into the
 * arrays they are given, either by replacing infinities with ±1e38 or by sorting, and the only
 * shared state is the public static fields.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Abstract and made only of static members, so it cannot be instantiated directly and is used
 * through the class name.
 */
public abstract class MathsHelper {
	
	/**
	 * Fraction of the finite span of a distribution used to pad an infinite
	 * bin edge when locating the mode.
	 */
	private static final double MODE_OPEN_TAIL_PAD_FRACTION = 0.15;
	
	/**
	 * Densities within this fraction of the largest density are treated as
	 * tied, so rounding noise does not split a tied mode.
	 */
	private static final double MODE_TIE_TOLERANCE = 1e-9;

	/**
	 * The node summary statistic carried on a message passing link.
	 */
	public static enum SummaryStatistic {
		MEAN,
		MEDIAN,
		VARIANCE,
		STANDARD_DEVIATION,
		LOWER_PERCENTILE,
		UPPER_PERCENTILE,
		MODE
	}
	
	/**
	 * Calculates the mode of a distribution.
	 *
	 * <p>Bins of different widths are compared by density (probability per
	 * unit width) rather than by raw probability. An infinite bin edge is
	 * replaced by a finite bound padded beyond the finite values of the
	 * distribution. When the distribution holds at least two point values,
	 * each point's mass is spread over the average of the gaps to its
	 * neighbouring points.</p>
	 *
	 * <p>Densities within a small tolerance of the largest are treated as
	 * tied. For a tied run made up only of points the leftmost point is
	 * returned; otherwise the middle of the bounds the run occupies.</p>
	 *
	 * @param ds The distribution.
	 * @param integerNode Whether the node's bins hold whole numbers, stored
	 *                    with inclusive bounds.
	 * @return The mode, or <code>Double.NaN</code> if the distribution is
	 *         empty or holds an unsupported data point.
	 */
	public static double mode(DataSet ds, boolean integerNode) {
		// A null DataSet or a null point list counts as empty, so both give NaN.
		final List<DataPoint> points = ds == null
				? null : ds.getDataPoints();
		final int n = points == null ? 0 : points.size();
		if (n == 0) {
			return Double.NaN;
		}
		
		// Raw bounds and mass of each data point. The raw bounds are kept
		// apart from the padded bounds computed further down.
		final double[] rawLo = new double[n];
		final double[] rawHi = new double[n];
		final double[] mass = new double[n];
		for (int i = 0; i < n; i++) {
			final DataPoint dp = points.get(i);
			// An interval data point keeps its stored bounds as given; infinite edges are dealt
			// with only when the padded bounds are built.
			if (dp instanceof IntervalDataPoint) {
				rawLo[i] = ((IntervalDataPoint) dp).getIntervalLowerBound();
				rawHi[i] = ((IntervalDataPoint) dp).getIntervalUpperBound();
			} else if (dp instanceof AbsoluteDataPoint) {
				// A point has no width; treating it as a zero-width interval
				// lets it share the comparison below.
				rawLo[i] = ((AbsoluteDataPoint) dp).getAbsoluteValue();
				rawHi[i] = rawLo[i];
			} else {
				// Any other DataPoint subtype stops the whole calculation before any density is
				// computed.
				return Double.NaN;
			}
			// The data point's value is used as the probability mass of that bin or point.
			mass[i] = dp.getValue();
		}
		
		// Span of all finite bounds, ignoring infinities and NaN.
		double fmin = Double.POSITIVE_INFINITY;
		double fmax = Double.NEGATIVE_INFINITY;
		boolean anyFinite = false;
		for (int i = 0; i < n; i++) {
			// Infinite and NaN edges are skipped, so the padding below is anchored only on real
			// values.
			for (double b : new double[] {rawLo[i], rawHi[i]}) {
				if (!Double.isInfinite(b) && !Double.isNaN(b)) {
					fmin = Math.min(fmin, b);
					fmax = Math.max(fmax, b);
					anyFinite = true;
				}
			}
		}
		// With no finite bound at all, for example a single (-inf, +inf) bin, a nominal span of 0
		// to 1 keeps the padded edges finite.
		if (!anyFinite) {
			fmin = 0.0;
			fmax = 1.0;
		}
		// Span is always positive after these fallbacks. Example: bins [0,10) and [10,+inf) give
		// span 10, and the infinite edge becomes 10 + 10 * 0.15 = 11.5. A lone point at 5 gives
		// span 5, and a lone point at 0 gives span 1.
		double span = fmax - fmin;
		if (span == 0.0) {
			span = Math.abs(fmin);
		}
		if (span == 0.0) {
			span = 1.0;
		}
		
		// Finite bounds, density and centre of each bin.
		//   - point        : zero width at its value.
		//   - finite edge  : the edge itself.
		//   - infinite edge: padded beyond the outermost finite value.
		// An integer node stores inclusive bounds, so its bins are widened by
		// half a step on each side.
		final double[] density = new double[n];
		final double[] xVal = new double[n];
		final boolean[] isPoint = new boolean[n];
		final double[] binLo = new double[n];
		final double[] binHi = new double[n];
		for (int i = 0; i < n; i++) {
			// On an integer node a zero-width bin is not a point. Stored [3,3] becomes [2.5,3.5],
			// width 1, so its density equals its mass.
			final boolean point = rawLo[i] == rawHi[i] && !integerNode;
			final double lo = point ? rawLo[i]
					: isFiniteValue(rawLo[i])
							? (integerNode ? rawLo[i] - 0.5 : rawLo[i])
							: (fmin - span * MODE_OPEN_TAIL_PAD_FRACTION);
			final double hi = point ? rawHi[i]
					: isFiniteValue(rawHi[i])
							? (integerNode ? rawHi[i] + 0.5 : rawHi[i])
							: (fmax + span * MODE_OPEN_TAIL_PAD_FRACTION);
			final double width = hi - lo;
			isPoint[i] = point;
			binLo[i] = lo;
			binHi[i] = hi;
			// A non-positive width would divide by zero or flip the sign, so the raw mass is used
			// as the density instead.
			density[i] = (point || width <= 0.0) ? mass[i] : (mass[i] / width);
			// A point's centre is its value; a band's centre is its midpoint.
			xVal[i] = point ? rawLo[i] : (lo + hi) / 2.0;
		}
		
		// With at least two points, each point's mass is spread over the
		// average gap to its neighbouring points (taken in increasing order).
		// The whole span is used when that gap is zero.
		int pointCount = 0;
		for (int i = 0; i < n; i++) {
			if (isPoint[i]) {
				pointCount++;
			}
		}
		// A single point keeps its raw mass as its density; spreading needs at least one neighbour
		// to measure a gap.
		if (pointCount >= 2) {
			final double[] ptXs = new double[pointCount];
			int k = 0;
			for (int i = 0; i < n; i++) {
				if (isPoint[i]) {
					ptXs[k++] = xVal[i];
				}
			}
			java.util.Arrays.sort(ptXs);
			for (int i = 0; i < n; i++) {
				if (isPoint[i]) {
					// Because the lookup returns the first match, duplicated point values share
					// one index and so get the same cell.
					final int idx = indexOfFirst(ptXs, xVal[i]);
					final double left = (idx > 0) ? (ptXs[idx] - ptXs[idx - 1])
							: (ptXs[idx + 1] - ptXs[idx]);
					final double right = (idx < ptXs.length - 1) ? (ptXs[idx + 1] - ptXs[idx])
							: (ptXs[idx] - ptXs[idx - 1]);
					// Example with points at 1, 2 and 4: point 2 has gaps 1 and 2, giving cell
					// 1.5. End point 1 reuses its only gap, giving cell 1. Point 4 gets cell 2.
					final double cell = (left + right) / 2.0;
					// The cell is zero only when all points are at one value, for example two
					// points at 3; the span then stands in as the width.
					density[i] = mass[i] / (cell == 0.0 ? span : cell);
				}
			}
		}
		
		// Locate the tallest density, then the first run of consecutive bins
		// within the tie tolerance of it.
		double best = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			if (density[i] > best) {
				best = density[i];
			}
		}
		// Math.abs keeps the threshold at or below best even when best is negative. Example: best
		// 0.4 gives threshold 0.4 - 4e-10.
		final double threshold = best - Math.abs(best) * MODE_TIE_TOLERANCE;
		int lo = 0;
		// The first bin in list order that reaches the threshold starts the run.
		while (lo < n && density[lo] < threshold) {
			lo++;
		}
		if (lo == n) {
			return xVal[0];
		}
		// The run extends only over consecutive list entries. With densities 0.2, 0.5, 0.1, 0.5
		// the run is index 1 alone, so a later equal peak is not merged.
		int hi = lo;
		while (hi + 1 < n && density[hi + 1] >= threshold) {
			hi++;
		}
		
		// A tied run of points only: the mode is the leftmost one.
		boolean allPoints = true;
		for (int i = lo; i <= hi; i++) {
			if (!isPoint[i]) {
				allPoints = false;
				break;
			}
		}
		// A run of points only has no width to take a middle from, so the first point in the run
		// is returned.
		if (allPoints) {
			return xVal[lo];
		}
		
		// Otherwise the mode is the middle of the span the tied bins occupy.
		double spanLo = Double.POSITIVE_INFINITY;
		double spanHi = Double.NEGATIVE_INFINITY;
		// The padded bounds are used here. Example: tied bins [0,10) and [10,20) cover 0 to 20,
		// giving mode 10.
		for (int i = lo; i <= hi; i++) {
			spanLo = Math.min(spanLo, binLo[i]);
			spanHi = Math.max(spanHi, binHi[i]);
		}
		return (spanLo + spanHi) / 2.0;
	}
	
	/**
	 * True only for values that are neither infinite nor NaN.
	 */
	private static boolean isFiniteValue(double d) {
		return !Double.isInfinite(d) && !Double.isNaN(d);
	}
	
	/** Index of the first element equal to <code>v</code>, or 0 if there is none. */
	private static int indexOfFirst(double[] sorted, double v) {
		// Linear scan; in mode the value always exists because the sorted array was built from the
		// same xVal entries.
		for (int i = 0; i < sorted.length; i++) {
			if (sorted[i] == v) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Parses a percentile stored as text on a message passing link.
	 *
	 * <p>Returns <code>null</code> when the text is null or empty, or, with an
	 * error written to the error log, when it cannot be parsed or lies outside
	 * 0 to 100.</p>
	 *
	 * @param raw The stored text.
	 * @return The percentile, or <code>null</code> if there is none that can be
	 *         used.
	 */
	public static Double parsePercentile(String raw) {
		// Surrounding whitespace is ignored, and blank text means no percentile without logging
		// anything.
		if (raw == null || raw.trim().isEmpty()) {
			return null;
		}
		try {
			// Double.parseDouble also accepts forms such as "1e1", which gives 10.
			final double d = Double.parseDouble(raw.trim());
			// NaN fails both range comparisons, so it needs its own test; text "NaN" parses and is
			// rejected here, and "Infinity" is rejected by the range test.
			if (d < 0.0 || d > 100.0 || Double.isNaN(d)) {
				Logger.err().println("Ignoring out-of-range percentile \"" + raw + "\" on a message passing link.");
				return null;
			}
			return d;
		} catch (NumberFormatException ex) {
			Logger.err().println("Ignoring unreadable percentile \"" + raw + "\" on a message passing link.");
			return null;
		}
	}
	
	/**
	 * Looks up a summary statistic by name, defaulting to the mean.
	 *
	 * <p>An unrecognised name is logged as an error and the mean is returned
	 * in its place.</p>
	 *
	 * @param name The stored statistic name, which may be null or empty.
	 * @return The statistic, or {@link SummaryStatistic#MEAN} when the name is
	 *         missing or not recognised.
	 */
	public static SummaryStatistic summaryStatisticOrDefault(String name) {
		// A blank name silently defaults to MEAN, while a non-blank unknown name is logged.
		if (name == null || name.trim().isEmpty()) {
			return SummaryStatistic.MEAN;
		}
		try {
			// Enum.valueOf is case-sensitive, so "mean" is not recognised and falls through to the
			// logged default.
			return SummaryStatistic.valueOf(name.trim());
		} catch (IllegalArgumentException ex) {
			Logger.err().println("Unrecognised summary statistic \"" + name
					+ "\" on a message passing link - passing the MEAN instead."
					+ " The model was probably saved by a newer build.");
			return SummaryStatistic.MEAN;
		}
	}
	
	/**
	 * Public and not final: changing it alters every bound produced by the scaleInfinities
	 * methods. An infinite edge becomes this factor times the magnitude of the opposite edge.
	 */
	public static double INFINITY_SCALER = 1e30;
	
	/**
	 * A summation whose magnitude is below this fraction of the sum of the
	 * magnitudes of its terms is treated as floating point noise.
	 */
	private static final double SUMMATION_NOISE_TOLERANCE = 1e-12;
	
	/**
	 * The first index is the column. Each column is divided in place by its own sum, and a
	 * zero-sum column becomes all zeros. The grand total from before normalising is returned. The
	 * row count is read from the first column. Example: [[1,3],[0,0]] becomes [[0.25,0.75],[0,0]]
	 * and the method returns 4.
	 */
	public static double normaliseMatrix(double[][] matrix) {
		int numColumns = matrix.length;
		int numRows = matrix[0].length;
		
		double summedTableValue = 0.0;
		
		for (int i = 0; i < numColumns; i++) {
			double totalForColumn = 0.0;
			
			for (int j = 0; j < numRows; j++) {
				totalForColumn += matrix[i][j];
			}
			
			summedTableValue += totalForColumn;
			
			
			for (int j = 0; j < numRows; j++) {
				if (totalForColumn != 0.0) {
					matrix[i][j] /= totalForColumn;
				} else {
					matrix[i][j] = 0.0;
				}
			}
		}
		return summedTableValue;
	}
	
	/**
	 * Expectation sum of p * x, for example p [0.5,0.5] and x [0,2] give 1. Infinite entries of
	 * xVals are overwritten with ±1e38 in the caller's array before they are used.
	 */
	public static double mean(double[] pXs, double[] xVals) throws MinervaIndexException {
		double mean = 0.0;
		
		
		if (pXs.length != xVals.length) {
			throw new MinervaIndexException("Can't calculate mean: pXs and xVals have different lengths (" + pXs.length + " and " + xVals.length + ")");
		}
		
		for (int i = 0; i < pXs.length; i++) {
			// Double.toString gives exactly "Infinity" or "-Infinity" for the two infinities, so
			// these tests match only those; NaN is left as is. Both tests use the text captured
			// before replacement, so at most one fires.
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			mean += (pXs[i] * xVals[i]);
		}
		
		// The noise check sees the already substituted values, so the terms it sums are the ones
		// that made the mean.
		return snapSummationNoise(mean, pXs, xVals);
	}
	
	/**
	 * Rounds a weighted sum that is nothing but accumulated floating point
	 * noise to zero.
	 *
	 * <p>For example the mean of [0.5, 0.5] over values +v and -v is zero in
	 * exact arithmetic but may come out as a tiny non-zero value in floating
	 * point. A zero or non-finite sum is returned unchanged, as is any sum
	 * whose terms have a non-finite total magnitude.</p>
	 */
	private static double snapSummationNoise(double sum, double[] weights, double[] values) {
		// Example: weights 0.5 and 0.5 over values 1e10 and about -1e10 give a term magnitude sum
		// of 1e10. Any result below 1e-2 is then snapped to zero.
		if (sum == 0.0 || !isFiniteValue(sum)) {
			return sum;
		}
		
		double scale = 0.0;
		for (int i = 0; i < weights.length; i++) {
			scale += Math.abs(weights[i] * values[i]);
		}
		
		// If the magnitude sum overflows to infinity, no snapping is done.
		return (isFiniteValue(scale) && Math.abs(sum) < scale * SUMMATION_NOISE_TOLERANCE) ? 0.0 : sum;
	}
	
	
	/**
	 * xVals holds probabilities for ranks 1..n, and the result is the expected rank. Example:
	 * [0.2, 0.8] gives 0.2*1 + 0.8*2 = 1.8.
	 */
	public static double rmean(double[] xVals) throws MinervaIndexException {
		double rmean = 0.0;
		
		
		for (int jj = 0; jj < xVals.length; jj++) {
			rmean += (jj + 1) * xVals[jj];
		}
		
		return rmean;
	}
	
	/**
	 * E[rank squared] minus rmean squared, so rmean must come from rmean() on the same array.
	 * Example: [0.2, 0.8] with rmean 1.8 gives 0.2 + 3.2 - 3.24 = 0.16.
	 */
	public static double rVar(double rmean, double[] xVals) throws MinervaIndexException {
		double rvar = 0.0;
		
		
		for (int jj = 0; jj < xVals.length; jj++) {
			rvar += (Math.pow((jj + 1), 2)) * xVals[jj];
		}
		rvar -= (Math.pow(rmean, 2));
		
		return rvar;
	}
	
	/**
	 * Row 0 holds the weights and row 1 the values; the weights need not sum to 1. Example:
	 * weights [1,3] and values [2,6] give (2 + 18) / 4 = 5. A zero weight total gives NaN.
	 * Infinite values in row 1 are overwritten in place.
	 */
	public static double weightedMean(double[][] matrix) throws MinervaIndexException {
		double[] weights = matrix[0];
		double[] xVals = matrix[1];
		
		if (weights.length != xVals.length) {
			throw new MinervaIndexException("Can't calculate weighted mean: weights and xVals have different lengths (" + weights.length + " and " + xVals.length + ")");
		}
		
		double weightSum = 0.0;
		double weightTimesXValSum = 0.0;
		
		for (int i = 0; i < weights.length; i++) {
			weightSum += weights[i];
		}
		
		for (int i = 0; i < weights.length; i++) {
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			weightTimesXValSum += weights[i] * xVals[i];
		}
		
		if (weightSum == 0.0) {
			return Double.NaN;
		} else {
			return weightTimesXValSum / weightSum;
		}
	}
	
	/**
	 * Empty input gives NaN. A NaN in the first slot is returned, because no comparison against it
	 * is true; a NaN elsewhere is passed over.
	 */
	public static double max(double[] values) {
		if (values.length < 1) {
			return Double.NaN;
		}
		double max = values[0];
		
		for (int i = 0; i < values.length; i++) {
			if (values[i] > max) {
				max = values[i];
			}
		}
		return max;
	}
	
	/**
	 * Mirrors max: NaN for empty input, with the same NaN behaviour.
	 */
	public static double min(double[] values) {
		if (values.length < 1) {
			return Double.NaN;
		}
		
		double min = values[0];
		
		for (int i = 0; i < values.length; i++) {
			if (values[i] < min) {
				min = values[i];
			}
		}
		return min;
	}
	
	/**
	 * Weighted mean of the smallest and largest value. Example: weights 1 and 3 over values [2,6]
	 * give (2 + 18) / 4 = 5. Empty values give NaN through min and max, as do two zero weights.
	 */
	public static double mixMinMax(double weightMin, double weightMax, double[] values) {
		double mixMinMax = 0.0;
		
		try {
			double[] weights = new double[2];
			weights[0] = weightMin;
			weights[1] = weightMax;
			
			double[] vals = new double[2];
			vals[0] = MathsHelper.min(values);
			vals[1] = MathsHelper.max(values);
			
			double[][] matrix = new double[2][2];
			matrix[0] = weights;
			matrix[1] = vals;
			
			mixMinMax = weightedMean(matrix);
		} catch (MinervaIndexException mie) {
			mie.printStackTrace(Logger.err());
		}
		return mixMinMax;
	}
	
	public static double weightedMin(double[][] matrix) throws MinervaIndexException {
		double[] calculatedWeightedValues = calculateWeightedValues(matrix);
		return min(calculatedWeightedValues);
	}
	
	public static double weightedMax(double[][] matrix) throws MinervaIndexException {
		double[] calculatedWeightedValues = calculateWeightedValues(matrix);
		return max(calculatedWeightedValues);
	}
	
	/**
	 * Each entry i is (w_i*x_i + sum of the other x) / (w_i + n - 1): value i carries weight w_i
	 * and every other value weight 1. Example: weights [2,1] and x [10,4] give (20 + 4)/3 = 8 and
	 * (4 + 10)/2 = 7.
	 */
	private static double[] calculateWeightedValues(double[][] matrix) throws MinervaIndexException {
		double[] weights = matrix[0];
		double[] xVals = matrix[1];
		
		if (weights.length != xVals.length) {
			throw new MinervaIndexException("Can't calculate weighted min: weights and xVals have different lengths (" + weights.length + " and " + xVals.length + ")");
		}
		
		double[] weightedValues = new double[xVals.length];
		
		for (int i = 0; i < xVals.length; i++) {
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			double divisor = weights[i] + (xVals.length - 1);
			double dividend = weights[i] * xVals[i] + sumArrayExceptIndex(xVals, i);
			if (divisor == 0.0) {
				divisor = weightedValues[i];
			} else {
				weightedValues[i] = dividend / divisor;
			}
		}
		
		return weightedValues;
	}
	
	/**
	 * Plain sum of all entries except the one at the given index.
	 */
	private static double sumArrayExceptIndex(double[] nums, int indexToIgnore) {
		double sum = 0.0;
		
		for (int i = 0; i < nums.length; i++) {
			if (i != indexToIgnore) {
				sum += nums[i];
			}
		}
		return sum;
	}
	
	/**
	 * The mean is taken first, which also swaps infinities for ±1e38 in xVals, so the squared
	 * deviations use the same substituted values. Example: p [0.5,0.5] and x [0,2] give 0.5*1 +
	 * 0.5*1 = 1.
	 */
	public static double variance(double[] pXs, double[] xVals) throws MinervaIndexException {
		double variance = 0.0;
		
		
		double mean = mean(pXs, xVals);
		
		for (int i = 0; i < pXs.length; i++) {
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			variance += pXs[i] * (Math.pow(xVals[i] - mean, 2));
		}
		
		return variance;
	}
	
	/**
	 * Each data point is cast to IntervalDataPoint, so any other subtype ends in a
	 * ClassCastException. Inside each bin the mass is taken as spread evenly, so the variance
	 * includes the spread within bins and not only the spread between midpoints.
	 */
	public static double variance(DataSet ds) throws MinervaIndexException, MinervaRangeException {
		double variance = 0.0;
		
		
		double[] xVals = new double[ds.getDataPoints().size()];
		double[] pXs = new double[ds.getDataPoints().size()];
		Range[] xIntervals = new Range[ds.getDataPoints().size()];
		
		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			Range r = new Range();
			DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
			IntervalDataPoint idp = (IntervalDataPoint) dp;
			
			r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
			// Infinite edges become large finite bounds so that the midpoint and the cubes below
			// are finite numbers.
			r = scaleInfinities(r);
			xIntervals[i] = r;
			
			double dbl = idp.getValue();
			xVals[i] = r.midPoint();
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			pXs[i] = dbl;
		}
		
		// The mean uses bin midpoints; for an evenly spread bin that equals its exact mean.
		double mean = mean(pXs, xVals);
		
		double sumEx2 = 0.0;
		
		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			double Ex2 = 0.0;
			
			double lowerBound = xIntervals[i].getLowerBound();
			double upperBound = xIntervals[i].getUpperBound();
			// A zero-width bin is a point, so its second moment is simply x squared.
			if (upperBound == lowerBound) {
				Ex2 = Math.pow(xVals[i], 2) * pXs[i];
			} else {
				// (u^3 - l^3) / (3(u - l)) is the mean of x squared over an even spread on [l,u].
				// Example: one bin [0,2] with p = 1 gives E[X^2] = 8/6 and mean 1, so variance
				// 1/3.
				Ex2 = (Math.pow(upperBound, 3) - Math.pow(lowerBound, 3)) / (3 * (upperBound - lowerBound)) * pXs[i];
			}
			
			sumEx2 += Ex2;
		}
		
		variance = sumEx2 - Math.pow(mean, 2);
		
		// Subtracting two nearly equal large numbers can leave a small negative from round-off,
		// and a variance below zero is reported as 0.
		if (variance <= 0.0) {
			variance = 0.0;
		}
		return variance;
	}
	
	/**
	 * Unweighted population variance that divides by n, not n - 1. Example: [1,3] has mean 2 and
	 * variance (1 + 1) / 2 = 1. Empty input gives 0/0 = NaN.
	 */
	public static double variance(double[] xVals) {
		double variance = 0.0;
		
		
		double mean = mean(xVals);
		
		double sum = 0.0;
		
		for (int i = 0; i < xVals.length; i++) {
			String xValsString = Double.toString(xVals[i]);
			if (xValsString.equalsIgnoreCase("Infinity")) {
				xVals[i] = 1e38;
			}
			if (xValsString.equalsIgnoreCase("-Infinity")) {
				xVals[i] = -1e38;
			}
			variance += Math.pow(xVals[i] - mean, 2);
			sum += 1.0;
		}
		
		variance /= sum;
		
		return variance;
	}
	
	/**
	 * Same argument rules as variance(pXs, xVals), including the in-place swap of infinities.
	 */
	public static double standardDeviation(double[] pXs, double[] xVals) throws MinervaIndexException {
		return Math.sqrt(variance(pXs, xVals));
	}
	
	/**
	 * Inverse of the cumulative distribution over bins taken in ascending order. Probabilities are
	 * summed until they reach perc/100, then the result is interpolated linearly inside that bin.
	 * Example: p [0.2,0.5,0.3] over [0,10), [10,20), [20,30) at perc 50: after bin 1 the sum is
	 * 0.7, which exceeds 0.5, giving 10 + (0.3/0.5) * 10 = 16.
	 */
	public static double percentile(double perc, double[] pXs, Range[] xIntervals) throws MinervaIndexException, MinervaRangeException {
		double newProbSum = 0.0;
		double oldProbSum = 0.0;
		double threshold = perc / 100.0;
		
		
		if (pXs.length != xIntervals.length) {
			throw new MinervaIndexException("Can't calculate percentile: pXs and xIntervals have different lengths (" + pXs.length + " and " + xIntervals.length + ")");
		}
		
		if (pXs.length == 0) {
			throw new MinervaIndexException("Can't calculate percentile: There is no data available for the percentile calculation");
		}
		
		if ((perc < 0.0) || (perc > 100.0)) {
			throw new MinervaRangeException("Percentile is " + perc + "; must be between 0 and 100.");
		}
		
		// The 0th and 100th percentiles are the outer edges, so the loop never has to interpolate
		// into an open tail for them.
		if (perc == 0.0) {
			return xIntervals[0].getLowerBound();
		}
		
		if (perc == 100.0) {
			return xIntervals[(xIntervals.length - 1)].getUpperBound();
		}
		
		for (int i = 0; i < pXs.length; i++) {
			oldProbSum = newProbSum;
			newProbSum += pXs[i];
			
			double lower = xIntervals[i].getLowerBound();
			double upper = xIntervals[i].getUpperBound();
			
			
			// An exact hit on the threshold returns the bin's upper edge without interpolating.
			if (newProbSum == threshold) {
				return upper;
			}
			if (newProbSum > threshold) {
				return interpolate(oldProbSum, newProbSum, lower, upper, threshold);
			}
		}
		
		// Reached only when the total probability stays below perc/100.
		return 0.0;
	}
	
	/**
	 * Returns a new array divided by the total, for example [1,3] gives [0.25, 0.75]; a zero total
	 * gives NaN or infinite entries.
	 */
	public static double[] normaliseMarginal(double[] pXs) {
		double[] normalised = new double[pXs.length];
		double sum = 0.0;
		
		for (int i = 0; i < pXs.length; i++) {
			sum = pXs[i] + sum;
		}
		for (int i = 0; i < pXs.length; i++) {
			normalised[i] = pXs[i] / sum;
		}
		return normalised;
	}
	
	/**
	 * Returns the p'th quantile of a sorted set of sampled values, with linear
	 * interpolation between the bracketing order statistics. With p = 0.5 this
	 * is the median.
	 */
	public static double sampleQuantile(double[] sorted, double p) {
		if (sorted == null || sorted.length == 0) {
			return Double.NaN;
		}
		// p is clamped to [0,1] and mapped onto positions 0..n-1. Example: [1,2,3,4] with p = 0.5
		// gives position 1.5, so 2*0.5 + 3*0.5 = 2.5.
		double idx = Math.max(0.0, Math.min(1.0, p)) * (sorted.length - 1);
		int i = (int) Math.floor(idx);
		double frac = idx - i;
		// At p = 1 the position is the last index, so there is no upper neighbour and the last
		// value is returned.
		if (i + 1 < sorted.length) {
			return sorted[i] * (1.0 - frac) + sorted[i + 1] * frac;
		}
		return sorted[i];
	}
	
	/**
	 * Sorts the caller's array in place. Element k (1-based) sits at percent rank 100/N * (k -
	 * 0.5), and values between ranks are interpolated. Example: [10,20,30,40] has ranks 12.5,
	 * 37.5, 62.5, 87.5, so perc 50 lies between 20 and 30, giving 20 + 4*12.5/100 * 10 = 25. Empty
	 * input gives 0.
	 */
	public static double percentile(double perc, double[] ds) {
		double value = 0;
		
		
		java.util.Arrays.sort(ds);
		
		
		double N = ds.length;
		double percentRankLower = 0;
		double percentRankUpper = 0;
		int index = 0;
		
		for (int i = 0; i < ds.length; i++) {
			index = i + 1;
			percentRankLower = 100 / N * (index - 0.5);
			percentRankUpper = 100 / N * ((index + 1) - 0.5);
			// Reaching the last element returns the maximum, which covers any perc beyond the last
			// rank.
			if (i == (ds.length - 1)) {
				value = ds[ds.length - 1];
				break;
			} else if ((perc < percentRankLower) && !(perc > percentRankUpper)) {
				value = ds[i];
				break;
			} else if (!(perc < percentRankLower) && !(perc > percentRankUpper) && (perc == percentRankLower)) {
				value = ds[i];
				break;
			} else if (!(perc < percentRankLower) && !(perc > percentRankUpper) && (perc == percentRankUpper)) {
				value = ds[(i + 1)];
				break;
			} else if (!(perc < percentRankLower) && !(perc > percentRankUpper) && (perc != percentRankUpper) && (perc != percentRankLower)) {
				value = ds[i] + (N * (perc - percentRankLower) / 100) * (ds[(i + 1)] - ds[i]);
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Non-interval points get unit ranges [i, i+1) by position, so for them the percentile comes
	 * out in index units rather than values.
	 */
	public static double percentile(double perc, DataSet ds) throws MinervaIndexException, MinervaRangeException {
		Range[] xIntervals = new Range[ds.getDataPoints().size()];
		double[] pXs = new double[ds.getDataPoints().size()];
		
		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			
			DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
			pXs[i] = dp.getValue();
			Range r = null;
			
			if (dp instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint) dp;
				r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
			} else {
				r = new Range((double) i, (double) (i + 1));
			}
			
			xIntervals[i] = r;
		}
		
		return percentile(perc, pXs, xIntervals);
	}
	
	/**
	 * Maps a cumulative level back to x along a straight line between the bin edges. Example:
	 * levels 0.2 to 0.7 over x 10 to 20 at 0.5 give 10 + 0.6*10 = 16. A non-increasing cumulative
	 * gives NaN.
	 */
	public static double interpolate(double lowerCY, double upperCY, double lowerX, double upperX, double interpolator) {
		double multiplier = 0;
		double ratio = 0;
		
		
		if ((upperCY - lowerCY) > 0) {
			multiplier = (interpolator - lowerCY) / (upperCY - lowerCY);
			ratio = multiplier * (upperX - lowerX);
		} else {
			return Double.NaN;
		}
		
		return lowerX + ratio;
	}
	
	/**
	 * Both edges infinite become ±Double.MAX_VALUE. One infinite edge becomes INFINITY_SCALER
	 * times the magnitude of the other edge, or times 1 when that edge is 0. Example: (-inf, 5]
	 * gives -5e30 and [0, +inf) gives 1e30.
	 */
	public static Range scaleInfinities(Range r) throws MinervaRangeException {
		if ((r.getLowerBound() == Double.NEGATIVE_INFINITY) && (r.getUpperBound() == Double.POSITIVE_INFINITY)) {
			r = new Range(-Double.MAX_VALUE, Double.MAX_VALUE);
			return r;
		}
		
		if (r.getLowerBound() == Double.NEGATIVE_INFINITY) {
			double negativeUpper = -Math.abs(r.getUpperBound());
			double lower = 0;
			
			if (negativeUpper == 0) {
				negativeUpper = -1;
			}
			
			lower = INFINITY_SCALER * negativeUpper;
			
			// An overflowing product is capped at the largest finite double.
			if (lower <= Double.NEGATIVE_INFINITY) {
				lower = -Double.MAX_VALUE;
			}
			
			// Only triggers when INFINITY_SCALER has been set below 1, which could otherwise put
			// the new lower edge above the upper one.
			if (lower > r.getUpperBound()) {
				lower = r.getUpperBound();
			}
			
			r = new Range(lower, r.getUpperBound());
		}
		
		// Runs after the lower-edge step, so it sees the updated range; the both-infinite case
		// already returned above.
		if (r.getUpperBound() == Double.POSITIVE_INFINITY) {
			double positiveLower = Math.abs(r.getLowerBound());
			double upper = 0;
			
			if (positiveLower == 0) {
				positiveLower = 1;
			}
			
			upper = INFINITY_SCALER * positiveLower;
			
			if (upper >= Double.POSITIVE_INFINITY) {
				upper = Double.MAX_VALUE;
			}
			
			// As with the lower edge, this only triggers for an INFINITY_SCALER below 1.
			if (upper < r.getLowerBound()) {
				upper = r.getLowerBound();
			}
			
			r = new Range(r.getLowerBound(), upper);
		}
		
		return r;
	}
	
	/**
	 * For a single value no opposite edge exists, so with a positive INFINITY_SCALER the product
	 * stays infinite and is then clamped to ±Double.MAX_VALUE. Finite values pass through
	 * unchanged.
	 */
	public static double scaleInfinities(double value) {
		if (value == Double.NEGATIVE_INFINITY) {
			double negativeUpper = Math.abs(value);
			value = -INFINITY_SCALER * negativeUpper;
		}
		
		if (value == Double.POSITIVE_INFINITY) {
			double negativeUpper = Math.abs(value);
			value = INFINITY_SCALER * negativeUpper;
		}
		
		if (value == Double.POSITIVE_INFINITY) {
			value = Double.MAX_VALUE;
		}
		
		if (value == Double.NEGATIVE_INFINITY) {
			value = -Double.MAX_VALUE;
		}
		
		return value;
	}
	
	/**
	 * Same scaling rules as the Range version, returned as {lower, upper}, but without clamping
	 * the new bound against the opposite edge.
	 */
	public static double[] scaleInfinitiesNotRangeClass(double lowerBound, double upperBound) throws MinervaRangeException {
		double newLower = lowerBound;
		double newUpper = upperBound;
		
		if ((lowerBound == Double.NEGATIVE_INFINITY) && (upperBound == Double.POSITIVE_INFINITY)) {
			newLower = -Double.MAX_VALUE;
			newUpper = Double.MAX_VALUE;
		} else if (lowerBound == Double.NEGATIVE_INFINITY) {
			double negativeUpper = -Math.abs(upperBound);
			double lower = 0;
			if (negativeUpper == 0) {
				negativeUpper = -1;
			}
			lower = INFINITY_SCALER * negativeUpper;
			if (lower == Double.NEGATIVE_INFINITY) {
				lower = -Double.MAX_VALUE;
			}
			newLower = lower;
			newUpper = upperBound;
		} else if (upperBound == Double.POSITIVE_INFINITY) {
			double positiveLower = Math.abs(lowerBound);
			double upper = 0;
			
			if (positiveLower == 0) {
				positiveLower = 1;
			}
			
			upper = INFINITY_SCALER * positiveLower;
			
			if (upper == Double.POSITIVE_INFINITY) {
				upper = Double.MAX_VALUE;
			}
			
			newLower = lowerBound;
			newUpper = upper;
		}
		
		double[] bounds = {newLower, newUpper};
		return bounds;
	}
	
	/**
	 * Requires range1's upper edge to equal range2's lower edge. Returns (b + c - 2*val) / (c -
	 * a), which falls linearly as val grows. Example: a = 0, b = 1, c = 2 gives 1 at val 0.5, 0.5
	 * at val 1 and 0 at val 1.5.
	 */
	public static double getProbability(double val, Range range1, Range range2) throws MinervaRangeException {
		if (range1.getUpperBound() != range2.getLowerBound()) {
			throw new MinervaRangeException("Ranges are not contiguous: (" + range1 + ") and (" + range2 + ")");
		}
		
		double a = range1.getLowerBound();
		double b = range1.getUpperBound();
		double c = range2.getUpperBound();
		
		return (b + c - 2 * val) / (c - a);
	}
	
	public static boolean eq(double a, double b, double delta) {
		// The tolerance is inclusive, and any NaN makes the comparison false.
		if (Math.abs(a - b) <= delta) {
			return true;
		}
		return false;
	}
	
	/**
	 * Base-10 order of magnitude of |x|: 250 gives 2, 0.05 gives -2, and 1 and 0 give 0. Infinity
	 * gives Integer.MAX_VALUE, and NaN gives 0 because neither loop runs.
	 */
	public static int findExponent(double x) {
		int exponent = 0;
		x = Math.abs(x);
		if (Double.isInfinite(x)) {
			return Integer.MAX_VALUE;
		}
		
		
		if (x > 1.0) {
			while (x >= 1.0) {
				exponent++;
				x /= 10.0;
			}
			
			// The loop counts one division too many, since it stops once x drops below 1; 250
			// takes three divisions to reach 0.25.
			exponent--;
		} else if ((x != 1.0) && (x != 0.0)) {
			while (x < 1.0) {
				exponent--;
				x *= 10.0;
			}
		}
		
		return exponent;
	}
	
	public static Range scaleInfinities(double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException {
		return scaleInfinities(new Range(intervalLowerBound, intervalUpperBound));
	}
	
	/**
	 * Rewrites interval points of the given set in place; point data are left alone.
	 */
	public static void scaleInfinities(DataSet ds) throws MinervaRangeException {
		List dataPoints = ds.getDataPoints();
		
		for (int i = 0; i < dataPoints.size(); i++) {
			DataPoint dp = (DataPoint) dataPoints.get(i);
			if (dp instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint) dp;
				
				double lower = idp.getIntervalLowerBound();
				double upper = idp.getIntervalUpperBound();
				
				Range r = scaleInfinities(lower, upper);
				
				idp.setIntervalLowerBound(r.getLowerBound());
				idp.setIntervalUpperBound(r.getUpperBound());
			}
		}
	}
	
	/**
	 * Walks the decimal digits of the fractional part, at most 18 of them. If 8 identical 0 or 9
	 * digits follow one another after the first non-zero digit, the value is rounded to where that
	 * run began. Example: 0.1000000000001 has digit 1, then a run of zeros starting at place 1, so
	 * it becomes 0.1. Otherwise the input comes back unchanged.
	 */
	public static double removeRoundingError(double x) {
		double originalX = x;
		int THRESHOLD = 8;
		int MAX_NUMBERS = 18;
		int zeroCount = 0;
		boolean numberStarted = false;
		boolean reoccuringNumberEncountered = false;
		int compareX = 0;
		double newX = x;
		
		newX *= 100.0;
		int lastSeenNumber = -1;
		int positionOfLastSeenNumber = -1;
		int numbersEncountered = 0;
		// The int cast drops the integer part, so only fractional digits are examined; for
		// negative inputs the digits come out negative, hence the -9 test.
		int y = (int) x;
		
		x -= y;
		

		while (newX / compareX != 1.0 && numbersEncountered < MAX_NUMBERS) {
			compareX = (int) newX;
			
			x *= 10.0;
			y = (int) x;
			x -= y;
			
			if (y == lastSeenNumber && (y == 0 || y == 9 || y == -9)) {
				// Leading zeros before the first non-zero digit never count toward a run.
				if (numberStarted && ++zeroCount >= THRESHOLD) {
					reoccuringNumberEncountered = true;
					break;
				}
			} else {
				lastSeenNumber = y;
				positionOfLastSeenNumber = numbersEncountered;
				zeroCount = 1;
				
				if (y != 0) {
					numberStarted = true;
				}
			}
			
			newX *= 10.0;
			numbersEncountered++;
		}
		
		if (reoccuringNumberEncountered) {
			originalX = roundDouble(originalX, positionOfLastSeenNumber);
		}
		
		return originalX;
	}
	
	/**
	 * Infinities are first turned into ±Double.MAX_VALUE. Example: 1.2345 with 2 places gives
	 * Math.round(123.45) / 100 = 1.23.
	 */
	public static final double roundDouble(double d, int places) {
		
		d = scaleInfinities(d);
		// Math.round on a double returns a long, so scaling very large values would saturate.
		// Doubles beyond 1e16 are whole numbers, so BigDecimal.setScale with no rounding mode
		// drops no digits for non-negative places; it throws ArithmeticException if places is
		// negative and digits would be lost.
		if ((d > 1e16) || (d < -1e16)) {
			return BigDecimal.valueOf(d).setScale(places).doubleValue();
		}
		
		return Math.round(d * Math.pow(10, places)) / Math.pow(10, places);
	}
	
	/**
	 * Splits [0,1] into n equal consecutive ranges, for example n = 4 gives 0-0.25 up to 0.75-1; n
	 * = 0 gives an empty array.
	 */
	public static Range[] divideZeroToOneIntoRanges(int n) throws MinervaRangeException {
		Range[] ranges = new Range[n];
		
		double lower = 0.0;
		double upper = 0.0;
		
		for (int i = 0; i < ranges.length; i++) {
			lower = upper;
			// Each upper edge is computed from i rather than accumulated, so the last one is
			// exactly 1.0 and each lower edge is exactly the previous upper.
			upper = (double) (i + 1) / n;
			
			ranges[i] = new Range(lower, upper);
		}
		
		return ranges;
	}
	
	/**
	 * Change of base; it can differ from Math.log10 in the last bits.
	 */
	public static double log10(double d) {
		return Math.log(d) / Math.log(10);
	}
	
	/**
	 * Returns 1 as soon as m entries equal the target, otherwise 0. With m <= 0, any non-empty
	 * array gives 1 at its first entry, while an empty array gives 0.
	 */
	public static int mFromN(int m, double[] vals, double targetValue) {
		int totalWithValue = 0;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == targetValue) {
				totalWithValue++;
			}
			if (totalWithValue >= m) {
				return 1;
			}
		}
		return 0;
	}
	
	public static int mFromN(int m, double[] vals) {
		return mFromN(m, vals, 1.0);
	}
	
	/**
	 * Boolean form of the same at-least-m-of-n count.
	 */
	public static int mFromN(int m, boolean[] vals, boolean targetValue) {
		int totalWithValue = 0;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == targetValue) {
				totalWithValue++;
			}
			if (totalWithValue >= m) {
				return 1;
			}
		}
		return 0;
	}
	
	public static int mFromN(int m, boolean[] vals) {
		return mFromN(m, vals, true);
	}
	
	/**
	 * Every range is mapped with the total count, so the ranges are expected to be the n equal
	 * parts of [0,1].
	 */
	public static double[] createMappedRealValues(Range[] ranges) {
		double[] mappedRealValues = new double[ranges.length];
		
		for (int i = 0; i < mappedRealValues.length; i++) {
			mappedRealValues[i] = createMappedRealValue(ranges[i], ranges.length);
		}
		
		return mappedRealValues;
	}
	
	/**
	 * For the i-th of n equal parts of [0,1] the midpoint is (2i+1)/(2n), and this maps it to
	 * i/(n-1). Example: n = 3 turns midpoints 1/6, 1/2, 5/6 into 0, 0.5, 1. With n = 1 it is 0/0 =
	 * NaN.
	 */
	public static double createMappedRealValue(Range r, int n) {
		double m = r.midPoint();
		return (n * m - 0.5) / (n - 1);
	}
	
	/**
	 * Plain arithmetic mean; empty input gives 0/0 = NaN.
	 */
	public static double mean(double[] values) {
		double sum = 0.0;
		
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
		}
		return sum / values.length;
	}
	
	/**
	 * Returns the powers of ten that lie within [lower, upper], with a zero bound first moved to
	 * 1. Example: 5 to 2000 gives [10, 100, 1000], and 2 to 5 gives an empty array.
	 */
	public static double[] getContainedLogValues(double lower, double upper) {
		if (lower == 0) {
			lower += 1;
		}
		if (upper == 0) {
			upper += 1;
		}
		if (lower >= upper) {
			return new double[0];
		}
		double lowerInverseLog_t1 = log10(lower);
		// Rounding to the nearest whole number and then stepping up when that falls below gives
		// the ceiling of the log; an exact power such as 10 is kept. The log passes through float
		// on the way.
		int lowerInverseLog = Math.round((float) lowerInverseLog_t1);
		if (lowerInverseLog < lowerInverseLog_t1) {
			lowerInverseLog++;
		}
		
		double upperInverseLog_t1 = Math.log10(upper);
		int upperInverseLog = Math.round((float) upperInverseLog_t1);
		// Mirrors the lower bound to give the floor of the upper log.
		if (upperInverseLog > upperInverseLog_t1) {
			upperInverseLog--;
		}
		
		int counter = 0;
		
		// When no power fits, the floor is one below the ceiling, so the size is 0.
		double[] values = new double[(upperInverseLog - lowerInverseLog) + 1];
		for (int i = lowerInverseLog; i <= upperInverseLog; i++) {
			double logValue = Math.pow(10, i);
			values[(counter++)] = logValue;
		}
		
		return values;
	}
	
	/**
	 * Inclusive list of whole numbers as doubles, for example 2 to 4 gives [2, 3, 4]; a reversed
	 * range gives an empty array.
	 */
	public static double[] getIntsInRangeAsRealValues(int lower, int upper) {
		if (upper < lower) {
			return new double[0];
		}
		if (upper == lower) {
			double[] d = new double[1];
			d[0] = lower;
			return d;
		}
		
		int size = upper - lower + 1;
		double[] realValues = new double[size];
		
		for (int i = 0; i < size; i++) {
			realValues[i] = lower + i;
		}
		
		return realValues;
	}
	
	/**
	 * Works on a clone and adds 1 to the upper bound of every interval point in it, so stored
	 * [3,5] becomes [3,6]. The clone is returned.
	 */
	public static DataSet adjustForIntegerIntervalNode(DataSet ds) {
		DataSet cloneDS = (DataSet) ds.clone();
		for (int i = 0; i < cloneDS.getDataPoints().size(); i++) {
			if (ds.getDataPoints().get(i) instanceof IntervalDataPoint) {
				IntervalDataPoint dp = (IntervalDataPoint) cloneDS.getDataPoints().get(i);
				dp.setIntervalUpperBound(dp.getIntervalUpperBound() + 1);
			}
		}
		
		return cloneDS;
	}
	
	/**
	 * Sub-range edges outside the range are replaced by the range's edges, then both are expressed
	 * as fractions of the range. Example: range [10,20] with sub-range [12,25] gives [0.2, 1.0]. A
	 * range whose lower edge exceeds its upper edge by less than 1e-8 is accepted.
	 */
	public static double[] normaliseRange(double rangeLower, double rangeUpper, double subRangeLower, double subRangeUpper) throws MinervaRangeException {
		if ((rangeLower > rangeUpper) && (Math.abs(rangeLower - rangeUpper) >= 0.00000001)) {
			throw new MinervaRangeException("Lower range value is greater than upper range value.");
		}
		if (subRangeLower > subRangeUpper) {
			throw new MinervaRangeException("Lower subrange value is greater than upper subrange value.");
		}
		if ((subRangeLower < rangeLower) || (subRangeLower > rangeUpper)) {
			subRangeLower = rangeLower;
		}
		if ((subRangeUpper < rangeLower) || (subRangeUpper > rangeUpper)) {
			subRangeUpper = rangeUpper;
		}
		double[] range = new double[2];
		range[0] = (subRangeLower - rangeLower) / (rangeUpper - rangeLower);
		range[1] = (subRangeUpper - rangeLower) / (rangeUpper - rangeLower);
		return range;
	}
	
	/**
	 * Zero or negative values become 4.9E-324, the smallest positive double; NaN passes through
	 * unchanged.
	 */
	public static double checkNonZeroParameter(double param) {
		if (param <= 0.0) {
			param = 4.9E-324;
		}
		return param;
	}
	
	/**
	 * Negative values become 0; zero and above are unchanged.
	 */
	public static int checkPositiveParameter(int param) {
		if (param < 0) {
			param = 0;
		}
		return param;
	}
	
	/**
	 * Clamps to [0,1]; NaN passes through unchanged.
	 */
	public static double checkProbabilityParameter(double p) {
		if (p < 0.0) {
			p = 0.0;
		} else if (p > 1.0) {
			p = 1.0;
		}
		return p;
	}
	
	/**
	 * A product of two non-zero numbers that underflows to zero becomes 4.9E-324 instead. Example:
	 * 1e-200 * 1e-200. The substitute is positive even when the true product is negative.
	 */
	public static double multiplyButAvoidFalseZeros(double val1, double val2) {
		double multiple = val1 * val2;
		if ((multiple == 0.0) && (val1 != 0.0) && (val2 != 0.0)) {
			multiple = 4.9E-324;
		}
		return multiple;
	}
	
	/**
	 * Same underflow guard for division, for example 1e-300 / 1e300; dividing by zero still gives
	 * an infinity or NaN.
	 */
	public static double divideButAvoidFalseZeros(double val1, double val2) {
		double divider = val1 / val2;
		if ((divider == 0.0) && (val1 != 0.0) && (val2 != 0.0)) {
			divider = 4.9E-324;
		}
		return divider;
	}
	
	/**
	 * The gamma function in the Lanczos series form with g = 7; for example gamma(5) is close to
	 * 24.
	 */
	public static double gamma(double x) {
		double[] p = {0.9999999999998099, 676.5203681218851, -1259.1392167224028, 771.3234287776531, -176.6150291621406, 12.507343278686905, -0.13857109526572012, 9.984369578019572E-6, 1.5056327351493116E-7};
		
		int g = 7;
		// Below 0.5 the reflection formula gamma(x) * gamma(1 - x) = pi / sin(pi x) moves the
		// argument into the range the series handles.
		if (x < 0.5) {
			return 3.141592653589793D / (Math.sin(3.141592653589793D * x) * gamma(1.0D - x));
		}
		
		x -= 1.0D;
		double a = p[0];
		double t = x + g + 0.5D;
		for (int i = 1; i < p.length; i++) {
			a += p[i] / (x + i);
		}
		
		return Math.sqrt(6.283185307179586D) * Math.pow(t, x + 0.5D) * Math.exp(-t) * a;
	}
	
	/**
	 * Keeps the integer part and rounds the fractional part to two significant digits, restoring
	 * the sign at the end. Example: 3.14159 gives 3.14, and 0.000123456 gives 0.00012.
	 */
	public static double roundDoubleCompact(double number) {
		if (number == 0.0D) {
			return number;
		}
		
		int negativeM = 1;
		if (number < 0.0D) {
			negativeM = -1;
		}
		number = Math.abs(number);
		
		int integerPart = (int) Math.floor(number);
		double base = 1.0D;
		number -= integerPart;
		if (number == 0.0D) {
			return integerPart;
		}
		
		// The fraction is scaled until it is at least 10, so two significant digits sit before the
		// point and Math.round decides the rest.
		while (Math.abs(number) < 10.0D) {
			number *= 10.0D;
			base *= 10.0D;
		}
		double toReturn = integerPart + (double) Math.round(number) / base;
		return toReturn * negativeM;
	}
	
	/**
	 * Exponents from -6 to 6 use plain notation with up to six decimals. Other values use
	 * exponential notation, with DecimalFormat's "E" marker turned into " e".
	 */
	public static String formatDoubleAsIntOrSN(double d) {
		int exp = findExponent(d);
		String s;
		
		if ((-6 <= exp) && (exp <= 6)) {
			s = DF_FLOAT.format(d);
		} else {
			s = DF_EXPONENTIAL.format(d).replace("E", " e");
		}
		return s;
	}
	
	/**
	 * Patterns used by formatDoubleAsIntOrSN; both are public and shared by all callers.
	 */
	public static DecimalFormat DF_EXPONENTIAL = new DecimalFormat("##0.##E0");
	public static DecimalFormat DF_FLOAT = new DecimalFormat("##0.######");
	
	/**
	 * n choose r by Pascal's rule with a memo table, for example combinations(4, 2) = 6. The
	 * result must fit in a long.
	 */
	public static long combinations(int n, int r) {
		long[][] cache = new long[n + 1][n + 1];
		if ((n < 0) || (r > n)) {
			throw new IllegalArgumentException("Nonsense args");
		}
		return c(n, r, cache);
	}
	
	private static long c(int n, int r, long[][] cache) {
		if ((r == 0) || (r == n)) {
			cache[n][r] = 1L;
			return 1L;
		}
		
		// Every stored count is at least 1, so 0 marks an entry not yet computed.
		if (cache[n][r] != 0L) {
			return cache[n][r];
		}
		
		cache[n][r] = (c(n - 1, r - 1, cache) + c(n - 1, r, cache));
		// A negative sum means the long addition wrapped around, which is reported as a
		// RuntimeException.
		if (cache[n][r] < 0L) {
			throw new RuntimeException("Woops too big");
		}
		
		return cache[n][r];
	}
	
	/**
	 * Sorts the caller's array in place. An even count averages the middle two, so [3,1,4,2] gives
	 * 2.5. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static double median(double[] values) {
		Arrays.sort(values);
		double median;
		
		int totalElements = values.length;
		if (totalElements % 2 == 0) {
			double sumOfMiddleElements = values[(totalElements / 2)] + values[(totalElements / 2 - 1)];
			median = sumOfMiddleElements / 2.0D;
		} else {
			median = values[(values.length / 2)];
		}
		
		return median;
	}
}
