package uk.co.weltevik.minerva.model.extendedbn;

import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * The NumericalEN class describes an extended node that can take a numerical
 * value (i.e. Discrete or Continuous).
 */

public abstract class NumericalEN extends ExtendedNode {

	/*
	 * CONSTRUCTORS
	 */

	public NumericalEN() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the NameDescription object of the node
	 * @param connBn
	 *            reference to the Connected BN object to which the node
	 *            belongs.
	 */
	public NumericalEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
		super(name, connBn);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the NameDescription object of the node
	 * @param connNodeId
	 *            the ID of the connected BNNode
	 * @param connBn
	 *            the CoreBN to which the node belongs.
	 */

	public NumericalEN(NameDescription name, String connNodeId, CoreBN connBn)
			throws ExtendedBNException {
		super(name, connNodeId, connBn);
	}

	/*
	 * OTHER METHODS AND FUNCTIONS
	 */

	/**
	 * Function for calculating the mean value of a NumericalEN (Discrete,
	 * Continuous), based on the probabilities of the ExtendedStates in comparison with
	 * their Absolutes. This method **assumes that the Discrete node's possible
	 * values are all numeric** and throws an exception.
	 * 
	 * @return a double value for the mean
	 * @see #variance()
	 * @see #standardDeviation()
	 * @see #entropy()
	 */
	public double mean() throws ExtendedBNException {
		double mean = 0.0; // default

		// The arrays are sized by the number of states but filled per marginal data point, so the
		// marginals must hold no more points than there are states.
		double[] xVals = new double[getExtendedStates().size()];
		double[] pXs = new double[getExtendedStates().size()];

		// Fill the two arrays
		fillArraysUsingAbsolutes(xVals, pXs);
		// Get the mean using the MathsHelper
		try {
			// If MathsHelper raises an index exception, the mean is reported as 0.0, which cannot
			// be told apart from a real zero mean.
			mean = MathsHelper.mean(pXs, xVals);
		} catch (MinervaIndexException mre) {
			// keep the default value
		}

		// Return the calculated value for mean.
		return mean;
	}

	/**
	 * Function for calculating the standard deviation (sigma) of a NumericalEN
	 * Node (Discrete, Continuous), based on the probabilities of the
	 * ExtendedStates in comparison with their Absolutes This method **assumes that
	 * the Discrete node's possible values are all numeric** and throws an
	 * exception.
	 * 
	 * @return a double value for the standard deviation
	 * @see #mean()
	 * @see #variance()
	 * @see #entropy()
	 */
	public double standardDeviation() throws ExtendedBNException {
		// Shares variance's fallback, so a failed variance gives a standard deviation of 0.
		return Math.sqrt(variance());
	}

	/**
	 * Function for calculating the variance of a NumericalEN (Discrete,
	 * Continuous), based on the probabilities of the ExtendedStates in comparison with
	 * their Absolutes. This method **assumes that the Discrete node's possible
	 * values are all numeric** and throws an exception.
	 * 
	 * @return a double value for the variance
	 * @see #mean()
	 * @see #standardDeviation()
	 * @see #entropy()
	 */
	public double variance() throws ExtendedBNException {
		double variance = 0.0; // default

		double[] xVals = new double[getExtendedStates().size()];
		double[] pXs = new double[getExtendedStates().size()];

		// Fill the two arrays
		fillArraysUsingAbsolutes(xVals, pXs);
		// Get the variance using the MathsHelper
		try {
			// As in mean, an index failure leaves the variance at 0.0 instead of throwing.
			variance = MathsHelper.variance(pXs, xVals);
		} catch (MinervaIndexException mre) {
			// keep the default value
		}

		// Return the calculated value for variance.
		return variance;
	}

	/**
	 * A function to return the entropy of this node, if it is a Continuous EN
	 * that is dynamically discretisable. Otherwise, it returns -1.
	 * 
	 * @see #mean()
	 * @see #standardDeviation()
	 * @see #variance()
	 * @return the entropy, or -1
	 */
	public double entropy() throws ExtendedBNException {
		// -1 means not applicable. Every node that is not a dynamically discretisable ContinuousEN
		// returns it.
		double entropy = -1; // default

		if (this instanceof ContinuousEN) {
			// Cast (is safe; checked above)
			ContinuousEN node = (ContinuousEN) this;
			// check that this ENode is dynamically discretised
			if (node.dynamicallyDiscretisable) {
				entropy = node.getEntropyError();
				// The entropy error is rounded to 7 decimal places, e.g. 0.123456789 becomes
				// 0.1234568.
				entropy = MathsHelper.roundDouble(entropy, 7);
			}
		}

		return entropy;
	}

	/**
	 * Function for calculating the median of a Numerical EN (Discrete,
	 * Continuous). This is based on the probabilities of the ExtendedStates and
	 * their ranges. This method **assumes that the Discrete node's possible
	 * values are all numeric** and throws an exception.
	 * 
	 * @return a double value for the median
	 * @throws ExtendedBNException
	 *             if it occurred as a result of the algorithm trying to
	 *             calculate the percentile.
	 * @see #percentile(double)
	 */
	public double median() throws ExtendedBNException {
		// perc is a percentage on the 0 to 100 scale, not a 0 to 1 fraction, so the median is 50.
		return percentile(50);
	}

	/**
	 * Function to return a given percentile (a la "x%-ile") for a Numerical EN
	 * (Discrete, Continuous). This is based on the probabilities of the
	 * ExtendedStates and their ranges.
	 * 
	 * @param perc
	 *            the cumulative percentage
	 * @return a double value for the percentile
	 * @throws ExtendedBNException
	 *             if the 'perc' value is out of range, or if it occurred as a
	 *             result of the algorithm trying to calculate the percentile.
	 * @see #median()
	 */
	public double percentile(double perc) throws ExtendedBNException {
		double p = 0.0; // default

		// Both bounds are inclusive, so 0 and 100 are accepted.
		if (perc < 0 || perc > 100)
			throw new ExtendedBNException("Percentile is " + perc
					+ "; must be between 0 and 100.");

		Range[] xIntervals = new Range[getExtendedStates().size()];
		double[] pXs = new double[getExtendedStates().size()];

		// Fill in the arrays with the states
		fillArraysUsingIntervals(xIntervals, pXs);

		// Get the percentile using the MathsHelper
		try {
			// Unlike mean and variance, any failure here is rethrown instead of being replaced by
			// a default.
			p = MathsHelper.percentile(perc, pXs, xIntervals);
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}

		// return the value found
		return p;
	}
	
	/**
	 * Each numeric node type decides how a single number becomes a DataSet for the given output
	 * variable.
	 */
	public abstract DataSet createDataSetFromNumericValue(double numericValue, NameDescription outputVariableDescription) throws ExtendedBNException;


	/**
	 * Utility function for the mean and variance methods. Fills up an array of
	 * x values and corresponding array of probabilities, using the numerical
	 * values of the ExtendedStates.
	 * 
	 * @param xVals
	 *            the numerical value of each state
	 * @param pXs
	 *            the corresponding marginal probability for each state. Must
	 *            be the same length as 'xVals'
	 * @throws ExtendedBNException
	 *             if a problem occurs obtaining the marginals or states.
	 */
	protected void fillArraysUsingAbsolutes(double[] xVals, double[] pXs)
			throws ExtendedBNException {

		// Obtain ExtendedState marginals as a DataSet
		List probDataPoints = getMarginals().getDataPoints();

		// Fill in the arrays with the marginals
		for (int i = 0; i < probDataPoints.size(); i++) {
			// The state is found by the data point's connObjectId, so array positions follow the
			// order of the marginals, not the list of states. xVals[i] and pXs[i] always describe
			// the same state.
			DataPoint dp = (DataPoint) probDataPoints.get(i);

			// extract ExtendedState
			ExtendedState es = getExtendedState(dp.getConnObjectId());

			// Store the values
			xVals[i] = es.getNumericalValue();
			pXs[i] = dp.getValue();
		}
	}

	/**
	 * Utility function for methods that may use linear interpolation (e.g.
	 * median or percentile). Fills an array of x-intervals, and
	 * a corresponing array of probabilities. These arrays may then
	 * be passed to a method in the MathsHelper class to do the interpolation.
	 * 
	 * @param xIntervals
	 *            the range of each state, with infinities scaled to bounded
	 *            values
	 * @param pXs
	 *            the corresponding marginal probability for each state. Must
	 *            be the same length as 'xIntervals'
	 * @throws ExtendedBNException
	 *             if any problem occurs while filling the arrays.
	 */
	protected void fillArraysUsingIntervals(Range[] xIntervals, double[] pXs)
			throws ExtendedBNException {
		try {
			// Obtain ExtendedState marginals as a DataSet
			List probDataPoints = getMarginals().getDataPoints();
			for (int i = 0; i < probDataPoints.size(); i++) {
				DataPoint dp = (DataPoint) probDataPoints.get(i);

				ExtendedState es = getExtendedState(dp.getConnObjectId());
				// extract the corresponding range object and then make sure
				// that
				// any 'infinities' are transformed to bounded doubles
				// (otherwise -- and
				// rightly so -- the maths helper methods would fail).
				Range r = es.getRange();
				// Infinite range bounds are replaced by finite ones so interpolation can proceed.
				// Percentiles that fall in an open-ended state depend on this scaling.
				r = MathsHelper.scaleInfinities(r);
				xIntervals[i] = r;
				pXs[i] = dp.getValue();
			}
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
	}

	/**
	 * Values come out in the order of the extendedStates list, which may differ from the marginal
	 * order used by the fill methods.
	 */
	public double[] getDisceteValues() {
		double[] values = new double[extendedStates.size()];

		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState contExtendedState = extendedStates
					.get(i);
			double value = contExtendedState.getNumericalValue();
			values[i] = value;
		}
		return values;
	}

}
