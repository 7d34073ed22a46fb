package uk.co.weltevik.minerva.model.extendedbn;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.OutputLogHTMLWriter;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.util.helpers.EvaluationLicense;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.StringParser;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.ModificationLog;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Notes;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;

/**
 * Wraps a CoreBN and keeps one ExtendedNode per core node, linked by conn node id (the core alt
 * id). It listens to its nodes and re-fires their events to ExtendedBN listeners, and it performs
 * copy and cut paste with progress reporting.
 */
public class ExtendedBN implements ExtendedNodeListener, Nameable, Writable,
                                   Connectable, NamedFamilyMember, Progressable {
    private Properties stats = null;
    private Hashtable finalMarginalList = new Hashtable();
    private Hashtable finalMeanList = new Hashtable();
    private boolean logDone = false;
    /**
     * Set and counted on every inconsistent-evidence or core error, both during propagation and
     * from node events.
     */
    public boolean inconsistentEvidenceWarningGiven = false;
    public double inconsistentEvidenceWarningGivenCounter = 0;
	private HashMap scnstatsmap = new HashMap();
	

	/**
	 * Static, so setVersion and readers change the value for every ExtendedBN. write() emits it,
	 * and read() uses the stored value to know whether the modification-log flag is present.
	 */
	public static double version = 1.2;
    // 1.1: Added modification log

    List children = new ArrayList();
    int parentId = -1;
    private NameDescription name;

    /**
     * Progress units used by paste: 1 per node or link step, 3 per copied expression node, and 2
     * per cut-updated expression node.
     */
    private final static int
            PROGRESS_SINGLE_UNIT =
                    1,
            PROGRESS_COPY_EXPRESSION =
                    3,
            PROGRESS_CUT_UPDATE_EXPRESSION =
                    2;
    /**
     * The estimated task length is multiplied by this, for example 100 units become 102.
     */
    private final static double
            PROGRESS_PASTE_BUFFER =
                    1.02;
    
    private String connCoreFileName;
    
    private CoreBN connBN;
    
    private int id;
    private String connID = "";
    private List extendedNodes;

    private List connections = new ArrayList();

    private ExtendedBNEventGenerator extendedBNEventGenerator;
    
    /**
     * Passed to listeners with about-to-propagate, propagated and all-evidence-retracted events.
     * Null until set.
     */
    private String[] propagationCallSigns = null;

    private String type="";

    private boolean messagepassingMarkedFlag = false;

    /**
     * Replaced at the start of each paste. getPasteErrorLog returns this list itself.
     */
    private List pasteErrorLog = new ArrayList();

    private boolean pasteErrorCritical = false;

    public final static int
            PROGRESSABLE_PASTE =
                    0;
    /**
     * -1 means no length has been computed. resetProgressableTask restores it.
     */
    protected int lengthOfProgressableTask = -1;

    protected int progress = 0;

    protected boolean progressableTaskDone = false;

    protected boolean
            terminateProgressableTask =
                    false;

    private ModificationLog modificationLog = null;
    protected Model model= null;

    private static EvaluationLicense license=null;
    
    /**
     * Filled by checkExpressions. The parser step appends messages and statuses separately, so the
     * two lists need not have the same length.
     */
    public ArrayList<String> expressionMessages = new ArrayList<String>();
    public ArrayList<String> expressionStatus = new ArrayList<String>();
    
    /**
     * Constructor for class. Creates a default empty ExtendedBN.
     */
    public ExtendedBN() {
        id = 0;
        extendedBNEventGenerator = new ExtendedBNEventGenerator();
        name = new NameDescription("", "");
        extendedNodes = new ArrayList();

    }

     /**
     * Creates a completely empty ExtendedBN.
     *
     * @return A completely empty ExtendedBN.
     * @throws ExtendedBNException Exception thrown if something goes wrong
     *                             during creation of the ExtendedBN
     */
    public static ExtendedBN
            createEmptyExtendedBN() throws ExtendedBNException {
        CoreBNNodeList
                nodeList =
                        new CoreBNNodeList();
        CoreBN
                core =
                        new CoreBN(nodeList);
        ExtendedBN ebn = createExtendedBNFromCoreBN(core);
        return ebn;
    }

    /**
     * Create an instance of ExtendedBN from an underlying CoreBN. This method
     * creates an ExtendedBN from a CoreBN object.
     * NOTE: This method MUST be used to initialise the ExtendedBN from a
     * CoreBN, rather than setConnBn, because this method also creates and
     * adds all ExtendedNodes to extendedNodeList.
     *
     * @param connBN  The core BN that underpins the ExtendedBN  that will be
     *                created.
     * @throws ExtendedBNException Exception thrown if something goes wrong
     *                             during creation of the ExtendedBN
     * @return    The newly created ExtendedBN.
     */
    public static ExtendedBN
            createExtendedBNFromCoreBN(CoreBN connBN) throws
                                                      ExtendedBNException {
        // Builds one ExtendedNode per core node, in core id order. The class name is the core type
        // inserted before "EN" in this package. For example, a type "Boolean" gives
        // "uk.co.weltevik.minerva.model.extendedbn.BooleanEN". That class needs a public
        // (NameDescription, String, CoreBN) constructor. Any reflection or core failure is wrapped
        // in an ExtendedBNException.
        ExtendedBN ebn = new ExtendedBN();

        try {
            ebn.connBN = connBN;
            List
                    nodeIds =
                            connBN.getNodeIds();

            ebn.extendedNodes = new ArrayList(nodeIds.size());

            for (int i = 0; i < nodeIds.size(); i++) {
                String
                        connNodeId =
                                (String) nodeIds.get(i);
                String
                        description =
                                connBN.getNodeDescription(connNodeId);
                String
                        type =
                                connBN.getNodeType(connNodeId);

                // the node class name is built from the core node type
                StringBuffer
                        extendedNodeType =
                                new StringBuffer("uk.co.weltevik.minerva.model.extendedbn.EN");
                int
                        lastDot =
                                extendedNodeType.lastIndexOf(".");
                // lastDot is the dot just before "EN", so the type is inserted between the package
                // and "EN".
                extendedNodeType.insert(lastDot + 1, type);
                Class
                        nodeClass =
                                Class.forName(extendedNodeType.toString());
                Class[]
                        argClasses =
                                {
                                    NameDescription.class,
                                    String.class,
                                    CoreBN.class};
                Constructor
                        constructor =
                                nodeClass.getConstructor(argClasses);
                Object[]
                        args =
                                {
                                    new NameDescription(description,
                                                        ""), connNodeId,
                                    connBN, };

                ExtendedNode
                        exNode =
                                (ExtendedNode) constructor.newInstance(args);
                // Each node gets a fresh id, and this BN is registered as its listener.
                ebn.addExtendedNode(exNode, true);
            }

            return ebn;
        }

        catch (Exception e) {
            throw new ExtendedBNException(e);
        }

    }

    

    /**
     * Creates a new/empty ExtendedBN object
     *
     * @return The newly created ExtendedBN object.
     * @throws ExtendedBNException Exception thrown if anything goes wrong
     *                             during the creation of the extendedBN
     */
    public static ExtendedBN
            createExtendedBN() throws ExtendedBNException {

        try {
            CoreBN
                    newCore =
                            new CoreBN(new CoreBNNodeList());
            ExtendedBN
                    exBN =
                            ExtendedBN.createExtendedBNFromCoreBN(newCore);
            return exBN;

        }

        catch (ExtendedBNException e) {

            throw e;
        }

    }

    /**
     * Creates an ExtendedBN from a net file. The first entry of the given
     * aesthetic properties, a list of core node ids, is replaced by the list
     * of the matching ExtendedNodes.
     *
     * @param netFile The net file to load.
     * @param aestheticProperties The aesthetic properties filled in while loading.
     * @return The newly created ExtendedBN.
     * @throws ExtendedBNException Exception thrown if anything goes wrong
     *                             during the creation of the extendedBN
     */
    public static ExtendedBN
            createExtendedBNFromNetFile(String netFile, List aestheticProperties) throws
                                                      ExtendedBNException {
        try {
            ExtendedBN
                    ebn =
                            createExtendedBNFromCoreBN(CoreBN.loadCoreBN(netFile, aestheticProperties));
            // loadCoreBN puts the list of core ids at index 0. It is replaced by the matching
            // nodes in the same order. An id with no matching node adds null.
            List
                    coreIDs =
                            (List) aestheticProperties.remove(0);
            List
                    exNodes =
                            new ArrayList();
            for (int i = 0; i < coreIDs.size(); i++) {
                String cid = (String) coreIDs.get(i);
                ExtendedNode exN = ebn.getExtendedNode(cid);
                exNodes.add(exN);
            }
            aestheticProperties.add(0, exNodes);
            String name = FileHandler.getFileName(netFile);
            ebn.setName(new NameDescription(name, name));
            String modLog = "Loaded Net File:" + name;
            ebn.addModificationLogItem(new NameDescription(modLog, modLog));
            return ebn;
        } catch (ExtendedBNException ebne) {
            throw ebne;
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Get the "id" of this ExtendedBN
     */
    @Override
    public int getId() {

        return id;

    }

    /**
     * Set the "id" of this ExtendedBN.
     *
     * @param id The new id of this ExtendedBN.
     */
    public void setId(final int id) {
        int
                oldId =
                        this.id;
        this.id = id;
        extendedBNEventGenerator.fireExtendedBNIDChanged(this, oldId);

    }

    /**
     * Get the version that this ExtendedBN was read in as.
     *
     * @return The version of this new ExtendedBN.
     */
    @Override
    public double getVersion() {

        return version;

    }

    /**
     * Set the version that this ExtendedBN was read in as. The should be
     * called ONLY from loading and writing.
     *
     * @param version The version to set to this ExtendedBN.
     */
    @Override
    public void setVersion(final double version) {

        ExtendedBN.version = version;

    }

    /**
     * return the list of ExtendedNodes that are in this ExtendedBN.
     *
     * @return A list of ExtendedNode objects of which this ExtendedBN is
     *         composed.
     */
    public List getExtendedNodes() {
        return extendedNodes;

    }

    /**
     * returns the first extended node with a name matching the one provided. To be used when names are unique.
     *
     * @param name
     * @return
     */
    public ExtendedNode getExtendedNodeWithName(String name) {

        List
                nodes =
                        new ArrayList();
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            // Names are compared ignoring case. Only the first match is returned, and null if
            // there is none.
            if (node.getName().getShortDescription().equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }


     /**
     * returns the first extended node with a conn node id matching the one provided.
     *
     * @param uniqueIdentifier
     * @return
     */
    public ExtendedNode getExtendedNodeWithUniqueIdentifier(String uniqueIdentifier) {

        List
                nodes =
                        new ArrayList();
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            if (node.getConnNodeId().equals(uniqueIdentifier)) {
                return node;
            }
        }
        return null;
    }


    /**
     * returns the list of extended nodes with a name matching the one provided.
     *
     * @param name
     * @return
     */
    public List getExtendedNodes(String name) {

        List
                nodes =
                        new ArrayList();
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            if (node.getName().getShortDescription().equalsIgnoreCase(name)) {
                nodes.add(node);
            }
        }
        return nodes;
    }
    
    /**
     * Return the ExtendedNode with the given id.
     *
     * @param id The id of the ExtendedNode to be returned.
     * @return The ExtendedNode with the specified id.
     * @throws ExtendedNodeNotFoundException Thrown if ExtendedNode with the
     *                                       given id is not found in this ExtendedBN.
     */
    public ExtendedNode
            getExtendedNode(int id) throws
                                    ExtendedNodeNotFoundException {

        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            if (node.getId() == id) {
                return node;
            }

        }
        throw new ExtendedNodeNotFoundException("Extended Node with id "
                + id + " was not found in extendedNodeList.");

    }

    /**
     * Gets the connected CoreBN of this ExtendedBN
     *
     * @return The connected CoreBN of this ExtendedBN.
     */
    public CoreBN getConnBN() {
        return connBN;

    }

    /**
     * Set the ID of the connected CoreBN for this ExtendedBN.
     *
     * @param connID The new ID of the connected CoreBn for this
     *               ExtendedBN.
     */
    public void setConnID(final String connID) {
        this.connID = connID;

    }

    /**
     * Get the ID of the connected CoreBN for this ExtendedBN.
     *
     * @return The ID of the connected CoreBN for this ExtendedBN.
     */
    public String getConnID() {
        return connID;

    }

    /**
     * Get the list of Core ID's, given a list of ExtendedNodes
     * 
     * @param nodes
     *            A list of ExtendedNode objects.
     * @return All the unique numbers associated with the nodes
     */
    public List getConnNodeIds(final List nodes) {
        List
                connIds =
                        new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {

            ExtendedNode
                    node =
                            (ExtendedNode) nodes.get(i);
            connIds.add(node.getConnNodeId());
        }
        return connIds;

    }

    /**
     * Sets the connected CoreBN of this ExtendedBN and of all its
     * ExtendedNodes.
     * 
     * @param connBN
     *            The new connected CoreBN of this ExtendedBN.
     */
    public void setConnBN(final CoreBN connBN) {
        this.connBN = connBN;
        for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode
                    exNode =
                            (ExtendedNode) extendedNodes.get(i);
            exNode.setConnBn(connBN);
        }
    }

    

    /**
     * Get the NameDescription of this ExtendedBN.
     *
     * @return The NameDescription of this ExtendedBN.
     */
    @Override
    public NameDescription getName() {
        return name;

    }

    /**
     * Sets the NameDescription of this ExtendedBN.
     *
     * @param name The new NameDescription of this bn.
     */
    @Override
    public void setName(final NameDescription name) {
        this.name = name;
        extendedBNEventGenerator.fireExtendedBNNameDescriptionChanged(this);

    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public boolean isMessagepassingMarkedFlag() {
        return messagepassingMarkedFlag;
    }

    public void setMessagepassingMarkedFlag(final boolean messagepassingMarkedFlag) {
        this.messagepassingMarkedFlag = messagepassingMarkedFlag;
    }

    /**
     * Method to check if ExtendedBN has dynamic discretisation node
     */
    public boolean hasDDNodes() {

        for (int i = 0; i < extendedNodes.size(); i++) {

            if (extendedNodes.get(i) instanceof ContinuousEN) {

                ContinuousEN
                        exNode =
                                (ContinuousEN) extendedNodes.get(i);
                if (exNode.isDynamicallyDiscretisable()) {
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Method to check if ExtendedBN has ranked nodes
     * 
     * @return boolean True if bn has ranked nodes
     */
    public boolean hasRankedNodes() {

        for (int i = 0; i < extendedNodes.size(); i++) {
            if (extendedNodes.get(i) instanceof RankedEN) {
                return true;

            }
        }
        return false;
    }
    
    public boolean hasStatisticalNodes() {

        for (int i = 0; i < extendedNodes.size(); i++) {

            if (extendedNodes.get(i) instanceof ContinuousEN) {

                ContinuousEN
                        exNode =
                                (ContinuousEN) extendedNodes.get(i);
                if (exNode.getFunctionMode()==1||exNode.getFunctionMode()==2) {
                    return true;

                }
            }
        }
        return false;
    }        
    
    /**
     * Retracts all evidence in this extended BN.
     *
     * @throws ExtendedBNException            if a non-specific problem
     *                                        occurs.
     * @throws InconsistentEvidenceException, if evidence that was previously
     *                                        entered leads to an inconsistency.
     */

    public void
            retractAllEvidence(boolean fireUpExtendedNodeEvent) throws
                                          ExtendedBNException,
                                          InconsistentEvidenceException {
        try {

            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                      true);
            }
            connBN.retractAllEvidence();
            if (!fireUpExtendedNodeEvent) {
                return;
            } 
            else {
                for (int i = 0; i < extendedNodes.size(); i++) {
                    ExtendedNode
                            n =
                                    (ExtendedNode) extendedNodes.get(i);
                    n.fireMarginalsChangedEvent();
    
                }
                extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this,propagationCallSigns);
            }
           

        } catch (CoreBNException e) {

            throw new ExtendedBNException(e);
        } catch (CoreBNInconsistentEvidenceException e) {
            throw new
                    InconsistentEvidenceException("Inconsistent evidence", e);

        }
    }
    
    /**
     * Checks the expressions of every node. Each problem appends a message and a status and marks
     * the node's NPT for recalculation. The check does not throw for bad expressions.
     */
    public void checkExpressions() throws ExtendedBNException {
    	// Seed values. Each check that finds a problem overwrites both entries before appending
    	// them.
    	String [] message = {"empty", "ok"};
    	// Cleared first, so the lists hold only this run's findings.
    	expressionStatus.clear();
    	expressionMessages.clear();
    	
    	 //For each extended node in the BN...
    	 for (int i = 0; i < extendedNodes.size(); i++) {

             ExtendedNode
                     node =
                             (ExtendedNode) extendedNodes.get(i);

             List parentNames =
                 new ArrayList();

             //get the list of parents for the node
             List
             parents = getParentNodes(node);

             //create the list of parent names to use in processing
             for (int j = 0; j < parents.size(); j++) {

                 String
                         altId =
                                 ((ExtendedNode) parents.get(j)).getConnNodeId();
                 parentNames.add(altId);
                 // String.matches needs the whole string to match, so only ids exactly "pi", "e"
                 // or "sum" (case-sensitive) are reported. "pie" is not.
                 if(altId.matches("pi")||altId.matches("e")||altId.matches("sum")) {
                     message[0] ="Node named constant pi or e, or some other reserved word and used in expression "+node.getName();
                     message[1] = "notok";
                     expressionMessages.add(message[0]);
                     expressionStatus.add(message[1]);
                     node.setNptReCalcRequired(true);
                 }
             }

             //find out whether the node is a simulation node, i.e. has no expression defined but is dynamically discretisable
             int expressionType = node.getFunctionMode();

             // Mode 0 means no expression. A dynamically discretisable ContinuousEN in mode 0 is a
             // simulation node with nothing to simulate.
             if (expressionType == 0) {

                 if(node instanceof ContinuousEN && ((ContinuousEN)node).isDynamicallyDiscretisable()) {

                     boolean DDnode = true;

                     if(DDnode) {

                         message[0] ="Node is a simulation node but does not have an expression "+node.getName();
                         message[1] = "notok";
                         expressionMessages.add(message[0]);
                         expressionStatus.add(message[1]);
                         node.setNptReCalcRequired(true);
                     }
                 }
             }

             List functions = new ArrayList();
             ExtendedNodeFunction enf = null;

             switch (expressionType) {
             case 1:

                 enf = node.getCurrentNodeFunction();
                 functions.add(enf);

                 if(functions.isEmpty()) {
                     message[0] ="Empty expression in node "+node.getName();
                     message[1] = "notok";
                     expressionMessages.add(message[0]);
                     expressionStatus.add(message[1]);
                     node.setNptReCalcRequired(true);
                 }
                 break;

             case 2:

                 List extendedNodeFunctions = node.getCurrentPartitionedModelNodeFunctions();
                 List partitionModelNodes= new ArrayList();
                 partitionModelNodes = node.getCurrentPartitionedParentModelNodes();

                 // The number of partitions is the product of the partitioning parents' state
                 // counts. For example, parents with 2 and 3 states give 6, so fewer than 6
                 // functions is reported.
                 int parentNodeCombinations =1;

                 for (int j = 0; j < partitionModelNodes.size(); j++) {
                     ExtendedNode parentNode = (ExtendedNode) partitionModelNodes.get(j);
                     List nodeStates = parentNode.getExtendedStates();
                     parentNodeCombinations=nodeStates.size()*parentNodeCombinations;
                 }

                 // fewer functions than partitions means some partitions have no expression
                 if(parentNodeCombinations>extendedNodeFunctions.size()) {
                     message[0] ="Empty expression in node "+node.getName();
                     message[1] = "notok";
                     expressionMessages.add(message[0]);
                     expressionStatus.add(message[1]);
                     node.setNptReCalcRequired(true);
                 }

                 for (int j = 0; j < extendedNodeFunctions.size(); j++) {

                     enf = (ExtendedNodeFunction) extendedNodeFunctions.get(j);
                     functions.add(enf);
                 }

                 if(functions.isEmpty()) {
                     message[0] ="Empty expression in node "+node.getName();
                     message[1] = "notok";
                     expressionMessages.add(message[0]);
                     expressionStatus.add(message[1]);
                     node.setNptReCalcRequired(true);
                 }
                 break;
             }

             int k =0;
             // A new parser is used for each function. It knows the parent conn ids and the node's
             // variable names, so those resolve as names.
             while (k<functions.size()) {
                 ExpressionParser parser =
                         ExpressionParser.getNewInstance();

                 parser.addStringVars(parentNames);

                 parser.addVariableVars(node.getExpressionVariables().getVariables());
                 enf = (ExtendedNodeFunction) functions.get(k);

                 String nodeId = node.getConnNodeId();

                 //check that every parent actually has this node as a child, so that spurious parents are reported
                 for (int j = 0; j < parents.size(); j++) {

                     ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                     String
                     altId =
                             ((ExtendedNode) parents.get(j)).getConnNodeId();

                     // A parent counts as spurious if its core does not list this node as a child,
                     // or if the lookup throws.
                     Boolean parentNodeFound = false;
                     try
                     {
                         //get all the child IDs for the parent 
                         String[] childIdsForParent = parentNode.getConnBn().getChildrenIds(altId);

                         for (int l = 0; l < childIdsForParent.length; l++) {
                             String id = childIdsForParent[l];
                             if (id.equals(nodeId)) {
                                 parentNodeFound = true;
                                 break;
                             }
                         }
                     }
                     catch(Exception e) {}

                     if(parentNodeFound==false) {
                         message[0] ="Node corrupted with one or more spurious parent nodes "+node.getName()+". \n\nPlease delete and recreate node.";
                         message[1] = "notok";
                         expressionMessages.add(message[0]);
                         expressionStatus.add(message[1]);
                         node.setNptReCalcRequired(true);
                     }
                 }

                 // When the node has no expression of either kind, the empty-expression message is
                 // logged once and the loop is left without advancing k.
                 if ((!node.getPartitionedExpressions().isEmpty()||node.getExpression()!=null)) {

                     List params = enf.getParameters();

                     if(params.isEmpty()) {

                         message[0] ="Empty expression in node "+node.getName();
                         message[1] = "notok";
                         expressionMessages.add(message[0]);
                         expressionStatus.add(message[1]);
                         node.setNptReCalcRequired(true);

                     }

                     for (int l = 0; l < params.size(); l++) {

                         String
                                 expression =
                                         (String) params.get(l);

                         // Expressions must not be empty
                         if(expression.isEmpty()) {

                             message[0] ="Empty expression in node "+node.getName();
                             message[1] = "notok";
                             expressionMessages.add(message[0]);
                             expressionStatus.add(message[1]);
                             node.setNptReCalcRequired(true);

                         }

                         // StringParser checks the use of boolean and labelled parents in an if expression
                         if (node.containsFunctionOfType("Comparative")) {
                             // Only "if" expressions longer than 2 characters are checked against
                             // the Boolean and labelled parents.
                             if(expression.length()>2) {
                                 int numberBooleanLabelledParents =0;

                                 String firstTwoChtrs = expression.substring(0,2);

                                 if(firstTwoChtrs.equals("if")){

                                     // Slots line up with parents and parentNames by index. Slots
                                     // of other parent types stay null.
                                     String[] parentElementsToCheck= new String[parentNames.size()];

                                     for (int j = 0; j < parents.size(); j++) {
                                         ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                                         if(parentNode instanceof BooleanEN || parentNode instanceof LabelledEN) {
                                             parentElementsToCheck[j] = parentNames.get(j).toString();
                                             numberBooleanLabelledParents++;
                                         }
                                     }
                                     // Exceptions from StringChecker are ignored, leaving the
                                     // expression unflagged.
                                     if(numberBooleanLabelledParents>0){
                                         try {
                                             boolean result  = StringParser.StringChecker(expression.toString(), parentElementsToCheck);
                                             if (result==false){
                                                 message[0] ="Illegal comparative expression in node "+node.getName();
                                                 message[1] = "notok";
                                                 expressionMessages.add(message[0]);
                                                 expressionStatus.add(message[1]);
                                                 node.setNptReCalcRequired(true);
                                             }
                                         } catch (Exception e) {}
                                     }
                                 }
                             }

                             switch (expressionType) {
                             case 1:
                                 if(expression.length()>2) {
                                     int numberNonBooleanParents =0;

                                     // In mode 1, noisyor and noisyand need every parent to be
                                     // Boolean.
                                     if(expression.startsWith("noisyor")||expression.startsWith("noisyand")){

                                         for (int j = 0; j < parents.size(); j++) {
                                             ExtendedNode parentNode = (ExtendedNode) parents.get(j);

                                             if(!(parentNode instanceof BooleanEN)) {
                                                 numberNonBooleanParents++;
                                             }
                                         }

                                         if(numberNonBooleanParents>0){
                                             message[0] ="Illegal noisyOR or noisyAND comparative expression in node "+node.getName();
                                             message[1] = "notok";
                                             expressionMessages.add(message[0]);
                                             expressionStatus.add(message[1]);
                                             node.setNptReCalcRequired(true);
                                         }
                                     }
                                 }
                                 // falls through: the partition check also applies here
                             case 2:
                                 List partitionModelNodes= new ArrayList();
                                 partitionModelNodes = node.getCurrentPartitionedParentModelNodes();

                                 if(expression.length()>2) {
                                     int numberNonBooleanParents =0;

                                     // In mode 2, non-Boolean parents are allowed if they
                                     // partition the node.
                                     if(expression.startsWith("noisyor")||expression.startsWith("noisyand")){
                                         for (int j = 0; j < parents.size(); j++) {
                                             ExtendedNode parentNode = (ExtendedNode) parents.get(j);

                                             boolean nodeIsPartitionNode = false;

                                             for (int m =0;m<partitionModelNodes.size();m++){
                                                 if (partitionModelNodes.get(m)==parentNode){
                                                     nodeIsPartitionNode = true;
                                                 }
                                             }
                                             if (!(parentNode instanceof BooleanEN)&&nodeIsPartitionNode==false) {
                                                 numberNonBooleanParents++;
                                             }
                                         }

                                         if(numberNonBooleanParents>0){
                                             message[0] ="Illegal noisyOR or noisyAND comparative expression in node "+node.getName();
                                             message[1] = "notok";
                                             expressionMessages.add(message[0]);
                                             expressionStatus.add(message[1]);
                                             node.setNptReCalcRequired(true);
                                         }
                                     }
                                 }
                             }

                             // An expression made only of a parent's id, matched case-sensitively,
                             // is reported.
                             for (int g =0;g<parents.size();g++){
                                 if (expression.equals(parentNames.get(g))){

                                     message[0] ="Illegal comparative expression in node "+node.getName();
                                     message[1] = "notok";
                                     expressionMessages.add(message[0]);
                                     expressionStatus.add(message[1]);
                                     node.setNptReCalcRequired(true);
                                 }
                             }
                         }
                         if (!node.containsFunctionOfType("Comparative")&&expression.length()>2) {

                             // The length check above keeps substring(0, 3) in range.
                             String firstThreeChtrs = expression.substring(0,3);
                             if(firstThreeChtrs.equals("if(")||firstThreeChtrs.equals("if ")){
                                 message[0] ="Illegal comparative (if) expression in node "+node.getName() + "\n"+"\nRecommend using partitioned NPT and creating labelled/boolean parents to replace comparative.";
                                 message[1] = "notok";
                                 expressionMessages.add(message[0]);
                                 expressionStatus.add(message[1]);
                                 node.setNptReCalcRequired(true);
                             }
                         }

                         parser.parseExpression(expression);

                         // From here on message holds the parser's pair. Later checks in this loop
                         // overwrite it again before appending.
                         message = parser.checkForErrorsAtStart(node.getName().getShortDescription());

                         if(message[0]!="empty") {

                             expressionMessages.add(message[0]);
                             node.setNptReCalcRequired(true);

                         }

                         if(message[1]=="notok") {
                             expressionStatus.add(message[1]);
                         }
                     }

                     k++;
                 } else {
                     message[0] ="Empty expression in node "+node.getName();
                     message[1] = "notok";
                     expressionMessages.add(message[0]);
                     expressionStatus.add(message[1]);
                     node.setNptReCalcRequired(true);
                     break;
                 }
             }
    	 }

	}

    /**
     * Carry out propagation of ExtendedBN evidence. Note, that the equivalent
     * core method performs the "real" evidence propagation. This method
     * therefore is a wrapper that calls the underlying core method.
     * Inconsistent evidence is reported to the listeners and the cores are
     * rolled back.
     * 
     * @throws ExtendedBNException
     *                if a non-specific problem occurs while propagating.
     * @throws NPTGeneratorException 
     */

    public boolean
            propagate(boolean fireUpExtendedNodeEvents, boolean logging) throws
                                                          ExtendedBNException, NPTGeneratorException {
        boolean expressionOK = true;

        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                  true);
        }
        try {
            // Listeners are told before the core propagates.
            fireExtendedBNAboutToBePropagated(this);
            connBN.propagate();

            if(logging) {
            // The log is written once per instance, since logDone is never cleared here, and only
            // for a non-empty BN. It goes to the shared static buffer in Model.
            if (!logDone && getExtendedNodes().size() != 0) {
                logDone = true;
                Model.outputLogStringBuffer
                        .append("<tr><td>________________________________________________________________________<tr><td>");
                Model.outputLogStringBuffer.append("<br></br>");
                Model.outputLogStringBuffer
                        .append("New calculation start time: "
                                        + new Date().toGMTString());
                Model.outputLogStringBuffer.append("<br></br>");
                Model.outputLogStringBuffer
                        .append("<tr><td>________________________________________________________________________<tr><td>");
                Model.outputLogStringBuffer.append("<br></br>");
                Model.outputLogStringBuffer.append("<br></br>");

                Model.outputLogStringBuffer
                        .append("<tr><td><h4>Junction Tree structure report for " 
                                        + getName() 
                                        + "</h4><tr><td>");
                Model.outputLogStringBuffer.append("<br></br>");

                printJunctionTreeReport();
                Model.outputLogStringBuffer
                        .append("Calculation end time: "
                                        + new Date().toGMTString());

                Model.outputLogStringBuffer.append("<br></br>");
                if(logging) {
                    try {
                          // A failure to write the HTML log does not affect the propagation
                          // result.
                          OutputLogHTMLWriter.generateHtml(Model.outputLogStringBuffer);
                      }
                      catch (IOException e) {}
                  }

            }
            }
        } catch (CoreBNException e) {
            inconsistentEvidenceWarningGiven=true;
            inconsistentEvidenceWarningGivenCounter++;
            Model.inconsistentEvidencePropagated=true;

            String
                    errorText ="Error calculating " + getName() + "\n" + e;

            // Rollback happens before the event, so listeners see the restored state. Node
            // marginal events are not fired on this path.
            rollBackCores();

            extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this,
                                                                                  errorText);
            return expressionOK;
        }

        catch (CoreBNInconsistentEvidenceException e) {
            inconsistentEvidenceWarningGiven=true;
            inconsistentEvidenceWarningGivenCounter++;
            Model.inconsistentEvidencePropagated=true;


            String
                    errorText ="Error calculating " + getName() + " due to normalisation error\n";
            
            rollBackCores();

            InconsistentEvidenceException
            inconEv =
                    new InconsistentEvidenceException(errorText,e,this);

            extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this,
                                                                                  inconEv.getInformationMessage());
            return expressionOK;
        }
        // With events off, node marginals change silently and callers must refresh views
        // themselves.
        if (!fireUpExtendedNodeEvents) {
            return expressionOK;
        } else {
            for (int i = 0; i < extendedNodes.size(); i++) {
                ExtendedNode
                        n =
                                (ExtendedNode) extendedNodes.get(i);
                n.fireMarginalsChangedEvent();

            }
            extendedBNEventGenerator.fireExtendedBNPropagated(this,propagationCallSigns);
        }
        return expressionOK;
       

    }

    public void printJunctionTreeReport() {
        try {
            if (connBN != null) {
                connBN.printJunctionTreeReport();
            }
        } catch (CoreBNException cbne) {

            cbne.printStackTrace();
        }

    }

    /**
     * Compile the core of the ExtendedBN.
     *
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */

    public void compile() throws ExtendedBNException, InconsistentEvidenceException {

        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                  false);
        }

      
    }

    public void
            reinitialise(boolean fireUpExtendedNodeEvents) throws
                                                           ExtendedBNException,
                                                           InconsistentEvidenceException {
        try {

            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                      true);
            }
            connBN.reinitialise();

            if (!fireUpExtendedNodeEvents) {
                return;
            } else {
                for (int i = 0; i < extendedNodes.size(); i++) {
                    ExtendedNode
                            n =
                                    (ExtendedNode) extendedNodes.get(i);
                    n.fireMarginalsChangedEvent();

                }
                extendedBNEventGenerator.fireExtendedBNAllEvidenceRetracted(this,propagationCallSigns);
            }

        } catch (CoreBNException e) {

            throw new ExtendedBNException(e);
        } catch (CoreBNInconsistentEvidenceException e) {
            throw new
                    InconsistentEvidenceException("Inconsistent evidence", e);

        }
    }

    public int
            revertToSavedPriors(final int priorIndex) throws
                                                      ExtendedBNException,
                                                      InconsistentEvidenceException {
        return revertToSavedPriors(priorIndex, true);
    }

    /**
     * Reverts all nodes to one common saved prior. The index used is the smallest last-saved index
     * over all nodes (ignoring -1), capped at priorIndex. For example, nodes last saved at 3 and 5
     * with a request of 4 give 3, and a request of 0 gives 0. The index used is returned.
     */
    private int
            revertToSavedPriors(final int priorIndex,
                                final boolean fireReinitialisedEvent) throws
                                                                      ExtendedBNException,
                                                                      InconsistentEvidenceException {
        int
                maxIndex =
                        Integer.MAX_VALUE;
        for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            int
                    myMaxIndex =
                            node.getLastSavedPriorIndex();
            if (myMaxIndex != -1 && myMaxIndex < maxIndex) {
                maxIndex = myMaxIndex;
            }
        }
        if (priorIndex < maxIndex) {
            maxIndex = priorIndex;
        }
        for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            node.revert2savedPrior(maxIndex);
        }
        // The core is reinitialised after the revert so it reflects the restored priors.
        // rollBackCores passes false so no events are fired.
        reinitialise(fireReinitialisedEvent);
        return maxIndex;
    }

    public void restartSavedPriors() throws ExtendedBNException {
    }

    /**
     * Add an ExtendedNode to this ExtendedBN. This method both adds and
     * registers this ExtendedBN as a listener for the ExtendedNode.
     *
     * @param extendedNode the ExtendedNode to add
     * @param autoAssignId true if the id needs to be assigned, false otherwise
     */
    public void
            addExtendedNode(final ExtendedNode extendedNode,
                            final boolean autoAssignId) {

        if (autoAssignId) {
            extendedNode.setId(getNextExtendedNodeId());
        }

        extendedNodes.add(extendedNode);

        extendedNode.addExtendedNodeListener(this);

        extendedBNEventGenerator.fireExtendedNodeAdded(this, extendedNode);
    }
    
    /**
     * This adds without registering a listener or firing an event. It does nothing when an
     * evaluation license is set and forbids saving for the model.
     */
    public void addExtendedNode(ExtendedNode extendedNode) {
        if (license!=null){
            if (license.prohibitSaveEvaluationVersion(model)){
                return;
            }
        }
        extendedNode.setId(getNextExtendedNodeId());

        extendedNodes.add(extendedNode);


    }



    /**
     * Creates and registers a new ExtendedNode from a given NameDescription.
     * This method creates a new ExtendedNode instance of the class named
     * <code>type</code> and returns its reference.
     *
     * @param type              The fully qualified class name of the node to create
     * @param name              New node NameDescription
     * @throws ExtendedNodeCreationException Exception thrown if a problem occurs.
     * @return Returns the newly created ExtendedNode
     */
    public ExtendedNode
            createNewExtendedNode(String type,NameDescription
                                                            name) throws
                                                                  ExtendedNodeCreationException {

        try {
            ExtendedNode
                    enode =
                            null;

            // create the underlying core node
            CoreBNNode
                    cnode =
                            connBN.createNewCoreBNNode( name.getShortDescription());
            
            // ensure that the shortname is a uniquely valid name across all coreNode Short Names and Variable Names
            
            String orriginalName = cnode.getAltId(); 
            if (checkNameValidityAgainstVariables(orriginalName) == false){
            
                boolean valid = false;
                int counter = 1;
                while(!valid){
                    String newName = orriginalName + "_" +counter;
                    if (checkNameValidityAgainstVariables(newName)) {
                        valid = connBN.updateNodeAltId(orriginalName, newName);
                    }
                    counter++;
                }
            }

            
            Class
                    nodeClass =
                            Class.forName(type);
            Class[]
                    argClasses =
                            {
                                NameDescription.class, CoreBN.class};
            Constructor
                    constructor =
                            nodeClass.getConstructor(argClasses);
            Object[]
                    args =
                            {
                                name, connBN};

            enode = (ExtendedNode) constructor.newInstance(args);


            // The conn id is read from the core node after any rename.
            enode.setConnNodeId(cnode.getAltId());

            // Default states are set before the node is added, so the added-node event sees them.
            enode.configureDefaultExtendedStates();

            addExtendedNode(enode, true);
            enode.setNptReCalcRequired(true);

            return enode;

        } catch (Exception e) {

            throw new ExtendedNodeCreationException(e);
        }
    }

    /**
     * Adds a new labelled node with the given id and name.
     */
    public LabelledEN
            addLabelledNode(final String id,
                            String name) throws
                                         CoreBNNodeNotFoundException,
                                         ExtendedBNException {

        try {
            LabelledEN
                    len =
                            (LabelledEN) createNewExtendedNode(LabelledEN.class.getName(), new NameDescription(name,
                                                                                        name));

            updateConnNodeId(len, id);
            return len;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Adds a new boolean node with the given id and name.
     */
    public BooleanEN
            addBooleanNode(final String id,
                           String name) throws
                                        CoreBNNodeNotFoundException,
                                        ExtendedBNException {

        try {
            BooleanEN
                    ben =
                            (BooleanEN) createNewExtendedNode(BooleanEN.class.getName(),new NameDescription(name,
                                                                                        name));

            updateConnNodeId(ben, id);
            return ben;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Adds a new continuous interval node with the given id and name.
     */
    public ContinuousIntervalEN
            addContinuousIntervalNode(final String id,
                                      String name) throws
                                                   CoreBNNodeNotFoundException,
                                                   ExtendedBNException {

        try {
            ContinuousIntervalEN
                    cien =
                            (ContinuousIntervalEN)
                                               createNewExtendedNode(ContinuousIntervalEN.class.getName(),new NameDescription(name,
                                                                                        name));
            updateConnNodeId(cien, id);
            return cien;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }
    
    /**
     * Adds a new simulation node with the given id and name, with default
     * states and a Normal expression.
     */
    public ContinuousIntervalEN
            addSimulationNode(final String id,
                                      String name) throws
                                                   CoreBNNodeNotFoundException,
                                                   ExtendedBNException {

        try {
            ContinuousIntervalEN
                    cien =
                            (ContinuousIntervalEN)
                                               createNewExtendedNode(ContinuousIntervalEN.class.getName(),new NameDescription(name,
                                                                                        name));
            updateConnNodeId(cien, id);
            // set node to simulation node and set its default states

            cien.setSimulationNode(true);
            DataSet
            cids =
                    new DataSet();

            cids.addIntervalDataPoint(Double.NEGATIVE_INFINITY, -1);
            cids.addIntervalDataPoint(-1, 1);
            cids.addIntervalDataPoint(1, Double.POSITIVE_INFINITY);
            List parameters = new ArrayList();

            parameters.add("0");
            parameters.add("100000");

            ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName,parameters);


            cien.createExtendedStates(cids);   
            cien.setExpression(enf);
            

            return cien;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Adds a new integer interval node with the given id and name.
     */
    public IntegerIntervalEN
            addIntegerIntervalNode(final String id,
                                   String name) throws
                                                CoreBNNodeNotFoundException,
                                                ExtendedBNException {

        try {
            IntegerIntervalEN
                    iien =
                            (IntegerIntervalEN) createNewExtendedNode(IntegerIntervalEN.class.getName(),new NameDescription(name,
                                                                                         name));
            updateConnNodeId(iien, id);
            return iien;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Adds a new discrete real node with the given id and name.
     */
    public DiscreteRealEN
            addDiscreteRealNode(final String id,
                                String name) throws
                                             CoreBNNodeNotFoundException,
                                             ExtendedBNException {

        try {
            DiscreteRealEN
                    dren =
                            (DiscreteRealEN) createNewExtendedNode(DiscreteRealEN.class.getName(), new NameDescription(name,
                                                                                        name));

          
            updateConnNodeId(dren, id);
            return dren;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * Adds a new ranked node with the given id and name.
     */
    public RankedEN
            addRankedNode(final String id,
                          String name) throws
                                       CoreBNNodeNotFoundException,
                                       ExtendedBNException {

        try {

            RankedEN
            ren =
                            (RankedEN) createNewExtendedNode(RankedEN.class.getName(), new NameDescription(name,
                                                                                        name));
            updateConnNodeId(ren, id);
            return ren;

        } catch (CoreBNNodeNotFoundException cbne) {
            throw new ExtendedBNException(cbne);
        }
    }

    /**
     * delete a given ExtendedNode from the ExtendedBN.
     *
     * @param enode the ExtendedNode to be deleted
     * @throws ExtendedBNException
     */
    public void
            deleteExtendedNode(final ExtendedNode enode) throws
                                                         ExtendedBNException {

        removeExtendedNode(enode);

    }

    /**
     * remove given ExtendedNode if in ExtendedBN.
     * 
     * @param enode
     *            the ExtendedNode to be removed
     * @throws ExtendedBNException
     *                 Exception thrown if a problem occurs.
     */
    public void
            removeExtendedNode(final ExtendedNode enode) throws
                                                        ExtendedBNException {
        try {
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                      false);
            }
            List
                    children =
                            getChildNodes(enode);
            for (int i = 0; i < children.size(); i++) {

                ExtendedNode
                        child =
                                (ExtendedNode) children.get(i);
                getParentNodes(child).remove(enode);
                child.setNptReCalcRequired(true);
            }

            CoreBNNode
                    corenode =
                            connBN.getNodeWithAltId(enode.connNodeId);

            connBN.removeNode(corenode);

            enode.removeExtendedNodeListener(this);
            extendedNodes.remove(enode);
            extendedBNEventGenerator.fireExtendedNodeRemoved(this, enode);
          
            
        } catch (CoreBNException cbne) {

            throw new ExtendedBNException(cbne);
        }

    }
    
    public void
    removeRelationship(ExtendedNode parentNode, ExtendedNode childNode) throws
                                                   ExtendedBNException {
        try {
        	List nodes = getExtendedNodes();
        		if (nodes.size()==0) {
        			checkExpressions();
        		
        			childNode.setNptReCalcRequired(true);

           	    for (int k =0; k<expressionStatus.size(); k++) {
        		    		String status = expressionStatus.get(k);
        		    		if(status=="notok") {
        		    			  StringBuffer sb = new StringBuffer();
        		    		
        		    			String message2 = expressionMessages.get(k);
        		    		    sb.append(message2); 
        		    		 
        		    			  JOptionPane.showMessageDialog(null, "Expression errors discovered in model: "+ getName()+"\n" +sb.toString(), "Expression errors", JOptionPane.ERROR_MESSAGE); 
        		    			  expressionMessages.clear();
        		    			  expressionStatus.clear();
        		    			
        		    			}
        		    	}
           	    return;
        		}
        		else { 
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                      false);
            }

            // The relationship is removed in the parent's core. Expressions are then rechecked and
            // the child's NPT is marked for recalculation before the edge-removed event.
            parentNode.connBn.removeRelationship(parentNode.getConnNodeId(),
                                                 childNode.getConnNodeId());
        		
            checkExpressions();

            List parentNames =
                new ArrayList(); 
            
            	List
          parents = getParentNodes(childNode);
           	for (int j = 0; j < parents.size(); j++) {
        		      
               String
                       altId =
                               ((ExtendedNode) parents.get(j)).getConnNodeId();
               parentNames.add(altId);
           }

        childNode.setNptReCalcRequired(true);
        extendedBNEventGenerator.fireExtendedEdgeRemoved(this, childNode);
        		}
        } catch (CoreBNNodeNotFoundException e) {
            throw new ExtendedBNException(e);
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Method to set the Extended Nodes of this ExtendedBN, for persistence.
     * This is not the more common case in which new nodes are added to the
     * BN, which would use the normal addExtendedNode() method.
     *
     * @param extendedNodes The ExtendedNodes of this ExtendedBN.
     * @param autoAssignIds True if the id needs to be reassigned, false
     *                      otherwise
     */
    public void
            setExtendedNodes(List extendedNodes,
                             final boolean autoAssignIds) {
        removeAllExtendedNodes();
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    an =
                            (ExtendedNode) extendedNodes.get(i);
            addExtendedNode(an, autoAssignIds);
        }
    }

     /**
     * Remove all extended nodes.
     *
     */
    public void removeAllExtendedNodes() {
        for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode
                    enode =
                            (ExtendedNode) extendedNodes.get(i);
            enode.removeExtendedNodeListener(this);
        }
        // A new list is used rather than clear(), so callers holding the old list keep their view
        // of it.
        extendedNodes = new ArrayList();

    }

     /**
     * Adds an expression variable associated with an extended node.
     *
     * @param exn   The extended node to which the variable is to be added.
     * @param varName The name of the variable being added.
     * @param defaultValue The default value of the variable
     * @param isEditable True if the variable is editable, false otherwise
     * @return The variable added.
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public Variable addExpressionVariable(ExtendedNode exn, String varName, double defaultValue, final boolean isEditable)
            throws ExtendedBNException {

        // A variable name may not equal any node conn id, ignoring case. For example, "Cost" is
        // rejected when a node "cost" exists.
        if (checkVariableNameValidityAgainstExtendedNodes(varName)) {
            return exn.addExpressionVariable(varName, defaultValue, isEditable);
        } else {
            throw new ExtendedBNException("A new constant with the name " + varName + " cannot be created" 
                    + "\n" + "as a node with this unique id already exists.");
        }
    }

    /**
     * Updates the given extended node to remove the given expression variable
     *
     * @param exn  The extended node associated with given node.
     * @param v  The variable to remove form the given extended node
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public void removeExpressionVariable(ExtendedNode exn, Variable v) throws ExtendedBNException {
        exn.removeExpressionVariable(v);
    }

    /**
     * Updates the given extended node to replace the given variable name and default value
     *
     * @param exn  The extended node associated with given node.
     * @param v  The variable to update form the given extended node
     * @param newVarName The new name of the vairbale 
     * @param newDefaultValue The new default value of the variable
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public void updateExpressionVariable(ExtendedNode exn, Variable v, String newVarName,
            double newDefaultValue) throws ExtendedBNException {

        if (checkVariableNameValidityAgainstExtendedNodes(newVarName)) {
            exn.updateExpressionVariable(v, newVarName, newDefaultValue);
        } else {

            throw new ExtendedBNException("The constant with name " + v.getName() + " cannot be updated to have the " + "\n" + "name " + newVarName + " as a node with this unique id already exists.");
        }
    }

    /**
     * Checks a proposed variable id against ExtendedNode conn node Ids, which have to be unique.
     * 
     * @param name The proposed variable id
     * @return boolean True if the variable id is OK, false if there's a problem.
     */
    private boolean checkVariableNameValidityAgainstExtendedNodes(String name) {
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode exn = (ExtendedNode) extendedNodes.get(i);

            if (exn.getConnNodeId().equalsIgnoreCase(name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks a proposed variable id (from a different direction) against Variable names, which
     * have to be unique.
     *
     * @param name The proposed variable id
     * @return boolean True if the variable id is OK, false if there's a problem.
     */
    private boolean checkNameValidityAgainstVariables(String name) {
        // This is the reverse check: a node id may not equal, ignoring case, any variable on any
        // node.
        for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode exn = (ExtendedNode) extendedNodes.get(i);
            List variables = exn.getExpressionVariables().getVariables();

            for (int j = 0; j < variables.size(); j++) {
                Variable v = (Variable) variables.get(j);

                if (v.getName().equalsIgnoreCase(name)) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Return whether the core is compiled. This method returns true if the
     * core is compiled and false if not.
     *
     * @return True if the core is compiled and false if not.
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */

    public boolean isCompiled() throws ExtendedBNException {

        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                  false);
        }
        return connBN.isCompiled();

    }

    /**
     * Method to find out how many entries the NPT of a node has.
     *
     * @param node the extended node in question
     * @throws InconsistentEvidenceException Exception thrown if a problem
     *                                       occurs.
     */
    public int
            getNumberOfCellsForNPT(ExtendedNode node) throws
                                                      InconsistentEvidenceException,
                                                      ExtendedBNException {

        // The cell count is the product of the parent state counts times the node's own state
        // count. For example, parents with 2 and 3 states and a node with 4 give 24. With no
        // parents it is the node's own state count.
        int
                parentStateNumber =
                        1;
        List
                parents =
                        getParentNodes(node);

        for (int i = 0; i < parents.size(); i++) {

            ExtendedNode
                    extendedNode =
                            (ExtendedNode) parents.get(i);
            parentStateNumber *= extendedNode.getExtendedStates().size();
        }

        return parentStateNumber * node.getExtendedStates().size();
    }

    /**
     * Gets the modificationLog attribute of the ExtendedBN object. Its
     * title is set to the short name of this ExtendedBN.
     *
     * @return The modificationLog value
     */

    public ModificationLog getModificationLog() {

        // The title follows the current short name each time. The result is null until a log item
        // has been added.
        if (modificationLog != null) {
            modificationLog.setTitle(name.getShortDescription());
        }

        return modificationLog;
    }

    /**
     * Adds an item to the modification log of the ExtendedBN object.
     *
     * @param description The item to be added to the modification log
     * @return The ModificationLogItem value
     */

    public ModificationLog.ModificationLogItem
            addModificationLogItem(NameDescription description) {

        // Created lazily, so a BN with no entries writes no log.
        if (modificationLog == null) {
            modificationLog = new ModificationLog();
        }
        return modificationLog.addLog(description);
    }

    /**
     * Resets the modification log.
     */
    public void resetModificationLog() {
        modificationLog = null;
    }

    /**
     * Return a list of all direct parents of a given ExtendedNode.
     *
     * @param enode the given ExtendedNode
     * @return List the list of all direct parents of the given ExtendedNode
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */

    public List
            getParentNodes(final ExtendedNode
                         enode) throws ExtendedBNException {

        return getParentNodes(enode.getConnNodeId());
    }
    
    /**
     * Return number of continous and integer interval parents of a given ExtendedNode.
     *
     * @param enode the given ExtendedNode
     * @return int the number of such parents of the given ExtendedNode
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public int getConParentsNumber(ExtendedNode enode) throws ExtendedBNException{
    	List pnodes = getParentNodes(enode.getConnNodeId());
    	int count = 0;
    	// Ranked parents are excluded even when they also match one of the interval types.
    	for (int i = 0; i< pnodes.size(); i++ ){
    		ExtendedNode n = (ExtendedNode)pnodes.get(i);
    		if (  !(n instanceof RankedEN) && ( n instanceof ContinuousEN || n instanceof IntegerIntervalEN )    ){
        		count ++;
        	}
    	}
		return count ;
    	
    }

    /**
     * Return a list of all direct parents of a given ExtendedNode.
     *
     * @param connNodeID the id of the given ExtendedNode
     * @return List the list of all direct parents of the given ExtendedNode
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public List getParentNodes(final String connNodeID) throws ExtendedBNException {

        try {
            List parentNodes = new ArrayList();
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }
            // Core ids are matched case-insensitively. The result follows the core's parent order,
            // and a core parent with no ExtendedNode is skipped.
            String[] parentIds = connBN.getParentIds(connNodeID);
            for (int i = 0; i < parentIds.length; i++) {
                String id = (String) parentIds[i];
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
    
    /**
     * Returns a list of all core IDs for parent nodes of the one
     * provided.
     *
     * @param child the child node in question
     * @return All parent IDs for the node
     */
    public List getParentConnectedNodeIds(ExtendedNode child) {
        List
                connIds = new ArrayList();

        // Errors are only printed. The list gathered so far is returned.
        try {
            List
                    parents =
                            getParentNodes(child);
            for (int i = 0; i < parents.size(); i++) {
                ExtendedNode
                        parentNode =
                                (ExtendedNode) parents.get(i);
                String
                        connId =
                                parentNode.getConnNodeId();
                connIds.add(connId);

            }

        } catch (ExtendedBNException ebne) {
            ebne.printStackTrace();
        }
        return
                connIds;
    }

    /**
     * Return a list of all direct children of a given ExtendedNode.
     *
     * @param enode the given ExtendedNode
     * @return List the list of all direct children of the given ExtendedNode
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */

    public List getChildNodes(final ExtendedNode enode) throws ExtendedBNException {
        try {
            List
                    childNodes =
                            new ArrayList();
            if (connBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                      false);
            }
            String[]
                    childIds =
                            connBN.
                            getChildrenIds(enode.getConnNodeId());

            for (int i = 0; i < childIds.length; i++) {
                String
                        id =
                                childIds[i];
                for (int j = 0; j < extendedNodes.size(); j++) {

                    ExtendedNode
                            temp =
                                    (ExtendedNode) extendedNodes.
                                       get(j);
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

    /**
     * Return a new ExtendedNode id (of <code>int</code> type).
     *
     * @return a new ExtendedNode id. This method generates a new
     *         ExtendedNode id from the existing collection of
     *         ExtendedNodes
     */
    private int getNextExtendedNodeId() {
        return
                Identifier.getNextAvailableId(extendedNodes);
    }

    /**
     * Gets the connCoreFileName attribute of the ExtendedBN object
     *
     * @return The connCoreFileName value
     */
    public String getConnCoreFileName() {
        return connCoreFileName;
    }

    /**
     * Sets the connCoreFileName attribute of the ExtendedBN object
     *
     * @param connCoreFileName The new connCoreFileName value
     */

    public void setConnCoreFileName(final String connCoreFileName) {

        this.connCoreFileName = connCoreFileName;

    }

    /**
     * Get the propagation call signs of this ExtendedBN. They are passed
     * to the listeners with the propagation events.
     *
     * @return The propagationCallSigns of this ExtendedBN.
     */
    public String[] getPropagationCallSigns() {
        return propagationCallSigns;
    }

    /**
     * Set the propagation call signs of this ExtendedBN. They are passed
     * to the listeners with the propagation events.
     *
     * @param propagationCallSigns The propagationCallSigns to set to this
     *                             ExtendedBN.
     */

    public void setPropagationCallSigns(final String[] propagationCallSigns) {

        this.propagationCallSigns = propagationCallSigns;

    }
    
    /**
     * Add an ExtendedBNListener to the list
     *
     * @param ebnl The listener to add
     */

    public void addExtendedBNListener(final ExtendedBNListener ebnl) {
        extendedBNEventGenerator.addExtendedBNListener(ebnl);
    }

    /**
     * Remove an ExtendedBNListener from the list
     *
     * @param ebnl The listener to remove
     */

    public void removeExtendedBNListener(final ExtendedBNListener ebnl) {
        extendedBNEventGenerator.removeExtendedBNListener(ebnl);
    }

    /**
     * Destroy the ExtendedBN
     */
    public void destroy() {

        // After this, extendedNodes is null. getInputNodes and getOutputNodes allow for that, but
        // most other methods do not.
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    enode =
                            (ExtendedNode) extendedNodes.get(i);
            enode.removeExtendedNodeListener(this);
        }

        extendedNodes = null;

    }

    /**
     * this method catches all Inconsistent evidence error messages and
     * notifies the listening objects of the Inconsistent evidence.
     *
     * @param ene The extended node event
     */
    @Override
    public void
            extendedNodeInconsistentEvidenceEntered(final ExtendedNodeEvent
                                                  ene) {
        inconsistentEvidenceWarningGiven=true;
        inconsistentEvidenceWarningGivenCounter++;

        String
                errorText =
                        ene.getErrorText() + " for " + getName();
        InconsistentEvidenceException
                inconEv =
                        new InconsistentEvidenceException(errorText,
                                                          (ExtendedNode) ene.getSource(),null);

        extendedBNEventGenerator.fireExtendedBNInconsistentEvidencePropagated(this,
                                                                              inconEv.getInformationMessage());
    }

    /**
     * this method catches all NameDescription changed events of an ExtendedNode
     * and notifies the listening objects of the change.
     *
     * @param ene The extended node event
     */

    public void
            extendedNodeNameDescriptionChanged(final ExtendedNodeEvent
                                             ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeNameDescriptionChanged");

    }

    /**
     * this method catches all marginal changed events of an ExtendedNode
     * and notifies the listening objects of the change.
     *
     * @param ene The extended node event
     */
    @Override
    public void
            extendedNodeMarginalsChanged(final ExtendedNodeEvent
                                       ene, boolean useMarginalDataSetForStateReplication) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeMarginalsChanged");

    }

    /**
     * this method catches all node changed events of an ExtendedNode
     * and notifies the listening objects of the change.
     *
     * @param ene The extended node event
     */
    @Override
    public void nodeChanged(final ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "");

    }

    /**
     * this method catches all conn node id changed events of an ExtendedNode
     * and updates the functions of its children.
     *
     * @param ene The extended node event
     */
    @Override
    public void extendedNodeConnNodeIdChanged(final ExtendedNodeEvent ene) {
        try {
            ExtendedNode
                    enode =
                            (ExtendedNode) ene.getSource();
            String oldConnNodeId = ene.getOldConnNodeId();
            String newConnNodeId = ene.getNewConnNodeId();
            List children = getChildNodes(enode);

            // Children's expressions are rewritten from the old conn id to the new one. Errors are
            // only printed.
            for (int i = 0; i < children.size(); i++) {
                ExtendedNode child = (ExtendedNode) children.get(i);

                // Ensure that references to node are updated
                child.updateFunctionsParentConnNodeId(oldConnNodeId, newConnNodeId);

            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * this method catches all extended state added event of an ExtendedNode
     * and notifies the listening objects of the event.
     *
     * @param ene The extended node event
     */
    @Override
    public void
            extendedStateAdded(final ExtendedNodeEvent
                             ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedStateAdded");

    }

    /**
     * this method catches all extended state removed event of an ExtendedNode
     * and notifies the listening objects of the event.
     *
     * @param ene The extended node event
     */
    @Override
    public void
            extendedStateRemoved(final ExtendedNodeEvent
                               ene, int indexOfStateRemoved) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedStateRemoved");

    }

    /**
     * this method catches all extended state with a name changed event of an ExtendedNode
     * and notifies the listening objects of the event.
     *
     * @param ene The extended node event
     */
    @Override
    public void
            extendedNodeStateNameChanged(final ExtendedNodeEvent
                                       ene, ExtendedState es) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeStateNameChanged");

    }

    /**
     * this method catches all extended node parent count reached events of an ExtendedNode
     * and notifies the listening objects of the event.
     *
     * @param ene The extended node event
     */
    @Override
    public void extendedNodeParentCountReached(final ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeParentCountReached");
    }

    @Override
    public void
            extendedNodeVariableAdded(final ExtendedNodeEvent
                                    ene, Variable addedVarible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "variableAdded");
    }

    @Override
    public void
            extendedNodeVariableRemoved(final ExtendedNodeEvent
                                      ene, Variable removedVarible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "variableRemoved");
    }

    /**
     * Used by cut-paste to announce removal from the source BN.
     */
    public void extendedNodeRemoved(final ExtendedNode exNode) {
        extendedBNEventGenerator.fireExtendedNodeRemoved(this, exNode);
    }

     /**
     * this method catches all extended visible attribute changed event of an ExtendedNode
     * and notifies the listening objects of the event.
     *
     * @param ene The extended node event
     * @param visible is true if the node is visible, false if it is not
     */

    @Override
    public void
            extendedNodeVisibleAttributeChanged(final ExtendedNodeEvent
                                              ene, final boolean visible) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "extendedNodeVisibleAttributeChanged");
    }

    public void
            fireExtendedBNAboutToBePropagated(final ExtendedBN
                                            ebn) {
        extendedBNEventGenerator.fireExtendedBNAboutToBePropagated(ebn,propagationCallSigns);

    }

    public  void fireExtendedBNConnBNNotFound(boolean compile) throws ExtendedBNException {
        extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,compile);
    }

    @Override
    public void extendedNodeConnBNNotFound(ExtendedNodeEvent ene) throws ExtendedBNException {
        extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
    }

     /**
     * Re-generate the node probability table based on the functions defined in the node. The
     * values in the table are re-generated from contents in the parents.
     *
     * @param enode the node which probability table needs to be generated.
     * @throws InconsistentEvidenceException     Exception thrown if a problem occurs.
     * @throws ExtendedBNException               Exception thrown if a problem occurs.
     * @throws MinervaRangeException             Exception thrown if a problem occurs.
     * @throws NPTGeneratorInsufficientStateRangeException
     *                                           Thrown if generation of a function-based probability
     *                                           table fails as the node's ranges do
     *                                           not sufficiently cover the ranges of its parent nodes.
     * @throws NPTGeneratorException if generation of a probability table fails.
     */
    public void
            regenerateNPT(ExtendedNode enode) throws
                                              InconsistentEvidenceException,
                                              ExtendedBNException,
                                              MinervaRangeException,
                                              NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        regenerateNPT(enode, false, false,false);
    }

     /**
     * Re-generate the node probability table based on the functions defined in the node. The
     * values in the table are re-generated from contents in the parents.
     *
     * @param node the node which probability table needs to be generated.
     * @param autoExtendStateRanges true if the ranges can be automatically extended, false otherwisw
     * @param autoRestrictStateRanges true if the ranges can be automatically restricted, false if not.
     * @param imitateNewEvidence true if the node should imitate new evidence, false otherwise
     * @throws InconsistentEvidenceException     Exception thrown if a problem occurs.
     * @throws ExtendedBNException               Exception thrown if a problem occurs.
     * @throws MinervaRangeException             Exception thrown if a problem occurs.
     * @throws NPTGeneratorInsufficientStateRangeException
     *                                           Thrown if generation of a function-based probability
     *                                           table fails as the node's ranges do
     *                                           not sufficiently cover the ranges of its parent nodes.
     * @throws NPTGeneratorException if generation of a probability table fails.
     */
    public void
            regenerateNPT(ExtendedNode node,
                          final boolean autoExtendStateRanges,
                          final boolean autoRestrictStateRanges,
                          final boolean imitateNewEvidence) throws
                                                            ExtendedBNException,
                                                            MinervaRangeException,
                                                            InconsistentEvidenceException,
                                                            NPTGeneratorInsufficientStateRangeException,
                                                            NPTGeneratorException {

            // Mode 1 regenerates only when the function is fully specified and the node is not
            // dynamically discretisable. Mode 2 uses the partitioned functions. Mode 0 changes
            // nothing.
            int functionType = node.getFunctionMode();

            switch (functionType) {
            case 1:
                ExtendedNodeFunction currentNodeFunction =
                        node.getCurrentNodeFunction();
                boolean notDD = true;
                
                if(node instanceof ContinuousEN) {
                    if (((ContinuousEN)node).isDynamicallyDiscretisable()) {
                        notDD = false;
                    }
                    
                }

                if (currentNodeFunction != null &&
                        currentNodeFunction.isFullySpecified() && notDD) {
                    generateNPTForNodeFunction(node, currentNodeFunction,
                            autoExtendStateRanges, autoRestrictStateRanges,
                            imitateNewEvidence);
                    restartSavedPriors();
                }
                break;
            case 2:
                boolean
                        done =
                                generateNPTForModelNodeFunction(node,
                                                                autoExtendStateRanges,
                                                                autoRestrictStateRanges,
                                                                imitateNewEvidence);
                if (done) {
                    restartSavedPriors();
                }
                break;
            }

    }

     private void
            generateNPTForNodeFunction(ExtendedNode node,
                                       ExtendedNodeFunction
                                       nodefunction,
                                       final boolean
                                       autoExtendStateRanges,
                                       final boolean
                                       autoRestrictStateRanged,
                                       final boolean
                                       imitateNewEvidence) throws
                                                           ExtendedBNException,
                                                           MinervaRangeException,
                                                           InconsistentEvidenceException,
                                                           NPTGeneratorInsufficientStateRangeException,
                                                           NPTGeneratorException {

    NPTGenerator mfc = new NPTGenerator(this, node);

    List parentNodes = getParentNodes(node);

    List functionParams = nodefunction.getParameters();
   
    // The generator decides how many Function objects it needs. Each is built separately from the
    // same name, node, parents and parameters.
    int
            numberOfFunctions =
                    mfc.howManyFunctionsDoINeed();
    Function[] functions =
            new Function[numberOfFunctions]; // all the same

    for (int i = 0; i < numberOfFunctions; i++) {
            Function
                    f =
                            Function.
                            createFunction(nodefunction.getName(), node,
                                           parentNodes, functionParams);
            functions[i] = f;
    }
    mfc.setFunctions(functions);
    mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanged,
                    imitateNewEvidence, false);

     }

    /**
     * Method to re-generate the node probability table based on the partitioned functions defined in the node.
     *
     * @param node the node which probability table needs to be generated.
     * @param autoExtendStateRanges true if the ranges can be automatically extended, false otherwisw
     * @param autoRestrictStateRanges true if the ranges can be automatically restricted, false if not.
     * @param imitateNewEvidence true if the node should imitate new evidence, false otherwise
     * @return false if the function list could not be created, true otherwise
     * @throws InconsistentEvidenceException     Exception thrown if a problem occurs.
     * @throws ExtendedBNException               Exception thrown if a problem occurs.
     * @throws MinervaRangeException             Exception thrown if a problem occurs.
     * @throws NPTGeneratorInsufficientStateRangeException
     *                                           Thrown if generation of a function-based probability
     *                                           table fails as the node's ranges do
     *                                           not sufficiently cover the ranges of its parent nodes.
     * @throws NPTGeneratorException if generation of a probability table fails.
     */
    private boolean
            generateNPTForModelNodeFunction(ExtendedNode node,
                                            final boolean
                                            autoExtendStateRanges,
                                            final boolean
                                            autoRestrictStateRanges,
                                            final boolean
                                            imitateNewEvidence) throws
                                                                ExtendedBNException,
                                                                MinervaRangeException,
                                                                InconsistentEvidenceException,
                                                                NPTGeneratorInsufficientStateRangeException,
                                                                NPTGeneratorException {

        NPTGenerator mfc = new NPTGenerator(this, node);
	
        List
                modelParentNodes =
                        node.getCurrentPartitionedParentModelNodes();
        List
                parentStateFunctions =
                        node.getCurrentPartitionedModelNodeFunctions();

        List
                functions =
                        new ArrayList();
        // The functions are cloned, so the node's stored functions are not handed to the
        // generator.
        for (int i = 0; i < parentStateFunctions.size(); i++) {

            ExtendedNodeFunction
                    enf =
                            (ExtendedNodeFunction) parentStateFunctions.get(i);
            functions.add(enf.clone());
        }

        boolean result = true;
        
        try {
            result = mfc.createFunctionListForModelNodes(modelParentNodes, functions); 
                    
        } catch (NPTGeneratorException e) {            
            // An error the generator can continue from is printed. Generation then goes ahead with
            // whatever result was set.
            if (!mfc.isCanContinueFromError()) {                     
                throw e;
            }
            e.printStackTrace();
        }        
        // When the function list cannot be built, no NPT is generated and the caller skips
        // restartSavedPriors.
        if(!result){
            return false;
        }

        mfc.generateNPT(autoExtendStateRanges, autoRestrictStateRanges,
                imitateNewEvidence, false);
        
        return true;
    }

    /**
     * Get a list of all extended nodes being able to be input, with value(s), in this ExtendedBN.
     *
     * @return A list of all extended nodes being able to be input, with value(s), in this ExtendedBN.
     */
    public List getInputNodes() {

        List
                inputNodes =
                        new ArrayList();
        if (extendedNodes != null) {
            for (int i = 0; i < extendedNodes.size(); i++) {

                ExtendedNode
                        enode =
                                (ExtendedNode) extendedNodes.get(i);
                if (enode.isConnectableInputNode()) {
                    inputNodes.add(enode);
                }
            }
        }
        return inputNodes;
    }

    /**
     * Get a list of all extended nodes being able to be output, with value(s), in this ExtendedBN.
     * @return A list of all extended nodes being able to be output, with value(s) in this ExtendedBN.
     */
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
     * Pastes a list of ExtendedNodes into this BN.
     *
     * @param exNodes List The list of ExtendedNodes to paste.
     * @param connections List The list of connections to paste.
     * @param copiedFromBN ExtendedBN The source ExtendedBN to copy from.
     * @param type String The type of paste, "cut" or otherwise a copy.
     * @param clonedNodes Map A map to store the new ExtendedNode info.
     * @throws ExtendedBNException, if something goes wrong during paste.
     */
    public void paste(List exNodes, List connections, ExtendedBN copiedFromBN, String type, Map clonedNodes) throws
                                                                  ExtendedBNException {
        try
        {
        	// Reset on every call, so getPasteErrorLog and isPasteErrorCritical describe only the
        	// latest paste.
        	pasteErrorCritical = false;
        	pasteErrorLog = new ArrayList();
        	
        	// With an empty list nothing is pasted, but progressableTaskDone is still set below.
        	if (exNodes.size()>0){

        		try
        		{
        			//calculate the length of the progressable task
        			List attributes = new ArrayList();
        			attributes.add(exNodes);
        			attributes.add(connections);
        			attributes.add(type);
        			attributes.add(copiedFromBN);
        			this.calculateLengthOfProgressableTask(0, attributes);

        			//sort the extendedNodes (by the corresponding core node ids) of the originBN into id order
        			//so that they appear in the new extended node list in the same order they appeared in the original
        			Object[] items = GenericHelper.convertListToArray(exNodes);
        			// indices[i] is the source core node id of node i. quicksort reorders items
        			// along with it, so exNodes follows the source core id order.
        			int[] indices = new int[items.length];
        			for(int i=0;i<exNodes.size();i++)
        			{
        				ExtendedNode currentEXN = (ExtendedNode)exNodes.get(i);
        				indices[i] = copiedFromBN.getConnBN().getNodeWithAltId(currentEXN.getConnNodeId()).getNodeID();
        			}

        			GenericHelper.quicksort(indices, items, 0, items.length - 1);
        			exNodes = GenericHelper.convertArrayToList(items);


        		}
        		catch (Exception e)
        		{
        			// A failure here only logs. The paste goes on with the list in whatever order
        			// it is in.
        			pasteErrorLog.add(new StringBuffer("An unknown error has occured during pre-processing for the Paste operation. This may have an effect on the NPT's of the pasted nodes and they should therefore be checked thoroughly.").toString());
        			e.printStackTrace();
        		}
        		// Pre-processing counts one unit per node, as in
        		// calculateLengthOfProgressableTask.
        		this.updateCurrentProgress(PROGRESS_SINGLE_UNIT * exNodes.size()); //finished pre-processing, update the bar
        		
        		//now split depending on whether a cut or copy
        		if (type.equalsIgnoreCase("cut"))
        		{
        			// A cut into the same BN moves nothing, because the nodes are already here.
        			if(this!=copiedFromBN)
        				updateExtendedNodesDuringPasteFollowingCut(exNodes, copiedFromBN, connections);
        		}
        		else
        		{
        			//create the new nodes
        			this.createClonedNodes(exNodes, copiedFromBN, clonedNodes);

        			//make connections
        			for(int i=0;i<connections.size();i++)
        			{
        				String start = "";
        				String end = "";
        				try
        				{
        					ExtendedNode[][] conn =(ExtendedNode[][])connections.get(i);

        					ExtendedNode oldstart = conn[0][0];
        					ExtendedNode oldend = conn[0][1];
        					//attempt to get the newly created version of the node
        					ExtendedNode newstart = (ExtendedNode)clonedNodes.get(oldstart);
        					// When an end was not copied, the original node is used. For example,
        					// a link from an uncopied parent in this BN to a copied child keeps
        					// that parent.
        					if(newstart==null)
        						newstart=oldstart;
        					start = newstart.getName().getShortDescription();
        					ExtendedNode newend = (ExtendedNode)clonedNodes.get(oldend);
        					if(newend==null)
        						newend=oldend;
        					end = newend.getName().getShortDescription();

        					// An invalid link is only printed. It is not added to pasteErrorLog,
        					// so it does not make the paste fail.
        					if(extendedNodes.contains(newstart)&&extendedNodes.contains(newend))
        						newstart.addChild(newend);
        					else
        						System.out.println("Trying to make invalid connection between "+start+" and "+end+". Connection Ignored.");

        					this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
        				}
        				catch(Exception e)
        				{
        					pasteErrorLog.add(new StringBuffer("Error creating link between ").append(start).append(" and ").append(end).append(".").toString());
        				}
        			}

        			//copy the npt's
        			this.cloneNodeNPTs(clonedNodes, copiedFromBN);
        			//copy the expressions
        			this.cloneNodeFunctions(clonedNodes, copiedFromBN);
        		}
        	}
        }
        catch(Exception e)
        {
        	pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
        	e.printStackTrace();
        }

        // Set on every path, including after errors.
        progressableTaskDone = true;
        // Details are available through getPasteErrorLog.
        if(pasteErrorLog.size()>0)
        	throw new ExtendedBNException("An Error has occured during the Paste operation.\nPlease see the Paste error log for further details.");
    }

    /**
     * Moves cut nodes from copiedFromBN into this BN. The same ExtendedNode objects are reused
     * rather than cloned. Each gets a new core node here, has its NPT data copied from its old
     * core node and has its expressions rewritten to the new alt ids. Only then are the old core
     * nodes and list entries removed from the source. Every step logs its own failure to
     * pasteErrorLog and carries on with the remaining nodes, so a partial move can result.
     */
    public void updateExtendedNodesDuringPasteFollowingCut(List exNodes, ExtendedBN copiedFromBN, List connections) throws
	  	ExtendedBNException
	{
	  	try
	  	{
        if(copiedFromBN!=null)
        {
            CoreBN sourceCoreBN = copiedFromBN.getConnBN();
            if (sourceCoreBN == null) {
                extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this, false);
            }

            //update fields in each node, create a new core node for each node, copy Npt's and delete them in source bn
         Map<String, String> altIDInfo = new HashMap<String, String>(); //maps old core node alt Ids to new core node alt ids for use in connection building and NPT copying
         Map<ExtendedNode, Integer> originalNodeIdInfo = new HashMap<ExtendedNode, Integer>(); //maps extended nodes to their original node ids, as they are not removed until later
         // First pass: for each node, detach it from the children left behind, create its core
         // node in this BN and register it here. The original id is recorded before
         // addExtendedNode, because addExtendedNode gives the node a new id drawn from this BN's
         // list.
         for(int i=0;i<exNodes.size();i++)
                {
               	 String nodeName ="";
                    try//added to allow pasting to continue if error occurs
               	 {
                    ExtendedNode exn = (ExtendedNode)exNodes.get(i);
                    nodeName =exn.getName().getShortDescription();
                    originalNodeIdInfo.put(exn,exn.getId());

                     List children = copiedFromBN.getChildNodes(exn);
                    for (int j = 0; j < children.size(); j++) {
                        String childName ="";
                        try//added to allow pasting to continue if error occurs
	                   	 {
                        ExtendedNode child__ = (ExtendedNode) children.get(j);
                        childName = child__.getName().getShortDescription();
                        // a child left behind in the source gets a uniform expression
                        if(!exNodes.contains(child__))
                        {
                            copiedFromBN.getParentNodes(child__).remove(exn);
                            // A child that stays in the source loses this parent. It falls back to
                            // a single Uniform expression (mode 1) for both its current and
                            // default function, since its old expression may name the node that is
                            // leaving.
                            child__.setFunctionMode(1);
                            child__.setCurrentNodeFunction(new ExtendedNodeFunction(Uniform.displayName, new ArrayList(), 1));
                            child__.setDefaultNodeFunction(new ExtendedNodeFunction(Uniform.displayName, new ArrayList(), 0));
                        }
	                   	 }
                    catch(Exception e2)
                    {
                    	pasteErrorLog.add(new StringBuffer("Error setting uniform expression on child node ").append(childName).append(" in the source Risk Object.").toString());
                    	e2.printStackTrace();
                    }
                    }
                    this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);


                    sourceCoreBN.getNodeWithAltId(exn.connNodeId);

                    //create the new core nodes in the newly copied bn
                    String oldAltID =exn.getConnNodeId();
                    // The core node is first created from the short name. Its alt id is then
                    // renamed to one derived from the old alt id that also avoids the node's own
                    // variable names.
                    CoreBNNode cnode = this.connBN.createNewCoreBNNode(exn.getName().getShortDescription());
                    String id = this.connBN.getValidAltIdName( exn.getConnNodeId(), exn.getExpressionVariables().getAllVariableNames());//add all variables to check the name is unique
                    this.connBN.updateNodeAltId(cnode.getAltId(),id);

                    // The node is pointed at this BN's core before addExtendedNode runs, so
                    // listeners of this BN never see it bound to the source core.
                    exn.setConnNodeId(cnode.getAltId());
                    exn.setConnBn(this.connBN);
                    //make sure the exNode name goes up (in case the short name requires extending)
                    String newAlt = exn.getConnNodeId();
                	// The name suffix is whatever the alt id gained beyond the old id's length.
                	// For example, old alt id "x" and new alt id "x_1" give extra "_1", so a short
                	// name "X" becomes "X_1". If the id is unchanged, extra is empty and the name
                	// is left alone.
                	String extra = newAlt.substring(oldAltID.length(), newAlt.length());
                	
                	if (extra!=null && !extra.equals("")) {
                		String shortND = exn.getName().getShortDescription()+extra;
                		exn.setName(new NameDescription(shortND, exn.getName().getLongDescription()));
                	}
                    //add the exn node to the new net - this makes sure it gets a valid id
           		    this.addExtendedNode(exn, true);
           		    altIDInfo.put(oldAltID,exn.getConnNodeId());
	                // The new core node gets the same state names as the node before NPT data is
	                // replicated into it.
	                this.connBN.initialiseStates(cnode, exn.getExtendedStateShortNames());

                this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
               	 }
               	 catch(Exception e)
               	 {
               		 pasteErrorLog.add(new StringBuffer("Error creating Core Node for ").append(nodeName).append(".").toString());
               		 e.printStackTrace();
               	 }
                }

            //all nodes are now copied, we can create the connections in the new net
            for(int i=0;i<connections.size();i++)
            {
            	// Links are built only after every node has been moved, so both ends already
            	// exist. Each entry is an ExtendedNode[][] with the start at [0][0] and the end at
            	// [0][1]. A link is made only when both ends are now in this BN, so links to nodes
            	// left in the source are dropped.
            	String startName = "";
            	String endName = "";
               try//added to allow pasting to continue if error occurs
               {
               	ExtendedNode[][] conn =(ExtendedNode[][])connections.get(i);
               	ExtendedNode start = conn[0][0];
               	ExtendedNode end = conn[0][1];

               	startName = start.getName().getShortDescription();
               	endName = end.getName().getShortDescription();
               	if(this.extendedNodes.contains(start)&&this.extendedNodes.contains(end))
               		this.connBN.createNodeRelationship(start.connNodeId, end.connNodeId, true);

               	updateCurrentProgress(PROGRESS_SINGLE_UNIT);

               }
               catch(Exception e)
               {
               	pasteErrorLog.add(new StringBuffer("Error creating Core link between ").append(startName).append(" and ").append(endName).append(".").toString());
               	e.printStackTrace();
               }
            }

            //copy the core npt's
            Set s = altIDInfo.keySet();
            // NPT data is copied after the links above are made, so each new core node already has
            // those parents when replicateNPTData runs.
            Iterator j = s.iterator();

            while(j.hasNext())
            {
            	String oldAltID ="";
            	String newAltID ="";
              try//added to allow pasting to continue if error occurs
               {
                oldAltID = (String)j.next();
                newAltID = (String)altIDInfo.get(oldAltID);

                CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);
                CoreBNNode newCN = this.getConnBN().getNodeWithAltId(newAltID);
                newCN.replicateNPTData(oldCN);
                this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
               }
               catch(Exception e)
               {
               	pasteErrorLog.add(new StringBuffer("Error copying NPT data for Core Node ").append(newAltID).append(".").toString());
            	e.printStackTrace();
               }
            }

            //update the NPT Formulas
            this.updateNodeFunctions(exNodes, copiedFromBN, altIDInfo);

            //delete the core node from the source bn and the extended node from the source list of nodes
            Set set = altIDInfo.keySet();
            // Source cleanup comes last because the NPT copy above still reads the old core nodes
            // through sourceCoreBN.
            Iterator j2 = set.iterator();
            while(j2.hasNext())
            {
            	String oldAltID ="";
            	String newAltID ="";
              try//added to allow pasting to continue if error occurs
               {
            	
                oldAltID = (String)j2.next();
                newAltID = (String)altIDInfo.get(oldAltID);

                CoreBNNode oldCN = sourceCoreBN.getNodeWithAltId(oldAltID);

                ExtendedNode toRemove = this.getExtendedNode(newAltID);

                //get the old id value
                int toRemoveSourceID = originalNodeIdInfo.get(toRemove);
                // nameCounter is the suffix the alt id gained. For old "x" and new "x_1" it is
                // "_1". It is passed to listeners with the cut event.
                String nameCounter = newAltID.substring(oldAltID.length(), newAltID.length());
             
                // Listeners hear about the cut while the source core node still exists.
                this.extendedBNEventGenerator.fireExtendedNodeAboutToBeCut(this, copiedFromBN, toRemove.getId(), toRemoveSourceID,nameCounter);

                sourceCoreBN.removeNode(oldCN);
                // Only the source registration is dropped. addExtendedNode has already registered
                // the node with this BN.
                toRemove.removeExtendedNodeListener(copiedFromBN);//deregister as a listener
                copiedFromBN.extendedNodes.remove(toRemove);
                //send the remove node event with the original id
                int originalNodeId = originalNodeIdInfo.get(toRemove);
                int newlySetNodeId = toRemove.getId();
                // The id is set back to the source id for the removal event, so source listeners
                // see the id they knew. It is then restored to the id this BN assigned.
                toRemove.setId(originalNodeId);
                copiedFromBN.extendedNodeRemoved(toRemove);
                toRemove.setId(newlySetNodeId);
                this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
               }
              catch(Exception e)
              {
            	  pasteErrorLog.add(new StringBuffer("Error removing source Node data for ").append(oldAltID).append(".").toString());
        		  e.printStackTrace();
              }
            }
        }
	  	}
	  	catch(Exception e)
	  	{
	  		this.pasteErrorLog.add(new StringBuffer("An unknown error has occured during the Paste operation. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
			e.printStackTrace();
	  	}
	}


    /**
     * Rewrites old alt ids to new alt ids in the current and default functions, both single and
     * partitioned. Partition parents that did not come into this BN are dropped. Nodes in mode 1
     * or 2 advance progress by PROGRESS_CUT_UPDATE_EXPRESSION, which matches the 2 units per such
     * node in calculateLengthOfProgressableTask.
     */
    private void updateNodeFunctions(List exNodes, ExtendedBN fromBN, Map oldToNewAltIDs)
    {
    	if(exNodes!=null)
    	{
        for (int i = 0; i
                        < exNodes.size(); i++) {
        	String nodeName ="";
            try//added to allow pasting to continue if error occurs
            {
            ExtendedNode
                    exn =
                            (ExtendedNode) exNodes.get(i);
            nodeName = exn.getName().getShortDescription();
            // handle any formulas altered
        
        	if(exn.getCurrentNodeFunction()!=null)
        	{
            List
                    paramList =
                            exn.getCurrentNodeFunction().getParametersWithFormatting();
                updateParameterList(oldToNewAltIDs, paramList);
        	}

        	if(exn.getDefaultNodeFunction()!=null)
        	{
            List
                    paramList =
                            exn.getDefaultNodeFunction().getParametersWithFormatting();
                updateParameterList(oldToNewAltIDs, paramList);
        	}
        	//update the list of node to exclude those not being copied
        	if(exn.getCurrentPartitionedParentModelNodes()!=null)
        	{
        		// Parents to drop are collected first and removed afterwards, so the list is not
        		// shortened while it is being indexed.
        		List<ExtendedNode> currentParentsToRemove = new ArrayList<ExtendedNode>();

				for(int j=0;j<exn.getCurrentPartitionedParentModelNodes().size();j++)
				{
					ExtendedNode par = (ExtendedNode) exn.getCurrentPartitionedParentModelNodes().get(j);
					if(!this.extendedNodes.contains(par))
						currentParentsToRemove.add(par);
				}

				for(int k=0;k<currentParentsToRemove.size();k++)
					exn.getCurrentPartitionedParentModelNodes().remove(currentParentsToRemove.get(k));
        	}
        	if(exn.getDefaultPartitionedParentModelNodes()!=null)
        	{
        		List<ExtendedNode> defaultParentsToRemove = new ArrayList<ExtendedNode>();

				for(int j=0;j<exn.getDefaultPartitionedParentModelNodes().size();j++)
				{
					ExtendedNode par = (ExtendedNode) exn.getDefaultPartitionedParentModelNodes().get(j);
					if(!this.extendedNodes.contains(par))
						defaultParentsToRemove.add(par);
				}

				for(int k=0;k<defaultParentsToRemove.size();k++)
					exn.getDefaultPartitionedParentModelNodes().remove(defaultParentsToRemove.get(k));

        	}
        	//a node may have no parents, so the partitioned functions are updated as well
        	if(exn.getCurrentPartitionedModelNodeFunctions()!=null)
        	{
        		Iterator j = exn.getCurrentPartitionedModelNodeFunctions().iterator();
        		while (j.hasNext()) {
        			ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) j.next();
        			this.updateParameterList(oldToNewAltIDs, curEXNFun.getParametersWithFormatting());
        		}
        	}
        	if(exn.getDefaultPartitionedModelNodeFunctions()!=null)
        	{
        		Iterator j = exn.getDefaultPartitionedModelNodeFunctions().iterator();
        		while (j.hasNext()) {
        			ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) j.next();
        			this.updateParameterList(oldToNewAltIDs, curEXNFun.getParametersWithFormatting());
        		}
        	}
            if(exn.getFunctionMode()==1||exn.getFunctionMode()==2)
            {
            		this.updateCurrentProgress(PROGRESS_CUT_UPDATE_EXPRESSION);
            }
             
            }
            catch(Exception e)
            {
            	pasteErrorLog.add(new StringBuffer("An unknown error has occured while updating the expression on the pasted node ").append(nodeName).append(". The operation may have been sucessful but you" +
            			"are advised to check the expression on the node in question.").toString());
            	e.printStackTrace();
            }
        }
    }
    }


    /**
     * A parent counts as present if it is in allNodes or already in this BN. Any lookup error
     * counts as not present.
     */
    public boolean allParentsPresent(ExtendedNode exn, ExtendedBN fromBN, Collection allNodes)
    {
    	try
    	{
    	List parents = fromBN.getParentNodes(exn);

    	for(int i=0;i<parents.size();i++)
    	{
    		ExtendedNode parent = (ExtendedNode)parents.get(i);
    		if(!allNodes.contains(parent)&&!this.extendedNodes.contains(parent))//also check the new net
    			return false;
    	}
    	return true;
    	}
    	catch(ExtendedBNException e)
    	{
    		e.printStackTrace();
    		return false;
    	}

    }

    public boolean allParentsPresent(String altId, ExtendedBN fromBN, Collection allNodes)
    {
    	try
    	{
    		List parents = fromBN.getParentNodes(altId);

    		for(int i=0;i<parents.size();i++)
    		{
    			ExtendedNode parent = (ExtendedNode)parents.get(i);
    			if(!allNodes.contains(parent)&&!this.extendedNodes.contains(parent))//also check the new net
    				return false;
    		}
    		return true;
    	}
    	catch(ExtendedBNException e)
    	{
    		e.printStackTrace();
    		return false;
    	}

    }



    /**
     * Copies expressions from source nodes to their clones. A node's expressions are copied only
     * when all its parents are in the pasted set or already in this BN. Otherwise the clone keeps
     * none and is marked for recalculation if it is in mode 1 or 2.
     */
    public void cloneNodeFunctions(Map oldToNewNodes, ExtendedBN fromBN) throws ExtendedBNException
    {
    	try
    	{
        Set s = oldToNewNodes.keySet();
        Iterator j = s.iterator();
        while (j.hasNext()) {
          String nodeName ="";
          try//added to allow pasting to continue if error occurs
          {
          ExtendedNode oldexn = (ExtendedNode) j.next();

          // The key set s is exactly the set of copied source nodes.
          boolean allParentsBeingCopied = allParentsPresent(oldexn, fromBN, s);

            ExtendedNode
                    newexn =
                            (ExtendedNode)oldToNewNodes.get(oldexn);
            nodeName = newexn.getName().getShortDescription();

            if(oldexn.isConnectableInputNode())
            {
                newexn.setFunctionMode(1);
                newexn.setNptReCalcRequired(true);
            }
            // The source node's mode is what remains, whatever was set just above.
            newexn.setFunctionMode(oldexn.getFunctionMode());

            newexn.setNptReCalcRequired(oldexn.isNptReCalcRequired());
            if (!allParentsBeingCopied && (newexn.getFunctionMode() ==
                            1 || newexn.getFunctionMode() ==
                            2)) {
                    newexn.setNptReCalcRequired(true);
            }
            // Each cloned function is rewritten so that conn ids of copied nodes become their
            // clones' conn ids.
            if (allParentsBeingCopied && oldexn.getCurrentNodeFunction() != null) {

                newexn.setCurrentNodeFunction((ExtendedNodeFunction)
                                oldexn.getCurrentNodeFunction().clone());
                this.updateParameterList(oldToNewNodes,
                                newexn.getCurrentNodeFunction().getParametersWithFormatting());
            }
            if (allParentsBeingCopied && oldexn.getDefaultNodeFunction() != null) {
                newexn.setDefaultNodeFunction((ExtendedNodeFunction)
                                oldexn.getDefaultNodeFunction().clone());
                this.updateParameterList(oldToNewNodes,
                                newexn.getDefaultNodeFunction().
                                getParametersWithFormatting());
            }
            if (oldexn.getCurrentPartitionedParentModelNodes() != null) {
                for (int i = 0; i < oldexn.getCurrentPartitionedParentModelNodes().size(); i++) {

                    ExtendedNode
                            oldParModNode =
                                    (ExtendedNode) oldexn.getCurrentPartitionedParentModelNodes().get(i);
                    // In a paste within the same BN, a partition parent that is still a parent of
                    // the new node is kept as is. A copied one is mapped to its clone. Any other
                    // partition parent is dropped.
                    if (this.getParentNodes(newexn).contains(oldParModNode)) {
                        newexn.getCurrentPartitionedParentModelNodes().add(
                                        oldParModNode);
                    }
                    // model parent that is also copied
                    else if (s.contains(oldParModNode)) {
                        newexn.getCurrentPartitionedParentModelNodes().add(
                                        (ExtendedNode)oldToNewNodes.get(oldParModNode));
                    }
                }

            }

            if (oldexn.getDefaultPartitionedParentModelNodes() != null) {
                for (int i = 0; i
                                < oldexn.getDefaultPartitionedParentModelNodes().
                                size();
                                i++) {

                    ExtendedNode
                            oldParModNode =
                                    (ExtendedNode) oldexn.getDefaultPartitionedParentModelNodes().
                                    get(i);

                    if (this.getParentNodes(newexn).contains(oldParModNode)) {
                        newexn.getDefaultPartitionedParentModelNodes().add(
                                        oldParModNode);
                    } else if (s.contains(oldParModNode)) {
                        newexn.getDefaultPartitionedParentModelNodes().
                                        add((ExtendedNode)oldToNewNodes.get(oldParModNode));
                    }
                }

            }
            if (allParentsBeingCopied && oldexn.getCurrentPartitionedModelNodeFunctions() != null) {

                Iterator
                        k =
                                oldexn.getCurrentPartitionedModelNodeFunctions().
                                iterator();
                while (k.hasNext()) {
                    ExtendedNodeFunction
                            curEXNFun =
                                    (ExtendedNodeFunction) k.next();
                    ExtendedNodeFunction
                            curEXNFunClone =
                                    ((ExtendedNodeFunction) curEXNFun.clone());
                    newexn.getCurrentPartitionedModelNodeFunctions().add(curEXNFunClone);
                    this.updateParameterList(oldToNewNodes,
                                    curEXNFunClone.getParametersWithFormatting());
                }

            }

            if (allParentsBeingCopied && oldexn.getDefaultPartitionedModelNodeFunctions() != null) {
                boolean
                        addToReGen =
                                false;
                Iterator
                        k =
                                oldexn.getDefaultPartitionedModelNodeFunctions().
                                iterator();
                while (k.hasNext()) {
                    ExtendedNodeFunction
                            curEXNFun =
                                    (ExtendedNodeFunction) k.next();

                    ExtendedNodeFunction
                            curEXNFunClone =
                                    ((ExtendedNodeFunction) curEXNFun.clone());
                    newexn.getDefaultPartitionedModelNodeFunctions().add(curEXNFunClone);
                    this.updateParameterList(oldToNewNodes,
                                    curEXNFunClone.getParametersWithFormatting());
                }

            }

            // Three units per expression node, matching the copy estimate.
            if (newexn.getFunctionMode() == 1 ||
                            newexn.getFunctionMode() ==
                            2) {
                    this.updateCurrentProgress(PROGRESS_COPY_EXPRESSION);
            }
          }
          catch(Exception e)
          {
        	  pasteErrorLog.add(new StringBuffer("An error occured while copying the expression(s) on Node ").append(nodeName).append(".").toString());
        	  e.printStackTrace();
          }
        }
      }
    	catch(Exception e)
    	{
    		pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Copies core NPT data from each source node to its clone. Per-node failures are logged and
     * the loop continues.
     */
    public void cloneNodeNPTs(Map oldToNewNodes, ExtendedBN fromBN)
      	throws ExtendedBNException
    {
    	String connNodeID = "";
    	try
    	{
    		Set s = oldToNewNodes.keySet();

    		if(this==fromBN)
    		{
    			//for a paste within the same net, give the new core nodes the ids order of the originals
    			int[] indices = new int[s.size()];
    			// indices[k] is the old core node id paired with coreNodes[k], the new core node.
    			// Both arrays are filled in the same key-set order.
    			CoreBNNode[] coreNodes = new CoreBNNode[s.size()];
    			int counter = 0;
    			Iterator j = s.iterator();
    			while(j.hasNext())
    			{
    				ExtendedNode oldexn = (ExtendedNode) j.next();
    				//get the corresponding new node
    				ExtendedNode newexn =(ExtendedNode)oldToNewNodes.get(oldexn);
    				connNodeID = newexn.getConnNodeId();
    				CoreBNNode newCN = this.connBN.getNodeWithAltId(newexn.getConnNodeId());
    				CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());

    				indices[counter] = oldCN.getNodeID();
    				coreNodes[counter] = newCN;
    				counter++;
    			}
    			// The reallocation happens before NPT data is copied, so the copies land on the
    			// renumbered core nodes.
    			connBN.reallocateCoreBNNodeIDs(indices, coreNodes);
    		}

    		Iterator j = s.iterator();
    		while(j.hasNext())
    		{
    			String nodeName ="";
    			try
    			{

    				ExtendedNode oldexn = (ExtendedNode)j.next();

    				ExtendedNode newexn =(ExtendedNode)oldToNewNodes.get(oldexn);
    				nodeName = newexn.getName().getShortDescription();
    				connNodeID = newexn.getConnNodeId();
    				CoreBNNode newCN = this.connBN.getNodeWithAltId(newexn.getConnNodeId());
    				CoreBNNode oldCN = fromBN.getConnBN().getNodeWithAltId(oldexn.getConnNodeId());

    				newCN.replicateNPTData(oldCN);
    				this.updateCurrentProgress(PROGRESS_SINGLE_UNIT);
    			}
    			catch(Exception e)
    			{
    				pasteErrorLog.add(new StringBuffer("An error occured while copying the NPT for the Node ").append(nodeName).append(".").toString());
    				e.printStackTrace();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes NPT's were being copied. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
    		e.printStackTrace();
    	}
    }

     /**
      * Replaces ids in each expression parameter. The parameter is removed at index i and inserted
      * back at the same index, so the list keeps its length and order. ExtendedNode keys (copy)
      * map conn id to clone conn id. Other keys (cut) are old alt-id strings mapped to new ones.
      */
     private void updateParameterList(Map cloneInfo, List paramList)
    {
    	try
    	{
        for (int i = 0; i
                        < paramList.size(); i++) {
                String current =
                        (String) paramList.remove(i);

                Set
                        s =
                                cloneInfo.keySet();
                Iterator
                        j =
                                s.iterator();

                List newIds = new ArrayList();
                while (j.hasNext()) {
                	Object curObj = j.next();
                   	Object cloObj = cloneInfo.get(curObj);
                        if(curObj instanceof ExtendedNode) {

                        ExtendedNode
                                currentNode =
                                        (ExtendedNode)curObj;
                        ExtendedNode
                                clonedVersion =
                                        (ExtendedNode)cloObj;
                        current = TextHelper.replaceIfWholeWord(current, currentNode.
                                        getConnNodeId(), "zzpasteidzz" + newIds.size());
                        newIds.add(clonedVersion.getConnNodeId());
                                    
                        } else {
                            current = TextHelper.replaceIfWholeWord(current, curObj.toString(), "zzpasteidzz" + newIds.size());
                            newIds.add(cloObj.toString());
                        }

                }
                for (int k = 0; k < newIds.size(); k++) {
                    current = TextHelper.replaceIfWholeWord(current, "zzpasteidzz" + k, (String) newIds.get(k));
                }
            paramList.add(i, current);
        }
    	}
    	catch(Exception e)
    	{
    		pasteErrorLog.add(new StringBuffer("An unknown error has occured while the Pasted Nodes expressions parameter list's were being updated. Please check the pasted nodes to make sure the operation has completed sucessfully.").toString());
    		e.printStackTrace();
    	}
    }

    /**
     * Clones each source node into this BN through createNewExtendedNode, which also gives the
     * clone a fresh core node and marks its NPT for recalculation. Creation failures are flagged
     * as critical. Other failures are only logged.
     */
    public void createClonedNodes(List nodes, ExtendedBN sourceBN, Map clonedNodes)
    {
    	for(int i=0;i<nodes.size();i++)
    	{
    		String exnNodeName ="";
    		ExtendedNode newexn =null;
    		try
    		{
    		ExtendedNode exn = (ExtendedNode)nodes.get(i);
    		exnNodeName = exn.getName().getShortDescription();
    		String nodeName = exn.getConnNodeId();
    		newexn = this.createNewExtendedNode(exn.getClass().getName(), (NameDescription)exn.getName().clone());

    		// pasted node ids may clash with other node ids or variables, so a counter is appended if needed
    		boolean altIDSet = false;
    		// counter stays -1 when the source conn id could be kept. Any other value is the
    		// suffix that was used.
    		int counter = 1;
    		try {
    			// The source id is tried first. updateConnNodeId throws if the id equals any
    			// variable name, and the node's own update may throw on other clashes. After that,
    			// id_1, id_2 and so on are tried, for example "x" then "x_1".
    			this.updateConnNodeId(newexn, nodeName);
    			counter = -1;
    		} catch (Exception e) {
    			while(!altIDSet){

    				try {
    					this.updateConnNodeId(newexn, nodeName + "_" + counter);
    					altIDSet = true;
    				} catch (Exception ex){
    					counter ++;
    				}
    			}
    		}
    			// The short name gets the same suffix as the id, so "X" with id "x_1" becomes
    			// "X_1".
    			if(counter!=-1)
    			{
    				
    				String s = newexn.getName().getShortDescription() + "_"+counter;
    				
    				NameDescription newName = new NameDescription(s, newexn.getName().getLongDescription());
    				newexn.setName(newName);
    			}
    		
    		
    		newexn.setAnswerable(exn.getAnswerable());
    		newexn.setReportable(exn.getReportable());
    		newexn.setVisible(exn.getVisible());
    		// Pasted nodes are never connectable input or output nodes, whatever the source was.
    		newexn.setConnectableInputNode(false);
    		newexn.setConnectableOutputNode(false);
    		newexn.setChangeStatesOnInputNodeIfRequired(exn.isChangeStatesOnInputNodeIfRequired());
    		newexn.setNptSynchronisedWithFormula(exn.isNptSynchronisedWithFormula());
    		newexn.setNptReCalcRequired(exn.isNptReCalcRequired());
    		newexn.setFunctionMode(exn.getFunctionMode());
    		newexn.setTargetValuePresent(exn.isTargetValuePresent());
    		newexn.setTargetValue(exn.getTargetValue());

    		// Expression variables are copied only from nodes that are not connectable inputs.
    		if(!exn.isConnectableInputNode())
    			newexn.setExpressionVariables((VariableList)exn.getExpressionVariables().clone());
    		newexn.setColorSet(exn.getColorSet().clone());
    		Notes n=(Notes)exn.getNotes().clone();
    		//mark the notes of the pasted node as copied
    		n.appendToAllNotes("[COPIED NOTE]", null);
    		newexn.setNotes(n);
    		newexn.cloneTypeSpecific(exn);
    		newexn.replicateNodeStates(exn);
    		
    		// This map drives the later link, NPT and function copying.
    		clonedNodes.put(exn,newexn);
    		// Two steps of 2 give 4 units per node, matching the 4*NUM_NODES in the copy estimate.
    		this.updateCurrentProgress(2);
    		
    		this.extendedBNEventGenerator.fireExtendedNodePasted(this, sourceBN, exn, newexn);
    		this.updateCurrentProgress(2);
    		}
    		catch(ExtendedNodeCreationException e)
    		{
    			pasteErrorLog.add(new StringBuffer("An error occured while creating a copy of the Node ").append(exnNodeName).append(". This could have corrupted your Model, you are advised to perform a number of tests until you are happy it is producing the expected results. This has been flagged as a critical error").toString());
    			pasteErrorCritical = true;
  				e.printStackTrace();
  				
    		}
    		catch(Exception e)
    		{
    			pasteErrorLog.add(new StringBuffer("An error occured while copying the Node ").append(exnNodeName).append(".").toString());
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * Updates (and checks) the conn node id of a node.
     * 
     * @param exn ExtendedNode to check for.
     * @param newConnNodeId String The new conn node id.
     * @throws CoreBNNodeNotFoundException Exception thrown if a problem occurs.
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
    public void updateConnNodeId(ExtendedNode exn, String newConnNodeId) throws CoreBNNodeNotFoundException, ExtendedBNException	
    {
    	//check its validity against all extended nodes variables
    	for (int i = 0; i < extendedNodes.size(); i++) {

            ExtendedNode
                    cur =
                            (ExtendedNode) extendedNodes.get(i);

           List variables =
                new ArrayList();
           //check against all variable names
           variables = cur.getExpressionVariables().getVariables();
            for (int j = 0; j < variables.size(); j++) {

                Variable v = (Variable) variables.get(j);

                if (v.getName().equalsIgnoreCase(newConnNodeId))
                {
                	throw new ExtendedBNException( "The Node identifier "+newConnNodeId+" could not be set on the Node "+exn.getName().getShortDescription()+" as the identifier is already used by a the Variable "+
                		v.getName()	+" associated with the Node "+cur.getName().getShortDescription());
                }
            }
    	}
    	exn.updateConnNodeId(newConnNodeId);
    }

    @Override
    public String toString() {
        return this.getName().getShortDescription();
    }


     /**
      * Reverts to saved prior 0, or lower if that is all that exists, without firing events.
      */
     public void rollBackCores() throws ExtendedBNException, InconsistentEvidenceException {

		revertToSavedPriors(0, false);

    }

    /**
     * Matching ignores case, unlike getExtendedNodeWithUniqueIdentifier. Returns null when no node
     * matches.
     */
    public ExtendedNode getExtendedNode(String altId) {

        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    extendedNode =
                            (ExtendedNode) extendedNodes.get(i);
            if (extendedNode.getConnNodeId().equalsIgnoreCase(altId)) {
                return extendedNode;
            }

        }
        return null;
    }

    public void clearUnpropagatedEvidence() throws ExtendedBNException {
        if (connBN == null) {
            extendedBNEventGenerator.fireExtendedBNConnBNNotFound(this,
                                                                  false);
        }
        connBN.clearUnpropagatedEvidence();
    }


    /**
     * @param parentElement
     */
    @Override
    public void writeXML(final Element parentElement) {
        Element extendedBNElement = XMLUtilities.createElement(parentElement,
                                                               "extendedBN",
                                                               "");
        extendedBNElement.addAttribute("class", this.getClass().getName());
        extendedBNElement.addAttribute("version", version + "");
        extendedBNElement.addAttribute("id", id + "");
        XMLUtilities.createElement(extendedBNElement, "conn_id", connID);
        XMLUtilities.createElement(extendedBNElement,
                                   "conn_core_filename",
                                   connCoreFileName);
        XMLUtilities.createNameElement(extendedBNElement, name);
        if (modificationLog != null) {
            modificationLog.writeXML(extendedBNElement);
        }
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
            en.writeXML(extendedBNElement);
        }

    }

    /**
     * Writes the model in a list of strings context.
     *
     * @return List Returns the model in a list of strings context.
     * @throws MinervaReadWriteException If a read or write exception occurs.
     */
    @Override
    public List write() throws MinervaReadWriteException {
        List
                objects =
                        new ArrayList();
        StringBuffer
                fields =
                        new StringBuffer();
        fields.append(this.getClass().getName()).append("~");
        fields.append(version).append("~");
        fields.append(id).append("~");
        fields.append(connCoreFileName).append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.
                        getShortDescription())).
                append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.
                        getLongDescription())).
                append("~");
        fields.append(extendedNodes.size()).append("~");
        boolean
                modificationLogExists =
                        false;
        if (modificationLog != null) {
            modificationLogExists = true;
        }
        // The last field has no trailing "~".
        fields.append(modificationLogExists);
        objects.add(fields);
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode en = (ExtendedNode)extendedNodes.get(i);
            objects.addAll(en.write());
        }
        if (modificationLogExists) {
            objects.addAll(modificationLog.write());
        }
        return objects;
    }

    /**
     * Nodes are appended to the current list, not replacing it. A node whose class cannot be found
     * or instantiated is logged and skipped.
     */
    @Override
    public void readXML(final Element extendedBNElement) throws
                                                         MinervaClassMismatchException,
                                                         Exception {
        String
                tempString =
                        XMLUtilities.getStringAttributeValue(extendedBNElement,
                                                             "class");
        GenericHelper.checkForClassMismatch(tempString, this.getClass().getName());
        double
                localVersion =
                        XMLUtilities.getDoubleAttributeValue(extendedBNElement,
                                                             "version");
        id =
                        XMLUtilities.getIntAttributeValue(extendedBNElement,
                                                          "id");
        connID =
                        XMLUtilities.getStringValue(extendedBNElement,
                                                    "conn_id");
        connCoreFileName =
                        XMLUtilities.getStringValue(extendedBNElement,
                                                    "conn_core_filename");
        name =
                        XMLUtilities.getNameObject(extendedBNElement);
        List
                modificationLogElements =
                        XMLUtilities.getNodeSubList(extendedBNElement,
                                                    "modification_log");
        if (modificationLogElements.size() > 0) {
            Element
                    modificationLogElement =
                            (Element) modificationLogElements.get(0);
            modificationLog =
                            new ModificationLog();
            modificationLog.readXML(modificationLogElement);
        }
        List
                extendedNodeElements =
                        XMLUtilities.getNodeSubList(extendedBNElement,
                                                    "extended_node");
        for (int i = 0; i < extendedNodeElements.size(); i++) {
            try {
                Element
                        extendedNodeElement =
                                (Element) extendedNodeElements.get(i);
                String
                        classType =
                                XMLUtilities.getStringAttributeValue(extendedNodeElement,
                                                                     "class");
                ExtendedNode
                        node =
                                (ExtendedNode) Class.forName(classType).newInstance();
                node.readXML(extendedNodeElement);
                extendedNodes.add(node);
                node.addExtendedNodeListener(this);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ExtendedBN.class.getName()).
                        log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(ExtendedBN.class.getName()).
                        log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(ExtendedBN.class.getName()).
                        log(Level.SEVERE, null, ex);
            }
        }
        // As in read(), partition parents are resolved in a second pass once every node is
        // present.
        for (int i = 0; i < extendedNodes.size(); i++) {
            ExtendedNode
                    node =
                            (ExtendedNode) extendedNodes.get(i);
            String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
            String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
            List nodeIds = new ArrayList();
            if (!cppmnais.equals("")) {
                nodeIds = TextHelper.readStrings(cppmnais);
                for (int j = 0; j < nodeIds.size(); j++) {
                    String nodeId = (String)nodeIds.get(j);
                    ExtendedNode toAdd = getExtendedNode(nodeId);
                    if (toAdd != null) {
                        node.getCurrentPartitionedParentModelNodes().add(
                                        toAdd);
                    }
                }
            }
            if (!dppmnais.equals("")) {
                nodeIds = TextHelper.readStrings(dppmnais);
                for (int j = 0; j < nodeIds.size(); j++) {
                    String nodeId = (String)nodeIds.get(j);
                    ExtendedNode toAdd = getExtendedNode(nodeId);
                    if (toAdd != null) {
                        node.getDefaultPartitionedParentModelNodes().add(
                                        toAdd);
                    }
                }
            }
        }
    }

    /**
     * Reads the model from a list of strings context.
     *
     * @param strings           The List of string that represent the entire model
     * @param currentLineNumber The line number to begin the reading
     * @throws MinervaReadWriteException If a read or write exception occurs.
     * @return Returns the line number following the lines read.
     */
    @Override
    public int
            read(final List strings,
                 int currentLineNumber) throws MinervaReadWriteException {
        try {
            String
                    fields =
                            (String) strings.get(currentLineNumber);
            StringTokenizer
                    st =
                            new StringTokenizer(fields, "~");
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            double
                    localVersion =
                            Double.parseDouble(st.nextToken());
            id =
                            Integer.parseInt(st.nextToken());
            connCoreFileName =
                            st.nextToken();
            name =
                            new NameDescription(TextHelper.convertEmptiesAndNewLines(st.
                            nextToken()),
                                                TextHelper.convertEmptiesAndNewLines(st.
                            nextToken()));
            // connID is not stored in this format. It is derived as short name plus "_" plus id,
            // for example "Net_3".
            connID =
                            name.getShortDescription() + "_" + id;
            int
                    numNodes =
                            Integer.parseInt(st.nextToken());
            boolean
                    modificationLogExists =
                            false;
            // Headers older than 1.1 have no modification-log flag.
            if (localVersion >= 1.1) {
                modificationLogExists =
                                new Boolean(st.nextToken()).booleanValue();
            }
            currentLineNumber++;
            for (int i = 0; i < numNodes; i++) {
                String
                        nodeString =
                                (String) strings.get(currentLineNumber);
                // The node class is the text before the first "~" of the node's first line. That
                // class needs a public no-argument constructor.
                ExtendedNode
                        node =
                                (ExtendedNode) Class.forName(nodeString.substring(0,
                                                                                  nodeString.
                                indexOf(
                                                                                          "~"))).
                                newInstance();
                currentLineNumber = node.read(strings, currentLineNumber);
                extendedNodes.add(node);
                node.addExtendedNodeListener(this);
            }
            if (modificationLogExists) {
                modificationLog =
                                new ModificationLog();
                currentLineNumber = modificationLog.read(strings,
                                currentLineNumber);
            }
            // Partition parents are resolved only after all nodes exist, because a parent may come
            // later in the list. Unknown ids are skipped.
            for (int i = 0; i < extendedNodes.size(); i++) {
                ExtendedNode
                        node =
                                (ExtendedNode) extendedNodes.get(i);
                String cppmnais = node.getCurrentPartitionedParentModelNodeAltIds();
                String dppmnais = node.getDefaultPartitionedParentModelNodeAltIds();
                List nodeIds = new ArrayList();
                if (!cppmnais.equals("")) {
                    nodeIds = TextHelper.readStrings(cppmnais);
                    for (int j = 0; j < nodeIds.size(); j++) {
                        String nodeId = (String)nodeIds.get(j);
                        ExtendedNode toAdd = getExtendedNode(nodeId);
                        if (toAdd != null) {
                            node.getCurrentPartitionedParentModelNodes().add(
                                            toAdd);
                        }
                    }
                }
                if (!dppmnais.equals("")) {
                    nodeIds = TextHelper.readStrings(dppmnais);
                    for (int j = 0; j < nodeIds.size(); j++) {
                        String nodeId = (String)nodeIds.get(j);
                        ExtendedNode toAdd = getExtendedNode(nodeId);
                        if (toAdd != null) {
                            node.getDefaultPartitionedParentModelNodes().add(
                                            toAdd);
                        }
                    }
                }
            }
            return currentLineNumber;
        } catch (Exception e) {
            e.printStackTrace();
            throw new MinervaReadWriteException("Problem reading ExtendedBN at line "
                            + currentLineNumber, e);
        }
    }

    /**
     * Change the states of an extended node.
     *
     * @param en The extended node to change the states of.
     * @param data The dataset of the changed states.
     * @throws ExtendedBNException Exception thrown if a problem occurs.
     */
	public void changeNodeStates(ExtendedNode en, DataSet data) throws ExtendedBNException {
		try {
		    int noOfCurrentStates = en.getExtendedStates().size();
	
		    en.createExtendedStates(data);
		    en.setNptReCalcRequired(true);
		    if (noOfCurrentStates != data.size()) {
		        List children = getChildNodes(en);
		        for (int i = 0; i < children.size(); i++) {
		
		            ExtendedNode childNode = (ExtendedNode)children.get(i);
		            childNode.setNptReCalcRequired(true);
		
		        }
		
		    }

		} catch (ExtendedBNException ebne) {
		    throw ebne;
		}

	}
	
	/**
	 * Change the states of an extended node.
	 *
	 * @param en ExtendedNode The extended node whose states are changed.
	 * @param en2 ExtendedNode The extended node to copy the state names from, for ranked nodes.
	 * @param data The dataset of the changed states.
	 * @throws ExtendedBNException Exception thrown if a problem occurs.
	 */
	public void changeNodeStates2(ExtendedNode en, ExtendedNode en2, DataSet data) throws ExtendedBNException {
		try {
			
		    int noOfCurrentStates = en.getExtendedStates().size();
	
		    // A ranked node takes its labels from en2 and its values from data by position, so
		    // data needs at least as many points as en2 has states.
		    if (en instanceof RankedEN) {
		    	
		    	//create a dataset by copying the state names of en2
		    DataSet ds = new DataSet();
		    List cvtexs = en2.getExtendedStates();
		    for(int j=0;j<cvtexs.size();j++)
		        {
		     	  DataPoint dp = new DataPoint();
		     	  ExtendedState exsc = (ExtendedState)cvtexs.get(j);
		     	  dp.setLabel(exsc.getName().getShortDescription().toString());
		     	//use the value from the given data with the above label
		     	  DataPoint dpdata  = (DataPoint)data.getDataPoints().get(j);
		     	  dp.setValue(dpdata.getValue());
			      ds.addDataPoint(dp);
		        }

		    en.createExtendedStates(ds);
		    } else if (en instanceof ContinuousIntervalEN) {
			    	en.createExtendedStates(data);
		    	
		    	}
		    	else if (en instanceof IntegerIntervalEN) {
		    		en.createExtendedStates(data);
		    	}
		    	else {
			    	
			    en.createExtendedStates(data);
		    
		    }
		    
		    
		    if (en.getFunctionMode()==1 || en.getFunctionMode()==2){
		    en.setNptReCalcRequired(true);
		    }
		    if (noOfCurrentStates != data.size()) {
		        List children = getChildNodes(en);
		        for (int i = 0; i < children.size(); i++) {
		
		            ExtendedNode childNode = (ExtendedNode)children.get(i);
		            if (childNode.getFunctionMode()==1 || childNode.getFunctionMode()==2){
		            childNode.setNptReCalcRequired(true);
		            }
		        }
		
		    }

		} catch (ExtendedBNException ebne) {
		    throw ebne;
		} catch (Exception e) {}

	}

	/**
     * Changes the type of an extended node and also changes the states.
     *
     * @param en ExtendedNode The extended node to change.
     * @param type Class The new type of the extended node.
     * @param data The dataset of the changed states.
     * @return ExtendedNode The newly created extended node.
     * @throws ExtendedNodeCreationException Exception thrown if a problem occurs.
     */

	public ExtendedNode
			changeNodeType(ExtendedNode en, Class type, DataSet data) throws
                                                                 ExtendedNodeCreationException {
          try {
              //change node type
              ExtendedNode newEn = changeNodeType(en, type);
              newEn.getExtendedStates().size();
              newEn.createExtendedStates(data);
              if (newEn instanceof ContinuousEN) {
                  ContinuousEN cen = (ContinuousEN)newEn;
              if (cen.isDynamicallyDiscretisable()) {

                  if (cen.getFunctionMode() != 1) {
                          cen.setUniform();
                  }

              }
              }
              
              else
              {
            	  if (newEn.getFunctionMode()==1 || newEn.getFunctionMode()==2){
            	  newEn.setNptReCalcRequired(true);
            	  }
              }
              List children = getChildNodes(newEn);
              for (int i = 0; i < children.size(); i++) {
                  ExtendedNode childNode = (ExtendedNode)children.get(i);
                  if (childNode.getFunctionMode()==1 || childNode.getFunctionMode()==2){
                  childNode.setNptReCalcRequired(true);
                  }
              }

              return newEn;
          } catch (ExtendedNodeCreationException e) {
              throw e;
          } catch (ExtendedBNException e) {
              throw new ExtendedNodeCreationException(e);
          }
      }

	/**
     * Changes the type of an extended node.
     *
     * @param en ExtendedNode The extended node to change.
     * @param type Class The new type of the extended node.
     * @return ExtendedNode The newly created extended node.
     * @throws ExtendedNodeCreationException Exception thrown if a problem occurs.
     */
	public ExtendedNode
			changeNodeType(ExtendedNode en, Class type) throws
	                                               ExtendedNodeCreationException {
       try {
           ExtendedNode
                   newEn =
                           en.copy(type);
           en.removeExtendedNodeListener(this);

           // replace link from ExtBN
           int
                   position =
                           extendedNodes.indexOf(en);
           extendedNodes.remove(position);

           // replace links to children
              List
                      children =
                              getChildNodes(en);

              for (int i = 0; i < children.size(); i++) {
                  ExtendedNode
                          child =
                                  (ExtendedNode) children.get(i);

                  int
                          index =
                                  child.getDefaultPartitionedParentModelNodes().indexOf(en);

                  if (index != -1) {
                      child.getDefaultPartitionedParentModelNodes().remove(index);
                      child.getDefaultPartitionedParentModelNodes().add(index, newEn);
                  }

                  index =
                          child.getCurrentPartitionedParentModelNodes().indexOf(en);
                  if (index != -1) {
                      child.getCurrentPartitionedParentModelNodes().remove(index);
                      child.getCurrentPartitionedParentModelNodes().add(index, newEn);
                  }

              }
              extendedNodes.add(position, newEn);
              newEn.addExtendedNodeListener(this);
              extendedBNEventGenerator.fireExtendedNodeReplaced(this, en, newEn);

           return newEn;
       } catch (ExtendedNodeCreationException e) {
           throw e;
       } catch (ExtendedNodeFunctionException e) {
           throw new ExtendedNodeCreationException(e);
       } catch (ExtendedBNException e) {
           throw new ExtendedNodeCreationException(e);
       }
   }

    public List getPasteErrorLog() {
        return pasteErrorLog;
    }

    public boolean isPasteErrorCritical() {
        return pasteErrorCritical;
    }
	
	/**
	 * Inner class for generating ExtendedBN events
	 * 
	 */
	private class ExtendedBNEventGenerator {
        ArrayList
                extendedBNListeners =
                        new ArrayList();

        synchronized void addExtendedBNListener(final ExtendedBNListener ebnl) {
            // Adding a listener twice has no effect, so each listener gets each event once.
            if (extendedBNListeners.contains(ebnl)) {
                return;
            }
            extendedBNListeners.add(ebnl);

        }

        synchronized void removeExtendedBNListener(final ExtendedBNListener ebnl) {
            extendedBNListeners.remove(ebnl);
        }

        void fireExtendedBNNameDescriptionChanged(final ExtendedBN ebn) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNNameDescriptionChanged(ebne);
            }
        }

        
        void fireExtendedBNPropagated(final ExtendedBN ebn,String []callSign) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn,"", callSign);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNPropagated(ebne);
            }
        }

        void fireExtendedNodeReplaced(final ExtendedBN ebn,
                                      final ExtendedNode oldNode,
                                      final ExtendedNode newNode) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedNodeReplaced(ebne, oldNode, newNode,
                                              ebn);
            }
        }

        
        void fireExtendedNodeRemoved(final ExtendedBN ebn, final ExtendedNode exNode) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedNodeRemoved(ebne, exNode);
            }
        }

        void fireExtendedEdgeRemoved(final ExtendedBN ebn, final ExtendedNode exNode) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedEdgeRemoved(ebne, exNode);
            }
        }

        void
                fireExtendedBNAllEvidenceRetracted(final ExtendedBN
                                                 ebn,String []callSigns) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn,"",callSigns);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNAllEvidenceRetracted(ebne);
            }
        }

        void
                fireExtendedBNInconsistentEvidencePropagated(final ExtendedBN
                                                           ebn,
                                                           final String
                                                           errorText) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn, errorText);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNInconsistentEvidencePropagated(ebne);
            }
        }



        void fireExtendedBNIDChanged(final ExtendedBN ebn, final int oldId) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn, oldId);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNIDChanged(ebne);
            }
        }

        void
                fireExtendedBNAboutToBePropagated(final ExtendedBN
                                                ebn,String []callSigns) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn,"",callSigns);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNAboutToBePropagated(ebne);
            }
        }

        /**
         * A listener may throw an ExtendedBNException. It propagates to the caller and the
         * remaining listeners are not notified.
         */
        void fireExtendedBNConnBNNotFound(final ExtendedBN ebn, boolean compile) throws ExtendedBNException {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }

            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn,compile);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedBNConnBNNotFound(ebne);
            }
        }

        void
                fireExtendedNodeEventFired(final ExtendedBN ebn,
                                           final ExtendedNodeEvent ene,
                                           final String eventName) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }

            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedNodeEventFired(ebne, ene, eventName);
            }
        }

        void fireExtendedNodeAdded(final ExtendedBN ebn, final ExtendedNode exNode) {
            ArrayList
                    copyExtendedBNListeners;
            synchronized (this) {
                copyExtendedBNListeners =
                                (ArrayList) extendedBNListeners.clone();
            }
            int
                    size =
                            copyExtendedBNListeners.size();
            if (size == 0) {
                return;
            }
            ExtendedBNEvent
                    ebne =
                            new ExtendedBNEvent(ebn);
            for (int i = 0; i < size; i++) {

                ExtendedBNListener
                        listener =
                                (ExtendedBNListener)
                        copyExtendedBNListeners.get(i);
                listener.extendedNodeAdded(ebne, exNode);
            }
        }

        void fireExtendedNodePasted(final ExtendedBN exBN, final ExtendedBN sourceEXBN, final ExtendedNode sourceNode, final ExtendedNode newExNode) {
            ArrayList copyExtendedBNListeners;
            synchronized (this)
            {
                copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone();
            }
            int size = copyExtendedBNListeners.size();
            if (size == 0) { return; }
            ExtendedBNEvent ebne = new ExtendedBNEvent(exBN);
            for (int i = 0; i < size; i++)
            {
                ExtendedBNListener listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
                listener.extendedNodePasted(ebne, sourceEXBN, sourceNode, newExNode);
            }
        }
        
        void fireExtendedNodeAboutToBeCut(
			final ExtendedBN targetEXBN, 
			final ExtendedBN sourceEXBN, 
			final int targetEXNodeID, 
			final int sourceEXNodeID,
                        final String nameCounter) {
            ArrayList copyExtendedBNListeners;
            synchronized (this) {
                    copyExtendedBNListeners = (ArrayList) extendedBNListeners.clone(); }
            int size = copyExtendedBNListeners.size();
            if (size == 0) { return; }
            ExtendedBNEvent ebne = new ExtendedBNEvent(targetEXBN);
            for (int i = 0; i < size; i++)
            {
                ExtendedBNListener listener = (ExtendedBNListener)copyExtendedBNListeners.get(i);
                listener.extendedNodeAboutToBeCut(ebne, sourceEXBN, targetEXNodeID, sourceEXNodeID, nameCounter);
            }
        }
    }

    @Override
    public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this, ene, "ExtendedNodeStatesWereReplaced");
    }

    @Override
    public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {
        extendedBNEventGenerator.fireExtendedNodeEventFired(this,ene,"Node Attribute Changed");
    }
    
    public List getUnmarkedTemporaryNodeOrderFlagNodes()
    {
    	List unmarkedExtendedNodes = new ArrayList();
    	List allExtendedNodes = getExtendedNodes();
    	
    	for(int i=0;i<allExtendedNodes.size();i++)
    	{
    		ExtendedNode enode = (ExtendedNode)allExtendedNodes.get(i);
    		if(!enode.isTemporaryNodeOrderFlag())
    			unmarkedExtendedNodes.add(enode);
    	}
    	
    	return unmarkedExtendedNodes;
    }
    
    /**
     * A node with no parents counts as having all parents marked.
     */
    public boolean isAllParentExtendedNodesMarkedForOrdering(ExtendedNode enode) throws ExtendedBNException
    {
    	boolean ok = true;
    	int nodeID = enode.getId();
    	List parents = this.getParentNodes(enode);
    	
    	for(int i=0;i<parents.size();i++)
    	{
    		ExtendedNode parent = (ExtendedNode)parents.get(i);
    		if(!parent.isTemporaryNodeOrderFlag())
    			return false;
    	}
    	return ok;
    }

    @Override
    public List getConnections()
    {
    	return this.connections;
    }

    @Override
    public void setChildren(List children)
    {
		this.children = children;
	}

	@Override
	public List getChildren()
	{
		return this.children;
	}

	
	@Override
	public int getParentId()
	{
		return this.parentId;
	}

	
	@Override
	public void setParentId(int parentId)
	{
		this.parentId = parentId ;
	}
	
	 /**
     * Calculates the length of the progressable task.
     * 
     * @param taskType The type of the task
     * @param attributes The list of attributes
     */
    private void calculateLengthOfProgressableTask(int taskType, List attributes)
    {
    	int totalLength = 0;
    	
    	if(taskType==ExtendedBN.PROGRESSABLE_PASTE)
    	{
    		List nodesToPaste = (List)attributes.get(0);
    		List nodeConnections = (List)attributes.get(1);
    		String type = (String)attributes.get(2);
    		ExtendedBN sourceBN = (ExtendedBN)attributes.get(3);
    		
    		int NUM_NODES = nodesToPaste.size();
    		
    			//pre-processing
    			totalLength+=NUM_NODES;
    			// connections
    			totalLength+=nodeConnections.size();
    			//expressions, npt's and states
    			totalLength+=nodesToPaste.size();
    		
    		if(type.equalsIgnoreCase("copy"))
    		{
    			//node creation and state/expressions assignment
    			totalLength+=(4*NUM_NODES);
    			for(int i=0;i<nodesToPaste.size();i++)
    			{
    				ExtendedNode current = (ExtendedNode)nodesToPaste.get(i);
    				if(current.getFunctionMode()==2||current.getFunctionMode()==1)
    				{
 						totalLength+=3;
    				}
    			}

    		}
    		else
    		{
    			// A cut within the same BN does nothing beyond pre-processing, so only the base
    			// units are counted.
    			if(this!=sourceBN)//do NOT update in situ paste
    			{
	    			totalLength+=NUM_NODES;
	    			totalLength+=NUM_NODES;
	    			//cut-update of the expressions
	    			for(int i=0;i<nodesToPaste.size();i++)
	    			{
	    				ExtendedNode current = (ExtendedNode)nodesToPaste.get(i);
	    				if(current.getFunctionMode()==2||current.getFunctionMode()==1)
	    				{
	    					totalLength+=2;
	    				}
	    			}
	    			totalLength+=NUM_NODES;
    			}
    		}

    		// The result is truncated, so 73 becomes 74.46 and then 74, and 60 becomes 61.2 and
    		// then 61.
    		totalLength = new Double(totalLength*PROGRESS_PASTE_BUFFER).intValue();//increase length by 2% to account for any copy method failure
    		
    	}
    	
    	this.lengthOfProgressableTask = totalLength;
    }

    @Override
    public int getCurrentProgress() {
        return progress;
    }

    @Override
    public int getLengthOfProgressableTask() {
        return lengthOfProgressableTask;
    }

    @Override
    public void terminateProgressableTask() {
    }
    
    @Override
    public boolean isProgressableTaskDone() {
        return progressableTaskDone;
    }
    
    @Override
    public void resetProgressableTask() {
        progress = 0;
        lengthOfProgressableTask = -1;
        progressableTaskDone = false;
        terminateProgressableTask = false;
    }
    
    /**
     * Each call sleeps 5 ms, so a paste making N calls takes at least 5N ms. An interrupt is only
     * printed, and the increment still counts.
     */
    public void updateCurrentProgress(int inc) {
        progress+=inc;
        try
		{
        	Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
    }
    
    public void forceCoreNPTsSizeUpdates(boolean autoselectNodes) throws ExtendedBNException {
    	try {
    		this.getConnBN().forceNPTsSizeUpdates(autoselectNodes);
    	} catch (CoreBNException e) {
    		throw new ExtendedBNException(e);
    	}
    }

	public Hashtable getFinalMarginalList() {
		return finalMarginalList;
	}

	public void setFinalMarginalList(Hashtable finalMarginalList) {
		this.finalMarginalList = finalMarginalList;
	}

	public  void setModel(Model model){
	    this.model=model;
	  }

	public  Model getModel(){
	    return model;
	  }
	
	/**
	 * The key is conn id, "_" and index, for example "x_2". getscnStats returns null when no stats
	 * were set for that pair.
	 */
	public void setscnStats(String Connodeid, int index, Properties stats){
		scnstatsmap.put(Connodeid+"_"+index, stats);
		
	}
	
	public Properties getscnStats(String Connodeid, int index){
		
		Properties stat = (Properties)scnstatsmap.get(Connodeid+"_"+index);
		return stat ;
		
	}
	
	/**
	 * True if any node is not visible. Any failure is wrapped in an ExtendedBNException.
	 */
	public boolean anyNodesHidden() throws ExtendedBNException{
        boolean anyNodesHidden = false;
        
        try {
            if(this.extendedNodes.isEmpty()){
            	return anyNodesHidden;
            }
            
            ExtendedBN bn = this;
            for (int i = 0; i
				< this.extendedNodes.size(); i++) {
			    ExtendedNode
			            node =
			                    (ExtendedNode)this.extendedNodes.get(i);
                if(!node.getVisible()) {
                    anyNodesHidden = true;
                    }
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        return anyNodesHidden;
    }

	
}
