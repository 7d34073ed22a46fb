/*
 * Extends a constant message-passing link with the id of one parent state, passing the name,
 * network ids and node ids to the superclass constructor unchanged.
 */
package uk.co.weltevik.minerva.model;

/**
 * A one-way constant link whose value is the probability of one state (by id) of the parent node.
 */
public class ConstantStateMessagePassingLink extends ConstantMessagePassingLink {

    /**
     * Id of the chosen parent state; it stays 0 after the no-argument constructor until
     * setParentNodeStateId is called.
     */
    private int parentNodeStateId;

    public ConstantStateMessagePassingLink() {

    }

    public ConstantStateMessagePassingLink(int parentNodeStateId,
                                  String childNodeConstantName,
                                  int childEbnId,
                                  int parentEbnId,
                                  int childEnodeId,
                                  int parentEnodeId) {
        super(childNodeConstantName, childEbnId, parentEbnId, childEnodeId, parentEnodeId);
        this.parentNodeStateId = parentNodeStateId;
    }

    public int getParentNodeStateId() {
        return parentNodeStateId;
    }

    public void setParentNodeStateId(int parentNodeStateId) {
        this.parentNodeStateId = parentNodeStateId;
    }

    /**
     * Builds a new link from the state id and the five values read back through the superclass
     * getters, in the constructor's order.
     */
    public Object clone() {
        return new ConstantStateMessagePassingLink(parentNodeStateId, getChildNodeExpressVariableName(),
                getChildExtendedBNId(), getParentExtendedBNId(), getChildExtendedNodeId(), getParentExtendedNodeId());
    }
}
