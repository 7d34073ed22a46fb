/*
 * Abstract base for a node that wraps one node of a CoreBN, found by connNodeId, and keeps its own
 * list of ExtendedState objects in step with the core node's states. Edits to edges, states,
 * tables and evidence are passed to connBn and then announced through the
 * ExtendedNodeEventGenerator. The node also listens to its own states and, during message passing,
 * to other nodes' marginal-change events. The functionMode field decides whether the table is
 * edited directly, built from one current/default expression, or built from one expression per
 * combination of partitioning parent states, and many methods branch on it. Persistence has two
 * paired paths, writeXML/readXML and a '~'-delimited line format through write/read, whose field
 * orders must match.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantStateMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantSummaryMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingParameters;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.DataSetGrouping;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.MinervaVariableException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.Notes;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.model.color.ColorSet;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGenerator;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Implements the node and state listener interfaces so a node can subscribe to another node's
 * marginal changes and to its own states' name changes; ordering for Comparable comes from equals
 * and hash codes.
 */
public abstract class ExtendedNode implements Identifiable, Nameable, Writable, ExtendedNodeListener, ExtendedStateListener, Comparable<ExtendedNode>{

    public boolean singularityFlag = false;
    public boolean nodeTypeChangeFlag = false;
    /**
     * Per-scenario statistics, read by position in getStats and appended by setStats.
     */
    public List<Properties> scenariostats = new ArrayList<>();

    public List insertedPointList = new ArrayList();
    public List insertedBoundsList = new ArrayList();

    public boolean backPropagatedEvidence = false;

    private double[] finalMarginal;


    /**
     * Function type names a node accepts; copyFunction keeps a function whose name is in the array
     * returned by getSupportedFunctionTypes and converts any other function to that array's first
     * entry.
     */
    protected static String[] supportedFunctionTypes = {Comparative.displayName};
    /**
     * MessagePassingParameters entries read by extendedNodeVariableNeedsUpdating; the list is
     * cleared when the node stops acting on marginal-change events.
     */
    private List messagePassingParameters = new ArrayList();



    /**
     * Format version written by writeXML and write; read and readXML compare the stored value
     * against thresholds to decide which optional fields exist. It is static, so setVersion
     * changes it for every node.
     */
    public static double version = 1.8;

    //allow us to determine where NPT generation failed
    public boolean nptGenerationFailed = false;
    public boolean convolutionNode = false;

    /**
     * The core network that holds this node's table, states and edges; almost every structural or
     * inference call is delegated to it with connNodeId as the key.
     */
    protected CoreBN connBn;
    protected int id;
    protected NameDescription name;
    /**
     * Alternative id of the matching core node; it is both the lookup key in connBn and the token
     * substituted into expressions, so renaming should go through updateConnNodeId.
     */
    protected String connNodeId;
    protected boolean visible;
    protected boolean answerable;
    protected boolean reportable;
    
    public boolean NPTModeChanged = false;
    public int originalNPTmode = 0;
    
    /**
     * States in the same order as the core node's states; getMarginals, getNPT and getHardEvidence
     * pair them with core values by position, so length and order must match.
     */
    protected List<ExtendedState> extendedStates;

    /**
     * Holds the registered listeners and fires every node event; copy makes a new node share this
     * generator's listener list.
     */
    ExtendedNodeEventGenerator extendedNodeEventGenerator;

    /**
     * Remaining number of marginal-change events this node acts on; -1 means every event.
     * extendedNodeMarginalsChanged decrements it and detaches from the sender when it reaches 0.
     */
    protected int actOnMarginalsChangedEvent = 0;
    static final int ACTION_MARGINALS_CHANGED_EVENT_ALWAYS = -1;
    static final int ACTION_MARGINALS_CHANGED_EVENT_NEVER = 0;
    /**
     * Parent count at which addParent and addChild warn about table size; the count is taken
     * before the new edge, so with six parents already present the seventh triggers the warning.
     */
    static final int MAX_NUMBER_OF_PARENTS_BEFORE_WARNING = 6;
    /**
     * Tolerance used by mode to treat probabilities as tied.
     */
    protected static final double DELTA = 0.005;
    /**
     * When true, received marginals overwrite this node's table instead of being entered as soft
     * evidence.
     */
    boolean forceMarginalChangedEventAsNewNPT = false;
    /**
     * When true, received marginals only update expression variables and nothing else in
     * extendedNodeMarginalsChanged happens.
     */
    boolean forceExpressionVariablesChange = false;



    /**
     * Codes returned by getNodeType.
     */
    public static final int DISCRETE_REAL_E_N = 0;
    public static final int CONTINUOUS_INTERVAL_E_N = 1;
    public static final int INTEGER_INTERVAL_E_N = 2;
    public static final int LABELLED_E_N = 3;
    public static final int RANKED_E_N = 4;


    /**
     * Values for functionMode; -1 is reported by getNPTPopulationMethodAsString as uneditable.
     */
    public static final int PROBS_NOT_EDITABLE = -1;
    public static final int EDITABLE_NPT = 0;
    public static final int EDITABLE_NODE_FUNCTION = 1;
    public static final int EDITABLE_PARENT_STATE_FUNCTIONS = 2;

    public static final String CURRENT_FUNCTION_STRING = "current";
    public static final String DEFAULT_FUNCTION_STRING = "default";


    /**
     * Snapshots of marginals pushed by savePrior; revert2savedPrior writes one back into the table
     * and trims later entries.
     */
    DataSetGrouping savedPriors = null;


    /**
     * An input node must have no parents: setConnectableInputNode refuses the flag on a node with
     * parents, and addChild refuses an input node as a child.
     */
    protected boolean connectableInputNode = false;
    /**
     * Only meaningful for input nodes; isInputNodeReceivedMarginals clears it for other nodes, and
     * state or table edits reset it to false.
     */
    protected boolean inputNodeReceivedMarginals = false;
    protected boolean connectableOutputNode = false;
    /**
     * Floored by setTargetValueFromString and shown only while targetValuePresent is true.
     */
    protected double targetValue = 0;
    protected boolean targetValuePresent = false; 
    /**
     * getFunctionMode may rewrite this field when a partitioned node has lost its parents, and
     * setExpression, setPartitionedExpressions and setNPT(double[]) assign it directly without an
     * event.
     */
    protected int functionMode = 0; // one of EDITABLE_NPT, EDITABLE_NODE_FUNCTION, EDITABLE_PARENT_STATE_FUNCTIONS
    /**
     * Persisted with the node; read turns a stored false from formats before 1.7 into true plus a
     * recalculation request.
     */
    protected boolean nptSynchronisedWithFormula = true;
    /**
     * Raised by structural, mode and expression changes through setNptReCalcRequired, which fires
     * attribute event 4 on every call.
     */
    protected boolean nptReCalcRequired = false;
    /**
     * Type 0 marks a default function and type 1 a current one, as storeFunctionsCorrectly sorts
     * loaded functions by getType; setCurrentNodeFunction and fillOutEmptyDefaultFunctions fill a
     * missing default by cloning the current one.
     */
    protected ExtendedNodeFunction defaultNodeFunction = null;
    protected ExtendedNodeFunction currentNodeFunction = null;
    /**
     * Single-parent alt ids kept in files; readXML and read copy each into the matching
     * partitioned id string when that string is empty.
     */
    protected String currentParentModelNodeAltId = "";
    protected String defaultParentModelNodeAltId = "";
    /**
     * Parents whose state combinations partition the expression, in order; setFunctionMode expects
     * one function per combination, so the function list length should equal the product of their
     * state counts.
     */
    protected List currentPartitionedParentModelNodes = new ArrayList();
    protected List defaultPartitionedParentModelNodes = new ArrayList();
    /**
     * Comma-joined alt ids of the partitioning parents; the getters rebuild them from the node
     * lists whenever those lists are non-empty.
     */
    protected String currentPartitionedParentModelNodeAltIds = "";
    protected String defaultPartitionedParentModelNodeAltIds = "";
    protected List currentPartitionedModelNodeFunctions = new ArrayList();
    protected List defaultPartitionedModelNodeFunctions = new ArrayList();
    private Notes notes = new Notes();
    public  Map constantList= new HashMap();

    /**
     * When true, received marginals first rebuild this node's states and then regenerate the NPTs
     * of selected children.
     */
    private boolean changeStatesOnInputNodeIfRequired = false;
    
    /**
     * Variables that expressions may name; removal and renaming rewrite the expressions that use
     * them.
     */
    private VariableList expressionVariables = new VariableList();
    
    private boolean temporaryNodeOrderFlag = false;
    /**
     * Owning network given to setupActionForMarginalsChangedEvent; used for children, parent and
     * input node lookups during message passing and cleared when listening ends.
     */
    private ExtendedBN ebnForMessagePassEvent = null;
    
    private ColorSet colorSet;

    public boolean hasObservation = false;

    /**
     * Parallel to CONCRETE_NODE_TYPE_NAMES; the lookup methods pair entries by index, so both
     * arrays must keep the same order and length.
     */
    private static final Class[] CONCRETE_NODE_TYPES = {
        LabelledEN.class,
        BooleanEN.class,
        ContinuousIntervalEN.class,
        RankedEN.class,
        IntegerIntervalEN.class,
        DiscreteRealEN.class
    };

    private static final String[] CONCRETE_NODE_TYPE_NAMES = {
        "Labelled",
        "Boolean",
        "Continuous Interval",
        "Ranked",
        "Integer Interval",
        "Discrete Real"
    };

    /**
     * Parallel to SIM_NODE_TYPE_NAMES, paired by index like the concrete arrays.
     */
    private static final Class[] SIM_NODE_TYPES = {
        ContinuousIntervalEN.class,
        IntegerIntervalEN.class
    };

    private static final String[] SIM_NODE_TYPE_NAMES = {
        "Continuous Interval",
        "Integer Interval"
    };

    /**
     * Set once marginals arrive through an event; the data set keeps the last received marginals
     * for later readers.
     */
    private boolean inputNodeRecivedMarginalsAsEvidence = false;
    private DataSet inputNodeRecivedMarginalsAsEvidenceDS = null;
    /**
     * Filled only by setNPTsimpleExpressions.
     */
    private String NodeFunctionType;
    private List NodeFunctionParams;
    private List NodeFormattedFunctionParams;
    
    // Flag used when merging risks
    private boolean nodeMerged = false;
    public int mid = -1;

    /**
     * Confidence in the NPT; -1 when not set
     */
    private double confidence = -1;
    
    //Additional state to specify source of confidence/NPT
    /**
     * NPT source is not known
     */
    public final static int NPT_SOURCE_UNKNOWN = 0;
    /**
     * NPT source is knowledge (elicited from experts etc)
     */
    public final static int NPT_SOURCE_KNOWLEDGE = 1;
    /**
     * NPT source is data (physical model or data)
     */
    public final static int NPT_SOURCE_DATA = 2;
    /**
     * NPT source is a mix (i.e. combine knowledge with data) 
     */
    public final static int NPT_SOURCE_MIX = 3;
    
    /**
     * Source of (confidence in) NPT - default is unknown
     */
    private int nptSource = NPT_SOURCE_UNKNOWN;
    
    public boolean unaltered = false;
    
    /**
     * Every other constructor starts here, so the event generator, the empty state list and the
     * colour set always exist before a name or network is assigned; id -1 marks a node without an
     * id yet.
     */
    public ExtendedNode() {
        id  = -1;
        answerable = true;
        visible =true;
        reportable = true;
        connBn=null;
        connNodeId="";
        name=null;
        extendedNodeEventGenerator = new ExtendedNodeEventGenerator(this);
        extendedStates = new ArrayList();
        colorSet= new ColorSet(this);
    }

    /**
     * Binds a name and network but no core node; connNodeId stays empty until set.
     */
    public ExtendedNode(NameDescription name, CoreBN connBn) throws ExtendedBNException {
        this();
        this.name=name;
        this.connBn=connBn;
    }

    /**
     * The core node's states are fetched only to size the new list, which stays empty; any failure
     * of that lookup, such as an unknown id, is rethrown as ExtendedBNException.
     */
    public ExtendedNode(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException{
        this();
        this.name = name;
        this.connNodeId = connNodeId;
        this.connBn = connBn;
        try {
            String[] states = this.connBn.getStates(connNodeId);
         // Capacity only; states are added later through addExtendedState or the read methods.
         extendedStates = new ArrayList(states.length);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }
    
    /**
     * Flag used when merging risks
     * @return
     */
    public boolean getNodeMerged(){
    	return nodeMerged;
    }
    
    /**
	 * Flag used when merging risks
	 * @param merged
	 */
	public void setNodeMerged(boolean merged){
		nodeMerged = merged;
	}
    public static String[] getConcreteNodeTypeNames() {
        return CONCRETE_NODE_TYPE_NAMES;
    }
    /**
     * Exact, case-sensitive match on the display name, null for an unknown one; for example
     * "Integer Interval" sits at index 4 and so maps to IntegerIntervalEN.
     */
    public static Class getConcreteNodeType(String name) {
        
        for (int i=0; i < CONCRETE_NODE_TYPE_NAMES.length; i++) {
            if (CONCRETE_NODE_TYPE_NAMES[i].equals(name)) {
                return CONCRETE_NODE_TYPES[i];
            }
        }
        return null;
    }
    
    public static String[] getSimNodeTypeNames() {
        return SIM_NODE_TYPE_NAMES;
    }
    /**
     * Same index pairing as getConcreteNodeType, restricted to the two types listed in
     * SIM_NODE_TYPES.
     */
    public static Class getSimNodeType(String name) {
        
        for (int i=0; i < SIM_NODE_TYPE_NAMES.length; i++) {
            if (SIM_NODE_TYPE_NAMES[i].equals(name)) {
                return SIM_NODE_TYPES[i];
            }
        }
        return null;
    }
    
    /**
     * Reverse lookup by exact class equality, so a subclass of a listed class yields null.
     */
    public static String getSimNodeName(Class type) {
        for (int i = 0; i < SIM_NODE_TYPES.length; i++) {
            if (SIM_NODE_TYPES[i].equals(type)) {
                return SIM_NODE_TYPE_NAMES[i];
            }
        }
        return null;
    }
    
    /**
     * Reverse of getConcreteNodeType; exact class equality, null when not listed.
     */
    public static String getConcreteNodeName(Class type) {
        for (int i = 0; i < CONCRETE_NODE_TYPES.length; i++) {
            if (CONCRETE_NODE_TYPES[i].equals(type)) {
                return CONCRETE_NODE_TYPE_NAMES[i];
            }
        }
        return null;
    }
    
    /**
     * True for ContinuousEN instances other than RankedEN ones.
     */
    public static boolean isRealContinuous(ExtendedNode enode) {
        return ((enode instanceof ContinuousEN) && !(enode instanceof RankedEN));
    }

    public static boolean isLabelledOrBoolean(ExtendedNode enode) {
        return ((enode instanceof BooleanEN) || (enode instanceof LabelledEN));
    }

    /**
     * Picks the editing mode from the current parent count in connBn: no parents gives
     * EDITABLE_NPT, exactly one parent on a NumericalEN gives EDITABLE_PARENT_STATE_FUNCTIONS, and
     * everything else EDITABLE_NODE_FUNCTION; a NumericalEN with two parents, for example, gets
     * EDITABLE_NODE_FUNCTION. Going through setFunctionMode means the recalculation checks and the
     * mode event apply.
     */
    protected void updateFunctionType(CoreBN connBn, String connNodeId) throws ExtendedBNException {
        try {
            String[] parentIds = new String[0];
            parentIds = connBn.getParentIds(connNodeId);
            if (parentIds.length < 1) {
                setFunctionMode(EDITABLE_NPT);
            } else {
                if ((parentIds.length == 1) && (this instanceof NumericalEN)) {
                    setFunctionMode(EDITABLE_PARENT_STATE_FUNCTIONS);
                } else {
                    setFunctionMode(EDITABLE_NODE_FUNCTION);
                }
            }
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }
    
    /**
     * 
     * @param parentNode
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void addParent(ExtendedNode parentNode) throws ExtendedBNException {
        // Adds an edge from parentNode to this node in connBn, warning first if the table is
        // already large, then marks the NPT for recalculation and clears the received-marginals
        // flag because the table shape has changed.
        try {
            if (connBn == null) {
                extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
            }
            String[] parentIds = connBn.getParentIds(connNodeId);
            boolean notDDnode = true;
            // The four discrete types are tested first so the ContinuousEN cast is only reached
            // for other node types; the warning is skipped only for a ContinuousEN that reports
            // itself dynamically discretisable.
            if (this instanceof BooleanEN 
                    || this instanceof LabelledEN 
                    || this instanceof RankedEN 
                    || this instanceof DiscreteRealEN
                    ||(!((ContinuousEN)this).isDynamicallyDiscretisable()) ) {
                notDDnode = true;
            } else {
                notDDnode = false;
            }
            // The warning is fired as an event with an HTML-wrapped message, leaving listeners to
            // show it; the edge is still created afterwards.
            if (parentIds.length >= MAX_NUMBER_OF_PARENTS_BEFORE_WARNING && notDDnode) {
                String msg = "You are creating a table with a very large number of entries. " +
                        "As it will be infeasible to complete the table manually, " +
                        "if you wish to continue please note that the NPT should " +
                        "either be specified as an expression or learnt from data." ;
                msg = JOptionMessageHandler.wrapHTMLMessage(msg, 350);
                extendedNodeEventGenerator.fireExtendedNodeParentCountReached(this, msg);
            }
            // The last argument is true whatever the node type, while addChild passes false for a
            // dynamically discretisable child.
            connBn.createNodeRelationship(parentNode.connNodeId, connNodeId, true);
            setNptReCalcRequired(true);
            setInputNodeReceivedMarginals(false);
        } catch (CoreBNNodeNotFoundException e) {
            throw new ExtendedBNException(e);
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Connects the given node as a child of this node. The relationship is
     * removed again if it would create a loop or break the DAG.
     * @param childNode
     * @return true if the child was added
     * @throws ExtendedBNException
     */
    public boolean addChild(ExtendedNode childNode) throws ExtendedBNException {
        // An input node may not gain parents, so such a child ends the call with false before the
        // network is touched.
        try {
            if (childNode.isConnectableInputNode()) {
                return false;
            }
            if (connBn == null) {
                extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
            }
            //get the parents on the child before the relationship is completed
            String[] parentIds = connBn.getParentIds(childNode.connNodeId);

            boolean notDDnode = true;
            // Only a dynamically discretisable ContinuousEN child skips the warning and is
            // connected below with the last argument false.
            if (childNode instanceof ContinuousEN && ((ContinuousEN)childNode).isDynamicallyDiscretisable()) {
                notDDnode = false;
            } else {
                notDDnode = true;
            }

            if (parentIds.length >= MAX_NUMBER_OF_PARENTS_BEFORE_WARNING && notDDnode) {
                String msg = "You are creating a table with a very large number of entries. " +
                        "As it will be infeasible to complete the table manually, " +
                        "if you wish to continue please note that the NPT should " +
                        "either be specified as an expression or learnt from data." ;
                msg = JOptionMessageHandler.wrapHTMLMessage(msg, 350);
                extendedNodeEventGenerator.fireExtendedNodeParentCountReached(childNode, msg);
            }

            // A default expression is planned when the child has no function, or one without
            // parameters, and this parent is a dynamically discretisable ContinuousEN.
            boolean need_function_correction = false;
            if ((childNode.getCurrentNodeFunction() == null ||
                    childNode.getCurrentNodeFunction().getParameters().isEmpty()) &&
                    (this instanceof ContinuousEN && ((ContinuousEN)this).isDynamicallyDiscretisable())) {

                need_function_correction = true;
            }


            boolean created=true;
            // With Model.BINARY_FACTORIZATION set, no default expression is added.
            if (Model.BINARY_FACTORIZATION==true)
                need_function_correction = false ;
            if (notDDnode) {
                created = connBn.createNodeRelationship(connNodeId, childNode.connNodeId, true);
            } else {
                 created = connBn.createNodeRelationship(connNodeId, childNode.connNodeId, false);
            }
            // A refused edge returns false; nothing has changed, so no rollback is needed.
            if(!(created)){
            	return created;
            }
            // The edge list is rebuilt so the acyclicity checks below see the new edge.
            connBn.makeEdgeList();

            boolean dag = true;
            // isDAG is evaluated only when MinervaMainFrame.checker is set and non-empty;
            // otherwise dag stays true and hasLoops alone decides.
            if (MinervaMainFrame.checker != null && !MinervaMainFrame.checker.isEmpty()){
            	 dag = connBn.isDAG();
            }
            boolean loop = connBn.hasLoops();
            if (dag && !loop && created) {
                childNode.setNptReCalcRequired(true);

                //if the childNode was previously a connectableInputNode, then
                //it's no longer, so set it to false
                if (childNode.isConnectableInputNode()) {
                    childNode.setConnectableInputNode(false);
                }
                
                // Listeners receive CHILD_ADDED with the child as the only attribute.
                List eventAttributes = new ArrayList();
                eventAttributes.add(childNode);
                extendedNodeEventGenerator.fireNodeChanged(this, ExtendedNodeEvent.CHILD_ADDED, eventAttributes);

                if (need_function_correction) {
                    ArrayList<String> function_params = new ArrayList<String>();
                    // A RankedEN child gets a TNormal function with the four parameters 0.5, 1, 0
                    // and 1, and the method returns at once.
                    if ( childNode instanceof RankedEN) {
                        function_params.add("0.5");
                        function_params.add("1");
                        function_params.add("0");
                        function_params.add("1");
                        childNode.setCurrentNodeFunction(new ExtendedNodeFunction(TNormal.displayName, function_params));
                        return true;
                    } else {
                        // Other children get an Arithmetic if-expression that picks their first
                        // state when this parent's value is below zero and their second otherwise;
                        // for parent id X and child states Low and High it reads
                        // if(X<0,"Low","High"). getExtendedState looks up state ids 0 and 1, not
                        // positions.
                        String expr = "if(" + connNodeId + "<0,";
                        expr += "\"" + childNode.getExtendedState(0).getName().getShortDescription() + "\",";
                        expr += "\"" + childNode.getExtendedState(1).getName().getShortDescription() + "\")";
                        function_params.add(expr);
                        childNode.setCurrentNodeFunction(new ExtendedNodeFunction(Arithmetic.displayName, function_params));
                    }
                }

                return true;
            } else {
                // On a loop or a non-DAG result the edge just created is removed, leaving the
                // network as before, and false is returned.
                connBn.removeRelationship(connNodeId, childNode.connNodeId );
                return false;
            }
        } catch (CoreBNNodeNotFoundException e) {
            throw new ExtendedBNException(e);
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }
    }
    
    public Variable addExpressionVariable(String name, double defaultValue, boolean isEditable) throws ExtendedBNException {
        // Delegates to the variable list and announces the new variable; a
        // MinervaVariableException from the list is rethrown as ExtendedBNException with the same
        // message.
        try {
            Variable added = expressionVariables.addVariable(name, defaultValue, isEditable);
            extendedNodeEventGenerator.fireExtendedNodeVariableAdded(this, added);
            return added;
        } catch (MinervaVariableException mve) {
            throw new ExtendedBNException(mve.getMessage(), mve);
        }
    }
    public void removeExpressionVariable(Variable v) throws ExtendedBNException {
        // After removal, whole-word uses of the name in all expressions are replaced by its
        // default value as text, so no expression still refers to it; a variable k with default 2
        // turns k*x into 2.0*x. Passing true lets updateExpression flag recalculation for the
        // active mode.
        try {
            expressionVariables.removeVariable(v);
            updateExpression(v.getName(), new Double(v.getDefaultValue()).toString(), true);
            extendedNodeEventGenerator.fireExtendedNodeVariableRemoved(this, v);
        } catch (MinervaVariableException mve) {
            throw new ExtendedBNException(mve.getMessage(), mve);
        }
    }
    public void updateExpressionVariable(Variable v, String newName, double newDefaultValue) throws ExtendedBNException {
        // Nothing happens when neither name nor default changes. A rename rewrites the expressions
        // without flagging recalculation, and a new default flags it only when the variable is
        // used in the current expression. The event parameters carry the variable and the name it
        // had before the update.
        try {
            List parameters = new ArrayList();
            parameters.add(v);
            parameters.add(v.getName());
            
            String oldName = v.getName();
            double oldDefault = v.getDefaultValue();
            if (!oldName.equals(newName) || oldDefault != newDefaultValue) {
                expressionVariables.updateVariable(v, newName, newDefaultValue);
                if (!oldName.equals(newName)) {
                    updateExpression(oldName, newName, false);
                }
                if (oldDefault != newDefaultValue) {
                    if (usedInCurrentExpression(newName)) {
                        setNptReCalcRequired(true);
                    }
                }
                extendedNodeEventGenerator.fireNodeChanged(this, ExtendedNodeEvent.EXPRESSION_VARIABLE_CHANGED, parameters);
            }
        } catch (MinervaVariableException mve) {
            throw new ExtendedBNException(mve.getMessage(), mve);
        }    
    }

    /**
     * Regenerates the NPT of each child of this node in the owning network, except dynamically
     * discretisable ContinuousEN children; it needs ebnForMessagePassEvent to be set by
     * setupActionForMarginalsChangedEvent.
     */
    private void regenerateNPTsForNonDDchildren(ExtendedNodeEvent ene) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException, MinervaRangeException
    {
        ExtendedNode outputnode = (ExtendedNode) ene.getSource();
    
        List childrenNodes = ebnForMessagePassEvent.getChildNodes(this);
        for (int i = 0; i < childrenNodes.size(); i++) {
            ExtendedNode child = (ExtendedNode) childrenNodes.get(i);
            boolean recalculateNPT = true;
            if (child instanceof ContinuousEN) {
                ContinuousEN continous_en = (ContinuousEN) child;
                if (continous_en.isDynamicallyDiscretisable()) {
                    // dynamically discrete - don't recalc as will be resolved elsewhere
                    recalculateNPT = false;
                }
            }
            if (recalculateNPT) {
                ebnForMessagePassEvent.regenerateNPT(child);
            }
        } 
    }
    // replaces whole-word occurrences of a string (normally a variable name)
    // in the parameters of all current and default functions
    private void updateExpression(String current, String replace, boolean setReCalcFlag) {
        // Parameters are edited in place through the lists returned by
        // getParametersWithFormatting. Recalculation is flagged only for the functions matching
        // the active functionMode and only when setReCalcFlag is true; default functions are
        // rewritten but never raise it.
        if (currentNodeFunction!=null) {
            List paramList = currentNodeFunction.getParametersWithFormatting();
            boolean res = updateParameterList(paramList, current, replace);
            if (functionMode == EDITABLE_NODE_FUNCTION && res && setReCalcFlag) {
                setNptReCalcRequired(true);
            }
        }
        if (defaultNodeFunction!=null) {
            List paramList = defaultNodeFunction.getParametersWithFormatting();
            updateParameterList(paramList, current, replace);
        }
        if (currentPartitionedModelNodeFunctions!=null) {
            Iterator functionIterator = currentPartitionedModelNodeFunctions.iterator();
            boolean anyChnages = false;
            while (functionIterator.hasNext()) {
                ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) functionIterator.next();
                boolean res = updateParameterList(curEXNFun.getParametersWithFormatting(), current, replace);
                if (res) anyChnages = true;
            }
            if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS && anyChnages && setReCalcFlag) {
                setNptReCalcRequired(true);
            }
        }
        if (defaultPartitionedModelNodeFunctions!=null) {
            Iterator functionIterator = defaultPartitionedModelNodeFunctions.iterator();
            while (functionIterator.hasNext()) {
                ExtendedNodeFunction curEXNFun = (ExtendedNodeFunction) functionIterator.next();
                updateParameterList(curEXNFun.getParametersWithFormatting(), current, replace);
            }
        }
    }

    /**
     * update all parameters in this expression
     * @param paramList
     * @param current
     * @param replace
     * @return true if any changes occurred
     */
    private boolean updateParameterList(List paramList, String current, String replace) {

        // Each entry is removed and reinserted at the same index, so the list keeps its size and
        // order and the index loop stays valid; the result is true if any entry's text changed.
        boolean changed = false;

        for (int i=0; i < paramList.size(); i++) {
            String before = (String) paramList.remove(i);
            String after = TextHelper.replaceIfWholeWord(before, current, replace);
            paramList.add(i, after);
            if (!after.equals(before)) changed = true;

        }
        return changed;
    }

    /**
     * 
     * @param s the string
     * @return true if the string is contained as a whole word at least once in 
     * one of the expressions.
     */
    public boolean usedInCurrentExpression(String s) {
        // Only the current functions of the active mode are searched, so default functions are
        // ignored and EDITABLE_NPT always gives false. The partitioned branch reads getParameters,
        // while the single-expression branch reads getParametersWithFormatting.
        List params;
        String cur;
        int j;
        ExtendedNodeFunction enf;
        
        if (functionMode == EDITABLE_NODE_FUNCTION && currentNodeFunction!=null) {
            params = currentNodeFunction.getParametersWithFormatting();

            for (int i = 0; i < params.size(); i++) {
                cur = (String) params.get(i);
                if (TextHelper.indexOfWholeWord(cur, s) != -1) return true;
            }
        } else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS && currentPartitionedModelNodeFunctions!=null) {
            for (int i = 0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get(i);
                params = enf.getParameters();
                for (j = 0; j < params.size(); j++) {
                    cur = (String) params.get(j);
                    if (TextHelper.indexOfWholeWord(cur, s) != -1) return true;
                }
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public ColorSet getColorSet() {
        return colorSet;
    }
    /**
     * @return the name
     */
    public NameDescription getName() {
        return name;
    }
    /**
     * @param description the name to set
     */
    public void setName(NameDescription description) {
        // Listeners get NAMEDESCRIPTION_NAME_CHANGED with no attributes.
        name = description;
        extendedNodeEventGenerator.fireNodeChanged(this, ExtendedNodeEvent.NAMEDESCRIPTION_NAME_CHANGED, null);
    }
    /**
     * @return the connNodeId
     */
    public String getConnNodeId() {
        return connNodeId;
    }
    /**
     * Assigns a new Node Name in the Bayesian Network to this
     * ExtendedNode.  If the new Node Name is already used within the model
     * then the ExtendedBNException will be thrown.
     * @param newConnNodeId
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void updateConnNodeId(String newConnNodeId) throws CoreBNNodeNotFoundException, ExtendedBNException {

        // The old id is kept to find the core node and to report the change.
        String currentConnNodeId = connNodeId;
        if (connBn == null) {
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        }
        // An empty id is refused before the network is touched.
        if (newConnNodeId.isEmpty()) {

            throw new ExtendedBNException("A null identifier cannot be set on this node");

        }

        // connBn decides whether the new id is free; the node id passed belongs to the core node
        // that currently carries the old alt id.
        boolean changed = connBn.updateNodeAltId(currentConnNodeId, newConnNodeId, getConnBn().getNodeWithAltId(currentConnNodeId).getNodeID());

        // The local id changes and listeners are told only after connBn accepted it, so both stay
        // in step; a refusal throws with the node's name.
        if (changed) {

            connNodeId = newConnNodeId;
            extendedNodeEventGenerator.fireExtendedNodeConnNodeIdChanged(this, currentConnNodeId, newConnNodeId);

        } else {

            throw new ExtendedBNException("The identifier " + newConnNodeId + " could not be set on this node: "
                    + getName().getShortDescription() + " as the name is already "
                    + "used in this Risk Object.");

        }

    }
    /**
     * @param connNodeId the connNodeId to set
     */
    public void setConnNodeId(String connNodeId) {
        // Sets the id without consulting connBn or firing an event, unlike updateConnNodeId; copy
        // uses it for a node that shares this node's core node.
        this.connNodeId = connNodeId;
    }
    /**
     * @return the visible
     */
    public boolean getVisible() {
        return visible;
    }
    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        extendedNodeEventGenerator.fireExtendedNodeVisibleAttributeChanged(this, visible);
    }
    /**
     * @return the reportable
     */
    public boolean getReportable() {
        return reportable;
    }
    /**
     * @param reportable the reportable to set
     */
    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }
    /**
     * @return the target value
     */
    public double getTargetValue() {
        return targetValue;
    }
    /**
     * @param targetValue the target value to set
     */
    public void setTargetValue(double targetValue) {
        this.targetValue = targetValue;
    }
    /**
     * @return the answerable
     */
    public boolean getAnswerable() {
        return answerable;
    }
    /**
     * @param answerable the answerable to set
     */
    public void setAnswerable(boolean answerable) {
        this.answerable = answerable;
    }

    public boolean isConnectableInputNode() {
        return connectableInputNode;
    }

    public void setConnectableInputNode(boolean connectableInputNode) throws ExtendedBNException {
        // Turning the flag on requires the node to have no parents in connBn; turning it off has
        // no precondition. Listeners get attribute event 0 either way.
        if (connectableInputNode) {
            if (hasParents()) {
                throw new ExtendedBNException(getName().getShortDescription() + " is a child node. Nodes cannot be child nodes and input nodes.");
            }
        }
        this.connectableInputNode = connectableInputNode;
        extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 0);
    }

    public boolean isConnectableOutputNode() {
        return connectableOutputNode;
    }
    /**
     * @param connectableOutputNode the connectableOutputNode to set
     */
    public void setConnectableOutputNode(boolean connectableOutputNode) {
        // Listeners get attribute event 1.
        this.connectableOutputNode = connectableOutputNode;
        extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 1);
    }
    /**
     * 
     * @return
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public boolean hasParents() throws ExtendedBNException {
        
        try {
            // Any failure of the parent lookup is wrapped, so a missing core node surfaces as
            // ExtendedBNException rather than false.
            if (connBn.getParentIds(connNodeId).length >= 1) {
                return true;
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        return false;
        
    }
    /**
     * @return the connBn
     */
    public CoreBN getConnBn() {
        return connBn;
    }
    /**
     * @param connBn the connBn to set
     */
    public void setConnBn(CoreBN connBn) {
        this.connBn = connBn;
    }
    /**
     * @return the defaultNodeFunction
     */
    public ExtendedNodeFunction getDefaultNodeFunction() {
        return defaultNodeFunction;
    }
    /**
     * @param defaultNodeFunction the defaultNodeFunction to set
     */
    public void setDefaultNodeFunction(ExtendedNodeFunction defaultNodeFunction) {
        this.defaultNodeFunction = defaultNodeFunction;
    }
    /**
     * @return the currentNodeFunction
     */
    public ExtendedNodeFunction getCurrentNodeFunction() {
        return currentNodeFunction;
    }
    /**
     * @param currentNodeFunction the currentNodeFunction to set
     */
    public void setCurrentNodeFunction(ExtendedNodeFunction currentNodeFunction) {
        this.currentNodeFunction = currentNodeFunction;
        // The first non-null current function also seeds the default with a clone of type 0, which
        // storeFunctionsCorrectly treats as default; an existing default is kept.
        if (defaultNodeFunction == null && currentNodeFunction != null) {
            defaultNodeFunction = (ExtendedNodeFunction) currentNodeFunction.clone();
            defaultNodeFunction.setType(0);
        }
    }
    
    public ExtendedNodeFunction getExpression() {
        return currentNodeFunction;
    }
    
    public void setExpression(ExtendedNodeFunction expression) {
        // Assigns the mode directly rather than through setFunctionMode, so no mode event or
        // recalculation check happens.
        functionMode = EDITABLE_NODE_FUNCTION;
        setCurrentNodeFunction(expression);
    }
    
    public List getPartitionedExpressions() {
        return getCurrentPartitionedModelNodeFunctions();    
    }
    public void setPartitionedExpressions(List expressions) {
        // Direct assignment as in setExpression; the list is stored without checking its length
        // against the parent state combinations.
        functionMode = EDITABLE_PARENT_STATE_FUNCTIONS;
        setCurrentPartitionedModelNodeFunctions(expressions);
    }
    public List getPartitionedExpressionModelNodes() {
        return getCurrentPartitionedParentModelNodes();    
    }

    public void setPartitionedExpressionModelNodes(List modelNodes) {
        // Direct assignment as in setExpression; the function list is not adjusted to the new
        // parents.
        functionMode = EDITABLE_PARENT_STATE_FUNCTIONS;
        setCurrentPartitionedParentModelNodes(modelNodes);
    }
    
    public Notes getNotes() {
        return notes;
    }
    public void setNotes(Notes notes) {
        this.notes = notes;
    }
    public VariableList getExpressionVariables() {
        return expressionVariables;
    }
    public void setExpressionVariables(VariableList expressionVariables) {
        this.expressionVariables = expressionVariables;
    }

    
    /**
     * @return the functionMode
     */
    public int getFunctionMode() {
        // A getter with a side effect: EDITABLE_PARENT_STATE_FUNCTIONS falls back to EDITABLE_NPT
        // when connBn reports no parents, and the change is stored without an event. Lookup
        // failures are swallowed and the stored mode is returned.
        try {
            if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
                String[] parents = connBn.getParentIds(connNodeId);
                if (parents != null && parents.length > 0) {
                } else {
                    functionMode = EDITABLE_NPT;
                }
            }
        } catch (Exception e) {
            
        }
        return functionMode;
    }
 /**
  * Where, EDITABLE_NPT = 0; EDITABLE_NODE_FUNCTION = 1; EDITABLE_PARENT_STATE_FUNCTIONS = 2;
  * @param functionMode the functionMode to set
     */
    public void setFunctionMode(int functionMode)
    {
        
        
        // The new mode is stored before the checks; recalculation is only ever raised here, never
        // cleared.
        int oldMode = this.functionMode;
        this.functionMode = functionMode;

        // if we have switched to a formula, check whether there is a fully
        // specified function for it; if not, the NPT has to be recalculated
        if (this.functionMode == EDITABLE_NODE_FUNCTION) {
            if (currentNodeFunction == null || !currentNodeFunction.isFullySpecified()) {
                setNptReCalcRequired(true);
            }
        } else if (this.functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            // For the partitioned mode one fully specified function is expected per combination of
            // partitioning parent states; parents with 2 and 3 states give 6 combinations, so 5
            // functions, or 6 with one incomplete, raise recalculation.
            int combinations = 1;
            if (currentPartitionedParentModelNodes == null || currentPartitionedParentModelNodes.size() == 0) {
                setNptReCalcRequired(true);
            } else {
                for (int i = 0; i < currentPartitionedParentModelNodes.size(); i++) {
                    ExtendedNode tmp = (ExtendedNode) currentPartitionedParentModelNodes.get(i);
                    combinations = combinations * tmp.getExtendedStates().size();
                }
                if (currentPartitionedModelNodeFunctions == null || currentPartitionedModelNodeFunctions.size() != combinations) {
                    setNptReCalcRequired(true);
                } else {
                    for (int j = 0; j < combinations; j++) {
                        ExtendedNodeFunction enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get(j);
                        if (!enf.isFullySpecified()) {
                            setNptReCalcRequired(true);
                            break;
                        }
                    }
                }
            }
        }
        // The event carrying old and new mode fires only when the mode really changed, though the
        // checks above run even for an unchanged mode.
        if (oldMode != functionMode) {
        //fire a change event
            java.util.List arguements = new java.util.ArrayList();
            arguements.add(new Integer(oldMode));
            arguements.add(new Integer(functionMode));

            extendedNodeEventGenerator.fireNodeChanged(this, ExtendedNodeEvent.NPT_MODE_CHANGED, arguements);
        }
    }
    
    /**
     * Returns a header line naming the mode followed by one line per current function;
     * EDITABLE_NPT and -1 give just the header.
     */
    public List getNPTPopulationMethodAsString() {
        ExtendedNodeFunction enf;
        List returnStrings = new ArrayList();
        if (functionMode==-1) {
            returnStrings.add("NPT: uneditable");
        }
        if (functionMode==EDITABLE_NPT) {
            returnStrings.add("NPT: Manually defined");
        }
        if (functionMode==EDITABLE_NODE_FUNCTION) {
            returnStrings.add("NPT: Expression");
            if (getCurrentNodeFunction()!=null)
                returnStrings.add(getCurrentNodeFunction().toString());
        }
        if (functionMode==EDITABLE_PARENT_STATE_FUNCTIONS) {
            returnStrings.add("NPT: "+"Partioned Expression");
            for (int i = 0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                enf = (ExtendedNodeFunction) currentPartitionedModelNodeFunctions.get(i);
                returnStrings.add(enf.toString());
            }
        }

        return returnStrings;
    }
    
    public double getScaledTargetValue() throws ExtendedBNException {
            
        // Maps the target to the index of a state whose numerical value equals it exactly; the
        // last such state wins, and with no match the raw target is returned. For states valued
        // 10, 20 and 30, a target of 20 gives 1.0 and a target of 25 stays 25.0.
        double scaledTarget = targetValue;
        
        for (int i=0; i < extendedStates.size(); i++) {            
        
            ExtendedState extendedState = (ExtendedState) extendedStates.get(i);
            
            if (extendedState.getNumericalValue()==targetValue) {
                scaledTarget = i;
            }
        }

        return scaledTarget;
        
    }    

    public List getExtendedStates() {
        return extendedStates;
    }

    public String[] getExtendedStateShortNames() {
        // Names in list order, matching the core node's state order.
        String[] names = new String[extendedStates.size()];
        for (int i=0; i < extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState) extendedStates.get(i);
            names[i] = es.getName().getShortDescription();
        }
        return names;
    }

    /**
     * @param index clamped into the valid range
     * @return the state at the index, or null if there are no states
     */
    public ExtendedState getExtendedStateAtIndex(int index) {    
        // Out-of-range indices are clamped rather than rejected: -3 gives the first state and 7 on
        // a three-state node gives the third. With no states the clamp produces -1, which is why
        // the emptiness check comes before the get.
        if (index < 0) {
            index = 0;
        } else if (index >= extendedStates.size()) {
            index = extendedStates.size()-1;
        }

        if (extendedStates.size() == 0) {
            return null;
        } else {
            return (ExtendedState) extendedStates.get(index);
        }
    }
    
    public ExtendedState getExtendedStateWithName(String name) {
        // Case-sensitive match on the short description; the first match wins and null means
        // absent.
        if (extendedStates.size() == 0) {
            return null;
        }
        
        for (int i=0; i < extendedStates.size(); i++) {
            ExtendedState state = (ExtendedState) extendedStates.get(i);
            if (state.getName().getShortDescription().equals(name)) {
                return state;
            }
        }
        return null;
    }
        public ExtendedState getExtendedStateWithIgnoreCaseName(String name) {
        // Same as getExtendedStateWithName but ignoring case.
        if (extendedStates.size() == 0) {
            return null;
        }
        
        for (int i=0; i < extendedStates.size(); i++) {
            ExtendedState state = (ExtendedState) extendedStates.get(i);
            if (state.getName().getShortDescription().equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
    /**
     * 
     * @param id
     * @return
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException
     */
    public ExtendedState getExtendedState(int id) throws ExtendedStateNotFoundException {
        // Searches by state id, not position; ids and positions can differ after insertions,
        // removals or copied ids.
        for (int i=0; i<extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState)extendedStates.get(i);
            if (es.getId() == id) {
                return es;
            }
        }
        throw new ExtendedStateNotFoundException("The Extended state with ID " + id + " was not found in extendedStates List");
    }
    
    /**
     * The first occurence of an Extended State in the ExtendedNode that has a ShortDescription value that
     * matches the specified String (shortDesc) is returned.
     * @param shortDesc
     * @return 
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException
     */
    public ExtendedState getExtendedStateWithShortDesc(String shortDesc) throws ExtendedStateNotFoundException {
        // Case-insensitive like getExtendedStateWithIgnoreCaseName, but throws instead of
        // returning null.
        for (int i=0; i<extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState)extendedStates.get(i);
            if (es.getName().getShortDescription().equalsIgnoreCase(shortDesc)) {
                return es;
            }
        }
        throw new ExtendedStateNotFoundException("The Extended state with ID " + id + " was not found in extendedStates List");
    }
    
        
    /**
     * 
     * @param extendedState
     * @param autoAssignId
     */
    public void addExtendedState(ExtendedState extendedState, boolean autoAssignId) {
        // -1 means append at the end.
        addExtendedState(extendedState, autoAssignId, -1);
    }
    
    public void addExtendedState(ExtendedState extendedState, boolean autoAssignId, int position) {
        // An auto-assigned id is computed from the states already present, before this one is
        // inserted.
        if (autoAssignId) {
            extendedState.setId(getNextExtendedStateId());
        }
        if (position == -1) {
            extendedStates.add(extendedState);
        } else {
            extendedStates.add(position, extendedState);
        }
        // The node listens to each state so name changes reach its own listeners; the core node's
        // states are not touched here.
        extendedState.addExtendedStateListener(this);
        // Any change to the state list invalidates marginals received as an input node.
        setInputNodeReceivedMarginals(false);
    }

    public abstract ExtendedState createNewExtendedState(int stateId) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException;

    public abstract void configureDefaultExtendedStates() throws ExtendedStateException;
    
    /**
     * 
     * @param extendedStates
     * @param autoAssignIds
     */
    public void setExtendedStates(List extendedStates, boolean autoAssignIds) {
        // Starts from a new list and appends each given state in order through addExtendedState; a
        // null argument leaves the node with no states.
        this.extendedStates = new ArrayList();
        if (extendedStates != null) {
            for (int i=0; i<extendedStates.size(); i++) {
                ExtendedState state = (ExtendedState)extendedStates.get(i);
                addExtendedState(state, autoAssignIds);
                state.addExtendedStateListener(this);
            }
        }
    }

    /**
     * 
     * @param extendedStateId
     * @return the index of the removed state
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeMethodNotSupportedException
     */
    public int removeExtendedState(int extendedStateId) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
        // Removes the state with the given id from the list, shifts the core indices of later
        // states, then deletes the matching state from the core node and fires an event carrying
        // the removed position.
        boolean removed = false;
        ExtendedState removedState = null;
        int i = -1;
        for (i=0; i<extendedStates.size(); i++) {
            removedState = (ExtendedState)extendedStates.get(i);
            if (removedState.getId() == extendedStateId) {
                extendedStates.remove(i);
                removedState.removeExtendedStateListener(this);
                removed = true;
                break;
            }
        }
        if (!removed) {
            throw new ExtendedStateNotFoundException("The Extended state with Id " + extendedStateId + " was not found in extendedStates List");
        }
        // States after the removed one move up a slot, so their connStateIndex drops by one to
        // stay aligned with the core node; removing position 1 of four states turns core indices 2
        // and 3 into 1 and 2.
        for (int j=i; j<extendedStates.size(); j++) {
            ExtendedState extendedState = (ExtendedState)extendedStates.get(j);
            extendedState.setConnStateIndex(extendedState.getConnStateIndex() - 1);
        }
        if (connBn == null) {
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        }
        try {
            // The removed state's own index was not shifted and still names the slot to delete in
            // connBn.
            int connectedStateIndex = removedState.getConnStateIndex();
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            connBn.removeState(node, connectedStateIndex);
        } catch (CoreBNNodeNotFoundException e) {
            throw new ExtendedBNException(e);
        } catch (CoreBNException e) {
            throw new ExtendedBNException(e);
        }

        extendedNodeEventGenerator.fireExtendedStateRemoved(this, i);
        setInputNodeReceivedMarginals(false);
        // The returned value is the list position the state occupied, not its id.
        return i;
    }
    
    /**
     * 
     * @param stateId
     * @param propagate
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void enterHardEvidence(int stateId, boolean propagate) throws ExtendedBNException {


        // Fetch the currently corresponding Extended State.
        ExtendedState es = getExtendedState(stateId);
        // Evidence is addressed by the state's core index, so an id unknown to the node throws
        // before connBn is touched.
        int connStateIndex = es.getConnStateIndex();
        if (connBn == null)
        {
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        }
        try {
            // A plain CoreBNException is only printed, while inconsistent evidence is reported to
            // listeners together with the current marginals.
            connBn.enterStrongEvidence(connNodeId, connStateIndex, false);
        }
        catch (CoreBNException cbne) {
            cbne.printStackTrace(Environment.err());
        }
        catch (CoreBNInconsistentEvidenceException e) {
            String errorText = getName() + " cannot except strong evidence on " + es.getName() + ";  Already a Zero State.\n"
            + "The states of this node are: \n";
                DataSet ds = getMarginals();
                List dp = ds.getDataPoints();
                for (int i=0; i<dp.size(); i++) {
                    DataPoint dataPoint = (DataPoint)dp.get(i);
                    errorText+=dataPoint.getLabel() + ":\t" + dataPoint.getValue();
                }
            extendedNodeEventGenerator.fireExtendedNodeInconsistentEvidenceEntered(this, errorText);
        }
    }

    public void enterDistributionOfEvidence(DataSet distribution, boolean propagate) throws ExtendedBNException {
        // Shorthand with no separate data set to show.
        enterDistributionOfEvidence(distribution, propagate, null);
    }
    
    /**
     * Enters the distribution as soft evidence on this node.
     * @param distribution
     * @param propagate
     * @param datasetToShow
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void enterDistributionOfEvidence(DataSet distribution, boolean propagate, DataSet datasetToShow) throws ExtendedBNException {
        
        // Builds a vector in core-state order: each data point names a state id through
        // getConnObjectId, and its value goes to that state's core index, while states without a
        // point stay 0. Points for ids 5 and 7 at core indices 0 and 2 on a three-state node give
        // [p5, 0, p7].
        List evidence = distribution.getDataPoints();
        double[] dist = new double[getExtendedStates().size()];
        for (int i=0; i < dist.length; i++) {
            dist[i] = 0.0;
        }
        for (int i=0; i < evidence.size(); i++) {
            DataPoint dp = (DataPoint)evidence.get(i);
            ExtendedState es = getExtendedState(dp.getConnObjectId());
            dist[es.getConnStateIndex()] = dp.getValue();
        }
        
        if (connBn == null)
            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
        
        try {
            // A CoreBNException is reported to listeners as a clash with zero-probability states,
            // listing the current marginals; any other failure is wrapped and thrown.
            connBn.enterSoftEvidence(getConnNodeId(), dist, false);
        }
        catch (CoreBNException cbne) {
            String errorText = getName() + " cannot except distributed evidence" +
                " as one or more states are Zero.\nThe states of this node are: \n" ;
            DataSet ds = getMarginals();
            List dp = ds.getDataPoints();
            for (int i=0; i<dp.size(); i++) {
                DataPoint dataPoint = (DataPoint)dp.get(i);
                errorText+="\n" + dataPoint.getLabel() + ":\t" + dataPoint.getValue();
            }
            extendedNodeEventGenerator.fireExtendedNodeInconsistentEvidenceEntered(this, errorText);
        }
        catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }
    
    
    /**
     * 
     * @return the marginals, or null if NPT generation failed
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public DataSet getMarginals() throws ExtendedBNException {
        
        
        //returned if conditions prevent NPT generation
        if (nptGenerationFailed ) {
            return null;
        }
        
        // Compiles connBn on demand, then pairs the core marginals with states by position; each
        // data point carries the state's short description, probability and id.
        DataSet dataset = new DataSet();
        
        try {
            float[] margs = new float[extendedStates.size()];

            if (connBn == null)
                extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
            if (!connBn.isCompiled())
                connBn.compile();
            margs = connBn.getMarginals(connNodeId);

            
            dataset.setName(new NameDescription(name.getShortDescription(), name.getLongDescription()));
            dataset.setConnObjectId(getId());
            
            // NB for now, it is a precondition that the number of extended states exactly
            // corresponds to the number of extended states in the concrete node
            for (int i=0; i< extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState)extendedStates.get(i);
                DataPoint dp = createDataPointFromExtendedState(es, margs[i]);
                dataset.addDataPoint(dp);
            }
            
        } catch (CoreBNException cbne) {
            String errorText = "Normalisation error on " + getName() + "; All states are set to zero.";
            extendedNodeEventGenerator.fireExtendedNodeInconsistentEvidenceEntered(this, errorText);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        return dataset;
    }
    
    public String toString() {
        // Uses the short description, so name must be set before the node is printed.
        return name.getShortDescription();
    }
    

    
    public void replicateNodeStates(ExtendedNode states2copyNode) throws ExtendedBNException {
        
        // Copies another node's states: each source state becomes an IntervalDataPoint with its
        // label, numerical value and range, the subclass rebuilds this node's states from that
        // data set, and the source ids are then copied across by position. The id copy relies on
        // createExtendedStates leaving as many states as points were given.
        List states = states2copyNode.getExtendedStates();
        DataSet ds = new DataSet();
        DataPoint dp;
        NameDescription nd;
        Range r;
        ExtendedState exs;   
        for (int j=0; j < states.size(); j++){
            exs=(ExtendedState)states.get(j);
            r=exs.getRange();
            nd=exs.getName();
            IntervalDataPoint idp;
            dp=idp=new IntervalDataPoint();
            if (nd!=null)
                dp.setLabel(nd.getShortDescription()); //string labels
            dp.setValue(exs.getNumericalValue());//can show extra information

            if (r!=null){
                idp.setIntervalLowerBound(r.getLowerBound());
                idp.setIntervalUpperBound(r.getUpperBound());
            }
            ds.addDataPoint(dp);
        }
        createExtendedStates(ds);
        for (int i=0; i < extendedStates.size(); i++){
            ExtendedState estate=(ExtendedState)extendedStates.get(i);
            estate.setId((((ExtendedState)states.get(i)).getId()));
        }
        setInputNodeReceivedMarginals(false);
    }
    
    /**
     * 
     * @param es
     * @param value
     * @return
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value) throws ExtendedBNException, ExtendedBNException {
        // Subclasses may override to build richer points; the base point's third argument is the
        // state id, which enterDistributionOfEvidence and mode later resolve through
        // getConnObjectId.
        return new DataPoint(es.getName().getShortDescription(), value, es.getId());
    }

    /**
     * Will fire immediately
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void fireMarginalsChangedEvent() throws ExtendedBNException {
        
        // Only notifies listeners; nothing is recomputed here.
        extendedNodeEventGenerator.fireExtendedNodeMarginalsChanged(this);
        
    }

    /**
     * 
     * @param ownerBN owner of this ExtendedNode
     * @throws ExtendedBNException
     */
    public void setupActionForMarginalsChangedEvent(int noOfPassesAllowed, boolean forceSetOfNPT, boolean savePrior, boolean changeStatesOnInputNodeIfRequired, boolean forceExpressionVChange, ExtendedBN ownerBN) throws ExtendedBNException {
        // Configures how this node reacts to later marginal-change events from a node it listens
        // to: how many events to act on, whether to overwrite the table, whether to rebuild
        // states, whether only expression variables change, and which network to use for lookups.
        // It must run before those events arrive, since state rebuilding needs
        // ebnForMessagePassEvent.
        forceExpressionVariablesChange = forceExpressionVChange;
        actOnMarginalsChangedEvent = noOfPassesAllowed;
        forceMarginalChangedEventAsNewNPT = forceSetOfNPT;
        this.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
        ebnForMessagePassEvent = ownerBN;
        if (savePrior) {
            savePrior();
        }
    }
    
    /**
     * 
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void savePrior() throws ExtendedBNException {
        try {
            // Pushes a clone of the current marginals; if getMarginals returns null because NPT
            // generation failed, the failure is rethrown as ExtendedBNException.
            DataSet ds = (DataSet) getMarginals().clone();
            if (savedPriors == null) {
                savedPriors = new DataSetGrouping();
            }
            savedPriors.addDataSet(ds);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        
    }

    public int revert2savedPrior(int savedIndex) throws ExtendedBNException {
        // Returns -1 when nothing was saved or the list is empty. A request past the end is
        // clamped to the last snapshot and keeps every entry; a request in range first drops all
        // later snapshots. With snapshots 0 to 3, asking for 5 restores 3 and keeps four entries,
        // while asking for 1 restores 1 and keeps two.
        try {
            if (savedPriors == null) {
                return -1;
            }
            
            List priorsList = savedPriors.getDataSets();
            
            int maxIndex = priorsList.size()-1;
            
            int requestedIndex;

            if (maxIndex < savedIndex) {
                requestedIndex = maxIndex;
            } else {
                requestedIndex = savedIndex;
                
                removeAllFurtherSavedPriors(requestedIndex+1);
                
            }
            if (requestedIndex != -1) {
                
                if (connBn == null)
                    extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
                
                DataSet prior = (DataSet) priorsList.get(requestedIndex);
                
                // The snapshot is written into the table as its values, not entered as evidence.
                connBn.touchTable(connNodeId, prior.getAsDoubles(), false);
            }
            return requestedIndex;
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        
    }
    public int getLastSavedPriorIndex() {
        // -1 both when nothing is saved and when the list is empty.
        if (savedPriors == null) {
            return -1;
        }
        List priorsList = savedPriors.getDataSets();
        return priorsList.size()-1;
        
    }
    
    public void removeAllFurtherSavedPriors(int removeAllFromThisIndex) throws ExtendedBNException {
        // Removes from the end down to the given index; if that empties the list, a fresh snapshot
        // of the current marginals is saved so the list is not left empty. The local list shadows
        // the field and refers to the grouping's data sets.
        if (savedPriors != null) {
            List savedPriors = this.savedPriors.getDataSets();
            for (int i=savedPriors.size()-1; i >= removeAllFromThisIndex; i--) {
                savedPriors.remove(i);
            }
            if (savedPriors.size() == 0) {
                savePrior();
            }
        }
    }
    /**
     * 
     * @param enl
     */
    public void addExtendedNodeListener(ExtendedNodeListener enl) {
        
        extendedNodeEventGenerator.addExtendedNodeListener(enl);
        
    }

    /**
     * Empty callback; the node only reacts to marginal changes and to its states' name changes.
     */
    public void extendedNodeNameDescriptionChanged(ExtendedNodeEvent ene) {}
    /**
     * 
     * @param enl
     */
    public void removeExtendedNodeListener(ExtendedNodeListener enl) {
        
        extendedNodeEventGenerator.removeExtendedNodeListener(enl);
        
    }
    
    protected int getNextExtendedStateId() {
        // Computed from the states already present, so it must run before a new state is added.
        return Identifier.getNextAvailableId(extendedStates);
    }

    /**
     * The following listener callbacks are empty on purpose for this class, satisfying the
     * interface.
     */
    public void extendedNodeInconsistentEvidenceEntered(ExtendedNodeEvent oldEvent) {}

    public void extendedNodeConnBNNotFound(ExtendedNodeEvent oldEvent) {}

    public void extendedStateAdded(ExtendedNodeEvent oldEvent) {}

    public void extendedStateRemoved(ExtendedNodeEvent oldEvent, int indexOfStateRemoved) {}

    public void extendedNodeParentCountReached(ExtendedNodeEvent ene) {}

    public void extendedNodeStateNameChanged(ExtendedNodeEvent ene, ExtendedState es) {}

    public void extendedNodeAttributeChanged(ExtendedNodeEvent ene, int attribute) {}

    public void extendedNodeConnNodeIdChanged(ExtendedNodeEvent ene) {}

    public void extendedNodeVisibleAttributeChanged(ExtendedNodeEvent ene, boolean visible) {}

    public void extendedNodeStatesReplaced(ExtendedNodeEvent ene) {}

    public void extendedNodeMarginalsChanged(ExtendedNodeEvent ene, boolean useMarginalDataSetForStateReplication) {
        // Reacts to new marginals from a node this one listens to, as set up by
        // setupActionForMarginalsChangedEvent. In variable-only mode the marginals just update
        // expression variables; otherwise states may be rebuilt, the marginals become the table or
        // soft evidence, and the remaining event count is reduced. Any exception is printed and
        // swallowed, so the sender never sees a failure.
        try {
            
            // Works on a clone of the event's marginals, which is also kept later as
            // inputNodeRecivedMarginalsAsEvidenceDS.
            DataSet newMarginals = (DataSet) ene.getChangedMarginals().clone();
            
            // In this branch the event count is not reduced and the received-marginals flags keep
            // their values.
            if (forceExpressionVariablesChange) {
                extendedNodeVariableNeedsUpdating(newMarginals);
            } else {
            
                    if (changeStatesOnInputNodeIfRequired) {
                        // handle NPTs that have been generated without dynamic discretisation since the child nodes state changes
        
                        if (useMarginalDataSetForStateReplication) {
                            createExtendedStates(newMarginals);
                        } else {
                            ExtendedNode outputnode = (ExtendedNode) ene.getSource();
                            replicateNodeStates(outputnode);
                        }
                        // regenerate NPTs as the states have changed
                        ExtendedNode outputnode = (ExtendedNode) ene.getSource();
        
                        // Child NPTs are regenerated because this parent's states changed;
                        // dynamically discretisable ContinuousEN children are skipped.
                        List childrenNodes = ebnForMessagePassEvent.getChildNodes(this);
                        for (int i = 0; i < childrenNodes.size(); i++) {
                            ExtendedNode child = (ExtendedNode) childrenNodes.get(i);
                            boolean recalculateNPT = true;
                            if (child instanceof ContinuousEN) {
                                ContinuousEN continous_en = (ContinuousEN) child;
                                if (continous_en.isDynamicallyDiscretisable()) {
                                    // dynamically discrete - don't recalc as will be resolved elsewhere
                                    recalculateNPT = false;
                                }
                            }
        
                            // Unless one of the inputs is a discrete state node
        
                            List parentInputNodes = ebnForMessagePassEvent.getInputNodes();
                            boolean inputNodeDetected = false;
                            // For a LabelledEN child, a ContinuousEN parent that is an input node
                            // of the network forces regeneration, and otherwise any
                            // non-ContinuousEN parent prevents it. Parents [Labelled A, input
                            // Continuous B] regenerate; [Labelled A, non-input Continuous C] do
                            // not.
                            if (child instanceof LabelledEN) { //this is important to determine whether we have some sort of "input state node"
                                List parentNodes = ebnForMessagePassEvent.getParentNodes(child);
                                for (int j = 0; j < parentNodes.size(); j++) {
                                    ExtendedNode parentNode = (ExtendedNode) parentNodes.get(j);
                                    if (parentNode instanceof ContinuousEN) {
                                        for (int k = 0; k < parentInputNodes.size(); k++) {
                                            ExtendedNode parentInputNode = (ExtendedNode) parentInputNodes.get(k);
                                            if (parentNode == parentInputNode) {
                                                recalculateNPT = true;
                                                inputNodeDetected = true;
                                                break;
                                            }
                                        }
                                    } else if (!inputNodeDetected) {
                                        recalculateNPT = false;
                                    }
        
                                }
                            }
        
                            if (recalculateNPT) {
                                ebnForMessagePassEvent.regenerateNPT(child);
                            }
                        }
        
                    }
                    
        
                    // Records that marginals arrived and keeps them for later readers.
                    inputNodeRecivedMarginalsAsEvidence = true;
                    inputNodeRecivedMarginalsAsEvidenceDS = newMarginals;
                    
                    // Overwrites this node's table with the received probabilities.
                    if (forceMarginalChangedEventAsNewNPT) {
                        if (connBn == null)
                            extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
                        connBn.touchTable(connNodeId, newMarginals.getAsDoubles(), false);
                    } else {
                        // Otherwise enters the received values as soft evidence, pairing them with
                        // this node's current marginals by position; states whose current
                        // probability is exactly 0 get 0. Current [0, 0.4, 0.6] and received [0.2,
                        // 0.3, 0.5] give [0, 0.3, 0.5].
                        List myMaginalsDPs = getMarginals().getDataPoints();
                        List newMarginalsDPs = newMarginals.getDataPoints();
                        
                        DataSet softEvidence = new DataSet();
                        for (int k=0; k < newMarginalsDPs.size(); k++) {
                            DataPoint myVal = (DataPoint) myMaginalsDPs.get(k);
                            DataPoint newVal = (DataPoint) newMarginalsDPs.get(k);
                            double d;
                            if (myVal.getValue() == 0) {
                                d = 0;
                            } else {
                                d = newVal.getValue();
                            }
                            // Cloning this node's own point keeps the state id that
                            // enterDistributionOfEvidence maps back to a core index.
                            DataPoint theValToAdd = (DataPoint) myVal.clone();
                            theValToAdd.setValue(d);
                            softEvidence.addDataPoint(theValToAdd);
                        }
                        enterDistributionOfEvidence(softEvidence, false);
                    }
                // A count of -1 acts on every event; otherwise each handled event uses one pass,
                // and when none remain the node unregisters from the sender and drops its
                // message-passing context. A count of 2 handles two events and detaches on the
                // second; a count that starts at 0 becomes -1 after one event and then acts on
                // every later one.
                if (actOnMarginalsChangedEvent != ACTION_MARGINALS_CHANGED_EVENT_ALWAYS) {
                    actOnMarginalsChangedEvent-- ;
                    if (actOnMarginalsChangedEvent==ACTION_MARGINALS_CHANGED_EVENT_NEVER)
                    {
                        //no more actions, remove
                        ExtendedNode marginalsChangedNode = (ExtendedNode) ene.getSource();
                        marginalsChangedNode.removeExtendedNodeListener(this);
                        messagePassingParameters.clear();
                        ebnForMessagePassEvent = null;
                    }
                }

                // Set in every case outside variable-only mode.
                setInputNodeReceivedMarginals(true);
            }    
                         
        } catch (Exception e) {            
            e.printStackTrace(Environment.err());
        }
        
    }

    public void updateNodeVariableWithDataSetAndLink(ConstantMessagePassingLink mpLink, DataSet ds, ExtendedBN parentBN, ExtendedBN childBN, ExtendedNode parentNode) throws MinervaVariableException, ExtendedBNException, MinervaIndexException, MinervaRangeException {
        Variable v = null;
        // Sets the expression variable named by the link from the sender's marginals in ds; a
        // missing variable, or a lookup that throws, ends the call quietly.
        try {
            v = getExpressionVariables().getVariable(mpLink.getChildNodeExpressVariableName());
            if (v == null) {
                return;
            }
        } catch (MinervaVariableException e) {
            e.printStackTrace(Environment.err());
            return;
        }

        // A state link copies the probability of one chosen parent state, found by its id in ds;
        // IntegerIntervalEN nodes truncate it to int, so 0.4 becomes 0.
        if (mpLink instanceof ConstantStateMessagePassingLink) {
            ConstantStateMessagePassingLink mpl = (ConstantStateMessagePassingLink) mpLink;
            ExtendedState state = parentNode.getExtendedState(mpl.getParentNodeStateId());
            DataPoint dp = ds.getDataPointWithConnObjectID(state.getId());
            double value = dp.getValue();
            if (this instanceof IntegerIntervalEN) {
                v.setValue((int)value);
                expressionVariables.updateVariable(v, v.getName(), (int)value);
            } else {
                v.setValue(value);
                expressionVariables.updateVariable(v, v.getName(), value);
            }
        } else if (mpLink instanceof ConstantSummaryMessagePassingLink) {
            // A summary link reduces the distribution to one statistic: each point becomes a range
            // (its interval, or a single value for an absolute point, with infinities scaled by
            // MathsHelper), plus its midpoint and its probability.
            ConstantSummaryMessagePassingLink mpl = (ConstantSummaryMessagePassingLink) mpLink;
            NumericalEN nen = (NumericalEN) parentNode;
            double[] xVals = new double[ds.getDataPoints().size()]; // mid points
            double[] pXs = new double[ds.getDataPoints().size()]; // probabilities
            Range[] xIntervals = new Range[ds.getDataPoints().size()]; // intervals
            
            for (int cexi = 0; cexi < ds.getDataPoints().size(); cexi++) {
                Range r = new Range();
                DataPoint dp = (DataPoint) ds.getDataPoints().get(cexi);
                if (dp instanceof IntervalDataPoint) {
                    IntervalDataPoint idp = (IntervalDataPoint) dp;
                    r = new Range(idp.getIntervalLowerBound(), idp.getIntervalUpperBound());
                    r = MathsHelper.scaleInfinities(r);
                } else if (dp instanceof AbsoluteDataPoint) {
                    AbsoluteDataPoint adp = (AbsoluteDataPoint) dp;
                    r = new Range(adp.getAbsoluteValue(), adp.getAbsoluteValue());
                    r = MathsHelper.scaleInfinities(r);
                }

                xIntervals[cexi] = r;
                double dbl = dp.getValue();
                xVals[cexi] = r.midPoint();
                pXs[cexi] = dbl;
        
        
            }
            
            // Mean uses the midpoints weighted by probability, median and the lower and upper
            // percentiles use 50, 25 and 75 over the ranges, and variance and standard deviation
            // are computed from ds directly; an unmatched statistic leaves 0.
            double value = 0;
            if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.MEAN) {
                value = MathsHelper.mean(pXs, xVals);
            } else if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.MEDIAN) {
                value = MathsHelper.percentile(50.0, pXs,xIntervals);

            } else if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.VARIANCE) {
                value = MathsHelper.variance(ds);
            } else if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.STANDARD_DEVIATION) {
                value = Math.sqrt(MathsHelper.variance(ds));
            } else if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.LOWER_PERCENTILE) {
                value = MathsHelper.percentile(25.0, pXs,xIntervals);

            } else if (mpl.getSummaryStatistic() == MathsHelper.SummaryStatistic.UPPER_PERCENTILE) {
                value = MathsHelper.percentile(75.0, pXs,xIntervals);

            }            
            
            // IntegerIntervalEN nodes round to the nearest whole number, so 2.6 becomes 3; other
            // nodes keep the exact value.
            if (this instanceof IntegerIntervalEN) {
                value = Math.round(value);
                v.setValue((int)value);
                expressionVariables.updateVariable(v, v.getName(), (int)value);
            } else {
                v.setValue(value);
                expressionVariables.updateVariable(v, v.getName(), value);
            }
        }



    }

    /**
     * Updates the expression variables from the message passing links, using
     * the given data set.
     * @param ds
     */
    public void extendedNodeVariableNeedsUpdating(DataSet ds) {
        // Acts only in variable-only mode. Each stored entry whose original link is a
        // ConstantMessagePassingLink updates one variable from ds, and other link kinds are
        // skipped. A missing parent state ends the loop silently, and the other listed failures
        // are printed and also end it.
        if (forceExpressionVariablesChange) {
            //go through each input node influencing this var and get new value based on link info held in
            try {
	            for (int i = 0; i < messagePassingParameters.size(); i++) {
                   MessagePassingParameters parameters=
                           (MessagePassingParameters)(messagePassingParameters.get(i));
	                if (parameters.getOriginalMessagePassingLink() instanceof ConstantMessagePassingLink) {
	                    ConstantMessagePassingLink cmpl = (ConstantMessagePassingLink) parameters.getOriginalMessagePassingLink();
	                    updateNodeVariableWithDataSetAndLink(cmpl, ds, parameters.getParentBN(), parameters.getChildBN(), parameters.getParentNode());
	                }
	            }
            } catch (ExtendedStateNotFoundException e) {
                // deliberately ignored
            } catch (ExtendedBNException e) {
                e.printStackTrace(Environment.err());
            } catch (MinervaVariableException e) {
                e.printStackTrace(Environment.err());
            } catch (MinervaIndexException e) {
                e.printStackTrace(Environment.err());
            } catch (MinervaRangeException e) {
                e.printStackTrace(Environment.err());
            }

        }

    }

    public void extendedNodeVariableAdded(ExtendedNodeEvent ene, Variable addedVarible) {}

    public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVarible) {}

    public void nodeChanged(ExtendedNodeEvent ene) {}

    public List mode() throws ExtendedBNException {
        
        // Returns every state whose probability MathsHelper.eq treats as equal to the highest
        // within DELTA, so near ties all count; with [0.498, 0.500, 0.002] the first two differ by
        // 0.002, under 0.005. Starting from 0 means all-zero marginals make every state a mode.
        double highest = 0;
        List modes = new ArrayList();
        
        List probDataPoints = getMarginals().getDataPoints();
        for (Iterator probIterator = probDataPoints.iterator(); probIterator.hasNext();) {
            DataPoint dp = (DataPoint) probIterator.next();
            if (dp.getValue() > highest) {
                highest = dp.getValue();
            }
        }
        for (Iterator modeIterator = probDataPoints.iterator(); modeIterator.hasNext();) {
            DataPoint dp = (DataPoint) modeIterator.next();
            if (MathsHelper.eq(dp.getValue(), highest, DELTA)) {
                modes.add(getExtendedState(dp.getConnObjectId()));
            }
        }

        return modes;
    }

    public ExtendedState getHardEvidence() throws ExtendedBNException {
        // Treats the first state whose marginal is at least 1 as the observed one, pairing points
        // and states by position; null when none reaches 1 or marginals are unavailable.
        ExtendedState returnValue = null;

        DataSet ds = getMarginals();
        if (ds != null) {
            List probDataPoints = ds.getDataPoints();

            for (int i = 0; i < probDataPoints.size(); i++) {
                DataPoint dp = (DataPoint) probDataPoints.get(i);
                if (dp.getValue() >= 1) {
                    returnValue = (ExtendedState) this.getExtendedStates().get(i);
                    return returnValue;
                }
            }
            return returnValue;
        } else {
            return returnValue;
        }
    }
    
    public int getNodeType() {
    	// Tests run in this order, and any type not matched falls through to LABELLED_E_N.
    	if (this instanceof DiscreteRealEN) {
            return DISCRETE_REAL_E_N;
        } else if (this instanceof RankedEN) {
            return RANKED_E_N;
        } else if (this instanceof ContinuousIntervalEN) {
            return CONTINUOUS_INTERVAL_E_N;
        } else if (this instanceof IntegerIntervalEN) {
            return INTEGER_INTERVAL_E_N;
        } else {
            return LABELLED_E_N;
        }
    }
    
    public float[] getRowMajorNPT() throws ExtendedBNException {
        // Flat table as connBn returns it for display; a missing network or node is wrapped as
        // ExtendedBNException.
        try {
            if (connBn == null){
                extendedNodeEventGenerator.fireExtendedNodeConnBNNotFound(this);
            }
            return connBn.getNPTforDisplay(connNodeId);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }
    public float[][] getNPT() throws ExtendedBNException {
        // Reshapes the flat table into [state][parent combination], reading one full run of states
        // per combination; three states and six values give two columns, npt[0..2][0] from values
        // 0 to 2 and npt[0..2][1] from values 3 to 5.
        float[] rowmajornpt = getRowMajorNPT();
        int noOfStates = getExtendedStates().size();
        // Integer division, so the flat length is expected to be a whole multiple of the state
        // count.
        int noOfParentStateCombos = rowmajornpt.length / noOfStates;
        float[][] npt = new float[noOfStates][noOfParentStateCombos];
        int constantCounter = 0;

        for (int i = 0; i < noOfParentStateCombos; i++) {
            for (int j = 0; j < noOfStates; j++) {
                npt[j][i] = rowmajornpt[constantCounter++];
            }
        }
        return npt;
    }
    
    public List getSuitableMessagePassingNodes(List targetNodes) {
        // A target qualifies purely by having as many states as this node; names and ranges are
        // not compared.
        List suitableNodes = new ArrayList();
        for (int i = 0; i < targetNodes.size(); i++) {
            ExtendedNode enode = (ExtendedNode) targetNodes.get(i);
            if (enode.getExtendedStates().size() == this.extendedStates.size()) {
                suitableNodes.add(enode);
            }
        }
        return suitableNodes;
    }
    
    /**
     * 
     * @param npt
     * @param orderOfParents
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void setNPT(double[][] npt, List orderOfParents, boolean imitateNewEvidence) throws ExtendedBNException {
        // Parents are converted to their core nodes in the given order before the table goes to
        // connBn; the received-marginals flag is then reset because the table changed.
        try {                        
            CoreBNNodeList parents = getCoreBNNodeEquivalents(orderOfParents);
            connBn.setNPT(connNodeId, npt, parents, imitateNewEvidence);
            setInputNodeReceivedMarginals(false);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }
    
    public void setNPT(double[] npt) throws ExtendedBNException {
        // Treats the array as the table of a parentless node, wrapped as a single row with no
        // parents; the mode is assigned directly, so no mode event fires, unlike the two-argument
        // variant.
        functionMode = EDITABLE_NPT;
        List parents = new ArrayList();
        double[][] twoDimNPT = new double[1][];
        twoDimNPT[0] = npt;
        setNPT(twoDimNPT, parents, false);
    }

    public void setNPT(double[][] npt, List orderedParents) throws ExtendedBNException {
        // Switches to EDITABLE_NPT through setFunctionMode, so listeners hear of a mode change
        // before the table is set.
        setFunctionMode(EDITABLE_NPT);
        setNPT(npt, orderedParents, false);

    }

    public void setNPTForSingleModelParentNode(double[][] partialNPT, ExtendedNode modelParentNode, boolean imitateNewEvidence) throws ExtendedBNException {
        // Replaces only the part of the table belonging to one model parent, keyed by that
        // parent's connNodeId.
        try {
            connBn.setNPTForSingleModelParentNode(partialNPT, connNodeId, modelParentNode.getConnNodeId(), imitateNewEvidence);
            setInputNodeReceivedMarginals(false);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }


    public Range getTargetValueRange(boolean scaleInfinities) throws ExtendedBNException {
        Range returnRange;
        try {
                    
            // Spans the numerical values of the first and last states in list order; with no
            // states the lookup fails and is rethrown wrapped.
            ExtendedState firstState = (ExtendedState) extendedStates.get(0);
            ExtendedState lastState =  (ExtendedState) extendedStates.get(extendedStates.size()-1);
            
            double start = firstState.getNumericalValue();
            double end = lastState.getNumericalValue();
            
            returnRange = new Range(start, end);
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
        return returnRange;
    }
   
    public String getTargetValueRangeAsString() throws ExtendedBNException {
        // Describes valid state indices rather than values: one state gives "0", two give "0 or
        // 1", and five give "0 - 4", each followed by " (State Index)".
        int start = 0;
        int end = extendedStates.size()-1;
        String rangeString;
                
        if (end == 0) {
            rangeString = "0";
        } else if (end == 1) {
            rangeString = "0"+" or "+"1";
        } else {
            rangeString =  start + " - " + end;
        }
        return rangeString +" (State Index)";
    }

    public String getTargetValueAsString() {
        // Empty unless a target is present; the value is shown truncated to int.
        String target = "";
        if (targetValuePresent) {
            target = String.valueOf((int)targetValue);
        }
        return target;
    }

    public void setTargetValueFromString(String text) {
                
        // Stores the floor of the parsed number, so "2.7" becomes 2.0 and "-0.5" becomes -1.0;
        // unparsable text resets the target to 0 and marks it absent. No attribute event fires
        // here, unlike setTargetValuePresent.
        try {
            double value = Double.parseDouble(text);
            targetValue = Math.floor(value);
            targetValuePresent = true;
        } catch (NumberFormatException e) {
            setTargetValue(0.0);
            targetValuePresent = false;
        }
    }

    /**
     * @return the targetValuePresent
     */
    public boolean isTargetValuePresent() {
        return targetValuePresent;
    }

    /**
     * @param targetValuePresent the targetValuePresent to set
     */
    public void setTargetValuePresent(boolean targetValuePresent) {
        // Listeners get attribute event 2.
        this.targetValuePresent = targetValuePresent;
        extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 2);
    }

    public void extendedStateNameDescriptionChanged(ExtendedStateEvent ene) {
        // Forwards a state's name change to this node's listeners with that state.
        extendedNodeEventGenerator.fireExtendedNodeStateNameChanged(this, (ExtendedState) ene.getSource());
    }
    /**
     * @return the currentPartitionedModelNodeFunctions
     */
    public List getCurrentPartitionedModelNodeFunctions() {
        return currentPartitionedModelNodeFunctions;
    }

    /**
     * @param currentPartitionedModelNodeFunctions the currentPartitionedModelNodeFunctions to set
     */
    public void setCurrentPartitionedModelNodeFunctions(List currentPartitionedModelNodeFunctions) {
        this.currentPartitionedModelNodeFunctions = currentPartitionedModelNodeFunctions;
    }

    /**
     * @return the currentPartitionedParentModelNodes
     */
    public List getCurrentPartitionedParentModelNodes() {
        return currentPartitionedParentModelNodes;
    }

    public int getNumberOfStateCombsForModelNodes(int type) {
        List modelNodes;
        // type 1 selects the current partitioning parents, any other value the default ones. The
        // result is 0 with no parents, otherwise the product of their state counts, so 2 and 3
        // states give 6.
        if(type == 1) {
            modelNodes = currentPartitionedParentModelNodes;
        } else {
            modelNodes = defaultPartitionedParentModelNodes;
        }
        if (modelNodes.size() < 1) {
            return 0;
        }
        
        int numCombinations=1;

        for (int i=0; i < modelNodes.size(); i++) {
            ExtendedNode node = (ExtendedNode)modelNodes.get(i);
            numCombinations =numCombinations*(node.getExtendedStates().size());
        }
        return numCombinations;
    }
    public void cropFunctions() {
        // Trims surplus partitioned functions down to the number of parent state combinations,
        // leaving shorter lists as they are; with no partitioning parents the required count is 0
        // and every function is dropped. subList returns a view backed by the old list.
        int numFunctions = currentPartitionedModelNodeFunctions.size();
        int numFunctionsNeeded = getNumberOfStateCombsForModelNodes(1);
        if (numFunctionsNeeded < numFunctions) {
            currentPartitionedModelNodeFunctions = currentPartitionedModelNodeFunctions.subList(0, numFunctionsNeeded);
        }
        numFunctions = defaultPartitionedModelNodeFunctions.size();
        numFunctionsNeeded = getNumberOfStateCombsForModelNodes(0);
        if (numFunctionsNeeded < numFunctions) {
            defaultPartitionedModelNodeFunctions = defaultPartitionedModelNodeFunctions.subList(0, numFunctionsNeeded);
        }
    }

    /**
     * @param currentPartitionedParentModelNodes the currentPartitionedParentModelNodes to set
     */
    public void setCurrentPartitionedParentModelNodes(List currentPartitionedParentModelNodes) {
        this.currentPartitionedParentModelNodes = currentPartitionedParentModelNodes;
    }

    /**
     * @return the defaultPartitionedModelNodeFunctions
     */
    public List getDefaultPartitionedModelNodeFunctions() {
        return defaultPartitionedModelNodeFunctions;
    }

    /**
     * @param defaultPartitionedModelNodeFunctions the defaultPartitionedModelNodeFunctions to set
     */
    public void setDefaultPartitionedModelNodeFunctions(List defaultPartitionedModelNodeFunctions) {
        this.defaultPartitionedModelNodeFunctions = defaultPartitionedModelNodeFunctions;
    }

    /**
     * @return the defaultPartitionedParentModelNodes
     */
    public List getDefaultPartitionedParentModelNodes() {
        return defaultPartitionedParentModelNodes;
    }

    /**
     * @param defaultPartitionedParentModelNodes the defaultPartitionedParentModelNodes to set
     */
    public void setDefaultPartitionedParentModelNodes(List defaultPartitionedParentModelNodes) {
        this.defaultPartitionedParentModelNodes = defaultPartitionedParentModelNodes;
    }
    
    public boolean containsOnlyStatisticalFunctions() {
        
        // Arithmetic and Comparative count as non-statistical and any other name as statistical;
        // EDITABLE_NPT gives false, and a partitioned mode with no functions gives true. In
        // single-expression mode currentNodeFunction must be set.
        if (functionMode == EDITABLE_NODE_FUNCTION)  {
            if (currentNodeFunction.getName().equals(Arithmetic.displayName)
                    || currentNodeFunction.getName().equals(Comparative.displayName)
                    ) {
                return false;
            } else {
                return true;
            }
        } else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                if (enf.getName().equals(Arithmetic.displayName)
                    || enf.getName().equals(Comparative.displayName)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;    
    }

    public boolean containsFunctionOfType(String functionDisplayName) {

        // Checks only the current functions of the active mode, skipping null entries;
        // EDITABLE_NPT gives false.
        if (functionMode == EDITABLE_NODE_FUNCTION)  {
            if (currentNodeFunction != null && currentNodeFunction.getName().equals(functionDisplayName)) {
                return true;
            } else {
                return false;
            }
        } else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            if (currentPartitionedModelNodeFunctions == null) {
                return false;
            }
            for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                if (enf != null && enf.getName().equals(functionDisplayName)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int getTotalNumberOfExtendedFunctions() {
        // Counts the function records write will emit: in single-expression mode only fully
        // specified current and default functions, in partitioned mode every non-null entry, and
        // in EDITABLE_NPT none. read relies on this number to know how many function records
        // follow the states.
        int total = 0;
        if (functionMode == EDITABLE_NODE_FUNCTION) {
            if (currentNodeFunction != null && currentNodeFunction.isFullySpecified()) {
                total++;
            }

            if (defaultNodeFunction != null && defaultNodeFunction.isFullySpecified()) {
                total++;
            }
        }

        if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            if (currentPartitionedModelNodeFunctions != null) {
                for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                    ExtendedNodeFunction currentPMNF = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                    if (currentPMNF != null) {
                        total++;
                    }
                }
            }
            if (defaultPartitionedModelNodeFunctions != null) {
                for (int i=0; i < defaultPartitionedModelNodeFunctions.size(); i++) {
                    ExtendedNodeFunction defaultPMNF = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get(i);
                    if (defaultPMNF != null) {
                        total++;
                    }
                }
            }
        }


        return total;
    }

    /**
     * Writes one extended_node element: attributes for class, version and id, child elements for
     * scalar fields, then states, functions for the active mode, notes, expression variables and
     * colour set. readXML looks up the same element names, including the spellings funtion_mode
     * and npt_syncronised_with_formula, so a name must change on both sides or neither.
     */
    public void writeXML(Element parentElement)
    {
        Element extendedNodeElement = XMLUtilities.createElement(parentElement, "extended_node", "");
        extendedNodeElement.addAttribute("class", this.getClass().getName());
        extendedNodeElement.addAttribute("version", version+"");
        extendedNodeElement.addAttribute("id", id+"");
        XMLUtilities.createElement(extendedNodeElement, "conn_node_id", getConnNodeId());
        XMLUtilities.createNameElement(extendedNodeElement, name);
        XMLUtilities.createElement(extendedNodeElement, "visible", visible+"");
        XMLUtilities.createElement(extendedNodeElement, "reportable", reportable+"");
        XMLUtilities.createElement(extendedNodeElement, "answerable", answerable+"");
        XMLUtilities.createElement(extendedNodeElement, "connectable_input_node", connectableInputNode+"");
        XMLUtilities.createElement(extendedNodeElement, "connectable_output_node", connectableOutputNode+"");
        XMLUtilities.createElement(extendedNodeElement, "funtion_mode", functionMode+"");
        XMLUtilities.createElement(extendedNodeElement, "target_value_present", targetValuePresent+"");
        XMLUtilities.createElement(extendedNodeElement, "target_value", targetValue+"");
        XMLUtilities.createElement(extendedNodeElement, "npt_syncronised_with_formula", nptSynchronisedWithFormula+"");
        XMLUtilities.createElement(extendedNodeElement, "npt_calculation_required", nptReCalcRequired+"");
        XMLUtilities.createElement(extendedNodeElement, "current_parent_model_node_alt_id", currentParentModelNodeAltId);
        XMLUtilities.createElement(extendedNodeElement, "default_parent_model_node_alt_id", defaultParentModelNodeAltId);
        XMLUtilities.createElement(extendedNodeElement, "current_partitioned_model_node_alt_ids", getCurrentPartitionedParentModelNodeAltIds());
        XMLUtilities.createElement(extendedNodeElement, "default_partitioned_model_node_alt_ids", getDefaultPartitionedParentModelNodeAltIds());
        // Subclass fields go into one '~'-separated text element that processExtraFields parses on
        // reading.
        XMLUtilities.createElement(extendedNodeElement, "extra_fields", constructExtraFieldString());

        Iterator<ExtendedState> itr = extendedStates.iterator();
        
        while (itr.hasNext()) {
            ExtendedState exState = itr.next();
            exState.writeXML(extendedNodeElement);
        }
                        // getFunctionMode may switch a partitioned node without parents to
                        // EDITABLE_NPT, in which case no functions are written.
                        switch (getFunctionMode()) {
                case EDITABLE_NODE_FUNCTION:
            // Only fully specified single expressions are written; readXML sorts them back into
            // current and default by type.
            if (getCurrentNodeFunction() != null && getCurrentNodeFunction().isFullySpecified()) {
                currentNodeFunction.writeXML(extendedNodeElement);
            }
            if (getDefaultNodeFunction() != null && getDefaultNodeFunction().isFullySpecified()) {
                defaultNodeFunction.writeXML(extendedNodeElement);
            }
            break;
        case EDITABLE_PARENT_STATE_FUNCTIONS:
            for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                enf.writeXML(extendedNodeElement);
            }
            for (int i=0; i < defaultPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get(i);
                enf.writeXML(extendedNodeElement);
            }
                        break;
                }
                notes.writeXML(extendedNodeElement);
                expressionVariables.writeXML(extendedNodeElement);
                colorSet.writeXML(extendedNodeElement);
    }
    /**
     * 
     * @return
     * @throws MinervaReadWriteException
     */
    public List write() throws MinervaReadWriteException {

        // Produces text lines: one '~'-separated header line for the node followed by the lines of
        // each state, each function, the notes and the expression variables. read consumes them in
        // the same order, so a new field here needs reading at the same position there, behind a
        // version check.
        List objects = new ArrayList();

        StringBuilder fields = new StringBuilder();

        fields.append(this.getClass().getName() + "~");

        fields.append(version + "~");
        // Append the ExtendedNode data and count the number of output parameters.
        fields.append(id + "~");
        fields.append(getConnNodeId() + "~");
        // Name parts pass through TextHelper.convertEmptiesAndNewLines so they fit in one
        // '~'-delimited line; read applies the same helper on the way back.
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getShortDescription()) + "~");
        fields.append(TextHelper.convertEmptiesAndNewLines(name.getLongDescription()) + "~");
        
        fields.append(visible + "~");
        fields.append(reportable + "~");
        fields.append(answerable + "~");
        
        fields.append(connectableInputNode + "~");
        fields.append(connectableOutputNode + "~");
        fields.append(functionMode + "~");
        fields.append(targetValuePresent + "~");
        fields.append(targetValue + "~");
        fields.append(nptSynchronisedWithFormula + "~");
        fields.append(nptReCalcRequired + "~");
        fields.append(TextHelper.convertEmptiesAndNewLines(currentParentModelNodeAltId) + "~" );
        fields.append(TextHelper.convertEmptiesAndNewLines(defaultParentModelNodeAltId) + "~");
        

        fields.append(TextHelper.convertEmptiesAndNewLines(getCurrentPartitionedParentModelNodeAltIds()));
        fields.append("~");
        fields.append(TextHelper.convertEmptiesAndNewLines(getDefaultPartitionedParentModelNodeAltIds()));
        fields.append("~");

        
        // The state count tells read how many state records follow the header.
        fields.append(extendedStates.size() + "~");
        
        // Missing defaults are filled before counting, so the count and the written functions
        // agree.
        fillOutEmptyDefaultFunctions();

        //write out all functions (but only if they are fully specified, ie have names).
        //NB table generation functions that don't exist are still None, but have an incomplete list
        //of parameters.
        fields.append(getTotalNumberOfExtendedFunctions());
		// The extra field string follows the function count with no separator between them, so a
		// non-empty extra string must begin with '~' for read to parse the count.
		fields.append(constructExtraFieldString());
        
        objects.add(fields.toString());

        // Add the ExtendedState data.
        for (int i=0; i < extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState) extendedStates.get(i);

            objects.addAll(es.write());
        }
        
        // Same selection as writeXML: current then default functions of the active mode.
        switch (getFunctionMode()) {

            case EDITABLE_NODE_FUNCTION:
                if (getCurrentNodeFunction() != null && getCurrentNodeFunction().isFullySpecified()) {
                    objects.addAll(currentNodeFunction.write());
                }
                if (getDefaultNodeFunction() != null && getDefaultNodeFunction().isFullySpecified()) {
                    objects.addAll(defaultNodeFunction.write());
                }
        break;
                case EDITABLE_PARENT_STATE_FUNCTIONS:
                   for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                objects.addAll(enf.write());
            }
                   for (int i=0; i < defaultPartitionedModelNodeFunctions.size(); i++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get(i);
                objects.addAll(enf.write());
            }
                break;
        }
        // The colour set is not part of this format; read creates a fresh one.
        objects.addAll(notes.write());
        objects.addAll(expressionVariables.write());
        return objects;
    }

    /*
     * Default functions that are missing or not fully specified are filled
     * from the corresponding current functions.
     */
    private void fillOutEmptyDefaultFunctions() {
        // Clones get type 0 so they are stored and read back as defaults. In partitioned mode
        // entries are paired by index, so the current list must be at least as long as the default
        // list.
        ExtendedNodeFunction enf;
        if (functionMode == EDITABLE_NODE_FUNCTION) {

            if (getCurrentNodeFunction() != null && getCurrentNodeFunction().isFullySpecified()) {

                if (defaultNodeFunction == null ||
                        !defaultNodeFunction.isFullySpecified()) {

                    defaultNodeFunction = (ExtendedNodeFunction) currentNodeFunction.clone();
                    defaultNodeFunction.setType(0);
                }


            }

        } else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            for (int i=0; i < defaultPartitionedModelNodeFunctions.size(); i++) {
                enf = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get(i);
                if (enf == null || !enf.isFullySpecified()) {
                    ExtendedNodeFunction currentEnf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                    if (currentEnf != null) {
                        enf = (ExtendedNodeFunction)currentEnf.clone();
                        enf.setType(0);
                        defaultPartitionedModelNodeFunctions.set(i, enf);
                    }
                }
            }

        }
    }


    public void readXML(Element extendedNodeElement) throws	MinervaClassMismatchException, Exception {
        // Restores what writeXML produced into an already constructed node. The class attribute
        // must match this node's class, and states and functions are appended to what is already
        // there; a failed function sort is logged and reading continues.
        String classType = XMLUtilities.getStringAttributeValue(extendedNodeElement, "class");
        GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
        double localVersion = XMLUtilities.getDoubleAttributeValue(extendedNodeElement, "version");
        
        this.id = XMLUtilities.getIntAttributeValue(extendedNodeElement, "id");
        this.connNodeId = XMLUtilities.getStringValue(extendedNodeElement, "conn_node_id");
        this.name = XMLUtilities.getNameObject(extendedNodeElement);
        this.visible = XMLUtilities.getBooleanValue(extendedNodeElement, "visible");
        this.reportable = XMLUtilities.getBooleanValue(extendedNodeElement, "reportable");
        this.answerable = XMLUtilities.getBooleanValue(extendedNodeElement, "answerable");
        this.connectableInputNode = XMLUtilities.getBooleanValue(extendedNodeElement, "connectable_input_node");
        this.connectableOutputNode = XMLUtilities.getBooleanValue(extendedNodeElement, "connectable_output_node");
        this.functionMode = XMLUtilities.getIntValue(extendedNodeElement, "funtion_mode");
        this.targetValuePresent = XMLUtilities.getBooleanValue(extendedNodeElement, "target_value_present");
        this.targetValue = XMLUtilities.getDoubleValue(extendedNodeElement, "target_value");
        this.nptSynchronisedWithFormula = XMLUtilities.getBooleanValue(extendedNodeElement, "npt_syncronised_with_formula");
        this.nptReCalcRequired = XMLUtilities.getBooleanValue(extendedNodeElement, "npt_calculation_required");
        this.currentParentModelNodeAltId = XMLUtilities.getStringValue(extendedNodeElement, "current_parent_model_node_alt_id");
        this.defaultParentModelNodeAltId = XMLUtilities.getStringValue(extendedNodeElement, "default_parent_model_node_alt_id");
        this.currentPartitionedParentModelNodeAltIds = XMLUtilities.getStringValue(extendedNodeElement, "current_partitioned_model_node_alt_ids");
        this.defaultPartitionedParentModelNodeAltIds = XMLUtilities.getStringValue(extendedNodeElement, "default_partitioned_model_node_alt_ids");

        // Single-parent ids are promoted into the partitioned id strings when those are empty.
        if (currentParentModelNodeAltId.length() > 0 && currentPartitionedParentModelNodeAltIds.length() < 1) {
            currentPartitionedParentModelNodeAltIds = currentParentModelNodeAltId;
        }
        if (defaultParentModelNodeAltId.length() > 0 && defaultPartitionedParentModelNodeAltIds.length() < 1) {
            defaultPartitionedParentModelNodeAltIds = defaultParentModelNodeAltId;
        }
        
        String tempString = XMLUtilities.getStringValue(extendedNodeElement, "extra_fields");
        StringTokenizer st = new StringTokenizer(tempString, "~");
        // Extra fields are handed over with the stored version so subclasses can handle older
        // layouts.
        processExtraFields(st, localVersion);


        List extendedStateElements = XMLUtilities.getNodeSubList(extendedNodeElement, "extended_state");
        for (int i=0; i < extendedStateElements.size(); i++) {
            Element extendedStateElement = (Element)extendedStateElements.get(i);
            // States are added to the list directly, so their stored ids are kept and this node is
            // not registered as their listener.
            ExtendedState es = new ExtendedState();
            es.readXML(extendedStateElement);
            extendedStates.add(es);
        }

        List temporaryNodeFunctions = new ArrayList();
        List extendedNodeFunctionElements = XMLUtilities.getNodeSubList(extendedNodeElement, "extended_node_function");
        for (int i=0; i < extendedNodeFunctionElements.size(); i++) {
            Element extendedNodeFunctionElement = (Element)extendedNodeFunctionElements.get(i);
            ExtendedNodeFunction exNodeFunction = new ExtendedNodeFunction();
            exNodeFunction.readXML(extendedNodeFunctionElement);
            temporaryNodeFunctions.add(exNodeFunction);
        }
        try {
            // Functions are sorted according to the functionMode read above.
            storeFunctionsCorrectly(temporaryNodeFunctions, localVersion);
        } catch (ExtendedNodeFunctionException ex) {
            Logger.getLogger(ExtendedNode.class.getName()).log(Level.SEVERE, null, ex);
        }


        Element notesElement = XMLUtilities.getSingleNodeElement(extendedNodeElement, "notes");
        notes = new Notes();
        notes.readXML(notesElement);

        Element expressionVariableElement = XMLUtilities.getSingleNodeElement(extendedNodeElement, "variable_list");
        expressionVariables = new VariableList();
        expressionVariables.readXML(expressionVariableElement);
        
        Element colorSetElement = XMLUtilities.getSingleNodeElement(extendedNodeElement, "color_set");
        colorSet = new ColorSet(this);
        colorSet.readXML(colorSetElement);
    }

    /**
     * 
     * @param strings
     * @param currentLineNumber
     * @return
     * @throws MinervaReadWriteException
     */
    public int read(List strings, int currentLineNumber) throws MinervaReadWriteException {
        try {
            
            // Parses the header at currentLineNumber in the order write emitted it, then the
            // following state, function, notes and variable lines, and returns the index of the
            // first line after this node. Fields from later formats are read only when the stored
            // version is high enough.
            String fields = (String)strings.get(currentLineNumber);
            StringTokenizer st = new StringTokenizer(fields, "~");
            
            GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());
            double localVersion = Double.parseDouble(st.nextToken());
            id = Integer.parseInt(st.nextToken());
            connNodeId = st.nextToken();
            name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()), TextHelper.convertEmptiesAndNewLines(st.nextToken()));
            // new Boolean(String) gives true only for "true", ignoring case.
            visible = new Boolean(st.nextToken());
            reportable = new Boolean(st.nextToken());
            answerable = new Boolean(st.nextToken());
            connectableInputNode = new Boolean(st.nextToken());
            connectableOutputNode = new Boolean(st.nextToken());
            functionMode = Integer.parseInt(st.nextToken());
            targetValuePresent = new Boolean(st.nextToken());
            targetValue = Double.parseDouble(st.nextToken());

            if (localVersion>=1.3)
                nptSynchronisedWithFormula = new Boolean(st.nextToken());
            
            // Formats before 1.7 carry no recalculation flag; an unsynchronised formula from them
            // is turned into a synchronised one that requires recalculation.
            if (localVersion >= 1.7) {
                nptReCalcRequired = new Boolean(st.nextToken());
            } else if (!nptSynchronisedWithFormula) {
                nptSynchronisedWithFormula = true; //formula changed
                nptReCalcRequired = true;
            }
            currentParentModelNodeAltId = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            defaultParentModelNodeAltId = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            // Before 1.2 the partitioned id strings are absent and keep their current values.
            if (localVersion >=1.2) {
                currentPartitionedParentModelNodeAltIds = TextHelper.convertEmptiesAndNewLines(st.nextToken());
                defaultPartitionedParentModelNodeAltIds = TextHelper.convertEmptiesAndNewLines(st.nextToken());
            }
            
            if (currentParentModelNodeAltId.length() > 0 && currentPartitionedParentModelNodeAltIds.length() < 1) {
                currentPartitionedParentModelNodeAltIds = currentParentModelNodeAltId;
            }
            if (defaultParentModelNodeAltId.length() > 0 && defaultPartitionedParentModelNodeAltIds.length() < 1) {
                defaultPartitionedParentModelNodeAltIds = defaultParentModelNodeAltId;
            }

                       
            int numExtendedStates = Integer.parseInt(st.nextToken());
            // The function count and the extra fields share the same token stream, as written by
            // write.
            int numFunctions = Integer.parseInt(st.nextToken());
			processExtraFields(st, localVersion);
            // States start on the line after the header; each record's read returns the next
            // unread line.
            currentLineNumber++;
            for (int i=0; i < numExtendedStates; i++) {
                ExtendedState es = new ExtendedState();
                currentLineNumber = es.read(strings, currentLineNumber);
                extendedStates.add(es);
            }


            List temporaryFunctions = new ArrayList();
            // When the header claims no functions, lines still starting with the
            // ExtendedNodeFunction class name are skipped so the notes reader starts on the right
            // line.
            if (numFunctions == 0) {
                //extra check to see if we have a miss match - eg more functions than thought
                String possibleFunction = (String)strings.get(currentLineNumber);
                while (possibleFunction.startsWith(ExtendedNodeFunction.class.getName())) {
                    currentLineNumber++;
                    possibleFunction = (String)strings.get(currentLineNumber);
                    
                }
            }
            for (int i=0; i < numFunctions; i++) {

                ExtendedNodeFunction enf = new ExtendedNodeFunction();
                currentLineNumber = enf.read(strings, currentLineNumber);
                temporaryFunctions.add(enf);
            }
            // Runs even with no functions, in which case it only clears the single current and
            // default expressions.
            storeFunctionsCorrectly(temporaryFunctions, localVersion);

            // Notes exist from 1.1 and expression variables from 1.8; older files keep the values
            // already held.
            if (localVersion >=1.1) {
                notes = new Notes();
                currentLineNumber = notes.read(strings, currentLineNumber);
                
            }
            if (localVersion >=1.8) {
                expressionVariables = new VariableList();
                currentLineNumber = expressionVariables.read(strings, currentLineNumber);
            }
            colorSet= new ColorSet(this);
            return currentLineNumber;
            
        } catch (Exception e) {
            // Any parse failure, such as a missing token, is printed and rethrown with the line
            // number reached.
            e.printStackTrace(Environment.err());
            throw new MinervaReadWriteException("Problem reading ExtendedNode at line" + currentLineNumber, e);
        }
    }
    
    /**
     * 
     * @param extendedNodes
     * @return
     */
    protected CoreBNNodeList getCoreBNNodeEquivalents(List extendedNodes) throws CoreBNNodeNotFoundException {
        // Maps nodes to their core nodes by connNodeId, keeping the given order.
        CoreBNNodeList corebnnodelist = new CoreBNNodeList();
        for (int i=0; i < extendedNodes.size(); i++) {
            ExtendedNode enode = (ExtendedNode)extendedNodes.get(i);
            CoreBNNode corenode = connBn.getNodeWithAltId(enode.getConnNodeId());
            corebnnodelist.add(corenode);
        }
        return corebnnodelist;
    }

    protected void storeFunctionsCorrectly(List temporaryFunctions, double version) throws ExtendedNodeFunctionException {

        // Sorts loaded functions by type: 1 becomes current, anything else default. The single
        // expressions are cleared first, while partitioned functions are appended to the existing
        // lists; more than two functions in single-expression mode are refused, duplicates of one
        // type keep the later one, and EDITABLE_NPT keeps none.
        ExtendedNodeFunction extendedNodeFunction = null;
            currentNodeFunction = null;
            defaultNodeFunction = null;

        if (functionMode == EDITABLE_NODE_FUNCTION) {
            if (temporaryFunctions.size() > 2) {
                throw new ExtendedNodeFunctionException("Only one current and one default parent node expression per node is allowed.");
            }

            for (int i=0; i < temporaryFunctions.size(); i++) {
                extendedNodeFunction = (ExtendedNodeFunction)temporaryFunctions.get(i);
                
                if (extendedNodeFunction.getType() == 1) {
                    currentNodeFunction = extendedNodeFunction;
                } else {
                    defaultNodeFunction = extendedNodeFunction;
                }
            }
        }  else if (functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {

            for (int i=0; i < temporaryFunctions.size(); i++) {
                extendedNodeFunction = (ExtendedNodeFunction)temporaryFunctions.get(i);
                
                if (extendedNodeFunction.getType() == 1) {
                    currentPartitionedModelNodeFunctions.add(extendedNodeFunction);
                } else {
                    defaultPartitionedModelNodeFunctions.add(extendedNodeFunction);
                }
            }
        }
    }

    public String getCurrentParentModelNodeAltId() {
        return currentParentModelNodeAltId;
    }

    public String getDefaultParentModelNodeAltId() {
        return defaultParentModelNodeAltId;
    }

    public void updateFunctionsParentConnNodeId(String oldConnNodeId, String newConnNodeId) {
        // Rewrites a renamed parent's id inside every current and default function so expressions
        // keep referring to it.
        if (currentNodeFunction != null) {
            currentNodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
        }
        if (defaultNodeFunction != null) {
            defaultNodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
        }
        for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
            ExtendedNodeFunction enodeFunction = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
            enodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
        }
        for (int i=0; i < defaultPartitionedModelNodeFunctions.size(); i++) {
            ExtendedNodeFunction enodeFunction = (ExtendedNodeFunction)defaultPartitionedModelNodeFunctions.get(i);
            enodeFunction.updateParameterStrings(oldConnNodeId, newConnNodeId);
        }
    }

    /**
     * @return the synchronisedWithFormula
     */
    public boolean isNptSynchronisedWithFormula() {
        return nptSynchronisedWithFormula;
    }

    /**
     * @param nptSynchronisedWithFormulea the synchronisedWithFormula to set
     */
    public void setNptSynchronisedWithFormula(boolean nptSynchronisedWithFormulea) {
        this.nptSynchronisedWithFormula = nptSynchronisedWithFormulea;
    }

    /**
     * Some subclasses may use this, there by overriding default
		 * Business logic
     * @return 
     */
	protected String constructExtraFieldString() {
		// The base node adds nothing; see write for the separator a subclass string needs.
		return "";
	}

	/**
     * Some subclasses may use this to process fields that existed in writing their XML.
     * @param extraFields
     */
	protected void processExtraFields(StringTokenizer extraFields, double localVersion) {
	}

	public double getVersion() {
	    return version;
	}
	
	/**
	 * 
	 * @param version
	 */
	public void setVersion(double version) {
	    // Writes the static field, so every node and every later write use the new value.
	    ExtendedNode.version = version;
	}

    /**
     * Empty hook for subclasses to copy their own fields.
     */
    public void cloneTypeSpecific(ExtendedNode oldEXN) throws ExtendedBNException {

    }
    
    public ExtendedNode copy(Class type) throws ExtendedNodeCreationException, ExtendedBNException {
        
        // Builds a node of the given class through its public (NameDescription, CoreBN)
        // constructor and copies this node's settings into it; reflection and setter failures
        // become ExtendedNodeCreationException. Saved priors, partitioning parent lists and the
        // listener list are shared by reference, while expression variables are cloned.
        try {
            
            Class[] argClasses = {NameDescription.class, CoreBN.class};
            
            Constructor constructor = type.getConstructor(argClasses);
            
            Object[] args = {name, connBn};
            
            ExtendedNode enode = (ExtendedNode) constructor.newInstance(args);
            
            enode.setId(id);
            enode.setConnNodeId(connNodeId);
            enode.setVisible(visible);
            enode.setAnswerable(answerable);
            
            
            enode.setReportable(reportable);
            
            // The new list holds the same state objects with their ids kept, and they also gain
            // the new node as a listener.
            enode.setExtendedStates(extendedStates, false);
            enode.setActOnMarginalsChangedEvent(actOnMarginalsChangedEvent);
            enode.forceMarginalChangedEventAsNewNPT = forceMarginalChangedEventAsNewNPT;
            
            enode.savedPriors = savedPriors;
            // setConnectableInputNode checks parents in connBn through the connNodeId just set.
            enode.setConnectableInputNode(connectableInputNode);
            enode.setConnectableOutputNode(connectableOutputNode);
            enode.setTargetValue(targetValue);
            enode.setTargetValuePresent(targetValuePresent);
            // setFunctionMode may raise the recalculation flag, which the next lines overwrite
            // with this node's value, so the order matters.
            enode.setFunctionMode(functionMode);

            enode.setNptSynchronisedWithFormula(nptSynchronisedWithFormula);
            enode.setNptReCalcRequired(nptReCalcRequired);

            // copyFunction never returns null, so setting the default first keeps
            // setCurrentNodeFunction from replacing it with a clone of the current one.
            enode.setDefaultNodeFunction(copyFunction(enode, defaultNodeFunction));
            enode.setCurrentNodeFunction(copyFunction(enode, currentNodeFunction));

            enode.setDefaultPartitionedModelNodeFunctions(copyFunctions(enode, defaultPartitionedModelNodeFunctions));
            enode.setCurrentPartitionedModelNodeFunctions(copyFunctions(enode, currentPartitionedModelNodeFunctions));
            enode.setDefaultPartitionedParentModelNodes(this.defaultPartitionedParentModelNodes);
            enode.setCurrentPartitionedParentModelNodes(this.currentPartitionedParentModelNodes);
            enode.setDefaultParentModelNodeAltId(this.defaultParentModelNodeAltId);
            enode.setCurrentParentModelNodeAltId(this.currentParentModelNodeAltId);
            enode.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
            // The new node's generator now uses the same listener list object as this node's.
            enode.extendedNodeEventGenerator.extendedNodeListeners = extendedNodeEventGenerator.extendedNodeListeners;
            enode.setExpressionVariables((VariableList) expressionVariables.clone());

            return enode;
        } catch (Exception e) {
            
            throw new ExtendedNodeCreationException(e);
            
        }
        
    }

    /**
     * @return the actOnMarginalsChangedEvent
     */
    public int getActOnMarginalsChangedEvent() {
        return actOnMarginalsChangedEvent;
    }

    /**
     * @param actOnMarginalsChangedEvent the actOnMarginalsChangedEvent to set
     */
    public void setActOnMarginalsChangedEvent(int actOnMarginalsChangedEvent) {
        this.actOnMarginalsChangedEvent = actOnMarginalsChangedEvent;
    }

    /**
     * @return the changeStatesOnInputNodeIfRequired
     */
    public boolean isChangeStatesOnInputNodeIfRequired() {
        return changeStatesOnInputNodeIfRequired;
    }

    /**
     * @param changeStatesOnInputNodeIfRequired the changeStatesOnInputNodeIfRequired to set
     */
    public void setChangeStatesOnInputNodeIfRequired(boolean changeStatesOnInputNodeIfRequired) {
        this.changeStatesOnInputNodeIfRequired = changeStatesOnInputNodeIfRequired;
    }

    /**
     * @return the savedPriors
     */
    public DataSetGrouping getSavedPriors() {
        return savedPriors;
    }

    /**
     * @param savedPriors the savedPriors to set
     */
    public void setSavedPriors(DataSetGrouping savedPriors) {
        this.savedPriors = savedPriors;
    }

    public void setCurrentParentModelNodeAltId(String currentParentModelNodeAltId) {
        this.currentParentModelNodeAltId = currentParentModelNodeAltId;
    }

    public void setDefaultParentModelNodeAltId(String defaultParentModelNodeAltId) {
        this.defaultParentModelNodeAltId = defaultParentModelNodeAltId;
    }

           public void setExtendedStates(List extendedStates) throws CoreBNException {
          
                // Unlike the two-argument variant, the list is taken as given, with no id
                // assignment or listener registration, and the core node's states are
                // reinitialised from the short names in list order.
                this.extendedStates = extendedStates;
             CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
             connBn.initialiseStates(node, getExtendedStateShortNames());
            setInputNodeReceivedMarginals(false);
           }
           
           /**
            * @return whether the NPT needs to be recalculated
            */
           public boolean isNptReCalcRequired() {
               return nptReCalcRequired;
           }
           
           public void setNptReCalcRequired(boolean nptReCalcRequired) {
               // Stores the flag and fires attribute event 4 in every branch.
               if (this instanceof ContinuousEN) {
                   if (((ContinuousEN)this).isDynamicallyDiscretisable()) {
                       this.nptReCalcRequired = nptReCalcRequired;
                   	extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 4);
                   } else {
                       this.nptReCalcRequired = nptReCalcRequired;
                       extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 4);
                   }
               } else {
                   this.nptReCalcRequired = nptReCalcRequired;
                   extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 4);
               }
           }

    /**
     * Creates the ExtendedStates of this node from the given distribution.
     * @param distribution
     * @throws ExtendedStateNumberingException
     * @throws ExtendedStateException
     */
            public abstract List createExtendedStates(DataSet distribution) throws ExtendedStateNumberingException, ExtendedStateException;
            
    public abstract DataSet createDataSetForExtendedStates() throws ExtendedStateException, ExtendedBNException;
            
    /**
     *  Adds the ExtendedStates provided in the List (states) at the specified position (index).
     * @param states 
     * @param index (-1 = end)
     * @param autoAssignId 
     */
    public void addExtendedStates(List states, int index, boolean autoAssignId) {
        // Inserting in reverse at one fixed index keeps the given order: A and B inserted at 2 end
        // up with A at 2 and B at 3. With index -1 each is appended, so they end up as B then A.
        for (int i=states.size()-1; i >= 0; i--) {
            ExtendedState state = (ExtendedState)states.get(i);
            addExtendedState(state, autoAssignId, index);
        }
    }
    
    /**
     * Recalculates connStateIndices where ExtendedState order within ExtendedStates List changed.
     */
    public void recalculateConnStateIndices() {
        // Makes each state's core index equal its list position; needed after reordering so
        // getMarginals and evidence entry stay aligned.
        for (int i=0; i < extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState)extendedStates.get(i);
            es.setConnStateIndex(i);
        }
    }
    
    public abstract List replaceState(int oldIndex, int newIndex) throws ExtendedStateException, ExtendedNodeMethodNotSupportedException;

    public String[] getSupportedFunctionTypes() {
        // Subclasses may override this to widen the set copyFunction accepts.
        return supportedFunctionTypes;
    }

    private static ExtendedNodeFunction copyFunction(ExtendedNode newNode, ExtendedNodeFunction enf) {
        // Adapts a function to the target node: null becomes an empty function, a supported type
        // is returned as the same object, and any other type becomes the target's first supported
        // type with parameters copied by position up to that type's count, padded with empty
        // strings. Three old parameters into a type needing five give those three plus two empty
        // ones; the type code is kept.
        if (enf == null) {
            return new ExtendedNodeFunction();
        }

        String name = enf.getName();
        List params = enf.getParametersWithFormatting();

        //if we already contain the name, easiest to just return this
        if (GenericHelper.alreadyContains(name, newNode.getSupportedFunctionTypes())) {
            return enf;
        } else {
            String newName = newNode.getSupportedFunctionTypes()[0];
            int newNumParameters = NPTGenerator.getNumParameters(newName);
            
            List newParams = new ArrayList(newNumParameters);

            for (int i=0; i < newNumParameters; i++ ) {
                String param = "";
                try {
                    param = (String) params.get(i);
                } catch (IndexOutOfBoundsException e) {
                    
                }
                newParams.add(param);
                
            }

            ExtendedNodeFunction newEnf = new ExtendedNodeFunction(newName, newParams, enf.getType());
            return newEnf;

        }
        
        
    }
    private static List copyFunctions(ExtendedNode newNode, List functions){

        // Null gives an empty list; otherwise each function is adapted by copyFunction in order.
        List newFunctions = new ArrayList();
        if (functions == null) {
            return newFunctions;
        }
        for (int i=0; i < functions.size(); i++) {
            ExtendedNodeFunction oldFunction = (ExtendedNodeFunction)functions.get(i);
            ExtendedNodeFunction newFunction = copyFunction(newNode, oldFunction);
            newFunctions.add(newFunction);
        }

        return newFunctions;

    }
    /**
     * @return the inputNodeRecivedMarginalsAsEvidence
     */
    public boolean isInputNodeRecivedMarginalsAsEvidence() {
        
        return inputNodeRecivedMarginalsAsEvidence;
        
    }
    /**
     * @param inputNodeRecivedMarginalsAsEvidence the inputNodeRecivedMarginalsAsEvidence to set
     */
    public void setInputNodeRecivedMarginalsAsEvidence(boolean inputNodeRecivedMarginalsAsEvidence) {
        this.inputNodeRecivedMarginalsAsEvidence = inputNodeRecivedMarginalsAsEvidence;
    }

    /**
     * @return the inputNodeRecivedMarginalsAsEvidenceDS
     */
    public DataSet getInputNodeRecivedMarginalsAsEvidenceDS() {
        return inputNodeRecivedMarginalsAsEvidenceDS;
    }

    /**
     * @param inputNodeRecivedMarginalsAsEvidenceDS the inputNodeRecivedMarginalsAsEvidenceDS to set
     */
    public void setInputNodeRecivedMarginalsAsEvidenceDS(DataSet inputNodeRecivedMarginalsAsEvidenceDS) {
        this.inputNodeRecivedMarginalsAsEvidenceDS = inputNodeRecivedMarginalsAsEvidenceDS;
        //we dont fire an event as the marginals have stayed the same
    }

    public String getCurrentPartitionedParentModelNodeAltIds() {
        // With partitioning parents present the string is rebuilt from their current ids, so
        // renamed parents show up; otherwise the stored text, such as one read from file, is
        // returned.
        if (currentPartitionedParentModelNodes != null && currentPartitionedParentModelNodes.size() > 0) {
            currentPartitionedParentModelNodeAltIds = "";
            currentPartitionedParentModelNodeAltIds = createStringFromConnNodeIds(currentPartitionedParentModelNodes);
        }
        return currentPartitionedParentModelNodeAltIds;
    }

    private String createStringFromConnNodeIds(List nodes) {
        // Joins ids with commas and drops the trailing one, so A and B give "A,B"; callers pass
        // only a non-empty list, as an empty one has no comma to drop.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i < nodes.size(); i++) {
            sb.append(((ExtendedNode)nodes.get(i)).getConnNodeId());
            sb.append(",");
        }
        //get rid of the last comma
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * @param currentPartitionedParentModelNodeAltIds the currentPartitionedParentModelNodeAltIds to set
     */
    public void setCurrentPartitionedParentModelNodeAltIds(String currentPartitionedParentModelNodeAltIds) {
        this.currentPartitionedParentModelNodeAltIds = currentPartitionedParentModelNodeAltIds;
    }

    /**
     * @return the defaultPartitionedParentModelNodeAltIds
     */
    public String getDefaultPartitionedParentModelNodeAltIds() {
        // Same rebuild rule as getCurrentPartitionedParentModelNodeAltIds, for the default
        // parents.
        if (defaultPartitionedParentModelNodes != null && defaultPartitionedParentModelNodes.size() > 0) {
            defaultPartitionedParentModelNodeAltIds = "";
            defaultPartitionedParentModelNodeAltIds = createStringFromConnNodeIds(defaultPartitionedParentModelNodes);
        }
        return defaultPartitionedParentModelNodeAltIds;
    }

    /**
     * @param defaultPartitionedParentModelNodeAltIds the defaultPartitionedParentModelNodeAltIds to set
     */
    public void setDefaultPartitionedParentModelNodeAltIds(String defaultPartitionedParentModelNodeAltIds) {
        this.defaultPartitionedParentModelNodeAltIds = defaultPartitionedParentModelNodeAltIds;
    }


     public int compareTo(ExtendedNode en2) {

       // Equal nodes give 0; all others are ordered by comparing hash codes, so unequal nodes with
       // the same hash code also give 0.
       ExtendedNode en1 = this;

       if (en1.equals(en2)) {
            return 0;
        }

       return Objects.compare(en1.hashCode(), en2.hashCode(), Comparator.naturalOrder());
    }

    public abstract Object getSamplesForState(int stateIndex, boolean getGlobal) throws ExtendedStateException ;

    /**
     * @return the temporaryNodeOrderFlag
     */
    public boolean isTemporaryNodeOrderFlag() {
        return temporaryNodeOrderFlag;
    }

    /**
     * @param temporaryNodeOrderFlag the temporaryNodeOrderFlag to set
     */
    public void setTemporaryNodeOrderFlag(boolean temporaryNodeOrderFlag) {
        this.temporaryNodeOrderFlag = temporaryNodeOrderFlag;
    }

    public boolean isInputNodeReceivedMarginals() {
        // Only input nodes keep the flag; for any other node it is cleared and false returned.
        if (connectableInputNode) {
            return inputNodeReceivedMarginals;
        } else {
            inputNodeReceivedMarginals = false;
            return false;
        }
    }

    /**
     * @param inputNodeReceivedMarginals the inputNodeReceivedMarginals to set
     */
    public void setInputNodeReceivedMarginals(boolean inputNodeReceivedMarginals) {
        this.inputNodeReceivedMarginals = inputNodeReceivedMarginals;
    }

    public Properties getStats(int index) {
        // An index not yet stored throws IndexOutOfBoundsException.
        Properties stats= scenariostats.get(index);
        return stats;
     }
    public void setStats(int t, int index, Properties stats){
        // Appends stats only when non-null and fewer than t entries exist, so a t of 3 allows at
        // most three entries.
        if (stats!=null&scenariostats.size()<t)
             scenariostats.add(stats);
    }

    /**
     * Number of cells in this node's NPT for the given parents.
     * @param parentNodes
     * @return
     */
    public int getNPTSize (List parentNodes) {
        // Product of the parents' state counts times this node's count; parents with 2 and 3
        // states and 4 own states give 24 cells, and no parents give just the state count.
        int cellCount = 1;

        for (int i=0; i < parentNodes.size(); i++) {
            ExtendedNode parentNode = (ExtendedNode)parentNodes.get(i);
            int numberOfStates = parentNode.getExtendedStates().size();
            cellCount = cellCount * numberOfStates;
        }

        int numberOfStates = getExtendedStates().size();
        cellCount = cellCount * numberOfStates;

        return cellCount;


    }

    public void setMessagePassingParameters(List messagePassingParameters) {
        this.messagePassingParameters = messagePassingParameters;
    }
    
    public List getMessagePassingParameters() {
        return messagePassingParameters;
    }
    
    public void setColorSet(ColorSet colorSet) {
        this.colorSet = colorSet;
    }
    
    public void setNPTsimpleExpressions(String functionType, List functionParams, List formattedFunctionParams)
    {
        // Stores the values only; they are not applied to the current function or the mode.
        this.NodeFunctionType=functionType;
        this.NodeFunctionParams=functionParams;
        this.NodeFormattedFunctionParams= formattedFunctionParams;

    }

    public void setNPTpartitionedExpressions(List partitionParentNodes, List functionList)
    {
        // Replaces the current partitioned lists directly, leaving functionMode and the
        // recalculation flag unchanged.
        this.currentPartitionedModelNodeFunctions=functionList;
        this.currentPartitionedParentModelNodes=partitionParentNodes;

    }

    public boolean checkForUnboundedFunctionInPartitionedExpression() {
        // Returns false only in partitioned mode when every current function is one of the five
        // listed names, or when there are none or the list is null; functions [Beta, Uniform] give
        // false, [Beta, Arithmetic] give true.
        List<String> boundedFunctionNames = new ArrayList<String>();
        boundedFunctionNames.add("Beta");
        boundedFunctionNames.add("BetaPert");
        boundedFunctionNames.add("Uniform");
        boundedFunctionNames.add("Triangle");
        boundedFunctionNames.add("TNormal");
        if (this.functionMode != EDITABLE_PARENT_STATE_FUNCTIONS) {
            return true;
        } else if (this.functionMode == EDITABLE_PARENT_STATE_FUNCTIONS) {
            if (currentPartitionedModelNodeFunctions != null) {
                for (int i=0; i < currentPartitionedModelNodeFunctions.size(); i++) {
                    ExtendedNodeFunction enf = (ExtendedNodeFunction)currentPartitionedModelNodeFunctions.get(i);
                    String name = enf.getName();
                    // Returns true as soon as a name is not in the list. Modes other than
                    // partitioned also return true.
                    if (!boundedFunctionNames.contains(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void listStates(){

        // Prints each state's id and range bounds, so every state needs a range.
        int numberStates=this.extendedStates.size();

        Environment.out().println("node "+this.getName()+" numberStates "+numberStates);

        for (int i=0;i<numberStates;i++){

            ExtendedState state=this.extendedStates.get(i);

            double LowerBound=state.getRange().getLowerBound();
            double UpperBound=state.getRange().getUpperBound();

            Environment.out().println("state id "+state.getId()+" ["+LowerBound+" , "+UpperBound+"]");
        }
        Environment.out().println("\n");
    }

    public void printMarginals() {
        
        // Errors, including unavailable marginals, are swallowed, and nothing is printed in that
        // case.
        try {
            List probDataPoints = getMarginals().getDataPoints();
            for (Iterator dpIterator = probDataPoints.iterator(); dpIterator.hasNext();) {

                DataPoint dp = (DataPoint) dpIterator.next();
                Environment.out().println(dp.getLabel()+" "+dp.getValue());
            }
        } catch (Exception e) {

        }

    }

    /**
     * @return the confidence value
     */
    public double getConfidence() {
    	return confidence;
    }

    public void setConfidence(double confidence) {
    	// Accepts -1 for unset or a value in [0, 1]; anything else is ignored and the old value
    	// stays, so 1.2 leaves the confidence unchanged.
    	if(confidence == -1 || (confidence >= 0 && confidence <= 1)) {
    	    this.confidence = confidence;
    	}
    }
    

    /**
	 * @return the source of confidence/NPT
	 */
	public int getNptSource() {
		return nptSource;
	}

	/**
	 * @param nptSource the source of confidence/NPT to set
	 */
	public void setNptSource(int nptSource) {
		this.nptSource = nptSource;
	}
	
	public static int getNptSourceFromConfidence(double confidence){
		// Exactly 0 maps to data, exactly 1 to knowledge, values strictly between to mix, and
		// anything else, including the unset -1, to unknown; 0.3 gives NPT_SOURCE_MIX.
		if(confidence == 0.0){
			return NPT_SOURCE_DATA;
		}else if(confidence == 1.0){
			return NPT_SOURCE_KNOWLEDGE;
		}else if(confidence > 0.0 && confidence < 1.0){
			return NPT_SOURCE_MIX;
		}else{
			return NPT_SOURCE_UNKNOWN;
		}
	}

}
