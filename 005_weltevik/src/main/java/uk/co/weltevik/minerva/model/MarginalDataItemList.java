/*
 * Keeps one node's MarginalDataItems, one per scenario connected to its ExtendedBN, and forwards
 * the BN's propagation, retraction and inconsistency events to each item with the node attached.
 * startDataCollection swaps in a fresh set of items and keeps the previous set, so
 * rollbackToLastMarginalDataItems can restore it. The list saves and loads itself as XML or as
 * tilde-separated lines. Loading restores only the numeric BN and node IDs, so setExBN and
 * setExNode must be called before events can reach it, and setExBN also registers the listener.
 */
package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Holds the {@link MarginalDataItem}s of one ExtendedNode, one per scenario connected to its ExtendedBN.
 * Instances are kept inside a {@link MarginalDataStore}.
 * <p>
 * The list listens to its ExtendedBN and passes propagation events on to its MarginalDataItems.
 * See also the class {@link MarginalDataItem}.
 */
public class MarginalDataItemList implements ExtendedBNListener, Writable {

	/**
	 * Static, so setVersion changes the version written by every instance, not just this one.
	 */
	public static double version = 1.0;
	ExtendedBN exBN = null;
	int extendedBNID = -1;
	ExtendedNode exNode = null;
	int extendedNodeID = -1;
	String label = "";
	/**
	 * This list is replaced as a whole by startDataCollection and rollback, so a reference taken
	 * earlier through getMarginalDataItems can go stale.
	 */
	List marginalDataItems = new ArrayList(); 
	/**
	 * Holds only one earlier generation, so only one step of rollback is possible.
	 */
	List lastSetOfMarginalDataItems = new ArrayList();
	
	/** Zero-arg constructor used when reading a stored list */
	public MarginalDataItemList() {}
	
	/**
	 * Registers as a listener straight away, unlike the zero-arg constructor, and takes the label
	 * from the node's name, so exNode must not be null.
	 */
	public MarginalDataItemList(ExtendedBN exBN, ExtendedNode exNode) {
		this();
		this.exBN = exBN;
		this.exNode = exNode;
		this.label = exNode.getName().getShortDescription();
		exBN.addExtendedBNListener(this);
	}
	
	public ExtendedBN getExBN() {
		return exBN;
	}

	@Override
	public double getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	@Override
	public void setVersion(double version) {
		MarginalDataItemList.version = version;
	}

	/**
	 * @param exBN the exBN to set
	 */
	public void setExBN(ExtendedBN exBN) {
		// The old BN is unregistered first so that events from a replaced BN no longer reach this
		// list's items.
		if (this.exBN != null)
			this.exBN.removeExtendedBNListener(this);
		this.exBN = exBN;
		exBN.addExtendedBNListener(this);
	}
	
	public MarginalDataItem getMarginalDataItemAtIndex(int index) {
		return (MarginalDataItem) marginalDataItems.get(index);
	}
	
	public List getMarginalDataItems() {
		return marginalDataItems;
	}
	
	public int getExtendedBNID() {
		return extendedBNID;
	}

	public void setExtendedBNID(int extendedBNID) {
		this.extendedBNID = extendedBNID;
	}

	public int getExtendedNodeID() {
		return extendedNodeID;
	}

	public void setExtendedNodeID(int extendedNodeID) {
		this.extendedNodeID = extendedNodeID;
	}
	
	/**
	 * Only unregisters from the BN; the items and the rollback list are left in place.
	 */
	public void destroy() {
		exBN.removeExtendedBNListener(this);
	}

	public ExtendedNode getExNode() {
		return exNode;
	}

	public void setExNode(ExtendedNode exNode) {
		this.exNode = exNode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		// Renames the datasets of the current items only; the items kept for rollback keep their
		// old names.
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem marginalDataItem = (MarginalDataItem) marginalDataItems.get(i);
			marginalDataItem.getDataset().getName().setShortDescription(label);
		}
	}

	@Override
	public void extendedBNNameDescriptionChanged(ExtendedBNEvent ebne) {
		
	}

	@Override
	public void extendedBNConnBNNotFound(ExtendedBNEvent ebne) {
		
	}

	@Override
	public void extendedBNIDChanged(ExtendedBNEvent ebne) {
		
	}

	@Override
	public void extendedBNPropagated(ExtendedBNEvent ebne) {
		// The call signs go to every item together with this node, and each item applies its own
		// matching rule.
		String[] callSigns = ebne.getCallSigns();
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem marginalDataItem = (MarginalDataItem) marginalDataItems.get(i);
			//pass the event to all MDIs (they have their own rules about which ones actually update)
			marginalDataItem.extendedBNPropagated(exNode, callSigns);
		}
	}

	@Override
	public void extendedBNAllEvidenceRetracted(ExtendedBNEvent ebne) {
		String[] callSigns = ebne.getCallSigns();
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem marginalDataItem = (MarginalDataItem) marginalDataItems.get(i);
			//pass the event to all MDIs (they have their own rules about which ones actually update)
			marginalDataItem.extendedBNAllEvidenceRetracted(exNode, callSigns);
		}
	}

	@Override
	public void extendedBNInconsistentEvidencePropagated(ExtendedBNEvent ebne) {
		// No call signs are passed here, so every item is told, whatever scenario it follows.
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem marginalDataItem = (MarginalDataItem) marginalDataItems.get(i);
			//tell all MDIs that inconsistent evidence was propagated
			marginalDataItem.extendedBNInconsistentEvidencePropagated();
		}
	}

	@Override
	public void extendedBNAboutToBePropagated(ExtendedBNEvent ebne) {
		String[] callSigns = ebne.getCallSigns();
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem marginalDataItem = (MarginalDataItem) marginalDataItems.get(i);
			marginalDataItem.extendedBNAboutToBePropagated(exNode, callSigns);
		}
		
	}

	/**
	 * Starts off a new data collection event, by creating new MarginalDataItems and keeping hold of the old ones in case
	 * the updating of the extendedBN should be rolled back. Keeps a reference to old MarginalDataItems for roll-back purposes.
	 * Establishes how an MDI will be pinged to update when the propagation of the model is called.
	 */
	public void startDataCollection(List scenarios) {
		// Keeps the current generation so that a failed propagation can restore it.
		lastSetOfMarginalDataItems = marginalDataItems;
		
		// One item per scenario, in scenario order; an empty scenario list leaves this node with
		// no items.
		marginalDataItems = new ArrayList(scenarios.size());
		for (int i = 0; i < scenarios.size(); i++) {
			Scenario scenario = (Scenario) scenarios.get(i);
			MarginalDataItem marginalDataItem = new MarginalDataItem(scenario.getName().getShortDescription());
	    	marginalDataItem.setVisible(scenario.isReportable());
	    	// Together with the flag on the next line, this ties the item to its scenario's id as
	    	// a decimal string, so scenario id 7 gives call sign "7".
	    	marginalDataItem.setCallSignToUpdateOn(Integer.toString(scenario.getId()));
			marginalDataItem.setOnlyUpdateOnMatchedCallSign(true);
			// Retracting all evidence does not refresh these items.
			marginalDataItem.setUpdateOnAllEvidenceRetracted(false);
			marginalDataItems.add(marginalDataItem);
		}
		
	}

	/**
	 * rolls this data collector back to the previous set of MarginalDataItems
	 */
	public void rollbackToLastMarginalDataItems() {
		// After this both fields point to the same list, so a second rollback changes nothing.
		marginalDataItems = lastSetOfMarginalDataItems;
	}

	@Override
	public void extendedNodeEventFired(ExtendedBNEvent ebne,
			ExtendedNodeEvent ene, String eventName) {		
	}

	@Override
	public void extendedNodeRemoved(ExtendedBNEvent ebne, ExtendedNode exNode) {		
	}

	@Override
	public void extendedEdgeRemoved(ExtendedBNEvent ebne, ExtendedNode exNode) {		
	}

	@Override
	public void extendedNodeAdded(ExtendedBNEvent ebne, ExtendedNode exNode) {		
	}

	@Override
	public void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode, ExtendedNode newNode, ExtendedBN ebn) {
	}

	@Override
	public void extendedNodePasted(ExtendedBNEvent ebne, ExtendedBN sourceEXBN,
			ExtendedNode sourceNode, ExtendedNode exNode) {		
	}

	@Override
	public void extendedNodeAboutToBeCut(ExtendedBNEvent ebne,
			ExtendedBN sourceEXBN, int targetEXNodeID, int sourceEXNodeID,
			String oldSourceName) {
		
	}
	
	//======================================================
	// READ / WRITE / WRITABLE methods
	//======================================================
	
	@Override
	public void writeXML(Element parentElement){
		Element marginalDataItemListElement = XMLUtilities.createElement(parentElement, "marginal_data_item_list", "");
		
		//add version and class as attributes
		marginalDataItemListElement.addAttribute("class", getClass().getName());
		marginalDataItemListElement.addAttribute("version", MarginalDataItemList.version + "");

		// Live objects win over stored IDs, so a list that was read but never linked still writes
		// the IDs it read.
		if (exBN != null)
			extendedBNID = exBN.getId();
		XMLUtilities.createElement(marginalDataItemListElement, "extendedBN_ID", extendedBNID + "");
		if (exNode != null)
			extendedNodeID = exNode.getId();
		XMLUtilities.createElement(marginalDataItemListElement, "extendedNode_ID", extendedNodeID + "");
		XMLUtilities.createElement(marginalDataItemListElement, "label", label);
		
		// The raw list is assumed to hold only MarginalDataItems; any other element would fail
		// with a ClassCastException here.
		Iterator<MarginalDataItem> itr = marginalDataItems.iterator();
		while (itr.hasNext()) {
			MarginalDataItem mdItem = itr.next();
			mdItem.writeXML(marginalDataItemListElement);
		}
	}
	
	@Override
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields =new StringBuilder();
		// The header line is class~version~bnID~nodeID~label~count, for example
		// "...MarginalDataItemList~1.0~3~12~Risk~2", followed by the lines of each item.
		fields.append(this.getClass().getName()).append("~");
		fields.append(MarginalDataItemList.version).append("~");
		if (exBN != null)
			extendedBNID = exBN.getId();
		fields.append(extendedBNID).append("~");
		if (exNode != null)
			extendedNodeID = exNode.getId();
		fields.append(extendedNodeID).append("~");
		
		// StringTokenizer on the reading side skips empty tokens, so the label goes through this
		// helper; a raw empty label or a newline would break the field order or the line layout.
		fields.append(TextHelper.convertEmptiesAndNewLines(label)).append("~");
		// The count tells read how many item blocks follow the header.
		fields.append(marginalDataItems.size());
		objects.add(fields.toString());
		
		for (int i = 0; i < marginalDataItems.size(); i++) {
			MarginalDataItem mdi = (MarginalDataItem) marginalDataItems.get(i);
			objects.addAll(mdi.write());
		}
		return objects;
	}
	
	//reads the given source xml element into this list
	@Override
	public void readXML(Element marginalDataItemListElement) throws MinervaClassMismatchException, Exception{
		
		String classType = XMLUtilities.getStringAttributeValue(marginalDataItemListElement, "class");
		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		
		//the version is not checked here
		extendedBNID = XMLUtilities.getIntValue(marginalDataItemListElement, "extendedBN_ID");
		extendedNodeID = XMLUtilities.getIntValue(marginalDataItemListElement, "extendedNode_ID");
		label = XMLUtilities.getStringValue(marginalDataItemListElement, "label");
		
		// exBN and exNode stay null here; the store links them up later from the IDs.
		List marginalDataItemElements = XMLUtilities.getNodeSubList(marginalDataItemListElement, "marginal_data_item");
		for (int i = 0; i < marginalDataItemElements.size(); i++) {
			Element marginalDataItemElement = (Element) marginalDataItemElements.get(i);
			MarginalDataItem mdi = new MarginalDataItem();
			mdi.readXML(marginalDataItemElement);
			marginalDataItems.add(mdi);
		}
	}
	
	@Override
	public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
		try{
			String fields = (String)strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
			// The version token is read and dropped, so it never changes how the rest of the line
			// is parsed.
			st.nextToken();// the version is skipped
			extendedBNID = Integer.parseInt(st.nextToken());
			extendedNodeID = Integer.parseInt(st.nextToken());
			// The same helper used when writing is applied to the token read back.
			label = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			int numMDIs = Integer.parseInt(st.nextToken());
			// The header takes one line, and each item's read returns the index just past its own
			// lines, which becomes the next item's start.
			currentLineNumber++;
			
			for (int i = 0; i < numMDIs; i++) {
				MarginalDataItem mdi = new MarginalDataItem();
				currentLineNumber = mdi.read(strings, currentLineNumber);
				marginalDataItems.add(mdi);
			}
			
			return currentLineNumber;
			
		}catch(Exception e){
			// Any failure, including a missing token or a bad number, is wrapped and reported with
			// a 1-based line number; the index may already have moved past the header by then.
			throw new MinervaReadWriteException("Problem reading MarginalDataItemList at line " + (currentLineNumber +1), e);
		}
	}

	@Override
	public void extendedBNLearnt(ExtendedBNEvent ebne) {
	}
	
}
