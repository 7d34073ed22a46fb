/*
 * Describes an aggregation link from a source item, network and node to an output item, network
 * and node, with an aggregation name, a factorisation type and an ordered list of name/id pairs.
 * It saves itself either as dom4j XML through writeXML and readXML, or as tilde-separated text
 * lines through write and read. Each writer has a reader that expects its element names or field
 * order. The line form is one header line whose last field is the pair count, followed by one line
 * per pair.
 */
package uk.co.weltevik.minerva.model.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

public class MetaDataAggregationInfo implements Writable
{
	private String sourceMDI;
	private String sourceBN;
	private String sourceNode;
	private String outputMDI;
	private String outputBN;
	private String outputNode;
	private String aggregationName;
	/**
	 * Each entry is an Object[] of {name, id}, built by addFullAggregationName and cast back to
	 * two Strings when written.
	 */
	private List fullAggregationName;
	private int factorisationType;
	
	/**
	 * Static, so every assignment through this.version, setVersion or either reader changes the
	 * value returned by getVersion on every instance.
	 */
	public static double version = 1.0;

	
	public MetaDataAggregationInfo(String sourceMDI
		,String sourceBN
		,String sourceNode
		,String outputMDI
		,String outputBN
		,String outputNode
		,String aggregationName
		,int factorisationType)
	{
		// Every string field passes through the same TextHelper conversion that read applies to
		// its tokens, while readXML stores element text as returned.
		this.sourceMDI = TextHelper.convertEmptiesAndNewLines(sourceMDI);
		this.sourceBN = TextHelper.convertEmptiesAndNewLines(sourceBN);
		this.sourceNode = TextHelper.convertEmptiesAndNewLines(sourceNode);
		this.outputMDI = TextHelper.convertEmptiesAndNewLines(outputMDI);
		this.outputBN = TextHelper.convertEmptiesAndNewLines(outputBN);
		this.outputNode = TextHelper.convertEmptiesAndNewLines(outputNode);
		this.aggregationName = TextHelper.convertEmptiesAndNewLines(aggregationName);
		this.factorisationType = factorisationType;
		this.fullAggregationName = new ArrayList();
	}
	
	/**
	 * Used before readXML or read. The string fields stay null until one of them runs, but the
	 * list must exist so the readers can append pairs.
	 */
	public MetaDataAggregationInfo()
	{
		this.fullAggregationName = new ArrayList();
	}
	
	/**
	 * Pairs are appended in call order with no duplicate check, and both writers emit them in that
	 * order.
	 */
	public void addFullAggregationName(String name, String id)
	{
		this.fullAggregationName.add(new Object[]{name, id});
	}
	
	public int getFactorisationType()
	{
		return factorisationType;
	}
	
	public String getSourceMetaDataItemName()
	{
		return sourceMDI;
	}
	
	public String getSourceBayesianNetworkName()
	{
		return sourceBN;
	}
	
	public String getSourceNodeName()
	{
		return sourceNode;
	}
	
	public String getOutputBayesianNetworkName()
	{
		return outputBN;
	}
		
	public String getOutputMetaDataItemName()
	{
		return outputMDI;
	}
	
	public String getOutputNodeName()
	{
		return outputNode;
	}

	
	

	public double getVersion()
	{
		
		return version;
	}
	
	


	

	/**
	 * The class attribute is checked against this class's name before any field is read. Element
	 * names must match writeXML exactly, including the plural source_BNs.
	 */
	public void readXML(Element metaDataAggregationInfo) throws MinervaClassMismatchException 
	{
		String tempString = XMLUtilities.getStringAttributeValue(metaDataAggregationInfo,"class");
		GenericHelper.checkForClassMismatch(tempString,this.getClass().getName());
		double version = XMLUtilities.getDoubleAttributeValue(metaDataAggregationInfo,"version");
		// Assigns the static version shared by all instances.
		this.version = version;
	
		sourceMDI = XMLUtilities.getStringValue(metaDataAggregationInfo,"source_MDI");
		sourceBN = XMLUtilities.getStringValue(metaDataAggregationInfo,"source_BNs");
		sourceNode = XMLUtilities.getStringValue(metaDataAggregationInfo,"source_node");
		outputMDI = XMLUtilities.getStringValue(metaDataAggregationInfo,"output_MDI");
		outputBN = XMLUtilities.getStringValue(metaDataAggregationInfo,"output_BN");
		outputNode = XMLUtilities.getStringValue(metaDataAggregationInfo,"output_node");
		aggregationName = XMLUtilities.getStringValue(metaDataAggregationInfo,"aggregation_name");
		factorisationType = XMLUtilities.getIntValue(metaDataAggregationInfo,"factorisation_type");
		
		// Pairs are added to the existing list, not replacing it, so reading into an instance that
		// already holds pairs keeps the old ones in front.
		List fullAggregationNameElements = XMLUtilities.getNodeSubList(metaDataAggregationInfo,"full_aggregation_name");
		for (int i=0;i < fullAggregationNameElements.size();i++)
		{
			Element fullAggregationName = (Element)fullAggregationNameElements.get(i);
			String name = fullAggregationName.getText();
			String id =   XMLUtilities.getStringAttributeValue(fullAggregationName,"id");
			this.addFullAggregationName(name, id);
		}

	}
	

	/**
	 * Parses the header line at currentLineNumber in the field order that write produces.
	 * StringTokenizer treats adjacent tildes as a single separator, so every field must be
	 * non-empty for the later fields to line up.
	 */
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException 
		{
			try
			{
				String fields = (String)strings.get(currentLineNumber);
				StringTokenizer st = new StringTokenizer(fields,"~");
				String tempString = st.nextToken();
				GenericHelper.checkForClassMismatch(tempString,this.getClass().getName());
				double version = Double.valueOf(st.nextToken()).doubleValue();
				this.version = version;
				sourceMDI = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				sourceBN = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				sourceNode = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				outputMDI = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				outputBN = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				outputNode = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				aggregationName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
				factorisationType = Integer.parseInt(st.nextToken());
				// The last header field says how many pair lines follow the header.
				int numFullAgg = Integer.parseInt(st.nextToken());
				
				for (int i=0;i < numFullAgg;i++)
				{
					// Moves to the next line before each pair, so currentLineNumber ends on the
					// last pair line consumed.
					currentLineNumber++;
					String aggs = (String)strings.get(currentLineNumber);
					StringTokenizer staggs = new StringTokenizer(aggs,"~");
					String name = TextHelper.convertEmptiesAndNewLines(staggs.nextToken());
					String id = TextHelper.convertEmptiesAndNewLines(staggs.nextToken());
					this.addFullAggregationName(name, id);
				}
				
				
			}
			
			
			catch (Exception e)
			{
				// Any parse failure, including a missing token or a list too short for the stated
				// count, is wrapped, and the reported line is the 1-based number of the line being
				// read.
				throw new MinervaReadWriteException("Problem reading "
					+"MetaDataAggregationInfo at line " +(currentLineNumber+1)
					,e);
			}
			return ++currentLineNumber;

		}



	public void setVersion(double version)
	{
		this.version = version;
	}

	

	public void writeXML(Element parentElement)
		{
		
		// All data goes under a new md_aggregation_information child of parentElement. The
		// factorisation type is written as text and parsed back as an int.
		Element metaDataAggregationInfoElement = XMLUtilities.createElement(parentElement,"md_aggregation_information","");
		metaDataAggregationInfoElement.addAttribute("class",this.getClass().getName());
		metaDataAggregationInfoElement.addAttribute("version",""+this.version);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"source_MDI",sourceMDI);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"source_BNs",sourceBN);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"source_node",sourceNode);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"output_MDI",outputMDI);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"output_BN",outputBN);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"output_node",outputNode);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"aggregation_name",aggregationName);
		XMLUtilities.createElement(metaDataAggregationInfoElement,"factorisation_type",""+factorisationType);
		
		for (int i=0;i < fullAggregationName.size();i++)
		{
			Object mdaio[] = (Object[])fullAggregationName.get(i);
			String mdainame = (String)mdaio[0];
			String mdaiid = (String)mdaio[1];
			Element tempElement = XMLUtilities.createElement(metaDataAggregationInfoElement,"full_aggregation_name",mdainame);
			tempElement.addAttribute("id",mdaiid);
		}
		

		
	}

	/**
	 * Builds the header line with 11 tilde-separated fields, followed by one name~id line per
	 * pair. Null fields are appended as the text null by StringBuilder.
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();		
		StringBuilder fields = new StringBuilder();
		fields.append(this.getClass().getName()).append("~");
		fields.append(this.version).append("~");
		fields.append(sourceMDI).append("~");
		fields.append(sourceBN).append("~");
		fields.append(sourceNode).append("~");
		fields.append(outputMDI).append("~");
		fields.append(outputBN).append("~");
		fields.append(outputNode).append("~");
		fields.append(aggregationName).append("~");
		fields.append(factorisationType).append("~");
		// The pair count goes last and has no trailing tilde, matching the last token that read
		// expects.
		fields.append(fullAggregationName.size());
		objects.add(fields.toString());
		
		for (int i=0;i < fullAggregationName.size();i++)
		{
			Object mdaio[] = (Object[])fullAggregationName.get(i);
			String mdainame = (String)mdaio[0];
			String mdaiid = (String)mdaio[1];
			objects.add(mdainame+"~"+mdaiid);
		}
		
	
				

		return objects;
		
		
	}

	public String getAggregationName() {
		return aggregationName;
	}

	/**
	 * Returns the internal list itself, so any change a caller makes to it shows up in later
	 * writes.
	 */
	public List getFullAggregationNames() {
		return fullAggregationName;
	}

}
