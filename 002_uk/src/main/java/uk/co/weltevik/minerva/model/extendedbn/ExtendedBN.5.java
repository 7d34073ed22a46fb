package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;

/** The Extended Bayesian network is built around an underlying core Bayesian network
 * and incorporates a number of generic extensions to the type of networks that can be developed.
 * One such extension is the concept of node function relationships, which are held for each
 * ExtendedNode in the model.
 */
public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable, Connectable, NamedFamilyMember, Progressable{

// Instance fields

	List children = new ArrayList();
	private CoreBN connBN;
	private int id;
	
	/** The extended nodes held in this Bayesian model
	 * @supplierCardinality *
	 */
	private List extendedNodes;
	
	/** This is the event generator for extended BN events
	 * @supplierCardinality 0..1 
	 */
	private ExtendedBNEventGenerator extendedBNEventGenerator;
	
	// this holds any errors logged during paste operations such as cut and paste, cloned, and replicate
	private List pasteErrorLog = new ArrayList();
	
	/** Updates the Core and Extended nodes in this ExtendedBN during a paste operation that follows a cut.
	 * The list of ExtendedNode passed in will generally be a subset of nodes in the ExtendedBN that
	 * they were copied from.
	 * @param exNodes
	 * @param copiedFromBN
	 * @param connections
	 * @throws ExtendedBNException
	 * @algorithm
	 * 		loop over all the extended nodes in exNodes
	 * 		for each child in the source that is not being pasted
	 * 			remove the node from the child's parents and set current and default node functions to uniform
	 * 		create a new conn node in this.connBN with a valid alt id and set the associated bn to connBN
	 * 		append any extra alt id characters to the node's short name
	 * 		add the node to extendedNodes
	 *  	add to map between old alt ids and new one
	 * 		initialise states
	 * 		if an error occurs add a message to the error log
	 * 		endloop
	 * 		loop over the connections between nodes in exNodes
	 * 		if the extended nodes contains both the nodes in a particular connection then
	 * 			create a core link between them in this.connBN
	 * 		endloop
	 * 		for each node in the old alt ids map
	 * 			copy the NPT from the source to the new node in connBN
	 * 		endloop
	 * 		updateNodeFunctions(exNodes, copiedFromBN, altIDInfo)
	 * 		for each node in the old alt ids map
	 * 			fire a cut event to listeners
	 * 			remove node from source core bn
	 *  		remove from the source's extended nodes and notify it of the removal
	 * 		endloop
	 */
	public void updateExtendedNodesDuringPasteFollowingCut(List exNodes, ExtendedBN copiedFromBN, List connections) throws ExtendedBNException{
		// Failures are added to pasteErrorLog and printed rather than thrown. Each node, link and
		// NPT has its own try, so one failure does not stop the rest.
		try{
			// A null source BN makes the whole method do nothing.
			if(copiedFromBN != null){
				CoreBN sourceCoreBN = copiedFromBN.getConnBN();
				if(sourceCoreBN==null){
					extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
				}
				
				Map altIDInfo = new HashMap(); // maps old alt IDs to the new ones
				// Holds each pasted node's id from before the paste. The id may change while the
				// node is added here, and the old one is still needed when the source is notified
				// of the removal.
				Map originalNodeIdInfo = new HashMap();
				
				for(int i = 0; i < exNodes.size(); i++){
					
					String nodeName = "";
					
					 try{					
						ExtendedNode exn= (ExtendedNode) exNodes.get(i);
						nodeName = exn.getName().getShortDescription();
						originalNodeIdInfo.put(exn, new Integer(exn.getId()));
						// children left behind in the source get a uniform node function excluding this node
						List children = copiedFromBN.getChildNodes(exn);
						for(int j = 0; j < children.size(); j++){
							String childName = "";
							try{
								ExtendedNode child = (ExtendedNode)children.get(j);
								childName = child.getName().getShortDescription();
								// Only children staying in the source are reset. Children pasted
								// along with the parent keep their functions, which are rewritten
								// later by updateNodeFunctions.
								if(!exNodes.contains(child)){
									copiedFromBN.getParentNodes(child).remove(exn);
									child.setFunctionMode(1);
									child.setCurrentNodeFunction(new ExtendedNodeFunction("Uniform", new ArrayList(), 1));
									child.setDefaultNodeFunction(new ExtendedNodeFunction("Uniform", new ArrayList(), 0));
								}
							}catch(Exception e2){
							    // an error changing the child's expression is logged and the paste continues
								pasteErrorLog.add(new StringBuffer("Error setting uniform expression on child node ").append(childName).append(" in the source Bayesian network.").toString());
								e2.printStackTrace(Logger.err());
							}
						}
						updateCurrentProgress(1);						
						
						sourceCoreBN.getNodeWithAltId(exn.connNodeId);

						String oldAltID = exn.getConnNodeId();
						CoreBNNode cnode = connBN.createNewCoreBNNode(exn.getName().getShortDescription());						
						
						
						String id = connBN.getValidAltIdName(exn.getConnNodeId(), exn.getExpressionVariables().getAllVariableNames());
						
						connBN.updateNodeAltId( cnode.getAltId(), id );
						
						exn.setConnNodeId(cnode.getAltId());
					
						exn.setConnBn(connBN);
						String newAlt = exn.getConnNodeId();
						// The new alt id is taken to begin with the old one, so the tail is the
						// suffix the core BN added to make it unique. For example, old "A" and new
						// "A2" give "2", and short name "Cost" becomes "Cost2". If the new id were
						// shorter, substring throws, and the node is logged as a creation error.
						String extra = newAlt.substring( oldAltID.length(), newAlt.length());
						if(extra != null && !extra.equals("")){
							String shortND = exn.getName().getShortDescription()+extra;
							exn.setName(new NameDescription(shortND, exn.getName().getLongDescription()) );
						}
						addExtendedNode(exn, true); // have already established uniqueness
						// Only nodes that got this far are entered. The NPT copy and the removal
						// from the source below work only from this map, so a node that failed
						// here stays in the source.
						altIDInfo.put(oldAltID, exn.getConnNodeId());
						connBN.initialiseStates(cnode,exn.getExtendedStateShortNames());
						updateCurrentProgress(1);	
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error creating Core Node for ").append(nodeName).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
				
				
				// loop over connections
				for(int i = 0; i < connections.size(); i++){
					String startName = "";
					String endName = "";
					try{
						ExtendedNode conn[][] = (ExtendedNode[][])connections.get(i);
						ExtendedNode start = conn[0][0];
						ExtendedNode end = conn[0][1];
						startName = start.getName().getShortDescription();
						endName = end.getName().getShortDescription();
						
						// A link is recreated only when both ends are now in this BN, either
						// pasted above or already present. Links to nodes left behind are dropped.
						if(extendedNodes.contains(start) && extendedNodes.contains(end)){
							connBN.createNodeRelationship(start.connNodeId, end.connNodeId, true);
						}
						updateCurrentProgress(1);						
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error creating Core link between ").append(startName).append(" and ").append(endName).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
	
					
				// Runs after the links are created, so each new core node already has its parents
				// in this BN when its NPT data is copied.
				Set s = altIDInfo.keySet();
				Iterator j = s.iterator();
				while(j.hasNext()){
					String oldAltID  = (String)j.next();
					String newAltID = (String)altIDInfo.get(oldAltID);					
					try{
						CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);					
						CoreBNNode newCN = this.getConnBN().getNodeWithAltId(newAltID);
	
						newCN.replicateNPTData(oldCN);
						updateCurrentProgress(1);	
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error copying NPT data for Core Node ").append(newAltID).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
				}
				
				updateNodeFunctions(exNodes, copiedFromBN, altIDInfo);
				
				
				// Runs after the NPT copy because that step reads the old core nodes from the
				// source, which this loop removes.
				Set set = altIDInfo.keySet();
				Iterator j1 = set.iterator();
				while(j1.hasNext()){
					String oldAltID = "";
					String newAltID = "";
					try{
						oldAltID  = (String)j1.next();
						newAltID = (String)altIDInfo.get(oldAltID);
						
						CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);
						ExtendedNode toRemove = getExtendedNode(newAltID);
						int toRemoveSourceID = (Integer)originalNodeIdInfo.get(toRemove);
						String nameCounter = newAltID.substring(oldAltID.length(), newAltID.length());
						// as we are removing nodes from the source we need to use the new ID of toRemove were they in this bn
						extendedBNEventGenerator.fireExtendedNodeAboutToBeCut(this, copiedFromBN, toRemove.getId(), toRemoveSourceID, nameCounter);

						// remove node from source bn
						sourceCoreBN.removeNode(oldCN); 
				
						toRemove.removeExtendedNodeListener(copiedFromBN);
						
						copiedFromBN.extendedNodes.remove(toRemove);
						int originalNodeId= ((Integer)originalNodeIdInfo.get(toRemove)).intValue();
						
						// the source is notified using the node's original id, then the new id is restored
						int newlySetNodeId = toRemove.getId();
						toRemove.setId(originalNodeId);
						
						copiedFromBN.extendedNodeRemoved(toRemove);
						
						toRemove.setId(newlySetNodeId);
											
						updateCurrentProgress(1);
							
					}catch(Exception e2){
						pasteErrorLog.add(new StringBuffer("Error removing source Node data for ").append(oldAltID).append(".").toString());
						e2.printStackTrace(Logger.err());
					}
					
				}
				
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}
	
		/**
		 * Rewrites the pasted nodes' expressions to the new alt ids and drops partitioned parents
		 * that are not in this BN. This must run after every pasted node has been added to
		 * extendedNodes, or pasted parents would be dropped too.
		 */
		private void updateNodeFunctions(List exNodes, ExtendedBN fromBN, Map altIDInfo){
		if(exNodes != null){
			// update the expressions of the pasted nodes to refer to the new alt ids
			for(int i = 0; i < exNodes.size(); i++){
				
				String nodeName = "";
				
				try{
					ExtendedNode exn = (ExtendedNode)exNodes.get(i);
					nodeName = exn.getName().getShortDescription();
				
					if(exn.getCurrentNodeFunction() != null){
						List params = exn.getCurrentNodeFunction().getParametersWithFormatting();
						// now amend to params
						updateParameterList(altIDInfo, params );
					}
					if(exn.getDefaultNodeFunction()!= null){
						List paramCNF = exn.getDefaultNodeFunction().getParametersWithFormatting();
						// now amend to params
						updateParameterList(altIDInfo, paramCNF );
					}
					if(exn.getCurrentPartitionedParentModelNodes() != null){
						List currentParentsToRemove = new ArrayList();
						for(int j = 0; j < exn.getCurrentPartitionedParentModelNodes().size(); j++){
							ExtendedNode par = (ExtendedNode)exn.getCurrentPartitionedParentModelNodes().get(j);
							if(!extendedNodes.contains(par)){
								currentParentsToRemove.add(par);
							}
						}
						// now remove the missing parents
						for(int k = 0; k < currentParentsToRemove.size(); k++){
							exn.getCurrentPartitionedParentModelNodes().remove(currentParentsToRemove.get(k));
						}
					}
					if(exn.getDefaultPartitionedParentModelNodes() != null){
						List defaultParentsToRemove = new ArrayList();
						for(int j = 0; j < exn.getDefaultPartitionedParentModelNodes().size(); j++){
							ExtendedNode par = (ExtendedNode)exn.getDefaultPartitionedParentModelNodes().get(j);
							if(!extendedNodes.contains(par)){
								defaultParentsToRemove.add(par);
							}
						}
						// now remove the missing parents
						for(int k = 0; k < defaultParentsToRemove.size(); k++){
							exn.getDefaultPartitionedParentModelNodes().remove(defaultParentsToRemove.get(k));
						}
					}
					
					if(exn.getCurrentPartitionedModelNodeFunctions() != null){
						Iterator k = exn.getCurrentPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							updateParameterList(altIDInfo, curEXNFun.getParametersWithFormatting());
						}
					}
					if(exn.getDefaultPartitionedModelNodeFunctions() != null){
						Iterator k = exn.getDefaultPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							updateParameterList(altIDInfo, curEXNFun.getParametersWithFormatting());
						}
					}
					
				// Progress is only counted for function modes 1 and 2, matching the amount counted
				// in cloneNodeFunctions for the same modes.
				if(exn.getFunctionMode() == 1 || exn.getFunctionMode() == 2){
						updateCurrentProgress(2);
					}
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An unknown error has occured while updating the expression on the pasted node ").append(nodeName).append(". The operation may have been sucessful but you" +
					"are advised to check the expression on the node in question.").toString());
					e2.printStackTrace(Logger.err());
				}
				
			}
		}
		
		}
		
	/** Indicates if all the parents for the given node are contained in the allNodes collection
	 * which is the list of nodes that are being copied to this ExtendedBN, or in this ExtendedBN
	 * @param exn
	 * @param fromBN
	 * @param allNodes
	 * @return
	 */
	public boolean allParentsPresent(ExtendedNode exn, ExtendedBN fromBN, Collection allNodes){
		try{
			List parents = fromBN.getParentNodes(exn);
			for(int i = 0; i < parents.size(); i++){
				ExtendedNode parent = (ExtendedNode)parents.get(i);
				// A parent counts as present if it is among the nodes being copied or already
				// belongs to this BN. An empty parent list gives true.
				if(!allNodes.contains(parent)&& !this.extendedNodes.contains(parent)){
					return false; // not all the parents present
				}				
			}
			// if get here all the parents must be present
			return true;
		}catch(ExtendedBNException e){
			e.printStackTrace(Logger.err());
			// On failure the answer is false, so callers treat the node as having missing parents
			// and skip cloning its functions.
			return false; // couldnt obtain parent lsit , wise not to evaluate to true
		}
		
		
	}
	
		/** Indicates if all the parents for the given node are contained in the allNodes collection
		 * which is the list of nodes that are being copied to this ExtendedBN, or in this ExtendedBN
		 * @param altId
		 * @param fromBN
		 * @param allNodes
		 * @return
		 */
		public boolean allParentsPresent(String altId, ExtendedBN fromBN, Collection allNodes){
			try{
				List parents = fromBN.getParentNodes(altId);
				for(int i = 0; i < parents.size(); i++){
					ExtendedNode parent = (ExtendedNode)parents.get(i);
					if(!allNodes.contains(parent)&& !this.extendedNodes.contains(parent)){
						return false; // not all the parents present
					}				
				}
				// if get here all the parents must be present
				return true;
			}catch(ExtendedBNException e){
				e.printStackTrace(Logger.err());
				return false; // couldnt obtain parent lsit , wise not to evaluate to true
			}
			
			
		}
		
		/** Clones the node functions for the new nodes in this model from their old equivalents in 
		 * fromBN.  Progress is only updated for nodes whose function mode is user defined or partitioned.
		 * @algorithm
		 * 		loop over all the old nodes in oldToNewNodes
		 * 			determine if all the associated parent nodes are part of the nodes
		 * 					being copied to this BN
		 * 			copy the function mode and the npt recalc status
		 *			if not all parents were present and the function mode is user defined or partitioned
		 *				set npt recalc to true
		 *			endif
		 *			if all parents present then clone current and default functions if they are present
		 *				and update their parameter lists
		 *			if the old node has current partitioned parent model nodes then 	
		 *				add those that are parents of the new node, or the new equivalents of those being copied
		 *			endif
		 *			similar for default
		 *			if all parents are present then
		 *			 	add clones of the old current partitioned model node functions to the new node
		 *			 	update parameters list
		 *			endif
		 *			similar for default
		 *			if function mode is user defined or partitioned then update progress
		 * 		endloop
		 * catch is error print stack to logger, add to errorlog and continue
		 * @param oldToNewNodes
		 * @param fromBN
		 * @throws ExtendedBNException
		 */		
	public void cloneNodeFunctions(Map oldToNewNodes, ExtendedBN fromBN) throws ExtendedBNException{
		try{
			Set s = oldToNewNodes.keySet();
			Iterator j = s.iterator();
			while(j.hasNext()){
				String nodeName = "";
				
				try{
					ExtendedNode oldexn = (ExtendedNode)j.next();
					// The key set of old nodes is passed as the copied set, so a parent counts
					// only if its old node is being copied or it already belongs to this BN.
					boolean allParentsBeingCopied = this.allParentsPresent(oldexn, fromBN, s);	
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					nodeName = newexn.getName().getShortDescription();
					// node has been converted from input to model node
					if(oldexn.isConnectableInputNode()){
						newexn.setFunctionMode(1);	
						// make sure an update takes place
						newexn.setNptReCalcRequired(true);
					}
					
					
					newexn.setFunctionMode(oldexn.getFunctionMode());
					 
					
					// set default recalc status
					newexn.setNptReCalcRequired(oldexn.isNptReCalcRequired());
					
					
					// When some parents were not copied, the node's NPT has to be recalculated for
					// modes 1 and 2, whatever recalc status was copied above.
					if(!allParentsBeingCopied && (newexn.getFunctionMode() == 1 ||
							newexn.getFunctionMode() == 2)){
						// we will need to perform an update calculation since not all parents were copied
						newexn.setNptReCalcRequired(true);
					}					
						
					
					// The node functions are cloned only when every parent came along. Otherwise
					// the new node keeps whatever functions it already had.
					if (allParentsBeingCopied && oldexn.getCurrentNodeFunction()!= null){
						newexn.setCurrentNodeFunction( (ExtendedNodeFunction) oldexn.getCurrentNodeFunction().clone());
						updateParameterList(oldToNewNodes, newexn.getCurrentNodeFunction().getParametersWithFormatting());
					}				
					if(allParentsBeingCopied && oldexn.getDefaultNodeFunction() != null){
						newexn.setDefaultNodeFunction( (ExtendedNodeFunction) oldexn.getDefaultNodeFunction().clone());
						updateParameterList(oldToNewNodes, newexn.getDefaultNodeFunction().getParametersWithFormatting());
					}
					
								
					
					if(oldexn.getCurrentPartitionedParentModelNodes() != null){						
						// generate intersection
						for(int i = 0; i < oldexn.getCurrentPartitionedParentModelNodes().size(); i++){
							ExtendedNode oldParModNode = (ExtendedNode)oldexn.getCurrentPartitionedParentModelNodes().get(i);
							// A partition parent is kept as it is if it is already a parent of the
							// new node in this BN. Otherwise it is replaced by its copy if it is
							// being copied, and dropped if neither.
							if( getParentNodes(newexn).contains( oldParModNode)){
								 newexn.getCurrentPartitionedParentModelNodes().add(oldParModNode);
							 }else if(s.contains(oldParModNode)){
								newexn.getCurrentPartitionedParentModelNodes().add((ExtendedNode)oldToNewNodes.get(oldParModNode));
							}
						}
					}
					if(oldexn.getDefaultPartitionedParentModelNodes() != null){
						for(int i = 0; i < oldexn.getDefaultPartitionedParentModelNodes().size(); i++){
							ExtendedNode oldParModNode = (ExtendedNode)oldexn.getDefaultPartitionedParentModelNodes().get(i);
							if( getParentNodes(newexn).contains( oldParModNode)){
								 newexn.getDefaultPartitionedParentModelNodes().add(oldParModNode);
							}else if(s.contains(oldParModNode)){
								newexn.getDefaultPartitionedParentModelNodes().add((ExtendedNode)oldToNewNodes.get(oldParModNode));
							}
						}
					}
					if(allParentsBeingCopied && oldexn.getCurrentPartitionedModelNodeFunctions() != null){
						Iterator k = oldexn.getCurrentPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction)curEXNFun.clone();
							newexn.getCurrentPartitionedModelNodeFunctions().add(curEXNFunClone);
							updateParameterList(oldToNewNodes, curEXNFunClone.getParametersWithFormatting());
						}
					}
					if(allParentsBeingCopied && oldexn.getDefaultPartitionedModelNodeFunctions() != null){
						boolean addToReGen = false;
						
						Iterator k = oldexn.getDefaultPartitionedModelNodeFunctions().iterator();
						while(k.hasNext()){
							ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction)k.next();
							ExtendedNodeFunction curEXNFunClone = (ExtendedNodeFunction)curEXNFun.clone();							
							newexn.getDefaultPartitionedModelNodeFunctions().add(curEXNFunClone);
							updateParameterList(oldToNewNodes, curEXNFunClone.getParametersWithFormatting());
						}
					}
					// Three progress units for each node in mode 1 or 2. Progress totals elsewhere
					// must allow for this.
					if(newexn.getFunctionMode() == 1 || newexn.getFunctionMode() == 2){
						updateCurrentProgress( 3);
					}
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An error occured while copying the expression(s) on Node ").append(nodeName).append(".").toString());
					e2.printStackTrace(Logger.err());
				}
			}
			
							
			
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}
	
		/** Copies the node NPTs from fromBN to the equivalent node(s) in the model BN
		 * @algorithm
		 * 		if cloning within this BN, reallocate the core node ids of the new nodes
		 * 			using the ids of the old nodes
		 * 		loop over all the nodes in oldToNewNodes
		 * 			obtain reference to new node
		 * 			obtain refererence to newCN & oldCN 
		 * 			copy NPT data and update progress
		 * 			if errors occur catch and add a message to errorlog and print stack to logger
		 * 		endloop		
		 * if errors occurs then add error to log and print stack to log
		 * @param oldToNewNodes
		 * @param fromBN
		 * @throws ExtendedBNException
		 */
	public void cloneNodeNPTs(Map oldToNewNodes, ExtendedBN fromBN)throws ExtendedBNException{
		String connNodeID = "";
		try{
			Set s = oldToNewNodes.keySet();
			// When cloning within the same BN, the new core nodes take over the ids of their
			// originals. indices[i] and coreNodes[i] refer to the same pair, and every slot is
			// filled because the loop walks the whole key set.
			if(this == fromBN){
				int indices[] = new int[s.size()];
				CoreBNNode coreNodes[] = new CoreBNNode[s.size()];
				int counter = 0;
				
				Iterator j = s.iterator();
				while(j.hasNext()){
					ExtendedNode oldexn = (ExtendedNode)j.next();					
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					connNodeID = newexn.getConnNodeId();
					
					CoreBNNode newCN = connBN.getNodeWithAltId(newexn.getConnNodeId());
					
					CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
					
					indices[counter] = oldCN.getNodeID();
					coreNodes[counter] = newCN;
					counter++;
				}
				
				// Any failure in the loop above skips this call and reaches the outer catch, so
				// none of the NPTs are copied.
				connBN.reallocateCoreBNNodeIDs(indices, coreNodes);
			}
			
			Iterator j = s.iterator();
			
			while(j.hasNext()){
				String nodeName = "";
				try{
					ExtendedNode oldexn = (ExtendedNode)j.next();					
					ExtendedNode newexn = (ExtendedNode)oldToNewNodes.get(oldexn);
					nodeName = newexn.getName().getShortDescription();
					
					connNodeID = newexn.getConnNodeId();
					CoreBNNode newCN = connBN.getNodeWithAltId(newexn.getConnNodeId());
					CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());
					// Each NPT is copied on its own. One failure is logged, and the other nodes
					// are still copied.
					newCN.replicateNPTData(oldCN);
					updateCurrentProgress(1);
				}catch(Exception e2){
					pasteErrorLog.add(new StringBuffer("An error occured while copying the NPT for the Node ").append(nodeName).append(".").toString());
					e2.printStackTrace(Logger.err());
				}
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes NPT's were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
	}
	
	private void updateParameterList(Map cloneInfo, List paramList){	
		try{
			for(int i = 0; i < paramList.size(); i++){
				// Each entry is removed and reinserted at the same index, so list size and order
				// are unchanged. Every mapping is applied in turn to the same string, so if one
				// mapping's new id equals another's old id, the result depends on the map's
				// iteration order.
				String current = (String)paramList.remove( i );
				Set s = cloneInfo.keySet();
				Iterator j = s.iterator();
				while(j.hasNext()){
					Object curObj = j.next();
					Object cloObj = cloneInfo.get(curObj);
					// Keys are either ExtendedNode, mapping old node to clone by conn node id, or
					// plain alt id strings as built during paste after cut. Replacement is
					// whole-word only, so an id that is a prefix of another id is left alone.
					if(curObj instanceof ExtendedNode){
						ExtendedNode currentNode = (ExtendedNode)curObj;
						ExtendedNode clonedVersion = (ExtendedNode)cloObj;
						
						current = TextHelper.replaceIfWholeWord(current, currentNode.getConnNodeId(), clonedVersion.getConnNodeId());
					}else{
						current = TextHelper.replaceIfWholeWord(current, curObj.toString(), cloObj.toString());
					}
				}
				paramList.add(i, current);
			}
		}catch(Exception e2){
			pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions parameter list's were being updated. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e2.printStackTrace(Logger.err());
		}
		
	}
}
