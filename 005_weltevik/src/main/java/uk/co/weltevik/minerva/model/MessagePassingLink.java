/*
 * Holds four integer ids that tie a child to a parent, each given by an ExtendedBN id and an
 * ExtendedNode id. The fields are read and written through plain getters and setters. clone gives
 * an independent copy.
 */
package uk.co.weltevik.minerva.model;

public class MessagePassingLink implements Cloneable{
	public int getChildExtendedBNId() {
		return childExtendedBNId;
	}

	public void setChildExtendedBNId(int childExtendedBNId) {
		this.childExtendedBNId = childExtendedBNId;
	}

	public int getParentExtendedBNId() {
		return parentExtendedBNId;
	}

	public void setParentExtendedBNId(int parentExtendedBNId) {
		this.parentExtendedBNId = parentExtendedBNId;
	}

	public int getChildExtendedNodeId() {
		return childExtendedNodeId;
	}

	public void setChildExtendedNodeId(int childExtendedNodeId) {
		this.childExtendedNodeId = childExtendedNodeId;
	}

	public int getParentExtendedNodeId() {
		return parentExtendedNodeId;
	}

	public void setParentExtendedNodeId(int parentExtendedNodeId) {
		this.parentExtendedNodeId = parentExtendedNodeId;
	}

	/**
	 * All four ids start at 0, so a link made with the no-argument constructor reads as ids 0
	 * until its setters are called.
	 */
	private int childExtendedBNId = 0;
	private int parentExtendedBNId = 0;
	private int childExtendedNodeId = 0;
	private int parentExtendedNodeId = 0;
	
	public MessagePassingLink(){
		
	}
	
	/**
	 * Parameters come as child BN, parent BN, child node, parent node; the body assigns them in
	 * another order, but each still reaches its matching field.
	 */
	public MessagePassingLink(int childEbnId, int parentEbnId, int childEnodeId, int parentEnodeId){
		this.childExtendedBNId = childEbnId;
		this.childExtendedNodeId = childEnodeId;
		this.parentExtendedBNId = parentEbnId;
		this.parentExtendedNodeId = parentEnodeId;
	}
		 
	 /**
	  * Copies through the four-argument constructor rather than super.clone(), so no
	  * CloneNotSupportedException can arise; with only int fields the copy shares no state with
	  * this link.
	  */
	 public Object clone(){
		 MessagePassingLink mpl = new MessagePassingLink(this.childExtendedBNId, this.parentExtendedBNId, this.childExtendedNodeId, this.parentExtendedNodeId);
		 return mpl;
	 }

}
