package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;

//Edge objects represent edges between two CoreBNNode objects, directed either way or undirected
public final class CoreBNEdge implements Serializable{

	public static final long serialVersionUID = 1L;
	//fields
	private CoreBNNode node1, node2;
	/**int where undirected=0, one2two=1 and two2one=-1 **/
	private int edgeDirection = 0;
	public static final int one2two = 1;
	public static final int two2one = -1;
	public static final int undirected = 0;
	
	//node1/node2 getters
	protected CoreBNNode getNode1() {
		return node1;
	}

	protected CoreBNNode getNode2() {
		return node2;
	}

	//constructors
	public CoreBNEdge (CoreBNNode node1, CoreBNNode node2){
		this.node1 = node1;
		this.node2 = node2;
	}
	
	//methods
	public void setDirectionOne2Two(){
		edgeDirection = one2two;
	}
	
	public void setDirectionTwo2One(){
		edgeDirection = two2one;
	}
	
	public void setUndirected(){
		edgeDirection = undirected;
	}
	
	public int getEdgeDirection(){
		return edgeDirection;
	}
	
	protected boolean isIncommingEdge(CoreBNNode n) throws CoreBNException{
		// Ends are matched by node ID, not by reference. The method throws when n is at neither
		// end of the edge.
		if(n.getNodeID() == node1.getNodeID()){
			// Only the direction two2one (-1) leads into node1; an undirected edge is never
			// incoming.
			if(edgeDirection == -1){
				return true;
			}else{
				return false;
			}
		}else if(n.getNodeID() == node2.getNodeID()){
			if(edgeDirection == 1){
				return true;
			}else{
				return false;
			}
		}else{
			throw new CoreBNNodeNotFoundException("CoreBNNode doesnt match either of those in its edge list!!");
		}
	}
	/**throws an exception when n is at neither end of this edge**/
	protected boolean isOutgoingEdge(CoreBNNode n) throws CoreBNException{
		if(n.getNodeID() == node1.getNodeID()){
			if(edgeDirection == 1){
				return true;
			}else{
				return false;
			}
		}else if(n.getNodeID() == node2.getNodeID()){
			if(edgeDirection == -1){
				return true;
			}else{
				return false;
			}
		}else{
			throw new CoreBNNodeNotFoundException("CoreBNNode doesnt match either of those in its edge list!!");
		}
	}
	
	/**assumes edge is not bidirectional and that child exists at one end of edge*/
	protected CoreBNNode getParentOfNode(int childID){
		if((childID == node1.getNodeID()) && (edgeDirection == two2one)){ //edge goes from node2 into child (node1)
			return node2;
		}else if((childID == node2.getNodeID()) && (edgeDirection == one2two)){ //edge goes from node1 into child (node2)
			return node1;
		}else{ //in case child is not at one end of the edge
			// On no match this returns a fresh CoreBNNode rather than null, so callers get a node
			// object either way.
			return new CoreBNNode();
		}
	}
	
	/**assumes edge is not bidirectional and that parent exists at one end of edge*/
	protected CoreBNNode getChildOfNode(int parentID){
		if((parentID == node1.getNodeID()) && (edgeDirection == one2two)){ //edge goes from node1 into child (node2)
			return node2;
		}else if((parentID == node2.getNodeID()) && (edgeDirection == two2one)){ //edge goes from node2 into child (node1)
			return node1;
		}else{ //in case parent is not at one end of the edge
			return new CoreBNNode();
		}
	}
	
	protected boolean hasNode(int nodeID){
		if((node1.getNodeID()==nodeID) || (node2.getNodeID()==nodeID)){
			return true;
		}
		return false;
	}
	
	/**
	 * This assumes oneNodeID is at one end. Any ID that does not match node1 returns node1.
	 */
	protected CoreBNNode getAssociatedNode(int oneNodeID){
		if(node1.getNodeID()==oneNodeID){
			return node2;
		}
		return node1;
	}
	
	public String toString(){
		if(edgeDirection==1){
			return node1.getName()+"->"+node2.getName();
		}else if(edgeDirection==-1){
			return node2.getName()+"->"+node1.getName();
		}
		return node1.getName()+"<->"+node2.getName();
	}
	
	public boolean same(CoreBNEdge e2){
		if((edgeDirection==undirected)&&(e2.edgeDirection==undirected)){ //both undirected case
			// Undirected edges match by node ID in either order.
			if(this.hasNode(e2.getNode1().getNodeID())&&this.hasNode(e2.getNode2().getNodeID())){ //have check the end points of the other is the starts of this, as equality is only achieved with either way round
				return true;
			}
		}else if(edgeDirection==e2.edgeDirection){ //both directed case
			// Directed cases compare nodes by reference, not by ID. When the directions differ,
			// they match only if the ends are swapped, so A->B stored as one2two equals the same
			// edge stored as two2one.
			if((node1==e2.node1)&&(node2==e2.node2)){ //make sure that directed edge runs in the same direction 
				return true;
			}
		}else{ //differing directions case
			if((node1==e2.node2)&&(node2==e2.node1)){ //make sure that directed edge runs in the same direction 
				return true;
			}
		}
		return false;
	}

	public CoreBNNode getSource() throws CoreBNException{
		// There is no source for an undirected edge, so this throws instead of picking an end.
		if(edgeDirection==undirected){
			throw new CoreBNException("No Source exists, as the edge is undirected.");
		}else if(edgeDirection==one2two){
			return node1;
		}else{
			return node2;
		}
	}
	
	public CoreBNNode getDest() throws CoreBNException{
		if(edgeDirection==undirected){
			throw new CoreBNException("No Destination exists, as the edge is undirected.");
		}else if(edgeDirection==one2two){
			return node2;
		}else{
			return node1;
		}
	}
}
