/*
 * Holds one node's marginal distribution as a DataSet, plus summary statistics (mean, median,
 * standard deviation, variance, entropy and a central percentile band), and keeps them current as
 * the network propagates. Propagation and retraction notifications reach updateDataSet, which
 * copies the node's marginals and then calls updateStats. Other paths fill the statistics from
 * precomputed Properties or from a supplied DataSet instead. The call-sign fields and flags decide
 * whether a notification changes this item at all. State is saved either as an XML element or as a
 * tilde-separated text line followed by the data set's own lines, and each reader must take fields
 * in the order its writer emits them.
 */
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
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Writable;

public class MarginalDataItem implements Writable{
    /**
     * Static, so one value is shared by every instance; write and writeXML stamp it into each
     * record.
     */
    public static double version = 6.1;
	DataSet dataset = new DataSet();
	private double meanValue =0;
	private double percentileValue=0;
	private double medianValue =0;
	/**
	 * Width of the central band in percent. The default of 50 gives a band from the 25th to the
	 * 75th percentile.
	 */
	private double confidenceInterval=50;
	/**
	 * The band ends computed from confidenceInterval by the stats methods; they are saved and
	 * restored with the other statistics.
	 */
	public double lowerPercentile=0;
	public double upperPercentile=0;
	public double lowerPercentileSetting=0;
	public double upperPercentileSetting=0;
	
	private String callSignToUpdateOn="";	//the default is always set to the empty call sign. If a call sign is ever assigned to a data item then it can only
											//be changed to "" through the XML file or via java source code

	boolean visible=true;
	
	/**
	 * When false, every propagation or retraction updates this item whatever call signs arrive.
	 */
	private boolean onlyUpdateOnMatchedCallSign=false;

	
	private boolean updateOnAllEvidenceRetracted=true; //if evidence is retracted, then new data will be written to this data item
	
	private double standardDeviationValue;
	private double varianceValue;
	private double entropyValue;

	private String scenarioName="";
	
	
	public MarginalDataItem(){
	}
	
	public MarginalDataItem(String scenarioName){
		this.scenarioName=scenarioName;
	}

    public double getVersion() {
        return version;
    }

    /**
     * Because the field is static, this changes the version for all instances, not just this one.
     */
    public void setVersion(double version) {
        this.version = version;
        
    }
	/**
	 * Replaces the held data set with the node's current marginals, relabels it, then recomputes
	 * statistics. If getMarginals throws ExtendedBNException, the trace is printed and both the
	 * data set and the statistics keep their previous values.
	 */
	public void updateDataSet(ExtendedNode exNode){
		try{
	        dataset=exNode.getMarginals();
	        if (exNode instanceof ContinuousIntervalEN&&!(exNode instanceof RankedEN))
	            dataset.convertLabelsToScientificFormat("##0.#####E0");
	        // The scenario name becomes the data set's short description, which
	        // extendedBNInconsistentEvidencePropagated later appends to.
	        dataset.getName().setShortDescription(scenarioName);
	        
	        // updateStats fetches the marginals again itself rather than reusing the data set just
	        // stored.
	        updateStats(exNode);
		} catch (ExtendedBNException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Does nothing for nodes that are not NumericalEN, so earlier statistics remain. Any exception
	 * is printed and swallowed, and fields set before the failure keep their new values while
	 * later ones keep their old ones. Entropy is not touched here.
	 */
	public void updateStats(ExtendedNode exNode){
		if (exNode instanceof NumericalEN){		
			try {
				DataSet ds = exNode.getMarginals();
				
				// Three parallel arrays indexed like the data points: the interval midpoint, its
				// probability and the interval itself. For example, an interval [0,10] with
				// probability 0.3 gives xVals 5, pXs 0.3 and xIntervals [0,10].
				double[] xVals = new double[ds.getDataPoints().size()];
				double[] pXs = new double[ds.getDataPoints().size()];
				Range[] xIntervals = new Range[ds.getDataPoints().size()];
				for (int i=0;i<ds.getDataPoints().size();i++){
					Range r = new Range();
					DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
					// An absolute point becomes a zero-width range, so its midpoint is the point's
					// own value.
					if (dp instanceof AbsoluteDataPoint){
						r = new Range (dp.getAbsoluteValue(),dp.getAbsoluteValue());
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;
						double dbl = ((DataPoint) dp).getValue();
						xVals[i] = r.midPoint();
						pXs[i] = dbl;
					}else{
						// Anything that is not absolute is assumed to be an interval point; any
						// other DataPoint subtype fails this cast and is caught by the final
						// catch.
						IntervalDataPoint idp = (IntervalDataPoint) dp;
					
						r = new Range (idp.getIntervalLowerBound() ,idp.getIntervalUpperBound());
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;
						double dbl = idp.getValue();
						xVals[i] = r.midPoint();
						pXs[i] = dbl;
					} 
				}
				
				//replace absolute points with zero-width interval points so the variance works on intervals only
				for (int i=0;i<ds.getDataPoints().size();i++){
					// Rewrites ds in place so that MathsHelper.variance sees only
					// IntervalDataPoint entries. The point's probability is carried over
					// unchanged.
					DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
					Range r = new Range();
					if (dp instanceof AbsoluteDataPoint){						
						IntervalDataPoint idp = new IntervalDataPoint();
						idp.setIntervalLowerBound(dp.getAbsoluteValue());
						idp.setIntervalUpperBound(dp.getAbsoluteValue());
						idp.setValue(dp.getValue());
						ds.getDataPoints().set(i,idp);
					}
				}
				// The mean uses midpoints, while the percentiles use the full intervals.
				meanValue=MathsHelper.mean(pXs,xVals);
				medianValue=MathsHelper.percentile(50,pXs,xIntervals);			
				varianceValue=MathsHelper.variance(ds);
				standardDeviationValue=Math.sqrt(MathsHelper.variance(ds));
				percentileValue=MathsHelper.percentile(confidenceInterval,pXs,xIntervals);
				// Splits the remainder evenly between the two tails. With confidenceInterval 90,
				// halfRemaining is 5, so the band runs from the 5th to the 95th percentile.
				double halfRemaining = (100-confidenceInterval)*0.5;
				lowerPercentile=MathsHelper.percentile(halfRemaining,pXs,xIntervals);
				upperPercentile=MathsHelper.percentile(confidenceInterval+halfRemaining,pXs,xIntervals);

			} catch (MinervaIndexException e) {
				e.printStackTrace();
			} catch (MinervaRangeException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
		
		}
		
	}
	
	
	/**
	 * Computes the same statistics as updateStats but from a supplied data set. Every point in ds
	 * must already be an IntervalDataPoint, and node must be a NumericalEN. A failed cast is not
	 * one of the caught exceptions, so it propagates to the caller. Unlike updateStats, this also
	 * sets entropy, taken from the node.
	 */
	public void updateStatsOnDDNode(DataSet ds, ExtendedBN theEBN, ExtendedNode node) throws ExtendedBNException{			
				try {	
					double[] xVals = new double[ds.getDataPoints().size()];
					double[] pXs = new double[ds.getDataPoints().size()];
					Range[] xIntervals = new Range[ds.getDataPoints().size()];
					for (int i=0;i<ds.getDataPoints().size();i++){
						Range r = new Range();
						DataPoint dp = (DataPoint) ds.getDataPoints().get(i);
						// Unlike updateStats, there is no absolute-point branch here.
						IntervalDataPoint idp = (IntervalDataPoint) dp;	
						r = new Range (idp.getIntervalLowerBound() ,idp.getIntervalUpperBound());
						r = MathsHelper.scaleInfinities(r);
						xIntervals[i] = r;
						double dbl = idp.getValue();						
						xVals[i] = r.midPoint();
						pXs[i] = dbl;
				    }
			
				NumericalEN nen = (NumericalEN) node;
				meanValue=MathsHelper.mean(pXs,xVals);
				medianValue=MathsHelper.percentile(50,pXs,xIntervals);			
				varianceValue=MathsHelper.variance(ds);
				standardDeviationValue=Math.sqrt(MathsHelper.variance(ds));
				// The entropy comes from the node itself, not from ds.
				entropyValue=nen.entropy();
				percentileValue=MathsHelper.percentile(confidenceInterval,pXs,xIntervals);
				double halfRemaining = (100-confidenceInterval)*0.5;
				lowerPercentile=MathsHelper.percentile(halfRemaining, pXs, xIntervals);
				upperPercentile=MathsHelper.percentile(confidenceInterval+halfRemaining, pXs, xIntervals);
				
				
				}catch (MinervaIndexException e) {
					e.printStackTrace();
				} catch (MinervaRangeException e) {
					e.printStackTrace();
				}				
	}
	
	/**
	 * Loads precomputed statistics for the given index from the node, and only for NumericalEN
	 * nodes. Each key is the statistic name joined to the network name and the node's string form,
	 * for example "mean" + exBN.getName() + exNode. All five keys must be present, or toString on
	 * the missing value throws.
	 */
	public void setStats(int index,ExtendedBN exBN,ExtendedNode exNode) throws ExtendedBNException{
		
		if (exNode instanceof NumericalEN){
		NumericalEN nen = (NumericalEN) exNode;

		Properties stats = exNode.getStats(index);
		meanValue=new Double(stats.get("mean"+exBN.getName()+exNode).toString()).doubleValue();
		medianValue=new Double(stats.get("median"+exBN.getName()+exNode).toString()).doubleValue();
		standardDeviationValue=new Double(stats.get("standardDerivaton"+exBN.getName()+exNode).toString()).doubleValue();
		varianceValue=new Double(stats.get("variance"+exBN.getName()+exNode).toString()).doubleValue();
		entropyValue=new Double(stats.get("entropy"+exBN.getName()+exNode).toString()).doubleValue();
		// The three percentiles are recomputed from the node rather than read from stats. Each is
		// in its own try, so one failure leaves only that value stale.
		try {
			percentileValue=nen.percentile(confidenceInterval);
		} catch (ExtendedBNException e) {
			e.printStackTrace();
		}
		double halfRemaining = (100-confidenceInterval)*0.5;
		
		
		try {
			lowerPercentile=nen.percentile(halfRemaining);
		} catch (ExtendedBNException e) {
			e.printStackTrace();
		}
		try {
			upperPercentile=nen.percentile(confidenceInterval+halfRemaining);
		} catch (ExtendedBNException e) {
			e.printStackTrace();
		}
		
	}

	
	}
	
	
		/**
		 * Same five keyed statistics as setStats, but fetched from the network by the node's
		 * connection id and scenario index. The three percentile entries are cast directly to
		 * Double, so they must be stored as Double objects rather than strings.
		 */
		public void setmdiStats(int scnindex,ExtendedBN exBN,ExtendedNode exNode) throws ExtendedBNException{
		
		if (exNode instanceof NumericalEN){
			NumericalEN nen = (NumericalEN) exNode;
	
			Properties stats = exBN.getscnStats(exNode.getConnNodeId(),scnindex);
			
			
			meanValue=new Double(stats.get("mean"+exBN.getName()+exNode).toString()).doubleValue();
			medianValue=new Double(stats.get("median"+exBN.getName()+exNode).toString()).doubleValue();
			standardDeviationValue=new Double(stats.get("standardDerivaton"+exBN.getName()+exNode).toString()).doubleValue();
			varianceValue=new Double(stats.get("variance"+exBN.getName()+exNode).toString()).doubleValue();
			entropyValue=new Double(stats.get("entropy"+exBN.getName()+exNode).toString()).doubleValue();

			percentileValue=(Double) stats.get("percentile");
			lowerPercentile=(Double) stats.get("lowerPercentile");
			upperPercentile=(Double) stats.get("upperPercentile");
		}	
		}

	
    public DataSet getDataset() {
        return dataset;
    }

    public void setDataset(DataSet dataset) {
        this.dataset = dataset;
    }
    
    

	public double getMeanValue() {
		return meanValue;
	}


	public double getPercentileValue() {
		return percentileValue;
	}


	public double getLowerPercentile() {
		return lowerPercentile;
	}


	public double getUpperPercentile() {
		return upperPercentile;
	}


	public double getConfidenceInterval() {
		return confidenceInterval;
	}


	/**
	 * Takes effect only on the next stats computation; the stored percentiles are not recalculated
	 * here.
	 */
	public void setConfidenceInterval(double confidnceInterval) {
		this.confidenceInterval = confidnceInterval;
	}


	public double getMedianValue() {
		return medianValue;
	}


	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	
	




	public boolean isUpdateOnAllEvidenceRetracted() {
		return updateOnAllEvidenceRetracted;
	}


	public void setUpdateOnAllEvidenceRetracted(boolean updateOnAllEvidenceRetracted) {
		this.updateOnAllEvidenceRetracted = updateOnAllEvidenceRetracted;
	}


	public String getCallSignToUpdateOn() {
		return callSignToUpdateOn;
	}


	public void setCallSignToUpdateOn(String callSignToUpdateOn) {
		this.callSignToUpdateOn = callSignToUpdateOn;
	}


	public boolean isOnlyUpdateOnMatchedCallSign() {
		return onlyUpdateOnMatchedCallSign;
	}


	public void setOnlyUpdateOnMatchedCallSign(boolean onlyUpdateOnMatchedCallSign) {
		this.onlyUpdateOnMatchedCallSign = onlyUpdateOnMatchedCallSign;
	}


	/**
	 * Matching ignores case, so "ALPHA" matches a call sign of "alpha". A null array counts as no
	 * match.
	 */
	private boolean containsCallSignToUpdateOn(String[] callsigns){
		if (callsigns==null) return false;
		
		for (int i=0;i<callsigns.length;i++){
			String callsign =callsigns[i];
			if (callsign.equalsIgnoreCase(callSignToUpdateOn))
				return true;
		}
		return false;
	}
	
	
	

	/**
	 * Updates when matching is not required, or when any incoming call sign matches. With the flag
	 * true, a call sign of "alpha" and callSigns {"Beta"}, nothing changes.
	 */
	public void extendedBNPropagated(ExtendedNode enode, String[] callSigns) {
		if (containsCallSignToUpdateOn(callSigns)||!onlyUpdateOnMatchedCallSign)
			updateDataSet(enode);
		
	}


	/**
	 * Uses the same call-sign gate as propagation, then also requires
	 * updateOnAllEvidenceRetracted.
	 */
	public void extendedBNAllEvidenceRetracted(ExtendedNode enode, String[] callSigns) {

		if (containsCallSignToUpdateOn(callSigns)||!onlyUpdateOnMatchedCallSign){
			if (this.updateOnAllEvidenceRetracted)
				updateDataSet(enode);
		}
	}

	/**
	 * Pre-propagation notifications are ignored.
	 */
	public void extendedBNAboutToBePropagated(ExtendedNode enode, String[] callSigns) {
	}


	/**
	 * Marks the current data set rather than fetching new marginals. It appends the suffix to the
	 * short description and zeroes every point's probability; the statistics fields are left as
	 * they were.
	 */
	public void extendedBNInconsistentEvidencePropagated() {
		NameDescription name = dataset.getName();
		String label = name.getShortDescription();
		// Each call appends again, so repeated notifications stack the suffix until updateDataSet
		// resets the description.
		name.setShortDescription(label + " (Inconsistant Evidence)");
		
		List dps = dataset.getDataPoints();
		for (int i=0;i<dps.size();i++){
			DataPoint dp = (DataPoint) dps.get(i);
			dp.setValue(0d);
		}
		
		
	}


	public double getStandardDeviationValue() {
		return standardDeviationValue;
	}


	public double getVarianceValue() {
		return varianceValue;
	}


	public double getEntropyValue() {
		return entropyValue;
	}


	public String getScenarioName() {
		return scenarioName;
	}


	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * Element names here must match those readXML looks up. The data set is written last, as a
	 * child of this element.
	 */
	public void writeXML(Element parentElement) {
		Element marginalDataItemElement = XMLUtilities.createElement(parentElement,"marginal_data_item","");
		marginalDataItemElement.addAttribute("class",this.getClass().getName());
		marginalDataItemElement.addAttribute("version",version+"");

        
		XMLUtilities.createElement(marginalDataItemElement,"call_sign_to_update_on",callSignToUpdateOn); 
		XMLUtilities.createElement(marginalDataItemElement,"confidence_interval",confidenceInterval + "");
		XMLUtilities.createElement(marginalDataItemElement,"mean_value",meanValue + "");
		XMLUtilities.createElement(marginalDataItemElement,"median_value",medianValue + "");
		XMLUtilities.createElement(marginalDataItemElement,"standard_deviation_value",standardDeviationValue + "");
		XMLUtilities.createElement(marginalDataItemElement,"variance_value",varianceValue + "");
        XMLUtilities.createElement(marginalDataItemElement,"entropy_value",entropyValue + "");
		XMLUtilities.createElement(marginalDataItemElement,"percentile_value",percentileValue + "");
		XMLUtilities.createElement(marginalDataItemElement,"lower_percentile",lowerPercentile + "");
		XMLUtilities.createElement(marginalDataItemElement,"upper_percentile",upperPercentile + "");
		XMLUtilities.createElement(marginalDataItemElement,"only_update_on_matched_call_sign",onlyUpdateOnMatchedCallSign + "");
		XMLUtilities.createElement(marginalDataItemElement,"scenario_name",scenarioName); 
		XMLUtilities.createElement(marginalDataItemElement,"update_on_all_evidence_retracted",updateOnAllEvidenceRetracted + ""); 
        XMLUtilities.createElement(marginalDataItemElement,"visible",visible + "");
        // readXML finds the data set through a single "data_set" child element.
        dataset.writeXML(marginalDataItemElement);
	}
	
	/**
	 * Returns one tilde-separated line for this item followed by the data set's lines; read
	 * consumes them in exactly this order.
	 */
	public List write() throws MinervaReadWriteException{
        List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		
		fields.append(this.getClass().getName()).append("~");
		fields.append(version).append("~");
		
		// String fields pass through TextHelper.convertEmptiesAndNewLines on both write and read.
		// StringTokenizer collapses adjacent delimiters, so an empty field would shift every later
		// token.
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
        
        
        // The record line must come before the data set lines, because read advances one line
        // before handing off to DataSet.read.
        objects.add(fields.toString());
        objects.addAll(dataset.write());
		return objects;
	}
	
	/**
	 * Fails early if the class attribute names another class. The data set is rebuilt as a new
	 * DataSet rather than filled into the existing one.
	 */
	public void readXML(Element marginalDataItemElement) throws MinervaClassMismatchException, Exception{
		String classType = XMLUtilities.getStringAttributeValue(marginalDataItemElement,"class");
		GenericHelper.checkForClassMismatch(classType,getClass().getName());
        
        callSignToUpdateOn = XMLUtilities.getStringValue(marginalDataItemElement,"call_sign_to_update_on");
        confidenceInterval = XMLUtilities.getDoubleValue(marginalDataItemElement,"confidence_interval");
        meanValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"mean_value");
        medianValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"median_value");
        standardDeviationValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"standard_deviation_value");
        varianceValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"variance_value"); 
        entropyValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"entropy_value");
        percentileValue = XMLUtilities.getDoubleValue(marginalDataItemElement,"percentile_value");
        lowerPercentile = XMLUtilities.getDoubleValue(marginalDataItemElement,"lower_percentile");
        upperPercentile = XMLUtilities.getDoubleValue(marginalDataItemElement,"upper_percentile");
        onlyUpdateOnMatchedCallSign = XMLUtilities.getBooleanValue(marginalDataItemElement,"only_update_on_matched_call_sign");
        scenarioName = XMLUtilities.getStringValue(marginalDataItemElement,"scenario_name");
        updateOnAllEvidenceRetracted = XMLUtilities.getBooleanValue(marginalDataItemElement,"update_on_all_evidence_retracted");
        visible = XMLUtilities.getBooleanValue(marginalDataItemElement,"visible");
        
        Element dataSetElement = XMLUtilities.getSingleNodeElement(marginalDataItemElement,"data_set");
        DataSet ds = new DataSet();
        ds.readXML(dataSetElement);
        setDataset(ds);
           
	}
	
	/**
	 * Parses the record at currentLineNumber, then lets DataSet.read consume the following lines.
	 * It returns the index of the first line after the data set.
	 */
	public int read(List strings,int currentLineNumber) throws MinervaReadWriteException{
        try{
        String fields = (String)strings.get(currentLineNumber);
        // Field order must mirror write. The class token is checked before anything is assigned.
        StringTokenizer st = new StringTokenizer(fields,"~");
        GenericHelper.checkForClassMismatch(st.nextToken(),getClass().getName());
        
        String version = st.nextToken();
        
        // The version token selects the layout: only "1.0" records omit the entropy token, and
        // every other value expects it.
        callSignToUpdateOn = TextHelper.convertEmptiesAndNewLines(st.nextToken());
        confidenceInterval = Double.parseDouble(st.nextToken());
        meanValue = Double.parseDouble(st.nextToken());
        medianValue = Double.parseDouble(st.nextToken());
        standardDeviationValue = Double.parseDouble(st.nextToken());
        varianceValue = Double.parseDouble(st.nextToken());     
        //version 1.0 records carry no entropy field
        if (!version.equals("1.0"))
        entropyValue = Double.parseDouble(st.nextToken());
        percentileValue = Double.parseDouble(st.nextToken());
        lowerPercentile = Double.parseDouble(st.nextToken());
        upperPercentile = Double.parseDouble(st.nextToken());
        onlyUpdateOnMatchedCallSign = new Boolean(st.nextToken()).booleanValue();
        scenarioName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
        updateOnAllEvidenceRetracted = new Boolean(st.nextToken()).booleanValue();
        visible = new Boolean(st.nextToken()).booleanValue();

        // Moves past this item's single record line to the first data set line.
        currentLineNumber++;
        
        
        DataSet ds = new DataSet();
        currentLineNumber = ds.read(strings,currentLineNumber);
        setDataset(ds);
        
        return currentLineNumber;
        } catch (Exception e){
            // Any failure, including a missing token, is wrapped with currentLineNumber + 1, which
            // is the 1-based number of the record line if the failure comes before the increment.
            throw new MinervaReadWriteException("Problem reading DataSet at line " + (currentLineNumber+1),e);
        }
    }
    
}
