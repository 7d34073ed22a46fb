package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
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
 * A helper class which holds the list of marginals of an ExtendedNode
 * together with their mean, median, percentiles and other statistics. Call
 * updateDataSet to refresh it from the node.
 */
public class MarginalDataItem implements Writable {

	/** Class version */
	public static double version = 6.1;

	// The dataset
	DataSet dataset = new DataSet();

	private double meanValue = 0;

	private double percentileValue = 0;

	private double medianValue = 0;

	private double confidenceInterval = 50;
	
	public double lowerPercentile=0;

	public double upperPercentile=0;
	
	public double lowerPercentileSetting =0;

	public double upperPercentileSetting=0;//Only a setting.

	// The call sign to monitor changes on
	private String callSignToUpdateOn = "";

	boolean visible = true;

	private boolean onlyUpdateOnMatchedCallSign = false;

	private boolean updateOnAllEvidenceRetracted = true;

	private double standardDeviationValue;

	private double varianceValue;

	private double entropyValue;

	// The name this item has on display
	private String scenarioName = "";

	/**
	 * Constructor
	 */
	public MarginalDataItem() {
	}

	/**
	 * Constructor
	 * 
	 * @param scenarioName String
	 */
	public MarginalDataItem(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * When the class evolves (changes its fields)through new implementations,
	 * this number needs to increment. When this number differs from the version
	 * number on read in, the class can make decisions about incorrect
	 * structures (where variables are not present or other such mismatches) in
	 * favour of constructing the latest instance of the class.
	 */
	public double getVersion() {
		return version;
	}

	/**
	 * When the class evolves (changes its fields)through new implementations,
	 * this number needs to increment. When this number differs from the version
	 * number on read in, the class can make decisions about incorrect
	 * structures (where variables are not present or other such mismatches) in
	 * favour of constructing the latest instance of the class.
	 * 
	 * @param newVersion the new version to set
	 */
	public void setVersion(double newVersion) {
		// version is static, so this setter changes the version for every instance, and every
		// later write records the new value.
		MarginalDataItem.version = newVersion;
	}

	/**
	 * Re-generate the dataset
	 * 
	 * @param exNode ExtendedNode
	 */
	public void updateDataSet(ExtendedNode exNode) {
		try {
			// The dataset is replaced by the node's marginals. The scenario name is then set as
			// the short description, so a display of several items can tell the scenarios apart.
			dataset = exNode.getMarginals();
			// Labels are reformatted only for continuous-interval nodes that are not ranked nodes.
			// Ranked nodes keep their own labels.
			if (exNode instanceof ContinuousIntervalEN
					&& !(exNode instanceof RankedEN))
				dataset.convertLabelsToScientificFormat("##0.#####E0");
			dataset.getName().setShortDescription(scenarioName);
			updateStats(exNode);
		} catch (ExtendedBNException e) {
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * Update the stats. N.B. It also changes the data points to an
	 * interval-type if they are not.
	 * 
	 * @param exNode ExtendedNode
	 */
	public void updateStats(ExtendedNode exNode) {

		// Only numerical nodes get statistics. For any other node the stored values stay as they
		// were.
		if (exNode instanceof NumericalEN) {
			// the arrays to hold the values and probabilities for each state
			try {

				// Statistics are taken from a fresh call to getMarginals, not from the dataset
				// field. The point conversion below applies to that returned set.
				DataSet ds = exNode.getMarginals();

				double[] xVals = new double[ds.getDataPoints().size()];
				double[] pXs = new double[ds.getDataPoints().size()];

				Range[] xIntervals = new Range[ds.getDataPoints().size()];

				for (int i = 0; i < ds.getDataPoints().size(); i++) {
					Range r = new Range();
					DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
					if (dp instanceof AbsoluteDataPoint) {
						r = new Range(dp.getAbsoluteValue(), dp
								.getAbsoluteValue());
						// Infinite bounds are scaled to finite values before midPoint is taken, so
						// that an open-ended state does not make the mean infinite or NaN.
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;

						// For an absolute point the range has zero width, so the midpoint is the
						// value itself.
						double dbl = ((DataPoint) dp).getValue();

						xVals[i] = r.midPoint();
						pXs[i] = dbl;

					} else {
						IntervalDataPoint idp = (IntervalDataPoint) dp;

						r = new Range(idp.getIntervalLowerBound(), idp
								.getIntervalUpperBound());
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;

						double dbl = ((DataPoint) idp).getValue();

						xVals[i] = r.midPoint();
						pXs[i] = dbl;
					}
				}

				// This second pass replaces each absolute point in ds with an interval point whose
				// lower and upper bounds are both the absolute value, so that
				// MathsHelper.variance(ds) below sees only interval-type points. The first pass
				// has already captured values and ranges, so doing the swap afterwards does not
				// change xVals, pXs or xIntervals.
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

				this.meanValue = MathsHelper.mean(pXs, xVals);
				// The median is taken as the 50th percentile of the interval distribution, not the
				// midpoint of any single state.
				this.medianValue = MathsHelper.percentile(50, pXs, xIntervals);

				this.varianceValue = MathsHelper.variance(ds);
				this.standardDeviationValue = Math.sqrt(MathsHelper
						.variance(ds));

				this.percentileValue = MathsHelper.percentile(
						confidenceInterval, pXs, xIntervals);

				// The tail outside the confidence interval is split evenly on both sides. For
				// example, a confidenceInterval of 50 gives halfRemaining 25, so the lower bound
				// is the 25th percentile and the upper bound is the 75th. A value of 90 gives the
				// 5th and 95th percentiles.
				double halfRemaining = (100 - confidenceInterval) * 0.5;
				this.lowerPercentile = MathsHelper
						.percentile(halfRemaining, pXs, xIntervals);
				this.upperPercentile = MathsHelper.percentile(confidenceInterval
						+ halfRemaining, pXs, xIntervals);

			} catch (MinervaIndexException e) {
				e.printStackTrace(Environment.err());
			} catch (MinervaRangeException e) {
				e.printStackTrace(Environment.err());
			} catch (Exception e) {
				e.printStackTrace(Environment.err());
			}
		}
	}

	/**
	 * Update the stats from the given dataset, whose data points must all be
	 * interval-type.
	 * 
	 * @param ds DataSet
	 * @param theEBN ExtendedBN
	 * @param node ExtendedNode
	 * @throws ExtendedBNException
	 */
	public void updateStatsOnDDNode(DataSet ds, ExtendedBN theEBN,
			ExtendedNode node) throws ExtendedBNException {

		// Every point in ds must be an IntervalDataPoint. Any other type throws a
		// ClassCastException, which is not caught here and goes to the caller.
		try {
			double[] xVals = new double[ds.getDataPoints().size()];
			double[] pXs = new double[ds.getDataPoints().size()];

			Range[] xIntervals = new Range[ds.getDataPoints().size()];

			for (int i = 0; i < ds.getDataPoints().size(); i++) {
				Range r = new Range();
				DataPoint dp = (DataPoint) ds.getDataPoints().get(i);

				IntervalDataPoint idp = (IntervalDataPoint) dp;
				r = new Range(idp.getIntervalLowerBound(), idp
						.getIntervalUpperBound());
				r = MathsHelper.scaleInfinities(r);
				xIntervals[i] = r;

				double dbl = ((DataPoint) idp).getValue();

				xVals[i] = r.midPoint();
				pXs[i] = dbl;
			}

			// The node must be a NumericalEN. Unlike updateStats, nothing checks the type before
			// the cast.
			NumericalEN nen = (NumericalEN) node;
			this.meanValue = MathsHelper.mean(pXs, xVals);
			this.medianValue = MathsHelper.percentile(50, pXs, xIntervals);

			this.varianceValue = MathsHelper.variance(ds);
			this.standardDeviationValue = Math.sqrt(MathsHelper.variance(ds));
			// Entropy is only set here and in setStats or setmdiStats. updateStats never sets it.
			this.entropyValue = nen.entropy();

			this.percentileValue = MathsHelper.percentile(confidenceInterval,
					pXs, xIntervals);

			double halfRemaining = (100 - confidenceInterval) * 0.5;
			this.lowerPercentile = MathsHelper.percentile(halfRemaining, pXs,
					xIntervals);
			this.upperPercentile = MathsHelper.percentile(confidenceInterval
					+ halfRemaining, pXs, xIntervals);
		} catch (MinervaIndexException e) {
			e.printStackTrace(Environment.err());
		} catch (MinervaRangeException e) {
			e.printStackTrace(Environment.err());

		}
	}

	/**
	 * Sets the stats
	 * 
	 * @param index int
	 * @param exBN ExtendedBN
	 * @param exNode ExtendedNode
	 * @throws ExtendedBNException
	 */
	public void setStats(int index, ExtendedBN exBN, ExtendedNode exNode)
			throws ExtendedBNException {
		if (exNode instanceof NumericalEN) {

			NumericalEN nen = (NumericalEN) exNode;

			// update stats
			Properties stats = exNode.getStats(index);
			// Each key is the statistic name, then the network name, then the node's string form,
			// with no separator between them. The standard deviation key is spelled
			// "standardDerivaton", so the lookup has to use that exact text. A missing key makes
			// get return null and the toString call throw.
			meanValue = Double.valueOf(stats.get("mean" + exBN.getName() + exNode).toString()).doubleValue();
			medianValue = Double.valueOf(stats.get("median" + exBN.getName() + exNode).toString()).doubleValue();
			standardDeviationValue = Double.valueOf(
					stats.get("standardDerivaton" + exBN.getName() + exNode).toString())
					.doubleValue();
			varianceValue = Double.valueOf(stats.get("variance" + exBN.getName() + exNode).toString()).doubleValue();
			entropyValue = Double.valueOf(stats.get("entropy" + exBN.getName() + exNode).toString()).doubleValue();
			try {
				percentileValue = nen.percentile(confidenceInterval);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Environment.err());
			}

			// Same split as in updateStats. Each percentile call below has its own try block, so a
			// failure leaves only that one field at its previous value.
			final double halfRemaining = (100 - confidenceInterval) * 0.5;

			try {
				lowerPercentile = nen.percentile(halfRemaining);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Environment.err());
			}
			try {
				upperPercentile = nen.percentile(confidenceInterval
						+ halfRemaining);
			} catch (ExtendedBNException e) {
				e.printStackTrace(Environment.err());
			}

		}
	}

	/**
	 * Sets mean and other stats from an original marginal data item
	 * 
	 * @param mdiOriginal MarginalDataItem
	 * @param exNode ExtendedNode
	 * @throws ExtendedBNException
	 */
	public void setmdiStats(MarginalDataItem mdiOriginal, ExtendedNode exNode)
			throws ExtendedBNException {
		// The values are copied only when the node is numerical. The dataset and the settings are
		// not copied.
		if (exNode instanceof NumericalEN) {
			meanValue = mdiOriginal.getMeanValue();
			medianValue = mdiOriginal.getMedianValue();
			standardDeviationValue = mdiOriginal.getStandardDeviationValue();
			varianceValue = mdiOriginal.getVarianceValue();
			entropyValue = mdiOriginal.getEntropyValue();
			percentileValue = mdiOriginal.getPercentileValue();
			lowerPercentile = mdiOriginal.getLowerPercentile();
			upperPercentile = mdiOriginal.getUpperPercentile();
		}
	}

	// Getters and Setters

	/**
	 * Get the wrapped DataSet
	 * 
	 * @return DataSet
	 */
	public DataSet getDataset() {
		return dataset;
	}

	/**
	 * Set the wrapped DataSet
	 * 
	 * @param dataset DataSet
	 */
	public void setDataset(DataSet dataset) {
		this.dataset = dataset;
	}

	/**
	 * Get the mean value for the last node propagation
	 * 
	 * @return double
	 */
	public double getMeanValue() {
		return meanValue;
	}

	/**
	 * Get the percentile value for the last node propagation
	 * 
	 * @return double
	 */
	public double getPercentileValue() {
		return percentileValue;
	}
	
	/**
	 * Get the lower percentile value for the last node propagation
	 * 
	 * @return double
	 */
	public double getLowerPercentile() {
		return lowerPercentile;
	}
	
	/**
	 * Get the upper percentile value for the last node propagation
	 * 
	 * @return double
	 */
	public double getUpperPercentile() {
		return upperPercentile;
	}
	
	
	/**
	 * Get the confidence interval for calculating percentiles
	 * 
	 * @return double
	 */
	public double getConfidenceInterval() {
		return confidenceInterval;
	}

	/**
	 * Set the confidence interval for calculating percentiles
	 * 
	 * @param confidnceInterval double
	 */
	public void setConfidenceInterval(double confidnceInterval) {
		this.confidenceInterval = confidnceInterval;
	}

	/**
	 * Get the median value for the last node propagation
	 * 
	 * @return double
	 */
	public double getMedianValue() {
		return medianValue;
	}

	/**
	 * Gets whether this item would be visible on the display
	 * 
	 * @return boolean
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets whether this item should be visible on the display
	 * 
	 * @param visible boolean
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gets whether this item should update on all evidence retracted
	 * 
	 * @return boolean
	 */
	public boolean isUpdateOnAllEvidenceRetracted() {
		return updateOnAllEvidenceRetracted;
	}

	/**
	 * Sets whether this item should update on all evidence retracted
	 * 
	 * @param updateOnAllEvidenceRetracted boolean
	 */
	public void setUpdateOnAllEvidenceRetracted(
			boolean updateOnAllEvidenceRetracted) {
		this.updateOnAllEvidenceRetracted = updateOnAllEvidenceRetracted;
	}

	/**
	 * Gets the call sign to update on. Default is an empty string.
	 * 
	 * @return String
	 */
	public String getCallSignToUpdateOn() {
		return callSignToUpdateOn;
	}

	/**
	 * Allows the user to set the call sign to update on. Default is an empty
	 * string.
	 * 
	 * @param idToUpdateOn the id to update on from here on
	 */
	public void setCallSignToUpdateOn(String idToUpdateOn) {
		this.callSignToUpdateOn = idToUpdateOn;
	}

	/**
	 * Gets whether this item should only update if callsigns are matched.
	 * 
	 * @return boolean
	 */
	public boolean isOnlyUpdateOnMatchedCallSign() {
		return onlyUpdateOnMatchedCallSign;
	}

	/**
	 * Sets whether this item should only update if callsigns are matched.
	 * 
	 * @param onlyUpdateOnMatchedCallSign boolean
	 */
	public void setOnlyUpdateOnMatchedCallSign(
			boolean onlyUpdateOnMatchedCallSign) {
		this.onlyUpdateOnMatchedCallSign = onlyUpdateOnMatchedCallSign;
	}

	/**
	 * A null array never matches. The comparison ignores case, and a null element in the array
	 * would throw.
	 */
	private boolean containsCallSignToUpdateOn(String[] callsigns) {
		if (callsigns == null)
			return false;
		for (int i = 0; i < callsigns.length; i++)
			if (callsigns[i].equalsIgnoreCase(callSignToUpdateOn))
				return true;
		return false;
	}

	public void extendedBNPropagated(ExtendedNode extendedNode,
			String[] callSigns) {
		// When onlyUpdateOnMatchedCallSign is false, every propagation refreshes the item whatever
		// the call signs are.
		if (containsCallSignToUpdateOn(callSigns) || !onlyUpdateOnMatchedCallSign)
			updateDataSet(extendedNode);
	}

	public void extendedBNAllEvidenceRetracted(ExtendedNode extendedNode,
			String[] callSigns) {
		// Both conditions must hold: the call sign filter must pass and
		// updateOnAllEvidenceRetracted must be set.
		if ((containsCallSignToUpdateOn(callSigns) || !onlyUpdateOnMatchedCallSign)
				&& updateOnAllEvidenceRetracted)
			updateDataSet(extendedNode);
	}

	public void extendedBNAboutToBePropagated(ExtendedNode extendedNode,
			String[] callSigns) {
	}

	public void extendedBNInconsistentEvidencePropagated() {
		{
			// On inconsistent evidence every probability in the current dataset is set to zero in
			// place. The statistics fields are left unchanged.
			java.util.List dps = dataset.getDataPoints();
			for (int i = 0; i < dps.size(); i++) {
				DataPoint dp = (DataPoint) dps.get(i);
				dp.setValue(0);
			}
		}
	}

	/**
	 * Get the standard deviation value.
	 * @return one standard deviation in double
	 */
	public double getStandardDeviationValue() {

		return standardDeviationValue;
	}

	/**
	 * Get the variance value.
	 * @return variance value in double
	 */
	public double getVarianceValue() {
		return varianceValue;
	}

	/**
	 * Get the entropy value.
	 * @return entropy value in double
	 */
	public double getEntropyValue() {

		return entropyValue;
	}

	/**
	 * Get scenario name.
	 * @return scenario name in string
	 */
	public String getScenarioName() {
		return scenarioName;
	}
	
	/**
	 * Set scenario names.
	 * @param scenarioName in string
	 */
	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	// XML
	
	/**
	 * Writes the MarginalDataItem to XML under the given parent element
	 * 
	 * @param parentElement the parent element to write under
	 */
	public void writeXML(Element parentElement) {

	    Element marginalDataItemElement = XMLUtilities.createElement(parentElement,
	            "marginal_data_item", "");
	    marginalDataItemElement.addAttribute("class", this.getClass().getName());
	    // XML output writes entropy_value, and readXML reads it back when present.
	    marginalDataItemElement.addAttribute("version", version + "");
	    XMLUtilities.createElement(marginalDataItemElement,
	            "call_sign_to_update_on", callSignToUpdateOn);
	    XMLUtilities.createElement(marginalDataItemElement,
	            "confidence_interval", confidenceInterval + "");
	    XMLUtilities.createElement(marginalDataItemElement, "mean_value",
	            meanValue + "");
	    XMLUtilities.createElement(marginalDataItemElement, "median_value",
	            medianValue + "");
	    XMLUtilities.createElement(marginalDataItemElement,
	            "standard_deviation_value", standardDeviationValue + "");
	    XMLUtilities.createElement(marginalDataItemElement, "variance_value",
	            varianceValue + "");
	    XMLUtilities.createElement(marginalDataItemElement, "entropy_value",
	            entropyValue + "");
	    XMLUtilities.createElement(marginalDataItemElement, "percentile_value",
	            percentileValue + "");
	    XMLUtilities.createElement(marginalDataItemElement, "lower_percentile",
	            lowerPercentile + "");
	    XMLUtilities.createElement(marginalDataItemElement, "upper_percentile",
	            upperPercentile + "");
	    XMLUtilities.createElement(marginalDataItemElement, "only_update_on_matched_call_sign", onlyUpdateOnMatchedCallSign + "");
	    XMLUtilities.createElement(marginalDataItemElement, "scenario_name", scenarioName);
	    XMLUtilities.createElement(marginalDataItemElement, "update_on_all_evidence_retracted",  updateOnAllEvidenceRetracted + "");
	    XMLUtilities.createElement(marginalDataItemElement, "visible",  visible + "");
	    // The dataset is written last, as a child element. readXML looks for it by the name
	    // "data_set".
	    this.dataset.writeXML(marginalDataItemElement);





	}

	// Writable

	/**
	 * Write the data item as a line of '~'-separated fields, followed by the
	 * lines of the dataset.
	 * 
	 * @throws MinervaReadWriteException
	 * @return a List
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		// 0 is class name
		// 1 is version
		// 2 is callSignToUpdateOn
		// 3 is confidenceInterval
		// 4 is meanValue
		// 5 is medianValue
		// 6 is standardDeviationValue
		// 7 is varianceValue
		// 8 is entropyValue
		// 9 is percentileValue
		// 10 is lowerPercentile
		// 11 is upperPercentile
		// 12 is onlyUpdateOnMatchedCallSign
		// 13 is scenarioName
		// 14 is updateOnAllEvidenceRetracted
		// 15 is visible
		fields.append( this.getClass().getName() ).append("~");
		// The field order here must match the order read() parses, since the tokens are
		// positional.
		fields.append( this.version).append("~");	
		fields.append( TextHelper.convertEmptiesAndNewLines(this.callSignToUpdateOn) ).append("~");
		fields.append( this.confidenceInterval).append("~");
		fields.append( this.meanValue).append("~");
		fields.append( this.medianValue).append("~");
		fields.append( this.standardDeviationValue).append("~");
		fields.append( this.varianceValue).append("~");
		fields.append( this.entropyValue).append("~");
		fields.append( this.percentileValue ).append("~");
		fields.append( this.lowerPercentile ).append("~");
		fields.append( this.upperPercentile ).append("~");
		fields.append( this.onlyUpdateOnMatchedCallSign ).append("~");
		fields.append( TextHelper.convertEmptiesAndNewLines(this.scenarioName) ).append("~");
		fields.append( this.updateOnAllEvidenceRetracted ).append("~");
		fields.append( this.visible ).append("~");
		objects.add(fields.toString());

		// The dataset lines follow the field line, and read() expects them to start at the next
		// line.
		objects.addAll(this.dataset.write());

		return objects;
	}

	/**
	 * Read in the marginals item from XML under the given element
	 * 
	 * @param marginalDataItemElement the XML Element which represents this object
	 * @throws MinervaClassMismatchException
	 * @throws Exception
	 */
	public void readXML(Element marginalDataItemElement)
			throws MinervaClassMismatchException, Exception {

		String classType = XMLUtilities
				.getStringAttributeValue(marginalDataItemElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		this.callSignToUpdateOn = XMLUtilities.getStringValue(
				marginalDataItemElement, "call_sign_to_update_on");
		this.confidenceInterval = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "confidence_interval");
		this.meanValue = XMLUtilities.getDoubleValue(marginalDataItemElement,
				"mean_value");
		this.medianValue = XMLUtilities.getDoubleValue(marginalDataItemElement,
				"median_value");
		this.standardDeviationValue = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "standard_deviation_value");
		this.varianceValue = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "variance_value");
		if (marginalDataItemElement.element("entropy_value") != null) {
			this.entropyValue = XMLUtilities.getDoubleValue(
					marginalDataItemElement, "entropy_value");
		}
		this.percentileValue = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "percentile_value");
		this.lowerPercentile = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "lower_percentile");
		this.upperPercentile = XMLUtilities.getDoubleValue(
				marginalDataItemElement, "upper_percentile");
		this.onlyUpdateOnMatchedCallSign = XMLUtilities.getBooleanValue(
				marginalDataItemElement, "only_update_on_matched_call_sign");
		this.scenarioName = XMLUtilities.getStringValue(
				marginalDataItemElement, "scenario_name");
		this.updateOnAllEvidenceRetracted = XMLUtilities.getBooleanValue(
				marginalDataItemElement, "update_on_all_evidence_retracted");
		this.visible = XMLUtilities.getBooleanValue(marginalDataItemElement,
				"visible");

		org.dom4j.Element dataSetElement = XMLUtilities
				.getSingleNodeElement(marginalDataItemElement, "data_set");
		DataSet ds = new DataSet();
		ds.readXML(dataSetElement);
		this.setDataset(ds);

	}

	/**
	 * Read a marginal data item from a 2 line structure, where the 1st line is
	 * the basic description, and the second is the Datapoint string list
	 * description identical to the existing DataSetSummaryList structure. The
	 * entropy field is only present when the version is not 1.0.
	 * 
	 * @param strings List of Strings to read from
	 * @param currentLineNumber int the next line to read from
	 * @return int the next line to read from
	 * @throws MinervaReadWriteException
	 */
	public int read(List strings, int currentLineNumber)
			throws MinervaReadWriteException {
		try {

			String fields;
			// 0 is class name
			// 1 is version
			// 2 is callSignToUpdateOn
			// 3 is confidenceInterval
			// 4 is meanValue
			// 5 is medianValue
			// 6 is standardDeviationValue
			// 7 is varianceValue
			// 8 is entropyValue (absent in version 1.0)
			// 9 is percentileValue
			// 10 is lowerPercentile
			// 11 is upperPercentile
			// 12 is onlyUpdateOnMatchedCallSign
			// 13 is scenarioName
			// 14 is updateOnAllEvidenceRetracted
			// 15 is visible

			// First read the object description to construct from
			fields = (String) strings.get(currentLineNumber);

			// StringTokenizer skips empty tokens, so an empty field between two '~' would shift
			// every later field. Text fields are passed through
			// TextHelper.convertEmptiesAndNewLines on write and read so that each field takes up a
			// token and the record stays on one line.
			StringTokenizer st = new StringTokenizer(fields, "~");
			GenericHelper.checkForClassMismatch(st.nextToken(),
					this.getClass().getName());
			String version = st.nextToken();
			this.callSignToUpdateOn = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			this.confidenceInterval = Double.parseDouble(st.nextToken());
			this.meanValue = Double.parseDouble(st.nextToken());
			this.medianValue = Double.parseDouble(st.nextToken());
			this.standardDeviationValue = Double.parseDouble(st.nextToken());
			this.varianceValue = Double.parseDouble(st.nextToken());
			
			// Does entropy exist?
			if (!version.equals("1.0")) {
				this.entropyValue = Double.parseDouble(st.nextToken());
			}

			this.percentileValue = Double.parseDouble(st.nextToken());
			this.lowerPercentile = Double.parseDouble(st.nextToken());
			this.upperPercentile = Double.parseDouble(st.nextToken());
			this.onlyUpdateOnMatchedCallSign = new Boolean(st.nextToken())
					.booleanValue();
			this.scenarioName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			this.updateOnAllEvidenceRetracted = new Boolean(st.nextToken())
					.booleanValue();
			this.visible = new Boolean(st.nextToken()).booleanValue();

			// This moves past the field line. DataSet.read consumes its own lines and returns the
			// index of the next unread line.
			currentLineNumber++;
			// Next read the dataset
			DataSet ds = new DataSet();

			currentLineNumber = ds.read(strings, currentLineNumber);

			// The entropy token is only read when the version token is not exactly "1.0", so an
			// older line has one token fewer and every later field shifts down by one. The version
			// string is compared as text, so "1" or "1.00" would be treated as a newer format.
			this.setDataset(ds);

			return currentLineNumber;
		} catch (Exception e) {

			// The reported line number is one-based.
			throw new MinervaReadWriteException("Problem reading DataSet at line "
					+ (currentLineNumber + 1), e);
		}
	}

	/**
	 * @param mean the mean value to set
	 */
	public void setMeanValue(double mean) {
		this.meanValue = mean;
	}

	/**
	 * @param percentile the percentile value to set
	 */
	public void setPercentileValue(double percentile) {
		this.percentileValue = percentile;
	}

	/**
	 * @param median the median value to set
	 */
	public void setMedianValue(double median) {
		this.medianValue = median;
	}

	/**
	 * @param lowerPercentile the lower percentile value to set
	 */
	public void setLowerPercentile(double lowerPercentile) {
		this.lowerPercentile = lowerPercentile;
	}

	/**
	 * @param upperPercentile the upper percentile value to set
	 */
	public void setUpperPercentile(double upperPercentile) {
		this.upperPercentile = upperPercentile;
	}

	/**
	 * @param standardDeviation the standard deviation value to set
	 */
	public void setStandardDeviationValue(double standardDeviation) {
		this.standardDeviationValue = standardDeviation;
	}

	/**
	 * @param variance the variance value to set
	 */
	public void setVarianceValue(double variance) {
		this.varianceValue = variance;
	}

	/**
	 * @param entropy the entropy value to set
	 */
	public void setEntropyValue(double entropy) {
		this.entropyValue = entropy;
	}
}
