package uk.co.weltevik.minerva.model.corebn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MemoryMonitoring;

public final class CoreBN implements Serializable {

  public static final long serialVersionUID = 1L;
    
  private int ID_Counter_4Nodes = 0;
  private CoreBNNodeList nodeList;
  private CoreBNEdgeList edgeList;
  private CoreBNNodeList allNodesAfterRemovedByTriangulation;
  private CoreBNJunctionTree jtree = null;
  private boolean compiled = false;
  
private long creationTimestamp = 0;

private String netFileName = "";

private ExtendedBN ebn;

  	/** The number of propagation stages. */
  
  public static final int NUMBER_OF_PROPAGATION_STAGES = 4;
  
  /**
   * This field is transient, so a deserialized CoreBN has no generator until
   * createEventGenerator() is called. loadFromBinaryFile does that; any other deserialization path
   * must too, or listener and fire calls fail on null.
   */
  private transient CoreBNEventGenerator coreBNEventGenerator;
  
  
  /**
   * The list is held, not copied. Every node is renumbered 0..size-1 in list order, overwriting
   * any ID it had, and the counter ends at size.
   */
  public CoreBN(CoreBNNodeList nodeList4CoreBN)  {
    CoreBNNode node = null;
    createEventGenerator(); 
    nodeList = nodeList4CoreBN;
    
    int size = nodeList4CoreBN.size();
	for(int i=0;i<size;i++){
	  	node = (CoreBNNode)nodeList4CoreBN.get(i);
	  	node.setNodeID(ID_Counter_4Nodes++);
	}
  }
  
  
  public String getNetFileName() {
	return netFileName;
}

  @SuppressWarnings("unchecked")
public void setNetFileName(String netFileName) {
	this.netFileName = netFileName;
}


/**
 * The ID is taken before the node joins the list, and the altId is made unique ignoring case. The
 * node is appended last so it is not compared with itself.
 */
public void addNode(CoreBNNode newNode) {
    compiled = false;
    newNode.setNodeID(ID_Counter_4Nodes++);
    
    String initialAltId = newNode.getAltId();
    String newAltId = this.getValidAltIdName(initialAltId);
    newNode.setAltId(newAltId);
    
    nodeList.add(newNode);
  }


/**
 * Adds a node by adding it to the nodeList, and sets the altId of the node to "M" + node unique ID
 * 
 * @param newNode
 */

public void addNodeWithNewAltId(CoreBNNode newNode)  {
    // addNode runs first so the node has an ID to build "M" + ID from; ID 7 gives "M7". The node
    // is then already in the list, so if its own altId equals "M7" ignoring case it becomes
    // "M7_1".
    this.addNode(newNode);

    String name = "M" + newNode.getNodeID();
    
    name = this.getValidAltIdName(name);
    newNode.setAltId(name);
}


/**
 * Each clash appends another "_1" to the clashing name, so "A" becomes "A_1", then "A_1_1".
 * Comparison ignores case.
 */
public String getValidAltIdName(String initial) {
	String current;
	
	for(int i=0;i<nodeList.size();i++){
	  	CoreBNNode coreBNNode = (CoreBNNode)nodeList.get(i);
	  	
	  	if (coreBNNode.getAltId().equalsIgnoreCase(initial)) {
	  		current = initial + "_1";
	  		
	  		return getValidAltIdName(current);
	  	} 
	 }
	
	return initial;
}

/**
 * Returns a unique altId name based on initial altId, but which it not contained in the supplied invalidnames list either
 * @param initial
 * @param invalidNames
 * @return
 */
@SuppressWarnings("unchecked")
public String getValidAltIdName(String initial, List invalidNames) {
	String current;
	
	boolean valid = false;

	current = initial;
	
	int counter = 1;
	
	// Suffixes always restart from initial with a growing counter: "A_1", "A_2", and so on.
	// invalidNames is tested with List.contains, which is case-sensitive; node altIds are compared
	// ignoring case.
	while ( ! valid) {
		
		if ( ! invalidNames.contains(current)) {
			valid = true;
		}
		
		if (valid) {
			for(int i=0;i<nodeList.size();i++){
			  	CoreBNNode coreBNNode = (CoreBNNode)nodeList.get(i);
			  	
			  	if (coreBNNode.getAltId().equalsIgnoreCase(current)) {
			  		valid=false;
			  	} 
		  		
			 }
		}
		
		if ( ! valid) {
			current = initial + "_" + counter;
			counter++;
		}
		
	}
	
	return current;
}

/**
 * Creates a node in the model: this node has no parents and a table of a single cell.
 * 
 * @param name
 * @param type
 * @return
 */
  public CoreBNNode createNewCoreBNNode(String name, String type) throws CoreBNException {
  CoreBNNode node;
  double[][]npt;
  // This placeholder altId is replaced by addNodeWithNewAltId with "M" + node ID.
  node = new CoreBNNode(name, "NewNode_MUST_CHANGE");

  
  //initialise table, needs to be an array of one cell with a probability of 1 in this cell
  npt = CoreBNMethods.getUniformMatrix(1,1);
  // With no parents, the table is the single cell built above.
  npt = node.setNPT(npt, node.getParentNodes(), false);
  
  node.setType(type);
  
  this.addNodeWithNewAltId(node);
  compiled = false;
  return node;
  }
  
  
   /**
   * Creates a node in the model: this node has no parents and a table of a single cell.
   * 
   * @param name
   * @return
   */
  public CoreBNNode createNewCoreBNNode(String name) throws CoreBNException {
    CoreBNNode node;
	double[][]npt;
	node = new CoreBNNode(name, "NewNode_MUST_CHANGE");

	//initialise table, needs to be an array of one cell with a probability of 1 in this cell
	npt = CoreBNMethods.getUniformMatrix(1,1);
	npt = node.setNPT(npt, node.getParentNodes(), false);
	
	this.addNodeWithNewAltId(node);
	compiled = false;
	return node;
  }


/**
 * Creates a link between the two supplied nodes: the nodes are defined by the altId reference to identify the node.
 * If the link is created between parent and child then true is returned, otherwise
 * false is returned and no relationship is created.
 * 
 * If creating one by one relationships or if you make further changes to the table, than call the update every time,
 * otherwise it is faster to call the update at the end once all the relationships are made
 * 
 * @param parentAltId
 * @param childAltId
 * @param updateNPTsize - true if the NPT size is to be updated automatically based on the relationships created.
 * @return
 */

public boolean createNodeRelationship(String parentAltId, String childAltId, boolean updateNPTsize) throws CoreBNException {
    // Both lookups match the altId exactly (case-sensitive) and throw when either node is absent.
    CoreBNNode parentnode = this.getNodeWithAltId(parentAltId);
    CoreBNNode childnode = this.getNodeWithAltId(childAltId);
    
    boolean created = parentnode.addChild(childnode);
    
    // compiled is cleared here only when a link is created and the child's table is resized. With
    // updateNPTsize false, the flag is left as it was.
    if (created && updateNPTsize) {
    	childnode.updateNPTSize();
    	
    	this.compiled = false;
    }
    
    return created;
}

/**
 * Removes the node completely from the model and updates the NPT sizes of its children
 * @param node
 * @throws CoreBNException
 */
public void removeNode(CoreBNNode node) throws CoreBNException {
	// Children are captured before unlinking, because afterwards the node no longer lists them.
	// Their tables are resized once the removed parent has been dropped.
	CoreBNNodeList children = node.getChildrenNodes();
	CoreBNNode nnode = null;
	CoreBNNodeList nodeList = this.nodeList;

	int size = nodeList.size();

	for (int i = 0; i < size; i++) {
		nnode = (CoreBNNode) nodeList.get(i);

		// 0: original graph
		if (nnode.doesfamilyContain(node, 0)) {
			nnode.removeNodesFromEachOthersFamilies(node, 0);
		}
	}
	nodeList.remove(node);
	this.compiled = false;
	
	nnode = null;
	nodeList = null;
	
	for (int i = 0; i < children.size(); i++) {
		CoreBNNode cbn = (CoreBNNode)children.get(i);
		cbn.updateNPTSize();
	}
}


public void removeRelationship(String altId1, String altId2) throws CoreBNException {
	 CoreBNNode node1 = this.getNodeWithAltId(altId1);
     CoreBNNode node2 = this.getNodeWithAltId(altId2);
     
     this.removeRelationship(node1, node2);
}

/**
 * Removes a relationship between two nodes (regardless of whether they are parent and child
 * or child and parent
 * @param node1
 * @param node2
 * @throws CoreBNException
 */
public void removeRelationship(CoreBNNode node1, CoreBNNode node2) throws CoreBNException {
	// 0: original graph
	if (node1.doesfamilyContain(node2, 0)) {
		// Only the original graph (0) is changed, and no table is resized here, unlike removeNode.
		node1.removeNodesFromEachOthersFamilies(node2, 0);
	}
	this.compiled = false;
}

/**
 * Nodes move from bbn into this network, and each gets a new ID and a deduplicated altId. The
 * donor is left with an empty node list so the nodes are not held by both networks.
 */
public void add(CoreBN bbn){
  	CoreBNNode node2add=null;
  	
	CoreBNNodeList bbnNodeList = bbn.nodeList;
	int size = bbnNodeList.size();
	for(int i=0;i<size;i++){
	  	node2add = (CoreBNNode)bbnNodeList.get(i);
	  	this.addNode(node2add);
	}
	
	compiled = false;
	
	bbn.nodeList = new CoreBNNodeList();
	
	bbn = null;
	
}//end of function-----

/**
 * Function of CoreBN that extracts the edges of the given node
 * and puts them in the edgelist of the bbn.
 * No repetition of adding the same edge in the edgeList.
 */
  private void extractEdges(CoreBNNode node){
	CoreBNEdgeList edgelist2;
    edgelist2=node.getEdgeList(0);
	for(int i=0;i<edgelist2.size();i++){
	  	CoreBNEdge edge=(CoreBNEdge) edgelist2.get(i);
	  	// An edge found from more than one node is added to edgeList only once.
	  	if(edgeList.exists(edge)==false)
		  edgeList.add(edge);
	}
  }//end of function-----
  
  /**
   * This function joins two singly connected nodes. The outputNode is distributed to all
   * children of inputNode. The inputNode is then removed.
   * 
   * Preconditions: 
   *  * The outputNode should not have any children/outgoing links.
   *  * The inputNode should not have any parents/incoming links.
   *  * The number of states labels for each node must be the same.
   *  @param outputNode The node ID of the node whose outgoing link
   *                    will be redistributed such that they are
   *                    to the inputNode's children.
   *  @param inputNode The node ID of the node that will be deleted.
   */
  public void joinNodes( int outputNode, int inputNode ) throws CoreBNException {
  	compiled = false;
      // getNodeWithID never throws, so an unknown ID is checked against a fresh node rather than
      // being rejected. compiled is cleared first, so a join rejected by the checks below still
      // leaves the network uncompiled.
      CoreBNNode output = getNodeWithID( outputNode );
      CoreBNNode input = getNodeWithID( inputNode );
      
      if ( output.getChildrenNodes().size() != 0 ) {
          throw new CoreBNException("The outputNode should not have any children.");
      }
      if ( input.getParentNodes().size() != 0 ) {
          throw new CoreBNException("The inputNode should not have any parents.");
      }
      if ( output.getStateLabels().length != input.getStateLabels().length ) {
          throw new CoreBNException("The number of states for each node " +
              	"must be the same to join the nodes.");
      }
      
      CoreBNNodeList children = input.getChildrenNodes();
      CoreBNNode child = null;
      int size = children.size();
      for (int i = 0; i < size; i++) {
      	child = (CoreBNNode)children.get(i);
      	output.addChild(child);
      	child.removeNodesFromEachOthersFamilies(input, 0);
      }
      
      removeNode(input);
      
  }
  
  /**
   * This function returns the CoreBNNodes that have evidence entered
   * by the user.
   * @return A CoreBNNodeList of the nodes that have unpropagated evidence.
   */
  public CoreBNNodeList getNodesWithUnpropagatedEvidence() {
  		CoreBNNodeList nodes = new CoreBNNodeList();
  		CoreBNNodeList nodeList = this.nodeList;
  		
  		CoreBNNode node = null;
  		int size = nodeList.size();
      
  		for (int i = 0; i < size; i++) {
  			node = (CoreBNNode)nodeList.get(i);
  			if (node.getEvidenceEntered()) {
  				nodes.add(node);
  			}
  		}
      
		nodeList = null;
  	
  		return nodes;
  }
  
    /**
     * @param path path to net file
     * @param positions
     * @return CoreBN
     * @throws CoreBNException
     */
  private static CoreBN loadFromNetFile(String path, List positions) throws CoreBNException {
    CoreBN bbn = null;
    
    try {
		bbn = NetFileParser.loadFromNETFile(path, positions);
	} catch (IOException ioe) {
		throw new CoreBNException(ioe);
	} catch (ParseException pe) {
		throw new CoreBNException(pe);
	}
	
	// The source path is recorded as the net file name. IO and parse errors reach the caller
	// wrapped in CoreBNException.
	bbn.setNetFileName(path);
    
    return bbn;

  }//end of function-----

/**
 * Function returning the CoreBNNode whose nodeID is the same
 * as the parameter as nodeID.
 * If it can't find such a Node, it returns a new CoreBNNode.
 * @param ID the node ID
 * @return the matching node, or a new CoreBNNode
 */
  public CoreBNNode getNodeWithID(int ID){
   	// This is a linear scan. A missing ID yields a new CoreBNNode that is not in nodeList, never
   	// null.
   	CoreBNNodeList nodeList = this.nodeList;
  	CoreBNNode item = null;
	int size = nodeList.size();
    
	for(int i=0;i<size;i++){
		item=(CoreBNNode)nodeList.get(i);
		if(item.getNodeID()==ID)
		  return item;
	}
	nodeList = null;
	return new CoreBNNode();
	
  }//end of function-----
  public CoreBNNodeList GBP_getNodeList(){
  	// This replaces this.nodeList with the ID-sorted list, so every later index-based walk sees
  	// nodes in ID order.
  	nodeList = CoreBNNode.sortNodeListByID(this.nodeList);
    return nodeList;
  }//end of function-----

  
 /**
  * Returns node with the altId.
  * @param altId
  * @return
  */
  
 public CoreBNNode getNodeWithAltId(String altId) throws CoreBNNodeNotFoundException{
	  	CoreBNNodeList nodeList = this.nodeList;
	  	CoreBNNode item = null;
		int size = nodeList.size();
	    
		for(int i=0;i<size;i++){
			item=(CoreBNNode)nodeList.get(i);
			// This is an exact, case-sensitive match; the first node found wins.
			if(item.getAltId().equals(altId)) {
				return item;
			}
		}
		nodeList = null;
		throw new CoreBNNodeNotFoundException("Node with altId = " + altId + " is not found.");
		
 }

 public boolean updateNodeAltId(String oldAltId, String newAltId) throws CoreBNNodeNotFoundException{
	 
	   // A missing old altId throws. Any node already holding newAltId, including this same node,
	   // makes the rename return false. The match here is case-sensitive.
	   CoreBNNode node = getNodeWithAltId(oldAltId);
	   
	  	CoreBNNodeList nodeList = this.nodeList;
	  	CoreBNNode item = null;
		int size = nodeList.size();
	    
		for(int i=0;i<size;i++){
			item=(CoreBNNode)nodeList.get(i);
			if(item.getAltId().equals(newAltId)) return false;
				
		}
		
		nodeList = null;
		
	    node.setAltId(newAltId);
	    
	    return true;
 }
 
 /**
  * Changes the altId for the given node to another new node ID, except if the new ID causes a conflict
  * with another node's altId, which is not the node with ID ignore.
  * 
  * The returns true if the change is made and false otherwise.
  * 
  * @param oldAltId
  * @param newAltId
  * @param ignore
  * @return
  * @throws CoreBNNodeNotFoundException
  */
 
 public boolean updateNodeAltId(String oldAltId, String newAltId, int ignore) throws CoreBNNodeNotFoundException{
	 
	   CoreBNNode node = getNodeWithAltId(oldAltId);
	   
	  	CoreBNNodeList nodeList = this.nodeList;
	  	CoreBNNode item = null;
		int size = nodeList.size();
	    
		for(int i=0;i<size;i++){
			item=(CoreBNNode)nodeList.get(i);
			// ignore lets the node with that ID keep or reclaim newAltId without counting as a
			// clash.
			if(item.getAltId().equals(newAltId) && item.getNodeID() != ignore) return false;
				
		}
		
		nodeList = null;
		
	    node.setAltId(newAltId);
	    
	    return true;
}

/**
 * Saves using default compression
 * @param filename
 * @param uncompile
 * @throws CoreBNException
 */
  public void saveToFile(String filename, boolean uncompile) throws CoreBNException{
      
      try {
          //deletes all the cliques and sepsets from memory
    	  if (uncompile) {
    		  // Uncompiling first keeps cliques and sepsets out of the saved file.
    		  this.uncompile();
    	  }
    	  
          FileOutputStream ostream = new FileOutputStream (filename);
          BufferedOutputStream bos = new BufferedOutputStream( ostream );
          GZIPOutputStream gzos = new GZIPOutputStream( bos );
          ObjectOutputStream p = new ObjectOutputStream(gzos);
          
          // The whole network graph is written. The transient event generator and its listeners
          // are not saved.
          p.writeObject(this);
          p.flush();
          p.close();
          ostream.close();
       } catch (IOException e) {
           throw new CoreBNException(e);
       }
  }

    /**
     * @param filename path to a .net file or a binary file
     * @param positions
     * @return CoreBN
     * @throws CoreBNException
     */
  public static CoreBN loadCoreBN(String filename, List positions) throws CoreBNException {

      // The extension test is case-sensitive, so a name ending ".NET" is read as a compressed
      // binary file.
      if ( filename.endsWith(".net") ) {
          return loadFromNetFile(filename, positions);
      } else {
        return CoreBN.loadFromBinaryFile(filename);

      }
  }
  
    /**
     * @param filename
     * @return CoreBN
     * @throws CoreBNException
     */

  private static CoreBN loadFromBinaryFile(String filename) throws CoreBNException {
      CoreBN corebn=null;

    try{

      FileInputStream istream = new FileInputStream(filename);
	  BufferedInputStream bis = new BufferedInputStream(istream);
	  
	  //The object stream is GZIP-compressed.
	  GZIPInputStream gzis = new GZIPInputStream( bis );

	  ObjectInputStream p = new ObjectInputStream(gzis);
	  corebn = (CoreBN)p.readObject();
      // This recreates the transient event generator that serialization left null. Listeners
      // registered before saving are not restored.
      corebn.createEventGenerator();
	  istream.close();
	}catch(Exception e){
      corebn = new CoreBN(new CoreBNNodeList());


	  throw new CoreBNException(e);
	}
    return corebn;

  }//end----

  public CoreBNNodeList getNodeList(){
    return nodeList;
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns all the node IDs of 
   * nodes in the core BN
   * @return
   */
  public List getNodeIds(){
	    
	   // These are altIds, in current nodeList order.
	   ArrayList nodeIds = new ArrayList(nodeList.size());
	   
	   for (int i = 0; i < nodeList.size(); i++) {
		CoreBNNode coreBNNode = (CoreBNNode)nodeList.get(i);
		String nodeId = coreBNNode.getAltId();
		nodeIds.add(nodeId);
	}
	   
	return nodeIds;
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns all the parent node IDs of node with supplied node ID
   * @return
   */
  public String[] getParentIds(String nodeId) throws CoreBNException {
	   CoreBNNode n = this.getNodeWithAltId(nodeId);
	    
	   CoreBNNodeList list = n.getParentNodes();
	   
	   String[] parentIds = new String[list.size()];
	   
	   for (int i = 0; i < list.size(); i++) {
		CoreBNNode parent = (CoreBNNode)list.get(i);
		parentIds[i] = parent.getAltId();
	}
    
  	return parentIds;
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns all the children IDs of node with supplied node ID
   * @return
   */
  public String[] getChildrenIds(String nodeId) throws CoreBNException {
	   CoreBNNode n = this.getNodeWithAltId(nodeId);
	    
	   CoreBNNodeList list = n.getChildrenNodes();
	   
	   String[] childIds = new String[list.size()];
	   
	   for (int i = 0; i < list.size(); i++) {
		CoreBNNode child = (CoreBNNode)list.get(i);
		childIds[i] = child.getAltId();
	}
    
  	return childIds;
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns  the description of node with supplied node ID
   * @return
   */
  public String getNodeDescription(String nodeId) throws CoreBNException {
	   CoreBNNode n = this.getNodeWithAltId(nodeId);
	    
  	return n.getName();
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns  the type of node with supplied node ID
   * @return
   */
  public String getNodeType(String nodeId) throws CoreBNException {
	   CoreBNNode n = this.getNodeWithAltId(nodeId);
	    
  	return n.getType();
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns the states of node with supplied node ID
   * @return
   */
  public String[] getStates(String nodeId) throws CoreBNException {
	   CoreBNNode n = this.getNodeWithAltId(nodeId);
	    
  	// The labels are cloned so callers cannot alter the node's own array.
  	return (String[])n.getStateLabels().clone();
  }//end of function-----
  
  /**
   * Simple convenience helper function for GBP purposes that returns the marginals of node with supplied node ID
   * @return
   */
  public float[] getMarginals(String nodeId) throws CoreBNException, CoreBNInconsistentEvidenceException {
	  CoreBNNode n = this.getNodeWithAltId(nodeId);
	
	  return this.getMarginals(n.getNodeID());
  }//end of function-----
  

  /**
   * @return the long representing the timestamp when this BN was created
   */
  public long getCreationTimestamp() {
	return creationTimestamp;
}

/**
 * Allows the setting of this BN's creation timestamp.
 * @param creationTimestamp 
 */

public void setCreationTimestamp(long creationTimestamp) {
	this.creationTimestamp = creationTimestamp;
}

/**
   * This function compiles the CoreBN, i.e. this function creates the junction tree.
   * If there is a loop (an edge from a node to itself) then it
   * is not compiled.
   * In GUI mode, if the BN is not DAG, it is not compiled.
   * Otherwise it is compiled.
   * @throws CoreBNException
   */
  public void compile() throws CoreBNException, CoreBNInconsistentEvidenceException{

    // Compiling is a no-op when already compiled or when there are no nodes. An empty network
    // therefore stays uncompiled with jtree null.
    if(compiled) return;
    if (nodeList.size() < 1) return;

    //there is no usage for edgelist when junction tree is created
    //because both undirected and directed graph are kept into the nodes

      makeEdgeList();    

    // hasLoops and isDAG read edgeList, which is why makeEdgeList runs first. The DAG check
    // applies only when Environment reports GUI mode.
    if(hasLoops())
      throw new CoreBNException("The BN cannot be compiled, it contains loops.");
      
    //the DAG check is only made in GUI mode
    if ( Environment.isGuiMode() && isDAG() == false )
        throw new CoreBNException("The BN cannot be compiled, it is not a DAG.");

    // The edge list is dropped after the checks, so getEdgeList returns null after compiling.
    // doesRelationshipExist rebuilds it when it is null.
    edgeList = null;

    clearMarginals();

    jtree = new CoreBNJunctionTree(this);

    compiled = true;
    MemoryMonitoring.setMemoryStatistics();
  }//end of compile

  /**
   * Updates a table held by a node. Use with great caution as far as information and checking
   * are concerned. This method changes the actual table held by a node. No checks are performed,
   * hence erroneous probabilities and/or erroneous sizes can be entered. Only use it if
   * no action listener is available to monitor the changes.
   * You must provide a one-dimensional array with the table in row-major format.
   * The size of the table must be equal to the marginal size * parent's combined sizes.
   * Check each node's marginal size and parents respectively.
   *
   * @param nodeId
   * @param npt
   * @param propagate
   */
  public void touchTable(String nodeId, double[] npt, boolean propagate) throws CoreBNException,CoreBNInconsistentEvidenceException{

    CoreBNNode node = getNodeWithAltId(nodeId);
    // No checks are made, and the compiled flag is left unchanged.
    node.touchTable( npt);
    
    if (propagate) {
    	this.propagate();
    }
   
  }


public void forceNPTsSizeUpdates(boolean autoselect) throws CoreBNException{
	  this.nodeList.updateNPTsSizes(autoselect);
	}


  /**
   * 
   * This function updates the npt table with the specified npt.
 * No information is lost is the same table is set back again. Should only be used when
 * only update the table with no evidence. Otherwise you risk loosing evidence
   * However if the size of the nodes is different than before then it might not work
   * and an exception will be thrown. 
   * If no propagation is done, but it is ensured, that all probability updates are only made to actual observed
   * variables then no evidence retraction is required
   * If it is wished to keep the super node size the same but alter the actual node probabilities then you must
   * use imitateNewEvidence 
   * @param nodeId
   * @param npt
   * @param orderedParents
   * @param imitateNewEvidence
   */
  public void setNPT(String nodeId, double[][] npt, CoreBNNodeList orderedParents, boolean imitateNewEvidence) throws CoreBNException, CoreBNInconsistentEvidenceException{

	    CoreBNNode node = getNodeWithAltId(nodeId);    
	    npt = node.setNPT(npt, orderedParents, imitateNewEvidence);    
	}
  
  /**
   * This is merely a convenience method, which will be used when a particular parent node in a non-uniform
   * table been changed. All one needs to do is to provide the node to be changed and the partial NPT
   * that is part to be changed.
   * @param partialNPT - a set of new rows for the nodes NPT in 2d
   * @param nodeId - the node to be changed based on the partialNPT
   * @param parentModelNodeId - the parent node whose model node is to be changed
   * @param imitateNewEvidence - if true then an evidence like approach is taken
   * @throws CoreBNException
   */
  public void setNPTForSingleModelParentNode(double[][] partialNPT, String nodeId, String parentModelNodeId, boolean imitateNewEvidence) throws CoreBNException {
	   CoreBNNode node = getNodeWithAltId(nodeId);    
	   CoreBNNode parentModelNode = this.getNodeWithAltId(parentModelNodeId);

	   node.setNPTForSingleModelParentNode(partialNPT, parentModelNode, imitateNewEvidence);
	   
  }

  /**
   * This function updates the npt table with the specified new npt.
   * The order of the npt must be in row-major order.
   *
   * @param nodeId
   * @param nptInRowMajor
   * @param propagate
   * @param imitateNewEvidence
   */
  public void setNPT(String nodeId, double[] nptInRowMajor, boolean propagate, boolean imitateNewEvidence) throws CoreBNException,CoreBNInconsistentEvidenceException{

    CoreBNNode node = getNodeWithAltId(nodeId);
    node.setNPT( nptInRowMajor, imitateNewEvidence);

    if (propagate) {
    	this.propagate();
    }
    
  }


  /**
   * It outputs the npt of the given node in the order needed to be displayed on
   * various CoreBN GUIs
   *
   * @param nodeId
   * @return
   */
  public float[] getNPTforDisplay(String nodeId) throws CoreBNException{
    CoreBNNode node = getNodeWithAltId(nodeId);

    return node.getFullRowMajorNPTReorderedForDisplay();
  }


  
  public boolean isCompiled() {
    return compiled;
  }

  public void uncompile() {
    // This gives the triangulation a fresh, empty parking list and drops the junction tree before
    // each node releases its own compiled data.
    allNodesAfterRemovedByTriangulation = new CoreBNNodeList();
    
    jtree = null;
    
    for (int i = 0; i < nodeList.size(); i++) {
			CoreBNNode coreBNNode = (CoreBNNode)nodeList.get(i);
			coreBNNode.uncompile();
			
	}
    
    compiled = false;
  }

  /**
   * Initialises the states of the node with the given labels and resizes the core NPTs.
   * @param node
   * @param labels
   * @throws CoreBNException
   */
  public void initialiseStates(CoreBNNode node, String[] labels) throws CoreBNException{
    //deletes all the cliques and sepsets from memory and clear all the associated ArrayLists
    //and References
    uncompile();
    
    node.initialiseStates(labels, true);

  }//end


  /**
   * Initialises the states of the node with the given labels; the core NPTs are
   * resized only if resizeCoreNPTSizes is true.
   * @param node
   * @param labels
   * @param resizeCoreNPTSizes
   * @throws CoreBNException
   */
  public void initialiseStates(CoreBNNode node, String[] labels, boolean resizeCoreNPTSizes) throws CoreBNException{
    //deletes all the cliques and sepsets from memory and clear all the associated ArrayLists
    //and References
    uncompile();

    node.initialiseStates(labels, resizeCoreNPTSizes);

  }//end
  
  public void addSimpleStates(CoreBNNode node, int index, int numberOfNewStates, String[] labelForNewStates) throws CoreBNException {
	    //deletes all the cliques and sepsets from memory and clear all the associated ArrayLists
	    //and References
	    this.uncompile();

	    //now add the states to the node
	    node.addSimpleStates(index, numberOfNewStates, labelForNewStates);
	  
  }

  public void removeState(CoreBNNode node, int index) throws CoreBNException {
	  
	    //deletes all the cliques and sepsets from memory and clear all the associated ArrayLists
	    //and References
	    this.uncompile();
	  
	    //now remove the state 
	    node.removeState(index);  
  }
  
  
  public void removeSimpleState(CoreBNNode node, int index) throws CoreBNException {
	  
	    //deletes all the cliques and sepsets from memory and clear all the associated ArrayLists
	    //and References
	    this.uncompile();
	  
	    //now remove the state 
	    node.removeSimpleState(index);  
}

  /**
   * This function clears the marginals of all nodes.
   */
  private void clearMarginals(){
	  CoreBNNodeList nodes = nodeList;
	  
	  int size = nodes.size(); 
  
	  for(int i=0;i<size;i++){
		  CoreBNNode n = (CoreBNNode)nodes.get(i);
		  
		  n.clearMarginals();
      }
  }//end of function-----

  public void clearUnpropagatedEvidence(){
	  
	  CoreBNNodeList nodes = this.nodeList;
	  
	  int size = nodes.size();
	  
	  for(int i = 0; i < size; i++){
		 CoreBNNode n = (CoreBNNode)nodes.get(i); 
		 n.clearUnpropagatedEvidence();
      }

  }//end of function-----

  private void calculateMarginals() throws CoreBNException, CoreBNInconsistentEvidenceException{
	  
	  CoreBNNodeList nodes = nodeList;
	  int size = nodes.size(); 
				  
	  for(int i = 0; i < size; i++){
		  CoreBNNode n = (CoreBNNode)nodes.get(i); 
		  n.getMarginals();
     }
      MemoryMonitoring.setMemoryStatistics();

  }//end of function-----



public float[] getMarginals(int nodeId) throws CoreBNNotCompiledException, CoreBNException, CoreBNInconsistentEvidenceException{
	
	  // Unlike the evidence and propagate methods, reading marginals never compiles. It throws
	  // when the network is not compiled.
	  if(!compiled)
		throw new CoreBNNotCompiledException ("The CoreBN is not compiled, hence the posterior distribution of a node is unavailable.\n"
		  + "Otherwise ensure that you have called getPosteriorDistributions4EachNode() before calling this.");
		  
	  CoreBNNode node = getNodeWithID(nodeId);

	  return node.getMarginals();

}
  
  public void enterStrongEvidence(CoreBNNode node4evidence, String state) throws CoreBNException, CoreBNInconsistentEvidenceException {
	    // This overload refuses an uncompiled network, while the int overload below compiles on
	    // demand.
	    if(compiled == false) {
	      throw new CoreBNNotCompiledException("The CoreBN is not compiled, hence evidence cannot be entered.");
	    }
	   
	    // The node is looked up by ID, so the argument may be any node carrying the same ID.
	    // getNodeWithID returns a fresh node rather than throwing when the ID is unknown.
	    CoreBNNode actualNode = getNodeWithID(node4evidence.getNodeID());
	 
	    int stateID = actualNode.getStateIndex(state);
	    actualNode.enterHardEvidence(stateID);
  }
  
  public void enterStrongEvidence(CoreBNNode node4evidence, int stateID) throws CoreBNException, CoreBNInconsistentEvidenceException {
	    if(compiled == false) {
		  compile();
	    } 
		
        CoreBNNode actualnode = getNodeWithID(node4evidence.getNodeID());

	    actualnode.enterHardEvidence(stateID);
  }//end of enterStrongEvidence----

  /**
   * 
   * Simple convenience method to allow strong evidence to be entered by altId rather than node object.
   * 
   * @param nodeId
   * @param stateId
   * @param propagate
   */
  
  public void enterStrongEvidence( String nodeId, int stateId, boolean propagate) throws CoreBNException, CoreBNInconsistentEvidenceException {
	  
	  CoreBNNode node = null;
	  
	  node = this.getNodeWithAltId(nodeId);
	  
	  this.enterStrongEvidence(node, stateId);
	  
	  if (propagate) {
		  this.propagate();
	  }
  }//end of enterStrongEvidence----
  
  /**
   * 
   * Method for entering soft evidence for the node, using the node altId to ID the node
   * 
   * @param nodeId
   * @param evidence
   * @param propagate
   */
  
  public void enterSoftEvidence(String nodeId, double[] evidence, boolean propagate) throws CoreBNException,CoreBNInconsistentEvidenceException {
	  CoreBNNode node = this.getNodeWithAltId(nodeId);
	  
	  this.enterSoftEvidence(node, evidence);
	  
	  if (propagate) {
		  this.propagate();
	  }
  	
  }
  

  /**
   * This function enters the soft/virtual evidence in the given node.
   * @param node4evidence
   * @param evidence
   */
  public void enterSoftEvidence(CoreBNNode node4evidence, double[] evidence) throws CoreBNException, CoreBNInconsistentEvidenceException{
    if(compiled == false) {
      compile();
    }
    
    int nodeID = node4evidence.getNodeID();
    
  	CoreBNNodeList nodeList = this.nodeList;
  	CoreBNNode actualNode = null;
	int size = nodeList.size();
    
	// There is no break: evidence goes to every node in the list whose ID matches.
	for(int i=0;i<size;i++){
		actualNode=(CoreBNNode)nodeList.get(i);
		int id2 = actualNode.getNodeID();
		if(nodeID==id2){
			actualNode.enterSoftEvidence(evidence);
		}
	}
	nodeList = null;
	actualNode = null;
	
  }//end----

  /**
   * Function returning the CoreBNNode whose name is the same
   * as the parameter passed as name, ignoring case.
   * If it can't find such a Node, it throws a CoreBNException.
   * @param name the node name
   * @return CoreBNNode other wise
   * @throws CoreBNException
   */
  public CoreBNNode getNodeWithName(String name) throws CoreBNException {
	  	CoreBNNodeList nodeList = this.nodeList;
	  	CoreBNNode node = null;
		int size = nodeList.size();
	  
  	  for(int i=0;i<size;i++){
		  node=(CoreBNNode)nodeList.get(i);
		 
		  // Names match ignoring case, and the first match in list order is returned.
		  if(node.getName().equalsIgnoreCase(name)){
			 nodeList = null;
			 return node;
		  }
	  }
	  nodeList = null;
	  throw new CoreBNException("The node with the required name was not found.");

  }//end of function-----

    /**
     * Propagates the evidence in the BN and
	 * recalculates all marginals.   
     * After this the user can ask for the
     * marginals of a node.
     * If it is not compiled yet then it is
     * compiled first.
     * @throws CoreBNNotCompiledException,CoreBNInconsistentEvidenceException,CoreBNException
     */
  public void propagate() throws CoreBNNotCompiledException,CoreBNException,CoreBNInconsistentEvidenceException {
	
	  if (nodeList.size() < 1) return;
	
	  if(compiled == false) {
      	this.compile();
      }
	
	  // Old marginals are cleared before propagating, so each node's getMarginals() in
	  // calculateMarginals recomputes from the new junction tree state.
	  clearMarginals();
	  	
	  // Listeners are notified twice per propagation: before the junction tree propagates and
	  // again after all marginals are recomputed. An empty network returns above without any
	  // notification.
	  fireCoreBNPropagationStageComplete(this);
	  jtree.repropagateAfterEnteringEvidence();
	  
	  try {
		this.calculateMarginals();
	} catch (CoreBNInconsistentEvidenceException e) {
		throw new CoreBNInconsistentEvidenceException(e);
	} catch (CoreBNException e) {
		throw new CoreBNException(e);
	}
	  fireCoreBNPropagationStageComplete(this);
	  
  }//end of function----


  public void reinitialise() throws CoreBNException, CoreBNInconsistentEvidenceException{
	  // The first call compiles, which builds a fresh junction tree. Later calls reset the
	  // existing tree and clear marginals instead.
	  if(compiled==false){
      	this.compile();
      }
      else{
      	clearMarginals();
      	jtree.reInitilise();
      }
  }


  public void printAllNodeProbabilities() throws CoreBNException, CoreBNInconsistentEvidenceException{
    if(compiled==false)
      compile();

      jtree.printNodeProbabilities();

  }


  /**
   * Prints the posterior marginal distribution of the nodes whose
   * labels are specified in the nodes.
   * @param nodes
   * @param out
   * @throws CoreBNException
   */
  public void printAllNodeProbabilities(String[] nodes,PrintStream out) throws CoreBNException, CoreBNInconsistentEvidenceException{
    if(compiled==false)
      compile();

      jtree.printNodeProbabilities(nodes, out);
  }


  /**
   * @throws CoreBNException,CoreBNInconsistentEvidenceException
   */
  public void retractAllEvidence() throws CoreBNException, CoreBNInconsistentEvidenceException{
    // An uncompiled network is only compiled here; clearEnteredEvidence runs only when the network
    // was already compiled.
    if(compiled==false)
      compile();
    else{
      CoreBNNode node;
      for(int i=0;i<nodeList.size();i++){
        node=(CoreBNNode)nodeList.get(i);
        node.clearEnteredEvidence();
      }//end-for
    }
  }


  protected void setAllNodesAfterRemovedByTriangulation(CoreBNNodeList allNodesAfterRemovedByTriangulation) {
      this.allNodesAfterRemovedByTriangulation = allNodesAfterRemovedByTriangulation;
  }

    protected void makeEditedCopy() {
      CoreBNNodeList nodeList = this.nodeList;
      int size = nodeList.size();

      for (int i=0; i<size; i++) {
          CoreBNNode node = (CoreBNNode)nodeList.get(i);
          node.makeEdgeCopyFromOriginal();
       }

      nodeList = null;
    }


   public void makeEdgeList() {
    edgeList = new CoreBNEdgeList();

   for(int i=0;i<nodeList.size();i++){
      CoreBNNode node=(CoreBNNode) nodeList.get(i);
      extractEdges(node);
    }
  }

  /**
   * Get edgelist of the net
   * @return
   */
  public CoreBNEdgeList getEdgeList() {
      return edgeList;
  }

  /**
   * Make all off all nodes' edges undirected,i.e. internally saved two times but each time
   * with other node and with UNDIRECTED.
   */
  protected void makeAllEdgesUndirected() {
    CoreBNNodeList nodeList = this.nodeList;
    int size = nodeList.size();

    for (int i=0; i<size; i++) {
        CoreBNNode node = (CoreBNNode)nodeList.get(i);
        node.makeEdgesUndirected();
     }

    nodeList = null;
  }

  protected void addUndirectedEdgeBetween(CoreBNNode node1, CoreBNNode node2, int origOrEdited) {
  	CoreBNNodeList nodeList = this.nodeList;
  	int size = nodeList.size();
  	CoreBNNode n1 = null;

    for (int i=0; i<size; i++) {
    	n1 = (CoreBNNode)nodeList.get(i);

        if(n1.getNodeID() == node1.getNodeID()) {
          // The list's own instance of the other node is linked, found by ID rather than taken
          // from the argument. Only the first endpoint met in the list gets the call.
          n1.addNode2family(getNodeWithID( node2.getNodeID() ), origOrEdited);
          break;
        } else if(n1.getNodeID() == node2.getNodeID()) {
          n1.addNode2family(getNodeWithID( node1.getNodeID() ), origOrEdited);
          break;
        }

       }

    nodeList = null;
    n1 = null;
  }
  /** 
   * be carefull with this function
   * @param toremove node to remove from bbn nodelists 
   */
  protected void removeNode4Triangulation(CoreBNNode toremove){
	  // Links are removed only from the edited graph (1); the original graph (0) keeps them. The
	  // node is parked in allNodesAfterRemovedByTriangulation, which must already be a list;
	  // uncompile() or the setter provides one.
	  CoreBNNodeList nodeList = this.nodeList;
	  int size = nodeList.size();
	  CoreBNNode n1 = null;

	  for (int i=0; i<size; i++) {
    	n1 = (CoreBNNode)nodeList.get(i);

        // 1: edited graph
        n1.removeNodesFromEachOthersFamilies(toremove, 1);       
    }
    allNodesAfterRemovedByTriangulation.add(toremove);
    nodeList.remove(toremove);
    nodeList = null;
    n1 = null;
  }//end -


  protected void moveAllNodesBack2NodeListAfterTriangulation() {
    // nodeList is rebuilt solely from the parked nodes, so a node still in nodeList but never
    // parked is left out. The parking list is then nulled, so it must be set again before the next
    // triangulation.
    nodeList =new CoreBNNodeList(allNodesAfterRemovedByTriangulation);

allNodesAfterRemovedByTriangulation = null;

  }


  /**
   *
   * This function checks if th edges of the net are DAG
   *
   * To check this we must check that there is no directed loop over nodes, who
 * is isolated. i.e. if you remove isolated nodes and the remove the cycles
 * until you get an empty graph.
 * To do this we use Warshall's Algorithm.
 *
 *
   * @return true if edges array is a DAG, false otherwise
   * @exception CoreBNException
   */
  public boolean isDAG() throws CoreBNException{

    // edgeList must already be built by makeEdgeList. compile() sets it to null afterwards, so
    // calling this after compiling reaches a null list once there are nodes. Any undirected edge
    // (direction 0) makes the graph count as not a DAG before the closure runs.
    if (nodeList.size() == 0) return true;

    for(int i=0;i<edgeList.size();i++){
      CoreBNEdge ed=(CoreBNEdge)edgeList.get(i);
      // 0: undirected edge
      if(ed.getEdgeDirection()==0) return false;
    }
    int Size=nodeList.size();
    //Create and initialize path[][] to edge[][]
    boolean[][] edge = new boolean[Size][Size];
    for(int i=0;i<Size;i++){
      for(int j=0;j<Size;j++){
        edge[i][j]=false;
      }
    }
    for(int mm=0;mm<edgeList.size();mm++){
      CoreBNEdge ed=(CoreBNEdge) edgeList.get(mm);
      CoreBNNode source=ed.getSource();
      CoreBNNode dest=ed.getDest();
      // Both endpoints of every edge must be in nodeList. indexOf returns -1 for a missing node,
      // and that index fails the array access.
      edge[nodeList.indexOf(source)][nodeList.indexOf(dest)]=true;
    }
    // clone() on a boolean[][] copies only the outer array. path shares its rows with edge, so
    // edge is overwritten by the closure as well.
    boolean[][] path =(boolean[][])edge.clone();

    //Here is Warshall's beautiful three-line algorithm in action.
    for (int N = 0; N<Size; N++ )
      for (int i = 0; i<Size; i++ )
        for (int j = 0; j<Size; j++ )
          if(path[i][N] && path[N][j] == true)
            path[i][j] = true;

    // After the transitive closure, a true diagonal cell means a node reaches itself. For A->B,
    // B->C, C->A, path[A][A] becomes true and the method returns false.
    for(int i=0;i<Size;i++){
      if(path[i][i]==true){
        return false;
      }
    }

    return true;
  }//end of function.......


  public boolean hasLoops() {
    if (nodeList.size() == 0) return false;

    for(int i=0;i<edgeList.size();i++) {
      CoreBNEdge edge=(CoreBNEdge) edgeList.get(i);

        // A loop here means an edge whose two ends are the same node.
        if (edge.getNode1().equals( edge.getNode2() )) return true;
    }

    return false;
  }


protected CoreBNNode get1stNodetoTriangulateOn(){
  CoreBNNodeList nodeList = this.nodeList;
  CoreBNNode item=null;
  int size = nodeList.size();

  for(int ii=0;ii<size;ii++){
    item = (CoreBNNode)nodeList.get(ii);

    item.setFillinWeightHeuristic();
    }

// This reassigns this.nodeList to the sorted list, so the network's node order changes as a side
// effect. Every node's fill-in weight is set above before the sort reads it.
this.nodeList=CoreBNNodeList.sort(this.nodeList);
return (CoreBNNode)this.nodeList.get(0);
}


public void printJunctionTreeReport() throws CoreBNNotCompiledException{
  if(compiled == false)
    throw new CoreBNNotCompiledException("The CoreBN is not compiled.");

  jtree.printNodes();
  jtree.printCliques();
  jtree.printSepsets();
  jtree.printNodesAssignedBaseCliques();

}
  
 public CoreBNJunctionTree getJT() {
 	return jtree;
 }


public void printMemoryUsageReport() throws CoreBNNotCompiledException{
  if(compiled == false)
   throw new CoreBNNotCompiledException("The CoreBN is not compiled, hence the posterior distribution of a node is unavailable.");

  double totalCellsUsed=0;

  CoreBNNodeList nodeList = this.nodeList;
  CoreBNNode node = null;
  int size = nodeList.size();

  for(int i=0;i<size;i++){
    node=(CoreBNNode)nodeList.get(i);
    totalCellsUsed+=node.getMemoryUsageStats();
  }//end-for
  totalCellsUsed+=jtree.getMemoryUsageStats();
  //4 bytes per cell
  totalCellsUsed*=4;
  totalCellsUsed = totalCellsUsed / 1000 / 1000;
  Environment.out().println("Total Size used = " + totalCellsUsed);

}//end-----

  /**
 * This function reallocates node IDs so that the supplied CoreBNNodes can be
 * inserted at the places nominated by the user. Each new node gets the ID directly
 * after its corresponding entry of indices (taking earlier insertions into account),
 * and the IDs of the existing nodes after an insertion point are shifted up.
 * The tables of the new CoreBNNodes are also reordered such that they reference
 * the nodes in ID order.
 * @param indices
 * 	  The IDs after which the new nodes are inserted.
 * @param newCoreNodes
 * 	  The new nodes to insert.
 * @return
 *    Returns true is successful, false otherwise*/
  public boolean reallocateCoreBNNodeIDs(int[] indices,
                                         CoreBNNode[] newCoreNodes)
      throws CoreBNException {

      // Mismatched lengths or an empty request return false before any ID is touched.
      if (indices.length != newCoreNodes.length || indices.length < 1) {
          return false;
      }

      // indices and newCoreNodes are sorted together, so each node stays paired with its index.
      // The shifting loop below relies on the indices being ascending.
      GenericHelper.quicksort(indices, newCoreNodes, 0, newCoreNodes.length - 1);



      //get the nodeList into an array
      CoreBNNode[] tmpCoreNodesArray = nodeList.toArray();

      //convert it into a list
      List tmpCoreNodesList
          = GenericHelper.convertArrayToList(tmpCoreNodesArray);
      //reconvert it back into an object array
      Object[] coreNodes = GenericHelper.convertListToArray(tmpCoreNodesList);

      //to allow the oridinal list to be sorted we need a list of current
      //nodeIDs
      int[] nodeIndices = new int[coreNodes.length];
      // The IDs are copied into a parallel array so the quicksort can order the node array by ID.
      for (int i = 0; i < nodeIndices.length; i++) {
          nodeIndices[i] = ( (CoreBNNode) coreNodes[i]).getNodeID();
      }

      //now we actually sort the object array
      GenericHelper.quicksort(nodeIndices, coreNodes, 0, coreNodes.length - 1);

      //Now we do computations over all the nodes up to our new Nodes
      int highID = -1;
      int iteration = 0;
      int counter = 1;
      int startPoint = indices[iteration];
      int endPoint;
      if (indices.length == 1) {
          endPoint = ID_Counter_4Nodes;
      } else {
          endPoint = indices[iteration + 1];
      }

      // Existing nodes are walked in ascending ID order, and each is shifted up by the number of
      // insertion points at or below it. With IDs 0 to 4, a counter of 5 and indices {1,3}, old 2
      // becomes 3, old 3 becomes 4 and old 4 becomes 6, which leaves IDs 2 and 5 free. When
      // currentID reaches endPoint, the next insertion window begins and counter grows by one.
      for (int i = 0; i < coreNodes.length; i++) {
          CoreBNNode cbnn = (CoreBNNode) coreNodes[i];
          int currentID = cbnn.getNodeID();
          if (currentID > startPoint && currentID < endPoint) {
              cbnn.setNodeID(currentID + counter);
          } else if (currentID == endPoint) {
              cbnn.setNodeID(currentID + counter);

              iteration++;
              counter++;
              if (iteration == indices.length - 1) {
                  startPoint = indices[iteration];
                  endPoint = ID_Counter_4Nodes;
              } else if (iteration < indices.length - 1) {
                  startPoint = indices[iteration];
                  endPoint = indices[iteration + 1];
              }
          }

          if (cbnn.getNodeID() > highID) {
              highID = cbnn.getNodeID();
          }
      }

      //readjust the newly created nodes
      for (int i = 0; i < newCoreNodes.length; i++) {
          // Each new node takes the slot just after its index, counting the nodes inserted before
          // it: indices[i] + i + 1. With indices {1,3} the new nodes get 2 and 3 + 1 + 1 = 5.
          // These nodes are only renumbered here; they are not added to nodeList.
          newCoreNodes[i].setNodeID(indices[i] + i + 1);
      }

      //now we reorder the nodes of every new Node
      for (int i = 0; i < newCoreNodes.length; i++) {
          CoreBNNode n = newCoreNodes[i];
          // The parents' IDs may have shifted, so each new node's table is reordered to follow the
          // ID order of the nodes it references.
          CoreBNNodeList orderedNodes = CoreBNNode.sortNodeListByID(n.
              getNodes4Table());
          n.reorderTable4Nodes(orderedNodes);
      }

      //readjust the ID counter, one past the highest ID so the next addNode gets an unused ID
      ID_Counter_4Nodes = highID + 1;
      return true;
  }

public boolean doesRelationshipExist(String startnode, String endnode) {
	// The edge list is built lazily when absent. Names are compared ignoring case.
	if (edgeList == null)
		makeEdgeList();
	for (int i=0; i < edgeList.size(); i++){
		CoreBNEdge currentEdge = (CoreBNEdge)edgeList.get(i);
		
		try {
			if(currentEdge.getSource().getAltId().equalsIgnoreCase(startnode) && currentEdge.getDest().getAltId().equalsIgnoreCase(endnode)) { //source(node1)&child(node2) -  have relationship
				return true;
			}
		} catch (CoreBNException e) {
			// When getSource or getDest throws, the edge is matched by its two endpoints in either
			// order.
			CoreBNNode one = currentEdge.getNode1();
			CoreBNNode two = currentEdge.getNode2();
			
			if (one.getAltId().equalsIgnoreCase(startnode) && two.getAltId().equalsIgnoreCase(endnode)) { //node1 & node2 - have relationship
				return true;
			} else if (one.getAltId().equalsIgnoreCase(endnode) && two.getAltId().equalsIgnoreCase(startnode)) { //node1 & node2 reversed - have relationship
				return true;
			} else {
				continue;
			}
		}

	}
	return false;
}



/**
 * Keeps the CoreBN listeners and notifies them of propagation stages,
 * using a copy of the listener list taken under synchronisation.
 */
private class CoreBNEventGenerator{
	
	ArrayList coreBNListeners = new ArrayList();
	
    synchronized void addCoreBNListener(CoreBNListener cbnl){
    	
    	// A listener already present (by equals) is not added twice, so it is notified once per
    	// stage.
    	if ( coreBNListeners.contains(cbnl) ) {
    			return;
    	} else {
    		coreBNListeners.add(cbnl);
    	}
    	
    }
    
    synchronized void removeCoreBNListener(CoreBNListener cbnl){
    	coreBNListeners.remove(cbnl);
    }
    
    void fireCoreBNPropagationStageComplete(CoreBN cbn){
    	int size = 0;
    	ArrayList copyCoreBNListeners;
    	// The listener list is copied under the lock and the callbacks run on the copy, outside
    	// the lock. A listener may then add or remove listeners during a callback without
    	// disturbing this loop.
    	synchronized(this){
    		copyCoreBNListeners = (ArrayList)coreBNListeners.clone();			
		}
		size = copyCoreBNListeners.size();		
		// With no listeners, no event object is created.
		if(size == 0) return;	
		CoreBNEvent cbne = new CoreBNEvent(cbn);
		for(int i=0;i<size;i++){
    		CoreBNListener listener = (CoreBNListener)copyCoreBNListeners.get(i);    	
			listener.coreBNPropagationStageComplete(cbne);
    	}        
    }

	
}


public void addCoreBNListener(CoreBNListener cbnl){
	coreBNEventGenerator.addCoreBNListener(cbnl);
}

public void removeCoreBNListener(CoreBNListener cbnl){
	coreBNEventGenerator.removeCoreBNListener(cbnl);
}


/**
 * Calling this again replaces the generator and discards every registered listener.
 */
public void createEventGenerator(){    
	coreBNEventGenerator = new CoreBNEventGenerator();   
}

/**
 * Fires event to notify all CoreBN Listeners that a propagation stage is complete
 * @param cbn
 */

public void fireCoreBNPropagationStageComplete(CoreBN cbn){
	coreBNEventGenerator.fireCoreBNPropagationStageComplete(cbn);
}

}//end of class-----
