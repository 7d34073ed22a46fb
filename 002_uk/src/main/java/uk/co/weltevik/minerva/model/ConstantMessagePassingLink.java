package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.MinervaVariableException;
import uk.co.weltevik.minerva.util.model.Variable;

/**
 * Abstract class for simple forms of message passing:
 * 1 way constant (numeric) messages that effectively set a value on an ExtendedNode
 *
 */
public abstract class ConstantMessagePassingLink extends MessagePassingLink {
    
    /** The prefix to be prepended to the names of the dynamic variables that are set up to represent constant values */
    public static String PrefixConstant = "dynamic_";
    
    private String childNodeExpressVariableName;


    /**
     * Setup defaults for a link (replace existing link)
     * @param sourceBN
     * @param sourceNode
     * @param targetBN
     * @param targetNode
     * @return a name for the constant
     */
    public static String setupLinkDefaults(ExtendedBN sourceBN, ExtendedNode sourceNode, ExtendedBN targetBN, ExtendedNode targetNode)  throws ExtendedBNException {
        
        // The name depends only on the source node's short description, so a later call for the
        // same source finds and replaces the variable created by an earlier one.
        String constantname = createConstantName(sourceNode);
                
        // Now find if we already have a constant with this name
        try {
           
            // A lookup failure that raises MinervaVariableException is ignored, and the new
            // variable is then added as if none existed.
            Variable oldV = targetNode.getExpressionVariables().getVariable(constantname);
          
            if (oldV != null) {
                // Remove the old variable
                targetNode.removeExpressionVariable(oldV);
            
            }
        } catch (MinervaVariableException e) {
             // do nothing
        }
        
        // Add as an expression variable, and then set an arithmetic expression on the target that uses it
        Variable newV = targetBN.addExpressionVariable(targetNode, constantname, new Double(0.0), false);
        // The value is flagged as set even though it starts at 0.0, so the expression can use it
        // before any message arrives.
        newV.setValueSet(true);  // Mark the constant's value as set
        List parameters = new ArrayList();
        parameters.add(constantname);
        // The target's expression is replaced by an Arithmetic function whose only parameter is
        // the constant's name, so the node simply takes the constant's value.
        ExtendedNodeFunction enf = new ExtendedNodeFunction("Arithmetic", parameters);
        
        targetNode.setExpression(enf);
        
        // Callers need this name to build the link, because it is the only key back to the
        // expression variable.
        return constantname;
    }   
    
    /**
     * This is the name for a constant. It is derived only from the node's short description,
     * so it is always the same for the same node.
     */
    public static String createConstantName(ExtendedNode enode) {
        String constantname = PrefixConstant + enode.getName().getShortDescription();
        
        // Ensure this is basic ascii
        BitSet bs = new BitSet();
        // Underscores are kept when converting, so the "dynamic_" prefix survives the ASCII step.
        bs.set('_');  // keep underscores
        constantname = TextHelper.convertToBasicASCII(constantname, bs);
        
        return constantname;
    }

    public ConstantMessagePassingLink() {
    	
    }
    
    public ConstantMessagePassingLink(String childNodeConstantName,
                                     int childEbnId,
                                     int parentEbnId,
                                     int childEnodeId,
                                     int parentEnodeId) {
        super(childEbnId, parentEbnId, childEnodeId, parentEnodeId);
        
        
        // This must match the expression variable name made by setupLinkDefaults, or the link will
        // not find its variable on the child node.
        childNodeExpressVariableName = childNodeConstantName;   // this is the name of the expression variable
    }



    /**
     * Despite the "Id" in the name, this sets the variable name that the getter returns.
     */
    public void setChildNodeExpressVariableId(String childNodeExpressVariableName) {
        this.childNodeExpressVariableName = childNodeExpressVariableName;
    }

    public String getChildNodeExpressVariableName() {
        return childNodeExpressVariableName;
    }

}
