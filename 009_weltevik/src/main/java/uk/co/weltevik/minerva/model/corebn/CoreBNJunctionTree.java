package uk.co.weltevik.minerva.model.corebn;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.util.AF;
import uk.co.weltevik.minerva.model.corebn.util.Graph;
import uk.co.weltevik.minerva.util.EM.EMCal;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.Combinations;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;

/**
 * The JunctionTree class holds the CoreBNCliqueList and CoreBNSepsetList and is
 * responsible for building and managing these structures to be consistent and
 * correct.
 * 
 */
public final class CoreBNJunctionTree implements Serializable, Cloneable {

	public static final long serialVersionUID = 1L;
	private CoreBNCliqueList cliqueList;
	private CoreBNSepsetList sepsetList;
	private CoreBN bbn;
    private int[][] adjmatrix = null;

	public List<ArrayList> emnptnames = new ArrayList<ArrayList>();
	public List<ArrayList> emdscnames = new ArrayList<ArrayList>();

	/**
	 * Counts the cliques add_allimpCliques appended. set_allimpSepsets uses it to find where they
	 * begin.
	 */
	public int impCliquesize = 0;
	public int impSepsetsize = 0;
	/**
	 * These are static, so they are shared by every junction tree in the process, and nothing in
	 * this class sets impJTset back to false.
	 */
	public static int impEMdscCliqueStartPoint = 0;
	public static boolean impJTset = false;

	public boolean outOfMemory = false;

    // Clique edge pairs "a_b" collected by do_BFS().
    public ArrayList adjpair = new ArrayList();

	public CoreBNCliqueList getCoreBNCliqueList() {
		return cliqueList;
	}

	public CoreBNSepsetList getCoreBNSepsetList() {
		return sepsetList;
	}

	/**
	 * Creates a new instance of Jtree based on a inputted CoreBN. The Junction
	 * tree is compiled and repropagated so that the CoreBN has correct beliefs
	 * that can be shown on the GUI
	 * 
	 * @param originalNodetree
	 *            The CoreBN whose Junction tree this is
	 */
	protected CoreBNJunctionTree(CoreBN originalNodetree)
			throws CoreBNException, CoreBNInconsistentEvidenceException {

		bbn = originalNodetree; // directly link with the input BN
		compile();
	}

	/**
	 * Compiles the JunctionTree of the Bayesian Network. This involves
	 * moralising, triangulating, build a JoinTree optimally, assigning nodes to
	 * the cliques, building NPT tables and passing the messages through the
	 * tree.
	 */
	protected void compile() throws CoreBNException,
			CoreBNInconsistentEvidenceException {

		// don't want to do this when there are no nodes at all!
		if ((bbn.getNodeList().size() == 0) || outOfMemory) {
			return;
		}

		// The working edge copy lets moralising and triangulation add undirected edges without
		// touching the network's own edges. The steps below depend on each other's output and must
		// run in this order.
		bbn.makeEditedCopy(); // create a copy of the original edge list so that
								// edited version can be used for junction tree
		moralise();
		triangulate();

		buildOptimalJoinTree();

		setupNeighbouringCliques();

		assignBaseCliquesToAllNodes();

		buildNPTs4AllCliquesAndSepsets();

		startMessagePassing();
	}

	/**
	 * implements the factorization of a large clique into smaller ones
	 * 
	 * @throws CoreBNException
	 */

	protected void factorize() throws CoreBNException,
			CoreBNInconsistentEvidenceException {
		// add the smaller combinations of cliques into the original clique
		// list for those cliques with more than 3 nodes
		CoreBNCliqueList cliques = cliqueList;

		CoreBNNodeList currentCliqueNodeList = null;
		CoreBNNodeList newCliqueNodeList = null;

		int k = 3;// select three nodes each time.
		String idString;
		int nodeId;
		CoreBNClique clique;
		CoreBNNode node;

		for (int i = 0; i < cliques.size(); i++) {
			clique = (CoreBNClique) cliques.get(i);
			int cliqueMembers = clique.participatingNodes.size();
			// Only cliques with more than 3 nodes are split. The 3-node cliques appended inside
			// this loop are reached again by i but are never split again. For example, a 5-node
			// clique adds C(5,3) = 10 new cliques.
			if (cliqueMembers > 3) // to do the factorization.
			{
				currentCliqueNodeList = new CoreBNNodeList();
				for (int index2 = 0; index2 < cliqueMembers; index2++) {
					node = (CoreBNNode) clique.participatingNodes.get(index2);
					currentCliqueNodeList.add(node);
				}

				// find all the possible combination.
				int[] nodeIDs = CoreBNNode
						.getIDsOfNodeList(clique.participatingNodes);
				List<String> idList = new ArrayList<String>();
				for (int index = 0; index < nodeIDs.length; index++) {
					// Node ids go through strings for Combinations and are parsed back below.
					// Nodes are then found again by id within the same clique.
					idString = Integer.toString(nodeIDs[index]);
					idList.add(idString);
				}
				Combinations combi = new Combinations<String>(idList);
				List combinationNodeIds = combi.getCombinations(k);
				List nodesInCombinationSet;

				// create the smaller cliques
				int numberCombinations = combinationNodeIds.size();
				for (int index = 0; index < numberCombinations; index++) {
					nodesInCombinationSet = (List) combinationNodeIds
							.get(index);
					newCliqueNodeList = new CoreBNNodeList();
					for (int index2 = 0; index2 < nodesInCombinationSet.size(); index2++) {
						nodeId = Integer.parseInt((String) nodesInCombinationSet
								.get(index2));
						for (int index1 = 0; index1 < clique.participatingNodes
								.size(); index1++) {
							node = (CoreBNNode) clique.participatingNodes
									.get(index1);
							if (nodeId == node.getNodeID()) {
								newCliqueNodeList.add(node);
							}
						}
					}
					cliques.add(new CoreBNClique(newCliqueNodeList));
				}
			}
		}

		// to select the subsets of Cliques for modified cliquelist.
		CoreBNCliqueList cliqueListTemp = new CoreBNCliqueList();
		for (int j = 0; j < cliques.size(); j++) {
			clique = (CoreBNClique) cliques.get(j);
			int cliqueMembers = clique.participatingNodes.size();
			// Only cliques of exactly 3 nodes survive. Split cliques are replaced by their 3-node
			// subsets, and cliques of 1 or 2 nodes are dropped.
			if (cliqueMembers < 4 && cliqueMembers > 2) {
				newCliqueNodeList = new CoreBNNodeList();
				for (int index2 = 0; index2 < cliqueMembers; index2++) {
					node = (CoreBNNode) clique.participatingNodes.get(index2);
					newCliqueNodeList.add(node);
				}
				cliqueListTemp.add(new CoreBNClique(newCliqueNodeList));
			}
		}

		cliqueList = null;
		cliqueList = cliqueListTemp;
		cliqueListTemp = null;

		sortCliqueList2();
	}

	protected void sortCliqueList2() {

		CoreBNCliqueList cliques = cliqueList;

		CoreBNCliqueList cliqueCopy = cliqueList;

		CoreBNCliqueList result = new CoreBNCliqueList();

		CoreBNClique c1 = null;
		CoreBNClique c1subc2 = null;
		CoreBNClique c1subc3 = null;

		CoreBNClique c2 = null;
		CoreBNClique c3 = null;

		boolean c1InList3 = false;

		// isSubsetOf is used as returning c1 when c1 lies within the other clique, and a clique
		// flagged duffCliqueNotUsed when no containment holds. c1 is added only if it is not
		// already inside a clique in result.
		for (int i = 0; i < cliques.size(); i++) {
			c1 = (CoreBNClique) cliqueCopy.get(i);
			// c1InList3 is reset per c1 only. Once c1 is found in result, it is not added again
			// for later c2 values.
			c1InList3 = false;

			// The last clique has no later cliques to compare against, so it is checked against
			// result alone.
			if (i == cliques.size() - 1)// last element
			{
				// we want to add it if it's not already in result
				if (!result.isEmpty()) // loop through result and see if c1 is a
										// subset of each element
					for (int k = 0; k < result.size(); k++) {
						c3 = (CoreBNClique) result.get(k);
						c1subc3 = c1.isSubsetOf(c3);
						if (c1subc3 == c1) // see if c1 is a subset of each
											// element
							c1InList3 = true;
					}
				// if not it's ok to add
				if (!c1InList3)
					result.add(c1);
			}

			for (int j = i + 1; j < cliqueCopy.size(); j++) {
				c2 = (CoreBNClique) cliqueCopy.get(j);
				c1subc2 = c1.isSubsetOf(c2);

				if (c1subc2 == c1) {
					// c1 is a proper subset of c2, so it could be contained in
					// lots of other unmarked cliques too
					// we want to add it if it's not already in result
					if (!result.isEmpty()) // loop through result and see if c1
											// is a subset of each element
						for (int k = 0; k < result.size(); k++) {

							c3 = (CoreBNClique) result.get(k);
							c1subc3 = c1.isSubsetOf(c3);
							if (c1subc3 == c1) // see if c1 is a subset of each
												// element
								c1InList3 = true;
						}
					// if not it's ok to add
					if (!c1InList3)
						result.add(c1);
				} else if (c1subc2.duffCliqueNotUsed) {
					// we want to add it if it's not already in result
					if (!result.isEmpty()) // loop through result and see if c1
											// is a subset of each element
						for (int k = 0; k < result.size(); k++) {

							c3 = (CoreBNClique) result.get(k);
							c1subc3 = c1.isSubsetOf(c3);

							if (c1subc3 == c1) // see if c1 is a subset of each
												// element
								c1InList3 = true;
						}
					// if not it's ok to add
					if (!c1InList3)
						result.add(c1);
				}
			}
		}

		cliqueList = null;
		cliqueList = result;

		result = null;
		cliqueCopy = null;
		cliques = null;

		c1 = null;
		c2 = null;
		c3 = null;

		c1subc2 = null;
		c1subc3 = null;

	}

	/**
	 * Routine for printing the cliquesList
	 */
	protected void printCliqueList() {

		CoreBNClique clique;

		for (int i = 0; i < cliqueList.size(); i++) {
			clique = (CoreBNClique) cliqueList.get(i);
			printClique(clique);
		}

		Environment.out().println("\n     end cliquelist \n");
	}

	/**
	 * Routine for printing a single clique
	 */
	protected void printClique(CoreBNClique clique) {

		if (!clique.duffCliqueNotUsed) {
			int[] nodeIDs = CoreBNNode
					.getIDsOfNodeList(clique.participatingNodes);

			Environment.out().println("Cluster " + clique.getCliqueId());

			for (int index = 0; index < nodeIDs.length; index++) {
				String idString = Integer.toString(nodeIDs[index]);
				Environment.out().println("     node id " + idString);
			}
		}
	}

	/**
	 * Reinitilise all the cliques and sepsets
	 * 
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void reInitilise() throws CoreBNException,
			CoreBNInconsistentEvidenceException {

		if (bbn.getNodeList().size() == 0) {
			return;
		}

		buildNPTs4AllCliquesAndSepsets();
	}

	/**
	 * Moralises the given graph by adding edges into the undirected graph
	 */
	protected void moralise() {

		CoreBNNode targetNode;

		CoreBN network = bbn;

		CoreBNNodeList nodeList = network.getNodeList();

		int sizeOfNodeList = nodeList.size();

		CoreBNNodeList parentList;
		CoreBNNode n1;
		CoreBNNode n2;

		for (int mm = 0; mm < sizeOfNodeList; mm++) // iterate through every
													// CoreBNNode
		{

			targetNode = (CoreBNNode) nodeList.get(mm);

			parentList = targetNode.getParentNodes();

			int parentListSize = parentList.size();

			// marry every pair of parents of the target node
			for (int j = 0; j < parentListSize - 1; j++) {
				n1 = network.getNodeWithID(parentList.get(j).getNodeID());

				for (int k = j + 1; k < parentListSize; k++) {
					n2 = network.getNodeWithID(parentList.get(k).getNodeID());

					if (!n1.equals(n2)) {
						if (!n1.doesfamilyContain(n2, 1))
							n1.addNode2family(n2, 1);
					}
				}
			}

		}

		targetNode = null;
		parentList = null;
		network = null;
		nodeList = null;
	}

	/**
	 * Triangulates the moralised graph and builds one clique per node removed
	 * from the graph.
	 */
	protected void triangulate() {

		CoreBNEdge tempEdge = null;

		bbn.setAllNodesAfterRemovedByTriangulation(new CoreBNNodeList());
		cliqueList = new CoreBNCliqueList();
		CoreBNCliqueList cliques = cliqueList;
		CoreBNEdgeList edges2add = null;
		CoreBNNode targetNode;
		CoreBN network = bbn;
		// One clique is recorded and one node removed per pass, so the loop runs exactly once per
		// node.
		int counter = network.getNodeList().size();
		CoreBNNodeList adjacents = null;
		CoreBNNode adj1;
		CoreBNNode adj2;

		targetNode = network.get1stNodetoTriangulateOn();

		while (counter > 0) {

			// The clique is taken before fill-in edges are added. The added edges then make the
			// node's neighbours a complete set, so the cluster stays consistent once the node is
			// gone.
			cliques.add(new CoreBNClique(targetNode.getInducedCluster(1)));

			edges2add = new CoreBNEdgeList();

			adjacents = targetNode.getMyFamily(1);

			int size1 = adjacents.size() - 1;
			int size2 = adjacents.size();

			// connect every pair of neighbours not yet connected
			for (int i = 0; i < size1; i++) {
				adj1 = network.getNodeWithID(((CoreBNNode) adjacents.get(i))
						.getNodeID());
				int adj1ID = adj1.getNodeID();

				for (int j = i + 1; j < size2; j++) {
					adj2 = network.getNodeWithID(((CoreBNNode) adjacents.get(j))
							.getNodeID());
					if (adj1ID != adj2.getNodeID())
						if (!adj1.doesfamilyContain(adj2, 1)) {
							tempEdge = new CoreBNEdge(adj1, adj2);
							edges2add.add(tempEdge);
							network.addUndirectedEdgeBetween(adj1, adj2, 1);
						}
				}
			}

			network.removeNode4Triangulation(targetNode);

			counter--;

			// The next node is only looked up while nodes remain, since none are left after the
			// last removal.
			if (counter != 0) {
				targetNode = bbn.get1stNodetoTriangulateOn();
			}
		}

		// Triangulation removes nodes from the node list, so they must be restored before any
		// later step reads it.
		network.moveAllNodesBack2NodeListAfterTriangulation();

		cliques = null;
		targetNode = null;
		tempEdge = null;
		edges2add = null;
		network = null;
		adjacents = null;
	}

	/**
	 * Takes all the cliques of the triangulated graph and build an optimal
	 * JoinTree that in terms of cardinal space sizes of CPTs for the nodes in
	 * each clique. It is optimal in the sense that only the differences between
	 * adjacent cliques is needed when the messages are being passed.
	 * 
	 * @throws CoreBNException
	 */
	protected void buildOptimalJoinTree() throws CoreBNException {

		sortCliqueList();

		CoreBNCliqueList clqlst = cliqueList;

		if (Model.EM_ON && EMCal.impJT_ON) {
			this.init_allchildrenparentnames();
			// add_allimpCliques appends to the same list object it is given, so cliqueList itself
			// grows and n below includes the added cliques.
			clqlst = this.add_allimpCliques(clqlst, this.emnptnames);

			// set the position first
			impEMdscCliqueStartPoint = clqlst.size();
			if (!Model.emdscnames.isEmpty()) {
				emdscnames = Model.emdscnames;
			}
			if (!emdscnames.isEmpty()) {
				clqlst = this.add_allimpCliques(clqlst, emdscnames);// add to
																	// the end.
			}
			this.set_impcliquetonode();
			impJTset = true;
		}

		// build a sepset for each pair-wise combination of cliques, sort
		// them and build the join tree from that order

		int n = cliqueList.size();
		CoreBNSepsetList tempSepset = new CoreBNSepsetList();

		for (int i = 0; i < n - 1; i++) {
			CoreBNClique c1 = (CoreBNClique) cliqueList.get(i);

			for (int j = i + 1; j < n; j++) {
				CoreBNClique c2 = (CoreBNClique) cliqueList.get(j);

				if (!c1.equals(c2)) // check not equal - probably won't be
									// equal anyway.
					tempSepset.add(new CoreBNSepset(c1, c2));
			}
		}

		// Every pair of distinct cliques must give one sepset. For example, 5 cliques need 5*4/2 =
		// 10. A pair of equal cliques is skipped above and makes this throw.
		if (tempSepset.size() != (n * (n - 1)) / 2)
			throw new CoreBNException(
					"Not all sepsets have been created when building optimal Join Tree");

		tempSepset = CoreBNSepsetList.sort(tempSepset);

		if (impJTset) {
			// These sepsets are appended after the sort, so buildActualJoinTree considers them
			// only after every pairwise sepset.
			this.set_allimpSepsets(clqlst, tempSepset);// add all sepsets
														// between imp clqs and
														// others.
		}

		this.buildActualJoinTree(tempSepset);

		tempSepset = null;

		CoreBNClique c1 = null;
		CoreBNClique c2 = null;
		clqlst = null;
	}

	private void init_allchildrenparentnames() {
		CoreBNNodeList nlst = bbn.getNodeList();
		for (int i = 0; i < nlst.size(); i++) {
			ArrayList<String> lst = new ArrayList<String>();
			CoreBNNode node = nlst.get(i);
			lst.add(node.getAltId());
			int ppnum = node.getParentNodes().size();
			if (ppnum != 0) {
				// Each list holds the node's alt id first, then its parents' alt ids. Nodes
				// without parents get no list.
				for (int j = 0; j < ppnum; j++) {
					lst.add(node.getParentNodes().get(j).getAltId());
				}
				emnptnames.add(lst);
			}
		}
	}

	/**
	 * Taking the sepsets in the order listed this creates a connected set of
	 * cliques (i.e. joined together to form a tree) iff each interconnecting
	 * sepset has a common intersect. Nested sepsets are disregarded
	 * 
	 * @param allSepsets
	 */

	private void buildActualJoinTree(CoreBNSepsetList allSepsets) {

		sepsetList = new CoreBNSepsetList();

		int counter = 0;
		// getting shortcuts to the lists
		CoreBNCliqueList cliques = cliqueList;
		CoreBNSepsetList sepsets = sepsetList;
		int size = allSepsets.size();
		CoreBNSepset sx = null;
		CoreBNClique x1 = null;
		CoreBNClique x2 = null;

		// Sepsets are taken in sorted order, and one is kept only when it shares nodes and joins
		// two separate forests, which prevents cycles. Sepsets with no shared nodes are never
		// used, so the result may stay split into several forests.
		for (int i = 0; i < size; i++) {
			sx = (CoreBNSepset) allSepsets.get(i);

			if (sx.getIntersects().size() != 0) {

				x1 = sx.getClique1();
				x2 = sx.getClique2();

				if (!x1.areWeInSameForest(x2)) {

					x1.addCliqueToMyForestAndViseVersa(x2, cliques);
					sepsets.add(sx);
					counter++;
				}

				// quick exit at early stage if we have no more to add
				// i.e. a minimum connected set requires n-1 links
				if (counter == (cliques.size() - 1))
					break;
			}
		}
		cliques = null;
		sepsets = null;
		sx = null;
		x1 = null;
		x2 = null;
	}

	/**
	 * Removes from the CliqueList every clique that is a subset of another
	 * clique in the list.
	 */

	protected void sortCliqueList() {

		CoreBNClique c1, c2, ret;
		CoreBNCliqueList cliques = cliqueList;

		ret = null;

		for (int i = 0; i < cliques.size() - 1; i++) {
			c1 = (CoreBNClique) cliques.get(i);

			for (int j = i + 1; j < cliques.size(); j++) {
				c2 = (CoreBNClique) cliques.get(j);

				// Whichever clique isSubsetOf reports as contained is removed, whether it is c1 or
				// c2.
				ret = c1.isSubsetOf(c2);

				if (!ret.getDuffCliqueNotUsed()) {
					// this clique is dominated by an existing clique
					cliques.remove(ret);
					// Removing shifts later cliques left. If c1 was removed, i is stepped back so
					// the clique that moved into slot i is compared again; otherwise j is stepped
					// back to reach the clique that moved into slot j. The loop bounds read size()
					// every pass because the list shrinks.
					if (ret == c1) {
						i--;
						break;
					}
					j--;
				}
			}
		}

		cliques = null;

		c1 = null;
		c2 = null;
		ret = null;
	}

	/**
	 * Adds each node into the appropriate clique and ensures that each node has
	 * as many parent nodes contained in the clique for this family to be
	 * present. It does this by selecting the clique with the lowest clique
	 * weight for each node.
	 * 
	 * @throws CoreBNException
	 */

	protected void assignBaseCliquesToAllNodes() throws CoreBNException {

		CoreBN network = bbn;

		CoreBNNodeList nodes = network.getNodeList();

		CoreBNCliqueList cliques = cliqueList;

		CoreBNNode nt;
		CoreBNClique cl;
		CoreBNClique baseClique;

		int size2 = cliques.size();
		int size1 = nodes.size();

		nt = null;
		cl = null;
		baseClique = null;

		for (int i = 0; i < size1; i++) {
			nt = (CoreBNNode) nodes.get(i);

			baseClique = null;

			for (int j = 0; j < size2; j++) {
				cl = (CoreBNClique) cliques.get(j);

				// Among suitable cliques, the lowest cluster weight wins. On a tie the first one
				// found is kept.
				if (cl.isThisAGoodBaseCliqueFor(nt)) {

					if (baseClique != null) {
						if (cl.getClusterWeight() < baseClique
								.getClusterWeight()) {
							baseClique = cl;
						}
					} else {
						baseClique = cl;
					}
				}
			}

			nt.setBaseClique(baseClique);

			// Every node needs a base clique for its NPT to be multiplied in, so compiling stops
			// here if none fits.
			if (nt.getBaseClique() == null) {
				Environment.out().println(
						"Problem === node " + nt.getName() + ", Parents="
								+ nt.getParentNodes());
				throw new CoreBNNodeNotFoundException(
						"A CoreBNNode has not been assigned a base CoreBNClique Group "
								+ "= problem at JTree Class method assignBaseCliquesToAllNodes()");
			}
		}

		network = null;
		nodes = null;
		cliques = null;
		nt = null;
		cl = null;
		baseClique = null;
	}

	/**
	 * For each CoreBNClique sets up its neighbouring cliques. If any of the
	 * CoreBNSepset connections attached to the CoreBNClique contain that
	 * CoreBNSepset, then that other CoreBNClique is added to the list.
	 */

	private void setupNeighbouringCliques() {

		CoreBNCliqueList cliques = cliqueList;
		CoreBNSepsetList sepsets = sepsetList;
		int size = cliques.size();

		for (int i = 0; i < size; i++) {
			((CoreBNClique) cliques.get(i)).setupMyNeighbouringCliques(sepsets);
		}

		sepsets = null;
		cliques = null;
	}

	/**
	 * Unsets the messageFlag for each CoreBNClique in the CliqueList. The flag
	 * says that every node of it has been thoroughly visited in the present
	 * message passing sequence.
	 */

	private void unmarkAllMessageFlagsOfCliques() {

		CoreBNCliqueList cliques = cliqueList;
		int size = cliques.size();
		CoreBNClique cl = null;

		for (int i = 0; i < size; i++) {
			cl = (CoreBNClique) cliques.get(i);
			cl.setMessageFlag(false);
		}
		cliques = null;
		cl = null;
	}

	/**
	 * Starts the message passing on each clique and recurses throughout he
	 * whole graph when message passing occurs. It then resets these clique flag
	 * so that if reentered message passing takes place. When memory runs out a
	 * message is shown and the application exits.
	 * 
	 * @throws CoreBNInconsistentEvidenceException
	 */

	private void startMessagePassing()
			throws CoreBNInconsistentEvidenceException {

		try {
			// make sure all message flags are set correctly before beginning
			unmarkAllMessageFlagsOfCliques();
			// Clique 0 seeds the first forest. Each later pass starts from the first clique still
			// unflagged, which covers join trees split into several forests.
			CoreBNClique c = cliqueList.get(0);
			boolean continueFlag = true;
			while (continueFlag) {
				// Flags are cleared before both collect and distribute because each pass uses them
				// to avoid visiting a clique twice.
				c.unmarkAllMessageFlagsInMyForest();
				c.collectEvidence();
				c.unmarkAllMessageFlagsInMyForest();
				c.distributeEvidence();

				// now find unvisited clique, e.g. in another forest
				c = getUnvisitedClique();

				// getUnvisitedClique returns a duffCliqueNotUsed sentinel instead of null, and
				// that sentinel ends the loop.
				if (c.getDuffCliqueNotUsed())
					continueFlag = false; // no unvisited clique was found
			}
		} catch (OutOfMemoryError e) {
			JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
			jOptionHandler
					.showMessageDialog(
							null,
							"[3] Memory required exceeds that available. \n"
									+ " ValsaFen will close.",
							"Out of Memory",
							JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}

	private CoreBNClique getUnvisitedClique() {

		CoreBNCliqueList cliques = cliqueList;
		int size = cliques.size();
		CoreBNClique clique = null;

		for (int i = 0; i < size; i++) {
			clique = (CoreBNClique) cliques.get(i);
			if (!clique.getMessageFlag()) // message flag is not set, then found
											// unvisited clique
				return clique;
		}
		// This is a sentinel meaning every clique is flagged. Callers test getDuffCliqueNotUsed,
		// not null.
		return new CoreBNClique(true);
	}

	/**
	 * For each clique marks all cliques and then starts the algorithm by
	 * collecting evidence and then distributing evidence.
	 * @throws CoreBNInconsistentEvidenceException
	 */
	
	private void startMessagePassingWithEvidence() throws CoreBNInconsistentEvidenceException {

		// make sure all message flags are set correctly before beginning
		unmarkAllMessageFlagsOfCliques();
		CoreBNClique cnode = cliqueList.get(0);
		boolean continueFlag = true;
		while (continueFlag) {
			if (cnode != null){
				cnode.collectEvidence();
				cnode.unmarkAllMessageFlagsInMyForest();
				cnode.distributeEvidence();}
			//now find unvisited clique
			cnode = getUnvisitedClique();
			
			if (cnode.getDuffCliqueNotUsed()) continueFlag = false; 
		}
		cnode=null;
	}

	int totalCells2Backup = 0;
	boolean backedup4retraction;

	/**
	 * This is a cell count, not a byte count. At 90,000,000 cells or more no backup is made, and
	 * reverting re-propagates instead.
	 */
	final static int MAXIMUM_SIZE_FOR_BACKUP = 90000000;

	private void makeBackUpToRetractTo() {
		if (totalCells2Backup < MAXIMUM_SIZE_FOR_BACKUP) {
			CoreBNCliqueList cliques = cliqueList;
			int size1 = cliques.size();
			CoreBNSepsetList sepsets = sepsetList;
			int size2 = sepsets.size();
			CoreBNClique c = null;
			CoreBNSepset s = null;

			for (int i = 0; i < size1; i++) {
				c = (CoreBNClique) cliques.get(i);
				c.backupPotentials();
			}
			for (int i = 0; i < size2; i++) {
				s = (CoreBNSepset) sepsets.get(i);
				s.backupPotentials();
			}

			// revertBackToCompiledState reads this flag to choose between restoring the backup and
			// re-running message passing.
			backedup4retraction = true;
			cliques = null;
			sepsets = null;
			c = null;
			s = null;
		} else {
			backedup4retraction = false;
		}
	}

	/**
	 * Reverts the propagation to the original state that was when the
	 * CoreBNJTree was first built. If no backup was made, messages are passed
	 * again.
	 * 
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void revertBackToCompiledState() throws CoreBNException,
			CoreBNInconsistentEvidenceException {

		if (bbn.getNodeList().size() == 0) {
			return;
		}

		CoreBNCliqueList cliques = cliqueList;
		int size1 = cliques.size();
		CoreBNSepsetList sepsets = sepsetList;
		int size2 = sepsets.size();
		CoreBNClique c = null;
		CoreBNSepset s = null;

		boolean backed = backedup4retraction;

		for (int i = 0; i < size1; i++) {
			c = (CoreBNClique) cliques.get(i);
			c.revertBackToCompiledState(backed);
		}
		for (int i = 0; i < size2; i++) {
			s = (CoreBNSepset) sepsets.get(i);
			s.revertBackToCompiledState(backed);
		}
		// Without a backup the tables have been rebuilt from scratch, so messages must be passed
		// again to restore compiled beliefs.
		if (!backed) {
			this.startMessagePassing();
		}
		cliques = null;
		sepsets = null;
		s = null;
		c = null;
	}

	/**
	 * Forces each sepset and clique to build its own specific NPT and adds the
	 * number of cells built to totalCells2Backup. If a sepset NPT cannot be
	 * built a message is shown and the application exits.
	 * 
	 * @throws CoreBNException
	 */
	protected void buildNPTs4AllCliquesAndSepsets() throws CoreBNException {

		CoreBNCliqueList cliques = cliqueList;

		int size1 = cliques.size();
		CoreBNSepsetList sepsets = sepsetList;
		int size2 = sepsets.size();
		CoreBNClique c = null;
		CoreBNSepset s = null;

		// The count starts from the previous total, so each rebuild adds to it rather than
		// replacing it.
		int total = totalCells2Backup;

		// Sepset tables are built before clique tables. A result of 0 is treated as out of memory
		// and ends the process.
		for (int i = 0; i < size2; i++) {
			s = (CoreBNSepset) sepsets.get(i); // get actual Sepset Group
			total += s.buildNPT4Sepset();
			if (s.buildNPT4Sepset() == 0) {
				JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
				jOptionHandler
						.showMessageDialog(
								null,
								"[4] Memory required exceeds that available. \n"
										+ " ValsaFen will close.",
								"Out of Memory",
								JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		}
		for (int i = 0; i < size1; i++) {
			c = (CoreBNClique) cliques.get(i);
			total += c.buildNPT4Clique();
		}
		totalCells2Backup = total;

		cliques = null;
		sepsets = null;
		s = null;
		c = null;
	}

	/**
	 * For each CoreBNClique rebuilds its NPT if the NPT of a participating node
	 * has changed, and multiplies its base nodes in if evidence was entered.
	 * 
	 * @throws CoreBNException
	 */
	protected void muliplyNodePotentialsOfNodesWithEvidenceIntoCliques()
			throws CoreBNException {

		CoreBNCliqueList cliques = cliqueList;
		int size = cliques.size();
		CoreBNClique clique = null;

		for (int i = 0; i < size; i++) {
			clique = (CoreBNClique) cliques.get(i);
			// The clique's table is rebuilt before evidence is multiplied in, so evidence lands on
			// the new NPT values.
			if (clique.getParticipatingNodeNPTChanged()) {
				clique.rebuildNPT4CliqueFromParticipatingNodes();
			}
			if (clique.getEvidenceEntered()) {
				clique.multiplyBaseNodesIn(true);
			}
		}

		cliques = null;
		clique = null;
	}

	/**
	 * Repropagates the JunctionTree so that evidence is included in the
	 * messages.
	 * 
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void repropagateAfterEnteringEvidence() throws CoreBNException,
			CoreBNInconsistentEvidenceException {

		this.muliplyNodePotentialsOfNodesWithEvidenceIntoCliques();
		// Listeners are notified once after evidence is absorbed and once after propagation.
		bbn.fireCoreBNPropagationStageComplete(bbn);

		this.startMessagePassingWithEvidence();
		bbn.fireCoreBNPropagationStageComplete(bbn);
	}

	// ============================================================================
	// ROUTINES FOR PRINTING OUT STATISTICS
	// ============================================================================

	/**
	 * Prints the belief tables for all the nodes in the CoreBN
	 * 
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void printNodeProbabilities() throws CoreBNException,
			CoreBNInconsistentEvidenceException {

		CoreBNNodeList nodes = bbn.getNodeList();
		int size = nodes.size();

		for (int i = 0; i < size; i++) {
			Environment.out().println(
					"\t\t" + ((CoreBNNode) nodes.get(i)).getBeliefsAsString());
		}
	}

	/**
	 * Prints the belief tables for the nodes listed by the string in the CoreBN
	 * 
	 * @param nodes
	 *            The node names for which the probability tables should be
	 *            printed
	 * @param out
	 *            The place where the output is written to
	 * @throws CoreBNInconsistentEvidenceException
	 */
	protected void printNodeProbabilities(String[] nodes, PrintStream out)
			throws CoreBNException, CoreBNInconsistentEvidenceException {

		int size = nodes.length;
		for (int i = 0; i < size; i++) {
			String name = (String) nodes[i];
			CoreBNNode node = bbn.getNodeWithName(name);
			out.println("\t\t" + node.getBeliefsAsString());
		}
	}

	/**
	 * Returns the number of cells (combinations of states) used by all the
	 * CoreBNSepsets and CoreBNCliques.
	 * 
	 * @return The total cell usage
	 */
	protected int getMemoryUsageStats() {

		int totalCellUsage = 0;
		boolean backed = backedup4retraction;
		CoreBNCliqueList cliques = this.cliqueList;
		CoreBNSepsetList sepsets = this.sepsetList;
		int size1 = cliques.size();
		int size2 = sepsets.size();
		CoreBNClique clique = null;
		CoreBNSepset sepset = null;

		for (int i = 0; i < size1; i++) {
			clique = (CoreBNClique) cliques.get(i);
			// The backup flag is passed on so each clique and sepset can count its backup tables
			// as well.
			totalCellUsage += clique.getMemoryUsageStats(backed);
		}

		for (int i = 0; i < size2; i++) {
			sepset = (CoreBNSepset) sepsets.get(i);
			totalCellUsage += sepset.getMemoryUsageStats(backed);
		}

		cliques = null;
		sepsets = null;
		clique = null;
		sepset = null;

		return totalCellUsage;
	}

	/**
	 * Prints all the nodes to the output log and is used for debugging and
	 * testing purposes
	 */
	protected void printNodes() {
		CoreBNNodeList nodes = bbn.getNodeList();
		int size = nodes.size();
		Model.outputLogStringBuffer
				.append("<tr><td><h4>There are " + size
						+ " nodes, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		for (int i = 0; i < size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>" + nodes.get(i)
					+ "<tr><td>");
			Model.outputLogStringBuffer.append("<br></br>");
		}
		nodes = null;
	}

	/**
	 * Prints all the CoreBNCliques to the output log and is used for
	 * debugging and testing purposes
	 */
	public void printCliques() {
		CoreBNCliqueList cliques = this.cliqueList;
		int size = cliques.size();
		Model.outputLogStringBuffer
				.append("<tr><td><h4>There are " + size
						+ "  clusters, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		for (int i = 0; i < size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>" + cliques.get(i)
					+ "<tr><td>");
		}
		cliques = null;
	}

	/**
	 * Prints all the CoreBNSepsets to the output log and is used for
	 * debugging and testing purposes
	 */
	protected void printSepsets() {
		CoreBNSepsetList sepsets = this.sepsetList;
		int size = sepsets.size();
		Model.outputLogStringBuffer
				.append("<tr><td><h4>There are " + size
						+ "  sepsets, and they are: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");
		for (int i = 0; i < size; i++) {
			Model.outputLogStringBuffer.append("<tr><td>" + sepsets.get(i)
					+ "<tr><td>");
		}
		sepsets = null;
	}

	/**
	 * Prints all the CoreBNNodes with their associated base CoreBNClique
	 * assigned to that node to the output log and is used for debugging and
	 * testing purposes
	 */
	protected void printNodesAssignedBaseCliques() {
		CoreBNNodeList nodes = bbn.getNodeList();
		int size = nodes.size();
		Model.outputLogStringBuffer
				.append("<tr><td><h4>Nodes and their base clusters: </h4><tr><td>");
		Model.outputLogStringBuffer.append("<br></br>");

		CoreBNNode nnn = null;
		for (int i = 0; i < size; i++) {
			nnn = (CoreBNNode) nodes.get(i);
			Model.outputLogStringBuffer
					.append("<tr><td>Node "
							+ nnn.getAltId()
							+ ", number of states: "
							+ nnn.getStateLabels().length
							+ " Base cluster id: "
							+ nnn.getBaseClique().getCliqueId()
							+ "<tr><td>");
			Model.outputLogStringBuffer.append("<br></br>");
		}
		nodes = null;
		nnn = null;
	}

	// Builds the adjacency matrix of the cliques, indexed by clique id minus
	// the id of the first clique.
	public int[][] buildadjmap() {

		CoreBNCliqueList cliquelist = getCoreBNCliqueList();

		// Clique ids are shifted down by the first clique's id. The first and last cliques are
		// assumed to hold the lowest and highest ids. For example, ids 10 to 14 give N = 5, and
		// clique 12 maps to row 2.
		int plat = cliquelist.get(0).getCliqueId();

		int N = cliquelist.get((cliquelist.size() - 1)).getCliqueId() + 1
				- plat;

		int adjmap[][] = new int[N][N];// adjacency matrix

		for (int i = 0; i < N; i++) {
			for (int j = 0; j < N; j++)
				adjmap[i][j] = 0;
		}

		for (int i = 0; i < cliquelist.size(); i++) {
			CoreBNClique clique = cliquelist.get(i);
			CoreBNCliqueList neighber = clique.getNeighbours(); // get all the
																// neighbours of
																// the current
																// clique
			for (int j = 0; j < neighber.size(); j++)
				adjmap[clique.getCliqueId() - plat][neighber.get(j)
						.getCliqueId() - plat] = 1;
		}
		return adjmap;
	}

	// Breadth-first traversal of the clique adjacency matrix; returns the
	// clique ids in visiting order and records the traversed edges in adjpair.
	public int[] do_BFS(int adjmap[][]) {

		// order has one slot per clique, but only cliques reachable from the first clique are
		// visited. Unfilled slots stay 0 and become plat after the shift below.
		int N = this.getCoreBNCliqueList().size();

		CoreBNCliqueList cliquelist = this.getCoreBNCliqueList();

		int plat = cliquelist.get(0).getCliqueId();

		int order[] = new int[N];

		// The visited array is sized by the matrix, since clique ids may leave gaps that make it
		// larger than the clique count.
		boolean cliquevisited[] = new boolean[adjmap.length];

		// Initializing all cliques as not visited
		for (int i = 0; i < adjmap.length; i++) {
			cliquevisited[i] = false;
		}

		// Creating a queue for BFS (FIFO Structure)
		ArrayList queue = new ArrayList();
		int count = 0;

		// Pushing the first clique
		queue.add(cliquelist.get(0).getCliqueId() - plat);

		while (true) {
			// Removing the current order from the queue
			if (cliquevisited[(Integer) queue.get(0)] == false) {
				cliquevisited[(Integer) queue.get(0)] = true;
				order[count] = (Integer) queue.get(0);

				queue.remove(0);

				for (int j = 0; j < adjmap.length; j++) {
					// Checking if order i is adjacent to order j and
					// order j is not visited then Pushing Order j to the queue
					if (adjmap[order[count]][j] == 1
							&& cliquevisited[j] == false) {
						queue.add(j);

						int a = order[count] + plat;
						int b = j + plat;

						// Edges are stored smaller id first, so each pair has one spelling, for
						// example "3_7". adjpair is appended to and never cleared here.
						if (a < b) {
							adjpair.add(new String(a + "_" + b));

						} else {
							adjpair.add(new String(b + "_" + a));
						}
					}
				}
				count++;
			}
			// If the queue becomes empty the loop terminates.
			if (queue.size() == 0) {
				break;
			}
		}

		for (int i = 0; i < order.length; i++) {
			// Positions are shifted back from matrix indexes to real clique ids.
			order[i] = order[i] + plat;
		}
		return order;
	}

	public CoreBNCliqueList add_allimpCliques(CoreBNCliqueList orgclst,
			List<ArrayList> emnptnms) {
		for (ArrayList names : emnptnms) {
			CoreBNNodeList lst = new CoreBNNodeList();
			for (int i = 0; i < names.size(); i++) {
				try {
					// Names with no matching node are skipped, so the clique may hold fewer nodes
					// than the name list.
					lst.add(bbn.getNodeWithAltId((String) names.get(i)));
				} catch (Exception e) {
				}
			}
			CoreBNClique clique = new CoreBNClique(lst);
			System.out.println("ImproperJT size " + lst.size());
			// With exactly one clique in the list, the new clique is added without the duplicate
			// check. Otherwise it is added only when no clique has exactly the same nodes.
			if (orgclst.size() == 1) {
				orgclst.add(clique);
				this.impCliquesize++;
			} else if (!this.equal_clique(orgclst, lst)) {
				orgclst.add(clique);
				this.impCliquesize++;
			}// only when the clique is not equal then add to the joint tree.
		}
		return orgclst;
	}

	private boolean equal_clique(CoreBNCliqueList orglst, CoreBNNodeList nlst) {
		boolean flag = false;
		for (int i = 0; i < orglst.size(); i++) {
			CoreBNClique cl = orglst.get(i);
			// Equal sizes plus containsAll mean the two clique node sets are the same set, as long
			// as neither list repeats a node.
			if (cl.getParticipatingNodes().size() == nlst.size()) {
				if (cl.getParticipatingNodes().containsAll(nlst)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	public CoreBNSepsetList set_allimpSepsets(CoreBNCliqueList orgclst,
			CoreBNSepsetList seps) {
		int clqsize = orgclst.size();
		// The important cliques are the last impCliquesize entries of orgclst, so dff is the index
		// of the first one. For example, 12 cliques with 3 important ones give dff 9.
		int dff = clqsize - this.impCliquesize;
		for (int i = dff; i < clqsize; i++) {// only to consider the important
												// cliques.
			CoreBNClique impclq = orgclst.get(i);
			for (int j = 0; j < dff; j++) {
				CoreBNClique orgclq = orgclst.get(j);
				if (orgclq.getParticipatingNodes().containsAll2(
						impclq.getParticipatingNodes())) {
					// Each important clique is linked to the first original clique whose nodes
					// contain all of its nodes, and to no other.
					CoreBNSepset sepset = new CoreBNSepset(orgclq, impclq);
					seps.add(sepset);
					break;
				}
			}
		}
		return seps;
	}

	private void set_impcliquetonode() {
		CoreBNNodeList nodes = bbn.getNodeList();
		for (int j = 0; j < nodes.size(); j++) {
			CoreBNNode node = (CoreBNNode) nodes.get(j);
			CoreBNNodeList cparents = node.getParentNodes();
			// The node is appended to its parent list, so a size of 1 means the node has no
			// parents. Such a node gets clique number -1.
			cparents.add(node);
			CoreBNCliqueList clist = getCoreBNCliqueList();
			if (cparents.size() != 1) {
				for (int i = 0; i < clist.size(); i++) {
					CoreBNClique cl = clist.get(i);
					if (cl.getParticipatingNodes().size() == cparents.size()) {
						if (cl.getParticipatingNodes().containsAll2(cparents)) {
							// i is the position in the clique list, not a clique id. Only the
							// first clique matching the node's family exactly is recorded.
							node.set_impJTcliquenumber(i);// node could be
															// assigned to
															// several
															// cliques..
							break;
						}
					}
				}
			} else {
				node.set_impJTcliquenumber(-1);
			}
		}
	}

	public void set_CliqueWithNode_impJT(CoreBNNode cnode) {
		CoreBNNodeList cparents = cnode.getParentNodes();
		// Same family matching as set_impcliquetonode, except that a parentless node keeps its
		// current clique number.
		cparents.add(cnode);
		CoreBNCliqueList clist = this.getCoreBNCliqueList();
		if (cparents.size() != 1) {
			for (int i = 0; i < clist.size(); i++) {
				CoreBNClique cl = clist.get(i);
				if (cl.getParticipatingNodes().size() == cparents.size()) {
					if (cl.getParticipatingNodes().containsAll2(cparents)) {
						cnode.set_impJTcliquenumber(i);// node could be
														// assigned to several
														// cliques..
						break;
					}
				}
			}
		}
	}

	// test if two nodes are d-connected
	public boolean isDconnected(CoreBNNode n1, CoreBNNode n2) {
		boolean flag = false;
		// Equal alt ids, or a direct parent-child link, count as d-connected without any path
		// search.
		if (n1.getAltId().equals(n2.getAltId())) {
			flag = true;
			return flag;
		} else if (n1.getChildrenNodes().contains(n2)) {
			flag = true;
			return flag;
		} else if (n2.getChildrenNodes().contains(n1)) {
			flag = true;
			return flag;
		} else {
			find_prescedents(n1);
			CoreBNNodeList dlst1 = find_descendents(n1);
			find_prescedents(n2);
			CoreBNNodeList dlst2 = find_descendents(n2);
			bbn.makeEdgeList();
			CoreBNEdgeList edlst = bbn.getEdgeList();
			// Paths are only enumerated when one node is a descendant of the other. When neither
			// is, the method falls through and returns false.
			if (dlst1.contains(n2)) {
				Graph gp = new Graph(bbn.getNodeList(), edlst);
				AF operation = new AF(gp, n1, n2);
				operation.getResult();
				ArrayList<ArrayList> paths = operation.getPaths();
				// evcount counts blocked paths, a path counting once when any inner node is
				// observed. The result is true when evcount is below the
				// path count. For example, 3 paths with one observed inner node each give 3 < 3,
				// which is false.
				int evcount = 0; // count how many paths are blocked.
				for (int i = 0; i < paths.size(); i++) // search the inner nodes
														// of each path
				{
					ArrayList path = paths.get(i);
					// Indexes 0 and size-1 are the path's end points, so only inner nodes are
					// tested for observations.
					for (int j = 1; j < path.size() - 1; j++) {
						// test if this node has Obs or not;
						CoreBNNode mnode = null;
						try {
							mnode = bbn.getNodeWithAltId(path.get(j).toString());
						} catch (Exception e) {

						}
						// mnode stays null when no node has the path entry's alt id, because the
						// lookup exception is swallowed above.
						if (mnode.hasObs) {
							evcount = evcount + 1;
							break;
						}
					}
				}

				if (evcount < paths.size()) {
					flag = true;
					return flag;
				} else {
					return flag;
				}
			} else if (dlst2.contains(n1)) {
				Graph gp = new Graph(bbn.getNodeList(), edlst);
				AF operation = new AF(gp, n2, n1);
				operation.getResult();
				ArrayList<ArrayList> paths = operation.getPaths();
				int evcount = 0; // count how many paths are blocked.
				for (int i = 0; i < paths.size(); i++) // search the inner nodes
														// of each path
				{
					ArrayList path = paths.get(i);
					for (int j = 1; j < path.size() - 1; j++) {
						// test if this node has Obs or not;
						CoreBNNode mnode = null;
						try {
							mnode = bbn.getNodeWithAltId(path.get(j).toString());
						} catch (Exception e) {

						}
						if (mnode.hasObs) {
							evcount = evcount + 1;
							break;
						}
					}
				}

				if (evcount < paths.size()) {
					flag = true;
					return flag;
				} else {
					return flag;
				}
			}
		}
		return flag;
	}

	private CoreBNNodeList find_commonNodes(CoreBNNodeList list1,
			CoreBNNodeList list2) {
		CoreBNNodeList nodelist = new CoreBNNodeList();
		for (int i = 0; i < list1.size(); i++) {
			CoreBNNode node1 = list1.get(i);
			for (int j = 0; j < list2.size(); j++) {
				CoreBNNode node2 = list2.get(j);

				// Nodes are matched by id. A node repeated in list2 is added once per repeat.
				if (node1.getNodeID() == node2.getNodeID()) {
					nodelist.add(node1);
				}
			}
		}
		return nodelist;
	}

	// build the adjacency matrix of the nodes of the network.
	private void CoreBNNode_adjmap() {
		CoreBNNodeList cnlst = bbn.getNodeList();
		int N = cnlst.size();
		int adjmtx[][] = new int[N][N];
		for (int a = 0; a < N; a++) {
			for (int b = 0; b < N; b++) {
				adjmtx[a][b] = 0;
			}
		}
		for (int i = 0; i < N; i++) {
			CoreBNNode node1 = cnlst.get(i);
			for (int j = i + 1; j < N; j++) {
				CoreBNNode node2 = cnlst.get(j);
				// Parent and child links both count, so the matrix is symmetric with a zero
				// diagonal.
				if (node1.getParentNodes().contains(node2)
						|| node1.getChildrenNodes().contains(node2)) {
					adjmtx[i][j] = 1;
					adjmtx[j][i] = 1;
				}
			}
		}
		this.adjmatrix = adjmtx;
		adjmtx = null;
	}

	private CoreBNNodeList find_prescedents(CoreBNNode node) {
		CoreBNNodeList lst = node.getParentNodes();
		if (lst.size() != 0) {
			for (int j = 0; j < lst.size(); j++) {
				CoreBNNode pnode = lst.get(j);
				// Ancestors are merged into the list being iterated, so nodes appended during the
				// loop are also expanded. add_nodes keeps each node once.
				lst = add_nodes(lst, find_prescedents(pnode));
			}
		}
		return lst;
	}

	private CoreBNNodeList find_descendents(CoreBNNode node) {
		CoreBNNodeList lst = node.getChildrenNodes();
		if (lst.size() != 0) {
			for (int j = 0; j < lst.size(); j++) {
				CoreBNNode pnode = lst.get(j);
				// Descendants are merged the same way as ancestors, so nodes appended during the
				// loop are expanded too, each kept once.
				lst = add_nodes(lst, find_descendents(pnode));
			}
		}
		return lst;
	}

	private CoreBNNodeList add_nodes(CoreBNNodeList lst1, CoreBNNodeList lst2) {
		// Nodes are added to lst1 itself and returned, and nodes already present are skipped.
		for (int i = 0; i < lst2.size(); i++) {
			CoreBNNode node = lst2.get(i);
			if (!lst1.contains(node)) {
				lst1.add(node);
			}
		}
		return lst1;
	}

}
