package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;

/**
 * The Node component of the core Bayesian Network.
 * <p>
 * <code>CoreBNNode.java</code>
 */
public final class CoreBNNode implements Serializable, Comparable {

	/**
	 * the commonly used node type string
	 */
	public static final String LABELLED_TYPE = "Labelled";

	/**
	 * the discrete real node type string
	 */
	public static final String DISCRETE_TYPE = "DiscreteReal";

	/**
	 * the continuous interval node type string
	 */
	public static final String INTERVAL_TYPE = "ContinuousInterval";

	/**
	 * The commonly used serial version UID for Java Serialisation.
	 */
	public static final long serialVersionUID = 1L;

	public int impJTclnumber; // implemented junction tree clique number

	public boolean cliquecontainall = false;

	// The display name of the node
	private String name;

	// set the ID to -1 until set
	private int id = -1;

	// Alternative ID mainly used by applications
	private String altId;

	// States of the node, the outcomes
	private String[] stateLabels;

	// the model identification - the order that the nodes are held in the em
	// networklist
	public int mid = -1;

	private String type;

	// used for EM to get the max prob - the probability of the most likely
	// instance (sets of values) of this node
	public double EMmaxprob = 0.0;

	// Measure of fill-in weight for the junction tree algorithm
	protected int fill_in_weight_Value;

	private CoreBNEdgeList originalEdges;

	private CoreBNEdgeList moralisedEdges;

	// used in constructing the list
	protected static final int ORIGINAL = 0;
	protected static final int EDITED = 1;

	protected int cliqueFactor;

	/**
	 * Default constructor, sets ID to -1 and other attributes to default values
	 */
	public CoreBNNode() {
		id = -1;
		name = "";
		altId = "";
		type = LABELLED_TYPE;
		// Starts with one state, so weights and table sizes never start at zero.
		stateLabels = new String[1];
		stateLabels[0] = "0";
		originalEdges = new CoreBNEdgeList();
	}

	public void set_impJTcliquenumber(int i) {
		impJTclnumber = i;
	}

	public CoreBNNode(String name__, String altIdentifier_) {
		this();
		name = name__;
		altId = altIdentifier_;
	}

	public String getAltId() {
		return altId;
	}

	public void assign_mid(int id_) {
		mid = id_;
	}

	public void setAltId(String altId_) {
		altId = altId_;
	}

	public String[] getStateLabels() {
		return stateLabels;
	}

	public void setStateLabels(String[] stateLabels_) {
		stateLabels = stateLabels_;
	}

	public String getType() {
		return type;
	}

	public void setType(String type_) {
		type = type_;
	}

	public String getName() {
		return name;
	}

	/**
	 * This is used to set the GUI name
	 * 
	 * @param name_
	 *            New name for the node
	 */
	public void setName(String name_) {
		name = name_;
	}

	/**
	 * Returns the node ID, the internal Bayesian Network numbered identifier.
	 * 
	 * @return The int ID
	 */
	public int getNodeID() {
		return id;
	}

	// Junction-tree specific variables

	/**
	 * private pointer to the clique that this node was assigned to during
	 * junction-tree creation
	 */
	private CoreBNClique baseClique = null;

	/**
	 * The variable set to true if evidence has been entered into the node
	 */
	private boolean evidenceEntered = false;

	protected CoreBNClique getBaseClique() {
		return baseClique;
	}

	protected void setBaseClique(CoreBNClique clique) {
		baseClique = clique;
	}

	protected void setEvidenceEntered(boolean hard) {
		evidenceEntered = hard;
	}

	public boolean getEvidenceEntered() {
		return evidenceEntered;
	}

	/**
	 * The method called to update the internal number states within the node.
	 * This needs to be used carefully as NPTs may need updating.
	 * 
	 * @param stateLabels_
	 *            the new labels to set into the node
	 * @param update_Now
	 *            whether the NPTs are resized immediately or only flagged for
	 *            resizing
	 * @throws CoreBNException
	 *             Throws if the method cannot update the NPTs.
	 */
	public void initialiseStates(String[] stateLabels_, boolean update_Now)
			throws CoreBNException {
		int oldNumberOfStates = stateLabels.length;
		// Copies the labels so the caller can reuse its array without changing this node. The old
		// count was read first for the comparison.
		stateLabels = new String[stateLabels_.length];
		System.arraycopy(stateLabels_, 0, stateLabels, 0, stateLabels_.length);

		// With the same number of labels the NPTs are untouched; only the labels change.
		if (stateLabels.length != oldNumberOfStates) {
			if (update_Now) {
				// Own table first, as it reads stateLabels. Children follow, since their tables
				// include this node's state count.
				updateNPTSize();
				// need to tell children
				CoreBNNodeList childern = getChildrenNodes();
				childern.updateNPTsSizes(false);
			} else {
				// Deferred path: this node and its children are only flagged, and tables keep
				// their old size until updated.
				setNeedsNPTUpdatingForStateSizes(true);
				// need to tell children
				CoreBNNodeList childern = getChildrenNodes();
				childern.needNPTSizeUpdating(true);
			}
		}
	}

	/**
	 * used internally to add states to the node at the given index, then
	 * resizes the NPTs of this node and its children
	 * 
	 * @param index
	 * @param numberOfNewStates
	 * @param labelForNewStates
	 * @throws CoreBNException
	 */
	protected void addSimpleStates(int index, int numberOfNewStates,
			String[] labelForNewStates) throws CoreBNException {
		if (labelForNewStates.length != numberOfNewStates) {
			throw new CoreBNException(
					"Attempting to add new states in the core.  Incorrect size for state labels.");
		}
		// index must be 0..length. Labels [a,b,c] at index 1 with new [x] give [a,x,b,c], the old
		// labels from index shifting right.
		String[] newStateLabels = new String[stateLabels.length
				+ numberOfNewStates];
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);
		int numberOfItemsInArray = index;
		for (int i = 0; i < numberOfNewStates; i++) {
			newStateLabels[index + i] = labelForNewStates[i];
			numberOfItemsInArray++;
		}
		if (numberOfItemsInArray < newStateLabels.length) {
			System
					.arraycopy(stateLabels, index, newStateLabels,
							numberOfItemsInArray, stateLabels.length - index);
		}
		stateLabels = newStateLabels;
		updateNPTSize();

		// need to tell children
		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	/**
	 * used internally to remove a single state, then resizes the NPTs of this
	 * node and its children
	 * 
	 * @param index
	 * @throws CoreBNException
	 */
	protected void removeSimpleState(int index) throws CoreBNException {
		// index must be 0..length-1. Labels [a,b,c] at index 1 give [a,c]; a one-state node ends
		// with no labels.
		String[] newStateLabels = new String[stateLabels.length - 1];
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);
		System.arraycopy(stateLabels, (index + 1), newStateLabels, index,
				(newStateLabels.length - index));
		stateLabels = newStateLabels;
		updateNPTSize();

		// need to tell children
		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	/**
	 * the method called to remove a state, handled according to the node type;
	 * the NPTs of this node and its children are then resized
	 * 
	 * @param index
	 *            The index of the state to remove
	 * @throws CoreBNException
	 *             Thrown if the NPTs cannot be resized
	 */
	protected void removeState(int index) throws CoreBNException {
		String[] newStateLabels = new String[stateLabels.length - 1];
		// The type is compared case-insensitively. Any type other than labelled or discrete takes
		// the interval branch.
		if (type.equalsIgnoreCase(CoreBNNode.LABELLED_TYPE)) {
			removeStateFromOrdinalNode(index, newStateLabels);
		} else if (type.equalsIgnoreCase(CoreBNNode.DISCRETE_TYPE)) {
			setNewStateFromAbsoluteNode(index, newStateLabels);
		} else { // an interval node
			removeStateFromIntervalNode(index, newStateLabels);
		}
		updateNPTSize();
		// need to tell children
		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	private void removeStateFromOrdinalNode(int index, String[] newStateLabels) {
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);
		System.arraycopy(stateLabels, (index + 1), newStateLabels, index,
				(newStateLabels.length - index));
		stateLabels = newStateLabels;
	}

	private void setNewStateFromAbsoluteNode(int index, String[] newStateLabels) {
		stateLabels = newStateLabels;
	}

	private void removeStateFromIntervalNode(int index, String[] newStateLabels) {

		stateLabels = newStateLabels;
	}

	/**
	 * Initialise the edge array with the given list.
	 * 
	 * @param edgeList
	 *            the list of the edges to the neighbouring nodes
	 */
	public void intialiseEdges(CoreBNEdgeList edgeList) {
		originalEdges = edgeList;
	}

	/**
	 * Get the number of parents to this node based on the Edge array
	 * 
	 * @return the number of incoming edges as integer
	 * @throws CoreBNException
	 *             If the node list within the edge is illegal
	 */
	protected int getNumberOfParents() throws CoreBNException {
		int count = 0;
		CoreBNEdgeList edges = originalEdges;
		int size = edges.size();
		CoreBNEdge edge = null;
		for (int i = 0; i < size; i++) {
			edge = (CoreBNEdge) edges.get(i);
			// Only original edges are counted.
			if (edge.isIncommingEdge(this)) {
				count++;
			}
		}
		edges = null;
		edge = null;
		return count;
	}

	protected CoreBNEdgeList getEdgeList(int origOrEdited) {
		// Any value other than ORIGINAL selects the moralised edges.
		if (origOrEdited == ORIGINAL) {
			return originalEdges;
		}
		return moralisedEdges;
	}

	/**
	 * based on original edges and whether the edges should be moralised, this
	 * method returns the family nodes for this node
	 * 
	 * @param origOrEdited
	 *            Whether the original edges are to be used or the moralised
	 *            ones
	 * @return A list of the nodes that are family to this node
	 */
	protected CoreBNNodeList getMyFamily(int origOrEdited) {
		CoreBNNodeList familyList = new CoreBNNodeList();
		CoreBNEdgeList edges = null;
		CoreBNEdge edge = null;
		CoreBNNode node = null;
		int thisID = id;
		if (origOrEdited == ORIGINAL) {
			edges = originalEdges;
		} else {
			edges = moralisedEdges;
		}
		int size = edges.size();
		for (int i = 0; i < size; i++) {
			edge = (CoreBNEdge) edges.get(i);
			node = edge.getAssociatedNode(thisID);
			familyList.add(node);
		}
		edges = null;
		edge = null;
		node = null;
		return familyList;
	}

	/**
	 * This method is used to prepare the edges for moralisation. It copies the
	 * original edges into a separate list so that the original network
	 * structure is not modified.
	 */
	protected void makeEdgeCopyFromOriginal() {
		// The new list holds the same edge objects. Adding or removing on the moralised side
		// leaves originalEdges' membership alone. Must run before any EDITED call, as
		// moralisedEdges is null until then.
		moralisedEdges = new CoreBNEdgeList();
		CoreBNEdgeList copy = moralisedEdges;
		CoreBNEdgeList source = originalEdges;
		int size = source.size();
		for (int i = 0; i < size; i++) {
			copy.add(source.get(i));
		}
		copy = null;
		source = null;
	}

	/**
	 * Use to add node2add to the family of this node with an undirected edge.
	 * 
	 * @param origOrEdited
	 *            whether the original or the edited list is to be manipulated
	 */
	protected void addNode2family(CoreBNNode node2add, int origOrEdited) {
		// Family membership is checked by node ID, so IDs must be set and distinct before nodes
		// are linked.
		if (doesfamilyContain(node2add, origOrEdited)) {
			return;
		}
		// The edge is added before the reciprocal call. This lets the partner's call find this
		// node at the family check and return, ending the recursion.
		CoreBNEdge edge = new CoreBNEdge(node2add, this);
		edge.setUndirected();
		if (origOrEdited == ORIGINAL) {
			originalEdges.add(edge);
		} else {
			moralisedEdges.add(edge);
		}
		node2add.addNode2family(this, origOrEdited);
	}

	/**
	 * Adds the node as a parent of this node, the new edge is directed. This
	 * does not do any re-sizing of any NPT.
	 * 
	 * @see #addChild(CoreBNNode)
	 * @param node2add
	 *            The parent to add
	 * @return boolean whether the parent was added
	 */
	public boolean addParent(CoreBNNode node2add) {
		if (doesfamilyContain(node2add, ORIGINAL)) { // the family already
														// contains the parent
			return false;
		}

		// this = child
		// node2add == parent
		CoreBNEdge edge = new CoreBNEdge(node2add, this);
		edge.setDirectionOne2Two();
		originalEdges.add(edge);
		node2add.addChild(this);
		return true;
	}

	/**
	 * Adds the node as a child of this node, the new edge is directed. This
	 * does not do any re-sizing of any NPT.
	 * 
	 * @see #addParent(CoreBNNode)
	 * @param child
	 *            The child to add
	 * @return boolean whether the child was added to this node
	 */
	public boolean addChild(CoreBNNode child) {
		// a node cannot be its own child
		if (child == this) {
			return false;
		}
		if (doesfamilyContain(child, ORIGINAL)) {
			return false;
		}

		// this = parent
		// child == child
		CoreBNEdge edge = new CoreBNEdge(child, this);
		// Same constructor order as in addParent, other node first. The direction flag, not the
		// argument order, marks which end is the parent.
		edge.setDirectionTwo2One();
		originalEdges.add(edge);

		// The child adds its own edge. Its call back into addChild stops at the family check
		// because this node's edge is already in place.
		boolean created = child.addParent(this)
				|| child.doesfamilyContain(this, ORIGINAL);
		if (created) {
			return true;
		} else { // could not add, so remove from own list
			try {
				// Rolls back by removing every original edge of this node that touches the child's
				// ID. A failure here is only logged, and false is still returned.
				removeNodeFromFamily(child, ORIGINAL);
			} catch (CoreBNException e) {
				e.printStackTrace(Environment.err());
			}
			return false;
		}
	}

	/**
	 * Set the ID of the node. This method should be called with care, if you
	 * are changing the ID then you must also update the model arrays, NPTs and
	 * maps etc.
	 * 
	 * @param id_
	 *            The new int value
	 */
	public void setNodeID(int id_) {
		id = id_;
	}

	/**
	 * Calculate the fill in weight: the number of pairs of family members in
	 * the edited edges that are not connected to each other.
	 */
	protected void setFillinWeightHeuristic() {
		// Counts unlinked pairs in the edited family. A family of 4 has 6 pairs; with 1 pair
		// already linked the weight is 5. An empty family gives 0, since size1 is -1. Needs
		// makeEdgeCopyFromOriginal first.
		int weightOfEdges = 0;
		CoreBNNodeList family = getMyFamily(EDITED);
		int size1 = family.size() - 1;
		int size2 = size1 + 1;
		CoreBNNode first = null;
		CoreBNNode second = null;
		for (int i = 0; i < size1; i++) {
			first = (CoreBNNode) family.get(i);
			for (int j = i + 1; j < size2; j++) {
				second = (CoreBNNode) family.get(j);
				if (!first.doesfamilyContain(second, EDITED)) {
					weightOfEdges++;
				}
			}
		}
		fill_in_weight_Value = weightOfEdges;
		first = null;
		second = null;
		family = null;
	}

	/**
	 * Method to get the list of parents for this node from the original edges
	 * 
	 * @return The CoreBayesianNodeList
	 */
	public CoreBNNodeList getParentNodes() {
		CoreBNNodeList nodes = new CoreBNNodeList();
		CoreBNEdge edge = null;
		CoreBNNode node = null;
		CoreBNEdgeList edges = originalEdges;
		int size = originalEdges.size();
		for (int i = 0; i < size; i++) {
			edge = edges.get(i);
			node = edge.getParentOfNode(getNodeID());
			// Keeps only results with an assigned ID. -1 is the constructor default, so a node
			// whose ID was never set is never listed.
			if (node.id != -1) {
				nodes.add(node);
			}
		}
		edge = null;
		node = null;
		edges = null;
		return nodes;
	}

	/**
	 * put together the nodes of the NPT: the parents and this node, sorted by
	 * ID
	 * 
	 * @return the sorted list of nodes for the table
	 */
	public CoreBNNodeList getNodes4Table() {
		nodes4table = new CoreBNNodeList(getParentNodes());
		nodes4table.add(this);
		nodes4table = sortNodeListByID(nodes4table);
		return nodes4table;
	}

	/**
	 * the method for returning a copy of the children nodes for this node
	 * 
	 * @return The result children nodes
	 */
	public CoreBNNodeList getChildrenNodes() {
		CoreBNNodeList nodes = new CoreBNNodeList();
		CoreBNEdgeList edges = originalEdges;
		CoreBNEdge edge = null;
		CoreBNNode node = null;
		int thisID = id;

		int size = edges.size();
		for (int i = 0; i < size; i++) {
			edge = (CoreBNEdge) edges.get(i);
			node = edge.getChildOfNode(thisID);
			// Same -1 filter as getParentNodes.
			if (node.id != -1) {
				nodes.add(node);
			}
		}
		edges = null;
		edge = null;
		node = null;
		return nodes;
	}

	/**
	 * set to changes the moralised edges to be undirected.
	 */
	protected void makeEdgesUndirected() {
		CoreBNEdgeList edges = moralisedEdges;
		int size = edges.size();
		for (int i = 0; i < size; i++) {
			edges.get(i).setUndirected();
		}
		edges = null;
	}

	/**
	 * Method called to see if the specified node is a member of this node's
	 * family in the selected edge list.
	 * 
	 * @param node
	 *            The node to see if it is in the provided family
	 * @param origOrEdited
	 *            whether the original or the edited edge list is accessed
	 * @return boolean of if the specified node is a member
	 */
	protected boolean doesfamilyContain(CoreBNNode node, int origOrEdited) {
		CoreBNNodeList family = getMyFamily(origOrEdited);
		int nodeID = node.getNodeID();
		int size = family.size();
		CoreBNNode member = null;
		for (int i = 0; i < size; i++) {
			member = (CoreBNNode) family.get(i);
			// Matched by ID, so distinct node objects sharing an ID count as the same member.
			if (member.getNodeID() == nodeID) {
				family = null;
				member = null;
				return true;
			}
		}
		family = null;
		member = null;
		return false;
	}

	/**
	 * Internal method to remove the provided node from this node's family list,
	 * either the original or the edited one. If a parent is removed from the
	 * original family the NPT is resized.
	 * 
	 * @param toRemove
	 *            The node to remove
	 * @param origOrEdited
	 *            Which family is to be modified
	 * @throws CoreBNException
	 */
	private void removeNodeFromFamily(CoreBNNode toRemove, int origOrEdited)
			throws CoreBNException {
		// The parent test must run before the edges go. Afterwards getParentNodes would no longer
		// list the removed node.
		boolean toRemoveIsParent = false;
		if (this.getParentNodes().contains(toRemove))
			toRemoveIsParent = true;

		CoreBNEdgeList edges = null;
		CoreBNEdge edge = null;
		// get the correct family list
		int toRemoveID = toRemove.getNodeID();

		if (origOrEdited == ORIGINAL) {
			edges = originalEdges;
		} else {
			edges = moralisedEdges;
		}

		for (int index = 0; index < edges.size(); index++) {
			edge = (CoreBNEdge) edges.get(index);
			if (edge.hasNode(toRemoveID)) {
				edges.remove(edge);
				index--; // step back so that the next edge is not skipped
			}
		}
		edges = null;
		edge = null;
		// Only losing a parent from the original edges changes the table shape. updateNPTSize then
		// resets the table to uniform values.
		if (toRemoveIsParent == true && origOrEdited == ORIGINAL)
			updateNPTSize();
	}

	/**
	 * Removes the given node and this node from each other's family.
	 * 
	 * @param toRemove1st
	 *            The node to remove
	 */
	protected void removeNodesFromEachOthersFamilies(CoreBNNode toRemove1st,
			int origOrEdited) {
		try {
			removeNodeFromFamily(toRemove1st, origOrEdited);
			toRemove1st.removeNodeFromFamily(this, origOrEdited);
		} catch (Exception e) {
			Environment.out()
					.println(
							"Node "
									+ toRemove1st.getName()
									+ " could not be removed this its connected nodes.");
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * Method to get the induced cluster for this node.
	 * 
	 * @return The result cluster
	 */
	protected CoreBNNodeList getInducedCluster(int origOrEdited) {
		CoreBNNodeList temp = new CoreBNNodeList(getMyFamily(origOrEdited));
		// This node is added last, after its family.
		temp.add(this);
		return temp;
	}

	/**
	 * The weight of this node, its number of states.
	 * 
	 * @return The int valued weight
	 */
	public int getWeight() {
		return stateLabels.length;
	}

	/**
	 * For Java sorters the nodes can be compared by their fill-in weight.
	 * 
	 * @param node2
	 *            The node to compare to this one
	 */
	public int compareTo(Object node2) {
		// Orders by ascending fill-in weight. Nodes with equal weight compare as 0 whatever their
		// identity, so use this only for ordering.
		CoreBNNode other = (CoreBNNode) node2;
		if (fill_in_weight_Value < other.fill_in_weight_Value) {
			return -1;
		} else if (fill_in_weight_Value > other.fill_in_weight_Value) {
			return 1;
		}
		return 0;
	}

	/**
	 * A method used in the sepset calculations that returns one of the lists if
	 * it is a subset of the other
	 * 
	 * @param nodeList1
	 * @param nodeList2
	 * @return the list that is a subset of the other, or an empty list if
	 *         neither is
	 */
	protected static CoreBNNodeList whichListIsTheSubset(
			CoreBNNodeList nodeList1, CoreBNNodeList nodeList2) {
		int size1 = nodeList1.size();
		int size2 = nodeList2.size();

		// Compared by node ID. An empty list is a subset of any list and is returned as such. With
		// equal sizes nodeList1 is preferred.
		if (size1 < size2) {
			if (isSmallerASubset(nodeList1, nodeList2))
				return nodeList1;
		} else if (size1 > size2) {
			if (isSmallerASubset(nodeList2, nodeList1))
				return nodeList2;
		} else { // same and so check both ways
			if (isSmallerASubset(nodeList1, nodeList2))
				return nodeList1;
			if (isSmallerASubset(nodeList2, nodeList1))
				return nodeList2;
		}
		return new CoreBNNodeList();
	}

	/**
	 * Test to see if the smaller nodelist is a sublist of the larger.
	 * 
	 * @param smaller
	 *            The smaller nodeList
	 * @param larger
	 *            The larger nodeList
	 * @return true if the smaller is a sublist of the larger.
	 */
	private static boolean isSmallerASubset(CoreBNNodeList smaller,
			CoreBNNodeList larger) {
		// Tests membership only; order and repeated IDs are ignored.
		int size1 = smaller.size();
		int size2 = larger.size();
		CoreBNNode smallerNode = null;
		CoreBNNode largerNode = null;
		for (int i = 0; i < size1; i++) {
			smallerNode = (CoreBNNode) smaller.get(i);
			int smallerNodeID = smallerNode.getNodeID();
			boolean subnode = false;
			for (int j = 0; j < size2; j++) {
				largerNode = (CoreBNNode) larger.get(j);
				if (largerNode.getNodeID() == smallerNodeID) {
					subnode = true;
					break;
				}
			}
			if (!subnode) {
				smallerNode = null;
				largerNode = null;
				return false;
			}
		}
		smallerNode = null;
		largerNode = null;
		return true;
	}

	/**
	 * Returns true if the two lists given are the same
	 * 
	 * @param nodeList1
	 * @param nodeList2
	 * @return true if the nodelists are identical.
	 */
	protected static boolean isTheNodeListsTheSame(CoreBNNodeList nodeList1,
			CoreBNNodeList nodeList2) {
		int list1Size = nodeList1.size();
		int list2Size = nodeList2.size();

		CoreBNNode smallerNode = null;
		CoreBNNode largerNode = null;
		// Order-insensitive comparison by ID; the sizes must match.
		if (list1Size == list2Size) // to be the same
		{
			for (int i = 0; i < list1Size; i++) {
				smallerNode = (CoreBNNode) nodeList1.get(i);
				int smallerNodeID = smallerNode.getNodeID();
				boolean subnode = false;
				for (int j = 0; j < list2Size; j++) {
					largerNode = (CoreBNNode) nodeList2.get(j);
					if (largerNode.getNodeID() == smallerNodeID) {
						subnode = true;
						break;
					}
				}
				if (!subnode) {
					smallerNode = null;
					largerNode = null;
					return false;
				}
			}
		} else {
			smallerNode = null;
			largerNode = null;
			return false;
		}
		smallerNode = null;
		largerNode = null;
		return true;
	}

	/**
	 * Select Sort used to sort the given nodelist.
	 * 
	 * @param nodeList
	 *            The nodeList to sort
	 * @return a new sorted NodeList
	 */
	protected static CoreBNNodeList sortNodeListByID(
			CoreBNNodeList nodeList) {
		// Sorts a copy, leaving the input list as it was. Selection sort is not stable for equal
		// IDs.
		CoreBNNodeList nodeLst = new CoreBNNodeList(nodeList);
		int size1 = nodeLst.size();

		for (int i = 0; i < size1; i++) {
			int min = i; // index smallest so far
			for (int j = i + 1; j < size1; j++) {
				if (((CoreBNNode) nodeLst.get(j)).getNodeID() < ((CoreBNNode) nodeLst
						.get(min)).getNodeID()) {
					min = j;
				}
			}
			CoreBNNode temp = (CoreBNNode) nodeLst.get(min);
			nodeLst.set(min, nodeLst.get(i));
			nodeLst.set(i, temp);
		}
		return nodeLst;
	}

	/**
	 * Use to discover the index of the given state label.
	 * 
	 * @param stateLabel
	 *            the string representing the state of this node.
	 * @return The int representing the index of this state in this node.
	 */
	protected int getStateIndex(String stateLabel) throws CoreBNException {
		String[] states = stateLabels;
		int size = states.length;
		for (int j = 0; j < size; j++) {
			// Case-insensitive; the first matching label wins.
			if (stateLabel.equalsIgnoreCase(states[j])) {
				states = null;
				return j;
			}
		}
		states = null;
		throw new CoreBNException(
				"The StateLabel not found the List of states for this node.");
	}

	/**
	 * this is used to aid quick array use
	 * 
	 * @param nodeLst
	 *            The nodeList to translate
	 * @return the array of the IDs of the passed nodeList
	 */
	protected static int[] getIDsOfNodeList(CoreBNNodeList nodeLst) {
		int[] lst = new int[nodeLst.size()];
		int size = lst.length;
		for (int i = 0; i < size; i++) {
			lst[i] = ((CoreBNNode) nodeLst.get(i)).getNodeID();
		}
		return lst;
	}

	private CoreBNNodeList nodes4table = null;

	private int rank;

	private int[] no_ofStates;

	private int[] indexFactor;

	private float[] probs = null;

	private float[] nodemarginal = null;

	// the conditional probabilities of this node given the
	// parent states and this node states
	private float[] condProbsLinear;

	public void setProbs(float[] probs_) {
		probs = probs_;
	}

	public void setMarginal2(float[] probs_) {
		nodemarginal = probs_;
	}

	public float[] getMarginal2() {
		return nodemarginal;
	}

	protected void clearMarginals() {
		probs = null;
	}

	/**
	 * get the calculated marginals to this node
	 * 
	 * @return the current marginals for this node
	 * @throws CoreBNException
	 *             If the marginals cannot be normalised
	 * @throws CoreBNInconsistentEvidenceException
	 */
	public float[] getMarginals() throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		try {
			probs = baseClique.getMarginal(this);
		} catch (NullPointerException npe) {
			Environment.printThrowableIfDebug(npe);
		}

		// Normalisation happens in place on the array the clique returned.
		normalisePotential();
		return probs;
	}

	// used to ensure that correct memory policy is applied, and that the cpts
	// are only accessed the one way
	protected boolean condProbIsCompressed = false;

	private int totalNumberOfConditionalProbabilities;

	// used for conditional probabilities when using a sparse policy
	private float[][] condProbCompressedIndexVal;

	/**
	 * 
	 * @param conditionalProbabilities
	 *            2D double array so that the NPT can be quickly fed and refed
	 * @param orderedParents
	 * @param imitateNewEvidence
	 * @throws CoreBNException
	 */
	public double[][] setNPT(double[][] conditionalProbabilities,
			CoreBNNodeList orderedParents, boolean imitateNewEvidence)
			throws CoreBNException {
		// Clearing compression first makes reorderTable4Nodes treat the fresh linear table as
		// uncompressed.
		condProbIsCompressed = false;
		condProbCompressedIndexVal = null;

		conditionalProbabilities = CoreBNMethods
				.normalise2DDoubleArrayByColumn(conditionalProbabilities);

		// nodes4table starts as the parents in the caller's order with this node last. This
		// matches the 2D array: one row per parent combination, last parent fastest, one entry per
		// own state.
		CoreBNNodeList nodesWithSelf = new CoreBNNodeList(orderedParents);
		rank = nodesWithSelf.size();
		nodesWithSelf.add(this); // node list with self as last element
		nodes4table = new CoreBNNodeList(nodesWithSelf);

		if (nodesWithSelf.size() != (rank + 1)) {
			// the x and y factors are wrong
			throw new CoreBNException(
					"The parent sizes in intialising tables are not the same.");
		}
		// state of interst and then indexfactor
		int[][] list = intialiseStateAndIndexFactorArray(nodes4table);
		no_ofStates = list[0];
		indexFactor = list[1];

		// clear all current values and then create a new full set
		condProbsLinear = new float[conditionalProbabilities.length
				* conditionalProbabilities[0].length];

		float[] linear = condProbsLinear;
		int condProbCounter = 0;
		int zeroCounter = 0;
		int size1 = conditionalProbabilities.length;
		int size2 = conditionalProbabilities[0].length;
		// Flattening row by row makes this node's state the fastest digit, with index factor 1,
		// before reordering.
		for (int j = 0; j < size1; j++) {
			double[] firstDim = conditionalProbabilities[j];
			for (int k = 0; k < size2; k++) {
				float tempvalue = (float) firstDim[k];
				linear[condProbCounter] = tempvalue;
				if (tempvalue == 0) {
					zeroCounter++;
				}
				condProbCounter++;
			}
		}
		linear = null;

		CoreBNNodeList orderedNodes = sortNodeListByID(nodes4table);

		// Permutes the flat table into ID order. Afterwards nodes4table, no_ofStates and
		// indexFactor all describe that sorted order.
		reorderTable4Nodes(orderedNodes);

		totalNumberOfConditionalProbabilities = condProbCounter;
		if (condProbCounter != (conditionalProbabilities.length * conditionalProbabilities[0].length)) {
			throw new CoreBNException(
					"The condProbCounter does not recruse through all elements of the original conditionalprobability table.");
		}

		if (condProbsLinear.length % stateLabels.length != 0) {
			throw new CoreBNException(
					"The number of states in the conditionalProbabilityLinear array is"
							+ " not a multiple of the number of states for this node.");
		}

		if (imitateNewEvidence) {
			imitateEvidenceUsingNewNPT();
		}
		return conditionalProbabilities;
	}

	public void setNPTForSingleModelParentNode(double[][] partialNPT,
			CoreBNNode parentModelNode, boolean imitateNewEvidence)
			throws CoreBNException {
		// myself model nodes
		CoreBNNodeList parents = getParentNodes();
		// its in the parents?
		boolean isParent = parents.contains(parentModelNode);
		if (!isParent) {
			throw new CoreBNException("The argument model parent node ("
					+ parentModelNode.getAltId()
					+ ") is not a valid parent of " + getAltId());
		}
		// size in x has to be the same as argument model node states
		if (partialNPT.length != parentModelNode.getStateLabels().length) {
			throw new CoreBNException("The x size of double["
					+ partialNPT
					+ "][] does not have the same size as the argument model parent nodes ("
					+ parentModelNode.getAltId() + ") states with size "
					+ parentModelNode.getStateLabels().length);
		}
		// size in y has to be the same as the model node's states
		int numberOfStates = stateLabels.length;
		if (partialNPT[0].length != numberOfStates) {
			throw new CoreBNException(
					"The y size of double[]["
							+ partialNPT[0].length
							+ "] does not have the same size as the number of states for this ("
							+ getAltId() + ") node with " + numberOfStates
							+ " states.");
		}
		// the number of columns is the product of the states of all parents
		int parentStateCombNumber = 1;
		for (int i = 0; i < parents.size(); i++) {
			CoreBNNode coreBNNode = (CoreBNNode) parents.get(i);
			parentStateCombNumber = parentStateCombNumber
					* coreBNNode.getStateLabels().length;
		}
		// One row per parent state combination, each holding one value per state of this node.
		double[][] actualNPT = new double[parentStateCombNumber][numberOfStates];

		// The chosen parent's position is taken in ID order.
		CoreBNNodeList orderedNodes = sortNodeListByID(parents);
		int position = -1;
		for (int i = 0; i < orderedNodes.size(); i++) {
			CoreBNNode coreBNNode = (CoreBNNode) orderedNodes.get(i);
			// The parent is located by altId, compared case-insensitively, not by reference.
			if (coreBNNode.getAltId().equalsIgnoreCase(
					parentModelNode.getAltId())) {
				position = i;
			}
		}
		if (position == -1) {
			throw new CoreBNException(
					"Error occured in setNPTForSingleModelParentNode method. The argument not found in parent List.");
		}
		// get remaining parent state combinations
		int remainingParentStateComboNumber = 1;
		// remainingParentStateComboNumber is the product of the state counts of the parents after
		// it in ID order.
		if (position < orderedNodes.size() - 1) {
			for (int i = position + 1; i < orderedNodes.size(); i++) {
				CoreBNNode coreBNNode = (CoreBNNode) orderedNodes.get(i);
				remainingParentStateComboNumber = remainingParentStateComboNumber
						* coreBNNode.getStateLabels().length;
			}
		}

		// duplicate iteratively
		boolean actuallNPTCompleted = false;
		int actualColumnNumber = 0;
		// Worked example: parents A(2), B(3), C(2) in ID order with B given. Each B row is written
		// twice (B0,B0,B1,B1,B2,B2 = 6), and the pass repeats until all 2*3*2 = 12 rows are
		// filled.
		while (!actuallNPTCompleted) {

			for (int i = 0; i < partialNPT.length; i++) {
				double[] singleColumn = partialNPT[i];
				// step through each column of the required table
				for (int j = 0; j < remainingParentStateComboNumber; j++) {
					// The same row array object is placed in several slots, so those rows share
					// storage.
					actualNPT[actualColumnNumber] = singleColumn; // add the
																	// column
					actualColumnNumber++;
				}
			}
			if (actualColumnNumber == actualNPT.length) {
				actuallNPTCompleted = true;
			}
		}
		actualNPT = setNPT(actualNPT, orderedNodes, imitateNewEvidence);
	}

	public void touchTable(double[] npt) throws CoreBNException {
		npt = CoreBNMethods.normaliseDoubleArray(npt);
		CoreBNNodeList a = getParentNodes();
		// Only for nodes without parents. There must be exactly one value per state, normalised
		// first.
		if (a.size() != 0) {
			throw new CoreBNException("Attempting to touchTable of node with parent. \n("
					+ this.getNodeID()
					+ ") : "
					+ this.getAltId()
					+ ": "
					+ this.getName());
		}

		if (npt.length != stateLabels.length) {
			throw new CoreBNException(
					"Attempting to touchTable on a node where the new NPT is not"
							+ " the same size as the number of states for the node."
							+ "\n(" + this.getNodeID() + ") : " + this.getAltId()
							+ ": " + this.getName());
		}

		condProbIsCompressed = false;
		condProbCompressedIndexVal = null;
		condProbsLinear = new float[npt.length];
		int condProbCounter = 0;
		int zeroCounter = 0;
		for (int j = 0, size1 = npt.length; j < size1; j++) {
			float tempvalue = (float) npt[j];
			condProbsLinear[condProbCounter] = tempvalue;
			if (tempvalue == 0) {
				zeroCounter++;
			}
			condProbCounter++;
		}

		totalNumberOfConditionalProbabilities = condProbCounter;
		if (condProbsLinear.length % stateLabels.length != 0) {
			throw new CoreBNException(
					"The number of states in the conditionalProbabilityLinear"
							+ " array is not a multiple of the number of states 4 this node.");
		}
	}

	public void setNPT(double[] rowMajorData, boolean imitateNewEvidence)
			throws CoreBNException {
		// Reuses the current nodes4table. The data must be flat in that order, with the last node
		// fastest.
		int[][] list = intialiseStateAndIndexFactorArray(nodes4table);
		no_ofStates = list[0];
		indexFactor = list[1];

		condProbsLinear = new float[rowMajorData.length];
		float[] linear = condProbsLinear;
		int zeroCounter = 0;

		for (int i = 0, size = rowMajorData.length; i < size; i++) {
			float temp = (float) rowMajorData[i];
			if (temp == 0) {
				zeroCounter++;
			}
			linear[i] = temp;
		}
		totalNumberOfConditionalProbabilities = linear.length;
		if (totalNumberOfConditionalProbabilities % stateLabels.length != 0) {
			throw new CoreBNException(
					"The number of states in the conditionalProbabilityLinear"
							+ " array is not a multiple of the number of states 4 this node.");
		}
		linear = null;

		// clique imitation
		if (imitateNewEvidence) {
			imitateEvidenceUsingNewNPT();
		}
	}

	private void imitateEvidenceUsingNewNPT() {
		// No effect before compilation, when no base clique is assigned.
		if (baseClique != null) {
			baseClique.setParticipatingNodeNPTChanged(true);
		}
	}

	private boolean needsNPTUpdatingForStateSizes = false;

	public void updateNPTSize() throws CoreBNException {
		try {
			// x_states is the product of parent state counts. Parents with 2 and 3 states and 4
			// own states give 24 uniform values; previous values are discarded.
			int x_states = 1;
			int y_states = 1;

			CoreBNNodeList parents = this.getParentNodes();
			for (int i = 0; i < parents.size(); i++) {
				CoreBNNode coreBNNode = (CoreBNNode) this.getParentNodes().get(
						i);
				int nodeStates = coreBNNode.getStateLabels().length;
				x_states = x_states * nodeStates;
			}
			y_states = this.getStateLabels().length;
			int numberOfValues = x_states * y_states;

			// a negative size means the product overflowed
			if (numberOfValues < 0) {
				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				jOptionHandler
						.showMessageDialog(
								null,
								"[5] Memory required exceeds that available. Close then reopen ValsaFen. \n ValsaFen will close.",
								"Out of Memory", 0);
				System.exit(0);
			}

			float[] newNPT = CoreBNMethods.getUniformArray(numberOfValues);

			// Rebuilds nodes4table sorted by ID so the index factors match what getIndex receives.
			nodes4table = this.getNodes4Table();
			int[][] list = intialiseStateAndIndexFactorArray(nodes4table);

			no_ofStates = list[0];
			indexFactor = list[1];

			condProbsLinear = newNPT;
			totalNumberOfConditionalProbabilities = numberOfValues;
			// A fresh linear table replaces any compressed form, so lookups read the linear array.
			condProbIsCompressed = false;
			condProbCompressedIndexVal = null;
			this.setNeedsNPTUpdatingForStateSizes(false);

		} catch (OutOfMemoryError e) {
			JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
			jOptionHandler
					.showMessageDialog(
							null,
							"[5] Memory required exceeds that available. Close then reopen ValsaFen. \n ValsaFen will close.",
							"Out of Memory", 0);
			System.exit(0);
		}
	}

	/**
	 * Builds, for the given node order, the number of states of each node and
	 * the index factor of each node (the product of the state counts of all
	 * nodes after it).
	 * 
	 * @return an array holding the state counts at [0] and the index factors
	 *         at [1]
	 */
	private static int[][] intialiseStateAndIndexFactorArray(
			CoreBNNodeList nodes) {
		// Index factors make the last node the fastest-changing digit. For state counts [2,3,4]
		// the factors are [12,4,1]: each factor is the product of the counts after it, and first
		// factor times first count, 24, is the table size.
		int[][] list = new int[2][];
		int[] indexFactors = new int[nodes.size()];
		int[] nodeStates = new int[nodes.size()];
		int i = 0;
		int factor;
		CoreBNNode node = null;
		CoreBNNode other = null;
		for (int m = 0, size = nodes.size(); m < size; m++) {
			node = (CoreBNNode) nodes.get(m);
			i++;
			nodeStates[i - 1] = node.stateLabels.length;
			factor = 1;
			if (i < size + 1) {
				int j = 0;
				int nn = 0;
				int size1 = size;
				for (; nn < size1; nn++) {
					other = nodes.get(nn);
					j++;
					if (j > i) {
						factor = factor * other.stateLabels.length;
					}
				}
			}
			indexFactors[i - 1] = factor;
		}
		list[0] = nodeStates;
		list[1] = indexFactors;
		node = null;
		other = null;
		return list;
	}

	/**
	 * This compresses the conditional probabilities so that zero values are
	 * not stored.
	 * 
	 * @param nonZeroElements
	 *            the expected number of non zero values
	 */
	private void compressIfNessecary(int nonZeroElements)
			throws CoreBNException {
		condProbCompressedIndexVal = new float[nonZeroElements][2];
		float[][] compressed = condProbCompressedIndexVal;
		float[] linear = condProbsLinear;
		float value;
		int elementCounter = 0;
		for (int i = 0, size = linear.length; i < size; i++) {
			value = linear[i];
			if (value != 0) { // sparse arrays only hold non zero values
				compressed[elementCounter][0] = i;
				compressed[elementCounter++][1] = value;
			}
		}
		if (elementCounter != nonZeroElements) {
			throw new CoreBNException(
					"incorrect number of non zero elements stored in the compressed array.");
		}
		compressed = null;
		linear = null;
	}

	/**
	 * Calculates the linear index of a state combination as the sum of each
	 * digit multiplied by its index factor.
	 * 
	 * @param index_Factors
	 *            The int array of factors for this parent or node tables
	 * @param digits
	 *            The node combination
	 * @return Int referring to the linear index
	 */
	private static int getIndex(int[] index_Factors, int[] digits) {
		// Worked example: factors [12,4,1] and digits [1,2,3] give 12 + 8 + 3 = 23. The digits
		// must follow the same node order the factors were built from.
		int result = 0;
		for (int i = 0, size = index_Factors.length; i < size; i++) {
			result += index_Factors[i] * digits[i];
		}
		return result;
	}

	/**
	 * this is used to extract the probability using the parent value and then
	 * this node values
	 * 
	 * @param parentValuesPlusMyVal
	 *            int array of the indexes of the parents states and then this
	 *            node state values
	 * @return The float value of the associated probability
	 */
	protected float getConditionalProbability(int[] parentValuesPlusMyVal) {
		// The digits must follow the order of nodes4table. setNPT and updateNPTSize both leave
		// that list sorted by node ID.
		int position = getIndex(indexFactor, parentValuesPlusMyVal);
		return getConditionalProbabilityAtPosition(position);
	}

	protected void revertBack4Retraction() {
		evidenceEntered = false;
	}

	/**
	 * Method to print the beliefs of this node.
	 * 
	 * @return the beliefs as a string
	 * @throws CoreBNException
	 * @throws CoreBNInconsistentEvidenceException
	 */
	public String getBeliefsAsString() throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		getMarginals();
		String s = new String("\t" + id + ": " + name + " --" + altId
				+ System.getProperty("line.separator"));
		for (int i = 0; i < stateLabels.length; i++) {
			s = s + "\t\t";
			if (stateLabels != null && stateLabels[i] != null) {
				s = s + stateLabels[i] + " \t";
			}
			s = s + probs[i];
			s = s + System.getProperty("line.separator");
		}
		return s;
	}

	/**
	 * Used to normalise the potential values held in this node.
	 * 
	 * @throws CoreBNException
	 * @throws CoreBNInconsistentEvidenceException
	 */
	private void normalisePotential() throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		if (stateLabels.length <= 0) {
			return;
		}
		// Sums in double and writes back into probs in place: [2,6] becomes [0.25,0.75].
		double sum = 0.0;
		float[] values = probs;
		for (int i = 0, size = values.length; i < size; i++) {
			sum += values[i];
		}
		// A zero or negative total raises CoreBNException.
		if (sum <= 0) {
			CoreBNNodeList cliqueNodes = null;
			if (getBaseClique() != null) {
				cliqueNodes = getBaseClique().getParticipatingNodes();
			}
			throw new CoreBNException("Inconsistent evidence in risk object.");
		}

		for (int i = 0; i < values.length; i++) {
			values[i] = (float) (values[i] / sum);
		}
	}

	/**
	 * method to enter hard evidence on the given state
	 * 
	 * @param state
	 *            the index of the state to fix (1.0 probability)
	 * @throws CoreBNException
	 *             if the provided state is not valid
	 * @throws CoreBNInconsistentEvidenceException
	 *             if the state already has zero probability
	 */
	protected void enterHardEvidence(int state) throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		// The range is checked before any marginals are computed.
		if (state < 0 || state >= stateLabels.length) {
			throw new CoreBNException(
					"state value entered as evidence doesn't exist in this node");
		}
		getMarginals();
		// Evidence on a state whose current marginal is zero is refused.
		if (probs[state] == 0) {
			CoreBNNodeList cliqueNodes = null;
			if (getBaseClique() != null) {
				cliqueNodes = getBaseClique().getParticipatingNodes();
			}
			throw new CoreBNInconsistentEvidenceException(
					"Action Denied - Cannot enter evidence on an already zero state.",
					this, cliqueNodes);
		}
		hardEvidenceState = state;
		evidenceEntered = true;
		// Requires a compiled node, as baseClique is dereferenced.
		baseClique.setEvidenceEntered(true);
	}

	protected void clearEnteredEvidence() {
		evidenceEntered = false;
		hardEvidenceState = -1;
		softEvidenveArray = null;
	}

	public void clearUnpropagatedEvidence() {
		clearEnteredEvidence();
		// Also resets the clique's evidence flag, so a compiled node is required.
		baseClique.setEvidenceEntered(false);
	}

	/**
	 * Method to enter the provided probabilities as evidence. This must contain
	 * the number of states long array and matches the appropriate index of
	 * state.
	 * 
	 * @param evidence
	 *            The probabilities to associate with the states
	 * @throws CoreBNException
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void enterSoftEvidence(double[] evidence) throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		if (evidence.length != stateLabels.length) {
			throw new CoreBNException(
					"evidence values entered as evidence doesn't match that required for this node");
		}
		getMarginals();
		for (int i = 0; i < evidence.length; i++) {
			// Only states given non zero evidence are checked. The values are stored as given,
			// without normalising.
			if (evidence[i] != 0) {
				if (probs[i] == 0) {
					CoreBNNodeList cliqueNodes = null;
					if (getBaseClique() != null) {
						cliqueNodes = getBaseClique().getParticipatingNodes();
					}
					throw new CoreBNInconsistentEvidenceException(
							"Action Denied - Cannot enter evidence on an already zero state.",
							this, cliqueNodes);
				}
			}
		}

		softEvidenveArray = evidence;
		evidenceEntered = true;
		baseClique.setEvidenceEntered(true);
	}

	/**
	 * the state index of entered hard evidence, -1 if none
	 */
	private int hardEvidenceState = -1;

	private double[] softEvidenveArray = null;

	protected float getEvidenceAtState(int state) {
		// Hard evidence overrides soft. Only valid after evidence is entered; with neither kind
		// set the soft array is null.
		if (hardEvidenceState != -1) { // hard evidence
			if (state == hardEvidenceState) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return (float) softEvidenveArray[state];
		}
	}

	protected float getConditionalProbabilityAtPosition(int pos) {
		if (condProbIsCompressed) // the table has been compressed, so look up
									// the index in the sparse array
		{
			return CoreBNMethods.getValue(condProbCompressedIndexVal, pos);
		} else {
			if (pos >= condProbsLinear.length)
				return condProbsLinear[condProbsLinear.length - 1];
			return condProbsLinear[pos];
		}
	}

	protected void _removeConditionalProbabilities() {
		condProbCompressedIndexVal = null;
		condProbsLinear = null;
	}

	/**
	 * used to rearrange the NPT given a new order. The number of states has to
	 * be the same.
	 * 
	 * @param newOrder
	 * @throws CoreBNException
	 */
	protected void reorderTable4Nodes(CoreBNNodeList newOrder)
			throws CoreBNException {
		// compressed so first de compress
		if (condProbIsCompressed) {
			// decompress
			condProbsLinear = new float[totalNumberOfConditionalProbabilities];
			for (int i = 0; i < condProbsLinear.length; i++) {
				condProbsLinear[i] = 0;
			}
			for (int i = 0; i < condProbCompressedIndexVal.length; i++) {
				float[] indexValuePair = condProbCompressedIndexVal[i];
				condProbsLinear[(int) indexValuePair[0]] = indexValuePair[1];
			}
		}

		float[] newPotentials = new float[condProbsLinear.length];
		int[] originalDigits = new int[nodes4table.size()];
		// round 2 - set index
		int[][] list = intialiseStateAndIndexFactorArray(newOrder);

		int[] newNoOfStates = list[0];
		int[] newIndexFactor = list[1];

		for (int i = 0, size = originalDigits.length; i < size; i++) {
			originalDigits[i] = 0;
		}
		int oldIndex = 0;
		int[] newDigits;
		int newIndex;
		// Walks the old flat order. For element 0 the digits are all zeros and elt - oldIndex is
		// 0; after that they advance one combination per element, so the last combination is never
		// stepped past.
		for (int elt = 0, size = newPotentials.length; elt < size; elt++) {
			originalDigits = incrementDigits(originalDigits, elt - oldIndex,
					nodes4table);
			oldIndex = elt;
			// Each digit moves to the slot holding the same node ID in newOrder. newOrder must
			// hold exactly the nodes of nodes4table, or unmatched digits stay 0 and entries land
			// on the same index.
			newDigits = re_arrange4newOrder(originalDigits, newOrder,
					nodes4table);
			newIndex = getIndex(newIndexFactor, newDigits);
			newPotentials[newIndex] = condProbsLinear[elt];
		}

		no_ofStates = newNoOfStates;
		indexFactor = newIndexFactor;

		nodes4table = newOrder;
		condProbsLinear = newPotentials;
		// need to readjust if were previously compressed
		if (condProbIsCompressed) { // was originally compressed
			// A permutation keeps the number of non zero values, so the old compressed length is
			// the expected count. The linear copy is then dropped so only the sparse form is kept.
			compressIfNessecary(condProbCompressedIndexVal.length);
			condProbsLinear = null;
		}
	}

	/**
	 * Reorders the NPT from the stored order into the order of the parents
	 * followed by this node, for display.
	 * 
	 * @return the reordered NPT values
	 * @throws CoreBNException
	 */
	protected float[] getReorderForNPTDisplay() throws CoreBNException {
		// The display order is the parents in edge order, then this node last, so own state
		// changes fastest.
		CoreBNNodeList parentsPlusSelf = getParentNodes();
		parentsPlusSelf.add(this);
		float[] newPotentials = new float[condProbsLinear.length];
		int[] originalDigits = new int[nodes4table.size()];
		int[][] list = intialiseStateAndIndexFactorArray(parentsPlusSelf);
		int[] newNoOfStates = list[0];
		int[] newIndexFactor = list[1];

		for (int i = 0, size = originalDigits.length; i < size; i++) {
			originalDigits[i] = 0;
		}
		int oldIndex = 0;
		int[] newDigits;
		int newIndex;
		for (int elt = 0, size = newPotentials.length; elt < size; elt++) {
			originalDigits = incrementDigits(originalDigits, elt - oldIndex,
					nodes4table);
			oldIndex = elt;
			newDigits = re_arrange4newOrder(originalDigits, parentsPlusSelf,
					nodes4table);
			newIndex = getIndex(newIndexFactor, newDigits);
			newPotentials[newIndex] = condProbsLinear[elt];
		}
		return newPotentials;
	}

	/**
	 * Get the digits advanced by the given number of steps.
	 * 
	 * @param currentDigits
	 *            The array of current Digits
	 * @param incrementBy
	 *            The index to move forward by.
	 * @param nodeOrder
	 *            The node order requiring the increments
	 * @return The new row
	 * @throws CoreBNException
	 */
	protected static int[] incrementDigits(int[] currentDigits,
			int incrementBy, CoreBNNodeList nodeOrder) throws CoreBNException {
		if (currentDigits.length != nodeOrder.size()) {
			throw new CoreBNException(
					"The number of nodes required is not equal to the digits in the combination array.");
		}
		int[] newDigits = (int[]) currentDigits.clone();
		for (int i = 0; i < incrementBy; i++) {
			newDigits = _incrementDigits(newDigits, nodeOrder);
		}
		return newDigits;
	}

	/**
	 * used to augment the array of current digits by 1
	 * 
	 * @param currentDigits
	 *            The current digits to augment
	 * @param nodeOrder
	 *            The nodes used to get the state length of each digit
	 * @return The new digits array
	 */
	private static int[] _incrementDigits(int[] currentDigits,
			CoreBNNodeList nodeOrder) {
		// Only call this when not at the last combination. A carry out of the first digit would
		// index position -1.
		int position2change = currentDigits.length - 1;
		boolean complete = true;
		while (complete) {

			int value = currentDigits[position2change] + 1;
			// The rightmost digit changes fastest and carries to the left. For counts [2,3],
			// digits [0,2] become [1,0].
			int states = (nodeOrder.get(position2change)).stateLabels.length;
			if (value >= states) {
				currentDigits[position2change] = 0;
				position2change--;
			} else {
				currentDigits[position2change] = value;
				complete = false;
			}
		}
		return currentDigits;
	}

	/**
	 * Calculate the new indices given the new order
	 * 
	 * @param origDigits
	 *            The old combination indexes
	 * @param newOrder
	 *            The new order of the nodes
	 * @param oldOrder
	 *            The old order of nodes
	 * @return The new indexes array
	 */
	private static int[] re_arrange4newOrder(int[] origDigits,
			CoreBNNodeList newOrder, CoreBNNodeList oldOrder) {
		int[] newDigits = new int[origDigits.length];
		int size = oldOrder.size();
		CoreBNNode oldNode = null;
		CoreBNNode newNode = null;
		for (int i = 0; i < size; i++) {
			oldNode = (CoreBNNode) oldOrder.get(i);
			int nID = oldNode.getNodeID();
			for (int j = 0; j < size; j++) {
				newNode = (CoreBNNode) newOrder.get(j);
				if (newNode.getNodeID() == nID) {
					newDigits[j] = origDigits[i];
					break;
				}
			}
		}
		oldNode = null;
		newNode = null;
		return newDigits;
	}

	protected int getMemoryUsageStats() {
		int size = 0;
		if (!condProbIsCompressed) {
			size += totalNumberOfConditionalProbabilities;
		} else {
			// Each compressed entry counts as two values, an index and a value.
			size += (condProbCompressedIndexVal.length * 2);
		}
		size += no_ofStates.length;
		size += indexFactor.length;
		return size;
	}

	public String toString() {
		return this.altId + "\t\t States = " + this.stateLabels.length;
	}

	public float[] getFullRowMajorNPTReorderedForDisplay()
			throws CoreBNException {
		float[] npt = new float[totalNumberOfConditionalProbabilities];
		try {
			if (this.condProbIsCompressed) {
				for (int i = 0; i < npt.length; i++) {
					float prob = findProb(this.condProbCompressedIndexVal, i);
					// findProb returns -1 for an index not stored, and such entries stay 0.
					if (prob != -1) {
						npt[i] = prob;
					}
				}
				// temporarily restore the linear table for reordering
				condProbsLinear = new float[totalNumberOfConditionalProbabilities];
				for (int i = 0; i < condProbsLinear.length; i++) {
					condProbsLinear[i] = npt[i];
				}
				npt = getReorderForNPTDisplay();
				condProbsLinear = null; // ready for garbage collection
			} else {
				npt = getReorderForNPTDisplay();
			}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		return npt;
	}

	private float findProb(float[][] probs, float target) {
		float prob = -1f;
		for (int i = 0; i < probs.length; i++) {
			float index = probs[i][0];
			if (target == index) {
				prob = probs[i][1];
				break;
			}
		}
		return prob;
	}

	public void uncompile() {
		// Clears compile-time data only; the NPT, labels and original edges are kept.
		moralisedEdges = null;
		baseClique = null;
		evidenceEntered = false;
		hardEvidenceState = -1;
		softEvidenveArray = null;
		cliqueFactor = -1;
		probs = null;
	}

	public void replicateNPTData(CoreBNNode source) throws CoreBNException {
		condProbIsCompressed = source.isCondProbIsCompressed();

		totalNumberOfConditionalProbabilities = source
				.getTotalNumberOfConditionalProbabilities();
		if (condProbIsCompressed)
		{
			float[][] toCopyCom = source.getCondProbCompressedIndexVal();

			// The inner size is taken from the first pair, so a compressed source must hold at
			// least one pair.
			int innerArraySize = toCopyCom[0].length;
			float[][] newCom = new float[toCopyCom.length][innerArraySize];
			for (int i = 0; i < toCopyCom.length; i++)
			{
				float[] inner = toCopyCom[i];
				for (int j = 0; j < inner.length; j++)
				{
					newCom[i][j] = inner[j];
				}
			}

			condProbCompressedIndexVal = newCom;
			condProbsLinear = null;
		}
		else
		{
			float[] toCopyLin = source.getCondProbsLinear();
			float[] newLinear = new float[toCopyLin.length];
			for (int i = 0; i < toCopyLin.length; i++)
			{
				newLinear[i] = toCopyLin[i];
			}
			condProbsLinear = newLinear;
			condProbCompressedIndexVal = null;
		}
		// need to reanalise states
		if (this.getParentNodes().size() != source.getParentNodes().size())
		{
			this.updateNPTSize();
		}

	}

	public float[][] getCondProbCompressedIndexVal() {
		return condProbCompressedIndexVal;
	}

	public boolean isCondProbIsCompressed() {
		return condProbIsCompressed;
	}

	public float[] getCondProbsLinear() {
		return condProbsLinear;
	}

	public int getTotalNumberOfConditionalProbabilities() {
		return totalNumberOfConditionalProbabilities;
	}

	protected boolean isNeedsNPTUpdatingForStateSizes() {
		return needsNPTUpdatingForStateSizes;
	}

	protected void setNeedsNPTUpdatingForStateSizes(
			boolean needsNPTUpdatingForStateSizes) {
		this.needsNPTUpdatingForStateSizes = needsNPTUpdatingForStateSizes;
	}

}
