package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * An ModificationLog provides a simple parent class that will hold an list of
 * ModificationLogItems. One item should be added for every significant change
 * effected on the containing class, for example a BN would keep an 
 * ModificationLog that would be appended to every time a node was added/removed
 * eg: "New Chance Node: A Node added". Networks that are to be upgraded can be
 * passed to the user with a description of why the change has been made.
 */

public class ModificationLog implements Writable {
	/**
	 * This is static, so setVersion changes it for every ModificationLog.
	 */
	public static double version = 1.0;
	String title = "Modification log"; 
	List modificationItems = new ArrayList();
	
	/**
	 * Creates a new ModificationLogItem and ads it to the list, returning it
	 * for use
	 * @param description The description of the modification.
	 * @return The new ModificationLogItem.
	 */
	public ModificationLogItem addLog (NameDescription description) {
		ModificationLogItem newitem = new ModificationLogItem (description);
		modificationItems.add(newitem);
		return newitem;
	}
	
	/**
	 * Removes all the items in the log.
	 *
	 */
	public void clearLog () {
		modificationItems.clear();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString () {
		String returnVale = "";
		for (int i = 0; i < modificationItems.size(); i++) {
			ModificationLogItem mli = (ModificationLogItem)modificationItems.get(i);
			returnVale = returnVale + mli.toString() + " / ";
		}
		return returnVale;
	}
	
	/**
	 * Returns the live list, so changes made by callers change this log.
	 */
	public List getModificationItems() {
		return modificationItems;
	}
	
	public void setModificationItems(List modificationItems) {
		this.modificationItems = modificationItems;
	}
	
	/**
	 * A ModificationLogItem gives a single, simple description of a 
	 * modification by creating a single NameDescription.
	 * 
	 *
	 */
	public class ModificationLogItem {
		NameDescription description = new NameDescription ("No Modification description", "");
		public ModificationLogItem (NameDescription description) {
			this.description = description;
		}
		
		public NameDescription getDescription() {
			return description;
		}
		
		public void setDescription(NameDescription description) {
			this.description = description;
		}
		
		public String toString () {
			return description.getShortDescription();
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	 /**
	  * Each item's short and long descriptions are written as child elements of its own
	  * modification_item element.
	  */
	 public void writeXML(Element parentElement) {
	 	Element modificationLogElement = XMLUtilities.createElement(parentElement,
	 			"modification_log", "");
	 	modificationLogElement.addAttribute("class", getClass().getName());
	 	modificationLogElement.addAttribute("version", "" + this.version);
	 	for (int i = 0; i < modificationItems.size(); i++) {
	 		Element tempElement = XMLUtilities.createElement(modificationLogElement,
	 				"modification_item", "");
	 		ModificationLogItem mli = (ModificationLogItem) modificationItems.get(i);
	 		NameDescription description = mli.getDescription();
	 		XMLUtilities.createElement(tempElement, "short_description", description.getShortDescription());
	 		XMLUtilities.createElement(tempElement, "long_description", description.getLongDescription());	 	}
	 }
	
	/**
	 * Everything goes on one line: class, version, then all descriptions; read expects the same
	 * order.
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuffer fields = new StringBuffer();
		fields.append(getClass().getName()).append("~");
		fields.append(version).append("~");
		List nameDescriptions = new ArrayList();
			for (int i = 0; i < modificationItems.size(); i++) {
				ModificationLogItem mli = (ModificationLogItem) modificationItems.get(i);
				nameDescriptions.add(mli.getDescription());
			}
			fields.append(TextHelper.writeNameDescriptions(nameDescriptions));
		 // The StringBuffer is added as it is, not its toString.
		 objects.add(fields);
		return objects;
	}
	
	/**
	 * Items read here are appended to any already present; the log is not cleared first.
	 */
	public void readXML(Element modificationLogElement) throws MinervaClassMismatchException {
	 	String tempString = XMLUtilities.getStringAttributeValue(modificationLogElement, "class");
	 	GenericHelper.checkForClassMismatch(tempString, getClass().getName());
	 	// The version is read but not used.
	 	XMLUtilities.getDoubleAttributeValue(modificationLogElement, "version").doubleValue();
	 	List modificationItemElements = XMLUtilities.getNodeSubList(modificationLogElement, "modification_item");
	 	for (int i = 0; i < modificationItemElements.size(); i++) {
	 		Element modificationItemElement = (Element) modificationItemElements.get(i);
	 		String shortDescription = XMLUtilities.getStringValue(modificationItemElement, "short_description");
	 		String longDescription = XMLUtilities.getStringValue(modificationItemElement, "long_description");
	 		NameDescription nd = new NameDescription(shortDescription, longDescription);
	 		ModificationLogItem mli = new ModificationLogItem(nd);
	 		modificationItems.add(mli);
	 	}
	}
	
	/**
	 * Uses one line; the return value is the index of the next line. Any parse failure is wrapped
	 * with the 0-based line index.
	 */
	public int read(List strings, int currentLineNumber)
	throws MinervaReadWriteException {
		 try {
			 String fields = (String) strings.get(currentLineNumber);
			 StringTokenizer st = new StringTokenizer(fields, "~");
			 String theClass = st.nextToken();
			 GenericHelper.checkForClassMismatch(theClass, getClass().getName());
			 // The version is parsed only to move past it.
			 Double.parseDouble(st.nextToken());
			 List nameDescriptions = TextHelper.readNameDescriptions(st.nextToken());
			 for (int i = 0; i < nameDescriptions.size(); i++) {
				 NameDescription nd = (NameDescription) nameDescriptions.get(i);
				 ModificationLogItem mli = new ModificationLogItem(nd);
				 modificationItems.add(mli);
			 }
		 }
		 catch (Exception e) {
			 throw new MinervaReadWriteException("Problem reading ModificationLog at line " + currentLineNumber, e);
		 }
		 return ++currentLineNumber;
	}
	/**
	 * @return Returns the version.
	 */
	public double getVersion() {
		return version;
	}
	/**
	 * @param version The version to set.
	 */
	public void setVersion(double version) {
		this.version = version;
	}
}
