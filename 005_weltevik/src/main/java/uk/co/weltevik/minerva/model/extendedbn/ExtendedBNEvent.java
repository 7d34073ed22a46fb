package uk.co.weltevik.minerva.model.extendedbn;

import java.util.EventObject;

/**
* A simple event implementation that identifies an extended Bayesian network.
*
*/
public class ExtendedBNEvent 
	extends EventObject { 
	
	/**
	 * Left empty rather than null when no error text is given.
	 */
	String errorText = "";	
	String[] callSigns = null;	
	/**
	 * -1 means no previous id was supplied.
	 */
	int oldExtendedBNId = -1;
	/**
	* Event type: node attribute changed
	*/
	public static final String NODEEVENT_NODEATTRIBUTECHANGED = "Node Attribute Changed";
	/**
	 * False unless the compile constructor is used.
	 */
	boolean compile = false;
	
	
	/**
	* Create a new instance of this event describing the specified extended BN
	*
	*  @param   node    The extended BN related to this event.
	*/
	public ExtendedBNEvent(ExtendedBN node) {
	
		super(node);
	}
	
	
	/**
	* Create a new instance of this event describing the specified extended BN with the attached error text
	*
	*  @param   node     The extended BN related to this event.
	*  @param   errorText    The error text related to the change
	*/
	public ExtendedBNEvent(ExtendedBN node, String errorText) {
	
		super(node);
		this.errorText = errorText;
	}	

	
	/**
	* Create a new instance of this event describing the specified extended BN with the
	* previous id of the extended BN
	*
	*  @param   node       The extended BN related to this event.
	*  @param   oldId      The previous id
	*/
	public ExtendedBNEvent(ExtendedBN node, int oldId) {
	
		super(node);
		this.oldExtendedBNId = oldId;
	}	

	
	/**
	* Create a new instance of this event describing the specified extended BN with a compile flag
	*
	*  @param   node       The extended BN related to this event.
	*  @param   compile    The compile flag
	*/
	public ExtendedBNEvent(ExtendedBN node, boolean compile) {
	
		super(node);
		this.compile = compile;
	}
	
	
	/**
	* Create a new instance of this event describing the specified extended BN with the attached error text
	*
	*  @param   node     The extended BN related to this event.
	*  @param   errorText    The error text related to the change
	*  @param   callSigns    The call signs related to the change
	*/
	public ExtendedBNEvent(ExtendedBN node, String errorText, String[] callSigns) {
	
		super(node);
		this.errorText = errorText;
		this.callSigns = callSigns;
	}	

	
	public String getErrorText() {
		return errorText;
	}

	
	/**
	 * Null unless the constructor taking call signs was used; the array is stored as passed, not
	 * copied.
	 */
	public String[] getCallSigns() {
		return callSigns;
	}
	
	
	public int getOldExtendedBNId() {
		return oldExtendedBNId;
	} 
	
	/**
	 * The only field with a setter; the others are fixed once the event is constructed.
	 */
	public void setOldExtendedBNId(int oldExtendedBNId) {
		this.oldExtendedBNId = oldExtendedBNId;
	} 
	
	public boolean isCompile() {
		return compile;
	}

}
