/*
 * Bundles the objects of one message-passing link: the child and parent ExtendedBN, the child and
 * parent ExtendedNode, a connected Model, and the MessagePassingLink they were built from. The
 * constructor sets all six at once, and each then has its own getter and setter. Nothing ties the
 * fields together, so a setter can change one object without the others being checked against it.
 */
package uk.co.weltevik.minerva.model;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * This Class contains the objects involved in a message passing link
 */
public class MessagePassingParameters {

	
	//a reference to the original message passing link
	private MessagePassingLink originalMessagePassingLink;
	
	/**
	 * Stores each reference exactly as passed, with no null checks, so a null argument shows up
	 * only when a caller later reads that field back.
	 */
	public MessagePassingParameters(ExtendedBN childBN, ExtendedBN parentBN, ExtendedNode childNode, ExtendedNode parentNode, Model connectedModel, MessagePassingLink messagePassingLink){
		
		this.childBN = childBN;
		this.parentBN = parentBN;
		this.childNode = childNode;
		this.parentNode = parentNode;
		this.connectedModel = connectedModel;
		
		// Keeps the very link object passed in rather than a clone, so any later change made
		// through that link's setters is also seen here.
		this.originalMessagePassingLink = messagePassingLink;
	}
	
	//the source extendedbn
	private ExtendedBN childBN;
	
	//the connected extendedbn
	private ExtendedBN parentBN;
	
	//the source node
	private ExtendedNode childNode;
	
	//the connected node
	private ExtendedNode parentNode;
	
	//the connected model
	private Model connectedModel;

	public MessagePassingLink getOriginalMessagePassingLink() {
		return originalMessagePassingLink;
	}

	public ExtendedBN getChildBN() {
		return childBN;
	}

	public ExtendedBN getParentBN() {
		return parentBN;
	}

	public ExtendedNode getChildNode() {
		return childNode;
	}

	public ExtendedNode getParentNode() {
		return parentNode;
	}

	public Model getConnectedModel() {
		return connectedModel;
	}

	public void setOriginalMessagePassingLink(
			MessagePassingLink originalMessagePassingLink) {
		this.originalMessagePassingLink = originalMessagePassingLink;
	}

	public void setChildBN(ExtendedBN childBN) {
		this.childBN = childBN;
	}

	public void setParentBN(ExtendedBN parentBN) {
		this.parentBN = parentBN;
	}

	public void setChildNode(ExtendedNode childNode) {
		this.childNode = childNode;
	}

	public void setParentNode(ExtendedNode parentNode) {
		this.parentNode = parentNode;
	}

	public void setConnectedModel(Model connectedModel) {
		this.connectedModel = connectedModel;
	}
	
	
	
}
