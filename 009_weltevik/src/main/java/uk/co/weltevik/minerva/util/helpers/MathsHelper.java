package uk.co.weltevik.minerva.util.helpers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * MathsHelper provides assorted static mathematical helper methods.
 */
public abstract class MathsHelper {


	/**
	 * SummaryStatistic is an enumeration of statistics that may be calculated for a DataSet.
	 */
	public enum SummaryStatistic {
		MEAN, MEDIAN, VARIANCE, STANDARD_DEVIATION, LOWER_PERCENTILE,
		UPPER_PERCENTILE 
	}
	
	
	/**
	 * INFINITY_SCALER is the multiplier factor used when replacing infinities with more tractable values.
	 */
	public static double INFINITY_SCALER = 10;


	/**
	 * normaliseMatrix() restructures the supplied matrix so that all columns sum to one.
	 *
	 * @param  matrix Matrix whose columns are to be made to sum to one
	 * @return double Sum of entire matrix before normalising
	 */
	public static double normaliseMatrix(double[][] matrix) {
		// The first index is treated as the column, and every column must be as long as matrix[0].
		// An empty outer array throws here.
		int numColumns = matrix.length;
		int numRows = matrix[0].length;

		double summedTableValue = 0;

		for (int i = 0; i < numColumns; i++) {
			double totalForColumn = 0;

			for (int j = 0; j < numRows; j++)
				totalForColumn += matrix[i][j];
			summedTableValue += totalForColumn;
			// A column summing to zero is set to all zeros instead of dividing by zero.
			for (int j = 0; j < numRows; j++)
				if (totalForColumn != 0)
					matrix[i][j] = matrix[i][j] / totalForColumn;
				else
					matrix[i][j] = 0;
		}
		return summedTableValue;
	}


	/**
	 * mean(...) returns the mean of the supplied data.
	 *
	 * @param  pXs Probability of each xVal. Use 1.0 for each datum if data is unequally weighted
	 * @param  xVals The data for which the mean is to be calculated
	 * @return double The mean of the supplied data
	 * @throws MinervaIndexException Thrown if the pXs array and the xVals array differ in size
	 */
	public static double mean(double[] pXs, double[] xVals) throws MinervaIndexException {
		double mean = 0;

		if (pXs.length != xVals.length)
			throw new MinervaIndexException("Can't calculate mean: pXs and xVals have different lengths (" + pXs.length + " and " + xVals.length + ")");

		for (int i = 0; i < pXs.length; i++) {
			String xValsString = Double.toString(xVals[i]);

			// Double.toString gives exactly "Infinity" or "-Infinity" for the infinities. These
			// are replaced with plus or minus 1e38 so the products stay finite, except when the
			// weight is 0. Note that this writes back into the caller's array.
			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;
			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = -1.E38;
			// No division by the total weight takes place, so pXs must already sum to one. With
			// weights of 1.0 the result is the plain sum, not the average.
			mean += pXs[i] * xVals[i];

		}

		return mean;
	}


	/**
	 * rmean(...) returns a rank-based mean of the supplied data.
	 *
	 * @param  xVals The data for which the rmean is to be calculated
	 * @return double The rmean of the supplied data
	 * @throws MinervaIndexException Not currently used
	 */
	public static double rmean(double[] xVals) throws MinervaIndexException {
		double rmean = 0;
		for (int jj = 0; jj < xVals.length; jj++)
			rmean += (jj + 1) * xVals[jj];
		return rmean;
	}


	/**
	 * rVar(...) returns a rank-based variance of the supplied data.
	 *
	 * @param  rmean rank-based mean of the supplied data
	 * @param  xVals The data for which the variance is to be calculated
	 * @return double The variance of the supplied data
	 * @throws MinervaIndexException Not currently used
	 */
	public static double rVar(double rmean, double[] xVals) throws MinervaIndexException {
		double rvar = 0;
		for (int jj = 0; jj < xVals.length; jj++)
			rvar += Math.pow(jj + 1, 2) * xVals[jj];
		// Uses E(R^2) - E(R)^2, so this only holds when rmean came from rmean() on the same xVals
		// and xVals sums to one.
		rvar = rvar - Math.pow(rmean, 2);
		return rvar;
	}


	/**
	 * weightedMean(...) returns the weighted mean of the supplied data.
	 *
	 * @param  matrix double[][] array comprising an array of weights, and an array of corresponding data values
	 * @return double The weighted mean of the supplied data
	 * @throws MinervaIndexException Thrown if the array of weights and the array of values have different lengths
	 */
	public static double weightedMean(double[][] matrix) throws MinervaIndexException {
		double[] weights = matrix[0];
		double[] xVals = matrix[1];

		if (weights.length != xVals.length)
			throw new MinervaIndexException("Can't calculate weighted mean: weights and xVals have different lengths (" + weights.length + " and " + xVals.length + ")");

		double weightSum = 0;
		double weightTimesXValSum = 0;

		for (int i = 0; i < weights.length; i++)
			weightSum = weightSum  +  weights[i];

		for (int i = 0; i < weights.length; i++) {
			String xValsString = Double.toString(xVals[i]);

			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;
			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = -1.E38;
			weightTimesXValSum += weights[i] * xVals[i];
		}

		// A zero total weight returns NaN instead of dividing by zero. Negative weights are still
		// accepted.
		if (weightSum == 0)
			return Double.NaN;
		else
			return weightTimesXValSum / weightSum;
	}


	/**
	 * max(...) returns the maximum of the supplied array of values.
	 *
	 * @param  values Array of values for which the maximum is required
	 * @return double The maximum value in the supplied array of values
	 */
	public static double max(double[] values) {
		if (values.length < 1)
			return Double.NaN;
		else {
			double max = values[0];

			for (int i = 0; i < values.length; i++) {
				if (values[i] > max)
					max = values[i];
			}

			return max;
		}
	}


	/**
	 * min(...) returns the minimum of the supplied array of values.
	 *
	 * @param  values Array of values for which the minimum is required
	 * @return double The minimum of the supplied array of values
	 */
	public static double min(double[] values) {
		if (values.length < 1)
			return Double.NaN;
		else {
			double min = values[0];

			for (int i = 0; i < values.length; i++) {
				if (values[i] < min)
					min = values[i];
			}

			return min;
		}
	}


	/**
	 * 
	 * mixMinMax(...) returns the weighted mean of the minimum and maximum value of
	 * the supplied values, using the weights supplied in the first two arguments.
	 * @param weightMin Weight (single value) to be applied to the minimum value
	 * @param weightMax  Weight (single value) to be applied to the maximum value
	 * @param values Array if values from which the minimum and maximum are derived
	 * @return double The weighted mean of the minimum and maximum
	 */
	public static double mixMinMax(double weightMin, double weightMax, double[] values) {
		double mixMinMax = 0.0;
		try {
			double[] weights = { weightMin, weightMax };
			double[] vals = { min(values), max(values) };
			double matrix[][] = { weights, vals };
			mixMinMax = MathsHelper.weightedMean(matrix);
			
		} catch (MinervaIndexException mie) {
			mie.printStackTrace(Environment.err());
			}
		return mixMinMax;
	}


	/**
	 * weightedMin(...) returns the weighted minimum of the supplied data.
	 *
	 * @param  matrix double[][] array comprising an array of weights, and an array of corresponding data values
	 * @return double The weighted minimum of the supplied data
	 * @throws MinervaIndexException Thrown if the array of weights and the array of values have different lengths
	 */
	public static double weightedMin(double[][] matrix) throws MinervaIndexException {
		return min(calculateWeightedValues(matrix));
	}


	/**
	 * weightedMax(...) returns the weighted maximum of the supplied data.
	 *
	 * @param  matrix double[][] array comprising an array of weights, and an array of corresponding data values
	 * @return double The weighted maximum of the supplied data
	 * @throws MinervaIndexException Thrown if the array of weights and the array of values have different lengths
	 */
	public static double weightedMax(double[][] matrix) throws MinervaIndexException {
		return max(calculateWeightedValues(matrix));
	}


	/**
	 * calculateWeightedValues(...) is a helper method used when calculating weighted minima or maxima.
	 *
	 * @param  matrix double[][] array comprising an array of weights, and an array of corresponding data values
	 * @throws MinervaIndexException Thrown if the array of weights and the array of values have different lengths
	 * @return double Array of adjusted values, weighted with respect to the whole population
	 */
	private static double[] calculateWeightedValues(double[][] matrix) throws MinervaIndexException {
		double[] weights = matrix[0];
		double[] xVals = matrix[1];

		if (weights.length != xVals.length)
			throw new MinervaIndexException("Can't calculate weighted min: weights and xVals have different lengths (" + weights.length + " and " + xVals.length + ")");

		double weightedValues[] = new double[xVals.length];

		for (int i = 0; i < xVals.length; i++) {
			String xValsString = Double.toString(xVals[i]);

			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;
			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = -1.E38;
			// Each value is averaged with all the other values, where the other values carry
			// weight one each and this value carries weights[i]. For example, with values {2, 4,
			// 6} and weight 3 on index 0 the result is (3*2 + 4 + 6) / (3 + 2) = 3.2.
			double divisor = weights[i] + (xVals.length - 1);
			double dividend = ((weights[i] * xVals[i]) + sumArrayExceptIndex(xVals, i));

			// A zero divisor only occurs when weights[i] equals 1 - length. The weighted value
			// then stays 0, and the assignment to divisor has no further effect.
			if (divisor == 0.0)
				divisor = weightedValues[i];
			else
				weightedValues[i] = dividend / divisor;

		}

		return weightedValues;
	}


	/**
	 * sumArrayExceptIndex(...) is a helper method used when calculating weighted minima or maxima.
	 * <br>It totals the values in the supplied array, except for that which appears at the supplied index.
	 *
	 * @param  nums The values to total
	 * @param  indexToIgnore Index of the item which is to be ignored
	 * @return double Total of the array's contents, except for that which appears at the supplied index
	 */
	private static double sumArrayExceptIndex(double[] nums, int indexToIgnore) {
		double sum = 0;

		for (int i = 0; i < nums.length; i++) {
			if (i != indexToIgnore)
				sum += nums[i];
		}

		return sum;
	}


	/**
	 * variance(...) returns the variance of the supplied data.
	 *
	 * @param  pXs Weight probabilities. Use 1.0 for each datum if data is unequally weighted
	 * @param  xVals The data for which the variance is to be calculated
	 * @return double The variance of the supplied data
	 * @throws MinervaIndexException Thrown if the pXs array and the xVals array differ in size
	 */
	public static double variance(double[] pXs, double[] xVals) throws MinervaIndexException {
		double variance = 0.0f;
		double mean = mean(pXs, xVals);

		for (int i = 0; i < pXs.length; i++) {

			String xValsString = Double.toString(xVals[i]);

			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;

			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = - 1.E38;
			variance = variance + pXs[i] * Math.pow(xVals[i] - mean, 2);
		}

		return variance;
	}
	

	/**
	 * variance(ds) returns the variance of the supplied data set.
	 * <br>
	 * <br>The MEAN VARIANCE expectation for a node is:
	 * <br>
	 * <br>E(X^2)   -  [E(X)]^2
	 * <br>
	 * <br>
	 * <br>The DataSet consists of a set of intervals, x, with a probability, p, for each.
	 * <br>The formula used for calculating the variance for continuous distributions is:
	 * <br>VAR = SUM OVER i FOR ALL INTERVALS ( p(i) * { [x_u(i)^3 - x_l(i)^3] / [3*( x_u(i) - x_l(i) ) ] }  ) - [MEAN OF DISTRIBUTION ] ^ 2
	 * <br>
	 * <br>...where: p(i) is the weight associated with the interval x(i)
	 * <br>x_u(i) is the upper bound of interval x(i)
	 * <br>x_l(i) is the lower bound of interval x(i)
	 * <br>MEAN OF DISTRIBUTION is the mean of the distribution represented by the supplied DataSet
	 *
	 * @param  ds DataSet for which the variance is requestedd.
	 * <br>The DataSet must be normalised, a requirement which may be met by invoking the DataSet.normalise() method first if required
	 * @exception MinervaIndexException Thrown if the array of interval weights and the array of interval values have different lengths
	 * @exception MinervaRangeException Thrown if an invalid range is encountered
	 * @return double The variance of the supplied DataSet.
	 */
	public static double variance(DataSet ds) throws MinervaIndexException, MinervaRangeException {
		double variance = 0.0f;
		double xVals[] = new double[ds.getDataPoints().size()];
		double pXs[] = new double[ds.getDataPoints().size()];
		Range xIntervals[] = new Range[ds.getDataPoints().size()];

		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			Range r = new Range();
			DataPoint dp = (DataPoint)ds.getDataPoints().get(i);
			// Every data point must be an IntervalDataPoint, otherwise this cast throws
			// ClassCastException.
			IntervalDataPoint idp = (IntervalDataPoint)dp;
			r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());

			// Infinite interval ends are replaced before midpoints and cubes are taken. Otherwise
			// the mean and E(X^2) would turn into NaN or infinity.
			r = MathsHelper.scaleInfinities(r);
			xIntervals[i] = r;

			double probability = idp.getValue();

			xVals[i] = r.midPoint();

			
			String xValsString = Double.toString(xVals[i]);

			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;

			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = - 1.E38;

			pXs[i] = probability;
		}

		double mean = mean(pXs, xVals);

		double sumEx2 = 0.0f;

		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			double ex2 = 0.0f;
			double lowerBound = xIntervals[i].getLowerBound();
			double upperBound = xIntervals[i].getUpperBound();

			// A zero-width interval is a point mass, so its x^2 term is used directly. This avoids
			// dividing by zero below.
			if (upperBound == lowerBound)
				ex2 = Math.pow(xVals[i], 2) * pXs[i];
			else
				ex2 = (((Math.pow(upperBound, 3) - Math.pow(lowerBound, 3)) / (3 * (upperBound - lowerBound))) * pXs[i]);
			sumEx2 = sumEx2 + ex2;
		}

		variance = sumEx2 - Math.pow(mean, 2);
		// Rounding can make E(X^2) - E(X)^2 slightly negative, so the result is clamped at zero.
		if (variance <= 0)
			variance = 0.0f;
		return variance;
	}


	/**
	 * variance(...) returns the variance of the supplied data.
	 *
	 * @param  xVals The data for which the variance is to be calculated
	 * @return double The variance of the supplied data
	 * @throws MinervaIndexException Not currently used
	 */
	public static double variance(double[] xVals) throws MinervaIndexException {
		double variance = 0.0f;
		double mean = mean(xVals);
		double sum = 0.0f;

		for (int i = 0; i < xVals.length; i++) {

			String xValsString = Double.toString(xVals[i]);

			if (xValsString.equalsIgnoreCase("Infinity"))
				xVals[i] = 1.E38;

			if (xValsString.equalsIgnoreCase("-Infinity"))
				xVals[i] = - 1.E38;
			variance = variance + Math.pow(xVals[i] - mean, 2);
			sum = sum + 1;
		}

		// This is the population variance, divided by n rather than n-1. An empty array gives 0/0
		// = NaN.
		variance = variance / sum;
		return variance;
	}


	/**
	 * standardDeviation(...) returns the standard deviation of the supplied data.
	 *
	 * @param  pXs Weight probabilities. Use 1.0 for each datum if data is unequally weighted
	 * @param  xVals The data for which the standard deviation is to be calculated
	 * @return double The standard deviation of the supplied data
	 * @throws MinervaIndexException Thrown if the pXs array and the xVals array differ in size
	 */
	public static double standardDeviation(double[] pXs, double[] xVals) throws MinervaIndexException {
		return Math.sqrt(variance(pXs, xVals));
	}


	/**
	 * percentile(perc, pXs[], xIntervals) returns the percentile specified in the first argument, calculated for the supplied data
	 * and probabilities.
	 *
	 * @param  perc The percentile to be returned, expressed as a number between 0 and 100
	 * @param  pXs Double array of weight probabilities. Use 1.0 for each datum if data is unequally weighted
	 * @param  xIntervals Array of Range instances for each interval in the data set. The Range contains the lower and upper bounds of the interval
	 * @return double The percentile specified in the first argument, calculated for the supplied data
	 * @throws MinervaRangeException If the specified percentile is not between 0 and 100
	 * @throws MinervaIndexException Thrown if the array of probabilities does not match the array with the lengths of the intervals, or if there is no data
	 */
	public static double percentile(double perc, double[] pXs, Range[] xIntervals) throws MinervaIndexException, MinervaRangeException {
		double newProbSum = 0.0f;
		double oldProbSum = 0.0f;
		double threshold = perc/100.0f;

		if (pXs.length != xIntervals.length)
			throw new MinervaIndexException("Can't calculate percentile: pXs and xIntervals have different lengths (" + pXs.length + " and " + xIntervals.length + ")");

		if (pXs.length == 0) {
			throw new MinervaIndexException("Can't calculate percentile: There is no data available for the percentile calculation");
		} else {
			if ((perc < 0) || (perc > 100)) 
				throw new MinervaRangeException("Percentile is " +perc + "; must be between 0 and 100.");
			else if (perc == 0) 
				return xIntervals[0].getLowerBound();
			else if (perc == 100) 
				return xIntervals[xIntervals.length - 1].getUpperBound();
			
			for (int i = 0; i < pXs.length; i++) {
				oldProbSum = newProbSum;
				newProbSum += pXs[i];
				
				double lower = xIntervals[i].getLowerBound();
				double upper = xIntervals[i].getUpperBound();
					
				// This is an exact float comparison. Otherwise the threshold is linearly
				// interpolated within the interval whose cumulative probability first passes it.
				if (newProbSum == threshold) 
					return upper;
				else if (newProbSum > threshold) 					
					return interpolate(oldProbSum, newProbSum, lower, upper, threshold);
			}
			
			// This is reached when the probabilities sum to less than the threshold.
			return 0;
		}
	}
	
	
	/**
	 * percentile(double perc, DataSet ds) returns the percentile specified in the first argument, calculated for the supplied data
	 * set.
	 *
	 * @param  perc The percentile to be returned, expressed as a number between 0 and 100
	 * @param  ds The DataSet for which the percentile is required
	 * @return double The percentile specified in the first argument, calculated for the supplied data set
	 * @throws MinervaRangeException If the specified percentile is not between 0 and 100
	 * @throws MinervaIndexException Thrown if the data set contains no data
	 */
	public static double percentile(double perc, DataSet ds) throws MinervaIndexException, MinervaRangeException {
		Range[] xIntervals = new Range[ds.getDataPoints().size()];
		double[] pXs = new double[ds.getDataPoints().size()];

		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			DataPoint dp = (DataPoint)ds.getDataPoints().get(i);
			pXs[i] = dp.getValue();
			Range r = null;
			if (dp instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint)dp;
				r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
			} else
				r = new Range(i, i+1);

			xIntervals[i] = r;
		}			
		return percentile(perc, pXs, xIntervals);
	}
	
	
	/**
	 * interpolate(...) returns the result of the interpolation of the values supplied.
	 * <br>Example: <pre><code>
	 *	MathsHelper.interpolate(0.0, 2.0, 3000.0, 5000.0, 1.0);
	 *	</code> Returns: 4000
	 * </pre>
	 *
	 * @param  lowerCY Lower 'cyclical' value used for the interpolation
	 * @param  upperCY Upper 'cyclical' value used for the interpolation
	 * <br>The upper and lower 'cyclical' values correspond respectively, to the upper and lower 'fixed' values.
	 * @param  lowerX Lower 'fixed' value used for the interpolation
	 * @param  upperX Upper 'fixed' value used for the interpolation
	 * @param  interpolator Value which lies somewhere between the lower and upper 'cyclical' values
	 * @return double The result of the interpolation of the supplied values, or NaN if upperCY is not greater than lowerCY
	 */
	public static double interpolate(double lowerCY, double upperCY, double lowerX, double upperX, double interpolator) {
		// A zero or negative span in the cyclical values gives NaN instead of dividing by zero.
		if (upperCY - lowerCY <= 0)
			return Double.NaN;
		return lowerX + ((interpolator - lowerCY) / (upperCY - lowerCY)) * (upperX - lowerX);
	}


	/**
	 * scaleInfinities(...) returns the supplied Range, substituting a workable value for any infinities which features as the lower and/or upper bounds
	 * of the Range. The substitution value is determined by the INFINITY_SCALER constant.
	 *
	 * @param  r Range to be scaled
	 * @return Range A Range with its infinities scaled
	 * @throws MinervaRangeException Possible thrown by the Range class
	 */
	public static Range scaleInfinities(Range r) throws MinervaRangeException {
		// When both bounds are infinite there is no finite bound to scale from, so the whole
		// double range is used.
		if (r.getLowerBound() == Double.NEGATIVE_INFINITY && r.getUpperBound() == Double.POSITIVE_INFINITY) {
			r = new Range(- Double.MAX_VALUE, Double.MAX_VALUE);
			return r;
		}
		if (r.getLowerBound() == Double.NEGATIVE_INFINITY) {
			// The lower bound becomes INFINITY_SCALER times the negated magnitude of the upper
			// bound, or -1 when that bound is 0. For example (-inf, 5] gives -50 and (-inf, 0]
			// gives -10.
			double negativeUpper = -(Math.abs(r.getUpperBound()));
			double lower = 0;
			if (negativeUpper == 0)
				negativeUpper = -1;
			lower = INFINITY_SCALER * negativeUpper;
			if (lower <= Double.NEGATIVE_INFINITY)
				lower = -Double.MAX_VALUE;
			// This guards against a lower bound ending up above the upper bound, for example when
			// the upper bound is -Double.MAX_VALUE.
			if (lower > r.getUpperBound())
				lower = r.getUpperBound();
			r = new Range(lower, r.getUpperBound());
		}
		if (r.getUpperBound() == Double.POSITIVE_INFINITY) {
			// This mirrors the lower-bound case. For example [3, inf) gives 30 and [0, inf) gives
			// 10.
			double positiveLower = Math.abs(r.getLowerBound());
			double upper = 0;
			if (positiveLower == 0)
				positiveLower = 1;
			upper = INFINITY_SCALER * positiveLower;
			if (upper >= Double.POSITIVE_INFINITY)
				upper = Double.MAX_VALUE;
			// This keeps the upper bound no lower than the lower bound, so the new Range stays
			// ordered.
			if (upper < r.getLowerBound())
				upper = r.getLowerBound();
			r = new Range(r.getLowerBound(), upper);
		}
		return r;
	}


	/**
	 * 
	 * scaleInfinities(...) returns the supplied value, multiplying any infinity
	 * by the INFINITY_SCALER constant.
	 *
	 * @param value Value to be scaled
	 * @return double The supplied value with any infinity scaled
	 * @throws MinervaRangeException Not currently used
	 */
	public static double scaleInfinities(double value) throws MinervaRangeException {
		
		// Infinity multiplied by the scaler is still infinity, so this returns the value
		// unchanged.
		if (value == Double.NEGATIVE_INFINITY) {
			double negativeUpper = Math.abs(value);
			value = (INFINITY_SCALER * negativeUpper) * -1;
			}
		if (value == Double.POSITIVE_INFINITY) {
			double negativeUpper = Math.abs(value);
			value = INFINITY_SCALER * negativeUpper;
			}

			return value;
	}	
	
	/**
	 * scaleInfinitiesNotRangeClass(lowerBound, upperBound) returns an array of doubles containing the lower and upper bounds of the supplied range,
	 * substituting a workable value for any infinities present. The substitution value is determined by the INFINITY_SCALER constant.
	 *
	 * @param  lowerBound Lower bound of the range that is to be scaled
	 * @param  upperBound Upper bound of the range that is to be scaled
	 * @return double Array containing the lower bound and the upper bound of the supplied range, with any infinities scaled
	 * @throws MinervaRangeException Not currently used
	 */
	public static double[] scaleInfinitiesNotRangeClass(double lowerBound, double upperBound) throws MinervaRangeException {
		double newLower = lowerBound;
		double newUpper = upperBound;

		// When both bounds are infinite there is no finite bound to scale from, so the whole
		// double range is returned.
		if (lowerBound == Double.NEGATIVE_INFINITY && upperBound == Double.POSITIVE_INFINITY) {
			newLower = -Double.MAX_VALUE;
			newUpper = Double.MAX_VALUE;
			return new double[] { newLower, newUpper };
		}
		if (lowerBound == Double.NEGATIVE_INFINITY) {
			double negativeUpper = -(Math.abs(upperBound));
			double lower = 0;
			if (negativeUpper == 0)
				negativeUpper = -1;
			lower = INFINITY_SCALER * negativeUpper;
			if (lower == Double.NEGATIVE_INFINITY)
				lower = -Double.MAX_VALUE;
			newLower = lower;
			newUpper = upperBound;
		}
		if (upperBound == Double.POSITIVE_INFINITY) {
			double positiveLower = Math.abs(lowerBound);
			double upper = 0;
			if (positiveLower == 0)
				positiveLower = 1;
			upper = INFINITY_SCALER * positiveLower;
			if (upper == Double.POSITIVE_INFINITY)
				upper = Double.MAX_VALUE;
			// This keeps the original lower bound.
			newLower = lowerBound;
			newUpper = upper;
		}

		double bounds[] = { newLower, newUpper };
		return bounds;
	}


	/**
	 * getProbability(val, range1, range2) uses the population partitioning method to derive the probability for the supplied value.
	 * <br>The calculation works by locating the supplied value within the space created by two neighbouring intervals.
	 * @param  val The value for which a probability is requested. The value must lie in an interval contained in one of the supplied ranges.
	 * @param  range1 One of the two ranges that contain the supplied value.
	 * @param  range2 One of the two ranges that contain the supplied value.
	 * @return double The probability, derived using the population partitioning method, for the supplied value. The value lies in one of the supplied ranges.
	 * @throws MinervaRangeException Thrown if the upper bound of range1 is not the lower bound of range2
	 */
	public static double getProbability(double val, Range range1, Range range2) throws MinervaRangeException {

		
		if (range1.getUpperBound() != range2.getLowerBound())
			throw new MinervaRangeException("Ranges are not contiguous: (" + range1 + ") and (" + range2 + ")");

		double a = range1.getLowerBound();
		double b = range1.getUpperBound();
		double c = range2.getUpperBound();

		// a and c are the outer bounds of the two combined ranges
		return (b + c  -  2 * val) / (c - a);

	}
	
	
	/**
	 * eq(a, b, delta) compares two values taking floating-point rounding errors into account.
	 * <br>Usage example: if "a" was rounded to 1.000000001, eq(a, 1.0, 0.1) evaluates as true
	 *
	 * @param  a Value to compare
	 * @param  b Value to compare
	 * @param  delta The amount by which b can differ from a and still evaluate as being equal
	 * @return boolean comparison of a and b
	 */
	public static boolean eq(double a, double b, double delta) {
		if (Math.abs(a - b) <= delta)
			return true;
		else
			return false;
	}
		

	/**
	 * findExponent(x) returns the decimal exponent of the supplied value.
	 * <br>For example, findExponent(1,000) would return 3 because log(1,000) to the base 10 is 3.
	 * <br>Similarly, findExponent(0.001) would return -3 because log(0.001) to the base 10 is -3.
	 *
	 * @param  x double The amount for which the exponent is requested
	 * @return int The decimal exponent of the supplied double
	 */
	public  static int findExponent(double x) {
		int exponent = 0;

		x = Math.abs(x);
		if (Double.isInfinite(x))
			return Integer.MAX_VALUE;

		// Divides down until x falls below 1, then undoes one step, so the result is floor(log10
		// x). For example 250 gives 2. An input of exactly 1 gives 0.
		if (x > 1) {
			while (x >= 1) {
				x = x / 10;
				exponent++;
			}
			exponent--;

		} else if ((x != 1) && (x != 0))
			while (x < 1) {
				x = x * 10;
				exponent--;
			}

		return exponent;
	}



	public static Range scaleInfinities(double intervalLowerBound, double intervalUpperBound) throws MinervaRangeException {
		return scaleInfinities(new Range(intervalLowerBound, intervalUpperBound));
	}


	
	public static void scaleInfinities(DataSet ds) throws MinervaRangeException {
		List dataPoints = ds.getDataPoints();
		DataPoint dp;
		Range r;
		double lower, upper;
		for (int i = 0; i < dataPoints.size(); i++) {
			dp = (DataPoint)dataPoints.get(i);
			if (dp instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint)dp;
				lower = idp.getIntervalLowerBound();
				upper = idp.getIntervalUpperBound();
				r = MathsHelper.scaleInfinities(lower, upper);
				idp.setIntervalLowerBound(r.getLowerBound());
				idp.setIntervalUpperBound(r.getUpperBound());
			}
		}
	}



	public static double removeRoundingError(double x) {
		double originalX = x;

		//the number of reoccurring digits need to decide that rounding error is in effect
		final int THRESHOLD = 8;

		//the maximum number of digits which will be checked for rounding error
		final int MAX_NUMBERS = 18;

		int zeroCount = 0;
		boolean numberStarted = false;
		boolean reoccuringNumberEncountered = false;
		int compareX = 0;
		double newX = x;
		newX = newX * 100;
		int lastSeenNumber = -1;
		int positionOfLastSeenNumber = -1;

      //keeps track of how many digits have been encountered
		int numbersEncountered = 0;

		// scans the fractional digits one by one; a long run of repeated 0s or 9s
		// is taken as a rounding error, and the value is rounded before that run
		int y = (int)x;
		x -= y;

		// The loop ends when the integer part of the shifted copy newX stops changing relative to
		// compareX, or after MAX_NUMBERS digits. On the first pass compareX is 0, so the division
		// is infinite and the loop always runs at least once.
		while ((newX / compareX != 1) && (numbersEncountered < MAX_NUMBERS)) {
			compareX = (int)newX;
			x = 10 * x;
			y = (int)x;
			x = x - y;

         //determine if a digit appears several times in succession
			if ((y == lastSeenNumber) && ((y == 0) ||(y == 9) || (y == -9))) {
				if (numberStarted)
					zeroCount++;
				if (zeroCount >= THRESHOLD) {
					reoccuringNumberEncountered = true;
					break;
				}
			} else {
				lastSeenNumber = y;
				positionOfLastSeenNumber = numbersEncountered;
				zeroCount = 1;
				if (y != 0)
					numberStarted = true;
			}
			newX = newX * 10;
			numbersEncountered++;
		}

		if (reoccuringNumberEncountered)
			originalX = roundDouble(originalX, positionOfLastSeenNumber);
		return originalX;
	}


	public static final double roundDouble(double d, int places) {

		// Beyond about 1e16 the product d * 10^places can exceed what Math.round can hold in a
		// long, so BigDecimal is used instead. setScale without a rounding mode throws if digits
		// would be lost.
		if (d > 1e16 || d < -1e16)
			return (BigDecimal.valueOf(d).setScale(places)).doubleValue();
		else
			return Math.round(d * Math.pow(10, (double)places)) / Math.pow(10, (double)places);

	}


	public static Range[] divideZeroToOneIntoRanges(int n) throws MinervaRangeException {
		Range[] ranges = new Range[n];
		double lower = 0;
		double upper = 0;
		for(int i = 0; i < ranges.length; i++) {
			lower = upper;
			// The last upper bound is computed as n/n, which is exactly 1. An n of 0 gives an
			// empty array.
			upper =  ((double)(i+1)) / ((double)n);
			ranges[i] = new Range(lower, upper);
		}
		return ranges;
	} 


	public static double log10(double d) {
		return Math.log( d ) / Math.log(10);
	}
	

	/**
	 * mFromN(...) returns 1 if at least m of the supplied values equal the target value, otherwise 0.
	 *
	 * @param  m
	 * @param  vals
	 * @param  targetValue
	 * @return int
	 */
	public static int mFromN(int m, double[] vals, double targetValue) {
		int matches = 0;
		for (int i = 0; i < vals.length; i++) {
			// Returns 1 as soon as m matches have been seen. An m of 0 or less returns 0 for an
			// empty array, because the loop never runs.
			if (vals[i] == targetValue)
				matches++;
			if (matches >= m)
				return 1;
		}
		return 0;
	}


	public static int mFromN(int m, double[] vals) {
		return mFromN(m, vals, 1);
	}
	

	/**
	 * mFromN(...) returns 1 if at least m of the supplied values equal the target value, otherwise 0.
	 *
	 * @param  m
	 * @param  vals
	 * @param  targetValue
	 * @return int
	 */
	public static int mFromN(int m, boolean[] vals, boolean targetValue) {
		int matches = 0;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] == targetValue)
				matches++;
			if (matches >= m)
				return 1;
		}
		return 0;
	}


	public static int mFromN(int m, boolean[] vals) {
		return mFromN(m, vals, true);
	}


	/**
	* maps an array of Ranges representing one of the integer values of a
	* node to an array of the real values which would match those
	* integer values as a node's probabilities are mapped to its CPT.
	* The real values are returned in the same order as the Ranges
	* occur in the input
	*
	* @param  ranges
	* @return double[]
	*/
	public static double[] createMappedRealValues(Range[] ranges){
		double[] mappedRealValues = new double[ranges.length];
		for(int i = 0; i< mappedRealValues.length; i++){
			mappedRealValues[i] = MathsHelper.createMappedRealValue(ranges[i], ranges.length);
		}
		return mappedRealValues;
	}


	/**
	* maps a Range representing one of the integer values of a
	* node to the real value which would match those
	* integer values as a node's probabilities are mapped to its CPT.
	*
	* @param  r
	* @param  n
	* @return double
	*/
	public static double createMappedRealValue(Range r, int n){
		double m = r.midPoint();
		// Maps the midpoint m of n equal ranges on [0, 1] onto evenly spaced points from 0 to 1.
		// For example n = 4 with midpoint 0.125 gives 0, and with midpoint 0.875 gives 1. An n of
		// 1 divides by zero.
		double realValue = ((n * m) - 0.5)/(n -1);
		return realValue;
	}


	/**
	 * mean(values) returns the arithmetic mean of the supplied values.
	 *
	 * @param  values
	 * @return double
	 */
	public static double mean(double[] values){
		double sum = 0;
		for (int i = 0 ; i < values.length; i++) sum += values[i];
		return sum/values.length;
	}


	public static double[] getContainedLogValues(double lower, double upper) {
		// Zero cannot be taken as a log, so it is moved to 1. Negative values give a NaN
		// logarithm.
		if (lower == 0.0)
			lower = lower + 1;
		if (upper == 0.0)
			upper = upper + 1;
		if  (lower >= upper)
			return new double[0];
		double lowerInverseLog_t1 = MathsHelper.log10(lower);
		// Rounds the logarithm up at the lower end and down at the upper end, so only the powers
		// of ten inside [lower, upper] are produced. For example (5, 2000) gives {10, 100, 1000}.
		// Going through float may misjudge values very close to an exact power.
		int lowerInverseLog = Math.round((float)lowerInverseLog_t1);
		if (lowerInverseLog < lowerInverseLog_t1)
			lowerInverseLog++;
		double upperInverseLog_t1 = Math.log10(upper);
		int upperInverseLog = Math.round((float)upperInverseLog_t1);
		if (upperInverseLog > upperInverseLog_t1)
			upperInverseLog--;
		int counter = 0;
		double logValue;
		double[] values = new double[upperInverseLog - lowerInverseLog + 1];
		for(int i = lowerInverseLog; i <= upperInverseLog; i++) {
			logValue = Math.pow(10, i);
			values[counter++] = logValue;
		}
		return values;
	}


	public static double[] getIntsInRangeAsRealValues(int lower, int upper){
		if(upper < lower)
			return new double[0];
		if(upper == lower){
			double[] d = new double[1];
			d[0] = (double) lower;
			return d;
		}
		int size = upper - lower + 1;
		double[] realValues = new double[size];
		for (int i = 0; i < size; i++)
			realValues[i] = (double) (lower + i);
		return realValues;
	}


	/**
	* adjustForIntegerIntervalNode(DataSet ds) takes a DataSet
	* created for an IntegerIntervalNode without any gaps between
	* the DataPoints and alters the upper bound of each DataPoint
	* by 1 so it matches the integersthat occur in an actual
	* IntegerIntervalNode.
	*
	* @param  ds
	* @return DataSet
	*/
	public static DataSet adjustForIntegerIntervalNode(DataSet ds){
		DataSet cloneDS = (DataSet)ds.clone();
		for(int i = 0; i < cloneDS.getDataPoints().size(); i++){
			// The type check reads the original list while the cast reads the clone. This relies
			// on clone keeping the same order and the same types of points.
			if(ds.getDataPoints().get(i) instanceof IntervalDataPoint){
				IntervalDataPoint dp = (IntervalDataPoint)cloneDS.getDataPoints().get(i);
				dp.setIntervalUpperBound(dp.getIntervalUpperBound()+ 1);
			}
		}
		return cloneDS;
	}


	/**
	 * normaliseRange(rangeLower, rangeUpper, subRangeLower, subRangeUpper) takes a range and scale a subset of it to range from 0 to 1
	 *
	 * @param  rangeLower double represents lower range limit
	 * @param  rangeUpper double represents higher range limit
	 * @param  subRangeLower double represents lower sub-range limit
	 * @param  subRangeUpper double represents upper sub-range limit
	 * @return double array represents new the re-scaled range 
	 * @throws MinervaRangeException
	 */
	public static double[] normaliseRange(double rangeLower, double rangeUpper, double subRangeLower, double subRangeUpper) throws MinervaRangeException {

		// Inverted bounds are allowed only when they differ by less than 1e-8, to tolerate
		// rounding. Equal bounds make the divisions below 0/0.
		if (rangeLower > rangeUpper && !(Math.abs(rangeLower-rangeUpper) < 0.00000001))
			throw new MinervaRangeException("Lower range value is greater than upper range value.");
		if (subRangeLower > subRangeUpper)
			throw new MinervaRangeException("Lower subrange value is greater than upper subrange value.");
		// Each sub-range end outside the range is snapped to the nearest range end independently.
		if (subRangeLower < rangeLower || subRangeLower > rangeUpper)
			subRangeLower = rangeLower;
		if (subRangeUpper < rangeLower || subRangeUpper > rangeUpper)
			subRangeUpper = rangeUpper;
		double[] range = new double[2];
		range[0] = (subRangeLower - rangeLower) / (rangeUpper - rangeLower);
		range[1] = (subRangeUpper - rangeLower) / (rangeUpper - rangeLower);
		return range;
	}


	public static double checkNonZeroParameter(double param) {
		// Zero and negative values become Double.MIN_VALUE, the smallest positive double, not
		// zero.
		if (param <= 0)
			param = Double.MIN_VALUE;
		return param;
	}


	public static int checkPositiveParameter(int param) {
			if (param < 0)
				param = 0;
			return param;
		}


	public static double checkProbabilityParameter(double p) {
		if (p < 0)
			p = 0;
		else if (p > 1)
			p = 1;
		return p;
	}


	public static double multiplyButAvoidFalseZeros(double val1, double val2) {
		double multiple = val1 * val2;
		// A product of two non-zero values that underflows to 0 becomes the smallest positive
		// double, so later code does not see a true zero. The sign is not kept.
		if ((multiple = val1 * val2) == 0 && val1 != 0 && val2 != 0)
			multiple = Double.MIN_VALUE;
		return multiple;
	}


	/**
		* divideButAvoidFalseZeros(val1, val2) divides val1 by val2, preventing the
		* answer rounding to zero where possible   
		*
		* @param  val1
		* @param  val2
		* @return double
		*/
	public static double divideButAvoidFalseZeros(double val1, double val2) {
		double divider = val1 / val2;
		// This works the same way for a quotient that underflows. A zero val2 gives an infinity or
		// NaN, which is not changed.
		if (divider == 0 && val1 != 0 && val2 != 0)
			divider = Double.MIN_VALUE;
		return divider;
	}


	/**
		* gamma(x) returns an approximation of the Gamma function at x.
		*
		* @param  x
		* @return double
		*/
	public static double gamma(double x) {
		double[] p = { 0.99999999999980993, 676.5203681218851, -1259.1392167224028,
			771.32342877765313, -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7 };
		int g = 7;
		// Reflection formula for x below 0.5, so the series below only ever runs for x of at least
		// 0.5. The sine term is zero at non-positive integers, where the result becomes infinite
		// or NaN.
		if(x < 0.5) return Math.PI / (Math.sin(Math.PI * x) * gamma(1-x));

		// Lanczos approximation with g = 7 and nine coefficients. The shift by one means the
		// series evaluates Gamma(x) through the expansion for (x-1)!.
		x -= 1;
		double a = p[0];
		double t = x + g + 0.5;
		for(int i = 1; i < p.length; i++) {
		a += p[i] / (x + i);
		}

		return Math.sqrt(2 * Math.PI) * Math.pow(t, x + 0.5) * Math.exp(-t) * a;
	}


	/**
	* roundDoubleCompact returns the supplied value with its fractional part
	* rounded to two significant digits.
	*
	 * @param number 
	 * @return  
	 */	
	public static double roundDoubleCompact(double number) {
	
		if (number == 0) return number;
		
		int negativeM = 1;
		if(number < 0) negativeM = -1;

		number = Math.abs(number);
		int integerPart = (int)Math.floor(number);
		double base = 1.0;
		number = number - (double)integerPart;
		if (number == 0) return integerPart; // if no float part, return int part
		
		// Scales the fractional part until it has two digits before the decimal point, then
		// rounds. For example 3.0456 gives 3.046 and 0.123 gives 0.12.
		while(Math.abs(number) < 10){
			number *= 10;
			base *= 10;
		}
	
		double toReturn = integerPart + (double)(Math.round(number))/base;		

		return toReturn * negativeM;
	}

	/**
	 * formatDoubleAsIntOrSN returns formatted string.
	 * Gives up to 6 decimal places if the decimal exponent is between -6 and 6,
	 * OR Scientific Notation (max 2. d.p) & E (Exponential notation)
	 *
	 * @param d
	 * @return String
	 */		
	public static String formatDoubleAsIntOrSN(double d) {
		
		String s; 
		
		// The exponent decides the format: 10^-6 to 10^6 uses plain decimal format, and anything
		// else uses exponent notation written as " e".
		int exp = MathsHelper.findExponent(d);
		
		// NB range is +/- 6 beyond which use scientific notation, for this purpose
		if (-6 <= exp && exp <=6) {	
	      s = DF_FLOAT.format(d);
		} else {
		  s = DF_EXPONENTIAL.format(d).replace("E", " e");
		}
		
		return s;
	}


	/**
	 * DecimalFormat instances are shared and not synchronised.
	 */
	public static DecimalFormat DF_EXPONENTIAL = new DecimalFormat("##0.##E0"); // Max 2 decimal places, exp notation
	public static DecimalFormat DF_FLOAT = new DecimalFormat("##0.######"); // Max 6 decimal places


	/**
	 * A fast (memoized) implementation of the combination function.
	 */
	public static long combinations(int n, int r) {
		// The cache is sized from n before n is checked, so a negative n raises
		// NegativeArraySizeException here instead of the IllegalArgumentException below. A
		// negative r passes the check and is not guarded.
		long[][] cache = new long[ n + 1 ][ n + 1 ];
		if (n < 0 || r > n) throw new IllegalArgumentException("Nonsense args");
		return c(n, r, cache);
	}


	/**
	 * Pascal's rule C(n,r) = C(n-1,r-1) + C(n-1,r), memoised in cache; a zero entry means not yet
	 * computed, which is sound because every valid C(n,r) is at least 1. A negative entry means
	 * the long sum wrapped, so the call fails rather than return it.
	 */
	private static long c(int n, int r, long[][] cache) {
		if (r == 0 || r == n) {
			return (cache[n][r] = 1);
		} else if (cache[n][r] != 0) {
			return cache[n][r];
		} else {
			cache[n][r] = c(n - 1, r - 1, cache) + c(n - 1, r, cache);
			if (cache[n][r] < 0) throw new RuntimeException("Woops too big");
			return cache[n][r];
		}
	}
	
}
