/*
 * Builds JPEG line graphs for a sensitivity analysis, showing how a value for the target node
 * changes across the initial states of each source node. The constructor fixes per-source arrays
 * whose indexes match sourceNodeBNPairs. generateAllROCGraphs walks the sources and draws one
 * graph per enabled summary statistic, storing each returned file name at the source's index. Each
 * graph reads the source's "INITIALSTATES" from the scenario data and turns them into a DataSet
 * through SensitivityAnalyser.getValueOf. It is then configured by setupGraph, sized from the
 * shared SensitivityAnalysisDialog.saDefaults entries "@ROCW"/"@ROCH", and saved under the
 * application's images directory.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.Axis;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Holds the graph file names produced for one target and its sources; fill them with
 * generateAllROCGraphs before reading the public arrays.
 */
public class RocGraphs {

	private NodeBNPair target;
	private List<NodeBNPair> sourceNodeBNPairs;
	private SensitivityAnalysisSettings settings;
	/**
	 * Per-source slots sized in initImageStores; generateROCGraph for a target state adds each
	 * heading text to graphLabels at the source's index.
	 */
	public List[] graphImages, graphLabels;
	
	/**
	 * File names only, without directory, per source index; a slot stays null when its statistic
	 * is disabled or an earlier graph for that source threw.
	 */
	public String[] graphMeanImages;
	public String[] graphMedianImages;
	public String[] graphVarianceImages;
	public String[] graphStandardDeviationImages;
	public String[] graphUpperPercentileImages;
	public String[] graphLowerPercentileImages;
	
	/**
	 * The source list must not grow after construction, because every array is sized from its size
	 * here and is indexed by the same position later.
	 */
	public RocGraphs(NodeBNPair target, List<NodeBNPair> sourceNodeBNPairs, SensitivityAnalysisSettings settings) {
		this.target=target;
		this.sourceNodeBNPairs=sourceNodeBNPairs;
		this.settings=settings;
		initImageStores();
		
	}
	
	
	
	
	/**
	 * Each array has one slot per entry of sourceNodeBNPairs, at the same index.
	 */
	private void initImageStores(){
		graphImages = new List[sourceNodeBNPairs.size()];
		graphLabels = new List[sourceNodeBNPairs.size()];
		
		graphMeanImages = new String[sourceNodeBNPairs.size()];
		graphMedianImages = new String[sourceNodeBNPairs.size()];
		graphVarianceImages = new String[sourceNodeBNPairs.size()];
		graphStandardDeviationImages = new String[sourceNodeBNPairs.size()];
		graphUpperPercentileImages = new String[sourceNodeBNPairs.size()];
		graphLowerPercentileImages = new String[sourceNodeBNPairs.size()];
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// ROC GRAPHS																	 /////
	///////////////////////////////////////////////////////////////////////
	
	
	

	
	/** 
	 * Generate ROC graphs of the target's summary statistics against each source,
	 * when the target is a continuous node
	 */
	protected void generateAllROCGraphs(SensitivityAnalysisScenarioData scnData) {
		
		// i serves both as the index into sourceNodeBNPairs and as the slot written in each image
		// array.
		for (int i=0; i< sourceNodeBNPairs.size(); i++) {
			
			NodeBNPair nbpair = sourceNodeBNPairs.get(i);
			
			// A failure for one source is printed to Environment.err and the loop moves on, but
			// any statistics after the failing one for that source stay null.
			try {
				
				// The return below leaves the whole method on the first iteration when the target
				// is not continuous, so no slot is filled at all.
				boolean isCont = ExtendedNode.isRealContinuous(target.getNode());
				
				//if the target is not continuous can't do a ROC plot so return
				if (!isCont) return;
				
				
				
				
				//generate all the required ROC graphs and store their file names in the image arrays
				
				if (settings.displayMean){
					// The type key selects the statistic in SensitivityAnalyser.getValueOf and
					// also prefixes the image file name; the label becomes the graph heading.
					graphMeanImages[i] = generateROCGraph("@MEAN", "Expected Value("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				if (settings.displayLowerPercentile){
					// The numeric percentile setting is concatenated in front of "% percentile" in
					// the heading.
					graphLowerPercentileImages[i] = generateROCGraph("@LOWERP", ""+settings.lowerPercentile+"% percentile("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				if (settings.displayUpperPercentile){
					graphUpperPercentileImages[i] = generateROCGraph("@UPPERP", ""+settings.upperPercentile+"% percentile("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				
				if (settings.displayMedian){
					graphMedianImages[i] = generateROCGraph("@MEDIAN", "Median("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				if (settings.displayVariance){
					graphVarianceImages[i] = generateROCGraph("@VARIANCE", "Variance("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				if (settings.displaySD){
					graphStandardDeviationImages[i] = generateROCGraph("@STDEV", "S.D("+target.getNode().getName().getShortDescription()+")", scnData, nbpair.getNode(),i);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace(Environment.err());
			}
			
		}
			
	}
	
	
	
	
	
	
	
	/** 
	 * Generate a ROC graph of the probability of the given target state against the source,
	 * returning the image file name or null if the target state has zero probability
	 */
	private String generateROCGraph(SensitivityAnalysisScenarioData scnData, ExtendedNode sourceNode, int pos, ExtendedState targetState, int targetStateIndex)  throws MinervaIndexException, MinervaRangeException {
		// Plots p(target = targetState) for each initial state of the source.
		AdvancedGraph ag = new AdvancedGraph(new ObjectDefaults());
		
		
		boolean isCont = ExtendedNode.isRealContinuous(sourceNode);
		
		// Per-source details map from the scenario data; its "INITIALSTATES" entry lists the
		// source states to plot, in order.
		HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);
		List initialStates =	(List)srcDetails.get("INITIALSTATES");
		
		
		ag.getHeading().setLabelText("p("+target.getNode().getName().getShortDescription()+" = "+targetState.getName().getShortDescription()+
				" | "+sourceNode.getName().getShortDescription()+")", true);
		// The heading text is recorded before the zero-probability check, so it is stored even
		// when this method then returns null.
		graphLabels[pos].add("p("+target.getNode().getName().getShortDescription()+" = "+targetState.getName().getShortDescription()+
				" | "+sourceNode.getName().getShortDescription()+")");
		
		
		// Zero probability for the target state in the scenario's target data set means nothing is
		// drawn or saved.
		DataPoint dpt = scnData.targetDataSet.getDataPointAtOrderPosition(targetStateIndex);
		if (dpt.getValue()==0) return null;
		DataSet ds = new DataSet();
		for (int i=0; i<initialStates.size(); i++) {
			ExtendedState es = (ExtendedState)initialStates.get(i);
			
			double val = SensitivityAnalyser.getValueOf(srcDetails, target.getNode(), targetState, es, false);
			
			DataPoint dp =null;
			if (isCont) {
				// Open-ended ranges collapse to their finite bound so the midpoint is finite, e.g.
				// [10, +inf) plots at 10 and (-inf, 3] at 3.
				Range stateRange = es.getRange();
				if (stateRange.getUpperBound() == Double.POSITIVE_INFINITY)
					stateRange = new Range(stateRange.getLowerBound(), stateRange.getLowerBound());
				if (Double.isInfinite(stateRange.getLowerBound())){
					stateRange = new Range(stateRange.getUpperBound(), stateRange.getUpperBound());
				}
				// The point sits at the range midpoint, e.g. [0, 10] plots at x = 5.
				IntervalDataPoint idp = new IntervalDataPoint(0, es.getId(), stateRange.midPoint(), stateRange.midPoint());
				// NaN values are left out for continuous sources, while the discrete branch adds
				// its labelled point whatever the value.
				if (!(Double.isNaN(val))) ds.addDataPoint(idp);
				dp=idp;
			} else {
				
					dp = ds.addLabelledDataPoint(es.getName().getShortDescription());
				
			}
			dp.setValue(val);
		}

		ObjectDefaults on = new ObjectDefaults();
		// Graph type 1 is set for every dataset-size default and on the data set itself, so the
		// same graph type is used however many points there are.
		on.addDefaultToMap("graphtype", new Integer(1));
		on.addDefaultToMap("Graph type -small dataset", new Integer(1));
		on.addDefaultToMap("Graph type -large dataset", new Integer(1));
		
		AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, on);
		agds.setGraphType(1);
		ag.addGraphDataSet(agds);
		
		// isSummary false pins both axes to start at zero and locks them.
		setupGraph(ag, sourceNode, false, false);
		
		// The x axis is added after setupGraph has already added the y axis.
		ag.addXAxis();
		
		//If Setting Min and Max X to be Percentiles
		if (ag.isTreatMinMaxXAsPercentiles()) updateMinMaxForPercentiles(ag,ds);		
		
		DiagramCanvas dc = new DiagramCanvas();
		dc.getBackgroundGrid().setRenderLines(false);
		dc.addCanvassObject(ag);	
		
		
		// Default size entries are added only when absent, so values already in the shared
		// defaults are kept.
		if(!SensitivityAnalysisDialog.saDefaults.containsKey("@ROCW")) SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@ROCW",new Double(SensitivityAnalyser.DEFAULT_WIDTH));
		if(!SensitivityAnalysisDialog.saDefaults.containsKey("@ROCH")) SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@ROCH",new Double(SensitivityAnalyser.DEFAULT_HEIGHT));
		
		double rocw = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@ROCW",true);
		double roch = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@ROCH",true);
		
		
		ag.makeSize(rocw,roch);
		ag.redraw();
		
		dc.removeTransitiveObjects(1000, false);
		
		ag.getLegend().setVisible(true);
		// The file name is scenario + source_target_state, passed through
		// changeFilenameOutputSuitable; the same combination writes to the same file again.
		final String scnName = SensitivityUtilities.changeFilenameOutputSuitable(scnData.scenario.getName().getShortDescription());
		
		
		String origFilename = scnName+SensitivityUtilities.changeFilenameOutputSuitable(sourceNode.getName().getShortDescription()+"_"+
				target.getNode().getName().getShortDescription()+"_"+targetState.getName().getShortDescription());
		String newFilename = FileHandler.appendFileExtension(origFilename, "jpg");
		String pathToTempFile = SensitivityAnalyser.APPLICATION_DIRECTORY + Environment.FILE_SEPARATOR
				+ SensitivityAnalyser.IMAGES_DIR + newFilename;

		dc.saveWholeCanvassAsJpeg(dc.getCanvassObjectGroupings(), 10, pathToTempFile);
		
		// Callers get the bare file name; the full path is APPLICATION_DIRECTORY, separator,
		// IMAGES_DIR and this name.
		return newFilename;
	}
	
	
	/** 
	 * Generate a ROC graph of the given target summary statistic against the source,
	 * returning the image file name
	 */
	private String generateROCGraph(String type,String label,SensitivityAnalysisScenarioData scnData, ExtendedNode sourceNode, int pos)  throws MinervaRangeException, MinervaIndexException  {
		
		ObjectDefaults od = new ObjectDefaults();
		

		
		
		AdvancedGraph ag = new AdvancedGraph(od);
		
		// Continuous sources are plotted at state midpoints on a numeric x scale; other sources
		// use one labelled point per state.
		boolean isCont = ExtendedNode.isRealContinuous(sourceNode);
		
		HashMap srcDetails = scnData.sourcesDetails.get(sourceNode);
		List initialStates =	(List)srcDetails.get("INITIALSTATES");
		
		ag.getHeading().setLabelText(label, true);
				
		DataSet ds = new DataSet();
		
		
		
		// Pixels of headroom left above the highest point for continuous sources.
		final double MIN_HEIGHT_DIFFERENCE = 50;
		if(!SensitivityAnalysisDialog.saDefaults.containsKey("@ROCW")) SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@ROCW",new Double(SensitivityAnalyser.DEFAULT_WIDTH));
		if(!SensitivityAnalysisDialog.saDefaults.containsKey("@ROCH")) SensitivityAnalysisDialog.saDefaults.addDefaultToMap("@ROCH",new Double(SensitivityAnalyser.DEFAULT_HEIGHT));
		
		double rocw = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@ROCW",true);
		double roch = SensitivityAnalysisDialog.saDefaults.getDefaultValueAsDouble("@ROCH",true);
		
		
		for (int i=0; i<initialStates.size(); i++) {
			ExtendedState es = (ExtendedState)initialStates.get(i);
			
			// The final true flag differs from the target-state overload, which passes false.
			double val = SensitivityAnalyser.getValueOf(srcDetails, type, es, true);
			
			DataPoint dp;
			if (isCont) {
				Range stateRange = es.getRange();
				
				if (stateRange.getUpperBound()==Double.POSITIVE_INFINITY) stateRange = new Range(stateRange.getLowerBound(), stateRange.getLowerBound());
				if (Double.isInfinite(stateRange.getLowerBound())) stateRange = new Range(stateRange.getUpperBound(), stateRange.getUpperBound());
				IntervalDataPoint idp = new IntervalDataPoint(0, es.getId(), stateRange.midPoint(), stateRange.midPoint());
				if (!(Double.isNaN(val))) ds.addDataPoint(idp);
				dp=idp;
			} else
				
				dp = ds.addLabelledDataPoint(es.getName().getShortDescription());
			dp.setValue(val);
		}
		
		
		
		// A negative minimum becomes the locked y floor; otherwise the y floor is left to the
		// graph, since setupGraph is called with isSummary true.
		DataPoint dp = ds.getLowestDataPoint();
		if (dp.getAdjustedValue()<0) {
			ag.setMinY(dp.getAdjustedValue());
			ag.setLockMinY(true);
		}
		// Only continuous sources get the padded y maximum.
		if (isCont) {
		
			double diff=0;
			DataPoint hdp = ds.getHighestDataPoint();
			double bonusSpace = hdp.getAdjustedValue();
			diff = hdp.getAdjustedValue()-dp.getAdjustedValue();
			if (diff<0) diff = -diff;
			// Pad the top of the y axis by MIN_HEIGHT_DIFFERENCE pixels, converted to data units
			double aval = ((roch-MIN_HEIGHT_DIFFERENCE)/diff);
			double addition = (MIN_HEIGHT_DIFFERENCE/aval);
			ag.setLockMaxY(true);
			ag.setMaxY(hdp.getAdjustedValue()+addition);					
		} 			
				
		// isSummary true keeps any negative y floor set above instead of forcing zero.
		setupGraph(ag, sourceNode, false, true);
		
		//If Setting Min and Max X to be Percentiles
		if (ag.isTreatMinMaxXAsPercentiles()) updateMinMaxForPercentiles(ag,ds);		
		
		ObjectDefaults on = new ObjectDefaults();
		on.addDefaultToMap("graphtype", new Integer(1));
		on.addDefaultToMap("Graph type -small dataset", new Integer(1));
		on.addDefaultToMap("Graph type -large dataset", new Integer(1));
		
		AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, on);
		agds.setGraphType(1);
		ag.addGraphDataSet(agds);
		
		ag.addXAxis();
		DiagramCanvas dc = new DiagramCanvas();
		dc.getBackgroundGrid().setRenderLines(false);
		dc.addCanvassObject(ag);			
		
		// The size is read before the loop because the padding above needs roch.
		ag.makeSize(rocw,roch);
		ag.redraw();

		
		
		dc.removeTransitiveObjects(1000, false);
		
		ag.getLegend().setVisible(true);
		final String scnName = SensitivityUtilities.changeFilenameOutputSuitable(scnData.scenario.getName().getShortDescription());
		final String typeName = SensitivityUtilities.changeFilenameOutputSuitable(type);
		
		
		// The statistic key prefixes the name, so each statistic of the same source and scenario
		// gets its own file.
		String origFilename = typeName+scnName+SensitivityUtilities.changeFilenameOutputSuitable(sourceNode.getName().getShortDescription());
		String newFilename = FileHandler.appendFileExtension(origFilename, "jpg");
		String pathToTempFile = SensitivityAnalyser.APPLICATION_DIRECTORY + Environment.FILE_SEPARATOR
				+ SensitivityAnalyser.IMAGES_DIR + newFilename;

		dc.saveWholeCanvassAsJpeg(dc.getCanvassObjectGroupings(), 10, pathToTempFile);
		
		return newFilename;
	}
	
	
	
	
	
	/** 
	 * Given an AdvancedGraph (ag) and the underlying DataSet (ds), treats the graph's min and max X
	 * as percentiles and replaces them with the matching values of the data normalised to sum to one
	 */
	private void updateMinMaxForPercentiles(AdvancedGraph ag, DataSet ds) throws MinervaIndexException,
	MinervaRangeException{
		
		// The flag is cleared first, so the bounds written below are treated as plain x values and
		// are not converted again.
		ag.setTreatMinMaxXAsPercentiles(false);
		
		double fMaxX = ag.getMaxX();
		double fMinX = ag.getMinX();
		
		// Normalisation works on a clone of the data set.
		DataSet div100 = (DataSet)ds.clone();
		
		// Each value is divided by the total so the clone sums to one, e.g. 2, 3, 5 become 0.2,
		// 0.3, 0.5; a zero total gives non-finite values.
		double sum = div100.getSum();
		
		for(int i=0;i<div100.size();i++){
			DataPoint dp = div100.getDataPointAtOrderPosition(i);
			dp.setValue(dp.getValue()/sum);								
		}
		
		
		// The graph's current max and min X are passed as the percentile argument, and the results
		// become the new x bounds.
		double nMaxX = MathsHelper.percentile(fMaxX, div100);
		double nMinX = MathsHelper.percentile(fMinX, div100);
		
		ag.setMaxX(nMaxX);						
		ag.setMinX(nMinX);
	}
	
	
	
	/**
	 * forcePlain skips the continuous x-axis setup; isSummary false pins both axes at zero.
	 */
	private void setupGraph(AdvancedGraph ag, ExtendedNode sourceNode,boolean forcePlain, boolean isSummary) {
		
		ag.getDefaults().addDefaultToMap("Visible legend", new Boolean(true));
		ag.getDefaults().addDefaultToMap("graphtype", new Integer(1));
		
		if (!isSummary) {
			ag.setMinY(0);
			ag.setMinX(0);
			ag.setLockMinX(true);
			ag.setLockMinY(true);
		}
		// The y axis is created here; callers add the x axis afterwards.
		Axis a = ag.addYAxis();
		a.setDataLabelPositioning(2);
		boolean isCont = ExtendedNode.isRealContinuous(sourceNode);
		if (isCont && !forcePlain ) {
			
			//Check whether the percentiles have been selected and how they should be treated
			//wrt min and max on the x axis
			ag.getDefaults().setInheritSettingsFrom(SensitivityAnalysisDialog.saDefaults);
			ag.setTreatMinMaxXAsPercentiles(ag.getDefaults().getDefaultValueAsBoolean("Treat min max x as percentile", true));
			
			
			ag.setTreatXScaleAsNumeric(true);
			ag.getDefaults().addDefaultToMap("Continuous X Axis", new Boolean(true));
			
			
			// Min X is applied in both branches; the lock only decides whether the graph may move
			// it later.
			if (ag.getDefaults().getDefaultValueAsBoolean("lock min X", true)) {
				double minX = ag.getDefaults().getDefaultValueAsDouble("min X", true);
				ag.setLockMinX(true);
				ag.setMinX(minX);
				
			} else {
				double minX = ag.getDefaults().getDefaultValueAsDouble("min X", true);
				ag.setLockMinX(false);
				ag.setMinX(minX);
			}// end if  - lock min x
			
			// Max X follows the same rule as min X: always applied, locked only when "lock max X"
			// is set.
			if (ag.getDefaults().getDefaultValueAsBoolean("lock max X", true)) {
				double maxX = ag.getDefaults().getDefaultValueAsDouble("max X", true);
				ag.setLockMaxX(true);
				ag.setMaxX(maxX);
			} else {
				double maxX = ag.getDefaults().getDefaultValueAsDouble("max X", true);
				ag.setLockMaxX(false);
				ag.setMaxX(maxX);
			}// end if  - lock max X
			
			
			
		}// end if node is real continuous
		
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// END ROC GRAPHS																 /////
	///////////////////////////////////////////////////////////////////////
	
	
}
