package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * A Variable is an object containing a name, value, default value, and
 * and editable flag. If the editable flag is set to true (default), then it
 * can be given a new value when it is part of a node's list of parameters.
 *
 */

public class Variable implements Cloneable, Writable {

	/**
	 * Static, so setVersion changes it for every Variable; 1.1 added the editable field to the
	 * text form.
	 */
	public static double version = 1.1;
	
	boolean editable = true;     //v1.1
	String name = "";
	double value = 0;
	boolean valueSet = false;
	double defaultValue = 0;
	/**
	 * defaultValue2 changes only through copyDefaultValue and is not written, read or cloned.
	 */
	double defaultValue2 = 0;
	public boolean swapflag = false;

	/**
	 * Creates a Variable with editable flag set to true, zero value and default value, and an empty string name.
	 */
	public Variable() {
		super();
	}
	/**
	 * Creates a Variable with the specified name and specified editable flag, with zero value and default value.
	 * @param name name of the Variable.
	 * @param isEditable editable flag.
	 */
	public Variable(String name, boolean isEditable) {
		// Value and default are both 0.
		this(name, 0, isEditable);
	}
	/**
	 * Creates a Variable with the specified name, flag and value, with value set as the default value.
	 * @param name name of the Variable.
	 * @param defaultValue value and default Value.
	 * @param isEditable editable flag.
	 */
	public Variable(String name, double defaultValue, boolean isEditable) {
		this(name, defaultValue, defaultValue, isEditable);
	}
	/**
	 * Creates a Variable with the specified name, value, default value and editable flag.
	 * @param name name of the Variable.
	 * @param value value of the Variable.
	 * @param defaultValue default value of the Variable.
	 * @param isEditable editable flag.
	 */
	public Variable(String name, double value, double defaultValue, boolean isEditable) {
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		this.editable = isEditable;
	}

        
        public double getVersion() {
            return this.version;
        }
            
        public void setVersion(double version) {
            this.version = version;
        }
    
    /**
     * @return Returns the defaultvalue.
     */
    public double getDefaultValue() {
            return defaultValue;
    }
    
    public double getDefaultValue2() {
            return defaultValue2;
    }

    /**
     * Sets the default value.
     * @param defaultValue The default value
     */
    public void setDefaultValue(double defaultValue) {
            this.defaultValue = defaultValue;
    }
    
    /**
     * Keeps a snapshot of the current default value in defaultValue2.
     */
    public void copyDefaultValue () {
        this.defaultValue2 = this.defaultValue;
    }
    
    /**
     * Gets the variable name.
     * @return The variable name.
     */
    public String getName() {
            return name;
    }
    
    /**
     * Sets the variable's name.
     * @param name The variable's name.
     */
    public void setName(String name) {
            this.name = name;
    }
    
    /**
     * Gets the variable's value.
     * @return The variable's value.
     */
    public double getValue() {
            return value;
    }
    
    /**
     * Flag that indicates if a Variable's value can be set in a node. Any 
     * variables that appear in the node's distrbution but are not editable have
     * to obtain their value from the Network's parameter list. If the value
     * does not exist, an error will be thrown when the Network is validated.
     * Returns TRUE when the User can set a Variable's value in a node.
     * v1.1
     * @return editable.
     */
    public boolean isEditable(){
        return this.editable;
    }
    /**
     * Sets the editable value
     * @param value boolean to set editable as.
     */
    public void setEditable(boolean value){
        this.editable = value;
    }
    
    /**
     * Sets the variable's value.
     * @param value The variable's value.
     */
    public void setValue(double value) {
            this.value = value;
    }

    /**
     * True if a Value has been set via a Parameter object.
     * @return true if a value has been set.
     */
    public boolean isValueSet() {
        return valueSet;
    }
    
    public void setValueSet(boolean valueSet) {
        this.valueSet = valueSet;
    }

    public String toString() {
        return name + " = " + value + " (" + defaultValue + ")";
    }

    /**
     * valueSet, defaultValue2 and swapflag are not copied; the clone starts with their initial
     * values.
     */
    public Object clone() {
        return new Variable(new String(this.name), 
    			this.value, this.defaultValue, this.editable);
    }


public void writeXML(Element parentElement) {
	Element variableElement = XMLUtilities.createElement(parentElement,
		"variable", "");
		variableElement.addAttribute("class", getClass().getName());
		variableElement.addAttribute("version", "" + version);
	XMLUtilities.createElement(variableElement, "name", name);
	XMLUtilities.createElement(variableElement, "value", "" + value);
	XMLUtilities.createElement(variableElement, "default_value", ""
		+ defaultValue);
        XMLUtilities.createElement(variableElement, "editable", ""
                + editable);
}

/**
 * One "~"-separated line: class, version, name, value, default value, editable.
 */
public List write() throws MinervaReadWriteException {
	List objects = new ArrayList();
	StringBuilder fields = new StringBuilder();
	fields.append(getClass().getName()).append("~");
	fields.append(version).append("~");
	fields.append(TextHelper.convertEmptiesAndNewLines(name)).append("~");
	fields.append(value).append("~");
	fields.append(defaultValue).append("~");
        fields.append(editable);
	objects.add(fields.toString());
	return objects;
}

/**
 * valueSet is not read, and it is not written either.
 */
public void readXML(Element variableElement) throws MinervaClassMismatchException {
	String classType = XMLUtilities.getStringAttributeValue(
		variableElement, "class");
	GenericHelper.checkForClassMismatch(classType, getClass().getName());
	name = XMLUtilities.getStringValue(variableElement, "name");
	value = XMLUtilities.getDoubleValue(variableElement, "value");
	defaultValue = XMLUtilities.getDoubleValue(variableElement,
		"default_value");
        editable = XMLUtilities.getBooleanValue(variableElement, "editable"); 
}

public int read(List strings, int currentLineNumber)
	throws MinervaReadWriteException {
	try {
		String fields = (String) strings.get(currentLineNumber);
		StringTokenizer st = new StringTokenizer(fields, "~");
		String theClass = st.nextToken();
		GenericHelper.checkForClassMismatch(theClass, getClass().getName());
		// Version-gated reading: lines older than 1.1 have no editable token, and editable keeps
		// its current value.
		double thisVersion = Double.parseDouble(st.nextToken());
		name = TextHelper.convertEmptiesAndNewLines(st.nextToken());
		value = Double.parseDouble(st.nextToken());
		defaultValue = Double.parseDouble(st.nextToken());
                if (thisVersion>=1.1){
                    editable = Boolean.parseBoolean(st.nextToken());
                }
	} catch (Exception e) {
		throw new MinervaReadWriteException(
			"Problem reading Variable at line " + (currentLineNumber + 1), e);
	}
	// The return value is the index of the next unread line.
	return ++currentLineNumber;

}
    
        
        
    }
