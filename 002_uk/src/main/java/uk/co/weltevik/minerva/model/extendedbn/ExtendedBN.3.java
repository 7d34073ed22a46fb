package uk.co.weltevik.minerva.model.extendedbn;

import com.singularsys.jep.JepException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.OutputLogHTMLWriter;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;

/**
 * Wraps one CoreBN and keeps its extended nodes in insertion order. It listens to each node added
 * through addExtendedNode(node, flag) and reports changes through its event generator.
 */
public class ExtendedBN extends Object implements ExtendedNodeListener, Nameable, Writable
, Connectable, NamedFamilyMember, Progressable
{

    // indicate when an inconsistency has been discovered
    public boolean inconsistentEvidenceWarningGiven = false;

    // count how many times inconsistent evidence has been encountered in total
    public double inconsistentEvidenceWarningGivenCounter = 0;

    List children = new ArrayList();
    private CoreBN connBN;
    private List extendedNodes;
    private ExtendedBNEventGenerator extendedBNEventGenerator;
    /**
     * Passed unchanged to the propagated and evidence-retracted events; null until something sets
     * it.
     */
    private String[] propagationCallSigns = null;
    /**
     * Must be non-null before propagate meets a core error, because both catch blocks write to it.
     */
    protected Model model = null;

    // this is used to store any expression error messages
    public ArrayList<String> expressionMessages = new ArrayList<String>();

    // this is used to store any expression error status -- should be aligned with the expressionMessages
    public ArrayList<String> expressionStatus = new ArrayList<String>();


    /**
     * Propagate the network.
     * 
     * @param fireUpExtendedNodeEvents
     *            Indicates whether the effected extended nodes are to fire up
     *            marginals changed events.
     * @param logging
     *            Indicates whether a calculation report is written to the output log.
     * @throws ExtendedBNException
     */
    public boolean propagate(boolean fireUpExtendedNodeEvents, boolean logging) throws ExtendedBNException,
            NPTGeneratorException
    {

        // Nothing in this method sets this to false, so callers learn of a failed calculation only
        // through the inconsistent-evidence event.
        boolean expressionOK = true;

        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, true);
        }
        try {
            fireExtendedBNAboutToBePropagated(this);

            connBN.propagate();
            // The report is written only when logging is requested and the network has at least
            // one extended node.
            if (logging && this.getExtendedNodes().size() != 0)
            {
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer
                        .append("<tr><td>________________________________________________________________________<tr><td>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("New calculation start time: "
                        + (new java.util.Date()).toGMTString());
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer
                        .append("<tr><td>________________________________________________________________________<tr><td>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");

                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer
                        .append("<tr><td><h4>Junction Tree structure report for " + this.getName() + "</h4><tr><td>");
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");
                this.printJunctionTreeReport();
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("Calculation end time: "
                        + (new java.util.Date()).toGMTString());
                uk.co.weltevik.minerva.model.Model.outputLogStringBuffer.append("<br></br>");

                if (logging)
                {
                    // Failing to write the HTML log is ignored so that it never turns a successful
                    // propagation into a failure.
                    try
                    {
                        OutputLogHTMLWriter.generateHtml(uk.co.weltevik.minerva.model.Model.outputLogStringBuffer);
                    }
                    catch (IOException ioe)
                    {
                        // ignore this
                    }
                }
            }

        }
        catch (CoreBNException e)
        {

            // Also used as a flag to indicate that Inconsistent Evidence has
            // been found at some point in the life of the model instance
            inconsistentEvidenceWarningGiven = true;
            // Used to determine if Inconsistent Evidence has been found
            // multiple times in the life of the model instance
            inconsistentEvidenceWarningGivenCounter++;
            // The model-wide flag is set as well as this network's own flag and counter, so the
            // model sees an inconsistency from any of its networks.
            model.inconsistentEvidencePropagated = true;

            String errorText = "Error calculating " + getName() + "\n" + e;
            // Core state is rolled back before listeners hear of the error, so they observe the
            // restored network rather than a half-propagated one.
            this.rollBackCores();
            extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this, errorText);
            // Returns early, so neither marginal events nor the propagated event fire after a
            // failed calculation.
            return expressionOK;
        }
        catch (CoreBNInconsistentEvidenceException e)
        {
            // Also used as a flag to indicate that Inconsistent Evidence has
            // been found at some point in the life of the model instance
            inconsistentEvidenceWarningGiven = true;
            // Used to determine if Inconsistent Evidence has been found
            // multiple times in the life of the model instance
            inconsistentEvidenceWarningGivenCounter++;
            model.inconsistentEvidencePropagated = true;

            String errorText = "Error calculating " + getName() + " due to normalisation error\n";
            this.rollBackCores();
            InconsistentEvidenceException inconEv = new InconsistentEvidenceException(errorText, e, this);
            extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this, inconEv.getInformationMessage());
            return expressionOK;
        }

        // Without the flag, neither node marginal events nor the network propagated event fire.
        if (!fireUpExtendedNodeEvents)
        {
            return expressionOK;
        }

        // Every node fires its marginals event before the network-level propagated event, so
        // network listeners run after all node listeners have been notified.
        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
            n.fireMarginalsChangedEvent();
        }

        extendedBNEventGenerator.fireExtendedBNPropagated(this, propagationCallSigns);

        return expressionOK;
    }

    public void printJunctionTreeReport()
    {
        try
        {
            // Without an attached core network this silently does nothing. Core errors go to the
            // error log and are not rethrown.
            if (connBN != null)
            {
                connBN.printJunctionTreeReport();
            }
        }
        catch (CoreBNException cbne)
        {
            cbne.printStackTrace(Logger.err());
        }
    }

    /**
     * The only effect is the not-found notification when no core network is attached.
     */
    public void compile() throws ExtendedBNException, InconsistentEvidenceException
    {
        if (connBN == null)
        {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
        }

    }
    
    

    public void reinitialise(boolean fireUpExtendedNodeEvents) throws ExtendedBNException, InconsistentEvidenceException
    {
        try
        {
            if (connBN == null)
            {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, true);
            }
            connBN.reinitialise();
            // Core state is reinitialised either way; the flag only controls whether node events
            // and the all-evidence-retracted event fire.
            if (!fireUpExtendedNodeEvents)
            {
                return;
            }

            for (int i = 0; i < extendedNodes.size(); i++)
            {
                ExtendedNode n = (ExtendedNode) extendedNodes.get(i);
                n.fireMarginalsChangedEvent();
            }

            extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this, propagationCallSigns);
        }
        catch (CoreBNException e)
        {
            throw new ExtendedBNException(e);
        }
        catch (CoreBNInconsistentEvidenceException e)
        {
            throw new InconsistentEvidenceException("Inconsistent evidence", e);
        }
    }

    /**
     * Always fires the reinitialised events.
     */
    public int revertToSavedPriors(int priorIndex) throws ExtendedBNException, InconsistentEvidenceException
    {
        return revertToSavedPriors(priorIndex, true);
    }

    /**
     * Reverts every node to the same prior index and returns that index. The index is the smallest
     * last-saved index over all nodes, capped at the requested one. Nodes reporting -1 have no
     * saved prior and are ignored. For example, with saved indexes 3, 5 and -1 and a request for
     * 4, every node reverts to 3 and 3 is returned. If no node has a saved prior, the requested
     * index is used as is.
     */
    private int revertToSavedPriors(int priorIndex, boolean fireReinitialisedEvent) throws ExtendedBNException,
            InconsistentEvidenceException
    {
        int maxIndex = Integer.MAX_VALUE;
        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
            int myMaxIndex = node.getLastSavedPriorIndex();
            if (myMaxIndex != -1 && myMaxIndex < maxIndex)
            {
                maxIndex = myMaxIndex;
            }
        }

        if (priorIndex < maxIndex)
        {
            maxIndex = priorIndex;
        }

        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
            node.revert2savedPrior(maxIndex);
        }
        // Core state is rebuilt after all nodes have reverted, so the core network reflects the
        // restored priors.
        reinitialise(fireReinitialisedEvent);
        return maxIndex;
    }

    public void restartSavedPriors() throws ExtendedBNException
    {

    }

    /**
     * Add an extended node, register this network as its listener, bind this network
     * as its NPT owner and fire a node added event.
     * 
     * @param extendedNode
     *            the extended node to add
     * @param autoAssignId
     *            true if the extended node Id of the extended node being added is to be allocated
     *            by this model instance.
     */

    public void addExtendedNode(ExtendedNode extendedNode, boolean autoAssignId)
    {
        // When autoAssignId is false, the node keeps whatever id it already has, so the caller
        // must keep ids unique.
        if (autoAssignId)
        {
            extendedNode.setId(getNextExtendedNodeId());
        }
        extendedNodes.add(extendedNode);
        extendedNode.addExtendedNodeListener(this);
        extendedNode.bindNptOwner(this);
        extendedBNEventGenerator.fireExtendedNodeAdded(this, extendedNode);
    }

    /**
     * This overload always assigns a new id. It does not register this network as a listener and
     * fires no node-added event, unlike the two-argument form.
     */
    public void addExtendedNode(ExtendedNode extendedNode)
    {
        extendedNode.setId(getNextExtendedNodeId());
        extendedNodes.add(extendedNode);
        extendedNode.bindNptOwner(this);
    }

    /**
     * Create a new extended node.
     * 
     * @param type
     *            is the fully qualified name of the extended node type
     * @param name
     *            is the name and description of the extended node
     * @return the newly created extended node
     * @throws ExtendedNodeCreationException
     *             if the extended node could not be created
     */
    public ExtendedNode createNewExtendedNode(String type, NameDescription name) throws ExtendedNodeCreationException
    {
        try
        {
            ExtendedNode enode = null;
            // The core node is created first and named from the short description. Its alt id
            // becomes the extended node's connection id.
            CoreBNNode cnode = connBN.createNewCoreBNNode(name.getShortDescription());
            String orriginalName = cnode.getAltId();
            // rename the core node with a numeric suffix if its id clashes with an expression variable
            if (!(this.checkNameValidityAgainstVariables(orriginalName)))
            {
                // Tries suffixes _1, _2, ... until a candidate passes the variable check and the
                // core network accepts the rename. For example, "a" clashing with a variable
                // becomes "a_1" if that is free. The counter also advances when the core rejects a
                // name.
                boolean valid = false;
                int counter = 1;
                while (!valid)
                {
                    String newName = orriginalName + "_" + counter;
                    if (this.checkNameValidityAgainstVariables(newName))
                    {
                        valid = connBN.updateNodeAltId(orriginalName, newName);
                    }
                    counter++;
                }
            }

            // The type must name an ExtendedNode class with a public (NameDescription, CoreBN)
            // constructor. Any failure, including a failed cast, is wrapped in
            // ExtendedNodeCreationException below.
            Class nodeClass = Class.forName(type);
            Class[] argClasses =
            { NameDescription.class, CoreBN.class };

            Constructor constructor = nodeClass.getConstructor(argClasses);

            Object[] args =
            { name, connBN };
            enode = (ExtendedNode) constructor.newInstance(args);
            // Reads the alt id from the core node at this point rather than reusing orriginalName.
            enode.setConnNodeId(cnode.getAltId());

            enode.configureDefaultExtendedStates();

            // Adding with autoAssignId true gives the node a fresh id, registers this network as
            // its listener and fires the node-added event. The new node is then flagged so that
            // its NPT is built on first use.
            addExtendedNode(enode, true);
            enode.setNptReCalcRequired(true);
            return enode;
        }
        catch (Exception e)
        {
            throw new ExtendedNodeCreationException(e);
        }
    }

    /**
     * Return an id that is not used by any extended node or expression variable.
     * 
     * @return a String
     */
    public String getAvailableNodeId()
    {

        // Returns the first "node_<i>" not already used, counting from 0. For example, if node_0
        // and node_1 are taken, it returns node_2. Both node connection ids and expression
        // variable names are collected. Comparison is in lower case, so "Node_0" also blocks
        // node_0. It gives up after one million candidates.
        String prefix = "node_";
        String id = "";
        Set<String> ids = new HashSet<String>();
        for (ExtendedNode en : (List<ExtendedNode>) extendedNodes)
        {
            ids.add(en.getConnNodeId().toLowerCase());
            for (Variable var : (List<Variable>) en.getExpressionVariables().getVariables())
            {
                ids.add(var.getName().toLowerCase());
            }
        }
        for (int i = 0; i < 1000000; ++i)
        {
            id = prefix + i;
            if (!ids.contains(id))
            {
                return id;
            }
        }
        throw new RuntimeException("Failed to generate a new unique ID");
    }

    /*
     * Methods to create and add the standard Extended Nodes......
     */

    public LabelledEN addLabelledNode(String id, String name) throws CoreBNNodeNotFoundException, ExtendedBNException
    {

        try
        {
            // The given name serves as both short and long description. The core node is then
            // renamed to the requested id. The other add*Node methods below follow the same
            // pattern.
            LabelledEN len = (LabelledEN) createNewExtendedNode(LabelledEN.class.getName(), new NameDescription(name,
                    name));
            updateConnNodeId(len, id);
            return len;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }

    public BooleanEN addBooleanNode(String id, String name) throws CoreBNNodeNotFoundException, ExtendedBNException
    {
        try
        {
            BooleanEN ben = (BooleanEN) createNewExtendedNode(BooleanEN.class.getName(),
                    new NameDescription(name, name));
            updateConnNodeId(ben, id);
            return ben;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }
    }

    public ContinuousIntervalEN addContinuousIntervalNode(String id, String name) throws CoreBNNodeNotFoundException,
            ExtendedBNException
    {
        try
        {

            ContinuousIntervalEN cien = (ContinuousIntervalEN) createNewExtendedNode(
                    ContinuousIntervalEN.class.getName(), new NameDescription(name, name));
            updateConnNodeId(cien, id);
            return cien;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }

    public ContinuousIntervalEN addSimulationNode(String id, String name) throws CoreBNNodeNotFoundException,
            ExtendedBNException
    {
        try
        {

            ContinuousIntervalEN cien = (ContinuousIntervalEN) createNewExtendedNode(
                    ContinuousIntervalEN.class.getName(), new NameDescription(name, name));
            updateConnNodeId(cien, id);
            // A simulation node starts with three intervals split at -1 and 1, unbounded at both
            // ends, and a Normal expression. The expression parameters are held as strings. States
            // are created before the expression is set.
            cien.setSimulationNode(true);
            DataSet cids = new DataSet();
            cids.addIntervalDataPoint(Double.NEGATIVE_INFINITY, -1.0);
            cids.addIntervalDataPoint(-1.0, 1.0);
            cids.addIntervalDataPoint(1.0, Double.POSITIVE_INFINITY);
            List parameters = new ArrayList();
            parameters.add("0");
            parameters.add("100000");
            ExtendedNodeFunction enf = new ExtendedNodeFunction("Normal", parameters);
            cien.createExtendedStates(cids);
            cien.setExpression(enf);
            return cien;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }

    public IntegerIntervalEN addIntegerIntervalNode(String id, String name) throws CoreBNNodeNotFoundException,
            ExtendedBNException
    {
        try
        {

            IntegerIntervalEN iien = (IntegerIntervalEN) createNewExtendedNode(IntegerIntervalEN.class.getName(),
                    new NameDescription(name, name));
            updateConnNodeId(iien, id);
            return iien;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }

    public DiscreteRealEN addDiscreteRealNode(String id, String name) throws CoreBNNodeNotFoundException,
            ExtendedBNException
    {
        try
        {
            DiscreteRealEN dren = (DiscreteRealEN) createNewExtendedNode(DiscreteRealEN.class.getName(),
                    new NameDescription(name, name));

            updateConnNodeId(dren, id);

            return dren;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }

    public RankedEN addRankedNode(String id, String name) throws CoreBNNodeNotFoundException, ExtendedBNException
    {
        try
        {
            RankedEN ren = (RankedEN) createNewExtendedNode(RankedEN.class.getName(), new NameDescription(name, name));

            updateConnNodeId(ren, id);

            return ren;

        }
        catch (CoreBNNodeNotFoundException cbne)
        {
            throw new ExtendedBNException(cbne);
        }

    }


    /**
     * Delete an extended node.
     * 
     * @param enode
     *            the extended node to delete
     * @throws ExtendedBNException
     */
    public void deleteExtendedNode(ExtendedNode enode) throws ExtendedBNException
    {
        removeExtendedNode(enode);
    }

    /**
     * Delete an extended node.
     * 
     * @param enode
     *            the extended node to delete
     * @throws ExtendedBNException
     */
    public void removeExtendedNode(ExtendedNode enode) throws ExtendedBNException
    {
        try
        {
            if (connBN == null)
            {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }
            // Children are updated while the edges to enode still exist in the core network. The
            // core node is removed only afterwards.
            List children = getChildNodes(enode);

            for (int i = 0; i < children.size(); i++)
            {
                ExtendedNode child = (ExtendedNode) children.get(i);

                List<ExtendedNode> parents = getParentNodes(child);
                // enode is taken out of the parent list, so only the parents that stay are
                // compared against the child's partitioning nodes.
                parents.remove(enode);

                // Partitioned expressions are adjusted only for continuous children that keep at
                // least one parent.
                if(!parents.isEmpty() && child instanceof ContinuousEN) {
                    List<ExtendedNode> old_part_nodes = new ArrayList<>(child.getPartitionedExpressionModelNodes());
                    old_part_nodes.removeAll(parents);
                    if(!old_part_nodes.isEmpty()) {
                        // The product of state counts of the partitioning nodes being dropped,
                        // with simulation nodes skipped. It starts at 1, so the product is 1 if
                        // every dropped node is a simulation node. For example, dropped nodes with
                        // 2 and 3 states give 6.
                        int numOfPartitions = old_part_nodes.stream()
                                .filter(p-> !(p instanceof ContinuousEN && ((ContinuousEN)p).isSimulationNode()))
                                .map(ExtendedNode::getExtendedStates)
                                .map(List::size)
                                .reduce(1, (a, b) -> a * b);
                        child.getPartitionedExpressionModelNodes().removeAll(old_part_nodes);
                        List px = child.getPartitionedExpressions();
                        px.removeAll(px.subList(numOfPartitions - 1, px.size() - 1));
                    }
                }

                // Every former child must rebuild its NPT, whether or not its partitions changed.
                child.setNptReCalcRequired(true);
            }

            CoreBNNode corenode = connBN.getNodeWithAltId(enode.connNodeId);
            connBN.removeNode(corenode);
            enode.removeExtendedNodeListener(this);
            extendedNodes.remove(enode);
            // The removal event fires last, once the node is gone from the core network and from
            // this list.
            extendedBNEventGenerator.fireExtendedNodeRemoved(this, enode);
        }
        catch (CoreBNException cbne)
        {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Remove a specified relationship and fire a event to the ExtendedNode listeners -- set the NPT recalc flag
     * on the child to true.
     * 
     * @param parentNode
     *            the parent node
     * @param childNode
     *            the child node
     * @throws ExtendedBNException
     * @throws JepException
     */
    public void removeRelationship(ExtendedNode parentNode, ExtendedNode childNode) throws ExtendedBNException,
            JepException
    {
        // Expressions are not checked on this path.
        this.removeRelationship(parentNode, childNode, false);
    }

    /**
     * Remove a specified relationship and fire a event to the ExtendedNode listeners.
     * 
     * @param parentNode
     *            the parent node
     * @param childNode
     *            the child node
     * @param checkExpressions
     *            set whether the expressions of the network are to be checked.
     * @throws ExtendedBNException
     * @throws JepException
     */
    public void removeRelationship(ExtendedNode parentNode, ExtendedNode childNode, boolean checkExpressions)
            throws ExtendedBNException, JepException
    {
        try
        {
            List nodes = this.getExtendedNodes();
            // With no extended nodes, no edge is removed. Only the expression check runs, and the
            // first "notok" status found has its message shown and added to the model errors.
            // Status and message lists are matched by index. Clearing them after reporting also
            // ends the loop.
            if (nodes.isEmpty())
            {
                if (checkExpressions)
                {
                    this.checkExpressions();
                }
                childNode.setNptReCalcRequired(true);
                for (int k = 0; k < expressionStatus.size(); k++)
                {
                    String status = expressionStatus.get(k);
                    if (status.equals("notok"))
                    {
                        StringBuffer sb = new StringBuffer();
                        String message = expressionMessages.get(k);
                        sb.append(message);
                        JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                        jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(),
                                "Expression errors discovered in network: " + getName().getShortDescription() + "\n"
                                        + sb.toString(), "Expression errors", JOptionPane.ERROR_MESSAGE);

                        this.getModel().getErrors()
                                .add("Expression errors discovered in network: " + getName().getShortDescription() + "\n"
                                        + sb.toString());
                        expressionMessages.clear();
                        expressionStatus.clear();
                    }
                }
                return;
            }
            if (connBN == null)
            {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }
            // The edge is removed through the parent node's own core network reference.
            parentNode.connBn.removeRelationship(parentNode.getConnNodeId(), childNode.getConnNodeId());
            if (checkExpressions)
            {
                this.checkExpressions();
            }
            List parentNames = new ArrayList();
            List parents = this.getParentNodes(childNode);
            for (int j = 0; j < parents.size(); j++)
            {
                String altId = ((ExtendedNode) parents.get(j)).getConnNodeId();
                parentNames.add(altId);
            }


            // RankedEN children are excluded from partition adjustment here. The product is
            // computed as in removeExtendedNode.
            if (!parents.isEmpty() && childNode instanceof ContinuousEN && !(childNode instanceof RankedEN)) {
                List<ExtendedNode> old_part_nodes = new ArrayList<>(childNode.getPartitionedExpressionModelNodes());
                old_part_nodes.removeAll(parents);
                if(!old_part_nodes.isEmpty()) {
                    int numOfPartitions = old_part_nodes.stream()
                            .filter(p-> !(p instanceof ContinuousEN && ((ContinuousEN)p).isSimulationNode()))
                            .map(ExtendedNode::getExtendedStates)
                            .map(List::size)
                            .reduce(1, (a, b) -> a * b);
                    childNode.getPartitionedExpressionModelNodes().removeAll(old_part_nodes);
                    List px = childNode.getPartitionedExpressions();
                    px.removeAll(px.subList(numOfPartitions - 1, px.size() - 1));
                }
            }

            childNode.setNptReCalcRequired(true);
            extendedBNEventGenerator.fireExtendedEdgeRemoved(this, childNode);
        }
        catch (CoreBNNodeNotFoundException e)
        {
            throw new ExtendedBNException(e);
        }
        catch (CoreBNException e)
        {
            throw new ExtendedBNException(e);
        }
    }

    public void setExtendedNodes(List extendedNodes, boolean autoAssignIds)
    {
        // Existing nodes are detached as listeners only. Their core nodes stay and no removal
        // events fire.
        removeAllExtendedNodes();
        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode an = (ExtendedNode) extendedNodes.get(i);
            // Nodes are added through the listener-registering form, so each one fires a
            // node-added event.
            addExtendedNode(an, autoAssignIds);
        }
    }

    public void removeAllExtendedNodes()
    {
        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode enode = (ExtendedNode) extendedNodes.get(i);
            enode.removeExtendedNodeListener(this);
        }
        // A fresh list replaces the old one rather than clearing it.
        extendedNodes = new ArrayList();
    }

    public Variable addExpressionVariable(ExtendedNode exn, String name, double defaultValue, boolean isEditable)
            throws ExtendedBNException
    {
        // Variable names must not match any node connection id, ignoring case. Node ids are
        // checked against variables in createNewExtendedNode, so neither kind may shadow the
        // other.
        if (this.checkVariableNameValidityAgainstExtendedNodes(name))
        {
            return exn.addExpressionVariable(name, defaultValue, isEditable);
        }
        else
        {
            throw new ExtendedBNException("A new constant with the name " + name
                    + " cannot be created\nas a node with this unique id already exists.");
        }
    }

    /**
     * Removal needs no name check, since it cannot introduce a clash.
     */
    public void removeExpressionVariable(ExtendedNode exn, Variable v) throws ExtendedBNException
    {
        exn.removeExpressionVariable(v);

    }

    public void updateExpressionVariable(ExtendedNode exn, Variable v, String newName, double newDefaultValue)
            throws ExtendedBNException
    {
        // The same case-insensitive rule applies to the new name.
        if (this.checkVariableNameValidityAgainstExtendedNodes(newName))
        {
            exn.updateExpressionVariable(v, newName, newDefaultValue);
        }
        else
        {
            throw new ExtendedBNException("The constant with name " + v.getName() + " cannot be updated to have the \n"
                    + "name " + newName + " as a node with this unique id already exists.");
        }
    }

    /**
     * Returns true when no extended node's connection id equals name, ignoring case. It also
     * returns true for an empty network.
     */
    private boolean checkVariableNameValidityAgainstExtendedNodes(String name)
    {
        for (int i = 0; i < extendedNodes.size(); i++)
        {
            ExtendedNode exn = (ExtendedNode) extendedNodes.get(i);
            if (exn.getConnNodeId().equalsIgnoreCase(name))
                return false;
        }
        return true;
    }

}
