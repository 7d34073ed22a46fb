/*
 * Models one state of an extended node: a name, a numerical value, an optional range, a visibility
 * flag and the index of its matching state in the connected network. Static factories build
 * interval, labelled and discrete real states, and a private inner generator notifies registered
 * listeners whenever setName replaces the name. A state round-trips through two formats, a dom4j
 * XML element and a single "~"-separated text line, and each reader expects the fields in the
 * order its writer emits them. Only the name carries change events; the other setters update
 * silently.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Ordering through compareTo is lexical on the short description, so "10.0" sorts before "2.0"
 * even for numeric states.
 */
public class ExtendedState implements Identifiable, Nameable, Writable, Comparable{

	//=========================================================================//
	//PROPERTIES
	private static double version = 1.0;
	/**
	 * No constructor sets this, so it stays 0 until setId or one of the readers assigns it.
	 */
	private int id;
	private int connStateIndex = -1; //The equivalent state_index in the connBN 
	private NameDescription name = new NameDescription();
	private boolean visible;// whether the state is shown in the CPT
	private double numericalValue = 0.0;
	/**
	 * Null means the state has no interval; both writers encode that case explicitly and both
	 * readers turn it back into null.
	 */
	private Range range;
        ExtendedStateEventGenerator extendedStateEventGenerator;
	//=========================================================================//
	//CONSTRUCTORS
	public ExtendedState(){
		// Every other constructor calls this one first, so visible starts true and range starts
		// null unless they override them.
		this.visible = true;
		this.range = null; 
                extendedStateEventGenerator = new ExtendedStateEventGenerator();
	}

	/**
	 * The name is assigned to the field directly rather than through setName, so constructing a
	 * state fires no event.
	 */
	public ExtendedState(int connStateIndex, NameDescription name, double numericalValue,  Range range, boolean visible){
		this();
		this.connStateIndex = connStateIndex;
		this.name = name; 
		this.numericalValue = numericalValue; 
		this.visible = visible; 
		this.range = range; 
                extendedStateEventGenerator = new ExtendedStateEventGenerator();
	}

	/**
	 * Leaves numericalValue at 0.0 and range null.
	 */
	public ExtendedState(int connStateIndex, NameDescription name, boolean visible){
		this();
		this.connStateIndex = connStateIndex;
		this.name = name; 
		this.visible = visible; 
                extendedStateEventGenerator = new ExtendedStateEventGenerator();
	}

	/**
	 * The short description is the lower bound and the long description the upper bound as text,
	 * e.g. (0.5, 2.0) gives "0.5" and "2.0"; any MinervaRangeException from Range propagates
	 * before a state is built.
	 */
	public static ExtendedState createContinuousIntervalState(double lower, double upper) throws MinervaRangeException{
			Range r = new Range(lower, upper); 
			NameDescription n = new NameDescription(String.valueOf(lower), String.valueOf(upper)); 
			ExtendedState es = new ExtendedState(); 
			es.setRange(r);
			es.setNumericalValue(r.midPoint());
			es.setName(n);
			return es;
	}
	
	/**
	 * Same layout as the continuous factory, but String.valueOf on ints gives names without a
	 * decimal part, e.g. (1, 5) gives "1" and "5".
	 */
	public static ExtendedState createIntegerIntervalState(int lower, int upper) throws MinervaRangeException{
			Range r = new Range(lower, upper); 
			NameDescription n = new NameDescription(String.valueOf(lower), String.valueOf(upper)); 
			ExtendedState es = new ExtendedState(); 
			es.setRange(r);
			es.setNumericalValue(r.midPoint());
			es.setName(n);
			return es;
	}

	public static ExtendedState createLabelledState(String name, String description){
		NameDescription n = new NameDescription(name, name); //in labelled states, the short and long description will be the same
		ExtendedState es = new ExtendedState(); 
		es.setName(n);
		return es;
}
	
	/**
	 * The name text comes from String.valueOf(double), e.g. 3 gives "3.0", and the same value is
	 * stored as the numerical value.
	 */
	public static ExtendedState createDiscreteRealState(double numericalValue){
		NameDescription n = new NameDescription(String.valueOf(numericalValue), String.valueOf(numericalValue)); //in discrete real states, the short and long description will be the same
		ExtendedState es = new ExtendedState(); 
		es.setName(n);
		es.setNumericalValue(numericalValue);
		return es;
}
	
	//=========================================================================//
	//METHODS

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public double getVersion() {
		return version;
	}

	/**
	 * version is static, so this changes the version written by every ExtendedState, not just this
	 * one.
	 */
	public void setVersion(double version) {
		ExtendedState.version = version;
	}

	public int getConnStateIndex() {
		return connStateIndex;
	}

	public void setConnStateIndex(int connStateIndex) {
		this.connStateIndex = connStateIndex;
	}

	public NameDescription getName() {
		return name;
	}

	public void setName(NameDescription name) {
		this.name = name;
                // Listeners run synchronously on the caller's thread before setName returns; the
                // factories call setName before any listener can be registered, so they notify
                // nobody.
                extendedStateEventGenerator.fireExtendedStateNameDescriptionChanged(this);
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * Unlike setName, this and the remaining setters fire no event.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public double getNumericalValue() {
		return numericalValue;
	}

	public void setNumericalValue(double numericalValue) {
		this.numericalValue = numericalValue;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

        public void addExtendedStateListener(ExtendedStateListener enl) {
            extendedStateEventGenerator.addExtendedStateListener(enl);
        }

        public void removeExtendedStateListener(ExtendedStateListener enl) {
            extendedStateEventGenerator.removeExtendedStateListener(enl);
        }

        
        /**
         * Throws ClassCastException when o is not an ExtendedState; the comparison uses
         * String.compareTo, so it is case-sensitive.
         */
        @Override
        public int compareTo(Object o){
            ExtendedState comparingState = (ExtendedState) o;
            return getName().getShortDescription().compareTo(comparingState.getName().getShortDescription());
        }
        
        /**
         * Holds the listeners for this state only; registration ignores a listener already present
         * by equals, so each listener is notified once per change.
         */
        private class ExtendedStateEventGenerator {

        // =========================================================================//
        // METHODS
        ArrayList extendedStateListeners = new ArrayList();

        /**
         * Add a listener.
         */
        synchronized void addExtendedStateListener(ExtendedStateListener enl) {
            if (extendedStateListeners.contains(enl)) {
                return;
            }
            extendedStateListeners.add(enl);
        } // method: addExtendedStateListener

        /**
         * Remove a listener.
         */
        synchronized void removeExtendedStateListener(ExtendedStateListener enl) {
            extendedStateListeners.remove(enl);
        }

        /**
         * Fire a ExtendedStateEvent to every listener of the state. Called when
         * the state's name description has changed.
         */
        void fireExtendedStateNameDescriptionChanged(ExtendedState en) {

            // Copying under the lock and iterating the copy outside it lets a listener add or
            // remove listeners during dispatch without disturbing the loop, and keeps the lock
            // free while listener code runs.
            ArrayList copyExtendedStateListeners;
            // lock while we copy, to prevent other threads disturbing us
            synchronized (this) {
                copyExtendedStateListeners = (ArrayList) extendedStateListeners.clone();
            }
            int size = copyExtendedStateListeners.size();

            // No event object is created when nobody is listening.
            if (size == 0) {
                return;
            }
            ExtendedStateEvent ene = new ExtendedStateEvent(en);

            for (int i = 0; i < size; i++) {
                ExtendedStateListener listener = (ExtendedStateListener) copyExtendedStateListeners.get(i);
                listener.extendedStateNameDescriptionChanged(ene);
            }
        }
        }
	/**
	 * Writes this ExtendedState out to the specified parentElement in an
	 * XML document.
	 * 
	 * @param parentElement the parent element of the DOM tree
	 * branch that is created
	 */
	public void writeXML(Element parentElement)
	{
		
		Element extendedStateElement = 
        	XMLUtilities.createElement(parentElement,
									   "extended_state", "");  
		extendedStateElement.addAttribute("class", this.getClass().getName());
		extendedStateElement.addAttribute("version", version + "");
		extendedStateElement.addAttribute("id", id + "");
		XMLUtilities.createNameElement(extendedStateElement, name); 
		XMLUtilities.createElement(extendedStateElement, "connected_state_index", connStateIndex + "");
		XMLUtilities.createElement(extendedStateElement, "numerical_value", numericalValue + "");
		// The range element is always written, empty when range is null; readXML relies on that
		// emptiness to restore a null range.
		Element rangeElement = XMLUtilities.createElement(extendedStateElement, "range", "");
		if (range != null){
			XMLUtilities.createElement(rangeElement, "lower_bound", range.getLowerBound() + "");
			XMLUtilities.createElement(rangeElement, "upper_bound", range.getUpperBound() + "");
		}
		XMLUtilities.createElement(extendedStateElement, "visible", visible + ""); 
	}
	
	/**
	 * Produces one line in the order class, version, id, short name, long name, connected index,
	 * numerical value, lower bound, upper bound, visible, which read parses back token by token.
	 */
	public List write() throws MinervaReadWriteException{
		List objects = new ArrayList();
		StringBuffer fields = new StringBuffer();
		fields.append(this.getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(id).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
		fields.append(connStateIndex).append("~");
		fields.append(numericalValue).append("~");
		// "$0$" marks a missing range in both bound positions.
		String lowerBound = "$0$"; 
		String upperBound = "$0$"; 
		if (range != null){
			lowerBound = Double.toString(range.getLowerBound());
			upperBound = Double.toString(range.getUpperBound());
		}
		fields.append(lowerBound).append("~");
		fields.append(upperBound).append("~");
		fields.append(visible);
		objects.add(fields.toString()); 
		
		return objects; 

	}
	
	/**
	 * Reads this ExtendedState from the specified element in an
	 * XML document.
	 * 
	 * @param extendedStateElement the Element that contains all the information we require
	 * to construct an ExtendedState
	 * @throws MinervaClassMismatchException
	 */
	public void readXML(Element extendedStateElement) throws MinervaClassMismatchException, java.lang.Exception
	{
		String classType = XMLUtilities.getStringAttributeValue(extendedStateElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		// The version attribute is written but not read back, so the static version is left
		// unchanged.
		id = XMLUtilities.getIntAttributeValue(extendedStateElement, "id");
		name = XMLUtilities.getNameObject(extendedStateElement);
		connStateIndex = XMLUtilities.getIntValue(extendedStateElement, "connected_state_index");
		numericalValue = XMLUtilities.getDoubleValue(extendedStateElement, "numerical_value");
            // If Range rejects the bounds, the exception is logged and range keeps whatever value
            // it had before this call; visible is still read afterwards.
            try {
                Element rangeElement = XMLUtilities.getSingleNodeElement(extendedStateElement, "range");
                if (!rangeElement.elements().isEmpty()){
                    double lowerBound = XMLUtilities.getDoubleValue(rangeElement, "lower_bound");
                    double upperBound = XMLUtilities.getDoubleValue(rangeElement, "upper_bound");
                    range = new Range(lowerBound, upperBound);
                }else{
                    range = null;
                }
            } catch (MinervaRangeException ex) {
                Logger.getLogger(ExtendedState.class.getName()).log(Level.SEVERE, null, ex);
            }
		visible = XMLUtilities.getBooleanValue(extendedStateElement, "visible"); 

	}


	/** Reads this ExtendedState from a serialisable collection of strings
	 * that define the state.
	 * 
	 * @param strings the serialisable collection of strings that contains the required
	 * information to construct a state
	 * @param currentLineNumber the current line in the 'strings' collection
	 * @return the current line number of the strings collection (which is updated once
	 * we have queried it for the specified number of lines)
	 * @throws MinervaReadWriteException
	 */
	public int read(List strings, int currentLineNumber) throws 
	MinervaReadWriteException
	{
		try{
			String fields = (String)strings.get(currentLineNumber);
			// StringTokenizer skips empty tokens, so each field must be non-empty for the
			// positions to line up; the two name fields pass through convertEmptiesAndNewLines on
			// both write and read.
			StringTokenizer st = new StringTokenizer(fields, "~");
			String classType = st.nextToken();
			GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
			// The version is skipped, so the static version is not restored from the line.
			st.nextToken(); //skip version
			id = Integer.parseInt(st.nextToken()); 
			name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()),  
									   TextHelper.convertEmptiesAndNewLines(st.nextToken())); 
			connStateIndex = Integer.parseInt(st.nextToken()); 
			numericalValue = Double.parseDouble(st.nextToken());
			String lowerBound = st.nextToken();
			String upperBound = st.nextToken();
			// Either bound being "$0$" yields a null range, so a pair with only one marker is
			// still treated as no range.
			if (lowerBound.equals("$0$") || upperBound.equals("$0$")) range = null;
			else range = new Range(Double.parseDouble(lowerBound), Double.parseDouble(upperBound)); 
			visible = new Boolean(st.nextToken()); 
			currentLineNumber++; 
			return currentLineNumber;
		}
		catch (Exception e){
			throw new MinervaReadWriteException("Problem reading ExtendedState at line" + (currentLineNumber+1), e); 
		}
	}
	
	/**
	 * Returns the short description, so interval states print as their lower bound, e.g. "0.5".
	 */
	public String toString(){
		return name.getShortDescription();
	}

}
