package uk.co.weltevik.minerva.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Class that forms a collection of MessagePassingLink objects - i.e. links
 * between Extended Nodes in different ExtendedBayesian networks, along which
 * messages can be passed.
 * <p>
 * Although the link between an input and output Identifier is one-to-one, there
 * can be many such links within the object - i.e. there can be many Identifier
 * links between two Extended BNs
 * @see MessagePassingLink
 */
public class MessagePassingLinks
        implements Writable, Identifiable {

    public static double version = 1.0;
    List<MessagePassingLink> links;

    /**
     * Returns the underlying list of links held by this object.
     */
    public List<MessagePassingLink> getLinks() {
        return links;
    };

    private int iterationCounter = 0;

    public static final int PRIORITY_VERY_LOW = 1,
            PRIORITY_LOW = 2,
            PRIORITY_MEDIUM = 3,
            PRIORITY_HIGH = 4,
            PRIORITY_VERY_HIGH = 5;

    public static final String MESSAGE_LINK_NAME = "MessageLink";
    public static final String MESSAGE_CONSTANT_LINK_NAME = "MessageConstantLink";

    private int priorityLevel = PRIORITY_MEDIUM;

    private int id = -1;

    public MessagePassingLinks() {
        links = new ArrayList();
    }

    /**
     * Creates a collection holding a single link between the given child and
     * parent nodes.
     */
    public MessagePassingLinks(int childExtBNID,
            int childExtNodeID,
            int parentExtBNID,
            int parentExtNodeID) {
        this();
        // The constructor takes child-first ids while add takes parent-first, so the arguments are
        // reordered here.
        add(parentExtBNID, childExtBNID, parentExtNodeID, childExtNodeID);
    }

    /**
     * Used to switch message passing links involving a particular Extended BN
     * from an old Extended BN id to a new one.
     */
    public void changeExtendedBNId(int oldExtendedBNId, int newExtendedBNId) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);

            if (mpl.getParentExtendedBNId() == oldExtendedBNId) {
                mpl.setParentExtendedBNId(newExtendedBNId);
            }

            if (mpl.getChildExtendedBNId() == oldExtendedBNId) {
                mpl.setChildExtendedBNId(newExtendedBNId);
            }
        }
    }

    /**
     * Used to confirm if a particular pair of nodes across a message pass line
     * sort of match in terms of number and nature of states.
     *
     * @param sourceNode this is the output extended node but will actually be
     * either of an output or an input (for the case where they get and input
     * from a parent) extended node
     * @param targetBN the target extended BN
     * @param targetNode the input extended node
     */
    public static boolean isValidLink(ExtendedNode sourceNode,
            ExtendedBN targetBN,
            ExtendedNode targetNode) throws MessagePassingLinkException {
        // These checks only log. They do not make the link invalid; only the class and state
        // checks below can return false.
        if (!sourceNode.isConnectableOutputNode()) {
            Logger.logIfDebug("The source node must be an Output node. SourceNode = " + sourceNode.getName().getShortDescription());
        }

        if (!targetNode.isConnectableInputNode()) {
            Logger.logIfDebug("The target node must be an Input node.");
        }

        List parentNodes = null;

        try {
            parentNodes = targetBN.getParentNodes(targetNode);
        } catch (ExtendedBNException e) {
            Logger.logIfDebug("There was a problem checking the validity of the input node.");
        }

        // A null parent list (lookup failed) is logged the same way as a target that has parents,
        // and neither rejects the link.
        if (parentNodes == null || parentNodes.size() > 0) {
            Logger.logIfDebug("The input node can have no parents.");
        }

        // RankedEN is excluded here even though it is a ContinuousEN, so ranked nodes are checked
        // by the last branch: equal state count and identical class.
        if (((sourceNode instanceof ContinuousEN) && !(sourceNode instanceof RankedEN))) {
            ContinuousEN sourceContNode = (ContinuousEN) sourceNode;
            // check the classes are the same
            if (!sourceNode.getClass().equals(targetNode.getClass())) {
                Logger.logIfDebug("The output and input node must be the same type.");
                return (false);
            } else if (((targetNode instanceof ContinuousEN) && ((ContinuousEN) targetNode).isDynamicallyDiscretisable()) ||
                    sourceContNode.isDynamicallyDiscretisable()) {
                // dynamically discretised nodes need not have matching states
            } else {
                // now lets check the number of states match
                if (sourceNode.getExtendedStates().size() != targetNode.getExtendedStates().size()) {
                    Logger.logIfDebug("Nodes must have the same number of states");
                    return (false);
                }
            }
        } else if ((targetNode instanceof ContinuousEN) && !(targetNode instanceof RankedEN)) {
            ContinuousEN targetContNode = (ContinuousEN) targetNode;
            // A non-continuous source can feed a continuous target only when the target is
            // dynamically discretisable.
            if (!targetContNode.isDynamicallyDiscretisable()) {
                return (false);
            }
        } else {

            if (sourceNode.getExtendedStates().size() != targetNode.getExtendedStates().size()) {
                return (false);
            }
            // must check classes are the same
            if (!sourceNode.getClass().equals(targetNode.getClass())) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Method used to allow check of links are valid for the type of model i.e.
     * in the ExtendedModel
     */
    public boolean isValidForModel(Model m)
            throws MessagePassingLinkException {
        try {
            for (int i = 0; i < links.size(); i++) {
                MessagePassingLink mpl = links.get(i);

                int childBNID = mpl.getChildExtendedBNId();
                ExtendedBN childBN = m.getExtendedBNList().getExtendedBN(childBNID);
                ExtendedNode targetNode = childBN.getExtendedNode(mpl.getChildExtendedNodeId());

                int parentBNID = mpl.getParentExtendedBNId();
                ExtendedBN parentBN = m.getExtendedBNList().getExtendedBN(parentBNID);
                ExtendedNode sourceNode = parentBN.getExtendedNode(mpl.getParentExtendedNodeId());
                // Constant links pass no state from the parent node, so they skip the type and
                // state matching.
                if (mpl instanceof ConstantStateMessagePassingLink || mpl instanceof ConstantSummaryMessagePassingLink) {
                    // don't check validity of constant links
                } else {
                    // An invalid link makes this method return false, as does a missing BN or
                    // missing node.
                    if (!isValidLink(sourceNode, childBN, targetNode)) {
                        return false;
                    }
                }
            }

            return true;
        }

        catch (ExtendedBNNotFoundException e) {
            e.printStackTrace(Logger.err());
            return false;
        } catch (ExtendedNodeNotFoundException e) {
            return false;
        }
    }

    public boolean removeAllRelatedMessagePassLinks(int extBNID,
            int extNodeID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if ((extBNID == mpl.getParentExtendedBNId() && extNodeID == mpl.getParentExtendedNodeId())
                            ||
                            (extBNID == mpl.getChildExtendedBNId() && extNodeID == mpl.getChildExtendedNodeId())) {
                // Stepping i back after a removal keeps the element that slid into slot i from
                // being skipped.
                links.remove(i);
                i--;
            }
        }

        // if we have removed all of the nodes there is no point this MPLinks object existing
        if (links.size() < 1) {
            return (false);
        }

        return (true);
    }

    /**
     * Used to remove a MessagePassing link as intended by the user (rather
     * than by the system instigation as done by links with
     * removeMessagePassLink(int, int)
     */
    public boolean removeMessagePassLink(int childExtBNID,
            int childExtNodeID,
            int parentExtBNID,
            int parentExtNodeID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if ( // i.e. this is the one they have chosen
                    mpl.getParentExtendedBNId() == parentExtBNID &&
                            mpl.getParentExtendedNodeId() == parentExtNodeID
                            &&
                            mpl.getChildExtendedBNId() == childExtBNID &&
                            mpl.getChildExtendedNodeId() == childExtNodeID) {
                links.remove(i);
                i--;
                // At most one matching link is removed. add() blocks duplicates, so at most one
                // can exist.
                break;
            }
        }

        // if we have removed all of the links there is no point this MPLinks object existing
        if (links.size() < 1) {
            return (false);
        }

        return (true);
    }

    /**
     * Removes the link at the given index; returns false if the index is
     * beyond the end of the list.
     */
    public boolean removeMessagePassingLinkByIndex(int indexToRemove) {
        // A negative index is not caught here and makes List.remove throw.
        if (indexToRemove < links.size()) {
            links.remove(indexToRemove);
        } else {
            return (false);
        }
        return (true);
    }

    /**
     * Removes all links between the given child and parent Extended BNs.
     * Returns false if no links remain afterwards.
     */
    public boolean removeMessagePassLink(int childExtBNID,
            int parentExtBNID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (mpl.getParentExtendedBNId() == parentExtBNID &&
                    mpl.getChildExtendedBNId() == childExtBNID) {
                links.remove(i);
                i--;
            }
        }

        // if we have removed all of the links there is no point this MPLinks object existing
        if (links.size() < 1) {
            return (false);
        }

        return (true);
    }

    /**
     * Used when an Extended BN is deleted which may mean all the links the BN
     * is involved in can be removed.
     */
    public boolean removeMessagePassLink(int extBNID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (mpl.getParentExtendedBNId() == extBNID ||
                    mpl.getChildExtendedBNId() == extBNID) {
                links.remove(i);
                i--;
            }
        }

        if (links.size() < 1) {
            return (false);
        }

        return (true);
    }

    public MessagePassingLink getMessagePassingLinkForTarget(
            int childExtBNID,
            int childExtNodeID) {
        MessagePassingLink mplink = null;

        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (mpl.getChildExtendedBNId() == childExtBNID &&
                    mpl.getChildExtendedNodeId() == childExtNodeID) {
                return (mpl);
            }
        }

        return (mplink);
    }

    /**
     * Checks whether a link between the given child and parent nodes already
     * exists.
     */
    public boolean messageParseExistsFor(
            int childExtBNID,
            int childExtNodeID,
            int parentExtBNID,
            int parentExtNodeID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);

            if (mpl.getParentExtendedBNId() == parentExtBNID &&
                    mpl.getParentExtendedNodeId() == parentExtNodeID
                    &&
                    mpl.getChildExtendedBNId() == childExtBNID &&
                    mpl.getChildExtendedNodeId() == childExtNodeID) {
                return (true);
            }
        }

        return (false);
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Out-of-range values are clamped rather than rejected. For example, 0 becomes 1 and 9 becomes
     * 5.
     */
    public void setPriorityLevel(int priorityLevel) {
        if (priorityLevel < PRIORITY_VERY_LOW) {
            this.priorityLevel = PRIORITY_VERY_LOW;
        } else if (priorityLevel > PRIORITY_VERY_HIGH) {
            this.priorityLevel = PRIORITY_VERY_HIGH;
        } else {
            this.priorityLevel = priorityLevel;
        }
    }

    public void increasePriority() {
        if (priorityLevel < PRIORITY_VERY_HIGH) {
            priorityLevel++;
        }
    }

    public void decreasePriorityLevel() {
        if (priorityLevel > PRIORITY_VERY_LOW) {
            priorityLevel--;
        }
    }

    /**
     * Returns the number of links in the object
     */
    public int size() {
        return links.size();
    }

    public void add(int parentExtBNID,
            int childExtBNID,
            int parentExtNodeID,
            int childExtNodeID) {
        // only add the link if it does not already exist
        if (!messageParseExistsFor(childExtBNID,
                childExtNodeID,
                parentExtBNID,
                parentExtNodeID)) {
            MessagePassingLink mpl =
                    new MessagePassingLink(childExtBNID,
                            parentExtBNID,
                            childExtNodeID,
                            parentExtNodeID);

            links.add(mpl);
        }
    }

    public void add(MessagePassingLink mpl) {
        // Duplicates are judged by the four ids only. A second link with the same ids but a
        // different subclass or constant value is silently dropped.
        if (!messageParseExistsFor(mpl.getChildExtendedBNId(),
                mpl.getChildExtendedNodeId(),
                mpl.getParentExtendedBNId(),
                mpl.getParentExtendedNodeId())) {
            links.add(mpl);
        }
    }

    /**
     * States whether parameter extended BN is a parent of any other extended BN
     * in the object.
     */
    public boolean isParentExtendedBN(int parentExtendedBNID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (parentExtendedBNID == mpl.getParentExtendedBNId()) {
                return (true);
            }
        }

        return (false);
    }

    /**
     * States whether parameter extended BN is a child of any other extended BN
     * in the object.
     */
    public boolean isChildExtendedBN(int childExtendedBNID) {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (childExtendedBNID == mpl.getChildExtendedBNId())
                return (true);
        }

        return (false);
    }

    /**
     * Used to return the Extended BN IDs of the target Extended BNs of a
     * parameter input
     */
    public int[] getChildrenExtendedBNIds(int parentExtendedBNID) {
        // The buffer is sized for the worst case where every link matches. Duplicate child ids are
        // kept, one per matching link.
        int[] childIds = new int[links.size()];
        int childCounter = 0;

        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (parentExtendedBNID == mpl.getParentExtendedBNId()) {
                childIds[childCounter++] = mpl.getChildExtendedBNId();
            }
        }

        // the array of ints could be longer than the number of children Extended BNs - so the
        // actual array to be returned has to be sized based on the counter
        int[] returnedChildIds = new int[childCounter];
        System.arraycopy(childIds, 0, returnedChildIds, 0, childCounter);
        return (returnedChildIds);
    }

    /**
     * Used to return the Extended BN IDs of the parents of an Extended BN id.
     * Returns zero-length array if no parents
     */
    public int[] getParentExtendedBNIds(int childExtendedBNID) {
        int[] parentIds = new int[links.size()];
        int parentCounter = 0;

        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (childExtendedBNID == mpl.getChildExtendedBNId()) {
                parentIds[parentCounter++] = mpl.getParentExtendedBNId();
            }
        }

        // the array of ints could be longer than the number of parent Extended BNs - so the
        // actual array to be returned has to be sized based on the counter
        int[] returnedParentIds = new int[parentCounter];
        System.arraycopy(parentIds, 0, returnedParentIds, 0, parentCounter);
        return (returnedParentIds);
    }

    /**
     * Returns the given MessagePassingLinks objects ordered from highest to
     * lowest priority
     */
    public static List reorderByPriority(List messagePassingLinksList) {
        List vlow = new ArrayList();
        List low = new ArrayList();
        List med = new ArrayList();
        List high = new ArrayList();
        List vhigh = new ArrayList();

        for (int i = 0; i < messagePassingLinksList.size(); i++) {
            MessagePassingLinks links = (MessagePassingLinks) messagePassingLinksList.get(i);
            int priority = links.getPriorityLevel();

            // Every stored priority lies in 1..5 because the setters clamp it, so every object
            // lands in one bucket. Order within a level is kept as given.
            switch (priority) {
                case MessagePassingLinks.PRIORITY_VERY_LOW:
                    vlow.add(links);
                    break;
                case MessagePassingLinks.PRIORITY_LOW:
                    low.add(links);
                    break;
                case MessagePassingLinks.PRIORITY_MEDIUM:
                    med.add(links);
                    break;
                case MessagePassingLinks.PRIORITY_HIGH:
                    high.add(links);
                    break;
                case MessagePassingLinks.PRIORITY_VERY_HIGH:
                    vhigh.add(links);
                    break;
            }
        }

        List reordered = new ArrayList();

        if (vhigh.size() > 0) {
            reordered.addAll(vhigh);
        }

        if (high.size() > 0) {
            reordered.addAll(high);
        }

        if (med.size() > 0) {
            reordered.addAll(med);
        }

        if (low.size() > 0) {
            reordered.addAll(low);
        }

        if (vlow.size() > 0) {
            reordered.addAll(vlow);
        }

        return (reordered);
    }

    /**
     * Start the iterator over the message passing links
     */
    public void startIterator() {
        // Starts one before the first link so the first next() moves to index 0. Iteration getters
        // called before next() would use index -1 and fail.
        iterationCounter = -1;
    }

    /**
     * Move to the next message passing link. Returns true if the iterator has
     * moved to a valid link, and false if no next link exists (i.e. the
     * iterator has reached the end).
     */
    public boolean next() {
        iterationCounter++;
        if (iterationCounter < links.size()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the parent extended BN id of the current iterator link
     */
    public int getIterationParentExtendedBNId() {
        return (links.get(iterationCounter).getParentExtendedBNId());
    }

    /**
     * Returns the child extended BN id of the current iterator link
     */
    public int getIterationChildExtendedBNId() {
        return (links.get(iterationCounter).getChildExtendedBNId());
    }

    /**
     * Returns the parent extended node id of the current iterator link
     */
    public int getIterationParentExtendedNodeId() {
        return (links.get(iterationCounter).getParentExtendedNodeId());
    }

    /**
     * Returns the child extended node id of the current iterator link
     */
    public int getIterationChildExtendedNodeId() {
        return (links.get(iterationCounter).getChildExtendedNodeId());
    }

    /**
     * Sets the parent extended BN id of the current iterator link
     */
    public void setIterationParentExtendedBNId(int newParentExtendedBNId) {
        links.get(iterationCounter).setParentExtendedBNId(newParentExtendedBNId);
    }

    /**
     * Sets the child extended BN id of the current iterator link
     */
    public void setIterationChildExtendedBNId(int newChildExtendedBNId) {
        links.get(iterationCounter).setChildExtendedBNId(newChildExtendedBNId);
    }

    /**
     * Sets the parent extended node id of the current iterator link
     */
    public void setIterationParentExtendedNodeId(int newParentExtendedNodeId) {
        links.get(iterationCounter).setParentExtendedNodeId(newParentExtendedNodeId);
    }

    /**
     * Sets child extended node id of the current iterator link
     */
    public void setIterationChildExtendedNodeId(int newChildExtendedNodeId) {
        links.get(iterationCounter).setChildExtendedNodeId(newChildExtendedNodeId);
    }

    /**
     * Returns the iterator's current link
     */
    public MessagePassingLink getIterationMessagePassingLink() {
        // Guards only the empty case. Calling this after next() has returned false still reads
        // past the end.
        if (links.size() != 0) {
            return (links.get(iterationCounter));
        }

        return (null);
    }

    /**
     * Returns the parent extended BN id shared by all links, or
     * Integer.MIN_VALUE if there are no links or the parents differ.
     */
    public int isAllParentsSame() {
        // Integer.MIN_VALUE means "no common parent", so it cannot be told apart from a real BN id
        // of that value.
        int firstParent;
        int falseValue = Integer.MIN_VALUE;

        if (size() == 0) {
            return falseValue;
        }

        firstParent = links.get(0).getParentExtendedBNId();

        for (int i = 1; i < size(); i++) {
            if (firstParent != links.get(i).getParentExtendedBNId()) {
                return (falseValue);
            }
        }

        return (firstParent);
    }

    /**
     * States whether any link has the same parent extended BN id as child
     * extended BN id.
     */
    public boolean isRecursive() {
        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            if (mpl.getChildExtendedBNId() == mpl.getParentExtendedBNId()) {
                return (true);
            }
        }

        return (false);
    }

    public static MessagePassingLinks joinLinks(List mpLinksList) {
        MessagePassingLinks newLink = new MessagePassingLinks();

        for (int i = 0; i < mpLinksList.size(); i++) {
            MessagePassingLinks messagePassingLinks = (MessagePassingLinks) mpLinksList.get(i);
            newLink.addLinks(messagePassingLinks);
        }

        return (newLink);
    }

    private void addLinks(MessagePassingLinks messagePassingLinks) {
        MessagePassingLink mpl, mplNew;

        for (int i = 0; i < messagePassingLinks.size(); i++) {
            mpl = messagePassingLinks.getLinks().get(i);
            // Links are cloned so the joined collection does not share link objects with its
            // sources. Duplicates across sources are not filtered, unlike add().
            mplNew = (MessagePassingLink) mpl.clone();
            links.add(mplNew);
        }
    }

    @Override
    public void writeXML(Element parentElement) {
        Element messagePassingLinksElement =
                XMLUtilities.createElement(parentElement, "message_passing_links", "");
        messagePassingLinksElement.addAttribute("class", this.getClass().getName());
        messagePassingLinksElement.addAttribute("version", "" + version);

        MessagePassingLink mpl;
        Element messagePassinglinkElement;
        startIterator();

        while (next()) {
            mpl = getIterationMessagePassingLink();
            messagePassinglinkElement = XMLUtilities.createElement(messagePassingLinksElement, "message_passing_link", "");
            // The collection id is repeated on every link element. readXML sets it from each
            // element, so the last element's value is the one kept.
            messagePassinglinkElement.addAttribute("id", "" + id);

            XMLUtilities.createElement(
                    messagePassinglinkElement,
                    "parent_extendedBN_id",
                    "" + getIterationParentExtendedBNId());

            XMLUtilities.createElement(
                    messagePassinglinkElement,
                    "child_extendedBN_id",
                    "" + getIterationChildExtendedBNId());

            XMLUtilities.createElement(
                    messagePassinglinkElement,
                    "parent_extendedNode_id",
                    "" + getIterationParentExtendedNodeId());

            XMLUtilities.createElement(
                    messagePassinglinkElement,
                    "child_extendedNode_id",
                    "" + getIterationChildExtendedNodeId());

            // The constant subclasses get a nested element. A ForwardMarginalMessagePassingLink
            // gets none here, so after readXML it comes back as a plain link.
            if (mpl instanceof ConstantMessagePassingLink) {
                ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) mpl;
                Element constantMPLinkElement = XMLUtilities.createElement(messagePassinglinkElement, "constant_message_passing_link", "");
                constantMPLinkElement.addAttribute("class", cmpl.getClass().getName());

                if (cmpl instanceof ConstantStateMessagePassingLink) {
                    ConstantStateMessagePassingLink csmpl = (ConstantStateMessagePassingLink) cmpl;
                    XMLUtilities.createElement(constantMPLinkElement, "parent_node_state_id", "" + csmpl.getParentNodeStateId());
                } else if (cmpl instanceof ConstantSummaryMessagePassingLink) {
                    ConstantSummaryMessagePassingLink csmpl = (ConstantSummaryMessagePassingLink) cmpl;
                    XMLUtilities.createElement(constantMPLinkElement, "summary_statistic", "" + csmpl.getSummaryStatistic());
                    if (csmpl.getPercentile() != null) {
                        XMLUtilities.createElement(constantMPLinkElement, "percentile", "" + csmpl.getPercentile());
                    }
                }

                XMLUtilities.createElement(constantMPLinkElement, "child_node_expression_variable_name",
                        cmpl.getChildNodeExpressVariableName());
            }

        } // end while - i.e. for each MP link
    } // end method writeXML

    @Override
    public List write()
            throws MinervaReadWriteException {
        List objects = new ArrayList();
        StringBuilder fields = new StringBuilder();

        fields.append(this.getClass().getName() + "~");
        fields.append(version + "~");
        // The header line records the link count. read() uses it to know how many link lines
        // follow, so it must equal the number of lines appended below.
        fields.append(links.size());
        objects.add(fields.toString());

        MessagePassingLink mpl;

        startIterator();

        while (next()) {
            mpl = getIterationMessagePassingLink();

            // The one builder is reused across lines. Clearing it stops the header and earlier
            // links leaking into this line.
            fields.setLength(0);

            fields.append(id + "~");
            fields.append(getIterationParentExtendedBNId() + "~");
            fields.append(getIterationChildExtendedBNId() + "~");
            fields.append(getIterationParentExtendedNodeId() + "~");
            fields.append(getIterationChildExtendedNodeId());

            if (mpl instanceof ConstantMessagePassingLink) {
                ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) mpl;
                // Constant links add fields 5..8: class name, then the state id or summary
                // statistic, then the variable name, then an optional percentile. read() relies on
                // this exact order.
                fields.append("~");
                fields.append(cmpl.getClass().getName() + "~");

                if (cmpl instanceof ConstantStateMessagePassingLink) {
                    ConstantStateMessagePassingLink csmpl = (ConstantStateMessagePassingLink) cmpl;
                    fields.append(csmpl.getParentNodeStateId() + "~");
                } else if (cmpl instanceof ConstantSummaryMessagePassingLink) {
                    ConstantSummaryMessagePassingLink csmpl = (ConstantSummaryMessagePassingLink) cmpl;
                    // Only state and summary constant links are handled here. Any other constant
                    // subclass writes its class name followed straight by the variable name, with
                    // nothing between.
                    fields.append(csmpl.getSummaryStatistic() + "~");
                }

                fields.append(cmpl.getChildNodeExpressVariableName());

                if (cmpl instanceof ConstantSummaryMessagePassingLink) {
                    Double pct = ((ConstantSummaryMessagePassingLink) cmpl).getPercentile();
                    if (pct != null) {
                        fields.append("~").append(pct);
                    }
                }
            } else if (mpl instanceof ForwardMarginalMessagePassingLink) {
                // A forward-marginal link writes only its class name as field 5. read() then
                // builds it from the four id fields.
                fields.append("~").append(mpl.getClass().getName());
            }

            objects.add(fields.toString());
        }

        return (objects);
    }


    @Override
    public void readXML(Element messagePassingLinksElement)
            throws MinervaClassMismatchException, Exception {
        String classType = XMLUtilities.getStringAttributeValue(messagePassingLinksElement, "class");
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());

        Element messagePassingLinkElement;
        int parentExtendedBNId;
        int childExtendedBNId;
        int parentExtendedNodeId;
        int childExtendedNodeId;

        List messagePassingLinkElements =
                XMLUtilities.getNodeSubList(messagePassingLinksElement, "message_passing_link");

        for (int i = 0; i < messagePassingLinkElements.size(); i++) {
            messagePassingLinkElement = (Element) messagePassingLinkElements.get(i);
            setId(XMLUtilities.getIntAttributeValue(messagePassingLinkElement, "id"));
            parentExtendedBNId =
                    XMLUtilities.getIntValue(messagePassingLinkElement, "parent_extendedBN_id");
            childExtendedBNId =
                    XMLUtilities.getIntValue(messagePassingLinkElement, "child_extendedBN_id");
            parentExtendedNodeId =
                    XMLUtilities.getIntValue(messagePassingLinkElement, "parent_extendedNode_id");
            childExtendedNodeId =
                    XMLUtilities.getIntValue(messagePassingLinkElement, "child_extendedNode_id");

            Element csmpl = XMLUtilities.getSingleNodeElement(messagePassingLinkElement, "constant_message_passing_link");
            if (csmpl != null) {
                String csmplClassType =
                        XMLUtilities.getStringAttributeValue(csmpl, "class");

                String childNodeExpectedVariableName = XMLUtilities.getStringValue(csmpl, "child_node_expression_variable_name");

                // The class comparison ignores case. A constant element naming any other class
                // adds no link at all for this entry.
                if (csmplClassType.equalsIgnoreCase(ConstantStateMessagePassingLink.class.getName())) {
                    int parentNodeStateId = XMLUtilities.getIntValue(csmpl, "parent_node_state_id");
                    ConstantStateMessagePassingLink csmplink = new ConstantStateMessagePassingLink(
                            parentNodeStateId, childNodeExpectedVariableName,
                            childExtendedBNId,
                            parentExtendedBNId,
                            childExtendedNodeId,
                            parentExtendedNodeId);
                    add(csmplink);
                } else if (csmplClassType.equalsIgnoreCase(ConstantSummaryMessagePassingLink.class.getName())) {
                    String summaryStatisticString = XMLUtilities.getStringValue(csmpl, "summary_statistic");
                    ConstantSummaryMessagePassingLink csmplink = new ConstantSummaryMessagePassingLink(
                            MathsHelper.summaryStatisticOrDefault(summaryStatisticString),
                            childNodeExpectedVariableName,
                            childExtendedBNId,
                            parentExtendedBNId,
                            childExtendedNodeId,
                            parentExtendedNodeId);

                    Element pctElement = XMLUtilities.getSingleNodeElement(csmpl, "percentile");
                    // The percentile element is optional and is written only when non-null, so its
                    // absence leaves the link's percentile untouched.
                    if (pctElement != null) {
                        csmplink.setPercentile(MathsHelper.parsePercentile(pctElement.getText()));
                    }

                    add(csmplink);

                }
            } else {
                // Entries with no constant element are rebuilt as plain links through the
                // parent-first add.
                add(parentExtendedBNId, childExtendedBNId, parentExtendedNodeId, childExtendedNodeId);
            }
        } // end for all message_passing_link sub-nodes
    } // end method readXML


    @Override
    public int read(List strings, int currentLineNumber)
            throws MinervaReadWriteException {

        try {

            String fields = (String) strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");

            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            st.nextToken(); // skip over version
            // This count decides how many following lines are read as links. A count larger than
            // the number of lines left makes strings.get throw, which is reported below as a read
            // failure.
            int numLinks = Integer.parseInt(st.nextToken());

            currentLineNumber++;

            String[] linkIdStrings;

            for (int i = 0; i < numLinks; i++) {

                // Each link line holds at least five fields: id, parent BN id, child BN id, parent
                // node id and child node id. The link subclass name is optional and comes sixth.
                linkIdStrings =
                        ((String) strings.get(currentLineNumber)).split("~");

                // Every link line overwrites the collection id, so the id from the last line read
                // is the one kept. write() gives every line the same id.
                setId(Integer.parseInt(linkIdStrings[0]));

                if (linkIdStrings.length > 5) {
                    // the sixth field names the link subclass
                    if (linkIdStrings[5].equalsIgnoreCase(ConstantStateMessagePassingLink.class.getName())) {
                        // Constructor arguments run child-first (child BN, parent BN, child node,
                        // parent node), so indices 2,1,4,3 map the parent-first file order onto
                        // them. Field 6 is the state id and field 7 the expression variable name.
                        ConstantStateMessagePassingLink csmpl =
                                new ConstantStateMessagePassingLink(
                                        Integer.parseInt(linkIdStrings[6]),
                                        linkIdStrings[7],
                                        Integer.parseInt(linkIdStrings[2]),
                                        Integer.parseInt(linkIdStrings[1]),
                                        Integer.parseInt(linkIdStrings[4]),
                                        Integer.parseInt(linkIdStrings[3])
                                );

                        add(csmpl);
                    } else if (linkIdStrings[5].equalsIgnoreCase(ConstantSummaryMessagePassingLink.class.getName())) {
                        ConstantSummaryMessagePassingLink csmpl =
                                new ConstantSummaryMessagePassingLink(
                                        MathsHelper.summaryStatisticOrDefault(linkIdStrings[6]),
                                        linkIdStrings[7],
                                        Integer.parseInt(linkIdStrings[2]),
                                        Integer.parseInt(linkIdStrings[1]),
                                        Integer.parseInt(linkIdStrings[4]),
                                        Integer.parseInt(linkIdStrings[3])
                                );

                        // A percentile is written only when one was set, so it sits in an optional
                        // ninth field. With no percentile the line ends after the variable name.
                        if (linkIdStrings.length > 8) {
                            csmpl.setPercentile(MathsHelper.parsePercentile(linkIdStrings[8]));
                        }
                        add(csmpl);
                    } else if (linkIdStrings[5].equalsIgnoreCase(ForwardMarginalMessagePassingLink.class.getName())) {
                        add(new ForwardMarginalMessagePassingLink(
                                Integer.parseInt(linkIdStrings[2]),
                                Integer.parseInt(linkIdStrings[1]),
                                Integer.parseInt(linkIdStrings[4]),
                                Integer.parseInt(linkIdStrings[3])
                        ));
                    }

                } else {
                    // The plain add takes arguments parent-first, unlike the link constructors, so
                    // the file fields pass through in order 1,2,3,4.
                    add(Integer.parseInt(linkIdStrings[1]),
                            Integer.parseInt(linkIdStrings[2]),
                            Integer.parseInt(linkIdStrings[3]),
                            Integer.parseInt(linkIdStrings[4])
                    );
                }

                currentLineNumber++;
            }

            return currentLineNumber;
        } catch (Exception e) {
            // The message shows currentLineNumber + 1, i.e. the 1-based position of the line being
            // read when the error was raised.
            throw new MinervaReadWriteException(
                    "Problem reading MessagePassingLinks at line " + (currentLineNumber + 1), e);
        }
    }

    @Override
    public Object clone() {
        MessagePassingLinks mplink = new MessagePassingLinks();

        for (int i = 0; i < links.size(); i++) {
            MessagePassingLink mpl = links.get(i);
            // Every link is rebuilt as a plain MessagePassingLink, so subclass data such as
            // constant states, summary statistics and percentiles is not carried into the clone.
            // The id and priority keep their defaults.
            mplink.add(mpl.getParentExtendedBNId(),
                    mpl.getChildExtendedBNId(),
                    mpl.getParentExtendedNodeId(),
                    mpl.getChildExtendedNodeId());
        }

        return (mplink);
    }


    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    @Override
    public double getVersion() {
        return version;
    }

    @Override
    public void setVersion(double version) {
        // version is static, so setting it on one instance changes the version written by every
        // instance.
        MessagePassingLinks.version = version;
    }

}
