package uk.co.weltevik.minerva.model.corebn;

import java.io.Serializable;

import uk.co.weltevik.minerva.util.Logger;

/**
 * The BNNode class is used to hold information about a node in a decomposable graph. A node is characterised by a set of variables and
 * an edge list that represents the connection to other nodes.
 */
public final class CoreBNNode implements Serializable, Comparable
{

	public static final String LABELLED_TYPE = "Labelled";

	public static final String DISCRETE_TYPE = "DiscreteReal";

	public static final String INTERVAL_TYPE = "ContinuousInterval";
	
	
	public static final long serialVersionUID = 1L;

	// clique number assigned through set_impJTcliquenumber
	public int impJTclnumber;
	public boolean cliquecontainall = false;
	// the node name
	private String name;

	// the node unique ID
	private int id = -1;

	// an alternative identifier
	private String altId;

	// an array that describes the names of the states for this node
	private String[] stateLabels;

	// a model-wide ID for this node, set through assign_mid
	public int mid = -1;

	// the type of this node: labelled, discrete real or continuous interval
	private String type;

	// maximum probability from the EM algorithm
	public double EMmaxprob = 0;
	
	
	// the fill-in weight for this node - Used only in the initial DAG structuring
	protected int fill_in_weight_Value;

	// original edges of the graph
	private CoreBNEdgeList originalEdges;

	// modified edges list, which consider the moralisation process (connection of all ancestors) plus the fill-in process
	private CoreBNEdgeList moralisedEdges;

	// selectors for the original or the moralised edge list
	protected static final int ORIGINAL = 0;
	protected static final int EDITED = 1;

	// the baseclique that this node belongs to
	private CoreBNClique baseClique = null;

	// has evidence been enterd to this baseclique/node
	private boolean evidenceEntered = false;
	public boolean hasObs = false;
	private int hardEvidenceState = -1;
	private double[] softEvidenveArray = null;

	// clique factor, reset to -1 on uncompile
	protected int cliqueFactor;

	public CoreBNNode()
	{
		id = -1;
		name = "";
		altId = "";
		type = LABELLED_TYPE;
		stateLabels = new String[1];
		stateLabels[0] = "0";
		originalEdges = new CoreBNEdgeList();
	}

	
	public void set_impJTcliquenumber(int n){
		this.impJTclnumber = n;
	}
	
	public CoreBNNode(String name, String altId)
	{
		this();
		this.name = name;
		this.altId = altId;
	}

	/**
	 * @return Returns the altId.
	 */
	public String getAltId()
	{
		return altId;
	}

	/**
	 * Sets the model ID of the node.
	 * @param id
	 */
	public void assign_mid(int id){
		this.mid = id;
	}
	/**
	 * @param altId The altId to set.
	 */
	public void setAltId(String altId)
	{
		this.altId = altId;
	}

	public String[] getStateLabels()
	{
		return stateLabels;
	}

	public void setStateLabels(String[] stateLabels)
	{
		this.stateLabels = stateLabels;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNodeID()
	{
		return id;
	}

	protected CoreBNClique getBaseClique()
	{
		return baseClique;
	}

	protected void setBaseClique(CoreBNClique baseClique)
	{
		this.baseClique = baseClique;
	}

	protected void setEvidenceEntered(boolean evidenceEntered)
	{
		this.evidenceEntered = evidenceEntered;
	}

	/**
	 * Indicate if evidence has been entered to this baseclique.
	 * 
	 */
	public boolean getEvidenceEntered()
	{
		return evidenceEntered;
	}

	/**
	 * @param labels
	 *            The stateLabels to set.
	 * @param resizeCoreNPTs
	 *            whether to resize the NPTs of this node and its children now rather than marking them for a later update.
	 */
	public void initialiseStates(String[] labels, boolean resizeCoreNPTs) throws CoreBNException
	{
		int oldNumberOfStates = stateLabels.length;
		stateLabels = new String[labels.length];

		System.arraycopy(labels, 0, stateLabels, 0, labels.length);

		//now need to update children and it's NPT's
		if (stateLabels.length != oldNumberOfStates)
			if (resizeCoreNPTs)
			{
				updateNPTSize();
				CoreBNNodeList childern = getChildrenNodes();
				childern.updateNPTsSizes(false);
			}
			else
			{
				// delay the update of the node and the children
				setNeedsNPTUpdatingForStateSizes(true);
				CoreBNNodeList childern = getChildrenNodes();
				childern.needNPTSizeUpdating(true);

			}
	}

	/**
	 * @param labelForNewStates
	 *            The stateLabels to add.
	 */
	protected void addSimpleStates(int index, int numberOfNewStates, String[] labelForNewStates) throws CoreBNException
	{
		//check we've got enough labels
		if (labelForNewStates.length != numberOfNewStates)
			throw new CoreBNException("Attempting to add new states in the core.  Incorrect size for state labels.");

		//create a new list of states
		String[] newStateLabels = new String[stateLabels.length + numberOfNewStates];
		//copy beging bit
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);
		//add the new labels
		int numberOfItemsInArray = index;
		for (int i = 0; i < numberOfNewStates; i++)
		{
			newStateLabels[index + i] = labelForNewStates[i];
			numberOfItemsInArray++;
		}

		//copy the rest of the array
		if (numberOfItemsInArray < newStateLabels.length)
			System.arraycopy(stateLabels, index, newStateLabels, numberOfItemsInArray, stateLabels.length - index);

		stateLabels = newStateLabels;
		updateNPTSize();

		//now need to update children and their NPT's
		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	protected void removeSimpleState(int index) throws CoreBNException
	{
		//create a new list of states
		String[] newStateLabels = new String[stateLabels.length - 1];

		//copy the states before index
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);

		//copy rest of array
		System.arraycopy(stateLabels, index + 1, newStateLabels, index, newStateLabels.length - index);
		stateLabels = newStateLabels;
		updateNPTSize();

		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	/**
	 * @param index
	 *            The index of the state to remove.
	 */
	protected void removeState(int index) throws CoreBNException
	{
		//create a new list of states
		String[] newStateLabels = new String[stateLabels.length - 1];

		// Type is matched ignoring case; anything not labelled or discrete real is handled as
		// interval.
		if (type.equalsIgnoreCase(LABELLED_TYPE))
			removeStateFromOrdinalNode(index, newStateLabels);

		else if (type.equalsIgnoreCase(DISCRETE_TYPE))
			setNewStateFromAbsoluteNode(index, newStateLabels);
		else
			//must be INTERVAL_TYPE
			removeStateFromIntervalNode(index, newStateLabels);

		updateNPTSize();

		CoreBNNodeList childern = getChildrenNodes();
		childern.updateNPTsSizes(false);
	}

	private void removeStateFromOrdinalNode(int index, String[] newStateLabels)
	{
		//copy the states before index
		System.arraycopy(stateLabels, 0, newStateLabels, 0, index);

		//copy rest of array
		System.arraycopy(stateLabels, index + 1, newStateLabels, index, newStateLabels.length - index);
		stateLabels = newStateLabels;

	}

	private void setNewStateFromAbsoluteNode(int index, String[] newStateLabels)
	{

		//not sure how to implement this yet so will just set states to array passed in
		stateLabels = newStateLabels;
	}

	private void removeStateFromIntervalNode(int index, String[] newStateLabels)
	{
		//not implemented: just set states to the array passed in
		stateLabels = newStateLabels;

	}

	/**
	 * @param edges
	 *            The edgeList to set.
	 */
	public void intialiseEdges(CoreBNEdgeList edges)
	{
		originalEdges = edges;

	}

	protected int getNumberOfParents() throws CoreBNException
	{
		int count = 0;
		CoreBNEdgeList originalEdges2 = originalEdges;

		final int size = originalEdges2.size();
		CoreBNEdge c = null;
		for (int i = 0;i < size;i++)
		{
			c = originalEdges2.get(i);

			if (c.isIncommingEdge(this))
				count++;
		}
		originalEdges2 = null;
		c = null;

		return count;
	}

	/**
	 * @param origOrEdited
	 *            the list of edges relating to the internal or orginal graph
	 */
	protected CoreBNEdgeList getEdgeList(int origOrEdited)
	{
		if (origOrEdited == ORIGINAL)
			return originalEdges;
		else
			return moralisedEdges;

	}

	protected CoreBNNodeList getMyFamily(int origOrEdited)
	{
		CoreBNNodeList familyList = new CoreBNNodeList();
		CoreBNEdgeList edges2 = null;
		CoreBNEdge e1 = null;
		CoreBNNode n1 = null;
		int thisID = id;

		if (origOrEdited == ORIGINAL)
		{
			edges2 = originalEdges;
			final int size = edges2.size();
			for (int i = 0;i < size;i++)
			{
				e1 = edges2.get(i);
				n1 = e1.getAssociatedNode(thisID);
				familyList.add(n1);

			}
		}
		else
		{
			edges2 = moralisedEdges;
			final int size = edges2.size();
			for (int i = 0;i < size;i++)
			{
				e1 = edges2.get(i);
				n1 = e1.getAssociatedNode(thisID);
				familyList.add(n1);
			}
		}

		edges2 = null;
		e1 = null;
		n1 = null;

		return familyList;
	}

	protected void makeEdgeCopyFromOriginal()
	{
		moralisedEdges = new CoreBNEdgeList();

		CoreBNEdgeList moralisedEdges2 = moralisedEdges;
		CoreBNEdgeList originalEdges2 = originalEdges;

		final int size = originalEdges2.size();
		for (int i = 0;i < size;i++)
			moralisedEdges2.add(originalEdges2.get(i));

		moralisedEdges2 = null;
		originalEdges2 = null;

	}

	protected void addNode2family(CoreBNNode node2add, int origOrEdited)
	{
		if (!doesfamilyContain(node2add, origOrEdited))
		{
			// Undirected edges are added on both nodes: the recursive call on the other node finds
			// this node already in its family, which stops the recursion.
			CoreBNEdge e1 = new CoreBNEdge(node2add, this);
			e1.setUndirected();
			if (origOrEdited == ORIGINAL)
			{
				originalEdges.add(e1);
			}
			else
				moralisedEdges.add(e1);

			node2add.addNode2family(this, origOrEdited); // bi-directionally
		}
	}

	/**
	 * Adds a new incoming edge - if no existing link between nodes exists.
	 * 
	 * @return true if a parent added else false.
	 * 
	 */
	public boolean addParent(CoreBNNode parent)
	{
		// A parent is not added if any edge already joins the two nodes, whichever its direction.
		if (!doesfamilyContain(parent, ORIGINAL))
		{
			CoreBNEdge e1 = new CoreBNEdge(parent, this);
			e1.setDirectionOne2Two();

			originalEdges.add(e1);

			// bi-directionally
			parent.addChild(this);

			return true;
		}

		return false;
	}

	/**
	 * Adds a new outgoing edge - if no existing link between nodes exists.
	 * 
	 * @return return false if no child added due to existing relationship.
	 */
	public boolean addChild(CoreBNNode child)
	{
		if (child == this)
			return false;

		if (!doesfamilyContain(child, ORIGINAL))
		{
			CoreBNEdge e1 = new CoreBNEdge(child, this);
			e1.setDirectionTwo2One();

			originalEdges.add(e1);

			// bi-directionally
			boolean created = child.addParent(this) || child.doesfamilyContain(this, ORIGINAL);

			try
			{
				// A failed resize is ignored here; the edge stays in place.
				child.updateNPTSize();
			}
			catch (CoreBNException e)
			{
			}

			if (created)
				return true;
			// the parent link was not created, so undo the edge added here
			try
			{
				// If the child refused the parent link, the outgoing edge added above is removed
				// so the two sides stay consistent.
				removeNodeFromFamily(child, ORIGINAL);
			}
			catch (CoreBNException e)
			{
				e.printStackTrace(Logger.err());
			}
			return false;
		}

		return false;
	}

	public void setNodeID(int id)
	{
		this.id = id;
	}

	protected void setFillinWeightHeuristic()
	{
		int weightOfEdges = 0; // this is a measure of the total weight associated
		// to all edges of a possible triangulated graph by connecting all adjacent
		// vertices to a node.

		CoreBNNodeList adj = getMyFamily(EDITED);

		// Pairs over the adjacent nodes, each unordered pair once; fewer than two neighbours give
		// a weight of zero.
		int i1, i2, size1 = adj.size() - 1, size2 = size1 + 1;

		// loop around all adjacent nodes
		for (i1 = 0;i1 < size1;i1++)
		{
			CoreBNNode n1 = adj.get(i1);

			for (i2 = i1 + 1;i2 < size2;i2++)
			{
				CoreBNNode n2 = adj.get(i2);

				// if they aren't connected -- add the weight of the edge that would connect them
				if (!n1.doesfamilyContain(n2, EDITED))
					weightOfEdges += n1.getWeight() * n2.getWeight();
			}
		}

		fill_in_weight_Value = weightOfEdges;
		CoreBNNode n1 = null;
		CoreBNNode n2 = null;
		adj = null;
	}

	/**
	 * Gathers the parents of a operating node (i.e. direction of all edges is from parent to current index node)
	 * 
	 * @return the list of parents of this node
	 */
	public CoreBNNodeList getParentNodes()
	{
		CoreBNNodeList nodes = new CoreBNNodeList();
		CoreBNEdge e1 = null;
		CoreBNNode t1 = null;

		CoreBNEdgeList originalEdges2 = originalEdges;

		final int size = originalEdges.size();
		for (int iii = 0;iii < size;iii++)
		{
			e1 = originalEdges2.get(iii);

			t1 = e1.getParentOfNode(getNodeID());

			// The edge returns a node with ID -1 when this node is not the child on that edge, so
			// those entries are skipped.
			if (t1.id != -1)
				nodes.add(t1);
		}

		e1 = null;
		t1 = null;
		originalEdges2 = null;

		return nodes;
	}
	private CoreBNNodeList nodes4table;

	public CoreBNNodeList getNodes4Table()
	{
		nodes4table = new CoreBNNodeList(getParentNodes());
		nodes4table.add(this);

		nodes4table = nodes4table.sortByID();

		return nodes4table;
	}

	/**
	 * Gathers the children of a operating node (i.e. direction of all edges is from index node to child)
	 * 
	 * @return the list of children of this node
	 */
	public CoreBNNodeList getChildrenNodes()
	{
		CoreBNNodeList nodes = new CoreBNNodeList();

		CoreBNEdgeList originalEdges2 = originalEdges;
		CoreBNEdge e1 = null;
		CoreBNNode t1 = null;

		int thisID = id;

		final int size = originalEdges2.size();
		for (int i = 0;i < size;i++)
		{
			e1 = originalEdges2.get(i);

			t1 = e1.getChildOfNode(thisID);

			if (t1.id != -1)
				nodes.add(t1);
		}

		originalEdges2 = null;
		e1 = null;
		t1 = null;
		return nodes;
	}

	protected void makeEdgesUndirected()
	{
		CoreBNEdgeList moralisedEdges2 = moralisedEdges;
		final int size = moralisedEdges2.size();
		for (int i = 0;i < size;i++)
			moralisedEdges2.get(i).setUndirected();

		moralisedEdges2 = null;
	}

	protected boolean doesfamilyContain(CoreBNNode node, int origOrEdited)
	{
		CoreBNNodeList adj1 = getMyFamily(origOrEdited);
		int nodeID = node.getNodeID();

		final int size = adj1.size();

		CoreBNNode n1 = null;
		for (int i = 0;i < size;i++)
		{
			n1 = adj1.get(i);

			if (n1.getNodeID() == nodeID)
			{
				adj1 = null;
				n1 = null;
				return true;
			}
		}

		adj1 = null;
		n1 = null;
		return false;
	}

	/**
	 * Removes the passed-in node from this node's family. Every edge that
	 * connects to that node is also deleted.
	 * 
	 * @param toRemove
	 *            node to be removed
	 * @param origOrEdited
	 *            where to delete this from the node family
	 */
	private void removeNodeFromFamily(CoreBNNode toRemove, int origOrEdited) throws CoreBNException
	{
		boolean toRemoveIsParent = false;

		// Checked before the edges are removed, since parents can no longer be found afterwards.
		if (getParentNodes().contains(toRemove))
			toRemoveIsParent = true;

		CoreBNEdgeList edges2 = null;
		CoreBNEdge e = null;

		int toRemoveID = toRemove.getNodeID();

		if (origOrEdited == ORIGINAL)
		{
			edges2 = originalEdges;
		}
		else
		{
			edges2 = moralisedEdges;
		}

		e = null;
		int man = 0;
		// man stays put after a removal, so the entry that moves into that slot is not skipped;
		// the loop ends on man, not i.
		for (int i = 0;man < edges2.size();i++)
		{
			e = edges2.get(man);
			if (e.hasNode(toRemoveID))
			{
				edges2.remove(e);
				man--;
			}
			man++;
		}

		edges2 = null;
		e = null;

		// Losing a parent changes the shape of the NPT, which is then rebuilt uniform.
		if (toRemoveIsParent && origOrEdited == ORIGINAL)
			updateNPTSize();
	}

	/**
	 * Removed passed-in nodes from each other's family lists.  Any edges connecting these nodes are removed also.
	 * 
	 * @param toRemove1st
	 *            node to be removed from this node's family, and this node from its family
	 */
	protected void removeNodesFromEachOthersFamilies(CoreBNNode toRemove1st, int origOrEdited)
	{
		try
		{
			removeNodeFromFamily(toRemove1st, origOrEdited);
			toRemove1st.removeNodeFromFamily(this, origOrEdited);
		}
		catch (Exception e)
		{
			Logger.out().println("Node " + toRemove1st.getName() + " could not be removed this its connected nodes.");
			e.printStackTrace(Logger.err());
		}

	}

	protected CoreBNNodeList getInducedCluster(int origOrEdited)
	{
		CoreBNNodeList temp = new CoreBNNodeList(getMyFamily(origOrEdited));
		temp.add(this);
		return temp;
	}

	public int getWeight()
	{
		return stateLabels.length;
	}

	/**
	 * Orders nodes by fill-in weight only, so nodes with equal weight compare equal.
	 */
	public int compareTo(Object node2)
	{
		CoreBNNode n2 = (CoreBNNode) node2;

		if (fill_in_weight_Value < n2.fill_in_weight_Value)
		{
			return -1;
		}

		if (fill_in_weight_Value > n2.fill_in_weight_Value)
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Returns the index of a state label, ignoring case.
	 * @param stateLabel
	 * @return the index of the state
	 * @throws CoreBNException if the label is not found
	 */
	protected int getStateIndex(String stateLabel) throws CoreBNException
	{
		int j;
		String[] states = stateLabels;

		final int size = states.length;
		for (j = 0;j < size;j++)
		{
			if (stateLabel.equalsIgnoreCase(states[j]))
			{
				states = null;
				return j;
			}
		}

		states = null;
		throw new CoreBNException("The StateLabel not found the List of states for this node.");
	}

	private int rank;
	private int[] no_ofStates;
	private int[] indexFactor;
	private float[] probs = null;
	private float[] nodemarginal = null;
	private float[] condProbsLinear;

	public void setProbs(float[] probs)
	{
		this.probs = probs;
	}

	public void setMarginal2(float[] probs)
	{
		this.nodemarginal = probs;
	}

	public float[] getMarginal2()
	{
		return this.nodemarginal;
	}

	protected void clearMarginals()
	{
		probs = null;
	}

	/**
	 * Returns the normalised marginal of this node, taken from its base clique.
	 * @return the marginal of this node.
	 * @throws CoreBNException
	 * @throws CoreBNInconsistentEvidenceException
	 */
	public float[] getMarginals() throws CoreBNException, CoreBNInconsistentEvidenceException
	{

		try
		{
			// A node without a base clique leaves probs as it was and goes on to normalise it.
			probs = baseClique.getMarginal(this);
		}
		catch (NullPointerException npe)
		{
			//no marginal available - keep the current probs
			Logger.printThrowableIfDebug(npe);
		}
		normalisePotential();

		return probs;
	}

	protected boolean condProbIsCompressed = false;
	private int totalNumberOfConditionalProbabilities;
	private float[][] condProbCompressedIndexVal;

	/**
	 * True when the NPT must be rebuilt for changed state sizes before it is next used.
	 */
	private boolean needsNPTUpdatingForStateSizes = false;

	/**
	 * Tells whether this node's NPT was ever materialised.
	 */
	public interface NptOwner
	{
		/** True if this node's NPT has never been materialised. */
		boolean nptNeverMaterialised();
	}

	private transient NptOwner nptOwner;

	/**
	 * True when the NPT was skipped because its cell count exceeded Integer.MAX_VALUE
	 * or building it ran out of memory.
	 */
	private boolean nptSkippedAsOversized;

	/**
	 * Per-thread flag: when set, updateNPTSize() only marks the NPT for a later rebuild.
	 */
	private static final java.lang.ThreadLocal<Boolean> DEFER_UNIFORM_NPT =
			java.lang.ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Returns the earlier value so the caller can restore it after a batch of structural edits on
	 * this thread.
	 */
	public static boolean setDeferUniformNptMaterialisation(boolean defer)
	{
		final boolean prev = DEFER_UNIFORM_NPT.get();
		DEFER_UNIFORM_NPT.set(defer);
		return prev;
	}

	/**
	 * Whether the NPT counted as materialised when it was skipped; null when not skipped.
	 */
	private Boolean nptSkipWasUndecided;

	/**
	 * Cells the skipped NPT would have held, or -1 when the skip was caused by running
	 * out of memory.
	 */
	private long nptSkippedCellCount;

	public boolean isNptSkippedAsOversized()
	{
		return nptSkippedAsOversized;
	}

	public double[][] setNPT(double[][] conditionalProbabilities, CoreBNNodeList orderedParents, boolean imitateNewEvidence)
			throws CoreBNException
	{
		materialiseIfDeferred();

		condProbIsCompressed = false;
		condProbCompressedIndexVal = null;

		// normalise each column
		conditionalProbabilities = new CoreBNMethods().normalise2DDoubleArrayByColumn(conditionalProbabilities);

		CoreBNNodeList a = new CoreBNNodeList(orderedParents);
		// rank records the number of parents before this node is appended to the list.
		rank = a.size();
		a.add(this);

		//make all 4 easily accessible tables
		nodes4table = new CoreBNNodeList(a);

		// check the parent sizes in nodes 4 table have the same number as the col_rank
		if (!(a.size() == rank + 1)) throw new CoreBNException("The parent sizes in intialising tables are not the same.");

		int[][] list = intialiseStateAndIndexFactorArray(nodes4table);
		no_ofStates = list[0];
		indexFactor = list[1];

		// convert 2D conditional probabilities to 1D representation
		condProbsLinear = new float[conditionalProbabilities.length * conditionalProbabilities[0].length];
		// Rows of the 2D input are laid out one after another: row j starts at j times the row
		// length.
		float[] condProbsLinear2 = condProbsLinear;

		int condProbCounter = 0;
		int i, j;
		int zeroCounter = 0;
		final int size1 = conditionalProbabilities.length;
		final int size2 = conditionalProbabilities[0].length;
		float tempvalue;
		double[] firstDim;
		for (j = 0;j < size1;j++)
		{
			firstDim = conditionalProbabilities[j];
			for (i = 0;i < size2;i++)
			{
				tempvalue = (float) firstDim[i];
				condProbsLinear2[condProbCounter] = tempvalue;

				if (tempvalue == 0.0f) zeroCounter++;

				condProbCounter++;
			}
		}
		condProbsLinear2 = null;

		// reorder the table to node ID order
		CoreBNNodeList orderedNodes = nodes4table.sortByID();
		// Callers pass parents in any order; the table is stored in node-ID order so
		// getConditionalProbability can index it with ID-ordered digits.
		reorderTable4Nodes(orderedNodes);

		totalNumberOfConditionalProbabilities = condProbCounter;
		if (!(condProbCounter == conditionalProbabilities.length * conditionalProbabilities[0].length)) throw new CoreBNException("The condProbCounter does not recruse through all elements of the original conditionalprobability table.");
		if (!(condProbsLinear.length % stateLabels.length == 0)) throw new CoreBNException("The number of states in the conditionalProbabilityLinear array is not a multiple of the number of states for this node.");

		//see if it is worth storing just non-zeros
		if (zeroCounter != 0 && zeroCounter >= totalNumberOfConditionalProbabilities / 2)
		{
			//build up compressed array once we know how many elements to expect
			compressIfNessecary(condProbCounter - zeroCounter);
			condProbsLinear = null;
			condProbIsCompressed = true;
		}
		else
		{
			//note not compressed
			condProbIsCompressed = false;
		}

		// let the associated clique know the NPT changed
		if (imitateNewEvidence) imitateEvidenceUsingNewNPT();

		//return the column normalised table
		return conditionalProbabilities;
	}

	/**
	 * A method that allows the editting of a single model parent node of this node. An exception is thrown
	 * if the supplied modelParent is invalid.
	 * @param partialNPT the NPT for the parent node and current node. The x-size must be the same as the number of state labels for the model parent. The y-size must be the same as the number of state labels for this node.
	 * @param parentModelNode the argument which must be a member of the node's parent list.
	 * @param imitateNewEvidence should the move be regarded as new evidence in the host cliques
	 * @throws CoreBNException
	 */
	public void setNPTForSingleModelParentNode(double[][] partialNPT, CoreBNNode parentModelNode, boolean imitateNewEvidence) throws CoreBNException
	{
		// The unchecked form is used here so a failed deferred rebuild comes out as
		// IllegalStateException.
		materialiseIfDeferredUnchecked();

		CoreBNNodeList parents = getParentNodes();
		boolean isParent = parents.contains(parentModelNode);
		if (!isParent) throw new CoreBNException("The argument model parent node (" + parentModelNode.getAltId() + ") is not a valid parent of " + this.getAltId());
		// The input has one row per parent state and one column per own state.
		if (partialNPT.length != parentModelNode.getStateLabels().length) throw new CoreBNException("The x size of double[" + partialNPT + "][] does not have the same size as the argument model parent nodes (" + parentModelNode.getAltId() + ") states with size " + parentModelNode.getStateLabels().length);

		int numberOfStates = stateLabels.length;
		if (partialNPT[0].length != numberOfStates) throw new CoreBNException("The y size of double[][" + partialNPT[0].length + "] does not have the same size as the number of states for this (" + this.getAltId() + ") node with " + numberOfStates + " states.");

		//get the number of parent state combinations and build an appropriately sized NPT
		int parentStateCombNumber = 1;
		for (int i = 0;i < parents.size();i++)
		{
			CoreBNNode coreBNNode = parents.get(i);
			parentStateCombNumber *= coreBNNode.getStateLabels().length;
		}
		double[][] actualNPT = new double[parentStateCombNumber][numberOfStates];

		//order the parent list
		CoreBNNodeList orderedNodes = parents.sortByID();

		//which index pos in the parent list does the model parent node come
		int position = -1;
		for (int i = 0;i < orderedNodes.size();i++)
		{
			CoreBNNode coreBNNode = orderedNodes.get(i);
			if (coreBNNode.getAltId().equalsIgnoreCase(parentModelNode.getAltId())) position = i;
		}
		if (position == -1) throw new CoreBNException("Error occured in setNPTForSingleModelParentNode method. The argument not found in parent List.");

		//now find the remaining states
		int remainingParentStateComboNumber = 1;
		// The count of combinations of parents after the chosen one in ID order is how often each
		// row repeats, so the chosen parent's row lines up with its state in the row-major layout.
		if (position < orderedNodes.size() - 1)
		{
			for (int i = position + 1;i < orderedNodes.size();i++)
			{
				CoreBNNode coreBNNode = orderedNodes.get(i);
				remainingParentStateComboNumber *= coreBNNode.getStateLabels().length;
			}
		}

		//cycle throught the NPT arrays and column replicate as required
		boolean actuallNPTCompleted = false;
		int actualColumnNumber = 0;
		// The rows are tiled until the full table is filled. Example: parent with 2 states, one
		// later parent with 3, one earlier with 2: rows repeat as a a a b b b, twice, giving 12
		// columns.
		while (!actuallNPTCompleted)
		{
			//run thru partialNPT
			for (int i = 0;i < partialNPT.length;i++)
			{
				double[] singleColumn = partialNPT[i];
				//cycle thro parental state columns
				for (int j = 0;j < remainingParentStateComboNumber;j++)
				{
					// The same row array is shared by several columns; setNPT reads but copies
					// into floats.
					actualNPT[actualColumnNumber] = singleColumn;
					actualColumnNumber++;
				}
			}
			//check
			if (actualColumnNumber == actualNPT.length) actuallNPTCompleted = true;
		}
		actualNPT = this.setNPT(actualNPT, orderedNodes, imitateNewEvidence);

	}

	/**
	 * Sets a single probability array to this Node. This is only the case
	 * when no parents are present. If parent(s) exist for this Node, and exception is thrown.
	 * @throws CoreBNException
	 */
	public void touchTable(double[] npt) throws CoreBNException
	{
		materialiseIfDeferred();

		npt = new CoreBNMethods().normaliseDoubleArray(npt);

		CoreBNNodeList a = getParentNodes();
		// Only parentless nodes may take a flat table; with parents the table shape would not
		// match.
		if (a.size() != 0) throw new CoreBNException("Attempting to touchTable of node with parent. \n(" + this.getNodeID() + ") : " + this.getAltId() + ": " + this.getName());

		if (npt.length != this.stateLabels.length) throw new CoreBNException("Attempting to touchTable on a node where the new NPT is not the same size as the number of states for the node.\n(" + this.getNodeID() + ") : " + this.getAltId() + ": " + this.getName());

		condProbIsCompressed = false;
		condProbCompressedIndexVal = null;
		condProbsLinear = new float[npt.length];
		int condProbCounter = 0;
		float tempvalue;
		int zeroCounter = 0;
		final int size1 = npt.length;

		for (int j = 0;j < size1;j++)
		{
			tempvalue = (float) npt[j];
			condProbsLinear[condProbCounter] = tempvalue;

			if (tempvalue == 0.0f) zeroCounter++;

			condProbCounter++;
		}

		totalNumberOfConditionalProbabilities = condProbCounter;

		if (!(condProbsLinear.length % stateLabels.length == 0)) throw new CoreBNException("The number of states in the conditionalProbabilityLinear array is not a multiple of the number of states 4 this node.");
	}

	/**
	 * Relies on nodes4table already being set by an earlier setNPT or size update; the data must
	 * already be in that node order.
	 */
	public void setNPT(double[] rowMajorData, boolean imitateNewEvidence) throws CoreBNException
	{
		materialiseIfDeferred();

		//make all 4 easily accessible tables
		final int[][] list = intialiseStateAndIndexFactorArray(nodes4table);
		no_ofStates = list[0];
		indexFactor = list[1];

		// load the floats in
		condProbsLinear = new float[rowMajorData.length];
		float[] condProbsLinear2 = condProbsLinear;
		float temp;
		int zeroCounter = 0;

		final int size = rowMajorData.length;
		for (int i = 0;i < size;i++)
		{
			temp = (float) rowMajorData[i];

			if (temp == 0.0f) zeroCounter++;
			condProbsLinear2[i] = temp;

		}
		totalNumberOfConditionalProbabilities = size;
		if (!(size % stateLabels.length == 0)) throw new CoreBNException("The number of states in the conditionalProbabilityLinear array is not a multiple of the number of states 4 this node.");

		condProbsLinear2 = null;

		// let the associated clique know the NPT changed
		if (imitateNewEvidence) imitateEvidenceUsingNewNPT();
	}

	/**
	 * Gets the host clique to recompute its prob after a NPT
	 * change.
	 *  
	 */
	private void imitateEvidenceUsingNewNPT()
	{
		if (baseClique != null) baseClique.setParticipatingNodeNPTChanged(true);
	}

	/**
	 * Registers the owner that is asked whether this node's NPT was ever materialised.
	 */
	public void setNptOwner(NptOwner owner)
	{
		this.nptOwner = owner;
	}


	/**
	 * Whether the NPT counts as materialised: true when there is no owner, or when the
	 * owner cannot answer.
	 */
	private boolean nptEverMaterialised()
	{
		final NptOwner owner = this.nptOwner;
		if (owner == null)
		{
			// no owner to ask
			return true;
		}
		try
		{
			// An owner that throws is treated as if the NPT was materialised, so a skip is not
			// recorded as undecided.
			return !owner.nptNeverMaterialised();
		}
		catch (final Throwable t)
		{
			Logger.printThrowableIfDebug(t);
			return true;
		}
	}

	/**
	 * Drops the NPT and records that it was skipped as oversized.
	 */
	private void skipOversizedNPT(final long cells, final boolean undecided)
	{
		this.condProbsLinear = null;
		this.totalNumberOfConditionalProbabilities = 0;
		this.condProbIsCompressed = false;
		this.condProbCompressedIndexVal = null;
		this.nptSkippedAsOversized = true;
		this.nptSkipWasUndecided = undecided;
		this.nptSkippedCellCount = cells;
		// no table to rebuild
		this.setNeedsNPTUpdatingForStateSizes(false);
	}

	/**
	 * Rebuilds the NPT for the current states, or only marks it for a later rebuild
	 * when deferral is on for this thread.
	 */
	public void updateNPTSize() throws CoreBNException
	{
		// While deferral is on for this thread, only the flag is set; the rebuild runs on the next
		// read through materialiseIfDeferred or materialiseIfDeferredUnchecked.
		if (DEFER_UNIFORM_NPT.get())
		{
			setNeedsNPTUpdatingForStateSizes(true);
			return;
		}
		updateNPTSizeNow();
	}

	/**
	 * Builds a uniform NPT from the parents' and this node's states. Tables too large
	 * for an array are skipped and the node is flagged.
	 */
	public void updateNPTSizeNow() throws CoreBNException
	{
		// Rebuilds unconditionally; every successful path clears the deferral flag, and a skip
		// also clears it since there is no table to rebuild.
		try {
			long x_states = 1;
			CoreBNNodeList parents = getParentNodes();
			// overflow-safe product: saturate instead of wrapping, so a pathological
			// model can't slip a negative/small count past the guard below
			for (int i = 0; i < parents.size(); i++) {
				CoreBNNode parent = getParentNodes().get(i);
				int nodeStates = parent.getStateLabels().length;
				// Saturating product of parent state counts: once the next multiply would pass
				// Long.MAX_VALUE/2 the count is pinned there instead of wrapping to a negative or
				// small number that could slip under the Integer.MAX_VALUE guard. A parent with
				// zero states makes the product zero.
				x_states = (nodeStates > 0 && x_states > 4611686018427387903L / nodeStates) ? 4611686018427387903L : x_states * nodeStates;
			}

			long y_states = this.getStateLabels().length;
			// Same saturation for parents times own states. Example: parents with 3 and 4 states
			// and 2 own states give 3*4*2 = 24 cells.
			long numberOfValuesLong = (y_states > 0 && x_states > 4611686018427387903L / y_states) ? 4611686018427387903L : x_states * y_states;

			// too many cells for an array: skip the table and flag the node
			if (numberOfValuesLong > Integer.MAX_VALUE)
			{
				// Tables over Integer.MAX_VALUE cells cannot be held in a Java array, so the NPT
				// is dropped and flagged; later reads throw JunctionTreeTooLargeException instead
				// of failing on a null array.
				skipOversizedNPT(numberOfValuesLong, nptEverMaterialised());
				return;
			}

			int numberOfValues = (int) numberOfValuesLong;
			// uniform values
			float[] newNPT = new CoreBNMethods().getUniformArray(numberOfValues);

			//make new nodes4table
			nodes4table = this.getNodes4Table();

			int[][] list = intialiseStateAndIndexFactorArray(nodes4table);
			no_ofStates = list[0];
			indexFactor = list[1];
			condProbsLinear = newNPT;

			totalNumberOfConditionalProbabilities = numberOfValues;

			// the full NPT is built: clear any earlier skip state
			condProbIsCompressed = false;
			condProbCompressedIndexVal = null;
			nptSkippedAsOversized = false;
			nptSkipWasUndecided = null;
			nptSkippedCellCount = 0L;
			setNeedsNPTUpdatingForStateSizes(false);
		} catch (OutOfMemoryError e) {
			// building the table ran out of memory
			skipOversizedNPT(-1L, nptEverMaterialised());
		}
	}

	/**
	 * @param nodes
	 *            - The list of nodes representing the node and parents . Must be sorted by ID.
	 * @return int[][0][] = no_ofStates[] and int[][1][] = indexFactor[]
	 */
	private int[][] intialiseStateAndIndexFactorArray(CoreBNNodeList nodes)
	{
		int[][] list = new int[2][];
		int[] indexFactors = new int[nodes.size()];
		int[] nodeStates = new int[nodes.size()];

		int i = 0;
		int size = nodes.size();

		CoreBNNode p = null;
		CoreBNNode w = null;
		for (int mm = 0;mm < size;mm++)
		{
			p = nodes.get(mm);

			i++;
			// Each entry's factor is the product of the state counts of all later nodes, so the
			// last node varies fastest. Example: states [2,3,4] give factors [12,4,1].
			nodeStates[i - 1] = p.stateLabels.length;

			int f = 1;
			if (i < size + 1)
			{
				int j = 0;
				for (int nn = 0;nn < size;nn++)
				{
					w = nodes.get(nn);

					if (++j > i)
						f = f * w.stateLabels.length;
				}
			}

			indexFactors[i - 1] = f;
		}

		list[0] = nodeStates;
		list[1] = indexFactors;

		p = null;
		w = null;

		return list;
	}

	/**
	 * Compresses the expanded conditional probability array so that it only contains slots for none zero entries. The compressed
	 * array consists of index/value pairs. This is used if a large number of zeros has been discovered in the conditional
	 * probability array. This method expects the condProbsLinear array to be fully populated.
	 */
	private void compressIfNessecary(int nonZeroElements) throws CoreBNException
	{
		//build up condProbCompressedIndexVal array
		condProbCompressedIndexVal = new float[nonZeroElements][2];

		float[][] condProbCompressedIndexVal2 = condProbCompressedIndexVal;
		float[] condProbsLinear2 = condProbsLinear;
		float value;

		int elementCounter = 0;
		final int size = condProbsLinear2.length;
		for (int i = 0;i < size;i++)
		{
			value = condProbsLinear2[i];

			if (value != 0.0f)
			{
				condProbCompressedIndexVal2[elementCounter][0] = i;
				condProbCompressedIndexVal2[elementCounter++][1] = value;
			}
		}

		if (!(elementCounter == nonZeroElements)) throw new CoreBNException("incorrect number of non zero elements stored in the compressed array.");
		condProbCompressedIndexVal2 = null;
		condProbsLinear2 = null;
	}

	/**
	 * Calculates the index to the condProbsLinear array for a particular combination of parent states and a state for this node. The
	 * array digits states are base X, where X depends on the position of the state description. The system follows the pattern seen
	 * when accessing a linearly stored matrix but with X not constant across the axis.
	 * @param index_Factors
	 *            the index factor of each position
	 * @param digits
	 *            the state of each node in the table
	 * @return the linear index
	 */
	private int getIndex(int[] index_Factors, int[] digits)
	{
		// Mixed-radix index: the sum of factor times digit. With factors [12,4,1], digits [1,2,3]
		// give 12+8+3 = 23.
		int r = 0;

		final int size = index_Factors.length;
		for (int i = 0;i < size;i++)
			r += index_Factors[i] * digits[i];

		return r;
	}

	protected float getConditionalProbability(int[] parentValuesPlusMyVal)
	{
		int pc = getIndex(indexFactor, parentValuesPlusMyVal);

		return getConditionalProbabilityAtPosition(pc);
	}

	// mark this node as having no entered evidence
	protected void revertBack4Retraction()
	{
		evidenceEntered = false;
	}

	public String getBeliefsAsString() throws CoreBNException, CoreBNInconsistentEvidenceException
	{
		getMarginals();

		String s = new String("\t" + id + ": " + name + " --" + altId + System.getProperty("line.separator"));

		for (int i = 0;i < stateLabels.length;i++)
		{
			s = s + "\t\t";

			if (stateLabels != null)
				if (stateLabels[i] != null) s = s + stateLabels[i] + " \t";

			s = s + probs[i];

			s = s + System.getProperty("line.separator");
		}
		return s;
	}

	private void normalisePotential() throws CoreBNException, CoreBNInconsistentEvidenceException
	{

		if (stateLabels.length <= 0) return;

		int i;
		double sum = 0.0;

		float[] probs2 = probs;
		final int size = probs2.length;
		for (i = 0;i < size;i++)
			sum += probs2[i];

		// A zero or negative total means the evidence rules out every state.
		if (sum <= 0) //inconsistent evidence!
		{
			CoreBNNodeList cliqueNodes = null;
			if (this.getBaseClique() != null) cliqueNodes = this.getBaseClique().getParticipatingNodes();
			throw new CoreBNInconsistentEvidenceException("Inconsistent evidence in Bayesian network.");
		}
		else
			for (i = 0;i < probs2.length;i++)
				probs2[i] = (float) (probs2[i] / sum);
	}

	/**
	 * Enters hard evidence to this node. An absolute state is specified and evidence is then
	 * entrered for this state.
	 * @param state
	 * @throws CoreBNException
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void enterHardEvidence(int state) throws CoreBNException, CoreBNInconsistentEvidenceException
	{
		if (state >= 0 && state < stateLabels.length)
		{
			//check if that state has zero probability - throw exception if so
			getMarginals();

			// Hard evidence on a state with zero marginal would leave no probability mass.
			if (probs[state] == 0)
			{
				CoreBNNodeList cliqueNodes = null;
				if (this.getBaseClique() != null) cliqueNodes = this.getBaseClique().getParticipatingNodes();
				throw new CoreBNInconsistentEvidenceException("Action Denied - Cannot enter evidence on an already zero state.", this, cliqueNodes);
			}

			//an acceptable non-zero state 
			this.hardEvidenceState = state;
			this.evidenceEntered = true;
			//let the associated clique know that un-compiled evidence is present
			baseClique.setEvidenceEntered(true);
		}
		else
			throw new CoreBNException("state value entered as evidence doesn't exist in this node");
	}

	/**
	 * Clears any previously entered evidence on this node. If the evidence has already been
	 * propagated, then the host clique for this node will be in need of re-compilation. Care
	 * should be taken to set the involved clique to recompile itself. 
	 */
	protected void clearEnteredEvidence()
	{
		this.evidenceEntered = false;
		this.hardEvidenceState = -1;
		this.softEvidenveArray = null;
	}

	/**
	 * Clears evidence entered onto this node that has not yet been propagated, and tells
	 * the base clique that no such evidence is present.
	 */
	public void clearUnpropagatedEvidence()
	{
		this.clearEnteredEvidence();
		//let the associated clique know that no compiled evidence is present
		baseClique.setEvidenceEntered(false);
	}

	/**
	 * Enters soft evidence to this node. A double array is passed in representing the distribution
	 * of states. This array must be the same size as the number of state labels for this node. This
	 * array does not have to add to 1, as long as it is of same size and is non-zero overall.
	 * @param evidence
	 *            the distribution of evidence over the states.
	 */
	protected void enterSoftEvidence(double[] evidence) throws CoreBNException, CoreBNInconsistentEvidenceException
	{
		if (evidence.length != stateLabels.length) throw new CoreBNException("evidence values entered as evidence doesn't match that required for this node");

		getMarginals();
		for (int i = 0;i < evidence.length;i++)
		{
			if (evidence[i] != 0)
			{
				if (probs[i] == 0)
				{
					CoreBNNodeList cliqueNodes = null;
					if (this.getBaseClique() != null) cliqueNodes = this.getBaseClique().getParticipatingNodes();
					throw new CoreBNInconsistentEvidenceException("Action Denied - Cannot enter evidence on an already zero state.", this, cliqueNodes);
				}
			}
		}

		this.softEvidenveArray = evidence;
		this.evidenceEntered = true;
		//let the associated clique know that un-compiled evidence is present
		baseClique.setEvidenceEntered(true);
	}

	protected float getEvidenceAtState(int state)
	{
		// Hard evidence wins over soft; with neither set, soft evidence is read.
		if (hardEvidenceState != -1)
		{
			if (state == hardEvidenceState)
				return 1;
			else
				return 0;
		}
		else
			return (float) softEvidenveArray[state];
	}

	/**
	 * Probabilities are stored either in a compressed format (index / value pair), or a linear storage
	 */
	protected float getConditionalProbabilityAtPosition(int pos)
	{
		materialiseIfDeferredUnchecked();

		if (condProbIsCompressed)
		{
			// The compressed lookup goes by index; positions not stored hold zero.
			return new CoreBNMethods().getValue(condProbCompressedIndexVal, pos);
		}
		else
		{
			// the table was skipped as oversized
			if (condProbsLinear == null && nptSkippedAsOversized)
			{
				throw new JunctionTreeTooLargeException(nptSkippedMessage());
			}
			return condProbsLinear[pos];
		}
	}

	private String nptSkippedMessage()
	{
		final StringBuilder msg = new StringBuilder("Node \"").append(this.getName()).append("\": its probability table is needed but was too large to build");
		if (nptSkippedCellCount > 0)
		{
			msg.append(" (").append(nptSkippedCellCount).append(" cells)");
		}
		msg.append(". Reduce the number of parents, or define the node with an expression so the engine can factorise it into a chain of small tables.");
		return msg.toString();
	}


	/**
	 * Removes the conditional probabilities.
	 */
	protected void _removeConditionalProbabilities()
	{
		condProbCompressedIndexVal = null;
		condProbsLinear = null;
	}

	/**
	 * Reorders the conditional probability table to the specified node order.
	 * @param newOrder
	 *            the nodes of the table in their new order.
	 * @throws CoreBNException
	 */
	protected void reorderTable4Nodes(CoreBNNodeList newOrder) throws CoreBNException
	{
		// rebuild a deferred table first
		materialiseIfDeferred();

		if (condProbIsCompressed)
		{
			//un-compress the probabilities back to a full representation
			condProbsLinear = new float[totalNumberOfConditionalProbabilities];

			//need to fill the array with zeros to start with
			for (int i = 0;i < condProbsLinear.length;i++)
				condProbsLinear[i] = 0;

			//set the non-zero elements in 1d index array
			for (int i = 0;i < condProbCompressedIndexVal.length;i++)
			{
				float[] indexValuePair = condProbCompressedIndexVal[i];
				condProbsLinear[(int) indexValuePair[0]] = indexValuePair[1];
			}

		}
		// fail with a named error if the table has more entries than its nodes allow
		assertTableFitsNodes("reorder");

		// now translate to new order
		float[] newPotentials = new float[condProbsLinear.length];

		// a pointer, recording the digits
		int[] originalDigits = new int[nodes4table.size()];

		// get the corresponding system for the new ordering
		final int[][] list = intialiseStateAndIndexFactorArray(newOrder);
		final int[] newNoOfStates = list[0];
		final int[] newIndexFactor = list[1];

		int i;

		// init nodeProbs digits
		int size = originalDigits.length;
		for (i = 0;i < size;i++)
			originalDigits[i] = 0;

		// index of last convert -- initially the first
		int oldIndex = 0;

		size = newPotentials.length;
		int elt;

		for (elt = 0;elt < size;elt++)
		{
			// Moves the old-order digits forward by the distance since the last element, so the
			// index is decoded without any division.
			originalDigits = incrementDigits(originalDigits, elt - oldIndex, nodes4table);
			oldIndex = elt;

			// Each digit is moved to the slot of the node with the same ID in the new order; both
			// lists must hold the same node IDs or digits stay zero.
			int[] newDigits = re_arrange4newOrder(originalDigits, newOrder, nodes4table);
			int newIndex = getIndex(newIndexFactor, newDigits);

			newPotentials[newIndex] = condProbsLinear[elt];
		}

		no_ofStates = newNoOfStates;
		indexFactor = newIndexFactor;
		nodes4table = newOrder;
		condProbsLinear = newPotentials;

		// The compressed form is rebuilt from the reordered linear table with the same non-zero
		// count, then the linear copy is dropped.
		if (condProbIsCompressed)
		{
			this.compressIfNessecary(condProbCompressedIndexVal.length);
			condProbsLinear = null;
		}

	}

	/**
	 * Produces the con probs linear array in the order of parents followed by self, for display.
	 * @throws CoreBNException
	 */
	protected float[] getReorderForNPTDisplay() throws CoreBNException
	{
		assertTableFitsNodes("display");

		CoreBNNodeList parentsPlusSelf = this.getParentNodes();
		parentsPlusSelf.add(this);

		// now translate to new order
		float[] newPotentials = new float[condProbsLinear.length];

		// a pointer, recording the digits
		int[] originalDigits = new int[nodes4table.size()];

		// get the corresponding system for the new ordering
		final int[][] list = intialiseStateAndIndexFactorArray(parentsPlusSelf);
		final int[] newNoOfStates = list[0];
		final int[] newIndexFactor = list[1];

		int i;

		// init nodeProbs digits
		int size = originalDigits.length;
		for (i = 0;i < size;i++)
			originalDigits[i] = 0;

		// index of last convert -- initially the first
		int oldIndex = 0;

		size = newPotentials.length;
		int elt;
		for (elt = 0;elt < size;elt++)
		{
			originalDigits = incrementDigits(originalDigits, elt - oldIndex, nodes4table);
			oldIndex = elt;

			int[] newDigits = re_arrange4newOrder(originalDigits, parentsPlusSelf, nodes4table);
			int newIndex = getIndex(newIndexFactor, newDigits);

			newPotentials[newIndex] = condProbsLinear[elt];
		}

		return newPotentials;
	}

	/**
	 * Throws a named exception if the NPT has more entries than the state combinations
	 * of the nodes in its table, listing the nodes and their state counts.
	 */
	private void assertTableFitsNodes(final String operation) throws CoreBNException
	{
		if (this.condProbsLinear == null) return;
		long combinations = 1;
		final StringBuilder involved = new StringBuilder();
		for (int i = 0; i < this.nodes4table.size(); i++)
		{
			final CoreBNNode n = this.nodes4table.get(i);
			combinations *= n.stateLabels.length;
			if (i > 0) involved.append(", ");
			involved.append(n.getName()).append(" (").append(n.stateLabels.length).append(")");
		}
		// The combination product is only compared against the table length and is not
		// overflow-guarded.
		if (this.condProbsLinear.length > combinations)
		{
			throw new CoreBNException("Cannot " + operation + " the NPT of node \"" + this.getName()
					+ "\": it has " + this.condProbsLinear.length + " entries, but the "
					+ this.nodes4table.size() + " nodes in its table only have " + combinations
					+ " state combinations between them [" + involved + "]. The NPT was built for a different"
					+ " set of parents than the node has - the same parent appearing twice is the usual cause.");
		}
	}

	/**
	 * Increments a list of digits that represent a non-linear increment pattern.
	 * @param currentDigits
	 *            A array of digits that represent a non-linear increment mechanism. This must encompass values for each node in the
	 *            table as represented by nodeOrder.
	 * @param nodeOrder
	 *            The order and states for each node.
	 * @return the incremented array of digits.
	 * @throws CoreBNException
	 */
	protected int[] incrementDigits(int[] currentDigits, int incrementBy, CoreBNNodeList nodeOrder) throws CoreBNException
	{
		// check the currentDigits are equal to the number of state labels
		if (!(currentDigits.length == nodeOrder.size())) throw new CoreBNException("The number of nodes required is not equal to the digits in the combination array.");

		int[] newDigits = currentDigits.clone();
		int i;

		for (i = 0;i < incrementBy;i++)
		{
			newDigits = _incrementDigits(newDigits, nodeOrder);
		}

		return newDigits;
	}

	private int[] _incrementDigits(int[] currentDigits, CoreBNNodeList nodeOrder) throws CoreBNException
	{
		int position2change = currentDigits.length - 1;
		int i, value, states;
		boolean complete = true;
		while (complete)
		{
			// every digit has wrapped: the table has more entries than combinations
			if (position2change < 0)
			{
				throw new CoreBNException("Ran out of state combinations while walking the NPT of node \""
						+ this.getName() + "\": the table has more entries than the " + currentDigits.length
						+ " nodes in it have combinations. The NPT does not match the node's parents.");
			}
			value = currentDigits[position2change] + 1;
			states = nodeOrder.get(position2change).stateLabels.length;
			// A digit at its node's state count resets to zero and the carry moves one position
			// left.
			if (value >= states)
			{// reset digit
				currentDigits[position2change] = 0;
				// move to next position
				position2change--;
				//we now need to repeat this incrementing thing to account for 
				//zero resetting.  This is addressed when complete = false;
				continue;
			}
			else
			{
				currentDigits[position2change] = value;
				complete = false;
			}
		}
		return currentDigits;
	}

	/**
	 * Reassigns a list of digits relating to states for a set of nodes to a new node order.
	 * @param origDigits
	 *            The current digits
	 * @param newOrder
	 *            A new order of nodes.
	 * @param oldOrder
	 *            The original order of nodes.
	 * @return
	 */
	private int[] re_arrange4newOrder(int[] origDigits, CoreBNNodeList newOrder, CoreBNNodeList oldOrder)
	{
		int[] newDigits = new int[origDigits.length];
		final int size = oldOrder.size();

		CoreBNNode n = null;
		CoreBNNode m = null;
		for (int i = 0;i < size;i++)
		{
			n = oldOrder.get(i);
			int nID = n.getNodeID();

			for (int j = 0;j < size;j++)
			{
				m = newOrder.get(j);
				if (m.getNodeID() == nID)
				{
					newDigits[j] = origDigits[i];
					break;
				}
			}
		}

		n = null;
		m = null;

		return newDigits;
	}

	// an estimate of the size of the conditional probabilities
	protected int getMemoryUsageStats()
	{
		int size = 0;

		if (!condProbIsCompressed)
		{
			size += totalNumberOfConditionalProbabilities;
		}
		else
			//an index/value pair per entry
			size += condProbCompressedIndexVal.length * 2;

		size += no_ofStates.length;
		size += indexFactor.length;

		return size;
	}

	public String toString()
	{
		return altId + "\t\t States = " + stateLabels.length;
	}

	/**
	 * The full NPT ordered as parents followed by this node. Throws if the table was
	 * skipped as oversized.
	 */
	public float[] getFullRowMajorNPTReorderedForDisplay() throws CoreBNException
	{
		materialiseIfDeferred();

		// A skipped table has no linear or compressed form to show.
		if (this.condProbsLinear == null && !this.condProbIsCompressed && this.nptSkippedAsOversized)
		{
			throw new JunctionTreeTooLargeException(this.nptSkippedMessage());
		}

		float[] npt = new float[this.totalNumberOfConditionalProbabilities];
		try
		{
			if (this.condProbIsCompressed)
			{
				// expand the compressed pairs into a full table
				final float[][] pairs = this.condProbCompressedIndexVal;
				for (int i = 0; i < pairs.length; i++)
				{
					final int idx = (int) pairs[i][0];
					if (idx >= 0 && idx < npt.length) npt[idx] = pairs[i][1];
				}
				// The expanded table is placed temporarily in condProbsLinear because the reorder
				// reads from that field, and is removed again afterwards so the node stays
				// compressed.
				this.condProbsLinear = new float[this.totalNumberOfConditionalProbabilities];
				for (int i = 0; i < this.condProbsLinear.length; i++) this.condProbsLinear[i] = npt[i];
				npt = this.getReorderForNPTDisplay();
				this.condProbsLinear = null;
			}
			else
			{
				npt = this.getReorderForNPTDisplay();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(Logger.err());
		}
		return npt;
	}

	private float findProb(float[][] probs, float target)
	{
		float prob = -1;
		for (int i = 0;i < probs.length;i++)
		{
			float index = probs[i][0];
			// Indexes are stored as floats, so the match is exact for whole numbers; -1 means no
			// stored entry.
			if (target == index)
			{
				prob = probs[i][1];
				break;
			}
		}
		return prob;
	}

	/**
	 * Nulls all structures associated with the junction tree. That way,
	 * a compile will not attempt to reuse any associated structures 
	 * from the previous compile. It does not null parental,child and 
	 * conditional table information.
	 */
	public void uncompile()
	{
		moralisedEdges = null;
		baseClique = null;
		evidenceEntered = false;
		hardEvidenceState = -1;
		softEvidenveArray = null;

		// -1 marks the clique factor as not assigned until the next compile.
		cliqueFactor = -1;
		probs = null;
	}

	/**
	 * Copies the conditional probability data of the source node, compressed or linear. An additional call to
	 * updateNPTSize is made if the number of parents does not match that of the source node.
	 * @throws CoreBNException 
	 */
	public void replicateNPTData(CoreBNNode source) throws CoreBNException
	{
		source.materialiseIfDeferred();
		
		this.condProbIsCompressed = source.isCondProbIsCompressed();
		this.totalNumberOfConditionalProbabilities = source.getTotalNumberOfConditionalProbabilities();

		if (condProbIsCompressed)
		{
			float[][] toCopyCom = source.getCondProbCompressedIndexVal();
			// Every pair row has the same length as the first, so an empty compressed table would
			// fail here.
			final int innerArraySize = toCopyCom[0].length;

			//create a new array to put stuff in
			float[][] newCom = new float[toCopyCom.length][innerArraySize];

			//copy from toCopy
			for (int i = 0;i < toCopyCom.length;i++)
			{
				float[] inner = toCopyCom[i];
				for (int j = 0;j < inner.length;j++)
				{
					newCom[i][j] = inner[j];
				}
			}
			this.condProbCompressedIndexVal = newCom;
			//tidy
			this.condProbsLinear = null;
		}
		else
		{
			float[] toCopyLin = source.getCondProbsLinear();
			//create a new array to put stuff in
			float[] newLinear = new float[toCopyLin.length];

			//copy from toCopy
			for (int i = 0;i < toCopyLin.length;i++)
			{
				newLinear[i] = toCopyLin[i];
			}
			this.condProbsLinear = newLinear;
			//tidy
			this.condProbCompressedIndexVal = null;
		}

		//see if we need to update NPT
		if (this.getParentNodes().size() != source.getParentNodes().size())
		{
			this.updateNPTSize();
		}
	}

	public float[][] getCondProbCompressedIndexVal()
	{
		materialiseIfDeferredUnchecked();
		return condProbCompressedIndexVal;
	}

	public boolean isCondProbIsCompressed()
	{
		return condProbIsCompressed;
	}

	/**
	 * The linear CPT, rebuilding a deferred table first. null when the table is
	 * compressed or was skipped.
	 */
	public float[] getCondProbsLinear()
	{
		materialiseIfDeferredUnchecked();
		return condProbsLinear;
	}

	/**
	 * Returns the row-major NPT in storage order, expanding a compressed table without
	 * replacing it. null if none is available.
	 */
	public float[] getFullRowMajorNPTStorageOrder()
	{
		materialiseIfDeferredUnchecked();
		if (condProbsLinear != null)
		{
			return condProbsLinear;
		}

		if (condProbIsCompressed && condProbCompressedIndexVal != null)
		{
			float[] npt = new float[totalNumberOfConditionalProbabilities];
			for (int i = 0; i < npt.length; i++)
			{
				final float prob = findProb(condProbCompressedIndexVal, i);
				if (prob != -1) npt[i] = prob;
			}
			return npt;
		}
		return null;
	}

	public int getTotalNumberOfConditionalProbabilities()
	{
		materialiseIfDeferredUnchecked();
		return totalNumberOfConditionalProbabilities;
	}

	/**
	 * Rebuilds the NPT if its rebuild was deferred.
	 */
	private void materialiseIfDeferred() throws CoreBNException
	{
		// Checked flag form: a failed rebuild comes out as CoreBNException to the caller.
		if (needsNPTUpdatingForStateSizes)
		{
			updateNPTSizeNow();
		}
	}

	private void materialiseIfDeferredUnchecked()
	{
		if (needsNPTUpdatingForStateSizes)
		{
			try
			{
				// updateNPTSizeNow clears the deferral flag
				updateNPTSizeNow();
			}
			catch (final CoreBNException e)
			{
				throw new IllegalStateException("deferred NPT could not be rebuilt for node " + this.getNodeID(), e);
			}
		}
	}

	/**
	 * Whether the NPT still needs rebuilding for changed state sizes.
	 * @return
	 */
	protected boolean isNeedsNPTUpdatingForStateSizes()
	{
		return needsNPTUpdatingForStateSizes;
	}

	/**
	 * Marks whether the NPT of this node needs rebuilding for changed state sizes before it is next used.
	 * @param needsNPTUpdatingForStateSizes 
	 */
	protected void setNeedsNPTUpdatingForStateSizes(boolean needsNPTUpdatingForStateSizes)
	{
		this.needsNPTUpdatingForStateSizes = needsNPTUpdatingForStateSizes;
	}
}
