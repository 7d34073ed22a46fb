package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * This class is the compiled collection of marginal data for each propagation operation. It is
 * responsible for removing the marginal data of nodes when the model's ExtendedBNs are changed.
 * 
 * In terms of structure, this class has a map of {@link MarginalDataItemList}s with ExtendedNodes
 * as keys.
 */
public class MarginalDataStore implements ModelListener, Writable {

	/**
	 * Static, so setVersion on any store changes the version every store writes.
	 */
	public static double version = 1.0;
	private Model model; //the model that will send out messages when updates to the data are required
	/**
	 * Keyed by ExtendedNode using its equals/hashCode. Only reportable nodes get an entry. The map
	 * is null after destroy(), which is why several methods test for null.
	 */
	private Map nodeMarginalListMap = new HashMap();
	/**
	 * Staging area between read/readXML and linkUp. It is empty the rest of the time.
	 */
	private List marginalDataItemLists = new ArrayList(); //used for read purposes only
	
	
	//======================================================
	// construction
	//======================================================

	MarginalDataStore(Model model) {
		this.model = model;
		// The store stays registered with this model. destroy() drops the reference but does not
		// unregister.
		model.addModelListener(this);
	}

	/**
	 * @return the version of this class
	 */
	@Override
	public double getVersion() {
		return version;
	}
	/**
	 * @param version the version of this class to set.
	 */
	@Override
	public void setVersion(double version) {
		MarginalDataStore.version = version;
	}
	
	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Map getNodeMarginalListMap() {
		return nodeMarginalListMap;
	}
	
	//======================================================
	// model change operations
	//======================================================
	
	@Override
	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
		
	}

	@Override
	public void modelChanged(ModelEvent ebne) {
		if ((ebne.eventType == ModelEvent.EXTENDED_NODE_ADDED
				|| ebne.eventType == ModelEvent.EXTENDEDBNS_ADDED
				|| ebne.eventType == ModelEvent.MODELS_MERGED)
				&& nodeMarginalListMap != null) {
			ensureAllNodesHaveAnMDIL();
		}
		
		if ((ebne.eventType == ModelEvent.EXTENDEDBNS_REMOVED
        		 || ebne.getEventType() == ModelEvent.EXTENDED_NODES_DELETED)
         		 && nodeMarginalListMap != null) {
         	//remove the data item lists of nodes that are no longer in the model
			removeRedundantMDILs();
		}
		// A replacement can both orphan old nodes and add new ones, so both steps of the resync
		// run.
		if (ebne.eventType == ModelEvent.EXTENDEDBNS_REPLACED) {
			validateMarginalDataStoreAgainstModel();
		}
	}

	/** rebuilds the map with a marginal data item list for every reportable ExtendedNode in the model */
	private void createMarginalDataItemList() {
		// Old lists are destroyed first so they stop listening to their ExtendedBNs before the map
		// is replaced.
		clearNodeMarginalListMap();		
		List extendedBns = model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBns.size(); i++) {
			ExtendedBN extendedBN = (ExtendedBN) extendedBns.get(i);
			List extendedNodes = extendedBN.getExtendedNodes();
			for (int j = 0; j < extendedNodes.size(); j++) {
				ExtendedNode extendedNode = (ExtendedNode) extendedNodes.get(j);
				if (extendedNode.getReportable()) {
					MarginalDataItemList mdil = new MarginalDataItemList(extendedBN, extendedNode);
					nodeMarginalListMap.put(extendedNode, mdil);					
				}
			}
		}
	}
	
	/**
	 * Resynchronises the collection of Nodes in this class with the ones in the Model.
	 */
	public void validateMarginalDataStoreAgainstModel() {
		if (nodeMarginalListMap != null) {
			removeRedundantMDILs();
			ensureAllNodesHaveAnMDIL();
		}
	}
	
	/** destroys and removes the MDILs of nodes that are no longer in any ExtendedBN of the model */
	private void removeRedundantMDILs() {
		// Keys are collected and removed after the loop. Removing through the map while iterating
		// its keySet would throw ConcurrentModificationException.
		List enodesToRemove = new ArrayList();
		Iterator iterator = nodeMarginalListMap.keySet().iterator();
		//loop through map of ExtendedNodesVsMarginalDataItemList; check to see if each exNode
		//exists in a bn anywhere in the model
		while (iterator.hasNext()) {
			ExtendedNode exNode = (ExtendedNode) iterator.next();
			ExtendedBN exBN = model.getExtendedBNList().getExtendedBNThatContainsNode(exNode);
			// A null result means no ExtendedBN in the model holds the node any more.
			if (exBN == null) {
				//extendedNode is orphaned; its mdil is destroyed and then removed
				MarginalDataItemList mdil = (MarginalDataItemList) nodeMarginalListMap.get(exNode);
				// destroy() unregisters the list from its ExtendedBN, so it no longer receives
				// propagation events.
				mdil.destroy();
				enodesToRemove.add(exNode);
			}
		}
		for (int i = 0; i < enodesToRemove.size(); i++) {
			ExtendedNode exnode = (ExtendedNode) enodesToRemove.get(i);
			nodeMarginalListMap.remove(exnode);
		}
	}
	
	/** ensures that every reportable node in every extendedBN in the model has a corresponding MDIL */
	public void ensureAllNodesHaveAnMDIL() {
		List extendedBns = model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBns.size(); i++) {
			ExtendedBN extendedBN = (ExtendedBN) extendedBns.get(i);
			List extendedNodes = extendedBN.getExtendedNodes();
			for (int j = 0; j < extendedNodes.size(); j++) {
				ExtendedNode extendedNode = (ExtendedNode) extendedNodes.get(j);
				// The lookup scans every list and matches both ExtendedBN and node by equals. The
				// whole pass therefore costs nodes × lists.
				if (extendedNode.getReportable()
						&& getMarginalDataItemListForNode(extendedBN, extendedNode) == null) {
					MarginalDataItemList mdil = new MarginalDataItemList(extendedBN, extendedNode);
					nodeMarginalListMap.put(extendedNode, mdil);
				}
			}
		}
	}


	private void clearNodeMarginalListMap() {
		if (nodeMarginalListMap != null) {
			Iterator iterator = nodeMarginalListMap.values().iterator();
			while (iterator.hasNext()) {
				MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iterator.next();
				marginalDataItemList.destroy();	
			}			
		}
		nodeMarginalListMap = new HashMap();
	}
	
	/**
	 * Gives all the MarginalDataItemLists in all ExtendedNodes in all ExtendedBNs in the Model a frame to
	 * write data into up to the next start DataCollection. Note that some or all of those ExtendedBNs will
	 * not have been updated since the last start DataCollection.
	 * @param onlyModifiedBns - if this is true, the data will only be 'refreshed' for extendedBNs that need
	 * recalculating
	 * @param specifiedExtendedBNs - the MDIs only get refreshed in the extendedBNs in this List 
	 * @return the List of ExtendedBNs whose scenarios had data collectors restarted
	 */
	public List startDataCollection(boolean onlyModifiedBns, List specifiedExtendedBNs) {
		// A null map is rebuilt from the model before any list is restarted.
		if (nodeMarginalListMap == null) {
			createMarginalDataItemList();
		}
		Set ebsWithStoreRestarted = new HashSet();
		Collection mdils = nodeMarginalListMap.values();
		Iterator iterator = mdils.iterator();
		while(iterator.hasNext()) {
			MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iterator.next();
			ExtendedBN ebn = marginalDataItemList.getExBN();
			
			// A null specifiedExtendedBNs restarts nothing and returns an empty list. With
			// onlyModifiedBns false, every list in a specified ExtendedBN restarts.
			if (specifiedExtendedBNs != null
					&& (specifiedExtendedBNs.contains(ebn))			
					&& (!onlyModifiedBns || model.isEbnRecalculationRequired(ebn))) {
				List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(ebn.getId());
				marginalDataItemList.startDataCollection(scenarios);
				ebsWithStoreRestarted.add(ebn);
			}				
		}
		// The set removes duplicates because many lists share one ExtendedBN. The order of the
		// returned list is unspecified.
		return new ArrayList(ebsWithStoreRestarted);
	}	

	/**
	 * Linear scan by equals. Returns the first match in map iteration order, or null if there is
	 * none.
	 */
	public MarginalDataItemList getMarginalDataItemListForNode(ExtendedBN exBN,
			ExtendedNode exNode) {
		Collection mdils = nodeMarginalListMap.values();
		Iterator iterator = mdils.iterator();
		while(iterator.hasNext()) {
			MarginalDataItemList mdil = (MarginalDataItemList) iterator.next();
			if (mdil.getExBN().equals(exBN) && mdil.getExNode().equals(exNode)) {
				return mdil;
			}
		}
		return null;
	}
	
	/**
	 * Matches by getId() rather than equals, so it finds a list whose ExtendedBN and node are
	 * different objects carrying the same ids.
	 */
	public MarginalDataItemList getMarginalDataItemListForNodeUsingIdentifier(ExtendedBN exBN,
			ExtendedNode exNode) {
		Collection mdils = nodeMarginalListMap.values();
		Iterator iterator = mdils.iterator();
		while(iterator.hasNext()) {
			MarginalDataItemList mdil = (MarginalDataItemList) iterator.next();
			if ((mdil.getExBN().getId() == exBN.getId()) && (mdil.getExNode().getId()== exNode.getId())) {
				return mdil;
			}
		}
		return null;
	}
	
	public void removeAllDataForNode(ExtendedBN exBN, ExtendedNode exNode) {
		if (nodeMarginalListMap != null) {
			Set keys = nodeMarginalListMap.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				ExtendedNode nodeInMap = (ExtendedNode) iterator.next();
				// Identity comparison: only the key that is this exact instance has its list
				// destroyed.
				if (nodeInMap == exNode) {
					MarginalDataItemList marginalDataItemList = (MarginalDataItemList) nodeMarginalListMap.get(nodeInMap);
					marginalDataItemList.destroy();
				}
			}
			nodeMarginalListMap.remove(exNode);			
		}
	}
	
	// =================================================
	// Model listener operations
	// =================================================
	
	@Override
	public void modelPropagationStarting(ModelEvent me) {
	}

	@Override
	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
		// Only lists of the ExtendedBNs named in the event attributes are rolled back. Each
		// returns to the item set from before its last startDataCollection.
		if (!completionSuccessful && nodeMarginalListMap != null) {
			//if not successful we should roll back the datasets of the ones that should have changed
			List effectedBNs = me.getEventAttributes();
			//copy all mdilists in map
			List mdilists = new ArrayList(nodeMarginalListMap.values());
			for (int i = 0; i < mdilists.size(); i++) {
				MarginalDataItemList mdil = (MarginalDataItemList) mdilists.get(i);
				ExtendedBN mdiBN = mdil.getExBN();
				if (effectedBNs.contains(mdiBN)) {
					mdil.rollbackToLastMarginalDataItems();
				}
			}
		}
	}

	/**
	 * After this the map and model are null. modelChanged, validateMarginalDataStoreAgainstModel
	 * and removeAllDataForNode then do nothing.
	 */
	public void destroy() {
		clearNodeMarginalListMap();
		model = null;
		nodeMarginalListMap = null;
	}
	
	//======================================================
	// READ / WRITE / WRITABLE methods
	//======================================================
	
	@Override
	public void writeXML(Element parentElement) {
		
		Element marginalDataStoreElement = XMLUtilities.createElement(parentElement, "marginal_data_store", "");
		
		//add version and class as attributes
		marginalDataStoreElement.addAttribute("class", getClass().getName());
		marginalDataStoreElement.addAttribute("version", MarginalDataStore.version + "");

		Collection nodeMarginalList = nodeMarginalListMap.values();
		Iterator<MarginalDataItemList> itr = nodeMarginalList.iterator();
		while (itr.hasNext()) {
			MarginalDataItemList mdil = itr.next();
			mdil.writeXML(marginalDataStoreElement);
		}
	}
	
	//our content that maps node to data item list must be written recursively...
	@Override
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields =new StringBuilder();
		// Header line: class~version~listCount, followed by each list's lines in HashMap iteration
		// order.
		fields.append(this.getClass().getName()).append("~");
		fields.append(MarginalDataStore.version).append("~");
		fields.append(nodeMarginalListMap.size());
		objects.add(fields.toString());
		
	    Collection mdils = nodeMarginalListMap.values();
	    Iterator iter = mdils.iterator();
	    while (iter.hasNext()) {
	    	MarginalDataItemList mdil = (MarginalDataItemList) iter.next();
	    	objects.addAll(mdil.write());
	    }
	    return objects;
	}
	
	//reads the given source xml element into this store
	@Override
	public void readXML(Element parentElement) throws MinervaClassMismatchException, Exception{
		
		Element marginalDataStoreElement = XMLUtilities.getSingleNodeElement(parentElement, "marginal_data_store");
		String classType = XMLUtilities.getStringAttributeValue(marginalDataStoreElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		
		// Only the staging list is filled. The map stays as it is until linkUp resolves the ids.
		marginalDataItemLists.clear();
		List marginalDataItemListElements = XMLUtilities.getNodeSubList(marginalDataStoreElement, "marginal_data_item_list");
		for (int i = 0; i < marginalDataItemListElements.size(); i++) {
			Element marginalDataItemListElement = (Element) marginalDataItemListElements.get(i);
			MarginalDataItemList mdil = new MarginalDataItemList();
			mdil.readXML(marginalDataItemListElement);
			marginalDataItemLists.add(mdil); //linkUp() later makes use of these ids
		}
	}
	
	@Override
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
		try{
			String fields = (String)strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
			st.nextToken();// the version is skipped
			int numMdils = Integer.parseInt(st.nextToken());
			currentLineNumber++;
			
			marginalDataItemLists.clear();
			for (int i = 0; i < numMdils; i++) {
				MarginalDataItemList mdil = new MarginalDataItemList();
				currentLineNumber = mdil.read(strings, currentLineNumber);
				marginalDataItemLists.add(mdil); //linkUp() later makes use of these ids
			}
			return currentLineNumber;
		}catch(Exception e){
			throw new MinervaReadWriteException("Problem reading MarginalDataItemList at line " + (currentLineNumber +1), e);
		}
	}

	public void linkUp() throws ExtendedBNNotFoundException,
			ExtendedNodeNotFoundException {
		// The map is rebuilt entirely from the staged lists. The staging list is cleared at the
		// end, so a second call leaves the map empty.
		nodeMarginalListMap.clear();
		for (int i = 0; i < marginalDataItemLists.size(); i++) {
			MarginalDataItemList mdil = (MarginalDataItemList) marginalDataItemLists.get(i);
			ExtendedBN ebn = model.getExtendedBNList().getExtendedBN(mdil.getExtendedBNID());
			// setExBN registers the list with the resolved ExtendedBN. The node is then looked up
			// inside that ExtendedBN by its stored id.
			mdil.setExBN(ebn);
			ExtendedNode enode = ebn.getExtendedNode(mdil.getExtendedNodeID());
			mdil.setExNode(enode);
			nodeMarginalListMap.put(enode, mdil);
		}
		marginalDataItemLists.clear();
	}

	/**
	 * adds all the marginal data item lists in the toMerge store into this store
	 */
	public void merge(MarginalDataStore toMerge) {
		Map mdiMap = toMerge.getNodeMarginalListMap();
		Iterator iterator = mdiMap.keySet().iterator();
		while (iterator.hasNext()) {
			ExtendedNode exNode = (ExtendedNode) iterator.next();
			MarginalDataItemList mdil = (MarginalDataItemList) mdiMap.get(exNode);
			// Lists are shared by reference with toMerge, not copied. Each one must already be
			// linked to an ExtendedBN. An equal node key already in this map gets the merged list
			// instead.
			mdil.setExtendedBNID(mdil.getExBN().getId());
			nodeMarginalListMap.put(exNode, mdil);
		}
	}
	
}
