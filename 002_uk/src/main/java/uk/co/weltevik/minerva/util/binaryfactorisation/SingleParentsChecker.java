/*
 * Collapses single-parent helper nodes in a generated binary BN by rewriting expression text and
 * rewiring edges, editing the graph in place. The non-root pass handles generated nodes with one
 * parent: it substitutes the node's expression, or turns UMinus into a minus sign, into its first
 * child's expression or partitions, then links that child to the node's parent and removes the
 * node in most branches. The root pass pushes a generated parent's first function parameter into
 * its one-parent child, gives the child the grandparents, and then drops edges the child's
 * expression no longer names. The fields hold per-call scratch text.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.JepException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.Logger;

/**
 *  This class is used for single parents nodes removed from binary BN
 */
public class SingleParentsChecker {

	/** Nodes of the generated binary BN. */
	List generatedBNNodeList = new ArrayList();
	
	/** NPT of single parent node. */
	String singleParentNodeExpression = null;
	/** NPT of child of single parent node. */
	String singleParentNodeChildExpression = null;
	/** Expression of the single parent root node. */
	String singleParentRootNodeExpression = null;
	/** Expression of the parent of the single parent root node. */
	String singleParentRootNodeParentExpression = null;
	
	
	/**
	 * This is procedure for removing single parent node from binary BN.
	 * @param sourceBN sourceBN.
	 * @param generatedBN binary BN.
	 * @param expressionIdTable expressionIdTable
	 * @param expressionToBN expressionToBN
	 * @param converter converter.
	 * @return newly generated BN.
	 */
	public ExtendedBN SingleParentNodeRemover(ExtendedBN sourceBN, ExtendedBN generatedBN, HashMap expressionIdTable, ExpressionToBNGraph expressionToBN, BinaryBNConverter converter) {
	// firstBinaryBN starts as the graph passed in. If the pass throws, the caller still gets that
	// same object back, with any edits made before the exception.
	ExtendedBN firstBinaryBN = generatedBN; 
	ExtendedBN secondBinaryBN = null;		
		
	
	try { 
		// Only the non-root pass runs here. singleParentRootNodeParentRemover is a separate public
		// entry point that this method does not call.
		firstBinaryBN=singleParentNonRootNodeRemover(sourceBN, firstBinaryBN, expressionIdTable, expressionToBN, converter);		
		} catch (ExtendedBNException e) {
		// The exception is logged to Logger.err() and not rethrown, so a caller sees no failure
		// except in the log.
		e.printStackTrace(Logger.err());
		}				
	return firstBinaryBN;
	}
	

	/**
	 * Exchange new NPT to the child node of a single parent node and remove the single parent node
	 * @param sourceBN
	 * @param generatedBN
	 * @param expressionIdTable 
	 * @param expressionToBN 
	 * @param converter 
	 * @return
	 * @throws ExtendedBNException
	 */
	public ExtendedBN singleParentNonRootNodeRemover(ExtendedBN sourceBN, ExtendedBN generatedBN, HashMap expressionIdTable, ExpressionToBNGraph expressionToBN, BinaryBNConverter converter) throws ExtendedBNException {
		
//		use a list to save the single parents
		List<ExtendedNode> singleparentslist = new ArrayList<ExtendedNode>(); 
		// firstBinaryBN and generatedBN refer to one object, so every removal and rewrite below
		// lands on the caller's graph.
		ExtendedBN firstBinaryBN = generatedBN;
		// Replaces the shared field with this graph's node list, discarding whatever an earlier
		// call stored there.
		generatedBNNodeList = generatedBN.getExtendedNodes();
		List childNodeOutputList=new ArrayList();
			for(int i=0;i<generatedBNNodeList.size();i++) 
			{
				ExtendedNode generatedBNNodes = (ExtendedNode)generatedBNNodeList.get(i);
					// A node qualifies only if it is a generated helper: its short name contains
					// "new_node_" or "UMinus", or its connection id contains "_partition_". User
					// nodes are never collapsed by this pass.
					if(generatedBNNodes.getName().getShortDescription().toString().contains("new_node_") ||
							generatedBNNodes.getName().getShortDescription().toString().contains("UMinus") ||
							generatedBNNodes.getConnNodeId().contains("_partition_"))
					{
						// Only nodes with exactly one parent are collapsed. Such a node must also
						// have a child, because get(0) on an empty child list throws
						// IndexOutOfBoundsException. When there are several children, only the
						// first one returned is rewritten.
						if(converter.getParentNumber(generatedBN, generatedBNNodes)==1)
						{
							// A fresh list for each node. setSingleParentNodeChild appends the
							// rebuilt parameters to it, so it must not be shared between nodes.
							List parameters=new ArrayList();
							// get single parent node
							ExtendedNode singleParentNode = generatedBNNodes;
							// to get the parent of single parent node
								ExtendedNode singleParentNodeParent = (ExtendedNode) generatedBN.getParentNodes(singleParentNode).get(0);
								// to get the child of single parent node
								ExtendedNode singleParentNodeChild = (ExtendedNode) generatedBN.getChildNodes(singleParentNode).get(0);
								// UMinus nodes are not substituted with their own expression. The
								// "UMinus" token in the child's text is turned into a plain minus
								// sign instead.
								if(generatedBNNodes.getName().getShortDescription().toString().contains("UMinus"))
								{
									// In function mode 2 the child's partitioned function list is
									// rewritten entry by entry. Any other mode rebuilds one
									// expression looked up in expressionIdTable.
									if(singleParentNodeChild.getFunctionMode()==2)
									{							
										// Gets one entry per partition, in the same order, so the
										// list set back on the child lines up with the original
										// partitions.
										List expressions = new ArrayList();
										for(int j=0;j<singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().size();j++)
										{
											List patitionedParametersList=new ArrayList();
											// The shared field is overwritten for every partition,
											// so after the loop it holds the last partition's
											// text.
											singleParentNodeChildExpression=singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j).toString();
											if(singleParentNodeChildExpression.contains("UMinus"))
											{
												// Logs each partition that holds UMinus before it is
												// rewritten.
												Logger.out().println("test singleParentNodeExpression node is " + singleParentNodeChildExpression);
												CharSequence inputStr = singleParentNodeChildExpression;
												String patternStr = "UMinus";
												String replacementStr = "-";
												// Compile regular expression
												Pattern pattern = Pattern.compile(patternStr);
												// Replace all occurrences of pattern in input
												Matcher matcher = pattern.matcher(inputStr);
												// Every "UMinus" becomes "-". For example, the text
												// "Arithmetic(UMinus(x))" becomes
												// "Arithmetic(-(x))".
												String output = matcher.replaceAll(replacementStr);
												// node_expression is keyed by the child's short
												// name. With several UMinus partitions each write
												// replaces the last, so the map keeps only the final
												// rewritten partition.
												expressionToBN.node_expression.put(singleParentNodeChild.getName().getShortDescription(), output);
												String partitionedNodeParam=output.toString();
												// Keeps the text between the first "(" and the last
												// ")". In the example above the single parameter
												// becomes "-(x)".
												String param=getExpressionforStatisticDistribution(partitionedNodeParam);
												patitionedParametersList.add(param);
												// A partition that holds UMinus is rebuilt as
												// Arithmetic from the text between its outer
												// brackets, whatever its original type was.
												expressions.add(new ExtendedNodeFunction("Arithmetic", patitionedParametersList));
											}
											else
											{
												// A partition without UMinus keeps its original
												// function object, and so its type.
												String nodeParam=singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j).toString();
												String param=getExpressionforStatisticDistribution(nodeParam);
												patitionedParametersList.add(param);
												// The original function object is reused unchanged,
												// so its type and parameters carry over.
												expressions.add(singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j));
											}
										}
										// The child is fetched from the graph by short name before
										// the new list is set. Its parent edge is then added
										// before the node is removed.
										generatedBN.getExtendedNodeWithName(singleParentNodeChild.getName().getShortDescription()).setPartitionedExpressions(expressions);
										// Linking the child straight to the collapsed node's
										// parent keeps the dependency that used to run through
										// that node.
										singleParentNodeChild.addParent(singleParentNodeParent);
										// Removal comes after the rewiring, so the child never
										// loses its route to the upstream node.
										generatedBN.removeExtendedNode(singleParentNode);
										
									}
									else
									{
										// expressionIdTable must hold the child's short name as a
										// key; a missing key yields null, and toString then throws
										// NullPointerException.
										singleParentNodeChildExpression = expressionIdTable.get(singleParentNodeChild.getName().getShortDescription()).toString();
										
										CharSequence inputStr = singleParentNodeChildExpression;
										String patternStr = "UMinus";
										String replacementStr = "-";
										
										// Compile regular expression
										Pattern pattern = Pattern.compile(patternStr);
										
										// Replace all occurrences of pattern in input
										Matcher matcher = pattern.matcher(inputStr);
										// For example, "UMinus(a)+b" becomes "-(a)+b".
										String output = matcher.replaceAll(replacementStr);
										List paramstersResults = new ArrayList();
										// Rebuilds the child's function from the rewritten text
										// according to the child's current function type, filling
										// the parameters list.
										singleParentNodeChild=setSingleParentNodeChild(output, parameters, singleParentNodeChild, paramstersResults);
										singleParentNodeChild.addParent(singleParentNodeParent);
										generatedBN.removeExtendedNode(singleParentNode);
									}
									
								}
								else {
									
									// Non-UMinus helpers are inlined: the node's own expression
									// replaces its name inside the child's expression.
									if(singleParentNodeChild.getFunctionMode()!=2)
									{
										List paramstersResults = new ArrayList();
										// Both expressions are read from expressionIdTable by
										// short name; each key must be present or toString throws
										// NullPointerException.
										singleParentNodeExpression = expressionIdTable.get(singleParentNode.getName().getShortDescription()).toString();
										singleParentNodeChildExpression = expressionIdTable.get(singleParentNodeChild.getName().getShortDescription()).toString();
										// Expressions holding "_Y_" or "_Z_" are inserted as they
										// are. Others are bracketed so they act as one term: with
										// node expression "a+b" and child "N*2", the result is
										// "(a+b)*2" rather than "a+b*2".
										if(!singleParentNodeExpression.toString().contains("_Y_") && !singleParentNodeExpression.toString().contains("_Z_") )
										{
											singleParentNodeExpression ="(" + singleParentNodeExpression + ")"; 
										}
										// Replaces each standalone occurrence of the node's short
										// name in the child's expression.
										String output =	getExpressiontoReplaceNPT(singleParentNodeChildExpression, singleParentNode, singleParentNodeExpression);
										singleParentNodeChild=setSingleParentNodeChild(output, parameters, singleParentNodeChild, paramstersResults);
										singleParentNodeChild.addParent(singleParentNodeParent);
										// Parameters of the child's function after the rebuild,
										// checked for the node's connection id.
										List removep=singleParentNodeChild.getCurrentNodeFunction().getParameters();
//										check if the single parent node is in the function of its child node
										for(int s=0;s<removep.size();s++)
										{
											// The cast assumes every parameter is held as a
											// String.
											String checknode=(String)removep.get(s);
											// A match means the child's function still names the
											// node by id. The loop stops here and the node stays
											// in the graph.
											if(checknode.equals(singleParentNode.getConnNodeId()))
											{
												break;
											}
											
											  // The node is removed only when the scan reaches the
											  // last parameter without a match. For example,
											  // parameters ["x*2"] with id "n1" remove it at s=0.
											  // An empty parameter list never enters the loop, so
											  // the node is kept.
											  if(s == removep.size()-1)
											  {
												  generatedBN.removeExtendedNode(singleParentNode);
											  }
											}
										
			
										// Records the child's rewritten expression under its short
										// name for later steps.
										expressionToBN.node_expression.put(singleParentNodeChild.getName().getShortDescription(), output);
			
									}
									else
									{
										// A partitioned child is rewritten partition by partition,
										// and every partition is carried into the new list.
										List expressions = new ArrayList();
										// Same precondition: the node's short name must be a key
										// in expressionIdTable.
										singleParentNodeExpression = expressionIdTable.get(singleParentNode.getName().getShortDescription()).toString();
										for(int j=0;j<singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().size();j++)
										{
											List patitionedParametersList=new ArrayList();
											singleParentNodeChildExpression=singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j).toString();
											// A partition is rewritten when its text contains the
											// node's connection id. The substitution itself
											// matches the node's short name.
											if(singleParentNodeChildExpression.contains(singleParentNode.getConnNodeId()))
											{
												// Inserts the node's expression for its name within
												// this partition's text only.
												String output =	getExpressiontoReplaceNPT(singleParentNodeChildExpression, singleParentNode, singleParentNodeExpression);
												expressionToBN.node_expression.put(singleParentNodeChild.getName().getShortDescription(), output);
												String partitionedNodeParam=output.toString();
												String param=getExpressionforStatisticDistribution(partitionedNodeParam);
												patitionedParametersList.add(param);
												// The rebuilt partition takes the function type of
												// the collapsed node, not that of the partition.
												// Each name below is compared in turn, and the equal
												// one creates the new function from the extracted
												// parameter text.
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Arithmetic")){
													expressions.add(new ExtendedNodeFunction("Arithmetic", patitionedParametersList));
												}
												
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Beta")){
													expressions.add(new ExtendedNodeFunction("Beta", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("BetaPert")){
													expressions.add(new ExtendedNodeFunction("BetaPert", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Binomial")){
													expressions.add(new ExtendedNodeFunction("Binomial", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("ChiSquared")){
													expressions.add(new ExtendedNodeFunction("ChiSquared", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Exponential")){
													expressions.add(new ExtendedNodeFunction("Exponential", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("ExtremeValue")){
													expressions.add(new ExtendedNodeFunction("ExtremeValue", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Gamma")){
													expressions.add(new ExtendedNodeFunction("Gamma", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Geometric")){
													expressions.add(new ExtendedNodeFunction("Geometric", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Hypergeometric")){
													expressions.add(new ExtendedNodeFunction("Hypergeometric", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("LogNormal")){
													expressions.add(new ExtendedNodeFunction("LogNormal", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Logistic")){
													expressions.add(new ExtendedNodeFunction("Logistic", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("NegativeBinomial")){
													expressions.add(new ExtendedNodeFunction("NegativeBinomial", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Poisson")){
													expressions.add(new ExtendedNodeFunction("Poisson", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Student")){
													expressions.add(new ExtendedNodeFunction("Student", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("TNormal")){
													expressions.add(new ExtendedNodeFunction("TNormal", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Normal")){
													expressions.add(new ExtendedNodeFunction("Normal", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Triangle")){
													expressions.add(new ExtendedNodeFunction("Triangle", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Uniform")){
													expressions.add(new ExtendedNodeFunction("Uniform", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Weibull")){
													expressions.add(new ExtendedNodeFunction("Weibull", patitionedParametersList));
												}
												if(singleParentNode.getCurrentNodeFunction().getName().equals("Comparative")){
													expressions.add(new ExtendedNodeFunction("Comparative", patitionedParametersList));
												}
											}
											else
											{
												String nodeParam=singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j).toString();
												// Partitions that do not mention the node keep their
												// original function object, so their type and
												// parameters carry over unchanged.
												ExtendedNodeFunction expf=(ExtendedNodeFunction)singleParentNodeChild.getCurrentPartitionedModelNodeFunctions().get(j);
												String param=getExpressionforStatisticDistribution(nodeParam);
												patitionedParametersList.add(param);
												expressions.add(expf);
											}
										}
										// As in the UMinus branch, the child gets the new
										// partition list and the parent edge, and the node is then
										// removed.
										generatedBN.getExtendedNodeWithName(singleParentNodeChild.getName().getShortDescription()).setPartitionedExpressions(expressions);
										singleParentNodeChild.addParent(singleParentNodeParent);
										generatedBN.removeExtendedNode(singleParentNode);
									}
								
								}
							
							}						
					}
				}

			firstBinaryBN = generatedBN;	
			if(singleparentslist.size()!= 0)
			{
				for(int t=0;t<singleparentslist.size();t++)
				{
					ExtendedNode enode = singleparentslist.get(t);
					if(firstBinaryBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId()) != null)
					{
					}
				}	
			}
			
		
		
		
		// Returns the graph that was passed in, now edited.
		return firstBinaryBN;
			
	}
	
	
	
	/**
	 * This is procedure for transfer single parent root node's expression to its single parent's parent
	 * and change the single parent root node's child's expression
	 * @param sourceBN
	 * @param generatedBN
	 * @param expressionIdTable 
	 * @param expressionToBN 
	 * @param converter 
	 * @return
	 * @throws ExtendedBNException
	 * @throws JepException
	 */public ExtendedBN singleParentRootNodeParentRemover(ExtendedBN sourceBN, ExtendedBN generatedBN, HashMap expressionIdTable, ExpressionToBNGraph expressionToBN,  BinaryBNConverter converter) throws ExtendedBNException, JepException {
		
			// Both local references point to the caller's graph, so all edits here are made in
			// place.
			ExtendedBN firstBinaryBN = generatedBN;
			ExtendedBN secondBinaryBN = firstBinaryBN;
			firstBinaryBN.getModel();
			
//			use a list to save the single parents
			List<ExtendedNode> singleparentslist = new ArrayList<ExtendedNode>(); 
			
			// Overwrites the shared node list field with this graph's nodes.
			generatedBNNodeList = firstBinaryBN.getExtendedNodes();
			
			for(int i=0;i<generatedBNNodeList.size();i++) 
			{
				// A candidate has exactly one parent and at least one child. Its parent must be a
				// generated node whose short name contains "new_node_".
				ExtendedNode newgeneratedBNNodes = (ExtendedNode)generatedBNNodeList.get(i);
//				for node that only has one parent and has children
				if(converter.getParentNumber(firstBinaryBN, newgeneratedBNNodes)==1 && !firstBinaryBN.getChildNodes(newgeneratedBNNodes).isEmpty())
				{
					ExtendedNode singleParentRootNodeParent = (ExtendedNode) firstBinaryBN.getParentNodes(newgeneratedBNNodes).get(0);
					if(singleParentRootNodeParent.getName().getShortDescription().toString().contains("new_node_"))
					{
						List paramstersResults = new ArrayList(); 
						
						ExtendedNode singleParentRootNode = newgeneratedBNNodes;
						// The parent is recorded before the function check, so the pruning pass
						// below examines its edges even if the node has no function.
						singleparentslist.add(singleParentRootNodeParent); 
						// get single parent root node expression
						if (singleParentRootNode.getCurrentNodeFunction() != null)
						{
							 // Stores the node's whole function text in a shared field,
							 // overwritten by each candidate.
							 singleParentRootNodeExpression = singleParentRootNode.getCurrentNodeFunction().toString();
							ExtendedNodeFunction singleParentRootNodeParentFunction = singleParentRootNodeParent.getCurrentNodeFunction();		
							// Only parameter 0 of the parent's function is used as the substituted
							// expression. The parent must have a function with at least one
							// parameter, or this line throws.
							singleParentRootNodeParentExpression = singleParentRootNodeParentFunction.getParameters().get(0).toString();
						// A parent expression containing "+", "-", "*" or "/" is bracketed so that
						// it binds as one term where it is substituted.
						if(singleParentRootNodeParentExpression.contains("+") || singleParentRootNodeParentExpression.contains("-") || singleParentRootNodeParentExpression.contains("*") || singleParentRootNodeParentExpression.contains("/"))
								{
										// For example, "a-b" becomes "(a-b)". A "-" anywhere
										// triggers this, so "-1" becomes "(-1)" as well.
										singleParentRootNodeParentExpression ="(" + singleParentRootNodeParentExpression + ")"; 
								}
							
								// Replaces the parent's short name in the node's function text.
								// With node text "Normal(P,1)" and parent expression "(x+y)", the
								// output is "Normal((x+y),1)".
								String output =	getExpressiontoReplaceNPT(singleParentRootNodeExpression, singleParentRootNodeParent, singleParentRootNodeParentExpression);
								// Splits between the first "(" and the last ")" at each comma. The
								// example above gives ["(x+y)", "1"].
								paramstersResults = getNumofParamsforStatisticDistribution(output);
								List singleParentRootNodeParentsParList=new ArrayList();
								singleParentRootNodeParentsParList=firstBinaryBN.getParentNodes(singleParentRootNodeParent);
								for(int l=0;l<singleParentRootNodeParentsParList.size();l++)
								{
									ExtendedNode singleParentRootNodeParentsPar = (ExtendedNode) singleParentRootNodeParentsParList.get(l);;
									// Each grandparent becomes a parent of the node, because the
									// node's expression now names what the generated parent used
									// to compute. The edge from the generated parent itself is
									// left for the pruning loop.
									singleParentRootNode.addParent(singleParentRootNodeParentsPar);
								}
										
										
								// The type is chosen from the node's original function text by
								// substring tests in this order. Beta excludes BetaPert and
								// Binomial excludes NegativeBinomial. LogNormal and TNormal are
								// tested before Normal, since both names contain "Normal".
								if(singleParentRootNodeExpression.contains("Arithmetic"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic", paramstersResults);
									
									// The comma split also cuts nested calls:
									// "Arithmetic(max(a,b))" gives ["max(a", "b)"]. The pieces are
									// therefore joined back with commas into one parameter,
									// "max(a,b)".
									if(paramstersResults.size()>1)
									{
										List param=new ArrayList();
										String str="";
										for(int pi=0;pi<paramstersResults.size();pi++)
										{
											str=str+paramstersResults.get(pi)+",";
											
										}
										// Drops the comma left after the last piece.
										str =str.substring(0, str.length()-1);
										param.add(str);
										function.setParameters(param);
									}	
									// With a single piece, the function built above keeps the
									// split list as it is.
									singleParentRootNode.setExpression(function);
								}
								
								else if(singleParentRootNodeExpression.contains("Beta") && !singleParentRootNodeExpression.contains("BetaPert"))
								{
									// These setter helpers take a fixed number of leading pieces
									// for each distribution, and each needs at least that many
									// pieces.
									setBetaFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("BetaPert"))
								{
									setBetaPertFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Binomial") && !singleParentRootNodeExpression.contains("NegativeBinomial"))
								{
									setBinomialFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("ChiSquared"))
								{
									// ChiSquared, Exponential, ExtremeValue, Geometric, Poisson
									// and Student take the whole split list as parameters.
									ExtendedNodeFunction function = new ExtendedNodeFunction("ChiSquared", paramstersResults);
									singleParentRootNode.setExpression(function);
								}
								else if(singleParentRootNodeExpression.contains("Exponential"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("Exponential", paramstersResults);
									singleParentRootNode.setExpression(function);
								}
								else if(singleParentRootNodeExpression.contains("ExtremeValue"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("ExtremeValue", paramstersResults);
									singleParentRootNode.setExpression(function);
								}
								else if(singleParentRootNodeExpression.contains("Gamma"))
								{
									setGammaFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Geometric"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("Geometric", paramstersResults);
									singleParentRootNode.setExpression(function);
								}														
								else if(singleParentRootNodeExpression.contains("Hypergeometric"))
								{
									setHypergeometricFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Logistic"))
								{
									setLogisticFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("LogNormal"))
								{
									setLogNormalFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("NegativeBinomial"))
								{
									setNegativeBinomialFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("TNormal"))
								{
									setTNormalFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Normal"))
								{
									setNormalFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Poisson"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("Poisson", paramstersResults);
									singleParentRootNode.setExpression(function);
								}
								else if(singleParentRootNodeExpression.contains("Student"))
								{
									ExtendedNodeFunction function = new ExtendedNodeFunction("Student", paramstersResults);
									singleParentRootNode.setExpression(function);
								}
								else if(singleParentRootNodeExpression.contains("Triangle"))
								{
									setTriangleFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Uniform"))
								{
									setUniformFunctiontoNode(paramstersResults, singleParentRootNode);;
								}
								else if(singleParentRootNodeExpression.contains("Weibull"))
								{
									setWeibullFunctiontoNode(paramstersResults, singleParentRootNode);
								}
								else if(singleParentRootNodeExpression.contains("Comparative"))
								{
									setComparativeFunctiontoNode(paramstersResults, singleParentRootNode);
								}
						}
							}		
						}
				}
			// Pruning pass: for each recorded generated parent still in the graph, edges to
			// children whose expression no longer mentions it are removed.
			if(singleparentslist.size()!= 0)
			{
				for(int t=0;t<singleparentslist.size();t++)
				{
					ExtendedNode enode = singleparentslist.get(t);
					// The lookup is by connection id. A parent recorded for several candidates is
					// checked once per record.
					if(firstBinaryBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId()) != null)
					{
						List<ExtendedNode> cnodes = firstBinaryBN.getChildNodes(enode);
						for(int ti = 0;ti<cnodes.size();ti++)
						{
							ExtendedNode cenode = cnodes.get(ti);
							// The test is a plain substring check on the child's expression text,
							// so every child must have a non-null expression. An id that is part
							// of a longer id still counts as a mention.
							if(!cenode.getExpression().toString().contains(enode.getConnNodeId()))
							{
								// The edge goes once the child no longer refers to the parent, for
								// example after its name was replaced by the parent's expression.
								firstBinaryBN.removeRelationship(enode, cenode);
							}
						}
					}
				}	
			}
			
			secondBinaryBN=firstBinaryBN;
			
			// Returns the same graph object that was passed in.
			return secondBinaryBN;
	}
	
	/**
	 * Replaces every occurrence of the single parent node's name in the child expression
	 * with the single parent node's expression.
	 */
	public String getExpressiontoReplaceNPT(String singleParentNodeChildExpression, ExtendedNode singleParentNode, String singleParentNodeExpression)
	{
		CharSequence inputStr = singleParentNodeChildExpression;
		String patternStr = null;
		// A node holding a Comparative function is referred to in child expressions as
		// name=="True". The whole comparison is therefore the text to be replaced.
		if(singleParentNode.containsFunctionOfType("Comparative"))
		{
			 // The lookbehind (?<!\w) stops a match that starts inside a longer name. With name
			 // "A", the "A" inside "XA" is left alone.
			 patternStr = "(?<!\\w)" + singleParentNode.getName().getShortDescription().toString()+"==\"True\"";
		}
		else 
			patternStr = "(?<!\\w)" + singleParentNode.getName().getShortDescription().toString() + "(?!\\w)";
		// Example: for name "A", "A*2+AB" with replacement "(x+1)" gives "(x+1)*2+AB". The "A" in
		// "AB" is followed by a word character, so the lookahead rejects it.
		String replacementStr = singleParentNodeExpression;
		// Compile regular expression
		Pattern pattern = Pattern.compile(patternStr);
		
		// Replace all occurrences of pattern in input
		Matcher matcher = pattern.matcher(inputStr);
		// Every match is replaced. When the name does not occur, the input text is returned
		// unchanged.
		return matcher.replaceAll(replacementStr);
	}
	
	
	
	/**
	 * Returns the text between the first "(" and the last ")" of a function.
	 * @param nodeFunction
	 * @return
	 */
	public String getExpressionforStatisticDistribution(String nodeFunction)
	{
		// For "Normal(a,(b+c))" the result is "a,(b+c)". Without any "(" the start index is 0.
		int bracketPos = nodeFunction.indexOf("(");
		// A ")" must be present: lastIndexOf returns -1 otherwise, and subSequence then throws
		// StringIndexOutOfBoundsException.
		int lastBrackPos = nodeFunction.lastIndexOf(")");
		return (String) nodeFunction.subSequence(bracketPos + 1, lastBrackPos);
	}
	
	
	
	/**
	 * Splits the text between the first "(" and the last ")" at every comma.
	 * @param output
	 * @return
	 */
	
public List getNumofParamsforStatisticDistribution(String output)
{
	
	// Cutting starts just after the first "(" and the final piece ends at the last ")". Commas are
	// assumed to lie between them.
	int bracketPos = output.indexOf("(");
	int lastBrackPos = output.lastIndexOf(")");
	// Records the comma positions already cut. The same comma is found again from several values
	// of j and must be cut only once.
	List numberofParams = new Vector();
	
	List paramstersResults = new ArrayList(); 
	int startPoint = 0;
	int firstBracket = bracketPos;
	// j steps over every index. indexOf(",", j) returns the next comma at or after j, so each
	// comma is found in order.
	for(int  j = 0; j < output.length(); j ++)
	{
		int commaLocation = output.indexOf(",", j);
		if(commaLocation!=-1)
		{
			if(numberofParams.contains(commaLocation)==false)
			{	
				numberofParams.add(commaLocation);
				// Takes the text from just after the previous cut up to this comma, then moves the
				// cut to the comma.
				paramstersResults.add(output.subSequence(firstBracket+1, commaLocation));
				firstBracket=commaLocation;
			}
		}
		
	}
	// Adds the piece between the last comma and the last ")". For "Normal(a,b)", the pieces are
	// "a" (positions 7 to 8) and "b" (positions 9 to 10).
	paramstersResults.add(output.subSequence(firstBracket+1, lastBrackPos));
	
	// Nested commas are cut too: "f(g(a,b),c)" gives "g(a", "b)" and "c".
	return paramstersResults;
	
}




  public ExtendedNode setBetaPertFunctiontoNode(List paramstersResults, ExtendedNode node)
		{
			
			// The four get calls need at least four entries, or IndexOutOfBoundsException is
			// thrown. The function is built from the full paramstersResults list.
			List parametersfornode = new ArrayList();
			parametersfornode.add(paramstersResults.get(0));
			parametersfornode.add(paramstersResults.get(1));	
			parametersfornode.add(paramstersResults.get(2));
			parametersfornode.add(paramstersResults.get(3));
			ExtendedNodeFunction newfunction = new ExtendedNodeFunction("BetaPert", paramstersResults );
			node.setExpression(newfunction);
			return node;
		}	

  public ExtendedNode setBetaFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// As with BetaPert, at least four entries are required, and the full list is given to the
		// new Beta function.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		parametersfornode.add(paramstersResults.get(2));
		parametersfornode.add(paramstersResults.get(3));
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Beta", paramstersResults );
		node.setExpression(newfunction);
		return node;
	}	
  
   public ExtendedNode setBinomialFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Keeps the first two pieces and drops any extra ones. Fewer than two throws
		// IndexOutOfBoundsException.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Binomial", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setGammaFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Gamma keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Gamma", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setHypergeometricFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Hypergeometric keeps the first three pieces, so at least three are required.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		parametersfornode.add(paramstersResults.get(2));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Hypergeometric", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setLogisticFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Logistic keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Logistic", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setLogNormalFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// LogNormal keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("LogNormal", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setNegativeBinomialFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// NegativeBinomial keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("NegativeBinomial", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setNormalFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Normal keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Normal", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
   public ExtendedNode setTNormalFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// TNormal keeps the first four pieces, so at least four are required.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		parametersfornode.add(paramstersResults.get(2));
		parametersfornode.add(paramstersResults.get(3));
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("TNormal", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}	
   
  public ExtendedNode setUniformFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Uniform keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Uniform", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}
  
  public ExtendedNode setTriangleFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Triangle keeps the first three pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		parametersfornode.add(paramstersResults.get(2));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Triangle", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}
  
  public ExtendedNode setWeibullFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Weibull keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Weibull", parametersfornode );
		node.setExpression(newfunction);
		return node;
	}
  
  public ExtendedNode setComparativeFunctiontoNode(List paramstersResults, ExtendedNode node)
	{
		
		// Comparative keeps the first two pieces.
		List parametersfornode = new ArrayList();
		parametersfornode.add(paramstersResults.get(0));
		parametersfornode.add(paramstersResults.get(1));	
		ExtendedNodeFunction newfunction = new ExtendedNodeFunction("Comparative", parametersfornode);
		node.setExpression(newfunction);
		return node;
	}
  /**
   * Sets the new expression on the child node, built according to the type of its current function.
   * @param output
   * @param parameters
   * @param singleParentNodeChild
   * @param paramstersResults
   * @return
   */
   public ExtendedNode setSingleParentNodeChild(String output, List parameters, ExtendedNode singleParentNodeChild, List paramstersResults)
   {
	   // These are separate if tests, not an else-if chain. Each one reads the child's current
	   // function again and decides how output is turned into parameters.
	   if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Arithmetic"))
	   {
		
			// Arithmetic takes the whole rewritten text as one parameter, appended to the caller's
			// list.
			parameters.add(output); 
			ExtendedNodeFunction function = new ExtendedNodeFunction("Arithmetic", parameters);
			singleParentNodeChild.setExpression(function);
		}
	   
	   
	   if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Comparative"))
	   {
		parameters.add(output); 
		ExtendedNodeFunction function = new ExtendedNodeFunction("Comparative", parameters);
		singleParentNodeChild.setExpression(function);
	   }
	   
	   
	   
	   // Excludes BetaPert, whose name also contains "Beta".
	   if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Beta") && !singleParentNodeChild.getCurrentNodeFunction().toString().contains("BetaPert"))
	   {
		   // Wrapping output in brackets makes the split read the entire text as the argument
		   // list. For example, "a,b,0,1" becomes ["a", "b", "0", "1"].
		   output ="(" + output + ")";
		   paramstersResults = getNumofParamsforStatisticDistribution(output);
			setBetaFunctiontoNode(paramstersResults, singleParentNodeChild);
	   }
	   if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("BetaPert"))
	   {
		   output ="(" + output + ")";
		   paramstersResults = getNumofParamsforStatisticDistribution(output);
			setBetaPertFunctiontoNode(paramstersResults, singleParentNodeChild);
	   }
	  
    	// Excludes NegativeBinomial. The text is then stripped of every "Binomial(" and of a final
    	// ")", and split at commas.
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Binomial") && !singleParentNodeChild.getCurrentNodeFunction().toString().contains("NegativeBinomial"))
    	{
    		// Example: "Binomial(n,0.5)" becomes "n,0.5)".
    		output = StrReplace(output,"Binomial(", "");

    		// The ")" is dropped only when it is the last character. In the example this leaves
    		// "n,0.5", which splits into ["n", "0.5"].
    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("Binomial", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	
    	
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("ChiSquared"))
    	{
    		// ChiSquared follows the same strip-then-split steps as Binomial, with its own prefix.
    		output = StrReplace(output,"ChiSquared(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("ChiSquared", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	 
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Gamma"))
   	   {
    		 // Gamma text is bracketed whole and split at commas, then its first two pieces are
    		 // kept.
    		 output ="(" + output + ")";
   		   paramstersResults = getNumofParamsforStatisticDistribution(output);
   			setGammaFunctiontoNode(paramstersResults, singleParentNodeChild);
   	   }
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Exponential"))
    	{
    		// Exponential follows the strip-then-split steps.
    		output = StrReplace(output,"Exponential(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("Exponential", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("ExtremeValue"))
    	{
    		// ExtremeValue follows the strip-then-split steps.
    		output = StrReplace(output,"ExtremeValue(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("ExtremeValue", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	// Hypergeometric does not match here, because its name has a lower-case "g" in
    	// "geometric".
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Geometric"))
    	{
    		output = StrReplace(output,"Geometric(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("Geometric", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Hypergeometric"))
    	{
    		// Hypergeometric is bracketed only when output has no "(". Otherwise the text between
    		// the first "(" and the last ")" is split, so "Hypergeometric(a,b,c)" gives ["a", "b",
    		// "c"].
    		if(output.contains("(")==false)
  		   {
    			 output ="(" + output + ")";
  		   }
  		   paramstersResults = getNumofParamsforStatisticDistribution(output);
  			setHypergeometricFunctiontoNode(paramstersResults, singleParentNodeChild);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Logistic"))
    	{
    		// Logistic uses the same conditional bracketing as Hypergeometric.
    		if(output.contains("(")==false)
  		   {
    			 output ="(" + output + ")";
  		   }
  		   paramstersResults = getNumofParamsforStatisticDistribution(output);
  			setLogisticFunctiontoNode(paramstersResults, singleParentNodeChild);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("LogNormal"))
 	   {
    		 // LogNormal text is bracketed whole, split, and its first two pieces kept.
    		 output ="(" + output + ")";
   		   paramstersResults = getNumofParamsforStatisticDistribution(output);
   			setLogNormalFunctiontoNode(paramstersResults, singleParentNodeChild);
   	   }
    	// The Binomial test above excludes this name, so only this block handles NegativeBinomial.
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("NegativeBinomial"))
 	   {
    		output ="(" + output + ")";
   		   paramstersResults = getNumofParamsforStatisticDistribution(output);
   			setNegativeBinomialFunctiontoNode(paramstersResults, singleParentNodeChild);
   	   }
    	// An exact name match, so TNormal and LogNormal, which contain "Normal", do not enter this
    	// block.
    	if(singleParentNodeChild.getCurrentNodeFunction().getName().equals("Normal"))
    	{
    		 output ="(" + output + ")";
    		   paramstersResults = getNumofParamsforStatisticDistribution(output);
    			setNormalFunctiontoNode(paramstersResults, singleParentNodeChild);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Poisson"))
    	{
    		// Poisson follows the strip-then-split steps.
    		output = StrReplace(output,"Poisson(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("Poisson", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Student"))
    	{
    		// Student follows the strip-then-split steps.
    		output = StrReplace(output,"Student(", "");

    		if(output.lastIndexOf(")")==output.length()-1)
    		{	
    			output = output.substring(0, output.length()-1);
		    }
    		else
    			output = output.substring(0, output.length());
		    String[] paramlist = output.split(",");
		    for (int j = 0; j < paramlist.length; j++)
			 {
				String param = paramlist[j];
				parameters.add(param);
		     }
		    		    
			ExtendedNodeFunction function = new ExtendedNodeFunction("Student", parameters);
		    singleParentNodeChild.setExpression(function);
    	}
    	// Exact name match; four pieces are required after the split.
    	if(singleParentNodeChild.getCurrentNodeFunction().getName().equals("TNormal"))
    	{
    		output = "(" + output + ")";
    		paramstersResults = getNumofParamsforStatisticDistribution(output);
    		setTNormalFunctiontoNode(paramstersResults, singleParentNodeChild);
    	}
    	if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Uniform"))
    	{
    		 // Uniform text is bracketed whole and its first two pieces kept.
    		 output ="(" + output + ")";
    		   paramstersResults = getNumofParamsforStatisticDistribution(output);
    			setUniformFunctiontoNode(paramstersResults, singleParentNodeChild);
    	}
  	  if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Triangle"))
  	   {
  		// Triangle text is bracketed whole and its first three pieces kept.
  		output = "(" + output + ")";
  		   paramstersResults = getNumofParamsforStatisticDistribution(output);
  			setTriangleFunctiontoNode(paramstersResults, singleParentNodeChild);
  	   }
  		if(singleParentNodeChild.getCurrentNodeFunction().toString().contains("Weibull"))
  	   {
  		  // Weibull text is bracketed whole and its first two pieces kept.
  		  output = "(" + output + ")";
  		   paramstersResults = getNumofParamsforStatisticDistribution(output);
  			setWeibullFunctiontoNode(paramstersResults, singleParentNodeChild);
  	   }
   
    	// Returns the same child object, now carrying the new expression.
    	return singleParentNodeChild;
   }
   public static String StrReplace(String rStr, String rFix, String rRep){
		// l is where the next search for rFix starts.
		int l = 0;
		  String gRtnStr = rStr;

		  do {

		   // Searches the current string from l. When no occurrence is left, the accumulated
		   // result is returned.
		   l = rStr.indexOf(rFix, l);      

		   if (l == -1)

		    return  gRtnStr.substring(0, gRtnStr.length());
		   
		   // Splices rRep in place of this occurrence of rFix.
		   gRtnStr =  rStr.substring(0, l) + rRep  +
		     rStr.substring(l + rFix.length());

		   // Resumes the search just past the inserted text, so a replacement containing rFix is
		   // not replaced again. For example, StrReplace("ab","a","aa") gives "aab".
		   l += rRep.length();

		   // The next search runs on the updated string. For example, removing "Poisson(" from
		   // "Poisson(Poisson(x))" gives "x))".
		   rStr = gRtnStr;

		  } while (true);

		 }
   
}
