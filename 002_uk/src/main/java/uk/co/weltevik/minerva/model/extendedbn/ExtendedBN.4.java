package uk.co.weltevik.minerva.model.extendedbn;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.ModificationLog;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;

public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable, Connectable, NamedFamilyMember,
        Progressable {
    /**
     * A simple warning 'flag' indicating if inconsistent evidence has been
     * entered.
     */
    public boolean inconsistentEvidenceWarningGiven = false;

    /**
     * A counter regarding how many times inconsistent evidence warnings have
     * been given.
     */
    public double inconsistentEvidenceWarningGivenCounter = 0;

    /**
     * A list of children of this model
     */
    List children = new ArrayList();

    private NameDescription name;

    private String connCoreFileName;

    private CoreBN connBN;

    // id of this BN
    private int id;

    private List extendedNodes;

    // fires this BN's events to its listeners
    private ExtendedBNEventGenerator extendedBNEventGenerator;

    private String[] propagationCallSigns = null;

    private List pasteErrorLog = new ArrayList();
    private boolean pasteErrorCritical = false;

    protected boolean progressableTaskDone = false;

    private ModificationLog modificationLog = null;

    // true if no expression variable of any node has the given name
    private boolean checkNameValidityAgainstVariables(String name) {
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode exn = (ExtendedNode) extendedNodes.get(i);
            List variables = exn.getExpressionVariables().getVariables();
            for (int j = 0; j < variables.size(); j++) {
                Variable v = (Variable) variables.get(j);
                // The name check ignores case, so "X" and "x" clash.
                if (v.getName().equalsIgnoreCase(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isCompiled() throws ExtendedBNException {
        // With no connected core BN, the not-found event fires and false is returned instead of
        // throwing.
        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            return false;
        }
        return connBN.isCompiled();
    }

    /**
     * Cell count is the product of every parent's state count times the node's own state count.
     * For example, parents with 3 and 4 states and a node with 2 states give 3 * 4 * 2 = 24 cells.
     * With no parents the result is just the node's own state count.
     */
    public int getNumberOfCellsForNPT(ExtendedNode node) throws InconsistentEvidenceException, ExtendedBNException {
        int parentStateNumber = 1;
        List parents = getParentNodes(node);
        for (int i = 0; i < parents.size(); i++) {
            ExtendedNode extendedNode = (ExtendedNode) parents.get(i);
            parentStateNumber *= extendedNode.getExtendedStates().size();
        }
        return parentStateNumber * node.getExtendedStates().size();
    }

    public ModificationLog getModificationLog() {
        // The title is refreshed from the BN's current short description on every call. The log
        // stays null until the first item is added, and again after a reset.
        if (modificationLog != null) {
            modificationLog.setTitle(name.getShortDescription());
        }
        return modificationLog;
    }

    public ModificationLog.ModificationLogItem addModificationLogItem(NameDescription description) {
        if (modificationLog == null) {
            modificationLog = new ModificationLog();
        }
        return modificationLog.addLog(description);
    }

    public void resetModificationLog() {
        modificationLog = null;
    }

    public List getParentNodes(ExtendedNode enode) throws ExtendedBNException {
        return getParentNodes(enode.getConnNodeId());
    }

    // counts the parents that are continuous or integer interval nodes, ranked nodes excluded
    public int getConParentsNumber(ExtendedNode enode) throws ExtendedBNException {
        List pnodes = getParentNodes(enode.getConnNodeId());
        int count = 0;
        for (int i = 0; i < pnodes.size(); i++) {
            ExtendedNode n = (ExtendedNode) pnodes.get(i);
            // The RankedEN test comes first, so a ranked node is never counted even if it is also
            // a ContinuousEN or IntegerIntervalEN.
            if (!(n instanceof RankedEN) && (n instanceof ContinuousEN || n instanceof IntegerIntervalEN)) {
                count++;
            }
        }
        return count;
    }

    public List getParentNodes(String connNodeID) throws ExtendedBNException {
        try {
            List parentNodes = new ArrayList();
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }
            // Parents follow the core BN's parent id order. Ids are matched case-insensitively,
            // and a core id with no extended node adds nothing.
            String[] parentIds = connBN.getParentIds(connNodeID);
            for (int i = 0; i < parentIds.length; i++) {
                String id = parentIds[i];
                for (int j = 0; j < extendedNodes.size(); j++) {
                    ExtendedNode temp = (ExtendedNode) extendedNodes.get(j);
                    if (temp.getConnNodeId().equalsIgnoreCase(id)) {
                        parentNodes.add(temp);
                    }
                }
            }
            return parentNodes;
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }

    public List getParentConnectedNodeIds(ExtendedNode child) {
        List connIds = new ArrayList();
        try {
            List parents = getParentNodes(child);
            for (int i = 0; i < parents.size(); i++) {
                ExtendedNode parentNode = (ExtendedNode) parents.get(i);
                String connId = parentNode.getConnNodeId();
                connIds.add(connId);
            }
        } catch (ExtendedBNException ebne) {
            ebne.printStackTrace(Logger.err());
        }
        return connIds;
    }

    public List getChildNodes(ExtendedNode enode) throws ExtendedBNException {
        try {
            List childNodes = new ArrayList();
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }
            String[] childIds = connBN.getChildrenIds(enode.getConnNodeId());
            for (int i = 0; i < childIds.length; i++) {
                String id = childIds[i];
                for (int j = 0; j < extendedNodes.size(); j++) {
                    ExtendedNode temp = (ExtendedNode) extendedNodes.get(j);
                    if (temp.getConnNodeId().equalsIgnoreCase(id)) {
                        childNodes.add(temp);
                    }
                }
            }
            return childNodes;
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }

    private int getNextExtendedNodeId() {
        return Identifier.getNextAvailableId(extendedNodes);
    }

    public String getConnCoreFileName() {
        return connCoreFileName;
    }

    public void setConnCoreFileName(String connCoreFileName) {
        this.connCoreFileName = connCoreFileName;
    }

    public String[] getPropagationCallSigns() {
        return propagationCallSigns;
    }

    public void setPropagationCallSigns(String[] propagationCallSigns) {
        this.propagationCallSigns = propagationCallSigns;
    }

    public void addExtendedBNListener(ExtendedBNListener ebnl) {
        extendedBNEventGenerator.addExtendedBNListener(ebnl);
    }

    public void removeExtendedBNListener(ExtendedBNListener ebnl) {
        extendedBNEventGenerator.removeExtendedBNListener(ebnl);
    }

    /**
     * After this, extendedNodes is null. getInputNodes and getOutputNodes then return empty lists.
     */
    public void destroy() {
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
            enode.removeExtendedNodeListener(this);
        }
        extendedNodes = null;
    }

    @Override
    public void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent ene) {
        // The flag is only ever set to true here, and the counter grows by one for each
        // inconsistent-evidence event.
        inconsistentEvidenceWarningGiven = true;
        inconsistentEvidenceWarningGivenCounter += 1.0;
        String errorText = ene.getErrorText() + " for " + getName();
        InconsistentEvidenceException inconEv = new InconsistentEvidenceException(errorText,
                (ExtendedNode) ene.getSource(), null);
        extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this, inconEv.getInformationMessage());
    }

    public void extendedNodeNameDescriptionChanged(ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeNameDescriptionChanged");
    }

    @Override
    public void extendedNodeMarginalsChanged(ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeMarginalsChanged");
    }

    @Override
    public void nodeChanged(ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "");
    }

    @Override
    public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {
        try {
            ExtendedNode enode = (ExtendedNode) ene.getSource();
            String oldConnNodeId = ene.getOldConnNodeId();
            String newConnNodeId = ene.getNewConnNodeId();
            // When a node's core id changes, each child's functions have the old parent id
            // replaced by the new one. Failures are logged and not passed on.
            List children = getChildNodes(enode);
            for (int i = 0; i < children.size(); i++) {
                ExtendedNode childNode = (ExtendedNode) children.get(i);
                childNode.updateFunctionsParentConnNodeId(oldConnNodeId, newConnNodeId);
            }
        } catch (Exception ee) {
            ee.printStackTrace(Logger.err());
        }
    }

    @Override
    public void extendedStateAdded(ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedStateAdded");
    }

    @Override
    public void extendedStateRemoved(ExtendedNodeEvent ene, int indexOfStateRemoved) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedStateRemoved");
    }

    @Override
    public void extendedNodeStateNameChanged(ExtendedNodeEvent ene, ExtendedState es) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeStateNameChanged");
    }

    @Override
    public void extendedNodeParentCountReached(ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeParentCountReached");
    }

    @Override
    public void extendedNodeVariableAdded(ExtendedNodeEvent ene, Variable addedVarible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "variableAdded");
    }

    @Override
    public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVarible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "variableRemoved");
    }

    public void extendedNodeRemoved(ExtendedNode exNode) {
        extendedBNEventGenerator.fireExtendedNodeRemoved(this, exNode);
    }

    @Override
    public void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene, boolean visible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeVisibleAttributeChanged");
    }

    public void fireExtendedBNAboutToBePropagated(ExtendedBN ebn) {
        extendedBNEventGenerator.fireExtendedBNAboutToBePropagated(ebn, propagationCallSigns);
    }

    public void fireExtendedBNConnBNNotFound(boolean compile) throws ExtendedBNException {
        extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, compile);
    }

    @Override
    public void extendedNodeConnBNNotFound(ExtendedNodeEvent ene) throws ExtendedBNException {
        extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
    }

    public void regenerateNPT(ExtendedNode enode) throws InconsistentEvidenceException, ExtendedBNException,
            MinervaRangeException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        regenerateNPT(enode, false, false, false);
    }

    public void regenerateNPT(ExtendedNode node, boolean autoExtendStateRanges, boolean autoRestrictStateRanges,
            boolean imitateNewEvidence) throws ExtendedBNException, MinervaRangeException,
            InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        // dynamically discretised continuous nodes get no generated NPT
        boolean notDD = true;
        if (node instanceof ContinuousEN && ((ContinuousEN) node).isDynamicallyDiscretisable()) {
            notDD = false;
        }
        // Mode 1 is a single node function and mode 2 is functions partitioned on model parent
        // nodes. Any other mode leaves the NPT untouched.
        int functionType = node.getFunctionMode();
        switch (functionType) {
            case 1:
                {
                    // a single node function
                    ExtendedNodeFunction currentNodeFunction = node.getCurrentNodeFunction();
                    // A function that is missing or not fully specified leaves the NPT as it was,
                    // and saved priors are not restarted.
                    if (currentNodeFunction != null && currentNodeFunction.isFullySpecified() && notDD) {
                        generateNPTForNodeFunction(node, currentNodeFunction, autoExtendStateRanges,
                                autoRestrictStateRanges, imitateNewEvidence);
                        restartSavedPriors();
                        return;
                    }
                    return;
                }
            case 2:
                {
                    // functions partitioned on model parent nodes
                    boolean done = false;
                    if (notDD) {
                        done = generateNPTForModelNodeFunction(node, autoExtendStateRanges, autoRestrictStateRanges,
                                imitateNewEvidence);
                    } else {
                        // A dynamically discretised node in mode 2 counts as done and still
                        // restarts saved priors, which the mode 1 path does not do.
                        done = true;
                    }
                    if (!done) {
                        return;
                    }
                    restartSavedPriors();
                    return;
                }
            default:
                return;
        }
    }

    private void generateNPTForNodeFunction(ExtendedNode node, ExtendedNodeFunction nodefunction,
            boolean autoExtendStateRanges, boolean autoRestrictStateRanged, boolean imitateNewEvidence)
            throws ExtendedBNException, MinervaRangeException, InconsistentEvidenceException,
            NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        NPTGenerator mfc = new NPTGenerator(this, node);
        List parentNodes = getParentNodes(node);
        List functionParams = nodefunction.getParameters();
        // The generator decides how many functions it needs. Each one is a separate instance built
        // from the same function name, parents and parameters.
        int numberOfFunctions = mfc.howManyFunctionsDoINeed();
        Function[] functions = new Function[numberOfFunctions];
        for (int i = 0; i < numberOfFunctions; i++) {
            Function f = Function.createFunction(nodefunction.getName(), node, parentNodes, functionParams);
            functions[i] = f;
        }
        mfc.setFunctions(functions);
        mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanged, imitateNewEvidence, false, false);
    }

    private boolean generateNPTForModelNodeFunction(ExtendedNode node, boolean autoExtendStateRanges,
            boolean autoRestrictStateRanges, boolean imitateNewEvidence) throws ExtendedBNException,
            MinervaRangeException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException,
            NPTGeneratorException {
        NPTGenerator mfc = new NPTGenerator(this, node);
        List modelParentNodes = node.getCurrentPartitionedParentModelNodes();
        List parentStateFunctions = node.getCurrentPartitionedModelNodeFunctions();
        List functions = new ArrayList();
        for (int i = 0; i < parentStateFunctions.size(); i++) {
            ExtendedNodeFunction enf = (ExtendedNodeFunction) parentStateFunctions.get(i);
            // The generator is handed clones of the node's partitioned functions, not the node's
            // own list.
            functions.add(enf.clone());
        }
        boolean result = true;
        try {
            result = mfc.createFunctionListForModelNodes(modelParentNodes, functions);
        } catch (NPTGeneratorException e) {
            // An error is rethrown unless the generator says it can continue. In that case result
            // keeps its initial true, and NPT generation goes ahead.
            if (!mfc.isCanContinueFromError()) {
                throw e;
            }
            e.printStackTrace(Logger.err());
        }
        // A false result means no NPT was generated, so the caller skips restarting saved priors.
        if (!result) {
            return false;
        }
        mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanges, imitateNewEvidence, false, false);
        return true;
    }

    /**
     * This returns an empty list when there are no nodes or the BN has been destroyed.
     */
    public List getInputNodes() {
        List inputNodes = new ArrayList();
        if (extendedNodes != null) {
            for (int i = 0; i < extendedNodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
                if (enode.isConnectableInputNode()) {
                    inputNodes.add(enode);
                }
            }
        }
        return inputNodes;
    }

    public List getOutputNodes() {
        List outputNodes = new ArrayList();
        if (extendedNodes != null) {
            for (int i = 0; i < extendedNodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
                if (enode.isConnectableOutputNode()) {
                    outputNodes.add(enode);
                }
            }
        }
        return outputNodes;
    }

    /**
     * Paste particular nodes, and their functions, into this model
     *
     * @param exNodes      the nodes to paste
     * @param connections  the connections between the copied nodes
     * @param copiedFromBN the BN the nodes were copied from
     * @param type         either 'cut' or sommat else
     * @param clonedNodes  maps the copied nodes to their clones
     */
    public void paste(List exNodes, List connections, ExtendedBN copiedFromBN, String type, Map clonedNodes)
            throws ExtendedBNException {
        try {
            pasteErrorCritical = false;
            // The log is reset on every paste, so only errors from this call can cause the
            // exception at the end.
            pasteErrorLog = new ArrayList();
            if (exNodes.size() > 0) {
                // reorder the nodes according to their Hugin handles
                try {
                    List attributes = new ArrayList();
                    attributes.add(exNodes);
                    attributes.add(connections);
                    attributes.add(type);
                    attributes.add(copiedFromBN);
                    // The task length is worked out from the same nodes, connections, type and
                    // source BN before any work starts. Progress then advances by the node count,
                    // and by one for each parent link handled.
                    calculateLengthOfProgressableTask(0, attributes);

                    Object[] items = GenericHelper.convertListToArray(exNodes);
                    // Sort the items by their Hugin handles. This is done my
                    // using a generic quicksort on only the hugin nodeIds and
                    // having the quicksort arbitrarily manipulate a referenced
                    // array of Objects based on the sorting of an array of
                    // hugin node ids.
                    int[] indices = new int[items.length];
                    // Each node's sort key is the id of its core node in the source BN, looked up
                    // through its alternate id. The quicksort reorders items in step with indices,
                    // so items come out in core-id order.
                    for (int i = 0; i < exNodes.size(); i++) {
                        ExtendedNode currentEXN = (ExtendedNode) exNodes.get(i);
                        indices[i] = copiedFromBN.getConnBN().getNodeWithAltId(currentEXN.getConnNodeId()).getNodeID();
                    }
                    GenericHelper.quicksort(indices, items, 0, items.length - 1);
                    // restore this ordering to exNodes
                    exNodes = GenericHelper.convertArrayToList(items);
                } catch (Exception e) {
                    pasteErrorLog.add(new StringBuffer(
                            "An unknown error has occured during pre-processing for the Paste operation. This may have an effect on the NPT's of the pasted nodes and they should therefore be checked thoroughly.")
                            .toString());
                    e.printStackTrace(Logger.err());
                }

                updateCurrentProgress(exNodes.size());
                // A cut pasted back into the same BN leaves the nodes as they are. clonedNodes is
                // only filled and read on the non-cut path.
                if (type.equalsIgnoreCase("cut")) {
                    if (this != copiedFromBN) {
                        updateExtendedNodesDuringPasteFollowingCut(exNodes, copiedFromBN, connections);
                    }
                } else {
                    createClonedNodes(exNodes, copiedFromBN, clonedNodes);
                    // connect the newly pasted nodes, depending on their
                    // original connections
                    // create ordered list of parents for each old node
                    // index by old-style nodes
                    TreeMap<ExtendedNode, List<ExtendedNode>> original_parent_ordering = new TreeMap<ExtendedNode, List<ExtendedNode>>();
                    for (int i = 0; i < connections.size(); i++) {
                        ExtendedNode[][] conn = (ExtendedNode[][]) connections.get(i);
                        ExtendedNode oldend = conn[0][1];
                        // An end node that appears in several connections is recorded once. Its
                        // parent list is copied at that point, in the order the source BN returns
                        // it.
                        if (!original_parent_ordering.containsKey(oldend)) {
                            // keep a copy of the parent list of the source BN
                            List<ExtendedNode> old_parents = new ArrayList<ExtendedNode>(
                                    copiedFromBN.getParentNodes(oldend));
                            original_parent_ordering.put(oldend, old_parents);
                        }
                    }
                    // connect new nodes in same order
                    for (ExtendedNode oldend : original_parent_ordering.keySet()) {
                        ExtendedNode newend = (ExtendedNode) clonedNodes.get(oldend);
                        List<ExtendedNode> oldend_parents = original_parent_ordering.get(oldend);
                        for (ExtendedNode oldstart : oldend_parents) {
                            ExtendedNode newstart = (ExtendedNode) clonedNodes.get(oldstart);
                            // a parent that was not cloned stays the original node
                            if (newstart == null) {
                                newstart = oldstart;
                            }
                            String start = newstart.getName().getShortDescription();
                            String end = newend.getName().getShortDescription();
                            try {
                                // A link is made only when both ends are already in this BN.
                                // Otherwise it is reported on the output log and skipped, without
                                // going into the paste error log.
                                if (extendedNodes.contains(newstart) && extendedNodes.contains(newend)) {
                                    // connect
                                    newstart.addChild(newend);
                                } else {
                                    Logger.out().println("Trying to make invalid connection between " + start + " and "
                                            + end + ". Connection Ignored.");
                                }
                                updateCurrentProgress(1);
                            } catch (Exception e) {
                                if (Logger.isDebugMode())
                                    e.printStackTrace(Logger.err());
                                pasteErrorLog.add(new StringBuffer("Error creating link between ").append(start)
                                        .append(" and ").append(end).append(".").toString());
                            }
                        }
                    }

                    // clone NPTs and functions once all cloned nodes are connected
                    cloneNodeNPTs(clonedNodes, copiedFromBN);
                    cloneNodeFunctions(clonedNodes, copiedFromBN);

                }

            }
        } catch (Exception e) {
            pasteErrorLog.add(new StringBuffer(
                    "An unknown error has occured during the Paste operation. Please check the pasted nodes to make sure the operation has completed sucessfully.")
                    .toString());
            e.printStackTrace(Logger.err());
        }
        // This is set before the error check, so progress listeners see the task end even when the
        // paste throws.
        progressableTaskDone = true;
        // Any logged error, even one from a step that was recovered, makes the whole paste throw
        // once all the work is done.
        if (pasteErrorLog.size() > 0)
            throw new ExtendedBNException(
                    "An Error has occured during the Paste operation.\nPlease see the Paste error log for further details.");
    }
}
