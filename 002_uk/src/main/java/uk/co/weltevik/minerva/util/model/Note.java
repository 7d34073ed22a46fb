package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * A Note is used to capture any note relating to the Node. It is only
 * used at the AugmentedBayesianNetwork level for making comments on the network.
 * Individual Node level comments can be made in the description NameDescription
 * field of the NameDescription for the Node. During model development, a
 * 'change flag' could be associated with changes to a Node or Network,
 * denoted by a Note which is in effect an electronic post it note that can be
 * attached to various levels of the model. A suggested convention would be to
 * add the name of the reference person who made the change and a time/date
 * stamp. Notes could be inserted as unread and then marked using their
 * NameDescription component as read.
 */

public class Note implements Writable {
    
    /**
     * Static, so setVersion changes the version written by every Note.
     */
    private static double version = 1.0;

    NameDescription nd = new NameDescription();
    
    /**
     * Class constructor specifying the short and long descriptions.
     * @param shortDescription The short description assocaited with the comment.
     * @param longDescription The longer description (optional).
     */
    public Note(String shortDescription, String longDescription) {
        super();
        setText(shortDescription, longDescription);
    }

    public Note() {
        super();
    }
    
    /**
     * Set method to set text fields.
     * 
     * @param shortDescription The short description assocaited with the comment.
     * @param longDescription The longer description (optional).
     */
    public void setText(String shortDescription, String longDescription) {
        nd.setShortDescription(shortDescription);
        nd.setLongDescription(longDescription);
    }
    
    public NameDescription getNd() {
        return nd;
    }
    
    public void setNd(NameDescription nd) {
        this.nd = nd;
    }


    public double getVersion() {
        return version;
    }


    public void setVersion(double version) {
        this.version = version;
    }


	/**
	 * Writes a note element holding the short and long descriptions.
	 */
	public void writeXML(Element parentElement) {
		Element noteElement = XMLUtilities.createElement(parentElement,
			"note", "");
		noteElement.addAttribute("class", getClass().getName());
		noteElement.addAttribute("version", "" + version);
		XMLUtilities.createElement(noteElement, "short_description", nd
			.getShortDescription());
		XMLUtilities.createElement(noteElement, "long_description", nd
			.getLongDescription());
	}

	/**
	 * The field order is class, version, short description, long description, each followed by
	 * "~"; read depends on this order.
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		fields.append(getClass().getName()).append("~");
		fields.append(version).append("~");
                // Conversion keeps empty text and line breaks from breaking the "~"-separated
                // tokens, which StringTokenizer would otherwise drop or split.
                fields.append(TextHelper.convertEmptiesAndNewLines(
			nd.getShortDescription())).append("~");
		fields
			.append(TextHelper.convertEmptiesAndNewLines(nd
				.getLongDescription())).append("~");
		objects.add(fields.toString());
		return objects;
	}

	public void readXML(Element noteElement) throws MinervaClassMismatchException {
		String classType = XMLUtilities.getStringAttributeValue(
			noteElement, "class");
		GenericHelper.checkForClassMismatch(classType, getClass().getName());
		String shortDescription = XMLUtilities.getStringValue(noteElement,
			"short_description");
		String longDescription = XMLUtilities.getStringValue(noteElement,
			"long_description");
		// Replaces the NameDescription object, so references held through getNd no longer track
		// this Note.
		nd = new NameDescription(shortDescription, longDescription);
	}
        
    
	public int read(List strings, int currentLineNumber)
		throws MinervaReadWriteException {
		try {
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			String theClass = st.nextToken();
			GenericHelper.checkForClassMismatch(theClass, getClass().getName());
			// skip the version field
			st.nextToken();
			// The same conversion is applied on reading, to reverse the one used in write.
			nd = new NameDescription(TextHelper.convertEmptiesAndNewLines(st
				.nextToken()), TextHelper.convertEmptiesAndNewLines(st
				.nextToken()));
		} catch (Exception e) {
			// Unlike other readers, this message reports a 1-based line number.
			throw new MinervaReadWriteException(
				"Problem reading ExtendedState at line" + (currentLineNumber + 1),
				e);
		}
		return ++currentLineNumber;
	}

	/**
	 * Creates a deep copy of this Note
	 */
    public Object clone() {
        // Only the two descriptions are copied into the new Note; any other state of the
        // NameDescription is not.
        NameDescription newNd = (NameDescription)this.nd.clone();
        Note n = new Note(newNd.getShortDescription(), newNd.getLongDescription());
        return n;
    }
    
    /* Just show the short description
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return nd.getShortDescription();
    }

}
