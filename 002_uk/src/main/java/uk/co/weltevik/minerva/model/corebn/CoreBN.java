package uk.co.weltevik.minerva.model.corebn;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.concurrency.CancellationToken;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MemoryMonitoring;

public final class CoreBN implements Serializable {

  public static final long serialVersionUID = 1L;
  private int ID_Counter_4Nodes = 0;

  private CoreBNNodeList nodeList;

  // This should be used as an edgeList ONLY when initialising edges at the beginning.
  // If the edge list is to be used at other times (esp. during triangulation,not to forget directionality)
  // then a SEPARATE EDGE LIST SHOULD BE INSTANTIATED.
  // The edges exist on each node's familyList; this list collects them from the node list.
  private CoreBNEdgeList edgeList;

  // Transient O(1) lookup maps - rebuilt after deserialization
  private transient HashMap<Integer, CoreBNNode> idMap;
  private transient HashMap<String, CoreBNNode> altIdMap;
  private transient HashSet<String> lowerAltIdSet;

  private CoreBNNodeList allNodesAfterRemovedByTriangulation;

  private CoreBNJunctionTree jtree = null;
  
 
  /** Cancellation token (not serialised). */
  private transient CancellationToken cancellationToken = null;
  public void setCancellationToken(CancellationToken ct) { this.cancellationToken = ct; }
  public CancellationToken getCancellationToken() { return this.cancellationToken; }

  // Transient fields for EM purposes

  /**
   * TRUE when the network is to be run using an EM algorithm.
   */
  private transient boolean emOn = false;

  /**
   * Sets the emOn.
   * 
   * @param emOn
   *          boolean
   */
  public void setEmOn(boolean emOn) {
    this.emOn = emOn;
  }

  /**
   * Returns the emOn.
   * 
   * @return boolean
   */
  public boolean isEmOn() {
    return emOn;
  }

  /**
   * TRUE when an "implicit" junction Tree is to be set up that omits extra clique that may be needed to run an EM algorithm. In general
   * implicit juntion is set up first and if this does not produce decent results then a "full" juction tree is set up.
   */
  private transient boolean impJtOn = false;

  /**
   * Sets the impJtOn. TRUE when an "implicit" junction Tree is to be set up that omits extra clique that may be needed to run an EM
   * algorithm.
   * 
   * @param impJtOn
   *          boolean
   */
  public void setImpJtOn(boolean impJtOn) {
    this.impJtOn = impJtOn;
  }

  /**
   * Returns the impJtOn.
   * 
   * @return boolean
   */
  public boolean isImpJtOn() {
    return impJtOn;
  }

  /**
   * This is a list (more precisely an List (an Array List), which is a list to Arrylists that hold the names (as strings) of discrete
   * nodes for EM to be run. NB, nodes that are in an entry in the list will not change in such a way as their CPT forms one EM Sufficient
   * Statistic matrix are broken.
   */
  private transient List<ArrayList> emDscNames = new ArrayList<ArrayList>();

  /**
   * Sets the emDscNames. NB overwites any previous setting
   * 
   * @param emDscNames
   *          List
   */
  public void setEmDscNames(List<ArrayList> emDscNames) {
    if (emDscNames == null)
      this.emDscNames = new ArrayList<ArrayList>();
    else
      this.emDscNames = emDscNames;
  }

  /**
   * Returns the emDscNames.
   * 
   * @return List
   */
  public List<ArrayList> getEmDscNames() {
    return emDscNames;
  }

  /**
   * TRUE when only the LogPE achieved in the prior to EM Learning is to be used in calculating the new LogPE for EM Learning
   */
  private transient boolean freezLogPEforEM = false;

  /**
   * Sets the freezLogPEforEM. TRUE when only the LogPE achieved in the prior to EM Learning is to be used in calculating the new LogPE for
   * EM Learning.
   * 
   * @param freezLogPEforEM
   *          boolean
   */
  public void setFreezLogPEforEM(boolean freezLogPEforEM) {
    this.freezLogPEforEM = freezLogPEforEM;
  }

  /**
   * Returns the freezLogPEforEM. TRUE when only the LogPE achieved in the prior to EM Learning is to be used in calculating the new LogPE
   * for EM Learning.
   * 
   * @return boolean
   */
  public boolean isFreezLogPEforEM() {
    return freezLogPEforEM;
  }

  private boolean compiled = false;

  private long creationTimestamp = 0l;

  private String netFileName = "";

  private transient ExtendedBN ebn;

  /** The number of stages involved in propagation */
  public final static int NUMBER_OF_PROPAGATION_STAGES = 4;
  private transient CoreBNEventGenerator coreBNEventGenerator;

  private Double logPE = null;
  private boolean recordLogPE = false;

  public boolean isDDInvolved() {
    return ddInvolved;
  }

  public void setDDInvolved(boolean ddInvolved) {
    this.ddInvolved = ddInvolved;
  }

  /**
   * TRUE when DD is involved in the CBN.
   */
  private boolean ddInvolved = false;

  public boolean isEndOfDDIter() {
    return endOfDDIter;
  }

  public void setEndOfDDIter(boolean endOfDDIter) {
    this.endOfDDIter = endOfDDIter;
  }

  /**
   * TRUE when at end of an iteration of discrete and continuous dependance loop.
   */
  private boolean endOfDDIter = false;

  /**
   * Constructor for CoreBN.
   * 
   * @param nodeList4CoreBN
   *          CoreBNNodeList
   */
  public CoreBN(CoreBNNodeList nodeList4CoreBN) {
    super();
    CoreBNNode node = null;
    createEventGenerator();
    nodeList = nodeList4CoreBN;
    int size = nodeList4CoreBN.size();
    for (int i = 0; i < size; i++) {
      node = nodeList4CoreBN.get(i);
      node.setNodeID(ID_Counter_4Nodes++);
    }
    rebuildMaps();
  }

  /**
   * Rebuild transient O(1) lookup maps from the authoritative nodeList. Called after deserialization and after any bulk structural change.
   */
  private void rebuildMaps() {
    int n = nodeList.size();
    // The maps are sized at twice the node count so the default load factor is not exceeded while
    // filling them.
    idMap = new HashMap<Integer, CoreBNNode>(n * 2);
    altIdMap = new HashMap<String, CoreBNNode>(n * 2);
    lowerAltIdSet = new HashSet<String>(n * 2);
    for (int i = 0; i < n; i++) {
      CoreBNNode node = nodeList.get(i);
      idMap.put(node.getNodeID(), node);
      altIdMap.put(node.getAltId(), node);
      // lowerAltIdSet holds lower-cased altIds so name collisions are tested case-insensitively,
      // while altIdMap stays case-sensitive.
      lowerAltIdSet.add(node.getAltId().toLowerCase());
    }
  }

  /* Rebuild transient maps after deserialization. */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // All lookup maps are transient and are null after defaultReadObject, so they must be rebuilt
    // before any lookup.
    in.defaultReadObject();
    rebuildMaps();
  }

  /**
   * Method getNetFileName.
   * 
   * @return String
   */
  public String getNetFileName() {
    return netFileName;
  }

  /**
   * Method setNetFileName.
   * 
   * @param netFileName
   *          String
   */
  public void setNetFileName(String netFileName) {
    this.netFileName = netFileName;
  }

  /**
   * Method addNode.
   * 
   * @param newNode
   *          CoreBNNode
   */
  public void addNode(CoreBNNode newNode) {
    compiled = false;
    // The ID counter only grows, so IDs are unique per net and are not reused after removeNode.
    newNode.setNodeID(ID_Counter_4Nodes++);
    String initialAltId = newNode.getAltId();
    // The altId is made unique before the node enters nodeList, so the node is never compared
    // against its own name.
    String newAltId = getValidAltIdName(initialAltId);
    newNode.setAltId(newAltId);
    nodeList.add(newNode);
    // Update transient maps (if built)
    if (idMap != null) {
      idMap.put(newNode.getNodeID(), newNode);
      altIdMap.put(newNode.getAltId(), newNode);
      lowerAltIdSet.add(newNode.getAltId().toLowerCase());
    }
  }

  /**
   * Method addNodeWithNewAltId.
   * 
   * @param newNode
   *          CoreBNNode
   */
  public void addNodeWithNewAltId(CoreBNNode newNode) {
    addNode(newNode);
    // The node is already registered under the altId chosen by addNode, so if it is renamed here
    // the map entries must be moved to the new key.
    String oldAltId = newNode.getAltId();
    // The new name is "M" plus the node ID, for example node ID 7 becomes "M7", or "M7_1" if "M7"
    // is taken.
    String name = "M" + newNode.getNodeID();
    name = getValidAltIdName(name);
    newNode.setAltId(name);
    // Update altIdMap: name may differ from oldAltId
    if (altIdMap != null && !oldAltId.equals(name)) {
      altIdMap.remove(oldAltId);
      lowerAltIdSet.remove(oldAltId.toLowerCase());
      altIdMap.put(name, newNode);
      lowerAltIdSet.add(name.toLowerCase());
    }
  }

  /**
   * This returns a name (altId) for a node in this corebn based on a putative name that is passed, which itself may be ok. ie (existing
   * altIds, putative name >>> result): "A" "B" >>> "B", "B" "B" >>> "B_1", "B" "B_1" "B" >>> "B_1_1". The comparison ignores case.
   * NB this is useful when cutting and pasting nodes within/between bns.
   * 
   * @param initial
   *          String
   * @return String
   */
  public String getValidAltIdName(String initial) {
    // This loop appends "_1" until the lower-cased name is free, for example "B" against
    // {"b","b_1"} gives "B_1_1". The recursive branch below gives the same result when the maps
    // are absent.
    if (lowerAltIdSet != null) {
      while (lowerAltIdSet.contains(initial.toLowerCase()))
        initial = initial + "_1";
      return initial;
    }
    for (int i = 0; i < nodeList.size(); i++) {
      CoreBNNode coreBNNode = nodeList.get(i);
      if (coreBNNode.getAltId().equalsIgnoreCase(initial)) {
        initial = initial + "_1";
        return getValidAltIdName(initial);
      }
    }
    return initial;
  }

  /**
   * This overload numbers suffixes instead of stacking them: with "B" and "B_1" taken it tries
   * "B_1", then "B_2", always built from the original name. A name must be absent from
   * invalidNames (case-sensitive) and from the existing altIds (case-insensitive).
   */
  public String getValidAltIdName(String initial, List invalidNames) {
    boolean valid = false;
    String current = initial;
    int counter = 1;
    while (!valid) {
      // TEST AGAINST ANY SPECIFIED INVALID NAMES
      if (!invalidNames.contains(current))
        valid = true;
      // TEST AGAINST EXISTING ALT-IDs
      if (valid) {
        if (lowerAltIdSet != null) {
          if (lowerAltIdSet.contains(current.toLowerCase())) {
            valid = false;
          }
        } else {
          for (int i = 0; i < nodeList.size(); i++) {
            CoreBNNode coreBNNode = nodeList.get(i);
            if (coreBNNode.getAltId().equalsIgnoreCase(current)) {
              valid = false;
            }
          }
        }
      }
      if (!valid) {
        current = initial + "_" + counter;
        counter++;
      }
    }
    return current;
  }

  /**
   * Method createNewCoreBNNode.
   * 
   * @param name
   *          String
   * @param type
   *          String
   * @return CoreBNNode
   */
  public CoreBNNode createNewCoreBNNode(String name, String type) throws CoreBNException {
    // create node
    CoreBNNode node = new CoreBNNode(name, "NewNode_MUST_CHANGE");
    double[][] npt = new CoreBNMethods().getUniformMatrix(1, 1);
    npt = node.setNPT(npt, node.getParentNodes(), false);
    // allocate node to cbn
    node.setType(type);
    addNodeWithNewAltId(node);
    compiled = false;
    return node;
  }

  /**
   * Method createNewCoreBNNode.
   * 
   * @param name
   *          String
   * @return CoreBNNode
   */
  public CoreBNNode createNewCoreBNNode(String name) throws CoreBNException {
    // create node
    CoreBNNode node = new CoreBNNode(name, "NewNode_MUST_CHANGE");
    double[][] npt = new CoreBNMethods().getUniformMatrix(1, 1);
    npt = node.setNPT(npt, node.getParentNodes(), false);
    // allocate node to cbn
    addNodeWithNewAltId(node);
    compiled = false;
    return node;
  }

  /**
   * Method createNodeRelationship.
   * 
   * @param parentAltId
   *          String
   * @param childAltId
   *          String
   * @param updateNPTsize
   *          boolean
   */
  public boolean createNodeRelationship(String parentAltId, String childAltId, boolean updateNPTsize) throws CoreBNException {
    CoreBNNode parentnode = getNodeWithAltId(parentAltId);
    CoreBNNode childnode = getNodeWithAltId(childAltId);
    // create relationship
    boolean created = parentnode.addChild(childnode);
    // update the CPT
    if (created == true && updateNPTsize == true) {
      childnode.updateNPTSize();
      compiled = false;
    }
    return created;
  }

  /**
   * Method removeNode.
   * 
   * @param node
   *          CoreBNNode
   */
  public void removeNode(CoreBNNode node) throws CoreBNException {

    // remove all links
    CoreBNNodeList children = node.getChildrenNodes();
    CoreBNNode nnode = null;
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      nnode = nodeList2.get(i);
      if (nnode.doesfamilyContain(node, 0))
        nnode.removeNodesFromEachOthersFamilies(node, 0);
    }

    // The node is removed from its neighbours' families before it leaves the list and the maps.
    // This way no remaining node keeps a reference to it.
    nodeList2.remove(node);
    // Update transient maps
    if (idMap != null) {
      idMap.remove(Integer.valueOf(node.getNodeID()));
      altIdMap.remove(node.getAltId());
      lowerAltIdSet.remove(node.getAltId().toLowerCase());
    }
    compiled = false;
    nnode = null;
    nodeList2 = null;
    for (int i = 0; i < children.size(); i++) {
      CoreBNNode coreBNNode = children.get(i);
      coreBNNode.updateNPTSize();
    }
  }

  /**
   * This removes an undirected edge between two nodes in a GeNIe type arcs.
   * 
   * @param altId1
   *          String
   * @param altId2
   *          String
   */
  public void removeRelationship(String altId1, String altId2) throws CoreBNException {
    CoreBNNode node1 = getNodeWithAltId(altId1);
    CoreBNNode node2 = getNodeWithAltId(altId2);
    removeRelationship(node1, node2);
  }

  /**
   * This removes an undirected edge between two nodes in a GeNIe type arcs.
   * 
   * @param node1
   *          CoreBNNode
   * @param node2
   *          CoreBNNode
   */
  public void removeRelationship(CoreBNNode node1, CoreBNNode node2) throws CoreBNException {
    if (node1.doesfamilyContain(node2, 0))
      node1.removeNodesFromEachOthersFamilies(node2, 0);
    compiled = false;
  }

  /**
   * This adds a whole plethora of nodes and relationships in CoreBN param format.
   * 
   * @param bbn
   *          uk.co.weltevik.minerva.model.corebn.CoreBN
   */
  public void add(CoreBN bbn) {
    CoreBNNode node2add = null;
    CoreBNNodeList bbnNodeList = bbn.nodeList;
    int size = bbnNodeList.size();
    // add the nodes...they add there relationships in the parentsList
    for (int i = 0; i < size; i++) {
      node2add = bbnNodeList.get(i);
      addNode(node2add);
    }
    compiled = false;
    // The source net is emptied so that its nodes, now owned by this net, are not shared by two
    // nets. addNode gives them new IDs and possibly new altIds.
    bbn.nodeList = new CoreBNNodeList();
    bbn = null;
  }

  /**
   * Adds the edges of the given node to edgeList, skipping edges whose node-ID pair has already been seen.
   */
  private void extractEdges(CoreBNNode node, HashSet<String> seen) {
    CoreBNEdgeList edgelist2 = node.getEdgeList(0);
    for (int i = 0; i < edgelist2.size(); i++) {
      CoreBNEdge edge = edgelist2.get(i);
      // The key is the ordered pair "id1~id2", so each edge object stored on both endpoint
      // families is collected once. An edge between the same nodes in the opposite order gets a
      // different key.
      String key = edge.getNode1().getNodeID() + "~" + edge.getNode2().getNodeID();
      if (seen.add(key)) {
        edgeList.add(edge);
      }
    }
  }

  /**
   * Method joinNodes. The OutputNode must have no Children. The InputNode must have no Parents. The Input will be removed and the Output
   * will take over the Children of the Input.
   * 
   * @param outputNode
   *          int
   * @param inputNode
   *          int
   * @throws CoreBNException
   */
  public void joinNodes(int outputNode, int inputNode) throws CoreBNException {
    compiled = false;
    CoreBNNode output = getNodeWithID(outputNode);
    CoreBNNode input = getNodeWithID(inputNode);
    // First - check that the Output node has no children.
    if (output.getChildrenNodes().size() != 0) {
      throw new CoreBNException("The outputNode should not have any children.");
    }
    // Next - check that the Input node has no parents.
    if (input.getParentNodes().size() != 0) {
      throw new CoreBNException("The inputNode should not have any parents.");
    }
    // Next - check that State count is the same for both nodes
    if (output.getStateLabels().length != input.getStateLabels().length) {
      throw new CoreBNException("The number of states for each node must be the same to join the nodes.");
    }

    // Now define new children for the Input and Output
    CoreBNNodeList children = input.getChildrenNodes();
    CoreBNNode child = null;
    int size = children.size();
    // The input's children are re-parented to the output one by one, and then the now parentless,
    // childless input is removed.
    for (int i = 0; i < size; i++) {
      child = children.get(i);
      // Add children onto Output
      output.addChild(child);
      // Now delete relationships.
      child.removeNodesFromEachOthersFamilies(input, 0);
    }
    removeNode(input);
  }

  /**
   * Each node needs to know if it has unpropagated evidence (so that an effecient default method for updating its pNT if it has no
   * parents and evidence up dte). When a new cbn is generated by removing bits and peiecs then a call to this method is needed.
   * 
   * @return CoreBNNodeList
   */
  public CoreBNNodeList getNodesWithUnpropagatedEvidence() {
    CoreBNNodeList nodes = new CoreBNNodeList();
    CoreBNNodeList nodeList2 = nodeList;
    CoreBNNode node = null;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      node = nodeList2.get(i);
      if (node.getEvidenceEntered())
        nodes.add(node);
    }
    nodeList2 = null;
    return nodes;
  }

  /**
   * Method getNodeWithID.
   * 
   * @param ID
   *          int
   * @return CoreBNNode
   */
  public CoreBNNode getNodeWithID(int ID) {
    // Fast path: use transient idMap
    if (idMap != null) {
      // A miss here is not final: the map can be stale after nodeList is replaced, for example by
      // sort(), so the linear search below is the authority.
      CoreBNNode node = idMap.get(ID);
      if (node != null)
        return node;
    }
    // Fallback: linear search
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode item = nodeList2.get(i);
      if (item.getNodeID() == ID) {
        // Rebuild maps for future lookups
        rebuildMaps();
        return item;
      }
    }
    // An unknown ID returns a new blank node rather than null or an exception, so callers must not
    // assume the result belongs to this net.
    return new CoreBNNode();
  }

  /**
   * Method GBP_getNodeList.
   * 
   * @return CoreBNNodeList
   */
  public CoreBNNodeList GBP_getNodeList() {
    return nodeList.sortByID();
  }

  /**
   * Method getNodeWithAltId.
   * 
   * @param altId
   *          String
   * @return CoreBNNode
   */
  public CoreBNNode getNodeWithAltId(String altId) throws CoreBNNodeNotFoundException {
    // Fast path: use transient altIdMap
    if (altIdMap != null) {
      // The lookup is an exact, case-sensitive match. An altId that differs only in case is not
      // found and ends in the exception below.
      CoreBNNode node = altIdMap.get(altId);
      if (node != null)
        return node;
    }
    // Fallback: linear search
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode item = nodeList2.get(i);
      if (item.getAltId().equals(altId)) {
        rebuildMaps();
        return item;
      }
    }
    throw new CoreBNNodeNotFoundException("Node with altId = " + altId + " is not found.");
  }

  public boolean updateNodeAltId(String oldAltId, String newAltId) throws CoreBNNodeNotFoundException {
    CoreBNNode node = getNodeWithAltId(oldAltId);
    // Check if newAltId already exists
    if (altIdMap != null) {
      // The clash test is case-sensitive here, unlike getValidAltIdName, so a name differing only
      // in case from another altId is accepted.
      if (altIdMap.containsKey(newAltId)) {
        return false;
      }
      // Update maps: remove old key, add new key
      altIdMap.remove(oldAltId);
      lowerAltIdSet.remove(oldAltId.toLowerCase());
      node.setAltId(newAltId);
      altIdMap.put(newAltId, node);
      lowerAltIdSet.add(newAltId.toLowerCase());
      return true;
    }
    // Fallback
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode item = nodeList2.get(i);
      if (item.getAltId().equals(newAltId)) {
        return false;
      }
    }
    node.setAltId(newAltId);
    return true;
  }

  public boolean updateNodeAltId(String oldAltId, String newAltId, int ignore) throws CoreBNNodeNotFoundException {
    CoreBNNode node = getNodeWithAltId(oldAltId);
    // Check if newAltId already exists (excluding the node with ID=ignore)
    if (altIdMap != null) {
      CoreBNNode existing = altIdMap.get(newAltId);
      // The node with ID ignore may already hold newAltId without causing a rejection, for example
      // when it is the node being renamed.
      if (existing != null && existing.getNodeID() != ignore) {
        return false;
      }
      // Update maps
      altIdMap.remove(oldAltId);
      lowerAltIdSet.remove(oldAltId.toLowerCase());
      node.setAltId(newAltId);
      altIdMap.put(newAltId, node);
      lowerAltIdSet.add(newAltId.toLowerCase());
      return true;
    }
    // Fallback
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode item = nodeList2.get(i);
      if (item.getAltId().equals(newAltId) && item.getNodeID() != ignore) {
        return false;
      }
    }
    node.setAltId(newAltId);
    return true;
  }

  /**
   * Save this CoreBN to file as a serialised object. This file may be very large so we compress it as a .gzip.
   * 
   * @param filename
   *          java.lang.String
   * @param uncompile
   *          boolean
   */
  public void saveToFile(String filename, boolean uncompile) throws CoreBNException {
    try {
      // Uncompile so that the file is leaner.
      if (uncompile)
        uncompile();
      // The streams are closed innermost first by try-with-resources, which finishes the gzip
      // trailer before the file is closed.
      try (FileOutputStream ostream = new FileOutputStream(filename);
          BufferedOutputStream bos = new BufferedOutputStream(ostream);
          GZIPOutputStream gzos = new GZIPOutputStream(bos);
          ObjectOutputStream p = new ObjectOutputStream(gzos)) {
        p.writeObject(this);
        p.flush();
      }
    } catch (IOException e) {
      throw new CoreBNException(e);
    }
  }

  /**
   * Deep-copies this CoreBN using Java serialization. The junction tree field jtree is temporarily nulled (and the net marked uncompiled)
   * before serialization to avoid deep-copying the junction tree.
   * 
   * @return a deep copy of this CoreBN
   * @throws CoreBNException
   *           if serialization fails
   */
  public CoreBN deepCopyUncompiled() throws CoreBNException {
    // jtree and compiled are saved first so the finally block can restore them whether
    // serialisation succeeds or fails. The copy therefore never carries the junction tree and
    // always comes back uncompiled.
    CoreBNJunctionTree savedJt = this.jtree;
    boolean savedCompiled = this.compiled;
    this.jtree = null;
    this.compiled = false;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(this);
      oos.flush();
      oos.close();

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bis);
      CoreBN clone = (CoreBN) ois.readObject();
      ois.close();

      // The copy needs a fresh event generator (no listeners)
      clone.createEventGenerator();
      return clone;
    } catch (Exception e) {
      throw new CoreBNException(e);
    } finally {
      this.jtree = savedJt;
      this.compiled = savedCompiled;
    }
  }

  /**
   * This returns the nodeList variables.
   * 
   * @return CoreBNNodeList
   */
  public CoreBNNodeList getNodeList() {
    return nodeList;
  }

  /**
   * Method getNodeIds.
   * 
   * @return List
   */
  public List getNodeIds() {
    ArrayList nodeIds = new ArrayList(nodeList.size());
    for (int i = 0; i < nodeList.size(); i++) {
      String nodeId = nodeList.get(i).getAltId();
      nodeIds.add(nodeId);
    }
    return nodeIds;
  }

  /**
   * Method getParentIds.
   * 
   * @param nodeId
   *          String
   * @return String[]
   */
  public String[] getParentIds(String nodeId) throws CoreBNException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    CoreBNNodeList list = n.getParentNodes();
    String[] parentIds = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      CoreBNNode parent = list.get(i);
      parentIds[i] = parent.getAltId();
    }
    return parentIds;
  }

  /**
   * Method getChildrenIds.
   * 
   * @param nodeId
   *          String
   * @return String[]
   */
  public String[] getChildrenIds(String nodeId) throws CoreBNException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    CoreBNNodeList list = n.getChildrenNodes();
    String[] childIds = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      CoreBNNode child = list.get(i);
      childIds[i] = child.getAltId();
    }
    return childIds;
  }

  /**
   * Method getNodeDescription.
   * 
   * @param nodeId
   *          String
   * @return String
   */
  public String getNodeDescription(String nodeId) throws CoreBNException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    return n.getName();
  }

  /**
   * Method getNodeType.
   * 
   * @param nodeId
   *          String
   * @return String
   */
  public String getNodeType(String nodeId) throws CoreBNException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    return n.getType();
  }

  /**
   * Method getStates.
   * 
   * @param nodeId
   *          String
   * @return String[]
   */
  public String[] getStates(String nodeId) throws CoreBNException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    return n.getStateLabels().clone();
  }

  public float[] getMarginals(String nodeId) throws CoreBNException, CoreBNInconsistentEvidenceException {
    CoreBNNode n = getNodeWithAltId(nodeId);
    return getMarginals(n.getNodeID());
  }

  public long getCreationTimestamp() {
    return creationTimestamp;
  }

  /**
   * Method setCreationTimestamp.
   * 
   * @param creationTimestamp
   *          long
   */
  public void setCreationTimestamp(long creationTimestamp) {
    this.creationTimestamp = creationTimestamp;
  }

  public void compileFacade() throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (nodeList.size() < 1)
      return;
    buildEdgeList();
    if (hasLoops())
      throw new CoreBNException("The BN cannot be compiled, it contains loops.");
    if (Environment.isGuiMode() && !isDAG())
      throw new CoreBNException("The BN cannot be compiled, it is not a DAG.");
    edgeList = null;
    jtree = new CoreBNJunctionTree(this, "facade");
  }

  public void compile() throws CoreBNException, CoreBNInconsistentEvidenceException {
    calibrations++;
    if (compiled)
      return;
    if (nodeList.size() < 1)
      return;

    // NPT materialisation is forced on for the resize, and the caller's thread-local setting is
    // restored in the finally block even if the resize throws.
    boolean prevDefer = CoreBNNode.setDeferUniformNptMaterialisation(false);
    try {
      nodeList.updateNPTsSizes(true);
    } finally {
      CoreBNNode.setDeferUniformNptMaterialisation(prevDefer);
    }

    // The edge list is rebuilt on every compile because the loop and DAG checks below read
    // edgeList directly.
    buildEdgeList();

    if (hasLoops())
      throw new CoreBNException("The BN cannot be compiled, it contains loops.");
    if (Environment.isGuiMode() && !isDAG())
      throw new CoreBNException("The BN cannot be compiled, it is not a DAG.");
    // The edge list is dropped once the checks pass, so the compiled net does not keep it;
    // getEdgeList() rebuilds it only when makeEdgeList() has marked it dirty.
    edgeList = null;
    clearMarginals();
    jtree = new CoreBNJunctionTree(this, "genuine");
    compiled = true;
    // Track memory usage
    MemoryMonitoring.setMemoryStatistics();
  }

  /**
   * Touch the initialised NPT table of a node, here we are fetching the reference to the table and modifying it so that the content is
   * updated. This can be used to circumvent resizing problems when importing NPTs that stay in the display ordering of the states without
   * being changed.
   * 
   * @param nodeId
   *          the node id
   * @param npt
   *          the npt values, in row major format
   * @param propagate
   *          whether to start propagation
   */
  public void touchTable(String nodeId, double[] npt, boolean propagate) throws CoreBNException, CoreBNInconsistentEvidenceException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    node.touchTable(npt);
    if (propagate)
      propagate();
  }

  /**
   * Updates the NPT sizes of all nodes in the node list.
   * 
   * @param autoselect
   *          whether to automatically reselect the type of the NPT to best fit the number of states in the child-parent relationships
   *          given the rules, as opposed to only increase in size
   */
  public void forceNPTsSizeUpdates(boolean autoselect) throws CoreBNException {
    nodeList.updateNPTsSizes(autoselect);
  }

  /**
   * Set or update a node npt for the given parent ordering.
   * 
   * @param nodeId
   *          the node id
   * @param npt
   *          the npt value
   * @param orderedParents
   *          the parent nodes in the message order
   * @param imitateNewEvidence
   *          whether to imitate new evidence
   */
  public void setNPT(String nodeId, double[][] npt, CoreBNNodeList orderedParents, boolean imitateNewEvidence)
      throws CoreBNException, CoreBNInconsistentEvidenceException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    npt = node.setNPT(npt, orderedParents, imitateNewEvidence);
  }

  /**
   * Set or update a node npt given an individual model parent node.
   * 
   * @param partialNPT
   *          the partial npt
   * @param nodeId
   *          the node Id
   * @param parentModelNodeId
   *          the parent *model* node Id
   * @param imitateNewEvidence
   *          whether to imitate new evidence
   */
  public void setNPTForSingleModelParentNode(double[][] partialNPT, String nodeId, String parentModelNodeId, boolean imitateNewEvidence)
      throws CoreBNException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    CoreBNNode parentModelNode = getNodeWithAltId(parentModelNodeId);
    node.setNPTForSingleModelParentNode(partialNPT, parentModelNode, imitateNewEvidence);
  }

  /**
   * Set or update a node npt.
   * 
   * @param nodeId
   *          the node id
   * @param nptInRowMajor
   *          the npt values, in row major format
   * @param propagate
   *          whether to start propagation
   * @param imitateNewEvidence
   *          whether to imitate new evidence
   */
  public void setNPT(String nodeId, double[] nptInRowMajor, boolean propagate, boolean imitateNewEvidence) throws CoreBNException,
      CoreBNInconsistentEvidenceException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    // update the npt
    node.setNPT(nptInRowMajor, imitateNewEvidence);
    if (propagate)
      propagate();
  }

  public float[] getNPTforDisplay(String nodeId) throws CoreBNException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    return node.getFullRowMajorNPTReorderedForDisplay();
  }

  public boolean isCompiled() {
    return compiled;
  }

  /**
   * Method uncompile.
   */
  public void uncompile() {
    calibrations++;
    allNodesAfterRemovedByTriangulation = new CoreBNNodeList();
    jtree = null;
    for (int i = 0; i < nodeList.size(); i++) {
      CoreBNNode coreBNNode = nodeList.get(i);
      coreBNNode.uncompile();
    }
    compiled = false;
  }

  /**
   * Method initialiseStates.
   * 
   * @param node
   *          CoreBNNode
   * @param labels
   *          String[]
   */
  public void initialiseStates(CoreBNNode node, String[] labels) throws CoreBNException {
    uncompile();
    node.initialiseStates(labels, true);
  }

  /**
   * Method initialiseStates.
   * 
   * @param node
   *          CoreBNNode
   * @param labels
   *          String[]
   * @param resizeCoreNPTSizes
   *          boolean
   */
  public void initialiseStates(CoreBNNode node, String[] labels, boolean resizeCoreNPTSizes) throws CoreBNException {
    uncompile();
    node.initialiseStates(labels, resizeCoreNPTSizes);
  }

  /**
   * Method addSimpleStates.
   * 
   * @param node
   *          CoreBNNode
   * @param index
   *          int
   * @param numberOfNewStates
   *          int
   * @param labelForNewStates
   *          String[]
   */
  public void addSimpleStates(CoreBNNode node, int index, int numberOfNewStates, String[] labelForNewStates) throws CoreBNException {
    uncompile();
    node.addSimpleStates(index, numberOfNewStates, labelForNewStates);
  }

  /**
   * Method removeState.
   * 
   * @param node
   *          CoreBNNode
   * @param index
   *          int
   */
  public void removeState(CoreBNNode node, int index) throws CoreBNException {
    uncompile();
    node.removeState(index);
  }

  /**
   * Method removeSimpleState.
   * 
   * @param node
   *          CoreBNNode
   * @param index
   *          int
   */
  public void removeSimpleState(CoreBNNode node, int index) throws CoreBNException {
    uncompile();
    node.removeSimpleState(index);
  }

  /**
   * Method clearMarginals.
   */
  private void clearMarginals() {
    CoreBNNodeList nodes = nodeList;
    int size = nodes.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode n = nodes.get(i);
      n.clearMarginals();
    }
  }

  /**
   * This gets rid of all unprpagated evidence and it's assoc inconsistent marginals etc
   */
  public void clearUnpropagatedEvidence() {
    CoreBNNodeList nodes = nodeList;
    int size = nodes.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode n = nodes.get(i);
      n.clearUnpropagatedEvidence();
    }
  }

  /**
   * Calculates the marginals of every node, in parallel when the junction tree is large enough.
   */
  private void calculateMarginals() throws CoreBNException, CoreBNInconsistentEvidenceException {
    CoreBNNodeList nodes = nodeList;
    int size = nodes.size();
    // Tasks are fanned out only when there is more than one thread, more than one node, and the
    // tree holds at least 250000 cells. Below that the sequential loop is used, since per-node
    // tasks would cost more than they save.
    if (Concurrency.resolveThreadCount() > 1 && size > 1 && jtree != null && jtree.totalCells() >= 250000L) {
      // Parallel: one task per node.
      List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(size);
      for (int i = 0; i < size; i++) {
        final CoreBNNode n = nodes.get(i);
        tasks.add(() -> {
          n.getMarginals();
          return null;
        });
      }
      try {
        Concurrency.invokeAllOnPool(CoreBNJunctionTree.getPool(), tasks);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before rethrowing, so code further up the stack can still
        // see that the thread was interrupted.
        Thread.currentThread().interrupt();
        throw new RuntimeException("calculateMarginals interrupted", e);
      } catch (ExecutionException e) {
        // The checked exceptions thrown inside a task come back wrapped. They are unwrapped here
        // so callers see the same exception types as on the sequential path.
        Throwable cause = e.getCause();
        if (cause instanceof CoreBNInconsistentEvidenceException)
          throw (CoreBNInconsistentEvidenceException) cause;
        if (cause instanceof CoreBNException)
          throw (CoreBNException) cause;
        throw new RuntimeException("Exception during parallel calculateMarginals", cause);
      }
    } else {
      for (int i = 0; i < size; i++) {
        nodes.get(i).getMarginals();
      }
    }
    MemoryMonitoring.setMemoryStatistics();
  }

  /**
   * Method getMarginals.
   * 
   * @param nodeId
   *          int
   * @return float[]
   * @throws CoreBNNotCompiledException
   */
  public float[] getMarginals(int nodeId) throws CoreBNNotCompiledException, CoreBNException, CoreBNInconsistentEvidenceException {
    if (!compiled) {
      throw new CoreBNNotCompiledException(
          "The CoreBN is not compiled, hence the posterior distribution of a node is unavailable.\n"
              + "Otherwise ensure that you have called getPosteriorDistributions4EachNode() before calling this.");
    }
    CoreBNNode node = getNodeWithID(nodeId);
    return node.getMarginals();
  }

  /**
   * Method setEvidence.
   * 
   * @param node4evidence
   *          CoreBNNode
   * @param state
   *          String
   */
  public void enterStrongEvidence(CoreBNNode node4evidence, String state) throws CoreBNException, CoreBNInconsistentEvidenceException {
    // This overload rejects an uncompiled net, while the int-state overload below compiles it on
    // demand.
    if (!compiled) {
      throw new CoreBNNotCompiledException("The CoreBN is not compiled, hence evidence cannot be entered.");
    }
    CoreBNNode actualNode = getNodeWithID(node4evidence.getNodeID());
    int stateID = actualNode.getStateIndex(state);
    actualNode.enterHardEvidence(stateID);
  }

  /**
   * Method setEvidence.
   * 
   * @param node4evidence
   *          CoreBNNode
   * @param stateID
   *          int
   */
  public void enterStrongEvidence(CoreBNNode node4evidence, int stateID) throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (!compiled)
      compile();
    CoreBNNode actualNode = getNodeWithID(node4evidence.getNodeID());
    actualNode.enterHardEvidence(stateID);
  }

  public void enterStrongEvidence(String nodeId, int stateId, boolean propagate) throws CoreBNException, CoreBNInconsistentEvidenceException {
    // The lookup is by altId string even when that altId looks like a number, never by node ID.
    CoreBNNode node = null; // remember altId can be integer too.
    node = getNodeWithAltId(nodeId);
    enterStrongEvidence(node, stateId);
    if (propagate)
      propagate();
  }

  public void enterSoftEvidence(String nodeId, double[] evidence, boolean propagate) throws CoreBNException,
      CoreBNInconsistentEvidenceException {
    CoreBNNode node = getNodeWithAltId(nodeId);
    enterSoftEvidence(node, evidence);
    if (propagate)
      propagate();
  }

  /**
   * Method enterEvidence.
   * 
   * @param node4evidence
   *          CoreBNNode
   * @param evidence
   *          double[]
   */
  public void enterSoftEvidence(CoreBNNode node4evidence, double[] evidence) throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (!compiled)
      compile();
    CoreBNNode actualNode = getNodeWithID(node4evidence.getNodeID());
    actualNode.enterSoftEvidence(evidence);
  }

  /**
   * Method getNodeWithName.
   * 
   * @param name
   *          String
   * @return CoreBNNode
   */
  public CoreBNNode getNodeWithName(String name) throws CoreBNException {
    CoreBNNodeList nodeList2 = nodeList;
    CoreBNNode node = null;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      node = nodeList2.get(i);
      if (node.getName().equalsIgnoreCase(name)) {
        nodeList2 = null;
        return node;
      }
    }
    nodeList2 = null;
    throw new CoreBNException("The node with the required name was not found.");
  }

  private transient long calibrations = 0l;

  public long getCalibrations() {
    return calibrations;
  }

  public void propagateEvidenceOnly() throws CoreBNNotCompiledException, CoreBNException, CoreBNInconsistentEvidenceException {
    calibrations++;
    if (nodeList.size() < 1)
      return;
    if (!compiled) {
      compile();
    }
    clearMarginals();
    jtree.repropagateAfterEnteringEvidence();
  }

  /**
   * Collect-only propagation towards the base clique of the given node. Falls back to propagateEvidenceOnly() when the node has no base
   * clique. Marginals are cleared but not recalculated.
   *
   * @param nodeId the target query node
   * @throws CoreBNException on lookup failure or structural problems
   * @throws CoreBNInconsistentEvidenceException on inconsistent evidence
   */
  public void propagateCollectOnlyFor(String nodeId) throws CoreBNException, CoreBNInconsistentEvidenceException {
    calibrations++;
    if (nodeList.size() < 1)
      return;
    if (!compiled) {
      compile();
    }
    CoreBNNode n = getNodeWithAltId(nodeId);
    CoreBNClique base = n.getBaseClique();
    if (base == null) {
      propagateEvidenceOnly();
      return;
    }
    // Marginals are cleared but not recomputed, so they are only valid after a later full
    // propagation.
    clearMarginals();

    // Reroot at the target's base clique.
    jtree.rerootAt(base);

    // Fold the potentials of nodes with evidence into their cliques.
    jtree.muliplyNodePotentialsOfNodesWithEvidenceIntoCliques();

    // Collect into the base clique.
    jtree.collectInto(base);
  }

  public void propagate() throws CoreBNNotCompiledException, CoreBNException, CoreBNInconsistentEvidenceException {
    calibrations++;
    if (nodeList.size() < 1)
      return;
    if (!compiled) {
      compile();
    }
    clearMarginals();
    // The event fires twice, before and after propagation, so listeners see the start and end of a
    // run.
    fireCoreBNPropagationStageComplete(this);
    jtree.repropagateAfterEnteringEvidence();
    try {
      calculateMarginals();
    } catch (CoreBNInconsistentEvidenceException ie) {
      // The exceptions are rewrapped, so callers receive a new exception whose cause is the
      // original.
      throw new CoreBNInconsistentEvidenceException(ie);
    } catch (CoreBNException bne) {
      throw new CoreBNException(bne);
    }
    fireCoreBNPropagationStageComplete(this);
  }

  /**
   * Reinitialises the net, retracts all evidence and snapshots the clique tables as the baseline for restoreInitialTables().
   */
  public void snapshotInitialTables() throws CoreBNException, CoreBNInconsistentEvidenceException {
    reinitialise();
    retractAllEvidence();
    if (jtree != null) {
      jtree.snapshotTables();
    }
  }

  /**
   * Restore clique tables from the last snapshot.
   */
  public void restoreInitialTables() throws CoreBNException, CoreBNInconsistentEvidenceException {
    // restoreTables() returning false means no snapshot exists, so the net is reinitialised from
    // scratch instead.
    if (jtree != null && jtree.restoreTables()) {
      clearMarginals();
      return;
    }
    // Fallback if no snapshot exists
    reinitialise();
  }

  /**
   * Method reinitialise.
   */
  public void reinitialise() throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (nodeList.size() < 1)
      return;
    if (!compiled) {
      compile();
      jtree.reInitilise();
    } else {
      clearMarginals();
      jtree.reInitilise();
    }
  }

  /**
   * Method printAllNodeProbabilities.
   */
  public void printAllNodeProbabilities() throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (!compiled)
      compile();
    jtree.printNodeProbabilities();
  }

  /**
   * Method printAllNodeProbabilities.
   */
  public void printAllNodeProbabilities(String[] nodes, PrintStream out) throws CoreBNException,
      CoreBNInconsistentEvidenceException {
    if (!compiled)
      compile();
    jtree.printNodeProbabilities(nodes, out);
  }

  /**
   * Method retractAllEvidence.
   */

  public void retractAllEvidence() throws CoreBNException, CoreBNInconsistentEvidenceException {
    if (!compiled) {
      // compile() clears marginals and builds a fresh tree, so no evidence step follows on this
      // branch.
      compile();
      return;
    } else {
      for (int i = 0; i < nodeList.size(); i++) {
        CoreBNNode node = nodeList.get(i);
        node.clearEnteredEvidence();
      }
    }
  }

  /**
   * Method setAllNodesAfterRemovedByTriangulation.
   * 
   * @param allNodesAfterRemovedByTriangulation
   *          CoreBNNodeList
   */
  protected void setAllNodesAfterRemovedByTriangulation(CoreBNNodeList allNodesAfterRemovedByTriangulation) {
    this.allNodesAfterRemovedByTriangulation = allNodesAfterRemovedByTriangulation;
  }

  /**
   * triangulate: makes each node's edited edge copy from its original edges.
   */
  protected void makeEditedCopy() {
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++)
      nodeList2.get(i).makeEdgeCopyFromOriginal();
    nodeList2 = null;
  }

  private static final ThreadLocal<Boolean> DEFER_EDGE_LIST = ThreadLocal.withInitial(() -> Boolean.FALSE);
  private boolean edgeListDirty = false;

  public static boolean setDeferEdgeList(boolean defer) {
    boolean prev = DEFER_EDGE_LIST.get();
    DEFER_EDGE_LIST.set(defer);
    return prev;
  }

  /**
   * Marks the edge list as stale; it is rebuilt the next time it is needed.
   */
  public void makeEdgeList() {
    edgeListDirty = true;
  }

  private void buildEdgeList() {
    edgeList = new CoreBNEdgeList();
    HashSet<String> seen = new HashSet<String>();
    for (int j = 0; j < nodeList.size(); j++) {
      extractEdges(nodeList.get(j), seen);
    }
    edgeListDirty = false;
  }

  public CoreBNEdgeList getEdgeList() {
    if (edgeListDirty) {
      buildEdgeList();
    }
    return edgeList;
  }

  /**
   * triangulate: makes the edges of all nodes undirected.
   */

  protected void makeAllEdgesUndirected() {
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++)
      nodeList2.get(i).makeEdgesUndirected();
    nodeList2 = null;
  }

  /**
   * triangulate: adds an undirected edge between the two nodes.
   * 
   * @param node1
   *          CoreBNNode
   * @param node2
   *          CoreBNNode
   * @param origOrEdited
   *          int
   */
  protected void addUndirectedEdgeBetween(CoreBNNode node1, CoreBNNode node2, int origOrEdited) {
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode n1 = nodeList2.get(i);
      if (n1.getNodeID() == node1.getNodeID()) {
        // Only the first endpoint found in the list gets the edge; addNode2family is relied on to
        // link the other end as well.
        n1.addNode2family(getNodeWithID(node2.getNodeID()), origOrEdited);
        break;
      } else if (n1.getNodeID() == node2.getNodeID()) {
        n1.addNode2family(getNodeWithID(node1.getNodeID()), origOrEdited);
        break;
      }
    }
    nodeList2 = null;
    CoreBNNode n1 = null;
  }

  /**
   * triangulate.
   * 
   * @param toremove
   *          CoreBNNode
   */
  protected void removeNode4Triangulation(CoreBNNode toremove) {
    // go through all nodes and remove the edges to the node to remove
    // from their edited families.
    CoreBNNodeList nodeList2 = nodeList;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      CoreBNNode n1 = nodeList2.get(i);
      n1.removeNodesFromEachOthersFamilies(toremove, 1);
    }
    // Removed nodes are parked here so moveAllNodesBack2NodeListAfterTriangulation can restore the
    // full list; this requires uncompile() or a setter to have created the list first.
    allNodesAfterRemovedByTriangulation.add(toremove);
    nodeList2.remove(toremove);
    // Update transient maps
    if (idMap != null) {
      idMap.remove(Integer.valueOf(toremove.getNodeID()));
      altIdMap.remove(toremove.getAltId());
      lowerAltIdSet.remove(toremove.getAltId().toLowerCase());
    }
    nodeList2 = null;
    CoreBNNode n1 = null;
  }

  /**
   * Method moveAllNodesBack2NodeListAfterTriangulation.
   */
  protected void moveAllNodesBack2NodeListAfterTriangulation() {
    nodeList = new CoreBNNodeList(allNodesAfterRemovedByTriangulation);
    allNodesAfterRemovedByTriangulation = null;
    rebuildMaps();
  }

  /**
   * Method isDAG.
   * 
   * @return boolean
   */
  public boolean isDAG() throws CoreBNException {

    if (edgeListDirty || edgeList == null) {
      buildEdgeList();
    }
    // Quick checks for obvious deviations from a DAG.
    if (nodeList.size() == 0)
      return true; // An empty graph is trivially a DAG.

    // First, see if ALL the relationships are defined as directed (direction 0 is undirected).
    int i;
    for (i = 0; i < edgeList.size(); i++) {
      CoreBNEdge ed = edgeList.get(i);
      if (ed.getEdgeDirection() == 0)
        return false;
    }

    // PREPARE THE EDGE MATRIX
    // Compress a list of edges into a edge matrix.

    int Size = nodeList.size(); // Number of processed CoreBNnodes
    boolean[][] edge = new boolean[Size][Size];

    HashMap<CoreBNNode, Integer> nodeIndex = new HashMap<CoreBNNode, Integer>(Size * 2);
    for (i = 0; i < Size; i++)
      nodeIndex.put(nodeList.get(i), i);

    for (i = 0; i < Size; i++) {
      for (int j = 0; j < Size; j++) {
        edge[i][j] = false;
      }
    }

    for (int mm = 0; mm < edgeList.size(); mm++) {
      CoreBNEdge ed = edgeList.get(mm);
      // These edges directions have already been shown to all be known.
      CoreBNNode source = ed.getSource();
      CoreBNNode dest = ed.getDest();
      Integer si = nodeIndex.get(source);
      Integer di = nodeIndex.get(dest);
      if (si != null && di != null)
        edge[si][di] = true;
    }

    // edge.clone() copies only the outer array, so path shares its rows with edge and the closure
    // below overwrites edge too; edge is not read again after this point.
    boolean[][] path = edge.clone();
    int N;
    // This is a transitive closure over the intermediate node N, O(n^3) in the node count.
    // Example: with edges 0->1 and 1->0, N=0 sets path[1][1], so the cycle is found.
    for (N = 0; N < Size; N++) {
      for (i = 0; i < Size; i++)
        for (int j = 0; j < Size; j++)
          if (path[i][N] && path[N][j])
            path[i][j] = true;
    }

    // At this point path[i][j] will be true if there is any
    // directed path over 1 or more edges from nodes i to j.
    // If path[i][i] is true, then there is a directed cycle.
    for (i = 0; i < Size; i++)
      if (path[i][i])
        return false;

    return true;

  }

  /**
   * Method hasLoops. Checks for edges that connect a node to itself.
   * 
   * @return boolean
   */
  public boolean hasLoops() {
    if (edgeListDirty || edgeList == null)
      buildEdgeList();
    // The second check never runs a rebuild, because the first one clears the flag.
    if (edgeListDirty)
      buildEdgeList();
    // Quick checks for obvious deviations from a DAG.
    if (nodeList.size() == 0)
      return false; // An empty graph is trivially DAG.
    for (int i = 0; i < edgeList.size(); i++) {
      CoreBNEdge edge = edgeList.get(i);
      if (edge.getNode1().equals(edge.getNode2()))
        return true;
    }
    return false;
  }

  /**
   * Method get1stNodetoTriangulateOn.
   * 
   * @return CoreBNNode
   */
  protected CoreBNNode get1stNodetoTriangulateOn() {
    CoreBNNodeList nodeList2 = nodeList;
    CoreBNNode item = null;
    int size = nodeList2.size();
    for (int ii = 0; ii < size; ii++) {
      item = nodeList2.get(ii);
      item.setFillinWeightHeuristic();
    }
    // sort works on a copy and returns a reference.
    nodeList = nodeList.sort();
    return nodeList.get(0);
  }

  /**
   * Print details of Junction Tree to System.
   */
  public void printJunctionTreeReport() throws CoreBNNotCompiledException {
    if (!compiled) {
      throw new CoreBNNotCompiledException("The CoreBN is not compiled.");
    }
    jtree.printNodes();
    jtree.printCliques();
    jtree.printSepsets();
    jtree.printNodesAssignedBaseCliques();
  }

  public CoreBNJunctionTree getJT() {
    return jtree;
  }

  public Double getLogPE() {
    return logPE;
  }

  public void setLogPE(Double logProbEvidene) {
    this.logPE = logProbEvidene;
  }

  /**
   * TRUE when the LogPE is to be recorded.
   * 
   * @param b
   *          boolean
   */
  public void setRecordLogPE(boolean b) {
    recordLogPE = b;
  }

  public boolean isRecordLogPE() {
    return recordLogPE;
  }

  public void printMemoryUsageReport() throws CoreBNNotCompiledException {
    if (!compiled) {
      throw new CoreBNNotCompiledException(
          "The CoreBN is not compiled, hence the posterior distribution of a node is unavailable.");
    }

    double totalCellsUsed = 0;
    CoreBNNodeList nodeList2 = nodeList;
    CoreBNNode node = null;
    int size = nodeList2.size();
    for (int i = 0; i < size; i++) {
      node = nodeList2.get(i);
      totalCellsUsed = totalCellsUsed + node.getMemoryUsageStats();
    }
    totalCellsUsed = totalCellsUsed + jtree.getMemoryUsageStats();
    totalCellsUsed = totalCellsUsed * 4d; // 4 bytes per cell
    // The size is reported in megabytes using powers of 1000, at four bytes per cell.
    totalCellsUsed = totalCellsUsed / 1000d / 1000d; // megas
    Logger.out().println("Total Size used = " + totalCellsUsed);
  }

  /**
   * Reallocates the IDs of the CoreBNNodes in the nodeList so that the given nodes take the IDs following the given indices (the i-th
   * node in sorted order gets indices[i] + i + 1); existing nodes above each index are shifted up. The table of each given node is then
   * reordered by the new IDs.<br>
   * NB: Unpredictable results if the given CoreBNNodes are not unique.
   * 
   * @return false when the arrays differ in length or are empty
   */

  public boolean reallocateCoreBNNodeIDs(int[] indices, CoreBNNode[] newCoreNodes) throws CoreBNException {
    if (indices.length == newCoreNodes.length && indices.length >= 1) {
      // indices and newCoreNodes are sorted together so each node keeps its paired index.
      GenericHelper.quicksort(indices, newCoreNodes, 0, newCoreNodes.length - 1);
      CoreBNNode[] tmpCoreNodesArray = nodeList.toArray();
      List tmpCoreNodesList = GenericHelper.convertArrayToList(tmpCoreNodesArray);
      Object[] coreNodes = GenericHelper.convertListToArray(tmpCoreNodesList);

      // Use a temporary array of sorted CoreBNNode IDs
      int[] nodeIndices = new int[coreNodes.length];
      for (int i = 0; i < nodeIndices.length; i++) {
        nodeIndices[i] = ((CoreBNNode) coreNodes[i]).getNodeID();
      }
      // Sort according to nodeIDs
      GenericHelper.quicksort(nodeIndices, coreNodes, 0, coreNodes.length - 1);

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

      for (int i = 0; i < coreNodes.length; i++) {
        CoreBNNode cbnn = (CoreBNNode) coreNodes[i];
        int currentID = cbnn.getNodeID();
        // IDs in the interval (startPoint, endPoint) shift up by counter, which grows by one at
        // each index boundary. Example: indices {2}, counter 1, IDs 3,4 become 4,5, leaving 3 for
        // the new node.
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
        if (cbnn.getNodeID() > highID)
          highID = cbnn.getNodeID();
      }

      for (int i = 0; i < newCoreNodes.length; i++) {
        // The i-th new node takes indices[i]+i+1. Example: indices {2,5} give IDs 3 and 7.
        newCoreNodes[i].setNodeID(indices[i] + i + 1);
      }

      // Once the CoreBNNode IDs have been updated,
      // reorder the table of each given CoreBNNode as per its nodes' CoreBNNode IDs.
      for (int i = 0; i < newCoreNodes.length; i++) {
        CoreBNNode n = newCoreNodes[i];
        CoreBNNodeList orderedNodes = n.getNodes4Table().sortByID();
        n.reorderTable4Nodes(orderedNodes);
      }
      // The counter is set one past the highest ID seen in the loop, so the next addNode gets an
      // unused ID.
      ID_Counter_4Nodes = highID + 1;
      // rebuild ID map after bulk reallocation
      if (idMap != null)
        rebuildMaps();
      return true;
    } else {
      return false;
    }
  }

  public boolean doesRelationshipExist(String startnode, String endnode) {
    if (edgeListDirty || edgeList == null)
      buildEdgeList();
    for (int i = 0; i < edgeList.size(); i++) {
      CoreBNEdge currentEdge = edgeList.get(i);
      try {
        if (currentEdge.getSource().getAltId().equalsIgnoreCase(startnode) && currentEdge.getDest().getAltId().equalsIgnoreCase(endnode)) {
          return true;
        }
      } catch (CoreBNException e) {
        // ok this is an undirected edge. inevitable sometimes.
        CoreBNNode one = currentEdge.getNode1();
        CoreBNNode two = currentEdge.getNode2();
        if ((one.getAltId().equalsIgnoreCase(startnode) && two.getAltId().equalsIgnoreCase(endnode))
            || (one.getAltId().equalsIgnoreCase(endnode) && two.getAltId().equalsIgnoreCase(startnode)))
          return true;
        else {
          // An undirected edge that does not match is skipped, and later edges are still checked.
          continue;
        }
      }
    }
    return false;
  }

  /**
   * Method addCoreBNListener.
   * 
   * @param cbnl
   *          CoreBNListener
   */
  public void addCoreBNListener(CoreBNListener cbnl) {
    coreBNEventGenerator.addCoreBNListener(cbnl);
  }

  /**
   * Method removeCoreBNListener.
   * 
   * @param cbnl
   *          CoreBNListener
   */
  public void removeCoreBNListener(CoreBNListener cbnl) {
    coreBNEventGenerator.removeCoreBNListener(cbnl);
  }

  /**
   * Method createEventGenerator.
   */
  public void createEventGenerator() {
    coreBNEventGenerator = new CoreBNEventGenerator();
  }

  /**
   * Method fireCoreBNPropagationStageComplete.
   * 
   * @param cbn
   *          CoreBN
   */
  public void fireCoreBNPropagationStageComplete(CoreBN cbn) {
    coreBNEventGenerator.fireCoreBNPropagationStageComplete(cbn);
  }

  private class CoreBNEventGenerator {

    ArrayList coreBNListeners;

    CoreBNEventGenerator() {
      coreBNListeners = new ArrayList();
    }

    synchronized void addCoreBNListener(CoreBNListener cbnl) {
      if (coreBNListeners.contains(cbnl)) {
        return;
      }
      coreBNListeners.add(cbnl);
    }

    synchronized void removeCoreBNListener(CoreBNListener cbnl) {
      coreBNListeners.remove(cbnl);
    }

    /**
     * The listener list is copied under the lock and the copy is iterated without it. A listener
     * can then add or remove listeners during the callback without a
     * ConcurrentModificationException or a deadlock.
     */
    void fireCoreBNPropagationStageComplete(CoreBN cbn) {
      ArrayList copyCoreBNListeners;
      synchronized (this) {
        copyCoreBNListeners = (ArrayList) coreBNListeners.clone();
      }
      int size = copyCoreBNListeners.size();
      if (size == 0)
        return;
      CoreBNEvent cbne = new CoreBNEvent(cbn);
      for (int i = 0; i < size; i++) {
        CoreBNListener listener = (CoreBNListener) copyCoreBNListeners.get(i);
        listener.coreBNPropagationStageComplete(cbne);
      }
    }
  }// end InnerClass CoreBNEventGenerator

}
