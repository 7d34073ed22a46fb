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
 * The ExtendedState class holds information about states belonging to nodes of
 * class ExtendedNode. Each ExtendedState refers to a state in the underlying
 * core Bayesian network which belongs to an ExtendedBN object (see the
 * connStateIndex variable below).
 * <p>
 * A private class is used to generate Events when the name description of this
 * ExtendedState object is changed.
 */
public class ExtendedState implements Identifiable, Nameable, Writable, Comparable {

    /**
     * Written by both writeXML and write; readXML and read never load it back, so the field keeps
     * whatever value it had.
     */
    private double version = 1.0;

    private int id;

    /**
     * The index of the state held in the Connected Bayesian network which this
     * ExtendedState object belongs to
     */
    private int connStateIndex = -1;

    private NameDescription name = new NameDescription();

    /**
     * True if this ExtendedState is to appear in tables and graphs in analysis
     * reports.
     */
    private boolean visible;

    private double numericalValue = 0.0;

    private Range range;

    /**
     * Each state has its own generator. The constructors below make a new one after calling
     * this(), so no listener carries over from the first.
     */
    ExtendedStateEventGenerator extendedStateEventGenerator;

    /**
     * Defaults: visible, no range, numericalValue 0.0, connStateIndex -1.
     */
    public ExtendedState() {
        visible = true;
        range = null;
        this.extendedStateEventGenerator = new ExtendedStateEventGenerator();
    }

    /**
     * Fields are assigned directly, so no name-changed event fires. The caller must keep
     * numericalValue consistent with the range, because nothing here checks it.
     */
    public ExtendedState(int connStateIndex, NameDescription name,
            double numericalValue, Range range, boolean visible) {
        this();
        this.connStateIndex = connStateIndex;
        this.name = name;
        this.numericalValue = numericalValue;
        this.visible = visible;
        this.range = range;
        this.extendedStateEventGenerator = new ExtendedStateEventGenerator();
    }

    public ExtendedState(int connStateIndex, NameDescription name, boolean visible) {
        this();
        this.connStateIndex = connStateIndex;
        this.name = name;
        this.visible = visible;
        this.extendedStateEventGenerator = new ExtendedStateEventGenerator();
    }

    /**
     * Creates an ExtendedState that is an interval between the two given values.
     * 
     * @param lower
     * @param upper
     * @return
     * @throws MinervaRangeException
     */
    public static ExtendedState createContinuousIntervalState(double lower, double upper) throws MinervaRangeException {
        // Example: lower 0.0 and upper 10.0 give short name "0.0" and long name "10.0". A
        // MinervaRangeException from the Range constructor propagates, and no state is created.
        Range r = new Range(lower, upper);
        NameDescription n = new NameDescription(String.valueOf(lower), String.valueOf(upper));
        ExtendedState es = new ExtendedState();
        es.setRange(r);
        es.setNumericalValue(r.midPoint());
        es.setName(n);
        return es;
    }

    /**
     * Creates an ExtendedState that is a discrete range between the given values.
     * @param lower
     * @param upper
     * @return
     * @throws uk.co.weltevik.minerva.util.model.MinervaRangeException
     */
    public static ExtendedState createIntegerIntervalState(int lower, int upper) throws MinervaRangeException {
        // Example: lower 1 and upper 5 give short name "1" and long name "5". The numerical value
        // comes from the Range midpoint, as in the continuous case.
        Range r = new Range(lower, upper);
        NameDescription n = new NameDescription(String.valueOf(lower), String.valueOf(upper));
        ExtendedState es = new ExtendedState();
        es.setRange(r);
        es.setNumericalValue(r.midPoint());
        es.setName(n);
        return es;
    }

    /**
     * Creates an ExtendedState with the given name
     * @param name
     * @param description
     * @return
     */
    public static ExtendedState createLabelledState(String name, String description) {
        // Both the short and the long description are set to name.
        NameDescription n = new NameDescription(name, name);
        ExtendedState es = new ExtendedState();
        es.setName(n);
        return es;
    }

    /**
     * Creates a discrete, single numeric value
     * 
     * @param numericalValue
     * @return
     */
    public static ExtendedState createDiscreteRealState(double numericalValue) {
        // Example: 2.5 gives short and long name "2.5", numericalValue 2.5, and no range.
        NameDescription n = new NameDescription(String.valueOf(numericalValue), String.valueOf(numericalValue));
        ExtendedState es = new ExtendedState();
        es.setName(n);
        es.setNumericalValue(numericalValue);
        return es;
    }

    // ============================= Implementation of
    // Identifiable================================
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // =================================Implementation of
    // Writable================================
    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        this.version = version;
    }

    // ============================End of implementation of
    // Writable==================================

    public int getConnStateIndex() {
        return connStateIndex;
    }

    public void setConnStateIndex(int connStateIndex) {
        this.connStateIndex = connStateIndex;
    }

    @Override
    public NameDescription getName() {
        return name;
    }

    @Override
    public void setName(NameDescription name) {
        // Fires on every call, even when the name is unchanged. Listeners run synchronously on the
        // caller's thread before this returns.
        this.name = name;
        extendedStateEventGenerator.fireExtendedStateNameDescriptionChanged(this);
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public double getNumericalValue() {
        return numericalValue;
    }

    /**
     * If the range is not null this should be the mid point of the range
     * 
     * @param numericalValue
     */
    public void setNumericalValue(double numericalValue) {
        // Not checked against the range; setRange does not update this value either.
        this.numericalValue = numericalValue;
    }

    public Range getRange() {
        return range;
    }

    /**
     * The ExtendedState might have an associated Range. If the range is not
     * null,
     * then the numericalValue should be the midpoint of the range
     * 
     * @param range
     */
    public void setRange(Range range) {
        this.range = range;
    }

    /**
     * Convenience method - passes the listener on to the event
     * generator
     * 
     * @param enl
     */
    public void addExtendedStateListener(ExtendedStateListener enl) {
        extendedStateEventGenerator.addExtendedStateListener(enl);
    }

    /**
     * Convenience method - passes the removal request to the event
     * generator
     *
     * @param enl
     */
    public void removeExtendedStateListener(ExtendedStateListener enl) {
        extendedStateEventGenerator.removeExtendedStateListener(enl);
    }

    @Override
    public int compareTo(Object o) {

        ExtendedState comparingState = (ExtendedState) o;
        // Orders states by short description using String.compareTo, which is case-sensitive.
        // Passing anything other than an ExtendedState throws ClassCastException.
        return this.getName().getShortDescription()
                .compareTo(comparingState.getName().getShortDescription());

    }

    /**
     * The listener list is guarded by this generator's monitor. Notification itself runs outside
     * that lock.
     */
    private class ExtendedStateEventGenerator {

        /**
         * The list of listeners of this ExtendedState.
         */
        ArrayList extendedStateListeners = new ArrayList();

        /**
         * Adds a new listener to the list of listeners of this ExtendedState. If
         * the
         * listener is already present in the list, it does not duplicate it.
         *
         * @param enl the new listener to register with this object
         */
        synchronized void addExtendedStateListener(ExtendedStateListener enl) {
            // Duplicates are detected with equals, so adding the same listener twice registers it
            // once.
            if (extendedStateListeners.contains(enl)) {
                return;
            } else {
                extendedStateListeners.add(enl);
            }
        }

        /**
         * Removes a listener from the list of listeners for this ExtendedState.
         */
        synchronized void removeExtendedStateListener(ExtendedStateListener enl) {

            extendedStateListeners.remove(enl);
        }

        /**
         * Notifies the listeners that the name description of a state has changed.
         *
         * @param en the ExtendedState whose name description has changed
         */
        void fireExtendedStateNameDescriptionChanged(ExtendedState en) {
            ArrayList copyExtendedStateListeners;
            int size;
            // The list is copied under the lock and iterated afterwards. Listeners can then add or
            // remove listeners during a callback without a ConcurrentModificationException, and
            // the lock is not held while callbacks run.
            synchronized (this) {
                copyExtendedStateListeners = (ArrayList) extendedStateListeners
                        .clone();
            }
            size = copyExtendedStateListeners.size();
            // No event object is created when nobody is listening.
            if (size == 0) {
                return;
            }
            ExtendedStateEvent ene = new ExtendedStateEvent(en);
            for (int i = 0; i < size; i++) {
                ExtendedStateListener listener = (ExtendedStateListener) copyExtendedStateListeners
                        .get(i);
                listener.extendedStateNameDescriptionChanged(ene);
            }
        }

    } // end of private EventGenerator class

    // =========================================Writable stuff=============================

    @Override
    public void writeXML(Element parentElement) {
        // readXML checks the "class" attribute, so a subclass writes its own class name and only
        // reads back into that class.
        Element extendedStateElement = XMLUtilities.createElement(parentElement, "extended_state", "");
        extendedStateElement.addAttribute("class", this.getClass().getName());
        extendedStateElement.addAttribute("version", "" + version);
        extendedStateElement.addAttribute("id", "" + id);

        XMLUtilities.createNameElement(extendedStateElement, name);
        XMLUtilities.createElement(extendedStateElement, "connected_state_index", "" + connStateIndex);
        XMLUtilities.createElement(extendedStateElement, "numerical_value", "" + numericalValue);
        // the range element is always written; its bounds only if a range is set
        Element rangeElement = XMLUtilities.createElement(extendedStateElement, "range", "");
        if (range != null) {
            XMLUtilities.createElement(rangeElement, "lower_bound", "" + range.getLowerBound());
            XMLUtilities.createElement(rangeElement, "upper_bound", "" + range.getUpperBound());
        }
        XMLUtilities.createElement(extendedStateElement, "visible", "" + visible);


    }

    @Override
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuffer fields = new StringBuffer();
        // One line per state, fields joined by "~", in exactly the order read() consumes them.
        // StringTokenizer merges consecutive separators, so every field must be non-empty. This is
        // why the descriptions pass through convertEmptiesAndNewLines.
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(id).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription())).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription())).append("~");
        fields.append(connStateIndex).append("~");
        fields.append(numericalValue).append("~");
        // "$0$" marks a missing range. read() turns the range back into null if either bound is
        // "$0$".
        String lowerBound="$0$";
        String upperBound="$0$";
        if (range!=null){
            lowerBound =Double.toString(range.getLowerBound());
            upperBound=Double.toString(range.getUpperBound());
        }
        fields.append(lowerBound).append("~");
        fields.append(upperBound).append("~");
        // visible is the last field, with no trailing separator.
        fields.append(visible);
        objects.add(fields.toString());
        return objects;
    }

    @Override
    public void readXML(Element extendedStateElement) throws MinervaClassMismatchException, Exception {
        String classType = XMLUtilities.getStringAttributeValue(extendedStateElement, "class");
        // The class check comes before any field is read, so a mismatch leaves this object
        // unchanged.
        GenericHelper.checkForClassMismatch(classType, getClass().getName());
        id = XMLUtilities.getIntAttributeValue(extendedStateElement, "id");
        name = XMLUtilities.getNameObject(extendedStateElement);
        connStateIndex = XMLUtilities.getIntValue(extendedStateElement, "connected_state_index");
        numericalValue = XMLUtilities.getDoubleValue(extendedStateElement, "numerical_value");

        // read the range bounds if the range element has any
        try {
            Element rangeElement = XMLUtilities.getSingleNodeElement(extendedStateElement, "range");
            // A range element written with no children, as happens when range is null, gives a
            // null range.
            if (!rangeElement.elements().isEmpty()) {
                double lowerBound = XMLUtilities.getDoubleValue(rangeElement, "lower_bound");
                double upperBound = XMLUtilities.getDoubleValue(rangeElement, "upper_bound");
                range = new Range(lowerBound, upperBound);
            } else {
                range = null;
            }
        } catch (MinervaRangeException ex) {
            Logger.getLogger(ExtendedState.class.getName()).log(Level.SEVERE, null, ex);
        }
        visible = XMLUtilities.getBooleanValue(extendedStateElement, "visible");

    }

    @Override
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            // Reads the single line at currentLineNumber and returns the index of the next line.
            // That index is advanced only if every field parsed.
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            // skip the version field
            st.nextToken();
            id = Integer.parseInt(st.nextToken());
            name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));
            connStateIndex = Integer.parseInt(st.nextToken());
            numericalValue = Double.parseDouble(st.nextToken());
            String lowerBound = st.nextToken();
            String upperBound = st.nextToken();
            if(lowerBound.equals("$0$") || upperBound.equals("$0$")) {
                range=null;
            }
            else {
                range = new Range(Double.parseDouble(lowerBound), Double.parseDouble(upperBound));
            }
            // Only the text "true", in any case, yields true; anything else yields false.
            visible = new Boolean(st.nextToken());
            currentLineNumber++;
        } catch (Exception e) {
            // The line number in the message is 1-based. Any parse failure, including too few
            // tokens, is reported here.
            throw new MinervaReadWriteException("Problem reading ExtendedState at line" + (currentLineNumber + 1), e);
        }
        return currentLineNumber;
    }

    //=====================toString=================//
    @Override
    public String toString() {
        return name.getShortDescription();
    }
}
