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
import java.util.concurrent.ConcurrentHashMap;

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
 * A class to hold the {@link MarginalDataItemList}s created to store results
 * data.
 *
 *
 * The class is instantiated by its associated {@link Model}. It listens to the
 * associated model and, when changes are made to EBNs or nodes, ensures that the
 * {@link MarginalDataItemList}s held within it are (or are not) appropriately
 * updated. So, for example, when a new {@link ExtendedNode} is added to a
 * {@link ExtendedBN}, a corresponding {@link MarginalDataItemList} is added to
 * hold inferred marginal values for the node. Likewise, when a node is deleted,
 * the MarginalDataItemList associated with it is removed.
 */
public class MarginalDataStore implements ModelListener, Writable {

    /** The current version information for this class */
    public static double version = 1.0;

    /** The associated model */
    private Model model;

    /** The map of {@link ExtendedNode}s to {@link MarginalDataItemList}s*/
    private Map nodeMarginalListMap = new ConcurrentHashMap();

    /** A list to hold {@link MarginalDataItemList}s read from file prior to linking up */
    private List marginalDataItemLists = new ArrayList();

    /**
     * Main constructor to use. Registers this store as a listener on the given model.
     *
     * @param model
     */
    MarginalDataStore(Model model) {
        // The store registers itself as a listener here, so the store keeps getting model events
        // until it is removed from the model's listener list.
        this.model = model;
        model.addModelListener(this);
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        // This writes the static field, so it changes the version for every store and for all
        // later writeXML and write output, not just this instance.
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

    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
    }

    /**
     * Method signature from ModelListener interface. This method is called by
     * the {@link Model} whose changes are being listened to.
     * In the current implmentation, the method listens to changes made by both
     * BNs and nodes. This only has meaning if the class has been instantiated,
     * hence being recorded in the model's ModelListener list. (see {@link Model#addModelListener(ModelListener)}).
     *
     * @see ModelListener
     * @param ebne
     */
    public void modelChanged(ModelEvent ebne) {



        /** Request evaluation method to ensure that all nodes have associated MarginalDataItemLists. Will add any that don't. */
        if (ebne.eventType == ModelEvent.EXTENDED_NODE_ADDED || ebne.eventType == ModelEvent.EXTENDEDBNS_ADDED || ebne.eventType == ModelEvent.MODELS_MERGED) {
            // The null check skips all work after destroy() has set the map to null, because
            // events can still reach a destroyed store while it is registered.
            if (nodeMarginalListMap != null) ensureAllNodesHaveAnMDIL();
        }

        /** Request evaluation method to remove any MarginalDataItemLists that are no longer needed */
        if (ebne.eventType == ModelEvent.EXTENDEDBNS_REMOVED || ebne.getEventType() == ModelEvent.EXTENDED_NODES_DELETED) {
            // Removal only drops lists whose node is no longer in any BN. Lists for nodes that
            // still exist are kept, along with their data.
            if (nodeMarginalListMap != null) removeRedundantMDILs();
        }

        /** Analyse and repair nodeMarginalListMap after receiving bulk replace */
        if (ebne.eventType == ModelEvent.EXTENDEDBNS_REPLACED) {
            // A bulk replace can both add and remove nodes, so the full two-way check runs here
            // rather than one of the one-way passes above.
            validateMarginalDataStoreAgainstModel();
        }

    }

    /**
     * Creates a new map of {@link MarginalDataItemList}s, one for every
     * reportable node in the model.
     *
     */
    private void createMarginalDataItemList() {
        // Every existing list is destroyed first and the field is set to a new HashMap, so the
        // rebuild starts empty.
        clearNodeMarginalListMap();

        List extendedBns = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < extendedBns.size(); i++) {
            ExtendedBN extendedBN = (ExtendedBN) extendedBns.get(i);
            List extendedNodes = extendedBN.getExtendedNodes();
            for (int j = 0; j < extendedNodes.size(); j++) {
                ExtendedNode extendedNode = (ExtendedNode) extendedNodes.get(j);
                // Only reportable nodes get a list. Non-reportable nodes never appear as keys
                // here.
                if (extendedNode.getReportable()) {
                    MarginalDataItemList mdil = new MarginalDataItemList(extendedBN, extendedNode);
                    nodeMarginalListMap.put(extendedNode, mdil);
                }
            }
        }
    }

    /**
     * Calls methods to remove all redundant MarginalDataItemLists and to create
     * a MarginalDataItemList for any nodes that don't currently have one. This method should be called after bulk
     * changes, such as replaces, that change the set of nodes in the model.
     */
    public void validateMarginalDataStoreAgainstModel() {
        if (nodeMarginalListMap != null) {
            // Redundant lists are removed before missing ones are added, so the add pass only
            // looks through lists that belong to the current model.
            removeRedundantMDILs();
            ensureAllNodesHaveAnMDIL();
        }

    }

    /**
     * Loops through the {@link #nodeMarginalListMap} to find MarginalDataItemLists whose nodes are no longer part
     * of the model. Calls their destroy() method to clear data and removes them from the nodeMarginalListMap.
     */
    private void removeRedundantMDILs() {
        // Keys are gathered first and removed after the loop, so the map is never changed while
        // its key set is being walked.
        List enodesToRemove = new ArrayList();
        Set inModel = new HashSet();
        List allBns = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < allBns.size(); i++) {
            // A set of every node across all BNs makes each membership test a hash lookup rather
            // than a scan of every BN's node list.
            inModel.addAll(((ExtendedBN) allBns.get(i)).getExtendedNodes());
        }
        Iterator iterator = nodeMarginalListMap.keySet().iterator();
        while (iterator.hasNext()) {
            ExtendedNode exNode = (ExtendedNode) iterator.next();
            if (!inModel.contains(exNode)) {
                MarginalDataItemList mdil = (MarginalDataItemList) nodeMarginalListMap.get(exNode);
                // Each list is destroyed before it leaves the map, so no dropped list keeps its
                // data.
                mdil.destroy();
                enodesToRemove.add(exNode);
            }
        }
        for (int i = 0; i < enodesToRemove.size(); i++) {
            ExtendedNode exnode = (ExtendedNode) enodesToRemove.get(i);
            nodeMarginalListMap.remove(exnode);
        }
    }

    /**
     * Ensures that every reportable {@link ExtendedNode} has an associated
     * {@link MarginalDataItemList} in the {@link #nodeMarginalListMap}.
     */
    public void ensureAllNodesHaveAnMDIL() {
        List extendedBns = model.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < extendedBns.size(); i++) {
            ExtendedBN extendedBN = (ExtendedBN) extendedBns.get(i);
            List extendedNodes = extendedBN.getExtendedNodes();
            for (int j = 0; j < extendedNodes.size(); j++) {
                ExtendedNode extendedNode = (ExtendedNode) extendedNodes.get(j);
                // The match uses both the BN and the node, so an existing list for the same node
                // under another BN does not count. A new list then replaces that map entry.
                if (extendedNode.getReportable()
                        && this.getMarginalDataItemListForNode(extendedBN, extendedNode) == null) {
                    MarginalDataItemList mdil = new MarginalDataItemList(extendedBN, extendedNode);
                    nodeMarginalListMap.put(extendedNode, mdil);
                }
            }
        }
    }

    /**
     * Calls the destroy() method on all the MarginalDataItemLists in the map
     * nodeMarginalListMap and replaces the map with an empty one.
     */
    private void clearNodeMarginalListMap() {
        if (nodeMarginalListMap != null) {
            Iterator iterator = nodeMarginalListMap.values().iterator();
            while (iterator.hasNext()) {
                MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iterator.next();
                marginalDataItemList.destroy();
            }
        }
        // After any clear the map becomes a plain HashMap, no longer the ConcurrentHashMap it
        // started as.
        nodeMarginalListMap = new HashMap();
    }

    /**
     * Method to signal the start of new data items being generated. Data collection is started in the
     * {@link MarginalDataItemList}s belonging to the specified {@link ExtendedBN}s. If onlyModifiedBns is set to
     * TRUE, only those {@link ExtendedBN}s that are flagged as requiring re-calculation are included. If the list
     * of specified BNs is null, no data collection is started.
     *
     * @param onlyModifiedBns
     * @param specifiedExtendedBNs
     * @return The {@link ExtendedBN}s whose data collection was started.
     */
    public List startDataCollection(boolean onlyModifiedBns, List specifiedExtendedBNs) {
        // A store that was destroyed gets its map rebuilt from the model before collection starts.
        if (nodeMarginalListMap == null) createMarginalDataItemList();

        Set ebsWithStoreRestarted = new HashSet();
        Collection mdils = nodeMarginalListMap.values();
        for (Iterator iter = mdils.iterator(); iter.hasNext();) {
            MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iter.next();
            ExtendedBN ebn = marginalDataItemList.getExBN();
            // A null list starts nothing and returns an empty list. A BN is only started if at
            // least one of its nodes has a list.
            if (specifiedExtendedBNs != null && specifiedExtendedBNs.contains(ebn)) {
                // When onlyModifiedBns is false, every listed BN is restarted. When it is true,
                // only those the model flags for recalculation are restarted.
                if ((onlyModifiedBns && model.isEbnRecalculationRequired(ebn)) || !onlyModifiedBns) {
                    List scenarios = model.getScenarioList().getScenariosConnectedToExtendedBN(ebn.getId());
                    marginalDataItemList.startDataCollection(scenarios);
                    ebsWithStoreRestarted.add(ebn);
                }
            }
        }
        // The set makes sure each BN is returned once, even though it owns many lists.
        return new ArrayList(ebsWithStoreRestarted);
    }

    /**
     * Returns the marginal data item list for a given extended node
     *
     * @param exBN   The ExtendedBN that holds the node
     * @param exNode The ExtendedNode
     * @return The MarginalDataItemList that contains marginal data for this
     * ExtendedNode
     */
    public MarginalDataItemList getMarginalDataItemListForNode(ExtendedBN exBN, ExtendedNode exNode) {
        // The direct lookup by key is tried first. The full scan below only runs when the keyed
        // entry is missing, or belongs to a different BN, or has not been linked yet.
        Object direct = nodeMarginalListMap.get(exNode);
        if (direct instanceof MarginalDataItemList) {
            MarginalDataItemList existing = (MarginalDataItemList) direct;
            if (existing.getExBN() != null && existing.getExNode() != null) {
                // Matching is by equals() on both the BN and the node.
                if (existing.getExBN().equals(exBN) && existing.getExNode().equals(exNode)) {
                    return existing;
                }
            }
        }
        // The scan finds a list whose key is not the node it holds, such as one added through
        // merge() under another key.
        Collection mdils = nodeMarginalListMap.values();
        for (Iterator iter = mdils.iterator(); iter.hasNext();) {
            MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iter.next();
            if (marginalDataItemList != null && marginalDataItemList.getExBN() != null
                    && marginalDataItemList.getExNode() != null) {
                if (marginalDataItemList.getExBN().equals(exBN) && marginalDataItemList.getExNode().equals(exNode)) {
                    return marginalDataItemList;
                }
            }
        }
        return null;
    }

    /**
     * Returns the marginal data item list for a given extended node, matching
     * the BN and node by their ids
     *
     * @param exBN   The ExtendedBN that holds the node
     * @param exNode The ExtendedNode
     * @return The MarginalDataItemList that contains marginal data for this
     * ExtendedNode
     */
    public MarginalDataItemList getMarginalDataItemListForNodeUsingIdentifier(ExtendedBN exBN, ExtendedNode exNode) {
        Object direct = nodeMarginalListMap.get(exNode);
        if (direct instanceof MarginalDataItemList) {
            MarginalDataItemList existing = (MarginalDataItemList) direct;
            if (existing.getExBN() != null && existing.getExNode() != null) {
                // Ids are compared with ==, so this still finds a list after the BN or node
                // objects have been replaced by equal-id copies.
                if (existing.getExBN().getId() == exBN.getId() && existing.getExNode().getId() == exNode.getId()) {
                    return existing;
                }
            }
        }
        Collection mdils = nodeMarginalListMap.values();
        for (Iterator iter = mdils.iterator(); iter.hasNext();) {
            MarginalDataItemList marginalDataItemList = (MarginalDataItemList) iter.next();
            if (marginalDataItemList != null && marginalDataItemList.getExBN() != null
                    && marginalDataItemList.getExNode() != null) {
                if (marginalDataItemList.getExBN().getId() == exBN.getId()
                        && marginalDataItemList.getExNode().getId() == exNode.getId()) {
                    return marginalDataItemList;
                }
            }
        }
        return null;
    }

    /**
     * Removes all data associated with a specific extended node from the store
     *
     * @param exBN
     * @param exNode
     */
    public void removeAllDataForNode(ExtendedBN exBN, ExtendedNode exNode) {

        if (nodeMarginalListMap != null) {
            Set keys = nodeMarginalListMap.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                ExtendedNode nodeInMap = (ExtendedNode) iterator.next();
                // This uses identity, not equals(), so only the exact node object has its list
                // destroyed. The remove() after the loop uses the map's key lookup.
                if (nodeInMap == exNode) {
                    MarginalDataItemList marginalDataItemList = (MarginalDataItemList) nodeMarginalListMap
                            .get(nodeInMap);
                    marginalDataItemList.destroy();
                }
            }
            nodeMarginalListMap.remove(exNode);
        }
    }

    // not required
    public void modelPropagationStarting(ModelEvent me) {
    }

    public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
        if (!completionSuccessful && nodeMarginalListMap != null) {
            // On a failed propagation, the event's attributes are taken as the list of BNs that
            // were affected. Only lists for those BNs roll back to their last kept items.
            List effectedBNs = me.getEventAttributes();
            // The loop runs over a copy of the values, so changes to the map during rollback do
            // not affect this loop.
            List mdilists = new ArrayList(nodeMarginalListMap.values());
            for (int i = 0; i < mdilists.size(); i++) {
                MarginalDataItemList mdil = (MarginalDataItemList) mdilists.get(i);
                ExtendedBN mdiBN = mdil.getExBN();
                if (effectedBNs.contains(mdiBN)) mdil.rollbackToLastMarginalDataItems();
            }
        }
    }

    /**
     * Clears data and nullifies all arrays etc. Generally called prior to the
     * class being nullified itself.
     */
    public void destroy() {
        clearNodeMarginalListMap();
        // After this, the store must not be used. Most methods use the map or model without a null
        // check.
        this.model = null;
        this.nodeMarginalListMap = null;
    }

    public void writeXML(Element parentElement) {

        Element marginalDataStoreElement = XMLUtilities.createElement(parentElement, "marginal_data_store", "");

        /* set the attributes */
        marginalDataStoreElement.addAttribute("class", this.getClass().getName());
        // This is the static version, which is shared by all instances.
        marginalDataStoreElement.addAttribute("version", version + "");

        /*write the marginal data items */
        Collection nodeMarginalList = nodeMarginalListMap.values();
        Iterator<MarginalDataItemList> itr = nodeMarginalList.iterator();
        while (itr.hasNext()) {
            MarginalDataItemList mdil = itr.next();
            mdil.writeXML(marginalDataStoreElement);
        }

    }

    /**
     * returns the objects to write to the database as a list of strings
     */
    public List write() throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        // The header line is class~version~count. read() uses the count to know how many list
        // records follow.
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

    public void readXML(Element parentElement) throws MinervaClassMismatchException, Exception {

        Element marginalDataStoreElement = XMLUtilities.getSingleNodeElement(parentElement, "marginal_data_store");

        /* check the class type - throw an exception if it doesn't match this class */
        String classType = XMLUtilities.getStringAttributeValue(marginalDataStoreElement, "class");
        // This throws if the saved class name differs from this class, before any pending lists
        // are cleared.
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        /* clear the marginal data item lists */
        this.marginalDataItemLists.clear();

        List marginalDataItemListElements = XMLUtilities.getNodeSubList(marginalDataStoreElement,
                "marginal_data_item_list");
        for (int i = 0; i < marginalDataItemListElements.size(); i++) {
            Element marginalDataItemListElement = (Element) marginalDataItemListElements.get(i);
            MarginalDataItemList mdil = new MarginalDataItemList();
            mdil.readXML(marginalDataItemListElement);
            // Lists read here are only held until linkUp() resolves their BN and node ids. The
            // live map is left alone until then.
            marginalDataItemLists.add(mdil);
        }

    }

    /**
     * Reads in the marginal data store from file
     */
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            // The version token is read but not checked. Only the class name and the list count
            // are used.
            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");

            /* check the class type - throw an exception if it doesn't match this class */
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());

            /* skip the version as this point */
            st.nextToken();

            /*get the number of marginal data item lists that will follow */
            int numMdils = Integer.parseInt(st.nextToken());

            /* move onto the next line */
            currentLineNumber++;

            /* clear the marginal data item lists */
            this.marginalDataItemLists.clear();

            for (int i = 0; i < numMdils; i++) {
                MarginalDataItemList mdil = new MarginalDataItemList();
                // Each list reads its own lines and returns the index after them, so the lists
                // must be read in the order they were written.
                currentLineNumber = mdil.read(strings, currentLineNumber);
                this.marginalDataItemLists.add(mdil);
            }

            return currentLineNumber;

        } catch (Exception e) {
            // The reported line is one-based, so a failure at index 4 is reported as line 5.
            throw new MinervaReadWriteException("Problem reading MarginalDataItemList at line " + (currentLineNumber + 1), e);
        }
    }

    /**
     * Called after the model has finished reading. Finds the ebns and the nodes
     * from the loaded in MarginalDataItemList
     *
     * @throws ExtendedBNNotFoundException   Thrown when an extended bn cannot be found
     * @throws ExtendedNodeNotFoundException Thrown when an extended node cannot be found
     */
    public void linkUp() throws ExtendedBNNotFoundException, ExtendedNodeNotFoundException {
        // build map using whatever MDILs were just read in
        this.nodeMarginalListMap.clear();

        // The live map is cleared before linking, so lists that were in the map before the read
        // are dropped, not destroyed.
        for (int i = 0; i < marginalDataItemLists.size(); i++) {
            MarginalDataItemList mdil = (MarginalDataItemList) marginalDataItemLists.get(i);

            // Skip any monitor whose IDs no longer resolve.
            ExtendedBN ebn = model.getExtendedBNList().getExtendedBN(mdil.getExtendedBNID());
            // A list whose BN id no longer resolves is logged and dropped, not thrown as an error.
            // It is lost when the pending list is cleared below.
            if (ebn == null) {
                System.err.println("MarginalDataStore.linkUp: skipping monitor \u2014 ExtendedBN with ID "
                        + mdil.getExtendedBNID() + " not found in model");
                continue;
            }
            mdil.setExBN(ebn);

            ExtendedNode enode = ebn.getExtendedNode(mdil.getExtendedNodeID());
            // By this point a list with an unresolved node already has its BN set, but it is still
            // dropped from the map.
            if (enode == null) {
                System.err.println("MarginalDataStore.linkUp: skipping monitor \u2014 ExtendedNode with ID "
                        + mdil.getExtendedNodeID() + " not found in ExtendedBN " + ebn.getName().getShortDescription());
                continue;
            }
            mdil.setExNode(enode);

            this.nodeMarginalListMap.put(enode, mdil);
        }
        // now the orphaned instances can be removed.
        marginalDataItemLists.clear();
    }

    // called for performing core merge where new MDILs will be added
    public void merge(MarginalDataStore toMerge) {
        Map mdiMap = toMerge.getNodeMarginalListMap();
        for (Iterator iterator = mdiMap.keySet().iterator(); iterator.hasNext();) {
            ExtendedNode exNode = (ExtendedNode) iterator.next();
            MarginalDataItemList mdil = (MarginalDataItemList) mdiMap.get(exNode);
            // The BN id is refreshed from the linked BN object, so a later write stores the id
            // under this model. Lists are moved across and keep their keys, not copied.
            mdil.setExtendedBNID(mdil.getExBN().getId());
            this.nodeMarginalListMap.put(exNode, mdil);
        }
    }
}
