/*
 * Turns selected Extended BNs of a model into binary versions held in a new model. Continuous
 * nodes that have more than two continuous or integer interval parents and an expression go to
 * ExpressionNodeConverter or PartitionedExpressionNodeConverter, which add nodes to the generated
 * network; every other node is cloned. Throughout, nodes whose id contains new_node_ are treated
 * as these added nodes. convertBNList drives the work: it calls convertBNToBinaryBN once per
 * source network, copies states, NPTs, questionnaires, message passing links and scenarios, and
 * saves the model as Factorized.cmp. Each conversion rewrites max/min markers and recomputes state
 * bounds by evaluating expressions with Jep over combinations of parent state bounds.
 * mapNodesForBNList later copies marginal results back into the source networks and destroys the
 * binary model.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Jep;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.ConfigurableParser;
import com.singularsys.jep.functions.Add;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.MinMaxParser;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Beta;
import uk.co.weltevik.minerva.util.nptgenerator.Binomial;
import uk.co.weltevik.minerva.util.nptgenerator.ChiSquared;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.ExtremeValue;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.Geometric;
import uk.co.weltevik.minerva.util.nptgenerator.Hypergeometric;
import uk.co.weltevik.minerva.util.nptgenerator.LogNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Logistic;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.NegativeBinomial;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Poisson;
import uk.co.weltevik.minerva.util.nptgenerator.Student;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.Weibull;

public class BinaryBNConverter implements Progressable{
	
	Hashtable binaryFactorizedNodesTable = new Hashtable();
	/**
	 * Model read from Original.cmp in the application directory by the constructor. convertBNList
	 * takes questionnaires, message passing links, the source networks for state copying and the
	 * simulation iteration count from this model rather than from its originalModel argument; if
	 * loading fails it stays the empty Model created here.
	 */
	Model originalModelx = new Model();
	/**
	 * Networks recorded as factorised: one per partitioned node converted here, plus whatever
	 * ExpressionNodeConverter adds, since it receives the list. Being an instance field it keeps
	 * entries from earlier calls of convertBNToBinaryBN, so recloneBigamyNode pairs each call's
	 * node list with the tail of this list.
	 */
	List factorizedBNList = new ArrayList();
	/**
	 * Converted nodes, each followed by its parents, appended by convertBNToBinaryBN and kept
	 * across calls; findNodeChildren compares the toString of its entries with node short names.
	 */
	List bigamyNetwork = new ArrayList();
	public List clonedNodeList = new ArrayList();
	//the counter used to rename the duplicate node name.
	public static int ncounter =0;
	Boolean factorizeFlag = false;
	/**
	 * Function type names tested as prefixes of a node function's text with indexOf equal to zero,
	 * so Normal does not match text that starts with TNormal, and Binomial does not match
	 * NegativeBinomial. The index found also picks the type name given to functypeconverter for
	 * partitions. Arithmetic is not listed, so arithmetic functions match no entry.
	 */
	List maxminstatsList = new ArrayList();
	/**
	 * Folder under the user's home directory that holds Original.cmp, read by the constructor, and
	 * Factorized.cmp, written by convertBNList.
	 */
	public static final  String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
 
	/**
	 * Fills the prefix list first and then loads Original.cmp. A load failure is printed and
	 * ignored, which leaves originalModelx as the empty Model from its initialiser.
	 */
	public BinaryBNConverter(){
		maxminstatsList.add("Beta");
		maxminstatsList.add("Binomial");
		maxminstatsList.add("ChiSquared");
		maxminstatsList.add("Exponential");
		maxminstatsList.add("ExtremeValue");
		maxminstatsList.add("Geometric");
		maxminstatsList.add("Hypergeometric");
		maxminstatsList.add("Logistic");
		maxminstatsList.add("LogNormal");
		maxminstatsList.add("NegativeBinomial");
		maxminstatsList.add("Normal");
		maxminstatsList.add("Gamma");
		maxminstatsList.add("Poisson");
		maxminstatsList.add("Student");
		maxminstatsList.add("TNormal");
		maxminstatsList.add("Triangle");
		maxminstatsList.add("Uniform");
		maxminstatsList.add("Weibull");
		maxminstatsList.add("Comparative");
		
		try {
			//This is to load the original model 		
			originalModelx=Model.load(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"Original.cmp");
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Returns the progress fields to their starting values; the length goes back to -1 until
	 * getLengthOfProgressableTask sets it to 200 again.
	 */
	@Override
	public void resetProgressableTask() {
		progress = 0.0;
		lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
	}
	
	/**
	 * This is the main method to Convert the BN to binary BN.
	 * It is called from convertBNList for each of the selected Extended BNs of the original model.
	 * The converted network is built in the last Extended BN of the given binary model.
	 * @param binaryModell
	 * @param sourceBN
	 * @param originalModel
	 * @return the generated binary BN
	 * @throws ExtendedBNException
	 */
	public ExtendedBN convertBNToBinaryBN(Model binaryModell, ExtendedBN sourceBN, Model originalModel) throws ExtendedBNException{
		// Nodes of the source network picked for conversion below. The list is passed to the
		// converters and compared by toString with node names in checkLinkBetweenBimayNodesParent.
		List convertedBNNodesList = new Vector();
		// Parents of every converted node, with repeats when parents are shared; used later to
		// link unconverted parents to their own parents in the generated network.
		List bigamyNodeParentsList = new ArrayList();
		// Partitioned nodes converted in this call, kept aligned by position with the tail of
		// factorizedBNList; ExpressionNodeConverter also receives it.
		List factorizedBNNodeList = new ArrayList();
		/**
		 * This for loop is to check if two BN nodes have same names or not.
		 */
		List namelist = new ArrayList();
		// This is the node list of the source network, so the renaming below changes the source
		// nodes themselves; the finally block strips the suffix again whatever happens in between.
		List originalNodesList = sourceBN.getExtendedNodes(); 
		// Pairwise scan that records a name once per equal pair: two nodes named X add X once, and
		// three nodes named X add it three times.
		for(int i=0;i<originalNodesList.size()-1;i++){
			ExtendedNode edni = (ExtendedNode)originalNodesList.get(i);
			for(int j =i+1;j<originalNodesList.size();j++){
				ExtendedNode ednj = (ExtendedNode)originalNodesList.get(j);
				if(edni.getName().getShortDescription().toString().equals(ednj.getName().getShortDescription().toString())){
					namelist.add(edni.getName().getShortDescription().toString());
				}
			}
		}
		/**
		 * Nodes with the same name are made unique by appending "_@" and a counter.
		 */
		if(namelist.size()>0)
		{
			// Each node whose name is in the list is renamed. After that its name no longer
			// matches the remaining list entries, so a node is renamed once even if its name was
			// recorded several times. Example with ncounter at 0: two nodes named X become X_@0
			// and X_@1.
			for(int z = 0;z<originalNodesList.size();z++)
			{
				ExtendedNode rnode = (ExtendedNode)originalNodesList.get(z);
				for(int t =0;t<namelist.size();t++)
				{
					if(namelist.get(t).toString().equals(rnode.getName().getShortDescription().toString()))
					{
						rnode.getName().setShortDescription(rnode.getName().getShortDescription().toString()+"_@"+ncounter);
						ncounter++;
					}
				}	
			}
		}
		/**
		 * This for loop selects the nodes of the source BN that are to be converted to binary BN nodes.
		 */
		for(int i=0;i<originalNodesList.size();i++){
			ExtendedNode BNNodes = (ExtendedNode) originalNodesList.get(i);
			// Only ContinuousEN and IntegerIntervalEN parents add to the count.
			int continuousParentCount =0;
			List parentNodes = sourceBN.getParentNodes(BNNodes);
			// A node is chosen when this count is above two, it has an expression or partitioned
			// expressions, it is a dynamically discretisable ContinuousEN, and it is not a
			// RankedEN. Example: three continuous parents give a count of three and qualify; two
			// continuous parents plus any number of parents of other types give two and do not.
			for (int j = 0;j<parentNodes.size();j++){
				ExtendedNode parent = (ExtendedNode)parentNodes.get(j);
				if(parent instanceof ContinuousEN || parent instanceof IntegerIntervalEN){
					continuousParentCount++;
				}
			}
			/**
			 * Only nodes with more than two continuous parents and an expression (or partitioned expressions) are converted,
			 * and only if they are dynamically discretisable and not ranked nodes.
			 */
			if( continuousParentCount>2&&(BNNodes.getExpression()!= null|| (BNNodes.getPartitionedExpressions()!=null && continuousParentCount >2))&& !(BNNodes instanceof RankedEN) && BNNodes instanceof ContinuousEN && ((ContinuousEN)BNNodes).isDynamicallyDiscretisable()){
				/**
				 * A partitioned node is converted only when its parents minus its model nodes outnumber its partitions
				 * and every partition is an arithmetic expression.
				 */
				if(BNNodes.getFunctionMode() == 2){
					int numParents = sourceBN.getParentNodes(BNNodes).size();
					int partitionedExpressionModelNodes = BNNodes.getPartitionedExpressionModelNodes().size();
					int numPartitions = BNNodes.getCurrentPartitionedModelNodeFunctions().size();
					// Counts the partitions whose function text contains Arithmetic; the node
					// qualifies only when every partition does.
					int numofarithmetic = 0;
					for(int j = 0; j<numPartitions;j++){
						ExtendedNodeFunction enf = (ExtendedNodeFunction)(ExtendedNodeFunction)BNNodes.getPartitionedExpressions().get(j);
						if(enf.toString().contains("Arithmetic"))
						{
							numofarithmetic = numofarithmetic+1;
						}
					}
					// Example: 5 parents, 1 partitioning model node and 3 arithmetic partitions
					// give 5 - 1 = 4, which exceeds 3, so the node is converted; with 4 partitions
					// it would be skipped.
					if(numParents - partitionedExpressionModelNodes > numPartitions&& numofarithmetic==numPartitions){
						convertedBNNodesList.add(BNNodes);
					}
				}else{
				convertedBNNodesList.add(BNNodes);
				}
			}
		}
		/**
		 * generate the new binary network based on old imported network.
		 */
		ExpressionToBNGraph expressionToBN = new ExpressionToBNGraph();
		ExtendedBN generatedBN = null;
		/**
		 * The newly added binary extended BN of the model.
		 */
		generatedBN = binaryModell.getExtendedBNAtIndex(binaryModell.getExtendedBNList().getExtendedBNs().size()-1);
				
		// Every exception in the steps below is printed and swallowed, so the caller receives
		// generatedBN in whatever state it reached. The finally block still restores the names and
		// modes of the source nodes.
		try{
			/**
			 * checking for whether the source BN is empty or not.
			 */
			if(originalNodesList != null)
			{
				// Converted nodes are processed in selection order. Partitioned nodes are rebuilt
				// directly in this method, and all others go to ExpressionNodeConverter.
				for (int i = 0; i < convertedBNNodesList.size();i++)
				{
					ExtendedNode currentBNNode = (ExtendedNode)convertedBNNodesList.get(i);
					/**
					 * This if statement is for converting the partitioned expression nodes.
					 */
					if (currentBNNode.getFunctionMode() == 2)
					{
						/**
						 * The current BN node and its parents are added to the bigamy network list.
						 */
						bigamyNetwork.add(currentBNNode);
						List discreteParentLists = new ArrayList();
						// Parents are read from the source network. The field keeps them across
						// calls, and the local list is used to relink them after the remaining
						// network is cloned.
						for (int numPar = 0; numPar < sourceBN.getParentNodes(currentBNNode).size();numPar++)
						{
							ExtendedNode parentsNode = (ExtendedNode)sourceBN.getParentNodes(currentBNNode).get(numPar);
							bigamyNetwork.add(parentsNode);
							bigamyNodeParentsList.add(parentsNode);
						}
						// The partitioned node is cloned first so that it can be found by name in
						// generatedBN and given its model nodes.
						BNHelper.cloneNode(generatedBN,sourceBN,currentBNNode);
						discreteParentLists = currentBNNode.getPartitionedExpressionModelNodes();
						/**
						 * The model nodes of the partitioned node are cloned to the generated network
						 * and set again as the model nodes of the cloned node.
						 */
						List modelNodes = new ArrayList();
						// The clone receives the still empty modelNodes list. The loop below fills
						// that same list object with the cloned model nodes and makes each of them
						// a parent of the clone.
						generatedBN.getExtendedNodeWithName(currentBNNode.getName().getShortDescription().toString()).setPartitionedExpressionModelNodes(modelNodes);

						for(int p =0;p<discreteParentLists.size();p++)
						{
							ExtendedNode discreteParent = (ExtendedNode) discreteParentLists.get(p);
							BNHelper.cloneNode(generatedBN,sourceBN,discreteParent);
							// Both nodes are found in generatedBN by short name, which is why
							// duplicate names were made unique beforehand.
							generatedBN.getExtendedNodeWithName(currentBNNode.getName().getShortDescription().toString()).addParent(generatedBN.getExtendedNodeWithName(discreteParent.getName().getShortDescription().toString()));
							modelNodes.add(generatedBN.getExtendedNodeWithName(discreteParent.getName().getShortDescription().toString()));
						}
						/**
						 * The PartitionedExpressionNodeConverter class generates the sub network for each partition.
						 */
						PartitionedExpressionNodeConverter partitionedNodeConverter = new PartitionedExpressionNodeConverter();
						// The converter builds the sub-network for each partition. The partitioned
						// node's NPT is then regenerated in generatedBN, where the node is found
						// by its connection id.
						partitionedNodeConverter.convertExpressToTree(generatedBN,sourceBN,currentBNNode,expressionToBN,convertedBNNodesList);
						generatedBN.regenerateNPT(generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()));
						// The network and the node are appended as a pair, which keeps the two
						// lists matched by position for recloneBigamyNode.
						factorizedBNList.add(generatedBN);				
						factorizedBNNodeList.add(currentBNNode);
					}
					else
					{
						/**
						 * The current BN node and its parents are added to the bigamy network list.
						 */
						bigamyNetwork.add(currentBNNode);
						for (int numPar = 0; numPar < sourceBN.getParentNodes(currentBNNode).size();numPar++)
						{
							ExtendedNode parentsNode = (ExtendedNode)sourceBN.getParentNodes(currentBNNode).get(numPar);
							bigamyNetwork.add(parentsNode);
							bigamyNodeParentsList.add(parentsNode);
						}
						/**
						 * The ExpressionNodeConverter converts the node's expression to the binary BN.
						 */
						ExpressionNodeConverter expressionNodeConverter = new ExpressionNodeConverter();
						// This converter receives both factorised lists and the converted node
						// list, so any entries recorded for this node are added through it.
						expressionNodeConverter.convertNodeExpressToTree(generatedBN,sourceBN,currentBNNode,expressionToBN,factorizedBNList,factorizedBNNodeList,convertedBNNodesList);
					}
				}
			/**
			 * The remaining networks which not will be converted are cloned from old imported BN to the generated new binary BN.
			 * adding the links between bigamy nodes and their parents.
			 */
			generatedBN = cloneRemainingNetwork(sourceBN,generatedBN);
			generatedBN = checkLinkBetweenBimayNodesParent(bigamyNodeParentsList,convertedBNNodesList,sourceBN,generatedBN);
			}
			else
			{
				System.out.println("This BN is empty!");
			}
		
		/**
		 * The factorised nodes are cloned again into the generated BN.
		 */
			generatedBN = recloneBigamyNode(factorizedBNNodeList,factorizedBNList,generatedBN);
			SingleParentsChecker singleParentNodecheck = new SingleParentsChecker();	
			/**
			 * expresswithIdTable is to get the new added node name and its old expression.
			 */
			HashMap expresswithIdTable = new HashMap();
			// Filled by the converters; it maps names of added nodes to their old expressions and
			// is passed to SingleParentNodeRemover.
			expresswithIdTable = expressionToBN.getNodeNamewithExpressionTable();
			/**
			 * The first parameter of every new node whose expression contains neither _Y_ nor _Z_
			 * is surrounded with brackets.
			 */
			List glist = generatedBN.getExtendedNodes();
			// Example: an added node whose first parameter is a+b ends up with the single
			// parameter (a+b). Any further parameters are dropped, because the list is replaced by
			// a one-element list.
			for(int ch =0;ch<glist.size();ch++)
			{
				ExtendedNode chnode = (ExtendedNode)glist.get(ch);
				if(chnode.getConnNodeId().contains("new_node_"))
				{
					ExtendedNodeFunction chexf = chnode.getCurrentNodeFunction();
					if(!chexf.toString().contains("_Y_")&&!chexf.toString().contains("_Z_"))
					{
						String parm = (String)chexf.getParameters().get(0);
						parm = "("+parm+")";
						List params = new ArrayList();
						params.add(parm);
						chexf.getParameters().clear();
						chexf.setParameters(params);
					}
				}
			}
			// The remover runs twice over the same network, with the same table and converter;
			// this object is passed to it as well.
			for(int checknumber =0;checknumber<2;checknumber++)
			{
				/**
				 * The SingleParentNodeRemover is run twice on the generated BN.
				 */
				singleParentNodecheck.SingleParentNodeRemover(sourceBN,generatedBN,expresswithIdTable,expressionToBN,this);
			}
			/**
			 * New nodes without children are removed from the binary network.
			 */
			List gnodelist = generatedBN.getExtendedNodes();
			// Added nodes left with no children are removed from the generated network; original
			// nodes stay even when they have no children.
			for(int n = 0;n<gnodelist.size();n++)
			{
				ExtendedNode gnode = (ExtendedNode)gnodelist.get(n);
				if(gnode.getConnNodeId().contains("new_node_")&& generatedBN.getChildNodes(gnode).isEmpty())
				{
					generatedBN.removeExtendedNode(gnode);
				}
			}
			generatedBN.setName(sourceBN.getName());
			int largeId = -1;
			/**
			 * reset the node id of binary BN node to the same as old BN node,
			 * and get the largest id, which is used for the newly added ones.
			 */
			largeId = resetNodeid(generatedBN,sourceBN);
			// resetNodeid gives each generated node whose short name matches a source node that
			// node's id. The largest such id, or -1 if none matched, is the base for numbering the
			// added nodes.
			List newNewnodeList = new ArrayList();
			List newNodeParent = new ArrayList();		
			List newNodewithTwoOrigianlParents = new ArrayList();
			List newNodewithOneOrigianlParents = new ArrayList();
			List newNodewithNonOrigianlParents = new ArrayList();
			List oldNodeinGeneratedBN = new ArrayList();
			/**
			 * This for loop groups the nodes of the generated BN for the later boundary checks.
			 */
			for(int k=0;k<generatedBN.getExtendedNodes().size();k++)
			{
				// Each generated node is compared by short name with every source node. On a match
				// the source node, not the generated one, goes into oldNodeinGeneratedBN.
				ExtendedNode node = (ExtendedNode)generatedBN.getExtendedNodes().get(k);
				/**
				 * the old nodes which are in the generated BN are added to oldNodeinGeneratedBN.
				 */
				for(int l=0;l<sourceBN.getExtendedNodes().size();l++){
					ExtendedNode originalNode = (ExtendedNode)sourceBN.getExtendedNodes().get(l);
					if(node.getName().getShortDescription().toString().equals(originalNode.getName().getShortDescription().toString())){
						oldNodeinGeneratedBN.add(originalNode);
					}
					
				}
				/**
				 * New nodes get ids above the largest id of the original nodes
				 * and are grouped by how many of their parents exist in the old BN.
				 */
				if(node.getName().toString().contains("new_node_"))
				{
					// Added nodes are found here by their name text rather than by connection id.
					// They are numbered one after another above the largest original id: with
					// largest id 7 they get 8, 9, 10 and so on.
					node.setId(largeId+1);
					largeId++;
					newNodeParent = generatedBN.getParentNodes(node);
					// Counts the parents whose short names match source nodes. A count of 2, 1 or
					// 0 puts the node in one of three groups; a higher count, which repeated names
					// can cause, puts it in none.
					int parentsChecker = 0;
					for(int j=0;j<newNodeParent.size();j++){
						ExtendedNode factoredParent = (ExtendedNode)newNodeParent.get(j);
						for(int i=0;i<sourceBN.getExtendedNodes().size();i++){
							ExtendedNode originalNode = (ExtendedNode)sourceBN.getExtendedNodes().get(i);
							if(factoredParent.getName().getShortDescription().toString().equals(originalNode.getName().getShortDescription().toString())){
								parentsChecker++;
							}
						}
					}
					if(parentsChecker == 2){
						newNodewithTwoOrigianlParents.add(node);
					}else if(parentsChecker == 1){
						newNodewithOneOrigianlParents.add(node);
					}else if(parentsChecker == 0){
						newNodewithNonOrigianlParents.add(node);
					}
				}
			}
			//for max min expression
			List walknodes = generatedBN.getExtendedNodes();
			// Rewrites the functions of non-partitioned, non-ranked nodes that have more than two
			// parents and whose text contains max( or min(. The parameters are rebuilt from the
			// function's text form.
			for(int j = 0;j<generatedBN.getExtendedNodes().size();j++)
			{
				ExtendedNode enode = (ExtendedNode)walknodes.get(j);
				String expstr = "";
				if(enode.getCurrentNodeFunction()!=null)
				{
					expstr = enode.getCurrentNodeFunction().toString();
					/**
					 * Nodes with more than 2 parents, not in partition mode and not ranked,
					 * whose expression contains "max(" or "min(".
					 */
					if(getParentNumber(generatedBN,enode)>2 && (enode.getCurrentNodeFunction().toString().contains("max(")|| enode.getCurrentNodeFunction().toString().contains("min("))&& enode.getFunctionMode()!=2&& !(enode instanceof RankedEN)){
						ExtendedNodeFunction enodexpf = enode.getCurrentNodeFunction();
						int maxminlistnumber = 0;
						/**
						 * partstr is the expression without its function type name.
						 */
						String partstr = null;
						// Finds the type name that starts the function text and removes it. Text
						// that begins with a name not in maxminstatsList, such as Arithmetic,
						// leaves partstr null and the node unchanged here.
						for(int cy = 0;cy<maxminstatsList.size();cy++)
						{
							if(enodexpf.toString().indexOf(maxminstatsList.get(cy).toString())==0)
							{
								maxminlistnumber = cy;
								partstr = StrReplace(enodexpf.toString(),maxminstatsList.get(cy).toString(),"");
								break;
							}
						}
						if(partstr!=null)
						{
							// After the type name, an Arithmetic wrapper is removed as well.
							// Cutting the first and last characters then drops the brackets around
							// the argument list.
							if(partstr.contains("Arithmetic"))
							{
								partstr = StrReplace(partstr,"Arithmetic","");
								partstr = partstr.substring(1,partstr.length()-1);
							}
							else
							{
								// the function's own brackets are dropped, so that they are not
								// kept on the first and last parts
								partstr = partstr.substring(1,partstr.length()-1);
							}
							List Paramnew = new ArrayList();
							// Example: max(a,b),c,d splits into max(a, b), c and d. With four
							// parts, the loop below rejoins neighbours until the opening and
							// closing bracket counts match, giving max(a,b), c and d, which
							// maxminfilter then processes.
							String []paramsplit = partstr.split(",");
							// With more than two comma parts, every comma that lies inside
							// brackets, such as the one in max(a,b), is rejoined, so each
							// parameter is kept whole.
							if(paramsplit.length>2)
							{
								List joined = new ArrayList();
								String piece = null;
								for(int pp = 0;pp<paramsplit.length;pp++)
								{
									piece = piece==null ? paramsplit[pp] : piece+","+paramsplit[pp];
									// split with limit -1 keeps trailing empty strings. Each count
									// is therefore the number of brackets plus one, and the two
									// are equal exactly when the brackets balance.
									if(piece.split("\\(",-1).length==piece.split("\\)",-1).length)
									{
										joined.add(piece);
										piece = null;
									}
								}
								Paramnew = maxminfilter((String[])joined.toArray(new String[0]));
							}
							else//there are at most two parts.
							{
								// With one or two parts, the whole argument text, commas included,
								// is kept as a single parameter.
								Paramnew.add(partstr);
							}
							enodexpf.setParameters(Paramnew);
							enode.setCurrentNodeFunction(enodexpf);
						}
					}
				}
			}
			
			/**
			 * The same processing for the partitioned expressions of partition mode nodes.
			 */
			for(int j = 0;j<generatedBN.getExtendedNodes().size();j++)
			{
				// The same rewrite for partitioned nodes, applied to each partition function; the
				// rebuilt functions replace the node's partitioned expressions.
				ExtendedNode enode = (ExtendedNode)walknodes.get(j);
				List partionsnew = new ArrayList();
				if(enode.getFunctionMode()==2)
				{
					List partions = new ArrayList();
					partions = enode.getPartitionedExpressionModelNodes();
					partions = enode.getPartitionedExpressions();
					for(int pi = 0;pi<partions.size();pi++)
					{
						ExtendedNodeFunction partitionstr = (ExtendedNodeFunction)partions.get(pi);
						int maxminlistnumber = 0;
						String partstr = null;
						// A partition whose text starts with a listed type name is rebuilt as that
						// type through functypeconverter; any other partition goes to the
						// arithmetic branch below.
						for(int cy = 0;cy<maxminstatsList.size();cy++)
						{
							if(partitionstr.toString().indexOf(maxminstatsList.get(cy).toString())==0)
							{
								maxminlistnumber = cy;
								partstr = StrReplace(partitionstr.toString(),maxminstatsList.get(cy).toString(),"");
								partstr = partstr.substring(1,partstr.length()-1);
								break;
							}
						}
						if(partstr!=null)
						{
							String functype = maxminstatsList.get(maxminlistnumber).toString();
							List paramnew = new ArrayList();
							// Further occurrences of the type name are removed, and one more pair
							// of enclosing brackets is stripped when present; partstr must be
							// non-empty here for the charAt tests.
							partstr = StrReplace(partstr,functype,"");
							if(partstr.charAt(0) =='(' &&partstr.charAt(partstr.length()-1)==')')
							{
								partstr = partstr.substring(1,partstr.length()-1);
							}
							// Unlike the single-function branch, commas inside brackets are not
							// rejoined here. Each comma part goes through maxminfilter, so a_Y_b
							// becomes max(a,b).
							String []paralist = partstr.split(",");
							paramnew = maxminfilter(paralist);
							ExtendedNodeFunction newfunction = functypeconverter(functype,paramnew);
							partionsnew.add(newfunction);
						}
						else
						{
							// Example: a partition whose text is Arithmetic(a_Y_b,c) gives the
							// parts a_Y_b and c, then max(a,b) and c. These are joined back into
							// the single parameter max(a,b),c.
							List paramnew = new ArrayList();
							partstr = StrReplace(partitionstr.toString(),"Arithmetic","");
							partstr = partstr.substring(1,partstr.length()-1);
							String []paralist = partstr.split(",");
							paramnew = maxminfilter(paralist);
							ExtendedNodeFunction newfunction = new ExtendedNodeFunction(Arithmetic.displayName,paramnew);
							if(paramnew.size()>1)
							{
								List param = new ArrayList();
								String str  = "";
								for(int p=0;p<paramnew.size();p++)
								{
									str  = str+paramnew.get(p)+",";
								}
								str  = str.substring(0,str.length()-1);
								param.add(str);
								newfunction.setParameters(param);
							}
							partionsnew.add(newfunction);	
						}
					}
					enode.setPartitionedExpressions(partionsnew);
				}
			}
			
			//string exchange for _Y_ and _Z_
			for(int w = 0;w<walknodes.size();w++)
			{
				// Final marker rewrite for every node's current function. A parameter holding _Z_
				// becomes min(...) with each _Z_ turned into a comma; otherwise one holding _Y_
				// becomes max(...). A parameter with neither marker is kept once. Example: a_Y_b
				// gives max(a,b).
				ExtendedNode enode = (ExtendedNode)walknodes.get(w);
				ExtendedNodeFunction expf = enode.getCurrentNodeFunction();
				if(expf !=null)
				{
					List params = expf.getParameters();
					List newparams = new ArrayList();
					boolean firstflag = false;
					for(int wt =0;wt<params.size();wt++)
					{
						String str = (String)params.get(wt);
						firstflag = false;
						if(str.contains("_Z_"))
						{
							str = StrReplace(str,"_Z_",",");
							str = "min("+str+")";
						}
						else if(str.contains("_Y_"))
						{
							str = StrReplace(str,"_Y_",",");
							str = "max("+str+")";
						}
						else 
						{
							newparams.add(str);
							firstflag = true;
						}
						
						// Reached when a parameter held both markers: the _Z_ rewrite above leaves
						// any _Y_ in place. Example: a_Y_b_Z_c first becomes min(a_Y_b,c).
						// Splitting on commas gives min(a_Y_b and c), the first part turns into
						// min(max(a,b), and the result is min(max(a,b),c).
						if(str.contains(",")&&str.contains("_Y_"))
						{
							String []templist = str.split(",");
							String newstr = "";
							for(int t0=0;t0<templist.length;t0++)
							{
								String t = templist[t0];
								if(t.contains("max")&&t.contains("_Y_"))
								{
									t = StrReplace(t,"max","");
									t = "max(max"+StrReplace(t,"_Y_",",")+")";
								}
								else if(t.contains("min")&&t.contains("_Y_"))
								{
									t = StrReplace(t,"min","");
									t = "min(max"+StrReplace(t,"_Y_",",")+")";
								}
								else if(t.contains("_Y_"))
								{
									t = "max("+StrReplace(t,"_Y_",",")+")";
								}
								newstr=newstr +t+",";
							}
							newstr = newstr.substring(0,newstr.length()-1);
							newparams.add(newstr);
						}
						else if(str.contains(",")&&str.contains("_Z_"))
						{
							String []templist = str.split(",");
							String newstr = "";
							for(int t1=0;t1<templist.length;t1++)
							{
								String t = templist[t1];
								if(t.contains("max")&&t.contains("_Z_"))
								{
									t = StrReplace(t,"max","");
									t = "min(max"+StrReplace(t,"_Z_",",")+")";
								}
								else if(t.contains("min")&&t.contains("_Z_"))
								{
									t = StrReplace(t,"min","");
									t = "min(min"+StrReplace(t,"_Z_",",")+")";
								}
								else if(t.contains("_Z_"))
								{
									t = "min("+StrReplace(t,"_Z_",",")+")";
								}
								newstr=newstr +t+",";
							}
							newstr = newstr.substring(0,newstr.length()-1);
							newparams.add(newstr);
						}
						else if(!firstflag)
						{
							// A parameter with a single marker is added here after its rewrite; a
							// parameter with no marker was already added above, and firstflag
							// stops a second copy.
							newparams.add(str);
						}
					}
					// The rebuilt list becomes the function's parameters, and the function is
					// stored again as the node's expression.
					expf.setParameters(newparams);
					enode.setExpression(expf);
				}
			}
			List nodeParentsListinOriginalBN = new ArrayList();
			List checkBoundaryFirstList = new ArrayList();
			List checkBoundarySecondList = new ArrayList();
			List newBounds = new ArrayList();
			/**
			 * The old nodes of the generated BN are separated into two groups:
			 * nodes without parents in the source BN, and nodes with parents.
			 */
			for(int i =0;i< oldNodeinGeneratedBN.size();i++){
				// Original nodes present in the generated network are split by whether they have
				// parents in the source network. The entries are source nodes, so bounds set on
				// them below also change the source network.
				ExtendedNode nodetobeResetStates = (ExtendedNode)oldNodeinGeneratedBN.get(i);
				nodeParentsListinOriginalBN = sourceBN.getParentNodes(nodetobeResetStates);
				if(nodeParentsListinOriginalBN.size()==0){
					checkBoundaryFirstList.add(nodetobeResetStates);
				} else{
					checkBoundarySecondList.add(nodetobeResetStates);}
			}
			/**
			 * For group one, the bounds are taken from the source BN; nodes in NPT mode are skipped.
			 */
			for(int i =0;i<checkBoundaryFirstList.size();i++){
				// Root nodes in NPT mode keep their states. For the other roots the bounds come
				// from the source network, and the states are set on the source node and then on
				// the generated node found by the node's toString.
				ExtendedNode nodetobeResetStates = (ExtendedNode)checkBoundaryFirstList.get(i);
				if(nodetobeResetStates.getFunctionMode() !=0){
					newBounds = setNodeStatesBoundary(sourceBN,nodetobeResetStates,expressionToBN);
					nodetobeResetStates = setNewBoundary(sourceBN,nodetobeResetStates,newBounds);
					ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
					generatedBNNode = setNewBoundary(sourceBN,generatedBNNode,newBounds);
				}
			}
			/**
			 * For group two, the bounds are taken from the generated BN.
			 */
			for(int i =0;i<checkBoundarySecondList.size();i++){
				// Nodes with parents take their bounds from the generated network, where their
				// parents may be added nodes, and are then reset in both networks like the roots.
				ExtendedNode nodetobeResetStates = (ExtendedNode)checkBoundarySecondList.get(i);
				newBounds = setNodeStatesBoundary(generatedBN,nodetobeResetStates,expressionToBN);
				nodetobeResetStates = setNewBoundary(sourceBN,nodetobeResetStates,newBounds);
				ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
				generatedBNNode = setNewBoundary(sourceBN,generatedBNNode,newBounds);
			}
			
			/**
			 * For new added nodes, get their bounds from the generated BN and reset their states.
			 */
			for(int i =0;i<newNodewithTwoOrigianlParents.size();i++){
				// Added nodes are reset group by group: two original parents first, then one, then
				// none. Only the generated node changes, and bounds read from parents use whatever
				// states those parents were given in earlier steps.
				ExtendedNode nodetobeResetStates = (ExtendedNode)newNodewithTwoOrigianlParents.get(i);
				newBounds = setNodeStatesBoundary(generatedBN,nodetobeResetStates,expressionToBN);
				ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
				generatedBNNode = setNewBoundary(sourceBN,generatedBNNode,newBounds);
			}
			for(int i =0;i<newNodewithOneOrigianlParents.size();i++){
				ExtendedNode nodetobeResetStates = (ExtendedNode)newNodewithOneOrigianlParents.get(i);
				newBounds = setNodeStatesBoundary(generatedBN,nodetobeResetStates,expressionToBN);
				ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
				generatedBNNode = setNewBoundary(sourceBN,generatedBNNode,newBounds);
			}
			for(int i =0;i<newNodewithNonOrigianlParents.size();i++){
				ExtendedNode nodetobeResetStates = (ExtendedNode)newNodewithNonOrigianlParents.get(i);
				newBounds = setNodeStatesBoundary(generatedBN,nodetobeResetStates,expressionToBN);
				ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
				generatedBNNode = setNewBoundary(sourceBN,generatedBNNode,newBounds);
			}
			for(int i =0;i<generatedBN.getExtendedNodes().size();i++){
				ExtendedNode tnode = (ExtendedNode)generatedBN.getExtendedNodes().get(i);
				if(tnode instanceof RankedEN){
				}
			}
			/**
			 * Reset the NPT of NPT mode nodes with parents.
			 * The parents are re-added in the order of the source BN, then the source NPT is set.
			 */
			for(int i=0;i<generatedBN.getExtendedNodes().size();i++){
				// NPT-mode nodes with parents get the source NPT back. Their parent links are
				// removed and added again in the order of the source's parent ids, so the parent
				// order matches the source table. The float table is copied to doubles and
				// transposed by convertNPT2 before setNPT; a 2 by 6 table becomes 6 by 2.
				ExtendedNode enode = (ExtendedNode)generatedBN.getExtendedNodes().get(i);
				ExtendedNode senode = sourceBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId());
				List tparent = generatedBN.getParentNodes(enode);
				if(enode.getFunctionMode()==0&&tparent.size()!=0)
				{
					// Parent ids are read by position, so the node must have no more parents here
					// than in the source, and senode must exist in the source network under the
					// same connection id.
					String [] ids = sourceBN.getConnBN().getParentIds(senode.getConnNodeId());
					List orderparent = new ArrayList();
					for(int s=0;s<tparent.size();s++)
					{
						ExtendedNode pnode = generatedBN.getExtendedNodeWithUniqueIdentifier(ids[s]);
						orderparent.add(pnode);
						generatedBN.removeRelationship(pnode,enode);
						enode.addParent(pnode);
					}
					float [][]npt = senode.getNPT();
					double [][] dnpt = new double [npt.length][npt[0].length];
					for(int x=0;x<dnpt.length;x++)
					{
						for(int y=0;y<dnpt[0].length;y++)
						{
							dnpt[x][y] = npt[x][y];
						}
					}
					enode.setNPT(convertNPT2(dnpt),orderparent);
				}
			}
			// Every node is flagged so that its NPT is recalculated after the state and structure
			// changes above.
			for(int i=0;i<generatedBN.getExtendedNodes().size();i++){
				ExtendedNode enode = (ExtendedNode)generatedBN.getExtendedNodes().get(i);
				enode.setNptReCalcRequired(true);
			}
		}catch (ParseException e) {
			e.printStackTrace();
		} catch (CoreBNNodeNotFoundException e) {
			e.printStackTrace();
		} catch (ExtendedBNException e) {
			e.printStackTrace();
		} catch (ModelException e) {
			e.printStackTrace();
		} catch (PropagationException e) {
			e.printStackTrace();
		} catch (PropagationTerminatedException e) {
			e.printStackTrace();
		} catch (FileHandlingException e) {
			e.printStackTrace();
		} catch (CoreBNException e) {
			e.printStackTrace();
		} catch (MinervaRangeException e) {
			e.printStackTrace();
		} catch (NPTGeneratorInsufficientStateRangeException e) {
			e.printStackTrace();
		} catch (NPTGeneratorException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after failures. Suffixes from the renaming step are cut at the first _@,
			// so X_@0 returns to X, and nodes whose NPT mode was changed get their original mode
			// back.
			for(int ii = 0;ii<originalNodesList.size();ii++){
				ExtendedNode SourceNode = (ExtendedNode)originalNodesList.get(ii);
				if(SourceNode.getName().getShortDescription().toString().contains("_@"))
				{
					String str = SourceNode.getName().getShortDescription().toString();
					String strs[]=str.split("_@");
					SourceNode.getName().setShortDescription(strs[0]);
				}
				if(SourceNode.NPTModeChanged){
					SourceNode.setFunctionMode(SourceNode.originalNPTmode);
				}
			}
		}
		return generatedBN;		
	}

	private String convertconstantexpression(ExtendedNode currentnode,String expression) {
		// Replaces each expression variable name found in the text with that variable's default
		// value, walking the variable list from last to first. Example: with k defaulting to 3.0,
		// x*k becomes x*3.0.
		ExtendedNodeFunction csef = currentnode.getCurrentNodeFunction();
		VariableList vl = currentnode.getExpressionVariables();
		if(vl.size() !=0)
		{
			for(int i=vl.size()-1;i>=0;i--){
				Variable v = (Variable)vl.getVariables().get(i);
				if(expression.contains(v.getName())){
						expression = StrReplace(expression,v.getName(),String.valueOf(v.getDefaultValue()));
				}
			}
		}
		return expression;

	}

	/**
	 * This method is to set the new boundary to the binary factorised node.
	 * @param ebn
	 * @param generatedBNNode
	 * @param newBounds
	 * @throws ExtendedBNException
	 * @throws MinervaRangeException
	 * @throws ExtendedStateNumberingException
	 * @throws ExtendedStateException
	 */
	public ExtendedNode setNewBoundary(ExtendedBN ebn,ExtendedNode generatedBNNode,List newBounds) throws ExtendedBNException, MinervaRangeException, ExtendedStateNumberingException, ExtendedStateException{
		// Turns a sorted bound list into states of generatedBNNode and returns that same node.
		// Example: bounds 0, 5 and 10 on a non-ranked continuous interval node give the intervals
		// 0 to 5 and 5 to 10.
		DataSet cids = new DataSet();
		// Fallback states, -infinity to 0, 0 to 10 and 10 to infinity, used when the computed
		// intervals begin or end with a zero-width interval at an infinity.
		DataSet cids1 = new DataSet();
		cids1.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
		cids1.addIntervalDataPoint(0.0, 10.0);
		cids1.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
		if(generatedBNNode.containsFunctionOfType("Comparative")&&newBounds.size()!=0){
			for(int i =0;i<newBounds.size();i++){		
				cids.addLabelledDataPoint(newBounds.get(i).toString());
			}
		}else{
			// Consecutive pairs become intervals only for non-ranked ContinuousIntervalEN nodes,
			// and a pair with a non-numeric value is skipped. Other node types collect nothing and
			// keep their states.
			for(int i =0;i<newBounds.size()-1;i++){ 
				if(generatedBNNode instanceof ContinuousIntervalEN&&!(generatedBNNode instanceof RankedEN)){
					try{
						cids.addIntervalDataPoint(Double.valueOf(newBounds.get(i).toString()),Double.valueOf(newBounds.get(i+1).toString()));
					}catch(NumberFormatException e)
					{
						
					}
				}else if(generatedBNNode instanceof IntegerIntervalEN){					
					
				}
			}
			if(cids.size()!=0){//when cids is empty the node keeps its current states.
				// The first and last intervals are compared with the text of a zero-width interval
				// at -Infinity and at Infinity; either match selects the fallback states.
				if(!cids.getDataPoints().get(0).toString().equals("-Infinity - -Infinity = 0.0")&&!cids.getDataPoints().get(cids.size()-1).toString().equals("Infinity - Infinity = 0.0")){
					// When ebn has a node with the same connection id, the states are rebuilt from
					// that node's own states, so the computed intervals only decide whether a
					// reset happens. Added nodes are not in the source network passed as ebn, so
					// they take the computed intervals.
					if(ebn.getExtendedNodeWithUniqueIdentifier(generatedBNNode.getConnNodeId()) != null){
						ExtendedNode enode = ebn.getExtendedNode(generatedBNNode.getConnNodeId()); 
						generatedBNNode.createExtendedStates(enode.createDataSetForExtendedStates());
					}else{
						generatedBNNode.createExtendedStates(cids);					
					}			
				}else{
					generatedBNNode.createExtendedStates(cids1);
				}
			}
		}
		return generatedBNNode;
	}
	
	/**
	 * This method is to get the new bounds of a node based on its parents and its function.
	 * @param originalBN
	 * @param originalBNNode
	 * @param expressionToBN
	 * @return the bounds of the node
	 * @throws MinervaRangeException
	 * @throws ExtendedBNException
	 * @throws Exception
	 */
	public List setNodeStatesBoundary(ExtendedBN originalBN,ExtendedNode originalBNNode,ExpressionToBNGraph expressionToBN) throws MinervaRangeException, ExtendedBNException, Exception{
		/**
		 * Firstly, let us make a list to save the bound of this node.
		 */
		List newBounds = new ArrayList();
		/**
		 * get its parents from the given BN.
		 */
		List nodeParentsList = new ArrayList();
		// Computes the bound list for a node from its parents in originalBN and its function mode.
		// Mode 0 uses its own state bounds, mode 1 evaluates its expression over parent state
		// combinations, and mode 2 merges the results of all partition functions. A node without
		// parents uses its own states or defaults per distribution type; mode 2 without parents
		// gives an empty list.
		nodeParentsList = originalBN.getParentNodes(originalBNNode);
		List nodeIdList = new ArrayList();
		List nodeStatesCombinationList = new ArrayList();
		List partitionedNodeContinuousParents = new ArrayList();
		String currentBNNodeFunction = new String();
		if(nodeParentsList.size() != 0)
		{
			if(originalBNNode.getFunctionMode() == 0){
				/**
				 * For nodes in NPT mode, the states of this node are used directly.
				 */
				newBounds = getStates(originalBNNode);
			} else if(originalBNNode.getFunctionMode() == 1){
				//nodeStatesCombinationList : for each node, if it has states like [1,2],[5,8,10,11] as parents, then means all possible values of this node should be [1,5],[1,8],[1,10],[1,11],[2,5],[2,8],[2,10],[2,11]
				//nodeIdList : the ids for parent, like [x,y]
				nodeStatesCombinationList = nodeStatesCombinations(nodeParentsList, nodeIdList);
				// The combinations and the id list are built together, so position j of a
				// combination holds the value for parent id j. Example: parents x with bounds 1, 2
				// and y with 5, 8 give [1,5], [1,8], [2,5], [2,8] and the ids x, y.
				currentBNNodeFunction = originalBNNode.getCurrentNodeFunction().toString();
				newBounds = getBoundsforExpressions(originalBN,originalBNNode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
			}else if(originalBNNode.getFunctionMode() == 2){
				//if partitioned, need all partitions function together
				for(int i=0;i<nodeParentsList.size();i++){
					// Only parents that are not in NPT mode take part in the combinations.
					ExtendedNode findContinuousNode = (ExtendedNode)nodeParentsList.get(i);
					if(findContinuousNode.getFunctionMode()!=0){
						partitionedNodeContinuousParents.add(findContinuousNode);
					}
				}
				int numberofPartitions = originalBNNode.getCurrentPartitionedModelNodeFunctions().size();
				for(int i=0;i<numberofPartitions;i++){
					// nodeStatesCombinations appends the parent ids on every pass. With two
					// partitions and parents x, y the id list becomes x, y, x, y, but only its
					// first positions are read, and they still match the combination order.
					nodeStatesCombinationList = nodeStatesCombinations(partitionedNodeContinuousParents, nodeIdList);
					List eachPartitionsBounds = new ArrayList();
					currentBNNodeFunction = originalBNNode.getCurrentPartitionedModelNodeFunctions().get(i).toString();
					eachPartitionsBounds = getBoundsforExpressions(originalBN,originalBNNode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
					for(int j=0;j<eachPartitionsBounds.size();j++){
						newBounds.add(eachPartitionsBounds.get(j));
					}
				}
				// The bounds of all partitions are merged into one sorted list without repeats.
				newBounds = getNoRepeatBounds(newBounds);
			}
		}else{
			if(originalBNNode.getFunctionMode()==0){
				//in NPT mode the bounds are the states of the node
				newBounds = getStates(originalBNNode);
			}else if(originalBNNode.getFunctionMode()==1){
				// A root node with a Constant expression uses its own state bounds; other root
				// expressions get bounds from noParentsExperssionNodeBoundaryChecker.
				if(originalBNNode.getCurrentNodeFunction()!=null&&originalBNNode.getCurrentNodeFunction().toString().contains("Constant"))
				{
					newBounds = getStates(originalBNNode);
				}
				else
				newBounds = noParentsExperssionNodeBoundaryChecker(originalBNNode);
			}
		}
		return newBounds;
	}
	
	/**
	 * Picks bounds by the function type found in the text. The tests are substring checks in the
	 * written order, so the first contained name wins. Arithmetic evaluates the expression; Beta,
	 * Binomial and TNormal evaluate chosen parameters; Uniform and Triangle return parameters as
	 * written; Comparative returns False and True; the other distributions get fixed points at 0
	 * and 10 with infinite ends.
	 */
	public List getBoundsforExpressions(ExtendedBN ebn,ExtendedNode enode,String currentBNNodeFunction,ExpressionToBNGraph expressionToBN,List nodeStatesCombinationList,List nodeIdList) throws EvaluationException{
		List newBounds = new ArrayList();
		List parameters = new ArrayList();
		List newBoundsforStatisticDistributions = new ArrayList();
		List newBoundsForParameters = new ArrayList();
		String expression = new String();
		SingleParentsChecker singleParentCheck = new SingleParentsChecker();
		if(currentBNNodeFunction.contains("Arithmetic")){
			// The converter turns the distribution text into an evaluable expression, which is
			// evaluated over every parent combination.
			expression = expressionToBN.getExpressionforStatisticDistribution(currentBNNodeFunction);
			newBounds = new ArrayList();
			newBounds = getNewBoundsList(ebn,enode,expression,expressionToBN,nodeStatesCombinationList,nodeIdList);
		}
		else if(currentBNNodeFunction.contains("Beta")){
			// Parameters 2 and 3 are evaluated. The lowest finite result of the first and the
			// highest finite result of the second become the bounds; results 1, 4 and 6, 9 give 1
			// and 9. An evaluation with no finite result adds nothing.
			parameters = singleParentCheck.getNumofParamsforStatisticDistribution(currentBNNodeFunction); 
			newBounds = new ArrayList();
			newBoundsforStatisticDistributions.add(parameters.get(2));
			newBoundsforStatisticDistributions.add(parameters.get(3));
			for(int i=0;i<newBoundsforStatisticDistributions.size();i++){
				currentBNNodeFunction = newBoundsforStatisticDistributions.get(i).toString();
				newBoundsForParameters = getNewBoundsList(ebn,enode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
				newBoundsForParameters = getNoInfintyBounds(newBoundsForParameters);
				if(i==0)
				{
					if(newBoundsForParameters.size()!=0)
					newBounds.add(newBoundsForParameters.get(0));
				}
				else
				{
					if(newBoundsForParameters.size()!=0)
					newBounds.add(newBoundsForParameters.get(newBoundsForParameters.size()-1));
				}
			}
		}
		else if(currentBNNodeFunction.contains("Binomial")){
			// Only parameter 0 is queued, so the single-entry case applies and the result is 0
			// followed by Infinity.
			parameters = singleParentCheck.getNumofParamsforStatisticDistribution(currentBNNodeFunction); 
			newBounds = new ArrayList();
			newBoundsforStatisticDistributions.add(parameters.get(0));
			for(int i=0;i<newBoundsforStatisticDistributions.size();i++){
				currentBNNodeFunction = newBoundsforStatisticDistributions.get(i).toString();
				newBoundsForParameters = getNewBoundsList(ebn,enode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
				newBoundsForParameters = getNoInfintyBounds(newBoundsForParameters);
				if(newBoundsforStatisticDistributions.size()==1){
					newBounds.add(0);
				}
				else{
					if(i==0){
						newBounds.add(0);
					}else{
						newBounds.add(newBoundsForParameters.get(newBoundsForParameters.size()-1));//the upper bound of parameters
					}
				}
			}
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Comparative")){
			newBounds = new ArrayList();
			newBounds.add("False");
			newBounds.add("True");
		}
		else if(currentBNNodeFunction.contains("ChiSquared")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Exponential")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("ExtremeValue")){
			newBounds = new ArrayList();
			newBounds.add(Double.NEGATIVE_INFINITY);
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Gamma")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Geometric")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Hypergeometric")){
			newBounds = new ArrayList();
			newBounds.add(Double.NEGATIVE_INFINITY);
			newBounds.add(0);
			newBounds.add(10);
		}
		else if(currentBNNodeFunction.contains("Logistic")){
			newBounds = new ArrayList();
			newBounds.add(Double.NEGATIVE_INFINITY);
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("LogNormal")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("NegativeBinomial")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Normal")){
			newBounds = new ArrayList();
			newBounds.add(Double.NEGATIVE_INFINITY);
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Poisson")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Student")){
			newBounds = new ArrayList();
			newBounds.add(Double.NEGATIVE_INFINITY);
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("TNormal")){
			// Works like Beta on parameters 2 and 3, but without the emptiness checks, so each
			// evaluation must give at least one finite value.
			parameters = singleParentCheck.getNumofParamsforStatisticDistribution(currentBNNodeFunction); 
			newBounds = new ArrayList();
			newBoundsforStatisticDistributions.add(parameters.get(2));
			newBoundsforStatisticDistributions.add(parameters.get(3));
			for(int i=0;i<newBoundsforStatisticDistributions.size();i++){
				currentBNNodeFunction = newBoundsforStatisticDistributions.get(i).toString();
				newBoundsForParameters = getNewBoundsList(ebn,enode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
				newBoundsForParameters = getNoInfintyBounds(newBoundsForParameters);
				if(i==0)
				{
					newBounds.add(newBoundsForParameters.get(0));
				}
				else
				{
					newBounds.add(newBoundsForParameters.get(newBoundsForParameters.size()-1));
				}
			}
		}
		else if(currentBNNodeFunction.contains("Weibull")){
			newBounds = new ArrayList();
			newBounds.add(0);
			newBounds.add(10);
			newBounds.add(Double.POSITIVE_INFINITY);
		}
		else if(currentBNNodeFunction.contains("Uniform")){
			// The bounds returned are parameter 0 and the last parameter, as written.
			newBounds = new ArrayList();
			parameters = singleParentCheck.getNumofParamsforStatisticDistribution(currentBNNodeFunction);
			newBoundsforStatisticDistributions.add(parameters.get(0));//lower bound of Uniform
			newBoundsforStatisticDistributions.add(parameters.get(1));//upper bound of Uniform
			for(int i=0;i<newBoundsforStatisticDistributions.size();i++){
				currentBNNodeFunction = newBoundsforStatisticDistributions.get(i).toString();
				newBoundsForParameters = getNewBoundsList(ebn,enode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
				newBoundsForParameters = getNoInfintyBounds(newBoundsForParameters);
				if(i==0)
				{
					newBounds.add(parameters.get(0));
				}
				else
				{
					newBounds.add(parameters.get(parameters.size()-1));
				}
			}
		}
		else if(currentBNNodeFunction.contains("Triangle")){
			// Parameters 0 and 1, as written, become the bounds.
			parameters = singleParentCheck.getNumofParamsforStatisticDistribution(currentBNNodeFunction); 
			newBounds = new ArrayList();
			newBoundsforStatisticDistributions.add(parameters.get(0));
			newBoundsforStatisticDistributions.add(parameters.get(1));
			for(int i=0;i<newBoundsforStatisticDistributions.size();i++){
				currentBNNodeFunction = newBoundsforStatisticDistributions.get(i).toString();
				newBoundsForParameters = getNewBoundsList(ebn,enode,currentBNNodeFunction,expressionToBN,nodeStatesCombinationList,nodeIdList);
				if(i==0)
				{
					newBounds.add(parameters.get(0));
				}
				else
				{
					newBounds.add(parameters.get(1));
				}
			}
		}
		return newBounds;
	}
	
	
	/**
	 * Evaluates the expression once per parent combination and condenses the results into a lower
	 * and an upper bound, plus any infinite end. Nodes whose connection id lacks new_node_ are not
	 * evaluated and get an empty list.
	 */
	public List getNewBoundsList(ExtendedBN ebn,ExtendedNode enode,String currentBNNodeFunction,ExpressionToBNGraph expressionToBN,List nodeStatesCombinationList,List nodeIdList) throws EvaluationException{
		List newBounds = new ArrayList();
		int pno = 0;
		try{
			pno = getParentNumber(ebn,enode);
		}catch(Exception e1){
			
		}
		List bounds = new ArrayList();
		List nodeStatesCombination = new ArrayList(); //store the combination of parent states, like all possible values for nodes with parents [1,3] [2,3]
		
		String expression = new String();
		expression = currentBNNodeFunction;

		//only newly generated nodes are evaluated
		if(enode.getConnNodeId().contains("new_node_")){
		
				for(int i=0;i<nodeStatesCombinationList.size();i++){
					// A fresh Jep parser is built for each combination, with _Y_ and _Z_
					// registered as extra binary operators computed by Jep's Add function.
					Jep parser = new Jep();
					parser.setComponent(new ConfigurableParser());
					OperatorTable ot = parser.getOperatorTable();
					Operator op = new Operator("_Y_", "~",new Add(), 2);
					ot.addOperator(30, op);
					Operator op1 = new Operator("_Z_", "@",new Add(), 2);
					ot.addOperator(31, op1);
					parser.reinitializeComponents();
					
					// handle max min parsing
					if(expression.contains("max(")||expression.contains("min("))
					{
						// Prepares max/min text for MinMaxParser. Comma parts without max or min
						// are wrapped in brackets, and parts with them get an extra bracket before
						// their last opening bracket. Example: max(a,b) splits into max(a and b),
						// which become max((a) and (b)), giving max((a),(b)).
						String [] strlist = expression.split(",");
						String newstr = new String();
						for(int z=0;z<strlist.length;z++)
						{
							String strtmp = strlist[z];
							if(!strtmp.contains("max")&&!strtmp.contains("min"))
							{
								strtmp = "("+strtmp+")";
							}
							else
							{
								int cc = strtmp.lastIndexOf("(");
								String st1 = strtmp.substring(0, cc);
								String st2 = strtmp.substring(cc, strtmp.length());
								strtmp = st1+"("+st2+")";
							}
							newstr = newstr+strtmp+",";
						}
						expression = newstr.substring(0, newstr.length()-1);
						MinMaxParser min = new MinMaxParser();
						expression = min.parseRecursive(expression);
					}
					// With a single parent the combinations are a flat list of values, so each one
					// is wrapped in a one-element list; with several parents each entry is already
					// a list.
					if(nodeStatesCombinationList.get(i) instanceof Double){
						nodeStatesCombination = new Vector();
						nodeStatesCombination.add(nodeStatesCombinationList.get(i));
					}else{
						nodeStatesCombination = (List) nodeStatesCombinationList.get(i);
					}
	
					try{
						for(int j=0;j<nodeStatesCombination.size();j++){
							// Each parent id becomes a Jep variable holding that parent's value in
							// this combination; names not defined this way evaluate as 0.0 through
							// the default value.
							parser.addVariable((String)nodeIdList.get(j),nodeStatesCombination.get(j)); //assign variable x=[2,4]
						}
						parser.getVariableFactory().setDefaultValue(0.0);
						//close an unbalanced opening bracket
						if(expression.length() >=2)
						{
							// Appends a single closing bracket when opening brackets outnumber
							// closing ones. A larger gap still fails to parse, and the catch below
							// then skips that combination.
							int left = 0;
							int right = 0;
							for(int ei=0;ei<expression.length();ei++){
							char a = expression.charAt(ei);
							if(a == '(')
								left++;
							else if(a == ')')
								right++;
							}
							if(left>right){
								expression = expression+")";
							}
						}
						// A ParseException skips only this combination; an EvaluationException
						// leaves the method.
						Node node = parser.parse(expression);
						Object evaluationResult = parser.evaluate(node);
						//the result can be used for boundary
						bounds.add(evaluationResult);
					}catch(ParseException e){
						e.printStackTrace();
					}
				}
			
		}
		// The results become sorted distinct numbers. Values whose text contains E, the exponent
		// form Double uses for very large or very small magnitudes, are then dropped; infinities
		// stay.
		bounds = getNoRepeatBounds(bounds);
		bounds = getNoEBounds(bounds);
		if(bounds.size() !=0){
			double lower = Double.valueOf(bounds.get(0).toString());
			double upper = Double.valueOf(bounds.get(bounds.size()-1).toString());
			// If both ends are infinite the result is empty. Otherwise an infinite end is kept
			// along with its nearest finite neighbour: -Infinity, 2, 5, 9 gives -Infinity, 2, 9,
			// and 1, 3, 7, Infinity gives 1, 7, Infinity. With no infinite end only the lowest and
			// highest values remain.
			if(lower != Double.NEGATIVE_INFINITY || upper != Double.POSITIVE_INFINITY){ 
				if(lower == Double.NEGATIVE_INFINITY && upper != Double.POSITIVE_INFINITY){
					lower = Double.valueOf(bounds.get(1).toString());
					newBounds.add(Double.NEGATIVE_INFINITY);
					newBounds.add(Double.valueOf(lower));
					newBounds.add(Double.valueOf(upper));
				}
				else if(lower != Double.NEGATIVE_INFINITY && upper == Double.POSITIVE_INFINITY){
					upper = Double.valueOf(bounds.get(bounds.size()-2).toString());
					newBounds.add(Double.valueOf(lower));
					newBounds.add(Double.valueOf(upper));
					newBounds.add(Double.POSITIVE_INFINITY);
				}
				else if(lower != Double.NEGATIVE_INFINITY && upper != Double.POSITIVE_INFINITY){
					newBounds.add(Double.valueOf(lower));
					newBounds.add(Double.valueOf(upper));
				}
			}
		}
		return newBounds;
	}

	/**
	 * Builds the cross product of the parents' state bounds, in parent order, and appends each
	 * parent's connection id to nodeIdList as a side effect. One parent gives a flat list of its
	 * bounds, and no parents give an empty list.
	 */
	public List nodeStatesCombinations(List nodeParents, List nodeIdList){ //get all states combinations regarding the whole list of parents
		List statesCombinations = new ArrayList();
		List newList = new ArrayList();
		List resultList = new ArrayList();
		for(int i=0; i<nodeParents.size();i++){//each parent
			ExtendedNode nodeParent = (ExtendedNode)nodeParents.get(i);
			nodeIdList.add(nodeParent.getConnNodeId());
			newList = getStates(nodeParent);//get all states of the parent
			if(i==0){
				resultList = newList;
			}else
				resultList = getStatesCombinations(newList,resultList);
		}
		statesCombinations = resultList;
		return statesCombinations;
	}
	
	//expands the state combinations by one more parent
	public List getStatesCombinations(List newList, List oldList){ 
		// Extends each existing combination by every value of the next parent, with old entries
		// outermost. Each result is a fresh list, so combinations do not share storage. Example:
		// old 1, 2 and new 5, 8 give [1,5], [1,8], [2,5], [2,8].
		List resultList = new ArrayList();
		for(int x=0;x<oldList.size();x++){
			for(int y=0;y<newList.size();y++){
				List tempList = new ArrayList();
				List tempNodeStateList = new ArrayList();
				if(oldList.get(x) instanceof List){ //already a combination
					tempNodeStateList = (List)oldList.get(x);
				}
				else{//a single state is wrapped in a list
					tempNodeStateList.add(oldList.get(x)); 
				}
				for(int z=0;z<tempNodeStateList.size();z++)
					tempList.add(tempNodeStateList.get(z));
				tempList.add(newList.get(y)); //add one state of the new parent to the combination
				resultList.add(tempList); 
			}
		}
		return resultList;
	}
	
	/**
	 * Returns the distinct bounds of the node's state ranges in ascending order, and states
	 * without a range add nothing. Example: states 0 to 5 and 5 to 10 give 0, 5 and 10.
	 */
	public List getStates(ExtendedNode node)
	{
		List stateList = new ArrayList();
		List nodeStates = new ArrayList();
		nodeStates = node.getExtendedStates();
		int numberofNodeParentExtendedStates = nodeStates.size();
		for(int i=0;i<numberofNodeParentExtendedStates;i++){ 
			Range nodeParentRange = ((ExtendedState)nodeStates.get(i)).getRange();
			if(nodeParentRange != null){ 
				double lowerBoundOfNode = nodeParentRange.getLowerBound();
				double upperBoundOfNode = nodeParentRange.getUpperBound();
				stateList.add(lowerBoundOfNode);
				stateList.add(upperBoundOfNode);
			}
		}
		stateList = getNoRepeatBounds(stateList);
		return stateList;
	}
	
	/**
	 * Bounds for an expression node without parents, chosen by distribution type. The checks are
	 * separate ifs, so when the text contains several names the last matching block decides;
	 * TNormal text also matches Normal, and the later TNormal block sets the result. Types not
	 * listed give an empty list.
	 */
	public List noParentsExperssionNodeBoundaryChecker(ExtendedNode node) throws ExtendedStateNumberingException, ExtendedStateException{
		List newBounds = new ArrayList();
		Range newRange = null;
		SingleParentsChecker singleParentCheck = new SingleParentsChecker();
		List parameters = new ArrayList();
		double lower = 0;
		double upper = 0;
		DataSet cids = new DataSet();
		if(node.getCurrentNodeFunction()!=null){
			if(node.getCurrentNodeFunction().toString().contains("Beta")){
				newBounds = new ArrayList();
				parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString()); 
				// Parameters 2 and 3 of the node's expression are returned as written, so they may
				// be variable names rather than numbers.
				newBounds.add(parameters.get(2));
				newBounds.add(parameters.get(3));
			}
			if(node.getCurrentNodeFunction().toString().contains("Binomial")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("ChiSquared")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Exponential")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("ExtremeValue")){
				newBounds = new ArrayList();
				newBounds.add(Double.NEGATIVE_INFINITY);
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Gamma")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Geometric")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Hypergeometric")){
				newBounds = new ArrayList();
				newBounds.add(Double.NEGATIVE_INFINITY);
				newBounds.add(0);
				newBounds.add(10);
			}
			if(node.getCurrentNodeFunction().toString().contains("Logistic")){
				newBounds = new ArrayList();
				newBounds.add(Double.NEGATIVE_INFINITY);
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("LogNormal")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("NegativeBinomial")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Normal")){
				newBounds = new ArrayList();
				newBounds.add(Double.NEGATIVE_INFINITY);
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Poisson")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("Student")){
				newBounds = new ArrayList();
				newBounds.add(Double.NEGATIVE_INFINITY);
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
			}
			if(node.getCurrentNodeFunction().toString().contains("TNormal")){
				newBounds = new ArrayList();
				parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
				newBounds.add(parameters.get(2));
				newBounds.add(parameters.get(3));
				// isNumeric accepts digits only, so a bound such as 2.5 or -3 is also looked up as
				// a variable name. A failed lookup is ignored, and the bound stays as written.
				if((!isNumeric(newBounds.get(0).toString()) || !isNumeric(newBounds.get(1).toString())) && node.getExpressionVariables().size() != 0){
					VariableList vl = node.getExpressionVariables();//the non-numeric bounds are replaced by the default values of the variables
					if(!isNumeric(newBounds.get(0).toString())){
						try{
							newBounds.set(0,vl.getVariable(newBounds.get(0).toString()).getDefaultValue());
						}catch(Exception e){}
					}
					if(!isNumeric(newBounds.get(1).toString())){
						try{
							newBounds.set(1, vl.getVariable(newBounds.get(1).toString()).getDefaultValue());
						}catch(Exception e){}
					}	
				}
			}
			
			if(node.getCurrentNodeFunction().toString().contains("Triangle")){
				parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString()); 
				newBounds = new ArrayList();
				newBounds.add(parameters.get(0));
				newBounds.add(parameters.get(1));
			}
			if(node.getCurrentNodeFunction().toString().contains("Uniform")){
				parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
				newBounds = new ArrayList();
				newBounds.add(parameters.get(0));
				newBounds.add(parameters.get(1));
			}
			if(node.getCurrentNodeFunction().toString().contains("Weibull")){
				newBounds = new ArrayList();
				newBounds.add(0);
				newBounds.add(10);
				newBounds.add(Double.POSITIVE_INFINITY);
		    }
			
			try {
				newRange = new Range(lower, upper);
			} catch (MinervaRangeException e) {
				e.printStackTrace();
			}
		}
		return newBounds;
	}
	
	/**
	 * True when the text parses as a double, such as 3.5 or -2; a node id such as x gives false.
	 */
	public Boolean isConstantParam(String Param){
			boolean constantNode = true;
			try{
				Double.valueOf(Param);
			}catch(Exception e){
				constantNode = false;
			}
			return constantNode;
	}
	
	public List getChildrenList(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException{
		return bn.getChildNodes(bnNode);
	}
	
	public int getParentNumber(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException{
		return bn.getParentNodes(bnNode).size();
	}
	
	public int getChildNumber(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException{
		return bn.getChildNodes(bnNode).size();
	}
	
	/**
	 * Converts every selected Extended BN into a binary Extended BN of a new model,
	 * copies questionnaires, message passing links, scenarios and node states from the original model,
	 * and saves the new model as Factorized.cmp.
	 * @param BNList
	 * @param originalModel
	 * @param factorizeFlag
	 * @return the converted BNs
	 * @throws ExtendedBNException
	 * @throws CoreBNException
	 * @throws InconsistentEvidenceException
	 * @throws Exception
	 */
	public List convertBNList(List BNList, Model originalModel, Boolean factorizeFlag[])throws ExtendedBNException,CoreBNException, InconsistentEvidenceException, Exception{
		// Creates an empty model, converts each source network into it and copies its metadata. It
		// then adjusts types, states, functions and expressions of the results before saving the
		// model. The returned list holds the converted networks in BNList order, the pairing
		// mapNodesForBNList expects.
		List convertedBNList = new Vector();
		Model binaryModel = new Model();
		try {
			// If creating the empty model fails, the error is printed and the plain Model
			// constructed above is used.
			binaryModel = Model.createEmptyModel();
		} catch (ModelException e1) {
			e1.printStackTrace();
		}
		for(int i=0;i<BNList.size();i++)
		{
			ExtendedBN sourceBN = (ExtendedBN) BNList.get(i);
			// Networks after the first get a new Extended BN first, because convertBNToBinaryBN
			// builds into the last one. The first network relies on one already being in the
			// model; the inner test on i in the else branch never passes.
			if(i>0)
			{
				binaryModel.addExtendedBN("New","New");
				ExtendedBN convertedBN = convertBNToBinaryBN(binaryModel,sourceBN,originalModel); 
				// Id, name and connection id are copied so that the later lookups by id in
				// binaryModel find the converted network.
				convertedBN.setId(sourceBN.getId());
				convertedBN.setName(sourceBN.getName());
				convertedBN.setConnID(sourceBN.getConnID());
				convertedBNList.add(convertedBN);
				// Questionnaires linked to the source network's id are read from originalModelx;
				// the converted network's questions are removed before they are added.
				List qlist = originalModelx.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(sourceBN.getId());
				binaryModel.getQuestionnaireList().removeQuestionsForBN(convertedBN);
				binaryModel.addQuestionnaires(qlist);
			}
			else
			{
				if(i>0)binaryModel.addExtendedBN("New","New");
				ExtendedBN convertedBN = convertBNToBinaryBN(binaryModel,sourceBN,originalModel); 
				convertedBN.setId(sourceBN.getId());
				convertedBN.setName(sourceBN.getName());
				convertedBN.setConnID(sourceBN.getConnID());
				convertedBNList.add(convertedBN);	
				List qlist = originalModelx.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(sourceBN.getId());
				binaryModel.getQuestionnaireList().removeQuestionsForBN(convertedBN);
				binaryModel.addQuestionnaires(qlist);
			}
		}
		
		/**
		 * The message passing links between the converted Extended BNs are taken
		 * from the original model loaded from Original.cmp.
		 */
		List msgs = originalModelx.getMessagePassingLinks();
		List newmsgs = new ArrayList();
		// Keeps the message passing links whose child network is one of the converted ones. Only
		// each entry's current iteration link is read, and each kept link goes into its own new
		// MessagePassingLinks.
		for(int i = 0;i<msgs.size();i++){
			MessagePassingLinks obj = (MessagePassingLinks)msgs.get(i);
			MessagePassingLink msg = obj.getIterationMessagePassingLink();
			if(msg != null){
				int ebnid = msg.getChildExtendedBNId();
				/**
				 * only links whose child is one of the converted Extended BNs are kept.
				 */
				for(int j=0;j<BNList.size();j++)
				{
					ExtendedBN sourceBN = (ExtendedBN) BNList.get(j);
					if(sourceBN.getId()==ebnid)
					{
						MessagePassingLinks links = new MessagePassingLinks();
						links.add(msg);
						newmsgs.add(links);
					}
				}
			}
		}
		binaryModel.setMessagePassingLinks(newmsgs);
		List originalScenario = new ArrayList();
		originalScenario = originalModelx.getScenarioList().getScenarios();
		
		// Scenarios come from the originalModel argument and replace any in the new model, which
		// keeps scenario indexes aligned for copyNodesProperties.
		binaryModel.getScenarioList().removeAllScenarios();
		binaryModel.setScenarioList(originalModel.getScenarioList().getScenarios());
		for(int c = 0;c<BNList.size();c++)
		{
			ExtendedBN mybn = (ExtendedBN) BNList.get(c);
			// Source nodes come from originalModelx, matched to the converted network by id; each
			// generated node is found by its source node's connection id.
			ExtendedBN sourceBNc = originalModelx.getExtendedBN(mybn.getId());
			ExtendedBN generatedBNc = binaryModel.getExtendedBN(mybn.getId());
			for (int i =0;i<sourceBNc.getExtendedNodes().size();i++)
			{
				ExtendedNode snode = (ExtendedNode)sourceBNc.getExtendedNodes().get(i);
				ExtendedNode tnode = generatedBNc.getExtendedNodeWithUniqueIdentifier(snode.getConnNodeId());
				DataSet states = new DataSet();
				List sexstats = snode.getExtendedStates();
				// Handles interval nodes that are neither input nor ranked. If the first source
				// parent is an input node, the three fallback intervals are set and the function
				// is set again. Otherwise the node becomes the source class with the source
				// states. The entropy threshold is copied last.
				if((snode instanceof ContinuousIntervalEN || snode instanceof IntegerIntervalEN) && !snode.isConnectableInputNode() && !(snode instanceof RankedEN)){
					for(int j=0;j<sexstats.size();j++){
						ExtendedState es = (ExtendedState)sexstats.get(j);
						states.addIntervalDataPoint(es.getRange().getLowerBound(), es.getRange().getUpperBound());
					}
					DataSet cids1 = new DataSet();
					cids1.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
					cids1.addIntervalDataPoint(0.0, 10.0);
					cids1.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
					//only the first parent is checked for being an input node
					List snodeps = sourceBNc.getParentNodes(snode);
					boolean flag = false;
					if(!snodeps.isEmpty()){
						ExtendedNode testnode = (ExtendedNode)snodeps.get(0);
						if(testnode.isConnectableInputNode()){
							flag = true;
						}
					}
					if(flag){
						//just set expression
						ExtendedNodeFunction expf = tnode.getCurrentNodeFunction();
						tnode.createExtendedStates(cids1);
						tnode.setCurrentNodeFunction(expf);
					}
					else if(snode instanceof ContinuousIntervalEN && !(snode instanceof RankedEN)){
						ContinuousIntervalEN snode1 = (ContinuousIntervalEN)snode;	
						DataSet snodedataset = snode1.createDataSetForExtendedStates();
						if(tnode != null && tnode.getPartitionedExpressions()== null){
							generatedBNc.changeNodeType(tnode,snode1.getClass(),snodedataset);
						}
					}else if(snode instanceof IntegerIntervalEN){
						IntegerIntervalEN snode1 = (IntegerIntervalEN)snode; 
						DataSet snodedataset = snode1.createDataSetForExtendedStates();
						if(tnode != null){
							generatedBNc.changeNodeType(tnode,snode1.getClass(),snodedataset);
						}
					}
					else tnode.createExtendedStates(states);
					((ContinuousEN)tnode).setEntropyConvergenceThreshold(((ContinuousEN)snode).getEntropyConvergenceThreshold());
				}
				else if((snode instanceof BooleanEN || snode instanceof LabelledEN) && !snode.isConnectableInputNode()){
					// Labels of Boolean and labelled nodes, and the numeric values of discrete
					// real nodes, are copied as states; ranked nodes take the source state list
					// itself.
					for(int j=0;j<sexstats.size();j++){
						ExtendedState es = (ExtendedState)sexstats.get(j);
						states.addLabelledDataPoint(es.getName().getShortDescription());
					}
					tnode.createExtendedStates(states);
				}
				else if(snode instanceof DiscreteRealEN && !snode.isConnectableInputNode()){
					for(int j=0;j<sexstats.size();j++){
						ExtendedState es = (ExtendedState)sexstats.get(j);
						states.addAbsoluteDataPoint(es.getNumericalValue());
					}
					tnode.createExtendedStates(states);
				}
				if (snode instanceof RankedEN&&!snode.isConnectableInputNode()){
					tnode.setExtendedStates(snode.getExtendedStates());
				}
			}
			List gnodes = generatedBNc.getExtendedNodes();
			int outlp=1;
			// An added continuous node whose parents are all integer interval nodes becomes an
			// integer interval node with the first parent's states. Each change adds one more
			// pass, so in a chain of added nodes each one whose parents changed in an earlier pass
			// is converted in a later pass.
			for(int out=0;out<outlp;out++){
				for(int i=0;i<gnodes.size();i++){
					ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
					// a new node whose parents are all integer interval nodes becomes an integer interval node too.
					List pgnodes = generatedBNc.getParentNodes(gnode);
					int pflag = 0;
					for(int j=0;j<pgnodes.size();j++){
						ExtendedNode p = (ExtendedNode)pgnodes.get(j);
						if(p instanceof IntegerIntervalEN){
							pflag++;
						}
					}
					if(gnode.getConnNodeId().contains("new_node_")&&pflag==pgnodes.size()&&pflag!=0&&gnode instanceof ContinuousIntervalEN&&!(gnode instanceof RankedEN)){
						IntegerIntervalEN firstp = (IntegerIntervalEN)pgnodes.get(0);
						DataSet cids3 = firstp.createDataSetForExtendedStates();
						generatedBNc.changeNodeType(gnode,IntegerIntervalEN.class,cids3);
						outlp++;
					}
				}
			}
			// Partitioned source nodes for which getConParentsNumber gives at most two put their
			// partitioned expressions back on their generated copies.
			for(int i=0;i<gnodes.size();i++){
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				if(!gnode.getConnNodeId().contains("new_node_") && sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null){
					ExtendedNode snode = sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
					if(snode.getFunctionMode() == 2){
						int counter = sourceBNc.getConParentsNumber(snode);
						if(counter <=2){
							gnode.setPartitionedExpressions(snode.getPartitionedExpressions());
						}
					}
				}
			}
			
			// The state list of every partitioned source node is set on its generated copy.
			for(int i=0;i<gnodes.size();i++){
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				if(sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null){
					ExtendedNode snode = sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
					if(snode.getFunctionMode() == 2&&snode!=null){								
						gnode.setExtendedStates(snode.getExtendedStates());			
					}
				}
			}
			// Root nodes, judged by their parents in the source network, take the source function.
			// Those in NPT mode that are not input nodes also take the source table, flattened by
			// convertNPT.
			for(int i=0;i<gnodes.size();i++){
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				if(sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null){
					ExtendedNode snode = sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
					if(snode.getFunctionMode()==0&&!snode.isConnectableInputNode()){
						List pnumber = sourceBNc.getParentNodes(gnode);
						if(pnumber.size() == 0){
							gnode.setCurrentNodeFunction(snode.getCurrentNodeFunction());		
							gnode.setNPT(convertNPT(snode.getNPT()));
						}			
					}
					else if(snode.getFunctionMode() == 1){
						List pnumber = sourceBNc.getParentNodes(gnode);
						if(pnumber.size() == 0){
							gnode.setCurrentNodeFunction(snode.getCurrentNodeFunction());
						}
					}
				}
			}
			
			for(int i=0;i<gnodes.size();i++){
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				//this statement is only for new added nodes which start from "new_node_"
				if(gnode.getName().getShortDescription().toString().contains("new_node_")){
					//infinite bounds of new added nodes are replaced by -1.0e38 or 1.0e38
					for(int t= 0;t<gnode.getExtendedStates().size();t++)
					{
						ExtendedState es =(ExtendedState)gnode.getExtendedStates().get(t);
						// -Infinity is tested first because the text Infinity also occurs in it; a
						// range infinite at both ends has only its lower end replaced.
						if(es.getRange().toString().contains("-Infinity"))
						{
							es.getRange().setLowerBound(Double.valueOf("-1.0e38"));
							gnode.getExtendedStates().set(t,es);
						}
						else if(es.getRange().toString().contains("Infinity"))
						{
							es.getRange().setUpperBound(Double.valueOf("1.0e38"));
							gnode.getExtendedStates().set(t,es);
						}
					}
				}
				// Comparative nodes have their NPT regenerated after the state changes; a failure
				// is printed, and the loop goes on.
				try {
					if(gnode.getCurrentNodeFunction()!=null&&gnode.getCurrentNodeFunction().toString().contains("Comparative")){
						generatedBNc.regenerateNPT(gnode);
					}
				} catch (InconsistentEvidenceException e) {
					e.printStackTrace();
				} catch (ExtendedBNException e) {
					e.printStackTrace();
				} catch (MinervaRangeException e) {
					e.printStackTrace();
				} catch (NPTGeneratorInsufficientStateRangeException e) {
					e.printStackTrace();
				} catch (NPTGeneratorException e) {
					e.printStackTrace();
				}
			}
			// Original nodes take the source states and entropy threshold last, overriding states
			// set for them earlier; the cast needs the source node to be continuous whenever the
			// generated one is.
			for(int i=0;i<gnodes.size();i++){
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				if(!gnode.getConnNodeId().contains("new_node_") && sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null){
					ExtendedNode snode = sourceBNc.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
					if(gnode instanceof ContinuousEN){
						((ContinuousEN)gnode).setEntropyConvergenceThreshold(((ContinuousEN)snode).getEntropyConvergenceThreshold());
					}
					gnode.setExtendedStates(snode.getExtendedStates());
				}
			}
			// Removes the _@ suffix from generated node names, as the finally block of
			// convertBNToBinaryBN does for the source nodes.
			for(int oi = 0;oi<gnodes.size();oi++){
				ExtendedNode SourceNode = (ExtendedNode)gnodes.get(oi);
				if(SourceNode.getName().getShortDescription().toString().contains("_@"))
				{
					String str = SourceNode.getName().getShortDescription().toString();
					String strs[]=str.split("_@");
					SourceNode.getName().setShortDescription(strs[0]);
				}
			}
			// For added nodes, the text of the parameter list is scanned for /, * and ^. With
			// exactly one such operator and no comma to its right, the right operand is bracketed.
			// Example: [a/b+c] splits into [a and b+c], giving a/(b+c) once the list brackets are
			// removed.
			List oper = new ArrayList();
			oper.add("/");
			oper.add("*");
			oper.add("^");
			for(int i=0;i<gnodes.size();i++)
			{
				ExtendedNode gnode = (ExtendedNode)gnodes.get(i);
				if(gnode.getExpression() != null && gnode.getConnNodeId().contains("new_node_")){
					ExtendedNodeFunction exf = gnode.getExpression();
					List params = exf.getParameters();
					char [] o = null;
					List ops = new ArrayList();
					char [] chas = params.toString().toCharArray();
					for(int j=0;j<chas.length;j++){
						for(int t=0;t<oper.size();t++){
							o = oper.get(t).toString().toCharArray();
							if(chas[j] == o[0]){
								ops.add(o[0]);
							}
						}
					}
					//with a single '/', '*' or '^' the right operand is surrounded with brackets
					if(ops.size()==1){
						
						// The backslash escapes the operator, so * and ^, which are special in
						// regular expressions, split literally.
						String[] chs = params.toString().split("\\"+ops.get(0).toString());
						if(!chs[1].contains(","))
						{
							chs[1] = "("+chs[1]+")";
							List newparam = new ArrayList();
							String str = (chs[0]+ops.get(0).toString()+chs[1]);
							str = StrReplace(str,"[","");
							str = StrReplace(str,"]","");
							newparam.add(str);
							exf.setParameters(newparam);
							gnode.setExpression(exf);
						}
					}
					if(generatedBNc.getChildNodes(gnode).isEmpty()){
						generatedBNc.removeExtendedNode(gnode);
					}
				}
			}
		}
			
		// The iteration count comes from originalModelx. A save failure is printed, and the list
		// is still returned.
		binaryModel.setSimulationNoOfIterations(originalModelx.getSimulationNoOfIterations());
		try {
			binaryModel.save(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"Factorized.cmp");
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return convertedBNList;
	}

	
	/**
	 * Copies the parents of factoried into a new Vector, in the order the network reports them.
	 */
	public List parentsofTreeBNNodes(ExtendedBN bn, ExtendedNode factoried) throws ExtendedBNException{
		List parentsofTreeBNNodes = new Vector();
		for(int numbofParents =0;numbofParents < getParentNumber(bn,factoried);numbofParents++){
			ExtendedNode treeBNRootNodesParent = (ExtendedNode)bn.getParentNodes(factoried).get(numbofParents);
			parentsofTreeBNNodes.add(treeBNRootNodesParent);
		}
		return parentsofTreeBNNodes;
	}
	
	/**
	 * Maps the results of each converted binary BN back onto the matching original BN,
	 * then destroys the binary model.
	 * @param binaryModel
	 * @param originalModel
	 * @param originalBNList
	 * @param convertedBNList
	 * @throws InconsistentEvidenceException
	 * @throws Exception
	 */
	public void mapNodesForBNList(Model binaryModel, Model originalModel, List originalBNList, List convertedBNList)throws InconsistentEvidenceException, Exception{
			// Pairs networks by position, so convertedBNList must match originalBNList in length
			// and order, as convertBNList returns it; the binary model is destroyed once all are
			// mapped.
			for(int i=0;i<originalBNList.size();i++){
				ExtendedBN currentOriginalBN = (ExtendedBN) originalBNList.get(i);
				ExtendedBN currentConvertedBN = (ExtendedBN) convertedBNList.get(i);
				mapNodes(binaryModel, originalModel, currentOriginalBN, currentConvertedBN);
			}
			binaryModel.destroy();
	}

	/**
	 * For each source node, finds the converted node with the same connection id, copies marginal
	 * results across, and then sets the source node's states to the converted node's states.
	 * Model.BINARY_MAPPING is set to true for the changeNodeStates2 call and back to false after
	 * it.
	 */
	public ExtendedBN mapNodes(Model binaryModel, Model originalModel, ExtendedBN originalBN,ExtendedBN convertedBN) throws InconsistentEvidenceException, Exception{
			
			List nodesList = originalBN.getExtendedNodes();
			for(int i = 0;i<nodesList.size();i++){
				ExtendedNode currentSourceNode = (ExtendedNode)nodesList.get(i);
				ExtendedNode currentConvertedNode = convertedBN.getExtendedNodeWithUniqueIdentifier(currentSourceNode.getConnNodeId());
				copyNodesProperties(binaryModel, originalModel, originalBN, currentSourceNode, convertedBN, currentConvertedNode);
				Model.BINARY_MAPPING = true;
				originalBN.changeNodeStates2(currentSourceNode,currentConvertedNode,currentConvertedNode.createDataSetForExtendedStates());
				Model.BINARY_MAPPING = false;
			}
			return originalBN;
	}

	/**
	 * Copies marginal datasets scenario by scenario from the binary model into the original
	 * model's item list, by index, so both must list scenarios in the same order. For continuous
	 * nodes, setmdiStats is also called with the scenario id and the converted node. Without a
	 * binary item list nothing is copied, and errors are printed.
	 */
	public void copyNodesProperties(Model binaryModel, Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode){
		try {
		
			originalModel.getMarginalDataStore().setModel(originalModel);
			MarginalDataItemList orginalMarginalDataItemList = originalModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(originalBN, originalNode);
			orginalMarginalDataItemList.startDataCollection(originalModel.getScenarioList().getScenarios());
			MarginalDataStore mds = binaryModel.getMarginalDataStore();
			MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(convertedBN, convertedNode);
			for(int i = 0;i<originalModel.getScenarioList().getScenarios().size();i++){
					Scenario scn = (Scenario)originalModel.getScenarioList().getScenarios().get(i);
						orginalMarginalDataItemList.setExBN(originalBN);
						orginalMarginalDataItemList.setExNode(originalNode);
						if(mdilist != null){
							MarginalDataItem mdii = mdilist.getMarginalDataItemAtIndex(i);
							orginalMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(mdii.getDataset());
							MarginalDataItem mdi = orginalMarginalDataItemList.getMarginalDataItemAtIndex(i);
							
							if(originalNode instanceof ContinuousEN ){ 
								mdi.setmdiStats(scn.getId(), convertedBN, convertedNode);
							}
						}
				}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	



	/**
	 * The same per-scenario copy as copyNodesProperties, without the setmdiStats step.
	 */
	public static void restorenodeProperties(Model binaryModel,Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode){
		try {
		
			originalModel.getMarginalDataStore().setModel(originalModel);
			MarginalDataItemList orginalMarginalDataItemList = originalModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(originalBN, originalNode);
			orginalMarginalDataItemList.startDataCollection(originalModel.getScenarioList().getScenarios());
			MarginalDataStore mds = binaryModel.getMarginalDataStore();
			MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(convertedBN, convertedNode);
			for(int i = 0;i<originalModel.getScenarioList().getScenarios().size();i++){
					Scenario scn = (Scenario)originalModel.getScenarioList().getScenarios().get(i);
						orginalMarginalDataItemList.setExBN(originalBN);
						orginalMarginalDataItemList.setExNode(originalNode);
						if(mdilist != null){
							MarginalDataItem mdii = mdilist.getMarginalDataItemAtIndex(i);
							orginalMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(mdii.getDataset());
							MarginalDataItem mdi = orginalMarginalDataItemList.getMarginalDataItemAtIndex(i);
						}
				}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void ensureInputNodesMarginals2(Model model,Model originalModel,
			   ExtendedBN extendedBN,
			   int scenarioCounter)
								   throws ExtendedBNException {
			   // Input nodes that have not received marginals take them from the output node
			   // they are connected to in the original model, for the given scenario.
	  
			   // obtain all the msg passing links to this
			   List mplinksToThisEBN = originalModel.getMessagePassingLinksForChild(extendedBN.getId());
	  
			   // For each input node that has not received marginals, the links into this network
			   // are searched, skipping constant links, for one whose child network id and node id
			   // match. That link's parent network and node become the output to read from.
			   List inputNodes = extendedBN.getInputNodes();
			   ExtendedBNList bnlist = model.getExtendedBNList();
			   for(int i=0;i<inputNodes.size();i++) {
				   ExtendedNode inputNodeX = (ExtendedNode) inputNodes.get(i);
				   if(!inputNodeX.isInputNodeReceivedMarginals()) {
					   // find the upstream output node connected to this input node
	  
					   ExtendedBN outputBN = null;
					   ExtendedNode outputNode = null;
					   for(int kl=0;kl<mplinksToThisEBN.size();kl++) {
						   MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);
						   mplinks.startIterator();
						   while(mplinks.next()) {
							   if(mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
								   continue;
							   }
	  
							   int listenerExtBnId = mplinks.getIterationChildExtendedBNId();
							   if(listenerExtBnId!=extendedBN.getId()) {
								   continue;
							   }
	  
							   int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();
							   if(listenerExtNodeId!=inputNodeX.getId()) {
								   continue;
							   }
	  
							 // this one corresponds!!
							 int senderExtBnId = mplinks.getIterationParentExtendedBNId();
							 ExtendedBN sourceBN = originalModel.getExtendedBNList().getExtendedBN(senderExtBnId);
							 int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
							 ExtendedNode sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);
							 outputNode = sourceNode;
							 outputBN = sourceBN;
							 break;	
						   }
						   if(outputNode!=null) break;
					   }
	  
					   // Marginals are taken only when the output network is not in this model's
					   // list. The dataset for scenarioCounter comes from the original model and
					   // is sent to the input node as a marginals event, after which the received
					   // flag is set to false. An empty dataset, a missing index or an output
					   // network that is in the list leads to the warning instead.
					   boolean printWarningMessage = false;
					   
					   // give these marginals to the input node
					   if(!bnlist.contains2(outputBN))
					   {
						   try {
							   ExtendedBN outbn=originalModel.getExtendedBN(outputBN.getId());
								MarginalDataItemList mdil = originalModel.getMarginalDataStore().getMarginalDataItemListForNode(outbn, outbn.getExtendedNodeWithUniqueIdentifier(outputNode.getConnNodeId()));
								MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
								DataSet ds = mdi.getDataset();
								boolean hasMarginals = !ds.getDataPoints().isEmpty();
							   if(hasMarginals) {
								   ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(outputNode,ds);
								   inputNodeX.setupActionForMarginalsChangedEvent(1,true,false,true,false,extendedBN);
								   inputNodeX.extendedNodeMarginalsChanged(exNodeEvent,true);
								   inputNodeX.setInputNodeReceivedMarginals(false);
							   }
							   else {
								   printWarningMessage = true;
							   }
						   }
						   catch(IndexOutOfBoundsException aioobe) {
							   printWarningMessage = true;
						   }
					   }
					   else {
						   printWarningMessage = true;
					   }
					   
					   if(printWarningMessage) {
						   System.out.println("\nIt is possible that the marginals on the input node \""
								   +inputNodeX.getName()+"\" "
								   +"in the \""+extendedBN.getName()+"\" EBN has not been set correctly."
								   +"  Because the associated output node"
								   +" could not be found.\n"
								   +"Not neccessarily wrong ."
						   );
					   }
				   }
			   }
	}
	
	
		
		/**
		 * Copies marginals stored in the original model into the binary model's items, by the
		 * binary model's scenario index. Empty source datasets are skipped, and an empty source
		 * list copies nothing.
		 */
		public void EnsureInputNodesMarginals(Model binaryModel,Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode){
			try {
			
				binaryModel.getMarginalDataStore().setModel(binaryModel);
				MarginalDataItemList tMarginalDataItemList = 
                        binaryModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(convertedBN, convertedNode);
								tMarginalDataItemList.startDataCollection(binaryModel.getScenarioList().getScenarios());
	  
                // obtain the item list that actually contain the marginals / results
				MarginalDataStore smds = originalModel.getMarginalDataStore();
				MarginalDataItemList smdilist = smds.getMarginalDataItemListForNode(originalBN, originalNode);
				
				for(int i = 0;i<binaryModel.getScenarioList().getScenarios().size();i++){
						MarginalDataItem smdii = null;
						if(smdilist.getMarginalDataItems().size()!=0){
							 smdii = smdilist.getMarginalDataItemAtIndex(i);
							if(smdii.getDataset().size()!= 0){
								tMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(smdii.getDataset());
							}
						}						
					}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	/**
	 * Walks depth first over the source children of sourceBNNode. A child is cloned unless a
	 * bigamyNetwork entry's text equals its name. The link to it is added unless all three flags
	 * were cleared, and the walk then recurses into the child. A descendant reachable by several
	 * paths is visited once per path.
	 */
	public ExtendedNode findNodeChildren(List convertedBNNodesList, List bigamyNetwork, ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode sourceBNNode) throws ExtendedBNException{
	if(getChildrenList(sourceBN,sourceBNNode).size() != 0){
			for(int i = 0;i<getChildrenList(sourceBN,sourceBNNode).size();i++){
				ExtendedNode child = (ExtendedNode)getChildrenList(sourceBN,sourceBNNode).get (i);
				Boolean cloneFlag = true;
				Boolean addChildFlag = true;
				Boolean sameBigamyNetworkFlag = true;
				for(int j = 0;j<bigamyNetwork.size();j++){	
						if(bigamyNetwork.get(j).toString().equals(child.getName().getShortDescription().toString())){
							cloneFlag = false;//no need to clone
						}
						if(bigamyNetwork.get(j).toString().equals(sourceBNNode.getName().getShortDescription().toString())){
							addChildFlag = false;//no need to add
					   }
				}
				for(int k = 0;k<convertedBNNodesList.size();k++){
					if(convertedBNNodesList.get(k).toString().equals(child.getName().getShortDescription().toString())){
						sameBigamyNetworkFlag = false;
					}
				}
				if(cloneFlag == true){
					BNHelper.cloneNode(generatedBN, sourceBN, child);
				}
				if(cloneFlag ==true ||addChildFlag == true ||sameBigamyNetworkFlag == true){
					generatedBN.getExtendedNode(sourceBNNode.getName().getShortDescription()).addChild(child);
				}
				findNodeChildren(convertedBNNodesList,bigamyNetwork,generatedBN,sourceBN,child);
			}
	}
	return sourceBNNode;			
	}	
	/**
	 * Evaluates the expression at the upper bounds and at the lower bounds of every pair of states
	 * of the two parent nodes and returns the resulting bounds.
	 * @param firstFactoredNodeParentExtendedStates
	 * @param secondFactoredNodeParentExtendedStates
	 * @param firstFactoredNodeParentId
	 * @param secondFactoredNodeParentId
	 * @param expression
	 * @return the bounds
	 * @throws Exception 
	 */
	public List getBoundsforStates(List firstFactoredNodeParentExtendedStates, List secondFactoredNodeParentExtendedStates, String firstFactoredNodeParentId, String secondFactoredNodeParentId, String expression) throws Exception{
				// For each pair of states of the two parents, evaluates the expression with both
				// upper bounds and then with both lower bounds; mixed upper and lower pairs are
				// not tried. One parser is reused for every evaluation.
				List bounds = new ArrayList();
				Jep parser = new Jep();
				
				int numberoffirstFactoredNodeParentExtendedStates = firstFactoredNodeParentExtendedStates.size(); 
				int numberofsecondFactoredNodeParentExtendedStates = secondFactoredNodeParentExtendedStates.size();
				for(int i=0; i< numberoffirstFactoredNodeParentExtendedStates; i++){
					Range firstFactoredNodeParentRange = ((ExtendedState)firstFactoredNodeParentExtendedStates.get(i)).getRange(); 
					double firstFactoredNodeParentLowerBoundOfNode = firstFactoredNodeParentRange.getLowerBound();
					double firstFactoredNodeParentUpperBoundOfNode = firstFactoredNodeParentRange.getUpperBound();	
					for(int j =0;j< numberofsecondFactoredNodeParentExtendedStates; j++ ){
						Range secondFactoredNodeParentRange = ((ExtendedState)secondFactoredNodeParentExtendedStates.get(j)).getRange();											
						double secondFactoredNodeParentLowerBoundOfNode = secondFactoredNodeParentRange.getLowerBound();
						double secondFactoredNodeParentUpperBoundOfNode = secondFactoredNodeParentRange.getUpperBound();
						parser.addVariable(firstFactoredNodeParentId, firstFactoredNodeParentUpperBoundOfNode);
						parser.addVariable(secondFactoredNodeParentId, secondFactoredNodeParentUpperBoundOfNode);
						Node node = parser.parse(expression);
						Object evaluationResult = parser.evaluate(node);
						//special case check
						String evaluationChecker = evaluationResult.toString();
						// Results whose text contains NaN or E are dropped. The others are
						// truncated toward zero by intValue, so 7.8 becomes 7.0 and -2.5 becomes
						// -2.0.
						if(!evaluationChecker.contains("NaN")&&!evaluationChecker.contains("E")){
							int result = ((Double)evaluationResult).intValue();
							bounds.add((double)result);
						}
						parser.addVariable(firstFactoredNodeParentId, firstFactoredNodeParentLowerBoundOfNode);
						parser.addVariable(secondFactoredNodeParentId, secondFactoredNodeParentLowerBoundOfNode);
						node = parser.parse(expression);
						evaluationResult = parser.evaluate(node);
						evaluationChecker = evaluationResult.toString();
						if(!evaluationChecker.contains("NaN")&&!evaluationChecker.contains("E")){
							int result = ((Double)evaluationResult).intValue();
							bounds.add((double)result);
						}
					}
				}
				bounds = getNoRepeatBounds(bounds);
				bounds = getNoEBounds(bounds);
				return bounds;
	}
	/**
	 * This method is used for calculation of bounds set for the given parameters.
	 * Constant parameters are used directly, node parameters use the bounds of the node states,
	 * and expressions are evaluated over the states of the two parent nodes.
	 * @param parameters
	 * @param firstFactoredNodeParentExtendedStates
	 * @param secondFactoredNodeParentExtendedStates
	 * @param firstFactoredNodeParentId
	 * @param secondFactoredNodeParentId
	 * @param generatedBN 
	 * @return the bounds
	 */
	public List getStatesforBoundedDistributions(List parameters, List firstFactoredNodeParentExtendedStates, List secondFactoredNodeParentExtendedStates, String firstFactoredNodeParentId, String secondFactoredNodeParentId, ExtendedBN generatedBN){
		// Gathers bounds for each parameter of a bounded distribution. Parameters with operators
		// or commas are evaluated over the two parents' states, numbers are taken as written, and
		// a bare name is read as a node id whose state bounds are used. UMinus parameters without
		// operators are evaluated after UMinus becomes -1*. Infinite values are removed at the
		// end.
		List newBounds = new ArrayList();
		List bounds = new ArrayList();
		int numberofOperator = 0;
		int infintyFlagforLower = 0;
		int infintyFlagforUpper = 0;
		
		for(int i=0;i<parameters.size();i++)//each parameter
		{
			String param = parameters.get(i).toString();
			numberofOperator = getNumberofOperators(param);		
				
			if(param.contains("UMinus"))
			{
				// getNumberofOperators skips the first character, so a leading minus alone does
				// not count as an operator.
				if(numberofOperator>=1)
				{
					try {
						bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, param);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if(isConstantParam(param)){
					bounds.add((param));
				}else{
						CharSequence inputStr = param;
						String patternStr = "UMinus";
						String replacementStr = "-1*";
						Pattern pattern = Pattern.compile(patternStr);
						Matcher matcher = pattern.matcher(inputStr);
						String convertedParam = matcher.replaceAll(replacementStr);
						try {
							bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, convertedParam);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
			
			else if(param.contains("+") || param.contains("-") || param.contains("*") || param.contains("/") || param.contains("^")|| param.contains(","))
			{
				try {
					bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, param);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			else{
				if(isConstantParam(param)){
					bounds.add((param));
				}else{
					//the parameter is a node id
					ExtendedNode paramNode = generatedBN.getExtendedNodeWithUniqueIdentifier(param);
					// The named node must exist in generatedBN; each of its state ranges adds a
					// lower and an upper bound.
					List paramNodeStateList = paramNode.getExtendedStates();
					for(int k=0; k< paramNodeStateList.size();k++){
						Range paramNodeStatesRange = ((ExtendedState)paramNodeStateList.get(k)).getRange(); 
						bounds.add(paramNodeStatesRange.getLowerBound());
						bounds.add(paramNodeStatesRange.getUpperBound());
					}
				}
			}
			// bounds is not cleared when constants or node bounds are added, so earlier entries
			// are copied again on later passes; getNoRepeatBounds removes the repeats. Example:
			// parameters 2 and x, with x states 0 to 5 and 5 to 10, give 0, 2, 5 and 10.
			for(int j=0;j<bounds.size();j++)
			{
				newBounds.add(bounds.get(j));
			}
		}
		newBounds = getNoRepeatBounds(newBounds);
		newBounds = getNoInfintyBounds(newBounds);
		return newBounds;
	}

	/**
	 * Keeps entries that parse as doubles, dropping nulls, NaN text and anything unparsable, then
	 * sorts and removes equal neighbours. Example: the text 3, 1.0, x and 3.0 give 1.0 and 3.0.
	 * Infinity and -Infinity parse, so they sort to the ends.
	 */
	public List getNoRepeatBounds(List bounds) {
		List boundsList = new ArrayList();
		if(bounds.size() != 0){
			for(int j=0;j<bounds.size();j++){
				if(bounds.get(j) != null && !bounds.get(j).toString().contains("NaN")){
					String str = bounds.get(j).toString();
					if(isDouble(str)){
						boundsList.add(Double.valueOf(str));
					}
				}
			}
			Collections.sort(boundsList);
			List newBounds = new ArrayList();
			if(boundsList.size() != 0){
				newBounds.add(boundsList.get(0));
			}
			for(int i=1;i<boundsList.size();i++){
				if(!boundsList.get(i-1).equals(boundsList.get(i))){
					newBounds.add(boundsList.get(i));
				}
			}
			return newBounds;
		}
		return boundsList;
	}

	/**
	 * True when Double.parseDouble accepts the text, which includes the Infinity and NaN forms.
	 */
	public boolean isDouble(String str) {
		boolean res = true;
		try{
			Double.parseDouble(str);
		}catch(Exception ex){
			res = false;
		}
		return res;
	}

	public List getNoEBounds(List bounds) {
		// Drops entries whose text contains E or NaN. Double.toString uses E for magnitudes of at
		// least 10^7 or below 10^-3, so 1.0E7 and 1.0E-4 are dropped while Infinity stays.
		List newBounds = new ArrayList();
		for(int i=0;i<bounds.size();i++){
			if(!bounds.get(i).toString().contains("E") && !bounds.get(i).toString().contains("NaN")){
				newBounds.add(bounds.get(i));
			}
		}
		bounds = newBounds;
		return bounds;
	}

	public List getNoInfintyBounds(List bounds) {
		// Drops entries whose text is exactly Infinity or -Infinity, the forms Double.toString
		// gives for infinite values.
		List newBounds = new ArrayList();
		for(int i=0;i<bounds.size();i++){
			if(!bounds.get(i).toString().equals("Infinity") && !bounds.get(i).toString().equals("-Infinity")){
				newBounds.add(bounds.get(i));
			}
		}
		bounds = newBounds;
		return bounds;
	}

	//counts the operators after the first character of the parameter
	public int getNumberofOperators(String param) {
		// Counts -, +, *, /, ^ and commas from the second character on, so a leading sign is not
		// counted: -a*b gives 1, and a-b,c gives 2.
		int numberofOperator = 0;
		for(int n=1;n<param.length();n++){
			String minusExp = (String)param.subSequence(n, n+1);
			if(minusExp.equals("-") || minusExp.equals("+") || minusExp.equals("*") || minusExp.equals("/") || minusExp.equals("^") || minusExp.equals(",")){
				numberofOperator++;
			}
		}
		return numberofOperator;
	}

	/**
	 * The nodes of the source BN which are not yet in the generated BN are cloned to it,
	 * together with their links to their children and parents.
	 * @param sourceBN
	 * @param generatedBN
	 * @return the generated BN
	 * @throws ExtendedBNException 
	 */
	public ExtendedBN cloneRemainingNetwork(ExtendedBN sourceBN, ExtendedBN generatedBN) throws ExtendedBNException{
		// Clones each source node whose connection id is not yet in generatedBN. Each newly cloned
		// node is then linked to its source children and parents, found by short name, so a link
		// between two newly cloned nodes is requested from both ends.
		List sepNodesList = new ArrayList();
		for(int i = 0;i<sourceBN.getExtendedNodes().size();i++){
			ExtendedNode remainNode = (ExtendedNode)sourceBN.getExtendedNodes().get(i);
			Boolean notClonedFlag = false;
			for(int j =0;j<generatedBN.getExtendedNodes().size();j++){
				ExtendedNode gonode = (ExtendedNode)generatedBN.getExtendedNodes().get(j);
				if(gonode.getConnNodeId().equals(remainNode.getConnNodeId())){
					notClonedFlag = true;	
				}
			}
			if(notClonedFlag == false){
				BNHelper.cloneNode(generatedBN, sourceBN, remainNode);

				sepNodesList.add(remainNode);
			}
		}
		if(sepNodesList.size()>0)
		{
			for(int k =0;k<sepNodesList.size();k++)
			{
				ExtendedNode sepNode = (ExtendedNode) sepNodesList.get(k);
				if(sourceBN.getChildNodes(sepNode)!= null)
				{
					for(int n=0;n<sourceBN.getChildNodes(sepNode).size();n++)
					{
						ExtendedNode sepNodechild = (ExtendedNode)sourceBN.getChildNodes(sepNode).get(n);
						generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNodechild.getName().getShortDescription().toString()));
					}
				}
				if(sourceBN.getParentNodes(sepNode)!= null){
					for(int m=0;m<sourceBN.getParentNodes(sepNode).size();m++){
						ExtendedNode sepNodeParent = (ExtendedNode) sourceBN.getParentNodes(sepNode).get(m);
						generatedBN.getExtendedNodeWithName(sepNodeParent.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()));
					}
				}				
			}
		}
		
		return generatedBN;
	}
	/**
	 * The nodes of the source BN which are not yet in the last Extended BN of the model are cloned to it,
	 * together with their links, and the NPTs of NPT mode nodes with parents are reset from the source BN.
	 * @param sourceBN
	 * @param model
	 * @return the generated BN
	 * @throws ExtendedBNException 
	 */
	public ExtendedBN cloneRemainingNetwork2(ExtendedBN sourceBN, Model model) throws ExtendedBNException{
		// Does the same cloning into the last Extended BN of model, then the NPT reset for
		// NPT-mode nodes with parents that convertBNToBinaryBN also performs.
		List sepNodesList = new ArrayList();
		ExtendedBN generatedBN = null;
		/**
		 * The newly added binary extended BN of the model.
		 */
		generatedBN = model.getExtendedBNAtIndex(model.getExtendedBNList().size()-1);
		for(int i = 0;i<sourceBN.getExtendedNodes().size();i++){
			ExtendedNode remainNode = (ExtendedNode)sourceBN.getExtendedNodes().get(i);
			Boolean notClonedFlag = false;
			for(int j =0;j<generatedBN.getExtendedNodes().size();j++){
				ExtendedNode gonode = (ExtendedNode)generatedBN.getExtendedNodes().get(j);
				if(gonode.getConnNodeId().equals(remainNode.getConnNodeId())){
					notClonedFlag = true;	
				}
			}
			if(notClonedFlag == false){
				BNHelper.cloneNode(generatedBN, sourceBN, remainNode);

				sepNodesList.add(remainNode);
			}
		}
		if(sepNodesList.size()>0)
		{
			for(int k =0;k<sepNodesList.size();k++)
			{
				ExtendedNode sepNode = (ExtendedNode) sepNodesList.get(k);
				if(sourceBN.getChildNodes(sepNode)!= null)
				{
					for(int n=0;n<sourceBN.getChildNodes(sepNode).size();n++)
					{
						ExtendedNode sepNodechild = (ExtendedNode)sourceBN.getChildNodes(sepNode).get(n);
						generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNodechild.getName().getShortDescription().toString()));
					}
				}
				if(sourceBN.getParentNodes(sepNode)!= null){
					for(int m=0;m<sourceBN.getParentNodes(sepNode).size();m++){
						ExtendedNode sepNodeParent = (ExtendedNode) sourceBN.getParentNodes(sepNode).get(m);
						generatedBN.getExtendedNodeWithName(sepNodeParent.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()));
					}
				}				
			}
		}
		for(int i=0;i<generatedBN.getExtendedNodes().size();i++){
			ExtendedNode enode = (ExtendedNode)generatedBN.getExtendedNodes().get(i);
			ExtendedNode senode = sourceBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId());
			List tparent = generatedBN.getParentNodes(enode);
			if(enode.getFunctionMode()==0&&tparent.size()!=0)
			{
				String [] ids = null;
				// A failure to read the parent ids is ignored, which leaves ids null.
				try{
					ids = sourceBN.getConnBN().getParentIds(senode.getConnNodeId());
				}catch(Exception e){}
				//the parents are re-added in the order of the source BN, then the NPT is reset.
				List orderparent = new ArrayList();
				for(int s=0;s<tparent.size();s++)
				{
					ExtendedNode pnode = generatedBN.getExtendedNodeWithUniqueIdentifier(ids[s]);
					orderparent.add(pnode);
					generatedBN.removeRelationship(pnode,enode);
					enode.addParent(pnode);
				}
				float [][]npt = senode.getNPT();
				double [][] dnpt = new double [npt.length][npt[0].length];
				for(int x=0;x<dnpt.length;x++)
				{
					for(int y=0;y<dnpt[0].length;y++)
					{
						dnpt[x][y] = npt[x][y];
					}
				}
				enode.setNPT(convertNPT2(dnpt),orderparent);
			}
		}
		return generatedBN;
	}
	/**
	 * This method is used to adding the links between bigamy nodes and their parents for the Remaining Network.
	 * @param bigamyNodeParentsList
	 * @param convertedBNNodesList
	 * @param sourceBN
	 * @param generatedBN
	 * @return the generated BN
	 * @throws ExtendedBNException
	 */
	public ExtendedBN checkLinkBetweenBimayNodesParent(List bigamyNodeParentsList, List convertedBNNodesList, ExtendedBN sourceBN, ExtendedBN generatedBN) throws ExtendedBNException{
		// For each recorded parent of a converted node that is not itself a converted node,
		// compared by toString, its source parents are linked to it in generatedBN by short name.
		for(int i=0;i<bigamyNodeParentsList.size();i++){
			ExtendedNode parentNode = (ExtendedNode) bigamyNodeParentsList.get(i);
			Boolean ifparentisBigamyNode = false;
			for(int j =0;j<convertedBNNodesList.size();j++){
				if(convertedBNNodesList.get(j).toString().equals(parentNode.getName().getShortDescription().toString())){
					ifparentisBigamyNode  = true;	
				}
			}
			if(ifparentisBigamyNode == false){
				if(sourceBN.getParentNodes(parentNode)!= null){
					for(int p=0;p<sourceBN.getParentNodes(parentNode).size();p++){
						ExtendedNode parentNodeParent = (ExtendedNode) sourceBN.getParentNodes(parentNode).get(p);
						generatedBN.getExtendedNodeWithName(parentNodeParent.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(parentNode.getName().getShortDescription().toString()));
					}
				}
			}
		}
		return generatedBN;
	}
	/**
	 * The new converted nodes will be cloned to the new converted binary BN again.
	 * @param factorizedBNNodeList
	 * @param factorizedBNList
	 * @param generatedBN
	 * @return the generated BN
	 * @throws ExtendedBNException
	 */
	public ExtendedBN recloneBigamyNode(List factorizedBNNodeList,  List factorizedBNList, ExtendedBN generatedBN) throws ExtendedBNException{
		// factorizedBNList is a field and keeps entries from earlier calls, while the node list
		// belongs to this call, so node i is paired with network offset + i. Example: 5 networks
		// and 2 nodes give offset 3, pairing node 0 with network 3 and node 1 with network 4.
		int offset = factorizedBNList.size() - factorizedBNNodeList.size();
		for(int numberofConvertedBNNode =0;numberofConvertedBNNode < factorizedBNNodeList.size(); numberofConvertedBNNode++){
			ExtendedNode reCloneNode = (ExtendedNode)factorizedBNNodeList.get(numberofConvertedBNNode);
			ExtendedBN reClonefromBN = (ExtendedBN)factorizedBNList.get(offset+numberofConvertedBNNode);
			// Partitioned nodes are not cloned again. If their recorded network has a node of the
			// same name, they take its model nodes and partitioned expressions.
			if(reCloneNode.getFunctionMode() == 2){
				ExtendedNode currentReCloneNode = generatedBN.getExtendedNodeWithName(reCloneNode.getName().getShortDescription().toString());
				ExtendedNode treeBNNode = reClonefromBN.getExtendedNodeWithName(reCloneNode.getName().getShortDescription().toString());
				if(treeBNNode != null){
				currentReCloneNode.setPartitionedExpressionModelNodes(treeBNNode.getPartitionedExpressionModelNodes());
				currentReCloneNode.setPartitionedExpressions(treeBNNode.getPartitionedExpressions());
				}				
			}else{
				BNHelper.cloneNode(generatedBN, (ExtendedBN)factorizedBNList.get(offset+numberofConvertedBNNode), (ExtendedNode)factorizedBNNodeList.get(numberofConvertedBNNode));
			}
		}
		return generatedBN;
	}
	


	/**
	 * Gives each generated node whose short name matches a source node that node's id, and returns
	 * the largest id given, or -1 when no names match.
	 */
	public int resetNodeid(ExtendedBN generatedBN, ExtendedBN sourceBN) {
		int largeId = -1;
		for(int i=0;i<generatedBN.getExtendedNodes().size();i++)
		{
			ExtendedNode node = (ExtendedNode)generatedBN.getExtendedNodes().get(i);
			for(int j=0;j<sourceBN.getExtendedNodes().size();j++)
			{
				ExtendedNode originalNode = (ExtendedNode)sourceBN.getExtendedNodes().get(j);
				if(node.getName().getShortDescription().toString().equals(originalNode.getName().getShortDescription().toString()))
				{
					int originalNodeId =originalNode.getId();
					node.setId(originalNodeId);
					if(largeId < originalNodeId){
						largeId = originalNodeId;
					}
				}
			}
		}
		return largeId;
	}
	/**
	 * Turns each part that contains _Y_ or _Z_ into a max(...) or min(...) expression,
	 * with _Y_ or _Z_ replaced by a comma.
	 * @param paramsplit
	 * @return the converted parts
	 */
	public List maxminfilter(String [] paramsplit)
	{
		// Example: a_Y_b becomes max(a,b), and a_Z_b_Z_c becomes min(a,b,c). A part with both
		// markers takes the _Y_ branch, so its _Z_ stays in the text.
		List Paramnew = new ArrayList();
		for(int pp =0;pp<paramsplit.length;pp++)
		{
			String paramitem = paramsplit[pp];
			if(paramitem.contains("_Y_"))
			{
				paramitem = StrReplace(paramitem,"_Y_",",");
				paramitem = "max("+paramitem+")";
				Paramnew.add(paramitem);
			}
			else if(paramitem.contains("_Z_"))
			{
				paramitem = StrReplace(paramitem,"_Z_",",");
				paramitem = "min("+paramitem+")";
				Paramnew.add(paramitem);
			}
			else
			{
				Paramnew.add(paramitem);
			}
		}
		return Paramnew;
	}
	/**
	 * Creates an ExtendedNodeFunction of the distribution named in str with the given parameters.
	 * Returns null for Comparative and unknown types.
	 * @param str 
	 * @param param
	 * @return the function
	 */
	public ExtendedNodeFunction functypeconverter(String str, List param){
		// The checks use contains in this order, and the "Binomial" check excludes
		// "NegativeBinomial". The checks are case-sensitive, so "Hypergeometric" does not match
		// "Geometric". TNormal is checked before Normal.
		ExtendedNodeFunction expf= null;
		if(str.contains("Beta"))
		{
			expf = new ExtendedNodeFunction(Beta.displayName, param);
		}
		else if(str.contains("Binomial")&&!str.contains("NegativeBinomial"))
		{
			expf = new ExtendedNodeFunction(Binomial.displayName, param);					
		}					
		else if(str.contains("ChiSquared"))
		{
			expf = new ExtendedNodeFunction(ChiSquared.displayName, param);								
		}
		else if(str.contains("Exponential"))
		{
			expf = new ExtendedNodeFunction(Exponential.displayName, param);								
		}
		else if(str.contains("ExtremeValue"))
		{
			expf = new ExtendedNodeFunction(ExtremeValue.displayName, param);								
		}
		else if(str.contains("Geometric"))
		{
			expf = new ExtendedNodeFunction(Geometric.displayName, param);								
		}
		else if(str.contains("Hypergeometric"))
		{
			expf = new ExtendedNodeFunction(Hypergeometric.displayName, param);									
		}
		else if(str.contains("Logistic"))
		{
			expf = new ExtendedNodeFunction(Logistic.displayName, param);									
		}
		else if(str.contains("LogNormal"))
		{
			expf = new ExtendedNodeFunction(LogNormal.displayName, param);									
		}
		else if(str.contains("NegativeBinomial"))
		{
			expf = new ExtendedNodeFunction(NegativeBinomial.displayName, param);								
		}
		else if(str.contains("TNormal"))
		{
			expf = new ExtendedNodeFunction(TNormal.displayName, param);									
		}
		else if(str.contains("Gamma"))
		{
			expf = new ExtendedNodeFunction(Gamma.displayName, param);									
		}
		else if(str.contains("Poisson"))
		{
			expf = new ExtendedNodeFunction(Poisson.displayName, param);									
		}
		else if(str.contains("Student"))
		{
			expf = new ExtendedNodeFunction(Student.displayName, param);								
		}
		else if(str.contains("Normal"))
		{
			expf = new ExtendedNodeFunction(Normal.displayName, param);								
		}
		else if(str.contains("Triangle"))
		{
			expf = new ExtendedNodeFunction(Triangle.displayName, param);								
		}
		else if(str.contains("Uniform"))
		{
			expf = new ExtendedNodeFunction(Uniform.displayName, param);									
		}
		else if(str.contains("Weibull"))
		{
			expf = new ExtendedNodeFunction(Weibull.displayName, param);										
		}
		else if(str.contains("Comparative"))
		{									
		}
		return expf;
	}
	
	/**
	 * This method replaces every occurrence of rFix in rStr with rRep.
	 * @param rStr
	 * @param rFix
	 * @param rRep
	 * @return the replaced string
	 */
	public static String StrReplace(String rStr, String rFix, String rRep)
	{
		// Scans left to right and, after each replacement, resumes just past the inserted text, so
		// the replacement itself is not searched again. Example: a_Y_b_Y_c with _Y_ replaced by a
		// comma gives a,b,c.
		int l = 0;
		String gRtnStr = rStr;
		while (true)
		{
			l = rStr.indexOf(rFix, l);
			if (l == -1)
				break;
			gRtnStr = rStr.substring(0, l) + rRep + rStr.substring(l + rFix.length(), rStr.length());
			l += rRep.length();
			rStr = gRtnStr;
		}
		return gRtnStr.substring(0, gRtnStr.length());
	}
	
	/**
	 * Flattens the table row by row: element [i][j] goes to index i times the row length plus j,
	 * so in a 2 by 3 table [1][0] lands at 3. The table must be rectangular with at least one row.
	 */
	public static double [] convertNPT(float[][] sourceNPT){
		float [][] sNPT  = sourceNPT;
		double [] tNPT = new double[sNPT.length*sNPT[0].length];
		for( int i1=0;i1<sNPT.length;i1++){
			for(int i2 = 0 ;i2<sNPT[0].length;i2++){
				tNPT[i1*sNPT[0].length+i2] = (double)sNPT[i1][i2];
			}
		}
		return tNPT;
	}
	/**
	 * Transposes the NPT matrix.
	 */
	private static double[][] convertNPT2(double[][] sourceNPT) {
		// Transposes the table: a 2 by 3 table becomes 3 by 2, with target [2][1] taken from
		// source [1][2]. The source needs at least one row.
		double[][] tNPT = new double[sourceNPT[0].length][sourceNPT.length];
		for (int i1 = 0; i1 < tNPT.length; i1++) {
			for (int i2 = 0; i2 < tNPT[0].length; i2++) {
				tNPT[i1][i2] = sourceNPT[i2][i1];
			}
		}
		return tNPT;
	}
	
	public double[][] getNPTTableModel(ExtendedNode enode, List parents) throws ExtendedBNException {
		float[] rowmajornpt = enode.getRowMajorNPT();
		int noOfStates = enode.getExtendedStates().size();
		// Splits the row-major table into a matrix with one row per state and one column per
		// parent-state combination. Consecutive values fill one column: with 2 states and 6 values
		// there are 3 columns, values 0 and 1 go to column 0, and 2 and 3 go to column 1.
		int noOfParentStateCombos = rowmajornpt.length / noOfStates;
		double[][] data = new double[noOfStates][noOfParentStateCombos];
		int constantCounter = 0;
		String[] columnNames = new String[noOfParentStateCombos];
		//now work out the column names matrix - the parent combinations
		ExtendedNode lastParent = null;
		if((parents!=null) &&
        (parents.size()>0)) {
			lastParent = (ExtendedNode)parents.get(parents.size()-1);
			List lastParentExtendedStates = lastParent.getExtendedStates();
			int numberOfParentStates = lastParentExtendedStates.size();
			int tempStateCounter = 0;
			for(int i=0; i<noOfParentStateCombos; i++) {
				if(tempStateCounter==numberOfParentStates) {
					tempStateCounter = 0;
				}
				ExtendedState es = (ExtendedState)lastParentExtendedStates.get(tempStateCounter);
				if(lastParent.getClass().equals(IntegerIntervalEN.class)) {
					// if is integer interval, we specifically need to refer to the lower bound that makes up the label ...
					Range r = es.getRange();
					int lower = (int)r.getLowerBound();
					int upper = (int)r.getUpperBound();
					if((--upper)==lower) { // if upper is only 1 larger than lower, make the label be a single figure (one of them)
						columnNames[i] = String.valueOf(lower);
					}
					else { // else, show both to represent a range, and labelling as such
						columnNames[i] = new String(lower+" - "+upper);
					}
				}
				else { // if it's not an interval node, then we need to get the short description of the state
					columnNames[i] = es.getName().getShortDescription();
				}
				tempStateCounter++;
			}
		}
		for (int i = 0; i < noOfParentStateCombos; i++) {
			for (int j = 0; j < noOfStates; j++) {
				data[j][i] = rowmajornpt[constantCounter++];
			}
		}
		return data;
	}
	
	/**
	 * True when every character is a digit, so an empty string gives true while -3 and 2.5 give
	 * false.
	 */
	public static boolean isNumeric(String str) 
	{ 
		  int i = str.length();

		  while (--i >= 0) 
		  { 
		    if (!Character.isDigit(str.charAt(i))) 
		    { 
		      return false; 
		    } 
		  } 
		  return true; 
		}

/**
 * Adds inc to the running progress; getCurrentProgress truncates it to an int.
 */
public void updateCurrentProgress(double inc) {
	progress += inc;
}

@Override
public int getCurrentProgress() {
	return (int)progress;
}

@Override
public void terminateProgressableTask() {
	// Sets progress to the task length, which is -1 until getLengthOfProgressableTask has run and
	// 200 afterwards.
	terminateProgressableTask = true;
	progress = lengthOfProgressableTask;
}

@Override
public boolean isProgressableTaskDone() {
	return progressableTaskDone;
}

@Override
public int getLengthOfProgressableTask() {
	// The length is fixed at 200 and set again on every call, undoing the -1 set by
	// resetProgressableTask.
	lengthOfProgressableTask = 200;
	return lengthOfProgressableTask;
}

/**
 * State behind the Progressable methods; terminateProgressableTask is public, so other code can
 * read or set it directly.
 */
protected int lengthOfProgressableTask=-1;
protected double progress = 0;

protected boolean progressableTaskDone = false;


public boolean terminateProgressableTask=false;
}
