/*
 * Turns one node's function expression into a small Bayesian network in which each operator and
 * nested call of the expression becomes a node of its own. nodeToTreeModel is the entry point. It
 * lifts any truncation window and hands the function to equationToTreeModel, which rewrites the
 * text, parses it with Jep and starts the recursive walk. In that walk readExpressionNodeIntoModel
 * and treeNodetoBNNode add one network node per subexpression, each as a parent of the node that
 * encloses it, while getNodeName builds each subexpression's textual id. setArithemeticfunction
 * and statisticsFunctiontoNode then give each node its function. The instance keeps state between
 * calls: the constant and minus tables and counters, node_expression, rightbooleanTF and
 * statename1.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.EmptyOperatorTable;
import com.singularsys.jep.Jep;
import com.singularsys.jep.JepComponent;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable2;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.StandardConfigurableParser;
import com.singularsys.jep.functions.Add;
import com.singularsys.jep.functions.Power;
import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTOpNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import uk.co.weltevik.minerva.util.Logger;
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
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Compound;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.DecisionUniform;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Indicator;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.IntCont;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Internal_IntContDiscretePoint;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.LogicGate;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Product;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Val;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.XOr;

/**
 * Each conversion reads and writes the instance fields below, so a call on one instance depends on
 * the tables and state names that earlier calls left behind.
 */
public class ExpressionToBNGraph {
   

	/**
	 * These are the codes returned by getJEPNodeType. UNKNOWN covers any parse node that is none
	 * of the four Jep AST classes tested there.
	 */
	public static int UNKNOWN=0;
	public static int OPTYPE=1;	
	public static int FUNTYPE=2;	
	public static int VARTYPE=3;
	public static int CONSTANTTYPE=4;
	
	/**
	 * Turns the names that getNodeName builds into the ids used as node names. Its
	 * ID_TABLE_REVERSE side is looked up with a node id, and the value found is searched for the
	 * operator tokens that getNodeName inserts.
	 */
	BNIDTable id_table = new BNIDTable();
	
	/**
	 * Maps a short node name to its expression. The root's entry holds the text inside its
	 * function's outer brackets. Tree nodes get either the expression string or, from
	 * statisticsFunctiontoNode, the ExtendedNodeFunction object itself, so the values are of mixed
	 * types.
	 */
	public HashMap node_expression = new HashMap() ;
	
	/**
	 * Maps a constant id (constant_node_0, constant_node_1, and so on) to the text of the Jep
	 * constant's value. getNodeName fills it, and it is read wherever a constant operand must be
	 * written back as its literal value.
	 */
	public HashMap CONSTANT_TABLE = new HashMap();	
	public String  CONSTANTID_PREFIX = "constant_node_";
	/**
	 * Next suffix for assignConstantNodeID. It is never reset, so ids keep rising across
	 * conversions on one instance.
	 */
	int CONSTANT_INIT_ID = 0;
	
	/**
	 * Maps a minus id to a negative literal, which is "-" followed by the constant's text.
	 * getNodeName fills it when it meets a unary minus applied to a constant.
	 */
	public  HashMap MINUS_TABLE = new HashMap();
	public String MINUSID_PREFIX = "minus_node_";
	int MINUS_INIT_ID = 0;
	
	/**
	 * Holds the short state names of the Comparative node being converted, and is null for other
	 * nodes. Code that follows reads index 0 as the "False" state and index 1 as the "True" state.
	 */
	String[] statename1 = null;
	String[] statename2 = null;
	String[] statename3= null;

	/**
	 * Holds the last expression built by setArithemeticfunction and is overwritten at every
	 * two-operand node.
	 */
	String nodeArithmeticExpression = null;
	
	/**
	 * The model that equationToTreeModel creates for the current conversion.
	 * getNodeComparativeExpression reads its first network, so this field must be set before the
	 * tree walk starts.
	 */
	Model treeModel ;
	/**
	 * The Jep parser configured in the constructor and reused for every expression this instance
	 * converts.
	 */
	public Jep  parser;
	

	
	public boolean superflag =false;
	/**
	 * Maps a left operand's text, with quotes and the Variable: prefix removed, to the right
	 * constant's text. An entry is recorded when the right side of a binary node is a constant
	 * that names one of the Comparative states.
	 */
	public HashMap rightbooleanTF = new HashMap();
	
	/**
	 * Names of the node-level functions whose outer call equationToTreeModel strips and rebuilds.
	 * Order matters: index 0, Arithmetic, is the fallback used when the function's name is not in
	 * the list.
	 */
	List maxminstatsList = new ArrayList();
	
	 /**
	  * Builds the Jep parser with the configurable grammar, two extra operators and every function
	  * that expressions may use, and fills maxminstatsList in the same pass.
	  */
	 public ExpressionToBNGraph(){
	    	
		 JepComponent jeptest = new StandardConfigurableParser();
		 parser =new Jep(jeptest);
    	parser.setComponent(new StandardConfigurableParser());
    	
    	// ~ and @ are two-operand operators, and both evaluate as Add. equationToTreeModel splits
    	// MinMaxParser output on them, and getNodeName names their nodes with _Y_ and _Z_.
    	Operator op = new Operator("_Y_","~",new Add(),2);
    	((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {},op);
    	
    	 op = new Operator("_Z_","@",new Add(),2);
		 ((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {},op);
  	 	
		 // Rebuilds the parser's components after the operator table changed, so that parsing
		 // recognises the two added operators.
		 parser.reinitializeComponents();

	        // Each node-level function is registered with the parser and appended to
	        // maxminstatsList. BetaPert reuses BetaFunction for evaluation;
	        // statisticsFunctiontoNode matches it by its own name.
	        parser.addFunction("Arithmetic",new ArithmeticFunction());
	        maxminstatsList.add("Arithmetic");
	        parser.addFunction("Beta",new BetaFunction());
	        maxminstatsList.add("Beta");
	        parser.addFunction("BetaPert",new BetaFunction());
	        maxminstatsList.add("BetaPert");
	        parser.addFunction("Binomial",new BinomialFunction());
	        maxminstatsList.add("Binomial");
	        parser.addFunction("ChiSquared",new ChiSquaredFunction());
	        maxminstatsList.add("ChiSquared");
	        parser.addFunction("Exponential",new ExponentialFunction());
	        maxminstatsList.add("Exponential");
	        parser.addFunction("ExtremeValue",new ExtremeValueFunction());
	        maxminstatsList.add("ExtremeValue");
	        parser.addFunction("Geometric",new GeometricFunction());
	        maxminstatsList.add("Geometric");
	        parser.addFunction("Hypergeometric",new HypergeometricFunction());
	        maxminstatsList.add("Hypergeometric");
	        parser.addFunction("Logistic",new LogisticFunction());
	        maxminstatsList.add("Logistic");
	        parser.addFunction("LogNormal",new LogNormalFunction());
	        maxminstatsList.add("LogNormal");
	        parser.addFunction("NegativeBinomial",new NegativeBinomialFunction());
	        maxminstatsList.add("NegativeBinomial");
	        parser.addFunction("TNormal",new TNormalFunction());
	        maxminstatsList.add("TNormal");
	        parser.addFunction("Normal",new NormalFunction());
	        maxminstatsList.add("Normal");
	        parser.addFunction("Gamma",new GammaFunction());
	        maxminstatsList.add("Gamma");
	        parser.addFunction("Poisson",new PoissonFunction());
	        maxminstatsList.add("Poisson");
	        parser.addFunction("Student",new StudentFunction());
	        maxminstatsList.add("Student");
	        parser.addFunction("Triangle",new TriangleFunction());
	        maxminstatsList.add("Triangle");
	        parser.addFunction("Uniform",new UniformFunction());
	        maxminstatsList.add("Uniform");
	        parser.addFunction("Weibull",new WeibullFunction());
	        maxminstatsList.add("Weibull");
	        // Comparative is listed last. equationToTreeModel and the tree walk treat it
	        // specially, building Boolean nodes named with the captured state labels.
	        parser.addFunction("Comparative",new ComparativeFunction());
	        maxminstatsList.add("Comparative");
	        
	        // max and min are not in maxminstatsList. A two-argument call is written into an
	        // Arithmetic expression such as max(a,b), and statisticsFunctiontoNode writes the same
	        // form again.
	        parser.addFunction("max",new Max());
	        parser.addFunction("min",new Min());

	        //boolean arthemetic
	        

	    	parser.addFunction("and", new LogicGate(LogicGate.Op.AND));
	    	parser.addFunction("or", new LogicGate(LogicGate.Op.OR));
	    	parser.addFunction("not", new LogicGate(LogicGate.Op.NOT));
	    	parser.addFunction("nand", new LogicGate(LogicGate.Op.NAND));
	    	parser.addFunction("nor", new LogicGate(LogicGate.Op.NOR));
	    	parser.addFunction("xnor", new LogicGate(LogicGate.Op.XNOR));

	    	// The logic, weighting and decision functions are not listed either. A one-argument
	    	// call on a continuous node becomes an Arithmetic expression in
	    	// readExpressionNodeIntoModel, and a two-argument call becomes name(l,r) in
	    	// setArithemeticfunction. A call with three or four arguments gets no function from
	    	// either method.
	    	parser.addFunction("xor", new XOr());
	    	parser.addFunction("mfromn", new MFromN());
	    	
	    	
	    	parser.addFunction("noisyor", new NoisyOr());
	    	parser.addFunction("noisyand", new NoisyAnd());
	    		
	    	parser.addFunction("Indicator", new Indicator());
	    	parser.addFunction("val", new Val());
	    	parser.addFunction("wmin", new WMin());
	    	parser.addFunction("wmax", new WMax());
	    	parser.addFunction("wmean", new WMean());
	    	parser.addFunction("mixminmax", new MixMinMax());
	    	parser.addFunction("intcont", new IntCont());
	    	parser.addFunction("internal_int_contDiscretePoint", new Internal_IntContDiscretePoint());
	    	
	    	
	    	parser.addFunction("DecisionUniform", new DecisionUniform());
	    	parser.addFunction("product", new Product());
	    	parser.addFunction("compound", new Compound());
    }

	 
	 /**
	  * Converts originalNode's function partitionfunc into a tree network and returns it;
	  * currentExpression is the function's text and is rebuilt here when a window is lifted. The
	  * network's first node becomes the converted root, taking the original's name and id when the
	  * original has a function. Throws IllegalStateException when a lifted window cannot be put
	  * back, and ParseException for text Jep cannot parse.
	  */
	 public ExtendedBN nodeToTreeModel(ExtendedNodeFunction partitionfunc, String currentExpression, ExtendedNode originalNode,
			 ExtendedBN originalBN, ExtendedBN generatedBN, List convertedBNNodesList) throws ParseException, ModelException, FileHandlingException, ExtendedBNException, PropagationException, PropagationTerminatedException, CoreBNException {
			
			
			ExtendedBN treeBN = null; 
			
			// The Comparative state names are captured for every Comparative node, since its
			// Boolean root is named with them; other nodes get none. The cast assumes such a
			// node is a BooleanEN.
			statename1 = null;
			if(originalNode.containsFunctionOfType("Comparative")){
					BooleanEN ben =(BooleanEN) originalNode;
					statename1 = ben.getExtendedStateShortNames();
					
			}
			
			// Lift the truncation window (the last two parameters) off the function handed to the
			// parser; it is put back on the rebuilt tree afterwards.
			ExtendedNodeFunction functionForTree = partitionfunc;
			String[] liftedWindow = liftTruncationWindow(partitionfunc);
			if(liftedWindow != null) {
				// Keeps all parameters but the last two, copied into a new list. For example,
				// Normal(m, v, 0, 10) becomes Normal(m, v) and liftedWindow is {0, 10} as text.
				java.util.List trimmedParameters = new ArrayList(partitionfunc.getParameters().subList(0, partitionfunc.getParameters().size() - 2));	
				functionForTree = new ExtendedNodeFunction(partitionfunc.getName(), trimmedParameters);		
				// currentExpression is replaced by the trimmed function's text, so the window
				// bounds are not part of what gets parsed.
				currentExpression = functionForTree.toString();
			}
			
			// Building the tree also fills the constant, minus and expression tables that the
			// steps below read.
			treeBN = equationToTreeModel(functionForTree, originalNode, currentExpression, generatedBN, originalBN, convertedBNNodesList);
			

			   // Remove a generated node that has neither children nor a function
			  	
			   ExtendedNode enToRemove = null;
			    // Only the first qualifying node is removed, because of the break. A node
			    // qualifies when its connection id contains new_node_, it has no children and it
			    // carries no function.
			    for (ExtendedNode en: (List<ExtendedNode>) treeBN.getExtendedNodes()){
			    	if(en.getConnNodeId().contains("new_node_")){
			       		ExtendedNodeFunction enf =en.getCurrentNodeFunction();	       		
			       		if(treeBN.getChildNodes(en).isEmpty()){
				       		if(enf==null){
				       			enToRemove = en;
				       			break;
				       		}      			
			       		}
			    	}
			    }
		    	if(enToRemove != null){
		    		treeBN.removeExtendedNode(enToRemove);
		       	}
		    	
			// The first node in the network's node list is taken as the converted root. It must
			// carry a function, since its function's text is read next.
			ExtendedNode convertedBNNode = (ExtendedNode) treeBN.getExtendedNodes().get(0);
			String convertedBNNodeFunction = convertedBNNode.getCurrentNodeFunction().toString();
			
			 // For a root function whose text is Normal(a,b), rootExp is a,b: the part between the
			 // first ( and the last ).
			 String rootExp = getExpressionforStatisticDistribution(convertedBNNodeFunction);

			 node_expression.put(originalNode.getName().getShortDescription().toString(), rootExp);
			 

			 // The core node is looked up by the tree node's current short name, so this lookup
			 // has to come before the renaming below.
			 CoreBNNode convertedCoreBNNode = convertedBNNode.getConnBn().getNodeWithName(convertedBNNode.getName().getShortDescription());
			 
			 // When the original node has a function, the root takes over the original's alt id,
			 // name and connection id in both the core and extended network.
			 if(originalNode.getCurrentNodeFunction() != null ){
					convertedCoreBNNode.setAltId(originalNode.getConnNodeId());
					convertedCoreBNNode.setName(originalNode.getName().getShortDescription());
					
					convertedBNNode.setName(originalNode.getName());
					convertedBNNode.setConnNodeId(originalNode.getConnNodeId());
				}
				else{
					// Otherwise the root keeps its own name, and that name also becomes its
					// connection id and its core node's alt id.
					convertedBNNode.setConnNodeId(convertedBNNode.getName().getShortDescription().toString());
					convertedCoreBNNode.setAltId(convertedBNNode.getConnNodeId());
				}
				
			 	// The root carries the original node's expression variable list.
			 	convertedBNNode.setExpressionVariables(originalNode.getExpressionVariables());
			 	
			 	// Restoring only after the identity copy means restoreTruncationWindow sees the
			 	// root under the original's name. The window is appended only when the root, or
			 	// another node in the tree, carries the original's function with the expected
			 	// arity.
			 	if(liftedWindow != null) {
			 		restoreTruncationWindow(treeBN, convertedBNNode, originalNode,
			 				liftedWindow[0], liftedWindow[1]);
			 	}

				  // Only generated nodes (connection id containing new_node_) and the root are
				  // scanned. Each must carry a function, since its parameters are read.
				  for(ExtendedNode en : (List<ExtendedNode>) treeBN.getExtendedNodes()){
					  if(en.getConnNodeId().contains("new_node_") || en.getConnNodeId().equals(convertedBNNode.getConnNodeId())){
				       		ExtendedNodeFunction func = en.getCurrentNodeFunction();
				       		List vars = func.getParameters();
				       		
				       		for (int f=0; f< vars.size(); f++){
				       			String express= vars.get(f).toString() ;
				
					       		if(express.contains("minus_node_")){
					       			String[] temp = express.split("minus_node_");	
					       			
					       				// Example: the parameter x*minus_node_3+y splits into x*
					       				// and 3+y; removing everything from the first non-digit
					       				// leaves 3, which gives minus_node_3. Only the last minus
					       				// id in each parameter is linked.
					       				String nodename = "minus_node_" + temp[temp.length-1].replaceAll("\\D.*", "");
					       			
					       				 ExtendedNode parent = treeBN.getExtendedNodeWithName(nodename);
					       				// A minus id that has no node in the tree is skipped. When
					       				// the node exists, it becomes a parent of en, and its own
					       				// function becomes Arithmetic whose single parameter is
					       				// the negative literal stored in MINUS_TABLE.
					       				if(parent != null ){
								       		en.addParent(parent);    
								       		
								       		List paramsresults = new ArrayList();
								       		paramsresults.add(MINUS_TABLE.get(nodename));
								       		ExtendedNodeFunction fun = new ExtendedNodeFunction("Arithmetic", paramsresults);
		
								       		parent.setExpression(fun);
					       				}
							       				
				
					       		}
				       		}
					  }					 
	
				  }

		return treeBN;
	}
	 
	 /**
	  * Rewrites the function's parameters, parses the rebuilt call with Jep, and builds a fresh
	  * single-network model whose first node is the parse tree's root. The model is kept in
	  * treeModel and its network is returned. The expression argument is replaced by the rebuilt
	  * call before parsing.
	  */
	 public ExtendedBN equationToTreeModel(ExtendedNodeFunction partionfunc, ExtendedNode originalNode,
			 String expression, ExtendedBN generatedBN, ExtendedBN originalBN, List convertedBNNodesList)
				throws ParseException, ModelException, FileHandlingException, ExtendedBNException, CoreBNNodeNotFoundException, PropagationException, PropagationTerminatedException {

		
				List paramlist = partionfunc.getParameters();
				int x= 0;
				List paramlists = new ArrayList();
				while(x< paramlist.size()){
					String parm = paramlist.get(x).toString();
					// For each parameter in order, expression variables are first replaced by
					// their default values, and aggregations are then rewritten by
					// AggregationDesugarer.
					parm = convertconstantexpression(originalNode,parm);
					parm = AggregationDesugarer.desugar(parm);
					paramlists.add(parm); 
					x= x+1;
				}
				
				paramlist.clear();
				// From here on only the rewritten parameter texts are used.
				paramlist =paramlists;
	
				int maxminlistnumber = 0;
				String partstr = null;
				int cy =0;
				// Finds the function's index in maxminstatsList. If the name is not listed, the
				// index stays 0 and the rebuilt call below is named Arithmetic.
				while(cy<maxminstatsList.size()){
					if(partionfunc.getName().equals((String)maxminstatsList.get(cy))){
						maxminlistnumber = cy;
						expression = StrReplace(expression,(String)maxminstatsList.get(cy), "");
						expression = expression.substring(1,expression.length()-1);
						break;
					}
					cy = cy +1;
				}
				 
				String newexpression = "";
				int z = 0;
				while(z < paramlist.size()){
	
					String expressionparam = paramlist.get(z).toString();
					String newstr2 = "";
	
					// A parameter that is one whole min or max call, on a node that is not a
					// RankedEN, is rewritten by MinMaxParser, and each piece between ~ or @ is
					// bracketed. A result a~b@c becomes (a)~(b@c) and then ((a)~(b)@(c)).
					if(AggregationDesugarer.isWholeMinMaxCall(expressionparam) && (!(originalNode instanceof RankedEN))){						
						MinMaxParser parsing = new MinMaxParser();
						String temp = MinMaxParser.parseRecursive(expressionparam);
	
						String[] str1 = temp.split("~");
						String newstr1 = "";
						for(int i=0;i<str1.length;i++)
						{
							newstr1=newstr1+"("+str1[i]+")~";
						}
						String str2 = newstr1.substring(0,newstr1.length()-1);
						String[] str3 = str2.split("@");
						for(int i=0;i<str3.length;i++)
						{
							newstr2=newstr2+"("+str3[i]+")@";
						}
						newstr2 = newstr2.substring(0,newstr2.length()-1);
	
					}
					else{
						newstr2 = expressionparam;
	
					}
					
					// Each parameter is bracketed and followed by a comma, and the trailing comma
					// is cut below. This needs at least one parameter; with none, the substring
					// call throws.
					newexpression = newexpression + "("+ newstr2 +"),";
					z = z+1;
				}
				newexpression = newexpression.substring(0, newexpression.length()-1);
				
	
				// Example: Normal with parameters a+1 and 2 is rebuilt as Normal((a+1),(2)).
				expression = (String)maxminstatsList.get(maxminlistnumber) +"("+ newexpression + ")";
				
				
				// The "if" keyword and the trailing pair of state labels are removed. This leaves
				// only the condition for the Comparative tree.
				if(expression.contains("Comparative")){
					if(expression.contains("if")){
						   expression = StrReplace (expression,"if","");
						   
							// Example: one parameter if(x>5,"Yes","No"), with statename1
							// {"No","Yes"}, gives Comparative(((x>5,"Yes","No"))) after the if is
							// removed, and Comparative(((x>5))) after the labels are removed. The
							// label text must match exactly, commas and quotes included.
							if(statename1 !=null)
								expression = StrReplace(expression, ",\""+statename1[1]+"\",\""+statename1[0]+"\"", "");
				           
					}
				}           
				
				
				// Parsing throws ParseException for text Jep rejects. The returned node is the
				// root of the Jep parse tree.
				Node node = parser.parse(expression);
			
				int nChild = node.jjtGetNumChildren();
				Object[] results = new Object[nChild];
				for (int i=0; i<nChild; ++i) {
					results[i] = node.jjtGetChild(i);
				}
	
				
				// Each call creates a new empty model and stores it in treeModel, replacing the
				// previous conversion's model.
				treeModel = Model.createEmptyModel();     					
				ExtendedBN treeBN = treeModel.getExtendedBNAtIndex(0);
	
				treeBN.setName(new NameDescription("Robin's test treeBN", "Robin's BN"));
				
				ExtendedNode treeBNNode = null;
				// The Boolean states are renamed so that "False" takes statename1[0] and "True"
				// takes statename1[1], which nodeToTreeModel sets for every Comparative node.
				if(node.toString().contains("Comparative")){
					// getNodeName runs twice here. A constant child is given a fresh constant id
					// on each call, so the name and the description are built from separate calls.
					treeBNNode = treeBN.addBooleanNode(getNodeName(node), getNodeName(node));
					
					NameDescription name0= new NameDescription(statename1[0],statename1[0]);
					NameDescription name1= new NameDescription(statename1[1],statename1[1]);
					treeBNNode.getExtendedStateWithName("False").setName(name0);
					
					
					treeBNNode.getExtendedStateWithName("True").setName(name1);
	
				}
				else{
					// Every other root, distributions included, is a continuous interval node.
					treeBNNode = treeBN.addContinuousIntervalNode(getNodeName(node), getNodeName(node));
	
				}
			
				
				
				// Walks the parse tree from its root. The method's return value is not needed,
				// since treeBN holds every node it adds.
				treeBNNode=readExpressionNodeIntoModel(node, treeBNNode, treeBN, originalBN, generatedBN, convertedBNNodesList);
				return treeBN;
				
		}
	 
	 /**
	  * Handles one parse-tree node. It takes up to four children and gives each a network node
	  * through treeNodetoBNNode, which recurses back here. Only then does it set BNNode's
	  * function, so every child's node and function exist before its parent's function is built.
	  * Returns BNNode.
	  */
	 public ExtendedNode readExpressionNodeIntoModel(Node binaryTreeNode, ExtendedNode BNNode, ExtendedBN targetBN, ExtendedBN originalBN, ExtendedBN generatedBN, List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException{
		 
			Node leftNode = null, rightNode = null, thirdNode = null, fourthNode = null;
			String  leftNodeName = null, rightNodeName = null, thirdNodeName = null, fourthNodeName = null;
			ExtendedNode leftBNNode = null, rightBNNode = null, thirdBNNode = null, fourthBNNode = null;
			
			List parameters = new ArrayList();
			
			if(binaryTreeNode != null){
					// getNumberOfSubNode returns -1 for a node with more than four children, so
					// none of that node's children is processed.
					if(getNumberOfSubNode(binaryTreeNode) > 0){
					leftNode = getLeftSubNode(binaryTreeNode);
					
					if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
						
						
					}
	    			
	    		}	
				
				if(getNumberOfSubNode(binaryTreeNode) > 1 ){
					rightNode = getRightSubNode(binaryTreeNode);
					if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){						
						
						leftNode = getLeftSubNode(binaryTreeNode);
						// Example: for x == "Yes" with statename1 {"No","Yes"}, the left node's
						// text, with its quotes and Variable: prefix stripped, is stored against
						// the right constant's text "Yes".
						if(statename1 !=null){
							if(rightNode.toString().contains(statename1[1])||rightNode.toString().contains(statename1[0])){
									String tempstr = leftNode.toString();
								    tempstr = tempstr.trim();
								    tempstr = StrReplace(tempstr, "\"", "");
								    tempstr = StrReplace(tempstr, "\"", "");
									tempstr = StrReplace(tempstr, "Variable:", "");
								    rightbooleanTF.put(tempstr, rightNode.toString());
							}
						}
					}
					
					
				}
				if(getNumberOfSubNode(binaryTreeNode) > 2){
					thirdNode = getThirdSubNode(binaryTreeNode);
					if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
						
						
					}
					
				}
				if(getNumberOfSubNode(binaryTreeNode) > 3){
					fourthNode = getFourthSubNode(binaryTreeNode);
					if(fourthNode instanceof com.singularsys.jep.parser.ASTConstant){
						
					}
					
				}
	    	}
			
	    	  if(leftNode != null){
	    		  // Children are named and walked left to right. getNodeName allocates a new
	    		  // constant id each time it meets a constant, so the name computed here is the
	    		  // one that the child's node and the later table lookups share.
	    		  leftNodeName = getNodeName(leftNode);
	    		  treeNodetoBNNode(leftNodeName, leftNode, BNNode, targetBN, originalBN,generatedBN,convertedBNNodesList);   
	    		
	    	  }   	  
	    	  if(rightNode != null ){
	    		  rightNodeName = getNodeName(rightNode);
	    		  treeNodetoBNNode(rightNodeName, rightNode, BNNode,  targetBN,  originalBN,generatedBN,convertedBNNodesList);
	    	  }
	    	  if(thirdNode != null){
	    		  thirdNodeName = getNodeName(thirdNode);
	    		  treeNodetoBNNode(thirdNodeName, thirdNode, BNNode,  targetBN, originalBN,generatedBN,convertedBNNodesList);
	    	  }
	    	  if(fourthNode != null){
	    		  fourthNodeName = getNodeName(fourthNode);
	    		  treeNodetoBNNode(fourthNodeName, fourthNode, BNNode,  targetBN, originalBN,generatedBN,convertedBNNodesList);
	    	  }
	    	  
	    	  
			// Non-short-circuit & is used, so every null check always runs. Only a node with
			// exactly two children is treated as a binary arithmetic step, and a function of one
			// child on a continuous node, such as exp(a), is applied to that child's node or value;
			// the node functions in maxminstatsList are left to statisticsFunctiontoNode.
			if(leftNode!=null & rightNode!=null & thirdNode==null & fourthNode==null)
			{
				setArithemeticfunction(leftNode, rightNode, leftNodeName, rightNodeName, binaryTreeNode, BNNode);
			}
			else if(leftNode!=null & rightNode==null & getJEPNodeType(binaryTreeNode)==FUNTYPE && BNNode instanceof ContinuousEN
					&& !maxminstatsList.contains(((ASTFunNode)binaryTreeNode).getName()))
			{
				// Example: for exp(a) on a continuous node, the function becomes Arithmetic with
				// the single parameter exp(a). A constant or minus child is written as its literal
				// value instead of its id.
				String argument = isConstantNodeInContantTable(leftNodeName) ? CONSTANT_TABLE.get(leftNodeName).toString() : isMinusNodeInMinusTable(leftNodeName) ? MINUS_TABLE.get(leftNodeName).toString() : leftNodeName;
				parameters.add(((ASTFunNode)binaryTreeNode).getName() + "(" + argument + ")");
				((ContinuousEN)BNNode).setSimulationNode(true);
				BNNode.setExpression(new ExtendedNodeFunction("Arithmetic",parameters));
				node_expression.put(BNNode.getName().getShortDescription(), parameters.get(0));
			}
			else
			{
				parameters.add(getNodeName(binaryTreeNode));
			}
			
			// statisticsFunctiontoNode always runs and acts only on the names it handles. For a
			// call such as Normal(a,b), setArithemeticfunction first sets Arithmetic with
			// Normal(a,b) text, and this call then replaces it with a Normal function.
			String binaryNodeName = binaryTreeNode.toString();
			statisticsFunctiontoNode(binaryNodeName,leftNode, rightNode, thirdNode, fourthNode, leftNodeName, rightNodeName, thirdNodeName,
					fourthNodeName,  BNNode,  targetBN);
			
			return BNNode;
	 }
	 
	 /**
	  * Finds or creates the network node for one child of BNNode, links it as a parent of BNNode,
	  * then recurses into the child. Leaf variables are cloned from originalBN; other
	  * subexpressions get new nodes named by their id. A node already in targetBN under the same
	  * id is reused, so repeated subexpressions share one node. Always returns null.
	  */
	 public ExtendedNode treeNodetoBNNode(String nodeName, Node node, ExtendedNode BNNode, ExtendedBN targetBN, ExtendedBN originalBN,ExtendedBN generatedBN, List convertedBNNodesList) throws CoreBNNodeNotFoundException, ExtendedBNException{
		 
		 ExtendedNode thisBNNode = null;

		 // Constants and minus nodes get a continuous interval node of their own but are not
		 // linked as parents. Their values are written into the parent's expression instead.
		 if(!(node instanceof com.singularsys.jep.parser.ASTConstant) && !nodeName.contains("minus_")){
			if(getNumberOfSubNode(node) == 0){
				// Leaf variables are looked up by unique identifier. A variable already copied
				// into targetBN by an earlier occurrence is reused rather than cloned again.
				if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName) != null){
					if(targetBN.getExtendedNodeWithUniqueIdentifier(nodeName) == null){
						if(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).getFunctionMode() == 2 ){
							
							Boolean noNeedClonePartitionedNode = true;
							for(int m = 0; m<convertedBNNodesList.size(); m++){
								
								ExtendedNode testPartitionedNode = (ExtendedNode) convertedBNNodesList.get(m);
								
								if(testPartitionedNode.getName().getShortDescription().toString().equals(originalBN.getExtendedNodeWithUniqueIdentifier(nodeName).toString())){
									noNeedClonePartitionedNode = true;
								}
							}
							if(noNeedClonePartitionedNode == false){
								  BNHelper.cloneNodeWithParents(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
								  thisBNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}
							else{
								   thisBNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
							}					
						}
						else{
							thisBNNode = BNHelper.cloneNode(targetBN, originalBN, originalBN.getExtendedNodeWithUniqueIdentifier(nodeName));
						}
					}else{
						thisBNNode = targetBN.getExtendedNodeWithUniqueIdentifier(nodeName);
					}
				}
			}else{
				if(targetBN.getExtendedNodeWithUniqueIdentifier(nodeName) == null){
					String opchecker = null;
					if(nodeName.toString() != null ){
						if(id_table.ID_TABLE_REVERSE.get(nodeName) !=null){
							opchecker=id_table.ID_TABLE_REVERSE.get(nodeName).toString(); 
						}
					}
					// An operator node is Boolean when the text that id_table maps its id back to
					// contains a comparison or logic token, and Comparative state names exist. Its
					// states take the Comparative labels, as the root's do.
					if(ComparativeFunctionChecker(opchecker)){
						if(statename1 !=null){
							thisBNNode = targetBN.addBooleanNode(nodeName, nodeName);
							
							NameDescription name0= new NameDescription(statename1[0],statename1[0]);
							NameDescription name1= new NameDescription(statename1[1],statename1[1]);
							thisBNNode.getExtendedStateWithName("False").setName(name0);
							thisBNNode.getExtendedStateWithName("True").setName(name1);
	
						}
						else{
							thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);
						}
					}
					else{
						thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);
					}
					
				}
				else{
						thisBNNode = targetBN.getExtendedNodeWithUniqueIdentifier(nodeName);
					}
				
			}
			
			// The subexpression's node becomes a parent of the enclosing node, so the network's
			// edges run from operands up to the root.
			BNNode.addParent(thisBNNode);
		}else{
			
			thisBNNode = targetBN.addContinuousIntervalNode(nodeName, nodeName);
			
		}
		// Recursing after the link is made means the child's own children are linked, and its
		// function set, before control returns here.
		readExpressionNodeIntoModel(node, thisBNNode, targetBN, originalBN,generatedBN,convertedBNNodesList);
		
		return null;
	 }
	 
	 /**
	  * Sets the function of a node with exactly two operands. Constant ids become literal values
	  * and a left minus id its negative literal; the infix, call or logical expression is then
	  * built. It is stored as Comparative on a Boolean comparison node, and as Arithmetic
	  * otherwise. Returns BNNode.
	  */
	 public ExtendedNode setArithemeticfunction(Node leftNode, Node rightNode, String leftNodeName, String rightNodeName, Node binaryTreeNode, ExtendedNode BNNode) throws ExtendedStateNumberingException, ExtendedStateException{
		
			String reNameLeftNodeName = null, reNameRightNodeName = null;



			reNameLeftNodeName = leftNodeName;
			reNameRightNodeName = rightNodeName;
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					reNameLeftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}else{
				if(leftNodeName.contains("minus_")){
					if(isMinusNodeInMinusTable(leftNodeName)){
						reNameLeftNodeName = MINUS_TABLE.get(leftNodeName).toString();
					}
				}
			}
			
			// Only the left side maps minus ids here. A right minus id stays an id unless the
			// power case below applies.
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					reNameRightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			

			// && and || go to getNodeComparativeExpression, which tests both sides against the
			// True label. Every other node is joined by getNodeArithmeticExpression.
			if(binaryTreeNode.toString().contains("&&") || binaryTreeNode.toString().contains("||")){
				nodeArithmeticExpression = getNodeComparativeExpression(binaryTreeNode, reNameLeftNodeName, reNameRightNodeName);
			}
			else{
				nodeArithmeticExpression = getNodeArithmeticExpression(binaryTreeNode, reNameLeftNodeName, reNameRightNodeName);
			}
			node_expression.put(BNNode.getName().getShortDescription(), nodeArithmeticExpression);	

			List parameters = new ArrayList();
			parameters.add(nodeArithmeticExpression);
			
			// The node's short name must be present in id_table's reverse map, since toString is
			// called on the value the lookup returns.
			String optest = id_table.ID_TABLE_REVERSE.get(BNNode.getName().getShortDescription()).toString();

			// A Boolean node whose source text holds a comparison or logic token gets Comparative.
			// Any other node must be a ContinuousEN, because it is cast to one.
			if(ComparativeFunctionChecker(optest) && BNNode instanceof BooleanEN){
				ExtendedNodeFunction function = new ExtendedNodeFunction("Comparative",parameters);
				BNNode.setExpression(function);
			}else{
				((ContinuousEN)BNNode).setSimulationNode(true);
				ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic",parameters);
				BNNode.setExpression(function);
			}	
				
			// For a power whose right operand is a minus node, the function is rebuilt as
			// left^value, using the negative literal from MINUS_TABLE. The left operand is written
			// as its id, not as a renamed value.
			if(binaryTreeNode instanceof ASTOpNode &&(binaryTreeNode.getPFMC() != null) && ((binaryTreeNode.getPFMC()) instanceof Power) && MINUS_TABLE.containsKey(rightNodeName)){
				parameters = new ArrayList();
				rightNodeName = (String)MINUS_TABLE.get(rightNodeName);				
				parameters.add(leftNodeName + "^" +rightNodeName);
				ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic",parameters);
				BNNode.setExpression(function);	
				node_expression.put(BNNode.getName().getShortDescription(), parameters.get(0));	

			}

			

			return BNNode;
	 }
	 
	 /**
	  * True when the text contains any token that getNodeName uses for comparison or logic, as in
	  * a_bigger_b for a>b. A null text gives false. The loop stops at the first token found.
	  */
	 public boolean ComparativeFunctionChecker(String binaryNodeName){

		 boolean flag = false;
		 String[] operators = {"_biggerer_","_noequal_","_lesser_", "_less_","_bigger_","_equal_", "_and_", "_or_"};
			for(int i=0;i<operators.length;i++){
				
		 		if(binaryNodeName != null){
			 		if(binaryNodeName.contains(operators[i])){
			 			flag =  true;
			 			break;
			 		}else{
			 			flag = false;
			 		}
			 			
		 		}else{
		 			flag = false;
		 		}
		 	}
		 return flag;
	 }
	 
	 /**
	  * Sets a distribution, max or min function on a parse node, matched by the node's exact text,
	  * such as Function: "Normal". Most handled names put their arguments, with constant ids as
	  * literals, into a function on the node itself and mark it a simulation node. ChiSquared,
	  * Exponential, Geometric, Poisson and Student move to the node's first parent and remove the
	  * node itself. Any other text leaves the node unchanged.
	  */
	 public ExtendedNode statisticsFunctiontoNode(String binaryNodeName, Node leftNode, Node rightNode, Node thirdNode, Node fourthNode, String leftNodeName, String rightNodeName, String thirdNodeName, String fourthNodeName, ExtendedNode treeBNNode, ExtendedBN targetBN) throws ExtendedBNException{

		if(binaryNodeName.equals("Function: \"Arithmetic\"")){

		}
		if(binaryNodeName.equals("Function: \"Comparative\"")){

		}
		if(binaryNodeName.equals("Function: \"BetaPert\"")){
			
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			if(fourthNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(fourthNodeName)){
					fourthNodeName =  CONSTANT_TABLE.get(fourthNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			// BetaPert and Beta need four arguments, since the third and fourth names are read.
			// Minus ids in those two positions become negative literals; the first two positions
			// keep minus ids unchanged.
			if(thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
			}
			parameters.add(thirdNodeName);
			if(fourthNodeName.contains("minus_node_")){
				fourthNodeName = MINUS_TABLE.get(fourthNodeName).toString();
			}
			parameters.add(fourthNodeName);		
			ExtendedNodeFunction function = new ExtendedNodeFunction("BetaPert",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
			
		}
		if(binaryNodeName.equals("Function: \"Beta\"")){
			
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			if(fourthNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(fourthNodeName)){
					fourthNodeName =  CONSTANT_TABLE.get(fourthNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			if(thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
			}
			parameters.add(thirdNodeName);
			if(fourthNodeName.contains("minus_node_")){
				fourthNodeName = MINUS_TABLE.get(fourthNodeName).toString();
			}
			parameters.add(fourthNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Beta",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		// The two-argument distributions (Binomial, Gamma, Logistic, LogNormal, NegativeBinomial,
		// Normal, Uniform, Weibull) turn constant ids into literals but leave minus ids as ids.
		if(binaryNodeName.equals("Function: \"Binomial\"")){

			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Binomial",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"max\"" )){
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			List parameters = new ArrayList();
			// max and min become an Arithmetic function with text such as max(a,2), built from the
			// first two operands with constants written as literals.
			String str = "max(" + leftNodeName +"," + rightNodeName +")";
			parameters.add(str);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic",parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if(binaryNodeName.equals("Function: \"min\"" )){
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			List parameters = new ArrayList();
			String str = "min(" + leftNodeName +"," + rightNodeName +")";
			parameters.add(str);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic",parameters);
			treeBNNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);

			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}

		if(binaryNodeName.equals("Function: \"ChiSquared\"")){
			
			// The first parent is the node built for the single argument, and the recursion has
			// already given it a function. If that function's text is Arithmetic(a+b), rootExp is
			// a+b, and the parent becomes the ChiSquared node with that parameter.
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
			String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
			String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);

			List parameters = new ArrayList();
			parameters.add(rootExp);
			ExtendedNodeFunction function = new ExtendedNodeFunction("ChiSquared",parameters);
			treeBNrootNode.setExpression(function);
			// The parse node's own network node is removed, while its node_expression entry is
			// still written under its name.
			targetBN.removeExtendedNode(treeBNNode);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if(binaryNodeName.equals("Function: \"Gamma\"")){
			
			

			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Gamma",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

			
		}
		if(binaryNodeName.equals("Function: \"Exponential\"")){
			// Exponential moves to the argument's node in the same way as ChiSquared, and the
			// parse node is removed.
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
			String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
			String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);
			List parameters = new ArrayList();

			parameters.add(rootExp);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Exponential",parameters);
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"ExtremeValue\"")){
			

			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			// ExtremeValue needs three arguments. Minus ids in the second and third positions
			// become negative literals.
			if(rightNodeName.contains("minus_node_")){
				rightNodeName = MINUS_TABLE.get(rightNodeName).toString();
			}
			parameters.add(rightNodeName);
			if(thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
			}
			parameters.add(thirdNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("ExtremeValue",parameters);
			treeBNNode.setExpression(function);		
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Geometric\"")){
			// Geometric moves to the argument's node in the same way as ChiSquared.
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
			String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
			String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);
			List parameters = new ArrayList();

			parameters.add(rootExp);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Geometric",parameters);
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);


		}
		if(binaryNodeName.equals("Function: \"Hypergeometric\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			
			// Hypergeometric needs three arguments, with constants turned into literals and minus
			// ids left as they are.
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			parameters.add(thirdNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Hypergeometric",parameters);
			treeBNNode.setExpression(function);		
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Logistic\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Logistic",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"LogNormal\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("LogNormal",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"NegativeBinomial\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("NegativeBinomial",parameters);
			treeBNNode.setExpression(function);		
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Normal\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Normal",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Poisson\"")){
			// Poisson moves to the argument's node. The parse node is also marked as a simulation
			// node before it is removed, so it must be a ContinuousEN.
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
			String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
			String rootExp = getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);
			List parameters = new ArrayList();
			parameters.add(rootExp);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Poisson",parameters);
			treeBNrootNode.setExpression(function);
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			targetBN.removeExtendedNode(treeBNNode);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if(binaryNodeName.equals("Function: \"Student\"")){
			
			
			// Student moves to the argument's node in the same way as ChiSquared.
			ExtendedNode treeBNrootNode = (ExtendedNode)targetBN.getParentNodes(treeBNNode).get(0);
			String treeBNrootNodeFunction = treeBNrootNode.getCurrentNodeFunction().toString();
			String rootExp =  getExpressionforStatisticDistribution(treeBNrootNodeFunction);
			((ContinuousEN)treeBNrootNode).setSimulationNode(true);
			List parameters = new ArrayList();
			parameters.add(rootExp);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Student",parameters);
			treeBNrootNode.setExpression(function);
			targetBN.removeExtendedNode(treeBNNode);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);
		}
		if(binaryNodeName.equals("Function: \"TNormal\"")){
			
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			
			if(fourthNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(fourthNodeName)){
					fourthNodeName =  CONSTANT_TABLE.get(fourthNodeName).toString();
				}
			}
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			// TNormal needs four arguments. Minus ids in the third and fourth positions become
			// negative literals.
			if(thirdNodeName.contains("minus_node_")){
				thirdNodeName = MINUS_TABLE.get(thirdNodeName).toString();
			}
			parameters.add(thirdNodeName);
			if(fourthNodeName.contains("minus_node_")){
				fourthNodeName = MINUS_TABLE.get(fourthNodeName).toString();
			}
			parameters.add(fourthNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("TNormal",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Uniform\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Uniform",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Triangle\"")){
		
			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			if(thirdNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(thirdNodeName)){
					thirdNodeName =  CONSTANT_TABLE.get(thirdNodeName).toString();
				}
			}
			
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			// Triangle needs three arguments, and only the third position has a minus id turned
			// into its literal.
			if(thirdNodeName.contains("minus_node_")){
				thirdNodeName =  MINUS_TABLE.get(thirdNodeName).toString();
			}
			parameters.add(thirdNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Triangle",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		if(binaryNodeName.equals("Function: \"Weibull\"")){


			if(rightNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(rightNodeName)){
					rightNodeName =  CONSTANT_TABLE.get(rightNodeName).toString();
				}
			}
			
			if(leftNode instanceof com.singularsys.jep.parser.ASTConstant){
				if(isConstantNodeInContantTable(leftNodeName)){
					leftNodeName =  CONSTANT_TABLE.get(leftNodeName).toString();
				}
			}
			
			List parameters = new ArrayList();
			parameters.add(leftNodeName);
			parameters.add(rightNodeName);
			ExtendedNodeFunction function = new ExtendedNodeFunction("Weibull",parameters);
			treeBNNode.setExpression(function);	
			((ContinuousEN)treeBNNode).setSimulationNode(true);
			node_expression.put(treeBNNode.getName().getShortDescription(), function);

		}
		
		return treeBNNode;
		
	 }
	 
	 /**
	  * Returns the child count for zero to four children, and -1 for a null node or one with more
	  * than four. Callers treat -1 as having no children.
	  */
	 public int getNumberOfSubNode(Node node){
		 int number = -1;
		 
		 if(node != null){
			 if(node.jjtGetNumChildren() == 0){
				 number = 0;
			 }else if(node.jjtGetNumChildren() == 1){
				 number = 1;
			 }else if(node.jjtGetNumChildren() == 2){
				 number = 2;
			 }else if(node.jjtGetNumChildren() == 3){
				 number = 3;
			 }else if(node.jjtGetNumChildren() == 4){
				 number = 4;
			 }
				 
			 
		 }
		 return number;
		 
	 }
	 
	 /**
	  * Returns child 0, or null for a null node. The right, third and fourth getters read children
	  * 1 to 3 in the same way, and need the node to have that many children.
	  */
	 public Node getLeftSubNode(Node node){
		 if(node != null)
			  return node.jjtGetChild(0);
		 else
			 return null;
	 }
	 
	 public Node getRightSubNode(Node node){
		 if(node != null)
			  return node.jjtGetChild(1);
		 else
			  return null;
	 }
	 
	 public Node getThirdSubNode(Node node){
		 if(node != null)
			  return node.jjtGetChild(2);
		 else
			  return null;
	 }
	 
	 public Node getFourthSubNode(Node node){
		 if(node != null)
			  return node.jjtGetChild(3);
		 else
			  return null;
	 }
	 
	 /**
	  * Builds a node's textual id from the bottom up. A call with two to four arguments becomes
	  * name(args) and a binary operator becomes left, token, right. Variables and two- or
	  * one-child results pass through id_table, and each constant gets a fresh id in
	  * CONSTANT_TABLE. Example on a fresh instance: a+2 gives a, then constant_node_0 for the 2,
	  * and a_plus_constant_node_0 goes to id_table.
	  */
	 public String getNodeName(Node node){
		 String nodeName = null;
		 String operatorName = null;
		 String constantNodeValue = null;
		 if(node != null){
			    // Three- and four-argument calls are returned as built and are not passed through
			    // id_table.
			    if(node.jjtGetNumChildren() == 4){
			    	 int nodetype = getJEPNodeType(node);
			    	 if(nodetype== FUNTYPE){
			    		 nodeName = ((ASTFunNode)node).getName()+"("+getNodeName(node.jjtGetChild(0))+ ","+getNodeName(node.jjtGetChild(1))+","+getNodeName(node.jjtGetChild(2))+","+getNodeName(node.jjtGetChild(3))+")";
			    	 }
			    	 
			    }
			    else if(node.jjtGetNumChildren() == 3){
			    	 int nodetype = getJEPNodeType(node);
			    	 if(nodetype== FUNTYPE){
			    		 nodeName = ((ASTFunNode)node).getName()+"("+getNodeName(node.jjtGetChild(0))+ ","+getNodeName(node.jjtGetChild(1))+","+getNodeName(node.jjtGetChild(2))+")";
			    	 }
			    	 
			    }
	    		else if(node.jjtGetNumChildren() == 2){
	    			int nodetype = getJEPNodeType(node);
	    			if(nodetype== FUNTYPE){
	    				 nodeName = ((ASTFunNode)node).getName()+"("+getNodeName(node.jjtGetChild(0))+ ","+getNodeName(node.jjtGetChild(1))+")";
	    			}else{
	    				operatorName = ((ASTOpNode)node).getName();
	    				// Operator symbols are mapped to tokens that can appear inside an id.
	    				// ComparativeFunctionChecker later searches ids for the comparison and
	    				// logic tokens.
	    				if(operatorName == "+"){
	    					operatorName = "_plus_";
	    				}else if(operatorName == "-"){
	    					operatorName = "_minus_";
	    				}else if(operatorName == "*"){
	    					operatorName = "_multi_";
	    				}else if(operatorName == "/"){
	    					operatorName = "_div_";
	    				}else if(operatorName == "^"){
	    					operatorName = "_power_";
	    				}else if(operatorName == ">"){
	    					operatorName = "_bigger_";
	    				}else if(operatorName == ">="){
	    					operatorName = "_biggerer_";
		    			}else if(operatorName == "=="){
		    				operatorName = "_equal_";
		    			}else if(operatorName == "!="){
		    				operatorName = "_noequal_";
		    			}else if(operatorName == "<="){
		    				operatorName = "_less_";
		    			}else if(operatorName == "<"){
		    				operatorName = "_lesser_";
		    			}else if(operatorName == "&&"){
		    				operatorName = "_and_";
		    			}else if(operatorName == "||"){
		    				operatorName = "_or_";
		    			} else if(operatorName == "~"){
		    				operatorName = "_Y_";
		    			} else if(operatorName == "@"){
		    				operatorName = "_Z_";
		    			}
	    				nodeName = getNodeName(node.jjtGetChild(0)) + operatorName + getNodeName(node.jjtGetChild(1));
	    			}
	    			// Both two-argument calls and binary operators are passed through id_table,
	    			// and its result becomes the name.
	    			nodeName = id_table.addNodeIDToIDTable(nodeName,true);
	    		}else if(node.jjtGetNumChildren() == 1){
	    			int nodetype = getJEPNodeType(node);
	    			if(nodetype== FUNTYPE){
	    				nodeName = ((ASTFunNode)node).getName() +"("+ getNodeName(node.jjtGetChild(0))+")";
	    				nodeName = id_table.addNodeIDToIDTable(nodeName,true);
	    			}else{
	    				nodeName = ((ASTOpNode)node).getName()+ getNodeName(node.jjtGetChild(0));
	    				// The child is named again for the table check. Because naming a constant
	    				// registers it, a constant child always reaches the else branch. That
	    				// branch allocates minus_node_N with the constant's text prefixed by -.
	    				if(((ASTOpNode)node).getName().equals("UMinus")){
	    					if(CONSTANT_TABLE.get(getNodeName(node.jjtGetChild(0)).toString()) == null){
	    						nodeName = "UMinus"+ getNodeName(node.jjtGetChild(0)).toString();
	    					}else{
		    					constantNodeValue = "-"+CONSTANT_TABLE.get(getNodeName(node.jjtGetChild(0)).toString());
		    					nodeName = assignMinusNodeID();
		    					MINUS_TABLE.put(nodeName, constantNodeValue);
	    					}
	    				}
	    			}
	    	 }else if(node.jjtGetNumChildren() == 0){
	    		 int nodetype = getJEPNodeType(node);
	    		 if(nodetype == VARTYPE){
	    			 nodeName = ((ASTVarNode)node).getName();
	    			 // Variables go through id_table with the flag false, while operator and call
	    			 // names use true.
	    			 nodeName = id_table.addNodeIDToIDTable(nodeName,false);
	    		 }else{
	    			 // Any node without children that is not a variable is read as an ASTConstant.
	    			 constantNodeValue = ((ASTConstant)node).getValue().toString();
	    			 nodeName = assignConstantNodeID();
	    			 CONSTANT_TABLE.put(nodeName, constantNodeValue);
	    		 }
	    	 }
		 }
		 return nodeName;
	 }
		 
	 /**
	  * ASTOpNode is tested before ASTFunNode because in Jep an operator node is also a function
	  * node. In the other order every operator would be reported as FUNTYPE.
	  */
	 public int getJEPNodeType(Node node){
		 int nodeType = UNKNOWN;
		 if(node instanceof com.singularsys.jep.parser.ASTOpNode){
			 nodeType = OPTYPE;
		 }else if(node instanceof com.singularsys.jep.parser.ASTFunNode){
			 nodeType = FUNTYPE;
		 }else if(node instanceof com.singularsys.jep.parser.ASTVarNode){
			 nodeType = VARTYPE;
		 }else if(node instanceof com.singularsys.jep.parser.ASTConstant){
			 nodeType = CONSTANTTYPE;
		 }
		 return nodeType;
	 }
	 
	 /**
	  * Returns constant_node_ followed by the current counter, then increments it: the first call
	  * gives constant_node_0 and the next constant_node_1.
	  */
	 public String assignConstantNodeID(){
		 
		 return CONSTANTID_PREFIX+CONSTANT_INIT_ID++;
		 
	 }
	 
	 public boolean isConstantNodeInContantTable(String nodeName){
		 
		 return CONSTANT_TABLE.containsKey(nodeName);	 
	 }
	 
	 /**
	  * Works like assignConstantNodeID with its own counter: minus_node_0, minus_node_1, and so
	  * on.
	  */
	 public String assignMinusNodeID(){
		 
		 return MINUSID_PREFIX+MINUS_INIT_ID++;
		 
	 }
	 
	 public boolean isMinusNodeInMinusTable(String nodeName){
		 
		 return MINUS_TABLE.containsKey(nodeName);
	 }
	 
	 /**
	  * Returns the live node_expression map that this conversion has filled.
	  */
	 public HashMap getNodeNamewithExpressionTable(){
	    	
	    	return node_expression;
	    }
	    
	    public boolean isNodeInNodeExpTable(String nodeName){
			
			return CONSTANT_TABLE.containsKey(nodeName);
			
		}
	    
	    /**
	     * Example: with statename1 {"No","Yes"}, left x, operator == and a right id containing Yes
	     * give x=="Yes"; the True label is tested first. Otherwise a plain two-argument call gives
	     * name(l,r), such as max(a,b), and an operator gives l, operator, r, such as a+b. The
	     * ASTFunNode cast accepts operator nodes, which are function nodes in Jep.
	     */
	    public String getNodeArithmeticExpression(Node node, String leftNodeId, String rightNodeId){
	    	String nodeArithmeticExpression = null;
	    	if(statename1 != null && rightNodeId.contains(statename1[1])){	
	    		rightNodeId= StrReplace (rightNodeId,statename1[1],"\""+statename1[1]+"\"");
	    		nodeArithmeticExpression = leftNodeId + ((ASTFunNode)node).getName() + "\""+statename1[1]+"\"";
	    	}else if(statename1 != null && rightNodeId.contains(statename1[0])){	
	    		rightNodeId= StrReplace (rightNodeId,statename1[0],"\""+statename1[0]+"\"");
	    		nodeArithmeticExpression = leftNodeId + ((ASTFunNode)node).getName() + "\""+statename1[0]+"\"";
	    	}else if(isTwoArgumentFunctionCall(node)){
	    		nodeArithmeticExpression = ((ASTFunNode)node).getName()+"(" + leftNodeId +"," + rightNodeId + ")";
	    	}else{	    		
		    	nodeArithmeticExpression = leftNodeId + ((ASTFunNode)node).getName() + rightNodeId;	    		
	    	}
	    	
	    	return nodeArithmeticExpression;
	    }

	    /**
	     * Whether the JEP node is a two-argument function call without an operator,
	     * as opposed to a binary operator that is rejoined as an infix expression.
	     */
	    private static boolean isTwoArgumentFunctionCall(Node node) {
	    	if (!(node instanceof ASTFunNode)) {
	    		return false;
	    	}
	    	ASTFunNode fn = (ASTFunNode) node;
	    	// Operator nodes carry an Operator, so getOperator() is null only for plain calls.
	    	return fn.getOperator() == null && fn.jjtGetNumChildren() == 2;
	    }

	    /**
	     * Joins two operands with && or || as tests against the True label. With statename1
	     * {"False","True"}, a and b give a=="True"&&b=="True". statename1 and treeModel must both
	     * be set, which holds only while a Comparative node is being converted.
	     */
	    public String getNodeComparativeExpression(Node node, String leftNodeId, String rightNodeId) {
	    	
	    	String nodeComparativeExpression = null;
	    	String TFidtest = null;

	    	TFidtest = (String)rightbooleanTF.get(rightNodeId);    	
			Logger.out().println("rightNodeiddd="+ rightNodeId);
	    	
	    	ExtendedBN  OpBN = treeModel.getExtendedBNAtIndex(0);
			ExtendedNode rightchild = OpBN.getExtendedNodeWithUniqueIdentifier(rightNodeId);	
		    		nodeComparativeExpression = leftNodeId + "==\""+statename1[1]+"\"" + ((ASTFunNode)node).getName() + rightNodeId + "==\""+statename1[1]+"\"";
			
	    	return nodeComparativeExpression; 
		}

	    // Whether the function has the expected name (spaces ignored) and exactly the given
	    // number of parameters.
	    private static boolean carriesFunction(ExtendedNodeFunction function, String expectedName, int arity) {
	    	// String.valueOf makes a null function name compare as the text null instead of
	    	// throwing, and a negative arity never matches.
	    	return function != null
	    			&& expectedName != null
	    			&& arity >= 0
	    			&& function.getParameters() != null
	    			&& function.getParameters().size() == arity
	    			&& expectedName.replace(" ", "").equals(String.valueOf(function.getName()).replace(" ", ""));
	    }

	    // The first node in the tree whose current function matches, or null when none does.
	    private static ExtendedNode findNodeCarryingFunction(ExtendedBN tree, String expectedName, int arity) {
	    	// Searches in the network's node order, so when several nodes match the earliest wins.
	    	if (tree == null) {
	    		return null;
	    	}
	    	for (Object o : tree.getExtendedNodes()) {
	    		ExtendedNode candidate = (ExtendedNode) o;
	    		if (carriesFunction(candidate.getCurrentNodeFunction(), expectedName, arity)) {
	    			return candidate;
	    		}
	    	}
	    	return null;
	    }

	    // The last two parameters (lower, upper) of a function carrying a truncation window, or
	    // null when truncation is off or the function carries none.
	    private String[] liftTruncationWindow(ExtendedNodeFunction function) {
	    	// Both checks in Function must pass: the name must carry a window at this parameter
	    	// count and must expose per-state probability. Only then are the last two parameters
	    	// returned as text.
	    	if (!Model.DISTRIBUTION_TRUNCATION
	    			|| function == null
	    			|| function.getParameters() == null) {
	    		return null;
	    	}
	    	String name = function.getName();
	    	int supplied = function.getParameters().size();
	    	if (!Function.carriesTruncationWindow(name, supplied)
	    			|| !Function.exposesPerStateProbability(name)) {
	    		return null;
	    	}
	    	return new String[]{
	    			String.valueOf(function.getParameters().get(supplied - 2)),
	    			String.valueOf(function.getParameters().get(supplied - 1))};
	    }

	    // Put the window back on the root, or on the tree node carrying the original node's
	    // function; fails rather than letting the node calculate untruncated.
	    private void restoreTruncationWindow(ExtendedBN treeBN, ExtendedNode rootNode, ExtendedNode originalNode,
	    		String lowerExpression, String upperExpression) {
	    	ExtendedNodeFunction originalFunction = originalNode.getCurrentNodeFunction();
	    	String expected = originalFunction == null ? null : originalFunction.getName();
	    	// declaredArity gives the parameter count that the trimmed tree function must have,
	    	// and a negative value always fails the check below.
	    	int arity = Function.declaredArity(expected);

	    	ExtendedNodeFunction rootFunction = rootNode.getCurrentNodeFunction();
	    	// When the root carries some other function, the first tree node that carries the
	    	// expected one takes the window instead.
	    	if (!carriesFunction(rootFunction, expected, arity)) {
	    		ExtendedNode carrier = findNodeCarryingFunction(treeBN, expected, arity);
	    		if (carrier != null) {
	    			rootNode = carrier;
	    			rootFunction = carrier.getCurrentNodeFunction();
	    		}
	    	}

	    	boolean sameFunction = carriesFunction(rootFunction, expected, arity);
	    	int found = rootFunction != null && rootFunction.getParameters() != null
	    			? rootFunction.getParameters().size() : -1;

	    	// The method logs and then throws rather than append bounds to a function of the wrong
	    	// name or size.
	    	if (!sameFunction || arity < 0 || found != arity) {
	    		Logger.err().println("Binary factorisation could not restore the truncation window "
	    				+ "[" + lowerExpression + ", " + upperExpression + "] of node "
	    				+ originalNode.getName().getShortDescription() + ": expected a "
	    				+ expected + " with " + arity + " parameters at the root of the tree but "
	    				+ "found " + (rootFunction == null ? "no function" : rootFunction.getName()
	    				+ " with " + found) + ". The node would calculate UNTRUNCATED, so the "
	    				+ "calculation is abandoned.");
	    		throw new IllegalStateException("Truncation window lost while factorising node "
	    				+ originalNode.getName().getShortDescription() + "; refusing to calculate it "
	    				+ "untruncated.");
	    	}

	    	// Example: a Normal with two parameters and the window 0, 10 becomes a Normal with
	    	// four parameters, the bounds last. The bounds are the raw text lifted earlier and are
	    	// not rewritten by the tree.
	    	List parameters = new ArrayList(rootFunction.getParameters());
	    	parameters.add(lowerExpression);
	    	parameters.add(upperExpression);
	    	rootNode.setExpression(new ExtendedNodeFunction(rootFunction.getName(), parameters));
	    }

	    /**
	     * Returns the text between the first ( and the last ): Normal(a,max(b,c)) gives
	     * a,max(b,c). The text must contain a ); when it has no (, the result starts at index 0.
	     */
	    public String getExpressionforStatisticDistribution(String nodeFunction){
	    	int bracketPos = nodeFunction.indexOf("(");
	    	int lastBrackPos =nodeFunction.lastIndexOf(")");
	    	return (String) nodeFunction.subSequence(bracketPos+1, lastBrackPos);
	    }

	    /**
	     * Replaces each expression variable name with its default value as plain text. A name that
	     * appears inside a longer name is left alone.
	     */
	    private String convertconstantexpression(ExtendedNode currentnode, String expression){

			ExtendedNodeFunction partionfunc = currentnode.getCurrentNodeFunction();
			VariableList vl = currentnode.getExpressionVariables();	
			if(vl.size() != 0){
			 for (int i=0 ;i< vl.size(); ++i) {
				Variable v =(Variable) vl.getVariables().get(i);
				// contains is a quick pre-check, and the regex then replaces only whole-name
				// matches, so k*kx becomes the default's text followed by *kx. Pattern.quote and
				// quoteReplacement keep characters such as . or $ in names and values literal.
				if(expression.contains(v.getName())){
					expression = expression.replaceAll("(?<!\\w)" + java.util.regex.Pattern.quote(v.getName()) + "(?!\\w)",
							java.util.regex.Matcher.quoteReplacement(String.valueOf(v.getDefaultValue())));
				}
			}
	    	}
			
			return expression;
	    }
	    
	    /**
	     * Replaces every occurrence of rFix, scanning left to right and resuming after each
	     * inserted replacement, so inserted text is not rescanned. StrReplace("aXbX", "X", "XX")
	     * gives aXXbXX.
	     */
	    public static String StrReplace(String rStr, String rFix, String rRep) {

	        int     l = 0;
	        String  gRtnStr = rStr;

	        for (;;) {
	            l = rStr.indexOf(rFix, l);
	            if (l == -1) break;

	            gRtnStr = rStr.substring(0, l) + rRep + rStr.substring((l + rFix.length()));
	            l += rRep.length();

	            rStr = gRtnStr;
	        }
	        return gRtnStr.substring(0, (gRtnStr.length()));
	    }
	    
	    /**
	     * Rebuilds a listed function whose parameters contain max or min calls. Each parameter's
	     * pieces are bracketed and passed through MinMaxParser, and the call is reassembled under
	     * the function's name.
	     */
	    public String maxminstatsexpconverter(ExtendedNodeFunction partionfunc, String expression){
			int maxminlistnumber = 0;
			// Picks the listed function whose name is the function's own name, so an index of 0
			// can mean either no match or Arithmetic.
			for(int cy=0; cy<maxminstatsList.size(); cy++){
				// The loop does not stop at a match, so the last matching index wins; an unmatched
				// name leaves index 0.
				if(partionfunc.getName().equals((String)maxminstatsList.get(cy))){
					maxminlistnumber = cy;
				}			
			}
			// Enter only if the expression contains one of the functions in maxminstatsList and a max or min
			if(expression.contains((String)maxminstatsList.get(maxminlistnumber)) &&(expression.contains("max") || expression.contains("min"))){		
				ExtendedNodeFunction expf = partionfunc;
				List parames = expf.getParameters();
				String firstParam = (String)parames.get(0);
				// The first parameter must be a String. Splitting on commas and bracketing turns
				// max(a,b) into the pieces max(a and b), which become max((a) and (b)) and are
				// rejoined as max((a),(b)) for MinMaxParser.
				String[] strlist = firstParam.split(",");
				String newstr = new String();
				
				for(int z=0; z< strlist.length;z++){ 
					String strtmp = strlist[z];

					if(strtmp.contains("max") || strtmp.contains("min")){
						int cc = strtmp.lastIndexOf("(");
						String st1 = strtmp.substring(0, cc);
						String st2 = strtmp.substring(cc, strtmp.length());
						strtmp = st1+"("+st2+")";					
					}else{
						strtmp = "("+strtmp+")";
					}
					newstr = newstr + strtmp +",";
				}
				firstParam = newstr.substring(0,newstr.length()-1);
				
				MinMaxParser minmaxparser = new MinMaxParser();
				MinMaxParser parser = minmaxparser;
				 String filtexpr0 =  parser.parseRecursive(firstParam);

				// With two or more parameters, the second is rewritten the same way. A third or
				// fourth is appended unchanged by reopening the rebuilt call's closing bracket.
				if(parames.size() >= 2){
						 String p1=(String)parames.get(1);
						strlist =p1.split(",");
						newstr = new String();
						
						for(int z=0; z<strlist.length; z++){
							String strtmp = strlist[z];	
							if(strtmp.contains("max") || strtmp.contains("min")){
								int cc = strtmp.lastIndexOf("(");
								String st1 = strtmp.substring(0, cc);
								String st2 = strtmp.substring(cc, strtmp.length());
								strtmp = st1+"("+st2+")";
							}else{
								strtmp = "("+strtmp+")";
							}
							newstr = newstr + strtmp +",";
						}
						p1 = newstr.substring(0,newstr.length()-1);
						minmaxparser = new MinMaxParser();
						MinMaxParser parser1 =  minmaxparser;
						String filtexpr1 = parser1.parseRecursive(p1);

						expression = (String)maxminstatsList.get(maxminlistnumber) +"("+ filtexpr0+","+ filtexpr1+")";
						if(parames.size() == 3){
							expression = expression.substring(0,expression.length()-1)+","+ parames.get(2).toString() +")";
						}					
						else if(parames.size() == 4){
							expression = expression.substring(0,expression.length()-1)+","+ parames.get(2).toString() +","+ parames.get(3)+")";
						}
				}else if(parames.size() == 1){
						expression = (String)maxminstatsList.get(maxminlistnumber) +"("+ filtexpr0 +")";
				}
			}
			Logger.out().println("strange="+expression);
			return expression;
		}
		/**
		 * Example: Arithmetic(max(a,b)) loses every Arithmetic( and its last character, giving
		 * max(a,b). That text is bracketed into max((a),(b)) and parsed by MinMaxParser, and the
		 * result is returned as (Arithmetic followed by the parsed text and a closing bracket.
		 * Text without Arithmetic, or without max or min, is returned unchanged.
		 */
		public String maxminArithmeticconverter( String expression){

			if(expression.contains("Arithmetic") && (expression.contains("max") || expression.contains("min"))){
				Logger.out().println("expression="+expression);
				expression = StrReplace(expression,"Arithmetic(","");
				expression = expression.substring(0,expression.length()-1);	
				Logger.out().println("expression="+expression);		
				String[] strlist =expression.split(",");
				String newstr = new String();
				
				for(int z=0; z<strlist.length; z++){
					String strtmp = strlist[z];	
					if(strtmp.contains("max") || strtmp.contains("min")){
						int cc = strtmp.lastIndexOf("(");
						String st1 = strtmp.substring(0, cc);
						String st2 = strtmp.substring(cc, strtmp.length());
						strtmp = st1+"("+st2+")";
					}else{
						strtmp = "("+strtmp+")";
					}
					newstr = newstr + strtmp +",";
				}
				expression = newstr.substring(0,newstr.length()-1);				

				MinMaxParser minmaxparser = new MinMaxParser();
				MinMaxParser parser =  minmaxparser;
				String filtexpr0 =  parser.parseRecursive(expression);
				filtexpr0 = "(Arithmetic"+filtexpr0 +")";
				expression = filtexpr0;
			}	
			
			return expression;
		}
}
