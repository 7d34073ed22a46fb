package uk.co.weltevik.minerva.model.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * A link between a source metadata item and a destination metadata item.
 */
public class MetaDataLink implements Writable {

	/**
	 * version of this class
	 */
	public static double version = 1.1;

    private String fromMetadataName;

    private String fromBnName;

    private String fromUniqueIdentifier;

    private String toMetadataName;

    private String toBnName;

    private String toUniqueIdentifier;

    private int type = 0;
    
    
    /**
     * Extra data for the link type: a summary statistic for type 1, a string for type 2.
     */
    private Object typeExtras;
    
    /**
     * Optional percentile, only used for type 1 links.
     */
    private Double percentile = null;

    /**
	 * @return the percentile
	 */
	public Double getPercentile() {
		return percentile;
	}

	/**
	 * @param percentile the percentile to set
	 */
	public void setPercentile(Double percentile) {
		this.percentile = percentile;
	}

	/**
     * Creates a link from the source metadata name, BN name and unique id to
     * the destination ones, with the given link type and type extras.
     */
    public MetaDataLink(String fmn, String fbn, String fui, String tmn,
            String tbn, String tui, int ltype, Object extras) {
       
        fromMetadataName = fmn;
        fromBnName = fbn;
        fromUniqueIdentifier = fui;
        toMetadataName = tmn;
        toBnName = tbn;
        toUniqueIdentifier = tui;
        type = ltype;
        typeExtras = extras;

    }

    /**
     * no-arg
     */
    public MetaDataLink() {
    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#getVersion()
     */
    public double getVersion() {
        return version;
    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#readXML(org.dom4j.Element)
     */
    public void readXML(Element metaDataLink) throws MinervaClassMismatchException {
        String tempString = XMLUtilities.getStringAttributeValue(metaDataLink,
                "class");
        GenericHelper.checkForClassMismatch(tempString, this
                .getClass().getName());
        // The stored version is read but not kept: the static version shared by every
        // MetaDataLink stays the one this class writes.
        double localVersion = XMLUtilities.getDoubleAttributeValue(
                metaDataLink, "version");
        fromMetadataName = XMLUtilities.getStringValue(metaDataLink,
                "from_metadata_name");
        fromBnName = XMLUtilities.getStringValue(metaDataLink, "from_BN_name");
        fromUniqueIdentifier = XMLUtilities.getStringValue(metaDataLink,
                "from_unique_id");
        toMetadataName = XMLUtilities.getStringValue(metaDataLink,
                "to_metadata_name");
        toBnName = XMLUtilities.getStringValue(metaDataLink, "to_BN_name");
        toUniqueIdentifier = XMLUtilities.getStringValue(metaDataLink,
                "to_unique_id");
        setLinkType(XMLUtilities.getIntValue(metaDataLink, "link_type"));

        // Type 1 carries a summary statistic under summary_statistic, and type 2 carries a string
        // under type_extras, both nested under link_type as writeXML puts them. Other types leave
        // typeExtras unchanged.
        if (getLinkType() == 1) {
        	setTypeExtras(MathsHelper.summaryStatisticOrDefault(XMLUtilities.getStringValue(metaDataLink.element("link_type"), "summary_statistic")));
        	
            // The percentile element is optional, so a file without one leaves percentile as it
            // was, null by default.
            Element pctElement = metaDataLink.element("link_type").element("percentile");
            if(pctElement !=null) setPercentile(MathsHelper.parsePercentile(pctElement.getText()));
            
        } else if (getLinkType()== 2){
        	
        	setTypeExtras(XMLUtilities.getStringValue(metaDataLink.element("link_type"), "type_extras"));
        }

    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#read(java.util.List, int)
     */
    public int read(List strings, int currentLineNumber)
            throws MinervaReadWriteException {
        try {
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st
                    .nextToken(), this.getClass().getName());
            // grab the major version number
            double version = Double.valueOf(st.nextToken()).doubleValue();
            // This local version belongs to the line being read and shadows the static field,
            // which is left unchanged so that later writes still use the current layout.
            fromMetadataName = TextHelper.convertEmptiesAndNewLines(st
                    .nextToken());
            fromBnName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            fromUniqueIdentifier = TextHelper.convertEmptiesAndNewLines(st
                    .nextToken());
            toMetadataName = TextHelper.convertEmptiesAndNewLines(st
                    .nextToken());
            toBnName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            toUniqueIdentifier = TextHelper.convertEmptiesAndNewLines(st
                    .nextToken());
            
            // Lines older than 1.1 have no link type token and are read as type 0.
            if (version >= 1.1) {
                
                setLinkType(Integer.valueOf(st.nextToken()).intValue());
                
                if (getLinkType() == 1) {
                	setTypeExtras(MathsHelper.summaryStatisticOrDefault(st.nextToken()));
                	
                	// The percentile is the optional last token, present only when write() found a
                	// non-null percentile.
                	if(st.hasMoreTokens()) setPercentile(MathsHelper.parsePercentile(st.nextToken()));
                    
                } else if (getLinkType()== 2){
                	
                	setTypeExtras(TextHelper.convertEmptiesAndNewLines(st.nextToken()));
                }
                
            } else {
            	
                setLinkType(0);
                
            }

        } catch (Exception e) {
            throw new MinervaReadWriteException(
                    "Problem reading MetaDataLink at line "
                            + (currentLineNumber + 1), e);
        }
        currentLineNumber++;
        return currentLineNumber;
    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#setVersion(double)
     */
    public void setVersion(double version) {
        MetaDataLink.version = version;

    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#writeXML(org.dom4j.Element)
     */
    public void writeXML(Element parentElement) {
        // The type extras are nested under link_type, not under meta_data_link. readXML looks them
        // up under link_type too, so any change to either side must keep both paths in step.
        Element metaDataLinkElement = XMLUtilities.createElement(parentElement,
                "meta_data_link", "");
        metaDataLinkElement.addAttribute("class", this.getClass().getName());
        metaDataLinkElement.addAttribute("version", "" + version);
        XMLUtilities.createElement(metaDataLinkElement, "from_metadata_name",
                fromMetadataName);
        XMLUtilities.createElement(metaDataLinkElement, "from_BN_name",
                fromBnName);
        XMLUtilities.createElement(metaDataLinkElement, "from_unique_id",
                fromUniqueIdentifier);
        XMLUtilities.createElement(metaDataLinkElement, "to_metadata_name",
                toMetadataName);
        XMLUtilities.createElement(metaDataLinkElement, "to_BN_name", toBnName);
        XMLUtilities.createElement(metaDataLinkElement, "to_unique_id",
                toUniqueIdentifier);
        
        Element linkElement = XMLUtilities.createElement(metaDataLinkElement, "link_type", "" + getLinkType());
        
        if (getLinkType() == 1) {
        	// For type 1, typeExtras must be a SummaryStatistic, or the cast throws
        	// ClassCastException.
        	MathsHelper.SummaryStatistic summ = (MathsHelper.SummaryStatistic) getTypeExtras();
        	
            XMLUtilities.createElement(linkElement, "summary_statistic", ""+summ);
            
            if ( getPercentile() != null ) 
                XMLUtilities.createElement(linkElement, "percentile", getPercentile()+"");
            
        } else if (getLinkType()== 2){
        	
            // For type 2, a null typeExtras throws NullPointerException here.
            XMLUtilities.createElement(linkElement, "type_extras", getTypeExtras().toString());
        }
    }

    /**
     * @see uk.co.weltevik.minerva.util.model.Writable#write()
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(fromMetadataName)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(fromBnName)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(fromUniqueIdentifier)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(toMetadataName)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(toBnName)).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(toUniqueIdentifier)).append("~");
        // The trailing "~" is always written. For types other than 1 and 2 the line ends with it,
        // and read() stops after the type.
        fields.append(getLinkType()).append("~");
        
        if (getLinkType() == 1) {
        	MathsHelper.SummaryStatistic summ = (MathsHelper.SummaryStatistic) getTypeExtras();
        	// For type 1, typeExtras must be a SummaryStatistic, or the cast above throws. A null
        	// value throws here.
        	fields.append(summ.toString());
        	
        	if ( getPercentile() != null )
                fields.append("~").append(getPercentile());
        	
        } else if (getLinkType()== 2){
        	// For type 2 a null typeExtras appends the text "null", which read() then loads back
        	// as that string. An empty string is written as EMPTY_STRING, so the token is not lost.
        	fields.append(TextHelper.convertEmptiesAndNewLines(String.valueOf(getTypeExtras())));
        }
        
        objects.add(fields.toString());
        return objects;
    }

    public String getSourceBNName() {
        return fromBnName;
    }

    public String getSourceMetaDataName() {
        return fromMetadataName;
    }

    public String getSourceUniqueId() {
        return fromUniqueIdentifier;
    }

    public String getDestBNName() {
        return toBnName;
    }

    public String getDestMetaDataName() {
        return toMetadataName;
    }

    public String getDestUniqueId() {
        return toUniqueIdentifier;
    }

    /**
     * @param type the link type to set
     */
    public void setLinkType(int type) {
        this.type = type;
    }

    public int getLinkType() { 
        return this.type;
    }
    
    public void setTypeExtras(Object typeExtras){
    	this.typeExtras = typeExtras;
    }
    
    public Object getTypeExtras() {
        return this.typeExtras;
    }

}
