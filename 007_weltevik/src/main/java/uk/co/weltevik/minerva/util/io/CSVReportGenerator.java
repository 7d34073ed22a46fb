/*
 * Builds CSV report text from marginal data held per node in a MarginalDataStore, plus one report
 * built from multivariate analysis results. The first generateCSVReport chains createNodeLines,
 * createMDILines and createStateLines, each copying the prefix built so far and adding one field,
 * so every emitted line carries the labels of every level above it. The second generateCSVReport
 * emits one line of summary statistics per node and marginal item, whose leading columns match
 * getStatsHeader. generateCSVReport2 returns a list holding a single multi-line string. All
 * methods are static and share only the two separator characters.
 */
package uk.co.weltevik.minerva.util.io;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalyzer;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;

public class CSVReportGenerator
{
	/**
	 * Public and not final, so assigning it changes the delimiter in every report built
	 * afterwards, including the header from getStatsHeader.
	 */
	public static char CSV_SEPARATOR = ',';
	public static char CSV_EQUALS = '=';
		
	/*
	 * Multiple Scenario
	 */
	public static List generateCSVReport(boolean showRootMDI, List mdis, List scenarios, MarginalDataStore mds) 
	{
		List csvStrings = new ArrayList();
		StringBuffer sb = new StringBuffer();
		//metadata item names prefix every line
		for(int i=(showRootMDI?0:1),max=mdis.size();i<max;i++)
		{
			// Index 0 is skipped when showRootMDI is false; e.g. items named A, B and C with
			// showRootMDI false give the prefix "B,C,".
			MetaDataItem mdi = (MetaDataItem)mdis.get(i);
			sb.append(mdi.getName().getShortDescription()).append(CSV_SEPARATOR);
		}

		// The prefix is passed as a String, so each level below starts its own StringBuffer from
		// it rather than sharing one buffer.
		createNodeLines(csvStrings, sb.toString(), mds, scenarios);
		
		return csvStrings;
	}
	
	private static void createNodeLines(List csvStrings, String csvSoFar, MarginalDataStore mds, List scenarios)
	{
		Map nodeMarginalListMap = mds.getNodeMarginalListMap();
		Set nodes = nodeMarginalListMap.keySet();
		// Node rows come out in the iteration order of the map's key set, which depends on the map
		// type the store uses.
		for(Iterator iterator = nodes.iterator();iterator.hasNext();)
		{
			// A fresh buffer per node keeps one node's name out of the next node's prefix.
			StringBuffer metaData = new StringBuffer(csvSoFar);
			ExtendedNode node = (ExtendedNode)iterator.next();
			metaData.append(node.getName().getShortDescription());
			metaData.append(CSV_SEPARATOR);
			MarginalDataItemList mdil = (MarginalDataItemList)nodeMarginalListMap.get(node);
			createMDILines(csvStrings, metaData.toString(), mdil, node, scenarios);
		}
	}
	
	private static void createMDILines(List csvStrings, String csvSoFar, MarginalDataItemList mdil, ExtendedNode node, List scenarios)
	{
		List mdis = mdil.getMarginalDataItems();
		for(int i=0,max=mdis.size();i<max;i++)
		{
			// Marginal items are paired with scenarios by position: item i is labelled with
			// scenarios.get(i), so scenarios must be at least as long as the item list or get
			// throws IndexOutOfBoundsException.
			Scenario scenario = (Scenario)scenarios.get(i);
			
			StringBuffer metaDataAndNode = new StringBuffer(csvSoFar);
			MarginalDataItem marginalDataItem = (MarginalDataItem)mdis.get(i);
			DataSet ds = marginalDataItem.getDataset();
			
			metaDataAndNode.append(scenario.getName().getShortDescription());
			metaDataAndNode.append(CSV_SEPARATOR);
		    List states = node.getExtendedStates();
			createStateLines(csvStrings, metaDataAndNode.toString(), states, ds);
		}
		
	}
	
	/**
	 * Emits one finished line per state, so the report has one line per node, marginal item and
	 * state; e.g. prefix "A,N,S1," with states Low and High gives "A,N,S1,Low,v" and
	 * "A,N,S1,High,v".
	 */
	private static void createStateLines(List csvStrings, String csvSoFar, List states, DataSet ds)
	{
		for(int j=0,maxJ=states.size();j<maxJ;j++)
		{
			StringBuffer metaDataNodeAndDataSet = new StringBuffer(csvSoFar);
			ExtendedState es = (ExtendedState)states.get(j);
			metaDataNodeAndDataSet.append(es.getName().getShortDescription())
				.append(CSV_SEPARATOR);
			
			// The data point is matched by the state's id, not by list position, so the dataset
			// may hold its points in any order.
			DataPoint dp = ds.getDataPointWithConnObjectID(es.getId());
			
			// A state with no matching data point is written as 0.0 rather than left blank.
			double value = 0;
			if(dp != null)
			{
				value = dp.getValue();
			}
			
			metaDataNodeAndDataSet.append(value);
			csvStrings.add(metaDataNodeAndDataSet.toString());	
		}	
	}
	
	
	/*
	 * Multiple scenario
	 */
	public static List generateCSVReport(ExtendedBN ebn, List scenarios, MarginalDataStore store) 
			throws CSVReportingException
	{
		// Any exception raised while reading the store or its data, including a failed cast, is
		// wrapped in CSVReportingException.
		try
		{
			List csvData = new ArrayList();
			StringBuffer sb = new StringBuffer();
			Map nodeMarginalListMap = store.getNodeMarginalListMap();
			Set nodes = nodeMarginalListMap.keySet();
			for(Iterator it=nodes.iterator();it.hasNext();)
			{
				ExtendedNode node = (ExtendedNode)it.next();
				MarginalDataItemList mdil = (MarginalDataItemList)nodeMarginalListMap.get(node);
				List mdis = mdil.getMarginalDataItems();
				for(int i=0;i<mdis.size();i++)
				{
					// One buffer is reused for all lines; resetting its length clears the previous
					// line before the next is built.
					sb.setLength(0);
					MarginalDataItem mdi = (MarginalDataItem)mdis.get(i);
					
					//first, the stats
					sb.append(mdi.getScenarioName()).append(CSV_SEPARATOR);
					// Network and node names are wrapped in double quotes so a separator inside
					// them stays in one field; the scenario name and the numbers are written bare.
					sb.append("\"").append(ebn.getName().getShortDescription()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(ebn.getName().getLongDescription()).append("\"").append(CSV_SEPARATOR);
					sb.append("\"").append(node.getName().getShortDescription()).append("\"").append(CSV_SEPARATOR);
					sb.append(mdi.getMeanValue()).append(CSV_SEPARATOR);
					sb.append(mdi.getVarianceValue()).append(CSV_SEPARATOR);
					sb.append(mdi.getStandardDeviationValue()).append(CSV_SEPARATOR);
					// Median ends the eight fixed fields without a trailing separator; each data
					// point then adds its own leading separator, e.g. ...,0.4,Low=0.2,High=0.8.
					sb.append(mdi.getMedianValue());
					
					//then add the nominal points
					List marginals = mdi.getDataset().getDataPoints();
					for(int j=0;j<marginals.size();j++)
					{
						sb.append(CSV_SEPARATOR);
						DataPoint dp = (DataPoint)marginals.get(j);				
						sb.append(dp.getLabel());
						sb.append(CSV_EQUALS);
						sb.append(dp.getValue());
						
					}
					
					csvData.add(sb.toString());
					
				}
				
			}
			return csvData;
		}
		catch(Exception e)
		{
			throw new CSVReportingException(e);
		}
	}
	
	
	/*
	 * Single Scenario
	 */
	public static List generateCSVReport2(MultivariateAnalyzer myMA,Model m, ExtendedBN ebn, List scenarios,List bidatalst,List rankstateslst,List pairids,List pearsonlst,List spearmanlst,boolean fmean,
			boolean fmedian,boolean fvar,boolean fpearson,boolean fspearman,boolean joint)
			throws CSVReportingException
	{
		try
		{
			List csvData = new ArrayList();
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			
			// Only the first scenario is reported; an empty list makes get(0) throw, and the catch
			// wraps that error.
			Scenario scn=(Scenario) scenarios.get(0);
			// Node order comes from the static list Model.Mul_nlst, and the statistic rows below
			// look up values in MultivariateAnalyzer's static maps by each node's alt id, so both
			// must be filled before this call.
			CoreBNNodeList nodes=Model.Mul_nlst;
			sb.append("Risk Scenario Name:").append(CSV_SEPARATOR).append(CSV_SEPARATOR);
			// getName() is appended as an object, so the text written is whatever its toString
			// returns, not the short description used by the other generators.
			sb.append(scn.getName()).append(CSV_SEPARATOR).append("\n");
			sb.append("Risk Object Name:").append(CSV_SEPARATOR).append(CSV_SEPARATOR);
			sb.append(ebn.getName()).append(CSV_SEPARATOR).append("\n");
			for(int i=0;i<nodes.size();i++)
			{
				CoreBNNode n = nodes.get(i);
				sb.append("Node Name:").append(n.getName()).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
				sb.append("Node ID:").append(CSV_SEPARATOR).append(n.getAltId()).append("\n");
			}
			sb.append("\n");
			sb.append("Summary Statistics:").append(CSV_SEPARATOR).append("\n");
			//Summary stats order
			for(int i=0;i<nodes.size();i++)
			{
				CoreBNNode n = Model.Mul_nlst.get(i);
				// Each id sits between separators, so the header reads ",id1,,id2," and each node
				// takes two columns; the stat rows write "Mean,v1,,v2,," so every value lines up
				// under its id.
				sb.append(CSV_SEPARATOR).append(n.getAltId()).append(CSV_SEPARATOR);
			}
			sb.append("\n");
			if(fmean){
				sb.append("Mean").append(CSV_SEPARATOR);
				for(int i=0;i<nodes.size();i++)
				{
					CoreBNNode n = Model.Mul_nlst.get(i);
					// A node with no entry in the map is written as the text null, because
					// StringBuffer.append(Object) prints null that way.
					sb.append(MultivariateAnalyzer.Meanlst.get(n.getAltId())).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
				}
				sb.append("\n");
				}
			if(fmedian){
				sb.append("Median").append(CSV_SEPARATOR);
				for(int i=0;i<nodes.size();i++)
				{
					CoreBNNode n = Model.Mul_nlst.get(i);
					sb.append(MultivariateAnalyzer.Medianlst.get(n.getAltId())).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
				}
				sb.append("\n");
				}
			
			if(fvar){
				sb.append("Variance").append(CSV_SEPARATOR);
				for(int i=0;i<nodes.size();i++)
				{
					CoreBNNode n = Model.Mul_nlst.get(i);
					sb.append(MultivariateAnalyzer.Varlst.get(n.getAltId())).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
				}
				sb.append("\n");
				}
			// bidatalst, pairids, pearsonlst and spearmanlst are parallel lists read at the same
			// index; each ids array holds the right node id at 0 and the left node id at 1.
			for(int i=0;i<pairids.size();i++){
				String[][] bidata = (String[][])bidatalst.get(i);
				String[] ids = (String[])pairids.get(i);
				String leftnodeid=ids[1];
				String rightnodeid=ids[0];
				// Unboxing throws NullPointerException if an entry is null, and the catch turns it
				// into CSVReportingException.
				double pearson=(Double) pearsonlst.get(i);
				double spearman=(Double) spearmanlst.get(i);
			if(fpearson){
				sb.append("\n");
				sb.append("Pearson Coefficient :").append(CSV_SEPARATOR);
				sb.append("\n");
				// A pair is treated as continuous only when both first-row labels contain " - ",
				// i.e. are ranges such as "0 - 10"; otherwise a notice replaces the matrix.
				if(bidata[0][0].contains(" - ")  && bidata[0][1].contains(" - ")){
					// The pattern has no required integer digit, so 0.5 is formatted as ".500000"
					// and -0.25 as "-.250000".
					DecimalFormat df4 = new DecimalFormat("##.000000");
					sb.append(CSV_SEPARATOR).append(rightnodeid).append(CSV_SEPARATOR).append(leftnodeid);
					sb.append("\n");
						// The coefficient is written as a symmetric 2x2 matrix with 1 on the
						// diagonal; positive infinity is appended directly, as "Infinity", instead
						// of going through DecimalFormat, which would print the infinity symbol.
						if(pearson!=Double.POSITIVE_INFINITY){
							sb.append(rightnodeid).append(CSV_SEPARATOR).append("1").append(CSV_SEPARATOR).append(df4.format(pearson));
							sb.append("\n");
							sb.append(leftnodeid).append(CSV_SEPARATOR).append(df4.format(pearson)).append(CSV_SEPARATOR).append("1");
						}else{
							sb.append(rightnodeid).append(CSV_SEPARATOR).append("1").append(CSV_SEPARATOR).append(Double.POSITIVE_INFINITY);
							sb.append("\n");
							sb.append(leftnodeid).append(CSV_SEPARATOR).append(Double.POSITIVE_INFINITY).append(CSV_SEPARATOR).append("1");
						}
					
					sb.append("\n");
				}
				else{
					sb.append("Please choose Continuous Nodes.").append(CSV_SEPARATOR);
					sb.append("\n");
				}

			}
			if(fspearman){
				sb.append("\n");
				sb.append("Spearman Coefficient :").append(CSV_SEPARATOR);
				sb.append("\n");
				// Same layout and continuity test as the Pearson block, using the Spearman value.
				if(bidata[0][0].contains(" - ")  && bidata[0][1].contains(" - ")){
					DecimalFormat df4 = new DecimalFormat("##.000000");
					sb.append(CSV_SEPARATOR).append(rightnodeid).append(CSV_SEPARATOR).append(leftnodeid);
					sb.append("\n");
						if(spearman!=Double.POSITIVE_INFINITY){
							sb.append(rightnodeid).append(CSV_SEPARATOR).append("1").append(CSV_SEPARATOR).append(df4.format(spearman));
							sb.append("\n");
							sb.append(leftnodeid).append(CSV_SEPARATOR).append(df4.format(spearman)).append(CSV_SEPARATOR).append("1");
						}else{
							sb.append(rightnodeid).append(CSV_SEPARATOR).append("1").append(CSV_SEPARATOR).append(Double.POSITIVE_INFINITY);
							sb.append("\n");
							sb.append(leftnodeid).append(CSV_SEPARATOR).append(Double.POSITIVE_INFINITY).append(CSV_SEPARATOR).append("1");
						}
					
					sb.append("\n");
				}
				else{
					sb.append("Please choose Continuous Nodes.").append(CSV_SEPARATOR);
					sb.append("\n");
				}

			}
				
			}
			// Joint tables are written after all coefficient blocks, walking the pairs again by
			// index.
			if(joint){
				for(int i=0;i<pairids.size();i++){
					String[][] bidata = (String[][])bidatalst.get(i);
					String[] ids = (String[])pairids.get(i);
					String leftnodeid=ids[1];
					String rightnodeid=ids[0];
					sb.append("\n");
					sb.append("Joint Distribution:");
					sb.append("\n");
					// A node's header cell spans two columns when its first-row label is a range,
					// matching the lower and upper bound split of the data rows below.
					String text=bidata[0][0];
		    		if(text.contains(" - ")){
		    			sb.append(leftnodeid).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
		    		}
		    		else{
		    			sb.append(leftnodeid).append(CSV_SEPARATOR);
		    		}
		    		text=bidata[0][1];
		    		if(text.contains(" - ")){
		    			sb.append(rightnodeid).append(CSV_SEPARATOR).append(CSV_SEPARATOR);
		    		}
		    		else{
		    			sb.append(rightnodeid).append(CSV_SEPARATOR);
		    		}
					sb.append("\n");

					String[] states = bidata[0];
		    		// Column headers cover every label column except the last one in the first
		    		// row, which holds the value; the first row's shape sets the layout for all
		    		// rows.
		    		for(int j=0;j<states.length-1;j++){
		    			text=bidata[0][j];
		    			if(text.contains(" - ")){
		    				sb.append("Lower Bound").append(CSV_SEPARATOR).append("Upper Bound").append(CSV_SEPARATOR);
			    		}
		    			else{
			    				sb.append("State").append(CSV_SEPARATOR);
			    		}
					
		    		}
					sb.append("Values");
					sb.append("\n");
					if(bidata!=null){
					for (int j=0;j<bidata.length;j++)
		    		{
		    			// Each range label is split into two cells, so a row {"0 - 10", "High",
		    			// "0.25"} becomes "0,10,High,0.25,".
		    			for(int k=0;k<bidata[0].length-1;k++){
		    				String[] lstbnd=null;
		    				text=bidata[j][k];
		    				if(j==0){//for first row
			    				if(text.contains(" - ")){
			    					lstbnd=text.split(" - ");
			    					sb.append(lstbnd[0]).append(CSV_SEPARATOR).append(lstbnd[1]).append(CSV_SEPARATOR);
			    				}
			    				else{
			    					sb.append(text).append(CSV_SEPARATOR);
			    				}
			    				
			    			}
		    				else{
		    					if(text.contains(" - ")){
			    					lstbnd=text.split(" - ");
			    					sb.append(lstbnd[0]).append(CSV_SEPARATOR).append(lstbnd[1]).append(CSV_SEPARATOR);
			    				}
			    				else{
			    					sb.append(text).append(CSV_SEPARATOR);
			    				}
		    				}
		    				
		    			}
		    			// The value is always read from index 2, so each row must hold exactly two
		    			// labels followed by a value.
		    			sb.append(bidata[j][2]).append(CSV_SEPARATOR);
		    			sb.append("\n");
		    		}
					
					}
					else{
						sb.append("null");
					}
	}
			}
	
			// The whole report goes into the list as one string with embedded newlines, unlike the
			// one-string-per-line lists of the other generators.
			csvData.add(sb.toString());	
			return csvData;
		}
		catch(Exception e)
		{
			throw new CSVReportingException(e);
		}
	}
	
	
	/**
	 * Column titles for the eight fixed fields of generateCSVReport(ExtendedBN, List,
	 * MarginalDataStore); the label=value fields that follow on each data line have no titles.
	 */
	public static String getStatsHeader()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Risk Scenario Name").append(CSV_SEPARATOR);
		sb.append("Risk Object Name").append(CSV_SEPARATOR);
		sb.append("Risk Object Description").append(CSV_SEPARATOR);
		sb.append("Node Name").append(CSV_SEPARATOR);
		sb.append("Mean").append(CSV_SEPARATOR);
		sb.append("Variance").append(CSV_SEPARATOR);
		sb.append("Standard Deviation").append(CSV_SEPARATOR);
		sb.append("Median");
		
		return sb.toString();
	}
}
