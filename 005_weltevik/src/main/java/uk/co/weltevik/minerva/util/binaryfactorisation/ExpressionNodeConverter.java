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

/**
 * 
 * This class is used to convert a node containing an arithmetic function
 * to a binary tree.
 * 
 */
public class ExpressionNodeConverter {
	ExtendedBN convertedBN=null;
	List expressions= new ArrayList();
	
	/**
	 * <p>convert arithmetic expression node to a binary tree SubBN within a original BN</p>
	 * @param generatedBN 
	 * @param sourceBN
	 * @param currentBNNode
	 * @param expressionToBN 
	 * @param factorizedBNList 
	 * @param factorizedBNNodeList 
	 * @param convertedBNNodesList 
	 * @return the generated BN
	 * @throws PropagationTerminatedException 
	 * @throws PropagationException 
	 * @throws ExtendedBNException 
	 * @throws FileHandlingException 
	 * @throws ModelException 
	 * @throws ParseException 
	 * @throws CoreBNException 
	 */
	public ExtendedBN convertNodeExpressToTree(ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode currentBNNode, ExpressionToBNGraph expressionToBN, List factorizedBNList, List factorizedBNNodeList, List convertedBNNodesList) throws ParseException, ModelException, FileHandlingException, ExtendedBNException, PropagationException, PropagationTerminatedException, CoreBNException{
		ExtendedBN treeBN;
		ExtendedNode convertedBNNode;
		/* Read the input ExtendedNode, Convert it to a binary tree, and write the root node of binary tree into the userbn
		 * each root node of subbn is the factorized node */ 
		treeBN=expressionToBN.nodeToTreeModel(currentBNNode.getCurrentNodeFunction(), currentBNNode.getCurrentNodeFunction().toString(),currentBNNode, sourceBN, generatedBN, convertedBNNodesList);
		// Index 0 is taken as the root of the sub-BN, because the tree builder adds the root node
		// before its children.
		convertedBNNode = (ExtendedNode) treeBN.getExtendedNodes().get(0);//root node of the SubBN
		// The root stands in for the source node, so it keeps that node's input and output
		// connectivity.
		convertedBNNode.setConnectableInputNode(currentBNNode.isConnectableInputNode());					
		convertedBNNode.setConnectableOutputNode(currentBNNode.isConnectableOutputNode());
		factorizedBNList.add(treeBN);
		factorizedBNNodeList.add(convertedBNNode);
		// The root is copied into the generated BN together with its parents, so the factorised
		// node keeps its links.
		BNHelper.cloneNodeWithParents(generatedBN, treeBN, convertedBNNode);//write the root node of the SubBN into FBN
		return generatedBN;//userbn
	}
	
	private String convertconstantexpression(ExtendedNode currentnode, String expression){
		currentnode.getCurrentNodeFunction();
		VariableList vl= currentnode.getExpressionVariables();
		if(vl.size()!=0){
			// Each variable is replaced in turn by its default value, so a name that is part of a
			// longer name is replaced inside it as well.
			for(int i=0; i<vl.size();i++){
					Variable v = (Variable) vl.getVariables().get(i);
					if(expression.contains(v.getName()))
						expression = StrReplace(expression,v.getName(),String.valueOf(v.getDefaultValue()));
				}
		}


		return expression;
	}

	/** 
	* 
	* StrReplace - replaces every occurrence of rFix in rStr with rRep
	* @param rStr the source string
	* @param rFix the text to replace
	* @param rRep the replacement text
	* @return the resulting string
	 */
	public static String StrReplace(String rStr, String rFix, String rRep)
	{


	int l = 0;
	String gRtnStr = rStr;

	while (true) {
	// The search restarts after the inserted text, so a replacement that contains rFix is not
	// expanded again. Example: "aXa" with "a" replaced by "ab" gives "abXab".
	l = rStr.indexOf(rFix, l);
	if (l == -1) {
	return (gRtnStr.substring(0, gRtnStr.length()));
	}
	gRtnStr = rStr.substring(0, l) + rRep + rStr.substring(l + rFix.length());
	l += rRep.length();
	rStr = gRtnStr;
	}
	}

}
