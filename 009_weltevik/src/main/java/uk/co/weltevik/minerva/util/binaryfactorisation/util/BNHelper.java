/*
 * Copies nodes from one extended network into another, using each node's connection id to find or
 * create the matching target node. cloneNode does the work for a single node: it creates the
 * target node if none exists, rebuilds its states according to the source node's type, and copies
 * its expression, partitioned expressions or function mode. cloneNodeWithChildren and
 * cloneNodeWithParents walk the graph downwards or upwards from a node, calling cloneNode at each
 * step and linking each node to the clones the recursion returns. cloneNode can also change the
 * source node, setting its function mode to 0 and recording the old mode on it. convertNPT
 * flattens a float table into a single double array.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.VariableList;

/**
 * Helper class for extendedbn.
 *
 */
public class BNHelper {

	
	
	
	/**
	 * Clones the node provided along with its full set of children (recursively).
	 */
	public static ExtendedNode cloneNodeWithChildren(ExtendedBN targetBN, ExtendedBN sourceBN,  ExtendedNode sourceBNNode) throws ExtendedBNException {
						
		// The children are read from the source network, so the shape of the copy follows the
		// source graph and not any links already in the target.
		List<ExtendedNode> childrenList = sourceBN.getChildNodes(sourceBNNode);
		
		// Clone the current node
		ExtendedNode currentTargetNode = cloneNode(targetBN, sourceBN, sourceBNNode);					
					
		if (childrenList.size() != 0){
			// Recursively call the clone function
			for(int i = 0; i < childrenList.size(); i++){		
				
				// Each child is cloned before the link is added, so the recursion has produced the
				// child's clone before this node is linked to it.
				// The link is made to the clone the recursive call returns.
				currentTargetNode.addChild(cloneNodeWithChildren(targetBN, sourceBN, childrenList.get(i)));
			
			}
		}										
		// Returns the clone of the starting node, after every descendant reached from it has been
		// cloned and linked below it.
		return currentTargetNode;
	}
	
	
	/**
	 * Works like cloneNodeWithChildren but walks up through the parents, so the result is the
	 * clone of the given node with all its ancestors cloned and linked above it. A node reachable
	 * along two paths is visited on each path, but cloneNode finds it in the target by its
	 * connection id and does not create it twice.
	 */
	public static ExtendedNode cloneNodeWithParents(ExtendedBN targetBN, ExtendedBN sourceBN,  ExtendedNode sourceBNNode) throws ExtendedBNException {
		
		List<ExtendedNode> parentsList = sourceBN.getParentNodes(sourceBNNode);
		
		// Clone the current node
		ExtendedNode currentTargetNode = cloneNode(targetBN, sourceBN, sourceBNNode);		
								
		if (parentsList.size() != 0){		
		
			for(int i = 0; i < parentsList.size(); i++){
				
				// Recursively call this clone function.
				// As with children, the clone it returns is what gets linked.
				currentTargetNode.addParent(cloneNodeWithParents(targetBN, sourceBN, parentsList.get(i)));
			
			}
		}										
		return currentTargetNode;
	}
	
	/**
	 * Clones the node provided and transfers the relevant settings to target node.
	 */
	public static ExtendedNode cloneNode(ExtendedBN targetBN, ExtendedBN sourceBN,  ExtendedNode sourceBNNode) throws ExtendedBNException {
		List<ExtendedNode> list = new Vector<ExtendedNode>();
		// Stays 0 unless the source node's function mode is switched below, in which case it holds
		// the mode the node had before.
		int NPTMode = 0;
		// Cleared when any parent is a continuous simulation node; the function mode of a node
		// with such a parent is never switched.
		boolean pflag = true;
		List<ExtendedNode> modelnodes = new ArrayList<ExtendedNode>();
		// Looks up an existing target node first, so a node that is already in the target is
		// updated and not created again.
		ExtendedNode currentTargetNode =  targetBN.getExtendedNode(sourceBNNode.getConnNodeId());
		
		// Parents are only checked when the source network can find this node by its connection id
		// as a unique identifier; otherwise pflag stays true.
		if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) != null)
		{
		if (sourceBN.getParentNodes(sourceBNNode) != null)
		{
		List<ExtendedNode>pnodes = sourceBN.getParentNodes(sourceBNNode);

		for (int p = 0; p < pnodes.size(); p++)
		{
			ExtendedNode pnode = pnodes.get(p);
			if (pnode instanceof ContinuousEN){
			if( ((ContinuousEN)pnode).isSimulationNode()){
				pflag = false;
				break;}
			}
		}
		}
		}
		
		// Switches a continuous source node to function mode 0 only when all of these hold: no
		// parent is a simulation node, it is not a connectable input, its mode is not already 0,
		// it is not a simulation node itself, and it does not need its NPT recalculated. The
		// change is made on the source node itself, and later code reads its new mode.
		if (sourceBNNode instanceof ContinuousEN && 	pflag	&&
				!sourceBNNode.isConnectableInputNode() && sourceBNNode.getFunctionMode() != 0	&& !((ContinuousEN)sourceBNNode).isSimulationNode() && !sourceBNNode.isNptReCalcRequired()){
			
			// Mode 2 model nodes are saved before the reset, so they can be put back onto the
			// target node after the mode is forced to 0.
			if (sourceBNNode.getFunctionMode() == 2)
				modelnodes = sourceBNNode.getPartitionedExpressionModelNodes();
			NPTMode = sourceBNNode.getFunctionMode();
			sourceBNNode.setFunctionMode(0);
			sourceBNNode.NPTModeChanged = true;
			sourceBNNode.originalNPTmode = NPTMode;
		}
		
		// The node, its NPTs and its functions are cloned in that order, and the same keys map is
		// passed to all three calls. The node is then looked up again by connection id to pick up
		// the new copy.
		if (currentTargetNode == null){
		list.add(sourceBNNode);		
		Map<String,ExtendedNode> keys = new HashMap<String,ExtendedNode>();
		targetBN.createClonedNodes(list, sourceBN, keys);

		// mustn't forget to clone the NPTs too....
		targetBN.cloneNodeNPTs(keys,sourceBN);
		
		// function nodes require more attention...
		targetBN.cloneNodeFunctions(keys, sourceBN);
		
		 currentTargetNode =  targetBN.getExtendedNode(sourceBNNode.getConnNodeId());
		
		}
					
		if (currentTargetNode != null){
		
		// The node type is taken from the source network's node with the same short name. This
		// type check is separate from the chain of type checks that follows it.
		if (sourceBN.getExtendedNodeWithName(sourceBNNode.getName().getShortDescription().toString()) instanceof ContinuousIntervalEN){
		

				
		// Rebuild the interval states from the source states that have a range

		DataSet states = new DataSet();
		List<ExtendedState> ExtendedStates = sourceBNNode.getExtendedStates();
		List<ExtendedState> ExtendedStates2 = new ArrayList<ExtendedState>();
		// Interval states are rebuilt only from source states that have a range. A state without a
		// range is dropped, so the target can have fewer states than the source.
		for (int i =0; i < ExtendedStates.size(); i++){
			ExtendedState t = ExtendedStates.get(i);
			if (t.getRange() != null) ExtendedStates2.add(t);
		}
		for(int j = 0; j < ExtendedStates2.size(); j++){
			ExtendedState es = ExtendedStates2.get(j);
			states.addIntervalDataPoint(es.getRange().getLowerBound(),es.getRange().getUpperBound());	
			}

		 currentTargetNode.createExtendedStates(states);
		 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
		 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
		 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
		}
		
		

		// For integer interval nodes, each source state gives one interval from its range bounds,
		// with no filtering of states.
		if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) instanceof IntegerIntervalEN){
					
			DataSet states = new DataSet();
			for(int j = 0; j < sourceBNNode.getExtendedStates().size(); j++){ states.addIntervalDataPoint(sourceBNNode.getExtendedState(j).getRange().getLowerBound(),sourceBNNode.getExtendedState(j).getRange().getUpperBound());
			}

			 currentTargetNode.createExtendedStates(states);
			 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
			 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
			 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
			
			}

		
		// Labelled, ranked and boolean nodes get their states back from each state's short name,
		// and discrete real nodes get them from each state's numerical value. In each case the
		// expression variables are cloned and the connectable input and output flags are copied.
		if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) instanceof LabelledEN){
			
			DataSet states = new DataSet();
			for(int j = 0; j < sourceBNNode.getExtendedStates().size(); j++){ states.addLabelledDataPoint( sourceBNNode.getExtendedState(j).getName().getShortDescription());
			}

			 currentTargetNode.createExtendedStates(states);
			 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
			 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
			 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
			}
		else if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) instanceof RankedEN){
		
			DataSet states = new DataSet();
			for(int j = 0; j < sourceBNNode.getExtendedStates().size(); j++){ states.addLabelledDataPoint( sourceBNNode.getExtendedState(j).getName().getShortDescription());
			}

			 currentTargetNode.createExtendedStates(states);
			 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
			 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
			 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
			}
		else if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) instanceof BooleanEN){
			
			DataSet states = new DataSet();
			for(int j = 0; j < sourceBNNode.getExtendedStates().size(); j++){ 
				states.addLabelledDataPoint( sourceBNNode.getExtendedState(j).getName().getShortDescription());
			}

			 currentTargetNode.createExtendedStates(states);
			 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
			 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
			 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
			}
		else if (sourceBN.getExtendedNodeWithUniqueIdentifier(sourceBNNode.getConnNodeId()) instanceof DiscreteRealEN){
			
			DataSet states = new DataSet();
			for(int j = 0; j < sourceBNNode.getExtendedStates().size(); j++){ states.addAbsoluteDataPoint(sourceBNNode.getExtendedState(j).getNumericalValue());
			}

			 currentTargetNode.createExtendedStates(states);
			 currentTargetNode.setExpressionVariables((VariableList) sourceBNNode.getExpressionVariables().clone());
			 currentTargetNode.setConnectableInputNode(sourceBNNode.isConnectableInputNode() );
			 currentTargetNode.setConnectableOutputNode(sourceBNNode.isConnectableOutputNode());
			}
			
			// re-assign the expression after the clone
			/*****************************************************************
			 * Expession and NPT details copied here
			 *****************************************************************/
			if ( sourceBNNode.getFunctionMode() == 1 && !sourceBNNode.isConnectableInputNode() ) {
			// The expression is cloned before it is set, so changes to the target's expression do
			// not reach the source.
			ExtendedNodeFunction expression = (ExtendedNodeFunction)sourceBNNode.getExpression().clone();
			expression.getParametersWithFormatting();
			currentTargetNode.setExpression(expression);
			} else if(sourceBNNode.getFunctionMode() == 2 && !sourceBNNode.isConnectableInputNode()) {
				currentTargetNode.setPartitionedExpressionModelNodes(sourceBNNode.getPartitionedExpressionModelNodes());
				currentTargetNode.setPartitionedExpressions(sourceBNNode.getPartitionedExpressions());
				
				
			} else if(sourceBNNode.getFunctionMode() == 0 && !sourceBNNode.isConnectableInputNode()) {
				
				float[][] sNPT = sourceBNNode.getNPT();
				double[][] tNPT = new double[sNPT.length][sNPT[0].length];
				for (int i=0; i<sNPT.length; i++) {
					for (int j=0; j<sNPT[0].length; j++) {
						tNPT[i][j] = sNPT[i][j];
					}
				}
			
			}
			// The target takes whatever mode the source has now, which is 0 if the source was
			// switched.
			currentTargetNode.setFunctionMode(sourceBNNode.getFunctionMode());
			

			}
		// The flag is set on the source node and is not cleared in this method, so a node switched
		// in an earlier call also comes through here, with an empty modelnodes list. Either way
		// the target ends in mode 0, and only a switch made in this call can put back saved mode 2
		// model nodes.
		if (sourceBNNode.NPTModeChanged)
		{
			if (modelnodes.size() != 0)
			{
			currentTargetNode.setPartitionedExpressionModelNodes(modelnodes);
			currentTargetNode.setFunctionMode(0);
			}
			else
				currentTargetNode.setFunctionMode(0);
		}
			
			
		// Partitioned model nodes are copied only when the target node has the same number of
		// parents as the source. For example, a source with 3 parents and a target with 2 keeps
		// the target's current model nodes.
		if (currentTargetNode != null && 
				!sourceBNNode.getPartitionedExpressionModelNodes().isEmpty() &&
				sourceBN.getParentNodes(sourceBNNode).size() == targetBN.getParentNodes(currentTargetNode).size() &&
				(sourceBNNode.getFunctionMode() == 0 || sourceBNNode.getFunctionMode() == 2))
		{
			currentTargetNode.setPartitionedExpressionModelNodes(
						sourceBNNode.getPartitionedExpressionModelNodes());
			
		}
		
		
		return currentTargetNode;
		
	}
	
	/**
	 * Flattens the table row by row into one array. In a 2x3 table, entry [1][2] goes to index
	 * 1*3+2 = 5. The column count is read from row 0, so every row must be at least that long, and
	 * an empty outer array throws.
	 */
	public static double[] convertNPT(float[][] sourceNPT){
		
		float[][] sNPT = sourceNPT;
		double[] tNPT = new double[sNPT.length * sNPT[0].length];
		for(int i1 = 0; i1 < sNPT.length; i1++)
		{
			for(int i2 = 0; i2 < sNPT[0].length; i2++)
			{
				tNPT[i1*sNPT[0].length+i2] = sNPT[i1][i2];
			}
		}
		return tNPT;
	}
	
}
