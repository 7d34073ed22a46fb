/*
 * Turns a Bayesian-network node's function into a tree-shaped network and merges it into a
 * generated network, keeping side lists of each tree and its first node. The merge goes through
 * BNHelper.cloneNodeWithParents, and function mode 2 is put back afterwards on nodes that had it.
 * Helpers substitute each expression variable's default value into an expression string by plain
 * substring replacement.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.ParseException;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;

public class ExpressionNodeConverter {

    ExtendedBN convertedBN = null;
    List expressions = new ArrayList();

    /**
     * Returns the same generatedBN it was given, changed in place; the three lists are also
     * appended to by the caller-visible side effects.
     */
    public ExtendedBN convertNodeExpressToTree(ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode currentBNNode,  ExpressionToBNGraph expressionToBN , List factorizedBNList, List factorizedBNNodeList, List convertedBNNodesList ) throws ParseException, ModelException, FileHandlingException, ExtendedBNException, PropagationException, PropagationTerminatedException, CoreBNException {
        // convert the node's function into a tree and add it to factorizedBNList and factorizedBNNodeList
        ExtendedBN treeBN = expressionToBN.nodeToTreeModel(currentBNNode.getCurrentNodeFunction(), currentBNNode.getCurrentNodeFunction().toString(),currentBNNode,sourceBN,generatedBN,convertedBNNodesList);
        // The first node of the tree network is taken as the node that stands for currentBNNode.
        ExtendedNode convertedBNNode = (ExtendedNode)treeBN.getExtendedNodes().get(0);
        convertedBNNode.setConnectableInputNode(currentBNNode.isConnectableInputNode());
        convertedBNNode.setConnectableOutputNode(currentBNNode.isConnectableOutputNode());
        factorizedBNList.add(treeBN);
        factorizedBNNodeList.add(convertedBNNode);
        // remember nodes in function mode 2, so the mode can be restored after cloning
        List<String> names = new ArrayList<String>();
        for (int j = 0; j < treeBN.getExtendedNodes().size(); j++) {
            ExtendedNode node = (ExtendedNode) treeBN.getExtendedNodes().get(j);
            // Tree nodes are matched to generatedBN by their connNodeId; nodes with no match there
            // are skipped.
            ExtendedNode node2 = generatedBN.getExtendedNodeWithUniqueIdentifier(node.getConnNodeId());
            if(node2 != null){
                if(node2.getFunctionMode() == 2) {
                    names.add(node.getConnNodeId());
                }
            }


        }
        // This must run after the mode-2 names are gathered and before they are restored.
        BNHelper.cloneNodeWithParents(generatedBN, treeBN, convertedBNNode);
        for(int j = 0; j < names.size(); j++){
            ExtendedNode extendedNode = generatedBN.getExtendedNodeWithUniqueIdentifier(names.get(j));
            extendedNode.setFunctionMode(2);

        }
        return generatedBN;

    }


    /**
     * Replaces variables in list order, each with String.valueOf its default value; an empty
     * variable list returns the expression unchanged.
     */
    private String convertconstantexpression(ExtendedNode currentnode, String expression) {
        currentnode.getCurrentNodeFunction();
        VariableList vl = currentnode.getExpressionVariables();
        if(vl.size() != 0){
            for(int i = 0; i < vl.size(); i++){
                Variable v = (Variable)vl.getVariables().get(i);
                if(expression.contains(v.getName())){
                    expression = StrReplace(expression, v.getName(), String.valueOf(v.getDefaultValue()));
                }
            }
        }

        return expression;
    }

   /**
    * Replaces every occurrence of rFix, scanning left to right; with no match rStr is returned as
    * is. Example: ("x+x", "x", "2") finds index 0 giving "2+x", then index 2 giving "2+2".
    */
   public static String StrReplace(String rStr, String rFix, String rRep){
    int l = 0;
    String  gRtnStr =  rStr;

    while(true){
        l = rStr.indexOf(rFix, l);
        if(-1 == l){break;}
        gRtnStr = rStr.substring(0,l) + rRep + rStr.substring(l + rFix.length());
        // Skipping past the inserted text stops a replacement that contains rFix from being
        // matched again.
        l += (rRep.length());
        rStr = gRtnStr;
    }
    return  gRtnStr.substring (0, gRtnStr.length());
        }
}
