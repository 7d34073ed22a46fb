package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTOpNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNIDTable;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;

/**
 * This class construct the node structure of a binary tree and assigned the 
 * corresponding node name and expression. 
 * 
 */
public class expressionTreeNodetoModel {
	//define the type value for each type of node
	public static int UNKNOWN = 0;
	/**
	 * These codes are returned by getJEPNodeType; anything that is not one of the four parser node
	 * classes maps to UNKNOWN.
	 */
	public static int OPTYPE = 1;
	public static int FUNTYPE = 2;
	public static int VARTYPE = 3;
	public static int CONSTANTTYPE = 4;
	
	//initiate the ID table to store the node name information
	BNIDTable id_table = new BNIDTable();
	//initiate the node_expressionTable to store each node expression
	public HashMap node_expression = new HashMap();
	//initiate the CONSTANT_TABLE to store each ASTconstant Node name and value information
	public HashMap CONSTANT_TABLE = new HashMap();
	public String CONSTANTID_PREFIX = "constant_node_";
	/**
	 * The counter only ever goes up, so every constant gets its own node name, e.g.
	 * constant_node_0, then constant_node_1.
	 */
	int CONSTANT_INIT_ID = 0;
	//initiate the MINUS_TABLE to store each minus Node name and value information 
	public HashMap MINUS_TABLE = new HashMap();
	public String MINUSID_PREFIX = "minus_node_";
	/**
	 * Works the same way as the constant counter, but for unary-minus placeholder nodes.
	 */
	int MINUS_INIT_ID = 0;
	
	String nodeArithmeticExpression = null;
	
	
	/** Reads a Node into the model
	 * @param binaryTreeNode 
	 * @param targetBN 
	 * @param originalBN 
	 * @param generatedBN 
	 * @param convertedBNNodesList 
	 * @return the treeBNNode representing the relationships imposed by this node
	 *        
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 *  
	 */
	public ExtendedNode readExpressionNodeIntoModel(Node binaryTreeNode, ExtendedBN targetBN, ExtendedBN originalBN, ExtendedBN generatedBN, List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException   {

  		//call the model generator to create the Extended node
		ExtendedNode treeBNNode = targetBN.addContinuousIntervalNode(getNodeName(binaryTreeNode), getNodeName(binaryTreeNode));//create a node without expression				
				
		Node leftNode = null;
		Node rightNode = null;
		Node thirdNode = null;
		Node fourthNode = null;
		String leftNodeName = null;
		String rightNodeName = null;
		String thirdNodeName = null;
		String fourthNodeName = null;			
		ExtendedNode leftBNNode =null;
		ExtendedNode rightBNNode = null;
		ExtendedNode thirdBNNode =null;
		ExtendedNode fourthBNNode = null;
		List parameters = new ArrayList();
				
		if(binaryTreeNode != null){
			// A child is taken only if it exists, so a node with fewer children leaves the
			// remaining slots null.
			if (getNumberOfSubNode(binaryTreeNode)>0){
				leftNode = getLeftSubNode(binaryTreeNode);
				if(leftNode instanceof ASTConstant){
				}
			}
			if (getNumberOfSubNode(binaryTreeNode)>1){
				rightNode = getRightSubNode(binaryTreeNode);
				if(rightNode instanceof ASTConstant){					
				}
			}
			if (getNumberOfSubNode(binaryTreeNode)>2){
				thirdNode = getThirdSubNode(binaryTreeNode);
				if(thirdNode instanceof ASTConstant){
				}
			}
			// getNumberOfSubNode never returns more than 3, so a fourth child is never read.
			if (getNumberOfSubNode(binaryTreeNode)>3){
				fourthNode = getFourthSubNode(binaryTreeNode);
				if(fourthNode instanceof ASTConstant){					
				}
			}
		}
		if(leftNode != null){
			leftNodeName = getNodeName(leftNode);
			leftBNNode = treeNodetoBNNode(leftNodeName, leftNode, treeBNNode, targetBN, originalBN,  generatedBN,convertedBNNodesList);
		}			
		if(rightNode != null){
			rightNodeName = getNodeName(rightNode);	
			rightBNNode = treeNodetoBNNode(rightNodeName, rightNode, treeBNNode, targetBN, originalBN,  generatedBN, convertedBNNodesList);
		}
		if(thirdNode != null){
			thirdNodeName = getNodeName(thirdNode);	
			thirdBNNode = treeNodetoBNNode(thirdNodeName, thirdNode, treeBNNode, targetBN, originalBN,  generatedBN, convertedBNNodesList);
		}
		if(fourthNode != null){
			fourthNodeName = getNodeName(fourthNode);	
			fourthBNNode = treeNodetoBNNode(fourthNodeName, fourthNode, treeBNNode, targetBN, originalBN,  generatedBN, convertedBNNodesList);
		}					
		// A node with two or more children gets an arithmetic expression over the first two, and
		// a function of one child, such as exp(a), is applied to that child's node or value;
		// leaves and unary operators get none.
		if(leftNode != null && rightNode != null){
			treeBNNode = setArithemeticfunction(leftNode, rightNode, leftNodeName, rightNodeName, binaryTreeNode, treeBNNode);
		}else if(leftNode != null && getJEPNodeType(binaryTreeNode) == FUNTYPE){
			String argument = isConstantNodeInContantTable(leftNodeName) ? CONSTANT_TABLE.get(leftNodeName).toString() : isMinusNodeInMinusTable(leftNodeName) ? MINUS_TABLE.get(leftNodeName).toString() : leftNodeName;
			parameters.add(((ASTFunNode)binaryTreeNode).getName() + "(" + argument + ")");
			treeBNNode.setExpression(new ExtendedNodeFunction(Arithmetic.displayName,parameters));
		}else{//for a leaf or a unary operator..
			parameters.add(getNodeName(binaryTreeNode));
		}	
			
		String binaryNodeName = binaryTreeNode.toString();
		// This runs after the arithmetic setup, so for a Normal, Uniform or Triangle node the
		// distribution replaces the arithmetic expression.
		treeBNNode = statisticsFunctiontoNode(binaryNodeName, leftNode, rightNode, thirdNode, fourthNode, leftNodeName, rightNodeName, thirdNodeName, fourthNodeName, treeBNNode, targetBN);
		
		return treeBNNode;
	}
	
	/**
	 * Operate on any type of tree node except the arithmetic operator such as +,-,*,/ ^...
	 * @param nodeName
	 * @param node
	 * @param treeBNNode
	 * @param targetBN
	 * @param originalBN 
	 * @param generatedBN 
	 * @param convertedBNNodesList 
	 * @return the treeBNNode
	 * @throws CoreBNNodeNotFoundException
	 * @throws ExtendedBNException
	 */
	public ExtendedNode treeNodetoBNNode(String nodeName, Node node, ExtendedNode treeBNNode, ExtendedBN targetBN, ExtendedBN originalBN, ExtendedBN generatedBN, List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException {
		ExtendedNode BNNode = null;
		
		// Constants and minus placeholders become standalone nodes and are not added as parents of
		// the tree node.
		if (node instanceof ASTConstant || isMinusNodeInMinusTable(nodeName)) {
			//create a BN node to represent the ASTConstant node
			BNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);
					
		}else{
			//if this node has no child node.
			if (getNumberOfSubNode(node)==0){
				//if this Node is already in the originalBN
				if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName)!=null){
					//if this node is not in the clone model.
					if(targetBN.getExtendedNodeWithUniqueIdentifier(nodeName)==null){
						//if this node is partitioned node. Clone the user defined node only
						if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).getFunctionMode() == 2){
							//To check whether there is any partitioned node functions already been cloned.
							Boolean noNeedClonePartitionedNode = false;
							// The loop scans the whole list without stopping early; a single match
							// is enough to skip cloning the parents.
							for(int m=0; m < convertedBNNodesList.size(); m++){
								ExtendedNode testPartitionedNode = (ExtendedNode)convertedBNNodesList.get(m);
								if(testPartitionedNode.getName().getShortDescription().toString().equals(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).toString())){
									noNeedClonePartitionedNode = true;

								}
							}
							if(!noNeedClonePartitionedNode){
								//clone the node's parent node if the node is partitionedNode
								BNHelper.cloneNodeWithParents(targetBN,originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
								//clone the node's child node if the node is partitionedNode
								BNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}else{
								//clone the node's child node if the node is partitionedNode
								BNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}
						}//if this node is not a partitionedNode, just clone this node.
						else{
							//Only clone the node itself.(child node will be cloned later)
							BNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
						}
					}//if the clone BN contains this node already(created by other SubBNs), don't create it again. 
					else{
						//reuse the node already present in the clone BN
						BNNode = targetBN.getExtendedNodeWithUniqueIdentifier(nodeName);
					}					
				}
			}else{
				//recursively read the sub tree of this node into the model; the node made for it carries its expression
				//execution for the non-root node of the binary tree
				BNNode = readExpressionNodeIntoModel(node, targetBN, originalBN, generatedBN, convertedBNNodesList);
			}
			//write this BNNode as the parent node of the tree node
			treeBNNode.addParent(BNNode);

		}
		// This returns the parent tree node, not the node that was just created for the child.
		return treeBNNode;
		
	}
	
	/**
	 * seperate different situation for each operation node
	 * @param leftNode
	 * @param rightNode
	 * @param leftNodeName
	 * @param rightNodeName
	 * @param binaryTreeNode
	 * @param treeBNNode
	 * @return the treeBNNode with its arithmetic expression set
	 * @throws ExtendedStateNumberingException
	 * @throws ExtendedStateException
	 */
	public ExtendedNode setArithemeticfunction(Node leftNode, Node rightNode, String leftNodeName, String rightNodeName, Node binaryTreeNode, ExtendedNode treeBNNode) throws ExtendedStateNumberingException, ExtendedStateException{
		String constantNode = null;
		String minusNode = null;
		
		if(leftNode instanceof ASTConstant){
			if(isConstantNodeInContantTable(leftNodeName)){
				//replace the constant node name by its value
				leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
			}
		}else if(leftNodeName.contains("minus_")){
			if(isMinusNodeInMinusTable(leftNodeName)){
				leftNodeName = MINUS_TABLE.get(leftNodeName).toString();
			}
		}
		if(rightNode instanceof ASTConstant){
			if(isConstantNodeInContantTable(rightNodeName)){
				//replace the constant node name by its value
				rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
			}
		}else if(rightNodeName.contains("minus_")){
			if(isMinusNodeInMinusTable(rightNodeName)){
				rightNodeName = MINUS_TABLE.get(rightNodeName).toString();
			}
		}
		// The node is cast to ASTFunNode here, so an operator node must also be a function node in
		// the parser's class tree.
		nodeArithmeticExpression = getNodeArithmeticExpression(binaryTreeNode,leftNodeName,rightNodeName);
		node_expression.put(treeBNNode.getName().getShortDescription(),nodeArithmeticExpression);
		List parameters = new ArrayList();
		parameters.add(nodeArithmeticExpression);
		//define the expression of this tree node to Arithmetic expression		
		((ContinuousEN) treeBNNode).setSimulationNode(true);
		
		ExtendedNodeFunction function = new ExtendedNodeFunction(Arithmetic.displayName, parameters);
		
		DataSet cids = new DataSet();
			
		// Three fixed intervals: below 0, from 0 to 10, and from 10 upwards. Together they cover
		// the whole real line whatever the expression's range.
		cids.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0);
		cids.addIntervalDataPoint(0,10);
		cids.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
			
		treeBNNode.createExtendedStates(cids);
		
		//generate the expression for each discrete arithmetic bayesian network tree node	
		treeBNNode.setExpression(function);
		return treeBNNode;
	}
	
	/**
	 * Use the actual statistics functions. such as Normal function, or Uniform function...
	 * @param binaryNodeName
	 * @param leftNode
	 * @param rightNode
	 * @param thirdNode
	 * @param fourthNode
	 * @param leftNodeName
	 * @param rightNodeName
	 * @param thirdNodeName
	 * @param fourthNodeName
	 * @param treeBNNode
	 * @param targetBN
	 * @return the treeBNNode
	 * @throws ExtendedBNException
	 */
	public ExtendedNode statisticsFunctiontoNode(String binaryNodeName, Node leftNode, Node rightNode, Node thirdNode, Node fourthNode, String leftNodeName, String rightNodeName, String thirdNodeName, String fourthNodeName, ExtendedNode treeBNNode, ExtendedBN targetBN) throws ExtendedBNException{				

		
		
		// These tests compare against the parser node's toString text, so they depend on that
		// exact format.
		if(binaryNodeName.equals("Function \"Normal\"") ){
			//generate not only the expression.
			if(rightNode instanceof ASTConstant ){
				if(isConstantNodeInContantTable(rightNodeName))
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
				}
			if(leftNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName))
					leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
			} 
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction(Normal.displayName, parameters);
			
			treeBNNode.setExpression(function);
			// The table stores the function object here, whereas the arithmetic branch stores a
			// String.
			node_expression.put(treeBNNode.getName().getShortDescription(),function);
		}
		
		if(binaryNodeName.equals("Function \"Uniform\"")){
			//generate not only the expression.
			if(rightNode instanceof ASTConstant ){
				if( isConstantNodeInContantTable(rightNodeName))
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
				}
			if( leftNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName))
					leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
			} 
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction(Uniform.displayName, parameters);		
			treeBNNode.setExpression(function);
			node_expression.put(treeBNNode.getName().getShortDescription(),function);
		}
		if(binaryNodeName.equals("Function \"Triangle\"")){
			//generate not only the expression.
			if(rightNode instanceof ASTConstant ){
				if(isConstantNodeInContantTable(rightNodeName))
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
				}
			if(leftNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName))
					leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
				}
			if(thirdNode instanceof ASTConstant ){
				if(isConstantNodeInContantTable(thirdNodeName))
					thirdNodeName = CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			parameters.add(thirdNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction(Triangle.displayName, parameters);
			
			treeBNNode.setExpression(function);
			node_expression.put(treeBNNode.getName().getShortDescription(),function);

		}	
		
		if(binaryNodeName.equals("Function \"Arithmetic\"")){
			// The node is removed from the model, but the same object is still returned to the
			// caller.
			targetBN.removeExtendedNode(treeBNNode);
		}
		return treeBNNode;
	}
	
	public int getNumberOfSubNode(Node node){
		 // Returns -1 for a null node or for more than three children, so callers checking ">0"
		 // treat both cases as having no children.
		 int number = -1;
		/* check out the number of sub node this node has */
			if (node != null){
				if(node.jjtGetNumChildren() == 0) {
					number = 0;
				}else{
					if(node.jjtGetNumChildren() == 1) {
						number =1;
					}else{
						if(node.jjtGetNumChildren() == 2) {
							number =2;
						}else{
							if(node.jjtGetNumChildren() == 3) {
								number =3;
							}
							
							}
						}
					}
			}
		return number;			
	}
	
	/** get the left sub node of this node
	 * @param node
	 * @return Node
	 */
	public Node getLeftSubNode(Node node){
		 
			if (node != null){
						return node.jjtGetChild(0);	
							
				}
			return null;
	}
	
	/** get the right sub node of this node
	 * @param node
	 * @return Node
	 */
	public Node getRightSubNode(Node node){
			if (node != null){
					return node.jjtGetChild(1);		
			}
			return null;
	}
	
	/** get the third sub node of this node
	 * @param node
	 * @return Node
	 */
	public Node getThirdSubNode(Node node){
			
			if (node != null){
					return node.jjtGetChild(2);	
			}
			return null;
	}
	
	/** get the fourth sub node of this node
	 * @param node
	 * @return Node
	 */
	public Node getFourthSubNode(Node node){
		
		if (node != null){
				return node.jjtGetChild(3);	
		}
		return null;
}
	
	/** get the name of this node as the description of node name
 * @param node
 * @return the node's name
 */
public String getNodeName(Node node){
	 String nodeName = null;
	 String operatorName = null;
	 String constantNodeValue = null;

	/* check out the number of sub node this node has */
			if (node != null){
				// A three-child node that is not a function is left unnamed, so this method
				// returns null for it.
				if (node.jjtGetNumChildren() == 3){
							/* One node three child, 
							 *  Function case: always function  */
							if (getJEPNodeType(node) == FUNTYPE){ 
								nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) + "," + getNodeName(node.jjtGetChild(1)) + "," + getNodeName(node.jjtGetChild(2)) +")";
							}
				}else {
					if (node.jjtGetNumChildren() == 2){							
							/* One node two child, 
							 *  Function or operator case  */
							
							if (getJEPNodeType(node) == FUNTYPE){ 
								nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) + "," + getNodeName(node.jjtGetChild(1)) +")";
							}else{
								operatorName = ((ASTOpNode)node).getName();
								// This compares with == rather than equals, so it works only when
								// the parser returns these same interned string literals.
								if(operatorName == "+"){
									operatorName = "_plus_";
								}else if (operatorName == "-"){
									operatorName = "_minus_";
								}else if (operatorName == "*"){
									operatorName = "_multi_";
								}else if (operatorName == "/"){
									operatorName = "_div_";
								}else if (operatorName == "^"){
									operatorName = "_power_";
								}
								

									// Example: a + b becomes "a_plus_b" before the ID table makes
									// the name unique.
									nodeName = getNodeName(node.jjtGetChild(0)) + operatorName + getNodeName(node.jjtGetChild(1));
								
							}
						//store the ID information into the ID TABLE
						nodeName = id_table.addNodeIDToIDTable(nodeName,true);

					}else{
						if (node.jjtGetNumChildren() == 1){
							
							/* One node one child, 
							 *  Function or unary operator case  */
							if (getJEPNodeType(node) == FUNTYPE){ 
								nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) +")";
								//store the ID information into the ID TABLE
								nodeName = id_table.addNodeIDToIDTable(nodeName,true);
							}else{
								nodeName = ((ASTOpNode)node).getName() + getNodeName(node.jjtGetChild(0));
								if(((ASTOpNode)node).getName().contains("UMinus")){
									// A constant operand is replaced by its value; any other
									// operand keeps its name.
									String operandName = getNodeName(node.jjtGetChild(0));
									constantNodeValue = "-"+(isConstantNodeInContantTable(operandName) ? CONSTANT_TABLE.get(operandName) : operandName);
									nodeName = assignMinusNodeID();
									MINUS_TABLE.put(nodeName,constantNodeValue);
									
									
								}
							}
												
								
						}else{
							if (node.jjtGetNumChildren() == 0){
								/* One node have no child node, It will be the leaf node 
								 *  Both the variable node and the constant value node need to process */
									
									if (getJEPNodeType(node) == VARTYPE){
									// Variables are passed with false, unlike compound nodes, so a
									// shared variable can resolve to the same name each time.
									nodeName = ((ASTVarNode)node).getName();
									//store the ID information into the ID TABLE
									nodeName = id_table.addNodeIDToIDTable(nodeName,false);
								}else{
									//get the value of the constant node
									constantNodeValue = ((ASTConstant)node).getValue().toString();
									//assign unique id for the node
									nodeName = assignConstantNodeID();
									//put this constanNode and its value pair into the table
									CONSTANT_TABLE.put(nodeName,constantNodeValue);
									
									
								}
							}
						}
					}
				}
	}
			return nodeName;

}
	
	/**
	 * Get the type of the tree node
	 * @param node
	 * @return int represent the falg for the type of the tree node
	 */
	public int getJEPNodeType(Node node){
		int nodeType = UNKNOWN;
		if(node instanceof ASTOpNode)
			nodeType = OPTYPE;
		else if(node instanceof ASTFunNode)
			nodeType = FUNTYPE;
		else if(node instanceof ASTVarNode)
			nodeType = VARTYPE;
		else if(node instanceof ASTConstant)
			nodeType = CONSTANTTYPE;			
		return nodeType;
	}
	
	public String assignConstantNodeID(){
		return CONSTANTID_PREFIX + CONSTANT_INIT_ID ++;
	}
	public boolean isConstantNodeInContantTable(String nodeName){
		if(CONSTANT_TABLE.containsKey(nodeName))
			return true;
		else
			return false;
	}
	public String assignMinusNodeID(){
		return MINUSID_PREFIX + MINUS_INIT_ID ++;
	}
	public boolean isMinusNodeInMinusTable(String nodeName){
		if(MINUS_TABLE.containsKey(nodeName))
			return true;
		else
			return false;
	}
	
	public HashMap getNodeNamewithExpressionTable(){
		return node_expression;
	}
	
	public boolean isNodeInNodeExpTable(String nodeName){
		// This checks CONSTANT_TABLE, not node_expression.
		if(CONSTANT_TABLE.containsKey(nodeName))
			return true;
		else
			return false;
	}
	/**
	 * 
	 * Genereate the arithmetic expression for the node
	 * @param node
	 * @param leftNodeId
	 * @param rightNodeId
	 * @return the arithmetic expression
	 */
	public String getNodeArithmeticExpression(Node node, String leftNodeId, String rightNodeId) {
	      String nodeArithmeticExpression = null;
	      nodeArithmeticExpression = leftNodeId + ((ASTFunNode)node).getName() + rightNodeId;
	      return nodeArithmeticExpression;
	  }
}
