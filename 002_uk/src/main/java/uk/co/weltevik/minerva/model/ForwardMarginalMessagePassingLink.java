/*
 * A one-way link that holds only the child and parent model and node ids from its superclass, plus
 * a static test for which links are one-way.
 */
package uk.co.weltevik.minerva.model;

public class ForwardMarginalMessagePassingLink extends MessagePassingLink {

    public ForwardMarginalMessagePassingLink() {
        
    }

    public ForwardMarginalMessagePassingLink(int childEbnId,
                                             int parentEbnId,
                                             int childEnodeId,
                                             int parentEnodeId) {

        super(childEbnId, parentEbnId, childEnodeId, parentEnodeId);


    }
    
    /**
     * True for constant links, including their subclasses, and for this class. Any other link type
     * yields false, and so does null.
     */
    public static boolean isOneWay(MessagePassingLink l) {
        return (l instanceof ConstantMessagePassingLink ||
                l instanceof ForwardMarginalMessagePassingLink);
    }    
    
    public Object clone() {
        return new ForwardMarginalMessagePassingLink(this.getChildExtendedBNId(), 
                                                     this.getParentExtendedBNId(), 
                                                     this.getChildExtendedNodeId(), 
                                                     this.getParentExtendedNodeId());
    }    
}
