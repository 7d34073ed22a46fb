package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNClique;
import uk.co.weltevik.minerva.model.corebn.CoreBNCliqueList;
import uk.co.weltevik.minerva.model.corebn.CoreBNJunctionTree;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNSepset;
import uk.co.weltevik.minerva.model.corebn.CoreBNSepsetList;
import uk.co.weltevik.minerva.model.corebn.JunctionTreeTooLargeException;
import uk.co.weltevik.minerva.model.jtinspect.JunctionTreeReport;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.MachineArchitecture;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Raw lists from getExtendedNodes and the parent and child lookups are cast to typed lists
 * throughout the class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ExtendedBN implements ExtendedNodeListener,Nameable,Writable,Connectable,NamedFamilyMember, Progressable {

	private CoreBN connBN;

	/*
	 * Recurively finds all parents of a node. Stores them in the passed in
	 * ancestors set
	 */
	public void nodeAncestorsToSet(ExtendedNode node, HashSet<ExtendedNode> ancestors) throws ExtendedBNException {
		for (final ExtendedNode parent_node : (List<ExtendedNode>)getParentNodes(node)) {

			// A node reachable through several paths is revisited once per path, but the set keeps
			// it only once.
			ancestors.add(parent_node);
			nodeAncestorsToSet(parent_node,ancestors);
		}
	}

	/*
	 * Recursively finds all descendants of a node. Stores them in the
	 * descendants set
	 */
	public void nodeDescendantsToSet(ExtendedNode node, HashSet<ExtendedNode> descendants)
																	throws ExtendedBNException {
		for (final ExtendedNode child_node : (List<ExtendedNode>)getChildNodes(node)) {
			descendants.add(child_node);
			nodeDescendantsToSet(child_node,descendants);
		}
	}

	/*
	 * Recursively finds all nodes reachable from a node through parents and
	 * children. Stores them in the relatives set
	 */
	public void nodeRelativesToSet(ExtendedNode node, HashSet<ExtendedNode> relatives)
																	throws ExtendedBNException {
		final List<ExtendedNode> rls = getChildNodes(node);
		// Parents are appended to the child list, so every neighbour is explored in one loop.
		rls.addAll(getParentNodes(node));
		for (final ExtendedNode rls_node : rls) {
			// Only nodes not already collected are expanded, which stops the recursion when links
			// lead back to a visited node.
			if (!relatives.contains(rls_node)) {
				relatives.add(rls_node);
				nodeRelativesToSet(rls_node,relatives);
			}
		}
	}
	public boolean nodeHasAncestor(ExtendedNode node, ExtendedNode search_for)
																	throws ExtendedBNException {
		boolean found=false;
		for (final ExtendedNode parent_node : (List<ExtendedNode>)getParentNodes(node)) {
			if(parent_node.equals(search_for))
				return true;
			// The short-circuit skips further recursion once found is true, but the loop still
			// walks the remaining parents. The search assumes an acyclic graph, because there is
			// no visited set.
			found=found|| nodeHasAncestor(parent_node,search_for);
		}
		return found;
	}
	public boolean nodeHasDescendant(ExtendedNode node, ExtendedNode search_for)
																	throws ExtendedBNException {
		boolean found=false;
		for (final ExtendedNode child_node : (List<ExtendedNode>)getChildNodes(node)) {
			if(child_node.equals(search_for))
				return true;
			found=found||nodeHasDescendant(child_node,search_for);
		}
		return found;
	}

	/**
	 * Returns the collection of nodes which have no ancestors.
	 */
	public List<ExtendedNode> getRootNodes() throws ExtendedBNException {
		final ArrayList list=new ArrayList();
		for(final ExtendedNode en: (List<ExtendedNode>)getExtendedNodes()) {
			// Roots are found through hasParents, whereas leaves are found through getChildNodes.
			if(!en.hasParents())
				list.add(en);
		}
		return list;
	}
	/**
	 * Returns the collection of nodes which have no descendants.
	 */
	public List<ExtendedNode> getLeafNodes() throws ExtendedBNException {
		final ArrayList list=new ArrayList();
		for(final ExtendedNode en: (List<ExtendedNode>)getExtendedNodes()) {
			if(getChildNodes(en).isEmpty())
				list.add(en);
		}
		return list;
	}

	private static final Set<String> RESERVED_KEYWORDS_SET =
	new HashSet<String>(Arrays.asList(ExtendedBN.RESERVED_KEYWORDS));
	public static boolean isReservedKeyword(String string) {
		// The lookup uses trimmed text, so surrounding whitespace does not hide a keyword.
		// Matching is case-sensitive, and a null string throws.
		return RESERVED_KEYWORDS_SET.contains(string.trim());
	}

	/**
	 * Returns all simulation nodes
	 */
	public List<ExtendedNode> getSimulationNodes() {
		// RankedEN nodes are excluded even when they are ContinuousEN instances.
		return (List) getExtendedNodes().stream()
				.filter(node -> node instanceof ContinuousEN && !(node instanceof RankedEN))
				.filter(node -> ((ContinuousEN) node).isSimulationNode())
				.collect(Collectors.toList());
	}

	/**
	 * Returns all Continuous Nodes that are not simulation nodes
	 */
	public List<ExtendedNode> getContinuousNonSimulationNodes() {
		return (List) getExtendedNodes().stream()
				.filter(node -> node instanceof ContinuousEN && !(node instanceof RankedEN))
				.filter(node -> !((ContinuousEN) node).isSimulationNode())
				.collect(Collectors.toList());
	}
	/**
	 * Change all nodes in list to simulation nodes
	 */
	public void convertToSimulationNodes(List<ExtendedNode> list) {
		for(final ExtendedNode node : list) {
			try {
				// A failure on one node, including a node that is not a ContinuousEN, is ignored,
				// and the remaining nodes are still converted.
				ContinuousEN.convertToSimulation((ContinuousEN)node, true);
			} catch(final Exception e) {

			}
		}
	}


	/**
	 * Get all nodes of type clazz in the ExtendedBN
	 *
	 * @param clazz the node class to select
	 */
	public <T extends ExtendedNode> List<ExtendedNode> getNodesOfType(Class<T> clazz) {
		// isInstance also matches subclasses of clazz.
		return (List) getExtendedNodes().stream()
				.filter(node -> clazz.isInstance(node))
				.collect(Collectors.toList());
	}


	/**
	 * Returns whether the extended node is missing a required expression
	 * or similar
	 */
	public boolean extendedNodeIsMissingExpressions(ExtendedNode node) {

		if(node.getFunctionMode() == 0) {
			//if node has an parents that are simulation nodes the node needs a SimulationNodeFunction
			List<ExtendedNode> parents = new ArrayList<ExtendedNode>();
			try {
				// If the parent lookup fails, the list stays empty and mode 0 is reported as not
				// missing.
				parents = getParentNodes(node);
			} catch (ExtendedBNException ex) {
				if(Logger.isDebugMode()) ex.printStackTrace(Logger.err());
			}
			
			final List<ExtendedNode> simParents = parents.stream().filter(en -> en instanceof ContinuousEN && !(en instanceof RankedEN))
			.filter(en -> ((ContinuousEN) en).isSimulationNode())
			.collect(Collectors.toList());
			if( ! simParents.isEmpty()) return true;	
			return false;
		} else if(node.getFunctionMode() == 1 && (node.getCurrentNodeFunction() == null || node.getCurrentNodeFunction().getParameters().isEmpty())) {
			return true;
		} else if(node.getFunctionMode() == 2){
			if(node.getPartitionedExpressions() == null || node.getPartitionedExpressions().isEmpty()) {
				return true;
			} else {
				//Check all partitions have functions
				final int numOfPartitions = node.getCurrentPartitionedParentModelNodes()
						.stream()
						.map(ExtendedNode::getExtendedStates)
						.map(List::size)
						.reduce(1, (a,b) -> a * b);

				if(numOfPartitions > node.getCurrentPartitionedModelNodeFunctions().size()) {
					return true;
				}
			}
		}
		// Any function mode other than 0, 1 or 2 is never reported as missing.
		return false;
	}

	/**
	 *Check if NPTs in the model are all zeroes, or contain negative values and return it
	 */
	public String isNPTallZerosOrAnyNegative() {
		double sum = 0.0;
		float[][] npt = null;
		final List nodeList = getExtendedNodes();
		for (int i=0; i<nodeList.size(); i++) {
			final ExtendedNode node = (ExtendedNode) nodeList.get(i);
            
			// Simulation nodes and connectable input nodes are never checked.
			if (node instanceof ContinuousEN && ((ContinuousEN)node).isSimulationNode() )
				continue;
            if(node.isConnectableInputNode()) {
                continue;
            }
                    
			boolean negValue = false;
			sum = 0.0;
			try {
				npt = node.getNPT();
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
			// loop through all columns of the NPT
			for (int j=0; j < npt.length; j++) {
				// loop through all rows of the NPT
				for (int k=0; k<npt[0].length; k++) {
					// if cell value is less than zero
					if (npt[j][k] < 0.0F)
						negValue = true;
					sum = sum +  npt[j][k];
				}
			}
			// Negative cells are flagged separately, so a node whose positive and negative cells
			// cancel to zero is still reported.
			if (sum == 0.0) {
				return node.getName().getShortDescription();
			}
			if (negValue) {
				return node.getName().getShortDescription();
			}
		}
		// Returns the short name of the first offending node in list order, or null when every
		// checked node passes.
		return null;
	}
	
	public HashMap topologicalSortOrder = new HashMap();
	
	public void topologicalSort() {
		boolean graphNotEmpty = true;
		
		try {
		List rootNodes = new ArrayList(); 
		List activeNodeList = new ArrayList(); 
		activeNodeList.addAll(getExtendedNodes()); 
		List islandNodes = new ArrayList();
		
		for (int i=0; i< activeNodeList.size(); i++) {
			final ExtendedNode node = (ExtendedNode) activeNodeList.get(i);
			final List asc = getParentNodes(node);
			final List dsc = getChildNodes(node);
			if(asc.size() == 0) {
				rootNodes.add(node);
				topologicalSortOrder.put(node, 0);
			}
			if(asc.size() == 0 && dsc.size() == 0) {
				topologicalSortOrder.put(node, 0);
				islandNodes.add(node);
			}
		}
		
		for(int i = 0; i < islandNodes.size(); i++) {
			final ExtendedNode node = (ExtendedNode) islandNodes.get(i);
			// Island nodes have no parents and no children, so their order stays 0 and they are
			// never visited.
			activeNodeList.remove(node);
		}
		
		// An empty network throws here, and the catch below swallows it, so no further orders are
		// written.
		ExtendedNode currentRootNode = (ExtendedNode) rootNodes.get(0);
		
		while(graphNotEmpty) {
		activeNodeList = visitAndTagNode(currentRootNode, activeNodeList);
		
		if(activeNodeList.size() == 0)
			graphNotEmpty = false;
		}
		} catch(final Exception e) {
			
		}
	}
	
	private double logPE = 0.0;
	private boolean recordLogPE = false;
	
	public double getLogPE() {
		// When a core network is attached it is the source of truth, and a null value from it
		// reads as NaN.
		if (connBN != null) {
			final Double v = connBN.getLogPE();
			return v == null ? Double.NaN : v.doubleValue();
		}
		return this.logPE;
	}
	public void setLogPE(double logPE) {
		// The local field is always written, so it holds the value returned whenever connBN is
		// null.
		this.logPE = logPE;
		if (connBN != null) {
			connBN.setLogPE(logPE);
		}
	}


	public boolean isRecordLogPE() {
		if (connBN != null) {
			return connBN.isRecordLogPE();
		}
		return this.recordLogPE;
	}
	public void setRecordLogPE(boolean recordLogPE) {
		this.recordLogPE = recordLogPE;
		if (connBN != null) {
			connBN.setRecordLogPE(recordLogPE);
		}
	}
	
	public List visitAndTagNode(ExtendedNode currentRootNode, List activeNodeList) {
		try {
			final List childNodes = getChildNodes(currentRootNode);
			final int orderRootNode = (Integer) topologicalSortOrder.get(currentRootNode);
			for(int i = 0; i < childNodes.size(); i++) {
				final ExtendedNode childNode = (ExtendedNode) childNodes.get(i);
				if(topologicalSortOrder.containsKey(childNode)) {
					int childOrder = (Integer) topologicalSortOrder.get(childNode);
					// Taking the larger order keeps each node's longest distance from a root. For
					// example, with A->B, A->C and B->C, C is first tagged 1 from A and then
					// raised to 2 from B.
					final int newOrder = Math.max(childOrder, orderRootNode + 1);
					topologicalSortOrder.replace(childNode, newOrder);				
				} else {
					topologicalSortOrder.put(childNode, orderRootNode + 1);
				}
			}
			activeNodeList.remove(currentRootNode);
			
			
			// pick the next node whose parents have all been visited
			for(int i = 0; i < activeNodeList.size(); i++) {
				ExtendedNode node = (ExtendedNode) activeNodeList.get(i);
				List asc = getParentNodes(node);
				if(asc.size() == 0) {
					currentRootNode = node;
					break;
				}
				int ancestorsRemoved = 0;
				for(int j = 0; j < asc.size(); j++) {
					ExtendedNode ancestorNode = (ExtendedNode) asc.get(j);
					if(!activeNodeList.contains(ancestorNode)) {
						ancestorsRemoved ++;
					}
				}
				if(ancestorsRemoved == asc.size()) {
					currentRootNode = node;
					break;
				}

			}
			
			if(activeNodeList.size() != 0)
				activeNodeList = visitAndTagNode(currentRootNode, activeNodeList);
			return activeNodeList;
		} catch(final Exception e){}
		return activeNodeList;
	}
	
	
	/**
	 * Get estimated memory requirement for JT compile (returned in megabytes)
	 */
	public double getBNJTMemoryEstimate() {
		double jtMemoryEstimate = 0.0;
		double bytes4JT = 0.0;
		final List extendedNodeList = getExtendedNodes();
		final CoreBNNodeList coreNodeList = new CoreBNNodeList();
		for(int i = 0;  i < extendedNodeList.size(); i++) {
			final ExtendedNode enode = (ExtendedNode) extendedNodeList.get(i);
			CoreBNNode n = null;
			try{
				n=  getConnBN().getNodeWithAltId(enode.getConnNodeId());
				coreNodeList.add(n);
			}
			catch (final Exception e) {
				Logger.logIfDebug((e.getMessage())  );
			}
		}

		final CoreBN coreBN = new CoreBN(coreNodeList);
		
		try {
			coreBN.compileFacade();
		}
		catch (final Exception e) {
			Logger.logIfDebug(e.getMessage());
		}
		
		final CoreBNJunctionTree jtree = coreBN.getJT();
		final CoreBNCliqueList cliqueList = jtree.getCoreBNCliqueList();
		final CoreBNSepsetList sepsetList = jtree.getCoreBNSepsetList();
		ExtendedNode enode = (ExtendedNode) extendedNodeList.get(0);

		int weight = 1;
		double sumCliqueWeights = 0;
		double ProductCliqueWeights = 1;
		for(int j = 0; j < cliqueList.size(); j++) {
			final CoreBNClique clique = cliqueList.get(j);
			final CoreBNNodeList nodeList = clique.getParticipatingNodes();
			ProductCliqueWeights = 1;
			for(int k = 0; k < nodeList.size(); k++) {
				final CoreBNNode coreNode = nodeList.get(k);
				for (int h = 0; h < extendedNodeList.size(); h++) {
					enode = (ExtendedNode) extendedNodeList.get(h);
					final String eNodeId = enode.getConnNodeId();
					if (coreNode.getAltId().equals(eNodeId)) {
						if (enode instanceof ContinuousEN) {
							final ContinuousEN cnode = (ContinuousEN) enode;
							if (cnode.isSimulationNode())
								{
								weight = 20;
								}
							else {
								// Each node weighs its state count, and a simulation node weighs
								// 20. A clique's size is the product of its member weights.
								weight = enode.getExtendedStates().size();
								}
						}
						else {
							weight = enode.getExtendedStates().size();
						}
					}
				}
				ProductCliqueWeights = (weight * ProductCliqueWeights);
			}
			sumCliqueWeights += ProductCliqueWeights;
		}
		weight = 1;
		double sumSepsetWeights = 0;
		double ProductSepsetWeights = 1;
		for(int j = 0; j < sepsetList.size(); j++) {
			ProductSepsetWeights = 1;
			final CoreBNSepset sepset = sepsetList.get(j);
			final CoreBNNodeList nodeList = sepset.getIntersects();
			ProductSepsetWeights = 1;
			for(int k = 0; k < nodeList.size(); k++) {
				final CoreBNNode coreNode = nodeList.get(k);
				for (int h = 0; h < extendedNodeList.size(); h++) {
					enode = (ExtendedNode) extendedNodeList.get(h);
					final String eNodeId = enode.getConnNodeId();
					if (coreNode.getAltId().equals(eNodeId)) {
						if (enode instanceof ContinuousEN) {
							final ContinuousEN cnode = (ContinuousEN) enode;
							if (cnode.isSimulationNode())
								{
								weight = 20;
								}
							else {
								weight = enode.getExtendedStates().size();
								}
						}
						else {
							weight = enode.getExtendedStates().size();
						}
					}
				}
				ProductSepsetWeights = (weight * ProductSepsetWeights);
			}
			sumSepsetWeights += ProductSepsetWeights;
		}
		double totalWeightForJT = sumSepsetWeights + sumCliqueWeights;
		// The architecture branch below replaces this value. A 32-bit or unknown architecture
		// counts 24 bytes per cell, and 64-bit counts 8. For example, a clique of 2, 3 and 4
		// states plus a sepset of 3 gives 27 cells, which is 216 bytes on 64-bit, about 0.0002 MB.
		bytes4JT = ((8 * totalWeightForJT)/(1024 *1024));


		if (MachineArchitecture.getApplicationArchitecture() == 32) {
			bytes4JT = ((24 * totalWeightForJT)/(1024 * 1024));
		}
		else if (MachineArchitecture.getApplicationArchitecture() == 64) {
			bytes4JT = ((8 * totalWeightForJT)/(1024 * 1024));
		}
		else {
			bytes4JT = ((24 * totalWeightForJT)/(1024 * 1024));
		}

		jtMemoryEstimate = bytes4JT;
		return jtMemoryEstimate;
	}

	/**
	 * Build a structural report of the junction tree of this network:
	 * the cliques, their member nodes and state counts, and the cell counts
	 * of each clique and in total.
	 *
	 * Infeasibility is reported, not thrown: a JunctionTreeTooLargeException
	 * sets {@code infeasible} with the largest-clique cells it carries; any
	 * other failure sets {@code infeasible} with the message.
	 *
	 * @param simNodeStates number of states counted for a simulation node
	 */
	public JunctionTreeReport.NetworkJT buildJunctionTreeReport(int simNodeStates) {
		final JunctionTreeReport.NetworkJT out = new JunctionTreeReport.NetworkJT();
		out.networkId = getConnID();
		out.networkName = getName() != null ? getName().getShortDescription() : out.networkId;

		final List extendedNodeList = getExtendedNodes();
		// node id -> number of states counted for that node
		final Map<String, Integer> statesByAltId = new HashMap<>();
		for (int h = 0; h < extendedNodeList.size(); h++) {
			final ExtendedNode enode = (ExtendedNode) extendedNodeList.get(h);
			int weight;
			if (enode instanceof ContinuousEN && ((ContinuousEN) enode).isSimulationNode()) {
				weight = simNodeStates;
			} else {
				weight = enode.getExtendedStates().size();
			}
			statesByAltId.put(enode.getConnNodeId(), weight);
		}

		try {
			// Same extendedNodes -> CoreBNNodeList conversion the estimate uses.
			final CoreBNNodeList coreNodeList = new CoreBNNodeList();
			for (int i = 0; i < extendedNodeList.size(); i++) {
				final ExtendedNode enode = (ExtendedNode) extendedNodeList.get(i);
				try {
					coreNodeList.add(getConnBN().getNodeWithAltId(enode.getConnNodeId()));
				} catch (final Exception e) {
					Logger.logIfDebug(e.getMessage());
				}
			}

			// compileFacade may throw JunctionTreeTooLargeException for an infeasible tree.
			final CoreBN coreBN = new CoreBN(coreNodeList);
			coreBN.compileFacade();

			final CoreBNJunctionTree jtree = coreBN.getJT();
			final CoreBNCliqueList cliqueList = jtree != null ? jtree.getCoreBNCliqueList() : null;
			final int cliqueCount = cliqueList != null ? cliqueList.size() : 0;
			for (int j = 0; j < cliqueCount; j++) {
				final CoreBNClique clique = cliqueList.get(j);
				final CoreBNNodeList nodeList = clique.getParticipatingNodes();
				final JunctionTreeReport.CliqueDim cd = new JunctionTreeReport.CliqueDim();
				cd.cliqueId = clique.getCliqueId();
				double cells = 1.0;
				for (int k = 0; k < nodeList.size(); k++) {
					final CoreBNNode coreNode = nodeList.get(k);
					final String altId = coreNode.getAltId();
					final Integer w = statesByAltId.get(altId);
					// A node that is missing from statesByAltId falls back to the core node's own
					// weight.
					final int states = w != null ? w.intValue() : coreNode.getWeight();
					cd.memberNodeIds.add(altId);
					cd.memberStates.add(Integer.valueOf(states));
					cells *= states;
				}
				cd.cells = cells;
				out.cliques.add(cd);
				out.totalCells += cells;
				if (cells > out.maxCliqueCells) out.maxCliqueCells = cells;
			}
			// This counts 8 bytes per clique cell on every architecture. Sepsets are not counted,
			// so it can be lower than getBNJTMemoryEstimate.
			out.estimatedBytes = out.totalCells * 8.0;
		} catch (final JunctionTreeTooLargeException e) {
			// Tree too large: reported, not thrown.
			out.infeasible = true;
			out.error = e.getMessage();
			// The exception's cell count only raises maxCliqueCells and never lowers a value
			// already recorded.
			if (e.getCells() > out.maxCliqueCells) out.maxCliqueCells = e.getCells();
		} catch (final Throwable t) {
			// Any other failure is reported as well.
			out.infeasible = true;
			// Some throwables carry no message, so the class name keeps error non-null.
			out.error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
		}
		return out;
	}

	/**
	 * Legacy function names and their current forms. migrateLegacyFunctionName
	 * renames {@code enf} in place when its name is one of the legacy names;
	 * other names are left unchanged.
	 */
	private static final String[][] LEGACY_FUNCTION_NAMES = {
		{ "NFold",           "nFold"          },
		{ "Chi Squared",     "ChiSquared"     },
		{ "Extreme Value",   "ExtremeValue"   },
		{ "Log Normal",      "LogNormal"      },
		{ "Negative Binomial","NegativeBinomial"},
	};

	public static void migrateLegacyFunctionName(ExtendedNodeFunction enf) {
		// A null function or null name is left untouched.
		if (enf == null || enf.getName() == null)
			return;
		for (final String[] pair : LEGACY_FUNCTION_NAMES) {
			// Matching is exact and case-sensitive, and only the first matching pair is applied.
			if (pair[0].equals(enf.getName())) {
				enf.setName(pair[1]);
				return;
			}
		}
	}	

	
}
