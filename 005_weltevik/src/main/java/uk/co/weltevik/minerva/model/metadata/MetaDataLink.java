/*
 * Holds a directed link between two ends, each named by a meta data name, a BN name and a unique
 * identifier, plus a link type with optional extras. It converts to and from two formats: a dom4j
 * element through writeXML/readXML, and a single "~"-separated text line through write/read. Both
 * formats write the six end strings in the same from-then-to order and then the type. The extras
 * follow only for types 1 and 2. The shared static version decides what write records, and read
 * uses the version found on the line to decide whether a type is present.
 */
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

public class MetaDataLink implements Writable {

	/**
	 * The six end strings are kept exactly as given or as read, and every serialized form writes
	 * them in this from-then-to order.
	 */
	private String fromMetadataName;
	private String fromBnName;
	private String fromUniqueIdentifier;
	private String toMetadataName;
	private String toBnName;
	private String toUniqueIdentifier;
	
	/**
	 * 0 means no extras; read sets 0 for lines older than version 1.1, and only types 1 and 2 put
	 * anything after the type in either format.
	 */
	private int type;
	// relates to type object
	// if type 1, then this is a MathsHelper.SummaryStatistic
	// if type 2, then this is a String
	private Object typeExtras;
    

	/**
	 * Arguments are stored by reference; linkType must agree with the class of typeExtras, because
	 * the write methods cast the extras to a SummaryStatistic for type 1.
	 */
	public MetaDataLink(String fromMetadataName,
			String fromBnName,
			String fromUniqueIdentifier,
			String toMetadataName,
			String toBnName,
			String toUniqueIdentifier,
            int linkType,
            Object typeExtras) {
		this.fromMetadataName = fromMetadataName;
		this.fromBnName = fromBnName;
		this.fromUniqueIdentifier = fromUniqueIdentifier;
		this.toMetadataName = toMetadataName;
		this.toBnName = toBnName;
		this.toUniqueIdentifier = toUniqueIdentifier;
		this.type = linkType;
		this.typeExtras = typeExtras;	
	}


	/**
	 * Used before read or readXML fills the fields; until then the six strings are null and the
	 * type is 0.
	 */
	public MetaDataLink() {
	}
	
	/**
	 * Static, so setVersion changes the version reported and written by every instance; reading a
	 * link leaves it unchanged.
	 */
	public static double version = 1.1;
	public double getVersion() {
		return version;
	}

	/**
	 * The class attribute must name this class before any field is read. Unlike read, link_type is
	 * read whatever the version attribute holds, and the extras come from child elements nested
	 * inside link_type.
	 */
	public void readXML(Element metaDataLink)
	throws MinervaClassMismatchException {
		String tempString = XMLUtilities.getStringAttributeValue(metaDataLink, "class");
		GenericHelper.checkForClassMismatch(tempString, getClass().getName());
		double tempVersion = XMLUtilities.getDoubleAttributeValue(metaDataLink, "version");
		fromMetadataName = XMLUtilities.getStringValue(metaDataLink, "from_metadata_name");
		fromBnName = XMLUtilities.getStringValue(metaDataLink, "from_BN_name");
		fromUniqueIdentifier = XMLUtilities.getStringValue(metaDataLink, "from_unique_id");
		toMetadataName = XMLUtilities.getStringValue(metaDataLink, "to_metadata_name");
		toBnName = XMLUtilities.getStringValue(metaDataLink, "to_BN_name");
		toUniqueIdentifier = XMLUtilities.getStringValue(metaDataLink, "to_unique_id");
		
		this.setLinkType(XMLUtilities.getIntValue(metaDataLink, "link_type"));
		if (this.getLinkType() == 1) {
		    this.setTypeExtras(MathsHelper.SummaryStatistic.valueOf(XMLUtilities.getStringValue(metaDataLink.element("link_type"), "summary_statistic")));
		} else 
		if (this.getLinkType() == 2) {
		    this.setTypeExtras(XMLUtilities.getStringValue(metaDataLink.element("link_type"), "type_extras"));
		}   
	}

	/**
	 * Parses the line at index currentLineNumber and returns currentLineNumber + 1, the index of
	 * the next line to read. For example, a version 1.1 line of type 2 splits into ten tokens:
	 * class, version, six end strings, type and extras. A type 0 line has nine tokens, and a
	 * version 1.0 line has eight.
	 */
	public int read(List strings, int currentLineNumber)
	throws MinervaReadWriteException {
		try {
			String string = (String) strings.get(currentLineNumber);
			// StringTokenizer skips empty tokens, so a field written as an empty string would
			// shift every later field; convertEmptiesAndNewLines is applied on write and read for
			// that reason.
			StringTokenizer st = new StringTokenizer(string, "~");
			String tempString = st.nextToken();
			GenericHelper.checkForClassMismatch(tempString, getClass().getName());
			double version = Double.valueOf(st.nextToken()).doubleValue();
			fromMetadataName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			fromBnName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			fromUniqueIdentifier = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			toMetadataName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			toBnName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			toUniqueIdentifier = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			// Type and extras were added at 1.1, so an older line ends after the to-identifier.
			if (version >= 1.1) {
			    this.setLinkType(Integer.valueOf(st.nextToken()).intValue());
			        if (this.getLinkType() == 1) {
			            this.setTypeExtras(MathsHelper.SummaryStatistic.valueOf(st.nextToken()));
			        } else if (this.getLinkType() == 2) {
			            this.setTypeExtras(TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			        }			            
			} else {
			    // typeExtras is not touched here, so an instance that is read again keeps its
			    // earlier extras.
			    this.setLinkType(0);
			}
		} catch (Exception exc) {
			// Any Exception from parsing, such as NoSuchElementException when a token is missing
			// or NumberFormatException for a bad number, is wrapped, and the line is reported
			// counting from 1.
			throw new MinervaReadWriteException("Problem reading MetaDataLink at line " + (currentLineNumber + 1), exc);
		}
		currentLineNumber++;
		return currentLineNumber;
	}

	public void setVersion(double version) {
		this.version = version;
	}
	
	/**
	 * Builds a meta_data_link child of parentElement. Its version attribute is the shared static
	 * value, not the version this link was read with.
	 */
	public void writeXML(Element parentElement) {
		Element metaDataLinkElement = XMLUtilities.createElement(parentElement, "meta_data_link", "");
		metaDataLinkElement.addAttribute("class", getClass().getName());
		metaDataLinkElement.addAttribute("version", version + "");
		XMLUtilities.createElement(metaDataLinkElement, "from_metadata_name", fromMetadataName);
		XMLUtilities.createElement(metaDataLinkElement, "from_BN_name", fromBnName);
		XMLUtilities.createElement(metaDataLinkElement, "from_unique_id", fromUniqueIdentifier);
		XMLUtilities.createElement(metaDataLinkElement, "to_metadata_name", toMetadataName);
		XMLUtilities.createElement(metaDataLinkElement, "to_BN_name", toBnName);
        XMLUtilities.createElement(metaDataLinkElement, "to_unique_id", toUniqueIdentifier);
        
        // The link_type element holds the type number as its text and is also the parent of any
        // extras element.
        Element linkElement = XMLUtilities.createElement(metaDataLinkElement, "link_type", this.getLinkType() + "");
        if (this.getLinkType() == 1) {
            // Type 1 needs typeExtras to be a SummaryStatistic, or the cast fails. Type 2 calls
            // toString directly, so it needs non-null extras here, whereas write goes through
            // String.valueOf.
            MathsHelper.SummaryStatistic summ = (MathsHelper.SummaryStatistic) this.getTypeExtras();
            XMLUtilities.createElement(linkElement, "summary_statistic", summ + "");
        } else if (this.getLinkType() == 2) {
            XMLUtilities.createElement(linkElement, "type_extras", this.getTypeExtras().toString());
        }
    
	}
	
	/**
	 * Returns a one-element list holding the whole link as one "~"-separated line, in the token
	 * order that read expects.
	 */
	public List write()
	throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder stringBuffer = new StringBuilder();
		stringBuffer.append(getClass().getName()).append("~");
		// The static version is written, so read's 1.1 gate follows whatever setVersion last set,
		// even though the type is always written below.
		stringBuffer.append(version).append("~");
		// Names pass through convertEmptiesAndNewLines, so an empty name or a "~" in one does not
		// shift the fields that read splits out.
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(fromMetadataName)).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(fromBnName)).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(fromUniqueIdentifier)).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(toMetadataName)).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(toBnName)).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(toUniqueIdentifier)).append("~");
        
        // The type is always appended. For types other than 1 and 2 the line ends with this
        // trailing "~", which StringTokenizer ignores on read.
        stringBuffer.append(this.getLinkType()).append("~");
        if (this.getLinkType() == 1) {
            MathsHelper.SummaryStatistic summ = (MathsHelper.SummaryStatistic) this.getTypeExtras();
            // read turns this text back with SummaryStatistic.valueOf, so it must match a constant
            // name for the line to read again.
            stringBuffer.append(summ.toString());
        } else if (this.getLinkType() == 2) {
            stringBuffer.append(TextHelper.convertEmptiesAndNewLines(String.valueOf(this.getTypeExtras())));
        }
        
		objects.add(stringBuffer.toString());
		return objects;
	}
    //	 retrieving BN name
    public String getSourceBNName(){
        return this.fromBnName;
    }
    
    // retrieving from metadata (node) name
    public String getSourceMetaDataName(){
        return this.fromMetadataName;
    }
    
    // retrieving from identifier
    public String getSourceUniqueId(){
        return this.fromUniqueIdentifier;
    }
    
    // retrieving BN name
    public String getDestBNName(){
        return this.toBnName;
    }
    
    // retrieving to metadata (node) name
    public String getDestMetaDataName(){
        return this.toMetadataName;
    }
    
    // retrieving to identifier
    public String getDestUniqueId(){
        return this.toUniqueIdentifier;
    }
    
    /**
     * Neither setter checks or clears the other, so a caller that changes the type must also set
     * matching extras.
     */
    public void setLinkType(int type){
        this.type = type;
    }
    public int getLinkType(){
        return this.type;
    }
    
    public void setTypeExtras(Object typeExtras){
        this.typeExtras = typeExtras;
    }
    public Object getTypeExtras(){
        return this.typeExtras;
    }
    
    
    
    
}
