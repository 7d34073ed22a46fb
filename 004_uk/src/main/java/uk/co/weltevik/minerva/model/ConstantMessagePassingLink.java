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
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;

public abstract class ConstantMessagePassingLink
    extends MessagePassingLink {

  /**
   * The prefix of every constant name created for a link
   */
  public static String PrefixConstant = "dynamic_";

  /**
   * The 'expression' variable in the child node..
   */
  private String childNodeExpressVariableName;

  /**
   * Every link constant name is the prefix plus the source node's short name.
   */
  public static String createConstantName(ExtendedNode enode) {
    String constantname = PrefixConstant + enode.getName().
        getShortDescription();
    BitSet bs = new BitSet();
    // The '_' code point is set so the conversion receives it alongside the name.
    bs.set((int) '_');
    constantname = TextHelper.convertToBasicASCII(constantname, bs);
    return constantname;
  }

  public static String setupLinkDefaults(ExtendedBN sourceBN,
                                         ExtendedNode sourceNode, ExtendedBN targetBN,
                                         ExtendedNode targetNode) throws ExtendedBNException {

    String constantname = createConstantName(sourceNode);

    // Delete any existing expression variable of that name before creating a new one
    try {
      Variable oldV = targetNode.getExpressionVariables().getVariable(constantname);

      // Removing the old variable means relinking the same source leaves one variable of this
      // name, not two.
      if (oldV != null)
        targetNode.removeExpressionVariable(oldV);

    } catch (MinervaVariableException mve) {
      // A lookup failure is ignored, and a new variable is still created.
      ;
    }
    // Now make the variable
    Variable newV = targetBN.addExpressionVariable(targetNode, constantname,
        new Double(0), false);
    // The variable starts at 0 and is flagged as set.
    newV.setValueSet(true);

    List parameters = new ArrayList();
    parameters.add(constantname);
    ExtendedNodeFunction enf = new ExtendedNodeFunction(Arithmetic.
        displayName, parameters);
    // The target node's expression becomes the arithmetic function over this one constant,
    // replacing its previous expression.
    targetNode.setExpression(enf);

    // Callers can keep this name as the link's child expression variable name.
    return constantname;
  }

  public ConstantMessagePassingLink() {
  }

  public ConstantMessagePassingLink(String childNodeConstantName,
                                    int childEbnId, int parentEbnId, int childEnodeId, int parentEnodeId
                                    ) {
    super(childEbnId,
          parentEbnId, childEnodeId, parentEnodeId);
    this.childNodeExpressVariableName = childNodeConstantName;
  }

  /**
   * The 'expression' variable in the child node.
   * @param childNodeExpressVariableName the variable name
   */
  public void setChildNodeExpressVariableId(String
                                            childNodeExpressVariableName) {
    this.childNodeExpressVariableName = childNodeExpressVariableName;
  }

  /**
   * The 'expression' variable in the child node.
   * @return String the variable name
   */
  public String getChildNodeExpressVariableName() {
    return this.childNodeExpressVariableName;
  }

}
