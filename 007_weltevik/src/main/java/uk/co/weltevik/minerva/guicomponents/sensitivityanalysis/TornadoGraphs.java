/*
 * Builds tornado charts showing how far each source node can swing a target node's result, saves
 * each chart as a JPEG image and keeps the charts in a list. For a discrete target, or a
 * continuous target that is not real-continuous, generateAllTornados draws one chart per target
 * state, scoring sources by their effect on that state's probability. For a real-continuous target
 * it draws one chart per summary statistic enabled in the settings. Both generateTornado overloads
 * follow the same steps: find each source's high and low value across its states, order sources by
 * the size of that swing, then build, store and save the chart. Marginal values and percentiles
 * used in bar labels are read from the per-source "MARGINALS" entry of the scenario data.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jfree.chart.JFreeChart;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * This class is where the Tornado graphs are generated.
 */
public class TornadoGraphs
{

	/**
	 * Node whose result is being explained; its states fix the size of tornadoGraphUsualStates and
	 * its name is used in chart labels and file names.
	 */
	private NodeBNPair target;
	/**
	 * Source nodes to be varied, in the same order as scnData.sourceInitialStates, which is
	 * indexed by the same position i.
	 */
	private List<NodeBNPair> sourceNodeBNPairs;
	/**
	 * Every chart made by either generateTornado is appended here and the list is never cleared,
	 * so calling generateAllTornados twice holds both runs' charts.
	 */
	private List<JFreeChart> tornadoGraphs = new ArrayList<JFreeChart>();
	
	/**
	 * Each statistic field holds the JPEG file name of that statistic's chart, and stays null when
	 * the setting for that statistic is off.
	 */
	public String tornadoMean;
	public String tornadoMedian;
	public String tornadoVariance;
	public String tornadoStandardDeviation;
	public String tornadoUpperPercentile;
	public String tornadoLowerPercentile;
	private SensitivityAnalysisSettings settings;
	
	/**
	 * Holds the saved file name of each per-state chart, indexed by the target state's position in
	 * scnData.targetInitialStates.
	 */
	public String[] tornadoGraphUsualStates;

	public TornadoGraphs(	NodeBNPair target,
											List<NodeBNPair> sourceNodeBNPairs,
											SensitivityAnalysisSettings settings)
	{
		this.target=target;
		this.sourceNodeBNPairs=sourceNodeBNPairs;
		this.settings=settings;
		// The array is sized from the target's own state list, so scnData.targetInitialStates must
		// not have more entries than this or the loops in generateAllTornados overflow it.
		tornadoGraphUsualStates=new String[target.getNode()
				.getExtendedStates()
				.size()];
	}

	public List<JFreeChart> getTornadoGraphsList()
	{
		return tornadoGraphs;
	}

	/**
	 * Drives chart creation for one scenario, choosing per-state charts or per-statistic charts
	 * based on the kind of target node.
	 */
	public void generateAllTornados(	SensitivityAnalysisScenarioData scnData) throws MinervaIndexException
	{
		ExtendedNode targetNode=target.getNode();
		// Any target that is not a ContinuousEN goes straight to the per-state branch at the
		// bottom.
		if (targetNode instanceof ContinuousEN)
		{
			ContinuousEN cen=(ContinuousEN)targetNode;
			
			// A ContinuousEN that is not real-continuous is still handled state by state, in the
			// same way as a discrete node.
			if (!ExtendedNode.isRealContinuous(cen))
			{
				for (int j=0;j<scnData.targetInitialStates.size();j++)
				{
					ExtendedState es=	(ExtendedState)scnData.targetInitialStates
							.get(j);
					tornadoGraphUsualStates[j]=generateTornado(	j,
																											es,
																											scnData);
				}
			}
			else
			{
				// Each enabled statistic produces its own chart; the type tag passed in both
				// selects the baseline in setContinuousBaseline and becomes part of the file name.
				if (settings.displayMean)
				{
					// Receives the sorted {node, high, low} rows from generateTornado; a fresh
					// list is made for each statistic.
					List orderedExtendedNodes=new ArrayList();
					
					tornadoMean=generateTornado(	"@MEAN",
																 "Expected Value("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
																 scnData,
																 true,
																 orderedExtendedNodes);
				}
				if (settings.displayMedian)
				{
					List orderedExtendedNodes=new ArrayList();
					
					tornadoMedian=generateTornado(	"@MEDIAN",
																	 "Median("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
																	 scnData,
																	 true,
																	 orderedExtendedNodes);
				}
				if (settings.displaySD)
				{
					List orderedExtendedNodes=new ArrayList();
					
					tornadoStandardDeviation=generateTornado(	"@STDEV",
																						"S.D("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
																						scnData,
																						true,
																						orderedExtendedNodes);
				}
				if (settings.displayVariance)
				{
					List orderedExtendedNodes=new ArrayList();
					
					tornadoVariance=generateTornado(	"@VARIANCE",
																		 "Variance("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
 scnData,
																			 true,
																			 orderedExtendedNodes);
				}
				if (settings.displayLowerPercentile)
				{
					List orderedExtendedNodes=new ArrayList();
					
					// The percentile value from the settings is put into the axis label, e.g. a
					// lowerPercentile of 5 with target X gives "5% percentile (X)".
					tornadoLowerPercentile=generateTornado(	"@LOWERP",
																									settings.lowerPercentile
						+ "% percentile ("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
																									scnData,
																									true,
																									orderedExtendedNodes);
				}
				if (settings.displayUpperPercentile)
				{
					List orderedExtendedNodes=new ArrayList();
					
					tornadoUpperPercentile=generateTornado(	"@UPPERP",
																									settings.upperPercentile
						+ "% percentile("
						+ targetNode.getName()
								.getShortDescription()
						+ ")",
																									scnData,
																									true,
																									orderedExtendedNodes);
				}
			}
		}
		else
		{
			// Discrete target: one chart per target state, for example three states give three
			// charts and three file names.
			for (int j=0;j<scnData.targetInitialStates.size();j++)
			{
				ExtendedState es=	(ExtendedState)scnData.targetInitialStates
						.get(j);
				tornadoGraphUsualStates[j]=generateTornado(	j,
																										es,
																										scnData);
			}
		}
	}

	/**
	 * Builds one statistic chart; type is one of the "@..." tags and sets both which source value
	 * is read and which baseline is drawn.
	 */
	private String generateTornado(	String type,
																String label,
																SensitivityAnalysisScenarioData scnData,
																boolean useZero,
																List orderedEN) throws MinervaIndexException
	{
		ExtendedNode tenode=target.getNode();
		// An unrecognised type yields a baseline of 0.0.
		double baseline=setContinuousBaseline(type,
																					scnData);
		List listHighs=new ArrayList();
		List listLows=new ArrayList();
		List listDiffs=new ArrayList();
		List enodes=new ArrayList();
		HashMap<ExtendedNode,String> highSummaryLabels=new HashMap<ExtendedNode,String>();
		HashMap<ExtendedNode,String> lowSummaryLabels=new HashMap<ExtendedNode,String>();
		// One pass per source node collects its highest and lowest value, the gap between them,
		// and labels naming the states that produced them.
		for (int i=0;i<sourceNodeBNPairs.size();i++)
		{
			// Seeded with NaN so that a source whose every state yields NaN keeps NaN extremes and
			// null high and low states.
			double high=Double.NaN;
			double low=Double.NaN;
			NodeBNPair nbpair=sourceNodeBNPairs
					.get(i);
			ExtendedNode enode=nbpair.getNode();
			enodes.add(enode);
			HashMap srcDetail=scnData.sourcesDetails
					.get(enode);
			ExtendedState lowState=null;
			ExtendedState highState=null;
			List extendedStates=scnData.sourceInitialStates[i];
			boolean set=false;
			// Values of NaN are skipped, so the extremes come only from states that gave a real
			// number.
			for (int j=0;j<extendedStates.size();j++)
			{
				ExtendedState estate=(ExtendedState)extendedStates
						.get(j);
				double dpVal=SensitivityAnalyser.getValueOf(srcDetail,
																													 type,
																													 estate,
																													 useZero); 
				// The first real value seeds both high and low; the checks below then leave them
				// unchanged for that value.
				if (!Double.isNaN(dpVal))
				{
					if (!set)
					{
						set=true;
						high=dpVal;
						highState=estate;
						low=dpVal;
						lowState=estate;
					}
					
					if (!Double.isNaN(dpVal))
					{
						if (dpVal>high)
						{
							high=dpVal;
							highState=estate;
						}
						if (dpVal<low)
						{
							low=dpVal;
							lowState=estate;
						}
					}
				}
			}
			// Swing width used to rank sources, e.g. values 3, 7 and 5 give high 7, low 3, diff 4.
			double diff=high-low;
			listHighs.add(new Double(high));
			listLows.add(new Double(low));
			listDiffs.add(new Double(diff));
			double currentMarginalValue=-1;
			// Both branches produce a label naming the state that gave the extreme value, using
			// that state's marginal probability.
			if (!ExtendedNode.isRealContinuous(enode))
			{
				currentMarginalValue = getMarginalValueForState(enode,
																												highState,
																												scnData);
				highSummaryLabels.put(enode,
															getDiscreteStateLabel(enode,
																										highState,
																										currentMarginalValue));
			}
			else
			{
				currentMarginalValue=getMarginalValueForState(enode,
																											 highState,
																											 scnData);
				highSummaryLabels.put(enode,
															getDiscreteStateLabel(enode,
																										highState,
																										currentMarginalValue));
			}
			if (!ExtendedNode.isRealContinuous(enode))
			{
				currentMarginalValue = getMarginalValueForState(enode,
																												lowState,
																												scnData);
				lowSummaryLabels.put(enode,
					 													 getDiscreteStateLabel(enode,
																					 												 lowState,
																					 												 currentMarginalValue));
			}
			else
			{
				currentMarginalValue=getMarginalValueForState(enode,
																											 lowState,
																											 scnData);
				lowSummaryLabels.put(enode,
														 getDiscreteStateLabel(enode,
																										lowState,
																										currentMarginalValue));
			}
		}
		// The three parallel lists are emptied by a selection sort that fills these arrays in
		// order of falling diff.
		double[] highs=new double[listHighs.size()];
		double[] lows=new double[listLows.size()];
		ExtendedNode[] cats=new ExtendedNode[highs.length];
		int counter=0;
		// Each round scans what is left for the largest diff, copies its entry out and removes it
		// at the same index from all four lists so they stay aligned.
		while (enodes.size()>0)
		{
			// The first remaining entry seeds the maximum and only a strictly larger diff replaces
			// it, so tied sources keep their original order; diffs 2, 5 and 5 come out as the
			// first 5, the second 5, then 2.
			double biggest=0.0;
			int biggestIndex=0;
			for (int i=0;i<enodes.size();i++)
			{
				double cValue=((Double)listDiffs.get(i))
						.doubleValue();
				if (i==0)
				{
					biggest=cValue;
				}
				if (cValue>biggest)
				{
					biggest=cValue;
					biggestIndex=i;
				}
			}
			ExtendedNode enode=(ExtendedNode)enodes
					.get(biggestIndex);
			highs[counter]=((Double)listHighs
					.get(biggestIndex)).doubleValue();
			lows[counter]=((Double)listLows.get(biggestIndex))
					.doubleValue();
			cats[counter]=enode;
			// Records each ranked source as {node, high as text, low as text} into the caller's
			// list, in the same order as the chart bars.
			orderedEN
					.add(new Object[]
			{
			 enode,
			 ""+highs[counter],
			 ""+lows[counter]
			});
			counter++;
			enodes.remove(biggestIndex);
			listDiffs.remove(biggestIndex);
			listHighs.remove(biggestIndex);
			listLows.remove(biggestIndex);
		}
		
		// Bars are drawn in the sorted order, so the widest swing comes first; the label maps are
		// looked up by node and need no sorting.
		JFreeChart jfreechart=TornadoChartFactory
				.createTornadoChart(lows,
														highs,
														cats,
														baseline,
														label,
														lowSummaryLabels,
														highSummaryLabels);
		tornadoGraphs.add(jfreechart);
		// The file name is built from the sanitised "tornado" plus type, the scenario name and the
		// target name, so each statistic gets its own file within a scenario.
		String scnName=SensitivityUtilities.changeFilenameOutputSuitable(scnData.scenario
				.getName()
				.getShortDescription());
		String typeName=SensitivityUtilities.changeFilenameOutputSuitable("tornado"
				+ type);
		String origFilename=typeName
			+ scnName
			+ SensitivityUtilities.changeFilenameOutputSuitable(tenode
					.getName()
					.getShortDescription());
		String newFilename=FileHandler.appendFileExtension(origFilename,
																							 "jpg");
		// Image path is the application directory, the separator, the images directory, then the
		// file name, joined in that order.
		String pathToTempFile=SensitivityAnalyser.APPLICATION_DIRECTORY
			+ Environment.FILE_SEPARATOR
			+ SensitivityAnalyser.IMAGES_DIR
			+ newFilename;
		// Both calls must run before the reads below so that the "@TORNADOW" and "@TORNADOH"
		// defaults are sure to exist.
		initTornadoChartWidth();
		initTornadoChartHeight();
		double tornadow=((Double)SensitivityAnalysisDialog.saDefaults
				.getDefaultValueAsDouble("@TORNADOW",
																 true)).doubleValue();
		int sourceNodes=SensitivityAnalyser.sourceCount;
		// Height grows by 25 pixels per source node, e.g. a stored height of 400 with 6 sources
		// gives 550.
		double tornadoh=((Double)SensitivityAnalysisDialog.saDefaults
				.getDefaultValueAsDouble("@TORNADOH",
																 true)).doubleValue()
			+ (sourceNodes*25);
		// A failed save is only printed to the environment's error stream; the chart stays in
		// tornadoGraphs and the file name is still returned.
		try
		{
			SensitivityUtilities.saveToFile(jfreechart,
																			pathToTempFile,
																			(int)tornadow,
																			(int)tornadoh,
																			1);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace(Environment.err());
		}
		catch (IOException e)
		{
			e.printStackTrace(Environment.err());
		}
		// Only the bare file name is returned, not the full path it was saved under.
		return newFilename;
	}

	/**
	 * Builds the chart for one target state, scoring each source by the target-state value it
	 * gives for each of its own states.
	 */
	private String generateTornado(	int targetStateIndex,
																		ExtendedState es,
																		SensitivityAnalysisScenarioData scnData)
	{
		ExtendedNode tenode=target.getNode();
		// The baseline is the target dataset's point at the same index as the target state, so
		// that dataset must list its points in targetInitialStates order.
		DataPoint baselineDP=(DataPoint)scnData.targetDataSet
				.getDataPoints()
				.get(targetStateIndex);
		double baseline=baselineDP.getValue();
		List listHighs=new ArrayList();
		List listLows=new ArrayList();
		List listDiffs=new ArrayList();
		List enodes=new ArrayList();		
		HashMap<ExtendedNode,String> highStateLabels=new HashMap<ExtendedNode,String>();
		HashMap<ExtendedNode,String> lowStateLabels=new HashMap<ExtendedNode,String>();
		for (int i=0;i<sourceNodeBNPairs.size();i++)
		{
			// Unlike the statistic version these start at 0, so if the first state's lookup
			// throws, later values are compared against 0 and the state fields stay null until a
			// value passes a comparison.
			double high=0;
			double low=0;
			NodeBNPair nbpair=sourceNodeBNPairs
					.get(i);
			ExtendedNode enode=nbpair.getNode();
			enodes.add(enode);
			HashMap srcDetail=scnData.sourcesDetails
					.get(enode);
			List extendedStates=scnData.sourceInitialStates[i];
			ExtendedState highState=null;
			ExtendedState lowState=null;
			for (int j=0;j<extendedStates.size();j++)
			{
				ExtendedState estate=(ExtendedState)extendedStates
						.get(j);
				double dpVal=0.0;
				// A state whose lookup throws is skipped entirely and plays no part in the high or
				// low values.
				try
				{
					dpVal=SensitivityAnalyser.getValueOf(	srcDetail,
																		tenode,
																		es,
																		estate,
																		false); 
				}
				catch (Exception e)
				{
					continue;					
				}
				// The first state seeds the extremes before the NaN check, so a NaN from it
				// becomes the starting high and low.
				if (j==0)
				{
					high=dpVal;
					highState=estate;
					low=dpVal;
					lowState=estate;
				}
				if (!Double.isNaN(dpVal))
				{
					if (dpVal>high)
					{
						high=dpVal;
						highState=estate;
					}
					if (dpVal<low)
					{
						low=dpVal;
						lowState=estate;
					}
				}
			}
			double diff=high-low;
			listHighs.add(new Double(high));
			listLows.add(new Double(low));
			listDiffs.add(new Double(diff));
			double currentMarginalValue=-1;
			// A discrete source is labelled by the states that gave its extremes; a
			// real-continuous source is labelled by its rounded upper and lower percentiles
			// instead of by a state.
			if (!ExtendedNode.isRealContinuous(enode))
			{
				currentMarginalValue = getMarginalValueForState(enode,
																												highState,
																												scnData);
				highStateLabels.put(enode,
											 			getDiscreteStateLabel(enode,
											 										 highState,
											 										 currentMarginalValue));
			}
			else
			{
				// Taken from the source's own marginals, not from the state that gave the high
				// value.
				currentMarginalValue=getUpperPercentileForNode(enode,scnData);
				highStateLabels.put(enode,
											 			getContinuousStateLabel(enode,"Upper Percentile",
											 										 currentMarginalValue));
			}
			if (!ExtendedNode.isRealContinuous(enode))
			{
				currentMarginalValue = getMarginalValueForState(enode,
																												lowState,
																												scnData);
				lowStateLabels.put(enode,
			 					 getDiscreteStateLabel(enode,
			 												 lowState,
			 												 currentMarginalValue));
			}
			else
			{
				currentMarginalValue=getLowerPercentileForNode(enode,scnData);
				lowStateLabels.put(enode,
									 			getContinuousStateLabel(enode,"Lower Percentile",
											 								 currentMarginalValue));
			}
		}
		double[] highs=new double[listHighs.size()];
		double[] lows=new double[listLows.size()];
		ExtendedNode[] cats=new ExtendedNode[highs.length];
		int counter=0;
		// Same selection sort as the statistic version, but no ordered rows are recorded for the
		// caller.
		while (enodes.size()>0)
		{
			double biggest=0.0;
			int biggestIndex=0;
			for (int i=0;i<enodes.size();i++)
			{
				double cValue=((Double)listDiffs.get(i))
						.doubleValue();
				if (i==0)
				{
					biggest=cValue;
				}
				if (cValue>biggest)
				{
					biggest=cValue;
					biggestIndex=i;
				}
			}
			ExtendedNode enode=(ExtendedNode)enodes
					.get(biggestIndex);
			highs[counter]=((Double)listHighs
					.get(biggestIndex)).doubleValue();
			lows[counter]=((Double)listLows.get(biggestIndex))
					.doubleValue();
			cats[counter]=enode;
			counter++;
			enodes.remove(biggestIndex);
			listDiffs.remove(biggestIndex);
			listHighs.remove(biggestIndex);
			listLows.remove(biggestIndex);
		}
		// Title uses the nodes' toString forms, e.g. "p(Risk = High)".
		String label="p("+tenode+" = "+es+")";
		
		JFreeChart jfreechart=TornadoChartFactory
				.createTornadoChart(lows,
 										 					highs,
 										 					cats,
 										 					baseline,
 										 					label,
 										 					lowStateLabels,
 										 					highStateLabels);
		tornadoGraphs.add(jfreechart);
		
		// The file name includes the target state's name, so each state of the target writes to
		// its own image.
		String newFilename=createFileName(scnData,
																			tenode,
																			es);
		String pathToTempFile=SensitivityAnalyser.APPLICATION_DIRECTORY
			+ Environment.FILE_SEPARATOR
			+ SensitivityAnalyser.IMAGES_DIR
			+ newFilename;
		initTornadoChartWidth();
		initTornadoChartHeight();
		// Height and width come from the same defaults and formula as the statistic version; only
		// the order of reading them differs.
		int sourceNodes=SensitivityAnalyser.sourceCount;
		double tornadoh=((Double)SensitivityAnalysisDialog.saDefaults
				.getDefaultValueAsDouble("@TORNADOH",
																 true)).doubleValue()
			+ (sourceNodes*25);
		double tornadow=((Double)SensitivityAnalysisDialog.saDefaults
				.getDefaultValueAsDouble("@TORNADOW",
																 true)).doubleValue();
		try
		{
			SensitivityUtilities.saveToFile(jfreechart,
																			pathToTempFile,
																			(int)tornadow,
																			(int)tornadoh,
																			1);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace(Environment.err());
		}
		catch (IOException e)
		{
			e.printStackTrace(Environment.err());
		}
		return newFilename;
	}

	/**
	 * Maps a statistic tag to the scenario's matching baseline field; any other tag, including a
	 * per-state call, leaves 0.0.
	 */
	private double setContinuousBaseline(	String type,
																				SensitivityAnalysisScenarioData scnData)
	{
		double baseline=0.0;
		
		if (type.equals("@MEAN"))
		{
			baseline=scnData.baselineMean;
		}
		else if (type.equals("@MEDIAN"))
		{
			baseline=scnData.baselineMedian;
		}
		else if (type.equals("@VARIANCE"))
		{
			baseline=scnData.baselineVariance;
		}
		else if (type.equals("@STDEV"))
		{
			baseline=scnData.baselineSD;
		}
		else if (type.equals("@UPPERP"))
		{
			baseline=scnData.baselineUP;
		}
		else if (type.equals("@LOWERP"))
		{
			baseline=scnData.baselineLP;
		}
		
		return baseline;
	}
	
	/**
	 * Builds text such as "Upper Percentile Cost = 12.345" from the given prefix, the node and the
	 * value.
	 */
	protected String getContinuousStateLabel(	ExtendedNode extendedNode,
			String percentileLabel,
																						double stateValue)
	{
		StringBuilder builder=new StringBuilder();
		builder.append(percentileLabel).append(" ");
		builder.append(extendedNode);
		builder.append(" = ").append(stateValue);
		return builder.toString();
	}
	
	/**
	 * Ranked, Boolean and Labelled nodes get a probability form such as "P(Risk = High)"; any
	 * other node gets an interval form such as "Cost = [0 - 10]".
	 */
	protected String getDiscreteStateLabel(	ExtendedNode extendedNode,
																					ExtendedState extendedState,
																					double stateValue)
	{
		StringBuilder builder=new StringBuilder();
		// A null state is appended as the text "null", as with any StringBuilder append.
		if (extendedNode instanceof RankedEN
			|| extendedNode instanceof BooleanEN
			|| extendedNode instanceof LabelledEN)
		{
			builder.append("P(");
			builder.append(extendedNode);
			builder.append(" = ").append(extendedState);
			builder.append(")");
		}
		else
		{
			builder.append(extendedNode);
			builder.append(" = [").append(extendedState);
			builder.append("]");
		}
		return builder.toString();
	}
	
	private void initTornadoChartHeight()
	{
		if (!SensitivityAnalysisDialog.saDefaults
				.containsKey("@TORNADOH"))
		{
			SensitivityAnalysisDialog.saDefaults
					.addDefaultToMap("@TORNADOH",
													 new Double(
															SensitivityAnalyser.DEFAULT_HEIGHT));
		}
	}
	
	private void initTornadoChartWidth()
	{
		if (!SensitivityAnalysisDialog.saDefaults
				.containsKey("@TORNADOW"))
		{
			SensitivityAnalysisDialog.saDefaults
					.addDefaultToMap("@TORNADOW",
													 new Double(
															SensitivityAnalyser.DEFAULT_WIDTH));
		}
	}
	
	   	    /**
	   	   		 * Returns the upper percentile for a node, rounded to 3 decimal places.
	   	   		 */
	   	    	  protected static double getUpperPercentileForNode(	ExtendedNode extendedNode,SensitivityAnalysisScenarioData sensitivityAnalysisScenarioData)
	   	    	  {
	   	    		  // Requires a marginals entry for this node, e.g. a stored percentile of
	   	    		  // 0.12345 is returned as 0.123.
	   	    		  MarginalDataItem mdi=getMarginalDataItem(sensitivityAnalysisScenarioData,
	   	    																						extendedNode);
	   	    		  return MathsHelper.roundDouble(mdi.getUpperPercentile(),3);
	   	    	  }

	   	    	  protected static double getLowerPercentileForNode(	ExtendedNode extendedNode,
	   	    																														SensitivityAnalysisScenarioData sensitivityAnalysisScenarioData)
	   	    	  {
	   	    		  MarginalDataItem mdi=getMarginalDataItem(sensitivityAnalysisScenarioData,
	   	    																						extendedNode);
	   	    		  return MathsHelper.roundDouble(mdi.getLowerPercentile(),3);
	   	    	  }

	   	    	  /**
	   	    	   * Reads the node's detail map from the scenario and returns its "MARGINALS"
	   	    	   * item.
	   	    	   */
	   	    	  private static MarginalDataItem getMarginalDataItem(SensitivityAnalysisScenarioData sensitivityAnalysisScenarioData,
	   	    			    							ExtendedNode extendedNode) {
	    			HashMap map=sensitivityAnalysisScenarioData.sourcesDetails
	    					.get(extendedNode);
	    			// If the node has no detail map, the get above returns null and this line
	    			// throws NullPointerException.
	    			MarginalDataItem mdi=(MarginalDataItem)map
	    					.get("MARGINALS");
	    			return mdi;
	    		}
	   	    	  
	   	   		/**
	   	   		 * Returns the marginal value for a particular state of a node
	   	   		 * 
	   	   		 * @return -1 if the value can't be found
	   	   		 */
	   	 protected static double getMarginalValueForState(	ExtendedNode extendedNode,
	   	 		  		ExtendedState extendedState,
	   	 		  		SensitivityAnalysisScenarioData sensitivityAnalysisScenarioData)
		  {
			  // Scans the node's marginal data points in order and returns the first whose
			  // connected object id matches the state's id.
			  MarginalDataItem mdi=getMarginalDataItem(sensitivityAnalysisScenarioData,
			  																				extendedNode);
			  DataSet dataset=mdi.getDataset();
			  List<DataPoint> dataPoints=dataset.getDataPoints();
			  for (DataPoint dataPoint:dataPoints)
			  {		
				  // A null state matches no point, so the loop runs to the end and the -1 result
				  // is returned.
				  if (extendedState==null)
				  {
					  continue;
				  }
				  // Comparison uses ==, so it relies on what the id getters return.
				  if (dataPoint.getConnObjectId()==extendedState.getId())
				  {
						return MathsHelper.roundDouble(dataPoint.getValue(),3);
				  }
			  }
			  // Callers put this value in labels without checking for it.
			  return -1;
		  }
	   	    
	     /**
	      * Builds the per-state image name: sanitised "tornado", scenario name, then target name
	      * and state name joined by an underscore, with a jpg extension.
	      */
	     private String createFileName(SensitivityAnalysisScenarioData scnData,
	  			ExtendedNode tenode, ExtendedState extendedState) {
	  		String scnName=SensitivityUtilities
	  				.changeFilenameOutputSuitable(scnData.scenario
	  						.getName()
	  						.getShortDescription());
	  		String typeName=SensitivityUtilities
	  				.changeFilenameOutputSuitable("tornado");
	  		// The target name and state name are sanitised together as one string, after the
	  		// underscore has been inserted between them.
	  		String origFilename=typeName
	  			+ scnName
	  			+ SensitivityUtilities.changeFilenameOutputSuitable(tenode
	  					.getName()
	  					.getShortDescription()+"_"+extendedState.getName().getShortDescription());
	  		String newFilename=FileHandler
	  				.appendFileExtension(origFilename,
	  														 "jpg");
	  		return newFilename;
	  	}
}
