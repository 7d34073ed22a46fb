/*
 * Holds a function as a name plus a list of parameter strings, and tracks whether it is fully
 * specified. The constructors and both setters recompute that flag, while readXML and read take it
 * as stored. The object is saved either as an XML element or as one "~"-separated text line.
 * Newlines in parameters are written as NEW_LINE_REPLACEMENT and turned back into '\n' on reading;
 * on Linux the Unicode replacement character is also read as '\n'.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;

/**
 * The ExtendedNodeFunction class represents a function for an ExtendedNode.
 * A ExtendedNodeFunction should be given a name and a list of parameters.
 */

public class ExtendedNodeFunction implements Cloneable, Writable {

	/**
	 * Static, so setVersion changes the value seen by every instance, not just the one it is
	 * called on.
	 */
	private static double version = 1.0;

	public static final int DEFAULT_TYPE = 0;

	public static final int CURRENT_TYPE = 1;

	/**
	 * Written in place of each '\n' in a parameter so that a parameter stays on one line or in one
	 * XML text value.
	 */
	public static final char NEW_LINE_REPLACEMENT = '\u2021';

	public static final char GARBLED_LINE_REPLACEMENT = '\ufffd';

	/**
	 * The name of the function
	 */

	private String name;

	/**
	 * The list of parameters
	 */

	private List parameters;

	/**
	 * Whether the function is fully-specified, so has a non-blank name + at
	 * least one parameter (or is the Uniform function).
	 */

	private boolean fullySpecified = false;

	/**
	 * Left at 0, which is DEFAULT_TYPE, by the no-argument constructor; the two-argument
	 * constructor uses CURRENT_TYPE instead.
	 */
	private int type;

	/*
	 * CONSTRUCTORS
	 */

	public ExtendedNodeFunction() {
		name = "";
		parameters = new ArrayList();
	}

	public ExtendedNodeFunction(String name, List parameters) {
		this(name, parameters, CURRENT_TYPE);
	}

	/**
	 * A null name becomes "" and a null list becomes an empty list. For example, name "f" with no
	 * parameters is not fully specified, while Uniform.displayName with no parameters is.
	 */
	public ExtendedNodeFunction(String name, List parameters, int type) {
		// Runs the no-argument constructor first; the fields it sets are then overwritten below.
		this();
		this.type = type;

		if (name == null)
			name = "";

		if (parameters == null)
			parameters = new ArrayList();

		this.name = name;
		this.parameters = parameters;

		if (name.equals("")
				|| (!name.equals(Uniform.displayName) && parameters.size() < 1))
			fullySpecified = false;
		else
			fullySpecified = true;
	}

	/*
	 * ACCESSORS AND MUTATORS
	 */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		updateFullySpecified();
	}

	public void setParameters(List parameters) {
		this.parameters = parameters;
		updateFullySpecified();
	}

	/**
	 * Unlike the constructor, this checks for null, because the setters store whatever they are
	 * given, including null.
	 */
	private void updateFullySpecified() {
		fullySpecified = name != null && parameters != null && !name.equals("")
				&& (name.equals(Uniform.displayName) || parameters.size() >= 1);
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		ExtendedNodeFunction.version = version;
	}

	/**
	 * Returns a new list of cleaned copies made with TextHelper.removeNewLinesAndTabs, so editing
	 * it does not change the stored parameters. A null list is returned as null, and every element
	 * must be a String.
	 */
	public List getParameters() {
		if (parameters == null)
			return parameters;

		List paramsWithoutFormatting = new ArrayList();
		for (int i = 0; i < parameters.size(); i++) {
			String s = (String) parameters.get(i);
			String newS = TextHelper.removeNewLinesAndTabs(s);
			paramsWithoutFormatting.add(newS);
		}
		return paramsWithoutFormatting;
	}

	/**
	 * Returns the stored list itself, with its line breaks kept, so any change to it changes this
	 * function.
	 */
	public List getParametersWithFormatting() {
		return parameters;
	}

	public boolean isFullySpecified() {
		return fullySpecified;
	}

	public int getType() {
		return type;
	}

	/*
	 * OTHER METHODS AND FUNCTIONS
	 */

	/**
	 * Method to update parameter strings for the case when a function (node)
	 * has been renamed and the parameters must be updated.
	 * 
	 * 
	 * @param oldFunctionName
	 *            the old function name
	 * @param newFunctionName
	 *            the new function name
	 */

	public void updateParameterStrings(String oldFunctionName,
			String newFunctionName) {
		// Replaces only whole-word matches of the old name, and edits the stored list in place;
		// fullySpecified is not recomputed.
		for (int i = 0; i < parameters.size(); i++) {
			String param = (String) parameters.get(i);
			param = TextHelper.replaceIfWholeWord(param, oldFunctionName,
					newFunctionName);
			parameters.set(i, param);
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The copy is built through the constructor, so its fullySpecified flag is worked out again
	 * rather than copied.
	 */
	public Object clone() {
		String newName = name;
		List newParameters = new ArrayList();
		int newType = type;

		// copy the parameters
		for (int i = 0; i < parameters.size(); i++) {
			String param = new String((String) parameters.get(i));
			newParameters.add(param);
		}

		// return a new ExtendedNodeFunction with the same attributes
		return new ExtendedNodeFunction(newName, newParameters, newType);
	}

	/**
	 * For example, name "f" with parameters "a" and "b" gives "f(a,b)"; with no parameters it
	 * gives "f()".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(name);
		sb.append("(");
		for (int i = 0; i < parameters.size(); i++) {
			sb.append(parameters.get(i));
			if (i != parameters.size() - 1)
				sb.append(",");
		}
		sb.append(")");
		return sb.toString();
	}

	public void writeXML(Element parentElement) {
		Element extendedNodeFunctionElement = XMLUtilities.createElement(
				parentElement, "extended_node_function", "");
		extendedNodeFunctionElement.addAttribute("class", getClass().getName());

		Element tempElement = XMLUtilities.createElement(
				extendedNodeFunctionElement, "type", getType() + "");
		tempElement = XMLUtilities.createElement(extendedNodeFunctionElement,
				"fully_specified", isFullySpecified() + "");
		tempElement = XMLUtilities.createElement(extendedNodeFunctionElement,
				"name", getName());

		// Uses the unformatted parameters so that their line breaks survive, encoded, in the XML.
		List params = getParametersWithFormatting();
		Iterator itr = params.iterator();
		while (itr.hasNext()) {
			String tempParam = (String) itr.next();
			String toWrite = tempParam.replace('\n', NEW_LINE_REPLACEMENT);
			tempElement = XMLUtilities.createElement(
					extendedNodeFunctionElement, "param", toWrite);
		}
	}

	/**
	 * Writes one line of "~"-separated fields: class~type~fullySpecified~name~param~param...
	 * Newlines are encoded as NEW_LINE_REPLACEMENT, which read turns back into line breaks.
	 */
	public List write() throws MinervaReadWriteException {
		List function = new ArrayList();
		StringBuilder s = new StringBuilder();
		s.append(getClass().getName()).append("~");
		s.append(getType()).append("~");
		s.append(isFullySpecified()).append("~");
		s.append(getName());
		List params = getParametersWithFormatting();
		for (int i = 0; i < params.size(); i++) {
			String tempParam = (String) params.get(i);
			tempParam = tempParam.replace('\n', NEW_LINE_REPLACEMENT);
			String toWrite = tempParam;
			s.append("~").append(toWrite);
		}
		function.add(s.toString());
		return function;
	}

	public void readXML(Element extendedNodeFunctionElement)
			throws MinervaClassMismatchException {
		String classType = XMLUtilities.getStringAttributeValue(
				extendedNodeFunctionElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass()
				.getName());

		// The flag is taken from the file as it is, not recomputed from the name and parameters
		// read below.
		type = XMLUtilities.getIntValue(extendedNodeFunctionElement, "type");
		fullySpecified = XMLUtilities.getBooleanValue(
				extendedNodeFunctionElement, "fully_specified");
		name = XMLUtilities.getStringValue(extendedNodeFunctionElement, "name");
		// Clearing first makes the stored parameters replace any existing ones instead of being
		// added after them; this clears the same list object given to the constructor or setter.
		parameters.clear();
		// The match is exact, so only an os.name of exactly "Linux" turns on the extra decoding.
		boolean isLinux = System.getProperty("os.name").equals("Linux");
		List paramElements = XMLUtilities.getNodeSubList(
				extendedNodeFunctionElement, "param");
		for (int i = 0; i < paramElements.size(); i++) {
			Element paramElement = (Element) paramElements.get(i);
			String paramString = paramElement.getText();
			String toStore = paramString.replace(NEW_LINE_REPLACEMENT, '\n');

			if (isLinux) {
				toStore = toStore.replace(GARBLED_LINE_REPLACEMENT, '\n');
			}

			parameters.add(toStore);
		}
	}

	public int read(List strings, int currentLineNumber)
			throws MinervaReadWriteException {
		try {
			// StringTokenizer returns no empty tokens, so two "~" characters in a row count as one
			// separator, and the fields after them move up a place.
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			GenericHelper.checkForClassMismatch(st.nextToken(), getClass()
					.getName());
			type = Integer.parseInt(st.nextToken());
			fullySpecified = new Boolean(st.nextToken()).booleanValue();

			// When the line is marked not fully specified, or has no name field, the current name
			// and parameters are kept as they are.
			if (fullySpecified && st.hasMoreTokens()) {
				this.name = st.nextToken();
				this.parameters.clear();

				boolean isLinux = System.getProperty("os.name")
						.equals("Linux");
				while (st.hasMoreTokens()) {
					String tempParam = st.nextToken();
					String toStore = tempParam
							.replace(NEW_LINE_REPLACEMENT, '\n');

					if (isLinux) {
						toStore = toStore.replace(GARBLED_LINE_REPLACEMENT,
								'\n');
					}

					this.parameters.add(toStore);
				}
				// Each call uses exactly one line, and the index returned is that of the next
				// line.
				currentLineNumber++;
			} else {
				// not fully specified - skip the line and carry on
				currentLineNumber++;
			}
		} catch (Exception e) {
			// Any failure here, such as a missing field (StringTokenizer throws
			// NoSuchElementException) or a type that is not a number, is reported together with
			// the line index.
			e.printStackTrace();
			throw new MinervaReadWriteException(
					"Problem reading ExtendedNodeFunction at line "
							+ currentLineNumber, e);

		}
		// make sure we increment the current line number ready for the next
		// time
		// this method is called.
		return currentLineNumber;
	}
}
