/*
 * Describes a meta data type with an id, a parent id, a name, child types, possible instance names
 * and possible connections. Like its sibling model classes, it writes itself to a dom4j element or
 * a "~"-separated line and reads itself back. Connections are held as live objects in
 * possibleConnections. Before each write they are flattened into possibleConnectionStrings, and
 * only those strings are serialized. Reading fills the strings and instance names but never
 * possibleConnections, and children are not written at all.
 */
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
 * The details of a meta data type.
 */
public class MetaDataType implements NamedFamilyMember, Writable {

	/**
	 * -1 marks an id or parent not yet set; this value is written and read back like any other.
	 */
	int id = -1;
	int parentId = -1;
	/**
	 * Children live only in memory: neither write nor writeXML records them, so a type that is
	 * read back has the empty list it was created with.
	 */
	List children = new ArrayList();
	NameDescription name = new NameDescription();

	/**
	 * The possible instance names.
	 */
	List possibleInstanceNames = new ArrayList();

	/**
	 * The type that the meta data type could be connected to.
	 */
	List possibleConnections = new ArrayList();

	/**
	 * This parallels the possibleConnections list but contains the class name,
	 * and, for Identifiables, id as well.
	 */
	List possibleConnectionStrings = new ArrayList();

	public MetaDataType() {
	}

	public MetaDataType(NameDescription name) {
		this.name = name;
	}

	public MetaDataType(int id, int parentId, NameDescription name) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}

	/**
	 * Returns the live list, so a caller's changes affect the next write. The read methods never
	 * fill this list.
	 */
	public List getPossibleConnections() {
		return possibleConnections;
	}

	public void setPossibleConnections(List possibleConnections) {
		this.possibleConnections = possibleConnections;
	}

	/**
	 * Shared by every instance. write records it, but read skips that token, so changing it does
	 * not change how lines are parsed.
	 */
	public static double version = 1.0;
	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		MetaDataType.version = version;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List getPossibleInstanceNames() {
		return possibleInstanceNames;
	}

	public void setPossibleInstanceNames(List possibleInstanceNames) {
		this.possibleInstanceNames = possibleInstanceNames;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setName(NameDescription name) {
        this.name = name;
    }

	public NameDescription getName() {
		return name;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	/**
	 * Uses setChildren.
	 *
	 * @param removeExisting should any existing children be removed?
	 */
	public void setChild(MetaDataType metaDataType, boolean removeExisting) {
		// Changes the current list in place and then stores the same reference again. A list
		// passed earlier to setChildren is therefore itself cleared or extended.
		List children = this.children;
		if (removeExisting) {
			children.clear();
		}
		children.add(metaDataType);
		setChildren(children);
	}

	public List getChildren() {
		return children;
	}

	/**
	 * Uses the short description, so it requires a non-null name.
	 */
	public String toString() {
		return this.name.getShortDescription();
	}

	/**
	 * After a write, this list reflects possibleConnections; after a read, it holds the strings
	 * that were read, until the next write rebuilds it.
	 */
	public List getPossibleConnectionStrings() {
		return possibleConnectionStrings;
	}

	/**
	 * Rebuilds the connection strings before writing them, so any strings loaded earlier are
	 * replaced by ones derived from possibleConnections. If possibleConnections is still empty, an
	 * empty list is written.
	 */
	public void writeXML(Element parentElement) {
		Element metaDataTypeElement = XMLUtilities.createElement(parentElement, "meta_data_type", "");
		metaDataTypeElement.addAttribute("class", getClass().getName());
		metaDataTypeElement.addAttribute("id", id + "");
		XMLUtilities.createNameElement(metaDataTypeElement, name);
		XMLUtilities.createElement(metaDataTypeElement, "parent_id", parentId + "");
		String tempString = TextHelper.convertEmptiesAndNewLines(TextHelper.writeStrings(possibleInstanceNames));
		XMLUtilities.createElement(metaDataTypeElement, "possible_instance_names", tempString);
		constructPossibleConnectionStrings();
		tempString = TextHelper.convertEmptiesAndNewLines(TextHelper.writeStrings(possibleConnectionStrings));
		XMLUtilities.createElement(metaDataTypeElement, "possible_connection_strings", tempString);
	}

	/**
	 * Writes eight "~"-terminated tokens: class, version, id, short and long description, parent
	 * id, instance names and connection strings, in the order read consumes them.
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(getClass().getName()).append("~");
		stringBuffer.append(version).append("~");
		stringBuffer.append(id).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		stringBuffer.append(parentId).append("~");
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(TextHelper.writeStrings(possibleInstanceNames))).append("~");
		constructPossibleConnectionStrings();
		stringBuffer.append(TextHelper.convertEmptiesAndNewLines(TextHelper.writeStrings(possibleConnectionStrings))).append("~");
		objects.add(stringBuffer.toString());
		return objects;
	}

	/**
	 * The class attribute is checked first. The id comes from an attribute, while the name, parent
	 * id and both string lists come from child elements.
	 */
	public void readXML(Element metaDataTypeElement) throws MinervaClassMismatchException, Exception {
		String tempString = XMLUtilities.getStringAttributeValue(metaDataTypeElement, "class");
		GenericHelper.checkForClassMismatch(tempString, getClass().getName());
		id = XMLUtilities.getIntAttributeValue(metaDataTypeElement, "id");
		name = XMLUtilities.getNameObject(metaDataTypeElement);
		parentId = XMLUtilities.getIntValue(metaDataTypeElement, "parent_id");
		tempString = XMLUtilities.getStringValue(metaDataTypeElement, "possible_instance_names");
		possibleInstanceNames = TextHelper.readStrings(TextHelper.convertEmptiesAndNewLines(tempString));
		tempString = XMLUtilities.getStringValue(metaDataTypeElement, "possible_connection_strings");
		possibleConnectionStrings = TextHelper.readStrings(TextHelper.convertEmptiesAndNewLines(tempString));
	}

	/**
	 * Returns currentLineNumber + 1. The second token holds the writer's version and is skipped
	 * without being checked. Name fields go through convertEmptiesAndNewLines in both directions,
	 * so an empty description keeps its token position.
	 */
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
		try {
			String string = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(string, "~");
			String tempString = st.nextToken();
			GenericHelper.checkForClassMismatch(tempString, getClass().getName());
			st.nextToken();
			id = Integer.parseInt(st.nextToken());
			name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			parentId = Integer.parseInt(st.nextToken());
			possibleInstanceNames = TextHelper.readStrings(TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			possibleConnectionStrings = TextHelper.readStrings(TextHelper.convertEmptiesAndNewLines(st.nextToken()));
		} catch (Exception exc) {
			// Any parse failure, such as a missing token or a non-numeric id, is wrapped, and the
			// line is reported counting from 1.
			throw new MinervaReadWriteException("Problem reading MetaDataType at line " + (currentLineNumber + 1), exc);
		}
		currentLineNumber++;
		return currentLineNumber;
	}

	/**
	 * Replaces the list with a new one instead of clearing it, so a list a caller got earlier is
	 * left unchanged. For example, an Identifiable of class a.B with id 7 gives "a.B:7", a Class
	 * gives its name and a String is kept as it is. Objects of any other kind are dropped, so the
	 * result can be shorter than possibleConnections.
	 */
	private void constructPossibleConnectionStrings() {
		possibleConnectionStrings = new ArrayList();
		for (int j = 0; j < possibleConnections.size(); j++) {
			Object connection = possibleConnections.get(j);
			if (connection instanceof Identifiable) {
				Identifiable idConnection = (Identifiable)connection;
				possibleConnectionStrings.add(idConnection.getClass().getName() + ":" + idConnection.getId());
			} else if (connection instanceof Class) {
				possibleConnectionStrings.add(((Class)connection).getName());
			} else if (connection instanceof String) {
				possibleConnectionStrings.add(connection);
			}
		}
	}
}
