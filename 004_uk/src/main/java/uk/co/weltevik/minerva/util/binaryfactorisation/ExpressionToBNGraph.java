package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.Jep;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.ConfigurableParser;
import com.singularsys.jep.functions.Add;
import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTOpNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.guihelperclasses.QuestionnaireMonitorPanelHelper;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.ArithmeticFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.BetaFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.ChiSquaredFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.ComparativeFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.ExponentialFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.ExtremeValueFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.GammaFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.GeometricFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.HypergeometricFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.LogNormalFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.LogisticFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.Max;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.Min;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.MinMaxParser;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.NegativeBinomialFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.NormalFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.PoissonFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.StudentFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.TNormalFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.TriangleFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.UniformFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.WeibullFunction;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNIDTable;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Beta;
import uk.co.weltevik.minerva.util.nptgenerator.Binomial;
import uk.co.weltevik.minerva.util.nptgenerator.ChiSquared;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.ExtremeValue;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.Geometric;
import uk.co.weltevik.minerva.util.nptgenerator.Hypergeometric;
import uk.co.weltevik.minerva.util.nptgenerator.LogNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Logistic;
import uk.co.weltevik.minerva.util.nptgenerator.NegativeBinomial;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Poisson;
import uk.co.weltevik.minerva.util.nptgenerator.Student;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.Weibull;

public class ExpressionToBNGraph {
	
	/** Returned by getJEPNodeType(Node node) when the node type is unknown. */
	public static int UNKNOWN = 0;
	
	/** Returned by getJEPNodeType(Node node) when the node type is ASTOpNode. */
	public static int OPTYPE  = 1;
	
	/** Returned by getJEPNodeType(Node node) when the node type is ASTFunNode. */
	public static int FUNTYPE = 2;
	
	/** Returned by getJEPNodeType(Node node) when the node type is ASTVarNode. */
	public static int VARTYPE = 3;
	
	/** Returned by getJEPNodeType(Node node) when the node type is ASTConstant. */
	public static int CONSTANTTYPE = 4;
	
	/** Table that assigns unique node ids to the sub-expressions of the parsed expression. */
	BNIDTable id_table = new BNIDTable();
	
	/** A map that records node names together with their expressions or functions. */
	public HashMap node_expression = new HashMap();
	
	/** A map that records the constant nodes of the expression in the form of <constantId,value>. */
	public HashMap CONSTANT_TABLE = new HashMap();

	/** The prefix for a constant node id. */
	public String CONSTANTID_PREFIX;
	
	/** When reading model expressions into a new model, the constant will be named 
	 * 'constant_node_#', where '#' counts up from 0.  */
	int CONSTANT_INIT_ID = 0; 
	
	
	/** A map that records negated constants in the form of <minusId,value>. */
	public HashMap MINUS_TABLE = new HashMap();
	
	/** Minus node prefix before the number is read in. */
	public String MINUSID_PREFIX;
	
	/** The minus node id is a number counting up from 0, it is
	 * increased each time a minus node id is assigned. 
	 */
	int MINUS_INIT_ID = 0; 
	
	/** State names of the original comparative node, used for the boolean nodes of the generated tree model. */
	String[] statename1 = null;
	
	String[] statename2=null;
	
	String[] statename3=null;

	
	/** Expression used in the last 'arithmetic' or 'comparative' type node function. */
	String nodeArithmeticExpression=null;
	
	
	/** Model holding the tree built from the expression. */ 
	Model treeModel;
	
	public Jep parser;
	
	public boolean superflag = false;
	
	public HashMap rightbooleanTF = new HashMap();
	
	
	/** Names of the functions registered with the parser */
	 List maxminstatsList = new ArrayList();
	
	
	/** Creates a new object */
	public ExpressionToBNGraph() {
		CONSTANTID_PREFIX = "constant_node_";
		MINUSID_PREFIX 	 = "minus_node_";
		
		
		parser = new Jep();
        parser.setComponent(new ConfigurableParser());
        
        OperatorTable ot = parser.getOperatorTable();	
        
        // Two binary operators, ~ and @, are added for MinMaxParser output; the Add implementation
        // is only a placeholder evaluator, since the tree is read structurally and never
        // evaluated. Precedences 30 and 31 place them among the existing operators.
        Operator op = new Operator("_Y_", "~", new Add(), 2);
        ot.addOperator(30, op);
        Operator op1 = new Operator("_Z_", "@", new Add(), 2);
        ot.addOperator(31, op1);
        
        //rebuild the parser components so that the added operators are recognised
        parser.reinitializeComponents();
        //add nodefunction with name into parser
				parser.addFunction("Arithmetic", new ArithmeticFunction());
				// The list order gives the index used in equationToTreeModel and
				// maxminstatsexpconverter; max and min are not added to it because they are not
				// used as outer wrappers.
				maxminstatsList.add("Arithmetic");
				parser.addFunction("Beta", new BetaFunction());
				maxminstatsList.add("Beta");
				parser.addFunction("Binomial", new BinomialFunction());
				maxminstatsList.add("Binomial");
				parser.addFunction("ChiSquared", new ChiSquaredFunction());
				maxminstatsList.add("ChiSquared");
				parser.addFunction("Exponential", new ExponentialFunction());
				maxminstatsList.add("Exponential");
				parser.addFunction("ExtremeValue", new ExtremeValueFunction());
				maxminstatsList.add("ExtremeValue");
				parser.addFunction("Geometric", new GeometricFunction());
				maxminstatsList.add("Geometric");
				parser.addFunction("Hypergeometric", new HypergeometricFunction());
				maxminstatsList.add("Hypergeometric");
				parser.addFunction("Logistic", new LogisticFunction());
				maxminstatsList.add("Logistic");
				parser.addFunction("LogNormal", new LogNormalFunction());
				maxminstatsList.add("LogNormal");
				parser.addFunction("NegativeBinomial", new NegativeBinomialFunction());
				maxminstatsList.add("NegativeBinomial");
				parser.addFunction("TNormal", new TNormalFunction());
				maxminstatsList.add("TNormal");
				parser.addFunction("Normal", new NormalFunction());
				maxminstatsList.add("Normal");
				parser.addFunction("Gamma", new GammaFunction());
				maxminstatsList.add("Gamma");
				parser.addFunction("Poisson", new PoissonFunction());
				maxminstatsList.add("Poisson");
				parser.addFunction("Student", new StudentFunction());
				maxminstatsList.add("Student");
				parser.addFunction("Triangle", new TriangleFunction());
				maxminstatsList.add("Triangle");
				parser.addFunction("Uniform", new UniformFunction());
				maxminstatsList.add("Uniform");
				parser.addFunction("Weibull", new WeibullFunction());
				maxminstatsList.add("Weibull");
				parser.addFunction("Comparative", new ComparativeFunction());
				maxminstatsList.add("Comparative");
				parser.addFunction("max", new Max());
				parser.addFunction("min", new Min());
		}
	/**
	 * Converts the expression of a node into a tree structured BN and gives its root node the name and id of the original node.
	 * 
	 * @param partitionfunc function of the node to be converted
	 * @param currentExpression expression for the node function
	 * @param originalNode node to be converted
	 * @param originalBN BN containing the original node
	 * @param generatedBN generated BN
	 * @param convertedBNNodesList nodes that have already been converted
	 * @return the tree BN
	 */
	public ExtendedBN nodeToTreeModel(ExtendedNodeFunction partitionfunc,String currentExpression,ExtendedNode originalNode,ExtendedBN originalBN,
			ExtendedBN generatedBN,List convertedBNNodesList)	 throws ParseException, ModelException, FileHandlingException, ExtendedBNException, PropagationException, PropagationTerminatedException, CoreBNException{
      
		ExtendedBN treeBN = null;

				//take the state names of every Comparative node; other nodes get none
				statename1 = null;
				if (originalNode.containsFunctionOfType("Comparative")){
					BooleanEN ben = (BooleanEN)originalNode;
					statename1 = ben.getExtendedStateShortNames();
				}
		
		//converting node expression to treemodel,<converted model>
		treeBN=equationToTreeModel(partitionfunc,originalNode,currentExpression,generatedBN,originalBN,convertedBNNodesList);
		
		
		//set the shortname of the node back
		ExtendedNode convertedBNNode = (ExtendedNode)treeBN.getExtendedNodes().get(0);
		// Assumes the first node of the tree BN is the root with a current function; the
		// expression inside its outer brackets is recorded under the original name.
		String convertedBNNodeFunction = convertedBNNode.getCurrentNodeFunction().toString();
		//get expression for root node
		String rootExp = getExpressionforStatisticDistribution(convertedBNNodeFunction);
		//input the original node in the node expression table
		node_expression.put(originalNode.getName().getShortDescription().toString(),rootExp);
		//get the root node of the tree BN and set the short name of the root node to be existing node's short name

		CoreBNNode convertedCoreBNNode = convertedBNNode.getConnBn().getNodeWithName(convertedBNNode.getName().getShortDescription());
	
		
		// With an existing function the root takes the original node's id and name so links from
		// other nodes still resolve; otherwise it keeps its generated name as its id.
		if(originalNode.getCurrentNodeFunction() != null){
				convertedCoreBNNode.setAltId(originalNode.getConnNodeId());
				convertedCoreBNNode.setName(originalNode.getName().getShortDescription());
				
				convertedBNNode.setName(originalNode.getName());
				convertedBNNode.setConnNodeId(originalNode.getConnNodeId());

		}	
		
		else{
			convertedBNNode.setConnNodeId(convertedBNNode.getName().getShortDescription().toString());
			
      convertedCoreBNNode.setAltId(convertedBNNode.getConnNodeId());
		}
		
			//copy the expression variables of the original node to the tree root node
		
		convertedBNNode.setExpressionVariables(originalNode.getExpressionVariables());
		
  			return  treeBN;
	}

	
	/**
	 * Parses the expression of a node into an expression tree and returns the BN built from the tree.
	 * 
	 * @param partionfunc the function of the original node
	 * @param originalNode the node used to build up the new node
	 * @param expression the expression that represents the tree
	 * @return a BN
	 */
	public ExtendedBN equationToTreeModel(ExtendedNodeFunction partionfunc,ExtendedNode originalNode,String expression, ExtendedBN generatedBN,ExtendedBN originalBN,
			List convertedBNNodesList) throws ParseException, ModelException, FileHandlingException, ExtendedBNException, CoreBNNodeNotFoundException, PropagationException, PropagationTerminatedException {

			//substitute the expression variables and expand sum() in every parameter
			List paramlist = partionfunc.getParameters();
			// Each parameter has its expression variables replaced by their values, and sum(a,b)
			// is turned into (a+b) by removing "sum" and replacing every comma. Note that this
			// also replaces commas belonging to other calls in the same parameter.
			List paramlists = new ArrayList();
			for(int x=0;x<paramlist.size();x++){
				String parm = paramlist.get(x).toString();
				parm = convertconstantexpression(originalNode, parm);
				if(parm.contains("sum(")){
					parm = StrReplace(parm, "sum", "");
					parm = StrReplace(parm, ",", "+");
				}
				paramlists.add(parm);
			}
			// Clears the list before switching to the rewritten copy; getParameters returns a
			// fresh copy, so the caller's ExtendedNodeFunction keeps its parameters.
			paramlist.clear();
			paramlist = paramlists;
			
			//find the function of the node and strip its name and brackets
			int maxminlistnumber=0;
			// Finds the node's function among the registered names and strips the name and outer
			// brackets; if none matches, index 0 ("Arithmetic") is used to rewrap the expression
			// below.
			for(int cy=0;cy<maxminstatsList.size();cy++){
				if(partionfunc.getName().equals((String)maxminstatsList.get(cy))){
					maxminlistnumber=cy;
					// Removes every occurrence of the function name, not just the leading one.
					expression = StrReplace(expression,(String)maxminstatsList.get(cy),"");
					expression = expression.substring(1,expression.length()-1);
					break;
				}
			}
			
			//rebuild the expression, rewriting max/min terms
			String newexpression = "";
			for(int z=0;z<paramlist.size();z++){
				String expressionparam = paramlist.get(z).toString();
				String newstr2 = "";
				// Parameters without max, or ranked nodes containing only min, are kept as they
				// are; others are rewritten by MinMaxParser into the custom ~ and @ operators, and
				// each piece is bracketed so precedence is kept.
				if(!expressionparam.contains("max")&&(!expressionparam.contains("min")||originalNode instanceof RankedEN)){
					newstr2 = expressionparam;
				}
				else{
					new MinMaxParser();
					String temp = MinMaxParser.parseRecursive(expressionparam);
					// Splitting on "~" then on "@" and wrapping each part, e.g. "a~b" ->
					// "(a)~(b)", makes each operand parse as its own subtree.
					String[] str1 = temp.split("~");
					String newstr1 = "";
					for(int i=0;i<str1.length;i++){
						newstr1 = newstr1+"("+str1[i]+")~";
					}
					String str2 = newstr1.substring(0,newstr1.length()-1);
					String[] str3 = str2.split("@");
					for(int i=0;i<str3.length;i++){
						newstr2 = newstr2+"("+str3[i]+")@";
					}
					newstr2 = newstr2.substring(0,newstr2.length()-1);
				}
				newexpression = newexpression+"("+newstr2+"),";
			}
			// Removes the trailing comma; at least one parameter is required or substring fails
			// with a negative end index.
			newexpression = newexpression.substring(0,newexpression.length()-1);
			expression = (String)maxminstatsList.get(maxminlistnumber)+"("+newexpression+")";
			
			// For comparative nodes, "if" is removed together with the trailing state-name
			// arguments, leaving only the condition.
			if(expression.contains("Comparative")&&expression.contains("if")){
				expression = StrReplace(expression,"if","");
				if(statename1!=null){
					expression = StrReplace(expression,",\""+statename1[1]+"\",\""+statename1[0]+"\"","");
				}
			}

			ExtendedNode treeBNNode = null;
	
			//parsing the expression to generate final node. 
			Node node = parser.parse(expression);

			//	Puts the child nodes of a node into an array		
		  int nChild = node.jjtGetNumChildren();
		  // The results array is filled but not read afterwards.
		  Object[] results = new Object[nChild];
		  for (int i =0 ; i < nChild; ++i) 
		  	results[i] = node.jjtGetChild(i);
		  
		  //mapping the jep node to bn node
		  //new Model
		  treeModel = Model.createEmptyModel();
		  //get the first ExtendedBN in the model list
		  ExtendedBN treeBN = (ExtendedBN)treeModel.getExtendedBNAtIndex(0);
		  treeBN.setName(new NameDescription("Sample test treeBN","Sample BN"));
		  
			if(node.toString().contains("Comparative")){//a comparative expression gives a boolean root node
				//create a root BooleanNode in treeBN, notation: the new created root node is the original expression function node
				treeBNNode = treeBN.addBooleanNode(getNodeName(node), getNodeName(node));
		      
		      // Uses statename1, which nodeToTreeModel sets for every comparative node.
		      NameDescription name0 = new NameDescription(statename1[0],statename1[0]);
		      NameDescription name1 = new NameDescription(statename1[1],statename1[1]);
		      treeBNNode.getExtendedStateWithName("False").setName(name0);
		      treeBNNode.getExtendedStateWithName("True").setName(name1);
			}
			
			else {//create a root continuous node in treeBN, notation: the new created root node is the original expression function node
				// The root node's id is the generated name of the whole parsed expression, which
				// registers it in the id table before recursion.
				treeBNNode = treeBN.addContinuousIntervalNode(getNodeName(node), getNodeName(node));
			}
			
			//call recursive 
			readExpressionNodeIntoModel(node, treeBNNode, treeBN,originalBN,generatedBN,convertedBNNodesList);

        	ObjectDefaults graphDefaults = new ObjectDefaults();
        	graphDefaults.addDefaultToMap("Use a Continuous X-Axis ", new Boolean("True"));
        
        
        	QuestionnaireMonitorPanelHelper qmHelper = new QuestionnaireMonitorPanelHelper();
        	qmHelper.setMonitorDefaults(graphDefaults);
        	qmHelper.setModel(treeModel);
        
        	// Monitor defaults are attached to the root node only.
        	qmHelper.getMonitorDefaultsForNode(treeBNNode).addDefaultToMap("Use a Continuous X-Axis ", new Boolean("True"));
        		
		return  treeBN;
	}
	
	
	/**
	 * 递归处理数学表达式对应的表达树节点，在model上添加相关节点
	 * Reads an expression node into a model
	 * 
	 * @param binaryTreeNode node in the binary tree built by JEP
	 * @param BNNode corresponding node in the generated BN		
	 * @param targetBN generated bayesian network
	 */
	public ExtendedNode readExpressionNodeIntoModel(Node binaryTreeNode, ExtendedNode BNNode, ExtendedBN targetBN,ExtendedBN originalBN,
			ExtendedBN generatedBN,List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException {
		
		Node leftNode = null; 
		Node rightNode = null;
		Node thirdNode = null;
		Node fourthNode = null;
		
		//init for new function parameters
		String leftNodeName = null;
		String rightNodeName = null;
		String thirdNodeName = null;
		String fourthNodeName = null;
		
		ExtendedNode leftBNNode = null;
		ExtendedNode rightBNNode = null;
		ExtendedNode thirdBNNode = null;
		ExtendedNode fourthBNNode = null;
		//add parmeterlist 
			List parameters = new ArrayList();
			
		//get left, right, third and fourth sub nodes
		if(binaryTreeNode != null){
			if (getNumberOfSubNode(binaryTreeNode)>0){
				leftNode = getLeftSubNode(binaryTreeNode);
				if(leftNode instanceof  ASTConstant){
				}
			}
			
			if (getNumberOfSubNode(binaryTreeNode)>1){
				rightNode = getRightSubNode(binaryTreeNode);
				//assign boolean values(True,False) to temp records for Boolean node
				if(rightNode instanceof ASTConstant){
					
				// Reads the left child again because the right constant is compared against the
				// left operand.
				leftNode = getLeftSubNode(binaryTreeNode);	
				// Remembers the right-hand state name of a comparison such as x == "True", keyed
				// by the left variable name with quotes and the "Variable:" prefix stripped;
				// getNodeComparativeExpression looks it up.
				if(statename1!=null&&(rightNode.toString().contains(statename1[1])||rightNode.toString().contains(statename1[0]))){
				String tempstr = leftNode.toString();									
				tempstr = tempstr.trim();
				tempstr = StrReplace(tempstr,"\"","");
				tempstr = StrReplace(tempstr,"\"","");
				tempstr = StrReplace(tempstr,"Variable:","");
					rightbooleanTF.put(tempstr, rightNode.toString());
				}
					
				}
			}
			
			if (getNumberOfSubNode(binaryTreeNode)>2){
				thirdNode = getThirdSubNode(binaryTreeNode);
				if(thirdNode instanceof  ASTConstant){
				}
        	}
			
			if (getNumberOfSubNode(binaryTreeNode)>3){
				fourthNode = getFourthSubNode(binaryTreeNode);
				if(fourthNode instanceof  ASTConstant){
				}
        	}
        
		 }	

		//step1: first to handle the sub nodes 
      
		if(leftNode != null){
			//get left tree node name recursively
			leftNodeName = getNodeName(leftNode);
			treeNodetoBNNode(leftNodeName,leftNode,BNNode,targetBN,originalBN,generatedBN,convertedBNNodesList);
		}
		if(rightNode != null){
		//	get right tree node name recursively
			rightNodeName = getNodeName(rightNode);
			treeNodetoBNNode(rightNodeName,rightNode,BNNode,targetBN,originalBN,generatedBN,convertedBNNodesList);
		}
		if(thirdNode != null){
			thirdNodeName = getNodeName(thirdNode);
			treeNodetoBNNode(thirdNodeName,thirdNode,BNNode,targetBN,originalBN,generatedBN,convertedBNNodesList);
		}
		if(fourthNode != null){
			fourthNodeName = getNodeName(fourthNode);
			treeNodetoBNNode(fourthNodeName,fourthNode,BNNode,targetBN,originalBN,generatedBN,convertedBNNodesList);
		}
		
		
		// Exactly two children means a binary operator or a two-argument function gets an
		// Arithmetic or Comparative expression, and a function of one child on a continuous node,
		// such as exp(a), is applied to that child's node or value; other nodes only go through
		// statisticsFunctiontoNode.
		if(rightNode != null & leftNode != null & thirdNode == null & fourthNode == null){
			setArithemeticfunction(leftNode, rightNode, leftNodeName, rightNodeName,binaryTreeNode,BNNode);
		}
		else if(leftNode != null & rightNode == null & getJEPNodeType(binaryTreeNode) == FUNTYPE && BNNode instanceof ContinuousEN
				&& !maxminstatsList.contains(((ASTFunNode)binaryTreeNode).getName())){
			String argument = isConstantNodeInContantTable(leftNodeName) ? CONSTANT_TABLE.get(leftNodeName).toString() : isMinusNodeInMinusTable(leftNodeName) ? MINUS_TABLE.get(leftNodeName).toString() : leftNodeName;
			parameters.add(((ASTFunNode)binaryTreeNode).getName() + "(" + argument + ")");
			((ContinuousEN)BNNode).setSimulationNode(true);
			BNNode.setExpression(new ExtendedNodeFunction("Arithmetic",parameters));
			node_expression.put(BNNode.getName().getShortDescription(), parameters.get(0));
		}
		else{
			// The parameters list is local and is not used after this point.
			parameters.add(getNodeName(binaryTreeNode));
		}
		

		//set up the function for function nodes of the tree
		String binaryNodeName = binaryTreeNode.toString();
		// Distribution and function nodes are handled after all children are built, so their
		// children's names and constant values are already in the tables.
		statisticsFunctiontoNode(binaryNodeName,leftNode,rightNode,thirdNode,fourthNode,leftNodeName,rightNodeName,thirdNodeName,fourthNodeName,BNNode,targetBN);
		
		return BNNode;
	}
	
	/**
	 * 递归树节点到对应BN节点
	 * 
	 * @param nodeName nodeName from getNodeName method according to different node types 
	 * @param node node from the tree
	 * @param BNNode the child node in the BN
 	 */
	public ExtendedNode treeNodetoBNNode(String nodeName,Node node,ExtendedNode BNNode,ExtendedBN targetBN,ExtendedBN originalBN,
			ExtendedBN generatedBN,List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException{
		
		ExtendedNode thisBNNode = null;
		//constant and minus nodes get a separate node that is not linked as a parent
		if((node instanceof ASTConstant) || nodeName.contains("minus_")){ 
			thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);		
		}
		else{
			
			//if it has no sub nodes in the tree, it is a leaf node
			if(getNumberOfSubNode(node) == 0 ){
				// A leaf that is neither a constant nor a minus node must name a node of the
				// original BN; if no such node exists, thisBNNode stays null and addParent below
				// receives null.
				if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName)!=null){//if original Node exists in the bn, and the target BN doesn't have the original Node, then copy the original node into target BN.
					if(targetBN.getExtendedNodeWithUniqueIdentifier(nodeName)==null){//null: this node is not part of the tree model
						
					//check the partitioned node to see whether it has already been converted
						if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).getFunctionMode()==2)
						{
							Boolean noNeedClonePartitionedNode = false;
							for (int m = 0;m<convertedBNNodesList.size();m++){
								ExtendedNode testPartitionedNode = (ExtendedNode)convertedBNNodesList.get(m);
								// The short name is compared with the toString of the original
								// node, so the match depends on ExtendedNode.toString returning
								// the short name.
								if(testPartitionedNode.getName().getShortDescription().toString().equals(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).toString()))
									noNeedClonePartitionedNode = true;
							}
							if(noNeedClonePartitionedNode==false){
								BNHelper.cloneNodeWithParents(targetBN,originalBN,originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
								thisBNNode = BNHelper.cloneNode(targetBN,originalBN,originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}
							else{
								thisBNNode = BNHelper.cloneNode(targetBN,originalBN,originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}
							
						}
						else{//if the node is not partitioned node, copy it from the original model
						thisBNNode = BNHelper.cloneNode(targetBN,originalBN,originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
						}

					}
					else{//the target BN has the original node, just select it
						thisBNNode = targetBN.getExtendedNodeWithUniqueIdentifier(nodeName);
					}	
				}
				 
			}
			else{//if it has sub nodes, it is an internal node we have created from the jep parse tree.
				
				// An internal node is created only once per id; a repeated sub-expression with the
				// same id reuses the existing node and gets a second parent link.
				if(targetBN.getExtendedNodeWithUniqueIdentifier(nodeName)==null){
					
					String binaryNodeName = null;
					if(nodeName.toString()!=null&&id_table.ID_TABLE_REVERSE.get(nodeName)!=null){
						binaryNodeName = id_table.ID_TABLE_REVERSE.get(nodeName).toString();
					}
					
					// A comparison or logical operator in the recovered text makes a boolean node,
					// relabelled with the original node's state names; if those names are unknown
					// it falls back to a continuous node.
					if (ComparativeFunctionChecker(binaryNodeName)){ //if the expression contains comparison symbols, a boolean node is necessary				
						if(statename1!=null){
							thisBNNode = targetBN.addBooleanNode(nodeName, nodeName);
							NameDescription name0 = new NameDescription(statename1[0],statename1[0]);
							NameDescription name1 = new NameDescription(statename1[1],statename1[1]);
							thisBNNode.getExtendedStateWithName("False").setName(name0);
							thisBNNode.getExtendedStateWithName("True").setName(name1);
							
						}
						else
							thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);		
					}
					else{ //normal continuous node should be added		

						thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);		
					}
				}
				else{
					thisBNNode = targetBN.getExtendedNodeWithUniqueIdentifier(nodeName);
				}
				}				
			// The child in the BN becomes a parent of BNNode, so arcs point from operands up
			// toward the root of the expression.
			BNNode.addParent(thisBNNode);
		}
		
		//recursively add nodes in the style of depth first search
		readExpressionNodeIntoModel(node, thisBNNode, targetBN,originalBN,generatedBN,convertedBNNodesList);		
		// Always returns null; the created node is reached through the BN, not through this return
		// value.
		return null;
	}
	

	/**
	 * Set the comparative or arithmetic function of a node with two sub nodes
	 * 
	 * @param leftNode
	 * @param rightNode
	 * @param leftNodeName
	 * @param rightNodeName
	 * @param binaryTreeNode
	 * @param BNNode
	 * @return BNNode
	 */
	public ExtendedNode setArithemeticfunction(Node leftNode, Node rightNode, String leftNodeName, String rightNodeName,Node binaryTreeNode,ExtendedNode BNNode) throws ExtendedStateNumberingException, ExtendedStateException{
		String reNameLeftNodeName = null;
		String reNameRightNodeName = null;
		// The names start as the node ids and are replaced by the literal value below when the
		// child is a stored constant, so an expression such as "x+2" is written instead of
		// "x+constant_node_0".
		reNameLeftNodeName = leftNodeName;
		reNameRightNodeName=rightNodeName;
		//replace a constant or minus node id by its value
		if(leftNode instanceof ASTConstant){
			if(isConstantNodeInContantTable(leftNodeName)){
				reNameLeftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
			
			}
		}
		else if(leftNodeName.contains("minus_")){
			if(isMinusNodeInMinusTable(leftNodeName)){
				reNameLeftNodeName = MINUS_TABLE.get(leftNodeName).toString();
			}
		}
		
		//replace a constant node id by its value
		if(rightNode instanceof ASTConstant){
			if(isConstantNodeInContantTable(rightNodeName)){
				reNameRightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
			}
		}
		
			
			// Logical and/or nodes take the comparative form, where each side is tested against
			// the second state name; all other operators are written as plain infix text.
			if (binaryTreeNode.toString().contains("&&")||binaryTreeNode.toString().contains("||")){
				 nodeArithmeticExpression=getNodeComparativeExpression(binaryTreeNode,reNameLeftNodeName,reNameRightNodeName);
						
			}
			else {
				  nodeArithmeticExpression=getNodeArithmeticExpression(binaryTreeNode,reNameLeftNodeName,reNameRightNodeName);
			}
		
		//put the nodeArithmeticExpression into the nodeExp table
		node_expression.put(BNNode.getName().getShortDescription(), nodeArithmeticExpression );
		//create parameter list and set the function of the node
		List parameters = new ArrayList();
		parameters.add(nodeArithmeticExpression);
		//check whether this node comes from a comparative operator
		String optest =  id_table.ID_TABLE_REVERSE.get(BNNode.getName().getShortDescription()).toString();
				
		// A Comparative function is used only when the operator is a comparison and the node was
		// created boolean; otherwise the cast to ContinuousEN below requires a continuous node.
		if (ComparativeFunctionChecker(optest)&&(BNNode instanceof BooleanEN)){
			ExtendedNodeFunction function = new ExtendedNodeFunction(Comparative.displayName, parameters);
			BNNode.setExpression(function);
			System.out.println("this node expression is="+BNNode.getConnNodeId()+"="+BNNode.getExpression());
		}
		else{
			((ContinuousEN)BNNode).setSimulationNode(true);
			//set up current function,e.g. Arithmetic("node1+node2")
			ExtendedNodeFunction function = new ExtendedNodeFunction(Arithmetic.displayName, parameters);
			BNNode.setExpression(function);
		}
		
		return BNNode;
	}
	

	/**
	* check the list of keywords for the ComparativeFunction for boolean nodes  
	*
	*/
	public boolean ComparativeFunctionChecker(String binaryNodeName){
		boolean flag = false;
		// Operator words produced by getNodeName; a name containing any of them as a substring
		// counts as a comparison, including the and/or words.
		String[] operators = { "_biggerer_", "_noequal_", "_lesser_","_less_","_bigger_","_equal_","_and_","_or_" };  
		for(int i = 0; i < operators.length; i++){
		// A null name is never treated as comparative.
		if ((binaryNodeName!=null)&&(binaryNodeName.contains(operators[i]))){
			flag = true;
			break;
		}
		}
	 
		return flag;
	}
	
	
	
	/**
	 * Set the statistics function of a function node of the tree, 
	 * Arithmetic and Comparative function nodes are removed from the target BN
	 * 
	 * @param binaryNodeName
	 * @param leftNode
	 * @param rightNode
	 * @param thirdNode
	 * @param fourthNode
	 * @param leftNodeName
	 * @param rightNodeName
	 * @param thirdNodeName
	 * @param fourthNodeName
	 * @param treeBNNode : the node newly created in target BN
	 * @return treeBNNode
	 */
	public ExtendedNode statisticsFunctiontoNode(String binaryNodeName,Node leftNode, Node rightNode, Node thirdNode, Node fourthNode,
			String leftNodeName,String rightNodeName, String thirdNodeName, String fourthNodeName, ExtendedNode treeBNNode,ExtendedBN targetBN)throws ExtendedBNException{
		
		// The wrapping Arithmetic and Comparative nodes are only containers from the outer call,
		// so they are removed once their children are linked.
		if(binaryNodeName.equals("Function \"Arithmetic\"")){
			targetBN.removeExtendedNode(treeBNNode);
		}
		if(binaryNodeName.equals("Function \"Comparative\"")){
			targetBN.removeExtendedNode(treeBNNode);
		}

			if(binaryNodeName.equals("Function \"Beta\"")){
				if (rightNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(rightNodeName)){
						rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
					}
				}
				if (leftNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(leftNodeName)){
						leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
					}
				}
				if (thirdNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(thirdNodeName)){
						thirdNodeName = CONSTANT_TABLE.get(thirdNodeName).toString();
					}
				}
				if (fourthNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(fourthNodeName)){
						fourthNodeName = CONSTANT_TABLE.get(fourthNodeName).toString();
					}
				}
				
	            // Beta takes four parameters; the third and fourth may be minus ids, which are
	            // replaced by their stored negative values, e.g. minus_node_0 -> "-1".
	            List parameters = new ArrayList();
	            parameters.add(leftNodeName);
	            parameters.add(rightNodeName);  
	            
	            // Assumes the third argument exists; a Beta call with fewer than four arguments
	            // leaves these names null and fails here.
	            if (thirdNodeName.contains("minus_node_")){
					thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
	            }
	            parameters.add(thirdNodeName);
	            
	            if (fourthNodeName.contains("minus_node_")){
					fourthNodeName = MINUS_TABLE.get(fourthNodeName).toString();
	            }
	            parameters.add(fourthNodeName);
	            
	            //set function for the node
	    		ExtendedNodeFunction function = new ExtendedNodeFunction(Beta.displayName, parameters);
				treeBNNode.setExpression(function);
				((ContinuousEN)treeBNNode).setSimulationNode(true);
		
				node_expression.put(treeBNNode.getName().getShortDescription(), function);
			}
			
			if(binaryNodeName.equals("Function \"Binomial\"")){
				if (rightNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(rightNodeName)){
						rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
	                }
				}
	            if (leftNode instanceof ASTConstant){
	            	if(isConstantNodeInContantTable(leftNodeName)){
	            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
	                }
				}
	            
	            List parameters = new ArrayList();
	            parameters.add(leftNodeName);
	            parameters.add(rightNodeName);  
	            //set function for the node
	    		ExtendedNodeFunction function = new ExtendedNodeFunction(Binomial.displayName, parameters);
				treeBNNode.setExpression(function);
				((ContinuousEN)treeBNNode).setSimulationNode(true);
		
				node_expression.put(treeBNNode.getName().getShortDescription(), function);
			}
			
			if(binaryNodeName.equals("Function \"max\"")){
				if (rightNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(rightNodeName)){
						rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
	                }
				}
	            if (leftNode instanceof ASTConstant){
	            	if(isConstantNodeInContantTable(leftNodeName)){
	            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
	                }
				}
	            
	            List parameters = new ArrayList();
	            // max and min become an Arithmetic expression on the same node, e.g.
	            // Arithmetic("max(a,2)").
	            String str="max"+"("+leftNodeName+","+rightNodeName+")";
	            parameters.add(str);
	            
	          //set function for the node.  e.g. Arithmetic("max(a,b)") 
	    		ExtendedNodeFunction function = new ExtendedNodeFunction(Arithmetic.displayName, parameters);
				treeBNNode.setExpression(function);
				((ContinuousEN)treeBNNode).setSimulationNode(true);
		
				node_expression.put(treeBNNode.getName().getShortDescription(), function);
			}
			
			if(binaryNodeName.equals("Function \"min\"")){
				if (rightNode instanceof ASTConstant){
					if(isConstantNodeInContantTable(rightNodeName)){
						rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
	                }
				}
	            if (leftNode instanceof ASTConstant){
	            	if(isConstantNodeInContantTable(leftNodeName)){
	            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
	                }
				}
	            
	            List parameters = new ArrayList();
	            String str="min"+"("+leftNodeName+","+rightNodeName+")";
	            parameters.add(str);
	            
	          //set function for the node.  e.g. Arithmetic("min(a,b)") 
	    		ExtendedNodeFunction function = new ExtendedNodeFunction(Arithmetic.displayName, parameters);
				treeBNNode.setExpression(function);
				((ContinuousEN)treeBNNode).setSimulationNode(true);
		
				node_expression.put(treeBNNode.getName().getShortDescription(), function);
			}
			
		if (binaryNodeName.equals("Function \"ChiSquared\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
	  		
	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);

	  		((ContinuousEN)treeBNrootNode).setSimulationNode(true);
      
			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(ChiSquared.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if (binaryNodeName.equals("Function \"Gamma\"")){
			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Gamma.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if (binaryNodeName.equals("Function \"Exponential\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
	  		
	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);

			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(Exponential.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"ExtremeValue\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
	  		
	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);

			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(ExtremeValue.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Geometric\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();

	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
	  		
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(Geometric.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Hypergeometric\"")){

			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            if (thirdNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(thirdNodeName)){
            		thirdNodeName = CONSTANT_TABLE.get(thirdNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            parameters.add(thirdNodeName);  
			ExtendedNodeFunction function = new ExtendedNodeFunction(Hypergeometric.displayName, parameters);
	
			//set function for the node.  
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Logistic\"")){
			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Logistic.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"LogNormal\"")){
			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(LogNormal.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"NegativeBinomial\"")){
			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(NegativeBinomial.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Normal\"")){

			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Normal.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Poisson\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
	  		
	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(Poisson.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);

			targetBN.removeExtendedNode(treeBNNode);

			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Student\"")){
    		//get result from parent node
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
	  		String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
	  		
	  		//get expression for root node
	  		String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
		
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
				
			ExtendedNodeFunction function = new ExtendedNodeFunction(Student.displayName, parameters);
	
			//set function for the parent node and remove this node
			treeBNrootNode.setExpression(function);

			targetBN.removeExtendedNode(treeBNNode);
			
			//add function into node expression hash map
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"TNormal\"")){

			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            if (thirdNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(thirdNodeName)){
            		thirdNodeName = CONSTANT_TABLE.get(thirdNodeName).toString();
                }
			}
            if (fourthNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(fourthNodeName)){
            		fourthNodeName = CONSTANT_TABLE.get(fourthNodeName).toString();
                }
			}
      
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);

            // TNormal follows the same four-parameter pattern as Beta, so it also needs a third
            // and fourth argument.
            if (thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
            }
            parameters.add(thirdNodeName);
            
            if (fourthNodeName.contains("minus_node_")){
				fourthNodeName = MINUS_TABLE.get(fourthNodeName).toString();
            }
            parameters.add(fourthNodeName);
            
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(TNormal.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Uniform\"")){

			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Uniform.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Triangle\"")){

			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            if (thirdNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(thirdNodeName)){
            		thirdNodeName = CONSTANT_TABLE.get(thirdNodeName).toString();
                }
			}

            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);

            // Triangle needs three arguments; only the third is checked for a minus id.
            if (thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
            }
            parameters.add(thirdNodeName);
            
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Triangle.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}
		if (binaryNodeName.equals("Function \"Weibull\"")){
			
			if (rightNode instanceof ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName = CONSTANT_TABLE.get(rightNodeName).toString();
                }
			}
            if (leftNode instanceof ASTConstant){
            	if(isConstantNodeInContantTable(leftNodeName)){
            		leftNodeName = CONSTANT_TABLE.get(leftNodeName).toString();
                }
			}
            
            List parameters = new ArrayList();
            parameters.add(leftNodeName);
            parameters.add(rightNodeName);  
            //set function for the node
    		ExtendedNodeFunction function = new ExtendedNodeFunction(Weibull.displayName, parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
	
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
    	}

		return  treeBNNode;
	}



	
	/**
	 * Returns the number of subnodes below the node. 
	 * 
	 * @param node
	 * @return number
	 */
	public int getNumberOfSubNode(Node node){
		
		// Returns -1 for a null node and also for a node with more than four children, so callers
		// testing "> 0" treat both cases as having no children.
		int number = -1;
		
		if (node != null){
			if(node.jjtGetNumChildren() == 0 ){
				number = 0;
			}
			else if(node.jjtGetNumChildren() == 1 ){
				number = 1;
			}
			else if(node.jjtGetNumChildren() == 2 ){
				number = 2;
			}
			else if(node.jjtGetNumChildren() == 3 ){
				number = 3;
			}
			else if(node.jjtGetNumChildren() == 4 ){
				number = 4;
			}
		}
		return number;
	}
	
	/**
	 * Returns the left subnode of the node. 
	 * 
	 * @param node
	 * @return node
	 */
	public Node getLeftSubNode(Node node){
		
		if (node != null){
			return node.jjtGetChild(0);
		}
		return null;
	}
	
	/**
	 * Returns the right subnode of the node. 
	 * 
	 * @param node
	 * @return node
	 */
	public Node getRightSubNode(Node node){
		
		if (node != null){
			return node.jjtGetChild(1);
		}
		return null;
	}
	
	
	/**
	 * Returns the third subnode of the node. 
	 * 
	 * @param node
	 * @return node
	 */
	public Node getThirdSubNode(Node node){
		
		if (node != null){
			return node.jjtGetChild(2);
		}
		return null;
	}
	
	public Node getFourthSubNode(Node node){
		
		if (node != null){
			return node.jjtGetChild(3);
		}
		return null;
	}
	
	/**
	 * Recursively returns the unique name of the parsed node
	 * @param node
	 * @return String
	 */
	
	public String getNodeName(Node node){
		
		String nodeName = null;
		String operatorName = null;
		String constantNodeValue = null;
		
		if( node != null ){
			// Only function nodes with three or four children get a name; any other node with that
			// many children is left with a null name.
			if( node.jjtGetNumChildren() == 4 ){
				if(getJEPNodeType(node) == FUNTYPE){
					nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) 
					+ "," + getNodeName(node.jjtGetChild(1)) 
					+ "," + getNodeName(node.jjtGetChild(2)) 
					+ "," + getNodeName(node.jjtGetChild(3)) 
					+ ")";		
				}
			}
			else if( node.jjtGetNumChildren() == 3 ){
				if(getJEPNodeType(node) == FUNTYPE){
					nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) 
					+ "," + getNodeName(node.jjtGetChild(1)) 
					+ "," + getNodeName(node.jjtGetChild(2)) + ")";		
				}
			}
			else if( node.jjtGetNumChildren() == 2 ){
				if(getJEPNodeType(node) == FUNTYPE){
					nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) 
					+ "," + getNodeName(node.jjtGetChild(1)) + ")";		
				}
				else{
					operatorName = ((ASTOpNode)node).getName();
					// These tests compare with == rather than equals, so they only match when the
					// parser returns the same String instance as the literal; any other operator
					// text stays in the name unchanged.
					if (operatorName == "+"){
						operatorName = "_plus_";
					}
					else if(operatorName == "-"){
						operatorName = "_minus_";
					}
					else if(operatorName == "*"){
						operatorName = "_multi_";
					}
					else if(operatorName == "/"){
						operatorName = "_div_";
					}
					else if(operatorName == "^"){
						operatorName = "_power_";
					}
					else if(operatorName == ">"){
						operatorName = "_bigger_";
					}
					else if(operatorName == ">="){
						operatorName = "_biggerer_";
					}
					else if(operatorName == "=="){
						operatorName = "_equal_";
					}
					else if(operatorName == "!="){
						operatorName = "_noequal_";
					}
					
					else if(operatorName == "<="){
						operatorName = "_less_";
					}
				
					else if(operatorName == "<"){
						operatorName = "_lesser_";
					}
					else if(operatorName == "&&"){
						operatorName = "_and_";
					}
					else if(operatorName == "||"){
						operatorName = "_or_";
					}
					else if(operatorName == "~"){
						operatorName = "_Y_";
					}
					else if(operatorName == "@"){
						operatorName = "_Z_";
					}
					// Builds a name such as "a_plus_b" from the children's names; the operator
					// word is what ComparativeFunctionChecker later searches for to decide whether
					// a boolean node is needed.
					nodeName = getNodeName(node.jjtGetChild(0)) + operatorName + getNodeName(node.jjtGetChild(1));
				}
				
				//add the nodeNames of the processed nodes to the id_table
				nodeName = id_table.addNodeIDToIDTable(nodeName, true);
				
			}
			else if( node.jjtGetNumChildren() == 1 ){
				if(getJEPNodeType(node) == FUNTYPE){
					nodeName = ((ASTFunNode)node).getName() + "(" + getNodeName(node.jjtGetChild(0)) + ")";
					nodeName = id_table.addNodeIDToIDTable(nodeName, true);
					
				}
				else{
					nodeName = ((ASTOpNode)node).getName() + getNodeName(node.jjtGetChild(0));
					// A unary minus applied to a constant is folded into a minus node whose value
					// is the negated constant, e.g. "-3" stored as minus_node_0 -> "-3"; a unary
					// minus on anything else only gets the "UMinus" prefix.
					if(((ASTOpNode)node).getName().equals("UMinus") ){		
						//if constant node is not in constant node table
						if(CONSTANT_TABLE.get(getNodeName(node.jjtGetChild(0)).toString())==null){			
							nodeName = "UMinus" + getNodeName(node.jjtGetChild(0)).toString();
						}
						else{
							//get node value
							nodeName ="-"+ CONSTANT_TABLE.get(getNodeName(node.jjtGetChild(0)).toString());
							constantNodeValue = nodeName;
							// assign the node id to it
							nodeName = this.assignMinusNodeID();
							//put it into the minus table
							MINUS_TABLE.put(nodeName, constantNodeValue);
						}
							
					}
				}
				
			}
			else if( node.jjtGetNumChildren() == 0 ){
				if(getJEPNodeType(node) == VARTYPE){
					nodeName = ((ASTVarNode)node).getName();
					// Variable names go into the id table unflagged, unlike generated operator and
					// function names, so the name of an existing model node is kept.
					nodeName = id_table.addNodeIDToIDTable(nodeName, false);
				}
				else{
					//get node value
					constantNodeValue = ((ASTConstant)node).getValue().toString();
					// assign the node id to it
					nodeName = this.assignConstantNodeID();
					//put it into the constant table
					CONSTANT_TABLE.put(nodeName, constantNodeValue);
				}
			}
		}
		
		return nodeName;
	}	
	
	/**
	 * get node type from JEP node. 
	 * @param node
	 * @return int: return a type constant according to node categoary
	 */
	public int getJEPNodeType(Node node){
		
		int nodeType = UNKNOWN;
		
		if( node instanceof ASTOpNode ){
			nodeType = OPTYPE;
		}
		else if( node instanceof ASTFunNode ){
			nodeType = FUNTYPE;
		}
		else if( node instanceof ASTVarNode ){
			nodeType = VARTYPE;
		}
		else if( node instanceof ASTConstant ){
			nodeType = CONSTANTTYPE;
			
		}
		
		return nodeType;
	}
	
	/**
	 * assign incremental id to current constant node and return 
	 * constant node id
	 */
	 public String assignConstantNodeID(){
		
		 return CONSTANTID_PREFIX + CONSTANT_INIT_ID++;
	}

	 
	 /**
	  * check if constant node is in constant node table	           
	  * @param nodeName node id
	   */
	public boolean isConstantNodeInContantTable(String nodeName){
		
		return CONSTANT_TABLE.containsKey(nodeName)?true:false;
	}
	
	/**
	 * assign incremental id to current minus node and return 
	 * node id
	 */
	 public String assignMinusNodeID(){
		
		 return MINUSID_PREFIX + MINUS_INIT_ID++;
	}

	 
	 /**
	  * check if minus node is in minus node table	           
	  * @param nodeName node id
	   */
	public boolean isMinusNodeInMinusTable(String nodeName){
		
		return MINUS_TABLE.containsKey(nodeName)?true:false;
	}
	
	/**
	 * @return the table of node names with their expressions
	 */
	public HashMap getNodeNamewithExpressionTable(){
		
		return node_expression;
	}
	
	/**
	 * check if node name is in the constant table	           
	 * @param nodeName node id
	 * @return if is in the constant table, return true,otherwise return false
	 */
	public boolean isNodeInNodeExpTable(String nodeName){
		
		return CONSTANT_TABLE.containsKey(nodeName)?true:false;
	}
	
		
	
	/**
	 * get the expression that can be used in building arithmetic node,
	 * the expression is in the format of leftNodeId and rightNodeId.
	 * @param node tree node (root node for the objects of leftNode and rightNode)
	 * @param leftNodeId left node name
	 * @param rightNodeId right node name
	 */
	public String getNodeArithmeticExpression(Node node,String leftNodeId,String rightNodeId){
		
		String nodeArithmeticExpression = null;
	
	//a right side naming a state is written as a quoted state name
	if ((statename1!=null)&&(rightNodeId.contains(statename1[1]))) {
			rightNodeId=StrReplace(rightNodeId,statename1[1],"\""+statename1[1]+"\"");
			nodeArithmeticExpression=leftNodeId+((ASTFunNode)node).getName()+"\""+statename1[1]+"\"";
		}
		
		else if ((statename1!=null)&&(rightNodeId.contains(statename1[0]))) {
			rightNodeId=StrReplace(rightNodeId,statename1[0],"\""+statename1[0]+"\"");
			nodeArithmeticExpression=leftNodeId+((ASTFunNode)node).getName()+"\""+statename1[0]+"\"";
		}
		else {
		 nodeArithmeticExpression=leftNodeId+((ASTFunNode)node).getName()+rightNodeId;
		}
		
		return nodeArithmeticExpression;
	}
	
	/**
	 * get the expression that can be used in building Comparative node,
	 * the expression is in the format of leftNodeId and rightNodeId.
	 * @param node tree node (root node for the objects of leftNode and rightNode)
	 * @param leftNodeId left node name
	 * @param rightNodeId right node name
	 */
	public String getNodeComparativeExpression(Node node,String leftNodeId,String rightNodeId){
		
		String nodeComparativeExpression = null;
		
		
		String TFidtest =null;
		TFidtest=	(String)rightbooleanTF.get(rightNodeId);
		
		ExtendedBN OpBN =  treeModel.getExtendedBNAtIndex(0);
		OpBN.getExtendedNodeWithUniqueIdentifier(rightNodeId);
		
			// Both sides are compared with the second state name and joined by the operator, e.g.
			// a=="True"&&b=="True"; the TFidtest lookup and the node lookup above do not affect
			// the result.
			nodeComparativeExpression = leftNodeId+"=="+"\""+statename1[1]+"\""+((ASTFunNode)node).getName()+rightNodeId+"=="+"\""+statename1[1]+"\"";
		
		return nodeComparativeExpression;
	}


	/**
	 * Returns the text between the first "(" and the last ")", e.g. "Normal(a,b)" -> "a,b". If
	 * either bracket is missing, the indexes are wrong and subSequence throws.
	 */
	public String getExpressionforStatisticDistribution(String nodeFunction){
		String nodeExp=null;
		int bracketPos = nodeFunction.indexOf("(");
		int lastBrackPos = nodeFunction.lastIndexOf(")");
		nodeExp = (String) nodeFunction.subSequence(bracketPos+1, lastBrackPos);
		
		return nodeExp;
	}
	
	/**
	 * Variables are replaced with their default values in reverse list order; a variable name
	 * that is part of another name is left alone.
	 */
	private String convertconstantexpression(ExtendedNode currentnode, String expression) {
		//replace the expression variables by their default values
		currentnode.getCurrentNodeFunction();
		VariableList vl = currentnode.getExpressionVariables();
		if(vl.size()!=0){
		for(int i=vl.size()-1;i>=0;i--){
			Variable v = (Variable) vl.getVariables().get(i);
			if(expression.contains(v.getName())){
				
			
			expression = expression.replaceAll("(?<!\\w)" + java.util.regex.Pattern.quote(v.getName()) + "(?!\\w)",
					java.util.regex.Matcher.quoteReplacement(String.valueOf(v.getDefaultValue())));		
		}
		}
		}		
		return expression;
	}
	
	
	/**
	 * Replaces every occurrence of rFix in rStr with rRep, scanning left to right and resuming
	 * after each inserted text so that a replacement containing rFix is not replaced again.
	 * Example: StrReplace("a,b,c", ",", "+") gives "a+b+c". An empty rFix never advances the
	 * search, so the loop does not end; callers must pass a non-empty search string.
	 */
	public static String StrReplace(String rStr, String rFix, String rRep) {
		int l = 0;
		String gRtnStr = rStr;
		while (true) {
			l = rStr.indexOf(rFix, l);
			// Returns once no further match remains at or after the current position; the input is
			// returned unchanged when rFix never occurs.
			if (l == -1) { return (gRtnStr.substring(0, gRtnStr.length()));}
			gRtnStr = rStr.substring(0, l) + rRep + rStr.substring(l + rFix.length());
			// Skips past the inserted text so the next search starts after it; without this,
			// replacing "if" with text that contains "if" would loop forever.
			l += rRep.length();
			rStr = gRtnStr;
		}
	}
	
	public String maxminstatsexpconverter( ExtendedNodeFunction partionfunc,String expression){
		
	   int listsize=maxminstatsList.size();
	   int maxminlistnumber=0;
	   for(int cy=0;cy<listsize ;cy++){
	   
		   // Chooses the registered name that is the function's own name, so a name that merely
		   // occurs inside another (Normal in TNormal) is not taken.
		   if(partionfunc.getName().equals((String)maxminstatsList.get(cy))){
	    maxminlistnumber=cy;
	    	}
	   }
	   if(expression.contains((String)maxminstatsList.get(maxminlistnumber))&&(expression.contains("max")||expression.contains("min"))){
		ExtendedNodeFunction expf = (ExtendedNodeFunction)partionfunc;
		List parames = expf.getParameters();
		String firstParam = (String) parames.get(0);
		//第一个参数进行处理
		String[] strlist = firstParam.split(",");
		int strlen = strlist.length;
		String newstr = new String();
		for(int z=0;z<strlen;z++){
			String strtmp = (String)strlist[z];
			if(strtmp.contains("max")||strtmp.contains("min")){				
				// Uses the last "(" of each comma-separated piece and wraps the text from it
				// onward in an extra pair of brackets before MinMaxParser runs. A piece without
				// "(" makes cc -1 and substring fails.
				int cc = strtmp.lastIndexOf("(");
				String st1 = strtmp.substring(0,cc);
				String st2 = strtmp.substring(cc,strtmp.length());
				strtmp = st1+"("+st2+")";
				}
			else{
				strtmp = "("+strtmp+")";
			}
			newstr=newstr+strtmp+",";
		}
		firstParam = newstr.substring(0,newstr.length()-1);
		MinMaxParser  minmaxparser = new MinMaxParser();
		String filtexpr0 = minmaxparser.parseRecursive(firstParam);	       		

		if(parames.size()>=2){
		//第二个参数进行处理
			String p1 = (String) parames.get(1);
			strlist = p1.split(",");
			strlen = strlist.length;
			newstr = new String();
			for(int z=0;z<strlen;z++){
				String strtmp = (String)strlist[z];
				if(strtmp.contains("max")||strtmp.contains("min")){				
					int cc = strtmp.lastIndexOf("(");
					String st1 = strtmp.substring(0,cc);
					String st2 = strtmp.substring(cc,strtmp.length());
					strtmp = st1+"("+st2+")";
					}
				else{
					strtmp = "("+strtmp+")";
				}
				newstr=newstr+strtmp+",";
			}
			p1 = newstr.substring(0,newstr.length()-1);

			minmaxparser = new MinMaxParser(); 
			String filtexpr1 = minmaxparser.parseRecursive(p1);
			expression=(String)maxminstatsList.get(maxminlistnumber)+"("+filtexpr0+","+filtexpr1+")";
			

			//如果存在第三、第四个参数
			if(parames.size()==3){
				expression=expression.substring(0,expression.length()-1)+","+parames.get(2).toString()+")";
			}
			else if(parames.size()==4){
				expression=expression.substring(0,expression.length()-1)+","+parames.get(2).toString()+","+parames.get(3)+")";
			}
			
		}else if(parames.size()==1){
			expression=(String)maxminstatsList.get(maxminlistnumber)+"("+filtexpr0+")";
		}
	   }
	   return expression;
	}


	/**
	 * Rewrites the max/min terms of an Arithmetic expression
	 * @param expression
	 * @return the rewritten expression
	 */
	public String maxminArithmeticconverter(String expression){
		if(expression.contains("Arithmetic")&&(expression.contains("max")||expression.contains("min"))){
			// Removes every "Arithmetic(" and one trailing character, which is assumed to be the
			// closing bracket.
			expression = StrReplace(expression, "Arithmetic(", "");
			expression = expression.substring(0,expression.length()-1);
			String[] strlist = expression.split(",");
			int strlen = strlist.length;
			String newstr = new String();
			for(int z=0;z<strlen;z++){
				String strtmp = (String)strlist[z];
				if(strtmp.contains("max")||strtmp.contains("min")){				
					int cc = strtmp.lastIndexOf("(");
					String st1 = strtmp.substring(0,cc);
					String st2 = strtmp.substring(cc,strtmp.length());
					strtmp = st1+"("+st2+")";
					}
				else{
					strtmp = "("+strtmp+")";
				}
				newstr=newstr+strtmp+",";
			}
			expression = newstr.substring(0,newstr.length()-1);
			MinMaxParser  minmaxparser = new MinMaxParser();
			expression = "(Arithmetic"+minmaxparser.parseRecursive(expression)+")";
		}

		return expression;
	}

	
	
}
