package uk.co.weltevik.minerva.model.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * A named, hierarchical type of metadata.
 */
public class MetaDataType implements NamedFamilyMember, Writable {

	/**
	 * Static and shared by all instances. setVersion changes it for every MetaDataType.
	 */
	public static double version = 1.0; // this class's version

	/**
	 * -1 marks an ID that has not been set. parentId uses the same default, meaning no parent.
	 */
	int id = -1; // metadatatype's ID. Has -1 as default i.e. it has not been
								// explicitly given an ID.

	int parentId = -1; // the parent MetaDataType's id

	List children = new ArrayList(); // list of children (MetaDataType
											// objects) which have this object as
											// parent

	NameDescription name = new NameDescription(); // metaDataType name

	List possibleInstanceNames = new ArrayList(); // Strings which are
														// used to suggest
														// instances which can be
														// defined of this type

	List possibleConnections = new ArrayList(); // possible connections:
														// Identifiable objects,
														// classes or strings

	List possibleConnectionStrings = new ArrayList(); // string forms of
															// the possible
															// connections, as
															// written and read

	public MetaDataType() {

	}

	public MetaDataType(NameDescription name) {
		this.name = name;
	}

	/**
	 * Constructor takes the ID, parent ID and name of metaDataType as inputs
	 */
	public MetaDataType(int id, int parentId, NameDescription name) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}

	/**
	 * @return possibleConnections
	 */
	public List getPossibleConnections() {
		return possibleConnections;
	}

	/**
	 * @param connections
	 *            the list of possibleConnections for this object
	 */
	public void setPossibleConnections(List connections) {
		this.possibleConnections = connections;
	}

	/**
	 * @return version.
	 */
	public double getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            of this object.
	 */
	public void setVersion(double version) {
		MetaDataType.version = version;
	}

	/**
	 * @return id aka identity of this object.
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * set the ID of this object
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return a list of possible instance names
	 */
	public List getPossibleInstanceNames() {
		return possibleInstanceNames;
	}

	public void setPossibleInstanceNames(List possibleInstanceNames) {
		this.possibleInstanceNames = possibleInstanceNames;
	}

	/**
	 * @return parent object identity
	 */
	public int getParentId() {
		return this.parentId;
	}

	/**
	 * @param parentId
	 *            of this object
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(NameDescription name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public NameDescription getName() {
		return name;
	}

	/**
	 * set the list of child objects
	 */
	public void setChildren(List children) {
		this.children = children;
	}

	/**
	 * Adds a child, first clearing the existing children if removeExisting is set.
	 */
	public void setChild(MetaDataType mdt, boolean removeExisting) {
		// This is the same list object, not a copy, so clearing it also clears any list earlier
		// given to setChildren or returned by getChildren.
		List newChildren = children;
		if (removeExisting) {
			newChildren.clear();
		}
		newChildren.add(mdt);
		setChildren(newChildren);
	}

	/**
	 * @return the children of this object
	 */

	public List getChildren() {
		return this.children;
	}

	/**
	 * method to display the short description of this object as a string
	 */
	public String toString() {
		return name.getShortDescription();
	}

	public List getPossibleConnectionStrings() {
		return this.possibleConnectionStrings;
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Writable#writeXML(org.dom4j.Element)
	 */
	public void writeXML(Element parentElement) {
		// make new meta_data_type element
		Element metaDataTypeElement = XMLUtilities.createElement(parentElement,
				"meta_data_type", "");
		metaDataTypeElement.addAttribute("class", this.getClass().getName());
		metaDataTypeElement.addAttribute("id", "" + this.id);
		// add name
		XMLUtilities.createNameElement(metaDataTypeElement, this.name);
		// add parent id
		XMLUtilities.createElement(metaDataTypeElement, "parent_id", ""
				+ this.parentId);
		// add possible instance names

		String tempString = TextHelper
				.convertEmptiesAndNewLines(TextHelper
						.writeStrings(this.possibleInstanceNames));
		XMLUtilities.createElement(metaDataTypeElement,
				"possible_instance_names", tempString);
		// construct possible connection strings then write
		constructPossibleConnectionStrings();
		tempString = TextHelper.convertEmptiesAndNewLines(TextHelper
				.writeStrings(this.possibleConnectionStrings));
		XMLUtilities.createElement(metaDataTypeElement,
				"possible_connection_strings", tempString);
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Writable#write()
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuffer fields = new StringBuffer();
		// add class name
		fields.append(this.getClass().getName()).append("~");
		// add version
		fields.append(MetaDataType.version).append("~");
		// add this id
		fields.append(this.id).append("~");
		// add name and description
		fields.append(
				TextHelper.convertEmptiesAndNewLines(name.getShortDescription()))
				.append("~");
		fields
				.append(
						TextHelper.convertEmptiesAndNewLines(name
								.getLongDescription())).append("~");
		// add parent id
		fields.append(this.parentId).append("~");
		// add possible instance names
		fields
				.append(
						TextHelper.convertEmptiesAndNewLines(TextHelper
								.writeStrings(this.possibleInstanceNames)))
				.append("~");
		// construct possible connection strings
		constructPossibleConnectionStrings();
		// Each field goes through convertEmptiesAndNewLines. This keeps an empty field from
		// vanishing, since StringTokenizer skips empty tokens, which keeps read() aligned.
		fields
				.append(
						TextHelper.convertEmptiesAndNewLines(TextHelper
								.writeStrings(this.possibleConnectionStrings)))
				.append("~");
		objects.add(fields.toString());
		return objects;
	}

	/**
	 * @see uk.co.weltevik.minerva.util.model.Writable#readXML(org.dom4j.Element)
	 */
	public void readXML(Element metaDataTypeElement)
			throws MinervaClassMismatchException, Exception {
		String tempString = XMLUtilities.getStringAttributeValue(
				metaDataTypeElement, "class");
		GenericHelper.checkForClassMismatch(tempString, this
				.getClass().getName());
		id = XMLUtilities.getIntAttributeValue(metaDataTypeElement, "id");
		name = XMLUtilities.getNameObject(metaDataTypeElement);
		parentId = XMLUtilities.getIntValue(metaDataTypeElement, "parent_id");
		tempString = XMLUtilities.getStringValue(metaDataTypeElement,
				"possible_instance_names");
		possibleInstanceNames = TextHelper.readStrings(TextHelper
				.convertEmptiesAndNewLines(tempString));
		tempString = XMLUtilities.getStringValue(metaDataTypeElement,
				"possible_connection_strings");
		possibleConnectionStrings = TextHelper.readStrings(TextHelper
				.convertEmptiesAndNewLines(tempString));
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
			// grab the version number - however do nothing with this as yet
			st.nextToken();
			// grab the id
			this.id = Integer.parseInt(st.nextToken());
			// Short description comes first, then long, in the same order that write() emits them.
			this.name = new NameDescription(TextHelper
					.convertEmptiesAndNewLines(st.nextToken()), TextHelper
					.convertEmptiesAndNewLines(st.nextToken()));
			// grab parent id
			this.parentId = Integer.parseInt(st.nextToken());
			// grab the possible instance names
			this.possibleInstanceNames = TextHelper.readStrings(TextHelper
					.convertEmptiesAndNewLines(st.nextToken()));
			// grab the possible connection strings
			this.possibleConnectionStrings = TextHelper
					.readStrings(TextHelper.convertEmptiesAndNewLines(st.nextToken()));
		} catch (Exception e) {
			throw new MinervaReadWriteException(
					"Problem reading MetaDataType at line "
							+ (currentLineNumber + 1), e);
		}
		currentLineNumber++;
		return currentLineNumber;
	}

	/**
	 * private method to construct possible connections strings
	 * 
	 */
	private void constructPossibleConnectionStrings() {
		// A new list replaces the old one, so a list returned earlier by
		// getPossibleConnectionStrings is no longer updated.
		possibleConnectionStrings = new ArrayList();
		Object connection;
		for (int j = 0; j < possibleConnections.size(); j++) {
			connection = possibleConnections.get(j);
			if (connection instanceof Identifiable) {
				Identifiable idConnection = (Identifiable) connection;
				possibleConnectionStrings.add(idConnection.getClass().getName()
						+ ":" + idConnection.getId());
			} else if (connection instanceof Class) {
				possibleConnectionStrings.add(((Class) connection).getName());
			} else if (connection instanceof String) {
				possibleConnectionStrings.add(connection);
			}
		}
	}

}
