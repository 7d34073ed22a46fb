package uk.co.weltevik.minerva.analysis.convolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;

/**
 * Per-column severity distributions on one shared grid: {@link #build} rebins every column onto the union of all the
 * columns' finite breakpoints. Mass is spread uniformly through each source interval, except that a zero-width point mass
 * lands whole in the bin starting at its breakpoint.
 */
public final class ColumnSet {

	private final int[] counts;

	private final double[] grid;

	/**
	 * Every row has grid.length - 1 entries; a bin's mass covers grid[bin] up to grid[bin + 1].
	 */
	private final double[][] mass; // mass[column][bin]

	private ColumnSet(final int[] counts, final double[] grid, final double[][] mass) {
		this.counts = counts;
		this.grid = grid;
		this.mass = mass;
	}

	/**
	 * Build the aligned column set. {@code counts[i]} is the fixed frequency of {@code columns[i]}.
	 */
	public static ColumnSet build(final int[] counts, final DataSet[] columns) {
		if (counts.length != columns.length) {
			throw new IllegalArgumentException("counts and columns must be the same length");
		}
		// Infinite bounds are left out of the grid, so unbounded intervals contribute no
		// breakpoints; a lone breakpoint gives one zero-width bin, and with none no bins exist.
		final double[] grid = unionOfBreakpoints(columns);
		final double[][] mass = new double[columns.length][];
		for (int c = 0; c < columns.length; c++) {
			mass[c] = spread(columns[c], grid);
		}
		// counts is cloned so that later changes by the caller cannot alter this set.
		return new ColumnSet(counts.clone(), grid, mass);
	}

	/**
	 * Frequency n per column, in column order.
	 */
	public int[] counts() {
		return counts.clone();
	}

	/**
	 * The severity breakpoints shared by every column.
	 */
	public double[] grid() {
		return grid.clone();
	}

	/**
	 * Number of severity bins (one fewer than {@link #grid()}).
	 */
	public int bins() {
		return grid.length - 1;
	}

	/**
	 * Number of columns held.
	 */
	public int size() {
		return mass.length;
	}

	/**
	 * Rebin every column onto another breakpoint set.
	 * <p/>
	 * A source bin is split across the target bins it overlaps in proportion to the lengths of the overlaps. A source bin
	 * that sits wholly inside one target bin moves its whole mass to that target bin.
	 *
	 * @param bounds strictly increasing breakpoints; {@code bounds.length - 1} is the bin count
	 * @return rebinned mass, {@code [column][bin]}
	 */
	public double[][] rebin(final double[] bounds) {
		final int states = bounds.length - 1;
		final double[][] out = new double[mass.length][states];
		for (int c = 0; c < mass.length; c++) {
			final double[] src = mass[c];
			final double[] dst = out[c];
			// Both grids are sorted, so the target cursor t only moves forward across the source
			// bins of one column.
			for (int t = 0, f = 0; f < src.length; f++) {
				final double m = src[f];
				if (m == 0) {
					continue; // nothing in an empty source bin to move
				}
				final double lo = grid[f];
				final double hi = grid[f + 1];
				while (t < states && bounds[t + 1] <= lo) {
					t++; // earlier target bins end at or before this source bin starts
				}
				if (t >= states) {
					break; // the remaining source bins lie wholly above the target range
				}
				// A zero-width source bin also takes this branch whenever it lies in range.
				if (lo >= bounds[t] && hi <= bounds[t + 1]) {
					dst[t] += m; // wholly inside one target bin
					continue;
				}
				final double width = hi - lo;
				for (int g = t; g < states && bounds[g] < hi; g++) {
					final double a = Math.max(lo, bounds[g]);
					final double b = Math.min(hi, bounds[g + 1]);
					if (b > a) {
						// Example: source [0,10) of mass 1 against targets [0,4),[4,20) puts 0.4
						// in the first and 0.6 in the second.
						dst[g] += width > 0 ? m * (b - a) / width : m;
					}
				}
				// mass above bounds[states] is dropped , it lies outside the target range
			}
		}
		return out;
	}

	/**
	 * The union of every column's interval breakpoints, sorted, finite, and de-duplicated; a lone breakpoint is kept
	 * twice, as one zero-width bin.
	 */
	private static double[] unionOfBreakpoints(final DataSet[] columns) {
		final List<Double> all = new ArrayList<>();
		for (final DataSet ds : columns) {
			final List pts = ds.getDataPoints();
			for (int i = 0; i < pts.size(); i++) {
				final DataPoint dp = (DataPoint) pts.get(i);
				if (dp instanceof IntervalDataPoint) {
					final IntervalDataPoint idp = (IntervalDataPoint) dp;
					final double lo = idp.getIntervalLowerBound();
					final double hi = idp.getIntervalUpperBound();
					if (!Double.isInfinite(lo)) {
						all.add(lo);
					}
					if (!Double.isInfinite(hi)) {
						all.add(hi);
					}
				}
			}
		}
		final double[] raw = new double[all.size()];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = all.get(i);
		}
		Arrays.sort(raw);
		int n = 0;
		for (int i = 0; i < raw.length; i++) {
			// Exact equality is enough after sorting, since duplicates sit next to each other;
			// near-equal values stay as separate breakpoints.
			if (i == 0 || raw[i] != raw[i - 1]) {
				raw[n++] = raw[i];
			}
		}
		return n == 1 ? new double[] { raw[0], raw[0] } : Arrays.copyOf(raw, n);
	}

	/**
	 * Spread one column's interval masses over the shared bins, uniform within source bin; a zero-width point mass lands
	 * in the bin starting at its breakpoint (the last bin for the top breakpoint).
	 */
	private static double[] spread(final DataSet column, final double[] grid) {
		final double[] out = new double[grid.length - 1];
		final List pts = column.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			final DataPoint dp = (DataPoint) pts.get(i);
			if (!(dp instanceof IntervalDataPoint)) {
				continue;
			}
			final IntervalDataPoint idp = (IntervalDataPoint) dp;
			final double lo = idp.getIntervalLowerBound();
			final double hi = idp.getIntervalUpperBound();
			final double m = idp.getValue();
			if (m == 0 || Double.isInfinite(lo) || Double.isInfinite(hi)) {
				continue; // nothing to spread, or an unbounded mass the grid cannot hold
			}
			if (hi == lo) {
				final int at = Arrays.binarySearch(grid, lo);
				// An exact hit at the top breakpoint falls into the last bin. Otherwise -at - 2 is
				// the bin whose start lies below lo.
				final int bin = at >= 0 ? Math.min(at, out.length - 1) : Math.max(0, -at - 2);
				out[bin] += m;
				continue;
			}
			// walk from the bin containing lo until past hi
			int b = Arrays.binarySearch(grid, lo);
			if (b < 0) {
				// binarySearch returns -(insertion point) - 1, so -b - 2 is the index of the
				// breakpoint just below lo.
				b = -b - 2;
			}
			final double width = hi - lo;
			for (b = Math.max(b, 0); b < out.length && grid[b] < hi; b++) {
				final double a = Math.max(lo, grid[b]);
				final double z = Math.min(hi, grid[b + 1]);
				if (z > a) {
					// Example: mass 1 on [0,10) over a grid 0,5,10 puts 0.5 in each bin.
					out[b] += m * (z - a) / width;
				}
			}
		}
		return out;
	}
}
