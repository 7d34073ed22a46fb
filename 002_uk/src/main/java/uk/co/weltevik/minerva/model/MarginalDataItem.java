package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Class for storing a marginal for a BN node, and associated statistics, in a
 * convenient way in the GUI.
 */
public class MarginalDataItem
		implements Writable {

	/**
	 * The internal version of the class being used.
	 */
	public static double version = 6.1;

	/**
	 * This always holds a DataSet, so the write methods and
	 * extendedBNInconsistentEvidencePropagated can use it without a null check. It is replaced,
	 * not mutated, on each update.
	 */
	DataSet dataset = new DataSet();
	private double meanValue = 0.0d;
	private double undefinedFraction = 0.0d;
	private double percentileValue = 0.0;
	/**
	 * The medianValue.
	 */
	private double medianValue = 0.0;
	/**
	 * The percentConfidenceInterval.
	 */
	private double confidenceInterval = 50.0d;
	/**
	 * The lowerPercentile.
	 */
	public double lowerPercentile = 0.0;
	/**
	 * The upperPercentile.
	 */
	public double upperPercentile = 0.0;

	/**
	 * These are not set, written or read anywhere in this class.
	 */
	public double lowerPercentileSetting = 0.0;
	public double upperPercentileSetting = 0.0;

	// Members for storing empirical percentile values
	private transient LinkedHashMap<Double, Double> particlePercentiles = null;
	private transient LinkedHashMap<Double, Double> particlePercentileSe = null;
	private transient ExactMarginalForm exactForm = null;

	/**
	 * The evidence call sign to update this item on if the
	 * onlyUpdateOnMatchedCallSign switch is on.
	 */
	private String callSignToUpdateOn = "";

	/**
	 * Whether this marginal data item is visible or not to the outside world.
	 */
	boolean visible = true;

	/**
	 * Whether this item should only be updated on a propagation with a
	 * matching call sign.
	 */
	private boolean onlyUpdateOnMatchedCallSign = false;
	/**
	 * Whether this item should be updated when all evidence is retracted.
	 */
	private boolean updateOnAllEvidenceRetracted = true;
	private double standardDeviationValue;
	private double varianceValue;
	private double entropyValue;
	/**
	 * -1 marks an entropy error that was not supplied by the stats.
	 */
	private double entropyErrorValue = -1;
	private String scenarioName = "";

	/**
	 * Constructor.
	 */
	public MarginalDataItem() {
	} // do nothing.

	/**
	 * Constructor
	 */
	public MarginalDataItem(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * Get the internal version of the class being used.
	 * 
	 * @return double
	 */
	@Override
	public double getVersion() {
		return version;
	}

	/**
	 * Set the internal version of the class being used.
	 */
	@Override
	public void setVersion(double version) {
		// The version is static, so setting it changes the version reported and written by every
		// instance.
		MarginalDataItem.version = version;
	}

	/**
	 * Updates the DataSet with the marginals from an ExtendedNode.
	 * 
	 * @param exNode
	 *            The exNode value.
	 */
	public void updateDataSet(ExtendedNode exNode) {

		try {
			// This replaces the held dataset with the node's marginals. Any exception is logged
			// and leaves earlier stats in place.
			dataset = exNode.getMarginals();

			// Only non-ranked continuous interval nodes get scientific-format labels. Ranked nodes
			// keep their labels.
			if (exNode instanceof ContinuousIntervalEN && !(exNode instanceof RankedEN))
				dataset.convertLabelsToScientificFormat("##0.#####E0");

			// The scenario name is stamped on the new dataset on every update, because each update
			// replaces the dataset.
			dataset.getName().setShortDescription(this.scenarioName);

			updateStats(exNode);

		} catch (ExtendedBNException e) {
			e.printStackTrace(Logger.err());
		}
	}

	/**
	 * Updates the statistics from the marginals of an ExtendedNode.
	 * 
	 * @param exNode
	 *            The exNode value.
	 */
	@SuppressWarnings("unchecked")
	public void updateStats(ExtendedNode exNode) {

		// Non-numerical nodes are ignored and their statistics keep their previous values.
		if (exNode instanceof NumericalEN) {
			try {

				// set up the DataSet from the extendedNode & collect the data
				// points, for intervals as well as absolute points
				DataSet ds = exNode.getMarginals(); // DataPoints in marginals
				// reflect the evidence

				double[] xVals = new double[ds.getDataPoints().size()];
				double[] pXs = new double[ds.getDataPoints().size()];
				Range[] xIntervals = new Range[ds.getDataPoints().size()];

				for (int i = 0; i < ds.getDataPoints().size(); i++) {
					Range r = new Range();
					DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
					if (dp instanceof AbsoluteDataPoint)
					{
						// interval bounds are equal to absolute value for this
						// data point
						r = new Range(dp.getAbsoluteValue(), dp.getAbsoluteValue());
						// Infinite bounds are scaled so that midPoint() and the percentiles get
						// finite numbers.
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;
						double dbl = dp.getValue();
						// For an absolute point both bounds are equal, so the midpoint is the
						// value itself.
						xVals[i] = r.midPoint();
						pXs[i] = dbl;
					} else {
						IntervalDataPoint idp = (IntervalDataPoint) dp;
						r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;
						double dbl = idp.getValue();
						xVals[i] = r.midPoint();
						pXs[i] = dbl;
					}
				}

				// This second pass rewrites absolute points in the node's own marginals as
				// zero-width intervals. It runs after the arrays are filled, so the statistics
				// below are unaffected, but variance(ds) then sees only interval points.
				for (int i = 0; i < ds.getDataPoints().size(); i++) {

					DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
					Range r = new Range();
					if (dp instanceof AbsoluteDataPoint) {
						IntervalDataPoint idp = new IntervalDataPoint();

						idp.setIntervalLowerBound(dp.getAbsoluteValue());
						idp.setIntervalUpperBound(dp.getAbsoluteValue());
						idp.setValue(dp.getValue());
						ds.getDataPoints().set(i, idp);
					}
				}

				// update the various statistics
				this.meanValue = MathsHelper.mean(pXs, xVals);
				this.medianValue = MathsHelper.percentile(50.0, pXs, xIntervals);
				this.varianceValue = MathsHelper.variance(ds);
				// Variance is computed a second time rather than reusing varianceValue. Both come
				// from the same dataset.
				this.standardDeviationValue = Math.sqrt(MathsHelper.variance(ds));

				// calculation of confidence intervals
				this.percentileValue = MathsHelper.percentile(this.confidenceInterval, pXs, xIntervals);
				// This is the tail left on each side of the central interval. For example,
				// confidenceInterval 50 gives 25, so the bounds fall back to the 25th and 75th
				// percentiles. A value of 90 gives 5 and 95.
				double halfRemaining = (100 - this.confidenceInterval) * 0.5;
				// Set the two percentiles based on the different types of
				// ContinuousEN's
				try {
					ContinuousEN cien = (ContinuousEN) exNode;
					// Entries 1 and 2 of the node's percentile settings are used as the lower and
					// upper percentiles. Entry 0 is skipped. Any failure here, including a failed
					// cast or a list too short for subList, falls back to the symmetric central
					// interval below.
					List<Double> listPercentiles = cien.getPercentileSettingsOnNodeForScenario(null).subList(1, 3);
					this.lowerPercentile = MathsHelper.percentile(listPercentiles.get(0), pXs, xIntervals);
					this.upperPercentile = MathsHelper.percentile(listPercentiles.get(1), pXs, xIntervals);
				} catch (Exception ex) {// if its not a ContinuousEN then revert
					// to percentile values of the central
					// interval
					this.lowerPercentile = MathsHelper.percentile(halfRemaining, pXs, xIntervals);
					this.upperPercentile = MathsHelper.percentile(this.confidenceInterval + halfRemaining, pXs,
							xIntervals);
				}

			} catch (MinervaIndexException e) {
				e.printStackTrace(Logger.err());
			} catch (MinervaRangeException e) {
				e.printStackTrace(Logger.err());
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			}
		}
	}

	/**
	 * This computes the same statistics as updateStats, but from a supplied dataset, and also
	 * records entropy. Every data point must be an IntervalDataPoint, or the cast throws
	 * ClassCastException, which is not caught here. The node must be a NumericalEN.
	 */
	public void updateStatsOnDDNode(DataSet ds, ExtendedBN theEBN, ExtendedNode node)
			throws ExtendedBNException {

		try {
			double[] xVals = new double[ds.getDataPoints().size()];
			double[] pXs = new double[ds.getDataPoints().size()];
			Range[] xIntervals = new Range[ds.getDataPoints().size()];

			for (int i = 0; i < ds.getDataPoints().size(); i++) {
				Range r = new Range();
				DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
				// Unlike updateStats, absolute points are not handled here.
				IntervalDataPoint idp = (IntervalDataPoint) dp;
				r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
				r = MathsHelper.scaleInfinities(r);
				xIntervals[i] = r;
				double dbl = idp.getValue();
				xVals[i] = r.midPoint();
				pXs[i] = dbl;
			}

			NumericalEN nen = (NumericalEN) node;

			// update the various statistics
			this.meanValue = MathsHelper.mean(pXs, xVals);
			this.medianValue = MathsHelper.percentile(50.0, pXs, xIntervals);
			this.varianceValue = MathsHelper.variance(ds);
			this.standardDeviationValue = Math.sqrt(MathsHelper.variance(ds));
			this.entropyValue = nen.entropy();
			// calculation of confidence intervals
			this.percentileValue = MathsHelper.percentile(this.confidenceInterval, pXs, xIntervals);
			double halfRemaining = (100 - this.confidenceInterval) * 0.5;
			// Set the two percentiles based on the different types of
			// ContinuousEN's
			try {
				ContinuousEN cien = (ContinuousEN) nen;
				List<Double> listPercentiles = cien.getPercentileSettingsOnNodeForScenario(null).subList(1, 3);
				this.lowerPercentile = MathsHelper.percentile(listPercentiles.get(0), pXs, xIntervals);
				this.upperPercentile = MathsHelper.percentile(listPercentiles.get(1), pXs, xIntervals);
			} catch (Exception ex) {// if its not a ContinuousEN then revert to
				// percentile values of the central
				// interval
				this.lowerPercentile = MathsHelper.percentile(halfRemaining, pXs, xIntervals);
				this.upperPercentile = MathsHelper.percentile(this.confidenceInterval + halfRemaining, pXs, xIntervals);
			}

		} catch (MinervaIndexException e) {
			e.printStackTrace(Logger.err());
		} catch (MinervaRangeException e) {
			e.printStackTrace(Logger.err());
		}
	}

	/**
	 * Sets the statistics for a node as well as the percentiles of the user
	 * settings.
	 * 
	 * @throws ExtendedBNException
	 */
	public void setStats(int index, ExtendedBN exBN, ExtendedNode exNode)
			throws ExtendedBNException {
		if (exNode instanceof NumericalEN) {
			NumericalEN nen = (NumericalEN) exNode;
			Properties stats = exNode.getStats(index);
			// The stats keys are the statistic name followed by the network name and the node's
			// string form. The "standardDerivaton" key below must be kept exactly as spelled. A
			// missing key throws NullPointerException from toString(), which is not caught here.
			this.meanValue = Double.valueOf(stats.get("mean" + exBN.getName() + exNode).toString()).doubleValue();
			this.medianValue = Double.valueOf(stats.get("median" + exBN.getName() + exNode).toString()).doubleValue();
			this.standardDeviationValue = Double
					.valueOf(stats.get("standardDerivaton" + exBN.getName() + exNode).toString()).doubleValue();
			this.varianceValue = Double.valueOf(stats.get("variance" + exBN.getName() + exNode).toString())
					.doubleValue();
			this.entropyValue = Double.valueOf(stats.get("entropy" + exBN.getName() + exNode).toString())
					.doubleValue();
			// Entropy error is optional in the stats. It falls back to -1, the same default as the
			// field, when absent.
			var entropyErrorStat = stats.get("entropyError" + exBN.getName() + exNode);
			this.entropyErrorValue = entropyErrorStat != null ? Double.valueOf(entropyErrorStat.toString()).doubleValue()
					: -1;

			try {
				this.percentileValue = nen.percentile(this.confidenceInterval);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Logger.err());
			}
			// This always uses the symmetric central interval, unlike updateStats, which prefers
			// the node's own percentile settings. Each percentile is caught separately, so one
			// failure leaves only that field unchanged.
			double halfRemaining = (100 - this.confidenceInterval) * 0.5;
			try {
				this.lowerPercentile = nen.percentile(halfRemaining);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Logger.err());
			}
			try {
				this.upperPercentile = nen.percentile(this.confidenceInterval + halfRemaining);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Logger.err());
			}
		}
	}

	/**
	 * Sets the statistics for a node as well as the percentiles from a
	 * different MarginalDataItem.
	 * 
	 * @throws ExtendedBNException
	 */

	public void setmdiStats(MarginalDataItem mdiOriginal, ExtendedNode exNode)
			throws ExtendedBNException {

		// Only numerical nodes copy the statistics. The dataset, call-sign settings and scenario
		// name are left as they are.
		if (exNode instanceof NumericalEN) {
			this.meanValue = mdiOriginal.getMeanValue();
			this.medianValue = mdiOriginal.getMedianValue();
			this.standardDeviationValue = mdiOriginal.getStandardDeviationValue();
			this.varianceValue = mdiOriginal.getVarianceValue();
			this.entropyValue = mdiOriginal.getEntropyValue();
			this.entropyErrorValue = mdiOriginal.getEntropyErrorValue();

			this.percentileValue = mdiOriginal.getPercentileValue();
			this.lowerPercentile = mdiOriginal.getLowerPercentile();
			this.upperPercentile = mdiOriginal.getUpperPercentile();
			// The percentile maps and the exact form are shared with the source item by reference,
			// not copied.
			this.particlePercentiles = mdiOriginal.getParticlePercentiles();
			this.particlePercentileSe = mdiOriginal.getParticlePercentileSe();
			this.exactForm = mdiOriginal.getExactForm();

		}
	}

	/**
	 * Gets the dataset.
	 * 
	 * @return DataSet
	 */
	public DataSet getDataset() {
		return dataset;
	}

	/**
	 * Sets the dataset.
	 */
	public void setDataset(DataSet dataset) {
		this.dataset = dataset;
		// The exact form was derived from the previous marginals, so it is dropped whenever the
		// dataset is replaced.
		exactForm = null;
	}

	/**
	 * Returns the exactForm.
	 */
	public ExactMarginalForm getExactForm() {
		return exactForm;
	}

	/**
	 * Sets the exactForm.
	 */
	public void setExactForm(ExactMarginalForm exactForm) {
		this.exactForm = exactForm;
	}

	/**
	 * Gets the meanValue.
	 * 
	 * @return double
	 */
	public double getMeanValue() {
		return meanValue;
	}

	/**
	 * Gets the percentileValue.
	 * 
	 * @return double
	 */
	public double getPercentileValue() {
		return percentileValue;
	}

	/**
	 * Gets the lowerPercentile.
	 * 
	 * @return double
	 */
	public double getLowerPercentile() {
		return lowerPercentile;
	}

	/**
	 * Returns the particlePercentiles.
	 * 
	 * @return LinkedHashMap<Double,Double>
	 */
	public LinkedHashMap<Double, Double> getParticlePercentiles() {
		return particlePercentiles;
	}

	/**
	 * Sets the particlePercentiles.
	 * 
	 * @param particlePercentiles
	 *            The particlePercentiles to set
	 */
	public void setParticlePercentiles(LinkedHashMap<Double, Double> particlePercentiles) {
		this.particlePercentiles = particlePercentiles;
	}

	/**
	 * Returns the particlePercentileSe.
	 * 
	 * @return LinkedHashMap<Double,Double>
	 */
	public LinkedHashMap<Double, Double> getParticlePercentileSe() {
		return particlePercentileSe;
	}

	/**
	 * Sets the particlePercentileSe.
	 */
	public void setParticlePercentileSe(LinkedHashMap<Double, Double> particlePercentileSe) {
		this.particlePercentileSe = particlePercentileSe;
	}

	/**
	 * Gets the upperPercentile.
	 * 
	 * @return double
	 */
	public double getUpperPercentile() {
		return upperPercentile;
	}

	/**
	 * Gets the percentConfidenceInterval.
	 * 
	 * @return double
	 */
	public double getConfidenceInterval() {
		return confidenceInterval;
	}

	/**
	 * Sets the percentConfidenceInterval.
	 * 
	 * @param confidnceInterval
	 *            The percentConfidenceInterval to set
	 */
	public void setConfidenceInterval(double confidnceInterval) {
		this.confidenceInterval = confidnceInterval;
	}

	/**
	 * Gets the medianValue.
	 * 
	 * @return double
	 */
	public double getMedianValue() {
		return medianValue;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns the updateOnAllEvidenceRetracted.
	 * 
	 * @return boolean
	 */
	public boolean isUpdateOnAllEvidenceRetracted() {
		return updateOnAllEvidenceRetracted;
	}

	/**
	 * Sets the updateOnAllEvidenceRetracted.
	 */
	public void setUpdateOnAllEvidenceRetracted(boolean updateOnAllEvidenceRetracted) {
		this.updateOnAllEvidenceRetracted = updateOnAllEvidenceRetracted;
	}

	/**
	 * Returns the callSignToUpdateOn.
	 * 
	 * @return String
	 */
	public String getCallSignToUpdateOn() {
		return callSignToUpdateOn;
	}

	/**
	 * Sets the callSignToUpdateOn.
	 */
	public void setCallSignToUpdateOn(String callSignToUpdateOn) {
		this.callSignToUpdateOn = callSignToUpdateOn;
	}

	/**
	 * Returns the onlyUpdateOnMatchedCallSign.
	 * 
	 * @return boolean
	 */
	public boolean isOnlyUpdateOnMatchedCallSign() {
		return onlyUpdateOnMatchedCallSign;
	}

	/**
	 * Sets the onlyUpdateOnMatchedCallSign.
	 */
	public void setOnlyUpdateOnMatchedCallSign(boolean onlyUpdateOnMatchedCallSign) {
		this.onlyUpdateOnMatchedCallSign = onlyUpdateOnMatchedCallSign;
	}

	/**
	 * Returns whether the given call signs contain the call sign to update
	 * this item on, ignoring case.
	 */
	@SuppressWarnings("unchecked")
	private boolean containsCallSignToUpdateOn(String[] callsigns) {
		// Null means no call signs, so a restricted item is not updated.
		if (callsigns == null) {
			return false;
		} else {
			for (int i = 0; i < callsigns.length; i++) {
				String callsign = callsigns[i];
				// now see if it matches
				if (callsign.equalsIgnoreCase(callSignToUpdateOn)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * @param enode
	 *            The enode value.
	 */
	public void extendedBNPropagated(ExtendedNode enode, String[] callSigns) {

		// An item updates on every propagation unless it is restricted to a call sign, in which
		// case the call signs must include it.
		if ((containsCallSignToUpdateOn(callSigns)) || (!onlyUpdateOnMatchedCallSign)) {
			updateDataSet(enode);
		}

	}

	/**
	 * @param enode
	 *            The enode value.
	 */
	public void extendedBNAllEvidenceRetracted(ExtendedNode enode, String[] callSigns) {

		// Same call-sign rule as propagation, but updateOnAllEvidenceRetracted can additionally
		// suppress the update.
		if (((containsCallSignToUpdateOn(callSigns)) || (!onlyUpdateOnMatchedCallSign)) && updateOnAllEvidenceRetracted) {
			updateDataSet(enode);
		}

	}

	/**
	 * @param enode
	 *            The enode value.
	 */
	public void extendedBNAboutToBePropagated(ExtendedNode enode, String[] callSigns) {
	}

	/**
	 * Sets the dataset to all zero values, since the BN has run a propagation
	 * on inconsistent evidence to add to it.
	 */
	@SuppressWarnings("unchecked")
	public void extendedBNInconsistentEvidencePropagated() {
		DataPoint dp;
		// The data points are zeroed in place. Labels and intervals are kept, and the statistics
		// fields are not reset.
		List dps = dataset.getDataPoints();
		for (int i = 0; i < dps.size(); i++) {
			dp = (DataPoint) dps.get(i);
			dp.setValue(0.0d);
		}
	}

	/**
	 * @return Returns the standardDeviation.
	 */
	public double getStandardDeviationValue() {
		return standardDeviationValue;
	}

	/**
	 * @return Returns the variance.
	 */
	public double getVarianceValue() {
		return varianceValue;
	}

	/**
	 * @return Returns the entropy.
	 */
	public double getEntropyValue() {
		return entropyValue;
	}

	public double getEntropyErrorValue() {
		return entropyErrorValue;
	}

	public void setEntropyErrorValue(double entropyErrorValue) {
		this.entropyErrorValue = entropyErrorValue;
	}

	/**
	 * Returns the scenarioName.
	 * 
	 * @return String
	 */
	public String getScenarioName() {
		return scenarioName;
	}

	/**
	 * Sets the scenarioName.
	 */
	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * Writes this class's state information to an XMl node under the given
	 * parent node.
	 * 
	 * @param parentElement
	 *            The parent node to contain this node.
	 */
	public void writeXML(Element parentElement) {

		Element marginalDataItemElement = null;

		marginalDataItemElement = XMLUtilities.createElement(parentElement, "marginal_data_item", "");

		marginalDataItemElement.addAttribute("class", this.getClass().getName());
		marginalDataItemElement.addAttribute("version", version + "");

		XMLUtilities.createElement(marginalDataItemElement, "call_sign_to_update_on", callSignToUpdateOn);
		// entropy_value is written here and read back by readXML when present.
		XMLUtilities.createElement(marginalDataItemElement, "confidence_interval", confidenceInterval + "");
		XMLUtilities.createElement(marginalDataItemElement, "mean_value", meanValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "median_value", medianValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "standard_deviation_value", standardDeviationValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "variance_value", varianceValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "entropy_value", entropyValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "percentile_value", percentileValue + "");
		XMLUtilities.createElement(marginalDataItemElement, "lower_percentile", lowerPercentile + "");
		XMLUtilities.createElement(marginalDataItemElement, "upper_percentile", upperPercentile + "");
		XMLUtilities.createElement(marginalDataItemElement, "only_update_on_matched_call_sign",
				onlyUpdateOnMatchedCallSign + "");
		XMLUtilities.createElement(marginalDataItemElement, "scenario_name", scenarioName);
		XMLUtilities.createElement(marginalDataItemElement, "update_on_all_evidence_retracted",
				updateOnAllEvidenceRetracted + "");
		XMLUtilities.createElement(marginalDataItemElement, "visible", visible + "");

		// The dataset is written as a child element and read back from "data_set" in readXML.
		dataset.writeXML(marginalDataItemElement);
	}

	public List write() throws MinervaReadWriteException {

		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();

		// get the class name
		fields.append(getClass().getName()).append("~");
		// The field order here must match read() token for token. Entropy sits after variance, and
		// read() skips it only when the stored version is "1.0".
		fields.append(this.version).append("~");
		// Empty strings are passed through convertEmptiesAndNewLines, which is also applied when
		// reading. Without it, StringTokenizer would merge the adjacent "~" separators and drop
		// the empty token, shifting every later field.
		fields.append(TextHelper.convertEmptiesAndNewLines(callSignToUpdateOn)).append("~");
		fields.append(confidenceInterval).append("~");
		fields.append(meanValue).append("~");
		fields.append(medianValue).append("~");
		fields.append(standardDeviationValue).append("~");
		fields.append(varianceValue).append("~");
		fields.append(entropyValue).append("~");
		fields.append(percentileValue).append("~");
		fields.append(lowerPercentile).append("~");
		fields.append(upperPercentile).append("~");
		fields.append(onlyUpdateOnMatchedCallSign).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(scenarioName)).append("~");
		fields.append(updateOnAllEvidenceRetracted).append("~");
		fields.append(visible).append("~");
		objects.add(fields.toString());

		// add in the dataset
		objects.addAll(dataset.write());

		// return
		return objects;
	}

	/**
	 * Reads an XMl node and adds information from the XML to make this
	 * class's state.
	 * 
	 * @param marginalDataItemElement
	 *            The node holding this item.
	 * @throws MinervaClassMismatchException
	 */
	@SuppressWarnings("unchecked")
	public void readXML(Element marginalDataItemElement) throws MinervaClassMismatchException, Exception {

		String classType = XMLUtilities.getStringAttributeValue(marginalDataItemElement, "class");
		// The class attribute must name this exact class, or the mismatch check rejects the
		// element.
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

		callSignToUpdateOn = XMLUtilities.getStringValue(marginalDataItemElement, "call_sign_to_update_on");
		confidenceInterval = XMLUtilities.getDoubleValue(marginalDataItemElement, "confidence_interval");
		meanValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "mean_value");
		medianValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "median_value");
		standardDeviationValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "standard_deviation_value");
		varianceValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "variance_value");
		if (marginalDataItemElement.element("entropy_value") != null) {
			entropyValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "entropy_value");
		}
		percentileValue = XMLUtilities.getDoubleValue(marginalDataItemElement, "percentile_value");
		lowerPercentile = XMLUtilities.getDoubleValue(marginalDataItemElement, "lower_percentile");
		upperPercentile = XMLUtilities.getDoubleValue(marginalDataItemElement, "upper_percentile");
		onlyUpdateOnMatchedCallSign = XMLUtilities.getBooleanValue(marginalDataItemElement,
				"only_update_on_matched_call_sign");
		scenarioName = XMLUtilities.getStringValue(marginalDataItemElement, "scenario_name");
		updateOnAllEvidenceRetracted = XMLUtilities.getBooleanValue(marginalDataItemElement,
				"update_on_all_evidence_retracted");
		visible = XMLUtilities.getBooleanValue(marginalDataItemElement, "visible");

		Element dataSetElement = XMLUtilities.getSingleNodeElement(marginalDataItemElement, "data_set");
		DataSet ds = new DataSet();
		// Goes through setDataset, which clears exactForm, so a cached exact form never survives a
		// reload of the marginals.
		ds.readXML(dataSetElement);
		setDataset(ds);
	}

	/**
	 * Reads some information from a text file, using the given List of the
	 * entire file's strings, and starting at the given currentLineNumber. The
	 * return of the method is the currentLineNumber value, incremented by the
	 * number of lines it used. The currentLineNumber refers to the array index
	 * lines of the file, i.e. starting at 0 rather than 1.
	 */
	@SuppressWarnings("unchecked")
	public int read(List strings, int currentLineNumber)
			throws MinervaReadWriteException {

		try {

			StringTokenizer st = new StringTokenizer((String) strings.get(currentLineNumber), "~");
			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());

			// This version is the one stored on the line being read, not the static field. It only
			// decides which tokens are present.
			String version = st.nextToken();
			callSignToUpdateOn = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			this.confidenceInterval = Double.parseDouble(st.nextToken());
			meanValue = Double.parseDouble(st.nextToken());
			medianValue = Double.parseDouble(st.nextToken());
			standardDeviationValue = Double.parseDouble(st.nextToken());
			varianceValue = Double.parseDouble(st.nextToken());
			// Lines written at version "1.0" have no entropy token, so entropy is read only for
			// other versions. Otherwise every later field would shift by one and the percentiles
			// would be parsed from the wrong tokens.
			if (!version.equals("1.0")) {
				entropyValue = Double.parseDouble(st.nextToken());
			}
			percentileValue = Double.parseDouble(st.nextToken());
			lowerPercentile = Double.parseDouble(st.nextToken());
			upperPercentile = Double.parseDouble(st.nextToken());
			onlyUpdateOnMatchedCallSign = new Boolean(st.nextToken()).booleanValue();
			scenarioName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			updateOnAllEvidenceRetracted = new Boolean(st.nextToken()).booleanValue();
			visible = new Boolean(st.nextToken()).booleanValue();

			// The item uses exactly one line. The dataset starts on the next line and returns the
			// index just past its own lines.
			currentLineNumber++;

			// read in the marginal data
			DataSet ds = new DataSet();
			currentLineNumber = ds.read(strings, currentLineNumber);
			this.setDataset(ds);

			// and return the updated line number
			return currentLineNumber;

		} catch (Exception e) {
			// The reported line is 1-based, while currentLineNumber is a 0-based index. If the
			// failure happens inside the dataset read, the line shown is still the item's own
			// header line.
			throw new MinervaReadWriteException("Problem reading DataSet at line " + (currentLineNumber + 1), e);
		}
	}

	/**
	 * Sets the meanValue.
	 * 
	 * @param meanValue
	 *            The meanValue to set
	 */
	public void setMeanValue(double meanValue) {
		this.meanValue = meanValue;
	}

	public double getUndefinedFraction() {
		return undefinedFraction;
	}

	public void setUndefinedFraction(double undefinedFraction) {
		this.undefinedFraction = undefinedFraction;
	}

	/**
	 * Sets the percentileValue.
	 * 
	 * @param percentileValue
	 *            The percentileValue to set
	 */
	public void setPercentileValue(double percentileValue) {
		this.percentileValue = percentileValue;
	}

	/**
	 * Sets the medianValue.
	 * 
	 * @param medianValue
	 *            The medianValue to set
	 */
	public void setMedianValue(double medianValue) {
		this.medianValue = medianValue;
	}

	/**
	 * Sets the lowerPercentile.
	 * 
	 * @param lowerPercentile
	 *            The lowerPercentile to set
	 */
	public void setLowerPercentile(double lowerPercentile) {
		this.lowerPercentile = lowerPercentile;
	}

	/**
	 * Sets the upperPercentile.
	 * 
	 * @param upperPercentile
	 *            The upperPercentile to set
	 */
	public void setUpperPercentile(double upperPercentile) {
		this.upperPercentile = upperPercentile;
	}

	/**
	 * Sets the standardDeviation.
	 * 
	 * @param standardDeviationValue
	 *            The standardDeviation to set
	 */
	public void setStandardDeviationValue(double standardDeviationValue) {
		this.standardDeviationValue = standardDeviationValue;
	}

	/**
	 * Sets the varianceValue value.
	 * 
	 * @param varianceValue
	 *            The varianceValue to set.
	 */
	public void setVarianceValue(double varianceValue) {
		this.varianceValue = varianceValue;
	}

	/**
	 * Sets the entropyValue.
	 * 
	 * @param entropyValue
	 *            The entropyValue to set.
	 */
	public void setEntropyValue(double entropyValue) {
		this.entropyValue = entropyValue;
	}

}
