package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Variable;

/**
 * The ExtendedNodeEvent class is used to model an event occurring in the
 * manipulation of an ExtendedNode.
 */

public class ExtendedNodeEvent extends EventObject {
	

	/**
	 * Starts as an empty list, so events built without an attribute list return an empty list from
	 * getEventAttributes rather than null.
	 */
	private List eventAttributes = new ArrayList();

	/**
	 * Stays -1 unless the list-taking constructor or setEventType supplies a type, so -1 means no
	 * type was given.
	 */
	int eventType = -1;

	/**
	 * These event-type codes are non-final statics, so code anywhere can reassign them. Compare
	 * against the fields rather than the literal numbers.
	 */
	public static int EXPRESSION_VARIABLE_CHANGED = 0;
	public static int NAMEDESCRIPTION_NAME_CHANGED = 1;
	public static int NPT_MODE_CHANGED = 2;
	public static int EXTENDED_STATE_ADDED = 3;
	public static int EXTENDED_STATE_REMOVED = 4;
	public static int CHILD_ADDED = 5;
	public static int PARENT_ADDED = 6;
	
	 /**
	  * The ATTRIBUTECHANGED codes are numbered separately from the event types, and their values
	  * overlap (both start at 0). They belong in attributeChanaged, never in eventType.
	  */
	 public static final int ATTRIBUTECHANGED_INPUTNODE = 0;
	  public static final int ATTRIBUTECHANGED_OUTPUTNODE = 1;
	  public static final int ATTRIBUTECHANGED_THRESHOLDVALUE_DEFINED = 2;
	  public static final int ATTRIBUTECHANGED_SIMULATIONNODE  = 3;
	  public static final int ATTRIBUTECHANGED_RECALC_REQUIRED  = 4;
	  public static final int ATTRIBUTECHANGED_ENTROPYCONVERGENCE  = 5;
	  public static final int ATTRIBUTECHANGED_RANKNODESAMPLESIZE = 6;
	  public static final int ATTRIBUTECHANGED_ENTROPYTARGET = 7;
	  public static final int ATTRIBUTECHANGED_HIDDEN = 8;
	  

	DataSet changedMarginals = null;

	/**
	 * Defaults to an empty string, so events that carry no error report "" rather than null.
	 */
	String errorText = "";

	ExtendedState xExtendedState = null;

	Variable var = null;
	String oldConnNodeId = "";
	String newConnNodeId = "";
	/**
	 * No constructor sets this; it stays -1 until setAttributeChanaged is called.
	 */
	int attributeChanaged = -1;

	/*
	 * CONSTRUCTORS
	 */
	public ExtendedNodeEvent(ExtendedNode extendedNode) {
		super(extendedNode);
	}
	
	
	

	/**
	 * Keeps the caller's list itself, so any later change the caller makes to it shows through
	 * this event.
	 */
	public ExtendedNodeEvent(ExtendedNode extendedNode,int theEventType, List theEventAttributes) {
		super(extendedNode);
		eventType = theEventType;
		eventAttributes = theEventAttributes;
		
	}
	
	
	
	
	/**
	 * Contructor for a node which has had a set of new CPT marginals assigned.
	 * 
	 * @param extendedNode
	 *            referenceWrapper to the ExtendedNode
	 * @param newMarginals
	 *            the new marginals
	 */
	public ExtendedNodeEvent(ExtendedNode extendedNode, DataSet newMarginals) {
		super(extendedNode);
		changedMarginals = newMarginals;
	}

	/**
	 * Contructor for a node which has had a new error set.
	 * 
	 * @param extendedNode
	 *            referenceWrapper to the ExtendedNode
	 * @param errorText
	 *            the text of the error
	 */

	public ExtendedNodeEvent(ExtendedNode extendedNode, String errorText) {
		super(extendedNode);
		this.errorText = errorText;
	}

	/**
	 * Contructor for an event concerning an ExtendedState of a node.
	 * 
	 * @param extendedNode
	 *            referenceWrapper to the ExtendedNode
	 * @param xExtendedState
	 *            the ExtendedState
	 */

	public ExtendedNodeEvent(ExtendedNode extendedNode,
			ExtendedState xExtendedState) {
		super(extendedNode);
		this.xExtendedState = xExtendedState;
	}

	/**
	 * Contructor for an event concerning a Variable of a node.
	 * 
	 * @param extendedNode
	 *            referenceWrapper to the ExtendedNode
	 * @param var
	 *            the Variable
	 */

	public ExtendedNodeEvent(ExtendedNode extendedNode, Variable var) {
		super(extendedNode);
		this.var = var;
	}
/**
 * For the case when an ID of the connected node is changed
 * 
 * 
 * @param extendedNode referenceWrapper to the changed ExtendedNode
 * @param oldConnNodeId
 * @param newConnNodeId
 */
	public ExtendedNodeEvent(ExtendedNode extendedNode, String oldConnNodeId, String newConnNodeId) {
		// Two strings select this connection-ID form, while a single string selects the error-text
		// constructor.
		super(extendedNode);
		this.oldConnNodeId = oldConnNodeId;
		this.newConnNodeId = newConnNodeId;
	}


	public DataSet getChangedMarginals() {
		return changedMarginals;
	}

	public String getErrorText() {
		return errorText;
	}

	public ExtendedState getExtendedState() {
		return xExtendedState;
	}

	public Variable getVariable() {
		return var;
	}

	public String getNewConnNodeId() {
		return newConnNodeId;
	}

	public String getOldConnNodeId() {
		return oldConnNodeId;
	}


	public int getAttributeChanaged() {
		return attributeChanaged;
	}


	public void setAttributeChanaged(int attributeChanaged) {
		this.attributeChanaged = attributeChanaged;
	}


	public List getEventAttributes() {
		return eventAttributes;
	}




	public void setEventAttributes(List eventAttributes) {
		this.eventAttributes = eventAttributes;
	}




	public int getEventType() {
		return eventType;
	}
	
	
	
	
	public void setEventType(int i) {
		eventType = i;
	}


}
